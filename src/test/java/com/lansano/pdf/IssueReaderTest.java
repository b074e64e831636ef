package com.lansano.pdf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.lansano.config.PublicationManager;
import com.lansano.config.SdkTestSupport;
import com.lansano.pdf.view.PDFViewController;
import com.lansano.pdf.view.PdfSurfaceView;
import com.lansano.pdf.view.PdfView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Arrays;

import standin.server.StandInServer;

/** The issue reader, hosted as the app's reader activity would host it, behind the licence check. */
@RunWith(RobolectricTestRunner.class)
public class IssueReaderTest {
    private final StandInServer server = new StandInServer(0);
    private Context context;

    @Before
    public void setUp() throws Exception {
        server.start();
        context = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** A finger down and up at (x, y), starting at time t. */
    public static void tap(View view, float x, float y, long t) {
        MotionEvent down = MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0);
        MotionEvent up = MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_UP, x, y, 0);
        view.dispatchTouchEvent(down);
        view.dispatchTouchEvent(up);
        down.recycle();
        up.recycle();
    }

    private PDFViewController openReader() throws Exception {
        PublicationManager pm = SdkTestSupport.behindLicence(context, server.getBaseUrl());
        ReaderHostActivity host = Robolectric.buildActivity(ReaderHostActivity.class).setup().get();
        pm.setIssueCallback(host);
        SdkTestSupport.await("configuration", () -> ReaderHostActivity.configuration != null);
        PDFViewController reader = pm.loadIssueWithDate("20240105", "oggi", 1, true, host, null);
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, reader).commitNow();
        return reader;
    }

    @Test
    @Config(qualifiers = "land")
    public void landscapeShowsTheCoverAloneThenASpreadOfTheLastTwoOfThreePages() throws Exception {
        PDFViewController reader = openReader();
        SdkTestSupport.await("cover", () -> reader.getPdfView() instanceof PdfSurfaceView);
        assertEquals(Arrays.asList(0), reader.getCurrentPages());
        reader.goToPage(1);
        SdkTestSupport.await("spread", () -> ReaderHostActivity.events.contains("page:2"));
        PdfSurfaceView spread = (PdfSurfaceView) reader.getPdfView();
        assertEquals(1, spread.getLeftPage());
        assertEquals(2, spread.getRightPage());
        assertEquals(Arrays.asList(1, 2), reader.getCurrentPages());
    }

    @Test
    public void opensAnIssueTurnsThePageZoomsAndOpensAnArticle() throws Exception {
        PDFViewController reader = openReader();
        SdkTestSupport.await("first page", () -> reader.getPdfView() != null);
        PdfView page = reader.getPdfView();
        assertEquals(0, page.getCurrentPage());
        SdkTestSupport.await("first page drawn", () -> !page.getCacheManager().getRecent().isEmpty());
        assertTrue(ReaderHostActivity.events.contains("page:1"));

        // a tap on the article of page 1 opens it through the host
        View pageLayout = (View) ((View) page).getParent();
        SdkTestSupport.await("annotations", () -> page.getIssue().getPage(0).getLoader().isReady());
        tap(pageLayout, 160, 200, SystemClock.uptimeMillis());
        SdkTestSupport.await("article", () -> ReaderHostActivity.saw("article:"));
        assertTrue(ReaderHostActivity.events.toString(), ReaderHostActivity.events.contains("article:ArticleTypeTextual:1"));

        // a double tap zooms in
        long t = SystemClock.uptimeMillis();
        tap(pageLayout, 160, 200, t);
        tap(pageLayout, 160, 200, t + 80);
        SdkTestSupport.await("zoom", () -> page.getZoom() > 1f);

        // a tap at the right edge turns to page 2
        reader.checkEdgeScroll(((View) page).getWidth() - 5);
        SdkTestSupport.await("page 2", () -> ReaderHostActivity.events.contains("page:2"));
        assertEquals(1, reader.getCurrentPages().get(0).intValue());
    }
}
