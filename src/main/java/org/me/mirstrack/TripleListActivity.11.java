package org.me.mirstrack;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.device.ScanManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import org.me.mirstrack.EMDKSymbol.EMDKProxy;
import org.me.mirstrack.EMDKSymbol.EMDKScannerListener;
import org.me.mirstrack.Logging.OTLog;
import org.me.mirstrack.NetworkConnection.ServerUpdater;
import org.me.mirstrack.Objects.CatalogCategory;
import org.me.mirstrack.Objects.CatalogItem;
import org.me.mirstrack.Objects.Employee;
import org.me.mirstrack.Objects.ICatalogCategoryItem;
import org.me.mirstrack.Objects.MobileDevice;
import org.me.mirstrack.Objects.ObjectsParser;
import org.me.mirstrack.Objects.POI;
import org.me.mirstrack.Objects.Task;
import org.me.mirstrack.Objects.TaskToReport;
import org.me.mirstrack.Objects.Vehicle;

public class TripleListActivity extends AppCompatBaseActivity implements EMDKScannerListener, ActivityCompat.OnRequestPermissionsResultCallback
{
    private enum eClosedAndNotDoneFilter
    {
        Today,
        Yesterday,
        LastWeek,
        LastMonth,
        ThisMonth
    }

    private enum eListType
    {
        MD,
        Tasks,
        CatalogItemsTasks,
        CatalogItemsOrders,
        PoisOrders,
        PoisAttendnace,
        PoisTaskAdd,
        PoisForm,
        PoisFormCustomer,
        PoisFormDistributionCenter,
        Catalog,
        Form,
        TasksOthers,
        PoisRouteOptimizationDeparturePOI,
        PoisRouteOptimizationArrivalPOI,
        POIs,
        TasksUnassigned,
        DynamicCatalogItem,
        ComboboxTask
    }
    private ArrayAdapter m_Adapter;
    private AlertDialog _dialog;
    private EMDKProxy m_EMDKProxy;
    private ScanManager m_ScanManager;
    private CatalogCategory m_CatalogCategoryParent;
    private ProgressDialog m_ProgressDialog;
    private eListType m_ListType;
    private String m_ScannerData;
    private String m_CategoryName;
    private String m_CategoryGUID;
    private String m_StrToSearchInTasks;
    private EditText m_EditText;
    private ImageView buttonScanBarcode;
    private boolean isScanning,m_IsRefreshAfterReorderTasks,m_DisplayMaxCatalogItemsNumber;
    private boolean m_IsSearchCatalogItem;
    private boolean isScaning;
    private boolean _scanBarcodeForPullTasks;
    private boolean _isOnCreate;

    @Override
    protected void onResume()
    {
        super.onResume();
        // The EMDK scanner is skipped on the resume that follows creation. _isOnCreate is cleared
        // at the end of this method and in onPause, so every later resume restarts the scanner.
        if(AppConfiguration.SupportsEMDK && !_isOnCreate) {
            // The same permission bit both configures the EMDK proxy and decides whether scanning
            // starts, so without it the proxy is resumed but never scans.
            m_EMDKProxy = EMDKProxy.getInstance(this, AppConfiguration.CheckPermission3(8192));
            if (m_EMDKProxy != null) {
                if(AppConfiguration.CheckPermission3(8192)) {
                    m_EMDKProxy.resume();
                    m_EMDKProxy.startScan();
                    isScaning = true;
                    if (buttonScanBarcode != null) buttonScanBarcode.setImageResource(R.drawable.barcode_scan_scanning_32);
                }
            }
        }
        if (m_ScanManager != null) startEAScan();
        invalidateOptionsMenu();
        // A null or empty IMEI closes the activity on every resume, before any list is refreshed.
        if (AppConfiguration.IMEI != null && AppConfiguration.IMEI.length()!=0)
        {
            if (m_ListType.equals(eListType.Tasks)) {
                // On SDK 23 and lower, tasks are downloaded again only when
                // Utils.itsAboutTimeToDownloadCatalog() allows it. Newer versions only re-filter
                // the current list locally and clear the reorder-refresh flag.
                if (Build.VERSION.SDK_INT <= 23)
                {
                    if (Utils.itsAboutTimeToDownloadCatalog())
                        downloadTasks();
                }
                else
                {
                    filterTasks(true);
                    m_IsRefreshAfterReorderTasks=false;
                }
            }
            else m_Adapter.notifyDataSetChanged();
            _isOnCreate = false;
        }
        else
        {
            finish();
        }
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // If both scanners are set, the EMDK proxy wins: the EA scan manager is stopped only when
        // there is no EMDK proxy.
        if (m_EMDKProxy!=null){
            _isOnCreate = false;
            if (isScanning) {
                isScanning=false;
                if (buttonScanBarcode != null) buttonScanBarcode.setImageResource(R.drawable.barcode_scan_32);
                m_EMDKProxy.stopScan();
            }
            m_EMDKProxy.pause();
        }else if (m_ScanManager != null) stopEAScan();
    }

