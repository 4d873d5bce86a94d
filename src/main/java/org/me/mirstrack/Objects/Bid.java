/*
 * Holds one bid: identity, status, expiration, ten generic data fields, thirty fields of a related
 * object, and flag bits. At construction it picks a status icon and builds three display strings
 * by filling the placeholder templates in AppConfiguration from its own fields. Moving to Pending
 * refreshes the icon but not the display strings. A work order, task and entry list can be
 * attached afterwards. The status converts to a numeric code and to a localized label read through
 * AppConfiguration.ApplicationContext.
 */
package org.me.mirstrack.Objects;

import java.util.ArrayList;
import java.util.Date;

import org.me.mirstrack.AppConfiguration;
import org.me.mirstrack.R;
import org.me.mirstrack.Utils;

public class Bid {

	/**
	 * Bit values that are ORed together into m_Flags; each named constant uses a separate bit, so
	 * several can be set at once.
	 */
	public static final int Flags_None = 0x00;
	public static final int Flags_SendSms = 0x01;
	public static final int Flags_BidReceivedByApplication = 0x02;
	public static final int Flags_BidViewed = 0x04;
	
	public enum eBidStatus {
		New,
		InProgress,
		Closed,
		Expired,
		Canceled,
		Rejected,
		Pending,
		Won,
		JobCanceled
	}
	
	private long m_ID;
	private String m_Guid;
	private String m_Description;
	/**
	 * Milliseconds since the epoch, turned into a Date only when it is formatted.
	 */
	private long m_ExpirationDate;
	private String m_Notes;
	private eBidStatus m_Status;
	/**
	 * Drawable resource id derived from m_Status; it must be recomputed whenever the status
	 * changes.
	 */
	private int m_ImageResource;
	private int m_Type;
	private String m_Data1;
	private String m_Data2;
	private String m_Data3;
	private String m_Data4;
	private String m_Data5;
	private String m_Data6;
	private String m_Data7;
	private String m_Data8;
	private String m_Data9;
	private String m_Data10;
	private int m_Flags;

	/**
	 * Display text built once in the constructor from the configured templates; these are
	 * snapshots and do not follow later status changes.
	 */
	private String m_DisplayRow1;
	private String m_DisplayRow2;
	private String m_DisplayRow3;
	
	private String m_RelatedObjectDescription;
	private String m_RelatedObjectNumber;

	private String m_RelatedObjectData1;
	private String m_RelatedObjectData2;
	private String m_RelatedObjectData3;
	private String m_RelatedObjectData4;
	private String m_RelatedObjectData5;
	private String m_RelatedObjectData6;
	private String m_RelatedObjectData7;
	private String m_RelatedObjectData8;
	private String m_RelatedObjectData9;
	private String m_RelatedObjectData10;
	private String m_RelatedObjectData11;
	private String m_RelatedObjectData12;
	private String m_RelatedObjectData13;
	private String m_RelatedObjectData14;
	private String m_RelatedObjectData15;
	private String m_RelatedObjectData16;
	private String m_RelatedObjectData17;
	private String m_RelatedObjectData18;
	private String m_RelatedObjectData19;
	private String m_RelatedObjectData20;
	private String m_RelatedObjectData21;
	private String m_RelatedObjectData22;
	private String m_RelatedObjectData23;
	private String m_RelatedObjectData24;
	private String m_RelatedObjectData25;
	private String m_RelatedObjectData26;
	private String m_RelatedObjectData27;
	private String m_RelatedObjectData28;
	private String m_RelatedObjectData29;
	private String m_RelatedObjectData30;
	
	/**
	 * These start as null and stay so until a setter attaches them.
	 */
	private WorkOrder m_WorkOrder;
	private Task m_Task;
	private ArrayList<Entry> m_Entries;
	
