/*
 * Shows a month of attendance as one list row per day, for the current month or one of the two
 * before it, and lets the user correct past days and queue the changes for sending. Picking a
 * month in the spinner calls getAttendanceReport, which builds a date-range request and sends it
 * through ServerUpdater on a worker thread. The worker then posts updateUI to m_Handler, which
 * dismisses the progress dialog and refreshes the total and the list. Tapping a past day passes
 * that day's pairs to the edit screen through the static
 * ObjectsParser.AttendanceReportPairsPerDay. onActivityResult normalises the returned pairs and
 * writes them back into the adapter.
 */
package org.me.mirstrack;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.me.mirstrack.NetworkConnection.ServerUpdater;
import org.me.mirstrack.NetworkConnection.ServerUpdater.eEntryType;
import org.me.mirstrack.Objects.AttendanceReportPair;
import org.me.mirstrack.Objects.NameGuid;
import org.me.mirstrack.Objects.ObjectsParser;

public class AttendanceReportsActivity extends AppCompatBaseActivity {

	//************************************************************//
	// request codes for activities started for result
	private final int RequestCode_RefreshTasksList					= 1;
	private final int RequestCode_AfterEdit							= 2;

	/**
	 * Weekday labels from R.array.Days, indexed by the weekday arithmetic in
	 * AttendanceReportsAdapter.getView.
	 */
	private String[] m_Days;
	
	private ListView _listView;
	private ArrayAdapter<String> mSpinnerAdapter;
	private AttendanceReportsAdapter mAdapter;

	private Thread m_ProcessThread;
	/**
	 * One flag per row position, sized for the longest month; a set flag paints that day's date
	 * cell in the edited colour. It is replaced with a fresh array whenever a month is fetched.
	 */
	private boolean[] m_DaysEdited 									= new boolean[31];
	/**
	 * Calendar.DAY_OF_WEEK of the first day of the displayed month (1 to 7), used to derive each
	 * row's weekday label.
	 */
	private int m_FirstDayOfMonth;
	private int m_ListSelectionPosition;
	/**
	 * Spinner position of the month last fetched. The selection listener compares against it, so
	 * reselecting the same month does not trigger a new request.
	 */
	private int m_LastSpinnerPos;
	private TextView m_TVTotal;
	private Spinner m_MonthSpinner;
	private ProgressDialog m_ProgressDialog;
	private Calendar m_selectedCalendar;
	private Calendar m_CurrCal;
	private Calendar m_PrevCal;
	private Calendar m_Prev2Cal;
	private NameGuid m_SelectedEmployee;
	
    // used for menu items identification
    private final int Menu_Send_ID										= Menu.FIRST +1;
    private final int Menu_AttendanceOthers_ID							= Menu.FIRST +2;
    
	/**
	 * Written by the worker threads and read by the update runnables. Those runnables only run
	 * after the worker has posted them, so the read sees the result of that send.
	 */
	public static boolean m_IsSuccessfullySent;

	/**
	 * Created while the activity is built on the main thread, so runnables posted to it from
	 * worker threads run on the UI thread, where views may be touched.
	 */
	final Handler m_Handler = new Handler();
	
	final Runnable m_UpdateUI = new Runnable() {
		public void run() {
			updateUI();
		}
	};

	final Runnable m_UpdateUIAfterSendToServer = new Runnable() {
		public void run() {
			updateUIAfterSendToServer();
		}
	};

	final Runnable m_UpdateUIAndDisplayEmployeesList = new Runnable() {
		public void run() {
			updateUIAndDisplayEmployeesList();
		}
	};

	private ArrayList<String> m_MonthStrings 							= new ArrayList<String>();
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Utils.lockOrientation(this);
        
        setContentView(R.layout.attendance_reports_list_main);

        _listView = (ListView) findViewById(android.R.id.list);
        
    	m_Days = getResources().getStringArray(R.array.Days);

        setTitle(getResources().getString(R.string.AttendanceReports));
        
        populateMonthSpinner();
      
		m_MonthSpinner = (Spinner)findViewById(R.id.MonthSpinner);

