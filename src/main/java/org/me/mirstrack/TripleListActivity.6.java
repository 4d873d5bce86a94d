package org.me.mirstrack;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.device.ScanManager;
import android.net.Uri;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Date;
import org.me.mirstrack.EMDKSymbol.EMDKProxy;
import org.me.mirstrack.EMDKSymbol.EMDKScannerListener;
import org.me.mirstrack.NetworkConnection.ServerUpdater;
import org.me.mirstrack.Objects.CatalogItem;
import org.me.mirstrack.Objects.CatalogItemToSend;
import org.me.mirstrack.Objects.ICatalogCategoryItem;
import org.me.mirstrack.Objects.ObjectsParser;
import org.me.mirstrack.Objects.Task;
import org.me.mirstrack.Objects.TaskToReport;

/**
 * A single list screen whose content and behaviour depend on eListType. It also receives scanner
 * events and permission results.
 */
@SuppressWarnings({ "rawtypes", "unchecked" })
public class TripleListActivity extends AppCompatBaseActivity implements EMDKScannerListener,
		ActivityCompat.OnRequestPermissionsResultCallback
{
	private ListView _listView;
	private boolean isSuccessfullySent;
	private ArrayAdapter m_Adapter;
	private EMDKProxy m_EMDKProxy;
	private eListType m_ListType;
	private ProgressDialog m_ProgressDialog;
	private ScanManager m_ScanManager;
	final Handler m_Handler;
	final Runnable m_UpdateUI;
	// Set only when a progress dialog was shown, so the update methods know whether to dismiss it.
	private boolean m_DisplayWaitPopup;
	private EditText m_EditText;
	private boolean isScanning;
	private boolean m_IsSearchCatalogItem;
	// Read and cleared in updateUIAfterRefresh, so the scroll to the top happens once.
	private boolean m_ScrollToZeroPosition;
	private String m_PullTaskSearchStr;
	// Cleared when a pull-task lookup finishes and the scan is stopped.
	private boolean _scanBarcodeForPullTasks;

	private enum eListType
    {
    	MD, Tasks, CatalogItemsTasks, CatalogItemsOrders, PoisOrders, PoisAttendnace, PoisTaskAdd, PoisForm, PoisFormCustomer,
		PoisFormDistributionCenter, Catalog, Form, TasksOthers, PoisRouteOptimizationDeparturePOI, PoisRouteOptimizationArrivalPOI, POIs, TasksUnassigned, DynamicCatalogItem, ComboboxTask
	}
	
    // The format string takes the maximal radius first and the measured distance second, both as
    // doubles.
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
			   // Send goes back through checkLocationRequirementsAndSend instead of sending
			   // directly.
			   checkLocationRequirementsAndSend();
		   }
		});
		
		alertDialog.show();
    }
    
    private void showLocationAlertDialog(boolean hasDistanceValidation)
    {
    	AlertDialog alertDialog = new AlertDialog.Builder(this).create();
		alertDialog.setTitle(getString(R.string.Attention));
		// The message depends on whether the report has distance validation.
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
				   // Yes opens the system location settings. The report is not sent from here.
				   TripleListActivity.this.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
			   }
		});
		alertDialog.setButton2(getString(R.string.No), new DialogInterface.OnClickListener() 
		{
		   public void onClick(DialogInterface dialog, int which) 
		   {
			   // Declining location ends the flow with an explanation, and nothing is sent.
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
				   // Confirmation is the last step before the send thread starts.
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
				   // Yes sends the report without location data.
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
    
    private void sendTaskToServer()
    {
      	Thread thread = new Thread()
      	{
						@Override
						public void run()
						{
							// From protocol 12 on, the report is queued in the local outbox and
							// the sync service is started, so "successfully sent" here means
							// queued, not delivered. Older protocols send at once, and the flag
							// carries the server result.
							if (AppConfiguration.ServerProtocol>=12)
							{
								// Only entry types that have a busy-status rule change
								// AppConfiguration.BusyStatus; with no rule the current status is
								// kept.
								AppConfiguration.eBusyStatus busyStatus = AppConfiguration.BusyStatusRules.get(TaskToReport.EntryType);
								if (busyStatus!=null)
									AppConfiguration.BusyStatus=busyStatus;
								
								final String str = ServerUpdater.SDF.format(new Date());
							    // A null TaskNum is stored as an empty string in the outbox row.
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
							
							// The result goes back through m_Handler instead of touching the
							// dialogs and adapter from this background thread.
							m_Handler.post(m_UpdateUI);
						}
      	};
      	      	  	
		// The worker is started before the progress dialog exists. That works only while updateUI
		// runs through the posted runnable, after this method has set m_DisplayWaitPopup and
		// created m_ProgressDialog.
		thread.start(); 
		m_DisplayWaitPopup = true;
		m_ProgressDialog = ProgressDialog.show(this, getResources().getString(R.string.PleaseWait), 
						getResources().getString(R.string.SendingData), true);
    }
    
    // Builds a fragment with no root element; TemplateGUID and Info are always empty. For TaskNum
    // 17 and TaskGuid abc the result is
    // <TaskNum>17</TaskNum><TaskGuid>abc</TaskGuid><TemplateGUID></TemplateGUID><Info></Info>.
    private String CreateTaskXMLAdditionnalInfoStringToSend()
    {
    	StringBuffer sb = new StringBuffer();
    	sb.append("<TaskNum>").append(TaskToReport.TaskNum).append("</TaskNum>");
    	sb.append("<TaskGuid>").append(TaskToReport.TaskGuid).append("</TaskGuid>");
    	sb.append("<TemplateGUID>").append("</TemplateGUID>");
    	sb.append("<Info>").append("</Info>");
    	return sb.toString();
    }
    
    private void updateUI()
    {
    	// Only the dismiss is guarded by this flag; the switch below runs either way, whatever the
    	// indentation suggests.
    	if (m_DisplayWaitPopup)
			 		 m_ProgressDialog.dismiss();
			 		 
			 		 switch (m_ListType)
			 		 {
			 		 case Tasks:
			 			
			 			 if (isSuccessfullySent)
			 			 {
			 				Task.eTaskStatus newStatus = Task.eTaskStatus.None;
			 				// Entry types not listed here leave the status at None.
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
			 					// EndTask leaves the task Suspended from protocol 13 on, and
			 					// InProgress before that.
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
			 				// From protocol 18 on, the display rule for the new status decides
			 				// whether the task leaves AppConfiguration.Tasks. A status with no
			 				// rule keeps it. The new status is also written to the local DB.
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
			 				 // Of the entry types sent from this list, only ReassignTask changes
			 				 // it: the task is removed from the adapter.
			 				 switch (TaskToReport.EntryType)
			 				 {
			 				 case ReassignTask:
			 					m_Adapter.remove(AppConfiguration.SelectedTask);
			 					m_Adapter.notifyDataSetChanged();
			 					break;
			 				 }
			 			 }
			 			 break;
			 			// The selected task leaves the shared tasks list and the adapter. The
			 			// tasks list opens only when either flag check passes.
			 			case TasksUnassigned:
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

	private void showTasksList()
	{
		try {
			Intent intent = null;
			// TasksView_Type must be 0 to 3. Any other value leaves intent null, and the exception
			// from putExtra is caught, so no screen opens.
			switch(AppConfiguration.TasksView_Type)
			{
				case 0:
					intent = new Intent(TripleListActivity.this, TripleListActivity.class);
					break;
				case 1:
					intent = new Intent(TripleListActivity.this, TasksListGroupByCustomerActivity.class);
					intent.putExtra("GroupByType", "Customer");
					break;
				case 2:
					intent = new Intent(TripleListActivity.this, TasksListGroupByCustomerActivity.class);
					intent.putExtra("GroupByType", "Category");
					break;
				case 3:
					intent = new Intent(TripleListActivity.this, TasksListGroupByCustomerActivity.class);
					// Type 3 groups by the configured TaskViewGroupByData value instead of a fixed
					// key.
					intent.putExtra("GroupByType", AppConfiguration.TaskViewGroupByData);
					break;
			}
			intent.putExtra("ListType", "Tasks");
			startActivity(intent);
		}
		catch (Exception ex)
		{
		}
	}
    
    private void updateUIAfterRefresh()
    {
    	if (m_IsSearchCatalogItem)
    			setTitle(getResources().getString(R.string.CatalogItems));
    	if (m_DisplayWaitPopup)
		 {
			// Dismiss failures are ignored so the list still refreshes.
			try {
				m_ProgressDialog.dismiss();
			}
			catch (Exception e)
			{
			}
		 }
    	 // m_Adapter must be the adapter class that matches m_ListType, or these casts throw.
    	 switch (m_ListType)
		 {
		 case CatalogItemsTasks:
		 case CatalogItemsOrders:
		 case Catalog:
		 case Form:
		 case DynamicCatalogItem:
				((CatalogCategoriesItemsAdapter)m_Adapter).setItems(ObjectsParser.getCatalogCategoriesItems());
				((CatalogCategoriesItemsAdapter)m_Adapter).notifyDataSetChanged();
				
				// One-shot flag: the list scrolls to the top only on the first refresh after it is
				// set.
				if (m_ScrollToZeroPosition)
				{
					m_ScrollToZeroPosition = false;
					try{_listView.smoothScrollToPosition(0);} catch(Exception e) {}
				}
				
				// a search that found exactly one item opens it directly
				if (m_IsSearchCatalogItem)
				{
					ArrayList<ICatalogCategoryItem> items = ObjectsParser.getCatalogCategoriesItems();
					// The cast below assumes a single search hit is a CatalogItem. Zero hits or
					// several hits leave the list on screen.
					if (items.size() == 1)
					{
						boolean isAvailableForCustomers = false;
						// The fourth constructor argument is 1 only for CatalogItemsTasks and 0
						// for every other list type.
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

	private void updateUIAfterPullTaskFromServer()
	{
		try {
			m_ProgressDialog.dismiss();
		}
		catch (Exception e)
		{
		}

		// Whichever scanner is in use stops here, with EMDK checked first. Only the ScanManager
		// branch clears isScanning in this method.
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

		// No match shows a toast. One match filters the list and puts the search text in the box.
		// Several matches open the unassigned-tasks screen limited to assigning to this user.
		int numberOfTasks = ObjectsParser.getTasksList().size();

		if (numberOfTasks == 0)
		{
			Toast.makeText(TripleListActivity.this, String.format(getString(R.string.TaskXNotFound), m_PullTaskSearchStr), Toast.LENGTH_LONG).show();
		}
		else if (numberOfTasks == 1)
		{
			filterTasks(true);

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
    	// In offline mode the message says the entry will go out later, because sending is
    	// deferred.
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
}
