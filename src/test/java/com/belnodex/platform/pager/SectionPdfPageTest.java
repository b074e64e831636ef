package com.belnodex.platform.pager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;

import com.belnodex.platform.PlatformState;
import com.belnodex.platform.conf.AppConstants;
import com.belnodex.platform.fragment.pager.PagerFragmentFactory;
import com.belnodex.platform.model.dto.drawer.IDrawerMenu;
import com.belnodex.platform.model.dto.structure.page.PageDto;
import com.belnodex.platform.model.dto.structure.section.SectionDto;
import com.belnodex.platform.storage2.LocalPageLoader;
import com.lansano.config.SdkTestSupport;
import com.lansano.pdf.view.PdfView;
import com.lansano.pdf.view2.PdfFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import it.rcs.oggi.R;
import it.rcs.verticali.Host;
import it.rcs.verticali.account.ArchiveFragment;
import it.rcs.verticali.section.adapter.PageFragmentAdapter;
import it.rcs.verticali.section.adapter.SectionPagerAdapter;
import it.rcs.verticali.activity.VerticaliDEActivity;
import standin.server.StandInServer;

/** A section's PDF page, behind the licence check, shows as the SDK's reader; a native page shows the archive screen. */
@RunWith(RobolectricTestRunner.class)
public class SectionPdfPageTest {
    private final StandInServer server = new StandInServer();

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void aPdfPageOfASectionOpensInTheSdkReader() throws Exception {
        server.start();
        VerticaliDEActivity activity = Host.openSyncedLauncher();
        SdkTestSupport.behindLicence(activity.getApplication(), server.getBaseUrl());
        // the first page of "home" is a PDF page, stored where the page engine puts it
        SectionDto home = PlatformState.getInstance().getSectionByKey("home");
        PageDto page = home.getPages().get(0);
        Host.setFirstPageKind(home, AppConstants.SectionKind.pdf);
        LocalPageLoader loader = new LocalPageLoader(activity);
        File pdf = loader.getNamedPageFile(home, page, loader.getPageFileName(page, PlatformState.getInstance().getPdeip()));
        try (FileOutputStream out = new FileOutputStream(pdf)) {
            out.write(SdkTestSupport.pdf(2).getBytes("ISO-8859-1"));
        }

        Host.completeSection(activity, home);
        Host.waitFor(() -> readerPager(activity) != null && readerPager(activity).getAdapter() != null);
        assertEquals(2, readerPager(activity).getAdapter().getCount());
        assertEquals(0, readerPager(activity).getCurrentItem());
    }

    @Test
    public void aNativePageOfASectionShowsTheArchiveScreenEmptyWithoutTheSdk() throws Exception {
        server.start();
        VerticaliDEActivity activity = Host.openSyncedLauncher();
        SectionDto home = PlatformState.getInstance().getSectionByKey("home");
        Host.setFirstPageKind(home, AppConstants.SectionKind.native_view);

        Host.completeSection(activity, home);
        Host.waitFor(() -> Host.shownFirstPage(activity) instanceof ArchiveFragment);
        // the licence refused the SDK at the start, so the archive has no issues
        View archive = Host.shownFirstPage(activity).getView();
        assertEquals(View.VISIBLE, archive.findViewById(R.id.empty_archive_view).getVisibility());
        assertEquals(View.GONE, archive.findViewById(R.id.archive_view).getVisibility());
    }

    /** Opens the launcher with the SDK behind its licence, the structure served with the section "edicola" below. */
    private VerticaliDEActivity openWithEdicola(String secondPdf) throws Exception {
        server.start();
        serveEdicola(secondPdf);
        SdkTestSupport.behindLicence(RuntimeEnvironment.getApplication(), server.getBaseUrl());
        return Host.openSyncedLauncher();
    }

    /** Serves the structure with a first section "edicola" of two PDF pages: the sample issue's first page and the second at the address given. */
    private void serveEdicola(String secondPdf) throws Exception {
        String page = "<page id=\"%1$s\" type=\"pdf\"><pageTitle><![CDATA[%1$s]]></pageTitle>"
                + "<content url=\"pdeip://edicola/%1$s\" path=\"%1$s.pdf\" name=\"%1$s.pdf\"/></page>";
        String structure = new String(Files.readAllBytes(server.getFilesRoot().resolve("structure/structure.xml")), "UTF-8");
        server.setResponse("/structure/structure.xml", 200, structure.replace("<sections>", "<sections><section id=\"edicola\""
                + " groupId=\"news\" showOnMenu=\"true\" showOnSwipe=\"true\"><sectionTitle><![CDATA[edicola]]></sectionTitle><pages>"
                + String.format(page, "e1") + String.format(page, "e2") + "</pages></section>"));
        String index = new String(Files.readAllBytes(server.getFilesRoot().resolve("structure/index.xml")), "UTF-8");
        server.setResponse("/structure/index.xml", 200, index.replace("</index>", "<pdeip key=\"edicola/e1\" value=\"{base}"
                + "/newsstand/oggi/20240105/p1.pdf\"/><pdeip key=\"edicola/e2\" value=\"{base}" + secondPdf + "\"/></index>"));
    }

