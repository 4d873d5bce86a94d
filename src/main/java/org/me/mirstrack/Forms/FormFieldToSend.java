/*
 * Holds what the user entered for one form field: the value, a value behind it, an optional
 * catalog item kept as a name/guid pair, visibility and read-only flags, nested table rows, and
 * card details. Built from a plain field, it starts visible and editable with empty values. Built
 * from another instance, it also copies the value, additional-info guid, catalog item and value
 * behind. When src is null nothing beyond super(src) runs, so the flags stay false and the
 * table-row list stays null.
 */
package org.me.mirstrack.Forms;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class FormFieldToSend extends FormField
{
	/**
	 * Name is the display text and value is the guid; the getters return null while no item is
	 * set.
	 */
	private NameValuePair m_CatalogItem;
	private String        m_Value, m_AdditionalInfoGuid, m_ValueBehind;
	private boolean       m_IsVisible, m_IsReadOnly, m_IsAutoActivate;
	/**
	 * Each inner list is one row of fields; addTableRecord fills it.
	 */
	private ArrayList<ArrayList<FormFieldToSend>> m_TableRows;

	/**
	 * Set only through their setters; the constructor copies none of them.
	 */
	private String m_ID, m_CardNumber, m_Month, m_Year, m_CVV;
	
	public FormFieldToSend(FormField src)
	{
		super(src);
		if (src != null)
		{
			m_IsVisible  = true;
			m_IsReadOnly = false;
			if (src instanceof FormFieldToSend)
			{
				FormFieldToSend s = ((FormFieldToSend) src);
				if (s.getValue() != null)              m_Value              = new String(s.getValue());
				if (s.getAdditionalInfoGuid() != null) m_AdditionalInfoGuid = new String(s.getAdditionalInfoGuid());
				// The catalog item is copied only when its guid is non-null, so a name without a
				// guid is dropped.
				if (s.getCatalogItemGuid() != null)    setCatalogItem(s.getCatalogItemName(), s.getCatalogItemGuid());
				if (s.getValueBehind() != null)        m_ValueBehind        = new String(s.getValueBehind());
			}
			
			m_TableRows     = new ArrayList<ArrayList<FormFieldToSend>>();
			m_IsAutoActivate = false;
		}
	}
	
	public void   setCatalogItem(String name, String guid) { m_CatalogItem = new BasicNameValuePair(name, guid); }
	public void   setCatalogItemToNull()                   { m_CatalogItem = null; }
	public String getCatalogItemName()                     { return (m_CatalogItem != null) ? m_CatalogItem.getName()  : null; }
	public String getCatalogItemGuid()                     { return (m_CatalogItem != null) ? m_CatalogItem.getValue() : null; }
	
	public void   setIsAutoActivate(boolean flag) { m_IsAutoActivate = flag; }
	public boolean getIsAutoActivate()            { return m_IsAutoActivate; }
	
	public void   setValue(String val) { m_Value = val; }
	public String getValue() { return m_Value; }
	public void   setIsVisible(boolean flag) { m_IsVisible = flag; }
	public void   setIsReadOnly(boolean flag) { m_IsReadOnly = flag; }
	public boolean IsVisible() { return m_IsVisible; }
	public boolean IsReadOnly() { return m_IsReadOnly; }
	public void   setValueBehind(String val) { m_ValueBehind = val; }
	public String getValueBehind() { return m_ValueBehind; }
	public void   setAdditionalInfoGuid(String val) { m_AdditionalInfoGuid = val; }
	public String getAdditionalInfoGuid() { return m_AdditionalInfoGuid; }
	
	public ArrayList<ArrayList<FormFieldToSend>> getTableRecords() { return m_TableRows; }
	
	/**
	 * With aiGuid the row is appended and the field's value becomes that guid; without it the list
	 * holds at most one row, and a second call replaces row 0.
	 */
	public void addTableRecord(ArrayList<FormFieldToSend> rec, String aiGuid)
	{
		if (aiGuid != null)
		{
			m_TableRows.add(rec);
			m_Value = aiGuid;
		}
		else
		{
			// this case is for single row
			if (m_TableRows.size() == 0) m_TableRows.add(rec);
			else m_TableRows.set(0, rec);
		}
	}

	public void   setCardNumber(String v) { m_CardNumber = v; }
	public String getCardNumber() { return m_CardNumber; }
	public void   setMonth(String v) { m_Month = v; }
	public String getMonth() { return m_Month; }
	public void   setYear(String v) { m_Year = v; }
	public String getYear() { return m_Year; }
	public void   setCVV(String v) { m_CVV = v; }
	public String getCVV() { return m_CVV; }
	public void   setID(String v) { m_ID = v; }
	public String getID() { return m_ID; }

	/**
	 * Counts comma-separated entries: "a,b,c" gives 3, and "" splits to [""] and gives 0. split
	 * drops trailing empty parts, so "a,b," gives 2.
	 */
	public int getNumOfBarcodesScanned()
	{
		if (m_Value == null) return 0;
		
		String[] sa = m_Value.split(",");
		return ((sa.length == 1) && (sa[0].equals(""))) ? 0 : sa.length;
	}
}
