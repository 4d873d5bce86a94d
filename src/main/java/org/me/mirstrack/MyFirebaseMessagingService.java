package org.me.mirstrack;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.firebase.jobdispatcher.FirebaseJobDispatcher;
import com.firebase.jobdispatcher.GooglePlayDriver;
import com.firebase.jobdispatcher.Job;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.List;
import java.util.Map;

import org.me.mirstrack.BackgroundServices.DownloadTransactionsService;
import org.me.mirstrack.BackgroundServices.SendLocationService;
import org.me.mirstrack.Location.LocationMngr;
import org.me.mirstrack.NetworkConnection.ServerUpdater;

public class MyFirebaseMessagingService extends FirebaseMessagingService
{
    private static final String TAG = "MyFirebaseMsgService";

    private static String CHANNEL_ID = "MyFirebaseMessagingServiceChannel";
    private static NotificationChannel m_Channel = null;

    private static String CHANNEL_ID_LOW = "MyFirebaseMessagingServiceChannelLow";
    private static NotificationChannel m_ChannelLow = null;

    /**
     * The numbers are the values sent in the MessageType data key. Changing one stops the matching
     * server messages from being recognised.
     */
    private enum eMessageType
    {
        LocationRequest(3),
        RefreshTransactionList(34),
        TaskRouteOptimizationComplete(226);

        private int type;

        eMessageType(int type)
        {
            this.type = type;
        }

        public int getNumericType()
        {
            return type;
        }

        /**
         * This is a linear search over the three constants. It returns null for any unlisted
         * number, which callers must handle.
         */
        public static eMessageType getValue(int type)
        {
            for (int i=0; i<eMessageType.values().length;i++)
            {
                if (eMessageType.values()[i].getNumericType() == type)
                    return eMessageType.values()[i];
            }

            return null;
        }
    }

    /**
     * Called when message is received.
     *
     * @param remoteMessage Object representing the message received from Firebase Cloud Messaging.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage)
    {
        // There are two types of messages data messages and notification messages. Data messages are handled
        // here in onMessageReceived whether the app is in the foreground or background. Data messages are the type
        // traditionally used with GCM. Notification messages are only received here in onMessageReceived when the app
        // is in the foreground. When the app is in the background an automatically generated notification is displayed.
        // When the user taps on the notification they are returned to the app. Messages containing both notification
        // and data payloads are treated as notification messages. The Firebase console always sends notification
        // messages.

        Log.d(TAG, "From: " + remoteMessage.getFrom());

        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0)
        {
            Log.d(TAG, "Message data payload: " + remoteMessage.getData());

            handleMessage(this, remoteMessage.getData());
        }

        // Check if message contains a notification payload.
        if (remoteMessage.getNotification() != null)
        {
            Log.d(TAG, "Message Notification Body: " + remoteMessage.getNotification().getBody());
        }
    }

    /**
     * Handles the data of a push message; GcmIntentService hands its messages here too.
     */
    static void handleMessage(Context context, Map<String, String> data)
    {
            String messageValue = data.get("MessageType");
            // An absent MessageType key, or a number not in eMessageType, yields null, and the
            // whole data payload is ignored.
            eMessageType type = (messageValue == null ? null : eMessageType.getValue(Integer.parseInt(messageValue)));

            if (type == null)
                return;

            switch (type)
            {
                case LocationRequest:
                    // The activity is launched only when no task of ours exists. The location job
                    // below is scheduled either way, if its own conditions hold.
                    if (!appIsRunning(context))
                    {
                        // Get the explicit component intent
                        final Intent explicitIntent = new Intent(context, GridActivity.class);
                        // Try moving the existing activity to foreground
                        explicitIntent.setAction(Intent.ACTION_MAIN);
                        explicitIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                        explicitIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        // GridActivity reads this extra. The launch is meant to revive the app
                        // without leaving it in front.
                        explicitIntent.putExtra("MoveTaskToBack", true);
                        try
                        {
                            // Starting an activity from a service context without
                            // FLAG_ACTIVITY_NEW_TASK throws AndroidRuntimeException, so the catch
                            // retries the same intent with NEW_TASK added. The first attempt only
                            // brings an existing task forward.
                            context.startActivity(explicitIntent);
                        } catch (final android.util.AndroidRuntimeException e)
                        {
                            // If bringing to front has failed, start a new task
                            Log.d(TAG, "Exception: " + e.toString());
                            explicitIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                            context.startActivity(explicitIntent);
                        }
                    }

                    // Location is sent only when a fix exists and AppState is 1. Otherwise the
                    // request is dropped and nothing is retried here.
                    if (LocationMngr.hasLocation() && AppConfiguration.AppState == 1)
                        scheduleSendLocationJob(context);

                    break;
                case RefreshTransactionList:
                    // Translate the key to the right text
                    String bodyResourceKey = data.get("BodyResourceKey");
                    String bodyParameter1 = data.get("BodyParameter1");
                    // No notification is shown without BodyResourceKey, but the refresh flag below
                    // is still set. A missing BodyParameter1 becomes "", so an N-style text is
                    // formatted with an empty count.
                    if (bodyResourceKey != null)
                        generateNotification(context, getResourceByToken(context, bodyResourceKey, (bodyParameter1 == null ? "" : bodyParameter1)), R.drawable.app_icon, getNotificationIdByToken(bodyResourceKey), getNotificationImportanceByToken(bodyResourceKey));

                    // Refresh the transaction list from server
                    SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
                    SharedPreferences.Editor editor = sharedPrefs.edit();
                    // The flag is written synchronously with commit(), and written whether or not
                    // a job is scheduled below. A download skipped because the app is not running,
                    // or because a download is already running, stays pending in preferences.
                    editor.putBoolean(AppConfiguration.NeedToDownloadTransactions_TypeString, true).commit();

                    // This avoids queueing a second download while DownloadTransactionsService
                    // reports itself running.
                    if (appIsRunning(context) && !DownloadTransactionsService.isRunning)
                        scheduleJob(context);

                    break;
                case TaskRouteOptimizationComplete:
                    // The pending route job id is cleared before anything else, even when no
                    // notification text follows.
                    AppConfiguration.TaskRouteJobGuid = null;
                    // Translate the key to the right text
                    String bodyResourceKey2 = data.get("BodyResourceKey");
                    if (bodyResourceKey2 != null)
                        generateNotification(context, getResourceByToken(context, bodyResourceKey2, ""), R.drawable.app_icon, getNotificationIdByToken(bodyResourceKey2), getNotificationImportanceByToken(bodyResourceKey2));
                    break;
            }
    }

