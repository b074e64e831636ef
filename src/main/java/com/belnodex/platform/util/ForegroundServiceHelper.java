/*
 * Wraps service start, foreground promotion and stop in Android version checks. On Android O and
 * later, startServiceWithExtras uses startForegroundService, so the started service must soon call
 * startForegroundNotification with a channel id first registered through
 * createNotificationChannel. Below O, plain startService is used instead.
 */
package com.belnodex.platform.util;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import it.rcs.oggi.R;

public final class ForegroundServiceHelper {

    public static void createDefaultChannel(Service service, String id) {
        createNotificationChannel(service, id, NotificationManager.IMPORTANCE_LOW);
    }

    public static void createNotificationChannel(Service service, String id, int importance) {
        // Notification channels exist only from Android O, so older versions return without doing
        // anything.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }

        NotificationManager manager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        // The app name is used as both the channel name and its description.
        NotificationChannel channel = new NotificationChannel(id, service.getString(R.string.app_name), importance);
        channel.setDescription(service.getString(R.string.app_name));
        manager.createNotificationChannel(channel);
    }

    public static void startForegroundNotification(Context context, Service service, String id, int iconResId) {
        // The callers have no icon of their own to give (they pass 0): the app's icon is used.
        if (iconResId == 0) {
            iconResId = service.getApplicationInfo().icon;
        }
        // Both branches use notification id 101, so a second call replaces the same notification
        // rather than adding one. Below Android M nothing is posted and the service is not made
        // foreground.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            service.startForeground(101, new NotificationCompat.Builder(service, id)
                    .setSmallIcon(iconResId)
                    .setContentTitle(service.getString(R.string.app_name))
                    .setContentText(service.getString(R.string.app_name) + " è in esecuzione: " + service.getClass().getSimpleName())
                    .build());
        } else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Before O the builder without a channel is used with the given context, so the
            // channel id is not needed.
            service.startForeground(101, new NotificationCompat.Builder(context)
                    .setSmallIcon(iconResId)
                    .setContentTitle(service.getString(R.string.app_name))
                    .setContentText(service.getString(R.string.app_name) + " è in esecuzione: " + service.getClass().getSimpleName())
                    .build());
        }
    }

    public static void startServiceCompat(Context context, Class<? extends Service> service) {
        startServiceWithExtras(context, service, null);
    }

    public static void startServiceWithExtras(Context context, Class<? extends Service> service, Bundle args) {
        Intent intent = new Intent(context, service);
        // A null bundle starts the service with no extras.
        if(args != null) {
            intent.putExtras(args);
        }

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }

    public static void stopForegroundCompat(Service service) {
        // stopForeground(true) also removes the notification; below M only stopSelf runs.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            service.stopForeground(true);
        }

        service.stopSelf();
    }

    public static void stopServiceCompat(Context context, Class<? extends Service> serviceClass) {
        Intent intent = new Intent(context, serviceClass);
        context.stopService(intent);
    }

}
