package org.me.mirstrack.Objects;
import android.graphics.PointF;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;

import org.me.mirstrack.AppConfiguration;
import org.me.mirstrack.NetworkConnection.Utils;

public class ObjectsParser {

    private static ArrayList<CustomerVisit> m_CustomerVisitsList = new ArrayList<>();

    /**
     * Construct customer visits table from XML list of customer visits
     *
     * @param contentText XML text of customer visits
     */
    public static void parseCustomerVisitsList(String contentText) {

        // Dates arrive as 12 digits: two-digit day, two-digit month, four-digit year, two-digit
        // hour and two-digit minute. SimpleDateFormat is lenient by default, so out-of-range
        // fields such as month 13 roll over instead of failing.
        SimpleDateFormat dateFormat = new SimpleDateFormat("ddMMyyyyHHmm");

        String taskGuidCaption = "Guid";
        String taskNumberCaption = "TaskNum";
        String taskDescriptionCaption = "Description";
        String startDateCaption = "StartDate";
        String taskStatusCaption = "Status";
        String resourceNameCaption = "ResourceName";

        // The list is static and shared, so each call replaces the previous result. If parsing
        // fails partway, the list keeps the visits added before the failure.
        m_CustomerVisitsList.clear();
        // Each pass reads the first remaining task, then cuts the text just past its closing tag
        // so the next pass sees the next task.
        while (contentText.indexOf("<Task>") != -1) {
            String taskStr = Utils.GetXMLTagValue(contentText, "Task");
            String taskGuid = Utils.GetXMLTagValue(taskStr, taskGuidCaption).trim();

            String taskNumber = Utils.GetXMLTagValue(taskStr, taskNumberCaption).trim();
            String description = Utils.GetXMLTagValue(taskStr, taskDescriptionCaption).trim();

            String dateString = Utils.GetXMLTagValue(taskStr, startDateCaption);
            Date startDate = null;
            // If the date is missing or fails to parse, startDate stays null and the short date
            // string stays empty.
            if (dateString != null)
                try {
                    startDate = dateFormat.parse(dateString);
                } catch (ParseException e) {

                }

            String startDateStr = "";
            if (startDate != null) {
                startDateStr = org.me.mirstrack.Utils.ConvertDateToStringShort(startDate);
            }

            // A missing or non-numeric status makes parseInt throw NumberFormatException, which
            // ends the whole parse.
            int status = Integer.parseInt(Utils.GetXMLTagValue(taskStr, taskStatusCaption));
            String statusString = Task.getTaskStatusAsString(status);

            String resourceName = Utils.GetXMLTagValue(taskStr, resourceNameCaption).trim();

            String taskTypeGuid = Utils.GetXMLTagValue(taskStr, "TaskTypeGuid").trim();

            String taskTypeName = "";
            // The type name is looked up only when a type guid is present, and it stays empty
            // otherwise.
            if (taskTypeGuid != null && taskTypeGuid.length() > 0) {
                taskTypeName = AppConfiguration.DB.getTaskTypeName(taskTypeGuid);
            }
            CustomerVisit task = new CustomerVisit(taskGuid, taskNumber, description, statusString, startDateStr, startDate, resourceName, taskTypeName);
            m_CustomerVisitsList.add(task);

            contentText = contentText.substring(contentText.indexOf("</Task>") + "</Task>".length());
        }
        // compareTo is called on the start dates, so every visit that reaches this sort needs a
        // start date.
        Collections.sort(m_CustomerVisitsList, new Comparator<CustomerVisit>() {
            @Override
            public int compare(CustomerVisit v1, CustomerVisit v2) {
                // Note: this is reverse compare, to sort from latest to earliest
                return v2.getStartDate().compareTo(v1.getStartDate());
            }
        });
    }

