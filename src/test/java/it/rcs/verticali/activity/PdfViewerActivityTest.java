package it.rcs.verticali.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.SystemClock;
import android.support.v7.widget.ActionMenuView;
import android.support.v7.widget.SearchView;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;

import com.lansano.config.SdkTestSupport;
import com.lansano.pdf.IssueReaderTest;
import com.lansano.pdf.view.PDFViewController;
import com.lansano.pdf.view.PdfView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import it.rcs.oggi.R;
import it.rcs.verticali.archive.ArchiveManager;
import it.rcs.verticali.dialog.CorrierepediaDialog;
import standin.server.StandInServer;

/** The issue reader in the app's PdfViewerActivity, opened as the archive opens it, behind the licence check. */
@RunWith(RobolectricTestRunner.class)
public class PdfViewerActivityTest {
    private final StandInServer server = new StandInServer(0);
    private ActivityController<PdfViewerActivity> viewer;

    @Before
    public void setUp() throws Exception {
        server.start();
        SdkTestSupport.behindLicence(RuntimeEnvironment.getApplication(), server.getBaseUrl());
        // the app's archive hub registers its callback with the SDK and loads its configuration
        boolean[] loaded = {false};
        ArchiveManager.getInstance().setConfigListener(() -> loaded[0] = true);
        ArchiveManager.getInstance().loadConfiguration();
        SdkTestSupport.await("configuration", () -> loaded[0]);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Opens the reader on the issue's page (1-based) as the archive's row does, and waits for the page drawn. */
    private PdfView open(String issue, int page) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PdfViewerActivity.class)
                .putExtra("issueDate", issue).putExtra("issueName", "oggi").putExtra("issuePAge", page);
        viewer = Robolectric.buildActivity(PdfViewerActivity.class, intent).setup();
        SdkTestSupport.await("first page drawn", () -> shown() != null && !shown().getCacheManager().getRecent().isEmpty());
        return shown();
    }

    private static PdfView shown() {
        return PDFViewController.getInstance() == null ? null : PDFViewController.getInstance().getPdfView();
    }

    private static View pageLayout() {
        return (View) ((View) shown()).getParent();
    }

    @Test
    public void anEdgeTapTurnsPastADisposedPageAndTheReaderCloses() throws Exception {
        // opened on page 2 (a bookmarked page), the turn to page 3 disposes page 1
        open("20240105", 2);
        IssueReaderTest.tap(pageLayout(), pageLayout().getWidth() - 5, 200, SystemClock.uptimeMillis());
        SdkTestSupport.await("page 3", () -> shown() != null && shown().getCurrentPage() == 2);
        viewer.pause().stop().destroy();
        assertTrue(viewer.get().isDestroyed());
    }

    @Test
    public void theArrowsTurnThePages() throws Exception {
        open("20240105", 1);
        View root = PDFViewController.getInstance().getView();
        assertEquals(View.VISIBLE, root.findViewWithTag("rightarrow").getVisibility());
        root.findViewWithTag("rightarrow").performClick();
        SdkTestSupport.await("page 2", () -> shown() != null && shown().getCurrentPage() == 1);
        root.findViewWithTag("leftarrow").performClick();
        SdkTestSupport.await("page 1", () -> shown() != null && shown().getCurrentPage() == 0);
    }

    @Test
    public void aSearchFromTheBarListsTheIssuesHitsAndAHitOpensItsPage() throws Exception {
        open("20240105", 1);
        // the bar's menu, which holds the page grid's button
        MenuItem search = ((ActionMenuView) viewer.get().findViewById(R.id.pdf_viewer_pages).getParent()).getMenu().findItem(R.id.pdf_viewer_search);
        search.expandActionView();
        ((SearchView) search.getActionView()).setQuery("attualit", true);
        View root = PDFViewController.getInstance().getView();
        SdkTestSupport.await("the hits", () -> root.findViewWithTag("searchResultView") != null);
        ListView hits = (ListView) ((ViewGroup) root.findViewWithTag("searchResultView")).getChildAt(0);
        assertEquals(3, hits.getAdapter().getCount());
        hits.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        hits.layout(0, 0, 1080, 4000);
        hits.performItemClick(hits.getChildAt(2), 2, 2);
        SdkTestSupport.await("page 3", () -> shown() != null && shown().getCurrentPage() == 2);
        assertNull(root.findViewWithTag("searchResultView"));
    }

    @Test
    public void thePagesButtonShowsTheGridWhosePageOpens() throws Exception {
        open("20240105", 1);
        shadowOf(viewer.get()).clickMenuItem(R.id.pdf_viewer_pages);
        View root = PDFViewController.getInstance().getView();
        GridView grid = (GridView) ((ViewGroup) root.findViewWithTag("thumnailview")).getChildAt(0);
        assertEquals(3, grid.getAdapter().getCount());
        grid.performItemClick(null, 2, 2);
        SdkTestSupport.await("page 3", () -> shown() != null && shown().getCurrentPage() == 2);
        assertNull(root.findViewWithTag("thumnailview"));
    }

    @Test
    public void anIssueThatCannotOpenIsToldAndClosesAndAPediaTermOpensItsPage() throws Exception {
        Intent missing = new Intent(RuntimeEnvironment.getApplication(), PdfViewerActivity.class)
                .putExtra("issueDate", "20990101").putExtra("issueName", "oggi").putExtra("issuePAge", 1);
        PdfViewerActivity gone = Robolectric.buildActivity(PdfViewerActivity.class, missing).setup().get();
        SdkTestSupport.await("the reader closed", gone::isFinishing);
        assertEquals("Connessione non disponibile", ShadowToast.getTextOfLatestToast());

        // page 2 carries a Corrierepedia term over its whole surface
        server.setResponse("/newsstand/oggi/20240105/p2.xml", 200, "<Pagina><Pedia><Oggetto type=\"web\" idunivoco=\"t1\""
                + " XPos=\"0\" YPos=\"0\" WPos=\"2000\" HPos=\"3000\" Url=\"{base}/pedia/t1.html\" Color=\"#FF0000\""
                + " underlining_height=\"1\"/></Pedia></Pagina>");
        PdfView page = open("20240105", 2);
        SdkTestSupport.await("annotations", () -> page.getIssue().getPage(1).getLoader().isReady());
        IssueReaderTest.tap(pageLayout(), 160, 200, SystemClock.uptimeMillis());
        SdkTestSupport.await("the term's page", () -> viewer.get().getSupportFragmentManager().findFragmentByTag(CorrierepediaDialog.TAG) != null);
        assertEquals(server.getBaseUrl() + "/pedia/t1.html", viewer.get().getSupportFragmentManager()
                .findFragmentByTag(CorrierepediaDialog.TAG).getArguments().getString(CorrierepediaDialog.KEY_URL));
    }
}
