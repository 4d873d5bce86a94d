/*
 * Lists forms from the local database, lets the user pick one, builds
 * AppConfiguration.CurrentFormToSend from its fields and then opens FormActivity to fill it in.
 * Each slow step (preparing a form, loading saved forms, downloading the catalog) runs on a new
 * thread and posts a Runnable to m_Handler, so dialog and activity work happens on the UI thread.
 * m_ProgressDialog is shown by the method that starts the thread and dismissed by the posted
 * Runnable. m_SelectedForm carries a click through the saved-forms check. m_UpdateUIAfterRefresh
 * is registered with two services in onCreate and removed on the back key and in onDestroy.
 */
package org.me.mirstrack;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.me.mirstrack.BackgroundServices.DownloadTransactionsService;
import org.me.mirstrack.Forms.Form;
import org.me.mirstrack.Forms.FormActivity;
import org.me.mirstrack.Forms.FormField;
import org.me.mirstrack.Forms.FormFieldToSend;
import org.me.mirstrack.Forms.FormLink;
import org.me.mirstrack.Forms.FormToSend;
import org.me.mirstrack.NetworkConnection.ServerUpdater;
import org.me.mirstrack.Objects.ObjectsParser;
import org.me.mirstrack.Objects.OutboxItem;
import org.me.mirstrack.Objects.POI;
import org.me.mirstrack.Objects.TaskToReport;

public class FormsListActivity extends AppCompatBaseActivity {

	/**
	 * Built by populateAdapter; stays null if a task-linked screen finds no form links on first
	 * load, which also skips the automatic first-form selection in onCreate.
	 */
	private ArrayAdapter<Form> m_ListAdapter;
	/**
	 * Shared by the three background flows; each one replaces it before its posted Runnable
	 * dismisses it.
	 */
	private ProgressDialog m_ProgressDialog;

	/**
	 * Created with the activity on the UI thread, so every Runnable posted here runs on that
	 * thread.
	 */
	final Handler m_Handler = new Handler();
	private Thread m_ProcessThread;
	private ListView _listView;
	/**
	 * Set on a list click and read when saved forms finish loading; the click paths clear it after
	 * use.
	 */
	private Form m_SelectedForm;
	private boolean m_IsTaskEntry;
	private String m_TaskNumber, m_TaskCategoryGuid, m_CustomerName, m_CustomerGuid,m_TaskGuid;

	/**
	 * Menu ids offset from Menu.FIRST; onOptionsItemSelected switches on the same constants.
	 */
	final private int Menu_SavedForms_ID = Menu.FIRST + 1;
	final private int Menu_SentForms_ID = Menu.FIRST + 2;
	final private int Menu_Refresh_ID = Menu.FIRST + 3;

	/**
	 * Request codes let onActivityResult tell the customer picker's result from the form-filling
	 * result.
	 */
	final private int RequestCode_Pois = 1;
	final private int RequestCode_Form = 2;
	/**
	 * Created inside the download thread and cancelled there once the download call returns.
	 */
	private Timer m_Timer;
	final Runnable m_UpdateUI = new Runnable() {

		@Override
		public void run() {
			updateUI();
		}

	};

	final Runnable m_UpdateUIAfterLoadingSavedForms = new Runnable() {

		@Override
		public void run() {
			updateUIAfterLoadingSavedForms();
		}

	};
	/**
	 * Posted after a catalog download and also registered with GcmIntentService and
	 * DownloadTransactionsService.
	 */
	final Runnable m_UpdateUIAfterRefresh = new Runnable() {

		@Override
		public void run() {
			updateUIAfterRefresh();
		}

	};
	
