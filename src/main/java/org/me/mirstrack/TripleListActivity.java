/*
 * Shows one of several lists in a single ListView activity: mobile devices, the user's own tasks,
 * other users' tasks, unassigned tasks, catalog categories and items, or points of interest.
 * onCreate reads the "ListType" extra, and that choice drives the layout, adapter, title, menus
 * and click handling. Slow work such as server requests, database queries and outbox writes runs
 * on plain threads. Each thread sets shared fields such as isSuccessfullySent and then posts a
 * Runnable through m_Handler, which dismisses m_ProgressDialog and refreshes the adapter. A task
 * action goes from onCreateContextMenu (command ids from getValidCommands) to
 * onContextItemSelected (forms, location checks, sendTaskToServer), and updateUI then applies the
 * new status locally. Picker results and child-screen inputs travel through static state in
 * AppConfiguration, TaskToReport, TaskToAdd and OrderToReport, so that state must be set before a
 * child screen starts.
 */
package org.me.mirstrack;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.device.ScanManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.util.Pair;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import com.squareup.picasso.Picasso;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import org.me.mirstrack.Adapters.TaskAdapter;
import org.me.mirstrack.BackgroundServices.DownloadTransactionsService;
import org.me.mirstrack.DynamicListView.ListViewDraggingAnimation;
import org.me.mirstrack.EMDKSymbol.EMDKProxy;
import org.me.mirstrack.EMDKSymbol.EMDKScannerListener;
import org.me.mirstrack.Forms.Form;
import org.me.mirstrack.Forms.FormLink;
import org.me.mirstrack.Location.LocationMngr;
import org.me.mirstrack.Logging.OTLog;
import org.me.mirstrack.Map.OCMapActivity;
import org.me.mirstrack.NetworkConnection.ServerUpdater;
import org.me.mirstrack.NetworkConnection.WSProxy;
import org.me.mirstrack.Objects.AttendanceToReport;
import org.me.mirstrack.Objects.CatalogCategory;
import org.me.mirstrack.Objects.CatalogItem;
import org.me.mirstrack.Objects.CatalogItemToSend;
import org.me.mirstrack.Objects.Employee;
import org.me.mirstrack.Objects.ICatalogCategoryItem;
import org.me.mirstrack.Objects.MobileDevice;
import org.me.mirstrack.Objects.ObjectsParser;
import org.me.mirstrack.Objects.OrderToReport;
import org.me.mirstrack.Objects.POI;
import org.me.mirstrack.Objects.POI.PoiType;
import org.me.mirstrack.Objects.Task;
import org.me.mirstrack.Objects.TaskExternalFile;
import org.me.mirstrack.Objects.TaskToAdd;
import org.me.mirstrack.Objects.TaskToReport;
import org.me.mirstrack.Objects.Vehicle;

/**
 * A list screen whose content is chosen by m_ListType. It takes scans both through
 * EMDKScannerListener and through broadcasts handled by m_ScanReceiver.
 *
 * One activity serves every list kind named by the "ListType" extra. Layout, adapter, title and
 * click handling all branch on m_ListType. Picker lists hand their choice back through static
 * fields (AppConfiguration, TaskToAdd) and then finish with RESULT_OK.
 *
 * Activity that shows one of several lists, picked by m_ListType, and runs the actions offered in
 * each row's context menu.
 *
 * Activity for the task list that builds each task's allowed command numbers from status, server
 * protocol and permission bits. It sends reassign and acknowledge reports and launches helper
 * activities.
 *
 * A single list screen whose content and behaviour depend on eListType. It also receives scanner
 * events and permission results.
 *
 * A list screen whose content, menu actions and loading depend on m_ListType.
 *
 * List screen whose title and options menu depend on m_ListType, the closed-and-not-done mode and
 * the filters in AppConfiguration.
 */
@SuppressWarnings({ "rawtypes", "unchecked" })
public class TripleListActivity extends AppCompatBaseActivity implements EMDKScannerListener, ActivityCompat.OnRequestPermissionsResultCallback
{
	// Represents the type of the list.
	//The type of view that the activity displays
	private enum eListType { MD, Tasks, CatalogItemsTasks, CatalogItemsOrders, PoisOrders, PoisAttendnace, PoisTaskAdd, PoisForm, PoisFormCustomer, PoisFormDistributionCenter, Catalog, Form, TasksOthers, PoisRouteOptimizationDeparturePOI, PoisRouteOptimizationArrivalPOI, POIs, TasksUnassigned, DynamicCatalogItem, ComboboxTask };

	// Option-menu item ids. onPrepareOptionsMenu adds items with these same numbers written as
	// literals, and onOptionsItemSelected switches on them as literals too, so both places must
	// stay in step with any id used here.
	private static final int ADD_MENU_ID = 21;
	private static final int CLOSEDANDNOTDONE_MENU_ID = 23;
	// The FILTER_* values are menu ids, not minute counts. FILTER_180 is id 18, and choosing that
	// item in the MD list sets AppConfiguration.ADListFilter to 180. FILTER_ALL is id 8, which
	// sets it to 0, and the title then shows "All".
	private static final int FILTER_15 = 15;
	private static final int FILTER_180 = 18;
	private static final int FILTER_30 = 16;
	private static final int FILTER_5 = 14;
	private static final int FILTER_60 = 17;
	private static final int FILTER_600 = 19;
	private static final int FILTER_ALL = 8;
	private static final int FILTER_BY_ACTIVE_DEVICES_MENU_ID = 13;
	private static final int FILTER_BY_DATE_MENU_ID = 7;
	private static final int FILTER_LastMonth = 26;
	private static final int FILTER_LastWeek = 25;
	// Ids 25, 26 and 45 belong to the closed-and-not-done date submenu. Each one calls
	// downloadTasks with a day range instead of changing TaskListFilter.
	private static final int FILTER_THISMONTH = 45;
	private static final int FILTER_THISWEEK = 12;
	// Ids 8 to 12 set AppConfiguration.TaskListFilter to 0 to 4 in that order (All, Today,
	// Yesterday, Tomorrow, This week). filterTasks turns that value into a start-date window.
	private static final int FILTER_TODAY = 9;
	private static final int FILTER_TOMORROW = 11;
	private static final int FILTER_YESTERDAY = 10;
	private static final int GROUP_BY_CATEGORY_MENU_ID = 5;
	private static final int GROUP_BY_CUSTOMER_MENU_ID = 6;
	private static final int GROUP_BY_DATA_MENU_ID = 38;
	// Group-by items 5, 6, 29 and 38 store the chosen view type in the "MyPrefsFile" preferences.
	// They then start the grouped task screen and finish this activity.
	private static final int GROUP_BY_MENU_ID = 4;
	private static final int GROUP_BY_WORK_ORDER_MENU_ID = 29;
	private static final int MAIN_MENU_MENU_ID = 20;
	private static final int OFFLINE_MENU_ID = 2;
	private static final int POI_Type = 43;
	private static final int REFRESH_MENU_ID = 22;
	// Reorder hands the adapter's current tasks over through AppConfiguration.TasksForReorder and
	// waits for request code 6.
	private static final int Reorder_MENU_ID = 33;
	private static final int RouteOptimization_MENU_ID = 34;
	private static final int SCAN_BARCODE_MENU_ID = 27;
	private static final int SETTINGS_MENU_ID = 3;
	// Id 31 means sort by name in both the MD and the POIs menus. Id 41 means sort by priority and
	// distance on the task list, and sort by distance on the POIs list.
	private static final int SORT_ABC = 31;
	private static final int SORT_BY_ACTIVE_DEVICES_MENU_ID = 30;
	private static final int SORT_DISTANCE = 41;
	private static final int SORT_MENU_ID = 40;
	private static final int SORT_TIME = 32;
	// The Search action item is built only for the ComboboxTask list, and only when permission3
	// bit 8192 is off.
	private static final int Search_MENU_ID = 28;
	private static final int ShowOnMap_MENU_ID = 35;
	private static final int TasksList_MENU_ID = 24;
	private static final int UNSORT_DISTANCE = 42;

	// Request codes are passed to startActivityForResult as literals, and onActivityResult
	// switches on the same numbers. For example, 2 comes from displayScannerActivity and 10 from
	// displayScannerActivityForPullTask.
	private final int RequestCode_SelectedItemAddActivity = 1;
	private final int RequestCode_ScanBarcode = 2;
	private final int RequestCode_PoisOrders = 3;
	private final int RequestCode_OTExtension = 4;
	private final int RequestCode_ScanBarcodeForSearchInCategory = 5;
	private final int RequestCode_ReorderTasks = 6;
	// Code 7 comes back from the employee picker or from the unassigned-task information screen.
	// On RESULT_OK the selected task is removed from this list.
	private final int RequestCode_AfterReassignTask = 7;
	private final int RequestCode_AfterReassignTaskOthers = 8;
	// Code 9 refilters the task list on any return, whatever the result code.
	private final int RequestCode_NeedTasksRefresh = 9;
	private final int RequestCode_ScanBarcodeForPullTask = 10;

	// Holds the pull-task dialog so that a scan or the scan icon can dismiss it. It is assigned
	// only in showPullUnassignedTaskAlertDialog, so afterEMDKScanner's pull branch relies on that
	// dialog having been shown first.
	private AlertDialog _dialog;
	// Its icon shows the scanning state: barcode_scan_scanning_32 while scanning is on,
	// barcode_scan_32 otherwise.
	private ImageView buttonScanBarcode;
	/**
	 * Written on the worker threads started below and read by the runnables they post back through
	 * m_Handler.
	 *
	 * Written by the pull-task worker thread and read by the runnable it posts.
	 */
	private boolean isSuccessfullySent; 
	private String barcodeStr;	
	
	// These match searchInCatalog's argument. A value of 1 sets the private-only flag passed to
	// the catalog and POI queries, and 0 passes that flag as false.
	private final int USE_PRIVATE_CATALOG = 1;
	private final int USE_GLOBAL_CATALOG = 0;
	// Set from the "CategoryGUID" extra. When present it limits catalog titles and searches to
	// that category, becomes the category GUID of any item that is opened, and makes
	// refreshPoiList and the POI-type reload use m_PoiLayerID instead of layer -1.
	private String m_CategoryGUID;

	//The type of view that the activity displays
	private eListType m_ListType;
	// The name of the category to display (if given).
	private String m_CategoryName;
	private int m_Layout;
	private Context m_Context;
	//A progress dialog to display when an update is in progress
	private ProgressDialog m_ProgressDialog;
	//The Adapter for the ListView
	private ArrayAdapter m_Adapter;
	//The category to return to when catalog item search is performed
	private CatalogCategory m_CatalogCategoryParent;
	// The filtering edittext.
	private EditText m_ETFilter;
	// Periodic refresh timer, created only for the MD list and for the task list on server
	// protocols below 16. It is cancelled on Back, on the back-to-menu item and in onDestroy.
	private Timer m_Timer;
	/**
	 * Created while the activity is constructed, so it is bound to the UI thread's looper and
	 * posted runnables run there.
	 *
	 * Runs the UI-update runnables once a background request has finished.
	 */
	final Handler m_Handler = new Handler();

	// Posted after a task entry or a reassignment has been sent. updateUI reads isSuccessfullySent
	// and TaskToReport.EntryType, so the worker thread must write both before posting this.
	final Runnable m_UpdateUI = new Runnable()
	{
		public void run()
		{
			updateUI();
		}
	};
	
	// Posted after the employee-list request finishes. It opens the employee picker, whose
	// RESULT_OK comes back as request code 7.
	final Runnable m_UpdateUIAfterDownloadEmployeeList = new Runnable()
	{
		public void run()
		{
			showEmployeesList();
		}
	};
	
	// Posted after the customer-visits request. It closes the wait dialog and opens the visits
	// list whether or not the request succeeded.
	final Runnable m_UpdateUIAfterCustomerVisitsList = new Runnable()
	{
		public void run()
		{
			showCustomerVisitsList();
		}
	};
	
	// Runs after the file-preparation thread finishes. Storage permission is requested with code
	// 4, which onRequestPermissionsResult checks before calling downloadFile. When permission is
	// already granted, the download starts at once.
	final Runnable m_UpdateUIAfterPrepareTaskExternalFileForDownload = new Runnable()
	{
		public void run()
		{
			if (ContextCompat.checkSelfPermission(TripleListActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
			{
				ActivityCompat.requestPermissions(TripleListActivity.this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, 4);
			}
			else
				downloadFile();
		}
	};

	//The method will be executed after Refresh
	final Runnable m_UpdateUIAfterRefresh = new Runnable()
	{
		public void run()
		{
			// Also registered with GcmIntentService and DownloadTransactionsService for the Tasks
			// and ComboboxTask lists, so those services can trigger this same refresh.
			updateUIAfterRefresh();
		}
	};

	// Posted either directly by pullTaskFromServer, or by sendReassignTaskOnNewThread(true) once
	// the single task found has been reassigned.
	final Runnable m_UpdateUIAfterPullTaskFromServer = new Runnable()
	{
		public void run()
		{
			updateUIAfterPullTaskFromServer();
		}
	};

	// Posted by both hardware scanner paths (EMDK onScannerData and m_ScanReceiver) after
	// m_ScannerData is set, so the scan is handled on the UI thread.
	final Runnable m_AfterEMDKScanner = new Runnable()
	{
		public void run()
		{
			afterEMDKScanner();
		}
	};

    // Time of the last context-menu choice, stamped in onContextItemSelected. Row taps and further
    // context choices that come within AppConfiguration.DoubleTapInterval of it are ignored. For
    // example, with an interval of 1000 ms, a tap 400 ms after choosing a menu item does nothing.
    private long m_LastTimeOptionMenuPressed;

	// Set only when a progress dialog was shown, so the update methods know whether to dismiss it.
	//Indicates that the wait pop up should be closed
	private boolean m_DisplayWaitPopup = true;
	// Search text box. Which view it is depends on the layout: R.id.edit in catalog and POI
	// layouts, otherwise R.id.editSearch. For ComboboxTask it is replaced by the action-bar search
	// view when that item is chosen. It can stay null when the layout has neither view.
	private EditText m_EditText = null;
	
	// Created only in initEAScan, which onCreate calls when EMDK is not supported but the
	// broadcast-scanner flag is set. Other methods check whether it is non-null to decide whether
	// to use the broadcast scanner path.
	private ScanManager m_ScanManager;
	// Last decoded barcode text from either hardware scanner path. afterEMDKScanner reads it, and
	// the pull-task branch sends it to the server as the search string.
	private String m_ScannerData;


	// Text that a task must contain (through Task.contains) for filterTasks to show it. The search
	// box watchers update it, so setting m_EditText's text also updates this field.
	private String m_StrToSearchInTasks = "";
	// Whether continuous hardware scanning is on or, without a hardware scanner, whether a scan
	// was started in the external scanner app. It starts true for Tasks and TasksUnassigned when
	// permission3 bit 8192 is set. On the Tasks list, a scan result that arrives while it is true
	// opens the matching task instead of only filtering.
	private boolean isScanning = false;
	
	// The same action string that startEAScan falls back to when the scanner does not report an
	// action name of its own.
	private static final String SCAN_ACTION = "android.intent.ACTION_DECODE_DATA";
	
	// Set after a successful reorder (request code 6). It makes filterTasks read ObjectsParser's
	// list, which holds the new order, instead of AppConfiguration.Tasks. onResume clears it after
	// refiltering on SDK levels above 23.
	private boolean m_IsRefreshAfterReorderTasks = false;
	// Toggled by option items 41 and 42. While true, filterTasks computes each task's distance
	// from the device and sorts the source list in place, first by category importance and then by
	// distance.
	private boolean m_SortTasksByDistance = false;
	// Set when the first catalog or POI load returned exactly NumOfCatalogItemsToDisplay rows,
	// which the code treats as a cut list. The catalog filter then queries the database again
	// instead of only filtering the rows already loaded.
	private boolean m_DisplayMaxCatalogItemsNumber = false;
	// True after a catalog search until Back restores the category view. While true, setItems
	// drops the parent category, the title is the generic catalog title, a single search hit opens
	// at once, and item rows use the three-line layout.
	private boolean m_IsSearchCatalogItem = false;
	// Asks updateUIAfterRefresh to scroll back to the first row once, after the next catalog
	// refresh. It is set when a category or item row is tapped.
	private boolean m_ScrollToZeroPosition = false;

	// For files
	private String m_FileName = "";
	// Direct URL of the chosen external file when that file is not server-proxied, and empty
	// otherwise. downloadFile passes DownloadGuid, the file name and this URL together to
	// WSProxy.downloadFile.
	private String m_FileURL = "";

	//The ListView displaying the items
	private ListView _listView;
	
	// Category looked up from m_CategoryGUID when no category name was passed. Catalog searches
	// and Back reloads use its ID, and Back stops climbing the category tree at it. It is null
	// when the GUID is absent or not in the database.
	private CatalogCategory m_LimitedCatalogCategory;
	
	// Which date range the closed-and-not-done list shows. It is read only in
	// setTitleAccordingToFilter; the range itself is sent by downloadTasks(fromDay, toDay).
	private eClosedAndNotDoneFilter m_ClosedAndNotDoneFilter; 
	// Set from the "IsActionItem" extra. For CatalogItemsTasks searches it selects the database
	// action-item query, scoped to the selected task and m_CategoryGUID, instead of the general
	// catalog search.
	private boolean m_IsActionItem;
	
	// Each value pairs with a day range in the option handlers: Today 0..0, Yesterday -1..-1,
	// LastWeek -7..0, LastMonth -30..0, and ThisMonth from the first to the last day of the
	// current month.
	private enum eClosedAndNotDoneFilter { Today , Yesterday, LastWeek, LastMonth, ThisMonth };

	// For Poi types
	private int m_PoiLayerID;

	// Obtained in onCreate, and again in each later onResume, when EMDK is supported. When it is
	// non-null, scans arrive through onScannerData and the scan icon toggles its scanning.
	private EMDKProxy m_EMDKProxy;

	// Created in initEAScan and played by m_ScanReceiver on every decode, so that receiver depends
	// on initEAScan having run first.
	private SoundPool soundpool = null;
	private int soundid;
	private boolean isScaning = false; 

	// Set from the "IsAssignToMeOnly" extra, which pullTaskFromServer's results screen sets when
	// several tasks match. It hides Reassign in the unassigned context menu, is passed on to the
	// information screen, and makes onPrepareOptionsMenu leave the menu untouched.
	private boolean m_IsAssignToMeOnly = false;
	// Text searched by the last pull-task request. It appears in the not-found toast and is put
	// into the search box when exactly one task comes back.
	private String m_PullTaskSearchStr = "";
	// When true, the next hardware scan goes to pullTaskFromServer instead of the task search. It
	// is set while the pull dialog is scanning and cleared on cancel, after a scan, or when the
	// pull finishes.
	private boolean _scanBarcodeForPullTasks = false;
	// True until the first onResume that finds an IMEI, or the first onPause with EMDK. It stops
	// onResume from acquiring EMDK again right after onCreate has already done so.
	private boolean _isOnCreate = true;

	// Context menu item ids
	private final int Menu_Info = 1;
	// Context-menu ids. onCreateContextMenu adds items with these numbers as literals, and
	// onContextItemSelected switches on them. Id 7 is labelled with TaskEntry_SuspendTaskLabel but
	// sends EndTask, and id 11 sends EndAndCloseTask.
	private final int Menu_Map = 30;
	private final int Menu_Waze = 31;
	private final int Menu_ConfirmTask = 2;
	private final int Menu_Loading = 3;
	private final int Menu_EnrouteToTask = 4;
	private final int Menu_ArrivedToTask = 5;
	private final int Menu_StartTask = 6;
	private final int Menu_EndTask = 7;
	private final int Menu_Unloading = 8;
	private final int Menu_RescheduleTaskRequest = 9;
	private final int Menu_CloseTask = 10;
	private final int Menu_EndAndCloseTask = 11;
	private final int Menu_TaskNotDone = 12;
	private final int Menu_TaskEntryCustom1 = 13;
	private final int Menu_TaskEntryCustom2 = 14;
	private final int Menu_TaskEntryCustom3 = 15;
	private final int Menu_TaskEntryCustom4 = 16;
	private final int Menu_TaskDecline = 17;
	private final int Menu_Edit = 24;
	private final int Menu_Delete = 25;
	private final int Menu_TaskAdditionalInfo = 26;
	private final int Menu_TaskExternalFile = 28;
	private final int Menu_Reassign = 19;
	private final int Menu_ReassignToMe = 29;
	private final int Menu_PullUnassignedTask = 36;
	private final int Menu_FormFill = 27;
	private final int Menu_CustomerVisits = 18;
	private final int Menu_OTExtensionButton = 23;

	// Registered by startEAScan for the scanner's decode action. It plays the scan sound, keeps
	// only the first "length" bytes of the "barcode" extra as text, and only logs the barcode type
	// byte.
	BroadcastReceiver m_ScanReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			isScaning = false;
			soundpool.play(soundid, 1.0f, 1.0f, 0, 0, 1.0f);
			final byte[] barcode = intent.getByteArrayExtra("barcode");
			final int barcodelen = intent.getIntExtra("length", 0);
			final byte temp = intent.getByteExtra("barcodeType", (byte) 0);
			Log.i("debug", "----codetype--" + temp);

	        // The String constructor decodes the bytes with the platform default charset. The text
	        // is then handled on the UI thread through m_AfterEMDKScanner.
	        m_ScannerData = new String(barcode, 0, barcodelen);	
	        m_Handler.post(m_AfterEMDKScanner);				
		}

	};

    // Registered in onCreate for connectivity changes and unregistered in onDestroy. It recomputes
    // offline mode and rebuilds the options menu, which shows the Offline item only while offline
    // or after a failed connection.
    private BroadcastReceiver networkChangeReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			AppConfiguration.IsOfflineMode = !isOnline();
			invalidateOptionsMenu();
		}

	};

  @SuppressWarnings("unchecked")
