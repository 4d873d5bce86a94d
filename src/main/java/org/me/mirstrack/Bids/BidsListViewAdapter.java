/*
 * Binds a list of Bid objects supplied by the caller to list rows. The list is held by reference,
 * so a caller that changes it in place and then calls notifyDataSetChanged sees the new rows
 * without creating a new adapter.
 */
package org.me.mirstrack.Bids;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import org.me.mirstrack.Objects.Bid;
import org.me.mirstrack.R;

public class BidsListViewAdapter extends BaseAdapter
{
    Context m_Context;
    ArrayList<Bid> m_Bids;

    public BidsListViewAdapter(Context c, ArrayList<Bid> bids)
    {
        m_Context = c;
        m_Bids = bids;
    }

    @Override
    public int getCount()
    {
        return m_Bids.size();
    }

    @Override
    public Bid getItem(int i)
    {
        return m_Bids.get(i);
    }

    @Override
    public long getItemId(int i)
    {
        // Every row reports id 0. The fragments look bids up by position instead.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        // convertView is not reused: each call inflates a new row and fills its three text lines
        // and icon straight from the bid.
        LayoutInflater mInflater = (LayoutInflater)m_Context.getSystemService (Context.LAYOUT_INFLATER_SERVICE);

        Bid bid = m_Bids.get(position);
        View rowView = mInflater.inflate (R.layout.bids_list_view_item, parent, false);

        ((TextView)rowView.findViewById(R.id.toptext)).setText(bid.getDisplayRow1());
        ((TextView)rowView.findViewById(R.id.middletext)).setText(bid.getDisplayRow2());
        ((TextView)rowView.findViewById(R.id.bottomtext)).setText(bid.getDisplayRow3());
        ((ImageView)rowView.findViewById(R.id.icon)).setImageResource(bid.getImageResource());

        return rowView;
    }
}
