// Stands in for Firebase JobDispatcher's Job (com.firebase.jobdispatcher): the JobService class to run and the job's tag.
package com.firebase.jobdispatcher;

public class Job
{
	final Class<? extends JobService> m_Service;
	final String m_Tag;

	Job(Class<? extends JobService> service, String tag)
	{
		m_Service = service;
		m_Tag = tag;
	}

	public static class Builder
	{
		private Class<? extends JobService> m_Service;
		private String m_Tag;

		Builder()
		{
		}

		public Builder setService(Class<? extends JobService> service)
		{
			m_Service = service;
			return this;
		}

		public Builder setTag(String tag)
		{
			m_Tag = tag;
			return this;
		}

		public Job build()
		{
			return new Job(m_Service, m_Tag);
		}
	}
}
