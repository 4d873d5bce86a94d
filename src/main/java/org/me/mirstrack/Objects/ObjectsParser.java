package org.me.mirstrack.Objects;

import android.content.ContentValues;
import android.graphics.PointF;
import java.util.ArrayList;

import org.me.mirstrack.AppConfiguration;
import org.me.mirstrack.NetworkConnection.Utils;

/**
 * Holds parsed server data in static lists shared by the whole process; each parse method clears
 * its list and then refills it, so callers see only the latest message.
 */
public class ObjectsParser
{    
	public static final int usrTypeEmployee = 0;
	public static final int usrTypeManager = 1;

	// Message types
	private final static int  CreateCatalogCategory = 0;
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
	/**
	 * These two codes sit apart from the numbered pairs 0 to 39.
	 */
	private final static int  DeleteTasksNotBelongsToMe = 254;
	private final static int  AckEntry = 255;

	//Tasks Fields
    private static ArrayList<Task> m_TasksList = new ArrayList<Task>();
    private static ArrayList<Task> m_ClosedAndNotDoneTasksList =  new ArrayList<Task>();
    private static ArrayList<TaskTemplate> m_TemplatesList = new ArrayList<TaskTemplate>();
    private static ArrayList<NameGuid> m_EmpList = new ArrayList<NameGuid>();
    
    //Fields for Manager
    private static ArrayList<CustomerVisit> m_CustomerVisitsList = new ArrayList<CustomerVisit>();
    private static ArrayList<Bid> m_Bids = new ArrayList<Bid>();
    private static ArrayList<ArrayList<AttendanceReportPair>> m_AttendanceReports = new ArrayList<ArrayList<AttendanceReportPair>>(); 
    private static ArrayList<OrderHistory> m_OrdersHistory = new ArrayList<OrderHistory>();
    private static ArrayList<MobileDevice> m_MDList = new ArrayList<MobileDevice>();   
    
    //Layers
    private static ArrayList<POI> m_POIList = new ArrayList<POI>();
    private static ContentValues m_CatalogCategoriesIDName = new ContentValues();
    private static ContentValues m_CatalogCategoriesGuidID = new ContentValues();
    public static ContentValues m_PoiLayerIDName = new ContentValues();
    public static ContentValues m_PoiLayerGuidID = new ContentValues();
    
    //Options
    private static ArrayList<NameGuid> m_AddTaskTypesList = new ArrayList<NameGuid>();
    private static ArrayList<NameGuid> m_AddTaskCustomersList = new ArrayList<NameGuid>();
    
    //Catalog
    private static ArrayList<ICatalogCategoryItem> m_CatalogCategoriesItems = new ArrayList<ICatalogCategoryItem>();
    public static boolean isCatalogItemsSearchResults = false;
    public static boolean isCatalogItemsLimit = false;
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
    
    public static int DaysInMonth = 0;
    public static ArrayList<AttendanceReportPair> AttendanceReportPairsPerDay;
    
    public static boolean isClosedAndNotDoneTasksList = false;
   
