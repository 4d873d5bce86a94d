package org.me.mirstrack;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.util.Log;

import java.util.ArrayList;
import java.util.Date;
import org.me.mirstrack.EMDKSymbol.EMDKScannerListener;
import org.me.mirstrack.Forms.Form;
import org.me.mirstrack.Forms.FormLink;
import org.me.mirstrack.Location.LocationMngr;
import org.me.mirstrack.NetworkConnection.ServerUpdater;
import org.me.mirstrack.Objects.ObjectsParser;
import org.me.mirstrack.Objects.Task;
import org.me.mirstrack.Objects.TaskToReport;

/**
 * Activity for the task list that builds each task's allowed command numbers from status, server
 * protocol and permission bits. It sends reassign and acknowledge reports and launches helper
 * activities.
 */
public class TripleListActivity extends AppCompatBaseActivity implements
		EMDKScannerListener, ActivityCompat.OnRequestPermissionsResultCallback
{
	private ProgressDialog m_ProgressDialog;
	private boolean isSuccessfullySent;
	final Handler m_Handler;
	final Runnable m_UpdateUI;
	final Runnable m_UpdateUIAfterPullTaskFromServer;


	// Display an AlertDialog for reassign task to the current user
	private void showReassignTaskQuestionDialog()
	{
		AlertDialog alertDialog2 = new AlertDialog.Builder(
				TripleListActivity.this).create();
		alertDialog2.setTitle(getString(R.string.Attention));
		alertDialog2.setMessage(String.format(
				getString(R.string.ReassignTaskToMeQuestion),
				TaskToReport.TaskNum));
		if (Utils.isXLargeScreen())
			alertDialog2.setIcon(R.drawable.help_32);
		else
			alertDialog2.setIcon(R.drawable.help);
		alertDialog2.setButton(getString(R.string.OK),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						sendReassignTaskOnNewThread(false);
					}
				});
		alertDialog2.setButton2(getString(R.string.Cancel),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
					}
				});

		alertDialog2.show();
	}

	private void sendReassignTaskOnNewThread(final boolean isAfterPullTask)
	{
		Thread thread = new Thread()
		{
			public void run()
			{
				// From protocol 12 the row is inserted first so that its id can be used to attach
				// the XML and mark it ready. The sync service sends it later, so
				// isSuccessfullySent only means queued.
				if (AppConfiguration.ServerProtocol >= 12)
				{
					String str = null;

					String curDate = ServerUpdater.SDF.format(new Date());
					long status = AppConfiguration.DB.insertOutboxRow(
							"", "", "", "",
							(TaskToReport.TaskNum == null ? "" : TaskToReport.TaskNum),
							curDate,
							ServerUpdater.eEntryType.ReassignTask,
							AppConfiguration.EmployeeGuid);

					str = CreateReassignTaskXMLToSend();

					AppConfiguration.DB.updateOutboxRowToReady(str, status);

					// run the sync service to handle the server communication
					ServerUpdater.runSyncService();
					isSuccessfullySent = true;

				} else
				{
					// Older protocols send synchronously on this worker thread and report the real
					// result.
					isSuccessfullySent = ServerUpdater.SendReport(
							ServerUpdater.eEntryType.ReassignTask,
							CreateReassignTaskXMLToSend(), 0, true, false, true);
				}

				// After the network action is done, we will post a message to
				// the main thread to make appropriate changes.
				m_Handler.post((isAfterPullTask ? m_UpdateUIAfterPullTaskFromServer
						: m_UpdateUI));

			}
		};
		thread.start();

		// Opens a new progress dialog only when none is showing, so repeated sends share one
		// dialog.
		if (m_ProgressDialog == null || !m_ProgressDialog.isShowing())
		{
			// Open the progress dialog.
			try
			{
				m_ProgressDialog = ProgressDialog.show(TripleListActivity.this,
						getResources().getString(R.string.PleaseWait),
						getResources().getString(R.string.SendingData), true);
			} catch (Exception ex)
			{
				// A failure to show the dialog is only logged; the send thread has already
				// started.
				Log.e("Reassign!!!", ex.toString());
			}
		}

	}

	private String CreateReassignTaskXMLToSend()
	{
		// StringBuffer.append writes a null TaskNum or EmployeeGuid as the text "null". The outbox
		// row above stores "" for a null TaskNum instead.
		StringBuffer sb = new StringBuffer();
		sb.append("<TaskNum>");
		sb.append(TaskToReport.TaskNum);
		sb.append("</TaskNum>");
		sb.append("<NewEmployeeGuid>");
		sb.append(AppConfiguration.EmployeeGuid);
		sb.append("</NewEmployeeGuid>");

		return sb.toString();
	}

	private void checkLocationRequirementsAndSend()
	{
		// Permission 256 blocks sending until location is enabled and a fix exists. Permission
		// 16777216 only warns, and only when the first is not granted.
		if (AppConfiguration.CheckPermission2(256))
		{
			if (LocationMngr.isLocationEnabled())
			{
				if (!LocationMngr.hasLocation())
					showLocationAlertDialog(false);
				else
					sendTaskToServer();
			} else
				showLocationNeedsToBeEnabledAlertDialog();
		} else if (AppConfiguration
				.CheckPermission2(16777216)
				&& (!LocationMngr.isLocationEnabled() || !LocationMngr
						.hasLocation()))
		{
			// Ask the user "Are You Sure Sending.." (if no location)
			showNoLocationWarningAlertDialog();
		} else if (AppConfiguration.SendTaskWarn)
			showAreYouSureYouWantToSendTheReportAlertDialog();
		else
			sendTaskToServer();
	}

	private ArrayList<Integer> getValidCommands(Task selectedTask)
	{
		ArrayList<Integer> validCommands = new ArrayList<>();

		// With this permission, only the first entry of AppConfiguration.Tasks gets commands.
		// Every other task gets an empty list. Tasks must hold at least one entry here.
		if (AppConfiguration.CheckPermission3(128)
				&& AppConfiguration.Tasks != null)
		{
			if (!AppConfiguration.Tasks.get(0).getTaskGuid().equals(selectedTask.getTaskGuid()))
				return validCommands;
		}

		fillWithValidCommands(selectedTask, validCommands);

		removeCommandsAccordingToPermissions(validCommands);

		// Trimming runs after the permission filter, so the command kept is the first allowed one
		// in status order. The close and not-done commands are added afterwards, so they survive
		// the trim.
		if (AppConfiguration.CheckPermission2(8))
		{
			removeAllCommandsExceptFirst(validCommands);
		}


		// On protocols below 13 this can clear the list and rebuild it for an InProgress task,
		// discarding what the trim kept.
		addCloseAndNotDoneCommands(selectedTask, validCommands);

		if (selectedTask.getCategoryCode() != null)
		{
			boolean isFromCategoryCode = false;
			isFromCategoryCode = selectedTask.getCategoryCode().equals("OTIS_911");
			isFromCategoryCode |= selectedTask.getCategoryCode().equals("OTIS_190");

			isFromCategoryCode |= (selectedTask.getCategoryCode().equals("OTIS_193"));
			// Runs after addCloseAndNotDoneCommands, so command 11 added there is removed again
			// for these category codes.
			if (isFromCategoryCode)
			{
				validCommands.remove(Integer.valueOf(7));
				validCommands.remove(Integer.valueOf(11));
			}
		}


		return validCommands;

	}

	private void fillWithValidCommands(Task selectedTask, ArrayList<Integer> validCommands)
	{
		if (AppConfiguration.ServerProtocol >= 13)
		{
			if (AppConfiguration
					.CheckPermission2(8))
			{
				// Each status falls through to the commands of the following statuses
				switch (selectedTask.getStatus())
				{
					case NewTask:
					case SMSSent:
						validCommands.add(2);
					case Acknowledged:
					case Suspended:
						validCommands.add(3);
					case Loading:
						validCommands.add(4);
					case EnRoute:
						validCommands.add(5);
					case Arrived:
						validCommands.add(6);
					case InProgress:
						validCommands.add(8);
					case Unloading:
						validCommands
								.add(7);
						validCommands.add(10);
						validCommands
								.add(13);
						validCommands
								.add(14);
						validCommands
								.add(15);
						validCommands
								.add(16);
						break;
				}
			} else
			{
				// Add All commands
				switch (selectedTask.getStatus())
				{
					case NewTask:
					case SMSSent:
						validCommands.add(2);

				}

				validCommands.add(3);
				validCommands.add(4);
				validCommands.add(5);
				validCommands.add(6);
				validCommands.add(8);
				validCommands.add(7);
				validCommands.add(10);
				validCommands.add(13);
				validCommands.add(14);
				validCommands.add(15);
				validCommands.add(16);
			}

			// Not available while the task is Suspended
			if (selectedTask.getStatus().equals(
					Task.eTaskStatus.Suspended))
			{
				validCommands.remove(Integer.valueOf(7));
				validCommands.remove(Integer.valueOf(10));
			}

		} else if (AppConfiguration
				.CheckPermission2(8))
		{
			switch (selectedTask.getStatus())
			{
				case NewTask:
				case SMSSent:
					validCommands.add(2);
				case Acknowledged:
					validCommands.add(6);
				case InProgress:
					validCommands.add(7);
					validCommands.add(10);
					break;
			}
		} else
		{
			switch (selectedTask.getStatus())
			{
				case NewTask:
				case SMSSent:
					validCommands.add(2);
			}
			validCommands.add(6);
			validCommands.add(7);
			validCommands.add(10);
		}

	}

	private void removeCommandsAccordingToPermissions(
			ArrayList<Integer> validCommands)
	{
		// Each command is dropped when its permission bit is missing. remove(Integer) removes the
		// first matching value and does nothing if the value is absent.
		if (!AppConfiguration.CheckPermission(8))
			validCommands.remove(Integer
					.valueOf(2));

		if (!AppConfiguration
				.CheckPermission3(32))
			validCommands.remove(Integer
					.valueOf(3));

		if (!AppConfiguration
				.CheckPermission2(1073741824))
			validCommands.remove(Integer
					.valueOf(4));

		if (!AppConfiguration
				.CheckPermission4(8388608L))
			validCommands.remove(Integer
					.valueOf(13));

		if (!AppConfiguration
				.CheckPermission4(16777216L))
			validCommands.remove(Integer
					.valueOf(14));

		if (!AppConfiguration
				.CheckPermission4(67108864L))
			validCommands.remove(Integer
					.valueOf(15));

		if (!AppConfiguration
				.CheckPermission4(134217728L))
			validCommands.remove(Integer
					.valueOf(16));

		if (!AppConfiguration
				.CheckPermission3(2097152))
			validCommands.remove(Integer
					.valueOf(5));

		if (!AppConfiguration
				.CheckPermission(16))
			validCommands.remove(Integer
					.valueOf(6));

		if (!AppConfiguration
				.CheckPermission3(64))
			validCommands.remove(Integer
					.valueOf(8));

		if (!AppConfiguration
				.CheckPermission(32))
			validCommands.remove(Integer
					.valueOf(7));

		if (!AppConfiguration
				.CheckPermission(64))
			validCommands.remove(Integer
					.valueOf(10));

		if (AppConfiguration
				.CheckPermission2(16))
		{
			// While another task is InProgress or EnRoute, all status-changing commands are
			// removed. Only 2 is left among the numbers handled in this method.
			if (isOtherTaskInProgress())
			{
				validCommands.remove(Integer
						.valueOf(3));
				validCommands.remove(Integer
						.valueOf(4));
				validCommands.remove(Integer
						.valueOf(13));
				validCommands.remove(Integer
						.valueOf(14));
				validCommands.remove(Integer
						.valueOf(15));
				validCommands.remove(Integer
						.valueOf(16));
				validCommands.remove(Integer
						.valueOf(5));
				validCommands.remove(Integer
						.valueOf(6));
				validCommands.remove(Integer
						.valueOf(8));
				validCommands.remove(Integer
						.valueOf(7));
				validCommands.remove(Integer
						.valueOf(10));
			}
		}

	}

	private void removeAllCommandsExceptFirst(ArrayList<Integer> validCommands)
	{
		// Counts down to index 1, so only index 0 is kept. An empty or one-item list is left as it
		// is. remove(int) removes by position here, unlike the remove(Integer) calls elsewhere,
		// which remove by value.
		for (int icount = validCommands.size() - 1; icount > 0; icount--)
		{
			validCommands.remove(icount);
		}
	}

	private void addCloseAndNotDoneCommands(Task selectedTask,
			ArrayList<Integer> validCommands)
	{


		if (AppConfiguration.ServerProtocol >= 13)
		{
			if (selectedTask.getStatus().equals(
					Task.eTaskStatus.Suspended)
					|| selectedTask.getStatus().equals(
					Task.eTaskStatus.InProgress))
			{
				if (AppConfiguration
						.CheckPermission(64))
				{
					// 10 is added even if the other-task rule removed it, unless that rule is in
					// force and another task is active. The contains check keeps it from being
					// listed twice.
					if (!isOtherTaskInProgress()
							|| !AppConfiguration.CheckPermission2(16))
					{
						if (!validCommands
								.contains(10))
							validCommands
									.add(10);
					}
				}
			}

		} else
		{
			if (selectedTask.getStatus().equals(
					Task.eTaskStatus.InProgress))
			{
				// Older protocols replace the whole list for an InProgress task, keeping only the
				// commands whose basic permission is granted.
				validCommands.clear();

				if (AppConfiguration
						.CheckPermission(16))
					validCommands.add(6);
				if (AppConfiguration
						.CheckPermission(32))
					validCommands
							.add(7);
				if (AppConfiguration
						.CheckPermission(64))
					validCommands
							.add(10);

			}

		}

		// 11 is offered only next to 7, so it also depends on whatever permission kept 7.
		if (AppConfiguration.ShowEndAndCloseTask
				&& validCommands.contains(7))
			if (AppConfiguration
					.CheckPermission(64))
				validCommands.add(11);

		if (AppConfiguration
				.CheckPermission(128))
		{
			validCommands.add(12);
		}

		if (AppConfiguration
				.CheckPermission3(262144))
		{
			validCommands.add(17);
		}

		if (AppConfiguration
				.CheckPermission4(1L))
		{
			validCommands.add(9);
		}
	}

	private boolean hasFormToDisplay(ServerUpdater.eEntryType formFillType)
	{
		boolean res = false;

		// Links are gathered from most to least specific: type and category, type only, category
		// only, then neither.
		ArrayList<FormLink> formsLinks = AppConfiguration.DB.getFormsLinks(
				FormLink.eType.Task, formFillType,
				TaskToReport.CategoryGuid);

		formsLinks.addAll(AppConfiguration.DB.getFormsLinks(
				FormLink.eType.Task, formFillType, null));

		formsLinks.addAll(AppConfiguration.DB.getFormsLinks(
				FormLink.eType.Task, null, TaskToReport.CategoryGuid));

		formsLinks.addAll(AppConfiguration.DB.getFormsLinks(
				FormLink.eType.Task, null, null));

		if (formsLinks.size() > 0)
		{

			boolean showPreDeletedForms = AppConfiguration.CheckPermission2(524288);

			// Stop at the first link that has a form
			Form form = null;
			// Stops at the first link whose form is returned. If no links or no forms are found,
			// the result is false.
			for (int i = 0; form == null && i < formsLinks.size(); i++)
			{
				form = AppConfiguration.DB.getFormWithoutPreDeleted(formsLinks.get(i).getFormGuid(), showPreDeletedForms);
			}

			if (form != null)
			{
				res = true;
			} else
			{
				res = false;
			}

		}

		return res;
	}



	private boolean isFormsHasCategories()
	{
		boolean res = false;

		ArrayList<Form> forms = null;

		ArrayList<FormLink> formsLinks = new ArrayList<>();

		formsLinks.addAll(AppConfiguration.DB.getFormsLinks(
				FormLink.eType.Task,
				ServerUpdater.eEntryType.TaskFormFill, null));

		formsLinks.addAll(AppConfiguration.DB.getFormsLinks(
				FormLink.eType.Task, null, null));

		if (formsLinks.size() > 0)
		{
			boolean showPreDeletedForms = AppConfiguration.CheckPermission2(524288);

			for (int i = 0; i < formsLinks.size(); i++)
			{
				// Returns true as soon as any form carries a category GUID. If there are no links,
				// the result is false.
				forms = AppConfiguration.DB.getFormsWithoutPreDeletedAsArray(formsLinks, showPreDeletedForms);

				for (Form f : forms)
				{
					if (f.getCategoryGuid() != null)
					{
						return true;
					}
				}
			}
		}

		return res;
	}

	private void showDownloadZXINGBarcodeScannerDialog()
	{
		AlertDialog alert = new AlertDialog.Builder(TripleListActivity.this)
				.create();
		alert.setMessage(getString(R.string.PleaseDownloadZXINGBarcodeScanner));
		if (Utils.isXLargeScreen())
			alert.setIcon(R.drawable.close_32);
		else
			alert.setIcon(R.drawable.close_64);

		alert.setButton(getString(R.string.OK),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						// Opens the store page for the scanner through a market: URI. This also
						// throws if no app on the device handles that scheme.
						Intent intent = new Intent(Intent.ACTION_VIEW)
								.setData(Uri
										.parse("market://details?id=com.google.zxing.client.android"));
						startActivity(intent);

					}
				});

		alert.setButton2(getString(R.string.Cancel),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
					}
				});

		alert.show();

	}

	private void showOTExtension(String buttonTitle)
	{
		Intent intent = new Intent();
		// Targets an activity in another package by explicit component. startActivity throws
		// ActivityNotFoundException if that package is not installed.
		intent.setComponent(new ComponentName("org.officecore.OTExtension",
				"org.officecore.OTExtension.MainActivity"));

		intent.putExtra("ButtonTitle", buttonTitle);

		intent.putExtra("EmployeeNumber", AppConfiguration.EmployeeNumber);
		intent.putExtra("TaskNumber", AppConfiguration.SelectedTask.getGUID());
		intent.putExtra("CustomerName",
				AppConfiguration.SelectedTask.getCustomerName());
		intent.putExtra("ContactName",
				AppConfiguration.SelectedTask.getContactName());
		intent.putExtra("TimeWindows",
				AppConfiguration.SelectedTask.getTimeWindows());
		intent.putExtra("Tel1",
				AppConfiguration.SelectedTask.getCoordinationPhone());
		intent.putExtra("Tel2",
				AppConfiguration.SelectedTask.getCoordinationPhone2());
		intent.putExtra("Data1", AppConfiguration.SelectedTask.getData1());
		intent.putExtra("Data2", AppConfiguration.SelectedTask.getData2());
		intent.putExtra("Data3", AppConfiguration.SelectedTask.getData3());
		intent.putExtra("Data4", AppConfiguration.SelectedTask.getData4());
		intent.putExtra("Data5", AppConfiguration.SelectedTask.getData5());
		intent.putExtra("Data6", AppConfiguration.SelectedTask.getData6());
		intent.putExtra("Data7", AppConfiguration.SelectedTask.getData7());
		intent.putExtra("Data8", AppConfiguration.SelectedTask.getData8());
		intent.putExtra("Data9", AppConfiguration.SelectedTask.getData9());
		intent.putExtra("Data10", AppConfiguration.SelectedTask.getData10());
		intent.putExtra("Data11", AppConfiguration.SelectedTask.getData11());
		intent.putExtra("Data12", AppConfiguration.SelectedTask.getData12());
		intent.putExtra("Data13", AppConfiguration.SelectedTask.getData13());
		intent.putExtra("Data14", AppConfiguration.SelectedTask.getData14());
		intent.putExtra("Data15", AppConfiguration.SelectedTask.getData15());
		intent.putExtra("Data16", AppConfiguration.SelectedTask.getData16());
		intent.putExtra("Data17", AppConfiguration.SelectedTask.getData17());
		intent.putExtra("Data18", AppConfiguration.SelectedTask.getData18());
		intent.putExtra("Data19", AppConfiguration.SelectedTask.getData19());
		intent.putExtra("Data20", AppConfiguration.SelectedTask.getData20());

		intent.putExtra("Data21", AppConfiguration.SelectedTask.getData21());
		intent.putExtra("Data22", AppConfiguration.SelectedTask.getData22());
		intent.putExtra("Data23", AppConfiguration.SelectedTask.getData23());
		intent.putExtra("Data24", AppConfiguration.SelectedTask.getData24());
		intent.putExtra("Data25", AppConfiguration.SelectedTask.getData25());
		intent.putExtra("Data26", AppConfiguration.SelectedTask.getData26());
		intent.putExtra("Data27", AppConfiguration.SelectedTask.getData27());
		intent.putExtra("Data28", AppConfiguration.SelectedTask.getData28());
		intent.putExtra("Data29", AppConfiguration.SelectedTask.getData29());
		intent.putExtra("Data30", AppConfiguration.SelectedTask.getData30());

		// These four extras repeat Data5, Data4, Data1 and Data3 under the names the receiving
		// activity reads.
		intent.putExtra("BuyDate", AppConfiguration.SelectedTask.getData5());
		intent.putExtra("SerialNumber",
				AppConfiguration.SelectedTask.getData4());

		intent.putExtra("KodDegemFamily",
				AppConfiguration.SelectedTask.getData1());
		intent.putExtra("KodDegem", AppConfiguration.SelectedTask.getData3());

		startActivity(intent);
	}


	private boolean isOtherTaskInProgress()
	{
		boolean isOtherTask = false;
		ArrayList<Task> listOfTasks = null;
		// Protocol 16 and later read the cached AppConfiguration.Tasks; older ones build the list
		// from ObjectsParser.
		if (AppConfiguration.ServerProtocol >= 16)
			listOfTasks = AppConfiguration.Tasks;
		else
			listOfTasks = ObjectsParser.getTasksList();

		for (Task t : listOfTasks)
		{
			// Tasks are compared by GUID, so the selected task never counts as "other".
			if (!t.getGUID().equals(AppConfiguration.SelectedTask.getGUID()))
			{
				if (t.getStatus() == Task.eTaskStatus.InProgress
						|| t.getStatus() == Task.eTaskStatus.EnRoute)
					isOtherTask = true;
			}
		}
		return isOtherTask;
	}



	private void sendTaskAckOnNewThread()
	{

		Thread thread = new Thread()
		{
			public void run()
			{
				if (AppConfiguration.ServerProtocol >= 12)
				{
					AppConfiguration.eBusyStatus newBusyStatus = AppConfiguration.BusyStatusRules.get(ServerUpdater.eEntryType.ConfirmTask);
					// The busy status changes only when a rule exists for ConfirmTask.
					if (newBusyStatus != null)
					{
						AppConfiguration.BusyStatus = newBusyStatus;
					}

					// Add to Outbox and calculate the TaskXML
					String tempXML = null;

					String curDate = ServerUpdater.SDF.format(new Date());

					long status = AppConfiguration.DB.insertOutboxRow(
							AppConfiguration.SelectedTask.getTaskGuid(),
							"", "", "",
							(TaskToReport.TaskNum == null ? "" : TaskToReport.TaskNum),
							curDate,
							ServerUpdater.eEntryType.ConfirmTask,
							AppConfiguration.EmployeeGuid);

					tempXML = CreateTaskXMLAdditionnalInfoStringToSend();

					AppConfiguration.DB.updateOutboxRowDisplayRows(tempXML, status,
							AppConfiguration.SelectedTask
									.getStringAccordingToToken(AppConfiguration.TaskEntryDisplayRow1),
							AppConfiguration.SelectedTask
									.getStringAccordingToToken(AppConfiguration.TaskEntryDisplayRow2),
							AppConfiguration.SelectedTask
									.getStringAccordingToToken(AppConfiguration.TaskEntryDisplayRow3));

					// run the sync service to handle the server communication
					ServerUpdater.runSyncService();
					isSuccessfullySent = true;

				} else
				{
					isSuccessfullySent = ServerUpdater.SendReport(
							ServerUpdater.eEntryType.ConfirmTask,
							CreateTaskXMLAdditionnalInfoStringToSend(), 0, true, false, true);
				}

				// The task is marked Acknowledged whether or not SendReport succeeded. No UI
				// refresh is posted from this method.
				AppConfiguration.SelectedTask
						.setStatus(Task.eTaskStatus.Acknowledged);
				AppConfiguration.SelectedTask.setIcon(BitmapFactory
						.decodeResource(AppConfiguration.ApplicationContext
										.getResources(),
								R.drawable.mailbox_64));

			}
		};
		thread.start();

	}
	private void showDistanceAlertDialog(double maxRadius, double distance)
	{
		AlertDialog alertDialog = new AlertDialog.Builder(TripleListActivity.this).create();
		alertDialog.setTitle(R.string.Attention);
		// maxRadius and distance are passed as doubles, so the string resource must format them
		// with floating-point specifiers.
		alertDialog.setMessage(String.format(getString(R.string.MaximalRadiusIsXAndYourDistanceIsY), maxRadius, distance));
		if (Utils.isXLargeScreen())
			alertDialog.setIcon(R.drawable.info_32);
		else
			alertDialog.setIcon(R.drawable.info);
		alertDialog.setButton(getString(R.string.OK), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which)
			{

			}
		});

		alertDialog.show();
	}

}
