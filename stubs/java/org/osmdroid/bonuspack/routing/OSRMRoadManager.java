// Stands in for OSMBonusPack's OSRMRoadManager (org.osmdroid.bonuspack.routing): no routing server here, the road goes straight through the waypoints.
package org.osmdroid.bonuspack.routing;

import android.content.Context;

import java.util.ArrayList;

import org.osmdroid.util.GeoPoint;

public class OSRMRoadManager extends RoadManager
{
	public OSRMRoadManager(Context context)
	{
	}

	@Override
	public Road getRoad(ArrayList<GeoPoint> waypoints)
	{
		return new Road(waypoints);
	}
}
