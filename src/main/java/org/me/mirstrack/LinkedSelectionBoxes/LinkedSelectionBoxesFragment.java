/*
 * Shows one page of string choices as a list and passes a tapped item to
 * LinkedSelectionBoxesActivity.performSelection with -1, meaning the current page. setItems swaps
 * the array in place and invalidates the list. getNumOfItemsOnFragment reports -1 when the first
 * item starts with the "please select" text, so the activity neither auto-selects nor finishes on
 * that page.
 */
package org.me.mirstrack.LinkedSelectionBoxes;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.me.mirstrack.R;

public class LinkedSelectionBoxesFragment extends ListFragment
{
	private Context                       m_Context;
	private LinkedSelectionBoxesAdapter   m_Adapter;

	/**
	 * The rows of one page; setItems() replaces them.
	 */
	private class LinkedSelectionBoxesAdapter extends ArrayAdapter<String>
	{
		private LayoutInflater m_Inflater;
		private String[]       items;

		public LinkedSelectionBoxesAdapter(Context context, String[] items)
		{
			// Resource 0 is not used, because getView inflates its own row layout. Count and items
			// come from the array overrides, not from ArrayAdapter's own list.
			super(context, 0);
			m_Inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			this.items = items;
		}

		@Override
		public int getViewTypeCount()
		{
			// All rows share a single view type, so the count stays the same when setItems()
			// changes the array length.
			return 1;
		}

		@Override
		public int getItemViewType(int position)
		{
			return 0;
		}

		@Override
		public int getCount()
		{
			return items.length;
		}

		@Override
		public String getItem(int position)
		{
			return items[position];
		}

		@Override
		public long getItemId(int position)
		{
			// A row's id is its position in the current array.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			// A recycled row view is reused and only its text is replaced.
			if (convertView == null) convertView = m_Inflater.inflate(R.layout.simple_list_item, null);

			TextView tv = (TextView) convertView.findViewById(android.R.id.text1);
			tv.setText(items[position]);

			return convertView;
		}

		public void setItems(String[] items)
		{
			this.items = items;
		}
	}

	/**
	 * Used by the system when it re-creates the fragment. The adapter is then built in onCreate.
	 */
	public LinkedSelectionBoxesFragment()
	{
	}

	public LinkedSelectionBoxesFragment(Context context, String[] items)
	{
		super();

		m_Context = context;

		m_Adapter = new LinkedSelectionBoxesAdapter(m_Context, items);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// After the system re-creates the fragment no adapter exists, so an empty one is made
		// until setItems is called.
		if (m_Adapter == null)
			m_Adapter = new LinkedSelectionBoxesAdapter(getActivity(), new String[0]);
	}

	@Override
	public void onStart()
	{
		super.onStart();

		// The adapter is attached on start, once the list view exists.
		setListAdapter(m_Adapter);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		return inflater.inflate(R.layout.list_forms_main, container, false);
	}

	public void setItems(String[] items)
	{
		m_Adapter.setItems(items);
		// Invalidating makes the list drop its rows and redraw from the new array.
		m_Adapter.notifyDataSetInvalidated();
	}

	public int getNumOfItemsOnFragment()
	{
		// a leading "please select" entry means the user has to choose
		if (m_Adapter.getCount() > 0 && m_Adapter.getItem(0).startsWith(getString(R.string.PleaseSelect))) return -1;
		else return m_Adapter.getCount();
	}

	public String getItemAtPosition0()
	{
		return m_Adapter.getItem(0);
	}

	@Override
	public void onListItemClick(ListView l, View v, int pos, long id)
	{
		super.onListItemClick(l, v, pos, id);
		// The item is read from the adapter's current, possibly filtered, array at the tapped
		// position.
		String value = m_Adapter.getItem(pos);
		((LinkedSelectionBoxesActivity) getActivity()).performSelection(value, -1);
	}
}