		// Devices below API level 11 get the older spinner row layout.
		mSpinnerAdapter = new ArrayAdapter<String>(this, Build.VERSION.SDK_INT < 11 ? R.layout.spinner_view_old : R.layout.spinner_view, m_MonthStrings);
		mSpinnerAdapter.setDropDownViewResource(R.layout.spinner_view_dropdown);
   
		m_MonthSpinner.setAdapter(mSpinnerAdapter);
		
        // Position 0 is the month already loaded in ObjectsParser, so the spinner's first
        // automatic selection of position 0 does not fetch it again.
        m_LastSpinnerPos = 0;
        
		m_MonthSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
				if (m_LastSpinnerPos != position)
					getAttendanceReport(position);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parentView) {}
		});

		m_TVTotal = (TextView)findViewById(R.id.Total);
		// The first total comes from the reports already held by ObjectsParser, before any fetch
		// from this screen.
		m_TVTotal.setText(AttendanceReportPair.getTotalForAllPairsAsString(ObjectsParser.getAttendanceReports()));
		
		if (AppConfiguration.isRTL())
			m_TVTotal.setGravity(Gravity.START);

        mAdapter = new AttendanceReportsAdapter(this, R.layout.attendance_reports_list_row_ltr, ObjectsParser.getAttendanceReports());

        _listView.setAdapter(mAdapter);

        _listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
        	
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Editing opens only when CheckPermission3(8) holds and none of CheckPermission2
                // 1, 2, 32 or 64 does; the flag values are passed as they stand.
                if (AppConfiguration.CheckPermission3(8) && 
                		!AppConfiguration.CheckPermission2(1) &&
    					!AppConfiguration.CheckPermission2(2) &&
    					!AppConfiguration.CheckPermission2(32) &&
    					!AppConfiguration.CheckPermission2(64)) {
                	m_ListSelectionPosition = position;
                	
    				// Row position 0 is day 1. This changes the day on the shared calendar object,
    				// and onActivityResult later uses that day when normalising the edited pairs.
    				m_selectedCalendar.set(Calendar.DAY_OF_MONTH, position + 1);
                    
    				Calendar TodayCalendar = Calendar.getInstance();
    				
					// Only moments before now open the editor, so taps on future days do nothing.
					if (m_selectedCalendar.before(TodayCalendar)) {
						Intent i = new Intent(AttendanceReportsActivity.this, AttendanceReportsEditActivity.class);
						
						ObjectsParser.AttendanceReportPairsPerDay = mAdapter.getItem(position);

						// Marked as soon as the editor opens, before any result comes back.
						m_DaysEdited[position] = true;
						
						i.putExtra("DayTitle", DateFormat.getDateInstance(DateFormat.LONG).format(m_selectedCalendar.getTime()));
						i.putExtra("DayOfMonth", m_selectedCalendar.get(Calendar.DAY_OF_MONTH));
						i.putExtra("Month", m_selectedCalendar.get(Calendar.MONTH));
						i.putExtra("Year", m_selectedCalendar.get(Calendar.YEAR));

						startActivityForResult(i, RequestCode_AfterEdit);
					}
                }
			}
        });
    }

    /**
     * Maps spinner positions 0, 1 and 2 to the current, previous and second-previous month; any
     * other position keeps m_CurrCal. m_selectedCalendar is assigned the same Calendar object, not
     * a copy, so the day changes below and in the worker thread stay on that object.
     */
    private void getAttendanceReport(int spinnerPos) {
		m_selectedCalendar = m_CurrCal;
		
		if (spinnerPos == 0)
			m_selectedCalendar = m_CurrCal;
		else if (spinnerPos == 1)
			m_selectedCalendar = m_PrevCal;
		else if (spinnerPos == 2)
			m_selectedCalendar = m_Prev2Cal;
		
		// Moves to the first day so that m_FirstDayOfMonth holds that month's starting weekday for
		// the row labels.
		m_selectedCalendar.set(Calendar.DAY_OF_MONTH, m_selectedCalendar.getActualMinimum(Calendar.DAY_OF_MONTH));

		m_FirstDayOfMonth = m_selectedCalendar.get(Calendar.DAY_OF_WEEK);

		m_LastSpinnerPos = spinnerPos;

		m_DaysEdited = new boolean[31];

		// cal and m_selectedCalendar are the same object. After the worker runs, that calendar
		// sits on the month's last day until a row tap sets the day again.
		final Calendar cal = m_selectedCalendar;
	    m_ProcessThread = new Thread() {
	    	
	        @Override
	        public void run() {
		    	// Stored on ObjectsParser before the request, and also used below as the last day
		    	// of the range.
		    	ObjectsParser.DaysInMonth = cal.getActualMaximum(Calendar.DAY_OF_MONTH);
		    	
		    	cal.set(Calendar.DAY_OF_MONTH, 1);
		    	
		    	// The request body covers the whole month as two ddMMyyyy dates, day 01 through
		    	// the last day; a 30-day month ends on day 30.
		    	String xml = new StringBuilder()
					.append("<FromDate>")
					.append(new SimpleDateFormat("ddMMyyyy").format(cal.getTime()))
					.append("</FromDate>").toString();

		    	cal.set(Calendar.DAY_OF_MONTH, ObjectsParser.DaysInMonth);
		    	
		    	xml += new StringBuilder()
						.append("<ToDate>")
						.append(new SimpleDateFormat("ddMMyyyy").format(cal.getTime()))
						.append("</ToDate>").toString();

	    		// When another employee has been chosen, that employee's GUID is added so the
	    		// report is fetched for them instead.
	    		if (m_SelectedEmployee != null)
	    			xml += String.format("<EmployeeGuid>%s</EmployeeGuid>", m_SelectedEmployee.getGUID());

		    	// The boolean arguments are passed as they stand. The result only decides whether
		    	// updateUI shows the failure dialog or refreshes the list.
		    	m_IsSuccessfullySent = ServerUpdater.SendReport(eEntryType.RequestAttendanceLog, xml, 0, false, true, true);
		        
		        m_Handler.post(m_UpdateUI);
	        }
	    };
	  
	    m_ProcessThread.start();		
	    
		// The dialog is assigned on the main thread before this method returns. The posted
		// updateUI cannot run until then, so its dismiss call always finds the dialog.
		m_ProgressDialog = ProgressDialog.show(AttendanceReportsActivity.this, getResources().getString(R.string.PleaseWait), getResources().getString(R.string.LoadingData), true);
    }

	/**
	 * Builds the three spinner labels and the calendars for each month, then returns m_CurrCal to
	 * the current month. Calendar.roll on MONTH does not carry into YEAR, so a January start rolls
	 * the year back by hand. For January of year Y: the year becomes Y-1 and the month December;
	 * the next step gives November of Y-1. The two forward month rolls then reach January of Y-1,
	 * and the flagged year roll restores Y.
	 */
	private void populateMonthSpinner() {
		String[] months = getResources().getStringArray(R.array.Months);
		
		m_CurrCal = Calendar.getInstance();
		
		// Day 1 exists in every month, so the month rolls below never land on an invalid day.
		m_CurrCal.set(Calendar.DAY_OF_MONTH, m_CurrCal.getActualMinimum(Calendar.DAY_OF_MONTH));
		
		m_FirstDayOfMonth = m_CurrCal.get(Calendar.DAY_OF_WEEK);
		
    	String currentMonthString = String.format("%s, %d", months[m_CurrCal.get(Calendar.MONTH)], m_CurrCal.get(Calendar.YEAR));

    	// get prev 1st month
    	boolean rolledForward = false;

    	if (m_CurrCal.get(Calendar.MONTH) == Calendar.JANUARY) {
    		m_CurrCal.roll(Calendar.YEAR, false);
    		rolledForward = true;
    	}
    	
    	m_CurrCal.roll(Calendar.MONTH, false);

    	String previousMonthString = String.format("%s, %d", months[m_CurrCal.get(Calendar.MONTH)], m_CurrCal.get(Calendar.YEAR));
    	
    	// Cloned so that the later rolls of m_CurrCal leave this month's calendar unchanged.
    	m_PrevCal = (Calendar) m_CurrCal.clone();

    	// get prev 2nd month
    	if (m_CurrCal.get(Calendar.MONTH) == Calendar.JANUARY) {
    		m_CurrCal.roll(Calendar.YEAR, false);
    		rolledForward = true;
    	}
    	
    	m_CurrCal.roll(Calendar.MONTH, false);

    	String previousPreviousMonthString = String.format("%s, %d", months[m_CurrCal.get(Calendar.MONTH)], m_CurrCal.get(Calendar.YEAR));
    	
    	m_Prev2Cal = (Calendar) m_CurrCal.clone();
    	
        m_MonthStrings.add(currentMonthString);
        m_MonthStrings.add(previousMonthString);
        m_MonthStrings.add(previousPreviousMonthString);
        
        // prepare to return to current date
        m_CurrCal.roll(Calendar.MONTH, true);
        m_CurrCal.roll(Calendar.MONTH, true);
        
        if (rolledForward)
        	m_CurrCal.roll(Calendar.YEAR, true);
        
        m_selectedCalendar = m_CurrCal;
	}
    
    /**
     * Shows a message with a Back button that only closes the dialog. The icon size depends on
     * screen size.
     */
    public void showAlertDialog(String message) {
	    AlertDialog alertDialog = new AlertDialog.Builder(this).create();
	    alertDialog.setMessage(message);
	    alertDialog.setTitle(R.string.Attention);
	    
	    if (Utils.isXLargeScreen())
		    alertDialog.setIcon(R.drawable.info_32);
	    else
		    alertDialog.setIcon(R.drawable.info);
	    
	    alertDialog.setButton(getString(R.string.Back), new DialogInterface.OnClickListener() {
	      public void onClick(DialogInterface dialog, int which) {}
	    });
	    alertDialog.show();
    }

	/**
	 * Runs after Send has queued its rows. The toast text depends on offline mode, then the
	 * activity closes.
	 */
	private void updateUIAfterSendToServer() {
		m_ProgressDialog.dismiss();
		
		Toast.makeText(this, AppConfiguration.IsOfflineMode ? R.string.EntryWillBeSentLater : R.string.EntryWillBeSentSoon, Toast.LENGTH_LONG).show();
		
		finish();
	}

	/**
	 * Runs on the main thread after a month fetch. It either reports failure or recomputes the
	 * total and redraws the rows from the data the fetch loaded.
	 */
	private void updateUI() {
		m_ProgressDialog.dismiss();

		if (!m_IsSuccessfullySent)
			showConnectionFailedDialog();
    	else {
			m_TVTotal.setText(AttendanceReportPair.getTotalForAllPairsAsString(ObjectsParser.getAttendanceReports()));

			mAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * After the employee list is fetched, opens SimpleListActivity to pick one. The pick comes
	 * back to onActivityResult under RequestCode_RefreshTasksList.
	 */
	private void updateUIAndDisplayEmployeesList() {
		m_ProgressDialog.dismiss();

		if (!m_IsSuccessfullySent)
			showConnectionFailedDialog();
    	else {
    		// Launch the SimpleListActivity to see employees
    		Intent i = new Intent(AttendanceReportsActivity.this, SimpleListActivity.class);

    		i.putExtra("ObjectType", "AttendanceReportsEmployees");

    		// Activity returns an employee GUID and NAME if the user pressed on an entry
    		startActivityForResult(i, RequestCode_RefreshTasksList);	
		}
	}

	/**
	 * Failure dialog with an OK button that only closes it; the icon depends on screen size.
	 */
	private void showConnectionFailedDialog() {
	    AlertDialog alertDialog = new AlertDialog.Builder(this).create();
	    alertDialog.setTitle(getString(R.string.ConnectionFailed));
	    
	    if (Utils.isXLargeScreen())
		    alertDialog.setIcon(R.drawable.close_32);
	    else
		    alertDialog.setIcon(R.drawable.close_64);
	    
	    alertDialog.setButton(getString(R.string.OK), new DialogInterface.OnClickListener() {
	      public void onClick(DialogInterface dialog, int which) {}
	    });
	    alertDialog.show();
	}

	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	// This branch runs whatever the result code is, because the editor changes the shared
    	// per-day list directly.
    	if (requestCode == RequestCode_AfterEdit) {
    		// filter empty or incorrect entries
    		
    		for (int i=0; i<ObjectsParser.AttendanceReportPairsPerDay.size(); i++) {
        		AttendanceReportPair pair = ObjectsParser.AttendanceReportPairsPerDay.get(i);

        		// Pairs with neither time are removed, and i is stepped back so the element that
        		// slides into this index is not skipped. Pairs with only one time set are kept
        		// unchanged.
        		if (pair.End.CurrDate == null && pair.Start.CurrDate == null) {
        			ObjectsParser.AttendanceReportPairsPerDay.remove(pair);
        			i--;
        		}
    			else if (pair.End.CurrDate != null && pair.Start.CurrDate != null) {
    				// check if end date is less than start date
    				Calendar cal1 = Calendar.getInstance();
    				cal1.setTime(pair.Start.CurrDate);
    				// Keeps each entry's time of day but moves it to the day the user tapped.
    				cal1.set(m_selectedCalendar.get(Calendar.YEAR), m_selectedCalendar.get(Calendar.MONTH), m_selectedCalendar.get(Calendar.DAY_OF_MONTH));
    				
    				Calendar cal2 = Calendar.getInstance();
    				cal2.setTime(pair.End.CurrDate);
    				cal2.set(m_selectedCalendar.get(Calendar.YEAR), m_selectedCalendar.get(Calendar.MONTH), m_selectedCalendar.get(Calendar.DAY_OF_MONTH));
    				
					// An end earlier than its start is taken as the next day; for example, start
					// 22:00 with end 06:00 becomes an end at 06:00 on the following day.
					if (cal2.compareTo(cal1) == -1)
						cal2.add(Calendar.DATE, 1);

					pair.Start.CurrDate = cal1.getTime();
					pair.End.CurrDate = cal2.getTime();
    			}
        	}
    		
    		// Puts the cleaned pairs back at the tapped row, so that row shows the edits.
    		mAdapter.setItemsAtIndex(m_ListSelectionPosition, ObjectsParser.AttendanceReportPairsPerDay);
    		mAdapter.notifyDataSetChanged();
    		
			m_TVTotal.setText(AttendanceReportPair.getTotalForAllPairsAsString(ObjectsParser.getAttendanceReports()));
    	}
		else if (resultCode == RESULT_OK && requestCode == RequestCode_RefreshTasksList) {
    		if (data != null) {
		        String guid = data.getStringExtra("EmpGuid");
		        String name = data.getStringExtra("EmpName");
		        
				setTitle(name);
		        
		        m_SelectedEmployee = new NameGuid(guid, name);
		        
		        invalidateOptionsMenu();
		        
		        getAttendanceReport(m_LastSpinnerPos);
    		}
    	}
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        // Cleared first so that rebuilding after invalidateOptionsMenu does not duplicate items.
        menu.clear();
        
        // do not add send option if Viewing a specific employee
        if (m_SelectedEmployee != null) {
        	// While another employee is shown, only the employee-picker item can appear, and only
        	// when system module 2 is on and UserType is 1.
        	if (AppConfiguration.CheckSystemModules(2) && AppConfiguration.UserType == 1)
        		menu.add(1, Menu_AttendanceOthers_ID, Menu_AttendanceOthers_ID, getResources().getString(R.string.AttendanceOthers)).setIcon(R.drawable.focus_groups_clock_32).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        }
        else {
            if (AppConfiguration.CheckPermission3(8))
            	menu.add(1, Menu_Send_ID, Menu_Send_ID, getResources().getString(R.string.Send)).setIcon(R.drawable.send_32).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
 
            if (AppConfiguration.CheckSystemModules(2) && AppConfiguration.UserType == 1)
            	menu.add(1, Menu_AttendanceOthers_ID, Menu_AttendanceOthers_ID, getResources().getString(R.string.AttendanceOthers)).setIcon(R.drawable.focus_groups_clock_32).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        }
        
        return true;
    }

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);

		return true;
	}
	
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Fetches the employee list on a worker thread, then updateUIAndDisplayEmployeesList
            // opens the picker.
            case Menu_AttendanceOthers_ID: {
    			m_ProcessThread = new Thread() {
			    	
			        @Override
			        public void run() {
			            m_IsSuccessfullySent = ServerUpdater.SendReport(eEntryType.RequestEMPList, "", 0, false, true, true);
			            	
			            m_Handler.post(m_UpdateUIAndDisplayEmployeesList);
			        }
			    };
			  
			    m_ProcessThread.start();		
			    
				m_ProgressDialog = ProgressDialog.show(AttendanceReportsActivity.this, getResources().getString(R.string.PleaseWait), getResources().getString(R.string.LoadingData), true);
            	break;
            }
            // Queues every editable punch as a ready outbox row on a worker thread, starts the
            // sync service, and then closes the screen through updateUIAfterSendToServer.
            case Menu_Send_ID: {
    			m_ProcessThread = new Thread() {
			    	
			        @Override
			        public void run() {
        				// One creation timestamp is shared by every row queued in this pass.
        				String date = ServerUpdater.SDF.format(new Date());
						// Counts rows in adapter order, including null rows, so it always equals
						// position + 1, the day number shown for that row.
						int currDayOfMonth = 1;
        				for (ArrayList<AttendanceReportPair> list : mAdapter.getItems()) {
							if (list != null) {
								for (AttendanceReportPair pair : list) {
									if (!pair.Start.IsReadOnly && pair.Start.CurrDate != null) {
										// update date to be current display date
										Calendar cal = Calendar.getInstance();
										cal.setTime(pair.Start.CurrDate);
										// The stored start keeps its month, year and time, but its
										// day is replaced with the row's day.
										cal.set(Calendar.DAY_OF_MONTH, currDayOfMonth);
										
										long rowID = AppConfiguration.DB.insertOutboxRow("", "", "", "", "", date, eEntryType.PunchIn, AppConfiguration.EmployeeGuid);
						    			
										AppConfiguration.DB.updateOutboxRowDisplayRows("", rowID, Utils.getEntryTypeString(eEntryType.PunchIn, AttendanceReportsActivity.this), Utils.ConvertDateToString(new Date(cal.getTimeInMillis())), "");
							        	
										// The row's own timestamp is the punch time built above,
										// not the creation timestamp.
										AppConfiguration.DB.updateOutboxRowToReadyWithoutLocation("", rowID, cal.getTimeInMillis());
									}

									if (!pair.End.IsReadOnly && pair.End.CurrDate != null) {
										Calendar cal = Calendar.getInstance();
										cal.setTime(pair.End.CurrDate);
										if (pair.Start.CurrDate != null) {
											Calendar startCal = Calendar.getInstance();
											startCal.setTime(pair.Start.CurrDate);
											// The end is placed on the start's year and month and
											// the row's day. It moves one day later if it would
											// fall before the start, as with an overnight shift.
											cal.set(startCal.get(Calendar.YEAR), startCal.get(Calendar.MONTH), currDayOfMonth);
											startCal.set(Calendar.DAY_OF_MONTH, currDayOfMonth);
											if (cal.before(startCal))
												cal.add(Calendar.DATE, 1);
										}
										else
											cal.set(Calendar.DAY_OF_MONTH, currDayOfMonth);

										long rowID = AppConfiguration.DB.insertOutboxRow("", "", "", "", "", date, eEntryType.PunchOut, AppConfiguration.EmployeeGuid);
						    			
										AppConfiguration.DB.updateOutboxRowDisplayRows("", rowID, Utils.getEntryTypeString(eEntryType.PunchOut, AttendanceReportsActivity.this), Utils.ConvertDateToString(new Date(cal.getTimeInMillis())), "");
							        	
										AppConfiguration.DB.updateOutboxRowToReadyWithoutLocation("", rowID, cal.getTimeInMillis());
									}
								}
							}

							currDayOfMonth++;
        				}

		    			// start the service
		    			ServerUpdater.runSyncService();
			            	
			            m_Handler.post(m_UpdateUIAfterSendToServer);
			        }
			    };
			  
			    m_ProcessThread.start();		
			    
				m_ProgressDialog = ProgressDialog.show(AttendanceReportsActivity.this, getResources().getString(R.string.PleaseWait), getResources().getString(R.string.SendingData), true);
            	break;
            }
        }

        // Returns the base class result, so handled items still pass through the superclass.
        return super.onOptionsItemSelected(item);
    }
	
	//************************************************************//
	public class AttendanceReportsAdapter extends ArrayAdapter<ArrayList<AttendanceReportPair>> {

        /**
         * Keeps its own reference to the backing list, so getItems and setItemsAtIndex work on the
         * same list the adapter displays.
         */
        public AttendanceReportsAdapter(Context context, int textViewResourceId, ArrayList<ArrayList<AttendanceReportPair>> items) {
                super(context, textViewResourceId, items);
                m_Items = items;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
                // Reuses a recycled row view when the list supplies one, and inflates a new row
                // only otherwise.
                View v = convertView;
                
                if (v == null) {
                    LayoutInflater vi = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    
                    v = vi.inflate(R.layout.attendance_reports_list_row_ltr, null);
                }

                ArrayList<AttendanceReportPair> o = m_Items.get(position);
                
                if (o != null) {
	                // DAY_OF_WEEK runs from 1 to 7, so subtracting 1 gives a zero-based index. If
	                // the month starts on DAY_OF_WEEK 4, row 5 (day 6) uses m_Days[(3 + 5) % 7],
	                // which is m_Days[1].
	                String dateNumAndDay = String.format("%d\n%s", position + 1, m_Days[(m_FirstDayOfMonth - 1 + position) % 7]);
	                
	                ((TextView) v.findViewById(R.id.TVDate)).setText(dateNumAndDay);

	                if (m_DaysEdited[position])
	        			v.findViewById(R.id.TVDate).setBackgroundColor(Color.parseColor("#9C33CD"));
	        		else
	        			v.findViewById(R.id.TVDate).setBackgroundColor(Color.parseColor("#3366CC"));

	                ((TextView) v.findViewById(R.id.TVLeftTime)).setText(AttendanceReportPair.getStartsAsString(o));
					((TextView) v.findViewById(R.id.TVRightTime)).setText(AttendanceReportPair.getEndsAsString(o));

					((TextView) v.findViewById(R.id.TVTotal)).setText(AttendanceReportPair.getTotalAsString(o));
                }
                else {
	                // A row with no list still shows its day number and weekday, with empty times
	                // and a zero total.
	                String dateNumAndDay = String.format("%d\n%s", position + 1, m_Days[(m_FirstDayOfMonth - 1 + position) % 7]);
	                
	                ((TextView) v.findViewById(R.id.TVDate)).setText(dateNumAndDay);

	                if (m_DaysEdited[position])
	        			v.findViewById(R.id.TVDate).setBackgroundColor(Color.parseColor("#9C33CD"));
	        		else
	        			v.findViewById(R.id.TVDate).setBackgroundColor(Color.parseColor("#3366CC"));

	                ((TextView) v.findViewById(R.id.TVLeftTime)).setText("");
					((TextView) v.findViewById(R.id.TVRightTime)).setText("");

					((TextView) v.findViewById(R.id.TVTotal)).setText("0.00h");
                }
                
                return v;
        }
		
		/**
		 * Used by Send to walk every day in row order.
		 */
		public ArrayList<ArrayList<AttendanceReportPair>> getItems() {
			return m_Items;
		}
		
		/**
		 * Replaces one day's list in place; the caller must call notifyDataSetChanged to redraw.
		 */
		public void setItemsAtIndex(int index, ArrayList<AttendanceReportPair> items) {
			m_Items.set(index, items);
		}
		
		//***************************************
		// Private fields
		//***************************************
		
		private ArrayList<ArrayList<AttendanceReportPair>> m_Items;
	}
}
