// Stands in for Firebase JobDispatcher's FirebaseJobDispatcher (com.firebase.jobdispatcher): scheduling a Job starts its JobService at once.
package com.firebase.jobdispatcher;

import android.content.Intent;

public class FirebaseJobDispatcher
{
	private final GooglePlayDriver m_Driver;

	public FirebaseJobDispatcher(GooglePlayDriver driver)
	{
		m_Driver = driver;
	}

	public Job.Builder newJobBuilder()
	{
		return new Job.Builder();
	}

	public void schedule(Job job)
	{
		m_Driver.m_Context.startService(new Intent(m_Driver.m_Context, job.m_Service));
	}
}
