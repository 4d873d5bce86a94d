package org.me.mirstrack;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

/**
 * Receives the push messages of the legacy GCM channel (intent extras, key "MessageType") and
 * hands their data to MyFirebaseMessagingService.handleMessage, as a Firebase message. The
 * registered runnables (screens refreshing their menus or lists) run on the main thread after each
 * message.
 */
public class GcmIntentService extends IntentService
{
	private static final Handler m_Handler = new Handler(Looper.getMainLooper());

	public static ArrayList<Runnable> m_Runnables = new ArrayList<Runnable>();

	public GcmIntentService()
	{
		super("GcmIntentService");
	}

	public static void addRunnable(Runnable r)
	{
		synchronized (m_Runnables)
		{
			m_Runnables.add(r);
		}
	}

	public static void removeRunnable(Runnable r)
	{
		try
		{
			synchronized (m_Runnables)
			{
				m_Runnables.remove(r);
			}
		}
		catch(Exception e) {}
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		Bundle extras = (intent == null ? null : intent.getExtras());
		if (extras == null || extras.getString("MessageType") == null)
			return;

		Map<String, String> data = new HashMap<String, String>();
		for (String key : extras.keySet())
			if (extras.get(key) instanceof String)
				data.put(key, extras.getString(key));
		MyFirebaseMessagingService.handleMessage(this, data);

		ArrayList<Runnable> runnables;
		synchronized (m_Runnables)
		{
			runnables = new ArrayList<Runnable>(m_Runnables);
		}
		for (Runnable r : runnables)
			m_Handler.post(r);
	}
}
