/*
 * Declares the logging calls the app makes: one per level (information, debug, error), each with a
 * message, optional name-value details and an entry type, plus a minimum-level setter.
 */
package org.me.mirstrack.Logging;

import android.support.v4.util.Pair;

import java.util.ArrayList;

import org.me.mirstrack.NetworkConnection.ServerUpdater;

public interface ILogger
{
	void information(String message, ArrayList<Pair<String,String>> objectDetails, ServerUpdater.eEntryType entryType);
	void debug(String message, ArrayList<Pair<String,String>> objectDetails, ServerUpdater.eEntryType entryType);
	void error(Throwable exception, ServerUpdater.eEntryType entryType, String message, ArrayList<Pair<String,String>> objectDetails);
	void setMinimumLogLevel(LogEventLevel minLevel);
}
