package com.belnodex.platform.broadcastreceiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.belnodex.platform.PlatformState;
import com.belnodex.platform.alarm.AlarmScheduler;
import com.belnodex.platform.logging.Logger;

/**
 * Receives the system boot broadcast and arms again the update timer alarm, which a reboot clears.
 */
public class BootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if(intent.getAction().equalsIgnoreCase("android.intent.action.BOOT_COMPLETED")) {
            try {
                // A new process: the config is read back from what the last sync saved.
                PlatformState.getInstance().load();
            } catch (Exception e) {
                Logger.logException("TAG_UPDATER", e);
            }
            String updateInterval = PlatformState.getInstance().getConfigProp("updateInterval");
            if (updateInterval != null) {
                AlarmScheduler.scheduleRepeating(context, Long.parseLong(updateInterval), 100);
            }
        }
    }
}
