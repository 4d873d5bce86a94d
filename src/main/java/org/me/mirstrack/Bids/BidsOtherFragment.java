/*
 * Lists every bid that neither the Open tab nor the Won tab shows, filtered from the shared
 * AppConfiguration.Bids into a local list that the adapter reads. It refilters on each local
 * "TAG_REFRESH" broadcast received between attach and detach. A tap passes the bid at that
 * position to BidsActivity.onBidClick.
 */
package org.me.mirstrack.Bids;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.app.ListFragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.ListView;

import java.util.ArrayList;

import org.me.mirstrack.AppConfiguration;
import org.me.mirstrack.Objects.Bid;

public class BidsOtherFragment extends ListFragment
{
    OthersReceiver receiver;
    private BidsListViewAdapter m_Adapter;
    /**
     * Cleared and refilled in place, never replaced, because the adapter holds this same list.
     */
    private ArrayList<Bid> m_Bids = new ArrayList<Bid>();

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);

        receiver = new OthersReceiver();
        // Registered on the application context and paired with the unregister in onDetach, so
        // reattaching does not stack receivers.
        LocalBroadcastManager.getInstance(AppConfiguration.ApplicationContext).registerReceiver(receiver, new IntentFilter("TAG_REFRESH"));

        m_Adapter = new BidsListViewAdapter(getActivity(), m_Bids);
        setListAdapter(m_Adapter);

        populateBids();
    }

    @Override
    public void onDetach()
    {
        super.onDetach();
        LocalBroadcastManager.getInstance(AppConfiguration.ApplicationContext).unregisterReceiver(receiver);
    }

    @Override
    public void onListItemClick(ListView list, View view, int position, long id)
    {
        ((BidsActivity)getActivity()).onBidClick(m_Bids.get(position));
    }

    private void populateBids()
    {
        m_Bids.clear();

        for (Bid bid : AppConfiguration.Bids) {
            // Written as exclusions, so any status outside Won, New, InProgress and Pending,
            // including one not named here, lands in this tab.
            if (bid.getStatus() != Bid.eBidStatus.Won && bid.getStatus() != Bid.eBidStatus.New &&
                    bid.getStatus() != Bid.eBidStatus.InProgress &&
                    bid.getStatus() != Bid.eBidStatus.Pending)
                m_Bids.add(bid);
        }

        m_Adapter.notifyDataSetChanged();
    }

    public void refresh()
    {
        populateBids();
    }

    private class OthersReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            refresh();
        }
    }
}
