package org.me.mirstrack;

import java.util.ArrayList;
import java.util.HashMap;

import android.os.Bundle;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import org.me.mirstrack.Objects.OutboxItem;

/**
 * Shows the entries already sent (AppConfiguration.SentOutboxItems, filled by GridActivity from
 * DB.getSentOutboxItemsAsArrayWithoutLocationEntries) with their display rows.
 */
public class SentOutboxItemsActivity extends AppCompatBaseActivity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setTitle(R.string.SentEntries);

		ArrayList<HashMap<String, String>> rows = new ArrayList<HashMap<String, String>>();
		if (AppConfiguration.SentOutboxItems != null)
			for (OutboxItem item : AppConfiguration.SentOutboxItems)
			{
				HashMap<String, String> row = new HashMap<String, String>();
				row.put("1", item.getDisplayRow1());
				row.put("2", (item.getDisplayRow2() == null ? "" : item.getDisplayRow2()) + (item.getDisplayRow3() == null || item.getDisplayRow3().length() == 0 ? "" : "  " + item.getDisplayRow3()));
				rows.add(row);
			}

		ListView listView = new ListView(this);
		listView.setAdapter(new SimpleAdapter(this, rows, android.R.layout.simple_list_item_2,
				new String[] {"1", "2"}, new int[] {android.R.id.text1, android.R.id.text2}));
		setContentView(listView);

		if (rows.size() == 0)
			Toast.makeText(this, R.string.ThereAreNoEntries, Toast.LENGTH_LONG).show();
	}
}
