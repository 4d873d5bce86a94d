/*
 * Pairs a picture's id and guid with either a thumbnail bitmap or a name; whichever the chosen
 * constructor does not take stays null.
 */
package org.me.mirstrack.Forms;

import android.graphics.Bitmap;

public class FormPictureAndID
{
	private long m_ID;
	private String m_Guid, m_Name;
	private Bitmap m_Thumb;
	
	public FormPictureAndID(long id, String guid, Bitmap thumb)
	{
		m_ID    = id;
		m_Guid  = guid;
		m_Thumb = thumb;
	}

	public FormPictureAndID(long id, String guid, String name)
	{
		m_ID    = id;
		m_Guid  = guid;
		m_Name  = name;
	}
	
	public long   getID() { return m_ID; }
	public String getGuid() { return m_Guid; }
	public Bitmap getThumb() { return m_Thumb; }
	public String getName() { return m_Name; }
}
