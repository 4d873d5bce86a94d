package org.me.mirstrack.Forms;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.media.ToneGenerator;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ListFragment;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.UUID;

import org.me.mirstrack.AppConfiguration;
import org.me.mirstrack.Database.DatabaseManager;
import org.me.mirstrack.R;
import org.me.mirstrack.SimpleListActivity;
import org.me.mirstrack.TripleListActivity;
import org.me.mirstrack.Utils;

public class FormFragment extends ListFragment {
    public final Handler m_Handler;
    private ProgressDialog m_ProgressDialog;
    private ArrayAdapter<FormFieldToSend> m_Adapter;
    private Thread m_ProcessThread;
    private String m_FileSelectionErrorString;
    private String m_AutoActivateFieldID;
    private boolean m_IsConditionalForm;
    private boolean m_UseMimeTypes;
    private FormFieldToSend m_CurrentFormFieldToSend;
    private ToneGenerator m_tg;
    private Toast m_customtoast;
    SimpleDateFormat dateFormat;
    final Runnable m_UpdateUIAfterReadFile;

    public class FormFieldsAdapter extends ArrayAdapter<FormFieldToSend> {

        private ArrayList<FormFieldToSend> items;
        private LayoutInflater m_Inflater;

        public FormFieldsAdapter(Context context, ArrayList<FormFieldToSend> items) {
            super(context, 0);
            // Writes the enclosing fragment's field, so every new adapter replaces the
            // auto-activate id.
            m_AutoActivateFieldID = AppConfiguration.CurrentFormToSend.getAutoActivateFieldId();
            m_Inflater = (LayoutInflater)context.getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);

            // Prepares each field's calendar, value, visibility and read-only state before the
            // list is kept. items is assigned only after this loop.
            for (FormFieldToSend curr: items) {
                if (curr.getType() == FormField.eType.DateTime) {
                    // An empty or missing value is seeded from the field's initial date, or from
                    // now, and then shifted by the optional offset.
                    if (curr.getValue() == null || curr.getValue().length() == 0) {
                        Calendar tempCal;
                        if (curr.getInitialValueDate() != null)
                            tempCal = curr.getInitialValueDate();
                        else
                            tempCal = Calendar.getInstance();
                        if (curr.getInitialValueDateOffset() != null)
                           tempCal = Utils.addCalendar(tempCal,curr.getInitialValueDateOffset());
                        curr.setCurrCalendar(tempCal);
                    } else {
                        try {
                            Date dt = dateFormat.parse(curr.getValue());
                            Calendar tempCal = new GregorianCalendar();
                            tempCal.setTime(dt);
                            curr.setCurrCalendar(tempCal);
                        } catch (Exception e) {

                        }
                    }
                    // The value is always rewritten through dateFormat, so stored text matches the
                    // display format.
                    curr.setValue(dateFormat.format(curr.getCurrCalendar().getTime()));
                } else {
                    // The initial string applies only to a null value. An empty string is kept as
                    // it is.
                    if (curr.getInitialValueString() != null && curr.getValue() == null)  {
                        String newString = curr.getInitialValueString();
                        // Tokens are resolved against the selected task first and then the POI.
                        // Each pass runs only while both "[" and "]" are present.
                        if (newString != null && newString.contains("[") && newString.contains("]") && AppConfiguration.SelectedTask != null) {
                            newString = AppConfiguration.SelectedTask.getStringAccordingToToken(newString);
                        }
                        if (newString != null && newString.contains("[") && newString.contains("]") && AppConfiguration.CurrentFormToSend.getPoi() != null) {
                            newString = AppConfiguration.CurrentFormToSend.getPoi().getStringAccordingToToken(newString);
                        }
                        curr.setValue(newString);
                    }
                }
                if (curr.getVisibleExpression() != null && curr.getVisibleExpression().length() > 0) {
                    try {
                        // Set before evaluating, so the form counts as conditional even when the
                        // expression throws. A throw leaves visibility as it was.
                        m_IsConditionalForm = true;
                        if (Utils.isSatisfied(curr.getVisibleExpression(), AppConfiguration.CurrentFormToSend.getFields()))
                            curr.setIsVisible(true);
                        else
                            curr.setIsVisible(false);
                    } catch (Exception e) {
                    }
                } else
                    curr.setIsVisible(true);
                if (curr.getReadOnlyExpression() != null && curr.getReadOnlyExpression().length() > 0) {
                    try {
                        if (Utils.isSatisfied(curr.getReadOnlyExpression(), AppConfiguration.CurrentFormToSend.getFields()))
                            curr.setIsReadOnly(true);
                        else
                            curr.setIsReadOnly(false);
                    } catch (Exception e) {

                    }
                } else {
                    // Without an expression, flag 4 alone decides read-only. The same flag
                    // disables the date and time buttons in populateDate.
                    if (curr.CheckFlags(4))
                        curr.setIsReadOnly(true);
                    else
                        curr.setIsReadOnly(false);
                }
                if (m_AutoActivateFieldID != null && m_AutoActivateFieldID.equals(curr.getId()))
                    curr.setIsAutoActivate(true);
            }
            this.items = items;
        }

