/*
 * Shows a settings list of toggle rows, spinner rows and button rows, all built by the inner
 * MyCustomAdapter. The adapter's constructor numbers the rows and stores the numbers in the ITEM_
 * fields, which the click listener and getView compare positions against. Toggle changes are held
 * in the activity's boolean fields until OK. OK first sends any privacy change to the server on a
 * worker thread, then updateUI copies everything into AppConfiguration and shared preferences.
 * Spinner choices are written straight into AppConfiguration. The two catalog sync buttons
 * download on a worker thread while a Timer feeds parser progress into a horizontal dialog, and
 * they end in the same updateUI.
 */
package org.me.mirstrack;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.me.mirstrack.NetworkConnection.ServerUpdater;
import org.me.mirstrack.Objects.ObjectsParser;

// Settings Activity.
// Displays list of application settings.
public class SettingsListActivity extends AppCompatBaseActivity
{
	// Menu IDs
	private static final int OK_MENU_ID = Menu.FIRST+1;    

	// Settings List
	private MyCustomAdapter mAdapter;
	/**
	 * List bound to mAdapter in onCreate; its positions are the numbers held in the ITEM_ fields
	 * below.
	 */
	private ListView _listView;
	
	/**
	 * Row positions are filled in by the MyCustomAdapter constructor. A row that is not shown
	 * keeps -1, which matches no list position, so the click listener and getView skip it.
	 */
	private int ITEM_Privacy = -1;
	private int ITEM_UseDarkTheme = -1;
	private int ITEM_StartupScreen = -1;
	private int ITEM_WarnBeforeSendTask = -1;
	private int ITEM_NumOfCatalogItemsToDisplay = -1;
	private int ITEM_UseBarcodeScannerForItemsQuantity = -1;
	private int ITEM_UseOSM = -1;
	private int ITEM_DisplayTasksSummary = -1;
	private int ITEM_ShowCatalogItemQuantityInsteadOfPrice = -1;	
	private int ITEM_ShowCatalogItemQuantityInsteadOfCatalogItemNumber = -1;
	private int ITEM_ShowEndAndCloseTask = -1;
	private int ITEM_MapSize = -1;
	private int ITEM_MapRefreshInterval = -1;
	private int ITEM_DownloadFullCatalog = -1;
	private int ITEM_DownloadCatalog = -1;
	private int ITEM_SendEntries = -1;
	private int ITEM_SavedMessages = -1;
	
	/**
	 * Each spinner adapter is created when its row is first inflated in getView and refreshed by
	 * the binding part of getView; it stays null until that row has been built.
	 */
	private ArrayAdapter<String> m_NumOfCatalogItemsToDisplaySpinnerAdapter;
	private ArrayAdapter<String> m_MapSizeSpinnerAdapter;
	private ArrayAdapter<String> m_MapRefreshIntervalSpinnerAdapter;
	private ArrayAdapter<String> m_StartupScreenSpinnerAdapter;
			
	/**
	 * Staged toggle values: loaded in onCreate, flipped by row clicks, and copied into
	 * AppConfiguration and preferences only in updateUI.
	 */
	private boolean m_isPrivacyOn;
	private boolean m_isSendTaskWarnOn;
	private boolean m_UseOSM;
	private boolean m_UseDarkTheme;
	private boolean m_DisplayTasksSummary;
	private boolean m_ShowCatalogItemQuantityInsteadOfPrice;
	private boolean m_ShowCatalogItemQuantityInsteadOfCatalogItemNumber;
	private boolean m_ShowEndAndCloseTask;
	private boolean m_UseBarcodeScannerForItemsQuantity;
	/**
	 * Created during construction on the UI thread, so worker threads post m_UpdateUI through it
	 * to run updateUI on the UI thread.
	 */
	final Handler m_Handler = new Handler();
	final Runnable m_UpdateUI = new Runnable()
	{
		public void run()
		{
			updateUI();
		}
	};

