package org.me.mirstrack;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.view.MenuItem;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;

import java.util.ArrayList;

import org.me.mirstrack.Adapters.TaskAdapter;
import org.me.mirstrack.EMDKSymbol.EMDKScannerListener;
import org.me.mirstrack.Location.LocationMngr;
import org.me.mirstrack.NetworkConnection.ServerUpdater;
import org.me.mirstrack.Objects.MobileDevice;
import org.me.mirstrack.Objects.ObjectsParser;
import org.me.mirstrack.Objects.Task;
import org.me.mirstrack.Objects.TaskExternalFile;
import org.me.mirstrack.Objects.TaskToReport;

/**
 * Activity that shows one of several lists, picked by m_ListType, and runs the actions offered in
 * each row's context menu.
 */
public class TripleListActivity extends AppCompatBaseActivity implements EMDKScannerListener, ActivityCompat.OnRequestPermissionsResultCallback {

    /**
     * Written on the worker threads started below and read by the runnables they post back through
     * m_Handler.
     */
    private boolean isSuccessfullySent;
    private ArrayAdapter m_Adapter;
    /**
     * Zero until the first accepted context-menu selection.
     */
    private long m_LastTimeOptionMenuPressed;
    private eListType m_ListType;
    private ProgressDialog m_ProgressDialog;
    /**
     * Runs the UI-update runnables once a background request has finished.
     */
    final Handler m_Handler;
    final Runnable m_UpdateUIAfterDownloadEmployeeList;
    final Runnable m_UpdateUIAfterCustomerVisitsList;
    final Runnable m_UpdateUIAfterPrepareTaskExternalFileForDownload;
    private EditText m_EditText;
    private String m_FileName;
    private String m_FileURL;

