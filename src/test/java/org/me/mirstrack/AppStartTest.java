package org.me.mirstrack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

/**
 * The start: GridActivity, the launcher, opens MainActivity, which brings the app up against the
 * stand-in server; the main menu then shows the icons the server's configuration allows. Also the
 * README's start command: it prints what the screen shows.
 */
public class AppStartTest extends AppTestBase {

	@Test
	public void startsAndShowsTheMainMenu() throws Exception {
		startApp();
		List<String> labels = menuLabels(grid);
		System.out.println("Screen: " + grid.getTitle());
		System.out.println("Menu: " + labels);
		assertEquals(grid.getString(R.string.OfficeTrack), grid.getTitle().toString());
		// the icons that the stand-in's configuration allows
		for (int label : new int[] { R.string.Tasks, R.string.TasksOthers, R.string.Forms, R.string.Bids, R.string.Exit })
			assertTrue(labels.contains(grid.getString(label)));
		assertEquals("emp-0001", AppConfiguration.EmployeeGuid);
		assertEquals(1, server.reportsOfType(0x1).size());
	}
}
