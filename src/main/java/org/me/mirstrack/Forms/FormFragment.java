/*
 * Renders a form as a scrolling list with one row per FormFieldToSend. Each row gets an editor
 * chosen by the field's type, and user input is written straight back into the field objects while
 * the hosting activity is marked dirty. Work that needs the network, the database or another
 * screen runs in one of two ways. Either a short worker thread hands its outcome back through
 * m_Handler and one of the m_UpdateUI... runnables, or a child activity returns through
 * onActivityResult. Because those steps read the field being worked on from
 * AppConfiguration.CurrentFormFieldToSend or m_CurrentFormFieldToSend, a click handler sets them
 * before it starts the task. After any change the adapter is told its data changed, and getView
 * re-reads each visible field, re-evaluates visibility and read-only expressions, and fires any
 * pending auto-activation.
 */
package org.me.mirstrack.Forms;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PointF;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.app.ListFragment;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.util.Linkify;
import android.util.Pair;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import com.vicmikhailau.maskededittext.MaskedEditText;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.UUID;
import org.me.mirstrack.AppConfiguration;
import org.me.mirstrack.BarcodeDetectionActivity;
import org.me.mirstrack.Database.DatabaseManager;
import org.me.mirstrack.ImageSwitcherActivity;
import org.me.mirstrack.LinkedSelectionBoxes.LinkedSelectionBoxesActivity;
import org.me.mirstrack.LinkedSelectionBoxes.LinkedSelectionBoxesV2Activity;
import org.me.mirstrack.Location.LocationMngr;
import org.me.mirstrack.Map.LayerItem;
import org.me.mirstrack.Map.OCMapActivity;
import org.me.mirstrack.NetworkConnection.ServerUpdater;
import org.me.mirstrack.NetworkConnection.WSProxy;
import org.me.mirstrack.Objects.InstantAutoComplete;
import org.me.mirstrack.Objects.ObjectsParser;
import org.me.mirstrack.Objects.TaskToReport;
import org.me.mirstrack.Objects.WebServiceResponse;
import org.me.mirstrack.PoiLayersListActivity;
import org.me.mirstrack.R;
import org.me.mirstrack.Signature.FingerPaintLowMemory;
import org.me.mirstrack.SimpleListActivity;
import org.me.mirstrack.TableActivity;
import org.me.mirstrack.TripleListActivity;
import org.me.mirstrack.Utils;

/**
 * List of form fields to fill in. A click opens the editor activity for that field's type, and the
 * updateUI methods apply the outcome of background work to the field stored in
 * AppConfiguration.CurrentFormFieldToSend.
 *
 * Shows a form as a list, one row per FormFieldToSend, through FormFieldsAdapter. Row callbacks
 * cast getActivity() to FormActivity to mark the form dirty, so the fragment must be hosted by a
 * FormActivity.
 */
@SuppressWarnings("ALL")
public class FormFragment extends ListFragment {

	/**
	 * Equal to the -1 that the date button passes as the first argument of
	 * FormActivity.showDateDialog in populateDate. TIME_DIALOG_ID below matches the -2 passed by
	 * the time button.
	 */
	private final static int DATE_DIALOG_ID = -1;
	private final static int TIME_DIALOG_ID = -2;
	/**
	 * Tone player on the alarm stream at full volume. It is created in onCreate and released in
	 * onDestroy, and stays null when creation fails, so showToast plays a tone only when it
	 * exists.
	 */
	private ToneGenerator m_tg;

	/**
	 * Time in milliseconds of the last accepted tap on a location row's map link. Zero means no
	 * tap yet, and showSelfLocationOnMap then skips its double-tap check.
	 */
	private long m_LastTimeCurrentLocationPressed = 0;
	/**
	 * Holds the most recently started worker thread for reading a chosen file or loading catalog
	 * items. Each new task overwrites it; nothing here joins or stops the earlier thread.
	 */
	private Thread m_ProcessThread;
	/**
	 * Progress dialog of whichever background task started last. Each result runnable begins by
	 * dismissing it, so every task assigns it on the UI thread right after starting its worker.
	 */
	private ProgressDialog m_ProgressDialog;
	/**
	 * Outcome of makeWebServiceCall, written on the worker thread and read by
	 * updateUIAfterWebServiceCall and the response dialog's button. A null value is treated as a
	 * failed call and shows the generic error dialog.
	 */
	private WebServiceResponse m_WebServiceResponse;
	/**
	 * Message produced by the file-reading thread in onActivityResult. The thread resets it to an
	 * empty string before checking, and afterReadFile shows a dialog only when it is non-empty.
	 */
	private String m_FileSelectionErrorString;
	/**
	 * Field whose child activity or scan is in progress. The list click, the single-barcode click
	 * and the file button set it, and onActivityResult writes scan, detection and file results
	 * into it, so it must be assigned before such a request starts.
	 */
	private FormFieldToSend m_CurrentFormFieldToSend;
	/**
	 * Toggle used when scanning goes through FormActivity.m_ScanManager. Each barcode click flips
	 * it and picks the scanning or idle icon to match, and onStart resets it to false.
	 */
	private boolean m_IsScanningSupportsQualcommEA500 = false;
	/**
	 * Success flag shared by the sequential-number thread and the location thread. updateUI and
	 * updateUIAfterCurrentLocation read it after their runnable is posted; both tasks write this
	 * one field.
	 */
	private boolean m_Response;

	/**
	 * Icon of the barcode row that a device scan works with. getView stores here the icon of the
	 * last masked barcode row it builds, and onBarcodeClick swaps this image between the idle and
	 * scanning drawables or clears it when a pending read is stopped.
	 */
	private ImageView m_barcodeImageView;
	/**
	 * Single toast reused by showToast, centred on screen with a short duration. Its content view
	 * is replaced each time a message is shown.
	 */
	private Toast m_customtoast;

	/**
	 * Request codes for child activities. onActivityResult switches on the same numbers, written
	 * there as literals. Other screens are started with 1000 and fall through to its default
	 * branch, which only checks the IsDirty extra.
	 */
	private final int RequestCode_ScanBarcode = 1;
	private final int RequestCode_Signature = 2;
	private final int RequestCode_PictureBarcodeDetection = 3;
	private final int RequestCode_FileSelection = 4;
	private final int RequestCode_WebServiceResponse = 5;
	private final int RequestCode_ScanMultiBarcode = 6;

	/**
	 * Created with the no-argument constructor, so it posts to the looper of the thread that
	 * builds the fragment. Worker threads post the runnables below through it so that dialogs and
	 * views are touched on that thread.
	 */
	public final Handler m_Handler = new Handler();

	/**
	 * Posted by the sequential-number thread once ServerUpdater.SendReport returns; updateUI then
	 * fills the field or shows an error.
	 */
	final Runnable m_UpdateUI = new Runnable() {
		public void run() {
			updateUI();
		}
	};

	/**
	 * Posted by the location thread in showSelfLocationOnMap once AppConfiguration.SelfLocation
	 * has been set or the location was found missing.
	 */
	final Runnable m_UpdateUIAfterCurrentLocation = new Runnable() {
		public void run() {
			updateUIAfterCurrentLocation();
		}
	};

	/**
	 * Posted after the employee list request returns, so the progress dialog is closed and the
	 * employee picker opens.
	 */
	final Runnable m_UpdateUIAfterDownloadEmployeeList = new Runnable() {
		public void run() {
			showEmployeesList();
		}
	};

	/**
	 * Posted by the file-reading thread in onActivityResult in every outcome, including caught
	 * exceptions, so the progress dialog is always dismissed.
	 */
	final Runnable m_UpdateUIAfterReadFile = new Runnable() {
		public void run() {
			afterReadFile();
		}
	};
	/**
	 * Posted after catalog items for a limited category were loaded or cleared; opens the category
	 * list with a CategoryGUID extra.
	 */
	final Runnable m_UpdateUIAfterGetLimitToCatalogCategory = new Runnable() {
		public void run() {
			showLimitToCatalogCategory();
		}
	};
	/**
	 * Posted after the top-level catalog categories were loaded for a catalog field with no
	 * category limit.
	 */
	final Runnable m_UpdateUIAfterGetCatalogItems = new Runnable() {
		public void run() {
			showCatalogItems();
		}
	};
	/**
	 * Posted after WSProxy.webServiceCall returns, whether it produced a response or null.
	 */
	final Runnable m_UpdateUIAfterWebServiceCall = new Runnable() {
		public void run() {
			updateUIAfterWebServiceCall();
		}
	};

	//true if at least one field has a visibility expression; text fields then refresh the list on IME done/next
	private boolean m_IsConditionalForm = false;

	/**
	 * True when the file picker is asked to filter by MIME types; false when extensions are
	 * checked after a file is chosen. Each file button click sets it: false on devices whose
	 * manufacturer is xiaomi, or when an entry in the field's file types has no known MIME type.
	 * The file-reading thread reads it later.
	 */
	private boolean m_UseMimeTypes = true;

	/**
	 * Produces 12 digits with no separators: day first, then month, year and 24-hour time.
	 *
	 * Parses and formats DateTime values in getView. It must read the fixed pattern written at the
	 * end of the DateTime refresh.
	 */
	SimpleDateFormat dateFormat = new SimpleDateFormat("ddMMyyyyHHmm");

	/**
	 * Static copy of the field list, taken on first creation. A fragment rebuilt by the system
	 * through the no-argument constructor can then make a new adapter over the same field objects.
	 * Being static, it is shared by all instances of this fragment.
	 */
	private static ArrayList<FormFieldToSend> m_StaticFormFields;
	/**
	 * Adapter over the form fields. onCreate and several callers cast it to FormFieldsAdapter, so
	 * it must be one.
	 */
	private ArrayAdapter<FormFieldToSend> m_Adapter;
	/**
	 * Row index of the field last acted on. onStart passes it to setSelection so the list reopens
	 * at that row.
	 */
	private int m_CurrentFormFieldPosition;
	/**
	 * Context for dialogs and inflating rows. It stays null after the no-argument constructor
	 * until onCreate rebuilds the adapter from saved state.
	 */
	private Context m_Context;
	/**
	 * Id of the field the current form asks to auto-activate, read from
	 * AppConfiguration.CurrentFormToSend in the adapter's constructor. The matching field is
	 * flagged so that getView starts its scan or web call the first time it binds that row.
	 */
	private String m_AutoActivateFieldID;

	/**
	 * Used when the system re-creates the fragment. onCreate then builds the adapter from
	 * m_StaticFormFields, which holds a list only if an earlier instance was created with the
	 * two-argument constructor.
	 */
	public FormFragment() {
	}

	/**
	 * Builds the adapter at once, so the per-field setup in FormFieldsAdapter's constructor runs
	 * before the fragment is attached: date defaults, initial strings, visibility, read-only state
	 * and the auto-activate mark. AppConfiguration.CurrentFormToSend must already be set, because
	 * that constructor reads it.
	 */
	public FormFragment(Context x_Context, ArrayList<FormFieldToSend> formFields) {
		m_Context = x_Context;
		m_Adapter = new FormFieldsAdapter(x_Context, formFields);
	}

	/**
	 * Prepares the toast and tone player, then keeps the field list available across re-creation.
	 * The fields are kept in the static m_StaticFormFields rather than in the saved Bundle, so a
	 * system-made instance can rebuild its adapter.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// getActivity() is usable here because a fragment is attached to its activity before
		// onCreate runs.
		m_customtoast = new Toast(getActivity());
		m_customtoast.setGravity(Gravity.CENTER, 0, 0);
		m_customtoast
				.setDuration(android.widget.Toast.LENGTH_SHORT);
		
		// ToneGenerator's constructor throws a RuntimeException when the audio system cannot
		// supply a generator. The catch leaves m_tg null, so feedback loses its sound instead of
		// the screen failing to open.
		try {
			m_tg = new ToneGenerator(AudioManager.STREAM_ALARM,
					ToneGenerator.MAX_VOLUME);
		} catch (Exception e) {
			m_tg = null;
		}
		
		// On first creation the adapter made by the two-argument constructor is remembered in the
		// static list. On re-creation with no context, this instance came from the no-argument
		// constructor, so a new adapter wraps the remembered fields. When state exists but
		// m_Context is already set, the existing adapter is kept.
		if (savedInstanceState == null) {
			m_StaticFormFields = ((FormFieldsAdapter) m_Adapter).getItems();
		} else if (m_Context == null) {
			m_Adapter = new FormFieldsAdapter(getActivity(), m_StaticFormFields);
			m_Context = getActivity();
		}

		super.onCreate(savedInstanceState);
	}
	
	@Override
	public void onDestroy() {
		// Frees the generator's native resources and nulls the field so that a late showToast
		// cannot play on a released generator.
		if (m_tg != null) {
			m_tg.release();
			m_tg = null;
		}
		super.onDestroy();
	}

	@Override
	public void onStart() {
		super.onStart();
		// Resetting the toggle means that, on a ScanManager device, the next barcode click after
		// the fragment returns shows the scanning icon again.
		m_IsScanningSupportsQualcommEA500 = false;
		setListAdapter(m_Adapter);
		// Scrolls the list so that the row of the field last clicked, before a child activity was
		// opened, is in view again.
		setSelection(m_CurrentFormFieldPosition);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// ListFragment requires a custom layout to contain a ListView with the id
		// android.R.id.list; the adapter set in onStart is attached to that list.
		View v = inflater.inflate(R.layout.list_forms_main, container, false);
		return v;
	}

	/**
	 * Runs a web-service field's call, either from its button or from auto-activation in getView.
	 * The field is published in AppConfiguration first because makeWebServiceCall and every result
	 * path read it from there.
	 */
	private void onWebServiceClick(FormFieldToSend x_CurrentFormFieldToSend) {
		((FormActivity) getActivity()).setIsDirtyToTrue();
		AppConfiguration.CurrentFormFieldToSend = x_CurrentFormFieldToSend;
		makeWebServiceCall(getContext());
	}
	
	/**
	 * Starts barcode input for a field in one of four ways. Fields with flag 2048 open a
	 * multi-scan list screen. Otherwise the scan runs through the EMDK proxy, through the
	 * ScanManager, or through an external scanner app reached by intent. v is the clicked button
	 * or icon; the device-scanner paths may cast it to ImageView and store it as
	 * m_barcodeImageView.
	 */
	private void onBarcodeClick(int position,
			FormFieldToSend x_CurrentFormFieldToSend, View v) {
		
		// Flag 2048: the field scans several barcodes in a list
		if (x_CurrentFormFieldToSend
				.CheckFlags(2048)) {
			((FormActivity) getActivity()).setIsDirtyToTrue();
			// Position and field are stored so onStart can return to this row; AppConfiguration
			// carries the field to the list screen. m_CurrentFormFieldToSend is not set here,
			// because result code 6 only triggers a redraw.
			m_CurrentFormFieldPosition = position;
			AppConfiguration.CurrentFormFieldToSend = x_CurrentFormFieldToSend;

			Intent intent = new Intent(getActivity(),
					org.me.mirstrack.SimpleListActivity.class);
			intent.putExtra("ObjectType", "FormMultiScan");
			// An empty string stands in for a missing mask so the list screen always receives the
			// InputMask extra.
			String inputMask;
			if (x_CurrentFormFieldToSend.getInputMask() != null)
				inputMask = x_CurrentFormFieldToSend.getInputMask();
			else
				inputMask = "";
			intent.putExtra("InputMask", inputMask);
			// The result comes back as request code 6, which onActivityResult handles by redrawing
			// the rows; the button text then shows the scanned count through
			// getNumOfBarcodesScanned.
			startActivityForResult(intent, RequestCode_ScanMultiBarcode);		
		}
		
		else {
			// Both the fragment field and the AppConfiguration field are set because
			// onActivityResult writes a scan result into the former.
			// AppConfiguration.CurrentArrayAdapter is also the list that
			// updateUIAfterWebServiceCall searches for auto-activate ids.
			m_CurrentFormFieldToSend = x_CurrentFormFieldToSend;
			m_CurrentFormFieldPosition = position;
			AppConfiguration.CurrentFormFieldToSend = x_CurrentFormFieldToSend;
			AppConfiguration.CurrentArrayAdapter = m_Adapter;
			// EMDK path: the same click either starts a read or, when one is pending, stops it.
			// The icon is first reset to idle so that a row left showing the scanning icon by an
			// earlier click is cleared.
			if (((FormActivity) getActivity()).m_EMDKProxy != null) {
				if (m_barcodeImageView != null)
					m_barcodeImageView
							.setImageResource(R.drawable.barcode_scan_32);
	
				// A pending read means this click cancels the scan. The icon reference is dropped
				// so the next click starts fresh with whichever row is clicked.
				if (((FormActivity) getActivity()).m_EMDKProxy.isReadPending()) {
					this.m_barcodeImageView = null;
					((FormActivity) getActivity()).m_EMDKProxy.stopScan();
	
				}
	
				else {
					// v must be an ImageView on this path; the row's scan icon is remembered so it
					// can be reset when the read is stopped later.
					m_barcodeImageView = (ImageView) v;
					((FormActivity) getActivity()).m_EMDKProxy.startScan();
	
					m_barcodeImageView
							.setImageResource(R.drawable.barcode_scan_scanning_32);
	
				}
	
				// Redraws the rows; getView re-runs the second switch and the visibility rules but
				// does not rebuild the icon views.
				m_Adapter.notifyDataSetChanged();
			}

			else if (((FormActivity) getActivity()).m_ScanManager != null) {
				if (m_barcodeImageView == null)
					m_barcodeImageView = (ImageView) v;
				
				// Example: from the onStart value false, the first click sets true and shows the
				// scanning icon, and the second sets false and shows the idle icon.
				m_IsScanningSupportsQualcommEA500 = !m_IsScanningSupportsQualcommEA500;
				m_barcodeImageView
						.setImageResource(m_IsScanningSupportsQualcommEA500 ? R.drawable.barcode_scan_scanning_32
								: R.drawable.barcode_scan_32);
				
				m_Adapter.notifyDataSetChanged();
			}
			
			else {
				// External-scanner path: the SCAN action is answered with a SCAN_RESULT extra
				// under request code 1. When no installed app handles the action,
				// startActivityForResult throws ActivityNotFoundException, and the catch offers
				// the scanner download dialog instead.
				try {
					Intent intent = new Intent(
							"com.google.zxing.client.android.SCAN");
					startActivityForResult(intent, RequestCode_ScanBarcode);
					
				} catch (Exception ex) {
					((FormActivity) getActivity())
							.showDownloadZXINGBarcodeScannerDialog();
				}
			}
		}
	}

	/**
	 * Opens the map on the device's own position, after building AppConfiguration.SelfLocation on
	 * a worker thread while a progress dialog is shown. Lat and Lon come from the stored field
	 * value and only decide whether a location exists.
	 */
	private void showSelfLocationOnMap(Context x_Context, final String Lat,
			final String Lon) {
		// Taps that come within AppConfiguration.DoubleTapInterval of the previous accepted tap
		// are ignored. For example, if that interval were 1000 ms, a tap 400 ms after the last one
		// returns here without opening anything.
		if (m_LastTimeCurrentLocationPressed > 0) {
			if (System.currentTimeMillis() < (m_LastTimeCurrentLocationPressed + AppConfiguration.DoubleTapInterval)) {
				return;
			}
		}

		// The timestamp is recorded before the worker starts, so a second quick tap is rejected
		// even while the first is still loading.
		m_LastTimeCurrentLocationPressed = System.currentTimeMillis();

		final Thread thread = new Thread() {
			public void run() {
				// Only the emptiness of Lat and Lon is checked. The pin itself is placed at
				// LocationMngr's current coordinates, with longitude as x and latitude as y.
				if (Lat.length() > 0 && Lon.length() > 0) {

					PointF TempPoint = new PointF(
							(float) LocationMngr.getLongitudeDouble(),
							(float) LocationMngr.getLatitudeDouble());
					Bitmap pin;
					// A heading of exactly 0 gets the pin image; any other heading gets the arrow
					// image, and the heading is also passed to the layer item.
					if (Float.parseFloat(LocationMngr.getHeading()) == 0) {
						pin = BitmapFactory.decodeResource(
								AppConfiguration.ApplicationContext
										.getResources(), R.drawable.pin_48);
					} else {
						pin = BitmapFactory.decodeResource(
								AppConfiguration.ApplicationContext
										.getResources(), R.drawable.arrow_32);
					}

					// The map screen opened by updateUIAfterCurrentLocation with LayerType Self
					// reads this static layer item.
					AppConfiguration.SelfLocation = new LayerItem("", "",
							TempPoint, Float.parseFloat(LocationMngr
									.getHeading()), pin, false);

					m_Response = true;
				} else {
					m_Response = false;
				}

				// The result is handed back through m_Handler, so the dialog and the activity
				// start happen on the UI thread.
				m_Handler.post(m_UpdateUIAfterCurrentLocation);
			}
		};
		thread.start();

		// Shown after the worker starts. The posted runnable cannot run until this method returns
		// to the looper, so m_ProgressDialog is assigned before updateUIAfterCurrentLocation
		// dismisses it.
		m_ProgressDialog = ProgressDialog.show(x_Context, getResources()
				.getString(R.string.PleaseWait), getResources().getString(
				R.string.LoadingData), true);
	}

