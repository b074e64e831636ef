/*
 * Keeps connection and cookie settings in static fields that the loaders in this package read when
 * they build requests. loadParameters sets the retry count, the time-to-live and the cookie
 * values; maxConnections and secureFlag are not assigned here.
 */
package com.lansano.content;

import android.content.Context;

import com.lansano.net.DebugLog;

public class AppConfiguration {
    Context context;

    public static int maxRetries;
    public static String timeToLive;
    public static String maxConnections;
    // Variabili Cookie //
    public static boolean enabled;
    public static String appName;
    public static String domain;
    public static String pathSeparator;
    public static String appPrefix;
    public static String secureFlag;

    public AppConfiguration(Context context) {
        this.context = context;
    }

    private void applyDefaults() {
        enabled = true;
        appName      =  "beNewsApps";
        domain       =  "news.example";
        pathSeparator =  "/";
        appPrefix    =  "NewsApps";
    }

	public void loadParameters() {
		try {
			// Stored as a string; each request builder converts it with Integer.parseInt.
			timeToLive = "60";
			maxRetries = 14;
            applyDefaults();
		} catch (Throwable ex) {
			DebugLog.logError("Configuration parameters not correct", 4, ex);
		}
	}

}
