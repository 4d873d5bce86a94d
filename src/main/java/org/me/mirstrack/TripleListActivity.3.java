package org.me.mirstrack;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.view.ContextMenu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.Iterator;
import org.me.mirstrack.EMDKSymbol.EMDKScannerListener;
import org.me.mirstrack.Objects.CatalogCategory;
import org.me.mirstrack.Objects.Employee;
import org.me.mirstrack.Objects.MobileDevice;
import org.me.mirstrack.Objects.ObjectsParser;
import org.me.mirstrack.Objects.OrderToReport;
import org.me.mirstrack.Objects.POI;
import org.me.mirstrack.Objects.POI.PoiType;
import org.me.mirstrack.Objects.Task;
import org.me.mirstrack.Objects.TaskExternalFile;

public class TripleListActivity extends AppCompatBaseActivity implements EMDKScannerListener, ActivityCompat.OnRequestPermissionsResultCallback
{
	private ArrayAdapter m_Adapter;
	private int m_PoiLayerID;
	private boolean m_IsActionItem;
	private String m_CategoryGUID;
	
	private boolean m_IsSearchCatalogItem;
	
	private boolean m_IsAssignToMeOnly;
	
	private CatalogCategory m_LimitedCatalogCategory;
	
	private ProgressDialog m_ProgressDialog;
	private EditText m_EditText;
	
	private enum eListType
	{
		MD,
		Tasks,
		CatalogItemsTasks, 
		CatalogItemsOrders, 
		PoisOrders,
		PoisAttendnace,
		PoisTaskAdd,
		PoisForm,
		PoisFormCustomer,
		PoisFormDistributionCenter,
		Catalog,
		Form,
		TasksOthers,
		PoisRouteOptimizationDeparturePOI,
		PoisRouteOptimizationArrivalPOI,
		POIs,
		TasksUnassigned,
		DynamicCatalogItem,
		ComboboxTask		
	}
	
	private eListType m_ListType; 
	
	final Handler m_Handler;
	final Runnable m_UpdateUIAfterRefresh;

	private boolean m_DisplayWaitPopup;
	
