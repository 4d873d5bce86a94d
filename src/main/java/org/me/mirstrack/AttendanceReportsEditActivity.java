/*
 * Lets the user edit one day's attendance reports, each a start and end time pair, kept in the
 * shared static list ObjectsParser.AttendanceReportPairsPerDay. onCreate reads the day from the
 * intent extras and binds that same list to an inner adapter, so every edit changes the shared
 * list in place. Each row's layout depends on which halves of its pair are read-only. An editable
 * time button stores its element in m_CurrDateAndReadOnly and opens a time picker through the
 * activity's managed dialogs. The picker listener merges the chosen time with the stored day and
 * keeps it only if it lies in the past; clear icons null a half, and the Add menu item appends an
 * empty pair.
 */
package org.me.mirstrack;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.me.mirstrack.Objects.AttendanceReportPair;
import org.me.mirstrack.Objects.DateAndReadOnly;
import org.me.mirstrack.Objects.ObjectsParser;

public class AttendanceReportsEditActivity  extends AppCompatBaseActivity
{		
    private ListView _listView;
    /**
     * Dialog id passed to showDialog and matched in onCreateDialog and onPrepareDialog.
     */
    private static final int TIME_DIALOG_ID = -2;
    private AttendanceReportsEditAdapter mAdapter;
    /**
     * The element the open time picker will write into; the picker knows nothing of the row, so
     * showTimeDialog sets this before opening and timeListener reads it.
     */
    private DateAndReadOnly m_CurrDateAndReadOnly;
	/**
	 * The day being edited, taken from the extras; the month is handed straight to Calendar.MONTH,
	 * so it must be zero-based. Without extras all three stay 0.
	 */
	private int m_DayOfMonth;
	private int m_Month;
	private int m_Year;
    private final int Menu_Add_ID = Menu.FIRST + 1;
    /**
     * Flipped only when a future time is rejected, so the alert appears on the first, third, fifth
     * rejection and so on; accepted picks leave it as it is.
     */
    private boolean m_NeedToDisplayError = true;
	
	
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        Utils.lockOrientation(this);
        setContentView(R.layout.attendance_reports_edit_list_main);

        _listView = findViewById(android.R.id.list);
        this.setTitle(this.getResources().getString(R.string.AttendanceReports));
        
        // Without extras the title text and the day fields are not set.
        Bundle extras = getIntent().getExtras(); 
        if(extras !=null)
        {
            TextView m_TVTitle = findViewById(R.id.TVTitle);
            m_TVTitle.setText(extras.getString("DayTitle"));

			m_DayOfMonth = extras.getInt("DayOfMonth");
			m_Month = extras.getInt("Month");
			m_Year = extras.getInt("Year");
        }

        // Makes sure the adapter gets a non-null list; the adapter keeps this exact object, so
        // rows added or cleared here land in the static list.
        if (ObjectsParser.AttendanceReportPairsPerDay == null) 
            ObjectsParser.AttendanceReportPairsPerDay = new ArrayList<>();

