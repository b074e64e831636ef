package it.rcs.verticali;

import android.os.Environment;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;

import com.belnodex.platform.PlatformState;
import com.belnodex.platform.callback3.PreferencesManager;
import com.belnodex.platform.cor.TaskManager;
import com.belnodex.platform.db.providers.RCSContentProvider;
import com.belnodex.platform.navigation.NavigationHistory;
import com.belnodex.platform.ui.style.StyleManager;
import com.belnodex.platform.ui.style.UxNavigationCache;
import com.lansano.config.SdkTestSupport;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

import it.rcs.verticali.application.VerticaliDEApplication;
import it.rcs.verticali.section.SectionRepository;

/**
 * The app as it starts on a device: in a new process, so with none of the platform's singletons
 * left from an earlier test (the analytics library's among them, and the SDK's, whose licence check
 * is then in force), with its storage mounted and a device id, which Robolectric leaves unmounted
 * and unset; and with the device's HttpURLConnection, which writes the analytics library's POSTs
 * without setDoOutput(true), where the JDK's one Robolectric uses refuses them.
 */
public class DeviceApplication extends VerticaliDEApplication {

    @Override
    public void onCreate() {
        // Each static instance field is set to null before super.onCreate starts the app.
        // LocalBroadcastManager keeps its instance in mInstance, the others in instance.
        for (Class<?> singleton : new Class<?>[]{PlatformState.class, NavigationHistory.class, StyleManager.class,
                UxNavigationCache.class, PreferencesManager.class, TaskManager.class, LocalBroadcastManager.class,
                it.rcs.verticali.archive.ArchiveManager.class}) {
            try {
                Field instance = singleton.getDeclaredField(singleton == LocalBroadcastManager.class ? "mInstance" : "instance");
                instance.setAccessible(true);
                instance.set(null, null);
            } catch (ReflectiveOperationException e) {
                // A missing or renamed field stops startup, so an old instance can't carry over
                // unnoticed.
                throw new IllegalStateException(e);
            }
        }
        // Held by its own holder class, so emptied instead.
        SectionRepository.getInstance().clear();
        try {
            // A failed reset stops startup too, rather than leave SDK state from an earlier test.
            SdkTestSupport.reset();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        for (String[] singleton : new String[][]{{"com.adobe.mobile.MobileConfig", "_instance"},
                {"com.adobe.mobile.AnalyticsWorker", "_instance"}, {"com.adobe.mobile.StaticMethods", "prefs"},
                {"com.adobe.mobile.Lifecycle", "lifecycleHasRun"}}) {
            try {
                Field instance = Class.forName(singleton[0]).getDeclaredField(singleton[1]);
                instance.setAccessible(true);
                // Boolean flags go back to false, object fields to null.
                instance.set(null, instance.getType() == boolean.class ? false : null);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        try {
            // once per JVM; a URL made against one made before keeps the JDK's own http handler
            URL jdkHttp = new URL("http://127.0.0.1/");
            // Only http is handled here. Returning null leaves every other protocol to its default
            // handler.
            URL.setURLStreamHandlerFactory(protocol -> !"http".equals(protocol) ? null : new URLStreamHandler() {
                @Override
                protected URLConnection openConnection(URL url) throws IOException {
                    // Resolved against jdkHttp, so the connection comes from the JDK's handler and
                    // not from this one again.
                    URLConnection connection = new URL(jdkHttp, url.toString()).openConnection();
                    // doOutput is true only for paths under /b/ss/. Every other connection keeps
                    // the default of false.
                    connection.setDoOutput(url.getPath().startsWith("/b/ss/"));
                    return connection;
                }
            });
        } catch (Error | MalformedURLException alreadySet) {
            // set by an earlier test
        }
        // Set before super.onCreate, the app start that reads them.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Settings.Secure.putString(getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789abcdef");
        super.onCreate();
        // The new process's own content provider, on this app's storage: one that an earlier
        // test's late work made on its app's storage must not serve this one.
        Robolectric.setupContentProvider(RCSContentProvider.class, RCSContentProvider.getAuthority());
    }
}
