package org.me.mirstrack;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.view.WindowManager;
import android.widget.Toast;
import org.me.mirstrack.Objects.ObjectsParser;
import org.me.mirstrack.Objects.Task;
import org.me.mirstrack.Objects.TaskToReport;
import org.me.mirstrack.Objects.WorkOrderType;

/**
 * One activity shows several views, chosen by the "ObjectType" extra ("WorkOrder",
 * "TaskForWorkOrder", "CustomerDetails"), and it opens new copies of itself for them.
 */
public class TableActivity extends AppCompatBaseActivity implements ActivityCompat.OnRequestPermissionsResultCallback {
	private ProgressDialog m_ProgressDialog = null;
	private Thread m_ProcessThread = null;
	private boolean isSuccessfullySent = false;
	private boolean m_IsSuccessfullySentDialogDisplayed = false;
			
	/*
	 * update the UI from worker thread via message queue
	 */
	final Handler m_Handler;
	final Runnable m_UpdateUICustomerDetails;
	
	final Runnable m_UpdateUIWorkOrder;
	
	private void showOTExtension(String _sCaption)
	{
		Intent I = new Intent();
		I.setComponent(new ComponentName("org.officecore.OTExtension",
		"org.officecore.OTExtension.MainActivity"));
		I.putExtra("ButtonTitle", _sCaption );
		I.putExtra( "EmployeeNumber", AppConfiguration.EmployeeNumber );
		I.putExtra( "TaskNumber", AppConfiguration.SelectedTask.getGUID() );
		I.putExtra( "CustomerName", AppConfiguration.SelectedTask.getCustomerName() );
		I.putExtra( "ContactName", AppConfiguration.SelectedTask.getContactName() );
		I.putExtra( "TimeWindows", AppConfiguration.SelectedTask.getTimeWindows() );
		
		I.putExtra( "Tel1", AppConfiguration.SelectedTask.getCoordinationPhone() );
		I.putExtra( "Tel2", AppConfiguration.SelectedTask.getCoordinationPhone2()  );

		I.putExtra( "Data1", AppConfiguration.SelectedTask.getData1());
    	I.putExtra( "Data2", AppConfiguration.SelectedTask.getData2() );
		I.putExtra( "Data3", AppConfiguration.SelectedTask.getData3() );
		I.putExtra( "Data4", AppConfiguration.SelectedTask.getData4() );
		I.putExtra( "Data5", AppConfiguration.SelectedTask.getData5() );
		I.putExtra( "Data6", AppConfiguration.SelectedTask.getData6() );
		I.putExtra( "Data7", AppConfiguration.SelectedTask.getData7() );
		I.putExtra( "Data8", AppConfiguration.SelectedTask.getData8() );
		I.putExtra( "Data9", AppConfiguration.SelectedTask.getData9() );
		I.putExtra( "Data10", AppConfiguration.SelectedTask.getData10() );
		I.putExtra( "Data11", AppConfiguration.SelectedTask.getData11() );
		I.putExtra( "Data12", AppConfiguration.SelectedTask.getData12() );
		I.putExtra( "Data13", AppConfiguration.SelectedTask.getData13() );
		I.putExtra( "Data14", AppConfiguration.SelectedTask.getData14() );
		I.putExtra( "Data15", AppConfiguration.SelectedTask.getData15() );
		I.putExtra( "Data16", AppConfiguration.SelectedTask.getData16() );
		I.putExtra( "Data17", AppConfiguration.SelectedTask.getData17() );
		I.putExtra( "Data18", AppConfiguration.SelectedTask.getData18() );
		I.putExtra( "Data19", AppConfiguration.SelectedTask.getData19() );
		I.putExtra( "Data20", AppConfiguration.SelectedTask.getData20() );
		I.putExtra( "Data21", AppConfiguration.SelectedTask.getData21() );
		I.putExtra( "Data22", AppConfiguration.SelectedTask.getData22() );
		I.putExtra( "Data23", AppConfiguration.SelectedTask.getData23() );
		I.putExtra( "Data24", AppConfiguration.SelectedTask.getData24() );
		I.putExtra( "Data25", AppConfiguration.SelectedTask.getData25() );
		I.putExtra( "Data26", AppConfiguration.SelectedTask.getData26() );
		I.putExtra( "Data27", AppConfiguration.SelectedTask.getData27() );
		I.putExtra( "Data28", AppConfiguration.SelectedTask.getData28() );
		I.putExtra( "Data29", AppConfiguration.SelectedTask.getData29() );
		I.putExtra( "Data30", AppConfiguration.SelectedTask.getData30() );
		
		// These repeat Data5, Data4, Data1 and Data3 under a second set of keys, so the receiver
		// gets the same four values twice. If the Data slots change meaning, keep both key sets in
		// step.
		I.putExtra( "BuyDate", AppConfiguration.SelectedTask.getData5() );
		I.putExtra( "SerialNumber", AppConfiguration.SelectedTask.getData4() );
		I.putExtra( "KodDegemFamily", AppConfiguration.SelectedTask.getData1() );
		I.putExtra( "KodDegem", AppConfiguration.SelectedTask.getData3() );
		
		// The result comes back through onActivityResult with request code 6.
		startActivityForResult( I,  6 );
	}
	
	
	/**
	 * ProgressDialog is deprecated.
	 */
	@SuppressWarnings("deprecation")
	private void showCustomerDetails()
	{
		// The lookup runs off the UI thread. SelectedPOI must be assigned before the post, because
		// the UI runnable reads it from there.
		m_ProcessThread = new Thread() {
			public void run() {
				AppConfiguration.SelectedPOI = AppConfiguration.DB.getPoiByGuidOrCustomerNum(AppConfiguration.SelectedTask.getCustomerPoiGuid());
				
				// operation is done, update the UI
				m_Handler.post(m_UpdateUICustomerDetails);
			}
		};
		m_ProcessThread.start();
		
		// The posted runnable dismisses this dialog, so m_ProgressDialog has to be assigned before
		// m_Handler runs that runnable.
		m_ProgressDialog = ProgressDialog.show(this,
				getResources().getString(R.string.PleaseWait),
				getResources().getString(R.string.LoadingData),
				true);
	}
	
