/*
 * Shows the outbox entries that have already been sent, keeping only filled forms and task forms,
 * grouped under their names in case-insensitive alphabetical order. Tapping or long-pressing an
 * entry opens a context menu to resend or delete it, and the options menu deletes all sent forms
 * after a confirmation. Each action runs its database work on a new thread while a progress dialog
 * shows. The thread then posts a runnable to the main-thread handler that dismisses the dialog
 * and, after deletes, rebuilds the adapter from a new query. The context menu stores the chosen
 * entry in m_CurrOutboxItem, and the worker thread reads it from there.
 */
package org.me.mirstrack;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

import org.me.mirstrack.BackgroundServices.ServerSyncService;
import org.me.mirstrack.NetworkConnection.ServerUpdater;
import org.me.mirstrack.Objects.OutboxItem;

public class SentFormsListActivity extends AppCompatBaseActivity 
{		
	private ExpandableListView 		_expandableListView;
	/**
	 * Built from a snapshot of getSentForms(), so it changes only when updateUIAndRefresh swaps in
	 * a new instance.
	 */
	private MyExpandableListAdapter m_ListAdapter;
	/**
	 * Set in onCreateContextMenu and read later by the send and delete worker threads.
	 */
	private OutboxItem              m_CurrOutboxItem;	
	/**
	 * Shown after each worker thread starts and dismissed by the posted runnable; the dialog is
	 * created before that runnable can run, because both happen on the main thread.
	 */
	private ProgressDialog          m_ProgressDialog;
	private Thread                  m_ProcessThread;	
	/**
	 * Created with the activity, on the main thread, so runnables posted from worker threads run
	 * on the UI thread.
	 */
	final Handler                   m_Handler 		      = new Handler();
	
	// UI Updates =============================================================================	
	final Runnable m_UpdateUI = new Runnable()
	{ public void run() { updateUI(); } };	
	
	/**
	 * Posted after deletes, which change the rows, so the list has to be rebuilt and not just have
	 * its dialog closed.
	 */
	final Runnable m_UpdateUIAndRefresh = new Runnable()
	{ public void run() { updateUIAndRefresh(); } };
	
