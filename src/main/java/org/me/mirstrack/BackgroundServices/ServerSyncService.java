/*
 * Uploads queued outbox entries and their attached files to the server from a background
 * IntentService, retries failed passes, and shows progress notifications. onCreate opens the
 * shared database and, on Android 8 and later, puts the service in the foreground. onHandleIntent
 * then purges acknowledged entries at most once an hour and reads the items that are ready to
 * send. For each item it checks and uploads the files first, whole or in chunks built by
 * buildImageTags and toSha256, and only then sends the entry itself. setNotifications,
 * doneNotification and getIconResource turn the progress counters into one notification with id 2.
 * The status fields are public and static, so other classes can read or write them.
 */
package org.me.mirstrack.BackgroundServices;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.util.Pair;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;

import org.me.mirstrack.AppConfiguration;
import org.me.mirstrack.Database.DatabaseManager;
import org.me.mirstrack.GridActivity;
import org.me.mirstrack.Location.LocationMngr.eLocationType;
import org.me.mirstrack.Logging.OTLog;
import org.me.mirstrack.NetworkConnection.Base64;
import org.me.mirstrack.NetworkConnection.ServerUpdater;
import org.me.mirstrack.NetworkConnection.ServerUpdater.eEntryType;
import org.me.mirstrack.Objects.KeyValuePair;
import org.me.mirstrack.Objects.OutboxItem;
import org.me.mirstrack.R;

/**
 * Each intent is handled on the IntentService worker thread, so one sync run ends before the next
 * starts. The static fields keep their values between runs for as long as the process lives.
 */
public class ServerSyncService extends IntentService {

    /**
     * Monitor used only for the timed retry pause in onHandleIntent; a notify on it from any
     * thread ends the pause early.
     */
    public static Object Lock = new Object();
    /**
     * True from just after the hourly purge until onHandleIntent returns, so other code can tell
     * that a sync is in progress.
     */
    public static boolean IsRunning = false;
    public static boolean IsSuccessfullySent;
    public static boolean IsLocationResponse = false;
    /**
     * Read right after each QueryTemporaryFileExists call to decide whether a file must be
     * uploaded; nothing in this class assigns it.
     */
    public static boolean IsFileExists = false;
    /**
     * Byte count the server reports for the file last queried; it is used both to decide whether
     * to upload and as the offset to resume from. Nothing in this class assigns it.
     */
    public static int FileSize = 0;
    /**
     * Reset to true at the start of each run and after each pass, and checked together with
     * IsSuccessfullySent after chunked uploads and before each entry is sent.
     */
    public static boolean IsAddTemporaryFileSuccess;
    /**
     * Retry pause in minutes. It is set to 2 in each run and also filled into the error
     * notification text.
     */
    private int m_IntervalInMinutes;
    private NotificationManager m_NotifyManager;
    private NotificationChannel m_Channel;
    private String CHANNEL_ID = "ServerSyncServiceChannel";
    private PendingIntent m_ContentIntent;
    private final long OneHourInMilis = 3600000;
    /**
     * Static and starting at 0, so the first run after the configuration is parsed always performs
     * the acknowledged-entry purge.
     */
    private static long m_LastTimeSentInMilis = 0;

    public ServerSyncService() {
        super("ServerSyncService");
    }


