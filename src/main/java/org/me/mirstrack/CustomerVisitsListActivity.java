/*
 * Lists customer visits and, when one is tapped, offers to request that visit's detailed report
 * from the server and then download it as a PDF named after the task number. onCreate fills the
 * list from ObjectsParser and asks for permission to write external storage; if it is denied, the
 * screen closes. A tap clears AppConfiguration.DownloadGuid, remembers the visit and shows a
 * Yes/No dialog. Yes sends the request on a background thread under a progress dialog. The thread
 * then posts to m_Handler, and downloadFile either reports a connection failure or passes
 * AppConfiguration.DownloadGuid to WSProxy.downloadFile.
 */
package org.me.mirstrack;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import org.me.mirstrack.NetworkConnection.ServerUpdater;
import org.me.mirstrack.NetworkConnection.WSProxy;
import org.me.mirstrack.Objects.CustomerVisit;
import org.me.mirstrack.Objects.ObjectsParser;

public class CustomerVisitsListActivity extends AppCompatBaseActivity implements  ActivityCompat.OnRequestPermissionsResultCallback{
		
	private ListView 											_listView;
	private ArrayAdapter<CustomerVisit> 	m_ListAdapter;
	private ProgressDialog								m_ProgressDialog;
	private CustomerVisit                 m_SelectedCustomerVisit;
	/**
	 * Set by the background send thread and read by downloadFile on the main thread after the
	 * Handler post; true only when SendReport returned true.
	 */
	private boolean                       m_IsSuccessfullySent;
	
	/**
	 * Created during construction on the main thread, so runnables posted from the worker thread
	 * run where dialogs may be touched.
	 */
	final Handler m_Handler = new Handler();

	final Runnable m_UpdateUIAfterPrepareFileForDownload = new Runnable(){
		public void run(){downloadFile();}
	};

	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	  super.onCreate(savedInstanceState);
	  
	  setContentView(R.layout.list_forms_main);

	  _listView = (ListView) this.findViewById(android.R.id.list);
	 
