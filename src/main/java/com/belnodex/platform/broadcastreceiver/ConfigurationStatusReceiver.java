/*
 * Turns configuration-status broadcasts, which PlatformBroadcaster sends through
 * LocalBroadcastManager, into abstract callbacks for a subclass. The extras are tested in a fixed
 * order and only the first one present is handled, so a failure message wins over an error code,
 * and either wins over success or UI-available.
 */
package com.belnodex.platform.broadcastreceiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public abstract class ConfigurationStatusReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if("belnoDexPlatformConfigurationStatusIntentAction".equalsIgnoreCase(intent.getAction())) {
            Bundle myParams = intent.getExtras();
            if(myParams == null) {
                return;
            }

            if(myParams.containsKey("belnoDexPlatformConfigurationCompleteWithFailIntentExtra")) {
                onConfigurationFailed(myParams.getString("belnoDexPlatformConfigurationCompleteWithFailIntentExtra"));
            } else if(myParams.containsKey("belnoDexPlatformConfigurationCompleteWithFailErrorCodeIntentExtra")) {
                // getInt returns 0 if the value stored under this key is not an int.
                onConfigurationFailedWithCode(myParams.getInt("belnoDexPlatformConfigurationCompleteWithFailErrorCodeIntentExtra"));
            } else if (myParams.containsKey("belnoDexPlatformConfigurationCompleteWithSuccessIntentExtra")) {
                onConfigurationSuccess();
            } else if (myParams.containsKey("belnoDexPlatformAppUiAvailableIntentExtra")) {
                // Only the presence of the key matters here; the boolean value sent with it is
                // never read.
                onAppUiAvailable();
            }
        }
    }

    public abstract void onConfigurationSuccess ();

    public abstract void onConfigurationFailedWithCode (int errorCode);

    public abstract void onConfigurationFailed (String errorMessage);

    public abstract void onAppUiAvailable ();
}
