/*
 * Turns an update-alarm broadcast into a start of SyncService, telling it which kind of sync to
 * run, but only when the service is not already running.
 */
package com.belnodex.platform.alarm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.belnodex.platform.conf.SyncService;
import com.belnodex.platform.util.ForegroundServiceHelper;
import com.belnodex.platform.util.ServiceChecker;

public class UpdateAlarmReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(final Context context, Intent intent) {

		if (!ServiceChecker.isServiceRunning(context, SyncService.class)){
			if (intent != null && intent.getExtras() != null && intent.getExtras().containsKey("requestCode")){
				int requestCode = intent.getExtras().getInt("requestCode");
				String actionToSync = null;
				// Code 100 maps to the timer action and codes 101 to 103 to the time-slot action.
				// Any other code leaves actionToSync null, and the service is still started with
				// that null value.
				switch (requestCode) {
					case 100:
						actionToSync = "syncForUpdatesFromTimer";
						break;
					case 101:
					case 102:
					case 103:
						actionToSync = "syncForUpdatesFromTimeSlot";
				}
				Bundle extras = new Bundle();
				extras.putString("actionToSync", actionToSync);
				ForegroundServiceHelper.startServiceWithExtras(context, SyncService.class, extras);
			}
		}
	}
}
