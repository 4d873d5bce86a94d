/*
 * Drives the app through Robolectric from the main menu grid to the other-employee task lists, the
 * unassigned task list and the bids tabs with their detail screens, and checks both the screens
 * started and the payloads the server records for each report type. Every test begins with
 * startApp and then moves one screen at a time. The test reads the intent the previous screen
 * launched and builds that activity itself, so any result going back to a caller has to be handed
 * over with receiveResult. Outbox reports reach the server only once waitForSent runs the started
 * services. The private helpers find rows by their visible text.
 */
package org.me.mirstrack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import java.util.ArrayList;

import org.junit.Test;
import org.me.mirstrack.Bids.BidsActivity;
import org.me.mirstrack.Objects.Bid;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Other employees' tasks, unassigned tasks and reassigning them to me, and bids,
 * each from the main menu against the stand-in server.
 */
public class OthersTasksAndBidsJobTest extends AppTestBase {

	@Test
	public void othersTasksFromTheEmployeeListToTheTaskDetails() throws Exception {
		startApp();
		tapMenu(grid, R.string.TasksOthers);
		// The ObjectType extra selects what SimpleListActivity lists: TaskEmployees here,
		// Employees when the third test picks a reassign target.
		Intent employees = nextStarted(grid, SimpleListActivity.class);
		assertEquals("TaskEmployees", employees.getStringExtra("ObjectType"));

		// Robolectric does not start the launched activity by itself, so the test builds it from
		// the captured intent and takes it through create, start and resume with setup().
		Activity list = Robolectric.buildActivity(SimpleListActivity.class, employees).setup().get();
		tapItem(list, "Lee Ops");
		Intent tasks = nextStarted(list, TripleListActivity.class);
		// Choosing an employee makes the list ask the server for that employee's tasks, and the
		// first report of type 0xb names the chosen employee's guid.
		assertTrue(server.reportsOfType(0xb).get(0).payload.contains("<EmployeeGuid>emp-0002</EmployeeGuid>"));
		assertEquals("TasksOthers", tasks.getStringExtra("ListType"));

		Activity others = Robolectric.buildActivity(TripleListActivity.class, tasks).setup().get();
		// The title joins the Tasks string and the tapped employee's name with " - ", so it
		// follows the row's text.
		assertEquals(grid.getString(R.string.Tasks) + " - Lee Ops", others.getTitle().toString());
		tapItem(others, "Deliver parts");
		Intent details = nextStarted(others, TableActivity.class);
		assertEquals("TasksOthers", details.getStringExtra("ObjectType"));
		Activity table = Robolectric.buildActivity(TableActivity.class, details).setup().get();
		String shown = texts(table.findViewById(R.id.tableLayout));
		// Passing shown as the message makes a failure print every text the table holds.
		assertTrue(shown, shown.contains("1004") && shown.contains("Deliver parts"));
	}

	@Test
	public void unassignedTaskTakenByMeBecomesMine() throws Exception {
		startApp();
		tapMenu(grid, R.string.TasksUnassigned);
		Intent unassigned = nextStarted(grid, TripleListActivity.class);
		// Unlike the other-employee path, this query sets the UnassignedTasks flag to 1.
		assertTrue(server.reportsOfType(0xb).get(0).payload.contains("<UnassignedTasks>1</UnassignedTasks>"));
		assertEquals("TasksUnassigned", unassigned.getStringExtra("ListType"));

		Activity list = Robolectric.buildActivity(TripleListActivity.class, unassigned).setup().get();
		// listTexts builds every row from the adapter, so rows that are off screen are checked as
		// well.
		assertTrue(listTexts(list).contains("Fix the gate") && !listTexts(list).contains("Replace the meter"));
		longPressItem(list, "Fix the gate");
		// The long press shows the context menu as an alert dialog with a list. Picking the entry
		// opens a second dialog, and the next line confirms it with its positive button.
		clickListItem(ShadowAlertDialog.getLatestAlertDialog(), grid.getString(R.string.ReassignToMe));
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The row's removal is awaited before waitForSent runs the services, so it does not depend
		// on the server having the report.
		waitFor(() -> !listTexts(list).contains("Fix the gate"));
		waitForSent(0x29);
		// startsWith is used because more fields follow these two; the new owner is emp-0001, the
		// app's own employee.
		assertTrue(server.reportsOfType(0x29).get(0).payload.startsWith("<TaskNum>1003</TaskNum><NewEmployeeGuid>emp-0001</NewEmployeeGuid>"));

		tapMenu(grid, R.string.Tasks);
		Intent mine = nextStarted(grid, TripleListActivity.class);
		Activity tasks = Robolectric.buildActivity(TripleListActivity.class, mine).setup().get();
		// The task is not yet in this freshly opened list of my tasks. After menu item 22 is
		// clicked, the list is polled until the task shows.
		assertTrue(!listTexts(tasks).contains("Fix the gate"));
		shadowOf(tasks).clickMenuItem(22);
		waitFor(() -> listTexts(tasks).contains("Fix the gate"));
	}

