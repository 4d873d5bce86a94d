/*
 * Turns XML replies from the server into app state. Each parse method finds an element, reads its
 * child tags with Utils.GetXMLTagValue, cuts the text past the closing tag and repeats until the
 * opening tag no longer appears. List parsers clear and refill static lists that the getters hand
 * out directly. parseConfigResponse writes its results into AppConfiguration's static fields.
 * parseCatalogItems applies each numbered transaction to AppConfiguration.DB and caches category
 * and layer ids; parseCatalogItemsToDB uses those guid-to-id caches and then clears them, so it
 * belongs after the transaction batches.
 */
package org.me.mirstrack.Objects;

import android.content.ContentValues;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PointF;
import android.os.SystemClock;
import android.support.v4.util.Pair;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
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
 * Holds parsed server data in static lists shared by the whole process; each parse method clears
 * its list and then refills it, so callers see only the latest message.
 *
 * Parses server XML replies into static lists. Each parse method clears its own list first, so a
 * call replaces the previous result.
 *
 * Static helper that copies the server's configuration XML into the static fields of
 * AppConfiguration; it keeps no state of its own.
 *
 * Holds only static state. The category and layer caches and the counters live for the whole
 * process and are shared by every call.
 */
public class ObjectsParser
{    
	public static final int usrTypeEmployee = 0;
	public static final int usrTypeManager = 1;

	// Message types
	private final static int  CreateCatalogCategory = 0;
	/**
	 * These values match the operation numbers that parseCatalogItems switches on as literals: 0
	 * writes a catalog category, 2 a catalog item, 28 a task, 38 a bid and 255 an acknowledgement,
	 * for example. Renumbering one side without the other would make the two sets disagree.
	 */
	private final static int  DeleteCatalogCategory = 1;
	private final static int  CreateCatalogItem = 2;
	private final static int  DeleteCatalogItem = 3;
	private final static int  CreatePrivateCatalogItem = 4;
	private final static int  DeletePrivateCatalogItem = 5;
	private final static int  UpdateLayer = 6;
	private final static int  DeleteLayer = 7;
	private final static int  UpdatePoi = 8;
	private final static int  DeletePoi = 9;
	private final static int  UpdatePoiPrivate = 10;
	private final static int  DeletePoiPrivate = 11;
	private final static int  UpdateEmployeePartItem = 12;
	private final static int  DeleteEmployeePartItem = 13;
	private final static int  UpdateForm = 14;
	private final static int  DeleteForm = 15;
	private final static int  UpdateFormField = 16;
	private final static int  DeleteFormField = 17;
	private final static int  UpdateFormLink = 18;
	private final static int  DeleteFormLink = 19;
	private final static int  UpdateCatalogItemActions = 20;
	private final static int  DeleteCatalogItemActions = 21;
	private final static int  UpdateTaskCatalogItemAction = 22;
	private final static int  DeleteTaskCatalogItemAction = 23;
	private final static int  UpdateFormCategory = 24;
	private final static int  DeleteFormCategory = 25;
	private final static int  UpdateTaskType = 26;
	private final static int  DeleteTaskType = 27;
	private final static int  UpdateTask = 28;
	private final static int  DeleteTask = 29;
	private final static int  UpdateFormDataTableRow = 30;
	private final static int  DeleteFormDataTableRow = 31;
	private final static int  UpdateTaskItem = 32;
	private final static int  DeleteTaskItem = 33;
	private final static int  UpdateWorkOrder = 34;
	private final static int  DeleteWorkOrder = 35;
	private final static int  UpdateWorkOrderType = 36;
	private final static int  DeleteWorkOrderType = 37;
	private final static int  UpdateBid = 38;
	private final static int  DeleteBid = 39;
	private final static int  DeleteTasksNotBelongsToMe = 254;
	private final static int  AckEntry = 255;

	//Tasks Fields
    private static ArrayList<Task> m_TasksList = new ArrayList<Task>();
    /**
     * Filled instead of m_TasksList while isClosedAndNotDoneTasksList is true. parseTasksList and
     * getTasksList both pick their list from that flag, so the flag must not change between a
     * parse and the read that expects its result.
     */
    private static ArrayList<Task> m_ClosedAndNotDoneTasksList =  new ArrayList<Task>();
    private static ArrayList<TaskTemplate> m_TemplatesList = new ArrayList<TaskTemplate>();
    private static ArrayList<NameGuid> m_EmpList = new ArrayList<NameGuid>();
    
    //Fields for Manager
    private static ArrayList<CustomerVisit> m_CustomerVisitsList = new ArrayList<CustomerVisit>();
    private static ArrayList<Bid> m_Bids = new ArrayList<Bid>();
    /**
     * Holds one slot per day of the month, with index 0 for day 1. parseAttendanceReports fills it
     * with DaysInMonth nulls and then creates a list only for days that have at least one pair, so
     * any slot may still hold null.
     */
    private static ArrayList<ArrayList<AttendanceReportPair>> m_AttendanceReports = new ArrayList<ArrayList<AttendanceReportPair>>(); 
    private static ArrayList<OrderHistory> m_OrdersHistory = new ArrayList<OrderHistory>();
    private static ArrayList<MobileDevice> m_MDList = new ArrayList<MobileDevice>();   
    
    //Layers
    private static ArrayList<POI> m_POIList = new ArrayList<POI>();
    // ContentValues: for easier conversion between duo key long value, and string value
    private static ContentValues m_CatalogCategoriesIDName = new ContentValues();
    /**
     * Maps a category guid to its database id, stored as an Integer. Item transactions read it so
     * they can store an item by id instead of by guid. parseCatalogItemsToDB clears it but keeps
     * the id-to-name map above.
     */
    private static ContentValues m_CatalogCategoriesGuidID = new ContentValues();
    // ContentValues: for easier conversion between duo key long value, and string value
    public static ContentValues m_PoiLayerIDName = new ContentValues();
    /**
     * Guid-to-id map for POI layers, filled by layer transactions and by
     * initCatalogCategoriesIDNameAndGuidID. POI transactions look here before asking the database.
     * parseCatalogItemsToDB hands the map to updatePois and then clears it.
     */
    public static ContentValues m_PoiLayerGuidID = new ContentValues();
    
    //Options
    private static ArrayList<NameGuid> m_AddTaskTypesList = new ArrayList<NameGuid>();
    private static ArrayList<NameGuid> m_AddTaskCustomersList = new ArrayList<NameGuid>();
    
    //Catalog
    private static ArrayList<ICatalogCategoryItem> m_CatalogCategoriesItems = new ArrayList<ICatalogCategoryItem>();
    public static boolean isCatalogItemsSearchResults = false;
    public static boolean isCatalogItemsLimit = false;
    /**
     * Incremented once per Transaction element by parseCatalogItems, whatever the operation, and
     * never reset there. totalNumOfCatalogNumbersToDownload is replaced from the reply's
     * TotalTransactionsInDB only while it still equals 20.
     */
    public static int numOfCatalogNumbersParsed;
    public static int totalNumOfCatalogNumbersToDownload;
    
    private static ArrayList<Provider> m_Providers = new ArrayList<Provider>();
    
    public static String progressBarMessage;
    
    //Tracking
    public static final int NotSet = 0;
    public static final int GPS = 1;
    public static final int SameCell = 0x9;
    public static final int CellDerived = 0x5;
    public static final int CellAntenna = 0xA;
    
    /**
     * Must be set before parseAttendanceReports runs, because it fixes how many day slots exist. A
     * pair dated on a day later than this count makes the lookup of its slot throw
     * IndexOutOfBoundsException.
     */
    public static int DaysInMonth = 0;
    public static ArrayList<AttendanceReportPair> AttendanceReportPairsPerDay;
    
    /**
     * Read by parseTasksList to choose which list to clear and fill, and by getTasksList to choose
     * which list to return. removeTaskFromTasksList and setTasksList ignore it and always work on
     * m_TasksList.
     */
    public static boolean isClosedAndNotDoneTasksList = false;
   
    /**
     * Rebuilds the selected task list from a reply of TASKS elements. Each element is read into a
     * Task and added, then the text is cut past its closing tag. The number of tasks added is
     * capped at AppConfiguration.NumOfCatalogItemsToDisplay, and only elements with a known STATUS
     * count toward that cap.
     */
    public static void parseTasksList(String msg)
	{                	            
    	Task curTask;
    	
    	// The list is cleared even when msg holds no TASKS element, so an empty reply leaves the
    	// selected list empty rather than keeping the previous tasks.
    	if(isClosedAndNotDoneTasksList == true)
    		m_ClosedAndNotDoneTasksList.clear();
    	else
    		m_TasksList.clear();
		// Parse messages
    	String message = msg;
    	int index  = 0;

		// The loop has two stop conditions: no TASKS opening tag is left, or index reaches the
		// display cap. With a cap of 2 and three valid tasks, the third element is never read.
		while (index < AppConfiguration.NumOfCatalogItemsToDisplay && message.indexOf("<TASKS>") != -1) 
		{
			// task holds the body of the first TASKS element still in message. Every read until
			// the Task is built searches inside this body only.
			String task = Utils.GetXMLTagValue(message, "TASKS");
			String description = Utils.GetXMLTagValue(task, "DESCRIPTION");
			String tasknum = Utils.GetXMLTagValue(task, "TASKNUM");
			String employeename = Utils.GetXMLTagValue(task, "EMPLOYEENAME");
			String categoryname = Utils.GetXMLTagValue(task, "CATEGORYNAME");
			
			// Importance defaults to 1 and category flags to 0. The defaults stay when the tag is
			// missing or not a number, because the parse exception is caught and ignored.
			short categoryImportance = 1;
			try
			{
				categoryImportance = Short.parseShort(Utils.GetXMLTagValue(task, "CategoryImportance"));
			}
			catch (Exception e)
			{
			}
			
			int categoryFlags = 0;
			try
			{
				categoryFlags = Integer.parseInt(Utils.GetXMLTagValue(task, "CategoryFlags"));
			}
			catch (Exception e)
			{
			}
			
			String categoryCode = Utils.GetXMLTagValue(task, "CATEGORYCODE");
			String categoryGuid = Utils.GetXMLTagValue(task, "CategoryGuid");
			
			String phonenumber = Utils.GetXMLTagValue(task, "NOTES");
			String mobilephone1 = Utils.GetXMLTagValue(task, "COORDINATIONPHONE");
			String mobilephone2 = Utils.GetXMLTagValue(task, "COORDINATIONPHONE2");
			String contact_name = Utils.GetXMLTagValue(task, "CONTACTNAME");
			String time_windows = Utils.GetXMLTagValue(task, "TimeWindows");
			String text1 = Utils.GetXMLTagValue(task, "Data1");
			String text2 = Utils.GetXMLTagValue(task, "Data2");
			String text3 = Utils.GetXMLTagValue(task, "Data3");
			String text4 = Utils.GetXMLTagValue(task, "Data4");
			String text5 = Utils.GetXMLTagValue(task, "Data5");
			String text6 = Utils.GetXMLTagValue(task, "Data6");
			String text7 = Utils.GetXMLTagValue(task, "Data7");
			String text8 = Utils.GetXMLTagValue(task, "Data8");
			String text9 = Utils.GetXMLTagValue(task, "Data9");
			String text10 = Utils.GetXMLTagValue(task, "Data10");
			String text11 = Utils.GetXMLTagValue(task, "Data11");
			String text12 = Utils.GetXMLTagValue(task, "Data12");
			String text13 = Utils.GetXMLTagValue(task, "Data13");
			String text14 = Utils.GetXMLTagValue(task, "Data14");
			String text15 = Utils.GetXMLTagValue(task, "Data15");
			String text16 = Utils.GetXMLTagValue(task, "Data16");
			String text17 = Utils.GetXMLTagValue(task, "Data17");
			String text18 = Utils.GetXMLTagValue(task, "Data18");
			String text19 = Utils.GetXMLTagValue(task, "Data19");
			String text20 = Utils.GetXMLTagValue(task, "Data20");
			String text21 = Utils.GetXMLTagValue(task, "Data21");
			String text22 = Utils.GetXMLTagValue(task, "Data22");
			String text23 = Utils.GetXMLTagValue(task, "Data23");
			String text24 = Utils.GetXMLTagValue(task, "Data24");
			String text25 = Utils.GetXMLTagValue(task, "Data25");
			String text26 = Utils.GetXMLTagValue(task, "Data26");
			String text27 = Utils.GetXMLTagValue(task, "Data27");
			String text28 = Utils.GetXMLTagValue(task, "Data28");
			String text29 = Utils.GetXMLTagValue(task, "Data29");
			String text30 = Utils.GetXMLTagValue(task, "Data30");
			String address = Utils.GetXMLTagValue(task, "ADDRESS");
			
			Task.eTaskStatus status = null;
			// STATUS is parsed outside any try block. An empty or non-numeric value throws
			// NumberFormatException out of the method, leaving the tasks added so far in the list.
			// Known values are single bits from 1 to 8192 and from 65536 to 524288; any other
			// number, such as 3 or 16384, leaves status null.
			switch(Integer.parseInt(Utils.GetXMLTagValue(task, "STATUS")))
			{
				case 1:
					status = Task.eTaskStatus.NewTask;
					break;
				case 2:
					status = Task.eTaskStatus.SMSSent;
					break;
				case 4:
					status = Task.eTaskStatus.Acknowledged;
					break;
				case 8:
					status = Task.eTaskStatus.InProgress;
					break;
				case 16:
					status = Task.eTaskStatus.Suspended;
					break;
				case 32:
					status = Task.eTaskStatus.Closed;
					break;
				case 64:
					status = Task.eTaskStatus.Canceled;
					break;
				case 128:
					status = Task.eTaskStatus.NotDone;
					break;
				case 256:
					status = Task.eTaskStatus.EnRoute;
					break;
				case 512:
					status = Task.eTaskStatus.Loading;
					break;
				case 1024:
					status = Task.eTaskStatus.Unloading;
					break;
				case 2048:
					status = Task.eTaskStatus.Draft;
					break;
				case 4096:
					status = Task.eTaskStatus.Declined;
					break;
				case 8192:
					status = Task.eTaskStatus.Arrived;
					break;
				case 65536:
					status = Task.eTaskStatus.Custom1;
					break;
				case 131072:
					status = Task.eTaskStatus.Custom2;
					break;
				case 262144:
					status = Task.eTaskStatus.Custom3;
					break;
				case 524288:
					status = Task.eTaskStatus.Custom4;
					break;
			}
			
			if(status != null)// skip invalid status
			{			
				String xStr = null;
				String yStr = null;
				double x = 0;
				try
				{
					// A missing or unparsable X or Y becomes 0. The PointF built below always
					// receives a number, with 0 standing in for an absent coordinate.
					x = Double.parseDouble(Utils.GetXMLTagValue(task, "X"));
				}
				catch (Exception e)
				{
				}
				
				if(x != 0)
					xStr = ""+x;
				
				double y = 0;
				try
				{
					y = Double.parseDouble(Utils.GetXMLTagValue(task, "Y"));
				}
				catch (Exception e)
				{
				}
				
				if(y != 0)
					yStr = ""+y;
				
				// Both epoch values are parsed without a guard. A task element lacking
				// DUEDATEFROMEPOCH or STARTDATEFROMEPOCH throws out of the method, the same way a
				// bad STATUS does.
				long dueDate = Long.parseLong(Utils.GetXMLTagValue(task, "DUEDATEFROMEPOCH"));
				long openDate = Long.parseLong(Utils.GetXMLTagValue(task, "STARTDATEFROMEPOCH"));
				// The coordinates are narrowed from double to float for PointF, which keeps
				// roughly seven significant decimal digits of each coordinate.
				PointF poi = new PointF((float)x, (float)y);
				String customerName = Utils.GetXMLTagValue(task, "CUSTOMERNAME");
				String customerPOIGuid = Utils.GetXMLTagValue(task, "CustomerPoiGuid");			
				ArrayList<NameValueCollection> infoItems = new ArrayList<NameValueCollection>(); 
				
				// Each InfoItem becomes one NameValueCollection named by its Name child. task is
				// cut past each InfoItem and then past each TaskExternalFile. So the tags read
				// after these two loops are found only if they follow the last such element in the
				// task XML.
				while (task.indexOf("<InfoItem>") != -1) 
				{
					String infoItem = Utils.GetXMLTagValue(task, "InfoItem");
					
					String infoItemName = Utils.GetXMLTagValue(infoItem, "Name");
					NameValueCollection nv = new NameValueCollection(infoItemName);
					// An InfoItem with no Text tag anywhere gets an Error entry first, so the
					// caller still sees one row for it. When Text is present, only the Item pairs
					// are added.
					if(infoItem.indexOf("<Text>") ==-1)
					{
						nv.Add("Error", "No available data");	
					}
					while(infoItem.indexOf("<Item>") != -1)
					{
						String item = Utils.GetXMLTagValue(infoItem, "Item");
						String text = Utils.GetXMLTagValue(item, "Text");
						String value = Utils.GetXMLTagValue(item, "Value");			
						nv.Add(text, value);
						// Cutting infoItem after each closing Item tag lets the next search reach
						// the following Item. The loop ends when no opening Item tag remains in
						// the shortened text.
						infoItem = infoItem.substring(infoItem.indexOf("</Item>") + 6);
					}
					
					// task itself is reassigned here, not a copy of it. All later reads of task
					// see only the text after this InfoItem, and that is how the loop reaches the
					// next one.
					task = task.substring(task.indexOf("</InfoItem>") + 10);

					infoItems.add(nv);
				}
				
				ArrayList<TaskExternalFile> taskExternalFiles =  new ArrayList<TaskExternalFile>();
				while (task.indexOf("<TaskExternalFile>") != -1) 
				{
					String taskExternalFile = Utils.GetXMLTagValue(task, "TaskExternalFile");

					String id= Utils.GetXMLTagValue(taskExternalFile, "Id");
					String name = Utils.GetXMLTagValue(taskExternalFile, "Name");
					String url = Utils.GetXMLTagValue(taskExternalFile, "Url");
					String accessTypeStr = Utils.GetXMLTagValue(taskExternalFile, "AccessType");
					
					// Only the exact string ServerProxied selects proxied access. An empty value,
					// a missing tag or a differently cased spelling all fall back to DirectAccess.
					TaskExternalFile.AccessType accessType = TaskExternalFile.AccessType.DirectAccess;
					if(accessTypeStr.equals("ServerProxied"))
						accessType = TaskExternalFile.AccessType.ServerProxied;
					
					taskExternalFiles.add(new TaskExternalFile(id, name, url, accessType));
					
					// Advancing by the full length of the closing tag puts task right after this
					// element, ready for the next TaskExternalFile or for the trailing tags read
					// below.
					task = task.substring(task.indexOf("</TaskExternalFile>") + "</TaskExternalFile>".length());
				}

				//read these fields from messages if they exists
				String limitCatalogCategoriesSelectionToCodes = Utils.GetXMLTagValue(task, "LimitCatalogCategoriesSelectionToCodes");
				String limitCatalogItemsSelectionToCatalogNumbers = Utils.GetXMLTagValue(task, "LimitCatalogItemsSelectionToCatalogNumbers");
				// A task counts as limited when either list is non-empty. Both strings are also
				// passed on unchanged, so the Task keeps the codes and catalog numbers themselves.
				boolean isLimited = (limitCatalogCategoriesSelectionToCodes.length() > 0) || (limitCatalogItemsSelectionToCatalogNumbers.length() > 0);
				
				String guid = Utils.GetXMLTagValue(task, "Guid");
				
				// Radius, flags, route order and priority default to 0 when their tags are missing
				// or malformed. Each catch block ignores the exception and keeps the default.
				double maximalRadiusForEntriesKM = 0;
				try
				{
					maximalRadiusForEntriesKM = Double.parseDouble(Utils.GetXMLTagValue(task, "MaximalRadiusForEntriesKM"));
				}
				catch (Exception e)
				{
				}
				
				int flags = 0;
				try
				{
					flags = Integer.parseInt(Utils.GetXMLTagValue(task, "Flags"));
				}
				catch (Exception e)
				{
				}
				
				int orderInRoute = 0;
				try
				{
					orderInRoute = Integer.parseInt(Utils.GetXMLTagValue(task, "OrderInRoute"));
				}
				catch (Exception e)
				{
				}
				
				String email = Utils.GetXMLTagValue(task, "Email");
				
				int priority = 0;
				try
				{
					priority = Integer.parseInt(Utils.GetXMLTagValue(task, "Priority"));
				}
				catch (Exception e)
				{
				}
				
		        // The arguments are positional. The trailing empty strings and zeros fill the
		        // positions for which this reply carries no tags, and setTasksList passes values
		        // from the Task getters in those same positions.
		        curTask = new Task
		                (
		                description, 
		                tasknum, 
		                employeename,
		                categoryname, 
		                phonenumber, 
		                mobilephone1, 
		                mobilephone2, 
		                contact_name, 
		                time_windows, 
		                text1, 
		                text2,
		                text3, 
		                text4,
		                text5, 
		                text6,
		                text7, 
		                text8, 
		                text9, 
		                text10, 
		                text11, 
		                text12, 
		                text13, 
		                text14, 
		                text15,
		                text16,
		                text17,
		                text18,
		                text19,
		                text20,
		                text21,
		                text22,
		                text23,
		                text24,
		                text25,
		                text26,
		                text27,
		                text28,
		                text29,
		                text30,
		                address, 
		                openDate, 
		                poi, 
		                dueDate, 
		                customerName, 
		                customerPOIGuid, 
		                status, 
		                infoItems,
		                taskExternalFiles,
		                isLimited,
		                categoryCode,
		                categoryGuid,
		                limitCatalogCategoriesSelectionToCodes,
		                limitCatalogItemsSelectionToCatalogNumbers,
		                categoryImportance,
		                guid,
		                categoryFlags,
		                maximalRadiusForEntriesKM,
		                flags,
		                orderInRoute,
		                email,
		                "",
		                0,
		                0,
		                "",
		                0,
		                priority);

				//add curTask to list
				if(isClosedAndNotDoneTasksList == true)
					m_ClosedAndNotDoneTasksList.add(curTask);
				else
					m_TasksList.add(curTask);
				
				// index counts only tasks that were actually added. Elements with an unknown
				// status therefore do not use up the display cap.
				index++;
			}
			
			// The text is cut for every element, whether or not it was added. An element with an
			// unknown status is never read twice, and the loop always moves forward.
			message = message.substring(message.indexOf("</TASKS>") + 7);
		}
    }

	/**
	 * Rebuilds m_TemplatesList from T elements, reading G as the id, N as the name, C as the
	 * category and TY as the template kind. Each field is searched in msg itself. Once earlier
	 * elements have been cut away, the front of msg is the current T element, so the first match
	 * of a tag comes from that element when it contains the tag.
	 */
	public static void parseTemplatesList(String msg)
	{
		m_TemplatesList.clear();
				
		while(msg.indexOf("<T>") != -1)
		{
			String item = Utils.GetXMLTagValue(msg, "T");
			String id = Utils.GetXMLTagValue(msg, "G");
			String name = Utils.GetXMLTagValue(msg, "N");
			String category = Utils.GetXMLTagValue(msg, "C");
			// TY is parsed without a guard. An empty or non-numeric value throws
			// NumberFormatException and ends the method, keeping the templates read so far. The
			// value 1 maps to Close, 2 maps to NotDone, and every other number maps to Global.
			short ty = Short.parseShort(Utils.GetXMLTagValue(msg, "TY"));
			
			TaskTemplate.eTaskTemplateType type = TaskTemplate.eTaskTemplateType.Global;
			switch(ty)
			{
				case 1:
					type = TaskTemplate.eTaskTemplateType.Close;
					break;
				case 2:
					type = TaskTemplate.eTaskTemplateType.NotDone;
					break;
			}
			
			//add to the list
			m_TemplatesList.add(new TaskTemplate(name, id, type, category));
		
			// Cutting past the closing T tag exposes the next template. The loop stops when no
			// opening T tag remains.
			msg = msg.substring(msg.indexOf("</T>") + "</T>".length());	
		}
	}

