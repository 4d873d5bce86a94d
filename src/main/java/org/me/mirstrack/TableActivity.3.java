package org.me.mirstrack;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.view.MenuItem;
import java.util.ArrayList;
import org.me.mirstrack.Location.LocationMngr;
import org.me.mirstrack.NetworkConnection.ServerUpdater;
import org.me.mirstrack.Objects.ObjectsParser;
import org.me.mirstrack.Objects.TaskExternalFile;
import org.me.mirstrack.Objects.TaskToReport;

/**
 * Main screen, each object type is displayed in a different mode.
 */
public class TableActivity extends AppCompatBaseActivity implements ActivityCompat.OnRequestPermissionsResultCallback
{
	/**
	 * Set by the worker threads below just before they post to m_Handler, so the posted runnable
	 * can read the outcome of that request.
	 */
	private boolean isSuccessfullySent;
	private ProgressDialog m_ProgressDialog;
	final Handler m_Handler;
	final Runnable m_UpdateUIAfterDownloadEmployeeList;
	final Runnable m_UpdateUIAfterCustomerVisitsList;
	final Runnable m_UpdateUIAfterPrepareTaskExternalFileForDownload;

	/**
	 * m_FileName and m_FileURL are left here by the external-file branch for
	 * m_UpdateUIAfterPrepareTaskExternalFileForDownload. m_FileURL stays empty for server-proxied
	 * files.
	 */
	private String m_FileName;
	private String m_FileURL;
	private eObjectType m_ObjectType;

