/*
 * Represents one field-service task as a map layer item, holding the fields a task arrives with
 * and deriving display text, navigation links, status codes and icons from them. The constructor
 * stores the fields, formats the start and due dates, and then expands the configured display-row
 * templates through getStringAccordingToToken. The two getStringsAccordingToToken overloads search
 * the additional-info name/value collections. Status icons are static bitmaps that are decoded on
 * first use and shared by every Task. Configuration, the application context and the POI database
 * are read through AppConfiguration.
 */
package org.me.mirstrack.Objects;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PointF;
import android.net.Uri;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Locale;

import org.me.mirstrack.AppConfiguration;
import org.me.mirstrack.Forms.FormFieldToSend;
import org.me.mirstrack.Map.LayerItem;
import org.me.mirstrack.R;
import org.me.mirstrack.Utils;

/**
 * Passes its GUID, name and location to LayerItem, whose getters supply the identity and position
 * used by equalsToTask, hasLocation, getUriForWaze and the [Description] and [TaskNum] tokens.
 */
public class Task extends LayerItem
{
	/**
	 * Selects the constructor's icon and is the value that getTaskStatusAsInt turns into a bit
	 * code. Changing it with setStatus does not reselect the icon.
	 */
	private eTaskStatus m_TaskStatus;
	private String m_EmployeeName;
	private String m_CustomerName;
	/**
	 * Holds the customer name reversed by Utils.ReverseString when AppConfiguration.isRTL() is
	 * true, and otherwise the same string as m_CustomerName.
	 */
	private String m_CustomerNameForCanvas;
	private String m_CategoryName;
	private String m_Notes;
	private String m_CoordinationPhone;
	private String m_CoordinationPhone2;
	private String m_ContactName;
	private String m_TimeWindows;
	private String m_Data1;
	private String m_Data2;
	private String m_Data3;
	private String m_Data4;
	private String m_Data5;
	private String m_Data6;
	private String m_Data7;
	private String m_Data8;
	private String m_Data9;
	private String m_Data10;
	private String m_Data11;
	private String m_Data12;
	private String m_Data13;
	private String m_Data14;
	private String m_Data15;
	private String m_Data16;
	private String m_Data17;
	private String m_Data18;
	private String m_Data19;
	private String m_Data20;
	private String m_Data21;
	private String m_Data22;
	private String m_Data23;
	private String m_Data24;
	private String m_Data25;
	private String m_Data26;
	private String m_Data27;
	private String m_Data28;
	private String m_Data29;
	private String m_Data30;
	private String m_Address;
	/**
	 * Both epoch values are milliseconds, because they are wrapped in java.util.Date. The four
	 * date strings below are derived from them once, and the class has no setter that could bring
	 * them out of step.
	 */
	private long m_DueDateFromEpoch;
	private long m_StartDateFromEpoch;
	private String m_CustomerPoiGuid;
	private String m_DueDateString;
	private String m_DueDateStringShort;
	private String m_StartDateString;
	private String m_StartDateStringShort;
	/**
	 * Stored as passed in. Both getStringsAccordingToToken overloads walk these collections in
	 * list order, and the first overload returns matches in that same order.
	 */
	private ArrayList<NameValueCollection> m_VecAdditionalInfoXML;
	private ArrayList<TaskExternalFile> m_VecExternalFiles;
	private boolean m_IsLimitCatalog;
	private String m_LimitCatalogCategoriesSelectionToCodes;
	private String m_LimitCatalogItemsSelectionToCatalogNumbers;
	/**
	 * Templates expanded once in the constructor from AppConfiguration.TaskDisplayRow1 to
	 * TaskDisplayRow3.
	 */
	private String m_DisplayRow1;
	private String m_DisplayRow2;
	private String m_DisplayRow3;
	private String m_TaskGuid;
	private String m_CategoryCode;
	private String m_CategoryGuid;
	private short m_CategoryImportance;
	private int m_CategoryFlags;
	private double m_MaximalRadiusForEntriesKM;
	private int m_Flags;
	/**
	 * Written only by setDistance and stays 0 until it is first called.
	 */
	private double m_Distance;
	private int m_OrderInRoute;
	private String m_Email;
	private String m_Categories;
	/**
	 * Starts as false. It is read and written through the two IsSelected overloads.
	 */
	private boolean m_IsSelected;
	private int m_TaskTypeFlags;
	private int m_WorkOrderId;
	private String m_WorkOrderDescription;
	private int m_WorkOrderNum;
	private int m_Priority;

	/**
	 * Lazily filled by getBitmapAccordingToStatus. Because these fields are static, a bitmap
	 * decoded once is reused by every Task.
	 */
	static private Bitmap IconNewTask;
	static private Bitmap IconAcknowledged;
	static private Bitmap IconSuspended;
	static private Bitmap IconClosed;
	static private Bitmap IconNotDone;
	static private Bitmap IconEnRoute;
	static private Bitmap IconInProgress;
	static private Bitmap IconLoading;
	static private Bitmap IconUnloading;
	static private Bitmap IconDeclined;
	static private Bitmap IconArrived;
	static private Bitmap IconCustom1;
	static private Bitmap IconCustom2;
	static private Bitmap IconCustom3;
	static private Bitmap IconCustom4;

	/**
	 * Single-bit masks tested against m_Flags by CheckFlag.
	 */
	public static final int Flags_ProhibitEntriesOutSideRadius = 0x1;
	public static final int Flags_UseQuantityOnlyCatalogItemEntryForm = 0x2;
	public static final int Flags_DoNotShowRefreshMessageInMobile = 0x4;
	public static final int Flags_AllowSelectionOfPrivateCatalogItemsRegardlessOfTaskLimitations = 0x10;
	public static final int Flags_QuantityOnlyFormShowOnlyCatalogNumber = 0x20;

	/**
	 * Single-bit masks tested against m_TaskTypeFlags by CheckTaskTypeFlags.
	 */
	public static final int TaskTypeFlags_ShowHighImportanceIndicator = 0x1;
	public static final int TaskTypeFlags_AddCatalogItemsToEntries = 0x8;
	public static final int TaskTypeFlags_AutoOpenCloseTaskEntry = 0x10;
	public static final int TaskTypeFlags_AutoOpenScanInCloseTaskEntry = 0x20;
	public static final int TaskTypeFlags_AutoOpenScanInCloseTaskEntryAllowSync = 0x40;
	public static final int TaskTypeFlags_RequireSendingFormWithEntry = 0x100;

	/**
	 * Mask tested against m_CategoryFlags by CheckCategoryFlag.
	 */
	public static final int CategoryFlags_ShowHighImportanceIndicator = 0x1;

