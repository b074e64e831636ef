package it.rcs.verticali;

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

import java.lang.reflect.Field;

import it.rcs.verticali.application.VerticaliDEApplication;
import it.rcs.verticali.section.SectionRepository;

/**
 * The app as it starts on a device: in a new process, so with none of the platform's singletons
 * left from an earlier test, with its storage mounted and a device id, which Robolectric leaves
 * unmounted and unset.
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
        // the swipeable sections an earlier test loaded (a holder's final instance, so emptied)
        SectionRepository.getInstance().clear();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Settings.Secure.putString(getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789abcdef");
        super.onCreate();
    }
}