	@Test
	public void unassignedTaskReassignedToAnotherEmployee() throws Exception {
		startApp();
		tapMenu(grid, R.string.TasksUnassigned);
		TripleListActivity list = open(grid, TripleListActivity.class);
		longPressItem(list, "Fix the gate");
		clickListItem(ShadowAlertDialog.getLatestAlertDialog(), grid.getString(R.string.Reassign));
		// Reassign, unlike Reassign to me, starts an employee picker from the list screen.
		Intent pick = nextStarted(list, SimpleListActivity.class);
		assertEquals("Employees", pick.getStringExtra("ObjectType"));
		Activity employees = Robolectric.buildActivity(SimpleListActivity.class, pick).setup().get();
		tapItem(employees, "Lee Ops");
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The picker finishes itself once the choice is confirmed. Its result code and intent are
		// then delivered to the task list by hand, because activities built separately get no
		// results routed between them.
		waitFor(() -> employees.isFinishing());
		shadowOf(list).receiveResult(pick, shadowOf(employees).getResultCode(), shadowOf(employees).getResultIntent());
		// This is checked right after receiveResult with no wait, so the result handler removes
		// the row at once.
		assertTrue(!listTexts(list).contains("Fix the gate"));
		waitForSent(0x29);
		assertTrue(server.reportsOfType(0x29).get(0).payload.startsWith("<TaskNum>1003</TaskNum><NewEmployeeGuid>emp-0002</NewEmployeeGuid>"));
	}

	/** Robolectric's TabHost keeps tabs out of the TabWidget; these let Android's own TabHost run. */
	@Implements(TabHost.class)
	public static class AndroidTabHost extends ShadowViewGroup {
	}

	@Implements(TabHost.TabSpec.class)
	public static class AndroidTabSpec {
	}

	@Test
	@Config(shadows = { AndroidTabHost.class, AndroidTabSpec.class })
	public void bidsInTheirTabsOpenedAndRejected() throws Exception {
		startApp();
		tapMenu(grid, R.string.Bids);
		Intent bidsIntent = nextStarted(grid, BidsActivity.class);
		BidsActivity bids = Robolectric.buildActivity(BidsActivity.class, bidsIntent).setup().get();
		// An empty string means the tab lists no bids, because descriptions are joined with no
		// separator.
		assertTabs(bids, "Paint the hall", "Fence repair", "");

		// Switches back to the first tab, where the bid is listed, since assertTabs leaves the
		// third tab selected.
		tabTexts(bids, 0);
		tapItem(bids, "Paint the hall");
		Intent info = nextStarted(bids, TableActivity.class);
		// both sent without waiting for the answer
		waitFor(() -> server.reportsOfType(0x49).size() == 1);
		assertEquals("<BidGuid>bid-0001</BidGuid>", server.reportsOfType(0x49).get(0).payload);
		// There is no separate wait for 0xee: once the 0x49 report has arrived, the 0xee report is
		// read directly and must carry the same bid guid.
		assertEquals("<BidGuid>bid-0001</BidGuid>", server.reportsOfType(0xee).get(0).payload);
		assertEquals("BidInfo", info.getStringExtra("ObjectType"));
		TableActivity table = Robolectric.buildActivity(TableActivity.class, info).setup().get();
		assertTrue(texts(table.findViewById(R.id.tableLayout)).contains("Paint the hall"));
		Menu menu = new RoboMenu(table);
		// The menu is prepared on a fresh RoboMenu so the items offered for this bid can be read
		// by id: item 2 must be titled Accept, and item 3 is chosen next.
		table.onPrepareOptionsMenu(menu);
		assertEquals(table.getString(R.string.Accept), menu.findItem(2).getTitle().toString());
		table.onOptionsItemSelected(menu.findItem(3));
		// Both are awaited together: the screen is finishing and exactly one report of type 0x47
		// has reached the server.
		waitFor(() -> table.isFinishing() && server.reportsOfType(0x47).size() == 1);
		assertTrue(server.reportsOfType(0x47).get(0).payload.startsWith("<BidGuid>bid-0001</BidGuid>"));
		// The bid is read back from the database, not from the screen, and is still Pending after
		// the report.
		assertEquals(Bid.eBidStatus.Pending, AppConfiguration.DB.getBidsAsArray().get(0).getStatus());

		// The details' result is handed to the bids screen by hand. Menu item 2 then makes the
		// screen reload, and the bid moves from the first tab to the third.
		shadowOf(bids).receiveResult(info, Activity.RESULT_OK, null);
		shadowOf(bids).clickMenuItem(2);
		waitFor(() -> tabTexts(bids, 2).contains("Paint the hall"));
		assertTabs(bids, "", "Fence repair", "Paint the hall");
	}

