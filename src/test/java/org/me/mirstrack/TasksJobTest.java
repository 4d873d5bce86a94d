package org.me.mirstrack;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;
import android.view.ContextMenu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.Spinner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import org.junit.Test;
import org.me.mirstrack.DynamicListView.ListViewDraggingAnimation;
import org.me.mirstrack.NetworkConnection.ServerUpdater;
import org.me.mirstrack.Objects.OutboxItem;
import org.me.mirstrack.Objects.POI;
import org.me.mirstrack.Objects.Task;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * My tasks: the list from the downloaded transactions, a task's details and its status reports
 * through the outbox, reassign, add, customer visits, filters, reorder and route optimisation.
 */
public class TasksJobTest extends AppTestBase {

	@Test
	public void confirmTaskGoesThroughTheOutboxIsAckedAndTheListShowsIt() throws Exception {
		startApp();
		tapMenu(grid, R.string.Tasks);
		TripleListActivity list = startNext(grid, TripleListActivity.class);
		ListView lv = (ListView) list.findViewById(android.R.id.list);
		assertEquals(2, lv.getAdapter().getCount()); // task-0001 and task-0002 are mine
		TableActivity details = tapTask(list, lv, "task-0001");
		shadowOf(details).clickMenuItem(2); // Confirm

		// the entry waits in the outbox until ServerSyncService sends it
		waitFor(() -> details.isFinishing());
		ArrayList<OutboxItem> ready = AppConfiguration.DB.getOutboxItemsReadyToSendAsArray();
		assertEquals(1, ready.size());
		assertEquals(ServerUpdater.eEntryType.ConfirmTask, ready.get(0).getEntryType());
		assertEquals("1001", ready.get(0).getTaskNum());
		assertEquals("<TaskNum>1001</TaskNum><TaskGuid>task-0001</TaskGuid><TemplateGUID></TemplateGUID><Info></Info>", ready.get(0).getData());
		assertEquals(0, server.reportsOfType(0x19).size());
		String payload = sentPayload(0x19);
		assertTrue(payload, payload.startsWith("<TaskNum>1001</TaskNum><TaskGuid>task-0001</TaskGuid><TemplateGUID></TemplateGUID><Info></Info><EntryAckGuid>"));

		// Refresh: the next transactions download carries the server's ack (op 255) and the task's new status
		shadowOf(list).clickMenuItem(22);
		waitFor(() -> sentEntry(0x19) != null && sentEntry(0x19).getStatus() == OutboxItem.OutboxStatus.AckFromServer);
		waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
		assertEquals(Task.eTaskStatus.Acknowledged, ((Task) lv.getAdapter().getItem(positionOf(lv, "task-0001"))).getStatus());
	}

	/** A long press on the list offers the same entries; Start goes through the outbox as well. */
	@Test
	public void startFromTheListsLongPressMenu() throws Exception {
		openTasks();
		int pos = positionOf(m_ListView, "task-0002");
		View row = m_ListView.getChildAt(pos);
		m_ListView.showContextMenuForChild(row); // the list builds its menu for the pressed task
		assertEquals("task-0002", AppConfiguration.SelectedTask.getTaskGuid());
		final AdapterView.AdapterContextMenuInfo info = new AdapterView.AdapterContextMenuInfo(row, pos, 0);
		m_List.onContextItemSelected(new RoboMenuItem(6) { // Start
			@Override
			public ContextMenu.ContextMenuInfo getMenuInfo() {
				return info;
			}
		});
		waitFor(() -> AppConfiguration.DB.getOutboxItemsReadyToSendAsArray().size() == 1);
		runStartedServices();
		waitFor(() -> server.reportsOfType(0x17).size() == 1);
		assertTrue(server.reportsOfType(0x17).get(0).payload.startsWith("<TaskNum>1002</TaskNum><TaskGuid>task-0002</TaskGuid>"));
		waitFor(() -> ((Task) m_ListView.getAdapter().getItem(positionOf(m_ListView, "task-0002"))).getStatus() == Task.eTaskStatus.InProgress);
	}