	/**
	 * Rebuilds m_EmpList from E elements, trimming surrounding whitespace from each N and G value.
	 * The NameGuid constructor takes the guid first and the name second, the reverse of the order
	 * in which the tags are read here.
	 */
	public static void parseEmpList(String msg)
	{
		m_EmpList.clear();
				
		while(msg.indexOf("<E>") != -1)
		{
			String eMsg = Utils.GetXMLTagValue(msg, "E");
			String name = Utils.GetXMLTagValue(eMsg, "N");
			name = name.trim();
			String guid = Utils.GetXMLTagValue(eMsg, "G");
			guid = guid.trim();
			
			m_EmpList.add(new NameGuid(guid, name));
			msg = msg.substring(msg.indexOf("</E>") + "</E>".length());	
		}
	}

    /**
     * Construct customer visits table from XML list of customer visits
     *
     * @param contentText XML text of customer visits
     */
    public static void parseCustomerVisitsList(String contentText) {

        // One SimpleDateFormat instance serves the whole call. Its pattern is a two-digit day,
        // two-digit month, four-digit year, hours and minutes with no separators, twelve digits in
        // all.
        SimpleDateFormat dateFormat = new SimpleDateFormat("ddMMyyyyHHmm");

        String taskGuidCaption = "Guid";
        String taskNumberCaption = "TaskNum";
        String taskDescriptionCaption = "Description";
        String startDateCaption = "StartDate";
        String taskStatusCaption = "Status";
        String resourceNameCaption = "ResourceName";

        // The list is cleared before parsing, so a reply without Task elements leaves no visits at
        // all.
        m_CustomerVisitsList.clear();
        while (contentText.indexOf("<Task>") != -1) {
            String taskStr = Utils.GetXMLTagValue(contentText, "Task");
            String taskGuid = Utils.GetXMLTagValue(taskStr, taskGuidCaption).trim();

            String taskNumber = Utils.GetXMLTagValue(taskStr, taskNumberCaption).trim();
            String description = Utils.GetXMLTagValue(taskStr, taskDescriptionCaption).trim();

            String dateString = Utils.GetXMLTagValue(taskStr, startDateCaption);
            // A missing or malformed StartDate leaves startDate null and startDateStr empty. Such
            // visits are still kept and are sorted to the end afterwards.
            Date startDate = null;
            if (dateString != null)
                try {
                    startDate = dateFormat.parse(dateString);
                } catch (ParseException e) {

                }

            String startDateStr = "";
            if (startDate != null) {
                startDateStr = org.me.mirstrack.Utils.ConvertDateToStringShort(startDate);
            }

            // Status is parsed without a guard. An empty or non-numeric Status throws out of the
            // method, and the list then holds only the visits built so far, unsorted, because the
            // sort runs after the loop.
            int status = Integer.parseInt(Utils.GetXMLTagValue(taskStr, taskStatusCaption));
            String statusString = Task.getTaskStatusAsString(status);

            String resourceName = Utils.GetXMLTagValue(taskStr, resourceNameCaption).trim();

            String taskTypeGuid = Utils.GetXMLTagValue(taskStr, "TaskTypeGuid").trim();

            String taskTypeName = "";
            // The task type name is looked up in the local database only when a guid is present;
            // otherwise it stays an empty string.
            if (taskTypeGuid != null && taskTypeGuid.length() > 0) {
                taskTypeName = AppConfiguration.DB.getTaskTypeName(taskTypeGuid);
            }
            CustomerVisit task = new CustomerVisit(taskGuid, taskNumber, description, statusString, startDateStr, startDate, resourceName, taskTypeName);
            m_CustomerVisitsList.add(task);

            // Moving past the closing Task tag exposes the next visit for the following pass.
            contentText = contentText.substring(contentText.indexOf("</Task>") + "</Task>".length());
        }
        // Visits without a start date are sorted after all visits that have one.
        Collections.sort(m_CustomerVisitsList, new Comparator<CustomerVisit>() {
            @Override
            public int compare(CustomerVisit v1, CustomerVisit v2) {
                // Note: this is reverse compare, to sort from latest to earliest
                Date d1 = v1.getStartDate();
                Date d2 = v2.getStartDate();
                // With both dates null the result is 0. With only d1 null the result is 1, which
                // places v1 after v2. For two real dates, comparing d2 to d1 places the later one
                // first, so a visit at 14:00 sorts ahead of one at 09:00 on the same day.
                if (d1 == null || d2 == null)
                    return d1 == d2 ? 0 : (d1 == null ? 1 : -1);
                return d2.compareTo(d1);
            }
        });
    }

    /**
     * Fills the matching bid in AppConfiguration.Bids with the work order or task and the entries
     * found in the given XML.
     */
    public static void parseBid(String contentText) {

        // Every date in the bid reply uses the same twelve-digit day, month, year, hour and minute
        // pattern, and this one formatter parses all of them.
        SimpleDateFormat dateFormat = new SimpleDateFormat("ddMMyyyyHHmm");

        String workOrderGuidCaption = "Guid";
        // Only the first Bid element is read, and nothing happens if there is none. contentText is
        // replaced by that element's body, so every later lookup stays inside the bid.
        if (contentText.indexOf("<Bid>") != -1) {
            contentText = Utils.GetXMLTagValue(contentText, "Bid");

            String guid = Utils.GetXMLTagValue(contentText, workOrderGuidCaption).trim();

            Bid relatedBid = null;
            // The bid must already be in AppConfiguration.Bids. Its guid is matched with equals
            // against each entry, and a reply for an unknown bid changes nothing.
            for (Bid bid : AppConfiguration.Bids) {
                if (bid.getGuid().equals(guid)) {
                    relatedBid = bid;
                    break;
                }
            }

            if (relatedBid != null) {
                String workOrderString = Utils.GetXMLTagValue(contentText, "WorkOrder");

                // A non-empty WorkOrder element takes priority. The Task branch below runs only
                // when the work order is absent or empty.
                if (workOrderString.length() > 0) {
                    // The Tasks block is extracted first and then cut off workOrderString. Each
                    // task has its own Guid, Description, Status, Address and Data tags, and the
                    // cut makes sure the work-order lookups below see only the work order's own
                    // tags.
                    String tasksStr = Utils.GetXMLTagValue(workOrderString, "Tasks");
                    if (workOrderString.indexOf("<Tasks>") != -1)
                        workOrderString = workOrderString.substring(0, workOrderString.indexOf("<Tasks>"));

                    guid = Utils.GetXMLTagValue(workOrderString, "Guid");
                    // WorkOrderId and Status are parsed without a guard. If either is missing,
                    // NumberFormatException leaves the method before the bid is touched.
                    // WorkOrderNumber falls back to 0 instead.
                    int workOrderId = Integer.parseInt(Utils.GetXMLTagValue(workOrderString, "WorkOrderId"));
                    String description = Utils.GetXMLTagValue(workOrderString, "Description");
                    int workOrderNumber = 0;
                    try {
                        workOrderNumber = Integer.parseInt(Utils.GetXMLTagValue(workOrderString, "WorkOrderNumber"));
                    } catch (Exception e) {

                    }
                    String employeeName = Utils.GetXMLTagValue(workOrderString, "EmployeeName");
                    String customerName = Utils.GetXMLTagValue(workOrderString, "CustomerName");
                    String typeGuid = Utils.GetXMLTagValue(workOrderString, "WorkOrderTypeGuid");
                    String notes = Utils.GetXMLTagValue(workOrderString, "Notes");

                    String dueDateText = Utils.GetXMLTagValue(workOrderString, "DueDate");
                    long dueDate = 0;
                    // A date that is empty or does not match the pattern keeps 0, because the
                    // ParseException is caught. The null check keeps null from reaching parse,
                    // which would throw a different exception.
                    if (dueDateText != null)
                        try {
                            dueDate = dateFormat.parse(dueDateText).getTime();
                        } catch (ParseException e) {

                        }

                    String startDateText = Utils.GetXMLTagValue(workOrderString, "StartDate");
                    long startDate = 0;
                    if (startDateText != null)
                        try {
                            startDate = dateFormat.parse(startDateText).getTime();
                        } catch (ParseException e) {

                        }

                    int statusInt = Integer.parseInt(Utils.GetXMLTagValue(workOrderString, "Status"));
                    WorkOrder.eWorkOrderStatus status = null;

                    // Work-order status values are 0 and single bits from 1 to 128. Any other
                    // number, for example 3 or 256, leaves status null, and that null is passed on
                    // to the WorkOrder constructor.
                    switch (statusInt) {
                        case 0:
                            status = WorkOrder.eWorkOrderStatus.NotSet;
                            break;

                        case 1:
                            status = WorkOrder.eWorkOrderStatus.Draft;
                            break;

                        case 2:
                            status = WorkOrder.eWorkOrderStatus.New;
                            break;

                        case 4:
                            status = WorkOrder.eWorkOrderStatus.InProgress;
                            break;

                        case 8:
                            status = WorkOrder.eWorkOrderStatus.Suspended;
                            break;

                        case 16:
                            status = WorkOrder.eWorkOrderStatus.Closed;
                            break;

                        case 32:
                            status = WorkOrder.eWorkOrderStatus.Canceled;
                            break;

                        case 64:
                            status = WorkOrder.eWorkOrderStatus.NotDone;
                            break;

                        case 128:
                            status = WorkOrder.eWorkOrderStatus.Verified;
                            break;
                    }

                    String tasksAddress = "";
                    String address = Utils.GetXMLTagValue(workOrderString, "Address");
                    // The work order's address is remembered so that each task without an Address
                    // of its own can inherit it in parseTask.
                    tasksAddress = address;

                    String data1 = Utils.GetXMLTagValue(workOrderString, "Data1");
                    String data2 = Utils.GetXMLTagValue(workOrderString, "Data2");
                    String data3 = Utils.GetXMLTagValue(workOrderString, "Data3");
                    String data4 = Utils.GetXMLTagValue(workOrderString, "Data4");
                    String data5 = Utils.GetXMLTagValue(workOrderString, "Data5");
                    String data6 = Utils.GetXMLTagValue(workOrderString, "Data6");
                    String data7 = Utils.GetXMLTagValue(workOrderString, "Data7");
                    String data8 = Utils.GetXMLTagValue(workOrderString, "Data8");
                    String data9 = Utils.GetXMLTagValue(workOrderString, "Data9");
                    String data10 = Utils.GetXMLTagValue(workOrderString, "Data10");
                    String data11 = Utils.GetXMLTagValue(workOrderString, "Data11");
                    String data12 = Utils.GetXMLTagValue(workOrderString, "Data12");
                    String data13 = Utils.GetXMLTagValue(workOrderString, "Data13");
                    String data14 = Utils.GetXMLTagValue(workOrderString, "Data14");
                    String data15 = Utils.GetXMLTagValue(workOrderString, "Data15");
                    String data16 = Utils.GetXMLTagValue(workOrderString, "Data16");
                    String data17 = Utils.GetXMLTagValue(workOrderString, "Data17");
                    String data18 = Utils.GetXMLTagValue(workOrderString, "Data18");
                    String data19 = Utils.GetXMLTagValue(workOrderString, "Data19");
                    String data20 = Utils.GetXMLTagValue(workOrderString, "Data20");


                    WorkOrder workOrder = new WorkOrder(workOrderId, guid, description, workOrderNumber, employeeName, customerName, typeGuid, status, notes, dueDate, startDate, address, data1, data2, data3, data4,
                            data5, data6, data7, data8, data9, data10,
                            data11, data12, data13, data14, data15, data16, data17, data18, data19, data20);

                    String PointOfInterestGuid = Utils.GetXMLTagValue(workOrderString, "PointOfInterestGuid");
                    // The POI is looked up only when a guid is given. Otherwise m_POI keeps
                    // whatever the constructor set.
                    if (PointOfInterestGuid.length() > 0) {
                        workOrder.m_POI = AppConfiguration.DB.getPoiByGuidOrCustomerNum(PointOfInterestGuid);
                    }

                    // Each Task inside the Tasks block becomes a Task object and is appended to
                    // the work order in document order.
                    while (tasksStr.indexOf("<Task>") != -1) {
                        String taskStr = Utils.GetXMLTagValue(tasksStr, "Task");

                        Task task = parseTask(taskStr, tasksAddress);
                        workOrder.m_Tasks.add(task);
                        tasksStr = tasksStr.substring(tasksStr.indexOf("</Task>") + "</Task>".length());
                    }
                    ArrayList<Entry> addedEntries = new ArrayList<>();
                    // Entries are read from the whole bid body, not from the work order, so the
                    // Entries block is looked for beside WorkOrder inside the Bid element.
                    String entries = Utils.GetXMLTagValue(contentText, "Entries");
                    while (entries.indexOf("<Entry>") != -1) {
                        String taskStr = Utils.GetXMLTagValue(entries, "Entry");

                        // EntryType is parsed without a guard. A malformed entry throws out of the
                        // method, and the bid keeps its old work order, because setWorkOrder runs
                        // only after all entries have been read.
                        int entryType = Integer.parseInt(Utils.GetXMLTagValue(taskStr, "EntryType"));
                        String timeStampText = Utils.GetXMLTagValue(taskStr, "TimeStamp");
                        long timeStamp = 0;
                        if (timeStampText != null) {
                            try {
                                timeStamp = dateFormat.parse(timeStampText).getTime();
                            } catch (ParseException e) {

                            }
                        }

                        String entryDescription = Utils.GetXMLTagValue(taskStr, "Description");
                        Entry entry = new Entry(entryType, timeStamp, entryDescription);
                        addedEntries.add(entry);
                        entries = entries.substring(entries.indexOf("</Entry>") + "</Entry>".length());
                    }

                    // The type name comes from the local database, looked up by the work order's
                    // type guid. An unknown type leaves the name unset.
                    WorkOrderType workOrderType = AppConfiguration.DB.getWorkOrderType(workOrder.getTypeGuid());
                    if (workOrderType != null) {
                        workOrder.setTypeName(workOrderType.getName());
                    }

                    // The bid is updated only at this point. Any failure earlier in this branch
                    // leaves its previous work order and entries untouched.
                    relatedBid.setWorkOrder(workOrder);
                    relatedBid.setEntries(addedEntries);

                } else if (contentText.indexOf("<Task>") != -1) {

                    // The Task branch passes an empty fallback address, so the task keeps only its
                    // own Address.
                    Task task = parseTask(Utils.GetXMLTagValue(contentText, "Task"), "");
                    // In this branch the task is set before the entries are parsed. A bad
                    // EntryType below leaves the new task on the bid together with its previous
                    // entries.
                    relatedBid.setTask(task);

                    ArrayList<Entry> addedEntries = new ArrayList<>();
                    String entries = Utils.GetXMLTagValue(contentText, "Entries");
                    while (entries.indexOf("<Entry>") != -1) {
                        String taskStr = Utils.GetXMLTagValue(entries, "Entry");

                        // The entry format matches the work-order branch: EntryType is required,
                        // while TimeStamp and Description may be absent and then give 0 and
                        // whatever the lookup returns.
                        int entryType = Integer.parseInt(Utils.GetXMLTagValue(taskStr, "EntryType"));
                        String timeStampText = Utils.GetXMLTagValue(taskStr, "TimeStamp");
                        long timeStamp = 0;
                        if (timeStampText != null) {
                            try {
                                timeStamp = dateFormat.parse(timeStampText).getTime();
                            } catch (ParseException e) {

                            }
                        }

                        String entryDescription = Utils.GetXMLTagValue(taskStr, "Description");
                        Entry entry = new Entry(entryType, timeStamp, entryDescription);
                        addedEntries.add(entry);
                        entries = entries.substring(entries.indexOf("</Entry>") + "</Entry>".length());
                    }
                    relatedBid.setEntries(addedEntries);
                }
            }
        }
    }

    /**
     * Builds a task from its XML; the given address is used when the task has none of its own.
     */
    private static Task parseTask(String taskStr, String address) {

        // Builds a Task from a Task element of a bid or work order. It gets no coordinates, no
        // task guid, and no info items or external files. The POI and task type are resolved
        // through the local database.
        SimpleDateFormat dateFormat = new SimpleDateFormat("ddMMyyyyHHmm");

        String taskDescriptionCaption = "Description";
        String startDateCaption = "StartDate";
        String dueDateCaption = "DueDate";
        String taskStatusCaption = "Status";
        String taskTypeCaption = "TaskTypeGuid";
        String taskNumberCaption = "TaskNum";
        String taskAddressCaption = "Address";
        String employeeNameCaption = "EmployeeName";
        String notesCaption = "Notes";
        String phone1Caption = "Phone1";
        String phone2Caption = "Phone2";
        String contactNameCaption = "ContactName";
        String timeWindowsCaption = "TimeWindows";
        String POIGuidCaption = "PointOfInterestGuid";
        String emailCaption = "Email";

        String priorityCaption = "Priority";

        String Data1Caption = "Data1";
        String Data2Caption = "Data2";
        String Data3Caption = "Data3";
        String Data4Caption = "Data4";
        String Data5Caption = "Data5";
        String Data6Caption = "Data6";
        String Data7Caption = "Data7";
        String Data8Caption = "Data8";
        String Data9Caption = "Data9";
        String Data10Caption = "Data10";
        String Data11Caption = "Data11";
        String Data12Caption = "Data12";
        String Data13Caption = "Data13";
        String Data14Caption = "Data14";
        String Data15Caption = "Data15";
        String Data16Caption = "Data16";
        String Data17Caption = "Data17";
        String Data18Caption = "Data18";
        String Data19Caption = "Data19";
        String Data20Caption = "Data20";
        String Data21Caption = "Data21";
        String Data22Caption = "Data22";
        String Data23Caption = "Data23";
        String Data24Caption = "Data24";
        String Data25Caption = "Data25";
        String Data26Caption = "Data26";
        String Data27Caption = "Data27";
        String Data28Caption = "Data28";
        String Data29Caption = "Data29";
        String Data30Caption = "Data30";

        // isNew sits in the position where parseTasksList passes isLimited. It is always false, so
        // tasks built here are never marked as limited.
        boolean isNew = false;

        String description = Utils.GetXMLTagValue(taskStr, taskDescriptionCaption);
        String startDateString = Utils.GetXMLTagValue(taskStr, startDateCaption);
        long startDate = 0;
        // Start and due dates become milliseconds since the epoch, or 0 when the tag is empty or
        // does not fit the twelve-digit pattern.
        if (startDateString != null)
            try {
                startDate = dateFormat.parse(startDateString).getTime();
            } catch (ParseException e) {

            }

        String dueDateText = Utils.GetXMLTagValue(taskStr, dueDateCaption);
        long dueDate = 0;
        if (dueDateText != null)
            try {
                dueDate = dateFormat.parse(dueDateText).getTime();
            } catch (ParseException e) {

            }

        // Status has no guard here either. A malformed value throws NumberFormatException up to
        // parseBid, which then leaves the bid unchanged, or in its Task branch never reaches
        // setTask. Known codes are the same bits as in parseTasksList; unknown ones leave
        // taskStatus null and the task is still returned.
        int status = Integer.parseInt(Utils.GetXMLTagValue(taskStr, taskStatusCaption));
        Task.eTaskStatus taskStatus = null;
        switch (status) {

            case 1:
                taskStatus = Task.eTaskStatus.NewTask;
                break;

            case 2:
                taskStatus = Task.eTaskStatus.SMSSent;
                break;

            case 4:
                taskStatus = Task.eTaskStatus.Acknowledged;
                break;

            case 8:
                taskStatus = Task.eTaskStatus.InProgress;
                break;

            case 16:
                taskStatus = Task.eTaskStatus.Suspended;
                break;

            case 32:
                taskStatus = Task.eTaskStatus.Closed;
                break;

            case 64:
                taskStatus = Task.eTaskStatus.Canceled;
                break;

            case 128:
                taskStatus = Task.eTaskStatus.NotDone;
                break;

            case 256:
                taskStatus = Task.eTaskStatus.EnRoute;
                break;

            case 512:
                taskStatus = Task.eTaskStatus.Loading;
                break;

            case 1024:
                taskStatus = Task.eTaskStatus.Unloading;
                break;

            case 2048:
                taskStatus = Task.eTaskStatus.Draft;
                break;

            case 4096:
                taskStatus = Task.eTaskStatus.Declined;
                break;

            case 8192:
                taskStatus = Task.eTaskStatus.Arrived;
                break;

            case 65536:
                taskStatus = Task.eTaskStatus.Custom1;
                break;

            case 131072:
                taskStatus = Task.eTaskStatus.Custom2;
                break;

            case 262144:
                taskStatus = Task.eTaskStatus.Custom3;
                break;

            case 524288:
                taskStatus = Task.eTaskStatus.Custom4;
                break;
        }

        String taskTypeGuid = Utils.GetXMLTagValue(taskStr, taskTypeCaption);
        String taskNumber = Utils.GetXMLTagValue(taskStr, taskNumberCaption);
        String taskAddress = Utils.GetXMLTagValue(taskStr, taskAddressCaption);
        // If the task has no Address of its own, it takes the caller's value, which parseBid sets
        // to the work order's address or to an empty string.
        if (taskAddress.length() == 0) {
            taskAddress = address;
        }
        String employeeName = Utils.GetXMLTagValue(taskStr, employeeNameCaption);
        String notes = Utils.GetXMLTagValue(taskStr, notesCaption);
        String phone1 = Utils.GetXMLTagValue(taskStr, phone1Caption);
        String phone2 = Utils.GetXMLTagValue(taskStr, phone2Caption);
        String contactName = Utils.GetXMLTagValue(taskStr, contactNameCaption);
        String timeWindows = Utils.GetXMLTagValue(taskStr, timeWindowsCaption);
        String POIGuid = Utils.GetXMLTagValue(taskStr, POIGuidCaption);

        String data1 = Utils.GetXMLTagValue(taskStr, Data1Caption);
        String data2 = Utils.GetXMLTagValue(taskStr, Data2Caption);
        String data3 = Utils.GetXMLTagValue(taskStr, Data3Caption);
        String data4 = Utils.GetXMLTagValue(taskStr, Data4Caption);
        String data5 = Utils.GetXMLTagValue(taskStr, Data5Caption);
        String data6 = Utils.GetXMLTagValue(taskStr, Data6Caption);
        String data7 = Utils.GetXMLTagValue(taskStr, Data7Caption);
        String data8 = Utils.GetXMLTagValue(taskStr, Data8Caption);
        String data9 = Utils.GetXMLTagValue(taskStr, Data9Caption);
        String data10 = Utils.GetXMLTagValue(taskStr, Data10Caption);
        String data11 = Utils.GetXMLTagValue(taskStr, Data11Caption);
        String data12 = Utils.GetXMLTagValue(taskStr, Data12Caption);
        String data13 = Utils.GetXMLTagValue(taskStr, Data13Caption);
        String data14 = Utils.GetXMLTagValue(taskStr, Data14Caption);
        String data15 = Utils.GetXMLTagValue(taskStr, Data15Caption);
        String data16 = Utils.GetXMLTagValue(taskStr, Data16Caption);
        String data17 = Utils.GetXMLTagValue(taskStr, Data17Caption);
        String data18 = Utils.GetXMLTagValue(taskStr, Data18Caption);
        String data19 = Utils.GetXMLTagValue(taskStr, Data19Caption);
        String data20 = Utils.GetXMLTagValue(taskStr, Data20Caption);
        String data21 = Utils.GetXMLTagValue(taskStr, Data21Caption);
        String data22 = Utils.GetXMLTagValue(taskStr, Data22Caption);
        String data23 = Utils.GetXMLTagValue(taskStr, Data23Caption);
        String data24 = Utils.GetXMLTagValue(taskStr, Data24Caption);
        String data25 = Utils.GetXMLTagValue(taskStr, Data25Caption);
        String data26 = Utils.GetXMLTagValue(taskStr, Data26Caption);
        String data27 = Utils.GetXMLTagValue(taskStr, Data27Caption);
        String data28 = Utils.GetXMLTagValue(taskStr, Data28Caption);
        String data29 = Utils.GetXMLTagValue(taskStr, Data29Caption);
        String data30 = Utils.GetXMLTagValue(taskStr, Data30Caption);

        String POIName = "";
        // Any exception from the lookup or from getName is caught, leaving POIName empty. The name
        // is then passed in the position where parseTasksList passes the customer name.
        try {
            if (POIGuid.length() > 0) {
                POIName = AppConfiguration.DB.getPoiByGuidOrCustomerNum(POIGuid).getName();
            }
        } catch (Exception e) {

        }

        String email = Utils.GetXMLTagValue(taskStr, emailCaption);
        int priority = 0;
        try {
            priority = Integer.parseInt(Utils.GetXMLTagValue(taskStr, priorityCaption));
        } catch (Exception e) {

        }

        String taskTypeName = "";
        // Type name and type code are fetched by two separate database calls, each made only when
        // a type guid is present.
        if (taskTypeGuid != null && taskTypeGuid.length() > 0) {
            taskTypeName = AppConfiguration.DB.getTaskTypeName(taskTypeGuid);
        }
        String taskTypeCode = "";
        if (taskTypeGuid != null && taskTypeGuid.length() > 0) {
            taskTypeCode = AppConfiguration.DB.getTaskTypeCode(taskTypeGuid);
        }
        // Tasks from bid replies carry no coordinates, so the location is always (0, 0).
        PointF taskCoordinates = new PointF(0.0f, 0.0f);

        String guid = "";
        int externalMapId = 0;
        double tag = 0.0;
        int MobileID = 0;
        String mobileGuid = "";
        int employeeID = 0;
        String performTillText = "";
        // Matched by position against the call in parseTasksList: taskTypeName is in the
        // category-name position, and taskTypeCode and taskTypeGuid fill the category code and
        // guid positions. The empty or zero locals fill the limit-list, importance, guid,
        // category-flag, radius, flag and route-order positions.
        return new Task(description, taskNumber, employeeName, taskTypeName, notes, phone1, phone2, contactName, timeWindows, data1, data2, data3, data4,
                data5, data6, data7, data8, data9, data10,
                data11, data12, data13, data14, data15, data16, data17, data18, data19, data20,
                data21, data22, data23, data24, data25, data26, data27, data28, data29, data30,
                taskAddress, startDate, taskCoordinates, dueDate, POIName, guid, taskStatus, null,
                null, isNew, taskTypeCode, taskTypeGuid, mobileGuid, performTillText, (short) 0, "", externalMapId, tag,
                employeeID, MobileID, email, "", 0, 0, "", 0, priority);
    }

