// Stand-in for the Radaee PDF SDK (com.radaee.pdf, not served here: it needs its native library).
// Only the calls the app makes, under their real names.
package com.radaee.pdf;

import android.content.ContextWrapper;

public class Global {
    private static boolean ms_init;

    /** Initialises the library; the stand-in has nothing to load and reports success. */
    public static boolean Init(ContextWrapper context) {
        if (context == null) return false;
        ms_init = true;
        return true;
    }
}
