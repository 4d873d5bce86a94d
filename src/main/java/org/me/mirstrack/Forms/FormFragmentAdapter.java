/*
 * Splits the current form's fields into pager pages at each PageBreak field and builds one
 * FormFragment per page up front. The first page is titled Details and never requires validation;
 * each break starts a new page titled with its label, with flag 64 deciding validation.
 * m_FormFieldsByPages, m_Titles and m_IsPageRequireValidationCollection stay parallel, so one
 * index names the same page in all three. For fields A, Break1, B the pages are [A] and [B],
 * titled Details and Break1's label.
 */
package org.me.mirstrack.Forms;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import java.util.ArrayList;

import org.me.mirstrack.AppConfiguration;
import org.me.mirstrack.R;

class FormFragmentAdapter extends FragmentStatePagerAdapter
{
	private ArrayList<ArrayList<FormFieldToSend>> m_FormFieldsByPages = new ArrayList<ArrayList<FormFieldToSend>>();
	private ArrayList<String> m_Titles = new ArrayList<String>();
	private ArrayList<Boolean> m_IsPageRequireValidationCollection = new ArrayList<Boolean>();
	private ArrayList<FormFragment> m_Fragments = new ArrayList<FormFragment>();

	public FormFragmentAdapter(Context context, FragmentManager fm)
	{
		super(fm);
		
		// initialization
		m_Titles.add(AppConfiguration.ApplicationContext.getString(R.string.Details));
		m_IsPageRequireValidationCollection.add(false);
		
		ArrayList<FormFieldToSend> page = new ArrayList<FormFieldToSend>();
		// Break fields mark page edges and are not added to any page.
		for (FormFieldToSend fld : AppConfiguration.CurrentFormToSend.getFields())
		{
			if (fld.getType() == FormField.eType.PageBreak)
			{
				m_FormFieldsByPages.add(page);
				page = new ArrayList<FormFieldToSend>();
				m_Titles.add(fld.getLabel());
				// flag 64: the page requires validation
				m_IsPageRequireValidationCollection.add(fld.CheckFlags(64));
			}
			else page.add(fld);
		}
		
		// add the last page
		m_FormFieldsByPages.add(page);
		
		// create fragments
		for (int i=0; i < m_Titles.size(); i++)
		{
			// There is one title per page, so i indexes m_FormFieldsByPages within range.
			FormFragment ff = new FormFragment(context, m_FormFieldsByPages.get(i));
			m_Fragments.add(ff);
		}
	}
	
	public ArrayList<FormFieldToSend> getFormFieldsByPage(int i)
	{
		return m_FormFieldsByPages.get(i);
	}
	
	@Override
	public Fragment getItem(int position)
	{
		// Returns the fragment built in the constructor rather than a new one.
		return m_Fragments.get(position);
	}
	
	@Override
	public CharSequence getPageTitle(int position)
	{
		return m_Titles.get(position);
	}
	
	public boolean isPageRequireValidation(int page)
	{
		return m_IsPageRequireValidationCollection.get(page);
	}
	
	@Override
	public int getCount()
	{
		return m_Fragments.size();
	}
	
	/**
	 * Refreshes only the fragment at pageIndex; the caller chooses which page that is.
	 */
	public void refreshNextPageFormFields(int pageIndex)
	{
		m_Fragments.get(pageIndex).refresh();
	}
}
