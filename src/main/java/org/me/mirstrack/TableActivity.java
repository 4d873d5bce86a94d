package org.me.mirstrack;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.Timer;
import org.me.mirstrack.Objects.Bid;
import org.me.mirstrack.Objects.CatalogItemToSend;
import org.me.mirstrack.Objects.ObjectsParser;
import org.me.mirstrack.Objects.POI;
import org.me.mirstrack.Objects.PredefinedMessage;
import org.me.mirstrack.Objects.WorkOrder;

/**
 * Screen that lists one kind of object in a table; the kind comes from the "ObjectType" intent
 * extra and decides the layout, the column titles and whether the selected catalog items are
 * loaded on start.
 */
public class TableActivity extends AppCompatBaseActivity implements ActivityCompat.OnRequestPermissionsResultCallback  {

    /**
     * onCreate maps the "ObjectType" extra onto these values by exact, case-sensitive name; any
     * string it does not list becomes MD.
     */
    public enum eObjectType {MD, Tasks, TasksOthers, GPSData, CatalogItemsTasks, CatalogItemsOrders, SelectedCatalogItemsTasks, SelectedCatalogItemsOrders, CustomerDetails, TaskAdditionalInfo, Catalog, TasksUnassigned, WorkOrder, BidInfo, TaskForWorkOrder}

    // Menu commands
    private static final int DELETE_MENU_ID = 2;
    private static final int EDIT_MENU_ID = 3;
    public static final int Menu_AcceptBid = 2;
    public static final int Menu_RejectBid = 3;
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
    public static final int Menu_EndAndCloseTask = 19;
    public static final int Menu_Edit = 20;

    private final int Menu_TaskAdditionalInfo = 22;
    private static final int ADD_MENU_ID = 21;
    private static final int LastCatalogItems_MENU_ID = 23;
    public static final int Menu_Reassign = 24;
    public static final int Menu_ReassignToMe = 25;
    public static final int Menu_Map = 26;
    public static final int Menu_Waze = 27;
    private static final int REFRESH_MENU_ID = 28;
    private final int Menu_OTExtensionButton = 29;
    private final int Menu_TaskExternalFile = 30;

    // Requests Codes
    private static final int RequestCode_ReturnFromTaskReportActivity = 7;
    private final int RequestCode_AfterReassignTask = 8;
    private static final int RequestCode_ReturnFromMapActivity = 1;
    private static final int RequestCode_ReturnFromEditActivity = 2;
    private static final int RequestCode_SelectedItemEditActivity = 3;
    private static final int RequestCode_SelectedItemAddActivity = 4;
    private static final int RequestCode_SelectedItemAfterAddActivity = 5;
    private static final int RequestCode_OTExtension = 6;

    private POI m_CurrPoi;
    private WorkOrder m_CurrWorkOrder;
    private Bid m_CurrBid;
    private String m_CommandTitle;
    private String m_CategoryName;
    private ArrayList<PredefinedMessage> m_PredefinedMessages;

    private double m_TotalPrice;
    private int m_SelectedItemPosition;
    private boolean isSuccessfullySent;

    Timer m_Timer;

