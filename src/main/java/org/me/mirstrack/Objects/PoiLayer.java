/*
 * Immutable record of one point layer, pairing a numeric id with a GUID, a display name and a
 * customer number, each kept exactly as passed to the constructor.
 */
package org.me.mirstrack.Objects;

public class PoiLayer {

	private int m_ID;
	private String m_GUID;
	private String m_Name;
	private String m_CustomerNumber;

	public PoiLayer(int id, String guid, String name, String customerNumber) {
		m_ID = id;
		m_GUID = guid;
		m_Name = name;
		m_CustomerNumber = customerNumber;
	}
	
	public int getID() {
		return m_ID;
	}

	public String getGUID() {
		return m_GUID;
	}

	public String getName() {
		return m_Name;
	}
	public String getCustomerNumber() {
		return m_CustomerNumber;
	}
}
