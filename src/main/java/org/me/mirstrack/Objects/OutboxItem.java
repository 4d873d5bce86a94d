/*
 * One outgoing record held in the outbox, with its row ID and GUIDs, payload, status, entry type,
 * display rows, employee and optional position data. Both constructors only copy their arguments,
 * and no setters exist, so a changed status or retry time needs a new instance. The shorter
 * constructor leaves every position field null and the app time 0.
 */
package org.me.mirstrack.Objects;

import android.content.Context;

import org.me.mirstrack.Location.LocationMngr;
import org.me.mirstrack.NetworkConnection.ServerUpdater;
import org.me.mirstrack.Utils;

public class OutboxItem
{
    /**
     * Status values for an outbox entry. Only the value passed in is stored; nothing in this class
     * advances it.
     */
    public enum OutboxStatus
    {
        InProgress,
        ReadyToSend,
        Sent,
        AckFromServer
    };

    /**
     * Numeric key held apart from m_Guid and m_GuidForServer, which are separate strings.
     */
    private long m_ID;
    private String m_Guid;
    private String m_Name;
    private String m_Data;
    private String m_Customer;
    private String m_TaskNum;

    private String m_CreationDate;
    private String m_ModificationDate;
    private OutboxStatus m_Status;
    private ServerUpdater.eEntryType m_EntryType;
    private LocationMngr.eLocationType m_LocationType;
    /**
     * Position values stay as the strings passed in, with no parsing or range check.
     */
    private String m_Lat;
    private String m_Lon;
    private String m_Heading;
    private String m_Speed;
    private String m_GPSTimestamp;
    /**
     * The short constructor stores 0 here.
     */
    private long m_AppTime;
    private String m_GuidForServer;
    private String m_EmployeeGuid;
    /**
     * Stored as passed in; nothing here updates it after another send attempt.
     */
    private long m_LastAttemptToSend;
    private String m_DisplayRow1;
    private String m_DisplayRow2;
    private String m_DisplayRow3;

    /**
     * Copies every argument into its field with no checks or defaults. The parameter order differs
     * from the short constructor: here entryType follows status, while there it comes after
     * lastAttemptToSend.
     */
    public OutboxItem(long id, String guid, String name, String data, String customer, String taskNum,
                      String creationDate, String modificationDate, OutboxStatus status,
                      ServerUpdater.eEntryType entryType, LocationMngr.eLocationType locationType, String lat,
                      String lon, String heading, String speed, String gpsTimeStamp, long appTime,
                      String guidForServer, long lastAttemtToSend, String displayRow1, String displayRow2,
                      String displayRow3, String employeeGuid)
    {
        m_ID = id;
        m_Guid = guid;
        m_Name = name;
        m_Data = data;
        m_Customer = customer;
        m_DisplayRow1 = displayRow1;
        m_DisplayRow2 = displayRow2;
        m_DisplayRow3 = displayRow3;
        m_TaskNum = taskNum;
        m_CreationDate = creationDate;
        m_ModificationDate = modificationDate;
        m_Status = status;
        m_EntryType = entryType;
        m_LocationType = locationType;
        m_Lat = lat;
        m_Lon = lon;
        m_Heading = heading;
        m_Speed = speed;
        m_GPSTimestamp = gpsTimeStamp;
        m_AppTime = appTime;
        m_GuidForServer = guidForServer;
        m_EmployeeGuid = employeeGuid;
        m_LastAttemptToSend = lastAttemtToSend;
    }
    public OutboxItem(long id, String guid, String name, String data, String customer, String taskNum,
                      String creationDate, String modificationDate, OutboxStatus status, String guidForServer,
                      long lastAttemptToSend, ServerUpdater.eEntryType entryType, String displayRow1, String displayRow2,
                      String displayRow3, String employeeGuid)
    {
        // Delegates with locationType, lat, lon, heading, speed and gpsTimeStamp all null and
        // appTime 0. Items built this way return null from getLocationType and from every position
        // getter.
        this (id, guid, name, data, customer, taskNum, creationDate, modificationDate, status, entryType, null,
                null, null, null, null, null, 0, guidForServer, lastAttemptToSend, displayRow1,
                displayRow2, displayRow3, employeeGuid);
    }

    public long getID() {return m_ID;}
    public String getGuid() {return m_Guid;}
    public String getName() {return m_Name;}
    public String getData() {return m_Data;}
    public String getCustomer() {return m_Customer;}
    public String getTaskNum() {return m_TaskNum;}
    public String getCreationDate() {return m_CreationDate;}
    public String getModificationDate() {return m_ModificationDate;}
    public OutboxStatus getStatus() {return  m_Status;}
    public ServerUpdater.eEntryType getEntryType() {return m_EntryType;}
    public LocationMngr.eLocationType getLocationType() {return m_LocationType;}
    public String getLat() {return m_Lat;}
    public String getLon() {return m_Lon;}
    public String getHeading() {return m_Heading;}
    public String getSpeed() {return m_Speed;}
    public String getGPSTimestamp() {return m_GPSTimestamp;}
    public long getAppTime() {return m_AppTime;}
    public String getGuidForServer() {return m_GuidForServer;}
    public String getEmployeeGuid() {return m_EmployeeGuid;}
    public long getLastAttemptToSend() {return m_LastAttemptToSend;}
    /**
     * Looks up the entry type's text through Utils with the Context given, so a Context is needed
     * on each call.
     */
    public String getEntryTypeString(Context c) {return Utils.getEntryTypeString(m_EntryType, c);}
    public String getDisplayRow1() {return m_DisplayRow1;}
    public String getDisplayRow2() {return m_DisplayRow2;}
    public String getDisplayRow3() {return m_DisplayRow3;}
}
