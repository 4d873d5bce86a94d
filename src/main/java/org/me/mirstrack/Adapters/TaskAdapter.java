/*
 * Shows Task objects in a list and filters them by search text. getView fills a new or recycled
 * row from m_Items, drawing flagged tasks in red and restoring the default colours for the rest.
 * m_Items is replaced by setItems and by the filter, which searches the full list from
 * ObjectsParser rather than the rows on screen, and the adapter's own contents are cleared and
 * refilled to match. Row ids come from a GUID-to-index map built once in the constructor.
 */
package org.me.mirstrack.Adapters;

import android.content.Context;
import android.content.res.ColorStateList;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

import org.me.mirstrack.Objects.ObjectsParser;
import org.me.mirstrack.Objects.Task;
import org.me.mirstrack.R;
import org.me.mirstrack.Utils;

/*************************************************************************************
 *
 * TaskAdapter
 *
 * array-based task adapter
 *
 */

public class TaskAdapter  extends ArrayAdapter<Task> {
	
	private Context m_Context;
	private ArrayList<Task> m_Items;
    private int m_LayoutResource;
    /**
     * Text colours taken from the first inflated row's top text; they undo the red colouring when
     * a recycled row shows an unflagged task.
     */
    private ColorStateList m_DefaultTextColors;
    final int INVALID_ID = -1;
    /**
     * Maps each task GUID to its index in the constructor's list; getItemId reads it and nothing
     * rebuilds it later.
     */
    HashMap<String, Integer> mIdMap = new HashMap<String, Integer>();
	
	public TaskAdapter(Context context, int textViewResourceId, ArrayList<Task> items, int LayoutResource) {
		super(context, textViewResourceId, items);
		
		this.m_Context = context;
		
		this.m_Items = items;
        m_LayoutResource = LayoutResource;

        // With duplicate GUIDs the later index wins, e.g. two tasks with GUID "7" at positions 2
        // and 5 leave 5.
        for (int i = 0; i < items.size(); i++)
        {
            mIdMap.put(items.get(i).getGUID(), i);
        }
	}
	
	@Override
    public View getView(int position, View convertView, ViewGroup parent) 
    {
		View v = convertView;
		
        // Inflate only when no view is offered for reuse; a reused view still carries the previous
        // task's colours and icons, which is why every branch below sets them again.
        if(v == null) 
        {
            LayoutInflater vi = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(m_LayoutResource, null);
            TextView inflatedTop = (TextView) v.findViewById(R.id.toptext);
            if ((m_DefaultTextColors == null) && (inflatedTop != null))
            {
                m_DefaultTextColors = inflatedTop.getTextColors();
            }
        }
        
        if(position < m_Items.size())
        {
	        Task task = m_Items.get(position);
	        if (task != null) 
	        {
                LinearLayout priorityLayout = ((LinearLayout) v.findViewById(R.id.priorityLayout));
                if (priorityLayout != null)
                {
                    int priorityColorId = task.getPriorityColor();
                    // A priority colour of -1 means none, so the row takes the theme's background
                    // colour instead of a colour resource.
                    if (priorityColorId == -1)
                    {
                        priorityLayout.setBackgroundColor(Utils.resolveColorAttr(m_Context, android.R.attr.colorBackground));
                    }
                    else
                    {
                        priorityLayout.setBackgroundColor(m_Context.getResources().getColor(priorityColorId));
                    }
                }

                final TextView toptext = (TextView) v.findViewById(R.id.toptext);
                final TextView middletext = (TextView) v.findViewById(R.id.middletext);
                final TextView bottomtext = (TextView) v.findViewById(R.id.bottomtext);
                final ImageView icon = (ImageView) v.findViewById(R.id.icon);
                final ImageView addionalIcon1 = (ImageView) v.findViewById(R.id.additionalIcon1);
                final ImageView addionalIcon2 = (ImageView) v.findViewById(R.id.additionalIcon2);

                if (toptext != null) 
				{
					// A task matching type flag 1, or failing that category flag 1, is drawn in
					// red; the same test repeats for the other two text rows.
					if (task.CheckTaskTypeFlags(1))
                    {
                        toptext.setTextColor(m_Context.getResources().getColor(R.color.Red));
                    }
                    else if (task.CheckCategoryFlag(1))
                    {
                        toptext.setTextColor(m_Context.getResources().getColor(R.color.Red));
                    }
                    else
					{
                        toptext.setTextColor(m_DefaultTextColors);
                    }
                    toptext.setText(task.getDisplayRow1()); 
                }

				if (middletext != null) 
				{
					if (task.CheckTaskTypeFlags(1))
                    {
                        middletext.setTextColor(m_Context.getResources().getColor(R.color.Red));
                    }
					else if (task.CheckCategoryFlag(1))
					{
						middletext.setTextColor(m_Context.getResources().getColor(R.color.Red));
					}
                    else
					{
                        middletext.setTextColor(m_DefaultTextColors);
                    }
                    middletext.setText(task.getDisplayRow2());
                }

				if (bottomtext != null) 
				{
					if (task.CheckTaskTypeFlags(1))
                    {
                        bottomtext.setTextColor(m_Context.getResources().getColor(R.color.Red));
                    }
					else if (task.CheckCategoryFlag(1))
					{
						bottomtext.setTextColor(m_Context.getResources().getColor(R.color.Red));
					}
                    else
					{
                        bottomtext.setTextColor(m_DefaultTextColors);
                    }
                    bottomtext.setText(task.getDisplayRow3());
                }

                if (icon != null) 
                {
                    icon.setImageBitmap(task.getIcon());
                }

                // add coffee icon to the item with GUID "0"
                if ((addionalIcon1 != null)&&(addionalIcon2 != null))
                {
                    // Only the task whose GUID is exactly "0" gets the coffee icon; every other
                    // task gets two blank icons, so a recycled row does not keep it.
                    if (task.getGUID().equals("0"))
                    {
                        addionalIcon1.setImageResource(R.drawable.blank_16);
                        addionalIcon2.setImageResource(R.drawable.coffee_16);
                    }
                    else
                    {
                        addionalIcon1.setImageResource(R.drawable.blank_16);
                        addionalIcon2.setImageResource(R.drawable.blank_16);
                    }
                }
            }
 	    }
        
        return v;
    }
	
