package org.me.mirstrack.Honeywell;

import android.content.Context;

import com.honeywell.aidc.AidcManager;
import com.honeywell.aidc.BarcodeReader;

/**
 * Creates the scanner manager asynchronously and keeps it and its barcode reader in static fields.
 * getBarcodeObject returns null until the creation callback has run. destroy closes both.
 */
public class HoneywellProxy
{
	private static BarcodeReader barcodeReader;
	private static AidcManager manager;


	public HoneywellProxy(Context Context)
	{
		AidcManager.create(Context, new AidcManager.CreatedCallback()
		{

			@Override
			public void onCreated(AidcManager aidcManager)
			{
				manager = aidcManager;
				barcodeReader = manager.createBarcodeReader();
			}
		});
	}

	public static BarcodeReader getBarcodeObject()
	{
		return barcodeReader;
	}

	public static void destroy()
	{
		// The reader is nulled after closing, so a second call skips it.
		if (barcodeReader != null)
		{
			barcodeReader.close();
			barcodeReader = null;
		}
		if (manager != null) manager.close();
	}
}
