package org.me.mirstrack;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.me.mirstrack.Forms.Form;
import org.me.mirstrack.Forms.FormLink;
import org.me.mirstrack.Location.LocationMngr;
import org.me.mirstrack.Map.OCMapActivity;
import org.me.mirstrack.NetworkConnection.ServerUpdater;
import org.me.mirstrack.Objects.ObjectsParser;
import org.me.mirstrack.Objects.Task;
import org.me.mirstrack.Objects.TaskToReport;

/**
 * This screen lists one eObjectType and sends task reports, reassignments and bid requests. The
 * network work runs on worker threads and reports back through m_Handler.
 */
public class TableActivity extends AppCompatBaseActivity 
	implements ActivityCompat.OnRequestPermissionsResultCallback
{
	private boolean isSuccessfullySent;
	private eObjectType m_ObjectType;
	private ProgressDialog m_ProgressDialog;
	private Thread m_ProcessThread;
	
	final Handler m_Handler;
	
	final Runnable m_UpdateUIAfterBidRequest;
	
	final Runnable m_UpdateUI;
	
	/**
	 * This is the kind of data the screen shows. It selects the map layer, the catalog list type
	 * and the navigation target.
	 */
	public enum eObjectType
	{
		MD,
		Tasks,
		TasksOthers,
		GPSData,
		CatalogItemsTasks,
		CatalogItemsOrders,
		SelectedCatalogItemsTasks,
		SelectedCatalogItemsOrders,
		CustomerDetails,
		TaskAdditionalInfo,
		Catalog,
		TasksUnassigned,
		WorkOrder,
		BidInfo,
		TaskForWorkOrder
	}
	
	private void showReassignTaskQuestionDialog()
	{
		AlertDialog alertDialog = new AlertDialog.Builder(this).create();

		alertDialog.setTitle(getString(R.string.Attention));
		// The message shows the current TaskToReport number. OK queues or sends the reassignment
		// to this employee.
		alertDialog.setMessage(String.format(getString(R.string.ReassignTaskToMeQuestion), TaskToReport.TaskNum));   
		if(Utils.isXLargeScreen())
			alertDialog.setIcon(R.drawable.help_32);
		else
			alertDialog.setIcon(R.drawable.help);
		alertDialog.setButton(getString(R.string.OK), new DialogInterface.OnClickListener() 
		{
			public void onClick(DialogInterface dialog, int which) 
			{
				sendReassignTaskOnNewThread();
			}
		});
		
		alertDialog.setButton2(getString(R.string.Cancel), new DialogInterface.OnClickListener() 
		{
			public void onClick(DialogInterface dialog, int which) 
			{
				return;
			}
		});
		
		alertDialog.show();
	}
	
	private void sendReassignTaskOnNewThread()
	{
		Thread thread = new Thread() 
		{
			public void run() 
			{   
				// From protocol 12 the request is only queued in the outbox and handed to the sync
				// service. isSuccessfullySent then means "queued", not "delivered". Older
				// protocols send it synchronously on this thread.
				if(AppConfiguration.ServerProtocol >= 12)
				{
					String actualTransactionTime = ServerUpdater.SDF.format(new Date());
					// A null TaskNum is stored as an empty string in the outbox row.
					long id = AppConfiguration.DB.insertOutboxRow("", "", "", "", (TaskToReport.TaskNum != null ? TaskToReport.TaskNum : ""), actualTransactionTime, ServerUpdater.eEntryType.ReassignTask, AppConfiguration.EmployeeGuid);
					
					AppConfiguration.DB.updateOutboxRowToReady(CreateReassignTaskXMLToSend(), id);
					
					ServerUpdater.runSyncService();
					isSuccessfullySent = true;
				}
				else
				{
					isSuccessfullySent = ServerUpdater.SendReport(ServerUpdater.eEntryType.ReassignTask, 
																	CreateReassignTaskXMLToSend(),
																	0, true, false, true);
				}
								
				// The result is posted to m_Handler for m_UpdateUI instead of touching views from
				// this worker thread. isSuccessfullySent is written here and read there.
				m_Handler.post(m_UpdateUI);
			}
		};
		
		// The worker is started before the progress dialog is assigned. The UI update reaches
		// m_ProgressDialog only through the posted runnable.
		thread.start();
		
		m_ProgressDialog = ProgressDialog.show(this, getResources().getString(R.string.PleaseWait), getResources().getString(R.string.SendingData), true);
	}
	
	/**
	 * The payload is bare elements with no root. TaskNum and EmployeeGuid are appended as they
	 * are, with no escaping.
	 */
	private String CreateReassignTaskXMLToSend()
	{
		StringBuffer str = new StringBuffer();
		  
		str.append("<TaskNum>").append(TaskToReport.TaskNum).append("</TaskNum>");
		str.append("<NewEmployeeGuid>").append(AppConfiguration.EmployeeGuid).append("</NewEmployeeGuid>");
		
		
		return str.toString();
	}

	private boolean hasFormToDisplay(ServerUpdater.eEntryType eEntryType)
	{
		// Links are gathered from the most specific to the most general: entry type and category,
		// entry type only, category only, then neither. Duplicates are harmless because only
		// existence matters.
		ArrayList<FormLink> forms_links = AppConfiguration.DB.getFormsLinks(FormLink.eType.Task, 
												eEntryType, 
												TaskToReport.CategoryGuid);
		
		forms_links.addAll(AppConfiguration.DB.getFormsLinks(FormLink.eType.Task,
				eEntryType, null));
		
		forms_links.addAll(AppConfiguration.DB.getFormsLinks(FormLink.eType.Task,
				null,TaskToReport.CategoryGuid));
		
		forms_links.addAll(AppConfiguration.DB.getFormsLinks(FormLink.eType.Task,
				null, null));								
		
		Form form = null;
		
		// With no links at all the answer is false. Otherwise it is true as soon as one linked
		// form is found that is not pre-deleted.
		if(forms_links.size() > 0)
		{
			int i = 0;
			
			// Stop at the first linked form that is still available
			while ((form == null) && (i < forms_links.size())) 
			{	
				form = AppConfiguration.DB.getFormWithoutPreDeleted(forms_links.get(i).getFormGuid(), AppConfiguration.CheckPermission2(524288));
				
				i++;
			}
			
			if(form != null)
				return true;
		}
		
		return false;
	}
	
	private boolean isOtherTaskInProgress() 
	{
		ArrayList<Task> tasks;
		
		// From protocol 16 the in-memory task list is used. Older protocols reparse it through
		// ObjectsParser.
		if(AppConfiguration.ServerProtocol >= 16)
			tasks = AppConfiguration.Tasks;
		else
			tasks = ObjectsParser.getTasksList();
		
		for (Task task : tasks)
		{
			// The selected task is skipped by GUID, so SelectedTask must be non-null here. Both
			// InProgress and EnRoute count as active.
			if (!task.getGUID().equals(AppConfiguration.SelectedTask.getGUID()))
			{
				if (task.getStatus() == Task.eTaskStatus.InProgress || task.getStatus() == Task.eTaskStatus.EnRoute)
				{
					return true;
				}
			}
		}

		return false;
	}
	
	private void showCatalogItemsList() 
	{
		Intent intent = new Intent(this, TripleListActivity.class);
			
		// Only task catalog selection is narrowed to the selected task's category codes and
		// catalog numbers. If no task is selected, the list is left as already prepared.
		if (m_ObjectType.equals(eObjectType.SelectedCatalogItemsTasks))
		{
			if(AppConfiguration.SelectedTask != null)
			{
				ObjectsParser.setCatalogCategoriesItems(0,
															AppConfiguration.HasPrivateCatalog, 
															AppConfiguration.SelectedTask.getLimitCatalogCategoriesSelectionToCodes(), 
															AppConfiguration.SelectedTask.getLimitCatalogItemsSelectionToCatalogNumbers());
			}
			
			intent.putExtra("ListType","CatalogItemsTasks");
		}
		else if(m_ObjectType.equals(eObjectType.Catalog))
			intent.putExtra("ListType","Catalog");
		else
			intent.putExtra("ListType","CatalogItemsOrders");
		
		// Request code 5 identifies the catalog list result, as it does in
		// showLastSelectedCatalogItems.
		startActivityForResult(intent, 5);
	}
	
	private void showLastSelectedCatalogItems() 
	{
		// The last selection is loaded into the parser before the list opens. IsLastSelectedItems
		// tells the list to show it.
		ObjectsParser.setCatalogCategoriesItems(AppConfiguration.LastSelectedCatalogItems);
		
		Intent intent = new Intent(this, TripleListActivity.class);
		
		if(m_ObjectType.equals(eObjectType.SelectedCatalogItemsTasks))
			intent.putExtra("ListType","CatalogItemsTasks");
		else if(m_ObjectType.equals(eObjectType.Catalog))
			intent.putExtra("ListType","Catalog");
		else
			intent.putExtra("ListType","CatalogItemsOrders");
		
		intent.putExtra("IsLastSelectedItems",true);
		
		startActivityForResult(intent, 5);
	}
	
	private void showEditScreen() 
	{
		Intent intent = new Intent(this, EmployeeVehicleEditActivity.class);
		// Request code 2 is the employee and vehicle edit result.
		startActivityForResult(intent, 2);
	}

	private void sendTaskToServer() 
	{
		m_ProcessThread = new Thread() 
		{
			public void run() 
			{		
				// From protocol 12 the report goes into the outbox and isSuccessfullySent is set
				// to true without waiting for the server. Below 12, SendReport blocks this worker
				// thread until it returns a result.
				if(AppConfiguration.ServerProtocol >= 12)
				{
					String actualTransactionTime = ServerUpdater.SDF.format(new Date());
					long id = AppConfiguration.DB.insertOutboxRow(AppConfiguration.SelectedTask.getTaskGuid(), 
							"", "", "", (TaskToReport.TaskNum != null ? TaskToReport.TaskNum : ""), actualTransactionTime, TaskToReport.EntryType, AppConfiguration.EmployeeGuid);
					
					// BusyStatus changes only when a rule exists for this entry type. With no rule
					// the current status is kept. This happens only on the outbox path, not on the
					// synchronous path.
					AppConfiguration.eBusyStatus newStatus = AppConfiguration.BusyStatusRules.get(TaskToReport.EntryType);
					
					if(newStatus != null)
						AppConfiguration.BusyStatus = newStatus;
					
					// The three display rows are resolved now from the selected task's tokens and
					// stored with the outbox entry.
					AppConfiguration.DB.updateOutboxRowDisplayRows(CreateTaskXMLAdditionnalInfoStringToSend(), id,
							AppConfiguration.SelectedTask.getStringAccordingToToken(AppConfiguration.TaskEntryDisplayRow1),
							AppConfiguration.SelectedTask.getStringAccordingToToken(AppConfiguration.TaskEntryDisplayRow2),
							AppConfiguration.SelectedTask.getStringAccordingToToken(AppConfiguration.TaskEntryDisplayRow3));
					
					ServerUpdater.runSyncService();
					
					isSuccessfullySent = true;
				}
				else
				{
					isSuccessfullySent = ServerUpdater.SendReport(TaskToReport.EntryType,
																	CreateTaskXMLAdditionnalInfoStringToSend(),
																	0, true, false, true);
				}
								
				m_Handler.post(m_UpdateUI);
			}
		};
				
		m_ProcessThread.start();
		
		m_ProgressDialog = ProgressDialog.show(this, getResources().getString(R.string.PleaseWait), getResources().getString(R.string.SendingData), true);
	}
	
	private void showEmployeesList() 
	{
		// m_ProgressDialog must already have been shown by an earlier send, or this call fails on
		// null.
		m_ProgressDialog.dismiss();
		
		Intent intent = new Intent(this, SimpleListActivity.class);
		intent.putExtra("ObjectType","Employees");
		// Request code 8 is the employee selection result.
		startActivityForResult(intent, 8);
	}
	
	private void showOnMap() 
	{
		Intent intent = new Intent(this, OCMapActivity.class);
		
		switch(m_ObjectType)
		{
		case MD:
			intent.putExtra("LayerType","MD");
			break;
		case CustomerDetails:
			intent.putExtra("LayerType","POIs");
			break;
		case Tasks:
			intent.putExtra("LayerType","Tasks");
			break;
		default:
			break;
		
		}
		
		// Request code 1 is the map result.
		startActivityForResult(intent, 1);
	}
	
	
	
	private void showNavigationOnWaze() 
	{
		try
		{
			String uri = new String();
			
			switch(m_ObjectType)
			{
			case Tasks:
				uri = AppConfiguration.SelectedTask.getUriForWaze();
				break;
			case MD:				
				// Locale.US keeps '.' as the decimal separator so the URI parses on any device
				// locale. y is passed as latitude and x as longitude.
				uri = String.format(Locale.US,
														   "waze://?ll=%f,%f&z=10&navigate=yes",
														   AppConfiguration.SelectedMD.getLocation().y,
														   AppConfiguration.SelectedMD.getLocation().x);
				break;
			default:
				break;
			}
			
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
			startActivity(intent);
		}
		catch (Exception e) 
		{
			showDownloadWazeDialog();
		}
	}
	
	private void showDownloadWazeDialog()
	{
		AlertDialog alertDialog = new AlertDialog.Builder(this).create();

		alertDialog.setTitle(getString(R.string.YouHaveToDownloadWaze));
		if(Utils.isXLargeScreen())
			alertDialog.setIcon(R.drawable.close_32);
		else
			alertDialog.setIcon(R.drawable.close_64);
		alertDialog.setButton(getString(R.string.OK), new DialogInterface.OnClickListener() 
		{
			public void onClick(DialogInterface dialog, int which) 
			{
				Intent intent = new Intent(Intent.ACTION_VIEW).setData(Uri.parse("market://details?id=com.waze"));
				startActivity(intent);
			}
		});
		
		alertDialog.setButton2(getString(R.string.Cancel), new DialogInterface.OnClickListener() 
		{
			public void onClick(DialogInterface dialog, int which) 
			{
				return;
			}
		});
		
		alertDialog.show();
	}
	
	private void showDownloadWhatsappDialog()
	{
		AlertDialog alertDialog = new AlertDialog.Builder(this).create();

		alertDialog.setTitle(getString(R.string.Attention));
		alertDialog.setMessage(getString(R.string.YouHaveToDownloadWhatsApp));
		if(Utils.isXLargeScreen())
			alertDialog.setIcon(R.drawable.close_32);
		else
			alertDialog.setIcon(R.drawable.close_64);
		alertDialog.setButton(getString(R.string.OK), new DialogInterface.OnClickListener() 
		{
			public void onClick(DialogInterface dialog, int which) 
			{
				Intent intent = new Intent(Intent.ACTION_VIEW).setData(Uri.parse("market://details?id=com.whatsapp"));
				startActivity(intent);
			}
		});
		
		alertDialog.setButton2(getString(R.string.Cancel), new DialogInterface.OnClickListener() 
		{
			public void onClick(DialogInterface dialog, int which) 
			{
				return;
			}
		});
		
		alertDialog.show();
	}
	
	private void showTaskAdditionalInfo(String xmlXPath)
	{
		// The path and position are cleared before needToDisplayCommandsList is evaluated. They
		// are then set to the new path with position 1. A nested TableActivity or the command list
		// reads these globals.
		AppConfiguration.AdditionalInfoXMLXPath = "";
		AppConfiguration.AdditionalInfoXMLXPathPosition = 0;
		
		boolean needToDisplayCommandList = Utils.needToDisplayCommandsList(xmlXPath);

		AppConfiguration.AdditionalInfoXMLXPath = xmlXPath;
		AppConfiguration.AdditionalInfoXMLXPathPosition++;

		if(needToDisplayCommandList)
		{
			Intent intent = new Intent(TableActivity.this, SimpleListActivity.class);
	        intent.putExtra("ObjectType","AdditionalInfoXMLCommands");
	        intent.putExtra("CommandTitle", xmlXPath);
	        startActivity(intent);
		}
		else
		{
			Intent intent = new Intent(TableActivity.this, TableActivity.class);
			intent.putExtra("ObjectType","TaskAdditionalInfo");
			intent.putExtra("CommandTitle", xmlXPath);
			startActivity(intent);
		}
	}
	
	private void checkLocationRequirementsAndSend()
	{
		// Check 256 makes a location mandatory. If location is disabled or has no fix, the send is
		// blocked. This branch never shows the SendTaskWarn confirmation.
		if(AppConfiguration.CheckPermission2(256))
		{
			if(LocationMngr.isLocationEnabled()) // GPS module is enabled
			{
				if(!LocationMngr.hasLocation())
					showLocationAlertDialog(false);
				else
					sendTaskToServer();	
			}
			else
			{
				showLocationNeedsToBeEnabledAlertDialog();
			}
		}
		else if(AppConfiguration.CheckPermission2(16777216)
							&& (!LocationMngr.isLocationEnabled() || !LocationMngr.hasLocation()))
		{
			showNoLocationWarningAlertDialog();
		}
		else
		{
			// With no location rule in force, the optional confirmation depends on SendTaskWarn
			// alone.
			if(AppConfiguration.SendTaskWarn)
				showAreYouSureYouWantToSendTheReportAlertDialog();
			else
				sendTaskToServer();		
		}
	}
	
	private void showLocationAlertDialog(boolean isTaskHasNoLocation)
	{
		AlertDialog alertDialog = new AlertDialog.Builder(this).create();

		alertDialog.setTitle(getString(R.string.Attention));   
		alertDialog.setMessage(getString(isTaskHasNoLocation ? R.string.TaskHasNoLocation : R.string.NoLocation));
		if(Utils.isXLargeScreen())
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
		if(Utils.isXLargeScreen())
			alertDialog.setIcon(R.drawable.help_32);
		else
			alertDialog.setIcon(R.drawable.help);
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
		if(Utils.isXLargeScreen())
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
		if(Utils.isXLargeScreen())
			alertDialog.setIcon(R.drawable.help_32);
		else
			alertDialog.setIcon(R.drawable.help);
		alertDialog.setButton(getString(R.string.Yes), new DialogInterface.OnClickListener() 
		{
		  public void onClick(DialogInterface dialog, int which) 
		  {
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
		if(Utils.isXLargeScreen())
			alertDialog.setIcon(R.drawable.help_32);
		else
			alertDialog.setIcon(R.drawable.help);
		alertDialog.setButton(getString(R.string.Yes), new DialogInterface.OnClickListener() 
		{
			public void onClick(DialogInterface dialog, int which) 
			{
				sendTaskToServer();
			}
		});
		
		alertDialog.setButton2(getString(R.string.No), new DialogInterface.OnClickListener() 
		{
			public void onClick(DialogInterface dialog, int which) 
			{
				return;
			}
		});
		
		alertDialog.show();
	}
	
	private void showDistanceAlertDialog(double validLocationRadius, double distance)
	{
		AlertDialog alertDialog = new AlertDialog.Builder(this).create();
		
		alertDialog.setTitle(R.string.Attention);
		alertDialog.setMessage(String.format(getString(R.string.MaximalRadiusIsXAndYourDistanceIsY), validLocationRadius, distance));
		if(Utils.isXLargeScreen())
			alertDialog.setIcon(R.drawable.info_32);
		else
			alertDialog.setIcon(R.drawable.info);	
		
		// The only button is OK, so this dialog blocks sending when outside the radius.
		alertDialog.setButton(getString(R.string.OK), new DialogInterface.OnClickListener() 
		{
			public void onClick(DialogInterface dialog, int which) 
			{
				return;
			}
		});
		
		alertDialog.show();
	}
	
	private void showDistanceWarningAlertDialog(double validLocationRadius, double distance)
	{
		AlertDialog alertDialog = new AlertDialog.Builder(this).create();
		
		alertDialog.setTitle(R.string.Attention);
		alertDialog.setMessage(String.format(getString(R.string.MaximalRadiusIsXAndYourDistanceIsY), validLocationRadius, distance));
		if(Utils.isXLargeScreen())
			alertDialog.setIcon(R.drawable.info_32);
		else
			alertDialog.setIcon(R.drawable.info);	
		
		alertDialog.setButton(getString(R.string.Cancel), new DialogInterface.OnClickListener() 
		{
			public void onClick(DialogInterface dialog, int which) 
			{
				return;
			}
		});
		
		// Here the first button cancels and the second sends. Sending reruns the full location
		// checks rather than sending directly.
		alertDialog.setButton2(getString(R.string.Send), new DialogInterface.OnClickListener() 
		{
			public void onClick(DialogInterface dialog, int which) 
			{
				checkLocationRequirementsAndSend();
			}
		});
		
		alertDialog.show();
	}
	
	private void showFormIsRequiredAlertDialog()
	{
		AlertDialog alertDialog = new AlertDialog.Builder(this).create();

		alertDialog.setTitle(getString(R.string.Attention));   
		alertDialog.setMessage(getString(R.string.FormIsRequiredPleaseRefresh));
		if(Utils.isXLargeScreen())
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
	 * Bid requests always use synchronous SendReport whatever the protocol. additionalStringToSend
	 * is wrapped as the BidGuid element.
	 */
	private void sendBidRequestNewThread(final ServerUpdater.eEntryType eType, final String additionalStringToSend)
	{
		Thread thread = new Thread() 
		{
			public void run() 
			{
				isSuccessfullySent = ServerUpdater.SendReport(eType, 
																String.format("<BidGuid>%s</BidGuid>", additionalStringToSend), 
																0, true, false, true);
								
				// Bid results go to their own runnable, not to m_UpdateUI.
				m_Handler.post(m_UpdateUIAfterBidRequest);
			}
		};
		
		thread.start();
		
		m_ProgressDialog = ProgressDialog.show(this, getResources().getString(R.string.PleaseWait), getResources().getString(R.string.SendingData), true);
	}
}
