/*
 * Stand-in for the Crashlytics Answers SDK class com.crashlytics.android.answers.Answers, written
 * for this project (it is not the vendor's code). It records and sends nothing.
 */
package com.crashlytics.android.answers;

import io.fabric.sdk.android.Kit;

public class Answers extends Kit {

    private static final Answers INSTANCE = new Answers();

    public Answers() {
    }

    public static Answers getInstance() {
        return INSTANCE;
    }

    /** Does nothing. */
    public void logCustom(CustomEvent event) {
    }
}