	/**
	 * Stores the fields and derives the dependent values. The null checks make Categoryname, Email
	 * and Categories non-null afterwards, but the other strings are kept exactly as given.
	 */
	public Task(
			String	Name,
			String	Guid,
			String	EmployeeName,
			String Categoryname,
			String	Notes,
			String	CoordinationPhone,
			String	CoordinationPhone2,
			String	ContactName,
			String	TimeWindows,
			String	Data1,
			String	Data2,
			String	Data3,
			String	Data4,
			String	Data5,
			String	Data6,
			String	Data7,
			String	Data8,
			String	Data9,
			String	Data10,
			String	Data11,
			String	Data12,
			String	Data13,
			String	Data14,
			String	Data15,
			String	Data16,
			String	Data17,
			String	Data18,
			String	Data19,
			String	Data20,
			String	Data21,
			String	Data22,
			String	Data23,
			String	Data24,
			String	Data25,
			String	Data26,
			String	Data27,
			String	Data28,
			String	Data29,
			String	Data30,
			String	Address,
			long StartDateFromEpoch,
			PointF	location,
			long DueDateFromEpoch, 
			String CustomerName, 
			String CustomerPoiGuid, 
			eTaskStatus taskStatus,
			ArrayList<NameValueCollection> vecAdditionalInfoXML,
			ArrayList<TaskExternalFile> vecExternalFiles,
			boolean IsLimitCatalog,
			String CategoryCode,
			String CategoryGuid,
			String LimitCatalogCategoriesSelectionToCodes,
			String LimitCatalogItemsSelectionToCatalogNumbers,
			short CategoryImportance,
			String TaskGuid,
			int CategoryFlags,
			double MaximalRadiusForEntriesKM,
			int Flags,
			int OrderInRoute,
			String Email,
			String Categories,
			int TaskTypeFlags,
			int WorkOrderId,
			String WorkOrderDescription,
			int WorkOrderNum,
			int Priority)
	{
		super(Guid,Name, location, 0.0f, null,false); 

		// Uses the taskStatus parameter because m_TaskStatus has not been assigned yet at this
		// point.
		setIcon(getBitmapAccordingToStatus(taskStatus));

		m_TaskStatus = taskStatus;
		m_EmployeeName = EmployeeName;
		m_CustomerName = CustomerName;

		if (AppConfiguration.isRTL())
			m_CustomerNameForCanvas = Utils.ReverseString(m_CustomerName);
		else
			m_CustomerNameForCanvas = m_CustomerName;

		// A null category becomes "" so that [Category] replacement and contains() have a string
		// to work on.
		if (Categoryname != null)
			m_CategoryName = Categoryname;
		else
			m_CategoryName = "";

		m_CategoryImportance = CategoryImportance;

		m_Notes = Notes;
		m_CoordinationPhone = CoordinationPhone;
		m_CoordinationPhone2 = CoordinationPhone2;
		m_ContactName = ContactName;
		m_TimeWindows = TimeWindows;
		m_Data1 = Data1;
		m_Data2 = Data2;
		m_Data3 = Data3;
		m_Data4 = Data4;
		m_Data5 = Data5;
		m_Data6 = Data6;
		m_Data7 = Data7;
		m_Data8 = Data8;
		m_Data9 = Data9;
		m_Data10 = Data10;
		m_Data11 = Data11;
		m_Data12 = Data12;
		m_Data13 = Data13;
		m_Data14 = Data14;
		m_Data15 = Data15;
		m_Data16 = Data16;
		m_Data17 = Data17;
		m_Data18 = Data18;
		m_Data19 = Data19;
		m_Data20 = Data20;
		m_Data21 = Data21;
		m_Data22 = Data22;
		m_Data23 = Data23;
		m_Data24 = Data24;
		m_Data25 = Data25;
		m_Data26 = Data26;
		m_Data27 = Data27;
		m_Data28 = Data28;
		m_Data29 = Data29;
		m_Data30 = Data30;
		m_Address = Address;

		m_StartDateFromEpoch = StartDateFromEpoch;
		// Formatted at construction time. The [StartDate] and [DueDate] tokens reuse these stored
		// strings rather than formatting again.
		m_StartDateString = Utils.ConvertDateToString(new java.util.Date(m_StartDateFromEpoch));
		m_StartDateStringShort = Utils.ConvertDateToStringShort(new java.util.Date(m_StartDateFromEpoch));
		
		m_DueDateFromEpoch = DueDateFromEpoch;
		m_CustomerPoiGuid = CustomerPoiGuid;
		m_DueDateString = Utils.ConvertDateToString(new java.util.Date(m_DueDateFromEpoch));
		m_DueDateStringShort = Utils.ConvertDateToStringShort(new java.util.Date(m_DueDateFromEpoch));
		
		m_VecAdditionalInfoXML = vecAdditionalInfoXML;
		m_VecExternalFiles = vecExternalFiles;
		m_IsLimitCatalog = IsLimitCatalog;
		m_LimitCatalogCategoriesSelectionToCodes = LimitCatalogCategoriesSelectionToCodes;
		m_LimitCatalogItemsSelectionToCatalogNumbers = LimitCatalogItemsSelectionToCatalogNumbers;
		m_CategoryCode = CategoryCode;
		m_CategoryGuid = CategoryGuid;
		m_TaskGuid = TaskGuid;
		m_CategoryFlags = CategoryFlags;
		m_MaximalRadiusForEntriesKM = MaximalRadiusForEntriesKM;
		m_Flags = Flags;
		m_OrderInRoute = OrderInRoute;
		// Coerced to "" so that equalsToTask and token replacement can call methods on these
		// fields without a null check.
		m_Email = Email != null ? Email : "";
		m_Categories = Categories != null ? Categories : "";

		m_TaskTypeFlags = TaskTypeFlags;

		m_WorkOrderId = WorkOrderId;
		m_WorkOrderDescription = WorkOrderDescription;
		m_WorkOrderNum = WorkOrderNum;

		m_Priority = Priority;

		// The display rows are expanded once, here, after every field has been assigned.
		// setStatus and setDistance do not rebuild the rows, and [EntryDate] keeps whatever
		// timestamp was current at construction.
		m_DisplayRow1 = getStringAccordingToToken(AppConfiguration.TaskDisplayRow1);
		m_DisplayRow2 = getStringAccordingToToken(AppConfiguration.TaskDisplayRow2);
		m_DisplayRow3 = getStringAccordingToToken(AppConfiguration.TaskDisplayRow3);
	}

