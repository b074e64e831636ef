package it.rcs.verticali.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.belnodex.platform.PlatformState;
import com.belnodex.platform.conf.AppConstants;
import com.belnodex.platform.model.dto.structure.section.SectionDto;
import com.lansano.archive.ArchiveManager;
import com.lansano.config.PublicationManager;
import com.lansano.config.SdkTestSupport;
import com.lansano.pdf.view.PDFViewController;

import java.io.File;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import it.rcs.oggi.R;
import it.rcs.verticali.Host;
import it.rcs.verticali.activity.PdfViewerActivity;
import it.rcs.verticali.activity.VerticaliDEActivity;
import standin.server.StandInServer;

/** The archive screen, a section's native page in the launcher, behind the licence check: a user's issue syncs, downloads and opens. */
@RunWith(RobolectricTestRunner.class)
public class ArchiveFragmentTest {
    private final StandInServer server = new StandInServer();
    private VerticaliDEActivity launcher;
    private RecyclerView list;

    @Before
    public void setUp() throws Exception {
        server.start();
        SdkTestSupport.reset();
        launcher = Host.openSyncedLauncher();
        PublicationManager pm = SdkTestSupport.behindLicence(launcher.getApplication(), server.getBaseUrl());
        // the app's archive hub registers its callback with the SDK and loads its configuration
        it.rcs.verticali.archive.ArchiveManager.getInstance().loadConfiguration();
        Host.waitFor(() -> ArchiveManager.instance != null);
        // the server's archive lists one issue of the user, who starts a session
        server.setResponse("/archive/get", 200,
                "<archive><remoteArchive issueName=\"20240105\" productName=\"oggi\" pageNumber=\"-1\"/></archive>");
        pm.initArchiveForUser("mario", "secret");
        // a section's native page shows the archive screen
        SectionDto home = PlatformState.getInstance().getSectionByKey("home");
        Host.setFirstPageKind(home, AppConstants.SectionKind.native_view);
        Host.completeSection(launcher, home);
        Host.waitFor(() -> Host.shownFirstPage(launcher) instanceof ArchiveFragment);
        list = (RecyclerView) Host.shownFirstPage(launcher).getView().findViewById(R.id.archive_list);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private View row() {
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list.getChildCount() > 0 ? list.getChildAt(0) : null;
    }

    private boolean requested(String part) {
        for (StandInServer.Request r : server.getRequests()) if (r.path.contains(part)) return true;
        return false;
    }

    private String status() {
        return String.valueOf(ArchiveManager.instance.getProduct("20240105", "oggi").get("downloadStatus"));
    }

    /** Opens the row's popup menu and chooses the item at the position. */
    private void chooseFromMenu(int position) throws Exception {
        row().findViewById(R.id.item_archive_overflow).performClick();
        Host.idleFor(100);
        ListView menu = null;
        for (View v : ((ShadowWindowManagerImpl) Shadow.extract(launcher.getSystemService(Context.WINDOW_SERVICE))).getViews()) {
            if (v instanceof android.view.ViewGroup && findList((android.view.ViewGroup) v) != null) {
                menu = findList((android.view.ViewGroup) v);
            }
        }
        assertNotNull("the popup menu", menu);
        menu.performItemClick(null, position, menu.getAdapter().getItemId(position));
    }

    private static ListView findList(android.view.ViewGroup group) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View c = group.getChildAt(i);
            if (c instanceof ListView) return (ListView) c;
            if (c instanceof android.view.ViewGroup && findList((android.view.ViewGroup) c) != null) return findList((android.view.ViewGroup) c);
        }
        return null;
    }

    @Test
    public void aSyncedIssuePausesResumesThroughItsMenuFinishesAndOpensInTheReader() throws Exception {
        Host.connectAnalytics();
        // the synced issue is listed paused, with its preview and its menu
        Host.waitFor(() -> row() != null && "pause".equals(status()));
        assertEquals(View.VISIBLE, row().findViewById(R.id.item_archive_overflow).getVisibility());

        // "resume" then at once the row's cancel: the pump fetches none of its pages
        chooseFromMenu(0);
        assertEquals("play", status());
        row().findViewById(R.id.item_archive_issue_cancel).performClick();
        assertEquals("pause", status());
        Host.idleFor(4500);
        assertFalse(requested("p1.pdf"));

        // resumed through the menu, it downloads and the row shows it done with its thumbnail
        chooseFromMenu(0);
        // ("done" is set before the files are archived; the marker follows the archiving)
        Host.waitFor(() -> ArchiveManager.instance.isProductDone("oggi", "20240105")
                && new File(launcher.getFilesDir(), "cacheArchivio/oggi/20240105/_done").exists()
                && row() != null && ((View) row().findViewById(R.id.box_download_status)).getVisibility() == View.GONE
                && ((ImageView) row().findViewById(R.id.item_archive_issue_thumbail)).getDrawable() != null);
        assertTrue(requested("p3.pdf"));
        // the issue downloaded is tracked
        Host.waitFor(() -> Host.analyticsHit(server, "oggi:edicola:20240105:oggi:scarica"));
        assertTrue(Host.analyticsHit(server, "oggi:edicola:20240105:oggi:scarica"));

        // a tap on the finished issue opens the reader on its first page
        row().performClick();
        Intent opened = shadowOf(launcher).getNextStartedActivity();
        assertEquals(PdfViewerActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("20240105", opened.getStringExtra("issueDate"));
        PdfViewerActivity viewer = Robolectric.buildActivity(PdfViewerActivity.class, opened).setup().get();
        Host.waitFor(() -> PDFViewController.getInstance() != null && PDFViewController.getInstance().getPdfView2() != null
                && !PDFViewController.getInstance().getPdfView2().getCacheManager().getRecent().isEmpty());
        assertTrue(PDFViewController.getInstance().isAdded());
        assertEquals(viewer, PDFViewController.getInstance().getActivity());
        assertEquals(0, PDFViewController.getInstance().getPdfView2().getCurrentPage());
        // the page shown, once viewed for the issue's PageViewedEventAfterSS seconds, is tracked
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Host.waitFor(() -> Host.analyticsHit(server, "oggi:edicola:20240105:oggi:sfogliatore:pagina:1"));
        assertTrue(Host.analyticsHit(server, "oggi:edicola:20240105:oggi:sfogliatore:pagina:1"));
    }
}
