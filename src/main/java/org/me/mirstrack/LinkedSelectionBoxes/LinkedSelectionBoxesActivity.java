/*
 * Lets the user fill the current form field by drilling through pages of linked choices. Each
 * page's items are narrowed by m_PrevSelection, which holds one chosen value per page already
 * passed. Picking an item appends it and moves to the next page. On the last page, or when a
 * forward page has no items, the first matching row of the field's linked-selection table supplies
 * the value and the value behind, and the activity finishes. Back cancels with RESULT_CANCELED.
 * The search item filters the current page's items by typed text.
 */
package org.me.mirstrack.LinkedSelectionBoxes;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import com.viewpagerindicator.PageIndicator;
import com.viewpagerindicator.TitlePageIndicator;

import java.util.ArrayList;

import org.me.mirstrack.AppCompatBaseActivity;
import org.me.mirstrack.AppConfiguration;
import org.me.mirstrack.R;
import org.me.mirstrack.Utils;

public class LinkedSelectionBoxesActivity extends AppCompatBaseActivity
{
	private static final int Search_MENU_ID = Menu.FIRST + 26;

	/**
	 * Posting m_UpdateUI makes finish run after the page-change callback has returned.
	 */
	final Handler m_Handler = new Handler();

	final Runnable m_UpdateUI = new Runnable()
	{
		@Override
		public void run()
		{
			updateUI();
		}
	};

	LinkedSelectionBoxesFragmentAdapter m_Adapter;
	ViewPager m_Pager;
	PageIndicator m_Indicator;
	ArrayList<String> m_PrevSelection;
	/**
	 * Compared with the new index to tell a forward move from a backward one.
	 */
	int m_LastPageIndex = 0;
	EditText m_EditText;
	String m_StrToSearch;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		Utils.lockOrientation(this);

		setContentView(R.layout.form_fragments);

		setTitle(AppConfiguration.CurrentFormFieldToSend.getLabel());

		m_PrevSelection = new ArrayList<String>();

		m_Adapter = new LinkedSelectionBoxesFragmentAdapter(this, getSupportFragmentManager(), m_PrevSelection);
		m_Pager = (ViewPager) findViewById(R.id.pager);
		m_Pager.setAdapter(m_Adapter);
		m_Indicator = (TitlePageIndicator) findViewById(R.id.indicator);
		m_Indicator.setViewPager(m_Pager);
		m_Indicator.setCurrentItem(0);
		m_Indicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener()
		{
			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) { }

			@Override
			public void onPageScrollStateChanged(int arg0) { }

