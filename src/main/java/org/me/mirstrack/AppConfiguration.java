/*
 * Holds the app's process-wide configuration and session state as static members of a class that
 * cannot be instantiated. It defines fixed defaults, one-bit constants for four permission words,
 * the system-module word and the catalog word, preference key strings, and many non-final public
 * fields that any code in the app can reassign. The check methods AND a caller's mask against the
 * matching current word and report whether any bit overlaps, so that word must be assigned before
 * the checks mean anything. The default locale's language is read once at class load; it seeds the
 * right-to-left flag and picks the language id that getLocaleLCID returns. Small enums, each
 * backed by an explicit int, supply values for the rule tables and sort settings.
 */
package org.me.mirstrack;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.PointF;
import android.util.Log;
import android.widget.ArrayAdapter;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;

import org.me.mirstrack.Database.DatabaseManager;
import org.me.mirstrack.Forms.Form;
import org.me.mirstrack.Forms.FormFieldToSend;
import org.me.mirstrack.Forms.FormToSend;
import org.me.mirstrack.Map.LayerItem;
import org.me.mirstrack.NetworkConnection.ServerUpdater;
import org.me.mirstrack.Objects.Bid;
import org.me.mirstrack.Objects.CatalogItemToSend;
import org.me.mirstrack.Objects.ICatalogCategoryItem;
import org.me.mirstrack.Objects.MobileDevice;
import org.me.mirstrack.Objects.OldFormField;
import org.me.mirstrack.Objects.OutboxItem;
import org.me.mirstrack.Objects.POI;
import org.me.mirstrack.Objects.Provider;
import org.me.mirstrack.Objects.Task;
import org.me.mirstrack.Objects.WorkOrder;

public final class AppConfiguration {
    public static final String PREFS_NAME = "MyPrefsFile";
    /**
     * Both locale strings are computed once, when the class loads, from the default Locale at that
     * moment. A later change to the device or default locale is not reflected here. m_IsRTL and
     * getLocaleLCID both read CurrentLangCode, so they see the same frozen value.
     */
    public static final String CurrentLocale = Locale.getDefault().getDisplayName();
    public static final String CurrentLangCode = Locale.getDefault().getLanguage();
    /**
     * Read as a java.text date pattern, this gives exactly 12 digits with no separators: two for
     * the day, two for the month, four for the year, then hour (HH, 0–23) and minute. Changing the
     * pattern changes the length and order of any text built from it.
     */
    public static final String DateFormat = "ddMMyyyyHHmm";
    public static final String GetProviderSMS = "+15550100100";
    public static final String FilePathExtension = "OTExtension.txt";
    public static final String AppTag = "OT_Tag";
    public static final String FilePathMapSets = "OCmapSets.xml";
    public static final String DirectoryMapSets = "OCMaps";

    /**
     * The reference is final and cannot be replaced, but the Provider object behind it is shared
     * by every caller. Any change to provider data goes through that one instance.
     */
    public static final Provider CurrentProvider = new Provider();

    public static int DoubleTapInterval = 2000;
    /**
     * Unlike the other Default_ values this is not final. ServerProtocol copies it only once, at
     * class initialisation, so reassigning it later does not change ServerProtocol.
     */
    public static int Default_ServerProtocol = 12;

    /**
     * Same value as LANGUAGE_ENGLISH, which is also UILanguage's starting value.
     */
    public static final int Default_UI_Language = 1033;
    public static final int Default_Permissions = 0;
    public static final int Default_SystemModules = 0;
    public static final boolean Default_LoadConfigFromServerAtStartup = true;
    public static final int Default_ProhibitClockInClockOutRadius = 0;
    public static final int Default_RequireCustomerSelectionRadius = 0;

    public final static int Default_GPSSamplingDelay = 120;
    public final static int Default_UserType = 0;
    public final static int Default_MaxDiscount = 0;

    /**
     * Bits of the Permissions word, tested with CheckPermission. Each constant is a single power
     * of two, so several can be combined with | into one int word. The values are not listed in
     * numeric order, so check the whole group before picking a new bit.
     */
    public static final int Permissions_ViewMaps = 0x1;
    public static final int Permissions_ViewFreeBusy = 0x2;
    public static final int Permissions_ViewReports = 0x4;
    public static final int Permissions_ViewTaskAck = 0x8;
    public static final int Permissions_ViewTaskStart = 0x10;
    public static final int Permissions_ViewTaskEnd = 0x20;
    public static final int Permissions_ViewTaskClose = 0x40;
    public static final int Permissions_ViewTaskNotDone = 0x80;
    public static final int Permissions_ViewAddTask = 0x100;
    public static final int Permissions_ViewOtherTaskReport = 0x200;
    public static final int Permissions_ReassignTasks = 0x40000000;
    public static final int Permissions_AddCatalogItemsToEntries = 0x100000;
    public static final int Permissions_SearchInGlobalCatalog = 0x10000000;
    public static final int Permissions_AutoSendTaskAckWhenViewingTaskDetails = 0x20000000;
    public static final int Permissions_HideAllPoisNotAssociatedWithEmployee = 0x4000000;
    public static final int Permissions_CreatePoi = 0x2000000;
    public static final int Permissions_AddCustomerOrder = 0x800000;

    /**
     * These two have no Permissions_ prefix, yet their bits, 0x200000 and 0x400000, fall into gaps
     * between the Permissions_ values without overlapping any of them.
     */
    public static final int RequireCatalogItemsOnTaskEnd = 0x200000;
    public static final int RequireCatalogItemsOnTaskClose = 0x400000;

