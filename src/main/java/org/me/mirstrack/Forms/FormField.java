/*
 * Holds the definition of one form field built from raw values. The long constructor turns a
 * numeric type code and an optional subtype code into the eType and eSubType enums. For the types
 * that need them, it also splits newline-separated option lists into ComboBoxData entries or
 * static table row titles, reads CSV rows for linked selection boxes, and parses date strings in
 * the DateFormat pattern. All other arguments are stored as given and exposed through getters;
 * only the option list, the initial text and the current calendar have setters. A second
 * constructor copies another field, rebuilding its lists and arrays but sharing its Calendar
 * objects. Behaviour flags live in one int bitmask that CheckFlags tests.
 */
package org.me.mirstrack.Forms;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Iterator;

import org.me.mirstrack.CSVReader;

public class FormField {

	/**
	 * Declaration order is not the numeric code order the constructor reads: code 25 maps to
	 * RadioButtons, and code 5 is not mapped, so it falls through to Label. Dummy is produced only
	 * by the copy constructor when it is given null.
	 */
	public enum eType {
		Dummy,
		TextBox,
		Number,
		CheckBox,
		ComboBox,
		DateTime,
		Label,
		Header,
		Line,
		PageBreak,
		Signature,
		Pictures,
		Table,
		Barcode,
		StaticTable,
		ExternalInterface,
		CurrentLocation,
		LinkedSelectionBoxes,
		SequentialNumber,
		LinkedSelectionBoxesV2,
		WebServiceCall,
		PictureWithAutomaticRecognition,
		CreditCardDetails,
		FileSelection,
        RadioButtons
	}

	/**
	 * Each constant belongs to the type group named by its prefix. The constructor picks a subtype
	 * only inside the matching type's case, so subtype numbers restart at 0 for every type.
	 */
	public enum eSubType {
		TextBox_TextBox,
		TextBox_Email,
		Number_Integer,
		Number_Decimal,
		Calendar_DateTime,
		Calendar_Date,
		Calendar_Time,
		Combobox_Other,
		Combobox_Customer,
		Combobox_Employee,
		Combobox_DistributionCenter,
		Combobox_Billable,
		Combobox_CatalogItem,
		Combobox_AutoComplete,
		Combobox_AutoCompleteAllowCustomText,
		Combobox_Task,
		Combobox_TaskType,
		ExternalInterfaceSubType_OtExtensionData,
		CurrentLocationType_GpsOnly,
		CurrentLocationType_AnyLocation,
		WebServiceCallType_DataValidation,
		WebServiceCallType_ValueSelection,
		CreditCardDetailsType_NoAdditionalFields,
		CreditCardDetailsType_WithId,
		Table_Regular,
		Table_DataCollection
	};

