package org.me.mirstrack.Location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import org.me.mirstrack.AppConfiguration;

/**
 * Keeps the device's last known location for the whole process. run() is posted to a Handler on
 * the main thread; it takes the last known fix of the GPS and network providers and asks both for
 * updates every GPSSamplingDelay seconds. The static getters read the current fix; without one the
 * string getters give "0".
 */
public class LocationMngr implements Runnable
{
	/**
	 * Sent in hex as the location type field of every report line.
	 */
	public enum eLocationType
	{
		None(0),
		GPS(1),
		Network(2);

		private int type;

		private eLocationType(int i)
		{
			type = i;
		}

		public int getNumericType()
		{
			return type;
		}
	}

	private static LocationManager m_LocationManager = null;
	private static Location m_Location = null;
	private static long m_StartTime = 0;

	private LocationListener m_Listener = new LocationListener()
	{
		@Override
		public void onLocationChanged(Location location)
		{
			setLocation(location);
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras)
		{
		}

		@Override
		public void onProviderEnabled(String provider)
		{
		}

		@Override
		public void onProviderDisabled(String provider)
		{
		}
	};

	public LocationMngr(Context context)
	{
		m_LocationManager = (LocationManager) context.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
	}

	@Override
	public void run()
	{
		m_StartTime = System.currentTimeMillis();
		String[] providers = { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER };
		for (String provider : providers)
		{
			try
			{
				if (m_LocationManager.getAllProviders().contains(provider))
				{
					setLocation(m_LocationManager.getLastKnownLocation(provider));
					m_LocationManager.requestLocationUpdates(provider, AppConfiguration.GPSSamplingDelay * 1000L, 0, m_Listener);
				}
			}
			catch (SecurityException e)
			{
				// no location permission: nothing is requested
			}
		}
	}

	public void destroy()
	{
		m_LocationManager.removeUpdates(m_Listener);
	}

	/**
	 * A GPS fix is kept until a newer GPS fix arrives or it is older than two sampling periods;
	 * only then may a network fix replace it.
	 */
	private static synchronized void setLocation(Location location)
	{
		if (location == null)
			return;
		if (m_Location == null
				|| LocationManager.GPS_PROVIDER.equals(location.getProvider())
				|| !LocationManager.GPS_PROVIDER.equals(m_Location.getProvider())
				|| location.getTime() - m_Location.getTime() > AppConfiguration.GPSSamplingDelay * 2000L)
			m_Location = location;
	}

	public static boolean isLocationEnabled()
	{
		LocationManager lm = m_LocationManager != null ? m_LocationManager
				: (LocationManager) AppConfiguration.ApplicationContext.getSystemService(Context.LOCATION_SERVICE);
		try
		{
			return lm.isProviderEnabled(LocationManager.GPS_PROVIDER) || lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
		}
		catch (Exception e)
		{
			return false;
		}
	}

	public static boolean hasLocation()
	{
		return m_Location != null;
	}

	public static boolean hasGPSLocation()
	{
		Location l = m_Location;
		return l != null && LocationManager.GPS_PROVIDER.equals(l.getProvider());
	}

	public static eLocationType getLocationType()
	{
		Location l = m_Location;
		if (l == null)
			return eLocationType.None;
		return LocationManager.GPS_PROVIDER.equals(l.getProvider()) ? eLocationType.GPS : eLocationType.Network;
	}

	public static String getProvider()
	{
		Location l = m_Location;
		return l != null ? l.getProvider() : "";
	}

	public static double getLatitudeDouble()
	{
		Location l = m_Location;
		return l != null ? l.getLatitude() : 0;
	}

	public static double getLongitudeDouble()
	{
		Location l = m_Location;
		return l != null ? l.getLongitude() : 0;
	}

	public static String getLatitude()
	{
		Location l = m_Location;
		return l != null ? String.valueOf(l.getLatitude()) : "0";
	}

	public static String getLongitude()
	{
		Location l = m_Location;
		return l != null ? String.valueOf(l.getLongitude()) : "0";
	}

	/**
	 * Meters per second, as the provider gives it.
	 */
	public static String getSpeed()
	{
		Location l = m_Location;
		return l != null ? String.valueOf(l.getSpeed()) : "0";
	}

	/**
	 * Bearing in degrees; "0" also means no heading.
	 */
	public static String getHeading()
	{
		Location l = m_Location;
		return l != null ? String.valueOf(l.getBearing()) : "0";
	}

	/**
	 * Time of the fix in milliseconds since the epoch.
	 */
	public static String getTimeStamp()
	{
		Location l = m_Location;
		return l != null ? String.valueOf(l.getTime()) : "0";
	}

	/**
	 * Accuracy radius in meters.
	 */
	public static String getAccuracy()
	{
		Location l = m_Location;
		return l != null ? String.valueOf(l.getAccuracy()) : "0";
	}

	/**
	 * Milliseconds since the epoch when run() started the updates.
	 */
	public static String getLoacationManagerStartTime()
	{
		return String.valueOf(m_StartTime);
	}
}