    /**
     * Created while the activity is constructed, so it is bound to the UI thread. The runnables
     * below are posted to it so that work finished on m_ProcessThread touches views only on that
     * thread.
     */
    final Handler m_Handler = new Handler();
    final Runnable m_UpdateUIAfterDownloadEmployeeList = new Runnable() {
        public void run() {
            showEmployeesList();
        }
    };
    final Runnable m_UpdateUI = new Runnable() {
        public void run() {
            updateUI();
        }
    };
    final Runnable m_UpdateUICustomerDetails = new Runnable() {
        public void run() {
            updateUICustomerDetails();
        }
    };
    final Runnable m_UpdateUIWorkOrder = new Runnable() {
        public void run() {
            updateUIWorkOrder();
        }
    };
    final Runnable m_UpdateUIAfterBidRequest = new Runnable() {
        public void run() {
            updateUIAfterBidRequest();
        }
    };
    final Runnable m_UpdateUIAfterDownloadCatalog = new Runnable() {
        public void run() {
            updateUIAfterDownloadCatalog();
        }
    };
    final Runnable m_UpdateUIAfterPrepareTaskExternalFileForDownload = new Runnable() {
        public void run() {
            // Ask for the storage permission before downloading the file
            if (ContextCompat.checkSelfPermission(TableActivity.this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

                // Request code 4 marks this request in the permission result callback; when
                // permission is missing, downloadFile is not called from here.
                ActivityCompat.requestPermissions(TableActivity.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        4);
            } else {
                downloadFile();
            }
        }
    };
    // Customer Visits
    final Runnable m_UpdateUIAfterCustomerVisitsList = new Runnable() {
        public void run() {
            showCustomerVisitsList();
        }
    };


    /**
     * Messages carry no data and only trigger a refresh. The dialog is filled from the static
     * progress fields in ObjectsParser, so workers update those fields before sending a message
     * here.
     */
    Handler progressHandler = new Handler() {
        public void handleMessage(Message msg) {
            m_ProgressDialog.setProgress(ObjectsParser.numOfCatalogNumbersParsed);
            m_ProgressDialog.setMax(ObjectsParser.totalNumOfCatalogNumbersToDownload);
            m_ProgressDialog.setMessage(ObjectsParser.progressBarMessage);
        };
    };

    private eObjectType m_ObjectType;

    private Thread m_ProcessThread;
    /**
     * Starts empty rather than null so the size check at the end of onCreate is always valid.
     */
    private ArrayList<CatalogItemToSend> m_CurrSelectedCatalogItems = new ArrayList<CatalogItemToSend>();
    private boolean m_IsAfterRetain = false;
    private long m_LastTimeOptionMenuPressed;
    private ProgressDialog m_ProgressDialog;
    private LayoutInflater vi = null;
    private String m_FileName = "";
    private String m_FileURL = "";
    private String m_PhoneNum = "";
    private boolean m_IsAssignToMeOnly = false;
    private boolean m_IsSuccessfullySentDialogDisplayed = false;

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Must run before any view or intent access below.
        super.onCreate(savedInstanceState);

        // Lock the screen orientation
        Utils.lockOrientation(this);

        // Create a LayoutInflater for this activity
        vi = (LayoutInflater) getSystemService(this.LAYOUT_INFLATER_SERVICE);

        // Default for both a missing extras bundle and an unrecognised type string.
        m_ObjectType = eObjectType.MD;

        final Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // Get object type to view
            final String objectTypeString = extras.getString("ObjectType");

            // Set corresponding object type to display
            if (objectTypeString.equals("Tasks")) {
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
                                                                // Only TaskAdditionalInfo reads a command title; for
                                                                // every other type m_CommandTitle stays null.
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
            // Read for every type, including MD; stays null when the extra is absent.
            m_CategoryName = extras.getString("CategoryName");
            // Defaults to false when the extra is absent.
            m_IsAssignToMeOnly = extras.getBoolean("IsAssignToMeOnly", false);
        }

        // Set the layout according to the object type
        switch (m_ObjectType) {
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

                }
                // 3 columns
                setContentView(R.layout.table_3_columns_with_finish_button_main);


                // Connect the finish button
                final Button button = (Button) findViewById(R.id.finish);
                // Finishing is the only exit wired here; the selection screens have no other close
                // button in this layout.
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
                title1.setWidth(20 * AppConfiguration.ScreenWidth / 100);
                title1.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
                title1.setPadding(10, 5, 5, 5);

                // Both flags are independent, so with both set, columns 1 and 2 each show the Qty
                // title.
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

                if (AppConfiguration.ShowCatalogItemQuantityInsteadOfCatalogItemNumber) {
                    title2.setText(R.string.Qty);
                } else {
                    title2.setText(R.string.CatNum);
                }

                // The columns are RTL, so column 3 is Catalog Item Name
                final TextView title3 = (TextView) findViewById(R.id.ColumnTitle3);
                title3.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
                title3.setWidth(55 * AppConfiguration.ScreenWidth / 100);
                // Right padding of 30 sets the outermost RTL column off from the screen edge.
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

                // Same rule as the RTL branch: the middle column shows quantity or catalog number
                // regardless of direction.
                if (AppConfiguration.ShowCatalogItemQuantityInsteadOfCatalogItemNumber) {
                    title2.setText(R.string.Qty);
                } else {
                    title2.setText(R.string.CatNum);
                }

                final TextView title3 = (TextView) findViewById(R.id.ColumnTitle3);
                title3.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
                title3.setWidth(20 * AppConfiguration.ScreenWidth / 100);
                // Right padding of 40 keeps the right-aligned price or quantity title off the
                // screen edge.
                title3.setPadding(5, 5, 40, 5);   // Extra right padding
                if (AppConfiguration.ShowCatalogItemQuantityInsteadOfPrice) {
                    title3.setText(R.string.Qty);
                } else {
                    title3.setText(R.string.Price);
                }
            }
        }

        // Runs only after setContentView and the column titles are set, so the layout for the
        // chosen type is already in place.
        buildTableParameters(false);

        // Retain means it's a screen rotation situation
        if (getLastNonConfigurationInstance() != null) {
            m_IsAfterRetain = true;
        }

        // The selected items are fetched only on a fresh start with an empty selection, so a
        // recreated activity does not reload the list. Only the two SelectedCatalogItems types do
        // this.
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
}
