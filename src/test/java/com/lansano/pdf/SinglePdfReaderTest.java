package com.lansano.pdf;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.support.v4.view.ViewPager;

import com.lansano.config.PublicationManager;
import com.lansano.config.SdkTestSupport;
import com.lansano.pdf.view.PdfView;
import com.lansano.pdf.view2.PdfFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.ThreadPoolExecutor;

/** The single-PDF reader (loadIssueByName) over a local file. */
@RunWith(RobolectricTestRunner.class)
public class SinglePdfReaderTest {
    private Context context;
    private File pdf;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        pdf = new File(context.getFilesDir(), "book.pdf");
        try (FileOutputStream out = new FileOutputStream(pdf)) {
            out.write(SdkTestSupport.pdf(3).getBytes("ISO-8859-1"));
        }
    }

    private static PdfView shownPage(ViewPager pager) {
        for (int i = 0; i < pager.getChildCount(); i++) {
            PdfView v = (PdfView) pager.getChildAt(i);
            if (v.getCurrentPage() == pager.getCurrentItem()) return v;
        }
        return null;
    }

    @Test
    public void opensALocalFileAtTheAskedPageAndSurvivesAPageOpenedWithoutAView() throws Exception {
        PublicationManager pm = SdkTestSupport.behindLicence(context, "http://127.0.0.1:9");
        ReaderHostActivity host = Robolectric.buildActivity(ReaderHostActivity.class).setup().get();
        PdfFragment reader = pm.loadIssueByName("", 2, pdf.getAbsolutePath(), host);
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, reader).commitNow();
        SdkTestSupport.await("the pager", () -> ReaderHostActivity.events.contains("page:2"));
        ViewPager pager = (ViewPager) ((android.view.ViewGroup) reader.getView()).getChildAt(0);
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals(1, pager.getCurrentItem());
        SdkTestSupport.await("page 2 drawn", () -> shownPage(pager) != null && !shownPage(pager).getCacheManager().getRecent().isEmpty());

        // the view goes (retained fragment), a page open arrives, then the view comes back
        host.getSupportFragmentManager().beginTransaction().detach(reader).commitNow();
        reader.onPageOpened(1, true);
        ReaderHostActivity.events.clear();
        host.getSupportFragmentManager().beginTransaction().attach(reader).commitNow();
        SdkTestSupport.await("the pager again", () -> ReaderHostActivity.events.contains("page:2"));
    }

    @Test
    public void aPageOpenedBeforeTheReaderHasItsSizeIsDrawnOnceItHasIt() throws Exception {
        PublicationManager pm = SdkTestSupport.behindLicence(context, "http://127.0.0.1:9");
        ReaderHostActivity host = Robolectric.buildActivity(ReaderHostActivity.class).setup().get();
        // the reader's box has no size yet
        FrameLayout box = new FrameLayout(host);
        box.setId(View.generateViewId());
        host.addContentView(box, new ViewGroup.LayoutParams(0, 0));
        PdfFragment reader = pm.loadIssueByName("", 2, pdf.getAbsolutePath(), host);
        host.getSupportFragmentManager().beginTransaction().add(box.getId(), reader).commitNow();
        ViewPager pager = (ViewPager) ((ViewGroup) reader.getView()).getChildAt(0);
        ThreadPoolExecutor opener = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        SdkTestSupport.await("the page opened", () -> shownPage(pager) != null && opener.getActiveCount() == 0 && opener.getQueue().isEmpty());
        shadowOf(Looper.getMainLooper()).idle();

        box.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        SdkTestSupport.await("page 2 drawn", () -> !shownPage(pager).getCacheManager().getRecent().isEmpty());
    }
}