    /**
     * Fills the matching bid in AppConfiguration.Bids with the work order or task and the entries
     * found in the given XML.
     */
    public static void parseBid(String contentText) {

        SimpleDateFormat dateFormat = new SimpleDateFormat("ddMMyyyyHHmm");

        String workOrderGuidCaption = "Guid";
        // Only the first Bid element is read. Text without one leaves every bid untouched.
        if (contentText.indexOf("<Bid>") != -1) {
            contentText = Utils.GetXMLTagValue(contentText, "Bid");

            String guid = Utils.GetXMLTagValue(contentText, workOrderGuidCaption).trim();

            Bid relatedBid = null;
            // The bid is matched by guid. If no bid matches, nothing is changed.
            for (Bid bid : AppConfiguration.Bids) {
                if (bid.getGuid().equals(guid)) {
                    relatedBid = bid;
                    break;
                }
            }

            if (relatedBid != null) {
                String workOrderString = Utils.GetXMLTagValue(contentText, "WorkOrder");

                if (workOrderString.length() > 0) {
                    // Tasks are extracted before the work order text is cut at the Tasks element.
                    // Otherwise they would be lost.
                    String tasksStr = Utils.GetXMLTagValue(workOrderString, "Tasks");
                    // The cut keeps the lookups below out of the task elements, which repeat names
                    // such as Guid, Description and Status.
                    if (workOrderString.indexOf("<Tasks>") != -1)
                        workOrderString = workOrderString.substring(0, workOrderString.indexOf("<Tasks>"));

                    // guid now holds the work order's own guid, not the bid guid used for matching
                    // above.
                    guid = Utils.GetXMLTagValue(workOrderString, "Guid");
                    // WorkOrderId is required: parseInt throws if it is missing. WorkOrderNumber
                    // below falls back to 0 instead.
                    int workOrderId = Integer.parseInt(Utils.GetXMLTagValue(workOrderString, "WorkOrderId"));
                    String description = Utils.GetXMLTagValue(workOrderString, "Description");
                    int workOrderNumber = 0;
                    try {
                        workOrderNumber = Integer.parseInt(Utils.GetXMLTagValue(workOrderString, "WorkOrderNumber"));
                    } catch (Exception e) {

                    }
                    String employeeName = Utils.GetXMLTagValue(workOrderString, "EmployeeName");
                    String customerName = Utils.GetXMLTagValue(workOrderString, "CustomerName");
                    String typeGuid = Utils.GetXMLTagValue(workOrderString, "WorkOrderTypeGuid");
                    String notes = Utils.GetXMLTagValue(workOrderString, "Notes");

                    String dueDateText = Utils.GetXMLTagValue(workOrderString, "DueDate");
                    // Stays 0 when the date is missing or unparsable. The same holds for startDate
                    // below.
                    long dueDate = 0;
                    if (dueDateText != null)
                        try {
                            dueDate = dateFormat.parse(dueDateText).getTime();
                        } catch (ParseException e) {

                        }

                    String startDateText = Utils.GetXMLTagValue(workOrderString, "StartDate");
                    long startDate = 0;
                    if (startDateText != null)
                        try {
                            startDate = dateFormat.parse(startDateText).getTime();
                        } catch (ParseException e) {

                        }

                    // Status must be numeric, or parseInt throws.
                    int statusInt = Integer.parseInt(Utils.GetXMLTagValue(workOrderString, "Status"));
                    WorkOrder.eWorkOrderStatus status = null;

                    // The codes are single bits. Any other value, such as 3, a combination of
                    // bits, leaves status null.
                    switch (statusInt) {
                        case 0:
                            status = WorkOrder.eWorkOrderStatus.NotSet;
                            break;

                        case 1:
                            status = WorkOrder.eWorkOrderStatus.Draft;
                            break;

                        case 2:
                            status = WorkOrder.eWorkOrderStatus.New;
                            break;

                        case 4:
                            status = WorkOrder.eWorkOrderStatus.InProgress;
                            break;

                        case 8:
                            status = WorkOrder.eWorkOrderStatus.Suspended;
                            break;

                        case 16:
                            status = WorkOrder.eWorkOrderStatus.Closed;
                            break;

                        case 32:
                            status = WorkOrder.eWorkOrderStatus.Canceled;
                            break;

                        case 64:
                            status = WorkOrder.eWorkOrderStatus.NotDone;
                            break;

                        case 128:
                            status = WorkOrder.eWorkOrderStatus.Verified;
                            break;
                    }

                    String tasksAddress = "";
                    String address = Utils.GetXMLTagValue(workOrderString, "Address");
                    // The work order address becomes the fallback for tasks that carry no address
                    // of their own.
                    tasksAddress = address;

                    String data1 = Utils.GetXMLTagValue(workOrderString, "Data1");
                    String data2 = Utils.GetXMLTagValue(workOrderString, "Data2");
                    String data3 = Utils.GetXMLTagValue(workOrderString, "Data3");
                    String data4 = Utils.GetXMLTagValue(workOrderString, "Data4");
                    String data5 = Utils.GetXMLTagValue(workOrderString, "Data5");
                    String data6 = Utils.GetXMLTagValue(workOrderString, "Data6");
                    String data7 = Utils.GetXMLTagValue(workOrderString, "Data7");
                    String data8 = Utils.GetXMLTagValue(workOrderString, "Data8");
                    String data9 = Utils.GetXMLTagValue(workOrderString, "Data9");
                    String data10 = Utils.GetXMLTagValue(workOrderString, "Data10");
                    String data11 = Utils.GetXMLTagValue(workOrderString, "Data11");
                    String data12 = Utils.GetXMLTagValue(workOrderString, "Data12");
                    String data13 = Utils.GetXMLTagValue(workOrderString, "Data13");
                    String data14 = Utils.GetXMLTagValue(workOrderString, "Data14");
                    String data15 = Utils.GetXMLTagValue(workOrderString, "Data15");
                    String data16 = Utils.GetXMLTagValue(workOrderString, "Data16");
                    String data17 = Utils.GetXMLTagValue(workOrderString, "Data17");
                    String data18 = Utils.GetXMLTagValue(workOrderString, "Data18");
                    String data19 = Utils.GetXMLTagValue(workOrderString, "Data19");
                    String data20 = Utils.GetXMLTagValue(workOrderString, "Data20");


                    WorkOrder workOrder = new WorkOrder(workOrderId, guid, description, workOrderNumber, employeeName, customerName, typeGuid, status, notes, dueDate, startDate, address, data1, data2, data3, data4,
                            data5, data6, data7, data8, data9, data10,
                            data11, data12, data13, data14, data15, data16, data17, data18, data19, data20);

                    String PointOfInterestGuid = Utils.GetXMLTagValue(workOrderString, "PointOfInterestGuid");
                    // The point of interest is looked up only when a guid is given. Otherwise
                    // m_POI is not set here.
                    if (PointOfInterestGuid.length() > 0) {
                        workOrder.m_POI = AppConfiguration.DB.getPoiByGuidOrCustomerNum(PointOfInterestGuid);
                    }

                    while (tasksStr.indexOf("<Task>") != -1) {
                        String taskStr = Utils.GetXMLTagValue(tasksStr, "Task");

                        Task task = parseTask(taskStr, tasksAddress);
                        workOrder.m_Tasks.add(task);
                        tasksStr = tasksStr.substring(tasksStr.indexOf("</Task>") + "</Task>".length());
                    }
                    ArrayList<Entry> addedEntries = new ArrayList<>();
                    // Entries are read from the whole bid text, not from the work order, so they
                    // sit beside the WorkOrder element.
                    String entries = Utils.GetXMLTagValue(contentText, "Entries");
                    while (entries.indexOf("<Entry>") != -1) {
                        String taskStr = Utils.GetXMLTagValue(entries, "Entry");

                        // A missing or non-numeric EntryType makes parseInt throw, and the bid is
                        // then left without the new work order and entries.
                        int entryType = Integer.parseInt(Utils.GetXMLTagValue(taskStr, "EntryType"));
                        String timeStampText = Utils.GetXMLTagValue(taskStr, "TimeStamp");
                        // Stays 0 when the time stamp is missing or unparsable.
                        long timeStamp = 0;
                        if (timeStampText != null) {
                            try {
                                timeStamp = dateFormat.parse(timeStampText).getTime();
                            } catch (ParseException e) {

                            }
                        }

                        String entryDescription = Utils.GetXMLTagValue(taskStr, "Description");
                        Entry entry = new Entry(entryType, timeStamp, entryDescription);
                        addedEntries.add(entry);
                        entries = entries.substring(entries.indexOf("</Entry>") + "</Entry>".length());
                    }

                    // The type name is set only when the type guid resolves to a stored work order
                    // type.
                    WorkOrderType workOrderType = AppConfiguration.DB.getWorkOrderType(workOrder.getTypeGuid());
                    if (workOrderType != null) {
                        workOrder.setTypeName(workOrderType.getName());
                    }

                    // The work order and the entry list replace whatever the bid held before.
                    relatedBid.setWorkOrder(workOrder);
                    relatedBid.setEntries(addedEntries);

                } else if (contentText.indexOf("<Task>") != -1) {

                    Task task = parseTask(Utils.GetXMLTagValue(contentText, "Task"), "");
                    // The task is set before the entries are parsed, so a failing entry still
                    // leaves the task on the bid.
                    relatedBid.setTask(task);

                    ArrayList<Entry> addedEntries = new ArrayList<>();
                    String entries = Utils.GetXMLTagValue(contentText, "Entries");
                    while (entries.indexOf("<Entry>") != -1) {
                        String taskStr = Utils.GetXMLTagValue(entries, "Entry");

                        int entryType = Integer.parseInt(Utils.GetXMLTagValue(taskStr, "EntryType"));
                        String timeStampText = Utils.GetXMLTagValue(taskStr, "TimeStamp");
                        long timeStamp = 0;
                        if (timeStampText != null) {
                            try {
                                timeStamp = dateFormat.parse(timeStampText).getTime();
                            } catch (ParseException e) {

                            }
                        }

                        String entryDescription = Utils.GetXMLTagValue(taskStr, "Description");
                        Entry entry = new Entry(entryType, timeStamp, entryDescription);
                        addedEntries.add(entry);
                        entries = entries.substring(entries.indexOf("</Entry>") + "</Entry>".length());
                    }
                    relatedBid.setEntries(addedEntries);
                }
            }
        }
    }

