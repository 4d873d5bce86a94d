package org.me.mirstrack;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.view.View;
import android.view.WindowManager;

import com.google.zxing.BarcodeFormat;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;
import org.me.mirstrack.Forms.Form;
import org.me.mirstrack.Forms.FormLink;
import org.me.mirstrack.NetworkConnection.ServerUpdater;
import org.me.mirstrack.Objects.Bid;
import org.me.mirstrack.Objects.ObjectsParser;
import org.me.mirstrack.Objects.Task;

/**
 * Screen that shows an object's details as label/value rows, built one at a time through
 * buildRowParameters. It also runs the catalog download behind a progress dialog.
 */
public class TableActivity extends AppCompatBaseActivity implements ActivityCompat.OnRequestPermissionsResultCallback
{

    private ProgressDialog m_ProgressDialog;
    private boolean isSuccessfullySent;
    private Bid m_CurrBid;
    private Thread m_ProcessThread;
    Timer m_Timer;
    Handler progressHandler;
    final Handler m_Handler;

    /**
     * Matching is exact and case-sensitive against lower-case names. Any string not listed, such
     * as "QR_CODE", falls back to CODE_39. A null argument throws.
     */
    private BarcodeFormat getBarcodeFormat(String currSelectedCode)
    {
        if(currSelectedCode.equals("aztec")) return BarcodeFormat.AZTEC;
        else if(currSelectedCode.equals("code_39")) return BarcodeFormat.CODE_39;
        else if(currSelectedCode.equals("codabar")) return BarcodeFormat.CODABAR;
        else if(currSelectedCode.equals("code_93")) return BarcodeFormat.CODE_93;
        else if(currSelectedCode.equals("code_128")) return BarcodeFormat.CODE_128;
        else if(currSelectedCode.equals("data_matrix")) return BarcodeFormat.DATA_MATRIX;
        else if(currSelectedCode.equals("ean_8")) return BarcodeFormat.EAN_8;
        else if(currSelectedCode.equals("ean_13")) return BarcodeFormat.EAN_13;
        else if(currSelectedCode.equals("itf")) return BarcodeFormat.ITF;
        else if(currSelectedCode.equals("maxicode")) return BarcodeFormat.MAXICODE;
        else if(currSelectedCode.equals("qr_code")) return BarcodeFormat.QR_CODE;
        else if(currSelectedCode.equals("upc_a")) return BarcodeFormat.UPC_A;
        else if(currSelectedCode.equals("upc_e")) return BarcodeFormat.UPC_E;
        else if(currSelectedCode.equals("upc_ean_extension")) return BarcodeFormat.UPC_EAN_EXTENSION;
        else if(currSelectedCode.equals("pdf_417")) return BarcodeFormat.PDF_417;
        else if(currSelectedCode.equals("rss_14")) return BarcodeFormat.RSS_14;
        else if(currSelectedCode.equals("rss_expanded")) return BarcodeFormat.RSS_EXPANDED;
        else return BarcodeFormat.CODE_39;
    }

