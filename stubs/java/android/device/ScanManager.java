// Stands in for the device vendor's android.device.ScanManager: no scanner here; a scan comes, as from the device, as the broadcast named by getParameterString.
package android.device;

public class ScanManager
{
	// property ids: the broadcast action of a scan and the extra that carries the code as a string
	private static final int WEDGE_INTENT_ACTION_NAME = 200000;
	private static final int WEDGE_INTENT_DATA_STRING_TAG = 200002;

	public boolean openScanner()
	{
		return true;
	}

	public boolean closeScanner()
	{
		return true;
	}

	// mode 0 sends each scan as a broadcast intent, 1 types it into the focused field
	public void switchOutputMode(int mode)
	{
	}

	public String[] getParameterString(int[] ids)
	{
		String[] values = new String[ids.length];
		for (int i = 0; i < ids.length; i++)
		{
			if (ids[i] == WEDGE_INTENT_ACTION_NAME)
				values[i] = "android.intent.ACTION_DECODE_DATA";
			else if (ids[i] == WEDGE_INTENT_DATA_STRING_TAG)
				values[i] = "barcode_string";
			else
				values[i] = "";
		}
		return values;
	}
}
