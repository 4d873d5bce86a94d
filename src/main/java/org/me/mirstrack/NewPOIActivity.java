/*
 * Shows a scrolling form for entering a new point of interest, then queues it or sends it to the
 * server. A ListView gives every row its own view type, so each row builds one editor. Each
 * editor's listener copies its value into the static fields of POIToSend as the user types. The
 * layer and type spinners turn their positions into a layer GUID and a numeric type. Sending, from
 * the footer button or the Send menu item, needs a name and a customer number; a worker thread
 * then builds an XML fragment from POIToSend, stores or reports it by protocol level, and posts
 * the result to a main-thread Handler that closes the screen or shows a failure alert.
 */
package org.me.mirstrack;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Date;

import org.me.mirstrack.Location.LocationMngr;
import org.me.mirstrack.NetworkConnection.ServerUpdater;
import org.me.mirstrack.Objects.AttendanceToReport;
import org.me.mirstrack.Objects.NameGuid;
import org.me.mirstrack.Objects.POIToSend;
import org.me.mirstrack.Objects.PoiLayer;

/**
 * Form state lives in two places: the static POIToSend fields hold the entered values, while this
 * activity holds the spinner positions, the command in progress and the send outcome that the
 * worker and the main thread share.
 */
public class NewPOIActivity extends AppCompatBaseActivity {

	/**
	 * The form's list; its footer holds the Send button and its adapter is mAdapter, whose rows
	 * are built lazily in getView.
	 */
	private ListView _listView;
	/**
	 * Command code that updateUI answers by reloading the layer spinner; its value 100 keeps it
	 * apart from SEND_MENU_ID, which is 2.
	 */
	private final int Command_GetLayersList = 100;
	/**
	 * Menu.FIRST is 1, so this id is 2; it doubles as the command code that updateUI switches on
	 * after a send.
	 */
	private static final int SEND_MENU_ID = Menu.FIRST + 1;
	/**
	 * Shown on the main thread right after the worker starts; dismissed by updateUI, or in
	 * onRetainCustomNonConfigurationInstance if the activity is recreated first.
	 */
	private ProgressDialog m_ProgressDialog;
	/**
	 * Which action the current worker run belongs to; updateUI and
	 * onRetainCustomNonConfigurationInstance read it to decide what a successful result means.
	 */
	private int m_CommandSelected;
	/**
	 * Last worker thread started by sendDataToServer; the reference stays set after the thread
	 * ends, and a configuration change joins it so its result is known.
	 */
	private Thread m_ProcessThread;
	/**
	 * Static, so every instance shares it and it outlives a recreation; the worker writes it
	 * before posting m_UpdateUI, and updateUI reads it afterwards on the main thread.
	 */
	public static boolean isSuccessfullySent = false;
	private Button m_ButtonSend;
	private ArrayList<NameGuid> m_POITypesList = new ArrayList<NameGuid>();
	/**
	 * Backs the layer spinner; it is created only in getView when the layer row is inflated, so it
	 * is null until then and populatePoiLayerList does nothing while it is.
	 */
	private ArrayAdapter<String> mPOILayersSpinnerAdapter;
	/**
	 * Layers in spinner order minus the prompt entry: spinner position p, for p greater than 0, is
	 * index p - 1 of this list.
	 */
	private ArrayList<PoiLayer> m_POILayersList = new ArrayList<PoiLayer>();
	/**
	 * Backs the type spinner; like the layer adapter it is created in getView and is null before
	 * the type row exists.
	 */
	private ArrayAdapter<String> mPOITypesSpinnerAdapter;
	private MyCustomAdapter mAdapter;
	
	/**
	 * Selected position in the type spinner, 0 for the POI entry and 1 for the Customer entry;
	 * kept so a recreated activity can reselect it.
	 */
	private int m_POITypeSpinnerPosition = 0;
	/**
	 * Selected position in the layer spinner, where 0 is the choose-layer prompt; carried over a
	 * configuration change through DataObject.
	 */
	private int m_POILayerSpinnerPosition = 0;
	
	/**
	 * Set once a send has succeeded; handed to the next instance so it closes instead of showing
	 * the form again.
	 */
	private boolean m_IsSuccessfullySentDialogDisplayed = false;


