/*
 * Shows a list of catalog categories and opens the items of a tapped category, or the items
 * matching a search, in TripleListActivity. A tap or search loads items on a worker thread into
 * ObjectsParser's shared item list, then posts m_UpdateUI so updateUI runs on the main thread,
 * closes the progress dialog and starts the child activity. Barcodes arrive in three ways: the
 * EMDK proxy, the EA500 scan broadcast, or the external ZXing app. Each one writes the code into
 * the search box and then calls afterScanner to run a search. When a child activity returns
 * RESULT_OK, this activity finishes with RESULT_OK too.
 */
package org.me.mirstrack;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.device.ScanManager;
import android.graphics.Color;
import android.graphics.Point;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.me.mirstrack.EMDKSymbol.EMDKProxy;
import org.me.mirstrack.EMDKSymbol.EMDKScannerListener;
import org.me.mirstrack.Objects.CatalogCategory;
import org.me.mirstrack.Objects.ICatalogCategoryItem;
import org.me.mirstrack.Objects.ObjectsParser;
import org.me.mirstrack.Objects.TaskToReport;

public class CatalogItemsListActivity extends AppCompatBaseActivity implements EMDKScannerListener
{	
	/**
	 * Request code for TripleListActivity. onActivityResult handles it in its default branch,
	 * along with any other code except RequestCode_ScanBarcode.
	 */
	private final int RequestCode_CatalogItems = 1;
	private final int RequestCode_ScanBarcode = 2;
	/**
	 * Values passed to searchInCatalog. searchInCatalog turns 1 into true and 0 into false for the
	 * database's private-catalog flag.
	 */
	private final int USE_PRIVATE_CATALOG = 1, USE_GLOBAL_CATALOG = 0;
		
    private ListView _listView;
    private ProgressDialog m_ProgressDialog = null;
	private eObjectType m_ObjectType;				
	private ArrayAdapter<String> m_ListAdapter;
	private ArrayList<ICatalogCategoryItem> m_ListData;		
	private EMDKProxy m_EMDKProxy;		
	private ImageView _btnScanBarcode;		
		
	/**
	 * Worker thread that loads catalog items, started by a list tap or a search.
	 * onRetainCustomNonConfigurationInstance joins it so its pending UI update can be removed.
	 */
	private Thread m_ProcessThread = null;
	private int m_SelectedItemPosition;
	private boolean m_IsActionItem;
	/**
	 * Set on the main thread before the worker starts. updateUI reads it to choose between opening
	 * a tapped category and showing search results, then clears it.
	 */
	private boolean m_IsListItemClicked;			
	
	private ScanManager m_ScanManager;
	private String barcodeStr;
	private final static String SCAN_ACTION = "android.intent.ACTION_DECODE_DATA";//default action
	private EditText m_EditText=null;

	/**
	 * Created on the main thread, so runnables posted from worker threads or the scan receiver run
	 * on the UI thread.
	 */
	final Handler m_Handler = new Handler();
	
	final Runnable m_UpdateUI = new Runnable() {
		public void run() {
			updateUI();
		}
	};
	
	final Runnable m_AfterEMDKScanner = new Runnable() {
		public void run() {
			afterScanner();
		}
	};			
	
	private SoundPool soundpool = null;
	private int soundid;
	
	private boolean isScaning = false;
	
    /**
     * Chosen from the "ObjectType" extra in onCreate. It picks which database filters apply and
     * which ListType is sent to TripleListActivity.
     */
    public enum eObjectType { Orders, Tasks, Catalog, Form, DynamicCatalogItem }
   
