/*
 * Shows the records of the shared AppConfiguration.CurrentTableRecords list. Every list position
 * is offset by one to skip the template at index 0. Tapping a row opens
 * FormTableDataCollectionActivity with that record index, and Add opens it with -1.
 * onActivityResult folds the editor's IsDirty into m_IsDirty and redraws the list. The back key
 * returns m_IsDirty to the form screen. Static tables get neither Add nor the long-press Delete.
 */
package org.me.mirstrack.Forms;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import org.me.mirstrack.AppCompatBaseActivity;
import org.me.mirstrack.AppConfiguration;
import org.me.mirstrack.R;

/**
 * Lists the records of the table in AppConfiguration.CurrentTableRecords (record 0, the
 * template, is not shown). A static table shows one titled record per
 * AppConfiguration.StaticTableRecordsTitles entry; a plain table can add and delete records. A
 * record opens in FormTableDataCollectionActivity. Returns IsDirty.
 */
public class FormTableRowListActivity extends AppCompatBaseActivity
{
	/**
	 * Option and context menu ids, plus the request code that onActivityResult matches for the
	 * record editor.
	 */
	private final int Menu_Add_ID = Menu.FIRST;
	private final int Menu_Delete_ID = Menu.FIRST + 1;
	private final int RequestCode_Record = 1;

	private ListView _listView;
	private RecordsAdapter m_ListAdapter;
	private String m_TableName;
	private String m_TableGuid;
	/**
	 * Set when the editor reports changes or a row is deleted, and returned as IsDirty on back.
	 */
	private boolean m_IsDirty = false;
	/**
	 * Record index (position + 1) captured when the context menu opens and used when Delete is
	 * chosen.
	 */
	private int m_SelectedRowIndex;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.list_forms_main);
		_listView = (ListView) findViewById(android.R.id.list);

		Bundle ex = getIntent().getExtras();
		if (ex != null)
		{
			m_TableName = ex.getString("TableName");
			m_TableGuid = ex.getString("TableGuid");
		}
		setTitle(m_TableName);

		m_ListAdapter = new RecordsAdapter();
		_listView.setAdapter(m_ListAdapter);
		_listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Position 0 is record 1, because the template is never listed.
				openRecord(position + 1);
			}
		});

		// Only plain tables get the long-press Delete menu; static tables keep their fixed rows.
		if (!isStaticTable())
			registerForContextMenu(_listView);
	}

	private boolean isStaticTable()
	{
		// The table counts as static whenever the shared titles array is set.
		return AppConfiguration.StaticTableRecordsTitles != null;
	}

	/**
	 * rowIndex -1 collects new records.
	 */
	private void openRecord(int rowIndex)
	{
		Intent intent = new Intent(this, FormTableDataCollectionActivity.class);
		intent.putExtra("TableName", m_TableName);
		intent.putExtra("TableGuid", m_TableGuid);
		// RowIndex -1 makes the editor collect new records from template copies. Any other value
		// edits that record in place.
		intent.putExtra("RowIndex", rowIndex);
		startActivityForResult(intent, RequestCode_Record);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		// Dirty only accumulates, so a clean result never clears an earlier change. The list is
		// redrawn for any result because records may have been added or edited.
		if (requestCode == RequestCode_Record && data != null && data.getBooleanExtra("IsDirty", false))
			m_IsDirty = true;
		m_ListAdapter.notifyDataSetChanged();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		super.onCreateOptionsMenu(menu);

		if (!isStaticTable())
			menu.add(Menu.NONE, Menu_Add_ID, 1, getString(R.string.Add)).setIcon(R.drawable.add_32).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if (item.getItemId() == Menu_Add_ID)
		{
			// The limit counts records without the template. With a maximum of 5 and 6 entries, 5
			// >= 5 shows the toast. A maximum of 0 or less means no limit.
			if (AppConfiguration.CurrentTableMaxRowsRecords > 0 && AppConfiguration.CurrentTableRecords.size() - 1 >= AppConfiguration.CurrentTableMaxRowsRecords)
				Toast.makeText(this, getString(R.string.MaxNumOfRowsReached), Toast.LENGTH_LONG).show();
			else
				openRecord(-1);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		super.onCreateContextMenu(menu, v, menuInfo);

		m_SelectedRowIndex = ((AdapterView.AdapterContextMenuInfo) menuInfo).position + 1;
		menu.add(0, Menu_Delete_ID, 0, getString(R.string.Delete));
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		if (item.getItemId() == Menu_Delete_ID)
		{
			// Later records shift down one index, so their displayed numbers change too.
			AppConfiguration.CurrentTableRecords.remove(m_SelectedRowIndex);
			m_IsDirty = true;
			m_ListAdapter.notifyDataSetChanged();
		}
		return true;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0)
		{
			// Back always returns RESULT_OK, carrying whether anything changed.
			Intent intent = new Intent();
			intent.putExtra("IsDirty", m_IsDirty);
			setResult(RESULT_OK, intent);
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Position p shows record p + 1: its title (or number) and the values it holds.
	 */
	private class RecordsAdapter extends BaseAdapter
	{
		@Override
		public int getCount()
		{
			// The template is excluded; for example, 4 entries give 3 rows.
			return AppConfiguration.CurrentTableRecords.size() - 1;
		}

		@Override
		public Object getItem(int position)
		{
			return AppConfiguration.CurrentTableRecords.get(position + 1);
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			View v = convertView;
			if (v == null)
			{
				LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(AppConfiguration.isRTL() ? R.layout.double_list_row_with_image_rtl : R.layout.double_list_row_with_image_ltr, null);
			}

			int rowIndex = position + 1;
			// Joins the non-empty values with ", ". For example, values "A", "" and "B" give "A,
			// B".
			StringBuilder values = new StringBuilder();
			for (FormFieldToSend field : AppConfiguration.CurrentTableRecords.get(rowIndex))
			{
				if (field != null && field.getValue() != null && field.getValue().length() > 0)
				{
					if (values.length() > 0) values.append(", ");
					values.append(field.getValue());
				}
			}

			TextView topRowTextView = (TextView) v.findViewById(R.id.toptext);
			TextView bottomRowTextView = (TextView) v.findViewById(R.id.bottomtext);
			ImageView imageView = (ImageView) v.findViewById(R.id.icon);
			if (topRowTextView != null)
				topRowTextView.setText(isStaticTable() ? AppConfiguration.StaticTableRecordsTitles[rowIndex] : String.format(getString(R.string.TableRowX), rowIndex));
			if (bottomRowTextView != null)
				bottomRowTextView.setText(values.toString());
			if (imageView != null)
			{
				// The filled flags start at record 1, hence rowIndex - 1, the same indexing
				// FormTableDataCollectionActivity writes.
				if (isStaticTable())
					imageView.setImageResource(AppConfiguration.StaticTableRecordsFilled[rowIndex - 1] ? R.drawable.ok_32 : R.drawable.static_table_64);
				else
					imageView.setImageResource(R.drawable.table_64);
			}
			return v;
		}
	}
}
