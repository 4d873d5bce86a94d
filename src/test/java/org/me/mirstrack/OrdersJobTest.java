/*
 * Follows a customer order from the main menu through the customer list, the order screen, the
 * selected items table and the catalog to the server, under Robolectric with the stub server. The
 * order under construction lives in the static fields of OrderToReport, which the tests read
 * directly. Screens are opened with open and closed with returnTo, which hands each child's result
 * back to its parent as the framework would. list, click, editTexts and rows read and drive views
 * by their place in the layout; CatalogJobTest and other job tests reuse them.
 */
package org.me.mirstrack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.me.mirstrack.Objects.OrderToReport;

/**
 * Customer orders: main menu → customer (PoiLayersListActivity → POI list) → order screen →
 * selected items → catalog → quantity → send through the outbox; the order history.
 */
public class OrdersJobTest extends AppTestBase {

	@Test
	public void anOrderForACustomerReachesTheServerThroughTheOutbox() throws Exception {
		OrderReportActivity order = openOrderForFirstCustomer();
		assertEquals("Harbour Town,Main Street,1", OrderToReport.Address);
		// A quantity of 3 at a unit price of 2.5 gives the row total 7.5.
		TableActivity selected = addGasket(order, "3");
		assertEquals("Gasket|G-7|7.5|", rows(selected).get(0));
		selected.findViewById(R.id.finish).performClick();

		// Menu item 2 sends the order, and the screen finishes once it is handed to the outbox.
		shadowOf(order).clickMenuItem(2);
		waitFor(order::isFinishing);
		String payload = sentPayload(0x32);
		assertTrue(payload, payload.startsWith("<CustomerGuid>poi-0001</CustomerGuid>"));
		assertTrue(payload, payload.contains("<CoordinationPhone>5550100</CoordinationPhone>"));
		// The quantity goes out with six decimals, as 3.000000.
		assertTrue(payload, payload.contains("<CatItem0><Guid>item-0002</Guid><Quantity>3.000000</Quantity><CatalogNumber>G-7</CatalogNumber>"
				+ "<Price>2.5</Price><CatalogCategoryCode>P</CatalogCategoryCode><Discount>0.0</Discount><Billable>1</Billable>"));
		// Sending clears the selected items.
		assertTrue(OrderToReport.CatalogItems.isEmpty());
	}

	/** Each Add opens the catalog at its top categories, so that the items of two categories are reached by browsing. */
	@Test
	public void eachAddBrowsesTheCatalogFromItsTopCategories() throws Exception {
		OrderReportActivity order = openOrderForFirstCustomer();
		// the private stock holds water meters too, as a catalog download would keep it
		AppConfiguration.DB.updateCatalogItemRow("item-0001", 4);
		org.me.mirstrack.Objects.ObjectsParser.parseCatalogItemsToDB();
		// Menu item 1 opens the selected items; since they are empty, the catalog opens by itself
		// for the first pick.
		shadowOf(order).clickMenuItem(1);
		TableActivity selected = open(order, TableActivity.class);
		for (String[] pick : new String[][] { { "Parts", "Gasket G-7" }, { "Meters", "Water meter WM-1" } }) {
			if (pick[0].equals("Meters"))
				shadowOf(selected).clickMenuItem(21); // Add
			TripleListActivity catalog = open(selected, TripleListActivity.class);
			clickRow(catalog, pick[0]);
			// Clicking a category loads its items asynchronously, so the test waits until the
			// first row is a CatalogItem.
			waitFor(() -> list(catalog).getAdapter().getItem(0) instanceof org.me.mirstrack.Objects.CatalogItem);
			clickRow(catalog, pick[1]);
			AddCatalogItemActivity add = open(catalog, AddCatalogItemActivity.class);
			editTexts(add).get(0).setText("1");
			shadowOf(add).clickMenuItem(1);
			returnTo(catalog, add);
			returnTo(selected, catalog);
		}
		selected.findViewById(R.id.finish).performClick();
		shadowOf(order).clickMenuItem(2);
		waitFor(order::isFinishing);
		String payload = sentPayload(0x32);
		// Items are numbered in the order they were added: the gasket is CatItem0 and the meter
		// CatItem1.
		assertTrue(payload, payload.contains("<CatItem0><Guid>item-0002</Guid>") && payload.contains("<CatItem1><Guid>item-0001</Guid>"));
	}

