package org.me.mirstrack.LinkedSelectionBoxes;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import java.util.ArrayList;

import org.me.mirstrack.AppConfiguration;
import org.me.mirstrack.Forms.FormDataTable;
import org.me.mirstrack.R;

/**
 * Same paging as LinkedSelectionBoxesFragmentAdapter, but the titles come from the form data table
 * headers and the options are queried from the database.
 */
class LinkedSelectionBoxesV2FragmentAdapter extends FragmentStatePagerAdapter {

    private Fragment[] m_Fragments;
    private String[] m_Titles;
    private ArrayList<String[]> m_LinkedSelectionBoxesPages;

    public LinkedSelectionBoxesV2FragmentAdapter(Context context, FragmentManager fm, ArrayList<String> savedSelections) {
        super(fm);
        //copy only the data pages
        FormDataTable formDataTablesHeaders = AppConfiguration.DB.getFormDataTablesHeaders(AppConfiguration.CurrentFormFieldToSend.getFormDataTableGuid());

        // Only the first getNumOfFilledColumns() header columns become pages.
        int numColumns = formDataTablesHeaders.getNumOfFilledColumns();
        m_Titles = new String[numColumns];
        for (int i = 0; i < numColumns; i ++) {
            m_Titles[i] = formDataTablesHeaders.getColumns()[i];
        }

        m_Fragments  = new Fragment[m_Titles.length];
        for (int i = 0; i < m_Fragments.length; i ++) {
            m_Fragments[i] = new LinkedSelectionBoxesV2Fragment(context, new String[]{"Test"});
        }

        setItemsAccordingToPrevSelections(0, savedSelections, "");
    }

    @Override
    public Fragment getItem(int position) {
        return (m_Fragments[position]);
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return(m_Titles[position]);
    }

    @Override
    public int getCount() {
        return m_Fragments.length;
    }

    /**
     * This function populates the items (options/choices) that
     * the user may select according to its previous selections.
     * @param fragmentIndex
     */
    public void setItemsAccordingToPrevSelections(int fragmentIndex, ArrayList<String> prevSelections, String strToSearch) {

        // A page beyond the next one shows a prompt naming the previous page's title.
        // fragmentIndex is at least 1 here.
        if (fragmentIndex > prevSelections.size()) {
            //the user want to move to far right of tabs
            ((LinkedSelectionBoxesV2Fragment) m_Fragments[fragmentIndex]).setItems(
                    new String[]{String.format(AppConfiguration.ApplicationContext.getString(R.string.PleaseSelectLabel), m_Titles[fragmentIndex - 1])});
            return;
        }

        //remove all the selections until fragmentIndex exclusive (delete all items with index fragmentIndex +)) (0-based)
        while (fragmentIndex < prevSelections.size()) {
            prevSelections.remove(fragmentIndex);
        }

        if (prevSelections == null) {
            return;
        }

        //get the options of the form data table that suit the previous selections
        ArrayList<String> values = AppConfiguration.DB.getFormDataTablesAsArray(AppConfiguration.CurrentFormFieldToSend.getFormDataTableGuid(), prevSelections);
        String[] arrValues = values.toArray(new String[values.size()]);
        ((LinkedSelectionBoxesV2Fragment)m_Fragments[fragmentIndex]).setItems(arrValues);
    }
}
