/*
 * Turns the activity-connector broadcast into calls on three abstract callbacks that a subclass
 * implements. One action carries three kinds of message, told apart by which extra is present: a
 * completed section state, a report state, or a local method name with string parameters.
 * PlatformBroadcaster sends all three under this same action.
 */
package com.belnodex.platform.broadcastreceiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.belnodex.platform.cor.state.RenderState;

import java.util.ArrayList;

public abstract class ActivityConnectorReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if ("belnoDexPlatformActivityConnectorCompletedSectionIntentAction".equalsIgnoreCase(intent.getAction())) {
            Bundle myParams = intent.getExtras();
            // This key is checked first, so an intent holding a section state goes to
            // onSectionCompleted even if it also carries a report or a method name.
            RenderState sectionExtra = (RenderState) intent.getSerializableExtra("belnoDexPlatformActivityConnectorSectionIndexExtra");
            if (sectionExtra != null) {
                onSectionCompleted(sectionExtra);
            } else {
                RenderState corReport = (RenderState) intent.getSerializableExtra("belnoDexPlatformActivityConnectionCorReport");
                if (corReport != null) {
                    onCorReport(corReport);
                } else {
                    // With no extras at all, getExtras returns null and nothing is handled.
                    if (myParams != null && myParams.containsKey("belnoDexPlatformActivityConnectorLocalEditionMethodName")) {
                        // If the parameter list is absent, getStringArrayList returns null and the
                        // callback gets null for params.
                        onLocalMethodInvoked(myParams.getString("belnoDexPlatformActivityConnectorLocalEditionMethodName"),
                                myParams.getStringArrayList("belnoDexPlatformActivityConnectorLocalEditionMethodParams"));
                    }
                }
            }
        }
    }

    public abstract void onSectionCompleted (RenderState section);

    public abstract void onLocalMethodInvoked (String methodName, ArrayList<String> params);

    public abstract void onCorReport (RenderState corReport);
}
