package org.me.mirstrack.LinkedSelectionBoxes;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import java.util.ArrayList;

import org.me.mirstrack.AppConfiguration;
import org.me.mirstrack.R;

/**
 * Pager adapter with one page per data column of the linked selection table. Row 0 of the table
 * holds the column titles, and column 0 of every row holds the id.
 */
class LinkedSelectionBoxesFragmentAdapter extends FragmentStatePagerAdapter {

    private Fragment[] m_Fragments;
    private String[] m_Titles;
    private ArrayList<String[]> m_LinkedSelectionBoxesPages;

    public LinkedSelectionBoxesFragmentAdapter(Context context, FragmentManager fm, ArrayList<String> savedSelections) {
        super(fm);
        //copy only the data pages (the first column is the id)
        int numColumns = AppConfiguration.CurrentFormFieldToSend.getVecLinkedSelectionBoxes().get(0).length - 1;
        // For example, a header row {"id","Country","City"} gives numColumns 2 and the titles
        // {"Country","City"}.
        m_Titles = new String[numColumns];
        for (int i = 0; i < numColumns; i++) {
            m_Titles[i] = AppConfiguration.CurrentFormFieldToSend.getVecLinkedSelectionBoxes().get(0)[i + 1];
        }

        m_Fragments  = new Fragment[m_Titles.length];
        for (int i = 0; i < m_Fragments.length; i++) {
            m_Fragments[i] = new LinkedSelectionBoxesFragment(context, new String[]{"Test"});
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

        // A page more than one step past the selections made so far cannot be filled yet, so it
        // shows a prompt naming the previous page's title. fragmentIndex is at least 1 here, so
        // fragmentIndex - 1 is a valid title index.
        if (fragmentIndex > prevSelections.size()) {
            //the user want to move to far right of tabs
            ((LinkedSelectionBoxesFragment) m_Fragments[fragmentIndex]).setItems(
                    new String[]{String.format(AppConfiguration.ApplicationContext.getString(R.string.PleaseSelectLabel), m_Titles[fragmentIndex - 1])});
            return;
        }

        //remove all the selections until fragmentIndex exclusive (delete all items with index fragmentIndex +)) (0-based)
        while (fragmentIndex < prevSelections.size()) {
            prevSelections.remove(fragmentIndex);
        }

        ArrayList<String> options = new ArrayList<String>();
        int addInd = fragmentIndex;

        //search in the suiting options vector according to the prevSelections up to the
        //fragmentIndex - 1. The items the are not the select items due to the prev selections are removed
        if (prevSelections == null) {
            return;
        }

        // Each copied row drops the id column, so row[j] lines up with page j and with
        // prevSelections.get(j).
        ArrayList<String[]> innerOptionsVecList = new ArrayList<String[]>(AppConfiguration.CurrentFormFieldToSend.getVecLinkedSelectionBoxes().size() - 1); //-1 for not coping the columns row
        for (int i = 1; i < AppConfiguration.CurrentFormFieldToSend.getVecLinkedSelectionBoxes().size(); i++) {
            String[] row = new String[m_Titles.length];
            for (int j = 0; j < row.length; j++) { //+1 to skip the id
                row[j] = new String(AppConfiguration.CurrentFormFieldToSend.getVecLinkedSelectionBoxes().get(i)[j + 1]);
            }
            innerOptionsVecList.add(row);
        }

        if (prevSelections.size() > 0) {
            for (int i = 0; i < prevSelections.size(); i++) {
                // A row survives only if, for every earlier page i, its column i equals the
                // selection made on page i. j advances only when nothing was removed, because a
                // removal shifts the next row into j.
                for (int j = 0; j < innerOptionsVecList.size(); ) {
                    if (!prevSelections.get(i).equals(innerOptionsVecList.get(j)[i])) {
                        //not suitable remove from search
                        innerOptionsVecList.remove(j);
                    } else {
                        j++; //move to next searchable item
                    }
                }
            }
        }

        String val;
        // Collects the distinct values of this page's column from the surviving rows, in table
        // order, keeping only those that contain strToSearch ignoring case. An empty strToSearch
        // keeps them all.
        for (int i = 0; i < innerOptionsVecList.size(); i++) {
            val = innerOptionsVecList.get(i)[addInd];
            if (!options.contains(val) &&
                    val.toLowerCase().contains(strToSearch.toLowerCase())) {
                options.add(val);
            }
        }

        String[] values = options.toArray(new String[options.size()]);
        ((LinkedSelectionBoxesFragment)m_Fragments[fragmentIndex]).setItems(values);
    }
}
