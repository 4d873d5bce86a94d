/*
 * onCreate turns the "ObjectType" extra into m_ObjectType and picks a layout. buildTableParameters
 * then fills the table from the objects selected in AppConfiguration, or from catalog lists held
 * by ObjectsParser, TaskToReport and OrderToReport. populateMenu rebuilds the options menu each
 * time it is prepared, and uses getValidCommands to filter task commands by status, protocol level
 * and permission flags. applyMenuChoice fills TaskToReport, then opens forms, warns the user, or
 * runs distance and location checks before sendTaskToServer. Worker threads set isSuccessfullySent
 * and post a Runnable to m_Handler, whose target dismisses m_ProgressDialog; onActivityResult
 * rebuilds the table or finishes with a result.
 */
package org.me.mirstrack;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.text.util.Linkify;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnCreateContextMenuListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.PopupWindow;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;
import com.google.zxing.BarcodeFormat;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import org.me.mirstrack.Forms.Form;
import org.me.mirstrack.Forms.FormLink;
import org.me.mirstrack.Location.LocationMngr;
import org.me.mirstrack.Map.OCMapActivity;
import org.me.mirstrack.NetworkConnection.ServerUpdater;
import org.me.mirstrack.NetworkConnection.WSProxy;
import org.me.mirstrack.Objects.Bid;
import org.me.mirstrack.Objects.CatalogItem;
import org.me.mirstrack.Objects.CatalogItemToSend;
import org.me.mirstrack.Objects.Employee;
import org.me.mirstrack.Objects.ICatalogCategoryItem;
import org.me.mirstrack.Objects.KeyValuePair;
import org.me.mirstrack.Objects.MobileDevice;
import org.me.mirstrack.Objects.NameValueCollection;
import org.me.mirstrack.Objects.ObjectsParser;
import org.me.mirstrack.Objects.OrderToReport;
import org.me.mirstrack.Objects.POI;
import org.me.mirstrack.Objects.PredefinedMessage;
import org.me.mirstrack.Objects.Task;
import org.me.mirstrack.Objects.TaskExternalFile;
import org.me.mirstrack.Objects.TaskToReport;
import org.me.mirstrack.Objects.Vehicle;
import org.me.mirstrack.Objects.WorkOrder;
import org.me.mirstrack.Objects.WorkOrderType;

/**
 * Screen that lists one kind of object in a table; the kind comes from the "ObjectType" intent
 * extra and decides the layout, the column titles and whether the selected catalog items are
 * loaded on start.
 *
 * Main screen, each object type is displayed in a different mode.
 *
 * This screen lists one eObjectType and sends task reports, reassignments and bid requests. The
 * network work runs on worker threads and reports back through m_Handler.
 *
 * One activity shows several views, chosen by the "ObjectType" extra ("WorkOrder",
 * "TaskForWorkOrder", "CustomerDetails"), and it opens new copies of itself for them.
 *
 * An MirsTrack tablular display of a chosen object.
 *
 * Activity whose shown part turns a task's fields into labelled rows, one per template token. It
 * also registers as the receiver of runtime permission results.
 *
 * Screen that shows an object's details as label/value rows, built one at a time through
 * buildRowParameters. It also runs the catalog download behind a progress dialog.
 */
public class TableActivity extends AppCompatBaseActivity implements ActivityCompat.OnRequestPermissionsResultCallback  {

    // Types of objects that can be displayed in the table activity
    /**
     * onCreate maps the "ObjectType" extra onto these values by exact, case-sensitive name; any
     * string it does not list becomes MD.
     *
     * This is the kind of data the screen shows. It selects the map layer, the catalog list type
     * and the navigation target.
     *
     * Each new type needs a case in buildTableParameters. Otherwise its table is empty.
     *
     * Constant names also appear as string extras, such as "CustomerDetails" in showWorkOrderPOI.
     */
    public enum eObjectType {MD, Tasks, TasksOthers, GPSData, CatalogItemsTasks, CatalogItemsOrders, SelectedCatalogItemsTasks, SelectedCatalogItemsOrders, CustomerDetails, TaskAdditionalInfo, Catalog, TasksUnassigned, WorkOrder, BidInfo, TaskForWorkOrder}

    // Menu commands
    private static final int DELETE_MENU_ID = 2;
    /**
     * DELETE_MENU_ID and EDIT_MENU_ID hold 2 and 3, the same values as the task and bid commands
     * below. The context menu code uses the literal group ids 2 and 3 rather than these names.
     */
    private static final int EDIT_MENU_ID = 3;
    /**
     * Menu ids repeat across modes. 2 and 3 mean accept and reject for a bid but confirm and
     * loading for a task. What an id means therefore depends on m_ObjectType, and applyMenuChoice
     * switches on that first, before it looks at the item id.
     */
    public static final int Menu_AcceptBid = 2;
    public static final int Menu_RejectBid = 3;
    /**
     * populateMenu passes each task command id as the order argument of menu.add as well, so
     * status commands are listed by id. For example, Confirm (2) sorts before Loading (3) and En
     * route (4), and the custom entries 13 to 16 come after Close (10).
     */
    public static final int Menu_ConfirmTask = 2;
    public static final int Menu_EnrouteToTask = 4;
    public static final int Menu_LoadingTask = 3;
    public static final int Menu_UnloadingTask = 8;
    public static final int Menu_EndTask = 7;
    public static final int Menu_StartTask = 6;
    public static final int Menu_ArrivedToTask = 5;
    public static final int Menu_RescheduleTaskRequest = 9;
    public static final int Menu_CloseTask = 10;
    public static final int Menu_TaskNotDone = 11;
    public static final int Menu_TaskDecline = 12;
    public static final int Menu_TaskEntryCustom1 = 13;
    public static final int Menu_TaskEntryCustom2 = 14;
    public static final int Menu_TaskEntryCustom3 = 15;
    public static final int Menu_TaskEntryCustom4 = 16;
    public static final int Menu_CustomerVisits = 17;
    public static final int Menu_FormFill = 18;
    /**
     * addCloseAndNotDoneCommands adds this id only when End (7) is already in the list,
     * ShowEndAndCloseTask is on and CheckPermission(64) holds. applyMenuChoice then sends it as
     * the EndAndCloseTask entry type, which updateUI treats like a close.
     */
    public static final int Menu_EndAndCloseTask = 19;
    public static final int Menu_Edit = 20;

    /**
     * Every additional-info caption is added under this same id. applyMenuChoice therefore tells
     * the captions apart only by the item title, which it passes to showTaskAdditionalInfo as the
     * XPath to open.
     */
    private final int Menu_TaskAdditionalInfo = 22;
    private static final int ADD_MENU_ID = 21;
    private static final int LastCatalogItems_MENU_ID = 23;
    /**
     * 24 first downloads the employee list so another employee can be picked. 25 assigns the task
     * to the current employee after a confirmation dialog, without any list.
     */
    public static final int Menu_Reassign = 24;
    public static final int Menu_ReassignToMe = 25;
    public static final int Menu_Map = 26;
    public static final int Menu_Waze = 27;
    private static final int REFRESH_MENU_ID = 28;
    /**
     * One menu item with this id is added for each entry in ButtonsTaskDetails. The chosen title
     * is forwarded to the external activity as its ButtonTitle extra.
     */
    private final int Menu_OTExtensionButton = 29;
    /**
     * One item per external file of the task. The click handler finds the file by comparing the
     * item title with file names, so when two files share a name the first one in the list is
     * used.
     */
    private final int Menu_TaskExternalFile = 30;

    // Requests Codes
    private static final int RequestCode_ReturnFromTaskReportActivity = 7;
    /**
     * Request code for the employee picker opened by showEmployeesList. A RESULT_OK from it
     * finishes this screen and asks the caller to remove the selected task.
     */
    private final int RequestCode_AfterReassignTask = 8;
    /**
     * onActivityResult switches on these values as plain literals. Any request code it does not
     * list falls into its default branch, which cancels and finishes this screen.
     */
    private static final int RequestCode_ReturnFromMapActivity = 1;
    private static final int RequestCode_ReturnFromEditActivity = 2;
    private static final int RequestCode_SelectedItemEditActivity = 3;
    private static final int RequestCode_SelectedItemAddActivity = 4;
    /**
     * Used when opening the catalog picker, TripleListActivity. Its result always rebuilds the
     * table with aCheckAutoItem true, which finishes the screen if the selection is still empty.
     */
    private static final int RequestCode_SelectedItemAfterAddActivity = 5;
    /**
     * The extension activity's result is ignored: onActivityResult only breaks for this code.
     */
    private static final int RequestCode_OTExtension = 6;

    /**
     * Set by buildTableParameters in CustomerDetails mode from SelectedPOI. The title and every
     * customer row are read from it.
     */
    private POI m_CurrPoi;
    /**
     * Snapshot of SelectedWorkOrder taken when the WorkOrder table is built. The customer-row
     * click listener reads it later, when the row is tapped.
     */
    private WorkOrder m_CurrWorkOrder;
    /**
     * Set in the BidInfo branch of buildTableParameters. addBidInfoItemAccordingToToken reads it
     * for the related-object tokens, so that method relies on this branch having run first.
     */
    private Bid m_CurrBid;
    /**
     * Only used in TaskAdditionalInfo mode. onCreate reads it from the "CommandTitle" extra, and
     * it becomes the screen title once the matching info node is found.
     */
    private String m_CommandTitle;
    /**
     * Appended straight after the catalog title with no separator. A null value leaves the plain
     * title.
     */
    private String m_CategoryName;
    /**
     * Reloaded from the database on each SMS icon tap. showPredefinedMessages reads this list, so
     * it must be filled before that dialog opens.
     */
    private ArrayList<PredefinedMessage> m_PredefinedMessages;

    /**
     * Sum of getNetoPriceIncludingQuantity over the billable selected items only. It is reset to
     * zero on every rebuild and shown in the total row rounded to two digits.
     */
    private double m_TotalPrice;
    /**
     * Row index chosen from the context menu. It is kept between the Delete item and the OK button
     * of the confirmation dialog, which removes that index.
     */
    private int m_SelectedItemPosition;
    /**
     * Set by the worker threads below just before they post to m_Handler, so the posted runnable
     * can read the outcome of that request.
     *
     * Read by downloadFile to choose between downloading and the connection-failed dialog.
     */
    private boolean isSuccessfullySent;

    /**
     * Created on the catalog download thread to send progress messages every 100 ms. It is
     * cancelled on that same thread as soon as the download call returns.
     */
    Timer m_Timer;

