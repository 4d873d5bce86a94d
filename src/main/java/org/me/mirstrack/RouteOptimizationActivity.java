/*
 * Collects a departure point (current GPS fix or a chosen POI), an optional arrival point and a
 * start time, then submits a route optimization job and shows its progress. onActivityResult reads
 * the chosen POI back from AppConfiguration to label the matching button. Sending runs
 * Utils.optimizeTaskRoute on a worker thread with a request fragment from buildAdditionalInfo,
 * while a Timer pushes progress to a UI handler every 100 ms. When the worker ends it posts
 * updateUI, which clears the job guid on status 3 or 4 and finishes the activity. State is shared
 * through static AppConfiguration fields; a stored TaskRouteJobGuid makes onCreate resume the job
 * at once.
 */
package org.me.mirstrack;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.TimePicker;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import org.me.mirstrack.Location.LocationMngr;
import org.me.mirstrack.NetworkConnection.ServerUpdater;

public class RouteOptimizationActivity extends AppCompatBaseActivity
{	
	/**
	 * Formats the start time as 24-hour hours and minutes, e.g. 14:05, for the start-time button
	 * label.
	 */
	public static final SimpleDateFormat TimeFormat = new SimpleDateFormat("HH:mm");
	
	// departure variables
	private RadioButton  m_rb_DepartureCurrentLocation,
					   	 m_rb_DeparturePOI;
	private Button       m_btn_DeparturePOI;
	/**
	 * Request codes tell onActivityResult which picker returned; any other code falls into its
	 * default branch.
	 */
	private final int    RequestCode_DeparturePOI = 1;
	
	private RadioButton  m_rb_ArrivalCurrentLocation,
	 					 m_rb_ArrivalNone,
	 					 m_rb_ArrivalPOI;
	private Button       m_btn_ArrivalPOI;
	private final int	 RequestCode_ArrivalPOI = 2;
	
	/**
	 * Used both as the menu item id and as its order when the item is added.
	 */
	private static final int			OK_MENU_ID=2;
	private       double 				m_CurrentLat;
	private       double 				m_CurrentLon;
	/**
	 * Holds either the formatted timestamp of the last fix or the "no location" text, and is
	 * appended to both current-location radio labels.
	 */
	private       String 				m_CurrentLocDateTime;
	
	// progress bar variables
	private        ProgressDialog         m_ProgressDialog;
	
    /**
     * Created while the activity is constructed on the main thread, so posting m_UpdateUI from the
     * worker runs updateUI on the UI thread.
     */
    final Handler  m_Handler   = new Handler();
    final Runnable m_UpdateUI  = new Runnable() 
    {
        @Override
		public void run() 
        {
        	updateUI();
        }
    };
	Thread     		       m_ProgressThread;
	Timer				   m_Timer;
	/**
	 * Each timer tick re-reads the shared status and progress; the step shown is status + 1, so
	 * status 0 reads as step 1, and max 100 treats progress as a percentage.
	 */
	Handler                progressHandler  = new Handler()
	{
	    @Override
	    public void handleMessage(Message msg)
	    {
	        m_ProgressDialog.setMessage(String.format(RouteOptimizationActivity.this.getString(R.string.StepXof3),
	                                                  AppConfiguration.TaskRouteOptimizationStatus + 1));
	        m_ProgressDialog.setProgress(AppConfiguration.TaskRouteOptimizationProgress);
	        m_ProgressDialog.setMax(100);
	    }
	};
	
