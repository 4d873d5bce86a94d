/*
 * Lists the forms a user may fill as an expandable list grouped by category, and prepares the
 * chosen form for FormActivity. When started with a task number, only forms linked to tasks are
 * listed, and the task number and customer are carried into the form; otherwise every form in the
 * database is listed. Slow work (loading saved forms, building the form to send, downloading the
 * catalog) runs on a new thread. That thread posts one of three Runnables back through m_Handler,
 * and each Runnable dismisses the shared m_ProgressDialog before acting. Results pass through
 * static AppConfiguration fields such as SavedForms and CurrentFormToSend, not through intent
 * extras.
 */
package org.me.mirstrack;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import org.me.mirstrack.Forms.Form;
import org.me.mirstrack.Forms.FormActivity;
import org.me.mirstrack.Forms.FormField;
import org.me.mirstrack.Forms.FormFieldToSend;
import org.me.mirstrack.Forms.FormLink;
import org.me.mirstrack.Forms.FormToSend;
import org.me.mirstrack.NetworkConnection.ServerUpdater;
import org.me.mirstrack.Objects.ObjectsParser;
import org.me.mirstrack.Objects.OutboxItem;
import org.me.mirstrack.Objects.POI;
import org.me.mirstrack.Objects.TaskToReport;

public class FormsGroupListActivity extends AppCompatBaseActivity
{
	/**
	 * Builds a two-level model once, in the constructor. groups holds one key per distinct
	 * category guid, ordered by category name ignoring case. children holds the forms of each
	 * group at the same index, in the order the forms were passed in.
	 */
	public class MyExpandableListAdapter extends BaseExpandableListAdapter
	{
		/**
		 * Each entry is "<name>|<guid>"; the part before the first '|' is both the display name
		 * and the sort key.
		 */
		private ArrayList<String> groups = new ArrayList<String>();
		/**
		 * Parallel to groups: children.get(i) holds the forms of groups.get(i).
		 */
		private ArrayList<ArrayList<Form>> children = new ArrayList<ArrayList<Form>>();

		public MyExpandableListAdapter(ArrayList<Form> forms)
		{
			HashMap<String, String> formCategories = AppConfiguration.DB.getFormCategories();

			for (int i = 0; i < forms.size(); i++)
			{
				Form form = forms.get(i);

				// A guid missing from the category table gives an empty name, which is shown later
				// as the NoCategory text. Because the guid stays in the key, two unknown guids
				// still form separate groups.
				String category = formCategories.get(form.getCategoryGuid());
				if (category == null)
					category = "";
				// group key is "<category name>|<category guid>", sorted by name
				String group = category + "|" + form.getCategoryGuid();
				if (!groups.contains(group))
				{
					// Finds the first existing group whose name sorts strictly after this one, so
					// equal names go after those already present. Example: with groups
					// ["A|g1","b|g2"], category "B" passes "A" (greater) and "b" (equal, not
					// less), so pos is 2 and the group is appended. Category "" stops at 0 and
					// goes first.
					int pos = 0;
					for (pos = 0; pos < groups.size(); pos++)
					{
						if (category.compareToIgnoreCase(groups.get(pos).substring(0, groups.get(pos).indexOf("|"))) < 0)
							break;
					}
					if (pos < groups.size())
					{
						groups.add(pos, group);
					}
					else
					{
						groups.add(group);
					}

					// The new list goes in at the same index as the group, so the two lists stay
					// aligned; it is appended only when the group went last.
					int posInChildren = groups.indexOf(group);
					if (children.size() == posInChildren)
						children.add(new ArrayList<Form>());
					else
						children.add(posInChildren, new ArrayList<Form>());

					children.get(posInChildren).add(form);
				}
				else
				{
					// For an existing group the form is appended to that group's list, which keeps
					// input order within a category.
					int posInChildren = groups.indexOf(group);
					if (children.size() == posInChildren)
					{
						children.add(new ArrayList<Form>());
					}
					children.get(posInChildren).add(form);
				}
			}
		}

		/**
		 * Positions come straight from ExpandableListView; an out-of-range value throws
		 * IndexOutOfBoundsException from the lists.
		 */
		public Object getChild(int groupPosition, int childPosition)
		{
			return children.get(groupPosition).get(childPosition);
		}

		/**
		 * Ids are the child's position within its group, so they are unique only inside one group.
		 */
		public long getChildId(int groupPosition, int childPosition)
		{
			return childPosition;
		}