	/**
	 * Reports whether the stored fields match a freshly received set of values, comparing
	 * identity, location, status, the text fields, dates, catalog limits and flags. Employee name,
	 * category name, code, GUID and importance, IsLimitCatalog, task type flags, additional info
	 * and external files are not compared.
	 */
	public boolean equalsToTask( 
			String Name,
			String GUID,
			String Notes,
			String CoordinationPhone, 
			String CoordinationPhone2,
			String ContactName,
			String TimeWindows,
			String Data1,
			String Data2,
			String Data3,
			String Data4,
			String Data5,
			String Data6,
			String Data7,
			String Data8,
			String Data9,
			String Data10,
			String Data11,
			String Data12,
			String Data13,
			String Data14,
			String Data15,
			String Data16,
			String Data17,
			String Data18,
			String Data19,
			String Data20,
			String Data21,
			String Data22,
			String Data23,
			String Data24,
			String Data25,
			String Data26,
			String Data27,
			String Data28,
			String Data29,
			String Data30,
			String Address,
			long StartDateFromEpoch,
			PointF location,
			long DueDateFromEype,
			String CustomerName,
			String CustomerPoiGuid,
			eTaskStatus THReferenceType,
			String LimitCatalogCategoriesSelectionToCodes,
			String LimitCatalogItemsSelectionToCatalogNumbers,
			String TaskGuid,
			int CategoryFlags,
			double MaximalRadiusForEntriesKM,
			int Flags,
			int OrderOnRoute,
			String Email,
			String Categories,
			int WorkOrderId,
			String WorkOrderDescription,
			int WorkOrderNum,
			int Priority
			)
	{
		// The && chain stops at the first difference. Location is compared by exact float
		// equality. Apart from WorkOrderDescription, each stored string is the receiver of equals,
		// so its stored value must be non-null for the comparison to complete.
		return ((super.getGUID().equals(GUID))                                  && 
				(super.getName().equals(Name))			    			    && 
				// for now, check simple attributes:
				(super.getLocation().x == location.x)						&&
				(super.getLocation().y == location.y)						&&
				(m_TaskStatus.equals(THReferenceType))						&&
				(m_CustomerName.equals(CustomerName))						&&
				(m_Notes.equals(Notes))										&&
				(m_CoordinationPhone.equals(CoordinationPhone))				&&
				(m_CoordinationPhone2.equals(CoordinationPhone2))			&&
				(m_ContactName.equals(ContactName))							&&
				(m_TimeWindows.equals(TimeWindows))							&&
				(m_Data1.equals(Data1))										&&
				(m_Data2.equals(Data2))										&&
				(m_Data3.equals(Data3))										&&
				(m_Data4.equals(Data4))										&&
				(m_Data5.equals(Data5))										&&
				(m_Data6.equals(Data6))										&&
				(m_Data7.equals(Data7))										&&
				(m_Data8.equals(Data8))										&&
				(m_Data9.equals(Data9))										&&
				(m_Data10.equals(Data10))									&&
				(m_Data11.equals(Data11))									&&
				(m_Data12.equals(Data12))					    			&&
				(m_Data13.equals(Data13)) 							  		&&
				(m_Data14.equals(Data14))									&&
				(m_Data15.equals(Data15))									&&
				(m_Data16.equals(Data16))									&&
				(m_Data17.equals(Data17))									&&
				(m_Data18.equals(Data18))									&&
				(m_Data19.equals(Data19))									&&
				(m_Data20.equals(Data20))									&&
				(m_Data21.equals(Data21))									&&
				(m_Data22.equals(Data22))									&&
				(m_Data23.equals(Data23))									&&
				(m_Data24.equals(Data24))									&&
				(m_Data25.equals(Data25))									&&
				(m_Data26.equals(Data26))									&&
				(m_Data27.equals(Data27))									&&
				(m_Data28.equals(Data28))									&&
				(m_Data29.equals(Data29))									&&
				(m_Data30.equals(Data30))									&&
				(m_Address.equals(Address))									&&
				(m_StartDateFromEpoch == StartDateFromEpoch)				&&
				(m_DueDateFromEpoch == DueDateFromEype)						&&
				(m_CustomerPoiGuid.equals(CustomerPoiGuid))					&&
				(m_LimitCatalogCategoriesSelectionToCodes.equals(LimitCatalogCategoriesSelectionToCodes))				&&
				(m_LimitCatalogItemsSelectionToCatalogNumbers.equals(LimitCatalogItemsSelectionToCatalogNumbers))		&&
				(m_TaskGuid.equals(TaskGuid))																			&&
				(m_CategoryFlags == CategoryFlags)																		&&
				(m_MaximalRadiusForEntriesKM == MaximalRadiusForEntriesKM)												&&
				(m_Flags == Flags)																		&&
				(m_OrderInRoute == OrderOnRoute)																		&&
				(m_Email.equals(Email)) 																				&&
				(m_Categories.equals(Categories)) 																		&&
				(m_WorkOrderId == WorkOrderId)																			&&
				(m_WorkOrderDescription == null ? WorkOrderDescription == null : m_WorkOrderDescription.equals(WorkOrderDescription)) &&
				(m_WorkOrderNum == WorkOrderNum)																		&&
				(m_Priority == Priority)
		);
	}

