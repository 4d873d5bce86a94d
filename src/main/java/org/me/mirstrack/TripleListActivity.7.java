package org.me.mirstrack;

import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.util.Pair;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Locale;
import org.me.mirstrack.EMDKSymbol.EMDKScannerListener;
import org.me.mirstrack.Location.LocationMngr;
import org.me.mirstrack.Logging.OTLog;
import org.me.mirstrack.Map.OCMapActivity;
import org.me.mirstrack.NetworkConnection.ServerUpdater;
import org.me.mirstrack.NetworkConnection.WSProxy;
import org.me.mirstrack.Objects.ObjectsParser;
import org.me.mirstrack.Objects.Task;
import org.me.mirstrack.Objects.TaskToReport;

/**
 * A list screen whose content, menu actions and loading depend on m_ListType.
 */
public class TripleListActivity extends AppCompatBaseActivity implements EMDKScannerListener,
        ActivityCompat.OnRequestPermissionsResultCallback {
    private enum eListType {MD, Tasks, CatalogItemsTasks, CatalogItemsOrders, PoisOrders, PoisAttendnace, PoisTaskAdd,
        PoisForm, PoisFormCustomer, PoisFormDistributionCenter, Catalog, Form, TasksOthers, PoisRouteOptimizationDeparturePOI,
        PoisRouteOptimizationArrivalPOI, POIs, TasksUnassigned, DynamicCatalogItem, ComboboxTask}

    private boolean m_DisplayWaitPopup;
    private boolean m_IsAssignToMeOnly;

    private ProgressDialog m_ProgressDialog;
    private ArrayAdapter m_Adapter;
    private eListType m_ListType;
    private String m_StrToSearchInTasks;
    private boolean m_IsRefreshAfterReorderTasks;
    private boolean m_SortTasksByDistance;

    // For Poi types
    private int m_PoiLayerID;
    private String m_CategoryGUID;
    private EditText m_EditText;

    // For files
    private String m_FileName;
    private String m_FileURL;
    private boolean isSuccessfullySent;

    final Handler m_Handler;
    final Runnable m_UpdateUIAfterRefresh;

    ///region SubMenu actions

    private void showInformationOnNewIntent() {
        Intent i = new Intent(this, TableActivity.class);
        int requestCode = 0;

        switch (m_ListType) {
            case MD: {
                i.putExtra("ObjectType", "MD");
                requestCode = 0;
                break;
            }
            case Tasks: {
                // Confirm task
                if (!ObjectsParser.isClosedAndNotDoneTasksList &&
                        AppConfiguration.CheckPermission(536870912)) {
                    // The acknowledgement is sent only for a new task or one in SMSSent status, so
                    // reopening a task that was already acknowledged sends nothing.
                    if (AppConfiguration.SelectedTask.getStatus() == Task.eTaskStatus.NewTask ||
                            AppConfiguration.SelectedTask.getStatus() == Task.eTaskStatus.SMSSent) {
                        // TaskToReport is filled before the acknowledgement thread starts.
                        TaskToReport.init(AppConfiguration.SelectedTask.getTaskGuid(),
                                AppConfiguration.SelectedTask.getGUID(),
                                AppConfiguration.SelectedTask.getEmployeeName(),
                                AppConfiguration.SelectedTask.getName(),
                                ServerUpdater.eEntryType.ConfirmTask,
                                AppConfiguration.SelectedTask.getCategoryCode(),
                                AppConfiguration.SelectedTask.getCategoryGuid());
                        sendTaskAckOnNewThread();
                    }
                }

                i.putExtra("ObjectType", "Tasks");
                // Request codes: 9 for Tasks, 7 for unassigned tasks (shared with
                // showEmployeesList), 8 for others. MD, POIs and any unlisted type use 0.
                requestCode = 9;
                break;
            }
            case TasksUnassigned: {
                i.putExtra("ObjectType", "TasksUnassigned");
                if (m_IsAssignToMeOnly) {
                    i.putExtra("IsAssignToMeOnly", true);
                }

                requestCode = 7;
                break;
            }
            case TasksOthers: {
                i.putExtra("ObjectType", "TasksOthers");
                requestCode = 8;
                break;
            }
            case POIs: {
                i.putExtra("ObjectType", "CustomerDetails");
                break;
            }
        }

        startActivityForResult(i, requestCode);
    }

    private void showEmployeesList() {
        // This assumes m_ProgressDialog was shown by one of the loading methods; it is dismissed
        // before the next screen opens.
        m_ProgressDialog.dismiss();

        Intent i = new Intent(this, SimpleListActivity.class);
        i.putExtra("ObjectType", "Employees");
        startActivityForResult(i, 7);
    }

    private void showCustomerVisitsList() {
        m_ProgressDialog.dismiss();

        Intent i = new Intent(this, CustomerVisitsListActivity.class);
        startActivity(i);
    }

    ///endregion

    private void downloadFile() {
        m_ProgressDialog.dismiss();
        // The spinner is dismissed first, so the failure dialog is not shown beneath it.
        if (!isSuccessfullySent) {
            showConnectionFailedDialog();
            return;
        }

        WSProxy.downloadFile(AppConfiguration.DownloadGuid, m_FileName, m_FileURL);
    }

    ///region MAP/Waze feature

    private void showOnMap() {
        Intent i = new Intent(this, OCMapActivity.class);
        switch (m_ListType) {
            case Tasks:{
                i.putExtra("LayerType", "Tasks");
                break;
            }
            case MD:{
                i.putExtra("LayerType", "MD");
                break;
            }
            case POIs:{
                i.putExtra("LayerType", "POIs");
                break;
            }

        }
        startActivity(i);
    }

    private void showNavigationOnWaze() {
        try {
            String string = new String();
            switch (m_ListType) {
                case Tasks: {
                    string = AppConfiguration.SelectedTask.getUriForWaze();
                    break;
                }
                case MD: {
                    string = String.format(Locale.US, "waze://?ll=%f,%f&z=10&navigate=yes",
                            AppConfiguration.SelectedMD.getLocation().y, AppConfiguration.SelectedMD.getLocation().x);
                    break;
                }
            }
            startActivity(new Intent("android.intent.action.VIEW", Uri.parse(string)));
        }
        catch (Exception ex) {
            showDownloadWazeDialog();
        }
    }

    ///endregion

    private void showTaskAdditionalInfo(String additionalInfoXMLPath) {
        // The path position restarts at 0 and is then incremented, so every call opens the
        // additional info at depth 1.
        AppConfiguration.AdditionalInfoXMLXPath = "";
        AppConfiguration.AdditionalInfoXMLXPathPosition = 0;
        boolean displayCommandsList = Utils.needToDisplayCommandsList(additionalInfoXMLPath);

        Intent i = null;
        AppConfiguration.AdditionalInfoXMLXPath = additionalInfoXMLPath;
        AppConfiguration.AdditionalInfoXMLXPathPosition += 1;
        if (displayCommandsList) {
            i = new Intent(this, SimpleListActivity.class);
            i.putExtra("ObjectType", "AdditionalInfoXMLCommands");
            i.putExtra("CommandTitle", additionalInfoXMLPath);
            startActivity(i);
        }
        else {
            i = new Intent(this, TableActivity.class);
            i.putExtra("ObjectType", "TaskAdditionalInfo");
            i.putExtra("CommandTitle", additionalInfoXMLPath);
            startActivity(i);
        }
    }

    private void showEditScreen() {
        Intent i = new Intent(this, EmployeeVehicleEditActivity.class);
        startActivity(i);
    }

    /**
     * When isDisplayOnListAdapter is true, this refills m_Adapter and returns an empty list. When
     * it is false, it only returns the tasks that pass the date and completion tests, ignoring the
     * search text and the display cap.
     */
    private ArrayList<Task> filterTasks(boolean isDisplayOnListAdapter) {
        // The defaults cover all time. They stay that way for filter 0, for any unknown filter
        // value, and for the closed-and-not-done list.
        long fromMillisecond = 0;
        long toMillisecond = Long.MAX_VALUE;
        ArrayList<Task> listToReturn = new ArrayList<Task>();

        if (!ObjectsParser.isClosedAndNotDoneTasksList) {
            switch (AppConfiguration.TaskListFilter) {
                case 0:/* All tasks */ {
                    break;
                }
                case 1:/* Today */ {
                    fromMillisecond = Utils.getFirstMillisecond(Utils.getToday());
                    toMillisecond = Utils.getLastMillisecond(Utils.getToday());
                    break;
                }
                case 2:/* Yesterday */ {
                    fromMillisecond = Utils.getFirstMillisecond(Utils.getYesterday());
                    toMillisecond = Utils.getLastMillisecond(Utils.getYesterday());
                    break;
                }
                case 3:/* Tomorrow */ {
                    fromMillisecond = Utils.getFirstMillisecond(Utils.getTomorrow());
                    toMillisecond = Utils.getLastMillisecond(Utils.getTomorrow());
                    break;
                }
                case 4:/* This Week */ {
                    fromMillisecond = Utils.getFirstMillisecond(Utils.getWeekFirstDay());
                    // One week in milliseconds
                    toMillisecond = fromMillisecond + (604800000L - 1);
                    break;
                }
            }
        }

        if (isDisplayOnListAdapter) {
            Task task = null;
            m_Adapter.clear();

            int numberOfTasks = 0;
            ArrayList<Task> taskArray = null;
            // The closed-and-not-done, unassigned and others lists, and a refresh after
            // reordering, always read the parser's list. Only the plain task list uses
            // AppConfiguration.Tasks under protocol 16 and above.
            if (ObjectsParser.isClosedAndNotDoneTasksList ||
                    (m_ListType == eListType.TasksUnassigned) ||
                    (m_ListType == eListType.TasksOthers) ||
                    m_IsRefreshAfterReorderTasks) {
                taskArray = ObjectsParser.getTasksList();
            }
            else {
                if (AppConfiguration.ServerProtocol >= 16) {
                    taskArray = AppConfiguration.Tasks;
                }
                else {
                    taskArray = ObjectsParser.getTasksList();
                }
            }

            // Distances are set only on the first NumberOfTasksToDisplay tasks; later tasks keep
            // whatever distance they already had. A task gets Double.MAX_VALUE when either it or
            // the device has no location, which places it last within its importance group.
            if (m_SortTasksByDistance) {
                for (Task t : taskArray) {
                    if (AppConfiguration.NumberOfTasksToDisplay == -1 || numberOfTasks < AppConfiguration.NumberOfTasksToDisplay) {
                        double distance = Double.MAX_VALUE;
                        if (LocationMngr.hasLocation() && t.hasLocation()) {
                            distance = Utils.calcHaversineDistance(t.getLocation().y, t.getLocation().x, LocationMngr.getLatitudeDouble(), LocationMngr.getLongitudeDouble());
                        }

                        t.setDistance(distance);
                        ++numberOfTasks;
                    }
                }

                // This sorts taskArray in place. For protocol 16 and above that is the
                // AppConfiguration.Tasks list itself, so the new order persists after this call.
                Collections.sort(taskArray, new Comparator<Task>() {
                    @Override
                    public int compare(Task lhs, Task rhs) {
                        // Higher category importance comes first; ties are broken by the nearest
                        // distance.
                        int categoryImportanceResult = rhs.getCategoryImportance() - lhs.getCategoryImportance();
                        if (categoryImportanceResult != 0) {
                            return categoryImportanceResult;
                        }

                        // The doubles are compared directly rather than subtracted, because
                        // casting a difference to int would truncate small gaps to 0.
                        return lhs.getDistance() < rhs.getDistance() ? -1 : (lhs.getDistance() > rhs.getDistance() ? 1 : 0);
                    }
                });
            }

            if (taskArray != null) {
                int numsOfTasks = 0;
                StringBuilder taskGUIDS = new StringBuilder();
                Iterator<Task> iterator = taskArray.iterator();
                while (iterator.hasNext()) {
                    task = iterator.next();

                    // The log lists every GUID, each followed by a comma. For example, two tasks
                    // give "a,b,".
                    taskGUIDS.append(task.getGUID() + ",");
                }

                ArrayList<Pair<String, String>> paramsList = new ArrayList<Pair<String, String>>();
                paramsList.add(new Pair<String, String>("Tasks", taskGUIDS.toString()));
                OTLog.debug("TripleListActivity: TasksInDB: {Tasks}", paramsList, null);

                iterator = taskArray.iterator();
                while (iterator.hasNext()) {
                    task = iterator.next();

                    if (ObjectsParser.isClosedAndNotDoneTasksList) {
                        // Math.abs means the offset is always subtracted, whatever its sign. For
                        // example, a start of 10:00 with an offset of plus or minus 2 h is tested
                        // as 08:00 against the window.
                        if ((task.getStartDateFromEpoch() - Math.abs(AppConfiguration.GMTOffset) >= fromMillisecond) && (task.getStartDateFromEpoch() - Math.abs(AppConfiguration.GMTOffset) <= toMillisecond)) {
                            m_Adapter.add(task);
                        }
                    }
                    else {
                        // The cap counts tasks examined, not tasks added, so tasks hidden by the
                        // date, completion or search test still use up slots.
                        // NumberOfTasksToDisplay of -1 means no cap, and the closed-and-not-done
                        // list is never capped.
                        if (AppConfiguration.NumberOfTasksToDisplay == -1 || numsOfTasks < AppConfiguration.NumberOfTasksToDisplay) {
                            // From protocol 18 the CompletedTasks set is not consulted; below 18,
                            // tasks completed locally stay hidden.
                            if (AppConfiguration.ServerProtocol >= 18) {
                                if ((task.getStartDateFromEpoch() - Math.abs(AppConfiguration.GMTOffset) >= fromMillisecond) && (task.getStartDateFromEpoch() - Math.abs(AppConfiguration.GMTOffset) <= toMillisecond) &&
                                        (m_StrToSearchInTasks.length() == 0 || (task.contains(m_StrToSearchInTasks)))) {
                                    m_Adapter.add(task);
                                }
                            } else {
                                if ((task.getStartDateFromEpoch() - Math.abs(AppConfiguration.GMTOffset) >= fromMillisecond) && (task.getStartDateFromEpoch() - Math.abs(AppConfiguration.GMTOffset) <= toMillisecond) &&
                                        !AppConfiguration.CompletedTasks.contains(task.getGUID()) &&
                                        (m_StrToSearchInTasks.length() == 0 || (task.contains(m_StrToSearchInTasks)))) {
                                    m_Adapter.add(task);
                                }
                            }

                            ++numsOfTasks;
                        }
                    }
                }

                // This runs after the adapter is filled, because the subtitle reads
                // m_Adapter.getCount().
                if (AppConfiguration.DisplayTasksSummary) {
                    setSubtitle();
                }
            }

            m_Adapter.notifyDataSetChanged();
        }
        else {
            ArrayList<Task> taskArray = null;
            // Unlike the adapter branch, only the closed-and-not-done and unassigned lists read
            // the parser's list here.
            if (ObjectsParser.isClosedAndNotDoneTasksList ||
                    (m_ListType == eListType.TasksUnassigned)) {
                taskArray = ObjectsParser.getTasksList();
            }
            else {
                if (AppConfiguration.ServerProtocol >= 16) {
                    taskArray = AppConfiguration.Tasks;
                }
                else {
                    taskArray = ObjectsParser.getTasksList();
                }
            }

            if (taskArray != null) {
                Iterator<Task> iterator = taskArray.iterator();
                while (iterator.hasNext()) {
                    Task task = iterator.next();

                    if (AppConfiguration.ServerProtocol >= 18) {
                        if ((task.getStartDateFromEpoch() - Math.abs(AppConfiguration.GMTOffset) >= fromMillisecond) && (task.getStartDateFromEpoch() - Math.abs(AppConfiguration.GMTOffset) <= toMillisecond)) {
                            listToReturn.add(task);
                        }
                    }
                    else {
                        if ((task.getStartDateFromEpoch() - Math.abs(AppConfiguration.GMTOffset) >= fromMillisecond) && (task.getStartDateFromEpoch() - Math.abs(AppConfiguration.GMTOffset) <= toMillisecond) &&
                                !AppConfiguration.CompletedTasks.contains(task.getGUID())) {
                            listToReturn.add(task);
                        }
                    }
                }
            }
        }

        return listToReturn;
    }

    private ArrayList<Task> getTasksForToday() {
        long fromMillisecond = Utils.getFirstMillisecond(Utils.getToday());
        long toMillisecond = Utils.getLastMillisecond(Utils.getToday());
        ArrayList<Task> listToReturn = new ArrayList<Task>();

        ArrayList<Task> taskArray = null;
        if (AppConfiguration.ServerProtocol >= 16) {
            taskArray = AppConfiguration.Tasks;
        }
        else {
            taskArray = ObjectsParser.getTasksList();
        }

        Iterator<Task> iterator = taskArray.iterator();
        while (iterator.hasNext()) {
            Task task = iterator.next();

            if (AppConfiguration.ServerProtocol >= 18) {
                if ((task.getStartDateFromEpoch() - Math.abs(AppConfiguration.GMTOffset) >= fromMillisecond) && (task.getStartDateFromEpoch() - Math.abs(AppConfiguration.GMTOffset) <= toMillisecond)) {
                    listToReturn.add(task);
                }
            }
            else {
                if ((task.getStartDateFromEpoch() - Math.abs(AppConfiguration.GMTOffset) >= fromMillisecond) && (task.getStartDateFromEpoch() - Math.abs(AppConfiguration.GMTOffset) <= toMillisecond) &&
                        !AppConfiguration.CompletedTasks.contains(task.getGUID())) {
                    listToReturn.add(task);
                }
            }
        }

        return listToReturn;
    }

    private void downloadActiveDevices() {
        Thread t = new Thread() {
            public void run() {
                // Protocol 19 and above requests the second variant of the device list.
                ServerUpdater.eEntryType entryType = AppConfiguration.ServerProtocol >= 19 ? ServerUpdater.eEntryType.RequestMdListWithAssociatedObjects2 : ServerUpdater.eEntryType.RequestMdListWithAssociatedObjects;

                ServerUpdater.SendReport(entryType, "<ActivityFilter>"+ AppConfiguration.ADListFilter + "</ActivityFilter>", 0, false, true, true);
                // The flag is set before the post so the UI runnable sees it.
                m_DisplayWaitPopup = true;
                m_Handler.post(m_UpdateUIAfterRefresh);
            }
        };

        t.start();
        // The thread is already running when the spinner appears; m_UpdateUIAfterRefresh is posted
        // when the load finishes.
        m_ProgressDialog = ProgressDialog.show(this, getResources().getString(R.string.PleaseWait), getResources().getString(R.string.LoadingData), true);
    }


    private void refreshPoiList() {
        Thread t = new Thread() {
            public void run() {
                Utils.downloadCatalogItemsFromTransactionID();
                int layerID = -1;
                // The layer filter applies only when a category GUID is set; -1 is used otherwise.
                if (m_CategoryGUID != null) {
                    layerID = m_PoiLayerID;
                }
                String strToSearch = "";
                if (m_EditText != null) {
                    // The search text is lowercased before it is passed to the database query.
                    strToSearch = m_EditText.getText().toString().toLowerCase();
                }

                ObjectsParser.setPoisList(AppConfiguration.DB.getPoisAsArray(layerID, strToSearch, AppConfiguration.HasPrivatePois, AppConfiguration.PoiTypesToDisplay, false, null));
                m_DisplayWaitPopup = true;
                m_Handler.post(m_UpdateUIAfterRefresh);
            }
        };

        t.start();
        m_ProgressDialog = ProgressDialog.show(this, getResources().getString(R.string.PleaseWait), getResources().getString(R.string.LoadingData), true);
    }

    private void downloadTasks() {
        // The flag is cleared before the thread starts, so filterTasks applies the normal date
        // filter to the result.
        ObjectsParser.isClosedAndNotDoneTasksList = false;
        Thread t = new Thread() {
            public void run() {
                if (AppConfiguration.ServerProtocol >= 16) {
                    if (AppConfiguration.LastConnectionSuccessful) {
                        // The outbox is flushed before tasks are re-read only when the last
                        // connection succeeded. Otherwise the list is redisplayed from the current
                        // AppConfiguration.Tasks.
                        int numPrevElements = AppConfiguration.DB.getOutboxItemsReadyToSendAsArray().size();
                        if (numPrevElements > 0) {
                            ServerUpdater.runSyncService();
                        }

                        // Wait for the outbox to empty, giving up after 5 polls without progress
                        int numNoChangeIterations = 0;
                        while ((AppConfiguration.DB.getOutboxItemsReadyToSendAsArray().size() > 0) &&
                                ((numNoChangeIterations < 5) || (AppConfiguration.DB.getOutboxItemsReadyToSendAsArray().size() != numPrevElements))) {
                            if (AppConfiguration.DB.getOutboxItemsReadyToSendAsArray().size() != numPrevElements) {
                                numPrevElements = AppConfiguration.DB.getOutboxItemsReadyToSendAsArray().size();
                                numNoChangeIterations = 0;
                            } else {
                                numNoChangeIterations++;
                            }

                            try {
                                sleep(3000);
                            } catch (InterruptedException e) {
                            }
                        }

                        // This is checked again because the sync above may have failed the
                        // connection.
                        if (AppConfiguration.LastConnectionSuccessful) {
                            Utils.downloadCatalogItemsFromTransactionID();
                            AppConfiguration.Tasks = AppConfiguration.DB.getTasksAsArray();

                            // Local completions are cleared only after a successful re-read, so
                            // they stay hidden until the server list replaces them.
                            if (AppConfiguration.ServerProtocol < 18) {
                                if (AppConfiguration.LastConnectionSuccessful) {
                                    AppConfiguration.CompletedTasks.clear();
                                }
                            }
                        }
                    }
                }
                else {
                    // Below protocol 16 the list is requested from the server; protocol 13 and
                    // above uses the second request type.
                    ServerUpdater.SendReport(AppConfiguration.ServerProtocol >= 13 ? ServerUpdater.eEntryType.RequestTaskList2 : ServerUpdater.eEntryType.RequestTaskList, "", 0, false, true, true);
                }

                m_DisplayWaitPopup = true;
                m_Handler.post(m_UpdateUIAfterRefresh);
            }
        };

        t.start();
        m_ProgressDialog = ProgressDialog.show(this, getResources().getString(R.string.PleaseWait), getResources().getString(R.string.LoadingData), true);
    }

    private void downloadTasks(final int fromDay, final int toDay) {
        // The flag is set before the thread starts, so filterTasks shows this list without a date
        // window or cap.
        ObjectsParser.isClosedAndNotDoneTasksList = true;
        Thread t = new Thread() {
            public void run() {
                // For example, fromDay 0 and toDay 7 give
                // "<OnlyClosedAndNotDone>1</OnlyClosedAndNotDone><FromDay>0</FromDay><ToDay>7</ToDay>".
                String params = String.format("<OnlyClosedAndNotDone>1</OnlyClosedAndNotDone><FromDay>%d</FromDay><ToDay>%d</ToDay>", fromDay, toDay);
                ServerUpdater.SendReport(AppConfiguration.ServerProtocol >= 13 ? ServerUpdater.eEntryType.RequestTaskList2 : ServerUpdater.eEntryType.RequestTaskList, params, 0, false, true, true);
                m_DisplayWaitPopup = true;
                m_Handler.post(m_UpdateUIAfterRefresh);
            }
        };

        t.start();
        m_ProgressDialog = ProgressDialog.show(this, getResources().getString(R.string.PleaseWait), getResources().getString(R.string.LoadingData), true);
    }

    private void setSubtitle() {
        try {
            ArrayList<Task> taskArray = null;
            if (AppConfiguration.ServerProtocol >= 16) {
                taskArray = AppConfiguration.Tasks;
            }
            else {
                taskArray = ObjectsParser.getTasksList();
            }

            int totalNumberOfTasks = taskArray.size();
            int numberOfTasksInTable = m_Adapter.getCount();
            String subTitle = "";
            // Filter 0 shows only the displayed count; other filters show displayed/total, such as
            // 3/10.
            if (AppConfiguration.TaskListFilter == 0) {
                subTitle += String.format("%s %d %s", getResources().getString(R.string.Total), numberOfTasksInTable, getResources().getString(R.string.Tasks));
            } else {
                subTitle += String.format("%s %d/%d %s", getResources().getString(R.string.Total), numberOfTasksInTable, totalNumberOfTasks, getResources().getString(R.string.Tasks));
            }

            // Filter values outside 0 to 4 add no suffix.
            switch (AppConfiguration.TaskListFilter) {
                case 0: {
                    subTitle += " - " + getResources().getString(R.string.All);
                    break;
                }
                case 1: {
                    subTitle += " - " + getResources().getString(R.string.Today);
                    break;
                }
                case 2: {
                    subTitle += " - " + getResources().getString(R.string.Yesterday);
                    break;
                }
                case 3: {
                    subTitle += " - " + getResources().getString(R.string.Tomorrow);
                    break;
                }
                case 4: {
                    subTitle += " - " + getResources().getString(R.string.ThisWeek);
                    break;
                }
            }

            TextView subtitle = (TextView) findViewById(R.id.Subtitle);
            subtitle.setText(subTitle);
        } catch (Exception e) {
        }
    }

}