    /**
     * Groups attendance entries into start and end pairs and files each pair under its day of the
     * month. Entries of type 21 or 22 are collected in document order. One pass then pairs each
     * PunchIn with the PunchOut that follows it, and a final pass places each pair in the
     * m_AttendanceReports slot for its day. Pairing follows document order, not the timestamps.
     */
    public static void parseAttendanceReports(String smStr) {

        SimpleDateFormat sdf = new SimpleDateFormat("ddMMyyyyHHmm");
        ArrayList<AttendanceReport> attendanceReports = new ArrayList<AttendanceReport>();
        ArrayList<AttendanceReportPair> attendancereportPairs = new ArrayList<AttendanceReportPair>();
        AttendanceReportPair arpTemp = null, arpToAdd;

        // Clearing first means a failure later in the method leaves an empty report rather than
        // the previous month's.
        m_AttendanceReports.clear();

        while (smStr.indexOf("<Entry>") != -1) {
            String entityTag = "Entry";
            String entryTag = Utils.GetXMLTagValue(smStr, entityTag);
            // Type is trimmed before parsing, but an empty or non-numeric Type still throws
            // NumberFormatException out of the method. Entries with any other type are skipped but
            // still cut away.
            int entryType = Integer.parseInt(Utils.GetXMLTagValue(entryTag, "Type").trim());

            if (entryType == 21 || entryType == 22) {
                String timestampStr = Utils.GetXMLTagValue(entryTag, "TimeStamp");

                Date timestamp;
                long ts = 0;
                // A missing or malformed TimeStamp leaves ts at 0. The report is still created,
                // carrying that zero value.
                try {
                    timestamp = sdf.parse(timestampStr);
                    ts = timestamp.getTime();
                } catch (ParseException e) {
                }


                AttendanceReport ar = new AttendanceReport(entryType, ts);
                attendanceReports.add(ar);
            }
            smStr = smStr.substring(smStr.indexOf("</Entry>") + "</Entry>".length());
        }

        for (AttendanceReport ar : attendanceReports) {

            // arpTemp holds the pair still waiting for its end, or null when no pair is open.
            switch (ar.getEntryType()) {
                case PunchIn:
                    // A second PunchIn while a pair is open stores that pair without an end and
                    // starts a new one. The sequence PunchIn, PunchIn, PunchOut gives one
                    // start-only pair and one complete pair.
                    if (arpTemp != null) {
                        arpToAdd = arpTemp;
                        attendancereportPairs.add(arpToAdd);
                    }
                    arpTemp = new AttendanceReportPair();
                    arpTemp.Start = new DateAndReadOnly();
                    arpTemp.Start.CurrDate = ar.getTimestamp();
                    // Halves filled from server times are marked read-only. Empty halves created
                    // later in the method keep whatever the DateAndReadOnly constructor sets.
                    arpTemp.Start.IsReadOnly = true;
                    break;

                case PunchOut:
                    if (arpTemp != null) {
                        if (arpTemp.Start != null) {
                            // The gap is converted from milliseconds to hours. Above 24 hours, the
                            // open start is stored on its own and this punch-out goes into a new
                            // pair with an empty Start. A start at 08:00 followed by an end 50
                            // hours later therefore gives two half pairs instead of one 50-hour
                            // pair.
                            if ((ar.getTimestamp().getTime() - arpTemp.Start.CurrDate.getTime()) / 1000f / 60f / 60f > 24) {
                                arpTemp.End = new DateAndReadOnly();
                                attendancereportPairs.add(arpTemp);
                                arpTemp = new AttendanceReportPair();
                                arpTemp.Start = new DateAndReadOnly();

                            }
                        }
                        arpTemp.End = new DateAndReadOnly();
                        arpTemp.End.CurrDate = ar.getTimestamp();
                        arpTemp.End.IsReadOnly = true;
                        attendancereportPairs.add(arpTemp);
                    } else {
                        // A PunchOut with no open pair becomes an end-only pair.
                        arpTemp = new AttendanceReportPair();
                        arpTemp.End = new DateAndReadOnly();
                        arpTemp.End.CurrDate = ar.getTimestamp();
                        arpTemp.End.IsReadOnly = true;
                        attendancereportPairs.add(arpTemp);
                    }
                    // a punch-out closes the current pair
                    arpTemp = null;
                    break;
            }
        }

        // A trailing PunchIn with no later PunchOut is kept as a start-only pair.
        if (arpTemp != null) {
            arpToAdd = arpTemp;
            attendancereportPairs.add(arpToAdd);
        }

        // Pre-filling with nulls gives the list exactly DaysInMonth slots, so set and get by index
        // work. A day larger than DaysInMonth throws IndexOutOfBoundsException at the get below.
        for (int i = 0; i < DaysInMonth; i++) {
            m_AttendanceReports.add(i, null);
        }

        for (AttendanceReportPair arp : attendancereportPairs) {

            // Missing halves are filled with empty DateAndReadOnly objects, so readers can reach
            // Start and End without first checking the holder for null.
            if (arp.Start == null)
                arp.Start = new DateAndReadOnly();

            if (arp.End == null)
                arp.End = new DateAndReadOnly();

            // The day comes from the start time, or from the end time when Start holds no date,
            // using the device's default time zone. A pair running from 23:00 to 01:00 the next
            // morning is filed under the first day.
            Date dt = (arp.Start.CurrDate != null ? arp.Start : arp.End).CurrDate;
            Calendar c = Calendar.getInstance();
            c.setTime(dt);
            int day = c.get(Calendar.DAY_OF_MONTH);

            int idx = day - 1;

            // A day's list is created on first use, so days without pairs keep null.
            if (m_AttendanceReports.get(idx) == null) {
                m_AttendanceReports.set(idx, new ArrayList<AttendanceReportPair>());
            }

            m_AttendanceReports.get(idx).add(arp);
        }

        return;
    }

    /**
     * Rebuilds m_OrdersHistory. It first indexes the ReferencedCatalogItems block by Guid, then
     * builds one OrderHistory per Order element with one CatalogItemToSend per OrderItem. Each
     * item's catalog data is resolved through that index, and the net prices of billable items are
     * summed into the order total.
     */
    public static void parseOrdersHistory(String smStr) {
        String Tag;
        String entityTag;
        String entityAttrName;
        String entityAttrValue;

        SimpleDateFormat sdf = new SimpleDateFormat("ddMMyyyyHHmm");
        HashMap<String, CatalogItem> catalogItems = new HashMap<String, CatalogItem>();
        m_OrdersHistory.clear();

        // The referenced items block is optional. Without it, every lookup below returns null and
        // each order item gets a null catalog item.
        if (smStr.indexOf("<ReferencedCatalogItems>") != -1) {
            Tag = "ReferencedCatalogItems";
            String referencedItemsTag = Utils.GetXMLTagValue(smStr, Tag);
            CatalogItem catalogItem;
            Tag = "CatalogItem";
            while (referencedItemsTag.indexOf("<CatalogItem>") != -1) {
                String catalogItemTag = Utils.GetXMLTagValue(referencedItemsTag, Tag);

                entityAttrName = "Guid";
                entityAttrValue = Utils.GetXMLTagValue(catalogItemTag, entityAttrName).trim();
                String guid = entityAttrValue;

                entityAttrName = "Name";
                entityAttrValue = Utils.GetXMLTagValue(catalogItemTag, entityAttrName).trim();
                String name = entityAttrValue;

                entityAttrName = "CatalogNumber";
                entityAttrValue = Utils.GetXMLTagValue(catalogItemTag, entityAttrName).trim();
                String catalogNumber = entityAttrValue;

                entityAttrName = "Price";
                entityAttrValue = Utils.GetXMLTagValue(catalogItemTag, entityAttrName).trim();
                // Price must parse. An empty or non-numeric Price throws NumberFormatException out
                // of the method after m_OrdersHistory has already been cleared.
                double price = Double.parseDouble(entityAttrValue);

                catalogItem = new CatalogItem(guid, name, catalogNumber, price);
                // An item with a Guid already in the map replaces the earlier entry.
                catalogItems.put(guid, catalogItem);

                referencedItemsTag = referencedItemsTag.substring(referencedItemsTag.indexOf("</CatalogItem>") + "</CatalogItem>".length());
            }
        }

        // smStr still contains the referenced items block, but the search string includes the
        // closing bracket. It therefore matches only Order elements, not OrderItem or OrderNumber.
        while (smStr.indexOf("<Order>") != -1) {
            entityTag = Utils.GetXMLTagValue(smStr, "Order");
            entityAttrName = "Guid";
            entityAttrValue = Utils.GetXMLTagValue(entityTag, entityAttrName).trim();
            String guid = entityAttrValue;

            entityAttrName = "OrderNumber";
            entityAttrValue = Utils.GetXMLTagValue(entityTag, entityAttrName).trim();
            String orderNumber = entityAttrValue;

            entityAttrName = "CoordinationPhone";
            entityAttrValue = Utils.GetXMLTagValue(entityTag, entityAttrName).trim();
            String coordinationPhone = entityAttrValue;

            entityAttrName = "Priority";
            entityAttrValue = Utils.GetXMLTagValue(entityTag, entityAttrName).trim();
            // Priority has no fallback, unlike the creation date. An order without a numeric
            // Priority stops the method and drops the orders that follow.
            int priority = Integer.parseInt(entityAttrValue);

            entityAttrName = "CreationDate";
            entityAttrValue = Utils.GetXMLTagValue(entityTag, entityAttrName);
            long creationDateTime = 0;
            // CreationDate stays 0 when it is empty or does not fit the twelve-digit pattern.
            if (entityAttrValue != null) {
                Date creationDate;
                try {
                    creationDate = sdf.parse(entityAttrValue);
                    creationDateTime = creationDate.getTime();
                } catch (ParseException e) {
                }
            }

            // The order is built before its items, and entityTag is cut as items are read. Every
            // order-level field must therefore be read before the item loop.
            OrderHistory orderHistory = new OrderHistory(guid, orderNumber, coordinationPhone, priority, creationDateTime);
            double orderTotal = 0;
            Tag = "OrderItem";
            while (entityTag.indexOf("<OrderItem>") != -1) {
                String orderItemTag = Utils.GetXMLTagValue(entityTag, Tag);

                entityAttrName = "CatalogItemGuid";
                entityAttrValue = Utils.GetXMLTagValue(orderItemTag, entityAttrName).trim();
                String catalogItemGuid = entityAttrValue;

                entityAttrName = "Quantity";
                entityAttrValue = Utils.GetXMLTagValue(orderItemTag, entityAttrName).trim();
                double quantity = Double.parseDouble(entityAttrValue);

                entityAttrName = "Billable";
                entityAttrValue = Utils.GetXMLTagValue(orderItemTag, entityAttrName).trim();
                // Only the exact string True marks an item billable; true, 1 or an empty value do
                // not.
                boolean billable = entityAttrValue.equals("True");

                entityAttrName = "Discount";
                entityAttrValue = Utils.GetXMLTagValue(orderItemTag, entityAttrName).trim();
                // Quantity and Discount must both parse, or the method stops with a
                // NumberFormatException.
                double discount = Double.parseDouble(entityAttrValue);

                CatalogItem catalogItem = catalogItems.get(catalogItemGuid);

                CatalogItemToSend ordHistCatItem = new CatalogItemToSend(catalogItem, quantity, discount, billable, 0);
                // The net price is computed once and stored on the item. The total below reads the
                // stored value rather than recomputing it.
                ordHistCatItem.setNetoPriceIncludingQuantity(calcTotalPrice(ordHistCatItem));
                orderHistory.addCatalogItem(ordHistCatItem);

                // Only billable items count toward the total: with a billable item worth 25.5 and
                // a non-billable one worth 18, the total is 25.5.
                if (billable) {
                    orderTotal += ordHistCatItem.getNetoPriceIncludingQuantity();
                }

                entityTag = entityTag.substring(entityTag.indexOf("</OrderItem>") + "</OrderItem>".length());
            }
            orderHistory.setTotal(orderTotal);
            m_OrdersHistory.add(orderHistory);

            smStr = smStr.substring(smStr.indexOf("</Order>") + "</Order>".length());
        }
    }

    /**
     * Returns the discounted line price: the price minus its discount percentage, times the
     * quantity. Price 10, discount 15 and quantity 3 give (10 - 1.5) * 3 = 25.5. Any exception
     * from the getters is caught and 0 is returned.
     */
    private static double calcTotalPrice(CatalogItemToSend orderHistoryCatalogItem) {
        double netoPrice = 0;
        try {
            netoPrice = (orderHistoryCatalogItem.getPrice() - (orderHistoryCatalogItem.getPrice() * orderHistoryCatalogItem.getDiscount() / 100)) * orderHistoryCatalogItem.getQuantity();
            // The remainder against the integer part is taken in double arithmetic. For 18.0 it is
            // 0 and the value is reassigned through an int cast; for 25.5 it is 0.5 and the value
            // is kept. A value below 1 divides by 0.0, which gives NaN and keeps the value, so
            // this line never throws.
            netoPrice = ((netoPrice % ((int) netoPrice)) == 0) ? (int) netoPrice : netoPrice;
        } catch (Exception e) {
        }

        return netoPrice;
    }

    /**
     * Rebuilds m_AddTaskTypesList from TC elements, trimming each N and G value. Entries keep
     * document order, and duplicates are kept.
     */
    public static void parseAddTaskTypesList(String smStr) {

        m_AddTaskTypesList.clear();
        String Tag = "TC";

        while (smStr.indexOf("<TC>") != -1) {
            String entryTag = Utils.GetXMLTagValue(smStr, Tag);
            String name, guid;
            name = Utils.GetXMLTagValue(entryTag, "N").trim();
            guid = Utils.GetXMLTagValue(entryTag, "G").trim();

            m_AddTaskTypesList.add(new NameGuid(guid, name));

            smStr = smStr.substring(smStr.indexOf("</TC>") + "</TC>".length());
        }
    }

    /**
     * Rebuilds m_MDList with one MobileDevice per Mobile element. Each device gets its last
     * position, its address and a list of status icons. An Employee or Vehicle child, if present,
     * becomes the attached object, and vehicles add icons of their own. The defaults used for
     * missing or malformed numeric tags produce no icon.
     */
    public static void parseMDWithAssotiatedObjectsList(String smStr) {
        String Tag = "Mobile";

        m_MDList.clear();
        String entityTag;
        int enabledModulesInt;
        int posAccuracy;
        MobileDevice mobileDevice;
        Employee employee;
        Vehicle vehicle;

        while (smStr.indexOf("<Mobile>") != -1) {

            entityTag = Utils.GetXMLTagValue(smStr, Tag);
            // The timestamp is kept as the raw string from the reply, and MobileDevice receives it
            // unparsed.
            String positionTimeStampFromEpoch = Utils.GetXMLTagValue(entityTag, "LastPositionTimeStampFromEpoch");
            String mobileGuid = Utils.GetXMLTagValue(entityTag, "Guid");
            String mobileNumber = Utils.GetXMLTagValue(entityTag, "MobileNumber");
            String lastAddress = Utils.GetXMLTagValue(entityTag, "LastAddress");
            try {
                // -1 makes getAdditionalIconsVector skip its module check, so a missing or
                // malformed EnabledModules adds no lock icon.
                enabledModulesInt = Integer.parseInt(Utils.GetXMLTagValue(entityTag, "EnabledModules"));
            } catch (Exception e) {
                enabledModulesInt = -1;
            }
            try {
                posAccuracy = Integer.parseInt(Utils.GetXMLTagValue(entityTag, "LastPositionAccuracy"));
            } catch (Exception e) {
                posAccuracy = 0;
            }
            int batLevel;
            try {
                batLevel = Integer.parseInt(Utils.GetXMLTagValue(entityTag, "BatLevel"));
            } catch (Exception e) {
                // 255 lies above every battery range tested in getAdditionalIconsVector, so a
                // missing level adds no battery icon.
                batLevel = 255;
            }
            int commIcon;
            try {
                commIcon = Integer.parseInt(Utils.GetXMLTagValue(entityTag, "CommIcon"));
            } catch (Exception e) {
                commIcon = 0;
            }
            double x = 0d;
            double y = 0d;
            // X and Y share one try block. If X fails, Y is never read and both stay 0; if only Y
            // fails, X keeps its parsed value and Y is 0.
            try {
                x = Double.parseDouble(Utils.GetXMLTagValue(entityTag, "X"));
                y = Double.parseDouble(Utils.GetXMLTagValue(entityTag, "Y"));
            }
            catch (NumberFormatException ex)
            {

            }

            // An empty address is replaced by the localized NoLocation text from the app
            // resources, so the device list does not show a blank address.
            if (lastAddress.length() == 0)
                lastAddress = AppConfiguration.ApplicationContext.getResources().getString(R.string.NoLocation);

            // The icons are decoded here, once per device on each parse, before the attached
            // object is known. Vehicles then append their own icons to the same list.
            ArrayList<Bitmap> additionalIcons = getAdditionalIconsVector(posAccuracy, enabledModulesInt, batLevel, commIcon);


            if (entityTag.indexOf("<Employee>") != -1) {
                String objectTag = Utils.GetXMLTagValue(entityTag, "Employee");
                String empGuid = Utils.GetXMLTagValue(objectTag, "Guid");
                String firstName;
                String lastName;

                // From protocol 19 the server sends a single Name, which is stored as the first
                // name with an empty last name. Older protocols send FirstName and LastName
                // separately.
                if (AppConfiguration.ServerProtocol >= 19) {
                    firstName = Utils.GetXMLTagValue(objectTag, "Name");
                    lastName = "";
                } else {
                    firstName = Utils.GetXMLTagValue(objectTag, "FirstName");
                    lastName = Utils.GetXMLTagValue(objectTag, "LastName");
                }

                int imgID;
                try {
                    // When ObjectImageID is missing or malformed, the image id defaults to 125 for
                    // employees and to 272 for vehicles.
                    imgID = Integer.parseInt(Utils.GetXMLTagValue(objectTag, "ObjectImageID"));
                } catch (Exception e) {
                    imgID = 125;
                }

                int mobAppUser;
                try {
                    mobAppUser = Integer.parseInt(Utils.GetXMLTagValue(objectTag, "MobileAppUserType"));
                } catch (NumberFormatException e) {
                    mobAppUser = 0;
                }
                employee = new Employee(empGuid, firstName, lastName, mobAppUser, imgID);
                mobileDevice = new MobileDevice(mobileGuid, mobileNumber, lastAddress, positionTimeStampFromEpoch, posAccuracy, x, y, additionalIcons, employee);

                m_MDList.add(mobileDevice);
            } else if (entityTag.indexOf("<Vehicle>") != -1) {
                String objectTag = Utils.GetXMLTagValue(entityTag, "Vehicle");
                String vehicleGuid = Utils.GetXMLTagValue(objectTag, "Guid");
                String vin = Utils.GetXMLTagValue(objectTag, "VIN");

                int imgID;
                try {
                    imgID = Integer.parseInt(Utils.GetXMLTagValue(objectTag, "ObjectImageID"));
                } catch (Exception e) {
                    imgID = 272;
                }

                double odometer;
                try {
                    odometer = Double.parseDouble(Utils.GetXMLTagValue(objectTag, "Odometer"));
                } catch (Exception e) {
                    odometer = 0;
                }

                int ignInt;
                try {
                    ignInt = Integer.parseInt(Utils.GetXMLTagValue(objectTag, "Ign"));
                } catch (Exception e) {
                    ignInt = 0;
                }

                int showCarBatConnWarnInt;
                try {
                    showCarBatConnWarnInt = Integer.parseInt(Utils.GetXMLTagValue(objectTag, "ShowCarBatConnWarn"));
                } catch (Exception e) {
                    showCarBatConnWarnInt = 0;
                }

                int showNoGpsWarnInt;
                try {
                    showNoGpsWarnInt = Integer.parseInt(Utils.GetXMLTagValue(objectTag, "ShowNoGpsWarn"));
                } catch (Exception e) {
                    showNoGpsWarnInt = 0;
                }

                // Vehicle icons follow the generic ones in this order: ignition, battery
                // disconnection, then the GPS warning. Each one is added only for the value 1.
                addAdditionalIconsToVector(additionalIcons, ignInt, showCarBatConnWarnInt, showNoGpsWarnInt);

                vehicle = new Vehicle(vehicleGuid, vin, odometer, imgID);
                mobileDevice = new MobileDevice(mobileGuid, mobileNumber, lastAddress, positionTimeStampFromEpoch, posAccuracy, x, y, additionalIcons, vehicle);

                m_MDList.add(mobileDevice);
            } else {
                // A device with neither child still gets a list entry, with a null attached
                // object.
                m_MDList.add(new MobileDevice(mobileGuid, mobileNumber, lastAddress, positionTimeStampFromEpoch, posAccuracy, x, y, additionalIcons, null));
            }

            // Moving past the closing Mobile tag exposes the next device for the following pass.
            smStr = smStr.substring(smStr.indexOf("</Mobile>") + 8);
        }
    }