	/** Taps the catalog row that shows this text. */
	private static void clickRow(Activity a, String text) {
		// CatalogJobTest.texts gives the rows' texts as one bracketed list; the brackets are
		// stripped and the text is split on ", " to get one entry per row.
		List<String> rows = java.util.Arrays.asList(CatalogJobTest.texts(list(a)).replaceAll("^\\[|\\]$", "").split(", "));
		assertTrue(text + " in " + rows, rows.contains(text));
		click(list(a), rows.indexOf(text));
	}

	@Test
	public void selectedItemsAreEditedAndRemovedAndAnEmptyOrderIsNotSent() throws Exception {
		OrderReportActivity order = openOrderForFirstCustomer();
		TableActivity selected = addGasket(order, "3");

		// edit: a quantity of 0 is refused; 4 at 10% replaces the line instead of adding one
		RoboMenuItem edit = new RoboMenuItem(0);
		edit.setGroupId(3);
		// Context group 3 opens the line for editing.
		selected.onContextItemSelected(edit);
		AddCatalogItemActivity add = open(selected, AddCatalogItemActivity.class);
		assertEquals("OrdersEdit", add.getIntent().getStringExtra("ObjectType"));
		List<EditText> fields = editTexts(add);
		// A quantity of 0 is refused, so the edit screen stays open.
		fields.get(0).setText("0");
		shadowOf(add).clickMenuItem(1);
		assertFalse(add.isFinishing());
		fields.get(0).setText("4");
		fields.get(1).setText("10");
		shadowOf(add).clickMenuItem(1);
		returnTo(selected, add);
		assertEquals(1, OrderToReport.CatalogItems.size());
		// 4 × 2.5 = 10, and 10% off gives 9.0.
		assertEquals("Gasket|G-7|9.0|", rows(selected).get(0));

		// remove, after the confirmation
		RoboMenuItem delete = new RoboMenuItem(0);
		// Context group 2 asks to remove the line.
		delete.setGroupId(2);
		selected.onContextItemSelected(delete);
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(OrderToReport.CatalogItems.isEmpty());
		selected.findViewById(R.id.finish).performClick();

		shadowOf(order).clickMenuItem(2);
		// An empty order is not sent: a toast asks for an item, the screen stays open and no 0x32
		// report reaches the server.
		assertEquals(order.getString(R.string.SelectCatalogItem), ShadowToast.getTextOfLatestToast());
		assertFalse(order.isFinishing());
		assertTrue(server.reportsOfType(0x32).isEmpty());
	}

	@Test
	public void theOrderHistoryAddsAnEarlierOrdersItems() throws Exception {
		OrderReportActivity order = openOrderForFirstCustomer();
		shadowOf(order).clickMenuItem(3);
		OrdersHistoryListActivity history = open(order, OrdersHistoryListActivity.class);
		// Opening the history asks the server for this customer's orders with a 0xf2 report.
		assertEquals("<CustomerGuid>poi-0001</CustomerGuid>", server.reportsOfType(0xf2).get(0).payload);
		ListView list = (ListView) history.findViewById(android.R.id.list);
		View row = list.getAdapter().getView(0, null, list);
		assertEquals(order.getString(R.string.OrderNumber) + ": 5001", ((TextView) row.findViewById(R.id.toptext)).getText().toString());
		assertEquals(order.getString(R.string.Total) + ": 240.00", ((TextView) row.findViewById(R.id.bottomtext)).getText().toString());

		list.performItemClick(row, 0, 0);
		OrdersHistoryItemsListActivity items = open(history, OrdersHistoryItemsListActivity.class);
		shadowOf(items).clickMenuItem(Menu_Add);
		returnTo(history, items);
		// Adding from the items screen also finishes the history, and the earlier order's item
		// joins the selection with its quantity of 2.
		assertTrue(history.isFinishing());
		assertEquals(1, OrderToReport.CatalogItems.size());
		assertEquals("item-0001", OrderToReport.CatalogItems.get(0).getGUID());
		assertEquals(2.0, OrderToReport.CatalogItems.get(0).getQuantity(), 0);
	}