    /**
     * Bits of the Permissions2 word, tested with CheckPermission2. Every value here is a distinct
     * power of two, though 0x4 is not used.
     */
    public static final int Permissions2_RequireAdditionalInfoOnPunchIn = 0x1;
    public static final int Permissions2_RequireAdditionalInfoOnPunchOut = 0x2;
    public static final int Permissions2_DisplayTaskEntryOptionsInOrder = 0x8;
    public static final int Permissions2_ProhibitTaskStartStopCloseEnrouteIfAnotherTaskIsInProgress = 0x10;
    public static final int Permissions2_RequireCustomerOnPunchIn = 0x20;
    public static final int Permissions2_RequireCustomerOnPunchOut = 0x40;
    public static final int Permissions2_AllowTaskListGrouping = 0x800000;
    public static final int Permissions2_ViewAmountSold = 0x4000;
    public static final int Permissions2_ViewTraining = 0x8000;
    public static final int Permissions2_ViewOnCall = 0x2000;
    public static final int Permissions2_ViewSickness = 0x1000;
    public static final int Permissions2_ViewMilitaryReserveDuty = 0x800;
    public static final int Permissions2_ViewVacation = 0x400;
    public static final int Permissions2_ViewChildSickness = 0x10000;
    public static final int Permissions2_ViewFloatingHoliday = 0x20000;
    public static final int Permissions2_ViewUnusualEvent = 0x40000;
    public static final int Permissions2_ViewUnpublishedForms = 0x80000;
    public static final int Permissions2_RequireLoginToClient = 0x20000000;
    public static final int Permissions2_ViewEnrouteToTask = 0x40000000;
    public static final int Permissions2_RequireLocationOnTaskEntries = 0x100;
    public static final int Permissions2_RequireLocationOnAttendanceEntries = 0x200;
    public static final int Permissions2_WarnWhenNoLocationOnTaskEntries = 0x1000000;
    public static final int Permissions2_WarnWhenNoLocationOnAttendanceEntries = 0x2000000;
    public static final int Permissions2_AllowWorkingInOfflineMode = 0x10000000;
    public static final int Permissions2_ViewTaskFormFill = 0x8000000;
    public static final int Permissions2_FillForms = 0x100000;
    public static final int Permissions2_RequireCustomerOnAddTask = 0x4000000;
    public static final int Permissions2_UpdatePrivateCatalogUnitsInStockWhenSendingEntry = 0x200000;
    public static final int Permissions2_PreventNegativePrivateCatalogUnitsInStockWhenSendingEntry = 0x400000;

    /**
     * Bits of the Permissions3 word, tested with CheckPermission3. Each value is a distinct single
     * bit; 0x1000 is not used.
     */
    public static final int Permissions3_ReorderTasks = 0x1;
    public static final int Permissions3_ViewManagedEmployeesTasks = 0x2;
    public static final int Permissions3_SelfAssignOfUnassignedTasks = 0x4;
    public static final int Permissions3_AddHistoricAttendanceEntries = 0x8;
    public static final int Permissions3_AllowAddPictureFromGallery = 0x10;
    public static final int Permissions3_ViewTaskLoading = 0x20;
    public static final int Permissions3_ViewTaskUnloading = 0x40;
    public static final int Permissions3_RequireTaskEntriesToFollowOrderInRoute = 0x80;
    public static final int Permissions3_ViewOnCallStart = 0x100;
    public static final int Permissions3_ViewOnCallEnd = 0x200;
    public static final int Permissions3_ViewTripStart = 0x400;
    public static final int Permissions3_ViewTripEnd = 0x800;
    public static final int Permissions3_AutoOpenScanTask = 0x2000;
    public static final int Permissions3_OpenSavedFormForTaskEntry = 0x10000;
    public static final int Permissions3_AutoOpenCloseTaskEntry = 0x4000;
    public static final int Permissions3_AutoScanInCloseTaskEntry = 0x8000;
    public static final int Permissions3_AutoOpenScanInCloseTaskEntryAllowSync = 0x20000;
    public static final int Permissions3_ViewTaskDecline = 0x40000;
    public static final int Permissions3_ViewAcceptBid = 0x80000;
    public static final int Permissions3_ViewRejectBid = 0x100000;
    public static final int Permissions3_CanAcceptBidOnlyWhenFree = 0x400000;
    public static final int Permissions3_CanAcceptBidWhileAnotherBidIsInProgress = 0x20000000;
    public static final int Permissions3_ViewArrivedToTask = 0x200000;
    public static final int Permissions3_ViewBreakStart = 0x2000000;
    public static final int Permissions3_ViewBreakEnd = 0x4000000;
    public static final int Permissions3_ViewOfficeWorkStart = 0x800000;
    public static final int Permissions3_ViewOfficeWorkEnd = 0x1000000;
    public static final int Permissions3_ViewAbsentStart = 0x8000000;
    public static final int Permissions3_ViewAbsentEnd = 0x10000000;
    public static final int Permissions3_BrowseCatalog = 0x40000000;

    /**
     * Permissions4 is a long, so these constants carry the L suffix and are tested with
     * CheckPermission4, which takes a long. A bit above 0x80000000 added here would not fit any of
     * the int words.
     */
    public static final long Permissions4_ViewRescheduleTaskRequest = 0x1L;
    public static final long Permissions4_NotTaskDistributionCloseTask = 0x4L;
    public static final long Permissions4_NotTaskDistributionSuspendTask = 0x8L;
    public static final long Permissions4_NotTaskDistributionNotDoneTask = 0x10L;
    public static final long Permissions4_AllowTasksMultiEntries = 0x40L;
    public static final long Permissions4_AllowViewCustomerVisits = 0x200L;
    public static final long Permissions4_ViewAttendanceReport = 0x2000L;
    public static final long Permissions4_BrowsePOIList = 0x800L;
    public static final long Permissions4_ViewTaskEntryCustom1 = 0x800000L;
    public static final long Permissions4_ViewTaskEntryCustom2 = 0x1000000L;
    public static final long Permissions4_ViewTaskEntryCustom3 = 0x4000000L;
    public static final long Permissions4_ViewTaskEntryCustom4 = 0x8000000L;
    /**
     * This task-start requirement lives in the long Permissions4 word. The matching end and close
     * requirements are int bits placed beside the Permissions_ constants.
     */
    public static final long Permissions4_RequireCatalogItemsOnTaskStart = 0x200000L;

    /**
     * Bits of the SystemModules word, tested with CheckSystemModules.
     */
    public static final int SystemModules_Tasks = 0x1;
    public static final int SystemModules_TimeSheet = 0x2;
    public static final int SystemModules_IVR = 0x4;
    public static final int SystemModules_WAP = 0x8;
    public static final int SystemModules_SaveLocation = 0x10;
    public static final int SystemModules_SMS = 0x20;
    public static final int SystemModules_EmergencyModule = 0x40;
    public static final int SystemModules_NoPrivacyModule = 0x80;
    public static final int SystemModules_RouteOptimization = 0x4000;
    public static final int SystemModules_Orders = 0x400;
    public static final int SystemModules_Forms = 0x800;
    public static final int SystemModules_Distribution = 0x800000;
    public static final int SystemModules_NavigateToAddressNotXY = 0x10000000;