    /**
     * Adds the row or rows for one display token of the bid. A token can add none, one, or a whole
     * section; [RelatedObject] is the token that adds a section. Tokens are matched exactly,
     * including the brackets and case.
     */
    private void addBidInfoItemAccordingToToken(String currToken, Bid currBid)
    {
        if (currToken.equals("[Description]"))
        {
            // A null or empty description adds no row at all, not a blank one.
            if (currBid.getDescription() != null && currBid.getDescription().length() > 0)
                buildRowParameters(getResources().getString(R.string.Description), currBid.getDescription(), null, false, false);
        }
        else if (currToken.equals("[ExpirationDate]"))
        {
            if (currBid.getExpirationDateString() != null && currBid.getExpirationDateString().length() > 0)
                buildRowParameters(getResources().getString(R.string.ExpirationDate), currBid.getExpirationDateString(), null, false, false);
        }
        else if (currToken.equals("[Status]"))
        {
            // Status is the only plain bid field that is always shown. The other text fields are
            // skipped when they are null or empty.
            buildRowParameters(getResources().getString(R.string.Status), currBid.getStatusAsString(), null, false, false);
        }
        else if (currToken.equals("[Notes]"))
        {
            if (currBid.getNotes() != null && currBid.getNotes().length() > 0)
                buildRowParameters(getResources().getString(R.string.Notes), currBid.getNotes(), null, false, false);
        }
        else if (currToken.equals("[RelatedObject]"))
        {
            if (m_CurrBid.getWorkOrder() != null)
            {
                // An empty-valued row acts as the heading for the work order rows that follow.
                buildRowParameters(getString(R.string.WorkOrder), "", null, false, false);
                View.OnClickListener workOrderClickListener = new View.OnClickListener() {
                    @Override public void onClick(View v) {
                        // The selected work order is stored globally before showWorkOrderForBid()
                        // is called.
                        AppConfiguration.SelectedWorkOrder = m_CurrBid.getWorkOrder();
                        showWorkOrderForBid();
                    }
                };

                // This is the only work order row with a click action. It selects the work order
                // and then opens it.
                buildRowParameters(getString(R.string.WorkOrder), m_CurrBid.getWorkOrder().getDescription(), workOrderClickListener, false, false);
                buildRowParameters(getString(R.string.StartDate), m_CurrBid.getWorkOrder().getStartDate(), null, false, false);

                // When the work order has a POI, the customer row is built from the POI name and
                // opens the POI on click. The plain customer-name row below is used only when
                // there is no POI.
                if(m_CurrBid.getWorkOrder().m_POI != null)
                {
                    View.OnClickListener openPOI = new View.OnClickListener() {
                        @Override public void onClick(View v)
                        {
                            // The listener reads m_CurrBid when the row is clicked, not when the
                            // row is built. If the field changes in between, the POI shown follows
                            // the new bid.
                            showWorkOrderPOI(m_CurrBid.getWorkOrder().m_POI);
                        }
                    };
                    if(m_CurrBid.getWorkOrder().m_POI != null && m_CurrBid.getWorkOrder().m_POI.getName().length() > 0)
                        buildRowParameters(getResources().getString(R.string.CustomerName), m_CurrBid.getWorkOrder().m_POI.getName(), openPOI, false, false);
                }
                else if(m_CurrBid.getWorkOrder().getCustomerName() != null && m_CurrBid.getWorkOrder().getCustomerName().length() > 0)
                {
                    buildRowParameters(getResources().getString(R.string.CustomerName), m_CurrBid.getWorkOrder().getCustomerName(), null, false, false);
                }

                if(m_CurrBid.getWorkOrder().getCustomerName().length() > 0)
                    buildRowParameters(getString(R.string.CustomerName), m_CurrBid.getWorkOrder().getCustomerName(), null, false, false);
                if(m_CurrBid.getWorkOrder().getTypeName().length() > 0)
                    buildRowParameters(getString(R.string.Type), m_CurrBid.getWorkOrder().getTypeName(), null, false, false);
                if(m_CurrBid.getWorkOrder().getData20().length() > 0)
                    buildRowParameters(AppConfiguration.WorkOrderUserData20Label, m_CurrBid.getWorkOrder().getData20(), null, false, false);
            }
            else
            {
                Task foundTask = m_CurrBid.getTask();
                if(foundTask != null)
                {
                    // When the bid has a task instead of a work order, this heading is followed by
                    // the task rows. Their order is set by
                    // AppConfiguration.TaskInfoDisplayArrayList.
                    buildRowParameters(getString(R.string.TaskInformation), "", null, false, false);
                    for(int i=0; i<AppConfiguration.TaskInfoDisplayArrayList.size(); i++)
                        addTaskInfoItemAccordingToToken(AppConfiguration.TaskInfoDisplayArrayList.get(i), foundTask);
                }
            }
        }
        else if (currToken.equals("[Data1]"))
        {
            if (currBid.getData1() != null && currBid.getData1().length() > 0)
                buildRowParameters(getResources().getString(R.string.Data1), currBid.getData1(), null, false, false);
        }
        else if (currToken.equals("[Data2]"))
        {
            if (currBid.getData2() != null && currBid.getData2().length() > 0)
                buildRowParameters(getResources().getString(R.string.Data2), currBid.getData2(), null, false, false);
        }
        else if (currToken.equals("[Data3]"))
        {
            if (currBid.getData3() != null && currBid.getData3().length() > 0)
                buildRowParameters(getResources().getString(R.string.Data3), currBid.getData3(), null, false, false);
        }
        else if (currToken.equals("[Data4]"))
        {
            if (currBid.getData4() != null && currBid.getData4().length() > 0)
                buildRowParameters(getResources().getString(R.string.Data4), currBid.getData4(), null, false, false);
        }
        else if (currToken.equals("[Data5]"))
        {
            if (currBid.getData5() != null && currBid.getData5().length() > 0)
                buildRowParameters(getResources().getString(R.string.Data5), currBid.getData5(), null, false, false);
        }
        else if (currToken.equals("[Data6]"))
        {
            if (currBid.getData6() != null && currBid.getData6().length() > 0)
                buildRowParameters(getResources().getString(R.string.Data6), currBid.getData6(), null, false, false);
        }
        else if (currToken.equals("[Data7]"))
        {
            if (currBid.getData7() != null && currBid.getData7().length() > 0)
                buildRowParameters(getResources().getString(R.string.Data7), currBid.getData7(), null, false, false);
        }
        else if (currToken.equals("[Data8]"))
        {
            if (currBid.getData8() != null && currBid.getData8().length() > 0)
                buildRowParameters(getResources().getString(R.string.Data8), currBid.getData8(), null, false, false);
        }
        else if (currToken.equals("[Data9]"))
        {
            if (currBid.getData9() != null && currBid.getData9().length() > 0)
                buildRowParameters(getResources().getString(R.string.Data9), currBid.getData9(), null, false, false);
        }
        else if (currToken.equals("[Data10]"))
        {
            if (currBid.getData10() != null && currBid.getData10().length() > 0)
                buildRowParameters(getResources().getString(R.string.Data10), currBid.getData10(), null, false, false);
        }
        else if (currToken.equals("[RelatedNumber]"))
        {
            if (m_CurrBid.getWorkOrder() != null)
                buildRowParameters(getResources().getString(R.string.WorkOrder), "" + currBid.getWorkOrder().getNumber(), null, false, false);
            else if(m_CurrBid.getTask() != null)
                buildRowParameters(getResources().getString(R.string.Task), currBid.getTask().getGUID(), null, false, false);
        }
        else if (currToken.equals("[RelatedData1]"))
        {
            // Concatenating with "" turns whatever the work order getter returns into a String for
            // the row value.
            if (m_CurrBid.getWorkOrder() != null)
                buildRowParameters(AppConfiguration.WorkOrderUserData1Label, "" + currBid.getWorkOrder().getData1(), null, false, false);
            else if(m_CurrBid.getTask() != null)
                buildRowParameters(AppConfiguration.TaskUserData1Label, currBid.getTask().getData1(), null, false, false);
        }
        else if (currToken.equals("[RelatedData2]"))
        {
            if (m_CurrBid.getWorkOrder() != null)
                buildRowParameters(AppConfiguration.WorkOrderUserData2Label, "" + currBid.getWorkOrder().getData2(), null, false, false);
            else if(m_CurrBid.getTask() != null)
                buildRowParameters(AppConfiguration.TaskUserData2Label, currBid.getTask().getData2(), null, false, false);
        }
        else if (currToken.equals("[RelatedData3]"))
        {
            if (m_CurrBid.getWorkOrder() != null)
                buildRowParameters(AppConfiguration.WorkOrderUserData3Label, "" + currBid.getWorkOrder().getData3(), null, false, false);
            else if(m_CurrBid.getTask() != null)
                buildRowParameters(AppConfiguration.TaskUserData3Label, currBid.getTask().getData3(), null, false, false);
        }
        else if (currToken.equals("[RelatedData4]"))
        {
            if (m_CurrBid.getWorkOrder() != null)
                buildRowParameters(AppConfiguration.WorkOrderUserData4Label, "" + currBid.getWorkOrder().getData4(), null, false, false);
            else if(m_CurrBid.getTask() != null)
                buildRowParameters(AppConfiguration.TaskUserData4Label, currBid.getTask().getData4(), null, false, false);
        }
        else if (currToken.equals("[RelatedData5]"))
        {
            if (m_CurrBid.getWorkOrder() != null)
                buildRowParameters(AppConfiguration.WorkOrderUserData5Label, "" + currBid.getWorkOrder().getData5(), null, false, false);
            else if(m_CurrBid.getTask() != null)
                buildRowParameters(AppConfiguration.TaskUserData5Label, currBid.getTask().getData5(), null, false, false);
        }
        else if (currToken.equals("[RelatedData6]"))
        {
            if (m_CurrBid.getWorkOrder() != null)
                buildRowParameters(AppConfiguration.WorkOrderUserData6Label, "" + currBid.getWorkOrder().getData6(), null, false, false);
            else if(m_CurrBid.getTask() != null)
                buildRowParameters(AppConfiguration.TaskUserData6Label, currBid.getTask().getData6(), null, false, false);
        }
        else if (currToken.equals("[RelatedData7]"))
        {
            if (m_CurrBid.getWorkOrder() != null)
                buildRowParameters(AppConfiguration.WorkOrderUserData7Label, "" + currBid.getWorkOrder().getData7(), null, false, false);
            else if(m_CurrBid.getTask() != null)
                buildRowParameters(AppConfiguration.TaskUserData7Label, currBid.getTask().getData7(), null, false, false);
        }
        else if (currToken.equals("[RelatedData8]"))
        {
            if (m_CurrBid.getWorkOrder() != null)
                buildRowParameters(AppConfiguration.WorkOrderUserData8Label, "" + currBid.getWorkOrder().getData8(), null, false, false);
            else if(m_CurrBid.getTask() != null)
                buildRowParameters(AppConfiguration.TaskUserData8Label, currBid.getTask().getData8(), null, false, false);
        }
        else if (currToken.equals("[RelatedData9]"))
        {
            if (m_CurrBid.getWorkOrder() != null)
                buildRowParameters(AppConfiguration.WorkOrderUserData9Label, "" + currBid.getWorkOrder().getData9(), null, false, false);
            else if(m_CurrBid.getTask() != null)
                buildRowParameters(AppConfiguration.TaskUserData9Label, currBid.getTask().getData9(), null, false, false);
        }
        else if (currToken.equals("[RelatedData10]"))
        {
            if (m_CurrBid.getWorkOrder() != null)
                buildRowParameters(AppConfiguration.WorkOrderUserData10Label, "" + currBid.getWorkOrder().getData10(), null, false, false);
            else if(m_CurrBid.getTask() != null)
                buildRowParameters(AppConfiguration.TaskUserData10Label, currBid.getTask().getData10(), null, false, false);
        }
        else if (currToken.equals("[RelatedData11]"))
        {
            if (m_CurrBid.getWorkOrder() != null)
                buildRowParameters(AppConfiguration.WorkOrderUserData11Label, "" + currBid.getWorkOrder().getData11(), null, false, false);
            else if(m_CurrBid.getTask() != null)
                buildRowParameters(AppConfiguration.TaskUserData11Label, currBid.getTask().getData11(), null, false, false);
        }
        else if (currToken.equals("[RelatedData12]"))
        {
            if (m_CurrBid.getWorkOrder() != null)
                buildRowParameters(AppConfiguration.WorkOrderUserData12Label, "" + currBid.getWorkOrder().getData12(), null, false, false);
            else if(m_CurrBid.getTask() != null)
                buildRowParameters(AppConfiguration.TaskUserData12Label, currBid.getTask().getData12(), null, false, false);
        }
        else if (currToken.equals("[RelatedData13]"))
        {
            if (m_CurrBid.getWorkOrder() != null)
                buildRowParameters(AppConfiguration.WorkOrderUserData13Label, "" + currBid.getWorkOrder().getData13(), null, false, false);
            else if(m_CurrBid.getTask() != null)
                buildRowParameters(AppConfiguration.TaskUserData13Label, currBid.getTask().getData13(), null, false, false);
        }
        else if (currToken.equals("[RelatedData14]"))
        {
            if (m_CurrBid.getWorkOrder() != null)
                buildRowParameters(AppConfiguration.WorkOrderUserData14Label, "" + currBid.getWorkOrder().getData14(), null, false, false);
            else if(m_CurrBid.getTask() != null)
                buildRowParameters(AppConfiguration.TaskUserData14Label, currBid.getTask().getData14(), null, false, false);
        }
        else if (currToken.equals("[RelatedData15]"))
        {
            if (m_CurrBid.getWorkOrder() != null)
                buildRowParameters(AppConfiguration.WorkOrderUserData15Label, "" + currBid.getWorkOrder().getData15(), null, false, false);
            else if(m_CurrBid.getTask() != null)
                buildRowParameters(AppConfiguration.TaskUserData15Label, currBid.getTask().getData15(), null, false, false);
        }
        else if (currToken.equals("[RelatedData16]"))
        {
            if (m_CurrBid.getWorkOrder() != null)
                buildRowParameters(AppConfiguration.WorkOrderUserData16Label, "" + currBid.getWorkOrder().getData16(), null, false, false);
            else if(m_CurrBid.getTask() != null)
                buildRowParameters(AppConfiguration.TaskUserData16Label, currBid.getTask().getData16(), null, false, false);
        }
        else if (currToken.equals("[RelatedData17]"))
        {
            if (m_CurrBid.getWorkOrder() != null)
                buildRowParameters(AppConfiguration.WorkOrderUserData17Label, "" + currBid.getWorkOrder().getData17(), null, false, false);
            else if(m_CurrBid.getTask() != null)
                buildRowParameters(AppConfiguration.TaskUserData17Label, currBid.getTask().getData17(), null, false, false);
        }
        else if (currToken.equals("[RelatedData18]"))
        {
            if (m_CurrBid.getWorkOrder() != null)
                buildRowParameters(AppConfiguration.WorkOrderUserData18Label, "" + currBid.getWorkOrder().getData18(), null, false, false);
            else if(m_CurrBid.getTask() != null)
                buildRowParameters(AppConfiguration.TaskUserData18Label, currBid.getTask().getData18(), null, false, false);
        }
        else if (currToken.equals("[RelatedData19]"))
        {
            if (m_CurrBid.getWorkOrder() != null)
                buildRowParameters(AppConfiguration.WorkOrderUserData19Label, "" + currBid.getWorkOrder().getData19(), null, false, false);
            else if(m_CurrBid.getTask() != null)
                buildRowParameters(AppConfiguration.TaskUserData19Label, currBid.getTask().getData19(), null, false, false);
        }
        else if (currToken.equals("[RelatedData20]"))
        {
            if (m_CurrBid.getWorkOrder() != null)
                buildRowParameters(AppConfiguration.WorkOrderUserData20Label, "" + currBid.getWorkOrder().getData20(), null, false, false);
            else if(m_CurrBid.getTask() != null)
                buildRowParameters(AppConfiguration.TaskUserData20Label, currBid.getTask().getData20(), null, false, false);
        }
        else if (currToken.equals("[RelatedData21]"))
        {
            // Tokens 21 to 30 exist only for tasks, so a bid linked to a work order produces no
            // row for them.
            if (m_CurrBid.getTask() != null)
                buildRowParameters(AppConfiguration.TaskUserData21Label, currBid.getTask().getData21(), null, false, false);
        }
        else if (currToken.equals("[RelatedData22]"))
        {
            if (m_CurrBid.getTask() != null)
                buildRowParameters(AppConfiguration.TaskUserData22Label, currBid.getTask().getData22(), null, false, false);
        }
        else if (currToken.equals("[RelatedData23]"))
        {
            if (m_CurrBid.getTask() != null)
                buildRowParameters(AppConfiguration.TaskUserData23Label, currBid.getTask().getData23(), null, false, false);
        }
        else if (currToken.equals("[RelatedData24]"))
        {
            if (m_CurrBid.getTask() != null)
                buildRowParameters(AppConfiguration.TaskUserData24Label, currBid.getTask().getData24(), null, false, false);
        }
        else if (currToken.equals("[RelatedData25]"))
        {
            if (m_CurrBid.getTask() != null)
                buildRowParameters(AppConfiguration.TaskUserData25Label, currBid.getTask().getData25(), null, false, false);
        }
        else if (currToken.equals("[RelatedData26]"))
        {
            if (m_CurrBid.getTask() != null)
                buildRowParameters(AppConfiguration.TaskUserData26Label, currBid.getTask().getData26(), null, false, false);
        }
        else if (currToken.equals("[RelatedData27]"))
        {
            if (m_CurrBid.getTask() != null)
                buildRowParameters(AppConfiguration.TaskUserData27Label, currBid.getTask().getData27(), null, false, false);
        }
        else if (currToken.equals("[RelatedData28]"))
        {
            if (m_CurrBid.getTask() != null)
                buildRowParameters(AppConfiguration.TaskUserData28Label, currBid.getTask().getData28(), null, false, false);
        }
        else if (currToken.equals("[RelatedData29]"))
        {
            if (m_CurrBid.getTask() != null)
                buildRowParameters(AppConfiguration.TaskUserData29Label, currBid.getTask().getData29(), null, false, false);
        }
        else if (currToken.equals("[RelatedData30]"))
        {
            if (m_CurrBid.getTask() != null)
                buildRowParameters(AppConfiguration.TaskUserData30Label, currBid.getTask().getData30(), null, false, false);
        }
        else
        {
            // An unrecognised token is not dropped. It shows up as a row whose label is the raw
            // token and whose value is "Undefined", which makes a misspelled token visible.
            buildRowParameters(currToken, "Undefined", null, false, false);
        }
    }

