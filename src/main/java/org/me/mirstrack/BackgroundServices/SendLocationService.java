/*
 * Job that sends one location report to the server on a new thread each time it is triggered.
 */
package org.me.mirstrack.BackgroundServices;

import com.firebase.jobdispatcher.JobParameters;
import com.firebase.jobdispatcher.JobService;

import org.me.mirstrack.NetworkConnection.ServerUpdater;

public class SendLocationService extends JobService
{
    private static Object Lock = new Object();

    @Override
    public boolean onStartJob(JobParameters jobParameters)
    {
        synchronized (Lock) {
            new Thread(new Runnable() {
                public void run() {
                    // send a location report
                    ServerUpdater.SendReport(ServerUpdater.eEntryType.LocationResponse, "", 0, false, false, true);
                }
            }).start();

            // Returning false tells the dispatcher the job is already done; the report thread
            // keeps running without calling jobFinished.
            return false;
        }
    }

    @Override
    public boolean onStopJob(JobParameters jobParameters)
    {
        return false;
    }
}
