package org.me.mirstrack;

import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import java.util.Date;
import org.me.mirstrack.EMDKSymbol.EMDKScannerListener;
import org.me.mirstrack.Objects.ObjectsParser;

/**
 * List screen whose title and options menu depend on m_ListType, the closed-and-not-done mode and
 * the filters in AppConfiguration.
 */
public class TripleListActivity extends AppCompatBaseActivity implements EMDKScannerListener,ActivityCompat.OnRequestPermissionsResultCallback {
	private boolean m_IsAssignToMeOnly = false;
	private String m_CategoryName;

	private eListType m_ListType;
	private eClosedAndNotDoneFilter m_ClosedAndNotDoneFilter;
	private boolean m_SortTasksByDistance=false;

	/**
	 * Builds the title from the list type and current filter, for example "Tasks - Today" for
	 * TaskListFilter 1.
	 */
	private void setTitleAccordingToFilter(){
		// List types other than Tasks, ComboboxTask and MD keep this empty title.
		String Title="";
		int Filter=-1;

		switch (m_ListType) {
			case Tasks:
            case ComboboxTask:
				if (ObjectsParser.isClosedAndNotDoneTasksList) {
					Title = getResources().getString(R.string.ClosedAndNotDoneTasks);
					switch (m_ClosedAndNotDoneFilter) {
						case Today:
							Title = Title + " - " + getResources().getString(R.string.Today);
							break;
						case Yesterday:
							Title = Title + " - " + getResources().getString(R.string.Yesterday);
							break;
						case LastWeek:
							Title = Title + " - " + getResources().getString(R.string.LastWeek);
							break;
						case LastMonth:
							// Item id 41 means "sort by priority and distance" here and "by
							// distance" in the list-type-15 sort menu, so one id drives both.
							Title = Title + " - " + getResources().getString(R.string.LastMonth);
							break;
                        case ThisMonth:
                            Title = Title + " - " + getResources().getString(R.string.ThisMonth);
                            break;
						// Any other filter value leaves the title without a date suffix.
						default:
							break;
					}
				} else {
					Title = getResources().getString(R.string.Tasks);
					Filter = AppConfiguration.TaskListFilter;
					switch (Filter) {
						// -1 and any value outside 0 to 4 leave the title as plain "Tasks".
						case -1:
							break;
						case 0:
							Title = Title + " - " + getResources().getString(R.string.All);
							break;
						case 1:
							Title = Title + " - " + getResources().getString(R.string.Today);
							break;
						case 2:
							Title = Title + " - " + getResources().getString(R.string.Yesterday);
							break;
						case 3:
							Title = Title + " - " + getResources().getString(R.string.Tomorrow);
							break;
						case 4:
							Title = Title + " - " + getResources().getString(R.string.ThisWeek);
							break;
					}
				}
				break;

			case MD:
				// A filter of 0 shows "All"; any other value is appended as a number, so 15 gives
				// "... - 15".
				if (AppConfiguration.ADListFilter==0)
					Title = getResources().getString(R.string.ActiveDevices)+" - All";
				else
					Title = getResources().getString(R.string.ActiveDevices)+" - " + AppConfiguration.ADListFilter;

				// The stored value is passed to Date as milliseconds since the epoch.
				Title =Title+" - "+ Utils.ConvertDateToString(new Date(AppConfiguration.LastMDListWithAssotiatedObjectsUpdated));

				break;
		}
		setTitle(Title);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return super.onCreateOptionsMenu(menu);

	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);

		// In assign-to-me mode the menu built by the superclass is kept as is and nothing below
		// runs.
		if (m_IsAssignToMeOnly)
			return true;

