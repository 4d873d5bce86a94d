/*
 * Holds a tracked mobile device as a map layer item, with its identifier, number, last reported
 * address, accuracy, timestamp and coordinates, plus an optional attached employee or vehicle. The
 * constructor picks the text and icon shown for the device. An employee with a nonempty first
 * name, or a vehicle with a nonempty VIN, supplies both; otherwise the mobile number and the
 * built-in phone icon are used. setAttachedObject later recomputes the display text and the base
 * item name, but it leaves the icon as the constructor chose it.
 */
package org.me.mirstrack.Objects;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PointF;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.me.mirstrack.AppConfiguration;
import org.me.mirstrack.Map.LayerItem;
import org.me.mirstrack.R;
import org.me.mirstrack.Utils;

public class MobileDevice extends LayerItem{
	private String m_GUID;
	private String m_Number;
	private String m_LastAddress;
	private int m_LastPositionAccuracy;
	private Calendar m_LastPositionTimeStampFromEpoch;
	private double m_X;
	private double m_Y;
	private Object m_Object; //vehicle or employee
	private String m_DisplayText;
	private Bitmap m_DefaultIcon;
	private ArrayList<Bitmap> m_AdditionalIcons;
	
	public MobileDevice(String mobileGUID, String mobileNumber, String lastAddress, String lastPositionTimeStampFromEpoch, int lastPositionAccuracy, double x, double y, ArrayList<Bitmap> additionalIcons, Object object)
	{
		// The base item always starts with the phone icon and the mobile number as its name. The
		// coordinates are narrowed from double to float for the PointF, while m_X and m_Y keep
		// full double precision.
		super(mobileGUID, mobileNumber, new PointF((float)x, (float)y), 0, BitmapFactory.decodeResource(AppConfiguration.ApplicationContext.getResources(), R.drawable.mobile_phone_64), false);
		m_GUID = mobileGUID;
        m_Number = mobileNumber;
		m_LastAddress = lastAddress;
		m_LastPositionTimeStampFromEpoch = Calendar.getInstance();
		// The timestamp arrives as text holding milliseconds since the epoch. Text that is not a
		// number makes Long.parseLong throw NumberFormatException, so construction fails; for
		// example "0" gives a Calendar at the epoch start.
		m_LastPositionTimeStampFromEpoch.setTime(new Date(Long.parseLong(lastPositionTimeStampFromEpoch)));
		m_LastPositionAccuracy = lastPositionAccuracy;
		m_X = x;
		m_Y = y;
		m_Object = object;
        m_DisplayText = "";
		if (m_Object == null)
        {
        	// Phone icon for a device with no attached object; getIcon returns this field, not the
        	// base item's icon.
        	m_DefaultIcon = BitmapFactory.decodeResource(AppConfiguration.ApplicationContext.getResources(), R.drawable.mobile_phone_64);
        }
        else
        {
            if (m_Object instanceof Employee)
            {
            	Employee employee = (Employee)m_Object;
            	if (employee.getFirstName().length() > 0)
                {
                    // The name is the first and last names joined by a space, with a trailing
                    // space: "First" and "Last" give "First Last ". An empty first name skips this
                    // branch even when the last name is set.
                    m_DisplayText = employee.getFirstName() + " " + employee.getLastName() + " ";
                    // The base item's icon and m_DefaultIcon both take the employee's icon, so the
                    // map item and getIcon agree.
                    super.setIcon(employee.getIcon());
                    m_DefaultIcon = employee.getIcon();
                    super.setName(m_DisplayText);
                }
            }
            else if (m_Object instanceof Vehicle)
            {
            	Vehicle vehicle = (Vehicle)m_Object;
            	if (vehicle.getVIN().length() > 0)
                {
                    m_DisplayText = vehicle.getVIN();
                    super.setIcon(vehicle.getIcon());
                    m_DefaultIcon = vehicle.getIcon();
                    super.setName(m_DisplayText);
                }
            }
        }
        // This is reached when no object is attached, when the attached one has no first name or
        // VIN, or when it is neither an Employee nor a Vehicle. The base item's name was already
        // set to the number by the super call, so it is not set again here.
        if (m_DisplayText.length() == 0)
        {
            m_DisplayText = mobileNumber;
            // m_DefaultIcon can only be null here when an object was attached but supplied no
            // text, so such devices still get the phone icon.
            if (m_DefaultIcon == null)
            {
                m_DefaultIcon = BitmapFactory.decodeResource(AppConfiguration.ApplicationContext.getResources(), R.drawable.mobile_phone_64);
            }
        }
        // The list reference is stored as given, so the caller and getAdditionalIcons share the
        // same list.
        m_AdditionalIcons = additionalIcons;
	}
	
	public ArrayList<Bitmap> getAdditionalIcons()
	{
		return m_AdditionalIcons;
	}
	
	public String getMobileGUID()
	{
		return m_GUID;
	}
	
	public String getDisplayText()
	{
		return m_DisplayText;
	}
	
	public String getMobileNumber()
	{
		return m_Number;
	}
	
	public String getLastAddress()
	{
		return m_LastAddress;
	}
	
	public double getX()
	{
		return m_X;
	}
	
	public double getY()
	{
		return m_Y;
	}
	
	//note that attached object is vehicle or employee
    public Object getAttachedObject()
	{
		return m_Object;	
	}
    
    public int getLastPositionAccuracy()
    {
    	return m_LastPositionAccuracy;
    }
    
    public Calendar getLastPositionTimeStampFromEpoch()
    {
    	return m_LastPositionTimeStampFromEpoch;
    }
    
    public String getLastPositionTimeStampFromEpochString()
    {
    	return Utils.ConvertDateToString(m_LastPositionTimeStampFromEpoch.getTime());
    }

    /**
     * m_DisplayText is not reset first, so if the new object is null or gives no text, the
     * previous text stays. That previous text may be an earlier employee's name, and only an empty
     * text falls back to the mobile number. Neither icon is touched here.
     */
    public void setAttachedObject(Object val)
    {
    	m_Object = val;
        if (m_Object != null)
        {
            if (m_Object instanceof Employee)
            {
            	Employee employee = (Employee)m_Object;
                if (employee.getFirstName().length() > 0)
                {
                    m_DisplayText = employee.getFirstName() + " " + employee.getLastName() + " ";
                }
            }
            if (m_Object instanceof Vehicle)
            {
            	Vehicle vehicle = (Vehicle)m_Object;
                if (vehicle.getVIN().length() > 0)
                {
                    m_DisplayText = vehicle.getVIN();
                }
            }
        }
        if (m_DisplayText.length() == 0)
        {
            m_DisplayText = getMobileNumber();
        }
        // The base item's name is updated on every call, even when the text did not change.
        super.setName(m_DisplayText);
    }
    
    public Bitmap getIcon()
    {
    	return m_DefaultIcon;
    }

}
