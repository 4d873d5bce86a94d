package org.me.mirstrack.Objects;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import org.me.mirstrack.AppConfiguration;
import org.me.mirstrack.NetworkConnection.Utils;
import org.me.mirstrack.R;

/**
 * Parses server XML replies into static lists. Each parse method clears its own list first, so a
 * call replaces the previous result.
 */
public class ObjectsParser {

    /**
     * Must be set before parseAttendanceReports, which sizes the per-day list from it.
     */
    public static int DaysInMonth;
    private static ArrayList<ArrayList<AttendanceReportPair>> m_AttendanceReports = new ArrayList<ArrayList<AttendanceReportPair>>();
    private static ArrayList<OrderHistory> m_OrdersHistory = new ArrayList<OrderHistory>();
    private static ArrayList<MobileDevice> m_MDList = new ArrayList<MobileDevice>();
    private static ArrayList<NameGuid> m_AddTaskTypesList = new ArrayList<NameGuid>();


    public static void parseAttendanceReports(String smStr) {

        // 12 digits in the order day, month, year, hours, minutes, read in the device default time
        // zone.
        SimpleDateFormat sdf = new SimpleDateFormat("ddMMyyyyHHmm");
        ArrayList<AttendanceReport> attendanceReports = new ArrayList<AttendanceReport>();
        ArrayList<AttendanceReportPair> attendancereportPairs = new ArrayList<AttendanceReportPair>();
        AttendanceReportPair arpTemp = null, arpToAdd;

        m_AttendanceReports.clear();

        while (smStr.indexOf("<Entry>") != -1) {
            String entityTag = "Entry";
            String entryTag = Utils.GetXMLTagValue(smStr, entityTag);
            // A non-numeric Type throws NumberFormatException out of this method after the list
            // has already been cleared.
            int entryType = Integer.parseInt(Utils.GetXMLTagValue(entryTag, "Type").trim());

            // Only entries of type 21 or 22 are kept; all others are skipped.
            if (entryType == 21 || entryType == 22) {
                String timestampStr = Utils.GetXMLTagValue(entryTag, "TimeStamp");

                Date timestamp;
                long ts = 0;
                try {
                    // If the timestamp can't be parsed, ts stays 0, which is the epoch.
                    timestamp = sdf.parse(timestampStr);
                    ts = timestamp.getTime();
                } catch (ParseException e) {
                }


                AttendanceReport ar = new AttendanceReport(entryType, ts);
                attendanceReports.add(ar);
            }
            // Cuts the text after the first closing tag so the next pass reaches the following
            // entry. The loop ends when no opening tag is left.
            smStr = smStr.substring(smStr.indexOf("</Entry>") + "</Entry>".length());
        }

        for (AttendanceReport ar : attendanceReports) {

            switch (ar.getEntryType()) {
                case PunchIn:
                    // A second punch-in with no punch-out in between stores the open pair without
                    // an End.
                    if (arpTemp != null) {
                        arpToAdd = arpTemp;
                        attendancereportPairs.add(arpToAdd);
                    }
                    arpTemp = new AttendanceReportPair();
                    arpTemp.Start = new DateAndReadOnly();
                    arpTemp.Start.CurrDate = ar.getTimestamp();
                    arpTemp.Start.IsReadOnly = true;
                    break;

                case PunchOut:
                    if (arpTemp != null) {
                        if (arpTemp.Start != null) {
                            // A punch-out more than 24 hours after the open punch-in splits the
                            // shift. The open pair is closed with an empty End, and this punch-out
                            // goes into a new pair with an empty Start. For example, in at 08:00
                            // and out at 10:00 the next day is 26 hours, which gives two pairs.
                            if ((ar.getTimestamp().getTime() - arpTemp.Start.CurrDate.getTime()) / 1000f / 60f / 60f > 24) {
                                arpTemp.End = new DateAndReadOnly();
                                attendancereportPairs.add(arpTemp);
                                arpTemp = new AttendanceReportPair();
                                arpTemp.Start = new DateAndReadOnly();

                            }
                        }
                        arpTemp.End = new DateAndReadOnly();
                        arpTemp.End.CurrDate = ar.getTimestamp();
                        arpTemp.End.IsReadOnly = true;
                        attendancereportPairs.add(arpTemp);
                    } else {
                        arpTemp = new AttendanceReportPair();
                        arpTemp.End = new DateAndReadOnly();
                        arpTemp.End.CurrDate = ar.getTimestamp();
                        arpTemp.End.IsReadOnly = true;
                        attendancereportPairs.add(arpTemp);
                    }
                    // a punch-out closes the current pair
                    arpTemp = null;
                    break;
            }
        }

        // A trailing punch-in with no punch-out is still reported, with an empty End.
        if (arpTemp != null) {
            arpToAdd = arpTemp;
            attendancereportPairs.add(arpToAdd);
        }

        // One slot per day of the month, indexed by day - 1. DaysInMonth must cover every day that
        // appears in the report, since day 31 needs 31 slots.
        for (int i = 0; i < DaysInMonth; i++) {
            m_AttendanceReports.add(i, null);
        }

        for (AttendanceReportPair arp : attendancereportPairs) {

            // Empty sides are filled so that Start and End are never null for readers of the
            // report.
            if (arp.Start == null)
                arp.Start = new DateAndReadOnly();

            if (arp.End == null)
                arp.End = new DateAndReadOnly();

            // Every pair has a date on at least one side, so the Start date is used and the End
            // date only for pairs built from a lone punch-out.
            Date dt = (arp.Start.CurrDate != null ? arp.Start : arp.End).CurrDate;
            Calendar c = Calendar.getInstance();
            c.setTime(dt);
            int day = c.get(Calendar.DAY_OF_MONTH);

            int idx = day - 1;

            if (m_AttendanceReports.get(idx) == null) {
                m_AttendanceReports.set(idx, new ArrayList<AttendanceReportPair>());
            }

            m_AttendanceReports.get(idx).add(arp);
        }

        return;
    }