	/**
	 * Replaces each bracketed token found in Token with the matching value and returns the result.
	 * Tokens are processed in a fixed order, and each replace works on the already-replaced text,
	 * so a value inserted earlier that itself contains a later token's text is expanded as well.
	 * String.replace throws when the replacement is null, so any field whose token appears must be
	 * non-null.
	 */
	public String getStringAccordingToToken(String Token)
	{
		String retval = Token;

		// [EntryType] is taken from TaskToReport.EntryType, not from this task's own fields.
		if (retval.contains("[EntryType]")) 
		{
			retval = retval.replace("[EntryType]", Utils.getEntryTypeString(TaskToReport.EntryType,AppConfiguration.ApplicationContext));
		}
		if (retval.contains("[EntryDate]")) 
		{
			// Uses the event timestamp at the moment of the call, so the same template gives a
			// different result each time it is expanded.
			retval = retval.replace("[EntryDate]", Utils.ConvertDateToString(	new java.util.Date(	Utils.getCurrentEventTimeStamp())));
		}

		if (retval.contains("[Description]"))
		{
			retval = retval.replace("[Description]",getName());
		}
		if (retval.contains("[CustomerName]"))
		{
			retval = retval.replace("[CustomerName]",m_CustomerName);
		}
		if (retval.contains("[EmployeeName]"))
		{
			retval = retval.replace("[EmployeeName]",m_EmployeeName);
		}
		if (retval.contains("[Category]"))
		{
			retval = retval.replace("[Category]",m_CategoryName);
		}
		// The closing bracket keeps this token from matching inside [CoordinationPhone2], so the
		// order of these two steps does not matter.
		if (retval.contains("[CoordinationPhone]"))
		{
			retval = retval.replace("[CoordinationPhone]",m_CoordinationPhone);
		}
		if (retval.contains("[CoordinationPhone2]"))
		{
			retval = retval.replace("[CoordinationPhone2]",m_CoordinationPhone2);
		}
		if (retval.contains("[ContactName]"))
		{
			retval = retval.replace("[ContactName]",m_ContactName);
		}
		if (retval.contains("[TimeWindows]"))
		{
			retval = retval.replace("[TimeWindows]",m_TimeWindows);
		}
		// As with the phones, [Data1] cannot match inside [Data10] through [Data19], because the
		// next character there is a digit rather than "]".
		if (retval.contains("[Data1]"))
		{
			retval = retval.replace("[Data1]",m_Data1);
		}
		if (retval.contains("[Data2]"))
		{
			retval = retval.replace("[Data2]",m_Data2);
		}
		if (retval.contains("[Data3]"))
		{
			retval = retval.replace("[Data3]",m_Data3);
		}
		if (retval.contains("[Data4]"))
		{
			retval = retval.replace("[Data4]",m_Data4);
		}
		if (retval.contains("[Data5]"))
		{
			retval = retval.replace("[Data5]",m_Data5);
		}
		if (retval.contains("[Data6]"))
		{
			retval = retval.replace("[Data6]",m_Data6);
		}
		if (retval.contains("[Data7]"))
		{
			retval = retval.replace("[Data7]",m_Data7);
		}
		if (retval.contains("[Data8]"))
		{
			retval = retval.replace("[Data8]",m_Data8);
		}
		if (retval.contains("[Data9]"))
		{
			retval = retval.replace("[Data9]",m_Data9);
		}
		if (retval.contains("[Data10]"))
		{
			retval = retval.replace("[Data10]",m_Data10);
		}
		if (retval.contains("[Data11]"))
		{
			retval = retval.replace("[Data11]",m_Data11);
		}
		if (retval.contains("[Data12]"))
		{
			retval = retval.replace("[Data12]",m_Data12);
		}
		if (retval.contains("[Data13]"))
		{
			retval = retval.replace("[Data13]",m_Data13);
		}
		if (retval.contains("[Data14]"))
		{
			retval = retval.replace("[Data14]",m_Data14);
		}
		if (retval.contains("[Data15]"))
		{
			retval = retval.replace("[Data15]",m_Data15);
		}
		if (retval.contains("[Data16]"))
		{
			retval = retval.replace("[Data16]",m_Data16);
		}
		if (retval.contains("[Data17]"))
		{
			retval = retval.replace("[Data17]",m_Data17);
		}
		if (retval.contains("[Data18]"))
		{
			retval = retval.replace("[Data18]",m_Data18);
		}
		if (retval.contains("[Data19]"))
		{
			retval = retval.replace("[Data19]",m_Data19);
		}
		if (retval.contains("[Data20]"))
		{
			retval = retval.replace("[Data20]",m_Data20);
		}
		if (retval.contains("[Data21]"))
		{
			retval = retval.replace("[Data21]",m_Data21);
		}
		if (retval.contains("[Data22]"))
		{
			retval = retval.replace("[Data22]",m_Data22);
		}
		if (retval.contains("[Data23]"))
		{
			retval = retval.replace("[Data23]",m_Data23);
		}
		if (retval.contains("[Data24]"))
		{
			retval = retval.replace("[Data24]",m_Data24);
		}
		if (retval.contains("[Data25]"))
		{
			retval = retval.replace("[Data25]",m_Data25);
		}
		if (retval.contains("[Data26]"))
		{
			retval = retval.replace("[Data26]",m_Data26);
		}
		if (retval.contains("[Data27]"))
		{
			retval = retval.replace("[Data27]",m_Data27);
		}
		if (retval.contains("[Data28]"))
		{
			retval = retval.replace("[Data28]",m_Data28);
		}
		if (retval.contains("[Data29]"))
		{
			retval = retval.replace("[Data29]",m_Data29);
		}
		if (retval.contains("[Data30]"))
		{
			retval = retval.replace("[Data30]",m_Data30);
		}
		if (retval.contains("[Address]"))
		{
			retval = retval.replace("[Address]",m_Address);
		}
		if (retval.contains("[DueDate]"))
		{
			retval = retval.replace("[DueDate]", m_DueDateString);
		}
		if (retval.contains("[StartDate]"))
		{
			retval = retval.replace("[StartDate]", m_StartDateString);
		}
		if (retval.contains("[Notes]"))
		{
			retval = retval.replace("[Notes]",m_Notes);
		}
		if (retval.contains("[TaskNum]"))
		{
			// [TaskNum] is the LayerItem GUID, not m_TaskGuid.
			retval = retval.replace("[TaskNum]",getGUID());
		}
		if (retval.contains("[Categories]"))
		{
			retval = retval.replace("[Categories]", m_Categories);
		}
		if (retval.contains("[Email]"))
		{
			retval = retval.replace("[Email]", m_Email);
		}
		if (retval.contains("[WorkOrderDescription]"))
		{
			// The string concatenation turns a null description into the literal text "null"
			// instead of throwing.
			retval = retval.replace("[WorkOrderDescription]", "" + m_WorkOrderDescription);
		}

		// Application self-tokens:
		if (retval.contains("[Task.CatalogItems.TotalPrice]"))
		{
			// When TaskToReport.CatalogItems is null, the token is left in the text unreplaced.
			if (TaskToReport.CatalogItems!=null)
			{
				double TotalPrice = 0;
				// Sums only billable items. For example, billable items of 10.0 and 5.25 plus a
				// non-billable item of 3.0 give 15.25.
				for (CatalogItemToSend c : TaskToReport.CatalogItems)
				{
					if (c.getIsBillable())
						TotalPrice += c.getNetoPriceIncludingQuantity();
				}
				// The "#.##" pattern drops trailing zeros and keeps at most two decimals: 15.25
				// becomes "15.25", 10.0 becomes "10" and 3.456 becomes "3.46".
				String s = new DecimalFormat("#.##").format(TotalPrice);
				retval = retval.replace("[Task.CatalogItems.TotalPrice]",s);
			}
		}

		return retval;
	}

	
	/**
	 * Returns every additional-info entry that matches an [AdditionalInfo.…] token, and an empty
	 * list for any other token.
	 */
	public Collection<String> getStringsAccordingToToken(String Token, ArrayList<FormFieldToSend> formFields)
	{
		ArrayList<String> retval = new ArrayList<String>();

		if (Token.contains("[AdditionalInfo."))
		{
			// Any exception, such as a token too short to cut or a null additional-info list, is
			// swallowed. The list is then returned with whatever had been collected before the
			// exception.
			try
			{
				// Takes the text between the first dot and the final character. For example,
				// "[AdditionalInfo.Color.value]" has its first dot at index 15, so xx becomes
				// "Color.value".
				String  xx = Token.substring(Token.indexOf(".") + 1, Token.length() - 1);
				// A nested bracketed id, as in "[AdditionalInfo.[FieldId]]", is passed to
				// Utils.replaceStrings together with id/value pairs built from the form fields.
				// Fields that have a null id or a null value are skipped.
				if (formFields!=null && xx.startsWith("[") && xx.endsWith("]"))
				{
					ArrayList<KeyValuePair> vecKvp = new ArrayList<KeyValuePair>();
					for(FormFieldToSend f : formFields)
					{
						String s = null;
						
						// Prefers the non-empty behind-value over the displayed value.
						if (f.getValueBehind() != null && f.getValueBehind().length() > 0)
							s = f.getValueBehind();
						else
							s = f.getValue();
						
						if (f.getId() != null && s != null)
							vecKvp.add(new KeyValuePair(f.getId(), s));
					}

					xx = Utils.replaceStrings(xx, vecKvp);
				}
				
				String[] SubParam = xx.split("\\."); // split takes a regex, so the dot is escaped

				// With exactly two parts, the first part is matched against the entry id and the
				// second part chooses the field to return. With one part, or with three or more,
				// the whole of xx is compared with the id and the entry's Value is returned.
				if (SubParam.length == 2)
				{
					for (NameValueCollection n : m_VecAdditionalInfoXML)
					{
						for (KeyValuePair kvp : n.GetItems())
						{
							if (kvp.Id().equals(SubParam[0]))
							{
								// The comparison ignores case: "text" gives Key, "value" gives
								// Value, and any other word falls back to Key. For example,
								// "Color.VALUE" returns the Value of every entry whose id is
								// "Color".
								switch (SubParam[1].toLowerCase())
								{
								case "text":
									retval.add(kvp.Key());
									break;
								case "value":
									retval.add(kvp.Value());
									break;
								default:
									retval.add(kvp.Key());
									break;
								}
							}
						}
					}
				}
				else
				{
					for (NameValueCollection n : m_VecAdditionalInfoXML)
					{
						for (KeyValuePair kvp : n.GetItems())
						{
							if (kvp.Id().equals(xx))
							{
								retval.add(kvp.Value());
							}
						}
					}
				}
			}
			catch (Exception e)
			{
				//ok
			}
		}

		return retval;
	}

	
	// returns the other side of the pair whose side matches TextToSearch
	public String getStringsAccordingToToken(String Token, String TextToSearch, ArrayList<FormFieldToSend> formFields)
	{
		// Parses the token as the first overload does, then returns the first match found across
		// all collections. Failures and any token without exactly two dot-separated parts give "".
		if (Token.contains("[AdditionalInfo."))
		{
			try
			{
				String  xx = Token.substring(Token.indexOf(".") + 1, Token.length() - 1);
				if (formFields!=null && xx.startsWith("[") && xx.endsWith("]"))
				{
					ArrayList<KeyValuePair> vecKvp = new ArrayList<KeyValuePair>();
					for(FormFieldToSend f : formFields)
					{
						String s = null;
						
						if (f.getValueBehind() != null && f.getValueBehind().length() > 0)
							s = f.getValueBehind();
						else
							s = f.getValue();
						
						if (f.getId() != null && s != null)
							vecKvp.add(new KeyValuePair(f.getId(), s));
					}
					
					xx = Utils.replaceStrings(xx, vecKvp);
				}

				String[] SubParam = xx.split("\\."); // split takes a regex, so the dot is escaped

				// Only the two-part id.field form is searched here. The single-part form that the
				// first overload supports returns "".
				if (SubParam.length == 2)
				{
					for (NameValueCollection n : m_VecAdditionalInfoXML)
					{
						for (KeyValuePair kvp : n.GetItems())
						{
							if (kvp.Id().equals(SubParam[0]))
							{
								switch (SubParam[1].toLowerCase())
								{
								// For "value", TextToSearch is compared with the entry's Key, and
								// the Value is returned.
								case "value":
									if (kvp.Key().equals(TextToSearch))
										return kvp.Value();
									break;
								// For "text" or any other word, TextToSearch is compared with the
								// entry's Value, and the Key is returned.
								case "text":
								default:
									if (kvp.Value().equals(TextToSearch))
										return kvp.Key();
									break;
								}
							}
						}
					}
				}
			}
			catch (Exception e)
			{

			}
		}

		return "";
	}