	/**
	 * Runs the search on a worker thread and shows a blocking progress dialog meanwhile. Only
	 * pOnlyInPrivate == 1 restricts to private entries; any other value searches everything.
	 */
	private void searchInCatalog(final int pOnlyInPrivate)
	{
		// The filter is read and lowercased here, on the UI thread, before the worker starts.
		final String filteringString = m_EditText.getText().toString().toLowerCase();
		
		Thread thread = new Thread()
		{
			@Override
			public void run() 
			{
				m_DisplayWaitPopup = true;
				switch (m_ListType)
				{
				case CatalogItemsTasks:
					m_IsSearchCatalogItem = true;
					if (m_IsActionItem)
					{
						// Action items are looked up for the selected task and category;
						// pOnlyInPrivate is not used in this branch.
						ObjectsParser.setCatalogCategoriesItems(AppConfiguration.DB.getCatalogItemsActionsAsArray(
								AppConfiguration.SelectedTask.getTaskGuid(),
								m_CategoryGUID,
								filteringString));
						m_Handler.post(m_UpdateUIAfterRefresh);
					}
					else
					{
						// Unlike the catalog branch below, this applies the selected task's
						// category-code and catalog-number limits.
						ObjectsParser.setCatalogCategoriesItems(-1, 
								filteringString, 
								(pOnlyInPrivate == 1),
			 					AppConfiguration.SelectedTask.getLimitCatalogCategoriesSelectionToCodes(),
			 					AppConfiguration.SelectedTask.getLimitCatalogItemsSelectionToCatalogNumbers());
						m_Handler.post(m_UpdateUIAfterRefresh);
					}
					break;
					
				case CatalogItemsOrders:
				case Catalog:
				case Form:
				case DynamicCatalogItem:
					m_IsSearchCatalogItem = true;
					// -1 is passed when no category limit is set; both code and catalog-number
					// limits are left empty here.
					ObjectsParser.setCatalogCategoriesItems(m_LimitedCatalogCategory != null ? m_LimitedCatalogCategory.getID() : -1, 
							filteringString, 
							(pOnlyInPrivate == 1), 
							"", 
							"");
					m_Handler.post(m_UpdateUIAfterRefresh);
					break;
					
				case PoisOrders:
				case PoisAttendnace:
				case PoisForm:
				case PoisFormDistributionCenter:
				case PoisFormCustomer:
				case PoisTaskAdd:
				case PoisRouteOptimizationDeparturePOI:
				case PoisRouteOptimizationArrivalPOI:
				case POIs:
	                boolean isStrictSearch = false;
	                ArrayList<PoiType> typesFilter = new ArrayList<PoiType>();
	                // PoisFormCustomer and any type not listed fall to default and search
	                // customers only.
	                switch (m_ListType)
	                {
	                case PoisOrders:
	                case PoisAttendnace:
	                case PoisForm:
	                case PoisTaskAdd:
	                	typesFilter.add(PoiType.Customer);
	                	break;

	                case PoisRouteOptimizationDeparturePOI:
	                case PoisRouteOptimizationArrivalPOI:
	                    typesFilter.add(PoiType.POI);
	                    typesFilter.add(PoiType.Customer);
	                    typesFilter.add(PoiType.DistributionCenter);
	                    // Only the route optimization pickers use strict search, and they accept
	                    // all three POI types.
	                    isStrictSearch = true;
	                    break;
	                    
	                case POIs:
	                	// The POIs list takes its types from configuration, so its filter changes
	                	// with AppConfiguration.PoiTypesToDisplay.
	                	for (PoiType poiType : AppConfiguration.PoiTypesToDisplay)
	                	{
	                		typesFilter.add(poiType);
	                	}
	                	break;
	                	
	                 case PoisFormDistributionCenter:
						 typesFilter.add(PoiType.DistributionCenter);
						 break;
						
	            	 default:
						typesFilter.add(PoiType.Customer);
                		break;
	                }
					
					ObjectsParser.setPoisList(AppConfiguration.DB.getPoisAsArray(
							m_PoiLayerID, 
                       		filteringString,
                       		pOnlyInPrivate == 1,
                       		typesFilter,
                       		isStrictSearch,
                       		null));
					m_Handler.post(m_UpdateUIAfterRefresh);
					break;
					
				default: 
					// Every branch, including list types with no search, posts
					// m_UpdateUIAfterRefresh, so the UI refresh always follows a search.
					m_Handler.post(m_UpdateUIAfterRefresh);
					break;
				}
			}
		};
        thread.start();
        m_ProgressDialog = ProgressDialog.show(
        		this, 
        		getResources().getString(R.string.PleaseWait), 
        		getResources().getString(R.string.LoadingData), 
        		true);

	}
	
	/**
	 * All seven icons are cleared first so a view reused with fewer bitmaps keeps no icons from an
	 * earlier call. Bitmaps beyond the seventh are ignored.
	 */
	private void setAdditionalIcons(View pRow, ArrayList<Bitmap> pBitmapArray)
	{
		((ImageView) pRow.findViewById(R.id.additionalIcon1)).setImageBitmap(null);
		((ImageView) pRow.findViewById(R.id.additionalIcon2)).setImageBitmap(null);
		((ImageView) pRow.findViewById(R.id.additionalIcon3)).setImageBitmap(null);
		((ImageView) pRow.findViewById(R.id.additionalIcon4)).setImageBitmap(null);
		((ImageView) pRow.findViewById(R.id.additionalIcon5)).setImageBitmap(null);
		((ImageView) pRow.findViewById(R.id.additionalIcon6)).setImageBitmap(null);
		((ImageView) pRow.findViewById(R.id.additionalIcon7)).setImageBitmap(null);

		for (int index = 0; index < pBitmapArray.size(); index++)
		{
			switch (index)
			{
			case 0:
				((ImageView) pRow.findViewById(R.id.additionalIcon1)).setImageBitmap(pBitmapArray.get(0));
				break;
			case 1:
				((ImageView) pRow.findViewById(R.id.additionalIcon2)).setImageBitmap(pBitmapArray.get(1));
				break;
			case 2:
				((ImageView) pRow.findViewById(R.id.additionalIcon3)).setImageBitmap(pBitmapArray.get(2));
				break;
			case 3:
				((ImageView) pRow.findViewById(R.id.additionalIcon4)).setImageBitmap(pBitmapArray.get(3));
				break;
			case 4:
				((ImageView) pRow.findViewById(R.id.additionalIcon5)).setImageBitmap(pBitmapArray.get(4));
				break;
			case 5:
				((ImageView) pRow.findViewById(R.id.additionalIcon6)).setImageBitmap(pBitmapArray.get(5));
				break;
			case 6:
				((ImageView) pRow.findViewById(R.id.additionalIcon7)).setImageBitmap(pBitmapArray.get(6));
				break;
			}
		}
	}
	
