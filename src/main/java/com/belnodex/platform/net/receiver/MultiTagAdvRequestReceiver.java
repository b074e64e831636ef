package com.belnodex.platform.net.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Same matching rules as the single-tag receiver but with its own multi-tag action names, so the
 * two never fire for each other's broadcasts.
 */
public abstract class MultiTagAdvRequestReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if ("belnoDexPlatformMultiTagAdvRequestRefreshIntentAction".equals(intent.getAction())) {

            onMultiTagRefresh();

        } else if ("belnoDexPlatformMultiTagAdvRequestResetIntentAction".equals(intent.getAction())) {

            onMultiTagReset();

        }

    }

    public abstract void onMultiTagReset();

    public abstract void onMultiTagRefresh();
}
