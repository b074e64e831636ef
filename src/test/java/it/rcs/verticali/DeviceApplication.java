package it.rcs.verticali;

import android.os.Environment;
import android.provider.Settings;

import org.robolectric.shadows.ShadowEnvironment;

import it.rcs.verticali.application.VerticaliDEApplication;

/**
 * The app as it starts on a device: with its storage mounted and a device id, which Robolectric
 * leaves unmounted and unset.
 */
public class DeviceApplication extends VerticaliDEApplication {

    @Override
    public void onCreate() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Settings.Secure.putString(getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789abcdef");
        super.onCreate();
    }
}
