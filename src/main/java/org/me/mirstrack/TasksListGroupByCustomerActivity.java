/*
 * Shows the task list as an expandable list grouped by customer, category, work order or one
 * chosen data field, and lets the user report task progress: from a context menu for one task, or
 * from the options menu for several tasks selected in one group. Changes of filter, search text or
 * task data go through refreshAdapter, which runs filterTasks and builds a new
 * MyExpandableListAdapter from the result. Reports are built on worker threads. From protocol 12
 * they are queued in the outbox database for the sync service, and before that they are sent at
 * once. Each worker then posts a Runnable to m_Handler so that updateUI or another step runs on
 * the main thread. The chosen task is shared through the static AppConfiguration.SelectedTask and
 * TaskToReport, so TaskToReport.init must run before any form lookup or send that reads them.
 * Barcodes come from an EMDK proxy, a ScanManager broadcast receiver or an external scanner
 * activity, and each path puts the barcode into the search box.
 */
package org.me.mirstrack;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.device.ScanManager;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.me.mirstrack.BackgroundServices.DownloadTransactionsService;
import org.me.mirstrack.DynamicListView.ListViewDraggingAnimation;
import org.me.mirstrack.EMDKSymbol.EMDKProxy;
import org.me.mirstrack.EMDKSymbol.EMDKScannerListener;
import org.me.mirstrack.Forms.Form;
import org.me.mirstrack.Forms.FormLink;
import org.me.mirstrack.Location.LocationMngr;
import org.me.mirstrack.Map.OCMapActivity;
import org.me.mirstrack.NetworkConnection.ServerUpdater;
import org.me.mirstrack.NetworkConnection.WSProxy;
import org.me.mirstrack.Objects.NameValueCollection;
import org.me.mirstrack.Objects.ObjectsParser;
import org.me.mirstrack.Objects.Task;
import org.me.mirstrack.Objects.TaskExternalFile;
import org.me.mirstrack.Objects.TaskToAdd;
import org.me.mirstrack.Objects.TaskToReport;

/**
 * Implements EMDKScannerListener so the EMDK proxy can deliver scans to onScannerData. It also
 * implements the permission callback so the storage request made before a file download can resume
 * in onRequestPermissionsResult.
 */
public class TasksListGroupByCustomerActivity extends AppCompatBaseActivity implements EMDKScannerListener, ActivityCompat.OnRequestPermissionsResultCallback  {

    /**
     * Chooses how MyExpandableListAdapter builds its group keys; Data groups by whichever task
     * data field carries the label held in m_GroupByData.
     */
    private enum eGroupByType {Customer, Category, Data, WorkOrder}

    /**
     * Request codes passed to startActivityForResult and matched in onActivityResult;
     * RequestCode_NeedTasksRefresh only makes the list rebuild when the started screen returns.
     */
    private final int RequestCode_OTExtension = 0;
    private final int RequestCode_ReorderTasks = 1;
    private final int RequestCode_ScanBarcode = 3;
    private final int RequestCode_NeedTasksRefresh = 4;
    private ExpandableListView _expandableListView;
    private MyExpandableListAdapter mAdapter;
    /**
     * Written by worker threads and read on the main thread only after the worker has posted its
     * Runnable, so every send path must set it before posting.
     */
    private boolean isSuccessfullySent;
    /**
     * Shared by every background operation: it is shown right after a worker starts and dismissed
     * by the posted follow-up. This works because the posted Runnable cannot run until the current
     * main-thread method has returned.
     */
    private ProgressDialog m_ProgressDialog;
    /**
     * Holds only the report-sending threads, so onRetainCustomNonConfigurationInstance can join
     * them; the other workers are not tracked here.
     */
    private Thread m_ProcessThread;
    /**
     * Created along with the activity on the main thread, so Runnables posted from workers and
     * scanner callbacks run on the main thread.
     */
    final Handler m_Handler = new Handler();
    /**
     * Group whose context menu was opened last, or -1 after a child's context menu.
     * onActivityResult writes reordered tasks back to this group, and onResume skips its rebuild
     * while the value is not -1.
     */
    private int m_SelectedGroupPosition;
    /**
     * Name and position of the last clicked group, kept as a pair. After the adapter is rebuilt,
     * the group is re-expanded only when the same name is still found at that position.
     */
    private String m_LastGroupName;
    private int m_LastGroupPosition;
    private EditText m_EditText;
    private ImageView buttonScanBarcode;
    /**
     * Current search box text; filterTasks applies it only on protocol 18 or later, and an empty
     * string means no search.
     */
    private String m_StrToSearchInTasks = "";
    private EMDKProxy m_EMDKProxy;
    private ScanManager m_ScanManager;
    /**
     * True while continuous scanning is on. For the external scanner path it means a returned
     * barcode should also be looked up as a task to close.
     */
    private boolean isScanning = false;
    private String m_FileName = "";
    private String m_FileURL = "";
    /**
     * Kept in step with m_NumOfSelectedTasks by the adapter's click handlers: the mode is on while
     * the count is above zero, and onCreateOptionsMenu shows bulk commands while it is on.
     */
    private boolean m_IsMultiselectionMode=false;
    private int m_NumOfSelectedTasks=0;
    private SoundPool soundpool = null;
    private int soundid;
    private boolean isScaning = false;
    /**
     * True until the first onResume finishes, so that first onResume does not repeat the EMDK
     * setup already done in onCreate.
     */
    private boolean _isOnCreate = true;
    private eGroupByType m_GroupByType;
    /**
     * Label of the data field to group by when m_GroupByType is Data; the same label is also shown
     * in the title.
     */
    private String m_GroupByData = "";
    /**
     * Switches the list source, the context menu and the information screen to unassigned tasks.
     * It also makes a successful send remove the task from the list instead of changing its
     * status.
     */
    private boolean m_IsUnassignedTasks;
    /**
     * Group that owns the current multi-selection, or -1. Selection clicks in any other group are
     * refused, so the bulk commands act on tasks of a single group.
     */
    private int m_MultiSelectedGroupPosition=-1;
    private String barcodeStr;
    /**
     * Latest scanned text from any scanner path; checkIfScannedTaskExists reads it.
     */
    private String m_ScannerData;

    /**
     * Each of these Runnables wraps one main-thread follow-up that a worker or a service posts, so
     * the background code never touches views itself.
     */
    final Runnable m_UpdateUI = new Runnable() {
        public void run() {
            updateUI();
        }
    };

    final Runnable m_UpdateUIAfterDownloadEmployeeList = new Runnable() {
        public void run() {
            showEmployeesList();
        }
    };

    final Runnable m_UpdateUIAfterRefresh = new Runnable() {
        public void run() {
            updateUIAfterRefresh();
        }
    };

    /**
     * Posted by both hardware scanner paths, because the EMDK callback and the broadcast receiver
     * deliver data that must reach the search box on the main thread.
     */
    final Runnable m_AfterEMDKScanner = new Runnable() {
        public void run() {
            afterEMDKScanner();
        }
    };

