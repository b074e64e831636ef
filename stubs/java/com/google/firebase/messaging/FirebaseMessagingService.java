/*
 * Stand-in for the Firebase Cloud Messaging SDK class
 * com.google.firebase.messaging.FirebaseMessagingService, written for this project (it is not the
 * vendor's code). It is a plain Service that receives nothing on its own; the callbacks do
 * nothing, so subclasses can override them and tests can call them directly.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    /** Called for each incoming message. Does nothing here. */
    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    /** Called when a new registration token is made. Does nothing here. */
    public void onNewToken(String token) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
