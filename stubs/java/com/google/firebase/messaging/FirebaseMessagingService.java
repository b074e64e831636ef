/*
 * Stand-in for the Firebase Cloud Messaging SDK class
 * com.google.firebase.messaging.FirebaseMessagingService, written for this project (it is not the
 * vendor's code). As the real service does, it takes each com.google.firebase.MESSAGING_EVENT
 * intent delivered to it and hands a RemoteMessage made from the intent's extras to
 * onMessageReceived, on a worker thread, then stops itself; the callbacks do nothing here, so
 * subclasses can override them.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class FirebaseMessagingService extends Service {

    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    /** Called for each incoming message. Does nothing here. */
    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    /** Called when a new registration token is made. Does nothing here. */
    public void onNewToken(String token) {
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, final int startId) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // Only message events are handled, so onNewToken is never called; the SDK calls it
                // for each new token.
                if (intent != null && "com.google.firebase.MESSAGING_EVENT".equals(intent.getAction())) {
                    onMessageReceived(new RemoteMessage(intent.getExtras()));
                }
                stopSelfResult(startId);
            }
        });
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        executor.shutdown();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
