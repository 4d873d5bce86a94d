/*
 * Starts the app: onCreate publishes the context, name and version to AppConfiguration, loads the
 * saved settings and opens the database. It then either asks for a provider code or calls start at
 * once. start runs the provider lookup, the protocol check, a one-time invitation exchange and the
 * config request on a worker thread behind a progress dialog, then posts afterStart through
 * m_Handler. afterStart finishes with RESULT_OK when a configuration came from the server or from
 * the cached ConfigResponse; otherwise it ends with RESULT_CANCELED after a connection-failed
 * dialog.
 */
package org.me.mirstrack;

import java.util.ArrayList;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.widget.EditText;

import org.me.mirstrack.Database.DatabaseManager;
import org.me.mirstrack.NetworkConnection.ServerUpdater;
import org.me.mirstrack.NetworkConnection.WSProxy;
import org.me.mirstrack.Objects.ObjectsParser;
import org.me.mirstrack.Objects.POI;

/**
 * Start screen opened by GridActivity for a result (RequestCode_AfterSplashScreen): loads the settings
 * from "MyPrefsFile", opens the database, finds the provider, the server protocol, the device id and
 * the configuration. RESULT_OK shows the menu; RESULT_CANCELED exits the app.
 */
public class MainActivity extends AppCompatBaseActivity
{
	/**
	 * Created with the activity on the main thread, so runnables the worker posts here run on the
	 * UI thread.
	 */
	private final Handler m_Handler = new Handler();
	private ProgressDialog m_ProgressDialog;
	/**
	 * Set by the worker thread before it posts m_UpdateUIAfterStart, and read only in afterStart.
	 */
	private boolean m_IsConfigLoaded;

