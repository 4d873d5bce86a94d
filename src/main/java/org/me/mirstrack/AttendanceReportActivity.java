/*
 * Lists punch in and punch out, followed by the other attendance entries whose permission bits are
 * set. A tapped entry then goes through optional steps before it is sent. The entry type and its
 * extra XML live in the static AttendanceToReport fields. askAdditionalInfo, chooseCustomerOrSend,
 * onActivityResult and send read and extend that state in this order. send runs on a worker
 * thread: for server protocol 12 and above it writes one outbox row per employee, otherwise it
 * sends each entry directly. It then posts m_UpdateUIAfterSend, which records the last entry and
 * closes the screen.
 */
package org.me.mirstrack;

import java.util.ArrayList;
import java.util.Date;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import org.me.mirstrack.NetworkConnection.ServerUpdater;
import org.me.mirstrack.NetworkConnection.ServerUpdater.eEntryType;
import org.me.mirstrack.Objects.AttendanceToReport;

/**
 * Punch in / punch out, and each other attendance entry that the permissions show. A punch may require a text (Permissions2), sent
 * as its Info. When the punch requires a customer (Permissions2) or a customer radius is
 * configured, the customer is picked first (POI list, PoisAttendance). The entry is queued for the current employee, or for each employee in
 * AttendanceToReport.EmployeesGUIDList (attendance for others); the current employee's entry applies its busy-status rule.
 */
public class AttendanceReportActivity extends AppCompatBaseActivity
{
	/**
	 * Request code for the POI list used to pick the entry's customer.
	 */
	private static final int RequestCode_Customer = 1;

	private final Handler m_Handler = new Handler();
	private ProgressDialog m_ProgressDialog;
	/**
	 * Set true at the start of each send and AND-ed with each direct send's result, so one failed
	 * employee marks the whole batch as failed.
	 */
	private boolean m_IsSuccessfullySent;

	/** The entries besides punch in and out, each shown where its Permissions2 bit allows. */
	private static final eEntryType[] m_EntryTypes2 = {eEntryType.Vacation, eEntryType.MilitaryReserveDuty, eEntryType.Sickness,
			eEntryType.OnCall, eEntryType.AmountSold, eEntryType.Training, eEntryType.ChildSickness, eEntryType.FloatingHoliday, eEntryType.UnusualEvent};
	/**
	 * Parallel to m_EntryTypes2: index i of one pairs with index i of the other, so both arrays
	 * must change together.
	 */
	private static final int[] m_Permissions2 = {AppConfiguration.Permissions2_ViewVacation, AppConfiguration.Permissions2_ViewMilitaryReserveDuty,
			AppConfiguration.Permissions2_ViewSickness, AppConfiguration.Permissions2_ViewOnCall, AppConfiguration.Permissions2_ViewAmountSold,
			AppConfiguration.Permissions2_ViewTraining, AppConfiguration.Permissions2_ViewChildSickness, AppConfiguration.Permissions2_ViewFloatingHoliday,
			AppConfiguration.Permissions2_ViewUnusualEvent};
	/** The start and end entries, each shown where its Permissions3 bit allows. */
	private static final eEntryType[] m_EntryTypes3 = {eEntryType.OnCallStart, eEntryType.OnCallEnd, eEntryType.TripStart, eEntryType.TripEnd,
			eEntryType.OfficeWorkStart, eEntryType.OfficeWorkEnd, eEntryType.BreakStart, eEntryType.BreakEnd, eEntryType.AbsentStart, eEntryType.AbsentEnd};
	/**
	 * Parallel to m_EntryTypes3 in the same way; keep the lengths and order matched.
	 */
	private static final int[] m_Permissions3 = {AppConfiguration.Permissions3_ViewOnCallStart, AppConfiguration.Permissions3_ViewOnCallEnd,
			AppConfiguration.Permissions3_ViewTripStart, AppConfiguration.Permissions3_ViewTripEnd, AppConfiguration.Permissions3_ViewOfficeWorkStart,
			AppConfiguration.Permissions3_ViewOfficeWorkEnd, AppConfiguration.Permissions3_ViewBreakStart, AppConfiguration.Permissions3_ViewBreakEnd,
			AppConfiguration.Permissions3_ViewAbsentStart, AppConfiguration.Permissions3_ViewAbsentEnd};

