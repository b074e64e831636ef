package it.rcs.verticali.track;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.adobe.mobile.d;

public class GPBroadcastReceiver extends BroadcastReceiver {
	@Override
    public void onReceive(Context context, Intent intent) {
        // Every broadcast is passed on unchanged to d.a; nothing is filtered here.
        d.a(context, intent);
    }
}