	// Progress Dialog
	private ProgressDialog m_ProgressDialog;
	Timer m_Timer;
	/**
	 * Each message from the download Timer copies ObjectsParser's shared progress count, total and
	 * message into the dialog. It runs on the UI thread, so the worker and Timer threads never
	 * touch the dialog themselves.
	 */
	Handler progressHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			m_ProgressDialog.setProgress(ObjectsParser.numOfCatalogNumbersParsed);
			m_ProgressDialog.setMax(ObjectsParser.totalNumOfCatalogNumbersToDownload);
			m_ProgressDialog.setMessage(ObjectsParser.progressBarMessage);
		}
	};
    
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settings_main);
		_listView = (ListView) findViewById(android.R.id.list);
		
		Utils.lockOrientation(this);
		
		// AppState 1 shows privacy as off and any other value shows it as on;
		// onOptionsItemSelected maps the choice back to 0 or 1.
		if(AppConfiguration.AppState == 1)
			m_isPrivacyOn = false;
		else
			m_isPrivacyOn = true;
		m_isSendTaskWarnOn = AppConfiguration.SendTaskWarn;
		m_UseOSM = AppConfiguration.UseOSM;
		m_DisplayTasksSummary = AppConfiguration.DisplayTasksSummary;
		m_ShowCatalogItemQuantityInsteadOfPrice = AppConfiguration.ShowCatalogItemQuantityInsteadOfPrice;
		m_ShowCatalogItemQuantityInsteadOfCatalogItemNumber = AppConfiguration.ShowCatalogItemQuantityInsteadOfCatalogItemNumber;
		m_ShowEndAndCloseTask = AppConfiguration.ShowEndAndCloseTask;
		m_UseBarcodeScannerForItemsQuantity = AppConfiguration.UseBarcodeScannerForItemsQuantity;
		
    	// The dark flag is true when the stored style is AppTheme, and a missing key defaults to
    	// AppTheme, so dark stays on until updateUI saves AppThemeLight.
    	SharedPreferences mySharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
    	m_UseDarkTheme = mySharedPreferences.getInt(AppConfiguration.AppTheme_TypeString,R.style.AppTheme) == R.style.AppTheme;
    	
		setTitle(getResources().getString(R.string.Settings));
		
		// After a configuration change the previous instance's DataObject comes back here. If it
		// records that the success toast was shown, this new instance closes instead of showing
		// the list again.
		DataObject Data = (DataObject)getLastCustomNonConfigurationInstance();
		if (Data != null)
		{			
			if(Data.isSuccessfullySentDialogDisplayed)
				finish();
		}
		
		// Must run before the listener below is used, because the adapter constructor sets the
		// ITEM_ positions it compares against.
		populateAdapter();		
		_listView.setAdapter(mAdapter);
		// Spinner and button rows act through their own widgets, so this listener only flips
		// staged toggles. It then redraws the list so getView shows the new check images; nothing
		// is saved here.
		_listView.setOnItemClickListener(new AdapterView.OnItemClickListener() 
		{ 
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
			{
				if(position == ITEM_Privacy)
				{
					m_isPrivacyOn = !m_isPrivacyOn;
				}
				else if(position == ITEM_UseDarkTheme)
				{
					m_UseDarkTheme = !m_UseDarkTheme;
					// The theme is applied only when the app starts again, so the toast asks for a
					// restart.
					Toast.makeText(SettingsListActivity.this, R.string.PleaseRestartAppToApplyChanges, Toast.LENGTH_SHORT).show();
				}
				else if(position == ITEM_UseOSM)
				{
					m_UseOSM = !m_UseOSM;
				}
				else if(position == ITEM_DisplayTasksSummary)
				{
					m_DisplayTasksSummary = !m_DisplayTasksSummary;
				}
				else if(position == ITEM_ShowCatalogItemQuantityInsteadOfPrice)
				{
					m_ShowCatalogItemQuantityInsteadOfPrice = !m_ShowCatalogItemQuantityInsteadOfPrice;
				}
				else if(position == ITEM_ShowCatalogItemQuantityInsteadOfCatalogItemNumber)
				{
					m_ShowCatalogItemQuantityInsteadOfCatalogItemNumber = !m_ShowCatalogItemQuantityInsteadOfCatalogItemNumber;
				}
				else if(position == ITEM_ShowEndAndCloseTask)
				{
					m_ShowEndAndCloseTask = !m_ShowEndAndCloseTask;
				}
				else if(position == ITEM_UseBarcodeScannerForItemsQuantity)
				{
					m_UseBarcodeScannerForItemsQuantity = !m_UseBarcodeScannerForItemsQuantity;
				}
				else if(position == ITEM_WarnBeforeSendTask)
				{
					m_isSendTaskWarnOn = !m_isSendTaskWarnOn;
				}

				// Refresh listview.
				mAdapter.notifyDataSetChanged();
			}         
		});
	}

	/**
	 * Adds one placeholder row per shown setting, under the same conditions the adapter
	 * constructor uses when numbering rows, so getCount equals the last position plus one. Only
	 * the count matters, since getView picks a layout by position. Example: module 128 check
	 * false, permission 1048576 true, permission 1 true with Google Maps, module 1 false gives
	 * 1+4+2+1+2+3 = 13 rows; the full catalog row is position 12.
	 */
	private void populateAdapter()
	{
		mAdapter = new MyCustomAdapter(this);
		if(!AppConfiguration.CheckSystemModules(128))
			mAdapter.addPrivacyItem();
		mAdapter.addStartupScreenItem();
		mAdapter.addUseDarkThemeItem();
		mAdapter.addWarnBeforeSendTaskItem();	
		mAdapter.addNumOfCatalogItemsToDisplayItem();
		if(AppConfiguration.CheckPermission(1048576))
		{
			// These two calls add two rows, which the constructor numbers as the
			// quantity-instead-of-price row and the quantity-instead-of-item-number row.
			mAdapter.addShowCatalogItemQuantityInsteadOfPrice();
			mAdapter.addShowCatalogItemQuantityInsteadOfPrice();
		}
		mAdapter.addUseBarcodeScannerForItemsQuantity();
		if(AppConfiguration.CheckPermission(1))
		{
			if(!AppConfiguration.UseGoogleMaps)
				mAdapter.addUseOSMItem();
			mAdapter.addMapSizeItem();	
			mAdapter.addMapRefreshIntervalItem();
		}			
		if(AppConfiguration.CheckSystemModules(1))	
		{
			mAdapter.addShowEndAndCloseTaskItem();
			mAdapter.addDisplayTasksSummaryItem();		
		}		
		mAdapter.addSavedMessagesItem();
		mAdapter.addDownloadCatalogItem();	
		mAdapter.addDownloadFullCatalogItem();	
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		super.onCreateOptionsMenu(menu);
		// The single OK action is shown in the action bar when there is room; its id is handled in
		// onOptionsItemSelected.
		menu.add(1,   OK_MENU_ID, Menu.FIRST+1,  getResources().getString(R.string.OK)).setIcon(R.drawable.ok_32).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		return true;
	}	

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		super.onPrepareOptionsMenu(menu);
		return true;
	} 

	@Override
	public boolean onOptionsItemSelected(MenuItem item)	
	{
		// Handle item selection
		switch (item.getItemId())
		{
		// The privacy change may need a server call, so it runs on a worker thread. The
		// indeterminate dialog opened below covers the wait and is dismissed in updateUI.
		case OK_MENU_ID:
			
			new Thread()
			{
				@Override
				public void run()
				{	
					// Stays true when privacy was not changed, so saving with no state change
					// always ends in the success path.
					isSuccessfullySent = true;
					// Only if the app state changes
					if(m_isPrivacyOn && AppConfiguration.AppState == 1)
					{
						AppConfiguration.AppState = 0;
						isSuccessfullySent = ServerUpdater.SendReport(ServerUpdater.eEntryType.TurnAppOff, "", 0, true, false, true);
					}
					else if(!m_isPrivacyOn && AppConfiguration.AppState == 0)
					{
						AppConfiguration.AppState = 1;
						isSuccessfullySent = ServerUpdater.SendReport(ServerUpdater.eEntryType.TurnAppOn, "", 0, true, false, true);
					}

					// Hands control back to the UI thread, which saves the settings and reports
					// the outcome.
					m_Handler.post(m_UpdateUI);
				}
			}.start();
			
			// Safe to assign after start(): m_Handler runs the posted updateUI on this same UI
			// thread, and only after this method returns, so the dialog is always set when
			// updateUI dismisses it.
			m_ProgressDialog = ProgressDialog.show(SettingsListActivity.this, getResources().getString(R.string.PleaseWait), getResources().getString(R.string.SendingData), true);
			
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

    /**
     * Carried across configuration changes by onRetainCustomNonConfigurationInstance; it holds
     * only whether the success toast was shown.
     */
    private class DataObject
    {
    	public DataObject(boolean isSuccessfullySentDialogDisplayed ) { this.isSuccessfullySentDialogDisplayed = isSuccessfullySentDialogDisplayed; }
    	public boolean isSuccessfullySentDialogDisplayed = false;    	
    }	
	
	/**
	 * Shared end point of the OK path and both catalog downloads, always run on the UI thread
	 * through m_Handler. It saves the theme, startup screen, map settings, catalog item count and
	 * the staged toggles, then reports success or failure from isSuccessfullySent. So a finished
	 * sync also saves any pending toggles and, on success, closes the screen.
	 */
	private void updateUI()
	{
		// Change to the determined theme and notify the system about the change
		android.preference.PreferenceManager.getDefaultSharedPreferences(this).edit().putInt(AppConfiguration.AppTheme_TypeString, m_UseDarkTheme?R.style.AppTheme:R.style.AppThemeLight).commit();
		
		// Clears the keep-screen-on flag set by the download paths; after the OK path the flag was
		// not set, and clearing it changes nothing.
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);		
		m_ProgressDialog.dismiss();
		
		// These settings go to the private file "MyPrefsFile", apart from the theme, which lives
		// in the default preferences.
		SharedPreferences prefs = getSharedPreferences("MyPrefsFile",MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt(AppConfiguration.StartupScreen_TypeString,AppConfiguration.StartupScreenType);
		editor.putInt(AppConfiguration.MapSize_TypeString,AppConfiguration.MapSizeOffset);
		editor.putInt(AppConfiguration.MapRefreshInterval_TypeString,AppConfiguration.MapRefreshInterval);
		editor.putInt(AppConfiguration.NumOfCatalogItemsToDisplay_TypeString,AppConfiguration.NumOfCatalogItemsToDisplay);	
		
		// Each staged toggle is copied into AppConfiguration for in-memory use and written to the
		// preferences under its own key.
		AppConfiguration.SendTaskWarn = m_isSendTaskWarnOn;
		editor.putBoolean(AppConfiguration.SendTaskWarn_TypeString, m_isSendTaskWarnOn);
		AppConfiguration.UseOSM = m_UseOSM;
		editor.putBoolean(AppConfiguration.UseOSM_TypeString, m_UseOSM);
		AppConfiguration.DisplayTasksSummary = m_DisplayTasksSummary;
		editor.putBoolean(AppConfiguration.DisplayTasksSummary_TypeString, m_DisplayTasksSummary);
		AppConfiguration.ShowCatalogItemQuantityInsteadOfPrice = m_ShowCatalogItemQuantityInsteadOfPrice;
		editor.putBoolean(AppConfiguration.ShowCatalogItemQuantityInsteadOfPrice_TypeString, m_ShowCatalogItemQuantityInsteadOfPrice);
		AppConfiguration.ShowCatalogItemQuantityInsteadOfCatalogItemNumber = m_ShowCatalogItemQuantityInsteadOfCatalogItemNumber;
		editor.putBoolean(AppConfiguration.ShowCatalogItemQuantityInsteadOfCatalogItemNumber_TypeString, m_ShowCatalogItemQuantityInsteadOfCatalogItemNumber);
		AppConfiguration.ShowEndAndCloseTask = m_ShowEndAndCloseTask;
		editor.putBoolean(AppConfiguration.ShowEndAndCloseTask_TypeString, m_ShowEndAndCloseTask);
		AppConfiguration.UseBarcodeScannerForItemsQuantity = m_UseBarcodeScannerForItemsQuantity;
		editor.putBoolean(AppConfiguration.UseBarcodeScannerForItemsQuantity_TypeString, m_UseBarcodeScannerForItemsQuantity);
		
		// commit writes synchronously, so the values are stored before the activity can finish on
		// success.
		editor.commit(); 
		
		if(isSuccessfullySent)
			showSuccessfullySentDialog();
		else
			showConnectionFailedDialog();
	}
	
	/**
	 * The flag is set before finish so that a configuration change retains it, and a recreated
	 * instance then closes too.
	 */
	private void showSuccessfullySentDialog()
	{
		m_IsSuccessfullySentDialogDisplayed = true;
		Toast.makeText(this, R.string.OperationCompletedSuccessfully, Toast.LENGTH_LONG).show();
		finish();			
	}
	
	/**
	 * On failure the activity stays open with its settings already saved by updateUI; the OK
	 * button only closes the dialog.
	 */
	private void showConnectionFailedDialog()
	{
		AlertDialog alertDialog;	    
	    alertDialog = new AlertDialog.Builder(this).create();
		alertDialog.setTitle(this.getString(R.string.ConnectionFailed));
		alertDialog.setIcon(R.drawable.close_64);
	    alertDialog.setButton(this.getString(R.string.OK), new DialogInterface.OnClickListener() 
	    {
	    	public void onClick(DialogInterface dialog, int which) 
	    	{
	    		// Do nothing
	    	}
	    });
        alertDialog.show();		
	}

	// Ask before closing the activity without saving changes when the device back button is pressed
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{
		// The repeat-count test means holding the back key opens one prompt, not one per repeat.
		// Every key, back included, returns false.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) 
		{
			showAlertDialog(R.string.AttentionQuitWithoutSave);
		}
		
		return false;
	}		

	/**
	 * OK finishes the activity and drops the staged toggles. Spinner choices are already in
	 * AppConfiguration in memory, but they are not written to preferences on this path.
	 */
	private void showAlertDialog(int StringID) 
	{
		// Show attention dialog with the given message; OK closes the activity.
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
		alertDialog.setTitle(this.getString(R.string.Attention));
		alertDialog.setMessage(this.getString(StringID));
		if(Utils.isXLargeScreen())
			alertDialog.setIcon(R.drawable.info_32);
		else
			alertDialog.setIcon(R.drawable.info);
		alertDialog.setPositiveButton(this.getString(R.string.OK), new DialogInterface.OnClickListener() 
		{
			public void onClick(DialogInterface dialog, int which) 
			{
				finish();
			}
		});

		alertDialog.setNegativeButton(this.getString(R.string.Cancel), new DialogInterface.OnClickListener() 
		{
			public void onClick(DialogInterface dialog, int which) 
			{
				// Do nothing
			}
		});

		alertDialog.show();
	}
	
	/**
	 * Written by the worker threads and read by updateUI after the post; it starts true.
	 */
	private boolean isSuccessfullySent = true;
	/**
	 * Set only when the success toast is shown, and returned in DataObject for the next instance.
	 */
	private boolean m_IsSuccessfullySentDialogDisplayed = false;
	
	/**
	 * Shown in place of the full-sync confirmations when AppConfiguration.IsOfflineMode is set.
	 */
	private void showAlertDialogThisOperationRequiresNetworkConnection() 
	{		
		AlertDialog alertDialog;
		
		alertDialog = new AlertDialog.Builder(this).create();
		alertDialog.setTitle(this.getString(R.string.Attention));
		alertDialog.setMessage(this.getString(R.string.ThisOperationRequiresNetworkConnection));
		if(Utils.isXLargeScreen())
			alertDialog.setIcon(R.drawable.info_32);
		else
			alertDialog.setIcon(R.drawable.info);
		alertDialog.setButton(this.getString(R.string.OK), new DialogInterface.OnClickListener() 
		{
			public void onClick(DialogInterface dialog, int which) 
			{
				// Do nothing
			}
		});
		alertDialog.show();
	}

	/**
	 * First of two confirmations for a full sync: OK opens the second one and Cancel stops.
	 */
	private void showAlertDialogDownloadFullCatalog1() 
	{		
		AlertDialog alertDialog;
		
		alertDialog = new AlertDialog.Builder(this).create();
		alertDialog.setTitle(this.getString(R.string.Attention));
		alertDialog.setMessage(this.getString(R.string.DownloadFullCatalogWarning1));
		if(Utils.isXLargeScreen())
			alertDialog.setIcon(R.drawable.info_32);
		else
			alertDialog.setIcon(R.drawable.info);
		alertDialog.setButton(this.getString(R.string.OK), new DialogInterface.OnClickListener() 
		{
			public void onClick(DialogInterface dialog, int which) 
			{
				showAlertDialogDownloadFullCatalog2();
			}
		});

		alertDialog.setButton2(this.getString(R.string.Cancel), new DialogInterface.OnClickListener() 
		{
			public void onClick(DialogInterface dialog, int which) 
			{
				// Do nothing
			}
		});
        
		alertDialog.show();
	}	
	
	/**
	 * Second confirmation. Its OK starts the same download as downloadCatalogItems, but it first
	 * resets LastCatalogUpdated and does not clear ObjectsParser's limit and search flags.
	 */
	private void showAlertDialogDownloadFullCatalog2() 
	{		
		AlertDialog alertDialog;
		
		alertDialog = new AlertDialog.Builder(this).create();
		alertDialog.setTitle(this.getString(R.string.Attention));
		alertDialog.setMessage(this.getString(R.string.DownloadFullCatalogWarning2));
		if(Utils.isXLargeScreen())
			alertDialog.setIcon(R.drawable.info_32);
		else
			alertDialog.setIcon(R.drawable.info);
		alertDialog.setButton(this.getString(R.string.OK), new DialogInterface.OnClickListener() 
		{
			public void onClick(DialogInterface dialog, int which) 
			{
				// Keeps the screen on for the whole download; updateUI clears the flag.
				getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

				new Thread()
				{
					@Override
					public void run()
					{						
						// Get full data from Server.
						AppConfiguration.LastCatalogUpdated = 5184000000L; // Reset the last catalog update time

						// The task runs on the Timer's own thread, starting at once and repeating
						// every 100 ms, while downloadCatalogItemsFromTransactionID blocks this
						// worker thread. That refreshes the dialog about ten times a second.
						TimerTask task = new TimerTask()
						{@Override
							public void run()
							{
								progressHandler.sendMessage(progressHandler.obtainMessage());
							}
						};

						m_Timer = new Timer();
						m_Timer.scheduleAtFixedRate(task, 0, 100);

						isSuccessfullySent = Utils.downloadCatalogItemsFromTransactionID();

						// Stops the ticks before the result is handed to updateUI, which dismisses
						// the dialog.
						m_Timer.cancel();					
						m_Handler.post(m_UpdateUI);
					}
				}.start();	
				
				// Built on the UI thread after the thread starts. progressHandler messages also
				// run on this thread, after this handler returns, so they find the new dialog. It
				// is not cancelable, so the user cannot dismiss it during the sync.
				m_ProgressDialog = new ProgressDialog(SettingsListActivity.this);
				m_ProgressDialog.setCancelable(false);

				// Seeds the shared message that progressHandler copies on each tick, so the first
				// ticks show the loading text.
				ObjectsParser.progressBarMessage = getResources().getString(R.string.LoadingData);
				m_ProgressDialog.setMessage(ObjectsParser.progressBarMessage);
				m_ProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
				m_ProgressDialog.show();
			}
		});

		alertDialog.setButton2(this.getString(R.string.Cancel), new DialogInterface.OnClickListener() 
		{
			public void onClick(DialogInterface dialog, int which) 
			{
				// Do nothing
			}
		});
        
		alertDialog.show();
	}

	// Download catalog items
	private void downloadCatalogItems()
	{   
		// Keep the screen on
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// Clears ObjectsParser's limit flag here and its search-results flag on the worker thread,
		// both before the download starts.
		ObjectsParser.isCatalogItemsLimit = false;
		
		new Thread()
		{
			@Override
			public void run()
			{
				ObjectsParser.isCatalogItemsSearchResults=false;
				TimerTask task = new TimerTask()
				{@Override
					public void run()
					{
						progressHandler.sendMessage(progressHandler.obtainMessage());
					}
				};

				m_Timer = new Timer();
				m_Timer.scheduleAtFixedRate(task, 0, 100);

				// The download result goes into the shared field read by updateUI; a false result
				// leads to the connection-failed dialog.
				isSuccessfullySent = Utils.downloadCatalogItemsFromTransactionID();

				m_Timer.cancel();					
				m_Handler.post(m_UpdateUI);
			}
		}.start();			

		// Same dialog setup as the full sync: horizontal style, with progress and maximum filled
		// in by progressHandler from ObjectsParser's counters.
		m_ProgressDialog = new ProgressDialog(SettingsListActivity.this);
		m_ProgressDialog.setCancelable(false);

		ObjectsParser.progressBarMessage = getResources().getString(R.string.LoadingData);
		m_ProgressDialog.setMessage(ObjectsParser.progressBarMessage);
		m_ProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		m_ProgressDialog.show();		    
	}	
	
	// Retain information when the configuration on the phone changes 
	// (for example if the user turn the phone vertically).
	@Override
	public Object onRetainCustomNonConfigurationInstance() // Save the data
	{
		// Get the screen height and width in this activity.
		DisplayMetrics metrics = new DisplayMetrics();
		// Records the current display size into AppConfiguration as the activity is about to be
		// recreated. The center is half of each side, so 1080x1920 gives (540, 960).
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		AppConfiguration.ScreenHeight = metrics.heightPixels; 
		AppConfiguration.ScreenWidth = metrics.widthPixels;
		AppConfiguration.ScreenCenterPoint = new Point(AppConfiguration.ScreenWidth/2, AppConfiguration.ScreenHeight/2);
    
		// Only the success flag is carried over; staged toggles are read again from
		// AppConfiguration by the next onCreate.
		return new DataObject(m_IsSuccessfullySentDialogDisplayed);
	}

	/* **************************************************************** */

	// Custom Adapter for the Settings List
	private class MyCustomAdapter extends BaseAdapter
	{
		/**
		 * One null entry per row, added by populateAdapter; the entries are never read for
		 * content.
		 */
		private ArrayList<Object> mData = new ArrayList<Object>();
		/**
		 * Labels of the startup screens this user may pick. The spinner listener maps a label back
		 * to a StartupScreenType by string comparison.
		 */
		private ArrayList<String> m_ArrStartupScreens = new ArrayList<String>();
		private LayoutInflater mInflater;
		private Context m_Context;

		/**
		 * Numbers the rows in display order, each shown row taking the next EntryIndex: privacy,
		 * dark theme, startup screen, send warning, catalog count, two quantity rows, barcode,
		 * OSM, map size, refresh interval, task summary, end and close, saved messages, sync, full
		 * sync. The conditions must match those in populateAdapter.
		 */
		public MyCustomAdapter(Context context)
		{	
			// Uses the enclosing activity's system service; the context is kept for the spinner
			// adapters.
			mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			m_Context = context;
			int EntryIndex = 0;
			if(!AppConfiguration.CheckSystemModules(128))
			{
				ITEM_Privacy = EntryIndex;
				EntryIndex++;
			}
			ITEM_UseDarkTheme = EntryIndex;
			EntryIndex++;
			ITEM_StartupScreen = EntryIndex;
			EntryIndex++;
			ITEM_WarnBeforeSendTask = EntryIndex;
			EntryIndex++;
			ITEM_NumOfCatalogItemsToDisplay = EntryIndex;
			EntryIndex++;
			if(AppConfiguration.CheckPermission(1048576))
			{
				ITEM_ShowCatalogItemQuantityInsteadOfPrice = EntryIndex;
				EntryIndex++;
				ITEM_ShowCatalogItemQuantityInsteadOfCatalogItemNumber = EntryIndex;
				EntryIndex++;
			}
			ITEM_UseBarcodeScannerForItemsQuantity = EntryIndex;
			EntryIndex++;

			// Add corresponding items to the StartupScreen Spinner according to user type.
			if(AppConfiguration.UserType != 1)
			{
				m_ArrStartupScreens.add(getResources().getString(R.string.MainMenu));
				if(AppConfiguration.CheckSystemModules(1))
				{
					m_ArrStartupScreens.add(getResources().getString(R.string.TasksList));
					m_ArrStartupScreens.add(getResources().getString(R.string.TasksUnassigned));				
				}

				// Forms needs both the permission2 check and module 2048, while Bids needs either
				// of the two permission3 checks.
				if(AppConfiguration.CheckPermission2(1048576) && AppConfiguration.CheckSystemModules(2048))
					m_ArrStartupScreens.add(getResources().getString(R.string.Forms));

				if(AppConfiguration.CheckPermission3(524288)||AppConfiguration.CheckPermission3(1048576))
					m_ArrStartupScreens.add(getResources().getString(R.string.Bids));

				if(AppConfiguration.CheckSystemModules(8388608))
					m_ArrStartupScreens.add(getResources().getString(R.string.Distribution));
			}
			else // User type 1 also gets the active devices screen
			{
				m_ArrStartupScreens.add(getResources().getString(R.string.MainMenu));
				if(AppConfiguration.CheckSystemModules(1))
				{
					m_ArrStartupScreens.add(getResources().getString(R.string.TasksList));
					m_ArrStartupScreens.add(getResources().getString(R.string.TasksUnassigned));				
				}
				
				m_ArrStartupScreens.add(getResources().getString(R.string.ActiveDevices));

				if(AppConfiguration.CheckPermission2(1048576) && AppConfiguration.CheckSystemModules(2048))
					m_ArrStartupScreens.add(getResources().getString(R.string.Forms));

				if(AppConfiguration.CheckPermission3(524288)||AppConfiguration.CheckPermission3(1048576))
					m_ArrStartupScreens.add(getResources().getString(R.string.Bids));

				if(AppConfiguration.CheckSystemModules(8388608))
					m_ArrStartupScreens.add(getResources().getString(R.string.Distribution));
			}

			if(AppConfiguration.CheckPermission(1))
			{
				if(!AppConfiguration.UseGoogleMaps)
				{
					ITEM_UseOSM = EntryIndex;
					EntryIndex++;
				}

				ITEM_MapSize = EntryIndex;
				EntryIndex++;
				ITEM_MapRefreshInterval = EntryIndex;
				EntryIndex++;
			}

			if(AppConfiguration.CheckSystemModules(1))
			{
				ITEM_DisplayTasksSummary = EntryIndex;
				EntryIndex++;
				ITEM_ShowEndAndCloseTask = EntryIndex;
				EntryIndex++;	
			}
			
			ITEM_SavedMessages = EntryIndex; 
			EntryIndex++;
			ITEM_DownloadCatalog = EntryIndex; 
			EntryIndex++;
			// The last row, so the counter is not advanced.
			ITEM_DownloadFullCatalog = EntryIndex; 
		}

		/**
		 * Each add appends a null placeholder and refreshes the list; which method is called does
		 * not matter, only how many times.
		 */
		public void addPrivacyItem(){mData.add(null);notifyDataSetChanged();}
		public void addNumOfCatalogItemsToDisplayItem(){mData.add(null);notifyDataSetChanged();}
		public void addUseBarcodeScannerForItemsQuantity(){mData.add(null);notifyDataSetChanged();}
		public void addWarnBeforeSendTaskItem(){mData.add(null);notifyDataSetChanged();}
		public void addStartupScreenItem(){mData.add(null);notifyDataSetChanged();}
		public void addUseDarkThemeItem(){mData.add(null);notifyDataSetChanged();}
		public void addUseOSMItem(){mData.add(null);notifyDataSetChanged();}
		public void addShowEndAndCloseTaskItem(){mData.add(null);notifyDataSetChanged();}
		public void addDisplayTasksSummaryItem(){mData.add(null);notifyDataSetChanged();}
		public void addShowCatalogItemQuantityInsteadOfPrice(){mData.add(null);notifyDataSetChanged();}
		public void addMapSizeItem(){mData.add(null);notifyDataSetChanged();}
		public void addMapRefreshIntervalItem(){mData.add(null);notifyDataSetChanged();}	
		public void addDownloadFullCatalogItem(){mData.add(null);notifyDataSetChanged();}
		public void addDownloadCatalogItem(){mData.add(null);notifyDataSetChanged();}
		public void addSavedMessagesItem(){mData.add(null);notifyDataSetChanged();}
		
		/**
		 * One view type per row, with getItemViewType returning the position. The list therefore
		 * only hands back a recycled view built for the same position, so getView can skip
		 * inflating and just rebind state.
		 */
		@Override
		public int getViewTypeCount()
		{
			return mData.size();
		}

		@Override
		public int getCount()
		{
			return mData.size();
		}

		@Override
		public Object getItem(int position)
		{
			return mData.get(position);
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		@Override
		public int getItemViewType(int position)
		{
			return position;
		}

		/**
		 * The first part builds a row only when convertView is null, picking its layout and
		 * listeners by matching the position to the ITEM_ fields. The binding part after it runs
		 * on every call.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup Parent)
		{    
			final int Type = getItemViewType(position);    
			if(convertView == null) 
			{
				if(Type == ITEM_Privacy)
				{
					// All toggle rows share the settings_privacy layout in its right-to-left or
					// left-to-right form, with Label, Description and the OnOff image.
					convertView =  mInflater.inflate((AppConfiguration.isRTL()?R.layout.settings_privacy_rtl : R.layout.settings_privacy_ltr), null);
					((TextView) convertView.findViewById(R.id.Label)).setText(R.string.Privacy);
					((TextView) convertView.findViewById(R.id.Description)).setText(R.string.PrivacyDescription);
				}
				else if(Type == ITEM_UseDarkTheme)
				{
					convertView =  mInflater.inflate((AppConfiguration.isRTL()?R.layout.settings_privacy_rtl : R.layout.settings_privacy_ltr), null);
					((TextView) convertView.findViewById(R.id.Label)).setText(R.string.DarkTheme);
					((TextView) convertView.findViewById(R.id.Description)).setText(R.string.DarkThemeDescription);
				}
				else if(Type == ITEM_StartupScreen)
				{
					convertView = mInflater.inflate(R.layout.settings_startup_screen,null);
					Spinner spinnerStartupScreen = (Spinner)convertView.findViewById(R.id.StartupScreenSpinner);
					// Pre-API-11 devices get the older spinner layout; the drop-down layout is the
					// same for both.
					m_StartupScreenSpinnerAdapter = new ArrayAdapter<String>(SettingsListActivity.this, Build.VERSION.SDK_INT < 11 ? R.layout.spinner_view_old : R.layout.spinner_view, m_ArrStartupScreens);
					m_StartupScreenSpinnerAdapter.setDropDownViewResource(R.layout.spinner_view_dropdown);
					spinnerStartupScreen.setAdapter(m_StartupScreenSpinnerAdapter);
					// The list holds only the screens this user may start on: select the stored type's label.
					int[] startupLabels = {R.string.MainMenu, R.string.TasksList, R.string.TasksUnassigned, R.string.ActiveDevices, R.string.Forms, R.string.Bids, R.string.Distribution};
					// The startupLabels index equals the StartupScreenType value the listener
					// below writes, from MainMenu as 0 to Distribution as 6. If the stored type's
					// label is not in this user's list, indexOf gives -1 and Math.max selects the
					// first entry. Example: user type 0 with stored type 3 has no ActiveDevices
					// entry, so MainMenu is shown.
					spinnerStartupScreen.setSelection(Math.max(0, m_ArrStartupScreens.indexOf(getResources().getString(startupLabels[AppConfiguration.StartupScreenType]))));
					spinnerStartupScreen.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() 
					{
						// Writes straight to AppConfiguration.StartupScreenType; the value is
						// persisted only by updateUI.
						public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) 
						{
							if(m_ArrStartupScreens.get(pos).equals(getResources().getString(R.string.MainMenu)))
								AppConfiguration.StartupScreenType = 0;
							else if(m_ArrStartupScreens.get(pos).equals(getResources().getString(R.string.TasksList)))
								AppConfiguration.StartupScreenType = 1;
							else if(m_ArrStartupScreens.get(pos).equals(getResources().getString(R.string.TasksUnassigned)))
								AppConfiguration.StartupScreenType = 2;	
							else if(m_ArrStartupScreens.get(pos).equals(getResources().getString(R.string.ActiveDevices)))
								AppConfiguration.StartupScreenType = 3;															
							else if(m_ArrStartupScreens.get(pos).equals(getResources().getString(R.string.Forms)))
								AppConfiguration.StartupScreenType = 4;	
							else if(m_ArrStartupScreens.get(pos).equals(getResources().getString(R.string.Bids)))
								AppConfiguration.StartupScreenType = 5;	
							else if(m_ArrStartupScreens.get(pos).equals(getResources().getString(R.string.Distribution)))
								AppConfiguration.StartupScreenType = 6;	
						}
						public void onNothingSelected(AdapterView<?> parent) 
						{ 
							// Do nothing
						}
					});					
				}
				else if(Type == ITEM_WarnBeforeSendTask)
				{
					convertView =  mInflater.inflate((AppConfiguration.isRTL()?R.layout.settings_privacy_rtl : R.layout.settings_privacy_ltr), null);
					((TextView) convertView.findViewById(R.id.Label)).setText(R.string.SendTaskWarning);
					((TextView) convertView.findViewById(R.id.Description)).setText(R.string.ActivateWarning);
				}
				else if(Type == ITEM_NumOfCatalogItemsToDisplay)
				{
					convertView = mInflater.inflate(R.layout.settings_num_of_catalog_items_to_display,null);
					Spinner spinnerNumOfCatalogItemsToDisplay = (Spinner)convertView.findViewById(R.id.NumOfCatalogItemsToDisplaySpinner);
					// Eight choices; the last, "All", stands for Integer.MAX_VALUE.
					m_NumOfCatalogItemsToDisplaySpinnerAdapter = new ArrayAdapter<String>(m_Context, Build.VERSION.SDK_INT < 11 ? R.layout.spinner_view_old : R.layout.spinner_view, new String[]{"50","100","200","300","400","500","1000",getString(R.string.All)});
					m_NumOfCatalogItemsToDisplaySpinnerAdapter.setDropDownViewResource(R.layout.spinner_view_dropdown);
					spinnerNumOfCatalogItemsToDisplay.setAdapter(m_NumOfCatalogItemsToDisplaySpinnerAdapter);

					// A stored value that is not one of the eight leaves the spinner's selection
					// untouched.
					switch(AppConfiguration.NumOfCatalogItemsToDisplay)
					{
					case 50:
						spinnerNumOfCatalogItemsToDisplay.setSelection(0);
						break;
					case 100:
						spinnerNumOfCatalogItemsToDisplay.setSelection(1);
						break;
					case 200:
						spinnerNumOfCatalogItemsToDisplay.setSelection(2);
						break;
					case 300:
						spinnerNumOfCatalogItemsToDisplay.setSelection(3);
						break;
					case 400:
						spinnerNumOfCatalogItemsToDisplay.setSelection(4);
						break;
					case 500:
						spinnerNumOfCatalogItemsToDisplay.setSelection(5);
						break;	
					case 1000:
						spinnerNumOfCatalogItemsToDisplay.setSelection(6);
						break;
					case Integer.MAX_VALUE:
						spinnerNumOfCatalogItemsToDisplay.setSelection(7);
						break;
					}

					spinnerNumOfCatalogItemsToDisplay.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() 
					{
						public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) 
						{
							// Position-to-count mapping, the reverse of the switch above: position
							// 3 gives 300, and position 7 ("All") gives Integer.MAX_VALUE.
							switch(pos)
							{
							case 0:
								AppConfiguration.NumOfCatalogItemsToDisplay = 50;
								break;
							case 1:
								AppConfiguration.NumOfCatalogItemsToDisplay = 100;
								break;
							case 2:
								AppConfiguration.NumOfCatalogItemsToDisplay = 200;
								break;
							case 3:
								AppConfiguration.NumOfCatalogItemsToDisplay = 300;
								break;
							case 4:
								AppConfiguration.NumOfCatalogItemsToDisplay = 400;
								break;
							case 5:
								AppConfiguration.NumOfCatalogItemsToDisplay = 500;
								break;
							case 6:
								AppConfiguration.NumOfCatalogItemsToDisplay = 1000;
								break;
							case 7:
								AppConfiguration.NumOfCatalogItemsToDisplay = Integer.MAX_VALUE;
								break;
							}
						}
						public void onNothingSelected(AdapterView<?> parent) 
						{ 
							// Do nothing
						}
					});
				}
				// Barcode scanner toggle, built like the other check rows.
				if(Type == ITEM_UseBarcodeScannerForItemsQuantity)
				{
					convertView =  mInflater.inflate((AppConfiguration.isRTL()?R.layout.settings_privacy_rtl : R.layout.settings_privacy_ltr), null);
					((TextView) convertView.findViewById(R.id.Label)).setText(R.string.BarcodeScannerForItemQuantity);
					((TextView) convertView.findViewById(R.id.Description)).setText(R.string.UseBarcodeScannerForItemQuantity);
				}
				else if(Type == ITEM_UseOSM)
				{
					convertView =  mInflater.inflate((AppConfiguration.isRTL()?R.layout.settings_privacy_rtl : R.layout.settings_privacy_ltr), null);
					((TextView) convertView.findViewById(R.id.Label)).setText(R.string.OpenStreetMap);
					((TextView) convertView.findViewById(R.id.Description)).setText(R.string.OpenStreetMapDescription);
				}
				else if(Type == ITEM_DisplayTasksSummary)
				{
					convertView =  mInflater.inflate((AppConfiguration.isRTL()?R.layout.settings_privacy_rtl : R.layout.settings_privacy_ltr), null);
					((TextView) convertView.findViewById(R.id.Label)).setText(R.string.DisplayTasksSummary);
					((TextView) convertView.findViewById(R.id.Description)).setText("");
				}
				else if(Type == ITEM_ShowCatalogItemQuantityInsteadOfPrice)
				{
					convertView =  mInflater.inflate((AppConfiguration.isRTL()?R.layout.settings_privacy_rtl : R.layout.settings_privacy_ltr), null);
					((TextView) convertView.findViewById(R.id.Label)).setText(R.string.CatalogItemQuantity);
					((TextView) convertView.findViewById(R.id.Description)).setText(R.string.CatalogItemQuantityDescription);
				}
				else if(Type == ITEM_ShowCatalogItemQuantityInsteadOfCatalogItemNumber)
				{
					convertView =  mInflater.inflate((AppConfiguration.isRTL()?R.layout.settings_privacy_rtl : R.layout.settings_privacy_ltr), null);
					((TextView) convertView.findViewById(R.id.Label)).setText(R.string.CatalogItemQuantity);
					((TextView) convertView.findViewById(R.id.Description)).setText(R.string.CatalogItemQuantityDescription2);
				}				
				else if(Type == ITEM_ShowEndAndCloseTask)
				{
					convertView =  mInflater.inflate((AppConfiguration.isRTL()?R.layout.settings_privacy_rtl : R.layout.settings_privacy_ltr), null);
					((TextView) convertView.findViewById(R.id.Label)).setText(R.string.SuspendAndClose);
					((TextView) convertView.findViewById(R.id.Description)).setText(R.string.SuspendAndCloseDescription);
				}
				else if(Type == ITEM_MapSize)
				{
					convertView = mInflater.inflate(R.layout.settings_map_size,null);
					Spinner spinnerMapSize = (Spinner)convertView.findViewById(R.id.MapSizeSpinner);
					// Labels map to offsets 0, -2 and -4 in both directions, so "50%" is stored as
					// -2.
					m_MapSizeSpinnerAdapter = new ArrayAdapter<String>(m_Context, Build.VERSION.SDK_INT < 11 ? R.layout.spinner_view_old : R.layout.spinner_view, new String[]{"100%","50%","25%"});
					m_MapSizeSpinnerAdapter.setDropDownViewResource(R.layout.spinner_view_dropdown);
					spinnerMapSize.setAdapter(m_MapSizeSpinnerAdapter);

					switch(AppConfiguration.MapSizeOffset)
					{
					case 0:
						spinnerMapSize.setSelection(0);
						break;
					case -2:
						spinnerMapSize.setSelection(1);
						break;
					case -4:
						spinnerMapSize.setSelection(2);
						break;
					}

					spinnerMapSize.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() 
					{
						public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) 
						{
							switch(pos)
							{
							case 0:
								AppConfiguration.MapSizeOffset = 0;
								break;
							case 1:
								AppConfiguration.MapSizeOffset = -2;                                    
								break;
							case 2:
								AppConfiguration.MapSizeOffset = -4;
								break;
							}
						}
						public void onNothingSelected(AdapterView<?> parent) 
						{ 
							// Do nothing
						}
					});
				}
				else if(Type == ITEM_MapRefreshInterval)
				{
					convertView = mInflater.inflate(R.layout.settings_map_refresh_interval,null);
					Spinner spinnerMapRefreshInterval = (Spinner)convertView.findViewById(R.id.MapRefreshIntervalSpinner);
					// Labels are in seconds and stored in milliseconds: "120" is stored as 120000.
					m_MapRefreshIntervalSpinnerAdapter = new ArrayAdapter<String>(m_Context, Build.VERSION.SDK_INT < 11 ? R.layout.spinner_view_old : R.layout.spinner_view, new String[]{"30","60","120","180", getString(R.string.Manual) });
					m_MapRefreshIntervalSpinnerAdapter.setDropDownViewResource(R.layout.spinner_view_dropdown);
					spinnerMapRefreshInterval.setAdapter(m_MapRefreshIntervalSpinnerAdapter);

					// Intervals in milliseconds; 3600000 stands for manual refresh
					switch(AppConfiguration.MapRefreshInterval)
					{
					case 30000:
						spinnerMapRefreshInterval.setSelection(0);
						break;
					case 60000:
						spinnerMapRefreshInterval.setSelection(1);
						break;
					case 120000:
						spinnerMapRefreshInterval.setSelection(2);
						break;
					case 180000:
						spinnerMapRefreshInterval.setSelection(3);
						break;
					case 3600000:
						spinnerMapRefreshInterval.setSelection(4);
						break;
					}

					spinnerMapRefreshInterval.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() 
					{
						public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) 
						{
							switch(pos)
							{
							case 0:
								AppConfiguration.MapRefreshInterval = 30000;
								break;
							case 1:
								AppConfiguration.MapRefreshInterval = 60000;                                    
								break;
							case 2:
								AppConfiguration.MapRefreshInterval = 120000;                                    
								break;	
							case 3:
								AppConfiguration.MapRefreshInterval = 180000;                                    
								break;	
							case 4:
								AppConfiguration.MapRefreshInterval = 3600000;                                    
								break;
							}
						}
						public void onNothingSelected(AdapterView<?> parent) 
						{ 
							// Do nothing
						}
					});
				}
				else if(Type == ITEM_SavedMessages)
				{
					// Button rows share the plain button layout, and their actions run from their
					// own click listeners, not from the list's item clicks.
					convertView = mInflater.inflate(R.layout.button, null); 
					((Button) convertView.findViewById(R.id.button)).setText(R.string.PredefinedMessages);

					((Button)convertView.findViewById(R.id.button)).setOnClickListener(new View.OnClickListener()
					{
						public void onClick(View v)
						{
							// Opens SimpleListActivity for the "PredefinedMessages" object type.
							Intent intent = new Intent(SettingsListActivity.this, SimpleListActivity.class);
							intent.putExtra("ObjectType", "PredefinedMessages");
							SettingsListActivity.this.startActivity(intent);			
						}
					});			
				}
				else if(Type == ITEM_DownloadFullCatalog)
				{
					convertView = mInflater.inflate(R.layout.button, null); 
					((Button) convertView.findViewById(R.id.button)).setText(R.string.FullDataSync);

					((Button)convertView.findViewById(R.id.button)).setOnClickListener(new View.OnClickListener()
					{
						public void onClick(View v)
						{ 						
							// Offline mode stops the full sync before any confirmation is shown.
							if(AppConfiguration.IsOfflineMode)
								showAlertDialogThisOperationRequiresNetworkConnection();
							else
								showAlertDialogDownloadFullCatalog1();
						}
					});			
				}
				else if(Type == ITEM_DownloadCatalog)
				{
					convertView = mInflater.inflate(R.layout.button, null); 
					((Button) convertView.findViewById(R.id.button)).setText(R.string.DataSync);

					((Button)convertView.findViewById(R.id.button)).setOnClickListener(new View.OnClickListener()
					{
						// A partial sync starts at once, without the two confirmations used for a
						// full sync.
						public void onClick(View v)
						{ 
							// Get data from Server.
							downloadCatalogItems();
						}
					});			
				}				
				else if(Type == ITEM_SendEntries)
				{
					// The label shows the count of outbox items ready to send when the row is
					// built; the click checks the count again, so it acts on the current outbox.
					convertView = mInflater.inflate(R.layout.button, null); 
					((Button) convertView.findViewById(R.id.button)).setText(String.format("%s (%d)", getString(R.string.SendEntries), AppConfiguration.DB.getOutboxItemsReadyToSendAsArray().size()));

					((Button)convertView.findViewById(R.id.button)).setOnClickListener(new View.OnClickListener()
					{
						public void onClick(View v)
						{ 
							if(AppConfiguration.DB.getOutboxItemsReadyToSendAsArray().size() > 0)
							{
								// The sync service is started only when there is something to
								// send; otherwise a toast says there are no entries.
								ServerUpdater.runSyncService();
								Toast.makeText(SettingsListActivity.this, R.string.SendingEntry, Toast.LENGTH_LONG).show();
							}
							else
								Toast.makeText(SettingsListActivity.this, R.string.ThereAreNoEntries, Toast.LENGTH_LONG).show();
						}
					});			
				}
			}

			// Runs for new and recycled rows alike, so the check images follow the staged booleans
			// after onItemClick calls notifyDataSetChanged.
			if(Type == ITEM_Privacy)
				((ImageView) convertView.findViewById(R.id.OnOff)).setImageResource(m_isPrivacyOn ? R.drawable.btn_check_on : R.drawable.btn_check_off);
			else if(Type == ITEM_UseDarkTheme)
				((ImageView) convertView.findViewById(R.id.OnOff)).setImageResource(m_UseDarkTheme ? R.drawable.btn_check_on : R.drawable.btn_check_off);
			else if(Type == ITEM_WarnBeforeSendTask)
				((ImageView) convertView.findViewById(R.id.OnOff)).setImageResource(m_isSendTaskWarnOn ? R.drawable.btn_check_on : R.drawable.btn_check_off);
			else if(Type == ITEM_StartupScreen)
				m_StartupScreenSpinnerAdapter.notifyDataSetChanged();
			else if(Type == ITEM_NumOfCatalogItemsToDisplay)
				m_NumOfCatalogItemsToDisplaySpinnerAdapter.notifyDataSetChanged();
			if(Type == ITEM_UseBarcodeScannerForItemsQuantity)
				((ImageView)convertView.findViewById(R.id.OnOff)).setImageResource(m_UseBarcodeScannerForItemsQuantity ? R.drawable.btn_check_on : R.drawable.btn_check_off);
			if(Type == ITEM_UseOSM)
				((ImageView)convertView.findViewById(R.id.OnOff)).setImageResource(m_UseOSM ? R.drawable.btn_check_on : R.drawable.btn_check_off);
			if(Type == ITEM_DisplayTasksSummary)
				((ImageView)convertView.findViewById(R.id.OnOff)).setImageResource(m_DisplayTasksSummary ? R.drawable.btn_check_on : R.drawable.btn_check_off);
			if(Type == ITEM_ShowCatalogItemQuantityInsteadOfPrice)
				((ImageView)convertView.findViewById(R.id.OnOff)).setImageResource(m_ShowCatalogItemQuantityInsteadOfPrice ? R.drawable.btn_check_on : R.drawable.btn_check_off);
			if(Type == ITEM_ShowCatalogItemQuantityInsteadOfCatalogItemNumber)
				((ImageView)convertView.findViewById(R.id.OnOff)).setImageResource(m_ShowCatalogItemQuantityInsteadOfCatalogItemNumber ? R.drawable.btn_check_on : R.drawable.btn_check_off);				
			if(Type == ITEM_ShowEndAndCloseTask)
				((ImageView)convertView.findViewById(R.id.OnOff)).setImageResource(m_ShowEndAndCloseTask ? R.drawable.btn_check_on : R.drawable.btn_check_off);
			else if(Type == ITEM_MapSize)
				m_MapSizeSpinnerAdapter.notifyDataSetChanged();
			else if(Type == ITEM_MapRefreshInterval)
				m_MapRefreshIntervalSpinnerAdapter.notifyDataSetChanged();			

			mAdapter.notifyDataSetChanged();
			return convertView;
		}
	}
}
