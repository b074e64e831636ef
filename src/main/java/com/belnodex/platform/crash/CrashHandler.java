/*
 * Records each uncaught exception's stack trace through AppStorage when AppConstants.Flags.enabled
 * is set, once as the crash log and once in a file named by time and device, then hands the
 * exception to the handler that was the default when this object was built.
 */
package com.belnodex.platform.crash;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.belnodex.platform.conf.AppConstants;
import com.belnodex.platform.storage2.AppStorage;

import java.text.SimpleDateFormat;
import java.util.Date;

public class CrashHandler implements Thread.UncaughtExceptionHandler{

	private Thread.UncaughtExceptionHandler defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
	private Context context;


	public CrashHandler(Context context) {
		this.context = context;
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {

		if(AppConstants.Flags.enabled){
			AppStorage storage = new AppStorage(context);
			storage.writeCrashLog(Log.getStackTraceString(ex));
			SimpleDateFormat format = new SimpleDateFormat("dd-MM-yyyy_HH:mm");

			Date now = new Date();

			String filename = format.format(now)+"_"+Build.MANUFACTURER+"_"+Build.DEVICE+"_"+Build.VERSION.SDK_INT+".txt";
			// Spaces are removed, so a manufacturer or device name containing a space is joined up
			// in the file name.
			filename = filename.trim().replace(" ","");

			storage.writeLog(filename, Log.getStackTraceString(ex));
		}
		defaultHandler.uncaughtException(thread, ex);
	}
}
