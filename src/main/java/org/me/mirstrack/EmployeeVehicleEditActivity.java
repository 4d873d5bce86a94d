/*
 * Lets the user edit the employee or vehicle attached to the currently selected item and send the
 * change to the server. The constructor copies the attached object's editable values into fields.
 * A three-row list edits those fields: two text rows and an icon row that opens an icon picker.
 * The OK menu item starts a worker thread that builds an XML fragment, sends it through
 * ServerUpdater, updates the local object on success, and posts updateUI back to the main thread.
 * A retained DataObject carries "already sent" across configuration changes, so the recreated
 * activity closes itself instead of offering a second send.
 */
package org.me.mirstrack;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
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
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import org.me.mirstrack.NetworkConnection.ServerUpdater;
import org.me.mirstrack.Objects.Employee;
import org.me.mirstrack.Objects.ObjectsParser;
import org.me.mirstrack.Objects.Vehicle;

public class EmployeeVehicleEditActivity extends AppCompatBaseActivity
{
	/**
	 * Menu id of the only item this activity adds, the OK action that sends the edit.
	 */
	private static final int OK_MENU_ID = Menu.FIRST + 1;
	private ListView _listView;
	private MyCustomAdapter mAdapter;
	/**
	 * Created while the activity is constructed on the main thread, so runnables posted from the
	 * worker thread run on the UI thread.
	 */
	final Handler             m_Handler            = new Handler();
	final Runnable            m_UpdateUI           = new Runnable()
	{
		@Override
		public void run()
		{
			updateUI();
		}
	};
	/**
	 * Set once the success feedback has been shown; it is handed to the next instance on a
	 * configuration change.
	 */
	private       boolean         m_IsSuccessfullySentDialogDisplayed = false;
	/**
	 * Written by the worker thread with the result of SendReport and read by updateUI after the
	 * handler post.
	 */
	private       boolean         isSuccessfullySent                  = false;
	private       ProgressDialog  m_ProgressDialog                    = null;
	private       Thread          m_ProcessThread                     = null;
	/**
	 * Chooses between the two modes: true for an employee (first name, last name), false for a
	 * vehicle (VIN, odometer).
	 */
	private       boolean         m_IsEmployeeEdit                	  = false;
	private       String          m_FirstName                    	  = null;
	private       String          m_LastName                    	  = null;
	private       String          m_VIN                    	  		  = null;
	/**
	 * Holds the last odometer text that parsed as a double; text that fails to parse leaves it
	 * unchanged.
	 */
	private       double          m_Odometer                       	  = 0.0;
	private 	  Bitmap m_Icon 									  = null;
	private 	  int m_IconID										  = 0;
	
