/*
 * Holds one log entry: when it happened, its level, an optional exception, an entry type, the
 * message and optional name-value details, plus a serialised payload set separately. Logger builds
 * events with id 0 only to format them, while the sender posts getPayload and deletes by getID, so
 * events it sends must carry both.
 */
package org.me.mirstrack.Logging;

import android.support.v4.util.Pair;

import java.util.ArrayList;
import java.util.Date;

import org.me.mirstrack.NetworkConnection.ServerUpdater;

public class LogEvent
{
	private long m_id;
	private Date m_timestamp;
	private LogEventLevel m_level;
	private Throwable m_exception;
	private ServerUpdater.eEntryType m_EntryType;
	private String m_messageTemplate;
	/**
	 * Not set by the constructor; stays null until setPayLoad is called.
	 */
	private String m_payLoad;
	private ArrayList<Pair<String,String>> m_messageTemplateParameters;

	public LogEvent(long id, Date timestamp, LogEventLevel level, Throwable exception, ServerUpdater.eEntryType entryType, String messageTemplate, ArrayList<Pair<String,String>> messageTemplateParameters)
	{
		this.m_id = id;
		this.m_timestamp = timestamp;
		this.m_level = level;
		this.m_exception = exception;
		this.m_messageTemplate = messageTemplate;
		this.m_messageTemplateParameters = messageTemplateParameters;
		this.m_EntryType = entryType;
	}

	public long getID() { return this.m_id; }
	public Date getTimestamp() { return this.m_timestamp; }

	public LogEventLevel getLevel() {	return this.m_level; }
	public ServerUpdater.eEntryType getEntryType() {	return this.m_EntryType; }

	public Throwable getException()
	{
		return this.m_exception;
	}
	public String getMessageTemplate()
	{
		return this.m_messageTemplate;
	}
	public ArrayList<Pair<String,String>> getMessageTemplateParameters()
	{
		return this.m_messageTemplateParameters;
	}
	public String getPayload() { return  this.m_payLoad; }

	public void setPayLoad(String payLoad){ this.m_payLoad = payLoad; }

}
