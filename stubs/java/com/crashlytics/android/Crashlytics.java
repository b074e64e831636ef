/*
 * Stand-in for the Crashlytics SDK class com.crashlytics.android.Crashlytics, written for this
 * project (it is not the vendor's code). It records and reports nothing.
 */
package com.crashlytics.android;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {

    public Crashlytics() {
    }

    /** Does nothing. */
    public static void logException(Throwable throwable) {
    }
}