    public static void parseOrdersHistory(String smStr) {
        String Tag;
        String entityTag;
        String entityAttrName;
        String entityAttrValue;

        SimpleDateFormat sdf = new SimpleDateFormat("ddMMyyyyHHmm");
        HashMap<String, CatalogItem> catalogItems = new HashMap<String, CatalogItem>();
        m_OrdersHistory.clear();

        // Catalog items are indexed by Guid first, so order items can find their price by
        // CatalogItemGuid.
        if (smStr.indexOf("<ReferencedCatalogItems>") != -1) {
            Tag = "ReferencedCatalogItems";
            String referencedItemsTag = Utils.GetXMLTagValue(smStr, Tag);
            CatalogItem catalogItem;
            Tag = "CatalogItem";
            while (referencedItemsTag.indexOf("<CatalogItem>") != -1) {
                String catalogItemTag = Utils.GetXMLTagValue(referencedItemsTag, Tag);

                entityAttrName = "Guid";
                entityAttrValue = Utils.GetXMLTagValue(catalogItemTag, entityAttrName).trim();
                String guid = entityAttrValue;

                entityAttrName = "Name";
                entityAttrValue = Utils.GetXMLTagValue(catalogItemTag, entityAttrName).trim();
                String name = entityAttrValue;

                entityAttrName = "CatalogNumber";
                entityAttrValue = Utils.GetXMLTagValue(catalogItemTag, entityAttrName).trim();
                String catalogNumber = entityAttrValue;

                entityAttrName = "Price";
                entityAttrValue = Utils.GetXMLTagValue(catalogItemTag, entityAttrName).trim();
                double price = Double.parseDouble(entityAttrValue);

                catalogItem = new CatalogItem(guid, name, catalogNumber, price);
                catalogItems.put(guid, catalogItem);

                referencedItemsTag = referencedItemsTag.substring(referencedItemsTag.indexOf("</CatalogItem>") + "</CatalogItem>".length());
            }
        }

        while (smStr.indexOf("<Order>") != -1) {
            entityTag = Utils.GetXMLTagValue(smStr, "Order");
            entityAttrName = "Guid";
            entityAttrValue = Utils.GetXMLTagValue(entityTag, entityAttrName).trim();
            String guid = entityAttrValue;

            entityAttrName = "OrderNumber";
            entityAttrValue = Utils.GetXMLTagValue(entityTag, entityAttrName).trim();
            String orderNumber = entityAttrValue;

            entityAttrName = "CoordinationPhone";
            entityAttrValue = Utils.GetXMLTagValue(entityTag, entityAttrName).trim();
            String coordinationPhone = entityAttrValue;

            entityAttrName = "Priority";
            entityAttrValue = Utils.GetXMLTagValue(entityTag, entityAttrName).trim();
            int priority = Integer.parseInt(entityAttrValue);

            entityAttrName = "CreationDate";
            entityAttrValue = Utils.GetXMLTagValue(entityTag, entityAttrName);
            long creationDateTime = 0;
            // A missing or unparsable CreationDate leaves 0.
            if (entityAttrValue != null) {
                Date creationDate;
                try {
                    creationDate = sdf.parse(entityAttrValue);
                    creationDateTime = creationDate.getTime();
                } catch (ParseException e) {
                }
            }

            OrderHistory orderHistory = new OrderHistory(guid, orderNumber, coordinationPhone, priority, creationDateTime);
            double orderTotal = 0;
            Tag = "OrderItem";
            while (entityTag.indexOf("<OrderItem>") != -1) {
                String orderItemTag = Utils.GetXMLTagValue(entityTag, Tag);

                entityAttrName = "CatalogItemGuid";
                entityAttrValue = Utils.GetXMLTagValue(orderItemTag, entityAttrName).trim();
                String catalogItemGuid = entityAttrValue;

                entityAttrName = "Quantity";
                entityAttrValue = Utils.GetXMLTagValue(orderItemTag, entityAttrName).trim();
                double quantity = Double.parseDouble(entityAttrValue);

                entityAttrName = "Billable";
                entityAttrValue = Utils.GetXMLTagValue(orderItemTag, entityAttrName).trim();
                // Only the exact text "True" marks an item as billable.
                boolean billable = entityAttrValue.equals("True");

                entityAttrName = "Discount";
                entityAttrValue = Utils.GetXMLTagValue(orderItemTag, entityAttrName).trim();
                double discount = Double.parseDouble(entityAttrValue);

                // An unknown CatalogItemGuid yields null here.
                CatalogItem catalogItem = catalogItems.get(catalogItemGuid);

                CatalogItemToSend ordHistCatItem = new CatalogItemToSend(catalogItem, quantity, discount, billable, 0);
                ordHistCatItem.setNetoPriceIncludingQuantity(calcTotalPrice(ordHistCatItem));
                orderHistory.addCatalogItem(ordHistCatItem);

                // Non-billable items are listed in the order but left out of its total.
                if (billable) {
                    orderTotal += ordHistCatItem.getNetoPriceIncludingQuantity();
                }

                entityTag = entityTag.substring(entityTag.indexOf("</OrderItem>") + "</OrderItem>".length());
            }
            orderHistory.setTotal(orderTotal);
            m_OrdersHistory.add(orderHistory);

            smStr = smStr.substring(smStr.indexOf("</Order>") + "</Order>".length());
        }
    }