    /**
     * Sets up foreground status and opens the database before any intent is handled; onDestroy
     * closes that same database.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        //Required for Android 8
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O)
        {
            // A local id, separate from the CHANNEL_ID field, so the silent foreground
            // notification and the progress notifications use different channels.
            String CHANNEL_ID = "ServerSyncServiceChannel2";
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    "Channel human readable title",
                    NotificationManager.IMPORTANCE_LOW);

            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);


            Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
                    .setAutoCancel(true)
                    .setVibrate(null)
                    .setContentTitle("")
                    .setContentText("").build();

            // On Android 8 and later a background-started service has to call startForeground soon
            // after it starts. Id 355 keeps this empty notification apart from the progress
            // notification with id 2.
            startForeground(355, notification);
        }

        
        // Stores the shared DatabaseManager in AppConfiguration.DB, which every step in
        // onHandleIntent reads. The database stays open until onDestroy.
        AppConfiguration.DB = DatabaseManager.getInstance(this);
        AppConfiguration.DB.open();
        try{
            // Builds the tap target for the sync notifications: it brings GridActivity to the
            // front as the launcher entry, and SINGLE_TOP reuses an instance that is already on
            // top.
            Intent notificationIntent = new Intent(AppConfiguration.ApplicationContext, GridActivity.class);
            notificationIntent.setAction(Intent.ACTION_MAIN);
            notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);
            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

            // If this throws, the exception is swallowed and m_ContentIntent stays null; both
            // notification builders check for null before attaching it.
            m_ContentIntent = PendingIntent.getActivity(AppConfiguration.ApplicationContext, 0, notificationIntent, 0);
        } catch (Exception e) {

        }
    }

    /**
     * Closes the database that onCreate opened. It runs after the last queued intent has been
     * handled.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        AppConfiguration.DB.close();
    }

    /**
     * Returns the SHA-256 hash of data as 64 lowercase hex characters. Any failure is rethrown as
     * a RuntimeException, and buildImageTags catches that to leave out the hash tag.
     */
    private static String toSha256( byte data[] ) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] hash = digest.digest(data);

            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < hash.length; i++) {
                String hex = Integer.toHexString(0xff & hash[i]);
                // toHexString drops leading zeros, so a byte such as 0x0a comes back as "a".
                // Padding it to "0a" keeps every byte at exactly two characters.
                if (hex.length() == 1) sb.append('0');
                sb.append(hex);
            }
            return sb.toString();
        } catch (Exception e){
            throw new RuntimeException(e);
        }
    }

    /**
     * Builds the payload for the bytes of res from start to start+len: Base64 content, guid,
     * timestamp and an optimization level, all in tags numbered by size. The real chunk length
     * goes into out_partLen[0] so the caller can move its offset forward.
     */
    private String buildImageTags( int size, String guid, byte[] res, long time, int start, int len, int[] out_partLen ) {
        StringBuffer sb = new StringBuffer();
        int end = start + len;
        // Only the chunk that reaches the end of the file gets the whole-file SHA-256 tag. For a
        // 5,000,000-byte file sent in 2,048,000-byte chunks, the third call (start 4,096,000) is
        // clamped to 904,000 bytes and carries the hash.
        if( end >= res.length )
        {
            end = res.length;
            try{
                String sha256ofPicture = toSha256( res );
                sb.append( "<File" + size+ "Sha256>" );
                sb.append( sha256ofPicture );
                sb.append( "</File" + size + "Sha256>" );
            } catch( Exception ex ){
            }
        }

        byte copy[] = Arrays.copyOfRange( res, start, end );
        out_partLen[0] = copy.length;
        String base64Picture = Base64.encode( copy );
        sb.append( "<File" + size + ">" );
        sb.append( base64Picture );
        sb.append( "</File" + size + ">" );

        sb.append( "<File" + size + "Guid>" );
        sb.append( guid );
        sb.append( "</File" + size + "Guid>" );

        sb.append( "<File" + size + "Date>" );
        sb.append( time );
        sb.append( "</File" + size +"Date>" );

        sb.append( "<OptimizationLevel" + size +">1</OptimizationLevel" + size + ">" );
        return sb.toString();
    }

    /**
     * Runs one sync: an optional purge, then up to five retried passes over the ready outbox
     * items. Each pass uploads files, then sends the entries, then marks each entry sent or
     * deletes it.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // For every one hour , delete Acked entries
        if( AppConfiguration.ParseConfigFinished && (m_LastTimeSentInMilis + OneHourInMilis) < System.currentTimeMillis() ){
            // Fetches the IDs of entries already sent and acknowledged by the server. Each one has
            // its file rows deleted and then its outbox row, so no file row is left without its
            // entry.
            ArrayList<Long> deleted =  AppConfiguration.DB.getSentAndAckIDsOutboxItemsAndAutoDeleteSentEntriesWithAckFromServerAsArray();
            for( long item : deleted ){
                AppConfiguration.DB.deleteFilesRowByOutboxID( item );
                AppConfiguration.DB.deleteOutboxRow( item );
            }

            // Recording the time only after the purge means the next purge is skipped until
            // 3,600,000 ms have passed.
            m_LastTimeSentInMilis = System.currentTimeMillis();
        }

        IsRunning = true;
        m_NotifyManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        IsSuccessfullySent = true;
        IsAddTemporaryFileSuccess = true;
        IsLocationResponse = false;
        // Retry Interval from InMinutes
        m_IntervalInMinutes = 2;

        // Within one run retryCount goes up only after a failed pass. A run that keeps failing
        // therefore waits at most 5 × 2 minutes before giving up, and successful passes repeat for
        // as long as the query returns items.
        if (AppConfiguration.DB != null) {
            ArrayList<OutboxItem> items = AppConfiguration.DB.getOutboxItemsReadyToSendAsArray();
            int entriesSteps = 0;
            int entriesCount = 0;
            int numOfEntriesExceptLocationResponse = 0;
            int retryCount = 0;
            while( items.size() > 0 && retryCount < 5) {
                IsSuccessfullySent = true;
                IsLocationResponse = false;
                // entriesCount is the item count of this pass; the progress titles and the final
                // notification use it.
                entriesCount = items.size();
                numOfEntriesExceptLocationResponse = 0;

                for( OutboxItem item : items ) {
                    // The same set of entry types is excluded again further down. The count made
                    // here is only logged.
                    if (item.getEntryType() != eEntryType.LocationResponse &&
                            item.getEntryType() != eEntryType.TurnAppOn &&
                            item.getEntryType() != eEntryType.TurnAppOff &&
                            item.getEntryType() != eEntryType.TurnMobileAppOff &&
                            item.getEntryType() != eEntryType.TurnMobileAppOn &&
                            item.getEntryType() != eEntryType.CreateTask &&
                            item.getEntryType() != eEntryType.AddPoi &&
                            item.getEntryType() != eEntryType.ReassignTask )

                        numOfEntriesExceptLocationResponse++;
                }

                ArrayList<Pair<String, String>> attributes = new ArrayList<>();
                attributes.add(new Pair<String, String>( "NumOfEntriesExceptLocationEntries" , numOfEntriesExceptLocationResponse + ""));
                OTLog.debug("Step1: Num of entries except location response: {NumOfEntriesExceptLocationEntries}", attributes, null );

                // Calculate the total progress (entries/files)
                entriesSteps = items.size(); // the number of entries
                for (OutboxItem item : items) {
                    ArrayList<KeyValuePair> filesArray = AppConfiguration.DB.getFileIDAndGuidAsArray(item.getID());
                    entriesSteps += filesArray.size(); // + the number of files
                }

                int counter = 1;
                int entryNum = 1;
                entriesLoop:
                for (OutboxItem item : items) {
                    int currentEntryFileNum = 1;

                    ArrayList<KeyValuePair> filesArray = AppConfiguration.DB.getFileIDAndGuidAsArray(item.getID());

                    int numOfFiles = filesArray.size();
                    if( item.getEntryType() != eEntryType.LocationResponse ) {
                        attributes = new ArrayList<>();
                        attributes.add(new Pair<String, String>( "EntryType" , item.getEntryType().name()));
                        attributes.add(new Pair<String, String>( "TaskNum" , item.getTaskNum()));
                        attributes.add(new Pair<String, String>( "CreationDate" , item.getCreationDate()));
                        attributes.add(new Pair<String, String>( "ModificationDate" , item.getModificationDate()));
                        attributes.add(new Pair<String, String>( "NumOfFiles" , numOfFiles + ""));
                        OTLog.debug("Step2: {EntryType}-{TaskNum} Creation Date: {CreationDate}-Modification Date:{ModificationDate} Files: {NumOfFiles}", attributes, item.getEntryType());
                    }

                    // Each file costs one progress step before its query is sent, so the icon
                    // moves forward even while a large upload is still running.
                    for (KeyValuePair record : filesArray) {
                        setNotifications(counter, entriesSteps, entryNum, entriesCount, currentEntryFileNum, numOfFiles);
                        counter++;
                        currentEntryFileNum++;

                        String guid = record.Key();
                        // Only the text after the first underscore is sent as the GUID: "abc_123"
                        // becomes "123" and "a_b_c" becomes "b_c". A key with no underscore is
                        // used as it is.
                        if (guid.contains("_")) {
                            guid = guid.substring(guid.indexOf("_") + 1);
                        }

                        attributes = new ArrayList<>();
                        attributes.add(new Pair<String, String>( "Key" , guid));
                        OTLog.debug("Step3: File Guid: {Key}", attributes, null );

                        String job = String.format("<Guid>%s</Guid>", guid);
                        // Asks the server whether the file with this GUID exists. If the call
                        // fails, the whole pass ends at Step5 and the retry pause follows.
                        IsSuccessfullySent = ServerUpdater.SendReportForServerProtocolGreaterThan12(eEntryType.QueryTemporaryFileExists, eLocationType.None, "0", "0", "0", "0", "0", 0, job, true, false, "", item.getEmployeeGuid());
                        if (IsSuccessfullySent) {
                            long fileID = Long.parseLong(record.Value());
                            int fileSize = AppConfiguration.DB.getFileSize(fileID);
                            attributes = new ArrayList<>();
                            attributes.add(new Pair<String, String>( "Key" , guid));
                            attributes.add(new Pair<String, String>( "FileSize" , fileSize + ""));

                            OTLog.debug("Step4: File Guid: {Key} - File Size: {FileSize}", attributes, null );
                            boolean fileNotExists = !IsFileExists;

                            // The variable is true when the server size is not zero. The upload
                            // condition below therefore means: the file is missing, or the server
                            // holds a non-empty copy whose size differs from the local size.
                            boolean isFileSizeOnServer0 = FileSize != 0;
                            // Example: the local size is 3000 and the server reports 1000, so the
                            // file is uploaded. If the server reports 3000, or reports an existing
                            // file of size 0, nothing is uploaded.
                            if ((FileSize != fileSize & isFileSizeOnServer0) | fileNotExists ) {
                                byte[] file = AppConfiguration.DB.getSavedPictureAsByteArray(fileID);
                                int[] outPartLen = new int[1];
                                // Protocol 21 and later accept chunked uploads that can resume;
                                // older servers get the whole file in one AddTemporaryFile
                                // message.
                                if( AppConfiguration.ServerProtocol >= 21 )
                                {
                                    int packetSize = (2000 * 1024);
                                    // Resume from the size the server already has
                                    int pos = FileSize;
                                    while( pos < file.length && IsSuccessfullySent) {
                                        OTLog.debug("Step6", null );
                                        String s = buildImageTags(0, guid, file, AppConfiguration.DB.getFileTimeStamp(fileID), pos, packetSize, outPartLen);
                                        // The offset moves forward by the bytes actually encoded,
                                        // so the clamped last chunk ends the loop exactly at
                                        // file.length.
                                        pos += outPartLen[0];
                                        if( s != null ) {
                                            IsSuccessfullySent = ServerUpdater.SendReportForServerProtocolGreaterThan12(eEntryType.AddTemporaryFileChunk, eLocationType.None, "0", "0", "0", "0", "0", 0, s, true, false, "", item.getEmployeeGuid());
                                            OTLog.debug("Step7", null );
                                        }
                                        else {
                                            IsSuccessfullySent = false;
                                            OTLog.debug("Step8", null );
                                        }
                                    }

                                    // A failed chunk stops this entry and all later ones. The
                                    // entry itself is never sent while its files are incomplete.
                                    if( !IsSuccessfullySent || !IsAddTemporaryFileSuccess ){
                                        OTLog.debug("Step9: Error while sending the file", null );
                                        break entriesLoop;
                                    }

                                }
                                else {
                                    String s = buildImageTags(0, guid, file, AppConfiguration.DB.getFileTimeStamp(fileID), 0, file.length, outPartLen);
                                    if( s != null ) {
                                        IsSuccessfullySent = ServerUpdater.SendReportForServerProtocolGreaterThan12(eEntryType.AddTemporaryFile, eLocationType.None, "0", "0", "0", "0", "0", 0, s, true, false, "", item.getEmployeeGuid());
                                        OTLog.debug("Step10", null );
                                    }
                                    else {
                                        IsSuccessfullySent = false;
                                        OTLog.debug("Step11", null );
                                    }
                                    if( !IsSuccessfullySent )
                                        break entriesLoop;
                                }
                            }
                        }
                        else {
                            OTLog.debug("Step5: Error while sending file query", null  );
                            break entriesLoop;
                        }
                    }

                    // Reached only when every file of the entry went through, because any file
                    // failure breaks out of entriesLoop above.
                    if (IsSuccessfullySent && IsAddTemporaryFileSuccess) {
                        if(item.getEntryType() != eEntryType.LocationResponse)
                            OTLog.debug("Step12", null);
                        // Sending a location response raises IsLocationResponse, which suppresses
                        // the error and completion notifications for this pass.
                        if (item.getEntryType() == eEntryType.LocationResponse) {
                            IsLocationResponse = true;
                        }
                        else {
                            // Entries with files get one more progress step for the entry itself,
                            // and only they advance entryNum. This keeps counter within
                            // entriesSteps.
                            if( filesArray.size() > 0 ) {
                                setNotifications(counter, entriesSteps, entryNum, entriesCount, 0, 0);
                                counter++;
                                entryNum++;
                            }
                        }

                        // Sends the stored entry with its location, timing and data fields. On
                        // failure the unlabeled break leaves the item loop and the retry code
                        // below takes over.
                        IsSuccessfullySent = ServerUpdater.SendReportForServerProtocolGreaterThan12(item.getEntryType(), item.getLocationType(), item.getLat(), item.getLon(), item.getHeading(), item.getSpeed(), item.getGPSTimestamp(), item.getAppTime(), item.getData(), false, false, item.getGuidForServer(), item.getEmployeeGuid());

                        // if error happened, break the loop and let the retry to resend the data
                        if (!IsSuccessfullySent)
                            break;

                        // From protocol 15 on, entries outside the excluded types are only marked
                        // sent. They stay in the outbox until the hourly purge finds them
                        // acknowledged, while the excluded types are deleted as soon as they are
                        // sent.
                        if (AppConfiguration.ServerProtocol >= 15 && item.getEntryType() != eEntryType.LocationResponse &&
                                item.getEntryType() != eEntryType.TurnAppOn &&
                                item.getEntryType() != eEntryType.TurnAppOff &&
                                item.getEntryType() != eEntryType.TurnMobileAppOff &&
                                item.getEntryType() != eEntryType.TurnMobileAppOn &&
                                item.getEntryType() != eEntryType.CreateTask &&
                                item.getEntryType() != eEntryType.AddPoi &&
                                item.getEntryType() != eEntryType.ReassignTask) {
                            OTLog.debug("Step13", null );

                            AppConfiguration.DB.updateOutboxRowToSent(item.getID());

                            String loc = String.format("%s:%s", item.getLon(), item.getLat());

                            attributes = new ArrayList<>();
                            attributes.add(new Pair<String, String>( "EntryType" , item.getEntryType().name()));
                            attributes.add(new Pair<String, String>( "TaskNum" , item.getTaskNum()));
                            attributes.add(new Pair<String, String>( "Customer" , item.getCustomer()));
                            attributes.add(new Pair<String, String>( "Name" , item.getName()));
                            attributes.add(new Pair<String, String>( "AppTime" , item.getAppTime() + ""));
                            attributes.add(new Pair<String, String>( "CreationDate" , item.getCreationDate()));
                            attributes.add(new Pair<String, String>( "ModificationDate" , item.getModificationDate() != null ? item.getModificationDate() : ""));
                            attributes.add(new Pair<String, String>( "NumOfFiles" , numOfFiles + ""));
                            attributes.add(new Pair<String, String>( "Location" , loc));


                            OTLog.information("Send Entry: {EntryType}-{TaskNum}, Customer: {Customer}, Name: {Name}, AppTime: {AppTime}, Creation Date: {CreationDate}-Modification Date:{ModificationDate}, Files: {NumOfFiles}, Location: {Location}", attributes, item.getEntryType());
                        }
                        else{
                            // A TaskFormFill is not deleted while permission 65536 is set; stop processing here
                            if( item.getEntryType() == eEntryType.TaskFormFill && AppConfiguration.CheckPermission3( 65536 ) ) {
                                AppConfiguration.DB.updateOutboxRowToSent(item.getID());
                                break;
                            }
                            AppConfiguration.DB.deleteOutboxRow(item.getID());
                        }
                    }
                }

                // A failed pass shows the error notification unless a location response was sent
                // earlier in the pass, then waits for the retry interval: 2 × 60000 = 120000 ms.
                if (!IsSuccessfullySent || !IsAddTemporaryFileSuccess) {
                    try {
                        OTLog.debug("Step14", null );

                        if (!IsLocationResponse) {
                            doneNotification(IsSuccessfullySent, 0);
                            OTLog.debug("Step15", null );

                        }

                        synchronized (Lock) {
                            // An interrupt is caught and ignored, so retryCount is not increased
                            // for that pass and the loop continues at once.
                            Lock.wait(m_IntervalInMinutes * 60000); // Wait for the retry interval before retry
                            retryCount ++;
                        }

                    } catch (InterruptedException e) {
                    }
                }

                // Both flags are reset before the query so each pass starts clean. As a result,
                // when the loop ends the final doneNotification call receives true.
                IsSuccessfullySent = true;
                IsAddTemporaryFileSuccess = true;

                items = AppConfiguration.DB.getOutboxItemsReadyToSendAsArray();
            }

            // Runs only if some pass had items. It clears the progress notification and schedules
            // its delayed cancel, unless the last pass sent a location response.
            if( entriesSteps > 0 && !IsLocationResponse) {
                doneNotification(IsSuccessfullySent, entriesCount);
                OTLog.debug("Step16", null );
            }
        }

        IsRunning = false;
    }

    /**
     * Posts or replaces the progress notification with id 2. The title shows entry x of y, the
     * text shows file x of y when numOfFiles is positive, and the icon is picked from the
     * percentage.
     */
    private void setNotifications(int counter, int entriesSteps, int numberOfEntry, int numOfEntries, int currentFileNum, int numOfFiles) {
        // Integer percentage of counter over entriesSteps, truncated. For example, 2 of 5 gives
        // 40, which getIconResource maps to icon_24_50.
        int percentage = (int)(double)(((double)counter / (double)entriesSteps) * 100);

        //Required for Android 8
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            // The channel is created once per service instance, on the first notification that
            // needs it. Whichever of the two methods runs first sets its importance.
            if(m_Channel == null) {
                m_Channel = new NotificationChannel(CHANNEL_ID, CHANNEL_ID, NotificationManager.IMPORTANCE_LOW);
                m_NotifyManager.createNotificationChannel(m_Channel);
            }
        }


        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this, CHANNEL_ID);

        mBuilder.setAutoCancel(true)
                .setVibrate(null)
                .setSmallIcon(getIconResource(percentage))
                .setContentTitle(String.format("%s (%d/%d)"  , getString(R.string.SendingEntry), numberOfEntry, numOfEntries))
                .setContentInfo("Info");

        if (m_ContentIntent != null)
            mBuilder.setContentIntent(m_ContentIntent);

        if( numOfFiles > 0 )
            mBuilder.setContentText(String.format("%s (%d/%d)"  , getString(R.string.SendingFile), currentFileNum, numOfFiles));

        m_NotifyManager.notify(2, mBuilder.build());
    }

    /**
     * Always removes the progress notification first. A failure then posts an error notification
     * under the same id 2, and a success only schedules a later cancel.
     */
    private void doneNotification(boolean success, int numOfEntries) {
        m_NotifyManager.cancel(2);

        if (!success) {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                if(m_Channel == null) {
                    m_Channel = new NotificationChannel(CHANNEL_ID, CHANNEL_ID, NotificationManager.IMPORTANCE_DEFAULT);
                    m_NotifyManager.createNotificationChannel(m_Channel);
                }
            }

            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this, CHANNEL_ID);
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O)
            {
                mBuilder.setAutoCancel(true)
                        .setVibrate(null)
                        .setSmallIcon(getIconResource(R.drawable.icon_24))
                        .setContentTitle(getString(R.string.SendingEntriesErrorTitle))
                        .setContentText(String.format(getString(R.string.SendingEntriesErrorText), m_IntervalInMinutes));

            } else {
                // Before Android 8 the sound is set on the notification itself, because it cannot
                // come from a channel there.
                mBuilder.setAutoCancel(true)
                        .setVibrate(null)
                        .setSmallIcon(getIconResource(R.drawable.icon_24))
                        .setContentTitle(getString(R.string.SendingEntriesErrorTitle))
                        .setDefaults(NotificationCompat.DEFAULT_SOUND)
                        .setContentText(String.format(getString(R.string.SendingEntriesErrorText), m_IntervalInMinutes));
            }

            if (m_ContentIntent != null)
                mBuilder.setContentIntent(m_ContentIntent);

            m_NotifyManager.notify(2, mBuilder.build());
        }


        if (success) {
            // The task cancels id 2 after 10 s on the Timer's own thread, then stops that Timer so
            // its thread does not stay alive.
            final Timer timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    m_NotifyManager.cancel(2);
                    timer.cancel();
                }
            }, 10000);
        }
    }

    /**
     * Maps a percentage to one of ten progress icons in steps of ten: under 10 gives icon_24_10
     * and 90 to 99 give icon_24_100. Any value of 100 or more falls through to the plain icon_24.
     */
    private int getIconResource(int percentage) {
        if (percentage < 10)
            return R.drawable.icon_24_10;
        if (percentage < 20)
            return R.drawable.icon_24_20;
        if (percentage < 30)
            return R.drawable.icon_24_30;
        if (percentage < 40)
            return R.drawable.icon_24_40;
        if (percentage < 50)
            return R.drawable.icon_24_50;
        if (percentage < 60)
            return R.drawable.icon_24_60;
        if (percentage < 70)
            return R.drawable.icon_24_70;
        if (percentage < 80)
            return R.drawable.icon_24_80;
        if (percentage < 90)
            return R.drawable.icon_24_90;
        if (percentage < 100)
            return R.drawable.icon_24_100;
        return R.drawable.icon_24;
    }
}