    /**
     * Fills the static OrderToReport fields from the chosen POI before opening the report screen
     * with request code 3. City, street and house number must not be null.
     */
    private void openOrderReportActivity(int pPosition)
    {
        POI selectedPOI = (POI) m_Adapter.getItem(pPosition);
        
        OrderToReport.CustomerGuid = selectedPOI.getGUID();
        OrderToReport.CustomerName = selectedPOI.getName();
        
        StringBuffer address = new StringBuffer();
        // Non-empty parts are joined with commas and empty ones skipped, e.g. city "A", street "",
        // house "5" gives "A,5".
        if (selectedPOI.getCityName().length() > 0) 
		{
        	address.append(selectedPOI.getCityName());
        	address.append(",");
		}
        
		if (selectedPOI.getStreet().length() > 0) 
		{
			address.append(selectedPOI.getStreet());
			address.append(",");
		}
		
		if (selectedPOI.getHouseNumber().length() > 0) 
		{
			address.append(selectedPOI.getHouseNumber());
			address.append(",");
		}
		
		if (address.length() > 0)
		{
			// Drops the trailing comma left by the last appended part; an all-empty address stays
			// "".
			address.deleteCharAt(address.length() - 1);
		}
        
        OrderToReport.Address = address.toString();
        OrderToReport.CoordinationPhone = selectedPOI.getTel1();
        
        Intent intent = new Intent(this, OrderReportActivity.class);
        startActivityForResult(intent, 3);
    }