    private static double calcTotalPrice(CatalogItemToSend orderHistoryCatalogItem) {
        double netoPrice = 0;
        try {
            // The discount is a percentage taken off the unit price before multiplying by
            // quantity. For example, price 100, discount 15 and quantity 2 give (100 - 15) * 2 =
            // 170.
            netoPrice = (orderHistoryCatalogItem.getPrice() - (orderHistoryCatalogItem.getPrice() * orderHistoryCatalogItem.getDiscount() / 100)) * orderHistoryCatalogItem.getQuantity();
            // Whole results are passed through an int cast, so 170.0 % 170 == 0 keeps 170, while
            // 170.5 % 170 leaves 0.5 and the value is kept as is. Below 1 the divisor is 0, double
            // % 0 is NaN, and the original value is kept.
            netoPrice = ((netoPrice % ((int) netoPrice)) == 0) ? (int) netoPrice : netoPrice;
        } catch (Exception e) {
        }

        return netoPrice;
    }

    public static void parseAddTaskTypesList(String smStr) {

        m_AddTaskTypesList.clear();
        String Tag = "TC";

        while (smStr.indexOf("<TC>") != -1) {
            String entryTag = Utils.GetXMLTagValue(smStr, Tag);
            String name, guid;
            name = Utils.GetXMLTagValue(entryTag, "N").trim();
            guid = Utils.GetXMLTagValue(entryTag, "G").trim();

            // NameGuid takes the guid first and the name second.
            m_AddTaskTypesList.add(new NameGuid(guid, name));

            smStr = smStr.substring(smStr.indexOf("</TC>") + "</TC>".length());
        }
    }