	private static final int Menu_Add = android.view.Menu.FIRST + 1;

	/** Main menu → Orders → the first layer → the first customer (Corner Shop) → the order screen. */
	private OrderReportActivity openOrderForFirstCustomer() throws Exception {
		startApp();
		tapMenu(grid, R.string.Orders);
		PoiLayersListActivity layers = open(grid, PoiLayersListActivity.class);
		click(list(layers), 0);
		TripleListActivity pois = open(layers, TripleListActivity.class);
		// The first layer of the stub data holds two customers.
		assertEquals(2, list(pois).getAdapter().getCount());
		click(list(pois), 0);
		OrderReportActivity order = open(pois, OrderReportActivity.class);
		// Choosing a customer stores its guid in OrderToReport.
		assertEquals("poi-0001", OrderToReport.CustomerGuid);
		return order;
	}

	/** Order screen → catalog items → (empty, so the catalog opens) Parts → Gasket → quantity. */
	private TableActivity addGasket(OrderReportActivity order, String quantity) throws Exception {
		shadowOf(order).clickMenuItem(1);
		TableActivity selected = open(order, TableActivity.class);
		TripleListActivity catalog = open(selected, TripleListActivity.class);
		// The catalog opens at its categories, and row 0 is Parts.
		click(list(catalog), 0); // the Parts category: only it has private stock
		// The category's items load asynchronously; the wait ends when exactly one CatalogItem row
		// is shown.
		waitFor(() -> list(catalog).getAdapter().getCount() == 1 && list(catalog).getAdapter().getItem(0) instanceof org.me.mirstrack.Objects.CatalogItem);
		click(list(catalog), 0);
		AddCatalogItemActivity add = open(catalog, AddCatalogItemActivity.class);
		// A new line is added with ObjectType OrdersNew, while an edit uses OrdersEdit.
		assertEquals("OrdersNew", add.getIntent().getStringExtra("ObjectType"));
		editTexts(add).get(0).setText(quantity);
		// Menu item 1 confirms the quantity and finishes the add screen.
		shadowOf(add).clickMenuItem(1);
		returnTo(catalog, add);
		returnTo(selected, catalog);
		return selected;
	}

	static void returnTo(Activity parent, Activity child) {
		// The child must already be finishing; its result code and result intent are then
		// delivered to the parent, and idle runs what that triggers.
		assertTrue(child.isFinishing());
		shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
		idle();
	}

	static ListView list(Activity a) {
		View first = ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
		// Plain layouts have the list as the content view's first child, and list activities keep
		// it under android.R.id.list.
		return first instanceof ListView ? (ListView) first : (ListView) a.findViewById(android.R.id.list);
	}

	static void click(ListView lv, int pos) {
		// The row view is built with getView and clicked with id 0, which is enough for handlers
		// that use only the position.
		lv.performItemClick(lv.getAdapter().getView(pos, null, lv), pos, 0);
	}

	static List<EditText> editTexts(Activity a) {
		List<EditText> res = new ArrayList<EditText>();
		// Edit boxes are gathered depth-first in layout order, so index 0 is the first field on
		// screen.
		collect(a.findViewById(android.R.id.content), res);
		return res;
	}

	private static void collect(View v, List<EditText> res) {
		if (v instanceof EditText)
			res.add((EditText) v);
		else if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				collect(((ViewGroup) v).getChildAt(i), res);
	}

	/** The text cells of each row of a TableActivity table, joined by '|'. */
	static List<String> rows(Activity table) {
		ViewGroup tl = (ViewGroup) table.findViewById(R.id.tableLayout);
		List<String> res = new ArrayList<String>();
		// Non-text cells are skipped, and each text is followed by '|', giving rows such as
		// "Gasket|G-7|7.5|".
		for (int i = 0; i < tl.getChildCount(); i++) {
			ViewGroup row = (ViewGroup) tl.getChildAt(i);
			StringBuilder sb = new StringBuilder();
			for (int j = 0; j < row.getChildCount(); j++)
				if (row.getChildAt(j) instanceof TextView)
					sb.append(((TextView) row.getChildAt(j)).getText()).append("|");
			res.add(sb.toString());
		}
		return res;
	}
}
