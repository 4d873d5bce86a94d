package org.me.mirstrack.Map;

import android.graphics.Bitmap;
import android.graphics.PointF;

/**
 * Something that can be shown on the map: tasks, POIs, mobile devices and the user's own
 * position. The location is kept as the caller gives it; the map reads y as the latitude and x as
 * the longitude.
 */
public class LayerItem
{
	private String m_GUID;
	private String m_Name;
	private PointF m_Location;
	private float m_Heading;
	private Bitmap m_Icon;

	/**
	 * heading is in degrees, 0 when there is none. Every caller passes false as the last value and
	 * nothing reads it back, so it is not kept.
	 */
	public LayerItem(String guid, String name, PointF location, float heading, Bitmap icon, boolean unused)
	{
		m_GUID = guid;
		m_Name = name;
		m_Location = location;
		m_Heading = heading;
		m_Icon = icon;
	}

	public String getGUID()
	{
		return m_GUID;
	}

	public String getName()
	{
		return m_Name;
	}

	public void setName(String name)
	{
		m_Name = name;
	}

	public PointF getLocation()
	{
		return m_Location;
	}

	/**
	 * A point counts only if both x and y are non-zero, the same rule Task applies to its own
	 * point.
	 */
	public boolean hasLocation()
	{
		return m_Location != null && m_Location.x != 0.0f && m_Location.y != 0.0f;
	}

	public Bitmap getIcon()
	{
		return m_Icon;
	}

	public void setIcon(Bitmap icon)
	{
		m_Icon = icon;
	}
}