			@Override
			public void onPageSelected(int pageIndex)
			{
				// Rebuilds the page's items from the selections and clears the search text in the
				// same call.
				m_Adapter.setItemsAccordingToPrevSelections(pageIndex, m_PrevSelection, m_StrToSearch = "");
				
				LinkedSelectionBoxesFragment fragment = (LinkedSelectionBoxesFragment) m_Adapter.getItem(pageIndex);
				// Makes onPrepareOptionsMenu rebuild the search item for the new page.
				invalidateOptionsMenu();
				// user is going forwards
				if (m_LastPageIndex < pageIndex)
				{
					// no records: the previous selections make up the value, set it and close
					if (fragment.getNumOfItemsOnFragment() == 0)
					{
						// No items means the chain is already complete, so the value comes from
						// the selections made so far.
						setValuAndValueBehindToCurrentFormField();
						m_Handler.post(m_UpdateUI);
					}
					// only 1 item to choose: select it automatically
					else if (fragment.getNumOfItemsOnFragment() == 1)
					{
						// Set before performSelection, because moving the pager fires
						// onPageSelected again and that call must see this page as the last one. A
						// -1 count (a "please select" page) matches neither branch and waits for
						// the user.
						m_LastPageIndex = pageIndex;
						performSelection(fragment.getItemAtPosition0(), pageIndex);
						return;
					}
				}

				m_LastPageIndex = pageIndex;
			}
		});
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Leaving with Back returns a cancel and writes nothing to the field.
		if ((keyCode == KeyEvent.KEYCODE_BACK))
		{
			// cancel signal coming back
			setResult(RESULT_CANCELED);

			finish();
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	public void showAlertDialog(String message)
	{
		AlertDialog msgBox = new AlertDialog.Builder(this).create();
		msgBox.setMessage(message);
		msgBox.setTitle(R.string.Attention);
		if (Utils.isXLargeScreen()) msgBox.setIcon(R.drawable.info_32);
		else msgBox.setIcon(R.drawable.info);
		// The button only dismisses the dialog.
		msgBox.setButton(getString(R.string.Back), new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{ }  // do nothing
		});
		msgBox.show();
	}

	public void performSelection(String value, int pageIndex)
	{
		// -1 comes from list clicks and means the page the pager shows.
		pageIndex = (pageIndex == -1 ? m_Pager.getCurrentItem() : pageIndex);

		// Every page before the last one adds one selection and advances.
		if (pageIndex < (m_Adapter.getCount() - 1))
		{
			// there is still pages to dig into
			// add to selection
			m_PrevSelection.add(value);
			// go to next page
			m_Indicator.setCurrentItem(pageIndex + 1);
		}
		else
		{
			// all selections made, done, return to form
			m_PrevSelection.add(value);
			// then concatenate all previous selections together to form valuebehind of this form field
			setValuAndValueBehindToCurrentFormField();
			finish();
		}
	}

	private void updateUI()
	{
		// note: updateUI() is only called when all the data is already set in AppConfiguration.CurrentFormFieldToSend
		finish();
	}

	private void setValuAndValueBehindToCurrentFormField()
	{
		// Each row holds the value in arr[0] and the selection chain in arr[1] onward; selection k
		// is compared with arr[k+1]. The first fully matching row wins, and with no match the
		// field is left unchanged.
		for (String[] arr : AppConfiguration.CurrentFormFieldToSend.getVecLinkedSelectionBoxes())
		{
			boolean bMatch = true;
			for (int k = 0; k < m_PrevSelection.size(); k++)
			{
				if (!m_PrevSelection.get(k).equals(arr[k + 1]))
				{
					bMatch = false;
					break;
				}
			}
			if (bMatch)
			{
				// value is the first column, value behind is the non-empty selections joined with "-"
				AppConfiguration.CurrentFormFieldToSend.setValue(arr[0]);
				StringBuffer sb = new StringBuffer();
				// Joins columns until the first empty one: {"V7","A","B",""} gives value "V7" and
				// value behind "A-B".
				for (int k = 1; k < arr.length; k++)
					if (arr[k].length() != 0)
					{
						sb.append(arr[k]);
						sb.append("-");
					}
					else break;
				// Drops the "-" left after the last joined column.
				sb.deleteCharAt(sb.length() - 1);
				AppConfiguration.CurrentFormFieldToSend.setValueBehind(sb.toString());
				break;
			}
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		Resources r = getResources();

		super.onPrepareOptionsMenu(menu);

		// The menu is rebuilt on each prepare, so clearing first stops a second search item from
		// appearing.
		menu.clear();

		// Create "search" item
		@SuppressWarnings("deprecation")
		MenuItem miSearch = menu.add(0, Search_MENU_ID, Search_MENU_ID, r.getString(R.string.Search)).setIcon(R.drawable.binoculars_32).setActionView(R.layout.collapsible_edittext_only);
		miSearch.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			case Search_MENU_ID: // handles search button
				View actionView = item.getActionView();
				m_EditText = (EditText) actionView.findViewById(R.id.editSearch);
				m_EditText.addTextChangedListener(new TextWatcher()
				{
					@Override
					public void afterTextChanged(Editable e) { } // do nothing

					@Override
					public void beforeTextChanged(CharSequence s, int start, int count, int after) { } // do nothing

					@Override
					public void onTextChanged(CharSequence s, int start, int before, int count)
					{
						// Filters the current page with the typed text and redraws the pages.
						m_StrToSearch = s.toString();
						m_Adapter.setItemsAccordingToPrevSelections(m_Pager.getCurrentItem(), m_PrevSelection, m_StrToSearch);
						m_Adapter.notifyDataSetChanged();
					}
				});
				item.setOnActionExpandListener(new MenuItem.OnActionExpandListener()
				{
					@Override
					public boolean onMenuItemActionExpand(MenuItem item) { return true; }

					@Override
					public boolean onMenuItemActionCollapse(MenuItem item)
					{
						// Clearing the text fires onTextChanged with "", which restores the full
						// list.
						m_EditText.setText("");
						return true;
					}
				});
				break;
			default:
				return super.onOptionsItemSelected(item);
		}
		return true;
	}
}
