/*
 * Calls the subclass's onCampaignLaunch when a broadcast carries the campaign launch action,
 * matched case-sensitively; any other action, or none, is ignored.
 */
package com.belnodex.platform.net.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public abstract class CampaignLaunchReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if ("belnoDexPlatformCampaignLaunchIntentAction".equals(intent.getAction())) {

            onCampaignLaunch();

        }
    }

    public abstract void onCampaignLaunch();

}
