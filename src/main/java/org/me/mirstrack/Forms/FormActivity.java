/*
 * Keeps AppConfiguration.CurrentFormToSend in a pager of pages and checks required fields on two
 * occasions: when the user swipes forward past a page that needs validation, and when the entry is
 * sent. Sending runs on a background thread. It then posts back through m_Handler to
 * updateUIAfterSend, which closes the screen or shows a failure. Hardware scans arrive through the
 * EMDKProxy listener callback or a broadcast receiver and are posted to afterScanner. afterScanner
 * writes them into the shared AppConfiguration.CurrentFormFieldToSend. The scanners are opened or
 * resumed in onResume and closed or paused in onPause. The back key goes through the quit dialog
 * only when a field was edited.
 */
package org.me.mirstrack.Forms;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.device.ScanManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.text.format.DateFormat;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.TimePicker;
import android.widget.Toast;

import com.viewpagerindicator.PageIndicator;
import com.viewpagerindicator.TitlePageIndicator;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.me.mirstrack.AppCompatBaseActivity;
import org.me.mirstrack.AppConfiguration;
import org.me.mirstrack.EMDKSymbol.EMDKProxy;
import org.me.mirstrack.EMDKSymbol.EMDKScannerListener;
import org.me.mirstrack.NetworkConnection.ServerUpdater;
import org.me.mirstrack.Objects.TaskToReport;
import org.me.mirstrack.R;
import org.me.mirstrack.Utils;

/**
 * Fills AppConfiguration.CurrentFormToSend, one FormFragment per page, and sends it or saves it
 * for later. The outbox row is made when a new form opens (CurrentOutboxID -1), so the pictures,
 * signatures and files stored while filling carry its id; sending makes the row ready, saving
 * keeps it in progress, and leaving a new form without saving deletes it.
 */
public class FormActivity extends AppCompatBaseActivity implements EMDKScannerListener
{
	/**
	 * Item ids of the two action-bar entries added in onCreateOptionsMenu and matched in
	 * onOptionsItemSelected.
	 */
	private final int Menu_Send_ID = Menu.FIRST;
	private final int Menu_Save_ID = Menu.FIRST + 1;
	/**
	 * Broadcast action listened for when the scanner's own configured action name is missing or
	 * empty.
	 */
	private final static String SCAN_ACTION = "android.intent.ACTION_DECODE_DATA";

	/**
	 * Set only when AppConfiguration.SupportsEMDK is on; while null, onResume and onPause skip the
	 * proxy.
	 */
	public EMDKProxy m_EMDKProxy;
	/**
	 * Non-null only when the matching AppConfiguration flag is on. onResume and onPause test it to
	 * register and unregister m_ScanReceiver as a pair.
	 */
	public ScanManager m_ScanManager;
	/**
	 * From the IsTaskEntry extra. It makes the task number, entry type and XML wrapping come from
	 * TaskToReport.
	 */
	public boolean m_IsTaskEntry;
	/**
	 * Set through setIsDirtyToTrue by edits. It decides whether the back key asks before quitting,
	 * and FormTableDataCollectionActivity returns it as IsDirty.
	 */
	protected boolean m_IsDirty = false;

	/**
	 * True only when initContent created the outbox row itself, so quitWithoutSave deletes only
	 * rows this screen made and never a row it was opened with.
	 */
	private boolean m_IsNewOutboxRow = false;
	/**
	 * Written by the send thread and read by updateUIAfterSend on the main thread after the
	 * handler post.
	 */
	private boolean m_IsSuccessfullySent;
	/**
	 * Latest hardware scan, held from the receiving callback until afterScanner runs on the main
	 * thread.
	 */
	private String m_ScannerData;
	/**
	 * Label of the field that failed the last getFirstInvalidPage or isFieldValid check; it
	 * becomes the alert's message.
	 */
	private String m_InvalidFieldLabel;
	/**
	 * Page shown before the current selection. onPageSelected compares against it to detect a
	 * forward move and to know which pages were skipped.
	 */
	private int m_LastPageIndex = 0;
	private FormFragmentAdapter m_Adapter;
	private ViewPager m_Pager;
	private PageIndicator m_Indicator;
	private ProgressDialog m_ProgressDialog;

