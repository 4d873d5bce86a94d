/*
 * Exercises the app's background work end to end under Robolectric against the stub server from
 * AppTestBase. Pushes are delivered by building MyFirebaseMessagingService or GcmIntentService
 * with an intent and calling startCommand; outbox entries are written straight to the database
 * with readyEntry; the network is switched through a shadowed ConnectivityManager and a
 * connectivity broadcast. After each trigger, runStartedServices runs what was queued and waitFor
 * polls until the server, the database or a notification shows the result. Screen refreshes are
 * observed through Runnables registered with the services and removed once seen.
 */
package org.me.mirstrack;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.me.mirstrack.BackgroundServices.DownloadTransactionsService;
import org.me.mirstrack.BackgroundServices.ServerSyncService;
import org.me.mirstrack.Database.DatabaseManager;
import org.me.mirstrack.Forms.Form;
import org.me.mirstrack.Logging.LogEvent;
import org.me.mirstrack.NetworkConnection.ServerUpdater;
import org.me.mirstrack.NetworkConnection.ServerUpdater.eEntryType;
import org.me.mirstrack.Objects.ICatalogCategoryItem;
import org.me.mirstrack.Objects.OutboxItem;
import org.me.mirstrack.Objects.Task;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * The background work: the outbox sync, the transactions download a push starts, the location
 * report a push asks for, the new push token, and the remote log.
 */
public class BackgroundJobsTest extends AppTestBase {

	/**
	 * The Robolectric application, used here for system services, strings, preferences and
	 * building intents.
	 */
	private final Application m_App = RuntimeEnvironment.getApplication();

	@Test
	public void refreshPushDownloadsTransactionsIntoTheDatabase() throws Exception {
		startApp();
		// appIsRunning makes Android report GridActivity as open, for the push handling that
		// checks whether the app is running.
		appIsRunning();
		final boolean[] refreshed = { false };
		Runnable screen = new Runnable() {
			public void run() {
				refreshed[0] = true;
			}
		};
		// The Runnable stands in for an open screen; it flips the flag when the download service
		// runs its registered Runnables.
		DownloadTransactionsService.addRunnable(screen);

		push("MessageType", "34", "BodyResourceKey", "PushMessage_RefreshTransactionList_NNewTasks", "BodyParameter1", "2");
		assertEquals(String.format(m_App.getString(R.string.PushMessage_RefreshTransactionList_NNewTasks), "2"),
				shadowOf(shadowOf(notifications()).getNotification(3)).getContentText().toString());
		runStartedServices();
		// Both the refresh and the end of the first sync are awaited, so the database is complete
		// before it is read.
		waitFor(() -> refreshed[0] && !Utils.isFirstSync());
		// The Runnable is removed so it does not stay registered with the service's static list.
		DownloadTransactionsService.removeRunnable(screen);

		// what the screens read back from the database
		DatabaseManager db = AppConfiguration.DB;
		assertEquals(Arrays.asList("1001", "1002"), taskNums(db.getTasksAsArray()));
		// The in-memory task list must match the database, as both are read by the screens.
		assertEquals(Arrays.asList("1001", "1002"), taskNums(AppConfiguration.Tasks));
		List<String> forms = new ArrayList<String>();
		for (Form f : db.getFormsWithoutPreDeletedAsArray(false))
			forms.add(f.getName());
		assertEquals(Arrays.asList("Site inspection"), forms);
		assertEquals(25, db.getFormFieldsAsArray("form-0001", null).size());
		List<String> items = new ArrayList<String>();
		for (ICatalogCategoryItem i : db.getCatalogItemsAsArray("", false, "", ""))
			items.add(i.getName());
		assertTrue(items.containsAll(Arrays.asList("Water meter", "Gasket")));
		assertEquals(2, db.getBidsAsArray().size());
		// The default is true, so false here shows the download cleared the flag rather than never
		// setting it.
		assertFalse(PreferenceManager.getDefaultSharedPreferences(m_App).getBoolean(AppConfiguration.NeedToDownloadTransactions_TypeString, true));
		assertFalse(server.reportsOfType(eEntryType.RequestTransactionDelta.getNumericType()).isEmpty());
	}

