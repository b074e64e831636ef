/*
 * Holds two static checks: whether a network connection is active, and whether a file named by
 * connection properties should be fetched again. Both catch every exception, log it with mask 2
 * and fall back to a fixed answer.
 */
package com.lansano.net;

import android.content.Context;
import android.net.ConnectivityManager;

import java.io.File;

public class NetworkUtilities {
	public static boolean isOnline(Context context) {
		boolean result = false;
		try {
			ConnectivityManager cm =
					(ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE); 
			
			if(cm != null && cm.getActiveNetworkInfo() != null)
				result = cm.getActiveNetworkInfo().isConnectedOrConnecting();
			
			
			
		} catch (Exception ex) {
			DebugLog.logError("NetworkUtilities.isOnline", 2, ex);
		}
		return result;
	}
	
	/**
	 * Returns true when fileName is absent, the file does not exist, or anything throws.
	 */
	public static boolean needToLoad(ConnectionProperties props) {
		
		try {
			String fullfilename = ((String)props.getProperty("absolute_local_folder"));
			if(props.getProperty("localFolder")!=null)
				fullfilename +="/"+props.getProperty("localFolder");
			if(props.getProperty("fileName")!=null) {
				fullfilename +="/"+props.getProperty("fileName");
				
				File file = new File(fullfilename);
				if(file.exists()){
					Integer timeToLive = (Integer)props.getProperty("timeToLive");
					Long timeStamp = (Long)props.getProperty("timeStamp");
					// When neither value is given, the time-to-live defaults to 60 minutes.
					if(timeToLive == null && timeStamp == null)
						timeToLive = 60; 
					// A timeStamp of -2 keeps an existing file from ever being reloaded.
					if(timeStamp != null && timeStamp == -2) {
						return false;
					}
					long localLastModified = file.lastModified();
					
					if(timeStamp != null) {
						// Reloads only if timeStamp is more than one second newer than the file;
						// for example, stamp 10500 against lastModified 9500 gives 10500 > 10500,
						// which is false.
						return timeStamp > localLastModified + 1000;
					}
					// The time-to-live is in minutes; 60 gives 3,600,000 ms, so a file younger
					// than that is kept.
					if(timeToLive != null && localLastModified + timeToLive*60*1000 > System.currentTimeMillis())
						return false;
				}
			}
			return true;
			
		} catch (Throwable th) {
			DebugLog.logError("Network.needToLoad", 2, th);
			return true;
		}
	}
	
}
