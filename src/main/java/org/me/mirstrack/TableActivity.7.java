package org.me.mirstrack;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.text.util.Linkify;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnCreateContextMenuListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import org.me.mirstrack.NetworkConnection.WSProxy;
import org.me.mirstrack.Objects.CatalogItem;
import org.me.mirstrack.Objects.CatalogItemToSend;
import org.me.mirstrack.Objects.POI;
import org.me.mirstrack.Objects.PredefinedMessage;

public class TableActivity extends AppCompatBaseActivity implements ActivityCompat.OnRequestPermissionsResultCallback
{

	/**
	 * Read by downloadFile to choose between downloading and the connection-failed dialog.
	 */
	private boolean isSuccessfullySent;

	/**
	 * Constant names also appear as string extras, such as "CustomerDetails" in showWorkOrderPOI.
	 */
	public enum eObjectType { MD, Tasks, TasksOthers, GPSData, CatalogItemsTasks, CatalogItemsOrders,
		SelectedCatalogItemsTasks, SelectedCatalogItemsOrders, CustomerDetails, TaskAdditionalInfo,
		Catalog, TasksUnassigned, WorkOrder, BidInfo, TaskForWorkOrder };

	private ArrayList<PredefinedMessage> m_PredefinedMessages;
	private LayoutInflater vi;
	private double		m_TotalPrice;

	private ProgressDialog	m_ProgressDialog;
	private String			m_FileName;
	private String			m_FileURL;


	private eObjectType		m_ObjectType;

	private void showWorkOrderPOI(POI poi)
	{
		// The POI travels through the static AppConfiguration.SelectedPOI, not through the intent,
		// so it must be set before startActivity.
		AppConfiguration.SelectedPOI = poi;

		Intent menuIntent = new Intent(this, TableActivity.class);
		menuIntent.putExtra("ObjectType", "CustomerDetails");
		startActivity(menuIntent);
	}

	/**
	 * Appends a green summary row that shows m_TotalPrice rounded to 2 digits.
	 */
	private void buildTotalRowParameters()
	{
		TableRow			 	rowBottom;
		TextView 				cell;
		TableLayout 			tableView = (TableLayout)findViewById(R.id.tableLayout);

		rowBottom = new TableRow(this);
		rowBottom.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
		// In RTL the columns are reversed: total, label, then an empty filler cell.
		if (AppConfiguration.isRTL())
		{
			cell = new TextView(this);
			cell.setText(""+ Utils.roundDecimalToXDigits(m_TotalPrice, 2));
			// Column widths are 20/25/55 percent of the display width. They match the catalog rows
			// so the total lines up under the price column. For example, 1080 px gives 216, 270
			// and 594.
			cell.setWidth(getWindowManager().getDefaultDisplay().getWidth()*20/100);
			if (Utils.isXLargeScreen()) {
				cell.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 26);
				cell.setHeight(35);
			}
			else {
				cell.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
				cell.setHeight(30);
			}
			cell.setHorizontallyScrolling(true);
				cell.setTextColor(Color.BLACK);
				cell.setTypeface(null, Typeface.BOLD);
				cell.setPadding(10, 5, 5, 5);
				// Alignment follows the direction of the first character of the cell text, not the
				// layout direction.
				if (!AppConfiguration.isFirstCharRTL(cell.getText().toString()))
					cell.setGravity(Gravity.LEFT|Gravity.CENTER_VERTICAL);
				else
					cell.setGravity(Gravity.RIGHT|Gravity.CENTER_VERTICAL);
			cell.setMaxLines(1);
			cell.setBackgroundColor(Color.GREEN);
			rowBottom.addView(cell);

			cell = new TextView(this);
			cell.setText(R.string.Total);
			cell.setWidth(getWindowManager().getDefaultDisplay().getWidth()*25/100);
				if (Utils.isXLargeScreen()) {
					cell.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 26);
					cell.setHeight(35);
				}
				else {
					cell.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
					cell.setHeight(30);
				}
				cell.setHorizontallyScrolling(true);
				cell.setTextColor(Color.BLACK);
				cell.setTypeface(null, Typeface.BOLD);
				cell.setPadding(5, 5, 5, 5);
				if (!AppConfiguration.isFirstCharRTL(cell.getText().toString()))
					cell.setGravity(Gravity.RIGHT|Gravity.CENTER_VERTICAL);
				else
					cell.setGravity(Gravity.LEFT|Gravity.CENTER_VERTICAL);
			cell.setMaxLines(1);
			cell.setBackgroundColor(Color.GREEN);
			rowBottom.addView(cell);

