// Stands in for Google's GCMRegistrar (com.google.android.gcm): no GCM here, so there is no registration to release.
package com.google.android.gcm;

import android.content.Context;

public final class GCMRegistrar
{
	private GCMRegistrar()
	{
	}

	public static void onDestroy(Context context)
	{
	}
}