	/**
	 * SimpleDateFormat pattern used for every date string the constructor parses: two-digit day,
	 * two-digit month, four-digit year, 24-hour hour and minute, twelve digits with no separators.
	 */
	public static final String DateFormat = "ddMMyyyyHHmm";
	/**
	 * The flag values are distinct powers of two, so several can be ORed into one m_Flags value
	 * and tested together through CheckFlags.
	 */
	public static final int Flag_FormField_Required = 1;
	public static final int Flag_FormField_MultiLine = 2;
	public static final int  Flag_FormField_ReadOnly = 4;
	public static final int Flag_FormField_CausesValidation = 64;
	public static final int Flag_FormField_AcquireOnce = 128;
	public static final int Flag_FormField_AllowSettingValueOnce = 256;
	public static final int Flag_FormField_DoNotSendDataToServer= 512;
	public static final int Flag_FormField_MultiScan = 2048;
	public static final int Flag_FormField_BlockDuplicates = 4096;
	public static final int Flag_FormField_ScanOnly= 8192;
	private String m_Guid;
	private eType m_Type;
	/**
	 * Stays null when SubType is null, except for Table, which defaults to Table_Regular. Types
	 * without a subtype switch never set it.
	 */
	private eSubType m_SubType;
	private String m_Id;
	private String m_Label;
	private String m_InputMask;
	private String m_Hint;
	private String m_InitialValueString;
	private Double m_InitialValueNumber;
	/**
	 * These three Calendar fields stay null when their string argument was null or failed to
	 * parse.
	 */
	private Calendar m_InitialValueDate;
	private Calendar m_MinValueDate;
	private Calendar m_MaxValueDate;
	private Double m_MinValueNumber;
	private Double m_MaxValueNumber;
	private Integer m_MinLength;
	private Integer m_MaxLength;
	/**
	 * Filled only for ComboBox and RadioButtons when Names is non-null; otherwise null unless
	 * replaced through setComboBoxData.
	 */
	private ArrayList<ComboBoxData> m_VecComboBoxData = null;
	/**
	 * Set only for StaticTable. m_StaticTableRecordsFilled gets one slot per title, all starting
	 * false.
	 */
	private String[] m_StaticTableRecordsTitles = null;
	private boolean[] m_StaticTableRecordsFilled = null;
	/**
	 * One String array per CSV row of Values; built only for LinkedSelectionBoxes.
	 */
	private ArrayList<String[]> m_VecLinkedSelectionBoxes = null;
	private String m_ValidationExpression;
	private String m_OkExpression;
	private String m_WarningExpression;
	private String m_FormDataTableGuid;
	private int m_Order;
	/**
	 * Bitmask of the Flag_FormField_ constants, stored exactly as passed in.
	 */
	private int m_Flags;
	/**
	 * The main constructor never sets this; it comes from setCurrCalendar or from the source field
	 * in the copy constructor.
	 */
	private Calendar m_CurrCalendar;
	private String m_Url;
	private String m_PostParameter;
	private String m_LimitToCatalogCategoryGuid;
	private String m_LimitToCatalogCategoryCode;
	private String m_LimitToPoiCustomerNumber;
	private String m_VisibleExpression;
	private String m_ReadOnlyExpression;
	private String m_FileType;
	private int m_FileSizeLimit;
	private String m_InitialValueDateOffset;
	private String m_AutoPostbackFieldId;
	
