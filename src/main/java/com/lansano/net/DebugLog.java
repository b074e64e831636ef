/*
 * Filters Android log output by a bitmask. Callers add bits with addLogMask, and each logging call
 * passes its own bit. A message is printed only when enabled is set and that bit is in the mask,
 * and the calling thread id is put in front of it. Since logMask starts at 0, nothing is logged
 * until a mask is added.
 */
package com.lansano.net;

import android.util.Log;

import java.util.Vector;

/**
 * This class contains variables and methods used for log those errors which 
 * can be useful in case of debug.
 * 
 */
public class DebugLog {
	public static String tag = "DEPublicationManager";
	public static boolean enabled = true;
	private static int logMask = 0;

	/**
	 * Bits are only ever ORed in, never cleared; for example, masks [1, 4] give logMask 5.
	 */
	public static void addLogMask( Vector<Integer> masks )
	{
			for ( int i=0; i < masks.size(); i++ )
				logMask |= masks.elementAt(i);

	}
	
	public static void logDebug(String msg, int mask){
		logMessage(msg, mask, false);
	}

	public static void logMessage(String msg, int mask, boolean isError)
	{
		// For example, with logMask 5 a call with mask 2 gives 5 & 2 = 0, so it is dropped.
		if (enabled && ( logMask & mask ) > 0 )
		{
			long tid = Thread.currentThread().getId();
			if (isError)
				Log.e(tag, " "+String.valueOf(tid)+" - " + msg);
			else
				Log.d(tag, " "+String.valueOf(tid)+" - " + msg);
		}
	}

	public static void logError( String msg, int prio, Throwable th )
	{
		if ( enabled && ( logMask & prio ) > 0 ){
			long tid = Thread.currentThread().getId();
			Log.e(tag, " "+String.valueOf(tid)+" - " + msg, th);
		}
	}
}
