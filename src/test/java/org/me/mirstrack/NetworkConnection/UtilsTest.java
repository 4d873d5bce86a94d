/*
 * Checks that reply tags are read by name, and that a missing tag gives an empty string from
 * GetXMLTagValue but null from GetXMLTagValueOrNull.
 */
package org.me.mirstrack.NetworkConnection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class UtilsTest {

	@Test
	public void readsTheTagsOfAServerReply() {
		String reply = "<MsgType>6A</MsgType><Data>0041</Data>";
		assertEquals("6A", Utils.GetXMLTagValue(reply, "MsgType"));
		assertEquals("0041", Utils.GetXMLTagValue(reply, "Data"));
		// The four hex digits are read as one character code, so 0041 becomes "A".
		assertEquals("A", Utils.convertStrToUnicode(Utils.GetXMLTagValue(reply, "Data")));
	}

	@Test
	public void aMissingTagIsEmptyOrNull() {
		String reply = "<MsgType>CC</MsgType>";
		assertEquals("", Utils.GetXMLTagValue(reply, "Data"));
		assertNull(Utils.GetXMLTagValueOrNull(reply, "Data"));
	}
}