		public int getChildrenCount(int groupPosition)
		{
			return children.get(groupPosition).size();
		}

		/**
		 * Reuses convertView when one is given; otherwise a new row is inflated in the layout that
		 * matches the current text direction.
		 */
		public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent)
		{
			if (convertView == null)
			{
				LayoutInflater inflater = (LayoutInflater) FormsGroupListActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				if (AppConfiguration.isRTL())
					convertView = inflater.inflate(R.layout.double_list_row_with_image_rtl, null);
				else
					convertView = inflater.inflate(R.layout.double_list_row_with_image_ltr, null);
			}
			Form formEntry = children.get(groupPosition).get(childPosition);
			if (formEntry != null)
			{
				TextView topTv = (TextView) convertView.findViewById(R.id.toptext);
				TextView bottomTv = (TextView) convertView.findViewById(R.id.bottomtext);
				ImageView icon = (ImageView) convertView.findViewById(R.id.icon);

				if (topTv != null)
				{
					topTv.setText(formEntry.getName());
				}
				if (bottomTv != null)
				{
					bottomTv.setText(formEntry.getDescription());
					// Description text uses the theme's colorPrimary, resolved again on each bind.
					bottomTv.setTextColor(Utils.resolveColorAttr(FormsGroupListActivity.this, android.R.attr.colorPrimary));
				}
				if (icon != null)
				{
					icon.setImageResource(R.drawable.form_48);
				}
			}
			return convertView;
		}

		public Object getGroup(int groupPosition)
		{
			return groups.get(groupPosition);
		}

		public int getGroupCount()
		{
			return groups.size();
		}

		public long getGroupId(int groupPosition)
		{
			return groupPosition;
		}

