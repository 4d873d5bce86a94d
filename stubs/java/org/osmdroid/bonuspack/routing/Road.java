// Stands in for OSMBonusPack's Road (org.osmdroid.bonuspack.routing): a route through the waypoints, with its length.
package org.osmdroid.bonuspack.routing;

import java.util.ArrayList;

import org.osmdroid.util.GeoPoint;

public class Road
{
	/** the points of the route */
	public ArrayList<GeoPoint> mRouteHigh;
	/** the length of the route in km, along great circles between the points */
	public double mLength;

	public Road(ArrayList<GeoPoint> waypoints)
	{
		mRouteHigh = new ArrayList<GeoPoint>(waypoints);
		mLength = 0.0;
		for (int i = 1; i < mRouteHigh.size(); i++)
			mLength += mRouteHigh.get(i - 1).distanceToAsDouble(mRouteHigh.get(i)) / 1000.0;
	}
}
