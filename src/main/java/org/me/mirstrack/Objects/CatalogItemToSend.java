package org.me.mirstrack.Objects;

/**
 * A catalog item picked for an order or a task entry: the item's own data plus what the user
 * chose for it. The price stays the unit price; netoPriceIncludingQuantity is the line total after
 * discount. The discount is a percentage.
 */
public class CatalogItemToSend extends CatalogItem {

	private String	m_Data;
	private double	m_Quantity;
	private double	m_Discount;
	private boolean	m_IsBillable;
	private String	m_BillableComboBoxValue;
	private double	m_NetoPriceIncludingQuantity;
	private String	m_CategoryGuid;
	/**
	 * The serial number and GUID of a specific part; null unless set, and then no part is sent.
	 */
	private String	m_PartSN;
	private String	m_PartGuid;

	/**
	 * An order history line: no data and no billable combo box value.
	 */
	public CatalogItemToSend(CatalogItem catalogItem, double quantity, double discount, boolean isBillable, double netoPriceIncludingQuantity) {
		this(catalogItem, "", quantity, discount, isBillable, "", netoPriceIncludingQuantity, 0, 0);
	}

	/**
	 * The last two values are passed as 0 by every caller and nothing reads them back, so they are
	 * not kept.
	 */
	public CatalogItemToSend(CatalogItem catalogItem, String data, double quantity, double discount, boolean isBillable, String billableComboBoxValue, double netoPriceIncludingQuantity, double unused1, double unused2) {
		super(catalogItem);
		m_Data = data;
		m_Quantity = quantity;
		m_Discount = discount;
		m_IsBillable = isBillable;
		m_BillableComboBoxValue = billableComboBoxValue;
		m_NetoPriceIncludingQuantity = netoPriceIncludingQuantity;
	}

	/**
	 * A newly selected item: an action item (picked from a task's catalog) starts with quantity 1,
	 * any other item with quantity 0, the same values the search path passes directly.
	 */
	public CatalogItemToSend(CatalogItem catalogItem, String data, boolean isActionItem, double discount, boolean isBillable, String billableComboBoxValue, double netoPriceIncludingQuantity, double unused1, double unused2) {
		this(catalogItem, data, isActionItem ? 1 : 0, discount, isBillable, billableComboBoxValue, netoPriceIncludingQuantity, unused1, unused2);
	}

	public String getData() {
		return m_Data;
	}

	public double getQuantity() {
		return m_Quantity;
	}

	public double getDiscount() {
		return m_Discount;
	}

	public boolean getIsBillable() {
		return m_IsBillable;
	}

	public String getBillableComboBoxValue() {
		return m_BillableComboBoxValue;
	}

	public double getNetoPriceIncludingQuantity() {
		return m_NetoPriceIncludingQuantity;
	}

	public void setNetoPriceIncludingQuantity(double netoPriceIncludingQuantity) {
		m_NetoPriceIncludingQuantity = netoPriceIncludingQuantity;
	}

	public String getCategoryGuid() {
		return m_CategoryGuid;
	}

	public void setCategoryGuid(String categoryGuid) {
		m_CategoryGuid = categoryGuid;
	}

	public String getPartSN() {
		return m_PartSN;
	}

	public String getPartGuid() {
		return m_PartGuid;
	}
}
