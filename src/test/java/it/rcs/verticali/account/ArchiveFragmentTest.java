package it.rcs.verticali.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.belnodex.platform.PlatformState;
import com.belnodex.platform.callback3.AppContext;
import com.belnodex.platform.callback3.StorageManager;
import com.belnodex.platform.conf.AppConstants;
import com.belnodex.platform.fragment.pager.PagerFragmentFactory;
import com.belnodex.platform.model.dto.structure.section.SectionDto;
import com.lansano.archive.ArchiveManager;
import com.lansano.config.PublicationManager;
import com.lansano.config.SdkTestSupport;
import com.lansano.content.Edition;
import com.lansano.content.EditionList;
import com.lansano.content.GlobalFile;
import com.lansano.content.ProductFileLoader;
import com.lansano.content.UpdateInfo;
import com.lansano.pdf.view.PDFViewController;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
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
import it.rcs.verticali.adapter.IssueAdapter;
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
        launcher = Host.openSyncedLauncher();
        SdkTestSupport.behindLicence(launcher.getApplication(), server.getBaseUrl());
        // the server's archive lists two issues of the stored user, the newest first
        server.setResponse("/archive/get", 200, "<archive><remoteArchive issueName=\"20240105\" productName=\"oggi\" pageNumber=\"-1\"/>"
                + "<remoteArchive issueName=\"20240112\" productName=\"oggi\" pageNumber=\"-1\"/></archive>");
        ((StorageManager) AppContext.getInstance().getComponentRegistry().getComponent("belnoDexPlatformStoreCredentialsManager"))
                .saveAll(Collections.singletonMap("runaid", "mario"));
        // the app's archive hub registers its callback with the SDK and loads its configuration
        it.rcs.verticali.archive.ArchiveManager.getInstance().loadConfiguration();
        Host.waitFor(() -> ArchiveManager.instance != null);
        showArchivePage();
    }

    /** A section's native page shows the archive screen. */
    private void showArchivePage() throws Exception {
        SectionDto home = PlatformState.getInstance().getSectionByKey("home");
        Host.setFirstPageKind(home, AppConstants.SectionKind.native_view);
        Host.completeSection(launcher, home);
        Host.waitFor(() -> Host.shownFirstPage(launcher) instanceof ArchiveFragment);
        list = (RecyclerView) Host.shownFirstPage(launcher).getView().findViewById(R.id.archive_list);
    }

    private int rows() {
        row();
        return list.getChildCount();
    }

    private String counter() {
        return ((TextView) Host.shownFirstPage(launcher).getView().findViewById(R.id.archive_item_counter)).getText().toString();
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

    /** The issue of the first row, as the list's adapter holds it (the SDK's order can change between calls). */
    private String first() {
        return issueAt(0);
    }

    /** The row that shows the issue, the list laid out first, as the order can change meanwhile. */
    private View row(String issue) {
        row();
        for (int i = 0; i < list.getChildCount(); i++) {
            int position = list.getChildAdapterPosition(list.getChildAt(i));
            if (position >= 0 && issue.equals(issueAt(position))) return list.getChildAt(i);
        }
        return null;
    }

    private String issueAt(int position) {
        try {
            Field issues = IssueAdapter.class.getDeclaredField("issues");
            issues.setAccessible(true);
            return (String) ((ArrayList<Hashtable>) issues.get(list.getAdapter())).get(position).get("issueName");
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private String status(String issue) {
        return String.valueOf(ArchiveManager.instance.getProduct(issue, "oggi").get("downloadStatus"));
    }

    /** Opens the issue's row's popup menu and chooses the item at the position. */
    private void chooseFromMenu(String issue, int position) throws Exception {
        row(issue).findViewById(R.id.item_archive_overflow).performClick();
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
    public void theAppsSessionListsTheSyncedIssuesUnderTheirTabWithTheCounterAndTheirOwnPreviews() throws Exception {
        // the session the app started once the SDK was configured is the stored user's
        Host.waitFor(() -> rows() == 2);
        assertTrue(server.getRequests("/archive/get").get(0).path.contains("userId=mario"));
        assertEquals("2 numeri in archivio", counter());
        assertEquals(View.VISIBLE, Host.shownFirstPage(launcher).getView().findViewById(R.id.header_tab_cds).getVisibility());
        // each issue has its own preview, though their page files share names
        assertNotEquals(ArchiveManager.thumbPath(ArchiveManager.instance.getProduct("20240105", "oggi")),
                ArchiveManager.thumbPath(ArchiveManager.instance.getProduct("20240112", "oggi")));
    }

    @Test
    public void deleteFromTheMenuRemovesTheIssueAndDeletesItOnTheServer() throws Exception {
        Host.waitFor(() -> rows() == 2 && "pause".equals(status(first())));
        String issue = first();
        server.setResponse("/archive/del", 200, "0,ok");
        chooseFromMenu(issue, 1);
        Host.waitFor(() -> rows() == 1 && requested("/archive/del?"));
        assertEquals("1 numeri in archivio", counter());
        String del = server.getRequests("/archive/del").get(0).path;
        assertTrue(del, del.contains("issueName=" + issue) && del.contains("productName=oggi"));
        assertNull(ArchiveManager.instance.getProduct(issue, "oggi"));
        for (StandInServer.Request r : server.getRequests("/archive/put")) assertFalse(r.path.contains(issue));
    }

    @Test
    public void deleteFromTheMenuTakesTheRowAndTheCounterDownAtOnce() throws Exception {
        Host.waitFor(() -> rows() == 2 && "pause".equals(status(first())));
        chooseFromMenu(first(), 1);
        // nothing has run on the main thread since: the engine's resync has not reported back
        assertEquals(1, rows());
        assertEquals("1 numeri in archivio", counter());
    }

    @Test
    public void aRotatedLauncherKeepsTheSdkConfiguredOnceAndAResumedIssueDownloads() throws Exception {
        Host.waitFor(() -> rows() == 2 && "pause".equals(status(first())));
        ArchiveManager engine = ArchiveManager.instance;
        launcher = Host.launcherController().recreate().get();
        showArchivePage();
        Host.waitFor(() -> rows() == 2);
        String issue = first();
        chooseFromMenu(issue, 0);
        Host.waitFor(() -> engine.isProductDone("oggi", issue));
        assertTrue(engine.isProductDone("oggi", issue));
        // the SDK was not configured again: the same engine, one session
        assertSame(engine, ArchiveManager.instance);
        assertEquals(1, server.getRequests("/archive/get").size());
    }

    @Test
    public void swipingFromTheArchivePageAndLeavingTheAppKeepTheAppRunning() throws Exception {
        ViewPager pager = (ViewPager) launcher.getSupportFragmentManager().findFragmentByTag(PagerFragmentFactory.TAG).getView().findViewById(R.id.pager);
        pager.setCurrentItem(1);
        Host.idleFor(100);
        assertEquals(1, pager.getCurrentItem());
        pager.setCurrentItem(0);
        Host.launcherController().pause().stop();
        Host.idleFor(100);
    }

    @Test
    public void backInTheAppTheSdkFindsTheEditionTheServerChangedAndKeepsItsExtraEditions() throws Exception {
        Host.waitFor(() -> rows() == 2);
        // the server gives the issue's edition a new timestamp, in its global file and the product file
        for (String file : new String[] {"product.xml", "global.xml"}) {
            server.setResponse("/newsstand/" + file, 200, new String(Files.readAllBytes(server.getFilesRoot().resolve("newsstand/" + file)),
                    StandardCharsets.UTF_8).replace("timestamp=\"1704412800000\"", "timestamp=\"1704499200000\""));
        }
        // the user leaves the app and comes back
        Host.launcherController().pause().stop().restart().start().resume();
        Field global = ProductFileLoader.class.getDeclaredField("arrangementFile");
        global.setAccessible(true);
        // the SDK swaps its edition lists in place, so for a moment the edition is not there
        Host.waitFor(() -> {
            Edition edition = edition("20240105");
            return edition != null && edition.getTimestamp() == 1704499200000L;
        });
        UpdateInfo update = ((GlobalFile) global.get(PublicationManager.getInstance().getIssueStore())).getIndex();
        assertEquals(Collections.singletonList("oggi"), update.getEntries().get("20240105"));
        assertNotNull("the extra edition", edition("20231220"));
    }

    private static Edition edition(String issue) {
        for (EditionList list : PublicationManager.getInstance().getProductList()) {
            if (list.getProductName().equals(issue)) {
                // the SDK may clear the list meanwhile; its iterator reads one snapshot
                for (Edition edition : list) return edition;
            }
        }
        return null;
    }

    @Test
    public void aSyncedIssuePausesResumesThroughItsMenuFinishesAndOpensInTheReader() throws Exception {
        Host.connectAnalytics();
        // the synced issue is listed paused, with its preview and its menu
        Host.waitFor(() -> rows() == 2 && "pause".equals(status(first())));
        String issue = first();
        assertEquals(View.VISIBLE, row(issue).findViewById(R.id.item_archive_overflow).getVisibility());

        // "resume" then at once the row's cancel: the pump fetches none of its pages
        chooseFromMenu(issue, 0);
        assertEquals("play", status(issue));
        row(issue).findViewById(R.id.item_archive_issue_cancel).performClick();
        assertEquals("pause", status(issue));
        Host.idleFor(4500);
        assertFalse(requested("p1.pdf"));

        // resumed through the menu, it downloads and the row shows it done with its thumbnail
        chooseFromMenu(issue, 0);
        // ("done" is set before the files are archived; the marker follows the archiving)
        Host.waitFor(() -> ArchiveManager.instance.isProductDone("oggi", issue)
                && new File(launcher.getFilesDir(), "cacheArchivio/oggi/" + issue + "/_done").exists()
                && row(issue) != null && ((View) row(issue).findViewById(R.id.box_download_status)).getVisibility() == View.GONE
                && ((ImageView) row(issue).findViewById(R.id.item_archive_issue_thumbail)).getDrawable() != null);
        assertTrue(requested("p3.pdf"));
        // the issue downloaded is tracked
        Host.waitFor(() -> Host.analyticsHit(server, "oggi:edicola:" + issue + ":oggi:scarica"));
        assertTrue(Host.analyticsHit(server, "oggi:edicola:" + issue + ":oggi:scarica"));

        // a tap on the finished issue opens the reader on its first page
        row(issue).performClick();
        Intent opened = shadowOf(launcher).getNextStartedActivity();
        assertEquals(PdfViewerActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(issue, opened.getStringExtra("issueDate"));
        PdfViewerActivity viewer = Robolectric.buildActivity(PdfViewerActivity.class, opened).setup().get();
        Host.waitFor(() -> PDFViewController.getInstance() != null && PDFViewController.getInstance().getPdfView() != null
                && !PDFViewController.getInstance().getPdfView().getCacheManager().getRecent().isEmpty());
        assertTrue(PDFViewController.getInstance().isAdded());
        assertEquals(viewer, PDFViewController.getInstance().getActivity());
        assertEquals(0, PDFViewController.getInstance().getPdfView().getCurrentPage());
        // the page shown, once viewed for the issue's PageViewedEventAfterSS seconds, is tracked
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Host.waitFor(() -> Host.analyticsHit(server, "oggi:edicola:" + issue + ":oggi:sfogliatore:pagina:1"));
        assertTrue(Host.analyticsHit(server, "oggi:edicola:" + issue + ":oggi:sfogliatore:pagina:1"));
    }
}
