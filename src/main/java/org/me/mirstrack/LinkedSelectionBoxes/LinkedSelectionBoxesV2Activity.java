/*
 * Lets the user pick one value per column of the current form field's data table, one page per
 * column in a ViewPager with a title indicator, then stores the table key and a dash-joined text
 * of the picks in the form field. The list m_PrevSelection is shared with the adapter:
 * performSelection appends a pick and moves to the next page, and each page change has the adapter
 * cut the list back to that page's index and refill the page. Moving forward onto a page with no
 * options stores the picks made so far and closes. A page with exactly one option is picked
 * automatically. Back cancels without storing anything.
 */
package org.me.mirstrack.LinkedSelectionBoxes;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.widget.EditText;

import com.viewpagerindicator.PageIndicator;
import com.viewpagerindicator.TitlePageIndicator;

import java.util.ArrayList;

import org.me.mirstrack.AppCompatBaseActivity;
import org.me.mirstrack.AppConfiguration;
import org.me.mirstrack.Forms.FormDataTable;
import org.me.mirstrack.R;
import org.me.mirstrack.Utils;

public class LinkedSelectionBoxesV2Activity extends AppCompatBaseActivity {

    LinkedSelectionBoxesV2FragmentAdapter m_Adapter;
    ViewPager m_Pager;
    PageIndicator m_Indicator;
    ArrayList<String> m_PrevSelection;
    //==============================================
    final Handler m_Handler = new Handler();
    /**
     * Posted to m_Handler rather than called directly, so finish runs in a later message, after
     * onPageSelected has returned.
     */
    final Runnable m_UpdateUI = new Runnable() {
        public void run() {
            updateUI();
        }
    };
    //==============================================

    String m_StrToSearch;
    /**
     * The page shown before the latest change; comparing it with the new position tells forward
     * moves from backward ones.
     */
    int m_LastPageIndex = 0;
    EditText m_EditText;

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        Utils.lockOrientation(this);
        setContentView(R.layout.form_fragments);

        setTitle(AppConfiguration.CurrentFormFieldToSend.getLabel());
        FormDataTable formDataTablesHeaders = AppConfiguration.DB.getFormDataTablesHeaders(AppConfiguration.CurrentFormFieldToSend.getFormDataTableGuid());
        // Without the table headers the adapter cannot build its pages, so the activity cancels at
        // once.
        if (formDataTablesHeaders == null) {
            //the form data tables are not available (yet)
            setResult(RESULT_CANCELED);
            finish();
        } else {
            // The same list object goes to the adapter and to every later refill, which edits it
            // in place.
            m_PrevSelection = new ArrayList<String>();
            m_Adapter = new LinkedSelectionBoxesV2FragmentAdapter(this, getSupportFragmentManager(), m_PrevSelection);
            m_Pager = (ViewPager) findViewById(R.id.pager);
            m_Pager.setAdapter(m_Adapter);

            m_Indicator = (TitlePageIndicator) findViewById(R.id.indicator);
            m_Indicator.setViewPager(m_Pager);
            m_Indicator.setCurrentItem(0);

            m_Indicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrollStateChanged(int arg0) { /*(not on our use)*/ }

                @Override
                public void onPageScrolled(int arg0, float arg1, int arg2) { /*(not on our use)*/ }

                @Override
                public void onPageSelected(int position) {
                    m_StrToSearch = "";
                    // Refilling cuts m_PrevSelection to position entries: going back from page 2
                    // to page 0 clears every pick, and page 0 again shows all first-column
                    // options. If position is past the number of picks, the page only shows a
                    // prompt, getNumOfItemsOnFragment returns -1, and neither automatic branch
                    // below runs.
                    m_Adapter.setItemsAccordingToPrevSelections(position, m_PrevSelection, "");
                    LinkedSelectionBoxesV2Fragment curFragment;
                    curFragment = (LinkedSelectionBoxesV2Fragment) m_Adapter.getItem(position);
                    invalidateOptionsMenu();

                    if (m_LastPageIndex < position) { //moving forward
                        // No option fits the picks so far, so they are stored as they are and the
                        // activity closes.
                        if (curFragment.getNumOfItemsOnFragment() == 0) {
                            setValuAndValueBehindToCurrentFormField();
                            m_Handler.post(m_UpdateUI);
                        } else if (curFragment.getNumOfItemsOnFragment() == 1) {
                            // A single option is chosen for the user, which again moves forward
                            // or, on the last page, stores and finishes.
                            performSelection(curFragment.getItemAtPosition0(), position);
                        }
                    }

                    m_LastPageIndex = position;
                }
            });
        } //end else
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)  {
        // Back always cancels, even when some pages already have picks.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            setResult(RESULT_CANCELED);
            finish();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    public void showAlertDialog(String message)
    {
        AlertDialog ad = new AlertDialog.Builder(this).create();
        ad.setMessage(message);
        ad.setTitle(R.string.Attention);
        if (Utils.isXLargeScreen()) {
            ad.setIcon(R.drawable.info_32);
        } else {
            ad.setIcon(R.drawable.info);
        }
        ad.setButton(getString(R.string.Back), new DialogInterface.OnClickListener() {@Override public void onClick(DialogInterface dialog, int which){}});
        ad.show();
    }

    /**
     * user made a selection. move to the next page, or on the last page update the form field
     * value and value behind and close this activity
     * @param selectedItem
     */
    public void performSelection(String selectedItem, int pageIndex) {
        // Fragment list clicks pass -1, meaning the page the pager is showing now.
        if (pageIndex == -1) {
            pageIndex = m_Pager.getCurrentItem();
        }

        // With 3 pages, a pick on page 1 is appended and page 2 is opened, whose page change
        // refills it; a pick on page 2 is appended, stored and ends the activity.
        if (pageIndex < m_Adapter.getCount() - 1) { //move to the next adapter
            m_PrevSelection.add(selectedItem);
            m_Indicator.setCurrentItem(pageIndex + 1);
        } else {
            m_PrevSelection.add(selectedItem);
            setValuAndValueBehindToCurrentFormField();
            finish();
        }
    }

    private void updateUI() {
        finish();
    }

	private void setValuAndValueBehindToCurrentFormField() {
        //Set Value
        String val = AppConfiguration.DB.getFormDataTableKey(AppConfiguration.CurrentFormFieldToSend.getFormDataTableGuid(), m_PrevSelection);
		AppConfiguration.CurrentFormFieldToSend.setValue(val);

        // Picks ["A","B"] become "A-B-", then the trailing dash is cut to give "A-B"; an empty
        // list gives "".
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < m_PrevSelection.size(); i++) {
            sb.append(m_PrevSelection.get(i));
            sb.append("-");
        }

        if (sb.length() > 0) {
            sb.deleteCharAt(sb.length() - 1);
        }

        AppConfiguration.CurrentFormFieldToSend.setValueBehind(sb.toString());
    }
}
