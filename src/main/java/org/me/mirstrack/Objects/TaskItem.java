/*
 * Immutable holder for one item line of a task. It links task and catalog item GUIDs with an entry
 * type, a serial number, default, maximum and minimum quantities, five data strings and an int of
 * flags. Nothing checks the quantity range, so values are stored as passed. toString renders most
 * fields as one comma-separated line.
 */
package org.me.mirstrack.Objects;

import org.me.mirstrack.NetworkConnection.ServerUpdater;

public class TaskItem {

	private String m_GUID;
	private String m_TaskGUID;
	private String m_CatalogItemGUID;
	private ServerUpdater.eEntryType m_EntryType;
	private String m_SerialNumber;
	private double m_DefaultQuantity;
	private double m_MaxQuantity;
	private double m_MinQuantity;
	private String m_Data1;
	private String m_Data2;
	private String m_Data3;
	private String m_Data4;
	private String m_Data5;
	/**
	 * Stored and returned as a plain int; this class interprets none of its bits.
	 */
	private int m_Flags;
	
	public TaskItem(String guid, String taskGUID, String catalogItemGUID, 
					ServerUpdater.eEntryType entryType, String serialNumber,
					double defaultQuantity, double maxQuantity, double minQuantity, 
					String data1, String data2, String data3, String data4, String data5, int flags) {
		m_GUID = guid;
		m_TaskGUID = taskGUID;
		m_CatalogItemGUID = catalogItemGUID;
		m_EntryType = entryType; 
		m_SerialNumber = serialNumber;
		m_DefaultQuantity = defaultQuantity;
		m_MaxQuantity = maxQuantity;
		m_MinQuantity = minQuantity;
		m_Data1 = data1;
		m_Data2 = data2;
		m_Data3 = data3;
		m_Data4 = data4;
		m_Data5 = data5;
		m_Flags = flags;
	}
	
	public String getGUID() {
		return m_GUID;
	}
	
	public String getTaskGUID() {
		return m_TaskGUID;
	}
	
	public String getCatalogItemGUID() {
		return m_CatalogItemGUID;
	}

	public ServerUpdater.eEntryType getEntryType() {
		return m_EntryType;
	}
	
	public String getSerialNumber() {
		return m_SerialNumber;
	}
	
	public double getDefaultQuantity() {
		return m_DefaultQuantity;
	}
	
	public double getMaxQuantity() {
		return m_MaxQuantity;
	}
	
	public double getMinQuantity() {
		return m_MinQuantity;
	}
	
	public String getData1() {
		return m_Data1;
	}

	public String getData2() {
		return m_Data2;
	}

	public String getData3() {
		return m_Data3;
	}

	public String getData4() {
		return m_Data4;
	}

	public String getData5() {
		return m_Data5;
	}
	
	public int getFlags() {
		return m_Flags;
	}
	
	/**
	 * Fields appear in constructor order, without m_EntryType. Quantities use %f, which gives six
	 * decimals with the default locale's separator, so 2.5 prints as 2.500000 where the decimal
	 * point is a dot. Null strings print as null.
	 */
	@Override
	public String toString() {
		return String.format("%s,%s,%s,%s,%f,%f,%f,%s,%s,%s,%s,%s,%d", 
						m_GUID, m_TaskGUID, m_CatalogItemGUID,
						m_SerialNumber, m_DefaultQuantity, m_MaxQuantity, m_MinQuantity,
						m_Data1,m_Data2, m_Data3, m_Data4,m_Data5,
						m_Flags);
	}
}
