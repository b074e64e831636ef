package it.rcs.verticali.track;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.adobe.mobile.Analytics;

public class GPBroadcastReceiver extends BroadcastReceiver {
	@Override
    public void onReceive(Context context, Intent intent) {
        // Every broadcast is passed on unchanged to Adobe; nothing is filtered here.
        Analytics.processReferrer(context, intent);
    }
}
