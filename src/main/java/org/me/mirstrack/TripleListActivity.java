package org.me.mirstrack;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.device.ScanManager;
import android.media.SoundPool;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import java.util.Timer;
import org.me.mirstrack.EMDKSymbol.EMDKProxy;
import org.me.mirstrack.EMDKSymbol.EMDKScannerListener;
import org.me.mirstrack.Objects.CatalogCategory;

/**
 * A list screen whose content is chosen by m_ListType. It takes scans both through
 * EMDKScannerListener and through broadcasts handled by m_ScanReceiver.
 */
public class TripleListActivity extends AppCompatBaseActivity implements EMDKScannerListener, ActivityCompat.OnRequestPermissionsResultCallback
{
	private enum eListType { MD, Tasks, CatalogItemsTasks, CatalogItemsOrders, PoisOrders, PoisAttendnace, PoisTaskAdd, PoisForm, PoisFormCustomer, PoisFormDistributionCenter, Catalog, Form, TasksOthers, PoisRouteOptimizationDeparturePOI, PoisRouteOptimizationArrivalPOI, POIs, TasksUnassigned, DynamicCatalogItem, ComboboxTask };

	/**
	 * Options-menu item ids. Each must stay distinct, because a selection is told apart only by
	 * its id. Values do not follow the order of the names; for example, FILTER_30 is 16 and
	 * FILTER_180 is 18.
	 */
	private static final int ADD_MENU_ID = 21;
	private static final int CLOSEDANDNOTDONE_MENU_ID = 23;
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
	private static final int FILTER_THISMONTH = 45;
	private static final int FILTER_THISWEEK = 12;
	private static final int FILTER_TODAY = 9;
	private static final int FILTER_TOMORROW = 11;
	private static final int FILTER_YESTERDAY = 10;
	private static final int GROUP_BY_CATEGORY_MENU_ID = 5;
	private static final int GROUP_BY_CUSTOMER_MENU_ID = 6;
	private static final int GROUP_BY_DATA_MENU_ID = 38;
	private static final int GROUP_BY_MENU_ID = 4;
	private static final int GROUP_BY_WORK_ORDER_MENU_ID = 29;
	private static final int MAIN_MENU_MENU_ID = 20;
	private static final int OFFLINE_MENU_ID = 2;
	private static final int POI_Type = 43;
	private static final int REFRESH_MENU_ID = 22;
	private static final int Reorder_MENU_ID = 33;
	private static final int RouteOptimization_MENU_ID = 34;
	private static final int SCAN_BARCODE_MENU_ID = 27;
	private static final int SETTINGS_MENU_ID = 3;
	private static final int SORT_ABC = 31;
	private static final int SORT_BY_ACTIVE_DEVICES_MENU_ID = 30;
	private static final int SORT_DISTANCE = 41;
	private static final int SORT_MENU_ID = 40;
	private static final int SORT_TIME = 32;
	private static final int Search_MENU_ID = 28;
	private static final int ShowOnMap_MENU_ID = 35;
	private static final int TasksList_MENU_ID = 24;
	private static final int UNSORT_DISTANCE = 42;

	/**
	 * Request codes for started activities. Each must be unique so that a returned result maps
	 * back to exactly one request.
	 */
	private final int RequestCode_SelectedItemAddActivity = 1;
	private final int RequestCode_ScanBarcode = 2;
	private final int RequestCode_PoisOrders = 3;
	private final int RequestCode_OTExtension = 4;
	private final int RequestCode_ScanBarcodeForSearchInCategory = 5;
	private final int RequestCode_ReorderTasks = 6;
	private final int RequestCode_AfterReassignTask = 7;
	private final int RequestCode_AfterReassignTaskOthers = 8;
	private final int RequestCode_NeedTasksRefresh = 9;
	private final int RequestCode_ScanBarcodeForPullTask = 10;

	private AlertDialog _dialog;
	private ImageView buttonScanBarcode;
	private boolean isSuccessfullySent; 
	private String barcodeStr;	
	
	private final int USE_PRIVATE_CATALOG = 1;
	private final int USE_GLOBAL_CATALOG = 0;
	private String m_CategoryGUID;

	private eListType m_ListType;
	private String m_CategoryName;
	private int m_Layout;
	private Context m_Context;
	private ProgressDialog m_ProgressDialog;
	private ArrayAdapter m_Adapter;
	private CatalogCategory m_CatalogCategoryParent;
	private EditText m_ETFilter;
	private Timer m_Timer;
	/**
	 * Created while the activity is constructed, so it is bound to the UI thread's looper and
	 * posted runnables run there.
	 */
	final Handler m_Handler = new Handler();