	/**
	 * Tells the user no location is available; the single button only closes the dialog. The icon
	 * size follows Utils.isXLargeScreen, as in every dialog in this class.
	 */
	private void showLocationAlertDialog() {
		AlertDialog alertDialog = new AlertDialog.Builder(m_Context).create();
		alertDialog.setTitle(getString(R.string.NoLocation));

		if (Utils.isXLargeScreen())
			alertDialog.setIcon(org.me.mirstrack.R.drawable.info_32);
		else
			alertDialog.setIcon(org.me.mirstrack.R.drawable.info);

		alertDialog.setButton(getString(R.string.OK),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					}
				});
		alertDialog.show();
	}

	/**
	 * Asks the server for a new sequential number on a worker thread. SendReport's boolean result
	 * goes to m_Response, and updateUI copies the number into the current field when it succeeded.
	 */
	private void getSequentialNumber(Context x_Context) {
		final Thread thread = new Thread() {
			public void run() {
				m_Response = ServerUpdater
						.SendReport(
								ServerUpdater.eEntryType.RequestNewSequentialNumber,
								"",
								0,
								false,
								true,
								true);

				// updateUI reads the field from AppConfiguration.CurrentFormFieldToSend, which the
				// sequential-number button set before calling here.
				m_Handler.post(m_UpdateUI);
			}
		};
		thread.start();

		// The same dialog-after-start order as the other tasks; updateUI dismisses it.
		m_ProgressDialog = ProgressDialog.show(x_Context, getResources()
				.getString(R.string.PleaseWait), getResources().getString(
				R.string.LoadingData), true);
	}
	
	/**
	 * Posts the form to a web service on a worker thread. It uses the current field's post
	 * parameter and URL, and the whole form serialized as XML, and stores the reply in
	 * m_WebServiceResponse for updateUIAfterWebServiceCall.
	 */
	private void makeWebServiceCall(Context x_Context) {
		final Context context = x_Context;
		final Thread thread = new Thread() {
			public void run() {						
				String CatalogItemsAsXML = "";
				
				// For task entries the task's catalog items XML is appended after the form XML;
				// otherwise only the form is sent.
				if (((FormActivity) getActivity()).m_IsTaskEntry)
					CatalogItemsAsXML = TaskToReport.getCatalogItemsAsXML(); 
				
				m_WebServiceResponse = WSProxy
						.webServiceCall(
								context,
								AppConfiguration.CurrentFormFieldToSend
										.getPostParameter(),
								AppConfiguration.CurrentFormToSend
										.getFormAsXML(
												getActivity(),
												false,
												true,
												"",
												-1) + CatalogItemsAsXML,
								AppConfiguration.CurrentFormFieldToSend
										.getUrl()

						);

				// Posted whether or not a response was produced; the UI side treats null as an
				// error.
				m_Handler.post(m_UpdateUIAfterWebServiceCall);
			}
		};

		thread.start();

		m_ProgressDialog = ProgressDialog.show(x_Context, getResources()
				.getString(R.string.PleaseWait), getResources().getString(
				R.string.LoadingData), true);
	}
	
	/**
	 * Confirms replacing an existing sequential number. Yes requests a new number, No closes the
	 * dialog, and Clear sets the field's value to null so the row's button shows the
	 * NewSequentialNumber text again.
	 */
	private void showNewSequentialNumberAlertDialog() {
		AlertDialog alertDialog = new AlertDialog.Builder(m_Context).create();
		alertDialog.setTitle(getString(R.string.Attention));
		alertDialog
				.setMessage(getString(R.string.AreYouSureYouWantToGenerateNewSequentialNumber));

		if (Utils.isXLargeScreen())
			alertDialog.setIcon(org.me.mirstrack.R.drawable.help_32);
		else
			alertDialog.setIcon(org.me.mirstrack.R.drawable.help);

		alertDialog.setButton(getString(R.string.Yes),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						getSequentialNumber(m_Context);
					}
				});
		alertDialog.setButton2(getString(R.string.No),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					}
				});

		alertDialog.setButton3(getString(R.string.Clear),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						AppConfiguration.CurrentFormFieldToSend.setValue(null);
						m_Adapter.notifyDataSetChanged();
					}
				});
		alertDialog.show();
	}

/**
 * Generic failure dialog used when a sequential-number request or web-service call fails; OK only
 * closes it.
 */
private void showErrorAlertDialog() {
	AlertDialog myAlertDialog = new AlertDialog.Builder(m_Context).create();
	myAlertDialog.setTitle(getString(R.string.ErrorOccured));
	
	if (Utils.isXLargeScreen()) {
		myAlertDialog.setIcon(R.drawable.info_32);
	}
	else {
		myAlertDialog.setIcon(R.drawable.info);
	}
	
	myAlertDialog.setButton(getString(R.string.OK), new DialogInterface.OnClickListener() {
	public void onClick(DialogInterface dialog, int which) { 
		return;
	} });

	myAlertDialog.show();
}

/**
 * Shows the message carried by a web-service response. The icon follows the response's
 * MessageIcon, the button text comes from the response, and pressing the button applies the
 * response's value or opens its item list.
 */
private void showWebServiceResponseAlertDialog() {
	AlertDialog myAlertDialog = new AlertDialog.Builder(m_Context).create();
	myAlertDialog.setTitle(getString(R.string.Attention));
	myAlertDialog.setMessage(m_WebServiceResponse.getMessageText());
	
	// Only "Critical" and "Warning" get special icons; any other MessageIcon text falls through to
	// the info icon.
	if (m_WebServiceResponse.getMessageIcon().equals("Critical")) {
		if (Utils.isXLargeScreen()) {
			myAlertDialog.setIcon(R.drawable.close_32);
		}
		else {
			myAlertDialog.setIcon(R.drawable.close_64);
		}
	}
	else if (m_WebServiceResponse.getMessageIcon().equals("Warning")) {
		if (Utils.isXLargeScreen()) {
			myAlertDialog.setIcon(R.drawable.warnings_32);
		}
		else {
			myAlertDialog.setIcon(R.drawable.warnings_64);
		}
	}
	else {
		if (Utils.isXLargeScreen()) {
			myAlertDialog.setIcon(R.drawable.info_32);
		}
		else {
			myAlertDialog.setIcon(R.drawable.info);
		}
	}
	
	// The button applies the response the same way as the no-message path in
	// updateUIAfterWebServiceCall. A value fills the field's visible text, additional-info guid
	// and value behind, and an item list opens the list screen instead.
	myAlertDialog.setButton(m_WebServiceResponse.getMessageButtonText(), new DialogInterface.OnClickListener() {
	public void onClick(DialogInterface dialog, int which) { 
		if (m_WebServiceResponse.getValue() != null) {
			AppConfiguration.CurrentFormFieldToSend.setValue(m_WebServiceResponse.getShortText());
			AppConfiguration.CurrentFormFieldToSend.setAdditionalInfoGuid(m_WebServiceResponse.getLongText());
			AppConfiguration.CurrentFormFieldToSend.setValueBehind(m_WebServiceResponse.getValue());

			// An action of exactly "SendEntry" sends the whole entry right after the value is
			// stored. The AutoActivateID action handled in updateUIAfterWebServiceCall is not
			// checked here.
			if ((m_WebServiceResponse.getAction() != null) && (m_WebServiceResponse.getAction().equals("SendEntry"))) {
				((FormActivity) FormFragment.this.getActivity()).sendEntry();
			}
		}
		else if (m_WebServiceResponse.getItems() != null) {
			Intent intent;
			// Started with startActivity, not for a result, so this path gets no request-code 5
			// redraw when the list closes; the redraw below runs when the button is pressed.
			intent = new Intent(getActivity(), SimpleListActivity.class);
			intent.putExtra("ObjectType", "FormWebServiceResponse");
			intent.putExtra("Items", m_WebServiceResponse.getItems());
			intent.putExtra("Title", AppConfiguration.CurrentFormFieldToSend.getLabel());
			startActivity(intent);
		 }
									
		// Redraws immediately so the row shows the value just stored.
		m_Adapter.notifyDataSetChanged();
	  } });

	myAlertDialog.show();
}
	
/**
 * Shown when a GPS-only location field is tapped but LocationMngr has no GPS fix; OK only closes
 * it.
 */
private void showGPSLocationAlertDialog() {
	AlertDialog myAlertDialog = new AlertDialog.Builder(m_Context).create();
	myAlertDialog.setTitle(getString(R.string.NoGPSLocation));
	
	if (Utils.isXLargeScreen()) {
		myAlertDialog.setIcon(R.drawable.info_32);
	}
	else {
		myAlertDialog.setIcon(R.drawable.info);
	}
	
	myAlertDialog.setButton(getString(R.string.OK), new DialogInterface.OnClickListener() {
	public void onClick(DialogInterface dialog, int which) { 
		return; 
	} });
	
	myAlertDialog.show();
}

/**
 * Shows the file-selection error text as the dialog title, with no message body; OK only closes
 * it.
 */
private void showFileSelectionError(String Error) {
	AlertDialog myAlertDialog = new AlertDialog.Builder(m_Context).create();
	myAlertDialog.setTitle(Error);
	
	if (Utils.isXLargeScreen()) {
		myAlertDialog.setIcon(R.drawable.info_32);
	}
	else {
		myAlertDialog.setIcon(R.drawable.info);
	}
	
	myAlertDialog.setButton(getString(R.string.OK), new DialogInterface.OnClickListener() {
	public void onClick(DialogInterface dialog, int which) { 
		return; 
	} });
	
	myAlertDialog.show();
}

/**
 * Shown when location services are off. Yes opens the system location-source settings screen, and
 * No closes the dialog.
 */
private void showLocationNeedsToBeEnabledAlertDialog() {
	AlertDialog myAlertDialog = new AlertDialog.Builder(m_Context).create();
	myAlertDialog.setTitle(getString(R.string.Attention));
	myAlertDialog.setMessage(getString(R.string.OfficeTrackNeedsLocation));
	
	if (Utils.isXLargeScreen()) {
		myAlertDialog.setIcon(R.drawable.help_32);
	}
	else {
		myAlertDialog.setIcon(R.drawable.help);
	}
	
	myAlertDialog.setButton(getString(R.string.Yes), new DialogInterface.OnClickListener() {
	public void onClick(DialogInterface dialog, int which) { 
		// Settings.ACTION_LOCATION_SOURCE_SETTINGS opens the platform screen where the user can
		// turn location on.
		startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
	} });
	myAlertDialog.setButton2(getString(R.string.No), new DialogInterface.OnClickListener() {
	public void onClick(DialogInterface dialog, int which) { 
		return; 
	} });
	
	myAlertDialog.show();
}

/**
 * Shows the same title, message and buttons as showLocationNeedsToBeEnabledAlertDialog, with Yes
 * opening the location settings screen.
 */
private void showClearPromptAlertDialog() {
	AlertDialog myAlertDialog = new AlertDialog.Builder(m_Context).create();
	myAlertDialog.setTitle(getString(R.string.Attention));
	myAlertDialog.setMessage(getString(R.string.OfficeTrackNeedsLocation));
	
	if (Utils.isXLargeScreen()) {
		myAlertDialog.setIcon(R.drawable.help_32);
	}
	else {
		myAlertDialog.setIcon(R.drawable.help);
	}
	
	myAlertDialog.setButton(getString(R.string.Yes), new DialogInterface.OnClickListener() {
	public void onClick(DialogInterface dialog, int which) { 
		startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
	} });
	myAlertDialog.setButton2(getString(R.string.No), new DialogInterface.OnClickListener() {
	public void onClick(DialogInterface dialog, int which) { 
		return; 
	} });
	
	myAlertDialog.show();
}

	/**
	 * Handles taps on whole rows. The tapped field and position are stored first, then the field
	 * type's ordinal selects which child activity to open. Types not listed here are handled by
	 * their own row buttons and views inside getView.
	 */
	public void onListItemClick(ListView parent, View v, int position, long id) {
		super.onListItemClick(parent, v, position, id);
		
		Intent intent;
		
		// Stored in both places before the switch, because child activities read AppConfiguration
		// and onActivityResult reads m_CurrentFormFieldToSend.
		m_CurrentFormFieldToSend = m_Adapter.getItem(position);
		AppConfiguration.CurrentFormFieldToSend = m_CurrentFormFieldToSend;
		m_CurrentFormFieldPosition = position;
		
		// Cases are the ordinals of FormField.eType
		switch (m_CurrentFormFieldToSend.getType().ordinal()) {
			case 12:
			case 14:
				// Read-only table fields ignore the tap, so their rows cannot be edited.
				if (m_CurrentFormFieldToSend.IsReadOnly()) {
					return;
				}
				
				// The data-collection subtype opens a different table screen. The records and the
				// row limit are still handed over through AppConfiguration.
				if ((m_CurrentFormFieldToSend.getSubType() != null) && (m_CurrentFormFieldToSend.getSubType() == FormField.eSubType.Table_DataCollection)) {
					AppConfiguration.CurrentFormFieldToSend = m_CurrentFormFieldToSend;
					AppConfiguration.CurrentTableRecords = m_CurrentFormFieldToSend.getTableRecords();
					// The field's max length is reused as the maximum number of table rows.
					AppConfiguration.CurrentTableMaxRowsRecords = m_CurrentFormFieldToSend.getMaxLength();
					
					intent = new Intent(getActivity(), FormTableDataCollectionActivity.class);
					intent.putExtra("TableName", m_CurrentFormFieldToSend.getLabel());
					intent.putExtra("TableGuid", m_CurrentFormFieldToSend.getGuid());
				}
				else {
					AppConfiguration.CurrentFormFieldToSend = m_CurrentFormFieldToSend;
					AppConfiguration.CurrentTableRecords = m_CurrentFormFieldToSend.getTableRecords();
					AppConfiguration.CurrentTableMaxRowsRecords = m_CurrentFormFieldToSend.getMaxLength();
					
					// The inner test tells eType.Table apart from the other ordinal in this case.
					// Only the other type gets row titles and a filled-rows array.
					if (m_CurrentFormFieldToSend.getType() == FormField.eType.Table) {
						AppConfiguration.StaticTableRecordsTitles = null;
					}
					else {
						String[] tmpTitle;
						tmpTitle = m_CurrentFormFieldToSend.getStaticTableRecordsTitles();
						// Titles are shifted by one with an empty string at index 0. For example,
						// titles [A, B] become ["", A, B], so index k + 1 holds title k.
						AppConfiguration.StaticTableRecordsTitles = new String[tmpTitle.length + 1];
						AppConfiguration.StaticTableRecordsTitles[0] = "";
						
						for (int i = 0; i < tmpTitle.length; i++) {
							AppConfiguration.StaticTableRecordsTitles[i + 1] = tmpTitle[i];
						}
					}
					
					// Set to null for eType.Table, so a value left over from an earlier static
					// table is not reused.
					AppConfiguration.StaticTableRecordsFilled = (m_CurrentFormFieldToSend.getType() != FormField.eType.Table) ? m_CurrentFormFieldToSend.getStaticTableRecordsFilled() : null;

					intent = new Intent(getActivity(), FormTableRowListActivity.class);
					intent.putExtra("TableName", m_CurrentFormFieldToSend.getLabel());
					intent.putExtra("TableGuid", m_CurrentFormFieldToSend.getGuid());
				}
				
				// Request code 1000 lands in onActivityResult's default branch, which marks the
				// form dirty only if the returned intent carries IsDirty set to true.
				startActivityForResult(intent, 1000);
				return;
			case 17:
				AppConfiguration.CurrentFormFieldToSend = m_CurrentFormFieldToSend;
				
				// Linked selection boxes work on the field read from AppConfiguration; the result
				// also returns with code 1000.
				intent = new Intent(getActivity(), LinkedSelectionBoxesActivity.class);
				startActivityForResult(intent, 1000);
				return;
			case 19:
				AppConfiguration.CurrentFormFieldToSend = m_CurrentFormFieldToSend;
				
				intent = new Intent(getActivity(), LinkedSelectionBoxesV2Activity.class);
				startActivityForResult(intent, 1000);
				return;
			case 11:
				((FormActivity) FormFragment.this.getActivity()).setIsDirtyToTrue();
				
				// Opens the picture screen for this form. Deleting is allowed unless flag 256 is
				// set, and the field's max length is passed as the picture limit.
				intent = new Intent(m_Context, ImageSwitcherActivity.class);
				intent.putExtra("ImageType", "Form");
				intent.putExtra("CanDelete", (m_CurrentFormFieldToSend.CheckFlags(256) == false));
				intent.putExtra("NumOfMaxPictures", m_CurrentFormFieldToSend.getMaxLength());
				startActivityForResult(intent, 1000);
				return;
			case 10:
				((FormActivity) FormFragment.this.getActivity()).setIsDirtyToTrue();
				
				// Both branches open FingerPaintLowMemory; the signature result returns as request
				// code 2, which onActivityResult handles by redrawing.
				if (Utils.isLowMemoryDevice()) {
					intent = new Intent(getActivity(), FingerPaintLowMemory.class);
				}
				else {
					intent = new Intent(getActivity(), FingerPaintLowMemory.class);
				}
				
				// The hint first has form tokens replaced by CurrentFormToSend. For task entries
				// with a selected task, task tokens are then replaced as well.
				if (m_CurrentFormFieldToSend.getHint() != null) {
					String tmpHint = AppConfiguration.CurrentFormToSend.getValueAccordingToToken(m_CurrentFormFieldToSend.getHint()); 
					
					if ((((FormActivity) FormFragment.this.getActivity()).m_IsTaskEntry) && (AppConfiguration.SelectedTask != null)) {
						intent.putExtra("SignatureHint", AppConfiguration.SelectedTask.getStringAccordingToToken(tmpHint));
					}
					else {
						intent.putExtra("SignatureHint", tmpHint);
					}
				}
				
				intent.putExtra("SignatureType", "Form");
				startActivityForResult(intent, 2);
				return;
			case 21:
				// Opens picture-based barcode detection. The detected text returns under request
				// code 3 in the barcodes extra and becomes the field's value.
				intent = new Intent(m_Context, BarcodeDetectionActivity.class);
				
				if (((FormActivity) getActivity()).m_IsTaskEntry) {
					// A validation expression is passed only for task entries, and only when it is
					// non-empty.
					if ((m_CurrentFormFieldToSend.getValidationExpression() != null) && (m_CurrentFormFieldToSend.getValidationExpression().length() > 0)) {
						intent.putExtra("ValidationExpression", m_CurrentFormFieldToSend.getValidationExpression());
					}
				}

				startActivityForResult(intent, 3);
				return;
		}
	}
	
/**
 * Closes the progress dialog and applies the sequential-number outcome. On success the number is
 * read from AppConfiguration.SequentialNumber into the field that the button published.
 */
private void updateUI() {
	m_ProgressDialog.dismiss();
	
	// On failure the rows are still redrawn, so the button keeps its previous text or placeholder.
	if (m_Response != true) {
		showErrorAlertDialog();
		m_Adapter.notifyDataSetChanged();
	}
	else {
		AppConfiguration.CurrentFormFieldToSend.setValue(AppConfiguration.SequentialNumber);
		m_Adapter.notifyDataSetChanged();
	}
}

/**
 * Closes the progress dialog. It either reports that there is no location or opens the map with
 * the Self layer that the worker prepared.
 */
private void updateUIAfterCurrentLocation() {
	m_ProgressDialog.dismiss();
	
	if (m_Response != true) {
		showLocationAlertDialog();
	}
	else {
		Intent intent = new Intent(m_Context, OCMapActivity.class);
		intent.putExtra("LayerType", "Self");
		startActivity(intent);
	}
}


/**
 * Applies a web-service reply in order of priority. A null reply shows an error; a reply that asks
 * for a message shows the response dialog; otherwise a value is stored, or else an item list is
 * opened. Rows are redrawn at the end in every case.
 */