	/**
	 * Receives the empty message the download timer sends every 100 ms and copies ObjectsParser's
	 * static counters and message into the dialog; the message itself carries nothing.
	 */
	private Handler progressHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
        	m_ProgressDialog.setProgress(ObjectsParser.numOfCatalogNumbersParsed);
        	m_ProgressDialog.setMax(ObjectsParser.totalNumOfCatalogNumbersToDownload);
        	m_ProgressDialog.setMessage(ObjectsParser.progressBarMessage);
        	
		}
    };

	/**
	 * Keeps its own reference to the list so getCount and getItem read it directly; in the general
	 * case that list is the shared AppConfiguration.Forms.
	 */
	private class FormItemsAdapter extends ArrayAdapter<Form> {

		private ArrayList<Form> items;

		public FormItemsAdapter(Context context, int textViewResourceId, ArrayList<Form> objects) {
			super(context, textViewResourceId, objects);
			this.items = objects;
		}

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Form getItem(int position) {
			return items.get(position);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			// Rows are inflated only when no recycled view is given, and the RTL check happens
			// only then, so a recycled row keeps the direction it was inflated with.
			if (v == null) {
				LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

				if (AppConfiguration.isRTL()) {
					v = vi.inflate(R.layout.double_list_row_with_image_rtl, null);
				} else {
					v = vi.inflate(R.layout.double_list_row_with_image_ltr, null);
				}
			}
			Form item = items.get(position);
			// A null item leaves a recycled row showing its previous text.
			if (item != null) {
				TextView topRowTextView = (TextView) v.findViewById(R.id.toptext);
				TextView bottomRowTextView = (TextView) v.findViewById(R.id.bottomtext);
				ImageView imageView = (ImageView) v.findViewById(R.id.icon);
				// Each view is null-checked, so a row layout lacking one of them still works.
				if (topRowTextView != null) {
					topRowTextView.setText(item.getName());
				}

				if (bottomRowTextView != null) {
					bottomRowTextView.setText(item.getDescription());
				}

				if (imageView != null) {
					imageView.setImageResource(R.drawable.form_48);
				}
			}
			return v;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.list_forms_main);
		_listView = (ListView) findViewById(android.R.id.list);

		_listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
				// When the screen is tied to a task and permission 65536 passes, saved forms are
				// loaded first and the choice is made in updateUIAfterLoadingSavedForms; otherwise
				// the form is prepared at once.
				m_SelectedForm = m_ListAdapter.getItem(position);

				if (m_TaskNumber != null && AppConfiguration.CheckPermission3(65536)) {
					getSavedForms();
				} else {
					setSelectedForm(m_SelectedForm);
					m_SelectedForm = null;
				}
			}
		});

		// The extras must be read before populateAdapter, which branches on m_TaskNumber and
		// m_IsTaskEntry.
		Bundle ex = getIntent().getExtras();
		if (ex != null) {
			m_IsTaskEntry = ex.getBoolean("IsTaskEntry", false);
			m_TaskNumber = ex.getString("TaskNumber");
			m_TaskGuid = ex.getString("TaskGuid");
			m_TaskCategoryGuid = ex.getString("TaskCategoryGuid");
			m_CustomerName = ex.getString("CustomerName");
			m_CustomerGuid = ex.getString("CustomerGuid");
		}
		setTitle(R.string.Forms);

		populateAdapter();

		// Task-entry screens open the first listed form right away instead of waiting for a click.
		if (m_IsTaskEntry && m_ListAdapter != null && !m_ListAdapter.isEmpty()) {
			m_SelectedForm = m_ListAdapter.getItem(0);
			setSelectedForm(m_SelectedForm);
		}
		
		// Lets background updates from both services rebuild this list.
		GcmIntentService.addRunnable(m_UpdateUIAfterRefresh);
		DownloadTransactionsService.addRunnable(m_UpdateUIAfterRefresh);

	}

	private void populateAdapter() {
		ArrayList<Form> formsList;

		// if the form we are showing is not connected to a task and it's not
		// task entry
		if (m_TaskNumber == null && !m_IsTaskEntry) {
			// General path: loads the forms into the shared AppConfiguration.Forms and binds that
			// list. The layout id given to the adapter is not used for rows, since getView
			// inflates its own layouts.
			AppConfiguration.Forms = AppConfiguration.DB.getFormsWithoutPreDeletedAsArray(AppConfiguration.CheckPermission2(524288));
			m_ListAdapter = new FormItemsAdapter(this, R.layout.double_list_row_ltr, AppConfiguration.Forms);
			_listView.setAdapter(m_ListAdapter);
		} else {
			// Task path: links are gathered by four queries in order (entry type with category,
			// entry type alone, category alone, neither), so forms from the more specific links
			// are listed first.
			formsList = new ArrayList<Form>();
			// forms linked to the task entry type and category
			ArrayList<FormLink> formsLinks = AppConfiguration.DB.getFormsLinks(FormLink.eType.Task, TaskToReport.EntryType, m_TaskCategoryGuid);
			// forms linked to the task entry type without category
			formsLinks.addAll(AppConfiguration.DB.getFormsLinks(FormLink.eType.Task, TaskToReport.EntryType, null));
			// forms linked to the category
			formsLinks.addAll(AppConfiguration.DB.getFormsLinks(FormLink.eType.Task, null, m_TaskCategoryGuid));
			// get the rest of forms
			formsLinks.addAll(AppConfiguration.DB.getFormsLinks(FormLink.eType.Task, null, null));
			// With no links the adapter is left as it was, so a refresh keeps the previous list
			// and a first load leaves m_ListAdapter null.
			if (formsLinks.size() > 0) {
				for (int i = 0; i < formsLinks.size(); i++) {
					Form form = AppConfiguration.DB.getFormWithoutPreDeleted(formsLinks.get(i).getFormGuid(), AppConfiguration.CheckPermission2(524288));
					// A link whose form the lookup does not return is skipped.
					if (form != null)
						formsList.add(form);
				}
				m_ListAdapter = new FormItemsAdapter(this, R.layout.double_list_row_ltr, formsList);
				_listView.setAdapter(m_ListAdapter);
			}
		}
	}

	private void showSelectCustomerAlertDialog() {
		AlertDialog alert = new AlertDialog.Builder(this).create();
		alert.setTitle(getString(R.string.Attention));
		if (Utils.isXLargeScreen()) {
			alert.setIcon(R.drawable.info_32);
		} else {
			alert.setIcon(R.drawable.info);
		}

		alert.setMessage(getString(R.string.YouHaveToSelectCustomerBeforeYouFillTheForm));
		// OK opens the POI layer list with ObjectType "Form"; the result comes back under
		// RequestCode_Pois.
		alert.setButton(getString(R.string.OK), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				Intent selectCustomerIntent;
				selectCustomerIntent = new Intent(FormsListActivity.this, PoiLayersListActivity.class);
				selectCustomerIntent.putExtra("ObjectType", "Form");
				startActivityForResult(selectCustomerIntent, RequestCode_Pois);
			}
		});
		alert.show();
	}

	private void showThereAreNoSentFormsAlertDialog() {
		AlertDialog alert = new AlertDialog.Builder(this).create();
		alert.setTitle(getString(R.string.Attention));
		if (Utils.isXLargeScreen()) {
			alert.setIcon(R.drawable.info_32);
		} else {
			alert.setIcon(R.drawable.info);
		}

		alert.setMessage(getString(R.string.ThereAreNoSentForms));
		alert.setButton(getString(R.string.OK), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		alert.show();
	}

	private void showThereAreNoSavedFormsAlertDialog() {
		AlertDialog alert = new AlertDialog.Builder(this).create();
		alert.setTitle(getString(R.string.Attention));
		if (Utils.isXLargeScreen()) {
			alert.setIcon(R.drawable.info_32);
		} else {
			alert.setIcon(R.drawable.info);
		}

		alert.setMessage(getString(R.string.ThereAreNoSavedForms));
		alert.setButton(getString(R.string.OK), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {

			}
		});
		alert.show();
	}

	private void setSelectedForm(final Form selectedForm) {
		// Builds CurrentFormToSend off the UI thread and then posts m_UpdateUI. The progress
		// dialog is assigned after start(), but on the UI thread before the posted Runnable can
		// run, because the post is handled only after this method returns.
		m_ProcessThread = new Thread() {
			@Override
			public void run() {
				ArrayList<FormField> fields = AppConfiguration.DB.getFormFieldsAsArray(selectedForm.getGuid(), null);
				AppConfiguration.CurrentFormToSend = new FormToSend(new Form(selectedForm));
				// With a task number, the task number is set and a read-only style header field of
				// type 6 reading "<TaskNumber label> : <number>" is added ahead of the form
				// fields.
				if (m_TaskNumber != null && m_TaskNumber.length() > 0) {
					AppConfiguration.CurrentFormToSend.setTaskNumAndGuid(m_TaskNumber,m_TaskGuid);
					FormField tmpFormField = new FormField(
							"",
							6,
							null,
							null,
							String.format("%s : %s", getString(R.string.TaskNumber), AppConfiguration.CurrentFormToSend.getTaskNum()),
							"", 0, null, null, null, null, null, null, null,
							null, null, null, null, null, null, -1, "", "",
							"", "", "", "", "", null, "", "", 1, "", "", "", null );
					AppConfiguration.CurrentFormToSend.addCustomerNameOrTaskNum(new FormFieldToSend(tmpFormField));
				}

				// The customer POI is attached only if the lookup finds it; otherwise the form is
				// left without a POI.
				if (m_CustomerGuid != null && m_CustomerGuid.length() > 0) {
					POI currentCustomer = AppConfiguration.DB.getPoiByGuidOrCustomerNum(m_CustomerGuid);
					if (currentCustomer != null)
						AppConfiguration.CurrentFormToSend.setPoi(currentCustomer);
				}

				// The outer query passes a null parent, and each field it returns becomes a
				// FormFieldToSend that is added after the switch, whatever its type.
				for (FormField field : fields) {
					// table field require additional handling; other fields add directly to the formField array to be sent
					FormFieldToSend fieldToSend = new FormFieldToSend(field);

					switch (field.getType()) {
						case PageBreak:
							if (Build.VERSION.SDK_INT >= 11) {
								AppConfiguration.CurrentFormToSend.addFormField(new FormFieldToSend(null));
							}
							break;
						case StaticTable:
							ArrayList<FormField> tableFields = AppConfiguration.DB.getFormFieldsAsArray(selectedForm.getGuid(), field.getGuid());
							// One record per title plus a leading record with an empty title, for
							// example titles {"A","B"} give three records titled "", "A" and "B",
							// each with fresh copies of the table's child fields.
							int numOfStaticRecords = field.getStaticTableRecordsTitles().length+1;
							String[] staticTableRecordTitles  = field.getStaticTableRecordsTitles();
							for (int rowNum = 0; rowNum < numOfStaticRecords; ++rowNum) {
								ArrayList<FormFieldToSend> tableRecord = new ArrayList<FormFieldToSend>();
								for (FormField tableField : tableFields) {
									tableRecord.add(new FormFieldToSend(tableField));
								}
								if (Build.VERSION.SDK_INT >= 11)
									tableRecord.add(new FormFieldToSend(null)); // enter table
								fieldToSend.addTableRecord(tableRecord,(rowNum==0)?"":staticTableRecordTitles[rowNum-1]);
							}
							break;
						case Table:
							// A plain table gets exactly one starting record, with a null title.
							ArrayList<FormField> tableFields2 = AppConfiguration.DB.getFormFieldsAsArray(selectedForm.getGuid(), field.getGuid());
							ArrayList<FormFieldToSend> tableRecord = new ArrayList<FormFieldToSend>();
							for (FormField tableField : tableFields2) {
								tableRecord.add(new FormFieldToSend(tableField));
							}
							if (Build.VERSION.SDK_INT >= 11)
								tableRecord.add(new FormFieldToSend(null)); // enter table
							fieldToSend.addTableRecord(tableRecord,null);


							break;
						default:
							break;
					}
					AppConfiguration.CurrentFormToSend.addFormField(fieldToSend);
				}
				// On API 11 and above, the field list ends with one more null entry.
				if (Build.VERSION.SDK_INT >= 11) {
					AppConfiguration.CurrentFormToSend.addFormField(new FormFieldToSend(null));
				}
				m_Handler.post(m_UpdateUI);
			}
		};
		m_ProcessThread.start();

		m_ProgressDialog = ProgressDialog.show(FormsListActivity.this, getResources().getString(R.string.PleaseWait), getResources().getString(R.string.LoadingData), true);

	}

	private void updateUI() {
		// Runs on the UI thread. When CheckFlags(1) is true, the customer picker is shown first
		// and FormActivity is opened later from onActivityResult.
		m_ProgressDialog.dismiss();
		if (AppConfiguration.CurrentFormToSend.CheckFlags(1)) {
			showSelectCustomerAlertDialog();
		} else {
			Intent fillFormIntent = new Intent(this, FormActivity.class);
			AppConfiguration.CurrentOutboxID = -1;
			// Counts as a task entry when the screen came with a task number or with the
			// task-entry flag.
			boolean isTaskEntry = (m_TaskNumber != null || m_IsTaskEntry) ? true : false;
			fillFormIntent.putExtra("IsTaskEntry", isTaskEntry);
			startActivityForResult(fillFormIntent, RequestCode_Form);
		}
	}

	/**
	 * With no saved forms, a pending task click opens a new form and anything else shows an alert.
	 * With saved forms, a menu call (no selection) or a failed permission opens the saved list. A
	 * selection whose guid matches a saved item opens the list with FormGuid. Otherwise a new form
	 * is prepared.
	 */
	private void updateUIAfterLoadingSavedForms() {
		m_ProgressDialog.dismiss();
		Intent savedFormsIntent = new Intent(this, SavedFormsListActivity.class);
		savedFormsIntent.putExtra("TaskNum", m_TaskNumber);
		if (AppConfiguration.SavedForms.size() == 0) {
			if (m_SelectedForm == null || m_TaskNumber == null) {
				showThereAreNoSavedFormsAlertDialog();
			} else {
				setSelectedForm(m_SelectedForm);
				m_SelectedForm = null;
			}
		} else if (m_SelectedForm == null || !AppConfiguration.CheckPermission3(65536)) {
			startActivity(savedFormsIntent);
		} else {
			boolean match = false;
			for (OutboxItem currentItem : AppConfiguration.SavedForms) {
				if (currentItem.getGuid().equals(m_SelectedForm.getGuid())) {
					match = true;
					break;
				}
			}
			if (match) {
				savedFormsIntent.putExtra("FormGuid", m_SelectedForm.getGuid());
				startActivity(savedFormsIntent);
			} else {
				setSelectedForm(m_SelectedForm);
			}
			m_SelectedForm = null;
		}
	}

	private void updateUIAfterRefresh() {
		// Can also be posted by the two services without a download here, so the dialog may be
		// null or already dismissed.
		if (m_ProgressDialog != null) {
			m_ProgressDialog.dismiss();
		}
		// Undoes the keep-screen-on flag set by downloadCatalogItems before the list is rebuilt.
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		populateAdapter();
		if(m_ListAdapter != null)
			m_ListAdapter.notifyDataSetChanged();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);

		// The order values 2 to 4 fix the order of the three items.
		menu.add(Menu.NONE, Menu_SavedForms_ID, 2, getResources().getString(R.string.SavedForms)).setIcon(R.drawable.diskette_32).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		menu.add(Menu.NONE, Menu_SentForms_ID, 3, getResources().getString(R.string.SentForms)).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		menu.add(Menu.NONE, Menu_Refresh_ID, 4, getResources().getString(R.string.RefreshCatalog)).setIcon(R.drawable.refresh_32).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
	    switch (item.getItemId())
	    { 
	        case Menu_SavedForms_ID:
	            // A menu request usually has no pending selection, so it ends in the saved-forms
	            // list or the no-saved-forms alert.
	            getSavedForms();
	            break;
	        case Menu_SentForms_ID:
	        	// The sent-forms count is read on the UI thread before deciding between the alert
	        	// and the list.
	        	if (SentFormsListActivity.getSentForms().size() == 0)
	        		showThereAreNoSentFormsAlertDialog();
	        	else
	        		startActivity(new Intent(this, SentFormsListActivity.class));
	            break;
	        case Menu_Refresh_ID:

	        	downloadCatalogItems();
	            break;
	    }
	    // The superclass result is returned even for the items handled above.
	    return super.onOptionsItemSelected(item);
	}

	private void getSavedForms() {
		m_ProcessThread = new Thread() {
			@Override
			public void run() {
				// The query takes m_TaskNumber, which is null when the screen is not tied to a
				// task.
				AppConfiguration.SavedForms = AppConfiguration.DB.getSavedFormsAsArray(m_TaskNumber);
				m_Handler.post(m_UpdateUIAfterLoadingSavedForms);
			}
		};
		m_ProcessThread.start();

		m_ProgressDialog = ProgressDialog.show(FormsListActivity.this, getResources().getString(R.string.PleaseWait), getResources().getString(R.string.LoadingData), true);

	}

	private void downloadCatalogItems(){
		// The screen stays on until updateUIAfterRefresh clears the flag.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		ObjectsParser.isCatalogItemsLimit = false;
		m_ProcessThread = new Thread() {
			@Override
			public void run() {
				ObjectsParser.isCatalogItemsSearchResults = false;

				// periodically refresh the progress dialog while downloading
				TimerTask doAsynchronousTask = new TimerTask() {
					@Override
					public void run() {
						progressHandler.sendMessage(progressHandler.obtainMessage());
					}
				};
				m_Timer = new Timer();
				// Ticks every 100 ms from the start so the horizontal dialog tracks
				// ObjectsParser's counters while the blocking download runs on this thread.
				m_Timer.scheduleAtFixedRate(doAsynchronousTask, 0, 100);
				Utils.downloadCatalogItemsFromTransactionID();
				m_Timer.cancel();
				m_Handler.post(m_UpdateUIAfterRefresh);
			}
		};
		m_ProcessThread.start();

		// A non-cancellable horizontal dialog, so the user waits for the download and sees its
		// numbers.
		m_ProgressDialog = new ProgressDialog(FormsListActivity.this);
		m_ProgressDialog.setCancelable(false);
		m_ProgressDialog.setMessage(getResources().getString(R.string.LoadingData));
		m_ProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		m_ProgressDialog.show();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first back press is handled, not auto-repeats. It unregisters the refresh
		// Runnable before finishing with RESULT_CANCELED.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			GcmIntentService.removeRunnable(m_UpdateUIAfterRefresh);
			DownloadTransactionsService.removeRunnable(m_UpdateUIAfterRefresh);
			setResult(RESULT_CANCELED);
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	private void deleteForm(){
		// Only resets the current outbox id to -1.
		AppConfiguration.CurrentOutboxID = -1;
	}

	@Override
	protected void onDestroy() {
		GcmIntentService.removeRunnable(m_UpdateUIAfterRefresh);
		DownloadTransactionsService.removeRunnable(m_UpdateUIAfterRefresh);
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		switch (requestCode) {
		case RequestCode_Pois:
			// After a customer is picked, a header field of type 6 shows the customer name, or an
			// empty name if no POI is set, and the form opens the same way as in updateUI.
			if (resultCode == RESULT_OK) {
				FormField tmpFormField = new FormField(
						"",
						6,
						null,
						null,
						String.format("%s : %s", getString(R.string.Customer), AppConfiguration.CurrentFormToSend.getPoi() != null ? AppConfiguration.CurrentFormToSend.getPoi().getName() : ""),
						"", 0, null, null, null, null, null, null, null,
						null, null, null, null, null, null, -1, "", "",
						"", "", "", "", "", null, "", "", 1, "", "", "", null);
				AppConfiguration.CurrentFormToSend.addCustomerNameOrTaskNum(new FormFieldToSend(tmpFormField));
				Intent fillFormIntent = new Intent(this, FormActivity.class);
				AppConfiguration.CurrentOutboxID = -1;
				fillFormIntent.putExtra("IsTaskEntry", m_TaskNumber != null || m_IsTaskEntry);
				startActivityForResult(fillFormIntent, RequestCode_Form);
			}
			break;
		case RequestCode_Form:
			// A completed form passes RESULT_OK back, and the outbox id is reset unless permission
			// 65536 passes.
			if (resultCode == RESULT_OK) {
				setResult(RESULT_OK);
				if (!AppConfiguration.CheckPermission3(65536)) deleteForm();
			}
			// Whatever the result, a task-linked screen closes unless the task entry type is
			// TaskFormFill.
			if (m_TaskNumber != null || m_IsTaskEntry) {
				if (TaskToReport.EntryType != ServerUpdater.eEntryType.TaskFormFill)
					finish();
			}
			break;
		}

	}

	@Override
	protected void onResume() {
		super.onResume();

		// start the catalog download when it is due
		if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
			if (Utils.itsAboutTimeToDownloadCatalog()) {
				downloadCatalogItems();
			}
		}
	}
}