	/**
	 * The switch on Type sets m_Type and m_SubType and parses Names, Values and Defaults only for
	 * the types that use them. After the switch, every remaining argument is copied into its field
	 * whatever the type. An unknown type code gives a Label, and unknown subtype codes mostly fall
	 * back to the first subtype of that type.
	 */
	public FormField(String Guid, int Type, Integer SubType, String Id, String Label, String InputMask, int Flags, String Hint, String InitialValueString, Double InitialValueNumber,
			String InitialValueDate, String Names, String Values, String Defaults, Double MinValueNumber, Double MaxValueNumber, String MinValueDate, String MaxValueDate,
			Integer MinLength, Integer MaxLength, int Order, String ValidationExpression, String FormDataTableGuid, String Url, String PostParameter,
			String LimitToCatalogCategoryGuid, String LimitToCatalogCategoryCode, String LimitToPoiCustomerNumber, String VisibleExpression,
			String ReadOnlyExpression, String FileType, int FileSizeLimit, String InitialValueDateOffset, String OkExpression, String WarningExpression, String AutoPostbackFieldId) {

		switch(Type) {
			case 0:
				m_Type = eType.TextBox;
				// A null SubType leaves m_SubType null; any subtype code other than 0 or 1 becomes
				// TextBox_TextBox.
				if(SubType != null) {
					switch(SubType) {
						case 0:
							m_SubType = eSubType.TextBox_TextBox;
							break;
						case 1:
							m_SubType = eSubType.TextBox_Email;
							break;
						default:
							m_SubType = eSubType.TextBox_TextBox;
							break;
					}
				}
				break;
			case 1:
				m_Type = eType.Number;
				if(SubType != null) {
					switch(SubType) {
						case 0:
							m_SubType = eSubType.Number_Integer;
							break;
						case 1:
							m_SubType = eSubType.Number_Decimal;
							break;
						default:
							m_SubType = eSubType.Number_Integer;
					}
				}
				break;
			// Two codes, 9 and 18, both produce Signature; codes 10 and 19 do the same for
			// Pictures further down.
			case 9:
			case 18:
				m_Type = eType.Signature;
				break;
			case 2:
				m_Type = eType.CheckBox;
				break;
			case 3:
				m_Type = eType.ComboBox;
				
				if(SubType != null) {
					switch(SubType) {
						case 0:
							m_SubType = eSubType.Combobox_Other;
							break;
						case 1:
							m_SubType = eSubType.Combobox_Customer;
							break;
						case 2:
							m_SubType = eSubType.Combobox_Employee;
							break;
						case 3:
							m_SubType = eSubType.Combobox_DistributionCenter;
							break;
						case 4:
							m_SubType = eSubType.Combobox_Billable;
							break;
						case 5:
							m_SubType = eSubType.Combobox_CatalogItem;
							break;
						case 6:
							m_SubType = eSubType.Combobox_AutoComplete;
							break;
						case 7:
							m_SubType = eSubType.Combobox_AutoCompleteAllowCustomText;
							break;
						case 8:
							m_SubType = eSubType.Combobox_Task;
							break;
						case 9:
							m_SubType = eSubType.Combobox_TaskType;
							break;
						default:
							m_SubType = eSubType.Combobox_Other;
							break;
					}
				}
				
				// Each line of Names is one option, and the line at the same index in Values and
				// in Defaults belongs to it. For example, Names "Red\r\nBlue", Values "R\r\nB" and
				// Defaults "0\r\n1" give Red with value R, not default, and Blue with value B,
				// default.
				if(Names != null) {
					String[] vecNames = Names.split("\r\n");
					String[] vecValues = null;
					String[] vecDefaults = null;
					
					if(Values != null) {
						vecValues = Values.split("\r\n");
					}
					
					if(Defaults != null) {
						vecDefaults = Defaults.split("\r\n");
					}
					
					m_VecComboBoxData = new ArrayList<ComboBoxData>();
					
					// String.split drops trailing empty strings, so a final CRLF adds no empty
					// option. An empty Names string, however, still yields one option with an
					// empty name.
					for(int i = 0; i < vecNames.length; i++) {
						if(Values != null) {
							if(Defaults != null) {
								// An option counts as default only when its Defaults line is
								// exactly "1"; any other text, such as "true", counts as false.
								m_VecComboBoxData.add(new ComboBoxData(vecNames[i], vecValues[i], vecDefaults[i].equals("1")));
							} else {
								m_VecComboBoxData.add(new ComboBoxData(vecNames[i], vecValues[i], false));
							}
						} else {
							if(Defaults != null) {	// Can this be applied in a standalone way? not with values?
								m_VecComboBoxData.add(new ComboBoxData(vecNames[i], null, vecDefaults[i].equals("1")));
							} else {
								m_VecComboBoxData.add(new ComboBoxData(vecNames[i], null, false));
							}
						}
					}
				}
				break;
			case 25:	// RadioButtons - items are parsed like ComboBox items
				// RadioButtons never sets m_SubType, so it stays null whatever SubType holds.
				m_Type = eType.RadioButtons;
				
				if(Names != null) {
					String[] vecNames = Names.split("\r\n");
					String[] vecValues = null;
					String[] vecDefaults = null;
					
					if(Values != null) {
						vecValues = Values.split("\r\n");
					}
					
					if(Defaults != null) {
						vecDefaults = Defaults.split("\r\n");
					}
					
					m_VecComboBoxData = new ArrayList<ComboBoxData>();
					
					for(int i = 0; i < vecNames.length; i++) {
						if(Values != null) {
							if(Defaults != null) {
								m_VecComboBoxData.add(new ComboBoxData(vecNames[i], vecValues[i], vecDefaults[i].equals("1")));
							} else {
								m_VecComboBoxData.add(new ComboBoxData(vecNames[i], vecValues[i], false));
							}
						} else {
							if(Defaults != null) {	// Can this be applied in a standalone way? not with values?
								m_VecComboBoxData.add(new ComboBoxData(vecNames[i], null, vecDefaults[i].equals("1")));
							} else {
								m_VecComboBoxData.add(new ComboBoxData(vecNames[i], null, false));
							}
						}
					}
				}
				break;
			case 6:
				m_Type = eType.Header;
				break;
			case 10:
			case 19:
				m_Type = eType.Pictures;
				break;
			case 13:
				m_Type = eType.StaticTable;
				// Each CRLF-separated line of Values becomes one row title. The parallel boolean
				// array starts all false and holds the per-row filled state that
				// getStaticTableRecordsFilled hands out.
				m_StaticTableRecordsTitles = Values.split("\r\n");
				m_StaticTableRecordsFilled = new boolean[m_StaticTableRecordsTitles.length];
				break;
			case 7:
				m_Type = eType.Line;
				break;
			case 12:
				m_Type = eType.Barcode;
				break;
			case 4:
				m_Type = eType.DateTime;
				if(SubType != null) {
					switch(SubType) {
						case 0:
							m_SubType = eSubType.Calendar_DateTime;
							break;
						case 1:
							m_SubType = eSubType.Calendar_Date;
							break;
						case 2:
							m_SubType = eSubType.Calendar_Time;
							break;
						default:
							m_SubType = eSubType.Calendar_DateTime;
							break;
					}
				}
				break;
			case 8:
				m_Type = eType.PageBreak;
				break;
			case 11:
				m_Type = eType.Table;
				// Table is the only type whose subtype gets a default when SubType is null.
				if(SubType != null) {
					switch(SubType) {
						case 0:
							m_SubType = eSubType.Table_Regular;
							break;
						case 1:
							m_SubType = eSubType.Table_DataCollection;
							break;
						default:
							m_SubType = eSubType.Table_Regular;
							break;
					}
				} else
					m_SubType = eSubType.Table_Regular;
				break;
			case 14:
				m_Type = eType.ExternalInterface;
				// Only subtype code 0 is recognised here; any other code, or null, leaves
				// m_SubType null.
				if(SubType != null && SubType == 0)
					m_SubType = eSubType.ExternalInterfaceSubType_OtExtensionData;
				break;
			case 15:
				m_Type = eType.CurrentLocation;
				if(SubType != null) {
					switch(SubType) {
						case 0:
							m_SubType = eSubType.CurrentLocationType_GpsOnly;
							break;
						case 1:
							m_SubType = eSubType.CurrentLocationType_AnyLocation;
							break;
						// Unlike most types, an unrecognised location subtype leaves m_SubType
						// null instead of choosing a default.
						default:
							break;
					}
				}
				break;
			case 16:
				m_Type = eType.LinkedSelectionBoxes;
				if(Values != null) {
					// Values holds the linked selection boxes as CSV rows
					BufferedReader in = new BufferedReader(new InputStreamReader(new ByteArrayInputStream(Values.getBytes())));
					CSVReader reader = new CSVReader(in);
					String[] nextLine;
					m_VecLinkedSelectionBoxes = new ArrayList<String[]>();
					
					try {
						// readNext returns null at the end of input, which ends the loop. A clone
						// of each row is stored rather than the array readNext returned.
						while((nextLine = reader.readNext()) != null)
							m_VecLinkedSelectionBoxes.add(nextLine.clone());
					} catch(IOException e) {
						// On a read error, the list keeps the rows read before the error and
						// construction carries on.
						e.printStackTrace();
					}
				}
				break;
			case 17:
				m_Type = eType.SequentialNumber;
				break;
			case 20:
				m_Type = eType.LinkedSelectionBoxesV2;
				break;
			case 21:
				m_Type = eType.WebServiceCall;
				if(SubType != null) {
					switch(SubType) {
						case 0:
							m_SubType = eSubType.WebServiceCallType_DataValidation;
							break;
						case 1:
							m_SubType = eSubType.WebServiceCallType_ValueSelection;
							break;
						default:
							m_SubType = eSubType.WebServiceCallType_DataValidation;
							break;
					}
				}
				break;
			case 22:
				m_Type = eType.PictureWithAutomaticRecognition;
				break;
			case 23:
				m_Type  = eType.CreditCardDetails;
				if(SubType != null) {
					switch(SubType) {
						case 0:
							m_SubType = eSubType.CreditCardDetailsType_NoAdditionalFields;
							break;
						case 1:
							m_SubType = eSubType.CreditCardDetailsType_WithId;
							break;
						default:
							m_SubType = eSubType.CreditCardDetailsType_NoAdditionalFields;
							break;
					}
				}
				break;
			case 24:
				m_Type = eType.FileSelection;
				break;
			// Any code not listed above, for example 5, is treated as a Label.
			default:
				m_Type = eType.Label;
				break;
		}
		m_Guid = Guid;
		m_Id = Id;
		m_Label = Label;
		m_InputMask = InputMask;
		m_Flags = Flags;
		m_Hint = Hint;
		m_InitialValueString = InitialValueString;
		m_InitialValueNumber = InitialValueNumber;
		// One formatter serves all three date parses. A parse that throws ParseException leaves
		// its Calendar field null, so a malformed date looks the same to callers as a missing one.
		SimpleDateFormat formatter = new SimpleDateFormat(DateFormat);
		if(InitialValueDate != null) {
			try {
				Date date = formatter.parse(InitialValueDate);
				// The parsed Date is wrapped in a GregorianCalendar that uses the default time
				// zone and locale.
				m_InitialValueDate = new GregorianCalendar();
				m_InitialValueDate.setTime(date);
			} catch(ParseException e) {
			}
		}
		if(MinValueDate != null) {
			try {
				Date date = formatter.parse(MinValueDate);
				m_MinValueDate = new GregorianCalendar();
				m_MinValueDate.setTime(date);
			} catch(ParseException e) {
			}
		}
		if(MaxValueDate != null) {
			try {
				Date date = formatter.parse(MaxValueDate);
				m_MaxValueDate = new GregorianCalendar();
				m_MaxValueDate.setTime(date);
			} catch(ParseException e) {
			}
		}
		m_MinValueNumber = MinValueNumber;
		m_MaxValueNumber = MaxValueNumber;
		m_MinLength = MinLength;
		m_MaxLength = MaxLength;
		m_Order = Order;
		m_ValidationExpression = ValidationExpression;
		m_FormDataTableGuid = FormDataTableGuid;
		m_Url = Url;
		m_PostParameter = PostParameter;
		m_LimitToCatalogCategoryGuid = LimitToCatalogCategoryGuid;
		m_LimitToCatalogCategoryCode = LimitToCatalogCategoryCode;
		m_LimitToPoiCustomerNumber = LimitToPoiCustomerNumber;
		m_VisibleExpression = VisibleExpression;
		m_ReadOnlyExpression = ReadOnlyExpression;
		m_OkExpression = OkExpression;
		m_WarningExpression = WarningExpression;
		m_FileType = FileType;
		m_FileSizeLimit = FileSizeLimit;
		m_InitialValueDateOffset = InitialValueDateOffset;
		m_AutoPostbackFieldId = AutoPostbackFieldId;
	}
	
