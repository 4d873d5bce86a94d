/*
 * Collects the items of the layer named by the LayerType extra: the user's own position, the
 * filtered tasks when the server protocol is 16 or higher (else the parsed task list), mobile
 * devices or POIs. It places one marker per item with a usable position on an osmdroid map at zoom
 * 14, centred on the first such item. An unknown layer type gives an empty map.
 */
package org.me.mirstrack.Map;

import java.util.ArrayList;

import android.os.Bundle;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;

import org.me.mirstrack.AppCompatBaseActivity;
import org.me.mirstrack.AppConfiguration;
import org.me.mirstrack.Objects.ObjectsParser;

/**
 * The map screen OCMapActivity opens when Google Maps is chosen (extra "LayerType": Self, Tasks, MD or
 * POIs). It shows the same layer items as markers on an osmdroid MapView.
 */
public class GoogleMapsActivity extends AppCompatBaseActivity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		String layerType = getIntent().getStringExtra("LayerType");
		ArrayList<LayerItem> items = new ArrayList<LayerItem>();
		if ("Self".equals(layerType))
		{
			if (AppConfiguration.SelfLocation != null)
				items.add(AppConfiguration.SelfLocation);
		}
		else if ("Tasks".equals(layerType))
			items.addAll(AppConfiguration.ServerProtocol >= 16 ? AppConfiguration.FilteredTasks : ObjectsParser.getTasksList());
		else if ("MD".equals(layerType))
			items.addAll(ObjectsParser.getMDList());
		else if ("POIs".equals(layerType))
			items.addAll(ObjectsParser.getPOIList());

		MapView mapView = new MapView(this);
		mapView.setMultiTouchControls(true);
		mapView.getController().setZoom(14.0);
		GeoPoint center = null;
		for (LayerItem item : items)
		{
			// Skips only a null point or one where both coordinates are 0, so a point with just
			// one zero coordinate still gets a marker.
			if (item.getLocation() == null || (item.getLocation().x == 0 && item.getLocation().y == 0))
				continue;
			// GeoPoint takes latitude first, so y goes first and x second.
			GeoPoint point = new GeoPoint(item.getLocation().y, item.getLocation().x);
			Marker marker = new Marker(mapView);
			marker.setPosition(point);
			marker.setTitle(item.getName());
			mapView.getOverlays().add(marker);
			if (center == null)
				center = point;
		}
		if (center != null)
			mapView.getController().setCenter(center);
		setContentView(mapView);
	}
}
