package org.me.mirstrack;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.app.ActivityCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import java.util.Timer;

import org.me.mirstrack.Adapters.TaskAdapter;
import org.me.mirstrack.DynamicListView.ListViewDraggingAnimation;
import org.me.mirstrack.EMDKSymbol.EMDKScannerListener;
import org.me.mirstrack.Objects.ObjectsParser;
import org.me.mirstrack.Objects.TaskToAdd;

public class TripleListActivity extends AppCompatBaseActivity implements
        EMDKScannerListener,
        ActivityCompat.OnRequestPermissionsResultCallback {

    private ArrayAdapter m_Adapter;
    private ListView _listView;
    private eClosedAndNotDoneFilter m_ClosedAndNotDoneFilter;
    private EditText m_EditText;
    private String m_StrToSearchInTasks;
    private Timer m_Timer;
    private eListType m_ListType;
    private boolean m_SortTasksByDistance;

    private enum eClosedAndNotDoneFilter {
        Today,
        Yesterday,
        LastWeek,
        LastMonth,
        ThisMonth
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // the menu handling depends on the kind of list currently shown
        switch (m_ListType.ordinal()) {
            // Both list types open the scanner for any menu item, without checking its id.
            case 2:
            case 3: {
                displayScannerActivity();
                return true;
            }
            // Paths that break here fall through to the superclass handler at the end. Unknown ids
            // are consumed by returning true.
            case 15: {
                switch (item.getItemId()) {
                    case 22: {
                        refreshPoiList();
                    } break;
                    case 31: {
                        // The sort type is set globally first, because
                        // setItemsInPoiListAdapterAndSaveSortType reads it from AppConfiguration.
                        AppConfiguration.POIsSortType = AppConfiguration.ePOIsSortType.Name;
                        setItemsInPoiListAdapterAndSaveSortType();
                    } break;
                    case 41: {
                        AppConfiguration.POIsSortType = AppConfiguration.ePOIsSortType.Distance;
                        setItemsInPoiListAdapterAndSaveSortType();
                    } break;
                    case 43: {
                        showPoiTypesAlertDialog();
                    } break;
                    default:
                        return true;
                }
            } break;

            // Filter items 8 to 12 break out of the inner switch so the shared tail persists the
            // filter and refilters. Every other item returns early.
            case 1: {

                switch (item.getItemId()) {
                    case 3: {
                        startActivity(new Intent(this, SettingsListActivity.class));
                        return true;
                    }
                    case 8: {
                        AppConfiguration.TaskListFilter = 0;
                    } break;
                    case 9: {
                        // On the closed-and-not-done list, Today and Yesterday fetch a day range
                        // from the server instead of setting the local filter. The pair is a start
                        // and end offset in days from today, so (-1,-1) covers yesterday only.
                        if (ObjectsParser.isClosedAndNotDoneTasksList) {
                            m_ClosedAndNotDoneFilter = eClosedAndNotDoneFilter.Today;
                            downloadTasks(0,0);
                            return true;
                        }
                        AppConfiguration.TaskListFilter = 1;
                    } break;
                    case 10: {
                        if (ObjectsParser.isClosedAndNotDoneTasksList) {
                            m_ClosedAndNotDoneFilter = eClosedAndNotDoneFilter.Yesterday;
                            downloadTasks(-1,-1);
                            return true;
                        }
                        AppConfiguration.TaskListFilter = 2;
                    } break;
                    case 11: {
                        AppConfiguration.TaskListFilter = 3;
                    } break;
                    case 12: {
                        AppConfiguration.TaskListFilter = 4;
                    } break;

                    case 35: {
                        AppConfiguration.SelectedTask = null;
                        // The casts here and in case 33 assume this list type always uses a
                        // TaskAdapter.
                        AppConfiguration.FilteredTasks = ((TaskAdapter) m_Adapter).getItems();
                        showOnMap();
                        return true;
                    }

                    case 34: {
                        // Route optimization only opens when at least one task is scheduled for
                        // today.
                        if (getTasksForToday().size() == 0) {
                            showThereAreNoTasksForTodayDialog();
                        }
                        else {
                            startActivity(new Intent(this, RouteOptimizationActivity.class));
                        }
                        return true;
                    }

                    case 36: {
                        showPullUnassignedTaskAlertDialog();
                        return true;
                    }

                    case 21: {
                        // The external extension replaces the built-in add-task screen only when
                        // the position set exists and contains AddTask. Its result comes back
                        // under request code 4.
                        if ((AppConfiguration.OTExtensionPositionSet != null) &&
                                (AppConfiguration.OTExtensionPositionSet.contains(AppConfiguration.OTExtensionPosition.AddTask))) {
                            Intent intent = new Intent();
                            intent.setComponent(new ComponentName("org.officecore.OTExtension",
                                    "org.officecore.OTExtension.MainActivity"));
                            intent.putExtra("EmployeeNumber", AppConfiguration.EmployeeNumber);
                            startActivityForResult(intent, 4);
                        } else {
                            TaskToAdd.init();
                            startActivity(new Intent(this, AddTaskActivity.class));
                        }
                        return true;
                    }

                    case 22: {
                        downloadTasks();
                        return true;
                    }


                    case 20: {
                        // The timer is cancelled and released before finishing, so its tasks stop
                        // running after the screen closes.
                        if (m_Timer != null) {
                            m_Timer.cancel();
                            m_Timer = null;
                        }
                        finish();
                        return true;
                    }

                    case 24: {
                        // Returning to the normal list re-enables the context menu. The
                        // closed-list flag must be cleared before filterTasks so the regular list
                        // is filtered. invalidateOptionsMenu rebuilds the menu for the new mode.
                        registerForContextMenu(_listView);
                        ObjectsParser.isClosedAndNotDoneTasksList = false;
                        filterTasks(true);
                        setTitleAccordingToFilter();
                        invalidateOptionsMenu();
                        return true;
                    }
                    case 23: {
                        // The context menu is disabled while the closed-and-not-done list is
                        // shown. The list opens on today's range.
                        unregisterForContextMenu(_listView);
                        m_ClosedAndNotDoneFilter = eClosedAndNotDoneFilter.Today;
                        downloadTasks(0,0);
                        invalidateOptionsMenu();
                        return true;
                    }
                    case 25: {
                        m_ClosedAndNotDoneFilter = eClosedAndNotDoneFilter.LastWeek; downloadTasks(-7,0);
                        return true;
                    }
                    case 26: {
                        m_ClosedAndNotDoneFilter = eClosedAndNotDoneFilter.LastMonth;
                        downloadTasks(-30, 0);
                        return true;
                    }
                    case 45: {
                        m_ClosedAndNotDoneFilter = eClosedAndNotDoneFilter.ThisMonth;
                        // Worked example: on the 14th of a 31-day month this calls
                        // downloadTasks(-14, 17).
                        int CurrentDayOfMonth = Utils.getCurrentDayOfMonth();
                        int LastDayOfMonth = Utils.getLastDayOfMonth();
                        downloadTasks(-CurrentDayOfMonth, LastDayOfMonth - CurrentDayOfMonth);
                        return true;
                    }
                    case 33: {
                        // The current adapter items are passed through a static field for the
                        // reorder screen, whose result arrives under request code 6.
                        AppConfiguration.TasksForReorder = ((TaskAdapter)m_Adapter).getItems();
                        startActivityForResult(new Intent(this, ListViewDraggingAnimation.class), 6);
                        return true;
                    }
                    case 6: {
                        // The chosen view type is persisted before switching, so the grouped
                        // screen is shown on the next start. This activity finishes so it does not
                        // stay beneath that screen.
                        SharedPreferences.Editor editor = getSharedPreferences("MyPrefsFile", 0).edit(); // 0 - for private mode
                        editor.putInt(AppConfiguration.TasksView_TypeString, 1);
                        editor.commit();
                        AppConfiguration.TasksView_Type = 1;
                        Intent intent = new Intent(this, TasksListGroupByCustomerActivity.class);
                        intent.putExtra("GroupByType", "Customer");
                        startActivity(intent);
                        finish();
                        return true;
                    }
                    case 5: {
                        SharedPreferences.Editor editor = getSharedPreferences("MyPrefsFile", 0).edit(); // 0 - for private mode
                        editor.putInt(AppConfiguration.TasksView_TypeString, 2);
                        editor.commit();
                        AppConfiguration.TasksView_Type = 2;
                        Intent intent = new Intent(this, TasksListGroupByCustomerActivity.class);
                        intent.putExtra("GroupByType", "Category");
                        startActivity(intent);
                        finish();
                        return true;
                    }
                    case 41: {
                        m_SortTasksByDistance = true;
                        filterTasks(true);
                        return true;
                    }
                    case 42: {
                        m_SortTasksByDistance = false;
                        // Only protocol 16 and above reloads tasks from the local database to drop
                        // the distance ordering before refiltering.
                        if (AppConfiguration.ServerProtocol >= 16) {
                            AppConfiguration.Tasks = AppConfiguration.DB.getTasksAsArray();
                        }
                        filterTasks(true);
                        return true;
                    }

                    case 38: {
                        SharedPreferences.Editor editor = getSharedPreferences("MyPrefsFile", 0).edit(); // 0 - for private mode
                        editor.putInt(AppConfiguration.TasksView_TypeString, 3);
                        // For a custom grouping the menu item's title is the group key. It is
                        // stored and passed as GroupByType.
                        editor.putString(AppConfiguration.TasksViewGroupBy_TypeString, item.getTitle().toString());
                        editor.commit();
                        AppConfiguration.TasksView_Type = 3;
                        AppConfiguration.TaskViewGroupByData = item.getTitle().toString();
                        Intent intent = new Intent(this, TasksListGroupByCustomerActivity.class);
                        intent.putExtra("GroupByType", item.getTitle());
                        startActivity(intent);
                        finish();
                        return true;
                    }

                    case 29: {
                        SharedPreferences.Editor editor = getSharedPreferences("MyPrefsFile", 0).edit(); // 0 - for private mode
                        editor.putInt(AppConfiguration.TasksView_TypeString, 4);
                        editor.commit();
                        AppConfiguration.TasksView_Type = 4;
                        Intent intent = new Intent(this, TasksListGroupByCustomerActivity.class);
                        intent.putExtra("GroupByType", "WorkOrder");
                        startActivity(intent);
                        finish();
                        return true;
                    }
                    default:
                        return true;
                }
                // Shared tail for filter items 8 to 12: commit synchronously, then update the
                // title and refilter with the new value.
                SharedPreferences.Editor editor = getSharedPreferences("MyPrefsFile", 0).edit(); // 0 - for private mode
                editor.putInt(AppConfiguration.TasksFilter_TypeString, AppConfiguration.TaskListFilter);
                editor.commit();
                setTitleAccordingToFilter();
                filterTasks(true);
            } break;
            // This list type repeats the filter items of case 1, adds the search field, and has no
            // view or sort items.
            case 18: {
                switch (item.getItemId()) {
                    case 25: {
                        m_ClosedAndNotDoneFilter = eClosedAndNotDoneFilter.LastWeek;
                        downloadTasks(-7, 0);
                        return true;
                    }
                    case 26: {
                        m_ClosedAndNotDoneFilter = eClosedAndNotDoneFilter.LastMonth;
                        downloadTasks(-30, 0);
                        return true;
                    }
                    case 28: {
                        // search field in the action bar filters the task list as the user types
                        m_EditText = (EditText) item.getActionView().findViewById(R.id.editSearch);
                        m_EditText.addTextChangedListener(new TextWatcher() {
                            @Override
                            public void onTextChanged(CharSequence sequence, int start, int before, int count) {
                                m_StrToSearchInTasks = sequence.toString();
                                filterTasks(true);
                            }

                            @Override
                            public void afterTextChanged(Editable editable) {}

                            @Override
                            public void beforeTextChanged(CharSequence sequence, int start, int count, int after) {}
                        });
                        ((ImageView) item.getActionView().findViewById(R.id.image_scanBarcodeSearch))
                                .setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                displayScannerActivity();
                            }
                        });
                        item.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
                            @Override
                            public boolean onMenuItemActionCollapse(MenuItem menuItem) {
                                // Clearing the text on collapse fires onTextChanged with an empty
                                // string, which refilters and restores the full list.
                                m_EditText.setText("");
                                return true;
                            }

                            @Override
                            public boolean onMenuItemActionExpand(MenuItem menuItem) {
                                return true;
                            }
                        });
                        return true;
                    }
                    case 8: {
                        AppConfiguration.TaskListFilter = 0;
                    } break;
                    case 9: {
                        if (ObjectsParser.isClosedAndNotDoneTasksList) {
                            m_ClosedAndNotDoneFilter = eClosedAndNotDoneFilter.Today;
                            downloadTasks(0,0);
                            return true;
                        }
                        AppConfiguration.TaskListFilter = 1;
                    } break;
                    case 10: {
                        if (ObjectsParser.isClosedAndNotDoneTasksList) {
                            m_ClosedAndNotDoneFilter = eClosedAndNotDoneFilter.Yesterday;
                            downloadTasks(-1,-1);
                            return true;
                        }
                        AppConfiguration.TaskListFilter = 2;
                    } break;
                    case 11: {
                        AppConfiguration.TaskListFilter = 3;
                    } break;
                    case 12: {
                        AppConfiguration.TaskListFilter = 4;
                    } break;
                    default:
                        return true;
                }
                SharedPreferences.Editor editor = getSharedPreferences("MyPrefsFile", 0).edit(); // 0 - for private mode
                editor.putInt(AppConfiguration.TasksFilter_TypeString, AppConfiguration.TaskListFilter);
                editor.commit();
                setTitleAccordingToFilter();
                filterTasks(true);
            } break;
            // Same view switches as case 1, but these use the unassigned-task preference keys and
            // add the IsUnassignedTasks extra.
            case 16: {
                switch (item.getItemId()) {
                    case 6: {
                        SharedPreferences.Editor editor = getSharedPreferences("MyPrefsFile", 0).edit(); // 0 - for private mode
                        editor.putInt(AppConfiguration.UnassignedTasksView_TypeString, 1);
                        editor.commit();
                        AppConfiguration.UnassignedTasksView_Type = 1;
                        Intent intent = new Intent(this, TasksListGroupByCustomerActivity.class);
                        intent.putExtra("GroupByType", "Customer");
                        intent.putExtra("IsUnassignedTasks", true);
                        startActivity(intent);
                        finish();
                        return true;
                    }
                    case 5: {
                        SharedPreferences.Editor editor = getSharedPreferences("MyPrefsFile", 0).edit(); // 0 - for private mode
                        editor.putInt(AppConfiguration.UnassignedTasksView_TypeString, 2);
                        editor.commit();
                        AppConfiguration.UnassignedTasksView_Type = 2;
                        Intent intent = new Intent(this, TasksListGroupByCustomerActivity.class);
                        intent.putExtra("GroupByType", "Category");
                        intent.putExtra("IsUnassignedTasks", true);
                        startActivity(intent);
                        finish();
                        return true;
                    }
                    case 38: {
                        SharedPreferences.Editor editor = getSharedPreferences("MyPrefsFile", 0).edit(); // 0 - for private mode
                        editor.putInt(AppConfiguration.UnassignedTasksView_TypeString, 3);
                        editor.putString(AppConfiguration.UnassignedTasksViewGroupBy_TypeString, item.getTitle().toString());
                        editor.commit();
                        AppConfiguration.UnassignedTasksView_Type = 3;
                        Intent intent = new Intent(this, TasksListGroupByCustomerActivity.class);
                        intent.putExtra("GroupByType", item.getTitle());
                        intent.putExtra("IsUnassignedTasks", true);
                        startActivity(intent);
                        finish();
                        return true;
                    }
                    default:
                        // Every branch of this case returns. A branch that only breaks would fall
                        // through into case 0 below, because this case has no break.
                        return true;
                }
            }
            // Sort and age items break to the shared tail below, which persists both settings and
            // downloads again.
            case 0: {
                switch (item.getItemId()) {
                    case 3: {
                        startActivity(new Intent(this, SettingsListActivity.class));
                        return true;
                    }
                    case 22: {
                        downloadActiveDevices();
                        return true;
                    }
                    case 31 : {
                        AppConfiguration.MDSortType = AppConfiguration.eMDSortType.ABC;
                    } break;
                    case 32 : {
                        AppConfiguration.MDSortType = AppConfiguration.eMDSortType.Time;
                    } break;
                    case 14 : {
                        AppConfiguration.ADListFilter = 5;
                    } break;
                    case 15 : {
                        AppConfiguration.ADListFilter = 15;
                    } break;
                    case 16 : {
                        AppConfiguration.ADListFilter = 30;
                    } break;
                    case 17 : {
                        AppConfiguration.ADListFilter = 60;
                    } break;
                    case 18 : {
                        AppConfiguration.ADListFilter = 180;
                    } break;
                    case 19 : {
                        AppConfiguration.ADListFilter = 600;
                    } break;
                    case 8 : {
                        AppConfiguration.ADListFilter = 0;
                    } break;
                    case 20: {
                        if (m_Timer != null) {
                            m_Timer.cancel();
                            m_Timer = null;
                        }
                        finish();
                        return true;
                    }
                    default:
                        return true;
                }
                // Both the filter and the sort type are written on every change, whichever one the
                // item set.
                SharedPreferences.Editor editor = getSharedPreferences("MyPrefsFile", 0).edit(); // 0 - for private mode
                editor.putInt(AppConfiguration.ActiveDevices_TypeString, AppConfiguration.ADListFilter);
                editor.putInt(AppConfiguration.MDSortType_TypeString, AppConfiguration.MDSortType.getValue());
                editor.commit();
                downloadActiveDevices();
            } break;
        }
        // Reached only by items that broke out of an inner switch in cases 1, 15, 18 and 0.
        return super.onOptionsItemSelected(item);
    }

}