	public ArrayList<Task> getItems()
	{
		return m_Items;
	}
	
	public void setItems(ArrayList<Task> items)
	{
		// Copy first: the adapter keeps the list it was given, so if items is that same list,
		// clear() would empty it before addAll could read it.
		ArrayList<Task> newItems = new ArrayList<Task>(items);
		clear();
		addAll(newItems);
		m_Items = items;
	}
	
	public Task getItemByTaskNum(String taskNum)
	{
		Task task = null;
		
		// Scans every task without stopping, so a duplicated GUID returns the last match; no match
		// returns null.
		for (Task item : m_Items)
		{	
			if (item.getGUID().equals(taskNum))
			{
				task = item;
			}
		}
		
		return task;
	}

	@Override
	public long getItemId(int position)
    {
		try
		{
			// The bound is the map's size, fixed at construction, not the current item count.
			if ((position < 0) || (position >= mIdMap.size()))
			{
				return INVALID_ID;
			}

			Task item = getItem(position);
			// A GUID missing from the map gives null, whose unboxing throws and lands in the
			// catch, which returns INVALID_ID.
			return mIdMap.get(item.getGUID());
		}
		catch (Exception e)
		{
			return INVALID_ID;
		}
	}

	@Override
	public boolean hasStableIds()
    {
		return true;
	}
	
	@Override
	public Filter getFilter()
	{
		Filter filter = new Filter() 
		{ 
			@Override
			protected void publishResults(CharSequence constraint, FilterResults results) 
			{
				// Runs on the UI thread with the list built by performFiltering: the adapter is
				// emptied, m_Items becomes the filtered list and each task is added back.
				TaskAdapter.this.clear();
				TaskAdapter.this.m_Items = (ArrayList<Task>)results.values;
				
				for (Task Task : TaskAdapter.this.m_Items)
		    	{
		    		TaskAdapter.this.add(Task);
		    	}
				
				notifyDataSetChanged();
			}
			
			@Override
			protected FilterResults performFiltering(CharSequence constraint) 
			{
				// Android runs this on a worker thread, so it only builds a new list and leaves
				// the adapter untouched.
				ArrayList<Task> filteredList = getFilteredResults(constraint.toString());
	            
	            FilterResults filterResults = new FilterResults();
	            filterResults.values = filteredList;
	            
	            return filterResults;
			}         

		};
		return filter;
	}
	
	private ArrayList<Task> getFilteredResults(String constraint)
	{
		// The search always starts from the full task list, so typing "ab" and then "abc" filters
		// the whole list twice rather than narrowing the first result.
		ArrayList<Task> allTasks = ObjectsParser.getTasksList();
		ArrayList<Task> filteredTasks = new ArrayList<Task>();
		
		// A null constraint, or a missing or empty source list, gives an empty result.
		if ((constraint == null)||(allTasks == null)||(allTasks.size() <= 0))
		{
			return filteredTasks;
		}

		for (Task task : allTasks)
		{
			// Case-insensitive substring match on name, GUID or notes: "lab" matches a task named
			// "Lab Test", and an empty constraint matches every task.
			if ((task.getName().toLowerCase().contains(constraint.toLowerCase())) ||
				(task.getGUID().toLowerCase().contains(constraint.toLowerCase())) ||
				(task.getNotes().toLowerCase().contains(constraint.toLowerCase())))
			{
				filteredTasks.add(task);
			}
		}
		
		return filteredTasks;
	}
}
