// Stands in for OSMBonusPack's RoadManager (org.osmdroid.bonuspack.routing): gets a Road and draws it as a Polyline.
package org.osmdroid.bonuspack.routing;

import java.util.ArrayList;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.overlay.Polyline;

public abstract class RoadManager
{
	public abstract Road getRoad(ArrayList<GeoPoint> waypoints);

	public static Polyline buildRoadOverlay(Road road)
	{
		Polyline roadOverlay = new Polyline();
		if (road != null)
			roadOverlay.setPoints(road.mRouteHigh);
		return roadOverlay;
	}
}
