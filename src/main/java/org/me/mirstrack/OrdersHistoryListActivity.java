/*
 * Lists past orders from ObjectsParser.getOrdersHistory(), showing each one's number, creation
 * date and total. Tapping an order opens OrdersHistoryItemsListActivity for that order's guid.
 * When that screen reports RESULT_OK after adding items, this screen finishes as well.
 */
package org.me.mirstrack;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import org.me.mirstrack.Objects.ObjectsParser;
import org.me.mirstrack.Objects.OrderHistory;

public class OrdersHistoryListActivity extends AppCompatBaseActivity
{
    private ListView _listView;

    private ArrayAdapter<OrderHistory> m_ListAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.list_forms_main);
        _listView = (ListView) findViewById(android.R.id.list);

        // The position is resolved through m_ListAdapter, which populateAdapter assigns before the
        // first tap can happen.
        _listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id)
            {
                String selectedOrderHistoryGuid = m_ListAdapter.getItem(position).getGuid();

                Intent intent = new Intent(OrdersHistoryListActivity.this, OrdersHistoryItemsListActivity.class);
                // The "OrderGuid" key must match the key OrdersHistoryItemsListActivity reads, or
                // that screen gets no extra.
                intent.putExtra("OrderGuid", selectedOrderHistoryGuid);
                // The request code 1 is not checked in onActivityResult; only the result code
                // matters.
                startActivityForResult(intent, 1);
            }
        });

        setTitle(R.string.OrdersHistory);

        populateAdapter();
    }

    private void populateAdapter()
    {
        m_ListAdapter = new OrdersHistoryAdapter(this, R.layout.double_list_row_ltr, ObjectsParser.getOrdersHistory());
        _listView.setAdapter(m_ListAdapter);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        // Back or cancel leaves this list open, while a successful Add closes it.
        if (resultCode == RESULT_OK)
            finish();
    }

    /**
     * Same row-rendering pattern as the items screen, but each row shows an order rather than a
     * catalog item.
     */
    private class OrdersHistoryAdapter extends ArrayAdapter<OrderHistory>
    {
        private ArrayList<OrderHistory> items;

        public OrdersHistoryAdapter(Context context, int textViewResourceId, ArrayList<OrderHistory> items)
        {
            super(context, textViewResourceId, items);
            this.items = items;
        }

        public int getCount()
        {
            return items.size();
        }

        public OrderHistory getItem(int i)
        {
            return items.get(i);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            View v = convertView;
            if (v == null)
            {
                LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                if (AppConfiguration.isRTL())
                    v = vi.inflate(R.layout.triple_list_row_without_image_rtl, null);
                else
                    v = vi.inflate(R.layout.triple_list_row_without_image_ltr, null);
            }

            // A null entry leaves the row's previous texts in place, which matters when the row is
            // recycled.
            OrderHistory orderHistory = items.get(position);
            if (orderHistory != null)
            {
                TextView topText = (TextView) v.findViewById(R.id.toptext);
                TextView middleText = (TextView) v.findViewById(R.id.middletext);
                TextView bottomText = (TextView) v.findViewById(R.id.bottomtext);

                if (topText != null)
                    topText.setText(String.format("%s: %s", getString(R.string.OrderNumber), orderHistory.getNumber()));

                if (middleText != null)
                    middleText.setText(orderHistory.getCreationDate());

                // A total of 99 is shown after the label as "99.00".
                if (bottomText != null)
                    bottomText.setText(String.format("%s: %.2f", getString(R.string.Total), orderHistory.getTotal()));
            }

            return v;
        }
    }
}