    /*
     * Handles the context menu of the list: reads the chosen item, prepares the
     * task report, and starts the dialog, form, location check or download that applies.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {

        // A second selection within DoubleTapInterval of the last accepted one is swallowed. The
        // timestamp changes only when a selection is accepted, so rapid taps do not stretch the
        // window. With an interval of 1000 ms and an accepted tap at 5000, a tap at 5600 is
        // ignored and one at 6000 goes through, because the comparison is strict. A value of 0
        // means nothing was accepted yet, so the first selection always passes.
        if ((m_LastTimeOptionMenuPressed > 0)
                && (System.currentTimeMillis() < (m_LastTimeOptionMenuPressed + AppConfiguration.DoubleTapInterval)))
            return true;
        else
            m_LastTimeOptionMenuPressed = System.currentTimeMillis();

        // Each list type reads its row from the menu's AdapterContextMenuInfo position, so the
        // adapter's items must match the type in m_ListType.
        switch (m_ListType) {
            case Tasks:
                AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();

                Task currTask = (Task) m_Adapter.getItem(info.position);
                ServerUpdater.eEntryType EntryTypeToSend = ServerUpdater.eEntryType.ConfirmTask;

                // Default report target. Every id that ends in break sets it again at the common
                // path below, with the task's own category in place of SelectedTask's.
                TaskToReport.init(currTask.getTaskGuid(), currTask.getGUID(), currTask.getName(),
                        currTask.getEmployeeName(), ServerUpdater.eEntryType.ConfirmTask,
                        AppConfiguration.SelectedTask.getCategoryCode(),
                        AppConfiguration.SelectedTask.getCategoryGuid());

                // navigateToForms: no form is shown and none is required, so the entry is sent directly.
                // setExtInfoGuids: no form is shown although one is required.
                boolean navigateToForms = false;
                boolean setExtInfoGuids = false;

                // Ids that return handle themselves. Ids that break fall through to the shared
                // send, form or location logic after the switch, using EntryTypeToSend and the two
                // flags.
                switch (item.getItemId()) {
                    // ConfirmTask never looks for a form and always takes the direct-send path.
                    case 2:
                        EntryTypeToSend = ServerUpdater.eEntryType.ConfirmTask;
                        navigateToForms = true;
                        break;
                    case 3:
                        EntryTypeToSend = ServerUpdater.eEntryType.TaskLoading;
                        // When a form exists, both flags stay false and the entry goes to the form
                        // branch after the switch. Without a form, it is sent directly unless the
                        // option is Yes, or ByTaskType while the task has type flag 256. For
                        // example, ByTaskType with flag 256 clear sends directly, and with it set
                        // the form-required alert is shown. If get yields null for this entry
                        // type, null equals neither value, so it sends directly.
                        if (!hasFormToDisplay(EntryTypeToSend)) {
                            AppConfiguration.eRequireSendingFormOptions requireForm = AppConfiguration.RequireSendingFormOptions.get(EntryTypeToSend);
                            if ((requireForm != AppConfiguration.eRequireSendingFormOptions.Yes)
                                    && ((requireForm != AppConfiguration.eRequireSendingFormOptions.ByTaskType)
                                    || (!currTask.CheckTaskTypeFlags(256)))) {
                                navigateToForms = true;
                            } else {
                                setExtInfoGuids = true;
                            }
                        }
                        break;
                    case 12:
                        EntryTypeToSend = ServerUpdater.eEntryType.TaskNotDone;
                        if (!hasFormToDisplay(EntryTypeToSend)) {
                            AppConfiguration.eRequireSendingFormOptions requireForm = AppConfiguration.RequireSendingFormOptions.get(EntryTypeToSend);
                            if ((requireForm != AppConfiguration.eRequireSendingFormOptions.Yes)
                                    && ((requireForm != AppConfiguration.eRequireSendingFormOptions.ByTaskType)
                                    || (!currTask.CheckTaskTypeFlags(256)))) {
                                navigateToForms = true;
                            } else {
                                setExtInfoGuids = true;
                            }
                        }
                        break;
                    case 5:
                        EntryTypeToSend = ServerUpdater.eEntryType.ArrivedToTask;
                        if (!hasFormToDisplay(EntryTypeToSend)) {
                            AppConfiguration.eRequireSendingFormOptions requireForm = AppConfiguration.RequireSendingFormOptions.get(EntryTypeToSend);
                            if ((requireForm != AppConfiguration.eRequireSendingFormOptions.Yes)
                                    && ((requireForm != AppConfiguration.eRequireSendingFormOptions.ByTaskType)
                                    || (!currTask.CheckTaskTypeFlags(256)))) {
                                navigateToForms = true;
                            } else {
                                setExtInfoGuids = true;
                            }
                        }
                        break;
                    case 29:
                        // The reassign dialog works from TaskToReport, so it has to be set before
                        // the dialog opens.
                        TaskToReport.init(currTask.getTaskGuid(), currTask.getGUID(), currTask.getEmployeeName(),
                                currTask.getName(), ServerUpdater.eEntryType.ReassignTask, currTask.getCategoryCode(),
                                currTask.getCategoryGuid());
                        showReassignTaskQuestionDialog();
                        return true;

                    case 23:
                        // The menu item's title carries the text to show, so it must be set to
                        // that text when the menu is built.
                        String taskExtInfo = item.getTitle().toString();
                        showOTExtension(taskExtInfo);
                        return true;

                    case 26:
                        showTaskAdditionalInfo(item.getTitle().toString());
                        return true;

                    case 18:
                        TaskToReport.init(currTask.getTaskGuid(), currTask.getGUID(),
                                currTask.getEmployeeName(), currTask.getName(), ServerUpdater.eEntryType.ReassignTask,
                                currTask.getCategoryCode(), currTask.getCategoryGuid());
                        // The report goes out on a worker thread to keep it off the UI thread. The
                        // result comes back through m_UpdateUIAfterCustomerVisitsList, posted on
                        // m_Handler.
                        new Thread() {
                            public void run() {
                                // Cleared before the request, so visits held from an earlier
                                // request are not mixed into this reply.
                                ObjectsParser.clearCustomerVisits();
                                isSuccessfullySent = ServerUpdater.SendReport(ServerUpdater.eEntryType.RequestTaskCustomerVisits,
                                        String.format("<TaskGuid>%s</TaskGuid>", currTask.getTaskGuid()),
                                        0, false, true, true);
                                m_Handler.post(m_UpdateUIAfterCustomerVisitsList);
                            }
                        }.start();
                        // The indeterminate progress dialog is shown right after the thread
                        // starts. The posted runnable is the point at which the request is over.
                        m_ProgressDialog = ProgressDialog.show(
                                this,
                                this.getResources().getString(R.string.PleaseWait),
                                this.getResources().getString(R.string.LoadingData),
                                true);
                        return true;

                    case 6:
                        EntryTypeToSend = ServerUpdater.eEntryType.StartTask;
                        if (!hasFormToDisplay(EntryTypeToSend)) {
                            AppConfiguration.eRequireSendingFormOptions requireForm = AppConfiguration.RequireSendingFormOptions.get(EntryTypeToSend);
                            if ((requireForm != AppConfiguration.eRequireSendingFormOptions.Yes)
                                    && ((requireForm != AppConfiguration.eRequireSendingFormOptions.ByTaskType)
                                    || (!currTask.CheckTaskTypeFlags(256)))) {
                                navigateToForms = true;
                            } else {
                                setExtInfoGuids = true;
                            }
                        }
                        break;

                    case 4:
                        EntryTypeToSend = ServerUpdater.eEntryType.EnRouteToTask;
                        if (!hasFormToDisplay(EntryTypeToSend)) {
                            AppConfiguration.eRequireSendingFormOptions requireForm = AppConfiguration.RequireSendingFormOptions.get(EntryTypeToSend);
                            if ((requireForm != AppConfiguration.eRequireSendingFormOptions.Yes)
                                    && ((requireForm != AppConfiguration.eRequireSendingFormOptions.ByTaskType)
                                    || (!currTask.CheckTaskTypeFlags(256)))) {
                                navigateToForms = true;
                            } else {
                                setExtInfoGuids = true;
                            }
                        }
                        break;

                    case 27:
                        EntryTypeToSend = ServerUpdater.eEntryType.TaskFormFill;
                        TaskToReport.init(currTask.getTaskGuid(), currTask.getGUID(), currTask.getEmployeeName(),
                                currTask.getName(), EntryTypeToSend, currTask.getCategoryCode(), currTask.getCategoryGuid());

                        Intent selectedObjectIntent;
                        // Forms are opened grouped by category when categories exist, otherwise as
                        // a flat list.
                        if (this.isFormsHasCategories())
                            selectedObjectIntent = new Intent(TripleListActivity.this, FormsGroupListActivity.class);
                        else
                            selectedObjectIntent = new Intent(TripleListActivity.this, FormsListActivity.class);
                        selectedObjectIntent.putExtra("TaskNumber", currTask.getGUID());
                        selectedObjectIntent.putExtra("TaskGuid", currTask.getTaskGuid());
                        selectedObjectIntent.putExtra("TaskCategoryGuid", currTask.getCategoryGuid());
                        selectedObjectIntent.putExtra("CustomerName", currTask.getCustomerName());
                        selectedObjectIntent.putExtra("CustomerGuid", currTask.getCustomerPoiGuid());
                        startActivity(selectedObjectIntent);
                        return true;

                    case 28:
                        // Reset before the lookup so the prepare-download update cannot reuse a
                        // GUID or URL from an earlier download.
                        AppConfiguration.DownloadGuid = "";
                        m_FileURL = "";
                        final ArrayList<TaskExternalFile> vecExternalFiles = AppConfiguration.SelectedTask.getVecExternalFiles();
                        String selectedFileName = item.getTitle().toString();
                        // Files are matched by name against the menu title, and only the first
                        // match is fetched. If nothing matches, no thread or dialog starts.
                        // m_FileName is then left as the last file's name.
                        for (TaskExternalFile file : vecExternalFiles) {
                            final String fileID = file.getId();
                            m_FileName = file.getName();
                            if (file.getName().equals(selectedFileName)) {
                                new Thread() {
                                    public void run() {

                                        // Server-proxied files need a prepare request first. Any
                                        // other file is taken from its own URL, and success is set
                                        // without a network call.
                                        if (file.getAccessType() == TaskExternalFile.AccessType.ServerProxied) {
                                            isSuccessfullySent = ServerUpdater.SendReport(ServerUpdater.eEntryType.PrepareTaskExternalFileForDownload,
                                                    "<TaskGuid>" + AppConfiguration.SelectedTask.getTaskGuid() + "</TaskGuid><FileId>" + fileID + "</FileId>",
                                                    0, false, true, true);
                                        } else {
                                            m_FileURL = file.getURL();
                                            isSuccessfullySent = true;
                                        }
                                        m_Handler.post(m_UpdateUIAfterPrepareTaskExternalFileForDownload);
                                    }
                                }.start();
                                m_ProgressDialog = ProgressDialog.show(
                                        this,
                                        this.getResources().getString(R.string.PleaseWait),
                                        this.getResources().getString(R.string.LoadingData),
                                        true);
                                break;
                            }
                        }
                        return true;

                    case 30:
                        // The map gets the adapter's current items, so it shows the list as the
                        // user sees it.
                        AppConfiguration.FilteredTasks = ((TaskAdapter) m_Adapter).getItems();
                        showOnMap();
                        return true;

                    case 31:
                        showNavigationOnWaze();
                        return true;

                    case 8:
                        EntryTypeToSend = ServerUpdater.eEntryType.TaskUnloading;
                        if (!hasFormToDisplay(EntryTypeToSend)) {
                            AppConfiguration.eRequireSendingFormOptions requireForm = AppConfiguration.RequireSendingFormOptions.get(EntryTypeToSend);
                            if ((requireForm != AppConfiguration.eRequireSendingFormOptions.Yes)
                                    && ((requireForm != AppConfiguration.eRequireSendingFormOptions.ByTaskType)
                                    || (!currTask.CheckTaskTypeFlags(256)))) {
                                navigateToForms = true;
                            } else {
                                setExtInfoGuids = true;
                            }
                        }
                        break;
                    case 7:
                        EntryTypeToSend = ServerUpdater.eEntryType.EndTask;
                        if (!hasFormToDisplay(EntryTypeToSend)) {
                            AppConfiguration.eRequireSendingFormOptions requireForm = AppConfiguration.RequireSendingFormOptions.get(EntryTypeToSend);
                            if ((requireForm != AppConfiguration.eRequireSendingFormOptions.Yes)
                                    && ((requireForm != AppConfiguration.eRequireSendingFormOptions.ByTaskType)
                                    || (!currTask.CheckTaskTypeFlags(256)))) {
                                navigateToForms = true;
                            } else {
                                setExtInfoGuids = true;
                            }
                        }
                        break;
                    case 9:
                        EntryTypeToSend = ServerUpdater.eEntryType.RescheduleTaskRequest;
                        if (!hasFormToDisplay(EntryTypeToSend)) {
                            AppConfiguration.eRequireSendingFormOptions requireForm = AppConfiguration.RequireSendingFormOptions.get(EntryTypeToSend);
                            if ((requireForm != AppConfiguration.eRequireSendingFormOptions.Yes)
                                    && ((requireForm != AppConfiguration.eRequireSendingFormOptions.ByTaskType)
                                    || (!AppConfiguration.SelectedTask.CheckTaskTypeFlags(256)))) {
                                navigateToForms = true;
                            } else {
                                setExtInfoGuids = true;
                            }
                        }
                        break;
                    case 10:
                        EntryTypeToSend = ServerUpdater.eEntryType.CloseTask;
                        if (!hasFormToDisplay(EntryTypeToSend)) {
                            AppConfiguration.eRequireSendingFormOptions requireForm = AppConfiguration.RequireSendingFormOptions.get(EntryTypeToSend);
                            if ((requireForm != AppConfiguration.eRequireSendingFormOptions.Yes)
                                    && ((requireForm != AppConfiguration.eRequireSendingFormOptions.ByTaskType)
                                    || (!currTask.CheckTaskTypeFlags(256)))) {
                                navigateToForms = true;
                            } else {
                                setExtInfoGuids = true;
                            }
                        }
                        break;
                    case 11:
                        EntryTypeToSend = ServerUpdater.eEntryType.EndAndCloseTask;
                        if (!hasFormToDisplay(EntryTypeToSend)) {
                            // EndAndCloseTask has no option of its own. It is sent directly only
                            // if neither the EndTask nor the CloseTask option would demand a form.
                            AppConfiguration.eRequireSendingFormOptions requireFormEnd = AppConfiguration.RequireSendingFormOptions.get(ServerUpdater.eEntryType.EndTask);
                            AppConfiguration.eRequireSendingFormOptions requireFormClose = AppConfiguration.RequireSendingFormOptions.get(ServerUpdater.eEntryType.CloseTask);
                            if ((requireFormEnd != AppConfiguration.eRequireSendingFormOptions.Yes)
                                    && (requireFormClose != AppConfiguration.eRequireSendingFormOptions.Yes)
                                    && ((requireFormEnd != AppConfiguration.eRequireSendingFormOptions.ByTaskType) || (!currTask.CheckTaskTypeFlags(256)))
                                    && ((requireFormClose != AppConfiguration.eRequireSendingFormOptions.ByTaskType) || (!currTask.CheckTaskTypeFlags(256)))) {
                                navigateToForms = true;
                            } else {
                                setExtInfoGuids = true;
                            }
                        }
                        break;
                    case 13:
                        EntryTypeToSend = ServerUpdater.eEntryType.Custom1;
                        if (!hasFormToDisplay(EntryTypeToSend)) {
                            AppConfiguration.eRequireSendingFormOptions requireForm = AppConfiguration.RequireSendingFormOptions.get(EntryTypeToSend);
                            if ((requireForm != AppConfiguration.eRequireSendingFormOptions.Yes)
                                    && ((requireForm != AppConfiguration.eRequireSendingFormOptions.ByTaskType)
                                    || (!AppConfiguration.SelectedTask.CheckTaskTypeFlags(256)))) {
                                navigateToForms = true;
                            } else {
                                setExtInfoGuids = true;
                            }
                        }
                        break;
                    case 14:
                        EntryTypeToSend = ServerUpdater.eEntryType.Custom2;
                        if (!hasFormToDisplay(EntryTypeToSend)) {
                            AppConfiguration.eRequireSendingFormOptions requireForm = AppConfiguration.RequireSendingFormOptions.get(EntryTypeToSend);
                            if ((requireForm != AppConfiguration.eRequireSendingFormOptions.Yes)
                                    && ((requireForm != AppConfiguration.eRequireSendingFormOptions.ByTaskType)
                                    || (!AppConfiguration.SelectedTask.CheckTaskTypeFlags(256)))) {
                                navigateToForms = true;
                            } else {
                                setExtInfoGuids = true;
                            }
                        }
                        break;
                    case 15:
                        EntryTypeToSend = ServerUpdater.eEntryType.Custom3;
                        if (!hasFormToDisplay(EntryTypeToSend)) {
                            AppConfiguration.eRequireSendingFormOptions requireForm = AppConfiguration.RequireSendingFormOptions.get(EntryTypeToSend);
                            if ((requireForm != AppConfiguration.eRequireSendingFormOptions.Yes)
                                    && ((requireForm != AppConfiguration.eRequireSendingFormOptions.ByTaskType)
                                    || (!AppConfiguration.SelectedTask.CheckTaskTypeFlags(256)))) {
                                navigateToForms = true;
                            } else {
                                setExtInfoGuids = true;
                            }
                        }
                        break;
                    case 16:
                        EntryTypeToSend = ServerUpdater.eEntryType.Custom4;
                        if (!hasFormToDisplay(EntryTypeToSend)) {
                            AppConfiguration.eRequireSendingFormOptions requireForm = AppConfiguration.RequireSendingFormOptions.get(EntryTypeToSend);
                            if ((requireForm != AppConfiguration.eRequireSendingFormOptions.Yes)
                                    && ((requireForm != AppConfiguration.eRequireSendingFormOptions.ByTaskType)
                                    || (!AppConfiguration.SelectedTask.CheckTaskTypeFlags(256)))) {
                                navigateToForms = true;
                            } else {
                                setExtInfoGuids = true;
                            }
                        }
                        break;
                    case 17:
                        EntryTypeToSend = ServerUpdater.eEntryType.DeclineTask;
                        if (!hasFormToDisplay(EntryTypeToSend)) {
                            AppConfiguration.eRequireSendingFormOptions requireForm = AppConfiguration.RequireSendingFormOptions.get(EntryTypeToSend);
                            if ((requireForm != AppConfiguration.eRequireSendingFormOptions.Yes)
                                    && ((requireForm != AppConfiguration.eRequireSendingFormOptions.ByTaskType)
                                    || (!currTask.CheckTaskTypeFlags(256)))) {
                                navigateToForms = true;
                            } else {
                                setExtInfoGuids = true;
                            }
                        }
                        break;

                    case 19:
                        TaskToReport.init(currTask.getTaskGuid(), currTask.getGUID(), currTask.getEmployeeName(),
                                currTask.getName(), EntryTypeToSend, currTask.getCategoryCode(), currTask.getCategoryGuid());
                        new Thread() {
                            public void run() {
                                isSuccessfullySent = ServerUpdater.SendReport(ServerUpdater.eEntryType.RequestEMPList,
                                        "", 0, false, true, true);
                                m_Handler.post(m_UpdateUIAfterDownloadEmployeeList);
                            }
                        }.start();
                        m_ProgressDialog = ProgressDialog.show(
                                this,
                                this.getResources().getString(R.string.PleaseWait),
                                this.getResources().getString(R.string.LoadingData),
                                true);
                        return true;
                    case 1:
                        showInformationOnNewIntent();
                        return true;
                }
                // Shared path for every id that broke out of the switch: TaskToReport now carries
                // the chosen entry type.
                TaskToReport.init(currTask.getTaskGuid(), currTask.getGUID(), currTask.getEmployeeName(),
                        currTask.getName(), EntryTypeToSend, currTask.getCategoryCode(), currTask.getCategoryGuid());
                if (navigateToForms) {
                    if (setExtInfoGuids) {
                        showFormIsRequiredAlertDialog();
                    } else {
                        // The distance check applies only when the task has a positive radius and
                        // the entry type is not in this list. Arrival, start, end, close,
                        // end-and-close and unloading are checked. Confirm, loading, decline,
                        // reschedule, not-done, en-route and Custom1 to Custom4 skip it.
                        if ((currTask.getMaximalRadiusForEntriesKM() > 0)
                                && (TaskToReport.EntryType != ServerUpdater.eEntryType.ConfirmTask)
                                && (TaskToReport.EntryType != ServerUpdater.eEntryType.TaskLoading)
                                && (TaskToReport.EntryType != ServerUpdater.eEntryType.DeclineTask)
                                && (TaskToReport.EntryType != ServerUpdater.eEntryType.RescheduleTaskRequest)
                                && (TaskToReport.EntryType != ServerUpdater.eEntryType.TaskNotDone)
                                && (TaskToReport.EntryType != ServerUpdater.eEntryType.Custom1)
                                && (TaskToReport.EntryType != ServerUpdater.eEntryType.Custom2)
                                && (TaskToReport.EntryType != ServerUpdater.eEntryType.Custom3)
                                && (TaskToReport.EntryType != ServerUpdater.eEntryType.Custom4)
                                && (TaskToReport.EntryType != ServerUpdater.eEntryType.EnRouteToTask)) {
                            // Without location enabled and a current fix, the alert is shown with
                            // false. A task with no location of its own gets the alert with true.
                            if ((LocationMngr.isLocationEnabled()) && (LocationMngr.hasLocation())) {
                                if (!currTask.hasLocation()) {
                                    showLocationAlertDialog(true);
                                } else {
                                    // Argument order is task latitude (y), task longitude (x),
                                    // then device latitude and longitude. The result is compared
                                    // directly with the radius in km.
                                    double distance = Utils.calcHaversineDistance(
                                            currTask.getLocation().y, currTask.getLocation().x,
                                            LocationMngr.getLatitudeDouble(), LocationMngr.getLongitudeDouble());
                                    // Example: a radius of 0.5 km and a distance of 0.7341 km is
                                    // out of range, and 0.73 is shown. Task flag 1 selects the
                                    // alert dialog over the warning dialog.
                                    if (distance > currTask.getMaximalRadiusForEntriesKM()) {
                                        if (currTask.CheckFlag(1)) {
                                            showDistanceAlertDialog(currTask.getMaximalRadiusForEntriesKM(),
                                                    Utils.roundDecimalToXDigits(distance, 2));
                                        } else {
                                            showDistanceWarningAlertDialog(currTask.getMaximalRadiusForEntriesKM(),
                                                    Utils.roundDecimalToXDigits(distance, 2));
                                        }
                                    } else {
                                        checkLocationRequirementsAndSend();
                                    }
                                }
                            } else {
                                showLocationAlertDialog(false);
                            }
                        } else {
                            checkLocationRequirementsAndSend();
                        }
                    }
                } else if (!hasFormToDisplay(EntryTypeToSend)) {
                    showFormIsRequiredAlertDialog();
                } else {
                    // When an OT extension is required, or SelectedTask has flag 32, the report
                    // screen always opens without the form list.
                    if ((!AppConfiguration.MobileAppRequiresOTExtension)
                            && (!AppConfiguration.SelectedTask.CheckFlag(32))) {
                        // A close entry opens the report screen directly if permission bit 16384
                        // is granted or the task type has flag 16.
                        if ((EntryTypeToSend == ServerUpdater.eEntryType.CloseTask)
                                && ((AppConfiguration.CheckPermission3(16384)) || (AppConfiguration.SelectedTask.CheckTaskTypeFlags(16)))) {
                            // Cleared so that text from an earlier report is not carried into this
                            // one.
                            if (m_EditText != null) {
                                m_EditText.setText("");
                            }

                            // Rebuilt from SelectedTask for the report screen, which reads
                            // TaskToReport.
                            TaskToReport.init(AppConfiguration.SelectedTask.getTaskGuid(),
                                    AppConfiguration.SelectedTask.getGUID(),
                                    AppConfiguration.SelectedTask.getEmployeeName(),
                                    AppConfiguration.SelectedTask.getName(),
                                    ServerUpdater.eEntryType.CloseTask,
                                    AppConfiguration.SelectedTask.getCategoryCode(),
                                    AppConfiguration.SelectedTask.getCategoryGuid());
                            Intent intent = new Intent(this, TaskReportActivity.class);
                            // All three report or form launches here use request code 9, so the
                            // result handler cannot tell them apart by code.
                            startActivityForResult(intent, 9);
                        } else {
                            if (hasFormToDisplay(EntryTypeToSend)) {
                                Intent intent = new Intent(TripleListActivity.this, FormsListActivity.class);
                                intent.putExtra("IsTaskEntry", true);
                                intent.putExtra("TaskNumber", currTask.getGUID());
                                intent.putExtra("TaskGuid", AppConfiguration.SelectedTask.getTaskGuid());
                                intent.putExtra("TaskCategoryGuid", currTask.getCategoryGuid());
                                intent.putExtra("CustomerName", currTask.getCustomerName());
                                intent.putExtra("CustomerGuid", currTask.getCustomerPoiGuid());
                                startActivityForResult(intent, 9);
                            } else {
                                Intent intent = new Intent(this, TaskReportActivity.class);
                                intent.putExtra("CustomerGuid", currTask.getCustomerPoiGuid());
                                startActivityForResult(intent, 9);
                            }
                        }
                    } else {
                        Intent intent = new Intent(this, TaskReportActivity.class);
                        intent.putExtra("CustomerGuid", currTask.getCustomerPoiGuid());
                        startActivityForResult(intent, 9);
                    }
                }
                break;

            case MD:
                // Reuses the info variable declared in the Tasks case, since all cases of a switch
                // share one scope.
                info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();

                // The device is stored as selected before the id is checked, so it changes even
                // for ids this list ignores.
                AppConfiguration.SelectedMD = (MobileDevice) m_Adapter.getItem(info.position);
                switch (item.getItemId()) {
                    case 24:
                        showEditScreen();
                        return true;
                    case 30:
                        showOnMap();
                        return true;

                    case 31:
                        showNavigationOnWaze();
                        return true;

                    case 1:
                        showInformationOnNewIntent();
                        return true;
                }
                break;
            // Every POI-selection list opens the customer-details table, whatever item was chosen,
            // and reads no row position.
            case PoisOrders:
            case PoisAttendnace:
            case PoisForm:
            case PoisFormCustomer:
            case PoisTaskAdd:
            case PoisFormDistributionCenter:
            case PoisRouteOptimizationDeparturePOI:
            case PoisRouteOptimizationArrivalPOI:
                Intent intent = new Intent(this, TableActivity.class);
                intent.putExtra("ObjectType", "CustomerDetails");
                startActivity(intent);
                break;
            case POIs:
                switch (item.getItemId()) {
                    case 30:
                        showOnMap();
                        return true;
                    case 1:
                        showInformationOnNewIntent();
                        return true;

                }
                break;
            case TasksUnassigned:
            case TasksOthers:
                switch (item.getItemId()) {
                    case 1:
                        showInformationOnNewIntent();
                        return true;

                    case 29:
                        info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();

                        // Declared here and reused by case 19 below, which shares the switch
                        // scope.
                        Task selectedTask = (Task) m_Adapter.getItem(info.position);
                        TaskToReport.init(selectedTask.getTaskGuid(), selectedTask.getGUID(), selectedTask.getEmployeeName(),
                                selectedTask.getName(), ServerUpdater.eEntryType.ReassignTask, selectedTask.getCategoryCode(), selectedTask.getCategoryGuid());

                        showReassignTaskQuestionDialog();
                        return true;

                    case 19:
                        info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();

                        selectedTask = (Task) m_Adapter.getItem(info.position);
                        // Stored as ConfirmTask before the employee list is fetched, so the later
                        // UI update works from this task.
                        TaskToReport.init(selectedTask.getTaskGuid(), selectedTask.getGUID(), selectedTask.getEmployeeName(),
                                selectedTask.getName(), ServerUpdater.eEntryType.ConfirmTask, selectedTask.getCategoryCode(), selectedTask.getCategoryGuid());

                        new Thread() {
                            public void run() {
                                isSuccessfullySent = ServerUpdater.SendReport(ServerUpdater.eEntryType.RequestEMPList,
                                        "", 0, false, true, true);
                                m_Handler.post(m_UpdateUIAfterDownloadEmployeeList);
                            }
                        }.start();
                        m_ProgressDialog = ProgressDialog.show(
                                this,
                                this.getResources().getString(R.string.PleaseWait),
                                this.getResources().getString(R.string.LoadingData),
                                true);
                        return true;
                }
                break;
            default:
                break;
        }
        // The selection is always reported as handled, including ids no branch matched.
        return true;
    }

}
