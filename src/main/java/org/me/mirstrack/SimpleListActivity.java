package org.me.mirstrack;

import java.util.ArrayList;
import java.util.Date;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import org.me.mirstrack.Forms.ComboBoxData;
import org.me.mirstrack.NetworkConnection.ServerUpdater;
import org.me.mirstrack.Objects.NameGuid;
import org.me.mirstrack.Objects.NameValueCollection;
import org.me.mirstrack.Objects.ObjectsParser;
import org.me.mirstrack.Objects.PredefinedMessage;
import org.me.mirstrack.Objects.TaskToReport;

/**
 * One list screen for many pickers, chosen by the "ObjectType" extra. Each type shows its items and
 * hands the choice back the way its caller reads it: result extras (AttendanceReportsEmployees:
 * EmpGuid/EmpName; FormMultiScan: barcodes), the current form field (Form* types), or the action the
 * choice stands for (Employees: reassign the selected task; TaskEmployees: show that employee's tasks).
 */
public class SimpleListActivity extends AppCompatBaseActivity
{
	private final Handler m_Handler = new Handler();
	private ProgressDialog m_ProgressDialog;
	private boolean m_IsSuccessfullySent;

	private String m_ObjectType;
	private ArrayAdapter<String> m_Adapter;
	private ArrayList<String> m_Values = new ArrayList<String>();	// value behind each shown text
	private ArrayList<String> m_Texts = new ArrayList<String>();
	private ArrayList<String> m_Extra = new ArrayList<String>();	// FormWebServiceResponse: long text
	private EditText m_EditText;
	private NameGuid m_SelectedEmployee;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		Bundle extras = getIntent().getExtras();
		m_ObjectType = (extras == null ? "" : extras.getString("ObjectType", ""));
		if (extras != null && extras.getString("Title") != null)
			setTitle(extras.getString("Title"));

		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		if (m_ObjectType.equals("FormMultiScan") || m_ObjectType.equals("ComboboxAutoComplete"))
		{
			m_EditText = new EditText(this);
			m_EditText.setSingleLine(true);
			m_EditText.setHint(m_ObjectType.equals("FormMultiScan") ? R.string.Barcode : R.string.Search);
			layout.addView(m_EditText);
		}
		ListView listView = new ListView(this);
		layout.addView(listView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
		setContentView(layout);

		fillItems(extras);
		m_Adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, new ArrayList<String>(m_Texts));
		listView.setAdapter(m_Adapter);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				int index = indexOfAdapterPosition(position);
				if (index >= 0)
					onItemSelected(index);
			}
		});

		if (m_ObjectType.equals("FormMultiScan"))
		{
			listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
				public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
					m_Texts.remove(m_Adapter.getItem(position));
					m_Adapter.remove(m_Adapter.getItem(position));
					return true;
				}
			});
			m_EditText.setOnEditorActionListener(new android.widget.TextView.OnEditorActionListener() {
				public boolean onEditorAction(android.widget.TextView v, int actionId, android.view.KeyEvent event) {
					addBarcode(m_EditText.getText().toString().trim());
					return true;
				}
			});
		}
		else if (m_ObjectType.equals("ComboboxAutoComplete"))
		{
			m_EditText.addTextChangedListener(new TextWatcher() {
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
				public void onTextChanged(CharSequence s, int start, int before, int count) {}
				public void afterTextChanged(Editable s) {
					String filter = s.toString().toLowerCase();
					m_Adapter.clear();
					for (String text : m_Texts)
						if (text.toLowerCase().contains(filter))
							m_Adapter.add(text);
				}
			});
		}

		if (m_ObjectType.equals("FormTaskTypes"))
		{
			// the task types come with the task-category request, as AddTaskActivity makes it
			new Thread()
			{
				@Override
				public void run()
				{
					m_IsSuccessfullySent = ServerUpdater.SendReport(ServerUpdater.eEntryType.RequestTaskCategoryList, "", 0, false, true, false);
					m_Handler.post(m_UpdateUIAfterTaskTypes);
				}
			}.start();
			m_ProgressDialog = ProgressDialog.show(this, getResources().getString(R.string.PleaseWait), getResources().getString(R.string.LoadingData), true);
		}
		else if (m_Texts.size() == 0 && !m_ObjectType.equals("FormMultiScan"))
			Toast.makeText(this, R.string.no_items_to_display, Toast.LENGTH_LONG).show();
	}

	final Runnable m_UpdateUIAfterTaskTypes = new Runnable()
	{
		public void run()
		{
			if (m_ProgressDialog != null && m_ProgressDialog.isShowing())
				m_ProgressDialog.dismiss();
			if (!m_IsSuccessfullySent)
				Toast.makeText(SimpleListActivity.this, R.string.ConnectionFailed, Toast.LENGTH_LONG).show();
			for (NameGuid type : ObjectsParser.getAddTaskTypesList())
			{
				add(type.getName(), type.getGUID());
				m_Adapter.add(type.getName());
			}
			if (m_Texts.size() == 0)
				Toast.makeText(SimpleListActivity.this, R.string.no_items_to_display, Toast.LENGTH_LONG).show();
		}
	};

	private int indexOfAdapterPosition(int position)
	{
		// shown items keep the order of m_Texts, so the n-th shown copy of a text is its n-th copy there
		String text = m_Adapter.getItem(position);
		int occurrence = 0;
		for (int i = 0; i < position; i++)
			if (text.equals(m_Adapter.getItem(i)))
				occurrence++;
		for (int i = 0; i < m_Texts.size(); i++)
			if (m_Texts.get(i).equals(text) && occurrence-- == 0)
				return i;
		return -1;
	}

	private void add(String text, String value)
	{
		m_Texts.add(text == null ? "" : text);
		m_Values.add(value);
	}

	private void fillItems(Bundle extras)
	{
		if (m_ObjectType.equals("Employees") || m_ObjectType.equals("TaskEmployees")
				|| m_ObjectType.equals("AttendanceReportsEmployees") || m_ObjectType.equals("FormEmployees"))
		{
			setTitle(R.string.SelectEmployee);
			for (NameGuid emp : ObjectsParser.getEmpList())
				add(emp.getName(), emp.getGUID());
		}
		else if (m_ObjectType.equals("FormTaskTypes"))
			setTitle(R.string.ChooseTaskType);
		else if (m_ObjectType.equals("ComboboxAutoComplete"))
		{
			if (AppConfiguration.CurrentFormFieldToSend.getComboBoxData() != null)
				for (ComboBoxData data : AppConfiguration.CurrentFormFieldToSend.getComboBoxData())
					add(data.getText(), data.getValue());
		}
		else if (m_ObjectType.equals("FormWebServiceResponse"))
		{
			// Items: repeated <Item> elements with the same tags as a single answer
			// (ShortText shown and stored as the value, LongText, Value behind).
			String items = extras.getString("Items", "");
			int index = items.indexOf("<Item>");
			while (index != -1)
			{
				int end = items.indexOf("</Item>", index);
				if (end == -1)
					break;
				String item = items.substring(index, end);
				add(org.me.mirstrack.NetworkConnection.Utils.GetXMLTagValue(item, "ShortText"), org.me.mirstrack.NetworkConnection.Utils.GetXMLTagValue(item, "Value"));
				m_Extra.add(org.me.mirstrack.NetworkConnection.Utils.GetXMLTagValue(item, "LongText"));
				index = items.indexOf("<Item>", end);
			}
		}
		else if (m_ObjectType.equals("FormMultiScan"))
		{
			String value = AppConfiguration.CurrentFormFieldToSend.getValue();
			if (value != null)
				for (String barcode : value.split(","))
					if (barcode.length() > 0)
						add(barcode, barcode);
		}
		else if (m_ObjectType.equals("PredefinedMessages"))
		{
			setTitle(R.string.PredefinedMessages);
			for (PredefinedMessage message : AppConfiguration.DB.getPredefinedMessagesAsArray())
				add(message.getName(), message.getGUID());
		}
		else if (m_ObjectType.equals("AdditionalInfoXMLCommands"))
		{
			// The commands are the additional-info collections one level below the current path.
			String path = extras.getString("CommandTitle");
			setTitle(path);
			if (AppConfiguration.SelectedTask != null && AppConfiguration.SelectedTask.getVecAdditionalInfoXML() != null)
				for (NameValueCollection nvc : AppConfiguration.SelectedTask.getVecAdditionalInfoXML())
					if (nvc.getName().startsWith(path + "|") && nvc.getName().indexOf('|', path.length() + 1) == -1)
						add(nvc.getName().substring(path.length() + 1), nvc.getName());
		}
		else if (m_ObjectType.equals("Help"))
		{
			setTitle(R.string.Help);
			add(AppConfiguration.ApplicationName + " " + AppConfiguration.VersionName, null);
			if (AppConfiguration.CurrentProvider.Name != null)
				add(AppConfiguration.CurrentProvider.Name, null);
			if (AppConfiguration.CurrentProvider.ContactUs != null && AppConfiguration.CurrentProvider.ContactUs.length() > 0)
				add(AppConfiguration.CurrentProvider.ContactUs, null);
		}
	}

	private void onItemSelected(int index)
	{
		String text = m_Texts.get(index);
		String value = m_Values.get(index);

		if (m_ObjectType.equals("AttendanceReportsEmployees"))
		{
			Intent data = new Intent();
			data.putExtra("EmpGuid", value);
			data.putExtra("EmpName", text);
			setResult(RESULT_OK, data);
			finish();
		}
		else if (m_ObjectType.equals("FormEmployees") || m_ObjectType.equals("FormTaskTypes") || m_ObjectType.equals("ComboboxAutoComplete"))
		{
			AppConfiguration.CurrentFormFieldToSend.setValue(text);
			AppConfiguration.CurrentFormFieldToSend.setValueBehind(value);
			// FormToSend sends an employee field's guid from its AdditionalInfoGuid
			if (m_ObjectType.equals("FormEmployees"))
				AppConfiguration.CurrentFormFieldToSend.setAdditionalInfoGuid(value);
			if (AppConfiguration.CurrentArrayAdapter != null)
				AppConfiguration.CurrentArrayAdapter.notifyDataSetChanged();
			setResult(RESULT_OK);
			finish();
		}
		else if (m_ObjectType.equals("FormWebServiceResponse"))
		{
			AppConfiguration.CurrentFormFieldToSend.setValue(text);
			AppConfiguration.CurrentFormFieldToSend.setAdditionalInfoGuid(m_Extra.get(index));
			AppConfiguration.CurrentFormFieldToSend.setValueBehind(value);
			if (AppConfiguration.CurrentArrayAdapter != null)
				AppConfiguration.CurrentArrayAdapter.notifyDataSetChanged();
			setResult(RESULT_OK);
			finish();
		}
		else if (m_ObjectType.equals("AdditionalInfoXMLCommands"))
		{
			AppConfiguration.AdditionalInfoXMLXPath = value;
			AppConfiguration.AdditionalInfoXMLXPathPosition++;
			Intent intent;
			if (Utils.needToDisplayCommandsList(value))
			{
				intent = new Intent(this, SimpleListActivity.class);
				intent.putExtra("ObjectType", "AdditionalInfoXMLCommands");
			}
			else
			{
				intent = new Intent(this, TableActivity.class);
				intent.putExtra("ObjectType", "TaskAdditionalInfo");
			}
			intent.putExtra("CommandTitle", value);
			startActivity(intent);
		}
		else if (m_ObjectType.equals("Employees"))
		{
			m_SelectedEmployee = new NameGuid(value, text);
			new AlertDialog.Builder(this)
				.setTitle(R.string.Reassign)
				.setMessage(text)
				.setPositiveButton(R.string.Yes, new android.content.DialogInterface.OnClickListener() {
					public void onClick(android.content.DialogInterface dialog, int which) {
						sendReassignTask();
					}
				})
				.setNegativeButton(R.string.No, null).create().show();
		}
		else if (m_ObjectType.equals("TaskEmployees"))
		{
			m_SelectedEmployee = new NameGuid(value, text);
			requestEmployeeTasks();
		}
	}

	private void addBarcode(String barcode)
	{
		if (barcode.length() == 0)
			return;
		String mask = getIntent().getStringExtra("InputMask");
		if (mask != null && mask.length() > 0 && !Utils.isStringMatchMaskedEditTextPattern(barcode, mask))
		{
			Toast.makeText(this, R.string.InvalidBarcode, Toast.LENGTH_LONG).show();
			return;
		}
		add(barcode, barcode);
		m_Adapter.add(barcode);
		m_EditText.setText("");
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		if (m_ObjectType.equals("FormMultiScan"))
		{
			menu.add(0, 1, 1, R.string.Add).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
			menu.add(0, 2, 2, R.string.OK).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if (item.getItemId() == 1)
		{
			addBarcode(m_EditText.getText().toString().trim());
			return true;
		}
		if (item.getItemId() == 2)
		{
			StringBuilder barcodes = new StringBuilder();
			for (String barcode : m_Texts)
			{
				if (barcodes.length() > 0)
					barcodes.append(",");
				barcodes.append(barcode);
			}
			AppConfiguration.CurrentFormFieldToSend.setValue(barcodes.toString());
			Intent data = new Intent();
			data.putExtra("barcodes", barcodes.toString());
			setResult(RESULT_OK, data);
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Reassigns the selected task (TaskToReport) to the chosen employee, the same entry the lists send
	 * for "reassign to me": queued in the outbox from protocol 12, sent at once before.
	 */
	private void sendReassignTask()
	{
		new Thread()
		{
			@Override
			public void run()
			{
				String xml = "<TaskNum>" + TaskToReport.TaskNum + "</TaskNum><NewEmployeeGuid>" + m_SelectedEmployee.getGUID() + "</NewEmployeeGuid>";
				if (AppConfiguration.ServerProtocol >= 12)
				{
					long id = AppConfiguration.DB.insertOutboxRow("", "", "", "", (TaskToReport.TaskNum == null ? "" : TaskToReport.TaskNum),
							ServerUpdater.SDF.format(new Date()), ServerUpdater.eEntryType.ReassignTask, AppConfiguration.EmployeeGuid);
					AppConfiguration.DB.updateOutboxRowToReady(xml, id);
					ServerUpdater.runSyncService();
					m_IsSuccessfullySent = true;
				}
				else
					m_IsSuccessfullySent = ServerUpdater.SendReport(ServerUpdater.eEntryType.ReassignTask, xml, 0, true, false, true);
				m_Handler.post(m_UpdateUIAfterSend);
			}
		}.start();
		m_ProgressDialog = ProgressDialog.show(this, getResources().getString(R.string.PleaseWait), getResources().getString(R.string.SendingData), true);
	}

	private void requestEmployeeTasks()
	{
		new Thread()
		{
			@Override
			public void run()
			{
				m_IsSuccessfullySent = ServerUpdater.SendReport(AppConfiguration.ServerProtocol >= 13 ? ServerUpdater.eEntryType.RequestTaskList2 : ServerUpdater.eEntryType.RequestTaskList,
						"<EmployeeGuid>" + m_SelectedEmployee.getGUID() + "</EmployeeGuid>", 0, false, true, true);
				m_Handler.post(m_UpdateUIAfterSend);
			}
		}.start();
		m_ProgressDialog = ProgressDialog.show(this, getResources().getString(R.string.PleaseWait), getResources().getString(R.string.LoadingData), true);
	}

	final Runnable m_UpdateUIAfterSend = new Runnable()
	{
		public void run()
		{
			if (m_ProgressDialog != null && m_ProgressDialog.isShowing())
				m_ProgressDialog.dismiss();
			if (!m_IsSuccessfullySent)
			{
				Toast.makeText(SimpleListActivity.this, R.string.ConnectionFailed, Toast.LENGTH_LONG).show();
				return;
			}
			if (m_ObjectType.equals("TaskEmployees"))
			{
				Intent intent = new Intent(SimpleListActivity.this, TripleListActivity.class);
				intent.putExtra("ListType", "TasksOthers");
				intent.putExtra("EmployeeName", m_SelectedEmployee.getName());
				startActivity(intent);
			}
			else
				Toast.makeText(SimpleListActivity.this, AppConfiguration.ServerProtocol >= 12 ? R.string.EntryWillBeSentSoon : R.string.OperationCompletedSuccessfully, Toast.LENGTH_LONG).show();
			setResult(RESULT_OK);
			finish();
		}
	};
}