	/**
	 * Lists, arrays and boxed numbers are rebuilt, but the Calendar fields and the remaining
	 * Strings are assigned by reference. Changing a Calendar through one field therefore also
	 * changes it in the other. A null source gives a Dummy field with an empty Guid and every
	 * other field left at its default.
	 */
	public FormField(FormField Other) {
		if(Other == null) {
			m_Type = eType.Dummy;
			m_Guid = new String("");
		} else {
			m_Guid = new String(Other.getGuid());
			m_Type = Other.getType();
			m_SubType = Other.getSubType();
			if(Other.getId() != null)
				m_Id = new String(Other.getId());
			if(Other.getLabel() != null)
				m_Label = new String(Other.getLabel());
			if(Other.getInputMask() != null)
				m_InputMask = new String(Other.getInputMask());
			m_Flags = Other.getFlags();
			if(Other.getHint() != null)
				m_Hint = new String(Other.getHint());
			if(Other.getInitialValueString() != null)
				m_InitialValueString = new String(Other.getInitialValueString());
			if(Other.getInitialValueNumber() != null)
				m_InitialValueNumber = (double)Other.getInitialValueNumber();
			m_InitialValueDate = Other.getInitialValueDate();
			if(Other.getComboBoxData() != null) {
				m_VecComboBoxData = new ArrayList<ComboBoxData>(Other.getComboBoxData().size());
				Iterator<ComboBoxData> iter = Other.getComboBoxData().iterator();
				while(iter.hasNext()) {
					ComboBoxData comboBoxData = iter.next();
					// Each option is rebuilt through ComboBoxData's copy constructor, so the new
					// list does not hold the source's entry objects.
					m_VecComboBoxData.add(new ComboBoxData(comboBoxData));
				}
			}
			if(Other.getStaticTableRecordsTitles() != null) {
				m_StaticTableRecordsTitles = new String[Other.getStaticTableRecordsTitles().length];
				for(int i=0; i < Other.getStaticTableRecordsTitles().length; i++)
					m_StaticTableRecordsTitles[i] = new String(Other.getStaticTableRecordsTitles()[i]);
				// Only the length of the filled array is taken from the source. The new array
				// starts all false, so the copy does not inherit which rows were filled.
				m_StaticTableRecordsFilled = new boolean[Other.getStaticTableRecordsFilled().length];
			}
			if(Other.getMinValueNumber() != null)
				m_MinValueNumber = (double)Other.getMinValueNumber();
			if(Other.getMaxValueNumber() != null)
				m_MaxValueNumber = (double)Other.getMaxValueNumber();
			m_MinValueDate = Other.getMinValueDate();
			m_MaxValueDate = Other.getMaxValueDate();
			if(Other.getMinLength() != null)
				m_MinLength = (int)Other.getMinLength();
			if(Other.getMaxLength() != null)
				m_MaxLength = (int)Other.getMaxLength();
			m_Order = Other.getOrder();
			if(Other.getVecLinkedSelectionBoxes() != null) {
				m_VecLinkedSelectionBoxes = new ArrayList<String[]>(Other.getVecLinkedSelectionBoxes().size());
				Iterator<String[]> iter = Other.getVecLinkedSelectionBoxes().iterator();
				while(iter.hasNext()) {
					// Each row array is cloned, while the Strings inside it are shared.
					m_VecLinkedSelectionBoxes.add(iter.next().clone());
				}
			}
			m_ValidationExpression = Other.getValidationExpression();
			m_OkExpression = Other.getOkExpression();
			m_WarningExpression = Other.getWarningExpression();
			m_FormDataTableGuid = Other.getFormDataTableGuid();
			m_Url = Other.getUrl();
			m_PostParameter = Other.getPostParameter();
			m_LimitToCatalogCategoryGuid = Other.getLimitToCatalogCategoryGuid();
			m_LimitToCatalogCategoryCode = Other.getLimitToCatalogCategoryCode();
			m_LimitToPoiCustomerNumber = Other.getLimitToPoiCustomerNumber();
			m_VisibleExpression = Other.getVisibleExpression();
			m_ReadOnlyExpression = Other.getReadOnlyExpression();
			m_FileType = Other.getFileType();
			m_FileSizeLimit = Other.getFileSizeLimit();
			m_InitialValueDateOffset = Other.getInitialValueDateOffset();
			m_AutoPostbackFieldId = Other.getAutoPostbackFieldId();
			// m_CurrCalendar is passed on here even though the main constructor never sets it.
			m_CurrCalendar = Other.getCurrCalendar();
		}
	}
	
