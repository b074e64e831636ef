package com.lansano.archive;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.lansano.config.PublicationManager;
import com.lansano.config.SdkTestSupport;
import com.lansano.pdf.ReaderHostActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.time.Duration;

import standin.server.StandInServer;

/** The offline archive behind the licence check: a user's session, the download pump, the remote sync. */
@RunWith(RobolectricTestRunner.class)
public class ArchiveSessionTest {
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

    /** Whether a request went to the server whose path and query hold all these parts. */
    private boolean requested(String... parts) {
        for (StandInServer.Request r : server.getRequests()) {
            boolean all = true;
            for (String part : parts) all &= r.path.contains(part);
            if (all) return true;
        }
        return false;
    }

    @Test
    public void aSessionSyncsAProductPausesResumesFinishesAndPushesIt() throws Exception {
        PublicationManager pm = SdkTestSupport.behindLicence(context, server.getBaseUrl());
        pm.setIssueCallback(new ReaderHostActivity());
        SdkTestSupport.await("configuration", () -> ReaderHostActivity.configuration != null);

        // the server's archive lists one product of the user: the sync brings it, paused
        server.setResponse("/archive/get", 200,
                "<archive><remoteArchive issueName=\"20240105\" productName=\"oggi\" pageNumber=\"-1\"/></archive>");
        pm.initArchiveForUser("mario", "secret");
        pm.setArchiveFlag(false);
        ArchiveManager engine = ArchiveManager.instance;
        SdkTestSupport.await("the product's index", () -> engine.getProduct("20240105", "oggi") != null);

        // played then paused at once: pump rounds pass and fetch none of its pages
        engine.setStatusFor("20240105", "oggi", "play");
        assertTrue(pm.archivePauseIssue("oggi", "20240105"));
        for (int i = 0; i < 45; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
        }
        assertFalse(requested("p1.pdf"));

        engine.setStatusFor("20240105", "oggi", "play");
        File archived = new File(context.getFilesDir(), "cacheArchivio/oggi/20240105");
        // "done" is set before the files are archived; the marker follows the archiving
        SdkTestSupport.await("download done", () -> engine.isProductDone("oggi", "20240105") && new File(archived, "_done").exists());
        for (String name : new String[] {"p1.pdf", "p2.pdf", "p3.pdf", "_done"}) {
            assertTrue(name, new File(archived, name).exists());
        }

        // a new session: the server no longer lists it, so the local product is pushed back
        server.setResponse("/archive/get", 200, "<archive/>");
        server.setResponse("/archive/put", 200, "0,ok");
        pm.initArchiveForUser("mario", "secret");
        SdkTestSupport.await("push", () -> requested("/archive/put?", "userId=mario", "issueName=20240105", "productName=oggi"));
    }
}
