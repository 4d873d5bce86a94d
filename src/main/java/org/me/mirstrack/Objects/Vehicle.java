/*
 * Represents a vehicle by guid, VIN, odometer reading and icon id, and keeps a decoded icon bitmap
 * that matches the id. Both the constructor and setIconID call setIcon, so the bitmap is rebuilt
 * whenever the id changes. setIcon reads resources through AppConfiguration.ApplicationContext,
 * which must already be set when a Vehicle is built or its icon id changed.
 */
package org.me.mirstrack.Objects;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import org.me.mirstrack.AppConfiguration;
import org.me.mirstrack.R;

public class Vehicle
{
	/**
	 * IconID_DefaultCar has no case of its own in setIcon; it gets the car image through the
	 * default branch.
	 */
	public static final int		IconID_DefaultCar 		= 272;
	public static final int		IconID_AmericanTaxi 	= 257;
	public static final int		IconID_CraneTruck 		= 277;
	public static final int		IconID_Plane 			= 330;	
	public static final int		IconID_RacingBike 		= 334;
	public static final int		IconID_Tractor 			= 356;
	public static final int		IconID_Truck 			= 362;
	
	private String 		m_VehicleGUID;
	private String 		m_VIN;
	private double		m_Odometer;
	private int			m_IconID;
	private Bitmap		m_Icon;
	
	public Vehicle(String vehicleGUID, String vin, double odometer, int iconID)
	{
		m_VehicleGUID = vehicleGUID;
		m_VIN = vin;
		m_Odometer = odometer;
		m_IconID = iconID;
		setIcon();
	}
	
	/**
	 * Decodes a new bitmap from resources on every call. Any id without its own case, such as
	 * IconID_DefaultCar or an unknown value like 0, falls to the car image.
	 */
	private void setIcon()
	{
		switch (m_IconID)
		{
			case IconID_Plane:
				m_Icon = BitmapFactory.decodeResource(AppConfiguration.ApplicationContext.getResources(), R.drawable.plane_64);
				break;
				
			case IconID_Truck:
				m_Icon = BitmapFactory.decodeResource(AppConfiguration.ApplicationContext.getResources(), R.drawable.truck_64);
				break;

			case IconID_CraneTruck:
				m_Icon = BitmapFactory.decodeResource(AppConfiguration.ApplicationContext.getResources(), R.drawable.crane_truck_64);
				break;
				
			case IconID_AmericanTaxi:
				m_Icon = BitmapFactory.decodeResource(AppConfiguration.ApplicationContext.getResources(), R.drawable.american_taxi_64);
				break;

			case IconID_RacingBike:
				m_Icon = BitmapFactory.decodeResource(AppConfiguration.ApplicationContext.getResources(), R.drawable.racing_bike_64);
				break;
				
			case IconID_Tractor:
				m_Icon = BitmapFactory.decodeResource(AppConfiguration.ApplicationContext.getResources(), R.drawable.tractor_64);
				break;
				
			default:
				m_Icon = BitmapFactory.decodeResource(AppConfiguration.ApplicationContext.getResources(), R.drawable.car_64);
		}
	}
	
	public String getVehicleGUID()
	{
		return m_VehicleGUID;
	}
	
	public String getVIN()
	{
		return m_VIN;
	}
	
	public double getOdometer()
	{
		return m_Odometer;
	}
	
	public int getIconID()
	{
		return m_IconID;
	}
	
	public void setIconID(int iconID)
	{
		m_IconID = iconID;
		setIcon();
	}
	
	public Bitmap getIcon()
	{
		return m_Icon;
	}
}