    /**
     * Reports whether any task form available to the current user belongs to a category.
     */
    private boolean isFormsHasCategories()
    {
        ArrayList<FormLink> currLinks = new ArrayList<>();
        currLinks = AppConfiguration.DB.getFormsLinks(FormLink.eType.Task, ServerUpdater.eEntryType.TaskFormFill, null);
        // Links of the TaskFormFill entry type are preferred. Only when there are none are all
        // task form links used instead.
        if(currLinks.size() == 0)
            currLinks = AppConfiguration.DB.getFormsLinks(FormLink.eType.Task, null, null);

        if(currLinks.size() > 0)
            for(int i=0; i<currLinks.size(); i++)
            {
                // The permission check result is passed to the form query as a flag, so the set of
                // forms examined can differ between users.
                for(Form frm : AppConfiguration.DB.getFormsWithoutPreDeletedAsArray(currLinks, AppConfiguration.CheckPermission2(524288)))
                {
                    // The first form with a non-null category GUID is enough to return true. If
                    // every form has a null GUID, or if no links were found, the method returns
                    // false.
                    if(frm.getCategoryGuid() != null) return true;
                }
            }

        return false;
    }

    private void showCustomerVisitsList()
    {
        // m_ProgressDialog must already have been created, for example by downloadCatalogItems().
        // Otherwise this dismiss call has nothing to act on.
        m_ProgressDialog.dismiss();
        Intent i = new Intent(TableActivity.this, CustomerVisitsListActivity.class);
        startActivity(i);
    }

