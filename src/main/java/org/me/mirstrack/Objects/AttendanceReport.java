/*
 * Holds one attendance record: a numeric entry code mapped to a punch-in or punch-out type, and a
 * millisecond timestamp held as a Date.
 */
package org.me.mirstrack.Objects;

import java.util.Date;

import org.me.mirstrack.NetworkConnection.ServerUpdater;

public class AttendanceReport {

	private ServerUpdater.eEntryType m_EntryType;
	private Date m_Timestamp;

	public AttendanceReport(int entryType, long timestamp) {
		// Any code other than 21 or 22 leaves the entry type null.
		switch (entryType) {
		case 21:
			m_EntryType = ServerUpdater.eEntryType.PunchIn;
			break;
		case 22:
			m_EntryType = ServerUpdater.eEntryType.PunchOut;
			break;
		}
		m_Timestamp = new Date(timestamp);
	}

	public ServerUpdater.eEntryType getEntryType() {
		return m_EntryType;
	}

	public Date getTimestamp() {
		return m_Timestamp;
	}
}