	public String getEmployeeName()
	{
		return m_EmployeeName;
	}


	public String getCategoryName()
	{
		return m_CategoryName;
	}

	public String getCategoryCode()
	{
		return m_CategoryCode;
	}

	public String getCategoryGuid()
	{
		return m_CategoryGuid;
	}


	public String getNotes()
	{
		return m_Notes;
	}


	public String getCoordinationPhone()
	{
		return m_CoordinationPhone;
	}
	public String getCoordinationPhone2()
	{
		return m_CoordinationPhone2;
	}

	public String getContactName()
	{
		return m_ContactName;
	}

	public String getTimeWindows()
	{
		return m_TimeWindows;
	}
	public String getData1()
	{
		return m_Data1;

	}
	public String getData2()
	{
		return m_Data2;
	}
	public String getData3()
	{
		return m_Data3;
	}
	public String getData4()
	{
		return m_Data4;
	}
	public String getData5()
	{
		return m_Data5;
	}
	public String getData6()
	{
		return m_Data6;
	}
	public String getData7()
	{
		return m_Data7;
	}
	public String getData8()
	{
		return m_Data8;
	}
	public String getData9()
	{
		return m_Data9;
	}
	public String getData10()
	{
		return m_Data10;
	}
	public String getData11()
	{
		return m_Data11;
	}
	public String getData12()
	{
		return m_Data12;
	}
	public String getData13()
	{
		return m_Data13;
	}
	public String getData14()
	{
		return m_Data14;
	}
	public String getData15()
	{
		return m_Data15;
	}


	public String getData16()
	{
		return m_Data16;
	}


	public String getData17()
	{
		return m_Data17;
	}


	public String getData18()
	{
		return m_Data18;
	}
	public String getData19()
	{
		return m_Data19;
	}


	public String getData20()
	{
		return m_Data20;
	}


	public String getData21()
	{
		return m_Data21;
	}


	public String getData22()
	{
		return m_Data22;
	}
	public String getData23()
	{
		return m_Data23;
	}


	public String getData24()
	{
		return m_Data24;
	}


	public String getData25()
	{
		return m_Data25;
	}


	public String getData26()
	{
		return m_Data26;
	}
	public String getData27()
	{
		return m_Data27;
	}


	public String getData28()
	{
		return m_Data28;
	}


	public String getData29()
	{
		return m_Data29;
	}


	public String getData30()
	{
		return m_Data30;
	}
	public String getAddress()
	{
		return m_Address;
	}
	
	public String getWorkOrderDescription()
	{
		return m_WorkOrderDescription;
	}

	
	public int getWorkOrderId()
	{
		return m_WorkOrderId;
	}
	
	
	public int getPriority()
	{
		return m_Priority;
	}
	
	
	public int getWorkOrderNum()
	{
		return m_WorkOrderNum;
	}
	
	
	public long getDueDateFromEpoch()
	{
		return m_DueDateFromEpoch;
	}

	public long getStartDateFromEpoch()
	{
		return m_StartDateFromEpoch;
	}

	public String getCustomerName()
	{
		return m_CustomerName;
	}

	public String getCustomerNameForCanvas()
	{
		return m_CustomerNameForCanvas;
	}
	
	public String getCustomerPoiGuid()
	{
		return m_CustomerPoiGuid;
	}


	public String getDueDateString()
	{
		return m_DueDateString;
	}

	public String getStartDateString()
	{
		return m_StartDateString;
	}



	public String getDueDateStringShort()
	{
		return m_DueDateStringShort;
	}

	public String getStartDateStringShort()
	{
		return m_StartDateStringShort;
	}

	public eTaskStatus getStatus()
	{
		return m_TaskStatus;
	}

	public ArrayList<NameValueCollection> getVecAdditionalInfoXML()
	{
		return m_VecAdditionalInfoXML;
	}

	public ArrayList<TaskExternalFile> getVecExternalFiles()
	{
		return m_VecExternalFiles;
	}

