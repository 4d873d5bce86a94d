package org.me.mirstrack.Map;

import java.util.ArrayList;

import org.osmdroid.views.overlay.ItemizedIconOverlay;
import org.osmdroid.views.overlay.ItemizedOverlayWithFocus;
import org.osmdroid.views.overlay.OverlayItem;

/**
 * The markers of the OSM map. A tap on a marker shows its title and description (the name and
 * the address or distance the map gave it); a long press closes the map and shows the
 * information of the selected item (OCMapActivity.showLayerItemInfo).
 */
public class MyItemizedOverlay extends ItemizedOverlayWithFocus<OverlayItem>
{
	public MyItemizedOverlay(final OCMapActivity activity, ArrayList<OverlayItem> items)
	{
		super(items, new ItemizedIconOverlay.OnItemGestureListener<OverlayItem>() {
			@Override
			public boolean onItemSingleTapUp(int index, OverlayItem item)
			{
				return true;
			}

			@Override
			public boolean onItemLongPress(int index, OverlayItem item)
			{
				activity.showLayerItemInfo();
				return true;
			}
		}, activity);
		setFocusItemsOnTap(true);
	}
}
