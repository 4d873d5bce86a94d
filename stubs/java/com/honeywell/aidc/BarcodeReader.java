// Stands in for Honeywell's BarcodeReader (com.honeywell.aidc): the device's barcode reader; no device here, so it holds nothing to release.
package com.honeywell.aidc;

public final class BarcodeReader
{
	BarcodeReader()
	{
	}

	public void close()
	{
	}
}