    /**
     * Created while the activity is constructed, so it is bound to the UI thread. The runnables
     * below are posted to it so that work finished on m_ProcessThread touches views only on that
     * thread.
     *
     * update the UI from worker thread via message queue
     */
    final Handler m_Handler = new Handler();
    /**
     * Posted after the RequestEMPList report. showEmployeesList opens the employee picker with
     * request code 8, or shows the connection dialog when the request failed.
     */
    final Runnable m_UpdateUIAfterDownloadEmployeeList = new Runnable() {
        public void run() {
            showEmployeesList();
        }
    };
    /**
     * Posted by both sendTaskToServer and sendReassignTaskOnNewThread. updateUI applies the new
     * task status locally and finishes, or leaves the screen open with an error.
     */
    final Runnable m_UpdateUI = new Runnable() {
        public void run() {
            updateUI();
        }
    };
    /**
     * Posted once the customer POI lookup finishes. A CustomerDetails screen opens only if a POI
     * was found; otherwise the no-customers dialog is shown.
     */
    final Runnable m_UpdateUICustomerDetails = new Runnable() {
        public void run() {
            updateUICustomerDetails();
        }
    };
    /**
     * Posted after the work order and its type name are loaded. A WorkOrder screen opens when the
     * lookup found one; otherwise nothing happens apart from dismissing the dialog.
     */
    final Runnable m_UpdateUIWorkOrder = new Runnable() {
        public void run() {
            updateUIWorkOrder();
        }
    };
    /**
     * Posted after an accept or reject bid report. It marks the bid Pending on success and then
     * finishes the screen with RESULT_OK in both cases.
     */
    final Runnable m_UpdateUIAfterBidRequest = new Runnable() {
        public void run() {
            updateUIAfterBidRequest();
        }
    };
    /**
     * Posted at the end of downloadCatalogItems. It clears the keep-screen-on flag and reports
     * success with a toast or failure with the connection dialog.
     */
    final Runnable m_UpdateUIAfterDownloadCatalog = new Runnable() {
        public void run() {
            updateUIAfterDownloadCatalog();
        }
    };
    /**
     * Runs on the UI thread after a file is prepared. The storage permission is checked here
     * because requestPermissions needs the activity, and the progress dialog stays up until
     * downloadFile or the permission callback dismisses it.
     */
    final Runnable m_UpdateUIAfterPrepareTaskExternalFileForDownload = new Runnable() {
        public void run() {
            // Ask for the storage permission before downloading the file
            if (ContextCompat.checkSelfPermission(TableActivity.this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

                // Request code 4 routes the answer to the second case of
                // onRequestPermissionsResult. That case downloads on grant and only dismisses the
                // progress dialog on denial.
                ActivityCompat.requestPermissions(TableActivity.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        4);
            } else {
                // The permission is already granted, so the download starts at once. downloadFile
                // still checks isSuccessfullySent first.
                downloadFile();
            }
        }
    };
    // Customer Visits
    final Runnable m_UpdateUIAfterCustomerVisitsList = new Runnable() {
        // Posted after the customer visits request. showCustomerVisitsList opens the visits list
        // on success and the connection dialog otherwise.
        public void run() {
            showCustomerVisitsList();
        }
    };


    /**
     * Created on the UI thread, so the timer thread in downloadCatalogItems can send it messages
     * safely. Each message copies the parser's static counters and message text into
     * m_ProgressDialog.
     */
    Handler progressHandler = new Handler() {
        public void handleMessage(Message msg) {
            // The counters are static fields on ObjectsParser, read here without a lock. With 250
            // parsed out of 1000 to download, the horizontal bar shows a quarter.
            m_ProgressDialog.setProgress(ObjectsParser.numOfCatalogNumbersParsed);
            m_ProgressDialog.setMax(ObjectsParser.totalNumOfCatalogNumbersToDownload);
            m_ProgressDialog.setMessage(ObjectsParser.progressBarMessage);
        };
    };

    /**
     * Fixed in onCreate and never changed afterwards. populateMenu and applyMenuChoice switch on
     * its ordinal, so reordering eObjectType would silently change which menu each mode gets.
     */
    private eObjectType m_ObjectType;

    /**
     * Holds only the latest worker started through it. The threads for reassigning, bids, external
     * files and customer visits are not stored here.
     */
    private Thread m_ProcessThread;
    /**
     * Starts as an empty list. For the selected-items modes, buildTableParameters replaces it with
     * the report's own list object, so deleting or editing through this field changes
     * TaskToReport.CatalogItems or OrderToReport.CatalogItems directly.
     */
    private ArrayList<CatalogItemToSend> m_CurrSelectedCatalogItems = new ArrayList<CatalogItemToSend>();
    /**
     * True when getLastNonConfigurationInstance returns an object. That stops onCreate from
     * opening the catalog picker again when the activity is recreated.
     */
    private boolean m_IsAfterRetain = false;
    /**
     * Time in milliseconds of the last accepted options click. It stays 0 until the first click,
     * which is why the double-tap guard tests for a value above 0.
     */
    private long m_LastTimeOptionMenuPressed;
    private ProgressDialog m_ProgressDialog;
    /**
     * Inflater for the SMS and call action row. It is set in onCreate before buildTableParameters
     * runs, because phone rows inflate tablerow_2_images with it.
     */
    private LayoutInflater vi = null;
    /**
     * Overwritten for every file the external-file loop visits. When a title matches, the loop
     * breaks with the matched file's name here; without a match it holds the last file's name.
     */
    private String m_FileName = "";
    /**
     * Stays empty for server-proxied files and is set to the file's own URL for the others.
     * downloadFile passes it along with DownloadGuid and m_FileName.
     */
    private String m_FileURL = "";
    /**
     * Holds the value of the last phone row built with actions. The CALL_PHONE permission callback
     * dials this number, while each call icon reads its own captured number.
     */
    private String m_PhoneNum = "";
    /**
     * Taken from the "IsAssignToMeOnly" extra and false when absent. In TasksUnassigned mode it
     * hides the Reassign item but keeps Reassign to me.
     */
    private boolean m_IsAssignToMeOnly = false;
    /**
     * Set to true by showSuccessfullySentDialog just before the screen finishes.
     */
    private boolean m_IsSuccessfullySentDialogDisplayed = false;

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Lock the screen orientation
        Utils.lockOrientation(this);

        // Create a LayoutInflater for this activity
        vi = (LayoutInflater) getSystemService(this.LAYOUT_INFLATER_SERVICE);

        // Default used when the intent carries no extras at all. In that case the screen shows
        // SelectedMD, and CategoryName and IsAssignToMeOnly are never read.
        m_ObjectType = eObjectType.MD;

        // Extras are null when the screen is started with a bare intent. Only the nested
        // comparisons and the two reads below depend on them.
        final Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // Get object type to view
            final String objectTypeString = extras.getString("ObjectType");

            // Set corresponding object type to display
            if (objectTypeString.equals("Tasks")) {
                // Callers that pass any extras must include "ObjectType", because equals is called
                // on it directly. Each string is compared in turn, so the first match wins.
                m_ObjectType = eObjectType.Tasks;
            } else {
                if (objectTypeString.equals("TasksOthers")) {
                    m_ObjectType = eObjectType.TasksOthers;
                } else {
                    if (objectTypeString.equals("TasksUnassigned")) {
                        m_ObjectType = eObjectType.TasksUnassigned;
                    } else {
                        if (objectTypeString.equals("GPSData")) {
                            m_ObjectType = eObjectType.GPSData;
                        } else {
                            if (objectTypeString.equals("CatalogItemsTasks")) {
                                m_ObjectType = eObjectType.CatalogItemsTasks;
                            } else {
                                if (objectTypeString.equals("CatalogItemsOrders")) {
                                    m_ObjectType = eObjectType.CatalogItemsOrders;
                                } else {
                                    if (objectTypeString.equals("SelectedCatalogItemsTasks")) {
                                        m_ObjectType = eObjectType.SelectedCatalogItemsTasks;
                                    } else {
                                        if (objectTypeString.equals("SelectedCatalogItemsOrders")) {
                                            m_ObjectType = eObjectType.SelectedCatalogItemsOrders;
                                        } else {
                                            if (objectTypeString.equals("CustomerDetails")) {
                                                m_ObjectType = eObjectType.CustomerDetails;
                                            } else {
                                                if (objectTypeString.equals("WorkOrder")) {
                                                    m_ObjectType = eObjectType.WorkOrder;
                                                } else {
                                                    if (objectTypeString.equals("TaskForWorkOrder")) {
                                                        m_ObjectType = eObjectType.TaskForWorkOrder;
                                                    } else {
                                                        if (objectTypeString.equals("BidInfo")) {
                                                            m_ObjectType = eObjectType.BidInfo;
                                                        } else {
                                                            if (objectTypeString.equals("TaskAdditionalInfo")) {
                                                                m_ObjectType = eObjectType.TaskAdditionalInfo;
                                                                // Only this mode reads CommandTitle. The value
                                                                // becomes the title once a matching additional-info
                                                                // node is found.
                                                                m_CommandTitle = extras.getString("CommandTitle");
                                                            } else {
                                                                if (objectTypeString.equals("Catalog")) {
                                                                    m_ObjectType = eObjectType.Catalog;
                                                                } else {
                                                                    // None of the predefines, so it's MD object
                                                                    m_ObjectType = eObjectType.MD;
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // Read for every mode. buildTableParameters treats null as no category suffix on the
            // catalog title.
            m_CategoryName = extras.getString("CategoryName");
            // Defaults to false when the extra is missing, which keeps the plain Reassign item
            // visible.
            m_IsAssignToMeOnly = extras.getBoolean("IsAssignToMeOnly", false);
        }

        // Set the layout according to the object type
        switch (m_ObjectType) {
            // MD, the detail modes and the task modes all use table_main. Only the catalog modes
            // below pick three-column layouts.
            case MD:
                setContentView(R.layout.table_main);
                break;
            case GPSData:
            case CustomerDetails:
            case WorkOrder:
            case BidInfo:
            case TaskAdditionalInfo:
                setContentView(R.layout.table_main);
                break;
            case Tasks:
            case TasksOthers:
            case TaskForWorkOrder:
            case TasksUnassigned:
                setContentView(R.layout.table_main);
                break;
            case CatalogItemsTasks:
            case CatalogItemsOrders:
            case Catalog:
                // 3 columns
                setContentView(R.layout.table_3_columns_main);
                break;
            case SelectedCatalogItemsTasks:
            case SelectedCatalogItemsOrders:
                // The layout with a last-items button is used only when something was picked
                // before. That button is disabled while ObjectsParser.isCatalogItemsLimit is true,
                // and downloadCatalogItems resets that flag.
                if (AppConfiguration.LastSelectedCatalogItems.size() > 0) {
                    // 3 columns with button to add and last items
                    setContentView(R.layout.table_3_columns_with_add_and_last_items_buttons_main);
                    final Button lastItemsButton = (Button) findViewById(R.id.button_last_items);

                    lastItemsButton.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View view) {
                            showLastSelectedCatalogItems();
                        }
                    });
                    lastItemsButton.setEnabled(!ObjectsParser.isCatalogItemsLimit);

                } else {
                    // 3 columns
                    setContentView(R.layout.table_3_columns_with_finish_button_main);
                }


                // Connect the finish button
                final Button button = (Button) findViewById(R.id.finish);
                // Both selected-items layouts provide R.id.finish. Finishing here sets no result,
                // so the caller receives the platform default RESULT_CANCELED unless setResult ran
                // earlier.
                button.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        // Close the activity
                        finish();
                    }
                });
                break;
        }

        // Set the relevant columns titles
        if ((m_ObjectType == eObjectType.CatalogItemsTasks)
                || (m_ObjectType == eObjectType.CatalogItemsOrders)
                || (m_ObjectType == eObjectType.SelectedCatalogItemsTasks)
                || (m_ObjectType == eObjectType.SelectedCatalogItemsOrders)
                || (m_ObjectType == eObjectType.Catalog)) {
            // 3 columns for catalog items

            if (AppConfiguration.isRTL()) {
                final TextView title1 = (TextView) findViewById(R.id.ColumnTitle1);
                // Header widths are percentages of AppConfiguration.ScreenWidth: 20, 25 and 55,
                // which add up to 100. On a 1080 px screen they are 216, 270 and 594 px, with
                // integer division rounding down.
                title1.setWidth(20 * AppConfiguration.ScreenWidth / 100);
                title1.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
                title1.setPadding(10, 5, 5, 5);

                // In RTL the first header is the price or quantity column and the name comes last,
                // mirroring the LTR order.
                if (AppConfiguration.ShowCatalogItemQuantityInsteadOfPrice) {
                    title1.setText(R.string.Qty);
                } else {
                    title1.setText(R.string.Price);
                }

                // The columns are RTL, so column 2 is Catalog Number
                final TextView title2 = (TextView) findViewById(R.id.ColumnTitle2);
                title2.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
                title2.setWidth(25 * AppConfiguration.ScreenWidth / 100);
                title2.setPadding(5, 5, 5, 5);

                // With both ShowCatalogItemQuantity flags set, the number column and the price
                // column are both titled Qty, and both show the quantity for selected items.
                if (AppConfiguration.ShowCatalogItemQuantityInsteadOfCatalogItemNumber) {
                    title2.setText(R.string.Qty);
                } else {
                    title2.setText(R.string.CatNum);
                }

                // The columns are RTL, so column 3 is Catalog Item Name
                final TextView title3 = (TextView) findViewById(R.id.ColumnTitle3);
                title3.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
                title3.setWidth(55 * AppConfiguration.ScreenWidth / 100);
                title3.setPadding(5, 5, 30, 5);   // Extra right padding
                title3.setText(R.string.Name);
            } else {
                final TextView title1 = (TextView) findViewById(R.id.ColumnTitle1);
                title1.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
                title1.setWidth(55 * AppConfiguration.ScreenWidth / 100);
                title1.setPadding(10, 5, 5, 5);
                title1.setText(R.string.Name);

                final TextView title2 = (TextView) findViewById(R.id.ColumnTitle2);
                title2.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
                title2.setWidth(25 * AppConfiguration.ScreenWidth / 100);
                title2.setPadding(5, 5, 5, 5);

                if (AppConfiguration.ShowCatalogItemQuantityInsteadOfCatalogItemNumber) {
                    title2.setText(R.string.Qty);
                } else {
                    title2.setText(R.string.CatNum);
                }

                final TextView title3 = (TextView) findViewById(R.id.ColumnTitle3);
                title3.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
                title3.setWidth(20 * AppConfiguration.ScreenWidth / 100);
                title3.setPadding(5, 5, 40, 5);   // Extra right padding
                if (AppConfiguration.ShowCatalogItemQuantityInsteadOfPrice) {
                    title3.setText(R.string.Qty);
                } else {
                    title3.setText(R.string.Price);
                }
            }
        }

        // Built with aCheckAutoItem false, so an empty selected-items list shows the red no-items
        // row instead of closing the screen straight away.
        buildTableParameters(false);

        // Retain means it's a screen rotation situation
        if (getLastNonConfigurationInstance() != null) {
            m_IsAfterRetain = true;
        }

        // For the selected-items modes the list now refers to the report's items. The picker
        // therefore opens automatically only when nothing is selected yet and the activity is not
        // being recreated.
        if ((m_CurrSelectedCatalogItems.size() == 0) &&
                (m_IsAfterRetain == false)) {
            switch (m_ObjectType) {
                case SelectedCatalogItemsTasks:
                case SelectedCatalogItemsOrders:
                    // Get the catalog items list of the object
                    showCatalogItemsList();
                    break;
            }
        }
    }

	/**
	 * Clears and refills the menu for the current mode. It runs from onPrepareOptionsMenu, so the
	 * items always reflect the latest task status, bid list and permissions. The map and add items
	 * go into group 1 and the rest into group 0; the third menu.add argument sets their order.
	 */
	private void populateMenu(Menu menu){
		menu.clear();

		//Cases are eObjectType ordinals
		switch (m_ObjectType.ordinal()){
			case 0:
				// CheckPermission(1) gates the map item in every mode that offers it. Navigation
				// here only needs the device to have a location.
				if (AppConfiguration.CheckPermission(1) && AppConfiguration.SelectedMD.hasLocation())
					menu.add(1, 26, 0, getResources().getString(R.string.Map)).setIcon(R.drawable.world_zoom_32).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

				if (AppConfiguration.SelectedMD.hasLocation())
					menu.add(0, 27, 27, getResources().getString(R.string.Navigate)).setIcon(R.drawable.waze).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

				// Only an employee device gets the employee label; any other attached object gets
				// the vehicle label. Both items use id 20, which opens
				// EmployeeVehicleEditActivity.
				if (AppConfiguration.SelectedMD.getAttachedObject() instanceof Employee)
					menu.add(0, 20, 0, getResources().getString(R.string.EmployeeEdit)).setIcon(R.drawable.pencil_32).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
				else
					menu.add(0, 20, 0, getResources().getString(R.string.VehicleEdit)).setIcon(R.drawable.pencil_32).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

				break;
			case 1:
				// The static list flag leaves this mode's menu empty, because it was already
				// cleared above.
				if (ObjectsParser.isClosedAndNotDoneTasksList) //Supress menu
					return;

				// Closed, NotDone and Declined tasks only get map and navigation. The return skips
				// the status commands, forms, visits, reassign and all extra buttons.
				switch (AppConfiguration.SelectedTask.getStatus()) {
					case NotDone: //Falls through
					case Closed: //Falls through
					case Declined:
						if (AppConfiguration.CheckPermission(1) && AppConfiguration.SelectedTask.hasLocation())
							menu.add(1, 26, 26, getResources().getString(R.string.Map)).setIcon(R.drawable.world_zoom_32).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

						// Navigation needs either a task location or a non-empty address.
						// getAddress is called here without a null check.
						if (AppConfiguration.SelectedTask.hasLocation() || AppConfiguration.SelectedTask.getAddress().length() > 0)
							menu.add(0, 27, 27, getResources().getString(R.string.Navigate)).setIcon(R.drawable.waze).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

						return; //If task is closed or not done don't show menu items below!

					default:
						// The ids come back already filtered and in their final order. Each known
						// id adds one item and uses the id as its order value.
						ArrayList<Integer> vecValidCommands = getValidCommands(AppConfiguration.SelectedTask);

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

								// Custom entries 13 to 16 get no icon and no show-as-action flag,
								// so the framework keeps them in the overflow menu.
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

						// Form filling depends only on CheckPermission2(134217728). It is offered
						// even when the status leaves no commands.
						if (AppConfiguration.CheckPermission2(134217728))
							menu.add(0, 18, 18, getResources().getString(R.string.FormFill)).setIcon(R.drawable.form_32);

						// Customer visits need CheckPermission4(512L) and a non-null, non-empty
						// customer POI guid on the selected task.
						if (AppConfiguration.CheckPermission4(512L) && AppConfiguration.SelectedTask.getCustomerPoiGuid() != null && AppConfiguration.SelectedTask.getCustomerPoiGuid().length() > 0)
							menu.add(0, 17, 17, getResources().getString(R.string.CustomerVisits)).setIcon(R.drawable.info_32);

						// In Tasks mode Reassign uses the first permission set. TasksUnassigned
						// uses CheckPermission3 values instead.
						if (AppConfiguration.CheckPermission(1073741824))
							menu.add(0, 24, 24, getResources().getString(R.string.Reassign));

						if (AppConfiguration.CheckPermission(1) && AppConfiguration.SelectedTask.hasLocation())
							menu.add(1, 26, 26, getResources().getString(R.string.Map)).setIcon(R.drawable.world_zoom_32).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

						if (AppConfiguration.SelectedTask.hasLocation() || AppConfiguration.SelectedTask.getAddress().length() > 0)
							menu.add(0, 27, 27, getResources().getString(R.string.Navigate)).setIcon(R.drawable.waze).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

						// One item per configured caption, all with id 29 and the same icon. The
						// chosen title is passed to showOTExtension.
						if (AppConfiguration.ButtonsTaskDetails != null)
							for (String strButton : AppConfiguration.ButtonsTaskDetails)
								menu.add(0, 29, 29, strButton).setIcon(R.drawable.info_32).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);


						// Captions come from Utils.getButtonsAccordingToAdditionalInfoXML. They
						// all share id 22, and the chosen title is used as the XPath.
						ArrayList<String> vecExtra = Utils.getButtonsAccordingToAdditionalInfoXML();
						if (vecExtra != null)
							for (String strCaption : vecExtra)
								menu.add(0, 22, 22, strCaption).setIcon(R.drawable.info_32).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

						// Item titles are file names and every id is 30. The click handler matches
						// files by name, not by position.
						ArrayList<TaskExternalFile> vecExternal = AppConfiguration.SelectedTask.getVecExternalFiles();
						if (vecExternal != null)
							for (TaskExternalFile tef : vecExternal)
								menu.add(0, 30, 30, tef.getName()).setIcon(R.drawable.info_32);

				}
				break;
			// Other employees' tasks only offer Reassign and Reassign to me, both behind the same
			// CheckPermission(1073741824).
			case 2:
				if (AppConfiguration.CheckPermission(1073741824)) {
					menu.add(0, 24, 24, getResources().getString(R.string.Reassign));
					menu.add(0, 25, 25, getResources().getString(R.string.ReassignToMe));
				}

				break;

			// Unassigned tasks: Reassign needs CheckPermission3(2) and is hidden when
			// IsAssignToMeOnly was passed. Reassign to me needs only CheckPermission3(4).
			case 11:
				if (!m_IsAssignToMeOnly && AppConfiguration.CheckPermission3(2))
					menu.add(0, 24, 24, getResources().getString(R.string.Reassign));

				if (AppConfiguration.CheckPermission3(4))
					menu.add(0, 25, 25, getResources().getString(R.string.ReassignToMe));

				break;

			// Customer details offer only the map, and only when the selected POI has a location.
			case 8:
				if (AppConfiguration.CheckPermission(1) && AppConfiguration.SelectedPOI.hasLocation())
					menu.add(1, 26, 26, getResources().getString(R.string.Map)).setIcon(R.drawable.world_zoom_32).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

				break;

			// Accept and Reject are offered only while the bid is InProgress. Accept needs
			// CheckPermission3(524288), and with CheckPermission3(4194304) also set the employee
			// must be Free. Without CheckPermission3(536870912), Accept is further hidden while
			// any bid in Bids is Pending.
			case 13:
				if (AppConfiguration.SelectedBid.getStatus() == Bid.eBidStatus.InProgress){
					if (AppConfiguration.CheckPermission3(524288)){
						if (AppConfiguration.CheckPermission3(4194304)){
							if (AppConfiguration.BusyStatus == AppConfiguration.eBusyStatus.Free){
								if (AppConfiguration.CheckPermission3(536870912)){
									menu.add(0, 2, 2, getString(R.string.Accept)).setIcon(R.drawable.task_close_32).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
								}
								else { //Show accept only if no bid in the list is pending
									// Linear scan that stops at the first Pending bid. For
									// example, with bids [InProgress, Pending], the InProgress bid
									// gets no Accept item.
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

					// Reject has its own permission and ignores both busy status and pending bids.
					if (AppConfiguration.CheckPermission3(1048576)){
						menu.add(0, 3, 3, getString(R.string.Reject)).setIcon(R.drawable.task_not_done_32).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
					}
				}

				break;

			// Both selected-items modes get Add and Refresh catalog, plus Last items when there is
			// history.
			case 6: //Falls through
			case 7:
				menu.add(1, 21, 21, getResources().getString(R.string.Add)).setIcon(R.drawable.add_32).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

				menu.add(0, 28, 28, getResources().getString(R.string.RefreshCatalog)).setIcon(R.drawable.refresh_32).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

				if (AppConfiguration.LastSelectedCatalogItems.size() > 0)
					menu.add(0, 23, 23, getResources().getString(R.string.LastCatalogItems)).setIcon(R.drawable.send_box_32).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

				break;
		}
	}

	/**
	 * Builds the ordered command ids for a task: a status-based fill, removals by permission, an
	 * optional trim to the first id, then the close, not-done, decline and reschedule additions,
	 * and finally a category removal. Because the trim comes before the additions, those additions
	 * still follow the one kept command. Example: a NewTask on protocol 13 with every permission
	 * and CheckPermission2(8) becomes [2], then [2,11,12,9].
	 */
	private ArrayList<Integer> getValidCommands(Task task) {
		// When CheckPermission3(128) is set, the guard reads Tasks.get(0), so Tasks must not be
		// empty then. The empty list that results still lets populateMenu add forms, map and the
		// other non-command items.
		ArrayList<Integer> vecValidCommands = new ArrayList<>();

		//Only the first task in the list gets commands when this permission is set
		if (AppConfiguration.CheckPermission3(128) && !AppConfiguration.Tasks.get(0).getTaskGuid().equals(task.getTaskGuid()))
			return vecValidCommands;

		fillWithValidCommands(task, vecValidCommands);

		removeCommandsAccordingToPermissions(vecValidCommands);

		// With CheckPermission2(8) only the next step is kept. An Acknowledged task on protocol 13
		// fills [3,4,5,6,8,7,10,13,14,15,16]; if Loading (3) is not permitted it becomes
		// [4,5,...], and the trim leaves [4].
		if (AppConfiguration.CheckPermission2(8))
			removeAllCommandsExceptFirst(vecValidCommands);

		addCloseAndNotDoneCommands(task, vecValidCommands);

		// The flag starts true, the first &= sets it to the first code test, and the |= steps make
		// it true for any of the three listed codes. For those categories End (7) and End and
		// close (19) are removed after all the additions.
		if (task.getCategoryCode() != null) {
			boolean bShowSuspendAndClose = true;
			bShowSuspendAndClose &= task.getCategoryCode().equals("OTIS_911");
			bShowSuspendAndClose |= task.getCategoryCode().equals("OTIS_190");
			bShowSuspendAndClose |= task.getCategoryCode().equals("OTIS_193");

			if (bShowSuspendAndClose) {
				vecValidCommands.remove(Integer.valueOf(7));
				vecValidCommands.remove(Integer.valueOf(19)); //Internal local command of "Suspend and Close"
			}
		}

		return vecValidCommands;
	}

	/**
	 * Appends status commands. On protocol 13 and above with CheckPermission2(8), the cases fall
	 * through, so a status adds its own next step and every later one: NewTask gives
	 * 2,3,4,5,6,8,7,10,13..16 and Arrived gives 6,8,7,10,13..16. Without that permission every
	 * step is added and only Confirm depends on status. Below protocol 13 there are no loading,
	 * en-route or arrival steps.
	 */
	private void fillWithValidCommands(Task task, ArrayList<Integer> vecValidCommands) {
		if (AppConfiguration.ServerProtocol >= 13) {
			if (AppConfiguration.CheckPermission2(8))
				switch (task.getStatus()) {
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

					// Unloading skips its own step (8) and offers only End, Close and the custom
					// entries.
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
				// Only Confirm depends on status in this branch. Acknowledged and the default case
				// add nothing.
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

				// These step ids are appended for every status. A NewTask list is
				// 2,3,4,5,6,8,7,10,13,14,15,16, and an Arrived task gets the same list without 2.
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


			// Applies after either branch above. addCloseAndNotDoneCommands can add Close (10)
			// back for a Suspended task when closing is permitted.
			if (task.getStatus().equals(Task.eTaskStatus.Suspended)) {
				vecValidCommands.remove(Integer.valueOf(7));
				vecValidCommands.remove(Integer.valueOf(10));
			}
		}
		else { //Protocol version < 13
			// Older protocol with step-by-step permission. New tasks get Confirm, Start, End and
			// Close; Acknowledged tasks get Start, End and Close; InProgress tasks get End and
			// Close.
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

					// Returning here leaves the list empty. The caller's removal and trim passes
					// then do nothing, but Not done, Decline and Reschedule can still be added.
					case Suspended: //falls through
					default: //Loading, EnRoute, Arrived, Unloading: zero options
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

				// Start, End and Close are added for every status here. populateMenu never asks
				// for Closed, NotDone or Declined tasks, because it returns before that point.
				vecValidCommands.add(6); //Since no Loading, EnRoute and Arrived
				vecValidCommands.add(7);
				vecValidCommands.add(10);
			}
		}
	}

	private void removeCommandsAccordingToPermissions(ArrayList<Integer> vecValidCommands) {
		// Integer.valueOf makes the call resolve to ArrayList.remove(Object). An int argument
		// would remove the element at that index instead. Ids that are absent are simply ignored.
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
			// isOtherTaskInProgress also counts EnRoute tasks, so another task that is on the way
			// blocks these steps as well. Confirm (2) and the additions made later are not
			// affected.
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
		// Removes from the end down to index 1 so the indices stay valid; [4,5,6] loses 6 and then
		// 5. Empty and single-element lists are left unchanged.
		for (int n = vecValidCommands.size() - 1; n > 0; n--)
			vecValidCommands.remove(n);
	}

	private void addCloseAndNotDoneCommands(Task task, ArrayList<Integer> vecValidCommands) { //Close task is also available if it's suspended, if permitted
		// On protocol 13 and above, Close (10) is offered for Suspended or InProgress tasks with
		// CheckPermission(64), unless the other-task lock applies. The contains check keeps it
		// from appearing twice.
		if (AppConfiguration.ServerProtocol >= 13) {
			if ((task.getStatus().equals(Task.eTaskStatus.Suspended) || task.getStatus().equals(Task.eTaskStatus.InProgress)) && AppConfiguration.CheckPermission(64)) {
				if ((!isOtherTaskInProgress() || !AppConfiguration.CheckPermission2(16)) && !vecValidCommands.contains(10))
						vecValidCommands.add(10);
			}
		}
		else {
			// On older protocols an InProgress task's list is rebuilt from scratch as Start, End
			// and Close, each behind its own permission. This discards any earlier trim.
			if (task.getStatus().equals(Task.eTaskStatus.InProgress)) {
				vecValidCommands.clear();
				if (AppConfiguration.CheckPermission(16))
					vecValidCommands.add(6);
				if (AppConfiguration.CheckPermission(32))
					vecValidCommands.add(7);
				if (AppConfiguration.CheckPermission(64))
					vecValidCommands.add(10);
			}
		}

		// Checked after both protocol branches so that End and close follows whatever End (7) they
		// left. It also requires closing to be permitted.
		if (AppConfiguration.ShowEndAndCloseTask && vecValidCommands.contains(7) && AppConfiguration.CheckPermission(64))
			vecValidCommands.add(19);//Local command of "Suspend and Close"

		// Not done, Decline and Reschedule are appended last, so neither the trim nor the
		// other-task lock applies to them.
		if (AppConfiguration.CheckPermission(128))
			vecValidCommands.add(11);

		if (AppConfiguration.CheckPermission3(262144))
			vecValidCommands.add(12);

		if (AppConfiguration.CheckPermission4(1L))
			vecValidCommands.add(9);
	}

	/**
	 * The menu is rebuilt here rather than once at creation, so items refresh every time the menu
	 * is shown or invalidated.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		populateMenu(menu);
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Clicks within DoubleTapInterval ms of the last accepted one return true, so nothing else
	 * handles them. With 1000 ms, clicks at 0 ms and 600 ms run only once, and a click at 1200 ms
	 * runs again.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		//Double tap protection
		if (m_LastTimeOptionMenuPressed > 0 && System.currentTimeMillis() < m_LastTimeOptionMenuPressed + AppConfiguration.DoubleTapInterval)
			return true;

		m_LastTimeOptionMenuPressed = System.currentTimeMillis();
		return applyMenuChoice(item);
	}

	/**
	 * Dispatches an options item by mode and then by id. For the status commands it sets entryType
	 * and decides between the form flow and a direct send. If a form exists, both flags stay
	 * false. If not, the RequireSendingFormOptions value for that type sets formRequired (Yes, or
	 * ByTaskType with type flag 256) or sendWithoutForm. Items that open screens or start threads
	 * return early.
	 */
	public boolean applyMenuChoice(MenuItem item)
		{
		boolean formRequired = false;
		boolean sendWithoutForm = false;
		ServerUpdater.eEntryType entryType = ServerUpdater.eEntryType.ConfirmTask;

		//--- Object types are matched by their position in eObjectType ---//
		switch (m_ObjectType.ordinal())
			{
			case 0:
				switch (item.getItemId())
				{
				// MD mode handles edit, map and navigation; any other id is ignored.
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

			// Tasks, TasksOthers and TasksUnassigned share this handler, so reassign and the other
			// commands work the same way in all three.
			case 1:
			case 2:
			case 11:
				{
				switch (item.getItemId())
					{
					case 4:
						//--- Check if the task require form filling to send this entry type ---//
						entryType = ServerUpdater.eEntryType.EnRouteToTask;

						// Example: with no linked form and the option set to ByTaskType on a task
						// whose type flags include 256, formRequired becomes true and
						// sendWithoutForm stays false. The check after the switch then shows the
						// form-required alert. With No, or with no option at all, the send path
						// runs.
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

						// ArrivedToTask is not in the radius exemption list, so a direct send is
						// checked against the task radius. On success the task becomes Arrived.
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

						// A direct Start is also checked against the radius. On success updateUI
						// sets the task to InProgress.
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

						// On success End makes the task Suspended on protocol 13 and above, and
						// leaves it InProgress on older protocols.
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
						// TaskLoading is exempt from the radius test and sets the task to Loading
						// on success.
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

						// Unloading is radius-checked on a direct send and sets the task to
						// Unloading.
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

					// Confirm skips the form lookup entirely and goes straight to the send checks,
					// where it is also exempt from the radius test.
					case 2:
						//--- Send this entry type immediately ---//
						entryType = ServerUpdater.eEntryType.ConfirmTask;
						sendWithoutForm = true;
						break;

					case 12:
						//--- Check if the task require form filling to send this entry type ---//
						entryType = ServerUpdater.eEntryType.DeclineTask;

						// Decline is exempt from the radius test. On success the task becomes
						// Declined, and whether it stays listed depends on DisplayInMobileRules.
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

						// The form lookup uses EndAndCloseTask, but the requirement reads both the
						// EndTask and the CloseTask options. A form is required if either one
						// demands it.
						if (!hasFormToDisplay(ServerUpdater.eEntryType.EndAndCloseTask))
							{
							//--- Form is required and not available? ---//
							AppConfiguration.eRequireSendingFormOptions SendEndTaskFormOption =
								AppConfiguration.RequireSendingFormOptions.get(ServerUpdater.eEntryType.EndTask);
							AppConfiguration.eRequireSendingFormOptions SendCloseTaskFormOption =
								AppConfiguration.RequireSendingFormOptions.get(ServerUpdater.eEntryType.CloseTask);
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

						// Close is radius-checked. Before protocol 18 a successful close also
						// removes the task from the parser's list.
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

						// Not done is exempt from the radius test and is handled like a close in
						// updateUI.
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

						// Reschedule is exempt from the radius test. updateUI has no case for it,
						// so the local status becomes None.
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

						// Custom1 to Custom4 work the same way: they are radius-exempt and set the
						// matching CustomN status on success.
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

					// Customer visits: TaskToReport is initialised with ReassignTask as its entry
					// type, and the visits request runs on a worker thread. The early return skips
					// the shared send logic.
					case 17:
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
								// The body is a single TaskGuid element. showCustomerVisitsList
								// reads the success flag after the post.
								isSuccessfullySent = ServerUpdater.SendReport(ServerUpdater.eEntryType.RequestTaskCustomerVisits,
									data, 0, false, true, true);
								m_Handler.post(m_UpdateUIAfterCustomerVisitsList);
								}
							}.start();
						// The dialog is created after start(), but the worker only reports back
						// through m_Handler. The posted runnable cannot run until this method
						// returns, so m_ProgressDialog is set before anything dismisses it.
						m_ProgressDialog = ProgressDialog.show(
							this, getResources().getString(R.string.PleaseWait),
							getResources().getString(R.string.LoadingData), true);
						return true;

					// Reassign to another employee: TaskToReport is initialised for the selected
					// task, then the employee list downloads on a worker thread and
					// showEmployeesList opens the picker.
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
								isSuccessfullySent = ServerUpdater.SendReport(ServerUpdater.eEntryType.RequestEMPList,
									"", 0, false, true, true);
								m_Handler.post(m_UpdateUIAfterDownloadEmployeeList);
								}
							}.start();
						m_ProgressDialog = ProgressDialog.show(
							this, getResources().getString(R.string.PleaseWait),
							getResources().getString(R.string.LoadingData), true);
						return true;

					// Reassign to me: initialised as ReassignTask, then confirmed in a dialog
					// before sendReassignTaskOnNewThread runs.
					case 25:
						//--- Init the task to send ---//
						TaskToReport.init(
							AppConfiguration.SelectedTask.getTaskGuid(), AppConfiguration.SelectedTask.getGUID(),
							AppConfiguration.SelectedTask.getEmployeeName(), AppConfiguration.SelectedTask.getName(),
							ServerUpdater.eEntryType.ReassignTask,
							AppConfiguration.SelectedTask.getCategoryCode(), AppConfiguration.SelectedTask.getCategoryGuid());
						showReassignTaskQuestionDialog();
						return true;

					// Resets the download target, finds the clicked file by name and prepares it
					// on a worker thread. The item is handled even if no file matches.
					case 30:
					{
						// Cleared so that a URL-based file does not pass a guid left over from an
						// earlier download to downloadFile.
						AppConfiguration.DownloadGuid = "";
						m_FileURL = "";
						ArrayList<TaskExternalFile> vec = AppConfiguration.SelectedTask.getVecExternalFiles();
						String selectedItemText = item.getTitle().toString();
						// vec is not null-checked. That holds because populateMenu only adds id 30
						// items from a non-null list.
						for (final TaskExternalFile file : vec)
						{
							final String fileID = file.getId();
							m_FileName = file.getName();
							if (file.getName().equals(selectedItemText))
							{

									new Thread()
									{
										public void run()
										{
											// Server-proxied files need a
											// PrepareTaskExternalFileForDownload report naming the
											// task and the file id. Other files download straight
											// from their URL, so success is set without any
											// network call.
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
								        // Both branches post the same runnable, which requests
								        // storage permission if needed before downloadFile.
								        m_Handler.post(m_UpdateUIAfterPrepareTaskExternalFileForDownload);
								    }
								}.start();

								// This dialog stays up through any permission prompt. downloadFile
								// or the denial branch of the permission callback dismisses it.
								m_ProgressDialog = ProgressDialog.show(
                                        this, getResources().getString(R.string.PleaseWait),
                                        getResources().getString(R.string.LoadingData), true);
								// Stops at the first file whose name equals the title. Without a
								// match, no thread or dialog is started.
								break;
							}
						}
						return true;
					}
					// The title is the caption taken from the additional info XML and serves as
					// the XPath.
					case 22:
						showTaskAdditionalInfo(item.getTitle().toString());
						return true;

					case 27:
						showNavigationOnWaze();
						return true;

					case 26:
						showOnMap();
						return true;

					// Form fill opens the grouped list when any available form has a category, and
					// the flat list otherwise. No entry is sent from here.
					case 18:
						{
						//--- Init the task to send ---//
						TaskToReport.init(AppConfiguration.SelectedTask.getTaskGuid(),
							AppConfiguration.SelectedTask.getGUID(),
							AppConfiguration.SelectedTask.getEmployeeName(), 
							AppConfiguration.SelectedTask.getName(), ServerUpdater.eEntryType.TaskFormFill,
							AppConfiguration.SelectedTask.getCategoryCode(), AppConfiguration.SelectedTask.getCategoryGuid());

						Intent intent;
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

					// The item title is forwarded as the button caption.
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

				// A direct send tests the radius only for Start, End, End and close, Close,
				// Arrived and Unloading; the other entry types are in the exemption list. A radius
				// of 0 or less skips the test entirely.
				if (sendWithoutForm)
					{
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
							// Reached only when the device has a location. A task without a
							// location cannot be measured, so the entry is blocked with the
							// task-has-no-location message; when the device has no location, the
							// device message is shown instead.
							if (!AppConfiguration.SelectedTask.hasLocation())
								showLocationAlertDialog(true);
							else
								{
								// The task location keeps latitude in y and longitude in x, so y
								// goes first to pair with getLatitudeDouble and
								// getLongitudeDouble.
								double distance = Utils.calcHaversineDistance(AppConfiguration.SelectedTask.getLocation().y,
									AppConfiguration.SelectedTask.getLocation().x,
									LocationMngr.getLatitudeDouble(), LocationMngr.getLongitudeDouble());
								// The distance is compared with getMaximalRadiusForEntriesKM.
								// Example: radius 0.5 and distance 0.73 exceed it; task flag 1
								// makes that a hard stop, while without it a warning lets the user
								// send anyway.
								if (distance > AppConfiguration.SelectedTask.getMaximalRadiusForEntriesKM())
									{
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

				// Form flow. With no usable form the user is told to refresh, and this is also
				// where a formRequired step ends up.
				if (!hasFormToDisplay(entryType))
					{
					showFormIsRequiredAlertDialog();
					break;
					}
				// Unless MobileAppRequiresOTExtension is on or the task has flag 32, the forms
				// list opens in task-entry mode. Either condition opens TaskReportActivity for a
				// result instead.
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
						// 7 is RequestCode_ReturnFromTaskReportActivity. A RESULT_OK from the
						// forms list finishes this screen with RESULT_OK as well.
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
					startActivityForResult(intent, 7);
					}
				break;
				}

			// Selected-items modes: Refresh downloads the catalog again, 23 reopens the recent
			// items and 21 opens the picker.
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

			// The item is disabled before the request so a second tap cannot send another report.
			// The screen finishes once the reply is handled.
			case 13:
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
		// Returning true marks every item as handled, including ids that no case matched.
		return true;
		}

	
	/**
	 * Asks before assigning the task to the current employee. The message formats
	 * TaskToReport.TaskNum, so init must run first, as it does in applyMenuChoice.
	 */
	private void showReassignTaskQuestionDialog()
	{
		AlertDialog alertDialog = new AlertDialog.Builder(this).create();

		alertDialog.setTitle(getString(R.string.Attention));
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
		
		// Cancel does nothing, and TaskToReport keeps its initialised values.
		alertDialog.setButton2(getString(R.string.Cancel), new DialogInterface.OnClickListener() 
		{
			public void onClick(DialogInterface dialog, int which) 
			{
				return;
			}
		});
		
		alertDialog.show();
	}
	
	/**
	 * Protocol 12 and above queue the reassignment in the outbox and start the sync service,
	 * counting that as success even when offline. Older protocols send directly and succeed only
	 * if SendReport does. Both paths post m_UpdateUI, which keeps the task's current status for
	 * ReassignTask.
	 */
	private void sendReassignTaskOnNewThread()
	{
		Thread thread = new Thread() 
		{
			public void run() 
			{   
				if(AppConfiguration.ServerProtocol >= 12)
				{
					// The current time, formatted by ServerUpdater.SDF, is stored as the
					// transaction time of the outbox row.
					String actualTransactionTime = ServerUpdater.SDF.format(new Date());
					// The row is inserted first to get its id, and the XML is attached to that id
					// afterwards. A null TaskNum is stored as an empty string.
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
								
				m_Handler.post(m_UpdateUI);
			}
		};
		
		thread.start();
		
		m_ProgressDialog = ProgressDialog.show(this, getResources().getString(R.string.PleaseWait), getResources().getString(R.string.SendingData), true);
	}
	
	/**
	 * Builds two elements: the task number and the current employee guid as the new owner, for
	 * example <TaskNum>123</TaskNum><NewEmployeeGuid>g1</NewEmployeeGuid>. StringBuffer appends a
	 * null TaskNum as the text "null".
	 */
	private String CreateReassignTaskXMLToSend()
	{
		StringBuffer str = new StringBuffer();
		  
		str.append("<TaskNum>").append(TaskToReport.TaskNum).append("</TaskNum>");
		str.append("<NewEmployeeGuid>").append(AppConfiguration.EmployeeGuid).append("</NewEmployeeGuid>");
		
		
		return str.toString();
	}

	/**
	 * Gathers task form links from four lookups: entry type with TaskToReport.CategoryGuid, entry
	 * type with null, null with the category, and null with null. It returns true at the first
	 * link whose form getFormWithoutPreDeleted finds, so later links are tried only when the
	 * earlier ones yield nothing. The category comes from TaskToReport as it stands at call time.
	 */
	private boolean hasFormToDisplay(ServerUpdater.eEntryType eEntryType)
	{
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
		
		if(forms_links.size() > 0)
		{
			int i = 0;
			
			// Stop at the first linked form that is still available
			while ((form == null) && (i < forms_links.size())) 
			{	
				// The flag from CheckPermission2(524288) is passed through to the lookup. A null
				// result moves on to the next link.
				form = AppConfiguration.DB.getFormWithoutPreDeleted(forms_links.get(i).getFormGuid(), AppConfiguration.CheckPermission2(524288));
				
				i++;
			}
			
			if(form != null)
				return true;
		}
		
		return false;
	}
	
	/**
	 * Scans the task list for any task with a different GUID that is InProgress or EnRoute.
	 * Protocol 16 and above use AppConfiguration.Tasks; older ones use the parser's list. The
	 * selected task itself never counts.
	 */
	private boolean isOtherTaskInProgress() 
	{
		ArrayList<Task> tasks;
		
		if(AppConfiguration.ServerProtocol >= 16)
			tasks = AppConfiguration.Tasks;
		else
			tasks = ObjectsParser.getTasksList();
		
		for (Task task : tasks)
		{
			// getGUID is called with equals on each listed task, so every task in the list needs a
			// non-null number.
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
	
	/**
	 * Opens TripleListActivity with a ListType that matches this mode and request code 5. Its
	 * result rebuilds the table and closes the screen if nothing is selected.
	 */
	private void showCatalogItemsList() 
	{
		Intent intent = new Intent(this, TripleListActivity.class);
			
		// Only task catalog selection is narrowed to the selected task's category codes and
		// catalog numbers. If no task is selected, the list is left as already prepared. An
		// order's list opens at the top categories each time.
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
		{
			ObjectsParser.setCatalogCategoriesItems(0, AppConfiguration.HasPrivateCatalog, "", "");
			intent.putExtra("ListType","CatalogItemsOrders");
		}
		
		startActivityForResult(intent, 5);
	}
	
	/**
	 * Loads the remembered items into the parser's list before the picker opens and sets the
	 * IsLastSelectedItems extra. The result comes back through request code 5, just like the
	 * normal picker.
	 */
	private void showLastSelectedCatalogItems() 
	{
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
	
	/**
	 * Request code 2. The result rebuilds the table so the edited employee or vehicle data shows.
	 */
	private void showEditScreen() 
	{
		Intent intent = new Intent(this, EmployeeVehicleEditActivity.class);
		startActivityForResult(intent, 2);
	}

	/**
	 * On protocol 12 and above the entry goes into the outbox with three display rows built from
	 * the configured tokens, and the sync service sends it later, so success is assumed. Older
	 * protocols send with SendReport on this thread. Either way m_UpdateUI then applies the new
	 * status locally.
	 */
	private void sendTaskToServer() 
	{
		m_ProcessThread = new Thread() 
		{
			public void run() 
			{		
				if(AppConfiguration.ServerProtocol >= 12)
				{
					String actualTransactionTime = ServerUpdater.SDF.format(new Date());
					long id = AppConfiguration.DB.insertOutboxRow(AppConfiguration.SelectedTask.getTaskGuid(), 
							"", "", "", (TaskToReport.TaskNum != null ? TaskToReport.TaskNum : ""), actualTransactionTime, TaskToReport.EntryType, AppConfiguration.EmployeeGuid);
					
					// BusyStatusRules maps entry types to a busy status; a type without a rule
					// leaves BusyStatus unchanged. It is written from this worker thread before
					// the UI runnable runs.
					AppConfiguration.eBusyStatus newStatus = AppConfiguration.BusyStatusRules.get(TaskToReport.EntryType);
					
					if(newStatus != null)
						AppConfiguration.BusyStatus = newStatus;
					
					AppConfiguration.DB.updateOutboxRowDisplayRows(CreateTaskXMLAdditionnalInfoStringToSend(), id,
							AppConfiguration.SelectedTask.getStringAccordingToToken(AppConfiguration.TaskEntryDisplayRow1),
							AppConfiguration.SelectedTask.getStringAccordingToToken(AppConfiguration.TaskEntryDisplayRow2),
							AppConfiguration.SelectedTask.getStringAccordingToToken(AppConfiguration.TaskEntryDisplayRow3));
					
					// Success here only means the row was queued; the sync service does the actual
					// send.
					ServerUpdater.runSyncService();
					
					isSuccessfullySent = true;
				}
				else
				{
					// The direct send blocks this worker thread until SendReport returns its
					// success flag.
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
	
	/**
	 * Runs on the UI thread after the employee list request. The picker returns through request
	 * code 8, and its RESULT_OK finishes this screen with NeedToRemoveSelectedTask.
	 */
	private void showEmployeesList() 
	{
		m_ProgressDialog.dismiss();
		
		if (!isSuccessfullySent)
		{
			showConnectionFailedDialog();
			return;
		}

		Intent intent = new Intent(this, SimpleListActivity.class);
		intent.putExtra("ObjectType","Employees");
		startActivityForResult(intent, 8);
	}
	
	/**
	 * Chooses the map layer from the mode: MD, POIs or Tasks. Any other mode sends no LayerType
	 * extra. The map's result under request code 1 is ignored.
	 */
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
		
		startActivityForResult(intent, 1);
	}
	
	
	
	/**
	 * Builds a navigation URI from the task or from the device location and starts ACTION_VIEW.
	 * Any exception, including no app to handle the URI, leads to the install prompt. Modes
	 * without a case keep an empty URI.
	 */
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
				// Locale.US keeps a decimal point in %f. Latitude 32.1 and longitude 34.8 give
				// ll=32.100000,34.800000 even under a comma-decimal locale.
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
	
	/**
	 * OK opens the store page of the navigation app through a market: URI; Cancel just closes the
	 * dialog.
	 */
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
	
	/**
	 * Same layout as the navigation prompt, with a message line and the messaging app's store page
	 * behind OK.
	 */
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
	
	/**
	 * Resets the shared XPath state, then stores the chosen caption as the XPath at position 1. It
	 * opens either a command list or a nested TableActivity in TaskAdditionalInfo mode, and the
	 * back key in that screen lowers the position again. needToDisplayCommandsList is evaluated
	 * before the new path is stored.
	 */
	private void showTaskAdditionalInfo(String xmlXPath)
	{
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
	
	/**
	 * The last gate before sendTaskToServer. With CheckPermission2(256) a location is mandatory:
	 * disabled location offers the settings screen, and a missing fix blocks the send. Otherwise
	 * CheckPermission2(16777216) turns a missing location into a yes/no warning. In the remaining
	 * case SendTaskWarn decides whether the user must confirm first.
	 */
	private void checkLocationRequirementsAndSend()
	{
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
			if(AppConfiguration.SendTaskWarn)
				showAreYouSureYouWantToSendTheReportAlertDialog();
			else
				sendTaskToServer();		
		}
	}
	
	/**
	 * Information only; OK closes the dialog without sending. The flag picks the
	 * task-has-no-location or the device-has-no-location message.
	 */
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
	
	/**
	 * Yes opens the system location settings without sending, so the user must choose the command
	 * again afterwards. No explains that the entry cannot be sent.
	 */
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
	
	/**
	 * Yes sends the entry and No drops it; TaskToReport keeps its values either way.
	 */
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
	
	/**
	 * Yes sends without location data. This path skips the SendTaskWarn confirmation.
	 */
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
	
	/**
	 * Blocking version with only an OK button, so the entry is not sent. The format receives the
	 * radius first and the distance second.
	 */
	private void showDistanceAlertDialog(double validLocationRadius, double distance)
	{
		AlertDialog alertDialog = new AlertDialog.Builder(this).create();
		
		alertDialog.setTitle(R.string.Attention);
		alertDialog.setMessage(String.format(getString(R.string.MaximalRadiusIsXAndYourDistanceIsY), validLocationRadius, distance));
		if(Utils.isXLargeScreen())
			alertDialog.setIcon(R.drawable.info_32);
		else
			alertDialog.setIcon(R.drawable.info);	
		
		alertDialog.setButton(getString(R.string.OK), new DialogInterface.OnClickListener() 
		{
			public void onClick(DialogInterface dialog, int which) 
			{
				return;
			}
		});
		
		alertDialog.show();
	}
	
	/**
	 * Non-blocking version: Cancel drops the entry and the second button sends it.
	 */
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
		
		alertDialog.setButton2(getString(R.string.Send), new DialogInterface.OnClickListener() 
		{
			public void onClick(DialogInterface dialog, int which) 
			{
				// Goes through checkLocationRequirementsAndSend rather than sendTaskToServer, so
				// the location permission rules and SendTaskWarn still apply, but the radius is
				// not tested again.
				checkLocationRequirementsAndSend();
			}
		});
		
		alertDialog.show();
	}
	
	/**
	 * Information only; no entry is sent and the screen stays open.
	 */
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
	 * Sends an accept or reject report with the bid guid wrapped in a BidGuid element, for example
	 * <BidGuid>b1</BidGuid>, directly through SendReport. Bids have no outbox path.
	 * updateUIAfterBidRequest then finishes the screen.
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
								
				m_Handler.post(m_UpdateUIAfterBidRequest);
			}
		};
		
		thread.start();
		
		m_ProgressDialog = ProgressDialog.show(this, getResources().getString(R.string.PleaseWait), getResources().getString(R.string.SendingData), true);
	}

	/**
	 * Starts an external activity by explicit component, with the task's fields as extras: Data1
	 * to Data30, phones, contact and time windows. Four more keys repeat the values already sent
	 * as Data5, Data4, Data1 and Data3. The result comes back under request code 6 and is ignored.
	 */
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
		
		I.putExtra( "BuyDate", AppConfiguration.SelectedTask.getData5() );
		I.putExtra( "SerialNumber", AppConfiguration.SelectedTask.getData4() );
		I.putExtra( "KodDegemFamily", AppConfiguration.SelectedTask.getData1() );
		I.putExtra( "KodDegem", AppConfiguration.SelectedTask.getData3() );
		
		startActivityForResult( I,  6 );
	}
	
	
	/**
	 * Looks up the task's customer POI by guid or customer number on a worker thread and stores it
	 * in SelectedPOI before posting. The new screen reads that global, so the lookup must finish
	 * before it opens.
	 */
	@SuppressWarnings("deprecation")
	private void showCustomerDetails()
	{
		m_ProcessThread = new Thread() {
			public void run() {
				AppConfiguration.SelectedPOI = AppConfiguration.DB.getPoiByGuidOrCustomerNum(AppConfiguration.SelectedTask.getCustomerPoiGuid());
				
				// operation is done, update the UI
				m_Handler.post(m_UpdateUICustomerDetails);
			}
		};
		m_ProcessThread.start();
		
		m_ProgressDialog = ProgressDialog.show(this,
				getResources().getString(R.string.PleaseWait),
				getResources().getString(R.string.LoadingData),
				true);
	}
	
	/**
	 * Loads the task's work order by id and, when its type is found, copies the type name onto it
	 * so the WorkOrder screen can show a Type row. SelectedWorkOrder is replaced even when the
	 * lookup returns null.
	 */
	@SuppressWarnings("deprecation")
	private void showWorkOrder()
	{
		m_ProcessThread = new Thread() {
			public void run() {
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
	
	/**
	 * The caller sets SelectedWorkOrder first. The new screen reads it in its WorkOrder branch.
	 */
	private void showWorkOrderForBid()
	{
		if (AppConfiguration.SelectedWorkOrder != null)
		{
			Intent intent = new Intent(this, TableActivity.class);
			intent.putExtra("ObjectType", "WorkOrder");
			startActivity(intent);
		}
	}
	
	/**
	 * Relies on the row's click listener having set SelectedTask. The new screen shows the task in
	 * TaskForWorkOrder mode, which gets no options menu items.
	 */
	private void showTaskForWorkOrderForBid()
	{
		Intent intent = new Intent(this, TableActivity.class);
		intent.putExtra("ObjectType", "TaskForWorkOrder");
		startActivity(intent);
	}
	
	/**
	 * Builds the entry body from TaskToReport, for example
	 * <TaskNum>12</TaskNum><TaskGuid>g</TaskGuid><TemplateGUID></TemplateGUID><Info></Info>. A
	 * null number or guid is appended as "null".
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
	 * Runs on the UI thread after a task entry or reassignment. On success it maps the entry type
	 * to the new local status, updates the icon, and drops the task from Tasks when
	 * DisplayInMobileRules says Hide or Remove. On protocol 18 and above it also persists the
	 * status, then finishes. On failure the screen stays open with an error dialog.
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
					// On protocol 13 and above End means Suspended. Older protocols have no
					// suspended step here, so the task stays InProgress.
					if (AppConfiguration.ServerProtocol >= 13)
						status = Task.eTaskStatus.Suspended;
					else
						status = Task.eTaskStatus.InProgress;
					break;
				case EndAndCloseTask:
				case CloseTask:
					status = Task.eTaskStatus.Closed;
					// Newer protocols persist the status further down instead of recording the
					// task as completed and removing it from the parser's list.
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
				case ReassignTask:
					// Reassignment keeps the current status, so only the icon and the display
					// rules are applied again.
					status = AppConfiguration.SelectedTask.getStatus();
					break;
				// Entry types without a case, such as RescheduleTaskRequest, leave the status at
				// None.
				default:
					break;
			}
			

			AppConfiguration.SelectedTask.setStatus(status);
			AppConfiguration.SelectedTask.setIcon(AppConfiguration.SelectedTask.getBitmapAccordingToStatus(status));
		
			// status might change and therefore task needs to be removed from the task list
			AppConfiguration.eDisplayInMobile DisplayMode = AppConfiguration.DisplayInMobileRules.get(status);
			// A status with no rule gives null and keeps the task in the list. Hide and Remove
			// both remove it from AppConfiguration.Tasks.
			if (DisplayMode == AppConfiguration.eDisplayInMobile.Hide || DisplayMode == AppConfiguration.eDisplayInMobile.Remove)
			{
				AppConfiguration.Tasks.remove(AppConfiguration.SelectedTask);
			}
			
			if (AppConfiguration.ServerProtocol >= 18 )
			{
				AppConfiguration.DB.updateTaskStatusRow( AppConfiguration.SelectedTask.getTaskGuid(),
				AppConfiguration.SelectedTask.getTaskStatusAsInt() );
			}
				
			showSuccessfullySentDialog();
		}
		else
		{
			showConnectionFailedDialog();
		}
	}
	
	/**
	 * Opens CustomerDetails, which reads SelectedPOI. A null lookup shows the no-customers dialog
	 * instead.
	 */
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
	
	/**
	 * On success the bid becomes Pending locally and in the database, which can hide Accept on
	 * other bids. The screen finishes with RESULT_OK whether or not the request succeeded.
	 */
	private void updateUIAfterBidRequest()
	{
		m_ProgressDialog.dismiss();
		if (isSuccessfullySent)
		{
			AppConfiguration.SelectedBid.setStatusToPending();
			AppConfiguration.DB.updateBidStatusRow(AppConfiguration.SelectedBid.getGuid(), AppConfiguration.SelectedBid.getStatusAsInt() );
		}
						
		// finish this activity and return to the parent activity
		setResult(RESULT_OK);
		finish();
	}
	
	/**
	 * The keep-screen-on flag set by downloadCatalogItems is cleared first, so it is cleared after
	 * a failure as well.
	 */
	private void updateUIAfterDownloadCatalog()
	{
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON );
		m_ProgressDialog.dismiss();
		if (!isSuccessfullySent)
		{
			showConnectionFailedDialog();
			return;
		}
		Toast.makeText(TableActivity.this,
					R.string.SuccessfullyRefreshed,
					Toast.LENGTH_LONG).show();
	}
	
	/**
	 * Shows a toast whose text depends on IsOfflineMode. It then finishes with RESULT_OK and
	 * NeedToRemoveSelectedTask set to true for the caller.
	 */
	private void showSuccessfullySentDialog()
	{
		m_IsSuccessfullySentDialogDisplayed = true;

		Toast.makeText(TableActivity.this,
		(AppConfiguration.IsOfflineMode ? R.string.EntryWillBeSentLater : R.string.EntryWillBeSentSoon),
		Toast.LENGTH_LONG).show();
			
		// finish this activity and return to the parent activity
		Intent intent = new Intent();
		intent.putExtra("NeedToRemoveSelectedTask",true);
		setResult(RESULT_OK, intent);
		finish();
	}
	
	/**
	 * Title-only alert. OK just closes it and the screen stays open, so the user can try again.
	 */
	private void showConnectionFailedDialog()
	{
		AlertDialog alert = new AlertDialog.Builder(TableActivity.this).create();
		alert.setTitle(getString(R.string.ConnectionFailed));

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
	
	/**
	 * Same form as the other failure alerts, except that it always uses the 64 px icon.
	 */
	private void showCallFailedDialog()
	{
		AlertDialog alert = new AlertDialog.Builder(TableActivity.this).create();
		alert.setTitle(getString(R.string.CallFailed));

		alert.setIcon(R.drawable.close_64);

		alert.setButton(getString(R.string.OK), 
		new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			}
		});

		alert.show();
	}

    // Build the table layout according to the correct object type
    private void buildTableParameters(final boolean aCheckAutoItem)
    {
        // Every row is cleared first, so this method can run again after edits, deletions or child
        // screens. aCheckAutoItem matters only for the selected-items modes: when it is true and
        // the list is empty, the screen finishes with RESULT_OK instead of showing the no-items
        // row.
        final TableLayout tl = (TableLayout) findViewById( R.id.tableLayout);
        tl.removeAllViews();

        Resources aRes = getResources();

        // Depending on the type build the correct list of zStrings in the table
        switch ( m_ObjectType )  {

        // Employee and vehicle devices each get their own title and rows. A device attached to
        // anything else gets neither a title change nor any rows.
        case MD:
        {
            final MobileDevice md = AppConfiguration.SelectedMD;
            if ( md.getAttachedObject() instanceof Employee )
            {
                setTitle(R.string.EmployeeInformation);
                if ( md.getDisplayText() != null && md.getDisplayText().length() > 0 )
                    buildRowParameters( aRes.getString( R.string.EmployeeName ), md.getDisplayText(), null, false, false );

                if ( md.getLastAddress() != null && md.getLastAddress().length() > 0 )
                    buildRowParameters( aRes.getString( R.string.Location ), md.getLastAddress(), null, false, false );

                if ( md.getLastPositionTimeStampFromEpochString() != null && md.getLastPositionTimeStampFromEpochString().length() > 0 )
                    buildRowParameters( aRes.getString( R.string.Date ), md.getLastPositionTimeStampFromEpochString(), null, false, false );

                if ( md.getMobileNumber() != null && md.getMobileNumber().length() > 0 )
                    buildRowParameters( aRes.getString( R.string.Phone ), md.getMobileNumber(), null, false, false );
            }
            else  if ( md.getAttachedObject() instanceof Vehicle )
            {
                setTitle(R.string.VehicleInformation);
                if ( md.getDisplayText() != null && md.getDisplayText().length() > 0 )
                    buildRowParameters( aRes.getString( R.string.VIN ), md.getDisplayText(), null, false, false );

                final Vehicle v = (Vehicle) md.getAttachedObject();
                // The odometer row is always added, even when its value is 0.
                buildRowParameters( aRes.getString( R.string.Odometer ), String.valueOf( v.getOdometer() ), null, false, false );

                if ( md.getLastAddress() != null && md.getLastAddress().length() > 0 )
                    buildRowParameters( aRes.getString( R.string.Location ), md.getLastAddress(), null, false, false );

                if ( md.getLastPositionTimeStampFromEpochString() != null && md.getLastPositionTimeStampFromEpochString().length() > 0 )
                    buildRowParameters( aRes.getString( R.string.Date ), md.getLastPositionTimeStampFromEpochString(), null, false, false );

                if ( md.getMobileNumber() != null && md.getMobileNumber().length() > 0 )
                    buildRowParameters( aRes.getString( R.string.Phone ), md.getMobileNumber(), null, false, false );
            }
        }
            break;

        case Tasks:
        case TasksOthers:
        case TasksUnassigned:
        case TaskForWorkOrder:
        {
            // The four task modes share this view. Rows follow the order of
            // TaskInfoDisplayArrayList, so the configuration decides which fields appear and in
            // what order.
            setTitle( R.string.TaskInformation );
            final Task t = AppConfiguration.SelectedTask;

            // Task info items according to the configured display tokens
            for ( int i=0; i < AppConfiguration.TaskInfoDisplayArrayList.size(); ++i ) {
                addTaskInfoItemAccordingToToken( AppConfiguration.TaskInfoDisplayArrayList.get(i), t );
            }


            // Add distance only when it has a known value different than 0
            if ( t.getDistance() != Double.MAX_VALUE && t.getDistance() != 0 )
            {
                // Double.MAX_VALUE marks an unknown distance. A known 3.456 prints as 3.46 Km with
                // %1$.2f under the default locale.
                buildRowParameters( aRes.getString( R.string.Distance ), String.format( "%1$.2f Km", t.getDistance() ), null, false, false );
            }
        }
            break;

        case CatalogItemsTasks:
        case CatalogItemsOrders:
        case Catalog:
        {
            // Rows in the browse lists cannot be long-pressed. A tap opens AddCatalogItemActivity
            // instead.
            unregisterForContextMenu( tl );
            String catalogItemsString = getString( R.string.CatalogItems );
            catalogItemsString = ( m_CategoryName != null ) ? (catalogItemsString + m_CategoryName) : catalogItemsString;
            setTitle( catalogItemsString );
            final ArrayList<ICatalogCategoryItem> catalogItemsList = ObjectsParser.getCatalogCategoriesItems();
            if ( !catalogItemsList.isEmpty() ) {
                for ( int i = 0; i < catalogItemsList.size(); ++i ) {
                    // Every entry is cast to CatalogItem, so the parser's list must hold items
                    // here and not categories, or the cast throws.
                    final CatalogItem catalogItem = (CatalogItem) catalogItemsList.get( i );
                    buildRowParameters( catalogItem, i, false );
                }
            }
            else
            {
                buildRowParameters( getString( R.string.no_items_to_display ), Color.RED );
            }
        }
            break;

        case SelectedCatalogItemsTasks:
        case SelectedCatalogItemsOrders:
        {
            // A long press on a row opens the delete and edit context menu that buildRowParameters
            // attaches to it.
            registerForContextMenu( tl );

            if ( m_ObjectType.equals( eObjectType.SelectedCatalogItemsTasks) ) {
                // Points at the report's own list, so later edits and deletions change what will
                // be sent.
                m_CurrSelectedCatalogItems = TaskToReport.CatalogItems;
                final String selectedCatalogItems = getString( R.string.SelectedCatalogItems );
                setTitle( selectedCatalogItems + " - " + TaskToReport.TaskNum );
            }
            else {
                m_CurrSelectedCatalogItems = OrderToReport.CatalogItems;
                setTitle( R.string.SelectedCatalogItems );
            }

            if ( !m_CurrSelectedCatalogItems.isEmpty() )
            {
                // Example: billable items of 10.0 and 5.5 plus a non-billable 3.0 give a total of
                // 15.5.
                m_TotalPrice = 0;
                // Show only those items that were selected
                for ( int i=0; i < m_CurrSelectedCatalogItems.size(); ++i )
                {
                    final CatalogItemToSend cse = (CatalogItemToSend) m_CurrSelectedCatalogItems.get( i );
                    buildRowParameters(cse, i, true);
                    if ( cse.getIsBillable() == true )
                        m_TotalPrice = m_TotalPrice + ( cse.getNetoPriceIncludingQuantity() );
                }

                // The total row is shown only when prices, not quantities, are displayed
                if ( AppConfiguration.ShowCatalogItemQuantityInsteadOfPrice == false )
                    buildTotalRowParameters();
            }
            else
            {
                // After a child screen returns under request codes 4 or 5, an empty list finishes
                // this screen with RESULT_OK rather than showing an empty table.
                if ( aCheckAutoItem == true ) {
                    setResult(Activity.RESULT_OK);
                    finish();
                }
                else
                {
                    buildRowParameters( getString( R.string.no_items_to_display ), Color.RED );
                }
            }
        }
            break;

        case CustomerDetails:
        {
            // SelectedPOI must be set, and every path that opens CustomerDetails assigns it first.
            // A null value would fail at getName.
            m_CurrPoi = AppConfiguration.SelectedPOI;
            setTitle( m_CurrPoi.getName() );

            if ( m_CurrPoi.getCustomerNum() != null && m_CurrPoi.getCustomerNum().length() > 0 )
                buildRowParameters( aRes.getString( R.string.Code ), m_CurrPoi.getCustomerNum(), null, false, false );

            if ( m_CurrPoi.getCityName() != null && m_CurrPoi.getCityName().length() > 0 )
                buildRowParameters( aRes.getString( R.string.City ), m_CurrPoi.getCityName(), null, false, false );

            if ( m_CurrPoi.getStreet() != null && m_CurrPoi.getStreet().length() > 0 )
                buildRowParameters( aRes.getString( R.string.Street ), m_CurrPoi.getStreet(), null, false, false );

            if ( m_CurrPoi.getHouseNumber() != null && m_CurrPoi.getHouseNumber().length() > 0 )
                buildRowParameters( aRes.getString( R.string.HouseNumber ), m_CurrPoi.getHouseNumber(), null, false, false );

            // Phone rows also get the SMS and call action row beneath them.
            if ( m_CurrPoi.getTel1() != null && m_CurrPoi.getTel1().length() > 0 )
                buildRowParameters( aRes.getString( R.string.Tel1 ), m_CurrPoi.getTel1(), null, false, true);

            if ( m_CurrPoi.getTel2() != null && m_CurrPoi.getTel2().length() > 0 )
                buildRowParameters( aRes.getString( R.string.Tel2 ), m_CurrPoi.getTel2(), null, false, true);

            if ( m_CurrPoi.getFax() != null && m_CurrPoi.getFax().length() > 0 )
                buildRowParameters( aRes.getString( R.string.Fax ), m_CurrPoi.getFax(), null, false, false );

            // Custom data fields use the configured labels and are linkified, so links and numbers
            // in them become clickable.
            if ( m_CurrPoi.getData1() != null && m_CurrPoi.getData1().length() > 0 )
                buildRowParameters(AppConfiguration.PoiUserData1Label, m_CurrPoi.getData1(), null, true, false);

            if ( m_CurrPoi.getData2() != null && m_CurrPoi.getData2().length() > 0 )
                buildRowParameters(AppConfiguration.PoiUserData2Label, m_CurrPoi.getData2(), null, true, false);

            if ( m_CurrPoi.getData3() != null && m_CurrPoi.getData3().length() > 0 )
                buildRowParameters(AppConfiguration.PoiUserData3Label, m_CurrPoi.getData3(), null, true, false);

            if ( m_CurrPoi.getData4() != null && m_CurrPoi.getData4().length() > 0 )
                buildRowParameters(AppConfiguration.PoiUserData4Label, m_CurrPoi.getData4(), null, true, false);

            if ( m_CurrPoi.getData5() != null && m_CurrPoi.getData5().length() > 0 )
                buildRowParameters(AppConfiguration.PoiUserData5Label, m_CurrPoi.getData5(), null, true, false);

            if ( m_CurrPoi.getData6() != null && m_CurrPoi.getData6().length() > 0 )
                buildRowParameters(AppConfiguration.PoiUserData6Label, m_CurrPoi.getData6(), null, true, false);

            if ( m_CurrPoi.getData7() != null && m_CurrPoi.getData7().length() > 0 )
                buildRowParameters(AppConfiguration.PoiUserData7Label, m_CurrPoi.getData7(), null, true, false);

            if ( m_CurrPoi.getData8() != null && m_CurrPoi.getData8().length() > 0 )
                buildRowParameters(AppConfiguration.PoiUserData8Label, m_CurrPoi.getData8(), null, true, false);

            if ( m_CurrPoi.getData9() != null && m_CurrPoi.getData9().length() > 0 )
                buildRowParameters(AppConfiguration.PoiUserData9Label, m_CurrPoi.getData9(), null, true, false);

            if ( m_CurrPoi.getData10() != null && m_CurrPoi.getData10().length() > 0 )
                buildRowParameters(AppConfiguration.PoiUserData10Label, m_CurrPoi.getData10(), null, true, false);

            if ( m_CurrPoi.getData11() != null && m_CurrPoi.getData11().length() > 0 )
                buildRowParameters(AppConfiguration.PoiUserData11Label, m_CurrPoi.getData11(), null, true, false);

            if ( m_CurrPoi.getData12() != null && m_CurrPoi.getData12().length() > 0 )
                buildRowParameters(AppConfiguration.PoiUserData12Label, m_CurrPoi.getData12(), null, true, false);

            if ( m_CurrPoi.getData13() != null && m_CurrPoi.getData13().length() > 0 )
                buildRowParameters(AppConfiguration.PoiUserData13Label, m_CurrPoi.getData13(), null, true, false);

            if ( m_CurrPoi.getData14() != null && m_CurrPoi.getData14().length() > 0 )
                buildRowParameters(AppConfiguration.PoiUserData14Label, m_CurrPoi.getData14(), null, true, false);

            if ( m_CurrPoi.getData15() != null && m_CurrPoi.getData15().length() > 0 )
                buildRowParameters(AppConfiguration.PoiUserData15Label, m_CurrPoi.getData15(), null, true, false);

            if ( m_CurrPoi.getData16() != null && m_CurrPoi.getData16().length() > 0 )
                buildRowParameters(AppConfiguration.PoiUserData16Label, m_CurrPoi.getData16(), null, true, false);

            if ( m_CurrPoi.getData17() != null && m_CurrPoi.getData17().length() > 0 )
                buildRowParameters(AppConfiguration.PoiUserData17Label, m_CurrPoi.getData17(), null, true, false);

            if ( m_CurrPoi.getData18() != null && m_CurrPoi.getData18().length() > 0 )
                buildRowParameters(AppConfiguration.PoiUserData18Label, m_CurrPoi.getData18(), null, true, false);

            if ( m_CurrPoi.getData19() != null && m_CurrPoi.getData19().length() > 0 )
                buildRowParameters(AppConfiguration.PoiUserData19Label, m_CurrPoi.getData19(), null, true, false);

            if ( m_CurrPoi.getData20() != null && m_CurrPoi.getData20().length() > 0 )
                buildRowParameters(AppConfiguration.PoiUserData20Label, m_CurrPoi.getData20(), null, true, false);

            if ( m_CurrPoi.getData21() != null && m_CurrPoi.getData21().length() > 0 )
                buildRowParameters(AppConfiguration.PoiUserData21Label, m_CurrPoi.getData21(), null, true, false);

            if ( m_CurrPoi.getData22() != null && m_CurrPoi.getData22().length() > 0 )
                buildRowParameters(AppConfiguration.PoiUserData22Label, m_CurrPoi.getData22(), null, true, false);

            if ( m_CurrPoi.getData23() != null && m_CurrPoi.getData23().length() > 0 )
                buildRowParameters(AppConfiguration.PoiUserData23Label, m_CurrPoi.getData23(), null, true, false);

            if ( m_CurrPoi.getData24() != null && m_CurrPoi.getData24().length() > 0 )
                buildRowParameters(AppConfiguration.PoiUserData24Label, m_CurrPoi.getData24(), null, true, false);

            if ( m_CurrPoi.getData25() != null && m_CurrPoi.getData25().length() > 0 )
                buildRowParameters( AppConfiguration.PoiUserData25Label,m_CurrPoi.getData25(), null, true, false);

            if ( m_CurrPoi.getData26() != null && m_CurrPoi.getData26().length() > 0 )
                buildRowParameters( AppConfiguration.PoiUserData26Label,m_CurrPoi.getData26(), null, true, false);

            if ( m_CurrPoi.getData27() != null && m_CurrPoi.getData27().length() > 0 )
                buildRowParameters( AppConfiguration.PoiUserData27Label,m_CurrPoi.getData27(), null, true, false);

            if ( m_CurrPoi.getData28() != null && m_CurrPoi.getData28().length() > 0 )
                buildRowParameters( AppConfiguration.PoiUserData28Label,m_CurrPoi.getData28(), null, true, false);

            if ( m_CurrPoi.getData29() != null && m_CurrPoi.getData29().length() > 0 )
                buildRowParameters( AppConfiguration.PoiUserData29Label,m_CurrPoi.getData29(), null, true, false);

            if ( m_CurrPoi.getData30() != null && m_CurrPoi.getData30().length() > 0 )
                buildRowParameters( AppConfiguration.PoiUserData30Label,m_CurrPoi.getData30(), null, true, false);

            if ( m_CurrPoi.getEmail() != null && m_CurrPoi.getEmail().length() > 0 )
                buildRowParameters( aRes.getString( R.string.EMail ), m_CurrPoi.getEmail(), null, false, false );
        }
            break;

        case WorkOrder:
        {
            m_CurrWorkOrder = AppConfiguration.SelectedWorkOrder;
            setTitle( aRes.getString( R.string.WorkOrderInfo ) );

            // Number and description are always shown. The "" + prefix turns a null description
            // into the text null.
            buildRowParameters( aRes.getString( R.string.Number ), "" + m_CurrWorkOrder.getNumber(), null, false, false );
            buildRowParameters( aRes.getString( R.string.Name ), "" + m_CurrWorkOrder.getDescription(), null, false, false );

            if ( m_CurrWorkOrder.getTypeName() != null && m_CurrWorkOrder.getTypeName().length() > 0 )
                buildRowParameters( aRes.getString( R.string.Type ), m_CurrWorkOrder.getTypeName(), null, false, false );

            // A work order customer that is a known POI opens its details when clicked
            if ( m_CurrWorkOrder.m_POI != null )
            {
                final View.OnClickListener ocl = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showWorkOrderPOI( m_CurrWorkOrder.m_POI );
                    }
                };
                // The customer row needs a non-empty POI name. A POI with an empty name produces
                // no customer row, and the plain customer name is not used in that case.
                if ( m_CurrWorkOrder.m_POI != null && m_CurrWorkOrder.m_POI.getName().length() > 0 )
                    buildRowParameters( aRes.getString( R.string.CustomerName ), m_CurrWorkOrder.m_POI.getName(), ocl, false, false );
            }
            else if ( m_CurrWorkOrder.getCustomerName() != null && m_CurrWorkOrder.getCustomerName().length() > 0 )
                buildRowParameters( aRes.getString( R.string.CustomerName ), m_CurrWorkOrder.getCustomerName(), null, false, false );

            if ( m_CurrWorkOrder.getAddress() != null && m_CurrWorkOrder.getAddress().length() > 0 )
                buildRowParameters( aRes.getString( R.string.Address ), m_CurrWorkOrder.getAddress(), null, false, false );

            if ( m_CurrWorkOrder.getStartDate() != null && m_CurrWorkOrder.getStartDate().length() > 0 )
                buildRowParameters( aRes.getString( R.string.StartDate ), m_CurrWorkOrder.getStartDate(), null, false, false );

            if ( m_CurrWorkOrder.getDueDate() != null && m_CurrWorkOrder.getDueDate().length() > 0 )
                buildRowParameters( aRes.getString( R.string.DueDate ), m_CurrWorkOrder.getDueDate(), null, false, false );

            if ( m_CurrWorkOrder.getEmployeeName() != null && m_CurrWorkOrder.getEmployeeName().length() > 0 )
                buildRowParameters( aRes.getString( R.string.EmployeeName ), m_CurrWorkOrder.getEmployeeName(), null, false, false );

            if ( m_CurrWorkOrder.getNotes() != null && m_CurrWorkOrder.getNotes().length() > 0 )
                buildRowParameters( aRes.getString( R.string.Notes ), m_CurrWorkOrder.getNotes(), null, false, false );

            if ( m_CurrWorkOrder.getData1() != null && m_CurrWorkOrder.getData1().length() > 0 )
                buildRowParameters(AppConfiguration.WorkOrderUserData1Label, m_CurrWorkOrder.getData1(), null, true, false);

            if ( m_CurrWorkOrder.getData2() != null && m_CurrWorkOrder.getData2().length() > 0 )
                buildRowParameters(AppConfiguration.WorkOrderUserData2Label, m_CurrWorkOrder.getData2(), null, true, false);

            if ( m_CurrWorkOrder.getData3() != null && m_CurrWorkOrder.getData3().length() > 0 )
                buildRowParameters(AppConfiguration.WorkOrderUserData3Label, m_CurrWorkOrder.getData3(), null, true, false);

            if ( m_CurrWorkOrder.getData4() != null && m_CurrWorkOrder.getData4().length() > 0 )
                buildRowParameters(AppConfiguration.WorkOrderUserData4Label, m_CurrWorkOrder.getData4(), null, true, false);

            if ( m_CurrWorkOrder.getData5() != null && m_CurrWorkOrder.getData5().length() > 0 )
                buildRowParameters(AppConfiguration.WorkOrderUserData5Label, m_CurrWorkOrder.getData5(), null, true, false);

            if ( m_CurrWorkOrder.getData6() != null && m_CurrWorkOrder.getData6().length() > 0 )
                buildRowParameters(AppConfiguration.WorkOrderUserData6Label, m_CurrWorkOrder.getData6(), null, true, false);

            if ( m_CurrWorkOrder.getData7() != null && m_CurrWorkOrder.getData7().length() > 0 )
                buildRowParameters(AppConfiguration.WorkOrderUserData7Label, m_CurrWorkOrder.getData7(), null, true, false);

            if ( m_CurrWorkOrder.getData8() != null && m_CurrWorkOrder.getData8().length() > 0 )
                buildRowParameters(AppConfiguration.WorkOrderUserData8Label, m_CurrWorkOrder.getData8(), null, true, false);

            if ( m_CurrWorkOrder.getData9() != null && m_CurrWorkOrder.getData9().length() > 0 )
                buildRowParameters(AppConfiguration.WorkOrderUserData9Label, m_CurrWorkOrder.getData9(), null, true, false);

            if ( m_CurrWorkOrder.getData10() != null && m_CurrWorkOrder.getData10().length() > 0 )
                buildRowParameters(AppConfiguration.WorkOrderUserData10Label, m_CurrWorkOrder.getData10(), null, true, false);

            if ( m_CurrWorkOrder.getData11() != null && m_CurrWorkOrder.getData11().length() > 0 )
                buildRowParameters(AppConfiguration.WorkOrderUserData11Label, m_CurrWorkOrder.getData11(), null, true, false);

            if ( m_CurrWorkOrder.getData12() != null && m_CurrWorkOrder.getData12().length() > 0 )
                buildRowParameters(AppConfiguration.WorkOrderUserData12Label, m_CurrWorkOrder.getData12(), null, true, false);

            if ( m_CurrWorkOrder.getData13() != null && m_CurrWorkOrder.getData13().length() > 0 )
                buildRowParameters(AppConfiguration.WorkOrderUserData13Label, m_CurrWorkOrder.getData13(), null, true, false);

            if ( m_CurrWorkOrder.getData14() != null && m_CurrWorkOrder.getData14().length() > 0 )
                buildRowParameters(AppConfiguration.WorkOrderUserData14Label, m_CurrWorkOrder.getData14(), null, true, false);

            if ( m_CurrWorkOrder.getData15() != null && m_CurrWorkOrder.getData15().length() > 0 )
                buildRowParameters(AppConfiguration.WorkOrderUserData15Label, m_CurrWorkOrder.getData15(), null, true, false);

            if ( m_CurrWorkOrder.getData16() != null && m_CurrWorkOrder.getData16().length() > 0 )
                buildRowParameters(AppConfiguration.WorkOrderUserData16Label, m_CurrWorkOrder.getData16(), null, true, false);

            if ( m_CurrWorkOrder.getData17() != null && m_CurrWorkOrder.getData17().length() > 0 )
                buildRowParameters(AppConfiguration.WorkOrderUserData17Label, m_CurrWorkOrder.getData17(), null, true, false);

            if ( m_CurrWorkOrder.getData18() != null && m_CurrWorkOrder.getData18().length() > 0 )
                buildRowParameters(AppConfiguration.WorkOrderUserData18Label, m_CurrWorkOrder.getData18(), null, true, false);

            if ( m_CurrWorkOrder.getData19() != null && m_CurrWorkOrder.getData19().length() > 0 )
                buildRowParameters(AppConfiguration.WorkOrderUserData19Label, m_CurrWorkOrder.getData19(), null, true, false);

            if ( m_CurrWorkOrder.getData20() != null && m_CurrWorkOrder.getData20().length() > 0 )
                buildRowParameters(AppConfiguration.WorkOrderUserData20Label, m_CurrWorkOrder.getData20(), null, true, false);

            // Tasks of the work order, each one opens its task when clicked
            if ( m_CurrWorkOrder.getTasks() != null && m_CurrWorkOrder.getTasks().size() > 0 )
            {
                // Header row with an empty value. buildRowParameters paints its label green
                // because the value is empty.
                buildRowParameters( getString( R.string.Tasks ), "", null, false, false );
                for ( final Task currTask : m_CurrWorkOrder.getTasks() )
                {
                    // Each listener captures its own task, so tapping a row selects that task
                    // before opening it.
                    final View.OnClickListener ocl = new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            AppConfiguration.SelectedTask = currTask;
                            showTaskForWorkOrderForBid();
                        }
                    };
                    // The task number is the label and the task name is the underlined, clickable
                    // value.
                    buildRowParameters( currTask.getGUID(), currTask.getName(), ocl, false, false );
                }
            }
        }
            break;

        case BidInfo:
        {
            // Set before the token loop because addBidInfoItemAccordingToToken reads m_CurrBid for
            // the related-object tokens.
            m_CurrBid = AppConfiguration.SelectedBid;
            setTitle( getString( R.string.BidInfo ) );
            final Bid b = AppConfiguration.SelectedBid;

            // Bid info items according to the configured display tokens
            for ( int i=0; i < AppConfiguration.BidInfoDisplayArrayList.size(); ++i ) {
                addBidInfoItemAccordingToToken( AppConfiguration.BidInfoDisplayArrayList.get(i), b );
            }
        }
            break;

        case TaskAdditionalInfo:
        {
            // Shows every additional-info collection whose name equals the stored XPath; duplicate
            // names each add their own rows. With no match the table stays empty and the title is
            // left unchanged.
            for ( int i=0; i<AppConfiguration.SelectedTask.getVecAdditionalInfoXML().size(); ++i )
            {
                final NameValueCollection nvc = (NameValueCollection) AppConfiguration.SelectedTask.getVecAdditionalInfoXML().get( i );
                if ( nvc.getName().equals( AppConfiguration.AdditionalInfoXMLXPath ) )
                {
                    setTitle( m_CommandTitle );
                    for ( int j=0; j<nvc.Size(); ++j )
                    {
                        final KeyValuePair kvp = (KeyValuePair) nvc.Item( j );
                        final String aKey = new String( kvp.Key() );
                        final String aValue = new String( kvp.Value() );
                        // Values are linkified, so URLs, phone numbers and e-mail addresses become
                        // tappable.
                        buildRowParameters( aKey,aValue, null, true, false);
                    }
                }
            }
        }
            break;

		case GPSData:
        {
            // Fix
            setTitle( R.string.GPSData );
            // All values come from LocationMngr as strings and are read once. The rows do not
            // refresh while the screen is open.
            final String fix = LocationMngr.getProvider();
            buildRowParameters( aRes.getString(R.string.Fix), fix, null, false, false );

            // Latitude
            final String latitude = LocationMngr.getLatitude();
            buildRowParameters( aRes.getString(R.string.Lat), latitude, null, false, false );

            // Longitude
            final String longitude = LocationMngr.getLongitude();
            buildRowParameters(aRes.getString(R.string.Lon), longitude, null, false, false);

            // Speed
            final String speed = LocationMngr.getSpeed();
            buildRowParameters( aRes.getString(R.string.Speed), speed, null, false, false );

            // Heading
            final String heading = LocationMngr.getHeading();
            buildRowParameters( aRes.getString(R.string.Heading), heading, null, false, false );

            // Time
            final String currentMsTime = LocationMngr.getTimeStamp();
            // The timestamp string is parsed as epoch milliseconds. A non-numeric value throws
            // NumberFormatException here.
            final String currentTime = Utils.ConvertDateToString( new Date( Long.parseLong( currentMsTime ) ) );
            buildRowParameters( aRes.getString(R.string.Time), currentTime, null, false, false );
        }
		    break;

        default:
            break;
        }
    }

	/**
	 * Makes the POI the global selection, then opens a CustomerDetails screen that reads it.
	 */
	private void showWorkOrderPOI(POI poi)
	{
		AppConfiguration.SelectedPOI = poi;

		Intent menuIntent = new Intent(this, TableActivity.class);
		menuIntent.putExtra("ObjectType", "CustomerDetails");
		startActivity(menuIntent);
	}

	/**
	 * Appends a green total row with cells split 20, 25 and 55 percent like the item rows,
	 * mirrored in RTL, with an empty cell over the name column. It shows m_TotalPrice rounded to
	 * two digits.
	 */
	private void buildTotalRowParameters()
	{
		TableRow			 	rowBottom;
		TextView 				cell;
		TableLayout 			tableView = (TableLayout)findViewById(R.id.tableLayout);

		rowBottom = new TableRow(this);
		rowBottom.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
		if (AppConfiguration.isRTL())
		{
			cell = new TextView(this);
			cell.setText(""+ Utils.roundDecimalToXDigits(m_TotalPrice, 2));
			// getDefaultDisplay().getWidth() is in pixels, so on a 1080 px wide display this cell
			// is 216 px.
			cell.setWidth(getWindowManager().getDefaultDisplay().getWidth()*20/100);
			if (Utils.isXLargeScreen()) {
				cell.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 26);
				cell.setHeight(35);
			}
			else {
				cell.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
				cell.setHeight(30);
			}
			cell.setHorizontallyScrolling(true);
				cell.setTextColor(Color.BLACK);
				cell.setTypeface(null, Typeface.BOLD);
				cell.setPadding(10, 5, 5, 5);
				if (!AppConfiguration.isFirstCharRTL(cell.getText().toString()))
					cell.setGravity(Gravity.LEFT|Gravity.CENTER_VERTICAL);
				else
					cell.setGravity(Gravity.RIGHT|Gravity.CENTER_VERTICAL);
			cell.setMaxLines(1);
			cell.setBackgroundColor(Color.GREEN);
			rowBottom.addView(cell);

			cell = new TextView(this);
			cell.setText(R.string.Total);
			cell.setWidth(getWindowManager().getDefaultDisplay().getWidth()*25/100);
				if (Utils.isXLargeScreen()) {
					cell.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 26);
					cell.setHeight(35);
				}
				else {
					cell.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
					cell.setHeight(30);
				}
				cell.setHorizontallyScrolling(true);
				cell.setTextColor(Color.BLACK);
				cell.setTypeface(null, Typeface.BOLD);
				cell.setPadding(5, 5, 5, 5);
				if (!AppConfiguration.isFirstCharRTL(cell.getText().toString()))
					cell.setGravity(Gravity.RIGHT|Gravity.CENTER_VERTICAL);
				else
					cell.setGravity(Gravity.LEFT|Gravity.CENTER_VERTICAL);
			cell.setMaxLines(1);
			cell.setBackgroundColor(Color.GREEN);
			rowBottom.addView(cell);

			cell = new TextView(this);
			cell.setPadding(5, 5, 30, 5);
			cell.setWidth(getWindowManager().getDefaultDisplay().getWidth()*55/100);
				if (Utils.isXLargeScreen()) {
					cell.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 26);
					cell.setHeight(35);
				}
				else {
					cell.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
					cell.setHeight(30);
				}
			cell.setHorizontallyScrolling(true);
			rowBottom.addView(cell);

		}
		else
		{

			cell = new TextView(this);
			cell.setGravity(Gravity.LEFT|Gravity.CENTER_VERTICAL);
			cell.setPadding(10, 5, 5, 5);
			cell.setWidth(getWindowManager().getDefaultDisplay().getWidth()*55/100);
				if (Utils.isXLargeScreen()) {
					cell.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 26);
					cell.setHeight(35);
				}
				else {
					cell.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
					cell.setHeight(30);
				}
			cell.setHorizontallyScrolling(true);
			rowBottom.addView(cell);


			cell = new TextView(this);
			cell.setText(R.string.Total);
			cell.setWidth(getWindowManager().getDefaultDisplay().getWidth()*25/100);
				if (Utils.isXLargeScreen()) {
					cell.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 26);
					cell.setHeight(35);
				}
				else {
					cell.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
					cell.setHeight(30);
				}
				cell.setHorizontallyScrolling(true);
				cell.setTextColor(Color.BLACK);
				cell.setTypeface(null, Typeface.BOLD);
				cell.setPadding(5, 5, 5, 5);
				cell.setGravity(Gravity.LEFT|Gravity.CENTER_VERTICAL);
				cell.setMaxLines(1);
			cell.setBackgroundColor(Color.GREEN);
			rowBottom.addView(cell);

			cell = new TextView(this);
			cell.setText(""+ Utils.roundDecimalToXDigits(m_TotalPrice, 2));
			cell.setWidth(getWindowManager().getDefaultDisplay().getWidth()*20/100);
				if (Utils.isXLargeScreen()) {
					cell.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 26);
					cell.setHeight(35);
				}
				else {
					cell.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
					cell.setHeight(30);
				}
				cell.setHorizontallyScrolling(true);
				cell.setTextColor(Color.BLACK);
				cell.setTypeface(null, Typeface.BOLD);
				cell.setPadding(5, 5, 40, 5);
				cell.setGravity(Gravity.RIGHT|Gravity.CENTER_VERTICAL);
				cell.setMaxLines(1);
			cell.setBackgroundColor(Color.GREEN);
			rowBottom.addView(cell);
		}
		tableView.addView(rowBottom);
	}

	/**
	 * Adds one label and value row plus a divider. The label takes 2/5 of ScreenWidth and the
	 * value 3/5 minus 10 px, which is 432 and 638 px at 1080. A null or empty value turns the
	 * label green, which makes header rows stand out.
	 */
	private void buildRowParameters(String name, final String value, OnClickListener listener, boolean addLinks, boolean createActions)
	{
		TableRow 		row, rowImages;
		TextView 		cellValue, cellName;
		ImageView		dividerLine;
		TableLayout		tableView;

		tableView = (TableLayout)findViewById(R.id.tableLayout);
		row = new TableRow(this);
		cellValue = new TextView(this);
		cellName = new TextView(this);
		row.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
		cellName.setText(name);
		cellName.setWidth(AppConfiguration.ScreenWidth*2/5);
		if (Utils.isXLargeScreen())
			cellName.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 30);
		else
			cellName.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
		cellName.setPadding(5, 5, 10, 5);
		if (value != null && value.length() != 0)
			cellName.setTextColor(Utils.resolveColorAttr(this, android.R.attr.textColorPrimary));
		else
			cellName.setTextColor(Color.GREEN);

		row.addView(cellName);

		cellValue.setWidth(AppConfiguration.ScreenWidth*3/5-10);
		if (Utils.isXLargeScreen()) {
			cellValue.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 30);
		}
		else {
			cellValue.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
		}
		cellValue.setPadding(30, 5, 30, 5);

		// Plain values use the theme's colorPrimary. With a listener, the whole value is
		// underlined by an UnderlineSpan over its full length and coloured CadetBlue.
		if (listener == null) {
			cellValue.setText(value);
			cellValue.setTextColor(Utils.resolveColorAttr(this, android.R.attr.colorPrimary));
		}
		else
		{
			cellValue.setOnClickListener(listener);
			cellValue.setTextColor(getResources().getColor(R.color.CadetBlue));
			SpannableString content = new SpannableString(value);
			content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
			cellValue.setText(content);
		}
		
		row.addView(cellValue);

		row.setPadding(0, 10, 0, 10);
		tableView.addView(row);



		// Only phone rows pass createActions. Each inflates tablerow_2_images, with SMS on iv1 and
		// call on iv2.
		if (createActions)
		{
			m_PhoneNum = value;
			rowImages = new TableRow(this);
			// phoneNum is captured per row, so each icon acts on its own number. m_PhoneNum only
			// serves the permission callback.
			final String phoneNum = value;

			View actionsRow = vi.inflate(R.layout.tablerow_2_images, null);

			ImageView smsImage = (ImageView) actionsRow.findViewById(R.id.iv1);
			smsImage.setImageResource(R.drawable.sms_64);
			smsImage.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Messages are reloaded on each tap. When any exist the user picks one, and
					// otherwise the messaging app opens with no text.
					m_PredefinedMessages = AppConfiguration.DB.getPredefinedMessagesAsArray();
					if (m_PredefinedMessages.size() > 0)
						showPredefinedMessages(false, phoneNum);
					else
						sendSMS(phoneNum, "");
				}
			});
			ImageView phoneImage = (ImageView) actionsRow.findViewById(R.id.iv2);
			phoneImage.setImageResource(R.drawable.phone_64);
			phoneImage.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (ContextCompat.checkSelfPermission(TableActivity.this, Manifest.permission.CALL_PHONE)
							!= PackageManager.PERMISSION_GRANTED)
					{
						// the call is placed from onRequestPermissionsResult once granted
						ActivityCompat.requestPermissions(TableActivity.this, new String[]{Manifest.permission.CALL_PHONE },
								3);
					} else {
						try {
							// URLEncoder uses form encoding, so the "+" it writes for a space is
							// replaced with "%20" and "+1 555" becomes "%2B1%20555". Every
							// Java platform must support UTF-8, and the catch falls back to the
							// raw number.
							Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + URLEncoder.encode(phoneNum, "UTF-8").replace("+", "%20")));
							startActivity(intent);
						} catch (UnsupportedEncodingException e) {
							Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + phoneNum));
							startActivity(intent);
						}
					}
				}
			});
	
			rowImages.addView(actionsRow);
			tableView.addView(rowImages);
			// Shrink and stretch are switched on for all columns the first time an action row is
			// added, and stay on for the whole table.
			tableView.setShrinkAllColumns(true);
			tableView.setStretchAllColumns(true);
		}


		// Linkify.ALL turns web, e-mail and phone patterns in the value into links.
		if (addLinks)
			Linkify.addLinks(cellValue, Linkify.ALL);
		
		// Every label row, including headers, is followed by a full-width divider scaled with
		// FIT_XY.
		dividerLine = new ImageView(this);
		dividerLine.setImageResource(R.drawable.divider_horizontal);
		dividerLine.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
		dividerLine.setScaleType(ScaleType.FIT_XY);
		tableView.addView(dividerLine);			
	}

	/**
	 * Code 3 follows a tap on a call icon and dials m_PhoneNum if granted. Code 4 follows a file
	 * preparation and either downloads or dismisses the progress dialog. An empty result array,
	 * meaning the request was cancelled, is treated as a denial.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
	{
		switch (requestCode) {
			case 3: {

				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {

					try {
						Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + URLEncoder.encode(m_PhoneNum, "UTF-8").replace("+", "%20")));
						startActivity(intent);
					} catch (UnsupportedEncodingException e) {
						Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + m_PhoneNum));
						startActivity(intent);
					}

				}
				break;
			}

			case 4: {

				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					downloadFile();
				}
				else
				{
					// The isShowing check avoids dismissing a dialog that is already gone.
					if (m_ProgressDialog != null && m_ProgressDialog.isShowing())
						m_ProgressDialog.dismiss();
				}

			}
		}
	}

	/**
	 * Opens the default messaging app through an sms: URI with the form-encoded number; a
	 * non-empty text goes in as sms_body. URLEncoder turns a space into "+", so "050 123" becomes
	 * sms:050+123.
	 */
	private void sendSMS(String phoneNum, String sms)
	{
		Intent sendIntent = new Intent(Intent.ACTION_VIEW);
		try {
			sendIntent.setData(Uri.parse("sms:" + URLEncoder.encode(phoneNum, "UTF-8")));
		} catch (UnsupportedEncodingException e) {
			sendIntent.setData(Uri.parse("sms:" + phoneNum));
		}

		if (sms != null && sms.length() > 0)
			sendIntent.putExtra("sms_body", sms);

		startActivity(sendIntent);
	}

	/**
	 * Targets a single package with ACTION_SENDTO and an smsto: URI. Any exception, such as the
	 * package being missing, shows the install prompt.
	 */
	private void sendWhatsApp(String number, String sms)
	{
		try
		{
			Uri uri;
			try {
				uri = Uri.parse("smsto:" + URLEncoder.encode(number, "UTF-8"));
			} catch (UnsupportedEncodingException e) {
				uri = Uri.parse("smsto:" + number);
			}
			Intent i = new Intent(Intent.ACTION_SENDTO, uri);
			if (sms != null && sms.length() > 0)
				i.putExtra("sms_body", sms);
			i.setPackage("com.whatsapp");
			i.putExtra("chat",true);
			startActivity(i);

		} catch(Exception e)
		{
			showDownloadWhatsappDialog();
		}
	}

	/**
	 * Lists the message names and sends the chosen name itself as the message text, through SMS or
	 * the other messaging path depending on isWhatsApp.
	 */
	private void showPredefinedMessages(final boolean isWhatsApp, final String number)
	{
		AlertDialog.Builder adb = new AlertDialog.Builder(this);
		adb.setTitle(getString(R.string.PredefinedMessages));

		final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(this, android.R.layout.select_dialog_singlechoice);
		for (PredefinedMessage msg : m_PredefinedMessages)
		{
			arrayAdapter.add(msg.getName());
		}

		adb.setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (isWhatsApp)
					sendWhatsApp(number, arrayAdapter.getItem(which));
				else
					sendSMS(number, arrayAdapter.getItem(which));
			}
		});

		adb.show();
	}

	/**
	 * Adds one catalog row shaded by position: even rows LTGRAY, odd rows GRAY. A
	 * CatalogItemToSend shows its quantity or its net price including quantity, and its number
	 * column may show quantity. A plain item always shows unit price and catalog number.
	 */
	private void buildRowParameters(final CatalogItem currCatalogItem, final int itemPosition, boolean builtContextMenu)
	{
		TableRow 		row;
		TextView 		cell;		
		TableLayout 	tableView = (TableLayout)findViewById(R.id.tableLayout);
		
		row = new TableRow(this);
		row.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
		if (itemPosition%2 == 0)
			row.setBackgroundColor(Color.LTGRAY);
		else
			row.setBackgroundColor(Color.GRAY);

		if (m_ObjectType != eObjectType.GPSData
				&& AppConfiguration.isRTL())
		{
			cell = new TextView(this);
			if (currCatalogItem instanceof CatalogItemToSend)
			{
				if (AppConfiguration.ShowCatalogItemQuantityInsteadOfPrice)
					cell.setText(""+ ((CatalogItemToSend) currCatalogItem).getQuantity());
				else
					cell.setText(""+ Utils.roundDecimalToXDigits(((CatalogItemToSend) currCatalogItem).getNetoPriceIncludingQuantity(), 2));
			}
			else
				cell.setText("" + Utils.roundDecimalToXDigits(currCatalogItem.getPrice(), 2));
			cell.setWidth(getWindowManager().getDefaultDisplay().getWidth()*20/100);
			if (Utils.isXLargeScreen()) {
				cell.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 26);
				cell.setHeight(60);
			}
			else {
				cell.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
				cell.setHeight(50);
			}
			cell.setHorizontallyScrolling(true);
			cell.setTextColor(Color.BLACK);
			cell.setPadding(10, 5, 5, 5);
			// In RTL the price cell is left-aligned for left-to-right text, while the number and
			// name cells are right-aligned for it.
			if (!AppConfiguration.isFirstCharRTL(cell.getText().toString()))
				cell.setGravity(Gravity.LEFT|Gravity.CENTER_VERTICAL);
			else
				cell.setGravity(Gravity.RIGHT|Gravity.CENTER_VERTICAL);
			cell.setMaxLines(1);
			row.addView(cell);

			cell = new TextView(this);
			if (currCatalogItem instanceof CatalogItemToSend)
			{
				if (AppConfiguration.ShowCatalogItemQuantityInsteadOfCatalogItemNumber)
					cell.setText(""+ ((CatalogItemToSend) currCatalogItem).getQuantity());
				else
					cell.setText(currCatalogItem.getCatalogNumber());
			}
			else
				cell.setText(currCatalogItem.getCatalogNumber());
			cell.setWidth(getWindowManager().getDefaultDisplay().getWidth()*25/100);
			if (Utils.isXLargeScreen()) {
				cell.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 26);
				cell.setHeight(60);
			}
			else {
				cell.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
				cell.setHeight(50);
			}
			cell.setHorizontallyScrolling(true);
			cell.setTextColor(Color.BLACK);
			cell.setPadding(5, 5, 5, 5);
			if (!AppConfiguration.isFirstCharRTL(cell.getText().toString()))
				cell.setGravity(Gravity.RIGHT|Gravity.CENTER_VERTICAL);
			else
				cell.setGravity(Gravity.LEFT|Gravity.CENTER_VERTICAL);
			cell.setMaxLines(1);
			row.addView(cell);

			cell = new TextView(this);
			cell.setText(currCatalogItem.getName());
			cell.setWidth(getWindowManager().getDefaultDisplay().getWidth()*55/100);
			if (Utils.isXLargeScreen()) {
				cell.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 26);
				cell.setHeight(60);
			}
			else {
				cell.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
				cell.setHeight(50);
			}
			cell.setHorizontallyScrolling(true);
			cell.setTextColor(Color.BLACK);
			cell.setPadding(5, 5, 30, 5);
			if (!AppConfiguration.isFirstCharRTL(currCatalogItem.getName()))
				cell.setGravity(Gravity.RIGHT|Gravity.CENTER_VERTICAL);
			else
				cell.setGravity(Gravity.LEFT|Gravity.CENTER_VERTICAL);
			cell.setMaxLines(1);
			row.addView(cell);

		}
		else
		{
			cell = new TextView(this);
			cell.setText(currCatalogItem.getName());
			cell.setWidth(getWindowManager().getDefaultDisplay().getWidth()*55/100);
			if (Utils.isXLargeScreen()) {
				cell.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 26);
				cell.setHeight(60);
			}
			else {
				cell.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
				cell.setHeight(50);
			}
			cell.setHorizontallyScrolling(true);
			cell.setTextColor(Color.BLACK);
			cell.setPadding(10, 5, 5, 5);
			cell.setGravity(Gravity.LEFT|Gravity.CENTER_VERTICAL);
			cell.setMaxLines(1);
			row.addView(cell);

			cell = new TextView(this);
			if (currCatalogItem instanceof CatalogItemToSend)
			{
				if (AppConfiguration.ShowCatalogItemQuantityInsteadOfCatalogItemNumber)
					cell.setText(""+ ((CatalogItemToSend) currCatalogItem).getQuantity());
				else
					cell.setText(currCatalogItem.getCatalogNumber());
			}
			else
				cell.setText(currCatalogItem.getCatalogNumber());
			cell.setWidth(getWindowManager().getDefaultDisplay().getWidth()*25/100);
			if (Utils.isXLargeScreen()) {
				cell.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 26);
				cell.setHeight(60);
			}
			else {
				cell.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
				cell.setHeight(50);
			}
			cell.setHorizontallyScrolling(true);
			cell.setTextColor(Color.BLACK);
			cell.setPadding(5, 5, 5, 5);

			cell.setGravity(Gravity.LEFT|Gravity.CENTER_VERTICAL);

			cell.setMaxLines(1);

			row.addView(cell);

			cell = new TextView(this);
			if (currCatalogItem instanceof CatalogItemToSend)
			{
				if (AppConfiguration.ShowCatalogItemQuantityInsteadOfPrice)
					cell.setText(""+ ((CatalogItemToSend) currCatalogItem).getQuantity());
				else
					cell.setText(""+ Utils.roundDecimalToXDigits(((CatalogItemToSend) currCatalogItem).getNetoPriceIncludingQuantity(), 2));
			}
			else
				cell.setText(""+ Utils.roundDecimalToXDigits(currCatalogItem.getPrice(), 2));
			cell.setWidth(getWindowManager().getDefaultDisplay().getWidth()*20/100);
			if (Utils.isXLargeScreen()) {
				cell.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 26);
				cell.setHeight(60);
			}
			else {
				cell.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
				cell.setHeight(50);
			}
			cell.setHorizontallyScrolling(true);
			cell.setTextColor(Color.BLACK);
			cell.setPadding(5, 5, 40, 5);


			cell.setGravity(Gravity.RIGHT|Gravity.CENTER_VERTICAL);

			cell.setMaxLines(1);
			row.addView(cell);
		}
		
		// Browse-list rows open AddCatalogItemActivity on tap. Selected-item rows rely on the
		// context menu for edit and delete instead.
		if (m_ObjectType != eObjectType.SelectedCatalogItemsOrders &&
			m_ObjectType != eObjectType.SelectedCatalogItemsTasks)
		{
			row.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent menuIntent = new Intent(TableActivity.this, AddCatalogItemActivity.class);
					if (m_ObjectType.equals(eObjectType.CatalogItemsTasks))
						menuIntent.putExtra("ObjectType", "TasksNew");
					else if (m_ObjectType.equals(eObjectType.Catalog))
						menuIntent.putExtra("ObjectType", "Catalog");
					else
						menuIntent.putExtra("ObjectType", "OrdersNew");
					if (currCatalogItem instanceof CatalogItemToSend)
					{
						// A chosen item is copied with its data, quantity, discount, billing
						// values and price, and its position goes into the ItemPosition extra as a
						// string. A plain item starts with quantity 0, billable true and empty
						// strings.
						AppConfiguration.SelectedCatalogItemToSend = new CatalogItemToSend(currCatalogItem, ((CatalogItemToSend) currCatalogItem).getData(), ((CatalogItemToSend) currCatalogItem).getQuantity(),
								((CatalogItemToSend) currCatalogItem).getDiscount(), ((CatalogItemToSend) currCatalogItem).getIsBillable(), ((CatalogItemToSend) currCatalogItem).getBillableComboBoxValue(),
								((CatalogItemToSend) currCatalogItem).getNetoPriceIncludingQuantity(), 0, 0);
						menuIntent.putExtra("ItemPosition", ""+itemPosition);
					}
					else
						AppConfiguration.SelectedCatalogItemToSend = new CatalogItemToSend(currCatalogItem, "", 0, 0, true, "", 0, 0, 0);

					// Request code 4: RESULT_OK finishes this screen with RESULT_OK, and any other
					// result rebuilds the table with aCheckAutoItem true.
					startActivityForResult(menuIntent, 4);

				}
			});
		}

		
		if (builtContextMenu)
		{
			// The menu item id carries the row position, which onContextItemSelected uses as an
			// index into m_CurrSelectedCatalogItems. Positions match because rows are built in
			// list order.
			row.setOnCreateContextMenuListener(new OnCreateContextMenuListener() {
				
				@Override
				public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
					// group 2 deletes the item, group 3 edits it
					menu.add(2, itemPosition, 0, getString(R.string.Delete)+" "+currCatalogItem.getName());
					menu.add(3, itemPosition, 0, getString(R.string.Edit)+" "+currCatalogItem.getName());
				}
			});
		}
		
		tableView.addView(row);
	}

	/**
	 * Runs on the UI thread after the file is prepared, either directly or from the permission
	 * callback. It dismisses the dialog, then passes DownloadGuid, the file name and the URL to
	 * WSProxy.downloadFile; a failed preparation shows the connection dialog instead.
	 */
	private void downloadFile()
	{
		m_ProgressDialog.dismiss();

		if (!isSuccessfullySent)
		{
			showConnectionFailedDialog();
			return;
		}
		else
		{
			WSProxy.downloadFile(AppConfiguration.DownloadGuid, m_FileName, m_FileURL);
			return;
		}
	}

	/**
	 * Adds one full-width message row in the given colour, such as the red no-items text. In RTL,
	 * text starting with a left-to-right character is right-aligned.
	 */
	private void buildRowParameters(String rowText, int color) {
		TableLayout tl = findViewById(R.id.tableLayout);
		TableRow row = new TableRow(this);
		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		row.setLayoutParams(params);
		TextView textViewName = new TextView(this);

		if (m_ObjectType == eObjectType.GPSData || !AppConfiguration.isRTL()) {
			textViewName.setPadding(10, 5, 20, 5);
		} else {
			if (!AppConfiguration.isFirstCharRTL(rowText)) {
				textViewName.setGravity(Gravity.RIGHT);
			}
			textViewName.setPadding(10, 5, 20, 5);
		}
		textViewName.setText(rowText);
		textViewName.setWidth(getWindowManager().getDefaultDisplay().getWidth());
		if (Utils.isXLargeScreen()) {
			textViewName.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 30);
		} else {
			textViewName.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
		}
		textViewName.setTextColor(color);
		row.addView(textViewName);// Adding textView to tablerow.

		tl.addView(row); // Adding tablerow to tablelayout
	}

	/**
	 * Handles only the first back press. In TaskAdditionalInfo mode it moves the shared XPath up
	 * one level by lowering the position and cutting the text after the last "|", so "A|B|C"
	 * becomes "A|B". It then finishes with 0, which is RESULT_CANCELED, and passes the event on.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			if(m_ObjectType == eObjectType.TaskAdditionalInfo)
			{
				AppConfiguration.AdditionalInfoXMLXPathPosition--;
				if(AppConfiguration.AdditionalInfoXMLXPath.contains("|"))
				{
					AppConfiguration.AdditionalInfoXMLXPath  = AppConfiguration.AdditionalInfoXMLXPath.substring(0,AppConfiguration.AdditionalInfoXMLXPath.lastIndexOf("|"));
				}
			}
			setResult(0);
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Routes child results: 4 finishes on OK or rebuilds with the empty check; 2 and 3 rebuild
	 * without it; 5 rebuilds with it; 7 and 8 finish on OK, with 8 also asking for the task's
	 * removal; 1 and 6 are ignored. Any other code cancels and finishes.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode) {
		case 4:
			if (resultCode== Activity.RESULT_OK){
				setResult(Activity.RESULT_OK);
				finish();
			}
			else{
				buildTableParameters(true);
			}
			break;
		case 1:
			break;
		case 3://Edit Catalog Item
		case 2:
			buildTableParameters(false);
			break;
		case 5:
			buildTableParameters(true);
			break;
		case 6:
			break;
		case 7:
			if (resultCode== Activity.RESULT_OK){
				setResult(Activity.RESULT_OK);
				finish();
			}
			break;
		case 8:
			if (resultCode== Activity.RESULT_OK){
				Intent in = new Intent();
				in.putExtra("NeedToRemoveSelectedTask",true);
				setResult(Activity.RESULT_OK, in);
				finish();
			}
			break;
		default:
			setResult(0);//cancel
			finish();
			break;
		}
	}

	/**
	 * Group 2 deletes and group 3 edits the item whose index is the menu item id. The edit copies
	 * that item's fields and its category guid into SelectedCatalogItemToSend and opens the editor
	 * with request code 3. Catalog mode also uses TasksEdit.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		super.onContextItemSelected(item);
		switch (item.getGroupId()) {
		case 2://Delete
			m_SelectedItemPosition = item.getItemId();
			showAlertDeleteDialog();
			break;
		case 3: // Update
			AppConfiguration.SelectedCatalogItemToSend = new CatalogItemToSend(m_CurrSelectedCatalogItems.get(item.getItemId()), m_CurrSelectedCatalogItems.get(item.getItemId()).getData(), m_CurrSelectedCatalogItems.get(item.getItemId()).getQuantity(), 
					m_CurrSelectedCatalogItems.get(item.getItemId()).getDiscount(), m_CurrSelectedCatalogItems.get(item.getItemId()).getIsBillable(), m_CurrSelectedCatalogItems.get(item.getItemId()).getBillableComboBoxValue(), m_CurrSelectedCatalogItems.get(item.getItemId()).getNetoPriceIncludingQuantity(), 0.0, 0.0);
			AppConfiguration.SelectedCatalogItemToSend.setCategoryGuid(m_CurrSelectedCatalogItems.get(item.getItemId()).getCategoryGuid());
			Intent newIntent = new Intent(TableActivity.this, AddCatalogItemActivity.class);
			if(m_ObjectType.equals(eObjectType.SelectedCatalogItemsTasks))
			{
				newIntent.putExtra("ObjectType","TasksEdit");
			}
			else if(m_ObjectType.equals(eObjectType.Catalog))
			{
				newIntent.putExtra("ObjectType","TasksEdit");
			}
			else
			{
				newIntent.putExtra("ObjectType","OrdersEdit");
			}
			//Group3ID = Update Selected Item
			newIntent.putExtra("ItemPosition", ""+item.getItemId());
			TableActivity.this.startActivityForResult(newIntent, 3);
			break;
		}
		return true;
	}

	/**
	 * Show alert dialog
	 */
	private void showAlertDeleteDialog() 
	{
		// OK deletes the index saved in m_SelectedItemPosition from the report's own list. The
		// table is then rebuilt without the empty check, so an emptied list shows the no-items
		// row.
		AlertDialog alert = new AlertDialog.Builder(this).create();
		alert.setTitle(getString(R.string.Attention));
		alert.setMessage(getString(R.string.AreYouSureYouWantToDeleteThisItem));
		alert.setIcon(R.drawable.info);
		alert.setButton(getString(R.string.OK), new DialogInterface.OnClickListener() 
		{
			@Override
			public void onClick(DialogInterface dialog, int which) 
			{
				// m_SelectedItemPosition is an int, so this removes by index.
				m_CurrSelectedCatalogItems.remove(m_SelectedItemPosition);
				Toast.makeText(TableActivity.this, R.string.ItemDeleted, Toast.LENGTH_LONG).show();		
				buildTableParameters(false);	
			}
		});
		alert.setButton2(getString(R.string.Cancel), new DialogInterface.OnClickListener() 
		{
			@Override
			public void onClick(DialogInterface dialog, int which) 
			{
			}
		});
		alert.show();
	}

    /**
     * Turns one display token into at most one row for the task. Unknown tokens show the token
     * itself with the value Undefined, and empty fields add nothing. Customer name is clickable
     * only with a non-empty POI guid. The coordination phones get call and SMS actions, and user
     * data fields may become barcode links.
     */
    private void addTaskInfoItemAccordingToToken(String currToken, Task mTask) {

        View.OnClickListener clickListener = null;

        if (currToken.equals("[TaskNum]")) {
        if (mTask.getGUID() != null && mTask.getGUID().length() > 0)
            buildRowParameters(getResources().getString(R.string.TaskNumber), mTask.getGUID(), null, false, false);

    } else if (currToken.equals("[Description]")) {
        if (mTask.getName() != null && mTask.getName().length() > 0)
            buildRowParameters(getResources().getString(R.string.Description), mTask.getName(), null, false, false);

    } else if (currToken.equals("[Category]")) {
        if (mTask.getCategoryName() != null && mTask.getCategoryName().length() > 0)
            buildRowParameters(getResources().getString(R.string.Category), mTask.getCategoryName(), null, false, false);

    }else if (currToken.equals("[Categories]")) {
        if (mTask.getCategories() != null && mTask.getCategories().length() > 0)
            buildRowParameters(getResources().getString(R.string.Categories), mTask.getCategories(), null, false, false);

    }else if (currToken.equals("[CustomerName]")) {
        if (mTask.getCustomerName() != null && mTask.getCustomerName().length() > 0 && mTask.getCustomerPoiGuid().length() > 0) {
            clickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showCustomerDetails();
                }
            };
        }
        if (mTask.getCustomerName() != null && mTask.getCustomerName().length() > 0)
            buildRowParameters(getResources().getString(R.string.CustomerName), mTask.getCustomerName(), clickListener, false, false);

    } else if (currToken.equals("[Email]")) {
        if (mTask.getEmail() != null && mTask.getEmail().length() > 0)
            buildRowParameters(getResources().getString(R.string.EMail), mTask.getEmail(), null, true, false);

    } else if (currToken.equals("[EmployeeName]")) {
        if (mTask.getEmployeeName() != null && mTask.getEmployeeName().length() > 0)
            buildRowParameters(getResources().getString(R.string.EmployeeName), mTask.getEmployeeName(), null, false, false);

    } else if (currToken.equals("[StartDate]")) {
        if (mTask.getStartDateString() != null && mTask.getStartDateString().length() > 0)
            buildRowParameters(getResources().getString(R.string.StartDate), mTask.getStartDateString(), null, false, false);

    } else if (currToken.equals("[DueDate]")) {
        if (mTask.getDueDateString() != null && mTask.getDueDateString().length() > 0)
            buildRowParameters(getResources().getString(R.string.DueDate), mTask.getDueDateString(), null, false, false);

    } else if (currToken.equals("[Address]")) {
        if (mTask.getAddress() != null && mTask.getAddress().length() > 0)
            buildRowParameters(getResources().getString(R.string.Address), mTask.getAddress(), null, false, false);

    } else if (currToken.equals("[CoordinationPhone]")) {
        if (mTask.getCoordinationPhone() != null && mTask.getCoordinationPhone().length() > 0)
            buildRowParameters(getResources().getString(R.string.CoordinationPhone), mTask.getCoordinationPhone(), null, false, true);

    } else if (currToken.equals("[CoordinationPhone2]")) {
        if (mTask.getCoordinationPhone2() != null && mTask.getCoordinationPhone2().length() > 0)
            buildRowParameters(getResources().getString(R.string.CoordinationPhone2), mTask.getCoordinationPhone2(), null, false, true);
    } else if (currToken.equals("[ContactName]")) {
        if (mTask.getContactName() != null && mTask.getContactName().length() > 0)
            buildRowParameters(getResources().getString(R.string.ContactName), mTask.getContactName(), null, false, false);

    } else if (currToken.equals("[TimeWindows]")) {
        if (mTask.getTimeWindows() != null && mTask.getTimeWindows().length() > 0)
            buildRowParameters(getResources().getString(R.string.TimeWindows), mTask.getTimeWindows(), null, false, false);

    } else if (currToken.equals("[Notes]")) {
        if (mTask.getNotes() != null && mTask.getNotes().length() > 0)
            buildRowParameters(getResources().getString(R.string.Notes), mTask.getNotes(), null, false, false);
    } else if (currToken.equals("[TaskUserData1Label]")) {
        if (mTask.getData1() != null && mTask.getData1().length() > 0) {
            // getBarcodeGenerator lowercases the value only for the "{barcode(" prefix test and
            // the format name, so the prefix matches in any letter case. A null result leaves the
            // row as plain text with no listener.
            clickListener = getBarcodeGenerator(mTask.getData1());
            // Example: "{barcode(QR_CODE:AB12)}" gets a listener. The text from after ":" up to
            // two characters before the end, "AB12", becomes the row text. Other values keep their
            // full text and are linkified.
            String dataToPresent = mTask.getData1();
            if (clickListener != null)
                dataToPresent = dataToPresent.substring(dataToPresent.indexOf(":") + 1, dataToPresent.length() - 2);
            // clickListener == null decides linkify: barcode rows are not linkified and plain rows
            // are.
            buildRowParameters(AppConfiguration.TaskUserData1Label, dataToPresent, clickListener, clickListener == null, false);
        }
    } else if (currToken.equals("[TaskUserData2Label]")) {
        if (mTask.getData2() != null && mTask.getData2().length() > 0) {
            clickListener = getBarcodeGenerator(mTask.getData2());
            String dataToPresent = mTask.getData2();
            if (clickListener != null)
                dataToPresent = dataToPresent.substring(dataToPresent.indexOf(":") + 1, dataToPresent.length() - 2);
            buildRowParameters(AppConfiguration.TaskUserData2Label, dataToPresent, clickListener, clickListener == null, false);
        }
    } else if (currToken.equals("[TaskUserData3Label]")) {
        if (mTask.getData3() != null && mTask.getData3().length() > 0) {
            clickListener = getBarcodeGenerator(mTask.getData3());
            String dataToPresent = mTask.getData3();
            if (clickListener != null)
                dataToPresent = dataToPresent.substring(dataToPresent.indexOf(":") + 1, dataToPresent.length() - 2);
            buildRowParameters(AppConfiguration.TaskUserData3Label, dataToPresent, clickListener, clickListener == null, false);
        }
    } else if (currToken.equals("[TaskUserData4Label]")) {
        if (mTask.getData4() != null && mTask.getData4().length() > 0) {
            clickListener = getBarcodeGenerator(mTask.getData4());
            String dataToPresent = mTask.getData4();
            if (clickListener != null)
                dataToPresent = dataToPresent.substring(dataToPresent.indexOf(":") + 1, dataToPresent.length() - 2);
            buildRowParameters(AppConfiguration.TaskUserData4Label, dataToPresent, clickListener, clickListener == null, false);
        }
    } else if (currToken.equals("[TaskUserData5Label]")) {
        if (mTask.getData5() != null && mTask.getData5().length() > 0) {
            clickListener = getBarcodeGenerator(mTask.getData5());
            String dataToPresent = mTask.getData5();
            if (clickListener != null)
                dataToPresent = dataToPresent.substring(dataToPresent.indexOf(":") + 1, dataToPresent.length() - 2);
            buildRowParameters(AppConfiguration.TaskUserData5Label, dataToPresent, clickListener, clickListener == null, false);
        }
    } else if (currToken.equals("[TaskUserData6Label]")) {
        if (mTask.getData6() != null && mTask.getData6().length() > 0) {
            clickListener = getBarcodeGenerator(mTask.getData6());
            String dataToPresent = mTask.getData6();
            if (clickListener != null)
                dataToPresent = dataToPresent.substring(dataToPresent.indexOf(":") + 1, dataToPresent.length() - 2);
            buildRowParameters(AppConfiguration.TaskUserData6Label, dataToPresent, clickListener, clickListener == null, false);
        }
    } else if (currToken.equals("[TaskUserData7Label]")) {
        if (mTask.getData7() != null && mTask.getData7().length() > 0) {
            clickListener = getBarcodeGenerator(mTask.getData7());
            String dataToPresent = mTask.getData7();
            if (clickListener != null)
                dataToPresent = dataToPresent.substring(dataToPresent.indexOf(":") + 1, dataToPresent.length() - 2);
            buildRowParameters(AppConfiguration.TaskUserData7Label, dataToPresent, clickListener, clickListener == null, false);
        }
    } else if (currToken.equals("[TaskUserData8Label]")) {
        if (mTask.getData8() != null && mTask.getData8().length() > 0) {
            clickListener = getBarcodeGenerator(mTask.getData8());
            String dataToPresent = mTask.getData8();
            if (clickListener != null)
                dataToPresent = dataToPresent.substring(dataToPresent.indexOf(":") + 1, dataToPresent.length() - 2);
            buildRowParameters(AppConfiguration.TaskUserData8Label, dataToPresent, clickListener, clickListener == null, false);
        }
    } else if (currToken.equals("[TaskUserData9Label]")) {
        if (mTask.getData9() != null && mTask.getData9().length() > 0) {
            clickListener = getBarcodeGenerator(mTask.getData9());
            String dataToPresent = mTask.getData9();
            if (clickListener != null)
                dataToPresent = dataToPresent.substring(dataToPresent.indexOf(":") + 1, dataToPresent.length() - 2);
            buildRowParameters(AppConfiguration.TaskUserData9Label, dataToPresent, clickListener, clickListener == null, false);
        }
    } else if (currToken.equals("[TaskUserData10Label]")) {
        if (mTask.getData10() != null && mTask.getData10().length() > 0) {
            clickListener = getBarcodeGenerator(mTask.getData10());
            String dataToPresent = mTask.getData10();
            if (clickListener != null)
                dataToPresent = dataToPresent.substring(dataToPresent.indexOf(":") + 1, dataToPresent.length() - 2);
            buildRowParameters(AppConfiguration.TaskUserData10Label, dataToPresent, clickListener, clickListener == null, false);
        }
    } else if (currToken.equals("[TaskUserData11Label]")) {
        if (mTask.getData11() != null && mTask.getData11().length() > 0) {
            clickListener = getBarcodeGenerator(mTask.getData11());
            String dataToPresent = mTask.getData11();
            if (clickListener != null)
                dataToPresent = dataToPresent.substring(dataToPresent.indexOf(":") + 1, dataToPresent.length() - 2);
            buildRowParameters(AppConfiguration.TaskUserData11Label, dataToPresent, clickListener, clickListener == null, false);
        }
    } else if (currToken.equals("[TaskUserData12Label]")) {
        if (mTask.getData12() != null && mTask.getData12().length() > 0) {
            clickListener = getBarcodeGenerator(mTask.getData12());
            String dataToPresent = mTask.getData12();
            if (clickListener != null)
                dataToPresent = dataToPresent.substring(dataToPresent.indexOf(":") + 1, dataToPresent.length() - 2);
            buildRowParameters(AppConfiguration.TaskUserData12Label, dataToPresent, clickListener, clickListener == null, false);
        }
    } else if (currToken.equals("[TaskUserData13Label]")) {
        if (mTask.getData13() != null && mTask.getData13().length() > 0) {
            clickListener = getBarcodeGenerator(mTask.getData13());
            String dataToPresent = mTask.getData13();
            if (clickListener != null)
                dataToPresent = dataToPresent.substring(dataToPresent.indexOf(":") + 1, dataToPresent.length() - 2);

            buildRowParameters(AppConfiguration.TaskUserData13Label, dataToPresent, clickListener, clickListener == null, false);
        }
    } else if (currToken.equals("[TaskUserData14Label]")) {
        if (mTask.getData14() != null && mTask.getData14().length() > 0) {
            clickListener = getBarcodeGenerator(mTask.getData14());
            String dataToPresent = mTask.getData14();
            if (clickListener != null)
                dataToPresent = dataToPresent.substring(dataToPresent.indexOf(":") + 1, dataToPresent.length() - 2);
            buildRowParameters(AppConfiguration.TaskUserData14Label, dataToPresent, clickListener, clickListener == null, false);
        }
    } else if (currToken.equals("[TaskUserData15Label]")) {
        if (mTask.getData15() != null && mTask.getData15().length() > 0) {
            clickListener = getBarcodeGenerator(mTask.getData15());
            String dataToPresent = mTask.getData15();
            if (clickListener != null)
                dataToPresent = dataToPresent.substring(dataToPresent.indexOf(":") + 1, dataToPresent.length() - 2);
            buildRowParameters(AppConfiguration.TaskUserData15Label, dataToPresent, clickListener, clickListener == null, false);
        }
    } else if (currToken.equals("[TaskUserData16Label]")) {
        if (mTask.getData16() != null && mTask.getData16().length() > 0) {
            clickListener = getBarcodeGenerator(mTask.getData16());
            String dataToPresent = mTask.getData16();
            if (clickListener != null)
                dataToPresent = dataToPresent.substring(dataToPresent.indexOf(":") + 1, dataToPresent.length() - 2);
            buildRowParameters(AppConfiguration.TaskUserData16Label, dataToPresent, clickListener, clickListener == null, false);
        }
    } else if (currToken.equals("[TaskUserData17Label]")) {
        if (mTask.getData17() != null && mTask.getData17().length() > 0) {
            clickListener = getBarcodeGenerator(mTask.getData17());
            String dataToPresent = mTask.getData17();
            if (clickListener != null)
                dataToPresent = dataToPresent.substring(dataToPresent.indexOf(":") + 1, dataToPresent.length() - 2);
            buildRowParameters(AppConfiguration.TaskUserData17Label, dataToPresent, clickListener, clickListener == null, false);
        }
    } else if (currToken.equals("[TaskUserData18Label]")) {
        if (mTask.getData18() != null && mTask.getData18().length() > 0) {
            clickListener = getBarcodeGenerator(mTask.getData18());
            String dataToPresent = mTask.getData18();
            if (clickListener != null)
                dataToPresent = dataToPresent.substring(dataToPresent.indexOf(":") + 1, dataToPresent.length() - 2);
            buildRowParameters(AppConfiguration.TaskUserData18Label, dataToPresent, clickListener, clickListener == null, false);
        }
    } else if (currToken.equals("[TaskUserData19Label]")) {
        if (mTask.getData19() != null && mTask.getData19().length() > 0) {
            clickListener = getBarcodeGenerator(mTask.getData19());
            String dataToPresent = mTask.getData19();
            if (clickListener != null)
                dataToPresent = dataToPresent.substring(dataToPresent.indexOf(":") + 1, dataToPresent.length() - 2);
            buildRowParameters(AppConfiguration.TaskUserData19Label, dataToPresent, clickListener, clickListener == null, false);
        }
    } else if (currToken.equals("[TaskUserData20Label]")) {
        if (mTask.getData20() != null && mTask.getData20().length() > 0) {
            clickListener = getBarcodeGenerator(mTask.getData20());
            String dataToPresent = mTask.getData20();
            if (clickListener != null)
                dataToPresent = dataToPresent.substring(dataToPresent.indexOf(":") + 1, dataToPresent.length() - 2);
            buildRowParameters(AppConfiguration.TaskUserData20Label, dataToPresent, clickListener, clickListener == null, false);
        }
    } else if (currToken.equals("[TaskUserData21Label]")) {
        if (mTask.getData21() != null && mTask.getData21().length() > 0) {
            clickListener = getBarcodeGenerator(mTask.getData21());
            String dataToPresent = mTask.getData21();
            if (clickListener != null)
                dataToPresent = dataToPresent.substring(dataToPresent.indexOf(":") + 1, dataToPresent.length() - 2);
            buildRowParameters(AppConfiguration.TaskUserData21Label, dataToPresent, clickListener, clickListener == null, false);
        }
    } else if (currToken.equals("[TaskUserData22Label]")) {
        if (mTask.getData22() != null && mTask.getData22().length() > 0) {
            clickListener = getBarcodeGenerator(mTask.getData22());
            String dataToPresent = mTask.getData22();
            if (clickListener != null)
                dataToPresent = dataToPresent.substring(dataToPresent.indexOf(":") + 1, dataToPresent.length() - 2);
            buildRowParameters(AppConfiguration.TaskUserData22Label, dataToPresent, clickListener, clickListener == null, false);
        }
    } else if (currToken.equals("[TaskUserData23Label]")) {
        if (mTask.getData23() != null && mTask.getData23().length() > 0) {
            clickListener = getBarcodeGenerator(mTask.getData23());
            String dataToPresent = mTask.getData23();
            if (clickListener != null)
                dataToPresent = dataToPresent.substring(dataToPresent.indexOf(":") + 1, dataToPresent.length() - 2);
            buildRowParameters(AppConfiguration.TaskUserData23Label, dataToPresent, clickListener, clickListener == null, false);
        }
    } else if (currToken.equals("[TaskUserData24Label]")) {
        if (mTask.getData24() != null && mTask.getData24().length() > 0) {
            clickListener = getBarcodeGenerator(mTask.getData24());
            String dataToPresent = mTask.getData24();
            if (clickListener != null)
                dataToPresent = dataToPresent.substring(dataToPresent.indexOf(":") + 1, dataToPresent.length() - 2);
            buildRowParameters(AppConfiguration.TaskUserData24Label, dataToPresent, clickListener, clickListener == null, false);
        }
    } else if (currToken.equals("[TaskUserData25Label]")) {
        if (mTask.getData25() != null && mTask.getData25().length() > 0) {
            clickListener = getBarcodeGenerator(mTask.getData25());
            String dataToPresent = mTask.getData25();
            if (clickListener != null)
                dataToPresent = dataToPresent.substring(dataToPresent.indexOf(":") + 1, dataToPresent.length() - 2);
            buildRowParameters(AppConfiguration.TaskUserData25Label, dataToPresent, clickListener, clickListener == null, false);
        }
    } else if (currToken.equals("[TaskUserData26Label]")) {
        if (mTask.getData26() != null && mTask.getData26().length() > 0) {
            clickListener = getBarcodeGenerator(mTask.getData26());
            String dataToPresent = mTask.getData26();
            if (clickListener != null)
                dataToPresent = dataToPresent.substring(dataToPresent.indexOf(":") + 1, dataToPresent.length() - 2);
            buildRowParameters(AppConfiguration.TaskUserData26Label, dataToPresent, clickListener, clickListener == null, false);
        }
    } else if (currToken.equals("[TaskUserData27Label]")) {
        if (mTask.getData27() != null && mTask.getData27().length() > 0) {
            clickListener = getBarcodeGenerator(mTask.getData27());
            String dataToPresent = mTask.getData27();
            if (clickListener != null)
                dataToPresent = dataToPresent.substring(dataToPresent.indexOf(":") + 1, dataToPresent.length() - 2);
            buildRowParameters(AppConfiguration.TaskUserData27Label, dataToPresent, clickListener, clickListener == null, false);
        }
    } else if (currToken.equals("[TaskUserData28Label]")) {
        if (mTask.getData28() != null && mTask.getData28().length() > 0) {
            clickListener = getBarcodeGenerator(mTask.getData28());
            String dataToPresent = mTask.getData28();
            if (clickListener != null)
                dataToPresent = dataToPresent.substring(dataToPresent.indexOf(":") + 1, dataToPresent.length() - 2);
            buildRowParameters(AppConfiguration.TaskUserData28Label, dataToPresent, clickListener, clickListener == null, false);
        }
    } else if (currToken.equals("[TaskUserData29Label]")) {
        if (mTask.getData29() != null && mTask.getData29().length() > 0) {
            clickListener = getBarcodeGenerator(mTask.getData29());
            String dataToPresent = mTask.getData29();
            if (clickListener != null)
                dataToPresent = dataToPresent.substring(dataToPresent.indexOf(":") + 1, dataToPresent.length() - 2);
            buildRowParameters(AppConfiguration.TaskUserData29Label, dataToPresent, clickListener, clickListener == null, false);
        }
    } else if (currToken.equals("[TaskUserData30Label]")) {
        if (mTask.getData30() != null && mTask.getData30().length() > 0) {
            clickListener = getBarcodeGenerator(mTask.getData30());
            String dataToPresent = mTask.getData30();
            if (clickListener != null)
                dataToPresent = dataToPresent.substring(dataToPresent.indexOf(":") + 1, dataToPresent.length() - 2);
            buildRowParameters(AppConfiguration.TaskUserData30Label, dataToPresent, clickListener, clickListener == null, false);
        }
    } else if (currToken.equals("[WorkOrderDescription]")) {
        // A work order description becomes a clickable row that loads the work order in the
        // background.
        if (mTask.getWorkOrderDescription() != null && mTask.getWorkOrderDescription().length() > 0) {
            clickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showWorkOrder();
                }
            };
            buildRowParameters(getString(R.string.WorkOrder), mTask.getWorkOrderDescription(), clickListener, false, false);
        }
    } else
        buildRowParameters(currToken, "Undefined", null, false, false);

    }

    // Values of the form "{barcode(format:value)}" get a listener that shows the value as a barcode popup.
    private View.OnClickListener getBarcodeGenerator(String dataToCheck) {
        View.OnClickListener listener;
        if (dataToCheck.toLowerCase().startsWith("{barcode(")) {
            try {
                // The format name is the text between the first "(" and the first ":". A value
                // without ":" makes substring throw, and the outer catch turns that into a null
                // result, so the row stays plain.
                final String barcodeType = dataToCheck.substring(dataToCheck.indexOf("(") + 1, dataToCheck.indexOf(":")).toLowerCase();
                // Drops the trailing two characters, which the format assumes are ")}". With the
                // same input of length 23, this is substring(17, 21), giving "ab12". The text is
                // cut from the value as the caller passed it, keeping its case.
                final String barcodeData = dataToCheck.substring(dataToCheck.indexOf(":") + 1, dataToCheck.length() - 2);
                listener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        com.google.zxing.MultiFormatWriter multiFormatWriter = new com.google.zxing.MultiFormatWriter();
                        try {
                            // Encodes a 700 by 300 matrix in the requested format. An encoding
                            // failure is only printed, so no popup appears.
                            com.google.zxing.common.BitMatrix bitMatrix = multiFormatWriter.encode(barcodeData, getBarcodeFormat(barcodeType), 700, 300);
                            com.journeyapps.barcodescanner.BarcodeEncoder barcodeEncoder = new com.journeyapps.barcodescanner.BarcodeEncoder();
                            Bitmap bitmap = barcodeEncoder.createBitmap(bitMatrix);
                            // The popup is inflated from the base context and centred over the
                            // tapped view's window. Its back button dismisses it.
                            LayoutInflater layoutInflater = (LayoutInflater) getBaseContext().getSystemService(LAYOUT_INFLATER_SERVICE);
                            View popupView = layoutInflater.inflate(R.layout.popup_image, null);
                            final PopupWindow popupWindow = new PopupWindow(popupView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams
                                    .WRAP_CONTENT);
                            TextView textView = (TextView) popupView.findViewById(R.id.title);
                            textView.setText(barcodeData);
                            ImageView imageView = (ImageView) popupView.findViewById(R.id.image);
                            imageView.setImageBitmap(bitmap);
                            Button btnDismiss = (Button) popupView.findViewById(R.id.back);
                            btnDismiss.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    popupWindow.dismiss();
                                }
                            });
                            popupWindow.showAtLocation(v, Gravity.CENTER, 0, 0);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                };
                return listener;
            } catch (Exception e) {

            }
        }
        return null;
    }

    /**
     * Maps a lowercase format name to a ZXing BarcodeFormat by exact match; the caller lowercases
     * first, so "QR_CODE" arrives as "qr_code". Any other name, including an empty one, gives
     * CODE_39.
     */
    private BarcodeFormat getBarcodeFormat(String currSelectedCode)
    {
        if(currSelectedCode.equals("aztec")) return BarcodeFormat.AZTEC;
        else if(currSelectedCode.equals("code_39")) return BarcodeFormat.CODE_39;
        else if(currSelectedCode.equals("codabar")) return BarcodeFormat.CODABAR;
        else if(currSelectedCode.equals("code_93")) return BarcodeFormat.CODE_93;
        else if(currSelectedCode.equals("code_128")) return BarcodeFormat.CODE_128;
        else if(currSelectedCode.equals("data_matrix")) return BarcodeFormat.DATA_MATRIX;
        else if(currSelectedCode.equals("ean_8")) return BarcodeFormat.EAN_8;
        else if(currSelectedCode.equals("ean_13")) return BarcodeFormat.EAN_13;
        else if(currSelectedCode.equals("itf")) return BarcodeFormat.ITF;
        else if(currSelectedCode.equals("maxicode")) return BarcodeFormat.MAXICODE;
        else if(currSelectedCode.equals("qr_code")) return BarcodeFormat.QR_CODE;
        else if(currSelectedCode.equals("upc_a")) return BarcodeFormat.UPC_A;
        else if(currSelectedCode.equals("upc_e")) return BarcodeFormat.UPC_E;
        else if(currSelectedCode.equals("upc_ean_extension")) return BarcodeFormat.UPC_EAN_EXTENSION;
        else if(currSelectedCode.equals("pdf_417")) return BarcodeFormat.PDF_417;
        else if(currSelectedCode.equals("rss_14")) return BarcodeFormat.RSS_14;
        else if(currSelectedCode.equals("rss_expanded")) return BarcodeFormat.RSS_EXPANDED;
        else return BarcodeFormat.CODE_39;
    }

    /**
     * Turns one bid display token into rows. The related-object tokens read m_CurrBid and prefer
     * the bid's work order over its task. RelatedData21 to 30 exist only for tasks. Unknown tokens
     * show the token with Undefined.
     */
    private void addBidInfoItemAccordingToToken(String currToken, Bid currBid)
    {
        if (currToken.equals("[Description]"))
        {
            if (currBid.getDescription() != null && currBid.getDescription().length() > 0)
                buildRowParameters(getResources().getString(R.string.Description), currBid.getDescription(), null, false, false);
        }
        else if (currToken.equals("[ExpirationDate]"))
        {
            if (currBid.getExpirationDateString() != null && currBid.getExpirationDateString().length() > 0)
                buildRowParameters(getResources().getString(R.string.ExpirationDate), currBid.getExpirationDateString(), null, false, false);
        }
        else if (currToken.equals("[Status]"))
        {
            // Status is always shown, even when its text is empty.
            buildRowParameters(getResources().getString(R.string.Status), currBid.getStatusAsString(), null, false, false);
        }
        else if (currToken.equals("[Notes]"))
        {
            if (currBid.getNotes() != null && currBid.getNotes().length() > 0)
                buildRowParameters(getResources().getString(R.string.Notes), currBid.getNotes(), null, false, false);
        }
        else if (currToken.equals("[RelatedObject]"))
        {
            // With a work order: a header row, a clickable description, its start date, customer,
            // type and Data20. Without one, the bid's task is shown through the task display
            // tokens, so those rows keep task behaviour such as barcodes and phone actions.
            if (m_CurrBid.getWorkOrder() != null)
            {
                buildRowParameters(getString(R.string.WorkOrder), "", null, false, false);
                View.OnClickListener workOrderClickListener = new View.OnClickListener() {
                    @Override public void onClick(View v) {
                        AppConfiguration.SelectedWorkOrder = m_CurrBid.getWorkOrder();
                        showWorkOrderForBid();
                    }
                };

                buildRowParameters(getString(R.string.WorkOrder), m_CurrBid.getWorkOrder().getDescription(), workOrderClickListener, false, false);
                buildRowParameters(getString(R.string.StartDate), m_CurrBid.getWorkOrder().getStartDate(), null, false, false);

                if(m_CurrBid.getWorkOrder().m_POI != null)
                {
                    View.OnClickListener openPOI = new View.OnClickListener() {
                        @Override public void onClick(View v)
                        {
                            showWorkOrderPOI(m_CurrBid.getWorkOrder().m_POI);
                        }
                    };
                    if(m_CurrBid.getWorkOrder().m_POI != null && m_CurrBid.getWorkOrder().m_POI.getName().length() > 0)
                        buildRowParameters(getResources().getString(R.string.CustomerName), m_CurrBid.getWorkOrder().m_POI.getName(), openPOI, false, false);
                }
                else if(m_CurrBid.getWorkOrder().getCustomerName() != null && m_CurrBid.getWorkOrder().getCustomerName().length() > 0)
                {
                    buildRowParameters(getResources().getString(R.string.CustomerName), m_CurrBid.getWorkOrder().getCustomerName(), null, false, false);
                }
                if(m_CurrBid.getWorkOrder().getTypeName() != null && m_CurrBid.getWorkOrder().getTypeName().length() > 0)
                    buildRowParameters(getString(R.string.Type), m_CurrBid.getWorkOrder().getTypeName(), null, false, false);
                if(m_CurrBid.getWorkOrder().getData20().length() > 0)
                    buildRowParameters(AppConfiguration.WorkOrderUserData20Label, m_CurrBid.getWorkOrder().getData20(), null, false, false);
            }
            else
            {
                Task foundTask = m_CurrBid.getTask();
                if(foundTask != null)
                {
                    buildRowParameters(getString(R.string.TaskInformation), "", null, false, false);
                    for(int i=0; i<AppConfiguration.TaskInfoDisplayArrayList.size(); i++)
                        addTaskInfoItemAccordingToToken(AppConfiguration.TaskInfoDisplayArrayList.get(i), foundTask);
                }
            }
        }
        else if (currToken.equals("[Data1]"))
        {
            if (currBid.getData1() != null && currBid.getData1().length() > 0)
                buildRowParameters(getResources().getString(R.string.Data1), currBid.getData1(), null, false, false);
        }
        else if (currToken.equals("[Data2]"))
        {
            if (currBid.getData2() != null && currBid.getData2().length() > 0)
                buildRowParameters(getResources().getString(R.string.Data2), currBid.getData2(), null, false, false);
        }
        else if (currToken.equals("[Data3]"))
        {
            if (currBid.getData3() != null && currBid.getData3().length() > 0)
                buildRowParameters(getResources().getString(R.string.Data3), currBid.getData3(), null, false, false);
        }
        else if (currToken.equals("[Data4]"))
        {
            if (currBid.getData4() != null && currBid.getData4().length() > 0)
                buildRowParameters(getResources().getString(R.string.Data4), currBid.getData4(), null, false, false);
        }
        else if (currToken.equals("[Data5]"))
        {
            if (currBid.getData5() != null && currBid.getData5().length() > 0)
                buildRowParameters(getResources().getString(R.string.Data5), currBid.getData5(), null, false, false);
        }
        else if (currToken.equals("[Data6]"))
        {
            if (currBid.getData6() != null && currBid.getData6().length() > 0)
                buildRowParameters(getResources().getString(R.string.Data6), currBid.getData6(), null, false, false);
        }
        else if (currToken.equals("[Data7]"))
        {
            if (currBid.getData7() != null && currBid.getData7().length() > 0)
                buildRowParameters(getResources().getString(R.string.Data7), currBid.getData7(), null, false, false);
        }
        else if (currToken.equals("[Data8]"))
        {
            if (currBid.getData8() != null && currBid.getData8().length() > 0)
                buildRowParameters(getResources().getString(R.string.Data8), currBid.getData8(), null, false, false);
        }
        else if (currToken.equals("[Data9]"))
        {
            if (currBid.getData9() != null && currBid.getData9().length() > 0)
                buildRowParameters(getResources().getString(R.string.Data9), currBid.getData9(), null, false, false);
        }
        else if (currToken.equals("[Data10]"))
        {
            if (currBid.getData10() != null && currBid.getData10().length() > 0)
                buildRowParameters(getResources().getString(R.string.Data10), currBid.getData10(), null, false, false);
        }
        else if (currToken.equals("[RelatedNumber]"))
        {
            if (m_CurrBid.getWorkOrder() != null)
                buildRowParameters(getResources().getString(R.string.WorkOrder), "" + currBid.getWorkOrder().getNumber(), null, false, false);
            else if(m_CurrBid.getTask() != null)
                buildRowParameters(getResources().getString(R.string.Task), currBid.getTask().getGUID(), null, false, false);
        }
        else if (currToken.equals("[RelatedData1]"))
        {
            if (m_CurrBid.getWorkOrder() != null)
                buildRowParameters(AppConfiguration.WorkOrderUserData1Label, "" + currBid.getWorkOrder().getData1(), null, false, false);
            else if(m_CurrBid.getTask() != null)
                buildRowParameters(AppConfiguration.TaskUserData1Label, currBid.getTask().getData1(), null, false, false);
        }
        else if (currToken.equals("[RelatedData2]"))
        {
            if (m_CurrBid.getWorkOrder() != null)
                buildRowParameters(AppConfiguration.WorkOrderUserData2Label, "" + currBid.getWorkOrder().getData2(), null, false, false);
            else if(m_CurrBid.getTask() != null)
                buildRowParameters(AppConfiguration.TaskUserData2Label, currBid.getTask().getData2(), null, false, false);
        }
        else if (currToken.equals("[RelatedData3]"))
        {
            if (m_CurrBid.getWorkOrder() != null)
                buildRowParameters(AppConfiguration.WorkOrderUserData3Label, "" + currBid.getWorkOrder().getData3(), null, false, false);
            else if(m_CurrBid.getTask() != null)
                buildRowParameters(AppConfiguration.TaskUserData3Label, currBid.getTask().getData3(), null, false, false);
        }
        else if (currToken.equals("[RelatedData4]"))
        {
            if (m_CurrBid.getWorkOrder() != null)
                buildRowParameters(AppConfiguration.WorkOrderUserData4Label, "" + currBid.getWorkOrder().getData4(), null, false, false);
            else if(m_CurrBid.getTask() != null)
                buildRowParameters(AppConfiguration.TaskUserData4Label, currBid.getTask().getData4(), null, false, false);
        }
        else if (currToken.equals("[RelatedData5]"))
        {
            if (m_CurrBid.getWorkOrder() != null)
                buildRowParameters(AppConfiguration.WorkOrderUserData5Label, "" + currBid.getWorkOrder().getData5(), null, false, false);
            else if(m_CurrBid.getTask() != null)
                buildRowParameters(AppConfiguration.TaskUserData5Label, currBid.getTask().getData5(), null, false, false);
        }
        else if (currToken.equals("[RelatedData6]"))
        {
            if (m_CurrBid.getWorkOrder() != null)
                buildRowParameters(AppConfiguration.WorkOrderUserData6Label, "" + currBid.getWorkOrder().getData6(), null, false, false);
            else if(m_CurrBid.getTask() != null)
                buildRowParameters(AppConfiguration.TaskUserData6Label, currBid.getTask().getData6(), null, false, false);
        }
        else if (currToken.equals("[RelatedData7]"))
        {
            if (m_CurrBid.getWorkOrder() != null)
                buildRowParameters(AppConfiguration.WorkOrderUserData7Label, "" + currBid.getWorkOrder().getData7(), null, false, false);
            else if(m_CurrBid.getTask() != null)
                buildRowParameters(AppConfiguration.TaskUserData7Label, currBid.getTask().getData7(), null, false, false);
        }
        else if (currToken.equals("[RelatedData8]"))
        {
            if (m_CurrBid.getWorkOrder() != null)
                buildRowParameters(AppConfiguration.WorkOrderUserData8Label, "" + currBid.getWorkOrder().getData8(), null, false, false);
            else if(m_CurrBid.getTask() != null)
                buildRowParameters(AppConfiguration.TaskUserData8Label, currBid.getTask().getData8(), null, false, false);
        }
        else if (currToken.equals("[RelatedData9]"))
        {
            if (m_CurrBid.getWorkOrder() != null)
                buildRowParameters(AppConfiguration.WorkOrderUserData9Label, "" + currBid.getWorkOrder().getData9(), null, false, false);
            else if(m_CurrBid.getTask() != null)
                buildRowParameters(AppConfiguration.TaskUserData9Label, currBid.getTask().getData9(), null, false, false);
        }
        else if (currToken.equals("[RelatedData10]"))
        {
            if (m_CurrBid.getWorkOrder() != null)
                buildRowParameters(AppConfiguration.WorkOrderUserData10Label, "" + currBid.getWorkOrder().getData10(), null, false, false);
            else if(m_CurrBid.getTask() != null)
                buildRowParameters(AppConfiguration.TaskUserData10Label, currBid.getTask().getData10(), null, false, false);
        }
        else if (currToken.equals("[RelatedData11]"))
        {
            if (m_CurrBid.getWorkOrder() != null)
                buildRowParameters(AppConfiguration.WorkOrderUserData11Label, "" + currBid.getWorkOrder().getData11(), null, false, false);
            else if(m_CurrBid.getTask() != null)
                buildRowParameters(AppConfiguration.TaskUserData11Label, currBid.getTask().getData11(), null, false, false);
        }
        else if (currToken.equals("[RelatedData12]"))
        {
            if (m_CurrBid.getWorkOrder() != null)
                buildRowParameters(AppConfiguration.WorkOrderUserData12Label, "" + currBid.getWorkOrder().getData12(), null, false, false);
            else if(m_CurrBid.getTask() != null)
                buildRowParameters(AppConfiguration.TaskUserData12Label, currBid.getTask().getData12(), null, false, false);
        }
        else if (currToken.equals("[RelatedData13]"))
        {
            if (m_CurrBid.getWorkOrder() != null)
                buildRowParameters(AppConfiguration.WorkOrderUserData13Label, "" + currBid.getWorkOrder().getData13(), null, false, false);
            else if(m_CurrBid.getTask() != null)
                buildRowParameters(AppConfiguration.TaskUserData13Label, currBid.getTask().getData13(), null, false, false);
        }
        else if (currToken.equals("[RelatedData14]"))
        {
            if (m_CurrBid.getWorkOrder() != null)
                buildRowParameters(AppConfiguration.WorkOrderUserData14Label, "" + currBid.getWorkOrder().getData14(), null, false, false);
            else if(m_CurrBid.getTask() != null)
                buildRowParameters(AppConfiguration.TaskUserData14Label, currBid.getTask().getData14(), null, false, false);
        }
        else if (currToken.equals("[RelatedData15]"))
        {
            if (m_CurrBid.getWorkOrder() != null)
                buildRowParameters(AppConfiguration.WorkOrderUserData15Label, "" + currBid.getWorkOrder().getData15(), null, false, false);
            else if(m_CurrBid.getTask() != null)
                buildRowParameters(AppConfiguration.TaskUserData15Label, currBid.getTask().getData15(), null, false, false);
        }
        else if (currToken.equals("[RelatedData16]"))
        {
            if (m_CurrBid.getWorkOrder() != null)
                buildRowParameters(AppConfiguration.WorkOrderUserData16Label, "" + currBid.getWorkOrder().getData16(), null, false, false);
            else if(m_CurrBid.getTask() != null)
                buildRowParameters(AppConfiguration.TaskUserData16Label, currBid.getTask().getData16(), null, false, false);
        }
        else if (currToken.equals("[RelatedData17]"))
        {
            if (m_CurrBid.getWorkOrder() != null)
                buildRowParameters(AppConfiguration.WorkOrderUserData17Label, "" + currBid.getWorkOrder().getData17(), null, false, false);
            else if(m_CurrBid.getTask() != null)
                buildRowParameters(AppConfiguration.TaskUserData17Label, currBid.getTask().getData17(), null, false, false);
        }
        else if (currToken.equals("[RelatedData18]"))
        {
            if (m_CurrBid.getWorkOrder() != null)
                buildRowParameters(AppConfiguration.WorkOrderUserData18Label, "" + currBid.getWorkOrder().getData18(), null, false, false);
            else if(m_CurrBid.getTask() != null)
                buildRowParameters(AppConfiguration.TaskUserData18Label, currBid.getTask().getData18(), null, false, false);
        }
        else if (currToken.equals("[RelatedData19]"))
        {
            if (m_CurrBid.getWorkOrder() != null)
                buildRowParameters(AppConfiguration.WorkOrderUserData19Label, "" + currBid.getWorkOrder().getData19(), null, false, false);
            else if(m_CurrBid.getTask() != null)
                buildRowParameters(AppConfiguration.TaskUserData19Label, currBid.getTask().getData19(), null, false, false);
        }
        else if (currToken.equals("[RelatedData20]"))
        {
            if (m_CurrBid.getWorkOrder() != null)
                buildRowParameters(AppConfiguration.WorkOrderUserData20Label, "" + currBid.getWorkOrder().getData20(), null, false, false);
            else if(m_CurrBid.getTask() != null)
                buildRowParameters(AppConfiguration.TaskUserData20Label, currBid.getTask().getData20(), null, false, false);
        }
        else if (currToken.equals("[RelatedData21]"))
        {
            if (m_CurrBid.getTask() != null)
                buildRowParameters(AppConfiguration.TaskUserData21Label, currBid.getTask().getData21(), null, false, false);
        }
        else if (currToken.equals("[RelatedData22]"))
        {
            if (m_CurrBid.getTask() != null)
                buildRowParameters(AppConfiguration.TaskUserData22Label, currBid.getTask().getData22(), null, false, false);
        }
        else if (currToken.equals("[RelatedData23]"))
        {
            if (m_CurrBid.getTask() != null)
                buildRowParameters(AppConfiguration.TaskUserData23Label, currBid.getTask().getData23(), null, false, false);
        }
        else if (currToken.equals("[RelatedData24]"))
        {
            if (m_CurrBid.getTask() != null)
                buildRowParameters(AppConfiguration.TaskUserData24Label, currBid.getTask().getData24(), null, false, false);
        }
        else if (currToken.equals("[RelatedData25]"))
        {
            if (m_CurrBid.getTask() != null)
                buildRowParameters(AppConfiguration.TaskUserData25Label, currBid.getTask().getData25(), null, false, false);
        }
        else if (currToken.equals("[RelatedData26]"))
        {
            if (m_CurrBid.getTask() != null)
                buildRowParameters(AppConfiguration.TaskUserData26Label, currBid.getTask().getData26(), null, false, false);
        }
        else if (currToken.equals("[RelatedData27]"))
        {
            if (m_CurrBid.getTask() != null)
                buildRowParameters(AppConfiguration.TaskUserData27Label, currBid.getTask().getData27(), null, false, false);
        }
        else if (currToken.equals("[RelatedData28]"))
        {
            if (m_CurrBid.getTask() != null)
                buildRowParameters(AppConfiguration.TaskUserData28Label, currBid.getTask().getData28(), null, false, false);
        }
        else if (currToken.equals("[RelatedData29]"))
        {
            if (m_CurrBid.getTask() != null)
                buildRowParameters(AppConfiguration.TaskUserData29Label, currBid.getTask().getData29(), null, false, false);
        }
        else if (currToken.equals("[RelatedData30]"))
        {
            if (m_CurrBid.getTask() != null)
                buildRowParameters(AppConfiguration.TaskUserData30Label, currBid.getTask().getData30(), null, false, false);
        }
        else
        {
            buildRowParameters(currToken, "Undefined", null, false, false);
        }
    }

    /**
     * Uses the form-fill links, or all task links when there are none. Returns true if any
     * available form among them has a non-null category guid.
     */
    private boolean isFormsHasCategories()
    {
        ArrayList<FormLink> currLinks = new ArrayList<>();
        currLinks = AppConfiguration.DB.getFormsLinks(FormLink.eType.Task, ServerUpdater.eEntryType.TaskFormFill, null);
        if(currLinks.size() == 0)
            currLinks = AppConfiguration.DB.getFormsLinks(FormLink.eType.Task, null, null);

        if(currLinks.size() > 0)
            for(int i=0; i<currLinks.size(); i++)
            {
                for(Form frm : AppConfiguration.DB.getFormsWithoutPreDeletedAsArray(currLinks, AppConfiguration.CheckPermission2(524288)))
                {
                    if(frm.getCategoryGuid() != null) return true;
                }
            }

        return false;
    }

    /**
     * Dismisses the progress dialog and opens CustomerVisitsListActivity. A failed request shows
     * the connection dialog instead.
     */
    private void showCustomerVisitsList()
    {
        m_ProgressDialog.dismiss();
        if (!isSuccessfullySent)
        {
            showConnectionFailedDialog();
            return;
        }
        Intent i = new Intent(TableActivity.this, CustomerVisitsListActivity.class);
        startActivity(i);
    }

    /**
     * Keeps the screen on, clears the catalog limit flag and downloads on a worker thread while a
     * Timer messages progressHandler. The progress dialog is horizontal and cannot be cancelled.
     * The timer is cancelled after the download returns and before the final runnable is posted.
     */
    private void downloadCatalogItems()
    {
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Reset before the download starts. onCreate reads this flag to enable or disable the
        // last-items button.
        ObjectsParser.isCatalogItemsLimit = false;
        m_ProcessThread = new Thread() {
            @Override public void run() {
                ObjectsParser.isCatalogItemsSearchResults = false;

                TimerTask timerTask = new TimerTask() {
                    @Override public void run()
                    {
                        progressHandler.sendMessage(progressHandler.obtainMessage());
                    }
                };

                m_Timer = new Timer();
                // A delay of 0 and a period of 100 ms give an immediate first update, then about
                // ten per second.
                m_Timer.scheduleAtFixedRate(timerTask, 0, 100);
                isSuccessfullySent = Utils.downloadCatalogItemsFromTransactionID();

                m_Timer.cancel();
                m_Handler.post(m_UpdateUIAfterDownloadCatalog);
            }
        };
        m_ProcessThread.start();
        // The dialog is created after start(), but progress messages and the final runnable run on
        // the UI thread after this method assigns and shows it.
        m_ProgressDialog = new ProgressDialog(TableActivity.this);
        m_ProgressDialog.setCancelable(false);
        m_ProgressDialog.setMessage(getResources().getString(R.string.LoadingData));
        m_ProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        m_ProgressDialog.show();
    }

    /**
     * Holds one boolean, which is set only through its constructor.
     */
    private class DataObject
    {
        public boolean isSuccessfullySentDialogDisplayed = false;
        public DataObject(boolean isSuccessfullySentDialogDisplayed) {
            this.isSuccessfullySentDialogDisplayed = isSuccessfullySentDialogDisplayed;
        }
    }
}