	@Test
	@Config(shadows = { AndroidTabHost.class, AndroidTabSpec.class })
	public void aBidIsReportedViewedOnceAndAnAcceptedBidStaysPending() throws Exception {
		startApp();
		tapMenu(grid, R.string.Bids);
		BidsActivity bids = open(grid, BidsActivity.class);
		TableActivity table = openBid(bids, "Paint the hall");
		Menu menu = new RoboMenu(table);
		table.onPrepareOptionsMenu(menu);
		// Item 2, titled Accept in the previous test, sends one report of type 0x46 for the bid.
		table.onOptionsItemSelected(menu.findItem(2));
		waitFor(() -> table.isFinishing() && server.reportsOfType(0x46).size() == 1);
		assertTrue(server.reportsOfType(0x46).get(0).payload.startsWith("<BidGuid>bid-0001</BidGuid>"));

		// opened again: queried again, not reported viewed again; pending, so neither accept nor reject
		TableActivity again = openBid(bids, "Paint the hall");
		// Each opening queries type 0xee, so there are two, while the 0x49 report stays at one.
		assertEquals(2, server.reportsOfType(0xee).size());
		assertEquals(1, server.reportsOfType(0x49).size());
		menu = new RoboMenu(again);
		again.onPrepareOptionsMenu(menu);
		// findItem returns null for an id that was never added, so both nulls mean neither item is
		// in the menu.
		assertEquals(null, menu.findItem(2));
		assertEquals(null, menu.findItem(3));

		// the server still has it open for offers: the app keeps it pending
		ArrayList<Bid> before = AppConfiguration.Bids;
		shadowOf(bids).clickMenuItem(2);
		waitFor(() -> AppConfiguration.Bids != before);
		assertEquals(Bid.eBidStatus.Pending, AppConfiguration.DB.getBidsAsArray().get(0).getStatus());
		assertTabs(bids, "Paint the hall", "Fence repair", "");
	}

	/**
	 * Selects the first tab, taps the bid with this description and builds the details screen it
	 * starts; the second test uses it to open the same bid twice.
	 */
	private TableActivity openBid(BidsActivity bids, String description) throws Exception {
		tabTexts(bids, 0);
		tapItem(bids, description);
		return open(bids, TableActivity.class);
	}

	@Test
	public void pullingAnUnassignedTaskBySearch() throws Exception {
		startApp();
		tapMenu(grid, R.string.Tasks);
		TripleListActivity tasks = open(grid, TripleListActivity.class);
		// A number that matches no task, so the app answers with a toast formatted from
		// TaskXNotFound.
		pull(tasks, "9999");
		waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals(String.format(grid.getString(R.string.TaskXNotFound), "9999"), ShadowToast.getTextOfLatestToast());
		// exactly one found: taken at once, without asking
		pull(tasks, "1003");
		waitForSent(0x29);
		// The first search also sent a report of type 0xb, so the second search's report is at
		// index 1; it carries the UnassignedTasks flag followed by the search text.
		assertTrue(server.reportsOfType(0xb).get(1).payload.contains("<UnassignedTasks>1</UnassignedTasks><SearchString>1003</SearchString>"));
		assertTrue(server.reportsOfType(0x29).get(0).payload.startsWith("<TaskNum>1003</TaskNum><NewEmployeeGuid>emp-0001</NewEmployeeGuid>"));
	}

