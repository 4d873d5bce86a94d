package org.me.mirstrack;

import java.util.ArrayList;
import java.util.Date;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import org.me.mirstrack.NetworkConnection.ServerUpdater;
import org.me.mirstrack.Objects.Task;
import org.me.mirstrack.Objects.TaskToReport;
import org.me.mirstrack.Signature.FingerPaintLowMemory;

/**
 * Reports TaskToReport.EntryType for the task in TaskToReport (set by the caller with
 * TaskToReport.init) with notes, catalog items (TableActivity SelectedCatalogItemsTasks) and a
 * signature (FingerPaintLowMemory, stored as a file of the outbox row opened here). With
 * "isMultiselectionTasks" the same report goes out for every task in AppConfiguration.SelectedTasks.
 * RESULT_OK once queued.
 */
public class TaskReportActivity extends AppCompatBaseActivity
{
	private static final int RequestCode_CatalogItems = 1;
	private static final int RequestCode_Signature = 2;

	private final Handler m_Handler = new Handler();
	private ProgressDialog m_ProgressDialog;
	private boolean m_IsSuccessfullySent;
	private boolean m_IsMultiselectionTasks;
	private long m_OutboxID = -1;
	private EditText m_Info;
	private TextView m_Summary;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setTitle(Utils.getEntryTypeString(TaskToReport.EntryType, this) + " - " + TaskToReport.TaskNum);
		m_IsMultiselectionTasks = getIntent().getBooleanExtra("isMultiselectionTasks", false);

		// The outbox row exists from the start so the signature can be stored as its file.
		if (savedInstanceState != null)
			m_OutboxID = savedInstanceState.getLong("OutboxID", -1);
		if (AppConfiguration.ServerProtocol >= 12)
		{
			if (m_OutboxID == -1)
				m_OutboxID = AppConfiguration.DB.insertOutboxRow(TaskToReport.TaskGuid, "", "", "", TaskToReport.TaskNum == null ? "" : TaskToReport.TaskNum,
					ServerUpdater.SDF.format(new Date()), TaskToReport.EntryType, AppConfiguration.EmployeeGuid);
			AppConfiguration.CurrentOutboxID = m_OutboxID;
		}

		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		TextView name = new TextView(this);
		name.setText(TaskToReport.TaskName);
		layout.addView(name);
		m_Info = new EditText(this);
		m_Info.setHint(R.string.Notes);
		m_Info.setMinLines(3);
		layout.addView(m_Info);
		m_Summary = new TextView(this);
		layout.addView(m_Summary);
		setContentView(layout);
		updateSummary();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		outState.putLong("OutboxID", m_OutboxID);
	}

	private void updateSummary()
	{
		m_Summary.setText(getString(R.string.CatalogItems) + ": " + TaskToReport.CatalogItems.size()
				+ (TaskToReport.Signature != null ? "\n" + getString(R.string.Signature) : ""));
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		menu.add(0, 1, 1, R.string.CatalogItems).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		if (m_OutboxID != -1)
			menu.add(0, 2, 2, R.string.Signature).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		menu.add(0, 3, 3, R.string.Send).setIcon(R.drawable.send_32).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			case 1:
			{
				Intent intent = new Intent(this, TableActivity.class);
				intent.putExtra("ObjectType", "SelectedCatalogItemsTasks");
				startActivityForResult(intent, RequestCode_CatalogItems);
				return true;
			}
			case 2:
			{
				AppConfiguration.CurrentOutboxID = m_OutboxID;
				Intent intent = new Intent(this, FingerPaintLowMemory.class);
				intent.putExtra("SignatureType", "TaskReport");
				startActivityForResult(intent, RequestCode_Signature);
				return true;
			}
			case 3:
				TaskToReport.AdditionalInfo = m_Info.getText().toString();
				send();
				return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		updateSummary();
	}

	private static String createXML(String taskNum, String taskGuid)
	{
		StringBuilder sb = new StringBuilder();
		sb.append("<TaskNum>").append(taskNum).append("</TaskNum>");
		sb.append("<TaskGuid>").append(taskGuid).append("</TaskGuid>");
		sb.append("<TemplateGUID>").append(TaskToReport.TemplateGuid == null ? "" : TaskToReport.TemplateGuid).append("</TemplateGUID>");
		sb.append("<Info>").append(android.text.TextUtils.htmlEncode(TaskToReport.AdditionalInfo == null ? "" : TaskToReport.AdditionalInfo)).append("</Info>");
		sb.append(TaskToReport.getCatalogItemsAsXML());
		return sb.toString();
	}

	private void send()
	{
		final ArrayList<Task> others = new ArrayList<Task>();
		if (m_IsMultiselectionTasks)
			for (Task task : AppConfiguration.SelectedTasks)
				if (!task.getTaskGuid().equals(TaskToReport.TaskGuid))
					others.add(task);

		new Thread()
		{
			@Override
			public void run()
			{
				String entry = Utils.getEntryTypeString(TaskToReport.EntryType, TaskReportActivity.this);
				if (m_OutboxID != -1)
				{
					AppConfiguration.DB.updateOutboxRowDisplayRows(createXML(TaskToReport.TaskNum, TaskToReport.TaskGuid), m_OutboxID, entry, TaskToReport.TaskNum, TaskToReport.TaskName);
					for (Task task : others)
					{
						long id = AppConfiguration.DB.insertOutboxRow(task.getTaskGuid(), "", "", "", task.getGUID(), ServerUpdater.SDF.format(new Date()), TaskToReport.EntryType, AppConfiguration.EmployeeGuid);
						AppConfiguration.DB.updateOutboxRowDisplayRows(createXML(task.getGUID(), task.getTaskGuid()), id, entry, task.getGUID(), task.getName());
					}
					ServerUpdater.runSyncService();
					m_IsSuccessfullySent = true;
				}
				else
				{
					m_IsSuccessfullySent = ServerUpdater.SendReport(TaskToReport.EntryType, createXML(TaskToReport.TaskNum, TaskToReport.TaskGuid), 0, true, false, true);
					for (Task task : others)
						m_IsSuccessfullySent &= ServerUpdater.SendReport(TaskToReport.EntryType, createXML(task.getGUID(), task.getTaskGuid()), 0, true, false, true);
				}
				m_Handler.post(m_UpdateUIAfterSend);
			}
		}.start();
		m_ProgressDialog = ProgressDialog.show(this, getResources().getString(R.string.PleaseWait), getResources().getString(R.string.SendingData), true);
	}

	final Runnable m_UpdateUIAfterSend = new Runnable()
	{
		public void run()
		{
			if (m_ProgressDialog != null && m_ProgressDialog.isShowing())
				m_ProgressDialog.dismiss();
			if (!m_IsSuccessfullySent)
			{
				Toast.makeText(TaskReportActivity.this, R.string.ConnectionFailed, Toast.LENGTH_LONG).show();
				return;
			}
			m_OutboxID = -1;
			AppConfiguration.CurrentOutboxID = -1;
			Toast.makeText(TaskReportActivity.this, R.string.EntryWillBeSentSoon, Toast.LENGTH_LONG).show();
			setResult(RESULT_OK);
			finish();
		}
	};

	@Override
	public void onBackPressed()
	{
		// Leaving without sending drops the row opened for this report and its files.
		if (m_OutboxID != -1)
		{
			AppConfiguration.DB.deleteFilesRowByOutboxID(m_OutboxID);
			AppConfiguration.DB.deleteOutboxRow(m_OutboxID);
			AppConfiguration.CurrentOutboxID = -1;
		}
		setResult(RESULT_CANCELED);
		super.onBackPressed();
	}
}
