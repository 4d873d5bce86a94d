/*
 * Builds an editable order form in code from the static OrderToReport fields and copies the edits
 * back before sending. The order is serialised into an XML fragment that has no root element.
 * Sending and the orders-history request each run on a worker thread that sets
 * m_IsSuccessfullySent and then posts a Runnable to m_Handler. That Runnable closes the progress
 * dialog and acts on the flag on the UI thread. A failed send leaves the screen open with the
 * typed values kept in OrderToReport.
 */
package org.me.mirstrack;

import java.util.Date;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import org.me.mirstrack.NetworkConnection.ServerUpdater;
import org.me.mirstrack.Objects.CatalogCategory;
import org.me.mirstrack.Objects.CatalogItemToSend;
import org.me.mirstrack.Objects.OrderToReport;

/**
 * Customer order for the customer chosen in the POI list (OrderToReport). The items are picked through
 * TableActivity SelectedCatalogItemsOrders; Send queues a CustomerOrder entry and returns RESULT_OK.
 */
public class OrderReportActivity extends AppCompatBaseActivity
{
	/**
	 * Request codes passed to startActivityForResult for the catalog table and the orders-history
	 * list.
	 */
	private static final int RequestCode_CatalogItems = 1;
	private static final int RequestCode_OrdersHistory = 2;

	/**
	 * The Handler is created with the activity on the main thread, so the Runnables posted from
	 * the worker threads run there.
	 */
	private final Handler m_Handler = new Handler();
	private ProgressDialog m_ProgressDialog;
	/**
	 * Written by whichever worker thread ran last and read by the Runnable it posts; the send flow
	 * and the history flow share it.
	 */
	private boolean m_IsSuccessfullySent;

	private EditText m_Number, m_ContactName, m_Phone, m_Address, m_Notes;
	/**
	 * One slot for each configured user-data field. A slot stays null when its label is empty, and
	 * readFields then leaves the matching OrderToReport.DataN untouched.
	 */
	private EditText[] m_Data = new EditText[5];

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setTitle(getString(R.string.Orders) + " - " + OrderToReport.CustomerName);

		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		m_Number = addField(layout, getString(R.string.OrderNumber), OrderToReport.Number);
		m_ContactName = addField(layout, getString(R.string.ContactName), OrderToReport.ContactName);
		m_Phone = addField(layout, getString(R.string.CoordinationPhone), OrderToReport.CoordinationPhone);
		m_Address = addField(layout, getString(R.string.Address), OrderToReport.Address);
		m_Notes = addField(layout, getString(R.string.Notes), OrderToReport.Notes);
		// labels and values are index-aligned, so slot i pairs OrderUserData(i+1)Label with
		// OrderToReport.Data(i+1).
		String[] labels = {AppConfiguration.OrderUserData1Label, AppConfiguration.OrderUserData2Label, AppConfiguration.OrderUserData3Label,
				AppConfiguration.OrderUserData4Label, AppConfiguration.OrderUserData5Label};
		String[] values = {OrderToReport.Data1, OrderToReport.Data2, OrderToReport.Data3, OrderToReport.Data4, OrderToReport.Data5};
		for (int i = 0; i < 5; i++)
			if (labels[i] != null && labels[i].length() > 0)
				m_Data[i] = addField(layout, labels[i], values[i]);

