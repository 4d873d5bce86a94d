package org.me.mirstrack.Forms;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import java.util.ArrayList;

import org.me.mirstrack.AppConfiguration;
import org.me.mirstrack.R;

/**
 * Fills one record of the table in AppConfiguration.CurrentTableRecords (record 0 is the
 * template). With the extra RowIndex the record at that index is edited in place; without it new
 * records are collected one after another from copies of the template. Returns IsDirty.
 */
public class FormTableDataCollectionActivity extends FormActivity
{
	private int m_RowIndex;
	private ArrayList<FormFieldToSend> m_Record;
	private String m_InvalidRecordFieldLabel;

	@Override
	protected void initContent()
	{
		setContentView(R.layout.form_table_data_collection_activity);

		Bundle ex = getIntent().getExtras();
		m_RowIndex = (ex != null) ? ex.getInt("RowIndex", -1) : -1;
		if (ex != null)
			setTitle(ex.getString("TableName"));

		Button button = (Button) findViewById(R.id.ButtonAddRow);
		button.setText(m_RowIndex == -1 ? R.string.Add : R.string.OK);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onAddRowClick();
			}
		});

		showRecord();
	}

	private void showRecord()
	{
		if (m_RowIndex == -1)
		{
			m_Record = new ArrayList<FormFieldToSend>();
			for (FormFieldToSend field : AppConfiguration.CurrentTableRecords.get(0))
				m_Record.add(new FormFieldToSend(field));
		}
		else
		{
			m_Record = AppConfiguration.CurrentTableRecords.get(m_RowIndex);
		}

		getSupportFragmentManager().beginTransaction().replace(R.id.container, new FormFragment(this, m_Record)).commit();
	}

	private boolean isRecordValid()
	{
		for (FormFieldToSend field : m_Record)
		{
			if (!isFieldValid(field))
			{
				m_InvalidRecordFieldLabel = field.getLabel();
				return false;
			}
		}
		return true;
	}

	private void onAddRowClick()
	{
		if (!isRecordValid())
		{
			Toast.makeText(this, String.format("%s: %s", getString(R.string.PleaseFillAllTheFields), m_InvalidRecordFieldLabel), Toast.LENGTH_LONG).show();
			return;
		}

		if (m_RowIndex == -1)
		{
			if (AppConfiguration.CurrentTableMaxRowsRecords > 0 && AppConfiguration.CurrentTableRecords.size() - 1 >= AppConfiguration.CurrentTableMaxRowsRecords)
			{
				Toast.makeText(this, getString(R.string.MaxNumOfRowsReached), Toast.LENGTH_LONG).show();
				return;
			}
			AppConfiguration.CurrentTableRecords.add(m_Record);
			setIsDirtyToTrue();
			Toast.makeText(this, getString(R.string.TableRowAdded), Toast.LENGTH_SHORT).show();
			// the next record starts from the template again
			showRecord();
		}
		else
		{
			finishWithResult();
		}
	}

	/**
	 * An edited static-table record is marked filled when any of its fields has a value.
	 */
	private void finishWithResult()
	{
		if (m_RowIndex != -1 && AppConfiguration.StaticTableRecordsFilled != null)
		{
			boolean filled = false;
			for (FormFieldToSend field : m_Record)
			{
				if (field.getType() != FormField.eType.CheckBox && field.getValue() != null && field.getValue().length() > 0)
					filled = true;
				if (field.getType() == FormField.eType.CheckBox && field.getValue() != null && field.getValue().length() > 0
						&& (field.getInitialValueNumber() == null || !field.getValue().equals("" + field.getInitialValueNumber().intValue())))
					filled = true;
			}
			AppConfiguration.StaticTableRecordsFilled[m_RowIndex - 1] = filled;
		}

		Intent intent = new Intent();
		intent.putExtra("IsDirty", m_IsDirty);
		setResult(RESULT_OK, intent);
		finish();
	}

	/**
	 * A web-service SendEntry action inside a table record does not send the form; the form
	 * screen does.
	 */
	@Override
	public void sendEntry()
	{
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		return true;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0)
		{
			finishWithResult();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
