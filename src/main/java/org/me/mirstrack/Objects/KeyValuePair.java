package org.me.mirstrack.Objects;

/**
 * A key and a value, with an optional id that names the pair in tokens such as
 * [AdditionalInfo.id.value]. A pair built without an id has the empty string as its id.
 */
public class KeyValuePair
{
	private String m_Key;
	private String m_Value;
	private String m_Id;

	public KeyValuePair(String key, String value)
	{
		this(key, value, "");
	}

	public KeyValuePair(String key, String value, String id)
	{
		m_Key = key;
		m_Value = value;
		m_Id = id;
	}

	public String Key() { return m_Key; }
	public String Value() { return m_Value; }
	public String Id() { return m_Id; }
}
