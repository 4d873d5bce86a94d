/*
 * Keeps m_SavedForms, the list behind the adapter, filled with outbox rows from the database, and
 * reloads it each time FormActivity returns without RESULT_OK. A tap rebuilds the chosen form on a
 * worker thread into the shared AppConfiguration.CurrentFormToSend. The worker then posts
 * m_UpdateUI, which opens FormActivity only if the form was found. A RESULT_OK from FormActivity
 * is passed on to the caller and this screen closes.
 */
package org.me.mirstrack;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import org.me.mirstrack.Forms.Form;
import org.me.mirstrack.Forms.FormActivity;
import org.me.mirstrack.Forms.FormField;
import org.me.mirstrack.Forms.FormFieldToSend;
import org.me.mirstrack.Forms.FormToSend;
import org.me.mirstrack.Objects.OutboxItem;

/**
 * Lists the forms saved in the outbox for the task number TaskNum (all forms without a task when
 * it is null), only those of form FormGuid when that extra is given, and reopens the chosen one
 * in FormActivity under its own outbox row.
 */
public class SavedFormsListActivity extends AppCompatBaseActivity
{
	/**
	 * Request code for FormActivity, checked in onActivityResult.
	 */
	private final int RequestCode_Form = 1;

	private ListView _listView;
	private SavedFormsAdapter m_ListAdapter;
	private ArrayList<OutboxItem> m_SavedForms = new ArrayList<OutboxItem>();
	private String m_TaskNum;
	private String m_FormGuid;
	/**
	 * Passed on to FormActivity unchanged.
	 */
	private boolean m_IsTaskEntry;
	/**
	 * Set on the UI thread before the worker starts, and read in updateUI after the worker's post.
	 */
	private OutboxItem m_SelectedItem;
	/**
	 * Written by the worker thread and read in updateUI after m_Handler runs m_UpdateUI.
	 */
	private boolean m_IsFormLoaded;
	private ProgressDialog m_ProgressDialog;
	private Thread m_ProcessThread;

	final Handler m_Handler = new Handler();

	final Runnable m_UpdateUI = new Runnable() {
		public void run() {
			updateUI();
		}
	};

	/**
	 * Each row shows the form's name, a date line and a fixed form icon.
	 */
	private class SavedFormsAdapter extends ArrayAdapter<OutboxItem>
	{
		public SavedFormsAdapter(Context context, ArrayList<OutboxItem> objects)
		{
			super(context, R.layout.double_list_row_with_image_ltr, objects);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			View v = convertView;
			// A recycled row keeps the layout it was inflated with; the RTL or LTR layout is
			// chosen only when a new row is inflated.
			if (v == null)
			{
				LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(AppConfiguration.isRTL() ? R.layout.double_list_row_with_image_rtl : R.layout.double_list_row_with_image_ltr, null);
			}

			OutboxItem item = getItem(position);
			TextView topRowTextView = (TextView) v.findViewById(R.id.toptext);
			TextView bottomRowTextView = (TextView) v.findViewById(R.id.bottomtext);
			ImageView imageView = (ImageView) v.findViewById(R.id.icon);
			if (topRowTextView != null)
				topRowTextView.setText(item.getName());
			if (bottomRowTextView != null)
			{
				// The modification date is preferred over the creation date. The customer is
				// appended after a space only when it is non-empty, as in "date Customer".
				String date = item.getModificationDate() != null ? item.getModificationDate() : item.getCreationDate();
				bottomRowTextView.setText(item.getCustomer() != null && item.getCustomer().length() > 0 ? date + " " + item.getCustomer() : date);
			}
			if (imageView != null)
				imageView.setImageResource(R.drawable.form_48);
			return v;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.list_forms_main);
		_listView = (ListView) findViewById(android.R.id.list);
		setTitle(R.string.SavedForms);

		Bundle ex = getIntent().getExtras();
		if (ex != null)
		{
			m_TaskNum = ex.getString("TaskNum");
			m_FormGuid = ex.getString("FormGuid");
			// When the IsTaskEntry extra is absent, it defaults to true exactly when a TaskNum was
			// given.
			m_IsTaskEntry = ex.getBoolean("IsTaskEntry", m_TaskNum != null);
		}

