package com.belnodex.platform.broadcastreceiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Receives the connectivity changes and turns them into hooks: a connection that comes up
 * (available, then wifi or mobile), one that changes while up, and one that goes away. Every hook
 * does nothing unless overridden.
 */
public abstract class NetworkStateListener extends BroadcastReceiver {

    /**
     * Per receiver instance and false at first, so the first connected broadcast counts as the
     * connection coming up.
     */
    private boolean connected;

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
            return;
        }
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();

        // Both hooks fire on every broadcast without a connection, even when the last one was
        // already disconnected.
        if (info == null || !info.isConnected()) {
            connected = false;
            onNetworkLost();
            onNoConnection();
            return;
        }

        // Still connected and another broadcast arrives, as when wifi and mobile swap.
        if (connected) {
            onNetworkChanged();
        } else {
            connected = true;
            onNetworkAvailable();
        }
        // Every type other than wifi, ethernet included, is reported as mobile.
        if (info.getType() == ConnectivityManager.TYPE_WIFI) {
            onWifiConnected();
        } else {
            onMobileConnected();
        }
    }

    public void onNetworkAvailable() {
    }

    public void onNetworkChanged() {
    }

    public void onNetworkLost() {
    }

    public void onWifiConnected() {
    }

    public void onMobileConnected() {
    }

    public void onNoConnection() {
    }
}
