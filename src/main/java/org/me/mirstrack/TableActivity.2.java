package org.me.mirstrack;

import android.support.v4.app.ActivityCompat;
import android.view.Menu;
import android.view.MenuItem;
import java.util.ArrayList;
import org.me.mirstrack.Objects.Bid;
import org.me.mirstrack.Objects.Employee;
import org.me.mirstrack.Objects.ObjectsParser;
import org.me.mirstrack.Objects.Task;
import org.me.mirstrack.Objects.TaskExternalFile;

public class TableActivity extends AppCompatBaseActivity implements ActivityCompat.OnRequestPermissionsResultCallback {
	private eObjectType m_ObjectType;
	private boolean m_IsAssignToMeOnly;
	private long m_LastTimeOptionMenuPressed;


	private void populateMenu(Menu menu){
		// onPrepareOptionsMenu runs every time the menu is shown, so the menu is rebuilt from
		// scratch; without clearing, items would pile up on each display.
		menu.clear();

		//Cases are eObjectType ordinals
		switch (m_ObjectType.ordinal()){
			case 0:
				if (AppConfiguration.CheckPermission(1) && AppConfiguration.SelectedMD.hasLocation())
					menu.add(1, 26, 0, getResources().getString(R.string.Map)).setIcon(R.drawable.world_zoom_32).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

				if (AppConfiguration.SelectedMD.hasLocation())
					menu.add(0, 27, 27, getResources().getString(R.string.Navigate)).setIcon(R.drawable.waze).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

				if (AppConfiguration.SelectedMD.getAttachedObject() instanceof Employee)
					menu.add(0, 20, 0, getResources().getString(R.string.EmployeeEdit)).setIcon(R.drawable.pencil_32).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
				else
					menu.add(0, 20, 0, getResources().getString(R.string.VehicleEdit)).setIcon(R.drawable.pencil_32).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

				break;
			case 1:
				// Returning here leaves the menu empty, since it was already cleared.
				if (ObjectsParser.isClosedAndNotDoneTasksList) //Supress menu
					return;

				switch (AppConfiguration.SelectedTask.getStatus()) {
					case NotDone: //Falls through
					case Closed: //Falls through
					case Declined:
						if (AppConfiguration.CheckPermission(1) && AppConfiguration.SelectedTask.hasLocation())
							menu.add(1, 26, 26, getResources().getString(R.string.Map)).setIcon(R.drawable.world_zoom_32).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

						if (AppConfiguration.SelectedTask.hasLocation() || AppConfiguration.SelectedTask.getAddress().length() > 0)
							menu.add(0, 27, 27, getResources().getString(R.string.Navigate)).setIcon(R.drawable.waze).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

						return; //If task is closed or not done don't show menu items below!

					default:
						ArrayList<Integer> vecValidCommands = getValidCommands(AppConfiguration.SelectedTask);

						// The command number is also passed as the item order, so items sort by
						// command number rather than by their position in the list.
						for (Integer nValidCommand : vecValidCommands)
							switch (nValidCommand) {
								case 2:
									menu.add(0, 2, nValidCommand, AppConfiguration.TaskEntry_ConfirmTaskLabel).setIcon(R.drawable.task_confirm_32).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
									break;

								case 3:
									menu.add(0, 3, nValidCommand, AppConfiguration.TaskEntry_TaskLoadingLabel).setIcon(R.drawable.loading_32).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
									break;

								case 4:
									menu.add(0, 4, nValidCommand, AppConfiguration.TaskEntry_EnrouteToTaskLabel).setIcon(R.drawable.road_32).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
									break;

								case 5:
									menu.add(0, 5, nValidCommand, AppConfiguration.TaskEntry_ArrivedToTaskLabel).setIcon(R.drawable.flag_square_32).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
									break;

								case 6:
									menu.add(0, 6, nValidCommand, AppConfiguration.TaskEntry_StartTaskLabel).setIcon(R.drawable.task_start_32).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
									break;

								case 8:
									menu.add(0, 8, nValidCommand, AppConfiguration.TaskEntry_TaskUnloadingLabel).setIcon(R.drawable.unloading_32).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
									break;

								case 7:
									menu.add(0, 7, nValidCommand, AppConfiguration.TaskEntry_SuspendTaskLabel).setIcon(R.drawable.task_end_32).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
									break;

								case 19://Local command of "Suspend and Close"
									menu.add(0, 19, nValidCommand, AppConfiguration.TaskEntry_SuspendAndCloseTaskLabel).setIcon(R.drawable.task_end_and_close_32).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
									break;

								case 10:
									menu.add(0, 10, nValidCommand, AppConfiguration.TaskEntry_CloseTaskLabel).setIcon(R.drawable.task_close_32).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
									break;

								case 9:
									menu.add(0, 9, nValidCommand, AppConfiguration.TaskEntry_RescheduleTaskRequestLabel).setIcon(R.drawable.clock_32).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
									break;

								case 12:
									menu.add(0, 12, nValidCommand, AppConfiguration.TaskEntry_TaskDeclineLabel).setIcon(R.drawable.delete_32).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
									break;

								case 11:
									menu.add(0, 11, nValidCommand, AppConfiguration.TaskEntry_TaskNotDoneTaskLabel).setIcon(R.drawable.task_not_done_32).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
									break;

								case 13:
									menu.add(0, 13, nValidCommand, AppConfiguration.TaskEntry_Custom1TaskLabel);
									break;

								case 14:
									menu.add(0, 14, nValidCommand, AppConfiguration.TaskEntry_Custom2TaskLabel);
									break;

								case 15:
									menu.add(0, 15, nValidCommand, AppConfiguration.TaskEntry_Custom3TaskLabel);
									break;

								case 16:
									menu.add(0, 16, nValidCommand, AppConfiguration.TaskEntry_Custom4TaskLabel);
									break;
							}

						if (AppConfiguration.CheckPermission2(134217728))
							menu.add(0, 18, 18, getResources().getString(R.string.FormFill)).setIcon(R.drawable.form_32);

						if (AppConfiguration.CheckPermission4(512L) && AppConfiguration.SelectedTask.getCustomerPoiGuid() != null && AppConfiguration.SelectedTask.getCustomerPoiGuid().length() > 0)
							menu.add(0, 17, 17, getResources().getString(R.string.CustomerVisits)).setIcon(R.drawable.info_32);

						if (AppConfiguration.CheckPermission(1073741824))
							menu.add(0, 24, 24, getResources().getString(R.string.Reassign));

						if (AppConfiguration.CheckPermission(1) && AppConfiguration.SelectedTask.hasLocation())
							menu.add(1, 26, 26, getResources().getString(R.string.Map)).setIcon(R.drawable.world_zoom_32).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

						if (AppConfiguration.SelectedTask.hasLocation() || AppConfiguration.SelectedTask.getAddress().length() > 0)
							menu.add(0, 27, 27, getResources().getString(R.string.Navigate)).setIcon(R.drawable.waze).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

						// Every button here gets ID 29, as the loops below use 22 and 30, so these
						// items cannot be told apart by item ID alone.
						if (AppConfiguration.ButtonsTaskDetails != null)
							for (String strButton : AppConfiguration.ButtonsTaskDetails)
								menu.add(0, 29, 29, strButton).setIcon(R.drawable.info_32).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);


						ArrayList<String> vecExtra = Utils.getButtonsAccordingToAdditionalInfoXML();
						if (vecExtra != null)
							for (String strCaption : vecExtra)
								menu.add(0, 22, 22, strCaption).setIcon(R.drawable.info_32).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

						ArrayList<TaskExternalFile> vecExternal = AppConfiguration.SelectedTask.getVecExternalFiles();
						if (vecExternal != null)
							for (TaskExternalFile tef : vecExternal)
								menu.add(0, 30, 30, tef.getName()).setIcon(R.drawable.info_32);

				}
				break;
			case 2:
				if (AppConfiguration.CheckPermission(1073741824)) {
					menu.add(0, 24, 24, getResources().getString(R.string.Reassign));
					menu.add(0, 25, 25, getResources().getString(R.string.ReassignToMe));
				}

				break;

			case 11:
				if (!m_IsAssignToMeOnly && AppConfiguration.CheckPermission3(2))
					menu.add(0, 24, 24, getResources().getString(R.string.Reassign));

				if (AppConfiguration.CheckPermission3(4))
					menu.add(0, 25, 25, getResources().getString(R.string.ReassignToMe));

				break;

			case 8:
				if (AppConfiguration.CheckPermission(1) && AppConfiguration.SelectedPOI.hasLocation())
					menu.add(1, 26, 26, getResources().getString(R.string.Map)).setIcon(R.drawable.world_zoom_32).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

				break;

			case 13:
				// Accept needs permission 524288; when 4194304 is also set, the user must be Free
				// as well. Permission 536870912 shows Accept regardless of other bids, otherwise
				// any Pending bid in the list hides it. Reject depends only on 1048576.
				if (AppConfiguration.SelectedBid.getStatus() == Bid.eBidStatus.InProgress){
					if (AppConfiguration.CheckPermission3(524288)){
						if (AppConfiguration.CheckPermission3(4194304)){
							if (AppConfiguration.BusyStatus == AppConfiguration.eBusyStatus.Free){
								if (AppConfiguration.CheckPermission3(536870912)){
									// IDs 2 and 3 are reused here for Accept and Reject, the same
									// IDs as the task commands, so handling must also check the
									// object type.
									menu.add(0, 2, 2, getString(R.string.Accept)).setIcon(R.drawable.task_close_32).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
								}
								else { //Show accept only if no bid in the list is pending
									boolean bHasPendingInList = false;

									for (Bid bid : AppConfiguration.Bids) {
										if (bid.getStatus() == Bid.eBidStatus.Pending) {
											bHasPendingInList = true;
											break;
										}
									}

									if (!bHasPendingInList)
										menu.add(0, 2, 2, getString(R.string.Accept)).setIcon(R.drawable.task_close_32).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
								}
							}
						}
						else {
							if (AppConfiguration.CheckPermission3(536870912)){
								menu.add(0, 2, 2, getString(R.string.Accept)).setIcon(R.drawable.task_close_32).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

							}
							else { //Show accept only if no bid in the list is pending
								boolean bHasPendingInList = false;

								for(Bid bid : AppConfiguration.Bids){
									if (bid.getStatus() == Bid.eBidStatus.Pending) {
										bHasPendingInList = true;
										break;
									}
								}

								if (!bHasPendingInList)
									menu.add(0, 2, 2, getString(R.string.Accept)).setIcon(R.drawable.task_close_32).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
							}
						}
					}

					if (AppConfiguration.CheckPermission3(1048576)){
						menu.add(0, 3, 3, getString(R.string.Reject)).setIcon(R.drawable.task_not_done_32).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
					}
				}

				break;

			case 6: //Falls through
			case 7:
				menu.add(1, 21, 21, getResources().getString(R.string.Add)).setIcon(R.drawable.add_32).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

				menu.add(0, 28, 28, getResources().getString(R.string.RefreshCatalog)).setIcon(R.drawable.refresh_32).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

				if (AppConfiguration.LastSelectedCatalogItems.size() > 0)
					menu.add(0, 23, 23, getResources().getString(R.string.LastCatalogItems)).setIcon(R.drawable.send_box_32).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

				break;
		}
	}

	private ArrayList<Integer> getValidCommands(Task task) {
		ArrayList<Integer> vecValidCommands = new ArrayList<>();

		//Only the first task in the list gets commands when this permission is set
		if (AppConfiguration.CheckPermission3(128) && !AppConfiguration.Tasks.get(0).getTaskGuid().equals(task.getTaskGuid()))
			return vecValidCommands;

		fillWithValidCommands(task, vecValidCommands);

		// Permissions are applied before trimming, so the single command kept below is one the
		// user is allowed to run.
		removeCommandsAccordingToPermissions(vecValidCommands);

		if (AppConfiguration.CheckPermission2(8))
			removeAllCommandsExceptFirst(vecValidCommands);

		// Close, not-done, decline and reschedule are added after trimming, so they survive
		// removeAllCommandsExceptFirst.
		addCloseAndNotDoneCommands(task, vecValidCommands);

		if (task.getCategoryCode() != null) {
			// Starting at true, the &= reduces this to the first comparison, so the result is true
			// when the code equals any of the three values. For those codes commands 7 and 19 are
			// removed.
			boolean bShowSuspendAndClose = true;
			bShowSuspendAndClose &= task.getCategoryCode().equals("OTIS_911");
			bShowSuspendAndClose |= task.getCategoryCode().equals("OTIS_190");
			bShowSuspendAndClose |= task.getCategoryCode().equals("OTIS_193");

			if (bShowSuspendAndClose) {
				// remove(Integer) removes by value and only the first match; passing a plain int
				// would call remove(int) and drop by index instead.
				vecValidCommands.remove(Integer.valueOf(7));
				vecValidCommands.remove(Integer.valueOf(19)); //Internal local command of "Suspend and Close"
			}
		}

		return vecValidCommands;
	}

	private void fillWithValidCommands(Task task, ArrayList<Integer> vecValidCommands) {
		if (AppConfiguration.ServerProtocol >= 13) {
			if (AppConfiguration.CheckPermission2(8))
				switch (task.getStatus()) {
					// Cases fall through on purpose: each status collects its own next step plus
					// all later steps, in flow order. With permission2(8) only the first survivor
					// is kept, e.g. EnRoute gives [5,6,8,7,10,13..16] and shows 5, or 6 if 5 is
					// not permitted.
					case NewTask: //falls through
					case SMSSent:
						vecValidCommands.add(2);

					case Acknowledged: //falls through
					case Suspended:
						vecValidCommands.add(3);

					case Loading:
						vecValidCommands.add(4);

					case EnRoute:
						vecValidCommands.add(5);

					case Arrived:
						vecValidCommands.add(6);

					case InProgress:
						vecValidCommands.add(8);
						vecValidCommands.add(7);
						vecValidCommands.add(10);
						vecValidCommands.add(13);
						vecValidCommands.add(14);
						vecValidCommands.add(15);
						vecValidCommands.add(16);
						break;

					case Unloading:
						vecValidCommands.add(7);
						vecValidCommands.add(10);
						vecValidCommands.add(13);
						vecValidCommands.add(14);
						vecValidCommands.add(15);
						vecValidCommands.add(16);
						break;
				}
			else { //Without this permission, fill all options
				// Only 2 depends on status here; the Acknowledged and default cases add nothing,
				// and every status then gets 3 to 16.
				switch (task.getStatus()) {
					case NewTask: //falls through
					case SMSSent:
						vecValidCommands.add(2);
						break;

					case Acknowledged:
						break;

					default:
						break;
				}

				vecValidCommands.add(3);
				vecValidCommands.add(4);
				vecValidCommands.add(5);
				vecValidCommands.add(6);
				vecValidCommands.add(8);
				vecValidCommands.add(7);
				vecValidCommands.add(10);
				vecValidCommands.add(13);
				vecValidCommands.add(14);
				vecValidCommands.add(15);
				vecValidCommands.add(16);
			}


			// Suspend and close are dropped for a suspended task; close may be added back in
			// addCloseAndNotDoneCommands.
			if (task.getStatus().equals(Task.eTaskStatus.Suspended)) {
				vecValidCommands.remove(Integer.valueOf(7));
				vecValidCommands.remove(Integer.valueOf(10));
			}
		}
		else { //Protocol version < 13
			if (AppConfiguration.CheckPermission2(8))
				switch (task.getStatus()){
					case NewTask: //falls through
					case SMSSent:
						vecValidCommands.add(2);

					case Acknowledged:
						vecValidCommands.add(6); //Since no Loading, EnRoute and Arrived
						vecValidCommands.add(7);
						vecValidCommands.add(10);
						break;

					case InProgress:
						vecValidCommands.add(7);
						vecValidCommands.add(10);
						break;

					case Suspended: //falls through
					default: //Loading, EnRoute, Arrived, Unloading: zero options
						// This return only leaves this method; getValidCommands still runs the
						// later steps, so close, not-done and similar commands can still appear.
						return; //No reason to continue

				}
			else //Without this permission, fill all options
			{
				switch (task.getStatus()) {
					case NewTask: //falls through
					case SMSSent:
						vecValidCommands.add(2);
						break;

					default:
						break;
				}

				vecValidCommands.add(6); //Since no Loading, EnRoute and Arrived
				vecValidCommands.add(7);
				vecValidCommands.add(10);
			}
		}
	}

	private void removeCommandsAccordingToPermissions(ArrayList<Integer> vecValidCommands) {
		if (!AppConfiguration.CheckPermission(8))
			vecValidCommands.remove(Integer.valueOf(2));

		if (!AppConfiguration.CheckPermission3(32))
			vecValidCommands.remove(Integer.valueOf(3));

		if (!AppConfiguration.CheckPermission2(1073741824))
			vecValidCommands.remove(Integer.valueOf(4));

		if (!AppConfiguration.CheckPermission4(8388608L))
			vecValidCommands.remove(Integer.valueOf(13));

		if (!AppConfiguration.CheckPermission4(16777216L))
			vecValidCommands.remove(Integer.valueOf(14));

		if (!AppConfiguration.CheckPermission4(67108864L))
			vecValidCommands.remove(Integer.valueOf(15));

		if (!AppConfiguration.CheckPermission4(134217728L))
			vecValidCommands.remove(Integer.valueOf(16));

		if (!AppConfiguration.CheckPermission3(2097152))
			vecValidCommands.remove(Integer.valueOf(5));

		if (!AppConfiguration.CheckPermission(16))
			vecValidCommands.remove(Integer.valueOf(6));

		if (!AppConfiguration.CheckPermission3(64))
			vecValidCommands.remove(Integer.valueOf(8));

		if (!AppConfiguration.CheckPermission(32))
			vecValidCommands.remove(Integer.valueOf(7));

		if (!AppConfiguration.CheckPermission(64))
			vecValidCommands.remove(Integer.valueOf(10));

		//Disallow flow changes if we have other task in progress
		if (AppConfiguration.CheckPermission2(16)) {
			if (isOtherTaskInProgress()) {
				vecValidCommands.remove(Integer.valueOf(3));
				vecValidCommands.remove(Integer.valueOf(4));
				vecValidCommands.remove(Integer.valueOf(13));
				vecValidCommands.remove(Integer.valueOf(14));
				vecValidCommands.remove(Integer.valueOf(15));
				vecValidCommands.remove(Integer.valueOf(16));
				vecValidCommands.remove(Integer.valueOf(5));
				vecValidCommands.remove(Integer.valueOf(6));
				vecValidCommands.remove(Integer.valueOf(8));
				vecValidCommands.remove(Integer.valueOf(7));
				vecValidCommands.remove(Integer.valueOf(10));
			}
		}
	}

	//Keeps only the first command in the list
	private void removeAllCommandsExceptFirst(ArrayList<Integer> vecValidCommands) {
		// Walks from the end down to index 1 using remove(int), which removes by index. An empty
		// or one-item list is left unchanged.
		for (int n = vecValidCommands.size() - 1; n > 0; n--)
			vecValidCommands.remove(n);
	}

	private void addCloseAndNotDoneCommands(Task task, ArrayList<Integer> vecValidCommands) { //Close task is also available if it's suspended, if permitted
		if (AppConfiguration.ServerProtocol >= 13) {
			if ((task.getStatus().equals(Task.eTaskStatus.Suspended) || task.getStatus().equals(Task.eTaskStatus.InProgress)) && AppConfiguration.CheckPermission(64)) {
				// The contains check keeps 10 from being added twice, which would give two Close
				// items.
				if ((!isOtherTaskInProgress() || !AppConfiguration.CheckPermission2(16)) && !vecValidCommands.contains(10))
						vecValidCommands.add(10);
			}
		}
		else {
			if (task.getStatus().equals(Task.eTaskStatus.InProgress)) {
				// For an in-progress task the list is rebuilt from the permissions alone, which
				// drops the effect of trimming and of the other-task-in-progress rule.
				vecValidCommands.clear();
				if (AppConfiguration.CheckPermission(16))
					vecValidCommands.add(6);
				if (AppConfiguration.CheckPermission(32))
					vecValidCommands.add(7);
				if (AppConfiguration.CheckPermission(64))
					vecValidCommands.add(10);
			}
		}

		// Runs after the protocol branches so it checks the final list; 19 needs both suspend (7)
		// and close permission.
		if (AppConfiguration.ShowEndAndCloseTask && vecValidCommands.contains(7) && AppConfiguration.CheckPermission(64))
			vecValidCommands.add(19);//Local command of "Suspend and Close"

		if (AppConfiguration.CheckPermission(128))
			vecValidCommands.add(11);

		if (AppConfiguration.CheckPermission3(262144))
			vecValidCommands.add(12);

		if (AppConfiguration.CheckPermission4(1L))
			vecValidCommands.add(9);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		populateMenu(menu);
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		//Double tap protection
		if (m_LastTimeOptionMenuPressed > 0 && System.currentTimeMillis() < m_LastTimeOptionMenuPressed + AppConfiguration.DoubleTapInterval)
			return true;

		// The timestamp is set before the choice is applied, so the press counts toward the
		// interval even if applyMenuChoice returns false.
		m_LastTimeOptionMenuPressed = System.currentTimeMillis();
		return applyMenuChoice(item);
	}
}