    private void downloadCatalogItems()
    {
        // Keeps the screen on so the device does not sleep during a long download. This method
        // never clears the flag.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // This flag is reset on the calling thread before the worker starts.
        // isCatalogItemsSearchResults is reset inside the worker, so only this one is guaranteed
        // to be cleared by the time start() returns.
        ObjectsParser.isCatalogItemsLimit = false;
        // The download runs off the calling thread. The timer and the final UI update are both
        // driven from inside this thread, so their order is fixed: timer start, download, timer
        // cancel, post result.
        m_ProcessThread = new Thread() {
            @Override public void run() {
                ObjectsParser.isCatalogItemsSearchResults = false;

                TimerTask timerTask = new TimerTask() {
                    @Override public void run()
                    {
                        progressHandler.sendMessage(progressHandler.obtainMessage());
                    }
                };

                m_Timer = new Timer();
                // Progress messages start at once and then repeat every 100 ms for as long as the
                // blocking download below runs on this worker thread.
                m_Timer.scheduleAtFixedRate(timerTask, 0, 100);
                // This call blocks the worker thread. Its result is stored in a field so the
                // runnable posted next can read it on the handler's thread.
                isSuccessfullySent = Utils.downloadCatalogItemsFromTransactionID();

                // Cancelling here stops any further progress ticks before the result runnable is
                // queued. A tick that was already sent to progressHandler may still be delivered
                // after this point.
                m_Timer.cancel();
                // UI work after the download goes through m_Handler instead of running on this
                // worker thread.
                m_Handler.post(m_UpdateUIAfterDownloadCatalog);
            }
        };
        m_ProcessThread.start();
        // The dialog is built after the worker has already started. It is not cancelable, so the
        // user cannot dismiss it while the download is still running.
        m_ProgressDialog = new ProgressDialog(TableActivity.this);
        m_ProgressDialog.setCancelable(false);
        m_ProgressDialog.setMessage(getResources().getString(R.string.LoadingData));
        m_ProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        m_ProgressDialog.show();
    }

    final Runnable m_UpdateUIAfterDownloadCatalog;

    /**
     * Holds a single flag recording whether the successfully-sent dialog has been displayed.
     */
    private class DataObject
    {
        public boolean isSuccessfullySentDialogDisplayed = false;
        public DataObject(boolean isSuccessfullySentDialogDisplayed) {
            this.isSuccessfullySentDialogDisplayed = isSuccessfullySentDialogDisplayed;
        }
    }

    public enum eObjectType
    {
        MD, Tasks, TasksOthers, GPSData, CatalogItemsTasks, CatalogItemsOrders, SelectedCatalogItemsTasks, SelectedCatalogItemsOrders, CustomerDetails, TaskAdditionalInfo, Catalog, TasksUnassigned, WorkOrder, BidInfo, TaskForWorkOrder
    }
}