        @Override
        public int getViewTypeCount() {
            return items.size();
        }

        @Override
        public FormFieldToSend getItem(int position) {
            return items.get(position);
        }

        public ArrayList<FormFieldToSend> getItems() {
            return items;
        }

        @Override
        public int getCount() {
            return items.size();
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Request codes: 1 is a single scan checked against the input mask, 3 is a multi-barcode
        // result, 4 is file selection, and 2, 5 and 6 only refresh the list.
        switch (requestCode) {
            case 1:
                if ((resultCode == Activity.RESULT_OK) & (m_CurrentFormFieldToSend != null)) {
                    String scanResult = intent.getStringExtra("SCAN_RESULT");
                    if (m_CurrentFormFieldToSend.getInputMask() != null && m_CurrentFormFieldToSend.getInputMask().length() > 0) {
                        if (Utils.isStringMatchMaskedEditTextPattern(scanResult, m_CurrentFormFieldToSend.getInputMask())) {
                            m_CurrentFormFieldToSend.setValue(scanResult);
                            m_Adapter.notifyDataSetChanged();
                        } else {
                            showToast(getString(R.string.InvalidBarcode));
                        }
                    } else {
                        m_CurrentFormFieldToSend.setValue(scanResult);
                        m_Adapter.notifyDataSetChanged();
                    }
                }
                break;
            case 2:
            case 5:
            case 6:
                m_Adapter.notifyDataSetChanged();
                break;
            case 3:
                if (resultCode == Activity.RESULT_OK) {
                    if (intent != null) {
                        String barcodes = intent.getStringExtra("barcodes");
                        m_CurrentFormFieldToSend.setValue(barcodes);
                        m_Adapter.notifyDataSetChanged();
                    }
                }
                break;

            case 4: // File selection: checked against size limit and allowed types, then stored
                if (resultCode == Activity.RESULT_OK) {
                    final Uri uri = intent.getData();
                    m_ProcessThread  =  new Thread()  {
                        public void run()  {
                            try {
                                Pair<String, String> fileNameAndSize = Utils.getFileNameAndSize(uri);
                                // Cleared for each selection so afterReadFile does not show an
                                // error left over from an earlier file.
                                m_FileSelectionErrorString = "";
                                // Integer division truncates the byte count to whole megabytes
                                // before comparing, so "2500000" counts as 2 and passes a limit of
                                // 2. A null size skips the limit check.
                                if (fileNameAndSize.second != null && Integer.parseInt(fileNameAndSize.second)/1000000 > m_CurrentFormFieldToSend.getFileSizeLimit()) {
                                    m_FileSelectionErrorString = String.format(getString(R.string.YouCanNotSelectFileLargerThan),m_CurrentFormFieldToSend.getFileSizeLimit());
                                } else {
                                    boolean fileTypeOK = false;
                                    // Extension matching runs only when MIME types are not in use.
                                    // With MIME types on, no type check is made here.
                                    if (!m_UseMimeTypes) {
                                        for (String curr : m_CurrentFormFieldToSend.getFileType().split(",")) {
                                            // Entries containing "/" are skipped by this suffix
                                            // match.
                                            if (!curr.contains("/")) {
                                                // Case-insensitive suffix match: "pdf" accepts
                                                // "report.PDF". Entries are used exactly as split on
                                                // ",", with no trimming.
                                                if (fileNameAndSize.first.toLowerCase().endsWith(curr.toLowerCase())) {
                                                    fileTypeOK = true;
                                                }
                                            }
                                        }
                                    }
                                    if (!m_UseMimeTypes && !fileTypeOK)
                                        m_FileSelectionErrorString = getString(R.string.YouCanNotSelectThatFileType);
                                    else {
                                        InputStream in = AppConfiguration.ApplicationContext.getContentResolver().openInputStream(uri);
                                        byte[] fileToUpload = Utils.inputStreamToByteArray(in);
                                        ((FormActivity) getActivity()).setIsDirtyToTrue();
                                        String randomFileNameOnServer = UUID.randomUUID().toString();
                                        // Field GUID plus "_" plus a random UUID, so keys from
                                        // repeated selections for the same field never collide.
                                        String uniqueKey = String.format("%s_%s", m_CurrentFormFieldToSend.getGuid(), randomFileNameOnServer);
                                        // Each field keeps at most one stored file, so any earlier
                                        // row for this field's GUID is deleted before the new
                                        // insert.
                                        if (AppConfiguration.CurrentFormToSend.getFile(m_CurrentFormFieldToSend.getGuid()) != null) {
                                            long id = AppConfiguration.CurrentFormToSend.getFile(m_CurrentFormFieldToSend.getGuid()).getID();
                                            AppConfiguration.DB.deleteFilesRowByID(id);
                                        }
                                        long row = AppConfiguration.DB.insertFilesRow(AppConfiguration.CurrentOutboxID, uniqueKey, AppConfiguration.CurrentFormToSend != null ? AppConfiguration.CurrentFormToSend.getGuid() : "", fileToUpload,  null, DatabaseManager.eFileType.File, Utils.getCurrentEventTimeStamp(), fileNameAndSize.first);
                                        AppConfiguration.CurrentFormToSend.setFile(new FormPictureAndID(row, randomFileNameOnServer, fileNameAndSize.first), m_CurrentFormFieldToSend.getGuid());
                                        // The hidden value carries the server-side name. The
                                        // visible value shows the picked file's own name, or "" if
                                        // it has none.
                                        m_CurrentFormFieldToSend.setValueBehind(randomFileNameOnServer);
                                        m_CurrentFormFieldToSend.setValue(fileNameAndSize.first != null ? fileNameAndSize.first : "");
                                    }
                                }
                            } catch (FileNotFoundException e) {
                                e.printStackTrace();
                            } catch (IOException e) {
                                e.printStackTrace();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            // Posted on every path, including after a caught exception, so the
                            // progress dialog shown below is always dismissed by afterReadFile.
                            m_Handler.post(m_UpdateUIAfterReadFile);
                        }

                    };
                    m_ProcessThread.start();
                    m_ProgressDialog = ProgressDialog.show(getActivity(), getResources().getString(R.string.PleaseWait),
                            getResources().getString(R.string.LoadingData), true);
                }
                break;
            default:
                // Any other request code marks the form dirty only when the result carries
                // IsDirty=true.
                if (intent != null && intent.getBooleanExtra("IsDirty", false)) {
                    ((FormActivity) getActivity()).setIsDirtyToTrue();
                }
                break;
        }

    }

    private void showToast(String str) {
        View view =  getLayoutInflater().inflate(R.layout.toast_red, null);
        // A tone plays only when a generator has been set.
        if (m_tg != null)
            m_tg.startTone(28);
        TextView tv = (TextView)view.findViewById(R.id.textView);
        tv.setText(str);
        m_customtoast.setView(view);
        m_customtoast.show();
    }

    private void afterReadFile() {
        m_ProgressDialog.dismiss();
        // An empty error string means the file was stored, so the list is refreshed instead.
        if (m_FileSelectionErrorString != null && m_FileSelectionErrorString.length() > 0) {
            showFileSelectionError(m_FileSelectionErrorString);
        } else {
            m_Adapter.notifyDataSetChanged();
        }
    }

    private void populateDate(View rowView, FormFieldToSend formField) {

        if (formField.getSubType() == FormField.eSubType.Calendar_DateTime || formField.getSubType() == FormField.eSubType.Calendar_Date) {
            Button buttonDate = (Button)rowView.findViewById(R.id.ButtonDate);
            // Set the width of the button to be 55% of the screen width
            buttonDate.setWidth((AppConfiguration.ScreenWidth * 55) / 100 );
            buttonDate.setTag(formField);
            // Read-only fields (flag 4) get the button but no click handler.
            if (!formField.CheckFlags(4))
                buttonDate.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        ((FormActivity) getActivity()).setIsDirtyToTrue();
                        ((FormActivity) getActivity()).showDateDialog(-1, (FormFieldToSend) v.getTag(), m_Adapter);
                    }
                });
        }
        if (formField.getSubType() == FormField.eSubType.Calendar_DateTime || formField.getSubType() == FormField.eSubType.Calendar_Time) {
            Button buttonTime =(Button)rowView.findViewById(R.id.ButtonTime);
            // Set the width of the button to be 45% of the screen width
            buttonTime.setWidth((AppConfiguration.ScreenWidth * 45) / 100 );
            buttonTime.setTag(formField);
            if (!formField.CheckFlags(4))
                buttonTime.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        ((FormActivity) getActivity()).setIsDirtyToTrue();
                        ((FormActivity) getActivity()).showDateDialog(-2, (FormFieldToSend) v.getTag(), m_Adapter);
                    }
                });
        }
    }

    private void showEmployeesList() {
        // Assumes m_ProgressDialog was shown before this call.
        m_ProgressDialog.dismiss();
        Intent intent = new Intent(getActivity(), SimpleListActivity.class);
        intent.putExtra("ObjectType","FormEmployees");
        startActivity(intent);
    }

    /**
     * Unlike the other list launchers, this one leaves m_ProgressDialog untouched.
     */
    private void showTaskTypesList() {
        Intent intent = new Intent(getActivity(), SimpleListActivity.class);

        intent.putExtra("ObjectType","FormTaskTypes");
        startActivity(intent);
    }

    private void showLimitToCatalogCategory() {
        m_ProgressDialog.dismiss();
        Intent intent = new Intent(getActivity(), TripleListActivity.class);
        intent.putExtra("ListType","Form");
        String limitToCatalogCategoryGuid = AppConfiguration.CurrentFormFieldToSend.getLimitToCatalogCategoryGuid();
        // A category GUID takes precedence. Otherwise the category code, after task-token
        // substitution, is looked up by ID and then mapped to a GUID.
        if (limitToCatalogCategoryGuid != null && limitToCatalogCategoryGuid.length() > 0) {
            intent.putExtra("CategoryGUID", limitToCatalogCategoryGuid);
        } else {
            String limitToCatalogCategoryCode = AppConfiguration.CurrentFormFieldToSend.getLimitToCatalogCategoryCode();

            if (limitToCatalogCategoryCode != null && limitToCatalogCategoryCode.contains("[") && limitToCatalogCategoryCode.contains("]") && AppConfiguration.SelectedTask != null) {
                limitToCatalogCategoryCode = AppConfiguration.SelectedTask.getStringAccordingToToken(limitToCatalogCategoryCode);
            }
            // The numeric category ID is turned into a string by concatenation before the GUID
            // lookup.
            intent.putExtra("CategoryGUID",AppConfiguration.DB.getCatalogItemCategoryGuid("" + AppConfiguration.DB.getCatalogCategoryID(null, limitToCatalogCategoryCode)));
        }
        startActivity(intent);
    }

    private void showCatalogItems() {
        m_ProgressDialog.dismiss();
        Intent intent = new Intent(getActivity(), TripleListActivity.class);
        intent.putExtra("ListType","Form");
        startActivity(intent);
    }

    public void refresh() {
        m_Adapter.notifyDataSetChanged();
     }

    @Override
    public void onSaveInstanceState(Bundle outstate) {
        super.onSaveInstanceState(outstate);
    }

    @Override
    public void onViewStateRestored(Bundle bundle) {
        super.onViewStateRestored(bundle);
    }

}
