/*
 * Static fields, shared across the whole process, hold one attendance entry type, free text and a
 * list of employee GUIDs.
 */
package org.me.mirstrack.Objects;

import java.util.ArrayList;

import org.me.mirstrack.NetworkConnection.ServerUpdater;

public class AttendanceToReport {
	public static ServerUpdater.eEntryType EntryType;
	public static String AdditionalInfo = new String();
	public static ArrayList<String> EmployeesGUIDList = new ArrayList<String>();
}
