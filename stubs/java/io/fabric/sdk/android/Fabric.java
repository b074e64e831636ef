/*
 * Stand-in for the Fabric SDK class io.fabric.sdk.android.Fabric, written for this project (it is
 * not the vendor's code). with() starts nothing and sends nothing; it only returns one shared
 * instance.
 */
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {

    private static Fabric instance;

    private Fabric() {
    }

    /** Does no set-up; returns the single process-wide instance. */
    public static synchronized Fabric with(Context context, Kit... kits) {
        if (instance == null) {
            instance = new Fabric();
        }
        return instance;
    }
}