	/**
	 * Returns true when at least one bit of FlagsToCheck is set in m_Flags, not only when all of
	 * them are. With m_Flags 5 (Required and ReadOnly), CheckFlags(2) gives 2&5=0, so false, while
	 * CheckFlags(3) gives 3&5=1, so true.
	 */
	public boolean CheckFlags(int FlagsToCheck) {
		return (FlagsToCheck & m_Flags) > 0;
	}
	
	public String getGuid() {
		return m_Guid;
	}
	
	public eType getType() {
		return m_Type;
	}
	
	public eSubType getSubType() {
		return m_SubType;
	}
	
	public String getId() {
		return m_Id;
	}
	
	public String getLabel() {
		return m_Label;
	}

	public String getInputMask() {
		return m_InputMask;
	}

	public String getHint() {
		return m_Hint;
	}

	public String getInitialValueString() {
		return m_InitialValueString;
	}

	public Double getInitialValueNumber() {
		return m_InitialValueNumber;
	}

	public Calendar getInitialValueDate() {
		return m_InitialValueDate;
	}

	/**
	 * Returns the live list, not a copy, so changes the caller makes show up in this field.
	 */
	public ArrayList<ComboBoxData> getComboBoxData() {
		return m_VecComboBoxData;
	}
	
	/**
	 * Replaces the list reference; the caller's list is stored as it is.
	 */
	public void setComboBoxData(ArrayList<ComboBoxData> vecComboBoxData) {
		m_VecComboBoxData = vecComboBoxData;
	}