    /**
     * Handles a hardware scan result in one of two modes. In pull-task mode, the scan pulls a task
     * from the server and leaves that mode. Otherwise, the scan goes into the search field and may
     * open a matching task.
     */
    private void afterEMDKScanner(){
        if(_scanBarcodeForPullTasks){
            // In pull-task mode _dialog must already exist, since it is dismissed without a null
            // check.
            _dialog.dismiss();
            isScaning = false;
            if (m_EMDKProxy != null) {
                if (isScanning) {
                    isScanning = false;
                }
                _scanBarcodeForPullTasks = false;
            } else if (m_ScanManager != null) {
                stopEAScan();
                _scanBarcodeForPullTasks = false;
            }
            pullTaskFromServer(m_ScannerData);
        }
        else {
            m_EditText.setText(m_ScannerData);checkIfScannedTaskExists();
        }
    }

    /**
     * Opens the report screen for the first task in adapter order that contains
     * m_StrToSearchInTasks. Every adapter item is cast to Task, so this is only valid while the
     * list shows tasks. If nothing matches, including an empty list, nothing happens.
     */
    private void checkIfScannedTaskExists(){

        boolean isFoundTask = false;
        Task foundTask=null;
        for(int i=0;i<m_Adapter.getCount();i++){
            foundTask = (Task)m_Adapter.getItem(i);
            if(foundTask.contains(m_StrToSearchInTasks)){
                isFoundTask=true;
                break;
            }
        }
        if(isFoundTask){
            // A match is opened only with permission bit 16384 or task type flag 16. Otherwise the
            // scanned text stays in the field.
            if(AppConfiguration.CheckPermission3(16384) || foundTask.CheckTaskTypeFlags(16)) {
                AppConfiguration.SelectedTask = foundTask;
                TaskToReport.init(foundTask.getTaskGuid(), foundTask.getGUID(), foundTask.getEmployeeName(), foundTask.getName(), ServerUpdater.eEntryType.CloseTask,foundTask.getCategoryCode(),foundTask.getCategoryGuid());
                Intent intent = new Intent(this, TaskReportActivity.class);
                // The field is cleared before leaving, so the next scan starts from an empty
                // search.
                m_EditText.setText("");
                startActivity(intent);
            }
        }
    }

    private void displayScannerActivity(){
        try {
            // Request code 2 marks a normal scan and request code 10 marks a pull-task scan, so
            // the two results can be told apart. If no app handles the SCAN intent, the exception
            // leads to the download dialog.
            startActivityForResult(new Intent("com.google.zxing.client.android.SCAN"), 2);
        }
        catch (Exception e) {
            showDownloadZXINGBarcodeScannerDialog();
        }
    }

    private void displayScannerActivityForPullTask(){
        try {
            startActivityForResult(new Intent("com.google.zxing.client.android.SCAN"), 10);
        }
        catch (Exception e) {
            showDownloadZXINGBarcodeScannerDialog();
        }
    }

