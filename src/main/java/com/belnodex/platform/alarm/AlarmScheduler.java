/*
 * Builds broadcast PendingIntents for update alarms and registers or cancels them with
 * AlarmManager, keyed by request code. Every method goes through createPendingIntent, so the same
 * code always produces a matching intent. Android treats matching intents as the same alarm, which
 * is why cancelAlarm can build a fresh one and still cancel the alarm that was scheduled. The
 * broadcast carries the code as an extra for the receiver to read.
 */
package com.belnodex.platform.alarm;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.belnodex.platform.logging.Logger;

public class AlarmScheduler {

	public static PendingIntent createPendingIntent(Context context, int requestCode){
        Logger.debug("TAG_UPDATER", "CREATING PENDING INTENT FOR UPDATE " + requestCode);
		Intent intent = new Intent();
		intent.setAction("com.belnodex.platform.ALARM_UPDATE");
		intent.putExtra("requestCode", requestCode);
		// Aimed at this app: receivers declared in the manifest get no implicit broadcast (API 26+).
		intent.setPackage(context.getPackageName());
        // FLAG_UPDATE_CURRENT reuses an existing matching PendingIntent and replaces its extras.
        // The request code also keeps intents apart, so codes 100 and 101 give two separate alarms
        // even though they share one action.
        return PendingIntent.getBroadcast(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    public static void scheduleOneShot(Context context, long triggerMilis, int requestCode){
        Logger.debug("TAG_UPDATER", "SETTING ONE SHOT ALARM FOR UPDATE " + requestCode);
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Here triggerMilis is an absolute elapsed-realtime time, not an offset from now as in
        // scheduleRepeating.
        am.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, triggerMilis, createPendingIntent(context, requestCode));
    }

    /**
     * triggerMilis is a delay from now, so 3600000 fires one hour after the call. Only below API
     * 19 does the system repeat the alarm. From 19 on, every branch sets a single alarm that fires
     * once per call.
     */
    public static void scheduleRepeating(Context context, long triggerMilis, int requestCode) {
        Logger.debug("TAG_UPDATER", "SETTING REPEATING ALARM FOR UPDATE " + requestCode);
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (android.os.Build.VERSION.SDK_INT < 19) {
            // The repeat interval equals the first delay.
            am.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + triggerMilis, triggerMilis, createPendingIntent(context, requestCode));
        } else if (android.os.Build.VERSION.SDK_INT >= 31 && !am.canScheduleExactAlarms()) {
            // Exact alarms are the user's to allow from Android 12 on (denied by default on 14):
            // without them the update timer goes off inexactly.
            am.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + triggerMilis, createPendingIntent(context, requestCode));
        } else {
            am.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + triggerMilis, createPendingIntent(context, requestCode));
        }
    }

    public static void cancelAlarm(Context context, int requestCode){
        Logger.debug("TAG_UPDATER", "CANCELLING ALARM FOR UPDATE " + requestCode);
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // The cancel matches on an equal PendingIntent; extras are not compared.
        am.cancel(createPendingIntent(context, requestCode));
    }
}
