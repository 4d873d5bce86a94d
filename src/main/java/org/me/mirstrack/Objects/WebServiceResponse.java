/*
 * Carries the parts of one web service reply: whether to show a message, that message's text, icon
 * and button label, short and long text, a value, an action and items. All are set once in the
 * constructor and only read through getters. Nothing here checks or parses them, so any of them
 * may be null.
 */
package org.me.mirstrack.Objects;

public class WebServiceResponse
{
	private boolean		m_DisplayMessage;
	private String		m_MessageText;
	private String		m_MessageIcon;
	private String		m_MessageButtonText;
	private String		m_ShortText;
	private String		m_LongText;
	private String		m_Value;
	private String 		m_Action;
	private String		m_Items;

	public WebServiceResponse(boolean displayMessage, String messageText, String messageIcon, String messageButtonText, String shortText, String longText, String value, String action, String items)
	{
		m_DisplayMessage = displayMessage;
		m_MessageText = messageText;
		m_MessageIcon = messageIcon;
		m_MessageButtonText = messageButtonText;
		m_ShortText = shortText;
		m_LongText = longText;
		m_Value = value;
		m_Action = action;
		m_Items = items;
	}
	
	public boolean needToDisplayMessage() {return m_DisplayMessage;}
	public String getMessageText() {return m_MessageText;}
	public String getMessageIcon() {return m_MessageIcon;}
	public String getMessageButtonText() {return m_MessageButtonText;}
	public String getShortText() {return m_ShortText;}
	public String getLongText() {return m_LongText;}
	public String getValue() {return m_Value;}
	public String getAction() {return m_Action;}
	public String getItems() {return m_Items;}
}