    private boolean isOnline()
    {
        ConnectivityManager cm = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        boolean isOnline = netInfo != null && netInfo.isConnected();
        // log only when the connection state differs from the current offline mode
        if (AppConfiguration.SeqUrl.length() > 0
                && (isOnline && AppConfiguration.IsOfflineMode || !isOnline && !AppConfiguration.IsOfflineMode))
            OTLog.information(isOnline ? "!!!! App is ONLINE !!!!" : "!!!! App is OFFLINE !!!!", null);
        return isOnline;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // Only the request with code 4 is handled here. A denied request or an empty result array,
        // such as a cancelled prompt, just closes the progress dialog.
        if (requestCode != 4)
            return;
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            downloadFile();
        else if (m_ProgressDialog != null && m_ProgressDialog.isShowing())
            m_ProgressDialog.dismiss();
    }

    /**
     * Keeps its own copied list and overrides getCount and getItem. Rows and filtering therefore
     * use items, not the list handed to ArrayAdapter. Elements that are neither CatalogItem nor
     * CatalogCategory are dropped.
     */
    private class CatalogCategoriesItemsAdapter extends ArrayAdapter<ICatalogCategoryItem>
    {
        private ArrayList<ICatalogCategoryItem> items = new ArrayList<>();

        public CatalogCategoriesItemsAdapter(Context context, int textViewResourceId, ArrayList<ICatalogCategoryItem> objects)
        {
            super(context, textViewResourceId, objects);
            for(int i=0;i<objects.size();i++)
            {
                ICatalogCategoryItem catalogItem = objects.get(i);
                if (catalogItem instanceof CatalogItem)
                    items.add(new CatalogItem((CatalogItem)objects.get(i)));
                else if (catalogItem instanceof CatalogCategory)
                {
                    CatalogCategory category = (CatalogCategory)catalogItem;
                    items.add(new CatalogCategory(category.getID(), category.getGUID(), category.getName(), category.getCode(), category.getParentGUID(), category.getParentID()));
                }
            }
        }

        /**
         * Refills the copy but does not call notifyDataSetChanged, so the caller must do that.
         */
        public void setItems(ArrayList<ICatalogCategoryItem> objects)
        {
            items.clear();
            for(int i=0;i<objects.size();i++)
            {
                ICatalogCategoryItem catalogItem = objects.get(i);
                if (catalogItem instanceof CatalogItem) {
                    // The title parent is resolved from the first element only while it is still
                    // null. For an item that is its category ID; for a category it is its parent
                    // ID.
                    if (m_CatalogCategoryParent == null) {
                        int categoryID = ((CatalogItem) catalogItem).getCategoryID();
                        m_CatalogCategoryParent = AppConfiguration.DB.getCatalogCategoryByID(categoryID);
                    }
                    items.add(new CatalogItem((CatalogItem)objects.get(i)));
                }
                else if (catalogItem instanceof CatalogCategory) {
                    if (m_CatalogCategoryParent == null) {
                        int parentID = ((CatalogCategory) catalogItem).getParentID();
                        m_CatalogCategoryParent = AppConfiguration.DB.getCatalogCategoryByID(parentID);
                    }
                    CatalogCategory category = (CatalogCategory)catalogItem;
                    items.add(new CatalogCategory(category.getID(), category.getGUID(), category.getName(), category.getCode(), category.getParentGUID(), category.getParentID()));
                }
            }
            // In search mode the parent is cleared, so the title falls back to the generic catalog
            // text.
            if (m_IsSearchCatalogItem)
                m_CatalogCategoryParent=null;
            if (m_CatalogCategoryParent != null)
                setTitle(m_CatalogCategoryParent.getName()) ;
            else
            {
                switch (m_ListType) {
                    case CatalogItemsTasks:
                        setTitle(getResources().getString(R.string.CatalogItems)+" - "+TaskToReport.TaskNum);
                        break;
                    default:
                        setTitle(getResources().getString(R.string.CatalogItems));
                }
            }
        }

