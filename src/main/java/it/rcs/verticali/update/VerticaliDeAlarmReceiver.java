/*
 * Handles the update alarms: for a recognised request code it starts UpdateService with the
 * matching sync action, unless the service is already running, and then re-arms the timer alarm
 * from the configuration.
 */
package it.rcs.verticali.update;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import com.belnodex.platform.PlatformState;
import com.belnodex.platform.alarm.AlarmScheduler;
import com.belnodex.platform.alarm.UpdateAlarmReceiver;
import com.belnodex.platform.logging.Logger;
import com.belnodex.platform.util.ForegroundServiceHelper;
import com.belnodex.platform.util.ServiceChecker;

public class VerticaliDeAlarmReceiver extends UpdateAlarmReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Logger.debug("ALARM TIMER", intent.toString());

        if (!ServiceChecker.isServiceRunning(context, UpdateService.class)) {
            if (intent != null && intent.getExtras() != null && intent.getExtras().containsKey("requestCode")) {
                String syncAction = null;
                int requestCode = intent.getExtras().getInt("requestCode");
                // Request code 100 is the timer alarm and 101 to 103 the time slot alarms; any
                // other code leaves syncAction null, and UpdateService then stops without syncing
                // because a null action matches none it accepts.
                switch (requestCode) {
                    case 100:
                        syncAction = "syncForUpdatesFromTimer";
                        break;
                    case 101:
                    case 102:
                    case 103:
                        syncAction = "syncForUpdatesFromTimeSlot";
                        break;
                }
                if (!ServiceChecker.isServiceRunning(context, UpdateService.class)) {

                    Bundle bundle = new Bundle();
                    bundle.putString("actionToSync", syncAction);
                    ForegroundServiceHelper.startServiceWithExtras(context, UpdateService.class, bundle);
                }
            }
        }
        // reschedule the timer alarm with the configured interval
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            try {
                // A new process: the config is read back from what the last sync saved.
                PlatformState.getInstance().load();
            } catch (Exception e) {
                Logger.logException("TAG_UPDATER", e);
            }
            // Runs on every alarm, whether or not a sync was started, so the timer stays armed on
            // KitKat and later.
            scheduleTimer(context);
        }

    }

    /**
     * Arms the timer alarm (request code 100) with the configured interval, in place of the armed
     * one; without an interval in the config nothing is armed.
     */
    public static void scheduleTimer(Context context) {
        String updateInterval = PlatformState.getInstance().getConfigProp("updateInterval");
        if (updateInterval != null) {
            // The interval string must be a plain long number; otherwise Long.parseLong throws
            // NumberFormatException after the old alarm has been cancelled and before a new one is
            // scheduled.
            AlarmScheduler.cancelAlarm(context, 100);
            AlarmScheduler.scheduleRepeating(context, Long.parseLong(updateInterval), 100);
        }
    }
}
