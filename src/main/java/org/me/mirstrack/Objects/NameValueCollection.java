/*
 * An ordered list of KeyValuePair entries with an optional collection name, searched linearly by
 * key or by value. Duplicates are allowed and each lookup returns the first match. SortItems
 * reorders the entries in place by value.
 */
package org.me.mirstrack.Objects;

import java.util.ArrayList;

public final class NameValueCollection
{
	private ArrayList<KeyValuePair> m_Items = new ArrayList<KeyValuePair>();
    private String m_Name;
    public NameValueCollection(String name) { m_Name = name; }
    public NameValueCollection() { this(""); }
	public void Add(KeyValuePair val) { m_Items.add(val); }
	public void Add(String key, String val) { m_Items.add(new KeyValuePair(key, val)); }
	public void Add(String key, String val, String tag) { m_Items.add(new KeyValuePair(key, val, tag)); }
	public int Size() { return m_Items.size(); }
    public String getName() { return m_Name; }

    public void ClearAll() { m_Items.clear(); }
    public ArrayList<KeyValuePair> GetItems() { return m_Items; }
	public KeyValuePair Item(int i) { return m_Items.get(i); }
    public void SetItem(int i, KeyValuePair val) { m_Items.set(i, val) ; }
	/**
	 * Returns the index of the first entry whose key equals SomeKey, or -1 when none does.
	 */
	public int IndexByKey(String SomeKey)
	{
	 for (int i = 0; i < m_Items.size(); i++)
	 {
	     if (Item(i).Key().equals(SomeKey)) 
	     {
	         return i;
	     }
	 }
	 return -1;
	}
	public int IndexByValue(String SomeValue) 
	{
	 for (int i = 0; i < m_Items.size(); i++)
	 {
	     if (Item(i).Value().equals(SomeValue)) 
	     {
	         return i;
	     }
	 }
	 return -1;
	}

	/**
	 * Returns the key of the first entry with a matching value, or an empty string when nothing
	 * matches. A real empty key therefore cannot be told apart from no match.
	 */
	public String KeyByValue(String value)
	{
        for (int i = 0; i < m_Items.size(); i++)
        {
            KeyValuePair kvp = Item(i);
            if (kvp.Value().equals(value))
            {
                return kvp.Key();
            }
        }
        return "";
	}

    /**
     * Bubble sort in ascending compareTo order of Value. Each pass moves the largest remaining
     * value to the end, so pass i stops at n - i. With 3 items, n is 2: pass 0 compares pairs
     * (0,1) and (1,2), and pass 1 compares (0,1). Equal values are never swapped, so they keep
     * their order. An empty list gives n = -1, and nothing runs.
     */
    public void SortItems()
    {
        int n = m_Items.size() - 1;
        KeyValuePair temp;
        for (int i = 0; i < n; i++)
        {
            for (int j = 0; j < n - i; j++)
            {
                if (Item(j).Value().compareTo(Item(j + 1).Value()) > 0)  // ascending sort
                {
                    temp = Item(j);
                    SetItem(j, Item(j + 1));
                    SetItem(j + 1, temp);
                }
            }
        }
    }
}
