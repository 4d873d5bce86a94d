/*
 * Builds the quantity form in code for the item held in
 * AppConfiguration.SelectedCatalogItemToSend. On OK it parses the quantity and discount, computes
 * the net amount and wraps them in a new CatalogItemToSend. It then stores that item in the list
 * or form field chosen by the ObjectType extra. The caller must set SelectedCatalogItemToSend
 * before starting the screen; afterwards that static holds the priced item.
 */
package org.me.mirstrack;

import android.os.Bundle;
import android.text.InputType;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import org.me.mirstrack.Objects.CatalogItemToSend;
import org.me.mirstrack.Objects.OrderToReport;
import org.me.mirstrack.Objects.TaskToReport;

/**
 * Quantity (and discount) for AppConfiguration.SelectedCatalogItemToSend. "ObjectType" tells where the
 * item goes: TasksNew/TasksEdit → TaskToReport.CatalogItems, OrdersNew/OrdersEdit →
 * OrderToReport.CatalogItems (Edit replaces the row "ItemPosition"), Form/DynamicCatalogItem → the
 * current form field; Catalog only shows the item. RESULT_OK when the item was taken.
 */
public class AddCatalogItemActivity extends AppCompatBaseActivity
{
	/**
	 * Read once in onCreate. Null when the extra is missing: it is then handled like a non-Catalog
	 * type but matches no list, so the item reaches only the current form field, if one is set.
	 */
	private String m_ObjectType;
	/**
	 * Created only for non-Catalog types; in Catalog mode the OK entry that reads it is not added.
	 */
	private EditText m_EditQuantity;
	/**
	 * Created only for types starting with "Orders"; for the others it stays null and the discount
	 * stays 0.
	 */
	private EditText m_EditDiscount;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setTitle(R.string.CatalogItemQuantity);
		m_ObjectType = getIntent().getStringExtra("ObjectType");
		CatalogItemToSend item = AppConfiguration.SelectedCatalogItemToSend;

		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		TextView name = new TextView(this);
		name.setText(item.getName() + "\n" + getString(R.string.CatNum) + ": " + item.getCatalogNumber() + "\n" + getString(R.string.Price) + ": " + item.getPrice());
		layout.addView(name);

		// Catalog is view-only: no inputs here and no OK entry in onCreateOptionsMenu.
		if (!"Catalog".equals(m_ObjectType))
		{
			m_EditQuantity = new EditText(this);
			m_EditQuantity.setHint(R.string.Qty);
			m_EditQuantity.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
			// A quantity above zero is prefilled, as when editing an existing row; zero leaves the
			// field empty so the hint shows.
			if (item.getQuantity() > 0)
				m_EditQuantity.setText("" + item.getQuantity());
			layout.addView(m_EditQuantity);
			if (m_ObjectType != null && m_ObjectType.startsWith("Orders"))
			{
				m_EditDiscount = new EditText(this);
				m_EditDiscount.setHint(R.string.Discount);
				m_EditDiscount.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
				if (item.getDiscount() > 0)
					m_EditDiscount.setText("" + item.getDiscount());
				layout.addView(m_EditDiscount);
			}
		}
		setContentView(layout);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Same check as in onCreate, so OK appears only where the quantity field exists.
		if (!"Catalog".equals(m_ObjectType))
			menu.add(0, 1, 1, R.string.OK).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem)
	{
		if (menuItem.getItemId() != 1)
			return super.onOptionsItemSelected(menuItem);

		double quantity;
		double discount = 0;
		try
		{
			// Empty text also throws NumberFormatException, which ends in the "fill all fields"
			// toast below.
			quantity = Double.parseDouble(m_EditQuantity.getText().toString());
			// An empty discount is allowed and stays 0. A malformed one lands in the catch, which
			// zeroes the quantity and so rejects the whole entry.
			if (m_EditDiscount != null && m_EditDiscount.getText().length() > 0)
				discount = Double.parseDouble(m_EditDiscount.getText().toString());
		}
		catch (NumberFormatException e)
		{
			quantity = 0;
		}
		// Zero and negative quantities are refused, and the screen stays open for correction.
		if (quantity <= 0)
		{
			Toast.makeText(this, R.string.PleaseFillAllTheFields, Toast.LENGTH_LONG).show();
			return true;
		}

		CatalogItemToSend selected = AppConfiguration.SelectedCatalogItemToSend;
		// Price less the discount percentage, times quantity: price 50, discount 10, quantity 3
		// gives (50 - 5) * 3 = 135.
		double neto = (selected.getPrice() - selected.getPrice() * discount / 100) * quantity;
		CatalogItemToSend item = new CatalogItemToSend(selected, selected.getData(), quantity, discount, selected.getIsBillable(), selected.getBillableComboBoxValue(), neto, 0.0, 0.0);
		item.setCategoryGuid(selected.getCategoryGuid());

		// Index of the row to replace, as a string; absent for a new row.
		String position = getIntent().getStringExtra("ItemPosition");
		if ("TasksNew".equals(m_ObjectType) || "TasksEdit".equals(m_ObjectType))
			putItem(TaskToReport.CatalogItems, item, position);
		else if ("OrdersNew".equals(m_ObjectType) || "OrdersEdit".equals(m_ObjectType))
			putItem(OrderToReport.CatalogItems, item, position);
		else if (AppConfiguration.CurrentFormFieldToSend != null)
		{
			// as a saved form reads it back: Value the item's GUID, the catalog item its name and GUID
			AppConfiguration.CurrentFormFieldToSend.setValue(item.getGUID());
			AppConfiguration.CurrentFormFieldToSend.setCatalogItem(item.getName(), item.getGUID());
		}
		// The shared selection now holds the priced item, in every destination case including the
		// form field.
		AppConfiguration.SelectedCatalogItemToSend = item;

		setResult(RESULT_OK);
		finish();
		return true;
	}

	/**
	 * Replaces the row at position when it lies inside the list, otherwise appends: position "5"
	 * in a 3-item list appends. A non-numeric position throws NumberFormatException.
	 */
	private void putItem(java.util.ArrayList<CatalogItemToSend> items, CatalogItemToSend item, String position)
	{
		if (position != null && Integer.parseInt(position) < items.size())
			items.set(Integer.parseInt(position), item);
		else
			items.add(item);
	}
}