    /**
     * Screen ids from 0 to 6. StartupScreenType starts at ScreenType_MainMenu.
     */
    public static final int ScreenType_MainMenu = 0;
    public static final int ScreenType_TasksList = 1;
    public static final int ScreenType_UnassignedTasks = 2;
    public static final int ScreenType_MDList = 3;
    public static final int ScreenType_Forms = 4;
    public static final int ScreenType_Bids = 5;
    public static final int ScreenType_Distribution = 6;

    public static final int UserType_Employee = 0;
    public static final int UserType_Manager = 1;

    /**
     * Default_AppState and the runtime AppState field both start at AppState_On.
     */
    public static final int AppState_Off = 0;
    public static final int AppState_On = 1;
    public final static int Default_AppState = AppState_On;
    public final static int Default_ServerUpdateFrequency = 0;


    /**
     * Bit word read by CanSeeGlobalCatalog (0x1), CanSeePrivateCatalog (0x2) and
     * DowonloadFullCatalogOnFirstActivationOfTheDay (0x4). The two private constants below carry
     * the same values as the first two bits, but those methods test literal masks rather than the
     * constants. With the starting value 0, all three methods return false.
     */
    public static int CatalogPermissions = 0;
    private static final int PrivateCatalog = 2;
    private static final int GlobalCatalog = 1;

    /**
     * 120 × 1000 = 120000.
     */
    public final static int Default_HttpConnectionTimeout = 120 * 1000;

    /**
     * The captured image default is 640 wide by 480 high; the signature default is 160 by 120.
     * Both keep a 4:3 width-to-height ratio.
     */
    public final static int Default_CapturedImageHeight = 480;
    public final static int Default_CapturedImageWidth = 640;

    public final static int Default_SignatureImageHeight = 120;
    public final static int Default_SignatureImageWidth = 160;

    public static final double Default_LimitQuantitiesToMultiplesOf = 0.0001;



    /**
     * Numeric language ids. getLocaleLCID returns LANGUAGE_HEBREW, LANGUAGE_Spanish_CostaRica or
     * LANGUAGE_ENGLISH, or 1049 for "ru". It never returns LANGUAGE_ARABIC_JORDAN or
     * LANGUAGE_Spanish_Colombia.
     */
    public static final int LANGUAGE_ENGLISH = 1033;
    public static final int LANGUAGE_HEBREW = 1037;
    public static final int LANGUAGE_ARABIC_JORDAN = 11265;
    public static final int LANGUAGE_Spanish_CostaRica = 5130;
    public static final int LANGUAGE_Spanish_Colombia = 9226;

    public static Context ApplicationContext;
    /**
     * 86400000 = 24 × 60 × 60 × 1000, the same kind of product that defines the one-hour interval
     * two lines below. This field is not final, unlike TaskListUpdateInterval.
     */
    public static long CatalogUpdateInterval = 86400000;
    /**
     * 1200000 = 20 × 60 × 1000.
     */
    public static final long TaskListUpdateInterval = 1200000;
    public static final long MDListWithAssotiatedObjectsUpdateInterval = 1 * 60  * 60 * 1000; //1 hour
    /**
     * These rule tables stay null until something assigns them, so a lookup before that throws
     * NullPointerException. Hashtable also rejects null keys and null values, so every enum key
     * needs a non-null rule.
     */
    public static Hashtable<ServerUpdater.eEntryType, eRequireSendingFormOptions> RequireSendingFormOptions;
    public static Hashtable<Task.eTaskStatus, eDisplayInMobile> DisplayInMobileRules;
    public static Hashtable<ServerUpdater.eEntryType, eBusyStatus> BusyStatusRules;
    public static String AppTheme_TypeString = "AppTheme";
    public static int AppTheme;

    /**
     * The runtime words start at their defaults, mostly 0. With Permissions* and SystemModules at
     * 0, every CheckPermission* and CheckSystemModules call returns false until real values are
     * assigned.
     */
    public static int AppState = AppState_On;
    public static int UserType = 0;
    public static int SystemModules = 0;
    public static int UILanguage = LANGUAGE_ENGLISH;
    public static int Permissions = 0;
    public static int Permissions2 = 0;
    public static int Permissions3 = 0;
    public static long Permissions4 = 0;
    public static int NavigateOption = 0;
    public static boolean LoadConfigFromServerAtStartup = Default_LoadConfigFromServerAtStartup;
    public static int ServerUpdateFrequency = Default_ServerUpdateFrequency;
    public static int GPSSamplingDelay = Default_GPSSamplingDelay;
    public static String MapsBaseUrl = "";
    public static String EmergencyCallCenter = "";
    public static String SeqUrl = "";
    public static int MaxDiscount = Default_MaxDiscount;
    public static double ProhibitClockInClockOutRadius = Default_ProhibitClockInClockOutRadius;
    public static double RequireCustomerSelectionRadius = Default_RequireCustomerSelectionRadius;
    /**
     * 11 is binary 1011. As a mask over the POIType_ bits it sets POIType_POI (0x1) and
     * POIType_Customer (0x2), leaves POIType_DistributionCenter (0x4) clear, and also sets 0x8.
     */
    public static int ProhibitClockInClockOutRadiusPoiTypeMask = 11;

    public static int CapturedImageHeight = Default_CapturedImageHeight;
    public static int CapturedImageWidth = Default_CapturedImageWidth;
    public static int CapturedImageMaxSize;
    public static int MaxMinutesAgePictureFromGallery;

    public static int SignatureImageHeight = Default_SignatureImageHeight;
    public static int SignatureImageWidth = Default_SignatureImageWidth;

    // two days in milliseconds
    public static long MaxHoursToSaveEntriesWithAck = 1000 * 60 * 60 * 24 * 2;

