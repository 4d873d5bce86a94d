/*
 * Walks the POI screens in Robolectric. Permissions and a GPS fix are set first, then the app
 * starts, and the layers list, a layer's POI list, a customer's details and the map screens are
 * opened in turn, each built from the intent its caller started. The tests check the call and SMS
 * intents, the payload the server receives for a new POI, and the POI-type mask kept in shared
 * preferences. locationAt, menuOf and tableTexts are package-level statics.
 */
package org.me.mirstrack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.me.mirstrack.Map.GoogleMapsActivity;
import org.me.mirstrack.Map.OCMapActivity;
import org.osmdroid.config.Configuration;
import org.osmdroid.views.MapView;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The POIs icon → the layers → the layer's POIs (from the transactions download) → a
 * customer's details (call, SMS with a predefined message, map); a new POI through the outbox.
 * Its static helpers serve LocationJobTest too.
 */
public class PoisJobTest extends AppTestBase {

	/** The device as a person has it: location allowed, a GPS fix here; the map's files in the app's cache. */
	static void locationAt(double lat, double lon) {
		// Call permission is granted here too, since the details screen starts an ACTION_CALL
		// intent.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
				Manifest.permission.CALL_PHONE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(lat);
		fix.setLongitude(lon);
		fix.setTime(System.currentTimeMillis());
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		// simulateLocation gives the fix to the shadow LocationManager, so the app finds a last
		// known location when it asks.
		shadowOf(lm).simulateLocation(fix);
		File osm = new File(RuntimeEnvironment.getApplication().getCacheDir(), "osmdroid");
		// osmdroid's base path and tile cache are pointed into the app's cache directory, so the
		// map writes its files there.
		Configuration.getInstance().setOsmdroidBasePath(osm);
		Configuration.getInstance().setOsmdroidTileCache(new File(osm, "tiles"));
	}

	private void startWithFix() throws Exception {
		// The fix is set before startApp so it is already present when the POIs are sorted by
		// distance.
		locationAt(32.0800, 34.7800);
		startApp();
	}

	/** The options menu as the action bar shows it. */
	static Menu menuOf(Activity activity) {
		RoboMenu menu = new RoboMenu(activity);
		// Create fills the menu and prepare then adjusts it, in the same order Android uses.
		activity.onCreateOptionsMenu(menu);
		activity.onPrepareOptionsMenu(menu);
		return menu;
	}

	static List<String> tableTexts(Activity activity) {
		List<String> texts = new ArrayList<String>();
		TableLayout table = (TableLayout) activity.findViewById(R.id.tableLayout);
		// Reads only TableRow children and, within them, only TextView cells, in row order;
		// anything else in the table is skipped.
		for (int i = 0; i < table.getChildCount(); i++)
			if (table.getChildAt(i) instanceof TableRow) {
				TableRow row = (TableRow) table.getChildAt(i);
				for (int j = 0; j < row.getChildCount(); j++)
					if (row.getChildAt(j) instanceof TextView)
						texts.add(((TextView) row.getChildAt(j)).getText().toString());
			}
		return texts;
	}

	private PoiLayersListActivity openPoisScreen() throws Exception {
		tapMenu(grid, R.string.POIs);
		return open(nextStarted(grid, PoiLayersListActivity.class));
	}

