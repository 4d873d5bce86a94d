package org.me.mirstrack;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Reads comma-separated records. A field may be enclosed in double quotes; inside quotes a comma
 * or a line break is part of the field and "" stands for one quote. Spaces are kept.
 */
public class CSVReader
{
	private BufferedReader m_Reader;

	public CSVReader(BufferedReader reader)
	{
		m_Reader = reader;
	}

	/**
	 * Returns the fields of the next record, or null when there is none left. A quoted field that
	 * is still open when the input ends is closed there.
	 */
	public String[] readNext() throws IOException
	{
		String line = m_Reader.readLine();
		if (line == null)
			return null;

		ArrayList<String> fields = new ArrayList<String>();
		StringBuilder field = new StringBuilder();
		boolean inQuotes = false;
		while (true)
		{
			for (int i = 0; i < line.length(); i++)
			{
				char c = line.charAt(i);
				if (inQuotes)
				{
					if (c == '"')
					{
						if (i + 1 < line.length() && line.charAt(i + 1) == '"')
						{
							field.append('"');
							i++;
						}
						else
							inQuotes = false;
					}
					else
						field.append(c);
				}
				else if (c == '"')
					inQuotes = true;
				else if (c == ',')
				{
					fields.add(field.toString());
					field.setLength(0);
				}
				else
					field.append(c);
			}

			if (!inQuotes)
				break;
			// the quoted field goes on in the next line
			line = m_Reader.readLine();
			if (line == null)
				break;
			field.append('\n');
		}
		fields.add(field.toString());
		return fields.toArray(new String[fields.size()]);
	}
}