    /**
     * The *_TypeString fields hold key text; the string itself is the key, not the field name.
     * Some differ from their field names, for example AttendanceCustomerNum_TypeString holds
     * "AttendanceCustomerGuid". Editing the text changes the key.
     */
    public static eMDSortType MDSortType = eMDSortType.ABC;
    public static String MDSortType_TypeString = "MDSortType";

    public static ePOIsSortType POIsSortType = ePOIsSortType.Distance;
    public static String POIsSortType_TypeString = "POIsSortType";

    /**
     * Starts as Free, not as NoChange; see eBusyStatus for the ids.
     */
    public static eBusyStatus BusyStatus = eBusyStatus.Free;
    public static boolean IsUseBusyStatus = false;

    public static String ActiveDevices_TypeString = "ActiveDevicesFilterType";

    public static String PoiTypesToDisplayMask_TypeString = "PoiTypesToDisplayMask";
    /**
     * Starts at 0, so no POIType_ bit is set. PoiTypesToDisplay stays null until assigned.
     */
    public static int PoiTypesToDisplayMask;
    public static ArrayList<POI.PoiType> PoiTypesToDisplay;
    public static boolean HasPrivatePois;

    public static String MapRefreshInterval_TypeString = "MapRefreshInterval";
    public static int MapRefreshInterval = 3600 * 1000; //1 hour by default

    public static String VecLog_TypeString = "VecLogType";
    public static ArrayList<String> VecLog;

    public static String ServerProtocol_TypeString = "ServerProtocol";
    /**
     * Copied from Default_ServerProtocol once, at class initialisation.
     */
    public static int ServerProtocol = Default_ServerProtocol;

    public static String MapSize_TypeString = "MapSizeType";

    public static String ProviderLogoImage_TypeString = "ProviderLogoImage";
    public static String ProviderURL_TypeString = "ProviderURL";
    public static String ProviderURL2_TypeString = "ProviderURL2";
    public static String ProviderName_TypeString = "ProviderName";
    public static String ProviderSendSMSNumber_TypeString = "ProviderSendSMSNumber";
    public static String ProviderLastUseURL_TypeString = "ProviderLastUseURL";

    public static String LastLoginEmployeeNumber_TypeString = "LastLoginEmployeeNumber";
    public static String LastLoginEmployeePassword_TypeString = "LastLoginEmployeePassword";
    public static String LastLoginEmployeeGuid_TypeString = "LastLoginEmployeeGuid";
    public static String IsNumericLogin_TypeString = "IsNumericLogin";

    public static String IMEI_TypeString = "IMEI";
    public static String LastVersionName_TypeString = "LastVersionName";
    public static String LastCatalogUpdated_TypeString = "LastCatalogUpdated";

    /**
     * Catalog bookkeeping starts at 0.
     */
    public static long LastCatalogUpdated = 0;
    public static String LastCatalogUpdatedDay_TypeString = "LastCatalogUpdatedDay";
    public static int LastCatalogUpdatedDay = 0;

    public static boolean LastConnectionSuccessful = true;

    public static long DeviceUpTimeBase = 0;
    public static long GMTOffset = 0;
    public static long ServerTimeUTC = 0;


    public static String SendTaskWarn_TypeString = "SendTaskWarn";
    public static boolean SendTaskWarn = false;

    public static String UseOSM_TypeString = "UseOSMType";
    public static boolean UseOSM = false;

    public static String StartupScreen_TypeString = "StartupScreenType";
    public static int StartupScreenType = ScreenType_MainMenu;

    public static String TasksView_TypeString = "TasksViewType";
    public static String UnassignedTasksView_TypeString = "UnassignedTasksViewType";
    public static String TasksViewGroupBy_TypeString = "TasksViewGroupBy";
    public static String UnassignedTasksViewGroupBy_TypeString = "UnassignedTasksViewGroupBy";
    public static final int TasksView_GroupByCustomer = 1;
    public static final int TasksView_GroupByCategory = 2;
    public static final int TasksView_GroupByData = 3;
    public static final int TasksView_GroupByWorkOrder = 4;
    public static final int TasksView_List = 0;
    public static int TasksView_Type = TasksView_List;
    public static int UnassignedTasksView_Type = TasksView_List;
    public static String TaskViewGroupByData;
    public static String UnassignedTaskViewGroupByData;

    public static String TasksFilter_TypeString = "TasksFilterType";
    public static final int TaskListFilter_All = 0;
    public static final int TaskListFilter_Today = 1;
    public static final int TaskListFilter_Yesterday = 2;
    public static final int TaskListFilter_Tomorrow = 3;
    public static final int TaskListFilter_ThisWeek = 4;
    public static final int ADListFilter_All = 0;
    public static final int ADListFilter_5 = 5;
    public static final int ADListFilter_15 = 15;
    public static final int ADListFilter_30 = 30;
    public static final int ADListFilter_60 = 60;
    public static final int ADListFilter_180 = 180;
    public static final int ADListFilter_600 = 600;
    public static int TaskListFilter = TaskListFilter_All;
    public static int ADListFilter = ADListFilter_All;

    public static final int POIType_Customer = 0x02;
    public static final int POIType_DistributionCenter = 0x04;
    public static final int POIType_POI = 0x01;

    public static String EmployeeNumber;
    public static String EmployeeGuid;
    public static String GroupGuid;

    public static String ShowEndAndCloseTask_TypeString = "ShowEndAndCloseTask";
    public static boolean ShowEndAndCloseTask = true;

    public static String UseGoogleMaps_TypeString = "UseGoogleMaps";
    public static boolean UseGoogleMaps = false;

    public static String ShowCatalogItemQuantityInsteadOfPrice_TypeString = "ShowCatalogItemQuantityInsteadOfPriceType";
    public static boolean ShowCatalogItemQuantityInsteadOfPrice = false;

    public static String ShowCatalogItemQuantityInsteadOfCatalogItemNumber_TypeString = "ShowCatalogItemQuantityInsteadOfCatalogItemNumberType";
    public static boolean ShowCatalogItemQuantityInsteadOfCatalogItemNumber = false;

    public static String UseBarcodeScannerForItemsQuantity_TypeString = "UseBarcodeScannerForItemsQuantity";
    public static boolean UseBarcodeScannerForItemsQuantity = true;