    /**
     * Builds a task from its XML; the given address is used when the task has none of its own.
     */
    private static Task parseTask(String taskStr, String address) {

        // A new formatter is made on each call, so no formatter instance is shared between calls.
        SimpleDateFormat dateFormat = new SimpleDateFormat("ddMMyyyyHHmm");

        String taskDescriptionCaption = "Description";
        String startDateCaption = "StartDate";
        String dueDateCaption = "DueDate";
        String taskStatusCaption = "Status";
        String taskTypeCaption = "TaskTypeGuid";
        String taskNumberCaption = "TaskNum";
        String taskAddressCaption = "Address";
        String employeeNameCaption = "EmployeeName";
        String notesCaption = "Notes";
        String phone1Caption = "Phone1";
        String phone2Caption = "Phone2";
        String contactNameCaption = "ContactName";
        String timeWindowsCaption = "TimeWindows";
        String POIGuidCaption = "PointOfInterestGuid";
        String emailCaption = "Email";

        String priorityCaption = "Priority";

        String Data1Caption = "Data1";
        String Data2Caption = "Data2";
        String Data3Caption = "Data3";
        String Data4Caption = "Data4";
        String Data5Caption = "Data5";
        String Data6Caption = "Data6";
        String Data7Caption = "Data7";
        String Data8Caption = "Data8";
        String Data9Caption = "Data9";
        String Data10Caption = "Data10";
        String Data11Caption = "Data11";
        String Data12Caption = "Data12";
        String Data13Caption = "Data13";
        String Data14Caption = "Data14";
        String Data15Caption = "Data15";
        String Data16Caption = "Data16";
        String Data17Caption = "Data17";
        String Data18Caption = "Data18";
        String Data19Caption = "Data19";
        String Data20Caption = "Data20";
        String Data21Caption = "Data21";
        String Data22Caption = "Data22";
        String Data23Caption = "Data23";
        String Data24Caption = "Data24";
        String Data25Caption = "Data25";
        String Data26Caption = "Data26";
        String Data27Caption = "Data27";
        String Data28Caption = "Data28";
        String Data29Caption = "Data29";
        String Data30Caption = "Data30";

        // Parsed tasks are always marked as not new.
        boolean isNew = false;

        String description = Utils.GetXMLTagValue(taskStr, taskDescriptionCaption);
        String startDateString = Utils.GetXMLTagValue(taskStr, startDateCaption);
        long startDate = 0;
        // startDate and dueDate stay 0 when the date is missing or unparsable.
        if (startDateString != null)
            try {
                startDate = dateFormat.parse(startDateString).getTime();
            } catch (ParseException e) {

            }

        String dueDateText = Utils.GetXMLTagValue(taskStr, dueDateCaption);
        long dueDate = 0;
        if (dueDateText != null)
            try {
                dueDate = dateFormat.parse(dueDateText).getTime();
            } catch (ParseException e) {

            }

        // Status must be numeric, or parseInt throws and no task is built.
        int status = Integer.parseInt(Utils.GetXMLTagValue(taskStr, taskStatusCaption));
        Task.eTaskStatus taskStatus = null;
        // The codes are single bits from 1 to 8192 and from 65536 to 524288. Any other value,
        // including 0, 16384 and 32768, leaves taskStatus null.
        switch (status) {

            case 1:
                taskStatus = Task.eTaskStatus.NewTask;
                break;

            case 2:
                taskStatus = Task.eTaskStatus.SMSSent;
                break;

            case 4:
                taskStatus = Task.eTaskStatus.Acknowledged;
                break;

            case 8:
                taskStatus = Task.eTaskStatus.InProgress;
                break;

            case 16:
                taskStatus = Task.eTaskStatus.Suspended;
                break;

            case 32:
                taskStatus = Task.eTaskStatus.Closed;
                break;

            case 64:
                taskStatus = Task.eTaskStatus.Canceled;
                break;

            case 128:
                taskStatus = Task.eTaskStatus.NotDone;
                break;

            case 256:
                taskStatus = Task.eTaskStatus.EnRoute;
                break;

            case 512:
                taskStatus = Task.eTaskStatus.Loading;
                break;

            case 1024:
                taskStatus = Task.eTaskStatus.Unloading;
                break;

            case 2048:
                taskStatus = Task.eTaskStatus.Draft;
                break;

            case 4096:
                taskStatus = Task.eTaskStatus.Declined;
                break;

            case 8192:
                taskStatus = Task.eTaskStatus.Arrived;
                break;

            case 65536:
                taskStatus = Task.eTaskStatus.Custom1;
                break;

            case 131072:
                taskStatus = Task.eTaskStatus.Custom2;
                break;

            case 262144:
                taskStatus = Task.eTaskStatus.Custom3;
                break;

            case 524288:
                taskStatus = Task.eTaskStatus.Custom4;
                break;
        }

        String taskTypeGuid = Utils.GetXMLTagValue(taskStr, taskTypeCaption);
        String taskNumber = Utils.GetXMLTagValue(taskStr, taskNumberCaption);
        String taskAddress = Utils.GetXMLTagValue(taskStr, taskAddressCaption);
        // The task's own address wins. The caller's address is used only when the task's address
        // is empty.
        if (taskAddress.length() == 0) {
            taskAddress = address;
        }
        String employeeName = Utils.GetXMLTagValue(taskStr, employeeNameCaption);
        String notes = Utils.GetXMLTagValue(taskStr, notesCaption);
        String phone1 = Utils.GetXMLTagValue(taskStr, phone1Caption);
        String phone2 = Utils.GetXMLTagValue(taskStr, phone2Caption);
        String contactName = Utils.GetXMLTagValue(taskStr, contactNameCaption);
        String timeWindows = Utils.GetXMLTagValue(taskStr, timeWindowsCaption);
        String POIGuid = Utils.GetXMLTagValue(taskStr, POIGuidCaption);

        String data1 = Utils.GetXMLTagValue(taskStr, Data1Caption);
        String data2 = Utils.GetXMLTagValue(taskStr, Data2Caption);
        String data3 = Utils.GetXMLTagValue(taskStr, Data3Caption);
        String data4 = Utils.GetXMLTagValue(taskStr, Data4Caption);
        String data5 = Utils.GetXMLTagValue(taskStr, Data5Caption);
        String data6 = Utils.GetXMLTagValue(taskStr, Data6Caption);
        String data7 = Utils.GetXMLTagValue(taskStr, Data7Caption);
        String data8 = Utils.GetXMLTagValue(taskStr, Data8Caption);
        String data9 = Utils.GetXMLTagValue(taskStr, Data9Caption);
        String data10 = Utils.GetXMLTagValue(taskStr, Data10Caption);
        String data11 = Utils.GetXMLTagValue(taskStr, Data11Caption);
        String data12 = Utils.GetXMLTagValue(taskStr, Data12Caption);
        String data13 = Utils.GetXMLTagValue(taskStr, Data13Caption);
        String data14 = Utils.GetXMLTagValue(taskStr, Data14Caption);
        String data15 = Utils.GetXMLTagValue(taskStr, Data15Caption);
        String data16 = Utils.GetXMLTagValue(taskStr, Data16Caption);
        String data17 = Utils.GetXMLTagValue(taskStr, Data17Caption);
        String data18 = Utils.GetXMLTagValue(taskStr, Data18Caption);
        String data19 = Utils.GetXMLTagValue(taskStr, Data19Caption);
        String data20 = Utils.GetXMLTagValue(taskStr, Data20Caption);
        String data21 = Utils.GetXMLTagValue(taskStr, Data21Caption);
        String data22 = Utils.GetXMLTagValue(taskStr, Data22Caption);
        String data23 = Utils.GetXMLTagValue(taskStr, Data23Caption);
        String data24 = Utils.GetXMLTagValue(taskStr, Data24Caption);
        String data25 = Utils.GetXMLTagValue(taskStr, Data25Caption);
        String data26 = Utils.GetXMLTagValue(taskStr, Data26Caption);
        String data27 = Utils.GetXMLTagValue(taskStr, Data27Caption);
        String data28 = Utils.GetXMLTagValue(taskStr, Data28Caption);
        String data29 = Utils.GetXMLTagValue(taskStr, Data29Caption);
        String data30 = Utils.GetXMLTagValue(taskStr, Data30Caption);

        String POIName = "";
        // A failed lookup, including one that finds no point of interest, is swallowed and the
        // name stays empty.
        try {
            if (POIGuid.length() > 0) {
                POIName = AppConfiguration.DB.getPoiByGuidOrCustomerNum(POIGuid).getName();
            }
        } catch (Exception e) {

        }

        String email = Utils.GetXMLTagValue(taskStr, emailCaption);
        // A missing or non-numeric priority falls back to 0.
        int priority = 0;
        try {
            priority = Integer.parseInt(Utils.GetXMLTagValue(taskStr, priorityCaption));
        } catch (Exception e) {

        }

        String taskTypeName = "";
        // Type name and code are looked up only when a type guid is present, and they stay empty
        // otherwise.
        if (taskTypeGuid != null && taskTypeGuid.length() > 0) {
            taskTypeName = AppConfiguration.DB.getTaskTypeName(taskTypeGuid);
        }
        String taskTypeCode = "";
        if (taskTypeGuid != null && taskTypeGuid.length() > 0) {
            taskTypeCode = AppConfiguration.DB.getTaskTypeCode(taskTypeGuid);
        }
        // Coordinates always start at 0,0, because this XML carries none.
        PointF taskCoordinates = new PointF(0.0f, 0.0f);

        // These fields are never read from the XML. The task is built with fixed empty, zero or
        // null values for them.
        String guid = "";
        int externalMapId = 0;
        double tag = 0.0;
        int MobileID = 0;
        String mobileGuid = "";
        int employeeID = 0;
        String performTillText = "";
        return new Task(description, taskNumber, employeeName, taskTypeName, notes, phone1, phone2, contactName, timeWindows, data1, data2, data3, data4,
                data5, data6, data7, data8, data9, data10,
                data11, data12, data13, data14, data15, data16, data17, data18, data19, data20,
                data21, data22, data23, data24, data25, data26, data27, data28, data29, data30,
                taskAddress, startDate, taskCoordinates, dueDate, POIName, guid, taskStatus, null,
                null, isNew, taskTypeCode, taskTypeGuid, mobileGuid, performTillText, (short) 0, "", externalMapId, tag,
                employeeID, MobileID, email, "", 0, 0, "", 0, priority);
    }
}
