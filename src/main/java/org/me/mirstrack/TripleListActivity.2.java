package org.me.mirstrack;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.device.ScanManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.me.mirstrack.Adapters.TaskAdapter;
import org.me.mirstrack.BackgroundServices.DownloadTransactionsService;
import org.me.mirstrack.EMDKSymbol.EMDKProxy;
import org.me.mirstrack.EMDKSymbol.EMDKScannerListener;
import org.me.mirstrack.Location.LocationMngr;
import org.me.mirstrack.NetworkConnection.ServerUpdater;
import org.me.mirstrack.Objects.AttendanceToReport;
import org.me.mirstrack.Objects.CatalogCategory;
import org.me.mirstrack.Objects.CatalogItem;
import org.me.mirstrack.Objects.CatalogItemToSend;
import org.me.mirstrack.Objects.ICatalogCategoryItem;
import org.me.mirstrack.Objects.MobileDevice;
import org.me.mirstrack.Objects.ObjectsParser;
import org.me.mirstrack.Objects.POI;
import org.me.mirstrack.Objects.Task;
import org.me.mirstrack.Objects.TaskToAdd;
import org.me.mirstrack.Objects.TaskToReport;

/**
 * One activity serves every list kind named by the "ListType" extra. Layout, adapter, title and
 * click handling all branch on m_ListType. Picker lists hand their choice back through static
 * fields (AppConfiguration, TaskToAdd) and then finish with RESULT_OK.
 */