	@Test
	public void syncSendsFileAndEntryAndDeletesAfterTheServersAck() throws Exception {
		startApp();
		// over the 2 MB a cursor row holds: read in pieces, sent in two chunks
		byte[] picture = new byte[2300000];
		for (int i = 0; i < picture.length; i++)
			picture[i] = (byte) i;
		// The form's outbox row id is kept so its file row can be attached to it below.
		long form = readyEntry(eEntryType.FormFilled, "<FormGuid>form-0001</FormGuid>");
		AppConfiguration.DB.insertFilesRow(form, "fld-08_file-0001", "form-0001", picture, null, DatabaseManager.eFileType.Image, 1000L, null);
		readyEntry(eEntryType.CreateTask, "<Description>New task</Description>");

		ServerUpdater.runSyncService();
		runStartedServices();
		// The task entry is the second one written, so its arrival is awaited along with the end
		// of the sync.
		waitFor(() -> !ServerSyncService.IsRunning && server.reportsOfType(eEntryType.CreateTask.getNumericType()).size() == 1);

		assertArrayEquals(picture, server.uploadedFile("file-0001"));
		assertEquals(2, server.reportsOfType(0xf1).size());
		assertEquals(1, server.reportsOfType(0xe6).size());
		String sent = server.reportsOfType(eEntryType.FormFilled.getNumericType()).get(0).payload;
		// The sent form carries an ack guid after its own data; that guid is what the server's ack
		// is matched by later.
		assertTrue(sent.startsWith("<FormGuid>form-0001</FormGuid><EntryAckGuid>"));
		// the form waits for the server's ack; the new task is gone at once
		List<OutboxItem> kept = AppConfiguration.DB.getSentOutboxItemsAsArrayWithoutLocationEntries();
		assertEquals(1, kept.size());
		assertEquals(eEntryType.FormFilled, kept.get(0).getEntryType());
		assertEquals(0, AppConfiguration.DB.getOutboxItemsReadyToSendAsArray().size());

		// the ack comes with the next transactions; the next sync deletes the entry
		AppConfiguration.ParseConfigFinished = true;
		// The second download brings the ack, and with it the form's file rows are removed.
		assertTrue(Utils.downloadCatalogItemsFromTransactionID());
		assertEquals(OutboxItem.OutboxStatus.AckFromServer, AppConfiguration.DB.getOutboxItem(kept.get(0).getGuidForServer()).getStatus());
		assertEquals(0, AppConfiguration.DB.getFileIDAndGuidAsArray(form).size());
		setStatic(ServerSyncService.class, "m_LastTimeSentInMilis", 0L); // an hour later
		ServerUpdater.runSyncService();
		runStartedServices();
		// The wait ends only when the acked form has left the sent outbox.
		waitFor(() -> AppConfiguration.DB.getSentOutboxItemsAsArrayWithoutLocationEntries().isEmpty());
	}

