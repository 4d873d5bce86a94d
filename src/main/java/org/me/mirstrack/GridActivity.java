/*
 * Runs the app's home screen: a grid of icons whose set and order depend on the user's
 * permissions, the enabled system modules and the server protocol version, plus sub-grids for
 * location actions, distribution entries and employee or vehicle icon pickers. setIconsPosition
 * gives every shown icon a grid position, ImageAdapter draws the grid chosen by m_CurrentMenu, and
 * the click listener maps a tapped position back to an eNextScreenToDisplay value. switchScreen
 * stores that value in m_NextScreen and usually loads data on a worker thread behind a progress
 * dialog. The worker then posts updateUI to the main thread, which reads the shared
 * isSuccessfullySent flag and opens the next screen. A barcode scanned from the distribution grid
 * leads to a task and form lookup that builds the form to send before the form screen opens.
 */
package org.me.mirstrack;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.PointF;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gcm.GCMRegistrar;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;
import org.me.mirstrack.BackgroundServices.DownloadTransactionsService;
import org.me.mirstrack.Bids.BidsActivity;
import org.me.mirstrack.Forms.Form;
import org.me.mirstrack.Forms.FormActivity;
import org.me.mirstrack.Forms.FormField;
import org.me.mirstrack.Forms.FormFieldToSend;
import org.me.mirstrack.Forms.FormLink;
import org.me.mirstrack.Forms.FormToSend;
import org.me.mirstrack.Location.LocationMngr;
import org.me.mirstrack.Logging.OTLog;
import org.me.mirstrack.Map.LayerItem;
import org.me.mirstrack.Map.OCMapActivity;
import org.me.mirstrack.NetworkConnection.ServerUpdater;
import org.me.mirstrack.Objects.ObjectsParser;
import org.me.mirstrack.Objects.OrderToReport;
import org.me.mirstrack.Objects.Task;
import org.me.mirstrack.Objects.TaskToReport;

/**
 * Implements the permission-result callback so that the fine-location request (code 1) and the
 * phone-call request (code 3) both come back to onRequestPermissionsResult.
 */
public class GridActivity extends AppCompatBaseActivity implements ActivityCompat.OnRequestPermissionsResultCallback
{
	/**
	 * Each value is used as both the item ID and the sort order when onPrepareOptionsMenu rebuilds
	 * the action bar, so the status icon sorts before the offline icon.
	 */
	private static final int BusyStatus_MENU_ID = Menu.FIRST+1;
	private static final int OFFLINE_MENU_ID = Menu.FIRST+2;

	/**
	 * EmployeeIcons and VehicleIcons are set only from the MenuType extra in onCreate. Main,
	 * Location and Distribution can also be switched to while the screen runs, and the back key
	 * returns Location and Distribution to Main.
	 */
	public enum eCurrentManuType
	{
		Main,
		Location,
		EmployeeIcons,
		VehicleIcons,
		Distribution
	}

	/**
	 * Request codes matched in onActivityResult. showEmployeesListAndRefreshTasks passes the
	 * literal 1, so its result lands in the refresh-tasks branch.
	 */
	private final int RequestCode_RefreshTasksList = 1;
	private final int RequestCode_AfterSplashScreen = 2;
	private final int RequestCode_Scan_Barcode = 3;

	/**
	 * A destination chosen by a click or by the startup setting: switchScreen does the loading for
	 * it and updateUI opens the matching screen afterwards. Alert is never clicked directly; the
	 * employee-list workers switch to it when the list comes back empty.
	 */
	private enum eNextScreenToDisplay
	{
		Alert,
		ShowLocationOnMap,
		NoLocationAlert,
		NoGPSLocationAlert,
		TasksList,
		Orders,
		Settings,
		Attendance,
		EmployeesMultiList,
		EmployeesListAndRefreshTasks,
		MDList,
		SendEmergency,
		SendCurrentLocation,
		Exit,
		GPSData,
		SendFree,
		SendBusy,
		POIs,
		Help,
		Forms,
		SentOutboxItems,
		SendDebug,
		Catalog,
		OTExtension,
    	AttendanceReports,
    	UnassignedTasks,
    	Bids,
    	ScanActivity,
    	DistributionMenu
	};
	/**
	 * Written on the main thread by switchScreen and, for the employee lists, overwritten from a
	 * worker thread. updateUI reads it once the work is posted back, so it must still hold the
	 * current destination when updateUI runs.
	 */
	private eNextScreenToDisplay m_NextScreen;
	/**
	 * The entry type picked in the distribution grid before scanning; afterBarcodeScanned uses it
	 * to choose the form. A tap on a position that matches none of the three icons keeps the
	 * previous value.
	 */
	private ServerUpdater.eEntryType m_EntryType;

	/**
	 * Main-menu positions are filled in by setIconsPosition. A field still at -1 never equals a
	 * real grid position, so the click and draw checks pass over that icon.
	 */
	private int NumOfIcons_MainMenu = -1; 
	private int MainManu_IconPosition_Debug = -1;
	private int MainManu_IconPosition_Location = -1;
	private int MainManu_IconPosition_Distribution = -1;
	private int MainManu_IconPosition_Attendance = -1;
	private int MainManu_IconPosition_AttendanceOthers = -1;
    private int MainManu_IconPosition_AttendanceReports = -1;
	private int MainManu_IconPosition_Tasks = -1;
	private int MainManu_IconPosition_TasksOthers = -1;
    private int MainManu_IconPosition_TasksUnassigned = -1;
	private int MainManu_IconPosition_Bids = -1;
	private int MainManu_IconPosition_Orders = -1;
	private int MainManu_IconPosition_Forms = -1;
	private int MainManu_IconPosition_SentOutboxItems = -1;
	private int MainManu_IconPosition_Emergency = -1;
	private int MainManu_IconPosition_Settings = -1;
	private int MainManu_IconPosition_Exit = -1;
	private int MainManu_IconPosition_Free = -1;
	private int MainManu_IconPosition_Busy = -1;
	private int MainManu_IconPosition_POIs = -1;
	private int MainManu_IconPosition_Help = -1;
	private int MainManu_IconPosition_Catalog = -1;
	private int MainMenu_IconPosition_OTExtensionButton = 1000; // All the new buttons are treated as one, this is the position of the first one.

	/**
	 * Location sub-menu positions, laid out by setIconsPosition in the same way as the main menu.
	 */
	private int NumOfIcons_LocationMenu = -1; 
	private int LocationMenu_IconPosition_ActiveDevices = -1;
	private int LocationMenu_IconPosition_SendCurrentLocation = -1;
	private int LocationMenu_IconPosition_Map = -1;
	private int LocationMenu_IconPosition_GPSData = -1;

	/**
	 * Fixed layouts for the two icon pickers. The count bounds getCount, so the employee grid
	 * shows positions 0 to 5 and the vehicle grid shows 0 to 6; position 0 is the default icon in
	 * both.
	 */
	private final int NumOfIcons_EmployeeIcons = 6; 
	private final int LocationMenu_IconPosition_Default = 0;
	private final int LocationMenu_IconPosition_Admin = 1;
	private final int LocationMenu_IconPosition_African = 2;
	private final int LocationMenu_IconPosition_Fireman = 3;
	private final int LocationMenu_IconPosition_Nurse = 4;
	private final int LocationMenu_IconPosition_Receptionist = 5;

	private final int NumOfIcons_VehicleIcons = 7; 
	private final int LocationMenu_IconPosition_Truck = 1;
	private final int LocationMenu_IconPosition_AmericanTaxi = 2;
	private final int LocationMenu_IconPosition_CraneTruck = 3;
	private final int LocationMenu_IconPosition_RacingBike = 4;
	private final int LocationMenu_IconPosition_Tractor = 5;
	private final int LocationMenu_IconPosition_Plane = 6;

	/**
	 * Distribution sub-menu positions. Each of the three icons appears only when its permission
	 * bit is set, so the count can be zero.
	 */
	private int NumOfIcons_DistributionIcons = -1;
	private int DistributionMenu_IconPosition_Suspend = -1;
	private int DistributionMenu_IconPosition_Close = -1;
	private int DistributionMenu_IconPosition_NotDone = -1;

	/**
	 * Result of the latest background send or download. Worker threads write it and updateUI reads
	 * it on the main thread; because it is static, every instance of this screen shares it.
	 */
	public static boolean isSuccessfullySent;
	/**
	 * Created while the activity is constructed on the main thread, so every runnable posted to
	 * it, including from worker threads, runs on the UI thread.
	 */
	final Handler m_Handler = new Handler();
	/**
	 * Posted by workers when their work is done; updateUI then closes the dialog and acts on
	 * m_NextScreen.
	 */
	final Runnable m_UpdateUI = new Runnable()
	{
		public void run()
		{
			updateUI();
		}
	};

	final Runnable m_UpdateUIAfterForm = new Runnable()
	{
		public void run()
		{
			updateUIAfterForm();
		}
	};

	/**
	 * The unassigned-tasks flow posts these two in turn: the first after the catalog download, and
	 * the second after the task-list request that the first one starts.
	 */
	final Runnable m_UpdateUIAfterUnassignedTasks1 = new Runnable()
	{
		public void run()
		{
			updateUIAfterUnassignedTasks1();
		}
	};

	final Runnable m_UpdateUIAfterUnassignedTasks2 = new Runnable()
	{
		public void run()
		{
			updateUIAfterUnassignedTasks2();
		}
	};

	/**
	 * Registered with the push service and the transaction-download service in onCreate and
	 * removed in exitApp and onDestroy, so those services can have the action bar icons rebuilt.
	 */
	final Runnable m_UpdateOptionsMenu = new Runnable()
	{
		public void run()
		{
			updateOptionsMenu();
		}
	};

	private GridView m_GridView;
	private ImageAdapter m_ImageAdapter;
	private ProgressDialog m_ProgressDialog;
	/**
	 * The latest worker started by switchScreen, the exit dialog or setSelectedForm.
	 * onRetainCustomNonConfigurationInstance joins it before a configuration change.
	 */
	private Thread m_ProcessThread;
	/**
	 * Time of the last accepted grid tap, used to drop taps that arrive within
	 * AppConfiguration.DoubleTapInterval of it. A value of zero turns the check off for the next
	 * tap.
	 */
	private long m_LastTimeOptionMenuPressed;
	private LocationMngr m_LocMgr;
	/**
	 * Set from the MoveTaskToBack extra; init then sends the app to the background after it has
	 * set up the main menu.
	 */
	private boolean m_NeedToMoveTaskToBack;
	private eCurrentManuType m_CurrentMenu;
	/**
	 * Set just before the emergency call starts. In the two-icon mode, the next onRestart then
	 * sends the app to the background instead of sending another emergency report.
	 */
	private boolean m_IsBackFromEmergencyCall;
    /**
     * Drives progressHandler every 100 ms while a catalog download runs. Each download path
     * creates a new timer and cancels it when the download returns.
     */
    Timer m_Timer;

    /**
     * True when at least one loaded form has a category GUID; showForms then opens the grouped
     * list instead of the flat one.
     */
    private boolean m_DisplayFormsGroupByCategories;
    
    /**
     * Reads the launch extras to pick the grid, then either runs MainActivity first or calls init
     * directly. It registers the menu-refresh runnable with both background services and starts
     * listening for connectivity changes; each of these runs on every path.
     */
    @Override
	public void onCreate(Bundle savedInstanceState)
	{
		AppConfiguration.AppTheme = 0;
		super.onCreate(savedInstanceState);

        // Must come before parseProviderConfigFile, which opens the shared preferences through
        // this context.
        AppConfiguration.ApplicationContext = this;
        
        parseProviderConfigFile();

        // MenuType picks the grid. A missing or unknown value, or no extras at all, falls back to
        // Main.
        Bundle extras = getIntent().getExtras();
        if (extras != null)
		{
            m_NeedToMoveTaskToBack = extras.getBoolean("MoveTaskToBack", false);
            String menuType = extras.getString("MenuType");
            if (menuType != null)
            {
            	if (menuType.equals("EmployeeIcons"))
                    m_CurrentMenu = eCurrentManuType.EmployeeIcons;
            	else if (menuType.equals("VehicleIcons"))
                    m_CurrentMenu = eCurrentManuType.VehicleIcons;
            	else if (menuType.equals("Distribution"))
                    m_CurrentMenu = eCurrentManuType.Distribution;
            	else
            		m_CurrentMenu = eCurrentManuType.Main;
            }
            else
            	m_CurrentMenu = eCurrentManuType.Main;
		}
		else
    		m_CurrentMenu = eCurrentManuType.Main;
        
        // For the main menu on a fresh start, MainActivity runs first. init then runs from
        // onActivityResult on RESULT_OK, and exitApp runs on any other result.
        if (!m_IsOrientationChanged && m_CurrentMenu == eCurrentManuType.Main)
            startActivityForResult(new Intent(this, MainActivity.class), RequestCode_AfterSplashScreen);
        else
        	init();
        
        GcmIntentService.addRunnable(m_UpdateOptionsMenu);
        DownloadTransactionsService.addRunnable(m_UpdateOptionsMenu);
        
        // Lets offline mode and the offline icon follow the network; the receiver is unregistered
        // in onDestroy.
        IntentFilter filter1 = new IntentFilter();
        filter1.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(networkChangeReceiver, filter1);
    }

