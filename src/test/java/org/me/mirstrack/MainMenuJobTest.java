/*
 * Exercises the main menu's own icons under Robolectric against the stub dispatch server. Each
 * test starts the app and taps grid icons through tap, which waits out the double-tap interval. It
 * then checks the reports the server received, the dialogs shown, the intents the grid starts, and
 * the state kept in AppConfiguration and the database. optionsMenu rebuilds the options menu to
 * read the status and offline icons, and setNetwork switches connectivity. openScanner and
 * typeBarcode drive the Distribution entries from the scanner request to a scanned or typed
 * barcode. The settings test resets a static field and starts the app again to check that values
 * come back from storage.
 */
package org.me.mirstrack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.me.mirstrack.FormsJobTest.page;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.Spinner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.me.mirstrack.Forms.FormActivity;
import org.me.mirstrack.Forms.FormFieldToSend;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import stubserver.DispatchServer;

/**
 * The main menu's own jobs: Free/Busy and the status icon, Emergency, Exit, the Distribution menu
 * (scan or type a barcode → the task's or the code's form), Settings, Help and Sent entries.
 */
public class MainMenuJobTest extends AppTestBase {

	/** The options menu GridActivity shows now (the status and offline icons). */
	private List<String> optionsMenu(int[] statusIcon) {
		// A fresh menu is filled by onPrepareOptionsMenu on each call, so the titles reflect the
		// grid's state at this moment.
		RoboMenu menu = new RoboMenu(grid);
		grid.onPrepareOptionsMenu(menu);
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < menu.size(); i++) {
			MenuItem item = menu.getItem(i);
			titles.add(item.getTitle().toString());
			// The Status item's icon resource is written to statusIcon[0], an array used as an out
			// parameter; without a Status item that slot keeps its old value.
			if (item.getTitle().toString().equals(grid.getString(R.string.Status)))
				statusIcon[0] = shadowOf(item.getIcon()).getCreatedFromResId();
		}
		return titles;
	}

	/**
	 * Wall-clock time of the last tap in ms; it starts at 0, so the first tap does not wait.
	 */
	private long m_LastTap;

	/** Taps the icon with this text as a person would: a tap within 2 s of the last one is ignored. */
	private void tap(String label) throws InterruptedException {
		// Sleeps only what is left of the interval plus a 100 ms margin: with a 2000 ms interval,
		// a last tap at 10000 and the time now 10500, it sleeps 1600 ms, and a negative wait
		// becomes 0.
		Thread.sleep(Math.max(0, m_LastTap + AppConfiguration.DoubleTapInterval + 100 - System.currentTimeMillis()));
		GridView gridView = (GridView) grid.findViewById(R.id.gridview);
		// The icon is found by the index of its label in the grid, and the assertion fails fast
		// when the label is not shown.
		int position = menuLabels(grid).indexOf(label);
		assertTrue("no menu icon " + label, position >= 0);
		gridView.performItemClick(gridView.getAdapter().getView(position, null, gridView), position, 0);
		m_LastTap = System.currentTimeMillis();
	}

	private void setNetwork(NetworkInfo info) {
		// A null NetworkInfo means there is no active network.
		shadowOf((ConnectivityManager) grid.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(info);
		// The broadcast lets the app's connectivity receiver see the change, and idle runs it
		// before the test reads the menu.
		grid.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		idle();
	}

	@Test
	public void freeAndBusyAreSentAndShownByTheStatusIcon() throws Exception {
		startApp();
		int[] icon = new int[1];
		optionsMenu(icon);
		// A new session starts Free.
		assertEquals(R.drawable.free_32, icon[0]);

		tap(grid.getString(R.string.Busy));
		waitFor(() -> AppConfiguration.BusyStatus == AppConfiguration.eBusyStatus.Busy);
		// One Busy tap must produce exactly one 0x68 report, and the status icon changes with it.
		assertEquals(1, server.reportsOfType(0x68).size());
		optionsMenu(icon);
		assertEquals(R.drawable.busy_32, icon[0]);

		tap(grid.getString(R.string.Free));
		waitFor(() -> AppConfiguration.BusyStatus == AppConfiguration.eBusyStatus.Free);
		assertEquals(1, server.reportsOfType(0x67).size());

		// the network goes down and comes back: the offline icon shows, then goes
		NetworkInfo online = ((ConnectivityManager) grid.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		// The current network info is kept so that it can be put back after going offline.
		setNetwork(null);
		assertTrue(optionsMenu(icon).contains(grid.getString(R.string.Offline)));
		setNetwork(online);
		assertFalse(optionsMenu(icon).contains(grid.getString(R.string.Offline)));
	}

	/** A report the server did not take is kept and goes out after the next one that it takes. */
	@Test
	public void aReportTheServerMissedIsSentWithTheNextOne() throws Exception {
		startApp();
		// The port is kept so the replacement server listens where the app already sends.
		int port = server.getPort();
		server.stop();
		tap(grid.getString(R.string.Busy));
		waitFor(() -> AppConfiguration.BusyStatus == AppConfiguration.eBusyStatus.Busy);
		// While the server is down, the report waits in VecLog.
		assertEquals(1, AppConfiguration.VecLog.size());

		server = new DispatchServer(port, "stubs/server/data.xml");
		tap(grid.getString(R.string.Free));
		// The test waits for the kept 0x68 report, yet the 0x67 report is first in the list, so
		// the new report goes out before the kept one and the queue ends empty.
		waitFor(() -> server.reportsOfType(0x68).size() == 1);
		assertEquals(0x67, server.reports.get(0).type);
		assertEquals(0, AppConfiguration.VecLog.size());
	}

	@Test
	public void emergencyIsSentThenCallsTheEmergencyNumber() throws Exception {
		startApp();
		tap(grid.getString(R.string.Emergency));
		// a new user is asked for the phone permission and allows it
		waitFor(() -> shadowOf(grid).getLastRequestedPermission().requestCode == 3);
		assertEquals(1, server.reportsOfType(0x63).size());
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
		// The grant is given to the shadow first and then delivered by calling
		// onRequestPermissionsResult directly, after which the grid starts the call intent.
		grid.onRequestPermissionsResult(3, new String[] { Manifest.permission.CALL_PHONE }, new int[] { PackageManager.PERMISSION_GRANTED });
		Intent call = shadowOf(grid).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:+5550199", call.getDataString());
	}

	@Test
	public void exitAsksThenSendsTurnOffAndCloses() throws Exception {
		// Fine location is granted before start so the app registers location listeners, which
		// Exit must remove.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		startApp();
		LocationManager lm = (LocationManager) grid.getSystemService(Context.LOCATION_SERVICE);
		assertFalse(shadowOf(lm).getLocationUpdateListeners().isEmpty());
		// The database handle is taken before Exit so that its closing can be checked afterwards.
		SQLiteDatabase db = AppConfiguration.DB.getReadableDatabase();

		tap(grid.getString(R.string.Exit));
		AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(grid.getString(R.string.AreYouSureYouWantToQuit), shadowOf(confirm).getMessage().toString());
		// Confirming starts the shutdown: the grid finishes, one 0x5e report is sent, the database
		// is closed and no location listener is left.
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> grid.isFinishing());
		assertEquals(1, server.reportsOfType(0x5e).size());
		assertFalse(db.isOpen());
		assertTrue(shadowOf(lm).getLocationUpdateListeners().isEmpty());
	}

	/** (Distribution →) an entry icon → the barcode scanner asked for. */
	private ShadowActivity.IntentForResult openScanner(String entryLabel) throws Exception {
		// Clearing first makes the scanner request the next started activity that is read.
		shadowOf(grid).clearNextStartedActivities();
		// The entry icon is under Distribution, which is opened only when the label is not already
		// on screen, and the test waits for the grid to show it.
		if (!menuLabels(grid).contains(entryLabel)) {
			tap(grid.getString(R.string.Distribution));
			waitFor(() -> menuLabels(grid).contains(entryLabel));
		}
		tap(entryLabel);
		ShadowActivity.IntentForResult scan = shadowOf(grid).getNextStartedActivityForResult();
		assertEquals("com.google.zxing.client.android.SCAN", scan.intent.getAction());
		// Cleared again so that later checks of started activities see only what follows the scan
		// result.
		shadowOf(grid).clearNextStartedActivities();
		return scan;
	}

	@Test
	public void distributionCloseScansTheTaskSendsItsFormAndListsItInSentEntries() throws Exception {
		startApp();
		ShadowActivity.IntentForResult scan = openScanner(AppConfiguration.TaskEntry_CloseTaskLabel);
		// The scanner answers with task number 1002 in its SCAN_RESULT extra.
		shadowOf(grid).receiveResult(scan.intent, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "1002"));
		waitFor(() -> shadowOf(grid).peekNextStartedActivity() != null);
		Intent formIntent = shadowOf(grid).getNextStartedActivity();
		assertEquals(FormActivity.class.getName(), formIntent.getComponent().getClassName());
		assertTrue(formIntent.getBooleanExtra("IsTaskEntry", false));

		FormActivity form = Robolectric.buildActivity(FormActivity.class, formIntent).setup().get();
		ListView fields = page(form, 0).getListView();
		// The field labelled Inspector name is found among the first page's fields, and its row's
		// edit box gets the text.
		for (int i = 0; i < fields.getAdapter().getCount(); i++)
			if ("Inspector name".equals(((FormFieldToSend) fields.getAdapter().getItem(i)).getLabel()))
				((EditText) fields.getAdapter().getView(i, null, fields).findViewById(R.id.edit)).setText("Dana");
		// Menu.FIRST sends the form; the outbox sends through a started service, which
		// runStartedServices runs.
		shadowOf(form).clickMenuItem(Menu.FIRST);
		waitFor(() -> form.isFinishing());
		runStartedServices();
		// The entry counts as sent once the database lists one sent outbox item apart from
		// location entries.
		waitFor(() -> AppConfiguration.DB.getSentOutboxItemsAsArrayWithoutLocationEntries().size() == 1);
		String entry = server.reportsOfType(0x1a).get(0).payload;
		assertTrue(entry, entry.startsWith("<TaskNum>1002</TaskNum>") && entry.contains("Dana"));

		grid.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		shadowOf(grid).clearNextStartedActivities();
		tap(grid.getString(R.string.SentEntries));
		waitFor(() -> shadowOf(grid).peekNextStartedActivity() != null);
		Intent sentIntent = shadowOf(grid).getNextStartedActivity();
		assertEquals(SentOutboxItemsActivity.class.getName(), sentIntent.getComponent().getClassName());
		Activity sent = Robolectric.buildActivity(SentOutboxItemsActivity.class, sentIntent).setup().get();
		// The sent entries list is the first child of the content view, and its row keys "1" and
		// "2" hold the entry label and the form name.
		ListView list = (ListView) ((ViewGroup) sent.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals(1, list.getAdapter().getCount());
		Map<?, ?> row = (Map<?, ?>) list.getAdapter().getItem(0);
		assertEquals(AppConfiguration.TaskEntry_CloseTaskLabel, row.get("1"));
		assertTrue(row.get("2").toString().startsWith("Site inspection"));
	}

	/** The scanner does not answer (cancelled): the barcode is typed in the dialog that follows. */
	private void typeBarcode(String entryLabel, String barcode) throws Exception {
		ShadowActivity.IntentForResult scan = openScanner(entryLabel);
		// A cancelled scan with no data makes the grid show a dialog for typing the barcode.
		shadowOf(grid).receiveResult(scan.intent, Activity.RESULT_CANCELED, null);
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(R.id.editText1)).setText(barcode);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idle runs whatever the dialog's button posted before the caller checks the outcome.
		idle();
	}

	@Test
	public void distributionTypedBarcodeFindsTheTaskOrTheEntrysFormByCode() throws Exception {
		startApp();
		// no task has this number: Suspend's form code (config DistributionNoTaskSettings) opens
		typeBarcode(AppConfiguration.TaskEntry_SuspendTaskLabel, "PARCEL-77");
		waitFor(() -> shadowOf(grid).peekNextStartedActivity() != null);
		Intent formIntent = shadowOf(grid).getNextStartedActivity();
		assertEquals(FormActivity.class.getName(), formIntent.getComponent().getClassName());
		// The form opens without IsTaskEntry because no task matched the code.
		assertFalse(formIntent.getBooleanExtra("IsTaskEntry", true));
		assertEquals("Site inspection", AppConfiguration.CurrentFormToSend.getName());

		// Not done has no form code: no task found
		typeBarcode(AppConfiguration.TaskEntry_TaskNotDoneTaskLabel, "PARCEL-77");
		assertEquals(grid.getString(R.string.NotAuthorizedToSearchForUnassignedTask), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// task 1001 is found, but no form is linked to its type for Not done
		typeBarcode(AppConfiguration.TaskEntry_TaskNotDoneTaskLabel, "1001");
		assertEquals(grid.getString(R.string.NoFormFoundPleaseContactSystemAdministrator), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// Neither failure starts an activity.
		assertNull(shadowOf(grid).peekNextStartedActivity());
	}

	@Test
	public void settingsAreSavedAndReadAgainAfterARestart() throws Exception {
		startApp();
		tap(grid.getString(R.string.Settings));
		// a turn of the screen keeps the settings open
		SettingsListActivity settings = Robolectric.buildActivity(SettingsListActivity.class, shadowOf(grid).getNextStartedActivity()).setup().recreate().get();
		assertFalse(settings.isFinishing());
		ListView list = (ListView) settings.findViewById(android.R.id.list);
		// populateItems lays out the rows so that getChildAt returns views.
		shadowOf(list).populateItems();
		// privacy on (the first row) and Distribution as the start screen
		list.performItemClick(list.getChildAt(0), 0, 0);
		Spinner start = null;
		// Rows are searched until one holds the start screen spinner, and the loop throws if no
		// row has it.
		for (int i = 0; start == null; i++)
			start = (Spinner) list.getChildAt(i).findViewById(R.id.StartupScreenSpinner);
		start.setSelection(((ArrayAdapter<String>) start.getAdapter()).getPosition(grid.getString(R.string.Distribution)));
		// A short idle lets the spinner's selection callback run before saving.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		// Menu.FIRST + 1 saves: the settings finish and one 0x62 report is sent.
		shadowOf(settings).clickMenuItem(Menu.FIRST + 1);
		waitFor(() -> settings.isFinishing());
		waitFor(() -> server.reportsOfType(0x62).size() == 1);

		// the app starts again: what it knew is gone and is read from the settings
		AppConfiguration.StartupScreenType = 0;
		startApp();
		// After the restart the grid opens on Distribution and shows its three entries in this
		// order.
		assertEquals(grid.getString(R.string.Distribution), grid.getTitle().toString());
		assertEquals(java.util.Arrays.asList(AppConfiguration.TaskEntry_CloseTaskLabel, AppConfiguration.TaskEntry_SuspendTaskLabel,
				AppConfiguration.TaskEntry_TaskNotDoneTaskLabel), menuLabels(grid));
	}

	@Test
	public void helpShowsTheAppAndTheProvider() throws Exception {
		startApp();
		tap(grid.getString(R.string.Help));
		Intent intent = shadowOf(grid).getNextStartedActivity();
		// The ObjectType extra Help chooses what the list shows.
		assertEquals("Help", intent.getStringExtra("ObjectType"));
		SimpleListActivity help = Robolectric.buildActivity(SimpleListActivity.class, intent).setup().get();
		// The list sits two levels under the content view.
		ListView list = (ListView) ((ViewGroup) ((ViewGroup) help.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
		assertEquals(grid.getString(R.string.Help), help.getTitle().toString());
		// The first row is the app name with version 1.0, and the second is the provider text.
		assertEquals(grid.getString(R.string.app_name) + " 1.0", list.getAdapter().getItem(0));
		assertEquals("LOCAL", list.getAdapter().getItem(1));
	}
}