	public String[] getStaticTableRecordsTitles() {
		return m_StaticTableRecordsTitles;
	}

	/**
	 * Returns the live array, so writing into it changes this field's filled state.
	 */
	public boolean[] getStaticTableRecordsFilled() {
		return m_StaticTableRecordsFilled;
	}

	public Double getMinValueNumber() {
		return m_MinValueNumber;
	}

	public Double getMaxValueNumber() {
		return m_MaxValueNumber;
	}

	public Calendar getMinValueDate() {
		return m_MinValueDate;
	}

	public Calendar getMaxValueDate() {
		return m_MaxValueDate;
	}

	public Integer getMinLength() {
		return m_MinLength;
	}

	public Integer getMaxLength() {
		return m_MaxLength;
	}

	public int getOrder() {
		return m_Order;
	}

	public int getFlags() {
		return m_Flags;
	}

	/**
	 * Stores the reference as given; the copy constructor later hands the same object on to
	 * copies.
	 */
	public void setCurrCalendar(Calendar currCalendar) {
		m_CurrCalendar = currCalendar;
	}

	public Calendar getCurrCalendar() {
		return m_CurrCalendar;
	}

	public ArrayList<String[]> getVecLinkedSelectionBoxes() {
		return m_VecLinkedSelectionBoxes;
	}