private void updateUIAfterWebServiceCall() {
	m_ProgressDialog.dismiss();
	
	if (m_WebServiceResponse == null) {
		showErrorAlertDialog();
	}
	else {
		// When a message is needed, value and items are applied only when its button is pressed,
		// not here.
		if (m_WebServiceResponse.needToDisplayMessage()) {
			showWebServiceResponseAlertDialog();
		}
		else if (m_WebServiceResponse.getValue() != null) {
			AppConfiguration.CurrentFormFieldToSend.setValue(m_WebServiceResponse.getShortText());
			AppConfiguration.CurrentFormFieldToSend.setAdditionalInfoGuid(m_WebServiceResponse.getLongText());
			AppConfiguration.CurrentFormFieldToSend.setValueBehind(m_WebServiceResponse.getValue());
			
			String tmpWebServiceAction;
			
			tmpWebServiceAction = m_WebServiceResponse.getAction();
			
			// A null action means the reply only fills the field.
			if (tmpWebServiceAction != null) {
				if (tmpWebServiceAction.equals("SendEntry")) {
					((FormActivity) FormFragment.this.getActivity()).sendEntry();
				}
				else if (tmpWebServiceAction.startsWith("AutoActivateID:")) {		
					// Everything after the first colon is taken as one id. For example,
					// "AutoActivateID:F7" gives "F7", and each field whose id equals "F7" is
					// flagged; the remainder is not split further.
					String IDsToBeActivated = tmpWebServiceAction.substring(tmpWebServiceAction.indexOf(":") + 1);
					
					// The fields are read from AppConfiguration.CurrentArrayAdapter, not
					// m_Adapter. The flag takes effect in getView, where the redraw at the end of
					// this method binds the row and starts its scan or call.
					for (FormFieldToSend fieldToSend : ((FormFieldsAdapter) AppConfiguration.CurrentArrayAdapter).getItems()) {
						if (IDsToBeActivated.equals(fieldToSend.getId())) {
							fieldToSend.setIsAutoActivate(true);
						}
					}
				}
			}

		}
		else if (m_WebServiceResponse.getItems() != null) {
			Intent intent;
			intent = new Intent(getActivity(), SimpleListActivity.class);
			intent.putExtra("ObjectType", "FormWebServiceResponse");
			intent.putExtra("Items", m_WebServiceResponse.getItems());
			intent.putExtra("Title", AppConfiguration.CurrentFormFieldToSend.getLabel());
			// Request code 5 brings the list screen's return back to onActivityResult, which only
			// redraws the rows.
			startActivityForResult(intent, 5);
		}
	}
	
	// This redraw is what lets flagged fields auto-activate in getView and lets the button show
	// the new value.
	m_Adapter.notifyDataSetChanged();
}
	

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        switch (requestCode) {
            case 1:
                // The non-short-circuit & still evaluates both operands; a scan is applied only on
                // RESULT_OK when a target field is set.
                if ((resultCode == Activity.RESULT_OK) & (m_CurrentFormFieldToSend != null)) {
                    String scanResult = intent.getStringExtra("SCAN_RESULT");
                    // When the field has an input mask, a scan that does not fit the mask is
                    // rejected with the red toast and tone, and the value is left unchanged.
                    if (m_CurrentFormFieldToSend.getInputMask() != null && m_CurrentFormFieldToSend.getInputMask().length() > 0) {
                        if (Utils.isStringMatchMaskedEditTextPattern(scanResult, m_CurrentFormFieldToSend.getInputMask())) {
                            m_CurrentFormFieldToSend.setValue(scanResult);
                            m_Adapter.notifyDataSetChanged();
                        } else {
                            showToast(getString(R.string.InvalidBarcode));
                        }
                    } else {
                        // Without a mask any scanned text is accepted as is.
                        m_CurrentFormFieldToSend.setValue(scanResult);
                        m_Adapter.notifyDataSetChanged();
                    }
                }
                break;
            case 2:
            case 5:
            case 6:
                // These child screens need no data from the result here, only a redraw, so rows
                // show whatever changed in the shared field objects.
                m_Adapter.notifyDataSetChanged();
                break;
            case 3:
                if (resultCode == Activity.RESULT_OK) {
                    if (intent != null) {
                        // The detection screen returns its text in the barcodes extra; the row
                        // later shows up to three of its lines.
                        String barcodes = intent.getStringExtra("barcodes");
                        m_CurrentFormFieldToSend.setValue(barcodes);
                        m_Adapter.notifyDataSetChanged();
                    }
                }
                break;

            case 4: // File selection: checked against size limit and allowed types, then stored
                if (resultCode == Activity.RESULT_OK) {
                    // The chosen file's uri. The reading, size and type checks and the database
                    // write happen on a worker thread, so large files do not block the UI.
                    final Uri uri = intent.getData();
                    m_ProcessThread  =  new Thread()  {
                        public void run()  {
                            try {
                                // The Pair holds the display name first and the size as text
                                // second; a null size skips the size check.
                                Pair<String, String> fileNameAndSize = Utils.getFileNameAndSize(uri);
                                m_FileSelectionErrorString = "";
                                // Integer division by one million turns bytes into whole megabytes
                                // before the comparison. With a limit of 2, a file of 2,999,999
                                // bytes gives 2 and passes, while 3,000,000 gives 3 and is
                                // rejected. A size too large for int makes parseInt throw, and
                                // that lands in the generic catch.
                                if (fileNameAndSize.second != null && Integer.parseInt(fileNameAndSize.second)/1000000 > m_CurrentFormFieldToSend.getFileSizeLimit()) {
                                    m_FileSelectionErrorString = String.format(getString(R.string.YouCanNotSelectFileLargerThan),m_CurrentFormFieldToSend.getFileSizeLimit());
                                } else {
                                    boolean fileTypeOK = false;
                                    // Extension checks run only when the picker could not filter
                                    // by MIME type. Entries containing a slash are MIME types and
                                    // are skipped here.
                                    if (!m_UseMimeTypes) {
                                        for (String curr : m_CurrentFormFieldToSend.getFileType().split(",")) {
                                            if (!curr.contains("/")) {
                                                // Case-insensitive suffix match. For example, a type
                                                // list "pdf,zip" accepts "Report.ZIP".
                                                if (fileNameAndSize.first.toLowerCase().endsWith(curr.toLowerCase())) {
                                                    fileTypeOK = true;
                                                }
                                            }
                                        }
                                    }
                                    // With MIME filtering on, the picker has already filtered, so
                                    // every file chosen reaches the storing branch.
                                    if (!m_UseMimeTypes && !fileTypeOK)
                                        m_FileSelectionErrorString = getString(R.string.YouCanNotSelectThatFileType);
                                    else {
                                        InputStream in = AppConfiguration.ApplicationContext.getContentResolver().openInputStream(uri);
                                        // The whole file is read into memory before it is written
                                        // to the files table.
                                        byte[] fileToUpload = Utils.inputStreamToByteArray(in);
                                        ((FormActivity) getActivity()).setIsDirtyToTrue();
                                        // A random UUID becomes the file's name on the server. The
                                        // database key joins the field guid and that UUID with an
                                        // underscore, so each upload gets a distinct key.
                                        String randomFileNameOnServer = UUID.randomUUID().toString();
                                        String uniqueKey = String.format("%s_%s", m_CurrentFormFieldToSend.getGuid(), randomFileNameOnServer);
                                        // A field holds one file, so any earlier row for this
                                        // field is deleted before the new one is inserted.
                                        if (AppConfiguration.CurrentFormToSend.getFile(m_CurrentFormFieldToSend.getGuid()) != null) {
                                            long id = AppConfiguration.CurrentFormToSend.getFile(m_CurrentFormFieldToSend.getGuid()).getID();
                                            AppConfiguration.DB.deleteFilesRowByID(id);
                                        }
                                        long row = AppConfiguration.DB.insertFilesRow(AppConfiguration.CurrentOutboxID, uniqueKey, AppConfiguration.CurrentFormToSend != null ? AppConfiguration.CurrentFormToSend.getGuid() : "", fileToUpload,  null, DatabaseManager.eFileType.File, Utils.getCurrentEventTimeStamp(), fileNameAndSize.first);
                                        // The form records the inserted row id, server name and
                                        // display name under the field guid; row text and the
                                        // clear button read it back through getFileName and
                                        // getFile.
                                        AppConfiguration.CurrentFormToSend.setFile(new FormPictureAndID(row, randomFileNameOnServer, fileNameAndSize.first), m_CurrentFormFieldToSend.getGuid());
                                        // A non-null value behind marks the field as holding a
                                        // file, so the file button ignores clicks until the clear
                                        // icon removes it.
                                        m_CurrentFormFieldToSend.setValueBehind(randomFileNameOnServer);
                                        m_CurrentFormFieldToSend.setValue(fileNameAndSize.first != null ? fileNameAndSize.first : "");
                                    }
                                }
                            } catch (FileNotFoundException e) {
                                e.printStackTrace();
                                m_FileSelectionErrorString = getString(R.string.ErrorOccured);
                            } catch (IOException e) {
                                e.printStackTrace();
                                m_FileSelectionErrorString = getString(R.string.ErrorOccured);
                            } catch (Exception e) {
                                e.printStackTrace();
                                m_FileSelectionErrorString = getString(R.string.ErrorOccured);
                            }
                            // Posted in every outcome, since the catches do not rethrow, so the
                            // progress dialog is always dismissed.
                            m_Handler.post(m_UpdateUIAfterReadFile);
                        }

                    };
                    m_ProcessThread.start();
                    // Shown after the worker starts; afterReadFile, run on the UI thread,
                    // dismisses it.
                    m_ProgressDialog = ProgressDialog.show(getActivity(), getResources().getString(R.string.PleaseWait),
                            getResources().getString(R.string.LoadingData), true);
                }
                break;
            default:
                // Covers request code 1000 and any other code. The form is marked dirty only when
                // the child screen returned an intent with IsDirty set to true; a cancelled return
                // with no intent changes nothing.
                if (intent != null && intent.getBooleanExtra("IsDirty", false)) {
                    ((FormActivity) getActivity()).setIsDirtyToTrue();
                }
                break;
        }

    }

    /**
     * Shows a message in the red toast layout and plays tone 28 when a tone generator exists.
     * Reusing m_customtoast replaces any message already showing.
     */
    private void showToast(String str) {
        View view =  getLayoutInflater().inflate(R.layout.toast_red, null);
        if (m_tg != null)
            m_tg.startTone(28);
        TextView tv = (TextView)view.findViewById(R.id.textView);
        tv.setText(str);
        m_customtoast.setView(view);
        m_customtoast.show();
    }

    /**
     * Runs on the UI thread after the file thread. It closes the dialog, then either shows the
     * error or redraws so the button shows the stored file name.
     */
    private void afterReadFile() {
        m_ProgressDialog.dismiss();
        if (m_FileSelectionErrorString != null && m_FileSelectionErrorString.length() > 0) {
            showFileSelectionError(m_FileSelectionErrorString);
        } else {
            m_Adapter.notifyDataSetChanged();
        }
    }

    /**
     * Wires a DateTime row's date and time buttons. Each button carries its field as a tag, so the
     * click handler needs no captured position. Buttons on read-only fields (flag 4) get no
     * listener.
     */
    private void populateDate(View rowView, FormFieldToSend formField) {

        if (formField.getSubType() == FormField.eSubType.Calendar_DateTime || formField.getSubType() == FormField.eSubType.Calendar_Date) {
            Button buttonDate = (Button)rowView.findViewById(R.id.ButtonDate);
            // Set the width of the button to be 55% of the screen width
            buttonDate.setWidth((AppConfiguration.ScreenWidth * 55) / 100 );
            // The tag is read back in onClick, so showDateDialog receives the field bound to this
            // button.
            buttonDate.setTag(formField);
            if (!formField.CheckFlags(4))
                buttonDate.setOnClickListener(new View.OnClickListener() {
                    // The dialog also gets m_Adapter so it can redraw the list after a date or
                    // time is picked.
                    public void onClick(View v) {
                        ((FormActivity) getActivity()).setIsDirtyToTrue();
                        ((FormActivity) getActivity()).showDateDialog(-1, (FormFieldToSend) v.getTag(), m_Adapter);
                    }
                });
        }
        if (formField.getSubType() == FormField.eSubType.Calendar_DateTime || formField.getSubType() == FormField.eSubType.Calendar_Time) {
            Button buttonTime =(Button)rowView.findViewById(R.id.ButtonTime);
            // Set the width of the button to be 45% of the screen width
            buttonTime.setWidth((AppConfiguration.ScreenWidth * 45) / 100 );
            buttonTime.setTag(formField);
            if (!formField.CheckFlags(4))
                buttonTime.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        ((FormActivity) getActivity()).setIsDirtyToTrue();
                        ((FormActivity) getActivity()).showDateDialog(-2, (FormFieldToSend) v.getTag(), m_Adapter);
                    }
                });
        }
    }

    /**
     * Opens the employee picker after the employee list request; the picker writes into
     * AppConfiguration.CurrentFormFieldToSend, which the button set.
     */
    private void showEmployeesList() {
        m_ProgressDialog.dismiss();
        Intent intent = new Intent(getActivity(), SimpleListActivity.class);
        intent.putExtra("ObjectType","FormEmployees");
        startActivity(intent);
    }

    /**
     * Opens the task-type picker directly; unlike the employee and catalog lists, no download or
     * progress dialog comes first.
     */
    private void showTaskTypesList() {
        Intent intent = new Intent(getActivity(), SimpleListActivity.class);

        intent.putExtra("ObjectType","FormTaskTypes");
        startActivity(intent);
    }

    /**
     * Opens the catalog list for a limited category. A category guid on the field is used as is.
     * Otherwise the category code, with task tokens replaced, is looked up in the database and
     * turned into a category guid.
     */
    private void showLimitToCatalogCategory() {
        m_ProgressDialog.dismiss();
        Intent intent = new Intent(getActivity(), TripleListActivity.class);
        intent.putExtra("ListType","Form");
        String limitToCatalogCategoryGuid = AppConfiguration.CurrentFormFieldToSend.getLimitToCatalogCategoryGuid();
        if (limitToCatalogCategoryGuid != null && limitToCatalogCategoryGuid.length() > 0) {
            intent.putExtra("CategoryGUID", limitToCatalogCategoryGuid);
        } else {
            String limitToCatalogCategoryCode = AppConfiguration.CurrentFormFieldToSend.getLimitToCatalogCategoryCode();

            // Tokens are replaced only when the code contains both brackets and a task is
            // selected.
            if (limitToCatalogCategoryCode != null && limitToCatalogCategoryCode.contains("[") && limitToCatalogCategoryCode.contains("]") && AppConfiguration.SelectedTask != null) {
                limitToCatalogCategoryCode = AppConfiguration.SelectedTask.getStringAccordingToToken(limitToCatalogCategoryCode);
            }
            // The category id found by code is concatenated into a string before
            // getCatalogItemCategoryGuid looks up its guid.
            intent.putExtra("CategoryGUID",AppConfiguration.DB.getCatalogItemCategoryGuid("" + AppConfiguration.DB.getCatalogCategoryID(null, limitToCatalogCategoryCode)));
        }
        startActivity(intent);
    }

    /**
     * Opens the catalog list after the top-level categories were loaded; no category extra is
     * passed.
     */
    private void showCatalogItems() {
        m_ProgressDialog.dismiss();
        Intent intent = new Intent(getActivity(), TripleListActivity.class);
        intent.putExtra("ListType","Form");
        startActivity(intent);
    }

    /**
     * Lets the hosting activity redraw rows after it changes fields, such as after a date dialog
     * or a returned selection.
     */
    public void refresh() {
        m_Adapter.notifyDataSetChanged();
     }

    /**
     * Nothing extra is saved. The field list survives re-creation through the static
     * m_StaticFormFields instead of the Bundle.
     */
    @Override
    public void onSaveInstanceState(Bundle outstate) {
        super.onSaveInstanceState(outstate);
    }

    @Override
    public void onViewStateRestored(Bundle bundle) {
        super.onViewStateRestored(bundle);
    }

    /**
     * Adapter that owns the form's field list and builds one row per field. The ArrayAdapter base
     * is created empty; count and item lookups are overridden to read the list passed in, so the
     * base class's add and remove methods would not change what is shown.
     */
    public class FormFieldsAdapter extends ArrayAdapter<FormFieldToSend>
    {
        private ArrayList<FormFieldToSend> items;
        private LayoutInflater m_Inflater;

        public FormFieldsAdapter(Context context, ArrayList<FormFieldToSend> items) {
            // Resource id 0 is safe because getView is overridden and never asks the base class to
            // inflate a row.
            super(context, 0);
            // Read before the loop so that the matching field is flagged while fields are
            // prepared.
            m_AutoActivateFieldID = AppConfiguration.CurrentFormToSend.getAutoActivateFieldId();
            m_Inflater = (LayoutInflater)context.getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);

            // Prepares each field once, before any row is drawn. It sets date defaults and
            // normalises date values, fills initial strings, works out starting visibility and
            // read-only state, and marks the auto-activate field.
            for (FormFieldToSend curr: items) {
                if (curr.getType() == FormField.eType.DateTime) {
                    // An empty DateTime value starts from the field's initial date, or the current
                    // time when none is set, and the optional offset is then added.
                    if (curr.getValue() == null || curr.getValue().length() == 0) {
                        Calendar tempCal;
                        if (curr.getInitialValueDate() != null)
                            tempCal = curr.getInitialValueDate();
                        else
                            tempCal = Calendar.getInstance();
                        if (curr.getInitialValueDateOffset() != null)
                           tempCal = Utils.addCalendar(tempCal,curr.getInitialValueDateOffset());
                        curr.setCurrCalendar(tempCal);
                    } else {
                        try {
                            // A stored value is parsed with the fixed ddMMyyyyHHmm pattern; on a
                            // parse failure the field's calendar keeps what it already held.
                            Date dt = dateFormat.parse(curr.getValue());
                            Calendar tempCal = new GregorianCalendar();
                            tempCal.setTime(dt);
                            curr.setCurrCalendar(tempCal);
                        } catch (Exception e) {

                        }
                    }
                    // The value is rewritten from the calendar in the fixed pattern, so every
                    // DateTime value is 12 digits with the day first and the time last, for
                    // example ending in 1407 for 14:07.
                    curr.setValue(dateFormat.format(curr.getCurrCalendar().getTime()));
                } else {
                    // Initial strings apply only while the value is still null, so a value already
                    // entered or restored is kept.
                    if (curr.getInitialValueString() != null && curr.getValue() == null)  {
                        String newString = curr.getInitialValueString();
                        // Task tokens are replaced first. POI tokens are tried next only if
                        // brackets remain, so a token the task could not resolve can still be
                        // filled from the form's POI.
                        if (newString != null && newString.contains("[") && newString.contains("]") && AppConfiguration.SelectedTask != null) {
                            newString = AppConfiguration.SelectedTask.getStringAccordingToToken(newString);
                        }
                        if (newString != null && newString.contains("[") && newString.contains("]") && AppConfiguration.CurrentFormToSend.getPoi() != null) {
                            newString = AppConfiguration.CurrentFormToSend.getPoi().getStringAccordingToToken(newString);
                        }
                        curr.setValue(newString);
                    }
                }
                // A visibility expression is evaluated against all form fields. Any exception
                // leaves the field's visibility as it was, and fields without an expression are
                // made visible.
                if (curr.getVisibleExpression() != null && curr.getVisibleExpression().length() > 0) {
                    try {
                        // Set before evaluation, so a form with any visibility expression counts
                        // as conditional even if evaluation throws. Text rows built later then
                        // refresh the list on the keyboard's done and next actions.
                        m_IsConditionalForm = true;
                        if (Utils.isSatisfied(curr.getVisibleExpression(), AppConfiguration.CurrentFormToSend.getFields()))
                            curr.setIsVisible(true);
                        else
                            curr.setIsVisible(false);
                    } catch (Exception e) {
                    }
                } else
                    curr.setIsVisible(true);
                // A read-only expression takes precedence over flag 4; only when there is no
                // expression does the flag decide.
                if (curr.getReadOnlyExpression() != null && curr.getReadOnlyExpression().length() > 0) {
                    try {
                        if (Utils.isSatisfied(curr.getReadOnlyExpression(), AppConfiguration.CurrentFormToSend.getFields()))
                            curr.setIsReadOnly(true);
                        else
                            curr.setIsReadOnly(false);
                    } catch (Exception e) {

                    }
                } else {
                    if (curr.CheckFlags(4))
                        curr.setIsReadOnly(true);
                    else
                        curr.setIsReadOnly(false);
                }
                // Flags the field that the form named; getView later starts its scan or web call
                // once and clears the flag.
                if (m_AutoActivateFieldID != null && m_AutoActivateFieldID.equals(curr.getId()))
                    curr.setIsAutoActivate(true);
            }
            // The list is stored after the loop, and the fields are changed in place, so
            // m_StaticFormFields and the activity share these same objects.
            this.items = items;
        }

        @Override
        public int getViewTypeCount() {
            return items.size();
        }

        @Override
        public FormFieldToSend getItem(int position) {
            return items.get(position);
        }

        public ArrayList<FormFieldToSend> getItems() {
            return items;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public int getItemViewType(int position)
        {
            return position;
        }

        // Returns the id of the item at the specified position
        @Override
        public long getItemId(int pos)
        {
            return pos;
        }

        @Override
        public View getView(final int position, View view, ViewGroup parent)
        {
            View v = view;

            // getItemViewType returns the position, so this is the field at this position.
            final FormFieldToSend currFormField = items.get(getItemViewType(position));

            // Listeners created below capture currFormField and position; this is correct only
            // because a recycled view always belongs to the same position.
            if (v == null)
            {
                // A field with no type gets a plain two-line row.
                if (currFormField.getType() == null)
                {
                    if (AppConfiguration.isRTL())
                    {
                        v = m_Inflater.inflate(R.layout.double_list_row_rtl, null);
                    } else
                    {
                        v = m_Inflater.inflate(R.layout.double_list_row_ltr, null);
                    }
                } else
                {
                    // flag 1: required, 2: multi line, 4: read only
                    switch (currFormField.getType())
                    {
                        case TextBox:
                        {
                            if (AppConfiguration.isRTL())
                            {
                                v = m_Inflater.inflate(R.layout.label_text_editable_rtl, null);
                            } else
                            {
                                v = m_Inflater.inflate(R.layout.label_text_editable_ltr, null);
                            }

                            TextView TV = (TextView) v.findViewById(R.id.label);
                            EditText ET = (EditText) v.findViewById(R.id.edit);

                            // Labels may hold bracketed tokens. Task tokens are replaced first,
                            // then POI tokens if brackets remain; each pass runs only when the
                            // text contains both brackets. The same steps are repeated for each
                            // row type below.
                            String txt = currFormField.getLabel();
                            if (txt.contains("[") && txt.contains("]") && AppConfiguration.SelectedTask != null)
                            {
                                txt = AppConfiguration.SelectedTask.getStringAccordingToToken(txt);
                            }
                            if (txt.contains("[") && txt.contains("]") && AppConfiguration.CurrentFormToSend.getPoi() != null)
                            {
                                txt = AppConfiguration.CurrentFormToSend.getPoi().getStringAccordingToToken(txt);
                            }
                            TV.setText(txt);

                            // Fields without flag 1 hide the required sign. In right-to-left
                            // layouts the label is then pinned to the right edge so it does not
                            // float where the sign used to be.
                            if (!currFormField.CheckFlags(1))
                            {
                                TextView signView = (TextView) v.findViewById(R.id.RequiredSign);
                                signView.setVisibility(TextView.GONE);
                                if (AppConfiguration.isRTL())
                                {
                                    TV = (TextView) v.findViewById(R.id.label);
                                    RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) TV.getLayoutParams();
                                    lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                                    TV.setLayoutParams(lp);
                                }
                            }

                            // The initial string fills the value only while the value is null.
                            if (currFormField.getInitialValueString() != null && currFormField.getValue() == null)
                            {
                                currFormField.setValue(currFormField.getInitialValueString());
                            }

                            if (currFormField.getHint() != null)
                            {
                                ET.setHint(currFormField.getHint());
                            }

                            // The email subtype switches the keyboard to the email-address
                            // variation.
                            if (currFormField.getSubType() == FormField.eSubType.TextBox_Email)
                            {
                                ET.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
                            }

                            // Read-only fields (flag 4) get a disabled editor; the value is still
                            // shown.
                            if (currFormField.CheckFlags(4))
                            {
                                ET.setEnabled(false);
                            }

                            // The length filter keeps typed and pasted text at or under the
                            // field's max length.
                            if (currFormField.getMaxLength() != null)
                            {
                                ET.setFilters(new InputFilter[]{new InputFilter.LengthFilter(currFormField.getMaxLength())});
                            }

                            // Set before the watcher is added, so filling the editor here does not
                            // mark the form dirty.
                            ET.setText(currFormField.getValue());
                            // smoothScrollToPositionFromTop needs API 11, so the scroll-on-focus
                            // behaviour is installed only from Honeycomb on. Focusing the editor
                            // scrolls its row to the top of the list, above the keyboard.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                            {
                                ET.setOnFocusChangeListener(new View.OnFocusChangeListener()
                                {
                                    @Override
                                    public void onFocusChange(View view, boolean hasFocus)
                                    {
                                        if (hasFocus)
                                        {
                                            getListView().smoothScrollToPositionFromTop(position, 0);
                                        }
                                    }
                                });
                            }

                            ET.addTextChangedListener(new TextWatcher()
                            {
                                @Override
                                public void afterTextChanged(Editable s)
                                {
                                }

                                @Override
                                public void beforeTextChanged(CharSequence s, int start, int count, int after)
                                {
                                }

                                @Override
                                public void onTextChanged(CharSequence s, int start, int before, int count)
                                {
                                    // Only a real change to an existing value marks the form
                                    // dirty. The first text typed into a field whose value was
                                    // null is stored but does not set the dirty flag.
                                    if (currFormField.getValue() != null && !currFormField.getValue().equals(s.toString()))
                                    {
                                        ((FormActivity) getActivity()).setIsDirtyToTrue();
                                    }
                                    // Every change, including setText calls from the second pass,
                                    // writes the text straight into the field.
                                    currFormField.setValue(s.toString());
                                }
                            });

                            // Installed only when some field has a visibility expression; the list
                            // is then redrawn when the user finishes a field, so dependent rows
                            // can appear or hide.
                            if (m_IsConditionalForm)
                            {
                                ET.setOnEditorActionListener(new TextView.OnEditorActionListener()
                                {

                                    @Override
                                    public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
                                    {
                                        // notifyDataSetChanged re-runs getView, which re-evaluates
                                        // each row's visibility against the updated values.
                                        if ((actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_NEXT))
                                        {
                                            m_Adapter.notifyDataSetChanged();
                                        }
                                        // The next action also toggles the soft keyboard through
                                        // InputMethodManager.
                                        if (actionId == EditorInfo.IME_ACTION_NEXT)
                                        {
                                            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                                            imm.toggleSoftInput(0, 0);
                                        }

                                        // Returning false lets the editor's default done or next
                                        // handling run as well.
                                        return false;
                                    }
                                });
                            }

                            // Flag 2 lets the text span several lines; otherwise the layout's own
                            // single-line setting stays.
                            if (currFormField.CheckFlags(2))
                            {
                                ET.setSingleLine(false);
                            }
                        }
                        break;
                        case Number:
                        {
                            if (AppConfiguration.isRTL())
                            {
                                v = m_Inflater.inflate(R.layout.label_text_editable_rtl, null);
                            } else
                            {
                                v = m_Inflater.inflate(R.layout.label_text_editable_ltr, null);
                            }

                            TextView TV = (TextView) v.findViewById(R.id.label);
                            EditText ET = (EditText) v.findViewById(R.id.edit);

                            String txt = currFormField.getLabel();
                            if (txt.contains("[") && txt.contains("]") && AppConfiguration.SelectedTask != null)
                            {
                                txt = AppConfiguration.SelectedTask.getStringAccordingToToken(txt);
                            }
                            if (txt.contains("[") && txt.contains("]") && AppConfiguration.CurrentFormToSend.getPoi() != null)
                            {
                                txt = AppConfiguration.CurrentFormToSend.getPoi().getStringAccordingToToken(txt);
                            }
                            TV.setText(txt);

                            if (!currFormField.CheckFlags(1))
                            {
                                TextView signView = (TextView) v.findViewById(R.id.RequiredSign);
                                signView.setVisibility(TextView.GONE);
                                if (AppConfiguration.isRTL())
                                {
                                    TV = (TextView) v.findViewById(R.id.label);
                                    RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) TV.getLayoutParams();
                                    lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                                    TV.setLayoutParams(lp);
                                }
                            }

                            // The initial number is written only while the value is null. The
                            // integer subtype keeps the whole part, so an initial 3.7 becomes "3";
                            // the decimal subtype keeps the number's own string form.
                            if (currFormField.getInitialValueNumber() != null && currFormField.getValue() == null)
                            {
                                switch (currFormField.getSubType())
                                {
                                    case Number_Integer:
                                        currFormField.setValue(currFormField.getInitialValueNumber().intValue() + "");
                                        break;
                                    case Number_Decimal:
                                        currFormField.setValue(currFormField.getInitialValueNumber() + "");
                                        break;
                                }
                            }

                            if (currFormField.getHint() != null)
                            {
                                ET.setHint(currFormField.getHint());
                            }
                            // The decimal subtype gets a different input type from the integer
                            // subtype.
                            if (currFormField.getSubType() == FormField.eSubType.Number_Decimal)
                            {
                                ET.setInputType(12434);
                            } else
                            {
                                ET.setInputType(4242);
                            }

                            if (currFormField.getMaxLength() != null)
                            {
                                ET.setFilters(new InputFilter[]{new InputFilter.LengthFilter(currFormField.getMaxLength())});
                            }

                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                            {
                                ET.setOnFocusChangeListener(new View.OnFocusChangeListener()
                                {
                                    @Override
                                    public void onFocusChange(View view, boolean hasFocus)
                                    {
                                        if (hasFocus)
                                        {
                                            getListView().smoothScrollToPositionFromTop(position, 0);
                                        }
                                    }
                                });
                            }

                            // Same write-back rule as the text field: the form becomes dirty only
                            // when a non-null value changes.
                            ET.addTextChangedListener(new TextWatcher()
                            {

                                @Override
                                public void afterTextChanged(Editable s)
                                {
                                }

                                @Override
                                public void beforeTextChanged(CharSequence s, int start, int count, int after)
                                {
                                }

                                @Override
                                public void onTextChanged(CharSequence s, int start, int before, int count)
                                {
                                    if (currFormField.getValue() != null && !currFormField.getValue().equals(s.toString()))
                                    {
                                        ((FormActivity) getActivity()).setIsDirtyToTrue();
                                    }
                                    currFormField.setValue(s.toString());
                                }
                            });


                            // Same conditional-form refresh as the text field.
                            if (m_IsConditionalForm)
                            {
                                ET.setOnEditorActionListener(new TextView.OnEditorActionListener()
                                {

                                    @Override
                                    public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
                                    {
                                        if ((actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_NEXT))
                                        {
                                            m_Adapter.notifyDataSetChanged();
                                        }
                                        if (actionId == EditorInfo.IME_ACTION_NEXT)
                                        {
                                            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                                            imm.toggleSoftInput(0, 0);
                                        }

                                        return false;
                                    }
                                });
                            }
                        }
                        break;
                        case CheckBox:
                        {
                            if (AppConfiguration.isRTL())
                            {
                                v = m_Inflater.inflate(R.layout.checkbox_rtl, null);
                            } else
                            {
                                v = m_Inflater.inflate(R.layout.checkbox_ltr, null);
                            }

                            TextView TV = (TextView) v.findViewById(R.id.Label);
                            String txt = currFormField.getLabel();

                            if (txt.contains("[") && txt.contains("]") && AppConfiguration.SelectedTask != null)
                            {
                                txt = AppConfiguration.SelectedTask.getStringAccordingToToken(txt);
                            }
                            if (txt.contains("[") && txt.contains("]") && AppConfiguration.CurrentFormToSend.getPoi() != null)
                            {
                                txt = AppConfiguration.CurrentFormToSend.getPoi().getStringAccordingToToken(txt);
                            }
                            TV.setText(txt);

                            // An initial number of 0 gives "0" and any other number gives "1", for
                            // example 2.5 gives "1". With no initial number and no value the box
                            // starts at "0".
                            if (currFormField.getInitialValueNumber() != null && currFormField.getValue() == null)
                            {
                                currFormField.setValue(currFormField.getInitialValueNumber().doubleValue() == 0 ? "0" : "1");
                            } else if (currFormField.getValue() == null)
                            {
                                currFormField.setValue("0");
                            }

                            // The whole row is the tap target; the redraw updates the check image
                            // through the second pass.
                            v.findViewById(R.id.mainView).setOnClickListener(new View.OnClickListener()
                            {
                                @Override
                                public void onClick(View v)
                                {
                                    ((FormActivity) getActivity()).setIsDirtyToTrue();
                                    // The value is never null here, because the checks above set
                                    // it when this row is built.
                                    currFormField.setValue(currFormField.getValue().equals("0") ? "1" : "0");
                                    m_Adapter.notifyDataSetChanged();
                                }
                            });

                            // The layout may lack the image; the null check keeps such layouts
                            // from failing.
                            ImageView IV = (ImageView) v.findViewById(R.id.OnOff);
                            if (IV != null)
                            {
                                IV.setImageResource(currFormField.getValue().equals("0") ? R.drawable.btn_check_off : R.drawable.btn_check_on);
                            }
                        }
                        break;
                        case DateTime:
                        {
                            switch (currFormField.getSubType())
                            {
                                case Calendar_DateTime:
                                {
                                    v = m_Inflater.inflate(R.layout.date_time, null);
                                }
                                break;
                                case Calendar_Date:
                                {
                                    v = m_Inflater.inflate(R.layout.date, null);
                                }
                                break;
                                case Calendar_Time:
                                {
                                    v = m_Inflater.inflate(R.layout.time, null);
                                }
                                break;
                            }

                            TextView TV = (TextView) v.findViewById(R.id.Label);

                            String txt = currFormField.getLabel();

                            if (txt.contains("[") && txt.contains("]") && AppConfiguration.SelectedTask != null)
                            {
                                txt = AppConfiguration.SelectedTask.getStringAccordingToToken(txt);
                            }
                            if (txt.contains("[") && txt.contains("]") && AppConfiguration.CurrentFormToSend.getPoi() != null)
                            {
                                txt = AppConfiguration.CurrentFormToSend.getPoi().getStringAccordingToToken(txt);
                            }
                            TV.setText(txt);

                            // A stored value is parsed with the fixed pattern; a parse failure
                            // leaves the calendar unchanged.
                            if (currFormField.getValue() != null && currFormField.getValue().length() != 0)
                            {
                                try
                                {
                                    Date date = dateFormat.parse(currFormField.getValue());
                                    Calendar CC = new GregorianCalendar();
                                    CC.setTime(date);
                                    currFormField.setCurrCalendar(CC);
                                } catch (Exception e)
                                {

                                }
                            } else
                            {
                                // With no value, the initial date is used, or the current time
                                // when none is set, with the optional offset added.
                                Calendar dateToSet = currFormField.getInitialValueDate() != null ? currFormField.getInitialValueDate() : Calendar.getInstance();

                                currFormField.setCurrCalendar(currFormField.getInitialValueDateOffset() != null ? Utils.addCalendar(dateToSet, currFormField.getInitialValueDateOffset()) : dateToSet);
                            }

                            // The value is normalised to the fixed pattern, as in the adapter's
                            // constructor.
                            currFormField.setValue(dateFormat.format(currFormField.getCurrCalendar().getTime()));

                            // Wires the date and time buttons and sets their widths, unless the
                            // field is read-only.
                            populateDate(v, currFormField);
                        }
                        break;
                        case Table:
                        {
                            if (AppConfiguration.isRTL())
                            {
                                v = m_Inflater.inflate(R.layout.form_table_rtl, null);
                            } else
                            {
                                v = m_Inflater.inflate(R.layout.form_table_ltr, null);
                            }

                            ((ImageView) v.findViewById(R.id.icon)).setImageResource(R.drawable.table_64);

                            TextView TV = (TextView) v.findViewById(R.id.toptext);

                            String txt = currFormField.getLabel();

                            if (txt.contains("[") && txt.contains("]") && AppConfiguration.SelectedTask != null)
                            {
                                txt = AppConfiguration.SelectedTask.getStringAccordingToToken(txt);
                            }

                            if (txt.contains("[") && txt.contains("]") && AppConfiguration.CurrentFormToSend.getPoi() != null)
                            {
                                txt = AppConfiguration.CurrentFormToSend.getPoi().getStringAccordingToToken(txt);
                            }
                            TV.setText(txt);

                            // A positive minimum shows the required range built from min and max
                            // length; for example a minimum of 1 and a maximum of 5 read "1-5".
                            // With no minimum the required sign is hidden.
                            if (currFormField.getMinLength() > 0)
                            {
                                TextView tv = (TextView) v.findViewById(R.id.bottomtext);
                                tv.setText(String.format("%s: %d-%d", getString(R.string.RequiredRecords), currFormField.getMinLength(),
                                        currFormField.getMaxLength()));
                            } else
                            {
                                TextView signView = (TextView) v.findViewById(R.id.RequiredSign);
                                signView.setVisibility(TextView.GONE);
                            }
                        }
                        break;
                        case StaticTable:
                        {
                            if (AppConfiguration.isRTL())
                            {
                                v = m_Inflater.inflate(R.layout.form_table_rtl, null);
                            } else
                            {
                                v = m_Inflater.inflate(R.layout.form_table_ltr, null);
                            }

                            ((ImageView) v.findViewById(R.id.icon)).setImageResource(R.drawable.static_table_64);

                            TextView TV = (TextView) v.findViewById(R.id.toptext);

                            String txt = currFormField.getLabel();

                            if (txt.contains("[") && txt.contains("]") && AppConfiguration.SelectedTask != null)
                            {
                                txt = AppConfiguration.SelectedTask.getStringAccordingToToken(txt);
                            }

                            if (txt.contains("[") && txt.contains("]") && AppConfiguration.CurrentFormToSend.getPoi() != null)
                            {
                                txt = AppConfiguration.CurrentFormToSend.getPoi().getStringAccordingToToken(txt);
                            }
                            TV.setText(txt);

                            if (currFormField.getMinLength() > 0)
                            {
                                TextView tv = (TextView) v.findViewById(R.id.bottomtext);
                                tv.setText(String.format("%s: %d-%d", getString(R.string.RequiredRecords), currFormField.getMinLength(),
                                        currFormField.getMaxLength()));
                            } else
                            {
                                TextView signView = (TextView) v.findViewById(R.id.RequiredSign);
                                signView.setVisibility(TextView.GONE);
                            }
                        }
                        break;
                        case RadioButtons:
                        {
                            v = m_Inflater.inflate(AppConfiguration.isRTL() ? R.layout.task_report_radio_button_rtl
                                    : R.layout.task_report_radio_button_ltr, null);

                            TextView TV = (TextView) v.findViewById(R.id.TemplateLabel);

                            String txt = currFormField.getLabel();

                            if (txt.contains("[") && txt.contains("]") && AppConfiguration.SelectedTask != null)
                            {
                                txt = AppConfiguration.SelectedTask.getStringAccordingToToken(txt);
                            }
                            if (txt.contains("[") && txt.contains("]") && AppConfiguration.CurrentFormToSend.getPoi() != null)
                            {
                                txt = AppConfiguration.CurrentFormToSend.getPoi().getStringAccordingToToken(txt);
                            }
                            TV.setText(txt);

                            // Starts with the number of options; the not-applicable button adds
                            // one below.
                            int numTemplatesTotal = currFormField.getComboBoxData().size();

                            // The not-applicable choice is offered only when the field has no
                            // initial string, that is when the initial string is null or empty.
                            boolean addNAField = (currFormField.getInitialValueString() != null &&
                                    (currFormField.getInitialValueString().length() != 0)) ? false : true;

                            // The required sign shows only for required fields (flag 1) that also
                            // have the not-applicable choice.
                            if (!addNAField || !currFormField.CheckFlags(1))
                            {
                                TextView signView = (TextView) v.findViewById(R.id.RequiredSign);
                                signView.setVisibility(TextView.GONE);
                                if (AppConfiguration.isRTL())
                                {
                                    TV = (TextView) v.findViewById(R.id.TemplateLabel);
                                    RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) TV.getLayoutParams();
                                    lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                                    TV.setLayoutParams(lp);
                                }
                            }

                            if (addNAField)
                            {
                                numTemplatesTotal++;
                            }

                            RadioGroup radioGroup = (RadioGroup) v.findViewById(R.id.TemplateRadioGroup);

                            ArrayList<String> radioTexts = new ArrayList<>();
                            int i = 0;

                            // Without a value, the not-applicable text is the current text, so the
                            // first button is checked.
                            String curText = "";
                            if (addNAField)
                            {
                                radioTexts.add(getString(R.string.NA));
                                curText = getString(R.string.NA);
                                i++;
                            }
                            if (currFormField.getValue() != null)
                            {
                                curText = currFormField.getValue();
                            }

                            // Index of the button to check; 0 means the first button when nothing
                            // matches.
                            int selectedNum = 0;
                            if (AppConfiguration.SelectedTask != null)
                            {
                                if (curText != null && curText.contains("[") && curText.contains("]"))
                                {
                                    curText = AppConfiguration.SelectedTask.getStringAccordingToToken(curText);
                                }

                                // i continues from 1 when not-applicable was added, so it stays
                                // the button index while k walks the options. For example, with
                                // options A, B and C and the value B, the texts are [NA, A, B, C]
                                // and selectedNum becomes 2.
                                for (int k = 0; i < numTemplatesTotal; i++, k++)
                                {
                                    ComboBoxData template = currFormField.getComboBoxData().get(k);
                                    String text = template.getText();
                                    // Options whose text starts with "[AdditionalInfo." are not
                                    // added here. Their expanded strings are appended after all
                                    // other options by the loop below.
                                    if (!template.getText().startsWith("[AdditionalInfo."))
                                    {
                                        text = AppConfiguration.SelectedTask.getStringAccordingToToken(text);
                                        radioTexts.add(text);
                                    }
                                    // A match stores the option's value as the value behind, but
                                    // only when that value is non-empty.
                                    if (curText != null && curText.equals(text))
                                    {
                                        if (template.getValue() != null && template.getValue().length() > 0)
                                        {
                                            currFormField.setValueBehind(template.getValue());
                                        }
                                        selectedNum = i;
                                    }
                                }

                                // Each additional-info option is expanded by the selected task
                                // into zero or more texts that are added as extra buttons.
                                for (ComboBoxData key : currFormField.getComboBoxData())
                                {
                                    if (key.getText().startsWith("[AdditionalInfo."))
                                    {
                                        radioTexts.addAll(AppConfiguration.SelectedTask.getStringsAccordingToToken(key.getText(), null));
                                    }
                                }
                            } else
                            {
                                // Without a selected task, option texts are used as written and no
                                // additional-info expansion happens.
                                for (int k = 0; i < numTemplatesTotal; i++, k++)
                                {
                                    ComboBoxData template = currFormField.getComboBoxData().get(k);
                                    radioTexts.add(template.getText());
                                    if (curText != null && curText.equals(template.getText()))
                                    {
                                        if (template.getValue() != null && template.getValue().length() > 0)
                                        {
                                            currFormField.setValueBehind(template.getValue());
                                        }
                                        selectedNum = i;
                                    }
                                }
                            }

                            for (int k = 0; k < radioTexts.size(); k++)
                            {
                                RadioButton radioButton = new RadioButton(getActivity());
                                radioButton.setText(radioTexts.get(k));
                                // the button id is its index in the list
                                radioButton.setId(k);
                                if (AppConfiguration.isRTL())
                                {
                                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                                            LinearLayout.LayoutParams.WRAP_CONTENT);
                                    params.gravity = android.view.Gravity.START;
                                    radioButton.setLayoutParams(params);
                                }
                                // Checks the button at selectedNum before the listener is
                                // attached, so the initial check does not run the handler.
                                if (selectedNum == k)
                                {
                                    radioButton.setChecked(true);
                                }
                                radioGroup.addView(radioButton);
                            }

                            radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener()
                            {
                                @Override
                                public void onCheckedChanged(RadioGroup group, int checkedId)
                                {
                                    // The button id equals its index in radioTexts, so
                                    // findViewById on the group finds the checked button and its
                                    // text.
                                    String selected = ((RadioButton) group.findViewById(checkedId)).getText().toString();

                                    if (!selected.equals(getString(R.string.NA)))
                                    {
                                        ComboBoxData template = null;

                                        // The first option whose text equals the chosen text
                                        // supplies the value and the value behind.
                                        for (ComboBoxData key : currFormField.getComboBoxData())
                                        {
                                            if (key.getText().equals(selected))
                                            {
                                                template = key;
                                                break;
                                            }
                                        }

                                        if (template != null)
                                        {
                                            String NewVal = template.getText();
                                            // The form becomes dirty and rows are redrawn only
                                            // when the value really changes. notifyDataSetChanged
                                            // only schedules the rebind, so the rows are redrawn
                                            // after setValue below has run.
                                            if ((currFormField.getValue() != null && !currFormField.getValue().equals(NewVal)) ||
                                                    (currFormField.getValue() == null && NewVal != null))
                                            {
                                                ((FormActivity) getActivity()).setIsDirtyToTrue();
                                                m_Adapter.notifyDataSetChanged();
                                            }
                                            currFormField.setValue(NewVal);
                                            currFormField.setValueBehind(template.getValue());
                                            return;
                                        }

                                        // Texts with no matching option, such as ones expanded
                                        // from an additional-info token, are stored as both value
                                        // and value behind.
                                        currFormField.setValue(selected);
                                        currFormField.setValueBehind(selected);
                                        return;
                                    }

                                    // Choosing not-applicable clears both values. Rows are redrawn
                                    // only if a value behind existed, since only then can
                                    // visibility rules see a change.
                                    boolean addedField = currFormField.getValueBehind() != null;
                                    currFormField.setValue(null);
                                    currFormField.setValueBehind(null);
                                    if (addedField)
                                    {
                                        m_Adapter.notifyDataSetChanged();
                                    }
                                }
                            });
                        }
                        break;
                        case ComboBox:
                            switch (currFormField.getSubType())
                            {
                                // Employee picker button: the click requests the employee list
                                // from the server on a worker thread, then opens the picker
                                // through m_UpdateUIAfterDownloadEmployeeList.
                                case Combobox_Employee:
                                {
                                    v = m_Inflater.inflate(AppConfiguration.isRTL() ? R.layout.button_with_label_rtl
                                            : R.layout.button_with_label_ltr, null);
                                    TextView TV = (TextView) v.findViewById(R.id.Label);

                                    String txt = currFormField.getLabel();

                                    if (txt.contains("[") && txt.contains("]") && AppConfiguration.SelectedTask != null)
                                    {
                                        txt = AppConfiguration.SelectedTask.getStringAccordingToToken(txt);
                                    }
                                    if (txt.contains("[") && txt.contains("]") && AppConfiguration.CurrentFormToSend.getPoi() != null)
                                    {
                                        txt = AppConfiguration.CurrentFormToSend.getPoi().getStringAccordingToToken(txt);
                                    }
                                    TV.setText(txt);

                                    if (!currFormField.CheckFlags(1))
                                    {
                                        TextView signView = (TextView) v.findViewById(R.id.RequiredSign);
                                        signView.setVisibility(TextView.GONE);
                                        if (AppConfiguration.isRTL())
                                        {
                                            TV = (TextView) v.findViewById(R.id.Label);
                                            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) TV.getLayoutParams();
                                            lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                                            TV.setLayoutParams(lp);
                                        }
                                    }

                                    Button button = (Button) v.findViewById(R.id.button);
                                    button.setOnClickListener(new View.OnClickListener()
                                    {
                                        @Override
                                        public void onClick(View v)
                                        {
                                            ((FormActivity) getActivity()).setIsDirtyToTrue();
                                            m_CurrentFormFieldPosition = position;
                                            AppConfiguration.CurrentFormFieldToSend = currFormField;
                                            // The request's return value is not used; the picker
                                            // opens whether or not the download succeeded.
                                            new Thread()
                                            {
                                                public void run()
                                                {
                                                    ServerUpdater.SendReport(ServerUpdater.eEntryType.RequestEMPList, "", 0, false, true, true);
                                                    m_Handler.post(m_UpdateUIAfterDownloadEmployeeList);
                                                }
                                            }.start();
                                            m_ProgressDialog = ProgressDialog.show(getContext(), getResources().getString(R.string.PleaseWait),
                                                    getResources().getString(R.string.LoadingData), true);
                                        }
                                    });
                                }
                                break;
                                // Catalog item picker with a clear icon. The click loads catalog
                                // data on a worker thread, for every category or for one limited
                                // category, and then opens the matching list screen.
                                case Combobox_CatalogItem:
                                {
                                    v = m_Inflater.inflate(AppConfiguration.isRTL() ? R.layout.barcode_button_rtl
                                            : R.layout.barcode_button_ltr, null);

                                    TextView TV = (TextView) v.findViewById(R.id.label);

                                    String txt = currFormField.getLabel();

                                    if (txt.contains("[") && txt.contains("]") && AppConfiguration.SelectedTask != null)
                                    {
                                        txt = AppConfiguration.SelectedTask.getStringAccordingToToken(txt);
                                    }
                                    if (txt.contains("[") && txt.contains("]") && AppConfiguration.CurrentFormToSend.getPoi() != null)
                                    {
                                        txt = AppConfiguration.CurrentFormToSend.getPoi().getStringAccordingToToken(txt);
                                    }
                                    TV.setText(txt);

                                    if (!currFormField.CheckFlags(1))
                                    {
                                        TextView signView = (TextView) v.findViewById(R.id.RequiredSign);
                                        signView.setVisibility(TextView.GONE);
                                        if (AppConfiguration.isRTL())
                                        {
                                            TV = (TextView) v.findViewById(R.id.label);
                                            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) TV.getLayoutParams();
                                            lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                                            TV.setLayoutParams(lp);
                                        }
                                    }

                                    Button button = (Button) v.findViewById(R.id.button);
                                    button.setOnClickListener(new View.OnClickListener()
                                    {
                                        @Override
                                        public void onClick(View v)
                                        {
                                            ((FormActivity) getActivity()).setIsDirtyToTrue();
                                            m_CurrentFormFieldPosition = position;
                                            AppConfiguration.CurrentFormFieldToSend = currFormField;
                                            // With neither a category guid nor a category code,
                                            // the whole catalog is loaded from category 0.
                                            if (currFormField.getLimitToCatalogCategoryGuid() == null &&
                                                    currFormField.getLimitToCatalogCategoryCode() == null)
                                            {
                                                m_ProcessThread = new Thread()
                                                {
                                                    public void run()
                                                    {
                                                        ObjectsParser.setCatalogCategoriesItems(0, AppConfiguration.HasPrivateCatalog, "", "");
                                                        m_Handler.post(m_UpdateUIAfterGetCatalogItems);
                                                    }
                                                };
                                                m_ProcessThread.start();
                                                m_ProgressDialog = ProgressDialog.show(getContext(), getResources().getString(R.string.PleaseWait),
                                                        getResources().getString(R.string.LoadingData), true);
                                            } else
                                            {
                                                m_ProcessThread = new Thread()
                                                {
                                                    public void run()
                                                    {
                                                        // Task tokens in the category code are replaced on
                                                        // the worker thread before the database lookup.
                                                        String catCode = currFormField.getLimitToCatalogCategoryCode();
                                                        if (catCode != null && catCode.contains("[") && catCode.contains("]") &&
                                                                AppConfiguration.SelectedTask != null)
                                                        {
                                                            catCode = AppConfiguration.SelectedTask.getStringAccordingToToken(catCode);
                                                        }
                                                        // The guid is passed to the lookup alongside the
                                                        // code, so either one can identify the category.
                                                        Integer ID = AppConfiguration.DB.getCatalogCategoryID(currFormField.getLimitToCatalogCategoryGuid(), catCode);
                                                        if (ID != null)
                                                        {
                                                            // When the private catalog gives no items for the
                                                            // category, the global catalog is tried, if the user
                                                            // has the permission and CanSeeGlobalCatalog allows
                                                            // it.
                                                            if (ObjectsParser.setCatalogCategoriesItems(ID, AppConfiguration.HasPrivateCatalog, "", "") == 0)
                                                            {
                                                                // permission to see the global catalog
                                                                if (AppConfiguration.CheckPermission(268435456))
                                                                {
                                                                    if (AppConfiguration.CanSeeGlobalCatalog())
                                                                    {
                                                                        ObjectsParser.setCatalogCategoriesItems(ID, false, "", "");
                                                                    }
                                                                }
                                                            }
                                                        } else
                                                        {
                                                            // An unknown category clears the item list, so the
                                                            // screen opens without items from an earlier search.
                                                            ObjectsParser.clearCatalogCategoriesItems();
                                                        }
                                                        m_Handler.post(m_UpdateUIAfterGetLimitToCatalogCategory);
                                                    }
                                                };
                                                m_ProcessThread.start();
                                                m_ProgressDialog = ProgressDialog.show(getContext(), getResources().getString(R.string.PleaseWait),
                                                        getResources().getString(R.string.LoadingData), true);
                                            }
                                        }
                                    });

                                    // The clear icon empties the catalog item and the value of
                                    // AppConfiguration.CurrentFormFieldToSend. That is the field
                                    // last published, which may not be this row unless its button
                                    // was pressed first.
                                    ImageView IV = (ImageView) v.findViewById(R.id.image_clear);
                                    IV.setOnClickListener(new View.OnClickListener()
                                    {
                                        @Override
                                        public void onClick(View v)
                                        {
                                            AppConfiguration.CurrentFormFieldToSend.setCatalogItemToNull();
                                            AppConfiguration.CurrentFormFieldToSend.setValue(null);
                                            m_Adapter.notifyDataSetChanged();
                                        }
                                    });
                                }
                                break;
                                case Combobox_Other:
                                // Drop-down of options with a leading SelectValue placeholder when
                                // the field has no initial string. Choosing the placeholder clears
                                // the field; choosing an option stores its text and value behind.
                                case Combobox_Billable:
                                {
                                    if (AppConfiguration.isRTL())
                                    {
                                        v = m_Inflater.inflate(R.layout.task_report_template_rtl, null);
                                    } else
                                    {
                                        v = m_Inflater.inflate(R.layout.task_report_template_ltr, null);
                                    }

                                    TextView TV = (TextView) v.findViewById(R.id.TemplateLabel);

                                    String txt = currFormField.getLabel();

                                    if (txt.contains("[") && txt.contains("]") && AppConfiguration.SelectedTask != null)
                                    {
                                        txt = AppConfiguration.SelectedTask.getStringAccordingToToken(txt);
                                    }
                                    if (txt.contains("[") && txt.contains("]") && AppConfiguration.CurrentFormToSend.getPoi() != null)
                                    {
                                        txt = AppConfiguration.CurrentFormToSend.getPoi().getStringAccordingToToken(txt);
                                    }
                                    TV.setText(txt);

                                    // Counts options; the placeholder adds one, just as
                                    // not-applicable does for radio buttons.
                                    int numTemplatesTotal = currFormField.getComboBoxData().size();

                                    boolean addNAField = (currFormField.getInitialValueString() != null &&
                                            (currFormField.getInitialValueString().length() != 0)) ? false : true;

                                    if (!addNAField || !currFormField.CheckFlags(1))
                                    {
                                        TextView signView = (TextView) v.findViewById(R.id.RequiredSign);
                                        signView.setVisibility(TextView.GONE);
                                        if (AppConfiguration.isRTL())
                                        {
                                            TV = (TextView) v.findViewById(R.id.TemplateLabel);
                                            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) TV.getLayoutParams();
                                            lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                                            TV.setLayoutParams(lp);
                                        }
                                    }

                                    if (addNAField)
                                    {
                                        numTemplatesTotal++;
                                    }
                                    final Spinner templateSpinner = (Spinner) v.findViewById(R.id.TemplateSpinner);
                                    templateSpinner.setPrompt(currFormField.getLabel());

                                    ArrayList<String> tt2 = new ArrayList<>();
                                    int i = 0;

                                    String curText = "";
                                    if (addNAField)
                                    {
                                        // The placeholder sits at index 0, so i starts at 1 and
                                        // option indexes in tt2 are shifted by one.
                                        tt2.add(getString(R.string.SelectValue));
                                        curText = getString(R.string.SelectValue);
                                        i++;
                                    }
                                    if (currFormField.getValue() != null)
                                    {
                                        curText = currFormField.getValue();
                                    }

                                    int selectedNum = 0;
                                    if (AppConfiguration.SelectedTask != null)
                                    {
                                        if (curText != null && curText.contains("[") && curText.contains("]"))
                                        {
                                            curText = AppConfiguration.SelectedTask.getStringAccordingToToken(curText);
                                        }

                                        // Same index walk and additional-info handling as the
                                        // radio case. For example, with options A and B, the
                                        // placeholder and the value B, tt2 is [SelectValue, A, B]
                                        // and selectedNum is 2.
                                        for (int k = 0; i < numTemplatesTotal; i++, k++)
                                        {
                                            ComboBoxData template = currFormField.getComboBoxData().get(k);
                                            String text = template.getText();
                                            if (!template.getText().startsWith("[AdditionalInfo."))
                                            {
                                                text = AppConfiguration.SelectedTask.getStringAccordingToToken(text);
                                                tt2.add(text);
                                            }
                                            if (curText != null && curText.equals(text))
                                            {
                                                selectedNum = i;
                                            }
                                        }

                                        for (ComboBoxData key : currFormField.getComboBoxData())
                                        {
                                            if (key.getText().startsWith("[AdditionalInfo."))
                                            {
                                                tt2.addAll(AppConfiguration.SelectedTask.getStringsAccordingToToken(key.getText(), null));
                                            }
                                        }
                                    } else
                                    {
                                        for (int k = 0; i < numTemplatesTotal; i++, k++)
                                        {
                                            ComboBoxData template = currFormField.getComboBoxData().get(k);
                                            String NewVal = template.getText();
                                            tt2.add(NewVal);
                                            if (curText != null && curText.equals(NewVal))
                                            {
                                                selectedNum = i;
                                            }
                                        }
                                    }

                                    // Pre-Honeycomb devices get a separate spinner item layout.
                                    final ArrayAdapter<String> myAdapter2 =
                                            new ArrayAdapter<String>(
                                                    getActivity(),
                                                    Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB ? R.layout.spinner_view_old : R.layout.spinner_view,
                                                    tt2);

                                    myAdapter2.setDropDownViewResource(R.layout.spinner_view_dropdown);
                                    // setDropDownVerticalOffset is called inside try, so a failure
                                    // here leaves the drop-down at its default offset instead of
                                    // breaking the row.
                                    try {
                                        templateSpinner.setDropDownVerticalOffset(-100);
                                    }
                                    catch (Exception exc) {

                                    }

                                    templateSpinner.setAdapter(myAdapter2);

                                    // Selects the entry matching the current value, or index 0,
                                    // which is the placeholder when one was added.
                                    templateSpinner.setSelection(selectedNum);

                                    templateSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
                                    {
                                        @Override
                                        public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
                                        {

                                            // The position is shifted back by one when the
                                            // placeholder exists, using the same test as
                                            // addNAField. For example, picking A at position 1
                                            // gives 0 and picking the placeholder gives -1.
                                            int finalPosition = position;
                                            if (currFormField.getInitialValueString() == null ||
                                                    currFormField.getInitialValueString().length() == 0)
                                            {
                                                finalPosition--;
                                            }

                                            if (finalPosition != -1)
                                            {
                                                // The chosen text is matched against option texts to
                                                // find the option.
                                                String selected2 = templateSpinner.getSelectedItem().toString();

                                                ComboBoxData template = null;

                                                for (ComboBoxData key : currFormField.getComboBoxData())
                                                {
                                                    if (key.getText().equals(selected2))
                                                    {
                                                        template = key;
                                                        break;
                                                    }
                                                }

                                                String NewVal = "";
                                                // A matched option marks the form dirty and redraws
                                                // only on a real change, then stores the option's
                                                // value as the value behind.
                                                if (template != null)
                                                {
                                                    NewVal = template.getText();
                                                    if ((currFormField.getValue() != null && !currFormField.getValue().equals(NewVal)) ||
                                                            (currFormField.getValue() == null && NewVal != null))
                                                    {
                                                        ((FormActivity) getActivity()).setIsDirtyToTrue();
                                                        m_Adapter.notifyDataSetChanged();
                                                    }
                                                    currFormField.setValueBehind(template.getValue());
                                                } else
                                                {
                                                    // Text with no matching option came from an expanded
                                                    // additional-info entry. If the first option's value
                                                    // starts with "[AdditionalInfo.", the value behind
                                                    // is resolved through the selected task; otherwise
                                                    // the text itself is used. Any exception leaves the
                                                    // value behind unchanged.
                                                    try
                                                    {
                                                        NewVal = templateSpinner.getSelectedItem().toString();
                                                        ComboBoxData template2 = currFormField.getComboBoxData().get(0);
                                                        if (template2.getValue() != null
                                                                && template2.getValue().startsWith("[AdditionalInfo.")
                                                                )
                                                        {
                                                            currFormField.setValueBehind(
                                                                    AppConfiguration.SelectedTask.getStringsAccordingToToken(template2.getValue(), NewVal, null));

                                                        } else
                                                        {
                                                            currFormField.setValueBehind(NewVal);
                                                        }
                                                    } catch (Exception exc)
                                                    {

                                                    }
                                                }

                                                // The text is stored in both branches; for an
                                                // unmatched text it is the displayed entry.
                                                currFormField.setValue(NewVal);
                                            }
                                            else
                                            {
                                                // Picking the placeholder clears both values,
                                                // redrawing only if a value behind had been set.
                                                boolean addedField = currFormField.getValueBehind() != null;
                                                currFormField.setValue(null);
                                                currFormField.setValueBehind(null);
                                                if (addedField)
                                                {
                                                    m_Adapter.notifyDataSetChanged();
                                                }
                                            }
                                        }

                                        @Override
                                        public void onNothingSelected(AdapterView<?> parent)
                                        {
                                        }
                                    });
                                }
                                break;
                                // Button that opens the auto-complete list screen. Before opening,
                                // it publishes this field and its position so the list screen
                                // writes into it.
                                case Combobox_AutoComplete:
                                {
                                    v = m_Inflater.inflate(AppConfiguration.isRTL() ? R.layout.button_with_label_rtl
                                            : R.layout.button_with_label_ltr, null);
                                    TextView TV = (TextView) v.findViewById(R.id.Label);

                                    String txt = currFormField.getLabel();

                                    if (txt.contains("[") && txt.contains("]") && AppConfiguration.SelectedTask != null)
                                    {
                                        txt = AppConfiguration.SelectedTask.getStringAccordingToToken(txt);
                                    }
                                    if (txt.contains("[") && txt.contains("]") && AppConfiguration.CurrentFormToSend.getPoi() != null)
                                    {
                                        txt = AppConfiguration.CurrentFormToSend.getPoi().getStringAccordingToToken(txt);
                                    }
                                    TV.setText(txt);

                                    // The size is read and discarded.
                                    currFormField.getComboBoxData().size();

                                    // The required sign is hidden when an initial string exists or
                                    // the field is not flagged required.
                                    if ((currFormField.getInitialValueString() != null && currFormField.getInitialValueString().length() != 0)
                                            || !currFormField.CheckFlags(1))
                                    {
                                        TextView signView = (TextView) v.findViewById(R.id.RequiredSign);
                                        signView.setVisibility(TextView.GONE);
                                        if (AppConfiguration.isRTL())
                                        {
                                            TV = (TextView) v.findViewById(R.id.Label);
                                            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) TV.getLayoutParams();
                                            lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                                            TV.setLayoutParams(lp);
                                        }
                                    }

                                    Button button = (Button) v.findViewById(R.id.button);
                                    button.setOnClickListener(new View.OnClickListener()
                                    {
                                        @Override
                                        public void onClick(View v)
                                        {
                                            ((FormActivity) getActivity()).setIsDirtyToTrue();
                                            m_CurrentFormFieldPosition = position;
                                            AppConfiguration.CurrentFormFieldToSend = currFormField;
                                            Intent intent = new Intent(getActivity(), SimpleListActivity.class);
                                            intent.putExtra("ObjectType", "ComboboxAutoComplete");
                                            intent.putExtra("Title", currFormField.getLabel());
                                            startActivity(intent);
                                        }
                                    });
                                }
                                break;
                                // Inline auto-complete text box that also accepts text not in the
                                // options; the chosen option's value or the typed text is written
                                // into the field.
                                case Combobox_AutoCompleteAllowCustomText:
                                {
                                    if (AppConfiguration.isRTL())
                                    {
                                        v = m_Inflater.inflate(R.layout.task_report_autocomplete_rtl, null);
                                    } else
                                    {
                                        v = m_Inflater.inflate(R.layout.task_report_autocomplete_ltr, null);
                                    }

                                    TextView TV = (TextView) v.findViewById(R.id.TemplateLabel);

                                    String txt = currFormField.getLabel();

                                    if (txt.contains("[") && txt.contains("]") && AppConfiguration.SelectedTask != null)
                                    {
                                        txt = AppConfiguration.SelectedTask.getStringAccordingToToken(txt);
                                    }
                                    if (txt.contains("[") && txt.contains("]") && AppConfiguration.CurrentFormToSend.getPoi() != null)
                                    {
                                        txt = AppConfiguration.CurrentFormToSend.getPoi().getStringAccordingToToken(txt);
                                    }
                                    TV.setText(txt);

                                    if (!currFormField.CheckFlags(1))
                                    {
                                        TextView signView = (TextView) v.findViewById(R.id.RequiredSign);
                                        signView.setVisibility(TextView.GONE);
                                        if (AppConfiguration.isRTL())
                                        {
                                            TV = (TextView) v.findViewById(R.id.TemplateLabel);
                                            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) TV.getLayoutParams();
                                            lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                                            TV.setLayoutParams(lp);
                                        }
                                    }

                                    final InstantAutoComplete textView = (InstantAutoComplete) v.findViewById(R.id.AutocompleteTV);

                                    // The subtype test repeats the case label, so custom text is
                                    // allowed for every row built here.
                                    if (currFormField.getSubType().equals(FormField.eSubType.Combobox_AutoCompleteAllowCustomText))
                                    {
                                        textView.setAllowCustomText();
                                    }

                                    if (currFormField.getValue() != null)
                                    {
                                        textView.setText(currFormField.getValue());
                                    }

                                    if (currFormField.getHint() != null)
                                    {
                                        textView.setHint(currFormField.getHint());
                                    }

                                    int numTemplatesTotal = currFormField.getComboBoxData().size();
                                    ArrayList<String> ttt = new ArrayList<String>();

                                    for (int i = 0; i < numTemplatesTotal; i++)
                                    {
                                        ComboBoxData cbd = currFormField.getComboBoxData().get(i);
                                        ttt.add(cbd.getText());
                                    }

                                    // The suggestions are the option texts in their stored order.
                                    textView.setAdapter(new ArrayAdapter<String>(m_Context, R.layout.spinner_view_dropdown, ttt));

                                    textView.setOnItemClickListener(new AdapterView.OnItemClickListener()
                                    {
                                        @Override
                                        public void onItemClick(AdapterView<?> parent, View v, int position2, long id)
                                        {
                                            // The clicked position refers to the filtered
                                            // suggestion list, so the clicked text is searched
                                            // among all options to find the real index. The
                                            // position is kept only when no text matches.
                                            int pos = position2;
                                            for (int i = 0; i < currFormField.getComboBoxData().size(); i++)
                                            {
                                                if (currFormField.getComboBoxData().get(i).getText().equals(((TextView) v).getText()))
                                                {
                                                    pos = i;
                                                    break;
                                                }
                                            }
                                            // The value behind is set to the option's value on
                                            // every pick, while the dirty flag and redraw happen
                                            // only when a non-null value changes.
                                            String NewVal = currFormField.getComboBoxData().get(pos).getText();
                                            if (currFormField.getValue() != null && !currFormField.getValue().equals(NewVal))
                                            {
                                                ((FormActivity) getActivity()).setIsDirtyToTrue();
                                                m_Adapter.notifyDataSetChanged();
                                            }
                                            currFormField.setValue(NewVal);
                                            currFormField.setValueBehind(currFormField.getComboBoxData().get(pos).getValue());
                                        }
                                    });


                                    // Typed text replaces the value on each change, so free text
                                    // is stored even when no option is picked; the value behind is
                                    // not touched here.
                                    textView.addTextChangedListener(new TextWatcher()
                                    {
                                        @Override
                                        public void onTextChanged(CharSequence s, int start, int before, int count)
                                        {
                                            if (currFormField.getValue() != null && !currFormField.getValue().equals(s.toString()))
                                            {
                                                ((FormActivity) getActivity()).setIsDirtyToTrue();
                                            }
                                            currFormField.setValue(s.toString());
                                        }

                                        @Override
                                        public void beforeTextChanged(CharSequence s, int start, int count, int after)
                                        {
                                        }

                                        @Override
                                        public void afterTextChanged(Editable s)
                                        {
                                        }
                                    });
                                }
                                break;
                                // Button that publishes this field and opens the task-type list
                                // screen.
                                case Combobox_TaskType:
                                {
                                    v = m_Inflater.inflate(AppConfiguration.isRTL() ? R.layout.button_with_label_rtl
                                            : R.layout.button_with_label_ltr, null);
                                    TextView TV = (TextView) v.findViewById(R.id.Label);

                                    String txt = currFormField.getLabel();

                                    if (txt.contains("[") && txt.contains("]") && AppConfiguration.SelectedTask != null)
                                    {
                                        txt = AppConfiguration.SelectedTask.getStringAccordingToToken(txt);
                                    }
                                    if (txt.contains("[") && txt.contains("]") && AppConfiguration.CurrentFormToSend.getPoi() != null)
                                    {
                                        txt = AppConfiguration.CurrentFormToSend.getPoi().getStringAccordingToToken(txt);
                                    }
                                    TV.setText(txt);

                                    if (!currFormField.CheckFlags(1))
                                    {
                                        TextView signView = (TextView) v.findViewById(R.id.RequiredSign);
                                        signView.setVisibility(TextView.GONE);
                                        if (AppConfiguration.isRTL())
                                        {
                                            TV = (TextView) v.findViewById(R.id.Label);
                                            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) TV.getLayoutParams();
                                            lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                                            TV.setLayoutParams(lp);
                                        }
                                    }

                                    Button button = (Button) v.findViewById(R.id.button);
                                    button.setOnClickListener(new View.OnClickListener()
                                    {
                                        @Override
                                        public void onClick(View v)
                                        {
                                            ((FormActivity) getActivity()).setIsDirtyToTrue();
                                            m_CurrentFormFieldPosition = position;
                                            AppConfiguration.CurrentFormFieldToSend = currFormField;
                                            showTaskTypesList();
                                        }
                                    });
                                }
                                break;
                                // Button that loads every task from the database into
                                // AppConfiguration.Tasks and opens the task list screen with
                                // ListType ComboboxTask.
                                case Combobox_Task:
                                {

                                    v = m_Inflater.inflate(AppConfiguration.isRTL() ? R.layout.button_with_label_rtl
                                            : R.layout.button_with_label_ltr, null);
                                    TextView TV = (TextView) v.findViewById(R.id.Label);

                                    String txt = currFormField.getLabel();

                                    if (txt.contains("[") && txt.contains("]") && AppConfiguration.SelectedTask != null)
                                    {
                                        txt = AppConfiguration.SelectedTask.getStringAccordingToToken(txt);
                                    }
                                    if (txt.contains("[") && txt.contains("]") && AppConfiguration.CurrentFormToSend.getPoi() != null)
                                    {
                                        txt = AppConfiguration.CurrentFormToSend.getPoi().getStringAccordingToToken(txt);
                                    }
                                    TV.setText(txt);

                                    if (!currFormField.CheckFlags(1))
                                    {
                                        TextView signView = (TextView) v.findViewById(R.id.RequiredSign);
                                        signView.setVisibility(TextView.GONE);
                                        if (AppConfiguration.isRTL())
                                        {
                                            TV = (TextView) v.findViewById(R.id.Label);
                                            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) TV.getLayoutParams();
                                            lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                                            TV.setLayoutParams(lp);
                                        }
                                    }

                                    Button button = (Button) v.findViewById(R.id.button);
                                    button.setOnClickListener(new View.OnClickListener()
                                    {
                                        @Override
                                        public void onClick(View v)
                                        {
                                            ((FormActivity) getActivity()).setIsDirtyToTrue();
                                            m_CurrentFormFieldPosition = position;
                                            AppConfiguration.CurrentFormFieldToSend = currFormField;

                                            // The task array is reloaded on each click, so the
                                            // list reflects the database at that moment.
                                            AppConfiguration.Tasks = AppConfiguration.DB.getTasksAsArray();
                                            Intent intent = new Intent(getActivity(), TripleListActivity.class);
                                            intent.putExtra("ListType", "ComboboxTask");
                                            startActivity(intent);
                                        }
                                    });
                                }
                                break;
                            }
                            break;
                        case PictureWithAutomaticRecognition:
                        {
                            if (AppConfiguration.isRTL())
                            {
                                v = m_Inflater.inflate(R.layout.task_report_barcode_detection_item_rtl, null);
                            } else
                            {
                                v = m_Inflater.inflate(R.layout.task_report_barcode_detection_item_ltr, null);
                            }
                        }
                        break;
                        case Pictures:
                        {
                            if (AppConfiguration.isRTL())
                            {
                                v = m_Inflater.inflate(R.layout.task_report_pictures_taken_rtl, null);
                            } else
                            {
                                v = m_Inflater.inflate(R.layout.task_report_pictures_taken_ltr, null);
                            }
                        }
                        break;
                        case Signature:
                        {
                            if (AppConfiguration.isRTL())
                            {
                                v = m_Inflater.inflate(R.layout.task_report_signature_item_rtl, null);
                            } else
                            {
                                v = m_Inflater.inflate(R.layout.task_report_signature_item_ltr, null);
                            }
                        }
                        break;
                        case Label:
                        {
                            String labelText = currFormField.getLabel();
                            TextView textView;
                            if (labelText != null && labelText.contains("{") && labelText.contains("}"))
                            {
                                v = m_Inflater.inflate(R.layout.calc_textview, null);

                                textView = (TextView) v.findViewById(R.id.tvCalc);
                                final TextView finalTV = textView;
                                ImageView IV = (ImageView) v.findViewById(R.id.image_calc);
                                // The calculate icon fills the label's tokens from all form fields
                                // and stores the result as the value behind, so it is kept with
                                // the form.
                                IV.setOnClickListener(new View.OnClickListener()
                                {
                                    @Override
                                    public void onClick(View v)
                                    {
                                        String result = Utils.replaceTokensForLabel(currFormField.getLabel(), AppConfiguration.CurrentFormToSend.getFields());
                                        finalTV.setText(result);
                                        currFormField.setValueBehind(result);
                                    }
                                });
                            }
                            else
                            {
                                v = m_Inflater.inflate(R.layout.form_label, null);
                                textView = (TextView) v.findViewById(R.id.label);
                            }
                            // Labels use the theme's primary colour.
                            textView.setTextColor(Utils.resolveColorAttr(getActivity(), android.R.attr.colorPrimary));
                        }
                        break;
                        case Header:
                        {
                            v = m_Inflater.inflate(R.layout.form_label, null);
                            TextView textView = (TextView) v.findViewById(R.id.label);
                            textView.setTextColor(Utils.resolveColorAttr(getActivity(), android.R.attr.colorPrimary));
                            textView.setTypeface(Typeface.DEFAULT, Typeface.BOLD_ITALIC);
                            String txt = currFormField.getLabel();

                            if (txt.contains("[") && txt.contains("]") && AppConfiguration.SelectedTask != null)
                            {
                                txt = AppConfiguration.SelectedTask.getStringAccordingToToken(txt);
                            }
                            if (txt.contains("[") && txt.contains("]") && AppConfiguration.CurrentFormToSend.getPoi() != null)
                            {
                                txt = AppConfiguration.CurrentFormToSend.getPoi().getStringAccordingToToken(txt);
                            }
                            textView.setText(txt);

                            //Using Linkify to make clickable links in the text view
                            Linkify.addLinks(textView, Linkify.ALL);
                        }
                        break;
                        case Barcode:
                        {
                            // flag 2048: group of barcodes, flag 8192: scan only
                            if (currFormField.CheckFlags(2048))
                            {
                                v = m_Inflater.inflate(AppConfiguration.isRTL() ? R.layout.button_with_label_rtl
                                        : R.layout.button_with_label_ltr, null);
                                TextView TV = (TextView) v.findViewById(R.id.Label);

                                String txt = currFormField.getLabel();

                                if (txt.contains("[") && txt.contains("]") && AppConfiguration.SelectedTask != null)
                                {
                                    txt = AppConfiguration.SelectedTask.getStringAccordingToToken(txt);
                                }
                                if (txt.contains("[") && txt.contains("]") && AppConfiguration.CurrentFormToSend.getPoi() != null)
                                {
                                    txt = AppConfiguration.CurrentFormToSend.getPoi().getStringAccordingToToken(txt);
                                }
                                TV.setText(txt);

                                if (!currFormField.CheckFlags(1))
                                {
                                    TextView signView = (TextView) v.findViewById(R.id.RequiredSign);
                                    signView.setVisibility(TextView.GONE);
                                    if (AppConfiguration.isRTL())
                                    {
                                        TV = (TextView) v.findViewById(R.id.Label);
                                        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) TV.getLayoutParams();
                                        lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                                        TV.setLayoutParams(lp);
                                    }
                                }

                                Button button = (Button) v.findViewById(R.id.button);
                                // The multi-scan button opens the scan list; its text is set to
                                // the scanned count in the second pass.
                                button.setOnClickListener(new View.OnClickListener()
                                {
                                    @Override
                                    public void onClick(View v)
                                    {
                                        onBarcodeClick(position, currFormField, v);
                                    }
                                });
                            }
                            else if (currFormField.CheckFlags(8192))
                            {
                                v = m_Inflater.inflate(AppConfiguration.isRTL() ? R.layout.barcode_scan_only_rtl
                                        : R.layout.barcode_scan_only_ltr, null);
                                TextView TV = (TextView) v.findViewById(R.id.label);
                                TextView TV2 = (TextView) v.findViewById(R.id.scannedData);

                                String txt = currFormField.getLabel();

                                if (txt.contains("[") && txt.contains("]") && AppConfiguration.SelectedTask != null)
                                {
                                    txt = AppConfiguration.SelectedTask.getStringAccordingToToken(txt);
                                }
                                if (txt.contains("[") && txt.contains("]") && AppConfiguration.CurrentFormToSend.getPoi() != null)
                                {
                                    txt = AppConfiguration.CurrentFormToSend.getPoi().getStringAccordingToToken(txt);
                                }
                                TV.setText(txt);

                                if (!currFormField.CheckFlags(1))
                                {
                                    TextView signView = (TextView) v.findViewById(R.id.RequiredSign);
                                    signView.setVisibility(TextView.GONE);
                                    if (AppConfiguration.isRTL())
                                    {
                                        TV = (TextView) v.findViewById(R.id.label);
                                        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) TV.getLayoutParams();
                                        lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                                        TV.setLayoutParams(lp);
                                    }
                                }

                                ImageView IV = (ImageView) v.findViewById(R.id.image_scanBarcodeSearch);
                                // Scan-only rows cannot be typed into. The value is shown as text
                                // and changes only through a scan.
                                IV.setOnClickListener(new View.OnClickListener()
                                {
                                    @Override
                                    public void onClick(View v)
                                    {
                                        onBarcodeClick(position, currFormField, v);
                                    }
                                });

                                TV2.setText(currFormField.getValue());
                            } else
                            {
                                v = m_Inflater.inflate(AppConfiguration.isRTL() ? R.layout.barcode_edittext_rtl
                                        : R.layout.barcode_edittext_ltr, null);

                                TextView TV = (TextView) v.findViewById(R.id.label);
                                MaskedEditText ET = (MaskedEditText) v.findViewById(R.id.editSearch);

                                String txt = currFormField.getLabel();

                                if (txt.contains("[") && txt.contains("]") && AppConfiguration.SelectedTask != null)
                                {
                                    txt = AppConfiguration.SelectedTask.getStringAccordingToToken(txt);
                                }
                                if (txt.contains("[") && txt.contains("]") && AppConfiguration.CurrentFormToSend.getPoi() != null)
                                {
                                    txt = AppConfiguration.CurrentFormToSend.getPoi().getStringAccordingToToken(txt);
                                }
                                TV.setText(txt);

                                if (!currFormField.CheckFlags(1))
                                {
                                    TextView signView = (TextView) v.findViewById(R.id.RequiredSign);
                                    signView.setVisibility(TextView.GONE);
                                    if (AppConfiguration.isRTL())
                                    {
                                        TV = (TextView) v.findViewById(R.id.label);
                                        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) TV.getLayoutParams();
                                        lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                                        TV.setLayoutParams(lp);
                                    }
                                }

                                if (currFormField.getHint() != null)
                                {
                                    ET.setHint(currFormField.getHint());
                                }

                                // A non-empty input mask is applied to the edit box and, when the
                                // field has no hint, shown as the hint.
                                if (currFormField.getInputMask() != null && currFormField.getInputMask().length() > 0)
                                {
                                    ET.setMask(currFormField.getInputMask());
                                    if (currFormField.getHint() == null)
                                    {
                                        ET.setHint(currFormField.getInputMask());
                                    }
                                }

                                // Same write-back rule as the text field: the form becomes dirty
                                // only when a non-null value changes.
                                ET.addTextChangedListener(new TextWatcher()
                                {

                                    @Override
                                    public void afterTextChanged(Editable s)
                                    {
                                    }

                                    @Override
                                    public void beforeTextChanged(CharSequence s, int start, int count, int after)
                                    {
                                    }

                                    @Override
                                    public void onTextChanged(CharSequence s, int start, int before, int count)
                                    {
                                        if (currFormField.getValue() != null && !currFormField.getValue().equals(s.toString()))
                                        {
                                            ((FormActivity) getActivity()).setIsDirtyToTrue();
                                        }
                                        currFormField.setValue(s.toString());
                                    }
                                });

                                ImageView IV = (ImageView) v.findViewById(R.id.image_scanBarcodeSearch);
                                // Remembers the scan icon of the last masked barcode row built,
                                // for device scanners that change its image during a scan.
                                m_barcodeImageView = IV;
                                IV.setOnClickListener(new View.OnClickListener()
                                {
                                    @Override
                                    public void onClick(View v)
                                    {
                                        onBarcodeClick(position, currFormField, v);
                                    }
                                });

                                // Set after the watcher is added, so this initial fill also writes
                                // the current value back into the field.
                                ET.setText(currFormField.getValue());
                            }
                        }
                        break;
                        case ExternalInterface:
                        {
                            // An empty View, so the row takes up no visible content.
                            v = new View(m_Context);
                        }
                        break;
                        case SequentialNumber:
                        {
                            v = m_Inflater.inflate(AppConfiguration.isRTL() ? R.layout.button_with_label_rtl
                                    : R.layout.button_with_label_ltr, null);
                            TextView TV = (TextView) v.findViewById(R.id.Label);

                            String txt = currFormField.getLabel();

                            if (txt.contains("[") && txt.contains("]") && AppConfiguration.SelectedTask != null)
                            {
                                txt = AppConfiguration.SelectedTask.getStringAccordingToToken(txt);
                            }
                            if (txt.contains("[") && txt.contains("]") && AppConfiguration.CurrentFormToSend.getPoi() != null)
                            {
                                txt = AppConfiguration.CurrentFormToSend.getPoi().getStringAccordingToToken(txt);
                            }
                            TV.setText(txt);

                            if (!currFormField.CheckFlags(1))
                            {
                                TextView signView = (TextView) v.findViewById(R.id.RequiredSign);
                                signView.setVisibility(TextView.GONE);
                                if (AppConfiguration.isRTL())
                                {
                                    TV = (TextView) v.findViewById(R.id.Label);
                                    RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) TV.getLayoutParams();
                                    lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                                    TV.setLayoutParams(lp);
                                }
                            }

                            Button button = (Button) v.findViewById(R.id.button);
                            button.setOnClickListener(new View.OnClickListener()
                            {
                                @Override
                                public void onClick(View v)
                                {
                                    ((FormActivity) getActivity()).setIsDirtyToTrue();
                                    // Published before the request, because updateUI writes the
                                    // new number into AppConfiguration.CurrentFormFieldToSend.
                                    AppConfiguration.CurrentFormFieldToSend = currFormField;
                                    if (AppConfiguration.CurrentFormFieldToSend.getValue() != null &&
                                            AppConfiguration.CurrentFormFieldToSend.getValue().length() > 0)
                                    {
                                        showNewSequentialNumberAlertDialog();
                                    } else
                                    {
                                        getSequentialNumber(getContext());
                                    }
                                }
                            });
                        }
                        break;
                        case CurrentLocation:
                        {
                            v = m_Inflater.inflate(AppConfiguration.isRTL() ? R.layout.current_location_edittext_rtl
                                    : R.layout.current_location_edittext_ltr, null);

                            TextView TV = (TextView) v.findViewById(R.id.label);

                            String txt = currFormField.getLabel();

                            if (txt.contains("[") && txt.contains("]") && AppConfiguration.SelectedTask != null)
                            {
                                txt = AppConfiguration.SelectedTask.getStringAccordingToToken(txt);
                            }
                            if (txt.contains("[") && txt.contains("]") && AppConfiguration.CurrentFormToSend.getPoi() != null)
                            {
                                txt = AppConfiguration.CurrentFormToSend.getPoi().getStringAccordingToToken(txt);
                            }
                            TV.setText(txt);

                            if (!currFormField.CheckFlags(1))
                            {
                                TextView signView = (TextView) v.findViewById(R.id.RequiredSign);
                                signView.setVisibility(TextView.GONE);
                                if (AppConfiguration.isRTL())
                                {
                                    TV = (TextView) v.findViewById(R.id.label);
                                    RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) TV.getLayoutParams();
                                    lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                                    TV.setLayoutParams(lp);
                                }
                            }

                            ImageView IV = (ImageView) v.findViewById(R.id.image_getCurrentLocation);
                            IV.setOnClickListener(new View.OnClickListener()
                            {
                                @Override
                                public void onClick(View v)
                                {
                                    // flag 128: the location can't be changed once it was set
                                    if (!currFormField.CheckFlags(128) || currFormField.getValue() == null)
                                    {
                                        ((FormActivity) getActivity()).setIsDirtyToTrue();

                                        // Location services must be enabled first; otherwise the
                                        // dialog offers the system settings screen.
                                        if (LocationMngr.isLocationEnabled())
                                        {
                                            // The GPS-only subtype accepts only a GPS fix; other
                                            // subtypes accept any fix LocationMngr has.
                                            if (currFormField.getSubType() == FormField.eSubType.CurrentLocationType_GpsOnly)
                                            {
                                                if (LocationMngr.hasGPSLocation())
                                                {
                                                    // Values are joined with commas in the order
                                                    // latitude, longitude, accuracy; the second pass
                                                    // splits them back into those three parts.
                                                    currFormField.setValue(LocationMngr.getLatitude() + "," + LocationMngr.getLongitude() + "," + LocationMngr.getAccuracy());
                                                    // Refreshes through this adapter so the accuracy
                                                    // text and map link appear.
                                                    notifyDataSetChanged();
                                                } else
                                                {
                                                    showGPSLocationAlertDialog();
                                                }
                                            } else
                                            {
                                                if (LocationMngr.hasLocation())
                                                {
                                                    currFormField.setValue(LocationMngr.getLatitude() + "," + LocationMngr.getLongitude() + "," + LocationMngr.getAccuracy());
                                                    notifyDataSetChanged();
                                                } else
                                                {
                                                    showLocationAlertDialog();
                                                }
                                            }
                                        } else
                                        {
                                            showLocationNeedsToBeEnabledAlertDialog();
                                        }
                                    }
                                }
                            });
                        }
                        break;
                        case Line:
                        {
                            v = m_Inflater.inflate(R.layout.line_deepskyblue, null);
                        }
                        break;
                        case Dummy:
                        {
                            v = m_Inflater.inflate(R.layout.form_dummy_row, null);
                        }
                        break;
                        case LinkedSelectionBoxesV2:
                        case LinkedSelectionBoxes:
                        {
                            if (AppConfiguration.isRTL())
                            {
                                v = m_Inflater.inflate(R.layout.linked_selection_boxes_rtl, null);
                            } else
                            {
                                v = m_Inflater.inflate(R.layout.linked_selection_boxes_ltr, null);
                            }
                        }
                        break;
                        case WebServiceCall:
                        {
                            if (currFormField.getSubType() == FormField.eSubType.WebServiceCallType_DataValidation)
                            {
                                v = m_Inflater.inflate(AppConfiguration.isRTL() ? R.layout.button_with_two_labels_rtl : R.layout.button_with_two_labels_ltr, null);
                            } else
                            {
                                v = m_Inflater.inflate(AppConfiguration.isRTL() ? R.layout.button_with_label_rtl
                                        : R.layout.button_with_label_ltr, null);
                            }

                            TextView TV = (TextView) v.findViewById(R.id.Label);

                            String txt = currFormField.getLabel();

                            if (txt.contains("[") && txt.contains("]") && AppConfiguration.SelectedTask != null)
                            {
                                txt = AppConfiguration.SelectedTask.getStringAccordingToToken(txt);
                            }
                            if (txt.contains("[") && txt.contains("]") && AppConfiguration.CurrentFormToSend.getPoi() != null)
                            {
                                txt = AppConfiguration.CurrentFormToSend.getPoi().getStringAccordingToToken(txt);
                            }
                            TV.setText(txt);

                            if (!currFormField.CheckFlags(1))
                            {
                                TextView signView = (TextView) v.findViewById(R.id.RequiredSign);
                                signView.setVisibility(TextView.GONE);
                                if (AppConfiguration.isRTL())
                                {
                                    TV = (TextView) v.findViewById(R.id.Label);
                                    RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) TV.getLayoutParams();
                                    lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                                    TV.setLayoutParams(lp);
                                }
                            }

                            Button button = (Button) v.findViewById(R.id.button);
                            // The click goes through onWebServiceClick, the same path
                            // auto-activation uses.
                            button.setOnClickListener(new View.OnClickListener()
                            {
                                @Override
                                public void onClick(View v)
                                {
                                    onWebServiceClick(currFormField);
                                }
                            });
                        }
                        break;
                        case CreditCardDetails:
                        {
                            v = m_Inflater.inflate(AppConfiguration.isRTL() ? R.layout.credit_card_rtl : R.layout.credit_card_ltr, null);

                            EditText ET = (EditText) v.findViewById(R.id.editCardNumber);

                            ET.addTextChangedListener(new TextWatcher()
                            {
                                @Override
                                public void afterTextChanged(Editable s)
                                {
                                }

                                @Override
                                public void beforeTextChanged(CharSequence s, int start, int count, int after)
                                {
                                }

                                @Override
                                public void onTextChanged(CharSequence s, int start, int before, int count)
                                {
                                    // Dirty detection compares the typed text with getValue, while
                                    // the text is stored with setCardNumber.
                                    if (currFormField.getValue() != null && !currFormField.getValue().equals(s.toString()))
                                    {
                                        ((FormActivity) getActivity()).setIsDirtyToTrue();
                                    }
                                    currFormField.setCardNumber(s.toString());
                                }
                            });

                            ET = (EditText) v.findViewById(R.id.editTextCVV);

                            ET.addTextChangedListener(new TextWatcher()
                            {

                                @Override
                                public void afterTextChanged(Editable s)
                                {
                                }

                                @Override
                                public void beforeTextChanged(CharSequence s, int start, int count, int after)
                                {
                                }

                                @Override
                                public void onTextChanged(CharSequence s, int start, int before, int count)
                                {
                                    if (currFormField.getValue() != null && !currFormField.getValue().equals(s.toString()))
                                    {
                                        ((FormActivity) getActivity()).setIsDirtyToTrue();
                                    }
                                    currFormField.setCVV(s.toString());
                                }
                            });

                            ET = (EditText) v.findViewById(R.id.editID);

                            ET.addTextChangedListener(new TextWatcher()
                            {
                                @Override
                                public void afterTextChanged(Editable s)
                                {
                                }

                                @Override
                                public void beforeTextChanged(CharSequence s, int start, int count, int after)
                                {
                                }

                                @Override
                                public void onTextChanged(CharSequence s, int start, int before, int count)
                                {
                                    if (currFormField.getValue() != null && !currFormField.getValue().equals(s.toString()))
                                    {
                                        ((FormActivity) getActivity()).setIsDirtyToTrue();
                                    }
                                    currFormField.setID(s.toString());
                                }
                            });

                            // The no-additional-fields subtype hides the ID box.
                            if (currFormField.getSubType() == FormField.eSubType.CreditCardDetailsType_NoAdditionalFields)
                            {
                                ET.setVisibility(View.GONE);
                            }

                            TextView TV = (TextView) v.findViewById(R.id.textViewTitle);

                            String txt = currFormField.getLabel();
                            if (txt.contains("[") && txt.contains("]") && AppConfiguration.SelectedTask != null)
                            {
                                txt = AppConfiguration.SelectedTask.getStringAccordingToToken(txt);
                            }
                            if (txt.contains("[") && txt.contains("]") && AppConfiguration.CurrentFormToSend.getPoi() != null)
                            {
                                txt = AppConfiguration.CurrentFormToSend.getPoi().getStringAccordingToToken(txt);
                            }
                            TV.setText(txt);

                            final Spinner monthSpinner = (Spinner) v.findViewById(R.id.spinnerMonth);
                            monthSpinner.setPrompt(getString(R.string.Month));

                            final Spinner yearSpinner = (Spinner) v.findViewById(R.id.spinnerYear);
                            yearSpinner.setPrompt(getString(R.string.Year));

                            // Year choices run from the current year for 20 entries: with current
                            // year Y, the list is Y to Y + 19.
                            int currYear = Calendar.getInstance().get(Calendar.YEAR);
                            ArrayList<String> ttt = new ArrayList<String>();

                            for (int i = 0; i < 20; i++)
                            {
                                ttt.add(currYear + i + "");
                            }

                            // Application of the Array to the Spinner
                            final ArrayAdapter<String> spAdapter = new ArrayAdapter<String>(getActivity(),
                                    Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB ? R.layout.spinner_view_old : R.layout.spinner_view,
                                    getResources().getStringArray(R.array.MonthsNum));
                            spAdapter.setDropDownViewResource(R.layout.spinner_view_dropdown);
                            monthSpinner.setAdapter(spAdapter);

                            ArrayAdapter<String> spAdapter2 = new ArrayAdapter<String>(getActivity(),
                                    Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB ? R.layout.spinner_view_old : R.layout.spinner_view,
                                    ttt);
                            spAdapter2.setDropDownViewResource(R.layout.spinner_view_dropdown);
                            yearSpinner.setAdapter(spAdapter2);

                            // Each selection stores the spinner's text and marks the form dirty.
                            monthSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
                            {
                                @Override
                                public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
                                {
                                    String month = monthSpinner.getSelectedItem().toString();
                                    ((FormActivity) getActivity()).setIsDirtyToTrue();
                                    currFormField.setMonth(month);
                                }

                                @Override
                                public void onNothingSelected(AdapterView<?> parent)
                                {
                                }
                            });

                            yearSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
                            {
                                @Override
                                public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
                                {
                                    String year = yearSpinner.getSelectedItem().toString();
                                    ((FormActivity) getActivity()).setIsDirtyToTrue();
                                    currFormField.setYear(year);
                                }

                                @Override
                                public void onNothingSelected(AdapterView<?> parent)
                                {
                                }
                            });

                            // Selects the first month and year when the row is built; the second
                            // pass then moves them to any stored month and year.
                            monthSpinner.setSelection(0);
                            yearSpinner.setSelection(0);
                        }
                        break;

                        case FileSelection:
                        {
                            v = m_Inflater.inflate(AppConfiguration.isRTL() ? R.layout.barcode_button_rtl
                                    : R.layout.barcode_button_ltr, null);

                            TextView TV = (TextView) v.findViewById(R.id.label);

                            String txt = currFormField.getLabel();
                            if (txt.contains("[") && txt.contains("]") && AppConfiguration.SelectedTask != null)
                            {
                                txt = AppConfiguration.SelectedTask.getStringAccordingToToken(txt);
                            }
                            if (txt.contains("[") && txt.contains("]") && AppConfiguration.CurrentFormToSend.getPoi() != null)
                            {
                                txt = AppConfiguration.CurrentFormToSend.getPoi().getStringAccordingToToken(txt);
                            }
                            TV.setText(txt);

                            if (!currFormField.CheckFlags(1))
                            {
                                TextView signView = (TextView) v.findViewById(R.id.RequiredSign);
                                signView.setVisibility(TextView.GONE);
                                if (AppConfiguration.isRTL())
                                {
                                    TV = (TextView) v.findViewById(R.id.label);
                                    RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) TV.getLayoutParams();
                                    lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                                    TV.setLayoutParams(lp);
                                }
                            }

                            Button button = (Button) v.findViewById(R.id.button);
                            button.setOnClickListener(new View.OnClickListener()
                            {
                                @Override
                                public void onClick(View v)
                                {
                                    ((FormActivity) getActivity()).setIsDirtyToTrue();
                                    m_CurrentFormFieldPosition = position;
                                    m_CurrentFormFieldToSend = currFormField;
                                    // A field that already has a file (a non-null value behind)
                                    // ignores the click until the clear icon removes the file.
                                    if (m_CurrentFormFieldToSend.getValueBehind() != null)
                                    {
                                        return;
                                    }

                                    Intent intent;
                                    // Devices whose manufacturer name is xiaomi use the generic
                                    // content picker and skip MIME filtering; all others use the
                                    // document picker with MIME filters when possible.
                                    m_UseMimeTypes = !Build.MANUFACTURER.toLowerCase().equals("xiaomi");

                                    if (!m_UseMimeTypes)
                                    {
                                        intent = new Intent(Intent.ACTION_GET_CONTENT);
                                        intent.setType("*/*");
                                    } else
                                    {
                                        intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                                        intent.setType("*/*");

                                        // An empty file-type list leaves MIME filtering on with no
                                        // filter extra, so the picker shows every file and
                                        // onActivityResult skips the extension check.
                                        if (m_CurrentFormFieldToSend.getFileType().length() > 0)
                                        {
                                            String[] mimeTypes = m_CurrentFormFieldToSend.getFileType().split(",");
                                            m_UseMimeTypes = true;

                                            // Extensions are mapped to MIME types in place;
                                            // entries already containing a slash are kept. The
                                            // first unknown extension turns MIME filtering off and
                                            // stops the loop. For example, "pdf,docx" becomes two
                                            // MIME types, while "pdf,zip" stops at zip and no
                                            // filter is sent.
                                            for (int i = 0; i < mimeTypes.length && m_UseMimeTypes; i++)
                                            {
                                                String type = mimeTypes[i];
                                                if (!type.contains("/"))
                                                {
                                                    switch (type.toLowerCase())
                                                    {
                                                        case "jpg":
                                                            mimeTypes[i] = "image/jpeg";
                                                            break;
                                                        case "png":
                                                            mimeTypes[i] = "image/png";
                                                            break;
                                                        case "tif":
                                                        case "tiff":
                                                            mimeTypes[i] = "image/tiff";
                                                            break;
                                                        case "doc":
                                                            mimeTypes[i] = "application/msword";
                                                            break;
                                                        case "docx":
                                                            mimeTypes[i] = "application/vnd.openxmlformats-officedocument.wordprocessingml.document";
                                                            break;
                                                        case "ppt":
                                                            mimeTypes[i] = "application/vnd.ms-powerpoint";
                                                            break;
                                                        case "pptx":
                                                            mimeTypes[i] = "application/vnd.openxmlformats-officedocument.presentationml.presentation";
                                                            break;
                                                        case "xls":
                                                            mimeTypes[i] = "application/vnd.ms-excel";
                                                            break;
                                                        case "xlsx":
                                                            mimeTypes[i] = "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";
                                                            break;
                                                        case "txt":
                                                            mimeTypes[i] = "text/plain";
                                                            break;
                                                        case "xml":
                                                            mimeTypes[i] = "text/xml";
                                                            break;
                                                        case "json":
                                                            mimeTypes[i] = "application/json";
                                                            break;
                                                        case "csv":
                                                            mimeTypes[i] = "text/csv";
                                                            break;
                                                        case "pdf":
                                                            mimeTypes[i] = "application/pdf";
                                                            break;
                                                        default:
                                                            m_UseMimeTypes = false;
                                                            break;
                                                    }
                                                }
                                            }
                                            // The filter extra is sent only when every entry was
                                            // mapped; otherwise extension checks run after
                                            // selection.
                                            if (m_UseMimeTypes)
                                            {
                                                intent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes);
                                            }
                                        }
                                    }

                                    // CATEGORY_OPENABLE limits the choice to files that can be
                                    // opened as a stream, which openInputStream needs later.
                                    intent.addCategory(Intent.CATEGORY_OPENABLE);
                                    try
                                    {
                                        // The chooser result returns as request code 4; a failure
                                        // to open it is only printed.
                                        startActivityForResult(
                                                Intent.createChooser(intent, "Select a File to Upload"),
                                                4);
                                    } catch (Exception ex)
                                    {
                                        ex.printStackTrace();
                                    }
                                }
                            });

                            ImageView IV = (ImageView) v.findViewById(R.id.image_clear);
                            IV.setOnClickListener(new View.OnClickListener()
                            {
                                @Override
                                public void onClick(View v)
                                {
                                    // Clearing deletes the file's database row and removes the
                                    // record from the form before emptying value and value behind,
                                    // so the button accepts a new file.
                                    if (AppConfiguration.CurrentFormToSend.getFile(currFormField.getGuid()) != null)
                                    {
                                        AppConfiguration.DB.deleteFilesRowByID(AppConfiguration.CurrentFormToSend.getFile(currFormField.getGuid()).getID());
                                        AppConfiguration.CurrentFormToSend.setFile(null, currFormField.getGuid());
                                    }

                                    currFormField.setValue(null);
                                    currFormField.setValueBehind(null);
                                    m_Adapter.notifyDataSetChanged();
                                }
                            });
                            // flag 256: the file can't be removed
                            IV.setVisibility(currFormField.CheckFlags(256) ? View.GONE : View.VISIBLE);
                        }
                        break;
                        // Any other type gets the plain two-line row.
                        default:
                            if (AppConfiguration.isRTL())
                            {
                                v = m_Inflater.inflate(R.layout.double_list_row_rtl, null);
                            } else
                            {
                                v = m_Inflater.inflate(R.layout.double_list_row_ltr, null);
                            }
                            break;
                    }
                }
            }
            // Second pass, run on every bind including recycled views: copies current field values
            // into the widgets built above.
            switch (currFormField.getType())
            {
                case SequentialNumber:
                {
                    Button btn = (Button) v.findViewById(R.id.button);
                    // The button shows the stored number, or the NewSequentialNumber prompt when
                    // empty.
                    if (currFormField.getValue() != null && currFormField.getValue().length() != 0)
                    {
                        btn.setText(currFormField.getValue());
                    } else
                    {
                        btn.setText(getString(R.string.NewSequentialNumber));
                    }
                }
                break;
                case Label:
                {
                    String labelText = currFormField.getLabel();
                    TextView TV;
                    if (labelText != null && labelText.contains("{") && labelText.contains("}"))
                    {
                        TV = (TextView) v.findViewById(R.id.tvCalc);
                    }
                    else
                    {
                        TV = (TextView) v.findViewById(R.id.label);
                    }
                    if (TV != null)
                    {
                        String txt = Utils.replaceTokensForLabel(currFormField.getLabel(), AppConfiguration.CurrentFormToSend.getFields());
                        TV.setText(txt);
                        currFormField.setValueBehind(txt);

                        //Using Linkify to make clickable links in the text view
                        Linkify.addLinks(TV, Linkify.ALL);
                    }
                }
                break;
                case Number:
                {
                    EditText ET = (EditText) v.findViewById(R.id.edit);
                    if (ET != null)
                    {
                        ET.setText(currFormField.getValue());
                    }
                }
                break;
                case TextBox:
                {
                    EditText ET = (EditText) v.findViewById(R.id.edit);
                    if (ET != null)
                    {
                        String initialValue = currFormField.getInitialValueString();

                        // An initial string with the task's catalog total price token is
                        // recomputed from the selected task on each bind, so the box follows
                        // changes to the task's items. Otherwise the stored value is shown.
                        String valueToSet = initialValue != null && initialValue.contains("[Task.CatalogItems.TotalPrice]")
                                        && AppConfiguration.SelectedTask != null ?
                                        AppConfiguration.SelectedTask.getStringAccordingToToken(initialValue) :
                                        currFormField.getValue();

                        ET.setText(valueToSet);
                    }
                }
                break;
                case Barcode:
                {
                    if (currFormField.CheckFlags(2048))
                    {
                        Button button = (Button) v.findViewById(R.id.button);
                        // The multi-scan button shows how many barcodes have been scanned so far.
                        button.setText(String.format(getString(R.string.XBarcodesScanned), currFormField.getNumOfBarcodesScanned()));
                    }
                    else if (currFormField.CheckFlags(8192))
                    {
                        TextView TV = (TextView)v.findViewById(R.id.scannedData);
                        TV.setText(currFormField.getValue());
                        // Scan-only text turns web addresses into links.
                        Linkify.addLinks(TV, Linkify.WEB_URLS);
                    }
                    else
                    {
                        MaskedEditText ET = (MaskedEditText)v.findViewById(R.id.editSearch);
                        if (ET != null)
                        {
                            ET.setText(currFormField.getValue());
                        }
                    }
                    // The flag is cleared before the scan starts; onBarcodeClick may redraw the
                    // list, and this row's next bind must not start a second scan.
                    if (currFormField.getIsAutoActivate())
                    {
                        currFormField.setIsAutoActivate(false);
                        // Passes the multi-scan button, or the scan icon of the other barcode
                        // layouts, as the view the device-scan paths expect.
                        onBarcodeClick(position, currFormField, v.findViewById(currFormField.CheckFlags(2048) ?
                                R.id.button : R.id.image_scanBarcodeSearch));
                    }
                }
                break;
                case CheckBox:
                {
                    ImageView IV = (ImageView)v.findViewById(R.id.OnOff);
                    if (IV != null)
                    {
                        // Shows the on or off image from the "0" or "1" value.
                        IV.setImageResource(currFormField.getValue().equals("0") ? R.drawable.btn_check_off : R.drawable.btn_check_on);
                    }
                }
                break;
                case DateTime:
                {
                    // The value is parsed back into the calendar, the buttons show it in the
                    // device's medium date and short time formats, and the value is rewritten in
                    // the fixed pattern. A parse failure leaves the buttons unchanged.
                    try
                    {
                        Date date = dateFormat.parse(currFormField.getValue());
                        currFormField.getCurrCalendar().setTime(date);

                        switch (currFormField.getSubType())
                        {
                            case Calendar_DateTime:
                            {
                                Button btnDate = (Button) v.findViewById(R.id.ButtonDate);
                                btnDate.setText(((SimpleDateFormat) SimpleDateFormat.getDateInstance(SimpleDateFormat.MEDIUM)).format(currFormField.getCurrCalendar().getTime()));

                                Button btnTime = (Button) v.findViewById(R.id.ButtonTime);
                                btnTime.setText(((SimpleDateFormat) SimpleDateFormat.getTimeInstance(SimpleDateFormat.SHORT)).format(currFormField.getCurrCalendar().getTime()));
                            }
                            break;
                            case Calendar_Date:
                            {
                                Button btnDate = (Button) v.findViewById(R.id.ButtonDate);
                                btnDate.setText(((SimpleDateFormat) SimpleDateFormat.getDateInstance(SimpleDateFormat.MEDIUM)).format(currFormField.getCurrCalendar().getTime()));
                            }
                            break;
                            case Calendar_Time:
                            {
                                Button btnTime = (Button) v.findViewById(R.id.ButtonTime);
                                btnTime.setText(((SimpleDateFormat) SimpleDateFormat.getTimeInstance(SimpleDateFormat.SHORT)).format(currFormField.getCurrCalendar().getTime()));
                            }
                            break;
                        }

                        currFormField.setValue(new SimpleDateFormat("ddMMyyyyHHmm").format(currFormField.getCurrCalendar().getTime()));
                    } catch (Exception e)
                    {
                    }
                }
                break;
                case Table:
                {
                    TextView tv = (TextView) v.findViewById(R.id.middletext);
                    // The count shown is the record list size minus one; a list of 4 records shows
                    // 3.
                    tv.setText(String.format("%s: %d", getString(R.string.FilledRecords), currFormField.getTableRecords().size() - 1));
                }
                break;
                case StaticTable:
                {
                    boolean[] recordsFilled = currFormField.getStaticTableRecordsFilled();
                    // Counts the true entries; for example [true, false, true] shows "2/3".
                    int filledCount = 0;
                    for (int i = 0; i < recordsFilled.length; i++)
                    {
                        if (recordsFilled[i])
                        {
                            filledCount++;
                        }
                    }
                    TextView tv = (TextView) v.findViewById(R.id.middletext);
                    tv.setText(String.format("%s: %d/%d", getString(R.string.FilledRecords), filledCount,
                            currFormField.getStaticTableRecordsFilled().length));
                }
                break;
                case ComboBox:
                    // Refreshes each picker row: its button shows the stored choice or a prompt.
                    // Customer and distribution-center rows are built entirely here.
                    switch (currFormField.getSubType())
                    {
                        case Combobox_Employee:
                        {
                            Button button = (Button) v.findViewById(R.id.button);
                            if (currFormField.getValue() != null && currFormField.getValue().length() != 0)
                            {
                                button.setText(currFormField.getValue());
                            } else
                            {
                                button.setText(getString(R.string.SelectEmployee));
                            }
                        }
                        break;
                        case Combobox_CatalogItem:
                        {
                            final Button button = (Button) v.findViewById(R.id.button);
                            // Catalog rows show the catalog item's name rather than the value.
                            if (currFormField.getCatalogItemName() != null && currFormField.getCatalogItemName().length() != 0)
                            {
                                button.setText(currFormField.getCatalogItemName());
                            } else
                            {
                                button.setText(getString(R.string.SelectCatalogItem));
                            }
                        }
                        break;
                        case Combobox_Other:
                        case Combobox_Billable:
                        {
                            // Only tells the spinner's own adapter to redraw; the selection is not
                            // moved to the current value.
                            final Spinner templateSpinner = (Spinner) v.findViewById(R.id.TemplateSpinner);
                            ((ArrayAdapter) templateSpinner.getAdapter()).notifyDataSetChanged();
                        }
                        break;
                        case Combobox_AutoComplete:
                        {
                            Button button = (Button) v.findViewById(R.id.button);
                            if (currFormField.getValue() != null && currFormField.getValue().length() != 0)
                            {
                                button.setText(currFormField.getValue());
                            } else
                            {
                                button.setText(getString(R.string.SelectValue));
                            }
                        }
                        break;
                        case Combobox_AutoCompleteAllowCustomText:
                        {
                            final InstantAutoComplete textView = (InstantAutoComplete) v.findViewById(R.id.AutocompleteTV);

                            textView.setText(currFormField.getValue());
                        }
                        break;
                        case Combobox_TaskType:
                        {
                            Button button = (Button) v.findViewById(R.id.button);
                            if (currFormField.getValue() != null && currFormField.getValue().length() != 0)
                            {
                                button.setText(currFormField.getValue());
                            } else
                            {
                                button.setText(getString(R.string.ChooseTaskType));
                            }
                        }
                        break;
                        case Combobox_Task:
                        {
                            Button button = (Button) v.findViewById(R.id.button);
                            // The task button shows the value only when a value behind exists;
                            // otherwise it shows the SelectTask prompt.
                            if (currFormField.getValueBehind() != null && currFormField.getValueBehind().length() != 0)
                            {
                                button.setText(currFormField.getValue());
                            } else
                            {
                                button.setText(getString(R.string.SelectTask));
                            }
                        }
                        break;
                        case Combobox_Customer:
                        case Combobox_DistributionCenter:
                        {
                            // These rows are inflated on every bind, replacing the recycled view.
                            // The layout depends on whether an additional-info guid is set: with
                            // one, an info icon is added.
                            if (currFormField.getAdditionalInfoGuid() == null || currFormField.getAdditionalInfoGuid().length() == 0)
                            {
                                v = m_Inflater.inflate(AppConfiguration.isRTL() ? R.layout.button_with_label_rtl
                                        : R.layout.button_with_label_ltr, null);
                            } else
                            {
                                v = m_Inflater.inflate(AppConfiguration.isRTL() ? R.layout.button_with_label_and_info_rtl
                                        : R.layout.button_with_label_and_info_ltr, null);

                                ImageView imageView = (ImageView) v.findViewById(R.id.info_icon);
                                imageView.setOnClickListener(new View.OnClickListener()
                                {
                                    @Override
                                    public void onClick(View view)
                                    {
                                        // The guid is looked up as a POI guid or customer number;
                                        // TableActivity opens with customer details only when a
                                        // POI is found.
                                        AppConfiguration.SelectedPOI = AppConfiguration.DB.getPoiByGuidOrCustomerNum(currFormField.getAdditionalInfoGuid());

                                        if (AppConfiguration.SelectedPOI != null)
                                        {
                                            Intent intent = new Intent(getContext(), TableActivity.class);
                                            intent.putExtra("ObjectType", "CustomerDetails");
                                            startActivity(intent);
                                        }
                                    }
                                });
                            }
                            TextView TV = (TextView) v.findViewById(R.id.Label);

                            String txt = currFormField.getLabel();

                            if (txt.contains("[") && txt.contains("]") && AppConfiguration.SelectedTask != null)
                            {
                                txt = AppConfiguration.SelectedTask.getStringAccordingToToken(txt);
                            }
                            if (txt.contains("[") && txt.contains("]") && AppConfiguration.CurrentFormToSend.getPoi() != null)
                            {
                                txt = AppConfiguration.CurrentFormToSend.getPoi().getStringAccordingToToken(txt);
                            }
                            TV.setText(txt);

                            if (!currFormField.CheckFlags(1))
                            {
                                TextView signView = (TextView) v.findViewById(R.id.RequiredSign);
                                signView.setVisibility(TextView.GONE);
                                if (AppConfiguration.isRTL())
                                {
                                    TV = (TextView) v.findViewById(R.id.Label);
                                    RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) TV.getLayoutParams();
                                    lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                                    TV.setLayoutParams(lp);
                                }
                            }

                            final Button button = (Button) v.findViewById(R.id.button);

                            button.setOnClickListener(new View.OnClickListener()
                            {
                                @Override
                                public void onClick(View v)
                                {
                                    ((FormActivity) getActivity()).setIsDirtyToTrue();
                                    // Task tokens in the field's customer-number limit are
                                    // replaced before it is passed to the POI list.
                                    String poiCustomerNumber = currFormField.getLimitToPoiCustomerNumber();
                                    if (poiCustomerNumber != null && poiCustomerNumber.contains("[") && poiCustomerNumber.contains("]")
                                            && AppConfiguration.SelectedTask != null)
                                    {
                                        poiCustomerNumber = AppConfiguration.SelectedTask.getStringAccordingToToken(poiCustomerNumber);
                                    }
                                    m_CurrentFormFieldPosition = position;
                                    AppConfiguration.CurrentFormFieldToSend = currFormField;
                                    Intent intent = new Intent(getContext(), PoiLayersListActivity.class);
                                    // The subtype picks the list screen's object type and, below,
                                    // the placeholder text shown when empty.
                                    intent.putExtra("ObjectType", currFormField.getSubType() == FormField.eSubType.Combobox_DistributionCenter ?
                                            "FormDistributionCenter" :
                                            "FormCustomer");
                                    // An empty string is passed when there is no limit, so the
                                    // extra is always present.
                                    intent.putExtra("PoiCustomerNumber", poiCustomerNumber != null && poiCustomerNumber.length() > 0 ?
                                            poiCustomerNumber : "");
                                    startActivity(intent);
                                }
                            });

                            if (currFormField.getValue() != null && currFormField.getValue().length() != 0)
                            {
                                button.setText(currFormField.getValue());
                            } else
                            {
                                button.setText(currFormField.getSubType().equals(FormField.eSubType.Combobox_DistributionCenter) ?
                                        getString(R.string.SelectDistributionCenter) : getString(R.string.SelectCustomer));
                            }
                        }
                        break;
                    }
                    break;
                case PictureWithAutomaticRecognition:
                {
                    TextView tv = (TextView) v.findViewById(R.id.BarcodeLabel);

                    String label = currFormField.getLabel();
                    // Task tokens are replaced whenever both brackets appear in the label.
                    if (label.contains("[") && label.contains("]"))
                    {
                        label = AppConfiguration.SelectedTask.getStringAccordingToToken(label);
                    }
                    tv.setText(label);

                    if (!currFormField.CheckFlags(1))
                    {
                        tv = (TextView) v.findViewById(R.id.RequiredSign);
                        tv.setVisibility(TextView.GONE);
                        if (AppConfiguration.isRTL())
                        {
                            tv = (TextView) v.findViewById(R.id.BarcodeLabel);
                            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) tv.getLayoutParams();
                            lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                            tv.setLayoutParams(lp);
                        }
                    }

                    // A minimum length of 0 also hides the required sign, even for fields flagged
                    // as required.
                    if (currFormField.getMinLength() == 0)
                    {
                        tv = (TextView) v.findViewById(R.id.RequiredSign);
                        tv.setVisibility(TextView.GONE);
                        if (AppConfiguration.isRTL())
                        {
                            tv = (TextView) v.findViewById(R.id.BarcodeLabel);
                            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) tv.getLayoutParams();
                            lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                            tv.setLayoutParams(lp);
                        }
                    }

                    ImageView imageView = (ImageView) v.findViewById(R.id.icon_barcode);
                    // Shows the first stored picture for this field, or a generic image when none
                    // exists.
                    if (AppConfiguration.CurrentFormToSend.getPicturesNum(currFormField.getGuid()) > 0)
                    {
                        imageView.setImageDrawable(new BitmapDrawable(AppConfiguration.CurrentFormToSend.getPicture(currFormField.getGuid(), 0)));
                    } else
                    {
                        imageView.setImageResource(R.drawable.generic_picture);
                    }

                    if (currFormField.getValue() != null && currFormField.getValue().length() > 0)
                    {
                        String barcodeText = currFormField.getValue();
                        String[] barcodeTexts = barcodeText.split("\n");

                        int tvs = 3;
                        for (int i = 0; i < tvs; i++)
                        {
                            TextView textView = null;
                            switch (i)
                            {
                                case 0:
                                    textView = (TextView) v.findViewById(R.id.middletext);
                                    break;
                                case 1:
                                    textView = (TextView) v.findViewById(R.id.toptext);
                                    break;
                                case 2:
                                    textView = (TextView) v.findViewById(R.id.bottomtext);
                                    break;
                            }
                            if (i < barcodeTexts.length)
                            {
                                textView.setText(barcodeTexts[i]);
                            } else
                            {
                                textView.setText("");
                            }
                        }
                    }
                    else
                    {
                        int tvs = 3;
                        for (int i = 0; i < tvs; i++)
                        {
                            TextView textView = null;
                            switch (i)
                            {
                                case 0:
                                    textView = (TextView) v.findViewById(R.id.middletext);
                                    break;
                                case 1:
                                    textView = (TextView) v.findViewById(R.id.toptext);
                                    break;
                                case 2:
                                    textView = (TextView) v.findViewById(R.id.bottomtext);
                                    break;
                            }
                            textView.setText("");
                        }
                    }

                    ImageView imageView2 = (ImageView) v.findViewById(R.id.clearData);
                    imageView2.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            // Clearing deletes the database row of the first picture only, then
                            // removes all pictures for the field and empties the value.
                            if (AppConfiguration.CurrentFormToSend.getPicturesNum(currFormField.getGuid()) > 0)
                            {
                                AppConfiguration.DB.deleteFilesRowByID(AppConfiguration.CurrentFormToSend.getPicturesTaken(currFormField.getGuid()).get(0).getID());
                            }
                            AppConfiguration.CurrentFormToSend.removePicturesTaken(currFormField.getGuid());
                            currFormField.setValue("");
                            notifyDataSetChanged();
                        }
                    });
                }
                break;
                case Pictures:
                {
                    TextView tv = (TextView) v.findViewById(R.id.PicturesTakenLabel);
                    // The label shows the field label followed by the picture count in brackets.
                    tv.setText(String.format("%s (%d)", currFormField.getLabel(), AppConfiguration.CurrentFormToSend.getPicturesNum(currFormField.getGuid())));

                    if (currFormField.getMinLength() == 0)
                    {
                        tv = (TextView) v.findViewById(R.id.RequiredSign);
                        tv.setVisibility(TextView.GONE);
                        if (AppConfiguration.isRTL())
                        {
                            tv = (TextView) v.findViewById(R.id.PicturesTakenLabel);
                            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) tv.getLayoutParams();
                            lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                            tv.setLayoutParams(lp);
                        }
                    }

                    BitmapDrawable img1 = null;
                    BitmapDrawable img2 = null;
                    BitmapDrawable img3 = null;
                    ArrayList<FormPictureAndID> thumbs = AppConfiguration.CurrentFormToSend.getPicturesTaken(currFormField.getGuid());

                    // Up to three thumbnails are shown; slots with no picture get the generic
                    // image.
                    for (int i = 0; i < 3; i++)
                    {
                        switch (i)
                        {
                            case 0:
                                if (AppConfiguration.CurrentFormToSend.getPicturesNum(currFormField.getGuid()) > 0)
                                {
                                    img1 = new BitmapDrawable(thumbs.get(0).getThumb());
                                }
                                break;
                            case 1:
                                if (AppConfiguration.CurrentFormToSend.getPicturesNum(currFormField.getGuid()) > 1)
                                {
                                    img2 = new BitmapDrawable(thumbs.get(1).getThumb());
                                }
                                break;
                            case 2:
                                if (AppConfiguration.CurrentFormToSend.getPicturesNum(currFormField.getGuid()) > 2)
                                {
                                    img3 = new BitmapDrawable(thumbs.get(2).getThumb());
                                }
                                break;
                            default:
                                break;
                        }

                        ImageView imageView = new ImageView(parent.getContext());
                        switch (i)
                        {
                            case 0:
                                imageView = (ImageView) v.findViewById(R.id.icon_picture_taken1);
                                break;
                            case 1:
                                imageView = (ImageView) v.findViewById(R.id.icon_picture_taken2);
                                break;
                            case 2:
                                imageView = (ImageView) v.findViewById(R.id.icon_picture_taken3);
                                break;
                            default:
                                break;
                        }
                        if (imageView != null)
                        {
                            switch (i)
                            {
                                case 0:
                                    if (img1 != null)
                                    {
                                        imageView.setImageDrawable(img1);
                                    } else
                                    {
                                        imageView.setImageResource(R.drawable.generic_picture);
                                    }
                                    break;
                                case 1:
                                    if (img2 != null)
                                    {
                                        imageView.setImageDrawable(img2);
                                    } else
                                    {
                                        imageView.setImageResource(R.drawable.generic_picture);
                                    }
                                    break;
                                case 2:
                                    if (img3 != null)
                                    {
                                        imageView.setImageDrawable(img3);
                                    } else
                                    {
                                        imageView.setImageResource(R.drawable.generic_picture);
                                    }
                                    break;
                                default:
                                    break;
                            }
                        }
                    }
                }
                break;
                case Signature:
                {
                    TextView tv = (TextView) v.findViewById(R.id.SignatureLabel);

                    String label = currFormField.getLabel();
                    if (label.contains("[") && label.contains("]") && AppConfiguration.SelectedTask != null)
                    {
                        label = AppConfiguration.SelectedTask.getStringAccordingToToken(label);
                    }
                    if (label.contains("[") && label.contains("]") && AppConfiguration.CurrentFormToSend.getPoi() != null)
                    {
                        label = AppConfiguration.CurrentFormToSend.getPoi().getStringAccordingToToken(label);
                    }
                    tv.setText(label);

                    if (!currFormField.CheckFlags(1))
                    {
                        tv = (TextView) v.findViewById(R.id.RequiredSign);
                        tv.setVisibility(TextView.GONE);
                        if (AppConfiguration.isRTL())
                        {
                            tv = (TextView) v.findViewById(R.id.SignatureLabel);
                            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) tv.getLayoutParams();
                            lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                            tv.setLayoutParams(lp);
                        }
                    }

                    ImageView imageView = (ImageView) v.findViewById(R.id.icon_signature);
                    // Shows the signature's thumbnail when the form holds one for this field,
                    // otherwise the generic image.
                    if (AppConfiguration.CurrentFormToSend.getSignature(currFormField.getGuid()) != null)
                    {
                        imageView.setImageDrawable(new BitmapDrawable(AppConfiguration.CurrentFormToSend.getSignature(currFormField.getGuid()).getThumb()));
                    } else
                    {
                        imageView.setImageResource(R.drawable.generic_picture);
                    }
                }
                break;
                case CurrentLocation:
                {
                    TextView TV = (TextView) v.findViewById(R.id.tvCurrentAccuracy);

                    TextView TV2 = (TextView) v.findViewById(R.id.tvDisplayOnMap);

                    // A value containing a comma is treated as latitude, longitude and accuracy.
                    // Element 2 fills the accuracy text, and both text views open the map.
                    if (currFormField.getValue() != null && currFormField.getValue().contains(","))
                    {
                        final String[] latlon = currFormField.getValue().split(",");

                        TV.setText(String.format(getString(R.string.Accuracy), latlon[2]));
                        TV.setOnClickListener(new View.OnClickListener()
                        {
                            @Override
                            public void onClick(View v)
                            {
                                // Tapping the accuracy or the map text goes through the same
                                // double-tap check in showSelfLocationOnMap.
                                showSelfLocationOnMap(m_Context, latlon[0], latlon[1]);
                            }
                        });

                        TV2.setText(getString(R.string.PressHereToDisplayMap));
                        TV2.setOnClickListener(new View.OnClickListener()
                        {
                            @Override
                            public void onClick(View v)
                            {
                                showSelfLocationOnMap(m_Context, latlon[0], latlon[1]);
                            }
                        });
                    } else
                    {
                        // Without a stored location, only the prompt to press the locate icon is
                        // shown.
                        TV2.setText(getString(R.string.PressTheIconForLocation));
                    }
                }
                break;
                case LinkedSelectionBoxes:
                case LinkedSelectionBoxesV2:
                {
                    TextView TV = (TextView) v.findViewById(R.id.toptext);
                    TextView TV2 = (TextView) v.findViewById(R.id.bottomtext);
                    if (TV != null)
                    {
                        String txt = currFormField.getLabel();

                        if (txt.contains("[") && txt.contains("]") && AppConfiguration.SelectedTask != null)
                        {
                            txt = AppConfiguration.SelectedTask.getStringAccordingToToken(txt);
                        }
                        if (txt.contains("[") && txt.contains("]") && AppConfiguration.CurrentFormToSend.getPoi() != null)
                        {
                            txt = AppConfiguration.CurrentFormToSend.getPoi().getStringAccordingToToken(txt);
                        }
                        TV.setText(txt);
                        if (!currFormField.CheckFlags(1))
                        {
                            TextView signView = (TextView) v.findViewById(R.id.RequiredSign);
                            signView.setVisibility(TextView.GONE);
                            if (AppConfiguration.isRTL())
                            {
                                TV = (TextView) v.findViewById(R.id.toptext);
                                RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) TV.getLayoutParams();
                                lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                                TV.setLayoutParams(lp);
                            }
                        }
                    }
                    // The required sign is hidden again here, whether or not the top text exists
                    // in the layout.
                    if (!currFormField.CheckFlags(1))
                    {
                        TextView signView = (TextView) v.findViewById(R.id.RequiredSign);
                        signView.setVisibility(TextView.GONE);
                        if (AppConfiguration.isRTL())
                        {
                            TV = (TextView) v.findViewById(R.id.toptext);
                            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) TV.getLayoutParams();
                            lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                            TV.setLayoutParams(lp);
                        }
                    }
                    if (TV2 != null)
                    {
                        // A set value shows the value behind; otherwise the hint, or a prompt
                        // formatted with the label.
                        if (currFormField.getValue() != null && currFormField.getValue().length() != 0)
                        {
                            TV2.setText(currFormField.getValueBehind());
                        } else
                        {
                            if (currFormField.getHint() != null)
                            {
                                TV2.setText(currFormField.getHint());
                            } else
                            {
                                TV2.setText(String.format(getString(R.string.SelectValueStringFormat), currFormField.getLabel()));
                            }
                        }
                    }
                }
                break;
                case WebServiceCall:
                {
                    Button btn = (Button) v.findViewById(R.id.button);
                    // The button shows the stored value, or the hint when empty.
                    if (currFormField.getValue() != null && currFormField.getValue().length() != 0)
                    {
                        btn.setText(currFormField.getValue());
                    } else
                    {
                        btn.setText(currFormField.getHint());
                    }

                    // Data-validation rows show the additional-info guid, which the response's
                    // long text set, in the second label.
                    if (currFormField.getSubType() == FormField.eSubType.WebServiceCallType_DataValidation &&
                            currFormField.getAdditionalInfoGuid() != null)
                    {
                        ((TextView) v.findViewById(R.id.Label2)).setText(currFormField.getAdditionalInfoGuid());
                    }

                    // The flag is cleared before the call, so the redraw after the response does
                    // not start the call again.
                    if (currFormField.getIsAutoActivate())
                    {
                        currFormField.setIsAutoActivate(false);
                        onWebServiceClick(currFormField);
                    }
                }
                break;
                case CreditCardDetails:
                {
                    if (currFormField.getCardNumber() != null)
                    {
                        ((EditText) v.findViewById(R.id.editCardNumber)).setText(currFormField.getCardNumber());
                    }
                    if (currFormField.getCVV() != null)
                    {
                        ((EditText) v.findViewById(R.id.editTextCVV)).setText(currFormField.getCVV());
                    }
                    if (currFormField.getID() != null)
                    {
                        ((EditText) v.findViewById(R.id.editID)).setText(currFormField.getID());
                    }

                    if (currFormField.getMonth() != null)
                    {

                        Spinner spinnerMonth = (Spinner) v.findViewById(R.id.spinnerMonth);
                        int selectedNum = 0;

                        // Finds the spinner index of the stored month by comparing texts; the year
                        // uses the same search below.
                        while (selectedNum < spinnerMonth.getAdapter().getCount()
                                && !((String) spinnerMonth.getAdapter().getItem(selectedNum)).equals(currFormField.getMonth()))
                        {
                            selectedNum++;
                        }

                        spinnerMonth.setSelection(selectedNum);
                    }


                    if (currFormField.getYear() != null)
                    {
                        Spinner spinnerYear = (Spinner) v.findViewById(R.id.spinnerYear);

                        int selectedNum = 0;

                        while (selectedNum < spinnerYear.getAdapter().getCount()
                                && !((String) spinnerYear.getAdapter().getItem(selectedNum)).equals(currFormField.getYear()))
                        {
                            selectedNum++;
                        }

                        spinnerYear.setSelection(selectedNum);

                    }
                }
                break;
                case FileSelection:
                {
                    Button btn = (Button) v.findViewById(R.id.button);
                    // The button shows the file name recorded in the form for this field, or the
                    // SelectFile prompt.
                    String filename = AppConfiguration.CurrentFormToSend.getFileName(currFormField.getGuid());
                    if (filename != null && filename.length() != 0)
                    {
                        btn.setText(filename);
                    } else
                    {
                        btn.setText(getString(R.string.SelectFile));
                    }
                }
                break;
                default:
                    // Rows without a specific refresh show the guid on top and the label below,
                    // when the layout has those views.
                    TextView TV = (TextView) v.findViewById(R.id.toptext);
                    TextView TV2 = (TextView) v.findViewById(R.id.bottomtext);
                    if (TV != null)
                    {
                        TV.setText(currFormField.getGuid());
                    }
                    if (TV2 != null)
                    {
                        TV2.setText(currFormField.getLabel());
                    }
                    break;
            }

            // Visibility is re-evaluated on every bind against all form fields, so rows appear or
            // hide as other values change; any exception leaves the row as it is.
            if (currFormField.getVisibleExpression() != null && currFormField.getVisibleExpression().length() > 0)
            {
                try
                {
                    // Marks the form conditional here too, so text rows built after this bind
                    // redraw the list on done and next.
                    m_IsConditionalForm = true;

                    boolean val = Utils.isSatisfied(currFormField.getVisibleExpression(), AppConfiguration.CurrentFormToSend.getFields());

                    // Only the row's inner mainView is hidden, while the row itself stays in the
                    // list at its position.
                    View mainView = v.findViewById(R.id.mainView);
                    if (val)
                    {
                        currFormField.setIsVisible(true);
                        mainView.setVisibility(View.VISIBLE);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                        {
                            v.setBackgroundColor(Utils.resolveColorAttr(getActivity(), android.R.attr.colorBackgroundFloating));
                        }
                    } else
                    {
                        currFormField.setIsVisible(false);
                        mainView.setVisibility(View.GONE);
                    }
                } catch (Exception e)
                {

                }
            } else
            {
                currFormField.setIsVisible(true);
            }

            // Read-only state is re-evaluated on every bind. A true expression gives the floating
            // background on API 23 and later, and a false one restores the normal background.
            // Without an expression, flag 4 decides.
            if (currFormField.getReadOnlyExpression() != null && currFormField.getReadOnlyExpression().length() > 0)
            {
                try
                {
                    boolean val = Utils.isSatisfied(currFormField.getReadOnlyExpression(), AppConfiguration.CurrentFormToSend.getFields());
                    if (val)
                    {
                        currFormField.setIsReadOnly(true);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                        {
                            v.setBackgroundColor(Utils.resolveColorAttr(getActivity(), android.R.attr.colorBackgroundFloating));
                        }
                    } else
                    {
                        currFormField.setIsReadOnly(false);
                        v.setBackgroundColor(Utils.resolveColorAttr(getActivity(), android.R.attr.colorBackground));
                    }
                } catch (Exception e)
                {

                }
            } else
            {
                // Flag 4 alone marks the row read-only; the plain background is not reset in this
                // branch.
                if (currFormField.CheckFlags(4))
                {
                    currFormField.setIsReadOnly(true);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                    {
                        v.setBackgroundColor(Utils.resolveColorAttr(getActivity(), android.R.attr.colorBackgroundFloating));
                    }
                } else
                {
                    currFormField.setIsReadOnly(false);
                }
            }

            return v;
        }
    }
}