	/**
	 * Replaces only the status field. The icon chosen at construction stays as it was.
	 */
	public void setStatus(eTaskStatus THRefereceType)
	{
		m_TaskStatus = THRefereceType;
	}

	public boolean isLimitCatalog()
	{
		return m_IsLimitCatalog;
	}

	public String getLimitCatalogCategoriesSelectionToCodes()
	{
		return m_LimitCatalogCategoriesSelectionToCodes;
	}

	public String getLimitCatalogItemsSelectionToCatalogNumbers()
	{
		return m_LimitCatalogItemsSelectionToCatalogNumbers;
	}

	public String getDisplayRow1()
	{
		return m_DisplayRow1;
	}

	public String getDisplayRow2()
	{
		return m_DisplayRow2;
	}

	public String getDisplayRow3()
	{
		return m_DisplayRow3;
	}

	public String getTaskGuid()
	{
		return m_TaskGuid;
	}

	public short getCategoryImportance()
	{
		return m_CategoryImportance;
	}

	public int getCategoryFlags()
	{
		return m_CategoryFlags;
	}

	/**
	 * True when any bit of Flag is set in m_CategoryFlags. For example, passing 0x3 when the
	 * category flags are 0x2 gives true.
	 */
	public boolean CheckCategoryFlag(int Flag)
	{
		return (Flag & m_CategoryFlags) > 0;
	}

	public double getMaximalRadiusForEntriesKM()
	{
		return m_MaximalRadiusForEntriesKM;
	}

	public double getDistance()
	{
		return m_Distance;
	}

	public void setDistance(double distKM)
	{
		m_Distance = distKM;
	}


	/**
	 * True when any bit of Flag is set in m_Flags. Passing Flags_ProhibitEntriesOutSideRadius when
	 * m_Flags is 0x5 gives true.
	 */
	public boolean CheckFlag(int Flag)
	{
		return (Flag & m_Flags) > 0;
	}

	public int getFlags()
	{
		return m_Flags;
	}


	public int getOrderInRoute()
	{
		return m_OrderInRoute;
	}

	public String getEmail()
	{
		return m_Email;
	}

	/**
	 * Getter and setter share the name and are told apart only by their parameter list.
	 */
	public boolean IsSelected()
	{
		return m_IsSelected;
	}

	public void IsSelected(boolean value)
	{
		m_IsSelected = value;
	}

	
	public String getCategories()
	{
		return m_Categories;
	}

	public boolean CheckTaskTypeFlags(int flag)
	{
		return (flag & m_TaskTypeFlags) > 0;
	}

	
	public int getTaskTypeFlags()
	{
		return m_TaskTypeFlags;
	}
	
	/**
	 * Reports whether the task can be located. The first check passes if the linked POI has a
	 * non-empty city, street or house number, or has coordinates. Otherwise the task's own
	 * non-empty address counts, and last its own coordinates.
	 */
	@Override
	public boolean hasLocation()
	{
		POI poi;
		if (getCustomerPoiGuid() != null && getCustomerPoiGuid().length() > 0)
		{
			// The customer POI GUID is looked up in AppConfiguration.DB. A null result simply
			// moves the check on to the task's own fields.
			poi = AppConfiguration.DB.getPoiByGuidOrCustomerNum(getCustomerPoiGuid());
			if (poi != null && 
				((poi.getCityName() != null && poi.getCityName().length() > 0) || 
				(poi.getStreet() != null && poi.getStreet().length() > 0) || 
				(poi.getHouseNumber() != null && poi.getHouseNumber().length() > 0) || 
				(poi.getLocation() != null && (poi.getLocation().x != 0.0f && poi.getLocation().y != 0.0f))))
				return true;
		}
		
		if (m_Address != null && m_Address.length() > 0)
			return true;
		
		// A coordinate counts only when both x and y are non-zero, so (32.1, 0.0) is treated as
		// having no location.
		if (getLocation() != null && (getLocation().x != 0.0f && getLocation().y != 0.0f))
			return true;
		
		return false;
	}
	
	
	public String getUriForWaze()
	{
		POI poi;
		Float EastCoord;
		Float NorthCoord;

		String retval = new String();
		if (getCustomerPoiGuid() != null && getCustomerPoiGuid().length() > 0)
		{
			poi = AppConfiguration.DB.getPoiByGuidOrCustomerNum(getCustomerPoiGuid());
		}
		else
		{
			poi = null;
		}

		// coordinates first, unless system module 0x10000000 or navigate option 1 asks for the address first
		if (!AppConfiguration.CheckSystemModules(0x10000000) && AppConfiguration.NavigateOption != 1)
		{
			// POI coordinates take precedence over the task's own coordinates, and both must have
			// non-zero x and y.
			if (poi != null && poi.getLocation() != null &&
					(poi.getLocation().x != 0.0f && poi.getLocation().y != 0.0f))
			{
				NorthCoord = poi.getLocation().x;
				EastCoord = poi.getLocation().y;
				retval = String.format(Locale.US, "waze://?ll=%f,%f&z=10&navigate=yes",
						EastCoord,
						NorthCoord);
			}
			else if (getLocation() != null && (getLocation().x != 0.0f && getLocation().y != 0.0f))
			{
				NorthCoord = getLocation().x;
				EastCoord = getLocation().y;
				retval = String.format(Locale.US, "waze://?ll=%f,%f&z=10&navigate=yes",
						EastCoord,
						NorthCoord);
			}
			else if (poi != null && (poi.getCityName() != null && poi.getCityName().length() > 0) &&
					(poi.getStreet() != null && poi.getStreet().length() > 0) &&
					(poi.getHouseNumber() != null && poi.getHouseNumber().length() > 0))
			{
				// The structured address query needs all three of city, street and house number.
				// Each part is URI-encoded and the parts are joined by commas.
				retval = String.format(Locale.US, "waze://?q=%s,%s,%s&navigate=yes",
						Uri.encode(poi.getCityName()),
						Uri.encode(poi.getStreet()),
						Uri.encode(poi.getHouseNumber()));
			}
			else if (getAddress() != null && getAddress().length() > 0)
			{
				// The free-text address is encoded as a single query value, so spaces become %20.
				retval = String.format(Locale.US, "waze://?q=%s&navigate=yes", Uri.encode(getAddress()));
			}
		}
		else
		{
			// Same four candidates in the other order: the POI address, then the task address,
			// then the POI coordinates, then the task coordinates.
			if (poi != null && (poi.getCityName() != null && poi.getCityName().length() > 0) &&
					(poi.getStreet() != null && poi.getStreet().length() > 0) &&
					(poi.getHouseNumber() != null && poi.getHouseNumber().length() > 0))
			{
				retval = String.format(Locale.US, "waze://?q=%s,%s,%s&navigate=yes",
						Uri.encode(poi.getCityName()),
						Uri.encode(poi.getStreet()),
						Uri.encode(poi.getHouseNumber()));
			}
			else if (getAddress() != null && getAddress().length() > 0)
			{
				retval = String.format(Locale.US, "waze://?q=%s&navigate=yes", Uri.encode(getAddress()));
			}
			else if (poi != null && poi.getLocation() != null &&
					(poi.getLocation().x != 0.0f && poi.getLocation().y != 0.0f))
			{
				NorthCoord = poi.getLocation().x;
				EastCoord = poi.getLocation().y;
				retval = String.format(Locale.US, "waze://?ll=%f,%f&z=10&navigate=yes",
						EastCoord,
						NorthCoord);
			}
			else if (getLocation() != null && (getLocation().x != 0.0f && getLocation().y != 0.0f))
			{
				NorthCoord = getLocation().x;
				EastCoord = getLocation().y;
				retval = String.format(Locale.US, "waze://?ll=%f,%f&z=10&navigate=yes",
						EastCoord,
						NorthCoord);
			}
		}

		return retval;
	}

