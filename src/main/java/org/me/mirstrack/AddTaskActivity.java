/*
 * Builds the add-task form in code and fills the type spinner from a task-category request made on
 * a background thread. The customer is picked on the POI list screen; only the button label is
 * refreshed here, and the customer is read from TaskToAdd when sending. Send copies the form into
 * the static TaskToAdd fields, checks them with isValid() and turns them into an XML fragment.
 * Another thread then queues that fragment in the outbox or sends it directly. Each worker thread
 * reports through m_IsSuccessfullySent and posts a Runnable to m_Handler, which dismisses the
 * progress dialog on the UI thread.
 */
package org.me.mirstrack;

import java.util.ArrayList;
import java.util.Date;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import org.me.mirstrack.NetworkConnection.ServerUpdater;
import org.me.mirstrack.Objects.NameGuid;
import org.me.mirstrack.Objects.ObjectsParser;
import org.me.mirstrack.Objects.TaskToAdd;

/**
 * New task (TaskToAdd, initialised by the caller): task type from RequestTaskCategoryList, customer from
 * the POI list (PoisTaskAdd), description and duration; Send queues a CreateTask entry.
 */
public class AddTaskActivity extends AppCompatBaseActivity
{
	/**
	 * Request code for the POI list opened from the customer button; onActivityResult matches on
	 * it.
	 */
	private static final int RequestCode_Customer = 1;

	/**
	 * Created with the activity on the UI thread, so Runnables posted from worker threads run
	 * there.
	 */
	private final Handler m_Handler = new Handler();
	private ProgressDialog m_ProgressDialog;
	/**
	 * Written by the worker threads and read in the posted Runnables; shared by the type load and
	 * the send.
	 */
	private boolean m_IsSuccessfullySent;