public class TripleListActivity extends AppCompatBaseActivity implements EMDKScannerListener,
		ActivityCompat.OnRequestPermissionsResultCallback
{	
	// Represents the type of the list.
	private enum eListType 
	{
		MD,Tasks,CatalogItemsTasks,CatalogItemsOrders,
		PoisOrders,PoisAttendnace,PoisTaskAdd,PoisForm,PoisFormCustomer,PoisFormDistributionCenter,Catalog,Form,
		TasksOthers,PoisRouteOptimizationDeparturePOI, PoisRouteOptimizationArrivalPOI,POIs,TasksUnassigned,DynamicCatalogItem, ComboboxTask
	}

	// The name of the category to display (if given).
	private String m_CategoryName;

	private String m_CategoryGUID;
	private ListView _listView;
	private ImageView buttonScanBarcode;
	private Timer m_Timer;
	private eListType m_ListType;
	private Context m_Context;
	private int m_Layout;
	private ArrayAdapter m_Adapter;
	private CatalogCategory m_CatalogCategoryParent;
	private CatalogCategory m_LimitedCatalogCategory;
	private EMDKProxy m_EMDKProxy;
	private ScanManager m_ScanManager;
	private long m_LastTimeOptionMenuPressed;
	private EditText m_ETFilter; // The filtering edittext.
	private EditText m_EditText;
	private String m_StrToSearchInTasks;
	private boolean m_DisplayWaitPopup;
	private boolean m_DisplayMaxCatalogItemsNumber;
	private boolean m_ScrollToZeroPosition;
	private boolean m_IsActionItem;
	private boolean m_IsAssignToMeOnly;
	private int m_PoiLayerID;
	private boolean isScanning;

	private BroadcastReceiver networkChangeReceiver;

	final Handler m_Handler;
	final Runnable m_UpdateUIAfterRefresh;
	
  @SuppressWarnings("unchecked")
@Override
  public void onCreate(Bundle savedInstanceState) 
  {
	super.onCreate(savedInstanceState);

	Utils.lockOrientation(this);
	
	// Stays MD when there are no extras or when "ListType" matches none of the names below.
	m_ListType = eListType.MD; // Default list type.
	Bundle extras = getIntent().getExtras();
	if(extras != null)
	{
		String strValue = extras.getString("ListType");
		if (strValue.equals("Tasks"))
		{
			m_ListType = eListType.Tasks;
		}
		else if (strValue.equals("TasksOthers"))
		{
			m_ListType = eListType.TasksOthers;
		}
		else if (strValue.equals("TasksUnassigned"))
		{
			m_ListType = eListType.TasksUnassigned;
		}
		else if (strValue.equals("CatalogItemsTasks"))
		{
			m_ListType = eListType.CatalogItemsTasks;
		}
		else if (strValue.equals("CatalogItemsOrders"))
		{
			m_ListType = eListType.CatalogItemsOrders;
		}
		else if (strValue.equals("PoisOrders"))
		{
			m_ListType = eListType.PoisOrders;
		}
		else if (strValue.equals("PoisAttendance"))
		{
			m_ListType = eListType.PoisAttendnace;
		}
		else if (strValue.equals("PoisForm"))
		{
			m_ListType = eListType.PoisForm;
		}
		else if (strValue.equals("PoisFormCustomer"))
		{
			m_ListType = eListType.PoisFormCustomer;
		}
		else if (strValue.equals("PoisFormDistributionCenter"))
		{
			m_ListType = eListType.PoisFormDistributionCenter;
		}
		else if (strValue.equals("PoisRouteOptimizationDeparturePOI"))
		{
			m_ListType = eListType.PoisRouteOptimizationDeparturePOI;
		}
		else if (strValue.equals("PoisRouteOptimizationArrivalPOI"))
		{
			m_ListType = eListType.PoisRouteOptimizationArrivalPOI;
		}
		else if (strValue.equals("PoisTaskAdd"))
		{
			m_ListType = eListType.PoisTaskAdd;
		}
		else if (strValue.equals("Catalog"))
		{
			m_ListType = eListType.Catalog;
		}
		else if (strValue.equals("Form"))
		{
			m_ListType = eListType.Form;
		}
		else if (strValue.equals("DynamicCatalogItem"))
		{
			m_ListType = eListType.DynamicCatalogItem;
		}
		else if (strValue.equals("POIs"))
		{
			m_ListType = eListType.POIs;
		}
		else if (strValue.equals("ComboboxTask"))
		{
			m_ListType = eListType.ComboboxTask;
		}
		if (extras.getBoolean("IsLastSelectedItems"))
		{
			setTitle(getResources().getString(R.string.LastCatalogItems) + " - " + TaskToReport.TaskNum);
		}
		// Checked after the LastSelectedItems title, so an employee name wins when both extras are
		// given. A later setTitle call in this method can still replace either one.
		String strEmployeeName = extras.getString("EmployeeName");
		if(strEmployeeName != null)
		{
			setTitle(getResources().getString(R.string.Tasks) + " - " + strEmployeeName);
		}
		m_CategoryName = extras.getString("CategoryName");
		m_CategoryGUID = extras.getString("CategoryGUID");
		// An absent extra gives 0 or false.
		m_PoiLayerID = extras.getInt("PoiLayerID", 0);
		m_IsActionItem = extras.getBoolean("IsActionItem", false);
		m_IsAssignToMeOnly = extras.getBoolean("IsAssignToMeOnly", false);
	}

	
	// True for the task and MD lists, and also for the catalog and POI lists that arrive without a
	// category name. Only a catalog or POI list opened with a category name goes to the else
	// branch, which has no filter box.
	if(!(m_ListType == eListType.CatalogItemsTasks || 
			   m_ListType == eListType.CatalogItemsOrders || 
			   m_ListType == eListType.Catalog || 
			   m_ListType == eListType.Form ||
			   m_ListType == eListType.DynamicCatalogItem ||
			   m_ListType == eListType.PoisOrders || 
			   m_ListType == eListType.PoisAttendnace  || 
			   m_ListType == eListType.PoisForm || 
			   m_ListType == eListType.POIs ||
			   m_ListType == eListType.PoisFormCustomer ||
			   m_ListType == eListType.PoisFormDistributionCenter ||
			   m_ListType == eListType.PoisRouteOptimizationDeparturePOI ||
			   m_ListType == eListType.PoisRouteOptimizationArrivalPOI ||
			   m_ListType == eListType.PoisTaskAdd
			   ) || 
			   (m_CategoryName == null))
	{
		// The same set as above, so this branch is reached only by the task and MD lists.
		if(!(m_ListType == eListType.CatalogItemsTasks || 
				   m_ListType == eListType.CatalogItemsOrders || 
				   m_ListType == eListType.Catalog || 
				   m_ListType == eListType.DynamicCatalogItem ||
				   m_ListType == eListType.Form ||
				   m_ListType == eListType.PoisOrders || 
				   m_ListType == eListType.PoisAttendnace  || 
				   m_ListType == eListType.PoisForm || 
				   m_ListType == eListType.POIs ||
				   m_ListType == eListType.PoisFormCustomer ||
				   m_ListType == eListType.PoisFormDistributionCenter ||
				   m_ListType == eListType.PoisRouteOptimizationDeparturePOI ||
				   m_ListType == eListType.PoisRouteOptimizationArrivalPOI ||
				   m_ListType == eListType.PoisTaskAdd))
		{
			if(m_ListType == eListType.TasksUnassigned)
			{
				setContentView(R.layout.triple_list_filter_task_unassigned);				
			}
			else if(m_ListType == eListType.Tasks && AppConfiguration.DisplayTasksSummary)
			{
				setContentView(R.layout.triple_list_subtitle_main);
				
				// check if need to hide the search layout
				if (m_ListType == eListType.Tasks)
				{
					// Any value other than -1 hides the search layout. This matches the check in
					// the non-summary branch below.
					if (AppConfiguration.NumberOfTasksToDisplay != -1)
					{
						findViewById(R.id.SearchLayout).setVisibility(View.GONE);
					} // if
				}
			}
			else
			{
				if(AppConfiguration.isRTL())
					setContentView(R.layout.triple_list_main_rtl);
				else
					setContentView(R.layout.triple_list_main_ltr);
				
				// Hide the search holder when viewing the MD list or a limited tasks list.
				if ((m_ListType == eListType.MD) || 
						(m_ListType == eListType.Tasks && AppConfiguration.NumberOfTasksToDisplay != -1))
				{
					findViewById(R.id.SearchLayout).setVisibility(View.GONE);
				}
			}
		}
		else if(!(m_ListType == eListType.CatalogItemsTasks || 
				   m_ListType == eListType.CatalogItemsOrders || 
				   m_ListType == eListType.Catalog || 
				   m_ListType == eListType.DynamicCatalogItem ||
				   m_ListType == eListType.Form))
		{
			setContentView(R.layout.triple_list_filter_main);

			// Filter search box - can be used to filter the list.
			m_ETFilter = (EditText) findViewById(R.id.ETfilter);
			// Add text changed listener to the filtering textbox.
			m_ETFilter.addTextChangedListener(new TextWatcher()
			{
				@Override
				public void afterTextChanged(Editable editable)
				{
					// Filter the list by the typed text.
					m_Adapter.getFilter().filter(editable.toString());
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after)
				{
				}
				
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count)
				{
				}
			});
		}
		else
		{
			// Check if the user has permission to see the global catalog.
			boolean bDisplaySearchGlobal = false;
			// Both the permission and CanSeeGlobalCatalog() are required for the second, global
			// search button.
			if(AppConfiguration.CheckPermission(268435456) && 
					AppConfiguration.CanSeeGlobalCatalog())
				bDisplaySearchGlobal = true;
			
			if(bDisplaySearchGlobal)
			{
				if(AppConfiguration.isRTL())
					setContentView(R.layout.list_catalog_items_main_two_buttons_filter_rtl);
				else
					setContentView(R.layout.list_catalog_items_main_two_buttons_filter_ltr);
			}
			else
			{
				if(AppConfiguration.isRTL())
					setContentView(R.layout.list_catalog_items_main_one_button_filter_rtl);
				else
					setContentView(R.layout.list_catalog_items_main_one_button_filter_ltr);
			}

			// The search button is usable only with a private catalog.
			Button buttonSearch = (Button)TripleListActivity.this.findViewById(R.id.button_search);
			buttonSearch.setEnabled(AppConfiguration.HasPrivateCatalog);

			// Filter search box - can be used to filter the list.
			m_ETFilter = (EditText) findViewById(R.id.ETfilter);
			// Add text changed listener to the filtering textbox.
			m_ETFilter.addTextChangedListener(new TextWatcher()
			{
				@Override
				public void afterTextChanged(Editable editable)
				{
					// Filter the list by the typed text.
					m_Adapter.getFilter().filter(editable.toString());
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after)
				{
				}
				
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count)
				{
				}
			});

			// Set the button search.
			buttonSearch.setText(R.string.MySearch);
			buttonSearch.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v) 
				{
					searchInCatalog(1);
				}
			});

			ImageView scanButton = (ImageView) findViewById(R.id.image_scanBarcodeSearch);
			if (scanButton != null)
			{
				scanButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						displayScannerActivity();
					}
				});
			}

			// Add the listener to the global search button.
			if(bDisplaySearchGlobal)
			{
				Button globalSearchButton = (Button)findViewById(R.id.button_searchGlobal);
				globalSearchButton.setOnClickListener(new View.OnClickListener() 
				{
					public void onClick(View v) 
					{
					   	searchInCatalog(0);
					}
				});

				// Each button takes half the screen width, using integer division: 720 px gives
				// 360, and 721 px also gives 360.
				globalSearchButton.setWidth(AppConfiguration.ScreenWidth * 1 / 2);
				buttonSearch.setWidth(AppConfiguration.ScreenWidth * 1 / 2);
			}
			m_EditText = (EditText) findViewById(R.id.edit);
		}
	}
	else
	{
		boolean bDisplaySearchGlobal = false;
		// These are the catalog lists that came with a category name. The rest of this branch
		// serves POI lists with a category name.
		if(m_ListType == eListType.CatalogItemsTasks || 
				   m_ListType == eListType.Catalog || 
				   m_ListType == eListType.Form ||
				   m_ListType == eListType.DynamicCatalogItem ||
				   m_ListType == eListType.CatalogItemsOrders)
		{
			// Check if the user has permission to see the global catalog.
			if(AppConfiguration.CheckPermission(268435456) && 
					AppConfiguration.CanSeeGlobalCatalog())
				bDisplaySearchGlobal = true;
			
			if(bDisplaySearchGlobal)
			{
				if(AppConfiguration.isRTL())
					setContentView(R.layout.list_catalog_items_main_two_buttons_rtl);
				else
					setContentView(R.layout.list_catalog_items_main_two_buttons_ltr);
			}
			else
			{
				if(AppConfiguration.isRTL())
					setContentView(R.layout.list_catalog_items_main_one_button_rtl);
				else
					setContentView(R.layout.list_catalog_items_main_one_button_ltr);
			}

			// The search button is usable only with a private catalog.
			Button buttonSearch = (Button)TripleListActivity.this.findViewById(R.id.button_search);
			buttonSearch.setEnabled(AppConfiguration.HasPrivateCatalog);
		}
		else
		{
			// Display the second search button for private POIs without permission 67108864.
			if(!AppConfiguration.CheckPermission(67108864) && AppConfiguration.HasPrivatePois)
				bDisplaySearchGlobal = true;
			
			if(bDisplaySearchGlobal)
			{
				if(AppConfiguration.isRTL())
					setContentView(R.layout.list_catalog_items_main_two_buttons_rtl);
				else
					setContentView(R.layout.list_catalog_items_main_two_buttons_ltr);
			}
			else
			{
				if(AppConfiguration.isRTL())
					setContentView(R.layout.list_catalog_items_main_one_button_rtl);
				else
					setContentView(R.layout.list_catalog_items_main_one_button_ltr);
			}
		}

		
		// Set the button search.
		Button buttonSearch = (Button)TripleListActivity.this.findViewById(R.id.button_search);
		buttonSearch.setText(R.string.MySearch);
		buttonSearch.setOnClickListener
		(
			new View.OnClickListener()
			{
				public void onClick(View v) 
				{
					// Catalog lists search the private catalog; POI lists search
					// the private POIs if there are any.
					if(m_ListType == eListType.CatalogItemsTasks || 
				   		m_ListType == eListType.Catalog || 
						m_ListType == eListType.Form ||
						m_ListType == eListType.DynamicCatalogItem ||
				   		m_ListType == eListType.CatalogItemsOrders)
					{
						searchInCatalog(1);
					}
					else
					{
						// POI lists without private POIs run the same search as the global button
						// (argument 0).
						if(AppConfiguration.HasPrivatePois)
							searchInCatalog(1);
						else
							searchInCatalog(0);
					}
				}
			}
		);

		ImageView scanButton = (ImageView) findViewById(R.id.image_scanBarcodeSearch);
		if (scanButton != null)
		{
			scanButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					displayScannerActivity();
				}
			});
		}
		
		// Add the listener to the global search button.
		if(bDisplaySearchGlobal)
		{
			Button globalSearchButton = (Button)findViewById(R.id.button_searchGlobal);
			globalSearchButton.setOnClickListener(new View.OnClickListener() 
			{
				public void onClick(View v) 
				{
				   	searchInCatalog(0);
				}
			});

			buttonSearch.setWidth(AppConfiguration.ScreenWidth * 1 / 2);
			globalSearchButton.setWidth(AppConfiguration.ScreenWidth * 1 / 2);
		}
		m_EditText = (EditText) findViewById(R.id.edit);
	}

    // EMDK is preferred over the Qualcomm EA500 scanner. Scanning starts at once only with
    // permission 3/8192.
    if(AppConfiguration.SupportsEMDK)
	{
		m_EMDKProxy = EMDKProxy.getInstance(this, AppConfiguration.CheckPermission3(8192));
		if (m_EMDKProxy != null && AppConfiguration.CheckPermission3(8192)) {
			m_EMDKProxy.resume();
			m_EMDKProxy.startScan();
		}
	}
	else if (AppConfiguration.SupportsQualcommEA500)
	{
		initEAScan();
	} // else if

	// Task lists start in scanning mode with permission 3/8192. When the device has neither
	// hardware scanner, this flag makes the end of onCreate open the scanner activity.
	if (AppConfiguration.CheckPermission3(8192))
	{
		if (m_ListType == eListType.Tasks || m_ListType == eListType.TasksUnassigned)
		{
			isScanning = true;
		}
	}
	// Set up the search box.
	if(m_EditText == null)
	{
		m_EditText = (EditText)findViewById(R.id.editSearch);
	}
	if(m_EditText != null)
	{
		// Task lists filter live on every keystroke. The other lists only get a hint and search
		// through their buttons.
		if (m_ListType == eListType.Tasks || m_ListType == eListType.TasksUnassigned || m_ListType == eListType.TasksOthers)
		{
			if(m_ListType == eListType.CatalogItemsTasks || m_ListType == eListType.CatalogItemsOrders || m_ListType == eListType.Catalog || m_ListType == eListType.Form || m_ListType == eListType.DynamicCatalogItem)
				m_EditText.setHint(R.string.Search);
			else
			{
				m_EditText.addTextChangedListener(new TextWatcher() {

					@Override
					public void afterTextChanged(Editable arg0) {
						// Do nothing.
					}

					@Override
					public void beforeTextChanged(CharSequence s, int start, int count, int after) {
						// Do nothing.
					}

					@Override
					public void onTextChanged(CharSequence s, int start, int before, int count) {
						// Stored before filterTasks runs.
						m_StrToSearchInTasks = s.toString();
						filterTasks(true);
					}
				});
			}
		}
		else
		{
			m_EditText.setHint(R.string.EnterTextHere);
		}
	}
	buttonScanBarcode = (ImageView)findViewById(R.id.image_scanBarcodeSearch);
    if(buttonScanBarcode != null)
    {
		// The scanning icon is shown only when a hardware scanner is supported. With only the
		// scanner activity available, the idle icon is shown even if isScanning is true.
		buttonScanBarcode.setImageResource(isScanning && (AppConfiguration.SupportsEMDK || AppConfiguration.SupportsQualcommEA500) ? R.drawable.barcode_scan_scanning_32 : R.drawable.barcode_scan_32);

	    buttonScanBarcode.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Toggles whichever hardware scanner was set up, EMDK first. With neither one, a
				// tap always opens the scanner activity and sets isScanning rather than toggling
				// it.
				if (m_EMDKProxy != null)
				{
					if (isScanning)
					{
						m_EMDKProxy.stopScan();
					}
					else
					{
						m_EMDKProxy.startScan();
					}
					isScanning = !isScanning;
					buttonScanBarcode.setImageResource(isScanning ? R.drawable.barcode_scan_scanning_32 : R.drawable.barcode_scan_32);
				}
				else if (m_ScanManager != null)
				{
					if (isScanning)
						stopEAScan();
					else
						startEAScan();
					isScanning = !isScanning;
					buttonScanBarcode.setImageResource(isScanning ? R.drawable.barcode_scan_scanning_32 : R.drawable.barcode_scan_32);
				}
				else
				{
					isScanning = true;
					displayScannerActivity();
				}
			}
		});
    }
    
	// Catalog lists set their title in the switch below. TasksOthers keeps the title it already
	// has.
	if(m_ListType == eListType.CatalogItemsTasks || 
	   m_ListType == eListType.CatalogItemsOrders || 
	   m_ListType == eListType.Catalog || 
	   m_ListType == eListType.Form ||
	   m_ListType == eListType.DynamicCatalogItem ||
	   m_ListType == eListType.TasksOthers || m_ListType == eListType.TasksUnassigned)
	{
		if (m_ListType == eListType.TasksUnassigned)
		{
			this.setTitle(R.string.TasksUnassigned);
		}
	}
	else
	{  
		// POI lists also land here, but their case in the switch below overwrites this title.
		setTitleAccordingToFilter();
	}
	
	int layoutToUse = R.layout.triple_list_row_ltr;
	if(AppConfiguration.isRTL())
		layoutToUse = R.layout.triple_list_row_rtl;
	
	switch (this.m_ListType) 
	{
		case MD:
			m_Adapter = new MDAdapter(this, layoutToUse, ObjectsParser.getMDList());
			m_Timer = new Timer();
			// The first refresh comes after one hour, then every hour (3600000 ms). The task runs
			// on the Timer thread, so the UI update is posted through m_Handler.
			m_Timer.scheduleAtFixedRate(new TimerTask() 
			{
				@Override
				public void run() 
				{
					// Send report to server for user medDev list.
					ServerUpdater.SendReport(AppConfiguration.ServerProtocol >= 19 ? ServerUpdater.eEntryType.RequestMdListWithAssociatedObjects2 : ServerUpdater.eEntryType.RequestMdListWithAssociatedObjects, "<ActivityFilter>" + AppConfiguration.ADListFilter + "</ActivityFilter>", 0, false, true, true);
					// Do not display wait popup..
					m_DisplayWaitPopup = false;
					
					m_Handler.post(m_UpdateUIAfterRefresh);
				}
			}, 3600000, 3600000);
			break;
		case Tasks:
		case ComboboxTask:
			// The UI is refreshed when push messages or the transaction download service run the
			// registered runnable.
			m_Adapter = new TaskAdapter(this, layoutToUse, filterTasks(false), layoutToUse);
			// Register to the refresh indicator from the GCM and the transactions download.
			GcmIntentService.addRunnable(m_UpdateUIAfterRefresh);
			DownloadTransactionsService.addRunnable(m_UpdateUIAfterRefresh);
			
			// If the server is below protocol 16 then keep the timer
			if(AppConfiguration.ServerProtocol < 16)
			{
				m_Timer = new Timer();
				m_Timer.scheduleAtFixedRate(new TimerTask() 
				{
					@Override
					public void run() 
					{
						// If there is no process of closing the currently-opened task then 
						// get the tasks list from the server.
						if(!ObjectsParser.isClosedAndNotDoneTasksList)
						{
							// Get the tasks list. 
							ServerUpdater.SendReport(AppConfiguration.ServerProtocol >= 13 ? ServerUpdater.eEntryType.RequestTaskList2 : ServerUpdater.eEntryType.RequestTaskList, "", 0, false, true, true);
							// Do not display wait popup..
							m_DisplayWaitPopup = false;
							
							m_Handler.post(m_UpdateUIAfterRefresh);
						}
					}
				}, 1200000, 1200000);
			}

			if(AppConfiguration.DisplayTasksSummary == true)
			{
				setSubtitle();
			}
			break;
		case TasksOthers:
		case TasksUnassigned:
			ArrayList<Task> allTasks = ObjectsParser.getTasksList();
			// The adapter gets its own ArrayList of all tasks. The Task objects themselves are
			// shared with ObjectsParser.
			ArrayList<Task> tasksToDisplay = new ArrayList<Task>();
			for(Task task : allTasks) 
			{
				tasksToDisplay.add(task);
			}
			m_Adapter = new TaskAdapter(this, layoutToUse, tasksToDisplay, layoutToUse);
			break;
			
		case CatalogItemsTasks:
		case CatalogItemsOrders:
		case Catalog:
		case Form:
		case DynamicCatalogItem:
			m_Context = this;
			m_Layout = layoutToUse;
			m_Adapter = new CatalogCategoriesItemsAdapter(this, layoutToUse, ObjectsParser.getCatalogCategoriesItems());
			// Set the title of the activity.
			String strTitle = "";
			if(m_CategoryName != null)
			{
				switch (this.m_ListType) 
				{
					case Form:
					case Catalog:
					case CatalogItemsOrders:
					case DynamicCatalogItem:
						strTitle = m_CategoryName;
						break;
					case CatalogItemsTasks:
						strTitle = m_CategoryName + " - " + TaskToReport.TaskNum;
						break;
				}
			}
			else if (m_CategoryGUID != null)
			{
				// If the GUID maps to no category ID, or the ID to no category, the generic
				// catalog title is used.
				Integer categoryID = AppConfiguration.DB.getCatalogCategoryID(m_CategoryGUID, "");
				m_LimitedCatalogCategory = categoryID == null ? null : AppConfiguration.DB.getCatalogCategoryByID(categoryID);
				if (m_LimitedCatalogCategory == null)
					strTitle = getString(R.string.CatalogItems);
				else
				{
					switch (this.m_ListType)
					{
						case Form:
						case Catalog:
						case CatalogItemsOrders:
						case DynamicCatalogItem:
							strTitle = m_LimitedCatalogCategory.getName();
							break;
						case CatalogItemsTasks:
							strTitle = m_LimitedCatalogCategory.getName() + " - " + TaskToReport.TaskNum;
							break;
					}
				}
			}
			else
			{
				switch (this.m_ListType)
				{
					case Form:
					case Catalog:
					case CatalogItemsOrders:
					case DynamicCatalogItem:
						strTitle = getResources().getString(R.string.CatalogItems);
						break;
					case CatalogItemsTasks:
						strTitle = getResources().getString(R.string.CatalogItems) + " - " + TaskToReport.TaskNum;
						break;
				}
			}
			
			// A count equal to the configured maximum is taken as a cut-off list. For example,
			// with a limit of 100 and 100 entries, the title gets the "showing first 100" suffix.
			// A list with exactly 100 real entries is marked the same way.
			if(m_Adapter.getCount() == AppConfiguration.NumOfCatalogItemsToDisplay)
			{
				m_DisplayMaxCatalogItemsNumber = true;
				strTitle += " (" + String.format(getString(R.string.ShowingFirstXItems), AppConfiguration.NumOfCatalogItemsToDisplay) + ")";
			}
			
			setTitle(strTitle);
			break;	
			
		case POIs:
		case PoisFormDistributionCenter:	
		case PoisOrders:
		case PoisAttendnace:
		case PoisRouteOptimizationDeparturePOI:
		case PoisRouteOptimizationArrivalPOI:
		case PoisTaskAdd:
		case PoisForm:
		case PoisFormCustomer:
			m_Context = this;
			m_Layout = layoutToUse;
			m_Adapter = new PoisAdapter(this, layoutToUse, ObjectsParser.getPOIList());
			// Set the title of the activity.
			String strTitle1 = m_CategoryName;
			if(strTitle1 == null)
			{
				switch (this.m_ListType)
				{
					case POIs:
					case PoisRouteOptimizationDeparturePOI:
					case PoisRouteOptimizationArrivalPOI:
						strTitle1 = getResources().getString(R.string.POI);
					break;
					
					case PoisFormDistributionCenter:
						strTitle1 = getResources().getString(R.string.DistributionCenter);
					break;
					
					default:
						strTitle1 = getResources().getString(R.string.Customers);
					break;
				}
			}
			
			// Uses the same cut-off rule and limit as the catalog lists. Example: a limit of 100
			// with 100 POIs adds the suffix.
			if(m_Adapter.getCount() == AppConfiguration.NumOfCatalogItemsToDisplay)
			{
				m_DisplayMaxCatalogItemsNumber = true;
				strTitle1 += " (" + String.format(getString(R.string.ShowingFirstXItems), AppConfiguration.NumOfCatalogItemsToDisplay) + ")";
			}
			setTitle(strTitle1);
			break;	
	}
		
	/** Getting a reference to listview of main.xml layout file */
	_listView = (ListView) findViewById(android.R.id.list);

	/** Setting the adapter to the listView */
	_listView.setAdapter(m_Adapter);
	
	 /**
	  * On selecting single ListView Item
	  * */
	 _listView.setOnItemClickListener(new AdapterView.OnItemClickListener() 
	 {
		@SuppressWarnings("unchecked")
		@Override
		public void onItemClick(AdapterView<?> arg0, View arg1, int arrayPosition, long rowID) 
		{
			// Taps are ignored for DoubleTapInterval ms after the option menu was pressed. While
			// m_LastTimeOptionMenuPressed is 0, taps are never ignored.
			if((m_LastTimeOptionMenuPressed > 0) && (System.currentTimeMillis() < m_LastTimeOptionMenuPressed + AppConfiguration.DoubleTapInterval))
				return;

			// Remove previous filter.
			if(m_ETFilter != null)
				m_ETFilter.setText("");
			
			switch (TripleListActivity.this.m_ListType) 
			{
				case Form:
				case CatalogItemsOrders:
				case Catalog:
				case DynamicCatalogItem:
				case CatalogItemsTasks:
					m_ScrollToZeroPosition = true;
					
					// Update the catalog listview.
					ICatalogCategoryItem selectedCatalogCategoryItem = (ICatalogCategoryItem)m_Adapter.getItem(arrayPosition);
					// A category drills down by reloading the shared catalog list with that
					// category's children. An item opens the add-item screen. The two checks are
					// independent.
					if(selectedCatalogCategoryItem instanceof CatalogCategory)
					{
						CatalogCategory category = (CatalogCategory)selectedCatalogCategoryItem;
						
						// Remember the category parent.
						m_CatalogCategoryParent = category;
						
						// Get all the items that are connected to this category.
						ObjectsParser.setCatalogCategoriesItems(category.getID(), AppConfiguration.HasPrivateCatalog, "", "");
		
						// Refresh.
						m_Handler.post(m_UpdateUIAfterRefresh);
					}
					
					// Open the selected catalog item.
					if(selectedCatalogCategoryItem instanceof CatalogItem)
					{
						boolean bIsActionItem = false;
						// Only the task catalog marks the item as an action item.
						bIsActionItem = m_ListType == eListType.CatalogItemsTasks ? true : false;  
					
						// Remember the selected catalog item.
						AppConfiguration.SelectedCatalogItemToSend = new CatalogItemToSend((CatalogItem)selectedCatalogCategoryItem, "", bIsActionItem, 0d, true, "", 0.0, 0.0, 0.0);
						
						openAddCatalogItemActivity();
					}
				break;

				case Tasks:
				{
					// Get the selected task.
					AppConfiguration.FilteredTasks = ((TaskAdapter)m_Adapter).getItems();
					AppConfiguration.SelectedTask = (Task)m_Adapter.getItem(arrayPosition);
					
					// The task is first set up for ConfirmTask. When the permission and flag check
					// below fails, the information screen opens with that state.
					TaskToReport.init(AppConfiguration.SelectedTask.getTaskGuid(), AppConfiguration.SelectedTask.getGUID(), AppConfiguration.SelectedTask.getName(), AppConfiguration.SelectedTask.getEmployeeName(), ServerUpdater.eEntryType.ConfirmTask, AppConfiguration.SelectedTask.getCategoryCode(), AppConfiguration.SelectedTask.getCategoryGuid());
					 
					// Without permission 16384 only tasks with type flag 16 are opened for reporting.
					if(!AppConfiguration.CheckPermission3(16384) &&
							!AppConfiguration.SelectedTask.CheckTaskTypeFlags(16))
					{
						showInformationOnNewIntent();
						break;
					}

					if(m_EditText != null)
						m_EditText.setText("");
					// Set the report type.
					TaskToReport.init(AppConfiguration.SelectedTask.getTaskGuid(), AppConfiguration.SelectedTask.getGUID(), AppConfiguration.SelectedTask.getEmployeeName(), AppConfiguration.SelectedTask.getName(), ServerUpdater.eEntryType.CloseTask, AppConfiguration.SelectedTask.getCategoryCode(), AppConfiguration.SelectedTask.getCategoryGuid());
					
					// Open the task.
					Intent taskReportIntent = new Intent(TripleListActivity.this, TaskReportActivity.class);
					startActivity(taskReportIntent);
				}
				break;
				
				case TasksOthers:
				case TasksUnassigned:	
					AppConfiguration.SelectedTask = (Task)m_Adapter.getItem(arrayPosition);
					showInformationOnNewIntent();
				break;

				case ComboboxTask:
					Task selectedTask = (Task)m_Adapter.getItem(arrayPosition);
					// The field keeps the task GUID. Its shown text is "GUID - name", for example
					// "abc - Repair".
					AppConfiguration.CurrentFormFieldToSend.setValue(selectedTask.getGUID());
					AppConfiguration.CurrentFormFieldToSend.setValueBehind(selectedTask.getGUID() + " " + "-" + " " + selectedTask.getName());
					setResult(RESULT_OK);
					finish();
					break;
				case POIs:
				{
					AppConfiguration.SelectedPOI = (POI)m_Adapter.getItem(arrayPosition);
					// Show the "tile" of the selected POI.
					Intent displayActivityIntent = new Intent(TripleListActivity.this, TableActivity.class);
					displayActivityIntent.putExtra("ObjectType", "CustomerDetails");
					startActivity(displayActivityIntent);
					break;
				}
				case MD:
					int index = arrayPosition;
					AppConfiguration.SelectedMD = (MobileDevice)m_Adapter.getItem(index);
					// An MD without an attached object ignores the tap.
					if(AppConfiguration.SelectedMD.getAttachedObject() != null)
					{
						showInformationOnNewIntent();
					}
				break;
				
				case PoisOrders: // Open the customer order activity.
				{
					openOrderReportActivity(arrayPosition);
				}
				break;
				
				case PoisFormCustomer: // Get the selected customer to apply to the corresponding field.
				{
					POI selectedPOI = (POI)m_Adapter.getItem(arrayPosition);
					// POI can not be chosen if the customer number is missing.
					if(selectedPOI.getCustomerNum().length() > 0)
					{
						AppConfiguration.CurrentFormFieldToSend.setValue(selectedPOI.getName());
						AppConfiguration.CurrentFormFieldToSend.setAdditionalInfoGuid(selectedPOI.getCustomerNum());
						
						// Finish this activity.
						setResult(RESULT_OK);
						finish();
					}
					else
					{
						showCustomerNumIsEmptyDialog();
					}
				}
				break;
				
				case PoisFormDistributionCenter: // Get the selected distribution center to apply to the corresponding field.
				{
					POI selectedPOI = (POI)m_Adapter.getItem(arrayPosition);
					// POI can not be chosen if the customer number is missing.
					if(selectedPOI.getCustomerNum().length() > 0)
					{
						AppConfiguration.CurrentFormFieldToSend.setValue(selectedPOI.getName());
						AppConfiguration.CurrentFormFieldToSend.setAdditionalInfoGuid(selectedPOI.getCustomerNum());
						
						// Finish this activity.
						setResult(RESULT_OK);
						finish();
					}
					else
					{
						showCustomerNumIsEmptyDialog();
					}
				}
				break;
				
				case PoisForm: // Get the selected POI to apply to the corresponding form field.
				{
					POI selectedPOI = (POI)m_Adapter.getItem(arrayPosition);
					AppConfiguration.CurrentFormToSend.setPoi(selectedPOI);
					
					// Finish this activity.
					setResult(RESULT_OK);
					finish();
				}
				break;
				
				case PoisAttendnace:
				{
					POI selectedPOI = (POI)m_Adapter.getItem(arrayPosition);
					
					// If customer number is not empty then we can continue and clock in (or out).
					if(selectedPOI.getCustomerNum().length() > 0)
					{
						// Location and radius checks apply only to PunchIn and PunchOut. Other
						// entry types accept the POI right away.
						if(AttendanceToReport.EntryType == ServerUpdater.eEntryType.PunchIn || AttendanceToReport.EntryType == ServerUpdater.eEntryType.PunchOut)
						{
							// Without a known location, punching in or out is refused whenever
							// either radius is set (> 0). With both radii at 0, it goes ahead.
							if(!LocationMngr.isLocationEnabled() || !LocationMngr.hasLocation())
							{
								// If there is a prohibit clock-in-clock-out radius or require customer selection radius then do not enable it.
								if((AppConfiguration.RequireCustomerSelectionRadius > 0) || (AppConfiguration.ProhibitClockInClockOutRadius > 0))
								{
									showLocationAlertDialog(false);
									break;
								}
							}

							boolean bDistanceAlertDialogDisplayed = false;
							// RequireCustomerSelectionRadius takes precedence. When it is set, the
							// prohibit radius is not checked. Example: require 200, prohibit 50,
							// distance 120 gives no alert.
							if(AppConfiguration.RequireCustomerSelectionRadius > 0)
							{
								if(selectedPOI.getDistance() > AppConfiguration.RequireCustomerSelectionRadius)
								{
									showDistanceAlertDialog(AppConfiguration.RequireCustomerSelectionRadius, selectedPOI.getDistance());
									bDistanceAlertDialogDisplayed = true;
								}
							}
							else if(AppConfiguration.ProhibitClockInClockOutRadius > 0)
							{
								if(selectedPOI.getDistance() > AppConfiguration.ProhibitClockInClockOutRadius)
								{
									showDistanceAlertDialog(AppConfiguration.ProhibitClockInClockOutRadius, selectedPOI.getDistance());
									bDistanceAlertDialogDisplayed = true;
								}
							}

							// If no distance alert dialog was displayed then go on.
							if(bDistanceAlertDialogDisplayed == false)
							{
								// The chosen customer is returned through AppConfiguration, not
								// through the result intent.
								AppConfiguration.AttendanceCustomerNum = selectedPOI.getCustomerNum();
								AppConfiguration.AttendanceCustomerName = selectedPOI.getName();
								AppConfiguration.AttendanceCustomerLocation = selectedPOI.getLocation();
								AppConfiguration.AttendanceCustomerDistance = selectedPOI.getDistance();
								
								// Finish this activity.
								setResult(RESULT_OK);
								finish();
							}
						}
						else
						{
							AppConfiguration.AttendanceCustomerNum = selectedPOI.getCustomerNum();
							AppConfiguration.AttendanceCustomerName = selectedPOI.getName();
							AppConfiguration.AttendanceCustomerLocation = selectedPOI.getLocation();
							AppConfiguration.AttendanceCustomerDistance = selectedPOI.getDistance();
							
							// Finish this activity.
							setResult(RESULT_OK);
							finish();
						}
					}
					// Cannot clock in to a POI if customer number is empty.
					else
					{
						showCustomerNumIsEmptyDialog();
					}
				}
				break;

				case PoisTaskAdd:
				{
					POI selectedPOI = (POI)m_Adapter.getItem(arrayPosition);
					// The chosen customer is returned through TaskToAdd's static fields.
					TaskToAdd.CustomerGuid = selectedPOI.getGUID();
					TaskToAdd.CustomerName = selectedPOI.getName();
					
					// Finish this activity.
					setResult(RESULT_OK);
					finish();
				}
				break;

				case PoisRouteOptimizationDeparturePOI:
				{
					POI selectedPOI = (POI)m_Adapter.getItem(arrayPosition);
					AppConfiguration.RouteOptimizationDeparturePOI = selectedPOI;
					
					// Finish the activity.
					setResult(RESULT_OK);
					finish();
				}
				break;
				case PoisRouteOptimizationArrivalPOI:
				{
					POI selectedPOI = (POI)m_Adapter.getItem(arrayPosition);
					AppConfiguration.RouteOptimizationArrivalPOI = selectedPOI;
					
					// Finish the activity.
					setResult(RESULT_OK);
					finish();
				}
				break;
			}
		}
	 });

	// A catalog list with exactly one entry that is an item opens that item right away, on top of
	// this list.
	if((m_ListType == eListType.CatalogItemsTasks || 
			   m_ListType == eListType.CatalogItemsOrders || 
			   m_ListType == eListType.Catalog || 
			   m_ListType == eListType.Form ||
			   m_ListType == eListType.DynamicCatalogItem) &&
			((CatalogCategoriesItemsAdapter)m_Adapter).items.size() == 1 &&
			(m_Adapter.getItem(0) instanceof CatalogItem))
	{
		boolean bIsActionItem = false;
		if(m_ListType == eListType.CatalogItemsTasks)
			bIsActionItem = true;
		
		AppConfiguration.SelectedCatalogItemToSend = new CatalogItemToSend((CatalogItem)m_Adapter.getItem(0), "", bIsActionItem, 0d, true, "", 0.0, 0.0, 0.0);
		openAddCatalogItemActivity();
	}
	
	registerForContextMenu(_listView);

	IntentFilter intentFilter = new IntentFilter();
	intentFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
	// This listens for connectivity broadcasts using the action string CONNECTIVITY_CHANGE.
	registerReceiver(networkChangeReceiver, intentFilter);

	// This is the scanner fallback for task lists in scanning mode on devices without EMDK or
	// EA500 support.
	if (isScanning && !AppConfiguration.SupportsEMDK && !AppConfiguration.SupportsQualcommEA500)
	{
		displayScannerActivity();
	} // if
  }
  
}
