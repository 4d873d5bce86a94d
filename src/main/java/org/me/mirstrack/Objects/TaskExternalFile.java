/*
 * Immutable description of a file attached to a task: an id, a name, a URL and an AccessType
 * (None, DirectAccess or ServerProxied), chosen by the caller and stored unchanged.
 */
package org.me.mirstrack.Objects;

public class TaskExternalFile {

	public enum AccessType {
		None,
		DirectAccess,
		ServerProxied
	}
	
	private String m_Id;
	private String m_Name;
	private String m_Url;
	private AccessType m_AccessType;
	
	public TaskExternalFile(String id, String name, String url, AccessType accessType) {
		m_Id = id;
		m_Name = name;
		m_Url = url;
		m_AccessType = accessType;
	}

	public String getId()  {
		return m_Id;
	}
	
	public String getName() {
		return m_Name;
	}
	
	public String getURL() {
		return m_Url;
	}

	public AccessType getAccessType() {
		return m_AccessType;
	}
}
