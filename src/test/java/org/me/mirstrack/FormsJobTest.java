/*
 * Drives the app's form screens end to end under Robolectric and checks what they produce. Each
 * test reaches a FormActivity through the Forms icon, a task's Close item or a distribution scan,
 * fills fields on the ListView of the first FormFragment page and then checks either the
 * FormFieldToSend behind a row or the XML the server object received. The label helpers (position,
 * row, type, field) tie a visible row to its field object, so each check reads the same field the
 * widgets just changed. openForm must run before pickForm or the forms list menu is used, because
 * both read m_Forms. The sent XML is matched as exact substrings, so the order of the tags inside
 * each Field element matters.
 */
package org.me.mirstrack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.RadioGroup;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;

import org.junit.Test;
import org.me.mirstrack.BackgroundServices.ServerSyncService;
import org.me.mirstrack.Camera.CameraActivity;
import org.me.mirstrack.Forms.FormActivity;
import org.me.mirstrack.LinkedSelectionBoxes.LinkedSelectionBoxesActivity;
import org.me.mirstrack.LinkedSelectionBoxes.LinkedSelectionBoxesV2Activity;
import org.me.mirstrack.Location.LocationMngr;
import org.me.mirstrack.Objects.Task;
import org.me.mirstrack.Forms.FormFieldToSend;
import org.me.mirstrack.Forms.FormFragment;
import org.me.mirstrack.Forms.FormTableDataCollectionActivity;
import org.me.mirstrack.Forms.FormTableRowListActivity;
import org.me.mirstrack.Signature.FingerPaintLowMemory;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Forms: the Forms icon → the forms list → FormActivity with its FormFragment pages; filled fields,
 * a signature, then Send puts the form in the outbox and ServerSyncService uploads its file. Then
 * the rules the fields rest on, the field kinds, saved and sent forms, and the task and
 * distribution entries that open a form.
 */
public class FormsJobTest extends AppTestBase {

	/**
	 * Set only by openForm. pickForm and the forms list's menu items read it later in the same
	 * test. JUnit makes a new instance per test method, so tests that begin at Tasks or
	 * Distribution never see a value here.
	 */
	private FormsGroupListActivity m_Forms;

	/** Forms icon → the list grouped by category → the first form opens in FormActivity. */
	private FormActivity openForm() throws Exception {
		startApp();
		tapMenu(grid, R.string.Forms);
		// The list screen is kept because each FormActivity finishes after Send or Save, and later
		// steps go back to this screen for the next form or for its menu.
		m_Forms = open(grid, FormsGroupListActivity.class);
		return pickForm();
	}

	/** Taps the form in the list; FormActivity opens with it. */
	private FormActivity pickForm() throws Exception {
		ExpandableListView elv = (ExpandableListView) m_Forms.findViewById(android.R.id.list);
		// Children of a collapsed group have no place in the flat positions, so the group is
		// expanded first.
		elv.expandGroup(0);
		// With group 0 expanded, the flat positions are 0 for the group header and 1 for its first
		// child, so position 1 picks the first form. The child view is built here because nothing
		// lays the list out during the test.
		elv.performItemClick(elv.getExpandableListAdapter().getChildView(0, 0, true, null, elv), 1, 0);
		return open(m_Forms, FormActivity.class);
	}

	/** Taps the signature field, signs and keeps it. */
	private static void sign(FormActivity form, ListView list) throws Exception {
		int sig = position(list, "Signature");
		// Tapping the signature row does not open an editor in place; it starts
		// FingerPaintLowMemory for a result, which is taken from the shadow queue next.
		list.performItemClick(list.getAdapter().getView(sig, null, list), sig, 0);
		ShadowActivity.IntentForResult paint = shadowOf(form).getNextStartedActivityForResult();
		assertEquals(FingerPaintLowMemory.class.getName(), paint.intent.getComponent().getClassName());
		// The paint activity is built from the very intent the form sent, so it receives whatever
		// extras the form put on it.
		FingerPaintLowMemory fp = Robolectric.buildActivity(FingerPaintLowMemory.class, paint.intent).setup().get();
		fp.findViewById(R.id.getsign).performClick();
		// The tap on getsign keeps the drawing and finishes the paint screen; the wait makes sure
		// that has happened before the form is told of the result.
		waitFor(() -> fp.isFinishing());
		// The result is handed to the form by hand with RESULT_OK and no data intent, so the form
		// learns only the result code and has to find the drawn signature some other way.
		shadowOf(form).receiveResult(paint.intent, Activity.RESULT_OK, null);
	}

	static FormFragment page(FormActivity form, int i) {
		// The ViewPager holds one FormFragment per form page.
		ViewPager pager = (ViewPager) form.findViewById(R.id.pager);
		// The fragment comes from the adapter's own getItem, not from the pager's attached
		// children, and its ListView is the one the tests read and change.
		return (FormFragment) ((android.support.v4.app.FragmentStatePagerAdapter) pager.getAdapter()).getItem(i);
	}

	private static int position(ListView list, String label) {
		// A linear scan in adapter order, so when two fields share a label the first one wins.
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (label.equals(((FormFieldToSend) list.getAdapter().getItem(i)).getLabel()))
				return i;
		// Failing with the missing label names the field in the test report, instead of a later -1
		// index failing somewhere less clear.
		throw new AssertionError("no field " + label);
	}