	private TripleListActivity openLayer(PoiLayersListActivity layers) throws Exception {
		// The layers list is the first child of the content view. Its first item must be the
		// Customers layer, which is clicked with no view and id 0.
		ListView list = (ListView) ((ViewGroup) layers.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals("Customers", list.getAdapter().getItem(0));
		list.performItemClick(null, 0, 0);
		TripleListActivity pois = open(shadowOf(layers).getNextStartedActivity());
		// The POI list can still be empty right after it opens, so the wait lasts until its
		// adapter holds something.
		waitFor(() -> !((ListView) pois.findViewById(android.R.id.list)).getAdapter().isEmpty());
		return pois;
	}

	@Test
	public void customerFromThePoiListIsCalledTextedAndShownOnTheMap() throws Exception {
		startWithFix();
		// a saved message (no request in this build fills them, so it goes straight into the table)
		AppConfiguration.DB.getWritableDatabase().execSQL("INSERT INTO predefined_messages (guid, name) VALUES (?, ?)",
				new Object[] { "msg-1", "On my way" });
		TripleListActivity pois = openLayer(openPoisScreen());
		ListView list = (ListView) pois.findViewById(android.R.id.list);
		assertEquals("Customers", pois.getTitle().toString());
		// nearest first: Corner Shop is about 0.6 km from the fix, Works Ltd about 1.4 km
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("Corner Shop", ((org.me.mirstrack.Objects.POI) list.getAdapter().getItem(0)).getName());

		list.performItemClick(null, 0, 0);
		TableActivity details = open(shadowOf(pois).getNextStartedActivity());
		assertEquals("Corner Shop", details.getTitle().toString());
		List<String> texts = tableTexts(details);
		// The whole texts list is the failure message, so a failure shows every cell.
		assertTrue(texts.toString(), texts.contains("C-100") && texts.contains("Harbour Town") && texts.contains("5550100"));

		// iv2 starts an ACTION_CALL intent with the customer's number as a tel: URI.
		details.findViewById(R.id.iv2).performClick();
		Intent call = shadowOf(details).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:5550100", call.getDataString());

		// iv1 lists the saved messages from predefined_messages in a dialog. Picking one starts an
		// sms: intent with the message as sms_body.
		details.findViewById(R.id.iv1).performClick();
		AlertDialog messages = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("On my way", messages.getListView().getAdapter().getItem(0));
		shadowOf(messages).clickOnItem(0);
		Intent sms = shadowOf(details).getNextStartedActivity();
		assertEquals("sms:5550100", sms.getDataString());
		assertEquals("On my way", sms.getStringExtra("sms_body"));

		// Item 26 is taken from the menu built by menuOf. The map is started for a result, so its
		// intent is read with getNextStartedActivityForResult.
		MenuItem map = menuOf(details).findItem(26);
		details.onOptionsItemSelected(map);
		Intent mapIntent = shadowOf(details).getNextStartedActivityForResult().intent;
		assertEquals("POIs", mapIntent.getStringExtra("LayerType"));
		OCMapActivity ocMap = open(mapIntent);
		// OCMapActivity in turn starts GoogleMapsActivity for a result; that screen's osmdroid
		// MapView is the first child of its content view.
		GoogleMapsActivity shown = open(shadowOf(ocMap).getNextStartedActivityForResult().intent);
		MapView mapView = (MapView) ((ViewGroup) shown.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals(2, mapView.getOverlays().size());
	}

	@Test
	public void newPoiGoesThroughTheOutboxAndComesBackInTheList() throws Exception {
		startWithFix();
		PoiLayersListActivity layers = openPoisScreen();
		// Menu.FIRST on the layers screen starts NewPOIActivity.
		layers.onOptionsItemSelected(menuOf(layers).findItem(Menu.FIRST));
		NewPOIActivity newPoi = open(nextStarted(layers, NewPOIActivity.class));
		ListView form = (ListView) newPoi.findViewById(android.R.id.list);
		// the rows: name, layer, type, customer number
		((EditText) form.getChildAt(0).findViewById(R.id.edit)).setText("Bakery <North>");
		android.widget.Spinner layer = (android.widget.Spinner) form.getChildAt(1).findViewById(R.id.LayerSpinner);
		// The layer is chosen by position, so this check guards the order of the spinner's items.
		assertEquals("Customers", layer.getAdapter().getItem(1));
		layer.setSelection(1);
		((android.widget.Spinner) form.getChildAt(2).findViewById(R.id.POITypeSpinner)).setSelection(1);
		((EditText) form.getChildAt(3).findViewById(R.id.edit)).setText("C-300");
		// idle lets the text and spinner selections settle before the button is clicked.
		idle();
		newPoi.findViewById(R.id.button).performClick();
		waitFor(() -> newPoi.isFinishing());
		// Position 1 of the type spinner comes out as <Type>2</Type> in the payload, after the
		// customer number.
		String payload = sentPayload(0xd2);
		assertTrue(payload, payload.startsWith("<Name>Bakery &lt;North&gt;</Name><LayerGuid>layer-0001</LayerGuid><CustomerNumber>C-300</CustomerNumber><Type>2</Type>"));

		// the server adds it to the layer; the list's refresh downloads it
		TripleListActivity pois = openLayer(layers);
		// Item 22 on the POI list asks for a new download. The wait ends when a third POI, the one
		// just sent, is listed.
		pois.onOptionsItemSelected(menuOf(pois).findItem(22));
		ListView list = (ListView) pois.findViewById(android.R.id.list);
		waitFor(() -> list.getAdapter().getCount() == 3);
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < 3; i++)
			names.add(((org.me.mirstrack.Objects.POI) list.getAdapter().getItem(i)).getName());
		assertTrue(names.toString(), names.contains("Bakery <North>"));
	}

	@Test
	public void poiTypeFilterIsKeptAndChangedFromTheList() throws Exception {
		// the user showed only plain POIs the last time: the customers are hidden from the start
		RuntimeEnvironment.getApplication().getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE).edit()
				.putInt(AppConfiguration.PoiTypesToDisplayMask_TypeString, AppConfiguration.POIType_POI).commit();
		startWithFix();
		PoiLayersListActivity layers = openPoisScreen();
		ListView layerList = (ListView) ((ViewGroup) layers.findViewById(android.R.id.content)).getChildAt(0);
		layerList.performItemClick(null, 0, 0);
		TripleListActivity pois = open(shadowOf(layers).getNextStartedActivity());
		ListView list = (ListView) pois.findViewById(android.R.id.list);
		// With only the plain-POI bit in the mask, both customers in the layer are hidden, so the
		// list opens empty.
		assertEquals(0, list.getAdapter().getCount());

		// POI type: customers too
		pois.onOptionsItemSelected(menuOf(pois).findItem(43));
		AlertDialog types = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		// Item 1 of the type dialog is toggled and the positive button applies it. The list
		// reloads, and the stored mask becomes the OR of the POI and Customer bits.
		shadowOf(types).clickOnItem(1);
		types.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> list.getAdapter().getCount() == 2);
		assertEquals(AppConfiguration.POIType_POI | AppConfiguration.POIType_Customer, RuntimeEnvironment.getApplication()
				.getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE).getInt(AppConfiguration.PoiTypesToDisplayMask_TypeString, 0));
	}
}
