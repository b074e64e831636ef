package it.rcs.verticali;

import android.os.Environment;

import org.robolectric.shadows.ShadowEnvironment;

import it.rcs.verticali.application.VerticaliDEApplication;

/**
 * The app as it starts on a device: with its storage mounted, which Robolectric leaves unmounted.
 */
public class DeviceApplication extends VerticaliDEApplication {

    @Override
    public void onCreate() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        super.onCreate();
    }
}