	/** The row a person sees for the field with this label. */
	private static View row(ListView list, String label) {
		// A new row is built each time, with no view to reuse. The text set by type and the checks
		// made through field afterwards only agree if the adapter binds every new row's widgets to
		// the same FormFieldToSend that getItem returns.
		return list.getAdapter().getView(position(list, label), null, list);
	}

	/**
	 * Works only for rows whose layout has an EditText with the id edit.
	 */
	private static void type(ListView list, String label, String text) {
		((EditText) row(list, label).findViewById(R.id.edit)).setText(text);
	}

	/**
	 * The cast assumes every adapter item is a FormFieldToSend, as position already does.
	 */
	private static FormFieldToSend field(ListView list, String label) {
		return (FormFieldToSend) list.getAdapter().getItem(position(list, label));
	}

	private static void send(FormActivity form) {
		// Menu.FIRST is the form's Send item; the idle step then lets what Send posted run before
		// the caller checks for an alert or for the form finishing.
		shadowOf(form).clickMenuItem(Menu.FIRST);
		idle();
	}

	@Test
	public void fillsAndSendsAFormWithItsSignature() throws Exception {
		FormActivity form = openForm();
		ListView list = page(form, 0).getListView();
		type(list, "Inspector name", "Dana");
		// the signature: FingerPaintLowMemory keeps what was drawn
		sign(form, list);

		// Send checks the fields, hands the form to the outbox and finishes the activity, but
		// nothing is uploaded until the started services run.
		send(form);
		waitFor(() -> form.isFinishing());
		// Runs the services that Send started, including ServerSyncService, which uploads the form
		// and its files.
		runStartedServices();
		waitFor(() -> server.reportsOfType(0x3c).size() == 1);
		// FormFilled (0x3c): the form's XML names the signature file, which the server keeps
		String xml = server.reportsOfType(0x3c).get(0).payload;
		assertTrue(xml.contains("<Field><Guid>fld-01</Guid><Id>Name</Id><IsVisible>1</IsVisible><Value>Dana</Value></Field>"));
		// The signature file is named after its field's GUID, fld-09, which is the same key the
		// saved-form test reads the signature by.
		assertTrue(xml.contains("<File0Name>fld-09_Signature.jpg</File0Name>"));
		// The greedy pattern matches the whole payload and keeps only the capture group, leaving
		// just the text between the File0Guid tags. If there is no such tag, nothing matches and
		// the whole XML is left as it was.
		String fileGuid = xml.replaceAll(".*<File0Guid>([^<]*)</File0Guid>.*", "$1");
		byte[] kept = server.uploadedFile(fileGuid);
		assertNotNull(kept);
		// 0xFF followed by 0xD8 is the JPEG start-of-image marker, so the server received an
		// encoded picture and not raw bitmap data.
		assertEquals((byte) 0xFF, kept[0]);
		assertEquals((byte) 0xD8, kept[1]);
	}

	/**
	 * Send checks every visible field: a required one left empty stops it with an alert naming the
	 * field; a required field hidden by its condition does not, until the condition shows it.
	 */
	@Test
	public void requiredAndConditionalFieldsDecideWhetherTheFormGoesOut() throws Exception {
		FormActivity form = openForm();
		ListView list = page(form, 0).getListView();
		// Sending the untouched form shows an alert titled PleaseFillAllTheFields, and its message
		// is the label of the required field that was left empty.
		send(form);
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(form.getString(R.string.PleaseFillAllTheFields), shadowOf(alert).getTitle().toString());
		assertEquals("Inspector name", shadowOf(alert).getMessage().toString());
		alert.dismiss();

		type(list, "Inspector name", "Dana");
		// Result = Fail shows "Why did it fail", which is required
		Spinner result = (Spinner) row(list, "Result").findViewById(R.id.TemplateSpinner);
		// setSelection alone reports the change only later through the looper, so the listener is
		// also called directly to make the value change at once.
		result.setSelection(2);
		// Position 2 is the Fail entry: the field then holds the text Fail as its value and F as
		// the value behind it.
		result.getOnItemSelectedListener().onItemSelected(result, null, 2, 2);
		assertEquals("Fail", field(list, "Result").getValue());
		assertEquals("F", field(list, "Result").getValueBehind());
		// Choosing Fail is what makes the Why did it fail row visible, and with that its required
		// check starts to count.
		assertEquals(View.VISIBLE, row(list, "Why did it fail").findViewById(R.id.mainView).getVisibility());
		send(form);
		assertEquals("Why did it fail", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// The second Send was refused with an alert naming the newly shown field, so the form is
		// still open.
		assertFalse(form.isFinishing());

		type(list, "Why did it fail", "Leak");
		send(form);
		waitFor(() -> form.isFinishing());
		String xml = sentPayload(0x3c);
		assertTrue(xml.contains("<Id>Result</Id><IsVisible>1</IsVisible><Value>Fail</Value><ValueBehind>F</ValueBehind>"));
		// The XML carries the field's Id, here Why, and not its label, so a change to a label does
		// not show up in the sent form.
		assertTrue(xml.contains("<Id>Why</Id><IsVisible>1</IsVisible><Value>Leak</Value>"));
	}

	/**
	 * The server's input masks (9 digit, ? letter, C any) become MaskedEditText masks; a scanned
	 * barcode must match its field's mask. A text field takes no more than its MaxLength.
	 */
	@Test
	public void masksAndLengthLimits() throws Exception {
		FormActivity form = openForm();
		ListView list = page(form, 0).getListView();
		// The masks are stored on the field objects, so they can be read here without going
		// through the masked edit box.
		assertEquals("##-###-##", field(list, "Plate number").getInputMask());
		assertEquals("AA-###", field(list, "Serial barcode").getInputMask());

		row(list, "Serial barcode").findViewById(R.id.image_scanBarcodeSearch).performClick();
		ShadowActivity.IntentForResult scan = shadowOf(form).getNextStartedActivityForResult();
		// The scan is handed to an outside app by the zxing SCAN action, and its answer comes back
		// in the SCAN_RESULT extra.
		assertEquals("com.google.zxing.client.android.SCAN", scan.intent.getAction());
		shadowOf(form).receiveResult(scan.intent, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "A7-12"));
		// A7-12 has five characters against the six places of AA-###, so the scan is refused and
		// the field keeps whatever it held before.
		assertFalse("A7-12".equals(field(list, "Serial barcode").getValue()));
		// The refusal is reported by a toast built from a custom layout, so its text is read from
		// the toast view's textView.
		assertEquals(form.getString(R.string.InvalidBarcode),
				((android.widget.TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.textView)).getText().toString());
		row(list, "Serial barcode").findViewById(R.id.image_scanBarcodeSearch).performClick();
		scan = shadowOf(form).getNextStartedActivityForResult();
		// A7-123 fills all six places of the mask and is stored as it was scanned.
		shadowOf(form).receiveResult(scan.intent, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "A7-123"));
		assertEquals("A7-123", field(list, "Serial barcode").getValue());

