// Stands in for Firebase JobDispatcher's JobParameters (com.firebase.jobdispatcher): what a JobService's onStartJob/onStopJob receive.
package com.firebase.jobdispatcher;

public class JobParameters
{
	JobParameters()
	{
	}
}