@Override
  public void onCreate(Bundle savedInstanceState) 
  {
	super.onCreate(savedInstanceState);

	Utils.lockOrientation(this);
	
	// Unknown or missing "ListType" values leave the list as MD. Any caller that passes extras
	// must include "ListType", because strValue is compared without a null check.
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
			// The extra value is spelled "PoisAttendance", while the enum constant is spelled
			// PoisAttendnace.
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
		// Titles set here can be replaced further down. Catalog and POI setup call setTitle again,
		// and Tasks and MD take theirs from setTitleAccordingToFilter.
		if (extras.getBoolean("IsLastSelectedItems"))
		{
			setTitle(getResources().getString(R.string.LastCatalogItems) + " - " + TaskToReport.TaskNum);
		}
		// An EmployeeName title stays in place for TasksOthers, which sets no other title.
		String strEmployeeName = extras.getString("EmployeeName");
		if(strEmployeeName != null)
		{
			setTitle(getResources().getString(R.string.Tasks) + " - " + strEmployeeName);
		}
		m_CategoryName = extras.getString("CategoryName");
		m_CategoryGUID = extras.getString("CategoryGUID");
		// PoiLayerID defaults to 0. Whether refreshes use it or -1 depends on m_CategoryGUID.
		m_PoiLayerID = extras.getInt("PoiLayerID", 0);
		m_IsActionItem = extras.getBoolean("IsActionItem", false);
		m_IsAssignToMeOnly = extras.getBoolean("IsAssignToMeOnly", false);
	}

	
	// Layout choice. This branch covers lists that are not catalog or POI types, plus catalog and
	// POI types opened without a category name. The else branch handles catalog and POI types
	// opened with a category name; their layouts have search buttons but no live filter box.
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
		// Task and device lists: MD, Tasks, TasksOthers, TasksUnassigned and ComboboxTask.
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
					// A NumberOfTasksToDisplay of -1 means no limit, as in filterTasks. With a
					// limit set, the search row is hidden.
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
			if(AppConfiguration.CheckPermission(268435456) && 
					AppConfiguration.CanSeeGlobalCatalog())
				bDisplaySearchGlobal = true;
			
			// Catalog lists without a category name get four layout variants: two buttons or one,
			// each in a right-to-left or left-to-right form. The second button, for global search,
			// appears only with permission bit 268435456 and CanSeeGlobalCatalog.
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
					// Passes 1, so the catalog query gets the private-only flag.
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
					   	// Passes 0, so the private-only flag is false.
					   	searchInCatalog(0);
					}
				});

				// The two buttons split the screen width equally, for example 360 px each on a 720
				// px wide screen.
				globalSearchButton.setWidth(AppConfiguration.ScreenWidth * 1 / 2);
				buttonSearch.setWidth(AppConfiguration.ScreenWidth * 1 / 2);
			}
			// Catalog layouts name their search box R.id.edit. Other layouts fall back to
			// R.id.editSearch further down.
			m_EditText = (EditText) findViewById(R.id.edit);
		}
	}
	else
	{
		// Catalog and POI types opened with a category name. The second search button depends on
		// the catalog permissions for catalog lists, and on private POIs without permission
		// 67108864 for POI lists.
		boolean bDisplaySearchGlobal = false;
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
						// Without private POIs, the same button searches with the private-only
						// flag off.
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

    // Scanner setup. EMDK is preferred, and the broadcast scanner is opened only when EMDK is not
    // supported. With permission3 bit 8192, EMDK starts scanning at once.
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

	// The same bit puts Tasks and TasksUnassigned into scanning mode from the start. On devices
	// without a hardware scanner, that opens the external scanner app at the end of onCreate.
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
		// Layouts without R.id.edit use R.id.editSearch. Neither view may exist, in which case
		// m_EditText stays null and the block below is skipped.
		m_EditText = (EditText)findViewById(R.id.editSearch);
	}
	if(m_EditText != null)
	{
		// Only task lists attach the live search watcher. Other lists just get a hint and search
		// when a button is pressed.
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
						// Every change re-runs filterTasks with the new text, so the search text
						// and the date filter apply together.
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
		// The scanning icon is shown only when scanning is on and a hardware scanner exists. With
		// only the external scanner app, the plain icon is shown.
		buttonScanBarcode.setImageResource(isScanning && (AppConfiguration.SupportsEMDK || AppConfiguration.SupportsQualcommEA500) ? R.drawable.barcode_scan_scanning_32 : R.drawable.barcode_scan_32);

	    buttonScanBarcode.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// With a hardware scanner, the icon toggles scanning and updates itself. Without
				// one, it opens the external scanner app and sets isScanning, so that a result on
				// the Tasks list opens the matching task.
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
    
	// Catalog lists and TasksOthers keep the title already set, from catalog setup below or from
	// the extras. TasksUnassigned gets its fixed title. All other types go through
	// setTitleAccordingToFilter; POI types get an empty title there and receive their real title
	// in the switch below.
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
		setTitleAccordingToFilter();
	}
	
	// Right-to-left configurations use the mirrored row layout.
	int layoutToUse = R.layout.triple_list_row_ltr;
	if(AppConfiguration.isRTL())
		layoutToUse = R.layout.triple_list_row_rtl;
	
	switch (this.m_ListType) 
	{
		case MD:
			// MD list. The adapter is built on ObjectsParser's device list. The timer re-requests
			// that list every hour (3,600,000 ms, first run one hour after creation) and refreshes
			// without a wait popup.
			m_Adapter = new MDAdapter(this, layoutToUse, ObjectsParser.getMDList());
			m_Timer = new Timer();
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
			// Tasks and ComboboxTask start from filterTasks(false), which returns the
			// date-filtered tasks before the search text and display limit apply. Later refills go
			// through filterTasks(true).
			m_Adapter = new TaskAdapter(this, layoutToUse, filterTasks(false), layoutToUse);
			// Register to the refresh indicator from the GCM and the transactions download.
			GcmIntentService.addRunnable(m_UpdateUIAfterRefresh);
			DownloadTransactionsService.addRunnable(m_UpdateUIAfterRefresh);
			
			// If the server is below protocol 16 then keep the timer
			if(AppConfiguration.ServerProtocol < 16)
			{
				// Servers below protocol 16 are polled every 20 minutes (1,200,000 ms). Protocol
				// 16 and above relies on the runnables registered just above. The poll is skipped
				// while the closed-and-not-done list is shown.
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
			// Others' and unassigned tasks are copied into a new list, so removing rows from the
			// adapter leaves ObjectsParser's list alone.
			ArrayList<Task> allTasks = ObjectsParser.getTasksList();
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
			// The adapter copies the parser's current categories and items, so later changes must
			// go through setItems.
			m_Adapter = new CatalogCategoriesItemsAdapter(this, layoutToUse, ObjectsParser.getCatalogCategoriesItems());
			// Set the title of the activity.
			String strTitle = "";
			// Title order: the passed category name, then the limited category's name, then the
			// generic catalog title. CatalogItemsTasks appends the task number, for example "Pipes
			// - 1234".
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
				// A GUID the database does not know yields a null ID, which leaves
				// m_LimitedCatalogCategory null and the title generic.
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
			
			// A row count exactly equal to the display cap is treated as a cut list. For example,
			// with a cap of 200 and 200 rows, the title gains the showing-first-200 note and the
			// filter switches to database queries.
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
			// PoisAdapter copies each POI from ObjectsParser's list.
			m_Adapter = new PoisAdapter(this, layoutToUse, ObjectsParser.getPOIList());
			// Set the title of the activity.
			String strTitle1 = m_CategoryName;
			// Without a category name, the title depends on the list type: the POI title for POIs
			// and route points, the distribution-centre title for that picker, and the customers
			// title for all other POI pickers.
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
					// Tapping a category drills down into it. Tapping an item opens the add-item
					// screen. Either way, the list scrolls to the top after the next refresh.
					m_ScrollToZeroPosition = true;
					
					// Update the catalog listview.
					ICatalogCategoryItem selectedCatalogCategoryItem = (ICatalogCategoryItem)m_Adapter.getItem(arrayPosition);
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
						// Only items picked for a task report are marked as action items.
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
					
					// Without the permission checked below, TaskToReport stays in this ConfirmTask
					// state and the information screen opens instead of the report.
					TaskToReport.init(AppConfiguration.SelectedTask.getTaskGuid(), AppConfiguration.SelectedTask.getGUID(), AppConfiguration.SelectedTask.getName(), AppConfiguration.SelectedTask.getEmployeeName(), ServerUpdater.eEntryType.ConfirmTask, AppConfiguration.SelectedTask.getCategoryCode(), AppConfiguration.SelectedTask.getCategoryGuid());
					 
					// Without permission 16384 only tasks with type flag 16 are opened for reporting.
					if(!AppConfiguration.CheckPermission3(16384) &&
							!AppConfiguration.SelectedTask.CheckTaskTypeFlags(16))
					{
						showInformationOnNewIntent();
						break;
					}

					// Clearing the search box fires its watcher, so the full filtered list is back
					// when the user returns.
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
					// These lists are read-only here: a tap only shows the task information.
					showInformationOnNewIntent();
				break;

				case ComboboxTask:
					// Combobox picker. The field value is the task's getGUID(), and the text
					// behind it is that value, " - ", and the task name, for example "1234 -
					// Repair". The activity then returns RESULT_OK.
					Task selectedTask = (Task)m_Adapter.getItem(arrayPosition);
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
					// A device with no attached employee or vehicle opens nothing on tap.
					int index = arrayPosition;
					AppConfiguration.SelectedMD = (MobileDevice)m_Adapter.getItem(index);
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
						// The form field shows the POI name and stores the customer number as its
						// additional-info key.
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
					// Unlike the customer pickers, this one accepts any POI, including one without
					// a customer number.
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
						// Distance rules apply only to punch-in and punch-out. Other attendance
						// entries accept the customer directly.
						if(AttendanceToReport.EntryType == ServerUpdater.eEntryType.PunchIn || AttendanceToReport.EntryType == ServerUpdater.eEntryType.PunchOut)
						{
							// With no usable location, any configured radius makes the choice
							// impossible. An alert is shown, the break leaves the switch, and the
							// list stays open.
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
							// RequireCustomerSelectionRadius takes priority when both radii are
							// set. For example, with a radius of 0.5, a POI at distance 0.8 shows
							// the alert and keeps the list open, while a POI at 0.3 is accepted.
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
								// The attendance screen receives the chosen customer through these
								// fields.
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
					// TaskToAdd carries the chosen customer back to the add-task screen.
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
					// The chosen departure or arrival point reaches the route optimisation screen
					// through AppConfiguration.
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

	// A catalog list that holds exactly one item, and no categories, skips the list and opens that
	// item at once, as if the user had tapped it.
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
	
	// Enables long-press menus. Entering the closed-and-not-done view unregisters this, and both
	// ways back register it again.
	registerForContextMenu(_listView);

	// This receiver must be paired with the unregisterReceiver call in onDestroy.
	IntentFilter intentFilter = new IntentFilter();
	intentFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
	registerReceiver(networkChangeReceiver, intentFilter);

	// A device without a hardware scanner that starts in scanning mode opens the external scanner
	// right away.
	if (isScanning && !AppConfiguration.SupportsEMDK && !AppConfiguration.SupportsQualcommEA500)
	{
		displayScannerActivity();
	} // if
  }
  

	// Runs a catalog or POI search for the text in m_EditText on a worker thread, then posts
	// m_UpdateUIAfterRefresh, which dismisses the progress dialog opened here. A pOnlyInPrivate of
	// 1 sets the private-only flag. m_EditText must exist, because its text is read before the
	// thread starts.
	private void searchInCatalog(final int pOnlyInPrivate)
	{
		// Lower-cased once, on the UI thread, before the worker reads it.
		final String filteringString = m_EditText.getText().toString().toLowerCase();
		
		Thread thread = new Thread()
		{
			@Override
			public void run() 
			{
				// updateUIAfterRefresh dismisses the dialog only when this flag is true.
				m_DisplayWaitPopup = true;
				switch (m_ListType)
				{
				case CatalogItemsTasks:
					// Marks search mode, so the refresh opens a single hit and Back restores the
					// category view.
					m_IsSearchCatalogItem = true;
					if (m_IsActionItem)
					{
						// Action items come from a query scoped to the selected task and
						// m_CategoryGUID. pOnlyInPrivate is not passed on this path.
						ObjectsParser.setCatalogCategoriesItems(AppConfiguration.DB.getCatalogItemsActionsAsArray(
								AppConfiguration.SelectedTask.getTaskGuid(),
								m_CategoryGUID,
								filteringString));
						m_Handler.post(m_UpdateUIAfterRefresh);
					}
					else
					{
						// Passes category ID -1 together with the selected task's allowed category
						// codes and catalog numbers.
						ObjectsParser.setCatalogCategoriesItems(-1, 
								filteringString, 
								(pOnlyInPrivate == 1),
			 					AppConfiguration.SelectedTask.getLimitCatalogCategoriesSelectionToCodes(),
			 					AppConfiguration.SelectedTask.getLimitCatalogItemsSelectionToCatalogNumbers());
						m_Handler.post(m_UpdateUIAfterRefresh);
					}
					break;
					
				case CatalogItemsOrders:
				case Catalog:
				case Form:
				case DynamicCatalogItem:
					m_IsSearchCatalogItem = true;
					// Scoped to the limited category's ID when there is one, otherwise to -1.
					ObjectsParser.setCatalogCategoriesItems(m_LimitedCatalogCategory != null ? m_LimitedCatalogCategory.getID() : -1, 
							filteringString, 
							(pOnlyInPrivate == 1), 
							"", 
							"");
					m_Handler.post(m_UpdateUIAfterRefresh);
					break;
					
				case PoisOrders:
				case PoisAttendnace:
				case PoisForm:
				case PoisFormDistributionCenter:
				case PoisFormCustomer:
				case PoisTaskAdd:
				case PoisRouteOptimizationDeparturePOI:
				case PoisRouteOptimizationArrivalPOI:
				case POIs:
	                // Type filter per list: customers for the order, attendance, form and task-add
	                // pickers; all three types with the strict-search flag for route points; the
	                // user's chosen types for POIs; and distribution centres for that picker.
	                boolean isStrictSearch = false;
	                ArrayList<PoiType> typesFilter = new ArrayList<PoiType>();
	                switch (m_ListType)
	                {
	                case PoisOrders:
	                case PoisAttendnace:
	                case PoisForm:
	                case PoisTaskAdd:
	                	typesFilter.add(PoiType.Customer);
	                	break;

	                case PoisRouteOptimizationDeparturePOI:
	                case PoisRouteOptimizationArrivalPOI:
	                    typesFilter.add(PoiType.POI);
	                    typesFilter.add(PoiType.Customer);
	                    typesFilter.add(PoiType.DistributionCenter);
	                    isStrictSearch = true;
	                    break;
	                    
	                case POIs:
	                	for (PoiType poiType : AppConfiguration.PoiTypesToDisplay)
	                	{
	                		typesFilter.add(poiType);
	                	}
	                	break;
	                	
	                 case PoisFormDistributionCenter:
						 typesFilter.add(PoiType.DistributionCenter);
						 break;
						
	            	 default:
						typesFilter.add(PoiType.Customer);
                		break;
	                }
					
					// The search uses m_PoiLayerID even without a category GUID, unlike
					// refreshPoiList, which then uses -1.
					ObjectsParser.setPoisList(AppConfiguration.DB.getPoisAsArray(
							m_PoiLayerID, 
                       		filteringString,
                       		pOnlyInPrivate == 1,
                       		typesFilter,
                       		isStrictSearch,
                       		null));
					m_Handler.post(m_UpdateUIAfterRefresh);
					break;
					
				default: 
					m_Handler.post(m_UpdateUIAfterRefresh);
					break;
				}
			}
		};
        thread.start();
        // The dialog is shown after start(). The worker only posts its dismissal, and posted
        // runnables run after this method returns, so the dialog exists by then.
        m_ProgressDialog = ProgressDialog.show(
        		this, 
        		getResources().getString(R.string.PleaseWait), 
        		getResources().getString(R.string.LoadingData), 
        		true);

	}
	
	// Clears all seven extra icon slots, then fills them in order from pBitmapArray, ignoring any
	// bitmaps after the seventh. Clearing first matters because MDAdapter reuses row views: a row
	// with two icons drawn into a view that had five would otherwise keep three old ones.
	private void setAdditionalIcons(View pRow, ArrayList<Bitmap> pBitmapArray)
	{
		((ImageView) pRow.findViewById(R.id.additionalIcon1)).setImageBitmap(null);
		((ImageView) pRow.findViewById(R.id.additionalIcon2)).setImageBitmap(null);
		((ImageView) pRow.findViewById(R.id.additionalIcon3)).setImageBitmap(null);
		((ImageView) pRow.findViewById(R.id.additionalIcon4)).setImageBitmap(null);
		((ImageView) pRow.findViewById(R.id.additionalIcon5)).setImageBitmap(null);
		((ImageView) pRow.findViewById(R.id.additionalIcon6)).setImageBitmap(null);
		((ImageView) pRow.findViewById(R.id.additionalIcon7)).setImageBitmap(null);

		for (int index = 0; index < pBitmapArray.size(); index++)
		{
			switch (index)
			{
			case 0:
				((ImageView) pRow.findViewById(R.id.additionalIcon1)).setImageBitmap(pBitmapArray.get(0));
				break;
			case 1:
				((ImageView) pRow.findViewById(R.id.additionalIcon2)).setImageBitmap(pBitmapArray.get(1));
				break;
			case 2:
				((ImageView) pRow.findViewById(R.id.additionalIcon3)).setImageBitmap(pBitmapArray.get(2));
				break;
			case 3:
				((ImageView) pRow.findViewById(R.id.additionalIcon4)).setImageBitmap(pBitmapArray.get(3));
				break;
			case 4:
				((ImageView) pRow.findViewById(R.id.additionalIcon5)).setImageBitmap(pBitmapArray.get(4));
				break;
			case 5:
				((ImageView) pRow.findViewById(R.id.additionalIcon6)).setImageBitmap(pBitmapArray.get(5));
				break;
			case 6:
				((ImageView) pRow.findViewById(R.id.additionalIcon7)).setImageBitmap(pBitmapArray.get(6));
				break;
			}
		}
	}
	
    // Copies the tapped customer into OrderToReport and opens the order screen with request code
    // 3. Its RESULT_OK also finishes this list with RESULT_OK.
    private void openOrderReportActivity(int pPosition)
    {
        POI selectedPOI = (POI) m_Adapter.getItem(pPosition);
        
        OrderToReport.CustomerGuid = selectedPOI.getGUID();
        OrderToReport.CustomerName = selectedPOI.getName();
        
        // The address joins city, street and house number with commas and skips empty parts. For
        // example, city "North", street "Main" and an empty house number build "North,Main," and
        // then become "North,Main".
        StringBuffer address = new StringBuffer();
        if (selectedPOI.getCityName().length() > 0) 
		{
        	address.append(selectedPOI.getCityName());
        	address.append(",");
		}
        
		if (selectedPOI.getStreet().length() > 0) 
		{
			address.append(selectedPOI.getStreet());
			address.append(",");
		}
		
		if (selectedPOI.getHouseNumber().length() > 0) 
		{
			address.append(selectedPOI.getHouseNumber());
			address.append(",");
		}
		
		// Drops the trailing comma. An address with all parts empty stays empty.
		if (address.length() > 0)
		{
			address.deleteCharAt(address.length() - 1);
		}
        
        OrderToReport.Address = address.toString();
        OrderToReport.CoordinationPhone = selectedPOI.getTel1();
        
        Intent intent = new Intent(this, OrderReportActivity.class);
        startActivityForResult(intent, 3);
    }

    // Gives SelectedCatalogItemToSend a category GUID, either m_CategoryGUID or one looked up from
    // the item's category ID. It then opens AddCatalogItemActivity with an ObjectType that matches
    // the list; on request code 1, RESULT_OK closes this list too.
    private void openAddCatalogItemActivity()
    {
        if (m_CategoryGUID != null)
        {
        	AppConfiguration.SelectedCatalogItemToSend.setCategoryGuid(m_CategoryGUID); 
        }
        else
        {
        	AppConfiguration.SelectedCatalogItemToSend.setCategoryGuid(AppConfiguration.DB.getCatalogItemCategoryGuid(
        			"" + AppConfiguration.SelectedCatalogItemToSend.getCategoryID()));
        }
        
        Intent newItemListActivity = new Intent(this, AddCatalogItemActivity.class);
        if (m_ListType == eListType.CatalogItemsTasks)
        {
            newItemListActivity.putExtra("ObjectType", "TasksNew");
        }
        else if (m_ListType == eListType.Catalog)
        {
            newItemListActivity.putExtra("ObjectType", "Catalog");
        }
        else if (m_ListType == eListType.Form)
        {
            newItemListActivity.putExtra("ObjectType", "Form");
        }
        else if (m_ListType == eListType.DynamicCatalogItem)
        {
            newItemListActivity.putExtra("ObjectType", "DynamicCatalogItem");
        }
        else 
		{
            // CatalogItemsOrders ends up here as "OrdersNew".
            newItemListActivity.putExtra("ObjectType", "OrdersNew");
        }

        startActivityForResult(newItemListActivity, 1);
    }

	// Builds the long-press menu for the pressed row. It stores that row's object in
	// AppConfiguration.SelectedTask, SelectedPOI or SelectedMD, which onContextItemSelected and
	// the helper screens read.
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) 
	{
	    super.onCreateContextMenu(menu, v, menuInfo);
	    
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;

	    switch (m_ListType)
		{
		case Tasks:
			AppConfiguration.SelectedTask = (Task) m_Adapter.getItem(info.position);
		    // Item 1 is Information in every list.
		    menu.add(0, 1, 0, getResources().getString(R.string.Information));

		    // Map needs permission bit 1 and a task location. Navigate needs a location or a
		    // non-empty address.
		    if (AppConfiguration.CheckPermission(1) && AppConfiguration.SelectedTask.hasLocation())
		    {
				menu.add(0, 30, 30, getResources().getString(R.string.Map)).setIcon(R.drawable.world_zoom_32);
		    }
			
		    if (AppConfiguration.SelectedTask.hasLocation() || AppConfiguration.SelectedTask.getAddress().length() > 0)
			{
				menu.add(0, 31, 31, getResources().getString(R.string.Navigate)).setIcon(R.drawable.waze);
		    }
			
        	// Closed, not-done and declined tasks get only the items above. Everything else below
        	// sits inside the default case.
        	switch (AppConfiguration.SelectedTask.getStatus())
        	{
        	case Closed:
        	case NotDone:
        	case Declined:
        		break;
        		
		   	default:
		   		// Each command is added with its id as its sort order, so the menu lists commands
		   		// by id whatever order getValidCommands returns. Each command shows its configured
		   		// label.
		   		Iterator<Integer> iterator = getValidCommands(AppConfiguration.SelectedTask).iterator();
		   		while(iterator.hasNext())
		   		{
		   			switch(iterator.next())
		   			{
		   	        case 2: 
				        menu.add(0, 2, 2, AppConfiguration.TaskEntry_ConfirmTaskLabel);
		   	        	break;

		   	        case 3: 
				        menu.add(0, 3, 3, AppConfiguration.TaskEntry_TaskLoadingLabel);
		   	        	break;
		   	        	
		   	        case 4: 
			            menu.add(0, 4, 4, AppConfiguration.TaskEntry_EnrouteToTaskLabel);
		   	        	break;

		   	        case 5: 
			            menu.add(0, 5, 5, AppConfiguration.TaskEntry_ArrivedToTaskLabel);
		   	        	break;

		   	        case 6: 
			            menu.add(0, 6, 6, AppConfiguration.TaskEntry_StartTaskLabel);
		   	        	break;

		   	        case 7: 
			            menu.add(0, 7, 7, AppConfiguration.TaskEntry_SuspendTaskLabel);
		   	        	break;

		   	        case 8: 
			            menu.add(0, 8, 8, AppConfiguration.TaskEntry_TaskUnloadingLabel);
		   	        	break;

		   	        case 9: 
			            menu.add(0, 9, 9, AppConfiguration.TaskEntry_RescheduleTaskRequestLabel);
		   	        	break;

		   	        case 10: 
			            menu.add(0, 10, 10, AppConfiguration.TaskEntry_CloseTaskLabel);
		   	        	break;

		   	        case 11: 
			            menu.add(0, 11, 11, AppConfiguration.TaskEntry_SuspendAndCloseTaskLabel);
		   	        	break;

		   	        case 12: 
			            menu.add(0, 12, 12, AppConfiguration.TaskEntry_TaskNotDoneTaskLabel);
		   	        	break;

		   	        case 13: 
			            menu.add(0, 13, 13, AppConfiguration.TaskEntry_Custom1TaskLabel);
		   	        	break;

		   	        case 14: 
			            menu.add(0, 14, 14, AppConfiguration.TaskEntry_Custom2TaskLabel);
		   	        	break;

		   	        case 15: 
			            menu.add(0, 15, 15, AppConfiguration.TaskEntry_Custom3TaskLabel);
		   	        	break;

		   	        case 16: 
			            menu.add(0, 16, 16, AppConfiguration.TaskEntry_Custom4TaskLabel);
		   	        	break;

		   	        case 17: 
			            menu.add(0, 17, 17, AppConfiguration.TaskEntry_TaskDeclineLabel);
		   	        	break;
		   			}
		   		}
	   			// Reassign needs permission bit 1073741824 and a real task number, meaning not
	   			// "0".
	   			if (AppConfiguration.CheckPermission(1073741824) && 
	   					!AppConfiguration.SelectedTask.getGUID().equals("0"))
	   			{
					menu.add(0, 19, 19, getResources().getString(R.string.Reassign));
		   		}
					    
	   			if (AppConfiguration.CheckPermission2(134217728))
	   			{
					menu.add(0, 27, 27, getResources().getString(R.string.FormFill)).setIcon(R.drawable.form_32);
				}
					           
	   			// Customer visits need permission4 bit 512 and a non-empty customer POI GUID.
	   			if (AppConfiguration.CheckPermission4(512L) && 
	   					!(AppConfiguration.SelectedTask.getCustomerPoiGuid() == null || AppConfiguration.SelectedTask.getCustomerPoiGuid().length() == 0))
	   			{
					menu.add(0, 18, 18, getResources().getString(R.string.CustomerVisits)).setIcon(R.drawable.info_32);
				}
		        // Each configured details button becomes an item with id 23. onContextItemSelected
		        // tells them apart by title.
		        if (AppConfiguration.ButtonsTaskDetails != null)
		        {
		        	for (String buttonName : AppConfiguration.ButtonsTaskDetails) 
		        	{
						menu.add(0, 23, 23, buttonName).setIcon(R.drawable.info_32);
					}	        	
		        }
		       
		       // Additional-info buttons all share id 26 and are also identified by their title.
		       ArrayList<String> buttonNames = Utils.getButtonsAccordingToAdditionalInfoXML(); 
               if (buttonNames != null)
               {
            	   // display also buttons from additional info task flags
            	   for (String buttonName : buttonNames) 
            	   {
            		   menu.add(0, 26, 26, buttonName).setIcon(R.drawable.info_32);
                   }
               }
               // Each external file becomes an item with id 28, matched back to its file by name.
               ArrayList<TaskExternalFile> vecExternalFiles = AppConfiguration.SelectedTask.getVecExternalFiles();
               if (vecExternalFiles != null)
               {
            	   for(TaskExternalFile taskExternalFile:vecExternalFiles)
            	   {
 					   menu.add(0, 28, 28, taskExternalFile.getName()).setIcon(R.drawable.info_32);
 				   }
               } 
		    	break;
		    }		   
            break;
            
		case POIs:
			// The POIs list takes the selected POI from ObjectsParser's list at the row position,
			// not from the adapter.
			AppConfiguration.SelectedPOI = (POI) ObjectsParser.getPOIList().get(info.position);
		    menu.add(0, 1, 0, getResources().getString(R.string.Information));
		    
            if (AppConfiguration.CheckPermission(1) && AppConfiguration.SelectedPOI.hasLocation())
            {
				menu.add(0, 30, 30, getResources().getString(R.string.Map)).setIcon(R.drawable.world_zoom_32);
            }
		    break;
		    
		case PoisOrders:
        case PoisAttendnace:
		case PoisForm:
		case PoisFormCustomer:
		case PoisFormDistributionCenter:
		case PoisTaskAdd:
		case PoisRouteOptimizationDeparturePOI:
		case PoisRouteOptimizationArrivalPOI:
			// Picker lists offer only Information. onContextItemSelected opens the customer
			// details for any item chosen on them.
			AppConfiguration.SelectedPOI = (POI) m_Adapter.getItem(info.position);
		    menu.add(0, 1, 0, getResources().getString(R.string.Information));
		    break;
		    
		    
		case MD:
			AppConfiguration.SelectedMD = (MobileDevice) m_Adapter.getItem(info.position);

			// A device with no attached employee or vehicle gets neither Information nor edit.
			if (AppConfiguration.SelectedMD.getAttachedObject() != null)
			{
			    menu.add(0, 1, 0, getResources().getString(R.string.Information));

			    // The edit label depends on whether the attached object is an employee or a
			    // vehicle. Both open the same edit screen.
			    if (AppConfiguration.SelectedMD.getAttachedObject() instanceof Employee)
					menu.add(0, 24, 0, getResources().getString(R.string.EmployeeEdit));
				else
					menu.add(0, 24, 0, getResources().getString(R.string.VehicleEdit));
			}
			
 	        if (AppConfiguration.CheckPermission(1) && AppConfiguration.SelectedMD.hasLocation())
 	        {
            	menu.add(0, 30, 0, getResources().getString(R.string.Map));
 	        }
		    
			if (AppConfiguration.SelectedMD.hasLocation())
            	menu.add(0, 31, 31, getResources().getString(R.string.Navigate));
		    
			break;
            
		case TasksOthers:
			AppConfiguration.SelectedTask = (Task) m_Adapter.getItem(info.position);
		    menu.add(0, 1, 0, getResources().getString(R.string.Information));

   			// Others' tasks: Reassign and Reassign-to-me both need permission bit 1073741824 and a
   			// real task number.
   			if (AppConfiguration.CheckPermission(1073741824) 
   					&& !AppConfiguration.SelectedTask.getGUID().equals("0"))
   			{
			   	menu.add(0, 19, 19, getResources().getString(R.string.Reassign));
		   		menu.add(0, 29, 29, getResources().getString(R.string.ReassignToMe));
	   		}
		break; 
		
		case TasksUnassigned:
			AppConfiguration.SelectedTask = (Task) m_Adapter.getItem(info.position);
		    menu.add(0, 1, 0, getResources().getString(R.string.Information));

   			// Unassigned tasks: Reassign needs permission3 bit 2 and is hidden in
   			// assign-to-me-only mode. Reassign-to-me needs permission3 bit 4.
   			if (!m_IsAssignToMeOnly && AppConfiguration.CheckPermission3(2) 
   					&& !AppConfiguration.SelectedTask.getGUID().equals("0"))
   			{
			   	menu.add(0, 19, 19, getResources().getString(R.string.Reassign));
		   	}
	   		if (AppConfiguration.CheckPermission3(4) 
	   				&& !AppConfiguration.SelectedTask.getGUID().equals("0"))
	   		{
		   		menu.add(0, 29, 29, getResources().getString(R.string.ReassignToMe));
	   		}
			break;

		default:
			break;
	    }
	}

    /*
     * Handles the context menu of the list: reads the chosen item, prepares the
     * task report, and starts the dialog, form, location check or download that applies.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {

        // The first context choice stamps the time. A second choice within DoubleTapInterval is
        // swallowed by returning true.
        if ((m_LastTimeOptionMenuPressed > 0)
                && (System.currentTimeMillis() < (m_LastTimeOptionMenuPressed + AppConfiguration.DoubleTapInterval)))
            return true;
        else
            m_LastTimeOptionMenuPressed = System.currentTimeMillis();

        switch (m_ListType) {
            case Tasks:
                AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();

                // The task comes from the pressed row. The category fields below come from
                // AppConfiguration.SelectedTask, which onCreateContextMenu set from the same row.
                Task currTask = (Task) m_Adapter.getItem(info.position);
                ServerUpdater.eEntryType EntryTypeToSend = ServerUpdater.eEntryType.ConfirmTask;

                TaskToReport.init(currTask.getTaskGuid(), currTask.getGUID(), currTask.getName(),
                        currTask.getEmployeeName(), ServerUpdater.eEntryType.ConfirmTask,
                        AppConfiguration.SelectedTask.getCategoryCode(),
                        AppConfiguration.SelectedTask.getCategoryGuid());

                // navigateToForms: no form is shown and none is required, so the entry is sent directly.
                // setExtInfoGuids: no form is shown although one is required.
                boolean navigateToForms = false;
                boolean setExtInfoGuids = false;

                // Status commands set EntryTypeToSend and the two flags, while the other items act
                // at once and return. For id 3 (loading): if a form is linked, neither flag is set
                // and the form screen opens. If no form is linked and the option is Yes, the
                // required-form alert appears. If no form is linked and none is required, the
                // entry goes through the location checks and is sent.
                switch (item.getItemId()) {
                    case 2:
                        EntryTypeToSend = ServerUpdater.eEntryType.ConfirmTask;
                        // Confirmation never looks for forms and goes straight to the send checks.
                        navigateToForms = true;
                        break;
                    case 3:
                        EntryTypeToSend = ServerUpdater.eEntryType.TaskLoading;
                        if (!hasFormToDisplay(EntryTypeToSend)) {
                            AppConfiguration.eRequireSendingFormOptions requireForm = AppConfiguration.RequireSendingFormOptions.get(EntryTypeToSend);
                            // Sending without a form is allowed unless the option is Yes, or is
                            // ByTaskType and the task has type flag 256. For example, ByTaskType
                            // on a task without flag 256 still sends directly.
                            if ((requireForm != AppConfiguration.eRequireSendingFormOptions.Yes)
                                    && ((requireForm != AppConfiguration.eRequireSendingFormOptions.ByTaskType)
                                    || (!currTask.CheckTaskTypeFlags(256)))) {
                                navigateToForms = true;
                            } else {
                                setExtInfoGuids = true;
                            }
                        }
                        break;
                    case 12:
                        EntryTypeToSend = ServerUpdater.eEntryType.TaskNotDone;
                        if (!hasFormToDisplay(EntryTypeToSend)) {
                            AppConfiguration.eRequireSendingFormOptions requireForm = AppConfiguration.RequireSendingFormOptions.get(EntryTypeToSend);
                            if ((requireForm != AppConfiguration.eRequireSendingFormOptions.Yes)
                                    && ((requireForm != AppConfiguration.eRequireSendingFormOptions.ByTaskType)
                                    || (!currTask.CheckTaskTypeFlags(256)))) {
                                navigateToForms = true;
                            } else {
                                setExtInfoGuids = true;
                            }
                        }
                        break;
                    case 5:
                        EntryTypeToSend = ServerUpdater.eEntryType.ArrivedToTask;
                        if (!hasFormToDisplay(EntryTypeToSend)) {
                            AppConfiguration.eRequireSendingFormOptions requireForm = AppConfiguration.RequireSendingFormOptions.get(EntryTypeToSend);
                            if ((requireForm != AppConfiguration.eRequireSendingFormOptions.Yes)
                                    && ((requireForm != AppConfiguration.eRequireSendingFormOptions.ByTaskType)
                                    || (!currTask.CheckTaskTypeFlags(256)))) {
                                navigateToForms = true;
                            } else {
                                setExtInfoGuids = true;
                            }
                        }
                        break;
                    case 29:
                        // Reassign-to-me: the report becomes ReassignTask, and the confirmation
                        // dialog sends it.
                        TaskToReport.init(currTask.getTaskGuid(), currTask.getGUID(), currTask.getEmployeeName(),
                                currTask.getName(), ServerUpdater.eEntryType.ReassignTask, currTask.getCategoryCode(),
                                currTask.getCategoryGuid());
                        showReassignTaskQuestionDialog();
                        return true;

                    case 23:
                        // The item title is the button name from ButtonsTaskDetails, passed on to
                        // the extension activity.
                        String taskExtInfo = item.getTitle().toString();
                        showOTExtension(taskExtInfo);
                        return true;

                    case 26:
                        showTaskAdditionalInfo(item.getTitle().toString());
                        return true;

                    case 18:
                        TaskToReport.init(currTask.getTaskGuid(), currTask.getGUID(),
                                currTask.getEmployeeName(), currTask.getName(), ServerUpdater.eEntryType.ReassignTask,
                                currTask.getCategoryCode(), currTask.getCategoryGuid());
                        // The visits request runs on a worker. m_UpdateUIAfterCustomerVisitsList
                        // then dismisses the dialog and opens the visits list.
                        new Thread() {
                            public void run() {
                                // Old visits are cleared first so that only this task's results
                                // are shown.
                                ObjectsParser.clearCustomerVisits();
                                isSuccessfullySent = ServerUpdater.SendReport(ServerUpdater.eEntryType.RequestTaskCustomerVisits,
                                        String.format("<TaskGuid>%s</TaskGuid>", currTask.getTaskGuid()),
                                        0, false, true, true);
                                m_Handler.post(m_UpdateUIAfterCustomerVisitsList);
                            }
                        }.start();
                        m_ProgressDialog = ProgressDialog.show(
                                this,
                                this.getResources().getString(R.string.PleaseWait),
                                this.getResources().getString(R.string.LoadingData),
                                true);
                        return true;

                    case 6:
                        EntryTypeToSend = ServerUpdater.eEntryType.StartTask;
                        if (!hasFormToDisplay(EntryTypeToSend)) {
                            AppConfiguration.eRequireSendingFormOptions requireForm = AppConfiguration.RequireSendingFormOptions.get(EntryTypeToSend);
                            if ((requireForm != AppConfiguration.eRequireSendingFormOptions.Yes)
                                    && ((requireForm != AppConfiguration.eRequireSendingFormOptions.ByTaskType)
                                    || (!currTask.CheckTaskTypeFlags(256)))) {
                                navigateToForms = true;
                            } else {
                                setExtInfoGuids = true;
                            }
                        }
                        break;

                    case 4:
                        EntryTypeToSend = ServerUpdater.eEntryType.EnRouteToTask;
                        if (!hasFormToDisplay(EntryTypeToSend)) {
                            AppConfiguration.eRequireSendingFormOptions requireForm = AppConfiguration.RequireSendingFormOptions.get(EntryTypeToSend);
                            if ((requireForm != AppConfiguration.eRequireSendingFormOptions.Yes)
                                    && ((requireForm != AppConfiguration.eRequireSendingFormOptions.ByTaskType)
                                    || (!currTask.CheckTaskTypeFlags(256)))) {
                                navigateToForms = true;
                            } else {
                                setExtInfoGuids = true;
                            }
                        }
                        break;

                    case 27:
                        EntryTypeToSend = ServerUpdater.eEntryType.TaskFormFill;
                        TaskToReport.init(currTask.getTaskGuid(), currTask.getGUID(), currTask.getEmployeeName(),
                                currTask.getName(), EntryTypeToSend, currTask.getCategoryCode(), currTask.getCategoryGuid());

                        Intent selectedObjectIntent;
                        // Forms with categories open the grouped forms screen, otherwise the flat
                        // forms list. Both receive the task and customer identifiers.
                        if (this.isFormsHasCategories())
                            selectedObjectIntent = new Intent(TripleListActivity.this, FormsGroupListActivity.class);
                        else
                            selectedObjectIntent = new Intent(TripleListActivity.this, FormsListActivity.class);
                        selectedObjectIntent.putExtra("TaskNumber", currTask.getGUID());
                        selectedObjectIntent.putExtra("TaskGuid", currTask.getTaskGuid());
                        selectedObjectIntent.putExtra("TaskCategoryGuid", currTask.getCategoryGuid());
                        selectedObjectIntent.putExtra("CustomerName", currTask.getCustomerName());
                        selectedObjectIntent.putExtra("CustomerGuid", currTask.getCustomerPoiGuid());
                        startActivity(selectedObjectIntent);
                        return true;

                    case 28:
                        // Reset before each download so that values from an earlier file are not
                        // reused.
                        AppConfiguration.DownloadGuid = "";
                        m_FileURL = "";
                        final ArrayList<TaskExternalFile> vecExternalFiles = AppConfiguration.SelectedTask.getVecExternalFiles();
                        String selectedFileName = item.getTitle().toString();
                        // Files are matched by the clicked item's title, so two files with the
                        // same name resolve to the first one. m_FileName ends up holding the
                        // matched file's name because of the break.
                        for (TaskExternalFile file : vecExternalFiles) {
                            final String fileID = file.getId();
                            m_FileName = file.getName();
                            if (file.getName().equals(selectedFileName)) {
                                new Thread() {
                                    public void run() {

                                        // Server-proxied files need a preparation request first.
                                        // Other files download from their own URL, and success is
                                        // assumed.
                                        if (file.getAccessType() == TaskExternalFile.AccessType.ServerProxied) {
                                            isSuccessfullySent = ServerUpdater.SendReport(ServerUpdater.eEntryType.PrepareTaskExternalFileForDownload,
                                                    "<TaskGuid>" + AppConfiguration.SelectedTask.getTaskGuid() + "</TaskGuid><FileId>" + fileID + "</FileId>",
                                                    0, false, true, true);
                                        } else {
                                            m_FileURL = file.getURL();
                                            isSuccessfullySent = true;
                                        }
                                        m_Handler.post(m_UpdateUIAfterPrepareTaskExternalFileForDownload);
                                    }
                                }.start();
                                m_ProgressDialog = ProgressDialog.show(
                                        this,
                                        this.getResources().getString(R.string.PleaseWait),
                                        this.getResources().getString(R.string.LoadingData),
                                        true);
                                break;
                            }
                        }
                        return true;

                    case 30:
                        // The map shows the tasks currently visible in the adapter.
                        AppConfiguration.FilteredTasks = ((TaskAdapter) m_Adapter).getItems();
                        showOnMap();
                        return true;

                    case 31:
                        showNavigationOnWaze();
                        return true;

                    case 8:
                        EntryTypeToSend = ServerUpdater.eEntryType.TaskUnloading;
                        if (!hasFormToDisplay(EntryTypeToSend)) {
                            AppConfiguration.eRequireSendingFormOptions requireForm = AppConfiguration.RequireSendingFormOptions.get(EntryTypeToSend);
                            if ((requireForm != AppConfiguration.eRequireSendingFormOptions.Yes)
                                    && ((requireForm != AppConfiguration.eRequireSendingFormOptions.ByTaskType)
                                    || (!currTask.CheckTaskTypeFlags(256)))) {
                                navigateToForms = true;
                            } else {
                                setExtInfoGuids = true;
                            }
                        }
                        break;
                    case 7:
                        EntryTypeToSend = ServerUpdater.eEntryType.EndTask;
                        if (!hasFormToDisplay(EntryTypeToSend)) {
                            AppConfiguration.eRequireSendingFormOptions requireForm = AppConfiguration.RequireSendingFormOptions.get(EntryTypeToSend);
                            if ((requireForm != AppConfiguration.eRequireSendingFormOptions.Yes)
                                    && ((requireForm != AppConfiguration.eRequireSendingFormOptions.ByTaskType)
                                    || (!currTask.CheckTaskTypeFlags(256)))) {
                                navigateToForms = true;
                            } else {
                                setExtInfoGuids = true;
                            }
                        }
                        break;
                    case 9:
                        EntryTypeToSend = ServerUpdater.eEntryType.RescheduleTaskRequest;
                        if (!hasFormToDisplay(EntryTypeToSend)) {
                            AppConfiguration.eRequireSendingFormOptions requireForm = AppConfiguration.RequireSendingFormOptions.get(EntryTypeToSend);
                            if ((requireForm != AppConfiguration.eRequireSendingFormOptions.Yes)
                                    && ((requireForm != AppConfiguration.eRequireSendingFormOptions.ByTaskType)
                                    || (!AppConfiguration.SelectedTask.CheckTaskTypeFlags(256)))) {
                                navigateToForms = true;
                            } else {
                                setExtInfoGuids = true;
                            }
                        }
                        break;
                    case 10:
                        EntryTypeToSend = ServerUpdater.eEntryType.CloseTask;
                        if (!hasFormToDisplay(EntryTypeToSend)) {
                            AppConfiguration.eRequireSendingFormOptions requireForm = AppConfiguration.RequireSendingFormOptions.get(EntryTypeToSend);
                            if ((requireForm != AppConfiguration.eRequireSendingFormOptions.Yes)
                                    && ((requireForm != AppConfiguration.eRequireSendingFormOptions.ByTaskType)
                                    || (!currTask.CheckTaskTypeFlags(256)))) {
                                navigateToForms = true;
                            } else {
                                setExtInfoGuids = true;
                            }
                        }
                        break;
                    case 11:
                        EntryTypeToSend = ServerUpdater.eEntryType.EndAndCloseTask;
                        if (!hasFormToDisplay(EntryTypeToSend)) {
                            // End-and-close checks the End and Close settings together. It sends
                            // directly only when neither of them requires a form.
                            AppConfiguration.eRequireSendingFormOptions requireFormEnd = AppConfiguration.RequireSendingFormOptions.get(ServerUpdater.eEntryType.EndTask);
                            AppConfiguration.eRequireSendingFormOptions requireFormClose = AppConfiguration.RequireSendingFormOptions.get(ServerUpdater.eEntryType.CloseTask);
                            if ((requireFormEnd != AppConfiguration.eRequireSendingFormOptions.Yes)
                                    && (requireFormClose != AppConfiguration.eRequireSendingFormOptions.Yes)
                                    && ((requireFormEnd != AppConfiguration.eRequireSendingFormOptions.ByTaskType) || (!currTask.CheckTaskTypeFlags(256)))
                                    && ((requireFormClose != AppConfiguration.eRequireSendingFormOptions.ByTaskType) || (!currTask.CheckTaskTypeFlags(256)))) {
                                navigateToForms = true;
                            } else {
                                setExtInfoGuids = true;
                            }
                        }
                        break;
                    case 13:
                        EntryTypeToSend = ServerUpdater.eEntryType.Custom1;
                        if (!hasFormToDisplay(EntryTypeToSend)) {
                            AppConfiguration.eRequireSendingFormOptions requireForm = AppConfiguration.RequireSendingFormOptions.get(EntryTypeToSend);
                            if ((requireForm != AppConfiguration.eRequireSendingFormOptions.Yes)
                                    && ((requireForm != AppConfiguration.eRequireSendingFormOptions.ByTaskType)
                                    || (!AppConfiguration.SelectedTask.CheckTaskTypeFlags(256)))) {
                                navigateToForms = true;
                            } else {
                                setExtInfoGuids = true;
                            }
                        }
                        break;
                    case 14:
                        EntryTypeToSend = ServerUpdater.eEntryType.Custom2;
                        if (!hasFormToDisplay(EntryTypeToSend)) {
                            AppConfiguration.eRequireSendingFormOptions requireForm = AppConfiguration.RequireSendingFormOptions.get(EntryTypeToSend);
                            if ((requireForm != AppConfiguration.eRequireSendingFormOptions.Yes)
                                    && ((requireForm != AppConfiguration.eRequireSendingFormOptions.ByTaskType)
                                    || (!AppConfiguration.SelectedTask.CheckTaskTypeFlags(256)))) {
                                navigateToForms = true;
                            } else {
                                setExtInfoGuids = true;
                            }
                        }
                        break;
                    case 15:
                        EntryTypeToSend = ServerUpdater.eEntryType.Custom3;
                        if (!hasFormToDisplay(EntryTypeToSend)) {
                            AppConfiguration.eRequireSendingFormOptions requireForm = AppConfiguration.RequireSendingFormOptions.get(EntryTypeToSend);
                            if ((requireForm != AppConfiguration.eRequireSendingFormOptions.Yes)
                                    && ((requireForm != AppConfiguration.eRequireSendingFormOptions.ByTaskType)
                                    || (!AppConfiguration.SelectedTask.CheckTaskTypeFlags(256)))) {
                                navigateToForms = true;
                            } else {
                                setExtInfoGuids = true;
                            }
                        }
                        break;
                    case 16:
                        EntryTypeToSend = ServerUpdater.eEntryType.Custom4;
                        if (!hasFormToDisplay(EntryTypeToSend)) {
                            AppConfiguration.eRequireSendingFormOptions requireForm = AppConfiguration.RequireSendingFormOptions.get(EntryTypeToSend);
                            if ((requireForm != AppConfiguration.eRequireSendingFormOptions.Yes)
                                    && ((requireForm != AppConfiguration.eRequireSendingFormOptions.ByTaskType)
                                    || (!AppConfiguration.SelectedTask.CheckTaskTypeFlags(256)))) {
                                navigateToForms = true;
                            } else {
                                setExtInfoGuids = true;
                            }
                        }
                        break;
                    case 17:
                        EntryTypeToSend = ServerUpdater.eEntryType.DeclineTask;
                        if (!hasFormToDisplay(EntryTypeToSend)) {
                            AppConfiguration.eRequireSendingFormOptions requireForm = AppConfiguration.RequireSendingFormOptions.get(EntryTypeToSend);
                            if ((requireForm != AppConfiguration.eRequireSendingFormOptions.Yes)
                                    && ((requireForm != AppConfiguration.eRequireSendingFormOptions.ByTaskType)
                                    || (!currTask.CheckTaskTypeFlags(256)))) {
                                navigateToForms = true;
                            } else {
                                setExtInfoGuids = true;
                            }
                        }
                        break;

                    case 19:
                        // Reassign to another employee starts by fetching the employee list. The
                        // picker then returns with request code 7.
                        TaskToReport.init(currTask.getTaskGuid(), currTask.getGUID(), currTask.getEmployeeName(),
                                currTask.getName(), EntryTypeToSend, currTask.getCategoryCode(), currTask.getCategoryGuid());
                        new Thread() {
                            public void run() {
                                isSuccessfullySent = ServerUpdater.SendReport(ServerUpdater.eEntryType.RequestEMPList,
                                        "", 0, false, true, true);
                                m_Handler.post(m_UpdateUIAfterDownloadEmployeeList);
                            }
                        }.start();
                        m_ProgressDialog = ProgressDialog.show(
                                this,
                                this.getResources().getString(R.string.PleaseWait),
                                this.getResources().getString(R.string.LoadingData),
                                true);
                        return true;
                    case 1:
                        showInformationOnNewIntent();
                        return true;
                }
                // Re-initialised with the chosen entry type. From here on, sendTaskToServer and
                // updateUI read TaskToReport.EntryType.
                TaskToReport.init(currTask.getTaskGuid(), currTask.getGUID(), currTask.getEmployeeName(),
                        currTask.getName(), EntryTypeToSend, currTask.getCategoryCode(), currTask.getCategoryGuid());
                if (navigateToForms) {
                    if (setExtInfoGuids) {
                        showFormIsRequiredAlertDialog();
                    } else {
                        // The distance check applies only when the task radius is above 0, and
                        // only to arrived, start, unloading, end, close and end-and-close entries.
                        if ((currTask.getMaximalRadiusForEntriesKM() > 0)
                                && (TaskToReport.EntryType != ServerUpdater.eEntryType.ConfirmTask)
                                && (TaskToReport.EntryType != ServerUpdater.eEntryType.TaskLoading)
                                && (TaskToReport.EntryType != ServerUpdater.eEntryType.DeclineTask)
                                && (TaskToReport.EntryType != ServerUpdater.eEntryType.RescheduleTaskRequest)
                                && (TaskToReport.EntryType != ServerUpdater.eEntryType.TaskNotDone)
                                && (TaskToReport.EntryType != ServerUpdater.eEntryType.Custom1)
                                && (TaskToReport.EntryType != ServerUpdater.eEntryType.Custom2)
                                && (TaskToReport.EntryType != ServerUpdater.eEntryType.Custom3)
                                && (TaskToReport.EntryType != ServerUpdater.eEntryType.Custom4)
                                && (TaskToReport.EntryType != ServerUpdater.eEntryType.EnRouteToTask)) {
                            // The check needs the device location. A task without its own location
                            // shows the task-has-no-location alert.
                            if ((LocationMngr.isLocationEnabled()) && (LocationMngr.hasLocation())) {
                                if (!currTask.hasLocation()) {
                                    showLocationAlertDialog(true);
                                } else {
                                    // Haversine distance from the task (y as latitude, x as
                                    // longitude) to the device, compared with the task's maximal
                                    // radius. For example, with a radius of 0.5, a distance of
                                    // 0.734 is shown as 0.73. If task flag 1 is set this blocks
                                    // sending; otherwise a warning lets the user send anyway.
                                    double distance = Utils.calcHaversineDistance(
                                            currTask.getLocation().y, currTask.getLocation().x,
                                            LocationMngr.getLatitudeDouble(), LocationMngr.getLongitudeDouble());
                                    if (distance > currTask.getMaximalRadiusForEntriesKM()) {
                                        if (currTask.CheckFlag(1)) {
                                            showDistanceAlertDialog(currTask.getMaximalRadiusForEntriesKM(),
                                                    Utils.roundDecimalToXDigits(distance, 2));
                                        } else {
                                            showDistanceWarningAlertDialog(currTask.getMaximalRadiusForEntriesKM(),
                                                    Utils.roundDecimalToXDigits(distance, 2));
                                        }
                                    } else {
                                        checkLocationRequirementsAndSend();
                                    }
                                }
                            } else {
                                showLocationAlertDialog(false);
                            }
                        } else {
                            checkLocationRequirementsAndSend();
                        }
                    }
                } else if (!hasFormToDisplay(EntryTypeToSend)) {
                    showFormIsRequiredAlertDialog();
                } else {
                    // Without the extension requirement or task flag 32, a close on a task the
                    // user may report opens TaskReportActivity as a CloseTask. Otherwise a linked
                    // form opens the forms list, or else the report screen opens. Every branch
                    // uses request code 9, which refilters on return.
                    if ((!AppConfiguration.MobileAppRequiresOTExtension)
                            && (!AppConfiguration.SelectedTask.CheckFlag(32))) {
                        if ((EntryTypeToSend == ServerUpdater.eEntryType.CloseTask)
                                && ((AppConfiguration.CheckPermission3(16384)) || (AppConfiguration.SelectedTask.CheckTaskTypeFlags(16)))) {
                            if (m_EditText != null) {
                                m_EditText.setText("");
                            }

                            TaskToReport.init(AppConfiguration.SelectedTask.getTaskGuid(),
                                    AppConfiguration.SelectedTask.getGUID(),
                                    AppConfiguration.SelectedTask.getEmployeeName(),
                                    AppConfiguration.SelectedTask.getName(),
                                    ServerUpdater.eEntryType.CloseTask,
                                    AppConfiguration.SelectedTask.getCategoryCode(),
                                    AppConfiguration.SelectedTask.getCategoryGuid());
                            Intent intent = new Intent(this, TaskReportActivity.class);
                            startActivityForResult(intent, 9);
                        } else {
                            if (hasFormToDisplay(EntryTypeToSend)) {
                                Intent intent = new Intent(TripleListActivity.this, FormsListActivity.class);
                                intent.putExtra("IsTaskEntry", true);
                                intent.putExtra("TaskNumber", currTask.getGUID());
                                intent.putExtra("TaskGuid", AppConfiguration.SelectedTask.getTaskGuid());
                                intent.putExtra("TaskCategoryGuid", currTask.getCategoryGuid());
                                intent.putExtra("CustomerName", currTask.getCustomerName());
                                intent.putExtra("CustomerGuid", currTask.getCustomerPoiGuid());
                                startActivityForResult(intent, 9);
                            } else {
                                Intent intent = new Intent(this, TaskReportActivity.class);
                                intent.putExtra("CustomerGuid", currTask.getCustomerPoiGuid());
                                startActivityForResult(intent, 9);
                            }
                        }
                    } else {
                        Intent intent = new Intent(this, TaskReportActivity.class);
                        intent.putExtra("CustomerGuid", currTask.getCustomerPoiGuid());
                        startActivityForResult(intent, 9);
                    }
                }
                break;

            case MD:
                // Device items: edit, map, navigation or information for the pressed device.
                info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();

                AppConfiguration.SelectedMD = (MobileDevice) m_Adapter.getItem(info.position);
                switch (item.getItemId()) {
                    case 24:
                        showEditScreen();
                        return true;
                    case 30:
                        showOnMap();
                        return true;

                    case 31:
                        showNavigationOnWaze();
                        return true;

                    case 1:
                        showInformationOnNewIntent();
                        return true;
                }
                break;
            case PoisOrders:
            case PoisAttendnace:
            case PoisForm:
            case PoisFormCustomer:
            case PoisTaskAdd:
            case PoisFormDistributionCenter:
            case PoisRouteOptimizationDeparturePOI:
            case PoisRouteOptimizationArrivalPOI:
                // Any context item on a picker list opens the customer details for the POI stored
                // by onCreateContextMenu.
                Intent intent = new Intent(this, TableActivity.class);
                intent.putExtra("ObjectType", "CustomerDetails");
                startActivity(intent);
                break;
            case POIs:
                switch (item.getItemId()) {
                    case 30:
                        showOnMap();
                        return true;
                    case 1:
                        showInformationOnNewIntent();
                        return true;

                }
                break;
            case TasksUnassigned:
            case TasksOthers:
                switch (item.getItemId()) {
                    case 1:
                        showInformationOnNewIntent();
                        return true;

                    case 29:
                        // Reassign-to-me re-reads the pressed row, sets TaskToReport to
                        // ReassignTask for it, and asks for confirmation.
                        info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();

                        Task selectedTask = (Task) m_Adapter.getItem(info.position);
                        TaskToReport.init(selectedTask.getTaskGuid(), selectedTask.getGUID(), selectedTask.getEmployeeName(),
                                selectedTask.getName(), ServerUpdater.eEntryType.ReassignTask, selectedTask.getCategoryCode(), selectedTask.getCategoryGuid());

                        showReassignTaskQuestionDialog();
                        return true;

                    case 19:
                        info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();

                        selectedTask = (Task) m_Adapter.getItem(info.position);
                        TaskToReport.init(selectedTask.getTaskGuid(), selectedTask.getGUID(), selectedTask.getEmployeeName(),
                                selectedTask.getName(), ServerUpdater.eEntryType.ConfirmTask, selectedTask.getCategoryCode(), selectedTask.getCategoryGuid());

                        // Reassign for others' and unassigned tasks first downloads the employee
                        // list, then opens the picker with request code 7.
                        new Thread() {
                            public void run() {
                                isSuccessfullySent = ServerUpdater.SendReport(ServerUpdater.eEntryType.RequestEMPList,
                                        "", 0, false, true, true);
                                m_Handler.post(m_UpdateUIAfterDownloadEmployeeList);
                            }
                        }.start();
                        m_ProgressDialog = ProgressDialog.show(
                                this,
                                this.getResources().getString(R.string.PleaseWait),
                                this.getResources().getString(R.string.LoadingData),
                                true);
                        return true;
                }
                break;
            default:
                break;
        }
        // Returns true even for ids not handled, so the event never reaches the base class.
        return true;
    }

	// Display an AlertDialog for reassign task to the current user
	private void showReassignTaskQuestionDialog()
	{
		// The question names TaskToReport.TaskNum, so callers must init TaskToReport first. OK
		// sends the reassignment with the normal UI update.
		AlertDialog alertDialog2 = new AlertDialog.Builder(
				TripleListActivity.this).create();
		alertDialog2.setTitle(getString(R.string.Attention));
		alertDialog2.setMessage(String.format(
				getString(R.string.ReassignTaskToMeQuestion),
				TaskToReport.TaskNum));
		if (Utils.isXLargeScreen())
			alertDialog2.setIcon(R.drawable.help_32);
		else
			alertDialog2.setIcon(R.drawable.help);
		alertDialog2.setButton(getString(R.string.OK),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						sendReassignTaskOnNewThread(false);
					}
				});
		alertDialog2.setButton2(getString(R.string.Cancel),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
					}
				});

		alertDialog2.show();
	}

	// Reassigns TaskToReport.TaskNum to the current employee. Protocol 12 and above queues it in
	// the outbox, lets the sync service deliver it, and counts that as success; older servers get
	// a direct report. isAfterPullTask decides which runnable handles the result.
	private void sendReassignTaskOnNewThread(final boolean isAfterPullTask)
	{
		Thread thread = new Thread()
		{
			public void run()
			{
				if (AppConfiguration.ServerProtocol >= 12)
				{
					String str = null;

					String curDate = ServerUpdater.SDF.format(new Date());
					// The row is inserted first to obtain its ID, then filled with the XML and
					// marked ready through updateOutboxRowToReady.
					long status = AppConfiguration.DB.insertOutboxRow(
							"", "", "", "",
							(TaskToReport.TaskNum == null ? "" : TaskToReport.TaskNum),
							curDate,
							ServerUpdater.eEntryType.ReassignTask,
							AppConfiguration.EmployeeGuid);

					str = CreateReassignTaskXMLToSend();

					AppConfiguration.DB.updateOutboxRowToReady(str, status);

					// run the sync service to handle the server communication
					ServerUpdater.runSyncService();
					isSuccessfullySent = true;

				} else
				{
					isSuccessfullySent = ServerUpdater.SendReport(
							ServerUpdater.eEntryType.ReassignTask,
							CreateReassignTaskXMLToSend(), 0, true, false, true);
				}

				// After the network action is done, we will post a message to
				// the main thread to make appropriate changes.
				m_Handler.post((isAfterPullTask ? m_UpdateUIAfterPullTaskFromServer
						: m_UpdateUI));

			}
		};
		thread.start();

		// The pull flow already shows a progress dialog, so a second one opens only when none is
		// showing.
		if (m_ProgressDialog == null || !m_ProgressDialog.isShowing())
		{
			// Open the progress dialog.
			try
			{
				m_ProgressDialog = ProgressDialog.show(TripleListActivity.this,
						getResources().getString(R.string.PleaseWait),
						getResources().getString(R.string.SendingData), true);
			} catch (Exception ex)
			{
				Log.e("Reassign!!!", ex.toString());
			}
		}

	}

	// Example: TaskNum 1234 and employee GUID e1 give
	// "<TaskNum>1234</TaskNum><NewEmployeeGuid>e1</NewEmployeeGuid>". Both values are inserted as
	// they are.
	private String CreateReassignTaskXMLToSend()
	{
		StringBuffer sb = new StringBuffer();
		sb.append("<TaskNum>");
		sb.append(TaskToReport.TaskNum);
		sb.append("</TaskNum>");
		sb.append("<NewEmployeeGuid>");
		sb.append(AppConfiguration.EmployeeGuid);
		sb.append("</NewEmployeeGuid>");

		return sb.toString();
	}

	// Last gate before a task entry is sent. Permission2 bit 256 makes a location mandatory,
	// offering location settings when it is off. Otherwise bit 16777216 asks before sending
	// without a location. Otherwise SendTaskWarn asks for confirmation, and if none of these apply
	// the entry is sent at once.
	private void checkLocationRequirementsAndSend()
	{
		if (AppConfiguration.CheckPermission2(256))
		{
			if (LocationMngr.isLocationEnabled())
			{
				if (!LocationMngr.hasLocation())
					showLocationAlertDialog(false);
				else
					sendTaskToServer();
			} else
				showLocationNeedsToBeEnabledAlertDialog();
		} else if (AppConfiguration
				.CheckPermission2(16777216)
				&& (!LocationMngr.isLocationEnabled() || !LocationMngr
						.hasLocation()))
		{
			// Ask the user "Are You Sure Sending.." (if no location)
			showNoLocationWarningAlertDialog();
		} else if (AppConfiguration.SendTaskWarn)
			showAreYouSureYouWantToSendTheReportAlertDialog();
		else
			sendTaskToServer();
	}

	// Computes the task command ids for the context menu in stages. It adds the base commands for
	// the status and protocol, removes commands the user lacks permission for, and optionally cuts
	// the list to its first entry. It then adds close, not-done, decline and reschedule, and
	// finally removes the end commands for three category codes.
	private ArrayList<Integer> getValidCommands(Task selectedTask)
	{
		ArrayList<Integer> validCommands = new ArrayList<>();

		// With permission3 bit 128, only the first task in AppConfiguration.Tasks can be acted on.
		// Every other task gets an empty list, and so no command items.
		if (AppConfiguration.CheckPermission3(128)
				&& AppConfiguration.Tasks != null)
		{
			if (!AppConfiguration.Tasks.get(0).getTaskGuid().equals(selectedTask.getTaskGuid()))
				return validCommands;
		}

		fillWithValidCommands(selectedTask, validCommands);

		removeCommandsAccordingToPermissions(validCommands);

		// Permission2 bit 8 cuts the list to its first entry, the next step for the status. For
		// example, an Arrived task on protocol 13 first gets [6, 8, 7, 10, 13, 14, 15, 16] and,
		// with all permissions, keeps only 6 (start).
		if (AppConfiguration.CheckPermission2(8))
		{
			removeAllCommandsExceptFirst(validCommands);
		}


		// Runs after the cut, so close, not-done, decline and reschedule can still appear next to
		// the single next-step command.
		addCloseAndNotDoneCommands(selectedTask, validCommands);

		if (selectedTask.getCategoryCode() != null)
		{
			boolean isFromCategoryCode = false;
			// Tasks with these three category codes never offer end (7) or end-and-close (11).
			isFromCategoryCode = selectedTask.getCategoryCode().equals("OTIS_911");
			isFromCategoryCode |= selectedTask.getCategoryCode().equals("OTIS_190");

			isFromCategoryCode |= (selectedTask.getCategoryCode().equals("OTIS_193"));
			if (isFromCategoryCode)
			{
				validCommands.remove(Integer.valueOf(7));
				validCommands.remove(Integer.valueOf(11));
			}
		}


		return validCommands;

	}

	// Adds the base command ids for the task status. Protocol 13 and above knows the full step
	// list, while older protocols know only confirm, start, end and close. With permission2 bit 8
	// only the current step and the later ones are added; otherwise every step is offered, with
	// confirm only for new or SMS-sent tasks.
	private void fillWithValidCommands(Task selectedTask, ArrayList<Integer> validCommands)
	{
		if (AppConfiguration.ServerProtocol >= 13)
		{
			if (AppConfiguration
					.CheckPermission2(8))
			{
				// Each status falls through to the commands of the following statuses
				switch (selectedTask.getStatus())
				{
					// Example: a Loading task adds 4, 5, 6, 8, 7, 10 and 13 to 16. Statuses not
					// listed here add nothing.
					case NewTask:
					case SMSSent:
						validCommands.add(2);
					case Acknowledged:
					case Suspended:
						validCommands.add(3);
					case Loading:
						validCommands.add(4);
					case EnRoute:
						validCommands.add(5);
					case Arrived:
						validCommands.add(6);
					case InProgress:
						validCommands.add(8);
					case Unloading:
						validCommands
								.add(7);
						validCommands.add(10);
						validCommands
								.add(13);
						validCommands
								.add(14);
						validCommands
								.add(15);
						validCommands
								.add(16);
						break;
				}
			} else
			{
				// Add All commands
				switch (selectedTask.getStatus())
				{
					case NewTask:
					case SMSSent:
						validCommands.add(2);

				}

				validCommands.add(3);
				validCommands.add(4);
				validCommands.add(5);
				validCommands.add(6);
				validCommands.add(8);
				validCommands.add(7);
				validCommands.add(10);
				validCommands.add(13);
				validCommands.add(14);
				validCommands.add(15);
				validCommands.add(16);
			}

			// Not available while the task is Suspended
			if (selectedTask.getStatus().equals(
					Task.eTaskStatus.Suspended))
			{
				validCommands.remove(Integer.valueOf(7));
				validCommands.remove(Integer.valueOf(10));
			}

		} else if (AppConfiguration
				.CheckPermission2(8))
		{
			// Older protocol in step mode: New or SMS-sent gives 2, 6, 7, 10; Acknowledged gives
			// 6, 7, 10; InProgress gives 7, 10.
			switch (selectedTask.getStatus())
			{
				case NewTask:
				case SMSSent:
					validCommands.add(2);
				case Acknowledged:
					validCommands.add(6);
				case InProgress:
					validCommands.add(7);
					validCommands.add(10);
					break;
			}
		} else
		{
			switch (selectedTask.getStatus())
			{
				case NewTask:
				case SMSSent:
					validCommands.add(2);
			}
			validCommands.add(6);
			validCommands.add(7);
			validCommands.add(10);
		}

	}

	// Each command id stays only when its permission bit is set; for example, without permission
	// bit 8, confirm (2) is removed. With permission2 bit 16, if another task is in progress or en
	// route, every step command except confirm is removed, so a second task cannot be moved
	// forward.
	private void removeCommandsAccordingToPermissions(
			ArrayList<Integer> validCommands)
	{
		if (!AppConfiguration.CheckPermission(8))
			validCommands.remove(Integer
					.valueOf(2));

		if (!AppConfiguration
				.CheckPermission3(32))
			validCommands.remove(Integer
					.valueOf(3));

		if (!AppConfiguration
				.CheckPermission2(1073741824))
			validCommands.remove(Integer
					.valueOf(4));

		if (!AppConfiguration
				.CheckPermission4(8388608L))
			validCommands.remove(Integer
					.valueOf(13));

		if (!AppConfiguration
				.CheckPermission4(16777216L))
			validCommands.remove(Integer
					.valueOf(14));

		if (!AppConfiguration
				.CheckPermission4(67108864L))
			validCommands.remove(Integer
					.valueOf(15));

		if (!AppConfiguration
				.CheckPermission4(134217728L))
			validCommands.remove(Integer
					.valueOf(16));

		if (!AppConfiguration
				.CheckPermission3(2097152))
			validCommands.remove(Integer
					.valueOf(5));

		if (!AppConfiguration
				.CheckPermission(16))
			validCommands.remove(Integer
					.valueOf(6));

		if (!AppConfiguration
				.CheckPermission3(64))
			validCommands.remove(Integer
					.valueOf(8));

		if (!AppConfiguration
				.CheckPermission(32))
			validCommands.remove(Integer
					.valueOf(7));

		if (!AppConfiguration
				.CheckPermission(64))
			validCommands.remove(Integer
					.valueOf(10));

		if (AppConfiguration
				.CheckPermission2(16))
		{
			if (isOtherTaskInProgress())
			{
				validCommands.remove(Integer
						.valueOf(3));
				validCommands.remove(Integer
						.valueOf(4));
				validCommands.remove(Integer
						.valueOf(13));
				validCommands.remove(Integer
						.valueOf(14));
				validCommands.remove(Integer
						.valueOf(15));
				validCommands.remove(Integer
						.valueOf(16));
				validCommands.remove(Integer
						.valueOf(5));
				validCommands.remove(Integer
						.valueOf(6));
				validCommands.remove(Integer
						.valueOf(8));
				validCommands.remove(Integer
						.valueOf(7));
				validCommands.remove(Integer
						.valueOf(10));
			}
		}

	}

	// Removes entries from the end down to index 1, so [3, 4, 5] becomes [3]. An empty list stays
	// empty.
	private void removeAllCommandsExceptFirst(ArrayList<Integer> validCommands)
	{
		for (int icount = validCommands.size() - 1; icount > 0; icount--)
		{
			validCommands.remove(icount);
		}
	}

	// Adds the commands offered next to the step commands.
	private void addCloseAndNotDoneCommands(Task selectedTask,
			ArrayList<Integer> validCommands)
	{


		// Protocol 13 and above: close (10) is added for suspended or in-progress tasks when
		// permission bit 64 allows it and either no other task is active or the single-active-task
		// rule (permission2 bit 16) is off. contains() prevents a duplicate.
		if (AppConfiguration.ServerProtocol >= 13)
		{
			if (selectedTask.getStatus().equals(
					Task.eTaskStatus.Suspended)
					|| selectedTask.getStatus().equals(
					Task.eTaskStatus.InProgress))
			{
				if (AppConfiguration
						.CheckPermission(64))
				{
					if (!isOtherTaskInProgress()
							|| !AppConfiguration.CheckPermission2(16))
					{
						if (!validCommands
								.contains(10))
							validCommands
									.add(10);
					}
				}
			}

		} else
		{
			// Older protocols: an in-progress task's list is replaced by start, end and close,
			// each subject to its own permission.
			if (selectedTask.getStatus().equals(
					Task.eTaskStatus.InProgress))
			{
				validCommands.clear();

				if (AppConfiguration
						.CheckPermission(16))
					validCommands.add(6);
				if (AppConfiguration
						.CheckPermission(32))
					validCommands
							.add(7);
				if (AppConfiguration
						.CheckPermission(64))
					validCommands
							.add(10);

			}

		}

		// End-and-close (11) appears only next to end (7), and it also needs the close permission.
		if (AppConfiguration.ShowEndAndCloseTask
				&& validCommands.contains(7))
			if (AppConfiguration
					.CheckPermission(64))
				validCommands.add(11);

		// Not-done (12), decline (17) and reschedule (9) depend only on their permission bits,
		// whatever the status.
		if (AppConfiguration
				.CheckPermission(128))
		{
			validCommands.add(12);
		}

		if (AppConfiguration
				.CheckPermission3(262144))
		{
			validCommands.add(17);
		}

		if (AppConfiguration
				.CheckPermission4(1L))
		{
			validCommands.add(9);
		}
	}

	// Returns true when any task form link for this entry type and/or TaskToReport.CategoryGuid
	// leads to a form that getFormWithoutPreDeleted returns. Links are gathered in four queries,
	// from type and category, to type only, to category only, to neither. TaskToReport must
	// already hold the task's category.
	private boolean hasFormToDisplay(ServerUpdater.eEntryType formFillType)
	{
		boolean res = false;

		ArrayList<FormLink> formsLinks = AppConfiguration.DB.getFormsLinks(
				FormLink.eType.Task, formFillType,
				TaskToReport.CategoryGuid);

		formsLinks.addAll(AppConfiguration.DB.getFormsLinks(
				FormLink.eType.Task, formFillType, null));

		formsLinks.addAll(AppConfiguration.DB.getFormsLinks(
				FormLink.eType.Task, null, TaskToReport.CategoryGuid));

		formsLinks.addAll(AppConfiguration.DB.getFormsLinks(
				FormLink.eType.Task, null, null));

		if (formsLinks.size() > 0)
		{

			// Permission2 bit 524288 is passed on as the show-pre-deleted flag.
			boolean showPreDeletedForms = AppConfiguration.CheckPermission2(524288);

			// Stop at the first link that has a form
			Form form = null;
			for (int i = 0; form == null && i < formsLinks.size(); i++)
			{
				form = AppConfiguration.DB.getFormWithoutPreDeleted(formsLinks.get(i).getFormGuid(), showPreDeletedForms);
			}

			if (form != null)
			{
				res = true;
			} else
			{
				res = false;
			}

		}

		return res;
	}



	// Returns true as soon as one form reachable from the task form-fill links, or from the
	// type-independent task links, has a category GUID. The form-fill item uses this to choose
	// between the grouped and the flat forms screen.
	private boolean isFormsHasCategories()
	{
		boolean res = false;

		ArrayList<Form> forms = null;

		ArrayList<FormLink> formsLinks = new ArrayList<>();

		formsLinks.addAll(AppConfiguration.DB.getFormsLinks(
				FormLink.eType.Task,
				ServerUpdater.eEntryType.TaskFormFill, null));

		formsLinks.addAll(AppConfiguration.DB.getFormsLinks(
				FormLink.eType.Task, null, null));

		if (formsLinks.size() > 0)
		{
			boolean showPreDeletedForms = AppConfiguration.CheckPermission2(524288);

			for (int i = 0; i < formsLinks.size(); i++)
			{
				forms = AppConfiguration.DB.getFormsWithoutPreDeletedAsArray(formsLinks, showPreDeletedForms);

				for (Form f : forms)
				{
					if (f.getCategoryGuid() != null)
					{
						return true;
					}
				}
			}
		}

		return res;
	}

	// Shown when no app handles the scan intent. OK opens the store page of the ZXing barcode
	// scanner app.
	private void showDownloadZXINGBarcodeScannerDialog()
	{
		AlertDialog alert = new AlertDialog.Builder(TripleListActivity.this)
				.create();
		alert.setMessage(getString(R.string.PleaseDownloadZXINGBarcodeScanner));
		if (Utils.isXLargeScreen())
			alert.setIcon(R.drawable.close_32);
		else
			alert.setIcon(R.drawable.close_64);

		alert.setButton(getString(R.string.OK),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						Intent intent = new Intent(Intent.ACTION_VIEW)
								.setData(Uri
										.parse("market://details?id=com.google.zxing.client.android"));
						startActivity(intent);

					}
				});

		alert.setButton2(getString(R.string.Cancel),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
					}
				});

		alert.show();

	}

	// Opens the extension activity by explicit component name. It passes the button title, the
	// employee number and the selected task's fields. Data1 to Data30 are sent as they are, and
	// Data5, Data4, Data1 and Data3 are sent again under four more keys.
	private void showOTExtension(String buttonTitle)
	{
		Intent intent = new Intent();
		intent.setComponent(new ComponentName("org.officecore.OTExtension",
				"org.officecore.OTExtension.MainActivity"));

		intent.putExtra("ButtonTitle", buttonTitle);

		intent.putExtra("EmployeeNumber", AppConfiguration.EmployeeNumber);
		intent.putExtra("TaskNumber", AppConfiguration.SelectedTask.getGUID());
		intent.putExtra("CustomerName",
				AppConfiguration.SelectedTask.getCustomerName());
		intent.putExtra("ContactName",
				AppConfiguration.SelectedTask.getContactName());
		intent.putExtra("TimeWindows",
				AppConfiguration.SelectedTask.getTimeWindows());
		intent.putExtra("Tel1",
				AppConfiguration.SelectedTask.getCoordinationPhone());
		intent.putExtra("Tel2",
				AppConfiguration.SelectedTask.getCoordinationPhone2());
		intent.putExtra("Data1", AppConfiguration.SelectedTask.getData1());
		intent.putExtra("Data2", AppConfiguration.SelectedTask.getData2());
		intent.putExtra("Data3", AppConfiguration.SelectedTask.getData3());
		intent.putExtra("Data4", AppConfiguration.SelectedTask.getData4());
		intent.putExtra("Data5", AppConfiguration.SelectedTask.getData5());
		intent.putExtra("Data6", AppConfiguration.SelectedTask.getData6());
		intent.putExtra("Data7", AppConfiguration.SelectedTask.getData7());
		intent.putExtra("Data8", AppConfiguration.SelectedTask.getData8());
		intent.putExtra("Data9", AppConfiguration.SelectedTask.getData9());
		intent.putExtra("Data10", AppConfiguration.SelectedTask.getData10());
		intent.putExtra("Data11", AppConfiguration.SelectedTask.getData11());
		intent.putExtra("Data12", AppConfiguration.SelectedTask.getData12());
		intent.putExtra("Data13", AppConfiguration.SelectedTask.getData13());
		intent.putExtra("Data14", AppConfiguration.SelectedTask.getData14());
		intent.putExtra("Data15", AppConfiguration.SelectedTask.getData15());
		intent.putExtra("Data16", AppConfiguration.SelectedTask.getData16());
		intent.putExtra("Data17", AppConfiguration.SelectedTask.getData17());
		intent.putExtra("Data18", AppConfiguration.SelectedTask.getData18());
		intent.putExtra("Data19", AppConfiguration.SelectedTask.getData19());
		intent.putExtra("Data20", AppConfiguration.SelectedTask.getData20());

		intent.putExtra("Data21", AppConfiguration.SelectedTask.getData21());
		intent.putExtra("Data22", AppConfiguration.SelectedTask.getData22());
		intent.putExtra("Data23", AppConfiguration.SelectedTask.getData23());
		intent.putExtra("Data24", AppConfiguration.SelectedTask.getData24());
		intent.putExtra("Data25", AppConfiguration.SelectedTask.getData25());
		intent.putExtra("Data26", AppConfiguration.SelectedTask.getData26());
		intent.putExtra("Data27", AppConfiguration.SelectedTask.getData27());
		intent.putExtra("Data28", AppConfiguration.SelectedTask.getData28());
		intent.putExtra("Data29", AppConfiguration.SelectedTask.getData29());
		intent.putExtra("Data30", AppConfiguration.SelectedTask.getData30());

		intent.putExtra("BuyDate", AppConfiguration.SelectedTask.getData5());
		intent.putExtra("SerialNumber",
				AppConfiguration.SelectedTask.getData4());

		intent.putExtra("KodDegemFamily",
				AppConfiguration.SelectedTask.getData1());
		intent.putExtra("KodDegem", AppConfiguration.SelectedTask.getData3());

		startActivity(intent);
	}


	// Returns true when any task other than AppConfiguration.SelectedTask, compared by GUID, is
	// InProgress or EnRoute. The list checked is AppConfiguration.Tasks on protocol 16 and above,
	// otherwise ObjectsParser's list. SelectedTask must be set.
	private boolean isOtherTaskInProgress()
	{
		boolean isOtherTask = false;
		ArrayList<Task> listOfTasks = null;
		if (AppConfiguration.ServerProtocol >= 16)
			listOfTasks = AppConfiguration.Tasks;
		else
			listOfTasks = ObjectsParser.getTasksList();

		for (Task t : listOfTasks)
		{
			if (!t.getGUID().equals(AppConfiguration.SelectedTask.getGUID()))
			{
				if (t.getStatus() == Task.eTaskStatus.InProgress
						|| t.getStatus() == Task.eTaskStatus.EnRoute)
					isOtherTask = true;
			}
		}
		return isOtherTask;
	}



	// Sends a ConfirmTask for the selected task in the background and does not wait for a result.
	// Protocol 12 and above queues it in the outbox and applies the busy-status rule for
	// confirmations; older protocols report directly. The task is marked Acknowledged with the
	// mailbox icon either way, and nothing is posted to the UI.
	private void sendTaskAckOnNewThread()
	{

		Thread thread = new Thread()
		{
			public void run()
			{
				if (AppConfiguration.ServerProtocol >= 12)
				{
					AppConfiguration.eBusyStatus newBusyStatus = AppConfiguration.BusyStatusRules.get(ServerUpdater.eEntryType.ConfirmTask);
					if (newBusyStatus != null)
					{
						AppConfiguration.BusyStatus = newBusyStatus;
					}

					// Add to Outbox and calculate the TaskXML
					String tempXML = null;

					String curDate = ServerUpdater.SDF.format(new Date());

					long status = AppConfiguration.DB.insertOutboxRow(
							AppConfiguration.SelectedTask.getTaskGuid(),
							"", "", "",
							(TaskToReport.TaskNum == null ? "" : TaskToReport.TaskNum),
							curDate,
							ServerUpdater.eEntryType.ConfirmTask,
							AppConfiguration.EmployeeGuid);

					tempXML = CreateTaskXMLAdditionnalInfoStringToSend();

					// The outbox row also stores three display rows built from the configured
					// tokens.
					AppConfiguration.DB.updateOutboxRowDisplayRows(tempXML, status,
							AppConfiguration.SelectedTask
									.getStringAccordingToToken(AppConfiguration.TaskEntryDisplayRow1),
							AppConfiguration.SelectedTask
									.getStringAccordingToToken(AppConfiguration.TaskEntryDisplayRow2),
							AppConfiguration.SelectedTask
									.getStringAccordingToToken(AppConfiguration.TaskEntryDisplayRow3));

					// run the sync service to handle the server communication
					ServerUpdater.runSyncService();
					isSuccessfullySent = true;

				} else
				{
					isSuccessfullySent = ServerUpdater.SendReport(
							ServerUpdater.eEntryType.ConfirmTask,
							CreateTaskXMLAdditionnalInfoStringToSend(), 0, true, false, true);
				}

				AppConfiguration.SelectedTask
						.setStatus(Task.eTaskStatus.Acknowledged);
				AppConfiguration.SelectedTask.setIcon(BitmapFactory
						.decodeResource(AppConfiguration.ApplicationContext
										.getResources(),
								R.drawable.mailbox_64));

			}
		};
		thread.start();

	}
	// Blocking variant: it has only OK, so the entry is not sent.
	private void showDistanceAlertDialog(double maxRadius, double distance)
	{
		AlertDialog alertDialog = new AlertDialog.Builder(TripleListActivity.this).create();
		alertDialog.setTitle(R.string.Attention);
		alertDialog.setMessage(String.format(getString(R.string.MaximalRadiusIsXAndYourDistanceIsY), maxRadius, distance));
		if (Utils.isXLargeScreen())
			alertDialog.setIcon(R.drawable.info_32);
		else
			alertDialog.setIcon(R.drawable.info);
		alertDialog.setButton(getString(R.string.OK), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which)
			{

			}
		});

		alertDialog.show();
	}

    // Warning variant: Send continues into checkLocationRequirementsAndSend, so the remaining
    // location and confirmation rules still apply.
    private void showDistanceWarningAlertDialog(double maxDistance, double distance)
    {
    	AlertDialog alertDialog = new AlertDialog.Builder(this).create();
		alertDialog.setTitle(R.string.Attention);
		alertDialog.setMessage(String.format(getString(R.string.MaximalRadiusIsXAndYourDistanceIsY), 
				maxDistance, distance));
		
		if (Utils.isXLargeScreen())
			alertDialog.setIcon(R.drawable.info_32);
		else
			alertDialog.setIcon(R.drawable.info);
		
		alertDialog.setButton(getString(R.string.Cancel), new DialogInterface.OnClickListener() 
		{
			   public void onClick(DialogInterface dialog, int which) 
			   {
			   }
		});
		alertDialog.setButton2(getString(R.string.Send), new DialogInterface.OnClickListener() 
		{
		   public void onClick(DialogInterface dialog, int which) 
		   {
			   checkLocationRequirementsAndSend();
		   }
		});
		
		alertDialog.show();
    }
    
    // hasDistanceValidation picks the message. True means the task itself has no location; false
    // means the device has none.
    private void showLocationAlertDialog(boolean hasDistanceValidation)
    {
    	AlertDialog alertDialog = new AlertDialog.Builder(this).create();
		alertDialog.setTitle(getString(R.string.Attention));
		alertDialog.setMessage(getString(hasDistanceValidation ? R.string.TaskHasNoLocation : R.string.NoLocation));	
		
		if (Utils.isXLargeScreen())
			alertDialog.setIcon(R.drawable.info_32);
		else
			alertDialog.setIcon(R.drawable.info);
		
		alertDialog.setButton(getString(R.string.OK), new DialogInterface.OnClickListener() 
		{
		   public void onClick(DialogInterface dialog, int which) 
		   {
		   }
		});
		
		alertDialog.show();
    }
    
    // Shown when an entry needs a form that is not available locally.
    private void showFormIsRequiredAlertDialog()
    {
    	AlertDialog alertDialog = new AlertDialog.Builder(this).create();
		alertDialog.setTitle(getString(R.string.Attention));
		alertDialog.setMessage(getString(R.string.FormIsRequiredPleaseRefresh));	
		
		if (Utils.isXLargeScreen())
			alertDialog.setIcon(R.drawable.info_32);
		else
			alertDialog.setIcon(R.drawable.info);
		
		alertDialog.setButton(getString(R.string.OK), new DialogInterface.OnClickListener() 
		{
		   public void onClick(DialogInterface dialog, int which) 
		   {
		   }
		});
		
		alertDialog.show();
    }
    
    // Yes opens the location settings without sending, so the user must choose the command again
    // afterwards. No explains that the entry cannot be sent.
    private void showLocationNeedsToBeEnabledAlertDialog()
    {
    	AlertDialog alertDialog = new AlertDialog.Builder(this).create();
		alertDialog.setTitle(getString(R.string.Attention));
		alertDialog.setMessage(getString(R.string.OfficeTrackNeedsLocation));
		
		if (Utils.isXLargeScreen())
			alertDialog.setIcon(R.drawable.help_32);
		else
			alertDialog.setIcon(R.drawable.help);
		
		alertDialog.setButton(getString(R.string.Yes), new DialogInterface.OnClickListener() 
		{
			   public void onClick(DialogInterface dialog, int which) 
			   {
				   TripleListActivity.this.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
			   }
		});
		alertDialog.setButton2(getString(R.string.No), new DialogInterface.OnClickListener() 
		{
		   public void onClick(DialogInterface dialog, int which) 
		   {
			   showYouCanNotSendTheEntryWithoutLocationAlertDialog();
		   }
		});
		
		alertDialog.show();
    }
    
    private void showYouCanNotSendTheEntryWithoutLocationAlertDialog()
    {
    	AlertDialog alertDialog = new AlertDialog.Builder(this).create();
		alertDialog.setTitle(getString(R.string.Attention));
		alertDialog.setMessage(getString(R.string.YouCanNotSendTheEntryWithoutLocation));
		
		if (Utils.isXLargeScreen())
			alertDialog.setIcon(R.drawable.info_32);
		else
			alertDialog.setIcon(R.drawable.info);
		
		alertDialog.setButton(getString(R.string.OK), new DialogInterface.OnClickListener() 
		{
			   public void onClick(DialogInterface dialog, int which) 
			   {
			   }
		});
		
		alertDialog.show();
    }
    
    // Yes sends the entry. No leaves it unsent.
    private void showAreYouSureYouWantToSendTheReportAlertDialog()
    {
    	AlertDialog alertDialog = new AlertDialog.Builder(this).create();
		alertDialog.setTitle(getString(R.string.Attention));
		alertDialog.setMessage(getString(R.string.AreYouSureYouWantToSendTheReport));
		
		if (Utils.isXLargeScreen())
			alertDialog.setIcon(R.drawable.help_32);
		else
			alertDialog.setIcon(R.drawable.help);
		
		alertDialog.setButton(getString(R.string.Yes), new DialogInterface.OnClickListener() 
		{
			   public void onClick(DialogInterface dialog, int which) 
			   {
				   sendTaskToServer();
			   }
		});
		alertDialog.setButton2(getString(R.string.No), new DialogInterface.OnClickListener() 
		{
		   public void onClick(DialogInterface dialog, int which) 
		   {
		   }
		});
		
		alertDialog.show();
    }
    
    // Yes sends the entry without location data. No leaves it unsent.
    private void showNoLocationWarningAlertDialog()
    {
    	AlertDialog alertDialog = new AlertDialog.Builder(this).create();
    	alertDialog.setTitle(getString(R.string.Attention));
		alertDialog.setMessage(getString(R.string.WouldYouLikeToSendTheReportWithoutLocationData));
		
		if (Utils.isXLargeScreen())
			alertDialog.setIcon(R.drawable.help_32);
		else
			alertDialog.setIcon(R.drawable.help);
		
		alertDialog.setButton(getString(R.string.Yes), new DialogInterface.OnClickListener() 
		{
			   public void onClick(DialogInterface dialog, int which) 
			   {
				   sendTaskToServer();
			   }
		});
		alertDialog.setButton2(getString(R.string.No), new DialogInterface.OnClickListener() 
		{
		   public void onClick(DialogInterface dialog, int which) 
		   {
		   }
		});
		
		alertDialog.show();
    }
    
    // Sends the entry described by TaskToReport for AppConfiguration.SelectedTask. Protocol 12 and
    // above applies the busy-status rule for the entry type, writes an outbox row with the XML and
    // three display rows, starts the sync service, and counts that as success. Older servers get a
    // direct report, and m_UpdateUI then shows the result.
    private void sendTaskToServer()
    {
      	Thread thread = new Thread()
      	{
						@Override
						public void run()
						{
							if (AppConfiguration.ServerProtocol>=12)
							{
								AppConfiguration.eBusyStatus busyStatus = AppConfiguration.BusyStatusRules.get(TaskToReport.EntryType);
								if (busyStatus!=null)
									AppConfiguration.BusyStatus=busyStatus;
								
								final String str = ServerUpdater.SDF.format(new Date());
							    final long currentOutboxRow = AppConfiguration.DB.insertOutboxRow(AppConfiguration.SelectedTask.getTaskGuid(), "", "", "",
							    		TaskToReport.TaskNum == null ? "" : TaskToReport.TaskNum,
							    		str, TaskToReport.EntryType,AppConfiguration.EmployeeGuid);
								AppConfiguration.DB.updateOutboxRowDisplayRows(CreateTaskXMLAdditionnalInfoStringToSend(),
										currentOutboxRow,
										AppConfiguration.SelectedTask.getStringAccordingToToken(AppConfiguration.TaskEntryDisplayRow1),
										AppConfiguration.SelectedTask.getStringAccordingToToken(AppConfiguration.TaskEntryDisplayRow2),
										AppConfiguration.SelectedTask.getStringAccordingToToken(AppConfiguration.TaskEntryDisplayRow3));
								ServerUpdater.runSyncService();
							    TripleListActivity.this.isSuccessfullySent = true;
							    
							}
							else
							{
								TripleListActivity.this.isSuccessfullySent = ServerUpdater.SendReport(TaskToReport.EntryType, 
									CreateTaskXMLAdditionnalInfoStringToSend(), 0, true, false, true);
							}
							
							m_Handler.post(m_UpdateUI);
						}
      	};
      	      	  	
		thread.start(); 
		// Set on the UI thread so that updateUI dismisses the dialog opened next.
		m_DisplayWaitPopup = true;
		m_ProgressDialog = ProgressDialog.show(this, getResources().getString(R.string.PleaseWait), 
						getResources().getString(R.string.SendingData), true);
    }
    
    // Example: TaskNum 1234 and TaskGuid g7 give
    // "<TaskNum>1234</TaskNum><TaskGuid>g7</TaskGuid><TemplateGUID></TemplateGUID><Info></Info>".
    private String CreateTaskXMLAdditionnalInfoStringToSend()
    {
    	StringBuffer sb = new StringBuffer();
    	sb.append("<TaskNum>").append(TaskToReport.TaskNum).append("</TaskNum>");
    	sb.append("<TaskGuid>").append(TaskToReport.TaskGuid).append("</TaskGuid>");
    	sb.append("<TemplateGUID>").append("</TemplateGUID>");
    	sb.append("<Info>").append("</Info>");
    	return sb.toString();
    }
    
    // Applies the result of a task entry or reassignment once the worker has finished. On the
    // Tasks list, a successful send turns the entry type into the task's new status, updates its
    // icon and storage, and refilters; a failure shows the connection dialog.
    private void updateUI()
    {
    	// The dialog is dismissed only when the flag is true. The timer refreshes set the flag to
    	// false.
    	if (m_DisplayWaitPopup)
			 		 m_ProgressDialog.dismiss();
			 		 
			 		 switch (m_ListType)
			 		 {
			 		 case Tasks:
			 			
			 			 if (isSuccessfullySent)
			 			 {
			 				// Turns the sent entry type into the status shown locally; for
			 				// example, ArrivedToTask becomes Arrived.
			 				Task.eTaskStatus newStatus = Task.eTaskStatus.None;
			 				switch (TaskToReport.EntryType)
			 				{
			 				case ConfirmTask:
			 					newStatus = Task.eTaskStatus.Acknowledged;
			 					break;
			 				case TaskLoading:
			 					newStatus = Task.eTaskStatus.Loading;
			 					break;
			 				case StartTask:
			 					newStatus = Task.eTaskStatus.InProgress;
			 					break;
			 				case EnRouteToTask:
			 					newStatus = Task.eTaskStatus.EnRoute;
			 					break;
			 				case Custom1:
			 					newStatus = Task.eTaskStatus.Custom1;
			 					break;
			 				case Custom2:
			 					newStatus = Task.eTaskStatus.Custom2;
			 					break;
			 				case Custom3:
			 					newStatus = Task.eTaskStatus.Custom3;
			 					break;
			 				case Custom4:
			 					newStatus = Task.eTaskStatus.Custom4;
			 					break;
			 				case ArrivedToTask:
			 					newStatus = Task.eTaskStatus.Arrived;
			 					break;
			 				case TaskUnloading:
			 					newStatus = Task.eTaskStatus.Unloading;
			 					break;
			 				case EndTask:
			 					// EndTask suspends the task on protocol 13 and above, while older
			 					// protocols keep it in progress.
			 					if (AppConfiguration.ServerProtocol>=13)
			 						newStatus = Task.eTaskStatus.Suspended;
			 					else
			 						newStatus = Task.eTaskStatus.InProgress;
			 					break;
			 				case EndAndCloseTask:
			 				case CloseTask:
			 					newStatus = Task.eTaskStatus.Closed;
			 					// older protocols: drop the finished task from the local tasks list
			 					if (AppConfiguration.ServerProtocol<18)
			 					{
			 						AppConfiguration.CompletedTasks.add(TaskToReport.TaskNum);
			 						ObjectsParser.removeTaskFromTasksList(TaskToReport.TaskNum);
			 					}
			 					break;
			 				case TaskNotDone:
			 					newStatus = Task.eTaskStatus.NotDone;
			 					// older protocols: drop the finished task from the local tasks list
			 					if (AppConfiguration.ServerProtocol<18)
			 					{
			 						AppConfiguration.CompletedTasks.add(TaskToReport.TaskNum);
			 						ObjectsParser.removeTaskFromTasksList(TaskToReport.TaskNum);
			 					}
			 					break;
			 				case DeclineTask:
			 					newStatus = Task.eTaskStatus.Declined;
			 					break;
			 				}

			 				AppConfiguration.SelectedTask.setStatus(newStatus);
			 				AppConfiguration.SelectedTask.setIcon(AppConfiguration.SelectedTask.getBitmapAccordingToStatus(newStatus));
			 				// Protocol 18 and above: statuses configured as Hide or Remove drop
			 				// the task from AppConfiguration.Tasks, and the new status is saved in
			 				// the task table.
			 				if (AppConfiguration.ServerProtocol>=18)
			 				{
				 				AppConfiguration.eDisplayInMobile edim = AppConfiguration.DisplayInMobileRules.get(newStatus);
				 				if (edim == AppConfiguration.eDisplayInMobile.Hide || edim == AppConfiguration.eDisplayInMobile.Remove)
				 				{
				 					AppConfiguration.Tasks.remove(AppConfiguration.SelectedTask);
				 				}
				 				AppConfiguration.DB.updateTaskStatusRow(AppConfiguration.SelectedTask.getTaskGuid(), AppConfiguration.SelectedTask.getTaskStatusAsInt());
			 				}
			 				filterTasks(true);
			 				// The toast says the entry will be sent later when offline, and soon
			 				// otherwise.
			 				showSuccessfullySentDialog();
			 			 }
			 			 else
			 			 {
			 				 showConnectionFailedDialog();
			 			 }
			 			 break;
			 		 case TasksOthers:
			 			 
			 			 if (isSuccessfullySent)
			 			 {
			 				 // Others' tasks: a successful reassignment to me removes the task
			 				 // from this list.
			 				 switch (TaskToReport.EntryType)
			 				 {
			 				 case ReassignTask:
			 					m_Adapter.remove(AppConfiguration.SelectedTask);
			 					m_Adapter.notifyDataSetChanged();
			 					break;
			 				 }
			 			 }
			 			 break;
			 			// After a successful send, the selected task leaves the shared tasks list
			 			// and the adapter. The tasks list opens only when either flag check passes.
			 			case TasksUnassigned:
							if (!isSuccessfullySent)
							{
								showConnectionFailedDialog();
								break;
							}
							ObjectsParser.getTasksList().remove(AppConfiguration.SelectedTask);
			 				m_Adapter.remove(AppConfiguration.SelectedTask);
			 				m_Adapter.notifyDataSetChanged();
							if (AppConfiguration.CheckPermission3(32768) || AppConfiguration.SelectedTask.CheckTaskTypeFlags(32))
							{
								showTasksList();
							}
							break;

			 		 }
    }

	// Opens the user's own task list as a new activity on top of this one, in the view type chosen
	// last.
	private void showTasksList()
	{
		try {
			Intent intent = null;
			// TasksView_Type must be 0 to 4. Any other value leaves intent null, and the exception
			// from putExtra is caught, so no screen opens.
			switch(AppConfiguration.TasksView_Type)
			{
				case AppConfiguration.TasksView_List:
					intent = new Intent(TripleListActivity.this, TripleListActivity.class);
					break;
				case AppConfiguration.TasksView_GroupByCustomer:
					intent = new Intent(TripleListActivity.this, TasksListGroupByCustomerActivity.class);
					intent.putExtra("GroupByType", "Customer");
					break;
				case AppConfiguration.TasksView_GroupByCategory:
					intent = new Intent(TripleListActivity.this, TasksListGroupByCustomerActivity.class);
					intent.putExtra("GroupByType", "Category");
					break;
				case AppConfiguration.TasksView_GroupByData:
					intent = new Intent(TripleListActivity.this, TasksListGroupByCustomerActivity.class);
					intent.putExtra("GroupByType", AppConfiguration.TaskViewGroupByData);
					break;
				case AppConfiguration.TasksView_GroupByWorkOrder:
					intent = new Intent(TripleListActivity.this, TasksListGroupByCustomerActivity.class);
					intent.putExtra("GroupByType", "WorkOrder");
					break;
			}
			intent.putExtra("ListType", "Tasks");
			startActivity(intent);
		}
		catch (Exception ex)
		{
		}
	}
    
    // Common end point for refreshes, searches and timer updates. It dismisses the wait dialog
    // when asked and reloads the adapter from the parser or the task source for the current list
    // type.
    private void updateUIAfterRefresh()
    {
    	// After a search the title is generic, although setItems below may set it again.
    	if (m_IsSearchCatalogItem)
    			setTitle(getResources().getString(R.string.CatalogItems));
    	if (m_DisplayWaitPopup)
		 {
			// Errors from dismiss, such as no dialog ever having been created, are ignored.
			try {
				m_ProgressDialog.dismiss();
			}
			catch (Exception e)
			{
			}
		 }
    	 switch (m_ListType)
		 {
		 case CatalogItemsTasks:
		 case CatalogItemsOrders:
		 case Catalog:
		 case Form:
		 case DynamicCatalogItem:
				((CatalogCategoriesItemsAdapter)m_Adapter).setItems(ObjectsParser.getCatalogCategoriesItems());
				((CatalogCategoriesItemsAdapter)m_Adapter).notifyDataSetChanged();
				
				if (m_ScrollToZeroPosition)
				{
					m_ScrollToZeroPosition = false;
					try{_listView.smoothScrollToPosition(0);} catch(Exception e) {}
				}
				
				// a search that found exactly one item opens it directly
				if (m_IsSearchCatalogItem)
				{
					ArrayList<ICatalogCategoryItem> items = ObjectsParser.getCatalogCategoriesItems();
					if (items.size() == 1)
					{
						boolean isAvailableForCustomers = false;
						if (m_ListType == eListType.CatalogItemsTasks)
							isAvailableForCustomers = true;
						AppConfiguration.SelectedCatalogItemToSend = new CatalogItemToSend((CatalogItem)items.get(0),
                                "", isAvailableForCustomers ? 1 : 0, 0, true, "", 0, 0, 0);
						
						openAddCatalogItemActivity();
					}
				}
				break;
		 case PoisRouteOptimizationDeparturePOI:
		 case PoisRouteOptimizationArrivalPOI:
			 case POIs:
			 case PoisFormDistributionCenter:
			 case PoisOrders:
		 case PoisAttendnace:
		 case PoisTaskAdd:
		 case PoisForm:
			 case PoisFormCustomer:
				 ((PoisAdapter)m_Adapter).setItems(ObjectsParser.getPOIList());
				 ((PoisAdapter)m_Adapter).notifyDataSetChanged();
			 break;
		 // Tasks are rebuilt by filterTasks, which keeps the date filter and the search text.
		 case Tasks:
			 filterTasks(true);
			 setTitleAccordingToFilter();
			 break;
		 case MD:
			 ((MDAdapter)m_Adapter).setItems(ObjectsParser.getMDList());
			 m_Adapter.notifyDataSetChanged();
			 setTitleAccordingToFilter();
			 break;
		 }
    }

	// Ends a pull-task request. It stops hardware scanning, leaves pull-scan mode, and then acts
	// on how many tasks the server returned into ObjectsParser's list.
	private void updateUIAfterPullTaskFromServer()
	{
		try {
			m_ProgressDialog.dismiss();
		}
		catch (Exception e)
		{
		}

		if (m_EMDKProxy != null)
		{
			if (isScanning) {
				_scanBarcodeForPullTasks = false;
				m_EMDKProxy.stopScan();
			}
		}
		else if (m_ScanManager!=null)
		{
			if (isScanning) {
				_scanBarcodeForPullTasks = false;
				stopEAScan();
				isScanning = false;
			}
		}

		// Zero tasks show a not-found toast with the searched text. One task is shown in this
		// list, filtered by that text. Several tasks open the unassigned list in assign-to-me-only
		// mode.
		int numberOfTasks = ObjectsParser.getTasksList().size();

		if (numberOfTasks == 0)
		{
			Toast.makeText(TripleListActivity.this, String.format(getString(R.string.TaskXNotFound), m_PullTaskSearchStr), Toast.LENGTH_LONG).show();
		}
		else if (numberOfTasks == 1)
		{
			filterTasks(true);

			// Setting the box text runs the task search watcher, so the list narrows to the pulled
			// task.
			m_EditText.setText(m_PullTaskSearchStr);
			m_Adapter.notifyDataSetChanged();
		}
		else
		{
			//open the unassigned tasks screen
			Intent intent = new Intent(TripleListActivity.this, TripleListActivity.class);
			intent.putExtra("ListType", "TasksUnassigned");
			intent.putExtra("IsUnassignedTasks", true);
			intent.putExtra("IsAssignToMeOnly", true);
			startActivity(intent);
		}
	}
     	 
    private void showSuccessfullySentDialog()
    {
    	String message = getString(AppConfiguration.IsOfflineMode ? R.string.EntryWillBeSentLater : R.string.EntryWillBeSentSoon);
		Toast.makeText(TripleListActivity.this, message, Toast.LENGTH_LONG).show();		
    }
      
    private void showConnectionFailedDialog()
    {
    	AlertDialog alertDialog = new AlertDialog.Builder(this).create();
    	alertDialog.setTitle(getString(R.string.ConnectionFailed));
    	if (Utils.isXLargeScreen())
	   		 alertDialog.setIcon(R.drawable.close_32);
	  	  else alertDialog.setIcon(R.drawable.close_64);
    	alertDialog.setButton(getString(R.string.OK), new DialogInterface.OnClickListener() {
    	   public void onClick(DialogInterface dialog, int which) 
    	   {
    	   }
    	});
    	alertDialog.show();
    }
    
    private void showCustomerNumIsEmptyDialog()
	  {
	    	AlertDialog alertDialog = new AlertDialog.Builder(this).create();
	    	alertDialog.setTitle(getString(R.string.Attention));
			alertDialog.setMessage(getString(R.string.CustomerNumIsEmpty));
			
			if (Utils.isXLargeScreen())
				 alertDialog.setIcon(R.drawable.info_32);
		  	  else alertDialog.setIcon(R.drawable.info);
			
			alertDialog.setButton(getString(R.string.OK), new DialogInterface.OnClickListener() {
			   public void onClick(DialogInterface dialog, int which) {			
			   }
			});
			alertDialog.show();
	  }
    
    private void showThereAreNoTasksForTodayDialog()
	  {
	    	AlertDialog alertDialog = new AlertDialog.Builder(this).create();
	    	alertDialog.setTitle(getString(R.string.Attention));
			alertDialog.setMessage(getString(R.string.ThereAreNoTasksForToday));
			
			if (Utils.isXLargeScreen())
				 alertDialog.setIcon(R.drawable.info_32);
		  	  else alertDialog.setIcon(R.drawable.info);
			
			alertDialog.setButton(getString(R.string.OK), new DialogInterface.OnClickListener() {
			   public void onClick(DialogInterface dialog, int which) {			
			   }
			});
			alertDialog.show();
	  }
    
    private void showDownloadWazeDialog()
    {
    	AlertDialog alertDialog = new AlertDialog.Builder(this).create();
    	alertDialog.setTitle(getString(R.string.YouHaveToDownloadWaze));
    	if (Utils.isXLargeScreen())
	   		 alertDialog.setIcon(R.drawable.close_32);
	  	  else alertDialog.setIcon(R.drawable.close_64);
    	alertDialog.setButton(getString(R.string.OK), new DialogInterface.OnClickListener() {
    	   public void onClick(DialogInterface dialog, int which) 
    	   {
    		   Intent openStoreIntent = new Intent(Intent.ACTION_VIEW).setData(Uri.parse("market://details?id=com.waze"));
    		   startActivity(openStoreIntent);
    	   }
    	});
    	alertDialog.setButton2(getString(R.string.Cancel), new DialogInterface.OnClickListener() {
    	   public void onClick(DialogInterface dialog, int which)
    	   {
    	   }
    	});
    	alertDialog.show();
    }

    ///region SubMenu actions

    private void showInformationOnNewIntent() {
        // Opens TableActivity for the selected object. The request code tells onActivityResult
        // what to do afterwards: 9 refilters tasks, 7 removes a reassigned unassigned task, 8
        // removes an others' task when asked, and 0 does nothing.
        Intent i = new Intent(this, TableActivity.class);
        int requestCode = 0;

        switch (m_ListType) {
            case MD: {
                i.putExtra("ObjectType", "MD");
                requestCode = 0;
                break;
            }
            case Tasks: {
                // Confirm task
                if (!ObjectsParser.isClosedAndNotDoneTasksList &&
                        AppConfiguration.CheckPermission(536870912)) {
                    if (AppConfiguration.SelectedTask.getStatus() == Task.eTaskStatus.NewTask ||
                            AppConfiguration.SelectedTask.getStatus() == Task.eTaskStatus.SMSSent) {
                        TaskToReport.init(AppConfiguration.SelectedTask.getTaskGuid(),
                                AppConfiguration.SelectedTask.getGUID(),
                                AppConfiguration.SelectedTask.getEmployeeName(),
                                AppConfiguration.SelectedTask.getName(),
                                ServerUpdater.eEntryType.ConfirmTask,
                                AppConfiguration.SelectedTask.getCategoryCode(),
                                AppConfiguration.SelectedTask.getCategoryGuid());
                        sendTaskAckOnNewThread();
                    }
                }

                i.putExtra("ObjectType", "Tasks");
                requestCode = 9;
                break;
            }
            case TasksUnassigned: {
                i.putExtra("ObjectType", "TasksUnassigned");
                if (m_IsAssignToMeOnly) {
                    i.putExtra("IsAssignToMeOnly", true);
                }

                requestCode = 7;
                break;
            }
            case TasksOthers: {
                i.putExtra("ObjectType", "TasksOthers");
                requestCode = 8;
                break;
            }
            // POIs also use request code 0.
            case POIs: {
                i.putExtra("ObjectType", "CustomerDetails");
                break;
            }
        }

        startActivityForResult(i, requestCode);
    }

    private void showEmployeesList() {
        // Dismisses the request's dialog and opens the employee picker. Its RESULT_OK comes back
        // with request code 7.
        m_ProgressDialog.dismiss();

        Intent i = new Intent(this, SimpleListActivity.class);
        i.putExtra("ObjectType", "Employees");
        startActivityForResult(i, 7);
    }

    private void showCustomerVisitsList() {
        m_ProgressDialog.dismiss();

        Intent i = new Intent(this, CustomerVisitsListActivity.class);
        startActivity(i);
    }

    ///endregion

    private void downloadFile() {
        // Also reached from onRequestPermissionsResult once the user grants storage access. A
        // failed preparation ends with the connection dialog.
        m_ProgressDialog.dismiss();
        if (!isSuccessfullySent) {
            showConnectionFailedDialog();
            return;
        }

        WSProxy.downloadFile(AppConfiguration.DownloadGuid, m_FileName, m_FileURL);
    }

    ///region MAP/Waze feature

    private void showOnMap() {
        // The map layer follows the list type. For tasks the map receives FilteredTasks and
        // SelectedTask, which callers set first; the options item clears SelectedTask.
        Intent i = new Intent(this, OCMapActivity.class);
        switch (m_ListType) {
            case Tasks:{
                i.putExtra("LayerType", "Tasks");
                break;
            }
            case MD:{
                i.putExtra("LayerType", "MD");
                break;
            }
            case POIs:{
                i.putExtra("LayerType", "POIs");
                break;
            }

        }
        startActivity(i);
    }

    private void showNavigationOnWaze() {
        try {
            String string = new String();
            switch (m_ListType) {
                case Tasks: {
                    string = AppConfiguration.SelectedTask.getUriForWaze();
                    break;
                }
                case MD: {
                    string = String.format(Locale.US, "waze://?ll=%f,%f&z=10&navigate=yes",
                            AppConfiguration.SelectedMD.getLocation().y, AppConfiguration.SelectedMD.getLocation().x);
                    break;
                }
            }
            startActivity(new Intent("android.intent.action.VIEW", Uri.parse(string)));
        }
        catch (Exception ex) {
            showDownloadWazeDialog();
        }
    }

    ///endregion

    private void showTaskAdditionalInfo(String additionalInfoXMLPath) {
        // Starts a new drill-down. The path is reset, then set to the chosen button title with
        // position 1, and Utils decides whether it leads to a command list or to a details table.
        AppConfiguration.AdditionalInfoXMLXPath = "";
        AppConfiguration.AdditionalInfoXMLXPathPosition = 0;
        boolean displayCommandsList = Utils.needToDisplayCommandsList(additionalInfoXMLPath);

        Intent i = null;
        AppConfiguration.AdditionalInfoXMLXPath = additionalInfoXMLPath;
        AppConfiguration.AdditionalInfoXMLXPathPosition += 1;
        if (displayCommandsList) {
            i = new Intent(this, SimpleListActivity.class);
            i.putExtra("ObjectType", "AdditionalInfoXMLCommands");
            i.putExtra("CommandTitle", additionalInfoXMLPath);
            startActivity(i);
        }
        else {
            i = new Intent(this, TableActivity.class);
            i.putExtra("ObjectType", "TaskAdditionalInfo");
            i.putExtra("CommandTitle", additionalInfoXMLPath);
            startActivity(i);
        }
    }

    private void showEditScreen() {
        Intent i = new Intent(this, EmployeeVehicleEditActivity.class);
        startActivity(i);
    }

    // Builds the task list for the current date filter. With isDisplayOnListAdapter true, it
    // refills m_Adapter, also applying the search text, the display limit and the optional
    // distance sort, and returns an empty list. With false, it only returns the date-filtered
    // tasks, which onCreate uses to build the adapter.
    private ArrayList<Task> filterTasks(boolean isDisplayOnListAdapter) {
        long fromMillisecond = 0;
        long toMillisecond = Long.MAX_VALUE;
        ArrayList<Task> listToReturn = new ArrayList<Task>();

        // The closed-and-not-done list was requested with its own day range, so no date window is
        // applied to it.
        if (!ObjectsParser.isClosedAndNotDoneTasksList) {
            // TaskListFilter values 0 to 4 pick the window. Other values leave the window open, as
            // 0 does.
            switch (AppConfiguration.TaskListFilter) {
                case 0:/* All tasks */ {
                    break;
                }
                case 1:/* Today */ {
                    fromMillisecond = Utils.getFirstMillisecond(Utils.getToday());
                    toMillisecond = Utils.getLastMillisecond(Utils.getToday());
                    break;
                }
                case 2:/* Yesterday */ {
                    fromMillisecond = Utils.getFirstMillisecond(Utils.getYesterday());
                    toMillisecond = Utils.getLastMillisecond(Utils.getYesterday());
                    break;
                }
                case 3:/* Tomorrow */ {
                    fromMillisecond = Utils.getFirstMillisecond(Utils.getTomorrow());
                    toMillisecond = Utils.getLastMillisecond(Utils.getTomorrow());
                    break;
                }
                case 4:/* This Week */ {
                    // Example: if the week starts at 00:00:00.000 of some day, the window ends
                    // 604,799,999 ms later, at 23:59:59.999 six days on.
                    fromMillisecond = Utils.getFirstMillisecond(Utils.getWeekFirstDay());
                    // One week in milliseconds
                    toMillisecond = fromMillisecond + (604800000L - 1);
                    break;
                }
            }
        }

        if (isDisplayOnListAdapter) {
            Task task = null;
            m_Adapter.clear();

            int numberOfTasks = 0;
            ArrayList<Task> taskArray = null;
            // Source list: ObjectsParser's list for the closed tasks, the other task lists and
            // right after a reorder; otherwise AppConfiguration.Tasks on protocol 16 and above.
            if (ObjectsParser.isClosedAndNotDoneTasksList ||
                    (m_ListType == eListType.TasksUnassigned) ||
                    (m_ListType == eListType.TasksOthers) ||
                    m_IsRefreshAfterReorderTasks) {
                taskArray = ObjectsParser.getTasksList();
            }
            else {
                if (AppConfiguration.ServerProtocol >= 16) {
                    taskArray = AppConfiguration.Tasks;
                }
                else {
                    taskArray = ObjectsParser.getTasksList();
                }
            }

            if (m_SortTasksByDistance) {
                for (Task t : taskArray) {
                    // Only the first NumberOfTasksToDisplay tasks get a fresh distance, or all
                    // tasks when it is -1. A task without a location, or a device with none, gets
                    // Double.MAX_VALUE and so sorts last within its importance level.
                    if (AppConfiguration.NumberOfTasksToDisplay == -1 || numberOfTasks < AppConfiguration.NumberOfTasksToDisplay) {
                        double distance = Double.MAX_VALUE;
                        if (LocationMngr.hasLocation() && t.hasLocation()) {
                            distance = Utils.calcHaversineDistance(t.getLocation().y, t.getLocation().x, LocationMngr.getLatitudeDouble(), LocationMngr.getLongitudeDouble());
                        }

                        t.setDistance(distance);
                        ++numberOfTasks;
                    }
                }

                // Sorts the shared source list itself, so the order holds for later filters until
                // unsort reloads AppConfiguration.Tasks from the database (protocol 16 and above).
                // Higher category importance comes first, then nearer tasks; for example,
                // importance 2 at 5 km comes before importance 1 at 0.3 km.
                Collections.sort(taskArray, new Comparator<Task>() {
                    @Override
                    public int compare(Task lhs, Task rhs) {
                        int categoryImportanceResult = rhs.getCategoryImportance() - lhs.getCategoryImportance();
                        if (categoryImportanceResult != 0) {
                            return categoryImportanceResult;
                        }

                        return lhs.getDistance() < rhs.getDistance() ? -1 : (lhs.getDistance() > rhs.getDistance() ? 1 : 0);
                    }
                });
            }

            if (taskArray != null) {
                int numsOfTasks = 0;
                StringBuilder taskGUIDS = new StringBuilder();
                Iterator<Task> iterator = taskArray.iterator();
                while (iterator.hasNext()) {
                    task = iterator.next();

                    // The GUID string, for example "12,13,14,", is used only for the debug log.
                    taskGUIDS.append(task.getGUID() + ",");
                }

                ArrayList<Pair<String, String>> paramsList = new ArrayList<Pair<String, String>>();
                paramsList.add(new Pair<String, String>("Tasks", taskGUIDS.toString()));
                OTLog.debug("TripleListActivity: TasksInDB: {Tasks}", paramsList, null);

                iterator = taskArray.iterator();
                while (iterator.hasNext()) {
                    task = iterator.next();

                    if (ObjectsParser.isClosedAndNotDoneTasksList) {
                        // Start times are reduced by the absolute GMT offset before the window
                        // check. For example, with an offset of 7,200,000 ms, a start value T is
                        // tested as T minus 7,200,000, which is two hours earlier.
                        if ((task.getStartDateFromEpoch() - Math.abs(AppConfiguration.GMTOffset) >= fromMillisecond) && (task.getStartDateFromEpoch() - Math.abs(AppConfiguration.GMTOffset) <= toMillisecond)) {
                            m_Adapter.add(task);
                        }
                    }
                    else {
                        // The limit counts tasks examined, not tasks shown. With a limit of 10,
                        // only the first 10 tasks in the source are considered, even if some of
                        // them fail the filters.
                        if (AppConfiguration.NumberOfTasksToDisplay == -1 || numsOfTasks < AppConfiguration.NumberOfTasksToDisplay) {
                            if (AppConfiguration.ServerProtocol >= 18) {
                                if ((task.getStartDateFromEpoch() - Math.abs(AppConfiguration.GMTOffset) >= fromMillisecond) && (task.getStartDateFromEpoch() - Math.abs(AppConfiguration.GMTOffset) <= toMillisecond) &&
                                        (m_StrToSearchInTasks.length() == 0 || (task.contains(m_StrToSearchInTasks)))) {
                                    m_Adapter.add(task);
                                }
                            } else {
                                // Before protocol 18, tasks completed in this session are listed
                                // in CompletedTasks and hidden here.
                                if ((task.getStartDateFromEpoch() - Math.abs(AppConfiguration.GMTOffset) >= fromMillisecond) && (task.getStartDateFromEpoch() - Math.abs(AppConfiguration.GMTOffset) <= toMillisecond) &&
                                        !AppConfiguration.CompletedTasks.contains(task.getGUID()) &&
                                        (m_StrToSearchInTasks.length() == 0 || (task.contains(m_StrToSearchInTasks)))) {
                                    m_Adapter.add(task);
                                }
                            }

                            ++numsOfTasks;
                        }
                    }
                }

                // The subtitle counts follow the refilled adapter.
                if (AppConfiguration.DisplayTasksSummary) {
                    setSubtitle();
                }
            }

            m_Adapter.notifyDataSetChanged();
        }
        else {
            // Return-only path: it applies the date window and the completed-task rule, but not
            // the search text or the display limit.
            ArrayList<Task> taskArray = null;
            if (ObjectsParser.isClosedAndNotDoneTasksList ||
                    (m_ListType == eListType.TasksUnassigned)) {
                taskArray = ObjectsParser.getTasksList();
            }
            else {
                if (AppConfiguration.ServerProtocol >= 16) {
                    taskArray = AppConfiguration.Tasks;
                }
                else {
                    taskArray = ObjectsParser.getTasksList();
                }
            }

            if (taskArray != null) {
                Iterator<Task> iterator = taskArray.iterator();
                while (iterator.hasNext()) {
                    Task task = iterator.next();

                    if (AppConfiguration.ServerProtocol >= 18) {
                        if ((task.getStartDateFromEpoch() - Math.abs(AppConfiguration.GMTOffset) >= fromMillisecond) && (task.getStartDateFromEpoch() - Math.abs(AppConfiguration.GMTOffset) <= toMillisecond)) {
                            listToReturn.add(task);
                        }
                    }
                    else {
                        if ((task.getStartDateFromEpoch() - Math.abs(AppConfiguration.GMTOffset) >= fromMillisecond) && (task.getStartDateFromEpoch() - Math.abs(AppConfiguration.GMTOffset) <= toMillisecond) &&
                                !AppConfiguration.CompletedTasks.contains(task.getGUID())) {
                            listToReturn.add(task);
                        }
                    }
                }
            }
        }

        return listToReturn;
    }

    // Applies the same today window and completed-task rule as filterTasks to the unfiltered
    // source, whatever the list's date filter is. Route optimisation uses it to check whether any
    // task is scheduled today.
    private ArrayList<Task> getTasksForToday() {
        long fromMillisecond = Utils.getFirstMillisecond(Utils.getToday());
        long toMillisecond = Utils.getLastMillisecond(Utils.getToday());
        ArrayList<Task> listToReturn = new ArrayList<Task>();

        ArrayList<Task> taskArray = null;
        if (AppConfiguration.ServerProtocol >= 16) {
            taskArray = AppConfiguration.Tasks;
        }
        else {
            taskArray = ObjectsParser.getTasksList();
        }

        Iterator<Task> iterator = taskArray.iterator();
        while (iterator.hasNext()) {
            Task task = iterator.next();

            if (AppConfiguration.ServerProtocol >= 18) {
                if ((task.getStartDateFromEpoch() - Math.abs(AppConfiguration.GMTOffset) >= fromMillisecond) && (task.getStartDateFromEpoch() - Math.abs(AppConfiguration.GMTOffset) <= toMillisecond)) {
                    listToReturn.add(task);
                }
            }
            else {
                if ((task.getStartDateFromEpoch() - Math.abs(AppConfiguration.GMTOffset) >= fromMillisecond) && (task.getStartDateFromEpoch() - Math.abs(AppConfiguration.GMTOffset) <= toMillisecond) &&
                        !AppConfiguration.CompletedTasks.contains(task.getGUID())) {
                    listToReturn.add(task);
                }
            }
        }

        return listToReturn;
    }

    // Re-requests the device list with the current activity filter on a worker, then refreshes
    // through m_UpdateUIAfterRefresh, which dismisses the dialog opened here. Protocol 19 and
    // above uses the newer request type.
    private void downloadActiveDevices() {
        Thread t = new Thread() {
            public void run() {
                ServerUpdater.eEntryType entryType = AppConfiguration.ServerProtocol >= 19 ? ServerUpdater.eEntryType.RequestMdListWithAssociatedObjects2 : ServerUpdater.eEntryType.RequestMdListWithAssociatedObjects;

                ServerUpdater.SendReport(entryType, "<ActivityFilter>"+ AppConfiguration.ADListFilter + "</ActivityFilter>", 0, false, true, true);
                m_DisplayWaitPopup = true;
                m_Handler.post(m_UpdateUIAfterRefresh);
            }
        };

        t.start();
        m_ProgressDialog = ProgressDialog.show(this, getResources().getString(R.string.PleaseWait), getResources().getString(R.string.LoadingData), true);
    }


    // Downloads pending catalog updates, then re-reads POIs from the database with the search box
    // text and the user's POI types. The layer is m_PoiLayerID only when a category GUID was
    // passed, otherwise -1.
    private void refreshPoiList() {
        Thread t = new Thread() {
            public void run() {
                Utils.downloadCatalogItemsFromTransactionID();
                int layerID = -1;
                if (m_CategoryGUID != null) {
                    layerID = m_PoiLayerID;
                }
                String strToSearch = "";
                if (m_EditText != null) {
                    strToSearch = m_EditText.getText().toString().toLowerCase();
                }

                ObjectsParser.setPoisList(AppConfiguration.DB.getPoisAsArray(layerID, strToSearch, AppConfiguration.HasPrivatePois, AppConfiguration.PoiTypesToDisplay, false, null));
                m_DisplayWaitPopup = true;
                m_Handler.post(m_UpdateUIAfterRefresh);
            }
        };

        t.start();
        m_ProgressDialog = ProgressDialog.show(this, getResources().getString(R.string.PleaseWait), getResources().getString(R.string.LoadingData), true);
    }

    // Refreshes the open task list. On protocol 16 and above, if the last connection worked, it
    // waits for the outbox to drain, then downloads catalog updates and reloads
    // AppConfiguration.Tasks from the database. Older protocols request the task list directly.
    private void downloadTasks() {
        // Leaves closed-and-not-done mode before the thread starts, so filterTasks in the refresh
        // uses the normal window.
        ObjectsParser.isClosedAndNotDoneTasksList = false;
        Thread t = new Thread() {
            public void run() {
                if (AppConfiguration.ServerProtocol >= 16) {
                    if (AppConfiguration.LastConnectionSuccessful) {
                        int numPrevElements = AppConfiguration.DB.getOutboxItemsReadyToSendAsArray().size();
                        if (numPrevElements > 0) {
                            ServerUpdater.runSyncService();
                        }

                        // Wait for the outbox to empty, giving up after 5 polls without progress
                        int numNoChangeIterations = 0;
                        while ((AppConfiguration.DB.getOutboxItemsReadyToSendAsArray().size() > 0) &&
                                ((numNoChangeIterations < 5) || (AppConfiguration.DB.getOutboxItemsReadyToSendAsArray().size() != numPrevElements))) {
                            // Example: 4 ready items that stay at 4 for five 3-second polls (about
                            // 15 s) end the wait. Any change in the count resets the counter.
                            if (AppConfiguration.DB.getOutboxItemsReadyToSendAsArray().size() != numPrevElements) {
                                numPrevElements = AppConfiguration.DB.getOutboxItemsReadyToSendAsArray().size();
                                numNoChangeIterations = 0;
                            } else {
                                numNoChangeIterations++;
                            }

                            try {
                                sleep(3000);
                            } catch (InterruptedException e) {
                            }
                        }

                        // Checked again because the sync attempts above may have changed it. A
                        // failed connection keeps the current tasks.
                        if (AppConfiguration.LastConnectionSuccessful) {
                            Utils.downloadCatalogItemsFromTransactionID();
                            AppConfiguration.Tasks = AppConfiguration.DB.getTasksAsArray();

                            // Before protocol 18, the session's completed-task list is cleared
                            // once fresh tasks are loaded.
                            if (AppConfiguration.ServerProtocol < 18) {
                                if (AppConfiguration.LastConnectionSuccessful) {
                                    AppConfiguration.CompletedTasks.clear();
                                }
                            }
                        }
                    }
                }
                else {
                    ServerUpdater.SendReport(AppConfiguration.ServerProtocol >= 13 ? ServerUpdater.eEntryType.RequestTaskList2 : ServerUpdater.eEntryType.RequestTaskList, "", 0, false, true, true);
                }

                m_DisplayWaitPopup = true;
                m_Handler.post(m_UpdateUIAfterRefresh);
            }
        };

        t.start();
        m_ProgressDialog = ProgressDialog.show(this, getResources().getString(R.string.PleaseWait), getResources().getString(R.string.LoadingData), true);
    }

    // Requests only closed and not-done tasks from fromDay to toDay, given as day offsets from
    // today (for example -7 and 0 for the last week). It switches the list into
    // closed-and-not-done mode before the request.
    private void downloadTasks(final int fromDay, final int toDay) {
        ObjectsParser.isClosedAndNotDoneTasksList = true;
        Thread t = new Thread() {
            public void run() {
                String params = String.format("<OnlyClosedAndNotDone>1</OnlyClosedAndNotDone><FromDay>%d</FromDay><ToDay>%d</ToDay>", fromDay, toDay);
                ServerUpdater.SendReport(AppConfiguration.ServerProtocol >= 13 ? ServerUpdater.eEntryType.RequestTaskList2 : ServerUpdater.eEntryType.RequestTaskList, params, 0, false, true, true);
                m_DisplayWaitPopup = true;
                m_Handler.post(m_UpdateUIAfterRefresh);
            }
        };

        t.start();
        m_ProgressDialog = ProgressDialog.show(this, getResources().getString(R.string.PleaseWait), getResources().getString(R.string.LoadingData), true);
    }

    // Example: with the Today filter and 3 of 12 tasks shown, the text is the Total string,
    // "3/12", the Tasks string, " - " and the Today string. With the All filter only the shown
    // count appears. Errors, such as a layout without the Subtitle view, are swallowed.
    private void setSubtitle() {
        try {
            ArrayList<Task> taskArray = null;
            if (AppConfiguration.ServerProtocol >= 16) {
                taskArray = AppConfiguration.Tasks;
            }
            else {
                taskArray = ObjectsParser.getTasksList();
            }

            int totalNumberOfTasks = taskArray.size();
            int numberOfTasksInTable = m_Adapter.getCount();
            String subTitle = "";
            if (AppConfiguration.TaskListFilter == 0) {
                subTitle += String.format("%s %d %s", getResources().getString(R.string.Total), numberOfTasksInTable, getResources().getString(R.string.Tasks));
            } else {
                subTitle += String.format("%s %d/%d %s", getResources().getString(R.string.Total), numberOfTasksInTable, totalNumberOfTasks, getResources().getString(R.string.Tasks));
            }

            switch (AppConfiguration.TaskListFilter) {
                case 0: {
                    subTitle += " - " + getResources().getString(R.string.All);
                    break;
                }
                case 1: {
                    subTitle += " - " + getResources().getString(R.string.Today);
                    break;
                }
                case 2: {
                    subTitle += " - " + getResources().getString(R.string.Yesterday);
                    break;
                }
                case 3: {
                    subTitle += " - " + getResources().getString(R.string.Tomorrow);
                    break;
                }
                case 4: {
                    subTitle += " - " + getResources().getString(R.string.ThisWeek);
                    break;
                }
            }

            TextView subtitle = (TextView) findViewById(R.id.Subtitle);
            subtitle.setText(subTitle);
        } catch (Exception e) {
        }
    }

	// Sets the title for Tasks, ComboboxTask and MD from the current filters. Other list types get
	// an empty title here and set their own afterwards. MD example: filter 15 gives the
	// active-devices string, " - 15 - " and the last update date.
	private void setTitleAccordingToFilter(){
		String Title="";
		int Filter=-1;

		switch (m_ListType) {
			case Tasks:
            case ComboboxTask:
				if (ObjectsParser.isClosedAndNotDoneTasksList) {
					Title = getResources().getString(R.string.ClosedAndNotDoneTasks);
					switch (m_ClosedAndNotDoneFilter) {
						case Today:
							Title = Title + " - " + getResources().getString(R.string.Today);
							break;
						case Yesterday:
							Title = Title + " - " + getResources().getString(R.string.Yesterday);
							break;
						case LastWeek:
							Title = Title + " - " + getResources().getString(R.string.LastWeek);
							break;
						case LastMonth:
							Title = Title + " - " + getResources().getString(R.string.LastMonth);
							break;
                        case ThisMonth:
                            Title = Title + " - " + getResources().getString(R.string.ThisMonth);
                            break;
						default:
							break;
					}
				} else {
					Title = getResources().getString(R.string.Tasks);
					Filter = AppConfiguration.TaskListFilter;
					switch (Filter) {
						case -1:
							break;
						case 0:
							Title = Title + " - " + getResources().getString(R.string.All);
							break;
						case 1:
							Title = Title + " - " + getResources().getString(R.string.Today);
							break;
						case 2:
							Title = Title + " - " + getResources().getString(R.string.Yesterday);
							break;
						case 3:
							Title = Title + " - " + getResources().getString(R.string.Tomorrow);
							break;
						case 4:
							Title = Title + " - " + getResources().getString(R.string.ThisWeek);
							break;
					}
				}
				break;

			case MD:
				if (AppConfiguration.ADListFilter==0)
					Title = getResources().getString(R.string.ActiveDevices)+" - All";
				else
					Title = getResources().getString(R.string.ActiveDevices)+" - " + AppConfiguration.ADListFilter;

				Title =Title+" - "+ Utils.ConvertDateToString(new Date(AppConfiguration.LastMDListWithAssotiatedObjectsUpdated));

				break;
		}
		setTitle(Title);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return super.onCreateOptionsMenu(menu);

	}

	// Rebuilds the options menu on every invalidateOptionsMenu call. In assign-to-me-only mode,
	// the menu from the base class is kept unchanged.
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);

		if (m_IsAssignToMeOnly)
			return true;

		menu.clear();
		// The menu content depends on the position of the list type in eListType
		int ListTypeOrdinal = m_ListType.ordinal();
		// Ordinals follow the enum order: 0 MD, 1 Tasks, 2 CatalogItemsTasks, 3
		// CatalogItemsOrders, 15 POIs, 16 TasksUnassigned, 18 ComboboxTask. Reordering eListType
		// therefore changes which menu each list gets.
		switch (ListTypeOrdinal){
			case 1: {
				if (AppConfiguration.IsOfflineMode || !AppConfiguration.LastConnectionSuccessful)
					menu.add(Menu.NONE, 2, 2, getResources().getString(R.string.Offline)).setIcon(R.drawable.disconnect_32).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
				// Closed-and-not-done mode shows only the way back to the task list and its own
				// date submenu, plus Offline. The break skips everything else.
				if (ObjectsParser.isClosedAndNotDoneTasksList) {
                    menu.add(Menu.NONE, 24, 24, getResources().getString(R.string.TasksList)).setIcon(R.drawable.list_32).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                    SubMenu submenu = menu.addSubMenu(Menu.NONE, 7, 7, getResources().getString(R.string.FilterByDate)).setIcon(R.drawable.filter_data_32);
                    submenu.add(Menu.NONE, 9, 9, getResources().getString(R.string.Today));
                    submenu.add(Menu.NONE, 10, 10, getResources().getString(R.string.Yesterday));
                    submenu.add(Menu.NONE, 25, 25, getResources().getString(R.string.LastWeek));
                    submenu.add(Menu.NONE, 26, 26, getResources().getString(R.string.LastMonth));
                    submenu.add(Menu.NONE, 45, 45, getResources().getString(R.string.ThisMonth));
					break;
				}
				// Group-by and the normal date filter are offered only when the task count is not
				// limited (-1).
				if (AppConfiguration.NumberOfTasksToDisplay==-1) {
					if (AppConfiguration.CheckPermission2(8388608)) {
						SubMenu submenu = menu.addSubMenu(Menu.NONE, 4, 4, getResources().getString(R.string.GroupBy)).setIcon(R.drawable.group_by_32);
						submenu.add(Menu.NONE, 6, 6, getResources().getString(R.string.Customer));
						submenu.add(Menu.NONE, 5, 5, getResources().getString(R.string.Category));
						if (AppConfiguration.CheckPermission3(524288)||
								AppConfiguration.CheckPermission3(1048576))
							submenu.add(Menu.NONE, 29, 29, getResources().getString(R.string.WorkOrder));
						// One group-by item per configured user-data field, all with id 38. The
						// handler uses the item title.
						for (String UserData:AppConfiguration.TaskUserDataArrayForGroupBy)
							if (UserData != null)
								submenu.add(Menu.NONE, 38, 38, UserData);
					}
					SubMenu submenu=menu.addSubMenu(Menu.NONE, 7, 7, getResources().getString(R.string.FilterByDate)).setIcon(R.drawable.filter_data_32);
					submenu.add(Menu.NONE, 8, 8, getResources().getString(R.string.All));
					submenu.add(Menu.NONE, 9, 9, getResources().getString(R.string.Today));
					submenu.add(Menu.NONE, 10, 10, getResources().getString(R.string.Yesterday));
					submenu.add(Menu.NONE, 11, 11, getResources().getString(R.string.Tomorrow));
					submenu.add(Menu.NONE, 12, 12, getResources().getString(R.string.ThisWeek));
				}
				if (AppConfiguration.StartupScreenType!=0)
					menu.add(Menu.NONE, 20, 20, getResources().getString(R.string.BackToMenu)).setIcon(R.drawable.home_32).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

				if (AppConfiguration.CheckPermission(256))
					menu.add(Menu.NONE, 21, 21, getResources().getString(R.string.AddTask)).setIcon(R.drawable.add_32);

				if (AppConfiguration.CheckPermission3(4))
					menu.add(Menu.NONE, 36, 36, getResources().getString(R.string.PullUnassignedTask));

				menu.add(Menu.NONE, 22, 22, getResources().getString(R.string.Refresh)).setIcon(R.drawable.refresh_32).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
				// Closed-and-not-done is always offered on the open list.
				menu.add(Menu.NONE, 23, 23, getResources().getString(R.string.ClosedAndNotDone)).setIcon(R.drawable.list_cancel_32).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

				if (AppConfiguration.CheckPermission3(1) && Build.VERSION.SDK_INT >=8)
					menu.add(Menu.NONE, 33, 33, getResources().getString(R.string.Reorder));

				if (AppConfiguration.CheckSystemModules(16384))
					menu.add(Menu.NONE, 34, 34, getResources().getString(R.string.RouteOptimization));

				if (AppConfiguration.CheckPermission(1))
					menu.add(Menu.NONE, 35, 35, getResources().getString(R.string.Map));


				if (AppConfiguration.NumberOfTasksToDisplay==-1){
					// Sort and unsort replace each other, depending on m_SortTasksByDistance.
					if (!m_SortTasksByDistance)
						menu.add(Menu.NONE, 41, 41, getResources().getString(R.string.SortByPriorityAndDistance));
					else
						menu.add(Menu.NONE, 42, 42, getResources().getString(R.string.UnSort));
				}

				break;
			}
			case 0: {
				// MD filter submenu: onOptionsItemSelected maps items 14 to 19 to 5, 15, 30, 60,
				// 180 and 600, and item 8 to 0.
				SubMenu m1 = menu.addSubMenu(Menu.NONE, 13, 13, getResources().getString(R.string.FilterByActiveDevices)).setIcon(R.drawable.filter_data_32);
				m1.add(Menu.NONE, 8, 8, getResources().getString(R.string.All));
				m1.add(Menu.NONE, 14, 14, "5");
				m1.add(Menu.NONE, 15, 15, "15");
				m1.add(Menu.NONE, 16, 16, "30");
				m1.add(Menu.NONE, 17, 17, "60");
				m1.add(Menu.NONE, 18, 18, "180");
				m1.add(Menu.NONE, 19, 19, "600");

				SubMenu m2 = menu.addSubMenu(Menu.NONE, 30, 30, getResources().getString(R.string.Sort)).setIcon(R.drawable.sort_32);
				m2.add(Menu.NONE, 31, 31, getResources().getString(R.string.ByName));
				m2.add(Menu.NONE, 32, 32, getResources().getString(R.string.ByTime));

				if (AppConfiguration.StartupScreenType!=0)
					menu.add(Menu.NONE, 20, 20, getResources().getString(R.string.BackToMenu)).setIcon(R.drawable.home_32).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
				// Refresh is in group 1 here. The handler looks only at the item id.
				menu.add(1, 22, 22, getResources().getString(R.string.Refresh)).setIcon(R.drawable.refresh_32).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
				break;
			}
			case 18: {
				SubMenu Submenu=menu.addSubMenu(Menu.NONE, 7, 7, getResources().getString(R.string.FilterByDate)).setIcon(R.drawable.filter_data_32);
				Submenu.add(Menu.NONE, 8, 8, getResources().getString(R.string.All));
				Submenu.add(Menu.NONE, 9, 9, getResources().getString(R.string.Today));
				Submenu.add(Menu.NONE, 10, 10, getResources().getString(R.string.Yesterday));
				Submenu.add(Menu.NONE, 11, 11, getResources().getString(R.string.Tomorrow));
				Submenu.add(Menu.NONE, 12, 12, getResources().getString(R.string.ThisWeek));

				// ComboboxTask: the search action expands into a text box, and only when
				// permission3 bit 8192 is off. Its behaviour is wired up when the item is chosen
				// (id 28).
				if (!AppConfiguration.CheckPermission3(8192))
						menu.add(Menu.FIRST, 28, 28, getResources().getString(R.string.Search)).setIcon(R.drawable.binoculars_32).setActionView(R.layout.collapsible_edittext).
							setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);

				break;
			}
			case 16: {
				if (AppConfiguration.CheckPermission2(8388608)) {
					SubMenu submenu = menu.addSubMenu(Menu.NONE, 4, 4, getResources().getString(R.string.GroupBy)).setIcon(R.drawable.group_by_32);
					submenu.add(Menu.NONE, 6, 6, getResources().getString(R.string.Customer));
					submenu.add(Menu.NONE, 5, 5, getResources().getString(R.string.Category));
					for (String UserData:AppConfiguration.TaskUserDataArrayForGroupBy)
						if (UserData != null)
						submenu.add(Menu.NONE, 38, 38, UserData);
				}
				break;
			}
			case 15: {
				SubMenu submenu = menu.addSubMenu(Menu.NONE, 40, 40, getResources().getString(R.string.Sort)).setIcon(R.drawable.sort_32);
				submenu.add(Menu.NONE, 31, 31, getResources().getString(R.string.ByName));
				submenu.add(Menu.NONE, 41, 41, getResources().getString(R.string.ByDistance));
				menu.add(Menu.NONE, 43, 43, getResources().getString(R.string.POIType)).setIcon(R.drawable.filter_data_32).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
				menu.add(1, 22, 22, getResources().getString(R.string.Refresh)).setIcon(R.drawable.refresh_32).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
				break;
			}
			// The catalog pickers, ordinals 2 and 3, add no items of their own.
			case 2:
			case 3: {
				String CategoryName = m_CategoryName;
				break;
			}
			default:
				break;
		}
		return true;
	}

    // Dispatches by list ordinal, as onPrepareOptionsMenu does. Handlers that change a filter
    // break out of the inner switch into shared code that saves the filter, then retitles and
    // refilters or downloads again. Handlers that do their own work return true.
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // the menu handling depends on the kind of list currently shown
        switch (m_ListType.ordinal()) {
            // Any item on the CatalogItemsTasks and CatalogItemsOrders lists opens the scanner.
            case 2:
            case 3: {
                displayScannerActivity();
                return true;
            }
            case 15: {
                switch (item.getItemId()) {
                    case 22: {
                        refreshPoiList();
                    } break;
                    // POIs: the sort choice is stored in AppConfiguration.POIsSortType, then the
                    // adapter is reloaded and the choice saved.
                    case 31: {
                        AppConfiguration.POIsSortType = AppConfiguration.ePOIsSortType.Name;
                        setItemsInPoiListAdapterAndSaveSortType();
                    } break;
                    case 41: {
                        AppConfiguration.POIsSortType = AppConfiguration.ePOIsSortType.Distance;
                        setItemsInPoiListAdapterAndSaveSortType();
                    } break;
                    case 43: {
                        showPoiTypesAlertDialog();
                    } break;
                    default:
                        return true;
                }
            } break;

            case 1: {

                switch (item.getItemId()) {
                    case 3: {
                        startActivity(new Intent(this, SettingsListActivity.class));
                        return true;
                    }
                    case 8: {
                        AppConfiguration.TaskListFilter = 0;
                    } break;
                    case 9: {
                        // In closed-and-not-done mode, Today and Yesterday request the server
                        // range again instead of changing TaskListFilter.
                        if (ObjectsParser.isClosedAndNotDoneTasksList) {
                            m_ClosedAndNotDoneFilter = eClosedAndNotDoneFilter.Today;
                            downloadTasks(0,0);
                            return true;
                        }
                        AppConfiguration.TaskListFilter = 1;
                    } break;
                    case 10: {
                        if (ObjectsParser.isClosedAndNotDoneTasksList) {
                            m_ClosedAndNotDoneFilter = eClosedAndNotDoneFilter.Yesterday;
                            downloadTasks(-1,-1);
                            return true;
                        }
                        AppConfiguration.TaskListFilter = 2;
                    } break;
                    case 11: {
                        AppConfiguration.TaskListFilter = 3;
                    } break;
                    case 12: {
                        AppConfiguration.TaskListFilter = 4;
                    } break;

                    case 35: {
                        // Clearing SelectedTask makes the map show the visible list with no task
                        // selected.
                        AppConfiguration.SelectedTask = null;
                        AppConfiguration.FilteredTasks = ((TaskAdapter) m_Adapter).getItems();
                        showOnMap();
                        return true;
                    }

                    case 34: {
                        // Route optimisation needs at least one task that starts today.
                        if (getTasksForToday().size() == 0) {
                            showThereAreNoTasksForTodayDialog();
                        }
                        else {
                            startActivity(new Intent(this, RouteOptimizationActivity.class));
                        }
                        return true;
                    }

                    case 36: {
                        showPullUnassignedTaskAlertDialog();
                        return true;
                    }

                    case 21: {
                        // When the extension is configured for adding tasks, it is used instead of
                        // AddTaskActivity. Its RESULT_OK on request code 4 shows a success toast.
                        if ((AppConfiguration.OTExtensionPositionSet != null) &&
                                (AppConfiguration.OTExtensionPositionSet.contains(AppConfiguration.OTExtensionPosition.AddTask))) {
                            Intent intent = new Intent();
                            intent.setComponent(new ComponentName("org.officecore.OTExtension",
                                    "org.officecore.OTExtension.MainActivity"));
                            intent.putExtra("EmployeeNumber", AppConfiguration.EmployeeNumber);
                            startActivityForResult(intent, 4);
                        } else {
                            TaskToAdd.init();
                            startActivity(new Intent(this, AddTaskActivity.class));
                        }
                        return true;
                    }

                    case 22: {
                        downloadTasks();
                        return true;
                    }


                    case 20: {
                        // Back-to-menu stops the timer before finishing.
                        if (m_Timer != null) {
                            m_Timer.cancel();
                            m_Timer = null;
                        }
                        finish();
                        return true;
                    }

                    case 24: {
                        // Back to the open tasks: long-press is enabled again, closed mode is
                        // left, and the list is refiltered locally from the open tasks already
                        // loaded.
                        registerForContextMenu(_listView);
                        ObjectsParser.isClosedAndNotDoneTasksList = false;
                        filterTasks(true);
                        setTitleAccordingToFilter();
                        invalidateOptionsMenu();
                        return true;
                    }
                    case 23: {
                        // Entering closed-and-not-done disables long-press menus and requests
                        // today's closed tasks.
                        unregisterForContextMenu(_listView);
                        m_ClosedAndNotDoneFilter = eClosedAndNotDoneFilter.Today;
                        downloadTasks(0,0);
                        invalidateOptionsMenu();
                        return true;
                    }
                    case 25: {
                        m_ClosedAndNotDoneFilter = eClosedAndNotDoneFilter.LastWeek; downloadTasks(-7,0);
                        return true;
                    }
                    case 26: {
                        m_ClosedAndNotDoneFilter = eClosedAndNotDoneFilter.LastMonth;
                        downloadTasks(-30, 0);
                        return true;
                    }
                    case 45: {
                        m_ClosedAndNotDoneFilter = eClosedAndNotDoneFilter.ThisMonth;
                        // Worked example: on the 14th of a 31-day month this calls
                        // downloadTasks(-13, 17).
                        int CurrentDayOfMonth = Utils.getCurrentDayOfMonth();
                        int LastDayOfMonth = Utils.getLastDayOfMonth();
                        downloadTasks(-(CurrentDayOfMonth - 1), LastDayOfMonth - CurrentDayOfMonth);
                        return true;
                    }
                    case 33: {
                        AppConfiguration.TasksForReorder = ((TaskAdapter)m_Adapter).getItems();
                        // The reorder screen edits AppConfiguration.TasksForReorder.
                        // onActivityResult with code 6 then installs that list in ObjectsParser.
                        startActivityForResult(new Intent(this, ListViewDraggingAnimation.class), 6);
                        return true;
                    }
                    // Group-by choices save the view type, so later task-list launches through
                    // showTasksList open the grouped screen. This activity is then replaced.
                    case 6: {
                        SharedPreferences.Editor editor = getSharedPreferences("MyPrefsFile", 0).edit(); // 0 - for private mode
                        editor.putInt(AppConfiguration.TasksView_TypeString, AppConfiguration.TasksView_GroupByCustomer);
                        editor.commit();
                        AppConfiguration.TasksView_Type = AppConfiguration.TasksView_GroupByCustomer;
                        Intent intent = new Intent(this, TasksListGroupByCustomerActivity.class);
                        intent.putExtra("GroupByType", "Customer");
                        startActivity(intent);
                        finish();
                        return true;
                    }
                    case 5: {
                        SharedPreferences.Editor editor = getSharedPreferences("MyPrefsFile", 0).edit(); // 0 - for private mode
                        editor.putInt(AppConfiguration.TasksView_TypeString, AppConfiguration.TasksView_GroupByCategory);
                        editor.commit();
                        AppConfiguration.TasksView_Type = AppConfiguration.TasksView_GroupByCategory;
                        Intent intent = new Intent(this, TasksListGroupByCustomerActivity.class);
                        intent.putExtra("GroupByType", "Category");
                        startActivity(intent);
                        finish();
                        return true;
                    }
                    case 41: {
                        // Sorting is local. Unsort reloads AppConfiguration.Tasks from the
                        // database on protocol 16 and above, which undoes the in-place sort.
                        m_SortTasksByDistance = true;
                        filterTasks(true);
                        return true;
                    }
                    case 42: {
                        m_SortTasksByDistance = false;
                        if (AppConfiguration.ServerProtocol >= 16) {
                            AppConfiguration.Tasks = AppConfiguration.DB.getTasksAsArray();
                        }
                        filterTasks(true);
                        return true;
                    }

                    case 38: {
                        SharedPreferences.Editor editor = getSharedPreferences("MyPrefsFile", 0).edit(); // 0 - for private mode
                        editor.putInt(AppConfiguration.TasksView_TypeString, AppConfiguration.TasksView_GroupByData);
                        editor.putString(AppConfiguration.TasksViewGroupBy_TypeString, item.getTitle().toString());
                        editor.commit();
                        AppConfiguration.TasksView_Type = AppConfiguration.TasksView_GroupByData;
                        AppConfiguration.TaskViewGroupByData = item.getTitle().toString();
                        Intent intent = new Intent(this, TasksListGroupByCustomerActivity.class);
                        // The title of a user-data item is the group key.
                        intent.putExtra("GroupByType", item.getTitle());
                        startActivity(intent);
                        finish();
                        return true;
                    }

                    case 29: {
                        SharedPreferences.Editor editor = getSharedPreferences("MyPrefsFile", 0).edit(); // 0 - for private mode
                        editor.putInt(AppConfiguration.TasksView_TypeString, AppConfiguration.TasksView_GroupByWorkOrder);
                        editor.commit();
                        AppConfiguration.TasksView_Type = AppConfiguration.TasksView_GroupByWorkOrder;
                        Intent intent = new Intent(this, TasksListGroupByCustomerActivity.class);
                        intent.putExtra("GroupByType", "WorkOrder");
                        startActivity(intent);
                        finish();
                        return true;
                    }
                    default:
                        return true;
                }
                // Shared tail for date-filter changes: save TaskListFilter, retitle and refilter.
                SharedPreferences.Editor editor = getSharedPreferences("MyPrefsFile", 0).edit(); // 0 - for private mode
                editor.putInt(AppConfiguration.TasksFilter_TypeString, AppConfiguration.TaskListFilter);
                editor.commit();
                setTitleAccordingToFilter();
                filterTasks(true);
            } break;
            case 18: {
                switch (item.getItemId()) {
                    case 25: {
                        m_ClosedAndNotDoneFilter = eClosedAndNotDoneFilter.LastWeek;
                        downloadTasks(-7, 0);
                        return true;
                    }
                    case 26: {
                        m_ClosedAndNotDoneFilter = eClosedAndNotDoneFilter.LastMonth;
                        downloadTasks(-30, 0);
                        return true;
                    }
                    case 28: {
                        // search field in the action bar filters the task list as the user types
                        m_EditText = (EditText) item.getActionView().findViewById(R.id.editSearch);
                        m_EditText.addTextChangedListener(new TextWatcher() {
                            @Override
                            public void onTextChanged(CharSequence sequence, int start, int before, int count) {
                                m_StrToSearchInTasks = sequence.toString();
                                filterTasks(true);
                            }

                            @Override
                            public void afterTextChanged(Editable editable) {}

                            @Override
                            public void beforeTextChanged(CharSequence sequence, int start, int count, int after) {}
                        });
                        ((ImageView) item.getActionView().findViewById(R.id.image_scanBarcodeSearch))
                                .setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                displayScannerActivity();
                            }
                        });
                        // Collapsing the search clears the text, which through the watcher brings
                        // back the unsearched list.
                        item.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
                            @Override
                            public boolean onMenuItemActionCollapse(MenuItem menuItem) {
                                m_EditText.setText("");
                                return true;
                            }

                            @Override
                            public boolean onMenuItemActionExpand(MenuItem menuItem) {
                                return true;
                            }
                        });
                        return true;
                    }
                    case 8: {
                        AppConfiguration.TaskListFilter = 0;
                    } break;
                    case 9: {
                        if (ObjectsParser.isClosedAndNotDoneTasksList) {
                            m_ClosedAndNotDoneFilter = eClosedAndNotDoneFilter.Today;
                            downloadTasks(0,0);
                            return true;
                        }
                        AppConfiguration.TaskListFilter = 1;
                    } break;
                    case 10: {
                        if (ObjectsParser.isClosedAndNotDoneTasksList) {
                            m_ClosedAndNotDoneFilter = eClosedAndNotDoneFilter.Yesterday;
                            downloadTasks(-1,-1);
                            return true;
                        }
                        AppConfiguration.TaskListFilter = 2;
                    } break;
                    case 11: {
                        AppConfiguration.TaskListFilter = 3;
                    } break;
                    case 12: {
                        AppConfiguration.TaskListFilter = 4;
                    } break;
                    default:
                        return true;
                }
                SharedPreferences.Editor editor = getSharedPreferences("MyPrefsFile", 0).edit(); // 0 - for private mode
                editor.putInt(AppConfiguration.TasksFilter_TypeString, AppConfiguration.TaskListFilter);
                editor.commit();
                setTitleAccordingToFilter();
                filterTasks(true);
            } break;
            // Unassigned list: group-by choices are stored under the unassigned-task keys, and the
            // grouped screen is told IsUnassignedTasks. Every item returns in this case, so
            // nothing falls through to the MD case.
            case 16: {
                switch (item.getItemId()) {
                    case 6: {
                        SharedPreferences.Editor editor = getSharedPreferences("MyPrefsFile", 0).edit(); // 0 - for private mode
                        editor.putInt(AppConfiguration.UnassignedTasksView_TypeString, AppConfiguration.TasksView_GroupByCustomer);
                        editor.commit();
                        AppConfiguration.UnassignedTasksView_Type = AppConfiguration.TasksView_GroupByCustomer;
                        Intent intent = new Intent(this, TasksListGroupByCustomerActivity.class);
                        intent.putExtra("GroupByType", "Customer");
                        intent.putExtra("IsUnassignedTasks", true);
                        startActivity(intent);
                        finish();
                        return true;
                    }
                    case 5: {
                        SharedPreferences.Editor editor = getSharedPreferences("MyPrefsFile", 0).edit(); // 0 - for private mode
                        editor.putInt(AppConfiguration.UnassignedTasksView_TypeString, AppConfiguration.TasksView_GroupByCategory);
                        editor.commit();
                        AppConfiguration.UnassignedTasksView_Type = AppConfiguration.TasksView_GroupByCategory;
                        Intent intent = new Intent(this, TasksListGroupByCustomerActivity.class);
                        intent.putExtra("GroupByType", "Category");
                        intent.putExtra("IsUnassignedTasks", true);
                        startActivity(intent);
                        finish();
                        return true;
                    }
                    case 38: {
                        SharedPreferences.Editor editor = getSharedPreferences("MyPrefsFile", 0).edit(); // 0 - for private mode
                        editor.putInt(AppConfiguration.UnassignedTasksView_TypeString, AppConfiguration.TasksView_GroupByData);
                        editor.putString(AppConfiguration.UnassignedTasksViewGroupBy_TypeString, item.getTitle().toString());
                        editor.commit();
                        AppConfiguration.UnassignedTasksView_Type = AppConfiguration.TasksView_GroupByData;
                        AppConfiguration.UnassignedTaskViewGroupByData = item.getTitle().toString();
                        Intent intent = new Intent(this, TasksListGroupByCustomerActivity.class);
                        intent.putExtra("GroupByType", item.getTitle());
                        intent.putExtra("IsUnassignedTasks", true);
                        startActivity(intent);
                        finish();
                        return true;
                    }
                    default:
                        return true;
                }
            }
            // MD list: settings and refresh act at once, while filter and sort choices fall to the
            // shared tail.
            case 0: {
                switch (item.getItemId()) {
                    case 3: {
                        startActivity(new Intent(this, SettingsListActivity.class));
                        return true;
                    }
                    case 22: {
                        downloadActiveDevices();
                        return true;
                    }
                    case 31 : {
                        AppConfiguration.MDSortType = AppConfiguration.eMDSortType.ABC;
                    } break;
                    case 32 : {
                        AppConfiguration.MDSortType = AppConfiguration.eMDSortType.Time;
                    } break;
                    case 14 : {
                        AppConfiguration.ADListFilter = 5;
                    } break;
                    case 15 : {
                        AppConfiguration.ADListFilter = 15;
                    } break;
                    case 16 : {
                        AppConfiguration.ADListFilter = 30;
                    } break;
                    case 17 : {
                        AppConfiguration.ADListFilter = 60;
                    } break;
                    case 18 : {
                        AppConfiguration.ADListFilter = 180;
                    } break;
                    case 19 : {
                        AppConfiguration.ADListFilter = 600;
                    } break;
                    case 8 : {
                        AppConfiguration.ADListFilter = 0;
                    } break;
                    case 20: {
                        if (m_Timer != null) {
                            m_Timer.cancel();
                            m_Timer = null;
                        }
                        finish();
                        return true;
                    }
                    default:
                        return true;
                }
                // Shared tail for MD filter and sort changes: both are saved, and the list is
                // downloaded again.
                SharedPreferences.Editor editor = getSharedPreferences("MyPrefsFile", 0).edit(); // 0 - for private mode
                editor.putInt(AppConfiguration.ActiveDevices_TypeString, AppConfiguration.ADListFilter);
                editor.putInt(AppConfiguration.MDSortType_TypeString, AppConfiguration.MDSortType.getValue());
                editor.commit();
                downloadActiveDevices();
            } break;
        }
        // Reached only through a break, for ids the switches above did not fully handle.
        return super.onOptionsItemSelected(item);
    }

	// EMDK listeners
	@Override
	public void onScannerData(List<String> data) {
		// Only the first decoded string is used. Handling is posted to m_Handler, as on the
		// broadcast path.
		if (data.size() > 0)
		{
			m_ScannerData = data.get(0);
			m_Handler.post(m_AfterEMDKScanner);
		}
	}

	// Asks for a task to pull. Typed text goes to pullTaskFromServer when Search is pressed. With
	// a hardware scanner, scanning starts at once in pull mode, so a scan closes the dialog and
	// pulls the scanned code through afterEMDKScanner. Without one, the icon closes the dialog and
	// opens the external scanner with request code 10.
	private void showPullUnassignedTaskAlertDialog()
	{
		LayoutInflater factory = LayoutInflater.from(this);
		final View textEntryView;
		if (AppConfiguration.isRTL())
			textEntryView = factory.inflate(R.layout.pull_unassigned_task_rtl, null);
		else
			textEntryView = factory.inflate(R.layout.pull_unassigned_task_ltr, null);
		final EditText taskToSearch = (EditText)textEntryView.findViewById(R.id.edit);
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		if (Utils.isXLargeScreen())
			alert.setIcon(R.drawable.help_32);
		else
			alert.setIcon(R.drawable.help);
		alert.setTitle(getString(R.string.Task)).setView(textEntryView).setPositiveButton(getString(R.string.Search),
				new DialogInterface.OnClickListener()
        		{
            		public void onClick(DialogInterface dialog, int whichButton)
            		{
            			m_PullTaskSearchStr = taskToSearch.getText().toString();
            			// Empty text does nothing.
            			if (m_PullTaskSearchStr.length() > 0)
            			    pullTaskFromServer(m_PullTaskSearchStr);
            		}
        		}).setNegativeButton(getString(R.string.Cancel), new DialogInterface.OnClickListener()
    		{
                public void onClick(DialogInterface dialog, int whichButton)
                {
                	// Cancel leaves pull mode, so the next scan goes back to the task search. The
                	// broadcast scanner is also stopped.
                	if (m_EMDKProxy != null) {
						if (isScanning)
							_scanBarcodeForPullTasks = false;
					}
					else if (m_ScanManager != null)
					{
						if (isScanning)
						{
							_scanBarcodeForPullTasks = false;
							stopEAScan();
							isScanning = false;
						}
					}
                }
            });
			_dialog = alert.create();
			_dialog.show();

		final ImageView iv = (ImageView) textEntryView.findViewById(R.id.image_scanBarcodeSearch);
		iv.setOnClickListener(new View.OnClickListener() {
		public void onClick(View v)
		{
			if (m_EMDKProxy != null)
			{
				if (isScanning)
				{
					_scanBarcodeForPullTasks = false;
					m_EMDKProxy.stopScan();
				}
				else
				{
					_scanBarcodeForPullTasks = true;
					m_EMDKProxy.startScan();
				}
				isScanning = !isScanning;

				iv.setImageResource(isScanning ? R.drawable.barcode_scan_scanning_32 : R.drawable.barcode_scan_32);
			}
			else if (m_ScanManager != null)
			{
				if (isScanning)
				{
					_scanBarcodeForPullTasks = false;
					stopEAScan();
				}
				else
				{
					_scanBarcodeForPullTasks = true;
					startEAScan();
				}
				isScanning = !isScanning;
				iv.setImageResource(isScanning ? R.drawable.barcode_scan_scanning_32 : R.drawable.barcode_scan_32);
			}
			else
			{
				_dialog.dismiss();
				displayScannerActivityForPullTask();
			}
		}
		});

		// EMDK scanning may already be on from the list. Pull mode is switched on either way.
		if (m_EMDKProxy != null)
		{
			if (!isScanning)
				m_EMDKProxy.startScan();
			_scanBarcodeForPullTasks = true;
			isScanning = true;
			iv.setImageResource(R.drawable.barcode_scan_scanning_32);
		}
		else if (m_ScanManager != null)
		{
			if (!isScanning)
			{
				_scanBarcodeForPullTasks = true;
				startEAScan();
				isScanning = true;
			}
			iv.setImageResource(R.drawable.barcode_scan_scanning_32);
		}
	}

	// Searches the server's unassigned tasks for strToSearch, which is HTML-encoded into the
	// request. A single hit is selected and reassigned to the current employee, and that
	// reassignment posts the UI update. Otherwise, including on failure, the UI update is posted
	// directly.
	private void pullTaskFromServer(final String strToSearch)
	{
		m_PullTaskSearchStr = strToSearch;
		new Thread()
		{
			public void run()
			{
				isSuccessfullySent = ServerUpdater.SendReport(ServerUpdater.eEntryType.RequestTaskList2, String.format("<UnassignedTasks>1</UnassignedTasks><SearchString>%s</SearchString>", TextUtils.htmlEncode(strToSearch)), 0, false, true, true);
				if (isSuccessfullySent)
				{
					Task task;
					// The results are read from ObjectsParser's task list.
					if (ObjectsParser.getTasksList().size() == 1)
					{
						task = (Task) ObjectsParser.getTasksList().get(0);
						AppConfiguration.SelectedTask = task;
						TaskToReport.init(task.getTaskGuid(), task.getGUID(), task.getEmployeeName(), task.getName(), ServerUpdater.eEntryType.ReassignTask, task.getCategoryCode(), task.getCategoryGuid());
						sendReassignTaskOnNewThread(true);
						return;
					}
					else
					{
						m_Handler.post(m_UpdateUIAfterPullTaskFromServer);
					}
				}
				else
				{
					m_Handler.post(m_UpdateUIAfterPullTaskFromServer);
				}
			}
		}.start();

		m_ProgressDialog = ProgressDialog.show(this, getResources().getString(R.string.PleaseWait), getResources().getString(R.string.LoadingData), true);
	}

	// Lets the user pick which POI types the POIs list shows. The bit mask uses 1 for POI, 2 for
	// customer and 4 for distribution centre, so POI plus distribution centre gives 5. On OK the
	// mask is saved and POIs are reloaded from the database on a worker.
	private void showPoiTypesAlertDialog()
	{
		final boolean[] checked_state = new boolean[]{(AppConfiguration.PoiTypesToDisplayMask & 1) > 0,
				(AppConfiguration.PoiTypesToDisplayMask & 2) > 0,
				(AppConfiguration.PoiTypesToDisplayMask & 4) > 0
		};

		new AlertDialog.Builder(this).setTitle(getString(R.string.POIType)).setMultiChoiceItems(new CharSequence[]{getString(R.string.POI),
				getString(R.string.Customer), getString(R.string.DistributionCenter)}, checked_state, new DialogInterface.OnMultiChoiceClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which, boolean isChecked)
			{
				checked_state[which] = isChecked;
			}
		}).setPositiveButton("OK", new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int whichButton)
			{
				final String _textToSearch = m_EditText != null ? m_EditText.getText().toString().toLowerCase() : "";
				// The mask and the type list are rebuilt from the checkboxes. With nothing
				// checked, both stay empty and no save or reload happens.
				AppConfiguration.PoiTypesToDisplayMask = 0;
				AppConfiguration.PoiTypesToDisplay.clear();

				if (checked_state[0])
				{
					AppConfiguration.PoiTypesToDisplayMask |= 1;
					AppConfiguration.PoiTypesToDisplay.add(POI.PoiType.POI);
				}

				if (checked_state[1])
				{
					AppConfiguration.PoiTypesToDisplayMask |= 2;
					AppConfiguration.PoiTypesToDisplay.add(POI.PoiType.Customer);
				}

				if (checked_state[2])
				{
					AppConfiguration.PoiTypesToDisplayMask |= 4;
					AppConfiguration.PoiTypesToDisplay.add(POI.PoiType.DistributionCenter);
				}

				if (AppConfiguration.PoiTypesToDisplayMask > 0)
				{
					new Thread()
					{
						public void run()
						{
							SharedPreferences prefs = getSharedPreferences("MyPrefsFile", MODE_PRIVATE);
							SharedPreferences.Editor editor = prefs.edit();
							editor.putInt(AppConfiguration.PoiTypesToDisplayMask_TypeString, AppConfiguration.PoiTypesToDisplayMask);
							editor.commit();
							int layerID = m_CategoryGUID != null ? m_PoiLayerID : -1;

							ObjectsParser.setPoisList(AppConfiguration.DB.getPoisAsArray(layerID, _textToSearch, AppConfiguration.HasPrivatePois, AppConfiguration.PoiTypesToDisplay, false, null));

							m_DisplayWaitPopup = true;
							m_Handler.post(m_UpdateUIAfterRefresh);
						}
					}.start();
					m_ProgressDialog = ProgressDialog.show(TripleListActivity.this, getResources().getString(R.string.PleaseWait), getResources().getString(R.string.LoadingData), true);
					dialog.dismiss();
				}
			}
		}).create().show();
	}

	// The cases are the request codes held in the RequestCode_* fields.
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode)
		{
			// After an item is added (1) or an order sent (3), this picker is finished too, so
			// RESULT_OK is passed up.
			case 1:
				if (resultCode == RESULT_OK)
				{
					setResult(RESULT_OK);
					finish();
				}
				break;
			case 2:
				if (resultCode == RESULT_OK)
				{
					// A scan result is put into the search box, which refilters task lists through
					// the watcher. On Tasks in scanning mode the matching task opens; on catalog
					// and POI lists a search runs, global when that is allowed.
					String scanResult = data.getStringExtra("SCAN_RESULT");
					if (scanResult.length() > 0)
					{
						m_EditText.setText(scanResult);
						if (m_ListType == eListType.Tasks)
						{
							if (isScanning)
							{
								// The lookup uses m_StrToSearchInTasks, which the setText above
								// filled through the watcher.
								m_ScannerData = scanResult;
								checkIfScannedTaskExists();
							}
							else
								filterTasks(true);
						}
						else if (m_ListType == eListType.TasksUnassigned) {
							// nothing to search for unassigned tasks
						}
						else
						{
							if (AppConfiguration.CheckPermission(268435456) && AppConfiguration.CanSeeGlobalCatalog())
								searchInCatalog(0);
							else
								searchInCatalog(1);
						}
					}
					else
						m_Adapter.notifyDataSetChanged();
				}
				else if (resultCode == RESULT_CANCELED) {
					// Cancelling the scanner ends scanning mode.
					isScanning = false;
				}
				break;
			case 3:
				if (resultCode == RESULT_OK)
				{
					setResult(RESULT_OK);
					finish();
				}
				break;
			case 4:
				if (resultCode == RESULT_OK)
				{
					Toast.makeText(this, getString(R.string.OperationCompletedSuccessfully), Toast.LENGTH_LONG).show();
				}
				break;
			case 5:
				if (resultCode == RESULT_OK)
				{
					String scanResult = data.getStringExtra("SCAN_RESULT");
					m_EditText.setText(scanResult);
				}
				break;
			case 6:
				if (resultCode == RESULT_OK)
				{
					// The reordered list becomes ObjectsParser's list, and the flag makes
					// filterTasks read it on the next refilter in onResume.
					ObjectsParser.setTasksList(AppConfiguration.TasksForReorder);
					m_IsRefreshAfterReorderTasks = true;
				}
				break;
			case 7:
				if (resultCode == RESULT_OK)
				{
					// The reassigned task leaves this list: before protocol 18 through
					// CompletedTasks and ObjectsParser, afterwards from AppConfiguration.Tasks.
					if (AppConfiguration.ServerProtocol < 18)
					{
						AppConfiguration.CompletedTasks.add(TaskToReport.TaskNum);
						ObjectsParser.removeTaskFromTasksList(AppConfiguration.SelectedTask.getTaskGuid());
					}
					else
						AppConfiguration.Tasks.remove(AppConfiguration.SelectedTask);

					m_Adapter.remove(AppConfiguration.SelectedTask);
					m_Adapter.notifyDataSetChanged();
				}

				break;
			case 8:
				// The information screen for an others' task can ask for the task to be removed
				// through the NeedToRemoveSelectedTask extra.
				boolean needToRemoveSelectedTask = false;
				if (data != null)
				{
					needToRemoveSelectedTask = data.getBooleanExtra("NeedToRemoveSelectedTask", false);
				}
				if (resultCode == RESULT_OK && needToRemoveSelectedTask)
				{
					m_Adapter.remove(AppConfiguration.SelectedTask);
					m_Adapter.notifyDataSetChanged();
				}
				break;
			case 9:
				// Any return from the task report or the forms screens refilters, whatever the
				// result.
				filterTasks(true);
				break;
            case 10:
                if (resultCode == RESULT_OK)
                {
                    // The scanned code is used as the pull-task search string.
                    m_PullTaskSearchStr = data.getStringExtra("SCAN_RESULT");
                    pullTaskFromServer(m_PullTaskSearchStr);
                }
				else if (resultCode == RESULT_CANCELED) {
					isScanning = false;
				}
                break;
		}
	}

	// Reloads the POI rows from ObjectsParser and saves POIsSortType in the preferences.
	private void setItemsInPoiListAdapterAndSaveSortType()
	{
		((PoisAdapter)m_Adapter).setItems(ObjectsParser.getPOIList());
		m_Adapter.notifyDataSetChanged();
		SharedPreferences prefs = getSharedPreferences("MyPrefsFile", MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt(AppConfiguration.POIsSortType_TypeString, AppConfiguration.POIsSortType.getValue());
		editor.commit();
	}

	//Stores the current screen size
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		AppConfiguration.ScreenHeight = metrics.heightPixels;
		AppConfiguration.ScreenWidth = metrics.widthPixels;
		// Example: a 1080 by 1920 screen gives a centre point of (540, 960). Returning null
		// retains no object.
		AppConfiguration.ScreenCenterPoint = new Point(AppConfiguration.ScreenWidth / 2, AppConfiguration.ScreenHeight / 2);
		return (null);
	}

	// Back first clears the search boxes and stops the periodic refresh. It then steps back inside
	// the list when it can: out of a catalog search, out of closed-and-not-done mode, or up one
	// catalog category. Only when none of these applies does the activity close through the
	// superclass.
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0)
		{
			if (m_ETFilter != null)
				m_ETFilter.setText("");
			if (m_EditText != null)
				m_EditText.setText("");

			if (m_Timer != null)
			{
				m_Timer.cancel();
				m_Timer = null;
				// Refresh callbacks are removed here only when a timer exists. onDestroy removes
				// them again for Tasks lists.
				GcmIntentService.removeRunnable(m_UpdateUIAfterRefresh);
				DownloadTransactionsService.removeRunnable(m_UpdateUIAfterRefresh);
			}

			if (m_IsSearchCatalogItem)
			{
				m_IsSearchCatalogItem = false;
				new Thread()
				{
					public void run()
					{
						m_DisplayWaitPopup = true;
						// Restores the category view, scoped to the limited category or to 0. When
						// a task is selected, it also applies that task's allowed category codes
						// and catalog numbers.
						if (AppConfiguration.SelectedTask != null && (m_ListType == eListType.CatalogItemsTasks || m_ListType == eListType.CatalogItemsOrders ||
								m_ListType == eListType.Catalog || m_ListType == eListType.Form || m_ListType == eListType.DynamicCatalogItem))
						{
							ObjectsParser.setCatalogCategoriesItems(m_LimitedCatalogCategory != null ? m_LimitedCatalogCategory.getID() : 0,
																	AppConfiguration.HasPrivateCatalog,
																	AppConfiguration.SelectedTask.getLimitCatalogCategoriesSelectionToCodes(),
																	AppConfiguration.SelectedTask.getLimitCatalogItemsSelectionToCatalogNumbers());
						}
						else
							ObjectsParser.setCatalogCategoriesItems(m_LimitedCatalogCategory != null ? m_LimitedCatalogCategory.getID() : 0, AppConfiguration.HasPrivateCatalog, "", "");

						m_Handler.post(m_UpdateUIAfterRefresh);

					}
				}.start();
				m_ProgressDialog = ProgressDialog.show(TripleListActivity.this, getResources().getString(R.string.PleaseWait), getResources().getString(R.string.LoadingData), true);
				return (true);
			}
			else if (ObjectsParser.isClosedAndNotDoneTasksList)
			{
				registerForContextMenu(_listView);
				ObjectsParser.isClosedAndNotDoneTasksList = false;
				filterTasks(true);
				setTitleAccordingToFilter();
				return (true);
			}
			else if (m_CatalogCategoryParent != null && (m_ListType == eListType.CatalogItemsTasks || m_ListType == eListType.CatalogItemsOrders ||
							m_ListType == eListType.Catalog || m_ListType == eListType.Form || m_ListType == eListType.DynamicCatalogItem))
			{
				// Climbing stops at the limited category. When the current parent is that
				// category, Back leaves the activity instead.
				if (m_LimitedCatalogCategory == null || (m_LimitedCatalogCategory != null && m_LimitedCatalogCategory.getID() != m_CatalogCategoryParent.getID()))
				{
					if (m_ListType == eListType.CatalogItemsTasks)
						ObjectsParser.setCatalogCategoriesItems(m_CatalogCategoryParent.getParentID(), AppConfiguration.HasPrivateCatalog, AppConfiguration.SelectedTask.getLimitCatalogCategoriesSelectionToCodes(),
							AppConfiguration.SelectedTask.getLimitCatalogItemsSelectionToCatalogNumbers());
					else
						ObjectsParser.setCatalogCategoriesItems(m_CatalogCategoryParent.getParentID(), AppConfiguration.HasPrivateCatalog, "", "");
					// Cleared so that setItems can take the new parent from the reloaded rows.
					m_CatalogCategoryParent = null;
					m_Handler.post(m_UpdateUIAfterRefresh);
					return (true);
				}
			}
		}
		return (super.onKeyDown(keyCode, event));
	}

	//Opens the scanner and loads the scan sound
	private void initEAScan()
	{
        m_ScanManager = new ScanManager();
        m_ScanManager.openScanner();

        m_ScanManager.switchOutputMode( 0);
        soundpool = new SoundPool(1, AudioManager.STREAM_NOTIFICATION, 100);
        // A SoundPool with one stream. The sound is loaded from a fixed file path and played by
        // m_ScanReceiver.
        soundid = soundpool.load("/etc/Scan_new.ogg", 1);
	}

	//register the scan intent and sets the method that will be executed on every scan
	private void startEAScan()
	{
        // The scanner is opened again on every start, because stopEAScan closes it.
        m_ScanManager.openScanner();
        m_ScanManager.switchOutputMode( 0);

		// scanner results will be received in the intent method
		final IntentFilter filter = new IntentFilter();
		// Asks the scanner for the parameter strings with ids 200000 and 200002. The first one,
		// when non-empty, is used as the broadcast action.
		final int[] idbuf = new int[] { 200000, 200002 };
		String[] value_buf = m_ScanManager.getParameterString(idbuf);
		if (value_buf != null && value_buf[0] != null && !value_buf[0].equals("")) {
			filter.addAction(value_buf[0]);
		} else {
			filter.addAction("android.intent.ACTION_DECODE_DATA");// default
		}
		// Paired with the unregisterReceiver call in stopEAScan.
		registerReceiver(m_ScanReceiver, filter);
	}

	private void stopEAScan()
	{
        // unregisterReceiver throws when the receiver is not registered, for example on a second
        // stop, and that exception is ignored.
        m_ScanManager.closeScanner();
        try
        {
            unregisterReceiver(m_ScanReceiver);
        }
        catch (Exception e)
        {

        }
	}

	@Override
	protected void onDestroy()
	{
        super.onDestroy();
        if (m_Timer != null)
        {
            m_Timer.cancel();
            m_Timer = null;
        }
        // Only Tasks and ComboboxTask registered the refresh runnable in onCreate.
        if (m_ListType == eListType.Tasks || m_ListType == eListType.ComboboxTask)
        {
            GcmIntentService.removeRunnable(m_UpdateUIAfterRefresh);
            DownloadTransactionsService.removeRunnable(m_UpdateUIAfterRefresh);
        }
        // Matches the registerReceiver call in onCreate.
        unregisterReceiver(networkChangeReceiver);
	}


    @Override
    protected void onResume()
    {
        super.onResume();
        // EMDK is acquired again on every resume after the first, because onPause paused it.
        // Scanning restarts when permission3 bit 8192 is set.
        if(AppConfiguration.SupportsEMDK && !_isOnCreate) {
            m_EMDKProxy = EMDKProxy.getInstance(this, AppConfiguration.CheckPermission3(8192));
            if (m_EMDKProxy != null) {
                if(AppConfiguration.CheckPermission3(8192)) {
                    m_EMDKProxy.resume();
                    m_EMDKProxy.startScan();
                    isScaning = true;
                    if (buttonScanBarcode != null) buttonScanBarcode.setImageResource(R.drawable.barcode_scan_scanning_32);
                }
            }
        }
        // The broadcast scanner restarts on every resume, including the first.
        if (m_ScanManager != null) startEAScan();
        invalidateOptionsMenu();
        // Without an IMEI the activity closes itself.
        if (AppConfiguration.IMEI != null && AppConfiguration.IMEI.length()!=0)
        {
            if (m_ListType.equals(eListType.Tasks)) {
                // On SDK 23 and below, the Tasks list downloads again when a catalog download is
                // due. Above 23 it only refilters locally.
                if (Build.VERSION.SDK_INT <= 23)
                {
                    if (Utils.itsAboutTimeToDownloadCatalog())
                        downloadTasks();
                }
                else
                {
                    // Refiltering here also picks up a reorder made in ListViewDraggingAnimation,
                    // after which the reorder flag is dropped.
                    filterTasks(true);
                    m_IsRefreshAfterReorderTasks=false;
                }
            }
            else m_Adapter.notifyDataSetChanged();
            _isOnCreate = false;
        }
        else
        {
            finish();
        }
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // Hardware scanning stops whenever the screen leaves the foreground, and EMDK is also
        // paused.
        if (m_EMDKProxy!=null){
            _isOnCreate = false;
            if (isScanning) {
                isScanning=false;
                if (buttonScanBarcode != null) buttonScanBarcode.setImageResource(R.drawable.barcode_scan_32);
                m_EMDKProxy.stopScan();
            }
            m_EMDKProxy.pause();
        }else if (m_ScanManager != null) stopEAScan();
    }

    // Handles a hardware scan on the UI thread. In pull mode it closes the pull dialog, leaves
    // pull mode and pulls the scanned code. Otherwise it puts the code into the search box, whose
    // watcher filters task lists and sets m_StrToSearchInTasks, and then tries to open the
    // matching task.
    private void afterEMDKScanner(){
        if(_scanBarcodeForPullTasks){
            _dialog.dismiss();
            isScaning = false;
            if (m_EMDKProxy != null) {
                if (isScanning) {
                    isScanning = false;
                }
                _scanBarcodeForPullTasks = false;
            } else if (m_ScanManager != null) {
                stopEAScan();
                _scanBarcodeForPullTasks = false;
            }
            pullTaskFromServer(m_ScannerData);
        }
        else {
            m_EditText.setText(m_ScannerData);checkIfScannedTaskExists();
        }
    }

    // Opens, as a CloseTask report, the first visible task whose text contains
    // m_StrToSearchInTasks, if the user may report it (permission3 bit 16384 or task type flag
    // 16). Otherwise nothing happens. The search box is cleared before the report screen starts.
    private void checkIfScannedTaskExists(){

        boolean isFoundTask = false;
        Task foundTask=null;
        for(int i=0;i<m_Adapter.getCount();i++){
            foundTask = (Task)m_Adapter.getItem(i);
            if(foundTask.contains(m_StrToSearchInTasks)){
                isFoundTask=true;
                break;
            }
        }
        if(isFoundTask){
            if(AppConfiguration.CheckPermission3(16384) || foundTask.CheckTaskTypeFlags(16)) {
                AppConfiguration.SelectedTask = foundTask;
                TaskToReport.init(foundTask.getTaskGuid(), foundTask.getGUID(), foundTask.getEmployeeName(), foundTask.getName(), ServerUpdater.eEntryType.CloseTask,foundTask.getCategoryCode(),foundTask.getCategoryGuid());
                Intent intent = new Intent(this, TaskReportActivity.class);
                m_EditText.setText("");
                startActivity(intent);
            }
        }
    }

    // Starts the external scanner for request code 2. If no app handles the intent, the exception
    // leads to the install dialog.
    private void displayScannerActivity(){
        try {
            startActivityForResult(new Intent("com.google.zxing.client.android.SCAN"), 2);
        }
        catch (Exception e) {
            showDownloadZXINGBarcodeScannerDialog();
        }
    }

    // Same as displayScannerActivity but with request code 10, so the result goes to
    // pullTaskFromServer.
    private void displayScannerActivityForPullTask(){
        try {
            startActivityForResult(new Intent("com.google.zxing.client.android.SCAN"), 10);
        }
        catch (Exception e) {
            showDownloadZXINGBarcodeScannerDialog();
        }
    }

    // Returns true when the active network is connected. It logs a change only when the result
    // differs from the stored offline mode and a log URL is configured; the caller updates
    // IsOfflineMode afterwards.
    private boolean isOnline()
    {
        ConnectivityManager cm = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        boolean isOnline = netInfo != null && netInfo.isConnected();
        // log only when the connection state differs from the current offline mode
        if (AppConfiguration.SeqUrl.length() > 0
                && (isOnline && AppConfiguration.IsOfflineMode || !isOnline && !AppConfiguration.IsOfflineMode))
            OTLog.information(isOnline ? "!!!! App is ONLINE !!!!" : "!!!! App is OFFLINE !!!!", null);
        return isOnline;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // Only request code 4 (storage for downloads) is handled. If permission is granted the
        // file downloads; if refused, the dialog from the preparation step is closed.
        if (requestCode != 4)
            return;
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            downloadFile();
        else if (m_ProgressDialog != null && m_ProgressDialog.isShowing())
            m_ProgressDialog.dismiss();
    }

    // Adapter that shows its own copied list of categories and items rather than the list given to
    // ArrayAdapter. getCount, getItem and getView all read items, and setItems and the Filter
    // replace it.
    private class CatalogCategoriesItemsAdapter extends ArrayAdapter<ICatalogCategoryItem>
    {
        private ArrayList<ICatalogCategoryItem> items = new ArrayList<>();

        public CatalogCategoriesItemsAdapter(Context context, int textViewResourceId, ArrayList<ICatalogCategoryItem> objects)
        {
            super(context, textViewResourceId, objects);
            // Copies each entry: items through the CatalogItem copy constructor, and categories
            // rebuilt from their fields.
            for(int i=0;i<objects.size();i++)
            {
                ICatalogCategoryItem catalogItem = objects.get(i);
                if (catalogItem instanceof CatalogItem)
                    items.add(new CatalogItem((CatalogItem)objects.get(i)));
                else if (catalogItem instanceof CatalogCategory)
                {
                    CatalogCategory category = (CatalogCategory)catalogItem;
                    items.add(new CatalogCategory(category.getID(), category.getGUID(), category.getName(), category.getCode(), category.getParentGUID(), category.getParentID()));
                }
            }
        }

        /**
         * Replaces the rows with copies of objects and sets the title. When no parent is known, it
         * is taken from the first row: the category of an item, or the parent of a category, and
         * the title becomes that parent's name.
         */
        public void setItems(ArrayList<ICatalogCategoryItem> objects)
        {
            items.clear();
            for(int i=0;i<objects.size();i++)
            {
                ICatalogCategoryItem catalogItem = objects.get(i);
                if (catalogItem instanceof CatalogItem) {
                    if (m_CatalogCategoryParent == null) {
                        int categoryID = ((CatalogItem) catalogItem).getCategoryID();
                        m_CatalogCategoryParent = AppConfiguration.DB.getCatalogCategoryByID(categoryID);
                    }
                    items.add(new CatalogItem((CatalogItem)objects.get(i)));
                }
                else if (catalogItem instanceof CatalogCategory) {
                    if (m_CatalogCategoryParent == null) {
                        int parentID = ((CatalogCategory) catalogItem).getParentID();
                        m_CatalogCategoryParent = AppConfiguration.DB.getCatalogCategoryByID(parentID);
                    }
                    CatalogCategory category = (CatalogCategory)catalogItem;
                    items.add(new CatalogCategory(category.getID(), category.getGUID(), category.getName(), category.getCode(), category.getParentGUID(), category.getParentID()));
                }
            }
            // Search results have no single parent, so the parent is dropped and the generic title
            // is used.
            if (m_IsSearchCatalogItem)
                m_CatalogCategoryParent=null;
            if (m_CatalogCategoryParent != null)
                setTitle(m_CatalogCategoryParent.getName()) ;
            else
            {
                switch (m_ListType) {
                    case CatalogItemsTasks:
                        setTitle(getResources().getString(R.string.CatalogItems)+" - "+TaskToReport.TaskNum);
                        break;
                    default:
                        setTitle(getResources().getString(R.string.CatalogItems));
                }
            }
        }

        @Override
        public Filter getFilter() {
            // Filter runs performFiltering on a background thread and publishResults on the UI
            // thread, which then replaces items with the matches.
            return new Filter() {
                @Override
                protected void publishResults(CharSequence charSequence, FilterResults results) {
                    items = (ArrayList<ICatalogCategoryItem>) results.values;
                    notifyDataSetChanged();
                }

                @Override
                protected FilterResults performFiltering(CharSequence charSequence) {
                    ArrayList<ICatalogCategoryItem> filteredCustomers = getFilteredResults(charSequence.toString());
                    FilterResults results = new FilterResults();
                    results.values = filteredCustomers;

                    return results;
                }
            };
        }

        /**
         * Matches the name and the three display rows, ignoring case, so an empty constraint
         * matches every row. The source is ObjectsParser's current list, not items.
         */
        private ArrayList<ICatalogCategoryItem> getFilteredResults(String constraint){
            // When the first load hit the display cap, the database is queried again for the
            // constraint inside m_CategoryGUID's category, so rows beyond the cap can match. The
            // private-only flag is false here.
            if(m_DisplayMaxCatalogItemsNumber && m_CategoryGUID!= null && m_CategoryGUID.length()>0){
                Integer categoryID = AppConfiguration.DB.getCatalogCategoryID(m_CategoryGUID,"");
                if(categoryID!=null)
                    ObjectsParser.setCatalogCategoriesItems(categoryID.intValue(),constraint,false,"","");
            }
            ArrayList<ICatalogCategoryItem> list = ObjectsParser.getCatalogCategoriesItems();
            ArrayList<ICatalogCategoryItem> result = new ArrayList<>();
            if (constraint!=null && list!=null && list.size()>0){
                for(ICatalogCategoryItem i : list){
                    if(i.getName().toLowerCase().contains(constraint.toLowerCase()) ||
                            i.getDisplayRow1().toLowerCase().contains(constraint.toLowerCase()) ||
                            i.getDisplayRow2().toLowerCase().contains(constraint.toLowerCase()) ||
                            i.getDisplayRow3().toLowerCase().contains(constraint.toLowerCase()))
                        result.add(i);
                }
            }
            return result;
        }


        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public ICatalogCategoryItem getItem(int position) {
            return items.get(position);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            // A new row view is inflated on every call. Items in search mode use the three-line
            // row, and everything else uses the two-line row with an image.
            ICatalogCategoryItem catalogItem = items.get(position);

            LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View v;
            if (catalogItem instanceof CatalogItem && m_IsSearchCatalogItem)
                v = vi.inflate((AppConfiguration.isRTL() ? R.layout.triple_list_row_rtl : R.layout.triple_list_row_ltr), null);
            else v = vi.inflate((AppConfiguration.isRTL() ? R.layout.double_list_row_with_image_rtl : R.layout.double_list_row_with_image_ltr), null);

            if (catalogItem != null)
            {
                TextView row1 = (TextView)v.findViewById(R.id.toptext);
                TextView row2 = (TextView)v.findViewById(R.id.middletext);
                TextView row3 = (TextView)v.findViewById(R.id.bottomtext);
                ImageView icon = (ImageView)v.findViewById(R.id.icon);
                if (row1!=null)
                    row1.setText(catalogItem.getDisplayRow1());
                if (row2!=null)
                    row2.setText(catalogItem.getDisplayRow2());
                if (row3!=null)
                    row3.setText(row2!=null ? catalogItem.getDisplayRow3() : catalogItem.getDisplayRow2());

                if (icon != null)
                {
                    String imagePathURL = "";
                    if (catalogItem instanceof CatalogCategory)
                        icon.setImageResource(R.drawable.folder_50);
                    else if (catalogItem instanceof CatalogItem) {
                        CatalogItem catalogItemTemp = (CatalogItem) catalogItem;
                        imagePathURL = catalogItemTemp.getPictureURL();
                        // The second picture URL is the fallback. With neither URL, the barcode
                        // drawable is shown.
                        if(imagePathURL==null || imagePathURL.length()==0)
                            imagePathURL = catalogItemTemp.getPictureURL2();
                        if (imagePathURL==null || imagePathURL.length() == 0)
                            icon.setImageResource(R.drawable.barcode_50);
                        else
                        {
                            // Picasso loads the picture cropped to 100 by 100, showing the barcode
                            // drawable while loading.
                            Picasso
                                    .with(TripleListActivity.this)
                                    .load(imagePathURL)
                                    .placeholder(R.drawable.barcode_50)
                                    .resize(100,100)
                                    .centerCrop()
                                    .into(icon);
                        }
                    }
                    // Tapping a picture opens it full screen in a dialog that closes with its
                    // button or Back.
                    if(imagePathURL!=null && imagePathURL.length()>0){
                        final String pictureURLForPreview = imagePathURL;
                        icon.setOnClickListener(new View.OnClickListener() {
                                    public void onClick(View v) {
                                        final Dialog nagDialog = new Dialog(TripleListActivity.this, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
                                        nagDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                                        nagDialog.setCancelable(true);
                                        nagDialog.setContentView(R.layout.preview_image);
                                        nagDialog.getWindow().getAttributes().windowAnimations = R.style.dialog_animation;
                                        Button btnClose = (Button) nagDialog.findViewById(R.id.btnIvClose);
                                        ImageView ivPreview = (ImageView) nagDialog.findViewById(R.id.iv_preview_image);
                                        Picasso
                                                .with(TripleListActivity.this)
                                                .load(pictureURLForPreview)
                                                .placeholder(R.drawable.generic_picture)
                                                .into(ivPreview);
                                        btnClose.setOnClickListener(new View.OnClickListener() {
                                            public void onClick(View arg0) {
                                                nagDialog.dismiss();
                                            }
                                        });
                                        nagDialog.show();
                                    }
                                }
                        );
                    }
                }
            }
            return v;
        }
    }

    // Device rows show the name, last address and last position time. The icon is the attached
    // employee's or vehicle's when there is one, and up to seven extra icons follow. items is the
    // list last given to the constructor or setItems, held by reference, and row views are reused.
    private class MDAdapter extends ArrayAdapter<MobileDevice> {

        private ArrayList<MobileDevice> items;

        public MDAdapter(Context context, int textViewResourceId, ArrayList<MobileDevice> objects) {
            super(context, textViewResourceId, objects);
            this.items = objects;
        }

        public void setItems(ArrayList<MobileDevice> objects)
        {
            items = objects;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            View v = convertView;
            if (v == null)
            {
                LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                if (AppConfiguration.isRTL())
                    v = vi.inflate(R.layout.triple_list_row_rtl, null);
                else
                    v = vi.inflate(R.layout.triple_list_row_ltr, null);
            }
            MobileDevice o = null;
            // A position past the end of items is caught, and the row is returned without new
            // content.
            try
            {
                o = items.get(position);
            }
            catch(Exception e)
            {

            }
            if (o != null) {
                TextView row1 = (TextView) v.findViewById(R.id.toptext);
                TextView row2 = (TextView) v.findViewById(R.id.middletext);
                TextView row3 = (TextView) v.findViewById(R.id.bottomtext);
                if (row1 != null)
                    row1.setText(o.getDisplayText());
                if (row2 != null)
                    row2.setText(o.getLastAddress());
                if (row3 != null) {
                    row3.setText(o.getLastPositionTimeStampFromEpochString());
                }

                ImageView icon = (ImageView) v.findViewById(R.id.icon);
                Object attachedObject = o.getAttachedObject();
                if (attachedObject != null) {
                    if (attachedObject instanceof Employee)
                        icon.setImageBitmap(((Employee) attachedObject).getIcon());
                    else
                        icon.setImageBitmap(((Vehicle) attachedObject).getIcon());
                } else
                    icon.setImageBitmap(o.getIcon());
                setAdditionalIcons(v, o.getAdditionalIcons());
            }
            return v;
        }
    }

    // POI rows built from copies of the parser's POIs. Like the catalog adapter, it serves its own
    // items list and filters by name or customer number.
    private class PoisAdapter extends ArrayAdapter<POI> {

        private ArrayList<POI> items = new ArrayList<>();

        public PoisAdapter(Context context, int textViewResourceId, ArrayList<POI> objects) {
            super(context, textViewResourceId, objects);
            for(int i=0;i<objects.size();i++)
                items.add(new POI(objects.get(i)));
        }

        public void setItems(ArrayList<POI> objects)
        {
            items.clear();
            for(int i=0;i<objects.size();i++)
                items.add(new POI(objects.get(i)));
        }

        @Override
        public Filter getFilter() {
            return new Filter() {
                @Override
                protected void publishResults(CharSequence charSequence, FilterResults results) {
                    items = (ArrayList<POI>) results.values;
                    notifyDataSetChanged();
                }

                @Override
                protected FilterResults performFiltering(CharSequence charSequence) {
                    ArrayList<POI> filteredCustomers = getFilteredResults(charSequence.toString());
                    FilterResults results = new FilterResults();
                    results.values = filteredCustomers;

                    return results;
                }
            };
        }

        /**
         * Case-insensitive substring match on the name or customer number, against ObjectsParser's
         * POI list. For example, "12" matches customer number "A123".
         */
        private ArrayList<POI> getFilteredResults(String constraint){
            ArrayList<POI> list = ObjectsParser.getPOIList();
            ArrayList<POI> filterList = new ArrayList<>();
            if (constraint!=null && list!=null && list.size()>0){
                for(POI p : list){
                    if(p.getName().toLowerCase().contains(constraint.toLowerCase()) ||
                            p.getCustomerNum().toLowerCase().contains(constraint.toLowerCase()))
                        filterList.add(p);
                }
            }
            return filterList;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public POI getItem(int position)
        {
            return items.get(position);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            View v = convertView;
            if (v == null)
            {
                LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                // Without a category name, rows have three lines and show the layer. With one,
                // they have two lines.
                if(m_CategoryName==null) {
                    if (AppConfiguration.isRTL())
                        v = vi.inflate(R.layout.triple_list_row_without_image_rtl, null);
                    else
                        v = vi.inflate(R.layout.triple_list_row_without_image_ltr, null);
                }
                else {
                    if (AppConfiguration.isRTL())
                        v = vi.inflate(R.layout.double_list_row_rtl, null);
                    else
                        v = vi.inflate(R.layout.double_list_row_ltr, null);
                }
            }
            POI o = items.get(position);
            if (o != null)
            {
                TextView row1 = (TextView)v.findViewById(R.id.toptext);
                TextView row2 = (TextView)v.findViewById(R.id.middletext);
                TextView row3 = (TextView)v.findViewById(R.id.bottomtext);
                if (row1!=null) {
                    row1.setText(o.getName());
                }
                if (row2!=null) {
                    row2.setText(o.getCustomerNum());
                }
                if (row3!=null) {
                    if(m_CategoryName==null) {
                        String strLayerType = ObjectsParser.getPoiLayerNameByID(o.getLayerID());
                        // Double.MAX_VALUE means the distance is not known. Otherwise the distance
                        // is shown with two decimals, for example "Shops - 1.25" followed by the
                        // km string.
                        if(o.getDistance()!=Double.MAX_VALUE)
                            row3.setText(String.format("%s - %.2f %s", strLayerType, o.getDistance(), getString(R.string.KM)));
                        else
                            row3.setText(strLayerType);
                    }
                    else {
                        if (o.getDistance() != Double.MAX_VALUE)
                            row3.setText(String.format("%.2f %s", o.getDistance(), getString(R.string.KM)));
                        else
                            row3.setText("");
                    }
                }
            }
            return v;
        }
    }
}