	public EmployeeVehicleEditActivity() 
	{		
		// Reads the shared selection while the activity is being constructed. If the attached
		// object is neither an Employee nor a Vehicle, every field keeps its default value and the
		// vehicle mode is used.
		Object obj = AppConfiguration.SelectedMD.getAttachedObject();
		if (obj instanceof Employee)
		{
			m_IsEmployeeEdit = true;
			m_FirstName = new String(((Employee) obj).getFirstName());
			m_LastName = new String(((Employee) obj).getLastName());
			m_IconID = ((Employee) obj).getIconID();
			m_Icon = ((Employee) obj).getIcon();
		}
		else if (obj instanceof Vehicle)
		{
			m_IsEmployeeEdit = false;
			m_VIN = new String(((Vehicle) obj).getVIN());
			m_Odometer = ((Vehicle) obj).getOdometer();
			m_IconID = ((Vehicle) obj).getIconID();
			m_Icon = ((Vehicle) obj).getIcon();
		}
	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		Utils.lockOrientation(this);

		setContentView(R.layout.employee_vehicle_edit_main);

		_listView = (ListView)findViewById(android.R.id.list);
	    if (m_IsEmployeeEdit)
	    {
	    	setTitle(getResources().getString(R.string.EmployeeEdit));
	    }
	    else
	    {
	    	setTitle(getResources().getString(R.string.VehicleEdit));
	    }
	    
		// A non-null value means this instance replaces one destroyed by a configuration change.
		// If that instance had already sent successfully, this one finishes at once. The remaining
		// setup still runs because finish() does not return early.
		DataObject mData = (DataObject)getLastCustomNonConfigurationInstance();
		if (mData != null)
		{
			if (mData.isSuccessfullySentDialogDisplayed)
			{
				finish();
			}
		}

		populateAdapter();
		_listView.setAdapter(mAdapter);
		_listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				// Position 2 is the icon row. Clearing SelectedIcon first means onActivityResult
				// only applies an icon chosen in this visit to the picker.
				if (position == 2)
				{
					AppConfiguration.SelectedIcon = null;
					Intent i = new Intent(EmployeeVehicleEditActivity.this, GridActivity.class);
					if (m_IsEmployeeEdit)
					{
						i.putExtra("MenuType", "EmployeeIcons");
					}
					else
					{
						i.putExtra("MenuType", "VehicleIcons");
					}
					startActivityForResult(i, 0);
				}

				// Rebinds every row from the fields. The text rows are reset to the values already
				// stored on each keystroke.
				mAdapter.notifyDataSetChanged();
			}
		});
	}

	private void populateAdapter()
	{
		mAdapter = new MyCustomAdapter(this);
		mAdapter.addFirstTextFieldItem();
		mAdapter.addSecondTextFieldItem();
		mAdapter.addIconItem();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		// requestCode and resultCode are ignored. Any non-null SelectedIcon left by the picker
		// replaces both the bitmap and its id, and a cancelled pick leaves both unchanged.
		if (AppConfiguration.SelectedIcon != null)
		{
			m_Icon = AppConfiguration.SelectedIcon;
			m_IconID = AppConfiguration.SelectedIconID;
			mAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		super.onCreateOptionsMenu(menu);

		MenuItem itemRefresh = menu.add(1, OK_MENU_ID, Menu.FIRST + 1, getResources().getString(R.string.OK));
		itemRefresh.setIcon(R.drawable.ok_32);
		itemRefresh.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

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
		// Cleared for every menu item, not only OK, so no stale picker result can be applied
		// later.
		AppConfiguration.SelectedIcon = null;

		switch (item.getItemId())
		{
		case OK_MENU_ID:
			// The network send runs off the UI thread. The worker reads the edit fields as they
			// are when it runs.
			m_ProcessThread = new Thread()
		    {
		    	@Override
				public void run()
		    	{
		    		String additionalInfo = "";
		    		if (m_IsEmployeeEdit)
		    		{
		    			additionalInfo = buildEmployeeEditAdditionalInfo(m_FirstName, m_LastName, m_IconID);
		    		}
		    		else
		    		{
		    			// A double concatenated with an empty string gives its Java text form, so
		    			// an odometer of 12345 is sent as "12345.0".
		    			additionalInfo = buildVehicleEditAdditionalInfo(m_VIN, m_Odometer + "", m_IconID);
		    		}
		    		// Server protocol 19 or later uses the UpdateEmployeeDetails2 entry type and
		    		// older protocols use UpdateEmployeeDetails, for vehicles as well as
		    		// employees.
		    		isSuccessfullySent = ServerUpdater.SendReport(
							AppConfiguration.ServerProtocol >= 19?
									ServerUpdater.eEntryType.UpdateEmployeeDetails2 : ServerUpdater.eEntryType.UpdateEmployeeDetails,
		    				additionalInfo,
		    				0,
		    				false,
		    				true,
		    				true);
		    		
		    		// The local Employee or Vehicle is updated only after the server call reports
		    		// success. A failed send leaves it untouched.
		    		if (isSuccessfullySent)
		    		{
		    			if (m_IsEmployeeEdit)
		    			{
		    				Employee emp = (Employee)AppConfiguration.SelectedMD.getAttachedObject();
		    				ObjectsParser.updateObjectDetails(m_FirstName, m_LastName, emp.getEmployeeGUID(), emp.getMobileAppUserType(), null, null, m_IconID);
		    			}
		    			else
		    			{
		    				Vehicle veh = (Vehicle)AppConfiguration.SelectedMD.getAttachedObject();
		    				ObjectsParser.updateObjectDetails(null, null, veh.getVehicleGUID(), 0, m_VIN, m_Odometer + "", m_IconID);
		    			}
		    		}
					
		    		// Posted even when sending failed, so the progress dialog is always dismissed.
		    		// The post runs only after this method returns on the main thread, which is
		    		// after m_ProgressDialog has been assigned below.
		    		m_Handler.post(m_UpdateUI);
		      }
		    };
		    m_ProcessThread.start();
			
			m_ProgressDialog = 
		    		 ProgressDialog.show(this, getResources().getString(R.string.PleaseWait), getResources().getString(R.string.SendingData), true);
			return true;
		}
		
		return super.onOptionsItemSelected(item);
	}
	
	private void updateUI()
	{
		// Assumes the progress dialog created in onOptionsItemSelected. The only post of
		// m_UpdateUI comes from the worker started there.
		m_ProgressDialog.dismiss();
		
		if (isSuccessfullySent)
			showSuccessfullySentDialog();
		else
			showConnectionFailedDialog();
	}
	
	/**
	 * Builds the XML fragment for an employee update from the edited names and icon id plus the
	 * stored GUID and mobile user type. The names are XML-escaped and the GUID is appended as it
	 * is.
	 */
	private String buildEmployeeEditAdditionalInfo(String firstName, String lastName, int objectImageID)
	{
		String parsedInfo = "";
		
		StringBuffer sb = new StringBuffer();
		String empGUID = ((Employee)AppConfiguration.SelectedMD.getAttachedObject()).getEmployeeGUID();
		int mobAppUserType = ((Employee)AppConfiguration.SelectedMD.getAttachedObject()).getMobileAppUserType();

		// Protocol 19 and above sends one combined Name, for example "Ann Lee". Older protocols
		// send FirstName and LastName separately. The values are XML-escaped before they are appended.
		if (AppConfiguration.ServerProtocol >= 19)
		{
			sb.append("<Name>");
			sb.append(String.format("%s %s", TextUtils.htmlEncode(firstName), TextUtils.htmlEncode(lastName)));
			sb.append("</Name>");
			sb.append("<ObjectImageID>");
			sb.append(objectImageID);
			sb.append("</ObjectImageID>");
			sb.append("<MobileAppUserType>");
			sb.append(mobAppUserType+"");
			sb.append("</MobileAppUserType>");
			sb.append("<Guid>");
			sb.append(empGUID);
			sb.append("</Guid>");
		}
		else
		{
			sb.append("<FirstName>");
			sb.append(TextUtils.htmlEncode(firstName));
			sb.append("</FirstName>");
			sb.append("<LastName>");
			sb.append(TextUtils.htmlEncode(lastName));
			sb.append("</LastName>");
			sb.append("<ObjectImageID>");
			sb.append(objectImageID);
			sb.append("</ObjectImageID>");
			sb.append("<MobileAppUserType>");
			sb.append(mobAppUserType+"");
			sb.append("</MobileAppUserType>");
			sb.append("<Guid>");
			sb.append(empGUID);
			sb.append("</Guid>");
		}
		
		parsedInfo = sb.toString();
		
		return parsedInfo;
	}
	
	/**
	 * Builds the vehicle XML fragment. For VIN "AB<1", icon 4 and odometer "150.0" it gives
	 * "<VIN>AB&lt;1</VIN><ObjectImageID>4</ObjectImageID><Odometer>150.0</Odometer><Guid>…</Guid>".
	 * Only the VIN is escaped.
	 */
	private String buildVehicleEditAdditionalInfo(String VIN, String odometer, int objectImageID)
	{
		String parsedInfo = "";
		
		StringBuffer sb = new StringBuffer();
		String vehGUID = ((Vehicle)AppConfiguration.SelectedMD.getAttachedObject()).getVehicleGUID();
		
		sb.append("<VIN>");
		sb.append(TextUtils.htmlEncode(VIN));
		sb.append("</VIN>");
		sb.append("<ObjectImageID>");
		sb.append(objectImageID);
		sb.append("</ObjectImageID>");
		sb.append("<Odometer>");
		sb.append(odometer);
		sb.append("</Odometer>");
		sb.append("<Guid>");
		sb.append(vehGUID);
		sb.append("</Guid>");		
		
		parsedInfo = sb.toString();
		
		return parsedInfo;
	}
	
	private void showSuccessfullySentDialog()
	{
		// Marks success before finishing, so a configuration change during finish still reports
		// the send as done.
		m_IsSuccessfullySentDialogDisplayed = true;
		int toastTextID = R.string.EntryWillBeSentSoon;
		// The toast says the entry will be sent later when offline mode is on, otherwise soon.
		if (AppConfiguration.IsOfflineMode)
		{
			toastTextID = R.string.EntryWillBeSentLater;
		}
		Toast.makeText(this, toastTextID, Toast.LENGTH_LONG).show();
		
		finish();
	}
	
	/**
	 * The OK button only closes the alert. The activity stays open with the edits intact, so the
	 * user can press OK in the menu again.
	 */
	private void showConnectionFailedDialog()
	{
		AlertDialog successfullySentAlert = new AlertDialog.Builder(this).create();
		successfullySentAlert.setTitle(getString(R.string.ConnectionFailed));
		successfullySentAlert.setIcon(R.drawable.close_64);
		successfullySentAlert.setButton(getString(R.string.OK), new DialogInterface.OnClickListener() 
	    {
	      public void onClick(DialogInterface dialog, int which) 
	      {            	  
	    	  
	      }
	    });
		successfullySentAlert.show();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Only the first back press of a key repeat asks for confirmation. Every key returns
		// false.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) 
		{
	        showAlertDialog(R.string.AttentionQuitWithoutSave);
	    }
		return false;
	}

	/**
	 * Confirmation before leaving: OK finishes the activity without sending, and Cancel only
	 * closes the alert.
	 */
	private void showAlertDialog(final int resID)
	{
		AlertDialog alertDialog = new AlertDialog.Builder(this).create();
		alertDialog.setTitle(getString(R.string.Attention));
		alertDialog.setMessage(getString(resID));
		alertDialog.setIcon(R.drawable.info);
		alertDialog.setButton(getString(R.string.OK), new DialogInterface.OnClickListener() 
	    {
	      public void onClick(DialogInterface dialog, int which) 
	      {            	  
	    	  finish();
	      }
	    });
		alertDialog.setButton2(getString(R.string.Cancel), new DialogInterface.OnClickListener() 
	    {
	      public void onClick(DialogInterface dialog, int which) 
	      {            	  
	    	  
	      }
	    });
		alertDialog.show();
	}
	
	/**
	 * State passed to the next instance on a configuration change. Only the success flag is kept,
	 * not the edited values.
	 */
	private class DataObject
	{
		public boolean isSuccessfullySentDialogDisplayed = false;
		
		public DataObject(boolean isSuccessfullySentDialogDisplayed)
		{
			this.isSuccessfullySentDialogDisplayed = isSuccessfullySentDialogDisplayed;
		}
	}
	
	@Override
	public Object onRetainCustomNonConfigurationInstance() 
	{
		// Records the current screen size and its centre in AppConfiguration before the instance
		// is replaced. For example, a 1080x1920 display gives a centre of (540, 960).
		DisplayMetrics md = new DisplayMetrics();
        this.getWindowManager().getDefaultDisplay().getMetrics(md);
        AppConfiguration.ScreenHeight = md.heightPixels; 
		AppConfiguration.ScreenWidth = md.widthPixels;
		AppConfiguration.ScreenCenterPoint = new Point(AppConfiguration.ScreenWidth / 2, AppConfiguration.ScreenHeight / 2);
		
		if (m_ProcessThread != null)
		{
			try
			{
				// Blocks the UI thread until any send in progress ends, so isSuccessfullySent is
				// final before it is copied into DataObject.
				m_ProcessThread.join();
			}
			catch (Exception e)
			{
			}
		}
		if (m_ProgressDialog != null)
		{
			if (m_ProgressDialog.isShowing())
			{
				m_ProgressDialog.dismiss();
			}
		}
		// A result not yet shown is dropped with this instance; a successful send still closes
		// the recreated instance.
		m_Handler.removeCallbacks(m_UpdateUI);
		// Counts a finished successful send even when its feedback was never shown, so the new
		// instance closes instead of allowing a resend.
		final DataObject mData = new DataObject(m_IsSuccessfullySentDialogDisplayed || isSuccessfullySent);
		
		return mData;
	}
	
	/**
	 * Fixed three-row list: first text field, second text field and icon. The stored items are
	 * placeholders, and all shown values come from the activity's fields.
	 */
	private class MyCustomAdapter extends BaseAdapter
	{
		private static final int ITEM_FirstTextField = 0;
		private static final int ITEM_SecondTextField = 1;
		private static final int ITEM_Icon = 2;
		
		private ArrayList<Object> mData = new ArrayList<Object>();
		private LayoutInflater mInflater;
		
		public MyCustomAdapter(Context context) 
		{
			// Uses the activity's own inflater service. The context argument is not read.
			mInflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
		
		public void addFirstTextFieldItem() 
		{
			mData.add(null);
			notifyDataSetChanged();
		}
		
		public void addSecondTextFieldItem() 
		{
			mData.add(null);
			notifyDataSetChanged();
		}
		
		public void addIconItem() 
		{
			mData.add(null);
			notifyDataSetChanged();
		}
		
		/**
		 * Returns one view type per row (3). Because of this, a recycled convertView always has
		 * the layout and listener of its own row.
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
	    	// The position is the view type, which matches the ITEM_ constants 0, 1 and 2.
	    	return position;
		}
	    
	    @Override
		public View getView(int position, View convertView, ViewGroup parent) 
	    {	    	
			View resultView = convertView;
	    	int itemViewType = getItemViewType(position);
	    	
	    	// Rows
	    	if (resultView == null)
	    	{
	    		switch (itemViewType)
	    		{	    		
	    		case ITEM_FirstTextField:
	    			resultView = mInflater.inflate(R.layout.employee_vehicle_edit_text_field, null);
	    			TextView textView = (TextView)resultView.findViewById(R.id.Label);
	    			EditText edit = (EditText)resultView.findViewById(R.id.Edit);
	    			
	    			if (m_IsEmployeeEdit)
	    			{
		    			textView.setText(getResources().getString(R.string.FirstName));
		    			// A listener is attached only when the row is inflated, so rebinding never
		    			// adds a second watcher to a reused view.
		    			edit.addTextChangedListener(new TextWatcher()
		    			{
		    				@Override
		    				public void onTextChanged(CharSequence s, int start, int before, int count)
		    				{
		    					m_FirstName = s.toString();
		    				}

		    				@Override
		    				public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

		    				@Override
		    				public void afterTextChanged(Editable s) {}
		    			});
	    			}
	    			else
	    			{
	    				textView.setText(getResources().getString(R.string.VIN));
	    				// The VIN is stored on each keystroke, as the employee names are.
	    				edit.addTextChangedListener(new TextWatcher()
	    				{
							@Override
							public void onTextChanged(CharSequence s, int start, int before, int count)
							{
								m_VIN = s.toString();
							}

							@Override
							public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

							@Override
							public void afterTextChanged(Editable s) {}
	    				});
	    			}
	    			break;
	    		case ITEM_SecondTextField:
	    			resultView = mInflater.inflate(R.layout.employee_vehicle_edit_text_field, null);
	    			textView = (TextView)resultView.findViewById(R.id.Label);
	    			edit = (EditText)resultView.findViewById(R.id.Edit);
	    			
	    			if (m_IsEmployeeEdit)
	    			{
		    			textView.setText(getResources().getString(R.string.LastName));
		    			edit.addTextChangedListener(new TextWatcher()
		    			{
		    				@Override
		    				public void onTextChanged(CharSequence s, int start, int before, int count)
		    				{
		    					m_LastName = s.toString();
		    				}

		    				@Override
		    				public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

		    				@Override
		    				public void afterTextChanged(Editable s) {}
		    			});
	    			}
	    			else
	    			{
	    				textView.setText(getResources().getString(R.string.Odometer));
	    				// Limits the keyboard to digits. The value is still parsed as a double,
	    				// and the shown text is the double form such as "150.0".
	    				edit.setInputType(InputType.TYPE_CLASS_NUMBER);
	    				edit.addTextChangedListener(new TextWatcher()
	    				{
							@Override
							public void onTextChanged(CharSequence s, int start, int before, int count)
							{
								try
								{
									m_Odometer = Double.parseDouble(s.toString());
								}
								catch (NumberFormatException e)
								{
									// Empty or invalid input keeps the previous odometer value
								}
							}

							@Override
							public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

							@Override
							public void afterTextChanged(Editable s) {}
	    				});
	    			}
	    			break;
	    		case ITEM_Icon:
					// The icon row layout follows the app's right-to-left setting.
					if (AppConfiguration.isRTL())
					{
						resultView = mInflater.inflate(R.layout.employee_vehicle_edit_icon_rtl, null);
					}else
					{
						resultView = mInflater.inflate(R.layout.employee_vehicle_edit_icon_ltr, null);
					}
	    			break;					    			    						
	    		}
	    	}
	    	
	    	// Set values
	    	switch (itemViewType)
    		{
	    	case ITEM_FirstTextField:
    			// setText fires the row's TextWatcher, which writes the same value back into the
    			// field it was read from.
    			EditText firstName = (EditText)resultView.findViewById(R.id.Edit);
    			if (m_IsEmployeeEdit)
    			{
    				firstName.setText(m_FirstName);
    			}
    			else
    			{
    				firstName.setText(m_VIN);
    			}
    			break;
	    	case ITEM_SecondTextField:
    			EditText lastName = (EditText)resultView.findViewById(R.id.Edit);
    			if (m_IsEmployeeEdit)
    			{
    				lastName.setText(m_LastName);
    			}
    			else
    			{
    				// Shows the odometer in double form, so 150 appears as "150.0". That text
    				// parses back to 150.0 when the watcher runs.
    				lastName.setText(m_Odometer + "");
    			}
    			break;
	    	case ITEM_Icon:
	    		ImageView iconImage = (ImageView)resultView.findViewById(R.id.icon_image);
	    		// Wraps the current bitmap in a new drawable on each bind, so a newly picked icon
	    		// shows after notifyDataSetChanged.
	    		iconImage.setImageDrawable(new BitmapDrawable(m_Icon));
	    		break;
    		}
			return resultView;
		}
	}
}
