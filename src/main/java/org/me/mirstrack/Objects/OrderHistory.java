/*
 * Summarises one past order for display: its GUID and number, a third string kept as the phone, a
 * total set later, the creation time, and catalog items added one at a time.
 */
package org.me.mirstrack.Objects;

import java.util.ArrayList;
import java.util.Date;

import org.me.mirstrack.Utils;

public class OrderHistory
{
    private String m_Number;
    private String m_Guid;
    private String m_Phone;
    private double m_Total;
    private Date m_CreationDate;
    private ArrayList<CatalogItemToSend> m_CatalogItems;

    /**
     * creationDate is read as milliseconds since the epoch. The total starts at 0 until setTotal
     * is called.
     */
    public OrderHistory(String guid, String orderNumber, String customerGuid, int deliveryDate, long creationDate)
    {
        m_Guid = guid;
        m_Number = orderNumber;
        m_Phone = customerGuid;
        m_Total = 0;
        m_CreationDate = new Date(creationDate);
        m_CatalogItems = new ArrayList<CatalogItemToSend>();
    }

    public void addCatalogItem(CatalogItemToSend cI)
    {
        m_CatalogItems.add(cI);
    }

    public String getNumber() { return m_Number; }
    public String getGuid() { return m_Guid; }
    public String getPhone() { return m_Phone; }
    public double getTotal() { return m_Total; }
    /**
     * Returns the live list, so changes made through it affect this order.
     */
    public ArrayList<CatalogItemToSend> getCatalogItems() { return m_CatalogItems; }
    public void setTotal(double total) {m_Total = total;}
    /**
     * Returns the creation date already formatted by Utils.ConvertDateToStringShort, not as a
     * Date.
     */
    public String getCreationDate() {return Utils.ConvertDateToStringShort(m_CreationDate); }
}
