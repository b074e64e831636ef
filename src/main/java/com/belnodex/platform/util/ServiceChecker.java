package com.belnodex.platform.util;

import android.app.ActivityManager;
import android.app.Service;
import android.content.Context;

/**
 * Tells whether one of the app's services is running.
 */
public final class ServiceChecker {

    private ServiceChecker() {
    }

    public static boolean isServiceRunning(Context context, Class<? extends Service> serviceClass) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Matched by fully qualified class name. From Android 8 this lists only the caller's own
        // services, which is all this check needs.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }
}