		m_ListAdapter = new SavedFormsAdapter(this, m_SavedForms);
		_listView.setAdapter(m_ListAdapter);
		_listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				openSavedForm(m_ListAdapter.getItem(position));
			}
		});

		loadSavedForms();
	}

	private void loadSavedForms()
	{
		// The list backing the adapter is refilled in place, so notifyDataSetChanged is enough to
		// refresh the view.
		m_SavedForms.clear();
		for (OutboxItem item : AppConfiguration.DB.getSavedFormsAsArray(m_TaskNum))
		{
			// A null m_FormGuid keeps every row; otherwise only rows whose getGuid() equals it are
			// kept.
			if (m_FormGuid == null || m_FormGuid.equals(item.getGuid()))
				m_SavedForms.add(item);
		}
		m_ListAdapter.notifyDataSetChanged();
	}

	/**
	 * Rebuilds AppConfiguration.CurrentFormToSend from the form's fields, as the forms lists do,
	 * then fills it from the saved XML and the files of the outbox row.
	 */
	private void openSavedForm(final OutboxItem item)
	{
		m_SelectedItem = item;
		m_ProcessThread = new Thread()
		{
			@Override
			public void run()
			{
				// When no form is found, only the flag is set and the worker still posts
				// m_UpdateUI, which then shows the not-found toast.
				Form form = AppConfiguration.DB.getFormWithoutPreDeleted(item.getGuid(), AppConfiguration.CheckPermission2(524288));
				m_IsFormLoaded = (form != null);
				if (m_IsFormLoaded)
				{
					ArrayList<FormField> fields = AppConfiguration.DB.getFormFieldsAsArray(form.getGuid(), null);
					AppConfiguration.CurrentFormToSend = new FormToSend(new Form(form));

					// The task header field is added only for rows that have a task number. The
					// task GUID is read from the saved XML, and "" is used when that tag is
					// missing.
					if (item.getTaskNum() != null && item.getTaskNum().length() > 0)
					{
						String taskGuid = org.me.mirstrack.NetworkConnection.Utils.GetXMLTagValueOrNull(item.getData(), "TaskGuid");
						AppConfiguration.CurrentFormToSend.setTaskNumAndGuid(item.getTaskNum(), taskGuid != null ? taskGuid : "");
						AppConfiguration.CurrentFormToSend.addCustomerNameOrTaskNum(new FormFieldToSend(new FormField("", 6, null, null,
								String.format("%s : %s", getString(R.string.TaskNumber), item.getTaskNum()),
								"", 0, null, null, null, null, null, null, null,
								null, null, null, null, null, null, -1, "", "",
								"", "", "", "", "", null, "", "", 1, "", "", "", null)));
					}

					for (FormField field : fields)
					{
						FormFieldToSend fieldToSend = new FormFieldToSend(field);
						switch (field.getType())
						{
							case PageBreak:
								// On API level 11 and above, a null entry is added before the page
								// break's own field; on older levels only the field itself is
								// added at the end of the loop.
								if (Build.VERSION.SDK_INT >= 11)
									AppConfiguration.CurrentFormToSend.addFormField(new FormFieldToSend(null));
								break;
							case StaticTable:
							{
								ArrayList<FormField> tableFields = AppConfiguration.DB.getFormFieldsAsArray(form.getGuid(), field.getGuid());
								String[] titles = field.getStaticTableRecordsTitles();
								// A static table gets one record more than it has titles: record 0
								// has an empty title and record n is titled titles[n-1]. For
								// example, two titles give three records titled "", the first
								// title and the second title.
								for (int rowNum = 0; rowNum < titles.length + 1; ++rowNum)
								{
									ArrayList<FormFieldToSend> tableRecord = new ArrayList<FormFieldToSend>();
									for (FormField tableField : tableFields)
										tableRecord.add(new FormFieldToSend(tableField));
									if (Build.VERSION.SDK_INT >= 11)
										tableRecord.add(new FormFieldToSend(null));
									fieldToSend.addTableRecord(tableRecord, (rowNum == 0) ? "" : titles[rowNum - 1]);
								}
								break;
							}
							case Table:
							{
								ArrayList<FormField> tableFields = AppConfiguration.DB.getFormFieldsAsArray(form.getGuid(), field.getGuid());
								ArrayList<FormFieldToSend> tableRecord = new ArrayList<FormFieldToSend>();
								for (FormField tableField : tableFields)
									tableRecord.add(new FormFieldToSend(tableField));
								if (Build.VERSION.SDK_INT >= 11)
									tableRecord.add(new FormFieldToSend(null));
								// A plain table starts with a single record that has a null title.
								fieldToSend.addTableRecord(tableRecord, null);
								break;
							}
							case Pictures:
							case PictureWithAutomaticRecognition:
								// Pictures, signatures and files are attached by the outbox row ID
								// together with the field GUID.
								AppConfiguration.CurrentFormToSend.setPictures(item.getID(), field.getGuid());
								break;
							case Signature:
								AppConfiguration.CurrentFormToSend.setSignature(item.getID(), field.getGuid());
								break;
							case FileSelection:
								AppConfiguration.CurrentFormToSend.setFiles(item.getID(), field.getGuid());
								break;
							default:
								break;
						}
						// Every field, page breaks and tables included, is appended after its
						// type-specific step, in the order the database returned them.
						AppConfiguration.CurrentFormToSend.addFormField(fieldToSend);
					}
					if (Build.VERSION.SDK_INT >= 11)
						AppConfiguration.CurrentFormToSend.addFormField(new FormFieldToSend(null));

					// The saved values are applied only after every field exists, so the XML has
					// fields to fill.
					if (item.getData() != null && item.getData().length() > 0)
						AppConfiguration.CurrentFormToSend.fillFormWithXML(item.getData());
				}
				m_Handler.post(m_UpdateUI);
			}
		};
		m_ProcessThread.start();

		// Shown after the thread starts; updateUI dismisses it whether or not the form loaded.
		m_ProgressDialog = ProgressDialog.show(this, getResources().getString(R.string.PleaseWait), getResources().getString(R.string.LoadingData), true);
	}

	private void updateUI()
	{
		m_ProgressDialog.dismiss();

		if (!m_IsFormLoaded)
		{
			Toast.makeText(this, getString(R.string.NoFormFoundPleaseContactSystemAdministrator), Toast.LENGTH_LONG).show();
			return;
		}

		Intent intent = new Intent(this, FormActivity.class);
		// Set just before FormActivity starts, so FormActivity works on the row that was tapped.
		AppConfiguration.CurrentOutboxID = m_SelectedItem.getID();
		intent.putExtra("IsTaskEntry", m_IsTaskEntry);
		startActivityForResult(intent, RequestCode_Form);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		if (requestCode == RequestCode_Form)
		{
			if (resultCode == RESULT_OK)
			{
				setResult(RESULT_OK);
				finish();
			}
			else
			{
				// Any result other than RESULT_OK reloads the list from the outbox so it shows the
				// rows as they stand after the form closed.
				loadSavedForms();
			}
		}
	}
}
