/*
 * Static helpers turn lists of start/end pairs into display text. Each pair holds two
 * DateAndReadOnly values whose CurrDate may be null. The string builders give one short-locale
 * time per pair, one per line. The total builders add up the hours of each pair whose start and
 * end are both set.
 */
package org.me.mirstrack.Objects;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class AttendanceReportPair {

	public DateAndReadOnly	Start;
	public DateAndReadOnly	End;

	/**
	 * A null start still gets its line break, so line i of the result always matches pair i, and
	 * the start and end columns stay aligned. An empty list gives "".
	 */
	public static String getStartsAsString(ArrayList<AttendanceReportPair> pairList) {
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < pairList.size(); ++i) {
			AttendanceReportPair pair = pairList.get(i);
			if (pair.Start.CurrDate != null) {
				s.append(DateFormat.getTimeInstance(DateFormat.SHORT).format(pair.Start.CurrDate));
			}
			if (i < pairList.size() - 1) {
				s.append("\n");
			}
		}
		return s.toString();
	}

	public static String getEndsAsString(ArrayList<AttendanceReportPair> pairList) {
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < pairList.size(); ++i) {
			AttendanceReportPair pair = pairList.get(i);
			if (pair.End.CurrDate != null) {
				s.append(DateFormat.getTimeInstance(DateFormat.SHORT).format(pair.End.CurrDate));
			}
			if (i < pairList.size() - 1) {
				s.append("\n");
			}
		}
		return s.toString();
	}

	/**
	 * Formats a single time the same way as the list builders, with null giving "".
	 */
	public static String getTimeAsString(Date timestamp) {
		if (timestamp == null) {
			return "";
		}
		return DateFormat.getTimeInstance(DateFormat.SHORT).format(timestamp);
	}

	public static String getTotalAsString(ArrayList<AttendanceReportPair> pairList) {
		double total = 0;
		for (AttendanceReportPair pair : pairList) {
			if (pair.Start.CurrDate != null && pair.End.CurrDate != null) {
				// Despite their names, startCalendar holds the end time and endCalendar the start
				// time, so each pair adds end minus start.
				Calendar startCalendar = new GregorianCalendar();
				startCalendar.setTime(pair.End.CurrDate);
				// Only the seconds are cleared, not the milliseconds, so the span counts whole
				// minutes plus any leftover milliseconds.
				startCalendar.set(Calendar.SECOND, 0);
				
				Calendar endCalendar = new GregorianCalendar();
				endCalendar.setTime(pair.Start.CurrDate);
				endCalendar.set(Calendar.SECOND, 0);
				
				// Example: 09:00:45 to 17:30:10 becomes 09:00 to 17:30, which is 30,600,000 ms,
				// then 30600 s, 510 min and 8.5 h. The result prints as "8.50h" in the default
				// locale.
				total += (double)((startCalendar.getTimeInMillis() - endCalendar.getTimeInMillis()) / 1000.0f / 60.0f / 60.0f);
			}
		}
		return String.format("%.2fh", total);
	}

	public static String getTotalForAllPairsAsString(ArrayList<ArrayList<AttendanceReportPair>> pairListList) {
		double total = 0;
		for (ArrayList<AttendanceReportPair> pairList : pairListList) {
			// Null day lists are skipped, but the outer list itself must not be null.
			if (pairList != null) {
				for (AttendanceReportPair pair : pairList) {
					if (pair.Start.CurrDate != null && pair.End.CurrDate != null) {
						Calendar startCalendar = new GregorianCalendar();
						startCalendar.setTime(pair.End.CurrDate);
						startCalendar.set(Calendar.SECOND, 0);
						
						Calendar endCalendar = new GregorianCalendar();
						endCalendar.setTime(pair.Start.CurrDate);
						endCalendar.set(Calendar.SECOND, 0);
						total += (double)((startCalendar.getTimeInMillis() - endCalendar.getTimeInMillis()) / 1000.0f / 60.0f / 60.0f);
					}
				}
			}
		}
		return String.format("%.2fh", total);
	}
}