	@Test
	public void locationPushSendsALocationReportAndNewTokenIsReported() throws Exception {
		shadowOf(m_App).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
		startApp();
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(32.0853);
		fix.setLongitude(34.7818);
		fix.setTime(System.currentTimeMillis());
		// The fix is given to the LocationManager before the push, so the location report has a
		// position to send.
		shadowOf((LocationManager) m_App.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
		appIsRunning();

		// A MessageType 3 push asks for a location report, which is sent by the started service.
		push("MessageType", "3");
		runStartedServices();
		waitFor(() -> server.reportsOfType(eEntryType.LocationResponse.getNumericType()).size() == 1);

		Intent token = new Intent("com.google.firebase.messaging.NEW_TOKEN").putExtra("token", "tok-1");
		// A NEW_TOKEN intent with the token extra goes to the same messaging service and is
		// reported to the server.
		Robolectric.buildService(MyFirebaseMessagingService.class, token).create().startCommand(0, 1);
		waitFor(() -> server.reportsOfType(eEntryType.SetMyCMID.getNumericType()).size() == 1);
		// The server gets the token with the FCM-Android: prefix.
		assertEquals("FCM-Android:tok-1", server.reportsOfType(eEntryType.SetMyCMID.getNumericType()).get(0).payload);
	}

	@Test
	public void logEventsGoToTheLoggingUrlAndWaitInTheDatabaseWhileOffline() throws Exception {
		startApp();
		// The online event is sent at startup, and the stored events table is empty once it has
		// gone.
		waitFor(() -> logged("App is ONLINE") == 1 && AppConfiguration.DB.getLogEventsAsArray().isEmpty());

		network(false);
		assertTrue(AppConfiguration.IsOfflineMode);
		// This entry is written while offline, for the sync that starts on the way back online.
		readyEntry(eEntryType.PunchIn, "");
		network(true);
		// the event written while the app still counted itself offline stays in the database
		List<LogEvent> stored = AppConfiguration.DB.getLogEventsAsArray();
		boolean kept = false;
		for (LogEvent e : stored)
			kept |= e.getPayload().contains("App is ONLINE");
		// The event is found by a substring of its payload, as the stored payload may hold more
		// text.
		assertTrue(kept);
		// The stored event has not reached the server yet, so the online event is counted once.
		assertEquals(1, logged("App is ONLINE"));

		// back online the receiver starts the sync; its next event takes the stored one along
		runStartedServices();
		// After the sync, the send event and the second online event have both been logged and
		// nothing is left in the database.
		waitFor(() -> logged("Send Entry") == 1 && logged("App is ONLINE") == 2 && AppConfiguration.DB.getLogEventsAsArray().isEmpty());
		assertEquals(1, server.reportsOfType(eEntryType.PunchIn.getNumericType()).size());
	}

	@Test
	public void syncWaitsWhileTheNetworkIsDownAndGoesOnWhenItComesBack() throws Exception {
		startApp();
		network(false);
		readyEntry(eEntryType.PunchIn, "");
		ServerUpdater.runSyncService();
		runStartedServices();
		// Notification 2 appears once the sync finds no network; its title is the sending error's.
		waitFor(() -> shadowOf(notifications()).getNotification(2) != null);
		assertEquals(m_App.getString(R.string.SendingEntriesErrorTitle), shadowOf(shadowOf(notifications()).getNotification(2)).getContentTitle());
		// The entry stays ready in the outbox while the network is down.
		assertEquals(1, AppConfiguration.DB.getOutboxItemsReadyToSendAsArray().size());

		// the network's return wakes the waiting sync at once
		network(true);
		waitFor(() -> !ServerSyncService.IsRunning);
		assertEquals(1, server.reportsOfType(eEntryType.PunchIn.getNumericType()).size());
		assertEquals(0, AppConfiguration.DB.getOutboxItemsReadyToSendAsArray().size());
		runStartedServices(); // the start queued behind it finds nothing more to send
		// The punch was sent once only, even after the queued start ran.
		assertEquals(1, server.reportsOfType(eEntryType.PunchIn.getNumericType()).size());
	}

	@Test
	public void pushWhileTheAppIsClosedWaitsForItsStartAndGcmMessagesAreHandledAlike() throws Exception {
		// No screen is open yet; the push only sets the download flag and starts no service.
		push("MessageType", "34");
		assertEquals(null, shadowOf(m_App).peekNextStartedService());
		// The default here is false, so true shows the push set the flag.
		assertTrue(PreferenceManager.getDefaultSharedPreferences(m_App).getBoolean(AppConfiguration.NeedToDownloadTransactions_TypeString, false));
		startApp();
		runStartedServices();
		// startApp sees the flag and runs the download that the push could not start.
		waitFor(() -> !Utils.isFirstSync());
		assertEquals(Arrays.asList("1001", "1002"), taskNums(AppConfiguration.DB.getTasksAsArray()));

		// A route job guid is set first, so the route push can be seen to clear it.
		AppConfiguration.TaskRouteJobGuid = "job-0001";
		final boolean[] refreshed = { false };
		Runnable screen = new Runnable() {
			public void run() {
				refreshed[0] = true;
			}
		};
		GcmIntentService.addRunnable(screen);
		Intent gcm = new Intent(m_App, GcmIntentService.class).putExtra("MessageType", "226").putExtra("BodyResourceKey", "PushMessage_TaskRouteOptimizationComplete");
		// The GCM service takes the same MessageType and BodyResourceKey extras as the messaging
		// service.
		Robolectric.buildService(GcmIntentService.class, gcm).create().startCommand(0, 1);
		waitFor(() -> refreshed[0]);
		GcmIntentService.removeRunnable(screen);
		assertEquals(null, AppConfiguration.TaskRouteJobGuid);
		assertEquals(m_App.getString(R.string.PushMessage_TaskRouteOptimizationComplete),
				shadowOf(shadowOf(notifications()).getNotification(9)).getContentText().toString());
	}

	@Test
	public void theNextDownloadAppliesTheServersUpdatesAndDeletes() throws Exception {
		startApp();
		appIsRunning();
		// The first download fills the database, so the task entries below refer to tasks already
		// there.
		assertTrue(Utils.downloadCatalogItemsFromTransactionID());
		readyEntry(eEntryType.ReassignTask, "<TaskNum>1002</TaskNum><NewEmployeeGuid>emp-0002</NewEmployeeGuid>");
		readyEntry(eEntryType.StartTask, "<TaskGuid>task-0001</TaskGuid>");
		ServerUpdater.runSyncService();
		runStartedServices();
		waitFor(() -> !ServerSyncService.IsRunning && server.reportsOfType(eEntryType.StartTask.getNumericType()).size() == 1);

		push("MessageType", "34");
		runStartedServices();
		// The next download brings the ack for the first sent entry; the tasks are read only after
		// the first sync has ended too.
		waitFor(() -> AppConfiguration.DB.getSentOutboxItemsAsArrayWithoutLocationEntries().get(0).getStatus() == OutboxItem.OutboxStatus.AckFromServer);
		waitFor(() -> !Utils.isFirstSync());
		// Task 1002 was reassigned to the second employee and is gone from both lists; 1001
		// remains with status 8 from the download.
		assertEquals(Arrays.asList("1001"), taskNums(AppConfiguration.DB.getTasksAsArray()));
		assertEquals(Arrays.asList("1001"), taskNums(AppConfiguration.Tasks));
		assertEquals(8, AppConfiguration.Tasks.get(0).getTaskStatusAsInt());
	}

	// ---------------------------------------------------------------- helpers

	private static void setStatic(Class<?> cls, String name, Object value) throws Exception {
		// getDeclaredField finds fields declared on cls itself, private ones included; inherited
		// fields are not found.
		Field f = cls.getDeclaredField(name);
		f.setAccessible(true);
		// The field is static, so null stands for the object.
		f.set(null, value);
	}

	/** Android lists the app's task while GridActivity is open. */
	private void appIsRunning() {
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.baseActivity = new ComponentName(m_App, GridActivity.class);
		// The list holds this one task only, with GridActivity as its base.
		shadowOf((ActivityManager) m_App.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Arrays.asList(task));
	}

	/** A push message with these data keys and values, as Firebase hands it to the app. */
	private void push(String... keyValues) {
		Intent intent = new Intent(m_App, MyFirebaseMessagingService.class);
		// Arguments are read as key, value pairs; an odd count throws on the missing value.
		for (int i = 0; i < keyValues.length; i += 2)
			intent.putExtra(keyValues[i], keyValues[i + 1]);
		Robolectric.buildService(MyFirebaseMessagingService.class, intent).create().startCommand(0, 1);
	}

	private NotificationManager notifications() {
		return (NotificationManager) m_App.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	/** An outbox entry ready to send, as the screens leave it. */
	private static long readyEntry(eEntryType type, String data) {
		// The row is written with empty fields and the current time formatted with
		// ServerUpdater.SDF, for the signed-in employee.
		long id = AppConfiguration.DB.insertOutboxRow("", "", "", "", "", ServerUpdater.SDF.format(new java.util.Date()), type, AppConfiguration.EmployeeGuid);
		// The data is stored as the entry's payload and the row is marked ready to send. The row
		// id is returned so files can be attached to it.
		AppConfiguration.DB.updateOutboxRowToReady(data, id);
		return id;
	}

	/** The network goes down or comes back, and Android tells the open screen. */
	private void network(boolean up) {
		ConnectivityManager cm = (ConnectivityManager) m_App.getSystemService(Context.CONNECTIVITY_SERVICE);
		// The active network is a Wi-Fi one, connected or disconnected, with state and detailed
		// state set to match.
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(up ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, up ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
		m_App.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		// idle runs the broadcast's receivers before the caller checks offline mode or the outbox.
		idle();
	}

	private int logged(String text) {
		int n = 0;
		// Events are matched by substring, so one event holding two texts counts for each of them.
		for (String e : server.logEvents)
			if (e.contains(text))
				n++;
		return n;
	}

	private static List<String> taskNums(List<Task> tasks) {
		List<String> res = new ArrayList<String>();
		for (Task t : tasks)
			res.add(t.getGUID());
		return res;
	}
}
