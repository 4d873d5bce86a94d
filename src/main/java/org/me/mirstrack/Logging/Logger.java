/*
 * Implements ILogger by filtering each call against a minimum level, storing the event's JSON
 * payload in the app database and then, unless the app is offline, starting a background task that
 * posts every stored event to the configured server. The database acts as an outbox: rows are
 * deleted only after a 2xx response, so events logged while offline or during failures go out on a
 * later run. The minimum level starts at Information, so debug calls are dropped until
 * setMinimumLogLevel lowers it.
 */
package org.me.mirstrack.Logging;

import android.os.AsyncTask;
import android.support.v4.util.Pair;

import java.io.IOException;
import java.io.OutputStream;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;

import org.me.mirstrack.AppConfiguration;
import org.me.mirstrack.NetworkConnection.ServerUpdater;

public class Logger implements ILogger
{
	private final URL m_SeqServerUrl;
	private LogEventLevel m_MinimumLogLevel;

	public Logger()
	{
		try
		{
			// A malformed configured URL becomes an IllegalArgumentException, so construction
			// fails instead of leaving the final field unset.
			this.m_SeqServerUrl = new URL(AppConfiguration.SeqUrl);
			this.m_MinimumLogLevel = LogEventLevel.Information;
		}
		catch (MalformedURLException ex)
		{
			throw new IllegalArgumentException("seqServerUrl");
		}
	}

	public void information(String message, ArrayList<Pair<String, String>> objectDetails, ServerUpdater.eEntryType entryType)
	{
		// Numeric comparison: with minimum Warning (3), Information (2) is dropped while Error (4)
		// passes.
		if (this.m_MinimumLogLevel.getNumericType() <= LogEventLevel.Information.getNumericType())
		{
			this.write(LogEventLevel.Information, entryType, message, objectDetails);
		}
	}

	public void debug(String message, ArrayList<Pair<String, String>> objectDetails, ServerUpdater.eEntryType entryType)
	{
		if (this.m_MinimumLogLevel.getNumericType() <= LogEventLevel.Debug.getNumericType())
		{
			this.write(LogEventLevel.Debug, entryType, message, objectDetails);
		}
	}

	public void error(Throwable exception, ServerUpdater.eEntryType entryType, String message, ArrayList<Pair<String, String>> objectDetails)
	{
		if (this.m_MinimumLogLevel.getNumericType() <= LogEventLevel.Error.getNumericType())
		{
			this.write(LogEventLevel.Error, exception, entryType, message, objectDetails);
		}
	}

	public void setMinimumLogLevel(LogEventLevel minLevel)
	{
		// Must not be null, since every level check reads its numeric type.
		this.m_MinimumLogLevel = minLevel;
	}

	private void write(LogEventLevel level, ServerUpdater.eEntryType entryType, String message, ArrayList<Pair<String, String>> objectDetails)
	{
		this.write(level, null, entryType, message, objectDetails);
	}

	private void write(LogEventLevel level, Throwable exception, ServerUpdater.eEntryType entryType, String message, ArrayList<Pair<String, String>> objectDetails)
	{
		// Events without a message are neither stored nor sent.
		if (message == null)
		{
			return;
		}

		Date now = new Date();
		// buildPayLoad never reads the id, so the 0 passed here does not reach the payload.
		LogEvent logEvent = new LogEvent(0, now, level, exception, entryType, message, objectDetails);

		// write to SQLite database
		AppConfiguration.DB.insertOrUpdateLogItemRow(now.getTime(), level.getNumericType(), entryType, buildPayLoad(logEvent));

		// try sending to server if allowed
		if (!AppConfiguration.IsOfflineMode)
		{
			// Each task sends every stored event, not only the one just written.
			new SendToSeq().execute();
		}
	}

	/**
	 * Build request PayLoad
	 *
	 * @param logEvent event to serialise
	 * @return Returns the JSON payload for the event
	 */
	private String buildPayLoad(LogEvent logEvent)
	{
		// build POST json payload
		StringWriter output = new StringWriter();
		// Wraps the single event in an Events array; if formatting fails part-way, whatever was
		// written stays inside the brackets.
		output.write("{\"Events\":[");

		ITextFormatter formatter = new JsonFormatter();
		try
		{
			formatter.format(logEvent, output);
		}
		catch (IOException ex)
		{
			// ignore formatting errors
		}

		// build POST json payload
		output.write("]}");

		return output.toString();
	}

	/**
	 * send to SEQ
	 */
	private class SendToSeq extends AsyncTask<Void, Void, String>
	{

		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(Void... params)
		{
			// One try covers the whole loop, so an I/O failure on any event ends this run and
			// leaves that event and the rest stored for a later one.
			try
			{
				// read all stored events from the database and send to SEQ
				for (LogEvent logEvent : AppConfiguration.DB.getLogEventsAsArray())
				{
					// we have some to send
					HttpURLConnection urlConnection = (HttpURLConnection) m_SeqServerUrl.openConnection();
					try
					{
						urlConnection.setRequestMethod("POST");
						urlConnection.setRequestProperty("Content-Type", "application/json; utf-8");
						urlConnection.setRequestProperty("Accept", "application/json");
						urlConnection.setDoOutput(true);

						// open up the stream to the server
						OutputStream oos = urlConnection.getOutputStream();

						// write (send) the payload to the server
						try
						{
							oos.write(logEvent.getPayload().getBytes("UTF8"));
							oos.flush();
						}
						finally
						{
							oos.close();
						}

						// get response code
						int responseCode = urlConnection.getResponseCode();
						// Non-2xx responses keep the row, so a later task posts it again.
						if (responseCode >= 200 && responseCode < 300)
						{
							// remove successfully posted obj from db so we don't push it up again
							try
							{
								// If deletion throws, the row stays and is posted again later.
								AppConfiguration.DB.deleteLoggingRow(logEvent.getID());
							}
							catch (Exception ex)
							{

							}
						}
					}
					finally
					{
						// Runs even when writing the body or reading the response fails.
						urlConnection.disconnect();
					}
				}

			}
			catch (IOException e)
			{
			}
			return "";
		}

		@Override
		protected void onPostExecute(String result)
		{
		}
	}
}
