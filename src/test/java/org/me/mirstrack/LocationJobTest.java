/*
 * Drives the app through the Location menu under Robolectric against a stub dispatch server. Each
 * test fixes a device location with locationAt, starts the app, taps grid icons and opens the
 * activities they launch. It then checks what reached the server, what the screens show and what
 * was stored. The tests share the grid, the server and the helpers of AppTestBase, and call
 * aMomentLater between taps because the menu drops a second tap that comes too soon. Network fixes
 * are fed through the shadow LocationManager to check which fix the GPS data screen keeps.
 */
package org.me.mirstrack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.me.mirstrack.PoisJobTest.locationAt;
import static org.me.mirstrack.PoisJobTest.menuOf;
import static org.me.mirstrack.PoisJobTest.tableTexts;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.view.Menu;
import android.view.ViewGroup;
import android.widget.ListView;

import java.util.List;

import org.junit.Test;
import org.me.mirstrack.Map.OCMapActivity;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.ItemizedIconOverlay;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.OverlayItem;
import org.osmdroid.views.overlay.Polyline;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/**
 * From the Location icon: send the current location, GPS data, the map, active devices.
 */
public class LocationJobTest extends AppTestBase {

	@Test
	public void sendsTheCurrentLocationAndShowsItsGpsData() throws Exception {
		locationAt(32.0853, 34.7818);
		startApp();
		tapMenu(grid, R.string.Location);
		tapMenu(grid, R.string.SendCurrentLocation);
		// Sending is asynchronous, so the test waits until exactly one report of type 0x3 has
		// arrived before splitting its comma-separated line.
		waitFor(() -> server.reportsOfType(0x3).size() == 1);
		String[] line = server.reportsOfType(0x3).get(0).line.split(",");
		// location type GPS, then latitude and longitude of the fix
		assertEquals("1", line[4]);
		assertEquals("32.0853", line[5]);
		assertEquals("34.7818", line[6]);
		// The confirmation toast can appear after the report, so it is waited for rather than read
		// at once.
		waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals(grid.getString(R.string.EntryWillBeSentSoon), ShadowToast.getTextOfLatestToast());

		// Without this pause the GPS Data tap would fall inside the double-tap interval of the
		// previous tap and be ignored.
		aMomentLater();
		tapMenu(grid, R.string.GPSData);
		TableActivity gps = open(nextStarted(grid, TableActivity.class));
		List<String> texts = tableTexts(gps);
		assertTrue(texts.toString(), texts.contains("gps") && texts.contains("32.0853") && texts.contains("34.7818"));
	}

	@Test
	public void mapShowsMeAndTheRouteThroughMyTasks() throws Exception {
		locationAt(32.0853, 34.7818);
		// OpenStreetMap chosen earlier in the settings
		RuntimeEnvironment.getApplication().getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE).edit()
				.putBoolean(AppConfiguration.UseOSM_TypeString, true).commit();
		startApp();
		tapMenu(grid, R.string.Location);
		tapMenu(grid, R.string.ShowLocationOnMap);
		// The map is started for a result, with a LayerType extra of "Self" for the device's own
		// position.
		ShadowActivity.IntentForResult self = shadowOf(grid).getNextStartedActivityForResult();
		assertEquals("Self", self.intent.getStringExtra("LayerType"));
		OCMapActivity map = open(self.intent);
		MapView mapView = mapOf(map);
		// The first overlay holds the device marker: one item at the latitude of the fix, with the
		// map centred on its longitude to within 1e-4 degrees.
		ItemizedIconOverlay<?> me = (ItemizedIconOverlay<?>) mapView.getOverlays().get(0);
		assertEquals(1, me.size());
		assertEquals(32.0853, ((OverlayItem) me.getItem(0)).getPoint().getLatitude(), 1e-4);
		assertEquals(34.7818, mapView.getMapCenter().getLongitude(), 1e-4);

