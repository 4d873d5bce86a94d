package org.me.mirstrack;

import java.util.ArrayList;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import org.me.mirstrack.Objects.ObjectsParser;
import org.me.mirstrack.Objects.POI;
import org.me.mirstrack.Objects.PoiLayer;

/**
 * First step of every POI/customer picker: lists the POI layers and opens TripleListActivity on the
 * chosen layer with ListType "Pois" + ObjectType ("POIs" stays "POIs"), the layer's POIs loaded into
 * ObjectsParser. The POI list returns its choice
 * through AppConfiguration/the objects it fills; a RESULT_OK from it is passed back to the caller.
 * With "PoiCustomerNumber" the layer of that customer is opened at once. On the POIs screen the menu
 * opens NewPOIActivity when the user may create POIs.
 */
public class PoiLayersListActivity extends AppCompatBaseActivity
{
	private static final int RequestCode_Pois = 1;

	private String m_ListType;
	private ArrayList<PoiLayer> m_Layers;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setTitle(R.string.ChooseLayer);

		String objectType = getIntent().getStringExtra("ObjectType");
		m_ListType = ("POIs".equals(objectType) ? "POIs" : "Pois" + objectType);

		m_Layers = AppConfiguration.DB.getPoiLayersAsArray();
		ArrayList<String> names = new ArrayList<String>();
		for (PoiLayer layer : m_Layers)
			names.add(layer.getName());

		ListView listView = new ListView(this);
		listView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names));
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				showPois(m_Layers.get(position));
			}
		});
		setContentView(listView);

		if (m_Layers.size() == 0)
			Toast.makeText(this, R.string.no_items_to_display, Toast.LENGTH_LONG).show();

		String customerNumber = getIntent().getStringExtra("PoiCustomerNumber");
		if (savedInstanceState == null && customerNumber != null && customerNumber.length() > 0)
		{
			POI poi = AppConfiguration.DB.getPoiByGuidOrCustomerNum(customerNumber);
			if (poi != null)
				for (PoiLayer layer : m_Layers)
					if (layer.getID() == poi.getLayerID())
						showPois(layer);
		}
	}

	private void showPois(PoiLayer layer)
	{
		// The POI list shows what ObjectsParser holds: the layer's POIs of the types that the list takes
		ArrayList<POI.PoiType> types = new ArrayList<POI.PoiType>();
		if (m_ListType.equals("POIs"))
			types.addAll(AppConfiguration.PoiTypesToDisplay);
		else if (m_ListType.equals("PoisFormDistributionCenter"))
			types.add(POI.PoiType.DistributionCenter);
		else
		{
			if (m_ListType.startsWith("PoisRouteOptimization"))
			{
				types.add(POI.PoiType.POI);
				types.add(POI.PoiType.DistributionCenter);
			}
			types.add(POI.PoiType.Customer);
		}
		ObjectsParser.setPoisList(AppConfiguration.DB.getPoisAsArray(layer.getID(), "", AppConfiguration.HasPrivatePois, types, false, null));
		Intent intent = new Intent(this, TripleListActivity.class);
		intent.putExtra("ListType", m_ListType);
		intent.putExtra("PoiLayerID", layer.getID());
		intent.putExtra("CategoryName", layer.getName());
		intent.putExtra("CategoryGUID", layer.getGUID());
		startActivityForResult(intent, RequestCode_Pois);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// The POIs screen adds a new POI when the user may create POIs
		if (m_ListType.equals("POIs") && AppConfiguration.CheckPermission(AppConfiguration.Permissions_CreatePoi))
			menu.add(Menu.NONE, Menu.FIRST, Menu.FIRST, R.string.NewPOI).setIcon(R.drawable.add_32).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if (item.getItemId() == Menu.FIRST)
			startActivity(new Intent(this, NewPOIActivity.class));
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == RequestCode_Pois && resultCode == RESULT_OK)
		{
			setResult(RESULT_OK, data);
			finish();
		}
	}
}
