/*
 * Background job that refreshes data from the server and tells the user what changed. onStartJob
 * does the work on a new thread: it clears the shared change flags in AppConfiguration, downloads,
 * reloads outbox items and, if flagged, tasks, shows toasts, posts every registered Runnable to
 * the handler and resets the sync preferences. The database it uses is opened in onCreate and
 * closed in onDestroy.
 */
package org.me.mirstrack.BackgroundServices;

import android.app.NotificationChannel;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import com.firebase.jobdispatcher.JobParameters;
import com.firebase.jobdispatcher.JobService;

import java.util.ArrayList;

import org.me.mirstrack.AppConfiguration;
import org.me.mirstrack.Database.DatabaseManager;
import org.me.mirstrack.R;
import org.me.mirstrack.Utils;

public class DownloadTransactionsService extends JobService
{
    private static final String TAG = "DownloadTransService";

    private NotificationChannel m_Channel;
    private String CHANNEL_ID = "DownloadTransactionsServiceChannel";
    /**
     * Static and built with no looper argument, so it uses the looper of the thread that
     * initialises this class; toasts and registered callbacks are posted through it.
     */
    static final Handler m_Handler = new Handler();

    /**
     * Callbacks that other code registers to run after each sync; every access locks the list
     * itself.
     */
    public static ArrayList<Runnable> m_Runnables = new ArrayList<Runnable>();

    private static Object Lock = new Object();
    /**
     * True only while a job's worker thread is in progress; the finally block sets it back to
     * false.
     */
    public static boolean isRunning = false;

    public static void addRunnable(Runnable r)
    {
        synchronized (m_Runnables)
        {
            m_Runnables.add(r);
        }
    }

    public static void removeRunnable(Runnable r)
    {
        try
        {
            synchronized (m_Runnables)
            {
                m_Runnables.remove(r);
            }
        }
        catch(Exception e) {}
    }

    @Override
    public boolean onStartJob(final JobParameters jobParameters)
    {
        synchronized (Lock) {
            new Thread(new Runnable() {
                public void run()
                {
                    isRunning = true;

                    Log.d(TAG, "Message onStartJob 1");

                    // The flags are cleared before the download, so a true value afterwards means
                    // a change was raised during this run.
                    AppConfiguration.TaskListChanged = false;
                    AppConfiguration.ShowRefreshMessageInMobile = false;
                    AppConfiguration.BidListChanged = false;

                    Log.d(TAG, "Message onStartJob 2");

                    Utils.downloadCatalogItemsFromTransactionID();

                    Log.d(TAG, "Message onStartJob 3");

                    AppConfiguration.SentOutboxItems = AppConfiguration.DB.getSentOutboxItemsAsArrayWithoutLocationEntries();

                    // reload tasks from the database if they changed
                    if (AppConfiguration.TaskListChanged)
                    {
                        AppConfiguration.Tasks = AppConfiguration.DB.getTasksAsArray();
                    }

                    // post notification
                    if (AppConfiguration.ShowRefreshMessageInMobile)
                    {
                        generateNotification(getString(R.string.TasksListHasChanged));
                    }

                    if (AppConfiguration.BidListChanged)
                    {
                        generateNotification(getString(R.string.BidsListHasChanged));
                    }

                    ArrayList<Runnable> runnables;
                    synchronized (m_Runnables)
                    {
                        // Copying under the lock lets callers add or remove runnables while the
                        // copy is posted, without disturbing the iteration.
                        runnables = new ArrayList<Runnable>(m_Runnables);
                    }
                    for (Runnable r : runnables)
                    {
                        m_Handler.post(r);
                    }

                    // always make sure we reset NeedToDownloadTransactions
                    try
                    {
                        // commit writes synchronously, which here blocks only the worker thread.
                        PreferenceManager.getDefaultSharedPreferences(AppConfiguration.ApplicationContext).edit()
                                .putBoolean(AppConfiguration.NeedToDownloadTransactions_TypeString, false).commit();

                        PreferenceManager.getDefaultSharedPreferences(AppConfiguration.ApplicationContext).edit()
                                .putBoolean(AppConfiguration.IsFirstSync_TypeString, false).commit();
                    }
                    catch(Exception e) {}
                    finally
                    {
                        isRunning = false;
                        // false asks the dispatcher not to reschedule; because this is in finally,
                        // it runs even if the preference writes throw.
                        jobFinished(jobParameters, false);
                    }
                }
            }).start();

            // Returning true tells the dispatcher the work goes on in the thread, which calls
            // jobFinished when it ends.
            return true;
        }
    }

    @Override
    public boolean onStopJob(JobParameters jobParameters)
    {
        // false means a job stopped by the system is not retried; the worker thread is not
        // interrupted and keeps running.
        return false;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        // onCreate runs before onStartJob, so the shared DB is open by the time the worker thread
        // reads it.
        AppConfiguration.DB = DatabaseManager.getInstance(this);
        AppConfiguration.DB.open();
    }

    @Override
    public void onDestroy ()
    {
        super.onDestroy ();

        AppConfiguration.DB.close();
    }

    private void generateNotification(final String message)
    {
        // Toast needs a thread with a looper, which the plain worker thread lacks, so the toast is
        // posted to m_Handler.
        m_Handler.post(new Runnable()
        {
            public void run()
            {
                Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
            }
        });
    }
}
