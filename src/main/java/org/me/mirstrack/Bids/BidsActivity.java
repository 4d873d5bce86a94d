/*
 * Shows the user's bids in three tabs (Open, Won, Others), all filtered from the shared
 * AppConfiguration.Bids array, and turns a tap on a bid into server reports before the detail
 * screen opens. A tap in any tab calls onBidClick, which sends the reports on a worker thread and
 * posts updateUI back through m_Handler. updateUI closes the progress dialog and starts
 * TableActivity. Catalog refreshes can come from the menu, from onResume, or from the GCM and
 * download services that m_UpdateUIAfterRefresh is registered with. Each ends in
 * updateUIAfterRefresh, which reloads the array from the database and sends the local
 * "TAG_REFRESH" broadcast that every tab fragment rebuilds its list on. A connectivity receiver
 * keeps the offline flag, the sync service and the menu in step with the network.
 */
package org.me.mirstrack.Bids;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentTabHost;
import android.support.v4.content.LocalBroadcastManager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.WindowManager;
import android.widget.TextView;

import org.me.mirstrack.AppCompatBaseActivity;
import org.me.mirstrack.AppConfiguration;
import org.me.mirstrack.BackgroundServices.DownloadTransactionsService;
import org.me.mirstrack.GcmIntentService;
import org.me.mirstrack.Logging.OTLog;
import org.me.mirstrack.NetworkConnection.ServerUpdater;
import org.me.mirstrack.Objects.Bid;
import org.me.mirstrack.Objects.ObjectsParser;
import org.me.mirstrack.R;
import org.me.mirstrack.TableActivity;
import org.me.mirstrack.Utils;

public class BidsActivity extends AppCompatBaseActivity
{
    /**
     * Shared by the bid query and the catalog refresh. Each start replaces it, and both UI
     * callbacks dismiss whichever dialog is current.
     */
    private ProgressDialog m_ProgressDialog;
    /**
     * Written on the worker thread in getBidOnNewThread. The QueryBid report overwrites the viewed
     * report's result, so it ends up holding the QueryBid outcome.
     */
    private boolean m_IsSuccessfullySent;

    /**
     * Created while the activity is built on the main thread, so anything posted to it runs where
     * views and dialogs may be touched.
     */
    final Handler m_Handler = new Handler();
    final Runnable m_UpdateUI = new Runnable() {
        public void run() {
            updateUI();
        }
    };
    /**
     * The same instance is handed to addRunnable in onCreate and to removeRunnable in onKeyDown
     * and onDestroy.
     */
    final Runnable m_UpdateUIAfterRefresh = new Runnable() {
        public void run() {
            updateUIAfterRefresh();
        }
    };
    private Thread m_ProcessThread;

    /**
     * Each menu id also serves as its item's order value in onPrepareOptionsMenu, so Refresh (2)
     * sorts before Offline (3).
     */
    private final int Menu_Refresh_ID = 2;
    private static final int OFFLINE_MENU_ID = 3;
    /**
     * Time of the last accepted menu tap in milliseconds. Zero means no tap yet, which disables
     * the debounce.
     */
    private long m_LastTimeOptionMenuPressed;

    private FragmentTabHost m_TabHost;

    @Override
    public void onCreate(Bundle icicle)
    {
        super.onCreate(icicle);

        Utils.lockOrientation(this);

        // Push the layout to the UI

        setContentView(R.layout.bids_tabs_fragment);

        setTitle(getResources().getString(R.string.Bids));

        m_TabHost = (FragmentTabHost)findViewById(android.R.id.tabhost);
        m_TabHost.setup(this, getSupportFragmentManager(), android.R.id.tabcontent);
        // Tabs are added in the order Open, Won, Others, and the header loop below relies on
        // exactly three children at indices 0 to 2.
        m_TabHost.addTab(m_TabHost.newTabSpec("tabOpen").setIndicator(getString(R.string.Open)),
                BidsOpenFragment.class, null);
        m_TabHost.addTab(m_TabHost.newTabSpec("tabWon").setIndicator(getString(R.string.Won)),
                BidsWonFragment.class, null);
        m_TabHost.addTab(m_TabHost.newTabSpec("tabOthers").setIndicator(getString(R.string.Others)),
                BidsOtherFragment.class, null);

        // Set up the tab headers

        for (int i = 0; i < 3; i++) {
            TextView tv = (TextView)m_TabHost.getTabWidget().getChildAt(i).findViewById(android.R.id.title);
            tv.setTextSize(18);
        }

        // Removed again on the first Back press in onKeyDown and in onDestroy.
        GcmIntentService.addRunnable(m_UpdateUIAfterRefresh);
        DownloadTransactionsService.addRunnable(m_UpdateUIAfterRefresh);

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
        // Matched by unregisterReceiver in onDestroy.
        registerReceiver(networkChangeReceiver, intentFilter);

        // In offline mode no sync starts here. The network receiver starts one once a connection
        // is reported.
        if (!AppConfiguration.IsOfflineMode)
            ServerUpdater.runSyncService();

        // Rebuilds the menu so the offline item matches the current flags.
        invalidateOptionsMenu();
    }

