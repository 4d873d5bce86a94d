/*
 * Copies the shared task list into a single-choice list, where a first tap marks a row and a
 * second tap moves the marked task to the tapped row. Send builds XML from the current order on a
 * background thread. It then posts a runnable to the main-thread handler, which dismisses the
 * progress dialog and either shows a failure toast or publishes the list and finishes. The worker
 * sets m_IsSuccessfullySent before that post.
 */
package org.me.mirstrack.DynamicListView;

import java.util.ArrayList;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import org.me.mirstrack.AppCompatBaseActivity;
import org.me.mirstrack.AppConfiguration;
import org.me.mirstrack.R;
import org.me.mirstrack.NetworkConnection.ServerUpdater;
import org.me.mirstrack.Objects.Task;

/**
 * Reorders AppConfiguration.TasksForReorder: tap a task, then tap the place to move it to. Send
 * reports the new order (ReorderTasks) and returns RESULT_OK; the callers then take the list back from
 * AppConfiguration.TasksForReorder.
 */
public class ListViewDraggingAnimation extends AppCompatBaseActivity
{
	private final Handler m_Handler = new Handler();
	private ProgressDialog m_ProgressDialog;
	private boolean m_IsSuccessfullySent;

	private ArrayList<Task> m_Tasks;
	private ArrayAdapter<Task> m_Adapter;
	private ListView m_ListView;
	/**
	 * -1 means no task is marked yet; any other value is the index of the first tap.
	 */
	private int m_SelectedPosition = -1;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setTitle(R.string.Reorder);

		// A copy is edited, so the shared list changes only after a successful send.
		m_Tasks = new ArrayList<Task>(AppConfiguration.TasksForReorder);
		m_Adapter = new ArrayAdapter<Task>(this, android.R.layout.simple_list_item_activated_1, m_Tasks)
		{
			@Override
			public View getView(int position, View convertView, android.view.ViewGroup parent)
			{
				View v = super.getView(position, convertView, parent);
				Task task = getItem(position);
				((android.widget.TextView) v).setText(task.getGUID() + " - " + task.getName());
				return v;
			}
		};
		m_ListView = new ListView(this);
		m_ListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		m_ListView.setAdapter(m_Adapter);
		m_ListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (m_SelectedPosition == -1)
					m_SelectedPosition = position;
				else
				{
					// Remove then insert at the tapped index: with five tasks, marking 1 and
					// tapping 3 leaves the task at index 3. Tapping the marked row again keeps the
					// order.
					Task task = m_Tasks.remove(m_SelectedPosition);
					m_Tasks.add(position, task);
					m_SelectedPosition = -1;
					// Drops the highlight left by the single-choice mode.
					m_ListView.clearChoices();
					m_Adapter.notifyDataSetChanged();
				}
			}
		});
		setContentView(m_ListView);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Item id 1 is the id onOptionsItemSelected checks for.
		menu.add(0, 1, 1, R.string.Send).setIcon(R.drawable.send_32).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if (item.getItemId() != 1)
			return super.onOptionsItemSelected(item);

		new Thread()
		{
			@Override
			public void run()
			{
				StringBuilder xml = new StringBuilder();
				for (int i = 0; i < m_Tasks.size(); i++)
				{
					// Each element name carries its index, such as Task0, so the order is also in
					// the tag names.
					xml.append("<Task").append(i).append(">");
					xml.append("<TaskGuid>").append(m_Tasks.get(i).getTaskGuid()).append("</TaskGuid>");
					xml.append("<TaskNum>").append(m_Tasks.get(i).getGUID()).append("</TaskNum>");
					xml.append("</Task").append(i).append(">");
				}
				m_IsSuccessfullySent = ServerUpdater.SendReport(ServerUpdater.eEntryType.ReorderTasks, xml.toString(), 0, false, false, false);
				// m_Handler was created with the activity, so the runnable runs on the main
				// thread.
				m_Handler.post(m_UpdateUIAfterSend);
			}
		}.start();
		m_ProgressDialog = ProgressDialog.show(this, getResources().getString(R.string.PleaseWait), getResources().getString(R.string.SendingData), true);
		return true;
	}

	final Runnable m_UpdateUIAfterSend = new Runnable()
	{
		public void run()
		{
			if (m_ProgressDialog != null && m_ProgressDialog.isShowing())
				m_ProgressDialog.dismiss();
			if (!m_IsSuccessfullySent)
			{
				Toast.makeText(ListViewDraggingAnimation.this, R.string.ConnectionFailed, Toast.LENGTH_LONG).show();
				return;
			}
			// The list is written back only when the send succeeded.
			AppConfiguration.TasksForReorder = m_Tasks;
			setResult(RESULT_OK);
			finish();
		}
	};
}
