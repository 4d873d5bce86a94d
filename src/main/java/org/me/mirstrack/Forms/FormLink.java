/*
 * Describes a link between a form and one kind of record. The constructor maps a numeric type code
 * to eType and stores the guids and object fields as given. After that, the link is read through
 * getters.
 */
package org.me.mirstrack.Forms;

public class FormLink
{
	/**
	 * Order matches the numeric codes 0 to 5 that the constructor maps.
	 */
	public enum eType { Task, TaskItem, Order, OrderItem, Attendance, Form };

	private String m_Guid, m_FormGuid, m_TypeRelatedFilterGuid, m_ObjectGuid;
	private eType  m_Type;
	private Integer m_SpecificEntryType;
	private int     m_ObjectType;

	public FormLink(String guid, String formGuid, int type, Integer specificEntryType, String typeRelatedFilterGuid, int objectType, String objectGuid)
	{
		m_Guid = guid;
		m_FormGuid = formGuid;
		// Any code outside 0 to 5 leaves m_Type null.
		switch (type)
		{
		case 0 : m_Type = eType.Task;          break;
		case 1 : m_Type = eType.TaskItem;      break;
		case 2 : m_Type = eType.Order;         break;
		case 3 : m_Type = eType.OrderItem;     break;
		case 4 : m_Type = eType.Attendance;    break;
		case 5 : m_Type = eType.Form;          break;
		}
		m_SpecificEntryType = specificEntryType;
		m_TypeRelatedFilterGuid = typeRelatedFilterGuid;
		m_ObjectType = objectType;
		m_ObjectGuid = objectGuid;
	}
	
	public String  getGuid() { return m_Guid; }
	public String  getFormGuid() { return m_FormGuid; }
	public eType   getType() { return m_Type; }
	public Integer getSpecificEntryType() { return m_SpecificEntryType; }
	public String  getTypeRelatedFilterGuid() { return m_TypeRelatedFilterGuid; }
	public int     getObjectType() { return m_ObjectType; }
	public String  getObjectGuid() { return m_ObjectGuid; }
}
