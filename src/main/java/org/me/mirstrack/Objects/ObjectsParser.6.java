package org.me.mirstrack.Objects;

import android.content.ContentValues;
import android.content.SharedPreferences;
import java.util.ArrayList;
import java.util.Collections;

import org.me.mirstrack.AppConfiguration;
import org.me.mirstrack.NetworkConnection.Utils;

public class ObjectsParser 
{	
	private static ArrayList<Task> m_TasksList = new ArrayList<Task>();
	private static ArrayList<Task> m_ClosedAndNotDoneTasksList = new ArrayList<Task>();
	private static ArrayList<TaskTemplate> m_TemplatesList = new ArrayList<TaskTemplate>();
	private static ArrayList<NameGuid> m_EmpList = new ArrayList<NameGuid>();
	private static ArrayList<CustomerVisit> m_CustomerVisitsList = new ArrayList<CustomerVisit>();
	private static ArrayList<ArrayList<AttendanceReportPair>> m_AttendanceReports = new ArrayList<ArrayList<AttendanceReportPair>>();
	private static ArrayList<OrderHistory> m_OrdersHistory = new ArrayList<OrderHistory>();
	private static ArrayList<MobileDevice> m_MDList = new ArrayList<MobileDevice>();
	private static ArrayList<POI> m_POIList = new ArrayList<POI>();
	private static ContentValues m_CatalogCategoriesIDName = new ContentValues();
	
	private static ContentValues m_CatalogCategoriesGuidID = new ContentValues();
	public static ContentValues m_PoiLayerIDName = new ContentValues();
	public static ContentValues m_PoiLayerGuidID = new ContentValues();
	
	private static ArrayList<NameGuid> m_AddTaskTypesList = new ArrayList<NameGuid>();
	private static ArrayList<NameGuid> m_AddTaskCustomersList = new ArrayList<NameGuid>();
	private static ArrayList<ICatalogCategoryItem> m_CatalogCategoriesItems = new ArrayList<ICatalogCategoryItem>();
	
	private static ArrayList<Provider> m_Providers = new ArrayList<Provider>();
	
	public static boolean isClosedAndNotDoneTasksList = false;


	/**
	 * Order matters: items are updated before category parent IDs, and each private table is
	 * dropped only after its update step has run. HasPrivateCatalog and HasPrivatePois are read
	 * last, so they reflect the final table state.
	 */
	public static void parseCatalogItemsToDB() throws IllegalStateException
	{
		AppConfiguration.DB.updateCatalogItems();
		AppConfiguration.DB.updateCatalogCategoriesParentID();
		
		AppConfiguration.DB.updateCatalogItemsPrivate();
		AppConfiguration.DB.deleteCatalogItemPrivateTable();
		AppConfiguration.DB.updateCatalogCategoryHasPrivateCatalogField();
		AppConfiguration.HasPrivateCatalog = AppConfiguration.DB.hasPrivateCatalog();
	
		// The map is filled only by addPoiLayerIDByGuid. When it is empty, updatePois is not
		// called, but the private POI steps below still run.
		if (m_PoiLayerGuidID.size() > 0)
			AppConfiguration.DB.updatePois(m_PoiLayerGuidID);
		
		AppConfiguration.DB.updatePoiPrivate();
		AppConfiguration.DB.deletePoisPrivateTable();
		AppConfiguration.DB.updatePoiLayerHasPrivatePoisField();
		AppConfiguration.HasPrivatePois = AppConfiguration.DB.hasPrivatePois();
			
		// The GUID-to-ID maps are emptied once the database is updated, while the ID-to-name maps
		// stay for name lookups. initCatalogCategoriesIDNameAndGuidID must run again before the
		// next call, or updatePois is skipped.
		m_CatalogCategoriesGuidID.clear();	
		m_PoiLayerGuidID.clear();
	}
	