    /**
     * Builds the icon list in a fixed order: exclamation, lock, battery level, communication. For
     * accuracy 2, modules 0x20, battery 60 and comm 2 it returns four bitmaps: the exclamation
     * (accuracy is neither 0 nor 1), the lock (bit 0x10 is clear in 0x20), battery level 3 and
     * comm2. Each call decodes new bitmaps from the resources.
     */
    private static ArrayList<Bitmap> getAdditionalIconsVector(int posAccuracy, int enabledModulesInt, int batLevel, int commIcon) {
        ArrayList<Bitmap> additionalIcons = new ArrayList<Bitmap>();

        if (posAccuracy != 1 && posAccuracy != 0)
            additionalIcons.add(BitmapFactory.decodeResource(AppConfiguration.ApplicationContext.getResources(), R.drawable.exclamation_16));
        if (enabledModulesInt != -1) {
            if ((enabledModulesInt & 0x10) == 0)
                additionalIcons.add(BitmapFactory.decodeResource(AppConfiguration.ApplicationContext.getResources(), R.drawable.lock_16));
        }
        // The battery ranges are 0-24, 25-49, 50-74 and 75-100. Exactly one applies for any level
        // from 0 to 100, and none applies to negative values or values above 100.
        if (batLevel >= 0 && batLevel < 25)
            additionalIcons.add(BitmapFactory.decodeResource(AppConfiguration.ApplicationContext.getResources(), R.drawable.bat_level1_16));
        if (batLevel >= 25 && batLevel < 50)
            additionalIcons.add(BitmapFactory.decodeResource(AppConfiguration.ApplicationContext.getResources(), R.drawable.bat_level2_16));
        if (batLevel >= 50 && batLevel < 75)
            additionalIcons.add(BitmapFactory.decodeResource(AppConfiguration.ApplicationContext.getResources(), R.drawable.bat_level3_16));
        if (batLevel >= 75 && batLevel <= 100)
            additionalIcons.add(BitmapFactory.decodeResource(AppConfiguration.ApplicationContext.getResources(), R.drawable.bat_level4_16));

        // Only comm values 1, 2 and 3 add an icon. Every other value, including the fallback 0,
        // adds none.
        switch (commIcon) {
            case 1:
                additionalIcons.add(BitmapFactory.decodeResource(AppConfiguration.ApplicationContext.getResources(), R.drawable.comm1_16));
                break;
            case 2:
                additionalIcons.add(BitmapFactory.decodeResource(AppConfiguration.ApplicationContext.getResources(), R.drawable.comm2_16));
                break;
            case 3:
                additionalIcons.add(BitmapFactory.decodeResource(AppConfiguration.ApplicationContext.getResources(), R.drawable.comm3_16));
                break;
        }
        return additionalIcons;
    }

    /**
     * Appends vehicle icons to the list built by getAdditionalIconsVector, changing that list in
     * place. Each flag counts only when it equals 1, so 0, 2 or a parse fallback add nothing.
     */
    private static void addAdditionalIconsToVector(ArrayList<Bitmap> additionalIcons, int ignInt, int showCarBatConnWarnInt, int showNoGpsWarnInt) {

        if (ignInt == 1)    //ignition on
            additionalIcons.add(BitmapFactory.decodeResource(AppConfiguration.ApplicationContext.getResources(), R.drawable.ignition_16));

        if (showCarBatConnWarnInt == 1) //car battery disconnected
            additionalIcons.add(BitmapFactory.decodeResource(AppConfiguration.ApplicationContext.getResources(), R.drawable.bat_disconnected_16));

        if (showNoGpsWarnInt == 1) //no GPS warning
            additionalIcons.add(BitmapFactory.decodeResource(AppConfiguration.ApplicationContext.getResources(), R.drawable.satellite_close_16));
    }

    /**
     * Replaces the attached Employee or Vehicle of the first device in m_MDList whose attached
     * object has the given guid, and makes that device AppConfiguration.SelectedMD. A non-null
     * firstName selects the employee search; otherwise the vehicle search runs. If no device
     * matches, nothing changes, SelectedMD included.
     */
    public static void updateObjectDetails(String firstName, String lastName, String objectID, int objectTypeID, String objectVinNo, String objectOdometer, int imageID) {
        boolean detailsUpdated = false;
        if (firstName != null)   // Employee
        {
            for (int i = 0; !detailsUpdated && i < m_MDList.size(); i++) {
                MobileDevice mobDev = m_MDList.get(i);
                if (mobDev.getAttachedObject() instanceof Employee) {
                    Employee emp = (Employee) mobDev.getAttachedObject();
                    if (emp != null && emp.getEmployeeGUID().equals(objectID)) {
                        // A new Employee replaces the old object rather than changing it.
                        // objectTypeID goes into the position where
                        // parseMDWithAssotiatedObjectsList passes MobileAppUserType.
                        Employee newEmp = new Employee(objectID, firstName, lastName, objectTypeID, imageID);
                        ((MobileDevice) mobDev).setAttachedObject(newEmp);

                        AppConfiguration.SelectedMD = (MobileDevice) mobDev;
                        detailsUpdated = true;
                        break;
                    }

                }
            }
        } else {
            for (int i = 0; !detailsUpdated && i < m_MDList.size(); i++) {
                MobileDevice mobDev = m_MDList.get(i);
                if (mobDev.getAttachedObject() instanceof Vehicle) {
                    Vehicle veh = (Vehicle) mobDev.getAttachedObject();

                    double odometer = 0;
                    // The odometer text is parsed again for every vehicle checked, falling back to
                    // 0 when it is null, empty or not a number.
                    try {
                        odometer = Double.parseDouble(objectOdometer);
                    } catch (Exception e) {
                    }


                    if (veh != null && veh.getVehicleGUID().equals(objectID)) {

                        Vehicle newVeh = new Vehicle(objectID, objectVinNo, odometer, imageID);
                        ((MobileDevice) mobDev).setAttachedObject(newVeh);

                        AppConfiguration.SelectedMD = (MobileDevice) mobDev;
                        detailsUpdated = true;
                        break;
                    }
                }
            }
        }
    }

