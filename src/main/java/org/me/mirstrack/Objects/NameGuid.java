/*
 * Pairs a GUID with a name; toString returns the name, so string conversion, such as in an
 * adapter, shows just the name.
 */
package org.me.mirstrack.Objects;

public class NameGuid
{
    private String m_GUID;
    private String m_Name;

    public NameGuid(String guid, String name)
	{
        m_GUID = guid;
        m_Name = name;
	}

    public String getGUID()
	{
		return m_GUID;
	}

    public String getName()
	{
		return m_Name;
	}

	public String toString()
    {
        return m_Name;
    }
}
