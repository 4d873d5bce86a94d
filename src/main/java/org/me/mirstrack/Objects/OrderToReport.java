/*
 * Holds the order being composed as static fields shared by the whole process, so there is one
 * such order at a time. Until init runs, the string fields are null and Priority is 0. init resets
 * each string to empty, empties the item list and sets the priority to 5.
 */
package org.me.mirstrack.Objects;

import java.util.ArrayList;

public class OrderToReport
{
    public static String Address;
    public static String ContactName;
    public static String CoordinationPhone;
    public static String CustomerGuid;
    public static String CustomerName;
    public static String Data1;
    public static String Data2;
    public static String Data3;
    public static String Data4;
    public static String Data5;
    /**
     * A single list instance is created once and only cleared afterwards, so references held
     * elsewhere stay valid.
     */
    public static ArrayList<CatalogItemToSend> CatalogItems = new ArrayList<CatalogItemToSend>();
    public static String PaymentTerms;
    public static String Notes;
    public static int Priority;
    public static String Number;

    public static void init()
    {
        Address = new String();
        ContactName = new String();
        CoordinationPhone = new String();
        CustomerGuid = new String();
        CustomerName = new String();
        Data1 = new String();
        Data2 = new String();
        Data3 = new String();
        Data4 = new String();
        Data5 = new String();
        // The list is cleared rather than replaced, so any holder of it sees it empty.
        CatalogItems.clear();
        PaymentTerms = new String();
        Notes = new String();
        Priority = 5;
        Number = new String();
    }
}
