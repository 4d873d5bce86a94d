/*
 * Immutable pair of a GUID and a name, each returned exactly as given to the constructor.
 */
package org.me.mirstrack.Objects;

public class PredefinedMessage {

	private String m_GUID;
	private String m_Name;
	
	public PredefinedMessage(String GUID, String name) {
		m_GUID = GUID;
		m_Name = name;
	}

	public String getGUID() {
			return m_GUID;
	}
	
	public String getName() {
		return m_Name;
	}
}
