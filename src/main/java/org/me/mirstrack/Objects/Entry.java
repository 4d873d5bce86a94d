package org.me.mirstrack.Objects;

/**
 * One entry reported on a bid's task or work order. timeStamp is milliseconds since the epoch, 0
 * when the server sent none.
 */
public class Entry
{
	private int		m_EntryType;
	private long	m_TimeStamp;
	private String	m_Description;

	public Entry(int entryType, long timeStamp, String description)
	{
		m_EntryType = entryType;
		m_TimeStamp = timeStamp;
		m_Description = description;
	}
}
