package com.lansano.config;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import com.lansano.content.Issue;
import com.lansano.pdf.ReaderHostActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.stream.Stream;

import standin.server.StandInServer;

/** The SDK facade: the licence check, then behind it the configuration and an issue download. */
@RunWith(RobolectricTestRunner.class)
public class PublicationManagerTest {
    private final StandInServer server = new StandInServer(0);
    private Context context;
    private final ReaderHostActivity callback = new ReaderHostActivity();

    @Before
    public void setUp() throws Exception {
        server.start();
        context = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void initializeRefusesTheStandInLicence() throws Exception {
        PublicationManager.initLicense("any-key");
        try {
            PublicationManager.getInstance().initialize(context, server.getBaseUrl() + "/newsstand/product.xml",
                    context.getFilesDir().getAbsolutePath(), new File(context.getFilesDir(), "cacheArchivio").getAbsolutePath());
            fail("the stand-in licence was accepted");
        } catch (Exception e) {
            assertEquals("Not a valid license.", e.getMessage());
        }
        assertFalse(PublicationManager.getInstance().getAtomicStarted().get());
    }

    @Test
    public void configurationLoadsThenAnIssueDownloadsAndTheStoredConfigServesOffline() throws Exception {
        PublicationManager pm = SdkTestSupport.behindLicence(context, server.getBaseUrl());
        pm.setIssueCallback(callback);
        SdkTestSupport.await("configuration", () -> ReaderHostActivity.configuration != null);
        assertArrayEquals(new String[] {"oggi"}, ReaderHostActivity.configuration.get("20240105"));

        pm.setIssueCallbackField(callback);
        Issue issue = pm.loadIssueFromServer("20240105", "oggi", 0);
        assertNotNull(issue);
        assertEquals(3, issue.getPages().size());
        String folder = issue.getLocalFolder();
        // a page retried after a network error has its files deleted and fetched again
        SdkTestSupport.await("issue files", () -> new File(folder + "_done").exists() && Stream.of("p1.pdf", "p2.pdf", "p1.jpg",
                "p2.jpg", "HD_p1.jpg", "p1.xml", "p3.xml", "HD_p3.jpg").allMatch(name -> new File(folder, name).exists()));
        SdkTestSupport.await("init result", () -> ReaderHostActivity.saw("init:"));
        assertTrue(ReaderHostActivity.events.contains("init:"));

        // offline: the server is gone, the configuration stored on disk is used
        server.stop();
        ReaderHostActivity.configuration = null;
        pm.setIssueCallback(callback);
        SdkTestSupport.await("offline configuration", () -> ReaderHostActivity.configuration != null);
        assertArrayEquals(new String[] {"oggi"}, ReaderHostActivity.configuration.get("20240105"));
    }
}