		// the tasks list's map: my two tasks, me, and the route between the tasks
		grid.onKeyDown(android.view.KeyEvent.KEYCODE_BACK, new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_BACK));
		// Back has returned the grid to its top menu, and the pause keeps the next tap from being
		// dropped.
		aMomentLater();
		tapMenu(grid, R.string.Tasks);
		TripleListActivity tasks = open(nextStarted(grid, TripleListActivity.class));
		waitFor(() -> !((ListView) tasks.findViewById(android.R.id.list)).getAdapter().isEmpty());
		// Item 35 of the tasks list's options menu is the one that starts the map activity checked
		// next.
		tasks.onOptionsItemSelected(menuOf(tasks).findItem(35));
		OCMapActivity tasksMap = open(nextStarted(tasks, OCMapActivity.class));
		// The route is added to the map after the activity opens, so the test polls until a
		// Polyline overlay exists; its two points are one per task.
		waitFor(() -> polyline(mapOf(tasksMap)) != null);
		Polyline route = polyline(mapOf(tasksMap));
		assertEquals(2, route.getActualPoints().size());
	}

	@Test
	public void activeDeviceEmployeeGetsANewIcon() throws Exception {
		locationAt(32.0853, 34.7818);
		startApp();
		tapMenu(grid, R.string.Location);
		tapMenu(grid, R.string.ActiveDevices);
		TripleListActivity devices = open(nextStarted(grid, TripleListActivity.class));
		ListView list = (ListView) devices.findViewById(android.R.id.list);
		// The stub data holds a single active device, so the list has one row.
		assertEquals(1, list.getAdapter().getCount());
		list.performItemClick(null, 0, 0);
		TableActivity device = open(nextStarted(devices, TableActivity.class));
		assertTrue(tableTexts(device).contains("7 Harbour Road"));
		device.onOptionsItemSelected(menuOf(device).findItem(20));
		EmployeeVehicleEditActivity edit = open(nextStarted(device, EmployeeVehicleEditActivity.class));
		assertEquals(grid.getString(R.string.EmployeeEdit), edit.getTitle().toString());
		ListView rows = (ListView) edit.findViewById(android.R.id.list);
		// Position 2 of the edit rows starts the icon picker for a result, with MenuType set to
		// EmployeeIcons.
		rows.performItemClick(rows.getChildAt(2), 2, 2);
		ShadowActivity.IntentForResult pick = shadowOf(edit).getNextStartedActivityForResult();
		assertEquals("EmployeeIcons", pick.intent.getStringExtra("MenuType"));
		GridActivity icons = open(pick.intent);
		assertEquals(grid.getString(R.string.EmployeeEdit), icons.getTitle().toString());
		// the icons have no labels: the fifth is the nurse
		android.widget.GridView iconGrid = (android.widget.GridView) icons.findViewById(R.id.gridview);
		iconGrid.performItemClick(iconGrid.getAdapter().getView(4, null, iconGrid), 4, 4);
		// Picking an icon finishes the picker at once.
		assertTrue(icons.isFinishing());
		// The edit screen gets a cancelled result with no data, and the checks that follow expect
		// the chosen icon 72 in the sent payload regardless.
		shadowOf(edit).receiveResult(pick.intent, android.app.Activity.RESULT_CANCELED, null);
		// Menu.FIRST + 1 saves the employee; the screen finishes only once the save is done, so
		// the test polls for that before reading the 0xed report.
		edit.onOptionsItemSelected(menuOf(edit).findItem(Menu.FIRST + 1));
		waitFor(() -> edit.isFinishing());
		String payload = server.reportsOfType(0xed).get(0).payload;
		assertTrue(payload, payload.startsWith("<Name>Lee Ops") && payload.endsWith("<ObjectImageID>72</ObjectImageID><MobileAppUserType>0</MobileAppUserType><Guid>emp-0002</Guid>"));
		// the device list has the new icon
		assertEquals(72, ((org.me.mirstrack.Objects.Employee) AppConfiguration.SelectedMD.getAttachedObject()).getIconID());
	}

	@Test
	public void activeDevicesAreAskedForOncePerHourOrOnAFilterChange() throws Exception {
		locationAt(32.0853, 34.7818);
		startApp();
		tapMenu(grid, R.string.Location);
		tapMenu(grid, R.string.ActiveDevices);
		open(nextStarted(grid, TripleListActivity.class));
		// The count after the first open is the baseline, because a second open within the hour
		// must not ask again.
		int asked = server.reportsOfType(0xef).size();
		aMomentLater();
		tapMenu(grid, R.string.ActiveDevices);
		TripleListActivity devices = open(nextStarted(grid, TripleListActivity.class));
		assertEquals(asked, server.reportsOfType(0xef).size());
		assertEquals(1, ((ListView) devices.findViewById(android.R.id.list)).getAdapter().getCount());

		// filter: active in the last 5 minutes
		devices.onOptionsItemSelected(menuOf(devices).findItem(13).getSubMenu().findItem(14));
		// Choosing a filter asks again at once, and the new request sits at index asked, the old
		// list size; with one earlier request it is at index 1.
		waitFor(() -> server.reportsOfType(0xef).size() == asked + 1);
		assertEquals("<ActivityFilter>5</ActivityFilter>", server.reportsOfType(0xef).get(asked).payload);
		// The chosen filter is also kept in the MyPrefsFile preferences under
		// ActiveDevices_TypeString.
		assertEquals(5, RuntimeEnvironment.getApplication().getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE)
				.getInt(AppConfiguration.ActiveDevices_TypeString, 0));
	}

	@Test
	public void aNetworkFixReplacesTheGpsFixOnlyWhenThatIsOld() throws Exception {
		locationAt(32.0853, 34.7818);
		startApp();
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		// The time of the GPS fix set by locationAt is the base for the network fixes' times.
		long gpsTime = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER).getTime();
		// GPSDelay 1E: a GPS fix stays for 60 s against network fixes
		shadowOf(lm).simulateLocation(networkFix(32.1, 34.8, gpsTime + 30000));
		// The network fix 30000 ms after the GPS fix is inside that 60 s window, so row 3, the
		// latitude, still shows the GPS value.
		assertEquals("32.0853", gpsData().get(3));
		// At 61000 ms the GPS fix is past its window, so the network fix replaces it: row 1
		// becomes the provider "network" and row 3 its latitude.
		shadowOf(lm).simulateLocation(networkFix(32.2, 34.9, gpsTime + 61000));
		List<String> texts = gpsData();
		assertEquals("network", texts.get(1));
		assertEquals("32.2", texts.get(3));
	}

	private static Location networkFix(double lat, double lon, long time) {
		Location fix = new Location(LocationManager.NETWORK_PROVIDER);
		fix.setLatitude(lat);
		fix.setLongitude(lon);
		fix.setTime(time);
		// Elapsed realtime is set from the same millisecond time times 1000000 to give
		// nanoseconds, so 61000 ms becomes 61000000000 ns and both clocks of the fix agree.
		fix.setElapsedRealtimeNanos(time * 1000000L);
		return fix;
	}

	/** Location → GPS data: the rows' names and values (fix, lat, lon, ...). */
	private List<String> gpsData() throws Exception {
		// The pause comes first so that the tap after it is not dropped as a repeat of an earlier
		// one.
		aMomentLater();
		// Location is tapped only when GPS Data is not already among the grid icons, that is, when
		// the grid is not already showing the Location menu.
		if (!menuLabels(grid).contains(grid.getString(R.string.GPSData)))
			tapMenu(grid, R.string.Location);
		tapMenu(grid, R.string.GPSData);
		return tableTexts(open(nextStarted(grid, TableActivity.class)));
	}

	/** The menu ignores a tap within DoubleTapInterval (real time) of the last one, so a person taps again later. */
	private static void aMomentLater() throws InterruptedException {
		Thread.sleep(AppConfiguration.DoubleTapInterval);
	}

	private static MapView mapOf(OCMapActivity map) {
		// The map view is taken as the first child of the first child of the content view, so any
		// change to the nesting of the map screen's layout breaks this lookup.
		return (MapView) ((ViewGroup) ((ViewGroup) map.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
	}

	private static Polyline polyline(MapView mapView) {
		// Returns the first Polyline overlay, or null when none has been added yet, which the
		// waitFor callers treat as not ready.
		for (Overlay o : mapView.getOverlays())
			if (o instanceof Polyline)
				return (Polyline) o;
		return null;
	}
}