    public void onCreate(Bundle icicle)
    {
        super.onCreate(icicle);        
        
        // The layout has two buttons only when the permission check with that code passes and the
        // global catalog is visible. The same test later decides whether the global search button
        // exists and which catalog afterScanner searches.
        if (AppConfiguration.isRTL())
        {	        
	        if (AppConfiguration.CheckPermission(268435456) && AppConfiguration.CanSeeGlobalCatalog())
	        	setContentView(R.layout.list_catalog_items_main_two_buttons_rtl);
	        else
	        	setContentView(R.layout.list_catalog_items_main_one_button_rtl);
        }
        else
        {        
	        if (AppConfiguration.CheckPermission(268435456) && AppConfiguration.CanSeeGlobalCatalog())
	        	setContentView(R.layout.list_catalog_items_main_two_buttons_ltr);
	        else
	        	setContentView(R.layout.list_catalog_items_main_one_button_ltr);
        }
                
        _listView = (ListView) findViewById(android.R.id.list);
        
        // Tasks is the default. It stays when there are no extras or when the extra matches none
        // of the other four names, so a "Tasks" extra also ends up here.
        m_ObjectType = eObjectType.Tasks;
        
        Bundle extras = getIntent().getExtras();
        if (extras != null)
        {
        	String type = extras.getString("ObjectType");        	
        	if (type.equals("Orders"))
        		m_ObjectType = eObjectType.Orders;
        	else if (type.equals("Catalog"))
        		m_ObjectType = eObjectType.Catalog;        	
        	else if (type.equals("Form"))
        		m_ObjectType = eObjectType.Form;
        	else if (type.equals("DynamicCatalogItem"))
        		m_ObjectType = eObjectType.DynamicCatalogItem;
        }
                                          
        _btnScanBarcode = (ImageView)findViewById(R.id.image_scanBarcodeSearch);
        _btnScanBarcode.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) 
			{                
		        // With EMDK, the icon toggles a hardware scan. It shows the scanning icon while a
		        // read is pending and the idle icon once the scan is stopped.
		        if (m_EMDKProxy != null)
		        {
		        	if (m_EMDKProxy.isReadPending())
					{
						((ImageView)v).setImageResource(R.drawable.barcode_scan_32);						
						m_EMDKProxy.stopScan();						
					}
					else
					{						
						m_EMDKProxy.startScan();						
						((ImageView)v).setImageResource(R.drawable.barcode_scan_scanning_32);
					}
		        	
		        	m_ListAdapter.notifyDataSetChanged();
		        }
		        else if (m_ScanManager == null)
				{
					try 
					{
						Intent appIntent = new Intent("com.google.zxing.client.android.SCAN");
						startActivityForResult(appIntent, RequestCode_ScanBarcode);				
					} 
					catch (Exception e) 
					{		    		
						showDownloadZXINGBarcodeScannerDialog();			   		   
					}
				}	        
			 }
		});
        
        // The EMDK proxy starts scanning right away, so the icon is set to its scanning state to
        // match.
        if (AppConfiguration.SupportsEMDK)
        {
	        m_EMDKProxy = EMDKProxy.getInstance(this, true);        
	        if (m_EMDKProxy != null)
	        	m_EMDKProxy.startScan();
        }
                
        if (m_EMDKProxy != null)
        	_btnScanBarcode.setImageResource(R.drawable.barcode_scan_scanning_32);
        
        // The EA500 scanner is only opened here. Its broadcast receiver is registered in onResume
        // and removed in onPause.
        if (AppConfiguration.SupportsQualcommEA500)
        	initEAScan();        
        
        m_EditText = (EditText)findViewById(R.id.edit);
        
	    Button btnSearch = (Button)findViewById(R.id.button_search);
	    btnSearch.setText(R.string.MySearch);	    
	    btnSearch.setOnClickListener(new View.OnClickListener() {
	    	public void onClick(View view) {
	    		searchInCatalog(USE_PRIVATE_CATALOG);
	    	}
	    });
	    
        // Both search buttons share the screen width. For example, a ScreenWidth of 1080 gives
        // each button 540 pixels.
        if (AppConfiguration.CheckPermission(268435456) && AppConfiguration.CanSeeGlobalCatalog())
        {
		    Button btnSearchGlobal = (Button)findViewById(R.id.button_searchGlobal);
		    
		    btnSearchGlobal.setOnClickListener(new View.OnClickListener() {
		    	public void onClick(View view) {
		    		searchInCatalog(USE_GLOBAL_CATALOG);
		    	}
		    });
		    
		    btnSearchGlobal.setWidth(AppConfiguration.ScreenWidth * 1 / 2);		    
		    btnSearch.setWidth(AppConfiguration.ScreenWidth * 1 / 2);		    
        }
        
    	_listView.setItemsCanFocus(true);        
    	_listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
    	    	
    	// The adapter holds only names. getView and the click handler look up the matching
    	// CatalogCategory in m_ListData by the same position, so both lists must stay in step.
    	_listView.setAdapter(m_ListAdapter = new HelperAdapter(this, R.layout.simple_list_item));
    	    	
    	_listView.setOnItemClickListener(new AdapterView.OnItemClickListener() 
    	{
    		@Override
    		public void onItemClick(AdapterView<?> parent, View v, final int finalPosition, long id) 
    		{								
    			// The tapped position is stored for updateUI, which later reads the category's
    			// name and GUID from m_ListData.
    			m_SelectedItemPosition = finalPosition;
    			m_IsListItemClicked = true;
    			
		        m_ProcessThread = new Thread() 
		        {
		            public void run() 
		            {            
		            	m_IsActionItem = false;
		            	
		            	// In Tasks mode, a category with ID -1 is an action entry. Its items come
		            	// from the selected task's actions. Other categories load items filtered
		            	// by the task's category-code and catalog-number limits.
		            	if (m_ObjectType == eObjectType.Tasks)
		            	{	
		            		if (((CatalogCategory)m_ListData.get(finalPosition)).getID() ==  -1)
		            		{
		            			m_IsActionItem = true;
				            	ObjectsParser.setCatalogCategoriesItems(AppConfiguration.DB.getCatalogItemsActionsAsArray(AppConfiguration.SelectedTask.getTaskGuid(), ((CatalogCategory)m_ListData.get(finalPosition)).getGUID(), null));
		            		}
		            		else
		            		{
		            			ObjectsParser.setCatalogCategoriesItems(AppConfiguration.DB.getCatalogItemsAsArray(((CatalogCategory)m_ListData.get(finalPosition)).getID(), AppConfiguration.HasPrivateCatalog,
						            																			AppConfiguration.SelectedTask.getLimitCatalogCategoriesSelectionToCodes(),
						            																			AppConfiguration.SelectedTask.getLimitCatalogItemsSelectionToCatalogNumbers()));
		            		}
		            	}
		            	else		            	
		            		ObjectsParser.setCatalogCategoriesItems(AppConfiguration.DB.getCatalogItemsAsArray(((CatalogCategory)m_ListData.get(finalPosition)).getID(), AppConfiguration.HasPrivateCatalog, "", ""));
		                
		            	// Results reach the UI only through ObjectsParser's shared list. Posting
		            	// back keeps updateUI and its dialogs on the main thread.
		            	m_Handler.post(m_UpdateUI);
		            }
		        }; 
		        m_ProcessThread.start();
		        
		        // The dialog appears after the thread starts. updateUI dismisses it, and it
		        // assumes this assignment has already happened by the time the posted runnable
		        // runs.
		        m_ProgressDialog = ProgressDialog.show(CatalogItemsListActivity.this, getResources().getString(R.string.PleaseWait), getResources().getString(R.string.LoadingData), true);
    		}
        });
    	        
    	updateListAdapterAndTitle();
    }
    
    private void searchInCatalog(final int what)
    {
    	// The query is lowercased before the search runs. For example, "ABC12" is searched as
    	// "abc12".
    	final String textToSearch = m_EditText.getText().toString().toLowerCase();
    	
        m_ProcessThread = new Thread() 
        {
            public void run() 
            {            	
            	if (m_ObjectType == eObjectType.Tasks)
            	{	            	
					// The search flag passed to the database is true only for USE_PRIVATE_CATALOG.
					// Task searches also apply the selected task's limits, while other modes pass
					// empty strings.
					ObjectsParser.setCatalogCategoriesItems(AppConfiguration.DB.getCatalogItemsAsArray(textToSearch, what == USE_PRIVATE_CATALOG ? true : false,
																										AppConfiguration.SelectedTask.getLimitCatalogCategoriesSelectionToCodes(),
																										AppConfiguration.SelectedTask.getLimitCatalogItemsSelectionToCatalogNumbers()));
            	}
            	else		            	
					ObjectsParser.setCatalogCategoriesItems(AppConfiguration.DB.getCatalogItemsAsArray(textToSearch, what == USE_PRIVATE_CATALOG ? true : false, "", ""));
            	                   
            	m_Handler.post(m_UpdateUI);
            }
        }; 
        m_ProcessThread.start();
        
        m_ProgressDialog = ProgressDialog.show(CatalogItemsListActivity.this, getResources().getString(R.string.PleaseWait), getResources().getString(R.string.LoadingData), true);    
    }
    
    /**
     * Rebuilds the category list. In Tasks mode, the task's action categories come first and are
     * followed by the categories returned for ID 0 under the task's limits. The title then adds
     * the task number in Tasks mode.
     */
    private void updateListAdapterAndTitle()
    {    	    	
    	m_ListAdapter.clear();    	    	
    	
    	if (m_ObjectType == eObjectType.Tasks)
    	{
    		m_ListData = AppConfiguration.DB.getCatalogCategoriesItemsActionsAsArray(AppConfiguration.SelectedTask.getTaskGuid());
    		m_ListData.addAll(AppConfiguration.DB.getCatalogCategoryAsArray(0, AppConfiguration.HasPrivateCatalog, AppConfiguration.SelectedTask.getLimitCatalogCategoriesSelectionToCodes(), 
    																									AppConfiguration.SelectedTask.getLimitCatalogItemsSelectionToCatalogNumbers()));
    	}
    	else    	
    		m_ListData = AppConfiguration.DB.getCatalogCategoryAsArray(0, AppConfiguration.HasPrivateCatalog, "", "");
    	            
    	// Every entry in m_ListData is cast to CatalogCategory, so both database calls must return
    	// only that type.
    	for (int i = 0; i < m_ListData.size(); i++)
    	{
    		CatalogCategory category = (CatalogCategory)m_ListData.get(i);
    		m_ListAdapter.add(category.getName());
    	}
	    
	    switch(m_ObjectType)
	    {	  	    	
	    	case Tasks:
	    		setTitle(getResources().getString(R.string.CategoriesList) + " - " + TaskToReport.TaskNum);
		    	break;
	    	default: 
	    		setTitle(getResources().getString(R.string.CategoriesList));
	    		break;
	    }

		m_ListAdapter.notifyDataSetChanged();
    }    

    private class HelperAdapter extends ArrayAdapter<String> 
    {
        public HelperAdapter(Context context, int idx) 
        {
            super(context, idx);
        }
       
        /**
         * Rows are inflated once and then reused. The text color is reset on every call, so a
         * recycled row does not keep the red of an earlier action item.
         */
        public View getView(int position, View convertView, ViewGroup parent) 
        {
			if (convertView == null) 
			{
				LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = vi.inflate(R.layout.simple_list_item, null);
			}
        	
            TextView label = (TextView)convertView.findViewById(android.R.id.text1);
	    		           
            CatalogCategory category = (CatalogCategory)m_ListData.get(position);
            // action items are shown in red
            if (category.getID() == -1)
        	    label.setTextColor(Color.RED);
            else
        	    label.setTextColor(Utils.resolveColorAttr(CatalogItemsListActivity.this, android.R.attr.colorPrimary));
    	
            label.setText(category.getName());
           
            return convertView;
        }
    }
            
    /**
     * Shown when a search returns no items. The OK button only closes the dialog.
     */
    private void showAlertDialog()
    {
		AlertDialog alert = new AlertDialog.Builder(this).create();
		alert.setTitle(getString(R.string.no_items_to_display));		
		alert.setIcon(R.drawable.info);						 
		alert.setButton(getString(R.string.OK), new DialogInterface.OnClickListener() 
			{
				public void onClick(DialogInterface dialog, int which) 
				{					
				}
			});
		
		alert.show();		
    }
    
    /**
     * Runs on the main thread after a worker has filled ObjectsParser's list. It maps m_ObjectType
     * to the ListType extra, and Orders maps to "CatalogItemsOrders".
     */
    private void updateUI() 
    {            	
    	m_ProgressDialog.dismiss();
    	    	
    	// After a tap, the child activity opens even if the category has no items. It gets the
    	// category's name and GUID, and whether the tapped entry was an action item.
    	if (m_IsListItemClicked)
    	{
	    	Intent intent = new Intent(this, TripleListActivity.class);    	
	    	if (m_ObjectType.equals(eObjectType.Tasks))
	    		intent.putExtra("ListType", "CatalogItemsTasks");
	    	else if (m_ObjectType.equals(eObjectType.Catalog))
	    		intent.putExtra("ListType", "Catalog");
	    	else if (m_ObjectType.equals(eObjectType.Form))
	    		intent.putExtra("ListType", "Form");
	        else if (m_ObjectType.equals(eObjectType.DynamicCatalogItem))
	            intent.putExtra("ListType", "DynamicCatalogItem");
	    	else
	    		intent.putExtra("ListType", "CatalogItemsOrders");	    		
	    	
	    	intent.putExtra("CategoryName", ((CatalogCategory)m_ListData.get(m_SelectedItemPosition)).getName());
	    	intent.putExtra("CategoryGUID", ((CatalogCategory)m_ListData.get(m_SelectedItemPosition)).getGUID());
	    	
	    	intent.putExtra("IsActionItem", m_IsActionItem);
	    	intent.putExtra("ItemsInXml", "45");
	    	intent.putExtra("TotalItems", "45");
	    	
	    	startActivityForResult(intent, RequestCode_CatalogItems);
	    	
	    	// Cleared so that the next updateUI call, from a search, takes the search-results
	    	// branch.
	    	m_IsListItemClicked = false;
    	}
    	else
    	{
	 		// Search results open the child activity only when at least one item was found.
	 		// Otherwise an information dialog is shown.
	 		if (ObjectsParser.getCatalogCategoriesItems().isEmpty()) 
	 			showAlertDialog();
	 		else
	 		{
		    	Intent intent = new Intent(this, TripleListActivity.class);    	
		    	if (m_ObjectType.equals(eObjectType.Tasks))
		    		intent.putExtra("ListType", "CatalogItemsTasks");
		    	else if (m_ObjectType.equals(eObjectType.Catalog))
		    		intent.putExtra("ListType", "Catalog");
		    	else if (m_ObjectType.equals(eObjectType.Form))
		    		intent.putExtra("ListType", "Form");
	            else if (m_ObjectType.equals(eObjectType.DynamicCatalogItem))
	                intent.putExtra("ListType", "DynamicCatalogItem");
		    	else
		    		intent.putExtra("ListType", "CatalogItemsOrders");
		    		    	
		    	startActivityForResult(intent, RequestCode_CatalogItems);	 			
	 		}
    	}		    	
    }
       
        
    /**
     * OK opens the ZXing scanner's store page through a market URI. Cancel only closes the dialog.
     */
    private void showDownloadZXINGBarcodeScannerDialog()
    {
		AlertDialog alert = new AlertDialog.Builder(this).create();
		alert.setMessage(getString(R.string.PleaseDownloadZXINGBarcodeScanner));		
		
		if (Utils.isXLargeScreen())
			alert.setIcon(R.drawable.close_32);
		else
			alert.setIcon(R.drawable.close_64);
		
		alert.setButton(getString(R.string.OK), new DialogInterface.OnClickListener() 
			{
				public void onClick(DialogInterface dialog, int which) 
				{					
					final String appPackageName = "com.google.zxing.client.android";
					Intent intent = new Intent(Intent.ACTION_VIEW).setData(Uri.parse("market://details?id=" + appPackageName)); 
					startActivity(intent);
				}
			});
		
		alert.setButton2(getString(R.string.Cancel), new DialogInterface.OnClickListener() 
			{
				public void onClick(DialogInterface dialog, int which) 
				{					
				}
			});
		
		alert.show();		
    }
                           
    /**
     * Before a configuration change, the screen size is stored again in AppConfiguration. For
     * example, 720x1280 gives a center point of (360, 640).
     */
    @Override
	public Object onRetainCustomNonConfigurationInstance()
	{				    	
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		AppConfiguration.ScreenHeight = metrics.heightPixels;
		AppConfiguration.ScreenWidth = metrics.widthPixels;
        AppConfiguration.ScreenCenterPoint = new Point(AppConfiguration.ScreenWidth / 2, AppConfiguration.ScreenHeight / 2);        
		
		// Waiting for the worker and then removing m_UpdateUI stops updateUI from running against
		// an activity that is being replaced. The load result is dropped.
		if (m_ProcessThread != null)
		{
			try
			{
				m_ProcessThread.join();
			}
			catch (Exception ex)
			{}
			m_Handler.removeCallbacks(m_UpdateUI);
		}
		
		if (m_ProgressDialog != null && m_ProgressDialog.isShowing())		
			 m_ProgressDialog.dismiss();
		 
		// Nothing is retained, so a recreated activity starts fresh and reloads its categories in
		// onCreate.
		return null;
	}
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) 
    {    	        
        // Only the first Back press, with repeat count 0, is consumed. It finishes with
        // RESULT_CANCELED, so the activity that started this one does not finish too.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) 
        {
        	setResult(RESULT_CANCELED);
        	finish();
        	return true;
        }
        
        return super.onKeyDown(keyCode, event);
    }
    
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{	
	    super.onActivityResult(requestCode, resultCode, data);
	    
	    // The default label comes before the scan case, but Java still matches cases by value.
	    // RequestCode_CatalogItems and any other code except RequestCode_ScanBarcode fall to
	    // default.
	    switch(requestCode)
	    {
	    	default:
	    	{
	    		if (resultCode == RESULT_OK)
		    	{
		    		setResult(RESULT_OK);	
		    		finish();
		    	}
	    		break;
	    	}
	    	case RequestCode_ScanBarcode:
	    	{	    		
	        	if (resultCode == RESULT_OK)
	        	{
	    	        // ZXing returns the decoded text in the SCAN_RESULT extra. Writing it to the
	    	        // search box lets afterScanner search with it.
	    	        String contents = data.getStringExtra("SCAN_RESULT");
	    	        m_EditText.setText(contents);
	    	        afterScanner();	    	        		    	        	
	        	}
	    		break;
	    	}
	    }
	}
   
	/**
	 * Opens the EA500 scanner and prepares a SoundPool with one stream, loaded with a sound file
	 * that the scan receiver plays on each scan.
	 */
	private void initEAScan() 
    {		
    	m_ScanManager = new ScanManager();
    	
    	m_ScanManager.openScanner();										
		m_ScanManager.switchOutputMode(0);
		
		soundpool = new SoundPool(1, AudioManager.STREAM_NOTIFICATION, 100);
		soundid = soundpool.load("/etc/Scan_new.ogg", 1);
    }
            
    /**
     * Handles EA500 scan broadcasts. The sound plays first, and then the payload is decoded.
     */
    private BroadcastReceiver m_ScanReceiver = new BroadcastReceiver() {
        
    	@Override
		public void onReceive(Context context, Intent intent) 
		{          
    		isScaning = false;
            soundpool.play(soundid,1, 1, 0, 0, 1);            
            byte[] barcode = intent.getByteArrayExtra("barcode");
            int barcodelen = intent.getIntExtra("length", 0);
            byte temp = intent.getByteExtra("barcodeType", (byte) 0);
            Log.i("debug", "----codetype--" + temp);
            // Only the first "length" bytes are decoded, using the platform default charset. If
            // the length extra is missing it defaults to 0, which gives an empty string.
            barcodeStr = new String(barcode, 0, barcodelen);     
            
            m_EditText.setText(barcodeStr);
            
            // Posted rather than called directly, so the search starts from the handler's queue
            // after the search box is updated.
            m_Handler.post(m_AfterEMDKScanner);            
		}
	};  
	
	/**
	 * The scanner is opened again on each resume. The receiver listens for the action name the
	 * device reports, or falls back to SCAN_ACTION when that value is null or empty.
	 */
	private void startEAScan()
	{
		m_ScanManager.openScanner();	
		m_ScanManager.switchOutputMode( 0);
        IntentFilter filter = new IntentFilter();
        // scanner property ids: intent action name and data string tag
        int[] idbuf = new int[]{200000, 200002};
        String[] value_buf = m_ScanManager.getParameterString(idbuf);
        if(value_buf != null && value_buf[0] != null && !value_buf[0].equals("")) {
            filter.addAction(value_buf[0]);
        } else {
            filter.addAction(SCAN_ACTION);
        }
        registerReceiver(m_ScanReceiver, filter);
	}
	
	/**
	 * Paired with startEAScan through onResume and onPause, so each unregisterReceiver matches an
	 * earlier registerReceiver.
	 */
	private void stopEAScan()
	{
		m_ScanManager.closeScanner();
		unregisterReceiver(m_ScanReceiver);
	}
		 
	/**
	 * Called by the EMDK proxy. Only the first decoded string is used, and an empty list is
	 * ignored.
	 */
	@Override
	public void onScannerData(List<String> p_list) 
	{
		if (p_list.size() > 0)
		{
			m_EditText.setText(p_list.get(0));
			m_Handler.post(m_AfterEMDKScanner);
		}
	}
	
	@Override
	protected void onDestroy() 
	{			
		if (soundpool != null)
		{
			soundpool.release();
			soundpool = null;
		}
		super.onDestroy();		
	}
		
	@Override
	protected void onResume() 
	{			
		super.onResume();
		
        // The proxy is fetched again on every resume when EMDK is supported. A null result keeps
        // the earlier instance.
        if (AppConfiguration.SupportsEMDK)	        	
        	m_EMDKProxy = EMDKProxy.getInstance(this, false);
        
        if (m_EMDKProxy != null)
        	m_EMDKProxy.resume();
        
		// m_ScanManager is non-null only after initEAScan, so the broadcast receiver is registered
		// only on EA500 devices.
		if (m_ScanManager != null)
			startEAScan();				
	}
	
	@Override
	protected void onPause() 
	{			
		super.onPause();
		
        // A pending EMDK read is stopped before the proxy pauses.
        if (m_EMDKProxy != null)
        {
        	if (m_EMDKProxy.isReadPending())
        	{        	        	
        		_btnScanBarcode.setImageResource(R.drawable.barcode_scan_scanning_32);
        		m_EMDKProxy.stopScan();
        	}        
        	
        	m_EMDKProxy.pause();
        }
        
		// Closes the scanner and removes the receiver, matching the registration done in onResume.
		if (m_ScanManager != null)
			stopEAScan();		
	}

	/**
	 * Scanned codes search the global catalog when the same permission-and-visibility test used
	 * for the two-button layout passes. Otherwise they search the private catalog.
	 */
	private void afterScanner() 
	{	
    	if (AppConfiguration.CheckPermission(268435456) && AppConfiguration.CanSeeGlobalCatalog())
    		searchInCatalog(USE_GLOBAL_CATALOG);
    	else
    		searchInCatalog(USE_PRIVATE_CATALOG);  
    	
    	m_ListAdapter.notifyDataSetChanged();
	}

}
