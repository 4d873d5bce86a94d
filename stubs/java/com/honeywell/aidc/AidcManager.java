// Stands in for Honeywell's AidcManager (com.honeywell.aidc): no scanner service here, create() calls back on the main thread with a manager at once.
package com.honeywell.aidc;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public final class AidcManager
{
	public interface CreatedCallback
	{
		void onCreated(AidcManager aidcManager);
	}

	private AidcManager()
	{
	}

	public static void create(Context context, final CreatedCallback callback)
	{
		new Handler(Looper.getMainLooper()).post(new Runnable()
		{
			public void run()
			{
				callback.onCreated(new AidcManager());
			}
		});
	}

	public BarcodeReader createBarcodeReader()
	{
		return new BarcodeReader();
	}

	public void close()
	{
	}
}