	/**
	 * Dispatches a menu choice first by the selected object type, then by item id. It returns true
	 * for every choice, including ids that no branch handles.
	 */
	public boolean applyMenuChoice(MenuItem item)
		{
		boolean formRequired = false;
		boolean sendWithoutForm = false;
		ServerUpdater.eEntryType entryType = ServerUpdater.eEntryType.ConfirmTask;

		//--- Object types are matched by their position in eObjectType ---//
		switch (m_ObjectType.ordinal())
			{
			// Reordering or inserting eObjectType constants silently changes which branch runs
			// here, with no compile error.
			case 0:
				// Item ids are compared as literal numbers, so they must equal the ids the menu
				// items were added with.
				switch (item.getItemId())
				{
				case 20:
					showEditScreen();
					break;

				case 26:
					showOnMap();
					break;

				case 27:
					showNavigationOnWaze();
					break;
				}
				break;

			case 1:
			case 2:
			case 11:
				{
				// An id not listed below keeps the initial ConfirmTask entry type with both flags
				// false, so it goes through the form checks after this switch.
				switch (item.getItemId())
					{
					case 4:
						//--- Check if the task require form filling to send this entry type ---//
						entryType = ServerUpdater.eEntryType.EnRouteToTask;

						// A missing form is either required (option Yes, or ByTaskType with
						// task-type flag 256 set) or skipped. formRequired and sendWithoutForm are
						// never both set. When a form exists both stay false, and the entry goes
						// to the forms screen below.
						if (!hasFormToDisplay(ServerUpdater.eEntryType.EnRouteToTask))
							{
							//--- Form is required and not available? ---//
							AppConfiguration.eRequireSendingFormOptions sendingFormOption =
								AppConfiguration.RequireSendingFormOptions.get(ServerUpdater.eEntryType.EnRouteToTask);
							if (sendingFormOption == AppConfiguration.eRequireSendingFormOptions.Yes ||
								(sendingFormOption == AppConfiguration.eRequireSendingFormOptions.ByTaskType &&
									AppConfiguration.SelectedTask.CheckTaskTypeFlags(256)))
								formRequired = true;
							else
								sendWithoutForm = true;
							}
						break;

					case 5:
						//--- Check if the task require form filling to send this entry type ---//
						entryType = ServerUpdater.eEntryType.ArrivedToTask;

						if (!hasFormToDisplay(ServerUpdater.eEntryType.ArrivedToTask))
							{
							//--- Form is required and not available? ---//
							AppConfiguration.eRequireSendingFormOptions sendingFormOption =
								AppConfiguration.RequireSendingFormOptions.get(ServerUpdater.eEntryType.ArrivedToTask);
							if (sendingFormOption == AppConfiguration.eRequireSendingFormOptions.Yes ||
								(sendingFormOption == AppConfiguration.eRequireSendingFormOptions.ByTaskType &&
									AppConfiguration.SelectedTask.CheckTaskTypeFlags(256)))
								formRequired = true;
							else
								sendWithoutForm = true;
							}
						break;

					case 6:
						//--- Check if the task require form filling to send this entry type ---//
						entryType = ServerUpdater.eEntryType.StartTask;

						if (!hasFormToDisplay(ServerUpdater.eEntryType.StartTask))
							{
							//--- Form is required and not available? ---//
							AppConfiguration.eRequireSendingFormOptions sendingFormOption =
								AppConfiguration.RequireSendingFormOptions.get(ServerUpdater.eEntryType.StartTask);
							if (sendingFormOption == AppConfiguration.eRequireSendingFormOptions.Yes ||
								(sendingFormOption == AppConfiguration.eRequireSendingFormOptions.ByTaskType &&
									AppConfiguration.SelectedTask.CheckTaskTypeFlags(256)))
								formRequired = true;
							else
								sendWithoutForm = true;
							}
						break;

					case 7:
						//--- Check if the task require form filling to send this entry type ---//
						entryType = ServerUpdater.eEntryType.EndTask;

						if (!hasFormToDisplay(ServerUpdater.eEntryType.EndTask))
							{
							//--- Form is required and not available? ---//
							AppConfiguration.eRequireSendingFormOptions sendingFormOption =
								AppConfiguration.RequireSendingFormOptions.get(ServerUpdater.eEntryType.EndTask);
							if (sendingFormOption == AppConfiguration.eRequireSendingFormOptions.Yes ||
								(sendingFormOption == AppConfiguration.eRequireSendingFormOptions.ByTaskType &&
									AppConfiguration.SelectedTask.CheckTaskTypeFlags(256)))
								formRequired = true;
							else
								sendWithoutForm = true;
							}
						break;

					case 3:
						//--- Check if the task require form filling to send this entry type ---//
						entryType = ServerUpdater.eEntryType.TaskLoading;
						if (!hasFormToDisplay(ServerUpdater.eEntryType.TaskLoading))
							{
							//--- Form is required and not available? ---//
							AppConfiguration.eRequireSendingFormOptions sendingFormOption =
								AppConfiguration.RequireSendingFormOptions.get(ServerUpdater.eEntryType.TaskLoading);
							if (sendingFormOption == AppConfiguration.eRequireSendingFormOptions.Yes ||
								(sendingFormOption == AppConfiguration.eRequireSendingFormOptions.ByTaskType &&
									AppConfiguration.SelectedTask.CheckTaskTypeFlags(256)))
								formRequired = true;
							else
								sendWithoutForm = true;
							}
						break;

					case 8:
						//--- Check if the task require form filling to send this entry type ---//
						entryType = ServerUpdater.eEntryType.TaskUnloading;

						if (!hasFormToDisplay(ServerUpdater.eEntryType.TaskUnloading))
							{
							//--- Form is required and not available? ---//
							AppConfiguration.eRequireSendingFormOptions sendingFormOption =
								AppConfiguration.RequireSendingFormOptions.get(ServerUpdater.eEntryType.TaskUnloading);
							if (sendingFormOption == AppConfiguration.eRequireSendingFormOptions.Yes ||
								(sendingFormOption == AppConfiguration.eRequireSendingFormOptions.ByTaskType &&
									AppConfiguration.SelectedTask.CheckTaskTypeFlags(256)))
								formRequired = true;
							else
								sendWithoutForm = true;
							}
						break;

					case 2:
						//--- Send this entry type immediately ---//
						entryType = ServerUpdater.eEntryType.ConfirmTask;
						// ConfirmTask never looks for a form and is also exempt from the radius
						// check below.
						sendWithoutForm = true;
						break;

					case 12:
						//--- Check if the task require form filling to send this entry type ---//
						entryType = ServerUpdater.eEntryType.DeclineTask;

						if (!hasFormToDisplay(ServerUpdater.eEntryType.DeclineTask))
							{
							//--- Form is required and not available? ---//
							AppConfiguration.eRequireSendingFormOptions sendingFormOption =
								AppConfiguration.RequireSendingFormOptions.get(ServerUpdater.eEntryType.DeclineTask);
							if (sendingFormOption == AppConfiguration.eRequireSendingFormOptions.Yes ||
								(sendingFormOption == AppConfiguration.eRequireSendingFormOptions.ByTaskType &&
									AppConfiguration.SelectedTask.CheckTaskTypeFlags(256)))
								formRequired = true;
							else
								sendWithoutForm = true;
							}
						break;

					case 19:
						//--- Check if the task require form filling to send this entry type ---//
						entryType = ServerUpdater.eEntryType.EndAndCloseTask;

						if (!hasFormToDisplay(ServerUpdater.eEntryType.EndAndCloseTask))
							{
							//--- Form is required and not available? ---//
							AppConfiguration.eRequireSendingFormOptions SendEndTaskFormOption =
								AppConfiguration.RequireSendingFormOptions.get(ServerUpdater.eEntryType.EndTask);
							AppConfiguration.eRequireSendingFormOptions SendCloseTaskFormOption =
								AppConfiguration.RequireSendingFormOptions.get(ServerUpdater.eEntryType.CloseTask);
							// The combined entry needs a form if either the EndTask or the
							// CloseTask option requires one. No option is read for EndAndCloseTask
							// itself.
							if (SendEndTaskFormOption == AppConfiguration.eRequireSendingFormOptions.Yes || SendCloseTaskFormOption == AppConfiguration.eRequireSendingFormOptions.Yes ||
								(SendEndTaskFormOption == AppConfiguration.eRequireSendingFormOptions.ByTaskType &&
									AppConfiguration.SelectedTask.CheckTaskTypeFlags(256)) ||
								(SendCloseTaskFormOption == AppConfiguration.eRequireSendingFormOptions.ByTaskType &&
									AppConfiguration.SelectedTask.CheckTaskTypeFlags(256)))
								formRequired = true;
							else
								sendWithoutForm = true;
							}
						break;

					case 10:
						//--- Check if the task require form filling to send this entry type ---//
						entryType = ServerUpdater.eEntryType.CloseTask;

						if (!hasFormToDisplay(ServerUpdater.eEntryType.CloseTask))
							{
							//--- Form is required and not available? ---//
							AppConfiguration.eRequireSendingFormOptions sendingFormOption =
								AppConfiguration.RequireSendingFormOptions.get(ServerUpdater.eEntryType.CloseTask);
							if (sendingFormOption == AppConfiguration.eRequireSendingFormOptions.Yes ||
								(sendingFormOption == AppConfiguration.eRequireSendingFormOptions.ByTaskType &&
									AppConfiguration.SelectedTask.CheckTaskTypeFlags(256)))
								formRequired = true;
							else
								sendWithoutForm = true;
							}
						break;

					case 11:
						//--- Check if the task require form filling to send this entry type ---//
						entryType = ServerUpdater.eEntryType.TaskNotDone;

						if (!hasFormToDisplay(ServerUpdater.eEntryType.TaskNotDone))
							{
							//--- Form is required and not available? ---//
							AppConfiguration.eRequireSendingFormOptions sendingFormOption =
								AppConfiguration.RequireSendingFormOptions.get(ServerUpdater.eEntryType.TaskNotDone);
							if (sendingFormOption == AppConfiguration.eRequireSendingFormOptions.Yes ||
								(sendingFormOption == AppConfiguration.eRequireSendingFormOptions.ByTaskType &&
									AppConfiguration.SelectedTask.CheckTaskTypeFlags(256)))
								formRequired = true;
							else
								sendWithoutForm = true;
							}
						break;

					case 9:
						//--- Check if the task require form filling to send this entry type ---//
						entryType = ServerUpdater.eEntryType.RescheduleTaskRequest;

						if (!hasFormToDisplay(ServerUpdater.eEntryType.RescheduleTaskRequest))
							{
							//--- Form is required and not available? ---//
							AppConfiguration.eRequireSendingFormOptions sendingFormOption =
								AppConfiguration.RequireSendingFormOptions.get(ServerUpdater.eEntryType.RescheduleTaskRequest);
							if (sendingFormOption == AppConfiguration.eRequireSendingFormOptions.Yes ||
								(sendingFormOption == AppConfiguration.eRequireSendingFormOptions.ByTaskType &&
									AppConfiguration.SelectedTask.CheckTaskTypeFlags(256)))
								formRequired = true;
							else
								sendWithoutForm = true;
							}
						break;

					case 13:
						//--- Check if the task require form filling to send this entry type ---//
						entryType = ServerUpdater.eEntryType.Custom1;

						if (!hasFormToDisplay(ServerUpdater.eEntryType.Custom1))
							{
							//--- Form is required and not available? ---//
							AppConfiguration.eRequireSendingFormOptions sendingFormOption =
								AppConfiguration.RequireSendingFormOptions.get(ServerUpdater.eEntryType.Custom1);
							if (sendingFormOption == AppConfiguration.eRequireSendingFormOptions.Yes ||
								(sendingFormOption == AppConfiguration.eRequireSendingFormOptions.ByTaskType &&
									AppConfiguration.SelectedTask.CheckTaskTypeFlags(256)))
								formRequired = true;
							else
								sendWithoutForm = true;
							}
						break;

					case 14:
						//--- Check if the task require form filling to send this entry type ---//
						entryType = ServerUpdater.eEntryType.Custom2;

						if (!hasFormToDisplay(ServerUpdater.eEntryType.Custom2))
							{
							//--- Form is required and not available? ---//
							AppConfiguration.eRequireSendingFormOptions sendingFormOption =
								AppConfiguration.RequireSendingFormOptions.get(ServerUpdater.eEntryType.Custom2);
							if (sendingFormOption == AppConfiguration.eRequireSendingFormOptions.Yes ||
								(sendingFormOption == AppConfiguration.eRequireSendingFormOptions.ByTaskType &&
									AppConfiguration.SelectedTask.CheckTaskTypeFlags(256)))
								formRequired = true;
							else
								sendWithoutForm = true;
							}
						break;

					case 15:
						//--- Check if the task require form filling to send this entry type ---//
						entryType = ServerUpdater.eEntryType.Custom3;

						if (!hasFormToDisplay(ServerUpdater.eEntryType.Custom3))
							{
							//--- Form is required and not available? ---//
							AppConfiguration.eRequireSendingFormOptions sendingFormOption =
								AppConfiguration.RequireSendingFormOptions.get(ServerUpdater.eEntryType.Custom3);
							if (sendingFormOption == AppConfiguration.eRequireSendingFormOptions.Yes ||
								(sendingFormOption == AppConfiguration.eRequireSendingFormOptions.ByTaskType &&
									AppConfiguration.SelectedTask.CheckTaskTypeFlags(256)))
								formRequired = true;
							else
								sendWithoutForm = true;
							}
						break;

					case 16:
						//--- Check if the task require form filling to send this entry type ---//
						entryType = ServerUpdater.eEntryType.Custom4;

						if (!hasFormToDisplay(ServerUpdater.eEntryType.Custom4))
							{
							//--- Form is required and not available? ---//
							AppConfiguration.eRequireSendingFormOptions sendingFormOption =
								AppConfiguration.RequireSendingFormOptions.get(ServerUpdater.eEntryType.Custom4);
							if (sendingFormOption == AppConfiguration.eRequireSendingFormOptions.Yes ||
								(sendingFormOption == AppConfiguration.eRequireSendingFormOptions.ByTaskType &&
									AppConfiguration.SelectedTask.CheckTaskTypeFlags(256)))
								formRequired = true;
							else
								sendWithoutForm = true;
							}
						break;

					case 17:
						// The report is recorded as ReassignTask, while the worker thread only
						// requests the task's customer visits.
						entryType = ServerUpdater.eEntryType.ReassignTask;

						//--- Init the task to send ---//
						TaskToReport.init(
							AppConfiguration.SelectedTask.getTaskGuid(), AppConfiguration.SelectedTask.getGUID(),
							AppConfiguration.SelectedTask.getEmployeeName(), AppConfiguration.SelectedTask.getName(),
							entryType,
							AppConfiguration.SelectedTask.getCategoryCode(), AppConfiguration.SelectedTask.getCategoryGuid());

						//--- Download the task's customer visits ---//
						new Thread()
							{
							public void run()
								{
								ObjectsParser.clearCustomerVisits();
								//---prepare CDATA---//
								String data = String.format("<TaskGuid>%s</TaskGuid>", AppConfiguration.SelectedTask.getTaskGuid());
								// The result is stored before the post, so
								// m_UpdateUIAfterCustomerVisitsList sees this request's outcome.
								isSuccessfullySent = ServerUpdater.SendReport(ServerUpdater.eEntryType.RequestTaskCustomerVisits,
									data, 0, false, true, true);
								m_Handler.post(m_UpdateUIAfterCustomerVisitsList);
								}
							}.start();
						m_ProgressDialog = ProgressDialog.show(
							this, getResources().getString(R.string.PleaseWait),
							getResources().getString(R.string.LoadingData), true);
						return true;

					case 24:
						//--- Init the task to send ---//
						TaskToReport.init(
							AppConfiguration.SelectedTask.getTaskGuid(), AppConfiguration.SelectedTask.getGUID(),
							AppConfiguration.SelectedTask.getEmployeeName(), AppConfiguration.SelectedTask.getName(),
							entryType,
							AppConfiguration.SelectedTask.getCategoryCode(), AppConfiguration.SelectedTask.getCategoryGuid());

						//--- Download the employees list ---//
						new Thread()
							{
							public void run()
								{
								// The employee list request carries an empty payload.
								isSuccessfullySent = ServerUpdater.SendReport(ServerUpdater.eEntryType.RequestEMPList,
									"", 0, false, true, true);
								m_Handler.post(m_UpdateUIAfterDownloadEmployeeList);
								}
							}.start();
						m_ProgressDialog = ProgressDialog.show(
							this, getResources().getString(R.string.PleaseWait),
							getResources().getString(R.string.LoadingData), true);
						return true;

					case 25:
						//--- Init the task to send ---//
						TaskToReport.init(
							AppConfiguration.SelectedTask.getTaskGuid(), AppConfiguration.SelectedTask.getGUID(),
							AppConfiguration.SelectedTask.getEmployeeName(), AppConfiguration.SelectedTask.getName(),
							ServerUpdater.eEntryType.ReassignTask,
							AppConfiguration.SelectedTask.getCategoryCode(), AppConfiguration.SelectedTask.getCategoryGuid());
						showReassignTaskQuestionDialog();
						return true;

					case 30:
					{
						// Both values are cleared first, so nothing from an earlier download
						// carries over into this one.
						AppConfiguration.DownloadGuid = "";
						m_FileURL = "";
						ArrayList<TaskExternalFile> vec = AppConfiguration.SelectedTask.getVecExternalFiles();
						String selectedItemText = item.getTitle().toString();
						for (final TaskExternalFile file : vec)
						{
							final String fileID = file.getId();
							// This is assigned for every file visited. Because the loop stops at
							// the match, it ends as the chosen file's name. When nothing matches,
							// it holds the last file's name.
							m_FileName = file.getName();
							// The file is found by comparing its name with the menu item's title.
							// With duplicate names the first one wins.
							if (file.getName().equals(selectedItemText))
							{

									new Thread()
									{
										public void run()
										{
											// Server-proxied files need a server round trip before
											// download. Other files use their own URL, and success
											// is set without any request.
											if((file.getAccessType() == TaskExternalFile.AccessType.ServerProxied))
											{
												isSuccessfullySent = ServerUpdater.SendReport(ServerUpdater.eEntryType.PrepareTaskExternalFileForDownload,
																							  "<TaskGuid>" + AppConfiguration.SelectedTask.getTaskGuid() +
																								      "</TaskGuid><FileId>" + fileID+ "</FileId>",0, false, true, true);
											}
								        	else
											{
									     	m_FileURL = file.getURL();
										    isSuccessfullySent = true;
											}
								        m_Handler.post(m_UpdateUIAfterPrepareTaskExternalFileForDownload);
								    }
								}.start();

								m_ProgressDialog = ProgressDialog.show(
                                        this, getResources().getString(R.string.PleaseWait),
                                        getResources().getString(R.string.LoadingData), true);
								// This break leaves the for loop only, so at most one download
								// thread and one dialog are started.
								break;
							}
						}
						// This also returns true when no file matched and nothing was started.
						return true;
					}
					case 22:
						showTaskAdditionalInfo(item.getTitle().toString());
						return true;

					case 27:
						showNavigationOnWaze();
						return true;

					case 26:
						showOnMap();
						return true;

					case 18:
						{
						//--- Init the task to send ---//
						TaskToReport.init(AppConfiguration.SelectedTask.getTaskGuid(),
							AppConfiguration.SelectedTask.getGUID(),
							AppConfiguration.SelectedTask.getEmployeeName(), 
							AppConfiguration.SelectedTask.getName(), ServerUpdater.eEntryType.TaskFormFill,
							AppConfiguration.SelectedTask.getCategoryCode(), AppConfiguration.SelectedTask.getCategoryGuid());

						Intent intent;
						// Forms grouped by category open the group list. Otherwise the flat forms
						// list opens directly.
						if (isFormsHasCategories())
							intent = new Intent(TableActivity.this, FormsGroupListActivity.class);
						else
							intent = new Intent(TableActivity.this, FormsListActivity.class);
						intent.putExtra("TaskNumber", AppConfiguration.SelectedTask.getGUID());
						intent.putExtra("TaskGuid", AppConfiguration.SelectedTask.getTaskGuid());
						intent.putExtra("TaskCategoryGuid", AppConfiguration.SelectedTask.getCategoryGuid());
						intent.putExtra("CustomerName", AppConfiguration.SelectedTask.getCustomerName());
						intent.putExtra("CustomerGuid", AppConfiguration.SelectedTask.getCustomerPoiGuid());
						startActivity(intent);
						return true;
						}

					case 29:
						showOTExtension(item.getTitle().toString());
						return true;
					}

				//--- Init the task to send ---//
				TaskToReport.init(
					AppConfiguration.SelectedTask.getTaskGuid(), AppConfiguration.SelectedTask.getGUID(),
					AppConfiguration.SelectedTask.getEmployeeName(), AppConfiguration.SelectedTask.getName(),
					entryType,
					AppConfiguration.SelectedTask.getCategoryCode(), AppConfiguration.SelectedTask.getCategoryGuid());

				// Only ids that break out of the switch reach this point. A required but missing
				// form leaves sendWithoutForm false and is caught by the hasFormToDisplay check
				// further down.
				if (sendWithoutForm)
					{
					// The radius check runs only when the task's radius is above 0. It applies
					// only to ArrivedToTask, StartTask, EndTask, TaskUnloading, EndAndCloseTask
					// and CloseTask. Every other type here goes straight to
					// checkLocationRequirementsAndSend.
					if (formRequired)
						showFormIsRequiredAlertDialog();
					else if (AppConfiguration.SelectedTask.getMaximalRadiusForEntriesKM() > 0.0
						&& TaskToReport.EntryType != ServerUpdater.eEntryType.ConfirmTask
						&& TaskToReport.EntryType != ServerUpdater.eEntryType.TaskLoading
						&& TaskToReport.EntryType != ServerUpdater.eEntryType.DeclineTask
						&& TaskToReport.EntryType != ServerUpdater.eEntryType.RescheduleTaskRequest
						&& TaskToReport.EntryType != ServerUpdater.eEntryType.TaskNotDone
						&& TaskToReport.EntryType != ServerUpdater.eEntryType.Custom1
						&& TaskToReport.EntryType != ServerUpdater.eEntryType.Custom2
						&& TaskToReport.EntryType != ServerUpdater.eEntryType.Custom3
						&& TaskToReport.EntryType != ServerUpdater.eEntryType.Custom4
						&& TaskToReport.EntryType != ServerUpdater.eEntryType.EnRouteToTask)
						{
						//--- The entry may only be sent within the task's radius ---//
						if (LocationMngr.isLocationEnabled() && LocationMngr.hasLocation())
							{
							// Neither location branch sends the entry. The flag tells the dialog
							// whether the task lacks coordinates (true) or the device has no
							// usable location (false).
							if (!AppConfiguration.SelectedTask.hasLocation())
								showLocationAlertDialog(true);
							else
								{
								// The task location holds latitude in y and longitude in x. Each
								// point is passed as latitude, then longitude.
								double distance = Utils.calcHaversineDistance(AppConfiguration.SelectedTask.getLocation().y,
									AppConfiguration.SelectedTask.getLocation().x,
									LocationMngr.getLatitudeDouble(), LocationMngr.getLongitudeDouble());
								// Example: a radius of 0.5 with a distance of 0.7349 fails the
								// check, and the dialog gets 0.73. A distance equal to the radius
								// passes.
								if (distance > AppConfiguration.SelectedTask.getMaximalRadiusForEntriesKM())
									{
									// Task flag 1 selects showDistanceAlertDialog. Without it,
									// showDistanceWarningAlertDialog is used instead.
									if (AppConfiguration.SelectedTask.CheckFlag(1))
										showDistanceAlertDialog(AppConfiguration.SelectedTask.getMaximalRadiusForEntriesKM(),
											Utils.roundDecimalToXDigits(distance, 2));
									else
										showDistanceWarningAlertDialog(AppConfiguration.SelectedTask.getMaximalRadiusForEntriesKM(),
											Utils.roundDecimalToXDigits(distance, 2));
									}
								else
									checkLocationRequirementsAndSend();
								}
							}
						else
							showLocationAlertDialog(false);
						}
					else
						checkLocationRequirementsAndSend();
					return true;
					}

				// Entries that need a form but have none end here, because their flags left
				// sendWithoutForm false.
				if (!hasFormToDisplay(entryType))
					{
					showFormIsRequiredAlertDialog();
					break;
					}
				// The forms screen is used only when neither the app-wide OT extension setting nor
				// task flag 32 is set. Otherwise the report screen opens directly.
				if (!AppConfiguration.MobileAppRequiresOTExtension && !AppConfiguration.SelectedTask.CheckFlag(32))
					{
					if (hasFormToDisplay(entryType))
						{
						//--- Show the forms to fill for this entry ---//
						Intent intent = new Intent(this, FormsListActivity.class);
						intent.putExtra("IsTaskEntry", true);
						intent.putExtra("TaskNumber", AppConfiguration.SelectedTask.getGUID());
						intent.putExtra("TaskGuid", AppConfiguration.SelectedTask.getTaskGuid());
						intent.putExtra("TaskCategoryGuid", AppConfiguration.SelectedTask.getCategoryGuid());
						intent.putExtra("CustomerName", AppConfiguration.SelectedTask.getCustomerName());
						intent.putExtra("CustomerGuid", AppConfiguration.SelectedTask.getCustomerPoiGuid());
						// Request code 7 identifies this result when it returns to the activity.
						startActivityForResult(intent, 7);
						}
					else
						{
						Intent intent = new Intent(this, TaskReportActivity.class);
						intent.putExtra("CustomerGuid", AppConfiguration.SelectedTask.getCustomerPoiGuid());
						startActivity(intent);
						}
					}
				else
					{
					Intent intent = new Intent(this, TaskReportActivity.class);
					intent.putExtra("CustomerGuid", AppConfiguration.SelectedTask.getCustomerPoiGuid());
					// The same request code 7 is used here, so both screens return through the
					// same result handling.
					startActivityForResult(intent, 7);
					}
				break;
				}

			case 6:
			case 7:
				switch (item.getItemId())
				{
				case 28:
					downloadCatalogItems();
					break;

				case 23:
					showLastSelectedCatalogItems();
					break;

				case 21:
					showCatalogItemsList();
					break;
				}
				break;

			case 8:
				if (item.getItemId() == 26)
					showOnMap();
				break;

			case 13:
				// The item is disabled before the id is checked, so it stays disabled even for ids
				// not handled below.
				item.setEnabled(false);
				switch (item.getItemId())
				{
				case 2:
					//--- Send server the accept bid request ---//
					sendBidRequestNewThread(ServerUpdater.eEntryType.AcceptBid, AppConfiguration.SelectedBid.getGuid());
					break;

				case 3:
					//--- Send server the decline bid request ---//
					sendBidRequestNewThread(ServerUpdater.eEntryType.RejectBid, AppConfiguration.SelectedBid.getGuid());
					break;
				}
				break;
			}
		return true;
		}

	}
