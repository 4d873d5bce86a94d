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
 * DB.getSentOutboxItemsAsArrayWithoutLocationEntries): the entry type, what it was about and when.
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
				// Task entries, orders and attendance set display rows; a form has its name
				String text = item.getDisplayRow1() != null ? item.getDisplayRow1() : item.getName();
				HashMap<String, String> row = new HashMap<String, String>();
				row.put("1", item.getEntryTypeString(this));
				row.put("2", (text == null || text.length() == 0 ? "" : text + "  ") + item.getCreationDate());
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
