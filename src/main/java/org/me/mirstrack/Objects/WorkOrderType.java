/*
 * Holds a work order type's guid, name and code, set once in the constructor; only the name is
 * exposed.
 */
package org.me.mirstrack.Objects;

public class WorkOrderType
{
	private String			m_Guid;
	private String			m_Name;
	private String			m_Code;
	
	public WorkOrderType(String guid, String name, String code)
	{
		m_Guid = guid;
		m_Name = name;
		m_Code = code;
	}
	
	public String getName() { return m_Name; }
}