		ScrollView scrollView = new ScrollView(this);
		scrollView.addView(layout);
		setContentView(scrollView);
	}

	/**
	 * Adds a caption above an EditText prefilled with the current value, and returns the EditText
	 * so its text can be read back later.
	 */
	private EditText addField(LinearLayout layout, String label, String value)
	{
		TextView tv = new TextView(this);
		tv.setText(label);
		layout.addView(tv);
		EditText et = new EditText(this);
		et.setText(value);
		layout.addView(et);
		return et;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// IDs and orders differ: ID 1 has order 1, ID 2 (Send) has order 2 and ID 3 has order 3.
		// The menu therefore shows Catalog items, Send, Orders history, while
		// onOptionsItemSelected dispatches on the IDs.
		menu.add(0, 1, 1, R.string.CatalogItems).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		menu.add(0, 3, 3, R.string.OrdersHistory).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		menu.add(0, 2, 2, R.string.Send).setIcon(R.drawable.send_32).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if (item.getItemId() == 1)
		{
			Intent intent = new Intent(this, TableActivity.class);
			intent.putExtra("ObjectType", "SelectedCatalogItemsOrders");
			startActivityForResult(intent, RequestCode_CatalogItems);
			return true;
		}
		if (item.getItemId() == 3)
		{
			requestOrdersHistory();
			return true;
		}
		if (item.getItemId() == 2)
		{
			// The fields are saved to OrderToReport before the empty-items check, so typed text
			// survives even when the send is refused.
			readFields();
			if (OrderToReport.CatalogItems.size() == 0)
			{
				Toast.makeText(this, R.string.SelectCatalogItem, Toast.LENGTH_LONG).show();
				return true;
			}
			send();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Copies every visible field back to the static OrderToReport, which is what createOrderXML
	 * reads.
	 */
	private void readFields()
	{
		OrderToReport.Number = m_Number.getText().toString();
		OrderToReport.ContactName = m_ContactName.getText().toString();
		OrderToReport.CoordinationPhone = m_Phone.getText().toString();
		OrderToReport.Address = m_Address.getText().toString();
		OrderToReport.Notes = m_Notes.getText().toString();
		if (m_Data[0] != null) OrderToReport.Data1 = m_Data[0].getText().toString();
		if (m_Data[1] != null) OrderToReport.Data2 = m_Data[1].getText().toString();
		if (m_Data[2] != null) OrderToReport.Data3 = m_Data[2].getText().toString();
		if (m_Data[3] != null) OrderToReport.Data4 = m_Data[3].getText().toString();
		if (m_Data[4] != null) OrderToReport.Data5 = m_Data[4].getText().toString();
	}

	/**
	 * htmlEncode escapes markup characters and null becomes an empty element. For example,
	 * tag("Notes", "A&B") gives <Notes>A&amp;B</Notes>.
	 */
	private static String tag(String name, String value)
	{
		return "<" + name + ">" + android.text.TextUtils.htmlEncode(value == null ? "" : value) + "</" + name + ">";
	}

	/**
	 * Header elements come first in a fixed order, then one CatItemN element per picked item.
	 * Priority is turned into text by string concatenation.
	 */
	private String createOrderXML()
	{
		StringBuilder sb = new StringBuilder();
		sb.append(tag("CustomerGuid", OrderToReport.CustomerGuid));
		sb.append(tag("OrderNumber", OrderToReport.Number));
		sb.append(tag("ContactName", OrderToReport.ContactName));
		sb.append(tag("CoordinationPhone", OrderToReport.CoordinationPhone));
		sb.append(tag("Address", OrderToReport.Address));
		sb.append(tag("Notes", OrderToReport.Notes));
		sb.append(tag("PaymentTerms", OrderToReport.PaymentTerms));
		sb.append(tag("Priority", "" + OrderToReport.Priority));
		sb.append(tag("Data1", OrderToReport.Data1)).append(tag("Data2", OrderToReport.Data2)).append(tag("Data3", OrderToReport.Data3))
			.append(tag("Data4", OrderToReport.Data4)).append(tag("Data5", OrderToReport.Data5));
		// the items as the code sends a task's items (TaskToReport.getCatalogItemsAsXML)
		int i = 0;
		for (CatalogItemToSend item : OrderToReport.CatalogItems)
		{
			// Items are numbered CatItem0, CatItem1 and so on. i is incremented only in the
			// closing tag, so each opening and closing tag share the same number.
			sb.append("<CatItem").append(i).append(">");
			sb.append(tag("Guid", String.valueOf(item.getGUID())));
			// The quantity is cast to float and formatted with the US locale, which always gives a
			// dot and six decimals. For example, 2.0 becomes 2.000000.
			sb.append("<Quantity>").append(String.format(java.util.Locale.US, "%f", (float) item.getQuantity())).append("</Quantity>");
			sb.append(tag("CatalogNumber", String.valueOf(item.getCatalogNumber())));
			// The price, discount and category code are appended as raw text without going through
			// tag().
			sb.append("<Price>").append(item.getPrice()).append("</Price>");
			// The category code element is written only when the category exists in the database
			// and has a code.
			CatalogCategory category = AppConfiguration.DB.getCatalogCategoryByID(item.getCategoryID());
			if (category != null && category.getCode() != null)
				sb.append("<CatalogCategoryCode>").append(category.getCode()).append("</CatalogCategoryCode>");
			sb.append("<Discount>").append(item.getDiscount()).append("</Discount>");
			sb.append("<Billable>").append(item.getIsBillable() ? 1 : 0).append("</Billable>");
			sb.append(tag("Data", String.valueOf(item.getData())));
			sb.append("</CatItem").append(i++).append(">");
		}
		return sb.toString();
	}

	/**
	 * The XML is built on the UI thread just after readFields, before the worker thread starts.
	 */
	private void send()
	{
		final String xml = createOrderXML();
		new Thread()
		{
			@Override
			public void run()
			{
				// From server protocol 12 on, the order is stored in the local outbox and handed
				// to the sync service. The row is inserted first to get its ID, and
				// updateOutboxRowDisplayRows then stores the XML and the display texts on that
				// row. Success is set without any network result; older protocols take the flag
				// from SendReport.
				if (AppConfiguration.ServerProtocol >= 12)
				{
					long id = AppConfiguration.DB.insertOutboxRow("", "", "", "", "", ServerUpdater.SDF.format(new Date()), ServerUpdater.eEntryType.CustomerOrder, AppConfiguration.EmployeeGuid);
					AppConfiguration.DB.updateOutboxRowDisplayRows(xml, id, Utils.getEntryTypeString(ServerUpdater.eEntryType.CustomerOrder, OrderReportActivity.this), OrderToReport.CustomerName, Utils.ConvertDateToString(new Date()));
					ServerUpdater.runSyncService();
					m_IsSuccessfullySent = true;
				}
				else
					m_IsSuccessfullySent = ServerUpdater.SendReport(ServerUpdater.eEntryType.CustomerOrder, xml, 0, true, false, true);
				m_Handler.post(m_UpdateUIAfterSend);
			}
		}.start();
		// The dialog is shown after the thread starts, which is why m_UpdateUIAfterSend checks
		// that it exists and is showing before dismissing it.
		m_ProgressDialog = ProgressDialog.show(this, getResources().getString(R.string.PleaseWait), getResources().getString(R.string.SendingData), true);
	}

	/** The customer's earlier orders (RequestOrderHistory); their items can be added to this order. */
	private void requestOrdersHistory()
	{
		// Only the customer GUID is sent. On success the history list screen is opened, and its
		// result comes back under RequestCode_OrdersHistory.
		new Thread()
		{
			@Override
			public void run()
			{
				m_IsSuccessfullySent = ServerUpdater.SendReport(ServerUpdater.eEntryType.RequestOrderHistory,
						tag("CustomerGuid", OrderToReport.CustomerGuid), 0, false, true, true);
				m_Handler.post(m_UpdateUIAfterOrdersHistory);
			}
		}.start();
		m_ProgressDialog = ProgressDialog.show(this, getResources().getString(R.string.PleaseWait), getResources().getString(R.string.LoadingData), true);
	}

	final Runnable m_UpdateUIAfterOrdersHistory = new Runnable()
	{
		public void run()
		{
			// Dismisses the progress dialog that requestOrdersHistory opened just before this
			// Runnable could run.
			m_ProgressDialog.dismiss();
			if (m_IsSuccessfullySent)
				startActivityForResult(new Intent(OrderReportActivity.this, OrdersHistoryListActivity.class), RequestCode_OrdersHistory);
			else
				Toast.makeText(OrderReportActivity.this, R.string.ConnectionFailed, Toast.LENGTH_LONG).show();
		}
	};

	final Runnable m_UpdateUIAfterSend = new Runnable()
	{
		public void run()
		{
			// OrderToReport.init() is called only after a successful send, before RESULT_OK and
			// finish(). A failure returns early with the order data still in place.
			if (m_ProgressDialog != null && m_ProgressDialog.isShowing())
				m_ProgressDialog.dismiss();
			if (!m_IsSuccessfullySent)
			{
				Toast.makeText(OrderReportActivity.this, R.string.ConnectionFailed, Toast.LENGTH_LONG).show();
				return;
			}
			Toast.makeText(OrderReportActivity.this, R.string.EntryWillBeSentSoon, Toast.LENGTH_LONG).show();
			OrderToReport.init();
			setResult(RESULT_OK);
			finish();
		}
	};
}