	/**
	 * The trailing comments give the ordinals. These differ from the bit codes returned by
	 * getTaskStatusAsInt: EnRoute, for instance, has ordinal 4 but code 256.
	 */
	public enum eTaskStatus
    {
		None,	        // 0
        NewTask,	    // 1
        SMSSent,	    // 2
        Acknowledged,   // 3
		EnRoute,	    // 4
		InProgress,     // 5
        Suspended,	    // 6
        Closed,	        // 7
        Canceled,	    // 8
		NotDone,	    // 9
		Loading,	    // 10
		Unloading,	    // 11
		Draft,			// 12
		Declined,	    // 13
		Arrived,	    // 14
		Custom1,	    // 15
		Custom2,	    // 16
		Custom3,	    // 17
		Custom4,	    // 18

	}

	/**
	 * Maps the status to a single-bit code, skipping 16384 and 32768 between Arrived and Custom1.
	 * None falls to the default, so it gives 1, the same code as NewTask.
	 */
	public int getTaskStatusAsInt()
	{
		switch (m_TaskStatus)
		{
			case NewTask:
				return 1;
			case SMSSent:
				return 2;
			case Acknowledged:
				return 4;
			case InProgress:
				return 8;
			case Suspended:
				return 16;
			case Closed:
				return 32;
			case Canceled:
				return 64;
			case NotDone:
				return 128;
			case EnRoute:
				return 256;
			case Loading:
				return 512;
			case Unloading:
				return 1024;
			case Draft:
				return 2048;
			case Declined:
				return 4096;
			case Arrived:
				return 8192;
			case Custom1:
				return 65536;
			case Custom2:
				return 131072;
			case Custom3:
				return 262144;
			case Custom4:
				return 524288;
			default:
				return 1;
		}
	}

	/**
	 * Maps a bit code from getTaskStatusAsInt to a display label taken from string resources. Both
	 * 1 and 2 give the New label, and any unknown code gives New as well.
	 */
	public static String getTaskStatusAsString(int Status)
	{
		switch (Status)
		{
			case 1:
				return AppConfiguration.ApplicationContext.getString(R.string.New);
			case 2:
				return AppConfiguration.ApplicationContext.getString(R.string.New);
			case 4:
				return AppConfiguration.ApplicationContext.getString(R.string.Confirmed);
			case 8:
				return AppConfiguration.ApplicationContext.getString(R.string.InProgress);
			case 16:
				return AppConfiguration.ApplicationContext.getString(R.string.Suspended);
			case 32:
				return AppConfiguration.ApplicationContext.getString(R.string.Closed);
			case 64:
				return AppConfiguration.ApplicationContext.getString(R.string.Canceled);
			case 128:
				return AppConfiguration.ApplicationContext.getString(R.string.NotDone);
			case 256:
				return AppConfiguration.ApplicationContext.getString(R.string.EnRoute);
			case 512:
				return AppConfiguration.ApplicationContext.getString(R.string.Loading);
			case 1024:
				return AppConfiguration.ApplicationContext.getString(R.string.Unloading);
			case 2048:
				return AppConfiguration.ApplicationContext.getString(R.string.Draft);
			case 4096:
				return AppConfiguration.ApplicationContext.getString(R.string.Decline);
			case 8192:
				return AppConfiguration.ApplicationContext.getString(R.string.Arrived);
			case 65536:
				// The custom statuses return fixed untranslated text rather than a string
				// resource.
				return "Custom1";
			case 131072:
				return "Custom2";
			case 262144:
				return "Custom3";
			case 524288:
				return "Custom4";
			default:
				return AppConfiguration.ApplicationContext.getString(R.string.New);
		}
	}

	
	// task priority first, category importance as fallback
	public int getPriorityColor()
	{
		// Returns a color resource id rather than a color value. Task priority 1 to 6 is used
		// first: a priority of 0 with category importance 4 falls through to the second switch and
		// gives HighPriority.
		switch (m_Priority)
		{
			case 1:
				return R.color.LowestPriority;
			case 2:
				return R.color.LowPriority;
			case 3:
				return R.color.NormalPriority;
			case 4:
				return R.color.HighPriority;
			case 5:
				return R.color.HighestPriority;
			case 6:
				return R.color.UrgentPriority;
			default:
				break;
		}		

		switch (m_CategoryImportance)
		{
			case 1:
				return R.color.LowestPriority;
			case 2:
				return R.color.LowPriority;
			case 3:
				return R.color.NormalPriority;
			case 4:
				return R.color.HighPriority;
			case 5:
				return R.color.HighestPriority;
			case 6:
				return R.color.UrgentPriority;

			default:
				// -1 means neither the priority nor the category importance is in the range 1 to
				// 6.
				return -1;
		}		
	}