	/**
	 * Runs only when the launching intent carries a URI scheme. It reads the whole stream into one
	 * string, joining lines without separators, parses it as a JSON object and copies each key
	 * that is present into the current provider; absent keys leave the old values. Every provider
	 * field is then saved to MyPrefsFile, together with the invitation number (empty when none was
	 * given) and the current time. Any failure ends the method quietly, possibly after some
	 * provider fields were already changed in memory but before anything was saved.
	 */
	private void parseProviderConfigFile()
    {
        if (getIntent().getScheme() != null)
        {
            try
            {
                InputStream is = getContentResolver().openInputStream(getIntent().getData());

                BufferedReader reader = new BufferedReader(new InputStreamReader(is));
                StringBuilder sb;
                try
                {
                    // available() only sizes the builder's first buffer; the loop still reads to
                    // the end of the stream.
                    sb = new StringBuilder(is.available());
                    String line;
                    while ((line = reader.readLine()) != null)
                        sb.append(line);
                }
                finally
                {
                    reader.close();
                }

                JSONObject json = new JSONObject(sb.toString());
                if (json.has("Name"))
                    AppConfiguration.CurrentProvider.Name = json.getString("Name");
                if (json.has("SMSNumber"))
                    AppConfiguration.CurrentProvider.SendSMSNumber = json.getString("SMSNumber");
                if (json.has("URL"))
                {
                    // A new URL also becomes the last-used URL, so the two start out equal.
                    AppConfiguration.CurrentProvider.URL = json.getString("URL");
                    AppConfiguration.CurrentProvider.LastUseURL = AppConfiguration.CurrentProvider.URL;
                }
                if (json.has("URL2"))
                    AppConfiguration.CurrentProvider.URL2 = json.getString("URL2");
                if (json.has("LogoImage"))
                    AppConfiguration.CurrentProvider.LogoImage = json.getString("LogoImage");
                String invitationNumber = json.has("InvitationNumber")? json.getString("InvitationNumber") : "";

                SharedPreferences pref = AppConfiguration.ApplicationContext.getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = pref.edit();
                editor.putString(AppConfiguration.ProviderName_TypeString, AppConfiguration.CurrentProvider.Name);
                editor.putString(AppConfiguration.ProviderURL_TypeString, AppConfiguration.CurrentProvider.URL);
                editor.putString(AppConfiguration.ProviderURL2_TypeString, AppConfiguration.CurrentProvider.URL2);
                editor.putString(AppConfiguration.ProviderLastUseURL_TypeString, AppConfiguration.CurrentProvider.LastUseURL);
                editor.putString(AppConfiguration.ProviderSendSMSNumber_TypeString, AppConfiguration.CurrentProvider.SendSMSNumber);
                editor.putString(AppConfiguration.ProviderLogoImage_TypeString, AppConfiguration.CurrentProvider.LogoImage);
                editor.putString(AppConfiguration.InvitationNumber_TypeString, invitationNumber);
                editor.putLong(AppConfiguration.LastTimeRefreshProviderURLs_TypeString, System.currentTimeMillis());
                // commit writes synchronously, so the values are stored before onCreate goes on.
                editor.commit();
            }
            catch (Exception e) {}
        }
    }

	/**
	 * Detaches the menu-refresh runnables, closes the database and stops location tracking, then
	 * unregisters from the push service when the server protocol is 10 or higher. Any exception in
	 * this cleanup is ignored so that finish still runs.
	 */
	private void exitApp()
    {
        try
        {
            GcmIntentService.removeRunnable(m_UpdateOptionsMenu);
            DownloadTransactionsService.removeRunnable(m_UpdateOptionsMenu);
			AppConfiguration.DB.close();
            if (m_LocMgr != null)
            {
            	m_LocMgr.destroy();
            	m_LocMgr = null;
            }
            if (AppConfiguration.ServerProtocol >= 10)
            	GCMRegistrar.onDestroy(this);
        }
        catch (Exception e) {}
        finish();
    }