    /**
     * Timestamps left at Java's default of 0 until assigned.
     */
    public static long LastTaskListUpdate;
    public static long LastMDListWithAssotiatedObjectsUpdated;
    public static long LastTemplatesListUpdate;

    /**
     * numOfCatalogNumbersToDownloadMax is computed once during class initialisation: 20 × 16 =
     * 320. Later changes to numOfCatalogNumbersToDownload do not update it, so code that changes
     * one must set the other as well.
     */
    public static final int DEFAULT_numOfCatalogNumbersToDownload = 20;
    public static int numOfCatalogNumbersToDownload = DEFAULT_numOfCatalogNumbersToDownload;
    public static int numOfCatalogNumbersToDownloadMax = numOfCatalogNumbersToDownload * 16;
    /**
     * Shares its name with the method DowonloadFullCatalogOnFirstActivationOfTheDay(). Java keeps
     * fields and methods in separate namespaces, so both can exist. The method tests the literal
     * 0x4 rather than reading this constant.
     */
    private static final int DowonloadFullCatalogOnFirstActivationOfTheDay = 0x04;
    public static String NumOfCatalogItemsToDisplay_TypeString = "NumOfCatalogItemsToDisplayType";
    public static int NumOfCatalogItemsToDisplay = 0;
    public static int NumOfCatalogItemsOnlyQuantity = 200;

    public static String LastLoginEmployeeNumber;
    public static String LastLoginEmployeePassword;
    public static String LastLoginEmployeeGuid;
    public static boolean IsNumericLogin = false;
    public static int BatteryLevel = 255;

    public static long LastCatalogItemTransactionID = 0;
    public static String LastCatalogItemTransactionID_TypeString = "LastCatalogItemTransactionID";
    public static String ConfigResponse_TypeString = "ConfigResponse";
    public static String ConfigResponse;

    public static String LastSelectedCatalogItems_TypeString = "LastSelectedCatalogItems";
    public static ArrayList<ICatalogCategoryItem> LastSelectedCatalogItems;
    public static CatalogItemToSend SelectedCatalogItemToSend;

    public static DatabaseManager DB;

    public static int ScreenWidth;
    public static int ScreenHeight;

    public static int MapSizeOffset = 0;

    public static int MapSet = 0;

    /**
     * Current form-editing state lives in static fields, so every screen that reads them sees the
     * same objects. Nothing in this class guards them against concurrent access.
     */
    public static int CurrentTableMaxRowsRecords;
    public static String[] StaticTableRecordsTitles;
    public static boolean[] StaticTableRecordsFilled;

    public static FormToSend CurrentFormToSend;
    public static FormToSend CurrentCatalogItemFormToSend;
    public static ArrayAdapter<FormFieldToSend> CurrentArrayAdapter;
    public static ArrayList<ArrayList<FormFieldToSend>> CurrentTableRecords;
    public static FormFieldToSend CurrentFormFieldToSend;
    public static ArrayList<OldFormField> OrdersFormFields;

    /**
     * Starts at -1 rather than 0.
     */
    public static long CurrentOutboxID = -1;
    /**
     * Unlike Tasks, Forms, Bids and most other lists here, these lists start as empty instances
     * rather than null.
     */
    public static ArrayList<Long> MultiselectionTasksCurrentOutboxIDs = new ArrayList<Long>();

    public static String TaskListResponse_TypeString = "TaskListResponse";
    public static String TaskListResponse;

    public static boolean ParseConfigFinished = false;

    public static String VersionName = "";
    public static String ApplicationName = "";
    public static String ExtensionVersionName = "";
    public static boolean ViewSearchFieldInTasksList = true;

    /**
     * Static fields initialise in textual order. CurrentLangCode is declared earlier, so it is
     * already set when this expression runs; moving this line above it would make the expression
     * throw NullPointerException. Accepting "iw" as well as "he" keeps Hebrew detected under
     * either code.
     */
    private static boolean m_IsRTL = CurrentLangCode.equals("iw") || CurrentLangCode.equals("he");

    public static String IMEI;
    public static Point ScreenCenterPoint;
    public static LayerItem SelfLocation;
    public static POI SelectedPOI;
    public static POI RouteOptimizationArrivalPOI;
    public static POI RouteOptimizationDeparturePOI;
    public static Task SelectedTask;
    public static WorkOrder SelectedWorkOrder;
    public static MobileDevice SelectedMD;
    public static Bitmap SelectedIcon;
    public static int SelectedIconID;
    public static ArrayList<Bid> Bids;
    public static boolean BidListChanged;
    public static Bid SelectedBid;
    public static ArrayList<String> BidInfoDisplayArrayList;
    public static ArrayList<String> TaskInfoDisplayArrayList;
    public static String DisplayTasksSummary_TypeString = "DisplayTasksSummary";
    public static boolean DisplayTasksSummary = true;

    public static int NumberOfTasksToDisplay;
    public static boolean TaskListChanged = false;
    public static boolean ShowRefreshMessageInMobile;

    /**
     * Tasks, FilteredTasks and TasksForReorder are null until assigned. SelectedTasks and
     * CompletedTasks start empty.
     */
    public static ArrayList<Task> Tasks;
    public static ArrayList<Task> SelectedTasks = new ArrayList<Task>();
    public static ArrayList<Task> FilteredTasks;
    public static ArrayList<Task> TasksForReorder;
    public static ArrayList<String> CompletedTasks = new ArrayList<String>();

    public static ArrayList<Form> Forms;
    public static ArrayList<OutboxItem> SavedForms;
    public static ArrayList<OutboxItem> SentOutboxItems;

    public static boolean IsConfigFromServer = true;

    public static String TasksOrderBy;

    public static Hashtable<String, ArrayList<OldFormField>> TaskItemInCategory;
    public static ArrayList<OldFormField> TaskItemGeneric;
    public static String TaskDisplayRow1;
    public static String TaskDisplayRow2;
    public static String TaskDisplayRow3;
    public static String TaskEntryDisplayRow1;
    public static String TaskEntryDisplayRow2;
    public static String TaskEntryDisplayRow3;
    public static String AttendanceEntryDisplayRow1;
    public static String AttendanceEntryDisplayRow2;
    public static String AttendanceEntryDisplayRow3;
    public static String FormEntryDisplayRow1;
    public static String FormEntryDisplayRow2;
    public static String FormEntryDisplayRow3;
    public static String BidDisplayRow1;
    public static String BidDisplayRow2;
    public static String BidDisplayRow3;
    public static String BidEntryDisplayRow1;
    public static String BidEntryDisplayRow2;
    public static String BidEntryDisplayRow3;
    public static String CatalogItemDisplayRow1;
    public static String CatalogItemDisplayRow2;
    public static String CatalogItemDisplayRow3;

