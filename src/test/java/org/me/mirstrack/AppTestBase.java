package org.me.mirstrack;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.me.mirstrack.BackgroundServices.DownloadTransactionsService;
import org.me.mirstrack.BackgroundServices.ServerSyncService;
import org.me.mirstrack.Database.DatabaseManager;
import org.me.mirstrack.Forms.FormFragment;
import org.me.mirstrack.Location.LocationMngr;
import org.me.mirstrack.Logging.OTLog;
import org.me.mirstrack.NetworkConnection.ServerUpdater;
import org.me.mirstrack.NetworkConnection.WSProxy;
import org.me.mirstrack.Objects.AttendanceToReport;
import org.me.mirstrack.Objects.ObjectsParser;
import org.me.mirstrack.Objects.OrderToReport;
import org.me.mirstrack.Objects.POIToSend;
import org.me.mirstrack.Objects.TaskToAdd;
import org.me.mirstrack.Objects.TaskToReport;

import stubserver.DispatchServer;

/**
 * Starts the stand-in dispatch server on a loopback port and the app the way Android does: the
 * launcher intent with the provider file that points the app at the server, then MainActivity's
 * result handed back to GridActivity.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

	/** The app's classes that keep its state in static fields, which a new process starts afresh. */
	private static final Class<?>[] STATEFUL = { AppConfiguration.class, ObjectsParser.class, DatabaseManager.class, OTLog.class,
			ServerUpdater.class, WSProxy.class, ServerSyncService.class, DownloadTransactionsService.class, LocationMngr.class,
			TaskToReport.class, TaskToAdd.class, OrderToReport.class, POIToSend.class, AttendanceToReport.class, FormFragment.class,
			GridActivity.class, AttendanceReportsActivity.class, NewPOIActivity.class, GcmIntentService.class,
			MyFirebaseMessagingService.class, Utils.class };
	/** Their static fields' first values, taken when the first test loads the classes. */
	private static Map<Field, Object> s_FirstValues;

	protected DispatchServer server;
	protected GridActivity grid;

	@Before
	public void startServer() throws Exception {
		newProcess();
		server = new DispatchServer(0, "stubs/server/data.xml");
	}

	@After
	public void stopServer() throws Exception {
		// A sync waiting to retry a failed round would go on into the next test: wake it until its rounds end
		for (int i = 0; i < 500 && (ServerSyncService.IsRunning || DownloadTransactionsService.isRunning); i++) {
			synchronized (ServerSyncService.Lock) {
				ServerSyncService.Lock.notifyAll();
			}
			Thread.sleep(20);
		}
		server.stop();
	}

	/** Each test is a new install, so a new process: the app's statics get their first values again. */
	private static void newProcess() throws Exception {
		if (s_FirstValues == null) {
			s_FirstValues = new HashMap<Field, Object>();
			for (Class<?> cls : STATEFUL)
				for (Field f : cls.getDeclaredFields())
					if (Modifier.isStatic(f.getModifiers()) && !Modifier.isFinal(f.getModifiers()) && !f.isSynthetic()) {
						f.setAccessible(true);
						s_FirstValues.put(f, f.get(null));
					}
			return;
		}
		for (Map.Entry<Field, Object> first : s_FirstValues.entrySet()) {
			Object value = first.getValue();
			// a first value that is a list or map was empty then, and the last test may have filled it
			if (value instanceof Collection)
				((Collection<?>) value).clear();
			else if (value instanceof Map)
				((Map<?, ?>) value).clear();
			else if (value instanceof ContentValues)
				((ContentValues) value).clear();
			first.getKey().set(null, value);
		}
	}

	protected GridActivity startApp() throws Exception {
		File provider = new File(RuntimeEnvironment.getApplication().getCacheDir(), "provider.json");
		try (FileWriter w = new FileWriter(provider)) {
			w.write("{\"Name\":\"LOCAL\",\"URL\":\"http://127.0.0.1:" + server.getPort()
					+ "/ot\",\"URL2\":\"\",\"SMSNumber\":\"\",\"LogoImage\":\"\",\"InvitationNumber\":\"1234\"}");
		}
		// The device's own id, which a real device has and Robolectric leaves empty
		Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "device-0001");
		Intent launch = new Intent(Intent.ACTION_VIEW, Uri.fromFile(provider));
		grid = Robolectric.buildActivity(GridActivity.class, launch).setup().get();
		ShadowActivity.IntentForResult splash = shadowOf(grid).getNextStartedActivityForResult();
		Activity main = finishStarted(splash.intent);
		shadowOf(grid).receiveResult(splash.intent, shadowOf(main).getResultCode(), shadowOf(main).getResultIntent());
		idle();
		return grid;
	}

	/** The labels of the menu that GridActivity shows now, in grid order. */
	protected static List<String> menuLabels(GridActivity grid) {
		GridView gridView = (GridView) grid.findViewById(R.id.gridview);
		List<String> labels = new ArrayList<String>();
		for (int i = 0; i < gridView.getAdapter().getCount(); i++)
			labels.add(((TextView) gridView.getAdapter().getView(i, null, gridView).findViewById(R.id.icon_text)).getText().toString());
		return labels;
	}

	/** Taps the menu icon with this label, as a person would. */
	protected static void tapMenu(GridActivity grid, int labelId) {
		GridView gridView = (GridView) grid.findViewById(R.id.gridview);
		int position = menuLabels(grid).indexOf(grid.getString(labelId));
		assertTrue("no menu icon " + grid.getString(labelId), position >= 0);
		gridView.performItemClick(gridView.getAdapter().getView(position, null, gridView), position, 0);
	}

	/** Runs the activity an intent starts until it finishes, as Android would. */
	protected <T extends Activity> T finishStarted(Intent intent) throws Exception {
		@SuppressWarnings("unchecked")
		Class<T> cls = (Class<T>) Class.forName(intent.getComponent().getClassName());
		ActivityController<T> controller = Robolectric.buildActivity(cls, intent).setup();
		waitFor(() -> controller.get().isFinishing());
		return controller.get();
	}

	/** Runs the services that the app asked Android to start, as Android would. */
	protected static void runStartedServices() throws Exception {
		Intent intent;
		while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
			@SuppressWarnings("unchecked")
			Class<? extends Service> cls = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
			Robolectric.buildService(cls, intent).create().startCommand(0, 1);
		}
	}

	/** Runs the sync that the app asked for and returns the payload of the one entry of this type that reaches the server. */
	protected String sentPayload(int type) throws Exception {
		runStartedServices();
		waitFor(() -> server.reportsOfType(type).size() == 1);
		return server.reportsOfType(type).get(0).payload;
	}

	/** Lets the main looper run what the background threads post to it. */
	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 1000; i++) {
			idle();
			if (condition.getAsBoolean())
				return;
			Thread.sleep(20);
		}
		fail("timed out");
	}

	/** Waits for the activity to start a screen of this class, passing over the others it starts (the permission prompt), and returns its intent. */
	protected static Intent nextStarted(Activity from, Class<?> cls) throws InterruptedException {
		Intent[] found = new Intent[1];
		waitFor(() -> {
			Intent i;
			while ((i = shadowOf(from).getNextStartedActivity()) != null)
				if (i.getComponent() != null && i.getComponent().getClassName().equals(cls.getName()))
					return (found[0] = i) != null;
			return false;
		});
		return found[0];
	}

	/** Runs the screen of this class that the activity starts next. */
	protected static <T extends Activity> T open(Activity from, Class<T> cls) throws InterruptedException {
		return Robolectric.buildActivity(cls, nextStarted(from, cls)).setup().get();
	}

	/** Runs the screen an intent starts and lets it load. */
	protected static <T extends Activity> T open(Intent intent) throws Exception {
		@SuppressWarnings("unchecked")
		Class<T> cls = (Class<T>) Class.forName(intent.getComponent().getClassName());
		T activity = Robolectric.buildActivity(cls, intent).setup().get();
		idle();
		return activity;
	}

	/** The first view of this class in the tree under v. */
	protected static <V extends View> V findView(View v, Class<V> cls) {
		if (cls.isInstance(v))
			return cls.cast(v);
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				V found = findView(((ViewGroup) v).getChildAt(i), cls);
				if (found != null)
					return found;
			}
		return null;
	}
}