	private Spinner m_TypeSpinner;
	private Button m_CustomerButton;
	private EditText m_Description;
	private EditText m_Duration;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setTitle(R.string.AddTask);

		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		addLabel(layout, R.string.Type);
		m_TypeSpinner = new Spinner(this);
		layout.addView(m_TypeSpinner);
		addLabel(layout, R.string.Customer);
		m_CustomerButton = new Button(this);
		// TaskToAdd.init() clears the customer's guid only: the name of the last task's customer is not this one's
		m_CustomerButton.setText(TaskToAdd.CustomerGuid == null ? getString(R.string.SelectCustomer) : TaskToAdd.CustomerName);
		m_CustomerButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(AddTaskActivity.this, PoiLayersListActivity.class);
				intent.putExtra("ObjectType", "TaskAdd");
				startActivityForResult(intent, RequestCode_Customer);
			}
		});
		layout.addView(m_CustomerButton);
		addLabel(layout, R.string.Description);
		m_Description = new EditText(this);
		layout.addView(m_Description);
		addLabel(layout, R.string.Duration);
		m_Duration = new EditText(this);
		m_Duration.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
		// Prefilled from TaskToAdd, so a duration already held there shows as the default.
		m_Duration.setText("" + TaskToAdd.TaskDuration);
		layout.addView(m_Duration);
		setContentView(layout);

		new Thread()
		{
			@Override
			public void run()
			{
				// Requests the category list; m_UpdateUIAfterTypes reads the parsed result from
				// ObjectsParser afterwards.
				m_IsSuccessfullySent = ServerUpdater.SendReport(ServerUpdater.eEntryType.RequestTaskCategoryList, "", 0, false, true, false);
				m_Handler.post(m_UpdateUIAfterTypes);
			}
		}.start();
		// Shown after the thread starts; the posted Runnable dismisses it only if it is still
		// showing.
		m_ProgressDialog = ProgressDialog.show(this, getResources().getString(R.string.PleaseWait), getResources().getString(R.string.LoadingData), true);
	}

	private void addLabel(LinearLayout layout, int textID)
	{
		TextView tv = new TextView(this);
		tv.setText(textID);
		layout.addView(tv);
	}

	final Runnable m_UpdateUIAfterTypes = new Runnable()
	{
		public void run()
		{
			if (m_ProgressDialog != null && m_ProgressDialog.isShowing())
				m_ProgressDialog.dismiss();
			// The spinner is filled even after a failed request, from whatever list ObjectsParser
			// returns.
			if (!m_IsSuccessfullySent)
				Toast.makeText(AddTaskActivity.this, R.string.ConnectionFailed, Toast.LENGTH_LONG).show();
			ArrayList<NameGuid> types = ObjectsParser.getAddTaskTypesList();
			ArrayAdapter<NameGuid> adapter = new ArrayAdapter<NameGuid>(AddTaskActivity.this, android.R.layout.simple_spinner_item, types);
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			m_TypeSpinner.setAdapter(adapter);
		}
	};

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// Only the label changes here; the chosen customer itself is taken from TaskToAdd when
		// sending.
		if (requestCode == RequestCode_Customer && resultCode == RESULT_OK)
			m_CustomerButton.setText(TaskToAdd.CustomerName);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		menu.add(0, 1, 1, R.string.Send).setIcon(R.drawable.send_32).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if (item.getItemId() != 1)
			return super.onOptionsItemSelected(item);

		TaskToAdd.TaskDescription = m_Description.getText().toString();
		// With no selection, as with an empty type list, the guid is null and isValid decides.
		TaskToAdd.TaskTypeGuid = (m_TypeSpinner.getSelectedItem() == null ? null : ((NameGuid) m_TypeSpinner.getSelectedItem()).getGUID());
		// The task starts at the moment Send is pressed, in epoch milliseconds.
		TaskToAdd.TaskStartDateFromEpoch = System.currentTimeMillis();
		try
		{
			TaskToAdd.TaskDuration = Double.parseDouble(m_Duration.getText().toString());
		}
		catch (NumberFormatException e)
		{
			// An empty or unparsable duration becomes 0 before validation.
			TaskToAdd.TaskDuration = 0;
		}
		if (!TaskToAdd.isValid())
		{
			Toast.makeText(this, R.string.PleaseFillAllTheFields, Toast.LENGTH_LONG).show();
			return true;
		}
		send();
		return true;
	}

	private static String tag(String name, String value)
	{
		// Null becomes an empty element, and htmlEncode escapes markup characters:
		// tag("Description", "a<b") gives <Description>a&lt;b</Description>.
		return "<" + name + ">" + android.text.TextUtils.htmlEncode(value == null ? "" : value) + "</" + name + ">";
	}

	private void send()
	{
		// Built on the UI thread, before the worker starts, from the values just validated.
		final String xml = tag("Description", TaskToAdd.TaskDescription) + tag("TaskTypeGuid", TaskToAdd.TaskTypeGuid)
				+ tag("StartDateFromEpoch", "" + TaskToAdd.TaskStartDateFromEpoch) + tag("Duration", "" + TaskToAdd.TaskDuration)
				+ tag("CustomerGuid", TaskToAdd.CustomerGuid);
		new Thread()
		{
			@Override
			public void run()
			{
				// Protocol 12 and above inserts an outbox row, stores the XML, marks the row ready
				// and starts the sync service. That path counts as success without a network call.
				// Lower protocols send directly and take the send's result.
				if (AppConfiguration.ServerProtocol >= 12)
				{
					long id = AppConfiguration.DB.insertOutboxRow("", "", "", "", "", ServerUpdater.SDF.format(new Date()), ServerUpdater.eEntryType.CreateTask, AppConfiguration.EmployeeGuid);
					AppConfiguration.DB.updateOutboxRowToReady(xml, id);
					ServerUpdater.runSyncService();
					m_IsSuccessfullySent = true;
				}
				else
					m_IsSuccessfullySent = ServerUpdater.SendReport(ServerUpdater.eEntryType.CreateTask, xml, 0, true, false, true);
				// Posted after either branch, so the dialog is dismissed in both.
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
				Toast.makeText(AddTaskActivity.this, R.string.ConnectionFailed, Toast.LENGTH_LONG).show();
				// On failure the screen stays open with its input, so the user can press Send
				// again.
				return;
			}
			Toast.makeText(AddTaskActivity.this, R.string.EntryWillBeSentSoon, Toast.LENGTH_LONG).show();
			// RESULT_OK tells the caller the task was queued or sent.
			setResult(RESULT_OK);
			finish();
		}
	};
}