	/**
	 * These are compile-time constants, which Java requires for switch case labels. Delete-all
	 * shares its value with Menu_Delete, but the options menu and the context menu are handled by
	 * separate callbacks.
	 */
	private final int Menu_DeleteAll_ID             = Menu.FIRST + 1;
	private final int Menu_Send                     = Menu.FIRST;
	private final int Menu_Delete                   = Menu.FIRST + 1;	
		
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{		
	    super.onCreate(savedInstanceState);
	        		    	
	    setContentView(R.layout.expandable_list_main);
	    
	    _expandableListView = (ExpandableListView) findViewById(android.R.id.list);
	    
	    //hide SearchLayout 
        RelativeLayout searchLayout = (RelativeLayout) findViewById(R.id.SearchLayout);
        // The shared layout holds a search bar that this screen does not use; the null check lets
        // layouts without it still work.
        if( searchLayout != null ) searchLayout.setVisibility(View.GONE);
	    
	    m_ListAdapter = new MyExpandableListAdapter(getSentForms());
	    _expandableListView.setAdapter(m_ListAdapter);

	    int groupCount = m_ListAdapter.getGroupCount();
	    // Expands every group, indexes 0 to groupCount-1; with no sent forms the loop does
	    // nothing.
	    for(int i = 1; i <= groupCount; i++) _expandableListView.expandGroup(i-1);
	    
	    setTitle(R.string.SentForms);
	    
	    registerForContextMenu(_expandableListView);
	    
	    _expandableListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener()
	    {
	    	@Override
	    	public boolean onChildClick(ExpandableListView parent, View v,int groupPosition, int childPosition, long id) 
	    	{	    		
	    		// Opens the same Send/Delete menu as a long press, and returning true marks the
	    		// tap as handled.
	    		openContextMenu(v);							
				return true;
			}	    	
	    });	  	  	    
	}
	
	@Override
	protected void onDestroy()
	{
		// Dismissing a dialog that is still showing keeps it from outliving the activity's window.
		if (m_ProgressDialog != null && m_ProgressDialog.isShowing()) m_ProgressDialog.dismiss();
		super.onDestroy();
	}
	
	//UI Updates ================================================================================
	private void updateUIAndRefresh()
	{		
		m_ProgressDialog.dismiss();	
		// Queries the database again and builds a fresh adapter, so deleted rows disappear and the
		// groups are recomputed.
		m_ListAdapter = new MyExpandableListAdapter(getSentForms());
		_expandableListView.setAdapter(m_ListAdapter);
	}

	/** The form entries (stand-alone and task forms) that the outbox has sent. */
	public static ArrayList<OutboxItem> getSentForms()
	{
		ArrayList<OutboxItem> forms = new ArrayList<OutboxItem>();
		// Entries of any other type are skipped, so the screen lists only stand-alone and task
		// form fills. Static, so other code can get the same filtered list without an activity.
		for (OutboxItem item : AppConfiguration.DB.getSentOutboxItemsAsArrayWithoutLocationEntries())
			if (item.getEntryType() == ServerUpdater.eEntryType.FormFilled || item.getEntryType() == ServerUpdater.eEntryType.TaskFormFill)
				forms.add(item);
		return forms;
	}
	
	private void updateUI()
	{		
		// Used after a send, so only the dialog closes and the list stays as it was.
		m_ProgressDialog.dismiss();	
	}
	
	//Dialogs ===================================================================================
	private void showDeleteAllAlertDialog()
    {    	
		AlertDialog alertDialog = new AlertDialog.Builder(this).create();
    	alertDialog.setTitle(getString(R.string.Attention));	            	   
	    // Picks the larger info icon on extra-large screens.
	    if(Utils.isXLargeScreen() == true) alertDialog.setIcon(R.drawable.info_32);
	    else alertDialog.setIcon(R.drawable.info);
	    alertDialog.setMessage(getString(R.string.AreYouSureYouWantToDeleteAllSentForms));
	    
	    alertDialog.setButton(getString(R.string.Yes), new DialogInterface.OnClickListener(){
	    public void onClick(DialogInterface dialog, int which) 
	       {
	         // Deletion runs off the UI thread, and the refresh comes back through the handler
	         // once the rows are gone.
	         m_ProcessThread = new Thread()
	   	  		{
	   	  			@Override
	   				public void run()
	   	  			{		   	  				
	   	  				 AppConfiguration.DB.deleteSentFormsOutboxRows();
	   	  				 m_Handler.post(m_UpdateUIAndRefresh);	  				
	   	  			}
	   	  		}; 		  	  		
	   	  		m_ProcessThread.start();
	   	  		
	   	  		m_ProgressDialog = ProgressDialog.show(SentFormsListActivity.this, getResources().getString(R.string.PleaseWait),getResources().getString(R.string.LoadingData), true);	         
	       }
	    });
	    
	    // The empty listener still adds the No button, and pressing it just closes the dialog.
	    alertDialog.setButton2(getString(R.string.No), new DialogInterface.OnClickListener(){
	    public void onClick(DialogInterface dialog, int which) 
	        {
	        	
	        }
	    });
	  
	   alertDialog.show();    	
	}	
	
	//Menu ===================================================================================
	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
	   super.onCreateOptionsMenu(menu);    
	    
	   // Group 0, order 2. Shown in the action bar when there is room.
	   menu.add(0, Menu_DeleteAll_ID, 2, this.getResources().getString(R.string.Delete)).setIcon(R.drawable.erasure_32).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);	  	  
	  
	   return true;
	}	
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		super.onPrepareOptionsMenu(menu);	
		
		return true;
	}
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) 
	{		
		switch(item.getItemId()) 
        {
        case Menu_DeleteAll_ID:
        	showDeleteAllAlertDialog();
        break;        
        }
		
		// Other items go on to the base class, which decides the return value.
		return super.onOptionsItemSelected(item);
	}
	
	//ContextMenu ===================================================================================
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) 
	{		
		super.onCreateContextMenu(menu, v, menuInfo);			
		
		ExpandableListView.ExpandableListContextMenuInfo info = (ExpandableListView.ExpandableListContextMenuInfo) menuInfo;
		  	
		int type = ExpandableListView.getPackedPositionType(info.packedPosition);
		// Only child rows get menu items; a long press on a group header builds an empty menu.
		if (type == ExpandableListView.PACKED_POSITION_TYPE_CHILD) 
		{  
			int groupPos = ExpandableListView.getPackedPositionGroup(info.packedPosition);
		    int childPos = ExpandableListView.getPackedPositionChild(info.packedPosition);	
		    	
		    // Saves the entry now, because onContextItemSelected later acts on it through the
		    // worker threads.
		    m_CurrOutboxItem = (OutboxItem)m_ListAdapter.getChild(groupPos, childPos);
		    
		    menu.add(0, Menu_Send, 0, getResources().getString(R.string.Send));
		    menu.add(0, Menu_Delete, 0, getResources().getString(R.string.Delete));
	  }
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) 
	{				
		ExpandableListView.ExpandableListContextMenuInfo info = (ExpandableListView.ExpandableListContextMenuInfo) item.getMenuInfo();
	  
		switch (item.getItemId()) 
		{	    
		  case Menu_Send:
			  	  m_ProcessThread = new Thread()
		  		{
		  			@Override
					public void run()
		  			{		   	  			
		  				 // Marks the row ready again so the sync service picks it up for
		  				 // resending.
		  				 AppConfiguration.DB.updateOutboxRowToReady(m_CurrOutboxItem.getID());
		  					 
		  				 ServerUpdater.runSyncService();
		  				 
		  				 // wait until the sync service has finished
		  				 while(true)
		  				 {
		  					try {
								// Polls the service's static running flag once a second. An
								// interrupt is ignored and the loop keeps waiting until the flag
								// is false.
								Thread.sleep(1000);
							 } 
		  					 catch (InterruptedException e) {}
		  					 
		  					 if(ServerSyncService.IsRunning == false) break;		  					 
		  				}		  			

		  				// Only closes the dialog; the entry stays in the sent list.
		  				m_Handler.post(m_UpdateUI);
		  			
		  			}
		  		};
		  		
		  		m_ProcessThread.start();
		  		
		  		m_ProgressDialog = ProgressDialog.show(this, getResources().getString(R.string.PleaseWait), getResources().getString(R.string.SendingData), true);
		  break;
		  
		  case Menu_Delete:
			  m_ProcessThread = new Thread()
		  		{
		  			@Override
					public void run()
		  			{		   	  				
		  				 // Removes the file rows linked to this outbox ID before the outbox row
		  				 // itself, both by the same ID.
		  				 AppConfiguration.DB.deleteFilesRowByOutboxID(m_CurrOutboxItem.getID());
		  				 AppConfiguration.DB.deleteOutboxRow(m_CurrOutboxItem.getID());
		  						  				 
		  				 m_Handler.post(m_UpdateUIAndRefresh);	  				
		  			}
		  		}; 
		  		m_ProcessThread.start();
		  		      	  		 
		  		m_ProgressDialog = ProgressDialog.show(this, getResources().getString(R.string.PleaseWait),getResources().getString(R.string.LoadingData), true);
		  
		  break;
		  
		}
	  
		return true;
	}
	
	// ExpandableList Adapter ==========================================================================================
	public class MyExpandableListAdapter extends BaseExpandableListAdapter 
	{		
	  /**
	   * Group names, kept in sorted order. groups and children are parallel lists: children.get(i)
	   * holds the entries whose name is groups.get(i).
	   */
	  private ArrayList<String> groups ;
	  private ArrayList<ArrayList<OutboxItem>> children ;
	
	  public MyExpandableListAdapter(ArrayList<OutboxItem> outboxArray) 
	  {
	      groups = new ArrayList<String>();
	      children = new ArrayList<ArrayList<OutboxItem>>();
	      
	      for(int i = 0; i < outboxArray.size(); i++)
	      {
	    	  OutboxItem item = outboxArray.get(i);	    	  
	    	  String name = item.getName();
	    	  
	    	  // contains is case-sensitive, so "Alpha" and "alpha" become separate groups, even
	    	  // though sorting ignores case.
	    	  if(groups.contains(name) == false)
	    	  {
	    		  // find the sorted insert position for the new group
	    		  int j = 0;
	    		  // Moves past every group that sorts at or before the new name, ignoring case.
	    		  // For example, with groups [Beta, delta], the name Charlie passes Beta (positive
	    		  // result) and stops at delta (negative), so j=1. With an equal name j moves past
	    		  // it, so the new group goes after it.
	    		  while(j < groups.size())
	    		  { 
	    			int result = name.compareToIgnoreCase(groups.get(j));  			
	    			if(result >= 0) j++;
	    			else break;
	    		  }	    		 
	    		  
	    		  // Inserting at j keeps groups sorted; adding at the end covers the case where
	    		  // the name sorts after all of them.
	    		  if(j < groups.size()) groups.add(j, name);
	    		  else groups.add(name);	
	    		  
	    		  int index = groups.indexOf(name);
	    		  
	    		  // Adds the new child list at the same index as its group, so entries already
	    		  // filed under later groups keep lining up with their names.
	    		  if(children.size() == index)
	    		  {
	    			 children.add(new ArrayList<OutboxItem>());	    			  
	    		  }
	    		  else
	    		  {
	    			 children.add(index, new ArrayList<OutboxItem>());	    			  
	    		  }
	    		  
	    		  children.get(index).add(item);
	    	  }
	    	  else
	    	  {	    		  
	    		  // The name is already a group, so the entry is appended to that group's list in
	    		  // the order of the input.
	    		  int index = groups.indexOf(name);
	    		  if(children.size() == index)
	    		  {
	    			 children.add(new ArrayList<OutboxItem>());	    			  
	    		  }	    		 
	    		  children.get(index).add(item);	    		  
	    	  }	    	
	      }
	  }
	
	  // This Function used to inflate parent rows view
	  @Override
	  public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) 
	  {
	    final String parentName = (String) getGroup(groupPosition);
	    
	    LayoutInflater inflater = (LayoutInflater) SentFormsListActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    // Inflates a new row on every call, without reusing convertView, choosing the
	    // right-to-left layout when the app is set to RTL.
	    convertView = inflater.inflate(AppConfiguration.isRTL() ? R.layout.tasks_group_by_customer_row_rtl : R.layout.tasks_group_by_customer_row_ltr, null);
	   
	    TextView name = (TextView) convertView.findViewById(R.id.customerName);	
	    name.setText(parentName);
	    name.setTextColor(Utils.resolveColorAttr(SentFormsListActivity.this,android.R.attr.colorPrimary));
	    
	    // The number in brackets is how many entries are in this group, for example "(3)".
	    int countTasks = (int) children.get(groupPosition).size();
	    TextView count = (TextView) convertView.findViewById(R.id.customerTasksCount);
	    count.setText("(" + countTasks + ")");
	    count.setTextColor(SentFormsListActivity.this.getResources().getColor(R.color.DeepSkyBlue));   
	
	    return convertView;
	  }
	
	  // This Function used to inflate child rows view
	  @Override
	  public View getChildView(int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) 
	  {
	    // Reuses a recycled row when one is given and inflates one only when none is.
	    if( convertView == null ) 
	    {
	      LayoutInflater inflater = (LayoutInflater) SentFormsListActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	      
	      if(AppConfiguration.isRTL() == false)
	    	  convertView = inflater.inflate(R.layout.double_list_row_with_image_ltr,null);  
	      else
	    	  convertView = inflater.inflate(R.layout.double_list_row_with_image_rtl,null);   
	      
	    }
	  
	    final OutboxItem child = (OutboxItem) getChild(groupPosition,childPosition);	 
	   
	    if ( child != null ) 
	    {
	      TextView textViewDate = (TextView) convertView.findViewById(R.id.toptext);
	      TextView textViewCustomer = (TextView) convertView.findViewById(R.id.bottomtext);
	      ImageView imageViewStatus = (ImageView) convertView.findViewById(R.id.icon);
	
	      if( textViewDate != null )
	      {
	    	  // Shows the modification date when there is one and falls back to the creation date.
	    	  if(child.getModificationDate() != null) textViewDate.setText(child.getModificationDate());
	    	  else textViewDate.setText(child.getCreationDate());
	      }
	      
	      if( textViewCustomer != null ) textViewCustomer.setText(child.getCustomer());
	      	      
	      if( imageViewStatus != null ) imageViewStatus.setImageResource(R.drawable.form_48);	 
	    }
	    return convertView;
	  }
	
	  // This Function used to get the child row / Object
	  @Override
	  public Object getChild(int groupPosition, int childPosition) {
	      return children.get(groupPosition).get(childPosition);
	  }
	
	  // This function used to get the child row id
	  @Override
	  public long getChildId(int groupPosition, int childPosition){
	      // Ids are positions within the group, so they follow the current adapter's lists.
	      return childPosition;
	  }
	
	  // This function used to get the number of child per parent row
	  @Override
	  public int getChildrenCount(int groupPosition) {
	      return children.get(groupPosition).size();
	  }
	
	  // This function used to get the parent item Object
	  @Override
	  public Object getGroup(int groupPosition) {
	      return groups.get(groupPosition);
	  }
	
	  // This function used to return the count of parent items(Arraylist count)
	  @Override
	  public int getGroupCount() {
	      return groups.size();
	  }
	
	  // This function used to get the parent item row id
	  @Override
	  public long getGroupId(int groupPosition) {
	      return groupPosition;
	  }
	
	  @Override
	  public boolean hasStableIds() {
	      return true;
	  }
	
	  @Override
	  public boolean isChildSelectable(int groupPosition, int childPosition) {
	      // Child rows must be selectable for tap and long press to reach the context menu.
	      return true;
	  }	
	}	
}
