package org.me.mirstrack.Objects;
import android.os.SystemClock;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;

import org.me.mirstrack.AppConfiguration;
import org.me.mirstrack.AppConfiguration.eBusyStatus;
import org.me.mirstrack.AppConfiguration.eDisplayInMobile;
import org.me.mirstrack.AppConfiguration.eRequireSendingFormOptions;
import org.me.mirstrack.Logging.LogEventLevel;
import org.me.mirstrack.Logging.OTLog;
import org.me.mirstrack.NetworkConnection.ServerUpdater;
import org.me.mirstrack.NetworkConnection.Utils;
import org.me.mirstrack.R;

/**
 * Static helper that copies the server's configuration XML into the static fields of
 * AppConfiguration; it keeps no state of its own.
 */
public class ObjectsParser {
	//Parses the configuration response from the server into AppConfiguration
	public  static void parseConfigResponse(String responseStr) {
		AppConfiguration.IMEI = Utils.GetXMLTagValue(responseStr, "DevIP");
        AppConfiguration.CMID = Utils.GetXMLTagValue(responseStr, "CMID");
        // This strips everything up to and including the first colon: "FCM-Android:abc" becomes
        // "abc". Values with any other prefix are kept whole.
        if (AppConfiguration.CMID.startsWith("Android:") || AppConfiguration.CMID.startsWith("FCM-Android:")) {
			AppConfiguration.CMID = AppConfiguration.CMID.substring(AppConfiguration.CMID.indexOf(":")+1);
		}
		AppConfiguration.MdGUID = Utils.GetXMLTagValue(responseStr, "MdGuid");
        // This parse is not guarded. An empty or non-numeric GMTOffset throws
        // NumberFormatException out of this method. Every field assigned later then keeps its
        // value from the previous configuration, and ParseConfigFinished is not set. The unguarded
        // hex fields UILang, UserType, Permissions, ServerUpdatingFrequency, GPSDelay and
        // SystemModules behave the same.
        AppConfiguration.GMTOffset = Long.parseLong(Utils.GetXMLTagValue(responseStr, "GMTOffset"));
        try {
        	// When the configuration did not come from the server, the device clock is used. A
        	// non-numeric UtcNow leaves 0.
        	AppConfiguration.ServerTimeUTC = (AppConfiguration.IsConfigFromServer ? Long.parseLong(Utils.GetXMLTagValue(responseStr, "UtcNow")) : System.currentTimeMillis());
        }
		catch (NumberFormatException e) {
			AppConfiguration.ServerTimeUTC = 0;
		}
    	// Example: UtcNow of 1,000,000 received at an uptime of 50,000 stands for server time
    	// 1,030,000 at an uptime of 80,000. elapsedRealtime keeps counting through sleep and is
    	// not affected by changes to the device clock. It must be sampled right after
    	// ServerTimeUTC so the two values match.
    	AppConfiguration.DeviceUpTimeBase = SystemClock.elapsedRealtime(); //phone uptime (in ms) at the time the server time was received, used as reference for current server time
        try {
    		// Codes other than 1, 2 and 3, and non-numeric text, leave BusyStatus as it was.
    		Integer busyStatus = Integer.parseInt(Utils.GetXMLTagValue(responseStr, "BusyStatus"));
    		switch (busyStatus) {
    			case 1: AppConfiguration.BusyStatus = AppConfiguration.eBusyStatus.Free; break;
    			case 2: AppConfiguration.BusyStatus = AppConfiguration.eBusyStatus.Busy; break;
    			case 3: AppConfiguration.BusyStatus = AppConfiguration.eBusyStatus.OutOfOffice; break;
    		}
    	}
    	catch (NumberFormatException e) {
    	}
    	try {
    		// Minutes become milliseconds in long arithmetic: 15 gives 900,000. A failed parse
    		// keeps the earlier interval.
    		AppConfiguration.CatalogUpdateInterval = Long.parseLong(Utils.GetXMLTagValue(responseStr, "CatalogRefreshInterval")) * 60 *1000; //interval is given in minutes
    	}
    	catch (NumberFormatException e) {
    	}
    	
    	// All fields below are read from the nested Config element, not from the full response.
    	String config = Utils.GetXMLTagValue(responseStr, "Config");
    	//Employee identifiers
      	AppConfiguration.EmployeeNumber = Utils.GetXMLTagValue(config, "EmployeeNumber");
      	AppConfiguration.EmployeeGuid = Utils.GetXMLTagValue(config, "EmployeeGuid");
      	AppConfiguration.GroupGuid = Utils.GetXMLTagValue(config, "GroupGuid");
        try {
        	AppConfiguration.MaxMinutesAgePictureFromGallery =  Integer.parseInt(Utils.GetXMLTagValue(config, "MaxMinutesAgePictureFromGallery"));
        }
    	catch (NumberFormatException e) {
    		// On a missing or non-numeric value, the age limit is set to this large number instead
    		// of keeping the earlier value.
    		AppConfiguration.MaxMinutesAgePictureFromGallery = 99999999;
    	}
        try {
        	AppConfiguration.NumberOfTasksToDisplay =  Integer.parseInt(Utils.GetXMLTagValue(config, "NumberOfTasksToDisplay"));
        }
    	catch (NumberFormatException e) {
    		// -1 is stored whenever the tag is missing or non-numeric.
    		AppConfiguration.NumberOfTasksToDisplay = -1;
    	}
        AppConfiguration.TasksOrderBy = Utils.GetXMLTagValue(config, "TasksOrderBy");
        // An empty TasksOrderBy gets the default sort. Otherwise every "Importance" is replaced,
        // also inside longer names: "Importance,DueDate" becomes "Priority,DueDate".
        if (AppConfiguration.TasksOrderBy.length() == 0)
        	AppConfiguration.TasksOrderBy = "Priority,OrderInRoute,DueDate";
        else
        	AppConfiguration.TasksOrderBy = AppConfiguration.TasksOrderBy.replace("Importance","Priority");
        // These are parsed in radix 16, so "1F" gives 31. Integer.parseInt rejects hex values
        // above 7FFFFFFF, so bit 31 cannot be sent as an unsigned hex value in these int fields.
        AppConfiguration.UILanguage = Integer.parseInt(Utils.GetXMLTagValue(config, "UILang"), 16);      
        AppConfiguration.UserType = Integer.parseInt(Utils.GetXMLTagValue(config, "UserType"), 16);  
        AppConfiguration.Permissions = Integer.parseInt(Utils.GetXMLTagValue(config, "Permissions"), 16);
        try {
        	AppConfiguration.Permissions2 = Integer.parseInt(Utils.GetXMLTagValue(config, "Permissions2"), 16);
        	// This runs only when Permissions2 parsed successfully. On a failed parse neither the
        	// value nor the forced bits change. The six ORs add bits 0x0400 through 0x8000,
        	// together 0xFC00, on top of the server's value. ServerProtocol here is the value from
        	// before this call.
        	if (AppConfiguration.ServerProtocol < 8) {
        		AppConfiguration.Permissions2 |= 0x0400;
    			AppConfiguration.Permissions2 |= 0x0800;
    			AppConfiguration.Permissions2 |= 0x1000;
    			AppConfiguration.Permissions2 |= 0x2000;
    			AppConfiguration.Permissions2 |= 0x4000;
    			AppConfiguration.Permissions2 |= 0x8000;
    		}
        }
        catch (NumberFormatException e) {
        }
        try {
        	AppConfiguration.Permissions3 = Integer.parseInt(Utils.GetXMLTagValue(config, "Permissions3"), 16);
        }
        catch (NumberFormatException e) {
        }
        try {
        	// Long.parseLong accepts hex up to 7FFFFFFFFFFFFFFF, a wider range than the int
        	// permission fields. A failed parse keeps the earlier value.
        	AppConfiguration.Permissions4 = Long.parseLong(Utils.GetXMLTagValue(config, "Permissions4"), 16);
        }
        catch (NumberFormatException e) {
        }
        try {
        	AppConfiguration.NavigateOption = Integer.parseInt(Utils.GetXMLTagValue(config, "NavigateOption"));
        }
        catch (NumberFormatException e) {
        }
        // This is parsed in radix 16 and not guarded: "3C" gives 60.
        AppConfiguration.ServerUpdateFrequency = Integer.parseInt(Utils.GetXMLTagValue(config, "ServerUpdatingFrequency"), 16);      
        AppConfiguration.GPSSamplingDelay = Integer.parseInt(Utils.GetXMLTagValue(config, "GPSDelay"), 16);
        try {
        	AppConfiguration.CapturedImageHeight = Integer.parseInt(Utils.GetXMLTagValue(config, "CapturedImageHeight"));
        }
        catch (NumberFormatException e) {
        }
        // A failed parse keeps the value from an earlier call. The default therefore applies only
        // when the field is still 0 or the server sent 0. The width and signature sizes below
        // follow the same rule.
        if (AppConfiguration.CapturedImageHeight == 0) //means there is no retrieved value, setting default value
        	AppConfiguration.CapturedImageHeight = 480;
        try {
        	AppConfiguration.CapturedImageWidth = Integer.parseInt(Utils.GetXMLTagValue(config, "CapturedImageWidth"));
        }
        catch (NumberFormatException e) {
        }
        if (AppConfiguration.CapturedImageWidth == 0) //means there is no retrieved value, setting default value
        	AppConfiguration.CapturedImageWidth = 640;
        // This takes the larger of the two values above: with both defaults it is 640.
        AppConfiguration.CapturedImageMaxSize = Math.max(AppConfiguration.CapturedImageHeight, AppConfiguration.CapturedImageWidth);
        try {
        	AppConfiguration.SignatureImageHeight = Integer.parseInt(Utils.GetXMLTagValue(config, "SignatureImageHeight"));
        }
        catch (NumberFormatException e) {
        }
        if (AppConfiguration.SignatureImageHeight == 0) //means there is no retrieved value, setting default value
        	AppConfiguration.SignatureImageHeight = 120;
        try {
        	AppConfiguration.SignatureImageWidth = Integer.parseInt(Utils.GetXMLTagValue(config, "SignatureImageWidth"));
        }
        catch (NumberFormatException e) {
        }
        if (AppConfiguration.SignatureImageWidth == 0) //means there is no retrieved value, setting default value
        	AppConfiguration.SignatureImageWidth = 160;
        
        AppConfiguration.SystemModules = Integer.parseInt(Utils.GetXMLTagValue(config, "SystemModules"), 16);   
        // Together these add 0x0C00 to the server's value.
        if (AppConfiguration.ServerProtocol < 11)  { //older protocols don't send these module flags, enabling them
			AppConfiguration.SystemModules |= 0x0800;
			AppConfiguration.SystemModules |= 0x0400;
		}
        try {
        	AppConfiguration.CatalogPermissions = Integer.parseInt(Utils.GetXMLTagValue(config, "Flags"), 16);
        }
        catch (NumberFormatException e) {
        }
        try {
        	AppConfiguration.MaxDiscount = Integer.parseInt(Utils.GetXMLTagValue(config, "MaxDiscount"));
        }
        catch (NumberFormatException e) {
        }
        try {
        	AppConfiguration.ProhibitClockInClockOutRadius =  Double.parseDouble(Utils.GetXMLTagValue(config, "ProhibitClockInClockOutRadius"));
        }
    	catch (NumberFormatException e) {
    	}
        try {
        	AppConfiguration.ProhibitClockInClockOutRadiusPoiTypeMask =  Integer.parseInt(Utils.GetXMLTagValue(config, "ProhibitClockInClockOutRadiusPoiTypeMask"));
        }
    	catch (Exception e) {
    	}
        try {
        	AppConfiguration.RequireCustomerSelectionRadius =  Integer.parseInt(Utils.GetXMLTagValue(config, "RequireCustomerSelectionRadius"));
        }
    	catch (Exception e) {
    	}
    	// This must follow the parsing and adjustment of SystemModules above. Moved earlier, it
    	// would read the previous configuration's modules.
    	if (AppConfiguration.CheckSystemModules(16))
        	AppConfiguration.AppState = 1;
    	else
    		AppConfiguration.AppState = 0;
        try {
        	// Only the number 1 counts as true. Any other number, or non-numeric text, gives
        	// false.
        	AppConfiguration.MobileAppRequiresOTExtension = (Integer.parseInt(Utils.GetXMLTagValue(config, "MobileAppRequiresOTExtension")) == 1);
        }
        catch (NumberFormatException e) {
        	AppConfiguration.MobileAppRequiresOTExtension = false;
        }
        
        AppConfiguration.CapturedImageHeight =  Integer.parseInt(Utils.GetXMLTagValue(config, "CapturedImageHeight"));
        AppConfiguration.CapturedImageWidth = 	Integer.parseInt(Utils.GetXMLTagValue(config, "CapturedImageWidth"));  
        AppConfiguration.EmergencyCallCenter = 	Utils.GetXMLTagValue(config, "EmergencyCallCenter");  
        AppConfiguration.SeqUrl = 				Utils.GetXMLTagValue(config, "LoggingServerUrl");  
        String seqApiKey = 								Utils.GetXMLTagValue(config, "LoggingServerApiKey");  
        // Both the logging URL and its key are required. If either is empty, the built-in URL is
        // used and the key is dropped. With URL "S" and key "K" the result is
        // "S/api/events/raw?apiKey=K". The key is inserted as given.
        if ((AppConfiguration.SeqUrl.length() == 0) || (seqApiKey.length() == 0)) { //no configuration from server, restoring default url
        	AppConfiguration.SeqUrl = "http://203.0.113.10:10003/api/events/raw";
        }
        else  { //configuration from server
           AppConfiguration.SeqUrl = AppConfiguration.SeqUrl + String.format("/api/events/raw?apiKey=%s", seqApiKey);
        }
        String debugLogLevel = Utils.GetXMLTagValue(config, "DebugLogLevel");
        // Only "1" selects Debug; any other non-empty value selects Information.
        if (debugLogLevel.length() > 0) {
        	OTLog.setMinimumLogLevel(debugLogLevel.equals("1") ? LogEventLevel.Debug : LogEventLevel.Information);
        }
        else { //no configuration is set, enabling debug log level by a specific hardcoded emergency call center number
        	// This relies on EmergencyCallCenter having been read above.
        	OTLog.setMinimumLogLevel(AppConfiguration.EmergencyCallCenter.equals("11111111111") ? LogEventLevel.Debug : LogEventLevel.Information);
        }
        AppConfiguration.MapsBaseUrl = Utils.GetXMLTagValue(config, "JavaApplicationMapsBaseUrl");
        try {
        	// Hours become milliseconds in int arithmetic: 24 gives 86,400,000. 596 hours
        	// (2,145,600,000) is the largest value that fits in an int, and larger values
        	// overflow. A failed parse keeps the earlier value.
        	AppConfiguration.MaxHoursToSaveEntriesWithAck = Integer.parseInt(Utils.GetXMLTagValue(config, "MaxHoursToSaveEntriesWithAck")) * 60 * 60 * 1000; //value is given in hours
        }
        catch (NumberFormatException e) {
        }
        //Setting labels of entry extra data fields
        AppConfiguration.TaskUserData1Label = AppConfiguration.ApplicationContext.getString(R.string.Data1);
        AppConfiguration.TaskUserData2Label = AppConfiguration.ApplicationContext.getString(R.string.Data2);
        AppConfiguration.TaskUserData3Label = AppConfiguration.ApplicationContext.getString(R.string.Data3);
        AppConfiguration.TaskUserData4Label = AppConfiguration.ApplicationContext.getString(R.string.Data4);
        AppConfiguration.TaskUserData5Label = AppConfiguration.ApplicationContext.getString(R.string.Data5);
        AppConfiguration.TaskUserData6Label = AppConfiguration.ApplicationContext.getString(R.string.Data6);
        AppConfiguration.TaskUserData7Label = AppConfiguration.ApplicationContext.getString(R.string.Data7);
        AppConfiguration.TaskUserData8Label = AppConfiguration.ApplicationContext.getString(R.string.Data8);
        AppConfiguration.TaskUserData9Label = AppConfiguration.ApplicationContext.getString(R.string.Data9);
        AppConfiguration.TaskUserData10Label = AppConfiguration.ApplicationContext.getString(R.string.Data10);
        AppConfiguration.TaskUserData11Label = AppConfiguration.ApplicationContext.getString(R.string.Data11);
        AppConfiguration.TaskUserData12Label = AppConfiguration.ApplicationContext.getString(R.string.Data12);
        AppConfiguration.TaskUserData13Label = AppConfiguration.ApplicationContext.getString(R.string.Data13);
        AppConfiguration.TaskUserData14Label = AppConfiguration.ApplicationContext.getString(R.string.Data14);
        AppConfiguration.TaskUserData15Label = AppConfiguration.ApplicationContext.getString(R.string.Data15);
        AppConfiguration.TaskUserData16Label = AppConfiguration.ApplicationContext.getString(R.string.Data16);
        AppConfiguration.TaskUserData17Label = AppConfiguration.ApplicationContext.getString(R.string.Data17);
        AppConfiguration.TaskUserData18Label = AppConfiguration.ApplicationContext.getString(R.string.Data18);
        AppConfiguration.TaskUserData19Label = AppConfiguration.ApplicationContext.getString(R.string.Data19);
        AppConfiguration.TaskUserData20Label = AppConfiguration.ApplicationContext.getString(R.string.Data20);
        AppConfiguration.TaskUserData21Label = AppConfiguration.ApplicationContext.getString(R.string.Data21);
        AppConfiguration.TaskUserData22Label = AppConfiguration.ApplicationContext.getString(R.string.Data22);
        AppConfiguration.TaskUserData23Label = AppConfiguration.ApplicationContext.getString(R.string.Data23);
        AppConfiguration.TaskUserData24Label = AppConfiguration.ApplicationContext.getString(R.string.Data24);
        AppConfiguration.TaskUserData25Label = AppConfiguration.ApplicationContext.getString(R.string.Data25);
        AppConfiguration.TaskUserData26Label = AppConfiguration.ApplicationContext.getString(R.string.Data26);
        AppConfiguration.TaskUserData27Label = AppConfiguration.ApplicationContext.getString(R.string.Data27);
        AppConfiguration.TaskUserData28Label = AppConfiguration.ApplicationContext.getString(R.string.Data28);
        AppConfiguration.TaskUserData29Label = AppConfiguration.ApplicationContext.getString(R.string.Data29);
        AppConfiguration.TaskUserData30Label = AppConfiguration.ApplicationContext.getString(R.string.Data30);
        
    	// A fresh array is created on every parse, so entries from an earlier configuration do not
    	// survive. An index stays null unless its TaskUserData label type appears in a
    	// customization.
    	AppConfiguration.TaskUserDataArrayForGroupBy = new String[30];  //only user data for tasks are supported for group by
    	AppConfiguration.PoiUserData1Label = AppConfiguration.ApplicationContext.getString(R.string.Data1);
    	AppConfiguration.PoiUserData2Label = AppConfiguration.ApplicationContext.getString(R.string.Data2);
    	AppConfiguration.PoiUserData3Label = AppConfiguration.ApplicationContext.getString(R.string.Data3);
    	AppConfiguration.PoiUserData4Label = AppConfiguration.ApplicationContext.getString(R.string.Data4);
    	AppConfiguration.PoiUserData5Label = AppConfiguration.ApplicationContext.getString(R.string.Data5);
    	AppConfiguration.PoiUserData6Label = AppConfiguration.ApplicationContext.getString(R.string.Data6);
    	AppConfiguration.PoiUserData7Label = AppConfiguration.ApplicationContext.getString(R.string.Data7);
    	AppConfiguration.PoiUserData8Label = AppConfiguration.ApplicationContext.getString(R.string.Data8);
    	AppConfiguration.PoiUserData9Label = AppConfiguration.ApplicationContext.getString(R.string.Data9);
    	AppConfiguration.PoiUserData10Label = AppConfiguration.ApplicationContext.getString(R.string.Data10);
    	AppConfiguration.PoiUserData11Label = AppConfiguration.ApplicationContext.getString(R.string.Data11);
    	AppConfiguration.PoiUserData12Label = AppConfiguration.ApplicationContext.getString(R.string.Data12);
    	AppConfiguration.PoiUserData13Label = AppConfiguration.ApplicationContext.getString(R.string.Data13);
    	AppConfiguration.PoiUserData14Label = AppConfiguration.ApplicationContext.getString(R.string.Data14);
    	AppConfiguration.PoiUserData15Label = AppConfiguration.ApplicationContext.getString(R.string.Data15);
    	AppConfiguration.PoiUserData16Label = AppConfiguration.ApplicationContext.getString(R.string.Data16);
    	AppConfiguration.PoiUserData17Label = AppConfiguration.ApplicationContext.getString(R.string.Data17);
    	AppConfiguration.PoiUserData18Label = AppConfiguration.ApplicationContext.getString(R.string.Data18);
    	AppConfiguration.PoiUserData19Label = AppConfiguration.ApplicationContext.getString(R.string.Data19);
    	AppConfiguration.PoiUserData20Label = AppConfiguration.ApplicationContext.getString(R.string.Data20);
    	AppConfiguration.PoiUserData21Label = AppConfiguration.ApplicationContext.getString(R.string.Data21);
    	AppConfiguration.PoiUserData22Label = AppConfiguration.ApplicationContext.getString(R.string.Data22);
    	AppConfiguration.PoiUserData23Label = AppConfiguration.ApplicationContext.getString(R.string.Data23);
    	AppConfiguration.PoiUserData24Label = AppConfiguration.ApplicationContext.getString(R.string.Data24);
    	AppConfiguration.PoiUserData25Label = AppConfiguration.ApplicationContext.getString(R.string.Data25);
    	AppConfiguration.PoiUserData26Label = AppConfiguration.ApplicationContext.getString(R.string.Data26);
    	AppConfiguration.PoiUserData27Label = AppConfiguration.ApplicationContext.getString(R.string.Data27);
    	AppConfiguration.PoiUserData28Label = AppConfiguration.ApplicationContext.getString(R.string.Data28);
    	AppConfiguration.PoiUserData29Label = AppConfiguration.ApplicationContext.getString(R.string.Data29);
    	AppConfiguration.PoiUserData30Label = AppConfiguration.ApplicationContext.getString(R.string.Data30);
        // Order labels default to empty strings rather than resource strings, unlike the other
        // user-data label groups.
        AppConfiguration.OrderUserData1Label = "";
        AppConfiguration.OrderUserData2Label = "";
        AppConfiguration.OrderUserData3Label = "";
        AppConfiguration.OrderUserData4Label = "";
        AppConfiguration.OrderUserData5Label = "";
        AppConfiguration.TaskItemData1Label = AppConfiguration.ApplicationContext.getString(R.string.Data1);
        AppConfiguration.TaskItemData2Label = AppConfiguration.ApplicationContext.getString(R.string.Data2);
        AppConfiguration.TaskItemData3Label = AppConfiguration.ApplicationContext.getString(R.string.Data3);
        AppConfiguration.TaskItemData4Label = AppConfiguration.ApplicationContext.getString(R.string.Data4);
        AppConfiguration.TaskItemData5Label = AppConfiguration.ApplicationContext.getString(R.string.Data5);
        AppConfiguration.WorkOrderUserData1Label = AppConfiguration.ApplicationContext.getString(R.string.Data1);
    	AppConfiguration.WorkOrderUserData2Label = AppConfiguration.ApplicationContext.getString(R.string.Data2);
    	AppConfiguration.WorkOrderUserData3Label = AppConfiguration.ApplicationContext.getString(R.string.Data3);
    	AppConfiguration.WorkOrderUserData4Label = AppConfiguration.ApplicationContext.getString(R.string.Data4);
    	AppConfiguration.WorkOrderUserData5Label = AppConfiguration.ApplicationContext.getString(R.string.Data5);
    	AppConfiguration.WorkOrderUserData6Label = AppConfiguration.ApplicationContext.getString(R.string.Data6);
    	AppConfiguration.WorkOrderUserData7Label = AppConfiguration.ApplicationContext.getString(R.string.Data7);
    	AppConfiguration.WorkOrderUserData8Label = AppConfiguration.ApplicationContext.getString(R.string.Data8);
    	AppConfiguration.WorkOrderUserData9Label = AppConfiguration.ApplicationContext.getString(R.string.Data9);
    	AppConfiguration.WorkOrderUserData10Label = AppConfiguration.ApplicationContext.getString(R.string.Data10);
    	AppConfiguration.WorkOrderUserData11Label = AppConfiguration.ApplicationContext.getString(R.string.Data11);
    	AppConfiguration.WorkOrderUserData12Label = AppConfiguration.ApplicationContext.getString(R.string.Data12);
    	AppConfiguration.WorkOrderUserData13Label = AppConfiguration.ApplicationContext.getString(R.string.Data13);
    	AppConfiguration.WorkOrderUserData14Label = AppConfiguration.ApplicationContext.getString(R.string.Data14);
    	AppConfiguration.WorkOrderUserData15Label = AppConfiguration.ApplicationContext.getString(R.string.Data15);
    	AppConfiguration.WorkOrderUserData16Label = AppConfiguration.ApplicationContext.getString(R.string.Data16);
    	AppConfiguration.WorkOrderUserData17Label = AppConfiguration.ApplicationContext.getString(R.string.Data17);
    	AppConfiguration.WorkOrderUserData18Label = AppConfiguration.ApplicationContext.getString(R.string.Data18);
    	AppConfiguration.WorkOrderUserData19Label = AppConfiguration.ApplicationContext.getString(R.string.Data19);
    	AppConfiguration.WorkOrderUserData20Label = AppConfiguration.ApplicationContext.getString(R.string.Data20);
        
        //Setting labels of task entries
        AppConfiguration.TaskEntry_ConfirmTaskLabel = AppConfiguration.ApplicationContext.getString(R.string.Confirm);
        AppConfiguration.TaskEntry_TaskLoadingLabel = AppConfiguration.ApplicationContext.getString(R.string.Loading);
        AppConfiguration.TaskEntry_EnrouteToTaskLabel = AppConfiguration.ApplicationContext.getString(R.string.EnRoute);
        // Custom entry labels are plain literals, not resources, until a customization replaces
        // them.
        AppConfiguration.TaskEntry_Custom1TaskLabel = "Custom1";
        AppConfiguration.TaskEntry_Custom2TaskLabel = "Custom2";
        AppConfiguration.TaskEntry_Custom3TaskLabel = "Custom3";
        AppConfiguration.TaskEntry_Custom4TaskLabel = "Custom4";
        AppConfiguration.TaskEntry_ArrivedToTaskLabel = AppConfiguration.ApplicationContext.getString(R.string.Arrived);
        AppConfiguration.TaskEntry_StartTaskLabel = AppConfiguration.ApplicationContext.getString(R.string.Start);
        AppConfiguration.TaskEntry_TaskUnloadingLabel = AppConfiguration.ApplicationContext.getString(R.string.Unloading);
        AppConfiguration.TaskEntry_SuspendTaskLabel = AppConfiguration.ApplicationContext.getString(R.string.Suspend);
        AppConfiguration.TaskEntry_CloseTaskLabel = AppConfiguration.ApplicationContext.getString(R.string.Close);
        AppConfiguration.TaskEntry_TaskNotDoneTaskLabel = AppConfiguration.ApplicationContext.getString(R.string.NotDone);
        AppConfiguration.TaskEntry_TaskDeclineLabel = AppConfiguration.ApplicationContext.getString(R.string.Decline);
        AppConfiguration.TaskEntry_RescheduleTaskRequestLabel = AppConfiguration.ApplicationContext.getString(R.string.RescheduleTaskRequest);
        
        //Setting labels of task statuses
        AppConfiguration.TaskStatus_Draft = AppConfiguration.ApplicationContext.getString(R.string.Draft);
        AppConfiguration.TaskStatus_New = AppConfiguration.ApplicationContext.getString(R.string.New);
        // The SMS-sent status shares the New resource string until customized.
        AppConfiguration.TaskStatus_SMSSent = AppConfiguration.ApplicationContext.getString(R.string.New);
        AppConfiguration.TaskStatus_Confirmed = AppConfiguration.ApplicationContext.getString(R.string.Confirmed);
        AppConfiguration.TaskStatus_InProgress = AppConfiguration.ApplicationContext.getString(R.string.InProgress);
        AppConfiguration.TaskStatus_Suspended = AppConfiguration.ApplicationContext.getString(R.string.Suspended);
        AppConfiguration.TaskStatus_Closed = AppConfiguration.ApplicationContext.getString(R.string.Closed);
        AppConfiguration.TaskStatus_Canceled = AppConfiguration.ApplicationContext.getString(R.string.Canceled);
        AppConfiguration.TaskStatus_NotDone = AppConfiguration.ApplicationContext.getString(R.string.NotDone);
        AppConfiguration.TaskStatus_EnRoute = AppConfiguration.ApplicationContext.getString(R.string.EnRoute);
        AppConfiguration.TaskStatus_TaskLoading = AppConfiguration.ApplicationContext.getString(R.string.Loading);
        AppConfiguration.TaskStatus_TaskUnloading = AppConfiguration.ApplicationContext.getString(R.string.Unloading);
        AppConfiguration.TaskStatus_Decline = AppConfiguration.ApplicationContext.getString(R.string.Decline);
        AppConfiguration.TaskStatus_Arrived = AppConfiguration.ApplicationContext.getString(R.string.Arrived);
        AppConfiguration.TaskStatus_ReadyForReview = AppConfiguration.ApplicationContext.getString(R.string.ReadyForReview);
		AppConfiguration.TaskStatus_Custom1TaskLabel = "Custom1";
		AppConfiguration.TaskStatus_Custom2TaskLabel = "Custom2";
		AppConfiguration.TaskStatus_Custom3TaskLabel = "Custom3";
		AppConfiguration.TaskStatus_Custom4TaskLabel = "Custom4";
        
        //Setting labels of bid entry extra data fields
        AppConfiguration.BidUserData1Label = AppConfiguration.ApplicationContext.getString(R.string.Data1);
        AppConfiguration.BidUserData2Label = AppConfiguration.ApplicationContext.getString(R.string.Data2);
        AppConfiguration.BidUserData3Label = AppConfiguration.ApplicationContext.getString(R.string.Data3);
        AppConfiguration.BidUserData4Label = AppConfiguration.ApplicationContext.getString(R.string.Data4);
        AppConfiguration.BidUserData5Label = AppConfiguration.ApplicationContext.getString(R.string.Data5);
        AppConfiguration.BidUserData6Label = AppConfiguration.ApplicationContext.getString(R.string.Data6);
        AppConfiguration.BidUserData7Label = AppConfiguration.ApplicationContext.getString(R.string.Data7);
        AppConfiguration.BidUserData8Label = AppConfiguration.ApplicationContext.getString(R.string.Data8);
        AppConfiguration.BidUserData9Label = AppConfiguration.ApplicationContext.getString(R.string.Data9);
        AppConfiguration.BidUserData10Label = AppConfiguration.ApplicationContext.getString(R.string.Data10);
        
        // These are reset on every parse, so a form code from an earlier configuration does not
        // remain when the server no longer sends one.
        AppConfiguration.DistributionNoTaskFormCode_CloseTask = "";
        AppConfiguration.DistributionNoTaskFormCode_SuspendTask = "";
        AppConfiguration.DistributionNoTaskFormCode_NotDoneTask = "";
        
        //Setting label customizations, busy status rules and display rules
        AppConfiguration.BusyStatusRules = new Hashtable<ServerUpdater.eEntryType, AppConfiguration.eBusyStatus>(); //relevant in case there won't be an entry at all
        AppConfiguration.DisplayInMobileRules = new Hashtable<Task.eTaskStatus, eDisplayInMobile>(); //relevant in case there won't be an entry at all
        String allConfig = Utils.GetXMLTagValue(config, "LabelCustomizations");
        while (allConfig.indexOf("<CompanyLabelCustomization>") != -1) {
        	String singleConfig = Utils.GetXMLTagValue(allConfig, "CompanyLabelCustomization");
        	String dataStatus = Utils.GetXMLTagValue(singleConfig, "LabelType");
        	String data = Utils.GetXMLTagValue(singleConfig,"Data");
        	String displayInMobile = Utils.GetXMLTagValue(singleConfig,"DisplayInMobile");
        	// None stands for "no rule given". Empty or unrecognised DisplayInMobile text stays
        	// None, and None is never stored in the table.
        	eDisplayInMobile displayInMobileWebSetting = eDisplayInMobile.None;
        	if (displayInMobile.length() > 0) {
        		switch(displayInMobile) {
        			case "Display": displayInMobileWebSetting = eDisplayInMobile.Display; break;
        			case "Hide": displayInMobileWebSetting = eDisplayInMobile.Hide; break;
        			case "Remove": displayInMobileWebSetting = eDisplayInMobile.Remove; break;
        		}
        	}
           	String showInFreeBusyStatus = Utils.GetXMLTagValue(singleConfig,"FreeBusyStatus");
           	// Unrecognised FreeBusyStatus text also gives NoChange, which is still stored as a
           	// rule by the entry branches below.
           	eBusyStatus statusWebSetting = eBusyStatus.NoChange;
        	if (showInFreeBusyStatus.length() > 0) { 
        		if (showInFreeBusyStatus.equals("Free")) 
        			statusWebSetting = eBusyStatus.Free;
        		else if (showInFreeBusyStatus.equals("Busy"))
        			statusWebSetting = eBusyStatus.Busy;
        		else if (showInFreeBusyStatus.equals("OutOfOffice"))
        			statusWebSetting = eBusyStatus.OutOfOffice;
        		else
        			statusWebSetting = eBusyStatus.NoChange;
        	}
        	// This method only ever sets IsUseBusyStatus to true. It is not cleared when a later
        	// configuration has no busy-status rules.
        	if (statusWebSetting != eBusyStatus.NoChange) //data was set, it's not default value
        		AppConfiguration.IsUseBusyStatus = true;
        	// An entry with neither Data nor FreeBusyStatus is skipped entirely. Its
        	// DisplayInMobile value is then not stored either, and the default set after the loop
        	// applies.
        	if ((data.length() > 0) || (showInFreeBusyStatus.length() > 0)) { //some customization is set for the type of data or for busy status or both
        		if (dataStatus.equals("TaskUserData1")) {
        				AppConfiguration.TaskUserData1Label = data;
        				AppConfiguration.TaskUserDataArrayForGroupBy[0] = data;
        		}
        		else if (dataStatus.equals("TaskUserData2")) {
        				AppConfiguration.TaskUserData2Label = data;
        				AppConfiguration.TaskUserDataArrayForGroupBy[1] = data;
        		}
        		else if (dataStatus.equals("TaskUserData3")) {
        			AppConfiguration.TaskUserData3Label = data;
        			AppConfiguration.TaskUserDataArrayForGroupBy[2] = data;
        		}
        		else if (dataStatus.equals("TaskUserData4")) {
        			AppConfiguration.TaskUserData4Label = data;
        			AppConfiguration.TaskUserDataArrayForGroupBy[3] = data;
        		}
        		else if (dataStatus.equals("TaskUserData5")) {
        			AppConfiguration.TaskUserData5Label = data;
        			AppConfiguration.TaskUserDataArrayForGroupBy[4] = data;
        		}
        		else if (dataStatus.equals("TaskUserData6")) {
        			AppConfiguration.TaskUserData6Label = data;
        			AppConfiguration.TaskUserDataArrayForGroupBy[5] = data;
        		}
        		else if (dataStatus.equals("TaskUserData7")) {
        			AppConfiguration.TaskUserData7Label = data;
        			AppConfiguration.TaskUserDataArrayForGroupBy[6] = data;
        		}
        		else if (dataStatus.equals("TaskUserData8")) {
        			AppConfiguration.TaskUserData8Label = data;
        			AppConfiguration.TaskUserDataArrayForGroupBy[7] = data;
        		}
        		else if (dataStatus.equals("TaskUserData9")) {
        			AppConfiguration.TaskUserData9Label = data;
        			AppConfiguration.TaskUserDataArrayForGroupBy[8] = data;
        		}
        		else if (dataStatus.equals("TaskUserData10")) {
        			AppConfiguration.TaskUserData10Label = data;
        			AppConfiguration.TaskUserDataArrayForGroupBy[9] = data;
        		}
        		else if (dataStatus.equals("TaskUserData11")) {
        			AppConfiguration.TaskUserData11Label = data;
        			AppConfiguration.TaskUserDataArrayForGroupBy[10] = data;
        		}
        		else if (dataStatus.equals("TaskUserData12")) {
        			AppConfiguration.TaskUserData12Label = data;
        			AppConfiguration.TaskUserDataArrayForGroupBy[11] = data;
        		}
        		else if (dataStatus.equals("TaskUserData13")) {
        			AppConfiguration.TaskUserData13Label = data;
        			AppConfiguration.TaskUserDataArrayForGroupBy[12] = data;
        		}
        		else if (dataStatus.equals("TaskUserData14")) {
        			AppConfiguration.TaskUserData14Label = data;
        			AppConfiguration.TaskUserDataArrayForGroupBy[13] = data;
        		}
        		else if (dataStatus.equals("TaskUserData15")) {
        			AppConfiguration.TaskUserData15Label = data;
        			AppConfiguration.TaskUserDataArrayForGroupBy[14] = data;
        		}
        		else if (dataStatus.equals("TaskUserData16")) {
        			AppConfiguration.TaskUserData16Label = data;
        			AppConfiguration.TaskUserDataArrayForGroupBy[15] = data;
        		}
        		else if (dataStatus.equals("TaskUserData17")) {
        			AppConfiguration.TaskUserData17Label = data;
        			AppConfiguration.TaskUserDataArrayForGroupBy[16] = data;
        		}
        		else if (dataStatus.equals("TaskUserData18")) {
        			AppConfiguration.TaskUserData18Label = data;
        			AppConfiguration.TaskUserDataArrayForGroupBy[17] = data;
        		}
        		else if (dataStatus.equals("TaskUserData19")) {
        			AppConfiguration.TaskUserData19Label = data;
        			AppConfiguration.TaskUserDataArrayForGroupBy[18] = data;
        		}
        		else if (dataStatus.equals("TaskUserData20")) {
        			AppConfiguration.TaskUserData20Label = data;
        			AppConfiguration.TaskUserDataArrayForGroupBy[19] = data;
        		}
        		else if (dataStatus.equals("TaskUserData21")) {
        			AppConfiguration.TaskUserData21Label = data;
        			AppConfiguration.TaskUserDataArrayForGroupBy[20] = data;
        		}
        		else if (dataStatus.equals("TaskUserData22")) {
        			AppConfiguration.TaskUserData22Label = data;
        			AppConfiguration.TaskUserDataArrayForGroupBy[21] = data;
        		}
        		else if (dataStatus.equals("TaskUserData23")) {
        			AppConfiguration.TaskUserData23Label = data;
        			AppConfiguration.TaskUserDataArrayForGroupBy[22] = data;
        		}
        		else if (dataStatus.equals("TaskUserData24")) {
        			AppConfiguration.TaskUserData24Label = data;
        			AppConfiguration.TaskUserDataArrayForGroupBy[23] = data;
        		}
        		else if (dataStatus.equals("TaskUserData25")) {
        			AppConfiguration.TaskUserData25Label = data;
        			AppConfiguration.TaskUserDataArrayForGroupBy[24] = data;
        		}
        		else if (dataStatus.equals("TaskUserData26")) {
        			AppConfiguration.TaskUserData26Label = data;
        			AppConfiguration.TaskUserDataArrayForGroupBy[25] = data;
        		}
        		else if (dataStatus.equals("TaskUserData27")) {
        			AppConfiguration.TaskUserData27Label = data;
        			AppConfiguration.TaskUserDataArrayForGroupBy[26] = data;
        		}
        		else if (dataStatus.equals("TaskUserData28")) {
        			AppConfiguration.TaskUserData28Label = data;
        			AppConfiguration.TaskUserDataArrayForGroupBy[27] = data;
        		}
        		else if (dataStatus.equals("TaskUserData29")) {
        			AppConfiguration.TaskUserData29Label = data;
        			AppConfiguration.TaskUserDataArrayForGroupBy[28] = data;
        		}
        		else if (dataStatus.equals("TaskUserData30")) {
        			AppConfiguration.TaskUserData30Label = data;
        			AppConfiguration.TaskUserDataArrayForGroupBy[29] = data;
        		}
        		else if (dataStatus.equals("PoiUserData1"))
        			AppConfiguration.PoiUserData1Label = data;
        		else if (dataStatus.equals("PoiUserData2"))
        			AppConfiguration.PoiUserData2Label = data;
        		else if (dataStatus.equals("PoiUserData3"))
        			AppConfiguration.PoiUserData3Label = data;
        		else if (dataStatus.equals("PoiUserData4"))
        			AppConfiguration.PoiUserData4Label = data;
        		else if (dataStatus.equals("PoiUserData5"))
        			AppConfiguration.PoiUserData5Label = data;
        		else if (dataStatus.equals("PoiUserData6"))
        			AppConfiguration.PoiUserData6Label = data;
        		else if (dataStatus.equals("PoiUserData7"))
        			AppConfiguration.PoiUserData7Label = data;
        		else if (dataStatus.equals("PoiUserData8"))
        			AppConfiguration.PoiUserData8Label = data;
        		else if (dataStatus.equals("PoiUserData9"))
        			AppConfiguration.PoiUserData9Label = data;
        		else if (dataStatus.equals("PoiUserData10"))
        			AppConfiguration.PoiUserData10Label = data;
        		else if (dataStatus.equals("PoiUserData11"))
        			AppConfiguration.PoiUserData11Label = data;
        		else if (dataStatus.equals("PoiUserData12"))
        			AppConfiguration.PoiUserData12Label = data;
        		else if (dataStatus.equals("PoiUserData13"))
        			AppConfiguration.PoiUserData13Label = data;
        		else if (dataStatus.equals("PoiUserData14"))
        			AppConfiguration.PoiUserData14Label = data;
        		else if (dataStatus.equals("PoiUserData15"))
        			AppConfiguration.PoiUserData15Label = data;
        		else if (dataStatus.equals("PoiUserData16"))
        			AppConfiguration.PoiUserData16Label = data;
        		else if (dataStatus.equals("PoiUserData17"))
        			AppConfiguration.PoiUserData17Label = data;
        		else if (dataStatus.equals("PoiUserData18"))
        			AppConfiguration.PoiUserData18Label = data;
        		else if (dataStatus.equals("PoiUserData19"))
        			AppConfiguration.PoiUserData19Label = data;
        		else if (dataStatus.equals("PoiUserData20"))
        			AppConfiguration.PoiUserData20Label = data;
        		else if (dataStatus.equals("PoiUserData21"))
        			AppConfiguration.PoiUserData21Label = data;
        		else if (dataStatus.equals("PoiUserData22"))
        			AppConfiguration.PoiUserData22Label = data;
        		else if (dataStatus.equals("PoiUserData23"))
        			AppConfiguration.PoiUserData23Label = data;
        		else if (dataStatus.equals("PoiUserData24"))
        			AppConfiguration.PoiUserData24Label = data;
        		else if (dataStatus.equals("PoiUserData25"))
        			AppConfiguration.PoiUserData25Label = data;
        		else if (dataStatus.equals("PoiUserData26"))
        			AppConfiguration.PoiUserData26Label = data;
        		else if (dataStatus.equals("PoiUserData27"))
        			AppConfiguration.PoiUserData27Label = data;
        		else if (dataStatus.equals("PoiUserData28"))
        			AppConfiguration.PoiUserData28Label = data;
        		else if (dataStatus.equals("PoiUserData29"))
        			AppConfiguration.PoiUserData29Label = data;
        		else if (dataStatus.equals("PoiUserData30"))
        			AppConfiguration.PoiUserData30Label = data;
        		else if (dataStatus.equals("OrderUserData1"))
        			AppConfiguration.OrderUserData1Label = data;
        		else if (dataStatus.equals("OrderUserData2"))
        			AppConfiguration.OrderUserData2Label = data;
        		else if (dataStatus.equals("OrderUserData3"))
        			AppConfiguration.OrderUserData3Label = data;
        		else if (dataStatus.equals("OrderUserData4"))
        			AppConfiguration.OrderUserData4Label = data;
        		else if (dataStatus.equals("OrderUserData5"))
        			AppConfiguration.OrderUserData5Label = data;
        		else if (dataStatus.equals("TaskItemData1"))
        			AppConfiguration.TaskItemData1Label = data;
        		else if (dataStatus.equals("TaskItemData2"))
        			AppConfiguration.TaskItemData2Label = data;
        		else if (dataStatus.equals("TaskItemData3"))
        			AppConfiguration.TaskItemData3Label = data;
        		else if (dataStatus.equals("TaskItemData4"))
        			AppConfiguration.TaskItemData4Label = data;
        		else if (dataStatus.equals("TaskItemData5"))
        			AppConfiguration.TaskItemData5Label = data;
        		else if (dataStatus.equals("WorkOrderData1"))
        			AppConfiguration.WorkOrderUserData1Label = data;
        		else if (dataStatus.equals("WorkOrderData2"))
        			AppConfiguration.WorkOrderUserData2Label = data;
        		else if (dataStatus.equals("WorkOrderData3"))
        			AppConfiguration.WorkOrderUserData3Label = data;
        		else if (dataStatus.equals("WorkOrderData4"))
        			AppConfiguration.WorkOrderUserData4Label = data;
        		else if (dataStatus.equals("WorkOrderData5"))
        			AppConfiguration.WorkOrderUserData5Label = data;
        		else if (dataStatus.equals("WorkOrderData6"))
        			AppConfiguration.WorkOrderUserData6Label = data;
        		else if (dataStatus.equals("WorkOrderData7"))
        			AppConfiguration.WorkOrderUserData7Label = data;
        		else if (dataStatus.equals("WorkOrderData8"))
        			AppConfiguration.WorkOrderUserData8Label = data;
        		else if (dataStatus.equals("WorkOrderData9"))
        			AppConfiguration.WorkOrderUserData9Label = data;
        		else if (dataStatus.equals("WorkOrderData10"))
        			AppConfiguration.WorkOrderUserData10Label = data;
        		else if (dataStatus.equals("WorkOrderData11"))
        			AppConfiguration.WorkOrderUserData11Label = data;
        		else if (dataStatus.equals("WorkOrderData12"))
        			AppConfiguration.WorkOrderUserData12Label = data;
        		else if (dataStatus.equals("WorkOrderData13"))
        			AppConfiguration.WorkOrderUserData13Label = data;
        		else if (dataStatus.equals("WorkOrderData14"))
        			AppConfiguration.WorkOrderUserData14Label = data;
        		else if (dataStatus.equals("WorkOrderData15"))
        			AppConfiguration.WorkOrderUserData15Label = data;
        		else if (dataStatus.equals("WorkOrderData16"))
        			AppConfiguration.WorkOrderUserData16Label = data;
        		else if (dataStatus.equals("WorkOrderData17"))
        			AppConfiguration.WorkOrderUserData17Label = data;
        		else if (dataStatus.equals("WorkOrderData18"))
        			AppConfiguration.WorkOrderUserData18Label = data;
        		else if (dataStatus.equals("WorkOrderData19"))
        			AppConfiguration.WorkOrderUserData19Label = data;
        		else if (dataStatus.equals("WorkOrderData20"))
        			AppConfiguration.WorkOrderUserData20Label = data;
        		else if (dataStatus.equals("TaskEntry_StartTask")) {
        			// The trimmed check keeps the default label when Data is blank or whitespace
        			// only. The busy-status rule is stored either way, including NoChange.
        			if (data.trim().length() > 0)
        				AppConfiguration.TaskEntry_StartTaskLabel = data;
        			AppConfiguration.BusyStatusRules.put(ServerUpdater.eEntryType.StartTask,statusWebSetting);
        		}
           		else if (dataStatus.equals("TaskEntry_EndTask")) {
        			// The EndTask label type sets the suspend label, which is later combined with
        			// the close label.
        			if (data.trim().length() > 0)
        				AppConfiguration.TaskEntry_SuspendTaskLabel = data;
        			AppConfiguration.BusyStatusRules.put(ServerUpdater.eEntryType.EndTask,statusWebSetting);
        		}
           		else if (dataStatus.equals("TaskEntry_ConfirmTask")) {
        			if (data.trim().length() > 0)
        				AppConfiguration.TaskEntry_ConfirmTaskLabel = data;
        			AppConfiguration.BusyStatusRules.put(ServerUpdater.eEntryType.ConfirmTask, statusWebSetting);
        		}
           		else if (dataStatus.equals("TaskEntry_CloseTask")) {
        			if (data.trim().length() > 0)
        				AppConfiguration.TaskEntry_CloseTaskLabel = data;
        			AppConfiguration.BusyStatusRules.put(ServerUpdater.eEntryType.CloseTask, statusWebSetting);
        		}
           		else if (dataStatus.equals("TaskEntry_TaskNotDone")) {
        			if (data.trim().length() > 0)
        				AppConfiguration.TaskEntry_TaskNotDoneTaskLabel = data;
        			AppConfiguration.BusyStatusRules.put(ServerUpdater.eEntryType.TaskNotDone, statusWebSetting);
        		}
           		else if (dataStatus.equals("TaskEntry_EnrouteToTask")) {
        			if (data.trim().length() > 0)
        				AppConfiguration.TaskEntry_EnrouteToTaskLabel = data;
        			AppConfiguration.BusyStatusRules.put(ServerUpdater.eEntryType.EnRouteToTask, statusWebSetting);
        		}
           		else if (dataStatus.equals("TaskEntry_Custom1")) {
           			if (data.trim().length() > 0)
           				AppConfiguration.TaskEntry_Custom1TaskLabel = data;
           			AppConfiguration.BusyStatusRules.put(ServerUpdater.eEntryType.Custom1,statusWebSetting);
           		}
           		else if (dataStatus.equals("TaskEntry_Custom2")) {
           			if (data.trim().length() > 0)
           				AppConfiguration.TaskEntry_Custom2TaskLabel = data;
           			AppConfiguration.BusyStatusRules.put(ServerUpdater.eEntryType.Custom2,statusWebSetting);
           		}
           		else if (dataStatus.equals("TaskEntry_Custom3")) {
           			if (data.trim().length() > 0)
           				AppConfiguration.TaskEntry_Custom3TaskLabel = data;
           			AppConfiguration.BusyStatusRules.put(ServerUpdater.eEntryType.Custom3,statusWebSetting);
           		}
           		else if (dataStatus.equals("TaskEntry_Custom4")) {
           			if (data.trim().length() > 0)
           				AppConfiguration.TaskEntry_Custom4TaskLabel = data;
           			AppConfiguration.BusyStatusRules.put(ServerUpdater.eEntryType.Custom4,statusWebSetting);
           		}
           		else if (dataStatus.equals("TaskEntry_ArrivedToTask")) {
        			if (data.trim().length() > 0)
        				AppConfiguration.TaskEntry_ArrivedToTaskLabel = data;
        			AppConfiguration.BusyStatusRules.put(ServerUpdater.eEntryType.ArrivedToTask, statusWebSetting);
        		}
           		else if (dataStatus.equals("TaskEntry_TaskLoading")) {
        			if (data.trim().length() > 0)
        				AppConfiguration.TaskEntry_TaskLoadingLabel = data;
        			AppConfiguration.BusyStatusRules.put(ServerUpdater.eEntryType.TaskLoading, statusWebSetting);
        		}
           		else if (dataStatus.equals("TaskEntry_TaskUnLoading")) {
        			if (data.trim().length() > 0)
        				AppConfiguration.TaskEntry_TaskUnloadingLabel = data;
        			AppConfiguration.BusyStatusRules.put(ServerUpdater.eEntryType.TaskUnloading, statusWebSetting);
        		}
           		else if (dataStatus.equals("TaskEntry_DeclineTask")) {
        			if (data.trim().length() > 0)
        				AppConfiguration.TaskEntry_TaskDeclineLabel = data;
        			AppConfiguration.BusyStatusRules.put(ServerUpdater.eEntryType.DeclineTask, statusWebSetting);
        		}
           		else if (dataStatus.equals("TaskEntry_RescheduleTaskRequest")) {
        			if (data.trim().length() > 0)
        				AppConfiguration.TaskEntry_RescheduleTaskRequestLabel = data;
        			AppConfiguration.BusyStatusRules.put(ServerUpdater.eEntryType.RescheduleTaskRequest, statusWebSetting);
        		}
           		else if (dataStatus.equals("TaskStatus_Draft")) {
           			// A display rule is stored only when DisplayInMobile had a recognised value.
           			// Otherwise the default set after the loop applies.
           			if (data.trim().length() > 0)
           				AppConfiguration.TaskStatus_Draft = data;
           			if (displayInMobileWebSetting != eDisplayInMobile.None)
           				AppConfiguration.DisplayInMobileRules.put(Task.eTaskStatus.Draft,displayInMobileWebSetting);
           		}
           		else if (dataStatus.equals("TaskStatus_NewTask")) {
           			if (data.trim().length() > 0)
           				AppConfiguration.TaskStatus_New = data;
           			if (displayInMobileWebSetting != eDisplayInMobile.None)
           				AppConfiguration.DisplayInMobileRules.put(Task.eTaskStatus.NewTask,displayInMobileWebSetting);
           		}
           		else if (dataStatus.equals("TaskStatus_SMSSent")) {
           			if (data.trim().length() > 0)
           				AppConfiguration.TaskStatus_SMSSent = data;
           			if (displayInMobileWebSetting != eDisplayInMobile.None)
           				AppConfiguration.DisplayInMobileRules.put(Task.eTaskStatus.SMSSent,displayInMobileWebSetting);
           		}
           		else if (dataStatus.equals("TaskStatus_Acknowledged")) {
           			// The Acknowledged label type sets the Confirmed status label.
           			if (data.trim().length() > 0)
           				AppConfiguration.TaskStatus_Confirmed = data;
           			if (displayInMobileWebSetting != eDisplayInMobile.None)
           				AppConfiguration.DisplayInMobileRules.put(Task.eTaskStatus.Acknowledged,displayInMobileWebSetting);
           		}
           		else if (dataStatus.equals("TaskStatus_InProgress")) {
           			if (data.trim().length() > 0)
           				AppConfiguration.TaskStatus_InProgress = data;
           			if (displayInMobileWebSetting != eDisplayInMobile.None)
           				AppConfiguration.DisplayInMobileRules.put(Task.eTaskStatus.InProgress,displayInMobileWebSetting);
           		}
           		else if (dataStatus.equals("TaskStatus_Suspended")) {
           			if (data.trim().length() > 0)
           				AppConfiguration.TaskStatus_Suspended = data;
           			if (displayInMobileWebSetting != eDisplayInMobile.None)
           				AppConfiguration.DisplayInMobileRules.put(Task.eTaskStatus.Suspended,displayInMobileWebSetting);
           		}
           		else if (dataStatus.equals("TaskStatus_Closed")) {
           			if (data.trim().length() > 0)
           				AppConfiguration.TaskStatus_Closed = data;
           			if (displayInMobileWebSetting != eDisplayInMobile.None)
           				AppConfiguration.DisplayInMobileRules.put(Task.eTaskStatus.Closed,displayInMobileWebSetting);
           		}
           		else if (dataStatus.equals("TaskStatus_Canceled")) {
           			if (data.trim().length() > 0)
           				AppConfiguration.TaskStatus_Canceled = data;
           			if (displayInMobileWebSetting != eDisplayInMobile.None)
           				AppConfiguration.DisplayInMobileRules.put(Task.eTaskStatus.Canceled,displayInMobileWebSetting);
           		}
           		else if (dataStatus.equals("TaskStatus_NotDone")) {
           			if (data.trim().length() > 0)
           				AppConfiguration.TaskStatus_NotDone = data;
           			if (displayInMobileWebSetting != eDisplayInMobile.None)
           				AppConfiguration.DisplayInMobileRules.put(Task.eTaskStatus.NotDone,displayInMobileWebSetting);
           		}
           		else if (dataStatus.equals("TaskStatus_EnRoute")) {
           			if (data.trim().length() > 0)
           				AppConfiguration.TaskStatus_EnRoute = data;
           			if (displayInMobileWebSetting != eDisplayInMobile.None)
           				AppConfiguration.DisplayInMobileRules.put(Task.eTaskStatus.EnRoute,displayInMobileWebSetting);
           		}
           		else if (dataStatus.equals("TaskStatus_Loading")) {
           			if (data.trim().length() > 0)
           				AppConfiguration.TaskStatus_TaskLoading = data;
           			if (displayInMobileWebSetting != eDisplayInMobile.None)
           				AppConfiguration.DisplayInMobileRules.put(Task.eTaskStatus.Loading,displayInMobileWebSetting);
           		}
           		else if (dataStatus.equals("TaskStatus_Unloading")) {
           			if (data.trim().length() > 0)
           				AppConfiguration.TaskStatus_TaskUnloading = data;
           			if (displayInMobileWebSetting != eDisplayInMobile.None)
           				AppConfiguration.DisplayInMobileRules.put(Task.eTaskStatus.Unloading,displayInMobileWebSetting);
           		}
           		else if (dataStatus.equals("TaskStatus_Declined")) {
           			if (data.trim().length() > 0)
           				AppConfiguration.TaskStatus_Decline = data;
           			if (displayInMobileWebSetting != eDisplayInMobile.None)
           				AppConfiguration.DisplayInMobileRules.put(Task.eTaskStatus.Declined,displayInMobileWebSetting);
           		}
           		else if (dataStatus.equals("TaskStatus_Arrived")) {
           			if (data.trim().length() > 0)
           				AppConfiguration.TaskStatus_Arrived = data;
           			if (displayInMobileWebSetting != eDisplayInMobile.None)
           				AppConfiguration.DisplayInMobileRules.put(Task.eTaskStatus.Arrived,displayInMobileWebSetting);
           		}
           		else if (dataStatus.equals("TaskStatus_ReadyForReview")) { //no display rule is set for this status
           			if (data.trim().length() > 0)
           				AppConfiguration.TaskStatus_ReadyForReview = data;
           			eDisplayInMobile displayReadyForReviewInMobileWebSetting = eDisplayInMobile.None;
           		}
           		else if (dataStatus.equals("TaskStatus_Custom1")) {
           			if (data.trim().length() > 0)
           				AppConfiguration.TaskStatus_Custom1TaskLabel = data;
           			if (displayInMobileWebSetting != eDisplayInMobile.None)
           				AppConfiguration.DisplayInMobileRules.put(Task.eTaskStatus.Custom1,displayInMobileWebSetting);
           		}
           		else if (dataStatus.equals("TaskStatus_Custom2")) {
           			if (data.trim().length() > 0)
           				AppConfiguration.TaskStatus_Custom2TaskLabel = data;
           			if (displayInMobileWebSetting != eDisplayInMobile.None)
           				AppConfiguration.DisplayInMobileRules.put(Task.eTaskStatus.Custom2,displayInMobileWebSetting);
           		}
           		else if (dataStatus.equals("TaskStatus_Custom3")) {
           			if (data.trim().length() > 0)
           				AppConfiguration.TaskStatus_Custom3TaskLabel = data;
           			if (displayInMobileWebSetting != eDisplayInMobile.None)
           				AppConfiguration.DisplayInMobileRules.put(Task.eTaskStatus.Custom3,displayInMobileWebSetting);
           		}
           		else if (dataStatus.equals("TaskStatus_Custom4")) {
           			if (data.trim().length() > 0)
           				AppConfiguration.TaskStatus_Custom4TaskLabel = data;
           			if (displayInMobileWebSetting != eDisplayInMobile.None)
           				AppConfiguration.DisplayInMobileRules.put(Task.eTaskStatus.Custom4,displayInMobileWebSetting);
           		}
           		else if (dataStatus.equals("AttendanceEntryPunchIn")) { //Setting busy status mapping of non-task specific entries
            		AppConfiguration.BusyStatusRules.put(ServerUpdater.eEntryType.PunchIn,statusWebSetting);
            	}
           		else if (dataStatus.equals("AttendanceEntryPunchOut")) {
            		AppConfiguration.BusyStatusRules.put(ServerUpdater.eEntryType.PunchOut,statusWebSetting);
            	}
           		else if (dataStatus.equals("AttendanceEntryVacation")) {
            		AppConfiguration.BusyStatusRules.put(ServerUpdater.eEntryType.Vacation,statusWebSetting);
            	}
           		else if (dataStatus.equals("AttendanceEntrySickness")) {
            		AppConfiguration.BusyStatusRules.put(ServerUpdater.eEntryType.Sickness,statusWebSetting);
            	}
           		else if (dataStatus.equals("AttendanceEntryMilitaryReserveDuty")) {
            		AppConfiguration.BusyStatusRules.put(ServerUpdater.eEntryType.MilitaryReserveDuty,statusWebSetting);
            	}
           		else if (dataStatus.equals("AttendanceEntryOnCall")) {
            		AppConfiguration.BusyStatusRules.put(ServerUpdater.eEntryType.OnCall,statusWebSetting);
            	}
           		else if (dataStatus.equals("AttendanceEntryTraining")) {
            		AppConfiguration.BusyStatusRules.put(ServerUpdater.eEntryType.Training,statusWebSetting);
            	}
           		else if (dataStatus.equals("AttendanceEntryChildSickness")) {
            		AppConfiguration.BusyStatusRules.put(ServerUpdater.eEntryType.ChildSickness,statusWebSetting);
            	}
           		else if (dataStatus.equals("AttendanceEntryFloatingHoliday")) {
            		AppConfiguration.BusyStatusRules.put(ServerUpdater.eEntryType.FloatingHoliday,statusWebSetting);
            	}
           		else if (dataStatus.equals("AttendanceEntryUnusualEvent")) {
            		AppConfiguration.BusyStatusRules.put(ServerUpdater.eEntryType.UnusualEvent,statusWebSetting);
            	}
           		else if (dataStatus.equals("AttendanceEntryOnCallStart")) {
            		AppConfiguration.BusyStatusRules.put(ServerUpdater.eEntryType.OnCallStart,statusWebSetting);
            	}
           		else if (dataStatus.equals("AttendanceEntryOnCallEnd")) {
            		AppConfiguration.BusyStatusRules.put(ServerUpdater.eEntryType.OnCallEnd,statusWebSetting);
            	}
           		else if (dataStatus.equals("AttendanceEntryTripStart")) {
            		AppConfiguration.BusyStatusRules.put(ServerUpdater.eEntryType.TripStart,statusWebSetting);
            	}
           		else if (dataStatus.equals("AttendanceEntryTripEnd")) {
            		AppConfiguration.BusyStatusRules.put(ServerUpdater.eEntryType.TripEnd,statusWebSetting);
            	}
           		else if (dataStatus.equals("AttendanceEntryOfficeWorkStart")) {
            		AppConfiguration.BusyStatusRules.put(ServerUpdater.eEntryType.OfficeWorkStart,statusWebSetting);
            	}
           		else if (dataStatus.equals("AttendanceEntryOfficeWorkEnd")) {
            		AppConfiguration.BusyStatusRules.put(ServerUpdater.eEntryType.OfficeWorkEnd,statusWebSetting);
            	}
           		else if (dataStatus.equals("AttendanceEntryBreakStart")) {
            		AppConfiguration.BusyStatusRules.put(ServerUpdater.eEntryType.BreakStart,statusWebSetting);
            	}
           		else if (dataStatus.equals("AttendanceEntryBreakEnd")) {
            		AppConfiguration.BusyStatusRules.put(ServerUpdater.eEntryType.BreakEnd,statusWebSetting);
            	}
           		else if (dataStatus.equals("AttendanceEntryAbsentStart")) {
            		AppConfiguration.BusyStatusRules.put(ServerUpdater.eEntryType.AbsentStart,statusWebSetting);
            	}
           		else if (dataStatus.equals("AttendanceEntryAbsentEnd")) {
            		AppConfiguration.BusyStatusRules.put(ServerUpdater.eEntryType.AbsentEnd,statusWebSetting);
            	}
           		else if (dataStatus.equals("BidData1"))
        			AppConfiguration.BidUserData1Label = data;
        		else if (dataStatus.equals("BidData2"))
        			AppConfiguration.BidUserData2Label = data;
        		else if (dataStatus.equals("BidData3"))
        			AppConfiguration.BidUserData3Label = data;
        		else if (dataStatus.equals("BidData4"))
        			AppConfiguration.BidUserData4Label = data;
        		else if (dataStatus.equals("BidData5"))
        			AppConfiguration.BidUserData5Label = data;
        		else if (dataStatus.equals("BidData6"))
        			AppConfiguration.BidUserData6Label = data;
        		else if (dataStatus.equals("BidData7"))
        			AppConfiguration.BidUserData7Label = data;
        		else if (dataStatus.equals("BidData8"))
        			AppConfiguration.BidUserData8Label = data;  
        		else if (dataStatus.equals("BidData9"))
        			AppConfiguration.BidUserData9Label = data; 
        		else if (dataStatus.equals("BidData10"))
        			AppConfiguration.BidUserData10Label = data; 
        	} 
        	// Cutting only one character past the start of the closing tag is enough. The text
        	// left starts with "/CompanyLabelCustomization", which no longer matches the opening
        	// tag the loop condition looks for, so the next pass reads the following element. The
        	// other element loops in this method advance the same way.
        	allConfig = allConfig.substring(allConfig.indexOf("</CompanyLabelCustomization>") + 1);
        }
        // Defaults fill only statuses the server left unset. Draft, Canceled, Closed, NotDone and
        // Declined are removed; the other statuses are displayed. ReadyForReview never gets a rule
        // here.
        if (!AppConfiguration.DisplayInMobileRules.containsKey(Task.eTaskStatus.Draft)) //default setting - tasks in this status are removed
    		AppConfiguration.DisplayInMobileRules.put(Task.eTaskStatus.Draft,eDisplayInMobile.Remove);
        if (!AppConfiguration.DisplayInMobileRules.containsKey(Task.eTaskStatus.NewTask)) //default setting - displaying the task in mobile
    		AppConfiguration.DisplayInMobileRules.put(Task.eTaskStatus.NewTask,eDisplayInMobile.Display);
        if (!AppConfiguration.DisplayInMobileRules.containsKey(Task.eTaskStatus.SMSSent)) //default setting - displaying the task in mobile
    		AppConfiguration.DisplayInMobileRules.put(Task.eTaskStatus.SMSSent,eDisplayInMobile.Display);
	    if (!AppConfiguration.DisplayInMobileRules.containsKey(Task.eTaskStatus.Acknowledged)) //default setting - displaying the task in mobile
			AppConfiguration.DisplayInMobileRules.put(Task.eTaskStatus.Acknowledged,eDisplayInMobile.Display);
	    if (!AppConfiguration.DisplayInMobileRules.containsKey(Task.eTaskStatus.InProgress)) //default setting - displaying the task in mobile
			AppConfiguration.DisplayInMobileRules.put(Task.eTaskStatus.InProgress,eDisplayInMobile.Display);
	    if (!AppConfiguration.DisplayInMobileRules.containsKey(Task.eTaskStatus.EnRoute)) 
			AppConfiguration.DisplayInMobileRules.put(Task.eTaskStatus.EnRoute,eDisplayInMobile.Display);
	    if (!AppConfiguration.DisplayInMobileRules.containsKey(Task.eTaskStatus.Loading))
			AppConfiguration.DisplayInMobileRules.put(Task.eTaskStatus.Loading,eDisplayInMobile.Display);
	    if (!AppConfiguration.DisplayInMobileRules.containsKey(Task.eTaskStatus.Unloading))
			AppConfiguration.DisplayInMobileRules.put(Task.eTaskStatus.Unloading,eDisplayInMobile.Display);
	    if (!AppConfiguration.DisplayInMobileRules.containsKey(Task.eTaskStatus.Arrived))
			AppConfiguration.DisplayInMobileRules.put(Task.eTaskStatus.Arrived,eDisplayInMobile.Display);
	    if (!AppConfiguration.DisplayInMobileRules.containsKey(Task.eTaskStatus.Canceled))
			AppConfiguration.DisplayInMobileRules.put(Task.eTaskStatus.Canceled,eDisplayInMobile.Remove);
	    if (!AppConfiguration.DisplayInMobileRules.containsKey(Task.eTaskStatus.Closed))
			AppConfiguration.DisplayInMobileRules.put(Task.eTaskStatus.Closed,eDisplayInMobile.Remove);
	    if (!AppConfiguration.DisplayInMobileRules.containsKey(Task.eTaskStatus.NotDone))
			AppConfiguration.DisplayInMobileRules.put(Task.eTaskStatus.NotDone,eDisplayInMobile.Remove);
	    if (!AppConfiguration.DisplayInMobileRules.containsKey(Task.eTaskStatus.Declined)) 
			AppConfiguration.DisplayInMobileRules.put(Task.eTaskStatus.Declined,eDisplayInMobile.Remove);
	    if (!AppConfiguration.DisplayInMobileRules.containsKey(Task.eTaskStatus.Suspended)) 
			AppConfiguration.DisplayInMobileRules.put(Task.eTaskStatus.Suspended,eDisplayInMobile.Display);
	    if (!AppConfiguration.DisplayInMobileRules.containsKey(Task.eTaskStatus.Custom1)) 
			AppConfiguration.DisplayInMobileRules.put(Task.eTaskStatus.Custom1,eDisplayInMobile.Display);
	    if (!AppConfiguration.DisplayInMobileRules.containsKey(Task.eTaskStatus.Custom2)) 
			AppConfiguration.DisplayInMobileRules.put(Task.eTaskStatus.Custom2,eDisplayInMobile.Display);
 	    if (!AppConfiguration.DisplayInMobileRules.containsKey(Task.eTaskStatus.Custom3)) 
			AppConfiguration.DisplayInMobileRules.put(Task.eTaskStatus.Custom3,eDisplayInMobile.Display);
	    if (!AppConfiguration.DisplayInMobileRules.containsKey(Task.eTaskStatus.Custom4)) 
			AppConfiguration.DisplayInMobileRules.put(Task.eTaskStatus.Custom4,eDisplayInMobile.Display);
        // This is built after the customization loop, so it picks up customized suspend and close
        // labels. For example, labels "Pause" and "Done" give "Pause & Done".
        AppConfiguration.TaskEntry_SuspendAndCloseTaskLabel = String.format("%1$s & %2$s",AppConfiguration.TaskEntry_SuspendTaskLabel,AppConfiguration.TaskEntry_CloseTaskLabel);
        
       // Rows are filled by position from the string elements. A fourth or later element is read
       // and ignored. Defaults are set first, so a shorter list keeps the defaults for the
       // remaining rows.
       AppConfiguration.CatalogItemDisplayRow1 = "[Name]"; //set defaults if there's no configuration
       AppConfiguration.CatalogItemDisplayRow2 = "[Number]";
       AppConfiguration.CatalogItemDisplayRow3 = "[Category]";
       allConfig = Utils.GetXMLTagValue(config, "CatalogItemListDisplayCustomization");
       int pos = 1;
       while (allConfig.indexOf("<string>") != -1) {
      	 String singleConfig = Utils.GetXMLTagValue(allConfig, "string");
      	 switch(pos) {
      	 	case 1: AppConfiguration.CatalogItemDisplayRow1 = singleConfig; break;
      	 	case 2: AppConfiguration.CatalogItemDisplayRow2 = singleConfig; break;
      	 	case 3: AppConfiguration.CatalogItemDisplayRow3 = singleConfig; break;
      	 }
      	 pos++;
      	 allConfig = allConfig.substring(allConfig.indexOf("</string>") + 1);
       }
       
       //Setting config for rules on require sending form by entry type 
       AppConfiguration.RequireSendingFormOptions = new Hashtable<ServerUpdater.eEntryType, eRequireSendingFormOptions>(); //relevant in case there won't be an entry at all
       allConfig = Utils.GetXMLTagValue(config, "RequireSendingFormSettings");
       while (allConfig.indexOf("<RequireSendingFormByEntry>") != -1) {
      	 String singleConfig = Utils.GetXMLTagValue(allConfig, "RequireSendingFormByEntry");
      	 String entryType = Utils.GetXMLTagValue(singleConfig, "EntryType");
      	 String requireStr = Utils.GetXMLTagValue(singleConfig,"RequireSendingFormOption");
      	 // Unrecognised RequireSendingFormOption text leaves No.
      	 eRequireSendingFormOptions require = eRequireSendingFormOptions.No;
      	 ServerUpdater.eEntryType entry = ServerUpdater.eEntryType.None;
      	 switch(requireStr) {
	     	case "No": require = eRequireSendingFormOptions.No; break;
	     	case "Yes": require = eRequireSendingFormOptions.Yes; break;
	     	case "ByTaskType": require = eRequireSendingFormOptions.ByTaskType; break;
      	 }
      	 // Entry names here carry an "MS_" prefix and differ from the label types above.
      	 // Unrecognised names keep None and are not stored.
      	 switch(entryType) {
      		case "MS_StartTask": entry = ServerUpdater.eEntryType.StartTask; break;
      		case "MS_EndTask": entry = ServerUpdater.eEntryType.EndTask; break;
      		case "MS_CloseTask": entry = ServerUpdater.eEntryType.CloseTask; break;
      		case "MS_TaskNotDone": entry = ServerUpdater.eEntryType.TaskNotDone; break;
      		case "MS_EnrouteToTask": entry = ServerUpdater.eEntryType.EnRouteToTask; break;
      		case "MS_TaskEntryCustom1": entry = ServerUpdater.eEntryType.Custom1; break;
      		case "MS_TaskEntryCustom2": entry = ServerUpdater.eEntryType.Custom2; break;
      		case "MS_TaskEntryCustom3": entry = ServerUpdater.eEntryType.Custom3; break;
      		case "MS_TaskEntryCustom4": entry = ServerUpdater.eEntryType.Custom4; break;
      		case "MS_ArrivedToTask": entry = ServerUpdater.eEntryType.ArrivedToTask; break;
      		case "MS_TaskLoading": entry = ServerUpdater.eEntryType.TaskLoading; break;
      		case "MS_TaskUnloading": entry = ServerUpdater.eEntryType.TaskUnloading; break;
      		case "MS_DeclineTask": entry = ServerUpdater.eEntryType.DeclineTask; break;
      		case "MS_RescheduleTaskRequest": entry = ServerUpdater.eEntryType.RescheduleTaskRequest; break;
      	}
      	if (entry != ServerUpdater.eEntryType.None)
      		AppConfiguration.RequireSendingFormOptions.put(entry, require); 
      	allConfig = allConfig.substring(allConfig.indexOf("</RequireSendingFormByEntry>") + 1);
       }
       
       //Setting form codes by entry type for distribution no-task settings
       allConfig = Utils.GetXMLTagValue(config, "DistributionNoTaskSettings");
       while (allConfig.indexOf("<DistributionNoTaskFormCodeByEntry>") != -1) {
      	 String singleConfig = Utils.GetXMLTagValue(allConfig, "DistributionNoTaskFormCodeByEntry");
      	 String entryType = Utils.GetXMLTagValue(singleConfig, "EntryType");
      	 String code = Utils.GetXMLTagValue(singleConfig,"Code");
      	 switch(entryType) {
     		// "Suspended" sets the suspend form code; other entry types are ignored.
     		case "CloseTask": AppConfiguration.DistributionNoTaskFormCode_CloseTask = code; break;
     		case "Suspended": AppConfiguration.DistributionNoTaskFormCode_SuspendTask = code; break;
     		case "TaskNotDone": AppConfiguration.DistributionNoTaskFormCode_NotDoneTask = code; break;
     	}
      	allConfig = allConfig.substring(allConfig.indexOf("</DistributionNoTaskFormCodeByEntry>") + 1);
       }
       
       AppConfiguration.TaskDisplayRow1 = "[CustomerName]"; //set defaults if there's no configuration
       AppConfiguration.TaskDisplayRow2 = "[Description]";
       AppConfiguration.TaskDisplayRow3 = "[DueDate]";
       allConfig = Utils.GetXMLTagValue(config, "TaskListDisplayCustomization");
       pos = 1;
       while (allConfig.indexOf("<string>") != -1) {
      	 String singleConfig = Utils.GetXMLTagValue(allConfig, "string");
      	 switch(pos) {
       	 	case 1: AppConfiguration.TaskDisplayRow1 = singleConfig; break;
       	 	case 2: AppConfiguration.TaskDisplayRow2 = singleConfig; break;
       	 	case 3: AppConfiguration.TaskDisplayRow3 = singleConfig; break;
      	 }
      	 pos++;
      	 allConfig = allConfig.substring(allConfig.indexOf("</string>") + 1);
       }
       
       //Task info customization
       AppConfiguration.TaskInfoDisplayArrayList = new ArrayList<String>(); //initializes array clean of elements for task info screen
    	allConfig = Utils.GetXMLTagValue(config, "TaskInfoDisplayCustomization");
    	// Defaults apply only when the wrapper is empty. A non-empty wrapper with no string
    	// element leaves the list empty.
    	if (allConfig.length() == 0) { //there is no configuration from server, setting default fields 
    		AppConfiguration.TaskInfoDisplayArrayList.add("[TaskNum]");
    		AppConfiguration.TaskInfoDisplayArrayList.add("[Description]");
    		AppConfiguration.TaskInfoDisplayArrayList.add("[Category]");
    		AppConfiguration.TaskInfoDisplayArrayList.add("[Categories]");
    		AppConfiguration.TaskInfoDisplayArrayList.add("[CustomerName]");
    		AppConfiguration.TaskInfoDisplayArrayList.add("[Email]");
    		AppConfiguration.TaskInfoDisplayArrayList.add("[EmployeeName]");
    		AppConfiguration.TaskInfoDisplayArrayList.add("[StartDate]");
    		AppConfiguration.TaskInfoDisplayArrayList.add("[DueDate]");
    		AppConfiguration.TaskInfoDisplayArrayList.add("[Address]");
    		AppConfiguration.TaskInfoDisplayArrayList.add("[CoordinationPhone]");
    		AppConfiguration.TaskInfoDisplayArrayList.add("[CoordinationPhone2]");
    		AppConfiguration.TaskInfoDisplayArrayList.add("[ContactName]");
    		AppConfiguration.TaskInfoDisplayArrayList.add("[TimeWindows]");
    		AppConfiguration.TaskInfoDisplayArrayList.add("[Notes]");

    		AppConfiguration.TaskInfoDisplayArrayList.add("[TaskUserData1Label]");
    		AppConfiguration.TaskInfoDisplayArrayList.add("[TaskUserData2Label]");
    		AppConfiguration.TaskInfoDisplayArrayList.add("[TaskUserData3Label]");
    		AppConfiguration.TaskInfoDisplayArrayList.add("[TaskUserData4Label]");
    		AppConfiguration.TaskInfoDisplayArrayList.add("[TaskUserData5Label]");
    		AppConfiguration.TaskInfoDisplayArrayList.add("[TaskUserData6Label]");
    		AppConfiguration.TaskInfoDisplayArrayList.add("[TaskUserData7Label]");
    		AppConfiguration.TaskInfoDisplayArrayList.add("[TaskUserData8Label]");
    		AppConfiguration.TaskInfoDisplayArrayList.add("[TaskUserData9Label]");
    		AppConfiguration.TaskInfoDisplayArrayList.add("[TaskUserData10Label]");
    		AppConfiguration.TaskInfoDisplayArrayList.add("[TaskUserData11Label]");
    		AppConfiguration.TaskInfoDisplayArrayList.add("[TaskUserData12Label]");
    		AppConfiguration.TaskInfoDisplayArrayList.add("[TaskUserData13Label]");
    		AppConfiguration.TaskInfoDisplayArrayList.add("[TaskUserData14Label]");
    		AppConfiguration.TaskInfoDisplayArrayList.add("[TaskUserData15Label]");
    		AppConfiguration.TaskInfoDisplayArrayList.add("[TaskUserData16Label]");
    		AppConfiguration.TaskInfoDisplayArrayList.add("[TaskUserData17Label]");
    		AppConfiguration.TaskInfoDisplayArrayList.add("[TaskUserData18Label]");
    		AppConfiguration.TaskInfoDisplayArrayList.add("[TaskUserData19Label]");
    		AppConfiguration.TaskInfoDisplayArrayList.add("[TaskUserData20Label]");    		
    		AppConfiguration.TaskInfoDisplayArrayList.add("[TaskUserData21Label]");
    		AppConfiguration.TaskInfoDisplayArrayList.add("[TaskUserData22Label]");
    		AppConfiguration.TaskInfoDisplayArrayList.add("[TaskUserData23Label]");
    		AppConfiguration.TaskInfoDisplayArrayList.add("[TaskUserData24Label]");
    		AppConfiguration.TaskInfoDisplayArrayList.add("[TaskUserData25Label]");
    		AppConfiguration.TaskInfoDisplayArrayList.add("[TaskUserData26Label]");
    		AppConfiguration.TaskInfoDisplayArrayList.add("[TaskUserData27Label]");
    		AppConfiguration.TaskInfoDisplayArrayList.add("[TaskUserData28Label]");
    		AppConfiguration.TaskInfoDisplayArrayList.add("[TaskUserData29Label]");
    		AppConfiguration.TaskInfoDisplayArrayList.add("[TaskUserData30Label]");
    		AppConfiguration.TaskInfoDisplayArrayList.add("[WorkOrderDescription]");
    	}
    	else { //there is configuration from server
	      // Elements are appended in document order, and duplicates are kept.
	      while (allConfig.indexOf("<string>") != -1) {
	    	 AppConfiguration.TaskInfoDisplayArrayList.add(Utils.GetXMLTagValue(allConfig, "string"));
	      	 allConfig = allConfig.substring(allConfig.indexOf("</string>") + 1);
	      }
    	}
    	
    	AppConfiguration.BidDisplayRow1 = "[Description]"; //set defaults if there's no configuration
        AppConfiguration.BidDisplayRow2 = "[ExpirationDate]";
        AppConfiguration.BidDisplayRow3 = "[Status]";
        allConfig = Utils.GetXMLTagValue(config, "BidListDisplayCustomization");
        pos = 1;
        while (allConfig.indexOf("<string>") != -1) {
       	 String singleConfig = Utils.GetXMLTagValue(allConfig, "string");
       	 switch(pos) {
        	 	case 1: AppConfiguration.BidDisplayRow1 = singleConfig; break;
        	 	case 2: AppConfiguration.BidDisplayRow2 = singleConfig; break;
        	 	case 3: AppConfiguration.BidDisplayRow3 = singleConfig; break;
       	 }
       	 pos++;
       	 allConfig = allConfig.substring(allConfig.indexOf("</string>") + 1);
        }
        
        AppConfiguration.TaskEntryDisplayRow1 = "[EntryType]"; //set defaults if there's no configuration
        AppConfiguration.TaskEntryDisplayRow2 = "[EntryDate]";
        AppConfiguration.TaskEntryDisplayRow3 = "[TaskNum]";
        allConfig = Utils.GetXMLTagValue(config, "TaskEntryDisplayCustomization");
        pos = 1;
        while (allConfig.indexOf("<string>") != -1) {
       	 String singleConfig = Utils.GetXMLTagValue(allConfig, "string");
       	 switch(pos) {
        	 	case 1: AppConfiguration.TaskEntryDisplayRow1 = singleConfig; break;
        	 	case 2: AppConfiguration.TaskEntryDisplayRow2 = singleConfig; break;
        	 	case 3: AppConfiguration.TaskEntryDisplayRow3 = singleConfig; break;
       	 }
       	 pos++;
       	 allConfig = allConfig.substring(allConfig.indexOf("</string>") + 1);
        }
        
        AppConfiguration.AttendanceEntryDisplayRow1 = "[EntryType]"; //set defaults if there's no configuration
        AppConfiguration.AttendanceEntryDisplayRow2 = "[EntryDate]";
        AppConfiguration.AttendanceEntryDisplayRow3 = "[CustomerName]";
        allConfig = Utils.GetXMLTagValue(config, "AttendanceEntryDisplayCustomization");
        pos = 1;
        while (allConfig.indexOf("<string>") != -1) {
       	 String singleConfig = Utils.GetXMLTagValue(allConfig, "string");
       	 switch(pos) {
        	 	case 1: AppConfiguration.AttendanceEntryDisplayRow1 = singleConfig; break;
        	 	case 2: AppConfiguration.AttendanceEntryDisplayRow2 = singleConfig; break;
        	 	case 3: AppConfiguration.AttendanceEntryDisplayRow3 = singleConfig; break;
       	 }
       	 pos++;
       	 allConfig = allConfig.substring(allConfig.indexOf("</string>") + 1);
        }
        
        AppConfiguration.BidEntryDisplayRow1 = "[EntryType]"; //set defaults if there's no configuration
        AppConfiguration.BidEntryDisplayRow2 = "[EntryDate]";
        AppConfiguration.BidEntryDisplayRow3 = "[Description]";
        allConfig = Utils.GetXMLTagValue(config, "BidEntryDisplayCustomization");
        pos = 1;
        while (allConfig.indexOf("<string>") != -1) {
       	 String singleConfig = Utils.GetXMLTagValue(allConfig, "string");
       	 switch(pos) {
        	 	case 1: AppConfiguration.BidEntryDisplayRow1 = singleConfig; break;
        	 	case 2: AppConfiguration.BidEntryDisplayRow2 = singleConfig; break;
        	 	case 3: AppConfiguration.BidEntryDisplayRow3 = singleConfig; break;
       	 }
       	 pos++;
       	 allConfig = allConfig.substring(allConfig.indexOf("</string>") + 1);
        }
        
        AppConfiguration.FormEntryDisplayRow1 = "[EntryType]"; //set defaults if there's no configuration
        AppConfiguration.FormEntryDisplayRow2 = "[EntryDate]";
        AppConfiguration.FormEntryDisplayRow3 = "[CustomerName]";
        allConfig = Utils.GetXMLTagValue(config, "FormEntryDisplayCustomization");
        pos = 1;
        while (allConfig.indexOf("<string>") != -1) {
       	 String singleConfig = Utils.GetXMLTagValue(allConfig, "string");
       	 switch(pos) {
        	 	case 1: AppConfiguration.FormEntryDisplayRow1 = singleConfig; break;
        	 	case 2: AppConfiguration.FormEntryDisplayRow2 = singleConfig; break;
        	 	case 3: AppConfiguration.FormEntryDisplayRow3 = singleConfig; break;
       	 }
       	 pos++;
       	 allConfig = allConfig.substring(allConfig.indexOf("</string>") + 1);
        }
        
        //BidInfo screen data fields
        AppConfiguration.BidInfoDisplayArrayList = new ArrayList<String>(); //initializes array clean of elements for bid info screen
  	  	allConfig = Utils.GetXMLTagValue(config, "BidInfoDisplayCustomization");
	  	// The same rule as for task info applies: defaults only for an empty wrapper, and a server
	  	// list replaces them entirely.
	  	if (allConfig.length() == 0) { //there is no configuration from server, setting default fields 
	  		AppConfiguration.BidInfoDisplayArrayList.add("[Description]");
	  		AppConfiguration.BidInfoDisplayArrayList.add("[ExpirationDate]");
	  		AppConfiguration.BidInfoDisplayArrayList.add("[Status]");
	  		AppConfiguration.BidInfoDisplayArrayList.add("[RelatedObject]");
	  		AppConfiguration.BidInfoDisplayArrayList.add("[Notes]");
	  		AppConfiguration.BidInfoDisplayArrayList.add("[Data1]");
	  		AppConfiguration.BidInfoDisplayArrayList.add("[Data2]");
	  		AppConfiguration.BidInfoDisplayArrayList.add("[Data3]");
	  		AppConfiguration.BidInfoDisplayArrayList.add("[Data4]");
	  		AppConfiguration.BidInfoDisplayArrayList.add("[Data5]");
	  		AppConfiguration.BidInfoDisplayArrayList.add("[Data6]");
	  		AppConfiguration.BidInfoDisplayArrayList.add("[Data7]");
	  		AppConfiguration.BidInfoDisplayArrayList.add("[Data8]");
	  		AppConfiguration.BidInfoDisplayArrayList.add("[Data9]");
	  		AppConfiguration.BidInfoDisplayArrayList.add("[Data10]");
	  	}
	  	else { //there is configuration from server
		      while (allConfig.indexOf("<string>") != -1) {
		    	 AppConfiguration.BidInfoDisplayArrayList.add(Utils.GetXMLTagValue(allConfig, "string"));
		      	 allConfig = allConfig.substring(allConfig.indexOf("</string>") + 1);
		      }
	  	}  	
    	
    	//this section is for additional info fields, categorized to the proper related key (task category key, task type key, generic category key, order item category key, task item category key, etc.): 	
		AppConfiguration.GenericTaskFormAdditionInfoFields = new Hashtable<String, ArrayList<OldFormField>>();		
					
		// All form tables and lists are recreated here. Fields and combo values from an earlier
		// configuration are dropped before the wrapper is read.
		AppConfiguration.CloseTaskFormAdditionInfoFields = new Hashtable<String, ArrayList<OldFormField>>();		  //hashtable of arraylists of additional info fields for close task screen for each related key (task category key, task type key)
		AppConfiguration.NotDoneTaskFormAdditionInfoFields = new Hashtable<String, ArrayList<OldFormField>>();		  //hashtable of arraylists of additional info fields for not done task screen for each related key (task category key, task type key)

		AppConfiguration.OrdersFormFields = new ArrayList<OldFormField>();
		AppConfiguration.OrderItemGeneric = new ArrayList<OldFormField>();
		AppConfiguration.OrderItemInCategory = new Hashtable<String, ArrayList<OldFormField>>();		
		AppConfiguration.TaskItemGeneric = new ArrayList<OldFormField>();
		AppConfiguration.TaskItemInCategory = new Hashtable<String, ArrayList<OldFormField>>();		
					
		allConfig = Utils.GetXMLTagValue(config, "AdditionalInfoCustomizationConfigWrapper");
					
		if (allConfig.indexOf("<Customization>") != -1) { //there are customizations
			// Setting 15 here happens after the ServerProtocol checks for Permissions2 and
			// SystemModules near the top of this method. Within this call those checks already
			// used the previous value, so this only changes how they behave on the next parse.
			AppConfiguration.ServerProtocol = 15; //customizations are present, setting the protocol version explicitly to 15
			while (allConfig.indexOf("<Customization>") != -1) {
				String singleConfig = Utils.GetXMLTagValue(allConfig, "Customization");			
				String entryType = Utils.GetXMLTagValue(singleConfig, "EntryType");
				String entryRelatedData = Utils.GetXMLTagValue(singleConfig,"EntryRelatedData");
				// Keys come from the comma-separated EntryRelatedData, without trimming.
				// "Cat1,Cat2" gives two keys, and "Cat1, Cat2" keeps the leading space in the
				// second key. An empty middle segment ("a,,b") adds an empty key. A trailing comma
				// adds nothing.
				ArrayList<String> relatedKeysList =  new ArrayList<String>();
				
				//related keys are comma separated
				while (entryRelatedData.indexOf(",") != -1) {
					relatedKeysList.add(entryRelatedData.substring(0,entryRelatedData.indexOf(",")));
					entryRelatedData = entryRelatedData.substring(entryRelatedData.indexOf(",") + 1);
				}
				if (entryRelatedData.length() > 0) {
					relatedKeysList.add(entryRelatedData);
				}
				
				// Three lists are created per customization. They are stored by reference, so
				// fields added later in this loop appear under every key and table that already
				// holds the list.
				ArrayList<OldFormField> vecItemInCategoryFields = new ArrayList<OldFormField>();
				ArrayList<OldFormField> vecRelatedKeyFields = new ArrayList<OldFormField>();
				ArrayList<OldFormField> vecGenericFields = new ArrayList<OldFormField>();
				String fields = Utils.GetXMLTagValue(singleConfig, "Fields");				
				while (fields.length() > 0) {
					OldFormField formField = new OldFormField();
					if (fields.startsWith("<ComboBoxField>")) {
						String comboBoxField = Utils.GetXMLTagValue(fields, "ComboBoxField");
						String label = Utils.GetXMLTagValue(comboBoxField,"Label");
						String defaultValue = Utils.GetXMLTagValue(comboBoxField,"DefaultValue");
						String fieldId = Utils.GetXMLTagValue(comboBoxField,"Id");
						String valueListId = Utils.GetXMLTagValue(comboBoxField,"ValueListId");
						// Required is true only for "true" in any letter case. Anything else,
						// including empty, gives false.
						boolean required = Utils.GetXMLTagValue(comboBoxField,"Required").toLowerCase().equals("true");
						boolean isAutoCompleted = Utils.GetXMLTagValue(comboBoxField,"AutoComplete").toLowerCase().equals("true");
						formField.createFieldComboBox(label,fieldId,defaultValue, valueListId,required, isAutoCompleted);
						// The added constant is the length of the closing tag: 16 for
						// "/ComboBoxField" with its two angle brackets. The remainder therefore
						// starts right after that tag. The NumberField, NumericField, TextField,
						// CheckBoxField and Field branches use 14, 15, 12, 16 and 8 in the same
						// way. Renaming a tag means changing its constant.
						fields = fields.substring(fields.indexOf("</ComboBoxField>") + 16);				
					}
					else if (fields.startsWith("<NumberField>")) {
						String numberField = Utils.GetXMLTagValue(fields, "NumberField");
						String label = Utils.GetXMLTagValue(numberField,"Label");
						String defaultValue = Utils.GetXMLTagValue(numberField,"DefaultValue");
						String fieldId = Utils.GetXMLTagValue(numberField,"Id");
						boolean required = Utils.GetXMLTagValue(numberField,"Required").toLowerCase().equals("true");
						// Min and max stay null when the tag is absent or not an integer.
						Integer minVal = null;
						Integer maxVal = null;
						try {
							minVal = Integer.valueOf(Utils.GetXMLTagValue(numberField,"MinValue"));
						}
						catch (Exception e) {};
						try {
							maxVal = Integer.valueOf(Utils.GetXMLTagValue(numberField,"MaxValue"));
						}
						catch (Exception e) {};
						formField.createFieldNumber(label,fieldId,defaultValue,minVal,maxVal,required);
						fields = fields.substring(fields.indexOf("</NumberField>") + 14);				
					}
					else if (fields.startsWith("<NumericField>")) {
						String numericField = Utils.GetXMLTagValue(fields, "NumericField");
						String label = Utils.GetXMLTagValue(numericField,"Label");
						String defaultValue = Utils.GetXMLTagValue(numericField,"DefaultValue");
						String fieldId = Utils.GetXMLTagValue(numericField,"Id");
						boolean required = Utils.GetXMLTagValue(numericField,"Required").toLowerCase().equals("true");
						// Min and max stay null when the tag is absent or not a valid double.
						Double minVal = null;
						Double maxVal = null;
						try {
							minVal = Double.valueOf(Utils.GetXMLTagValue(numericField,"MinValue"));
						}
						catch (Exception e) {};
						try {
							maxVal = Double.valueOf(Utils.GetXMLTagValue(numericField,"MaxValue"));
						}
						catch (Exception e) {};
						formField.createFieldNumeric(label,fieldId,defaultValue,minVal,maxVal,required);
						fields = fields.substring(fields.indexOf("</NumericField>") + 15);				
					}
					else if (fields.startsWith("<TextField>")) {
						String textField = Utils.GetXMLTagValue(fields, "TextField");
						String label = Utils.GetXMLTagValue(textField,"Label");
						String defaultValue = Utils.GetXMLTagValue(textField,"DefaultValue");
						String fieldId = Utils.GetXMLTagValue(textField,"Id");
						// MaxLength defaults to 100 and MinLength to 0 when the tag is absent or
						// not an integer.
						Integer maxLength = new Integer(100); //default value
						try {
							maxLength = Integer.valueOf(Utils.GetXMLTagValue(textField,"MaxLength"));
						}
						catch(Exception e) {};
						Integer minLength = new Integer(0); //default value
						try {
							minLength = Integer.valueOf(Utils.GetXMLTagValue(textField,"MinLength"));
						}
						catch(Exception e) {};
						
						boolean required = Utils.GetXMLTagValue(textField,"Required").toLowerCase().equals("true");
						String keyboardType = Utils.GetXMLTagValue(textField, "KeyboardType");
						formField.createFieldText(label,fieldId,defaultValue,maxLength,minLength,keyboardType,required);
						fields = fields.substring(fields.indexOf("</TextField>") + 12);				
					}
					else if (fields.startsWith("<CheckBoxField>")) {
						String checkBoxfield = Utils.GetXMLTagValue(fields, "CheckBoxField");
						String label = Utils.GetXMLTagValue(checkBoxfield,"Label");
						String defaultValue = Utils.GetXMLTagValue(checkBoxfield,"DefaultValue");
						String fieldId = Utils.GetXMLTagValue(checkBoxfield,"Id");
						formField.createFieldCheckBox(label,fieldId,defaultValue);				
						fields = fields.substring(fields.indexOf("</CheckBoxField>") + 16);				
					}
					else if (fields.startsWith("<Field>")) {
						String labelField = Utils.GetXMLTagValue(fields, "Field");
						String label = Utils.GetXMLTagValue(labelField,"Label");
						formField.createFieldLabel(label);
						fields = fields.substring(fields.indexOf("</Field>") + 8);				
					}
					// Each customization uses one vecRelatedKeyFields list for all of its keys.
					// The list goes into a table only under a key that is still free. Later fields
					// of the same customization therefore reach every key it claimed through that
					// one list object. A key already claimed by an earlier customization keeps the
					// earlier list and gets none of these fields. Example: A with key "x", then B
					// with keys "x,y", leaves B's fields under "y" only. Keys are stored
					// lowercased, so lookups must lowercase as well.
					boolean isInsertToOrderItemInCategory = false;
					if (entryType.equals("CloseTask")) {
						if (relatedKeysList.size() > 0) {
							vecRelatedKeyFields.add(formField);
							for(int i=0; i<relatedKeysList.size(); i++) {//associated to multiple related key (e.g. 2 task categories)
								String key = relatedKeysList.get(i);
								ArrayList<OldFormField> vecExistingRelatedKeyFields = AppConfiguration.CloseTaskFormAdditionInfoFields.get(key.toLowerCase()); //all related data in the key is in lowercases
								if (vecExistingRelatedKeyFields == null) {
									AppConfiguration.CloseTaskFormAdditionInfoFields.put(key.toLowerCase(), vecRelatedKeyFields); //all related data in the key is in lowercases
								}
							}
						}
						else {
							// The same vecGenericFields list is stored again after every field,
							// which changes nothing for this customization. A second customization
							// of this entry type with no related keys puts its own new list under
							// "genericcategory", replacing the first one's fields.
							vecGenericFields.add(formField);
							AppConfiguration.CloseTaskFormAdditionInfoFields.put("genericcategory", vecGenericFields); //all related data in the key is in lowercases
						}
					}
					else if (entryType.equals("TaskNotDone")) {
						if (relatedKeysList.size() > 0) {
							vecRelatedKeyFields.add(formField);
							for(int i=0; i<relatedKeysList.size(); i++) {
								String key = relatedKeysList.get(i);
								ArrayList<OldFormField> vecExistingRelatedKeyFields = AppConfiguration.NotDoneTaskFormAdditionInfoFields.get(key.toLowerCase()); //all related data in the key is in lowercases
								if (vecExistingRelatedKeyFields == null) {
									AppConfiguration.NotDoneTaskFormAdditionInfoFields.put(key.toLowerCase(), vecRelatedKeyFields); //all related data in the key is in lowercases
								}
							}
						}
						else {
							vecGenericFields.add(formField);
							AppConfiguration.NotDoneTaskFormAdditionInfoFields.put("genericcategory", vecGenericFields); //all related data in the key is in lowercases
						}
					}
					else if (entryType.equals("CustomerOrder")) {
						AppConfiguration.OrdersFormFields.add(formField);
					}
					else if (entryType.equals("OrderItemGeneric")) {
						AppConfiguration.OrderItemGeneric.add(formField);
					}
					else if (entryType.equals("OrderItemInCategory")) {
						// Only OrderItemInCategory sets this flag. TaskItemInCategory leaves it
						// false, so the block below sends those fields to TaskItemInCategory.
						isInsertToOrderItemInCategory = true;
						vecItemInCategoryFields.add(formField);
					}
					else if (entryType.equals("TaskItemGeneric")) {
						AppConfiguration.TaskItemGeneric.add(formField);
					}
					else if (entryType.equals("TaskItemInCategory")) {
						vecItemInCategoryFields.add(formField);
					}
					else {
						if (relatedKeysList.size() > 0) {
							vecRelatedKeyFields.add(formField);
							for(int i=0; i<relatedKeysList.size(); i++) {
								String key = relatedKeysList.get(i);
								ArrayList<OldFormField> vecExistingRelatedKeyFields = AppConfiguration.GenericTaskFormAdditionInfoFields.get(key.toLowerCase()); //all related data in the key is in lowercases
								if (vecExistingRelatedKeyFields == null) {
									AppConfiguration.GenericTaskFormAdditionInfoFields.put(key.toLowerCase(), vecRelatedKeyFields); //all related data in the key is in lowercases
								}
							}
						}
						else {
							vecGenericFields.add(formField);
							AppConfiguration.GenericTaskFormAdditionInfoFields.put("genericcategory", vecGenericFields); //all related data in the key is in lowercases
						}
					}
					// Item-in-category lists are merged instead. A key that already holds another
					// customization's list gets this field appended to it. The identity check
					// skips this customization's own list, which already holds the field, so a
					// field never appears twice in it. Example: A with key "c", then B with keys
					// "c,d": each field of B is appended to A's list under "c" and kept in B's
					// list under "d". With no related keys the loop does nothing, so such fields
					// are stored under no category.
					if (vecItemInCategoryFields.size() > 0) { //there are order/task item fields to save
						for(int i=0; i<relatedKeysList.size(); i++) {//associated to multiple related key (e.g. 2 task categories)
							String key = relatedKeysList.get(i);
							if (isInsertToOrderItemInCategory) {
								ArrayList<OldFormField> vecExistingRelatedKeyFields = AppConfiguration.OrderItemInCategory.get(key.toLowerCase()); //all related data in the key is in lowercases
								if (vecExistingRelatedKeyFields == null) {
									AppConfiguration.OrderItemInCategory.put(key.toLowerCase(), vecItemInCategoryFields); //all related data in the key is in lowercases
								}
								else if (vecExistingRelatedKeyFields != vecItemInCategoryFields) {//there is already an entry of another customization with this key
									vecExistingRelatedKeyFields.add(formField); 
								}
							}
							else {
								ArrayList<OldFormField> vecExistingRelatedKeyFields = AppConfiguration.TaskItemInCategory.get(key.toLowerCase()); //all related data in the key is in lowercases
								if (vecExistingRelatedKeyFields == null) {
									AppConfiguration.TaskItemInCategory.put(key.toLowerCase(), vecItemInCategoryFields); //all related data in the key is in lowercases
								}
								else if (vecExistingRelatedKeyFields != vecItemInCategoryFields) {//there is already an entry of another customization with this key
									vecExistingRelatedKeyFields.add(formField); 
								}
							
							}
						}
					}
				}
				allConfig = allConfig.substring(allConfig.indexOf("</Customization>") + 1);
			}
		}
							
		//getting the text value list of the combobox fields, from the rest of the configuration
		while (allConfig.indexOf("<TextValueList>") != -1) {
			String singleConfig = Utils.GetXMLTagValue(allConfig, "TextValueList");
			String id = Utils.GetXMLTagValue(singleConfig, "Id");
			boolean comboBoxIdFound = true;
			// One value list can feed several combo boxes. Each pass fills the first combo box
			// that has this ValueListId and is still empty, then repeats until none is left. The
			// search order is: close-task fields, not-done fields, generic task fields, order
			// fields, generic order items, order items in category, generic task items, task items
			// in category. Because customizations share list objects across keys, a field
			// reachable under several keys is one object and is filled once.
			while (comboBoxIdFound) { //filling every combo box field that is linked with this list of values
				comboBoxIdFound = false;
				ArrayList<OldComboBoxData> vecComboValues = null;
								
				if (!AppConfiguration.CloseTaskFormAdditionInfoFields.isEmpty()) { //finding the combo boxes data
					Enumeration<ArrayList<OldFormField>> enumVecs = AppConfiguration.CloseTaskFormAdditionInfoFields.elements(); 
					while (enumVecs.hasMoreElements()) {
						ArrayList<OldFormField> vecFormFields =  enumVecs.nextElement();						
						for(int i = 0; (i < vecFormFields.size()) && (!comboBoxIdFound); i++) {
							OldFormField formField = vecFormFields.get(i);
							// An empty combo data list is what marks a combo box as not yet
							// filled. A box that already has items is never filled again by a
							// later TextValueList with the same id.
							if ((formField.getValueListId() != null)  && (formField.getValueListId().equals(id)) && (formField.getVecComboBoxData().size() == 0)) { //only a combo box that wasn't filled yet
								vecComboValues = formField.getVecComboBoxData();
								comboBoxIdFound = true;
							}						
						}
					}
				}
				if (!comboBoxIdFound) {
					if (!AppConfiguration.NotDoneTaskFormAdditionInfoFields.isEmpty()) { //finding the combo boxes data
						Enumeration<ArrayList<OldFormField>> enumVecs = AppConfiguration.NotDoneTaskFormAdditionInfoFields.elements(); 
						while (enumVecs.hasMoreElements()) {
							ArrayList<OldFormField> vecFormFields =  enumVecs.nextElement();						
							for(int i = 0; (i < vecFormFields.size()) && (!comboBoxIdFound); i++) {
								OldFormField formField = vecFormFields.get(i);
								if ((formField.getValueListId() != null)  && (formField.getValueListId().equals(id)) && (formField.getVecComboBoxData().size() == 0)) { //only a combo box that wasn't filled yet
									vecComboValues = formField.getVecComboBoxData();
									comboBoxIdFound = true;
								}						
							}
						}
					}
				}
				if (!comboBoxIdFound) {
					if (!AppConfiguration.GenericTaskFormAdditionInfoFields.isEmpty()) { //finding the combo boxes data
						Enumeration<ArrayList<OldFormField>> enumVecs = AppConfiguration.GenericTaskFormAdditionInfoFields.elements(); 
						while (enumVecs.hasMoreElements()) {
							ArrayList<OldFormField> vecFormFields =  enumVecs.nextElement();						
							for(int i = 0; (i < vecFormFields.size()) && (!comboBoxIdFound); i++) {
								OldFormField formField = vecFormFields.get(i);
								if ((formField.getValueListId() != null)  && (formField.getValueListId().equals(id)) && (formField.getVecComboBoxData().size() == 0)) { //only a combo box that wasn't filled yet
									vecComboValues = formField.getVecComboBoxData();
									comboBoxIdFound = true;
								}						
							}
						}
					}
				}
				
				// Each of the four order and task-item searches stops as soon as a match is found.
				// The later searches then see comboBoxIdFound and are skipped.
				if (!comboBoxIdFound) { //order stuff
					for(int i = 0; (i < AppConfiguration.OrdersFormFields.size()) && (!comboBoxIdFound); i++) {
						OldFormField formField = AppConfiguration.OrdersFormFields.get(i);
						if ((formField.getValueListId() != null)  && (formField.getValueListId().equals(id)) && (formField.getVecComboBoxData().size() == 0)) { //only a combo box that wasn't filled yet
							vecComboValues = formField.getVecComboBoxData();
							comboBoxIdFound = true;
						}
					}					
					for(int i = 0; (i < AppConfiguration.OrderItemGeneric.size()) && (!comboBoxIdFound); i++) {
						OldFormField formField = AppConfiguration.OrderItemGeneric.get(i);
						if ((formField.getValueListId() != null)  && (formField.getValueListId().equals(id)) && (formField.getVecComboBoxData().size() == 0)) { //only a combo box that wasn't filled yet
							vecComboValues = formField.getVecComboBoxData();
							comboBoxIdFound = true;
						}
					}					
					if (!comboBoxIdFound) {
						if (!AppConfiguration.OrderItemInCategory.isEmpty()) { //finding the combo boxes data
							Enumeration<ArrayList<OldFormField>> enumVecs = AppConfiguration.OrderItemInCategory.elements(); 
							while (enumVecs.hasMoreElements()) {
								ArrayList<OldFormField> vecFormFields =  enumVecs.nextElement();						
								for(int i = 0; (i < vecFormFields.size()) && (!comboBoxIdFound); i++) {
									OldFormField formField = vecFormFields.get(i);
									if ((formField.getValueListId() != null)  && (formField.getValueListId().equals(id)) && (formField.getVecComboBoxData().size() == 0)) { //only a combo box that wasn't filled yet
										vecComboValues = formField.getVecComboBoxData();
										comboBoxIdFound = true;
									}						
								}
							}
						}
					}	
					for(int i = 0; (i < AppConfiguration.TaskItemGeneric.size()) && (!comboBoxIdFound); i++) {
						OldFormField formField = AppConfiguration.TaskItemGeneric.get(i);
						if ((formField.getValueListId() != null)  && (formField.getValueListId().equals(id)) && (formField.getVecComboBoxData().size() == 0)) { //only a combo box that wasn't filled yet
							vecComboValues = formField.getVecComboBoxData();
							comboBoxIdFound = true;
						}
					}					
					if (!comboBoxIdFound) {
						if (!AppConfiguration.TaskItemInCategory.isEmpty()) { //finding the combo boxes data
							Enumeration<ArrayList<OldFormField>> enumVecs = AppConfiguration.TaskItemInCategory.elements(); 
							while (enumVecs.hasMoreElements()) {
								ArrayList<OldFormField> vecFormFields =  enumVecs.nextElement();						
								for(int i = 0; (i < vecFormFields.size()) && (!comboBoxIdFound); i++) {
									OldFormField formField = vecFormFields.get(i);
									if ((formField.getValueListId() != null)  && (formField.getValueListId().equals(id)) && (formField.getVecComboBoxData().size() == 0)) { //only a combo box that wasn't filled yet
										vecComboValues = formField.getVecComboBoxData();
										comboBoxIdFound = true;
									}						
								}
							}
						}										
					}	
				}
								
				// vecComboValues is the field's own list, so items added here fill the combo box
				// in place.
				if (vecComboValues != null) { //found the data combo box field that should be linked with the list of values
					String items = Utils.GetXMLTagValue(singleConfig, "Items");
					while (items.indexOf("<Item>") != -1) {
						String item = Utils.GetXMLTagValue(items, "Item");
						String text = Utils.GetXMLTagValue(item, "Text");
						String desc = Utils.GetXMLTagValue(item, "Value"); //the value is saved as the description of the entry
						// Billable is true only for exactly "true", case-sensitive. Required uses
						// a case-insensitive comparison instead.
						String billable = Utils.GetXMLTagValue(item, "Billable");
						vecComboValues.add(new OldComboBoxData(text, desc, billable.equals("true")));
						items = items.substring(items.indexOf("</Item>") + 1);
					}
					// Without this reset an empty Items element would leave vecComboValues empty,
					// the field would still count as unfilled, and the same field would be matched
					// on every pass.
					comboBoxIdFound = !vecComboValues.isEmpty(); //a list without items would match the same field again
				}
			}
			allConfig = allConfig.substring(allConfig.indexOf("</TextValueList>") + 1);
		}
		// This is set only after everything above has run. An exception anywhere earlier leaves it
		// as it was, and this method never sets it to false.
		AppConfiguration.ParseConfigFinished = true;
	}
}
