/*
 * Drives the attendance screens end to end under Robolectric against the stub server from
 * AppTestBase. Each test starts the app, opens screens from the main grid, taps list rows by their
 * text, then runs the started services until the expected report type reaches the server.
 * AppConfiguration flags are set directly after startApp to switch on the customer, text and break
 * rules. Screens started for a result are built on their own, and their results are fed back by
 * hand with receiveResult, replaying the chain in order. The helpers at the end find rows, set
 * times, pick the previous month and open the customer search.
 */
package org.me.mirstrack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.Calendar;

import org.junit.Test;
import org.me.mirstrack.BackgroundServices.ServerSyncService;
import org.me.mirstrack.NetworkConnection.ServerUpdater.eEntryType;
import org.me.mirstrack.Objects.AttendanceToReport;
import org.me.mirstrack.Objects.POI;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.DispatchServer.Report;

/**
 * Punching in and out (at a customer where the configuration asks for one), punching for
 * other employees, and the monthly attendance log with historic entries.
 */
public class AttendanceJobTest extends AppTestBase {

	@Test
	public void punchInFromTheMainMenuIsSentThroughTheOutbox() throws Exception {
		// punchFromTheMenu already waits until exactly one report of the entry's numeric type is
		// on the server, so get(0) below cannot run before the sync has delivered it.
		startApp();
		punchFromTheMenu("PunchIn");
		Report report = server.reportsOfType(0x15).get(0);
		assertEquals("emp-0001", report.employee);
		// With no extra rule switched on, the payload opens directly with the ack guid; the text
		// and customer tests below expect their own element before it.
		assertTrue(report.payload.startsWith("<EntryAckGuid>"));
	}