    /**
     * There are two scenarios when onNewToken is called:
     * 1) When a new token is generated on initial app startup
     * 2) Whenever an existing token is changed
     * Under #2, there are three scenarios when the existing token is changed:
     * A) App is restored to a new device
     * B) User uninstalls/reinstalls the app
     * C) User clears app data
     */
    @Override
    public void onNewToken(String token)
    {
        Log.d(TAG, "Refreshed token: " + token);

        // Send the new token to the app server.
        sendRegistrationToServer(token);
    }

    /**
     * Schedule a job using firebase JobDispatcher.
     */
    private static void scheduleJob(Context context)
    {
        Log.d(TAG, "Message schedule job");

        //Schedule a job for my job service
        FirebaseJobDispatcher dispatcher = new FirebaseJobDispatcher(new GooglePlayDriver(context));
        // The tags keep the download and send-location jobs apart in the dispatcher.
        Job myJob = dispatcher.newJobBuilder()
                .setService(DownloadTransactionsService.class)
                .setTag("DownloadTransactionsService")
                .build();
        dispatcher.schedule(myJob);
    }

    //Schedule a job for Send Location service
    private static void  scheduleSendLocationJob(Context context)
    {
        Log.d(TAG, "Message schedule send location job");

        //Schedule a job for my job service
        FirebaseJobDispatcher dispatcher = new FirebaseJobDispatcher(new GooglePlayDriver(context));
        Job myJob = dispatcher.newJobBuilder()
                .setService(SendLocationService.class)
                .setTag("SendLocationService")
                .build();
        dispatcher.schedule(myJob);
    }

    /**
     * Handle time allotted to BroadcastReceivers.
     */
    private void handleNow()
    {
        Log.d(TAG, "Short lived task is done.");
    }

    /**
     * Report the user's FCM token to the server.
     *
     * @param token The new token.
     */
    private void sendRegistrationToServer(String token)
    {
        // The server receives the token with the fixed prefix "FCM-Android:". For example, token
        // "abc" is sent as "FCM-Android:abc".
        ServerUpdater.SendReport(ServerUpdater.eEntryType.SetMyCMID, "FCM-Android:" + token, 0, true, false, false);
    }

