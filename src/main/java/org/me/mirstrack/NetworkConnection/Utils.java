/*
 * Static helpers for the network layer: reading a tag's content out of an XML string, turning a
 * four-hex-digit code into one character, and building GMT calendars for now and for one day
 * either side. The tag readers use plain string searches rather than an XML parser, and turn any
 * failure into an empty string or null instead of throwing.
 */
package org.me.mirstrack.NetworkConnection;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class Utils {
	
	private Utils(){
		
	}
	
	/**
	 * Content starts after the opening tag, whose length is the tag name plus 2, and ends at the
	 * first closing tag, e.g. MsgType in <MsgType>6C</MsgType> gives 6C. A missing closing tag or
	 * a null input ends in the catch and gives an empty string.
	 */
	public static String GetXMLTagValue(String strData, String strTag)
	{
		String res = "";
		String strFirstTag = "";
		String strLastTag = "";
		try{
            strFirstTag = "<" + strTag + ">";
            strLastTag = "</" + strTag + ">";
            if(strData.indexOf(strFirstTag)>-1)
                res = strData.substring(strData.indexOf(strFirstTag) + strTag.length() + 2, 
                              strData.indexOf(strLastTag));
            else
                res = "";
		}
		catch (Exception ex) {
			res = "";
		}
		return res;
	}
    /**
     * Uses the same search but returns null when the tag is absent or the search fails, so callers
     * can tell a missing tag from an empty one.
     */
    public static String GetXMLTagValueOrNull(String strData, String strTag)
	{
		String res = null;
		String strFirstTag = "";
		String strLastTag = "";
		try{
            strFirstTag = "<" + strTag + ">";
            strLastTag = "</" + strTag + ">";
            if(strData.indexOf(strFirstTag)>-1)
                res = strData.substring(strData.indexOf(strFirstTag) + strTag.length() + 2,
                              strData.indexOf(strLastTag));
            else
                res = null;
		}
		catch (Exception ex) {
			res = null;
		}
		return res;
	}

    /**
     * Both searches start at index, so moving index forward reads later occurrences of a repeated
     * tag.
     */
    public static String GetXMLTagValue(String strData, String strTag, int index)
    {
        String res = "";
        String strFirstTag = "";
        String strLastTag = "";
        try{
            strFirstTag = "<" + strTag + ">";
            strLastTag = "</" + strTag + ">";
            int iIndex = strData.indexOf(strFirstTag,index);
            if(iIndex>-1)
                res = strData.substring(iIndex + strTag.length() + 2,
                        strData.indexOf(strLastTag, index));
            else
                res = "";
        }
        catch (Exception ex) {
            res = "";
        }
        return res;
    }

	/**
	 * Parses the trimmed text as hex and casts the result to char, e.g. 0041 gives A; empty or
	 * non-hex text gives an empty string.
	 */
	public static String convertStrToUnicode(String sUnicode) {
        	String unicode_value = "";
        	try {
                if (sUnicode.length() > 0) {
                    int ichar = (int) Integer.parseInt(sUnicode.trim(), 16);
                    unicode_value = String.valueOf((char) ichar);
                }
                else 
                    unicode_value = "";
        	}
        	catch(Exception ex){
        		unicode_value = "";
        	}
    		return unicode_value;
	}
	
	public static Calendar getToday(){
		Calendar cal = Calendar.getInstance();
		cal.setTimeZone(TimeZone.getTimeZone("GMT"));
		cal.setTime(new Date());
		return cal;
	}
	public static Calendar getYesterday(){
		Calendar cal = Calendar.getInstance();
		cal.setTimeZone(TimeZone.getTimeZone("GMT"));
		long time = new Date().getTime();
		// Subtracts 24 hours in milliseconds, 86,400,000, which fits in int arithmetic.
		time = time - 1000*60*60*24;
		cal.setTime(new Date(time));
		return cal;
	}
	public static Calendar getTomorrow(){
		Calendar cal = Calendar.getInstance();
		cal.setTimeZone(TimeZone.getTimeZone("GMT"));
		long time = new Date().getTime();
		time = time +1000*60*60*24;
		cal.setTime(new Date(time));
		return cal;
	}
}
