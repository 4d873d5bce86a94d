package org.me.mirstrack;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.device.ScanManager;
import android.graphics.Point;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;
import java.util.List;
import java.util.Timer;
import org.me.mirstrack.BackgroundServices.DownloadTransactionsService;
import org.me.mirstrack.EMDKSymbol.EMDKProxy;
import org.me.mirstrack.EMDKSymbol.EMDKScannerListener;
import org.me.mirstrack.Forms.Form;
import org.me.mirstrack.NetworkConnection.ServerUpdater;
import org.me.mirstrack.Objects.CatalogCategory;
import org.me.mirstrack.Objects.ObjectsParser;
import org.me.mirstrack.Objects.POI;
import org.me.mirstrack.Objects.Task;
import org.me.mirstrack.Objects.TaskToReport;

public class TripleListActivity extends AppCompatBaseActivity  implements EMDKScannerListener , ActivityCompat.OnRequestPermissionsResultCallback
{
	//The type of view that the activity displays
	private enum eListType
	{
		MD,
		Tasks,
		CatalogItemsTasks,
		CatalogItemsOrders,
		PoisOrders,
		PoisAttendnace,
		PoisTaskAdd,
		PoisForm,
		PoisFormCustomer,
		PoisFormDistributionCenter,
		Catalog,
		Form,
		TasksOthers,
		PoisRouteOptimizationDeparturePOI,
		PoisRouteOptimizationArrivalPOI,
		POIs,
		TasksUnassigned,
        DynamicCatalogItem,
        ComboboxTask
	}

	private	ListView				_listView;			//The ListView displaying the items
	private	ArrayAdapter			m_Adapter;			//The Adapter for the ListView
	private EditText                m_ETFilter;
	private Timer							m_Timer;
	private ProgressDialog			m_ProgressDialog;	//A progress dialog to display when an update is in progress
	private	int								m_PoiLayerID;
	private CatalogCategory		    m_CatalogCategoryParent;  //The category to return to when catalog item search is performed
	private CatalogCategory		    m_LimitedCatalogCategory;
	private String 							m_CategoryGUID;
	private	eListType						m_ListType;				//The type of view that the activity displays
	private EMDKProxy                       m_EMDKProxy = null;
	private BroadcastReceiver               networkChangeReceiver;

	final Handler m_Handler;

	//The method will be executed after Refresh
	final Runnable m_UpdateUIAfterRefresh;

	final Runnable m_UpdateUIAfterPullTaskFromServer;

	final Runnable m_AfterEMDKScanner;

	// EMDK listeners
	@Override
	public void onScannerData(List<String> data) {
		if (data.size() > 0)
		{
			m_ScannerData = data.get(0);
			m_Handler.post(m_AfterEMDKScanner);
		}
	}

	private ScanManager m_ScanManager;
	private String m_ScannerData;
	private int soundid;
	private SoundPool soundpool;
	private boolean isScanning;
	private boolean _scanBarcodeForPullTasks;

	private BroadcastReceiver m_ScanReceiver;

	private AlertDialog _dialog;

