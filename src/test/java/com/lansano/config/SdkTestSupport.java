package com.lansano.config;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.lansano.content.AppBootstrap;
import com.lansano.pdf.ReaderHostActivity;
import com.lansano.remote.RemoteCallTask;
import com.lansano.remote.RequestManager;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.function.BooleanSupplier;

/**
 * Puts PublicationManager in the state initialize sets behind its licence check, without calling
 * the check (the stand-in licence always refuses).
 */
public final class SdkTestSupport {
    private SdkTestSupport() {}

    public static PublicationManager behindLicence(Context context, String serverBase) throws Exception {
        PublicationManager pm = PublicationManager.getInstance();
        set("context", context);
        call(pm, "splitConfigFile", serverBase + "/newsstand/product.xml");
        set("configUrl", context.getFilesDir().getAbsolutePath());
        // the archive keeps its products under <cacheDir>/cacheArchivio
        String cacheDir = context.getFilesDir().getAbsolutePath();
        set("configPath", cacheDir);
        set("cacheDirectory", call(pm, "relativePath", cacheDir));
        AppBootstrap bootstrap = new AppBootstrap(context);
        bootstrap.loadConfiguration();
        set("configLoader", bootstrap);
        pm.configListener = pm;
        call(pm, "computeDensityFlag", null);
        call(pm, "loadBookmarkImages", null);
        pm.loadedTrigger.set(true);
        return pm;
    }

    /**
     * Clears what a previous test left in the singleton, the reader host and the request queues, as
     * a new process has them (DeviceApplication, for each test): the licence check in force again.
     */
    public static void reset() throws Exception {
        PublicationManager pm = PublicationManager.getInstance();
        pm.loadedTrigger.set(false);
        // a new process has no load's watchdog: one left would report its failure into a later load
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if ("config_load_failed_thread".equals(thread.getName())) {
                thread.interrupt();
            }
        }
        set("timeoutThread", null);
        PublicationManager.configTimedOut.set(false);
        set("currentIssue", null);
        set("issueStore", null);
        pm.iSingle = null;
        pm.iSingleField = null;
        set("archiveManager", null);
        com.lansano.archive.ArchiveManager.instance = null;
        ReaderHostActivity.events.clear();
        ReaderHostActivity.configuration = null;
        // a request still running when a test ended never reports its end: fresh request queues
        for (Class<?> c : new Class<?>[] {RequestManager.class, RemoteCallTask.class}) {
            for (Field f : c.getDeclaredFields()) {
                if (f.getType() == RequestManager.class) {
                    f.setAccessible(true);
                    f.set(null, null);
                }
            }
        }
        RemoteCallTask.initManagers();
    }

    /** Runs the main looper until the condition holds, for at most about 30 s. */
    public static void await(String what, BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 600 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
            Thread.sleep(50);
        }
        assertTrue("timed out waiting for " + what + "; the SDK called back: " + ReaderHostActivity.events, condition.getAsBoolean());
    }

    /** A PDF of the pages given, each 200 by 300, as the SDK's readers open it. */
    public static String pdf(int pages) {
        StringBuilder kids = new StringBuilder();
        StringBuilder objects = new StringBuilder();
        for (int i = 2; i <= pages + 1; i++) {
            kids.append(' ').append(i).append(" 0 R");
            objects.append(i).append(" 0 obj << /Type /Page /Parent 1 0 R /MediaBox [0 0 200 300] >> endobj\n");
        }
        return "%PDF-1.4\n1 0 obj << /Type /Pages /Kids [" + kids.substring(1) + "] /Count " + pages + " >> endobj\n" + objects + "%%EOF\n";
    }

    private static void set(String name, Object value) throws Exception {
        Field f = PublicationManager.class.getDeclaredField(name);
        f.setAccessible(true);
        f.set(java.lang.reflect.Modifier.isStatic(f.getModifiers()) ? null : PublicationManager.getInstance(), value);
    }

    private static Object call(Object target, String name, String arg) throws Exception {
        Method m = arg == null ? PublicationManager.class.getDeclaredMethod(name)
                : PublicationManager.class.getDeclaredMethod(name, String.class);
        m.setAccessible(true);
        return arg == null ? m.invoke(target) : m.invoke(target, arg);
    }
}
