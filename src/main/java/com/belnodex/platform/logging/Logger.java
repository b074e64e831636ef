/*
 * Every public method funnels into one of six gates (error, errorWithCause, debug, debugBytes,
 * exception, info), and the rest only forward to them. A gate writes to Android's Log only when
 * three things hold: AppConstants.Flags.enabled is set, the tag passes the shared static
 * filterTag, and any string or byte payload is under 10,000 bytes. filterTag is public and
 * mutable, so setting it from anywhere narrows every later call to one tag.
 */
package com.belnodex.platform.logging;

import android.util.Log;

import com.belnodex.platform.conf.AppConstants;

public final class Logger {

	/**
	 * When set, only messages with this tag are logged.
	 */
	public static String filterTag = null;

	/**
	 * A null tag or an unset filter always passes; otherwise the tag must equal the filter
	 * ignoring case.
	 */
	private static boolean matchesFilter(String aTag)
	{
		if (aTag!=null && Logger.filterTag!=null)
		{
			if (!aTag.equalsIgnoreCase(Logger.filterTag))
			{
				return false;
			}
		}
		return true;
	}

	private static boolean isShortEnough(byte[] binaryData)
	{
		// The limit is 10 * 1000 = 10000 bytes, so a 9999-byte payload is logged and a 10000-byte
		// one is dropped silently.
		return (binaryData.length<10 * 1000);
	}

	private static boolean isLoggable(String data)
	{
		// The length is measured in default-charset bytes, not characters, so multibyte text
		// reaches the limit sooner; a null message throws NullPointerException here.
		return isShortEnough(data.getBytes());
	}

	public static void error(String aTag, String aMessage)
	{
		if (AppConstants.Flags.enabled && isLoggable(aMessage) && matchesFilter(aTag))
		{
			Log.e(aTag, aMessage);
		}
	}
	public static void errorWithCause(String aTag, String aMessage,Throwable aCause)
	{
		if (AppConstants.Flags.enabled && isLoggable(aMessage) && matchesFilter(aTag))
		{
			Log.e(aTag, aMessage,aCause);
		}
	}


	public static void debugBytes(String aTag, byte[] binaryData)
	{
		if (AppConstants.Flags.enabled && isShortEnough(binaryData) && matchesFilter(aTag))
		{
			debug(aTag, new String(binaryData));
		}
	}

	public static void debug(String aTag, String aMessage)
	{
		if (AppConstants.Flags.enabled && isLoggable(aMessage) && matchesFilter(aTag))
		{
			// Each debug message becomes three Log.d lines: a banner with the calling thread's
			// name, the message, and a closing line.
			Log.d(aTag, "*******" + Thread.currentThread().getName() + "*******");
			Log.d(aTag, "************** " + aMessage);
			Log.d(aTag, "**************");
		}
	}

	public static void exception(String aTag, Throwable aExp)
	{
		if (AppConstants.Flags.enabled && matchesFilter(aTag) && aExp != null)
		{
			// Skip logging universalimageloader failures
			for(StackTraceElement stackElement : aExp.getStackTrace())
			{
				// Only the throwable's own stack frames are checked, not those of its causes; one
				// matching frame suppresses the whole entry.
				if (stackElement.getClassName().contains("universalimageloader"))
				{
					return;
				}
			}

			Log.e(aTag, "*******" + Thread.currentThread().getName() + "*******");
			Log.e(aTag, aExp.getMessage(),aExp);
			Log.e(aTag, "**************");
		}
	}

	public static void info(String aTag, String aMessage)
	{
		if (AppConstants.Flags.enabled && isLoggable(aMessage) && matchesFilter(aTag))
		{
			Log.i(aTag, aMessage);
		}
	}

	/**
	 * The methods below are aliases for the gates above.
	 */
	public static void log(String aTag, String aMessage)
	{
		debug(aTag, aMessage);
	}

	public static void logMessage(String aTag, String aMessage)
	{
		debug(aTag, aMessage);
	}

	public static void logDebug(String aTag, String aMessage)
	{
		debug(aTag, aMessage);
	}

	public static void logError(String aTag, String aMessage)
	{
		error(aTag, aMessage);
	}

	public static void error(String aTag, String aMessage, Throwable aCause)
	{
		errorWithCause(aTag, aMessage, aCause);
	}

	public static void log(String aTag, Throwable aExp)
	{
		exception(aTag, aExp);
	}

	public static void error(String aTag, Throwable aExp)
	{
		exception(aTag, aExp);
	}

	public static void logError(String aTag, Throwable aExp)
	{
		exception(aTag, aExp);
	}

	public static void logException(String aTag, Throwable aExp)
	{
		exception(aTag, aExp);
	}

	public static void logBytes(String aTag, byte[] binaryData)
	{
		debugBytes(aTag, binaryData);
	}

}