		/**
		 * Inflates a fresh row on every call, reusing the customer-grouping row layout. Its
		 * select-all button is hidden, and its name and count views hold the category name and the
		 * form count.
		 */
		public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent)
		{
			LayoutInflater inflater = (LayoutInflater) FormsGroupListActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			if (AppConfiguration.isRTL())
				convertView = inflater.inflate(R.layout.tasks_group_by_customer_row_rtl, null);
			else
				convertView = inflater.inflate(R.layout.tasks_group_by_customer_row_ltr, null);

			View selectAllBtn = convertView.findViewById(R.id.selectAll);
			selectAllBtn.setVisibility(View.GONE);

			TextView customerNameTv = (TextView) convertView.findViewById(R.id.customerName);
			// Cuts the key at the first '|' to drop the guid; an empty name means the forms had no
			// known category.
			String categoryName = ((String) getGroup(groupPosition)).substring(0, groups.get(groupPosition).indexOf("|"));
			customerNameTv.setText(categoryName.length() == 0 ? getString(R.string.NoCategory) : categoryName);
			customerNameTv.setTextColor(Utils.resolveColorAttr(FormsGroupListActivity.this, android.R.attr.textColorPrimary));

			int tasksCount = children.get(groupPosition).size();
			TextView customerTasksCountTv = (TextView) convertView.findViewById(R.id.customerTasksCount);
			// The count shows as "(n)", for example "(3)" for a category with three forms.
			customerTasksCountTv.setText("(" + tasksCount + ")");
			customerTasksCountTv.setTextColor(Utils.resolveColorAttr(FormsGroupListActivity.this, android.R.attr.colorPrimary));

			return convertView;
		}

		public boolean hasStableIds()
		{
			return true;
		}

		public boolean isChildSelectable(int groupPosition, int childPosition)
		{
			return true;
		}
	}
	
	private ExpandableListView	_expandableListView;
	private MyExpandableListAdapter	m_ListAdapter;
	
	/**
	 * Shared by all three background loaders; each posted Runnable dismisses whichever dialog was
	 * shown last.
	 */
	private ProgressDialog		m_ProgressDialog;
	
	private Thread				m_ProcessThread;
	
	/**
	 * A non-null value puts the activity in task mode: task-linked forms only, saved-form lookup
	 * by task number, and task details written into the form to send. It is set from the
	 * "TaskNumber" extra.
	 */
	private String				m_TaskNumber;
	private String				m_TaskGuid;
	private String				m_CustomerName;
	private String				m_CustomerGuid;
	private String				m_TaskCategoryGuid;
	/**
	 * The form tapped in the list, kept across the asynchronous saved-forms load so
	 * updateUIAfterLoadingSavedForms can still open it; reset to null once handled.
	 */
	private Form				m_SelectedForm;
	
	/**
	 * Request codes that tell the customer picker's result apart from the form editor's result in
	 * onActivityResult.
	 */
	private final int			RequestCode_Pois	= 1;
	private final int			RequestCode_Form	= 2;
	
	/**
	 * Created on the thread that builds the activity, so the posted Runnables run on the UI
	 * thread, where dialogs and views may be touched.
	 */
	final Handler				m_Handler			= new Handler();
	final Runnable				m_UpdateUI			= new Runnable()
														{
															public void run()
															{
																updateUI();
															}
														};
	final Runnable				m_UpdateUIAfterLoadingSavedForms	= new Runnable()
														{
															public void run()
															{
																updateUIAfterLoadingSavedForms();
															}
														};
	final Runnable				m_UpdateUIAfterRefresh= new Runnable()
														{
															public void run()
															{
																updateUIAfterRefresh();
															}
														};
	Timer m_Timer;
	/**
	 * Runs on the UI thread for each timer tick and copies ObjectsParser's static counters and
	 * message into the horizontal progress dialog; both progress and maximum are read again on
	 * every tick.
	 */
	Handler progressHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
			m_ProgressDialog.setProgress(ObjectsParser.numOfCatalogNumbersParsed);
			m_ProgressDialog.setMax(ObjectsParser.totalNumOfCatalogNumbersToDownload);
			m_ProgressDialog.setMessage(ObjectsParser.progressBarMessage);
        }
    };

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.expandable_list_main);
		
		_expandableListView = (ExpandableListView) findViewById(android.R.id.list);
		_expandableListView.setOnChildClickListener(
				new ExpandableListView.OnChildClickListener()
				{
					public boolean onChildClick(ExpandableListView parent, View v, int groupPosition,
							int childPosition, long id)
					{
						m_SelectedForm = (Form) m_ListAdapter.getChild(groupPosition, childPosition);

						// With a task and permission bit 65536 set, saved forms for the task are
						// loaded first, and updateUIAfterLoadingSavedForms decides between
						// resuming a saved copy and starting fresh. Otherwise a new copy is built
						// right away and the selection is cleared.
						if (m_TaskNumber != null && AppConfiguration.CheckPermission3(65536))
						{
							getSavedForms();
						}
						else
						{
							setSelectedForm(m_SelectedForm);
							m_SelectedForm = null;
						}
						
						return true;
					}
				});

		// The shared list layout has a search bar that this screen hides.
		RelativeLayout searchLayout = (RelativeLayout) findViewById(R.id.SearchLayout);
		if (searchLayout != null)
			searchLayout.setVisibility(View.GONE);
		
		// All extras are optional; without a bundle every field stays null and the full form list
		// is shown.
		Bundle bundle = getIntent().getExtras();
		if (bundle != null)
		{
			m_TaskNumber = bundle.getString("TaskNumber");
			m_TaskGuid = bundle.getString("TaskGuid");
			m_TaskCategoryGuid = bundle.getString("TaskCategoryGuid");
			m_CustomerName = bundle.getString("CustomerName");
			m_CustomerGuid = bundle.getString("CustomerGuid");
		}
		
		// Needs _expandableListView and m_TaskNumber set above.
		populateAdapter();
		
		setTitle(R.string.Forms);
	}
	
	private void populateAdapter()
	{
		// Task mode gathers links from four lookups, passing null for the entry type, the
		// category, or both, and concatenates them in that order. Each link's form is then
		// fetched, and forms the database returns as null are skipped. If no lookup returns a
		// link, no adapter is set.
		if (m_TaskNumber != null)
		{
			ArrayList<Form> forms = new ArrayList<Form>();
			ArrayList<FormLink> formsLinks = AppConfiguration.DB.getFormsLinks(
					FormLink.eType.Task, ServerUpdater.eEntryType.TaskFormFill, m_TaskCategoryGuid);
			formsLinks.addAll(AppConfiguration.DB.getFormsLinks(
					FormLink.eType.Task, ServerUpdater.eEntryType.TaskFormFill, null));
			formsLinks.addAll(AppConfiguration.DB.getFormsLinks(
					FormLink.eType.Task, null, m_TaskCategoryGuid));
			formsLinks.addAll(AppConfiguration.DB.getFormsLinks(
					FormLink.eType.Task, null, null));
			if (formsLinks.size() > 0)
			{
				for (int j = 0; j < formsLinks.size(); j++)
				{
					// Permission bit 524288 is passed through to the database call that leaves out
					// pre-deleted forms.
					Form form = AppConfiguration.DB.getFormWithoutPreDeleted(formsLinks.get(j).getFormGuid(), AppConfiguration.CheckPermission2(524288));
					if (form != null)
						forms.add(form);
				}
				m_ListAdapter = new MyExpandableListAdapter(forms);
				_expandableListView.setAdapter(m_ListAdapter);
			}
		}
		else
		{
			// The full list is stored in the static AppConfiguration.Forms as well as shown.
			AppConfiguration.Forms = AppConfiguration.DB.getFormsWithoutPreDeletedAsArray(AppConfiguration.CheckPermission2(524288));

			m_ListAdapter = new MyExpandableListAdapter(AppConfiguration.Forms);
			_expandableListView.setAdapter(m_ListAdapter);
		}
	}
	
	/**
	 * Opens PoiLayersListActivity with "ObjectType" set to "Form". Its result returns under
	 * RequestCode_Pois, where the customer line is added and the form opened.
	 */
	private void showSelectCustomerAlertDialog()
	{
		AlertDialog alertDialog = new AlertDialog.Builder(FormsGroupListActivity.this).create();
		alertDialog.setTitle(getString(R.string.Attention));
		
		if (Utils.isXLargeScreen())
		{
			alertDialog.setIcon(R.drawable.info_32);
		}
		else
		{
			alertDialog.setIcon(R.drawable.info);
		}
		
		alertDialog.setMessage(getString(R.string.YouHaveToSelectCustomerBeforeYouFillTheForm));
		alertDialog.setButton(getString(R.string.OK), new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				Intent intent = new Intent(FormsGroupListActivity.this, PoiLayersListActivity.class);
				intent.putExtra("ObjectType", "Form");
				startActivityForResult(intent, RequestCode_Pois);
			}
		});
		alertDialog.show();
	}
	
	private void showThereAreNoSavedFormsAlertDialog()
	{
		AlertDialog alertDialog = new AlertDialog.Builder(FormsGroupListActivity.this).create();
		alertDialog.setTitle(getString(R.string.Attention));
		
		if (Utils.isXLargeScreen())
		{
			alertDialog.setIcon(R.drawable.info_32);
		}
		else
		{
			alertDialog.setIcon(R.drawable.info);
		}
		
		alertDialog.setMessage(getString(R.string.ThereAreNoSavedForms));
		// The OK button only closes the dialog.
		alertDialog.setButton(getString(R.string.OK), new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
			}
		});
		alertDialog.show();
	}
	
	private void showThereAreNoSentFormsAlertDialog()
	{
		AlertDialog alertDialog = new AlertDialog.Builder(FormsGroupListActivity.this).create();
		alertDialog.setTitle(getString(R.string.Attention));
		
		if (Utils.isXLargeScreen())
		{
			alertDialog.setIcon(R.drawable.info_32);
		}
		else
		{
			alertDialog.setIcon(R.drawable.info);
		}
		
		alertDialog.setMessage(getString(R.string.ThereAreNoSentForms));
		// The OK button only closes the dialog.
		alertDialog.setButton(getString(R.string.OK), new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
			}
		});
		alertDialog.show();
	}
	
	/**
	 * Loads saved forms for m_TaskNumber on a worker thread into AppConfiguration.SavedForms,
	 * which updateUIAfterLoadingSavedForms then reads. From the menu, m_SelectedForm is null here.
	 */
	private void getSavedForms()
	{
		m_ProcessThread = new Thread()	{
			public void run()
			{
				AppConfiguration.SavedForms = AppConfiguration.DB.getSavedFormsAsArray(m_TaskNumber);
				m_Handler.post(m_UpdateUIAfterLoadingSavedForms);
			}
		};
		m_ProcessThread.start();

		// The indeterminate dialog is shown after start(); the posted Runnable dismisses it.
		m_ProgressDialog = ProgressDialog.show(FormsGroupListActivity.this,
				getResources().getString(R.string.PleaseWait),
				getResources().getString(R.string.LoadingData), true);
	}
	
	/**
	 * On a worker thread, builds AppConfiguration.CurrentFormToSend from a copy of the selected
	 * form plus its top-level fields, then posts m_UpdateUI.
	 */
	private void setSelectedForm(final Form selectedForm)
	{
		m_ProcessThread = new Thread()
		{
			public void run()
			{
				ArrayList<FormField> formFields = AppConfiguration.DB.getFormFieldsAsArray(selectedForm.getGuid(), null);
				
				AppConfiguration.CurrentFormToSend = new FormToSend(new Form(selectedForm));
				
				if (m_TaskNumber != null)
				{
					AppConfiguration.CurrentFormToSend.setTaskNumAndGuid(m_TaskNumber, m_TaskGuid);
					// In task mode a header line "<TaskNumber text> : <task number>" is added
					// through addCustomerNameOrTaskNum, ahead of the form's own fields.
					AppConfiguration.CurrentFormToSend.addCustomerNameOrTaskNum(new FormFieldToSend(new FormField("", 6, null, null,
							String.format("%s : %s", getString(R.string.TaskNumber), AppConfiguration.CurrentFormToSend.getTaskNum()), "", 0, null, null, null, null, null, null, null, null, null, null, null, null, null, -1, "", "", "", "", "", "", "", null, "", "", 1, "", "", "", null)));
				}
				
				// The customer POI is attached only when the "CustomerGuid" extra is non-empty and
				// the lookup finds it.
				if (m_CustomerGuid != null && m_CustomerGuid.length() > 0)
				{
					POI poi = AppConfiguration.DB.getPoiByGuidOrCustomerNum(m_CustomerGuid);
					if (poi != null)
						AppConfiguration.CurrentFormToSend.setPoi(poi); 
				}

				for (FormField ffield : formFields)
				{
					FormFieldToSend field = new FormFieldToSend(ffield);
					switch (ffield.getType())
					{
					case PageBreak:
						// On API 11 and above a page break first adds a FormFieldToSend built from
						// null; the page break field itself is still added after the switch.
						if (Build.VERSION.SDK_INT >= 11)
						{
							AppConfiguration.CurrentFormToSend.addFormField(new FormFieldToSend(null));
						}
						break;
					case StaticTable:
					{
						// Child fields are looked up with the table field's guid as the parent.
						ArrayList<FormField> fields = AppConfiguration.DB.getFormFieldsAsArray(selectedForm.getGuid(), ffield.getGuid());
						// One header row plus one row per record title. Example: titles
						// {"Mon","Tue"} give count 3, so row 0 is titled "", row 1 "Mon" and row 2
						// "Tue". Each row gets fresh FormFieldToSend copies of every child field.
						int count = ffield.getStaticTableRecordsTitles().length + 1;
						String[] titles = ffield.getStaticTableRecordsTitles();
						for (int r = 0; r < count; r++)
						{
							ArrayList<FormFieldToSend> formFieldsRowOfStaticTable = new ArrayList<FormFieldToSend>();
							for (FormField f : fields)
								formFieldsRowOfStaticTable.add(new FormFieldToSend(f));
							if (Build.VERSION.SDK_INT >= 11)
							{
								formFieldsRowOfStaticTable.add(new FormFieldToSend(null));
							}

							field.addTableRecord(formFieldsRowOfStaticTable, r == 0 ? "" : titles[r - 1]);
						}
						break;
					}
					case Table:
					{
						// A plain table gets a single template row with no title.
						ArrayList<FormField> fields = AppConfiguration.DB.getFormFieldsAsArray(selectedForm.getGuid(), ffield.getGuid());
						ArrayList<FormFieldToSend> formFieldsRowOfTable = new ArrayList<FormFieldToSend>();
						for (FormField f : fields)
							formFieldsRowOfTable.add(new FormFieldToSend(f));
						if (Build.VERSION.SDK_INT >= 11)
						{
							formFieldsRowOfTable.add(new FormFieldToSend(null));
						}

						field.addTableRecord(formFieldsRowOfTable, null);

						break;
					}
					default:
						break;
					}
					// Every field, whatever its type, is added here once, after any table rows
					// were attached to it.
					AppConfiguration.CurrentFormToSend.addFormField(field);
				}
				// On API 11 and above a final null-based entry closes the field list, like the one
				// added per page break and per table row.
				if (Build.VERSION.SDK_INT >= 11)
				{
					AppConfiguration.CurrentFormToSend.addFormField(new FormFieldToSend(null));
				}

				m_Handler.post(m_UpdateUI);
			}
		};
		m_ProcessThread.start();
		
		m_ProgressDialog = ProgressDialog.show(FormsGroupListActivity.this,
				getResources().getString(R.string.PleaseWait),
				getResources().getString(R.string.LoadingData), true);
	}

	/**
	 * Runs on the UI thread after setSelectedForm. CheckFlags(1) on the built form decides whether
	 * a customer must be picked first; otherwise FormActivity opens with CurrentOutboxID set to
	 * -1.
	 */
	private void updateUI()
	{
		m_ProgressDialog.dismiss();
		if (AppConfiguration.CurrentFormToSend.CheckFlags(1))
		{
			showSelectCustomerAlertDialog();
		}
		else
		{
			Intent intent = new Intent(FormsGroupListActivity.this, FormActivity.class);
			intent.putExtra("IsTaskEntry", m_TaskNumber == null ? false : true);
			AppConfiguration.CurrentOutboxID = -1;
			startActivityForResult(intent, RequestCode_Form);
		}
	}
	
	private void updateUIAfterLoadingSavedForms()
	{
		m_ProgressDialog.dismiss();
		Intent intent;
		intent = new Intent(this, SavedFormsListActivity.class);
		intent.putExtra("IsTaskEntry", m_TaskNumber != null);
		intent.putExtra("TaskNum", m_TaskNumber);
		// With no saved forms, a tapped form in task mode opens fresh; the menu path, where
		// m_SelectedForm is null, shows the no-saved-forms dialog instead.
		if (AppConfiguration.SavedForms.size() == 0)
		{
			if (m_SelectedForm != null && m_TaskNumber != null)
			{
				setSelectedForm(m_SelectedForm);
				m_SelectedForm = null;
			}
			else
			{
				showThereAreNoSavedFormsAlertDialog();
			}
		}
		else
		{
			// A tapped form that already has a saved copy opens the saved list filtered by
			// "FormGuid"; one without a saved copy starts fresh. Example: saved guids {g1,g2} and
			// tapped g3 lead to setSelectedForm. The menu path opens the full saved list.
			if (m_SelectedForm != null &&  AppConfiguration.CheckPermission3(65536))
			{
				boolean isSavedForm = false;
				for (OutboxItem savedForm : AppConfiguration.SavedForms)
				{
					if (savedForm.getGuid().equals(m_SelectedForm.getGuid()))
					{
						isSavedForm = true;
						break;
					}
				}
				if (isSavedForm)
				{
					intent.putExtra("FormGuid", m_SelectedForm.getGuid());
					startActivity(intent);
				}
				else
				{
					setSelectedForm(m_SelectedForm);
				}
				m_SelectedForm = null;
			}
			else
			{
				startActivity(intent);
			}
		}
	}
	
	/**
	 * Rebuilds the adapter from the database after the catalog download and clears the
	 * keep-screen-on flag that downloadCatalogItems set.
	 */
	private void updateUIAfterRefresh()
	{
		m_ProgressDialog.dismiss();
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		populateAdapter();
		if (m_ListAdapter != null)
			m_ListAdapter.notifyDataSetChanged();
	}

	/**
	 * The ids also serve as menu order, so the items appear as saved, sent, refresh.
	 */
	private final int Menu_SavedForms_ID = Menu.FIRST + 1;
	private final int Menu_SentForms_ID = Menu.FIRST + 2;
	private final int Menu_Refresh_ID = Menu.FIRST + 3;

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);

		MenuItem m;
		m = menu.add(Menu.NONE, Menu_SavedForms_ID, Menu_SavedForms_ID, getResources().getString(R.string.SavedForms));
		m.setIcon(R.drawable.diskette_32);
		// setShowAsAction(1) is MenuItem.SHOW_AS_ACTION_IF_ROOM, which places each item in the
		// action bar when it fits.
		m.setShowAsAction(1);

		m = menu.add(Menu.NONE, Menu_SentForms_ID, Menu_SentForms_ID, getResources().getString(R.string.SentForms));
		m.setShowAsAction(1);

		m = menu.add(Menu.NONE, Menu_Refresh_ID, Menu_Refresh_ID, getResources().getString(R.string.RefreshCatalog));
		m.setIcon(R.drawable.refresh_32);
		m.setShowAsAction(1);

		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);

		return true;
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId())
		{
			case Menu_SavedForms_ID:
			{
				getSavedForms();
				break;
			}
			case Menu_SentForms_ID:
			{
				showSentForms();
				break;
			}
			case Menu_Refresh_ID:
			{
				downloadCatalogItems();
				break;
			}
		}
		// Handled items still go to the superclass, and its return value is used.
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Checks SentFormsListActivity.getSentForms() before starting that activity, so an empty list
	 * shows a dialog instead.
	 */
	private void showSentForms()
	{
		if (SentFormsListActivity.getSentForms().size() == 0)
			showThereAreNoSentFormsAlertDialog();
		else
			startActivity(new Intent(this, SentFormsListActivity.class));
	}

	/**
	 * The screen stays on until updateUIAfterRefresh clears the flag; the download itself is a
	 * blocking call on the worker thread.
	 */
	private void downloadCatalogItems()
	{
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// Static parser flags are reset before downloading: isCatalogItemsLimit here on the UI
		// thread, and isCatalogItemsSearchResults at the start of the worker.
		ObjectsParser.isCatalogItemsLimit = false;
		m_ProcessThread = new Thread()	{
			public void run()
			{
				ObjectsParser.isCatalogItemsSearchResults = false;

				TimerTask timerTask = new TimerTask() {
					@Override
					public void run() {
						progressHandler.sendMessage(progressHandler.obtainMessage());
					}
				};
				m_Timer = new Timer();
				// Ticks every 100 ms from time 0, and each tick sends one message to
				// progressHandler. The timer is cancelled once the download returns, before the
				// refresh Runnable is posted.
				m_Timer.scheduleAtFixedRate(timerTask, 0, 100);

				Utils.downloadCatalogItemsFromTransactionID();

				m_Timer.cancel();
				m_Handler.post(m_UpdateUIAfterRefresh);
			}
		};
		m_ProcessThread.start();

		// A non-cancelable horizontal dialog, so the user waits until updateUIAfterRefresh
		// dismisses it.
		m_ProgressDialog = new ProgressDialog(this);
		m_ProgressDialog.setCancelable(false);
		m_ProgressDialog.setMessage(
				getResources().getString(R.string.LoadingData));
		m_ProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);

		m_ProgressDialog.show();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Only the first back event, not key repeats, finishes with RESULT_CANCELED, which
		// replaces any RESULT_OK set earlier in onActivityResult.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0)
		{
			setResult(Activity.RESULT_CANCELED);
			finish();
			return true;
		}
		
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * Only resets CurrentOutboxID to -1.
	 */
	private void deleteForm()
	{
		AppConfiguration.CurrentOutboxID = -1;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		
		switch (requestCode)
		{
		case RequestCode_Pois:
		{
			if (resultCode == Activity.RESULT_OK)
			{
				// The picker returned a customer, so a "<Customer text> : <POI name>" line is
				// added, with an empty name if no POI was set. FormActivity then opens as in
				// updateUI.
				AppConfiguration.CurrentFormToSend.addCustomerNameOrTaskNum(new FormFieldToSend(new FormField("", 6, null, null,
						String.format("%s : %s", getString(R.string.Customer), AppConfiguration.CurrentFormToSend.getPoi() != null ? AppConfiguration.CurrentFormToSend.getPoi().getName() : ""), "", 0, null, null, null, null, null, null, null, null, null, null, null, null, null, -1, "", "", "", "", "", "", "", null, "", "", 1, "", "", "", null)));

				Intent intent = new Intent(this, FormActivity.class);
				intent.putExtra("IsTaskEntry", m_TaskNumber == null ? false : true);
				AppConfiguration.CurrentOutboxID = -1;

				startActivityForResult(intent, RequestCode_Form);
			}
			break;
		}
		case RequestCode_Form:
		{
			if (resultCode == Activity.RESULT_OK)
			{
				// A completed form is reported to this activity's caller; without permission bit
				// 65536, CurrentOutboxID is also reset.
				setResult(Activity.RESULT_OK);
				
				if (!AppConfiguration.CheckPermission3(65536))
					deleteForm();
			}
			// In task mode the screen closes after the form returns, whatever its result, unless
			// TaskToReport.EntryType is TaskFormFill.
			if (m_TaskNumber != null && TaskToReport.EntryType != ServerUpdater.eEntryType.TaskFormFill)
				finish();

			break;
		}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		// The automatic catalog download runs only on platform levels up to M (API 23), and only
		// when Utils.itsAboutTimeToDownloadCatalog() reports it is due.
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
			if (Utils.itsAboutTimeToDownloadCatalog()) {
				downloadCatalogItems();
			}
		}
	}
}