    public static Hashtable<String, ArrayList<OldFormField>> NotDoneTaskFormAdditionInfoFields;
    public static Hashtable<String, ArrayList<OldFormField>> CloseTaskFormAdditionInfoFields;
    public static Hashtable<String, ArrayList<OldFormField>> GenericTaskFormAdditionInfoFields;
    public static Hashtable<String, ArrayList<OldFormField>> OrderItemInCategory;
    public static ArrayList<OldFormField> OrderItemGeneric;

    public static String TaskItemData1Label;
    public static String TaskItemData2Label;
    public static String TaskItemData3Label;
    public static String TaskItemData4Label;
    public static String TaskItemData5Label;
    public static String TaskUserData1Label;
    public static String TaskUserData2Label;
    public static String TaskUserData3Label;
    public static String TaskUserData4Label;
    public static String TaskUserData5Label;
    public static String TaskUserData6Label;
    public static String TaskUserData7Label;
    public static String TaskUserData8Label;
    public static String TaskUserData9Label;
    public static String TaskUserData10Label;
    public static String WorkOrderUserData1Label;
    public static String WorkOrderUserData2Label;
    public static String WorkOrderUserData3Label;
    public static String WorkOrderUserData4Label;
    public static String WorkOrderUserData5Label;
    public static String WorkOrderUserData6Label;
    public static String WorkOrderUserData7Label;
    public static String WorkOrderUserData8Label;
    public static String WorkOrderUserData9Label;
    public static String WorkOrderUserData10Label;
    public static String WorkOrderUserData11Label;
    public static String WorkOrderUserData12Label;
    public static String WorkOrderUserData13Label;
    public static String WorkOrderUserData14Label;
    public static String WorkOrderUserData15Label;
    public static String WorkOrderUserData16Label;
    public static String WorkOrderUserData17Label;
    public static String WorkOrderUserData18Label;
    public static String WorkOrderUserData19Label;
    public static String WorkOrderUserData20Label;
    public static String TaskUserData11Label;
    public static String TaskUserData12Label;
    public static String TaskUserData13Label;
    public static String TaskUserData14Label;
    public static String TaskUserData15Label;
    public static String TaskUserData16Label;
    public static String TaskUserData17Label;
    public static String TaskUserData18Label;
    public static String TaskUserData19Label;
    public static String TaskUserData20Label;
    public static String TaskUserData21Label;
    public static String TaskUserData22Label;
    public static String TaskUserData23Label;
    public static String TaskUserData24Label;
    public static String TaskUserData25Label;
    public static String TaskUserData26Label;
    public static String TaskUserData27Label;
    public static String TaskUserData28Label;
    public static String TaskUserData29Label;
    public static String TaskUserData30Label;

    public static String[] ButtonsMainMenu;
    public static String[] ButtonsTaskDetails;

    public static String BidUserData1Label;
    public static String BidUserData2Label;
    public static String BidUserData3Label;
    public static String BidUserData4Label;
    public static String BidUserData5Label;
    public static String BidUserData6Label;
    public static String BidUserData7Label;
    public static String BidUserData8Label;
    public static String BidUserData9Label;
    public static String BidUserData10Label;

    public static String PoiUserData1Label;
    public static String PoiUserData2Label;
    public static String PoiUserData3Label;
    public static String PoiUserData4Label;
    public static String PoiUserData5Label;
    public static String PoiUserData6Label;
    public static String PoiUserData7Label;
    public static String PoiUserData8Label;
    public static String PoiUserData9Label;
    public static String PoiUserData10Label;
    public static String PoiUserData11Label;
    public static String PoiUserData12Label;
    public static String PoiUserData13Label;
    public static String PoiUserData14Label;
    public static String PoiUserData15Label;
    public static String PoiUserData16Label;
    public static String PoiUserData17Label;
    public static String PoiUserData18Label;
    public static String PoiUserData19Label;
    public static String PoiUserData20Label;
    public static String PoiUserData21Label;
    public static String PoiUserData22Label;
    public static String PoiUserData23Label;
    public static String PoiUserData24Label;
    public static String PoiUserData25Label;
    public static String PoiUserData26Label;
    public static String PoiUserData27Label;
    public static String PoiUserData28Label;
    public static String PoiUserData29Label;
    public static String PoiUserData30Label;

    public static String OrderUserData1Label;
    public static String OrderUserData2Label;
    public static String OrderUserData3Label;
    public static String OrderUserData4Label;
    public static String OrderUserData5Label;

    public static double AttendanceCustomerDistance;
    public static String AttendanceCustomerNum_TypeString = "AttendanceCustomerGuid";
    public static String AttendanceCustomerName_TypeString = "AttendanceCustomerName";
    public static PointF AttendanceCustomerLocation;
    /**
     * These start as empty String objects, not null, so calling methods on them before assignment
     * does not throw.
     */
    public static String CustomersGuids = new String();
    public static String AttendanceCustomerNum = new String();
    public static String AttendanceCustomerName = new String();
    /**
     * Null until assigned; the matching key text is "LastAttendanceEntry".
     */
    public static ServerUpdater.eEntryType LastAttendanceEntry;
    public static String LastAttendanceEntry_TypeString = "LastAttendanceEntry";
    public static String TaskStatus_New;
    public static String TaskStatus_Confirmed;
    public static String TaskStatus_Decline;
    public static String TaskStatus_InProgress;
    public static String TaskStatus_Suspended;
    public static String TaskStatus_Canceled;
    public static String TaskStatus_Closed;
    public static String TaskStatus_NotDone;
    public static String TaskStatus_Draft;
    public static String TaskStatus_ReadyForReview;
    public static String TaskStatus_EnRoute;
    public static String TaskStatus_TaskUnloading;
    public static String TaskStatus_TaskLoading;
    public static String TaskStatus_Arrived;
    public static String TaskStatus_Custom1TaskLabel;
    public static String TaskStatus_Custom2TaskLabel;
    public static String TaskStatus_Custom3TaskLabel;
    public static String TaskStatus_Custom4TaskLabel;