    /**
     * The category GUID comes from this screen when known, otherwise it is looked up from the
     * item's numeric category ID as a string.
     */
    private void openAddCatalogItemActivity()
    {
        if (m_CategoryGUID != null)
        {
        	AppConfiguration.SelectedCatalogItemToSend.setCategoryGuid(m_CategoryGUID); 
        }
        else
        {
        	AppConfiguration.SelectedCatalogItemToSend.setCategoryGuid(AppConfiguration.DB.getCatalogItemCategoryGuid(
        			"" + AppConfiguration.SelectedCatalogItemToSend.getCategoryID()));
        }
        
        Intent newItemListActivity = new Intent(this, AddCatalogItemActivity.class);
        if (m_ListType == eListType.CatalogItemsTasks)
        {
            newItemListActivity.putExtra("ObjectType", "TasksNew");
        }
        else if (m_ListType == eListType.Catalog)
        {
            newItemListActivity.putExtra("ObjectType", "Catalog");
        }
        else if (m_ListType == eListType.Form)
        {
            newItemListActivity.putExtra("ObjectType", "Form");
        }
        else if (m_ListType == eListType.DynamicCatalogItem)
        {
            newItemListActivity.putExtra("ObjectType", "DynamicCatalogItem");
        }
        else 
		{
            // Every list type not named above, such as CatalogItemsOrders, opens the add screen as
            // "OrdersNew".
            newItemListActivity.putExtra("ObjectType", "OrdersNew");
        }

        startActivityForResult(newItemListActivity, 1);
    }

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) 
	{
	    super.onCreateContextMenu(menu, v, menuInfo);
	    
		// The cast assumes the menu was registered on an AdapterView.
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;

	    // Item ids name the command chosen; the order argument mostly equals the id, so items sort
	    // by command number.
	    switch (m_ListType)
		{
		case Tasks:
			AppConfiguration.SelectedTask = (Task) m_Adapter.getItem(info.position);
		    menu.add(0, 1, 0, getResources().getString(R.string.Information));

		    if (AppConfiguration.CheckPermission(1) && AppConfiguration.SelectedTask.hasLocation())
		    {
				menu.add(0, 30, 30, getResources().getString(R.string.Map)).setIcon(R.drawable.world_zoom_32);
		    }
			
		    if (AppConfiguration.SelectedTask.hasLocation() || AppConfiguration.SelectedTask.getAddress().length() > 0)
			{
				menu.add(0, 31, 31, getResources().getString(R.string.Navigate)).setIcon(R.drawable.waze);
		    }
			
        	// Closed, not-done and declined tasks get only Information, Map and Navigate; no
        	// status commands, reassign or extra buttons.
        	switch (AppConfiguration.SelectedTask.getStatus())
        	{
        	case Closed:
        	case NotDone:
        	case Declined:
        		break;
        		
		   	default:
		   		Iterator<Integer> iterator = getValidCommands(AppConfiguration.SelectedTask).iterator();
		   		while(iterator.hasNext())
		   		{
		   			// Only command numbers 2 to 17 map to menu items; any other value from
		   			// getValidCommands is ignored.
		   			switch(iterator.next())
		   			{
		   	        case 2: 
				        menu.add(0, 2, 2, AppConfiguration.TaskEntry_ConfirmTaskLabel);
		   	        	break;

		   	        case 3: 
				        menu.add(0, 3, 3, AppConfiguration.TaskEntry_TaskLoadingLabel);
		   	        	break;
		   	        	
		   	        case 4: 
			            menu.add(0, 4, 4, AppConfiguration.TaskEntry_EnrouteToTaskLabel);
		   	        	break;

		   	        case 5: 
			            menu.add(0, 5, 5, AppConfiguration.TaskEntry_ArrivedToTaskLabel);
		   	        	break;

		   	        case 6: 
			            menu.add(0, 6, 6, AppConfiguration.TaskEntry_StartTaskLabel);
		   	        	break;

		   	        case 7: 
			            menu.add(0, 7, 7, AppConfiguration.TaskEntry_SuspendTaskLabel);
		   	        	break;

		   	        case 8: 
			            menu.add(0, 8, 8, AppConfiguration.TaskEntry_TaskUnloadingLabel);
		   	        	break;

		   	        case 9: 
			            menu.add(0, 9, 9, AppConfiguration.TaskEntry_RescheduleTaskRequestLabel);
		   	        	break;

		   	        case 10: 
			            menu.add(0, 10, 10, AppConfiguration.TaskEntry_CloseTaskLabel);
		   	        	break;

		   	        case 11: 
			            menu.add(0, 11, 11, AppConfiguration.TaskEntry_SuspendAndCloseTaskLabel);
		   	        	break;

		   	        case 12: 
			            menu.add(0, 12, 12, AppConfiguration.TaskEntry_TaskNotDoneTaskLabel);
		   	        	break;

		   	        case 13: 
			            menu.add(0, 13, 13, AppConfiguration.TaskEntry_Custom1TaskLabel);
		   	        	break;

		   	        case 14: 
			            menu.add(0, 14, 14, AppConfiguration.TaskEntry_Custom2TaskLabel);
		   	        	break;

		   	        case 15: 
			            menu.add(0, 15, 15, AppConfiguration.TaskEntry_Custom3TaskLabel);
		   	        	break;

		   	        case 16: 
			            menu.add(0, 16, 16, AppConfiguration.TaskEntry_Custom4TaskLabel);
		   	        	break;

		   	        case 17: 
			            menu.add(0, 17, 17, AppConfiguration.TaskEntry_TaskDeclineLabel);
		   	        	break;
		   			}
		   		}
	   			// Reassign is never offered for a task whose GUID is "0".
	   			if (AppConfiguration.CheckPermission(1073741824) && 
	   					!AppConfiguration.SelectedTask.getGUID().equals("0"))
	   			{
					menu.add(0, 19, 19, getResources().getString(R.string.Reassign));
		   		}
					    
	   			if (AppConfiguration.CheckPermission2(134217728))
	   			{
					menu.add(0, 27, 27, getResources().getString(R.string.FormFill)).setIcon(R.drawable.form_32);
				}
					           
	   			// Customer visits need a non-null, non-empty customer POI GUID.
	   			if (AppConfiguration.CheckPermission4(512L) && 
	   					!(AppConfiguration.SelectedTask.getCustomerPoiGuid() == null || AppConfiguration.SelectedTask.getCustomerPoiGuid().length() == 0))
	   			{
					menu.add(0, 18, 18, getResources().getString(R.string.CustomerVisits)).setIcon(R.drawable.info_32);
				}
		        if (AppConfiguration.ButtonsTaskDetails != null)
		        {
		        	for (String buttonName : AppConfiguration.ButtonsTaskDetails) 
		        	{
						// Every detail button shares item id 23, as additional-info buttons share
						// 26 and external files share 28, so whatever handles the selection must
						// tell them apart by title.
						menu.add(0, 23, 23, buttonName).setIcon(R.drawable.info_32);
					}	        	
		        }
		       
		       ArrayList<String> buttonNames = Utils.getButtonsAccordingToAdditionalInfoXML(); 
               if (buttonNames != null)
               {
            	   // display also buttons from additional info task flags
            	   for (String buttonName : buttonNames) 
            	   {
            		   menu.add(0, 26, 26, buttonName).setIcon(R.drawable.info_32);
                   }
               }
               ArrayList<TaskExternalFile> vecExternalFiles = AppConfiguration.SelectedTask.getVecExternalFiles();
               if (vecExternalFiles != null)
               {
            	   for(TaskExternalFile taskExternalFile:vecExternalFiles)
            	   {
 					   menu.add(0, 28, 28, taskExternalFile.getName()).setIcon(R.drawable.info_32);
 				   }
               } 
		    	// This break leaves the status switch only; the break below leaves the list-type
		    	// switch.
		    	break;
		    }		   
            break;
            
		case POIs:
			// This indexes ObjectsParser.getPOIList() rather than the adapter, so it relies on the
			// adapter listing POIs in the same order as that list.
			AppConfiguration.SelectedPOI = (POI) ObjectsParser.getPOIList().get(info.position);
		    menu.add(0, 1, 0, getResources().getString(R.string.Information));
		    
            if (AppConfiguration.CheckPermission(1) && AppConfiguration.SelectedPOI.hasLocation())
            {
				menu.add(0, 30, 30, getResources().getString(R.string.Map)).setIcon(R.drawable.world_zoom_32);
            }
		    break;
		    
		case PoisOrders:
        case PoisAttendnace:
		case PoisForm:
		case PoisFormCustomer:
		case PoisFormDistributionCenter:
		case PoisTaskAdd:
		case PoisRouteOptimizationDeparturePOI:
		case PoisRouteOptimizationArrivalPOI:
			AppConfiguration.SelectedPOI = (POI) m_Adapter.getItem(info.position);
		    menu.add(0, 1, 0, getResources().getString(R.string.Information));
		    break;
		    
		    
		case MD:
			AppConfiguration.SelectedMD = (MobileDevice) m_Adapter.getItem(info.position);

			// Information and edit are offered only when a device has an attached object; the edit
			// label depends on whether that object is an Employee.
			if (AppConfiguration.SelectedMD.getAttachedObject() != null)
			{
			    menu.add(0, 1, 0, getResources().getString(R.string.Information));

			    if (AppConfiguration.SelectedMD.getAttachedObject() instanceof Employee)
					menu.add(0, 24, 0, getResources().getString(R.string.EmployeeEdit));
				else
					menu.add(0, 24, 0, getResources().getString(R.string.VehicleEdit));
			}
			
 	        if (AppConfiguration.CheckPermission(1) && AppConfiguration.SelectedMD.hasLocation())
 	        {
            	// Unlike the other Map items this uses order 0, so it sorts among the first
            	// entries.
            	menu.add(0, 30, 0, getResources().getString(R.string.Map));
 	        }
		    
			if (AppConfiguration.SelectedMD.hasLocation())
            	menu.add(0, 31, 31, getResources().getString(R.string.Navigate));
		    
			break;
            
		case TasksOthers:
			AppConfiguration.SelectedTask = (Task) m_Adapter.getItem(info.position);
		    menu.add(0, 1, 0, getResources().getString(R.string.Information));

   			if (AppConfiguration.CheckPermission(1073741824) 
   					&& !AppConfiguration.SelectedTask.getGUID().equals("0"))
   			{
			   	menu.add(0, 19, 19, getResources().getString(R.string.Reassign));
		   		menu.add(0, 29, 29, getResources().getString(R.string.ReassignToMe));
	   		}
		break; 
		
		case TasksUnassigned:
			AppConfiguration.SelectedTask = (Task) m_Adapter.getItem(info.position);
		    menu.add(0, 1, 0, getResources().getString(R.string.Information));

   			// In the unassigned list, Reassign is hidden when only self-assignment is allowed,
   			// while Reassign to me needs only its own permission.
   			if (!m_IsAssignToMeOnly && AppConfiguration.CheckPermission3(2) 
   					&& !AppConfiguration.SelectedTask.getGUID().equals("0"))
   			{
			   	menu.add(0, 19, 19, getResources().getString(R.string.Reassign));
		   	}
	   		if (AppConfiguration.CheckPermission3(4) 
	   				&& !AppConfiguration.SelectedTask.getGUID().equals("0"))
	   		{
		   		menu.add(0, 29, 29, getResources().getString(R.string.ReassignToMe));
	   		}
			break;

		default:
			break;
	    }
	}
}