	@Test
	public void aPunchAtACustomerNeedsALocationWithinTheRadius() throws Exception {
		// The permission is granted before startApp so the running app can be given the simulated
		// fix later in this test.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		startApp();
		// as the configuration's RequireCustomerSelectionRadius would set it
		AppConfiguration.RequireCustomerSelectionRadius = 1;
		// Attendance opens the punch list, PunchOut opens the layer list for a result, and
		// Customers opens the customer list; each step's intent is taken from the shadow and built
		// by hand.
		tapMenu(grid, R.string.Attendance);
		AttendanceReportActivity punch = open(grid, AttendanceReportActivity.class);
		clickRow(punch, "PunchOut");
		Intent layersIntent = shadowOf(punch).getNextStartedActivityForResult().intent;
		PoiLayersListActivity layers = Robolectric.buildActivity(PoiLayersListActivity.class, layersIntent).setup().get();
		clickRow(layers, "Customers");
		Intent poisIntent = shadowOf(layers).getNextStartedActivityForResult().intent;
		assertEquals("PoisAttendance", poisIntent.getStringExtra("ListType"));
		TripleListActivity pois = searchPois(poisIntent);

		// no location: refused
		clickRow(pois, "Corner Shop");
		// A refused pick leaves the customer list open and shows a dialog, which is why
		// isFinishing stays false.
		assertFalse(pois.isFinishing());
		assertEquals(pois.getString(R.string.NoLocation), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

		// back, and again with a fix half a kilometre south of Corner Shop (1.28 km from Works Ltd)
		pois.finish();
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(32.0808);
		here.setLongitude(34.7818);
		here.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) pois.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
		// idle lets the location update reach the app's listeners before the list is opened again.
		idle();
		clickRow(layers, "Customers");
		poisIntent = shadowOf(layers).getNextStartedActivityForResult().intent;
		pois = searchPois(poisIntent);
		clickRow(pois, "Works Ltd");
		assertFalse(pois.isFinishing());
		// Worked case: the radius is 1 km and this customer is 1.28 km away, so 1.28 > 1.0 and the
		// pick is refused with both numbers in the message.
		assertEquals(String.format(pois.getString(R.string.MaximalRadiusIsXAndYourDistanceIsY), 1.0, 1.28),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		clickRow(pois, "Corner Shop");
		// The nearer customer, half a kilometre away, is inside the 1 km radius, so the list
		// finishes.
		assertTrue(pois.isFinishing());

		// Each finished screen is passed back to its caller by hand: customers to layers, then
		// layers to the punch screen, in that order.
		shadowOf(layers).receiveResult(poisIntent, Activity.RESULT_OK, null);
		assertTrue(layers.isFinishing());
		shadowOf(punch).receiveResult(layersIntent, Activity.RESULT_OK, null);
		waitFor(punch::isFinishing);
		runStartedServices();
		waitFor(() -> server.reportsOfType(0x16).size() == 1);
		// The chosen customer's number opens the punch-out payload once the started sync has run.
		assertTrue(server.reportsOfType(0x16).get(0).payload.startsWith("<CustomerNum>C-100</CustomerNum>"));
	}

	@Test
	public void aCustomerIsAskedForOnlyWhereThePunchRequiresOne() throws Exception {
		startApp();
		// as the configuration's Permissions2 would set it: a customer on punch in, none on punch out
		AppConfiguration.Permissions2 |= AppConfiguration.Permissions2_RequireCustomerOnPunchIn;
		tapMenu(grid, R.string.Attendance);
		AttendanceReportActivity punch = open(grid, AttendanceReportActivity.class);
		// With only the punch-in bit set, punch in stops at the layer list and the punch screen
		// stays open.
		clickRow(punch, "PunchIn");
		assertEquals(PoiLayersListActivity.class.getName(), shadowOf(punch).getNextStartedActivityForResult().intent.getComponent().getClassName());
		assertFalse(punch.isFinishing());
		// Punch out needs no customer here, so it finishes at once and is the only punch that is
		// sent.
		clickRow(punch, "PunchOut");
		waitFor(punch::isFinishing);
		runStartedServices();
		waitFor(() -> server.reportsOfType(0x16).size() == 1);
		// The punch in never reached the server because its customer was never picked.
		assertTrue(server.reportsOfType(0x15).isEmpty());
	}

	/** A punch in that the configuration requires a text with asks for it, and refuses to go without one. */
	@Test
	public void aPunchInThatRequiresATextCarriesTheTypedText() throws Exception {
		startApp();
		// as the configuration's Permissions2 would set it
		AppConfiguration.Permissions2 |= AppConfiguration.Permissions2_RequireAdditionalInfoOnPunchIn;
		tapMenu(grid, R.string.Attendance);
		AttendanceReportActivity punch = open(grid, AttendanceReportActivity.class);
		// The first pass types a blank text, which is refused with a toast; the second pass types
		// a text with an ampersand, which must be escaped in the payload.
		for (String text : new String[] { " ", "Site B & C" }) {
			clickRow(punch, "PunchIn");
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			findView(dialog.getWindow().getDecorView(), EditText.class).setText(text);
			dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			idle();
			// isBlank is true for the single space, so only the first pass expects the
			// EnterTextHere toast.
			if (text.isBlank())
				assertEquals(punch.getString(R.string.EnterTextHere), ShadowToast.getTextOfLatestToast());
		}
		// Only the accepted second attempt finishes the screen and leaves an entry to send.
		waitFor(punch::isFinishing);
		runStartedServices();
		waitFor(() -> server.reportsOfType(0x15).size() == 1);
		// The ampersand arrives as &amp;, and the Info element comes before the ack guid.
		assertTrue(server.reportsOfType(0x15).get(0).payload.startsWith("<Info>Site B &amp; C</Info><EntryAckGuid>"));
	}

	/** The entries that the permissions show: a break's start and end apply their busy-status rules and reach the server's log. */
	@Test
	public void aBreakStartAndEndAreSentAndShowInTheServersLog() throws Exception {
		startApp();
		// as the configuration's Permissions3 would set it
		AppConfiguration.Permissions3 |= AppConfiguration.Permissions3_ViewBreakStart | AppConfiguration.Permissions3_ViewBreakEnd;
		punchFromTheMenu("BreakStart");
		// The break's start turns the busy status to Busy and its end turns it back to Free, each
		// checked after that entry has reached the server.
		assertEquals(AppConfiguration.eBusyStatus.Busy, AppConfiguration.BusyStatus);
		punchFromTheMenu("BreakEnd");
		assertEquals(AppConfiguration.eBusyStatus.Free, AppConfiguration.BusyStatus);
		// The server's log is queried for today only, with both dates formatted as ddMMyyyy.
		String today = new java.text.SimpleDateFormat("ddMMyyyy").format(new java.util.Date());
		String log = server.attendanceLog("<FromDate>" + today + "</FromDate><ToDate>" + today + "</ToDate>", "emp-0001");
		// The log itself is the failure message, so a miss shows what the server returned.
		assertTrue(log, log.contains("<Type>117</Type>") && log.contains("<Type>118</Type>"));
	}

	@Test
	public void aManagerPunchesForTheEmployeesHeChooses() throws Exception {
		startApp();
		tapMenu(grid, R.string.AttendanceOthers);
		// The employee picker is a multi-choice list; menu item 1 confirms the choice and closes
		// it.
		MultiChoiceListActivity employees = open(grid, MultiChoiceListActivity.class);
		clickRow(employees, "Lee Ops");
		shadowOf(employees).clickMenuItem(1);
		assertTrue(employees.isFinishing());
		// The punch screen is opened from the picker, so the punch is sent for the chosen employee
		// and not for the signed-in one.
		AttendanceReportActivity punch = open(employees, AttendanceReportActivity.class);
		clickRow(punch, "PunchIn");
		waitFor(punch::isFinishing);
		runStartedServices();
		waitFor(() -> server.reportsOfType(0x15).size() == 1);
		assertEquals("emp-0002", server.reportsOfType(0x15).get(0).employee);
		// The static list of chosen employees is emptied once the punch has been sent.
		assertTrue(AttendanceToReport.EmployeesGUIDList.isEmpty());
	}

	@Test
	public void afterBackingOutOfAPunchForOthersMyOwnPunchIsMine() throws Exception {
		startApp();
		tapMenu(grid, R.string.AttendanceOthers);
		MultiChoiceListActivity employees = open(grid, MultiChoiceListActivity.class);
		clickRow(employees, "Lee Ops");
		shadowOf(employees).clickMenuItem(1);
		// A controller is kept so the punch screen for the other employee can be backed out of and
		// taken through pause, stop and destroy, as Android would.
		ActivityController<AttendanceReportActivity> forLee = Robolectric.buildActivity(AttendanceReportActivity.class,
				nextStarted(employees, AttendanceReportActivity.class)).setup();
		forLee.get().onBackPressed();
		forLee.pause().stop().destroy();

		// The next punch from the main menu must be reported for the signed-in employee, which
		// shows the earlier choice did not stay behind.
		punchFromTheMenu("PunchIn");
		assertEquals("emp-0001", server.reportsOfType(0x15).get(0).employee);
	}

	@Test
	public void historicEntriesAreSentAndShownInTheNextLog() throws Exception {
		startApp();
		tapMenu(grid, R.string.AttendanceReports);
		AttendanceReportsActivity log = open(grid, AttendanceReportsActivity.class);
		// Opening the log sends one 0xea request for the current month.
		assertEquals(1, server.reportsOfType(0xea).size());
		showPreviousMonth(log);

		// day 1 of the previous month: 08:00 to 17:00
		ListView days = findView(log.getWindow().getDecorView(), ListView.class);
		// Row 0 of the month list is day 1; tapping it opens the day's editor for a result.
		days.performItemClick(days.getAdapter().getView(0, null, days), 0, 0);
		Intent editIntent = shadowOf(log).getNextStartedActivityForResult().intent;
		AttendanceReportsEditActivity edit = Robolectric.buildActivity(AttendanceReportsEditActivity.class, editIntent).setup().get();
		// Menu item Menu.FIRST + 1 of the editor yields the pair row whose two time buttons are
		// set next.
		shadowOf(edit).clickMenuItem(Menu.FIRST + 1);
		ListView pairs = findView(edit.getWindow().getDecorView(), ListView.class);
		setTime(pairs.getAdapter().getView(0, null, pairs).findViewById(R.id.ButtonTimeLeft), 8, 0);
		setTime(pairs.getAdapter().getView(0, null, pairs).findViewById(R.id.ButtonTimeRight), 17, 0);
		edit.finish();
		// The editor is closed with a cancelled result; the times set in it still have to reach
		// the log's Send.
		shadowOf(log).receiveResult(editIntent, Activity.RESULT_CANCELED, null);
		shadowOf(log).clickMenuItem(Menu.FIRST + 1);	// Send
		waitFor(log::isFinishing);
		runStartedServices();
		waitFor(() -> server.reportsOfType(0x16).size() == 1);

		// The log is opened again from the main menu, so what it shows is read back from the
		// server rather than kept from the first visit.
		tapMenu(grid, R.string.AttendanceReports);
		log = open(grid, AttendanceReportsActivity.class);
		showPreviousMonth(log);
		days = findView(log.getWindow().getDecorView(), ListView.class);
		View day1 = days.getAdapter().getView(0, null, days);
		assertEquals("8:00 AM", ((TextView) day1.findViewById(R.id.TVLeftTime)).getText().toString());
		assertEquals("5:00 PM", ((TextView) day1.findViewById(R.id.TVRightTime)).getText().toString());
		// Worked case: 17:00 minus 08:00 is 9 hours, shown as 9.00h, with the times in 12-hour
		// form as 8:00 AM and 5:00 PM.
		assertEquals("9.00h", ((TextView) log.findViewById(R.id.Total)).getText().toString());
	}

	@Test
	public void theLogOfAnotherEmployeeShowsHisPunchesAndCannotBeSent() throws Exception {
		startApp();
		punchFromTheMenu("PunchIn");

		tapMenu(grid, R.string.AttendanceReports);
		AttendanceReportsActivity log = open(grid, AttendanceReportsActivity.class);
		int today = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
		// After punching in today, today's row shows a start time; days are 1-based, so today is
		// row today - 1.
		assertFalse(startOfDay(log, today).isEmpty());
		assertNotNull(shadowOf(log).getOptionsMenu().findItem(Menu.FIRST + 1));	// Send

		// Menu.FIRST + 2 opens a simple list of employees for a result, which is then fed back to
		// the log.
		shadowOf(log).clickMenuItem(Menu.FIRST + 2);	// Attendance of others
		Intent pick = nextStarted(log, SimpleListActivity.class);
		SimpleListActivity employees = Robolectric.buildActivity(SimpleListActivity.class, pick).setup().get();
		clickRow(employees, "Lee Ops");
		shadowOf(log).receiveResult(pick, shadowOf(employees).getResultCode(), shadowOf(employees).getResultIntent());
		// The switch is complete once a second 0xea request has been made and its progress dialog
		// has closed.
		waitFor(() -> server.reportsOfType(0xea).size() == 2 && !ShadowDialog.getLatestDialog().isShowing());
		assertTrue(server.reportsOfType(0xea).get(1).payload.endsWith("<EmployeeGuid>emp-0002</EmployeeGuid>"));
		assertEquals("Lee Ops", log.getTitle().toString());
		// Today's start for the other employee is empty, and the Send item is gone, so another
		// employee's log cannot be sent.
		assertEquals("", startOfDay(log, today));
		assertEquals(null, shadowOf(log).getOptionsMenu().findItem(Menu.FIRST + 1));
	}

	/** Main menu → Attendance → this entry, then the sync until the server has it. */
	private void punchFromTheMenu(String entry) throws Exception {
		tapMenu(grid, R.string.Attendance);
		AttendanceReportActivity punch = open(grid, AttendanceReportActivity.class);
		// The entry name is both the row text and the eEntryType constant whose numeric type is
		// awaited below.
		clickRow(punch, entry);
		waitFor(punch::isFinishing);
		runStartedServices();
		int type = eEntryType.valueOf(entry).getNumericType();
		// Waiting for IsRunning to fall as well keeps a sync still in progress from running into
		// the test's next steps.
		waitFor(() -> !ServerSyncService.IsRunning && server.reportsOfType(type).size() == 1);
	}

	private static String startOfDay(AttendanceReportsActivity log, int day) {
		ListView days = findView(log.getWindow().getDecorView(), ListView.class);
		// Day is 1-based and rows are 0-based: day 15 is row 14. An empty string means no start
		// time is shown for that day.
		return ((TextView) days.getAdapter().getView(day - 1, null, days).findViewById(R.id.TVLeftTime)).getText().toString();
	}

	/** Picks the previous month in the month spinner and waits for its log. */
	private void showPreviousMonth(AttendanceReportsActivity log) throws InterruptedException {
		// The 0xea count is taken before the change, so the wait below only passes on a request
		// made for the new month.
		int requests = server.reportsOfType(0xea).size();
		((Spinner) log.findViewById(R.id.MonthSpinner)).setSelection(1);
		// The latest dialog must be closed as well, so the list has been redrawn before the caller
		// reads it.
		waitFor(() -> server.reportsOfType(0xea).size() > requests && !ShadowDialog.getLatestDialog().isShowing());
	}

	/** Opens the customer list of a layer and searches it with no text, as a person would to see them all. */
	private static TripleListActivity searchPois(Intent intent) throws InterruptedException {
		TripleListActivity pois = Robolectric.buildActivity(TripleListActivity.class, intent).setup().get();
		// Searching with no text fills the list; the wait ends once it has at least one row.
		pois.findViewById(R.id.button_search).performClick();
		waitFor(() -> findView(pois.getWindow().getDecorView(), ListView.class).getAdapter().getCount() > 0);
		return pois;
	}

	/** Taps a time button and sets the time in the picker it opens. */
	private static void setTime(View button, int hour, int minute) {
		button.performClick();
		TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
		// updateTime only moves the picker; the positive button is what hands the time to the
		// button's listener.
		picker.updateTime(hour, minute);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	// ---------------------------------------------------------------- helpers

	/** Taps the row of the activity's list whose text is this. */
	private static void clickRow(Activity activity, String text) {
		// The first ListView in the window is used, so a screen with two lists only has its first
		// searched.
		ListView list = findView(activity.getWindow().getDecorView(), ListView.class);
		assertNotNull(list);
		// Customer rows are POI objects matched by getName; all other rows are matched by
		// toString. The first match is clicked and the search stops there.
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (list.getAdapter().getItem(i) instanceof POI ? ((POI) list.getAdapter().getItem(i)).getName().equals(text)
					: list.getAdapter().getItem(i).toString().equals(text)) {
				// A fresh row view is made for the click, and the position is passed as the id
				// too.
				list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
				return;
			}
		// A missing row fails the test at once with its text, rather than letting the next step
		// fail elsewhere.
		throw new AssertionError("no row " + text);
	}
}