	/**
	 * Returns the cached bitmap for a status, decoding the drawable through the application
	 * context the first time that status is requested. The first decode needs
	 * AppConfiguration.ApplicationContext to be set.
	 */
	public Bitmap getBitmapAccordingToStatus(eTaskStatus Status)
	{
		switch (Status)
		{

		// NewTask and SMSSent share a single cached bitmap.
		case NewTask:
		case SMSSent:
			if (IconNewTask == null)
				IconNewTask = BitmapFactory.decodeResource(AppConfiguration.ApplicationContext.getResources(), R.drawable.mail_64);  
			return IconNewTask;

		case Acknowledged:
			if (IconAcknowledged == null)
				IconAcknowledged = BitmapFactory.decodeResource(AppConfiguration.ApplicationContext.getResources(), R.drawable.mailbox_64);  
			return IconAcknowledged;

		case Suspended:
			if (IconSuspended == null)
				IconSuspended = BitmapFactory.decodeResource(AppConfiguration.ApplicationContext.getResources(), R.drawable.pause_64);  
			return IconSuspended;

		case Closed:
			if (IconClosed == null)
				IconClosed = BitmapFactory.decodeResource(AppConfiguration.ApplicationContext.getResources(), R.drawable.list_ok_64);  
			return IconClosed;

		case NotDone:
			if (IconNotDone == null)
				IconNotDone = BitmapFactory.decodeResource(AppConfiguration.ApplicationContext.getResources(), R.drawable.list_notdone_64);  
			return IconNotDone;

		case EnRoute:
			if (IconEnRoute == null)
				IconEnRoute = BitmapFactory.decodeResource(AppConfiguration.ApplicationContext.getResources(), R.drawable.road_64);  
			return IconEnRoute;

		case Loading:
			if (IconLoading == null)
				IconLoading = BitmapFactory.decodeResource(AppConfiguration.ApplicationContext.getResources(), R.drawable.loading_64);  
			return IconLoading;

		case Unloading:
			if (IconUnloading == null)
				IconUnloading = BitmapFactory.decodeResource(AppConfiguration.ApplicationContext.getResources(), R.drawable.unloading_64);  
			return IconUnloading;

		case Declined:
			if (IconDeclined == null)
				IconDeclined = BitmapFactory.decodeResource(AppConfiguration.ApplicationContext.getResources(), R.drawable.delete_64);
			return IconDeclined;

		case Arrived:
			if (IconArrived == null)
				IconArrived = BitmapFactory.decodeResource(AppConfiguration.ApplicationContext.getResources(), R.drawable.flag_square_64);
			return IconArrived;

		// Each custom status has its own cache field even though all four decode the same
		// drawable.
		case Custom1:
			if (IconCustom1 == null)
				IconCustom1 = BitmapFactory.decodeResource(AppConfiguration.ApplicationContext.getResources(), R.drawable.list);
			return IconCustom1;
		case Custom2:
			if (IconCustom2 == null)
				IconCustom2 = BitmapFactory.decodeResource(AppConfiguration.ApplicationContext.getResources(), R.drawable.list);
			return IconCustom2;
		case Custom3:
			if (IconCustom3 == null)
				IconCustom3 = BitmapFactory.decodeResource(AppConfiguration.ApplicationContext.getResources(), R.drawable.list);
			return IconCustom3;
		case Custom4:
			if (IconCustom4 == null)
				IconCustom4 = BitmapFactory.decodeResource(AppConfiguration.ApplicationContext.getResources(), R.drawable.list);
			return IconCustom4;
			// None, InProgress, Canceled and Draft all land here and share IconInProgress.
			default:
				if (IconInProgress == null)
					IconInProgress = BitmapFactory.decodeResource(AppConfiguration.ApplicationContext.getResources(), R.drawable.list);
				return IconInProgress;
		}
	}


	/**
	 * Case-sensitive substring search over the name, GUID, notes, address, contact and phone
	 * fields, category, customer, time windows and the thirty data fields. Email, the category
	 * list and the work order fields are not searched. An empty constraint matches every task, and
	 * each searched getter must return a non-null value.
	 */
	public boolean contains(String constraint)
	{
		return (getAddress().contains(constraint) ||
				getCategoryName().contains(constraint) ||
				getCoordinationPhone().contains(constraint) ||
				getCoordinationPhone2().contains(constraint) ||
				getCustomerName().contains(constraint) ||
				getTimeWindows().contains(constraint) ||
				getData1().contains(constraint) ||
				getData2().contains(constraint) ||
				getData3().contains(constraint) ||
				getData4().contains(constraint) ||
				getData5().contains(constraint) ||
				getData6().contains(constraint) ||
				getData7().contains(constraint) ||
				getData8().contains(constraint) ||
				getData9().contains(constraint) ||
				getData10().contains(constraint) ||
				getData11().contains(constraint) ||
				getData12().contains(constraint) ||
				getData13().contains(constraint) ||
				getData15().contains(constraint) ||
				getData16().contains(constraint) ||
				getData14().contains(constraint) ||
				getData17().contains(constraint) ||
				getData18().contains(constraint) ||
				getData19().contains(constraint) ||
				getData20().contains(constraint) ||
				getData21().contains(constraint) ||
				getData22().contains(constraint) ||
				getData23().contains(constraint) ||
				getData24().contains(constraint) ||
				getData25().contains(constraint) ||
				getData26().contains(constraint) ||
				getData27().contains(constraint) ||
				getData28().contains(constraint) ||
				getData29().contains(constraint) ||
				getData30().contains(constraint) ||
				getName().contains(constraint) ||
				getNotes().contains(constraint) ||
				getGUID().contains(constraint) ||
				getContactName().contains(constraint)
				);

	}

	/**
	 * Maps a 1-based position to its numbered marker drawable and reads no task state.
	 */
	public int getMarkerResource(int itemNum)
	{

		switch (itemNum)
		{  
		case 1:  return R.drawable.marker_1;  
		case 2:  return R.drawable.marker_2;  
		case 3:  return R.drawable.marker_3;  
		case 4:  return R.drawable.marker_4;  
		case 5:  return R.drawable.marker_5;  
		case 6:  return R.drawable.marker_6;  
		case 7:  return R.drawable.marker_7;  
		case 8:  return R.drawable.marker_8;  
		case 9:  return R.drawable.marker_9;  
		case 10:  return R.drawable.marker_10;  
		case 11:  return R.drawable.marker_11;  
		case 12:  return R.drawable.marker_12;  
		case 13:  return R.drawable.marker_13;  
		case 14:  return R.drawable.marker_14;  
		case 15:  return R.drawable.marker_15;  
		case 16:  return R.drawable.marker_16;  
		case 17:  return R.drawable.marker_17;  
		case 18:  return R.drawable.marker_18;  
		case 19:  return R.drawable.marker_19;  
		case 20:  return R.drawable.marker_20;  
		case 21:  return R.drawable.marker_21; 
		case 22:  return R.drawable.marker_22;  
		case 23:  return R.drawable.marker_23;  
		case 24:  return R.drawable.marker_24;  
		case 25:  return R.drawable.marker_25;  
		case 26:  return R.drawable.marker_26;  
		case 27:  return R.drawable.marker_27;  
		case 28:  return R.drawable.marker_28;  
		case 29:  return R.drawable.marker_29;  
		case 30:  return R.drawable.marker_30;  
		case 31:  return R.drawable.marker_31; 
		case 32:  return R.drawable.marker_32;  
		case 33:  return R.drawable.marker_33;  
		case 34:  return R.drawable.marker_34;  
		case 35:  return R.drawable.marker_35;  
		case 36:  return R.drawable.marker_36;  
		case 37:  return R.drawable.marker_37;  
		case 38:  return R.drawable.marker_38;  
		case 39:  return R.drawable.marker_39;  
		case 40:  return R.drawable.marker_40;  
		case 41:  return R.drawable.marker_41; 
		case 42:  return R.drawable.marker_42;  
		case 43:  return R.drawable.marker_43;  
		case 44:  return R.drawable.marker_44;  
		case 45:  return R.drawable.marker_45;  
		case 46:  return R.drawable.marker_46;  
		case 47:  return R.drawable.marker_47;  
		case 48:  return R.drawable.marker_48;  
		case 49:  return R.drawable.marker_49;  
		case 50:  return R.drawable.marker_50;  

		// Positions outside 1 to 50, such as 0 or 51, reuse the first marker.
		default:  
			return R.drawable.marker_1;  
		}

	}

}