	/**
	 * Opens the search dialog with menu item 36, types the text into its edit field and confirms.
	 * The answer comes later, so callers wait on a toast or a sent report.
	 */
	private static void pull(TripleListActivity tasks, String search) {
		shadowOf(tasks).clickMenuItem(36);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(R.id.edit)).setText(search);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	@Test
	public void anEmployeesTasksThatCannotBeFetched() throws Exception {
		startApp();
		tapMenu(grid, R.string.TasksOthers);
		Activity employees = open(grid, SimpleListActivity.class);
		// Stopping the server before the tap makes the task request fail, so the failure path
		// runs.
		server.stop();
		tapItem(employees, "Lee Ops");
		// told so, and the employee list stays to choose again
		waitFor(() -> grid.getString(R.string.ConnectionFailed).equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(!employees.isFinishing());
		// Drains every intent the employee screen started; any intent with a component must not
		// name TripleListActivity, while intents without one pass.
		for (Intent next; (next = shadowOf(employees).getNextStartedActivity()) != null;)
			assertTrue(next.getComponent() == null || !next.getComponent().getClassName().equals(TripleListActivity.class.getName()));
	}

	/**
	 * Clicks tabs 0, 1 and 2 in that order and compares each one's joined descriptions, which
	 * leaves the third tab selected.
	 */
	private static void assertTabs(BidsActivity bids, String open, String won, String other) {
		assertEquals(open, tabTexts(bids, 0));
		assertEquals(won, tabTexts(bids, 1));
		assertEquals(other, tabTexts(bids, 2));
	}

	/** Taps a tab of the bids screen and returns the descriptions its list shows. */
	private static String tabTexts(BidsActivity bids, int tab) {
		((TabHost) bids.findViewById(android.R.id.tabhost)).getTabWidget().getChildTabViewAt(tab).performClick();
		// idle is called after the click so the tab change is in place before its list is read.
		idle();
		ListView list = findView(bids.findViewById(android.R.id.tabcontent), ListView.class);
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			sb.append(((Bid) list.getAdapter().getItem(i)).getDescription());
		return sb.toString();
	}

	/** Runs the services the app starts, as Android would, until the server has a report of this type. */
	private void waitForSent(int type) throws Exception {
		// Each poll runs the services the app has started, so queued outbox entries are sent. The
		// checked exception is rethrown unchecked to leave the lambda.
		waitFor(() -> {
			try {
				runStartedServices();
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
			// The condition holds only while exactly one report of this type is present.
			return server.reportsOfType(type).size() == 1;
		});
	}

	/** Taps the row of the activity's list that shows this text. */
	private static void tapItem(Activity activity, String text) {
		ListView list = findView(activity.getWindow().getDecorView(), ListView.class);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Rows are built fresh from the adapter with no convert view, so rows off screen are
			// found as well. The click is raised on the ListView with the adapter's id.
			View row = list.getAdapter().getView(i, null, list);
			if (texts(row).contains(text)) {
				list.performItemClick(row, i, list.getAdapter().getItemId(i));
				return;
			}
		}
		throw new AssertionError("no row " + text + " in " + texts(list));
	}

	/** Long-presses the row that shows this text, as a person opens its context menu. */
	private static void longPressItem(Activity activity, String text) {
		ListView list = findView(activity.getWindow().getDecorView(), ListView.class);
		// Unlike tapItem, this walks the laid-out children, because showContextMenuForChild is
		// given a child view of the list; a row that is not laid out is not found.
		for (int i = 0; i < list.getChildCount(); i++)
			if (texts(list.getChildAt(i)).contains(text)) {
				list.showContextMenuForChild(list.getChildAt(i));
				return;
			}
		throw new AssertionError("no row " + text + " in " + texts(list));
	}

	/** Clicks the entry of a dialog's list that shows this text. */
	private static void clickListItem(AlertDialog dialog, String text) {
		ListView list = dialog.getListView();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (texts(list.getAdapter().getView(i, null, list)).contains(text)) {
				// getView is called again for the click, so the view passed is a new one, not the
				// one that was searched.
				list.performItemClick(list.getAdapter().getView(i, null, list), i, list.getAdapter().getItemId(i));
				return;
			}
		throw new AssertionError("no entry " + text + " in " + texts(list));
	}

	private static String listTexts(Activity activity) {
		return texts(findView(activity.getWindow().getDecorView(), ListView.class));
	}

	/** Every text a view shows, its children's included. */
	private static String texts(View v) {
		StringBuilder sb = new StringBuilder();
		if (v instanceof TextView)
			sb.append(((TextView) v).getText()).append('|');
		// ListView is tested before ViewGroup so its rows come from the adapter, every position
		// included, rather than from only its laid-out children. A TextView's text ends in '|' so
		// adjacent texts stay apart.
		if (v instanceof ListView)
			for (int i = 0; i < ((ListView) v).getAdapter().getCount(); i++)
				sb.append(texts(((ListView) v).getAdapter().getView(i, null, (ListView) v)));
		else if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				sb.append(texts(((ViewGroup) v).getChildAt(i)));
		return sb.toString();
	}
}
