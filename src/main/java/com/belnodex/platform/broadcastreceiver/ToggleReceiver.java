/*
 * Turns toggle_on and toggle_off broadcasts into a call to the onToggle hook, then confirms with a
 * performed broadcast carrying the same flag.
 */
package com.belnodex.platform.broadcastreceiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ToggleReceiver extends BroadcastReceiver {
    //----------------------------------------------------------------- Methods

    @Override
    public void onReceive(Context context, Intent intent) {
        PlatformBroadcaster platformBroadcaster = new PlatformBroadcaster(context);
        // Matching here is case-sensitive, unlike the other receivers, which use equalsIgnoreCase.
        if("toggle_on".equals(intent.getAction())){
            onToggle(true);
            // The confirmation goes out only after onToggle returns.
            platformBroadcaster.broadcastTogglePerformed(true);
        }else if("toggle_off".equals(intent.getAction())){
            onToggle(false);
            platformBroadcaster.broadcastTogglePerformed(false);
        }
    }

    public void onToggle (boolean isBeaconReceiver) {
        // Empty by default; subclasses may override it.
    }

}