	@SuppressWarnings("deprecation")
	private void showWorkOrder()
	{
		m_ProcessThread = new Thread() {
			public void run() {
				// If no work order is found, the type name is skipped and updateUIWorkOrder only
				// dismisses the dialog, with no message to the user.
				AppConfiguration.SelectedWorkOrder = AppConfiguration.DB.getWorkOrder(AppConfiguration.SelectedTask.getWorkOrderId());
				// update WorkOrder name field
				if (AppConfiguration.SelectedWorkOrder != null)
				{
					WorkOrderType Type = AppConfiguration.DB.getWorkOrderType(AppConfiguration.SelectedWorkOrder.getTypeGuid());
					if (Type != null)
						AppConfiguration.SelectedWorkOrder.setTypeName(Type.getName());
				}
				// operation is done, update the UI
				m_Handler.post(m_UpdateUIWorkOrder);
			}
		};
		m_ProcessThread.start();
		
		m_ProgressDialog = ProgressDialog.show(this,
				getResources().getString(R.string.PleaseWait),
				getResources().getString(R.string.LoadingData),
				true);
	}
	
	private void showWorkOrderForBid()
	{
		// This does nothing unless a work order was loaded earlier.
		if (AppConfiguration.SelectedWorkOrder != null)
		{
			Intent intent = new Intent(this, TableActivity.class);
			intent.putExtra("ObjectType", "WorkOrder");
			startActivity(intent);
		}
	}
	
	private void showTaskForWorkOrderForBid()
	{
		Intent intent = new Intent(this, TableActivity.class);
		intent.putExtra("ObjectType", "TaskForWorkOrder");
		startActivity(intent);
	}
	
