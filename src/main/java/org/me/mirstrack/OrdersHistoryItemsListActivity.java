/*
 * Shows the catalog items of one past order and lets the user copy them into the order being
 * built. onCreate finds the order whose guid matches the "OrderGuid" extra in
 * ObjectsParser.getOrdersHistory() and puts its total in the title. populateAdapter then binds
 * that order's item list. The Add menu action resolves each item against the local catalog,
 * appends a copy to OrderToReport.CatalogItems and closes with RESULT_OK.
 */
package org.me.mirstrack;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import org.me.mirstrack.Objects.CatalogItem;
import org.me.mirstrack.Objects.CatalogItemToSend;
import org.me.mirstrack.Objects.ObjectsParser;
import org.me.mirstrack.Objects.OrderHistory;
import org.me.mirstrack.Objects.OrderToReport;

public class OrdersHistoryItemsListActivity extends AppCompatBaseActivity
{
    private ListView _listView;
    private static final int ADD_MENU_ID = Menu.FIRST + 1;

    private ArrayAdapter<CatalogItemToSend> m_ListAdapter;
    private OrderHistory m_SelectedOrderHistory = null;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.list_forms_main);
        _listView = (ListView) findViewById(android.R.id.list);

        // The caller must supply the "OrderGuid" extra, because getExtras() is dereferenced
        // directly.
        String selectedOrderHistoryGuid = getIntent().getExtras().getString("OrderGuid");

        // The loop does not break, so if two orders share a guid the last one wins. The guid must
        // match some order, or m_SelectedOrderHistory stays null for the calls below.
        for (OrderHistory orderHistory : ObjectsParser.getOrdersHistory())
        {
            if (orderHistory.getGuid().equals(selectedOrderHistoryGuid))
            {
                m_SelectedOrderHistory = orderHistory;
            }
        }

        // The total is rounded to two decimals, so a total of 12.5 appears after the dash as
        // "12.50".
        setTitle(String.format("%s - %.2f", getString(R.string.CatalogItems), m_SelectedOrderHistory.getTotal()));

        populateAdapter();
    }

    private void populateAdapter()
    {
        // The adapter wraps the order's own item list, and the Add action later reads that same
        // list back through getItems().
        m_ListAdapter = new OrdersHistoryItemsAdapter(this, R.layout.double_list_row_ltr, m_SelectedOrderHistory.getCatalogItems());
        _listView.setAdapter(m_ListAdapter);
    }

    public boolean onCreateOptionsMenu(Menu menu)
    {
        super.onCreateOptionsMenu(menu);
        // The item is shown in the action bar when there is room, otherwise in the overflow menu.
        menu.add(Menu.FIRST, ADD_MENU_ID, Menu.FIRST + 1, getResources().getString(R.string.Add)).setIcon(R.drawable.add_32).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        return true;
    }

    public boolean onPrepareOptionsMenu(Menu menu)
    {
        super.onPrepareOptionsMenu(menu);
        return true;
    }

    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case ADD_MENU_ID:

                // History items whose GUID is no longer in the local catalog are skipped without
                // notice, so only a subset may be added.
                for (CatalogItemToSend catalogItemHistory : ((OrdersHistoryItemsAdapter) m_ListAdapter).getItems())
                {
                    CatalogItem catalogItem = AppConfiguration.DB.getCatalogItemByGuid(catalogItemHistory.getGUID());
                    if (catalogItem != null)
                    {
                        // The current catalog record is combined with the quantity, discount,
                        // billable flag and net price saved in the history item.
                        CatalogItemToSend catalogItemToSend = new CatalogItemToSend(catalogItem, catalogItemHistory.getQuantity(), catalogItemHistory.getDiscount(), catalogItemHistory.getIsBillable(), catalogItemHistory.getNetoPriceIncludingQuantity());

                        OrderToReport.CatalogItems.add(catalogItemToSend);
                    }
                }

                // RESULT_OK also makes OrdersHistoryListActivity finish, which returns the user
                // past both history screens.
                setResult(RESULT_OK);
                finish();
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * The adapter keeps its own reference to the list so that getItems() can hand back the order's
     * items.
     */
    private class OrdersHistoryItemsAdapter extends ArrayAdapter<CatalogItemToSend>
    {
        private ArrayList<CatalogItemToSend> items;

        public OrdersHistoryItemsAdapter(Context context, int textViewResourceId, ArrayList<CatalogItemToSend> items)
        {
            super(context, textViewResourceId, items);
            this.items = items;
        }

        public int getCount()
        {
            return items.size();
        }

        public CatalogItemToSend getItem(int i)
        {
            return items.get(i);
        }

        public ArrayList<CatalogItemToSend> getItems()
        {
            return items;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            View v = convertView;
            if (v == null)
            {
                LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                // The RTL or LTR row layout is chosen only when a new row is inflated; recycled
                // rows keep the layout they were built with.
                if (AppConfiguration.isRTL())
                    v = vi.inflate(R.layout.triple_list_row_without_image_rtl, null);
                else
                    v = vi.inflate(R.layout.triple_list_row_without_image_ltr, null);
            }

            CatalogItemToSend catalogItemToSend = items.get(position);
            if (catalogItemToSend != null)
            {
                TextView topText = (TextView) v.findViewById(R.id.toptext);
                TextView middleText = (TextView) v.findViewById(R.id.middletext);
                TextView bottomText = (TextView) v.findViewById(R.id.bottomtext);

                // Each text is set only if the inflated layout has that view id.
                if (topText != null)
                    topText.setText(catalogItemToSend.getName());

                if (middleText != null)
                    middleText.setText(String.format("%s: %s", getString(R.string.CatalogNumber), catalogItemToSend.getCatalogNumber()));

                // A quantity of 2 and a price of 3.5 are shown as "2.0 x 3.50", using the default
                // locale's decimal separator.
                if (bottomText != null)
                    bottomText.setText(String.format("%.1f x %.2f", catalogItemToSend.getQuantity(), catalogItemToSend.getPrice()));
            }

            return v;
        }
    }
}
