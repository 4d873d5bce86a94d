package org.me.mirstrack;

import java.util.ArrayList;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;

import org.me.mirstrack.Location.LocationMngr;
import org.me.mirstrack.NetworkConnection.ServerUpdater;

/**
 * Receives the push messages of the legacy GCM channel (intent extras, key "MessageType") and
 * handles the types MyFirebaseMessagingService knows: 3 LocationRequest, 34 RefreshTransactionList,
 * 226 TaskRouteOptimizationComplete. The registered runnables (screens refreshing their menus or
 * lists) run on the main thread after each message.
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
		m_Runnables.add(r);
	}

	public static void removeRunnable(Runnable r)
	{
		try
		{
			m_Runnables.remove(r);
		}
		catch(Exception e) {}
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		Bundle extras = (intent == null ? null : intent.getExtras());
		if (extras == null || extras.getString("MessageType") == null)
			return;

		int type;
		try
		{
			type = Integer.parseInt(extras.getString("MessageType"));
		}
		catch (NumberFormatException e)
		{
			return;
		}

		switch (type)
		{
			case 3: // LocationRequest
				if (LocationMngr.hasLocation() && AppConfiguration.AppState == 1)
					ServerUpdater.SendReport(ServerUpdater.eEntryType.LocationResponse, "", 0, false, false, true);
				break;
			case 34: // RefreshTransactionList
				PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean(AppConfiguration.NeedToDownloadTransactions_TypeString, true).commit();
				if (AppConfiguration.ApplicationContext != null)
					ServerUpdater.runDownloadTransactionsService();
				break;
			case 226: // TaskRouteOptimizationComplete
				AppConfiguration.TaskRouteJobGuid = null;
				break;
			default:
				return;
		}

		for (Runnable r : new ArrayList<Runnable>(m_Runnables))
			m_Handler.post(r);
	}
}
