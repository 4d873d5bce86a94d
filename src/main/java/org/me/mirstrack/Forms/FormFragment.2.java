package org.me.mirstrack.Forms;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import org.me.mirstrack.AppConfiguration;
import org.me.mirstrack.BarcodeDetectionActivity;
import org.me.mirstrack.ImageSwitcherActivity;
import org.me.mirstrack.LinkedSelectionBoxes.LinkedSelectionBoxesActivity;
import org.me.mirstrack.LinkedSelectionBoxes.LinkedSelectionBoxesV2Activity;
import org.me.mirstrack.Map.OCMapActivity;
import org.me.mirstrack.Objects.WebServiceResponse;
import org.me.mirstrack.R;
import org.me.mirstrack.Signature.FingerPaint;
import org.me.mirstrack.Signature.FingerPaintLowMemory;
import org.me.mirstrack.SimpleListActivity;
import org.me.mirstrack.Utils;

/**
 * List of form fields to fill in. A click opens the editor activity for that field's type, and the
 * updateUI methods apply the outcome of background work to the field stored in
 * AppConfiguration.CurrentFormFieldToSend.
 */
public class FormFragment extends ListFragment {

private ArrayAdapter<FormFieldToSend> m_Adapter;
private ProgressDialog m_ProgressDialog;
private boolean m_Response;
private Context m_Context;
private int m_CurrentFormFieldPosition;
private FormFieldToSend m_CurrentFormFieldToSend;
private WebServiceResponse m_WebServiceResponse;

private void showErrorAlertDialog() {
	AlertDialog myAlertDialog = new AlertDialog.Builder(m_Context).create();
	myAlertDialog.setTitle(getString(R.string.ErrorOccured));
	
	if (Utils.isXLargeScreen()) {
		myAlertDialog.setIcon(R.drawable.info_32);
	}
	else {
		myAlertDialog.setIcon(R.drawable.info);
	}
	
	myAlertDialog.setButton(getString(R.string.OK), new DialogInterface.OnClickListener() {
	public void onClick(DialogInterface dialog, int which) { 
		return;
	} });

	myAlertDialog.show();
}

private void showWebServiceResponseAlertDialog() {
	AlertDialog myAlertDialog = new AlertDialog.Builder(m_Context).create();
	myAlertDialog.setTitle(getString(R.string.Attention));
	myAlertDialog.setMessage(m_WebServiceResponse.getMessageText());
	
	// getMessageIcon must not return null here. Any value other than "Critical" or "Warning" gets
	// the info icon.
	if (m_WebServiceResponse.getMessageIcon().equals("Critical")) {
		if (Utils.isXLargeScreen()) {
			myAlertDialog.setIcon(R.drawable.close_32);
		}
		else {
			myAlertDialog.setIcon(R.drawable.close_64);
		}
	}
	else if (m_WebServiceResponse.getMessageIcon().equals("Warning")) {
		if (Utils.isXLargeScreen()) {
			myAlertDialog.setIcon(R.drawable.warnings_32);
		}
		else {
			myAlertDialog.setIcon(R.drawable.warnings_64);
		}
	}
	else {
		if (Utils.isXLargeScreen()) {
			myAlertDialog.setIcon(R.drawable.info_32);
		}
		else {
			myAlertDialog.setIcon(R.drawable.info);
		}
	}
	
	myAlertDialog.setButton(m_WebServiceResponse.getMessageButtonText(), new DialogInterface.OnClickListener() {
	public void onClick(DialogInterface dialog, int which) { 
		// A returned value wins over a returned item list.
		if (m_WebServiceResponse.getValue() != null) {
			AppConfiguration.CurrentFormFieldToSend.setValue(m_WebServiceResponse.getShortText());
			AppConfiguration.CurrentFormFieldToSend.setAdditionalInfoGuid(m_WebServiceResponse.getLongText());
			AppConfiguration.CurrentFormFieldToSend.setValueBehind(m_WebServiceResponse.getValue());

			// The action is checked for null because it is optional even when a value comes back.
			if ((m_WebServiceResponse.getAction() != null) && (m_WebServiceResponse.getAction().equals("SendEntry"))) {
				((FormActivity) FormFragment.this.getActivity()).sendEntry();
			}
		}
		else if (m_WebServiceResponse.getItems() != null) {
			Intent intent;
			intent = new Intent(getActivity(), SimpleListActivity.class);
			intent.putExtra("ObjectType", "FormWebServiceResponse");
			intent.putExtra("Items", m_WebServiceResponse.getItems());
			intent.putExtra("Title", AppConfiguration.CurrentFormFieldToSend.getLabel());
			startActivity(intent);
		 }
									
		// The list is refreshed after any button tap, whether or not anything changed.
		m_Adapter.notifyDataSetChanged();
	  } });

	myAlertDialog.show();
}
	
private void showGPSLocationAlertDialog() {
	AlertDialog myAlertDialog = new AlertDialog.Builder(m_Context).create();
	myAlertDialog.setTitle(getString(R.string.NoGPSLocation));
	
	if (Utils.isXLargeScreen()) {
		myAlertDialog.setIcon(R.drawable.info_32);
	}
	else {
		myAlertDialog.setIcon(R.drawable.info);
	}
	
	myAlertDialog.setButton(getString(R.string.OK), new DialogInterface.OnClickListener() {
	public void onClick(DialogInterface dialog, int which) { 
		return; 
	} });
	
	myAlertDialog.show();
}

private void showFileSelectionError(String Error) {
	AlertDialog myAlertDialog = new AlertDialog.Builder(m_Context).create();
	myAlertDialog.setTitle(Error);
	
	if (Utils.isXLargeScreen()) {
		myAlertDialog.setIcon(R.drawable.info_32);
	}
	else {
		myAlertDialog.setIcon(R.drawable.info);
	}
	
	myAlertDialog.setButton(getString(R.string.OK), new DialogInterface.OnClickListener() {
	public void onClick(DialogInterface dialog, int which) { 
		return; 
	} });
	
	myAlertDialog.show();
}

private void showLocationNeedsToBeEnabledAlertDialog() {
	AlertDialog myAlertDialog = new AlertDialog.Builder(m_Context).create();
	myAlertDialog.setTitle(getString(R.string.Attention));
	myAlertDialog.setMessage(getString(R.string.OfficeTrackNeedsLocation));
	
	if (Utils.isXLargeScreen()) {
		myAlertDialog.setIcon(R.drawable.help_32);
	}
	else {
		myAlertDialog.setIcon(R.drawable.help);
	}
	
	myAlertDialog.setButton(getString(R.string.Yes), new DialogInterface.OnClickListener() {
	public void onClick(DialogInterface dialog, int which) { 
		// Yes opens the system location settings. No just closes the dialog.
		startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
	} });
	myAlertDialog.setButton2(getString(R.string.No), new DialogInterface.OnClickListener() {
	public void onClick(DialogInterface dialog, int which) { 
		return; 
	} });
	
	myAlertDialog.show();
}

/**
 * This shows the same location-settings prompt as showLocationNeedsToBeEnabledAlertDialog.
 */
private void showClearPromptAlertDialog() {
	AlertDialog myAlertDialog = new AlertDialog.Builder(m_Context).create();
	myAlertDialog.setTitle(getString(R.string.Attention));
	myAlertDialog.setMessage(getString(R.string.OfficeTrackNeedsLocation));
	
	if (Utils.isXLargeScreen()) {
		myAlertDialog.setIcon(R.drawable.help_32);
	}
	else {
		myAlertDialog.setIcon(R.drawable.help);
	}
	
	myAlertDialog.setButton(getString(R.string.Yes), new DialogInterface.OnClickListener() {
	public void onClick(DialogInterface dialog, int which) { 
		startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
	} });
	myAlertDialog.setButton2(getString(R.string.No), new DialogInterface.OnClickListener() {
	public void onClick(DialogInterface dialog, int which) { 
		return; 
	} });
	
	myAlertDialog.show();
}