		// The layout id only meets the ArrayAdapter constructor; getView inflates its own layout
		// for every row.
		mAdapter = new AttendanceReportsEditAdapter(this, R.layout.attendance_report_edit_none, ObjectsParser.AttendanceReportPairsPerDay);
		_listView.setAdapter(mAdapter);
    }

    
    /**
     * Records the target element first, because the listener needs it once the user confirms; any
     * exception from opening the dialog is caught and dropped.
     */
    public void showTimeDialog(int in_DialogID, DateAndReadOnly in_CurrDateAndReadOnly)
	{	
	    try
	    {
	    	//Get the date and call the dialog
	    	m_CurrDateAndReadOnly = in_CurrDateAndReadOnly;
	        // The Activity builds the dialog once through onCreateDialog, then reuses it and calls
	        // onPrepareDialog before each showing.
	        showDialog(in_DialogID);
	    }
	    
	    catch (Exception e)
	    {	    	
	    }
	}

    
    /**
     * Only TIME_DIALOG_ID is known: it yields a 24-hour picker set to the current time; any other
     * id returns null.
     */
    @Override
    protected Dialog onCreateDialog(int in_DialogID)
    {
        Calendar c = Calendar.getInstance();
        Dialog rDialog;

        switch (in_DialogID)
        {
	        case TIME_DIALOG_ID:
	              int hour = c.get(Calendar.HOUR_OF_DAY);
	              int minute = c.get(Calendar.MINUTE);
	              rDialog = new TimePickerDialog(this, timeListener, hour, minute, true);
	              break;
	              
	        default:
	              rDialog = null;
        }
        
        return rDialog;
    }

    
    /**
     * Resets the reused picker to the current time on each opening, so it never shows the
     * element's stored time or the previous pick.
     */
    @Override
    protected void onPrepareDialog(int in_DialogID, Dialog in_Dialog)
    {
        Calendar c = Calendar.getInstance();

        switch (in_DialogID)
        {
              case TIME_DIALOG_ID: 
                  ((TimePickerDialog) in_Dialog).updateTime(c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE));
                  break;
        }
    }
    

    /**
     * Builds the full timestamp from the picked hour and minute plus the day from the extras;
     * seconds and milliseconds keep the values from getInstance.
     */
    private TimePickerDialog.OnTimeSetListener timeListener = new TimePickerDialog.OnTimeSetListener()
    {    	
    	@Override
        public void onTimeSet(TimePicker view, int in_Hour, int in_Minute)
        {   
    		//The selected time is combined with the day passed in the extras
    		Calendar C = Calendar.getInstance();
            // Example: if it is now 10:00 on the edited day, picking 09:15 is stored and picking
            // 11:00 is rejected; for an earlier day any time passes.
            C.set(Calendar.HOUR_OF_DAY, in_Hour);
            C.set(Calendar.MINUTE, in_Minute);
            C.set(Calendar.DAY_OF_MONTH, m_DayOfMonth);
            C.set(Calendar.MONTH, m_Month);
            C.set(Calendar.YEAR, m_Year);

            // CurrC is created after C, so picking the current minute on the current day gives a
            // time no later than CurrC, and it is accepted unless both land on the same
            // millisecond.
            Calendar CurrC = Calendar.getInstance();
            if (C.before(CurrC) == true)
            {
                //Set the selected date and time on the edited element
                m_CurrDateAndReadOnly.CurrDate = new Date(C.getTimeInMillis());
                // Redraws the rows so the button shows the new time.
                mAdapter.notifyDataSetChanged();
            }
            else
            {
                //The selected time is in the future
                if (m_NeedToDisplayError == true)
                    showAlertDialog(getString(R.string.TheSelectedTimeCannotBeInTheFuture));

                //Toggle the error flag, so the message is shown only on every second call
                m_NeedToDisplayError = !m_NeedToDisplayError;
            }
        }
    };

    
    
    /**
     * Shows a message with a single button that only closes it; the icon size follows
     * Utils.isXLargeScreen.
     */
    public void showAlertDialog(String in_DialogMessage)
	{
	    AlertDialog alertDialog = new AlertDialog.Builder(this).create();

	    alertDialog.setMessage(in_DialogMessage);
	    alertDialog.setTitle(R.string.Attention);
		if (Utils.isXLargeScreen())
		    alertDialog.setIcon(R.drawable.info_32);
		else
		    alertDialog.setIcon(R.drawable.info);
	    
	    // This setButton form sets the positive button; the dialog closes on click by itself, so
	    // the empty listener is enough.
	    alertDialog.setButton(getString(R.string.Back), new DialogInterface.OnClickListener()
	    {
	        public void onClick(DialogInterface dialog, int which) 
	        {
	        	//Do nothing (just close)
	        }
	    });
	    
	    alertDialog.show();
	}
    
    

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
		super.onCreateOptionsMenu(menu);

		// Adds the Add item with its id, group and order; onOptionsItemSelected matches it by
		// Menu_Add_ID.
		MenuItem AddMenuItem = menu.add(Menu.FIRST, Menu_Add_ID, Menu.FIRST + 1, this.getResources().getString(R.string.Add));
		// Shown in the action bar when there is room, otherwise in the overflow menu.
		AddMenuItem.setIcon(R.drawable.add_32).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

        return true;
    }
    
    
    
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        super.onPrepareOptionsMenu(menu);
        // Returning true keeps the menu displayed.
        return true;
    }
    
    
    @Override
    public boolean onOptionsItemSelected(MenuItem in_MenuItem)
    {
        switch (in_MenuItem.getItemId()) 
        {
            case Menu_Add_ID:
                // This is the same list as ObjectsParser.AttendanceReportPairsPerDay, so adding to
                // it changes the shared data.
                ArrayList<AttendanceReportPair> aItems = mAdapter.getItems();
                int len = aItems.size();
                // A new pair is added only when the list is empty or the last pair has at least
                // one time set. Example: if the last pair has both times null, tapping Add does
                // nothing, so blank rows cannot pile up. The new halves get whatever read-only
                // flags DateAndReadOnly's constructor gives them.
                if ((len == 0) || ((aItems.get(len-1).Start.CurrDate != null) || (aItems.get(len-1).End.CurrDate!= null)))
                {
                    AttendanceReportPair ObjectToAdd = new AttendanceReportPair();
                    ObjectToAdd.Start = new DateAndReadOnly();
                    ObjectToAdd.End = new DateAndReadOnly();
                    aItems.add(ObjectToAdd);
                    mAdapter.notifyDataSetChanged();
                }
                // The event counts as handled even when nothing was added.
                return true;
                
            default:
                break;
        }
    
        return super.onOptionsItemSelected(in_MenuItem);
    }
    
    
    
	/**
	 * Builds one row per pair, picking one of four layouts from the pair's two IsReadOnly flags
	 * and wiring clear icons and time buttons to that pair's halves.
	 */
	public class AttendanceReportsEditAdapter extends ArrayAdapter<AttendanceReportPair> 
	{
	      /**
	       * Backing list shared with the base ArrayAdapter; getItems hands it out for direct
	       * changes.
	       */
	      private ArrayList<AttendanceReportPair> m_Items;
	      private Context m_Context;
	      
	      public AttendanceReportsEditAdapter(Context in_Context, int textViewResourceId, ArrayList<AttendanceReportPair> in_Items) 
	      {
	              super(in_Context, textViewResourceId, in_Items);
	              this.m_Context = in_Context;
                  this.m_Items = in_Items;
	      }
	      
	      
	      
	      
	      /**
	       * in_ConvertView is not reused: a fresh row is inflated on every call, so the listeners
	       * always belong to the pair at in_Position.
	       */
	      @Override
	      public View getView(int in_Position, View in_ConvertView, ViewGroup in_Parent) 
	      {
	              final AttendanceReportPair currAttendanceReportPair = m_Items.get(in_Position);
	              final LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	              View rView;
                  final DateAndReadOnly currObjectLeft = currAttendanceReportPair.Start;
                  final DateAndReadOnly currObjectRight = currAttendanceReportPair.End;
	              
	              
	      		  // Both halves locked: the row only shows the two times as text.
	      		  if ((currAttendanceReportPair.Start.IsReadOnly == true) &&
                      (currAttendanceReportPair.End.IsReadOnly == true))
                  {
            	      //Neither of the fields can be edited.
  	                  rView = vi.inflate(R.layout.attendance_report_edit_none, null);
                      
  	                  TextView TVTimeLeft = rView.findViewById(R.id.TVTimeLeft);
                      TVTimeLeft.setText(AttendanceReportPair.getTimeAsString(currObjectLeft.CurrDate));
  	                  TextView TVTimeRight = rView.findViewById(R.id.TVTimeRight);
                      TVTimeRight.setText(AttendanceReportPair.getTimeAsString(currObjectRight.CurrDate));
                  }

                  else if ((currAttendanceReportPair.Start.IsReadOnly == true) &&
                          (currAttendanceReportPair.End.IsReadOnly == false))
                  {
                      //Only the "right" field can be edited
  	                  rView = vi.inflate(R.layout.attendance_report_edit_right, null);
                      
  	                  // In this layout TVTime shows the fixed start time, and the button shows and
  	                  // edits the end time.
  	                  TextView TVTime = rView.findViewById(R.id.TVTime);
                      TVTime.setText(AttendanceReportPair.getTimeAsString(currObjectLeft.CurrDate));
  	                  ImageView IVClear = rView.findViewById(R.id.IVClear);
                      IVClear.setOnClickListener(new View.OnClickListener()
                      {
                          @Override
                          public void onClick(View v) 
                          {
                              // Clearing sets the end time to null and redraws the row, which then
                              // shows getTimeAsString of null.
                              currObjectRight.CurrDate = null;
                              mAdapter.notifyDataSetChanged();
                          }
                      });
                      
                      Button ButtonTime = rView.findViewById(R.id.ButtonTime);
                      ButtonTime.setText(AttendanceReportPair.getTimeAsString(currObjectRight.CurrDate));
                      // The tag carries the exact DateAndReadOnly object, so the click sends the
                      // picker result into this pair's end half.
                      ButtonTime.setTag(currObjectRight); //Matching the tag with the element.
                      ButtonTime.setOnClickListener(new View.OnClickListener() 
                      {
                          @Override
                          public void onClick(View v) 
                          {
                              showTimeDialog(TIME_DIALOG_ID, (DateAndReadOnly)v.getTag());
                          }
                      });
                  }
                  
                  else if ((currAttendanceReportPair.Start.IsReadOnly == false) &&
                          (currAttendanceReportPair.End.IsReadOnly == true))
                  {
                      //Only the "left" field can be edited
  	                  rView = vi.inflate(R.layout.attendance_report_edit_left, null);
                      
  	                  // Mirror of the branch above: TVTime shows the fixed end time, and the
  	                  // button edits the start time.
  	                  TextView TVTime = rView.findViewById(R.id.TVTime);
                      TVTime.setText(AttendanceReportPair.getTimeAsString(currObjectRight.CurrDate));
  	                  ImageView IVClear = rView.findViewById(R.id.IVClear);
                      IVClear.setOnClickListener(new View.OnClickListener()
                      {
                          @Override
                          public void onClick(View v) 
                          {
                              // Clears only the start half; the end half is read-only here and
                              // stays as it is.
                              currObjectLeft.CurrDate = null;
                              mAdapter.notifyDataSetChanged();
                          }
                      });
                      
                      Button ButtonTime = rView.findViewById(R.id.ButtonTime);
                      ButtonTime.setText(AttendanceReportPair.getTimeAsString(currObjectLeft.CurrDate));
                      ButtonTime.setTag(currObjectLeft); //Matching the tag with the element.
                      ButtonTime.setOnClickListener(new View.OnClickListener() 
                      {
                          @Override
                          public void onClick(View v) 
                          {
                              showTimeDialog(TIME_DIALOG_ID, (DateAndReadOnly)v.getTag());
                          }
                      });
                  }
                  
	              else
                  {
		              //Both fields can be edited
		              rView = vi.inflate(R.layout.attendance_report_edit_both, null);

                      // Both halves editable: each side has its own clear icon and time button,
                      // tied to the start and end halves.
                      ImageView IVClearLeft = rView.findViewById(R.id.IVClearLeft);
                      IVClearLeft.setOnClickListener(new View.OnClickListener()
                      {
                          @Override
                          public void onClick(View v) 
                          {
                       	   	  currObjectLeft.CurrDate = null;
                       	   	  mAdapter.notifyDataSetChanged();
                          }
                      });

                      Button ButtonTimeLeft = rView.findViewById(R.id.ButtonTimeLeft);
                      ButtonTimeLeft.setText(AttendanceReportPair.getTimeAsString(currObjectLeft.CurrDate));
                      ButtonTimeLeft.setTag(currObjectLeft); //Matching the tag with the element.
                      ButtonTimeLeft.setOnClickListener(new View.OnClickListener() 
                      {
                          @Override
                          public void onClick(View v) 
                          {
                              showTimeDialog(TIME_DIALOG_ID, (DateAndReadOnly)v.getTag());
                          }
                      });

                      ImageView IVClearRight = rView.findViewById(R.id.IVClearRight);
                      IVClearRight.setOnClickListener(new View.OnClickListener()
                      {
                          @Override
                          public void onClick(View v) 
                          {
                              currObjectRight.CurrDate = null;
                              mAdapter.notifyDataSetChanged();
                          }
                      });

                      Button ButtonTimeRight = rView.findViewById(R.id.ButtonTimeRight);
                      ButtonTimeRight.setText(AttendanceReportPair.getTimeAsString(currObjectRight.CurrDate));
                      ButtonTimeRight.setTag(currObjectRight); //Matching the tag with the element.
                      ButtonTimeRight.setOnClickListener(new View.OnClickListener() 
                      {
                          @Override
                          public void onClick(View v) 
                          {
                              showTimeDialog(TIME_DIALOG_ID, (DateAndReadOnly)v.getTag());
                          }
                      });
                  }
                  
                  // Rows are inflated with a null parent, so the layout root's own layout
                  // parameters are not applied.
                  return rView;
              }
	      
	      
	      /**
	       * Returns the live backing list, not a copy; callers that change it must call
	       * notifyDataSetChanged, as onOptionsItemSelected does.
	       */
	      public ArrayList<AttendanceReportPair> getItems()
	      {
	    	  return m_Items;
	      }
	}
}