		_listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {		    
				// Reset before each new request; downloadFile later passes whatever value it holds
				// at that moment to WSProxy.downloadFile.
				AppConfiguration.DownloadGuid = "";
			  m_SelectedCustomerVisit = m_ListAdapter.getItem(position);			    							
			  showDownloadAlertDialog();				
			}
	  });
	  
	  setTitle(R.string.CustomerVisits);
	  
	  populateAdapter();
      
	  if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
	            != PackageManager.PERMISSION_GRANTED) {
	        // Request code 4 must match the case handled in onRequestPermissionsResult, or the
	        // denial check never runs.
	        ActivityCompat.requestPermissions(this,
	                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
	                4);}
	}

	private void populateAdapter() {		
		
		// getView below inflates its own row layout, so the resource passed here does not decide
		// what the rows display.
		m_ListAdapter = new CustomerVisitsAdapter(this, R.layout.double_list_row_ltr, ObjectsParser.getCustomerVisits());
    _listView.setAdapter(m_ListAdapter);   
    
	}

	private void showConnectionFailedDialog() {		
    
    AlertDialog alertDialog = new AlertDialog.Builder(this).create();  
    
    alertDialog.setTitle(getString(R.string.ConnectionFailed));    
    
    if (Utils.isXLargeScreen()) 
    	alertDialog.setIcon(R.drawable.close_32);
    else
    	alertDialog.setIcon(R.drawable.close_64);
    
    // The OK button does nothing beyond closing the dialog.
    alertDialog.setButton(getString(R.string.OK), new DialogInterface.OnClickListener() {  
        public void onClick(DialogInterface dialog, int which) {                 	
        	
        } 
    }); 
    
    alertDialog.show();  
  }
	
	private void showDownloadAlertDialog() {		
    
    AlertDialog alertDialog = new AlertDialog.Builder(this).create();  

    alertDialog.setTitle(getString(R.string.Attention));    
    alertDialog.setMessage(getString(R.string.DoYouWantToDownloadTaskDetailedEntryReport));
    
    if (Utils.isXLargeScreen()) 
    	alertDialog.setIcon(R.drawable.help_32);
    else
    	alertDialog.setIcon(R.drawable.help);
    
    alertDialog.setButton(getString(R.string.Yes), new DialogInterface.OnClickListener() {  
        public void onClick(DialogInterface dialog, int which) {  
        	
    			new Thread() { 
        	public void run() { 
        		// The visit GUID is wrapped in a TaskGuid XML element, and the boolean result is
        		// kept for downloadFile to read.
        		m_IsSuccessfullySent = ServerUpdater.SendReport(ServerUpdater.eEntryType.RequestTaskDetailedEntryReport,
  					                                          "<TaskGuid>" + m_SelectedCustomerVisit.getGUID() + "</TaskGuid>",
  					                                          0, false, true, true);					
					
				    // Posting instead of calling downloadFile directly keeps dialog and download
				    // calls on the main thread.
				    m_Handler.post(m_UpdateUIAfterPrepareFileForDownload);

          } }.start();
		    	
		      // The worker's result arrives through the main-thread Handler, so this assignment
		      // completes before downloadFile runs and dismisses the dialog.
		      m_ProgressDialog = ProgressDialog.show(CustomerVisitsListActivity.this, getResources().getString(R.string.PleaseWait), getResources().getString(R.string.LoadingData), true);

        } 
    });
    
    alertDialog.setButton2(getString(R.string.No), new DialogInterface.OnClickListener() {  
        public void onClick(DialogInterface dialog, int which) {}  
    });  
    alertDialog.show();  
  }
	
	private void downloadFile() {
  	
  	m_ProgressDialog.dismiss();
  	
  	if (!m_IsSuccessfullySent) {  		
  	  showConnectionFailedDialog();
  	} 
  	else {
    	// The file name comes from the task number; for example, task number 1234 gives
    	// "1234.pdf".
    	WSProxy.downloadFile(AppConfiguration.DownloadGuid, String.format("%s.pdf", m_SelectedCustomerVisit.getTaskNum()), null);	 	  	
  	}
  			
  }

	
	private class CustomerVisitsAdapter extends ArrayAdapter<CustomerVisit> {
	
	  /**
	   * This is the same list given to super, so the overridden count and item lookups match what
	   * ArrayAdapter holds.
	   */
	  private ArrayList<CustomerVisit> items;
	
	  public int getCount() {
	    return this.items.size();
	  }
	
	
	  public CustomerVisit getItem(int i) {
	    return this.items.get(i);
	  }
	
	  public CustomerVisitsAdapter (Context context, int textViewResourceId, ArrayList<CustomerVisit> items) {    	
	    super(context, textViewResourceId, items);
	    
	    this.items = items;	         
	  }
	
	
	  @Override
	  public View getView(int position, View convertView, ViewGroup parent) {    	
	    View v = convertView;
	
	    // A recycled row view is reused as it is; a new row is inflated only when none is
	    // supplied.
	    if (v == null) {
	    	LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    	v = vi.inflate(R.layout.customer_visit_list_row_ltr, null);
	    	
	      }
	
	    CustomerVisit o = items.get(position);
	
	    // A null item returns the row unchanged, so a recycled view keeps the previous visit's
	    // text.
	    if (o != null) {
	      TextView tt = (TextView) v.findViewById(R.id.text1);
	      TextView bt = (TextView) v.findViewById(R.id.text2);
	      TextView st = (TextView) v.findViewById(R.id.text3);
	      TextView dt = (TextView) v.findViewById(R.id.text4);
	      TextView lt = (TextView) v.findViewById(R.id.text5);
	      TextView at = (TextView) v.findViewById(R.id.text6);
	      
	      if (tt != null)      	
	        tt.setText(o.getStartDateShort());
	      
	      if (bt != null)            	
	      	bt.setText(o.getTaskNum());
	      
	      // Recycled rows may have had these sections hidden, so show them again when there is text
	      if (st != null) 
	      	if (o.getResourceName().length() == 0)
	      		v.findViewById(R.id.layout3).setVisibility(View.GONE);            	      	    
	        else {
	          v.findViewById(R.id.layout3).setVisibility(View.VISIBLE);
	          st.setText(o.getResourceName());
	        }

	      if (dt != null) 
	      	if (o.getDescription().length() == 0)
	      		v.findViewById(R.id.layout4).setVisibility(View.GONE);            	      	    
	        else {
	          v.findViewById(R.id.layout4).setVisibility(View.VISIBLE);
	          dt.setText(o.getDescription());
	        }
	      
	      if (lt != null)
	      	lt.setText(o.getTaskStatus());
	      
	      if (at != null)
	      	if (o.getTaskType().length() == 0)
	      		v.findViewById(R.id.layout6).setVisibility(View.GONE);            	      	    
	        else {
	          v.findViewById(R.id.layout6).setVisibility(View.VISIBLE);
	          at.setText(o.getTaskType());
	        }
	      
	    }
	
	    return v;
	  }
	  
	}

	@Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {  		
 		// Any activity started from here that returns RESULT_OK closes this list too, whatever the
 		// request code.
 		if (resultCode == RESULT_OK) {
 			finish();
 		}
  }

	@Override
	public void onRequestPermissionsResult(int requestCode,
	                                       String permissions[], int[] grantResults) {
	    switch (requestCode) {
	        // A cancelled request gives empty arrays and leaves the activity open; only an
	        // explicit denial of the first permission finishes it.
	        case 4: {
	            // If request is cancelled, the result arrays are empty.
	            if (grantResults.length>0 && grantResults[0] != PackageManager.PERMISSION_GRANTED) {
	                finish();
	            }
	            return;
	        }	        
	    }
	}
		
}