    public static void parseMDWithAssotiatedObjectsList(String smStr) {
        String Tag = "Mobile";

        m_MDList.clear();
        String entityTag;
        int enabledModulesInt;
        int posAccuracy;
        MobileDevice mobileDevice;
        Employee employee;
        Vehicle vehicle;

        while (smStr.indexOf("<Mobile>") != -1) {

            entityTag = Utils.GetXMLTagValue(smStr, Tag);
            String positionTimeStampFromEpoch = Utils.GetXMLTagValue(entityTag, "LastPositionTimeStampFromEpoch");
            String mobileGuid = Utils.GetXMLTagValue(entityTag, "Guid");
            String mobileNumber = Utils.GetXMLTagValue(entityTag, "MobileNumber");
            String lastAddress = Utils.GetXMLTagValue(entityTag, "LastAddress");
            try {
                // -1 marks the modules as unknown, which suppresses the lock icon.
                enabledModulesInt = Integer.parseInt(Utils.GetXMLTagValue(entityTag, "EnabledModules"));
            } catch (Exception e) {
                enabledModulesInt = -1;
            }
            try {
                posAccuracy = Integer.parseInt(Utils.GetXMLTagValue(entityTag, "LastPositionAccuracy"));
            } catch (Exception e) {
                posAccuracy = 0;
            }
            int batLevel;
            try {
                batLevel = Integer.parseInt(Utils.GetXMLTagValue(entityTag, "BatLevel"));
            } catch (Exception e) {
                // 255 lies outside 0..100, so a missing level shows no battery icon.
                batLevel = 255;
            }
            int commIcon;
            try {
                commIcon = Integer.parseInt(Utils.GetXMLTagValue(entityTag, "CommIcon"));
            } catch (Exception e) {
                commIcon = 0;
            }
            double x = 0d;
            double y = 0d;
            try {
                // If X parses and Y fails, x keeps its value and y stays 0.
                x = Double.parseDouble(Utils.GetXMLTagValue(entityTag, "X"));
                y = Double.parseDouble(Utils.GetXMLTagValue(entityTag, "Y"));
            }
            catch (NumberFormatException ex)
            {

            }

            // An empty address is replaced by the localized "no location" text.
            if (lastAddress.length() == 0)
                lastAddress = AppConfiguration.ApplicationContext.getResources().getString(R.string.NoLocation);

            ArrayList<Bitmap> additionalIcons = getAdditionalIconsVector(posAccuracy, enabledModulesInt, batLevel, commIcon);


            // When both are present, Employee is checked first and wins. A Mobile with neither
            // gets a null attached object.
            if (entityTag.indexOf("<Employee>") != -1) {
                String objectTag = Utils.GetXMLTagValue(entityTag, "Employee");
                String empGuid = Utils.GetXMLTagValue(objectTag, "Guid");
                String firstName;
                String lastName;

                // From protocol 19 on, the whole name comes in Name and lastName is left empty.
                if (AppConfiguration.ServerProtocol >= 19) {
                    firstName = Utils.GetXMLTagValue(objectTag, "Name");
                    lastName = "";
                } else {
                    firstName = Utils.GetXMLTagValue(objectTag, "FirstName");
                    lastName = Utils.GetXMLTagValue(objectTag, "LastName");
                }

                int imgID;
                try {
                    imgID = Integer.parseInt(Utils.GetXMLTagValue(objectTag, "ObjectImageID"));
                } catch (Exception e) {
                    imgID = 125;
                }

                int mobAppUser;
                try {
                    mobAppUser = Integer.parseInt(Utils.GetXMLTagValue(objectTag, "MobileAppUserType"));
                } catch (NumberFormatException e) {
                    mobAppUser = 0;
                }
                employee = new Employee(empGuid, firstName, lastName, mobAppUser, imgID);
                mobileDevice = new MobileDevice(mobileGuid, mobileNumber, lastAddress, positionTimeStampFromEpoch, posAccuracy, x, y, additionalIcons, employee);

                m_MDList.add(mobileDevice);
            } else if (entityTag.indexOf("<Vehicle>") != -1) {
                String objectTag = Utils.GetXMLTagValue(entityTag, "Vehicle");
                String vehicleGuid = Utils.GetXMLTagValue(objectTag, "Guid");
                String vin = Utils.GetXMLTagValue(objectTag, "VIN");

                int imgID;
                try {
                    imgID = Integer.parseInt(Utils.GetXMLTagValue(objectTag, "ObjectImageID"));
                } catch (Exception e) {
                    imgID = 272;
                }

                double odometer;
                try {
                    odometer = Double.parseDouble(Utils.GetXMLTagValue(objectTag, "Odometer"));
                } catch (Exception e) {
                    odometer = 0;
                }

                int ignInt;
                try {
                    ignInt = Integer.parseInt(Utils.GetXMLTagValue(objectTag, "Ign"));
                } catch (Exception e) {
                    ignInt = 0;
                }

                int showCarBatConnWarnInt;
                try {
                    showCarBatConnWarnInt = Integer.parseInt(Utils.GetXMLTagValue(objectTag, "ShowCarBatConnWarn"));
                } catch (Exception e) {
                    showCarBatConnWarnInt = 0;
                }

                int showNoGpsWarnInt;
                try {
                    showNoGpsWarnInt = Integer.parseInt(Utils.GetXMLTagValue(objectTag, "ShowNoGpsWarn"));
                } catch (Exception e) {
                    showNoGpsWarnInt = 0;
                }

                // Vehicle icons are appended after the common ones, so their order is accuracy,
                // lock, battery, communication, then ignition, car battery and GPS.
                addAdditionalIconsToVector(additionalIcons, ignInt, showCarBatConnWarnInt, showNoGpsWarnInt);

                vehicle = new Vehicle(vehicleGuid, vin, odometer, imgID);
                mobileDevice = new MobileDevice(mobileGuid, mobileNumber, lastAddress, positionTimeStampFromEpoch, posAccuracy, x, y, additionalIcons, vehicle);

                m_MDList.add(mobileDevice);
            } else {
                m_MDList.add(new MobileDevice(mobileGuid, mobileNumber, lastAddress, positionTimeStampFromEpoch, posAccuracy, x, y, additionalIcons, null));
            }

            smStr = smStr.substring(smStr.indexOf("</Mobile>") + 8);
        }
    }