    /**
     * Builds the form and restores what a previous instance left across a configuration change.
     * The footer is added before setAdapter, and spinner positions are restored before the rows
     * exist, because getView applies them when it creates the spinners.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		Utils.lockOrientation(this);

        // new_poi_main must contain a ListView with the id android.R.id.list, which is looked up
        // next.
        setContentView(R.layout.new_poi_main);
        _listView = (ListView) findViewById(android.R.id.list);
		
		// Called before any row is built; from then on each row's listener writes into these
		// static POIToSend fields.
		POIToSend.init();
		
			
				final LayoutInflater inflater = getLayoutInflater();
				// Inflated with the list as parent but not attached (false), so the footer gets
				// the list's layout params without being added to the list twice.
				final View view = inflater.inflate(R.layout.button, _listView, false);
				// Added before setAdapter below; before KitKat a ListView accepts a footer only
				// while no adapter is set.
				_listView.addFooterView(view);
				// Looked up through the activity's view tree rather than through the inflated
				// footer view held in view.
				m_ButtonSend = (Button) findViewById(R.id.button);
				m_ButtonSend.setText(R.string.Send);
				m_ButtonSend.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						// Unlike the Send menu item, this path starts the send without checking
						// LocationMngr for a GPS fix.
						m_CommandSelected = SEND_MENU_ID;
						sendDataToServer();
					}
				});
			
		this.setTitle(getResources().getString(R.string.NewPOI));
		
		// Non-null only when this instance replaces one destroyed by a configuration change; it is
		// the DataObject returned by onRetainCustomNonConfigurationInstance.
		final DataObject data = (DataObject) getLastCustomNonConfigurationInstance();
		
		if (data != null) 
		{
			// The previous instance completed a send, so this one closes; finish() does not return
			// from onCreate, so the rest of this method still runs.
			if (data.isSuccessfullySentDialogDisplayed) 
			{
				finish();
			}
			
			// Restored before the rows are built, since getView calls setSelection with these
			// values when it creates each spinner.
			m_POILayerSpinnerPosition = data.poiLayerSpinnerPosition;
			m_POITypeSpinnerPosition = data.poiTypeSpinnerPosition;
		}
		
		// mPOILayersSpinnerAdapter is assigned only in getView, which has not run yet, so this
		// call finds it null; the layers are loaded when the layer row is first built.
		populatePoiLayerList();
		// populateAdapter fixes the number and order of rows; getView builds each row once the
		// list lays out after setAdapter.
		populateAdapter();
		_listView.setAdapter(mAdapter);
		
		// Reset to true on each creation; a send run overwrites it from the worker thread before
		// updateUI reads it.
		isSuccessfullySent = true;
    }
	
	/**
	 * Appends one placeholder per row in a fixed order. Because getItemViewType returns the
	 * position, the n-th add decides which ITEM_ case getView draws at position n, so this order
	 * must follow those constants. Name through fax are always present, each user-data row only
	 * when its label is configured, and the blank row only on newer platforms.
	 */
	private void populateAdapter()
	{
		mAdapter = new MyCustomAdapter(this);
		mAdapter.addPOINameItem();
		mAdapter.addPOILayerItem();
		mAdapter.addPOITypeItem();
		mAdapter.addCustomerNumItem();
		mAdapter.addTel1Item();
		mAdapter.addTel2Item();
		mAdapter.addFaxItem();
		// A user-data row is added only when its configured label is non-empty; an empty label
		// adds no row for that field.
		if (AppConfiguration.PoiUserData1Label.length() > 0) mAdapter.addUserData1Item();
		if (AppConfiguration.PoiUserData2Label.length() > 0) mAdapter.addUserData2Item();
		if (AppConfiguration.PoiUserData3Label.length() > 0) mAdapter.addUserData3Item();
		if (AppConfiguration.PoiUserData4Label.length() > 0) mAdapter.addUserData4Item();
		if (AppConfiguration.PoiUserData5Label.length() > 0) mAdapter.addUserData5Item();
		if (AppConfiguration.PoiUserData6Label.length() > 0) mAdapter.addUserData6Item();
		if (AppConfiguration.PoiUserData7Label.length() > 0) mAdapter.addUserData7Item();
		if (AppConfiguration.PoiUserData8Label.length() > 0) mAdapter.addUserData8Item();
		if (AppConfiguration.PoiUserData9Label.length() > 0) mAdapter.addUserData9Item();
		if (AppConfiguration.PoiUserData10Label.length() > 0) mAdapter.addUserData10Item();
		if (AppConfiguration.PoiUserData11Label.length() > 0) mAdapter.addUserData11Item();
		if (AppConfiguration.PoiUserData12Label.length() > 0) mAdapter.addUserData12Item();
		if (AppConfiguration.PoiUserData13Label.length() > 0) mAdapter.addUserData13Item();
		if (AppConfiguration.PoiUserData14Label.length() > 0) mAdapter.addUserData14Item();
		if (AppConfiguration.PoiUserData15Label.length() > 0) mAdapter.addUserData15Item();
		if (AppConfiguration.PoiUserData16Label.length() > 0) mAdapter.addUserData16Item();
		if (AppConfiguration.PoiUserData17Label.length() > 0) mAdapter.addUserData17Item();
		if (AppConfiguration.PoiUserData18Label.length() > 0) mAdapter.addUserData18Item();
		if (AppConfiguration.PoiUserData19Label.length() > 0) mAdapter.addUserData19Item();
		if (AppConfiguration.PoiUserData20Label.length() > 0) mAdapter.addUserData20Item();
		if (AppConfiguration.PoiUserData21Label.length() > 0) mAdapter.addUserData21Item();
		if (AppConfiguration.PoiUserData22Label.length() > 0) mAdapter.addUserData22Item();
		if (AppConfiguration.PoiUserData23Label.length() > 0) mAdapter.addUserData23Item();
		if (AppConfiguration.PoiUserData24Label.length() > 0) mAdapter.addUserData24Item();
		if (AppConfiguration.PoiUserData25Label.length() > 0) mAdapter.addUserData25Item();
		if (AppConfiguration.PoiUserData26Label.length() > 0) mAdapter.addUserData26Item();
		if (AppConfiguration.PoiUserData27Label.length() > 0) mAdapter.addUserData27Item();
		if (AppConfiguration.PoiUserData28Label.length() > 0) mAdapter.addUserData28Item();
		if (AppConfiguration.PoiUserData29Label.length() > 0) mAdapter.addUserData29Item();
		if (AppConfiguration.PoiUserData30Label.length() > 0) mAdapter.addUserData30Item();
		
		// The blank trailing row is added on API 11 (Honeycomb) and later only; older devices end
		// the list with the last field row.
		if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB)
			mAdapter.addDummyItem();

	}
    
    /**
     * Shows a long toast rather than a dialog, then closes the screen. The flag is set first, so
     * if a recreation happens before finish completes, onRetainCustomNonConfigurationInstance
     * passes it on and the new instance closes too.
     */
    private void showSuccessfullySentDialog()
    {
		m_IsSuccessfullySentDialogDisplayed = true;
		// The message is chosen by AppConfiguration.IsOfflineMode; both texts come from string
		// resources.
		Toast.makeText(this, AppConfiguration.IsOfflineMode? R.string.EntryWillBeSentLater : R.string.EntryWillBeSentSoon, Toast.LENGTH_LONG).show();
		finish();
    }

    /**
     * Alert shown by updateUI when a send reports failure; the form stays open with its values, so
     * the user can send again.
     */
    private void showConnectionFailedDialog()
    {
		final AlertDialog alertDialog = new AlertDialog.Builder(
				this).create();

		// Setting Dialog Title
		alertDialog.setTitle(getString(R.string.ConnectionFailed));

		// Setting Icon to Dialog
		alertDialog.setIcon(R.drawable.close_64);

		// Setting OK Button
		alertDialog.setButton(getString(R.string.OK),
				new DialogInterface.OnClickListener() {
					// The handler does nothing; an AlertDialog button dismisses the dialog on its
					// own.
					public void onClick(DialogInterface dialog, int which) {

					}
				});

		// Showing Alert Message
		alertDialog.show();
    }
    
	/**
	 * Shown by sendDataToServer when the name or the customer number is empty; no worker thread is
	 * started in that case.
	 */
	private void showFillAllFieldsDialog()
	{
		final AlertDialog alertDialog = new AlertDialog.Builder(
				this).create();

		// Setting Dialog Title
		alertDialog.setTitle(getString(R.string.PleaseFillAllTheFields));

		// Setting Icon to Dialog
		alertDialog.setIcon(R.drawable.info);

		// Setting OK Button
		alertDialog.setButton(getString(R.string.OK),
				new DialogInterface.OnClickListener() {
					// Empty handler; pressing OK just dismisses the alert and leaves the form as
					// it was.
					public void onClick(DialogInterface dialog, int which) {

					}
				});

		// Showing Alert Message
		alertDialog.show();
	}
	
    /**
     * Adds the Send item with order 2; setShowAsAction(1) is SHOW_AS_ACTION_IF_ROOM, so it sits in
     * the action bar when space allows and in the overflow otherwise.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		MenuItem item;
		
		item = menu.add(0, SEND_MENU_ID, 2,getResources().getString(R.string.Send));
		item.setIcon(R.drawable.send_32).setShowAsAction(1);
		
        return true;
    }

    /**
     * Only defers to the superclass; the Send item is never disabled or hidden here, even while a
     * send runs.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
        return true;
    }
	
    /**
     * Handles the Send item; other ids skip the switch and go straight to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) 
		{
			case SEND_MENU_ID: {
				// The menu path requires a GPS fix from LocationMngr; without one the user gets an
				// alert and nothing is sent.
				if(!LocationMngr.hasGPSLocation()){
					showNoGPSLocationDialog();
				} else{
					m_CommandSelected = SEND_MENU_ID;
					sendDataToServer();
				}
                break;
            	}				
		}
		
        // Also reached after Send is handled, so the superclass sees every selection and its
        // return value is what the framework gets.
        return super.onOptionsItemSelected(item);
    }

	/**
	 * Public, unlike the other alerts here; it only informs and leaves the form untouched.
	 */
	public void showNoGPSLocationDialog() {

		final AlertDialog alertDialog = new AlertDialog.Builder(this).create();

		// Setting Dialog Title
		alertDialog.setTitle(getString(R.string.Attention));

		// Setting Dialog Message
		alertDialog.setMessage(getString(R.string.NoGPSLocation));		
		
		// The icon follows Utils.isXLargeScreen: close_32 on extra-large screens, close_64
		// everywhere else.
		if(Utils.isXLargeScreen()){
			alertDialog.setIcon(R.drawable.close_32);
		} else {
		alertDialog.setIcon(R.drawable.close_64);
		}
		
		// Setting OK Button
		alertDialog.setButton(getString(R.string.OK),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {

					}
				});

		// Showing Alert Message
		alertDialog.show();
	}
	
	
	/**
	 * Validates the two required fields, then runs the send on a worker thread and covers the form
	 * with a progress dialog until updateUI runs. Every other field may be empty; it is sent as it
	 * is.
	 */
	private void sendDataToServer()
	{
		// Both checks read the static POIToSend fields that the row watchers fill as the user
		// types; an empty name or customer number shows the fill-all-fields alert instead.
		if((POIToSend.Name.length() !=0 )&&(POIToSend.CustomerNum.length() !=0))
		{
			// A new thread for each send; the reference is kept so a configuration change can join
			// it before handing state on.
			m_ProcessThread = new Thread()
			{
			       public void run() 
			       {
			    	   // Built on the worker from POIToSend as it stands when the thread runs;
			    	   // edits made while the send is under way are not included.
			    	   final String additionalInfo = BuildAdditionalInfoToSend();
			    	   

			    	    // Protocol 12 and up queues the entry: an outbox row is inserted, its XML
			    	    // attached and marked ready, and the sync service started. Success here
			    	    // means queued, so the flag is set true without waiting for the server.
			    	    if (AppConfiguration.ServerProtocol >= 12)
					    {
					    	// Time of the event formatted with ServerUpdater.SDF, taken when the
					    	// worker runs rather than when Send was pressed.
					    	String timeOfEvent = ServerUpdater.SDF.format(new Date());
					    	
					    	// The empty strings fill the row's other columns; the returned id
					    	// identifies this row in the follow-up update.
					    	long id = AppConfiguration.DB.insertOutboxRow("", "", "", "", "", timeOfEvent, ServerUpdater.eEntryType.AddPoi, AppConfiguration.EmployeeGuid);
					    	// Attaches the XML to the row created just above, found by its id; the
					    	// sync service is started only after this step.
					    	AppConfiguration.DB.updateOutboxRowToReady(additionalInfo, id);
					    	ServerUpdater.runSyncService();
					    	isSuccessfullySent = true;
					    }
					    else //Old Protocol
					    {
					    	// Starts false, so an old-protocol run reports failure unless
					    	// SendReport returns true.
					    	boolean isSent = false;
					    	
					    	// Older protocols report synchronously on this worker thread, and the
					    	// returned boolean becomes the outcome; the other arguments are fixed
					    	// values passed for every POI entry.
					    	isSent = ServerUpdater.SendReport(ServerUpdater.eEntryType.AddPoi, 
			    					  additionalInfo, 0, false, false, true);

					    	isSuccessfullySent = isSent;
					    			    	
				    	}
			    	   
			      		// The post is the worker's last step, so updateUI always sees the outcome
			      		// written just above.
			      		m_Handler.post(m_UpdateUI);
			       }
			};
			
			m_ProcessThread.start();
			
			// Shown after start(): the worker's result is queued on the main thread and cannot run
			// until this call returns, so m_ProgressDialog is set before updateUI dismisses it.
			m_ProgressDialog = ProgressDialog.show(
					NewPOIActivity.this, getResources().getString(R.string.PleaseWait), getResources().getString(R.string.SendingData),
					true);
		}
		else
		{
			// Nothing is started and no progress dialog appears; the user stays on the form.
			showFillAllFieldsDialog();
		}
	}

	// Escapes user-entered text so it can't break the XML structure
	private static String escapeXml(String value)
	{
		// A null field stays null; StringBuffer.append then writes the four letters null into the
		// XML in its place.
		if (value == null)
			return null;
		// The & has to be replaced first. Done last, it would turn the &lt; and &gt; made by the
		// other replacements into &amp;lt; and &amp;gt;. Example: A&B<1> becomes A&amp;B&lt;1&gt;.
		// Quotes are left as they are, which element content allows.
		return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	/**
	 * Concatenates one element per POIToSend field in a fixed order, with no root element or
	 * declaration. All thirty Data elements are always written, including those whose rows were
	 * not added, with whatever POIToSend holds for them. Example: name A&B and customer number 7
	 * give <Name>A&amp;B</Name>, then <LayerGuid>, then <CustomerNumber>7</CustomerNumber>, and so
	 * on.
	 */
	private String BuildAdditionalInfoToSend()
	{
		final StringBuffer sb = new StringBuffer();
		
		sb.append("<Name>").append(escapeXml(POIToSend.Name)).append("</Name>");
		// LayerGuid is appended without escaping; the layer spinner sets it to an empty string or
		// to a GUID taken from a PoiLayer.
		sb.append("<LayerGuid>").append(POIToSend.LayerGuid).append("</LayerGuid>");
		sb.append("<CustomerNumber>").append(escapeXml(POIToSend.CustomerNum)).append("</CustomerNumber>");
		// Type is appended without escaping; the type spinner sets it to 1 or 2.
		sb.append("<Type>").append(POIToSend.Type).append("</Type>");
		sb.append("<Fax>").append(escapeXml(POIToSend.Fax)).append("</Fax>");
		sb.append("<Telephone1>").append(escapeXml(POIToSend.Tel1)).append("</Telephone1>");
		sb.append("<Telephone2>").append(escapeXml(POIToSend.Tel2)).append("</Telephone2>");
		// The user-data elements follow in numeric order, each escaped the same way as the name.
		sb.append("<Data1>").append(escapeXml(POIToSend.Data1)).append("</Data1>");
		sb.append("<Data2>").append(escapeXml(POIToSend.Data2)).append("</Data2>");
		sb.append("<Data3>").append(escapeXml(POIToSend.Data3)).append("</Data3>");
		sb.append("<Data4>").append(escapeXml(POIToSend.Data4)).append("</Data4>");
		sb.append("<Data5>").append(escapeXml(POIToSend.Data5)).append("</Data5>");
		sb.append("<Data6>").append(escapeXml(POIToSend.Data6)).append("</Data6>");
		sb.append("<Data7>").append(escapeXml(POIToSend.Data7)).append("</Data7>");
		sb.append("<Data8>").append(escapeXml(POIToSend.Data8)).append("</Data8>");
		sb.append("<Data9>").append(escapeXml(POIToSend.Data9)).append("</Data9>");
		sb.append("<Data10>").append(escapeXml(POIToSend.Data10)).append("</Data10>");
		sb.append("<Data11>").append(escapeXml(POIToSend.Data11)).append("</Data11>");
		sb.append("<Data12>").append(escapeXml(POIToSend.Data12)).append("</Data12>");
		sb.append("<Data13>").append(escapeXml(POIToSend.Data13)).append("</Data13>");
		sb.append("<Data14>").append(escapeXml(POIToSend.Data14)).append("</Data14>");
		sb.append("<Data15>").append(escapeXml(POIToSend.Data15)).append("</Data15>");
		sb.append("<Data16>").append(escapeXml(POIToSend.Data16)).append("</Data16>");		
		sb.append("<Data17>").append(escapeXml(POIToSend.Data17)).append("</Data17>");		
		sb.append("<Data18>").append(escapeXml(POIToSend.Data18)).append("</Data18>");		
		sb.append("<Data19>").append(escapeXml(POIToSend.Data19)).append("</Data19>");		
		sb.append("<Data20>").append(escapeXml(POIToSend.Data20)).append("</Data20>");
		sb.append("<Data21>").append(escapeXml(POIToSend.Data21)).append("</Data21>");
		sb.append("<Data22>").append(escapeXml(POIToSend.Data22)).append("</Data22>");
		sb.append("<Data23>").append(escapeXml(POIToSend.Data23)).append("</Data23>");
		sb.append("<Data24>").append(escapeXml(POIToSend.Data24)).append("</Data24>");
		sb.append("<Data25>").append(escapeXml(POIToSend.Data25)).append("</Data25>");
		sb.append("<Data26>").append(escapeXml(POIToSend.Data26)).append("</Data26>");
		sb.append("<Data27>").append(escapeXml(POIToSend.Data27)).append("</Data27>");
		sb.append("<Data28>").append(escapeXml(POIToSend.Data28)).append("</Data28>");
		sb.append("<Data29>").append(escapeXml(POIToSend.Data29)).append("</Data29>");
		sb.append("<Data30>").append(escapeXml(POIToSend.Data30)).append("</Data30>");
		
		return sb.toString();
	}

	/**
	 * Created while the activity is constructed on the main thread, so it is bound to the main
	 * looper and everything posted to it runs on the UI thread.
	 */
	final Handler m_Handler = new Handler();
	
	/**
	 * Posted by the worker after each send; it only forwards to updateUI so the UI work happens on
	 * the main thread.
	 */
	final Runnable m_UpdateUI = new Runnable() {
		public void run() {
			updateUI();
		}
	};

	/**
	 * Runs on the main thread after the worker finishes. The progress dialog is dismissed first,
	 * since every outcome either closes the screen or shows another alert over the form.
	 */
	private void updateUI() 
	{
		m_ProgressDialog.dismiss();
		
		// Reads the static flag the worker just wrote; on protocol 12 and up it is always true at
		// this point.
		if(isSuccessfullySent) 
		{
			// The command decides what success means: a send closes the screen, the layer command
			// reloads the layer spinner.
			switch(m_CommandSelected)
			{
				case 	SEND_MENU_ID:		showSuccessfullySentDialog();
											break;
											
				case	Command_GetLayersList: populatePoiLayerList();
											break;
			}	
		} 
		else
		{
			// From a send, this branch is reached only on the old protocol when SendReport
			// returned false.
			showConnectionFailedDialog();
		}		
	}
	
	/**
	 * Adapter with one placeholder per form row; the placeholders carry no data, so only their
	 * count and positions matter. Every position is its own view type, which ties each built view
	 * to its row and lets getView attach listeners just once, when the view is first inflated.
	 */
	private class MyCustomAdapter extends BaseAdapter 
	{
		/**
		 * Row indices: each constant is both the position populateAdapter gives a row and that
		 * row's view type.
		 */
		private static final int ITEM_POIName = 0;
		private static final int ITEM_POILayer = 1;
		private static final int ITEM_POIType = 2;
		private static final int ITEM_CustomerNum = 3;
		private static final int ITEM_Tel1 = 4;
		private static final int ITEM_Tel2 = 5;
		private static final int ITEM_Fax = 6;
		/**
		 * ITEM_POIUserData1 through ITEM_POIUserData30 are 7 through 36, so user-data row n sits
		 * at index n + 6; row 10, for example, is 16.
		 */
		private static final int ITEM_POIUserData1 = 7;
		private static final int ITEM_POIUserData2 = 8;
		private static final int ITEM_POIUserData3 = 9;
		private static final int ITEM_POIUserData4 = 10;
		private static final int ITEM_POIUserData5 = 11;
		private static final int ITEM_POIUserData6 = 12;
		private static final int ITEM_POIUserData7 = 13;
		private static final int ITEM_POIUserData8 = 14;
		private static final int ITEM_POIUserData9 = 15;
		private static final int ITEM_POIUserData10 = 16;
		private static final int ITEM_POIUserData11 = 17;
		private static final int ITEM_POIUserData12 = 18;
		private static final int ITEM_POIUserData13 = 19;
		private static final int ITEM_POIUserData14 = 20;
		private static final int ITEM_POIUserData15 = 21;
		private static final int ITEM_POIUserData16 = 22;
		private static final int ITEM_POIUserData17 = 23;
		private static final int ITEM_POIUserData18 = 24;
		private static final int ITEM_POIUserData19 = 25;
		private static final int ITEM_POIUserData20 = 26;
		private static final int ITEM_POIUserData21 = 27;
		private static final int ITEM_POIUserData22 = 28;
		private static final int ITEM_POIUserData23 = 29;
		private static final int ITEM_POIUserData24 = 30;
		private static final int ITEM_POIUserData25 = 31;
		private static final int ITEM_POIUserData26 = 32;
		private static final int ITEM_POIUserData27 = 33;
		private static final int ITEM_POIUserData28 = 34;
		private static final int ITEM_POIUserData29 = 35;
		private static final int ITEM_POIUserData30 = 36;
		/**
		 * Last index, directly after the thirtieth user-data row.
		 */
		private static final int ITEM_Dummy = 37;



		/**
		 * Holds only nulls; getItem therefore returns null for every position.
		 */
		private ArrayList<Object> mData = new ArrayList<Object>();
		/**
		 * Taken from the enclosing activity's getSystemService rather than from the context
		 * argument.
		 */
		private LayoutInflater mInflater;
		/**
		 * Used as the context for the spinner ArrayAdapters created in getView.
		 */
		private Context m_Context;

		/**
		 * Takes no rows; populateAdapter adds them one by one afterwards.
		 */
		public MyCustomAdapter(Context context) 
		{
			mInflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			m_Context = context;
		}

		/**
		 * Every add method appends one null and notifies the list; they differ only in name, so
		 * their call order in populateAdapter is what assigns each row its position.
		 */
		public void addPOINameItem() 
		{
			mData.add(null);
			
			notifyDataSetChanged();
		}
		
		public void addPOILayerItem() 
		{
			mData.add(null);
			notifyDataSetChanged();
		}
		
		public void addPOITypeItem() 
		{
			mData.add(null);
			notifyDataSetChanged();
		}
		
		public void addCustomerNumItem() 
		{
			mData.add(null);
			
			notifyDataSetChanged();
		}
		
		public void addTel1Item() 
		{
			mData.add(null);
			notifyDataSetChanged();
		}
		
		public void addTel2Item() 
		{
			mData.add(null);
			notifyDataSetChanged();
		}
		
		public void addFaxItem() 
		{
			mData.add(null);
			notifyDataSetChanged();
		}
		
		/**
		 * User-data adders follow the same pattern; whether each is called depends on its
		 * configured label.
		 */
		public void addUserData1Item() 
		{
			mData.add(null);
			notifyDataSetChanged();
		}
		
		public void addUserData2Item() 
		{
			mData.add(null);
			notifyDataSetChanged();
		}
		
		public void addUserData3Item() 
		{
			mData.add(null);
			notifyDataSetChanged();
		}
		
		public void addUserData4Item() 
		{
			mData.add(null);
			notifyDataSetChanged();
		}
		
		public void addUserData5Item()
		{
			mData.add(null);
			notifyDataSetChanged();
		}
		
		public void addUserData6Item() 
		{
			mData.add(null);
			notifyDataSetChanged();
		}
		
		public void addUserData7Item() 
		{
			mData.add(null);
			notifyDataSetChanged();
		}
		
		public void addUserData8Item() 
		{
			mData.add(null);
			notifyDataSetChanged();
		}
		
		public void addUserData9Item() 
		{
			mData.add(null);
			notifyDataSetChanged();
		}
		
		public void addUserData10Item()
		{
			mData.add(null);
			notifyDataSetChanged();
		}
		
		public void addUserData11Item()
		{
			mData.add(null);
			notifyDataSetChanged();
		}
		
		public void addUserData12Item() 
		{
			mData.add(null);
			notifyDataSetChanged();
		}
		
		public void addUserData13Item() 
		{
			mData.add(null);
			notifyDataSetChanged();
		}
		
		public void addUserData14Item() 
		{
			mData.add(null);
			notifyDataSetChanged();
		}
		
		public void addUserData15Item() 
		{
			mData.add(null);
			notifyDataSetChanged();
		}
		
		public void addUserData16Item()
		{
			mData.add(null);
			notifyDataSetChanged();
		}
		
		public void addUserData17Item()
		{
			mData.add(null);
			notifyDataSetChanged();
		}
		
		public void addUserData18Item()
		{
			mData.add(null);
			notifyDataSetChanged();
		}
		
		public void addUserData19Item()
		{
			mData.add(null);
			notifyDataSetChanged();
		}
		
		public void addUserData20Item()
		{
			mData.add(null);
			notifyDataSetChanged();
		}
		
		public void addUserData21Item() 
		{
			mData.add(null);
			notifyDataSetChanged();
		}
		
		public void addUserData22Item() 
		{
			mData.add(null);
			notifyDataSetChanged();
		}
		
		public void addUserData23Item() 
		{
			mData.add(null);
			notifyDataSetChanged();
		}
		
		public void addUserData24Item() 
		{
			mData.add(null);
			notifyDataSetChanged();
		}
		
		public void addUserData25Item()
		{
			mData.add(null);
			notifyDataSetChanged();
		}
		
		public void addUserData26Item()
		{
			mData.add(null);
			notifyDataSetChanged();
		}
		
		public void addUserData27Item()
		{
			mData.add(null);
			notifyDataSetChanged();
		}
		
		public void addUserData28Item()
		{
			mData.add(null);
			notifyDataSetChanged();
		}
		
		public void addUserData29Item()
		{
			mData.add(null);
			notifyDataSetChanged();
		}
		
		public void addUserData30Item()
		{
			mData.add(null);
			notifyDataSetChanged();
		}
		
		/**
		 * Appends the blank trailing row; populateAdapter calls it only on API 11 and later.
		 */
		public void addDummyItem()
		{
			mData.add(null);
			notifyDataSetChanged();
		}
		
		
		/**
		 * Returning the row count makes every position its own view type, so the list's recycler
		 * keeps a separate pool per position and a built view only ever comes back to the row it
		 * was made for.
		 */
		@Override
		public int getViewTypeCount()
		{
			return mData.size();
		}




		/**
		 * Fixed once populateAdapter has run, since nothing removes placeholders.
		 */
		@Override
		public int getCount() {
			return mData.size();
		}

		@Override
		public Object getItem(int position) {
			return mData.get(position);
		}

		/**
		 * The position doubles as the stable id; rows are never removed or reordered after
		 * populateAdapter.
		 */
		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Builds a row only when no view of its type is offered for reuse, wiring its listener at
		 * that moment; the second switch runs on every call to keep the two spinner adapters
		 * filled. A reused view keeps its listener and its entered text, since it can only return
		 * to the same position.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) 
		{
			// Equal to position, see getItemViewType; it selects the case below.
			final int type = getItemViewType(position);
			
			View view = convertView;
			// A null convertView means no view for this row is available for reuse, so the row is
			// created and wired from scratch.
			if (view == null) 
			{
				// Layouts shared by several cases below; the editable one is swapped for the LTR
				// variant unless AppConfiguration.isRTL() is true.
				int spinnerLayout = R.layout.spinner_view;
				int rtlEditableLayout = R.layout.label_text_editable_rtl;
				
				switch (type)
				{
					// Name row: its RequiredSign is left visible, matching the check in
					// sendDataToServer that rejects an empty name.
					case ITEM_POIName:	view = mInflater.inflate(!AppConfiguration.isRTL() ? R.layout.label_text_editable_ltr : rtlEditableLayout, null);
	        							((TextView) view.findViewById(R.id.label)).setText(R.string.Name);
	        							final EditText editTextPOITitle = (EditText) view.findViewById(R.id.edit);
	        							editTextPOITitle.addTextChangedListener(new TextWatcher() {

	        								public void afterTextChanged(Editable s) {
	        								}

	        								public void beforeTextChanged(CharSequence s, int start,
	        										int count, int after) {
	        								}

	        								public void onTextChanged(CharSequence s, int start,
	        										int before, int count) 
	        								{
	        									// Each change overwrites POIToSend.Name with the
	        									// full current text; clearing the field leaves an
	        									// empty string, which sendDataToServer rejects.
	        									POIToSend.Name = s.toString();
	        								}
	        							});
	        							
	        							break;
	        				
					// Layer row: its adapter starts empty and is filled by populatePoiLayerList
					// from the second switch below.
					case ITEM_POILayer:	{
											final LayoutInflater li = (LayoutInflater) mInflater;  
											view = li.inflate(R.layout.new_poi_layers, null);

											final Spinner spinnerLayers = (Spinner) view.findViewById(R.id.LayerSpinner);
											// Devices before API 11 use the older spinner item
											// layout; newer ones use spinner_view.
											mPOILayersSpinnerAdapter = new ArrayAdapter<String>(m_Context, android.os.Build.VERSION.SDK_INT < 11? R.layout.spinner_view_old : spinnerLayout);
											mPOILayersSpinnerAdapter.setDropDownViewResource(R.layout.spinner_view_dropdown);

											spinnerLayers.setAdapter(mPOILayersSpinnerAdapter);
											// Applies the position restored in onCreate or last
											// chosen by the user; the entries themselves are only
											// added after this, by the second switch.
											spinnerLayers.setSelection(m_POILayerSpinnerPosition);
											spinnerLayers.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
												public void onItemSelected(AdapterView<?> parent,
														View view, int position, long id) {
													// Stored so it can be handed to the next instance on
													// a configuration change.
													m_POILayerSpinnerPosition = position;
													
													// Position 0 is the choose-layer prompt, so real
													// layers start at 1 and map to index position - 1;
													// position 3, for example, reads
													// m_POILayersList.get(2). Choosing the prompt clears
													// LayerGuid to an empty string.
													if(position > 0){
														PoiLayer obj = m_POILayersList.get(position-1);
														POIToSend.LayerGuid = obj.getGUID();
													} else{
														POIToSend.LayerGuid = "";
													}
												}

												public void onNothingSelected(AdapterView<?> parent) {
												}
											});	
										}
										break;
										
					// Type row: two fixed entries that populatePoiTypesList adds from the second
					// switch below.
					case ITEM_POIType:	{
											final LayoutInflater li = (LayoutInflater) mInflater;  
											view = li.inflate(R.layout.new_poi_type, null);

											final Spinner spinnerLayers = (Spinner) view.findViewById(R.id.POITypeSpinner);
											// Unlike the layer adapter, this one uses spinner_view
											// on every API level.
											mPOITypesSpinnerAdapter = new ArrayAdapter<String>(m_Context, R.layout.spinner_view);
											mPOITypesSpinnerAdapter.setDropDownViewResource(R.layout.spinner_view_dropdown);

											spinnerLayers.setAdapter(mPOITypesSpinnerAdapter);
											spinnerLayers.setSelection(m_POITypeSpinnerPosition);
											spinnerLayers.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
												public void onItemSelected(AdapterView<?> parent,
														View view, int position, long id) {
													
													// Saved for DataObject so a recreated form reselects
													// the same type.
													m_POITypeSpinnerPosition = position;
													
													// Entry order comes from populatePoiTypesList:
													// position 0 (POI) sets type 1 and position 1
													// (Customer) sets type 2; the spinner has no other
													// positions.
													switch(position){
													
													case 0:
														POIToSend.Type = 1;
														break;
														
													case 1:
														POIToSend.Type = 2;
														break;														
													}
														
													
												}

												public void onNothingSelected(AdapterView<?> parent) {
												}
											});	
										}
										break;
										
					// Customer number row, labelled with the Code string; its required sign stays
					// visible because sendDataToServer rejects an empty value.
					case ITEM_CustomerNum:	view = mInflater.inflate(!AppConfiguration.isRTL() ? R.layout.label_text_editable_ltr : rtlEditableLayout, null);
	        							((TextView) view.findViewById(R.id.label)).setText(R.string.Code);
	        							final EditText editTextPOICustomerNum = (EditText) view.findViewById(R.id.edit);
	        							editTextPOICustomerNum.addTextChangedListener(new TextWatcher() {

	        								public void afterTextChanged(Editable s) {
	        								}

	        								public void beforeTextChanged(CharSequence s, int start,
	        										int count, int after) {
	        								}

	        								public void onTextChanged(CharSequence s, int start,
	        										int before, int count) 
	        								{
	        									// Like the name, the full current text is copied on
	        									// every change, and this field is read by the
	        									// required-field check.
	        									POIToSend.CustomerNum = s.toString();
	        								}
	        							});
	        							break;
	        				
					// Optional rows hide RequiredSign; in RTL mode the label is also pinned to its
					// parent's right edge.
					case ITEM_Tel1:	view = mInflater.inflate(!AppConfiguration.isRTL() ? R.layout.label_text_editable_ltr : rtlEditableLayout, null);
									((TextView) view.findViewById(R.id.RequiredSign)).setVisibility(View.GONE);
									if (AppConfiguration.isRTL())
									{
										final TextView label = ((TextView) view.findViewById(R.id.label));
										// The cast requires the label's parent in the RTL layout
										// to be a RelativeLayout; any other parent would throw
										// ClassCastException here.
										android.widget.RelativeLayout.LayoutParams lp = (android.widget.RelativeLayout.LayoutParams) label.getLayoutParams();
										lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
										label.setLayoutParams(lp);
									}
									
									((TextView) view.findViewById(R.id.label)).setText(R.string.Tel1);
									((EditText) view.findViewById(R.id.edit)).setInputType(InputType.TYPE_CLASS_NUMBER);
									((EditText) view.findViewById(R.id.edit)).addTextChangedListener(new TextWatcher() {


										public void afterTextChanged(Editable s) {
										}

										public void beforeTextChanged(CharSequence s, int start,
												int count, int after) {
										}
										
										public void onTextChanged(CharSequence s, int start,
												int before, int count) 
										{
											// Stores the raw text; beyond the numeric input type,
											// nothing here trims or checks it.
											POIToSend.Tel1 = s.toString();		 
										}
									}); 
									break;
									
					// Same layout steps as the first telephone row, bound to POIToSend.Tel2.
					case ITEM_Tel2:	view = mInflater.inflate(!AppConfiguration.isRTL() ? R.layout.label_text_editable_ltr : rtlEditableLayout, null);
									((TextView) view.findViewById(R.id.RequiredSign)).setVisibility(View.GONE);
									if (AppConfiguration.isRTL())
									{
										final TextView label = ((TextView) view.findViewById(R.id.label));
										android.widget.RelativeLayout.LayoutParams lp = (android.widget.RelativeLayout.LayoutParams) label.getLayoutParams();
										lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
										label.setLayoutParams(lp);
									}
									
									((TextView) view.findViewById(R.id.label)).setText(R.string.Tel2);
									((EditText) view.findViewById(R.id.edit)).setInputType(InputType.TYPE_CLASS_NUMBER);
									((EditText) view.findViewById(R.id.edit)).addTextChangedListener(new TextWatcher() {


										public void afterTextChanged(Editable s) {
										}

										public void beforeTextChanged(CharSequence s, int start,
												int count, int after) {
										}
										
										public void onTextChanged(CharSequence s, int start,
												int before, int count) 
										{
											POIToSend.Tel2 = s.toString();		 
										}
									}); 
									break;
									
					// Fax row follows the telephone pattern, numeric input type included, and
					// writes POIToSend.Fax.
					case ITEM_Fax:	view = mInflater.inflate(!AppConfiguration.isRTL() ? R.layout.label_text_editable_ltr : rtlEditableLayout, null);
									((TextView) view.findViewById(R.id.RequiredSign)).setVisibility(View.GONE);
									if (AppConfiguration.isRTL())
									{
										final TextView label = ((TextView) view.findViewById(R.id.label));
										android.widget.RelativeLayout.LayoutParams lp = (android.widget.RelativeLayout.LayoutParams) label.getLayoutParams();
										lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
										label.setLayoutParams(lp);
									}
									
									((TextView) view.findViewById(R.id.label)).setText(R.string.Fax);
									((EditText) view.findViewById(R.id.edit)).setInputType(InputType.TYPE_CLASS_NUMBER);
									((EditText) view.findViewById(R.id.edit)).addTextChangedListener(new TextWatcher() {


										public void afterTextChanged(Editable s) {
										}

										public void beforeTextChanged(CharSequence s, int start,
												int count, int after) {
										}
										
										public void onTextChanged(CharSequence s, int start,
												int before, int count) 
										{
											POIToSend.Fax = s.toString();		 
										}
									}); 
									break;
									
					// User-data rows take their label text straight from configuration and keep
					// the layout's default input type, so any text is accepted; each writes only
					// its own POIToSend.DataN field.
					case ITEM_POIUserData1:	view = mInflater.inflate(!AppConfiguration.isRTL() ? R.layout.label_text_editable_ltr : rtlEditableLayout, null);
									((TextView) view.findViewById(R.id.RequiredSign)).setVisibility(View.GONE);
									if (AppConfiguration.isRTL())
									{
										final TextView label = ((TextView) view.findViewById(R.id.label));
										android.widget.RelativeLayout.LayoutParams lp = (android.widget.RelativeLayout.LayoutParams) label.getLayoutParams();
										lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
										label.setLayoutParams(lp);
									}
									
									((TextView) view.findViewById(R.id.label)).setText(AppConfiguration.PoiUserData1Label);
									((EditText) view.findViewById(R.id.edit)).addTextChangedListener(new TextWatcher() {


										public void afterTextChanged(Editable s) {
										}

										public void beforeTextChanged(CharSequence s, int start,
												int count, int after) {
										}
										
										public void onTextChanged(CharSequence s, int start,
												int before, int count) 
										{
											// POIToSend keeps the raw text; markup characters are
											// escaped only when BuildAdditionalInfoToSend builds
											// the XML.
											POIToSend.Data1 = s.toString();		 
										}
									}); 
									break;
									
					// Same steps as user-data row 1, bound to PoiUserData2Label and
					// POIToSend.Data2.
					case ITEM_POIUserData2:	view = mInflater.inflate(!AppConfiguration.isRTL() ? R.layout.label_text_editable_ltr : rtlEditableLayout, null);
									((TextView) view.findViewById(R.id.RequiredSign)).setVisibility(View.GONE);
									if (AppConfiguration.isRTL())
									{
										final TextView label = ((TextView) view.findViewById(R.id.label));
										android.widget.RelativeLayout.LayoutParams lp = (android.widget.RelativeLayout.LayoutParams) label.getLayoutParams();
										lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
										label.setLayoutParams(lp);
									}
									
									((TextView) view.findViewById(R.id.label)).setText(AppConfiguration.PoiUserData2Label);
									((EditText) view.findViewById(R.id.edit)).addTextChangedListener(new TextWatcher() {


										public void afterTextChanged(Editable s) {
										}

										public void beforeTextChanged(CharSequence s, int start,
												int count, int after) {
										}
										
										public void onTextChanged(CharSequence s, int start,
												int before, int count) 
										{
											POIToSend.Data2 = s.toString();		 
										}
									}); 
									break;
									
					case ITEM_POIUserData3:	view = mInflater.inflate(!AppConfiguration.isRTL() ? R.layout.label_text_editable_ltr : rtlEditableLayout, null);
									((TextView) view.findViewById(R.id.RequiredSign)).setVisibility(View.GONE);
									if (AppConfiguration.isRTL())
									{
										final TextView label = ((TextView) view.findViewById(R.id.label));
										android.widget.RelativeLayout.LayoutParams lp = (android.widget.RelativeLayout.LayoutParams) label.getLayoutParams();
										lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
										label.setLayoutParams(lp);
									}
									
									((TextView) view.findViewById(R.id.label)).setText(AppConfiguration.PoiUserData3Label);
									((EditText) view.findViewById(R.id.edit)).addTextChangedListener(new TextWatcher() {


										public void afterTextChanged(Editable s) {
										}

										public void beforeTextChanged(CharSequence s, int start,
												int count, int after) {
										}
										
										public void onTextChanged(CharSequence s, int start,
												int before, int count) 
										{
											POIToSend.Data3 = s.toString();		 
										}
									}); 
									break;
									
					// Same steps again, bound to PoiUserData4Label and POIToSend.Data4.
					case ITEM_POIUserData4:	view = mInflater.inflate(!AppConfiguration.isRTL() ? R.layout.label_text_editable_ltr : rtlEditableLayout, null);
									((TextView) view.findViewById(R.id.RequiredSign)).setVisibility(View.GONE);
									if (AppConfiguration.isRTL())
									{
										final TextView label = ((TextView) view.findViewById(R.id.label));
										android.widget.RelativeLayout.LayoutParams lp = (android.widget.RelativeLayout.LayoutParams) label.getLayoutParams();
										lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
										label.setLayoutParams(lp);
									}
									
									((TextView) view.findViewById(R.id.label)).setText(AppConfiguration.PoiUserData4Label);
									((EditText) view.findViewById(R.id.edit)).addTextChangedListener(new TextWatcher() {


										public void afterTextChanged(Editable s) {
										}

										public void beforeTextChanged(CharSequence s, int start,
												int count, int after) {
										}
										
										public void onTextChanged(CharSequence s, int start,
												int before, int count) 
										{
											POIToSend.Data4 = s.toString();		 
										}
									}); 
									break;
									
					case ITEM_POIUserData5:	view = mInflater.inflate(!AppConfiguration.isRTL() ? R.layout.label_text_editable_ltr : rtlEditableLayout, null);
									((TextView) view.findViewById(R.id.RequiredSign)).setVisibility(View.GONE);
									if (AppConfiguration.isRTL())
									{
										final TextView label = ((TextView) view.findViewById(R.id.label));
										android.widget.RelativeLayout.LayoutParams lp = (android.widget.RelativeLayout.LayoutParams) label.getLayoutParams();
										lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
										label.setLayoutParams(lp);
									}
									
									((TextView) view.findViewById(R.id.label)).setText(AppConfiguration.PoiUserData5Label);
									((EditText) view.findViewById(R.id.edit)).addTextChangedListener(new TextWatcher() {


										public void afterTextChanged(Editable s) {
										}

										public void beforeTextChanged(CharSequence s, int start,
												int count, int after) {
										}
										
										public void onTextChanged(CharSequence s, int start,
												int before, int count) 
										{
											POIToSend.Data5 = s.toString();		 
										}
									}); 
									break;
									
					// Same pattern for the sixth field: label PoiUserData6Label, value into Data6.
					case ITEM_POIUserData6:	view = mInflater.inflate(!AppConfiguration.isRTL() ? R.layout.label_text_editable_ltr : rtlEditableLayout, null);
									((TextView) view.findViewById(R.id.RequiredSign)).setVisibility(View.GONE);
									if (AppConfiguration.isRTL())
									{
										final TextView label = ((TextView) view.findViewById(R.id.label));
										android.widget.RelativeLayout.LayoutParams lp = (android.widget.RelativeLayout.LayoutParams) label.getLayoutParams();
										lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
										label.setLayoutParams(lp);
									}
									
									((TextView) view.findViewById(R.id.label)).setText(AppConfiguration.PoiUserData6Label);
									((EditText) view.findViewById(R.id.edit)).addTextChangedListener(new TextWatcher() {


										public void afterTextChanged(Editable s) {
										}

										public void beforeTextChanged(CharSequence s, int start,
												int count, int after) {
										}
										
										public void onTextChanged(CharSequence s, int start,
												int before, int count) 
										{
											POIToSend.Data6 = s.toString();		 
										}
									}); 
									break;
									
					case ITEM_POIUserData7:	view = mInflater.inflate(!AppConfiguration.isRTL() ? R.layout.label_text_editable_ltr : rtlEditableLayout, null);
									((TextView) view.findViewById(R.id.RequiredSign)).setVisibility(View.GONE);
									if (AppConfiguration.isRTL())
									{
										final TextView label = ((TextView) view.findViewById(R.id.label));
										android.widget.RelativeLayout.LayoutParams lp = (android.widget.RelativeLayout.LayoutParams) label.getLayoutParams();
										lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
										label.setLayoutParams(lp);
									}
									
									((TextView) view.findViewById(R.id.label)).setText(AppConfiguration.PoiUserData7Label);
									((EditText) view.findViewById(R.id.edit)).addTextChangedListener(new TextWatcher() {


										public void afterTextChanged(Editable s) {
										}

										public void beforeTextChanged(CharSequence s, int start,
												int count, int after) {
										}
										
										public void onTextChanged(CharSequence s, int start,
												int before, int count) 
										{
											POIToSend.Data7 = s.toString();		 
										}
									}); 
									break;
									
					
					// Same pattern for the eighth field: label PoiUserData8Label, value into
					// Data8.
					case ITEM_POIUserData8:	view = mInflater.inflate(!AppConfiguration.isRTL() ? R.layout.label_text_editable_ltr : rtlEditableLayout, null);
									((TextView) view.findViewById(R.id.RequiredSign)).setVisibility(View.GONE);
									if (AppConfiguration.isRTL())
									{
										final TextView label = ((TextView) view.findViewById(R.id.label));
										android.widget.RelativeLayout.LayoutParams lp = (android.widget.RelativeLayout.LayoutParams) label.getLayoutParams();
										lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
										label.setLayoutParams(lp);
									}
									
									((TextView) view.findViewById(R.id.label)).setText(AppConfiguration.PoiUserData8Label);
									((EditText) view.findViewById(R.id.edit)).addTextChangedListener(new TextWatcher() {


										public void afterTextChanged(Editable s) {
										}

										public void beforeTextChanged(CharSequence s, int start,
												int count, int after) {
										}
										
										public void onTextChanged(CharSequence s, int start,
												int before, int count) 
										{
											POIToSend.Data8 = s.toString();		 
										}
									}); 
									break;
									
									
					case ITEM_POIUserData9:	view = mInflater.inflate(!AppConfiguration.isRTL() ? R.layout.label_text_editable_ltr : rtlEditableLayout, null);
									((TextView) view.findViewById(R.id.RequiredSign)).setVisibility(View.GONE);
									if (AppConfiguration.isRTL())
									{
										final TextView label = ((TextView) view.findViewById(R.id.label));
										android.widget.RelativeLayout.LayoutParams lp = (android.widget.RelativeLayout.LayoutParams) label.getLayoutParams();
										lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
										label.setLayoutParams(lp);
									}
									
									((TextView) view.findViewById(R.id.label)).setText(AppConfiguration.PoiUserData9Label);
									((EditText) view.findViewById(R.id.edit)).addTextChangedListener(new TextWatcher() {


										public void afterTextChanged(Editable s) {
										}

										public void beforeTextChanged(CharSequence s, int start,
												int count, int after) {
										}
										
										public void onTextChanged(CharSequence s, int start,
												int before, int count) 
										{
											POIToSend.Data9 = s.toString();		 
										}
									}); 
									break;
									
									
					// Same pattern for the tenth field: label PoiUserData10Label, value into
					// Data10.
					case ITEM_POIUserData10:	view = mInflater.inflate(!AppConfiguration.isRTL() ? R.layout.label_text_editable_ltr : rtlEditableLayout, null);
									((TextView) view.findViewById(R.id.RequiredSign)).setVisibility(View.GONE);
									if (AppConfiguration.isRTL())
									{
										final TextView label = ((TextView) view.findViewById(R.id.label));
										android.widget.RelativeLayout.LayoutParams lp = (android.widget.RelativeLayout.LayoutParams) label.getLayoutParams();
										lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
										label.setLayoutParams(lp);
									}
									
									((TextView) view.findViewById(R.id.label)).setText(AppConfiguration.PoiUserData10Label);
									((EditText) view.findViewById(R.id.edit)).addTextChangedListener(new TextWatcher() {


										public void afterTextChanged(Editable s) {
										}

										public void beforeTextChanged(CharSequence s, int start,
												int count, int after) {
										}
										
										public void onTextChanged(CharSequence s, int start,
												int before, int count) 
										{
											POIToSend.Data10 = s.toString();		 
										}
									}); 
									break;
									
									
					case ITEM_POIUserData11:	view = mInflater.inflate(!AppConfiguration.isRTL() ? R.layout.label_text_editable_ltr : rtlEditableLayout, null);
									((TextView) view.findViewById(R.id.RequiredSign)).setVisibility(View.GONE);
									if (AppConfiguration.isRTL())
									{
										final TextView label = ((TextView) view.findViewById(R.id.label));
										android.widget.RelativeLayout.LayoutParams lp = (android.widget.RelativeLayout.LayoutParams) label.getLayoutParams();
										lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
										label.setLayoutParams(lp);
									}
									
									((TextView) view.findViewById(R.id.label)).setText(AppConfiguration.PoiUserData11Label);
									((EditText) view.findViewById(R.id.edit)).addTextChangedListener(new TextWatcher() {


										public void afterTextChanged(Editable s) {
										}

										public void beforeTextChanged(CharSequence s, int start,
												int count, int after) {
										}
										
										public void onTextChanged(CharSequence s, int start,
												int before, int count) 
										{
											POIToSend.Data11 = s.toString();		 
										}
									}); 
									break;
					
									
									
					// Same pattern for the twelfth field: label PoiUserData12Label, value into
					// Data12.
					case ITEM_POIUserData12:	view = mInflater.inflate(!AppConfiguration.isRTL() ? R.layout.label_text_editable_ltr : rtlEditableLayout, null);
									((TextView) view.findViewById(R.id.RequiredSign)).setVisibility(View.GONE);
									if (AppConfiguration.isRTL())
									{
										final TextView label = ((TextView) view.findViewById(R.id.label));
										android.widget.RelativeLayout.LayoutParams lp = (android.widget.RelativeLayout.LayoutParams) label.getLayoutParams();
										lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
										label.setLayoutParams(lp);
									}
									
									((TextView) view.findViewById(R.id.label)).setText(AppConfiguration.PoiUserData12Label);
									((EditText) view.findViewById(R.id.edit)).addTextChangedListener(new TextWatcher() {


										public void afterTextChanged(Editable s) {
										}

										public void beforeTextChanged(CharSequence s, int start,
												int count, int after) {
										}

										public void onTextChanged(CharSequence s, int start,
												int before, int count) 
										{
											POIToSend.Data12 = s.toString();		 
										}
									}); 	
									break;
					
									
									
					case ITEM_POIUserData13:	view = mInflater.inflate(!AppConfiguration.isRTL() ? R.layout.label_text_editable_ltr : rtlEditableLayout, null);
									((TextView) view.findViewById(R.id.RequiredSign)).setVisibility(View.GONE);
									if (AppConfiguration.isRTL())
									{
										final TextView label = ((TextView) view.findViewById(R.id.label));
										android.widget.RelativeLayout.LayoutParams lp = (android.widget.RelativeLayout.LayoutParams) label.getLayoutParams();
										lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
										label.setLayoutParams(lp);
									}
									
									((TextView) view.findViewById(R.id.label)).setText(AppConfiguration.PoiUserData13Label);
									((EditText) view.findViewById(R.id.edit)).addTextChangedListener(new TextWatcher() {


										public void afterTextChanged(Editable s) {
										}

										public void beforeTextChanged(CharSequence s, int start,
												int count, int after) {
										}

										public void onTextChanged(CharSequence s, int start,
												int before, int count) 
										{
											POIToSend.Data13 = s.toString();		 
										}
									}); 	
									break;
									
					// Same pattern for the fourteenth field: label PoiUserData14Label, value into
					// Data14.
					case ITEM_POIUserData14:	view = mInflater.inflate(!AppConfiguration.isRTL() ? R.layout.label_text_editable_ltr : rtlEditableLayout, null);
									((TextView) view.findViewById(R.id.RequiredSign)).setVisibility(View.GONE);
									if (AppConfiguration.isRTL())
									{
										final TextView label = ((TextView) view.findViewById(R.id.label));
										android.widget.RelativeLayout.LayoutParams lp = (android.widget.RelativeLayout.LayoutParams) label.getLayoutParams();
										lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
										label.setLayoutParams(lp);
									}
									
									((TextView) view.findViewById(R.id.label)).setText(AppConfiguration.PoiUserData14Label);
									((EditText) view.findViewById(R.id.edit)).addTextChangedListener(new TextWatcher() {


										public void afterTextChanged(Editable s) {
										}

										public void beforeTextChanged(CharSequence s, int start,
												int count, int after) {
										}

										public void onTextChanged(CharSequence s, int start,
												int before, int count) 
										{
											POIToSend.Data14 = s.toString();		 
										}
									}); 	
									break;
					
					case ITEM_POIUserData15:	view = mInflater.inflate(!AppConfiguration.isRTL() ? R.layout.label_text_editable_ltr : rtlEditableLayout, null);
									((TextView) view.findViewById(R.id.RequiredSign)).setVisibility(View.GONE);
									if (AppConfiguration.isRTL())
									{
										final TextView label = ((TextView) view.findViewById(R.id.label));
										android.widget.RelativeLayout.LayoutParams lp = (android.widget.RelativeLayout.LayoutParams) label.getLayoutParams();
										lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
										label.setLayoutParams(lp);
									}
									
									((TextView) view.findViewById(R.id.label)).setText(AppConfiguration.PoiUserData15Label);
									((EditText) view.findViewById(R.id.edit)).addTextChangedListener(new TextWatcher() {


										public void afterTextChanged(Editable s) {
										}

										public void beforeTextChanged(CharSequence s, int start,
												int count, int after) {
										}

										public void onTextChanged(CharSequence s, int start,
												int before, int count) 
										{
											POIToSend.Data15 = s.toString();		 
										}
									}); 	
									break;
					
					// Same pattern for the sixteenth field: label PoiUserData16Label, value into
					// Data16.
					case ITEM_POIUserData16:	view = mInflater.inflate(!AppConfiguration.isRTL() ? R.layout.label_text_editable_ltr : rtlEditableLayout, null);
									((TextView) view.findViewById(R.id.RequiredSign)).setVisibility(View.GONE);
									if (AppConfiguration.isRTL())
									{
										final TextView label = ((TextView) view.findViewById(R.id.label));
										android.widget.RelativeLayout.LayoutParams lp = (android.widget.RelativeLayout.LayoutParams) label.getLayoutParams();
										lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
										label.setLayoutParams(lp);
									}
									
									((TextView) view.findViewById(R.id.label)).setText(AppConfiguration.PoiUserData16Label);
									((EditText) view.findViewById(R.id.edit)).addTextChangedListener(new TextWatcher() {

										public void afterTextChanged(Editable s) {
										}

										public void beforeTextChanged(CharSequence s, int start,
												int count, int after) {
										}

										public void onTextChanged(CharSequence s, int start,
												int before, int count) 
										{
											POIToSend.Data16 = s.toString();		 
										}
									}); 	
									break;
					
					case ITEM_POIUserData17:	view = mInflater.inflate(!AppConfiguration.isRTL() ? R.layout.label_text_editable_ltr : rtlEditableLayout, null);
									((TextView) view.findViewById(R.id.RequiredSign)).setVisibility(View.GONE);
									if (AppConfiguration.isRTL())
									{
										final TextView label = ((TextView) view.findViewById(R.id.label));
										android.widget.RelativeLayout.LayoutParams lp = (android.widget.RelativeLayout.LayoutParams) label.getLayoutParams();
										lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
										label.setLayoutParams(lp);
									}
									
									((TextView) view.findViewById(R.id.label)).setText(AppConfiguration.PoiUserData17Label);
									((EditText) view.findViewById(R.id.edit)).addTextChangedListener(new TextWatcher() {

										public void afterTextChanged(Editable s) {
										}

										public void beforeTextChanged(CharSequence s, int start,
												int count, int after) {
										}

										public void onTextChanged(CharSequence s, int start,
												int before, int count) 
										{
											POIToSend.Data17 = s.toString();		 
										}
									}); 	
									break;
					
					// Same pattern for the eighteenth field: label PoiUserData18Label, value into
					// Data18.
					case ITEM_POIUserData18:	view = mInflater.inflate(!AppConfiguration.isRTL() ? R.layout.label_text_editable_ltr : rtlEditableLayout, null);
									((TextView) view.findViewById(R.id.RequiredSign)).setVisibility(View.GONE);
									if (AppConfiguration.isRTL())
									{
										final TextView label = ((TextView) view.findViewById(R.id.label));
										android.widget.RelativeLayout.LayoutParams lp = (android.widget.RelativeLayout.LayoutParams) label.getLayoutParams();
										lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
										label.setLayoutParams(lp);
									}
									
									((TextView) view.findViewById(R.id.label)).setText(AppConfiguration.PoiUserData18Label);
									((EditText) view.findViewById(R.id.edit)).addTextChangedListener(new TextWatcher() {


										public void afterTextChanged(Editable s) {
										}

										public void beforeTextChanged(CharSequence s, int start,
												int count, int after) {
										}

										public void onTextChanged(CharSequence s, int start,
												int before, int count) 
										{
											POIToSend.Data18 = s.toString();		 
										}
									}); 	
									break;
					
					case ITEM_POIUserData19:	view = mInflater.inflate(!AppConfiguration.isRTL() ? R.layout.label_text_editable_ltr : rtlEditableLayout, null);
									((TextView) view.findViewById(R.id.RequiredSign)).setVisibility(View.GONE);
									if (AppConfiguration.isRTL())
									{
										final TextView label = ((TextView) view.findViewById(R.id.label));
										android.widget.RelativeLayout.LayoutParams lp = (android.widget.RelativeLayout.LayoutParams) label.getLayoutParams();
										lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
										label.setLayoutParams(lp);
									}
									
									((TextView) view.findViewById(R.id.label)).setText(AppConfiguration.PoiUserData19Label);
									((EditText) view.findViewById(R.id.edit)).addTextChangedListener(new TextWatcher() {


										public void afterTextChanged(Editable s) {
										}

										public void beforeTextChanged(CharSequence s, int start,
												int count, int after) {
										}

										public void onTextChanged(CharSequence s, int start,
												int before, int count) 
										{
											POIToSend.Data19 = s.toString();		 
										}
									}); 	
									break;
					
					// Same pattern for the twentieth field: label PoiUserData20Label, value into
					// Data20.
					case ITEM_POIUserData20:	view = mInflater.inflate(!AppConfiguration.isRTL() ? R.layout.label_text_editable_ltr : rtlEditableLayout, null);
									((TextView) view.findViewById(R.id.RequiredSign)).setVisibility(View.GONE);
									if (AppConfiguration.isRTL())
									{
										final TextView label = ((TextView) view.findViewById(R.id.label));
										android.widget.RelativeLayout.LayoutParams lp = (android.widget.RelativeLayout.LayoutParams) label.getLayoutParams();
										lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
										label.setLayoutParams(lp);
									}
									
									((TextView) view.findViewById(R.id.label)).setText(AppConfiguration.PoiUserData20Label);
									((EditText) view.findViewById(R.id.edit)).addTextChangedListener(new TextWatcher() {


										public void afterTextChanged(Editable s) {
										}

										public void beforeTextChanged(CharSequence s, int start,
												int count, int after) {
										}

										public void onTextChanged(CharSequence s, int start,
												int before, int count) 
										{
											POIToSend.Data20 = s.toString();		 
										}
									}); 	
									break;
					
					case ITEM_POIUserData21:	view = mInflater.inflate(!AppConfiguration.isRTL() ? R.layout.label_text_editable_ltr : rtlEditableLayout, null);
									((TextView) view.findViewById(R.id.RequiredSign)).setVisibility(View.GONE);
									if (AppConfiguration.isRTL())
									{
										final TextView label = ((TextView) view.findViewById(R.id.label));
										android.widget.RelativeLayout.LayoutParams lp = (android.widget.RelativeLayout.LayoutParams) label.getLayoutParams();
										lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
										label.setLayoutParams(lp);
									}
									
									((TextView) view.findViewById(R.id.label)).setText(AppConfiguration.PoiUserData21Label);
									((EditText) view.findViewById(R.id.edit)).addTextChangedListener(new TextWatcher() {

										public void afterTextChanged(Editable s) {
										}

										public void beforeTextChanged(CharSequence s, int start,
												int count, int after) {
										}

										public void onTextChanged(CharSequence s, int start,
												int before, int count) 
										{
											POIToSend.Data21 = s.toString();		 
										}
									}); 	
									break;
					
					// Same pattern for the twenty-second field: label PoiUserData22Label, value
					// into Data22.
					case ITEM_POIUserData22:	view = mInflater.inflate(!AppConfiguration.isRTL() ? R.layout.label_text_editable_ltr : rtlEditableLayout, null);
									((TextView) view.findViewById(R.id.RequiredSign)).setVisibility(View.GONE);
									if (AppConfiguration.isRTL())
									{
										final TextView label = ((TextView) view.findViewById(R.id.label));
										android.widget.RelativeLayout.LayoutParams lp = (android.widget.RelativeLayout.LayoutParams) label.getLayoutParams();
										lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
										label.setLayoutParams(lp);
									}
									
									((TextView) view.findViewById(R.id.label)).setText(AppConfiguration.PoiUserData22Label);
									((EditText) view.findViewById(R.id.edit)).addTextChangedListener(new TextWatcher() {

		
										public void afterTextChanged(Editable s) {
										}
		
										public void beforeTextChanged(CharSequence s, int start,
												int count, int after) {
										}
		
										public void onTextChanged(CharSequence s, int start,
												int before, int count) 
										{
											POIToSend.Data22 = s.toString();		 
										}
									}); 	
									break;
					
					case ITEM_POIUserData23:	view = mInflater.inflate(!AppConfiguration.isRTL() ? R.layout.label_text_editable_ltr : rtlEditableLayout, null);
									((TextView) view.findViewById(R.id.RequiredSign)).setVisibility(View.GONE);
									if (AppConfiguration.isRTL())
									{
										final TextView label = ((TextView) view.findViewById(R.id.label));
										android.widget.RelativeLayout.LayoutParams lp = (android.widget.RelativeLayout.LayoutParams) label.getLayoutParams();
										lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
										label.setLayoutParams(lp);
									}
									
									((TextView) view.findViewById(R.id.label)).setText(AppConfiguration.PoiUserData23Label);
									((EditText) view.findViewById(R.id.edit)).addTextChangedListener(new TextWatcher() {

									
										public void afterTextChanged(Editable s) {
										}
		
										public void beforeTextChanged(CharSequence s, int start,
												int count, int after) {
										}
		
										public void onTextChanged(CharSequence s, int start,
												int before, int count) 
										{
											POIToSend.Data23 = s.toString();		 
										}
									}); 	
									break;
					
					// Same pattern for the twenty-fourth field: label PoiUserData24Label, value
					// into Data24.
					case ITEM_POIUserData24:	view = mInflater.inflate(!AppConfiguration.isRTL() ? R.layout.label_text_editable_ltr : rtlEditableLayout, null);
									((TextView) view.findViewById(R.id.RequiredSign)).setVisibility(View.GONE);
									if (AppConfiguration.isRTL())
									{
										final TextView label = ((TextView) view.findViewById(R.id.label));
										android.widget.RelativeLayout.LayoutParams lp = (android.widget.RelativeLayout.LayoutParams) label.getLayoutParams();
										lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
										label.setLayoutParams(lp);
									}
									
									((TextView) view.findViewById(R.id.label)).setText(AppConfiguration.PoiUserData24Label);
									((EditText) view.findViewById(R.id.edit)).addTextChangedListener(new TextWatcher() {
	
										public void afterTextChanged(Editable s) {
										}
		
										public void beforeTextChanged(CharSequence s, int start,
												int count, int after) {
										}
		
										public void onTextChanged(CharSequence s, int start,
												int before, int count) 
										{
											POIToSend.Data24 = s.toString();		 
										}
									}); 	
									break;
					
					case ITEM_POIUserData25:	view = mInflater.inflate(!AppConfiguration.isRTL() ? R.layout.label_text_editable_ltr : rtlEditableLayout, null);
									((TextView) view.findViewById(R.id.RequiredSign)).setVisibility(View.GONE);
									if (AppConfiguration.isRTL())
									{
										final TextView label = ((TextView) view.findViewById(R.id.label));
										android.widget.RelativeLayout.LayoutParams lp = (android.widget.RelativeLayout.LayoutParams) label.getLayoutParams();
										lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
										label.setLayoutParams(lp);
									}
									
									((TextView) view.findViewById(R.id.label)).setText(AppConfiguration.PoiUserData25Label);
									((EditText) view.findViewById(R.id.edit)).addTextChangedListener(new TextWatcher() {
		
										public void afterTextChanged(Editable s) {
										}
		
										public void beforeTextChanged(CharSequence s, int start,
												int count, int after) {
										}
		
										public void onTextChanged(CharSequence s, int start,
												int before, int count) 
										{
											POIToSend.Data25 = s.toString();		 
										}
									}); 	
									break;
					
					// Same pattern for the twenty-sixth field: label PoiUserData26Label, value
					// into Data26.
					case ITEM_POIUserData26:	view = mInflater.inflate(!AppConfiguration.isRTL() ? R.layout.label_text_editable_ltr : rtlEditableLayout, null);
									((TextView) view.findViewById(R.id.RequiredSign)).setVisibility(View.GONE);
									if (AppConfiguration.isRTL())
									{
										final TextView label = ((TextView) view.findViewById(R.id.label));
										android.widget.RelativeLayout.LayoutParams lp = (android.widget.RelativeLayout.LayoutParams) label.getLayoutParams();
										lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
										label.setLayoutParams(lp);
									}
									
									((TextView) view.findViewById(R.id.label)).setText(AppConfiguration.PoiUserData26Label);
									((EditText) view.findViewById(R.id.edit)).addTextChangedListener(new TextWatcher() {
	
										public void afterTextChanged(Editable s) {
										}
		
										public void beforeTextChanged(CharSequence s, int start,
												int count, int after) {
										}
		
										public void onTextChanged(CharSequence s, int start,
												int before, int count) 
										{
											POIToSend.Data26 = s.toString();		 
										}
									}); 	
									break;
					
					case ITEM_POIUserData27:	view = mInflater.inflate(!AppConfiguration.isRTL() ? R.layout.label_text_editable_ltr : rtlEditableLayout, null);
									((TextView) view.findViewById(R.id.RequiredSign)).setVisibility(View.GONE);
									if (AppConfiguration.isRTL())
									{
										final TextView label = ((TextView) view.findViewById(R.id.label));
										android.widget.RelativeLayout.LayoutParams lp = (android.widget.RelativeLayout.LayoutParams) label.getLayoutParams();
										lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
										label.setLayoutParams(lp);
									}
									
									((TextView) view.findViewById(R.id.label)).setText(AppConfiguration.PoiUserData27Label);
									((EditText) view.findViewById(R.id.edit)).addTextChangedListener(new TextWatcher() {
	
										public void afterTextChanged(Editable s) {
										}
		
										public void beforeTextChanged(CharSequence s, int start,
												int count, int after) {
										}
		
										public void onTextChanged(CharSequence s, int start,
												int before, int count) 
										{
											POIToSend.Data27 = s.toString();		 
										}
									}); 	
									break;
					
					// Same pattern for the twenty-eighth field: label PoiUserData28Label, value
					// into Data28.
					case ITEM_POIUserData28:	view = mInflater.inflate(!AppConfiguration.isRTL() ? R.layout.label_text_editable_ltr : rtlEditableLayout, null);
									((TextView) view.findViewById(R.id.RequiredSign)).setVisibility(View.GONE);
									if (AppConfiguration.isRTL())
									{
										final TextView label = ((TextView) view.findViewById(R.id.label));
										android.widget.RelativeLayout.LayoutParams lp = (android.widget.RelativeLayout.LayoutParams) label.getLayoutParams();
										lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
										label.setLayoutParams(lp);
									}
									
									((TextView) view.findViewById(R.id.label)).setText(AppConfiguration.PoiUserData28Label);
									((EditText) view.findViewById(R.id.edit)).addTextChangedListener(new TextWatcher() {
	
										public void afterTextChanged(Editable s) {
										}
		
										public void beforeTextChanged(CharSequence s, int start,
												int count, int after) {
										}
		
										public void onTextChanged(CharSequence s, int start,
												int before, int count) 
										{
											POIToSend.Data28 = s.toString();		 
										}
									}); 	
									break;
					
					case ITEM_POIUserData29:	view = mInflater.inflate(!AppConfiguration.isRTL() ? R.layout.label_text_editable_ltr : rtlEditableLayout, null);
									((TextView) view.findViewById(R.id.RequiredSign)).setVisibility(View.GONE);
									if (AppConfiguration.isRTL())
									{
										final TextView label = ((TextView) view.findViewById(R.id.label));
										android.widget.RelativeLayout.LayoutParams lp = (android.widget.RelativeLayout.LayoutParams) label.getLayoutParams();
										lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
										label.setLayoutParams(lp);
									}
									
									((TextView) view.findViewById(R.id.label)).setText(AppConfiguration.PoiUserData29Label);
									((EditText) view.findViewById(R.id.edit)).addTextChangedListener(new TextWatcher() {

										public void afterTextChanged(Editable s) {
										}
		
										public void beforeTextChanged(CharSequence s, int start,
												int count, int after) {
										}
		
										public void onTextChanged(CharSequence s, int start,
												int before, int count) 
										{
											POIToSend.Data29 = s.toString();		 
										}
									}); 	
									break;
					
					// Last user-data row: label PoiUserData30Label, value into Data30, matching
					// the last element BuildAdditionalInfoToSend writes.
					case ITEM_POIUserData30:	view = mInflater.inflate(!AppConfiguration.isRTL() ? R.layout.label_text_editable_ltr : rtlEditableLayout, null);
									((TextView) view.findViewById(R.id.RequiredSign)).setVisibility(View.GONE);
									if (AppConfiguration.isRTL())
									{
										final TextView label = ((TextView) view.findViewById(R.id.label));
										android.widget.RelativeLayout.LayoutParams lp = (android.widget.RelativeLayout.LayoutParams) label.getLayoutParams();
										lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
										label.setLayoutParams(lp);
									}
									
									((TextView) view.findViewById(R.id.label)).setText(AppConfiguration.PoiUserData30Label);
									((EditText) view.findViewById(R.id.edit)).addTextChangedListener(new TextWatcher() {


										public void afterTextChanged(Editable s) {
										}
		
										public void beforeTextChanged(CharSequence s, int start,
												int count, int after) {
										}
		
										public void onTextChanged(CharSequence s, int start,
												int before, int count) 
										{
											POIToSend.Data30 = s.toString();		 
										}
									}); 	
									break;
									
					// Blank row inflated from form_dummy_row with no bindings; it writes nothing
					// to POIToSend.
					case ITEM_Dummy:		
						view = mInflater.inflate(R.layout.form_dummy_row, null);
						break;
				}
			}
			
			// Runs for new and reused views alike, after the build step above.
			switch (type) {
			// populatePoiLayerList always adds at least the prompt, so the adapter is empty only
			// right after the layer row was built; later calls just refresh the existing entries.
			case ITEM_POILayer:  if (mPOILayersSpinnerAdapter.isEmpty())
								 {
									populatePoiLayerList();
								 }
								 else
								 {
									mPOILayersSpinnerAdapter.notifyDataSetChanged(); 
								 }
								 
								break;
								
				// Same rule for the type row: the two entries are added once, on first build, and
				// only refreshed afterwards.
				case ITEM_POIType: if (mPOITypesSpinnerAdapter.isEmpty())
								 {
									populatePoiTypesList();
								 }
								 else
								 {
									mPOITypesSpinnerAdapter.notifyDataSetChanged(); 
								 }
								break;
								
			}	

			return view;
		}
		
		/**
		 * Position equals type, which is why the add order in populateAdapter picks each row's
		 * case in getView.
		 */
		@Override
		public int getItemViewType(int position)
		{
			return position;
		}


	}
	
	/**
	 * Handles the first Back press (repeat count 0) itself: it clears shared state in
	 * AttendanceToReport and AppConfiguration.CustomersGuids, then finishes and consumes the
	 * event. Other keys, and repeats of a held Back key, go to the superclass.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) 
		{
			AttendanceToReport.EmployeesGUIDList.clear();
			// Both strings are replaced by new empty strings rather than set to null, so later
			// readers can still call methods on them.
			AppConfiguration.CustomersGuids = new String();
			AttendanceToReport.AdditionalInfo = new String();
			finish();
           
            return true;
		}
	
		return super.onKeyDown(keyCode, event);
	}
    
	/**
	 * Rebuilds the layer entries from the database, doing nothing while getView has not yet
	 * created the adapter. The prompt goes first and layers follow in the order
	 * getPoiLayersAsArray returns, which is also the order of m_POILayersList, so the listener's
	 * index position - 1 lines up. With no layers stored, only the prompt is shown and LayerGuid
	 * can only be empty.
	 */
	private void populatePoiLayerList()
	{
		if (null != mPOILayersSpinnerAdapter)
		{
			mPOILayersSpinnerAdapter.clear();
			
			// Replaces the list object; the selection listener reads this field on each selection,
			// so it sees the new list.
			m_POILayersList = AppConfiguration.DB.getPoiLayersAsArray();
		
			mPOILayersSpinnerAdapter.add(getString(R.string.ChooseLayer));
			for (int i=0; i<m_POILayersList.size(); i++) {
				final PoiLayer layer = m_POILayersList.get(i);
				mPOILayersSpinnerAdapter.add(layer.getName());
			}	
			
			mPOILayersSpinnerAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Fills the two fixed type entries; their order defines the position-to-type mapping in the
	 * type listener.
	 */
	private void populatePoiTypesList(){
		if(null != mPOITypesSpinnerAdapter){
			mPOITypesSpinnerAdapter.clear();
			mPOITypesSpinnerAdapter.add(getString(R.string.POI));
			mPOITypesSpinnerAdapter.add(getString(R.string.Customer));
			
			mPOITypesSpinnerAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Called when the activity is destroyed for a configuration change, and what it returns is
	 * read back in the next onCreate. It refreshes cached screen metrics, waits for any send still
	 * running, and packs spinner positions and the send outcome into a DataObject.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() 
	{
		final DisplayMetrics dm = new DisplayMetrics();
		// The center point is half of each dimension, so 1080 by 1920 pixels gives (540, 960);
		// integer division drops the half for odd sizes, so a width of 721 gives 360.
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		AppConfiguration.ScreenHeight = dm.heightPixels;
		AppConfiguration.ScreenWidth = dm.widthPixels;
		AppConfiguration.ScreenCenterPoint = new Point(AppConfiguration.ScreenWidth / 2, AppConfiguration.ScreenHeight / 2);

		// m_ProcessThread stays set after a send ends, so this also joins a finished thread, which
		// returns at once.
		if (null != m_ProcessThread)
		{
			// Blocks the main thread until the worker is done; an interrupt or other exception is
			// swallowed, and the check below then uses whatever the flag holds.
			try {m_ProcessThread.join();}catch(Exception ex){};
			// The posted result may not have run yet, so a completed send is recorded here.
			if (isSuccessfullySent && m_CommandSelected == SEND_MENU_ID)
			{
				m_IsSuccessfullySentDialogDisplayed = true;
			}
		}
		
		// The progress dialog belongs to the window being destroyed, so it is dismissed here; the
		// new instance does not show it again.
		if ((null != m_ProgressDialog) && (m_ProgressDialog.isShowing()))
		{
			m_ProgressDialog.dismiss();
		}
		
		// Arguments go in type, layer, flag order, matching the constructor.
		final DataObject data = new DataObject(this.m_POITypeSpinnerPosition, this.m_POILayerSpinnerPosition, this.m_IsSuccessfullySentDialogDisplayed);
		
		return data;
	}
	
	/**
	 * Carries state from one instance to the next across a configuration change; onCreate reads it
	 * through getLastCustomNonConfigurationInstance.
	 */
	private class DataObject
	{
		public int poiLayerSpinnerPosition;
		public int poiTypeSpinnerPosition;
		/**
		 * True means the old instance completed a send, so the new one finishes at once in
		 * onCreate.
		 */
		public boolean isSuccessfullySentDialogDisplayed = false;
		
		
		/**
		 * Parameter order is type position, layer position, success flag, which differs from the
		 * field order above.
		 */
		public DataObject(int poiTypeSpinnerPosition, int poiLayerSpinnerPosition, boolean isSuccessfullySentDialogDisplayed) 
		{
			this.poiTypeSpinnerPosition = poiTypeSpinnerPosition;
			this.poiLayerSpinnerPosition = poiLayerSpinnerPosition;
			this.isSuccessfullySentDialogDisplayed = isSuccessfullySentDialogDisplayed;
		}
	}
}