    public static String TaskStatus_SMSSent;

    public static String TaskEntry_StartTaskLabel;
    public static String TaskEntry_SuspendTaskLabel;
    public static String TaskEntry_CloseTaskLabel;
    public static String TaskEntry_ConfirmTaskLabel;
    public static String TaskEntry_TaskDeclineLabel;
    public static String TaskEntry_RescheduleTaskRequestLabel;
    public static String TaskEntry_SuspendAndCloseTaskLabel;
    public static String TaskEntry_TaskNotDoneTaskLabel;
    public static String TaskEntry_EnrouteToTaskLabel;
    public static String TaskEntry_TaskUnloadingLabel;
    public static String TaskEntry_TaskLoadingLabel;
    public static String TaskEntry_ArrivedToTaskLabel;
    public static String TaskEntry_Custom1TaskLabel;
    public static String TaskEntry_Custom2TaskLabel;
    public static String TaskEntry_Custom3TaskLabel;
    public static String TaskEntry_Custom4TaskLabel;

    public static String DistributionNoTaskFormCode_SuspendTask;
    public static String DistributionNoTaskFormCode_NotDoneTask;
    public static String DistributionNoTaskFormCode_CloseTask;

    public static String LastSelectedTaskNumber;
    public static String CMID;
    public static String MdGUID;
    public static String DownloadGuid = "";

    public static String[] TaskUserDataArrayForGroupBy;
    public static String IsFirstSync_TypeString = "IsFirstSync";
    public static String InvitationNumber_TypeString = "InvitationNumber";

    public static String InvitationNumberForLog = "";
    public static String NeedToDownloadTransactions_TypeString = "NeedToDownloadTransactions";
    /**
     * Starts at 0.
     */
    public static long SkipDeleteCommandsUntilTransactionID = 0;

    public static String IsRTL_TypeString = "IsRTL";
    /**
     * Separate from m_IsRTL: isRTL() never reads this string, and setIsRTL does not write it.
     */
    public static String StrIsRTL = new String();

    public static String LastTimeRefreshProviderURLs_TypeString = "LastTimeRefreshProviderURLs";
    public static long LastTimeRefreshProviderURLs = 0;

    public static String SequentialNumber = "";

    public static String PROPERTY_REG_ID_TypeString = "PROPERTY_REG_ID";

    public static boolean IsOfflineMode;

    public static boolean IsMapSetsFromSDCard;

    /**
     * Device capability flags, all false until assigned.
     */
    public static boolean SupportsEMDK = false;
    public static boolean SupportsHoneywell = false;
    public static boolean SupportsQualcommEA500 = false;
    public static boolean isSonyEricsson = false;

    public static boolean isReverseString = false;

    /**
     * Route optimisation state: a null job guid, with status and progress at 0.
     */
    public static String TaskRouteJobGuid = null;
    public static int TaskRouteOptimizationStatus = 0;
    public static int TaskRouteOptimizationProgress = 0;

    public static boolean HasPrivateCatalog = false;

    public static String AdditionalInfoUserPassword = "";
    public static String AdditionalInfoXMLXPath;
    public static int AdditionalInfoXMLXPathPosition;

    public static boolean MobileAppRequiresOTExtension;

    /**
     * Null until assigned, so a contains() check before then throws NullPointerException.
     */
    public static EnumSet<OTExtensionPosition> OTExtensionPositionSet;

    /**
     * The private constructor, together with final, means the class cannot be instantiated or
     * subclassed; everything is accessed statically.
     */
    private AppConfiguration() {
    }

