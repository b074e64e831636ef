package com.lansano.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.lansano.net.ConnectionProperties;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.InputStream;
import java.util.concurrent.atomic.AtomicReference;

import standin.server.StandInServer;

/** The cached GET queue of remote/: one request through the default manager, saved and reported. */
@RunWith(RobolectricTestRunner.class)
public class RequestManagerTest {

    private final StandInServer server = new StandInServer(0);

    @Before
    public void setUp() throws Exception {
        server.start();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void defaultQueueSavesTheFileAndReports() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // defaultManager is used only after this call.
        RemoteCallTask.initManagers();
        final AtomicReference<HttpResult> result = new AtomicReference<>();
        ConnectionProperties props = new ConnectionProperties();
        props.addProperty("mainURL", server.getBaseUrl() + "/newsstand/global.xml");
        props.addProperty("fileName", "global.xml");
        props.addProperty("localFolder", ".");
        // The saved file is later looked for in this folder, under fileName.
        props.addProperty("absolute_local_folder", context.getFilesDir().getPath());
        props.addProperty("timeout", Integer.valueOf(15000));
        props.addProperty("callParse", Boolean.FALSE);
        props.addProperty("listener", new ResponseListener() {
            public void onResponse(ConnectionProperties request, HttpResult r) { result.set(r); }
            public void onStream(InputStream in, ConnectionProperties request, HttpResult r) {}
        });
        RemoteCallTask.defaultManager.enqueueWithType(props, 5);
        // Up to 200 rounds of 50 ms, 10 s in all. Each round runs the main-looper work and sleeps
        // until the listener has a result.
        for (int i = 0; i < 200 && result.get() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertNotNull(result.get());
        assertEquals(200, result.get().statusCode);
        assertTrue(new File(context.getFilesDir(), "global.xml").length() > 0);
        // Exactly one request: the file was fetched once, with no retry.
        assertTrue(server.getRequests("/newsstand/global.xml").size() == 1);
    }
}