    public static void parseTasksList(String msg)
	{                	            
    	Task curTask;
    	
    	// The flag picks the target list here and again when adding, so it must not change while
    	// this method runs.
    	if(isClosedAndNotDoneTasksList == true)
    		m_ClosedAndNotDoneTasksList.clear();
    	else
    		m_TasksList.clear();
		// Parse messages
    	String message = msg;
    	int index  = 0;

		// Stops at the display cap even if more TASKS elements remain; the rest of the message is
		// ignored.
		while (index < AppConfiguration.NumOfCatalogItemsToDisplay && message.indexOf("<TASKS>") != -1) 
		{
			String task = Utils.GetXMLTagValue(message, "TASKS");
			String description = Utils.GetXMLTagValue(task, "DESCRIPTION");
			String tasknum = Utils.GetXMLTagValue(task, "TASKNUM");
			String employeename = Utils.GetXMLTagValue(task, "EMPLOYEENAME");
			String categoryname = Utils.GetXMLTagValue(task, "CATEGORYNAME");
			
			// A missing or non-numeric tag keeps the default: importance 1, and flags 0 for the
			// fields below.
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
			// STATUS has no fallback. A missing or non-numeric value throws out of this method,
			// and the target list is then already cleared and only partly filled.
			switch(Integer.parseInt(Utils.GetXMLTagValue(task, "STATUS")))
			{
				// Each known status is a single bit value. Combined values such as 3, and 16384 or
				// 32768, match no case and leave status null, so the task is dropped.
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
				
				// Like STATUS, both dates are parsed without a fallback and throw on a missing or
				// non-numeric value.
				long dueDate = Long.parseLong(Utils.GetXMLTagValue(task, "DUEDATEFROMEPOCH"));
				long openDate = Long.parseLong(Utils.GetXMLTagValue(task, "STARTDATEFROMEPOCH"));
				// A missing or unparsable coordinate stays 0, so such a task gets 0 on that axis.
				// The doubles are narrowed to float.
				PointF poi = new PointF((float)x, (float)y);
				String customerName = Utils.GetXMLTagValue(task, "CUSTOMERNAME");
				String customerPOIGuid = Utils.GetXMLTagValue(task, "CustomerPoiGuid");			
				ArrayList<NameValueCollection> infoItems = new ArrayList<NameValueCollection>(); 
				
				while (task.indexOf("<InfoItem>") != -1) 
				{
					String infoItem = Utils.GetXMLTagValue(task, "InfoItem");
					
					String infoItemName = Utils.GetXMLTagValue(infoItem, "Name");
					NameValueCollection nv = new NameValueCollection(infoItemName);
					// An info item with no Text anywhere still gets one entry, so it is never
					// added empty.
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
						// Cuts past this Item so the next pass reads the following one.
						infoItem = infoItem.substring(infoItem.indexOf("</Item>") + 6);
					}
					
					// Trimming task here means every field read after this loop is looked up only
					// in the text that follows the last InfoItem. Guid, Flags, Priority and the
					// other later fields must therefore come after the info items in the message.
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
					
					// Any AccessType other than exactly "ServerProxied", including an empty one,
					// means direct access.
					TaskExternalFile.AccessType accessType = TaskExternalFile.AccessType.DirectAccess;
					if(accessTypeStr.equals("ServerProxied"))
						accessType = TaskExternalFile.AccessType.ServerProxied;
					
					taskExternalFiles.add(new TaskExternalFile(id, name, url, accessType));
					
					// Same trimming as for InfoItem: the fields read below must come after the
					// last TaskExternalFile.
					task = task.substring(task.indexOf("</TaskExternalFile>") + "</TaskExternalFile>".length());
				}

				//read these fields from messages if they exists
				String limitCatalogCategoriesSelectionToCodes = Utils.GetXMLTagValue(task, "LimitCatalogCategoriesSelectionToCodes");
				String limitCatalogItemsSelectionToCatalogNumbers = Utils.GetXMLTagValue(task, "LimitCatalogItemsSelectionToCatalogNumbers");
				// The task counts as limited when either list of codes or catalog numbers is
				// non-empty.
				boolean isLimited = (limitCatalogCategoriesSelectionToCodes.length() > 0) || (limitCatalogItemsSelectionToCatalogNumbers.length() > 0);
				
				String guid = Utils.GetXMLTagValue(task, "Guid");
				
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
				
				// Only tasks with a known status are counted, so the NumOfCatalogItemsToDisplay
				// cap applies to kept tasks and not to skipped ones.
				index++;
			}
			
			// Cuts the message at this task's closing tag so the next loop pass finds the
			// following task. This runs for skipped tasks too, so a task with an unknown status is
			// never reread.
			message = message.substring(message.indexOf("</TASKS>") + 7);
		}
    }

	/**
	 * Rebuilds m_TemplatesList from a message of T elements and consumes the string one template
	 * at a time.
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
			// TY has no fallback, so a missing or non-numeric value throws, leaving the list
			// partly filled.
			short ty = Short.parseShort(Utils.GetXMLTagValue(msg, "TY"));
			
			// Any TY other than 1 or 2 gives a global template.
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
		
			// Cuts past the closing T tag, so the next pass starts at the following template.
			msg = msg.substring(msg.indexOf("</T>") + "</T>".length());	
		}
	}

	/**
	 * Rebuilds m_EmpList from E elements, with name and guid trimmed of surrounding whitespace.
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
			
			// NameGuid takes the guid first and the name second.
			m_EmpList.add(new NameGuid(guid, name));
			msg = msg.substring(msg.indexOf("</E>") + "</E>".length());	
		}
	}
}