    /**
     * Runs after an external file has been prepared. If storage write permission is not granted
     * yet, it asks for it with request code 4 and onRequestPermissionsResult continues to
     * downloadFile; otherwise it downloads at once.
     */
    final Runnable m_UpdateUIAfterPrepareTaskExternalFileForDownload = new Runnable() {
        public void run() {
            if (ContextCompat.checkSelfPermission(TasksListGroupByCustomerActivity.this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                    PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(TasksListGroupByCustomerActivity.this, new
                        String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 4);
            } else {
                downloadFile();
            }
        }
    };

    final Runnable m_UpdateUIAfterCustomerVisitsList = new Runnable() {
        public void run() {
            showCustomerVisitsList();
        }
    };

    /**
     * Context menu item ids for a single task. Each id is also passed as the item's order, so menu
     * position follows the number: Menu_Info uses order 0 and comes first, and Navigate (19) comes
     * before Map (20).
     */
    private final int Menu_Info = 1;
    private final int Menu_Map = 20;
    private final int Menu_Waze = 19;
    private final int Menu_ConfirmTask = 2;
    private final int Menu_Loading = 3;
    private final int Menu_EnrouteToTask = 4;
    private final int Menu_ArrivedToTask = 5;
    private final int Menu_StartTask = 6;
    private final int Menu_EndTask = 7;
    private final int Menu_Unloading = 8;
    private final int Menu_RescheduleTaskRequest = 9;
    private final int Menu_CloseTask = 10;
    private final int Menu_EndAndCloseTask = 17;
    private final int Menu_TaskNotDone = 11;
    private final int Menu_TaskEntryCustom1 = 12;
    private final int Menu_TaskEntryCustom2 = 13;
    private final int Menu_TaskEntryCustom3 = 14;
    private final int Menu_TaskEntryCustom4 = 15;
    /**
     * Menu_TaskAdditionalInfo, Menu_TaskExternalFile and Menu_OTExtensionButton can each appear
     * several times under the same id; onContextItemSelected tells those entries apart by their
     * title.
     */
    private final int Menu_TaskAdditionalInfo = 16;
    private final int Menu_TaskExternalFile = 26;
    private final int Menu_Reassign = 21;
    private final int Menu_ReassignToMe = 22;
    private final int Menu_FormFill = 23;
    private final int Menu_CustomerVisits = 18;
    private final int Menu_TaskDecline = 24;
    private final int Menu_OTExtensionButton = 27;
    private final int Reorder_MENU_ID = 25;
    /**
     * Options menu ids. Several share values: TaskNotDone 2 with the list switch, CloseTask 3 with
     * the filter submenu, EnRouteToTask 4 with FILTER_ALL and ArrivedToTask 5 with FILTER_TODAY.
     * onCreateOptionsMenu adds only one of the two sets at a time, and onOptionsItemSelected reads
     * the ids according to m_IsMultiselectionMode.
     */
    private static final int TASKS_LIST_MENU_ID = 2;
    private static final int TASKS_LIST_MENU_CloseTask = 3;
    private static final int TASKS_LIST_MENU_EnRouteToTask = 4;
    private static final int TASKS_LIST_MENU_ArrivedToTask = 5;
    private static final int TASKS_LIST_MENU_TaskNotDone = 2;
    private static final int REFRESH_MENU_ID = 11;
    private static final int ADD_MENU_ID = 10;
    private static final int MAIN_MENU_MENU_ID = 9;
    /**
     * FILTER_* values are menu ids only. onOptionsItemSelected maps them to
     * AppConfiguration.TaskListFilter values 0 to 4 (all, today, yesterday, tomorrow, this week),
     * which filterTasks, setSubtitle and setTitleAccordingToFilter read.
     */
    private static final int FILTER_BY_DATE_MENU_ID = 3;
    private static final int FILTER_ALL = 4;
    private static final int FILTER_TODAY = 5;
    private static final int FILTER_YESTERDAY = 6;
    private static final int FILTER_TOMORROW = 7;
    private static final int FILTER_THISWEEK = 8;
    /**
     * Default broadcast action for ScanManager results, used when the scanner reports no action
     * string of its own.
     */
    private static final String SCAN_ACTION = "android.intent.ACTION_DECODE_DATA";


    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The summary layout is the one that has a subtitle view; setSubtitle fills it while
        // DisplayTasksSummary is on.
        setContentView(AppConfiguration.DisplayTasksSummary? R.layout.expandable_list_subtitle_main: R.layout.expandable_list_main);
        _expandableListView = findViewById(android.R.id.list);
        // A tap on a task opens either its information screen or, under the rule below, its close
        // report directly.
        _expandableListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition,
                                        int childPosition, long id) {

                // Children are Task objects; the tapped one becomes the shared
                // AppConfiguration.SelectedTask that the report and information screens work on.
                AppConfiguration.SelectedTask = (Task)mAdapter.getChild(groupPosition,childPosition);
                // Initialised as ConfirmTask so that TaskToReport already describes this task when
                // only the information screen opens; showTaskInformationOnNewIntent may send an
                // acknowledgement.
                TaskToReport.init(AppConfiguration.SelectedTask.getTaskGuid(),
                        AppConfiguration.SelectedTask.getGUID(),
                        AppConfiguration.SelectedTask.getEmployeeName(),
                        AppConfiguration.SelectedTask.getName(),
                        ServerUpdater.eEntryType.ConfirmTask,
                        AppConfiguration.SelectedTask.getCategoryCode(),
                        AppConfiguration.SelectedTask.getCategoryGuid());


                // With permission bit 0x00004000 or task type flag 16, a tap skips the information
                // screen and goes straight to the close report.
                if ( AppConfiguration.CheckPermission3(0x00004000) || AppConfiguration.SelectedTask.CheckTaskTypeFlags(16) ){
                    // Clearing the search text fires the TextWatcher, which rebuilds the adapter,
                    // so the list is unfiltered when the user comes back.
                    if (m_EditText!=null)
                        m_EditText.setText("");
                    TaskToReport.init(AppConfiguration.SelectedTask.getTaskGuid(),
                            AppConfiguration.SelectedTask.getGUID(),
                            AppConfiguration.SelectedTask.getEmployeeName(),
                            AppConfiguration.SelectedTask.getName(),
                            ServerUpdater.eEntryType.CloseTask,
                            AppConfiguration.SelectedTask.getCategoryCode(),
                            AppConfiguration.SelectedTask.getCategoryGuid());
                    // Started without a request code, so any refresh on return comes from onResume
                    // rather than from onActivityResult.
                    Intent newIntent = new Intent(TasksListGroupByCustomerActivity.this, TaskReportActivity.class);
                    startActivity(newIntent);
                }else {
                    showTaskInformationOnNewIntent();
                }

                return true;
            }
        });

        _expandableListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                // Remembered so that updateUI, updateUIAfterRefresh and onResume can re-expand
                // this group after a rebuild.
                m_LastGroupPosition = groupPosition;
                m_LastGroupName = (String) mAdapter.getGroupName(groupPosition);
                _expandableListView.setSelectedGroup(groupPosition);
                // Returning false lets the list view expand or collapse the group as usual.
                return false;
            }
        });

        // With EMDK support, the proxy is created and, when permission bit 0x00002000 asks for
        // continuous scanning, resumed and started at once. Otherwise the ScanManager path is
        // opened here and only started in onResume.
        if ( AppConfiguration.SupportsEMDK ){
            m_EMDKProxy = EMDKProxy.getInstance(this, AppConfiguration.CheckPermission3(0x00002000));
            if (m_EMDKProxy != null && AppConfiguration.CheckPermission3(0x00002000)){
                m_EMDKProxy.resume();
                m_EMDKProxy.startScan();
            }
        }else if ( AppConfiguration.SupportsQualcommEA500 ){
            initEAScan();
        }

        // The same bit turns scanning on for every path; without hardware support it makes
        // onCreate open the external scanner further down.
        if ( AppConfiguration.CheckPermission3(0x00002000))
            isScanning = true;
        m_EditText = findViewById(R.id.editSearch);
        // Each keystroke stores the text and rebuilds the whole adapter, which also collapses
        // every group.
        m_EditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                m_StrToSearchInTasks = s.toString();
                refreshAdapter();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        buttonScanBarcode = findViewById(R.id.image_scanBarcodeSearch);
        // The scanning icon is used only when a hardware scanner exists, because the external
        // scanner is a separate screen that closes after one scan.
        buttonScanBarcode.setImageResource((isScanning && (AppConfiguration.SupportsEMDK || AppConfiguration.SupportsQualcommEA500)? R.drawable.barcode_scan_scanning_32 : R.drawable.barcode_scan_32));
        buttonScanBarcode.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Toggles continuous scanning on whichever hardware scanner exists. With neither
                // one, the button opens the external scanner activity for a single scan.
                if ( m_EMDKProxy != null ){
                    if (isScanning )
                        m_EMDKProxy.stopScan();
                    else
                        m_EMDKProxy.startScan();
                    isScanning = !isScanning;
                    buttonScanBarcode.setImageResource((isScanning? R.drawable.barcode_scan_scanning_32 : R.drawable.barcode_scan_32));
                }else if (m_ScanManager != null){
                    if (isScanning )
                        stopEAScan();
                    else
                        startEAScan();
                    isScanning = !isScanning;
                    buttonScanBarcode.setImageResource((isScanning? R.drawable.barcode_scan_scanning_32 : R.drawable.barcode_scan_32));
                }else
                    displayScannerActivity();
            }
        });

        // -1 means no group is remembered; the re-expand checks in updateUI, updateUIAfterRefresh
        // and onResume test for it before using the position.
        m_SelectedGroupPosition = -1;
        m_LastGroupPosition = -1;
        m_LastGroupName = "";

        // Data is the default. Any GroupByType extra other than the three fixed names is taken as
        // the label of a data field to group by.
        m_GroupByType = eGroupByType.Data;
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            String groupByTypeStr =  extras.getString("GroupByType");
            if ( groupByTypeStr.equals("Category" ))
                m_GroupByType = eGroupByType.Category;
            else if ( groupByTypeStr.equals("Customer")) {
                m_GroupByType = eGroupByType.Customer;
            }else if ( groupByTypeStr.equals("WorkOrder")){
                m_GroupByType = eGroupByType.WorkOrder;
            }else
                m_GroupByData = groupByTypeStr;
            m_IsUnassignedTasks = extras.getBoolean("IsUnassignedTasks", false);
        }

        // The title reflects grouping and date filter. The first adapter is then built from the
        // current filter and search. Registering the context menu lets long presses on groups and
        // children reach onCreateContextMenu.
        setTitleAccordingToFilter();
        refreshAdapter();
        registerForContextMenu(_expandableListView);

        
        // Without a hardware scanner, continuous scanning means opening the external scanner as
        // soon as the list appears.
        if ( isScanning && !AppConfiguration.SupportsEMDK && !AppConfiguration.SupportsQualcommEA500){
            displayScannerActivity();
        }
        // These services run m_UpdateUIAfterRefresh when task data changes in the background;
        // onDestroy removes the same Runnable.
        GcmIntentService.addRunnable(m_UpdateUIAfterRefresh);
        DownloadTransactionsService.addRunnable(m_UpdateUIAfterRefresh);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {

        super.onCreateContextMenu(menu, v, menuInfo);

        // The packed position tells a long press on a group from one on a child.
        ExpandableListView.ExpandableListContextMenuInfo info =
                (ExpandableListView.ExpandableListContextMenuInfo) menuInfo;
        int type = ExpandableListView.getPackedPositionType(info.packedPosition);
        if (type == ExpandableListView.PACKED_POSITION_TYPE_GROUP) {
            m_SelectedGroupPosition = ExpandableListView.getPackedPositionGroup(info.packedPosition);
            // The group's child list is handed to the reorder screen through
            // AppConfiguration.TasksForReorder; onActivityResult puts the reordered list back at
            // this group position.
            AppConfiguration.TasksForReorder = (ArrayList<Task>)mAdapter.getGroup(m_SelectedGroupPosition);
            // The Reorder entry needs permission bit 0x00000001 and API level 8 or later.
            if ( AppConfiguration.CheckPermission3(0x00000001) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO ){
                menu.add(0, Reorder_MENU_ID, Reorder_MENU_ID, getResources().getString(R.string.Reorder));
            }
        }
        else if (type == ExpandableListView.PACKED_POSITION_TYPE_CHILD) {
            // Clearing the group position lets onResume rebuild the adapter again on return.
            m_SelectedGroupPosition=-1;
            int groupPosition = ExpandableListView.getPackedPositionGroup(info.packedPosition);
            int childPosition = ExpandableListView.getPackedPositionChild(info.packedPosition);
            AppConfiguration.SelectedTask = (Task)mAdapter.getChild(groupPosition, childPosition);

            // Unassigned tasks offer only information and the two reassignment entries, each
            // behind its own permission bit.
            if ( m_IsUnassignedTasks ){
                menu.add(0, Menu_Info, 0, getResources().getString(R.string.Information));
                if ( AppConfiguration.CheckPermission3(0x00000002))
                    menu.add(0, Menu_Reassign, Menu_Reassign, getResources().getString(R.string.Reassign));
                if ( AppConfiguration.CheckPermission3(0x00000004))
                    menu.add(0, Menu_ReassignToMe, Menu_ReassignToMe, getResources().getString(R.string.ReassignToMe));
            }else {
                menu.add(0, Menu_Info, 0, getResources().getString(R.string.Information));
                // Map needs a location on the task; Navigate needs either a location or a
                // non-empty address.
                if ( AppConfiguration.CheckPermission(0x00000001) && AppConfiguration.SelectedTask.hasLocation() )
                    menu.add(0, Menu_Map, Menu_Map, getResources().getString(R.string.Map)).setIcon(R.drawable.world_zoom_32);

                if ( AppConfiguration.SelectedTask.hasLocation() || AppConfiguration.SelectedTask.getAddress().length() > 0 )
                    menu.add(0, Menu_Waze, Menu_Waze, getResources().getString(R.string.Navigate)).setIcon(R.drawable.waze);

                // Closed, NotDone and Declined tasks get no report commands, only information, map
                // and navigation.
                switch (AppConfiguration.SelectedTask.getStatus()) {
                    case Closed:
                    case NotDone:
                    case Declined:
                        break;
                    default:
                        // Report commands come from getValidCommands and are added in its list
                        // order, each labelled with the configured text for that entry type.
                        ArrayList<Integer> commands = getValidCommands(AppConfiguration.SelectedTask);
                        for (int menuCommand : commands) {
                            switch (menuCommand) {
                                case Menu_ConfirmTask:
                                    menu.add(0, Menu_ConfirmTask, Menu_ConfirmTask, AppConfiguration.TaskEntry_ConfirmTaskLabel);
                                    break;
                                case Menu_Loading:
                                    menu.add(0, Menu_Loading, Menu_Loading, AppConfiguration.TaskEntry_TaskLoadingLabel);
                                    break;
                                case Menu_StartTask:
                                    menu.add(0, Menu_StartTask, Menu_StartTask, AppConfiguration.TaskEntry_StartTaskLabel);
                                    break;
                                case Menu_EnrouteToTask:
                                    menu.add(0, Menu_EnrouteToTask, Menu_EnrouteToTask, AppConfiguration.TaskEntry_EnrouteToTaskLabel);
                                    break;
                                case Menu_ArrivedToTask:
                                    menu.add(0, Menu_ArrivedToTask, Menu_ArrivedToTask, AppConfiguration.TaskEntry_ArrivedToTaskLabel);
                                    break;
                                case Menu_Unloading:
                                    menu.add(0, Menu_Unloading, Menu_Unloading, AppConfiguration.TaskEntry_TaskUnloadingLabel);
                                    break;
                                case Menu_EndTask:
                                    menu.add(0, Menu_EndTask, Menu_EndTask, AppConfiguration.TaskEntry_SuspendTaskLabel);
                                    break;
                                case Menu_CloseTask:
                                    menu.add(0, Menu_CloseTask, Menu_CloseTask, AppConfiguration.TaskEntry_CloseTaskLabel);
                                    break;
                                case Menu_TaskNotDone:
                                    menu.add(0, Menu_TaskNotDone, Menu_TaskNotDone, AppConfiguration.TaskEntry_TaskNotDoneTaskLabel);
                                    break;
                                case Menu_EndAndCloseTask:
                                    menu.add(0, Menu_EndAndCloseTask, Menu_EndAndCloseTask, AppConfiguration.TaskEntry_SuspendAndCloseTaskLabel);
                                    break;
                                case Menu_TaskDecline:
                                    menu.add(0, Menu_TaskDecline, Menu_TaskDecline, AppConfiguration.TaskEntry_TaskDeclineLabel);
                                    break;
                                case Menu_RescheduleTaskRequest:
                                    menu.add(0, Menu_RescheduleTaskRequest, Menu_RescheduleTaskRequest, AppConfiguration.TaskEntry_RescheduleTaskRequestLabel);
                                    break;
                                case Menu_TaskEntryCustom1:
                                    menu.add(0, Menu_TaskEntryCustom1, Menu_TaskEntryCustom1, AppConfiguration.TaskEntry_Custom1TaskLabel);
                                    break;
                                case Menu_TaskEntryCustom2:
                                    menu.add(0, Menu_TaskEntryCustom2, Menu_TaskEntryCustom2, AppConfiguration.TaskEntry_Custom2TaskLabel);
                                    break;
                                case Menu_TaskEntryCustom3:
                                    menu.add(0, Menu_TaskEntryCustom3, Menu_TaskEntryCustom3, AppConfiguration.TaskEntry_Custom3TaskLabel);
                                    break;
                                case Menu_TaskEntryCustom4:
                                    menu.add(0, Menu_TaskEntryCustom4, Menu_TaskEntryCustom4, AppConfiguration.TaskEntry_Custom4TaskLabel);
                                    break;
                            }
                        }

                        // Reassignment, form filling and customer visits follow the report
                        // commands and depend only on permissions, not on the command list.
                        if (AppConfiguration.CheckPermission3(0x00000002))
                            menu.add(0, Menu_Reassign, Menu_Reassign, getResources().getString(R.string.Reassign));
                        if (AppConfiguration.CheckPermission3(0x00000004))
                            menu.add(0, Menu_ReassignToMe, Menu_ReassignToMe, getResources().getString(R.string.ReassignToMe));
                        if ( AppConfiguration.CheckPermission2(0x08000000 )){
                            MenuItem subMenu = menu.add(0, Menu_FormFill, Menu_FormFill, getResources().getString(R.string.FormFill));
                            subMenu.setIcon(R.drawable.form_32);
                        }
                        // Customer visits are offered only when the task has a non-empty customer
                        // POI guid to ask the server about.
                        if ( AppConfiguration.CheckPermission4(0x00000200) && AppConfiguration.SelectedTask.getCustomerPoiGuid()!=null && AppConfiguration.SelectedTask.getCustomerPoiGuid().length() > 0){
                            MenuItem customerVisits = menu.add(0, Menu_CustomerVisits, Menu_CustomerVisits, getResources().getString(R.string.CustomerVisits));
                            customerVisits.setIcon(R.drawable.info_32);
                        }

                        // One entry per configured button title, all under the same id;
                        // showOTExtension passes the chosen title on to the extension.
                        if ( AppConfiguration.ButtonsTaskDetails !=null)
                            for (String title : AppConfiguration.ButtonsTaskDetails){
                                menu.add(0, Menu_OTExtensionButton, Menu_OTExtensionButton, title).setIcon(R.drawable.info_32);
                            }

                        // One entry per additional info block, named after the block;
                        // showTaskAdditionalInfo passes that title on to pick the block.
                        for (int i=0;i<AppConfiguration.SelectedTask.getVecAdditionalInfoXML().size();i++ ){
                            menu.add(0, Menu_TaskAdditionalInfo, Menu_TaskAdditionalInfo, ((NameValueCollection)AppConfiguration.SelectedTask.getVecAdditionalInfoXML().get(i)).getName()).setIcon(R.drawable.info_32);
                        }

                        // One entry per external file; the chosen file is found again by comparing
                        // names with the menu title.
                        ArrayList<TaskExternalFile> externalFiles = AppConfiguration.SelectedTask.getVecExternalFiles();
                        if ( externalFiles != null )
                            for (TaskExternalFile item : externalFiles){
                                MenuItem fileMenu = menu.add(0, Menu_TaskExternalFile, Menu_TaskExternalFile, item.getName());
                                fileMenu.setIcon(R.drawable.info_32);
                            }
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // True means the entry is sent without a form. When a report case clears it, a form or
        // report screen has to be shown first.
        boolean bNeedsToSendTaskData = false;

        ServerUpdater.eEntryType entryType = ServerUpdater.eEntryType.ConfirmTask;
        // Resets TaskToReport for the selected task before any branch runs. hasFormToDisplay reads
        // its CategoryGuid, and the report cases below only change EntryType.
        TaskToReport.init(AppConfiguration.SelectedTask.getTaskGuid(),
                AppConfiguration.SelectedTask.getGUID(),
                AppConfiguration.SelectedTask.getEmployeeName(),
                AppConfiguration.SelectedTask.getName(),
                ServerUpdater.eEntryType.ConfirmTask,
                AppConfiguration.SelectedTask.getCategoryCode(),
                AppConfiguration.SelectedTask.getCategoryGuid());

        switch (item.getItemId()) {
            case Menu_Info:
                showTaskInformationOnNewIntent();
                return true;

            case Menu_Map:
                showTaskOnMap();
                return true;

            case Menu_Waze:
                showNavigationOnWaze();
                return true;

            // Confirmation never takes the form path: the flag stays true whatever forms are
            // linked.
            case Menu_ConfirmTask:
                bNeedsToSendTaskData = true;
                entryType = ServerUpdater.eEntryType.ConfirmTask;
                TaskToReport.EntryType = entryType;
                break;

            // Pattern for every report case below: start by planning a direct send, then switch to
            // the form path when a form is linked for this entry type, when sending a form is
            // always required, or when it is required by task type and the task has type flag 256.
            case Menu_Loading:
                bNeedsToSendTaskData = true;
                entryType = ServerUpdater.eEntryType.TaskLoading;
                TaskToReport.EntryType = entryType;
                if (hasFormToDisplay(ServerUpdater.eEntryType.TaskLoading) ||
                        AppConfiguration.RequireSendingFormOptions.get(entryType) == AppConfiguration.eRequireSendingFormOptions.Yes ||
                        (AppConfiguration.RequireSendingFormOptions.get(entryType) == AppConfiguration.eRequireSendingFormOptions.ByTaskType && AppConfiguration.SelectedTask.CheckTaskTypeFlags(256)))
                    bNeedsToSendTaskData = false;
                break;

            case Menu_StartTask:
                bNeedsToSendTaskData = true;
                entryType = ServerUpdater.eEntryType.StartTask;
                TaskToReport.EntryType = entryType;
                if (hasFormToDisplay(ServerUpdater.eEntryType.StartTask) ||
                        AppConfiguration.RequireSendingFormOptions.get(entryType) == AppConfiguration.eRequireSendingFormOptions.Yes ||
                        (AppConfiguration.RequireSendingFormOptions.get(entryType) == AppConfiguration.eRequireSendingFormOptions.ByTaskType && AppConfiguration.SelectedTask.CheckTaskTypeFlags(256)))
                    bNeedsToSendTaskData = false;
                break;

            case Menu_TaskEntryCustom1:
                bNeedsToSendTaskData = true;
                entryType = ServerUpdater.eEntryType.Custom1;
                TaskToReport.EntryType = entryType;
                if (hasFormToDisplay(ServerUpdater.eEntryType.Custom1) ||
                        AppConfiguration.RequireSendingFormOptions.get(entryType) == AppConfiguration.eRequireSendingFormOptions.Yes ||
                        (AppConfiguration.RequireSendingFormOptions.get(entryType) == AppConfiguration.eRequireSendingFormOptions.ByTaskType && AppConfiguration.SelectedTask.CheckTaskTypeFlags(256)))
                    bNeedsToSendTaskData = false;
                break;

            case Menu_TaskEntryCustom2:
                bNeedsToSendTaskData = true;
                entryType = ServerUpdater.eEntryType.Custom2;
                TaskToReport.EntryType = entryType;
                if (hasFormToDisplay(ServerUpdater.eEntryType.Custom2) ||
                        AppConfiguration.RequireSendingFormOptions.get(entryType) == AppConfiguration.eRequireSendingFormOptions.Yes ||
                        (AppConfiguration.RequireSendingFormOptions.get(entryType) == AppConfiguration.eRequireSendingFormOptions.ByTaskType && AppConfiguration.SelectedTask.CheckTaskTypeFlags(256)))
                    bNeedsToSendTaskData = false;
                break;

            case Menu_TaskEntryCustom3:
                bNeedsToSendTaskData = true;
                entryType = ServerUpdater.eEntryType.Custom3;
                TaskToReport.EntryType = entryType;
                if (hasFormToDisplay(ServerUpdater.eEntryType.Custom3) ||
                        AppConfiguration.RequireSendingFormOptions.get(entryType) == AppConfiguration.eRequireSendingFormOptions.Yes ||
                        (AppConfiguration.RequireSendingFormOptions.get(entryType) == AppConfiguration.eRequireSendingFormOptions.ByTaskType && AppConfiguration.SelectedTask.CheckTaskTypeFlags(256)))
                    bNeedsToSendTaskData = false;
                break;

            case Menu_TaskEntryCustom4:
                bNeedsToSendTaskData = true;
                entryType = ServerUpdater.eEntryType.Custom4;
                TaskToReport.EntryType = entryType;
                if (hasFormToDisplay(ServerUpdater.eEntryType.Custom4) ||
                        AppConfiguration.RequireSendingFormOptions.get(entryType) == AppConfiguration.eRequireSendingFormOptions.Yes ||
                        (AppConfiguration.RequireSendingFormOptions.get(entryType) == AppConfiguration.eRequireSendingFormOptions.ByTaskType && AppConfiguration.SelectedTask.CheckTaskTypeFlags(256)))
                    bNeedsToSendTaskData = false;
                break;

            case Menu_RescheduleTaskRequest:
                bNeedsToSendTaskData = true;
                entryType = ServerUpdater.eEntryType.RescheduleTaskRequest;
                TaskToReport.EntryType = entryType;
                if (hasFormToDisplay(ServerUpdater.eEntryType.RescheduleTaskRequest) ||
                        AppConfiguration.RequireSendingFormOptions.get(entryType) == AppConfiguration.eRequireSendingFormOptions.Yes ||
                        (AppConfiguration.RequireSendingFormOptions.get(entryType) == AppConfiguration.eRequireSendingFormOptions.ByTaskType && AppConfiguration.SelectedTask.CheckTaskTypeFlags(256)))
                    bNeedsToSendTaskData = false;
                break;

            case Menu_EnrouteToTask:
                bNeedsToSendTaskData = true;
                entryType = ServerUpdater.eEntryType.EnRouteToTask;
                TaskToReport.EntryType = entryType;
                if (hasFormToDisplay(ServerUpdater.eEntryType.EnRouteToTask) ||
                        AppConfiguration.RequireSendingFormOptions.get(entryType) == AppConfiguration.eRequireSendingFormOptions.Yes ||
                        (AppConfiguration.RequireSendingFormOptions.get(entryType) == AppConfiguration.eRequireSendingFormOptions.ByTaskType && AppConfiguration.SelectedTask.CheckTaskTypeFlags(256)))
                    bNeedsToSendTaskData = false;
                break;

            case Menu_ArrivedToTask:
                bNeedsToSendTaskData = true;
                entryType = ServerUpdater.eEntryType.ArrivedToTask;
                TaskToReport.EntryType = entryType;
                if (hasFormToDisplay(ServerUpdater.eEntryType.ArrivedToTask) ||
                        AppConfiguration.RequireSendingFormOptions.get(entryType) == AppConfiguration.eRequireSendingFormOptions.Yes ||
                        (AppConfiguration.RequireSendingFormOptions.get(entryType) == AppConfiguration.eRequireSendingFormOptions.ByTaskType && AppConfiguration.SelectedTask.CheckTaskTypeFlags(256)))
                    bNeedsToSendTaskData = false;
                break;

            case Menu_Unloading:
                bNeedsToSendTaskData = true;
                entryType = ServerUpdater.eEntryType.TaskUnloading;
                TaskToReport.EntryType = entryType;
                if (hasFormToDisplay(ServerUpdater.eEntryType.TaskUnloading) ||
                        AppConfiguration.RequireSendingFormOptions.get(entryType) == AppConfiguration.eRequireSendingFormOptions.Yes ||
                        (AppConfiguration.RequireSendingFormOptions.get(entryType) == AppConfiguration.eRequireSendingFormOptions.ByTaskType && AppConfiguration.SelectedTask.CheckTaskTypeFlags(256)))
                    bNeedsToSendTaskData = false;
                break;

            case Menu_EndTask:
                bNeedsToSendTaskData = true;
                entryType = ServerUpdater.eEntryType.EndTask;
                TaskToReport.EntryType = entryType;
                if (hasFormToDisplay(ServerUpdater.eEntryType.EndTask) ||
                        AppConfiguration.RequireSendingFormOptions.get(entryType) == AppConfiguration.eRequireSendingFormOptions.Yes ||
                        (AppConfiguration.RequireSendingFormOptions.get(entryType) == AppConfiguration.eRequireSendingFormOptions.ByTaskType && AppConfiguration.SelectedTask.CheckTaskTypeFlags(256)))
                    bNeedsToSendTaskData = false;
                break;

            // End and close merges two entries, so the form requirements of both EndTask and
            // CloseTask apply here, while the form link lookup itself uses EndAndCloseTask.
            case Menu_EndAndCloseTask:
                bNeedsToSendTaskData = true;
                entryType = ServerUpdater.eEntryType.EndAndCloseTask;
                TaskToReport.EntryType = entryType;
                if (hasFormToDisplay(ServerUpdater.eEntryType.EndAndCloseTask) ||
                        AppConfiguration.RequireSendingFormOptions.get(ServerUpdater.eEntryType.EndTask) == AppConfiguration.eRequireSendingFormOptions.Yes ||
                        AppConfiguration.RequireSendingFormOptions.get(ServerUpdater.eEntryType.CloseTask) == AppConfiguration.eRequireSendingFormOptions.Yes ||
                        (AppConfiguration.RequireSendingFormOptions.get(ServerUpdater.eEntryType.EndTask) == AppConfiguration.eRequireSendingFormOptions.ByTaskType && AppConfiguration.SelectedTask.CheckTaskTypeFlags(256)) ||
                        (AppConfiguration.RequireSendingFormOptions.get(ServerUpdater.eEntryType.CloseTask) == AppConfiguration.eRequireSendingFormOptions.ByTaskType && AppConfiguration.SelectedTask.CheckTaskTypeFlags(256)))
                    bNeedsToSendTaskData = false;
                break;

            case Menu_TaskNotDone:
                bNeedsToSendTaskData = true;
                entryType = ServerUpdater.eEntryType.TaskNotDone;
                TaskToReport.EntryType = entryType;
                if (hasFormToDisplay(ServerUpdater.eEntryType.TaskNotDone) ||
                        AppConfiguration.RequireSendingFormOptions.get(entryType) == AppConfiguration.eRequireSendingFormOptions.Yes ||
                        (AppConfiguration.RequireSendingFormOptions.get(entryType) == AppConfiguration.eRequireSendingFormOptions.ByTaskType && AppConfiguration.SelectedTask.CheckTaskTypeFlags(256)))
                    bNeedsToSendTaskData = false;
                break;

            case Menu_CloseTask:
                bNeedsToSendTaskData = true;
                entryType = ServerUpdater.eEntryType.CloseTask;
                TaskToReport.EntryType = entryType;
                if (hasFormToDisplay(ServerUpdater.eEntryType.CloseTask) ||
                        AppConfiguration.RequireSendingFormOptions.get(entryType) == AppConfiguration.eRequireSendingFormOptions.Yes ||
                        (AppConfiguration.RequireSendingFormOptions.get(entryType) == AppConfiguration.eRequireSendingFormOptions.ByTaskType && AppConfiguration.SelectedTask.CheckTaskTypeFlags(256)))
                    bNeedsToSendTaskData = false;
                break;

            case Menu_TaskDecline:
                bNeedsToSendTaskData = true;
                entryType = ServerUpdater.eEntryType.DeclineTask;
                TaskToReport.EntryType = entryType;
                if (hasFormToDisplay(ServerUpdater.eEntryType.DeclineTask) ||
                        AppConfiguration.RequireSendingFormOptions.get(entryType) == AppConfiguration.eRequireSendingFormOptions.Yes ||
                        (AppConfiguration.RequireSendingFormOptions.get(entryType) == AppConfiguration.eRequireSendingFormOptions.ByTaskType && AppConfiguration.SelectedTask.CheckTaskTypeFlags(256)))
                    bNeedsToSendTaskData = false;
                break;
            // All additional info items share one id, so the title selects which block to show.
            case Menu_TaskAdditionalInfo:
                showTaskAdditionalInfo(item.getTitle().toString());
                return true;
            // DownloadGuid and m_FileURL are cleared first so that downloadFile cannot reuse
            // values left from an earlier file.
            case Menu_TaskExternalFile:

                AppConfiguration.DownloadGuid = "";
                m_FileURL  ="";
                ArrayList<TaskExternalFile> externalFiles = AppConfiguration.SelectedTask.getVecExternalFiles();
                String title = item.getTitle().toString();
                // Walks the files until a name equals the menu title; because of the break,
                // m_FileName ends up holding that file's name.
                for (TaskExternalFile externalFile : externalFiles){
                    final String fileID = externalFile.getId();
                    m_FileName = externalFile.getName();
                    if ( externalFile.getName().equals(title)){
                        final TaskExternalFile file = externalFile;
                        Thread thread = new Thread() {
                            public void run() {
                                // Server proxied files need a prepare request to the server first.
                                // Other files are fetched straight from their own URL, and that
                                // path counts as success.
                                if ( file.getAccessType() == TaskExternalFile.AccessType.ServerProxied){
                                    isSuccessfullySent = ServerUpdater.SendReport(ServerUpdater.eEntryType.PrepareTaskExternalFileForDownload,
                                            "<TaskGuid>" + AppConfiguration.SelectedTask.getTaskGuid() + "</TaskGuid>" +
                                                    "<FileId>" + fileID + "</FileId>",
                                            0, false, true, true);
                                }else{
                                    m_FileURL = file.getURL();
                                    isSuccessfullySent = true;
                                }
                                // Posted in both cases so that the permission check and
                                // downloadFile always run on the main thread.
                                m_Handler.post(m_UpdateUIAfterPrepareTaskExternalFileForDownload);
                            }
                        };
                        thread.start();
                        m_ProgressDialog = ProgressDialog.show(this,
                                getResources().getString(R.string.PleaseWait),
                                getResources().getString(R.string.LoadingData), true);
                        break;
                    }
                }
                return true;
            // ReassignTask is set so that the confirmation dialog shows this task's number.
            // Nothing is sent until the user agrees in showReassignTaskQuestionDialog.
            case Menu_ReassignToMe:
                TaskToReport.init(AppConfiguration.SelectedTask.getTaskGuid(),
                        AppConfiguration.SelectedTask.getGUID(),
                        AppConfiguration.SelectedTask.getEmployeeName(),
                        AppConfiguration.SelectedTask.getName(),
                        ServerUpdater.eEntryType.ReassignTask,
                        AppConfiguration.SelectedTask.getCategoryCode(),
                        AppConfiguration.SelectedTask.getCategoryGuid());
                showReassignTaskQuestionDialog();
                return true;
            // entryType still holds ConfirmTask here. The worker asks for the employee list, and
            // showEmployeesList then opens it so a new assignee can be picked.
            case Menu_Reassign:
                TaskToReport.init(AppConfiguration.SelectedTask.getTaskGuid(),
                        AppConfiguration.SelectedTask.getGUID(),
                        AppConfiguration.SelectedTask.getEmployeeName(),
                        AppConfiguration.SelectedTask.getName(),
                        entryType,
                        AppConfiguration.SelectedTask.getCategoryCode(),
                        AppConfiguration.SelectedTask.getCategoryGuid());
                Thread thread = new Thread() {
                    public void run() {
                        isSuccessfullySent = ServerUpdater.SendReport(ServerUpdater.eEntryType.RequestEMPList,
                                "", 0, false, true, true);
                        m_Handler.post(m_UpdateUIAfterDownloadEmployeeList);
                    }
                };
                thread.start();
                m_ProgressDialog = ProgressDialog.show(this,
                        getResources().getString(R.string.PleaseWait),
                        getResources().getString(R.string.LoadingData), true);
                return true;

            // Free form filling opens the grouped forms screen when any linked form has a
            // category, otherwise the plain list. The task and customer identity go along as
            // extras.
            case Menu_FormFill:
                TaskToReport.init(AppConfiguration.SelectedTask.getTaskGuid(),
                        AppConfiguration.SelectedTask.getGUID(),
                        AppConfiguration.SelectedTask.getEmployeeName(),
                        AppConfiguration.SelectedTask.getName(),
                        ServerUpdater.eEntryType.TaskFormFill,
                        AppConfiguration.SelectedTask.getCategoryCode(),
                        AppConfiguration.SelectedTask.getCategoryGuid());

                Intent formsList;
                if (isFormsHasCategories())
                    formsList = new Intent(this, FormsGroupListActivity.class);
                else
                    formsList = new Intent(this, FormsListActivity.class);
                formsList.putExtra("TaskNumber", AppConfiguration.SelectedTask.getGUID());
                formsList.putExtra("TaskGuid", AppConfiguration.SelectedTask.getTaskGuid());
                formsList.putExtra("TaskCategoryGuid", AppConfiguration.SelectedTask.getCategoryGuid());
                formsList.putExtra("CustomerName", AppConfiguration.SelectedTask.getCustomerName());
                formsList.putExtra("CustomerGuid", AppConfiguration.SelectedTask.getCustomerPoiGuid());
                startActivity(formsList);
                return true;
            // Visits cached from an earlier request are cleared first, so the list opened by
            // showCustomerVisitsList holds only this request's result.
            case Menu_CustomerVisits:
                TaskToReport.init(AppConfiguration.SelectedTask.getTaskGuid(),
                        AppConfiguration.SelectedTask.getGUID(),
                        AppConfiguration.SelectedTask.getEmployeeName(),
                        AppConfiguration.SelectedTask.getName(),
                        ServerUpdater.eEntryType.ReassignTask,
                        AppConfiguration.SelectedTask.getCategoryCode(),
                        AppConfiguration.SelectedTask.getCategoryGuid());
                thread = new Thread() {
                    public void run() {
                        ObjectsParser.clearCustomerVisits();

                        isSuccessfullySent = ServerUpdater.SendReport(ServerUpdater.eEntryType.RequestTaskCustomerVisits,
                                String.format("<TaskGuid>%s</TaskGuid>", AppConfiguration.SelectedTask.getTaskGuid()),
                                0, false, true, true);
                        m_Handler.post(m_UpdateUIAfterCustomerVisitsList);
                    }
                };
                thread.start();
                m_ProgressDialog = ProgressDialog.show(this,
                        getResources().getString(R.string.PleaseWait),
                        getResources().getString(R.string.LoadingData), true);
                return true;
            // Opens the external extension with this button's title and the selected task's data.
            case Menu_OTExtensionButton:
                showOTExtension(item.getTitle().toString());
                return true;
            // The reorder screen works on AppConfiguration.TasksForReorder, set in
            // onCreateContextMenu; its result comes back under RequestCode_ReorderTasks.
            case Reorder_MENU_ID:
                Intent intent = new Intent(this, ListViewDraggingAnimation.class);
                startActivityForResult(intent, RequestCode_ReorderTasks);
                return true;

            default:
                bNeedsToSendTaskData = false;
        }
        // Direct sends first face a distance check, then checkLocationRequirementsAndSend. The
        // distance check is skipped when the task's maximal radius is 0 or less and for the listed
        // entry types. It therefore applies only to start, arrival, unloading, end, end and close,
        // and close.
        if (bNeedsToSendTaskData) {
            if (AppConfiguration.SelectedTask.getMaximalRadiusForEntriesKM() <= 0 ||
                    TaskToReport.EntryType == ServerUpdater.eEntryType.ConfirmTask ||
                    TaskToReport.EntryType == ServerUpdater.eEntryType.TaskLoading ||
                    TaskToReport.EntryType == ServerUpdater.eEntryType.DeclineTask ||
                    TaskToReport.EntryType == ServerUpdater.eEntryType.RescheduleTaskRequest ||
                    TaskToReport.EntryType == ServerUpdater.eEntryType.TaskNotDone ||
                    TaskToReport.EntryType == ServerUpdater.eEntryType.Custom1 ||
                    TaskToReport.EntryType == ServerUpdater.eEntryType.Custom2 ||
                    TaskToReport.EntryType == ServerUpdater.eEntryType.Custom3 ||
                    TaskToReport.EntryType == ServerUpdater.eEntryType.Custom4 ||
                    TaskToReport.EntryType == ServerUpdater.eEntryType.EnRouteToTask) {
                        checkLocationRequirementsAndSend();
            } else {
                // Distance cannot be measured without a device position or a task location, so
                // each missing side gets its own alert and nothing is sent.
                if ( !LocationMngr.isLocationEnabled() || !LocationMngr.hasLocation() ){
                    showLocationAlertDialog(false);
                }else {
                    if (!AppConfiguration.SelectedTask.hasLocation()) {
                        showLocationAlertDialog(true);
                    } else {
                        // Haversine distance from the task (location y paired with latitude, x
                        // with longitude) to the device, compared with the radius in kilometres.
                        // For example, radius 0.5 and distance 0.7345 shows 0.73. Task flag 1
                        // makes the radius a hard stop; otherwise the warning lets the user send
                        // anyway.
                        double distance = Utils.calcHaversineDistance(AppConfiguration.SelectedTask.getLocation().y, AppConfiguration.SelectedTask.getLocation().x, LocationMngr.getLatitudeDouble(), LocationMngr.getLongitudeDouble());
                        if (distance > (double) AppConfiguration.SelectedTask.getMaximalRadiusForEntriesKM()) {
                            if ( AppConfiguration.SelectedTask.CheckFlag(1) )
                                showDistanceAlertDialog(AppConfiguration.SelectedTask, Utils.roundDecimalToXDigits(distance, 2));
                            else
                                showDistanceWarningAlertDialog(AppConfiguration.SelectedTask, Utils.roundDecimalToXDigits(distance, 2));
                        } else {

                            checkLocationRequirementsAndSend();
                        }
                    }
                }
            }
        } else if (!hasFormToDisplay(entryType)) {
            // No form resolves for this entry type, so the form-required alert is shown and
            // nothing is sent.
            showFormIsRequiredAlertDialog();
        } else if (AppConfiguration.MobileAppRequiresOTExtension || AppConfiguration.SelectedTask.CheckFlag(32)) {
            // When the extension is required or task flag 32 is set, the report screen handles the
            // form; otherwise the forms list opens in task entry mode. Both return under
            // RequestCode_NeedTasksRefresh so the list is rebuilt afterwards.
            Intent newIntent = new Intent(TasksListGroupByCustomerActivity.this, TaskReportActivity.class);
            newIntent.putExtra("CustomerGuid", AppConfiguration.SelectedTask.getCustomerPoiGuid());
            startActivityForResult(newIntent, RequestCode_NeedTasksRefresh);
        } else {
            Intent formsList = new Intent(this, FormsListActivity.class);
            formsList.putExtra("IsTaskEntry", true);
            formsList.putExtra("TaskNumber", AppConfiguration.SelectedTask.getGUID());
            formsList.putExtra("TaskGuid", AppConfiguration.SelectedTask.getTaskGuid());
            formsList.putExtra("TaskCategoryGuid", AppConfiguration.SelectedTask.getCategoryGuid());
            formsList.putExtra("CustomerName", AppConfiguration.SelectedTask.getCustomerName());
            formsList.putExtra("CustomerGuid", AppConfiguration.SelectedTask.getCustomerPoiGuid());
            startActivityForResult(formsList, RequestCode_NeedTasksRefresh);
        }
        return true;
    }

    /**
     * Shown when a form is needed but none resolves; the only button closes the dialog.
     */
    private void showFormIsRequiredAlertDialog(){
        AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        alertDialog.setTitle(getString(R.string.Attention));
        alertDialog.setMessage(getString(R.string.FormIsRequiredPleaseRefresh));
        if (Utils.isXLargeScreen())
            alertDialog.setIcon(R.drawable.info_32);
        else
            alertDialog.setIcon(R.drawable.info);
        alertDialog.setButton(getString(R.string.OK), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog,int which) {
            }
        });
        alertDialog.show();
    }

    /**
     * Blocking version: OK is the only button, so the entry is dropped. The message is formatted
     * with the task's radius and the rounded distance.
     */
    private void showDistanceAlertDialog(Task currTaks, double distanceFromTask){
        AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        alertDialog.setTitle(R.string.Attention);
        alertDialog.setMessage(String.format(getString(R.string.MaximalRadiusIsXAndYourDistanceIsY), currTaks.getMaximalRadiusForEntriesKM(), distanceFromTask));
        if (Utils.isXLargeScreen())
            alertDialog.setIcon(R.drawable.info_32);
        else
            alertDialog.setIcon(R.drawable.info);
        alertDialog.setButton(getString(R.string.OK), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog,int which) {
            }
        });
        alertDialog.show();
    }

    /**
     * Warning version: Cancel drops the entry, while Send continues to
     * checkLocationRequirementsAndSend without checking the distance again.
     */
    private void showDistanceWarningAlertDialog(Task currTaks, double distanceFromTask) {
        AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        alertDialog.setTitle(R.string.Attention);
        alertDialog.setMessage(String.format(getString(R.string.MaximalRadiusIsXAndYourDistanceIsY), currTaks.getMaximalRadiusForEntriesKM(), distanceFromTask));
        if (Utils.isXLargeScreen())
            alertDialog.setIcon(R.drawable.info_32);
        else
            alertDialog.setIcon(R.drawable.info);
        alertDialog.setButton(getString(R.string.Cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog,int which) {
            }
        });
        alertDialog.setButton2(getString(R.string.Send), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog,int which) {
                checkLocationRequirementsAndSend();
            }
        });
        alertDialog.show();
    }

    /**
     * Asks before reassigning TaskToReport.TaskNum to the current employee; only OK leads to
     * sendReassignTaskOnNewThread.
     */
    private void showReassignTaskQuestionDialog() {
        AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        alertDialog.setTitle(getString(R.string.Attention));
        alertDialog.setMessage(String.format(getString(R.string.ReassignTaskToMeQuestion), TaskToReport.TaskNum));
        if (Utils.isXLargeScreen())
            alertDialog.setIcon(R.drawable.help_32);
        else
            alertDialog.setIcon(R.drawable.help);
        alertDialog.setButton(getString(R.string.OK), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                sendReassignTaskOnNewThread();
            }
        });
        alertDialog.setButton2(getString(R.string.Cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        alertDialog.show();
    }

    /**
     * From protocol 12 the request becomes an outbox row handed to the sync service, so success
     * only means it was queued; older protocols send at once and report the real result. The row
     * is inserted first to obtain its id, then given the XML through updateOutboxRowToReady.
     */
    private void sendReassignTaskOnNewThread() {
        Thread thread = new Thread() {
            public void run() {
                if (AppConfiguration.ServerProtocol >= 12){
                    String currDateAndTime = ServerUpdater.SDF.format(new Date());
                    long reportID = AppConfiguration.DB.insertOutboxRow("", "", "",
                            "", (TaskToReport.TaskNum != null ? TaskToReport.TaskNum : ""), currDateAndTime,
                            ServerUpdater.eEntryType.ReassignTask, AppConfiguration.EmployeeGuid);
                    AppConfiguration.DB.updateOutboxRowToReady(CreateReassignTaskXMLToSend(), reportID);
                    ServerUpdater.runSyncService();
                    isSuccessfullySent = true;
                }else{
                    isSuccessfullySent = ServerUpdater.SendReport(ServerUpdater.eEntryType.ReassignTask,
                            CreateReassignTaskXMLToSend(), 0,
                            true, false, true);

                }
                m_Handler.post(m_UpdateUI);
            }
        };
        thread.start();
        m_ProgressDialog = ProgressDialog.show(this,
                getResources().getString(R.string.PleaseWait),
                getResources().getString(R.string.SendingData), true);
    }

    /**
     * Builds the reassignment body in the form
     * <TaskNum>123</TaskNum><NewEmployeeGuid>guid</NewEmployeeGuid>; the new assignee is always
     * the current employee.
     */
    private String CreateReassignTaskXMLToSend() {
        StringBuffer strBuffer = new StringBuffer();
        strBuffer.append("<TaskNum>").append(TaskToReport.TaskNum).append("</TaskNum>");
        strBuffer.append("<NewEmployeeGuid>").append(AppConfiguration.EmployeeGuid).append("</NewEmployeeGuid>");
        return strBuffer.toString();
    }

    /**
     * Builds the ordered report commands for a task in four steps: candidates by status and
     * protocol, removal by permission, an optional cut to the first entry, and extra commands that
     * are added after the cut.
     */
    private ArrayList<Integer> getValidCommands(Task currTask) {
        ArrayList<Integer> commands = new ArrayList<Integer>();
        // With set 3 bit 0x00000080, only the first task of AppConfiguration.Tasks gets report
        // commands; every other task gets an empty list.
        if (AppConfiguration.CheckPermission3(0x00000080) && AppConfiguration.Tasks != null && !AppConfiguration.Tasks.get(0).getTaskGuid().equals(currTask.getTaskGuid()))
            return commands;
        fillWithValidCommands(currTask, commands);

        removeCommandsAccordingToPermissions(commands);

        // Set 2 bit 0x00000008 keeps only the next step. Because removal runs first, the kept
        // entry is the first permitted one: an Acknowledged task without loading permission shows
        // En route instead of Loading.
        if (AppConfiguration.CheckPermission2(0x00000008))
            removeAllCommandsExceptFirst(commands);

        addCloseAndNotDoneCommands(currTask, commands);

        return commands;
    }

    /**
     * Candidates by status. On protocol 13 or later with set 2 bit 0x00000008, the switch has no
     * breaks, so each status adds its own next step and every later one. An EnRoute task, for
     * example, gets Arrived, Start, Unloading, End, Close and the four custom entries.
     */
    private void fillWithValidCommands(Task currTask, ArrayList<Integer> commands) {
        if (AppConfiguration.ServerProtocol >= 13) {
            if (AppConfiguration.CheckPermission2(0x00000008) ) {
                switch (currTask.getStatus()) {
                    case NewTask:
                    case SMSSent:
                        commands.add(Menu_ConfirmTask);
                    case Acknowledged:
                    case Suspended:
                        commands.add(Menu_Loading);
                    case Loading:
                        commands.add(Menu_EnrouteToTask);
                    case EnRoute:
                        commands.add(Menu_ArrivedToTask);
                    case Arrived:
                        commands.add(Menu_StartTask);
                    case InProgress:
                        commands.add(Menu_Unloading);
                    case Unloading:
                        commands.add(Menu_EndTask);
                        commands.add(Menu_CloseTask);
                        commands.add(Menu_TaskEntryCustom1);
                        commands.add(Menu_TaskEntryCustom2);
                        commands.add(Menu_TaskEntryCustom3);
                        commands.add(Menu_TaskEntryCustom4);
                }
            }else{
                // Without that bit, only confirmation depends on status, and every other step is
                // always offered.
                switch (currTask.getStatus()) {
                    case NewTask:
                    case SMSSent:
                        commands.add(Menu_ConfirmTask);
                }
                commands.add(Menu_Loading);
                commands.add(Menu_EnrouteToTask);
                commands.add(Menu_ArrivedToTask);
                commands.add(Menu_StartTask);
                commands.add(Menu_Unloading);
                commands.add(Menu_EndTask);
                commands.add(Menu_CloseTask);
                commands.add(Menu_TaskEntryCustom1);
                commands.add(Menu_TaskEntryCustom2);
                commands.add(Menu_TaskEntryCustom3);
                commands.add(Menu_TaskEntryCustom4);
            }
            // A Suspended task loses End and Close here; addCloseAndNotDoneCommands may add Close
            // back under its own rule.
            if ( currTask.getStatus().equals(Task.eTaskStatus.Suspended)){
                commands.remove((Integer)Menu_EndTask);
                commands.remove((Integer)Menu_CloseTask);
            }
        }else if (AppConfiguration.CheckPermission2(0x00000008) ) {
            // Older protocols know only confirm, start, end and close. The same fall-through gives
            // a NewTask all four and an InProgress task End and Close.
            switch (currTask.getStatus()) {
                case NewTask:
                case SMSSent:
                    commands.add(Menu_ConfirmTask);
                case Acknowledged:
                    commands.add(Menu_StartTask);
                case InProgress:
                    commands.add(Menu_EndTask);
                    commands.add(Menu_CloseTask);
            }
        }else{
            switch (currTask.getStatus()){
                case NewTask:
                case SMSSent:
                    commands.add(Menu_ConfirmTask);
            }
            commands.add(Menu_StartTask);
            commands.add(Menu_EndTask);
            commands.add(Menu_CloseTask);
        }
    }

    /**
     * The Integer casts make these calls remove(Object); without them, remove(int) would treat the
     * menu id as a list index. Removing an id that is not in the list leaves the list unchanged.
     */
    private void removeCommandsAccordingToPermissions(ArrayList<Integer> commands) {
        if (!AppConfiguration.CheckPermission(0x00000008))
            commands.remove((Integer)Menu_ConfirmTask);
        if (!AppConfiguration.CheckPermission3(0x00000020))
            commands.remove((Integer)Menu_Loading);
        if (!AppConfiguration.CheckPermission2(0x40000000))
            commands.remove((Integer)Menu_EnrouteToTask);
        if (!AppConfiguration.CheckPermission4(0x00800000))
            commands.remove((Integer)Menu_TaskEntryCustom1);
        if (!AppConfiguration.CheckPermission4(0x01000000))
            commands.remove((Integer)Menu_TaskEntryCustom2);
        if (!AppConfiguration.CheckPermission4(0x04000000))
            commands.remove((Integer)Menu_TaskEntryCustom3);
        if (!AppConfiguration.CheckPermission4(0x08000000))
            commands.remove((Integer)Menu_TaskEntryCustom4);

        if (!AppConfiguration.CheckPermission3(0x00200000))
            commands.remove((Integer)Menu_ArrivedToTask);
        if (!AppConfiguration.CheckPermission(0x00000010))
            commands.remove((Integer)Menu_StartTask);
        if (!AppConfiguration.CheckPermission3(0x00000040))
            commands.remove((Integer)Menu_Unloading);
        if (!AppConfiguration.CheckPermission(0x00000020))
            commands.remove((Integer)Menu_EndTask);
        if (!AppConfiguration.CheckPermission(0x00000040))
            commands.remove((Integer)Menu_CloseTask);
        // With set 2 bit 0x00000010, another task that is in progress or en route blocks every
        // progress step of this task, leaving at most confirmation.
        if (AppConfiguration.CheckPermission2(0x00000010) )
            if (isOtherTaskInProgress() ) {
                commands.remove((Integer) Menu_Loading);
                commands.remove((Integer) Menu_EnrouteToTask);
                commands.remove((Integer) Menu_TaskEntryCustom1);
                commands.remove((Integer) Menu_TaskEntryCustom2);
                commands.remove((Integer) Menu_TaskEntryCustom3);
                commands.remove((Integer) Menu_TaskEntryCustom4);
                commands.remove((Integer) Menu_ArrivedToTask);
                commands.remove((Integer) Menu_StartTask);
                commands.remove((Integer) Menu_Unloading);
                commands.remove((Integer) Menu_EndTask);
                commands.remove((Integer) Menu_CloseTask);
            }
    }

    /**
     * Removes by index from the end down to index 1, so [5, 6, 7] becomes [5] and an empty list
     * stays empty.
     */
    private void removeAllCommandsExceptFirst(ArrayList<Integer> commands) {
        for (int i=commands.size()-1;i>0 ;i--)
            commands.remove(i);
    }

    /**
     * Runs after the cut to the first entry, so the commands added here are offered whenever their
     * permissions allow.
     */
    private void addCloseAndNotDoneCommands(Task currTask, ArrayList<Integer> commands) {
        if (AppConfiguration.ServerProtocol >= 13) {
            // Close for a Suspended task on protocol 13 or later follows the same busy rule as
            // removeCommandsAccordingToPermissions: it is allowed when no other task is busy, or
            // when that rule is off.
            if (AppConfiguration.CheckPermission(0x00000040) && currTask.getStatus().equals(Task.eTaskStatus.Suspended) && (!isOtherTaskInProgress() || !AppConfiguration.CheckPermission2(0x00000010)) )
                commands.add(Menu_CloseTask);
        }else if ( currTask.getStatus().equals(Task.eTaskStatus.InProgress)){
            // On older protocols an InProgress task gets Start, End and Close again, replacing
            // whatever the earlier steps left.
            commands.clear();
            if (AppConfiguration.CheckPermission(0x00000010))
                commands.add(Menu_StartTask);
            if (AppConfiguration.CheckPermission(0x00000020))
                commands.add(Menu_EndTask);
            if (AppConfiguration.CheckPermission(0x00000040))
                commands.add(Menu_CloseTask);
        }

        // End and close appears only when End survived every earlier step and Close is permitted.
        if (AppConfiguration.ShowEndAndCloseTask && commands.contains((Integer) Menu_EndTask) && AppConfiguration.CheckPermission(0x00000040) ) {
            commands.add(Menu_EndAndCloseTask);
        }

        if (AppConfiguration.CheckPermission(0x00000080))
            commands.add(Menu_TaskNotDone);

        if (AppConfiguration.CheckPermission3(0x00040000))
            commands.add(Menu_TaskDecline);

        if (AppConfiguration.CheckPermission4(0x00000001))
            commands.add(Menu_RescheduleTaskRequest);
    }

    /**
     * Looks up form links from most to least specific: entry type with category, entry type alone,
     * category alone, then any task form. The first link whose form exists and is not pre-deleted
     * decides. It reads TaskToReport.CategoryGuid, so TaskToReport.init must run first.
     */
    private boolean hasFormToDisplay(ServerUpdater.eEntryType entryType) {
        ArrayList<FormLink> formsLinks = new ArrayList<FormLink>();
        formsLinks .addAll(AppConfiguration.DB.getFormsLinks(FormLink.eType.Task, entryType, TaskToReport.CategoryGuid));
        formsLinks.addAll(AppConfiguration.DB.getFormsLinks(FormLink.eType.Task, entryType, null));
        formsLinks.addAll(AppConfiguration.DB.getFormsLinks(FormLink.eType.Task, null, TaskToReport.CategoryGuid));
        formsLinks.addAll(AppConfiguration.DB.getFormsLinks(FormLink.eType.Task, null, null));
        Form currForm = null;
        if (formsLinks.size() > 0) {
            for (int i=0;currForm==null && i<formsLinks.size(); i++) {
                // Set 2 bit 0x00080000 is passed through to the form query unchanged.
                currForm = AppConfiguration.DB.getFormWithoutPreDeleted(formsLinks.get(i).getFormGuid(), AppConfiguration.CheckPermission2(0x00080000));
            }
            return (currForm != null);
        }else{
            return false;
        }
    }

    /**
     * Same lookup per task, using each task's own category. It returns false at the first task
     * that has a form, and true when no task has one or the list is empty.
     */
    private boolean allTasksHaveNoFormToDisplay(ServerUpdater.eEntryType entryType, ArrayList<Task> tasks) {
        for (Task currTask: tasks) {
            ArrayList<FormLink> formsLinks = new ArrayList<FormLink>();
            formsLinks.addAll(AppConfiguration.DB.getFormsLinks(FormLink.eType.Task, entryType, currTask.getCategoryGuid()));
            formsLinks.addAll(AppConfiguration.DB.getFormsLinks(FormLink.eType.Task, entryType, null));
            formsLinks.addAll(AppConfiguration.DB.getFormsLinks(FormLink.eType.Task, null, currTask.getCategoryGuid()));
            formsLinks.addAll(AppConfiguration.DB.getFormsLinks(FormLink.eType.Task, null, null));
            Form currForm = null;
            if (formsLinks.size() > 0) {
                for (int i=0;currForm==null && i<formsLinks.size(); i++) {
                    currForm = AppConfiguration.DB.getFormWithoutPreDeleted(formsLinks.get(i).getFormGuid(), AppConfiguration.CheckPermission2(0x00080000));
                }
                if (currForm != null){
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * True only when every task resolves to the same form. Tasks A and B both on form F give true.
     * A on F and B without links gives false at B. A without links and then B on F gives false
     * through taskWithNoFormFlaged. When no task has a form, the result is false.
     */
    private boolean hasSameFormToDisplay(ServerUpdater.eEntryType entryType, ArrayList<Task> tasks) {
        boolean taskWithNoFormFlaged = false;
        String lastFormGUID = null;
        for (Task currTask: tasks) {
            ArrayList<FormLink> formsLinks = new ArrayList<FormLink>();
            formsLinks.addAll(AppConfiguration.DB.getFormsLinks(FormLink.eType.Task, entryType, currTask.getCategoryGuid()));
            formsLinks.addAll(AppConfiguration.DB.getFormsLinks(FormLink.eType.Task, entryType, null));
            formsLinks.addAll(AppConfiguration.DB.getFormsLinks(FormLink.eType.Task, null, currTask.getCategoryGuid()));
            formsLinks.addAll(AppConfiguration.DB.getFormsLinks(FormLink.eType.Task, null, null));
            Form currForm = null;
            if (formsLinks.size() > 0) {
                for (int i=0;currForm==null && i<formsLinks.size(); i++) {
                    currForm = AppConfiguration.DB.getFormWithoutPreDeleted(formsLinks.get(i).getFormGuid(), AppConfiguration.CheckPermission2(0x00080000));
                }
                if (currForm != null){
                    if ( lastFormGUID != null &&  !lastFormGUID.equals(currForm.getGuid()) )
                        return false;
                    else if ( taskWithNoFormFlaged )
                        return false;
                    else
                        lastFormGUID = currForm.getGuid();
                }else{
                    if ( lastFormGUID != null )
                        return false;
                }
            } else{
                if ( lastFormGUID != null )
                    return false;
                taskWithNoFormFlaged = true;
            }
        }
        return ( lastFormGUID != null );
    }

    /**
     * Decides between the grouped and plain forms screens. It checks forms linked for
     * TaskFormFill, or, when there are none, forms linked to tasks in general, and answers true as
     * soon as one of them has a category guid.
     */
    private boolean isFormsHasCategories() {
        ArrayList<FormLink> formsLinks = new ArrayList<FormLink>();
        formsLinks.addAll(AppConfiguration.DB.getFormsLinks(FormLink.eType.Task, ServerUpdater.eEntryType.TaskFormFill, null));
        if (formsLinks.size()==0)
            formsLinks.addAll(AppConfiguration.DB.getFormsLinks(FormLink.eType.Task, null, null));
        if (formsLinks.size() > 0) {
            for (int i = 0; i < formsLinks.size(); i++) {
                ArrayList<Form> forms = AppConfiguration.DB.getFormsWithoutPreDeletedAsArray(formsLinks, AppConfiguration.CheckPermission2(0x00080000));
                for (Form item:forms){
                    if ( item.getCategoryGuid() != null )
                        return true;
                }
            }
        }
        return false;
    }

    /**
     * CommandTitle carries the chosen block's name, and ObjectType tells TableActivity what to
     * display.
     */
    private void showTaskAdditionalInfo(String title){
        Intent intent = new Intent(this, TableActivity.class);
        intent.putExtra("ObjectType", "TaskAdditionalInfo");
        intent.putExtra("CommandTitle", title);
        startActivity(intent);
    }

    /**
     * Launches a fixed external component by package and class name. It passes the current entry
     * type, the employee number and the task's number, customer, two phones and thirty data
     * fields; four more keys repeat Data5, Data4, Data1 and Data3 under other names.
     */
    private void showOTExtension(String title){
        Intent intent = new Intent();
        intent.setComponent(new ComponentName("org.officecore.OTExtension",
                "org.officecore.OTExtension.MainActivity"));
        intent.putExtra("EntryType", TaskToReport.EntryType.getNumericType());
        intent.putExtra("ButtonTitle", title);
        intent.putExtra("EmployeeNumber", AppConfiguration.EmployeeNumber);
        intent.putExtra("TaskNumber", AppConfiguration.SelectedTask.getGUID());
        intent.putExtra("CustomerName", AppConfiguration.SelectedTask.getCustomerName());
        intent.putExtra("Tel1", AppConfiguration.SelectedTask.getCoordinationPhone());
        intent.putExtra("Tel2", AppConfiguration.SelectedTask.getCoordinationPhone2());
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
        intent.putExtra("BuyDate", AppConfiguration.SelectedTask.getData5());
        intent.putExtra("SerialNumber", AppConfiguration.SelectedTask.getData4());
        intent.putExtra("KodDegemFamily", AppConfiguration.SelectedTask.getData1());
        intent.putExtra("KodDegem", AppConfiguration.SelectedTask.getData3());
        startActivity(intent);
    }

    /**
     * Last gate before a direct send. Set 2 bit 0x00000100 demands a location: if location is off,
     * the user is offered the settings screen, and if there is no position, an alert is shown. Set
     * 2 bit 0x01000000 only warns and lets the user send without location. Otherwise the entry
     * goes out, after a confirmation when SendTaskWarn is on.
     */
    private void checkLocationRequirementsAndSend(){
        if ( AppConfiguration.CheckPermission2(0x00000100) ){
            if ( LocationMngr.isLocationEnabled() ){
                if ( !LocationMngr.hasLocation() ){
                    showLocationAlertDialog(false);
                }else{
                    sendTaskToServer();
                }
            }else{
                showLocationNeedsToBeEnabledAlertDialog();
            }
        }else if ( AppConfiguration.CheckPermission2(0x01000000) && (!LocationMngr.isLocationEnabled() || !LocationMngr.hasLocation()) ){
            showNoLocationWarningAlertDialog();
        }else{
            if (AppConfiguration.SendTaskWarn)
                showAreYouSureYouWantToSendTheReportAlertDialog();
            else
                sendTaskToServer();
        }
    }

    /**
     * Yes sends the entry; No leaves it unsent and the task unchanged.
     */
    private void showAreYouSureYouWantToSendTheReportAlertDialog(){
        AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        alertDialog.setTitle(getString(R.string.Attention));
        alertDialog.setMessage(getString(R.string.AreYouSureYouWantToSendTheReport));
        if (Utils.isXLargeScreen())
            alertDialog.setIcon(R.drawable.help_32);
        else
            alertDialog.setIcon(R.drawable.help);
        alertDialog.setButton(getString(R.string.Yes), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog,int which) {
                sendTaskToServer();
            }
        });
        alertDialog.setButton2(getString(R.string.No), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog,int which) {
            }
        });
        alertDialog.show();
    }

    /**
     * Soft location rule: Yes sends even though no location data is available.
     */
    private void showNoLocationWarningAlertDialog(){
        AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        alertDialog.setTitle(getString(R.string.Attention));
        alertDialog.setMessage(getString(R.string.WouldYouLikeToSendTheReportWithoutLocationData));
        if (Utils.isXLargeScreen())
            alertDialog.setIcon(R.drawable.help_32);
        else
            alertDialog.setIcon(R.drawable.help);
        alertDialog.setButton(getString(R.string.Yes), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog,int which) {
                sendTaskToServer();
            }
        });
        alertDialog.setButton2(getString(R.string.No), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog,int which) {
            }
        });
        alertDialog.show();
    }

    /**
     * taskHasNoLocation picks the task-side or the device-side message; the only button closes the
     * dialog, and nothing is sent.
     */
    private void showLocationAlertDialog(boolean taskHasNoLocation){
        AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        alertDialog.setTitle(getString(R.string.Attention));
        alertDialog.setMessage(getString(taskHasNoLocation?R.string.TaskHasNoLocation:R.string.NoLocation));
        if (Utils.isXLargeScreen())
            alertDialog.setIcon(R.drawable.info_32);
        else
            alertDialog.setIcon(R.drawable.info);
        alertDialog.setButton(getString(R.string.OK), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog,int which) {
            }
        });
        alertDialog.show();
    }

    /**
     * Shown when selected tasks resolve to different forms, or some have a form and others do not,
     * so they cannot be reported together.
     */
    private void showTheSelectedTasksAreNotLinkedToTheSameFormAlertDialog(){
        AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        alertDialog.setTitle(getString(R.string.Attention));
        alertDialog.setMessage(getString(R.string.TheSelectedTasksAreNotLinkedToTheSameForm));
        if (Utils.isXLargeScreen())
            alertDialog.setIcon(R.drawable.info_32);
        else
            alertDialog.setIcon(R.drawable.info);
        alertDialog.setButton(getString(R.string.OK), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog,int which) {
            }
        });
        alertDialog.show();
    }

    /**
     * Yes opens the system location settings, and No explains that the entry cannot go out;
     * neither button sends anything.
     */
    private void showLocationNeedsToBeEnabledAlertDialog(){
        AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        alertDialog.setTitle(getString(R.string.Attention));
        alertDialog.setMessage(getString(R.string.OfficeTrackNeedsLocation));
        if (Utils.isXLargeScreen())
            alertDialog.setIcon(R.drawable.help_32);
        else
            alertDialog.setIcon(R.drawable.help);
        alertDialog.setButton(getString(R.string.Yes), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog,int which) {
                startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
            }
        });
        alertDialog.setButton2(getString(R.string.No), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog,int which) {
                showYouCanNotSendTheEntryWithoutLocationAlertDialog();
            }
        });
        alertDialog.show();
    }

    private void showYouCanNotSendTheEntryWithoutLocationAlertDialog(){
        AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        alertDialog.setTitle(getString(R.string.Attention));
        alertDialog.setMessage(getString(R.string.YouCanNotSendTheEntryWithoutLocation));
        if (Utils.isXLargeScreen())
            alertDialog.setIcon(R.drawable.info_32);
        else
            alertDialog.setIcon(R.drawable.info);
        alertDialog.setButton(getString(R.string.OK), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog,int which) {
            }
        });
        alertDialog.show();
    }

    /**
     * Sends the entry in TaskToReport for AppConfiguration.SelectedTask. From protocol 12 it first
     * sets the busy status mapped to the entry type, if any. It then queues an outbox row with
     * three display rows built from the task and starts the sync service, so success means queued.
     * Older protocols send synchronously. Either way, m_UpdateUI then runs on the main thread.
     */
    private void sendTaskToServer() {
        m_ProcessThread = new Thread() {
            public void run() {
                if (AppConfiguration.ServerProtocol >= 12){
                    AppConfiguration.eBusyStatus newBusyStatus = AppConfiguration.BusyStatusRules.get(TaskToReport.EntryType);
                    if ( newBusyStatus != null ){
                        AppConfiguration.BusyStatus = newBusyStatus;
                    }
                    String currDateAndTime = ServerUpdater.SDF.format(new Date());
                    long reportID = AppConfiguration.DB.insertOutboxRow(AppConfiguration.SelectedTask.getTaskGuid(), "", "",
                            "", "", currDateAndTime,
                            TaskToReport.EntryType, AppConfiguration.EmployeeGuid);
                    AppConfiguration.DB.updateOutboxRowDisplayRows(CreateTaskXMLAdditionnalInfoStringToSend(TaskToReport.TaskNum), reportID,
                            AppConfiguration.SelectedTask.getStringAccordingToToken(AppConfiguration.TaskEntryDisplayRow1),
                            AppConfiguration.SelectedTask.getStringAccordingToToken(AppConfiguration.TaskEntryDisplayRow2),
                            AppConfiguration.SelectedTask.getStringAccordingToToken(AppConfiguration.TaskEntryDisplayRow3));
                    ServerUpdater.runSyncService();
                    isSuccessfullySent = true;
                }else{
                    isSuccessfullySent = ServerUpdater.SendReport(TaskToReport.EntryType,
                            CreateTaskXMLAdditionnalInfoStringToSend(TaskToReport.TaskNum), 0,
                            true, false, true);
                }
                m_Handler.post(m_UpdateUI);
            }
        };
        // The dialog is shown after start() but before the posted updateUI can run, because that
        // Runnable waits for this main-thread call to finish.
        m_ProcessThread.start();
        m_ProgressDialog = ProgressDialog.show(this,
                getResources().getString(R.string.PleaseWait),
                getResources().getString(R.string.SendingData), true);
    }

    /**
     * Bulk version for tasks selected in one group. TaskToReport is re-initialised for each task,
     * so after the loop it describes the last one, and on older protocols isSuccessfullySent holds
     * only the last result. updateUI then applies the entry type to every selected task.
     */
    private void sendTasksToServer(final ServerUpdater.eEntryType entryType, final ArrayList<Task> tasks) {
        m_ProcessThread = new Thread() {
            public void run() {
                for (Task task: tasks) {
                    TaskToReport.init(task.getTaskGuid(),
                            task.getGUID(),
                            task.getEmployeeName(),
                            task.getName(),
                            entryType,
                            task.getCategoryCode(),
                            task.getCategoryGuid());
                    if (AppConfiguration.ServerProtocol >= 12) {
                        AppConfiguration.eBusyStatus newBusyStatus = AppConfiguration.BusyStatusRules.get(TaskToReport.EntryType);
                        if (newBusyStatus != null) {
                            AppConfiguration.BusyStatus = newBusyStatus;
                        }
                        String currDateAndTime = ServerUpdater.SDF.format(new Date());
                        long reportID = AppConfiguration.DB.insertOutboxRow(task.getTaskGuid(), "", "",
                                "", "", currDateAndTime,
                                TaskToReport.EntryType, AppConfiguration.EmployeeGuid);
                        AppConfiguration.DB.updateOutboxRowDisplayRows(CreateTaskXMLAdditionnalInfoStringToSend(task.getGUID()), reportID,
                                task.getStringAccordingToToken(AppConfiguration.TaskEntryDisplayRow1),
                                task.getStringAccordingToToken(AppConfiguration.TaskEntryDisplayRow2),
                                task.getStringAccordingToToken(AppConfiguration.TaskEntryDisplayRow3));
                        ServerUpdater.runSyncService();
                        isSuccessfullySent = true;
                    } else {
                        isSuccessfullySent = ServerUpdater.SendReport(TaskToReport.EntryType,
                                CreateTaskXMLAdditionnalInfoStringToSend(task.getGUID()), 0,
                                true, false, true);
                    }
                }
                m_Handler.post(m_UpdateUI);
            }
        };
        m_ProcessThread.start();
        m_ProgressDialog = ProgressDialog.show(this,
                getResources().getString(R.string.PleaseWait),
                getResources().getString(R.string.SendingData), true);
    }

    /**
     * Acknowledgement used when a new task is opened, with no progress dialog and no UI follow-up.
     * The task's status and icon are set to Acknowledged on this worker thread after queuing or
     * sending, whatever the result.
     */
    private void sendTaskAckOnNewThread() {
        Thread thread = new Thread() {
            public void run() {
                if (AppConfiguration.ServerProtocol >= 12){
                    AppConfiguration.eBusyStatus newBusyStatus = AppConfiguration.BusyStatusRules.get(ServerUpdater.eEntryType.ConfirmTask);
                    if ( newBusyStatus != null ){
                        AppConfiguration.BusyStatus = newBusyStatus;
                    }
                    String currDateAndTime = ServerUpdater.SDF.format(new Date());
                    long reportID = AppConfiguration.DB.insertOutboxRow(AppConfiguration.SelectedTask.getTaskGuid(), "", "",
                            "", "",  currDateAndTime,
                            ServerUpdater.eEntryType.ConfirmTask, AppConfiguration.EmployeeGuid);
                    AppConfiguration.DB.updateOutboxRowDisplayRows(CreateTaskXMLAdditionnalInfoStringToSend(TaskToReport.TaskNum), reportID,
                            AppConfiguration.SelectedTask.getStringAccordingToToken(AppConfiguration.TaskEntryDisplayRow1),
                            AppConfiguration.SelectedTask.getStringAccordingToToken(AppConfiguration.TaskEntryDisplayRow2),
                            AppConfiguration.SelectedTask.getStringAccordingToToken(AppConfiguration.TaskEntryDisplayRow3));
                    ServerUpdater.runSyncService();
                    isSuccessfullySent = true;
                }else{
                    isSuccessfullySent = ServerUpdater.SendReport(ServerUpdater.eEntryType.ConfirmTask,
                            CreateTaskXMLAdditionnalInfoStringToSend(TaskToReport.TaskNum), 0,
                            true, false, true);
                }
                AppConfiguration.SelectedTask.setStatus(Task.eTaskStatus.Acknowledged);
                AppConfiguration.SelectedTask.setIcon(BitmapFactory.decodeResource(AppConfiguration.ApplicationContext.getResources(), R.drawable.mailbox_64));
            }
        };
        thread.start();
    }

    /**
     * Report body in the form <TaskNum>123</TaskNum><TemplateGUID></TemplateGUID><Info></Info>;
     * template and info are always empty here.
     */
    private String CreateTaskXMLAdditionnalInfoStringToSend(String taskNum) {
        StringBuffer strBuffer = new StringBuffer();
        strBuffer.append("<TaskNum>").append(taskNum).append("</TaskNum>");
        strBuffer.append("<TemplateGUID>").append("</TemplateGUID>");
        strBuffer.append("<Info>").append("</Info>");
        return strBuffer.toString();
    }

    /**
     * Main-thread end of every send. It dismisses the dialog, then either shows the connection
     * alert or updates local task state. Status follows the entry type: StartTask gives
     * InProgress, and EndTask gives Suspended from protocol 13 but InProgress before that. Entry
     * types without a case keep the None default.
     */
    private void updateUI() {
        m_ProgressDialog.dismiss();

        if (isSuccessfullySent) {
            // Unassigned tasks leave this list entirely once the entry has gone out.
            if (m_IsUnassignedTasks)
                ObjectsParser.removeTaskFromTasksList(TaskToReport.TaskNum);
            else if ( m_IsMultiselectionMode ){
                // Bulk send: every selected task gets the status of the shared entry type.
                for (Task task:mAdapter.getSelectedTasks()){
                    Task.eTaskStatus status = Task.eTaskStatus.None;
                    switch (TaskToReport.EntryType) {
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
                            if (AppConfiguration.ServerProtocol >= 13)
                                status = Task.eTaskStatus.Suspended;
                            else
                                status = Task.eTaskStatus.InProgress;
                            break;
                        case EndAndCloseTask:
                        case CloseTask:
                            status = Task.eTaskStatus.Closed;
                            // Before protocol 18, closed tasks are added to CompletedTasks, which
                            // filterTasks uses to hide them, and are dropped from the parser's
                            // list.
                            if (AppConfiguration.ServerProtocol < 18) {
                                AppConfiguration.CompletedTasks.add(task.getGUID());
                                ObjectsParser.removeTaskFromTasksList(task.getGUID());
                            }
                            break;
                        case TaskNotDone:
                            status = Task.eTaskStatus.NotDone;
                            if (AppConfiguration.ServerProtocol < 18) {
                                AppConfiguration.CompletedTasks.add(task.getGUID());
                                ObjectsParser.removeTaskFromTasksList(task.getGUID());
                            }
                            break;
                        case DeclineTask:
                            status = Task.eTaskStatus.Declined;
                            break;
                    }
                    task.setStatus(status);
                    task.setIcon(task.getBitmapAccordingToStatus(status));
                    // From protocol 18 the display rule for the new status decides: Hide or Remove
                    // takes the task out of AppConfiguration.Tasks. The status is also stored in
                    // the task's database row.
                    if ( AppConfiguration.ServerProtocol >= 18 ) {
                        AppConfiguration.eDisplayInMobile displayInMobile = AppConfiguration.DisplayInMobileRules.get(status);
                        if ( displayInMobile ==  AppConfiguration.eDisplayInMobile.Hide || displayInMobile ==  AppConfiguration.eDisplayInMobile.Remove){
                            AppConfiguration.Tasks.remove(task);
                        }
                        AppConfiguration.DB.updateTaskStatusRow(task.getTaskGuid(), task.getTaskStatusAsInt());
                    }
                }
            } else {
                Task.eTaskStatus status = Task.eTaskStatus.None;
                switch (TaskToReport.EntryType) {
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
                        if (AppConfiguration.ServerProtocol >= 13)
                            status = Task.eTaskStatus.Suspended;
                        else
                            status = Task.eTaskStatus.InProgress;
                        break;
                    case EndAndCloseTask:
                    case CloseTask:
                        status = Task.eTaskStatus.Closed;
                        if (AppConfiguration.ServerProtocol < 18) {
                            AppConfiguration.CompletedTasks.add(TaskToReport.TaskNum);
                            ObjectsParser.removeTaskFromTasksList(TaskToReport.TaskNum);
                        }
                        break;
                    case TaskNotDone:
                        status = Task.eTaskStatus.NotDone;
                        if (AppConfiguration.ServerProtocol < 18) {
                            AppConfiguration.CompletedTasks.add(TaskToReport.TaskNum);
                            ObjectsParser.removeTaskFromTasksList(TaskToReport.TaskNum);
                        }
                        break;
                    case DeclineTask:
                        status = Task.eTaskStatus.Declined;
                        break;

                }
                AppConfiguration.SelectedTask.setStatus(status);
                AppConfiguration.SelectedTask.setIcon(AppConfiguration.SelectedTask.getBitmapAccordingToStatus(status));
                if ( AppConfiguration.ServerProtocol >= 18 ) {
                    AppConfiguration.eDisplayInMobile displayInMobile = AppConfiguration.DisplayInMobileRules.get(status);
                    if ( displayInMobile ==  AppConfiguration.eDisplayInMobile.Hide || displayInMobile ==  AppConfiguration.eDisplayInMobile.Remove){
                        AppConfiguration.Tasks.remove(AppConfiguration.SelectedTask);
                    }
                    AppConfiguration.DB.updateTaskStatusRow(AppConfiguration.SelectedTask.getTaskGuid(), AppConfiguration.SelectedTask.getTaskStatusAsInt());
                }
            }
            // Multi-selection ends before refreshAdapter runs; the new adapter also clears the
            // selected flag on every task.
            m_IsMultiselectionMode = false;
            m_NumOfSelectedTasks = 0;
            refreshAdapter();

            // Rebuilding collapses every group. The last group is re-expanded only if the same
            // name is still at that position, since a task leaving the list can shift the groups.
            if (m_LastGroupPosition != -1 && m_LastGroupPosition < mAdapter.getGroupCount() && ((String)mAdapter.getGroupName(m_LastGroupPosition)).equals(m_LastGroupName)) {
                _expandableListView.expandGroup(m_LastGroupPosition);
                _expandableListView.smoothScrollToPositionFromTop(m_LastGroupPosition, 0);
            }
            showSuccessfullySentDialog();
        } else {
            showConnectionFailedDialog();
        }
    }

    /**
     * True when any task other than the selected one, compared by GUID, is InProgress or EnRoute.
     * The list comes from AppConfiguration.Tasks on protocol 16 or later and from the parser
     * before that.
     */
    private boolean isOtherTaskInProgress() {
        ArrayList<Task> tasks;
        if (AppConfiguration.ServerProtocol >= 16)
            tasks = AppConfiguration.Tasks;
        else
            tasks = ObjectsParser.getTasksList();
        for (Task task : tasks) {
            if ( !task.getGUID().equals(AppConfiguration.SelectedTask.getGUID()) && (task.getStatus() == Task.eTaskStatus.InProgress || task.getStatus() == Task.eTaskStatus.EnRoute))
                return true;
        }
        return false;
    }

    /**
     * Offline mode changes the message: the entry will be sent later rather than soon.
     */
    private void showSuccessfullySentDialog() {
        int mSec = (AppConfiguration.IsOfflineMode?R.string.EntryWillBeSentLater:R.string.EntryWillBeSentSoon);
        Toast.makeText(TasksListGroupByCustomerActivity.this, mSec, Toast.LENGTH_LONG).show();
    }

    private void showConnectionFailedDialog() {
        AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        alertDialog.setTitle(getString(R.string.ConnectionFailed));
        alertDialog.setIcon(R.drawable.close_64);
        alertDialog.setButton(getString(R.string.OK), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog,int which) {
            }
        });
        alertDialog.show();
    }

    /**
     * Opening a NewTask or SMSSent task sends an acknowledgement in the background when permission
     * bit 0x20000000 is set and the list is not the closed and not done one. The information
     * screen returns under RequestCode_NeedTasksRefresh so the list is rebuilt.
     */
    private void showTaskInformationOnNewIntent() {
        if (!ObjectsParser.isClosedAndNotDoneTasksList &&
                AppConfiguration.CheckPermission(0x20000000) &&
                (AppConfiguration.SelectedTask.getStatus() == Task.eTaskStatus.NewTask || AppConfiguration.SelectedTask.getStatus() == Task.eTaskStatus.SMSSent)) {
            TaskToReport.init(AppConfiguration.SelectedTask.getTaskGuid(),
                    AppConfiguration.SelectedTask.getGUID(),
                    AppConfiguration.SelectedTask.getEmployeeName(),
                    AppConfiguration.SelectedTask.getName(),
                    ServerUpdater.eEntryType.ConfirmTask,
                    AppConfiguration.SelectedTask.getCategoryCode(),
                    AppConfiguration.SelectedTask.getCategoryGuid());
            sendTaskAckOnNewThread();
        }

        Intent intent = new Intent(this, TableActivity.class);
        if (m_IsUnassignedTasks)
            intent.putExtra("ObjectType", "TasksUnassigned");
        else
            intent.putExtra("ObjectType", "Tasks");
        startActivityForResult(intent, RequestCode_NeedTasksRefresh);
    }

    /**
     * Opens the map screen on its tasks layer; LayerType is the only extra.
     */
    private void showTaskOnMap() {
        Intent intent = new Intent(this, OCMapActivity.class);
        intent.putExtra("LayerType","Tasks");
        startActivity(intent);
    }

    /**
     * startActivity throws when no app handles the navigation URI, and the catch then offers the
     * install page instead.
     */
    private void showNavigationOnWaze() {
        try {
            String addr = AppConfiguration.SelectedTask.getUriForWaze();
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(addr));
            startActivity(intent);
        } catch (Exception e) {
            showDownloadWazeDialog();
        }
    }

    /**
     * OK opens the app's store page through a market URI; Cancel does nothing.
     */
    private void showDownloadWazeDialog() {
        AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        alertDialog.setTitle(getString(R.string.YouHaveToDownloadWaze));
        if (Utils.isXLargeScreen())
            alertDialog.setIcon(R.drawable.close_32);
        else
            alertDialog.setIcon(R.drawable.close_64);
        alertDialog.setButton(getString(R.string.OK), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog,int which) {
                Intent intent = new Intent(Intent.ACTION_VIEW).setData(
                        Uri.parse("market://details?id=com.waze"));
                startActivity(intent);
            }
        });
        alertDialog.setButton2(getString(R.string.Cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog,int which) {

            }
        });
        alertDialog.show();
    }

    /**
     * Returns the tasks to show under the date filter and, from protocol 18, the search text.
     * Filter 1 keeps today from its first to its last millisecond. Filter 4 spans 604800000 ms
     * (seven days of 86400000 ms) from the week's first day, minus one so that the next week's
     * first millisecond is left out.
     */
    private ArrayList<Task> filterTasks() {
        long filterFromDate;
        long filterToDate;
        switch (AppConfiguration.TaskListFilter) {
            case 0:
                filterFromDate = 0;
                filterToDate = Long.MAX_VALUE;
                break;
            case 1:
                filterFromDate = Utils.getFirstMillisecond(Utils.getToday());
                filterToDate = Utils.getLastMillisecond(Utils.getToday());
                break;
            case 2:
                filterFromDate = Utils.getFirstMillisecond(Utils.getYesterday());
                filterToDate = Utils.getLastMillisecond(Utils.getYesterday());
                break;
            case 3:
                filterFromDate = Utils.getFirstMillisecond(Utils.getTomorrow());
                filterToDate = Utils.getLastMillisecond(Utils.getTomorrow());
                break;
            case 4:
                filterFromDate = Utils.getFirstMillisecond(Utils.getWeekFirstDay());
                filterToDate = filterFromDate + 604800000L - 1;
                break;
            default:
                filterFromDate = 0;
                filterToDate = Long.MAX_VALUE;
                break;
        }

        ArrayList<Task> filtered = new ArrayList<Task>();
        ArrayList<Task> tasks;
        // Protocol 16 or later keeps assigned tasks in AppConfiguration.Tasks; unassigned tasks
        // and older protocols use the parser's list.
        if (AppConfiguration.ServerProtocol >= 16 && !m_IsUnassignedTasks)
            tasks = AppConfiguration.Tasks;
        else
            tasks = ObjectsParser.getTasksList();
        for (Task item : tasks) {
            // From protocol 18, the start date shifted back by the absolute GMT offset must fall
            // in the range, and the task must match the search text. Older protocols test the due
            // date, skip tasks in CompletedTasks and do not apply the search text.
            if ( AppConfiguration.ServerProtocol >= 18 ){
                if (((item.getStartDateFromEpoch() - Math.abs(AppConfiguration.GMTOffset)) >= filterFromDate) &&
                        ((item.getStartDateFromEpoch() - Math.abs(AppConfiguration.GMTOffset)) <= filterToDate) &&
                        ((m_StrToSearchInTasks.length() == 0) || (currTaskContainsStrToSearch(item, m_StrToSearchInTasks)))) {
                    filtered.add(item);
                }
            }else if ((item.getDueDateFromEpoch() >= filterFromDate) && (item.getDueDateFromEpoch() <= filterToDate) && (!AppConfiguration.CompletedTasks.contains(item.getGUID()))) {
                filtered.add(item);
            }
        }

        // The subtitle compares this filtered count with the full list size.
        if ( AppConfiguration.DisplayTasksSummary )
            setSubtitle(filtered.size());

        return filtered;
    }

    /**
     * Builds text in the form Total 3/10 Tasks - Today from the localised strings, or Total 10
     * Tasks - All when no date filter is set. Exceptions are swallowed, for example when the
     * layout has no subtitle view.
     */
    private void setSubtitle(int filteredCount) {
        try {

            int tasksListSize;
            if (AppConfiguration.ServerProtocol >= 16 && !m_IsUnassignedTasks)
                tasksListSize = AppConfiguration.Tasks.size();
            else
                tasksListSize = ObjectsParser.getTasksList().size();

            String subtitle = "";
            if (AppConfiguration.TaskListFilter==0)
                subtitle += String.format("%s %d %s", getResources().getString(R.string.Total),filteredCount,  getResources().getString(R.string.Tasks));
            else
                subtitle += String.format("%s %d/%d %s", getResources().getString(R.string.Total),filteredCount, tasksListSize, getResources().getString(R.string.Tasks));
            switch (AppConfiguration.TaskListFilter) {
                case 0:
                    subtitle += (" - " + getResources().getString(R.string.All));
                    break;
                case 1:
                    subtitle += (" - " + getResources().getString(R.string.Today));
                    break;
                case 2:
                    subtitle += (" - " + getResources().getString(R.string.Yesterday));
                    break;
                case 3:
                    subtitle += (" - " + getResources().getString(R.string.Tomorrow));
                    break;
                case 4:
                    subtitle += (" - " + getResources().getString(R.string.ThisWeek));
                    break;
            }
            TextView titleTextView = (TextView) findViewById(R.id.Subtitle);
            titleTextView.setText(subtitle);

        } catch (Exception e) {
        }
    }

    /**
     * Main-thread follow-up of the customer visits request: closes the dialog and opens the visits
     * list.
     */
    private void showCustomerVisitsList() {
        m_ProgressDialog.dismiss();
        Intent formsList = new Intent(this, CustomerVisitsListActivity.class);
        startActivity(formsList);
    }

    /**
     * Runs once storage permission is held. A failed prepare request shows the connection alert;
     * otherwise the download starts with DownloadGuid, the file name and the direct URL.
     */
    private void downloadFile() {
        m_ProgressDialog.dismiss();
        if ( !isSuccessfullySent )
            showConnectionFailedDialog();
        else
            WSProxy.downloadFile(AppConfiguration.DownloadGuid, m_FileName, m_FileURL);
    }

    /**
     * The title is the grouping name followed by a dash and the date filter; with data grouping it
     * reads GroupBy, the label, then for example -Today.
     */
    private void setTitleAccordingToFilter() {
        String title = null;
        switch ( m_GroupByType) {
            case Category:
                title = getResources().getString(R.string.TasksListGroupByCategory);
                break;
            case Customer:
                title = getResources().getString(R.string.TasksListGroupByCustomer);
                break;
            case Data:
                title = String.format("%1$s %2$s", getResources().getString(R.string.GroupBy), m_GroupByData);
                break;
            case WorkOrder:
                title = getResources().getString(R.string.TasksListGroupByWorkOrder);
                break;
        }
        switch (AppConfiguration.TaskListFilter) {
            case 0:
                title += ("-" + getResources().getString(R.string.All));
                break;
            case 1:
                title += ("-" + getResources().getString(R.string.Today));
                break;
            case 2:
                title += ("-" + getResources().getString(R.string.Yesterday));
                break;
            case 3:
                title += ("-" + getResources().getString(R.string.Tomorrow));
                break;
            case 4:
                title += ("-" + getResources().getString(R.string.ThisWeek));
                break;
        }
        setTitle(title);
    }

    /**
     * Builds one of two sets. Normal mode has the list view switch, the date filter submenu, back
     * to menu, an optional add entry and refresh. Multi-selection on assigned tasks shows only
     * bulk not done, close, en route and arrived, each behind its permission. The adapter calls
     * invalidateOptionsMenu to swap the sets.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        SubMenu sub = null;
        MenuItem item;
        if (! m_IsMultiselectionMode  ) {
            item = menu.add(0, TASKS_LIST_MENU_ID, TASKS_LIST_MENU_ID, getResources().getString(R.string.TasksList)).setIcon(R.drawable.list_32);
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        }

        if (!m_IsUnassignedTasks) {
            if (!m_IsMultiselectionMode) {
                sub = menu.addSubMenu(FILTER_BY_DATE_MENU_ID, FILTER_BY_DATE_MENU_ID, FILTER_BY_DATE_MENU_ID, getResources().getString(R.string.FilterByDate)).setIcon(R.drawable.filter_data_32);
                sub.add(0, FILTER_ALL, FILTER_ALL, getResources().getString(R.string.All));
                sub.add(0, FILTER_TODAY, FILTER_TODAY, getResources().getString(R.string.Today));
                sub.add(0, FILTER_YESTERDAY, FILTER_YESTERDAY, getResources().getString(R.string.Yesterday));
                sub.add(0, FILTER_TOMORROW, FILTER_TOMORROW, getResources().getString(R.string.Tomorrow));
                sub.add(0, FILTER_THISWEEK, FILTER_THISWEEK, getResources().getString(R.string.ThisWeek));

                item = menu.add(0, MAIN_MENU_MENU_ID, MAIN_MENU_MENU_ID, getResources().getString(R.string.BackToMenu)).setIcon(R.drawable.home_32);
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

                if (AppConfiguration.CheckPermission(0x00000100))
                    menu.add(0, ADD_MENU_ID, ADD_MENU_ID, getResources().getString(R.string.AddTask)).setIcon(R.drawable.add_32);
                item = menu.add(1, REFRESH_MENU_ID, REFRESH_MENU_ID, getResources().getString(R.string.Refresh)).setIcon(R.drawable.refresh_32);
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
            } else {
                if (AppConfiguration.CheckPermission(0x00000080)) {
                    item = menu.add(0, TASKS_LIST_MENU_TaskNotDone, TASKS_LIST_MENU_TaskNotDone, AppConfiguration.TaskEntry_TaskNotDoneTaskLabel).setIcon(R.drawable.task_not_done_32);
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                }
                if (AppConfiguration.CheckPermission(0x00000040)) {
                    item = menu.add(0, TASKS_LIST_MENU_CloseTask, TASKS_LIST_MENU_CloseTask, AppConfiguration.TaskEntry_CloseTaskLabel).setIcon(R.drawable.task_close_32);
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                }
                if (AppConfiguration.CheckPermission2(0x40000000))
                    menu.add(0, TASKS_LIST_MENU_EnRouteToTask, TASKS_LIST_MENU_EnRouteToTask, AppConfiguration.TaskEntry_EnrouteToTaskLabel);
                if (AppConfiguration.CheckPermission3(0x00200000))
                    menu.add(0, TASKS_LIST_MENU_ArrivedToTask, TASKS_LIST_MENU_ArrivedToTask, AppConfiguration.TaskEntry_ArrivedToTaskLabel);
            }
        }
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {

        // In multi-selection mode, item ids are read as bulk commands, whichever normal item
        // shares the value; any other id is treated as TaskNotDone.
        if ( m_IsMultiselectionMode ){
            ServerUpdater.eEntryType entryType;
            switch(item.getItemId()) {
                case TASKS_LIST_MENU_TaskNotDone:
                    entryType = ServerUpdater.eEntryType.TaskNotDone;
                    break;
                case TASKS_LIST_MENU_CloseTask:
                    entryType = ServerUpdater.eEntryType.CloseTask;
                    break;
                case TASKS_LIST_MENU_EnRouteToTask:
                    entryType = ServerUpdater.eEntryType.EnRouteToTask;
                    break;
                case TASKS_LIST_MENU_ArrivedToTask:
                    entryType = ServerUpdater.eEntryType.ArrivedToTask;
                    break;
                default:
                    entryType = ServerUpdater.eEntryType.TaskNotDone;
                    break;
            }
            // Selected tasks come in flat list order, so the first one supplies TaskToReport and
            // AppConfiguration.SelectedTask.
            ArrayList<Task> tasks = mAdapter.getSelectedTasks();
            if ( tasks.size() > 0 ) {
                // A shared form means one report screen for every task, fed by a copy in
                // SelectedTasks. With no form for any task, the entries go straight to
                // sendTasksToServer. A mix of forms shows an alert instead.
                if (hasSameFormToDisplay(entryType, tasks)) {
                    TaskToReport.init(tasks.get(0).getTaskGuid(),
                            tasks.get(0).getGUID(),
                            tasks.get(0).getEmployeeName(),
                            tasks.get(0).getName(),
                            entryType,
                            tasks.get(0).getCategoryCode(),
                            tasks.get(0).getCategoryGuid());
                    AppConfiguration.SelectedTask = tasks.get(0);
                    AppConfiguration.SelectedTasks  = new ArrayList<Task>(tasks);
                    Intent newIntent = new Intent(TasksListGroupByCustomerActivity.this, TaskReportActivity.class);
                    newIntent.putExtra("CustomerGuid", tasks.get(0).getCustomerPoiGuid());
                    newIntent.putExtra("isMultiselectionTasks", true);
                    startActivity(newIntent);
                }else if (allTasksHaveNoFormToDisplay(entryType, tasks)){
                    sendTasksToServer(entryType, tasks);
                }else {
                    showTheSelectedTasksAreNotLinkedToTheSameFormAlertDialog();
                }
            }
            return super.onOptionsItemSelected(item);
        }else {

            // Filter items only set TaskListFilter and break to the shared code below. Items that
            // switch screens or start work return early.
            switch (item.getItemId()) {
                case FILTER_ALL:
                    AppConfiguration.TaskListFilter = 0;
                    break;
                case FILTER_TODAY:
                    AppConfiguration.TaskListFilter = 1;
                    break;
                case FILTER_YESTERDAY:
                    AppConfiguration.TaskListFilter = 2;
                    break;
                case FILTER_TOMORROW:
                    AppConfiguration.TaskListFilter = 3;
                    break;
                case FILTER_THISWEEK:
                    AppConfiguration.TaskListFilter = 4;
                    break;
                case android.R.id.home:
                    return true;
                case TASKS_LIST_MENU_ID:
                    // Switches to the flat list view. The choice is stored in the preference key
                    // for assigned or unassigned tasks and in AppConfiguration, and this activity
                    // finishes.
                    Intent intent = new Intent(this, TripleListActivity.class);
                    if (!m_IsUnassignedTasks) {
                        SharedPreferences settings = getSharedPreferences("MyPrefsFile", MODE_PRIVATE);
                        SharedPreferences.Editor editor = settings.edit();
                        editor.putInt(AppConfiguration.TasksView_TypeString, AppConfiguration.TasksView_List);
                        editor.commit();
                        AppConfiguration.TasksView_Type = AppConfiguration.TasksView_List;
                        intent.putExtra("ListType", "Tasks");
                    } else {
                        SharedPreferences settings = getSharedPreferences("MyPrefsFile", MODE_PRIVATE);
                        SharedPreferences.Editor editor = settings.edit();
                        editor.putInt(AppConfiguration.UnassignedTasksView_TypeString, AppConfiguration.TasksView_List);
                        editor.commit();
                        AppConfiguration.UnassignedTasksView_Type = AppConfiguration.TasksView_List;
                        intent.putExtra("ListType", "TasksUnassigned");
                    }
                    startActivity(intent);
                    finish();
                    return true;
                case REFRESH_MENU_ID:
                    downloadTasks();
                    return true;
                case MAIN_MENU_MENU_ID:
                    finish();
                    return true;
                case ADD_MENU_ID:
                    // When the extension claims the add task position, it handles adding and
                    // returns under RequestCode_OTExtension; otherwise TaskToAdd is reset for
                    // AddTaskActivity.
                    if (AppConfiguration.OTExtensionPositionSet != null && AppConfiguration.OTExtensionPositionSet.contains(AppConfiguration.OTExtensionPosition.AddTask)) {
                        intent = new Intent();
                        intent.setComponent(new ComponentName("org.officecore.OTExtension",
                                "org.officecore.OTExtension.MainActivity"));
                        intent.putExtra("EmployeeNumber", AppConfiguration.EmployeeNumber);
                        startActivityForResult(intent, RequestCode_OTExtension);
                    } else {
                        TaskToAdd.init();
                        startActivity(new Intent(TasksListGroupByCustomerActivity.this, AddTaskActivity.class));
                    }
                    return true;
            }
            // Stores the filter in preferences, updates the title and rebuilds the list. Ids
            // without a case, such as the submenu header, also land here and rewrite the unchanged
            // filter.
            SharedPreferences settings = getSharedPreferences("MyPrefsFile", MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();
            editor.putInt(AppConfiguration.TasksFilter_TypeString, AppConfiguration.TaskListFilter);
            editor.commit();
            setTitleAccordingToFilter();
            refreshAdapter();
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Reloads tasks on a worker thread, then runs updateUIAfterRefresh. On protocol 16 or later,
     * pending outbox entries are pushed first so local changes reach the server before tasks are
     * reloaded from the database. Older protocols ask the server for the list directly.
     */
    private void downloadTasks() {
        ObjectsParser.isClosedAndNotDoneTasksList = false;
        Thread thread = new Thread() {
            public void run() {
                if (AppConfiguration.ServerProtocol >= 16){
                    //first wait all tasks updates to be completed
                    if (AppConfiguration.LastConnectionSuccessful) {
                        // The sync service is started only when something is ready to send;
                        // lastSize is the baseline for detecting progress.
                        int lastSize = AppConfiguration.DB.getOutboxItemsReadyToSendAsArray().size();
                        if ( lastSize > 0 )
                            ServerUpdater.runSyncService();
                        int timesWithoutChange = 0;
                        // Polls every 3 seconds and stops when the outbox is empty or its size
                        // stayed the same for five polls in a row; any change resets the count.
                        // For example, 4 items that drop to 2 and then stick leave the loop about
                        // 15 seconds later.
                        while (AppConfiguration.DB.getOutboxItemsReadyToSendAsArray().size() > 0 && (timesWithoutChange<5 || AppConfiguration.DB.getOutboxItemsReadyToSendAsArray().size() != lastSize) ){
                            if ( AppConfiguration.DB.getOutboxItemsReadyToSendAsArray().size() != lastSize ){
                                lastSize = AppConfiguration.DB.getOutboxItemsReadyToSendAsArray().size();
                                timesWithoutChange = 0;
                            }else
                                timesWithoutChange++;
                            try {
                                sleep(3000);
                            } catch (InterruptedException e) {
                            }
                        }

                        // Checked again because the drain may have ended on a failed connection.
                        // Only then are tasks reloaded from the database, and before protocol 18
                        // CompletedTasks is also cleared.
                        if (AppConfiguration.LastConnectionSuccessful) {
                            Utils.downloadCatalogItemsFromTransactionID();
                            AppConfiguration.Tasks = AppConfiguration.DB.getTasksAsArray();
                            if ( AppConfiguration.ServerProtocol < 18 ){
                                if (AppConfiguration.LastConnectionSuccessful)
                                    AppConfiguration.CompletedTasks.clear();
                            }
                        }
                    }
                }else {
                    // RequestTaskList2 from protocol 13 and RequestTaskList before that; the
                    // result is not checked here.
                    ServerUpdater.SendReport(AppConfiguration.ServerProtocol >= 13 ? ServerUpdater.eEntryType.RequestTaskList2 : ServerUpdater.eEntryType.RequestTaskList, "", 0, false, true, true);
                }
                m_Handler.post(m_UpdateUIAfterRefresh);
            }
        };
        thread.start();
        m_ProgressDialog = ProgressDialog.show(this,
                getResources().getString(R.string.PleaseWait),
                getResources().getString(R.string.LoadingData), true);
    }

    /**
     * Also run by the background services registered in onCreate, when no operation may have
     * created a dialog yet, hence the null check.
     */
    private void updateUIAfterRefresh() {
        if (m_ProgressDialog!=null )
            m_ProgressDialog.dismiss();
        refreshAdapter();
        if (m_LastGroupPosition != -1 && m_LastGroupPosition < mAdapter.getGroupCount() && ((String)mAdapter.getGroupName(m_LastGroupPosition)).equals(m_LastGroupName)) {
            _expandableListView.expandGroup(m_LastGroupPosition);
            _expandableListView.smoothScrollToPositionFromTop(m_LastGroupPosition, 0);
        }
    }

    /**
     * Main-thread follow-up of the employee list request; the simple list screen is where the new
     * assignee is chosen.
     */
    private void showEmployeesList() {
        m_ProgressDialog.dismiss();
        Intent formsList = new Intent(this, SimpleListActivity.class);
        formsList.putExtra("ObjectType", "Employees");
        startActivity(formsList);
    }

    /**
     * A scan result fills the search box, which rebuilds the list. While scanning is on, the
     * barcode is also looked up as a task to close. Cancelling the scanner turns scanning off.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch(requestCode) {
            case RequestCode_ScanBarcode:
                if (resultCode == RESULT_OK) {
                    String barcode = data.getStringExtra("SCAN_RESULT");
                    if (barcode.length() > 0) {
                        m_EditText.setText(barcode);
                        if ( isScanning ) {
                            m_ScannerData = barcode;
                            checkIfScannedTaskExists();
                        }else {
                            refreshAdapter();
                        }
                    }
                }else if (resultCode == RESULT_CANCELED) {
                    isScanning = false;
                }
                break;
            case RequestCode_ReorderTasks:
                if (resultCode == RESULT_OK) {
                    // Writes the reordered list back to the group chosen in onCreateContextMenu,
                    // then expands that group.
                    mAdapter.setGroup(m_SelectedGroupPosition, AppConfiguration.TasksForReorder);
                    mAdapter.notifyDataSetChanged();
                    _expandableListView.expandGroup(m_SelectedGroupPosition);
                    _expandableListView.smoothScrollToPositionFromTop(m_LastGroupPosition, 0);
                    // Resets AppConfiguration.LastTaskListUpdate to 0 once a reorder has been
                    // applied.
                    AppConfiguration.LastTaskListUpdate = 0;
                }
                break;
            case RequestCode_NeedTasksRefresh:
                refreshAdapter();
                break;
            case RequestCode_OTExtension:
                if (resultCode == RESULT_OK) {
                    Toast.makeText(this, getString(R.string.OperationCompletedSuccessfully), Toast.LENGTH_LONG).show();
                }
                break;
        }
    }

    /**
     * Searches the adapter's flat task list in order and takes the first match. Setting the search
     * text just before has already rebuilt the adapter, so on protocol 18 only matching tasks
     * remain. The close report opens only under the same rule as a tap: permission bit 0x00004000
     * or task type flag 16.
     */
    private void checkIfScannedTaskExists(){
        boolean found = false;
        Task task = null;
        for (int i=0; i<mAdapter.getCount(); i++){
            task = mAdapter.getItem(i);
            if ( currTaskContainsStrToSearch(task, m_ScannerData)){
                found = true;
                break;
            }
        }
        if (found && (AppConfiguration.CheckPermission3(0x00004000) || task.CheckTaskTypeFlags(16))){
            AppConfiguration.SelectedTask = task;
            TaskToReport.init(task.getTaskGuid(),
                    task.getGUID(),
                    task.getEmployeeName(),
                    task.getName(),
                    ServerUpdater.eEntryType.CloseTask,
                    task.getCategoryCode(),
                    task.getCategoryGuid());
            Intent newIntent = new Intent(TasksListGroupByCustomerActivity.this, TaskReportActivity.class);
            startActivity(newIntent);
        }
    }

    /**
     * Called on a configuration change. It records the new screen size and centre in
     * AppConfiguration, waits on the main thread for a running send thread and closes the dialog;
     * returning null keeps nothing across the change.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {

        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        AppConfiguration.ScreenHeight = dm.heightPixels;
        AppConfiguration.ScreenWidth = dm.widthPixels;
        AppConfiguration.ScreenCenterPoint = new Point(AppConfiguration.ScreenWidth/2, AppConfiguration.ScreenHeight/2);

        if (m_ProcessThread!=null){
            try{
                // join blocks until the send thread has ended, so by then the thread has already
                // posted its updateUI.
                m_ProcessThread.join();
            }catch (Exception e){

            }
        }
        if (m_ProgressDialog != null && m_ProgressDialog.isShowing())
            m_ProgressDialog.dismiss();
        return null;
    }

    /**
     * Groups a filtered task list by the activity's grouping type. groups holds the sorted keys
     * and children holds the task lists at the same indexes, while m_Items keeps the flat list for
     * selection and scanning.
     */
    public class MyExpandableListAdapter extends BaseExpandableListAdapter {

        private ArrayList<String> groups = new ArrayList<String>();
        private ArrayList<ArrayList<Task>> children = new ArrayList<ArrayList<Task>>();
        private ArrayList<Task> m_Items;

        public MyExpandableListAdapter(ArrayList<Task> items) {
            // The adapter keeps the list it is given, and the loop clears the selected flag on
            // each of those tasks, so a new adapter starts with nothing selected.
            m_Items = items;
            for (Task item : m_Items)
                item.IsSelected(false);
            String groupName = null;
            for (int j = 0; j < items.size(); j++) {
                Task item = items.get(j);
                // Each key joins a display part and a distinguishing part with a bar. Two
                // customers with the same name but different POI guids therefore form two groups
                // with the same title.
                switch ( m_GroupByType) {
                    case Customer:
                        groupName = item.getCustomerName() + "|" + item.getCustomerPoiGuid();
                        break;
                    case Category:
                        groupName = item.getCategoryName() + "|" + item.getCategoryImportance();
                        break;
                    case Data:
                        groupName = getTaskDataToGroupBy(item);
                        break;
                    case WorkOrder:
                        groupName = item.getWorkOrderDescription() + "|" + item.getWorkOrderNum();
                        break;
                }

                // A new key gets its group inserted in sorted position, and the task is added to
                // that group.
                if (!groups.contains(groupName)) {
                    int position = 0;
                    int group_importance = 1;
                    switch ( m_GroupByType){
                        // Category groups are kept in ascending importance, read after the first
                        // bar of the key. With groups A|1 and B|3, a task of importance 2 passes
                        // position 0 (2 > 1), stops at position 1 (2 > 3 is false) and goes there,
                        // giving A|1, C|2, B|3. Unparsable text keeps the previous importance.
                        case Category:
                            if ( groups.isEmpty() ){
                                groups.add(groupName);
                                children.add(new ArrayList<Task>());
                            }else {
                                try { group_importance = Integer.parseInt(groups.get(position).substring(groups.get(position).indexOf("|") + 1)); } catch (NumberFormatException e) { }
                                while (position < groups.size() && item.getCategoryImportance() > group_importance) {
                                    position = position + 1;
                                    try {
                                        if (position < groups.size())
                                            group_importance = Integer.parseInt(groups.get(position).substring(groups.get(position).indexOf("|") + 1));
                                    } catch (NumberFormatException e) {
                                    }
                                }
                                if (position < groups.size()) {
                                    groups.add(position, groupName);
                                    children.add(position, new ArrayList<Task>());
                                } else {
                                    groups.add(groupName);
                                    children.add(new ArrayList<Task>());
                                }
                            }
                            break;
                        // These keys stay in ascending String.compareTo order, which is case
                        // sensitive, and each new group goes before the first greater key.
                        case Customer:
                        case Data:
                        case WorkOrder:
                            if ( groups.isEmpty() ){
                                groups.add(groupName);
                                children.add(new ArrayList<Task>());
                            }else {
                                while (position < groups.size() && groupName.compareTo(groups.get(position)) > 0) {
                                    position = position + 1;
                                }
                                if (position < groups.size()) {
                                    groups.add(position, groupName);
                                    children.add(position, new ArrayList<Task>());
                                } else {
                                    groups.add(groupName);
                                    children.add(new ArrayList<Task>());
                                }
                            }
                            break;
                    }

                    // position is the new group's index in every branch, including the append
                    // case, where it equals the old group count.
                    children.get(position).add(item);
                } else {
                    // An existing key: the task joins that group, keeping list order within the
                    // group.
                    int position = groups.indexOf(groupName);
                    if ( children.size() == position )
                        children.add(new ArrayList<Task>());
                    children.get(position).add(item);
                }
            }
        }

        /**
         * Replaces a group's children with the reordered list; the group key stays the same.
         */
        public void setGroup(int id, ArrayList<Task> ids) {
            children.set(id, ids);
        }

        public Object getChild(int groupPosition, int childPosition) {
            ArrayList<Task> ch = children.get(groupPosition);
            return ch.get(childPosition);
        }

        /**
         * Returns the group's task list, not its name; getGroupName returns the key.
         */
        public Object getGroup(int groupPosition) {
            return children.get(groupPosition);
        }

        public int getChildrenCount(int groupPosition) {
            return children.get(groupPosition).size();
        }

        /**
         * Collects selected tasks by scanning the flat list, so they come back in list order
         * rather than group order.
         */
        public ArrayList<Task> getSelectedTasks(){
            ArrayList<Task> ret = new ArrayList<Task>();
            for (Task item : m_Items){
                if ( item.IsSelected() )
                    ret.add(item);
            }
            return ret;
        }

        public void UnSelectTasks(){
            for (Task item : m_Items){
                item.IsSelected(false);
            }
        }

        public Task getItem(int pos) {
            return m_Items.get(pos);
        }

        public int getCount() {
            return m_Items.size();
        }

        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        public long getChildId(int groupPosition, int childPosition) {
            return childPosition;
        }

        public boolean hasStableIds() {
            return true;
        }

        /**
         * Group rows are inflated fresh on each call. The title is the key up to its first bar, or
         * the NoValue text when that part is empty.
         */
        public View getGroupView(final int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            LayoutInflater infalInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View v = infalInflater.inflate(AppConfiguration.isRTL()? R.layout.tasks_group_by_customer_row_rtl: R.layout.tasks_group_by_customer_row_ltr, null);

            TextView customerNameText = (TextView) v.findViewById(R.id.customerName);
            String groupName = getGroupName(groupPosition).toString().substring(0, groups.get(groupPosition).indexOf("|"));
            if ( groupName.length() == 0 )
                groupName = getString(R.string.NoValue);
            // Work order keys are shown as description - number. A null description concatenated
            // into the key reads null, which is shown as NoValue instead.
            if ( m_GroupByType == eGroupByType.WorkOrder )
                try{
                    if ( groupName.equals("null") )
                        groupName = getString(R.string.NoValue);
                    else
                        groupName = String.format("%1$s - %2$s", groupName,getGroupName(groupPosition).toString().substring(groups.get(groupPosition).indexOf("|")+1));
                    customerNameText.setText(groupName);
                }catch (Exception e){
                    customerNameText.setText(groupName);

                }
            else
                customerNameText.setText(groupName);
            int count = children.get(groupPosition).size();
            TextView tasks_count = (TextView) v.findViewById(R.id.customerTasksCount);
            tasks_count.setText("(" + count +")");
            tasks_count.setTextColor(Utils.resolveColorAttr(TasksListGroupByCustomerActivity.this, android.R.attr.colorPrimary));
            ImageView selectAll = (ImageView) v.findViewById(R.id.selectAll);
            // The select-all box shows with permission bit 0x00000040 on an expanded group, as
            // long as no other group owns the selection. Its image is checked only when every
            // child is selected.
            selectAll.setVisibility(AppConfiguration.CheckPermission4(0x00000040) && isExpanded && (m_MultiSelectedGroupPosition == -1 || m_MultiSelectedGroupPosition == groupPosition )? View.VISIBLE : View.GONE);
            if ( AppConfiguration.CheckPermission4(0x00000040) ){
                if ( selectAll.getVisibility() == View.VISIBLE ){
                    boolean allSelected = true;
                    for (Task task: children.get(groupPosition)){
                        if ( !task.IsSelected() ){
                            allSelected = false;
                            break;
                        }
                    }
                    selectAll.setImageResource(allSelected ? R.drawable.btn_check_on : R.drawable.btn_check_off);
                }
                // Ignored while another group owns the selection. If all children are already
                // selected, they are all cleared and selection ends. Otherwise all are selected
                // and only newly selected ones add to the count, so a group of 3 with 1 selected
                // raises the count from 1 to 3.
                selectAll.setOnClickListener(new View.OnClickListener() {
                    public void onClick(final View v) {
                        if ( m_IsMultiselectionMode && m_MultiSelectedGroupPosition != groupPosition )
                            return;
                        m_MultiSelectedGroupPosition = groupPosition;
                        ArrayList<Task> tasks = children.get(groupPosition);
                        boolean allSelected = true;
                        for (Task task: tasks){
                            if ( !task.IsSelected() ){
                                allSelected = false;
                                break;
                            }
                        }
                        if ( allSelected ){
                            m_NumOfSelectedTasks = 0;
                            m_MultiSelectedGroupPosition = -1;
                        }
                        for (Task task: tasks){
                            if ( allSelected ){
                                task.IsSelected(false);
                                m_IsMultiselectionMode=false;
                            }else{
                                m_NumOfSelectedTasks = (task.IsSelected()? m_NumOfSelectedTasks : m_NumOfSelectedTasks+1);
                                task.IsSelected(true);
                                m_IsMultiselectionMode=true;
                            }
                        }
                        // Redraws the rows and rebuilds the options menu, which switches between
                        // normal and bulk items.
                        notifyDataSetChanged();
                        invalidateOptionsMenu();
                    }
                });
            }

            return v;
        }

        /**
         * Child rows reuse convertView and show the task's three display rows.
         */
        public View getChildView(final int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
            View view = convertView;
            if (view == null) {
                LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                if ( AppConfiguration.isRTL() )
                    view = vi.inflate(R.layout.triple_list_row_rtl, null);
                else
                    view = vi.inflate(R.layout.triple_list_row_ltr, null);
            }

            final Task o = children.get(groupPosition).get(childPosition);
            if (o != null) {
                TextView toptext = (TextView) view.findViewById(R.id.toptext);
                TextView middletext = (TextView) view.findViewById(R.id.middletext);
                TextView bottomtext = (TextView) view.findViewById(R.id.bottomtext);
                final ImageView icon = (ImageView) view.findViewById(R.id.icon);
                if (toptext != null) {
                    toptext.setText(o.getDisplayRow1());
                }
                if (middletext != null) {
                    middletext.setText(o.getDisplayRow2());
                }
                if (bottomtext != null) {
                    bottomtext.setText(o.getDisplayRow3());
                }
                // During multi-selection, the icon becomes a check box only in the owning group;
                // other groups keep the status icon.
                if ( m_IsMultiselectionMode ){
                    if ( m_MultiSelectedGroupPosition == groupPosition )
                        icon.setImageResource(o.IsSelected() ? R.drawable.btn_check_on : R.drawable.btn_check_off);
                    else
                        icon.setImageBitmap(o.getIcon());
                }else
                    icon.setImageBitmap(o.getIcon());
                // Tapping the icon toggles this task's selection and adjusts the count. Selecting
                // is refused in a group other than the owner, while deselecting is always allowed.
                // The owner is set on select and cleared when the count drops to zero.
                if ( AppConfiguration.CheckPermission4(0x00000040) )
                    icon.setOnClickListener(new View.OnClickListener() {
                        public void onClick(final View v) {
                            if ( !o.IsSelected() && m_MultiSelectedGroupPosition != -1 && m_MultiSelectedGroupPosition != groupPosition )
                                return;
                            o.IsSelected(!o.IsSelected());
                            m_NumOfSelectedTasks = (o.IsSelected()? m_NumOfSelectedTasks+1 : m_NumOfSelectedTasks-1);
                            m_IsMultiselectionMode = (m_NumOfSelectedTasks>0);
                            if ( o.IsSelected() )
                                m_MultiSelectedGroupPosition =  groupPosition;
                            else if ( !m_IsMultiselectionMode )
                                m_MultiSelectedGroupPosition = -1;
                            notifyDataSetInvalidated();
                            invalidateOptionsMenu();
                        }
                    });
            }
            return view;
        }

        public boolean isChildSelectable(int arg0, int arg1) {
            return true;
        }

        public Object getGroupName(int groupPosition) {
            return groups.get(groupPosition);
        }

        public int getGroupCount() {
            return groups.size();

        }
    }

    /**
     * Returns the value of the data field whose configured label equals m_GroupByData, doubled
     * around a bar so the key has the same shape as the others: North becomes North|North. With no
     * matching label, the key is a bare bar and is shown as NoValue.
     */
    private String getTaskDataToGroupBy(Task item) {
        String groupByData = "";
        if (m_GroupByData.equals(AppConfiguration.TaskUserData1Label)) {
            groupByData = item.getData1();
        } else if (m_GroupByData.equals(AppConfiguration.TaskUserData2Label)) {
            groupByData = item.getData2();
        } else if (m_GroupByData.equals(AppConfiguration.TaskUserData3Label)) {
            groupByData = item.getData3();
        } else if (m_GroupByData.equals(AppConfiguration.TaskUserData4Label)) {
            groupByData = item.getData4();
        } else if (m_GroupByData.equals(AppConfiguration.TaskUserData5Label)) {
            groupByData = item.getData5();
        } else if (m_GroupByData.equals(AppConfiguration.TaskUserData6Label)) {
            groupByData = item.getData6();
        } else if (m_GroupByData.equals(AppConfiguration.TaskUserData7Label)) {
            groupByData = item.getData7();
        } else if (m_GroupByData.equals(AppConfiguration.TaskUserData8Label)) {
            groupByData = item.getData8();
        } else if (m_GroupByData.equals(AppConfiguration.TaskUserData9Label)) {
            groupByData = item.getData9();
        } else if (m_GroupByData.equals(AppConfiguration.TaskUserData10Label)) {
            groupByData = item.getData10();
        } else if (m_GroupByData.equals(AppConfiguration.TaskUserData11Label)) {
            groupByData = item.getData11();
        } else if (m_GroupByData.equals(AppConfiguration.TaskUserData12Label)) {
            groupByData = item.getData12();
        } else if (m_GroupByData.equals(AppConfiguration.TaskUserData13Label)) {
            groupByData = item.getData13();
        } else if (m_GroupByData.equals(AppConfiguration.TaskUserData14Label)) {
            groupByData = item.getData14();
        } else if (m_GroupByData.equals(AppConfiguration.TaskUserData15Label)) {
            groupByData = item.getData15();
        } else if (m_GroupByData.equals(AppConfiguration.TaskUserData16Label)) {
            groupByData = item.getData16();
        } else if (m_GroupByData.equals(AppConfiguration.TaskUserData17Label)) {
            groupByData = item.getData17();
        } else if (m_GroupByData.equals(AppConfiguration.TaskUserData18Label)) {
            groupByData = item.getData18();
        } else if (m_GroupByData.equals(AppConfiguration.TaskUserData19Label)) {
            groupByData = item.getData19();
        } else if (m_GroupByData.equals(AppConfiguration.TaskUserData20Label)) {
            groupByData = item.getData20();
        } else if (m_GroupByData.equals(AppConfiguration.TaskUserData21Label)) {
            groupByData = item.getData21();
        } else if (m_GroupByData.equals(AppConfiguration.TaskUserData22Label)) {
            groupByData = item.getData22();
        } else if (m_GroupByData.equals(AppConfiguration.TaskUserData23Label)) {
            groupByData = item.getData23();
        } else if (m_GroupByData.equals(AppConfiguration.TaskUserData24Label)) {
            groupByData = item.getData24();
        } else if (m_GroupByData.equals(AppConfiguration.TaskUserData25Label)) {
            groupByData = item.getData25();
        } else if (m_GroupByData.equals(AppConfiguration.TaskUserData26Label)) {
            groupByData = item.getData26();
        } else if (m_GroupByData.equals(AppConfiguration.TaskUserData27Label)) {
            groupByData = item.getData27();
        } else if (m_GroupByData.equals(AppConfiguration.TaskUserData28Label)) {
            groupByData = item.getData28();
        } else if (m_GroupByData.equals(AppConfiguration.TaskUserData29Label)) {
            groupByData = item.getData29();
        }  else if (m_GroupByData.equals(AppConfiguration.TaskUserData30Label)) {
            groupByData = item.getData30();
        }
        return groupByData + "|" + groupByData;
    }

    /**
     * Case-sensitive substring match over the address, category, both phones, customer, time
     * windows, the thirty data fields, name, notes, GUID and contact name.
     */
    private boolean currTaskContainsStrToSearch(Task currTask, String strToSearch) {
        return (
                currTask.getAddress().contains(strToSearch) ||
                currTask.getCategoryName().contains(strToSearch) ||
                currTask.getCoordinationPhone().contains(strToSearch) ||
                currTask.getCoordinationPhone2().contains(strToSearch) ||
                currTask.getCustomerName().contains(strToSearch) ||
                currTask.getTimeWindows().contains(strToSearch) ||
                currTask.getData1().contains(strToSearch) ||
                currTask.getData2().contains(strToSearch) ||
                currTask.getData3().contains(strToSearch) ||
                currTask.getData4().contains(strToSearch) ||
                currTask.getData5().contains(strToSearch) ||
                currTask.getData6().contains(strToSearch) ||
                currTask.getData7().contains(strToSearch) ||
                currTask.getData8().contains(strToSearch) ||
                currTask.getData9().contains(strToSearch) ||
                currTask.getData10().contains(strToSearch) ||
                currTask.getData11().contains(strToSearch) ||
                currTask.getData12().contains(strToSearch) ||
                currTask.getData13().contains(strToSearch) ||
                currTask.getData14().contains(strToSearch) ||
                currTask.getData15().contains(strToSearch) ||
                currTask.getData16().contains(strToSearch) ||
                currTask.getData17().contains(strToSearch) ||
                currTask.getData18().contains(strToSearch) ||
                currTask.getData19().contains(strToSearch) ||
                currTask.getData20().contains(strToSearch) ||
                currTask.getData21().contains(strToSearch) ||
                currTask.getData22().contains(strToSearch) ||
                currTask.getData23().contains(strToSearch) ||
                currTask.getData24().contains(strToSearch) ||
                currTask.getData25().contains(strToSearch) ||
                currTask.getData26().contains(strToSearch) ||
                currTask.getData27().contains(strToSearch) ||
                currTask.getData28().contains(strToSearch) ||
                currTask.getData29().contains(strToSearch) ||
                currTask.getData30().contains(strToSearch) ||
                currTask.getName().contains(strToSearch) ||
                currTask.getNotes().contains(strToSearch) ||
                currTask.getGUID().contains(strToSearch) ||
                currTask.getContactName().contains(strToSearch)

                );
    }

    /**
     * Opens the external barcode scanner under RequestCode_ScanBarcode. startActivityForResult
     * throws when no app handles the scan action, and the catch offers to install one.
     */
    private void displayScannerActivity() {
        try {
            Intent intent = new Intent("com.google.zxing.client.android.SCAN");
            startActivityForResult(intent, RequestCode_ScanBarcode);
        } catch (Exception e) {
            showDownloadZXINGBarcodeScannerDialog();
        }
    }

    /**
     * OK opens the scanner's store page through a market URI; Cancel does nothing.
     */
    private void showDownloadZXINGBarcodeScannerDialog() {
        AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        alertDialog.setMessage(getString(R.string.PleaseDownloadZXINGBarcodeScanner));
        if (Utils.isXLargeScreen())
            alertDialog.setIcon(R.drawable.close_32);
        else
            alertDialog.setIcon(R.drawable.close_64);
        alertDialog.setButton(getString(R.string.OK), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog,int which) {

                Intent intent = new Intent(Intent.ACTION_VIEW).setData(
                        Uri.parse("market://details?id=com.google.zxing.client.android"));
                startActivity(intent);
            }
        });
        alertDialog.setButton2(getString(R.string.Cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog,int which) {

            }
        });
        alertDialog.show();
    }

    /**
     * ScanManager broadcast receiver. It plays the scan sound and builds the text from the first
     * length bytes of the barcode array with the platform default charset. It then posts
     * m_AfterEMDKScanner so the search runs on the main thread; the symbology byte is only logged.
     */
    private BroadcastReceiver m_ScanReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            isScaning = false;
            soundpool.play(soundid, 1, 1, 0, 0, 1);
            byte[] barcode = intent.getByteArrayExtra("barcode");
            int barCodeLen = intent.getIntExtra("length", 0);
            byte symbology = intent.getByteExtra("barcodeType", (byte) 0);
            Log.i("debug", "----codetype--" + symbology);
            m_ScannerData = new String(barcode, 0, barCodeLen);
            m_Handler.post(m_AfterEMDKScanner);
        }
    };

    /**
     * Opens the scanner with output mode 0 and loads the sound the receiver plays. It is called
     * once from onCreate; onResume and onPause then start and stop scanning.
     */
    private void initEAScan(){
        m_ScanManager = new ScanManager();
        m_ScanManager.openScanner();
        m_ScanManager.switchOutputMode(0);
        soundpool = new SoundPool(1, AudioManager.STREAM_NOTIFICATION, 100);
        soundid = soundpool.load("/etc/Scan_new.ogg", 1);
    }

    /**
     * Picks the broadcast action by asking the scanner for parameter ids 200000 and 200002. The
     * first returned string is used when it is not empty, and SCAN_ACTION otherwise.
     */
    private void startEAScan(){
        m_ScanManager.openScanner();
        m_ScanManager.switchOutputMode(0);
        IntentFilter filter = new IntentFilter();
        int[] idbuf = new int[]{200000, 200002};
        String[] value_buf = m_ScanManager.getParameterString(idbuf);
        if (value_buf != null && value_buf[0] != null && !value_buf[0].equals("")) {
            filter.addAction(value_buf[0]);
        } else {
            filter.addAction(SCAN_ACTION);
        }
        registerReceiver(m_ScanReceiver, filter);
    }

    /**
     * unregisterReceiver throws when the receiver is not registered, for example after the button
     * already stopped scanning, so that exception is ignored.
     */
    private void stopEAScan(){
        m_ScanManager.closeScanner();
        try {
            unregisterReceiver(m_ScanReceiver);
        } catch (Exception e) {
        }
    }

    /**
     * Only the first EMDK result is used, and the work is posted so it runs on the main thread.
     */
    @Override
    public void onScannerData(List<String> results) {
        if ( results.size() > 0 ){
            m_ScannerData = results.get(0);
            m_Handler.post(m_AfterEMDKScanner);
        }
    }

    /**
     * Removes the refresh callback registered in onCreate so the services stop calling into this
     * activity.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        GcmIntentService.removeRunnable(m_UpdateUIAfterRefresh);
        DownloadTransactionsService.removeRunnable(m_UpdateUIAfterRefresh);
    }

    /**
     * Sets scanning up again, refreshes or downloads the list, and ends any multi-selection.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // EMDK is acquired again only after a pause, because onCreate already did it the first
        // time.
        if ( AppConfiguration.SupportsEMDK && !_isOnCreate ){
            m_EMDKProxy = EMDKProxy.getInstance(this, AppConfiguration.CheckPermission3(0x00002000));
            if (m_EMDKProxy != null && AppConfiguration.CheckPermission3(0x00002000)) {
                m_EMDKProxy.resume();
                m_EMDKProxy.startScan();
                isScanning = true;
                if ( buttonScanBarcode != null )
                    buttonScanBarcode.setImageResource(R.drawable.barcode_scan_scanning_32);
            }
        }

        if ( m_ScanManager != null )
            startEAScan();

        // Above API level 23, the list is rebuilt on each resume unless a group reorder is
        // pending: onActivityResult runs before onResume, and m_SelectedGroupPosition still holds
        // that group. Older levels download tasks when Utils.itsAboutTimeToDownloadCatalog returns
        // true, and otherwise only re-expand the last group.
        if ( Build.VERSION.SDK_INT > 23 ){
            if (m_SelectedGroupPosition == -1)
                refreshAdapter();
            if (m_LastGroupPosition != -1 && m_LastGroupPosition < mAdapter.getGroupCount() && ((String) mAdapter.getGroupName(m_LastGroupPosition)).equals(m_LastGroupName)) {
                _expandableListView.expandGroup(m_LastGroupPosition);
                _expandableListView.smoothScrollToPositionFromTop(m_LastGroupPosition, 0);
            }
        }else {
            if (Utils.itsAboutTimeToDownloadCatalog()){
                downloadTasks();
            }else{
                if (m_LastGroupPosition != -1 && m_LastGroupPosition < mAdapter.getGroupCount() && ((String)mAdapter.getGroupName(m_LastGroupPosition)).equals(m_LastGroupName)) {
                    _expandableListView.expandGroup(m_LastGroupPosition);
                    _expandableListView.smoothScrollToPositionFromTop(m_LastGroupPosition, 0);
                }
            }
        }
        // Any multi-selection ends on resume, including the copy kept for the report screen in
        // SelectedTasks.
        AppConfiguration.SelectedTasks.clear();
        m_IsMultiselectionMode=false;
        m_NumOfSelectedTasks=0;
        if ( mAdapter != null ) {
            mAdapter.UnSelectTasks();
            invalidateOptionsMenu();
        }
        _isOnCreate = false;
    }

    @Override
    protected void onPause() {
        // Stops continuous scanning and releases the scanners while the activity is hidden;
        // onResume turns EMDK scanning back on.
        super.onPause();
        if (m_EMDKProxy != null){
            _isOnCreate = false;
            if (isScanning ){
                isScanning = false;
                buttonScanBarcode.setImageResource((isScanning? R.drawable.barcode_scan_scanning_32 : R.drawable.barcode_scan_32));
                m_EMDKProxy.stopScan();
            }
            m_EMDKProxy.pause();
        }
        if ( m_ScanManager != null )
            stopEAScan();
    }

    /**
     * Putting the scan in the search box rebuilds the adapter through the TextWatcher before the
     * task lookup runs.
     */
    private void afterEMDKScanner() {
        m_EditText.setText(m_ScannerData);
        checkIfScannedTaskExists();
    }

    /**
     * A new adapter each time rebuilds the groups from the current filter and search, and
     * collapses every group.
     */
    private void refreshAdapter() {
        mAdapter = new MyExpandableListAdapter(filterTasks());
        _expandableListView.setAdapter(mAdapter);
    }

    /**
     * Request code 4 is the storage request made before a file download. An empty result means the
     * request was cancelled, and then only the dialog is closed.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 4: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    downloadFile();
                } else {
                    if (m_ProgressDialog != null && m_ProgressDialog.isShowing())
                        m_ProgressDialog.dismiss();
                }
            }
        }
    }

}
