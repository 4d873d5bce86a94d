package org.me.mirstrack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.me.mirstrack.PoisJobTest.locationAt;
import static org.me.mirstrack.PoisJobTest.menuOf;
import static org.me.mirstrack.PoisJobTest.open;
import static org.me.mirstrack.PoisJobTest.started;
import static org.me.mirstrack.PoisJobTest.tableTexts;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.Menu;
import android.view.ViewGroup;
import android.widget.ListView;

import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.me.mirstrack.Map.GoogleMapsActivity;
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
 * J26-J28 from the Location icon: send the current location, GPS data, the map, active devices.
 */
public class LocationJobTest extends AppTestBase {

	@Test
	public void sendsTheCurrentLocationAndShowsItsGpsData() throws Exception {
		locationAt(32.0853, 34.7818);
		startApp();
		tapMenu(grid, R.string.Location);
		tapMenu(grid, R.string.SendCurrentLocation);
		waitFor(() -> server.reportsOfType(0x3).size() == 1);
		String[] line = server.reportsOfType(0x3).get(0).line.split(",");
		// location type GPS, then latitude and longitude of the fix
		assertEquals("1", line[4]);
		assertEquals("32.0853", line[5]);
		assertEquals("34.7818", line[6]);
		waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals(grid.getString(R.string.EntryWillBeSentSoon), ShadowToast.getTextOfLatestToast());

		// a moment later (the menu ignores a second tap within DoubleTapInterval)
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		tapMenu(grid, R.string.GPSData);
		TableActivity gps = open(started(grid, TableActivity.class));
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
		ShadowActivity.IntentForResult self = shadowOf(grid).getNextStartedActivityForResult();
		assertEquals("Self", self.intent.getStringExtra("LayerType"));
		OCMapActivity map = open(self.intent);
		MapView mapView = mapOf(map);
		ItemizedIconOverlay<?> me = (ItemizedIconOverlay<?>) mapView.getOverlays().get(0);
		assertEquals(1, me.size());
		assertEquals(32.0853, ((OverlayItem) me.getItem(0)).getPoint().getLatitude(), 1e-4);
		assertEquals(34.7818, mapView.getMapCenter().getLongitude(), 1e-4);

		// the tasks list's map: my two tasks, me, and the route between the tasks
		grid.onKeyDown(android.view.KeyEvent.KEYCODE_BACK, new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_BACK));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		tapMenu(grid, R.string.Tasks);
		TripleListActivity tasks = open(started(grid, TripleListActivity.class));
		waitFor(() -> !((ListView) tasks.findViewById(android.R.id.list)).getAdapter().isEmpty());
		tasks.onOptionsItemSelected(menuOf(tasks).findItem(35));
		OCMapActivity tasksMap = open(started(tasks, OCMapActivity.class));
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
		TripleListActivity devices = open(started(grid, TripleListActivity.class));
		assertEquals(1, server.reportsOfType(0xef).size());
		ListView list = (ListView) devices.findViewById(android.R.id.list);
		assertEquals(1, list.getAdapter().getCount());
		list.performItemClick(null, 0, 0);
		TableActivity device = open(started(devices, TableActivity.class));
		assertTrue(tableTexts(device).contains("7 Harbour Road"));
		device.onOptionsItemSelected(menuOf(device).findItem(20));
		EmployeeVehicleEditActivity edit = open(started(device, EmployeeVehicleEditActivity.class));
		assertEquals(grid.getString(R.string.EmployeeEdit), edit.getTitle().toString());
		ListView rows = (ListView) edit.findViewById(android.R.id.list);
		rows.performItemClick(rows.getChildAt(2), 2, 2);
		ShadowActivity.IntentForResult pick = shadowOf(edit).getNextStartedActivityForResult();
		assertEquals("EmployeeIcons", pick.intent.getStringExtra("MenuType"));
		GridActivity icons = open(pick.intent);
		assertEquals(grid.getString(R.string.EmployeeEdit), icons.getTitle().toString());
		// the icons have no labels: the fifth is the nurse
		android.widget.GridView iconGrid = (android.widget.GridView) icons.findViewById(R.id.gridview);
		iconGrid.performItemClick(iconGrid.getAdapter().getView(4, null, iconGrid), 4, 4);
		assertTrue(icons.isFinishing());
		shadowOf(edit).receiveResult(pick.intent, android.app.Activity.RESULT_CANCELED, null);
		edit.onOptionsItemSelected(menuOf(edit).findItem(Menu.FIRST + 1));
		waitFor(() -> edit.isFinishing());
		String payload = server.reportsOfType(0xed).get(0).payload;
		assertTrue(payload, payload.startsWith("<Name>Lee Ops") && payload.endsWith("<ObjectImageID>72</ObjectImageID><MobileAppUserType>0</MobileAppUserType><Guid>emp-0002</Guid>"));
		// the device list has the new icon
		assertEquals(72, ((org.me.mirstrack.Objects.Employee) AppConfiguration.SelectedMD.getAttachedObject()).getIconID());
	}

	private static MapView mapOf(OCMapActivity map) {
		return (MapView) ((ViewGroup) ((ViewGroup) map.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
	}

	private static Polyline polyline(MapView mapView) {
		for (Overlay o : mapView.getOverlays())
			if (o instanceof Polyline)
				return (Polyline) o;
		return null;
	}
}