	/**
	 * Builds four sibling elements with no single root. TemplateGUID and Info are always empty.
	 */
	private String CreateTaskXMLAdditionnalInfoStringToSend()
	{
		StringBuffer ReturnedXMLBuffer = new StringBuffer();
		ReturnedXMLBuffer.append("<TaskNum>").append(TaskToReport.TaskNum ).append("</TaskNum>");
		ReturnedXMLBuffer.append("<TaskGuid>").append(TaskToReport.TaskGuid).append("</TaskGuid>");
		ReturnedXMLBuffer.append("<TemplateGUID>").append("</TemplateGUID>");
		ReturnedXMLBuffer.append("<Info>").append("</Info>");
		
		return ( ReturnedXMLBuffer.toString() );
	}
	
	/**
	 * Runs on the UI thread after a send. It maps the reported entry type to the task's new status
	 * and then closes or reports failure.
	 */
	private void updateUI()
	{
		m_ProgressDialog.dismiss();

		if (isSuccessfullySent)
		{
			// finish this activity and return to the parent activity
			Task.eTaskStatus status = Task.eTaskStatus.None;
			
			switch (TaskToReport.EntryType)
			{
				case ConfirmTask:
					status = Task.eTaskStatus.Acknowledged;
					break;
				case TaskLoading:
					status = Task.eTaskStatus.Loading;
					break;
				case StartTask:
					status = Task.eTaskStatus.InProgress;
					break;
				case EnRouteToTask:
					status = Task.eTaskStatus.EnRoute;
					break;
				case Custom1:
					status = Task.eTaskStatus.Custom1;
					break;
				case Custom2:
					status = Task.eTaskStatus.Custom2;
					break;
				case Custom3:
					status = Task.eTaskStatus.Custom3;
					break;
				case Custom4:
					status = Task.eTaskStatus.Custom4;
					break;
				case ArrivedToTask:
					status = Task.eTaskStatus.Arrived;
					break;
				case TaskUnloading:
					status = Task.eTaskStatus.Unloading;
					break;
				case EndTask:
					// From protocol 13 on, ending a task suspends it. Older servers keep it in
					// progress.
					if (AppConfiguration.ServerProtocol >= 13)
						status = Task.eTaskStatus.Suspended;
					else
						status = Task.eTaskStatus.InProgress;
					break;
				case EndAndCloseTask:
				case CloseTask:
					status = Task.eTaskStatus.Closed;
					// Below protocol 18 a closed task is dropped locally and its number is
					// recorded. From 18 on, the DB status row is updated further down instead.
					if( AppConfiguration.ServerProtocol < 18 )
					{
						// add this task to completed list so we wont get it on next download
						AppConfiguration.CompletedTasks.add(TaskToReport.TaskNum);
						
						// remove task from tasks list
						ObjectsParser.removeTaskFromTasksList(TaskToReport.TaskNum);
					}
					break;
				case TaskNotDone:
					status = Task.eTaskStatus.NotDone;
					if( AppConfiguration.ServerProtocol < 18 )
					{
						// add this task to completed list so we wont get it on next download
						AppConfiguration.CompletedTasks.add(TaskToReport.TaskNum);
						// remove task from tasks list
						ObjectsParser.removeTaskFromTasksList(TaskToReport.TaskNum);
					}
					break;
				case DeclineTask:
					status = Task.eTaskStatus.Declined;
					break;
				default:
					break;
			}
			

			AppConfiguration.SelectedTask.setStatus(status);
			AppConfiguration.SelectedTask.setIcon(AppConfiguration.SelectedTask.getBitmapAccordingToStatus(status));
		
			// status might change and therefore task needs to be removed from the task list
			AppConfiguration.eDisplayInMobile DisplayMode = AppConfiguration.DisplayInMobileRules.get(status);
			if (DisplayMode == AppConfiguration.eDisplayInMobile.Hide || DisplayMode == AppConfiguration.eDisplayInMobile.Remove)
			{
				AppConfiguration.Tasks.remove(AppConfiguration.SelectedTask);
			}
			
			// From protocol 18 on, the new status is saved to the local DB.
			if (AppConfiguration.ServerProtocol >= 18 )
			{
				AppConfiguration.DB.updateTaskStatusRow( AppConfiguration.SelectedTask.getTaskGuid(),
				AppConfiguration.SelectedTask.getTaskStatusAsInt() );
			}
				
			// This is also reached when EntryType matched no case, and then the status is None.
			showSuccessfullySentDialog();
		}
		else
		{
			showConnectionFailedDialog();
		}
	}
	
