/*
 * Shows the options of one page as a list, with a text box above it that narrows the list as the
 * user types. setItems keeps an unfiltered copy in m_OriginItems and hands the array to the inner
 * adapter. Every filter pass searches that copy, case-insensitively by substring, and swaps the
 * adapter's array for the matches. A click passes the chosen item to the hosting
 * LinkedSelectionBoxesV2Activity and clears the filter text. getNumOfItemsOnFragment reports -1
 * for a page that only shows a prompt, so the activity does not auto-pick it.
 */
package org.me.mirstrack.LinkedSelectionBoxes;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import org.me.mirstrack.R;

/**
 * A page of a linked selection box: a filterable list of the options
 * of one column.
 */
public class LinkedSelectionBoxesV2Fragment extends ListFragment  {

    private LinkedSelectionBoxesAdapter m_Adapter;
    private EditText m_ETFilter;
    /**
     * Unfiltered items from the last setItems; the inner adapter filters from here, so deleting
     * typed letters brings back hidden items.
     */
    private String[] m_OriginItems;

    /**
     * Used by the system when it re-creates the fragment. The adapter is then built in onCreate.
     */
    public LinkedSelectionBoxesV2Fragment()
    {
    }

    public LinkedSelectionBoxesV2Fragment(Context context, String[] items)
    {
        m_Adapter = new LinkedSelectionBoxesAdapter(context, items);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The adapter is null only after the no-argument constructor; the list stays empty until
        // setItems is called.
        if (m_Adapter == null) {
            m_Adapter = new LinkedSelectionBoxesAdapter(getActivity(), new String[0]);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        setListAdapter(m_Adapter);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view;
        view = inflater.inflate(R.layout.triple_list_filter_main, container, false);

        //-------------------------------------------------------------------------
        //a text box to let the user write a string to see in progress result
        // (using EditText component)
        m_ETFilter = (EditText)view.findViewById(R.id.ETfilter);
        m_ETFilter.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                // Each edit runs a fresh filter; Filter does performFiltering on a worker thread
                // and publishResults on the UI thread.
                m_Adapter.getFilter().filter(s.toString());
            }
        });

        return view;
    }

    public void setItems(String[] items) {
        // A copy is kept as the filter source, separate from the caller's array.
        m_OriginItems = items.clone();
        m_Adapter.setItems(items);
        m_Adapter.notifyDataSetInvalidated();

        if (m_ETFilter != null) { //the view may not be created yet
            // The current filter text is applied again so new items appear already narrowed; with
            // text "ab", only matching options show.
            m_Adapter.getFilter().filter(m_ETFilter.getText());
        }
    }

    public int getNumOfItemsOnFragment() {
        // A prompt page holds one item beginning with the PleaseSelect text; it reports -1 so it
        // is not counted as a real option.
        if (m_Adapter.getCount() > 0 && m_Adapter.getItem(0).startsWith(getString(R.string.PleaseSelect))) {
            return -1;
        }

        return m_Adapter.getCount();
    }

    public String getItemAtPosition0() {
        // Fails when the list is empty; the activity calls it only when the count is 1.
        return m_Adapter.getItem(0);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);

        String selectedItem = m_Adapter.getItem(position);
        LinkedSelectionBoxesV2Activity activity = (LinkedSelectionBoxesV2Activity)getActivity();

        // -1 makes the activity use the pager's current page.
        activity.performSelection(selectedItem, -1);
        // Clearing the text runs the filter with "", which every item contains, so the full list
        // returns for the next visit.
        m_ETFilter.setText("");
    }

    /**
     * Keeps its own items array and overrides getCount, getItem and getView, so rows come from
     * that array, not from ArrayAdapter's own list.
     */
    private class LinkedSelectionBoxesAdapter extends ArrayAdapter<String>
    {
        private LayoutInflater m_Inflater;
        private String[] items;

        public LinkedSelectionBoxesAdapter(Context context, String[] items) {
            super(context, 0);
            m_Inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            this.items = items;
        }

        /**
         * All rows share a single view type, so the count stays the same when the items change.
         */
        @Override
        public int getViewTypeCount() {
            if(getCount() > 0){
                return 1;
            }
            return super.getViewTypeCount();
        }

        @Override
        public int getCount() {
            return items.length;
        }

        @Override
        public String getItem(int position) {
            return items[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getItemViewType(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                // Rows are inflated only when no recycled view is given; recycled views only get
                // their text reset.
                convertView = m_Inflater.inflate(R.layout.simple_list_item, null);
            }

            TextView itemName = (TextView) convertView.findViewById(android.R.id.text1);
            itemName.setText(items[position]);

            return convertView;
        }

        public void setItems(String[] items) {
            this.items = items;
        }

        public Filter getFilter() {
            return new Filter() {
                @SuppressWarnings("unchecked")
                @Override
                protected void publishResults(CharSequence constraint,Filter.FilterResults results) {

                    //------------------------------------------------------------------
                    clear();
                    // The matches replace the shown array; the clear and add calls keep
                    // ArrayAdapter's own list in step.
                    items = (String[])results.values;
                    for (String item : items) {
                        add(item);
                    }
                    //------------------------------------------------------------------

                    notifyDataSetChanged();
                }

                @Override
                protected FilterResults performFiltering(CharSequence constraint) {

                    //------------------------------------------------------------------
                    String[] filteredItems = (getFilteredResults(constraint.toString()));
                    //------------------------------------------------------------------

                    FilterResults results = new Filter.FilterResults();
                    results.values = (filteredItems);

                    return results;
                }
            };
        }

        private String[] getFilteredResults(String compareStr) {
            ArrayList<String> filteredItems = new ArrayList<String>();

            // With a null text or no original items the result is an empty array, so the list
            // shows nothing.
            if (compareStr != null && m_OriginItems != null && m_OriginItems.length > 0) {

                for (String item : m_OriginItems) {

                       // Both sides are lowercased, so "Ab" matches "cab" and "ABC".
                       if (item.toLowerCase().contains(compareStr.toLowerCase())) { //case insensitive search
                        filteredItems.add(item);
                    }
                }
            }

            String[] strFiltered = new String[filteredItems.size()];
            for (int i = 0; i < strFiltered.length; i++) {
                strFiltered[i] = filteredItems.get(i);
            }

            return strFiltered;
        }

    }
}