        @Override
        public Filter getFilter() {
            // performFiltering runs off the UI thread. publishResults then swaps the whole list on
            // the UI thread.
            return new Filter() {
                @Override
                protected void publishResults(CharSequence charSequence, FilterResults results) {
                    items = (ArrayList<ICatalogCategoryItem>) results.values;
                    notifyDataSetChanged();
                }

                @Override
                protected FilterResults performFiltering(CharSequence charSequence) {
                    ArrayList<ICatalogCategoryItem> filteredCustomers = getFilteredResults(charSequence.toString());
                    FilterResults results = new FilterResults();
                    results.values = filteredCustomers;

                    return results;
                }
            };
        }

        private ArrayList<ICatalogCategoryItem> getFilteredResults(String constraint){
            // When the item count is capped and a category GUID is set, the shared ObjectsParser
            // list for that category is reloaded with the constraint before matching. Then the
            // search is not limited to the rows loaded earlier.
            if(m_DisplayMaxCatalogItemsNumber && m_CategoryGUID!= null && m_CategoryGUID.length()>0){
                Integer categoryID = AppConfiguration.DB.getCatalogCategoryID(m_CategoryGUID,"");
                if(categoryID!=null)
                    ObjectsParser.setCatalogCategoriesItems(categoryID.intValue(),constraint,false,"","");
            }
            ArrayList<ICatalogCategoryItem> list = ObjectsParser.getCatalogCategoriesItems();
            ArrayList<ICatalogCategoryItem> result = new ArrayList<>();
            // The match is a case-insensitive substring test on the name and the three display
            // rows. An empty constraint keeps every element. A null or empty source list gives an
            // empty result.
            if (constraint!=null && list!=null && list.size()>0){
                for(ICatalogCategoryItem i : list){
                    if(i.getName().toLowerCase().contains(constraint.toLowerCase()) ||
                            i.getDisplayRow1().toLowerCase().contains(constraint.toLowerCase()) ||
                            i.getDisplayRow2().toLowerCase().contains(constraint.toLowerCase()) ||
                            i.getDisplayRow3().toLowerCase().contains(constraint.toLowerCase()))
                        result.add(i);
                }
            }
            return result;
        }


        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public ICatalogCategoryItem getItem(int position) {
            return items.get(position);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            ICatalogCategoryItem catalogItem = items.get(position);

            // A fresh view is inflated for every row and convertView is ignored. Rows can use two
            // different layouts, and icon click listeners then never carry over between rows.
            LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View v;
            if (catalogItem instanceof CatalogItem && m_IsSearchCatalogItem)
                v = vi.inflate((AppConfiguration.isRTL() ? R.layout.triple_list_row_rtl : R.layout.triple_list_row_ltr), null);
            else v = vi.inflate((AppConfiguration.isRTL() ? R.layout.double_list_row_with_image_rtl : R.layout.double_list_row_with_image_ltr), null);

            if (catalogItem != null)
            {
                TextView row1 = (TextView)v.findViewById(R.id.toptext);
                TextView row2 = (TextView)v.findViewById(R.id.middletext);
                TextView row3 = (TextView)v.findViewById(R.id.bottomtext);
                ImageView icon = (ImageView)v.findViewById(R.id.icon);
                if (row1!=null)
                    row1.setText(catalogItem.getDisplayRow1());
                if (row2!=null)
                    row2.setText(catalogItem.getDisplayRow2());
                if (row3!=null)
                    row3.setText(row2!=null ? catalogItem.getDisplayRow3() : catalogItem.getDisplayRow2());

                if (icon != null)
                {
                    String imagePathURL = "";
                    if (catalogItem instanceof CatalogCategory)
                        icon.setImageResource(R.drawable.folder_50);
                    else if (catalogItem instanceof CatalogItem) {
                        CatalogItem catalogItemTemp = (CatalogItem) catalogItem;
                        imagePathURL = catalogItemTemp.getPictureURL();
                        // The second picture URL is used only when the first is null or empty.
                        if(imagePathURL==null || imagePathURL.length()==0)
                            imagePathURL = catalogItemTemp.getPictureURL2();
                        if (imagePathURL==null || imagePathURL.length() == 0)
                            icon.setImageResource(R.drawable.barcode_50);
                        else
                        {
                            Picasso
                                    .with(TripleListActivity.this)
                                    .load(imagePathURL)
                                    .placeholder(R.drawable.barcode_50)
                                    .resize(100,100)
                                    .centerCrop()
                                    .into(icon);
                        }
                    }
                    // Only catalog items with a picture URL get a click-to-preview. Categories
                    // never get one.
                    if(imagePathURL!=null && imagePathURL.length()>0){
                        final String pictureURLForPreview = imagePathURL;
                        icon.setOnClickListener(new View.OnClickListener() {
                                    public void onClick(View v) {
                                        final Dialog nagDialog = new Dialog(TripleListActivity.this, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
                                        nagDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                                        nagDialog.setCancelable(true);
                                        nagDialog.setContentView(R.layout.preview_image);
                                        nagDialog.getWindow().getAttributes().windowAnimations = R.style.dialog_animation;
                                        Button btnClose = (Button) nagDialog.findViewById(R.id.btnIvClose);
                                        ImageView ivPreview = (ImageView) nagDialog.findViewById(R.id.iv_preview_image);
                                        Picasso
                                                .with(TripleListActivity.this)
                                                .load(pictureURLForPreview)
                                                .placeholder(R.drawable.generic_picture)
                                                .into(ivPreview);
                                        btnClose.setOnClickListener(new View.OnClickListener() {
                                            public void onClick(View arg0) {
                                                nagDialog.dismiss();
                                            }
                                        });
                                        nagDialog.show();
                                    }
                                }
                        );
                    }
                }
            }
            return v;
        }
    }

