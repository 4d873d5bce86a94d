/*
 * Represents one work order: identifiers, description, number, employee and customer names, notes,
 * dates, address, status, type and twenty free-form custom data fields, plus its list of tasks.
 * Values come in through the constructor. After that, only the type name changes through
 * setTypeName, while the public m_POI, m_TypeName and m_Tasks fields can be changed directly.
 * Dates are stored as epoch milliseconds and turned into date-only text on each get call.
 * getStatusAsInt turns the enum status into a numeric code.
 */
package org.me.mirstrack.Objects;

import java.util.ArrayList;
import java.util.Date;

import org.me.mirstrack.Utils;

public class WorkOrder
{
	/**
	 * Declaration order matches the ascending codes returned by getStatusAsInt, from NotSet (0) to
	 * Verified (0x0080).
	 */
	public enum eWorkOrderStatus
	{
		NotSet,
		Draft,
		New,
		InProgress,
		Suspended,
		Closed,
		Canceled,
		NotDone,
		Verified
	}
	
	private String				m_Guid;
	/**
	 * Not set by the constructor, so it stays null until assigned from outside.
	 */
	public POI					m_POI;
	private String				m_Address;
	/**
	 * Milliseconds since the epoch, as passed to new Date in getDueDate; m_StartDate is stored the
	 * same way.
	 */
	private long				m_DueDate;
	private long				m_StartDate;
	
	private String				m_Description;
	private int					m_Number;
	private String				m_EmployeeName;
	private String				m_CustomerName;
	private String				m_Notes;
	private eWorkOrderStatus	m_Status;
	
	public String				m_TypeName;
	private String				m_TypeGuid;
	
	private long 				m_ID;

	/**
	 * Starts as an empty list in the constructor. getTasks returns this same list, so adding to
	 * the returned list changes this work order's tasks.
	 */
	public ArrayList<Task>		m_Tasks;
	
	// Custom Fields
	private String				m_Data1;
	private String				m_Data2;
	private String				m_Data3;
	private String				m_Data4;
	private String				m_Data5;
	private String				m_Data6;
	private String				m_Data7;
	private String				m_Data8;
	private String				m_Data9;
	private String				m_Data10;
	private String				m_Data11;
	private String				m_Data12;
	private String				m_Data13;
	private String				m_Data14;
	private String				m_Data15;
	private String				m_Data16;
	private String				m_Data17;
	private String				m_Data18;
	private String				m_Data19;
	private String				m_Data20;
	
	public WorkOrder(long id, String guid, String description, int number, String employeeName, String customerName, String typeGuid, eWorkOrderStatus status, 
					String notes, long dueDate, long startDate, String address,
					String data1, String data2, String data3, String data4, String data5, String data6, String data7, String data8, String data9, String data10,
					String data11, String data12, String data13, String data14, String data15, String data16, String data17, String data18, String data19, String data20)
	{
		m_Status = status;
		m_ID = id;
		m_Guid = guid;
		m_Description = description;
		m_Number = number;
		m_EmployeeName = employeeName;
		m_CustomerName = customerName;
		m_TypeGuid = typeGuid;
		m_Notes = notes;
		m_DueDate = dueDate;
		m_StartDate = startDate;
		m_Address = address;
		
		m_Data1 = data1;
		m_Data2 = data2;
		m_Data3 = data3;
		m_Data4 = data4;
		m_Data5 = data5;
		m_Data6 = data6;
		m_Data7 = data7;
		m_Data8 = data8;
		m_Data9 = data9;
		m_Data10 = data10;
		
		m_Data11 = data11;
		m_Data12 = data12;
		m_Data13 = data13;
		m_Data14 = data14;
		m_Data15 = data15;
		m_Data16 = data16;
		m_Data17 = data17;
		m_Data18 = data18;
		m_Data19 = data19;
		m_Data20 = data20;
		
		m_Tasks = new ArrayList<Task>();
		
		// Starts as an empty string rather than null, so getTypeName returns non-null text until
		// setTypeName is called with null.
		m_TypeName = "";
	}
	
	public String 				getDescription()	{ return m_Description; }
	public int 					getNumber() 		{ return m_Number; }
	public String 				getEmployeeName() 	{ return m_EmployeeName; }
	public String 				getCustomerName() 	{ return m_CustomerName; }
	public String 				getNotes() 			{ return m_Notes; }
	/**
	 * A new Date is built from the stored long on every call. The text therefore follows the
	 * current field value, with the formatting left to Utils.ConvertDateOnlyToString.
	 */
	public String 				getDueDate()		{ return Utils.ConvertDateOnlyToString(new Date(m_DueDate)); }
	public String 				getStartDate()		{ return Utils.ConvertDateOnlyToString(new Date(m_StartDate)); }
	public String 				getAddress() 		{ return m_Address; }
	
	public String 				getData1() 			{ return m_Data1; }
	public String 				getData2() 			{ return m_Data2; }
	public String 				getData3() 			{ return m_Data3; }
	public String 				getData4() 			{ return m_Data4; }
	public String 				getData5() 			{ return m_Data5; }
	public String 				getData6() 			{ return m_Data6; }
	public String 				getData7() 			{ return m_Data7; }
	public String 				getData8() 			{ return m_Data8; }
	public String 				getData9() 			{ return m_Data9; }
	public String 				getData10() 		{ return m_Data10; }
	
	public String 				getData11() 		{ return m_Data11; }
	public String 				getData12() 		{ return m_Data12; }
	public String 				getData13() 		{ return m_Data13; }
	public String 				getData14() 		{ return m_Data14; }
	public String 				getData15() 		{ return m_Data15; }
	public String 				getData16() 		{ return m_Data16; }
	public String 				getData17() 		{ return m_Data17; }
	public String 				getData18() 		{ return m_Data18; }
	public String 				getData19() 		{ return m_Data19; }
	public String 				getData20() 		{ return m_Data20; }
	
	public String				getTypeName()		{ return m_TypeName; }
	public String				getTypeGuid()		{ return m_TypeGuid; }
	
	public ArrayList<Task>		getTasks()			{ return m_Tasks; }
	/**
	 * Each status other than NotSet maps to its own single bit, doubling from Draft at 0x0001 to
	 * Verified at 0x0080; for example, Suspended gives 8 and Closed gives 16. NotSet and the
	 * default branch both give 0, and a null status makes the switch throw NullPointerException.
	 */
	public int 		getStatusAsInt() 
	{
		switch(m_Status)
		{
			case NotSet:
				return 0x0000;
				
			case Draft:
				return 0x0001;
				
			case New:
				return 0x0002;
				
			case InProgress:
				return 0x0004;
				
			case Suspended:
				return 0x0008;
				
			case Closed:
				return 0x0010;
				
			case Canceled:
				return 0x0020;
				
			case NotDone:
				return 0x0040;
				
			case Verified:
				return 0x0080;	
				
			default:
				return 0x0000;
		}
	}

	public void 	setTypeName(String	typeName)		{ m_TypeName = typeName; }
}