			cell = new TextView(this);
			cell.setPadding(5, 5, 30, 5);
			cell.setWidth(getWindowManager().getDefaultDisplay().getWidth()*55/100);
				if (Utils.isXLargeScreen()) {
					cell.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 26);
					cell.setHeight(35);
				}
				else {
					cell.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
					cell.setHeight(30);
				}
			cell.setHorizontallyScrolling(true);
			rowBottom.addView(cell);

		}
		else
		{

			cell = new TextView(this);
			cell.setGravity(Gravity.LEFT|Gravity.CENTER_VERTICAL);
			cell.setPadding(10, 5, 5, 5);
			cell.setWidth(getWindowManager().getDefaultDisplay().getWidth()*55/100);
				if (Utils.isXLargeScreen()) {
					cell.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 26);
					cell.setHeight(35);
				}
				else {
					cell.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
					cell.setHeight(30);
				}
			cell.setHorizontallyScrolling(true);
			rowBottom.addView(cell);


			cell = new TextView(this);
			cell.setText(R.string.Total);
			cell.setWidth(getWindowManager().getDefaultDisplay().getWidth()*25/100);
				if (Utils.isXLargeScreen()) {
					cell.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 26);
					cell.setHeight(35);
				}
				else {
					cell.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
					cell.setHeight(30);
				}
				cell.setHorizontallyScrolling(true);
				cell.setTextColor(Color.BLACK);
				cell.setTypeface(null, Typeface.BOLD);
				cell.setPadding(5, 5, 5, 5);
				cell.setGravity(Gravity.LEFT|Gravity.CENTER_VERTICAL);
				cell.setMaxLines(1);
			cell.setBackgroundColor(Color.GREEN);
			rowBottom.addView(cell);

			cell = new TextView(this);
			cell.setText(""+ Utils.roundDecimalToXDigits(m_TotalPrice, 2));
			cell.setWidth(getWindowManager().getDefaultDisplay().getWidth()*20/100);
				if (Utils.isXLargeScreen()) {
					cell.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 26);
					cell.setHeight(35);
				}
				else {
					cell.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
					cell.setHeight(30);
				}
				cell.setHorizontallyScrolling(true);
				cell.setTextColor(Color.BLACK);
				cell.setTypeface(null, Typeface.BOLD);
				cell.setPadding(5, 5, 40, 5);
				cell.setGravity(Gravity.RIGHT|Gravity.CENTER_VERTICAL);
				cell.setMaxLines(1);
			cell.setBackgroundColor(Color.GREEN);
			rowBottom.addView(cell);
		}
		tableView.addView(rowBottom);
	}

	/**
	 * Adds one name/value row. If a listener is given, the value is shown underlined and tappable.
	 * If createActions is set, an SMS/call icon row follows. Every call ends with a divider line.
	 */
	private void buildRowParameters(String name, final String value, OnClickListener listener, boolean addLinks, boolean createActions)
	{
		TableRow 		row, rowImages;
		TextView 		cellValue, cellName;
		ImageView		dividerLine;
		TableLayout		tableView;

		tableView = (TableLayout)findViewById(R.id.tableLayout);
		row = new TableRow(this);
		cellValue = new TextView(this);
		cellName = new TextView(this);
		row.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
		cellName.setText(name);
		// Name and value share the screen 2/5 to 3/5, with 10 px taken from the value. For
		// example, a width of 1080 gives 432 and 638.
		cellName.setWidth(AppConfiguration.ScreenWidth*2/5);
		if (Utils.isXLargeScreen())
			cellName.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 30);
		else
			cellName.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
		cellName.setPadding(5, 5, 10, 5);
		// A name whose value is null or empty is drawn green. This makes missing values stand out.
		if (value != null && value.length() != 0)
			cellName.setTextColor(Utils.resolveColorAttr(this, android.R.attr.textColorPrimary));
		else
			cellName.setTextColor(Color.GREEN);

		row.addView(cellName);

		cellValue.setWidth(AppConfiguration.ScreenWidth*3/5-10);
		if (Utils.isXLargeScreen()) {
			cellValue.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 30);
		}
		else {
			cellValue.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
		}
		cellValue.setPadding(30, 5, 30, 5);

		if (listener == null) {
			cellValue.setText(value);
			cellValue.setTextColor(Utils.resolveColorAttr(this, android.R.attr.colorPrimary));
		}
		else
		{
			cellValue.setOnClickListener(listener);
			cellValue.setTextColor(getResources().getColor(R.color.CadetBlue));
			// Requires value to be non-null whenever a listener is given. SpannableString is built
			// from it directly, and the whole text is underlined to show it can be tapped.
			SpannableString content = new SpannableString(value);
			content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
			cellValue.setText(content);
		}
		
		row.addView(cellValue);

		row.setPadding(0, 10, 0, 10);
		tableView.addView(row);



		if (createActions)
		{
			// Kept in a field because the call may only be placed later, from
			// onRequestPermissionsResult, where the listener's local phoneNum is out of reach.
			// Only the number of the last row built with actions is kept.
			m_PhoneNum = value;
			rowImages = new TableRow(this);
			final String phoneNum = value;

			View actionsRow = vi.inflate(R.layout.tablerow_2_images, null);

			ImageView smsImage = (ImageView) actionsRow.findViewById(R.id.iv1);
			smsImage.setImageResource(R.drawable.sms_64);
			smsImage.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Messages are read from the DB again on every tap. When none exist, the SMS
					// app opens with no body.
					m_PredefinedMessages = AppConfiguration.DB.getPredefinedMessagesAsArray();
					if (m_PredefinedMessages.size() > 0)
						showPredefinedMessages(false, phoneNum);
					else
						sendSMS(phoneNum, "");
				}
			});
			ImageView phoneImage = (ImageView) actionsRow.findViewById(R.id.iv2);
			phoneImage.setImageResource(R.drawable.phone_64);
			phoneImage.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (ContextCompat.checkSelfPermission(TableActivity.this, Manifest.permission.CALL_PHONE)
							!= PackageManager.PERMISSION_GRANTED)
					{
						// the call is placed from onRequestPermissionsResult once granted
						ActivityCompat.requestPermissions(TableActivity.this, new String[]{Manifest.permission.CALL_PHONE },
								3);
					} else {
						try {
							// URLEncoder uses form encoding, so "+1 555" becomes "%2B1+555". Every
							// Java platform must support UTF-8, and the catch falls back to the
							// raw number.
							Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + URLEncoder.encode(phoneNum, "UTF-8")));
							startActivity(intent);
						} catch (UnsupportedEncodingException e) {
							Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + phoneNum));
							startActivity(intent);
						}
					}
				}
			});
	
			rowImages.addView(actionsRow);
			tableView.addView(rowImages);
			// Both flags apply to the whole table, not only to the actions row, once any row with
			// actions has been added.
			tableView.setShrinkAllColumns(true);
			tableView.setStretchAllColumns(true);
		}


		// Linkify runs after the text is set. All link types found in the value become tappable.
		if (addLinks)
			Linkify.addLinks(cellValue, Linkify.ALL);
		
		dividerLine = new ImageView(this);
		dividerLine.setImageResource(R.drawable.divider_horizontal);
		dividerLine.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
		dividerLine.setScaleType(ScaleType.FIT_XY);
		tableView.addView(dividerLine);			
	}

	private String m_PhoneNum;

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
	{
		// Request code 3 belongs to the CALL_PHONE request made from the phone icon. Code 4 leads
		// to downloadFile. Both results arrive through this one callback.
		switch (requestCode) {
			case 3: {

				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {

					try {
						Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + URLEncoder.encode(m_PhoneNum, "UTF-8")));
						startActivity(intent);
					} catch (UnsupportedEncodingException e) {
						Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + m_PhoneNum));
						startActivity(intent);
					}

				}
				break;
			}

			case 4: {

				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					downloadFile();
				}
				else
				{
					// On denial nothing is downloaded. The dialog is closed here because
					// downloadFile, which would normally dismiss it, is not reached.
					if (m_ProgressDialog != null && m_ProgressDialog.isShowing())
						m_ProgressDialog.dismiss();
				}

			}
		}
	}

	/**
	 * Opens the default messaging app for the number, with an optional prefilled body.
	 */
	private void sendSMS(String phoneNum, String sms)
	{
		Intent sendIntent = new Intent(Intent.ACTION_VIEW);
		try {
			sendIntent.setData(Uri.parse("sms:" + URLEncoder.encode(phoneNum, "UTF-8")));
		} catch (UnsupportedEncodingException e) {
			sendIntent.setData(Uri.parse("sms:" + phoneNum));
		}

		// A null or empty text adds no "sms_body" extra, so the compose screen opens blank.
		if (sms != null && sms.length() > 0)
			sendIntent.putExtra("sms_body", sms);

		startActivity(sendIntent);
	}

	private void sendWhatsApp(String number, String sms)
	{
		try
		{
			Uri uri;
			try {
				uri = Uri.parse("smsto:" + URLEncoder.encode(number, "UTF-8"));
			} catch (UnsupportedEncodingException e) {
				uri = Uri.parse("smsto:" + number);
			}
			Intent i = new Intent(Intent.ACTION_SENDTO, uri);
			if (sms != null && sms.length() > 0)
				i.putExtra("sms_body", sms);
			// Pinning the package makes startActivity throw when WhatsApp is missing. The catch
			// below turns any exception into the download prompt.
			i.setPackage("com.whatsapp");
			i.putExtra("chat",true);
			startActivity(i);

		} catch(Exception e)
		{
			showDownloadWhatsappDialog();
		}
	}

	private void showPredefinedMessages(final boolean isWhatsApp, final String number)
	{
		AlertDialog.Builder adb = new AlertDialog.Builder(this);
		adb.setTitle(getString(R.string.PredefinedMessages));

		final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(this, android.R.layout.select_dialog_singlechoice);
		for (PredefinedMessage msg : m_PredefinedMessages)
		{
			arrayAdapter.add(msg.getName());
		}

		adb.setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// getItem returns the message name, so the name is what ends up in the message
				// body.
				if (isWhatsApp)
					sendWhatsApp(number, arrayAdapter.getItem(which));
				else
					sendSMS(number, arrayAdapter.getItem(which));
			}
		});

		adb.show();
	}

	/**
	 * Adds one three-column catalog row with price or quantity, catalog number or quantity, and
	 * name, depending on configuration flags. It can also attach an edit tap handler and a
	 * delete/edit context menu.
	 */
	private void buildRowParameters(final CatalogItem currCatalogItem, final int itemPosition, boolean builtContextMenu)
	{
		TableRow 		row;
		TextView 		cell;		
		TableLayout 	tableView = (TableLayout)findViewById(R.id.tableLayout);
		
		row = new TableRow(this);
		row.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
		// Even positions are light gray and odd positions gray, so neighbouring rows alternate.
		if (itemPosition%2 == 0)
			row.setBackgroundColor(Color.LTGRAY);
		else
			row.setBackgroundColor(Color.GRAY);

		// GPSData rows always use the left-to-right column order, even when the app runs in RTL.
		if (m_ObjectType != eObjectType.GPSData
				&& AppConfiguration.isRTL())
		{
			cell = new TextView(this);
			if (currCatalogItem instanceof CatalogItemToSend)
			{
				if (AppConfiguration.ShowCatalogItemQuantityInsteadOfPrice)
					cell.setText(""+ ((CatalogItemToSend) currCatalogItem).getQuantity());
				else
					cell.setText(""+ Utils.roundDecimalToXDigits(((CatalogItemToSend) currCatalogItem).getNetoPriceIncludingQuantity(), 2));
			}
			else
				cell.setText("" + Utils.roundDecimalToXDigits(currCatalogItem.getPrice(), 2));
			cell.setWidth(getWindowManager().getDefaultDisplay().getWidth()*20/100);
			if (Utils.isXLargeScreen()) {
				cell.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 26);
				cell.setHeight(60);
			}
			else {
				cell.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
				cell.setHeight(50);
			}
			cell.setHorizontallyScrolling(true);
			cell.setTextColor(Color.BLACK);
			cell.setPadding(10, 5, 5, 5);
			if (!AppConfiguration.isFirstCharRTL(cell.getText().toString()))
				cell.setGravity(Gravity.LEFT|Gravity.CENTER_VERTICAL);
			else
				cell.setGravity(Gravity.RIGHT|Gravity.CENTER_VERTICAL);
			cell.setMaxLines(1);
			row.addView(cell);

			cell = new TextView(this);
			if (currCatalogItem instanceof CatalogItemToSend)
			{
				if (AppConfiguration.ShowCatalogItemQuantityInsteadOfCatalogItemNumber)
					cell.setText(""+ ((CatalogItemToSend) currCatalogItem).getQuantity());
				else
					cell.setText(currCatalogItem.getCatalogNumber());
			}
			else
				cell.setText(currCatalogItem.getCatalogNumber());
			cell.setWidth(getWindowManager().getDefaultDisplay().getWidth()*25/100);
			if (Utils.isXLargeScreen()) {
				cell.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 26);
				cell.setHeight(60);
			}
			else {
				cell.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
				cell.setHeight(50);
			}
			cell.setHorizontallyScrolling(true);
			cell.setTextColor(Color.BLACK);
			cell.setPadding(5, 5, 5, 5);
			if (!AppConfiguration.isFirstCharRTL(cell.getText().toString()))
				cell.setGravity(Gravity.RIGHT|Gravity.CENTER_VERTICAL);
			else
				cell.setGravity(Gravity.LEFT|Gravity.CENTER_VERTICAL);
			cell.setMaxLines(1);
			row.addView(cell);

			cell = new TextView(this);
			cell.setText(currCatalogItem.getName());
			cell.setWidth(getWindowManager().getDefaultDisplay().getWidth()*55/100);
			if (Utils.isXLargeScreen()) {
				cell.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 26);
				cell.setHeight(60);
			}
			else {
				cell.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
				cell.setHeight(50);
			}
			cell.setHorizontallyScrolling(true);
			cell.setTextColor(Color.BLACK);
			cell.setPadding(5, 5, 30, 5);
			if (!AppConfiguration.isFirstCharRTL(currCatalogItem.getName()))
				cell.setGravity(Gravity.RIGHT|Gravity.CENTER_VERTICAL);
			else
				cell.setGravity(Gravity.LEFT|Gravity.CENTER_VERTICAL);
			cell.setMaxLines(1);
			row.addView(cell);

		}
		else
		{
			cell = new TextView(this);
			cell.setText(currCatalogItem.getName());
			cell.setWidth(getWindowManager().getDefaultDisplay().getWidth()*55/100);
			if (Utils.isXLargeScreen()) {
				cell.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 26);
				cell.setHeight(60);
			}
			else {
				cell.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
				cell.setHeight(50);
			}
			cell.setHorizontallyScrolling(true);
			cell.setTextColor(Color.BLACK);
			cell.setPadding(10, 5, 5, 5);
			cell.setGravity(Gravity.LEFT|Gravity.CENTER_VERTICAL);
			cell.setMaxLines(1);
			row.addView(cell);

			cell = new TextView(this);
			if (currCatalogItem instanceof CatalogItemToSend)
			{
				if (AppConfiguration.ShowCatalogItemQuantityInsteadOfCatalogItemNumber)
					cell.setText(""+ ((CatalogItemToSend) currCatalogItem).getQuantity());
				else
					cell.setText(currCatalogItem.getCatalogNumber());
			}
			else
				cell.setText(currCatalogItem.getCatalogNumber());
			cell.setWidth(getWindowManager().getDefaultDisplay().getWidth()*25/100);
			if (Utils.isXLargeScreen()) {
				cell.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 26);
				cell.setHeight(60);
			}
			else {
				cell.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
				cell.setHeight(50);
			}
			cell.setHorizontallyScrolling(true);
			cell.setTextColor(Color.BLACK);
			cell.setPadding(5, 5, 5, 5);

			cell.setGravity(Gravity.LEFT|Gravity.CENTER_VERTICAL);

			cell.setMaxLines(1);

			row.addView(cell);

			cell = new TextView(this);
			if (currCatalogItem instanceof CatalogItemToSend)
			{
				if (AppConfiguration.ShowCatalogItemQuantityInsteadOfPrice)
					cell.setText(""+ ((CatalogItemToSend) currCatalogItem).getQuantity());
				else
					cell.setText(""+ Utils.roundDecimalToXDigits(((CatalogItemToSend) currCatalogItem).getNetoPriceIncludingQuantity(), 2));
			}
			else
				cell.setText(""+ Utils.roundDecimalToXDigits(currCatalogItem.getPrice(), 2));
			cell.setWidth(getWindowManager().getDefaultDisplay().getWidth()*20/100);
			if (Utils.isXLargeScreen()) {
				cell.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 26);
				cell.setHeight(60);
			}
			else {
				cell.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
				cell.setHeight(50);
			}
			cell.setHorizontallyScrolling(true);
			cell.setTextColor(Color.BLACK);
			cell.setPadding(5, 5, 40, 5);


			cell.setGravity(Gravity.RIGHT|Gravity.CENTER_VERTICAL);

			cell.setMaxLines(1);
			row.addView(cell);
		}
		
		// Selected-item lists get no tap handler. The other types open AddCatalogItemActivity in a
		// mode chosen by m_ObjectType.
		if (m_ObjectType != eObjectType.SelectedCatalogItemsOrders &&
			m_ObjectType != eObjectType.SelectedCatalogItemsTasks)
		{
			row.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent menuIntent = new Intent(TableActivity.this, AddCatalogItemActivity.class);
					if (m_ObjectType.equals(eObjectType.CatalogItemsTasks))
						menuIntent.putExtra("ObjectType", "TasksNew");
					else if (m_ObjectType.equals(eObjectType.Catalog))
						menuIntent.putExtra("ObjectType", "Catalog");
					else
						menuIntent.putExtra("ObjectType", "OrdersNew");
					if (currCatalogItem instanceof CatalogItemToSend)
					{
						// The edit screen receives a new CatalogItemToSend built from the tapped
						// one through AppConfiguration. Only existing CatalogItemToSend rows send
						// "ItemPosition".
						AppConfiguration.SelectedCatalogItemToSend = new CatalogItemToSend(currCatalogItem, ((CatalogItemToSend) currCatalogItem).getData(), ((CatalogItemToSend) currCatalogItem).getQuantity(),
								((CatalogItemToSend) currCatalogItem).getDiscount(), ((CatalogItemToSend) currCatalogItem).getIsBillable(), ((CatalogItemToSend) currCatalogItem).getBillableComboBoxValue(),
								((CatalogItemToSend) currCatalogItem).getNetoPriceIncludingQuantity(), 0, 0);
						menuIntent.putExtra("ItemPosition", ""+itemPosition);
					}
					else
						AppConfiguration.SelectedCatalogItemToSend = new CatalogItemToSend(currCatalogItem, "", 0, 0, true, "", 0, 0, 0);

					// This 4 is an activity request code, delivered to onActivityResult. It is
					// separate from permission request code 4 in onRequestPermissionsResult, even
					// though the numbers match.
					startActivityForResult(menuIntent, 4);

				}
			});
		}

		
		// The row position is used as the menu item id, and the group tells delete from edit.
		if (builtContextMenu)
		{
			row.setOnCreateContextMenuListener(new OnCreateContextMenuListener() {
				
				@Override
				public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
					// group 2 deletes the item, group 3 edits it
					menu.add(2, itemPosition, 0, getString(R.string.Delete)+" "+currCatalogItem.getName());
					menu.add(3, itemPosition, 0, getString(R.string.Edit)+" "+currCatalogItem.getName());
				}
			});
		}
		
		tableView.addView(row);
	}

	private void downloadFile()
	{
		// Dismisses without a null check, so m_ProgressDialog must already be created before this
		// runs, both on the grant path and on any direct call.
		m_ProgressDialog.dismiss();

		// When the earlier send did not succeed, only the failure dialog is shown and no download
		// starts.
		if (!isSuccessfullySent)
		{
			showConnectionFailedDialog();
			return;
		}
		else
		{
			// m_FileName, m_FileURL and AppConfiguration.DownloadGuid must be set before this
			// point. They are passed through as they are.
			WSProxy.downloadFile(AppConfiguration.DownloadGuid, m_FileName, m_FileURL);
			return;
		}
	}

}