	public Bid(long id, String guid, String description, long expirationDate, String notes, eBidStatus status, int type, String data1, String data2, String data3,
			String data4, String data5, String data6, String data7, String data8, String data9, String data10, 
			String relatedDescription, String relatedNumber, String relatedData1, String relatedData2, String relatedData3,
			String relatedData4, String relatedData5, String relatedData6, String relatedData7, String relatedData8,
			String relatedData9, String relatedData10, String relatedData11, String relatedData12, String relatedData13,
			String relatedData14, String relatedData15, String relatedData16, String relatedData17, String relatedData18,
			String relatedData19, String relatedData20, String relatedData21, String relatedData22, String relatedData23,
			String relatedData24, String relatedData25, String relatedData26, String relatedData27, String relatedData28,
			String relatedData29, String relatedData30, int flags) {
		m_ID = id;
		m_Guid = guid;
		m_Description = description;
		m_ExpirationDate = expirationDate;
		m_Notes = notes;
		m_Status = status;
		// This must come after m_Status is assigned; switching on a still-null status would throw
		// a NullPointerException.
		m_ImageResource = setImageResource();
		m_Type = type;
		m_Data1 = data1;
		m_Data2 = data2;
		m_Data3 = data3;
		m_Data4 = data4;
		m_Data5 = data5;
		m_Data6 = data6;
		m_Data7 = data7;
		m_Data8 = data8;
		m_Data9 = data9;
		m_Data10 = data10;
		m_RelatedObjectDescription = relatedDescription;
		m_RelatedObjectNumber = relatedNumber;
		m_RelatedObjectData1 = relatedData1;
		m_RelatedObjectData2 = relatedData2;
		m_RelatedObjectData3 = relatedData3;
		m_RelatedObjectData4 = relatedData4;
		m_RelatedObjectData5 = relatedData5;
		m_RelatedObjectData6 = relatedData6;
		m_RelatedObjectData7 = relatedData7;
		m_RelatedObjectData8 = relatedData8;
		m_RelatedObjectData9 = relatedData9;
		m_RelatedObjectData10 = relatedData10;
		m_RelatedObjectData11 = relatedData11;
		m_RelatedObjectData12 = relatedData12;
		m_RelatedObjectData13 = relatedData13;
		m_RelatedObjectData14 = relatedData14;
		m_RelatedObjectData15 = relatedData15;
		m_RelatedObjectData16 = relatedData16;
		m_RelatedObjectData17 = relatedData17;
		m_RelatedObjectData18 = relatedData18;
		m_RelatedObjectData19 = relatedData19;
		m_RelatedObjectData20 = relatedData20;
		m_RelatedObjectData21 = relatedData21;
		m_RelatedObjectData22 = relatedData22;
		m_RelatedObjectData23 = relatedData23;
		m_RelatedObjectData24 = relatedData24;
		m_RelatedObjectData25 = relatedData25;
		m_RelatedObjectData26 = relatedData26;
		m_RelatedObjectData27 = relatedData27;
		m_RelatedObjectData28 = relatedData28;
		m_RelatedObjectData29 = relatedData29;
		m_RelatedObjectData30 = relatedData30;

		m_Flags = flags;

		// These run last because a template may name any field. Every field a template references
		// must be non-null, since String.replace rejects a null replacement.
		// AppConfiguration.ApplicationContext must already be set if a template uses [Status].
		m_DisplayRow1 = getStringAccordingToToken(AppConfiguration.BidDisplayRow1);
		m_DisplayRow2 = getStringAccordingToToken(AppConfiguration.BidDisplayRow2);
		m_DisplayRow3 = getStringAccordingToToken(AppConfiguration.BidDisplayRow3);
	}
	
	/**
	 * The icon is recomputed so it matches Pending, but the three display rows keep whatever
	 * [Status] text they were built with.
	 */
	public void setStatusToPending() {
		m_Status = eBidStatus.Pending;
		m_ImageResource = setImageResource();
	}
	
	public void setWorkOrder(WorkOrder workOrder) {
		m_WorkOrder = workOrder;
	}
	
	public void setTask(Task task) {
		m_Task = task;
	}
	
	/**
	 * The caller's list is stored as is, so later changes to it show through getEntries.
	 */
	public void setEntries(ArrayList<Entry> entries) {
		m_Entries = entries;
	}
	
	public long getID() {
		return m_ID;
	}
	
	public int getFlags() {
		return m_Flags;
	}
	
	public String getDisplayRow1() {
		return m_DisplayRow1;
	}
	