	private void updateUICustomerDetails()
	{
		m_ProgressDialog.dismiss();
		if (AppConfiguration.SelectedPOI != null)
		{
			Intent intent = new Intent(this, TableActivity.class);
			intent.putExtra("ObjectType", "CustomerDetails");
			startActivity(intent);
		}
		else
		{
			showNoCustomersFound();
		}
	}
	
	private void updateUIWorkOrder()
	{
		m_ProgressDialog.dismiss();
		if (AppConfiguration.SelectedWorkOrder != null)
		{
			Intent intent = new Intent(this, TableActivity.class);
			intent.putExtra("ObjectType", "WorkOrder");
			startActivity(intent);
		}
	}
	
	private void updateUIAfterBidRequest()
	{
		m_ProgressDialog.dismiss();
		// The bid is marked pending only when the send succeeded, but the activity finishes with
		// RESULT_OK either way.
		if (isSuccessfullySent)
		{
			AppConfiguration.SelectedBid.setStatusToPending();
			AppConfiguration.DB.updateBidStatusRow(AppConfiguration.SelectedBid.getGuid(), AppConfiguration.SelectedBid.getStatusAsInt() );
		}
						
		// finish this activity and return to the parent activity
		setResult(RESULT_OK);
		finish();
	}
	
	private void updateUIAfterDownloadCatalog()
	{
		// Clearing this flag lets the screen sleep again once the download is done.
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON );
		m_ProgressDialog.dismiss();
		Toast.makeText(TableActivity.this,
					R.string.SuccessfullyRefreshed,
					Toast.LENGTH_LONG).show();
	}
	
	private void showSuccessfullySentDialog()
	{
		m_IsSuccessfullySentDialogDisplayed = true;

		Toast.makeText(TableActivity.this,
		(AppConfiguration.IsOfflineMode ? R.string.EntryWillBeSentLater : R.string.EntryWillBeSentSoon),
		Toast.LENGTH_LONG).show();
			
		// finish this activity and return to the parent activity
		Intent intent = new Intent();
		// Always set on success, whether or not the display rule removed the task from the list.
		intent.putExtra("NeedToRemoveSelectedTask",true);
		setResult(RESULT_OK, intent);
		finish();
	}
	
	private void showConnectionFailedDialog()
	{
		AlertDialog alert = new AlertDialog.Builder(TableActivity.this).create();
		alert.setTitle(getString(R.string.ConnectionFailed));

		// Extra-large screens get the 32 icon and smaller screens get the 64 icon.
		if (Utils.isXLargeScreen())
			alert.setIcon(R.drawable.close_32);
		else
			alert.setIcon(R.drawable.close_64);

		alert.setButton(getString(R.string.OK), 
		new DialogInterface.OnClickListener() {
			// The empty listener still closes the dialog, because AlertDialog buttons dismiss it
			// by default.
			public void onClick(DialogInterface dialog, int which) {
			}
		});
			
		alert.show();
	}
	
	private void showNoCustomersFound()
	{
		AlertDialog alert = new AlertDialog.Builder(TableActivity.this).create();
		alert.setTitle(getString(R.string.NoCustomersFound));

		if (Utils.isXLargeScreen())
			alert.setIcon(R.drawable.close_32);
		else
			alert.setIcon(R.drawable.close_64);

		alert.setButton(getString(R.string.OK), 
		new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			}
		});
			
		alert.show();
	}
	
	private void showCallFailedDialog()
	{
		AlertDialog alert = new AlertDialog.Builder(TableActivity.this).create();
		alert.setTitle(getString(R.string.CallFailed));

		// Always the 64 icon, with no screen-size check.
		alert.setIcon(R.drawable.close_64);

		alert.setButton(getString(R.string.OK), 
		new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			}
		});

		alert.show();
	}
}