	/**
	 * Asks for a task to pull from the server. Scanning uses the EMDK proxy if present, otherwise
	 * ScanManager. If neither is present, the barcode icon opens the scanner activity instead.
	 * Opening the dialog starts a scan at once.
	 */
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
            			// An empty search string sends no request.
            			if (m_PullTaskSearchStr.length() > 0)
            			    pullTaskFromServer(m_PullTaskSearchStr);
            		}
        		}).setNegativeButton(getString(R.string.Cancel), new DialogInterface.OnClickListener()
    		{
                public void onClick(DialogInterface dialog, int whichButton)
                {
                	// Clearing the flag stops later scans from being treated as task searches.
                	// Only the ScanManager path also closes the scanner.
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
				// isScanning is flipped after the start or stop call, and the icon follows the new
				// state.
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
				// The dialog is closed before the scanner activity starts. Its result comes back
				// under request code 10.
				_dialog.dismiss();
				displayScannerActivityForPullTask();
			}
		}
		});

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

	private String m_PullTaskSearchStr;

	private void pullTaskFromServer(final String strToSearch)
	{
		m_PullTaskSearchStr = strToSearch;
		new Thread()
		{
			public void run()
			{
				isSuccessfullySent = ServerUpdater.SendReport(ServerUpdater.eEntryType.RequestTaskList2, String.format("<UnassignedTasks>1</UnassignedTasks><SearchString>%s</SearchString>", strToSearch), 0, false, true, true);
				if (isSuccessfullySent)
				{
					Task task;
					// Exactly one match is selected and reassigned right away, and the pull-task
					// UI runnable is not posted. Zero or several matches, or a failed send, post
					// that runnable instead.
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

		// The worker thread is started before the dialog is shown. The posted runnables run on
		// m_Handler, so they are queued behind this call.
		m_ProgressDialog = ProgressDialog.show(this, getResources().getString(R.string.PleaseWait), getResources().getString(R.string.LoadingData), true);
	}

	/**
	 * Written by the pull-task worker thread and read by the runnable it posts.
	 */
	private boolean isSuccessfullySent;

	private void showPoiTypesAlertDialog()
	{
		// Bit 1 is POI, bit 2 Customer and bit 4 DistributionCenter. This array, the item labels
		// and the bits below must stay in the same order.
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

				// If nothing is checked, the mask and type list stay empty and neither the
				// preference nor the POI list is reloaded. Example: POI and DistributionCenter
				// checked gives mask 1 | 4 = 5.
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
							// Without a category GUID the whole POI list is loaded, with -1 as the
							// layer.
							int layerID = m_CategoryGUID != null ? m_PoiLayerID : -1;

							ObjectsParser.setPoisList(AppConfiguration.DB.getPoisAsArray(layerID, _textToSearch, AppConfiguration.HasPrivatePois, AppConfiguration.PoiTypesToDisplay, false, null));

							// Set before posting so the refresh runnable knows the wait popup is
							// open.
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

	private boolean m_DisplayWaitPopup;	//Indicates that the wait pop up should be closed

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode)
		{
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
					// The scan result comes from the scanner activity's SCAN_RESULT extra. An
					// empty result only redraws the list.
					String scanResult = data.getStringExtra("SCAN_RESULT");
					if (scanResult.length() > 0)
					{
						m_EditText.setText(scanResult);
						if (m_ListType == eListType.Tasks)
						{
							// While scanning, the value is treated as one task to look up.
							// Otherwise it filters the task list.
							if (isScanning)
							{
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
					ObjectsParser.setTasksList(AppConfiguration.TasksForReorder);
					m_IsRefreshAfterReorderTasks = true;
				}
				break;
			case 7:
				if (resultCode == RESULT_OK)
				{
					// Older server protocols track completion by task number and remove the task
					// by GUID. Newer ones remove it from AppConfiguration.Tasks.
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
				// data may be null here, so the flag defaults to false.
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
				// Filters again whatever the result code is.
				filterTasks(true);
				break;
            case 10:
                if (resultCode == RESULT_OK)
                {
                    m_PullTaskSearchStr = data.getStringExtra("SCAN_RESULT");
                    pullTaskFromServer(m_PullTaskSearchStr);
                }
				else if (resultCode == RESULT_CANCELED) {
					isScanning = false;
				}
                break;
		}
	}

	private void setItemsInPoiListAdapterAndSaveSortType()
	{
		((PoisAdapter)m_Adapter).setItems(ObjectsParser.getPOIList());
		m_Adapter.notifyDataSetChanged();
		SharedPreferences prefs = getSharedPreferences("MyPrefsFile", MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt(AppConfiguration.POIsSortType_TypeString, AppConfiguration.POIsSortType.getValue());
		editor.commit();
	}

	private boolean m_IsSearchCatalogItem;
	private boolean m_IsRefreshAfterReorderTasks;
	private EditText m_EditText;

	//Stores the current screen size
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		AppConfiguration.ScreenHeight = metrics.heightPixels;
		AppConfiguration.ScreenWidth = metrics.widthPixels;
		AppConfiguration.ScreenCenterPoint = new Point(AppConfiguration.ScreenWidth / 2, AppConfiguration.ScreenHeight / 2);
		return (null);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Only the first back press counts; held-key repeats are ignored. Returning true below
		// consumes the key. Falling through to super keeps the default back behavior.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0)
		{
			if (m_ETFilter != null)
				m_ETFilter.setText("");
			if (m_EditText != null)
				m_EditText.setText("");

			// Cancels the timer and removes the refresh runnable from both services so it is not
			// posted after leaving this view.
			if (m_Timer != null)
			{
				m_Timer.cancel();
				m_Timer = null;
				GcmIntentService.removeRunnable(m_UpdateUIAfterRefresh);
				DownloadTransactionsService.removeRunnable(m_UpdateUIAfterRefresh);
			}

			// Leaving a catalog item search reloads the categories, starting at the limited
			// category or 0.
			if (m_IsSearchCatalogItem)
			{
				m_IsSearchCatalogItem = false;
				new Thread()
				{
					public void run()
					{
						m_DisplayWaitPopup = true;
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
				// Going up one level stops at the limited category. When the parent is the limited
				// category, the key falls through to super.
				if (m_LimitedCatalogCategory == null || (m_LimitedCatalogCategory != null && m_LimitedCatalogCategory.getID() != m_CatalogCategoryParent.getID()))
				{
					if (m_ListType == eListType.CatalogItemsTasks)
						ObjectsParser.setCatalogCategoriesItems(m_CatalogCategoryParent.getParentID(), AppConfiguration.HasPrivateCatalog, AppConfiguration.SelectedTask.getLimitCatalogCategoriesSelectionToCodes(),
							AppConfiguration.SelectedTask.getLimitCatalogItemsSelectionToCatalogNumbers());
					else
						ObjectsParser.setCatalogCategoriesItems(m_CatalogCategoryParent.getParentID(), AppConfiguration.HasPrivateCatalog, "", "");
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
        // The SoundPool plays at most one stream at a time.
        m_ScanManager = new ScanManager();
        m_ScanManager.openScanner();

        m_ScanManager.switchOutputMode( 0);
        soundpool = new SoundPool(1, AudioManager.STREAM_NOTIFICATION, 100);
        soundid = soundpool.load("/etc/Scan_new.ogg", 1);
	}

	//register the scan intent and sets the method that will be executed on every scan
	private void startEAScan()
	{
        m_ScanManager.openScanner();
        m_ScanManager.switchOutputMode( 0);

		// scanner results will be received in the intent method
		final IntentFilter filter = new IntentFilter();
		// Only the first returned value is used, as the broadcast action for scan results. A null
		// or empty value falls back to the default decode action.
		final int[] idbuf = new int[] { 200000, 200002 };
		String[] value_buf = m_ScanManager.getParameterString(idbuf);
		if (value_buf != null && value_buf[0] != null && !value_buf[0].equals("")) {
			filter.addAction(value_buf[0]);
		} else {
			filter.addAction("android.intent.ACTION_DECODE_DATA");// default
		}
		// The receiver is registered on every start. stopEAScan unregisters it.
		registerReceiver(m_ScanReceiver, filter);
	}

	private void stopEAScan()
	{
        m_ScanManager.closeScanner();
        try
        {
            // Any exception from unregistering, such as when the receiver is not registered, is
            // ignored.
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
        // Matches the registration of networkChangeReceiver made when the activity was created.
        unregisterReceiver(networkChangeReceiver);
	}


}
