/*
 * Holds one catalog category, fixed at construction, that links to its parent by both GUID and
 * integer ID. Through ICatalogCategoryItem it shows its name as the first display row.
 */
package org.me.mirstrack.Objects;

public class CatalogCategory implements ICatalogCategoryItem {

	private int m_ID;
	private String m_GUID;
	private String m_ParentGUID;
	private String m_Name;
	private String m_Code;
	/**
	 * A boxed Integer, unlike m_ID, so the parent ID can be null.
	 */
	private Integer m_ParentID;
	
	public CatalogCategory(int id, String guid, String name, String code, String parentGuid, Integer parentID) {
		m_ID = id;
		m_GUID = guid;
		m_ParentGUID = parentGuid;
		m_Name = name;
		m_Code = code;
		m_ParentID = parentID;				
	}

	public int getID() {
		return m_ID;
	}

	@Override
	public String getGUID() {
		return m_GUID;
	}

	public String getParentGUID() {
		return m_ParentGUID;
	}
	
	public Integer getParentID() {
		return m_ParentID;
	}
		
	@Override
	public String getName() {
		return m_Name;
	}

	public String getCode() {
		return m_Code;
	}
	
	@Override
	public String getDisplayRow1() {
		return m_Name;
	}

	@Override
	public String getDisplayRow2() {
		// Only the first display row has text; rows two and three are empty strings, not null.
		return "";
	}
	
	@Override
	public String getDisplayRow3() {
		return "";
	}
}
