package com.belnodex.platform.crash;

import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.belnodex.platform.storage2.AppStorage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class CrashHandlerTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void uncaughtExceptionWritesTheCrashLogThatSelfcareMailAttaches() throws Exception {
        // The application, a debug build here, installed the handler with the crash log on.
        Thread thread = new Thread(() -> {
            // Thrown on its own thread, so the default uncaught handler gets it instead of the
            // test runner.
            throw new IllegalStateException("a crash");
        });
        thread.start();
        // The handler runs on the dying thread, so join returns only after the log is written.
        thread.join();
        String log = new String(Files.readAllBytes(new AppStorage(context).getCrashLogFile().toPath()), "UTF-8");
        assertTrue(log, log.contains("IllegalStateException: a crash"));
    }
}
