/*
 * Keeps, in static fields, the one task currently being reported on: its identifiers, category,
 * chosen catalog items, template, extra info, photos and signature. init must run before each new
 * report because it clears the shared lists in place and resets the template, info and signature
 * fields. getCatalogItemsAsXML then turns CatalogItems into numbered XML elements and looks up
 * each item's category code through AppConfiguration.DB.
 */
package org.me.mirstrack.Objects;

import java.util.ArrayList;
import java.util.Locale;

import org.me.mirstrack.AppConfiguration;
import org.me.mirstrack.Forms.FormPictureAndID;
import org.me.mirstrack.NetworkConnection.ServerUpdater;

public class TaskToReport 
{
    public static String TaskGuid = null;
    public static String TaskNum = null;
    public static String TaskName = null;

    public static ServerUpdater.eEntryType EntryType;
    
    public static String CategoryCode = null;
    public static String CategoryGuid = null;
    /**
     * Cleared in place by init rather than reassigned.
     */
    public static ArrayList<CatalogItemToSend> CatalogItems = new ArrayList<CatalogItemToSend>();
    
    public static String TemplateGuid = null;
    public static String TemplateCode = null;
    public static String TemplateString = null;
    public static String EmployeeName = null;
    
    public static String AdditionalInfo = null;

    public static ArrayList<FormPictureAndID> PicturesTaken = new ArrayList<FormPictureAndID>();
    public static FormPictureAndID Signature = null;
    
    // Init
	public static void init(String taskGUID, String taskNum, String taskEmployeeName, String taskName, ServerUpdater.eEntryType entryType, String categoryCode, String categoryGuid)
	{
		TaskGuid = taskGUID;
		TaskNum = taskNum;
		EmployeeName = taskEmployeeName;
		TaskName = taskName;
		
		TemplateGuid = null;
		AdditionalInfo = null;
		TemplateCode = "";
		EntryType = entryType;
        PicturesTaken.clear();
        Signature = null;
        
        CategoryCode = categoryCode;
        CategoryGuid = categoryGuid;
        CatalogItems.clear();
	}
	
	/**
	 * Returns an empty string when CatalogItems is empty. Each item becomes an element named
	 * CatItem plus its position, so the first is <CatItem0>...</CatItem0>. The fragments are
	 * joined with no enclosing root element.
	 */
	public static String getCatalogItemsAsXML()
	{
		StringBuilder tempCatalogItemStr = new StringBuilder();
		
		int i = 0;
		for (CatalogItemToSend itemToSend : CatalogItems)
		{
			String item;
			tempCatalogItemStr.append("<CatItem").append(i++).append(">");

			tempCatalogItemStr.append("<Guid>").append(itemToSend.getGUID()).append("</Guid>");
			// Format with the default locale, normalise the decimal separator, then re-format with a fixed locale
			item = String.format("%f", itemToSend.getQuantity()).replace(',', '.');
			float f = Float.parseFloat(item);
			item = String.format(Locale.US, "%f", f);
			tempCatalogItemStr.append("<Quantity>").append(item).append("</Quantity>");
			tempCatalogItemStr.append("<CatalogNumber>").append(itemToSend.getCatalogNumber()).append("</CatalogNumber>");
			tempCatalogItemStr.append("<Price>").append(itemToSend.getPrice()).append("</Price>");
			// Send the code of the item's catalog category as stored in the database
			CatalogCategory catCategory = AppConfiguration.DB.getCatalogCategoryByID(itemToSend.getCategoryID());
			// The category code element is left out when the category is not found or has no code.
			if (catCategory != null && catCategory.getCode() != null)
			{
				tempCatalogItemStr.append("<CatalogCategoryCode>").append(catCategory.getCode()).append("</CatalogCategoryCode>");
			}
			tempCatalogItemStr.append("<Discount>").append(itemToSend.getDiscount()).append("</Discount>");
			tempCatalogItemStr.append("<Billable>").append((itemToSend.getIsBillable()) ? 1 : 0).append("</Billable>");
			tempCatalogItemStr.append("<Data>").append(itemToSend.getData()).append("</Data>");
			
			// The nested CatItemN block with part serial number and part guid is written only when
			// a part serial number is present.
			if (itemToSend.getPartSN() != null)
			{
				tempCatalogItemStr.append("<CatItemN>");
				
				tempCatalogItemStr.append("<PartSN>").append(itemToSend.getPartSN()).append("</PartSN>");
				tempCatalogItemStr.append("<PartGuid>").append(itemToSend.getPartGuid()).append("</PartGuid>");
				
				tempCatalogItemStr.append ("</CatItemN>");
			}

			// i was already incremented when the opening tag was written, so i-1 repeats that
			// tag's index and the tags match.
			tempCatalogItemStr.append("</CatItem").append(i-1).append(">");
		}
		
		return tempCatalogItemStr.toString();
	}
} // TaskToReport
