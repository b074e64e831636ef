package com.belnodex.platform.crash;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.belnodex.platform.conf.AppConstants;
import com.belnodex.platform.storage2.AppStorage;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class CrashHandlerTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        AppConstants.Flags.enabled = false;
    }

    private static void crash(String message) throws InterruptedException {
        Thread thread = new Thread(() -> {
            throw new IllegalStateException(message);
        });
        thread.start();
        thread.join();
    }

    @Test
    public void uncaughtExceptionWritesTheCrashLogThatSelfcareMailAttaches() throws Exception {
        // The application installed the handler; with the flag off nothing is written.
        crash("first crash");
        assertFalse(new AppStorage(context).getCrashLogFile().exists());

        AppConstants.Flags.enabled = true;
        crash("second crash");
        String log = new String(Files.readAllBytes(new AppStorage(context).getCrashLogFile().toPath()), "UTF-8");
        assertTrue(log, log.contains("IllegalStateException: second crash"));
    }
}