    /**
     * Builds the status icons shared by every mobile device, decoding each bitmap on every call.
     */
    private static ArrayList<Bitmap> getAdditionalIconsVector(int posAccuracy, int enabledModulesInt, int batLevel, int commIcon) {
        ArrayList<Bitmap> additionalIcons = new ArrayList<Bitmap>();

        // Accuracy values other than 0 and 1 add a warning icon.
        if (posAccuracy != 1 && posAccuracy != 0)
            additionalIcons.add(BitmapFactory.decodeResource(AppConfiguration.ApplicationContext.getResources(), R.drawable.exclamation_16));
        if (enabledModulesInt != -1) {
            // The lock icon shows when bit 0x10 of the module mask is clear.
            if ((enabledModulesInt & 0x10) == 0)
                additionalIcons.add(BitmapFactory.decodeResource(AppConfiguration.ApplicationContext.getResources(), R.drawable.lock_16));
        }
        // Battery bands are 0-24, 25-49, 50-74 and 75-100. Values outside 0..100 show no battery
        // icon.
        if (batLevel >= 0 && batLevel < 25)
            additionalIcons.add(BitmapFactory.decodeResource(AppConfiguration.ApplicationContext.getResources(), R.drawable.bat_level1_16));
        if (batLevel >= 25 && batLevel < 50)
            additionalIcons.add(BitmapFactory.decodeResource(AppConfiguration.ApplicationContext.getResources(), R.drawable.bat_level2_16));
        if (batLevel >= 50 && batLevel < 75)
            additionalIcons.add(BitmapFactory.decodeResource(AppConfiguration.ApplicationContext.getResources(), R.drawable.bat_level3_16));
        if (batLevel >= 75 && batLevel <= 100)
            additionalIcons.add(BitmapFactory.decodeResource(AppConfiguration.ApplicationContext.getResources(), R.drawable.bat_level4_16));

        // Communication values other than 1 to 3 add no icon.
        switch (commIcon) {
            case 1:
                additionalIcons.add(BitmapFactory.decodeResource(AppConfiguration.ApplicationContext.getResources(), R.drawable.comm1_16));
                break;
            case 2:
                additionalIcons.add(BitmapFactory.decodeResource(AppConfiguration.ApplicationContext.getResources(), R.drawable.comm2_16));
                break;
            case 3:
                additionalIcons.add(BitmapFactory.decodeResource(AppConfiguration.ApplicationContext.getResources(), R.drawable.comm3_16));
                break;
        }
        return additionalIcons;
    }

