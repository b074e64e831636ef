package it.rcs.verticali;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;

import com.belnodex.platform.PlatformState;
import com.belnodex.platform.callback3.PreferencesManager;
import com.belnodex.platform.cor.TaskManager;
import com.belnodex.platform.navigation.NavigationHistory;
import com.belnodex.platform.ui.style.StyleManager;
import com.belnodex.platform.ui.style.UxNavigationCache;

import org.robolectric.shadows.ShadowEnvironment;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

import it.rcs.verticali.application.VerticaliDEApplication;

/**
 * The app as it starts on a device: in a new process, so with none of the platform's singletons
 * left from an earlier test, with its storage mounted, a device id and the system's sticky
 * connectivity broadcast (a receiver of it gets it at once), which Robolectric leaves unmounted,
 * unset and unsent; and with the device's HttpURLConnection, which writes a POST's body without
 * setDoOutput(true), where the JDK's one Robolectric uses refuses it (doOutput on a device's
 * connection likewise makes a written GET a POST).
 */
public class DeviceApplication extends VerticaliDEApplication {

    @Override
    public void onCreate() {
        for (Class<?> singleton : new Class<?>[]{PlatformState.class, NavigationHistory.class, StyleManager.class,
                UxNavigationCache.class, PreferencesManager.class, TaskManager.class, LocalBroadcastManager.class}) {
            try {
                Field instance = singleton.getDeclaredField(singleton == LocalBroadcastManager.class ? "mInstance" : "instance");
                instance.setAccessible(true);
                instance.set(null, null);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Settings.Secure.putString(getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789abcdef");
        sendStickyBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        try {
            // a URL made against one made before keeps the JDK's own http handler
            URL jdkHttp = new URL("http://127.0.0.1/");
            URL.setURLStreamHandlerFactory(protocol -> !"http".equals(protocol) ? null : new URLStreamHandler() {
                @Override
                protected URLConnection openConnection(URL url) throws IOException {
                    URLConnection connection = new URL(jdkHttp, url.toString()).openConnection();
                    connection.setDoOutput(true);
                    return connection;
                }
            });
        } catch (Error | MalformedURLException alreadySet) {
            // once per process
        }
        super.onCreate();
    }
}
