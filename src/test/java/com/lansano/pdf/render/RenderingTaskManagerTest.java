package com.lansano.pdf.render;

import static org.junit.Assert.assertTrue;

import android.graphics.RectF;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** The render pool when more tiles are asked for than its queue holds. */
@RunWith(RobolectricTestRunner.class)
public class RenderingTaskManagerTest {

    @Test
    public void aFullQueueDropsWaitingTilesInsteadOfThrowing() throws Exception {
        final CountDownLatch release = new CountDownLatch(1);
        PdfDecodeService service = new PdfDecodeService(new RadaeeDocumentLoader(), RuntimeEnvironment.getApplication(), null) {
            @Override
            public PdfPage getPage(int page) {
                try {
                    // Every worker blocks here for up to 5 s, so the tiles after the first few
                    // stay waiting in the queue.
                    release.await(5, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                return null;
            }
        };
        RenderingTaskManager renders = new RenderingTaskManager(service);
        // 40 more than the processor count, e.g. 48 on 8 cores, which is more than the 20 the
        // queue may hold.
        int tiles = Runtime.getRuntime().availableProcessors() + 40;
        for (int i = 0; i < tiles; i++) {
            renders.submitRender(null, 0, 64, 64, 2f, new RectF(0, 0, 0.5f, 0.5f), false, i);
        }
        assertTrue(renders.executor.getQueue().size() <= 20);
        // Released first, so the blocked workers can finish when the pool is shut down.
        release.countDown();
        renders.shutdown(true);
    }
}