    /**
     * Create and show a notification containing the received PushMessages.
     *
     */
    private static void generateNotification(Context context, String body, int iconResourceID, int notificationID, int notificationImportance)
    {
        NotificationManager manager =  (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        Intent intent = new Intent(context, GridActivity.class);
        intent.setAction(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, intent, 0);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            // The channels are cached in static fields, so each is created once per process.
            // Recreating an existing channel id does not change its importance once the channel
            // exists.
            if (m_Channel == null)
            {
                // The user-visible name of the channel.
                String channelName = CHANNEL_ID;
                // The channel id doubles as its user-visible name.
                int importance = NotificationManager.IMPORTANCE_DEFAULT;
                m_Channel = new NotificationChannel(CHANNEL_ID, channelName, importance);
                manager.createNotificationChannel(m_Channel);
            }

            if (m_ChannelLow == null)
            {
                // The user-visible name of the channel.
                String channelName = CHANNEL_ID_LOW;
                int importance = NotificationManager.IMPORTANCE_LOW;
                m_ChannelLow = new NotificationChannel(CHANNEL_ID_LOW, channelName, importance);
                manager.createNotificationChannel(m_ChannelLow);
            }
        }

        // Only IMPORTANCE_LOW selects the low channel. Every other value, including
        // IMPORTANCE_DEFAULT, posts to the default channel.
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, (notificationImportance == NotificationManager.IMPORTANCE_LOW ? CHANNEL_ID_LOW : CHANNEL_ID));

