/*
 * Stand-in for the Firebase SDK class com.google.firebase.FirebaseApp, written for this project
 * (it is not the vendor's code). The real SDK is not available here. initializeApp only remembers
 * the application context and returns one shared instance; nothing is sent anywhere.
 */
package com.google.firebase;

import android.content.Context;

public class FirebaseApp {

    private static FirebaseApp instance;

    private final Context applicationContext;

    private FirebaseApp(Context applicationContext) {
        this.applicationContext = applicationContext;
    }

    /** Returns the single process-wide instance, creating it on the first call. */
    public static synchronized FirebaseApp initializeApp(Context context) {
        // Never null here; the SDK returns null when it finds no default options.
        if (instance == null) {
            Context app = context.getApplicationContext();
            instance = new FirebaseApp(app != null ? app : context);
        }
        return instance;
    }

    public Context getApplicationContext() {
        return applicationContext;
    }
}