	public String getValidationExpression() {
		return m_ValidationExpression;
	}
	
	public String getOkExpression() {
		return m_OkExpression;
	}
	
	public String getWarningExpression() {
		return m_WarningExpression;
	}

	public String getFormDataTableGuid() {
		return m_FormDataTableGuid;
	}

	public String getUrl() {
		return m_Url;
	}

	public String getPostParameter() {
		return m_PostParameter;
	}

	public String getLimitToCatalogCategoryGuid() {
		return m_LimitToCatalogCategoryGuid;
	}
	
	public String getLimitToCatalogCategoryCode() {
		return m_LimitToCatalogCategoryCode;
	}
	
	public String getLimitToPoiCustomerNumber() {
		return m_LimitToPoiCustomerNumber;
	}

	public String getVisibleExpression() {
		return m_VisibleExpression;
	}

	public String getReadOnlyExpression() {
		return m_ReadOnlyExpression;
	}
	
	public String getFileType() {
		return m_FileType;
	}
	
	public int getFileSizeLimit() {
		return m_FileSizeLimit;
	}
	
	public String getAutoPostbackFieldId() {
		return m_AutoPostbackFieldId;
	}
	
	/**
	 * The only setter among the initial values; the number and date initial values are fixed once
	 * construction ends.
	 */
	public void setInitialValueString(String InitialValueString) {
		m_InitialValueString = InitialValueString;
	}
	
	public String getInitialValueDateOffset() {
		return m_InitialValueDateOffset;
	}
}
