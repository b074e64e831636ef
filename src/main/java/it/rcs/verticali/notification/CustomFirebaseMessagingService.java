/*
 * Receives Firebase Cloud Messaging callbacks and only logs them: a new token is handed to the
 * base class and logged without its value, and an incoming message logs only its sender.
 */
package it.rcs.verticali.notification;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.belnodex.platform.logging.Logger;

public class CustomFirebaseMessagingService extends FirebaseMessagingService {

	@Override
	public void onNewToken(String token) {
		super.onNewToken(token);
		Logger.debug("Firebase","Firebase token received");
	}

	@Override
	public void onMessageReceived(RemoteMessage remoteMessage) {
		Logger.debug("Firebase","onMessageReceived trigger: "+remoteMessage.getFrom());
	}
}
