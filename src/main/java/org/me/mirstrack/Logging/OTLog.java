/*
 * Static entry point that lazily creates one shared Logger and forwards each call after appending
 * the caller's class, method and line to the message. If creating the Logger throws, nothing is
 * logged and creation is tried again on the next call. Overloads without details pass null for
 * them.
 */
package org.me.mirstrack.Logging;

import android.support.v4.util.Pair;

import java.util.ArrayList;

import org.me.mirstrack.NetworkConnection.ServerUpdater;

public class OTLog
{
	private static ILogger _logger;

	private OTLog()
	{
	}

	/**
	 * Synchronized so concurrent first calls create only one Logger.
	 */
	private static synchronized ILogger getLogger()
	{
		if (_logger == null)
		{
			try
			{
				_logger = new Logger();
			}
			catch (Exception ex)
			{
				// swallow; callers check for a null logger
			}
			catch(Error error)
			{
				// swallow; callers check for a null logger
			}
		}
		return _logger;
	}

	public static void information(String message, ArrayList<Pair<String, String>> objectDetails, ServerUpdater.eEntryType entryType)
	{
		ILogger logger = getLogger();
		if (logger != null)
		{
			// A null message becomes the text null here, so Logger.write's null check never drops
			// calls made through OTLog.
			logger.information(String.format("%s - %s", message, getCallerProperties()), objectDetails, entryType);
		}
	}

	public static void debug(String message, ArrayList<Pair<String, String>> objectDetails, ServerUpdater.eEntryType entryType)
	{
		ILogger logger = getLogger();
		if (logger != null)
		{
			logger.debug(String.format("%s - %s", message, getCallerProperties()), objectDetails, entryType);
		}
	}

	public static void error(Throwable exception, ServerUpdater.eEntryType entryType, String message, ArrayList<Pair<String, String>> objectDetails)
	{
		ILogger logger = getLogger();
		if (logger != null)
		{
			logger.error(exception, entryType, String.format("%s - %s", message, getCallerProperties()), objectDetails);
		}
	}

	public static void information(String message, ServerUpdater.eEntryType entryType)
	{
		OTLog.information(message, null, entryType);
	}

	public static void debug(String message, ServerUpdater.eEntryType entryType)
	{
		OTLog.debug(message, null, entryType);
	}

	public static void error(Throwable exception, ServerUpdater.eEntryType entryType, String message)
	{
		OTLog.error(exception, entryType, message, null);
	}

	public static void setMinimumLogLevel(LogEventLevel minLevel)
	{
		ILogger logger = getLogger();
		if (logger != null)
		{
			logger.setMinimumLogLevel(minLevel);
		}
	}

	private static String getCallerProperties()
	{
		try
		{
			Thread.currentThread().getStackTrace();
			// from frame 4, skip any OTLog frames to reach the code that called the public OTLog method
			StackTraceElement[] stack = Thread.currentThread().getStackTrace();
			int index = 4;
			// Skipping OTLog frames lets the short overloads, which add a frame, report the same
			// caller as the direct methods.
			while (stack[index].getClassName().equals(OTLog.class.getName()))
			{
				index++;
			}
			StackTraceElement ste = stack[index];
			String clazz = ste.getClassName();

			return String.format("%s:%s:%d", clazz.substring(clazz.lastIndexOf(".") + 1), ste.getMethodName(), ste.getLineNumber());
		}
		catch (Exception ex)
		{
			// Any failure, such as running past the end of the stack, yields an empty caller, so
			// the message ends in " - ".
			return "";
		}
	}
}
