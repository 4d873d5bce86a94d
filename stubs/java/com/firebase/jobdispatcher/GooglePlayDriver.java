// Stands in for Firebase JobDispatcher's GooglePlayDriver (com.firebase.jobdispatcher): no Google Play here, it only keeps the context the jobs are started from.
package com.firebase.jobdispatcher;

import android.content.Context;

public class GooglePlayDriver
{
	final Context m_Context;

	public GooglePlayDriver(Context context)
	{
		m_Context = context;
	}
}