    private static void addAdditionalIconsToVector(ArrayList<Bitmap> additionalIcons, int ignInt, int showCarBatConnWarnInt, int showNoGpsWarnInt) {

        if (ignInt == 1)    //ignition on
            additionalIcons.add(BitmapFactory.decodeResource(AppConfiguration.ApplicationContext.getResources(), R.drawable.ignition_16));

        if (showCarBatConnWarnInt == 1) //car battery disconnected
            additionalIcons.add(BitmapFactory.decodeResource(AppConfiguration.ApplicationContext.getResources(), R.drawable.bat_disconnected_16));

        if (showNoGpsWarnInt == 1) //no GPS warning
            additionalIcons.add(BitmapFactory.decodeResource(AppConfiguration.ApplicationContext.getResources(), R.drawable.satellite_close_16));
    }

    /**
     * A non-null firstName selects the Employee path; otherwise the Vehicle path is used. Only the
     * first device whose attached object has a matching GUID is updated. It gets a new object and
     * becomes the selected device. If no device matches, nothing changes.
     */
    public static void updateObjectDetails(String firstName, String lastName, String objectID, int objectTypeID, String objectVinNo, String objectOdometer, int imageID) {
        boolean detailsUpdated = false;
        if (firstName != null)   // Employee
        {
            for (int i = 0; !detailsUpdated && i < m_MDList.size(); i++) {
                MobileDevice mobDev = m_MDList.get(i);
                if (mobDev.getAttachedObject() instanceof Employee) {
                    Employee emp = (Employee) mobDev.getAttachedObject();
                    if (emp != null && emp.getEmployeeGUID().equals(objectID)) {
                        Employee newEmp = new Employee(objectID, firstName, lastName, objectTypeID, imageID);
                        ((MobileDevice) mobDev).setAttachedObject(newEmp);

                        AppConfiguration.SelectedMD = (MobileDevice) mobDev;
                        detailsUpdated = true;
                        break;
                    }

                }
            }
        } else {
            for (int i = 0; !detailsUpdated && i < m_MDList.size(); i++) {
                MobileDevice mobDev = m_MDList.get(i);
                if (mobDev.getAttachedObject() instanceof Vehicle) {
                    Vehicle veh = (Vehicle) mobDev.getAttachedObject();

                    double odometer = 0;
                    try {
                        // An unparsable odometer is stored as 0.
                        odometer = Double.parseDouble(objectOdometer);
                    } catch (Exception e) {
                    }


                    if (veh != null && veh.getVehicleGUID().equals(objectID)) {

                        Vehicle newVeh = new Vehicle(objectID, objectVinNo, odometer, imageID);
                        ((MobileDevice) mobDev).setAttachedObject(newVeh);

                        AppConfiguration.SelectedMD = (MobileDevice) mobDev;
                        detailsUpdated = true;
                        break;
                    }
                }
            }
        }
    }
}