	/**
	 * Created with the activity on the main thread, so posts from the send thread and scanner
	 * callbacks run their UI work there.
	 */
	final Handler m_Handler = new Handler();

	final Runnable m_UpdateUIAfterSend = new Runnable() {
		public void run() {
			updateUIAfterSend();
		}
	};

	final Runnable m_AfterScanner = new Runnable() {
		public void run() {
			afterScanner();
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Extras are read before initContent so that m_IsTaskEntry is known when the outbox row is
		// created with the task number and entry type.
		Bundle ex = getIntent().getExtras();
		if (ex != null)
		{
			m_IsTaskEntry = ex.getBoolean("IsTaskEntry", false);
			if (ex.getBoolean("IsPortrait", false))
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}

		initContent();

		// Binds the single proxy instance to this screen as its listener.
		if (AppConfiguration.SupportsEMDK)
			m_EMDKProxy = EMDKProxy.getInstance(this, true);

		if (AppConfiguration.SupportsQualcommEA500)
		{
			// The scanner is opened here and again in every onResume, since onPause closes it.
			m_ScanManager = new ScanManager();
			m_ScanManager.openScanner();
			m_ScanManager.switchOutputMode(0);
		}
	}

	/**
	 * Sets up the screen: the form's pages in a pager with a title indicator.
	 */
	protected void initContent()
	{
		setContentView(R.layout.form_fragments);
		setTitle(AppConfiguration.CurrentFormToSend.getName());

		// An id of -1 means there is no row yet. Any other id is kept, and m_IsNewOutboxRow stays
		// false.
		if (AppConfiguration.CurrentOutboxID == -1)
		{
			String taskNum = getTaskNum();
			// The customer is the name of getPoi(), or empty when the form has none.
			String customer = AppConfiguration.CurrentFormToSend.getPoi() != null ? AppConfiguration.CurrentFormToSend.getPoi().getName() : "";
			// The row starts with empty data and the current time. Its returned id becomes
			// CurrentOutboxID, so files stored while filling carry it.
			AppConfiguration.CurrentOutboxID = AppConfiguration.DB.insertOutboxRow(AppConfiguration.CurrentFormToSend.getGuid(),
					AppConfiguration.CurrentFormToSend.getName(), "", customer, taskNum != null ? taskNum : "",
					ServerUpdater.SDF.format(new Date()), getEntryType(), AppConfiguration.EmployeeGuid);
			m_IsNewOutboxRow = true;
		}

		m_Adapter = new FormFragmentAdapter(this, getSupportFragmentManager());
		m_Pager = (ViewPager) findViewById(R.id.pager);
		m_Pager.setAdapter(m_Adapter);
		m_Indicator = (TitlePageIndicator) findViewById(R.id.indicator);
		m_Indicator.setViewPager(m_Pager);
		// Starts at page 0, matching the initial m_LastPageIndex.
		m_Indicator.setCurrentItem(0);
		m_Indicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener()
		{
			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) { }

			@Override
			public void onPageScrollStateChanged(int arg0) { }

			@Override
			public void onPageSelected(int pageIndex)
			{
				// Going forwards past a page that requires validation needs every earlier page valid.
				if (pageIndex > m_LastPageIndex)
				{
					// Each page between the old and new index is checked, and a page needing
					// validation requires pages 0..p-1 to be valid. For example, a jump from page
					// 1 to page 3 where page 3 needs validation runs getFirstInvalidPage(3) over
					// pages 0-2. If page 2 holds an empty required field, the pager returns to
					// page 2.
					for (int p = m_LastPageIndex + 1; p <= pageIndex; p++)
					{
						if (m_Adapter.isPageRequireValidation(p))
						{
							int invalidPage = getFirstInvalidPage(p);
							if (invalidPage != -1)
							{
								// The target is recorded before moving the indicator, so a
								// selection callback for the page moved back to is not seen as a
								// forward move.
								m_LastPageIndex = invalidPage;
								m_Indicator.setCurrentItem(invalidPage);
								showFieldIsRequiredAlertDialog();
								return;
							}
						}
					}
				}
				// Reached when the move went backward or no check failed.
				m_Adapter.refreshNextPageFormFields(pageIndex);
				m_LastPageIndex = pageIndex;
			}
		});
	}

	/**
	 * The task's number is used only for a task entry that has one; otherwise the form's own
	 * number is used.
	 */
	private String getTaskNum()
	{
		if (m_IsTaskEntry && TaskToReport.TaskNum != null)
			return TaskToReport.TaskNum;
		return AppConfiguration.CurrentFormToSend.getTaskNum();
	}

	/**
	 * A task entry uses the entry type of TaskToReport when it is set; anything else counts as
	 * FormFilled.
	 */
	private ServerUpdater.eEntryType getEntryType()
	{
		if (m_IsTaskEntry && TaskToReport.EntryType != null)
			return TaskToReport.EntryType;
		return ServerUpdater.eEntryType.FormFilled;
	}

	/**
	 * The form XML with its attachment tags; a task entry is prefixed with its TaskNum (as
	 * FormToSend.fillFormWithXML expects) and followed by the task's catalog items.
	 */
	private String getEntryXML()
	{
		// A null result makes sendEntry report failure and makes saveForm skip the database
		// update.
		String xml = AppConfiguration.CurrentFormToSend.getFormAsXML(this, true, false, "", -1);
		if (xml != null && m_IsTaskEntry)
			xml = "<TaskNum>" + getTaskNum() + "</TaskNum>" + xml + TaskToReport.getCatalogItemsAsXML();
		return xml;
	}

	public void setIsDirtyToTrue()
	{
		m_IsDirty = true;
	}

	/**
	 * A visible field fails when it is required (flag 1) and empty; pictures, tables and barcode
	 * pictures fail when they have fewer items than their minimum.
	 */
	protected boolean isFieldValid(FormFieldToSend field)
	{
		// Hidden or missing fields never block paging or sending.
		if (field == null || !field.IsVisible())
			return true;

		// A missing minimum counts as 0, so pictures, tables and static tables then pass even when
		// empty.
		int min = field.getMinLength() != null ? field.getMinLength() : 0;
		switch (field.getType())
		{
			case Dummy:
			case Label:
			case Header:
			case Line:
			case PageBreak:
				return true;
			case Pictures:
				return AppConfiguration.CurrentFormToSend.getPicturesNum(field.getGuid()) >= min;
			case PictureWithAutomaticRecognition:
				// A recognised value is required only when the minimum is non-zero.
				return min == 0 || (field.getValue() != null && field.getValue().length() > 0);
			case Table:
				// Entry 0 is the template, so the record count is size minus one. For example,
				// template plus two records is three entries and passes a minimum of 2.
				return field.getTableRecords().size() - 1 >= min;
			case StaticTable:
			{
				// Counts the records marked filled by FormTableDataCollectionActivity. For
				// example, flags true, false, true give 2.
				int filled = 0;
				for (boolean b : field.getStaticTableRecordsFilled())
					if (b) filled++;
				return filled >= min;
			}
			case Signature:
				return !field.CheckFlags(FormField.Flag_FormField_Required) || AppConfiguration.CurrentFormToSend.getSignature(field.getGuid()) != null;
			case FileSelection:
				return !field.CheckFlags(FormField.Flag_FormField_Required) || AppConfiguration.CurrentFormToSend.getFile(field.getGuid()) != null;
			default:
				// A field passes when it is not required, when it has text, or when it has a
				// catalog item chosen even without text.
				return !field.CheckFlags(FormField.Flag_FormField_Required) || (field.getValue() != null && field.getValue().length() > 0)
						|| field.getCatalogItemGuid() != null;
		}
	}

	/**
	 * Returns the first of pages 0..pagesCount-1 holding an invalid field (its label is kept for
	 * the alert), or -1.
	 */
	private int getFirstInvalidPage(int pagesCount)
	{
		// Pages and their fields are scanned in order, so the earliest failing field decides the
		// page and the label.
		for (int p = 0; p < pagesCount; p++)
		{
			for (FormFieldToSend field : m_Adapter.getFormFieldsByPage(p))
			{
				if (!isFieldValid(field))
				{
					m_InvalidFieldLabel = field.getLabel();
					return p;
				}
			}
		}
		return -1;
	}

	protected void showFieldIsRequiredAlertDialog()
	{
		AlertDialog alertDialog = new AlertDialog.Builder(this).create();
		alertDialog.setTitle(getString(R.string.PleaseFillAllTheFields));
		alertDialog.setMessage(m_InvalidFieldLabel);
		if (Utils.isXLargeScreen()) alertDialog.setIcon(R.drawable.info_32);
		else alertDialog.setIcon(R.drawable.info);
		alertDialog.setButton(getString(R.string.OK), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) { }
		});
		alertDialog.show();
	}

	/**
	 * Checks every page, then queues the entry in the outbox (protocol 12 and above) or sends it
	 * at once.
	 */
	public void sendEntry()
	{
		// getCount is the number of pages, so every page is checked before anything is built or
		// sent.
		int invalidPage = getFirstInvalidPage(m_Adapter.getCount());
		if (invalidPage != -1)
		{
			m_Indicator.setCurrentItem(invalidPage);
			showFieldIsRequiredAlertDialog();
			return;
		}

		// XML building, database and network work run off the main thread, and the outcome returns
		// through m_Handler.
		Thread thread = new Thread()
		{
			public void run()
			{
				String xml = getEntryXML();
				long outboxID = AppConfiguration.CurrentOutboxID;
				if (xml == null)
				{
					m_IsSuccessfullySent = false;
				}
				else if (AppConfiguration.ServerProtocol >= 12)
				{
					// With protocol 12 and above the row is marked ready and the sync service is
					// started. This counts as success without waiting for the server.
					AppConfiguration.DB.updateOutboxRowToReady(xml, outboxID);
					ServerUpdater.runSyncService();
					m_IsSuccessfullySent = true;
				}
				else
				{
					// Older protocols send directly. The row and its stored files are removed only
					// on success, so a failed send keeps them for a retry or a save.
					m_IsSuccessfullySent = ServerUpdater.SendReport(getEntryType(), xml, 0, false, false, true);
					if (m_IsSuccessfullySent)
					{
						AppConfiguration.DB.deleteFilesRowByOutboxID(outboxID);
						AppConfiguration.DB.deleteOutboxRow(outboxID);
					}
				}
				m_Handler.post(m_UpdateUIAfterSend);
			}
		};
		thread.start();

		// Shown right after the thread starts; updateUIAfterSend dismisses it.
		m_ProgressDialog = ProgressDialog.show(this, getResources().getString(R.string.PleaseWait),
				getResources().getString(R.string.SendingData), true);
	}

	private void updateUIAfterSend()
	{
		m_ProgressDialog.dismiss();

		if (m_IsSuccessfullySent)
		{
			// Only the queued path tells the user that the entry leaves later.
			if (AppConfiguration.ServerProtocol >= 12)
				Toast.makeText(this, getString(R.string.EntryWillBeSentSoon), Toast.LENGTH_LONG).show();
			// RESULT_OK tells the caller the entry was sent or queued.
			setResult(RESULT_OK);
			finish();
		}
		else
		{
			// On failure the screen stays open, so the user can retry or save the form.
			AlertDialog alertDialog = new AlertDialog.Builder(this).create();
			alertDialog.setTitle(getString(R.string.ConnectionFailed));
			if (Utils.isXLargeScreen()) alertDialog.setIcon(R.drawable.close_32);
			else alertDialog.setIcon(R.drawable.close_64);
			alertDialog.setButton(getString(R.string.OK), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) { }
			});
			alertDialog.show();
		}
	}

	/**
	 * Keeps the form in its outbox row, still in progress, for SavedFormsListActivity.
	 */
	private void saveForm()
	{
		// The row keeps its in-progress state with the new XML. RESULT_CANCELED tells the caller
		// nothing was sent, and the screen closes even when the XML is null.
		String xml = getEntryXML();
		if (xml != null)
		{
			AppConfiguration.DB.updateOutboxRowData(xml, AppConfiguration.CurrentOutboxID);
			Toast.makeText(this, getString(R.string.FormSaved), Toast.LENGTH_SHORT).show();
		}
		setResult(RESULT_CANCELED);
		finish();
	}

	/**
	 * Leaves without saving; a form opened new loses its outbox row and stored files.
	 */
	private void quitWithoutSave()
	{
		if (m_IsNewOutboxRow)
		{
			// Resetting CurrentOutboxID to -1 makes the next form opened create a fresh row.
			AppConfiguration.DB.deleteFilesRowByOutboxID(AppConfiguration.CurrentOutboxID);
			AppConfiguration.DB.deleteOutboxRow(AppConfiguration.CurrentOutboxID);
			AppConfiguration.CurrentOutboxID = -1;
		}
		setResult(RESULT_CANCELED);
		finish();
	}

	private void showQuitWithoutSaveAlertDialog()
	{
		// OK quits without saving, Cancel stays on the form, and the third button saves before
		// closing.
		AlertDialog alertDialog = new AlertDialog.Builder(this).create();
		alertDialog.setTitle(getString(R.string.Attention));
		alertDialog.setMessage(getString(R.string.AttentionQuitWithoutSave));
		if (Utils.isXLargeScreen()) alertDialog.setIcon(R.drawable.help_32);
		else alertDialog.setIcon(R.drawable.help);
		alertDialog.setButton(getString(R.string.OK), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				quitWithoutSave();
			}
		});
		alertDialog.setButton2(getString(R.string.Cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) { }
		});
		alertDialog.setButton3(getString(R.string.SaveForm), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				saveForm();
			}
		});
		alertDialog.show();
	}

	/**
	 * id -1 picks the date, -2 the time; the field keeps the calendar and its value in
	 * FormField.DateFormat.
	 */
	public void showDateDialog(int id, final FormFieldToSend field, final ArrayAdapter<FormFieldToSend> adapter)
	{
		// Starts from the field's stored calendar, so a reopened picker shows the last choice.
		// Both listeners change this same object.
		final Calendar cal = field.getCurrCalendar() != null ? field.getCurrCalendar() : Calendar.getInstance();

		if (id == -1)
		{
			DatePickerDialog dialog = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
				public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
					// Only the date parts change, and the time of day is kept.
					cal.set(year, month, dayOfMonth);
					setDateValue(field, cal, adapter);
				}
			}, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
			// The optional bounds of the field limit the days that can be picked.
			if (field.getMinValueDate() != null)
				dialog.getDatePicker().setMinDate(field.getMinValueDate().getTimeInMillis());
			if (field.getMaxValueDate() != null)
				dialog.getDatePicker().setMaxDate(field.getMaxValueDate().getTimeInMillis());
			dialog.show();
		}
		else
		{
			new TimePickerDialog(this, new TimePickerDialog.OnTimeSetListener() {
				public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
					// Only hour and minute change, and the date is kept.
					cal.set(Calendar.HOUR_OF_DAY, hourOfDay);
					cal.set(Calendar.MINUTE, minute);
					setDateValue(field, cal, adapter);
				}
			}, cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), DateFormat.is24HourFormat(this)).show();
		}
	}

	private void setDateValue(FormFieldToSend field, Calendar cal, ArrayAdapter<FormFieldToSend> adapter)
	{
		field.setCurrCalendar(cal);
		// The whole value is rewritten in FormField.DateFormat after either a date or a time
		// change.
		field.setValue(new SimpleDateFormat(FormField.DateFormat).format(cal.getTime()));
		// Redraws the list row that shows this field.
		adapter.notifyDataSetChanged();
	}

	public void showDownloadZXINGBarcodeScannerDialog()
	{
		AlertDialog alertDialog = new AlertDialog.Builder(this).create();
		alertDialog.setMessage(getString(R.string.PleaseDownloadZXINGBarcodeScanner));
		if (Utils.isXLargeScreen()) alertDialog.setIcon(R.drawable.close_32);
		else alertDialog.setIcon(R.drawable.close_64);
		alertDialog.setButton(getString(R.string.OK), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// Opens the app store listing of the ZXing scanner app.
				Intent intent = new Intent(Intent.ACTION_VIEW).setData(
						Uri.parse("market://details?id=com.google.zxing.client.android"));
				startActivity(intent);
			}
		});
		alertDialog.setButton2(getString(R.string.Cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) { }
		});
		alertDialog.show();
	}

	// Hardware scanners ========================================================================
	@Override
	public void onScannerData(List<String> p_list)
	{
		// Only the first barcode is used, and an empty list is ignored. The post runs afterScanner
		// on the main thread whatever thread delivered the data.
		if (p_list.size() > 0)
		{
			m_ScannerData = p_list.get(0);
			m_Handler.post(m_AfterScanner);
		}
	}

	private BroadcastReceiver m_ScanReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Bytes and their count come from the extras "barcode" and "length". They are decoded
			// with the platform default charset, and a missing length gives an empty string.
			byte[] barcode = intent.getByteArrayExtra("barcode");
			int barcodelen = intent.getIntExtra("length", 0);
			m_ScannerData = new String(barcode, 0, barcodelen);
			m_Handler.post(m_AfterScanner);
		}
	};

	/**
	 * A scanned code goes to the barcode field the fragment last activated, checked against its
	 * input mask like the ZXing result.
	 */
	private void afterScanner()
	{
		// CurrentFormFieldToSend and CurrentArrayAdapter are shared statics set by the fragment.
		// Without an active field the scan is dropped.
		FormFieldToSend field = AppConfiguration.CurrentFormFieldToSend;
		if (field == null || m_ScannerData == null)
			return;

		// An empty or missing mask accepts any scanned value.
		if (field.getInputMask() != null && field.getInputMask().length() > 0
				&& !Utils.isStringMatchMaskedEditTextPattern(m_ScannerData, field.getInputMask()))
		{
			Toast.makeText(this, getString(R.string.InvalidBarcode), Toast.LENGTH_SHORT).show();
			return;
		}
		field.setValue(m_ScannerData);
		setIsDirtyToTrue();
		if (AppConfiguration.CurrentArrayAdapter != null)
			AppConfiguration.CurrentArrayAdapter.notifyDataSetChanged();
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		// Rebinds the proxy to this screen with continuous off, so a pending read ends after one
		// scan. resume then lets data through again.
		if (AppConfiguration.SupportsEMDK)
			m_EMDKProxy = EMDKProxy.getInstance(this, false);
		if (m_EMDKProxy != null)
			m_EMDKProxy.resume();

		if (m_ScanManager != null)
		{
			m_ScanManager.openScanner();
			m_ScanManager.switchOutputMode(0);
			IntentFilter filter = new IntentFilter();
			// scanner property ids: intent action name and data string tag
			String[] value_buf = m_ScanManager.getParameterString(new int[]{200000, 200002});
			// Falls back to SCAN_ACTION when the configured action name is missing or empty.
			if (value_buf != null && value_buf[0] != null && !value_buf[0].equals(""))
				filter.addAction(value_buf[0]);
			else
				filter.addAction(SCAN_ACTION);
			registerReceiver(m_ScanReceiver, filter);
		}
	}

	@Override
	protected void onPause()
	{
		super.onPause();

		if (m_EMDKProxy != null)
		{
			// A pending read is cancelled and the proxy paused, so no data reaches a screen that
			// is not in front.
			if (m_EMDKProxy.isReadPending())
				m_EMDKProxy.stopScan();
			m_EMDKProxy.pause();
		}

		if (m_ScanManager != null)
		{
			m_ScanManager.closeScanner();
			unregisterReceiver(m_ScanReceiver);
		}
	}

	// Menu ======================================================================================
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		super.onCreateOptionsMenu(menu);

		// Order values 1 and 2 place Send before Save.
		menu.add(Menu.NONE, Menu_Send_ID, 1, getString(R.string.Send)).setIcon(R.drawable.send_32).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		menu.add(Menu.NONE, Menu_Save_ID, 2, getString(R.string.SaveForm)).setIcon(R.drawable.diskette_32).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			case Menu_Send_ID:
				sendEntry();
				return true;
			case Menu_Save_ID:
				saveForm();
				return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// A repeat count of 0 ignores the auto-repeat of a held key. A clean form quits at once,
		// and a new row is deleted with it.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0)
		{
			if (m_IsDirty) showQuitWithoutSaveAlertDialog();
			else quitWithoutSave();
			// The key is consumed, so the default back handling does not also finish the activity.
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
