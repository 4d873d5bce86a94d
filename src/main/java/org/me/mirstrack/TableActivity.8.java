package org.me.mirstrack;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.ActivityCompat;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;
import java.util.ArrayList;
import org.me.mirstrack.Objects.CatalogItemToSend;

public class TableActivity extends AppCompatBaseActivity implements ActivityCompat.OnRequestPermissionsResultCallback {

	public enum eObjectType{
		MD,
		Tasks,
		TasksOthers,
		GPSData,
		CatalogItemsTasks,
		CatalogItemsOrders,
		SelectedCatalogItemsTasks,
		SelectedCatalogItemsOrders,
		CustomerDetails,
		TaskAdditionalInfo,
		Catalog,
		TasksUnassigned,
		WorkOrder,
		BidInfo,
		TaskForWorkOrder,
	}

	private int m_SelectedItemPosition;

	private ArrayList<CatalogItemToSend> m_CurrSelectedCatalogItems;
	private eObjectType m_ObjectType;

	private void buildRowParameters(String rowText, int color) {
		TableLayout tl = findViewById(R.id.tableLayout);
		TableRow row = new TableRow(this);
		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		row.setLayoutParams(params);
		TextView textViewName = new TextView(this);

		// GPS data always keeps default alignment; in RTL mode, text that does not start with an
		// RTL character is right-aligned.
		if (m_ObjectType == eObjectType.GPSData || !AppConfiguration.isRTL()) {
			textViewName.setPadding(10, 5, 20, 5);
		} else {
			if (!AppConfiguration.isFirstCharRTL(rowText)) {
				textViewName.setGravity(Gravity.RIGHT);
			}
			textViewName.setPadding(10, 5, 20, 5);
		}
		textViewName.setText(rowText);
		// Full display width, so right gravity reaches the screen edge.
		textViewName.setWidth(getWindowManager().getDefaultDisplay().getWidth());
		if (Utils.isXLargeScreen()) {
			textViewName.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 30);
		} else {
			textViewName.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
		}
		textViewName.setTextColor(color);
		row.addView(textViewName);// Adding textView to tablerow.

		tl.addView(row); // Adding tablerow to tablelayout
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Only the first back press acts; on TaskAdditionalInfo it steps one level up the
		// additional-info path before closing.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			if(m_ObjectType == eObjectType.TaskAdditionalInfo)
			{
				AppConfiguration.AdditionalInfoXMLXPathPosition--;
				if(AppConfiguration.AdditionalInfoXMLXPath.contains("|"))
				{
					// Drops the last "|" segment, e.g. "A|B|C" becomes "A|B"; a path without "|"
					// is left as is while the position is still decremented.
					AppConfiguration.AdditionalInfoXMLXPath  = AppConfiguration.AdditionalInfoXMLXPath.substring(0,AppConfiguration.AdditionalInfoXMLXPath.lastIndexOf("|"));
				}
			}
			setResult(0);
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Request codes match those passed to startActivityForResult; any unlisted code cancels
		// and closes this screen.
		switch (requestCode) {
		// A positive result is passed up and closes this screen too; anything else redraws the
		// table.
		case 4:
			if (resultCode== Activity.RESULT_OK){
				setResult(Activity.RESULT_OK);
				finish();
			}
			else{
				buildTableParameters(true);
			}
			break;
		case 1:
			break;
		case 3://Edit Catalog Item
		case 2:
			buildTableParameters(false);
			break;
		case 5:
			buildTableParameters(true);
			break;
		case 6:
			break;
		case 7:
			if (resultCode== Activity.RESULT_OK){
				setResult(Activity.RESULT_OK);
				finish();
			}
			break;
		// The extra tells the caller to drop the selected task from its list.
		case 8:
			if (resultCode== Activity.RESULT_OK){
				Intent in = new Intent();
				in.putExtra("NeedToRemoveSelectedTask",true);
				setResult(Activity.RESULT_OK, in);
				finish();
			}
			break;
		default:
			setResult(0);//cancel
			finish();
			break;
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		super.onContextItemSelected(item);
		switch (item.getGroupId()) {
		case 2://Delete
			// The item id is the row's index in m_CurrSelectedCatalogItems, kept for the delete
			// dialog.
			m_SelectedItemPosition = item.getItemId();
			showAlertDeleteDialog();
			break;
		case 3: // Update
			// The chosen item is copied into shared AppConfiguration state, which is how the edit
			// screen receives it.
			AppConfiguration.SelectedCatalogItemToSend = new CatalogItemToSend(m_CurrSelectedCatalogItems.get(item.getItemId()), m_CurrSelectedCatalogItems.get(item.getItemId()).getData(), m_CurrSelectedCatalogItems.get(item.getItemId()).getQuantity(), 
					m_CurrSelectedCatalogItems.get(item.getItemId()).getDiscount(), m_CurrSelectedCatalogItems.get(item.getItemId()).getIsBillable(), m_CurrSelectedCatalogItems.get(item.getItemId()).getBillableComboBoxValue(), m_CurrSelectedCatalogItems.get(item.getItemId()).getNetoPriceIncludingQuantity(), 0.0, 0.0);
			AppConfiguration.SelectedCatalogItemToSend.setCategoryGuid(m_CurrSelectedCatalogItems.get(item.getItemId()).getCategoryGuid());
			Intent newIntent = new Intent(TableActivity.this, AddCatalogItemActivity.class);
			if(m_ObjectType.equals(eObjectType.SelectedCatalogItemsTasks))
			{
				newIntent.putExtra("ObjectType","TasksEdit");
			}
			else if(m_ObjectType.equals(eObjectType.Catalog))
			{
				newIntent.putExtra("ObjectType","TasksEdit");
			}
			else
			{
				newIntent.putExtra("ObjectType","OrdersEdit");
			}
			//Group3ID = Update Selected Item
			newIntent.putExtra("ItemPosition", ""+item.getItemId());
			// Request code 3 makes onActivityResult redraw the table after editing.
			TableActivity.this.startActivityForResult(newIntent, 3);
			break;
		}
		return true;
	}

	/**
	 * Show alert dialog
	 */
	private void showAlertDeleteDialog() 
	{
		AlertDialog alert = new AlertDialog.Builder(this).create();
		alert.setTitle(getString(R.string.Attention));
		alert.setMessage(getString(R.string.AreYouSureYouWantToDeleteThisItem));
		alert.setIcon(R.drawable.info);
		alert.setButton(getString(R.string.OK), new DialogInterface.OnClickListener() 
		{
			@Override
			public void onClick(DialogInterface dialog, int which) 
			{
				// Runs only on OK; the stored index must still point into the list, and later
				// items shift down by one.
				m_CurrSelectedCatalogItems.remove(m_SelectedItemPosition);
				Toast.makeText(TableActivity.this, R.string.ItemDeleted, Toast.LENGTH_LONG).show();		
				buildTableParameters(false);	
			}
		});
		alert.setButton2(getString(R.string.Cancel), new DialogInterface.OnClickListener() 
		{
			@Override
			public void onClick(DialogInterface dialog, int which) 
			{
			}
		});
		alert.show();
	}

}