    /**
     * Holds the same list reference it is given and makes no copy. getCount is not overridden, so
     * the row count comes from the list passed to the constructor. setItems only changes what each
     * row shows.
     */
    private class MDAdapter extends ArrayAdapter<MobileDevice> {

        private ArrayList<MobileDevice> items;

        public MDAdapter(Context context, int textViewResourceId, ArrayList<MobileDevice> objects) {
            super(context, textViewResourceId, objects);
            this.items = objects;
        }

        public void setItems(ArrayList<MobileDevice> objects)
        {
            items = objects;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            View v = convertView;
            if (v == null)
            {
                LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                if (AppConfiguration.isRTL())
                    v = vi.inflate(R.layout.triple_list_row_rtl, null);
                else
                    v = vi.inflate(R.layout.triple_list_row_ltr, null);
            }
            MobileDevice o = null;
            try
            {
                // A position outside items leaves o null, and the row view is returned without
                // being filled.
                o = items.get(position);
            }
            catch(Exception e)
            {

            }
            if (o != null) {
                TextView row1 = (TextView) v.findViewById(R.id.toptext);
                TextView row2 = (TextView) v.findViewById(R.id.middletext);
                TextView row3 = (TextView) v.findViewById(R.id.bottomtext);
                if (row1 != null)
                    row1.setText(o.getDisplayText());
                if (row2 != null)
                    row2.setText(o.getLastAddress());
                if (row3 != null) {
                    row3.setText(o.getLastPositionTimeStampFromEpochString());
                }

                ImageView icon = (ImageView) v.findViewById(R.id.icon);
                Object attachedObject = o.getAttachedObject();
                // An attached object that is not an Employee is cast to Vehicle. Any other type
                // throws ClassCastException.
                if (attachedObject != null) {
                    if (attachedObject instanceof Employee)
                        icon.setImageBitmap(((Employee) attachedObject).getIcon());
                    else
                        icon.setImageBitmap(((Vehicle) attachedObject).getIcon());
                } else
                    icon.setImageBitmap(o.getIcon());
                setAdditionalIcons(v, o.getAdditionalIcons());
            }
            return v;
        }
    }