		// Items are rebuilt on every prepare, so clearing first keeps them from being added again
		// each time the menu opens.
		menu.clear();
		// The menu content depends on the position of the list type in eListType
		int ListTypeOrdinal = m_ListType.ordinal();
		// The menu is chosen by the ordinal of m_ListType, so the case numbers must follow the
		// declaration order of eListType; reordering that enum silently shows another list type's
		// menu.
		switch (ListTypeOrdinal){
			case 1: {
				if (AppConfiguration.IsOfflineMode || !AppConfiguration.LastConnectionSuccessful)
					menu.add(Menu.NONE, 2, 2, getResources().getString(R.string.Offline)).setIcon(R.drawable.disconnect_32).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
				if (ObjectsParser.isClosedAndNotDoneTasksList) {
                    menu.add(Menu.NONE, 24, 24, getResources().getString(R.string.TasksList)).setIcon(R.drawable.list_32).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                    SubMenu submenu = menu.addSubMenu(Menu.NONE, 7, 7, getResources().getString(R.string.FilterByDate)).setIcon(R.drawable.filter_data_32);
                    submenu.add(Menu.NONE, 9, 9, getResources().getString(R.string.Today));
                    submenu.add(Menu.NONE, 10, 10, getResources().getString(R.string.Yesterday));
                    submenu.add(Menu.NONE, 25, 25, getResources().getString(R.string.LastWeek));
                    submenu.add(Menu.NONE, 26, 26, getResources().getString(R.string.LastMonth));
                    submenu.add(Menu.NONE, 45, 45, getResources().getString(R.string.ThisMonth));
					// This break leaves the whole switch, so the closed-and-not-done list shows
					// only the offline icon, the way back to tasks and the date filter, with no
					// add, refresh or sort items.
					break;
				}
				// A value of -1 is the only one that enables grouping, date filtering and distance
				// sorting; any other value leaves them out.
				if (AppConfiguration.NumberOfTasksToDisplay==-1) {
					if (AppConfiguration.CheckPermission2(8388608)) {
						SubMenu submenu = menu.addSubMenu(Menu.NONE, 4, 4, getResources().getString(R.string.GroupBy)).setIcon(R.drawable.group_by_32);
						submenu.add(Menu.NONE, 6, 6, getResources().getString(R.string.Customer));
						submenu.add(Menu.NONE, 5, 5, getResources().getString(R.string.Category));
						if (AppConfiguration.CheckPermission3(524288)||
								AppConfiguration.CheckPermission3(1048576))
							submenu.add(Menu.NONE, 29, 29, getResources().getString(R.string.WorkOrder));
						for (String UserData:AppConfiguration.TaskUserDataArrayForGroupBy)
							if (UserData != null)
								submenu.add(Menu.NONE, 38, 38, UserData);
					}
					SubMenu submenu=menu.addSubMenu(Menu.NONE, 7, 7, getResources().getString(R.string.FilterByDate)).setIcon(R.drawable.filter_data_32);
					submenu.add(Menu.NONE, 8, 8, getResources().getString(R.string.All));
					submenu.add(Menu.NONE, 9, 9, getResources().getString(R.string.Today));
					submenu.add(Menu.NONE, 10, 10, getResources().getString(R.string.Yesterday));
					submenu.add(Menu.NONE, 11, 11, getResources().getString(R.string.Tomorrow));
					submenu.add(Menu.NONE, 12, 12, getResources().getString(R.string.ThisWeek));
				}
				if (AppConfiguration.StartupScreenType!=0)
					menu.add(Menu.NONE, 20, 20, getResources().getString(R.string.BackToMenu)).setIcon(R.drawable.home_32).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

				if (AppConfiguration.CheckPermission(256))
					menu.add(Menu.NONE, 21, 21, getResources().getString(R.string.AddTask)).setIcon(R.drawable.add_32);

				if (AppConfiguration.CheckPermission3(4))
					menu.add(Menu.NONE, 36, 36, getResources().getString(R.string.PullUnassignedTask));

				menu.add(Menu.NONE, 22, 22, getResources().getString(R.string.Refresh)).setIcon(R.drawable.refresh_32).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
				menu.add(Menu.NONE, 23, 23, getResources().getString(R.string.ClosedAndNotDone)).setIcon(R.drawable.list_cancel_32).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

				// The reorder item also needs API level 8 or higher.
				if (AppConfiguration.CheckPermission3(1) && Build.VERSION.SDK_INT >=8)
					menu.add(Menu.NONE, 33, 33, getResources().getString(R.string.Reorder));

				if (AppConfiguration.CheckSystemModules(16384))
					menu.add(Menu.NONE, 34, 34, getResources().getString(R.string.RouteOptimization));

				if (AppConfiguration.CheckPermission(1))
					menu.add(Menu.NONE, 35, 35, getResources().getString(R.string.Map));


				if (AppConfiguration.NumberOfTasksToDisplay==-1){
					if (!m_SortTasksByDistance)
						menu.add(Menu.NONE, 41, 41, getResources().getString(R.string.SortByPriorityAndDistance));
					else
						menu.add(Menu.NONE, 42, 42, getResources().getString(R.string.UnSort));
				}

				break;
			}
			case 0: {
				SubMenu m1 = menu.addSubMenu(Menu.NONE, 13, 13, getResources().getString(R.string.FilterByActiveDevices)).setIcon(R.drawable.filter_data_32);
				m1.add(Menu.NONE, 8, 8, getResources().getString(R.string.All));
				// These titles are plain numbers and are not translated.
				m1.add(Menu.NONE, 14, 14, "5");
				m1.add(Menu.NONE, 15, 15, "15");
				m1.add(Menu.NONE, 16, 16, "30");
				m1.add(Menu.NONE, 17, 17, "60");
				m1.add(Menu.NONE, 18, 18, "180");
				m1.add(Menu.NONE, 19, 19, "600");

				SubMenu m2 = menu.addSubMenu(Menu.NONE, 30, 30, getResources().getString(R.string.Sort)).setIcon(R.drawable.sort_32);
				m2.add(Menu.NONE, 31, 31, getResources().getString(R.string.ByName));
				m2.add(Menu.NONE, 32, 32, getResources().getString(R.string.ByTime));

				if (AppConfiguration.StartupScreenType!=0)
					menu.add(Menu.NONE, 20, 20, getResources().getString(R.string.BackToMenu)).setIcon(R.drawable.home_32).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
				menu.add(1, 22, 22, getResources().getString(R.string.Refresh)).setIcon(R.drawable.refresh_32).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
				break;
			}
			case 18: {
				// List type 18 always offers the full date filter, whatever NumberOfTasksToDisplay
				// holds.
				SubMenu Submenu=menu.addSubMenu(Menu.NONE, 7, 7, getResources().getString(R.string.FilterByDate)).setIcon(R.drawable.filter_data_32);
				Submenu.add(Menu.NONE, 8, 8, getResources().getString(R.string.All));
				Submenu.add(Menu.NONE, 9, 9, getResources().getString(R.string.Today));
				Submenu.add(Menu.NONE, 10, 10, getResources().getString(R.string.Yesterday));
				Submenu.add(Menu.NONE, 11, 11, getResources().getString(R.string.Tomorrow));
				Submenu.add(Menu.NONE, 12, 12, getResources().getString(R.string.ThisWeek));

				// Search is added only when CheckPermission3(8192) is false.
				if (!AppConfiguration.CheckPermission3(8192))
						menu.add(Menu.FIRST, 28, 28, getResources().getString(R.string.Search)).setIcon(R.drawable.binoculars_32).setActionView(R.layout.collapsible_edittext).
							setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);

				break;
			}
			case 16: {
				if (AppConfiguration.CheckPermission2(8388608)) {
					SubMenu submenu = menu.addSubMenu(Menu.NONE, 4, 4, getResources().getString(R.string.GroupBy)).setIcon(R.drawable.group_by_32);
					submenu.add(Menu.NONE, 6, 6, getResources().getString(R.string.Customer));
					submenu.add(Menu.NONE, 5, 5, getResources().getString(R.string.Category));
					for (String UserData:AppConfiguration.TaskUserDataArrayForGroupBy)
						if (UserData != null)
						submenu.add(Menu.NONE, 38, 38, UserData);
				}
				break;
			}
			case 15: {
				SubMenu submenu = menu.addSubMenu(Menu.NONE, 40, 40, getResources().getString(R.string.Sort)).setIcon(R.drawable.sort_32);
				submenu.add(Menu.NONE, 31, 31, getResources().getString(R.string.ByName));
				submenu.add(Menu.NONE, 41, 41, getResources().getString(R.string.ByDistance));
				menu.add(Menu.NONE, 43, 43, getResources().getString(R.string.POIType)).setIcon(R.drawable.filter_data_32).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
				menu.add(1, 22, 22, getResources().getString(R.string.Refresh)).setIcon(R.drawable.refresh_32).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
				break;
			}
			case 2:
			case 3: {
				String CategoryName = m_CategoryName;
				break;
			}
			default:
				break;
		}
		return true;
	}
}
