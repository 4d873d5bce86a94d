// Stands in for Firebase's FirebaseMessagingService (com.google.firebase.messaging): a Service that hands each push intent to onMessageReceived, or a new token to onNewToken.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service
{
	private static final String ACTION_NEW_TOKEN = "com.google.firebase.messaging.NEW_TOKEN";

	public void onMessageReceived(RemoteMessage remoteMessage)
	{
	}

	public void onNewToken(String token)
	{
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			if (ACTION_NEW_TOKEN.equals(intent.getAction()))
				onNewToken(intent.getStringExtra("token"));
			else
				onMessageReceived(new RemoteMessage(intent.getExtras()));
		}
		stopSelf(startId);
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return null;
	}
}
