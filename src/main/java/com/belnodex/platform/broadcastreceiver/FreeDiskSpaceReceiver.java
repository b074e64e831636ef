/*
 * Reacts to the action_free_disk_space broadcast by starting FreeDiskSpaceIntentService through
 * ForegroundServiceHelper and ignores every other action.
 */
package com.belnodex.platform.broadcastreceiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.belnodex.platform.conf.FreeDiskSpaceIntentService;
import com.belnodex.platform.util.ForegroundServiceHelper;

public class FreeDiskSpaceReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction().equalsIgnoreCase("action_free_disk_space")) {
            // Only the service class is passed, so the extras of the incoming intent are not
            // forwarded.
            ForegroundServiceHelper.startServiceCompat(context, FreeDiskSpaceIntentService.class);
        }
    }
}