	/**
	 * The entries shown, in list order; a tapped row's position indexes it directly.
	 */
	private final ArrayList<eEntryType> m_EntryTypes = new ArrayList<eEntryType>();

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setTitle(R.string.Attendance);

		m_EntryTypes.add(eEntryType.PunchIn);
		m_EntryTypes.add(eEntryType.PunchOut);
		// Permissions2 entries come before the Permissions3 ones, each group in its array order.
		for (int i = 0; i < m_EntryTypes2.length; i++)
			if (AppConfiguration.CheckPermission2(m_Permissions2[i]))
				m_EntryTypes.add(m_EntryTypes2[i]);
		for (int i = 0; i < m_EntryTypes3.length; i++)
			if (AppConfiguration.CheckPermission3(m_Permissions3[i]))
				m_EntryTypes.add(m_EntryTypes3[i]);
		ArrayList<String> names = new ArrayList<String>();
		for (eEntryType type : m_EntryTypes)
			names.add(Utils.getEntryTypeString(type, this));
		ListView listView = new ListView(this);
		listView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names));
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// AdditionalInfo is reset on every tap, so text or a customer from an earlier
				// attempt is not carried over.
				AttendanceToReport.EntryType = m_EntryTypes.get(position);
				AttendanceToReport.AdditionalInfo = new String();
				if (punchRequires(AppConfiguration.Permissions2_RequireAdditionalInfoOnPunchIn, AppConfiguration.Permissions2_RequireAdditionalInfoOnPunchOut))
					askAdditionalInfo();
				else
					chooseCustomerOrSend();
			}
		});
		setContentView(listView);
	}

	/** Whether this entry is a punch whose Permissions2 bit (the one for punch in, or for punch out) is set. */
	private static boolean punchRequires(int onPunchIn, int onPunchOut)
	{
		// Any other entry type gives false, so these bits only ever affect punches.
		return (AttendanceToReport.EntryType == eEntryType.PunchIn && AppConfiguration.CheckPermission2(onPunchIn))
				|| (AttendanceToReport.EntryType == eEntryType.PunchOut && AppConfiguration.CheckPermission2(onPunchOut));
	}

	/** The text that the configuration requires with this punch, sent as the entry's Info. */
	private void askAdditionalInfo()
	{
		final EditText info = new EditText(this);
		info.setHint(R.string.EnterTextHere);
		new AlertDialog.Builder(this)
			.setTitle(R.string.Information)
			.setView(info)
			.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// The text is trimmed. Blank input shows a hint, and the dialog still closes
					// with nothing sent, so the user taps the entry again.
					String text = info.getText().toString().trim();
					if (text.length() == 0)
					{
						Toast.makeText(AttendanceReportActivity.this, R.string.EnterTextHere, Toast.LENGTH_LONG).show();
						return;
					}
					// The encoded text becomes the whole AdditionalInfo: "late & tired" gives
					// <Info>late &amp; tired</Info>.
					AttendanceToReport.AdditionalInfo = "<Info>" + android.text.TextUtils.htmlEncode(text) + "</Info>";
					chooseCustomerOrSend();
				}
			})
			.setNegativeButton(R.string.Cancel, null).create().show();
	}

	private void chooseCustomerOrSend()
	{
		// Either radius above zero forces a customer pick for every entry type, not only punches.
		if (AppConfiguration.RequireCustomerSelectionRadius > 0 || AppConfiguration.ProhibitClockInClockOutRadius > 0
				|| punchRequires(AppConfiguration.Permissions2_RequireCustomerOnPunchIn, AppConfiguration.Permissions2_RequireCustomerOnPunchOut))
		{
			Intent intent = new Intent(AttendanceReportActivity.this, PoiLayersListActivity.class);
			intent.putExtra("ObjectType", "Attendance");
			startActivityForResult(intent, RequestCode_Customer);
		}
		else
			send();
	}

	@Override
	protected void onDestroy()
	{
		// the employees chosen for this screen are not kept for the next punch (e.g. after Back)
		if (isFinishing())
			AttendanceToReport.EmployeesGUIDList.clear();
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled pick sends nothing. On success the number in
		// AppConfiguration.AttendanceCustomerNum goes ahead of any Info already gathered, as
		// <CustomerNum>…</CustomerNum><Info>…</Info>.
		if (requestCode == RequestCode_Customer && resultCode == RESULT_OK)
		{
			AttendanceToReport.AdditionalInfo = "<CustomerNum>" + android.text.TextUtils.htmlEncode(AppConfiguration.AttendanceCustomerNum) + "</CustomerNum>"
					+ AttendanceToReport.AdditionalInfo;
			send();
		}
	}

	private void send()
	{
		final eEntryType type = AttendanceToReport.EntryType;
		// Copied on the UI thread so the worker iterates a fixed list; an empty list means the
		// entry is for the current employee alone.
		final ArrayList<String> employees = new ArrayList<String>(AttendanceToReport.EmployeesGUIDList);
		if (employees.size() == 0)
			employees.add(AppConfiguration.EmployeeGuid);

		new Thread()
		{
			@Override
			public void run()
			{
				m_IsSuccessfullySent = true;
				// One timestamp shared by every row of this batch.
				String date = ServerUpdater.SDF.format(new Date());
				for (String employeeGuid : employees)
				{
					// Protocol 12 and above stores each employee's row with the XML plus display
					// text (entry name, time, customer name), with no network call. Lower
					// protocols send one report per employee, all with the same AdditionalInfo.
					if (AppConfiguration.ServerProtocol >= 12)
					{
						long id = AppConfiguration.DB.insertOutboxRow("", "", "", "", "", date, type, employeeGuid);
						AppConfiguration.DB.updateOutboxRowDisplayRows(AttendanceToReport.AdditionalInfo, id, Utils.getEntryTypeString(type, AttendanceReportActivity.this),
								Utils.ConvertDateToString(new Date()), AppConfiguration.AttendanceCustomerName);
					}
					else
						m_IsSuccessfullySent &= ServerUpdater.SendReport(type, AttendanceToReport.AdditionalInfo, 0, true, false, true);
				}
				// The sync service is started once after all rows are written, not per employee.
				if (AppConfiguration.ServerProtocol >= 12)
					ServerUpdater.runSyncService();
				m_Handler.post(m_UpdateUIAfterSend);
			}
		}.start();
		m_ProgressDialog = ProgressDialog.show(this, getResources().getString(R.string.PleaseWait), getResources().getString(R.string.SendingData), true);
	}

	final Runnable m_UpdateUIAfterSend = new Runnable()
	{
		public void run()
		{
			if (m_ProgressDialog != null && m_ProgressDialog.isShowing())
				m_ProgressDialog.dismiss();
			if (!m_IsSuccessfullySent)
			{
				// Only a direct send can fail here. The message says the entry goes later, and the
				// screen stays open.
				Toast.makeText(AttendanceReportActivity.this, R.string.EntryWillBeSentLater, Toast.LENGTH_LONG).show();
				return;
			}
			// Only an entry for the current employee alone changes the busy status and the saved
			// last entry; attendance for others leaves both as they were.
			if (AttendanceToReport.EmployeesGUIDList.size() == 0)
			{
				// the entry's busy-status rule, where the configuration gives one
				AppConfiguration.eBusyStatus busyStatus = AppConfiguration.BusyStatusRules.get(AttendanceToReport.EntryType);
				if (busyStatus != null && busyStatus != AppConfiguration.eBusyStatus.NoChange)
					AppConfiguration.BusyStatus = busyStatus;
				// Also written to MyPrefsFile so the last entry and its customer outlast the
				// process; commit writes synchronously on the UI thread.
				AppConfiguration.LastAttendanceEntry = AttendanceToReport.EntryType;
				getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE).edit()
					.putString(AppConfiguration.LastAttendanceEntry_TypeString, AttendanceToReport.EntryType.name())
					.putString(AppConfiguration.AttendanceCustomerNum_TypeString, AppConfiguration.AttendanceCustomerNum)
					.putString(AppConfiguration.AttendanceCustomerName_TypeString, AppConfiguration.AttendanceCustomerName).commit();
			}
			// Cleared on success so the next punch is for the current employee again.
			AttendanceToReport.EmployeesGUIDList.clear();
			Toast.makeText(AttendanceReportActivity.this, R.string.EntryWillBeSentSoon, Toast.LENGTH_LONG).show();
			// RESULT_OK tells the caller the entry was queued or sent.
			setResult(RESULT_OK);
			finish();
		}
	};
}