	final Runnable m_UpdateUIAfterStart = new Runnable()
	{
		public void run()
		{
			afterStart();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setTitle(R.string.app_name);

		// Static code outside activities relies on this, e.g. LocationMngr.isLocationEnabled falls
		// back to it for the location service.
		AppConfiguration.ApplicationContext = getApplicationContext();
		// shown by Help and sent with the log events
		AppConfiguration.ApplicationName = getString(R.string.app_name);
		// If the version cannot be read, VersionName keeps its prior value.
		try
		{
			String versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
			if (versionName != null)
				AppConfiguration.VersionName = versionName;
		}
		catch (Exception e) {}
		// Must run before the LastUseURL check below, because it fills CurrentProvider.
		loadSettings();

		// Opened on the main thread before start, so the database is ready before the worker
		// thread runs.
		AppConfiguration.DB = DatabaseManager.getInstance(this);
		AppConfiguration.DB.open();

		// Since loadSettings defaults LastUseURL to URL, a stored provider URL alone is enough to
		// skip the code dialog.
		if (AppConfiguration.CurrentProvider.LastUseURL == null || AppConfiguration.CurrentProvider.LastUseURL.length() == 0)
			showProviderCodeDialog();
		else
			start(null);
	}

	private void loadSettings()
	{
		SharedPreferences pref = getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE);

		AppConfiguration.CurrentProvider.Name = pref.getString(AppConfiguration.ProviderName_TypeString, "");
		AppConfiguration.CurrentProvider.URL = pref.getString(AppConfiguration.ProviderURL_TypeString, "");
		AppConfiguration.CurrentProvider.URL2 = pref.getString(AppConfiguration.ProviderURL2_TypeString, "");
		AppConfiguration.CurrentProvider.LastUseURL = pref.getString(AppConfiguration.ProviderLastUseURL_TypeString, AppConfiguration.CurrentProvider.URL);
		AppConfiguration.CurrentProvider.SendSMSNumber = pref.getString(AppConfiguration.ProviderSendSMSNumber_TypeString, "");
		AppConfiguration.CurrentProvider.LogoImage = pref.getString(AppConfiguration.ProviderLogoImage_TypeString, "");
		AppConfiguration.LastTimeRefreshProviderURLs = pref.getLong(AppConfiguration.LastTimeRefreshProviderURLs_TypeString, 0);

		AppConfiguration.IMEI = pref.getString(AppConfiguration.IMEI_TypeString, "");
		AppConfiguration.ServerProtocol = pref.getInt(AppConfiguration.ServerProtocol_TypeString, AppConfiguration.Default_ServerProtocol);
		// Stays null if the server has never sent a configuration; the offline branch in start
		// needs it.
		AppConfiguration.ConfigResponse = pref.getString(AppConfiguration.ConfigResponse_TypeString, null);
		AppConfiguration.TaskListResponse = pref.getString(AppConfiguration.TaskListResponse_TypeString, null);

		// The log is saved as one string joined by "||", and the pipes are escaped because split
		// takes a regex. Empty pieces are dropped, so "a||b" gives [a, b] and an empty string
		// gives an empty list.
		AppConfiguration.VecLog = new ArrayList<String>();
		String vecLog = pref.getString(AppConfiguration.VecLog_TypeString, "");
		for (String s : vecLog.split("\\|\\|"))
			if (s.length() > 0)
				AppConfiguration.VecLog.add(s);

		AppConfiguration.StartupScreenType = pref.getInt(AppConfiguration.StartupScreen_TypeString, AppConfiguration.StartupScreenType);
		AppConfiguration.MapSizeOffset = pref.getInt(AppConfiguration.MapSize_TypeString, AppConfiguration.MapSizeOffset);
		AppConfiguration.MapRefreshInterval = pref.getInt(AppConfiguration.MapRefreshInterval_TypeString, AppConfiguration.MapRefreshInterval);
		AppConfiguration.NumOfCatalogItemsToDisplay = pref.getInt(AppConfiguration.NumOfCatalogItemsToDisplay_TypeString, 50); // the first choice that Settings offers
		AppConfiguration.SendTaskWarn = pref.getBoolean(AppConfiguration.SendTaskWarn_TypeString, AppConfiguration.SendTaskWarn);
		AppConfiguration.UseOSM = pref.getBoolean(AppConfiguration.UseOSM_TypeString, AppConfiguration.UseOSM);
		AppConfiguration.DisplayTasksSummary = pref.getBoolean(AppConfiguration.DisplayTasksSummary_TypeString, AppConfiguration.DisplayTasksSummary);
		AppConfiguration.ShowCatalogItemQuantityInsteadOfPrice = pref.getBoolean(AppConfiguration.ShowCatalogItemQuantityInsteadOfPrice_TypeString, AppConfiguration.ShowCatalogItemQuantityInsteadOfPrice);
		AppConfiguration.ShowCatalogItemQuantityInsteadOfCatalogItemNumber = pref.getBoolean(AppConfiguration.ShowCatalogItemQuantityInsteadOfCatalogItemNumber_TypeString, AppConfiguration.ShowCatalogItemQuantityInsteadOfCatalogItemNumber);
		AppConfiguration.ShowEndAndCloseTask = pref.getBoolean(AppConfiguration.ShowEndAndCloseTask_TypeString, AppConfiguration.ShowEndAndCloseTask);
		AppConfiguration.UseBarcodeScannerForItemsQuantity = pref.getBoolean(AppConfiguration.UseBarcodeScannerForItemsQuantity_TypeString, AppConfiguration.UseBarcodeScannerForItemsQuantity);

		AppConfiguration.TasksView_Type = pref.getInt(AppConfiguration.TasksView_TypeString, AppConfiguration.TasksView_List);
		AppConfiguration.UnassignedTasksView_Type = pref.getInt(AppConfiguration.UnassignedTasksView_TypeString, AppConfiguration.TasksView_List);
		AppConfiguration.TaskViewGroupByData = pref.getString(AppConfiguration.TasksViewGroupBy_TypeString, null);
		AppConfiguration.UnassignedTaskViewGroupByData = pref.getString(AppConfiguration.UnassignedTasksViewGroupBy_TypeString, null);
		AppConfiguration.TaskListFilter = pref.getInt(AppConfiguration.TasksFilter_TypeString, AppConfiguration.TaskListFilter_All);
		AppConfiguration.ADListFilter = pref.getInt(AppConfiguration.ActiveDevices_TypeString, AppConfiguration.ADListFilter_All);
		// Only the stored value of Time gives Time; any other value, including a missing one
		// unless Time's value is 0, gives ABC.
		AppConfiguration.MDSortType = pref.getInt(AppConfiguration.MDSortType_TypeString, 0) == AppConfiguration.eMDSortType.Time.getValue() ? AppConfiguration.eMDSortType.Time : AppConfiguration.eMDSortType.ABC;
		// Only Name's value gives Name; anything else falls back to Distance.
		AppConfiguration.POIsSortType = pref.getInt(AppConfiguration.POIsSortType_TypeString, 0) == AppConfiguration.ePOIsSortType.Name.getValue() ? AppConfiguration.ePOIsSortType.Name : AppConfiguration.ePOIsSortType.Distance;
		// With nothing stored, all three types are shown.
		AppConfiguration.PoiTypesToDisplayMask = pref.getInt(AppConfiguration.PoiTypesToDisplayMask_TypeString, AppConfiguration.POIType_POI | AppConfiguration.POIType_Customer | AppConfiguration.POIType_DistributionCenter);
		// The POI list filters by these types; the mask bits are POI 1, Customer 2, DistributionCenter 4
		AppConfiguration.PoiTypesToDisplay = new ArrayList<POI.PoiType>();
		// E.g. a mask of 5 lists POI and DistributionCenter but not Customer.
		if ((AppConfiguration.PoiTypesToDisplayMask & AppConfiguration.POIType_POI) > 0)
			AppConfiguration.PoiTypesToDisplay.add(POI.PoiType.POI);
		if ((AppConfiguration.PoiTypesToDisplayMask & AppConfiguration.POIType_Customer) > 0)
			AppConfiguration.PoiTypesToDisplay.add(POI.PoiType.Customer);
		if ((AppConfiguration.PoiTypesToDisplayMask & AppConfiguration.POIType_DistributionCenter) > 0)
			AppConfiguration.PoiTypesToDisplay.add(POI.PoiType.DistributionCenter);

		AppConfiguration.LastCatalogUpdated = pref.getLong(AppConfiguration.LastCatalogUpdated_TypeString, 0);
		AppConfiguration.LastCatalogUpdatedDay = pref.getInt(AppConfiguration.LastCatalogUpdatedDay_TypeString, 0);
		AppConfiguration.LastCatalogItemTransactionID = pref.getLong(AppConfiguration.LastCatalogItemTransactionID_TypeString, 0);
		// the catalog items last chosen: none kept yet, so the selected-items screens offer no "last items"
		AppConfiguration.LastSelectedCatalogItems = new ArrayList<org.me.mirstrack.Objects.ICatalogCategoryItem>();
		AppConfiguration.AttendanceCustomerNum = pref.getString(AppConfiguration.AttendanceCustomerNum_TypeString, "");
		AppConfiguration.AttendanceCustomerName = pref.getString(AppConfiguration.AttendanceCustomerName_TypeString, "");
		// Saved as the enum constant's name and turned back with valueOf; when nothing is stored,
		// LastAttendanceEntry keeps its current value.
		String lastAttendanceEntry = pref.getString(AppConfiguration.LastAttendanceEntry_TypeString, null);
		if (lastAttendanceEntry != null)
			AppConfiguration.LastAttendanceEntry = ServerUpdater.eEntryType.valueOf(lastAttendanceEntry);
	}