	/**
	 * Builds the grid, either after MainActivity returns or directly for the sub-menus.
	 * setIconsPosition must run before the adapter is attached, because getCount reads the counts
	 * it sets. For the main menu, init also handles the location permission, the startup screen,
	 * pending crash reports, queued downloads and a catalog download when one is due.
	 */
	private void init()
	{
		m_IsBackFromEmergencyCall = false;

        setContentView(R.layout.grid_main);

		setIconsPosition();
		
		m_GridView = (GridView)findViewById(R.id.gridview);
		m_ImageAdapter = new ImageAdapter(this);
		m_GridView.setAdapter(m_ImageAdapter);

		// For the main menu, location tracking starts at once when fine location is already
		// granted. Otherwise init asks for it with request code 1, and tracking starts from
		// onRequestPermissionsResult.
		switch (m_CurrentMenu)
		{
			case EmployeeIcons:
				setTitle(R.string.EmployeeEdit);
				break;
			case VehicleIcons:
				setTitle(R.string.VehicleEdit);
				break;
			case Distribution:
				setTitle(R.string.Distribution);
				break;
			case Main:
				if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
					ActivityCompat.requestPermissions(this, new String[] {android.Manifest.permission.ACCESS_FINE_LOCATION}, 1);
				else
				{
					m_LocMgr = new LocationMngr(this);
					// The location manager is itself posted as a runnable to the UI-thread
					// handler.
					m_Handler.post(m_LocMgr);
				}
				setTitle(R.string.OfficeTrack);
				break;
		}
		
		m_GridView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			public void onItemClick(AdapterView<?> parent, View v, int position, long id)
			{
				// Debounce: a tap within DoubleTapInterval ms of the previous accepted tap is
				// dropped. With an interval of 1000 and an accepted tap at t=5000, any tap before
				// t=6000 is ignored.
				if (m_LastTimeOptionMenuPressed > 0 && System.currentTimeMillis() < m_LastTimeOptionMenuPressed + AppConfiguration.DoubleTapInterval)
					return;
				m_LastTimeOptionMenuPressed = System.currentTimeMillis();
			
				switch (m_CurrentMenu)
				{
					// The icon pickers store the chosen server icon ID and its bitmap in
					// AppConfiguration, then finish. No result intent is set, so the choice is
					// left only in those shared fields.
					case EmployeeIcons:
						switch (position)
						{
							case LocationMenu_IconPosition_Default:
				        		AppConfiguration.SelectedIconID = 125;
				        		AppConfiguration.SelectedIcon = BitmapFactory.decodeResource(getResources(), R.drawable.user_64);
								break;
							case LocationMenu_IconPosition_Admin:
				        		AppConfiguration.SelectedIconID = 6;
				        		AppConfiguration.SelectedIcon = BitmapFactory.decodeResource(getResources(), R.drawable.admin_64);
								break;
							case LocationMenu_IconPosition_African:
				        		AppConfiguration.SelectedIconID = 9;
				        		AppConfiguration.SelectedIcon = BitmapFactory.decodeResource(getResources(), R.drawable.african_64);
								break;
							case LocationMenu_IconPosition_Fireman:
				        		AppConfiguration.SelectedIconID = 45;
				        		AppConfiguration.SelectedIcon = BitmapFactory.decodeResource(getResources(), R.drawable.fireman_64);
								break;
							case LocationMenu_IconPosition_Nurse:
				        		AppConfiguration.SelectedIconID = 72;
				        		AppConfiguration.SelectedIcon = BitmapFactory.decodeResource(getResources(), R.drawable.nurse_64);
								break;
							case LocationMenu_IconPosition_Receptionist:
				        		AppConfiguration.SelectedIconID = 92;
				        		AppConfiguration.SelectedIcon = BitmapFactory.decodeResource(getResources(), R.drawable.receptionist_64);
								break;
							case LocationMenu_IconPosition_Plane:
				        		AppConfiguration.SelectedIconID = 330;
				        		AppConfiguration.SelectedIcon = BitmapFactory.decodeResource(getResources(), R.drawable.plane_64);
								break;
							default:
								break;
						}
						finish();
						break;
					case VehicleIcons:
						switch (position)
						{
							case LocationMenu_IconPosition_Default:
				        		AppConfiguration.SelectedIconID = 272;
				        		AppConfiguration.SelectedIcon = BitmapFactory.decodeResource(getResources(), R.drawable.car_64);
								break;
							case LocationMenu_IconPosition_Truck:
				        		AppConfiguration.SelectedIconID = 362;
				        		AppConfiguration.SelectedIcon = BitmapFactory.decodeResource(getResources(), R.drawable.truck_64);
								break;
							case LocationMenu_IconPosition_AmericanTaxi:
				        		AppConfiguration.SelectedIconID = 257;
				        		AppConfiguration.SelectedIcon = BitmapFactory.decodeResource(getResources(), R.drawable.american_taxi_64);
								break;
							case LocationMenu_IconPosition_CraneTruck:
					        	AppConfiguration.SelectedIconID = 277;
				        		AppConfiguration.SelectedIcon = BitmapFactory.decodeResource(getResources(), R.drawable.crane_truck_64);
								break;
							case LocationMenu_IconPosition_RacingBike:
				        		AppConfiguration.SelectedIconID = 334;
				        		AppConfiguration.SelectedIcon = BitmapFactory.decodeResource(getResources(), R.drawable.racing_bike_64);
								break;
							case LocationMenu_IconPosition_Tractor:
					        	AppConfiguration.SelectedIconID = 356;
				        		AppConfiguration.SelectedIcon = BitmapFactory.decodeResource(getResources(), R.drawable.tractor_64);
								break;
							case LocationMenu_IconPosition_Plane:
					        	AppConfiguration.SelectedIconID = 330;
				        		AppConfiguration.SelectedIcon = BitmapFactory.decodeResource(getResources(), R.drawable.plane_64);
								break;
							default:
								break;
						}
						finish();
						break;
					// The tapped icon sets the entry type, and every tap here then starts the
					// barcode scanner.
					case Distribution:
						if (position == DistributionMenu_IconPosition_Close)
			        		m_EntryType = ServerUpdater.eEntryType.CloseTask;
						else if (position == DistributionMenu_IconPosition_NotDone)
			        		m_EntryType = ServerUpdater.eEntryType.TaskNotDone;
						else if (position == DistributionMenu_IconPosition_Suspend)
			        		m_EntryType = ServerUpdater.eEntryType.EndTask;
						switchScreen(eNextScreenToDisplay.ScanActivity, null);
						break;
					case Main:
			        	if (position == MainManu_IconPosition_Attendance)
			        	{
							// When permission bit 512 is set, attendance opens only if location
							// services are on and a fix exists; otherwise the matching dialog is
							// shown. Without the bit it opens at once.
							if (AppConfiguration.CheckPermission2(512))
							{
								if (LocationMngr.isLocationEnabled())
								{
									if (LocationMngr.hasLocation())
										switchScreen(eNextScreenToDisplay.Attendance, null);
									else
										showLocationAlertDialog();
								}
								else
									showLocationNeedsToBeEnabledAlertDialog();
							}
							else
								switchScreen(eNextScreenToDisplay.Attendance, null);
			        	}
			        	else if (position == MainManu_IconPosition_AttendanceOthers)
			        	{
							if (AppConfiguration.CheckPermission2(512))
							{
								if (LocationMngr.isLocationEnabled())
								{
									if (LocationMngr.hasLocation())
										switchScreen(eNextScreenToDisplay.EmployeesMultiList, null);
									else
										showLocationAlertDialog();
								}
								else
									showLocationNeedsToBeEnabledAlertDialog();
							}
							else
								switchScreen(eNextScreenToDisplay.EmployeesMultiList, null);
			        	}
			        	else if (position == MainManu_IconPosition_AttendanceReports)
			        		switchScreen(eNextScreenToDisplay.AttendanceReports, null);
			        	else if (position == MainManu_IconPosition_Emergency)
			        		switchScreen(eNextScreenToDisplay.SendEmergency, null);
			        	else if (position == MainManu_IconPosition_Debug)
			        		switchScreen(eNextScreenToDisplay.SendDebug, null);
			        	else if (position == MainManu_IconPosition_Location)
			        	{
			        		// Resetting the debounce time lets the first tap in the location grid
			        		// through at once. notifyDataSetChanged redraws the grid and updates
			        		// the title.
			        		m_LastTimeOptionMenuPressed = 0;
			        		m_CurrentMenu = eCurrentManuType.Location;
			        		m_ImageAdapter.notifyDataSetChanged();
			        	}
			        	else if (position == MainManu_IconPosition_Distribution)
			        		switchScreen(eNextScreenToDisplay.DistributionMenu, null);
	                    else if (position == MainManu_IconPosition_Settings)
	                        switchScreen(eNextScreenToDisplay.Settings, null);
	                    else if (position == MainManu_IconPosition_Tasks)
	                    {
							if (AppConfiguration.CheckPermission2(256))
							{
								if (LocationMngr.isLocationEnabled())
								{
									if (LocationMngr.hasLocation())
										switchScreen(eNextScreenToDisplay.TasksList, null);
									else
										showLocationAlertDialog();
								}
								else
									showLocationNeedsToBeEnabledAlertDialog();
							}
							else
								switchScreen(eNextScreenToDisplay.TasksList, null);
						}
	                    else if (position == MainManu_IconPosition_Bids)
	                        switchScreen(eNextScreenToDisplay.Bids, null);
			        	else if (position == MainManu_IconPosition_TasksOthers)
			        		switchScreen(eNextScreenToDisplay.EmployeesListAndRefreshTasks, null);
	                    else if (position == MainManu_IconPosition_TasksUnassigned)
	                        switchScreen(eNextScreenToDisplay.UnassignedTasks, null);
	                    else if (position == MainManu_IconPosition_Orders)
	                        switchScreen(eNextScreenToDisplay.Orders, null);
	                    else if (position == MainManu_IconPosition_Catalog)
	                        switchScreen(eNextScreenToDisplay.Catalog, null);
	                    else if (position == MainManu_IconPosition_Forms)
	                        switchScreen(eNextScreenToDisplay.Forms, null);
	                    else if (position == MainManu_IconPosition_SentOutboxItems)
	                        switchScreen(eNextScreenToDisplay.SentOutboxItems, null);
			        	else if (position == MainManu_IconPosition_Exit)
			        		switchScreen(eNextScreenToDisplay.Exit, null);
	                    else if (position == MainManu_IconPosition_Free)
	                        switchScreen(eNextScreenToDisplay.SendFree, null);
	                    else if (position == MainManu_IconPosition_Busy)
	                        switchScreen(eNextScreenToDisplay.SendBusy, null);
	                    else if (position == MainManu_IconPosition_POIs)
	                        switchScreen(eNextScreenToDisplay.POIs, null);
	                    else if (position == MainManu_IconPosition_Help)
	                        switchScreen(eNextScreenToDisplay.Help, null);
	                    else if (position >= MainMenu_IconPosition_OTExtensionButton && position < MainManu_IconPosition_Settings)
	                    {
	                    	TextView t = (TextView)v.findViewById(R.id.icon_text);
	                    	String buttonTitle = t.getText().toString();
	                        switchScreen(eNextScreenToDisplay.OTExtension, buttonTitle);
						}
						break;
					case Location:
			        	if (position == LocationMenu_IconPosition_ActiveDevices)
			        		switchScreen(eNextScreenToDisplay.MDList, null);
						else if (position == LocationMenu_IconPosition_GPSData)
						{
							// GPS data needs a fix; without one, the no-location alert is shown
							// through switchScreen.
							if (LocationMngr.hasLocation())
								switchScreen(eNextScreenToDisplay.GPSData, null);			        		
							else
								switchScreen(eNextScreenToDisplay.NoLocationAlert, null);			        		
						}
			        	else if (position == LocationMenu_IconPosition_Map)
			        		switchScreen(eNextScreenToDisplay.ShowLocationOnMap, null);
			        	else if (position == LocationMenu_IconPosition_SendCurrentLocation)
	                        switchScreen(eNextScreenToDisplay.SendCurrentLocation, null);
						break;
					default:
						break;
				}
			}
		});
		
		// Startup screen, handled only for the main menu. Type 3 opens active devices for user
		// type 1 when online; for other users the type is reset to 0 and saved along with the
		// current map size offset. Types 1 and 2 need system module 1, type 4 needs the forms
		// permission and module, type 5 needs either bids permission, and type 6 switches the grid
		// to distribution.
		if (m_CurrentMenu == eCurrentManuType.Main)
		{
			if (AppConfiguration.StartupScreenType == 3 && !AppConfiguration.IsOfflineMode) // ActiveDevices
			{
				if (AppConfiguration.UserType == 1)
				{
					switchScreen(eNextScreenToDisplay.MDList, null);
				}
				else // if it is not a supervisor, set it to the regular main menu
				{
					AppConfiguration.StartupScreenType = 0;
		            SharedPreferences pref = getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE);
		            SharedPreferences.Editor editor = pref.edit();
		            editor.putInt(AppConfiguration.StartupScreen_TypeString, AppConfiguration.StartupScreenType);
		            editor.putInt(AppConfiguration.MapSize_TypeString, AppConfiguration.MapSizeOffset);
		            editor.commit();
				}
			}
			else if (AppConfiguration.StartupScreenType == 1)
			{
				if (AppConfiguration.CheckSystemModules(1))
	                switchScreen(eNextScreenToDisplay.TasksList, null);
			}
			else if (AppConfiguration.StartupScreenType == 2)
			{
				if (AppConfiguration.CheckSystemModules(1))
					switchScreen(eNextScreenToDisplay.UnassignedTasks, null);
			}
			else if (AppConfiguration.StartupScreenType == 4)
			{
				if (AppConfiguration.CheckPermission2(1048576)
						&& AppConfiguration.CheckSystemModules(2048))
					switchScreen(eNextScreenToDisplay.Forms, null);
			}
			else if (AppConfiguration.StartupScreenType == 5)
			{
				if (AppConfiguration.CheckPermission3(524288)
                        || AppConfiguration.CheckPermission3(1048576))
					switchScreen(eNextScreenToDisplay.Bids, null);
			}
			else if (AppConfiguration.StartupScreenType == 6)
			{
				m_CurrentMenu = eCurrentManuType.Distribution;
	    		m_ImageAdapter.notifyDataSetChanged();
			}

			// Sends any saved crash report before the other work; when one exists, its dialog ends
			// the app once dismissed.
			sendStackTraceToServer();
			// a download a push asked for while the app was not running
			ServerUpdater.runDownloadTransactionsService();
			
	    	String currentIMEI = AppConfiguration.IMEI;
			String currentProviderName = AppConfiguration.CurrentProvider.Name;
			// A full catalog download runs when login is needed and the catalog is due, or when
			// the daily full download is on and the stored day differs from today. Today is
			// counted as whole days since the epoch in UTC: 1,700,000,000,000 ms divided by
			// 86,400,000 truncates to day 19675.
			if ((ServerUpdater.isLoginNeeded
			 && Utils.itsAboutTimeToDownloadCatalog())
			 	|| (AppConfiguration.DowonloadFullCatalogOnFirstActivationOfTheDay()
			 	 && AppConfiguration.LastCatalogUpdatedDay != (int)(System.currentTimeMillis() / (24*60*60*1000))))
			{
				m_ProcessThread = new Thread()
				{
			        @SuppressWarnings("deprecation")
					@Override
			        public void run()
			        {
						// 60*24*60*60*1000 is 5,184,000,000 ms, sixty days. The long suffix on the
						// last factor keeps the product from overflowing int.
						AppConfiguration.LastCatalogUpdated = 60*24*60*60*1000l;

			        	TimerTask timerTask = new TimerTask()
						{
							@Override
							public void run()
							{
						        progressHandler.sendMessage(progressHandler.obtainMessage());
							}
						};
						m_Timer = new Timer();
						// Every 100 ms the task sends a message that progressHandler turns into a
						// progress-bar update on the main thread. The timer is cancelled once the
						// download returns, before the UI update is posted.
						m_Timer.scheduleAtFixedRate(timerTask, 0, 100);
						
				        isSuccessfullySent = Utils.downloadCatalogItemsFromTransactionID();
						m_Timer.cancel();
			            m_Handler.post(m_UpdateUI);
			        }
			    };
			    m_ProcessThread.start();
		        // The dialog is created on the main thread just after the worker starts. It cannot
		        // be cancelled, and updateUI closes it.
		        m_ProgressDialog = new ProgressDialog(GridActivity.this);
		        m_ProgressDialog.setCancelable(false);
		        m_ProgressDialog.setMessage(getResources().getString(R.string.LoadingData));
		        m_ProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		        m_ProgressDialog.show();
			}
		    // Refreshes the private catalog flag, the private POI flag and the catalog category
		    // lookup from the local database.
		    if (AppConfiguration.DB != null)
		    {
		        AppConfiguration.HasPrivateCatalog = AppConfiguration.DB.hasPrivateCatalog();
		        AppConfiguration.HasPrivatePois = AppConfiguration.DB.hasPrivatePois();
			    ObjectsParser.initCatalogCategoriesIDNameAndGuidID();
		    }

			if (m_NeedToMoveTaskToBack)
				moveTaskToBack(true);
		}
		
		// Runs for every grid type, not only the main menu.
		AppConfiguration.DB.deleteOldLoggingRows();
		
		// forceLog set to true writes the current online state to the log whether or not it
		// changed.
		isOnline(true);
	}
	
	/**
	 * Code 1 is the fine-location request from init and starts tracking when granted. Code 3 is
	 * the call permission from updateUI and places the emergency call when granted. A denial or an
	 * empty result does nothing.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode)
		{
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					m_LocMgr = new LocationMngr(GridActivity.this);
					m_Handler.post(m_LocMgr);
				}
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					createEmergencyCall();
				break;
			default:
				break;
		}
	}

	private void animateGridView()
	{
		m_GridView.startAnimation(new ViewAnimation());		
	}
	
	/**
	 * In the two-icon mode (system module 64), a return to this screen either follows the
	 * emergency call, in which case the flag is cleared and the app goes to the background, or
	 * sends a new emergency report.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();
		if (AppConfiguration.CheckSystemModules(64))
		{
			if (m_IsBackFromEmergencyCall)
			{
				m_IsBackFromEmergencyCall = false;
				moveTaskToBack(true);
			}
			else
				switchScreen(eNextScreenToDisplay.SendEmergency, null);
		}
	}

	/**
	 * Rebuilds the action bar on each resume so the status and offline icons match the current
	 * state.
	 */
	@Override
	protected void onResume()
	{
		super.onResume();
		invalidateOptionsMenu();
	}

	/**
	 * Reads the private file stack.trace line by line, adding back a newline after each line. A
	 * missing or unreadable file leaves the buffer empty, and nothing else happens. Otherwise the
	 * text is queued as a Debug report and logged, and the file is deleted so it is reported only
	 * once. A dialog then tells the user, and its button exits the app.
	 */
	private void sendStackTraceToServer()
    {
    	StringBuffer sb = new StringBuffer();
    	BufferedReader reader = null;
		try
		{
			reader = new BufferedReader(new InputStreamReader(openFileInput("stack.trace")));
			String line;
			while ((line = reader.readLine()) != null)
			{
				sb.append(line);
				sb.append("\n");
			}
		}
		catch (IOException e) {}
		finally
		{
			if (reader != null)
			{
				try { reader.close(); } catch (IOException e) {}
			}
		}

    	if (sb.length() > 0)
    	{
    		ServerUpdater.SendReport(ServerUpdater.eEntryType.Debug, sb.toString(), 0, true, false, true);
			OTLog.error(null, null, sb.toString());
    		deleteFile("stack.trace");

    		showAlertUnhandledExceptionDialog();
    	}
    }

	/**
	 * Stores the destination in m_NextScreen and prepares it. Sends and downloads run on a new
	 * worker thread that stores its result in isSuccessfullySent and posts m_UpdateUI, and a
	 * progress dialog is shown right after the thread starts. With server protocol 22 or higher
	 * after the first sync, most list screens read the local database instead and post m_UpdateUI
	 * at once, with no dialog. Settings, help, map, alerts, GPS data, debug mail, extensions and
	 * the scanner open directly.
	 */
	private void switchScreen(eNextScreenToDisplay nextScreen, String buttonTitle)
	{
		m_NextScreen = nextScreen;
    	
    	switch (m_NextScreen)
    	{
			case Exit:
				// In the two-icon mode, Exit only sends the app to the background; otherwise the
				// user confirms first.
				if (AppConfiguration.CheckSystemModules(64))
					moveTaskToBack(true);
				else
					showAlertExitDialog();
				break;
    		case SendEmergency:
		        m_ProcessThread = new Thread()
		        {
			        @Override
			        public void run()
			        {
		                isSuccessfullySent = ServerUpdater.SendReport(ServerUpdater.eEntryType.EmergencyResponse, "", 0, false, false, true); 
	    	            m_Handler.post(m_UpdateUI);
			        }
		        };
		        m_ProcessThread.start();
    	        m_ProgressDialog = ProgressDialog.show(GridActivity.this, getResources().getString(R.string.PleaseWait), getResources().getString(R.string.SendingData), true);
	            break;
    		// Requests the attendance log for the whole current month and keeps the month's length
    		// in ObjectsParser.DaysInMonth. In a 30-day month the range runs from day 01 to day 30
    		// of this month, formatted ddMMyyyy.
    		case AttendanceReports:
		        m_ProcessThread = new Thread()
		        {
			        @Override
			        public void run()
			        {
            			Calendar calendar = Calendar.getInstance();
            			ObjectsParser.DaysInMonth = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
            			calendar.set(Calendar.DAY_OF_MONTH, 1);
            			SimpleDateFormat df = new SimpleDateFormat("ddMMyyyy");
                    	String fromDate = df.format(calendar.getTime());
            			calendar.set(Calendar.DAY_OF_MONTH, ObjectsParser.DaysInMonth);
            			String toDate = df.format(calendar.getTime());
            			String content = String.format("<FromDate>%s</FromDate><ToDate>%s</ToDate>", fromDate, toDate);
    	                isSuccessfullySent = ServerUpdater.SendReport(ServerUpdater.eEntryType.RequestAttendanceLog, content, 0, false, true, true); 
	                	m_Handler.post(m_UpdateUI);
			        }
		        };
		        m_ProcessThread.start();
                m_ProgressDialog = ProgressDialog.show(GridActivity.this, getResources().getString(R.string.PleaseWait), getResources().getString(R.string.LoadingData), true);
	            break;
    		case SendFree:
		        m_ProcessThread = new Thread()
		        {
			        @Override
			        public void run()
			        {
		                isSuccessfullySent = ServerUpdater.SendReport(ServerUpdater.eEntryType.Free, "", 0, false, false, true); 
	                	m_Handler.post(m_UpdateUI);
			        }
		        };
		        m_ProcessThread.start();
    	        m_ProgressDialog = ProgressDialog.show(GridActivity.this, getResources().getString(R.string.PleaseWait), getResources().getString(R.string.SendingData), true);
	            break;
    		case SendBusy:
		        m_ProcessThread = new Thread()
		        {
			        @Override
			        public void run()
			        {
		                isSuccessfullySent = ServerUpdater.SendReport(ServerUpdater.eEntryType.Busy, "", 0, false, false, true); 
	                	m_Handler.post(m_UpdateUI);
			        }
		        };
		        m_ProcessThread.start();
    	        m_ProgressDialog = ProgressDialog.show(GridActivity.this, getResources().getString(R.string.PleaseWait), getResources().getString(R.string.SendingData), true);
	            break;
    		case SendCurrentLocation:
		        m_ProcessThread = new Thread()
		        {
			        @Override
			        public void run()
			        {
		                isSuccessfullySent = ServerUpdater.SendReport(ServerUpdater.eEntryType.LocationResponse, "", 0, false, false, true); 
	                	m_Handler.post(m_UpdateUI);
			        }
		        };
		        m_ProcessThread.start();
    	        m_ProgressDialog = ProgressDialog.show(GridActivity.this, getResources().getString(R.string.PleaseWait), getResources().getString(R.string.SendingData), true);
	            break;
    		case TasksList:
	            // Marks the open-tasks list as the one to show, rather than the closed and
	            // not-done list.
	            ObjectsParser.isClosedAndNotDoneTasksList = false;
	            
	            // Handle new protocol
                if (AppConfiguration.ServerProtocol >= 22 && !Utils.isFirstSync())
                {
                	// The local database already holds the tasks, so no request is made and no
                	// dialog is shown; updateUI checks the dialog before closing it.
                	AppConfiguration.Tasks = AppConfiguration.DB.getTasksAsArray();
                    isSuccessfullySent = true;
		            m_Handler.post(m_UpdateUI);
                }
                else
                {
			        m_ProcessThread = new Thread()
			        {
				        @SuppressWarnings("deprecation")
						@Override
				        public void run()
				        {
	                        // Protocol 16 and up reads tasks from the database after a catalog
	                        // download when one is due. Offline mode parses the cached task-list
	                        // response only when no tasks are parsed yet. Otherwise a new task
	                        // list is requested when the last one is more than 20 minutes
	                        // (1,200,000 ms) old, using the second request type from protocol 13
	                        // on.
	                        if (AppConfiguration.ServerProtocol >= 16)
	                        {
	                    		if (Utils.itsAboutTimeToDownloadCatalog())
	                    		{
									// Timer is set to display the downloading progress
						        	TimerTask timerTask = new TimerTask() 
									{
										@Override
										public void run()
										{
									        progressHandler.sendMessage(progressHandler.obtainMessage());
										}
									};
									m_Timer = new Timer();
									m_Timer.scheduleAtFixedRate(timerTask, 0, 100);
	    							isSuccessfullySent = Utils.downloadCatalogItemsFromTransactionID();
									m_Timer.cancel();
	                    		}
	                    		else
	                    			isSuccessfullySent = true;
                            	AppConfiguration.Tasks = AppConfiguration.DB.getTasksAsArray();
                        	}
	                        else if (AppConfiguration.IsOfflineMode)
			                {
		                        if (ObjectsParser.getTasksList().size() == 0)
		                            ObjectsParser.parseTasksList(AppConfiguration.TaskListResponse);
		                        isSuccessfullySent = true;
			                }
			                else
			                {
	                    		if (Utils.itsAboutTimeToDownloadCatalog())
	                    		{
									// Timer is set to display the downloading progress
						        	TimerTask timerTask = new TimerTask() 
									{
										@Override
										public void run()
										{
									        progressHandler.sendMessage(progressHandler.obtainMessage());
										}
									};
									m_Timer = new Timer();
									m_Timer.scheduleAtFixedRate(timerTask, 0, 100);
									isSuccessfullySent = Utils.downloadCatalogItemsFromTransactionID();
									m_Timer.cancel();
	                    		}
	                    		else
	                    			isSuccessfullySent = true;
			                	long now = System.currentTimeMillis();
			                	// onActivityResult resets LastTaskListUpdate to 0, and now minus 0
			                	// always passes this test, which forces a new request.
			                	if ((now - AppConfiguration.LastTaskListUpdate) > (20*60*1000))
	    	                        isSuccessfullySent = ServerUpdater.SendReport(AppConfiguration.ServerProtocol >= 13? ServerUpdater.eEntryType.RequestTaskList2 : ServerUpdater.eEntryType.RequestTaskList, "", 0, false, true, true);
	    	                    else
	    	                        isSuccessfullySent = true;
			                }
		                    m_Handler.post(m_UpdateUI);
				        }
			        };
			        m_ProcessThread.start();
			        m_ProgressDialog = new ProgressDialog(GridActivity.this);
			        m_ProgressDialog.setCancelable(false);
			        m_ProgressDialog.setMessage(getResources().getString(R.string.LoadingData));
			        m_ProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			        m_ProgressDialog.show();
                }
	            break;
    		// Bids, orders and attendance share one path: a catalog download when one is due, then
    		// updateUI opens the screen.
    		case Bids:
    		case Orders:
    		case Attendance:
    			// Handle new protocol
                if (AppConfiguration.ServerProtocol >= 22 && !Utils.isFirstSync())
                {
                    isSuccessfullySent = true;
		            m_Handler.post(m_UpdateUI);
                }
                else
                {
    				m_ProcessThread = new Thread()
			        {
				        @SuppressWarnings("deprecation")
						@Override
				        public void run()
				        {
                    		if (Utils.itsAboutTimeToDownloadCatalog())
                    		{
								// Timer is set to display the downloading progress
					        	TimerTask timerTask = new TimerTask() 
								{
									@Override
									public void run()
									{
								        progressHandler.sendMessage(progressHandler.obtainMessage());
									}
								};
								m_Timer = new Timer();
								m_Timer.scheduleAtFixedRate(timerTask, 0, 100);
    							isSuccessfullySent = Utils.downloadCatalogItemsFromTransactionID();
								m_Timer.cancel();
                    		}
                    		else
                    			isSuccessfullySent = true;
				            m_Handler.post(m_UpdateUI);
				        }
    				};
				    m_ProcessThread.start();
				    m_ProgressDialog = new ProgressDialog(GridActivity.this);
				    m_ProgressDialog.setCancelable(false);
				    m_ProgressDialog.setMessage(getResources().getString(R.string.LoadingData));
				    m_ProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
				    m_ProgressDialog.show();
                }
	            break;
    		case Catalog:
    			// Handle new protocol
                if (AppConfiguration.ServerProtocol >= 22 && !Utils.isFirstSync())
                {
                    // Category items are filled in ObjectsParser before the catalog screen opens;
                    // on the worker path this happens after the download.
                    ObjectsParser.setCatalogCategoriesItems(0, AppConfiguration.HasPrivateCatalog, "", "");
                    isSuccessfullySent = true;
		            m_Handler.post(m_UpdateUI);
                }
                else
                {
    				m_ProcessThread = new Thread()
			        {
				        @SuppressWarnings("deprecation")
						@Override
				        public void run()
				        {
                    		if (Utils.itsAboutTimeToDownloadCatalog())
                    		{
								// Timer is set to display the downloading progress
					        	TimerTask timerTask = new TimerTask() 
								{
									@Override
									public void run()
									{
								        progressHandler.sendMessage(progressHandler.obtainMessage());
									}
								};
								m_Timer = new Timer();
								m_Timer.scheduleAtFixedRate(timerTask, 0, 100);
    							isSuccessfullySent = Utils.downloadCatalogItemsFromTransactionID();
								m_Timer.cancel();
                    		}
                    		else
                    			isSuccessfullySent = true;
                    		ObjectsParser.setCatalogCategoriesItems(0, AppConfiguration.HasPrivateCatalog, "", "");
				            m_Handler.post(m_UpdateUI);
				        }
    				};
				    m_ProcessThread.start();
				    m_ProgressDialog = new ProgressDialog(GridActivity.this);
				    m_ProgressDialog.setCancelable(false);
				    m_ProgressDialog.setMessage(getResources().getString(R.string.LoadingData));
				    m_ProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
				    m_ProgressDialog.show();
                }
	            break;
    		case Forms:
    			// Handle new protocol
                if (AppConfiguration.ServerProtocol >= 22 && !Utils.isFirstSync())
                {
                    // Forms come from the local database, with permission bit 524288 passed as the
                    // flag. The loop stops at the first form that has a category GUID.
                    AppConfiguration.Forms = AppConfiguration.DB.getFormsWithoutPreDeletedAsArray(AppConfiguration.CheckPermission2(524288));
                    m_DisplayFormsGroupByCategories = false;
                    for (Form form : AppConfiguration.Forms)
                    {
                    	if (form.getCategoryGuid() != null)
                    	{
                            m_DisplayFormsGroupByCategories = true;
                    		break;
                    	}
                    }
                    isSuccessfullySent = true;
		            m_Handler.post(m_UpdateUI);
                }
                else
                {
    				m_ProcessThread = new Thread()
			        {
				        @SuppressWarnings("deprecation")
						@Override
				        public void run()
				        {
				        	if (Utils.itsAboutTimeToDownloadCatalog())
                    		{
								// Timer is set to display the downloading progress
					        	TimerTask timerTask = new TimerTask() 
								{
									@Override
									public void run()
									{
								        progressHandler.sendMessage(progressHandler.obtainMessage());
									}
								};
								m_Timer = new Timer();
								m_Timer.scheduleAtFixedRate(timerTask, 0, 100);
    							isSuccessfullySent = Utils.downloadCatalogItemsFromTransactionID();
								m_Timer.cancel();
                    		}
                    		else
                    			isSuccessfullySent = true;
                            AppConfiguration.Forms = AppConfiguration.DB.getFormsWithoutPreDeletedAsArray(AppConfiguration.CheckPermission2(524288));
                            m_DisplayFormsGroupByCategories = false;
                            for (Form form : AppConfiguration.Forms)
                            {
                            	if (form.getCategoryGuid() != null)
                            	{
                                    m_DisplayFormsGroupByCategories = true;
                            		break;
                            	}
                            }
				            m_Handler.post(m_UpdateUI);
				        }
    				};
				    m_ProcessThread.start();
				    m_ProgressDialog = new ProgressDialog(GridActivity.this);
				    m_ProgressDialog.setCancelable(false);
				    m_ProgressDialog.setMessage(getResources().getString(R.string.LoadingData));
				    m_ProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
				    m_ProgressDialog.show();
                }
                break;
    		// Unlike the other list screens, the worker path here downloads without checking
    		// whether the catalog is due.
    		case SentOutboxItems:
    			// Handle new protocol
                if (AppConfiguration.ServerProtocol >= 22 && !Utils.isFirstSync())
                {
                    // This query leaves location entries out of the sent list.
                    AppConfiguration.SentOutboxItems = AppConfiguration.DB.getSentOutboxItemsAsArrayWithoutLocationEntries();
                	isSuccessfullySent = true;
		            m_Handler.post(m_UpdateUI);
                }
                else
                {
    				m_ProcessThread = new Thread()
			        {
				        @SuppressWarnings("deprecation")
						@Override
				        public void run()
				        {
							// Timer is set to display the downloading progress
				        	TimerTask timerTask = new TimerTask() 
							{
								@Override
								public void run()
								{
							        progressHandler.sendMessage(progressHandler.obtainMessage());
								}
							};
							m_Timer = new Timer();
							m_Timer.scheduleAtFixedRate(timerTask, 0, 100);
    						isSuccessfullySent = Utils.downloadCatalogItemsFromTransactionID();
							m_Timer.cancel();
                            AppConfiguration.SentOutboxItems = AppConfiguration.DB.getSentOutboxItemsAsArrayWithoutLocationEntries();
				            m_Handler.post(m_UpdateUI);
				        }
    				};
				    m_ProcessThread.start();
				    m_ProgressDialog = new ProgressDialog(GridActivity.this);
				    m_ProgressDialog.setCancelable(false);
				    m_ProgressDialog.setMessage(getResources().getString(R.string.LoadingData));
				    m_ProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
				    m_ProgressDialog.show();
                }
	            break;
    		// The active-devices list is requested again only when the cached one is more than an
    		// hour (3,600,000 ms) old. The filter from settings is sent in an ActivityFilter
    		// element, and protocol 19 and up uses the second request type.
    		case MDList:
		        m_ProcessThread = new Thread()
		        {
			        @Override
			        public void run()
			        {
                		long now = System.currentTimeMillis();
		                if (now - AppConfiguration.LastMDListWithAssotiatedObjectsUpdated > 60*60*1000)
		                	isSuccessfullySent = ServerUpdater.SendReport(AppConfiguration.ServerProtocol >= 19 ? ServerUpdater.eEntryType.RequestMdListWithAssociatedObjects2 : ServerUpdater.eEntryType.RequestMdListWithAssociatedObjects, "<ActivityFilter>" + AppConfiguration.ADListFilter + "</ActivityFilter>", 0, false, true, true);
		                else
		                	isSuccessfullySent = true;
	                	m_Handler.post(m_UpdateUI);
			        }
		        };
		        m_ProcessThread.start();
    	        m_ProgressDialog = ProgressDialog.show(GridActivity.this, getResources().getString(R.string.PleaseWait), getResources().getString(R.string.LoadingData), true);
	            break;
    		case ShowLocationOnMap:
    			showSelfLocationOnMap();
	            break;
	            
    		// A two-stage load: download the catalog and reload tasks, then
    		// updateUIAfterUnassignedTasks1 requests the unassigned list and
    		// updateUIAfterUnassignedTasks2 opens it. m_UpdateUI is not posted here, so updateUI's
    		// connection-failed check does not run for this flow.
    		case UnassignedTasks:
				m_ProcessThread = new Thread()
		        {
			        @Override
			        public void run()
			        {
						// Timer is set to display the downloading progress
			        	TimerTask timerTask = new TimerTask() 
						{
							@Override
							public void run()
							{
						        progressHandler.sendMessage(progressHandler.obtainMessage());
							}
						};
						m_Timer = new Timer();
						m_Timer.scheduleAtFixedRate(timerTask, 0, 100);
						isSuccessfullySent = Utils.downloadCatalogItemsFromTransactionID();
						m_Timer.cancel();
                    	AppConfiguration.Tasks = AppConfiguration.DB.getTasksAsArray();
                    	m_Handler.post(m_UpdateUIAfterUnassignedTasks1);
			        }
			    };
			    m_ProcessThread.start();
			    m_ProgressDialog = new ProgressDialog(GridActivity.this);
			    m_ProgressDialog.setCancelable(false);
			    m_ProgressDialog.setMessage(getResources().getString(R.string.LoadingData));
			    m_ProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			    m_ProgressDialog.show();
    			break;
    		// Loads employees for the tasks-of-others list. An empty list switches m_NextScreen to
    		// Alert from this worker thread, so updateUI shows the no-items dialog instead.
    		case EmployeesListAndRefreshTasks:
		        m_ProcessThread = new Thread()
		        {
			        @Override
			        public void run()
			        {
                    	isSuccessfullySent = ServerUpdater.SendReport(ServerUpdater.eEntryType.RequestEMPList, "", 0, false, true, true);
                    	if (ObjectsParser.getEmpList().isEmpty())
                    		m_NextScreen = eNextScreenToDisplay.Alert; 
	                	m_Handler.post(m_UpdateUI);
			        }
		        };
		        m_ProcessThread.start();
		        m_ProgressDialog = new ProgressDialog(GridActivity.this);
		        m_ProgressDialog.setCancelable(false);
		        m_ProgressDialog.setMessage(getResources().getString(R.string.LoadingData));
		        m_ProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		        m_ProgressDialog.show();
    			break;
    		case EmployeesMultiList:
		        m_ProcessThread = new Thread()
		        {
			        @Override
			        public void run()
			        {
                    	// Same employee request as above, followed by the check for a due catalog
                    	// download, whose result replaces the request's result.
                    	isSuccessfullySent = ServerUpdater.SendReport(ServerUpdater.eEntryType.RequestEMPList, "", 0, false, true, true);
                    	if (ObjectsParser.getEmpList().isEmpty())
                    		m_NextScreen = eNextScreenToDisplay.Alert;
                    	
                		if (Utils.itsAboutTimeToDownloadCatalog())
                		{
							// Timer is set to display the downloading progress
				        	TimerTask timerTask = new TimerTask() 
							{
								@Override
								public void run()
								{
							        progressHandler.sendMessage(progressHandler.obtainMessage());
								}
							};
							m_Timer = new Timer();
							m_Timer.scheduleAtFixedRate(timerTask, 0, 100);
    						isSuccessfullySent = Utils.downloadCatalogItemsFromTransactionID();
							m_Timer.cancel();
                		}
                		else
                			isSuccessfullySent = true;
                    	
	                	m_Handler.post(m_UpdateUI);
			        }
		        };
		        m_ProcessThread.start();
		        m_ProgressDialog = new ProgressDialog(GridActivity.this);
		        m_ProgressDialog.setCancelable(false);
		        m_ProgressDialog.setMessage(getResources().getString(R.string.LoadingData));
		        m_ProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		        m_ProgressDialog.show();
    			break;
    		case Settings:
    			showSettings();
	            break;
    		// POIs take the same path as bids: only a catalog download when one is due, before
    		// updateUI opens the screen.
    		case POIs:
    			// Handle new protocol
                if (AppConfiguration.ServerProtocol >= 22 && !Utils.isFirstSync())
                {
                    isSuccessfullySent = true;
		            m_Handler.post(m_UpdateUI);
                }
                else
                {
    				m_ProcessThread = new Thread()
			        {
				        @SuppressWarnings("deprecation")
						@Override
				        public void run()
				        {
                    		if (Utils.itsAboutTimeToDownloadCatalog())
                    		{
								// Timer is set to display the downloading progress
					        	TimerTask timerTask = new TimerTask() 
								{
									@Override
									public void run()
									{
								        progressHandler.sendMessage(progressHandler.obtainMessage());
									}
								};
								m_Timer = new Timer();
								m_Timer.scheduleAtFixedRate(timerTask, 0, 100);
    							isSuccessfullySent = Utils.downloadCatalogItemsFromTransactionID();
								m_Timer.cancel();
                    		}
                    		else
                    			isSuccessfullySent = true;
				            m_Handler.post(m_UpdateUI);
				        }
    				};
				    m_ProcessThread.start();
				    m_ProgressDialog = new ProgressDialog(GridActivity.this);
				    m_ProgressDialog.setCancelable(false);
				    m_ProgressDialog.setMessage(getResources().getString(R.string.LoadingData));
				    m_ProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
				    m_ProgressDialog.show();
                }
	            break;
    		case Help:
    			showHelp();
	            break;
    		case NoLocationAlert:
    			showLocationAlertDialog();
	            break;
    		case NoGPSLocationAlert:
    			showGPSLocationAlertDialog();
	            break;
    		case GPSData:
    			showGPSData();
	            break;
    		case SendDebug:
    			// Sending the debug log by e-mail
    			Intent email = new Intent(Intent.ACTION_SEND);
    			// The attachment is a debug log file at the root of external storage, passed as a
    			// file URI; the chooser lets the user pick a mail app.
    			email.setType("plain/text");
    			email.putExtra(Intent.EXTRA_EMAIL, new String[]{"debug@company.example"});
    			email.putExtra(Intent.EXTRA_SUBJECT, "Debug Android OfficeTrack");
    			email.putExtra(Intent.EXTRA_TEXT, "Log is attached");
    			Uri uri = Uri.parse("file://"+Environment.getExternalStorageDirectory().getPath()+"/officeTrackDebug.txt");
    			email.putExtra(Intent.EXTRA_STREAM, uri);
    			startActivity(Intent.createChooser(email, "Send debug mail..."));
	            break;
    		case OTExtension:
    			showOTExtension(buttonTitle);
    			break;
    		case ScanActivity:
    			displayScannerActivity();
    			break;
    		case DistributionMenu:
    			 // Handle new protocol
                if (AppConfiguration.ServerProtocol >= 22 && !Utils.isFirstSync())
                {
                    // Refreshes tasks, and on this local path also the sent items, so the barcode
                    // search in afterBarcodeScanned works on current data. updateUI then switches
                    // the grid to the distribution icons.
                    AppConfiguration.SentOutboxItems = AppConfiguration.DB.getSentOutboxItemsAsArrayWithoutLocationEntries();
                	AppConfiguration.Tasks = AppConfiguration.DB.getTasksAsArray();
                    isSuccessfullySent = true;
		            m_Handler.post(m_UpdateUI);
                }
                else
                {
    				m_ProcessThread = new Thread()
			        {
				        @SuppressWarnings("deprecation")
						@Override
				        public void run()
				        {
                    		if (Utils.itsAboutTimeToDownloadCatalog())
                    		{
								// Timer is set to display the downloading progress
					        	TimerTask timerTask = new TimerTask() 
								{
									@Override
									public void run()
									{
								        progressHandler.sendMessage(progressHandler.obtainMessage());
									}
								};
								m_Timer = new Timer();
								m_Timer.scheduleAtFixedRate(timerTask, 0, 100);
    							isSuccessfullySent = Utils.downloadCatalogItemsFromTransactionID();
								m_Timer.cancel();
                    		}
                    		else
                    			isSuccessfullySent = true;
        					AppConfiguration.Tasks = AppConfiguration.DB.getTasksAsArray();
				            m_Handler.post(m_UpdateUI);
				        }
    				};
				    m_ProcessThread.start();
				    m_ProgressDialog = new ProgressDialog(GridActivity.this);
				    m_ProgressDialog.setCancelable(false);
				    m_ProgressDialog.setMessage(getResources().getString(R.string.LoadingData));
				    m_ProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
				    m_ProgressDialog.show();
                }
    			break;
    	}
	}

	/**
	 * Starts the external barcode scanner app by its action, and the result returns to
	 * onActivityResult under RequestCode_Scan_Barcode. When no app handles the action,
	 * startActivityForResult throws, and the dialog offers the scanner's store page instead.
	 */
	private void displayScannerActivity()
	{
    	try
    	{
    		Intent intent = new Intent("com.google.zxing.client.android.SCAN");
    		startActivityForResult(intent, RequestCode_Scan_Barcode);
    	}
    	catch (Exception e)
    	{
	    	AlertDialog alertDialog = new AlertDialog.Builder(this).create();
	    	alertDialog.setMessage(getString(R.string.PleaseDownloadZXINGBarcodeScanner));
	    	if (Utils.isXLargeScreen())
	    		alertDialog.setIcon(R.drawable.close_32);
	    	else
	    		alertDialog.setIcon(R.drawable.close_64);
	    	alertDialog.setButton(getString(R.string.OK), new DialogInterface.OnClickListener()
	    	{
	    		public void onClick(DialogInterface dialog, int which)
	    		{
	    		   Intent i = new Intent(Intent.ACTION_VIEW)
		    		   .setData(Uri.parse("market://details?id=com.google.zxing.client.android"));
	    		   startActivity(i);
	    		}
	    	});
	    	alertDialog.setButton2(getString(R.string.Cancel), new DialogInterface.OnClickListener()
	    	{
	    		public void onClick(DialogInterface dialog, int which) {}
	    	});
	    	alertDialog.show();
    	}
	}
	
    /**
     * Opens a fixed activity in a separate app by its explicit component, passing the label of the
     * tapped button.
     */
    private void showOTExtension(String buttonTitle)
	{
		Intent activity = new Intent();
        activity.setComponent(new ComponentName("org.officecore.OTExtension", "org.officecore.OTExtension.MainActivity"));
        activity.putExtra("ButtonTitle", buttonTitle);
        startActivity(activity);
	}

	private void showCallFailedDialog()
    {
        AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        alertDialog.setTitle(getString(R.string.CallFailed));
        alertDialog.setIcon(R.drawable.close_64);
        alertDialog.setButton(getString(R.string.OK), new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which) {}
        });
        alertDialog.show();
    }

    /**
     * Runs on the main thread after every worker that posts m_UpdateUI. It closes the progress
     * dialog, then shows the connection-failed dialog when a send failed while online and the
     * previous connection had succeeded; the sent-items screen is exempt. It then opens the screen
     * for m_NextScreen. Destinations that switchScreen already opened fall into empty cases.
     */
    private void updateUI()
	{
        if (m_ProgressDialog != null && m_ProgressDialog.isShowing())
        	m_ProgressDialog.dismiss();

        if (!isSuccessfullySent && !AppConfiguration.IsOfflineMode && m_NextScreen != eNextScreenToDisplay.SentOutboxItems && AppConfiguration.LastConnectionSuccessful)
		{
        	showConnectionFailedDialog();
		}
    	if (m_NextScreen != null)
    	{
	    	switch (m_NextScreen)
	    	{
	    		case SendEmergency:
		            // When the call permission is missing it is requested with code 3, and
		            // onRequestPermissionsResult places the call if it is granted.
		            if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED)
		            	ActivityCompat.requestPermissions(this, new String[] {android.Manifest.permission.CALL_PHONE}, 3);
					else
						createEmergencyCall();
		            break;
	    		case MDList:
	                showMDList();
		            break;
	    		case EmployeesMultiList:
	    			showEmployeesMultiList();
		            break;
	    		case Attendance:
		            showAttendance();
		            break;
	    		case AttendanceReports:
	    			if (isSuccessfullySent)
	    				showAttendanceReports();
		            break;
	    		case TasksList:
	    			showTasksList();
		            break;
	    		case Orders:
		            showOrders();
		            break;
	    		case Bids:
		            showBids();
		            break;
	    		case POIs:
		            showPois();
		            break;
	    		case EmployeesListAndRefreshTasks:
	    			showEmployeesListAndRefreshTasks();
	    			break;
	    		case DistributionMenu:
	            	m_CurrentMenu = eCurrentManuType.Distribution;
		    		m_ImageAdapter.notifyDataSetChanged();
	                break;
	    		case ScanActivity:
	    			break;
	    			
	    		case SendFree:
	            case SendBusy:
	            case SendCurrentLocation:
	            	// The local busy status changes only when the send succeeded and the
	            	// busy-status feature is on; sending the location leaves it unchanged. The
	            	// toast is shown either way.
	            	if (isSuccessfullySent && AppConfiguration.IsUseBusyStatus)
	            	{
	            		if (m_NextScreen == eNextScreenToDisplay.SendFree)
	            			AppConfiguration.BusyStatus = AppConfiguration.eBusyStatus.Free;
	            		else if (m_NextScreen == eNextScreenToDisplay.SendBusy)
	            			AppConfiguration.BusyStatus = AppConfiguration.eBusyStatus.Busy;
	            		invalidateOptionsMenu();
	            	}
	            	showSuccessfullySentDialog();
	            	break;

	    		case NoLocationAlert:
	    		case NoGPSLocationAlert:
	    		case Help:
	    		case GPSData:
	    		case UnassignedTasks:
	            	break;
	            	
	    		case Alert:
	    			showAlertDialog();
	    			break;

	    		case SendDebug:
	    			break;
	    		case Exit:
	    			exitApp();
	    			break;
	    			
	            case Catalog:
                    showCatalog();
                    break;

	            case Forms:
                    showForms();
                    break;
                    
	            case SentOutboxItems:
	            	showSentOutboxItems();
	                break;
	            	
	            case OTExtension:
	            	break;
    	    }
    	}
    }

    /**
     * With no call-center number configured, only the sent toast is shown. Otherwise the number is
     * URL-encoded, which turns spaces into plus signs; those become %20 before dialing, with a
     * leading plus, so 12 34 becomes tel:+12%2034. The flag is set before the call starts so that
     * onRestart can recognise the return from it.
     */
    private void createEmergencyCall()
    {
        if (AppConfiguration.EmergencyCallCenter.length() > 0)
        {
            try
            {
                Intent callIntent = new Intent(Intent.ACTION_CALL);
                callIntent.setData(Uri.parse("tel:+" + URLEncoder.encode(AppConfiguration.EmergencyCallCenter).replace("+", "%20")));
                
                m_IsBackFromEmergencyCall = true;
                startActivity(callIntent);
            }
            catch (ActivityNotFoundException anfe)
            {
            	showCallFailedDialog();
            }
        }
        else
        	showSuccessfullySentDialog();
    }

    private void showGPSData()
    {
        Intent activity = new Intent(this, TableActivity.class);
        activity.putExtra("ObjectType", "GPSData");
        startActivity(activity);
    }

    private void showSuccessfullySentDialog()
    {
        // Offline mode picks the will-be-sent-later text; otherwise the will-be-sent-soon text is
        // shown.
        Toast.makeText(this, AppConfiguration.IsOfflineMode ? R.string.EntryWillBeSentLater : R.string.EntryWillBeSentSoon, Toast.LENGTH_LONG).show();
    }

	private void showConnectionFailedDialog()
    {
        AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        alertDialog.setTitle(getString(R.string.ConnectionFailed));
        // Extra-large screens get the 32-pixel icon, as in the other dialogs here.
        if (Utils.isXLargeScreen())
            alertDialog.setIcon(R.drawable.close_32);
        else
            alertDialog.setIcon(R.drawable.close_64);
        alertDialog.setButton(getString(R.string.OK), new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which) {}
        });
        alertDialog.show();
    }

	/**
	 * Confirming sends the app-off report on a worker. isSuccessfullySent is set to true before
	 * the send, so updateUI does not show the connection-failed dialog on exit. Because
	 * m_NextScreen is Exit, updateUI then calls exitApp.
	 */
	private void showAlertExitDialog()
    {
        AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        alertDialog.setTitle(getString(R.string.Attention));
        alertDialog.setMessage(getString(R.string.AreYouSureYouWantToQuit));
        if (Utils.isXLargeScreen())
            alertDialog.setIcon(R.drawable.help_32);
        else
	        alertDialog.setIcon(R.drawable.help);
        alertDialog.setButton(getString(R.string.OK), new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
		        m_ProcessThread = new Thread()
			    {
			        @Override
			        public void run()
			        {
                    	isSuccessfullySent = true;
						OTLog.information("!!!! TurnMobileAppOff !!!!", null);
		                ServerUpdater.SendReport(ServerUpdater.eEntryType.TurnMobileAppOff, "", 0, false, false, true);
	                	m_Handler.post(m_UpdateUI);
				    }
		    	};
		    	m_ProcessThread.start();
		        m_ProgressDialog = ProgressDialog.show(GridActivity.this, getResources().getString(R.string.PleaseWait), getResources().getString(R.string.SendingData), true);
            }
        });
        alertDialog.setButton2(getString(R.string.Cancel), new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which) {}
        });
        alertDialog.show();
    }

	/**
	 * Shown after a crash report was sent; its only button exits the app.
	 */
	private void showAlertUnhandledExceptionDialog()
    {
        AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        alertDialog.setTitle(getString(R.string.Attention));
        alertDialog.setMessage(getString(R.string.UnhandledException));
        if (Utils.isXLargeScreen())
            alertDialog.setIcon(R.drawable.info_32);
        else
	        alertDialog.setIcon(R.drawable.info);
        alertDialog.setButton(getString(R.string.OK), new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
	        	exitApp();
            }
        });
        alertDialog.show();
    }

	/**
	 * Shown when the employee list came back empty and m_NextScreen was switched to Alert.
	 */
	private void showAlertDialog()
    {
        AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        alertDialog.setTitle(getString(R.string.no_items_to_display));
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

	/**
	 * Shown when the scanned task has no form linked for the chosen entry type.
	 */
	private void showNoFormAlertDialog()
    {
        AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        alertDialog.setTitle(getString(R.string.Attention));
        alertDialog.setMessage(getString(R.string.NoFormFoundPleaseContactSystemAdministrator));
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

	/**
	 * Shown when the barcode matched no task and no form is configured for an entry without a
	 * task.
	 */
	private void showNoTaskFoundAlertDialog()
    {
        AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        alertDialog.setTitle(getString(R.string.Attention));
        alertDialog.setMessage(getString(R.string.NotAuthorizedToSearchForUnassignedTask));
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

    private void showLocationAlertDialog()
    {
        AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        alertDialog.setTitle(getString(R.string.NoLocation));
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

    private void showGPSLocationAlertDialog()
    {
        AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        alertDialog.setTitle(getString(R.string.NoGPSLocation));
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

    /**
     * Yes opens the system location settings; No shows a further dialog saying the entry cannot be
     * sent without a location.
     */
    private void showLocationNeedsToBeEnabledAlertDialog()
    {
        AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        alertDialog.setTitle(getString(R.string.Attention));
        alertDialog.setMessage(getString(R.string.OfficeTrackNeedsLocation));
        if (Utils.isXLargeScreen())
            alertDialog.setIcon(R.drawable.info_32);
        else
	        alertDialog.setIcon(R.drawable.info);
        alertDialog.setButton(getString(R.string.Yes), new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                startActivity(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS));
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

	/**
	 * Second stage of the unassigned-tasks flow. It picks the list screen from the
	 * unassigned-tasks view type and passes the group key as GroupByType; the group-by-data type
	 * passes its configured field. The list is then marked as unassigned through two extras.
	 */
	private void updateUIAfterUnassignedTasks2()
	{
		if (m_ProgressDialog.isShowing())
			m_ProgressDialog.dismiss();
    	Intent activity = null;
        switch (AppConfiguration.UnassignedTasksView_Type)
		{
			case AppConfiguration.TasksView_List:
				activity = new Intent(this, TripleListActivity.class);
				break;
			case AppConfiguration.TasksView_GroupByCustomer:
		        activity = new Intent(this, TasksListGroupByCustomerActivity.class);
		        activity.putExtra("GroupByType", "Customer");
		        break;
			case AppConfiguration.TasksView_GroupByCategory:
		        activity = new Intent(this, TasksListGroupByCustomerActivity.class);
		        activity.putExtra("GroupByType", "Category");
		        break;
			case AppConfiguration.TasksView_GroupByData:
		        activity = new Intent(this, TasksListGroupByCustomerActivity.class);
		        activity.putExtra("GroupByType", AppConfiguration.UnassignedTaskViewGroupByData);
	        	break;
		}
		activity.putExtra("ListType", "TasksUnassigned");
		activity.putExtra("IsUnassignedTasks", true);
		startActivity(activity);
    }

	/**
	 * Picks the list screen from the tasks view type. The group-by-data type passes the configured
	 * field as the group key, while the others pass a fixed key. Exceptions are swallowed, so a
	 * failure leaves the user on the grid.
	 */
	private void showTasksList()
    {
    	try
    	{
    		Intent activity = null;
	        switch (AppConfiguration.TasksView_Type)
	        {
				case AppConfiguration.TasksView_List:
					activity = new Intent(this, TripleListActivity.class);
					break;
				case AppConfiguration.TasksView_GroupByCustomer:
			        activity = new Intent(this, TasksListGroupByCustomerActivity.class);
			        activity.putExtra("GroupByType", "Customer");
			        break;
				case AppConfiguration.TasksView_GroupByCategory:
			        activity = new Intent(this, TasksListGroupByCustomerActivity.class);
			        activity.putExtra("GroupByType", "Category");
			        break;
				case AppConfiguration.TasksView_GroupByData:
			        activity = new Intent(this, TasksListGroupByCustomerActivity.class);
		            activity.putExtra("GroupByType", AppConfiguration.TaskViewGroupByData);
			        break;
			    case AppConfiguration.TasksView_GroupByWorkOrder:
			        activity = new Intent(this, TasksListGroupByCustomerActivity.class);
			        activity.putExtra("GroupByType", "WorkOrder");
                    break;
	        }
			activity.putExtra("ListType", "Tasks");
	        startActivity(activity);
    	}
    	catch (Exception e) {}
    }

	private void showBids()
    {
		// Reloads bids from the database just before the screen opens.
		AppConfiguration.Bids = AppConfiguration.DB.getBidsAsArray();
		Intent activity = new Intent(this, BidsActivity.class);
        startActivity(activity);
    }

	private void showOrders()
    {
        // Calls OrderToReport.init before the orders layers open.
        OrderToReport.init();
        Intent activity = new Intent(this, PoiLayersListActivity.class);
        activity.putExtra("ObjectType", "Orders");
        startActivity(activity);
   }


	private void showCatalog()
    {
        Intent activity = new Intent(this, TripleListActivity.class);
        activity.putExtra("ListType", "Catalog");
        activity.putExtra("ItemsInXml", "45");
        activity.putExtra("TotalItems", "45");
        startActivity(activity);
    }

	private void showForms()
    {
    	// Clears the selected task so forms opened from here are not tied to a task. The category
    	// check in switchScreen chooses between the grouped and flat lists.
    	AppConfiguration.SelectedTask = null;
		Intent activity = m_DisplayFormsGroupByCategories ? new Intent(this, FormsGroupListActivity.class) : new Intent(this, FormsListActivity.class);
        startActivity(activity);
    }

	private void showSentOutboxItems()
	{
		Intent activity = new Intent(this, SentOutboxItemsActivity.class);
        startActivity(activity);
	}
	
	private void showMDList()
    {
    	try
    	{
	        Intent activity = new Intent(this, TripleListActivity.class);
	        activity.putExtra("ListType", "MD");
	        startActivity(activity);
    	}
    	catch (Exception e) {}
    }

	private void showEmployeesMultiList()
    {
    	try
    	{
	        Intent activity = new Intent(this, MultiChoiceListActivity.class);
	        activity.putExtra("ObjectType", "Employees");
	        startActivity(activity);
    	}
    	catch (Exception e) {}
    }

	private void showEmployeesListAndRefreshTasks()
    {
    	try
    	{
    		Intent activity = new Intent(this, SimpleListActivity.class);
	        activity.putExtra("ObjectType", "TaskEmployees");
	        // Started with request code 1, the refresh-tasks code, so returning from it sets
	        // LastTaskListUpdate to 0 and the next tasks-list open requests a new list.
	        startActivityForResult(activity, 1);
    	}
    	catch (Exception e) {}
    }
    
    
    /**
     * First-stage callback: swaps the download dialog for a spinner and requests the task list
     * with the UnassignedTasks element set to 1, then posts the second stage. The request result
     * is stored but not checked before the list opens.
     */
    private void updateUIAfterUnassignedTasks1()
    {
    	if (m_ProgressDialog != null && m_ProgressDialog.isShowing())
        	m_ProgressDialog.dismiss();

    	new Thread()
    	{
	        @Override
	        public void run()
	        {
                isSuccessfullySent = ServerUpdater.SendReport(AppConfiguration.ServerProtocol >= 13 ? ServerUpdater.eEntryType.RequestTaskList2 : ServerUpdater.eEntryType.RequestTaskList, "<UnassignedTasks>1</UnassignedTasks>", 0, false, true, true);
    	        m_Handler.post(m_UpdateUIAfterUnassignedTasks2);
	        }
	    }.start();
	    m_ProgressDialog = ProgressDialog.show(GridActivity.this, getResources().getString(R.string.PleaseWait), getResources().getString(R.string.LoadingData), true);
    }

    /**
     * Opens the prepared form. CurrentOutboxID is set to -1 before launch, and IsTaskEntry is
     * false only when the form was chosen by code for a barcode that matched no task.
     */
    private void updateUIAfterForm()
    {
        if (m_ProgressDialog != null && m_ProgressDialog.isShowing())
        	m_ProgressDialog.dismiss();

        Intent activity = new Intent(this, FormActivity.class);
        AppConfiguration.CurrentOutboxID = -1;
		activity.putExtra("IsTaskEntry", !m_IsDistributionEntryWithNoTask);
		activity.putExtra("IsPortrait", true);
        startActivity(activity);
    }

    /**
     * The heading is parsed from the location manager's string: exactly 0 selects the pin icon,
     * and any other value selects the arrow. The point stores longitude as x and latitude as y,
     * both narrowed to float. onActivityResult has no branch for request code 9, so the map's
     * result is ignored.
     */
    private void showSelfLocationOnMap()
    {
        if (LocationMngr.hasLocation())
        {
            Bitmap currentLocationBitmap;
        	float heading = Float.parseFloat(LocationMngr.getHeading());
            if (heading == 0) // no heading 
            	currentLocationBitmap = BitmapFactory.decodeResource(AppConfiguration.ApplicationContext.getResources(), R.drawable.pin_48);
            else
            	currentLocationBitmap = BitmapFactory.decodeResource(AppConfiguration.ApplicationContext.getResources(), R.drawable.arrow_32);
        	AppConfiguration.SelfLocation = new LayerItem("", "", new PointF((float)LocationMngr.getLongitudeDouble(), (float)LocationMngr.getLatitudeDouble()), Float.parseFloat(LocationMngr.getHeading()), currentLocationBitmap, false);
            Intent activity = new Intent(this, OCMapActivity.class);
    	    activity.putExtra("LayerType", "Self");
    	    startActivityForResult(activity, 9);
        }
        else
        	showLocationAlertDialog();
    }
    
    private void showSettings()
    {
    	try
    	{
            Intent activity = new Intent(this, SettingsListActivity.class);
            startActivity(activity);
    	}
    	catch (Exception e) {}
    }

    private void showAttendance()
    {
    	try
    	{
            Intent activity = new Intent(this, AttendanceReportActivity.class);
            startActivity(activity);
    	}
    	catch (Exception e) {}
    }

    private void showAttendanceReports()
    {
        Intent activity = new Intent(this, AttendanceReportsActivity.class);
        startActivity(activity);
    }

    private void showPois()
    {
        Intent activity = new Intent(this, PoiLayersListActivity.class);
        activity.putExtra("ObjectType", "POIs");
        startActivity(activity);
    }

    private void showHelp()
    {
        Intent activity = new Intent(this, SimpleListActivity.class);
        activity.putExtra("ObjectType", "Help");
        startActivity(activity);
    }

    /**
     * Handles a first Back press, not a repeat. Sub-grids return to the main menu, the main menu
     * goes through the Exit flow with RESULT_OK set, and the icon pickers fall to the default
     * handling. The key counts as consumed in each of these cases.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0)
        {
        	switch (m_CurrentMenu)
        	{
        		case Distribution:
        		case Location:
        			m_CurrentMenu = eCurrentManuType.Main;
        			m_ImageAdapter.notifyDataSetChanged();
        			break;
        		case Main:
        			setResult(RESULT_OK, new Intent());
        			switchScreen(eNextScreenToDisplay.Exit, null);
        			break;
        		default:
        			super.onKeyDown(keyCode, event);
        			break;
        	}
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    private boolean isSupportedLocale(Locale locale)
    {
    	Locale[] locales = Locale.getAvailableLocales();
    	for (int i = 0; i < locales.length; i++)
    	{
    		if (locales[i].getLanguage().equals(locale.getLanguage()))
    			return true;
    	}
    	return false;
    }

    private void setLocale(Locale locale)
    {
    	Locale.setDefault(locale);
    	Configuration config = new Configuration();
    	config.locale = locale;
    	getResources().updateConfiguration(config, getResources().getDisplayMetrics());
    }

    // Each visible icon gets the next free grid position; hidden icons keep their previous position.
    private void setIconsPosition()
    {
    	// Positions are handed out from 0 in display order, so the grid order is the order of
    	// these checks. With no optional permissions or modules, protocol 14 and no extension
    	// buttons, the main menu gets POIs 0, Location 1, Emergency 2, Settings 3, Help 4 and Exit
    	// 5, a count of 6.
    	int position = 0;
    	// With system module 64, only Emergency and Exit are placed, at 0 and 1; every other main
    	// icon is skipped.
    	if (AppConfiguration.CheckSystemModules(64))
    	{
    		MainManu_IconPosition_Emergency = position++;
    		MainManu_IconPosition_Exit = position++;
    	}
    	else
    	{
    		if (AppConfiguration.CheckPermission(2))
    		{
    			MainManu_IconPosition_Free = position++;
    			MainManu_IconPosition_Busy = position++;
    		}
    		if (AppConfiguration.CheckSystemModules(2))
    		{
    			MainManu_IconPosition_Attendance = position++;
    			// From protocol 24 on, attendance reports need permission bit 8192; older
    			// protocols show them whenever attendance is shown.
    			if (AppConfiguration.CheckPermission4(8192L) || AppConfiguration.ServerProtocol < 24)
    				MainManu_IconPosition_AttendanceReports = position++;
    		}
    		if (AppConfiguration.CheckSystemModules(2) && AppConfiguration.UserType == 1)
    			MainManu_IconPosition_AttendanceOthers = position++;
    		if (AppConfiguration.CheckSystemModules(1))
    			MainManu_IconPosition_Tasks = position++;
    		if (AppConfiguration.CheckSystemModules(1) && AppConfiguration.CheckPermission3(2))
    			MainManu_IconPosition_TasksOthers = position++;
    		// Unassigned tasks appear with either of two permission bits, and one of those bits
    		// also enables tasks of others.
    		if (AppConfiguration.CheckSystemModules(1)
    				&& (AppConfiguration.CheckPermission3(4) || AppConfiguration.CheckPermission3(2)))
    			MainManu_IconPosition_TasksUnassigned = position++;
    		if (AppConfiguration.CheckPermission3(524288) || AppConfiguration.CheckPermission3(1048576))
    			MainManu_IconPosition_Bids = position++;
    		if (AppConfiguration.CheckPermission(8388608) && AppConfiguration.CheckSystemModules(1024))
    			MainManu_IconPosition_Orders = position++;
    		// From protocol 20 on, the catalog depends on a bit in the third permission set;
    		// before that, it depends on a bit in the first.
    		if (AppConfiguration.ServerProtocol >= 20)
    		{
    			if (AppConfiguration.CheckPermission3(1073741824))
    				MainManu_IconPosition_Catalog = position++;
    		}
    		else if (AppConfiguration.CheckPermission(1048576))
    			MainManu_IconPosition_Catalog = position++;
    		if (AppConfiguration.CheckPermission2(1048576) && AppConfiguration.CheckSystemModules(2048))
    			MainManu_IconPosition_Forms = position++;
    		// Before protocol 23 POIs are always shown; from then on a permission bit controls
    		// them.
    		if (AppConfiguration.ServerProtocol >= 23)
    		{
    			if (AppConfiguration.CheckPermission4(2048L))
    				MainManu_IconPosition_POIs = position++;
    		}
    		else
    			MainManu_IconPosition_POIs = position++;
    		MainManu_IconPosition_Location = position++;
    		MainManu_IconPosition_Emergency = position++;
    		// Extension buttons take a block of consecutive positions: with 3 buttons starting at
    		// 7, they use 7, 8 and 9, and Settings gets 10. The click and draw code treat the
    		// range from the first button up to Settings as that block.
    		if (AppConfiguration.ButtonsMainMenu != null && AppConfiguration.ButtonsMainMenu.length > 0)
    		{
    			MainMenu_IconPosition_OTExtensionButton = position;
    			position += AppConfiguration.ButtonsMainMenu.length;
    		}
    		MainManu_IconPosition_Settings = position++;
    		MainManu_IconPosition_Help = position++;
    		if (AppConfiguration.ServerProtocol >= 15)
    			MainManu_IconPosition_SentOutboxItems = position++;
    		if (AppConfiguration.CheckSystemModules(8388608))
    			MainManu_IconPosition_Distribution = position++;
    		MainManu_IconPosition_Exit = position++;
    	}
    	// After the last increment, position equals the number of icons placed, which getCount
    	// returns for the main menu.
    	NumOfIcons_MainMenu = position;

    	// Active devices for user type 1 and the map with permission bit 1 come first. Sending the
    	// location and GPS data are always added, so this count is at least 2.
    	position = 0;
    	if (AppConfiguration.UserType == 1)
    		LocationMenu_IconPosition_ActiveDevices = position++;
    	if (AppConfiguration.CheckPermission(1))
    		LocationMenu_IconPosition_Map = position++;
    	LocationMenu_IconPosition_SendCurrentLocation = position++;
    	LocationMenu_IconPosition_GPSData = position++;
    	NumOfIcons_LocationMenu = position;

    	// Placed in the order Close, Suspend, Not done, each controlled by its own bit of the
    	// fourth permission set.
    	position = 0;
    	if (AppConfiguration.CheckPermission4(4L))
    		DistributionMenu_IconPosition_Close = position++;
    	if (AppConfiguration.CheckPermission4(8L))
    		DistributionMenu_IconPosition_Suspend = position++;
    	if (AppConfiguration.CheckPermission4(16L))
    		DistributionMenu_IconPosition_NotDone = position++;
    	NumOfIcons_DistributionIcons = position;
    }

    /**
     * Draws whichever grid m_CurrentMenu selects, reading the position fields of the enclosing
     * activity, so changing menus needs only notifyDataSetChanged. It holds no data of its own;
     * item objects and IDs are not used.
     */
    public class ImageAdapter extends BaseAdapter 
	{ 
	    public ImageAdapter(Context c)
	    { 
	    } 

	    /**
	     * Returns the count for the current grid. The sub-menu counts are -1 until
	     * setIconsPosition runs, which is why init calls it before attaching the adapter.
	     */
	    public int getCount() { 
    		int size = 0;
			switch (m_CurrentMenu)
			{
				case EmployeeIcons:
					size = NumOfIcons_EmployeeIcons;
					break;
				case VehicleIcons:
					size = NumOfIcons_VehicleIcons;					
					break;
				case Distribution:
					size = NumOfIcons_DistributionIcons;					
					break;
				case Main:
					size = NumOfIcons_MainMenu;					
					break;
				case Location:
					size = NumOfIcons_LocationMenu;
					break;
			}
	        return size; 
	    } 

	    public Object getItem(int position) {
	        return null; 
	    } 

	    public long getItemId(int position) {
	        return 0; 
	    } 

	    /**
	     * Reuses a recycled cell when one is given. An extension-button cell takes its label from
	     * ButtonsMainMenu by its offset from the block start (position 8, with the block at 7,
	     * shows the second label) and uses a generic icon.
	     */
	    public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				LayoutInflater li = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = li.inflate(R.layout.grid_icon, null);
			}

			if (m_CurrentMenu == eCurrentManuType.Main && position >= MainMenu_IconPosition_OTExtensionButton && position < MainManu_IconPosition_Settings) {
				((TextView) convertView.findViewById(R.id.icon_text)).setText(AppConfiguration.ButtonsMainMenu[position - MainMenu_IconPosition_OTExtensionButton]);
				((ImageView) convertView.findViewById(R.id.icon_image)).setImageResource(R.drawable.info);
			} else {
				setIconAndText(convertView, position);
			}

			return convertView;
	    }
	    
	    /**
	     * Also sets the screen title for the current grid, so a caller that changes m_CurrentMenu
	     * gets both the new icons and the matching title from one call.
	     */
	    public void notifyDataSetChanged()
	    {
	    	super.notifyDataSetChanged();
	    	
			switch (m_CurrentMenu)
			{
				case EmployeeIcons:
					setTitle(R.string.EmployeeEdit);
					break;
				case VehicleIcons:
					setTitle(R.string.VehicleEdit);
					break;
				case Distribution:
					setTitle(R.string.Distribution);
					break;
				case Main:
					setTitle(R.string.MainMenu);
					break;
				case Location:
					setTitle(R.string.LocationMenu);
					break;
			}
	    }
	    
	    /**
	     * Resolves the icon and label for one position. Picker cells get no label. Distribution
	     * labels are configured strings held in text, while the other menus use string resources;
	     * a textID of 0 means the text string is shown instead.
	     */
	    private void setIconAndText(View convertView, int position)
	    {
	    	int iconID = 0; 
	        int textID = 0;
	        String text = "";
	        String TaskEntry_SuspendTaskLabel = AppConfiguration.TaskEntry_SuspendTaskLabel;
	        String TaskEntry_CloseTaskLabel = AppConfiguration.TaskEntry_CloseTaskLabel;
	        String TaskEntry_TaskNotDoneTaskLabel = AppConfiguration.TaskEntry_TaskNotDoneTaskLabel;
	    	switch (m_CurrentMenu)
	    	{
		    	case EmployeeIcons:
		    		text = "";
					switch (position)
					{
						case LocationMenu_IconPosition_Default:
							textID = R.string.EmptyString;
							iconID = R.drawable.user_64;
							break;
						case LocationMenu_IconPosition_Admin:
							textID = R.string.EmptyString;
							iconID = R.drawable.admin_64;
							break;
						case LocationMenu_IconPosition_African:
							textID = R.string.EmptyString;
							iconID = R.drawable.african_64;
							break;
						case LocationMenu_IconPosition_Fireman:
							textID = R.string.EmptyString;
							iconID = R.drawable.fireman_64;
							break;
						case LocationMenu_IconPosition_Nurse:
							textID = R.string.EmptyString;
							iconID = R.drawable.nurse_64;
							break;
						case LocationMenu_IconPosition_Receptionist:
							textID = R.string.EmptyString;
							iconID = R.drawable.receptionist_64;
							break;
						case LocationMenu_IconPosition_Plane:
							textID = R.string.EmptyString;
							iconID = R.drawable.plane_64;
							break;
					}
			        break;
		    	case VehicleIcons:
		    		text = "";
					switch (position)
					{
					case LocationMenu_IconPosition_Default:
						textID = R.string.EmptyString;
						iconID = R.drawable.car_64;
						break;
					case LocationMenu_IconPosition_Truck:
						textID = R.string.EmptyString;
						iconID = R.drawable.truck_64;
						break;
					case LocationMenu_IconPosition_AmericanTaxi:
						textID = R.string.EmptyString;
						iconID = R.drawable.american_taxi_64;
						break;
					case LocationMenu_IconPosition_CraneTruck:
						textID = R.string.EmptyString;
						iconID = R.drawable.crane_truck_64;
						break;
					case LocationMenu_IconPosition_RacingBike:
						textID = R.string.EmptyString;
						iconID = R.drawable.racing_bike_64;
						break;
					case LocationMenu_IconPosition_Tractor:
						textID = R.string.EmptyString;
						iconID = R.drawable.tractor_64;
						break;
					case LocationMenu_IconPosition_Plane:
						textID = R.string.EmptyString;
						iconID = R.drawable.plane_64;
						break;
					}
			        break;
		    	case Distribution:
					// Distribution positions that are -1 match no tap, so only the permitted
					// entries get a label and icon.
					if (position == DistributionMenu_IconPosition_Close)
					{
						text = TaskEntry_CloseTaskLabel;
			        	iconID = R.drawable.ok_64;
					}
					else if (position == DistributionMenu_IconPosition_NotDone)
					{
						text = TaskEntry_TaskNotDoneTaskLabel;
			        	iconID = R.drawable.close_64;
					}
					else if (position == DistributionMenu_IconPosition_Suspend)
					{
						text = TaskEntry_SuspendTaskLabel;
			        	iconID = R.drawable.pause_64;
					}
			        break;
		    	case Main:
		        	if (position == MainManu_IconPosition_Free)
		        	{
			        	iconID = R.drawable.free;
			        	textID = R.string.Free;
		        	}
		        	else if (position == MainManu_IconPosition_Busy)
		        	{
			        	iconID = R.drawable.busy;
			        	textID = R.string.Busy;
		        	}
		        	else if (position == MainManu_IconPosition_Attendance)
		        	{
		        		iconID = R.drawable.user_clock;
		            	textID = R.string.Attendance;
		        	}
		        	else if (position == MainManu_IconPosition_AttendanceOthers)
		        	{
		        		iconID = R.drawable.focus_groups_clock;
		            	textID = R.string.AttendanceOthers;
		        	}
		        	else if (position == MainManu_IconPosition_AttendanceReports)
		        	{
		        		iconID = R.drawable.spreadsheet_64;
		            	textID = R.string.AttendanceReports;
		        	}
		        	else if (position == MainManu_IconPosition_Emergency)
		        	{
		        		iconID = R.drawable.urgent;
		            	textID = R.string.Emergency;
		        	}
		        	else if (position == MainManu_IconPosition_Debug)
		        	{
		        		iconID = R.drawable.spider_64;
		            	textID = R.string.Debug;
		        	}
		        	else if (position == MainManu_IconPosition_Location)
		        	{
		        		iconID = R.drawable.globe;
		            	textID = R.string.Location;
		        	}
		        	else if (position == MainManu_IconPosition_Distribution)
		        	{
		        		iconID = R.drawable.mailbox2_64;
		            	textID = R.string.Distribution;
		        	}
		        	else if (position == MainManu_IconPosition_Settings)
		        	{
		        		text = "";
		            	textID = R.string.Settings;
	        			iconID = R.drawable.gear_64;
		        	}
		        	else if (position == MainManu_IconPosition_Tasks)
		        	{
		        		text = "";
		            	textID = R.string.Tasks;
	        			iconID = R.drawable.list;
		        	}
		        	else if (position == MainManu_IconPosition_Bids)
		        	{
		        		text = "";
		            	textID = R.string.Bids;
	        			iconID = R.drawable.laws_64;
		        	}
		        	else if (position == MainManu_IconPosition_TasksOthers)
		        	{
		        		text = "";
		            	textID = R.string.TasksOthers;
	        			iconID = R.drawable.focus_groups_task;
		        	}
		        	else if (position == MainManu_IconPosition_TasksUnassigned)
		        	{
		        		text = "";
		            	textID = R.string.TasksUnassigned;
	        			iconID = R.drawable.focus_groups_task;
		        	}
		        	else if (position == MainManu_IconPosition_Orders)
		        	{
		        		text = "";
		            	textID = R.string.Orders;
	        			iconID = R.drawable.order_64;
		        	}
		        	else if (position == MainManu_IconPosition_Catalog)
		        	{
		        		text = "";
		            	textID = R.string.Catalog;
	        			iconID = R.drawable.inventory_categories_64;
		        	}
		        	else if (position == MainManu_IconPosition_Forms)
		        	{
		        		text = "";
		            	textID = R.string.Forms;
	        			iconID = R.drawable.form_64;
		        	}
		        	else if (position == MainManu_IconPosition_SentOutboxItems)
		        	{
		        		text = "";
				    	textID = R.string.SentEntries;
						iconID = R.drawable.mail_64;
				    }
		        	else if (position == MainManu_IconPosition_Exit)
		        	{
				    	iconID = R.drawable.door_64;
				    	textID = R.string.Exit;
		        	}
		        	else if (position == MainManu_IconPosition_POIs)
		        	{
				    	iconID = R.drawable.star_64;
				    	textID = R.string.POIs;
		        	}
		        	else if (position == MainManu_IconPosition_Help)
		        	{
				    	iconID = R.drawable.help;
				    	textID = R.string.Help;
		        	}
		    	    break;
		    	case Location:
		        	if (position == LocationMenu_IconPosition_ActiveDevices)
		        	{
		        		iconID = R.drawable.mobile_phone_ok;
		            	textID = R.string.ActiveDevices;
		        	}
		        	else if (position == LocationMenu_IconPosition_GPSData)
		        	{
		        		iconID = R.drawable.satellite;
		            	textID = R.string.GPSData;
		        	}
		        	else if (position == LocationMenu_IconPosition_Map)
		        	{
		        		iconID = R.drawable.world_zoom;
		            	textID = R.string.ShowLocationOnMap;
		        	}
		        	else if (position == LocationMenu_IconPosition_SendCurrentLocation)
		        	{
		        		iconID = R.drawable.world_upload;
		            	textID = R.string.SendCurrentLocation;
		        	}
	    			break;
	    	}
	    	((TextView)convertView.findViewById(R.id.icon_text)).setText(m_CurrentMenu == eCurrentManuType.EmployeeIcons || m_CurrentMenu == eCurrentManuType.VehicleIcons? "" : textID == 0? text : getString(textID)); 
	    	((ImageView)convertView.findViewById(R.id.icon_image)).setImageResource(iconID);
	    }
	} 
    
	/**
	 * Called as the configuration changes. It refreshes the stored screen size and centre (1080 by
	 * 1920 pixels gives a centre of 540, 960), blocks the main thread until the latest worker
	 * finishes, then closes its dialog. It returns null, so nothing is retained.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
        // Updating Width and Height of screen size.
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        AppConfiguration.ScreenHeight = dm.heightPixels;
        AppConfiguration.ScreenWidth = dm.widthPixels;
        AppConfiguration.ScreenCenterPoint = new Point(AppConfiguration.ScreenWidth / 2, AppConfiguration.ScreenHeight / 2);
        if (m_ProcessThread != null)
        {
        	try
        	{
	            m_ProcessThread.join();
        	}
        	catch (Exception e)
        	{
        	}
        }
        if (m_ProgressDialog != null && m_ProgressDialog.isShowing())
        	m_ProgressDialog.dismiss();
		return null;
	}
	
	@Override 
	public boolean onCreateOptionsMenu(Menu menu)
	{
	  return super.onCreateOptionsMenu(menu);
	}
	
    /**
     * Refresh code: before protocol 18 the completed-task list is cleared, and the last task-list
     * time is reset to 0 so the next tasks-list open requests again. MainActivity code: RESULT_OK
     * goes on to init, anything else exits. Scan code: a result goes to afterBarcodeScanned, and a
     * cancel opens the manual entry dialog.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
    	if (requestCode == RequestCode_RefreshTasksList)
    	{
	        if (AppConfiguration.ServerProtocol < 18)
	            AppConfiguration.CompletedTasks.clear();
	        AppConfiguration.LastTaskListUpdate = 0;
    	}
    	else if (requestCode == RequestCode_AfterSplashScreen)
    	{
        	if (resultCode == RESULT_OK)
        		init();
        	else // back from the MainActivity in order to exit
    	        exitApp();
    	}
    	else if (requestCode == RequestCode_Scan_Barcode)
    	{
    		if (resultCode == RESULT_OK)
    			afterBarcodeScanned(data.getStringExtra("SCAN_RESULT"));
    		else
    			showGetBarcodeManuallyAlertDialog();
    	}
    }

	/**
	 * An empty barcode does nothing. The trimmed barcode is searched among the loaded tasks; a
	 * match needs a form linked to the entry type and the task's category, and the entry is
	 * started for that task with no barcode text. Without a match, a form chosen only by entry
	 * type is used and the untrimmed barcode is passed on, which marks the entry as having no
	 * task.
	 */
	private void afterBarcodeScanned(String barcode)
	{
		if (barcode.length() > 0) // The user entered a text...
		{
			AppConfiguration.SelectedTask = searchForTask(barcode.trim());
			if (AppConfiguration.SelectedTask != null)
			{
				Form form = getFormForTaskEntry(m_EntryType, AppConfiguration.SelectedTask.getCategoryGuid());
				if (form != null)
				{
					TaskToReport.init(AppConfiguration.SelectedTask.getTaskGuid(),
									  AppConfiguration.SelectedTask.getGUID(),
									  AppConfiguration.SelectedTask.getEmployeeName(),
									  AppConfiguration.SelectedTask.getName(),
									  m_EntryType,
									  AppConfiguration.SelectedTask.getCategoryCode(),
									  AppConfiguration.SelectedTask.getCategoryGuid());
					setSelectedForm(form, "");
				}
				else
					showNoFormAlertDialog();
			}
			else
			{
				Form form = getFormByCodeForTaskEntry(m_EntryType);
				if (form != null)
					setSelectedForm(form, barcode);
				else
					showNoTaskFoundAlertDialog();
			}
		}
	}

	/**
	 * Fallback when the scanner returns no result. It reuses a single-field layout as a plain-text
	 * barcode input, and OK runs the same handling as a scan.
	 */
	private void showGetBarcodeManuallyAlertDialog()
    {
        LayoutInflater factory = LayoutInflater.from(this);
        View layout = factory.inflate(R.layout.invitation_number_edittext, null);
		final EditText barcode = (EditText)layout.findViewById(R.id.editText1);
    	barcode.setHint(R.string.Barcode);
    	barcode.setInputType(InputType.TYPE_CLASS_TEXT);
        final AlertDialog.Builder builder = new AlertDialog.Builder(GridActivity.this);
        if (Utils.isXLargeScreen())
            builder.setIcon(R.drawable.info_32);
        else
	    	builder.setIcon(R.drawable.info);
    	builder.setTitle(getString(R.string.Barcode))
	    	    .setView(layout)
	    	    .setPositiveButton(getString(R.string.OK), new DialogInterface.OnClickListener() {
	    	        public void onClick(DialogInterface dialog, int whichButton) {
	    	        	afterBarcodeScanned(barcode.getText().toString());
	    	        }
	    	    })
	    	    .setNegativeButton(getString(R.string.Cancel), new DialogInterface.OnClickListener() {
	    	        public void onClick(DialogInterface dialog, int whichButton) {}
	    	    });
        builder.show();
    }

	/**
	 * Returns the first loaded task whose contains check accepts the number, or null when there
	 * are no tasks or no match. The order of AppConfiguration.Tasks decides which task wins when
	 * several match.
	 */
	private Task searchForTask(String num)
	{
		if (AppConfiguration.Tasks == null)
			return null;
		
		Task retval = null;
		
		for (Task task : AppConfiguration.Tasks)
		{
			if (task.contains(num))
			{
				retval = task;
				break;
			}
		}
		return retval;
	}

	/**
	 * Tries each linked form GUID in turn and stops at the first one the database returns. The
	 * result is null when there are no links or none of them resolves.
	 */
	private Form getFormForTaskEntry(ServerUpdater.eEntryType entryType, String taskCategoryGuid)
	{
		Form retval = null;
		ArrayList<FormLink> links = AppConfiguration.DB.getFormsLinks(FormLink.eType.Task, entryType, taskCategoryGuid);
		if (links.size() > 0)
		{
			for (int i = 0; retval == null && i < links.size(); i++)
				retval = AppConfiguration.DB.getFormWithoutPreDeleted(links.get(i).getFormGuid(), AppConfiguration.CheckPermission2(524288));
		}
		return retval;
	}

	/**
	 * Maps each of the three distribution entry types to its configured form code; any other type
	 * gives null.
	 */
	private Form getFormByCodeForTaskEntry(ServerUpdater.eEntryType entryType)
	{
		Form retval = null;
		switch (entryType)
		{
			case CloseTask:
				retval = AppConfiguration.DB.getForm(null, AppConfiguration.DistributionNoTaskFormCode_CloseTask, true, AppConfiguration.CheckPermission2(524288));
				break;

			case TaskNotDone:
				retval = AppConfiguration.DB.getForm(null, AppConfiguration.DistributionNoTaskFormCode_NotDoneTask, true, AppConfiguration.CheckPermission2(524288));
				break;

			case EndTask:
				retval = AppConfiguration.DB.getForm(null, AppConfiguration.DistributionNoTaskFormCode_SuspendTask, true, AppConfiguration.CheckPermission2(524288));
				break;

			default:
				break;
		}
		return retval;
	}

	/**
	 * Builds AppConfiguration.CurrentFormToSend on a worker from the stored form fields, then
	 * posts m_UpdateUIAfterForm to open it. A selected task adds a leading task-number field. From
	 * Honeycomb on, a null field is added as a page-break marker after each table record, for each
	 * page-break field and at the very end. The no-task flag is set from the barcode before
	 * posting, so updateUIAfterForm reads its final value.
	 */
	private void setSelectedForm(final Form selectedForm, final String barcode)
	{
        m_ProcessThread = new Thread()
        {
	        @Override
	        public void run()
	        {
	            ArrayList<FormField> items = AppConfiguration.DB.getFormFieldsAsArray(selectedForm.getGuid(), null);
                AppConfiguration.CurrentFormToSend = new FormToSend(new Form(selectedForm));
                if (AppConfiguration.SelectedTask != null)
                {
                    AppConfiguration.CurrentFormToSend.setTaskNumAndGuid(AppConfiguration.SelectedTask.getGUID(), AppConfiguration.SelectedTask.getTaskGuid());
                    AppConfiguration.CurrentFormToSend.addCustomerNameOrTaskNum(new FormFieldToSend(new FormField("", 6, null, null, String.format("%s : %s", getString(R.string.TaskNumber), AppConfiguration.CurrentFormToSend.getTaskNum()), "", 0, null, null, null, null, null, null, null, null, null, null, null, null, null, -1, "", "", "", "", "", "", "", null, "", "", 1, "", "", "", null)));
                }
                FormFieldToSend fieldToSend;
                for (FormField field : items)
                {
					fieldToSend = new FormFieldToSend(field);
					switch (field.getType())
					{
						// A table gets one empty record built from its child fields.
						case Table:
							ArrayList<FormField> tableFields = AppConfiguration.DB.getFormFieldsAsArray(selectedForm.getGuid(), field.getGuid());
                            ArrayList<FormFieldToSend> tableFieldsToSend = new ArrayList<FormFieldToSend>();
						    for (FormField tableField : tableFields)
						    {
	                            tableFieldsToSend.add(new FormFieldToSend(tableField));
						    }
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                            	tableFieldsToSend.add(new FormFieldToSend(null)); // Add Page Break
							fieldToSend.addTableRecord(tableFieldsToSend, null);
							break;

						// A static table gets one record per row title plus a first, untitled
						// record: titles A and B make three records, titled empty, A and B.
						case StaticTable:
							ArrayList<FormField> staticTableFields = AppConfiguration.DB.getFormFieldsAsArray(selectedForm.getGuid(), field.getGuid());
                            int rows = field.getStaticTableRecordsTitles().length + 1;
                            String[] rowsTitles = field.getStaticTableRecordsTitles();
                            for (int i = 0; i < rows; i++)
                            {
                                ArrayList<FormFieldToSend> staticTableFieldsToSend = new ArrayList<FormFieldToSend>();
							    for (FormField tableField : staticTableFields)
							    {
		                            staticTableFieldsToSend.add(new FormFieldToSend(tableField));
							    }
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                                	staticTableFieldsToSend.add(new FormFieldToSend(null)); // Add Page Break
								fieldToSend.addTableRecord(staticTableFieldsToSend, i == 0 ? "" : rowsTitles[i-1]);
                            }
							break;
							
                        // There is no break here: after the marker is added, a page-break field
                        // also goes through the text-box placeholder check and is then added
                        // itself.
                        case PageBreak:
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                                AppConfiguration.CurrentFormToSend.addFormField(new FormFieldToSend(null));
							
                        case TextBox:
                            // A [PreviousBarcode] placeholder in the initial value is replaced by
                            // the scanned barcode, but only when a non-empty barcode was passed.
                            if (barcode != null
                        	&& barcode.length() > 0
                        	&& fieldToSend.getInitialValueString() != null
                        	&& fieldToSend.getInitialValueString().contains("[PreviousBarcode]"))
                            	fieldToSend.setInitialValueString(fieldToSend.getInitialValueString().replace("[PreviousBarcode]", barcode));
							break;

                        default:
							break;
					}
					AppConfiguration.CurrentFormToSend.addFormField(fieldToSend);
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                	AppConfiguration.CurrentFormToSend.addFormField(new FormFieldToSend(null)); // Add Page Break
                m_IsDistributionEntryWithNoTask = barcode != null && barcode.length() > 0;
            	m_Handler.post(m_UpdateUIAfterForm);
	        }
        };
        m_ProcessThread.start();
        m_ProgressDialog = ProgressDialog.show(GridActivity.this, getResources().getString(R.string.PleaseWait), getResources().getString(R.string.LoadingData), true);
	}
    
    /**
     * Rebuilds the action bar from scratch on each call. A status icon matching the busy status
     * appears when busy status is in use, with the free icon for any value not listed, and an
     * offline icon appears while offline or after a failed connection.
     */
    @Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		super.onPrepareOptionsMenu(menu);
		
	    menu.clear();
	    
	    int busyStatusIcon; 
		switch (AppConfiguration.BusyStatus)
		{
			case Busy:
			    busyStatusIcon = R.drawable.busy_32;
			    break;

			case OutOfOffice:
				busyStatusIcon = R.drawable.out_of_office_32;
			    break;
			    
			case Free:
			default:
			    busyStatusIcon = R.drawable.free_32;
			    break;
		}
	    if (AppConfiguration.IsUseBusyStatus)
	    	menu.add(0, BusyStatus_MENU_ID, BusyStatus_MENU_ID, getResources().getString(R.string.Status)).setIcon(busyStatusIcon).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

	    if (AppConfiguration.IsOfflineMode || !AppConfiguration.LastConnectionSuccessful)
	    	menu.add(0, OFFLINE_MENU_ID, OFFLINE_MENU_ID, getResources().getString(R.string.Offline)).setIcon(R.drawable.disconnect_32).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
	    
		return true;
	}
    
	@Override
	public void onConfigurationChanged(Configuration conf)
	{
		super.onConfigurationChanged(conf);
		// Records that a configuration change reached this instance.
		m_IsOrientationChanged = true;
	}
	
    /**
     * invalidateOptionsMenu makes the system call onPrepareOptionsMenu again, which rebuilds the
     * status and offline icons.
     */
    private void updateOptionsMenu()
    {
    	invalidateOptionsMenu();
    }
    
	/**
	 * Returns whether the active network is connected. When a log URL is set, the state is logged
	 * if forced or if it disagrees with the current offline flag. The receiver calls this before
	 * updating that flag, so only real changes are logged from there.
	 */
	private boolean isOnline(boolean forceLog)
    {
        ConnectivityManager cm = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        boolean isConnected = activeNetwork != null && activeNetwork.isConnected();
        if (AppConfiguration.SeqUrl.length() > 0 && (forceLog || (isConnected && AppConfiguration.IsOfflineMode) || (!isConnected && !AppConfiguration.IsOfflineMode)))
        	OTLog.information(isConnected? "!!!! App is ONLINE !!!!" : "!!!! App is OFFLINE !!!!", null);

        return isConnected;
    }

    /**
     * Set by onConfigurationChanged; onCreate runs MainActivity first only while this is false.
     */
    private boolean m_IsOrientationChanged = false;
    /**
     * Set by setSelectedForm's worker: true when the form was chosen by code for a barcode that
     * matched no task.
     */
    private boolean m_IsDistributionEntryWithNoTask = false;

    /**
     * On each connectivity broadcast, offline mode is set from the live state and the last
     * connection is marked as successful. When online, the sync service starts, and the action bar
     * is rebuilt either way.
     */
    private BroadcastReceiver networkChangeReceiver = new BroadcastReceiver()
    {
    	@Override
	    public void onReceive(final Context context, Intent intent) 
    	{
            AppConfiguration.IsOfflineMode = !isOnline(false);
			AppConfiguration.LastConnectionSuccessful = true;
	        if (!AppConfiguration.IsOfflineMode)
				ServerUpdater.runSyncService();
            invalidateOptionsMenu();
	    }
	};
	
    @Override
    protected void onDestroy()
    {
    	super.onDestroy();

    	// Undoes the registrations made in onCreate so the services and the system stop calling
    	// into this destroyed screen.
    	GcmIntentService.removeRunnable(m_UpdateOptionsMenu);
    	DownloadTransactionsService.removeRunnable(m_UpdateOptionsMenu);
    	unregisterReceiver(networkChangeReceiver);
    }

    /**
     * Created on the main thread along with the activity, so the timer's messages are handled
     * there. Each message copies the parsed and total catalog counts into the horizontal progress
     * dialog shown by the download that started the timer.
     */
    Handler progressHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			m_ProgressDialog.setProgress(ObjectsParser.numOfCatalogNumbersParsed);
			m_ProgressDialog.setMax(ObjectsParser.totalNumOfCatalogNumbersToDownload);
	    }
	};
}
