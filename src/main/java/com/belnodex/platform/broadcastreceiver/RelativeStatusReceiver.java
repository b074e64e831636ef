/*
 * Turns the relative-status broadcast into a call to onRelativeSuccess or onRelativeFailed in a
 * subclass. Intents without extras are dropped, and when both keys are present the success branch
 * wins.
 */
package com.belnodex.platform.broadcastreceiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.belnodex.platform.model.dto.structure.section.SectionDto;

public abstract class RelativeStatusReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if("belnoDexPlatformRelativeStatusIntentAction".equalsIgnoreCase(intent.getAction())) {
            Bundle myParams = intent.getExtras();
            if(myParams == null) {
                return;
            }

            if (myParams.containsKey("belnoDexPlatformConfigurationCompleteWithSuccessRelativeIdIntentExtra")) {
                // The serializable extra is cast to SectionDto; a null stored under the key
                // reaches onRelativeSuccess as null.
                onRelativeSuccess((SectionDto) myParams.getSerializable("belnoDexPlatformConfigurationCompleteWithSuccessRelativeIdIntentExtra"));
            } else if(myParams.containsKey("belnoDexPlatformConfigurationCompleteWithFailMessageIntentExtra")) {
                // PlatformBroadcaster.notifyRelativeFailed sends this key through
                // LocalBroadcastManager.
                onRelativeFailed(myParams.getString("belnoDexPlatformConfigurationCompleteWithFailMessageIntentExtra"));
            }
        }
    }

    public abstract void onRelativeSuccess (SectionDto sectionDto);

    public abstract void onRelativeFailed (String errorMessage);
}
