// Stands in for Firebase's RemoteMessage (com.google.firebase.messaging): a push message, its sender and data map, read from the intent extras.
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public class RemoteMessage
{
	private final String m_From;
	private final Map<String, String> m_Data = new HashMap<String, String>();
	private final Notification m_Notification;

	public RemoteMessage(Bundle extras)
	{
		String body = null;
		String from = null;
		if (extras != null)
		{
			for (String key : extras.keySet())
			{
				Object value = extras.get(key);
				// Keys "collapse_key" and "message_type" go into the data map in this stub, unlike
				// Firebase, which leaves them out.
				if (key.equals("from"))
					from = String.valueOf(value);
				else if (key.equals("gcm.notification.body"))
					body = String.valueOf(value);
				else if (value instanceof String && !key.startsWith("google.") && !key.startsWith("gcm."))
					m_Data.put(key, (String) value);
			}
		}
		m_From = from;
		m_Notification = (body == null ? null : new Notification(body));
	}

	public String getFrom()
	{
		return m_From;
	}

	public Map<String, String> getData()
	{
		return m_Data;
	}

	public Notification getNotification()
	{
		return m_Notification;
	}

	public static class Notification
	{
		private final String m_Body;

		Notification(String body)
		{
			m_Body = body;
		}

		public String getBody()
		{
			return m_Body;
		}
	}
}
