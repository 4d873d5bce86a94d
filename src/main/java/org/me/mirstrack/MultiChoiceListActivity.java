/*
 * Shows the employees from ObjectsParser.getEmpList() as a checkable list built in code, with no
 * layout file. On OK it rebuilds the shared static AttendanceToReport.EmployeesGUIDList from the
 * checked rows, so earlier picks never carry over. With nothing checked, the screen stays open.
 */
package org.me.mirstrack;

import java.util.ArrayList;

import android.content.Intent;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import org.me.mirstrack.Objects.AttendanceToReport;
import org.me.mirstrack.Objects.NameGuid;
import org.me.mirstrack.Objects.ObjectsParser;

/**
 * Picks several items of a list. ObjectType "Employees" (attendance for other employees, GridActivity):
 * the chosen employees go to AttendanceToReport.EmployeesGUIDList and the attendance report screen
 * opens for them.
 */
public class MultiChoiceListActivity extends AppCompatBaseActivity
{
	private ListView m_ListView;
	/**
	 * The same list backs the adapter, so a row's position is its index here, which is how checked
	 * positions map back to GUIDs.
	 */
	private ArrayList<NameGuid> m_Items;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setTitle(R.string.SelectEmployee);

		m_Items = ObjectsParser.getEmpList();
		m_ListView = new ListView(this);
		m_ListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		// ArrayAdapter shows each NameGuid through its toString().
		m_ListView.setAdapter(new ArrayAdapter<NameGuid>(this, android.R.layout.simple_list_item_multiple_choice, m_Items));
		setContentView(m_ListView);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Item ID 1 is the only action handled; every other ID goes to the base class.
		menu.add(0, 1, 1, R.string.OK).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if (item.getItemId() != 1)
			return super.onOptionsItemSelected(item);

		AttendanceToReport.EmployeesGUIDList.clear();
		// A position the user never touched reads as false. For example, with rows 0 and 2 of 3
		// checked, two GUIDs are added in list order.
		SparseBooleanArray checked = m_ListView.getCheckedItemPositions();
		for (int i = 0; i < m_Items.size(); i++)
			if (checked.get(i))
				AttendanceToReport.EmployeesGUIDList.add(m_Items.get(i).getGUID());

		// The list has already been cleared, so a refused OK also empties any earlier selection.
		if (AttendanceToReport.EmployeesGUIDList.size() == 0)
		{
			Toast.makeText(this, R.string.SelectEmployee, Toast.LENGTH_LONG).show();
			return true;
		}

		// The report screen is started before this one finishes, and setResult comes before
		// finish() so RESULT_OK reaches the caller.
		startActivity(new Intent(this, AttendanceReportActivity.class));
		setResult(RESULT_OK);
		finish();
		return true;
	}
}