	//Parses the configuration response from the server into AppConfiguration
	public  static void parseConfigResponse(String responseStr) {
		// Top-level fields such as DevIP, CMID, MdGuid, GMTOffset and UtcNow are read from the
		// whole response. Everything from EmployeeNumber on is read from the Config element
		// extracted further down.
		AppConfiguration.IMEI = Utils.GetXMLTagValue(responseStr, "DevIP");
        AppConfiguration.CMID = Utils.GetXMLTagValue(responseStr, "CMID");
        // Strips a prefix up to the first colon: Android:abc becomes abc and FCM-Android:xyz
        // becomes xyz. A CMID with neither prefix is kept whole, colons included.
        if (AppConfiguration.CMID.startsWith("Android:") || AppConfiguration.CMID.startsWith("FCM-Android:")) {
			AppConfiguration.CMID = AppConfiguration.CMID.substring(AppConfiguration.CMID.indexOf(":")+1);
		}
		AppConfiguration.MdGUID = Utils.GetXMLTagValue(responseStr, "MdGuid");
        // GMTOffset has no guard. A response without a numeric GMTOffset throws
        // NumberFormatException, and every field this method would set afterwards keeps its old
        // value.
        AppConfiguration.GMTOffset = Long.parseLong(Utils.GetXMLTagValue(responseStr, "GMTOffset"));
        try {
        	// The server's UtcNow is used only when IsConfigFromServer is true; otherwise the
        	// device clock is read. A non-numeric UtcNow stores 0.
        	AppConfiguration.ServerTimeUTC = (AppConfiguration.IsConfigFromServer ? Long.parseLong(Utils.GetXMLTagValue(responseStr, "UtcNow")) : System.currentTimeMillis());
        }
		catch (NumberFormatException e) {
			AppConfiguration.ServerTimeUTC = 0;
		}
    	AppConfiguration.DeviceUpTimeBase = SystemClock.elapsedRealtime(); //phone uptime (in ms) at the time the server time was received, used as reference for current server time
        try {
    		// BusyStatus keeps its previous value unless the tag holds 1, 2 or 3. Other numbers
    		// and non-numeric text change nothing.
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
    		// Minutes are converted to milliseconds in long arithmetic, so 15 becomes 15 * 60 *
    		// 1000 = 900000. A malformed value leaves the previous interval in place.
    		AppConfiguration.CatalogUpdateInterval = Long.parseLong(Utils.GetXMLTagValue(responseStr, "CatalogRefreshInterval")) * 60 *1000; //interval is given in minutes
    	}
    	catch (NumberFormatException e) {
    	}
    	
    	String config = Utils.GetXMLTagValue(responseStr, "Config");
    	//Employee identifiers
      	AppConfiguration.EmployeeNumber = Utils.GetXMLTagValue(config, "EmployeeNumber");
      	AppConfiguration.EmployeeGuid = Utils.GetXMLTagValue(config, "EmployeeGuid");
      	AppConfiguration.GroupGuid = Utils.GetXMLTagValue(config, "GroupGuid");
        try {
        	// On a missing or malformed value the gallery age limit becomes 99999999 minutes and
        	// the task count below becomes -1. Both replace any earlier value rather than keeping
        	// it.
        	AppConfiguration.MaxMinutesAgePictureFromGallery =  Integer.parseInt(Utils.GetXMLTagValue(config, "MaxMinutesAgePictureFromGallery"));
        }
    	catch (NumberFormatException e) {
    		AppConfiguration.MaxMinutesAgePictureFromGallery = 99999999;
    	}
        try {
        	AppConfiguration.NumberOfTasksToDisplay =  Integer.parseInt(Utils.GetXMLTagValue(config, "NumberOfTasksToDisplay"));
        }
    	catch (NumberFormatException e) {
    		AppConfiguration.NumberOfTasksToDisplay = -1;
    	}
        AppConfiguration.TasksOrderBy = Utils.GetXMLTagValue(config, "TasksOrderBy");
        // An empty TasksOrderBy gets the default ordering. A given one has every Importance
        // replaced by Priority, so Importance,DueDate becomes Priority,DueDate.
        if (AppConfiguration.TasksOrderBy.length() == 0)
        	AppConfiguration.TasksOrderBy = "Priority,OrderInRoute,DueDate";
        else
        	AppConfiguration.TasksOrderBy = AppConfiguration.TasksOrderBy.replace("Importance","Priority");
        // UILang, UserType and Permissions are hexadecimal and unguarded. 1A parses to 26, and a
        // missing or malformed value throws NumberFormatException and stops the method.
        AppConfiguration.UILanguage = Integer.parseInt(Utils.GetXMLTagValue(config, "UILang"), 16);      
        AppConfiguration.UserType = Integer.parseInt(Utils.GetXMLTagValue(config, "UserType"), 16);  
        AppConfiguration.Permissions = Integer.parseInt(Utils.GetXMLTagValue(config, "Permissions"), 16);
        try {
        	AppConfiguration.Permissions2 = Integer.parseInt(Utils.GetXMLTagValue(config, "Permissions2"), 16);
        	// Before protocol 8, the bits 0x0400 through 0x8000 are forced on, which together OR
        	// in 0xFC00, so a received 3 ends as 0xFC03. This runs only after a successful parse:
        	// a malformed Permissions2 keeps its previous value and skips the forcing.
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
        	// Permissions4 is parsed as a long, so it can carry hexadecimal flags beyond 32 bits.
        	AppConfiguration.Permissions4 = Long.parseLong(Utils.GetXMLTagValue(config, "Permissions4"), 16);
        }
        catch (NumberFormatException e) {
        }
        try {
        	// NavigateOption, the captured and signature image sizes, MaxDiscount and the radius
        	// settings are decimal, unlike the hexadecimal permission, frequency and module
        	// fields.
        	AppConfiguration.NavigateOption = Integer.parseInt(Utils.GetXMLTagValue(config, "NavigateOption"));
        }
        catch (NumberFormatException e) {
        }
        // Update frequency and GPS delay are hexadecimal and unguarded, like the first permission
        // fields. A bad value stops the method here.
        AppConfiguration.ServerUpdateFrequency = Integer.parseInt(Utils.GetXMLTagValue(config, "ServerUpdatingFrequency"), 16);      
        AppConfiguration.GPSSamplingDelay = Integer.parseInt(Utils.GetXMLTagValue(config, "GPSDelay"), 16);
        try {
        	// For the captured image size, a parse failure keeps the previous value. The 480 by
        	// 640 default applies only when the stored value is 0 after the parse step.
        	AppConfiguration.CapturedImageHeight = Integer.parseInt(Utils.GetXMLTagValue(config, "CapturedImageHeight"));
        }
        catch (NumberFormatException e) {
        }
        if (AppConfiguration.CapturedImageHeight == 0) //means there is no retrieved value, setting default value
        	AppConfiguration.CapturedImageHeight = 480;
        try {
        	AppConfiguration.CapturedImageWidth = Integer.parseInt(Utils.GetXMLTagValue(config, "CapturedImageWidth"));
        }
        catch (NumberFormatException e) {
        }
        if (AppConfiguration.CapturedImageWidth == 0) //means there is no retrieved value, setting default value
        	AppConfiguration.CapturedImageWidth = 640;
        // The larger side becomes the maximum size, so the defaults give max(480, 640) = 640.
        AppConfiguration.CapturedImageMaxSize = Math.max(AppConfiguration.CapturedImageHeight, AppConfiguration.CapturedImageWidth);
        try {
        	// The signature size follows the same keep-then-default rule, with defaults of 120
        	// high and 160 wide.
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
        // Before protocol 11, the bits 0x0800 and 0x0400 are added to whatever SystemModules
        // parsed to, so 0x0001 becomes 0x0C01.
        if (AppConfiguration.ServerProtocol < 11)  { //older protocols don't send these module flags, enabling them
			AppConfiguration.SystemModules |= 0x0800;
			AppConfiguration.SystemModules |= 0x0400;
		}
        try {
        	// Catalog permissions come from the hexadecimal Flags tag of Config and keep their old
        	// value when the tag is malformed.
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
        	// The radius settings keep their previous values when parsing fails. The POI type mask
        	// and the customer selection radius catch every exception, while this one catches only
        	// NumberFormatException.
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
    	// AppState is derived from the module flags set just above, so it already includes the
    	// bits added for older protocols.
    	if (AppConfiguration.CheckSystemModules(16))
        	AppConfiguration.AppState = 1;
    	else
    		AppConfiguration.AppState = 0;
        try {
        	// Only the value 1 turns this on. 0, 2 and malformed text all give false.
        	AppConfiguration.MobileAppRequiresOTExtension = (Integer.parseInt(Utils.GetXMLTagValue(config, "MobileAppRequiresOTExtension")) == 1);
        }
        catch (NumberFormatException e) {
        	AppConfiguration.MobileAppRequiresOTExtension = false;
        }
        
        // EmergencyCallCenter is read before the log level is set, because the fallback branch
        // below compares against it.
        AppConfiguration.EmergencyCallCenter = 	Utils.GetXMLTagValue(config, "EmergencyCallCenter");  
        AppConfiguration.SeqUrl = 				Utils.GetXMLTagValue(config, "LoggingServerUrl");  
        String seqApiKey = 								Utils.GetXMLTagValue(config, "LoggingServerApiKey");  
        // The server's logging URL is used only when both the URL and the API key are present. If
        // either is missing, the built-in default replaces it. With both present, the events path
        // and the key as a query parameter are appended to the URL.
        if ((AppConfiguration.SeqUrl.length() == 0) || (seqApiKey.length() == 0)) { //no configuration from server, restoring default url
        	AppConfiguration.SeqUrl = "http://203.0.113.10:10003/api/events/raw";
        }
        else  { //configuration from server
           AppConfiguration.SeqUrl = AppConfiguration.SeqUrl + String.format("/api/events/raw?apiKey=%s", seqApiKey);
        }
        String debugLogLevel = Utils.GetXMLTagValue(config, "DebugLogLevel");
        if (debugLogLevel.length() > 0) {
        	// An explicit DebugLogLevel takes precedence: 1 gives Debug, and any other non-empty
        	// value gives Information.
        	OTLog.setMinimumLogLevel(debugLogLevel.equals("1") ? LogEventLevel.Debug : LogEventLevel.Information);
        }
        else { //no configuration is set, enabling debug log level by a specific hardcoded emergency call center number
        	OTLog.setMinimumLogLevel(AppConfiguration.EmergencyCallCenter.equals("11111111111") ? LogEventLevel.Debug : LogEventLevel.Information);
        }
        AppConfiguration.MapsBaseUrl = Utils.GetXMLTagValue(config, "JavaApplicationMapsBaseUrl");
        try {
        	// Hours are converted to milliseconds in int arithmetic, so 48 becomes 172800000.
        	// Values above 596 exceed the int range and wrap before the assignment. A malformed
        	// value keeps the previous setting.
        	AppConfiguration.MaxHoursToSaveEntriesWithAck = Integer.parseInt(Utils.GetXMLTagValue(config, "MaxHoursToSaveEntriesWithAck")) * 60 * 60 * 1000; //value is given in hours
        }
        catch (NumberFormatException e) {
        }
        //Setting labels of entry extra data fields
        AppConfiguration.TaskUserData1Label = AppConfiguration.ApplicationContext.getString(R.string.Data1);
        // Every label is reset to its resource default on each call. A customization absent from a
        // later configuration therefore reverts to the default instead of keeping the old text.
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
        
    	// Group-by names exist only for task data fields that receive a customization below. The
    	// slots of all other fields stay null.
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
        // Order data labels default to empty strings, unlike the other data labels, which default
        // to the Data resources.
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
        // The Custom1 to Custom4 entry labels, and the matching status labels below, default to
        // fixed text rather than to resources.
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
        // SMSSent uses the same New resource as NewTask by default.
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
        
        // The no-task form codes are reset on every call, so a code dropped from the server
        // configuration is cleared here.
        AppConfiguration.DistributionNoTaskFormCode_CloseTask = "";
        AppConfiguration.DistributionNoTaskFormCode_SuspendTask = "";
        AppConfiguration.DistributionNoTaskFormCode_NotDoneTask = "";
        
        //Setting label customizations, busy status rules and display rules
        AppConfiguration.BusyStatusRules = new Hashtable<ServerUpdater.eEntryType, AppConfiguration.eBusyStatus>(); //relevant in case there won't be an entry at all
        AppConfiguration.DisplayInMobileRules = new Hashtable<Task.eTaskStatus, eDisplayInMobile>(); //relevant in case there won't be an entry at all
        String allConfig = Utils.GetXMLTagValue(config, "LabelCustomizations");
        // Each CompanyLabelCustomization names a target in LabelType and may carry label text, a
        // display rule and a busy status. They are applied in document order, so a later
        // customization of the same LabelType overwrites an earlier one.
        while (allConfig.indexOf("<CompanyLabelCustomization>") != -1) {
        	String singleConfig = Utils.GetXMLTagValue(allConfig, "CompanyLabelCustomization");
        	String dataStatus = Utils.GetXMLTagValue(singleConfig, "LabelType");
        	String data = Utils.GetXMLTagValue(singleConfig,"Data");
        	String displayInMobile = Utils.GetXMLTagValue(singleConfig,"DisplayInMobile");
        	eDisplayInMobile displayInMobileWebSetting = eDisplayInMobile.None;
        	if (displayInMobile.length() > 0) {
        		// Only Display, Hide and Remove are recognized. Any other text keeps None, and
        		// None means that no display rule is stored for the status.
        		switch(displayInMobile) {
        			case "Display": displayInMobileWebSetting = eDisplayInMobile.Display; break;
        			case "Hide": displayInMobileWebSetting = eDisplayInMobile.Hide; break;
        			case "Remove": displayInMobileWebSetting = eDisplayInMobile.Remove; break;
        		}
        	}
           	String showInFreeBusyStatus = Utils.GetXMLTagValue(singleConfig,"FreeBusyStatus");
           	eBusyStatus statusWebSetting = eBusyStatus.NoChange;
        	if (showInFreeBusyStatus.length() > 0) { 
        		// Matching is exact and case-sensitive, so free or busy in lower case leaves
        		// NoChange.
        		if (showInFreeBusyStatus.equals("Free")) 
        			statusWebSetting = eBusyStatus.Free;
        		else if (showInFreeBusyStatus.equals("Busy"))
        			statusWebSetting = eBusyStatus.Busy;
        		else if (showInFreeBusyStatus.equals("OutOfOffice"))
        			statusWebSetting = eBusyStatus.OutOfOffice;
        		else
        			statusWebSetting = eBusyStatus.NoChange;
        	}
        	// This method only ever sets IsUseBusyStatus to true and never clears it, so one
        	// customization with a real busy status leaves it on.
        	if (statusWebSetting != eBusyStatus.NoChange) //data was set, it's not default value
        		AppConfiguration.IsUseBusyStatus = true;
        	// A customization counts only if it has label text or a busy status. One that sets
        	// only DisplayInMobile is skipped entirely, and its display rule is not stored.
        	if ((data.length() > 0) || (showInFreeBusyStatus.length() > 0)) { //some customization is set for the type of data or for busy status or both
        		// For data-field targets the text is stored even when it is empty, which happens
        		// when only a busy status was given. The label then becomes an empty string.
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
        			// Entry targets change the label only when the text has non-blank characters,
        			// but they always record the busy rule, NoChange included. A customization
        			// with text only therefore still maps its entry to NoChange.
        			if (data.trim().length() > 0)
        				AppConfiguration.TaskEntry_StartTaskLabel = data;
        			AppConfiguration.BusyStatusRules.put(ServerUpdater.eEntryType.StartTask,statusWebSetting);
        		}
           		else if (dataStatus.equals("TaskEntry_EndTask")) {
        			// The EndTask customization writes the suspend label, which also feeds the
        			// combined suspend-and-close label built after the loop.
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
           			// Status targets change the label only for non-blank text, and store a display
           			// rule only when Display, Hide or Remove was given.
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
           			// ReadyForReview receives a label but never a display rule, and the defaults
           			// after the loop add none for it.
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
            		// Attendance targets set only busy rules; their label text is not used.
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
        	// Advancing one character past the start of the closing tag is enough. The remaining
        	// text begins with the rest of that tag, and the next search for the opening tag finds
        	// the following customization.
        	allConfig = allConfig.substring(allConfig.indexOf("</CompanyLabelCustomization>") + 1);
        }
        // Defaults fill only the statuses the server left without a rule. Draft, Canceled, Closed,
        // NotDone and Declined are removed; NewTask, SMSSent, Acknowledged, InProgress, EnRoute,
        // Loading, Unloading, Arrived, Suspended and Custom1 to Custom4 are displayed.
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
        // Built after the customizations, so it uses the final suspend and close labels. With the
        // labels Suspend and Close it gives Suspend & Close.
        AppConfiguration.TaskEntry_SuspendAndCloseTaskLabel = String.format("%1$s & %2$s",AppConfiguration.TaskEntry_SuspendTaskLabel,AppConfiguration.TaskEntry_CloseTaskLabel);
        
       // The defaults are set first, then the first three string elements overwrite rows 1 to 3 in
       // order. A fourth or later string is read and ignored, and a list with one string changes
       // only row 1.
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
       // The option texts No, Yes and ByTaskType are recognized, and anything else means No. Entry
       // types outside the list map to None and are not stored.
       allConfig = Utils.GetXMLTagValue(config, "RequireSendingFormSettings");
       while (allConfig.indexOf("<RequireSendingFormByEntry>") != -1) {
      	 String singleConfig = Utils.GetXMLTagValue(allConfig, "RequireSendingFormByEntry");
      	 String entryType = Utils.GetXMLTagValue(singleConfig, "EntryType");
      	 String requireStr = Utils.GetXMLTagValue(singleConfig,"RequireSendingFormOption");
      	 eRequireSendingFormOptions require = eRequireSendingFormOptions.No;
      	 ServerUpdater.eEntryType entry = ServerUpdater.eEntryType.None;
      	 switch(requireStr) {
	     	case "No": require = eRequireSendingFormOptions.No; break;
	     	case "Yes": require = eRequireSendingFormOptions.Yes; break;
	     	case "ByTaskType": require = eRequireSendingFormOptions.ByTaskType; break;
      	 }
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
       // Entry types CloseTask, Suspended and TaskNotDone set the matching form code. Other entry
       // types are ignored, and a repeated type keeps the last code given.
       while (allConfig.indexOf("<DistributionNoTaskFormCodeByEntry>") != -1) {
      	 String singleConfig = Utils.GetXMLTagValue(allConfig, "DistributionNoTaskFormCodeByEntry");
      	 String entryType = Utils.GetXMLTagValue(singleConfig, "EntryType");
      	 String code = Utils.GetXMLTagValue(singleConfig,"Code");
      	 switch(entryType) {
     		case "CloseTask": AppConfiguration.DistributionNoTaskFormCode_CloseTask = code; break;
     		case "Suspended": AppConfiguration.DistributionNoTaskFormCode_SuspendTask = code; break;
     		case "TaskNotDone": AppConfiguration.DistributionNoTaskFormCode_NotDoneTask = code; break;
     	}
      	allConfig = allConfig.substring(allConfig.indexOf("</DistributionNoTaskFormCodeByEntry>") + 1);
       }
       
       // Same three-row scheme as the catalog rows: fixed defaults first, then the first three
       // string elements in order.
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
    	// A server list replaces the defaults completely. When TaskInfoDisplayCustomization has
    	// any content, only its string elements are shown, in the server's order, and content with
    	// no string element gives an empty list.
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
	      while (allConfig.indexOf("<string>") != -1) {
	    	 AppConfiguration.TaskInfoDisplayArrayList.add(Utils.GetXMLTagValue(allConfig, "string"));
	      	 allConfig = allConfig.substring(allConfig.indexOf("</string>") + 1);
	      }
    	}
    	
    	// The bid rows here, and the task entry, attendance entry, bid entry and form entry rows
    	// below, each follow the same default-then-overwrite scheme with their own defaults.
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
	  	// As with task info, a non-empty BidInfoDisplayCustomization replaces the default bid
	  	// fields entirely.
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
					
		// All additional-info tables and lists are rebuilt on each call, so fields and value lists
		// from a previous configuration do not survive.
		AppConfiguration.CloseTaskFormAdditionInfoFields = new Hashtable<String, ArrayList<OldFormField>>();		  //hashtable of arraylists of additional info fields for close task screen for each related key (task category key, task type key)
		AppConfiguration.NotDoneTaskFormAdditionInfoFields = new Hashtable<String, ArrayList<OldFormField>>();		  //hashtable of arraylists of additional info fields for not done task screen for each related key (task category key, task type key)

		AppConfiguration.OrdersFormFields = new ArrayList<OldFormField>();
		AppConfiguration.OrderItemGeneric = new ArrayList<OldFormField>();
		AppConfiguration.OrderItemInCategory = new Hashtable<String, ArrayList<OldFormField>>();		
		AppConfiguration.TaskItemGeneric = new ArrayList<OldFormField>();
		AppConfiguration.TaskItemInCategory = new Hashtable<String, ArrayList<OldFormField>>();		
					
		// The wrapper is read as Customization elements followed by TextValueList elements. The
		// value lists are searched in what remains after the last Customization has been cut away,
		// so they are found only if they come after it.
		allConfig = Utils.GetXMLTagValue(config, "AdditionalInfoCustomizationConfigWrapper");
					
		if (allConfig.indexOf("<Customization>") != -1) { //there are customizations
			AppConfiguration.ServerProtocol = 15; //customizations are present, setting the protocol version explicitly to 15
			while (allConfig.indexOf("<Customization>") != -1) {
				String singleConfig = Utils.GetXMLTagValue(allConfig, "Customization");			
				String entryType = Utils.GetXMLTagValue(singleConfig, "EntryType");
				String entryRelatedData = Utils.GetXMLTagValue(singleConfig,"EntryRelatedData");
				ArrayList<String> relatedKeysList =  new ArrayList<String>();
				
				//related keys are comma separated
				while (entryRelatedData.indexOf(",") != -1) {
					// Related keys are split on commas without trimming. a,b gives a and b, a
					// trailing comma adds nothing, and a,,b gives a, an empty key and b.
					relatedKeysList.add(entryRelatedData.substring(0,entryRelatedData.indexOf(",")));
					entryRelatedData = entryRelatedData.substring(entryRelatedData.indexOf(",") + 1);
				}
				if (entryRelatedData.length() > 0) {
					relatedKeysList.add(entryRelatedData);
				}
				
				// Each customization gets three lists: item-in-category fields, fields for its
				// related keys and fields without keys. One list object is stored under every key
				// it claims, so a field added to it later appears under all of those keys.
				ArrayList<OldFormField> vecItemInCategoryFields = new ArrayList<OldFormField>();
				ArrayList<OldFormField> vecRelatedKeyFields = new ArrayList<OldFormField>();
				ArrayList<OldFormField> vecGenericFields = new ArrayList<OldFormField>();
				String fields = Utils.GetXMLTagValue(singleConfig, "Fields");				
				// Fields are consumed from the front of the text, one element per pass. Each
				// branch cuts past its closing tag by adding that tag's length, for example 12 for
				// the closing TextField tag.
				while (fields.length() > 0) {
					OldFormField formField = new OldFormField();
					if (fields.startsWith("<ComboBoxField>")) {
						String comboBoxField = Utils.GetXMLTagValue(fields, "ComboBoxField");
						String label = Utils.GetXMLTagValue(comboBoxField,"Label");
						String defaultValue = Utils.GetXMLTagValue(comboBoxField,"DefaultValue");
						String fieldId = Utils.GetXMLTagValue(comboBoxField,"Id");
						String valueListId = Utils.GetXMLTagValue(comboBoxField,"ValueListId");
						// Required and AutoComplete are true for any casing of true. Any other
						// text, or none, gives false.
						boolean required = Utils.GetXMLTagValue(comboBoxField,"Required").toLowerCase().equals("true");
						boolean isAutoCompleted = Utils.GetXMLTagValue(comboBoxField,"AutoComplete").toLowerCase().equals("true");
						formField.createFieldComboBox(label,fieldId,defaultValue, valueListId,required, isAutoCompleted);
						fields = fields.substring(fields.indexOf("</ComboBoxField>") + 16);				
					}
					else if (fields.startsWith("<NumberField>")) {
						String numberField = Utils.GetXMLTagValue(fields, "NumberField");
						String label = Utils.GetXMLTagValue(numberField,"Label");
						String defaultValue = Utils.GetXMLTagValue(numberField,"DefaultValue");
						String fieldId = Utils.GetXMLTagValue(numberField,"Id");
						boolean required = Utils.GetXMLTagValue(numberField,"Required").toLowerCase().equals("true");
						Integer minVal = null;
						Integer maxVal = null;
						try {
							// A number limit that is absent or not an integer stays null, and null
							// is passed to createFieldNumber for that bound.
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
						// Text fields default to a maximum length of 100 and a minimum of 0 when
						// those tags are missing or malformed.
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
						// A plain Field element becomes a label-only form field, and only its
						// Label is read.
						String labelField = Utils.GetXMLTagValue(fields, "Field");
						String label = Utils.GetXMLTagValue(labelField,"Label");
						formField.createFieldLabel(label);
						fields = fields.substring(fields.indexOf("</Field>") + 8);				
					}
					else {
						// Any other element, or leading whitespace, is skipped by jumping to the
						// next < after the first character. For <Other>x</Other><TextField>, the
						// first pass lands on </Other> and the second on <TextField>. The continue
						// skips the routing below, so nothing is stored for skipped text.
						int nextTag = fields.indexOf('<', 1);
						fields = (nextTag == -1) ? "" : fields.substring(nextTag);
						continue;
					}
					boolean isInsertToOrderItemInCategory = false;
					// CloseTask, TaskNotDone and unrecognized entry types route fields the same
					// way, each into its own table. With related keys, a field goes under each
					// lower-cased key not yet claimed; without keys, it goes under
					// genericcategory.
					if (entryType.equals("CloseTask")) {
						if (relatedKeysList.size() > 0) {
							vecRelatedKeyFields.add(formField);
							for(int i=0; i<relatedKeysList.size(); i++) {//associated to multiple related key (e.g. 2 task categories)
								String key = relatedKeysList.get(i);
								ArrayList<OldFormField> vecExistingRelatedKeyFields = AppConfiguration.CloseTaskFormAdditionInfoFields.get(key.toLowerCase()); //all related data in the key is in lowercases
								if (vecExistingRelatedKeyFields == null) {
									// A key already claimed by an earlier customization keeps that
									// customization's list, so this customization's fields are not
									// added under it.
									AppConfiguration.CloseTaskFormAdditionInfoFields.put(key.toLowerCase(), vecRelatedKeyFields); //all related data in the key is in lowercases
								}
							}
						}
						else {
							vecGenericFields.add(formField);
							// This customization's generic list is put again for every field.
							// Because put replaces the entry, a later customization without keys
							// takes over genericcategory from an earlier one.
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
						// Order fields and generic item fields go into flat lists that accumulate
						// across all customizations.
						AppConfiguration.OrdersFormFields.add(formField);
					}
					else if (entryType.equals("OrderItemGeneric")) {
						AppConfiguration.OrderItemGeneric.add(formField);
					}
					else if (entryType.equals("OrderItemInCategory")) {
						// In-category fields are collected first, and the block below stores them
						// under the related keys. The flag tells that block which of the two
						// tables to use.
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
					// Runs after every field, so the keys are revisited each time. An unclaimed
					// key receives this customization's list, a key claimed by another
					// customization gets just the new field appended, and a key already holding
					// this same list needs nothing. Without related keys, in-category fields are
					// stored nowhere.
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
				// Advancing one character past the start of the closing Customization tag lets the
				// next search find the following customization.
				allConfig = allConfig.substring(allConfig.indexOf("</Customization>") + 1);
			}
		}
							
		//getting the text value list of the combobox fields, from the rest of the configuration
		while (allConfig.indexOf("<TextValueList>") != -1) {
			String singleConfig = Utils.GetXMLTagValue(allConfig, "TextValueList");
			String id = Utils.GetXMLTagValue(singleConfig, "Id");
			boolean comboBoxIdFound = true;
			// Each pass fills one combo field that uses this list id and has no values yet, then
			// searches again. Fields sharing the id are filled one by one, each with its own new
			// item objects. The search order is close-task, not-done, generic task, order, generic
			// order item, order item in category, generic task item and task item in category.
			while (comboBoxIdFound) { //filling every combo box field that is linked with this list of values
				comboBoxIdFound = false;
				ArrayList<OldComboBoxData> vecComboValues = null;
								
				if (!AppConfiguration.CloseTaskFormAdditionInfoFields.isEmpty()) { //finding the combo boxes data
					Enumeration<ArrayList<OldFormField>> enumVecs = AppConfiguration.CloseTaskFormAdditionInfoFields.elements(); 
					while (enumVecs.hasMoreElements()) {
						ArrayList<OldFormField> vecFormFields =  enumVecs.nextElement();						
						for(int i = 0; (i < vecFormFields.size()) && (!comboBoxIdFound); i++) {
							OldFormField formField = vecFormFields.get(i);
							// The emptiness test lets the loop move on, because a field filled on
							// an earlier pass no longer matches. A field object stored under
							// several keys is found once and filled once.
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
				
				// The order and task-item searches below follow the same rule, over flat lists as
				// well as tables.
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
								
				// Items are appended to the field's own combo list, obtained above by reference.
				// Text becomes the shown text and Value the description, and Billable is true only
				// for lower-case true.
				if (vecComboValues != null) { //found the data combo box field that should be linked with the list of values
					String items = Utils.GetXMLTagValue(singleConfig, "Items");
					while (items.indexOf("<Item>") != -1) {
						String item = Utils.GetXMLTagValue(items, "Item");
						String text = Utils.GetXMLTagValue(item, "Text");
						String desc = Utils.GetXMLTagValue(item, "Value"); //the value is saved as the description of the entry
						String billable = Utils.GetXMLTagValue(item, "Billable");
						vecComboValues.add(new OldComboBoxData(text, desc, billable.equals("true")));
						items = items.substring(items.indexOf("</Item>") + 1);
					}
					comboBoxIdFound = !vecComboValues.isEmpty(); //a list without items would match the same field again
				}
			}
			// Advancing past the start of the closing tag exposes the next TextValueList.
			allConfig = allConfig.substring(allConfig.indexOf("</TextValueList>") + 1);
		}
		// Set only when the whole method completes. An exception from any unguarded parse above
		// leaves it as it was.
		AppConfiguration.ParseConfigFinished = true;
	}

    // Parses the server's transaction XML and applies each transaction to the local database.
    public static void parseCatalogItems(String in) {

        // logValues is reused for every log call and cleared before each new set of values is
        // added.
        ArrayList<Pair<String, String>> logValues = new ArrayList<Pair<String, String>>();

        // The counter is replaced by the server's TotalTransactionsInDB only while it still equals
        // 20. A missing or malformed total leaves 20.
        if (totalNumOfCatalogNumbersToDownload == 20){
            try {
                totalNumOfCatalogNumbersToDownload = Integer.parseInt(Utils.GetXMLTagValue(in, "TotalTransactionsInDB"));
            } catch (Exception e) {
            }
        }

        try {
            // SkipDeleteCommandsUntilTransactionID falls back to 0 when the tag is absent or
            // malformed, so each batch sets it afresh.
            AppConfiguration.SkipDeleteCommandsUntilTransactionID = Long.parseLong(Utils
                       .GetXMLTagValue(in, "SkipDeleteCommandsUntilTransactionID"));
        } catch (Exception e) {
            AppConfiguration.SkipDeleteCommandsUntilTransactionID = 0L;
        }

        try {
            // Unlike parseConfigResponse, a missing or malformed BusyStatus here resets the status
            // to Free. A number outside 1 to 3 leaves it unchanged.
            int busyStatus = Integer.parseInt(Utils.GetXMLTagValue(in, "BusyStatus"));
            switch (busyStatus) {
                case 1:
                    AppConfiguration.BusyStatus = AppConfiguration.eBusyStatus.Free;
                    break;
                case 2:
                    AppConfiguration.BusyStatus = AppConfiguration.eBusyStatus.Busy;
                    break;
                case 3:
                    AppConfiguration.BusyStatus = AppConfiguration.eBusyStatus.OutOfOffice;
                    break;
            }
        } catch (Exception e) {
            AppConfiguration.BusyStatus = AppConfiguration.eBusyStatus.Free;
        }


			/*
			<Transactions>
				<Transaction>
				<TransactionId>14</TransactionId>	// "ID" before protocol 26
				<TransactionOperation>0</TransactionOperation>	// "Operation" before protocol 26
				<Guid>h</Guid>
				<Name>h</Name>
				<Code>h</Code>
				<ParentGuid>h</ParentGuid>
				</Transaction>
				...
			</Transactions>
			 */
        long trnsID = 0;

        int parsedIndex = 0;
        // The loop searches from parsedIndex instead of cutting the string, so the remaining input
        // is not copied on each pass. Each pass reads the Transaction found at or after that
        // index.
        while (in.indexOf("<Transaction>", parsedIndex) != -1) {
            // The counter goes up before the transaction is applied, so a transaction that throws
            // is still counted.
            numOfCatalogNumbersParsed++;
            String guid, name, code, parentGuid, categoryGuid, description, notes, pictureUrl, pictureUrl2;
            double price, unitsInStock, maxDiscount;
            int flags;
            double limitQuantitiesToMultiplesOf;
            String id, label, inputMask, hint, initialValueString, initialValueDate, items, values;

            String transactions = Utils.GetXMLTagValue(in, "Transaction", parsedIndex);

              // From protocol 26 the tags are TransactionId and TransactionOperation; before that
              // they are ID and Operation. Both are required, and a missing one throws
              // NumberFormatException out of the method. The id is stored before the operation
              // runs, so a failing operation still advances it.
              trnsID = Long.parseLong(Utils.GetXMLTagValue(transactions, AppConfiguration.ServerProtocol >= 26 ? "TransactionId" : "ID"));
                AppConfiguration.LastCatalogItemTransactionID = trnsID;
                int operation = Integer.parseInt(Utils.GetXMLTagValue(transactions,
                        AppConfiguration.ServerProtocol >= 26 ? "TransactionOperation" : "Operation"));

            // An operation number not listed here falls through the switch with no effect, but it
            // is still counted and its id recorded.
            switch (operation) {
                case 0: // AddCatalogCategory
                    guid = Utils.GetXMLTagValue(transactions, "Guid");
                    name = Utils.GetXMLTagValue(transactions, "Name");
                    code = Utils.GetXMLTagValue(transactions, "Code");
                    parentGuid = Utils.GetXMLTagValue(transactions, "ParentGuid");
                    // The category is written first and its database id read back. The id-to-name
                    // and guid-to-id caches can then serve item transactions later in this batch
                    // and in following batches.
                    AppConfiguration.DB.insertOrUpdateCatalogCategoryRow(guid, name,
                            code, parentGuid);

                    Integer categoryID = AppConfiguration.DB.getCatalogCategoryID(guid, "");
                    if (categoryID != null) {
                        m_CatalogCategoriesIDName.put("" + categoryID,
                                name);
                        m_CatalogCategoriesGuidID.put(guid, categoryID);
                    }
                    break;
                case 1: // DeleteCatalogCategory
                    guid = Utils.GetXMLTagValue(transactions, "Guid");
                    // Deletion needs the database id, so an unknown guid deletes nothing.
                    categoryID = AppConfiguration.DB.getCatalogCategoryID(guid, "");
                    if (categoryID != null) {
                        AppConfiguration.DB.deleteCatalogCategoryRow(categoryID);
                    }
                    break;

                case 2: // AddCatalogItem
                    guid = Utils.GetXMLTagValue(transactions, "Guid");
                    name = Utils.GetXMLTagValue(transactions, "Name");
                    code = Utils.GetXMLTagValue(transactions, "CatalogNumber");
                    description = Utils.GetXMLTagValue(transactions, "Description");
                    notes = Utils.GetXMLTagValue(transactions, "Notes");
                    categoryGuid = Utils.GetXMLTagValue(transactions, "CategoryGuid");
                    pictureUrl = Utils.GetXMLTagValue(transactions, "PictureUrl");
                    pictureUrl2 = Utils.GetXMLTagValue(transactions, "PictureUrl2");
                    // Item defaults: price 0, stock 0, maximum discount 100 and a minimum quantity
                    // step of 0.0001.
                    try {
                        price = Double.parseDouble(Utils.GetXMLTagValue(transactions, "Price"));
                    } catch (NumberFormatException e) {
                        price = 0;
                    }

                    try {
                        unitsInStock = Double.parseDouble(Utils.GetXMLTagValue(
                                transactions, "UnitsInStock"));
                    } catch (NumberFormatException e) {
                        unitsInStock = 0;
                    }

                    try {
                        maxDiscount = Double.parseDouble(Utils.GetXMLTagValue(transactions,
                                "MaxDiscount"));
                    } catch (NumberFormatException e) {
                        maxDiscount = 100;
                    }

                    try {
                        // Flags falls back to the MustBeBilled tag and then to 0, so either tag
                        // can supply the item flags.
                        flags = Integer.parseInt(Utils.GetXMLTagValue(transactions, "Flags"));
                    } catch (NumberFormatException e) {
                        try {
                            flags = Integer.parseInt(Utils.GetXMLTagValue(transactions, "MustBeBilled"));
                        } catch (NumberFormatException e1) {
                            flags = 0;
                        }
                    }

                    try {
                        limitQuantitiesToMultiplesOf = Double.parseDouble(Utils.GetXMLTagValue(
                                transactions, "LimitQuantitiesToMultiplesOf"));
                    } catch (NumberFormatException e) {
                        limitQuantitiesToMultiplesOf = 0.0001;
                    }

                    // If the category is in the guid cache, the item is stored by id and the guid
                    // is dropped. Otherwise the id is null and the guid is stored instead.
                    // getAsInteger returns null for an absent key.
                    categoryID = m_CatalogCategoriesGuidID.getAsInteger(categoryGuid);
                    if (categoryID != null) {
                        // We don't need the GUID
                        categoryGuid = null;
                    }

                    AppConfiguration.DB.insertOrUpdateCatalogItemRow(guid, name, code,
                            description, notes, price, unitsInStock, -1.0, categoryID, categoryGuid, maxDiscount, flags,
                            limitQuantitiesToMultiplesOf, pictureUrl, pictureUrl2);
                    break;

                case 3: // DeleteCatalogItem
                    guid = Utils.GetXMLTagValue(transactions, "Guid");
                    AppConfiguration.DB.deleteCatalogItemRow(guid);
                    break;

                case 4: // AddProductsToClientStock
                    guid = Utils.GetXMLTagValue(transactions, "Guid");
                    double unitsInStockAdd;
                    try {
                        unitsInStockAdd = Double.parseDouble(Utils.GetXMLTagValue(transactions, "UnitsInPrivateStock"));
                    } catch (NumberFormatException e) {
                        unitsInStockAdd = -1;
                    }

                    // The stock change is first tried on the existing item row. When
                    // updateCatalogItemRow reports false, the value goes to the private table,
                    // which parseCatalogItemsToDB processes and then deletes. A missing
                    // UnitsInPrivateStock uses -1.
                    if (!AppConfiguration.DB.updateCatalogItemRow(guid, unitsInStockAdd))
                        AppConfiguration.DB.insertOrUpdateCatalogItemsPrivateRow(guid, unitsInStockAdd);
                    break;

                case 5: // DeleteClientStock
                    guid = Utils.GetXMLTagValue(transactions, "Guid");

                    // DeleteClientStock writes -1.0 through the same update-or-private path.
                    if (!AppConfiguration.DB.updateCatalogItemRow(guid, -1.0))
                        AppConfiguration.DB.insertOrUpdateCatalogItemsPrivateRow(guid, -1.0);
                    break;
                case 6:
                    guid = Utils.GetXMLTagValue(transactions, "Guid");
                    name = Utils.GetXMLTagValue(transactions, "Name");
                    code = Utils.GetXMLTagValue(transactions, "CustomerNumber");

                    // Layers work like categories: the row is written, its id is read back and
                    // both caches are updated.
                    AppConfiguration.DB.insertOrUpdatePoiLayerRow(guid, name,
                            code);

                    Integer layerID = AppConfiguration.DB.getPoiLayerIDByGuid(guid);
                    if (layerID != null) {
                        m_PoiLayerIDName.put("" + layerID,
                                name);
                        m_PoiLayerGuidID.put(guid, layerID);
                    }

                    break;
                case 7:
                    guid = Utils.GetXMLTagValue(transactions, "Guid");
                    layerID = AppConfiguration.DB.getPoiLayerIDByGuid(guid);
                    if (layerID != null) {
                        AppConfiguration.DB.deletePoiLayerRow(layerID);

                    }
                    break;
                case 8:
                    String custNumber;
                    int type;
                    double x, y;
                    String street, houseNum, city, telephone1, telephone2, fax, data1, data2, data3, data4, data5, data6, data7, data8, data9, data10, data11, data12, data13, data14, data15, data16, data17, data18, data19, data20, data21, data22, data23, data24, data25, data26, data27, data28, data29, data30, email;
                    guid = Utils.GetXMLTagValue(transactions, "Guid");
                    name = Utils.GetXMLTagValue(transactions, "Name");
                    code = Utils.GetXMLTagValue(transactions, "LayerGuid");
                    try {
                        // The POI type defaults to 1 and the coordinates to 0.
                        type = Integer.parseInt(Utils.GetXMLTagValue(transactions, "Type"));
                    } catch (NumberFormatException e) {
                        type = 1;
                    }
                    try {
                        x = Double.parseDouble(Utils.GetXMLTagValue(transactions, "X"));
                    } catch (NumberFormatException e) {
                        x = 0;
                    }
                    try {
                        y = Double.parseDouble(Utils.GetXMLTagValue(transactions, "Y"));
                    } catch (NumberFormatException e) {
                        y = 0;
                    }

                    street = Utils.GetXMLTagValue(transactions, "Street");
                    houseNum = Utils.GetXMLTagValue(transactions, "HouseNum");
                    city = Utils.GetXMLTagValue(transactions, "City");
                    telephone1 = Utils.GetXMLTagValue(transactions, "Telephone1");
                    telephone2 = Utils.GetXMLTagValue(transactions, "Telephone2");
                    fax = Utils.GetXMLTagValue(transactions, "Fax");
                    custNumber = Utils.GetXMLTagValue(transactions, "CustomerNumber");
                    data1 = Utils.GetXMLTagValue(transactions, "Data1");
                    data2 = Utils.GetXMLTagValue(transactions, "Data2");
                    data3 = Utils.GetXMLTagValue(transactions, "Data3");
                    data4 = Utils.GetXMLTagValue(transactions, "Data4");
                    data5 = Utils.GetXMLTagValue(transactions, "Data5");
                    data6 = Utils.GetXMLTagValue(transactions, "Data6");
                    data7 = Utils.GetXMLTagValue(transactions, "Data7");
                    data8 = Utils.GetXMLTagValue(transactions, "Data8");
                    data9 = Utils.GetXMLTagValue(transactions, "Data9");
                    data10 = Utils.GetXMLTagValue(transactions, "Data10");
                    data11 = Utils.GetXMLTagValue(transactions, "Data11");
                    data12 = Utils.GetXMLTagValue(transactions, "Data12");
                    data13 = Utils.GetXMLTagValue(transactions, "Data13");
                    data14 = Utils.GetXMLTagValue(transactions, "Data14");
                    data15 = Utils.GetXMLTagValue(transactions, "Data15");
                    data16 = Utils.GetXMLTagValue(transactions, "Data16");
                    data17 = Utils.GetXMLTagValue(transactions, "Data17");
                    data18 = Utils.GetXMLTagValue(transactions, "Data18");
                    data19 = Utils.GetXMLTagValue(transactions, "Data19");
                    data20 = Utils.GetXMLTagValue(transactions, "Data20");
                    data21 = Utils.GetXMLTagValue(transactions, "Data21");
                    data22 = Utils.GetXMLTagValue(transactions, "Data22");
                    data23 = Utils.GetXMLTagValue(transactions, "Data23");
                    data24 = Utils.GetXMLTagValue(transactions, "Data24");
                    data25 = Utils.GetXMLTagValue(transactions, "Data25");
                    data26 = Utils.GetXMLTagValue(transactions, "Data26");
                    data27 = Utils.GetXMLTagValue(transactions, "Data27");
                    data28 = Utils.GetXMLTagValue(transactions, "Data28");
                    data29 = Utils.GetXMLTagValue(transactions, "Data29");
                    data30 = Utils.GetXMLTagValue(transactions, "Data30");

                    email = Utils.GetXMLTagValue(transactions, "Email");

                    // The layer id comes from the cache first, then from the database. When found,
                    // the layer guid is dropped and the id stored; otherwise the guid is kept with
                    // a null id.
                    Integer nLayerID = m_PoiLayerGuidID.getAsInteger(code);
                    if (nLayerID == null) {
                        nLayerID = AppConfiguration.DB.getPoiLayerIDByGuid(code);
                    }
                    if (nLayerID != null) {
                        // We don't need the GUID
                        code = null;
                    }

                    AppConfiguration.DB.insertOrUpdatePoiRow(guid, name,
                            code, nLayerID, type, x, y, street, houseNum,
                            city, telephone1, telephone2,
                            fax, custNumber, data1, data2, data3, data4, data5,
                            data6, data7, data8, data9, data10, data11, data12,
                            data13, data14, data15, data16, data17, data18, data19,
                            data20, data21, data22, data23, data24, data25, data26,
                            data27, data28, data29, data30, 0, email);
                    break;
                case 9:
                    guid = Utils.GetXMLTagValue(transactions, "Guid");
                    AppConfiguration.DB.deletePoiRow(guid);

                    break;
                case 10:
                    guid = Utils.GetXMLTagValue(transactions, "Guid");

                    // The private flag is set on the POI row when that row exists; otherwise a
                    // private row is added for parseCatalogItemsToDB to apply. Operation 10 passes
                    // true and operation 11 passes false.
                    if (!AppConfiguration.DB.updatePoiRow(guid, true))
                        AppConfiguration.DB.insertOrUpdatePoisPrivateRow(guid);
                    break;

                case 11:
                    guid = Utils.GetXMLTagValue(transactions, "Guid");


                    if (!AppConfiguration.DB.updatePoiRow(guid, false))
                        AppConfiguration.DB.insertOrUpdatePoisPrivateRow(guid);
                    break;
                case 12:
                    guid = Utils.GetXMLTagValue(transactions, "Guid");
                    String itemGuid = Utils.GetXMLTagValue(transactions, "ItemGuid");
                    String sn = Utils.GetXMLTagValue(transactions, "SN");
                    AppConfiguration.DB.insertOrUpdateSerialNumberRow(guid, itemGuid, sn);
                    break;
                case 13:
                    guid = Utils.GetXMLTagValue(transactions, "Guid");
                    AppConfiguration.DB.deleteSerialNumbersRow(guid);
                    break;
                case 14:
                    guid = Utils.GetXMLTagValue(transactions, "Guid");
                    code = Utils.GetXMLTagValue(transactions, "Code");
                    name = Utils.GetXMLTagValue(transactions, "Name");
                    // Description, AutoActivateFieldId and CategoryGuid are read with
                    // GetXMLTagValueOrNull and passed on as that method returns them. Status is
                    // required, and Flags defaults to 0.
                    description = Utils.GetXMLTagValueOrNull(transactions, "Description");
                    String autoActivateTriggerFieldID = Utils.GetXMLTagValueOrNull(transactions, "AutoActivateFieldId");
                    int status = Integer.parseInt(Utils.GetXMLTagValue(transactions, "Status"));
                    int formFlags = 0;
                    try {
                        formFlags = Integer.parseInt(Utils.GetXMLTagValue(transactions, "Flags"));
                    } catch (NumberFormatException e) {
                    }
                    categoryGuid = Utils.GetXMLTagValueOrNull(transactions, "CategoryGuid");

                    AppConfiguration.DB.insertOrUpdateFormRow(guid, code, name, description, status, formFlags, categoryGuid, autoActivateTriggerFieldID);
                    break;
                case 15:
                    guid = Utils.GetXMLTagValue(transactions, "Guid");
                    AppConfiguration.DB.deleteFormRowAndOutboxRowByFormGuid(guid);
                    break;
                case 16:
                    guid = Utils.GetXMLTagValue(transactions, "Guid");
                    String formGuid = Utils.GetXMLTagValue(transactions, "FormGuid");
                    String referenceFieldID = Utils.GetXMLTagValueOrNull(transactions, "ParentFieldGuid");
                    type = Integer.parseInt(Utils.GetXMLTagValue(transactions, "Type"));
                    Integer subType = null;
                    try {
                        subType = Integer.parseInt(Utils.GetXMLTagValue(transactions, "SubType"));
                    } catch (NumberFormatException e) {
                    }
                    id = Utils.GetXMLTagValueOrNull(transactions, "Id");
                    label = Utils.GetXMLTagValueOrNull(transactions, "Label");
                    inputMask = Utils.GetXMLTagValueOrNull(transactions, "InputMask");

                    // Translate mask characters: '9' -> '#', '?' -> 'A', 'C' -> '?'; a backslash escapes the next character
                    StringBuilder newMask = new StringBuilder();
                    // Worked example: 99-C?\9 becomes ##-?A\9. The backslash itself is copied, and
                    // the character after it is copied unchanged, so the 9 after the backslash
                    // stays a literal 9.
                    if (inputMask != null && inputMask.length() > 0) {
                        boolean lastBackslash = false;
                        for (char inChar : inputMask.toCharArray()) {
                            if (lastBackslash) {
                                newMask.append(inChar);
                                lastBackslash = false;
                            } else {
                                switch (inChar) {
                                    case 'C':
                                        newMask.append('?');
                                        break;
                                    case '9':
                                        newMask.append('#');
                                        break;
                                    case '\\':
                                        newMask.append(inChar);
                                        lastBackslash = true;
                                        break;
                                    case '?':
                                        newMask.append('A');
                                        break;
                                    default:
                                        newMask.append(inChar);
                                        break;
                                }
                            }
                        }
                        inputMask = newMask.toString();
                    }

                    int fieldFlags = 0;
                    try {
                        fieldFlags = Integer.parseInt(Utils.GetXMLTagValue(transactions, "Flags"));
                    } catch (NumberFormatException e) {
                    }

                    hint = Utils.GetXMLTagValueOrNull(transactions, "Hint");
                    initialValueString = Utils.GetXMLTagValueOrNull(transactions, "InitialValueString");
                    Double initialValueNumber = null;
                    try {
                        initialValueNumber = Double.parseDouble(Utils.GetXMLTagValue(transactions, "InitialValueNumber"));
                    } catch (NumberFormatException e) {
                    }
                    try {
                        initialValueDate = Utils.GetXMLTagValueOrNull(transactions, "InitialValueDate");
                    } catch (Exception e) {
                        initialValueDate = null;
                    }

                    String initialValueDateOffset = null;
                    try {
                        initialValueDateOffset = Utils.GetXMLTagValueOrNull(transactions, "InitialValueDateOffset");
                    } catch (Exception e) {
                        initialValueDateOffset = null;
                    }

                    items = Utils.GetXMLTagValueOrNull(transactions, "Items");
                    values = Utils.GetXMLTagValueOrNull(transactions, "Values");
                    String billableValues = Utils.GetXMLTagValueOrNull(transactions, "BillableValues");

                    Double minValueNumber = null, maxValueNumber = null;
                    try {
                        minValueNumber = Double.parseDouble(Utils.GetXMLTagValue(transactions, "MinValueNumber"));
                    } catch (NumberFormatException e) {
                    }
                    try {
                        maxValueNumber = Double.parseDouble(Utils.GetXMLTagValue(transactions, "MaxValueNumber"));
                    } catch (NumberFormatException e) {
                    }

                    String minValueDate = null, maxValueDate = null;
                    try {
                        minValueDate = Utils.GetXMLTagValueOrNull(transactions, "MinValueDate");
                    } catch (Exception e) {
                    }
                    try {
                        maxValueDate = Utils.GetXMLTagValueOrNull(transactions, "MaxValueDate");
                    } catch (Exception e) {
                    }

                    // MinLength and MaxLength start at 0 but become null when the tag is missing
                    // or malformed.
                    Integer minLength = 0, maxLength = 0;
                    try {
                        minLength = Integer.parseInt(Utils.GetXMLTagValue(transactions, "MinLength"));
                    } catch (NumberFormatException e) {
                        minLength = null;
                    }

                    try {
                        maxLength = Integer.parseInt(Utils.GetXMLTagValue(transactions, "MaxLength"));
                    } catch (NumberFormatException e) {
                        maxLength = null;
                    }

                    // Order is required. A missing value throws and stops the batch at this
                    // transaction.
                    int order = Integer.parseInt(Utils.GetXMLTagValue(transactions, "Order"));
                    String validationExpression = Utils.GetXMLTagValueOrNull(transactions, "ValidationExpression");
                    String formDataTableGuid = Utils.GetXMLTagValueOrNull(transactions, "FormDataTableGuid");
                    String myUrl = Utils.GetXMLTagValueOrNull(transactions, "Url");
                    String postParameter = Utils.GetXMLTagValueOrNull(transactions, "PostParameter");
                    String limitToCatalogCategoryGuid = Utils.GetXMLTagValueOrNull(transactions, "LimitToCatalogCategoryGuid");
                    String limitToCatalogCategoryCode = Utils.GetXMLTagValueOrNull(transactions, "LimitToCatalogCategoryCode");
                    String limitToPoiCustomerNumber = Utils.GetXMLTagValueOrNull(transactions, "LimitToPoiCustomerNumber");
                    String visibleExpression = Utils.GetXMLTagValueOrNull(transactions, "VisibleExpression");
                    String readOnlyExpression = Utils.GetXMLTagValueOrNull(transactions, "ReadOnlyExpression");
                    String okExpression = Utils.GetXMLTagValueOrNull(transactions, "OkExpression");
                    String warningExpression = Utils.GetXMLTagValueOrNull(transactions, "WarningExpression");

                    String allowedFileTypes = Utils.GetXMLTagValue(transactions, "FileType");
                    // FileSizeLimit defaults to 1 when it is absent or malformed.
                    int fileSizeLimit = 1;
                    try {
                        fileSizeLimit = Integer.parseInt(Utils.GetXMLTagValue(transactions, "FileSizeLimit"));
                    } catch (NumberFormatException e) {
                    }

                    String autoPostbackFieldID = Utils.GetXMLTagValueOrNull(transactions, "AutoPostbackFieldId");

                    AppConfiguration.DB.insertOrUpdateFormFieldRow(guid, formGuid, referenceFieldID,
                            type, subType, id, label, inputMask, fieldFlags, hint, initialValueString, initialValueNumber, initialValueDate, items, values, billableValues,
                            minValueNumber, maxValueNumber, minValueDate, maxValueDate, minLength, maxLength, order, validationExpression,
                            formDataTableGuid, myUrl, postParameter, limitToCatalogCategoryGuid, limitToCatalogCategoryCode, limitToPoiCustomerNumber,
                            visibleExpression, readOnlyExpression,
                            allowedFileTypes, fileSizeLimit, initialValueDateOffset, okExpression, warningExpression, autoPostbackFieldID);
                    break;
                case 17:
                    guid = Utils.GetXMLTagValue(transactions, "Guid");
                    AppConfiguration.DB.deleteFormFieldRow(guid);
                    break;
                case 18:
                    guid = Utils.GetXMLTagValue(transactions, "Guid");
                    formGuid = Utils.GetXMLTagValue(transactions, "FormGuid");
                    type = Integer.parseInt(Utils.GetXMLTagValue(transactions, "Type"));
                    subType = null;
                    try {
                        subType = Integer.parseInt(Utils.GetXMLTagValue(transactions, "SpecificEntryType"));
                    } catch (NumberFormatException e) {
                    }
                    categoryGuid = null;
                    try {
                        categoryGuid = Utils.GetXMLTagValueOrNull(transactions, "TypeRelatedFilterGuid");
                    }
                    catch (Exception e){}

                    // ObjectType is required. SpecificEntryType and TypeRelatedFilterGuid are
                    // optional and stay null when absent.
                    int linkObjectType = Integer.parseInt(Utils.GetXMLTagValue(transactions, "ObjectType"));
                    String linkObjectGuid = Utils.GetXMLTagValue(transactions, "ObjectGuid");
                    AppConfiguration.DB.insertOrUpdateFormLinkRow(guid, formGuid, type, subType, categoryGuid, linkObjectType, linkObjectGuid);
                    break;
                case 19:
                    guid = Utils.GetXMLTagValue(transactions, "Guid");
                    AppConfiguration.DB.deleteFormLinkRow(guid);
                    break;
                case 20:
                    guid = Utils.GetXMLTagValue(transactions, "Guid");
                    name = Utils.GetXMLTagValue(transactions, "Name");
                    AppConfiguration.DB.insertOrUpdateCatalogItemsActionsRow(guid, name);
                    break;
                case 21:
                    guid = Utils.GetXMLTagValue(transactions, "Guid");
                    AppConfiguration.DB.deleteCatalogItemsActionsRow(guid);
                    break;
                case 22:
                    guid = Utils.GetXMLTagValue(transactions, "Guid");
                    String taskGuid = Utils.GetXMLTagValue(transactions, "TaskGuid");
                    String actionGuid = Utils.GetXMLTagValue(transactions, "CatalogItemActionGuid");
                    String catGuid = Utils.GetXMLTagValue(transactions, "CatalogItemGuid");
                    AppConfiguration.DB.insertOrUpdateTaskCatalogItemsActionsRow(guid, taskGuid, catGuid, actionGuid);
                    break;
                case 23:
                    guid = Utils.GetXMLTagValue(transactions, "Guid");
                    AppConfiguration.DB.deleteTaskCatalogItemsActionsRow(guid);
                    break;
                case 24:
                    guid = Utils.GetXMLTagValue(transactions, "Guid");
                    name = Utils.GetXMLTagValue(transactions, "Name");
                    AppConfiguration.DB.insertOrUpdateFormCategoryRow(guid, name);
                    break;
                case 25:
                    guid = Utils.GetXMLTagValue(transactions, "Guid");
                    AppConfiguration.DB.deleteFormCategoryRow(guid);
                    break;
                case 26: // AddTaskType
                    guid = Utils.GetXMLTagValue(transactions, "Guid");
                    name = Utils.GetXMLTagValue(transactions, "Name");
                    // Importance is required for a task type, while Flags defaults to 0.
                    int importance = Integer.parseInt(Utils.GetXMLTagValue(transactions, "Importance"));
                    int taskTypeFlags = 0;
                    try {
                        taskTypeFlags = Integer.parseInt(Utils.GetXMLTagValue(transactions, "Flags"));
                    } catch (Exception e) {
                    }
                    String taskTypeCode = Utils.GetXMLTagValue(transactions, "Code");
                    AppConfiguration.DB.insertOrUpdateTaskTypesRow(guid, name, importance, taskTypeFlags, taskTypeCode);
                    break;
                case 27:
                    guid = Utils.GetXMLTagValue(transactions, "Guid");
                    AppConfiguration.DB.deleteTaskTypeRow(guid);
                    break;
                case 28: // AddTask
                    // TaskListChanged is set at the start, so it stays true if the task is skipped
                    // because of an outbox entry. It is recomputed below only when a loaded task
                    // matches.
                    AppConfiguration.TaskListChanged = true;
                    SimpleDateFormat dataFormat = new SimpleDateFormat("ddMMyyyyHHmm");
                    guid = Utils.GetXMLTagValue(transactions, "Guid");
                    String taskNum = Utils.GetXMLTagValue(transactions, "TaskNum");
                    logValues.clear();
                    logValues.add(new Pair<String, String>("TransactionID", ""+trnsID));
                    logValues.add(new Pair<String, String>("Operation", ""+operation));
                    logValues.add(new Pair<String, String>("Guid", guid));
                    logValues.add(new Pair<String, String>("TaskNum", taskNum));
                    OTLog.information("ParseTransactions: ID: {TransactionID}, Operation: {Operation}, Guid: {Guid}, TaskNum: {TaskNum}", logValues, null);
                    // A task whose guid is still in the outbox is not overwritten. The transaction
                    // is logged a second time as skipped, and nothing is stored.
                    if (AppConfiguration.DB.isExistsInOutboxTaskWithGuid(guid))
                    {
                        logValues.clear();
                        logValues.add(new Pair<String, String>("TransactionID", ""+trnsID));
                        logValues.add(new Pair<String, String>("Operation", ""+operation));
                        logValues.add(new Pair<String, String>("Guid", guid));
                        logValues.add(new Pair<String, String>("TaskNum", taskNum));
                        OTLog.information("ParseTransactions (!!!SKIP!!!): ID: {TransactionID}, Operation: {Operation}, Guid: {Guid}, TaskNum: {TaskNum}", logValues, null);

                        break;
                    }
                    description = Utils.GetXMLTagValue(transactions, "Description");
                    String resourceGuid = Utils.GetXMLTagValue(transactions, "ResourceGuid");
                    String employeeName = Utils.GetXMLTagValue(transactions, "EmployeeName");
                    // Without an EmployeeName the VehicleName is used, so either kind of resource
                    // supplies the name.
                    if (employeeName.length() == 0)
                        employeeName = Utils.GetXMLTagValue(transactions, "VehicleName");
                    int resourceType = 0;
                    try {
                        resourceType = Integer.parseInt(Utils.GetXMLTagValue(transactions, "ResourceType"));
                    } catch (Exception e) {
                    }
                    // The creation, start, due and external creation dates are epoch milliseconds,
                    // or 0 when empty or not in the twelve-digit pattern.
                    String creationDate = Utils.GetXMLTagValue(transactions, "CreationDate");
                    long creationDateTime = 0;
                    if (creationDate != null)
                        try {
                            creationDateTime = dataFormat.parse(creationDate).getTime();
                        } catch (ParseException e) {
                        }
                    String startDate = Utils.GetXMLTagValue(transactions, "StartDate");
                    long startDateTime = 0;
                    if (startDate != null)
                        try {
                            startDateTime = dataFormat.parse(startDate).getTime();
                        } catch (ParseException e) {
                        }
                    String dueDate = Utils.GetXMLTagValue(transactions, "DueDate");
                    long dueDateTime = 0;
                    if (dueDate != null)
                        try {
                            dueDateTime = dataFormat.parse(dueDate).getTime();
                        } catch (ParseException e) {
                        }
                    status = Integer.parseInt(Utils.GetXMLTagValue(transactions, "Status"));
                    String companyGuid = Utils.GetXMLTagValue(transactions, "CompanyGuid");
                    notes = Utils.GetXMLTagValue(transactions, "Notes");
                    String taskTypeGuid = Utils.GetXMLTagValue(transactions, "TaskTypeGuid");
                    String phone = Utils.GetXMLTagValue(transactions, "Phone1");
                    String mobile = Utils.GetXMLTagValue(transactions, "Phone2");
                    String contactName = Utils.GetXMLTagValue(transactions, "ContactName");
                    items = Utils.GetXMLTagValue(transactions, "TimeWindows");
                    String customerName = Utils.GetXMLTagValue(transactions, "CustomerName");
                    String employeeGuid = Utils.GetXMLTagValue(transactions, "PointOfInterestGuid");
                    email = Utils.GetXMLTagValue(transactions, "Email");
                    double lat = 0;
                    try {
                        lat = Double.parseDouble(Utils.GetXMLTagValue(transactions, "X"));
                    } catch (Exception e) {
                    }
                    double lng = 0;
                    try {
                        lng = Double.parseDouble(Utils.GetXMLTagValue(transactions, "Y"));
                    } catch (Exception e) {
                    }
                    String addr = Utils.GetXMLTagValue(transactions, "Address");
                    int serviceTime = 0;
                    try {
                        serviceTime = Integer.parseInt(Utils.GetXMLTagValue(transactions, "ServiceTime"));
                    } catch (Exception e) {
                    }
                    String taskRouteGuid = Utils.GetXMLTagValue(transactions, "TaskRouteGuid");
                    data1 = Utils.GetXMLTagValue(transactions, "Data1");
                    data2 = Utils.GetXMLTagValue(transactions, "Data2");
                    data3 = Utils.GetXMLTagValue(transactions, "Data3");
                    data4 = Utils.GetXMLTagValue(transactions, "Data4");
                    data5 = Utils.GetXMLTagValue(transactions, "Data5");
                    data6 = Utils.GetXMLTagValue(transactions, "Data6");
                    data7 = Utils.GetXMLTagValue(transactions, "Data7");
                    data8 = Utils.GetXMLTagValue(transactions, "Data8");
                    data9 = Utils.GetXMLTagValue(transactions, "Data9");
                    data10 = Utils.GetXMLTagValue(transactions, "Data10");
                    data11 = Utils.GetXMLTagValue(transactions, "Data11");
                    data12 = Utils.GetXMLTagValue(transactions, "Data12");
                    data13 = Utils.GetXMLTagValue(transactions, "Data13");
                    data14 = Utils.GetXMLTagValue(transactions, "Data14");
                    data15 = Utils.GetXMLTagValue(transactions, "Data15");
                    data16 = Utils.GetXMLTagValue(transactions, "Data16");
                    data17 = Utils.GetXMLTagValue(transactions, "Data17");
                    data18 = Utils.GetXMLTagValue(transactions, "Data18");
                    data19 = Utils.GetXMLTagValue(transactions, "Data19");
                    data20 = Utils.GetXMLTagValue(transactions, "Data20");
                    data21 = Utils.GetXMLTagValue(transactions, "Data21");
                    data22 = Utils.GetXMLTagValue(transactions, "Data22");
                    data23 = Utils.GetXMLTagValue(transactions, "Data23");
                    data24 = Utils.GetXMLTagValue(transactions, "Data24");
                    data25 = Utils.GetXMLTagValue(transactions, "Data25");
                    data26 = Utils.GetXMLTagValue(transactions, "Data26");
                    data27 = Utils.GetXMLTagValue(transactions, "Data27");
                    data28 = Utils.GetXMLTagValue(transactions, "Data28");
                    data29 = Utils.GetXMLTagValue(transactions, "Data29");
                    data30 = Utils.GetXMLTagValue(transactions, "Data30");
                    int orderInRoute = 0;
                    try {
                        orderInRoute = Integer.parseInt(Utils.GetXMLTagValue(transactions, "OrderInRoute"));
                    } catch (Exception e) {
                    }
                    long externalCreationDateTime = 0;
                    String externalCreationDate = Utils.GetXMLTagValue(transactions, "ExternalCreationDate");
                    if (externalCreationDate != null)
                        try {
                            externalCreationDateTime = dataFormat.parse(externalCreationDate).getTime();
                        } catch (ParseException e) {
                        }
                    String additionalInfoXml = Utils.GetXMLTagValue(transactions, "AdditionalInfoXml");
                    String externalFiles = Utils.GetXMLTagValue(transactions, "ExternalFiles");

                    // limit categories to allow adding
                    String limitCatCodes = Utils.GetXMLTagValue(transactions, "LimitCatalogCategoriesSelectionToCodes");
                    String limitCatNum = Utils.GetXMLTagValue(transactions, "LimitCatalogItemsSelectionToCatalogNumbers");
                    String limitCatGuids = Utils.GetXMLTagValue(transactions, "Categories");

                    double capacity1 = 0;
                    try {
                        capacity1 = Double.parseDouble(Utils.GetXMLTagValue(transactions, "Capacity1"));
                    } catch (Exception e) {
                    }

                    double capacity2 = 0;
                    try {
                        capacity2 = Double.parseDouble(Utils.GetXMLTagValue(transactions, "Capacity2"));
                    } catch (Exception e) {
                    }

                    double capacity3 = 0;
                    try {
                        capacity3 = Double.parseDouble(Utils.GetXMLTagValue(transactions, "Capacity3"));
                    } catch (Exception e) {
                    }

                    double capacity4 = 0;
                    try {
                        capacity4 = Double.parseDouble(Utils.GetXMLTagValue(transactions, "Capacity4"));
                    } catch (Exception e) {
                    }

                    double capacity5 = 0;
                    try {
                        capacity5 = Double.parseDouble(Utils.GetXMLTagValue(transactions, "Capacity5"));
                    } catch (Exception e) {
                    }

                    double maximalPoiDistance = 0;
                    try {
                        maximalPoiDistance = Double.parseDouble(Utils.GetXMLTagValue(transactions, "MaximalRadiusForEntriesKM"));
                    } catch (Exception e) {
                    }

                    int taskFlags = 0;
                    try {
                        taskFlags = Integer.parseInt(Utils.GetXMLTagValue(transactions, "Flags"));
                    } catch (Exception e) {
                    }

                    int categoryFlags = 0;
                    try {
                        categoryFlags = Integer.parseInt(Utils.GetXMLTagValue(transactions, "CategoryFlags"));
                    } catch (Exception e) {
                    }

                    int workOrderID = 0;
                    try {
                        workOrderID = Integer.parseInt(Utils.GetXMLTagValue(transactions, "WorkOrderId"));
                    } catch (Exception e) {
                    }

                    int priority = 0;
                    try {
                        priority = Integer.parseInt(Utils.GetXMLTagValue(transactions, "Priority"));
                    } catch (Exception e) {
                    }

                    // Each loaded task whose getGUID equals the incoming TaskNum has its fields
                    // compared, and TaskListChanged becomes true only if they differ. This
                    // assignment replaces the value left by earlier transactions in the batch
                    // rather than adding to it. With several matches, the last one decides.
                    if (AppConfiguration.Tasks != null)
                        for (Task oldTask : AppConfiguration.Tasks)
                            if (oldTask.getGUID().equals(taskNum)) {
                                Task.eTaskStatus taskStatus = Task.eTaskStatus.None;
                                // Unknown status codes map to None here, not to null as in
                                // parseTasksList.
                                switch (status) {
                                    case 1:
                                        taskStatus = Task.eTaskStatus.NewTask;
                                        break;
                                    case 2:
                                        taskStatus = Task.eTaskStatus.SMSSent;
                                        break;
                                    case 4:
                                        taskStatus = Task.eTaskStatus.Acknowledged;
                                        break;
                                    case 8:
                                        taskStatus = Task.eTaskStatus.InProgress;
                                        break;
                                    case 16:
                                        taskStatus = Task.eTaskStatus.Suspended;
                                        break;
                                    case 32:
                                        taskStatus = Task.eTaskStatus.Closed;
                                        break;
                                    case 64:
                                        taskStatus = Task.eTaskStatus.Canceled;
                                        break;
                                    case 128:
                                        taskStatus = Task.eTaskStatus.NotDone;
                                        break;
                                    case 256:
                                        taskStatus = Task.eTaskStatus.EnRoute;
                                        break;
                                    case 512:
                                        taskStatus = Task.eTaskStatus.Loading;
                                        break;
                                    case 1024:
                                        taskStatus = Task.eTaskStatus.Unloading;
                                        break;
                                    case 2048:
                                        taskStatus = Task.eTaskStatus.Draft;
                                        break;
                                    case 4096:
                                        taskStatus = Task.eTaskStatus.Declined;
                                        break;
                                    case 8192:
                                        taskStatus = Task.eTaskStatus.Arrived;
                                        break;
                                    case 131072:
                                        taskStatus = Task.eTaskStatus.Custom2;
                                        break;
                                    case 65536:
                                        taskStatus = Task.eTaskStatus.Custom1;
                                        break;
                                    case 262144:
                                        taskStatus = Task.eTaskStatus.Custom3;
                                        break;
                                    case 524288:
                                        taskStatus = Task.eTaskStatus.Custom4;
                                        break;

                                }

                                AppConfiguration.TaskListChanged = !oldTask.equalsToTask(description, taskNum,
                                        notes,
                                        phone, mobile, contactName,
                                        items,
                                        data1, data2, data3, data4, data5,
                                        data6, data7, data8, data9, data10,
                                        data11, data12, data13, data14, data15,
                                        data16, data17, data18, data19, data20,
                                        data21, data22, data23, data24, data25,
                                        data26, data27, data28, data29, data30,
                                        addr, startDateTime, new PointF((float)lat, (float)lng),
                                        dueDateTime, customerName, employeeGuid, taskStatus,
                                        limitCatCodes,
                                        limitCatNum, guid,
                                        categoryFlags, maximalPoiDistance, taskFlags, orderInRoute,
                                        email, limitCatGuids, workOrderID, "", 0, priority);
                            }
                    // Once true, ShowRefreshMessageInMobile stays true. It turns on for the first
                    // task whose flags have bit 4 clear, for example flags 3, while flags 5 or 12
                    // leave it as it is.
                    if (!AppConfiguration.ShowRefreshMessageInMobile)
                        AppConfiguration.ShowRefreshMessageInMobile = ((taskFlags & 4) == 0);

                    // The row is written whether or not the comparison above found any changes.
                    AppConfiguration.DB.insertOrUpdateTasksRow(guid, description, resourceGuid, employeeName,
                            resourceType, creationDateTime, startDateTime, dueDateTime,
                            status, taskNum, companyGuid, notes, taskTypeGuid, phone,
                            mobile, contactName, customerName, employeeGuid, lat, lng,
                            addr, items, serviceTime, taskRouteGuid, data1, data2, data3,
                            data4, data5, data6, data7, data8, data9, data10, data11, data12,
                            data13, data14, data15, data16, data17, data18, data19, data20,
                            data21, data22, data23, data24, data25, data26, data27, data28,
                            data29, data30, orderInRoute, externalCreationDateTime, additionalInfoXml,
                            externalFiles, limitCatCodes, limitCatNum, limitCatGuids,
                            email, capacity1, capacity2, capacity3, capacity4, capacity5,
                            categoryFlags, maximalPoiDistance, taskFlags, workOrderID, priority);
                    break;
                case 29:

                    AppConfiguration.TaskListChanged = true;
                    guid = Utils.GetXMLTagValue(transactions, "Guid");
                    // The task number and flags are read before the row is deleted, because both
                    // come from that row.
                    String oldTaskNum = AppConfiguration.DB.getTaskNumber(guid);
                    Integer taskFlagsForDel = AppConfiguration.DB.getTaskFlags(guid);
                    logValues.clear();
                    logValues.add(new Pair<String, String>("TransactionID", ""+trnsID));
                    logValues.add(new Pair<String, String>("Operation", ""+operation));
                    logValues.add(new Pair<String, String>("Guid", guid));
                    logValues.add(new Pair<String, String>("TaskNum", oldTaskNum));
                    OTLog.information("ParseTransactions: ID: {TransactionID}, Operation: {Operation}, Guid: {Guid}, TaskNum: {TaskNum}", logValues, null);

                    // With the flags known, the list counts as changed only if bit 4 is clear:
                    // flags 4 give false and flags 1 give true. Unknown flags keep the value true.
                    if(taskFlagsForDel != null){
                        AppConfiguration.TaskListChanged = !((taskFlagsForDel & 4) != 0);
                    }

                    AppConfiguration.DB.deleteTaskRow(guid);

                    // Files linked to the task's outbox item are removed as well. An id of -1 from
                    // getOutboxItemID skips the removal.
                    long outboxID = AppConfiguration.DB.getOutboxItemID(oldTaskNum);
                    if (outboxID != -1)
                        AppConfiguration.DB.deleteFilesRowByOutboxID(outboxID);
                    break;

                case 30:

                    guid = Utils.GetXMLTagValue(transactions, "Guid");
                    formDataTableGuid = Utils.GetXMLTagValue(transactions, "FormDataTableGuid");
                    // IsHeader must be numeric, and only 1 marks a header row.
                    boolean IsHeader = Integer.parseInt(Utils.GetXMLTagValue(transactions, "IsHeader")) == 1;
                    String key = Utils.GetXMLTagValue(transactions, "Key");
                    String c1 = Utils.GetXMLTagValue(transactions, "Column1");
                    String c2 = Utils.GetXMLTagValue(transactions, "Column2");
                    String c3 = Utils.GetXMLTagValue(transactions, "Column3");
                    String c4 = Utils.GetXMLTagValue(transactions, "Column4");
                    String c5 = Utils.GetXMLTagValue(transactions, "Column5");
                    String c6 = Utils.GetXMLTagValue(transactions, "Column6");
                    String c7 = Utils.GetXMLTagValue(transactions, "Column7");
                    String c8 = Utils.GetXMLTagValue(transactions, "Column8");
                    String c9 = Utils.GetXMLTagValue(transactions, "Column9");
                    String c10 = Utils.GetXMLTagValue(transactions, "Column10");
                    String c11 = Utils.GetXMLTagValue(transactions, "Column11");
                    String c12 = Utils.GetXMLTagValue(transactions, "Column12");
                    String c13 = Utils.GetXMLTagValue(transactions, "Column13");
                    String c14 = Utils.GetXMLTagValue(transactions, "Column14");
                    String c15 = Utils.GetXMLTagValue(transactions, "Column15");
                    String c16 = Utils.GetXMLTagValue(transactions, "Column16");
                    String c17 = Utils.GetXMLTagValue(transactions, "Column17");
                    String c18 = Utils.GetXMLTagValue(transactions, "Column18");
                    String c19 = Utils.GetXMLTagValue(transactions, "Column19");
                    String c20 = Utils.GetXMLTagValue(transactions, "Column20");

                    AppConfiguration.DB.insertOrUpdateFormDataTableRow(guid, formDataTableGuid, IsHeader, key,
                            c1, c2, c3, c4, c5, c6, c7, c8, c9, c10,
                            c11, c12, c13, c14, c15, c16, c17, c18, c19, c20);
                    break;

                case 31:

                    guid = Utils.GetXMLTagValue(transactions, "Guid");
                    AppConfiguration.DB.deleteFormDataTableRow(guid);
                    break;
                case 32:

                    // This operation reads the row guid from an upper-case GUID tag. The
                    // quantities, EntryType and Flags are all required, and any one of them
                    // missing throws.
                    guid = Utils.GetXMLTagValue(transactions, "GUID");
                    taskGuid = Utils.GetXMLTagValue(transactions, "TaskGuid");
                    String itemGuid2 = Utils.GetXMLTagValue(transactions, "CatalogItemGuid");

                    int entryType = Integer.parseInt(Utils.GetXMLTagValue(transactions, "EntryType"));
                    String sSerialNumber = Utils.GetXMLTagValue(transactions, "SerialNumber");
                    double dDefaultQuantity = Double.parseDouble(Utils.GetXMLTagValue(transactions, "DefaultQuantity"));
                    double sMinQuantity = Double.parseDouble(Utils.GetXMLTagValue(transactions, "MinQuantity"));
                    double sMaxQuantity = Double.parseDouble(Utils.GetXMLTagValue(transactions, "MaxQuantity"));

                    data1 = Utils.GetXMLTagValue(transactions, "Data1");
                    data2 = Utils.GetXMLTagValue(transactions, "Data2");
                    data3 = Utils.GetXMLTagValue(transactions, "Data3");
                    data4 = Utils.GetXMLTagValue(transactions, "Data4");
                    data5 = Utils.GetXMLTagValue(transactions, "Data5");

                    taskFlags = Integer.parseInt(Utils.GetXMLTagValue(transactions, "Flags"));

                    AppConfiguration.DB.insertOrUpdateTaskItemRow(guid, taskGuid, itemGuid2, entryType, sSerialNumber, dDefaultQuantity, sMaxQuantity, sMinQuantity, data1, data2, data3, data4, data5, taskFlags);
                    break;

                case 33:

                    guid = Utils.GetXMLTagValue(transactions, "Guid");

                    AppConfiguration.DB.deleteTaskItemRow(guid);
                    break;
                case 34: // AddWorkOrder

                    SimpleDateFormat dF = new SimpleDateFormat("ddMMyyyyHHmm");
                    guid = Utils.GetXMLTagValue(transactions, "Guid");
                    // WorkOrderId and Status are required. WorkOrderNumber defaults to 0, and so
                    // do both dates.
                    int WoId = Integer.parseInt(Utils.GetXMLTagValue(transactions, "WorkOrderId"));
                    description = Utils.GetXMLTagValue(transactions, "Description");
                    int WONumbr = 0;
                    try {
                        WONumbr = Integer.parseInt(Utils.GetXMLTagValue(transactions, "WorkOrderNumber"));
                    } catch (Exception e) {
                    }
                    String WOEmployeeName = Utils.GetXMLTagValue(transactions, "EmployeeName");
                    String WOcustomerName = Utils.GetXMLTagValue(transactions, "CustomerName");
                    String WOtypeGuid = Utils.GetXMLTagValue(transactions, "WorkOrderTypeGuid");
                    String WONotes = Utils.GetXMLTagValue(transactions, "Notes");

                    String WODueDate = Utils.GetXMLTagValue(transactions, "DueDate");
                    long WODueDateTime = 0;
                    if (WODueDate != null)
                        try {
                            WODueDateTime = dF.parse(WODueDate).getTime();
                        } catch (ParseException e) {
                        }
                    String WOStartDate = Utils.GetXMLTagValue(transactions, "StartDate");
                    long WOStartDateTime = 0;
                    if (WOStartDate != null)
                        try {
                            WOStartDateTime = dF.parse(WOStartDate).getTime();
                        } catch (ParseException e) {
                        }

                    int WOstatus = Integer.parseInt(Utils.GetXMLTagValue(transactions, "Status"));
                    String WOAddress = Utils.GetXMLTagValue(transactions, "Address");

                    data1 = Utils.GetXMLTagValue(transactions, "Data1");
                    data2 = Utils.GetXMLTagValue(transactions, "Data2");
                    data3 = Utils.GetXMLTagValue(transactions, "Data3");
                    data4 = Utils.GetXMLTagValue(transactions, "Data4");
                    data5 = Utils.GetXMLTagValue(transactions, "Data5");
                    data6 = Utils.GetXMLTagValue(transactions, "Data6");
                    data7 = Utils.GetXMLTagValue(transactions, "Data7");
                    data8 = Utils.GetXMLTagValue(transactions, "Data8");
                    data9 = Utils.GetXMLTagValue(transactions, "Data9");
                    data10 = Utils.GetXMLTagValue(transactions, "Data10");
                    data11 = Utils.GetXMLTagValue(transactions, "Data11");
                    data12 = Utils.GetXMLTagValue(transactions, "Data12");
                    data13 = Utils.GetXMLTagValue(transactions, "Data13");
                    data14 = Utils.GetXMLTagValue(transactions, "Data14");
                    data15 = Utils.GetXMLTagValue(transactions, "Data15");
                    data16 = Utils.GetXMLTagValue(transactions, "Data16");
                    data17 = Utils.GetXMLTagValue(transactions, "Data17");
                    data18 = Utils.GetXMLTagValue(transactions, "Data18");
                    data19 = Utils.GetXMLTagValue(transactions, "Data19");
                    data20 = Utils.GetXMLTagValue(transactions, "Data20");


                    AppConfiguration.DB.insertOrUpdateWorkOrderRow(WoId, guid, description, WONumbr, WOEmployeeName, WOcustomerName, WOtypeGuid, WONotes
                            , WODueDateTime, WOStartDateTime, WOstatus, WOAddress, data1, data2, data3, data4, data5, data6, data7, data8, data9, data10,
                            data11, data12, data13, data14, data15, data16, data17, data18, data19, data20);

                    break;
                case 35: // DeleteWorkOrder

                    guid = Utils.GetXMLTagValue(transactions, "Guid");

                    AppConfiguration.DB.deleteWorkOrderRow(guid);

                    break;
                case 36: // AddWorkOrderType

                    guid = Utils.GetXMLTagValue(transactions, "Guid");
                    description = Utils.GetXMLTagValue(transactions, "Name");
                    String WOType = Utils.GetXMLTagValue(transactions, "Code");

                    AppConfiguration.DB.insertOrUpdateWorkOrderTypeRow(guid, description, WOType);


                    break;
                case 37: // DeleteWorkOrderType

                    guid = Utils.GetXMLTagValue(transactions, "Guid");

                    AppConfiguration.DB.deleteWorkOrderTypeRow(guid);

                    break;

                case 38:
                    // BidListChanged is set for every bid insert or update, without comparing old
                    // and new values.
                    AppConfiguration.BidListChanged = true;
                    final SimpleDateFormat bidFormat = new SimpleDateFormat("ddMMyyyyHHmm");
                    final String BidGuid = Utils.GetXMLTagValue(transactions, "Guid");
                    final Integer BidId = Integer.parseInt(Utils.GetXMLTagValue(transactions, "Id"));
                    String BidDescription = Utils.GetXMLTagValue(transactions, "Description");

                    String BidExpDate = Utils.GetXMLTagValue(transactions, "ExpirationDate");
                    long BidExpDateTime = 0;
                    if (BidExpDate != null)
                        try {
                            BidExpDateTime = bidFormat.parse(BidExpDate).getTime();
                        } catch (ParseException e) {
                        }
                    String BidNotes = Utils.GetXMLTagValue(transactions, "Notes");
                    int BidStatus = Integer.parseInt(Utils.GetXMLTagValue(transactions, "Status"));
                    int BidType = Integer.parseInt(Utils.GetXMLTagValue(transactions, "Type"));

                    int BidFlags = 0;
                    // the bid's own data fields come before the embedded <Task>
                    String bidHeader;
                    // Only the text before the embedded Task is searched for bid data, because the
                    // task has Data tags with the same names. With no Task element, the whole
                    // transaction is searched.
                    if (transactions.contains("<Task>")) {
                        bidHeader = transactions.substring(0, transactions.indexOf("<Task>"));
                    } else {
                        bidHeader = transactions;
                    }
                    String bidData1 = Utils.GetXMLTagValue(bidHeader, "Data1");
                    String bidData2 = Utils.GetXMLTagValue(bidHeader, "Data2");
                    String bidData3 = Utils.GetXMLTagValue(bidHeader, "Data3");
                    String bidData4 = Utils.GetXMLTagValue(bidHeader, "Data4");
                    String bidData5 = Utils.GetXMLTagValue(bidHeader, "Data5");
                    String bidData6 = Utils.GetXMLTagValue(bidHeader, "Data6");
                    String bidData7 = Utils.GetXMLTagValue(bidHeader, "Data7");
                    String bidData8 = Utils.GetXMLTagValue(bidHeader, "Data8");
                    String bidData9 = Utils.GetXMLTagValue(bidHeader, "Data9");
                    String bidData10 = Utils.GetXMLTagValue(bidHeader, "Data10");

                    String BidTaskNumber;
                    String taskName;
                    String taskXml;
                    // A WorkOrder element, when present, supplies the name, number and data fields
                    // instead of the Task. Its WorkOrderNumber is kept as text.
                    if (transactions.indexOf("<WorkOrder>") != -1) {
                        taskXml = Utils.GetXMLTagValue(transactions, "WorkOrder");
                        taskName = Utils.GetXMLTagValue(taskXml, "Description");
                        BidTaskNumber = Utils.GetXMLTagValue(taskXml, "WorkOrderNumber");
                    } else {
                        taskXml = Utils.GetXMLTagValue(transactions, "Task");
                        taskName = Utils.GetXMLTagValue(taskXml, "Description");
                        BidTaskNumber = Utils.GetXMLTagValue(taskXml, "TaskNum");
                    }
                    data1 = Utils.GetXMLTagValue(taskXml, "Data1");
                    data2 = Utils.GetXMLTagValue(taskXml, "Data2");
                    data3 = Utils.GetXMLTagValue(taskXml, "Data3");
                    data4 = Utils.GetXMLTagValue(taskXml, "Data4");
                    data5 = Utils.GetXMLTagValue(taskXml, "Data5");
                    data6 = Utils.GetXMLTagValue(taskXml, "Data6");
                    data7 = Utils.GetXMLTagValue(taskXml, "Data7");
                    data8 = Utils.GetXMLTagValue(taskXml, "Data8");
                    data9 = Utils.GetXMLTagValue(taskXml, "Data9");
                    data10 = Utils.GetXMLTagValue(taskXml, "Data10");
                    data11 = Utils.GetXMLTagValue(taskXml, "Data11");
                    data12 = Utils.GetXMLTagValue(taskXml, "Data12");
                    data13 = Utils.GetXMLTagValue(taskXml, "Data13");
                    data14 = Utils.GetXMLTagValue(taskXml, "Data14");
                    data15 = Utils.GetXMLTagValue(taskXml, "Data15");
                    data16 = Utils.GetXMLTagValue(taskXml, "Data16");
                    data17 = Utils.GetXMLTagValue(taskXml, "Data17");
                    data18 = Utils.GetXMLTagValue(taskXml, "Data18");
                    data19 = Utils.GetXMLTagValue(taskXml, "Data19");
                    data20 = Utils.GetXMLTagValue(taskXml, "Data20");
                    data21 = Utils.GetXMLTagValue(taskXml, "Data21");
                    data22 = Utils.GetXMLTagValue(taskXml, "Data22");
                    data23 = Utils.GetXMLTagValue(taskXml, "Data23");
                    data24 = Utils.GetXMLTagValue(taskXml, "Data24");
                    data25 = Utils.GetXMLTagValue(taskXml, "Data25");
                    data26 = Utils.GetXMLTagValue(taskXml, "Data26");
                    data27 = Utils.GetXMLTagValue(taskXml, "Data27");
                    data28 = Utils.GetXMLTagValue(taskXml, "Data28");
                    data29 = Utils.GetXMLTagValue(taskXml, "Data29");
                    data30 = Utils.GetXMLTagValue(taskXml, "Data30");


                    //resources
                    String resources = Utils.GetXMLTagValue(transactions, "Resources");
                    // Existence is checked before insertOrUpdateBidRow, because after the insert
                    // the bid would always exist. Only a bid new to the database triggers the
                    // received report.
                    final boolean extraComandNeeded = !AppConfiguration.DB.isBidExistsWithGuid(BidGuid);
                    if (resources.indexOf("<BidResource>") != -1) {
                        // Only the first BidResource is read, and both LastEntryType and Flags
                        // must parse inside the try. If either fails, the exception is swallowed,
                        // BidStatus stays as sent and BidFlags stays 0. An accepted bid with
                        // IsWinner true becomes -2 unless its status is 64, and a rejected bid
                        // becomes 32.
                        try {
                            String resource = Utils.GetXMLTagValue(resources, "BidResource");
                            int BidLastStatus = Integer.parseInt(Utils.GetXMLTagValue(resource, "LastEntryType"));
                            BidFlags = Integer.parseInt(Utils.GetXMLTagValue(resource, "Flags"));
                            if (BidLastStatus == ServerUpdater.eEntryType.AcceptBid.getNumericType() && BidStatus != 64) {
                                boolean isWinner = Boolean.parseBoolean(Utils.GetXMLTagValue(resource, "IsWinner"));
                                if (isWinner)
                                    BidStatus = -2;
                            } else if (BidLastStatus == ServerUpdater.eEntryType.RejectBid.getNumericType()) {
                                BidStatus = 32;
                            }
                        } catch (Exception e) {
                        }
                    } else
                        BidFlags = 0;
                    if (extraComandNeeded)
                        new Thread() {
                            @Override
                            public void run() {
                                ServerUpdater.SendReport(ServerUpdater.eEntryType.BidReceivedByApp,
                                        String.format("<BidGuid>%s</BidGuid>", BidGuid), 0, true, false, true);
                            }
                        }.start();

                    // A bid still Pending in memory that arrives with status 2 is stored as -1
                    // instead.
                    if (AppConfiguration.Bids != null) {
                        for (Bid bid : AppConfiguration.Bids)
                            if (bid.getGuid().equals(BidGuid) && bid.getStatus() == Bid.eBidStatus.Pending && BidStatus == 2)
                                BidStatus = -1;
                    }
                    AppConfiguration.DB.insertOrUpdateBidRow(BidId, BidGuid, BidDescription, BidExpDateTime, BidNotes,
                            BidStatus, BidType, bidData1, bidData2, bidData3, bidData4,
                            bidData5, bidData6, bidData7, bidData8, bidData9, bidData10,
                            taskName, BidTaskNumber, data1, data2, data3, data4,
                            data5, data6, data7, data8, data9, data10,
                            data11, data12, data13, data14, data15, data16, data17, data18, data19, data20,
                            data21, data22, data23, data24, data25, data26, data27, data28, data29, data30, BidFlags);

                    break;
                case 39: // delete BID

                    AppConfiguration.BidListChanged = true;
                    guid = Utils.GetXMLTagValue(transactions, "Guid");

                    AppConfiguration.DB.deleteBidRow(guid);

                    break;

                case 0xFF:
                    guid = Utils.GetXMLTagValue(transactions, "Guid");
                    // The outbox row is marked as acknowledged first. File removal then depends on
                    // the item's entry type and the permission check, and it is skipped when no
                    // outbox item is found for the guid.
                    AppConfiguration.DB.updateOutboxRowToServerAck(guid);
                    OutboxItem relOutboxItem = AppConfiguration.DB.getOutboxItem(guid);
                    // form-fill reports keep their files while permission 65536 is set
                    if (relOutboxItem != null
                            && (relOutboxItem.getEntryType() != ServerUpdater.eEntryType.TaskFormFill
                                    || !AppConfiguration.CheckPermission3(65536))) {
                        AppConfiguration.DB.deleteFilesRowByOutboxID(relOutboxItem.getID());
                    }
                    break;

                case 254: // delete tasks not assigned to this device
                    // TaskListChanged reflects whether any row was deleted, overriding the value
                    // left by earlier transactions.
                    AppConfiguration.TaskListChanged = AppConfiguration.DB.deleteTasksWithResourceGuidDeferentThanMine() > 0;
                    break;
            } // switch (operation)

            // move past the end of the current Transaction
            parsedIndex = in.indexOf("</Transaction>", parsedIndex) + "</Transaction>".length();
        }	// while in.indexOf("<Transaction>")

    }//parseCatalogItems

	/**
	 * Post-processes the database after transaction batches: catalog items and category parents
	 * first, then the private catalog table, then POIs and the private POI table. Each stage ends
	 * by refreshing its HasPrivate flag from the database. The guid-to-id caches are cleared at
	 * the end, while the id-to-name caches stay for name lookups.
	 */
	public static void parseCatalogItemsToDB() throws IllegalStateException
	{
		AppConfiguration.DB.updateCatalogItems();
		AppConfiguration.DB.updateCatalogCategoriesParentID();
		
		AppConfiguration.DB.updateCatalogItemsPrivate();
		AppConfiguration.DB.deleteCatalogItemPrivateTable();
		AppConfiguration.DB.updateCatalogCategoryHasPrivateCatalogField();
		AppConfiguration.HasPrivateCatalog = AppConfiguration.DB.hasPrivateCatalog();
	
		// POIs are updated from the layer cache only when it holds entries, so the cache must
		// still be filled at this point.
		if (m_PoiLayerGuidID.size() > 0)
			AppConfiguration.DB.updatePois(m_PoiLayerGuidID);
		
		AppConfiguration.DB.updatePoiPrivate();
		AppConfiguration.DB.deletePoisPrivateTable();
		AppConfiguration.DB.updatePoiLayerHasPrivatePoisField();
		AppConfiguration.HasPrivatePois = AppConfiguration.DB.hasPrivatePois();
			
		m_CatalogCategoriesGuidID.clear();	
		m_PoiLayerGuidID.clear();
	}
	
	/**
	 * Keys are stored as decimal strings, so the int id is converted to one.
	 * ContentValues.getAsString returns null for an id that was never cached.
	 */
	public static String getCatalogCategoryNameByID(int categoryID)
	{
		return m_CatalogCategoriesIDName.getAsString(categoryID+"");
	}
	
	public static void addCatalogCategoryNameByID(CatalogCategory catalogCategory)
	{
		m_CatalogCategoriesIDName.put(catalogCategory.getID()+"", catalogCategory.getName());
	}
	
	public static void addCatalogCategoryIDByGuid(CatalogCategory catalogCategory)
	{
		m_CatalogCategoriesGuidID.put(catalogCategory.getGUID(), catalogCategory.getID());
	}
	
	/**
	 * Clears both category caches and leaves the layer caches alone.
	 */
	public static void clearCatalogCategoriesGuidIDName()
	{
		m_CatalogCategoriesGuidID.clear();
		m_CatalogCategoriesIDName.clear();
	}
	
	/**
	 * Same string-key scheme as categories; an id not cached gives null.
	 */
	public static String getPoiLayerNameByID(int id)
	{
		return m_PoiLayerIDName.getAsString(id+"");
	}
	
	public static void addPoiLayerNameByID(PoiLayer poiLayer)
	{
		m_PoiLayerIDName.put(poiLayer.getID()+"", poiLayer.getName());
	}
	
	public static void addPoiLayerIDByGuid(PoiLayer poiLayer)
	{
		m_PoiLayerGuidID.put(poiLayer.getGUID(), poiLayer.getID());
	}
	
	public static ArrayList<Task> getTasksList() 
	{
		if (isClosedAndNotDoneTasksList)
			return m_ClosedAndNotDoneTasksList;
		else
			return m_TasksList;
	}
	
	/**
	 * Rebuilds m_TasksList from copies: each source task is passed through the Task constructor
	 * via its getters. The list holds new Task objects, while values such as the info-item and
	 * external-file lists are passed on as the getters return them. Passing m_TasksList itself
	 * empties it, because it is cleared before the loop.
	 */
	public static void setTasksList(ArrayList<Task> tList)
	{
		m_TasksList.clear();
		for (Task t : tList)
		{
			// The getters follow the same positional order as the call in parseTasksList.
			// getCategories, getTaskTypeFlags, getWorkOrderId, getWorkOrderDescription and
			// getWorkOrderNum fill the positions where parseTasksList passes empty strings and
			// zeros.
			Task task = new Task(t.getName(), t.getGUID(), t.getEmployeeName(), t.getCategoryName(), t.getNotes(), 
					 t.getCoordinationPhone(), t.getCoordinationPhone2(), t.getContactName(), t.getTimeWindows(), 
					 t.getData1(), t.getData2(), t.getData3(),
					 t.getData4(),  t.getData5(),  t.getData6(), t.getData7(), t.getData8(), t.getData9(), t.getData10(),
					 t.getData11(),  t.getData12(),  t.getData13(),  t.getData14(),  t.getData15(),  t.getData16(), t.getData17(), t.getData18(),
					 t.getData19(),  t.getData20(),  t.getData21(),  t.getData22(),  t.getData23(),  t.getData24(), t.getData25(), t.getData26(),
					 t.getData27(),  t.getData28(),  t.getData29(),  t.getData30(),  t.getAddress(), t.getStartDateFromEpoch(), t.getLocation(),
					 t.getDueDateFromEpoch(), t.getCustomerName(), t.getCustomerPoiGuid(), t.getStatus(), t.getVecAdditionalInfoXML(),
					 t.getVecExternalFiles(), t.isLimitCatalog(), t.getCategoryCode(), t.getCategoryGuid(), t.getLimitCatalogCategoriesSelectionToCodes(),
					 t.getLimitCatalogItemsSelectionToCatalogNumbers(), t.getCategoryImportance(), t.getTaskGuid(), t.getCategoryFlags(),
					 t.getMaximalRadiusForEntriesKM(), t.getFlags(), t.getOrderInRoute(), t.getEmail(), t.getCategories(), t.getTaskTypeFlags(), 
					 t.getWorkOrderId(), t.getWorkOrderDescription(), t.getWorkOrderNum(), t.getPriority());
			
			m_TasksList.add(task);
		}
	}
	
	/**
	 * These getters return the live static lists, not copies. A caller's changes affect every
	 * other reader, and the next parse clears the list in place.
	 */
	public static ArrayList<TaskTemplate> getTemplatesList() 
	{
		return m_TemplatesList;
	}
	
	public static ArrayList<ArrayList<AttendanceReportPair>> getAttendanceReports() 
	{
		return m_AttendanceReports;
	}
	
	public static void clearCustomerVisits()
	{
		m_CustomerVisitsList.clear();
	}
	
	public static ArrayList<CustomerVisit> getCustomerVisits() 
	{
		return m_CustomerVisitsList;
	}
	
	public static ArrayList<OrderHistory> getOrdersHistory()
	{
		return m_OrdersHistory;
	}
	
	/**
	 * Index 0 is the first day of the month. The slot is null for a day without pairs, and an
	 * index at or beyond DaysInMonth throws IndexOutOfBoundsException.
	 */
	public static ArrayList<AttendanceReportPair> getAttendanceReports(int empListIndex) 
	{
		return m_AttendanceReports.get(empListIndex);
	}
	
	public static ArrayList<NameGuid> getEmpList() 
	{
		return m_EmpList;
	}
	
	public static ArrayList<NameGuid> getAddTaskTypesList() 
	{
		return m_AddTaskTypesList;
	}
	
	public static ArrayList<NameGuid> getAddTaskCustomersList() 
	{
		return m_AddTaskCustomersList;
	}
	
	public static void clearAddTaskCustomersList() 
	{
		m_AddTaskCustomersList.clear();
	}
	
	public static ArrayList<MobileDevice> getMDList() 
	{
		// The list is sorted in place on every call, by AppConfiguration.MDSortType. ABC compares
		// display texts ignoring case, and Time puts the largest last-position value first. Any
		// other sort type returns 0, and because Collections.sort is stable the current order is
		// then kept.
		Collections.sort(m_MDList, new java.util.Comparator<MobileDevice>() {
		    public int compare(MobileDevice c1, MobileDevice c2) {
		    	switch (AppConfiguration.MDSortType)
		        {
			        case ABC:
						return c1.getDisplayText().compareToIgnoreCase(c2.getDisplayText()); 
					case Time:
						return c2.getLastPositionTimeStampFromEpoch().compareTo(c1.getLastPositionTimeStampFromEpoch());
		        }
		    	
		    	return 0;
		    }
		});
		
		return m_MDList;
	}
	
	public static ArrayList<Provider> getProvidersList()
	{
		return m_Providers;
	}
	
	/**
	 * Removes only the first task with this GUID, always from m_TasksList whatever
	 * isClosedAndNotDoneTasksList says. A GUID that is not found changes nothing.
	 */
	public static void removeTaskFromTasksList(String taskGUID)
	{
		int i=0;
		boolean reachedToTask=false;
		
		while(!reachedToTask && i<m_TasksList.size())
		{
			if (m_TasksList.get(i).getGUID().equals(taskGUID))
			{
				m_TasksList.remove(i);
				reachedToTask=true;
			}
			else
				i++;
		}
	}
	
	public static ArrayList<POI> getPOIList() 
	{
		// Sorted in place on each call: by ascending distance or by name ignoring case. Any other
		// sort type keeps the current order.
		Collections.sort(m_POIList, new java.util.Comparator<POI>() {
		    public int compare(POI poi1, POI poi2) {
		    	
		    	switch (AppConfiguration.POIsSortType)
		        {
			        case Distance:
						if (poi1.getDistance() < poi2.getDistance())
							return -1;
						else if (poi1.getDistance() > poi2.getDistance())
							return 1;
						return 0;
					case Name:
						return poi1.getName().compareToIgnoreCase(poi2.getName());	   
		        }
		    	
		    	return 0;
		    }
		});
		
		return m_POIList;
	}
	
	public static void clearCatalogCategoriesItems()
	{
		m_CatalogCategoriesItems.clear();
	}
	
	public static ArrayList<ICatalogCategoryItem> getCatalogCategoriesItems()
	{
		return m_CatalogCategoriesItems;
	}
	
	/**
	 * Categories under parentID come first, followed by items. Both arrays are shallow-copied with
	 * clone, so later changes to the lists the database returned do not reach this one. Returns
	 * the combined count.
	 */
	public static int setCatalogCategoriesItems(int parentID, boolean senderWOExlude, String workOrderGuid, String mobileDeviceGuid)
	{
		m_CatalogCategoriesItems = (ArrayList<ICatalogCategoryItem>)AppConfiguration.DB.getCatalogCategoryAsArray(parentID, senderWOExlude, workOrderGuid, mobileDeviceGuid).clone();
		m_CatalogCategoriesItems.addAll((ArrayList<ICatalogCategoryItem>)AppConfiguration.DB.getCatalogItemsAsArray(parentID, senderWOExlude, workOrderGuid, mobileDeviceGuid).clone());
		 
		return m_CatalogCategoriesItems.size();
	}
	
	/**
	 * With parentID -1 only the items matching the query are listed, without categories. Otherwise
	 * the categories under parentID are followed by the matching items. Unlike the overload above,
	 * this one returns nothing.
	 */
	public static void setCatalogCategoriesItems(int parentID, String query, boolean senderWOExlude, String workOrderGuid, String mobileDeviceGuid)
	{
		if (parentID != -1)
		{
			m_CatalogCategoriesItems = (ArrayList<ICatalogCategoryItem>)AppConfiguration.DB.getCatalogCategoryAsArray(parentID, senderWOExlude, workOrderGuid, mobileDeviceGuid).clone();
			m_CatalogCategoriesItems.addAll((ArrayList<ICatalogCategoryItem>)
					AppConfiguration.DB.getCatalogItemsAsArray(parentID, query, senderWOExlude, workOrderGuid, mobileDeviceGuid).clone());
		}
		else
		{
			m_CatalogCategoriesItems = (ArrayList<ICatalogCategoryItem>)
					AppConfiguration.DB.getCatalogItemsAsArray(parentID, query, senderWOExlude, workOrderGuid, mobileDeviceGuid).clone();
		}
	}
	
	/**
	 * Stores a shallow copy, so later additions or removals in the caller's list stay out of this
	 * one, though the items themselves are shared.
	 */
	public static void setCatalogCategoriesItems(ArrayList<ICatalogCategoryItem> catalogItems)
	{
		m_CatalogCategoriesItems = (ArrayList<ICatalogCategoryItem>)catalogItems.clone();
	}
	
	public static void addCatalogCategoriesItems(ArrayList<ICatalogCategoryItem> catalogItems)
	{
		m_CatalogCategoriesItems.addAll((ArrayList<ICatalogCategoryItem>)catalogItems.clone());
	}
	
	/**
	 * Stores a shallow copy of the caller's POIs; getPOIList sorts this copy in place.
	 */
	public static void setPoisList(ArrayList<POI> pois)
	{
		m_POIList = (ArrayList<POI>)pois.clone();
	}
	
	/**
	 * Fills the four caches from the database: the categories returned for parent -1 without
	 * exclusions, and the layers of the POI, Customer and DistributionCenter types. Existing
	 * entries are overwritten by key, not cleared first.
	 */
	public static void initCatalogCategoriesIDNameAndGuidID()
	{
		for (ICatalogCategoryItem cuc : AppConfiguration.DB.getCatalogCategoryAsArray(-1, false, "", ""))
		{
			// The cast relies on getCatalogCategoryAsArray returning only CatalogCategory objects;
			// any other ICatalogCategoryItem would throw ClassCastException.
			CatalogCategory catalogCategory = (CatalogCategory)cuc;
			addCatalogCategoryNameByID(catalogCategory);
			addCatalogCategoryIDByGuid(catalogCategory);
		}
		
		ArrayList<POI.PoiType> poiTypes = new ArrayList<POI.PoiType>();
		poiTypes.add(POI.PoiType.POI);
		poiTypes.add(POI.PoiType.Customer);
		poiTypes.add(POI.PoiType.DistributionCenter);
		ArrayList<PoiLayer> poiLayers = AppConfiguration.DB.getPoiLayersAsArray(false, poiTypes, "");
		for (PoiLayer pl : poiLayers)
		{
			addPoiLayerNameByID(pl);
			addPoiLayerIDByGuid(pl);
		}
	}
	
	/**
	 * Reads the first Provider element and saves the name, URLs, SMS number and logo to the
	 * MyPrefsFile preferences. The same values, plus the register URL, contact and demo details,
	 * are copied into AppConfiguration.CurrentProvider, and LastUseURL is reset to URL in both
	 * places.
	 */
	public static void parseProvider(String response)
	{
		if (response.indexOf("<Provider>", 0) != -1)
		{
			String myResponse = Utils.GetXMLTagValue(response, "Provider", 0);
			Provider provider = new Provider();
			provider.Name = Utils.GetXMLTagValue(myResponse, "Name");
			provider.SendSMSNumber = Utils.GetXMLTagValue(myResponse, "SendSMSNumber");
			provider.URL = Utils.GetXMLTagValue(myResponse, "URL");
			provider.URL2 = Utils.GetXMLTagValue(myResponse, "URL2");
			provider.LastUseURL = provider.URL;
			provider.RegisterURL = Utils.GetXMLTagValue(myResponse, "RegisterURL");
			provider.DemoVersionDetails = Utils.GetXMLTagValue(myResponse, "DemoVersionDetails");
			provider.ContactUs = Utils.GetXMLTagValue(myResponse, "ContactUs");
			provider.LogoImage = Utils.GetXMLTagValue(myResponse, "LogoImage_256");
			// Only the text 1 counts as true for IsRegistered and IsDemo. These two values stay on
			// the local Provider and are neither copied nor saved.
			provider.IsRegistered = Utils.GetXMLTagValue(myResponse, "IsRegistered").equals("1") ? true : false;
			provider.IsDemo = Utils.GetXMLTagValue(myResponse, "IsDemo").equals("1") ? true : false;
			
			try
			{
				// Mode 0 opens the preferences file as private to the app. Values go into the
				// editor first and are saved only by the commit at the end.
				SharedPreferences.Editor e = AppConfiguration.ApplicationContext.getSharedPreferences("MyPrefsFile", 0).edit();
		
				e.putString(AppConfiguration.ProviderName_TypeString, provider.Name);
				e.putString(AppConfiguration.ProviderURL_TypeString, provider.URL);
				e.putString(AppConfiguration.ProviderURL2_TypeString, provider.URL2);
				e.putString(AppConfiguration.ProviderLastUseURL_TypeString, provider.URL);
				e.putString(AppConfiguration.ProviderSendSMSNumber_TypeString, provider.SendSMSNumber);
				e.putString(AppConfiguration.ProviderLogoImage_TypeString, provider.LogoImage);
				
				AppConfiguration.CurrentProvider.URL = provider.URL;
				AppConfiguration.CurrentProvider.URL2 = provider.URL2;
				AppConfiguration.CurrentProvider.LastUseURL = provider.URL;
				AppConfiguration.CurrentProvider.Name = provider.Name;
				AppConfiguration.CurrentProvider.LogoImage = provider.LogoImage;
				AppConfiguration.CurrentProvider.SendSMSNumber = provider.SendSMSNumber;
				AppConfiguration.CurrentProvider.RegisterURL = provider.RegisterURL;
				AppConfiguration.CurrentProvider.ContactUs = provider.ContactUs;
				AppConfiguration.CurrentProvider.DemoVersionDetails = provider.DemoVersionDetails;
					
				// commit writes synchronously. Any exception in this block is swallowed, so a
				// failure part-way can leave CurrentProvider partly updated and nothing saved.
				e.commit();
			}
			catch (Exception e){}
		}
	}
}
