/*
 * Routes two broadcast actions to abstract hooks that a subclass implements: the refresh action
 * calls onRefreshRequested and the reset action calls onResetRequested. Matching is
 * case-sensitive, and any other action, including a null one, is ignored.
 */
package com.belnodex.platform.net.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public abstract class AdvRequestReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if ("belnoDexPlatformAdvRequestRefreshIntentAction".equals(intent.getAction())) {

            onRefreshRequested();

        } else if ("belnoDexPlatformAdvRequestResetIntentAction".equals(intent.getAction())) {

            onResetRequested();

        }
    }

    public abstract void onRefreshRequested();

    public abstract void onResetRequested();
}