    /**
     * Called by every tab fragment's onListItemClick. The bid is stored globally first because the
     * worker thread reads its flags through AppConfiguration.SelectedBid, not through the
     * argument.
     */
    public void onBidClick(Bid bid)
    {
        AppConfiguration.SelectedBid = bid;
        getBidOnNewThread(bid.getGuid());
    }

    private void getBidOnNewThread(final String bidGUID)
    {
        // Spawn a seperate thread so that the UI can be updated cleanly.

        final Thread t = new Thread() {
            public void run() {

                // Report the bid as viewed and set flag 4 if not done already.

                if (!AppConfiguration.SelectedBid.CheckFlag(4))
                {
                    m_IsSuccessfullySent = ServerUpdater.SendReport(ServerUpdater.eEntryType.BidViewedByApp,
                                String.format ("<BidGuid>%s</BidGuid>", bidGUID), 0, true, false, true);

                    if (m_IsSuccessfullySent) {
                        int flags = AppConfiguration.SelectedBid.setFlag(4);
                        // Persists the updated flag word so the check still holds after bids are
                        // reloaded from the database.
                        AppConfiguration.DB.updateBidFlagsRow(bidGUID, flags);
                    }
                }

                // Sent whether or not the viewed report ran or succeeded.
                m_IsSuccessfullySent = ServerUpdater.SendReport(ServerUpdater.eEntryType.QueryBid,
                        String.format ("<BidGuid>%s</BidGuid>", bidGUID), 0, false, true, true);

                // Hands control back to the main thread, since updateUI touches the dialog and
                // starts an activity.
                m_Handler.post(m_UpdateUI);
            }
        };

        // The thread starts before the dialog exists. This is still ordered correctly: updateUI is
        // queued on the main thread, so it cannot run until this method returns and
        // m_ProgressDialog has been assigned.
        t.start();

        // The indefinite progress will be disabled once the thread has completed.

        m_ProgressDialog = ProgressDialog.show(BidsActivity.this,
                getResources().getString(R.string.PleaseWait),
                getResources().getString(R.string.LoadingData),
                true);
    }

    /**
     * Runs on the main thread after both reports. It opens TableActivity with request code 0, and
     * an OK result from it triggers a list refresh in onActivityResult.
     */
    private void updateUI() {

        // Dismiss the progress dialog

        if (m_ProgressDialog.isShowing())
            m_ProgressDialog.dismiss();

        // Start the table activity now that we have complete information.

        Intent i = new Intent(BidsActivity.this, TableActivity.class);
        i.putExtra("ObjectType", "BidInfo");
        startActivityForResult(i, 0);
    }

    /**
     * Besides the local posts, this runnable is also given to the GCM and download services. It
     * can therefore run before any dialog was ever created, hence the null check.
     */
    private void updateUIAfterRefresh()
    {
        // Dismiss the progress dialog if one is showing

        if (m_ProgressDialog != null) {
            if (m_ProgressDialog.isShowing())
                m_ProgressDialog.dismiss();
        }

        // Undoes the keep-screen-on flag that downloadTransactions adds.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // The shared array is replaced before broadcasting because each fragment rebuilds its list
        // from AppConfiguration.Bids when the broadcast arrives.
        AppConfiguration.Bids = AppConfiguration.DB.getBidsAsArray();
        LocalBroadcastManager.getInstance(BidsActivity.this).sendBroadcast(new Intent("TAG_REFRESH"));
    }