    /**
     * Walks every network interface and each of its addresses in the order the platform enumerates
     * them. It returns the text of the first address that is not loopback, which may be IPv4 or
     * IPv6 depending on that order. It does not check whether the interface is up.
     */
    public static String getLocalIpAddress() {
        try {
            for (Enumeration<NetworkInterface> en = NetworkInterface
                    .getNetworkInterfaces(); en.hasMoreElements(); ) {
                NetworkInterface intf = en.nextElement();
                for (Enumeration<InetAddress> enumIpAddr = intf
                        .getInetAddresses(); enumIpAddr.hasMoreElements(); ) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    // Only loopback addresses are skipped. The first non-loopback address ends
                    // both loops at once through the return.
                    if (!inetAddress.isLoopbackAddress()) {
                        return inetAddress.getHostAddress().toString();
                    }
                }
            }
        } catch (SocketException ex) {
            // The failure is logged under the literal tag "AppConfiguration", not AppTag. Control
            // then falls through to return null, the same result as finding only loopback
            // addresses.
            Log.e("AppConfiguration", ex.toString());
        }
        return null;
    }

    /**
     * Passes if any bit of the mask is also set in Permissions. For example, with Permissions =
     * 0x30 (ViewTaskStart | ViewTaskEnd), CheckPermission(0x20) gives 0x20 & 0x30 = 0x20 > 0, so
     * true. CheckPermission(0x40) gives 0, so false. A combined mask 0x60 also returns true,
     * because the test is any-of, not all-of.
     */
    public static boolean CheckPermission(int Permission) {
        if ((Permission & Permissions) > 0)
            return true;
        else
            return false;
    }

    /**
     * Same any-bit test as CheckPermission, against Permissions2.
     */
    public static boolean CheckPermission2(int Permission) {
        if ((Permission & Permissions2) > 0)
            return true;
        else
            return false;
    }

    /**
     * Same any-bit test as CheckPermission, against Permissions3.
     */
    public static boolean CheckPermission3(int Permission) {
        if ((Permission & Permissions3) > 0)
            return true;
        else
            return false;
    }

    /**
     * Takes a long so it can be used with the Permissions4_ constants. Otherwise it matches
     * CheckPermission.
     */
    public static boolean CheckPermission4(long Permission) {
        if ((Permission & Permissions4) > 0)
            return true;
        else
            return false;
    }

    /**
     * The operands are written in the other order, but AND is commutative, so this is the same
     * any-bit test, against SystemModules.
     */
    public static boolean CheckSystemModules(int SystemModule) {
        if ((SystemModules & SystemModule) > 0)
            return true;
        else
            return false;
    }

    // true for an empty string or one starting with a Hebrew letter
    public static boolean isFirstCharRTL(String s) {
        // Bounds are inclusive (0x05D0 to 0x05EA) and only the first char is examined. "אbc"
        // returns true, while "a א" and any Arabic text return false. A null argument throws
        // NullPointerException at length().
        return s.length() == 0 || ((s.charAt(0) >= 0x05d0) && (s.charAt(0) <= 0x05ea)) ? true : false;
    }

    /**
     * Scans Bids in list order and returns the first bid whose getGuid() equals the argument,
     * despite the parameter's name. It returns null when none matches. Bids must already be
     * assigned, because iterating a null list throws NullPointerException.
     */
    public static Bid getBid(String taskNumber) {
        for (Bid bid : Bids) {
            if (bid.getGuid().equals(taskNumber)) {
                return bid;
            }
        }

        return null;
    }

    /**
     * No code in this class writes m_IsRTL except its initialiser and setIsRTL; IsRTL_TypeString
     * and StrIsRTL are not consulted.
     */
    public static boolean isRTL() {
        // Java can report Hebrew under the legacy code "iw", so both "iw" and "he" are accepted.
        // This returns the value stored by setIsRTL, which starts from the locale language
        // captured at class load.
        return m_IsRTL;
    }

    /**
     * Overrides the locale-derived value for the rest of the process. The value is held only in
     * this static field and is gone when the process ends.
     */
    public static void setIsRTL(boolean isRTL) {
        m_IsRTL = isRTL;
    }

    /**
     * Maps CurrentLangCode, frozen at class load, to a numeric language id. It does not read
     * UILanguage or m_IsRTL. "iw" or "he" gives LANGUAGE_HEBREW, "ru" gives 1049, and "es" gives
     * LANGUAGE_Spanish_CostaRica for every Spanish region. Every other language, Arabic included,
     * falls to LANGUAGE_ENGLISH.
     */
    public static int getLocaleLCID() {
        if (CurrentLangCode.equals("iw") || CurrentLangCode.equals("he"))
            return LANGUAGE_HEBREW;
        else if (CurrentLangCode.equals("ru"))
            return 1049;
        else if (CurrentLangCode.equals("es"))
            return LANGUAGE_Spanish_CostaRica;
        else
            return LANGUAGE_ENGLISH;
    }

    /**
     * True when bit 0x2 of CatalogPermissions is set; 0x2 is the same value as the private
     * PrivateCatalog constant.
     */
    public static boolean CanSeePrivateCatalog() {
        if ((CatalogPermissions & 0x2) > 0)
            return true;
        else
            return false;
    }

    /**
     * True when bit 0x1 of CatalogPermissions is set; 0x1 is the same value as the private
     * GlobalCatalog constant. The two catalog bits are independent, so both, one or neither can
     * pass.
     */
    public static boolean CanSeeGlobalCatalog() {
        if ((CatalogPermissions & 0x1) > 0)
            return true;
        else
            return false;
    }

    /**
     * True when bit 0x4 of CatalogPermissions is set. For example, CatalogPermissions = 0x5 passes
     * this check and CanSeeGlobalCatalog but fails CanSeePrivateCatalog.
     */
    public static boolean DowonloadFullCatalogOnFirstActivationOfTheDay() {
        if ((CatalogPermissions & 0x4) > 0)
            return true;
        else
            return false;
    }

    /**
     * Values stored in RequireSendingFormOptions. Each enum below keeps an explicit id returned by
     * getValue(). Here the ids happen to equal declaration order, but reordering the constants
     * would change ordinal() and leave getValue() unchanged, so code that needs the numeric id
     * should call getValue().
     */
    public static enum eRequireSendingFormOptions {
        No(0), Yes(1), ByTaskType(2);
        private final int id;

        eRequireSendingFormOptions(int id) {
            this.id = id;
        }

        public int getValue() {
            return id;
        }
    }

    /**
     * Members of OTExtensionPositionSet. EnumSet orders its members by declaration order, which
     * here matches the ids 0 to 4.
     */
    public static enum OTExtensionPosition {
        CloseTask(0),
        TaskDetails(1),
        AddTask(2),
        MainMenu(3),
        StartTask(4);

        private final int id;

        OTExtensionPosition(int id) {
            this.id = id;
        }

        public int getValue() {
            return id;
        }
    }

    /**
     * Used for the BusyStatus field and for the values in BusyStatusRules. NoChange has id 0 and
     * Free id 1; BusyStatus starts at Free.
     */
    public static enum eBusyStatus {
        NoChange(0),
        Free(1),
        Busy(2),
        OutOfOffice(3);

        private final int id;

        eBusyStatus(int id) {
            this.id = id;
        }

        public int getValue() {
            return id;
        }
    }

    /**
     * Values in DisplayInMobileRules, keyed by task status, with ids 0 to 3 from None to Remove.
     */
    public static enum eDisplayInMobile {
        None(0),
        Display(1),
        Hide(2),
        Remove(3);

        private final int id;

        eDisplayInMobile(int id) {
            this.id = id;
        }

        public int getValue() {
            return id;
        }
    }

    /**
     * Type of MDSortType, which starts at ABC (id 0).
     */
    public static enum eMDSortType {
        ABC(0), Time(1);
        private final int id;

        eMDSortType(int id) {
            this.id = id;
        }

        public int getValue() {
            return id;
        }
    }

    /**
     * Type of POIsSortType, which starts at Distance (id 0).
     */
    public static enum ePOIsSortType {
        Distance(0), Name(1);
        private final int id;

        ePOIsSortType(int id) {
            this.id = id;
        }

        public int getValue() {
            return id;
        }
    }

    /**
     * Ids 0 to 2 for Employee, Vehicle and Sensor. No field in this class holds this type.
     */
    public static enum eResouceType {
        Employee(0), Vehicle(1), Sensor(2);
        private final int id;

        eResouceType(int id) {
            this.id = id;
        }

        public int getValue() {
            return id;
        }
    }
}
