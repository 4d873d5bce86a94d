package org.me.mirstrack.EMDKSymbol;

import java.util.List;

/**
 * Implemented by the screens that take barcodes from the handheld's built-in scanner.
 */
public interface EMDKScannerListener
{
	/**
	 * The decoded data of one read, one string per barcode.
	 */
	public void onScannerData(List<String> data);
}
