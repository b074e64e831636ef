/*
 * Stand-in for the Firebase Cloud Messaging SDK class com.google.firebase.messaging.RemoteMessage,
 * written for this project (it is not the vendor's code). A message is made from a Bundle and
 * reads its sender back out of it: "from" -> getFrom().
 */
package com.google.firebase.messaging;

import android.os.Bundle;

public final class RemoteMessage {

    private final Bundle bundle;

    public RemoteMessage(Bundle bundle) {
        this.bundle = bundle != null ? new Bundle(bundle) : new Bundle();
    }

    public String getFrom() {
        return bundle.getString("from");
    }
}