	/** The commands a task's details offer follow its status and the permissions (the stand-in's config grants them all). */
	@Test
	public void theCommandsFollowTheTaskStatus() throws Exception {
		TableActivity details = tapTask("task-0001");
		// a new task: confirm and every step after it, then end and close, not done, decline, reschedule
		assertEquals(Arrays.asList(2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16), commands(details));
		AppConfiguration.SelectedTask.setStatus(Task.eTaskStatus.Acknowledged);
		assertFalse(commands(details).contains(2));
		// entries in order (Permissions2 0x8): only the next step, plus not done, decline and reschedule
		AppConfiguration.Permissions2 |= 0x8;
		assertEquals(Arrays.asList(3, 9, 11, 12), commands(details));
		AppConfiguration.SelectedTask.setStatus(Task.eTaskStatus.EnRoute);
		assertEquals(Arrays.asList(5, 9, 11, 12), commands(details));
		AppConfiguration.Permissions2 &= ~0x8;
		// a suspended task is not ended again, but it may still be closed
		AppConfiguration.SelectedTask.setStatus(Task.eTaskStatus.Suspended);
		List<Integer> suspended = commands(details);
		assertFalse(suspended.contains(7));
		assertTrue(suspended.contains(10));
		// a closed task offers only the map and navigation
		AppConfiguration.SelectedTask.setStatus(Task.eTaskStatus.Closed);
		assertEquals(Arrays.asList(), commands(details));
		assertEquals(Arrays.asList(26, 27), menuIds(details));
	}