        // From O on, sound comes from the channel's importance. Below O, only non-low
        // notifications get DEFAULT_SOUND, which is how low importance is approximated there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O || notificationImportance == NotificationManager.IMPORTANCE_LOW)
        {
            notificationBuilder = notificationBuilder
                    .setAutoCancel(true)
                    .setSmallIcon(iconResourceID)
                    .setContentTitle(context.getString(R.string.app_name))
                    .setContentText(body)
                    .setContentIntent(contentIntent);

            // Posting with an existing notificationID replaces the shown notification instead of
            // adding one.
            manager.notify(notificationID, notificationBuilder.build());
        }
        else
        {
            notificationBuilder = notificationBuilder
                    .setAutoCancel(true)
                    .setSmallIcon(iconResourceID)
                    .setDefaults(Notification.DEFAULT_SOUND)
                    .setContentTitle(context.getString(R.string.app_name))
                    .setContentText(body)
                    .setContentIntent(contentIntent);

            manager.notify(notificationID, notificationBuilder.build());
        }
    }

    /**
     * N-form keys substitute the parameter into the string's format placeholder. One-form keys
     * ignore it. Unknown keys give "", which still posts an empty-text notification.
     */
    private static String getResourceByToken(Context context, String token, String parameter)
    {
        switch(token)
        {
            case "PushMessage_RefreshTransactionList_NNewTasks":
                return String.format(context.getString(R.string.PushMessage_RefreshTransactionList_NNewTasks), parameter);
            case "PushMessage_RefreshTransactionList_OneNewTask":
                return context.getString(R.string.PushMessage_RefreshTransactionList_OneNewTask);
            case "PushMessage_RefreshTransactionList_NTaskUpdates":
                return String.format(context.getString(R.string.PushMessage_RefreshTransactionList_NTaskUpdates), parameter);
            case "PushMessage_RefreshTransactionList_OneUpdateTask":
                return context.getString(R.string.PushMessage_RefreshTransactionList_OneUpdateTask);
            case "PushMessage_RefreshTransactionList_NNewBids":
                return String.format(context.getString(R.string.PushMessage_RefreshTransactionList_NNewBids), parameter);
            case "PushMessage_RefreshTransactionList_OneNewBid":
                return context.getString(R.string.PushMessage_RefreshTransactionList_OneNewBid);
            case "PushMessage_RefreshTransactionList_NBidUpdates":
                return String.format(context.getString(R.string.PushMessage_RefreshTransactionList_NBidUpdates), parameter);
            case "PushMessage_RefreshTransactionList_OneUpdateBid":
                return context.getString(R.string.PushMessage_RefreshTransactionList_OneUpdateBid);
            case "PushMessage_RefreshTransactionList_NBidsWon":
                return String.format(context.getString(R.string.PushMessage_RefreshTransactionList_NBidsWon), parameter);
            case "PushMessage_RefreshTransactionList_OneBidWon":
                return context.getString(R.string.PushMessage_RefreshTransactionList_OneBidWon);
            case "PushMessage_RefreshTransactionList_NOther":
                return String.format(context.getString(R.string.PushMessage_RefreshTransactionList_NOther), parameter);
            case "PushMessage_RefreshTransactionList_OneOther":
                return context.getString(R.string.PushMessage_RefreshTransactionList_OneOther);
            case "PushMessage_TaskRouteOptimizationComplete":
                return context.getString(R.string.PushMessage_TaskRouteOptimizationComplete);
            default:
                return "";
        }
    }

    /**
     * The N-form and One-form keys of a family share an id, so a newer count replaces the older
     * notification. For example, NNewTasks then OneNewTask both use id 3 and show one
     * notification. Unknown keys share id 10.
     */
    private static int getNotificationIdByToken(String token)
    {
        switch(token)
        {
            case "PushMessage_RefreshTransactionList_NNewTasks":
            case "PushMessage_RefreshTransactionList_OneNewTask":
                return 3;
            case "PushMessage_RefreshTransactionList_NTaskUpdates":
            case "PushMessage_RefreshTransactionList_OneUpdateTask":
                return 4;
            case "PushMessage_RefreshTransactionList_NNewBids":
            case "PushMessage_RefreshTransactionList_OneNewBid":
                return 5;
            case "PushMessage_RefreshTransactionList_NBidUpdates":
            case "PushMessage_RefreshTransactionList_OneUpdateBid":
                return 6;
            case "PushMessage_RefreshTransactionList_NBidsWon":
            case "PushMessage_RefreshTransactionList_OneBidWon":
                return 7;
            case "PushMessage_RefreshTransactionList_NOther":
            case "PushMessage_RefreshTransactionList_OneOther":
                return 8;
            case "PushMessage_TaskRouteOptimizationComplete":
                return 9;
            default:
                return 10;
        }
    }

    /**
     * Unknown keys fall through to IMPORTANCE_LOW, so they never make a sound before O.
     */
    private static int getNotificationImportanceByToken(String token)
    {
        switch(token)
        {
            case "PushMessage_RefreshTransactionList_NNewTasks":
            case "PushMessage_RefreshTransactionList_OneNewTask":
            case "PushMessage_RefreshTransactionList_NNewBids":
            case "PushMessage_RefreshTransactionList_OneNewBid":
            case "PushMessage_RefreshTransactionList_NBidsWon":
            case "PushMessage_RefreshTransactionList_OneBidWon":
            case "PushMessage_RefreshTransactionList_NTaskUpdates":
            case "PushMessage_RefreshTransactionList_OneUpdateTask":
            case "PushMessage_TaskRouteOptimizationComplete":
                return NotificationManager.IMPORTANCE_DEFAULT;
            case "PushMessage_RefreshTransactionList_NBidUpdates":
            case "PushMessage_RefreshTransactionList_OneUpdateBid":
            case "PushMessage_RefreshTransactionList_NOther":
            case "PushMessage_RefreshTransactionList_OneOther":
            default:
                return NotificationManager.IMPORTANCE_LOW;
        }
    }

    /**
     * Returns true if any running task's base activity belongs to this package. An empty list
     * means false. From API 21 the platform returns only the caller's own tasks, so any returned
     * entry is checked the same way.
     */
    private static boolean appIsRunning(Context context)
    {
        // Get the Activity Manager
        final ActivityManager manager = (ActivityManager) context.getSystemService(ACTIVITY_SERVICE);

        // Get a list of running tasks (up to 1024).
        final List<ActivityManager.RunningTaskInfo> task = manager.getRunningTasks(1024);

        final String packageName;

        // Check if we got a result. If we got no result the app is not running.
        if (!task.isEmpty())
        {
            // Get the info we need for comparison.
            packageName = context.getPackageName();
            int taskSize = task.size();

            // Check if anyone in the list has a package name matching ours.
            for (int i = 0; i < taskSize; i++)
            {
                if (packageName.equals(task.get(i).baseActivity.getPackageName()))
                    return true;
            }
        }

        // No task of ours was found.
        return false;
    }
}
