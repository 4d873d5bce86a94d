/*
 * Immutable template descriptor holding a name, a GUID, a code and one of three eTaskTemplateType
 * values, all returned exactly as given to the constructor.
 */
package org.me.mirstrack.Objects;

public class TaskTemplate {

	public enum eTaskTemplateType {
		Global,
		Close,
		NotDone
	}

	private String m_Name;
	private String m_GUID;
	private eTaskTemplateType m_Type;
	private String m_Code;

	public TaskTemplate(String name, String GUID, eTaskTemplateType type, String code) {
		m_Name = name;
		m_GUID = GUID;
		m_Type = type;
		m_Code = code;
	}
	
	public String getName() {
		return m_Name;
	}

	public String getGUID() {
		return m_GUID;
	}

	public String getCode() {
		return m_Code;
	}

	public eTaskTemplateType getType() {
		return m_Type;
	}
}