	@Test
	public void reassignGoesToTheChosenEmployeeAndTheTaskLeavesMyList() throws Exception {
		TableActivity details = tapTask("task-0001");
		shadowOf(details).clickMenuItem(24); // Reassign: the employee list comes from the server
		SimpleListActivity employees = startNext(details, SimpleListActivity.class);
		assertEquals(1, server.reportsOfType(0x9).size());
		ListView lv = findView(employees.getWindow().getDecorView(), ListView.class);
		assertEquals(2, lv.getAdapter().getCount());
		lv.performItemClick(null, 1, 0); // Lee Ops
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> employees.isFinishing());
		runStartedServices();
		waitFor(() -> server.reportsOfType(0x29).size() == 1);
		assertEquals("<TaskNum>1001</TaskNum><NewEmployeeGuid>emp-0002</NewEmployeeGuid>", server.reportsOfType(0x29).get(0).payload.replaceAll("<EntryAckGuid>.*", ""));
		// the next download drops the task from my list
		shadowOf(m_List).clickMenuItem(22);
		waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
		waitFor(() -> positionOf(m_ListView, "task-0001") == -1 && m_ListView.getAdapter().getCount() == 1);
	}

	/** Closing task-0002 needs the form its task type links to; with the extension setting the report screen sends it. */
	@Test
	public void aLinkedFormOrTheReportScreenComesBeforeTheReport() throws Exception {
		TableActivity details = tapTask("task-0002");
		shadowOf(details).clickMenuItem(10); // Close
		Intent forms = shadowOf(details).getNextStartedActivity();
		assertEquals(FormsListActivity.class.getName(), forms.getComponent().getClassName());
		assertTrue(forms.getBooleanExtra("IsTaskEntry", false));
		assertEquals("task-0002", forms.getStringExtra("TaskGuid"));
		assertTrue(AppConfiguration.DB.getOutboxItemsReadyToSendAsArray().isEmpty());

		AppConfiguration.MobileAppRequiresOTExtension = true;
		Thread.sleep(AppConfiguration.DoubleTapInterval); // a second tap soon after the first is ignored
		shadowOf(details).clickMenuItem(10);
		TaskReportActivity report = startNext(details, TaskReportActivity.class);
		findView(report.getWindow().getDecorView(), EditText.class).setText("Done & dusted");
		shadowOf(report).clickMenuItem(3); // Send
		waitFor(() -> report.isFinishing());
		runStartedServices();
		waitFor(() -> server.reportsOfType(0x1a).size() == 1);
		assertTrue(server.reportsOfType(0x1a).get(0).payload.startsWith(
				"<TaskNum>1002</TaskNum><TaskGuid>task-0002</TaskGuid><TemplateGUID></TemplateGUID><Info>Done &amp; dusted</Info><EntryAckGuid>"));
	}

	@Test
	public void addTaskIsCreatedByTheServerAndShowsInTheList() throws Exception {
		openTasks();
		shadowOf(m_List).clickMenuItem(21); // Add task
		AddTaskActivity add = startNext(m_List, AddTaskActivity.class);
		waitFor(() -> findView(add.getWindow().getDecorView(), Spinner.class).getCount() == 2); // the task types from the server
		findView(add.getWindow().getDecorView(), Spinner.class).setSelection(1);
		findView(add.getWindow().getDecorView(), EditText.class).setText("Check the pump");
		Button customer = findView(add.getWindow().getDecorView(), Button.class);
		shadowOf(add).receiveResult(pickPoi(add, customer, "Corner Shop"), Activity.RESULT_OK, null);
		assertEquals("Corner Shop", customer.getText().toString());
		shadowOf(add).clickMenuItem(1); // Send
		waitFor(() -> add.isFinishing());
		String payload = sentPayload(0xcb);
		assertTrue(payload, payload.startsWith("<Description>Check the pump</Description><TaskTypeGuid>type-0002</TaskTypeGuid><StartDateFromEpoch>"));
		assertTrue(payload, payload.contains("<Duration>1.0</Duration><CustomerGuid>poi-0001</CustomerGuid>"));
		shadowOf(m_List).clickMenuItem(22); // Refresh
		waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
		waitFor(() -> m_ListView.getAdapter().getCount() == 3);

		// the next task has no customer yet, and shows none
		shadowOf(m_List).clickMenuItem(21);
		AddTaskActivity next = startNext(m_List, AddTaskActivity.class);
		assertEquals(next.getString(R.string.SelectCustomer), findView(next.getWindow().getDecorView(), Button.class).getText().toString());
	}

	@Test
	public void customerVisitsOfATaskAndTheVisitReportPdf() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED); // the device's storage
		TableActivity details = tapTask("task-0001");
		shadowOf(details).clickMenuItem(17); // Customer visits
		CustomerVisitsListActivity visits = startNext(details, CustomerVisitsListActivity.class);
		assertEquals("<TaskGuid>task-0001</TaskGuid>", server.reportsOfType(0xf3).get(0).payload);
		ListView lv = (ListView) visits.findViewById(android.R.id.list);
		assertEquals(1, lv.getAdapter().getCount());
		lv.performItemClick(null, 0, 0);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick(); // download the report
		File pdf = new File(Environment.getExternalStorageDirectory(), "OTFiles/901.pdf");
		waitFor(() -> pdf.length() > 0);
		assertEquals("<TaskGuid>task-0901</TaskGuid>", server.reportsOfType(0xf4).get(0).payload);
		assertTrue(new String(Files.readAllBytes(pdf.toPath())).startsWith("%PDF-1.4\n% visit report of task task-0901"));
	}

	@Test
	public void filtersByDayAndTheClosedAndNotDoneList() throws Exception {
		openTasks();
		shadowOf(m_List).clickMenuItem(11); // Tomorrow: the tasks are all today's
		assertEquals(0, m_ListView.getAdapter().getCount());
		shadowOf(m_List).clickMenuItem(12); // This week
		assertEquals(2, m_ListView.getAdapter().getCount());
		shadowOf(m_List).clickMenuItem(9); // Today
		assertEquals(2, m_ListView.getAdapter().getCount());
		assertEquals(m_List.getString(R.string.Tasks) + " - " + m_List.getString(R.string.Today), m_List.getTitle().toString());

		shadowOf(m_List).clickMenuItem(23); // Closed and not done: asked of the server
		waitFor(() -> server.reportsOfType(0xb).size() == 1 && !ShadowDialog.getLatestDialog().isShowing());
		assertEquals("<OnlyClosedAndNotDone>1</OnlyClosedAndNotDone><FromDay>0</FromDay><ToDay>0</ToDay>", server.reportsOfType(0xb).get(0).payload);
		assertEquals(0, m_ListView.getAdapter().getCount());
		assertTrue(m_List.getTitle().toString().startsWith(m_List.getString(R.string.ClosedAndNotDoneTasks)));
		shadowOf(m_List).clickMenuItem(45); // This month: from its first day to its last
		waitFor(() -> server.reportsOfType(0xb).size() == 2 && !ShadowDialog.getLatestDialog().isShowing());
		Calendar today = Calendar.getInstance();
		int day = today.get(Calendar.DAY_OF_MONTH), lastDay = today.getActualMaximum(Calendar.DAY_OF_MONTH);
		assertEquals("<OnlyClosedAndNotDone>1</OnlyClosedAndNotDone><FromDay>" + (1 - day) + "</FromDay><ToDay>" + (lastDay - day) + "</ToDay>",
				server.reportsOfType(0xb).get(1).payload);
		shadowOf(m_List).clickMenuItem(24); // back to my tasks
		assertEquals(2, m_ListView.getAdapter().getCount());
	}

	/** A display row may name any of the task's fields, also those a task comes without. */
	@Test
	public void aDisplayRowShowsTheFieldsTheConfigurationNames() throws Exception {
		startApp();
		AppConfiguration.TaskDisplayRow3 = "[Email][Categories]"; // as the server's TaskListDisplayCustomization may give it
		tapMenu(grid, R.string.Tasks);
		m_List = startNext(grid, TripleListActivity.class);
		m_ListView = (ListView) m_List.findViewById(android.R.id.list);
		assertEquals(2, m_ListView.getAdapter().getCount());
		assertEquals("", ((Task) m_ListView.getAdapter().getItem(0)).getDisplayRow3());
	}

	@Test
	public void groupedByCustomerTheListOpensGroupedFromTheMenu() throws Exception {
		openTasks();
		shadowOf(m_List).clickMenuItem(6); // Group by customer
		TasksListGroupByCustomerActivity grouped = startNext(m_List, TasksListGroupByCustomerActivity.class);
		ExpandableListView elv = (ExpandableListView) grouped.findViewById(android.R.id.list);
		assertEquals(2, elv.getExpandableListAdapter().getGroupCount()); // Corner Shop, Works Ltd
		grouped.finish();
		tapMenu(grid, R.string.Tasks);
		grouped = startNext(grid, TasksListGroupByCustomerActivity.class);
		elv = (ExpandableListView) grouped.findViewById(android.R.id.list);
		Task first = (Task) elv.getExpandableListAdapter().getChild(0, 0);
		elv.expandGroup(0);
		elv.performItemClick(null, 1, 0); // the group's first task
		startNext(grouped, TableActivity.class);
		assertSame(first, AppConfiguration.SelectedTask);
	}

	/** In the grouped list the task's icon selects it (multiple entries); Not done then goes out for the selection. */
	@Test
	public void notDoneForTheTasksSelectedInTheGroupedList() throws Exception {
		openTasks();
		shadowOf(m_List).clickMenuItem(6); // Group by customer
		TasksListGroupByCustomerActivity grouped = startNext(m_List, TasksListGroupByCustomerActivity.class);
		ExpandableListView elv = (ExpandableListView) grouped.findViewById(android.R.id.list);
		elv.expandGroup(0);
		Task task = (Task) elv.getExpandableListAdapter().getChild(0, 0);
		elv.getExpandableListAdapter().getChildView(0, 0, true, null, elv).findViewById(R.id.icon).performClick();
		assertTrue(task.IsSelected());
		shadowOf(grouped).clickMenuItem(2); // Not done
		waitFor(() -> AppConfiguration.DB.getOutboxItemsReadyToSendAsArray().size() == 1);
		runStartedServices();
		waitFor(() -> server.reportsOfType(0x1d).size() == 1);
		// the grouped list's entry carries the task number alone
		assertTrue(server.reportsOfType(0x1d).get(0).payload.startsWith("<TaskNum>" + task.getGUID() + "</TaskNum><TemplateGUID></TemplateGUID><Info></Info><EntryAckGuid>"));
		// the server finds the task by its number: the next download brings its new status
		int downloads = server.reportsOfType(0xe4).size();
		Thread.sleep(AppConfiguration.DoubleTapInterval);
		shadowOf(grouped).clickMenuItem(11); // Refresh
		waitFor(() -> server.reportsOfType(0xe4).size() > downloads && !ShadowDialog.getLatestDialog().isShowing());
		Task.eTaskStatus status = null;
		for (Task t : AppConfiguration.DB.getTasksAsArray())
			if (t.getTaskGuid().equals(task.getTaskGuid()))
				status = t.getStatus();
		assertEquals(Task.eTaskStatus.NotDone, status);
	}

	@Test
	public void reorderedTasksKeepTheirNewOrder() throws Exception {
		openTasks();
		assertEquals("task-0001", ((Task) m_ListView.getAdapter().getItem(0)).getTaskGuid());
		shadowOf(m_List).clickMenuItem(33); // Reorder
		Intent reorderIntent = shadowOf(m_List).peekNextStartedActivity();
		ListViewDraggingAnimation reorder = startNext(m_List, ListViewDraggingAnimation.class);
		ListView lv = findView(reorder.getWindow().getDecorView(), ListView.class);
		lv.performItemClick(null, 1, 0); // take the second task
		lv.performItemClick(null, 0, 0); // and put it first
		shadowOf(reorder).clickMenuItem(1); // Send
		waitFor(() -> reorder.isFinishing());
		assertEquals("<Task0><TaskGuid>task-0002</TaskGuid><TaskNum>1002</TaskNum></Task0><Task1><TaskGuid>task-0001</TaskGuid><TaskNum>1001</TaskNum></Task1>",
				server.reportsOfType(0xe8).get(0).payload);
		shadowOf(m_List).receiveResult(reorderIntent, Activity.RESULT_OK, null);
		m_ListController.pause().resume();
		assertEquals("task-0002", ((Task) m_ListView.getAdapter().getItem(0)).getTaskGuid());
		// the server keeps the order: the next download brings it
		int downloads = server.reportsOfType(0xe4).size();
		shadowOf(m_List).clickMenuItem(22);
		waitFor(() -> server.reportsOfType(0xe4).size() > downloads && !ShadowDialog.getLatestDialog().isShowing());
		assertEquals("task-0002", ((Task) m_ListView.getAdapter().getItem(0)).getTaskGuid());
		assertEquals("task-0002", AppConfiguration.DB.getTasksAsArray().get(0).getTaskGuid());
	}

	@Test
	public void routeOptimisationFromADeparturePoi() throws Exception {
		openTasks();
		shadowOf(m_List).clickMenuItem(34); // Route optimisation
		RouteOptimizationActivity route = startNext(m_List, RouteOptimizationActivity.class);
		// no location fix: the departure is a POI, picked from its layer; no arrival
		Intent pick = pickPoi(route, route.findViewById(R.id.btn_Departure_POI), "Works Ltd");
		shadowOf(route).receiveResult(pick, Activity.RESULT_OK, null);
		assertEquals("Works Ltd", ((Button) route.findViewById(R.id.btn_Departure_POI)).getText().toString());
		route.findViewById(R.id.rb_Arrival_None).performClick();
		int downloads = server.reportsOfType(0xe4).size();
		shadowOf(route).clickMenuItem(2); // Send
		waitFor(() -> route.isFinishing());
		String job = server.reportsOfType(0xeb).get(0).payload;
		assertTrue(job, job.startsWith("<TaskSource><ResourceGuid>emp-0001</ResourceGuid><ResourceType>E</ResourceType></TaskSource>"
				+ "<Departure><X>34.79</X><Y>32.09</Y><Date>"));
		assertFalse(job.contains("<Arrival>"));
		// the job's status is asked until it is done (3), then the tasks are downloaded
		assertTrue(server.reportsOfType(0xec).get(0).payload.startsWith("<JobGuid>"));
		assertNull(AppConfiguration.TaskRouteJobGuid);
		assertTrue(server.reportsOfType(0xe4).size() > downloads);
	}

	/** Taps the POI button, the POI's layer and the POI, as a person would; returns the picker's intent. */
	private Intent pickPoi(Activity from, View button, String poiName) throws Exception {
		button.performClick();
		Intent pick = shadowOf(from).peekNextStartedActivity();
		PoiLayersListActivity layers = startNext(from, PoiLayersListActivity.class);
		findView(layers.getWindow().getDecorView(), ListView.class).performItemClick(null, 0, 0);
		TripleListActivity pois = startNext(layers, TripleListActivity.class);
		ListView lv = (ListView) pois.findViewById(android.R.id.list);
		waitFor(() -> lv.getAdapter().getCount() == 2); // read from the database on a thread
		for (int i = 0; i < lv.getAdapter().getCount(); i++)
			if (((POI) lv.getAdapter().getItem(i)).getName().equals(poiName))
				lv.performItemClick(null, i, 0);
		assertTrue(pois.isFinishing());
		return pick;
	}

	// ---------------------------------------------------------------- helpers

	private ActivityController<TripleListActivity> m_ListController;
	private TripleListActivity m_List;
	private ListView m_ListView;

	/** Start → Tasks. */
	private void openTasks() throws Exception {
		startApp();
		tapMenu(grid, R.string.Tasks);
		m_ListController = startNextController(grid, TripleListActivity.class);
		m_List = m_ListController.get();
		m_ListView = (ListView) m_List.findViewById(android.R.id.list);
	}

	/** Start → Tasks → the task's details. */
	private TableActivity tapTask(String taskGuid) throws Exception {
		openTasks();
		return tapTask(m_List, m_ListView, taskGuid);
	}

	private static List<Integer> menuIds(Activity activity) {
		RoboMenu menu = new RoboMenu(activity);
		activity.onPrepareOptionsMenu(menu);
		List<Integer> ids = new ArrayList<Integer>();
		for (int i = 0; i < menu.size(); i++)
			ids.add(menu.getItem(i).getItemId());
		return ids;
	}

	/** The task entry commands (ids 2-16) of the details' menu. */
	private static List<Integer> commands(Activity activity) {
		List<Integer> ids = new ArrayList<Integer>();
		for (int id : menuIds(activity))
			if (id >= 2 && id <= 16)
				ids.add(id);
		return ids;
	}

	/** The screen the app starts now, past the ones started before it (the start's own, the permission prompt). */
	private <T extends Activity> T startNext(Activity from, Class<T> cls) throws Exception {
		return startNextController(from, cls).get();
	}

	private <T extends Activity> ActivityController<T> startNextController(Activity from, Class<T> cls) throws Exception {
		ActivityController<T> a = Robolectric.buildActivity(cls, nextStarted(from, cls)).setup();
		idle();
		return a;
	}

	private TableActivity tapTask(Activity list, ListView lv, String taskGuid) throws Exception {
		int pos = positionOf(lv, taskGuid);
		lv.performItemClick(lv.getAdapter().getView(pos, null, lv), pos, 0);
		return startNext(list, TableActivity.class);
	}

	private static int positionOf(ListView lv, String taskGuid) {
		for (int i = 0; i < lv.getAdapter().getCount(); i++)
			if (((Task) lv.getAdapter().getItem(i)).getTaskGuid().equals(taskGuid))
				return i;
		return -1;
	}

	private static OutboxItem sentEntry(int type) {
		for (OutboxItem item : AppConfiguration.DB.getSentOutboxItemsAsArrayWithoutLocationEntries())
			if (item.getEntryType().getNumericType() == type)
				return item;
		return null;
	}
}