		EditText name = (EditText) row(list, "Inspector name").findViewById(R.id.edit);
		// 50 characters are typed, but only 40 are kept; the field's MaxLength cuts the value to
		// 40.
		name.setText("x".repeat(50));
		assertEquals(40, field(list, "Inspector name").getValue().length());
	}

	/** Save keeps the form in the outbox; Saved forms reopens it with its values and signature. */
	@Test
	public void savedFormReopensAndIsSent() throws Exception {
		FormActivity form = openForm();
		ListView list = page(form, 0).getListView();
		type(list, "Inspector name", "Dana");
		sign(form, list);
		// Menu.FIRST + 1 on the form is Save, which stores the form and finishes the screen
		// without anything going to the server.
		shadowOf(form).clickMenuItem(Menu.FIRST + 1);
		assertTrue(form.isFinishing());

		// On the forms list the same menu id opens the saved forms, a different screen from the
		// form's own Save item.
		shadowOf(m_Forms).clickMenuItem(Menu.FIRST + 1);
		SavedFormsListActivity saved = open(m_Forms, SavedFormsListActivity.class);
		ListView savedList = (ListView) saved.findViewById(android.R.id.list);
		assertEquals(1, savedList.getAdapter().getCount());
		savedList.performItemClick(savedList.getAdapter().getView(0, null, savedList), 0, 0);
		FormActivity reopened = open(saved, FormActivity.class);
		list = page(reopened, 0).getListView();
		assertEquals("Dana", field(list, "Inspector name").getValue());
		// Reopening restores the signature kept under its field GUID, not only the typed values,
		// so it goes out again on Send.
		assertNotNull(AppConfiguration.CurrentFormToSend.getSignature("fld-09"));

		send(reopened);
		waitFor(() -> reopened.isFinishing());
		String xml = sentPayload(0x3c);
		assertTrue(xml.contains("<Value>Dana</Value>"));
		assertNotNull(server.uploadedFile(xml.replaceAll(".*<File0Guid>([^<]*)</File0Guid>.*", "$1")));
		// Sending a saved form also removes it from the saved forms, so it cannot be sent a second
		// time from that list.
		assertEquals(0, AppConfiguration.DB.getSavedFormsAsArray(null).size());
	}

	/** Sent forms (the forms list's menu): resend one, delete one, delete all. */
	@Test
	public void sentFormsAreResentAndDeleted() throws Exception {
		FormActivity form = openForm();
		String[] names = { "Dana", "Lee" };
		for (int n = 0; n < names.length; n++) {
			String name = names[n];
			// The first pass reuses the form from openForm; after that form finishes, the next one
			// is picked again from the kept list screen.
			if (form == null)
				form = pickForm();
			// A final copy, because the lambda passed to waitFor may only capture a variable that
			// is never reassigned.
			FormActivity f = form;
			type(page(f, 0).getListView(), "Inspector name", name);
			send(f);
			waitFor(() -> f.isFinishing());
			runStartedServices();
			int sent = n + 1;
			// Waiting until the sync service has also stopped keeps the next upload from starting
			// while this one is still running.
			waitFor(() -> SentFormsListActivity.getSentForms().size() == sent && !ServerSyncService.IsRunning);
			form = null;
		}

		shadowOf(m_Forms).clickMenuItem(Menu.FIRST + 2);
		SentFormsListActivity sent = open(m_Forms, SentFormsListActivity.class);
		ExpandableListView elv = (ExpandableListView) sent.findViewById(android.R.id.list);
		// Both sent forms are listed as children of the first group.
		assertEquals(2, elv.getExpandableListAdapter().getChildrenCount(0));

		// resend: tap a sent form, Send
		idle();
		elv.performItemClick(elv.getChildAt(1), 1, 0);
		// Item 0 of the dialog shown for a sent form is Send, which queues the form for upload
		// again.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		runStartedServices();
		// Three FormFilled reports means the two first sends plus the one sent again.
		waitFor(() -> server.reportsOfType(0x3c).size() == 3);
		// Everything from the EntryAckGuid tag onwards is cut from both payloads, so only the part
		// before that tag must match between the second original and the one sent again.
		assertEquals(server.reportsOfType(0x3c).get(1).payload.replaceAll("<EntryAckGuid>.*", ""),
				server.reportsOfType(0x3c).get(2).payload.replaceAll("<EntryAckGuid>.*", ""));

		// delete one
		idle();
		elv.performItemClick(elv.getChildAt(1), 1, 0);
		// Item 1 of the same dialog deletes the sent form, which leaves one child in the group.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		waitFor(() -> elv.getExpandableListAdapter().getChildrenCount(0) == 1);

		// delete all sent forms
		shadowOf(sent).clickMenuItem(Menu.FIRST + 1);
		// Delete all asks for confirmation first; the positive button is what clears the list,
		// which leaves no groups at all.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> elv.getExpandableListAdapter().getGroupCount() == 0);
		assertEquals(0, SentFormsListActivity.getSentForms().size());
	}

	/**
	 * A task entry linked to a form (closing an inspection task) opens the form with the task's
	 * number; the entry goes out with the form's XML after the task number.
	 */
	@Test
	public void taskEntryFormGoesOutWithTheTask() throws Exception {
		startApp();
		tapMenu(grid, R.string.Tasks);
		TripleListActivity tasks = open(grid, TripleListActivity.class);
		ListView lv = (ListView) tasks.findViewById(android.R.id.list);
		int pos = -1;
		// When more than one row had this GUID the last one would be taken; when none has it pos
		// stays -1 and building the row fails.
		for (int i = 0; i < lv.getAdapter().getCount(); i++)
			if (((Task) lv.getAdapter().getItem(i)).getTaskGuid().equals("task-0002"))
				pos = i;
		lv.performItemClick(lv.getAdapter().getView(pos, null, lv), pos, 0);
		TableActivity details = open(tasks, TableActivity.class);
		// Close on a task's details screen leads to the forms list marked as a task entry, not to
		// the task being closed at once.
		shadowOf(details).clickMenuItem(10); // Close
		Intent formsIntent = nextStarted(details, FormsListActivity.class);
		assertTrue(formsIntent.getBooleanExtra("IsTaskEntry", false));
		// The started intent is only recorded by Robolectric, so the forms list is built from it
		// here, with its IsTaskEntry extra.
		FormsListActivity forms = Robolectric.buildActivity(FormsListActivity.class, formsIntent).setup().get();
		FormActivity form = open(forms, FormActivity.class);
		ListView list = page(form, 0).getListView();
		// A task entry form begins with an extra first item whose label is the TaskNumber text
		// followed by the task's number.
		assertEquals(form.getString(R.string.TaskNumber) + " : 1002", ((FormFieldToSend) list.getAdapter().getItem(0)).getLabel());
		type(list, "Inspector name", "Dana");
		send(form);
		waitFor(() -> form.isFinishing());
		String xml = sentPayload(0x1a);
		// The task entry goes out as a 0x1a report, whose payload begins with the task number.
		assertTrue(xml.startsWith("<TaskNum>1002</TaskNum>"));
		// This substring may be the same leading TaskNum occurrence as the check above, followed
		// by the task's GUID.
		assertTrue(xml.contains("<TaskNum>1002</TaskNum><TaskGuid>task-0002</TaskGuid>"));
		assertTrue(xml.contains("<Value>Dana</Value>"));
	}

	/** Distribution → Close → the scanned task's linked form opens as that task's entry. */
	@Test
	public void distributionScanOpensTheTasksForm() throws Exception {
		startApp();
		tapMenu(grid, R.string.Distribution);
		// The grid changes to the distribution menu only later, so the test waits until the close
		// label shows among the grid's labels.
		waitFor(() -> menuLabels(grid).contains(AppConfiguration.TaskEntry_CloseTaskLabel));
		GridView menu = (GridView) grid.findViewById(R.id.gridview);
		// Item 0 of the distribution menu is Close, which starts a barcode scan to find the task.
		menu.performItemClick(menu.getAdapter().getView(0, null, menu), 0, 0); // Close
		ShadowActivity.IntentForResult scan;
		// Other activities started for a result, such as the permission screen started at app
		// start, are skipped until the scan intent comes up; the loop needs that scan intent to be
		// in the queue.
		while (!"com.google.zxing.client.android.SCAN".equals((scan = shadowOf(grid).getNextStartedActivityForResult()).intent.getAction()))
			; // past the start's permission prompt
		// The scanned text is the task number 1002, which is how this path finds the task and its
		// linked form.
		shadowOf(grid).receiveResult(scan.intent, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "1002"));
		Intent formIntent = nextStarted(grid, FormActivity.class);
		assertTrue(formIntent.getBooleanExtra("IsTaskEntry", false));
		FormActivity form = Robolectric.buildActivity(FormActivity.class, formIntent).setup().get();
		ListView list = page(form, 0).getListView();
		type(list, "Inspector name", "Dana");
		send(form);
		waitFor(() -> form.isFinishing());
		runStartedServices();
		// This path does not use sentPayload; it runs the services itself and waits for the single
		// 0x1a report.
		waitFor(() -> server.reportsOfType(0x1a).size() == 1);
		assertTrue(server.reportsOfType(0x1a).get(0).payload.startsWith("<TaskNum>1002</TaskNum>"));
	}

	/** Fields whose values come from the server: employees, a sequential number, a web service. */
	@Test
	public void serverFieldsTakeTheServersAnswers() throws Exception {
		FormActivity form = openForm();
		ListView list = page(form, 0).getListView();
		// The Helper button opens a SimpleListActivity of employees, and opening it sends one 0x9
		// request to the server.
		row(list, "Helper").findViewById(R.id.button).performClick();
		SimpleListActivity employees = open(form, SimpleListActivity.class);
		assertEquals(1, server.reportsOfType(0x9).size());
		// Position 1 is the second employee: the field shows Lee Ops, and its GUID emp-0002 goes
		// out later as the value behind it.
		findView(employees.getWindow().getDecorView(), ListView.class).performItemClick(null, 1, 0);
		assertEquals("Lee Ops", field(list, "Helper").getValue());
		// the task types come with the list's own request
		row(list, "Task type").findViewById(R.id.button).performClick();
		SimpleListActivity types = open(form, SimpleListActivity.class);
		ListView typeList = findView(types.getWindow().getDecorView(), ListView.class);
		// The task types arrive in answer to the list's own request, so the test waits for both
		// rows before tapping one.
		waitFor(() -> typeList.getAdapter().getCount() == 2);
		typeList.performItemClick(null, 1, 0);
		assertEquals("Inspection", field(list, "Task type").getValue());

		row(list, "Report number").findViewById(R.id.button).performClick();
		// The sequential number arrives later from the server after a single 0xe9 request, so the
		// test waits for the field to hold 1001.
		waitFor(() -> "1001".equals(field(list, "Report number").getValue()));
		assertEquals(1, server.reportsOfType(0xe9).size());

		row(list, "Check with office").findViewById(R.id.button).performClick();
		waitFor(() -> field(list, "Check with office").getValue() != null);
		// the stand-in answers with the number of fields of the form it was posted
		String count = field(list, "Check with office").getValueBehind();
		assertEquals(count + " fields received", field(list, "Check with office").getValue());
		assertTrue(Integer.parseInt(count) > 0);

		type(list, "Inspector name", "Dana");
		send(form);
		waitFor(() -> form.isFinishing());
		String xml = sentPayload(0x3c);
		assertTrue(xml, xml.contains("<Id>Helper</Id><IsVisible>1</IsVisible><Value>Lee Ops</Value><ValueBehind>emp-0002</ValueBehind>"));
		// For Kind the XML holds the type's GUID as the value and the name as the value behind,
		// the other way round from Helper, while the field object itself shows Inspection as its
		// value.
		assertTrue(xml, xml.contains("<Id>Kind</Id><IsVisible>1</IsVisible><Value>type-0002</Value><ValueBehind>Inspection</ValueBehind>"));
	}

	/**
	 * A picture (ImageSwitcherActivity → the camera) and an attached file go out with the form;
	 * the file field takes only its file types.
	 */
	@Test
	public void picturesAndFilesGoOutWithTheForm() throws Exception {
		FormActivity form = openForm();
		ListView list = page(form, 0).getListView();
		type(list, "Inspector name", "Dana");

		int photos = position(list, "Photos");
		// Tapping the Photos row starts ImageSwitcherActivity for a result, and that screen holds
		// the field's pictures.
		list.performItemClick(list.getAdapter().getView(photos, null, list), photos, 0);
		ShadowActivity.IntentForResult switcherIntent = shadowOf(form).getNextStartedActivityForResult();
		ImageSwitcherActivity switcher = Robolectric.buildActivity(ImageSwitcherActivity.class, switcherIntent.intent).setup().get();
		// no picture yet: the camera opens at once; it writes the picture and returns its file (a device's camera)
		ShadowActivity.IntentForResult camera = shadowOf(switcher).getNextStartedActivityForResult();
		assertEquals(CameraActivity.class.getName(), camera.intent.getComponent().getClassName());
		// A real 64 by 48 JPEG is written to the cache, the file a camera would leave behind for
		// the switcher to load.
		File jpg = new File(form.getCacheDir(), "image.tmp");
		try (FileOutputStream out = new FileOutputStream(jpg)) {
			Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		// The camera's answer gives the picture's path in fileName and a rotation value, and after
		// it the counter shows one picture of one.
		shadowOf(switcher).receiveResult(camera.intent, Activity.RESULT_OK, new Intent().putExtra("fileName", jpg.getPath()).putExtra("rotation", 1));
		assertEquals("1/1", ((TextView) switcher.findViewById(R.id.ImageCounter)).getText().toString());
		// Back ends the switcher with a result intent, which is then passed to the form by hand,
		// since the two activities were built separately.
		switcher.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		shadowOf(form).receiveResult(switcherIntent.intent, Activity.RESULT_OK, shadowOf(switcher).getResultIntent());
		// The picture is counted under its field's GUID, fld-08.
		assertEquals(1, AppConfiguration.CurrentFormToSend.getPicturesNum("fld-08"));

		// the file field takes pdf, txt and log files ("log" has no MIME type, so the app checks the name)
		File exe = new File(form.getCacheDir(), "tool.exe");
		File txt = new File(form.getCacheDir(), "notes.txt");
		Files.write(exe.toPath(), new byte[] { 1, 2, 3 });
		Files.write(txt.toPath(), "meter was replaced".getBytes("UTF-8"));
		// The exe is offered first and refused, then the txt is accepted, so the field ends up
		// holding only the text file.
		for (File f : new File[] { exe, txt }) {
			row(list, "Attachment").findViewById(R.id.button).performClick();
			ShadowActivity.IntentForResult pick = shadowOf(form).getNextStartedActivityForResult();
			shadowOf(form).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(f)));
			// Each pick may show a progress dialog while the file is read, so the checks wait
			// until it is no longer showing.
			waitFor(() -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog) || !ShadowDialog.getLatestDialog().isShowing());
			if (f == exe) {
				assertEquals(form.getString(R.string.YouCanNotSelectThatFileType), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
				assertNull(AppConfiguration.CurrentFormToSend.getFile("fld-14"));
			}
		}
		assertNotNull(AppConfiguration.CurrentFormToSend.getFile("fld-14"));

		send(form);
		waitFor(() -> form.isFinishing());
		String xml = sentPayload(0x3c);
		int files = 0;
		// Counts the FileNGuid tags from File0 upwards until the first number that is missing,
		// fetching each uploaded file on the way.
		for (int i = 0; xml.contains("<File" + i + "Guid>"); i++, files++) {
			String guid = xml.replaceAll(".*<File" + i + "Guid>([^<]*)</File" + i + "Guid>.*", "$1");
			String name = xml.replaceAll(".*<File" + i + "Name>([^<]*)</File" + i + "Name>.*", "$1");
			byte[] kept = server.uploadedFile(guid);
			assertNotNull(name, kept);
			if (name.endsWith(".txt"))
				assertEquals("meter was replaced", new String(kept, "UTF-8"));
		}
		// Two files are expected: the picture and the text file. No signature was drawn in this
		// test, so none is counted.
		assertEquals(2, files);
	}

	/** A table collects added rows (FormTableRowListActivity → FormTableDataCollectionActivity); a static table fills its titled rows. */
	@Test
	public void tablesCollectTheirRows() throws Exception {
		FormActivity form = openForm();
		ListView list = page(form, 0).getListView();
		type(list, "Inspector name", "Dana");

		FormTableRowListActivity rows = openTable(form, list, "Parts table");
		// Menu.FIRST on the row list is Add, which opens an empty record screen for the table.
		shadowOf(rows).clickMenuItem(Menu.FIRST); // Add
		FormTableDataCollectionActivity record = openRecord(rows);
		ListView fields = recordFields(record);
		type(fields, "Part name", "Gasket");
		type(fields, "Quantity", "4");
		record.findViewById(R.id.ButtonAddRow).performClick();
		assertEquals(2, AppConfiguration.CurrentTableRecords.size()); // the template and the new row
		// Back ends the record screen; its result is then passed to the row list by hand, which
		// then shows the one added row.
		back(record);
		shadowOf(rows).receiveResult(record.getIntent(), Activity.RESULT_OK, shadowOf(record).getResultIntent());
		assertEquals(1, ((ListView) rows.findViewById(android.R.id.list)).getAdapter().getCount());
		back(rows);

		rows = openTable(form, list, "Rooms");
		ListView titled = (ListView) rows.findViewById(android.R.id.list);
		assertEquals(2, titled.getAdapter().getCount()); // Hall, Kitchen
		// Position 1 is Kitchen, the second titled row, so its record screen opens next.
		titled.performItemClick(null, 1, 1);
		record = openRecord(rows);
		fields = recordFields(record);
		// Tapping the Clean row's main view sets the box, and it goes out as the value 1.
		row(fields, "Clean").findViewById(R.id.mainView).performClick();
		back(record);
		// Index 1 of the filled flags is Kitchen's, which marks that titled row as filled in.
		assertTrue(field(list, "Rooms").getStaticTableRecordsFilled()[1]);
		back(rows);

		send(form);
		waitFor(() -> form.isFinishing());
		String xml = sentPayload(0x3c);
		assertTrue(xml, xml.contains("<Id>Parts</Id><IsVisible>1</IsVisible><Rows><Row><Fields><Field><Guid>fld-22a</Guid><Id>PartName</Id><IsVisible>1</IsVisible><Value>Gasket</Value></Field><Field><Guid>fld-22b</Guid><Id>Qty</Id><IsVisible>1</IsVisible><Value>4</Value></Field></Fields></Row></Rows>"));
		// The rows of a static table carry their title as the Id, and their fields go out without
		// an IsVisible tag.
		assertTrue(xml, xml.contains("<Row><Id>Kitchen</Id><Fields><Field><Guid>fld-23a</Guid><Id>Clean</Id><Value>1</Value></Field></Fields></Row>"));
	}

	private FormTableRowListActivity openTable(FormActivity form, ListView list, String label) throws Exception {
		int p = position(list, label);
		list.performItemClick(list.getAdapter().getView(p, null, list), p, 0);
		// Tapping a table field's row opens its row list screen rather than showing an editor
		// inside the form.
		return open(form, FormTableRowListActivity.class);
	}

	private FormTableDataCollectionActivity openRecord(FormTableRowListActivity rows) throws Exception {
		return open(rows, FormTableDataCollectionActivity.class);
	}

	private static ListView recordFields(FormTableDataCollectionActivity record) {
		// Lets the record screen's fragment attach to its container before the fragment manager is
		// asked for it.
		idle();
		return ((FormFragment) record.getSupportFragmentManager().findFragmentById(R.id.container)).getListView();
	}

	private static void back(Activity a) {
		// Sends only the key-down event, straight to onKeyDown, which is the part these screens
		// handle for Back.
		a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
	}

	/**
	 * Linked selection boxes: each page offers what fits the choices before it; the last choice
	 * gives the value (the CSV's first column, or the FormDataTable's key) and the chosen path.
	 */
	@Test
	public void linkedBoxesNarrowEachChoice() throws Exception {
		FormActivity form = openForm();
		ListView list = page(form, 0).getListView();

		int p = position(list, "City and street");
		list.performItemClick(list.getAdapter().getView(p, null, list), p, 0);
		Activity boxes = open(form, LinkedSelectionBoxesActivity.class);
		choose(boxes, 0, "Harbour Town");
		// The second page lists only streets that fit the city chosen on the first page, so Hill
		// Lane is not among them.
		assertTrue(choice(boxPage(boxes, 1), "Main Street") >= 0);
		assertEquals(-1, choice(boxPage(boxes, 1), "Hill Lane"));
		choose(boxes, 1, "Harbour Road");
		// Choosing on the last page finishes the boxes screen at once, with no confirm step.
		assertTrue(boxes.isFinishing());
		assertEquals("P2", field(list, "City and street").getValue());
		// The value is the chosen row's key, P2, and the value behind is the chosen path joined by
		// '-'.
		assertEquals("Harbour Town-Harbour Road", field(list, "City and street").getValueBehind());

		p = position(list, "Make and model");
		list.performItemClick(list.getAdapter().getView(p, null, list), p, 0);
		// The second version of the boxes screen, which, per the test's doc comment, reads its
		// choices from a FormDataTable instead of a CSV.
		Activity boxes2 = open(form, LinkedSelectionBoxesV2Activity.class);
		choose(boxes2, 0, "Acme");
		choose(boxes2, 1, "M200");
		assertTrue(boxes2.isFinishing());
		assertEquals("K2", field(list, "Make and model").getValue());
		assertEquals("Acme-M200", field(list, "Make and model").getValueBehind());
	}

	private static ListView boxPage(Activity boxes, int page) {
		// The pager's fragments are created only once the looper runs, so it idles before any page
		// is read.
		idle();
		ViewPager pager = (ViewPager) boxes.findViewById(R.id.pager);
		return ((android.support.v4.app.ListFragment) ((android.support.v4.app.FragmentStatePagerAdapter) pager.getAdapter()).getItem(page)).getListView();
	}

	private static int choice(ListView lv, String text) {
		for (int i = 0; i < lv.getAdapter().getCount(); i++) {
			Object item = lv.getAdapter().getItem(i);
			// A row may be a String[] whose first element is its text, or any other object read
			// through String.valueOf.
			if (text.equals(item instanceof String[] ? ((String[]) item)[0] : String.valueOf(item)))
				return i;
		}
		// Returns -1 for a missing choice, so a caller can assert that a choice is absent.
		return -1;
	}

	private static void choose(Activity boxes, int page, String text) {
		ListView lv = boxPage(boxes, page);
		int i = choice(lv, text);
		assertTrue("no choice " + text + " on page " + page, i >= 0);
		// The row's position is also passed as its id.
		lv.performItemClick(lv.getAdapter().getView(i, null, lv), i, i);
		// Lets the next page rebuild from this choice before it is read.
		idle();
	}

	/**
	 * The date dialog keeps to the field's dates; the task, customer (through its POI layer) and
	 * catalog item (through its category and a quantity) combos take what their lists return.
	 */
	@Test
	public void pickersReturnTheChoice() throws Exception {
		FormActivity form = openForm();
		ListView list = page(form, 0).getListView();

		row(list, "Visit date").findViewById(R.id.ButtonDate).performClick();
		DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// The dialog's limits come from the field's minimum and maximum dates, both compared in
		// milliseconds.
		assertEquals(field(list, "Visit date").getMinValueDate().getTimeInMillis(), date.getDatePicker().getMinDate());
		assertEquals(field(list, "Visit date").getMaxValueDate().getTimeInMillis(), date.getDatePicker().getMaxDate());
		// DatePicker months count from zero, so month 4 shows up as 05 in the value's day, month,
		// year prefix.
		date.updateDate(2026, 4, 15);
		date.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(field(list, "Visit date").getValue(), field(list, "Visit date").getValue().startsWith("15052026"));

		row(list, "Related task").findViewById(R.id.button).performClick();
		TripleListActivity tasks = open(form, TripleListActivity.class);
		pickRow(tasks, "Yearly inspection");
		// The chosen task is kept as its number and title joined by " - " in the value behind.
		assertEquals("1002 - Yearly inspection", field(list, "Related task").getValueBehind());

		// the customer: the POI layers → the layer's customers
		row(list, "Customer").findViewById(R.id.button).performClick();
		Activity layers = open(form, PoiLayersListActivity.class);
		// Position 0, the first POI layer, is picked to reach its customers.
		findView(layers.getWindow().getDecorView(), ListView.class).performItemClick(null, 0, 0);
		pickRow(open(layers, TripleListActivity.class), "Works Ltd");
		assertEquals("Works Ltd", field(list, "Customer").getValue());
		// The customer's GUID is kept apart as additional info, while the value is the name that
		// is shown.
		assertEquals("C-200", field(list, "Customer").getAdditionalInfoGuid());

		// the catalog item: a category, then its item and a quantity
		row(list, "Part used").findViewById(R.id.button).performClick();
		TripleListActivity catalog = open(form, TripleListActivity.class);
		pickRow(catalog, "Parts");
		pickRow(catalog, "Gasket");
		// Tapping an item opens AddCatalogItemActivity for a result, which asks for the quantity.
		ShadowActivity.IntentForResult add = shadowOf(catalog).getNextStartedActivityForResult();
		AddCatalogItemActivity quantity = Robolectric.buildActivity(AddCatalogItemActivity.class, add.intent).setup().get();
		findView(quantity.getWindow().getDecorView(), EditText.class).setText("3");
		// Menu item 1 on the quantity screen confirms the quantity typed in.
		shadowOf(quantity).clickMenuItem(1);
		shadowOf(catalog).receiveResult(add.intent, Activity.RESULT_OK, null);
		assertTrue(catalog.isFinishing());
		assertEquals("Gasket", field(list, "Part used").getCatalogItemName());
		assertEquals("item-0002", field(list, "Part used").getCatalogItemGuid());
		// The field's value is the item GUID, while the button shows the item's name.
		assertEquals("item-0002", field(list, "Part used").getValue());
		assertEquals("Gasket", ((TextView) row(list, "Part used").findViewById(R.id.button)).getText().toString());
	}

	/**
	 * Radio buttons keep the chosen text and its value (NA clears them); the location field asks
	 * for a fix while there is none, then takes the device's as "latitude,longitude,accuracy".
	 */
	@Test
	public void radioButtonsAndCurrentLocation() throws Exception {
		// Location permission is granted before the form opens, so the location button goes to the
		// provider and does not ask for permission.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		FormActivity form = openForm();
		ListView list = page(form, 0).getListView();
		type(list, "Inspector name", "Dana");

		RadioGroup weather = (RadioGroup) row(list, "Weather").findViewById(R.id.TemplateRadioGroup);
		assertEquals(3, weather.getChildCount()); // NA, Dry, Wet
		// RadioGroup.check takes a view id, so these calls rely on the buttons' ids being 0, 1 and
		// 2 in NA, Dry, Wet order.
		weather.check(2);
		assertEquals("W", field(list, "Weather").getValueBehind());
		weather.check(0);
		assertNull(field(list, "Weather").getValue());
		weather.check(2);

		row(list, "Location").findViewById(R.id.image_getCurrentLocation).performClick();
		// No fix yet, so an alert titled NoLocation is shown and the field stays empty.
		assertEquals(form.getString(R.string.NoLocation), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		assertNull(field(list, "Location").getValue());
		Location fix = new Location(LocationManager.NETWORK_PROVIDER);
		fix.setLatitude(32.5);
		fix.setLongitude(34.25);
		fix.setAccuracy(20);
		fix.setTime(System.currentTimeMillis());
		try {
			// The fix is pushed through the shadow LocationManager; the idle step lets it reach
			// the app's listener before the button is tapped again.
			shadowOf((LocationManager) form.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
			idle();
			row(list, "Location").findViewById(R.id.image_getCurrentLocation).performClick();
		} finally {
			// LocationMngr keeps the last fix in a static field, so it is cleared by reflection
			// and cannot carry over into later tests in the same JVM.
			Field location = LocationMngr.class.getDeclaredField("m_Location");
			location.setAccessible(true);
			location.set(null, null);
		}
		// The value is latitude, longitude and accuracy joined by commas; the accuracy is a float,
		// so 20 shows as 20.0.
		assertEquals("32.5,34.25,20.0", field(list, "Location").getValue());

		send(form);
		waitFor(() -> form.isFinishing());
		String xml = sentPayload(0x3c);
		assertTrue(xml, xml.contains("<Id>Weather</Id><IsVisible>1</IsVisible><Value>Wet</Value><ValueBehind>W</ValueBehind>"));
		assertTrue(xml, xml.contains("<Id>Where</Id><IsVisible>1</IsVisible><Value>32.5,34.25,20.0</Value>"));
	}

	/** Taps the list row whose text shows this. */
	private static void pickRow(Activity screen, String text) throws Exception {
		ListView lv = (ListView) screen.findViewById(android.R.id.list);
		// The list may be filled later, so the test waits for an adapter with at least one row.
		waitFor(() -> lv.getAdapter() != null && lv.getAdapter().getCount() > 0);
		for (int i = 0; i < lv.getAdapter().getCount(); i++) {
			View v = lv.getAdapter().getView(i, null, lv);
			// Matches text anywhere in the row's views, so a short text matches the first row that
			// contains it.
			if (textOf(v).contains(text)) {
				lv.performItemClick(v, i, lv.getAdapter().getItemId(i));
				idle();
				return;
			}
		}
		// The message shows the first row's text to help find a wrong label; an empty list never
		// gets this far, because of the wait above.
		throw new AssertionError("no row " + text + " in " + textOf(lv.getAdapter().getView(0, null, lv)));
	}

	private static String textOf(View v) {
		if (v instanceof TextView)
			return ((TextView) v).getText().toString();
		// Joins the text of all child views, depth first, each followed by a space, so a row's
		// separate lines can be searched as one string.
		StringBuilder sb = new StringBuilder();
		if (v instanceof android.view.ViewGroup)
			for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++)
				sb.append(textOf(((android.view.ViewGroup) v).getChildAt(i))).append(' ');
		return sb.toString();
	}
}
