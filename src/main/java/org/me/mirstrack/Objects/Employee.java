package org.me.mirstrack.Objects;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import org.me.mirstrack.AppConfiguration;
import org.me.mirstrack.R;

/**
 * An employee attached to a mobile device. Like Vehicle, the icon bitmap is decoded in the
 * constructor from the icon ID, so AppConfiguration.ApplicationContext must be set first.
 */
public class Employee
{
	/**
	 * The icon IDs the employee icon menu (GridActivity) offers. IconID_Default has no case of its
	 * own and takes the default branch.
	 */
	public static final int		IconID_Default 			= 125;
	public static final int		IconID_Admin 			= 6;
	public static final int		IconID_African 			= 9;
	public static final int		IconID_Fireman 			= 45;
	public static final int		IconID_Nurse 			= 72;
	public static final int		IconID_Receptionist 	= 92;
	public static final int		IconID_Plane 			= 330;

	private String 		m_EmployeeGUID;
	private String 		m_FirstName;
	private String 		m_LastName;
	private int			m_MobileAppUserType;
	private int			m_IconID;
	private Bitmap		m_Icon;

	public Employee(String employeeGUID, String firstName, String lastName, int mobileAppUserType, int iconID)
	{
		m_EmployeeGUID = employeeGUID;
		m_FirstName = firstName;
		m_LastName = lastName;
		m_MobileAppUserType = mobileAppUserType;
		m_IconID = iconID;
		setIcon();
	}

	private void setIcon()
	{
		int drawableID;
		switch (m_IconID)
		{
			case IconID_Admin:
				drawableID = R.drawable.admin_64;
				break;

			case IconID_African:
				drawableID = R.drawable.african_64;
				break;

			case IconID_Fireman:
				drawableID = R.drawable.fireman_64;
				break;

			case IconID_Nurse:
				drawableID = R.drawable.nurse_64;
				break;

			case IconID_Receptionist:
				drawableID = R.drawable.receptionist_64;
				break;

			case IconID_Plane:
				drawableID = R.drawable.plane_64;
				break;

			// Any unlisted ID, including IconID_Default, shows the user icon, while m_IconID keeps
			// the value that was given.
			default:
				drawableID = R.drawable.user_64;
		}
		m_Icon = BitmapFactory.decodeResource(AppConfiguration.ApplicationContext.getResources(), drawableID);
	}

	public String getEmployeeGUID()
	{
		return m_EmployeeGUID;
	}

	public String getFirstName()
	{
		return m_FirstName;
	}

	public String getLastName()
	{
		return m_LastName;
	}

	public int getMobileAppUserType()
	{
		return m_MobileAppUserType;
	}

	public int getIconID()
	{
		return m_IconID;
	}

	public Bitmap getIcon()
	{
		return m_Icon;
	}
}
