package com.belnodex.platform.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.provider.Settings;

/**
 * Facts about the device the app runs on. A tablet is a device whose screen is large or wider;
 * every other device counts as a phone.
 */
public final class DeviceUtils {

    private DeviceUtils() {
    }

    public static boolean isTablet(Context context) {
        // LARGE and XLARGE count as tablets. SMALL, NORMAL and UNDEFINED count as phones.
        int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    public static boolean isPhone(Context context) {
        // isSmartphone and isMobile give this same answer.
        return !isTablet(context);
    }

    public static boolean isSmartphone(Context context) {
        return isPhone(context);
    }

    public static boolean isMobile(Context context) {
        return isPhone(context);
    }

    /**
     * The device's ANDROID_ID, which identifies it to the servers.
     */
    public static String getUdid(Context context) {
        // ANDROID_ID resets on a factory reset. From Android 8 it also differs per app signing
        // key.
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static String getDeviceId(Context context) {
        return getUdid(context);
    }

    /**
     * The app's version name, or null when the package cannot be read.
     */
    public static String getAppVersion(Context context) {
        try {
            // Flags 0: only the version name is needed.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    public static String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    public static String getDeviceModel() {
        return Build.MODEL;
    }

    public static String getManufacturer(Context context) {
        return Build.MANUFACTURER;
    }
}