	public void onListItemClick(ListView parent, View v, int position, long id) {
		super.onListItemClick(parent, v, position, id);
		
		Intent intent;
		
		m_CurrentFormFieldToSend = m_Adapter.getItem(position);
		// This is shared state. The dialogs and updateUI methods in this class write their results
		// to whichever field was clicked last.
		AppConfiguration.CurrentFormFieldToSend = m_CurrentFormFieldToSend;
		m_CurrentFormFieldPosition = position;
		
		// Cases are the ordinals of FormField.eType
		switch (m_CurrentFormFieldToSend.getType().ordinal()) {
			// The ordinals tie this switch to the declaration order of FormField.eType, so
			// inserting or reordering constants changes which screen a click opens. One of these
			// two types is eType.Table, which is checked below.
			case 12:
			case 14:
				// Read-only tables return before the shared table state below is replaced.
				if (m_CurrentFormFieldToSend.IsReadOnly()) {
					return;
				}
				
				if ((m_CurrentFormFieldToSend.getSubType() != null) && (m_CurrentFormFieldToSend.getSubType() == FormField.eSubType.Table_DataCollection)) {
					AppConfiguration.CurrentFormFieldToSend = m_CurrentFormFieldToSend;
					AppConfiguration.CurrentTableRecords = m_CurrentFormFieldToSend.getTableRecords();
					// The field's max length is reused as the row limit here and as the picture
					// limit in the image case.
					AppConfiguration.CurrentTableMaxRowsRecords = m_CurrentFormFieldToSend.getMaxLength();
					
					intent = new Intent(getActivity(), FormTableDataCollectionActivity.class);
					intent.putExtra("TableName", m_CurrentFormFieldToSend.getLabel());
					intent.putExtra("TableGuid", m_CurrentFormFieldToSend.getGuid());
				}
				else {
					AppConfiguration.CurrentFormFieldToSend = m_CurrentFormFieldToSend;
					AppConfiguration.CurrentTableRecords = m_CurrentFormFieldToSend.getTableRecords();
					AppConfiguration.CurrentTableMaxRowsRecords = m_CurrentFormFieldToSend.getMaxLength();
					
					// For a plain Table the titles are cleared so titles left over from an earlier
					// static table are not reused.
					if (m_CurrentFormFieldToSend.getType() == FormField.eType.Table) {
						AppConfiguration.StaticTableRecordsTitles = null;
					}
					else {
						String[] tmpTitle;
						tmpTitle = m_CurrentFormFieldToSend.getStaticTableRecordsTitles();
						// Index 0 stays empty and the titles shift up by one. For example, 3
						// titles give a 4-element array with the titles at 1 to 3.
						AppConfiguration.StaticTableRecordsTitles = new String[tmpTitle.length + 1];
						AppConfiguration.StaticTableRecordsTitles[0] = "";
						
						for (int i = 0; i < tmpTitle.length; i++) {
							AppConfiguration.StaticTableRecordsTitles[i + 1] = tmpTitle[i];
						}
					}
					
					AppConfiguration.StaticTableRecordsFilled = (m_CurrentFormFieldToSend.getType() != FormField.eType.Table) ? m_CurrentFormFieldToSend.getStaticTableRecordsFilled() : null;

					intent = new Intent(getActivity(), FormTableRowListActivity.class);
					intent.putExtra("TableName", m_CurrentFormFieldToSend.getLabel());
					intent.putExtra("TableGuid", m_CurrentFormFieldToSend.getGuid());
				}
				
				// Request code 1000 is shared by the table, linked-box and image editors. The
				// signature uses 2, the barcode uses 3 and the web service list uses 5.
				startActivityForResult(intent, 1000);
				return;
			case 17:
				AppConfiguration.CurrentFormFieldToSend = m_CurrentFormFieldToSend;
				
				intent = new Intent(getActivity(), LinkedSelectionBoxesActivity.class);
				startActivityForResult(intent, 1000);
				return;
			case 19:
				AppConfiguration.CurrentFormFieldToSend = m_CurrentFormFieldToSend;
				
				intent = new Intent(getActivity(), LinkedSelectionBoxesV2Activity.class);
				startActivityForResult(intent, 1000);
				return;
			// The form is marked dirty before launching, even if the user then backs out.
			case 11:
				((FormActivity) FormFragment.this.getActivity()).setIsDirtyToTrue();
				
				intent = new Intent(m_Context, ImageSwitcherActivity.class);
				intent.putExtra("ImageType", "Form");
				// Deleting pictures is offered only when flag 256 is not set on the field.
				intent.putExtra("CanDelete", (m_CurrentFormFieldToSend.CheckFlags(256) == false));
				intent.putExtra("NumOfMaxPictures", m_CurrentFormFieldToSend.getMaxLength());
				startActivityForResult(intent, 1000);
				return;
			case 10:
				((FormActivity) FormFragment.this.getActivity()).setIsDirtyToTrue();
				
				// Low-memory devices get the lighter signature activity.
				if (Utils.isLowMemoryDevice()) {
					intent = new Intent(getActivity(), FingerPaintLowMemory.class);
				}
				else {
					intent = new Intent(getActivity(), FingerPaint.class);
				}
				
				if (m_CurrentFormFieldToSend.getHint() != null) {
					// Tokens in the hint are resolved against the form first, then again against
					// the selected task for task entries.
					String tmpHint = AppConfiguration.CurrentFormToSend.getValueAccordingToToken(m_CurrentFormFieldToSend.getHint()); 
					
					if ((((FormActivity) FormFragment.this.getActivity()).m_IsTaskEntry) && (AppConfiguration.SelectedTask != null)) {
						intent.putExtra("SignatureHint", AppConfiguration.SelectedTask.getStringAccordingToToken(tmpHint));
					}
					else {
						intent.putExtra("SignatureHint", tmpHint);
					}
				}
				
				intent.putExtra("SignatureType", "Form");
				startActivityForResult(intent, 2);
				return;
			case 21:
				intent = new Intent(m_Context, BarcodeDetectionActivity.class);
				
				// A validation expression is passed only for task entries, and only when it is
				// non-empty.
				if (((FormActivity) getActivity()).m_IsTaskEntry) {
					if ((m_CurrentFormFieldToSend.getValidationExpression() != null) && (m_CurrentFormFieldToSend.getValidationExpression().length() > 0)) {
						intent.putExtra("ValidationExpression", m_CurrentFormFieldToSend.getValidationExpression());
					}
				}

				startActivityForResult(intent, 3);
				return;
		}
	}
	
private void updateUI() {
	// This requires m_ProgressDialog to have been shown before the background work started.
	m_ProgressDialog.dismiss();
	
	if (m_Response != true) {
		showErrorAlertDialog();
		m_Adapter.notifyDataSetChanged();
	}
	else {
		// On success the sequential number is written into the last clicked field.
		AppConfiguration.CurrentFormFieldToSend.setValue(AppConfiguration.SequentialNumber);
		m_Adapter.notifyDataSetChanged();
	}
}

private void updateUIAfterCurrentLocation() {
	m_ProgressDialog.dismiss();
	
	if (m_Response != true) {
		showLocationAlertDialog();
	}
	else {
		Intent intent = new Intent(m_Context, OCMapActivity.class);
		intent.putExtra("LayerType", "Self");
		startActivity(intent);
	}
}


private void updateUIAfterWebServiceCall() {
	m_ProgressDialog.dismiss();
	
	// A null response is treated as a failed call.
	if (m_WebServiceResponse == null) {
		showErrorAlertDialog();
	}
	else {
		// A message takes precedence. The value or item list is then applied only when the user
		// taps the dialog's button.
		if (m_WebServiceResponse.needToDisplayMessage()) {
			showWebServiceResponseAlertDialog();
		}
		else if (m_WebServiceResponse.getValue() != null) {
			AppConfiguration.CurrentFormFieldToSend.setValue(m_WebServiceResponse.getShortText());
			AppConfiguration.CurrentFormFieldToSend.setAdditionalInfoGuid(m_WebServiceResponse.getLongText());
			AppConfiguration.CurrentFormFieldToSend.setValueBehind(m_WebServiceResponse.getValue());
			
			String tmpWebServiceAction;
			
			tmpWebServiceAction = m_WebServiceResponse.getAction();
			
			if (tmpWebServiceAction != null) {
				if (tmpWebServiceAction.equals("SendEntry")) {
					((FormActivity) FormFragment.this.getActivity()).sendEntry();
				}
				else if (tmpWebServiceAction.startsWith("AutoActivateID:")) {		
					// This keeps everything after the first colon, so "AutoActivateID:7" gives
					// "7". That whole remainder must equal a field id exactly.
					String IDsToBeActivated = tmpWebServiceAction.substring(tmpWebServiceAction.indexOf(":") + 1);
					
					// This assumes AppConfiguration.CurrentArrayAdapter holds a FormFieldsAdapter,
					// otherwise the cast throws.
					for (FormFieldToSend fieldToSend : ((FormFieldsAdapter) AppConfiguration.CurrentArrayAdapter).getItems()) {
						if (IDsToBeActivated.equals(fieldToSend.getId())) {
							fieldToSend.setValue("");
						}
					}
				}
			}

		}
		else if (m_WebServiceResponse.getItems() != null) {
			Intent intent;
			intent = new Intent(getActivity(), SimpleListActivity.class);
			intent.putExtra("ObjectType", "FormWebServiceResponse");
			intent.putExtra("Items", m_WebServiceResponse.getItems());
			intent.putExtra("Title", AppConfiguration.CurrentFormFieldToSend.getLabel());
			startActivityForResult(intent, 5);
		}
	}
	
	// This refresh runs on every path, including the error path.
	m_Adapter.notifyDataSetChanged();
}
	
}