	public String getDisplayRow2() {
		return m_DisplayRow2;
	}
	
	public String getDisplayRow3() {
		return m_DisplayRow3;
	}
	
	public String getGuid() {
		return m_Guid;
	}
	
	public String getDescription() {
		return m_Description;
	}
	
	/**
	 * Wraps the stored milliseconds in a Date and passes it to Utils.ConvertDateToString for
	 * formatting.
	 */
	public String getExpirationDateString() {
		return Utils.ConvertDateToString(new Date(m_ExpirationDate));
	}
	
	public String getNotes() {
		return m_Notes;
	}
	
	public eBidStatus getStatus() {
		return m_Status;
	}
	
	public int getImageResource() {
		return m_ImageResource;
	}
	
	public int getType() {
		return m_Type;
	}
	
	public String getData1() {
		return m_Data1;
	}

	public String getData2() {
		return m_Data2;
	}

	public String getData3() {
		return m_Data3;
	}

	public String getData4() {
		return m_Data4;
	}

	public String getData5() {
		return m_Data5;
	}

	public String getData6() {
		return m_Data6;
	}

	public String getData7() {
		return m_Data7;
	}

	public String getData8() {
		return m_Data8;
	}

	public String getData9() {
		return m_Data9;
	}

	public String getData10() {
		return m_Data10;
	}

	public WorkOrder getWorkOrder() {
		return m_WorkOrder;
	}
	
	public Task getTask() {
		return m_Task;
	}
	
	public ArrayList<Entry> getEntries() {
		return m_Entries;
	}
	
	/**
	 * New through Canceled map to 1, 2, 4, 8 and 16, Rejected to 32 and JobCanceled to 64, one bit
	 * each. Pending gives -1 and Won gives -2.
	 */
	public int getStatusAsInt() {
		switch (m_Status) {
		case New:
			return 1;
		case InProgress:
			return 2;
		case Closed:
			return 4;
		case Expired:
			return 8;
		case Canceled:
			return 16;
		case Rejected:
			return 32;
		case Pending:
			return -1;
		case Won:
			return -2;
		case JobCanceled:
			return 64;
		}
		// The nine cases cover every constant, so this line is only reached if a new constant is
		// added without a case. A null status throws in the switch before it gets here.
		return 1; // default is New
	}
	
	/**
	 * Despite the name, this only returns the drawable id for m_Status; callers store the result
	 * in m_ImageResource.
	 */
	private int setImageResource() {
		switch (m_Status) {
		case New:
		case InProgress:
			return R.drawable.laws_40;
		case Closed:
		case Expired:
		case Canceled:
		case JobCanceled:
			return R.drawable.busy_40;
		case Rejected:
			return R.drawable.delete_32;
		case Pending:
			return R.drawable.sandclock_40;
		case Won:
			return R.drawable.trophy_40;
		}
		return R.drawable.laws_40; // default is New
	}
	
	/**
	 * Reads localized labels through AppConfiguration.ApplicationContext, which must be set before
	 * this runs, including during construction when a template contains [Status].
	 */
	public String getStatusAsString() {
		switch (m_Status) {
		case New:
			return AppConfiguration.ApplicationContext.getString(R.string.New);
		case InProgress:
			return AppConfiguration.ApplicationContext.getString(R.string.InProgress);
		case Closed:
			return AppConfiguration.ApplicationContext.getString(R.string.Closed);
		case Expired:
			return AppConfiguration.ApplicationContext.getString(R.string.Expired);
		case Canceled:
			return AppConfiguration.ApplicationContext.getString(R.string.Canceled);
		case Rejected:
			return AppConfiguration.ApplicationContext.getString(R.string.Rejected);
		case Pending:
			// Pending is the only status whose string resource name differs from the enum name.
			return AppConfiguration.ApplicationContext.getString(R.string.Pending2);
		case Won:
			return AppConfiguration.ApplicationContext.getString(R.string.Won);
		case JobCanceled:
			return AppConfiguration.ApplicationContext.getString(R.string.JobCanceled);
		}
		return AppConfiguration.ApplicationContext.getString(R.string.New); // default is New
	}
	
