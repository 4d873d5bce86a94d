package org.me.mirstrack;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import java.util.ArrayList;

import org.junit.Test;
import org.me.mirstrack.Objects.OutboxItem;
import org.me.mirstrack.Objects.Task;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import stubserver.DispatchServer;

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
		assertEquals(0, server.reportsOfType(0x19).size());
		runStartedServices();
		waitFor(() -> server.reportsOfType(0x19).size() == 1);
		String payload = server.reportsOfType(0x19).get(0).payload;
		assertTrue(payload, payload.startsWith("<TaskNum>1001</TaskNum><TaskGuid>task-0001</TaskGuid><TemplateGUID></TemplateGUID><Info></Info><EntryAckGuid>"));

		// Refresh: the next transactions download carries the server's ack (op 255) and the task's new status
		shadowOf(list).clickMenuItem(22);
		waitFor(() -> sentEntry(0x19) != null && sentEntry(0x19).getStatus() == OutboxItem.OutboxStatus.AckFromServer);
		waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
		assertEquals(Task.eTaskStatus.Acknowledged, ((Task) lv.getAdapter().getItem(positionOf(lv, "task-0001"))).getStatus());
	}

	// ---------------------------------------------------------------- helpers

	/** The screen the app starts now, past the ones started before it (the start's own, the permission prompt). */
	private <T extends Activity> T startNext(Activity from, Class<T> cls) throws Exception {
		waitFor(() -> {
			Intent next = shadowOf(from).peekNextStartedActivity();
			if (next != null && (next.getComponent() == null || !next.getComponent().getClassName().equals(cls.getName())))
				shadowOf(from).getNextStartedActivity();
			return next != null && next.getComponent() != null && next.getComponent().getClassName().equals(cls.getName());
		});
		T a = Robolectric.buildActivity(cls, shadowOf(from).getNextStartedActivity()).setup().get();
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