	public static String getCatalogCategoryNameByID(int categoryID)
	{
		// IDs are keys in string form, so category 7 is stored under "7". An unknown ID gives
		// null.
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
	 * Only the catalog maps are cleared. The POI layer maps keep their entries.
	 */
	public static void clearCatalogCategoriesGuidIDName()
	{
		m_CatalogCategoriesGuidID.clear();
		m_CatalogCategoriesIDName.clear();
	}
	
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
	
	/**
	 * The flag only picks which list is returned. setTasksList and removeTaskFromTasksList always
	 * work on m_TasksList.
	 */
	public static ArrayList<Task> getTasksList() 
	{
		if (isClosedAndNotDoneTasksList)
			return m_ClosedAndNotDoneTasksList;
		else
			return m_TasksList;
	}
	
	/**
	 * The list is cleared first, so a null tList leaves it empty and then throws. Each entry is
	 * rebuilt as a new Task, so the stored list holds no Task object from tList. The
	 * closed-and-not-done list is never touched here.
	 */
	public static void setTasksList(ArrayList<Task> tList)
	{
		m_TasksList.clear();
		for (Task t : tList)
		{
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
	
	public static ArrayList<AttendanceReportPair> getAttendanceReports(int empListIndex) 
	{
		// An index outside m_AttendanceReports throws IndexOutOfBoundsException.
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
		// This sorts the shared list in place on every call. Sort types other than the two cases
		// compare as equal, and since Collections.sort is stable, the previous order is kept.
		Collections.sort(m_MDList, new java.util.Comparator<MobileDevice>() {
		    public int compare(MobileDevice c1, MobileDevice c2) {
		    	switch (AppConfiguration.MDSortType)
		        {
			        case ABC:
						return c1.getDisplayText().compareToIgnoreCase(c2.getDisplayText()); 
					case Time:
						// The arguments are reversed, so the newest position comes first.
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
	 * Only the first task with a matching GUID is removed. If there is no match, the list is
	 * unchanged.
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
		Collections.sort(m_POIList, new java.util.Comparator<POI>() {
		    public int compare(POI poi1, POI poi2) {
		    	
		    	switch (AppConfiguration.POIsSortType)
		        {
			        case Distance:
						// Nearest first. Equal distances compare as 0, so their previous order is
						// kept.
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
	
	public static int setCatalogCategoriesItems(int parentID, boolean senderWOExlude, String workOrderGuid, String mobileDeviceGuid)
	{
		// clone makes a shallow copy, so the addAll below never changes the list the database
		// returned. Categories come first, then items, and the return value counts both.
		m_CatalogCategoriesItems = (ArrayList<ICatalogCategoryItem>)AppConfiguration.DB.getCatalogCategoryAsArray(parentID, senderWOExlude, workOrderGuid, mobileDeviceGuid).clone();
		m_CatalogCategoriesItems.addAll((ArrayList<ICatalogCategoryItem>)AppConfiguration.DB.getCatalogItemsAsArray(parentID, senderWOExlude, workOrderGuid, mobileDeviceGuid).clone());
		 
		return m_CatalogCategoriesItems.size();
	}
	
	public static void setCatalogCategoriesItems(int parentID, String query, boolean senderWOExlude, String workOrderGuid, String mobileDeviceGuid)
	{
		// With parentID -1 no categories are loaded, only the items matching the query.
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
	
	public static void setCatalogCategoriesItems(ArrayList<ICatalogCategoryItem> catalogItems)
	{
		m_CatalogCategoriesItems = (ArrayList<ICatalogCategoryItem>)catalogItems.clone();
	}
	
	public static void addCatalogCategoriesItems(ArrayList<ICatalogCategoryItem> catalogItems)
	{
		// The items are appended after the current entries. Nothing is replaced.
		m_CatalogCategoriesItems.addAll((ArrayList<ICatalogCategoryItem>)catalogItems.clone());
	}
	
	public static void setPoisList(ArrayList<POI> pois)
	{
		m_POIList = (ArrayList<POI>)pois.clone();
	}
	
	public static void initCatalogCategoriesIDNameAndGuidID()
	{
		// The arguments -1, false, "" and "" load every category. The cast expects this call to
		// return only CatalogCategory entries.
		for (ICatalogCategoryItem cuc : AppConfiguration.DB.getCatalogCategoryAsArray(-1, false, "", ""))
		{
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
	
	public static void parseProvider(String response)
	{
		// Without a Provider element in the response, neither the preferences nor CurrentProvider
		// change.
		if (response.indexOf("<Provider>", 0) != -1)
		{
			String myResponse = Utils.GetXMLTagValue(response, "Provider", 0);
			Provider provider = new Provider();
			provider.Name = Utils.GetXMLTagValue(myResponse, "Name");
			provider.SendSMSNumber = Utils.GetXMLTagValue(myResponse, "SendSMSNumber");
			provider.URL = Utils.GetXMLTagValue(myResponse, "URL");
			provider.URL2 = Utils.GetXMLTagValue(myResponse, "URL2");
			// The last used URL is always reset to the primary URL, never to URL2.
			provider.LastUseURL = provider.URL;
			provider.RegisterURL = Utils.GetXMLTagValue(myResponse, "RegisterURL");
			provider.DemoVersionDetails = Utils.GetXMLTagValue(myResponse, "DemoVersionDetails");
			provider.ContactUs = Utils.GetXMLTagValue(myResponse, "ContactUs");
			provider.LogoImage = Utils.GetXMLTagValue(myResponse, "LogoImage_256");
			// The flag is true only for the exact text "1". Any other value gives false.
			provider.IsRegistered = Utils.GetXMLTagValue(myResponse, "IsRegistered").equals("1") ? true : false;
			provider.IsDemo = Utils.GetXMLTagValue(myResponse, "IsDemo").equals("1") ? true : false;
			
			try
			{
				// RegisterURL, ContactUs and DemoVersionDetails are set on CurrentProvider only
				// and are not written to preferences. IsRegistered and IsDemo go to neither. The
				// preference writes take effect only when commit runs at the end of the block.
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
					
				e.commit();
			}
			catch (Exception e){}
		}
	}
}