	/**
	 * True if any bit of the mask is set in m_Flags. For example, with m_Flags 0x05,
	 * Flags_BidViewed (0x04) gives 0x04 > 0, which is true, while Flags_BidReceivedByApplication
	 * (0x02) gives 0, which is false. Flags_None always gives false.
	 */
	public boolean CheckFlag(int flag) {
		return (flag & m_Flags) > 0;
	}
	
	/**
	 * ORs the bits in and returns the new mask. Bits can only be added here; nothing clears them.
	 */
	public int setFlag(int flag) {
		m_Flags = m_Flags | flag;
		return m_Flags;
	}
	
	/**
	 * Replaces each known placeholder in turn and returns the filled string. For example,
	 * "[Description] - [Status]" with description "Pump" and status New becomes "Pump - " followed
	 * by the localized New label. Text put in by an earlier step is scanned by the later steps
	 * too, so a substituted value that contains a later placeholder gets expanded as well. A null
	 * token throws at the first contains call.
	 */
	public String getStringAccordingToToken(String token) {
		String toReturn;
		toReturn = token;
		if (toReturn.contains("[Description]")) {
			toReturn = toReturn.replace("[Description]", m_Description);
		}
		if (toReturn.contains("[ExpirationDate]")) {
			toReturn = toReturn.replace("[ExpirationDate]", getExpirationDateString());
		}
		if (toReturn.contains("[Notes]")) {
			toReturn = toReturn.replace("[Notes]", m_Notes);
		}
		if (toReturn.contains("[Status]")) {
			toReturn = toReturn.replace("[Status]", getStatusAsString());
		}

		// The closing bracket keeps "[Data1]" from matching inside "[Data10]", so this order needs
		// no special handling.
		if (toReturn.contains("[Data1]")) {
			toReturn = toReturn.replace("[Data1]", m_Data1);
		}
		if (toReturn.contains("[Data2]")) {
			toReturn = toReturn.replace("[Data2]", m_Data2);
		}
		if (toReturn.contains("[Data3]")) {
			toReturn = toReturn.replace("[Data3]", m_Data3);
		}
		if (toReturn.contains("[Data4]")) {
			toReturn = toReturn.replace("[Data4]", m_Data4);
		}
		if (toReturn.contains("[Data5]")) {
			toReturn = toReturn.replace("[Data5]", m_Data5);
		}
		if (toReturn.contains("[Data6]")) {
			toReturn = toReturn.replace("[Data6]", m_Data6);
		}
		if (toReturn.contains("[Data7]")) {
			toReturn = toReturn.replace("[Data7]", m_Data7);
		}
		if (toReturn.contains("[Data8]")) {
			toReturn = toReturn.replace("[Data8]", m_Data8);
		}
		if (toReturn.contains("[Data9]")) {
			toReturn = toReturn.replace("[Data9]", m_Data9);
		}
		if (toReturn.contains("[Data10]")) {
			toReturn = toReturn.replace("[Data10]", m_Data10);
		}
		
		// Related-object placeholders are named [RelatedDataN], not after the field names, and
		// they are handled after all the bid's own fields.
		if (toReturn.contains("[RelatedData1]")) {
			toReturn = toReturn.replace("[RelatedData1]", m_RelatedObjectData1);
		}
		if (toReturn.contains("[RelatedData2]")) {
			toReturn = toReturn.replace("[RelatedData2]", m_RelatedObjectData2);
		}
		if (toReturn.contains("[RelatedData3]")) {
			toReturn = toReturn.replace("[RelatedData3]", m_RelatedObjectData3);
		}
		if (toReturn.contains("[RelatedData4]")) {
			toReturn = toReturn.replace("[RelatedData4]", m_RelatedObjectData4);
		}
		if (toReturn.contains("[RelatedData5]")) {
			toReturn = toReturn.replace("[RelatedData5]", m_RelatedObjectData5);
		}
		if (toReturn.contains("[RelatedData6]")) {
			toReturn = toReturn.replace("[RelatedData6]", m_RelatedObjectData6);
		}
		if (toReturn.contains("[RelatedData7]")) {
			toReturn = toReturn.replace("[RelatedData7]", m_RelatedObjectData7);
		}
		if (toReturn.contains("[RelatedData8]")) {
			toReturn = toReturn.replace("[RelatedData8]", m_RelatedObjectData8);
		}
		if (toReturn.contains("[RelatedData9]")) {
			toReturn = toReturn.replace("[RelatedData9]", m_RelatedObjectData9);
		}
		if (toReturn.contains("[RelatedData10]")) {
			toReturn = toReturn.replace("[RelatedData10]", m_RelatedObjectData10);
		}
		if (toReturn.contains("[RelatedData11]")) {
			toReturn = toReturn.replace("[RelatedData11]", m_RelatedObjectData11);
		}
		if (toReturn.contains("[RelatedData12]")) {
			toReturn = toReturn.replace("[RelatedData12]", m_RelatedObjectData12);
		}
		if (toReturn.contains("[RelatedData13]")) {
			toReturn = toReturn.replace("[RelatedData13]", m_RelatedObjectData13);
		}
		if (toReturn.contains("[RelatedData14]")) {
			toReturn = toReturn.replace("[RelatedData14]", m_RelatedObjectData14);
		}
		if (toReturn.contains("[RelatedData15]")) {
			toReturn = toReturn.replace("[RelatedData15]", m_RelatedObjectData15);
		}
		if (toReturn.contains("[RelatedData16]")) {
			toReturn = toReturn.replace("[RelatedData16]", m_RelatedObjectData16);
		}
		if (toReturn.contains("[RelatedData17]")) {
			toReturn = toReturn.replace("[RelatedData17]", m_RelatedObjectData17);
		}
		if (toReturn.contains("[RelatedData18]")) {
			toReturn = toReturn.replace("[RelatedData18]", m_RelatedObjectData18);
		}
		if (toReturn.contains("[RelatedData19]")) {
			toReturn = toReturn.replace("[RelatedData19]", m_RelatedObjectData19);
		}
		if (toReturn.contains("[RelatedData20]")) {
			toReturn = toReturn.replace("[RelatedData20]", m_RelatedObjectData20);
		}
		if (toReturn.contains("[RelatedData21]")) {
			toReturn = toReturn.replace("[RelatedData21]", m_RelatedObjectData21);
		}
		if (toReturn.contains("[RelatedData22]")) {
			toReturn = toReturn.replace("[RelatedData22]", m_RelatedObjectData22);
		}
		if (toReturn.contains("[RelatedData23]")) {
			toReturn = toReturn.replace("[RelatedData23]", m_RelatedObjectData23);
		}
		if (toReturn.contains("[RelatedData24]")) {
			toReturn = toReturn.replace("[RelatedData24]", m_RelatedObjectData24);
		}
		if (toReturn.contains("[RelatedData25]")) {
			toReturn = toReturn.replace("[RelatedData25]", m_RelatedObjectData25);
		}
		if (toReturn.contains("[RelatedData26]")) {
			toReturn = toReturn.replace("[RelatedData26]", m_RelatedObjectData26);
		}
		if (toReturn.contains("[RelatedData27]")) {
			toReturn = toReturn.replace("[RelatedData27]", m_RelatedObjectData27);
		}
		if (toReturn.contains("[RelatedData28]")) {
			toReturn = toReturn.replace("[RelatedData28]", m_RelatedObjectData28);
		}
		if (toReturn.contains("[RelatedData29]")) {
			toReturn = toReturn.replace("[RelatedData29]", m_RelatedObjectData29);
		}
		if (toReturn.contains("[RelatedData30]")) {
			toReturn = toReturn.replace("[RelatedData30]", m_RelatedObjectData30);
		}
		
		// The related description and number are replaced last, after all the numbered related
		// fields.
		if (toReturn.contains("[RelatedDescription]")) {
			toReturn = toReturn.replace("[RelatedDescription]", m_RelatedObjectDescription);
		}
		if (toReturn.contains("[RelatedNumber]")) {
			toReturn = toReturn.replace("[RelatedNumber]", m_RelatedObjectNumber);
		}
		// Placeholders not listed above are left in the text unchanged.
		return toReturn;
	}
}