    @Test
    public void aPdfSectionWithAMissingPdfOpensFromTheDrawerWithItsOtherPages() throws Exception {
        VerticaliDEActivity activity = openWithEdicola("/newsstand/oggi/20240105/missing.pdf");
        choose(activity, "edicola");
        Host.waitFor(() -> readerPager(activity) != null && readerPager(activity).getAdapter() != null);
        assertEquals(1, readerPager(activity).getAdapter().getCount());
    }

    @Test
    public void aPdfPageSideBySideShowsItsPdfOnceItsSectionIsDownloaded() throws Exception {
        // at the first start the page's PDF cannot be had yet
        server.setResponse("/newsstand/oggi/20240105/p1.pdf", 404, "");
        VerticaliDEActivity activity = openWithEdicola("/newsstand/oggi/20240105/p2.pdf");
        // the sections pager turns round: the first section, edicola, stands at position 1
        ViewPager sections = (ViewPager) activity.findViewById(R.id.section_pager);
        Host.waitFor(() -> sideBySidePdf(sections) != null);
        assertEquals(0, sideBySidePdf(sections).getAdapter().getCount());
        server.removeResponse("/newsstand/oggi/20240105/p1.pdf");
        choose(activity, "edicola");
        Host.waitFor(() -> sideBySidePdf(sections) != null && sideBySidePdf(sections).getAdapter() != null
                && sideBySidePdf(sections).getAdapter().getCount() > 0);
        assertEquals(1, sideBySidePdf(sections).getAdapter().getCount());
    }

    @Test
    public void aPdfSectionOpenedFromTheDrawerAndClosedAgainLeavesTheSideBySidePdfPageDrawing() throws Exception {
        server.setResponse("/pdf/e2.pdf", 200, SdkTestSupport.pdf(3));
        VerticaliDEActivity activity = openWithEdicola("/pdf/e2.pdf");
        ViewPager sections = (ViewPager) activity.findViewById(R.id.section_pager);
        choose(activity, "edicola");
        Host.waitFor(() -> readerPager(activity) != null && readerPager(activity).getAdapter() != null);
        // the side-by-side e2 page, turned to its page 2, draws it
        ViewPager e2 = sideBySidePdf(sections, 1);
        e2.setCurrentItem(1);
        Host.waitFor(() -> tiles(e2, 1) > 0);
        assertTrue(tiles(e2, 1) > 0);
        // a page's closesection link (here home's, beside) closes edicola, whose PDF pages go; e2 still draws
        WebView home = (WebView) Host.firstPage(((SectionPagerAdapter) sections.getAdapter()).getFragment(2)).getView().findViewById(R.id.webView1);
        assertTrue(shadowOf(home).getWebViewClient().shouldOverrideUrlLoading(home, "platformde://closesection"));
        Host.waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag(PagerFragmentFactory.TAG) == null);
        e2.setCurrentItem(2);
        Host.waitFor(() -> tiles(e2, 2) > 0);
        assertTrue(tiles(e2, 2) > 0);
    }

    /** The tiles the reader's view of the page has drawn. */
    private static int tiles(ViewPager reader, int page) {
        for (int i = 0; i < reader.getChildCount(); i++) {
            PdfView view = (PdfView) reader.getChildAt(i);
            if (view.getCurrentPage() == page) return view.getCacheManager().getRecent().size();
        }
        return 0;
    }

    private static void choose(VerticaliDEActivity activity, String title) {
        ListView drawer = (ListView) activity.findViewById(R.id.left_drawer);
        for (int i = 0; i < drawer.getAdapter().getCount(); i++) {
            Object item = drawer.getAdapter().getItem(i);
            if (item instanceof IDrawerMenu && title.equals(((IDrawerMenu) item).getTitle())) drawer.performItemClick(null, i, i);
        }
    }

    private static ViewPager sideBySidePdf(ViewPager sections) {
        return sideBySidePdf(sections, 0);
    }

    /** The reader of the page of the section beside the one the sections pager shows. */
    private static ViewPager sideBySidePdf(ViewPager sections, int page) {
        Fragment section = sections.getAdapter() == null ? null : ((SectionPagerAdapter) sections.getAdapter()).getFragment(sections.getCurrentItem() + 1);
        ViewPager pages = section == null || section.getView() == null ? null : (ViewPager) section.getView().findViewById(R.id.pager);
        return pages == null || pages.getAdapter() == null ? null : readerPager(((PageFragmentAdapter) pages.getAdapter()).getFragment(page));
    }

    private static ViewPager readerPager(VerticaliDEActivity activity) {
        return readerPager(Host.shownFirstPage(activity));
    }

    private static ViewPager readerPager(Fragment first) {
        return first instanceof PdfFragment && first.getView() != null ? (ViewPager) ((ViewGroup) first.getView()).getChildAt(0) : null;
    }
}