	/**
	 * Written by the worker thread and read by updateUI once the worker posts completion; starts
	 * as true.
	 */
	private        boolean                isSuccessfullySent = true;
	private        Calendar               m_StartTime;
	private        Button                 m_btn_StartTime;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.route_optimization);
		
		setTitle(R.string.RouteOptimization); 
		
		// Defaults to now; the picker changes only hour and minute, so the date part stays the day
		// the screen opened.
		m_StartTime = Calendar.getInstance();
		
		// initialization
		AppConfiguration.RouteOptimizationDeparturePOI = null;
		AppConfiguration.RouteOptimizationArrivalPOI   = null;
		
		// departure controls
		m_rb_DepartureCurrentLocation = (RadioButton) findViewById(R.id.rb_Departure_CurrentLocation);
		m_rb_DeparturePOI             = (RadioButton) findViewById(R.id.rb_Departure_POI);
		
		// arrival controls
		m_rb_ArrivalCurrentLocation = (RadioButton) findViewById(R.id.rb_Arrival_CurrentLocation);
		m_rb_ArrivalNone            = (RadioButton) findViewById(R.id.rb_Arrival_None);
		m_rb_ArrivalPOI             = (RadioButton) findViewById(R.id.rb_Arrival_POI);
		
		m_btn_DeparturePOI = (Button) findViewById(R.id.btn_Departure_POI);
		m_btn_DeparturePOI.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View arg0) 
			{		
				Intent intent = new Intent(RouteOptimizationActivity.this,PoiLayersListActivity.class);
				intent.putExtra("ObjectType", "RouteOptimizationDeparturePOI");
				startActivityForResult(intent, RequestCode_DeparturePOI);
			}
		});
		
		m_btn_ArrivalPOI = (Button) findViewById(R.id.btn_Arrival_POI);
		m_btn_ArrivalPOI.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View arg0) 
			{		
				Intent intent = new Intent(RouteOptimizationActivity.this,PoiLayersListActivity.class);
				intent.putExtra("ObjectType", "RouteOptimizationArrivalPOI");				
				startActivityForResult(intent, RequestCode_ArrivalPOI);
			}
		});
		
		m_btn_StartTime = (Button) findViewById(R.id.btn_StartTime);
		m_btn_StartTime.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				// The picker opens at the currently stored start time.
				int hour    = m_StartTime.get(Calendar.HOUR_OF_DAY);
				int minutes = m_StartTime.get(Calendar.MINUTE);
				
				TimePickerDialog mTimePicker = new TimePickerDialog(RouteOptimizationActivity.this, new TimePickerDialog.OnTimeSetListener() 
				{	
					@Override
					public void onTimeSet(TimePicker view, int hourOfDay, int minute) 
					{
						m_StartTime.set(Calendar.HOUR_OF_DAY, hourOfDay);					    
						m_StartTime.set(Calendar.MINUTE, minute);
						m_btn_StartTime.setText(TimeFormat.format(m_StartTime.getTime()));
					}
				}, hour, minutes, true);//Yes 24 hour time
				
				mTimePicker.setTitle(R.string.StartTime);
				mTimePicker.show();
			}
		});
		
		// Must run after every view above is found, because Init checks and enables them.
		Init();
		
		// check if job is already running
		if (AppConfiguration.TaskRouteJobGuid!=null)
			runTaskRouteOptimization();
	}
	
	private void Init()
	{
		// With a fix, both ends default to the current location and the POI buttons are disabled;
		// without one, the current-location options are disabled and POI mode is forced.
		if (LocationMngr.hasGPSLocation()) 
		{
			m_CurrentLat = LocationMngr.getLatitudeDouble();
			m_CurrentLon = LocationMngr.getLongitudeDouble();
			// The timestamp is parsed as epoch milliseconds; a non-numeric string would throw
			// NumberFormatException.
			Date date = new Date(Long.parseLong(LocationMngr.getTimeStamp()));
			m_CurrentLocDateTime = ServerUpdater.SDF.format(date);
			
			m_rb_DepartureCurrentLocation.setChecked(true);
			m_rb_ArrivalCurrentLocation.setChecked(true);
			
			m_btn_DeparturePOI.setEnabled(false);
			m_btn_ArrivalPOI.setEnabled(false);
		}
		else 
		{
			m_CurrentLocDateTime = getString(R.string.NoLocation);		
			m_rb_DepartureCurrentLocation.setEnabled(false);
			m_rb_ArrivalCurrentLocation.setEnabled(false);
			
			m_rb_DeparturePOI.setChecked(true);
			m_rb_ArrivalPOI.setChecked(true);
			m_btn_DeparturePOI.setEnabled(true);
			m_btn_ArrivalPOI.setEnabled(true);
		}
		
		m_rb_DepartureCurrentLocation.setText(String.format("%s (%s)", getString(R.string.CurrentLocation), m_CurrentLocDateTime));
		m_rb_ArrivalCurrentLocation.setText  (String.format("%s (%s)", getString(R.string.CurrentLocation), m_CurrentLocDateTime));
		m_btn_StartTime.setText(TimeFormat.format(m_StartTime.getTime()));
	}
	
	/**
	 * The POI button's enabled state records which departure option is chosen;
	 * runTaskRouteOptimization and buildAdditionalInfo test isEnabled rather than the radio
	 * buttons.
	 */
	public void onRBDepartureClicked(View view) 
	{
	    boolean checked = ((RadioButton) view).isChecked();	    
	    
	    switch(view.getId()) 
	    {
	        case R.id.rb_Departure_CurrentLocation:
	            if (checked)
	            	m_btn_DeparturePOI.setEnabled(false);
	            break;
	        case R.id.rb_Departure_POI:
	            if (checked)
	            	m_btn_DeparturePOI.setEnabled(true);
	            break;
	    }
	}
	
	/**
	 * None also disables the POI button; buildAdditionalInfo then checks m_rb_ArrivalNone to leave
	 * out the Arrival element entirely.
	 */
	public void onRBArrivalClicked(View view) 
	{
	    boolean checked = ((RadioButton) view).isChecked();	    
	    
	    switch(view.getId()) 
	    {
	        case R.id.rb_Arrival_CurrentLocation:
	            if (checked)
	            	m_btn_ArrivalPOI.setEnabled(false);
	            break;
	        case R.id.rb_Arrival_None:
	            if (checked)
	            	m_btn_ArrivalPOI.setEnabled(false);
	            break;
	        case R.id.rb_Arrival_POI:
	            if (checked)
	            	m_btn_ArrivalPOI.setEnabled(true);
	            break;
	    }
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{	
		super.onActivityResult(requestCode, resultCode, data);
		
		switch (requestCode)
		{
			// Only RESULT_OK updates the label; a cancelled pick leaves the previous label and POI
			// unchanged.
			case RequestCode_DeparturePOI:
				if (resultCode == RESULT_OK)
				{
					m_btn_DeparturePOI.setText(AppConfiguration.RouteOptimizationDeparturePOI.getName());
				}
				break;
			case RequestCode_ArrivalPOI:
				if (resultCode == RESULT_OK)
				{
					m_btn_ArrivalPOI.setText(AppConfiguration.RouteOptimizationArrivalPOI.getName());
				}
				break;				
			// Any other request that returns OK closes this screen with OK as well, passing the
			// result up to its caller.
			default:
				if (resultCode == RESULT_OK)
				{
					setResult(RESULT_OK);
					finish();
				}					
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		super.onCreateOptionsMenu(menu);
		
		// Shown in the action bar when there is room, otherwise in the overflow menu.
		menu.add(Menu.FIRST, OK_MENU_ID, OK_MENU_ID,
				        getResources().getString(R.string.Send))
		    .setIcon(R.drawable.send_32)
	        .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		
		return(true);
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) 
	{
		super.onPrepareOptionsMenu(menu);
		return(true);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		switch (item.getItemId()) 
		{	
			case OK_MENU_ID:				   		
				runTaskRouteOptimization();
		    	return(true);
		}
		return(super.onOptionsItemSelected(item));		
	}
	
	private void runTaskRouteOptimization()
	{
		// Validation runs only when no job is stored: it fails if a POI mode is chosen but no POI
		// is set. Example: no GPS, departure POI picked, arrival POI not picked, so the alert is
		// shown.
		if (AppConfiguration.TaskRouteJobGuid==null &&
		   ((m_btn_DeparturePOI.isEnabled() && AppConfiguration.RouteOptimizationDeparturePOI==null) ||
		    (m_btn_ArrivalPOI.isEnabled()   && AppConfiguration.RouteOptimizationArrivalPOI  ==null)))
		{
			showAlertDialog(R.string.Attention, getString(R.string.SelectPOI));
		}
		else
		{
			// Keeps the screen awake while the job runs; updateUI clears the flag.
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

			// run route optimization in a background thread
			m_ProgressThread = new Thread()
			{
				@Override
			    public void run()
			    {
					//Executed every 100 ms
			    	TimerTask timerTask = new TimerTask()
			    	{
			    		@Override
				          public void run()
			    		  {
			    			  //Send message to Handler on UI thread to update progress
			    			  progressHandler.sendMessage(progressHandler.obtainMessage());
				          }
			        };
			          
			        //Schedule timer for 0 ms with a period of 100 ms
			        m_Timer = new Timer();
			        // Ticks start immediately and repeat every 100 ms until cancel is called after
			        // optimizeTaskRoute returns.
			        m_Timer.scheduleAtFixedRate(timerTask, 0, 100);
			        
					// Blocks this worker thread; the last argument is true exactly when no job
					// guid is stored, i.e. a new job rather than a resumed one.
					isSuccessfullySent = Utils.optimizeTaskRoute(RouteOptimizationActivity.this,
																 buildAdditionalInfo(),
																 AppConfiguration.TaskRouteJobGuid==null);
					
					// download catalog items if route is optimized successfully
					if (isSuccessfullySent && AppConfiguration.TaskRouteOptimizationStatus==3)
					{
						Utils.downloadCatalogItemsFromTransactionID();
						// The task array is reloaded from the database only when the
						// task-list-changed flag is set.
						if (AppConfiguration.TaskListChanged)
							AppConfiguration.Tasks = AppConfiguration.DB.getTasksAsArray();
					}
					
					// Stops the progress ticks, then hands completion to the UI thread because
					// updateUI touches the window and dialog.
					m_Timer.cancel();
					m_Handler.post(m_UpdateUI);
		    	}
			};
			m_ProgressThread.start();
				
			// create and show progress bar
			m_ProgressDialog = new ProgressDialog(RouteOptimizationActivity.this);
			// Cancelling with back finishes the activity; it does not stop the worker thread or
			// the timer.
			m_ProgressDialog.setCancelable(true);
			m_ProgressDialog.setCanceledOnTouchOutside(false);
			m_ProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialog)
				{
				    RouteOptimizationActivity.this.finish();
				}
			});
			// Shows step 1 before the first tick arrives.
			m_ProgressDialog.setMessage(String.format(getString(R.string.StepXof3), 1));
			m_ProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			m_ProgressDialog.show();		
		}
	}
	
	private void updateUI()
	{
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		m_ProgressDialog.dismiss();
		
		// Status 3 clears the guid; status 4 shows an aborted toast and clears it. Any other
		// status, or a failed send, leaves the guid set, so reopening the screen resumes the job
		// from onCreate.
		if (isSuccessfullySent)
		{
			if (AppConfiguration.TaskRouteOptimizationStatus==3)
			{
				AppConfiguration.TaskRouteJobGuid = null;
			}
			else if (AppConfiguration.TaskRouteOptimizationStatus==4)
			{
				Toast.makeText(this,
							   getString(R.string.RouteOptimizationAborted),
					           Toast.LENGTH_SHORT).show();
				AppConfiguration.TaskRouteJobGuid = null;
			}
		}
		
		finish();
	}
	
	/**
	 * Shows an information alert whose OK button only closes it; the icon size depends on whether
	 * the screen is extra large.
	 */
	private void showAlertDialog(int alertResourceID, String message)
	{
		AlertDialog alertDialog = new AlertDialog.Builder(this).create();
		alertDialog.setTitle(getString(alertResourceID));
		alertDialog.setMessage(message);
		if (Utils.isXLargeScreen())
			alertDialog.setIcon(R.drawable.info_32);
		else
			alertDialog.setIcon(R.drawable.info);
		
		alertDialog.setButton(getString(R.string.OK), new DialogInterface.OnClickListener() 
		{	
			@Override
			public void onClick(DialogInterface arg0, int arg1)
			{
			}
	    }); 
	
		alertDialog.show();
	}
	
	/**
	 * Builds the request fragment, e.g.
	 * <TaskSource><ResourceGuid>g</ResourceGuid><ResourceType>E</ResourceType></TaskSource><Departure><X>lon</X><Y>lat</Y><Date>d</Date></Departure>
	 * followed by an optional <Arrival>. Values are appended unescaped.
	 */
	private String buildAdditionalInfo()
	{
		StringBuilder stringBuilder = new StringBuilder();
		
		// task source tag
		stringBuilder.append("<TaskSource>");
		stringBuilder.append("<ResourceGuid>");
		stringBuilder.append(AppConfiguration.EmployeeGuid);
		stringBuilder.append("</ResourceGuid>");
		stringBuilder.append("<ResourceType>E</ResourceType>");
		stringBuilder.append("</TaskSource>");
		
		// add departure data
		stringBuilder.append("<Departure>");
		// A POI's location x/y is used only in POI mode with a POI set; otherwise the current fix
		// is sent with longitude as X and latitude as Y.
		if (m_btn_DeparturePOI.isEnabled() && AppConfiguration.RouteOptimizationDeparturePOI!=null)
		{
			stringBuilder.append("<X>");
			stringBuilder.append(AppConfiguration.RouteOptimizationDeparturePOI.getLocation().x);
			stringBuilder.append("</X>");
			stringBuilder.append("<Y>");
			stringBuilder.append(AppConfiguration.RouteOptimizationDeparturePOI.getLocation().y);
			stringBuilder.append("</Y>");
		}
		else
		{
			stringBuilder.append("<X>");
			stringBuilder.append(LocationMngr.getLongitude());
			stringBuilder.append("</X>");
			stringBuilder.append("<Y>");
			stringBuilder.append(LocationMngr.getLatitude());
			stringBuilder.append("</Y>");
		}
		// Only the departure carries a date, taken from the picked start time.
		String startTime = ServerUpdater.SDFForTaskRouteOptimization.format(m_StartTime.getTime());
		stringBuilder.append("<Date>");
		stringBuilder.append(startTime);
		stringBuilder.append("</Date>");
		stringBuilder.append("</Departure>");
		
		// add arrival data
		if (!m_rb_ArrivalNone.isChecked())
		{
			stringBuilder.append("<Arrival>");
			if (m_btn_ArrivalPOI.isEnabled() && AppConfiguration.RouteOptimizationArrivalPOI!=null)
			{
				stringBuilder.append("<X>");
				stringBuilder.append(AppConfiguration.RouteOptimizationArrivalPOI.getLocation().x);
				stringBuilder.append("</X>");
				stringBuilder.append("<Y>");
				stringBuilder.append(AppConfiguration.RouteOptimizationArrivalPOI.getLocation().y);
				stringBuilder.append("</Y>");
			}
			else
			{
				stringBuilder.append("<X>");
				stringBuilder.append(LocationMngr.getLongitude());
				stringBuilder.append("</X>");
				stringBuilder.append("<Y>");
				stringBuilder.append(LocationMngr.getLatitude());
				stringBuilder.append("</Y>");
			}
			stringBuilder.append("</Arrival>");
		}
		
		return(stringBuilder.toString());
	}
}
