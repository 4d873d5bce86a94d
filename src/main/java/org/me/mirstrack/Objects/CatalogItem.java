package org.me.mirstrack.Objects;

import org.me.mirstrack.AppConfiguration;

/**
 * A catalog item. Its three display rows come from the configured templates
 * AppConfiguration.CatalogItemDisplayRow1..3, where [Name], [Number] (catalog number) and
 * [Category] (the name of the item's category) are replaced; unknown tokens are left as they are.
 */
public class CatalogItem implements ICatalogCategoryItem {

	private String m_GUID;
	private String m_Name;
	private String m_CatalogNumber;
	private double m_Price;
	private int m_CategoryID;
	private String m_PictureURL;
	private String m_PictureURL2;
	/**
	 * Looked up in the database the first time a display row needs [Category].
	 */
	private String m_CategoryName;

	/**
	 * An item known only by its basic data, as referenced by an order history. It has no category
	 * (ID 0) and no pictures.
	 */
	public CatalogItem(String guid, String name, String catalogNumber, double price) {
		this(guid, name, catalogNumber, price, 0, "", "");
	}

	public CatalogItem(String guid, String name, String catalogNumber, double price, int categoryID, String pictureURL, String pictureURL2) {
		m_GUID = guid;
		m_Name = name;
		m_CatalogNumber = catalogNumber;
		m_Price = price;
		m_CategoryID = categoryID;
		m_PictureURL = pictureURL;
		m_PictureURL2 = pictureURL2;
	}

	// copy constructor
	public CatalogItem(CatalogItem source) {
		m_GUID = source.m_GUID;
		m_Name = source.m_Name;
		m_CatalogNumber = source.m_CatalogNumber;
		m_Price = source.m_Price;
		m_CategoryID = source.m_CategoryID;
		m_PictureURL = source.m_PictureURL;
		m_PictureURL2 = source.m_PictureURL2;
		m_CategoryName = source.m_CategoryName;
	}

	@Override
	public String getGUID() {
		return m_GUID;
	}

	@Override
	public String getName() {
		return m_Name;
	}

	public String getCatalogNumber() {
		return m_CatalogNumber;
	}

	public double getPrice() {
		return m_Price;
	}

	public int getCategoryID() {
		return m_CategoryID;
	}

	public String getPictureURL() {
		return m_PictureURL;
	}

	public String getPictureURL2() {
		return m_PictureURL2;
	}

	@Override
	public String getDisplayRow1() {
		return getStringAccordingToToken(AppConfiguration.CatalogItemDisplayRow1);
	}

	@Override
	public String getDisplayRow2() {
		return getStringAccordingToToken(AppConfiguration.CatalogItemDisplayRow2);
	}

	@Override
	public String getDisplayRow3() {
		return getStringAccordingToToken(AppConfiguration.CatalogItemDisplayRow3);
	}

	/**
	 * Like Task.getStringAccordingToToken, the template must be non-null. A category that is not
	 * found in the database gives "".
	 */
	private String getStringAccordingToToken(String token) {
		String retval = token;

		if (retval.contains("[Name]"))
			retval = retval.replace("[Name]", m_Name);

		if (retval.contains("[Number]"))
			retval = retval.replace("[Number]", m_CatalogNumber);

		if (retval.contains("[Category]")) {
			if (m_CategoryName == null) {
				CatalogCategory category = AppConfiguration.DB.getCatalogCategoryByID(m_CategoryID);
				m_CategoryName = (category != null) ? category.getName() : "";
			}
			retval = retval.replace("[Category]", m_CategoryName);
		}

		return retval;
	}
}