    /**
     * Works on copies of the POIs, so filtering never changes the source list.
     */
    private class PoisAdapter extends ArrayAdapter<POI> {

        private ArrayList<POI> items = new ArrayList<>();

        public PoisAdapter(Context context, int textViewResourceId, ArrayList<POI> objects) {
            super(context, textViewResourceId, objects);
            for(int i=0;i<objects.size();i++)
                items.add(new POI(objects.get(i)));
        }

        public void setItems(ArrayList<POI> objects)
        {
            items.clear();
            for(int i=0;i<objects.size();i++)
                items.add(new POI(objects.get(i)));
        }

        @Override
        public Filter getFilter() {
            return new Filter() {
                @Override
                protected void publishResults(CharSequence charSequence, FilterResults results) {
                    items = (ArrayList<POI>) results.values;
                    notifyDataSetChanged();
                }

                @Override
                protected FilterResults performFiltering(CharSequence charSequence) {
                    ArrayList<POI> filteredCustomers = getFilteredResults(charSequence.toString());
                    FilterResults results = new FilterResults();
                    results.values = filteredCustomers;

                    return results;
                }
            };
        }

        /**
         * Filtering always starts from ObjectsParser.getPOIList(), not from the rows shown now. It
         * matches name or customer number case-insensitively.
         */
        private ArrayList<POI> getFilteredResults(String constraint){
            ArrayList<POI> list = ObjectsParser.getPOIList();
            ArrayList<POI> filterList = new ArrayList<>();
            if (constraint!=null && list!=null && list.size()>0){
                for(POI p : list){
                    if(p.getName().toLowerCase().contains(constraint.toLowerCase()) ||
                            p.getCustomerNum().toLowerCase().contains(constraint.toLowerCase()))
                        filterList.add(p);
                }
            }
            return filterList;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public POI getItem(int position)
        {
            return items.get(position);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            View v = convertView;
            if (v == null)
            {
                LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                // With no category name, rows use the three-line layout that shows the layer. With
                // a category name, rows use the two-line layout that shows distance only. Recycled
                // views assume this choice does not change while the list is shown.
                if(m_CategoryName==null) {
                    if (AppConfiguration.isRTL())
                        v = vi.inflate(R.layout.triple_list_row_without_image_rtl, null);
                    else
                        v = vi.inflate(R.layout.triple_list_row_without_image_ltr, null);
                }
                else {
                    if (AppConfiguration.isRTL())
                        v = vi.inflate(R.layout.double_list_row_rtl, null);
                    else
                        v = vi.inflate(R.layout.double_list_row_ltr, null);
                }
            }
            POI o = items.get(position);
            if (o != null)
            {
                TextView row1 = (TextView)v.findViewById(R.id.toptext);
                TextView row2 = (TextView)v.findViewById(R.id.middletext);
                TextView row3 = (TextView)v.findViewById(R.id.bottomtext);
                if (row1!=null) {
                    row1.setText(o.getName());
                }
                if (row2!=null) {
                    row2.setText(o.getCustomerNum());
                }
                if (row3!=null) {
                    if(m_CategoryName==null) {
                        String strLayerType = ObjectsParser.getPoiLayerNameByID(o.getLayerID());
                        // Double.MAX_VALUE marks a POI with no known distance. Otherwise it prints
                        // with two decimals, for example 3.456 as "3.46", using the default
                        // locale's decimal separator.
                        if(o.getDistance()!=Double.MAX_VALUE)
                            row3.setText(String.format("%s - %.2f %s", strLayerType, o.getDistance(), getString(R.string.KM)));
                        else
                            row3.setText(strLayerType);
                    }
                    else {
                        if (o.getDistance() != Double.MAX_VALUE)
                            row3.setText(String.format("%.2f %s", o.getDistance(), getString(R.string.KM)));
                        else
                            row3.setText("");
                    }
                }
            }
            return v;
        }
    }
}