	/**
	 * Each runnable below is posted to m_Handler so that its step touches views only on the UI
	 * thread.
	 */
	final Runnable m_UpdateUI = new Runnable()
	{
		public void run()
		{
			updateUI();
		}
	};
	
	final Runnable m_UpdateUIAfterDownloadEmployeeList = new Runnable()
	{
		public void run()
		{
			showEmployeesList();
		}
	};
	
	final Runnable m_UpdateUIAfterCustomerVisitsList = new Runnable()
	{
		public void run()
		{
			showCustomerVisitsList();
		}
	};
	
	final Runnable m_UpdateUIAfterPrepareTaskExternalFileForDownload = new Runnable()
	{
		public void run()
		{
			if (ContextCompat.checkSelfPermission(TripleListActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
			{
				// Request code 4 identifies this request in the permission-result callback this
				// class implements. Here the download starts only when write access is already
				// granted.
				ActivityCompat.requestPermissions(TripleListActivity.this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, 4);
			}
			else
				downloadFile();
		}
	};

	final Runnable m_UpdateUIAfterRefresh = new Runnable()
	{
		public void run()
		{
			updateUIAfterRefresh();
		}
	};

	final Runnable m_UpdateUIAfterPullTaskFromServer = new Runnable()
	{
		public void run()
		{
			updateUIAfterPullTaskFromServer();
		}
	};

	final Runnable m_AfterEMDKScanner = new Runnable()
	{
		public void run()
		{
			afterEMDKScanner();
		}
	};

    private long m_LastTimeOptionMenuPressed;

	private boolean m_DisplayWaitPopup = true;
	private EditText m_EditText = null;
	
	private ScanManager m_ScanManager;
	private String m_ScannerData;


	private String m_StrToSearchInTasks = "";
	private boolean isScanning = false;
	
	private static final String SCAN_ACTION = "android.intent.ACTION_DECODE_DATA";
	
	private boolean m_IsRefreshAfterReorderTasks = false;
	private boolean m_SortTasksByDistance = false;
	private boolean m_DisplayMaxCatalogItemsNumber = false;
	private boolean m_IsSearchCatalogItem = false;
	private boolean m_ScrollToZeroPosition = false;

	private String m_FileName = "";
	private String m_FileURL = "";

	private ListView _listView;
	
	private CatalogCategory m_LimitedCatalogCategory;
	
	private eClosedAndNotDoneFilter m_ClosedAndNotDoneFilter; 
	private boolean m_IsActionItem;
	
	private enum eClosedAndNotDoneFilter { Today , Yesterday, LastWeek, LastMonth, ThisMonth };

	private int m_PoiLayerID;

	private EMDKProxy m_EMDKProxy;

	private SoundPool soundpool = null;
	private int soundid;
	private boolean isScaning = false; 

	private boolean m_IsAssignToMeOnly = false;
	private String m_PullTaskSearchStr = "";
	private boolean _scanBarcodeForPullTasks = false;
	private boolean _isOnCreate = true;

	// Context menu item ids
	private final int Menu_Info = 1;
	/**
	 * Context-menu item ids, all distinct from one another. Menu_Map and Menu_Waze take 30 and 31,
	 * and Menu_PullUnassignedTask takes 36, outside the 1 to 29 block.
	 */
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

	BroadcastReceiver m_ScanReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			isScaning = false;
			// soundpool starts as null and soundid is unset, so both must be prepared before this
			// receiver can fire.
			soundpool.play(soundid, 1.0f, 1.0f, 0, 0, 1.0f);
			final byte[] barcode = intent.getByteArrayExtra("barcode");
			// A missing "barcode" extra has no default here, so the decode below needs the byte
			// array to be present.
			final int barcodelen = intent.getIntExtra("length", 0);
			final byte temp = intent.getByteExtra("barcodeType", (byte) 0);
			Log.i("debug", "----codetype--" + temp);

	        // Only the first barcodelen bytes are decoded, using the platform default charset. A
	        // missing "length" extra defaults to 0 and yields an empty string.
	        m_ScannerData = new String(barcode, 0, barcodelen);	
	        // Posting defers afterEMDKScanner until onReceive returns. It runs on m_Handler's
	        // thread and reads the m_ScannerData stored just above.
	        m_Handler.post(m_AfterEMDKScanner);				
		}

	};

    private BroadcastReceiver networkChangeReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// The global offline flag is recomputed on every connectivity broadcast.
			AppConfiguration.IsOfflineMode = !isOnline();
			// Forces the options menu to be prepared again so it reflects the new offline state.
			invalidateOptionsMenu();
		}

	};
}
