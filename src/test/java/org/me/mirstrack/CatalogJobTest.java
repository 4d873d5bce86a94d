package org.me.mirstrack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.me.mirstrack.OrdersJobTest.click;
import static org.me.mirstrack.OrdersJobTest.editTexts;
import static org.me.mirstrack.OrdersJobTest.list;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.me.mirstrack.Objects.CatalogItem;

/** The catalog from the main menu: the private catalog's categories, items and search. */
public class CatalogJobTest extends AppTestBase {

	@Test
	public void theCatalogShowsThePrivateCatalogAsDownloaded() throws Exception {
		startApp();
		tapMenu(grid, R.string.Catalog);
		TripleListActivity catalog = open(grid, TripleListActivity.class);
		// the device keeps a private stock (of the gasket), so only its category is shown
		assertEquals("[Parts]", texts(list(catalog)));
		click(list(catalog), 0);
		waitFor(() -> list(catalog).getAdapter().getItem(0) instanceof CatalogItem);
		assertEquals("[Gasket G-7]", texts(list(catalog)));
		click(list(catalog), 0);
		AddCatalogItemActivity item = open(catalog, AddCatalogItemActivity.class);
		assertEquals("Catalog", item.getIntent().getStringExtra("ObjectType"));
		assertTrue(editTexts(item).isEmpty());
		assertTrue(firstText(item).getText().toString().endsWith(": 2.5"));
	}

	@Test
	public void theSearchLooksInThePrivateStockAndOpensASingleHit() throws Exception {
		startApp();
		tapMenu(grid, R.string.Catalog);
		TripleListActivity catalog = open(grid, TripleListActivity.class);
		android.widget.EditText search = (android.widget.EditText) catalog.findViewById(R.id.edit);
		// the water meter is in the catalog but not in the private stock
		search.setText("Meter");
		catalog.findViewById(R.id.button_search).performClick();
		waitFor(() -> catalog.getTitle().toString().equals(catalog.getString(R.string.CatalogItems)));
		assertEquals("[]", texts(list(catalog)));
		assertEquals(null, shadowOf(catalog).getNextStartedActivity());
		search.setText("GAS");
		catalog.findViewById(R.id.button_search).performClick();
		open(catalog, AddCatalogItemActivity.class);
		assertEquals("item-0002", AppConfiguration.SelectedCatalogItemToSend.getGUID());
		// back leaves the search for the categories again
		catalog.onKeyDown(android.view.KeyEvent.KEYCODE_BACK, new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_BACK));
		waitFor(() -> texts(list(catalog)).equals("[Parts]"));
	}

	private static TextView firstText(android.app.Activity a) {
		android.view.ViewGroup layout = (android.view.ViewGroup) ((android.view.ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
		return (TextView) layout.getChildAt(0);
	}

	/** The rows as the list shows them: each row's text lines joined by spaces. */
	static String texts(ListView lv) {
		StringBuilder sb = new StringBuilder("[");
		for (int i = 0; i < lv.getAdapter().getCount(); i++) {
			View row = lv.getAdapter().getView(i, null, lv);
			StringBuilder r = new StringBuilder();
			for (int id : new int[] { R.id.toptext, R.id.middletext, R.id.bottomtext }) {
				TextView t = (TextView) row.findViewById(id);
				if (t != null && t.getText().length() > 0)
					r.append(r.length() > 0 ? " " : "").append(t.getText());
			}
			sb.append(i > 0 ? ", " : "").append(r);
		}
		return sb.append("]").toString();
	}
}