    @Override
    public boolean onCreateOptionsMenu (Menu menu){
        super.onCreateOptionsMenu(menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        // Called on every invalidateOptionsMenu, so clearing first keeps items from being added
        // twice.
        menu.clear();

        menu.add(Menu.NONE, Menu_Refresh_ID, Menu_Refresh_ID, getResources().getString(R.string.RefreshCatalog))
                .setIcon(R.drawable.refresh_32)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

        // The offline item only shows state. onOptionsItemSelected has no case for it, yet a tap
        // on it still updates the debounce timestamp.
        if (AppConfiguration.IsOfflineMode || !AppConfiguration.LastConnectionSuccessful)
            menu.add(Menu.NONE, OFFLINE_MENU_ID,  OFFLINE_MENU_ID, getResources().getString(R.string.Offline))
                    .setIcon(R.drawable.disconnect_32)
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Debounce example: with an interval of 500 ms, a tap at t=1000 is handled and any tap
        // before t=1500 is ignored. Ignored taps do not move the timestamp.
        if (m_LastTimeOptionMenuPressed > 0)
            if (System.currentTimeMillis() < m_LastTimeOptionMenuPressed + AppConfiguration.DoubleTapInterval)
                return true;

        m_LastTimeOptionMenuPressed = System.currentTimeMillis();

        switch (item.getItemId()) {
            case Menu_Refresh_ID:
                downloadTransactions();
                break;
        }

        return true;
    }

    private void downloadTransactions()
    {
        // The screen stays on until updateUIAfterRefresh clears this flag.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        ObjectsParser.isCatalogItemsLimit = false;

        m_ProcessThread = new Thread() {
            public void run() {
                ObjectsParser.isCatalogItemsSearchResults = false;
                Utils.downloadCatalogItemsFromTransactionID();
                m_Handler.post(m_UpdateUIAfterRefresh);
            }
        };

        m_ProcessThread.start();

        // Non-cancelable horizontal dialog with no progress values set here. Only
        // updateUIAfterRefresh dismisses it.
        m_ProgressDialog = new ProgressDialog(this);
        m_ProgressDialog.setCancelable(false);
        m_ProgressDialog.setMessage(getResources().getString(R.string.LoadingData));
        m_ProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        m_ProgressDialog.show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // Refresh the bid lists when the bid screen returns OK.

        if (resultCode == RESULT_OK) {
            LocalBroadcastManager.getInstance(BidsActivity.this).sendBroadcast(new Intent("TAG_REFRESH"));
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Only the first event of a held Back key unregisters the refresh callback, before the
            // default handling runs. onDestroy removes it again in any case.
            if (event.getRepeatCount() == 0) {
                GcmIntentService.removeRunnable(m_UpdateUIAfterRefresh);
                DownloadTransactionsService.removeRunnable(m_UpdateUIAfterRefresh);
            }
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // Check for needed catalog refresh

        if (Build.VERSION.SDK_INT <= 23)
            if (Utils.itsAboutTimeToDownloadCatalog())
                downloadTransactions();
    }

    /**
     * Returns whether an active network is connected, comparing the result with IsOfflineMode
     * before the caller updates that flag. Being online while the flag still says offline logs
     * ONLINE, and the reverse logs OFFLINE. Nothing is logged when SeqUrl is empty.
     */
    private boolean isOnline()
    {
        ConnectivityManager cm = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        boolean isOnline = false;

        if (netInfo != null && netInfo.isConnected())
            isOnline = true;

        if (AppConfiguration.SeqUrl.length() > 0) {

            // Log a change of the connection state

            if ((isOnline && AppConfiguration.IsOfflineMode) || (!isOnline && !AppConfiguration.IsOfflineMode))
                OTLog.information((isOnline) ? "!!!! App is ONLINE !!!!" : "!!!! App is OFFLINE !!!!", null);
        }

        return isOnline;
    }

    private BroadcastReceiver networkChangeReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            AppConfiguration.IsOfflineMode = !isOnline();
            // Because this is forced to true, only IsOfflineMode decides whether the offline item
            // shows after a network change.
            AppConfiguration.LastConnectionSuccessful = true;       // always force
            if (!AppConfiguration.IsOfflineMode)
                ServerUpdater.runSyncService();
            invalidateOptionsMenu();
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Runs even if a Back press already removed these callbacks.
        GcmIntentService.removeRunnable(m_UpdateUIAfterRefresh);
        DownloadTransactionsService.removeRunnable(m_UpdateUIAfterRefresh);
        unregisterReceiver(networkChangeReceiver);
    }
}
