package org.me.mirstrack;

import java.util.ArrayList;

import android.content.Intent;
import android.os.Bundle;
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
 * chosen layer with ListType "Pois" + ObjectType ("POIs" stays "POIs"). The POI list returns its choice
 * through AppConfiguration/the objects it fills; a RESULT_OK from it is passed back to the caller.
 * With "PoiCustomerNumber" the layer of that customer is opened at once.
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
		// The POI list shows ObjectsParser's list: the layer's POIs of the types its search uses
		ArrayList<POI.PoiType> types = new ArrayList<POI.PoiType>();
		if (m_ListType.equals("POIs"))
			types.addAll(AppConfiguration.PoiTypesToDisplay);
		else if (m_ListType.startsWith("PoisRouteOptimization"))
			types.addAll(java.util.Arrays.asList(POI.PoiType.POI, POI.PoiType.Customer, POI.PoiType.DistributionCenter));
		else
			types.add(m_ListType.equals("PoisFormDistributionCenter") ? POI.PoiType.DistributionCenter : POI.PoiType.Customer);
		ObjectsParser.setPoisList(AppConfiguration.DB.getPoisAsArray(layer.getID(), "", AppConfiguration.HasPrivatePois, types, false, null));

		Intent intent = new Intent(this, TripleListActivity.class);
		intent.putExtra("ListType", m_ListType);
		intent.putExtra("PoiLayerID", layer.getID());
		intent.putExtra("CategoryName", layer.getName());
		intent.putExtra("CategoryGUID", layer.getGUID());
		startActivityForResult(intent, RequestCode_Pois);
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