	/**
	 * A device with no provider stored (neither from the provider file GridActivity read nor from an
	 * earlier start) asks for the provider code, which WSProxy.getProvider resolves.
	 */
	private void showProviderCodeDialog()
	{
		// The code is trimmed on OK; an empty code still goes on as a non-null string, so the
		// provider lookup runs with it.
		final EditText input = new EditText(this);
		new AlertDialog.Builder(this)
			.setTitle(R.string.app_name)
			.setMessage(R.string.EnterProviderCode)
			.setView(input)
			.setCancelable(false)
			.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					start(input.getText().toString().trim());
				}
			})
			.setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					setResult(RESULT_CANCELED);
					finish();
				}
			}).create().show();
	}

	private void start(final String providerCode)
	{
		// All server calls run on this thread; the UI only sees the result through the posted
		// afterStart.
		new Thread()
		{
			@Override
			public void run()
			{
				// The stored id wins; ANDROID_ID is used only when none is stored.
				if (AppConfiguration.IMEI == null || AppConfiguration.IMEI.length() == 0)
					AppConfiguration.IMEI = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);

				// providerCode is null on the path from onCreate, so the lookup runs only after
				// the dialog. The check below reads LastUseURL again after it.
				if (providerCode != null)
					ObjectsParser.parseProvider(WSProxy.getProvider(providerCode, AppConfiguration.IMEI, AppConfiguration.UILanguage));

				if (AppConfiguration.CurrentProvider.LastUseURL != null && AppConfiguration.CurrentProvider.LastUseURL.length() > 0)
				{
					WSProxy.getAndSetServerProtocol();

					// An invitation number (from the provider file) is exchanged once for the device id.
					SharedPreferences pref = getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE);
					String invitationNumber = pref.getString(AppConfiguration.InvitationNumber_TypeString, "");
					// Runs only while no device id is saved in the preferences. The number is
					// removed only when SendReport returns true, so a failed attempt is tried
					// again on the next start. A non-numeric number is ignored and kept.
					if (invitationNumber.length() > 0 && !pref.contains(AppConfiguration.IMEI_TypeString))
					{
						try
						{
							AppConfiguration.InvitationNumberForLog = invitationNumber;
							if (ServerUpdater.SendReport(ServerUpdater.eEntryType.VerifyInvitationNumber, "", Integer.parseInt(invitationNumber), false, true, false))
								pref.edit().remove(AppConfiguration.InvitationNumber_TypeString).commit();
						}
						catch (NumberFormatException e) {}
					}

					// The boolean result of the config request decides whether the server's
					// configuration counts as loaded.
					AppConfiguration.IsConfigFromServer = ServerUpdater.SendReport(ServerUpdater.eEntryType.RequestConfig, AppConfiguration.AdditionalInfoUserPassword, 0, false, true, true);
				}
				else
					AppConfiguration.IsConfigFromServer = false;

				if (AppConfiguration.IsConfigFromServer)
					m_IsConfigLoaded = true;
				else if (AppConfiguration.ConfigResponse != null && AppConfiguration.ConfigResponse.length() > 0)
				{
					// Offline start: the last configuration the server sent is used.
					try
					{
						ObjectsParser.parseConfigResponse(AppConfiguration.ConfigResponse);
						m_IsConfigLoaded = true;
					}
					catch (Exception e) {}
				}
				// Posted in every case, success or failure, so afterStart always dismisses the
				// dialog.
				m_Handler.post(m_UpdateUIAfterStart);
			}
		}.start();

		// Shown after the thread starts, but afterStart cannot run before it appears, since the
		// post runs on the main thread only after this method returns.
		m_ProgressDialog = ProgressDialog.show(this, getResources().getString(R.string.PleaseWait), getResources().getString(R.string.LoadingData), true);
	}

	private void afterStart()
	{
		if (m_ProgressDialog != null && m_ProgressDialog.isShowing())
			m_ProgressDialog.dismiss();

		// RESULT_OK tells GridActivity to show the menu.
		if (m_IsConfigLoaded)
		{
			setResult(RESULT_OK);
			finish();
			return;
		}

		// Without any configuration the app cannot go on; OK ends with RESULT_CANCELED.
		new AlertDialog.Builder(this)
			.setTitle(R.string.ConnectionFailed)
			.setMessage(R.string.ThisOperationRequiresNetworkConnection)
			.setCancelable(false)
			.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					setResult(RESULT_CANCELED);
					finish();
				}
			}).create().show();
	}

	@Override
	public void onBackPressed()
	{
		// Back during startup also cancels, which exits the app.
		setResult(RESULT_CANCELED);
		finish();
	}
}
