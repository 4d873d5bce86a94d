package org.me.mirstrack;

import java.util.ArrayList;
import java.util.Date;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import org.me.mirstrack.NetworkConnection.ServerUpdater;
import org.me.mirstrack.NetworkConnection.ServerUpdater.eEntryType;
import org.me.mirstrack.Objects.AttendanceToReport;

/**
 * Punch in / punch out. When the punch requires a customer (Permissions2) or a customer radius is
 * configured, the customer is picked first (POI list, PoisAttendance). The entry is queued for the current employee, or for each employee in
 * AttendanceToReport.EmployeesGUIDList (attendance for others).
 */
public class AttendanceReportActivity extends AppCompatBaseActivity
{
	private static final int RequestCode_Customer = 1;

	private final Handler m_Handler = new Handler();
	private ProgressDialog m_ProgressDialog;
	private boolean m_IsSuccessfullySent;

	private final eEntryType[] m_EntryTypes = {eEntryType.PunchIn, eEntryType.PunchOut};

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setTitle(R.string.Attendance);

		ArrayList<String> names = new ArrayList<String>();
		for (eEntryType type : m_EntryTypes)
			names.add(Utils.getEntryTypeString(type, this));
		ListView listView = new ListView(this);
		listView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names));
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				AttendanceToReport.EntryType = m_EntryTypes[position];
				AttendanceToReport.AdditionalInfo = new String();
				if (AppConfiguration.RequireCustomerSelectionRadius > 0 || AppConfiguration.ProhibitClockInClockOutRadius > 0
						|| (AttendanceToReport.EntryType == eEntryType.PunchIn && AppConfiguration.CheckPermission2(AppConfiguration.Permissions2_RequireCustomerOnPunchIn))
						|| (AttendanceToReport.EntryType == eEntryType.PunchOut && AppConfiguration.CheckPermission2(AppConfiguration.Permissions2_RequireCustomerOnPunchOut)))
				{
					Intent intent = new Intent(AttendanceReportActivity.this, PoiLayersListActivity.class);
					intent.putExtra("ObjectType", "Attendance");
					startActivityForResult(intent, RequestCode_Customer);
				}
				else
					send();
			}
		});
		setContentView(listView);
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
		if (requestCode == RequestCode_Customer && resultCode == RESULT_OK)
		{
			AttendanceToReport.AdditionalInfo = "<CustomerNum>" + android.text.TextUtils.htmlEncode(AppConfiguration.AttendanceCustomerNum) + "</CustomerNum>";
			send();
		}
	}

	private void send()
	{
		final eEntryType type = AttendanceToReport.EntryType;
		final ArrayList<String> employees = new ArrayList<String>(AttendanceToReport.EmployeesGUIDList);
		if (employees.size() == 0)
			employees.add(AppConfiguration.EmployeeGuid);

		new Thread()
		{
			@Override
			public void run()
			{
				m_IsSuccessfullySent = true;
				String date = ServerUpdater.SDF.format(new Date());
				for (String employeeGuid : employees)
				{
					if (AppConfiguration.ServerProtocol >= 12)
					{
						long id = AppConfiguration.DB.insertOutboxRow("", "", "", "", "", date, type, employeeGuid);
						AppConfiguration.DB.updateOutboxRowDisplayRows(AttendanceToReport.AdditionalInfo, id, Utils.getEntryTypeString(type, AttendanceReportActivity.this),
								Utils.ConvertDateToString(new Date()), AppConfiguration.AttendanceCustomerName);
					}
					else
						m_IsSuccessfullySent &= ServerUpdater.SendReport(type, AttendanceToReport.AdditionalInfo, 0, true, false, true);
				}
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
				Toast.makeText(AttendanceReportActivity.this, R.string.EntryWillBeSentLater, Toast.LENGTH_LONG).show();
				return;
			}
			if (AttendanceToReport.EmployeesGUIDList.size() == 0)
			{
				AppConfiguration.LastAttendanceEntry = AttendanceToReport.EntryType;
				getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE).edit()
					.putString(AppConfiguration.LastAttendanceEntry_TypeString, AttendanceToReport.EntryType.name())
					.putString(AppConfiguration.AttendanceCustomerNum_TypeString, AppConfiguration.AttendanceCustomerNum)
					.putString(AppConfiguration.AttendanceCustomerName_TypeString, AppConfiguration.AttendanceCustomerName).commit();
			}
			AttendanceToReport.EmployeesGUIDList.clear();
			Toast.makeText(AttendanceReportActivity.this, R.string.EntryWillBeSentSoon, Toast.LENGTH_LONG).show();
			setResult(RESULT_OK);
			finish();
		}
	};
}
