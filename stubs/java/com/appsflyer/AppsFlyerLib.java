/*
 * Stand-in for the AppsFlyer SDK class com.appsflyer.AppsFlyerLib, written for this project (it is
 * not the vendor's code). It tracks, records and sends nothing.
 */
package com.appsflyer;

import android.app.Application;
import android.content.Context;

import java.util.Map;

public class AppsFlyerLib {

    private static final AppsFlyerLib INSTANCE = new AppsFlyerLib();

    private AppsFlyerLib() {
    }

    public static AppsFlyerLib getInstance() {
        return INSTANCE;
    }

    /** Does nothing; returns this instance. */
    public AppsFlyerLib init(String devKey, AppsFlyerConversionListener conversionListener) {
        return this;
    }

    /** Does nothing. */
    public void startTracking(Application application) {
    }

    /** Does nothing. */
    public void trackEvent(Context context, String eventName, Map<String, Object> eventValues) {
    }
}
