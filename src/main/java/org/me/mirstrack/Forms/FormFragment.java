package org.me.mirstrack.Forms;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PointF;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ListFragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.Toast;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

import org.me.mirstrack.AppConfiguration;
import org.me.mirstrack.Location.LocationMngr;
import org.me.mirstrack.Map.LayerItem;
import org.me.mirstrack.NetworkConnection.ServerUpdater;
import org.me.mirstrack.NetworkConnection.WSProxy;
import org.me.mirstrack.Objects.TaskToReport;
import org.me.mirstrack.Objects.WebServiceResponse;
import org.me.mirstrack.R;
import org.me.mirstrack.Utils;

public class FormFragment extends ListFragment {

	private final static int DATE_DIALOG_ID = -1;
	private final static int TIME_DIALOG_ID = -2;
	private ToneGenerator m_tg;

	private long m_LastTimeCurrentLocationPressed = 0;
	private Thread m_ProcessThread;
	private ProgressDialog m_ProgressDialog;
	private WebServiceResponse m_WebServiceResponse;
	private String m_FileSelectionErrorString;
	private FormFieldToSend m_CurrentFormFieldToSend;
	private boolean m_IsScanningSupportsQualcommEA500 = false;
	private boolean m_Response;

	private ImageView m_barcodeImageView;
	private Toast m_customtoast;

	/**
	 * Each launched activity needs its own code so its result can be told apart from the others.
	 */
	private final int RequestCode_ScanBarcode = 1;
	private final int RequestCode_Signature = 2;
	private final int RequestCode_PictureBarcodeDetection = 3;
	private final int RequestCode_FileSelection = 4;
	private final int RequestCode_WebServiceResponse = 5;
	private final int RequestCode_ScanMultiBarcode = 6;

	public final Handler m_Handler = new Handler();

	final Runnable m_UpdateUI = new Runnable() {
		public void run() {
			updateUI();
		}
	};

	final Runnable m_UpdateUIAfterCurrentLocation = new Runnable() {
		public void run() {
			updateUIAfterCurrentLocation();
		}
	};

	final Runnable m_UpdateUIAfterDownloadEmployeeList = new Runnable() {
		public void run() {
			showEmployeesList();
		}
	};

	final Runnable m_UpdateUIAfterReadFile = new Runnable() {
		public void run() {
			afterReadFile();
		}
	};
	final Runnable m_UpdateUIAfterGetLimitToCatalogCategory = new Runnable() {
		public void run() {
			showLimitToCatalogCategory();
		}
	};
	final Runnable m_UpdateUIAfterGetCatalogItems = new Runnable() {
		public void run() {
			showCatalogItems();
		}
	};
	final Runnable m_UpdateUIAfterWebServiceCall = new Runnable() {
		public void run() {
			updateUIAfterWebServiceCall();
		}
	};

	private boolean m_IsConditionalForm = false;

	private boolean m_UseMimeTypes = true;

	/**
	 * Produces 12 digits with no separators: day first, then month, year and 24-hour time.
	 */
	SimpleDateFormat dateFormat = new SimpleDateFormat("ddMMyyyyHHmm");

	private static ArrayList<FormFieldToSend> m_StaticFormFields;
	private ArrayAdapter<FormFieldToSend> m_Adapter;
	private int m_CurrentFormFieldPosition;
	private Context m_Context;
	private String m_AutoActivateFieldID;

	public FormFragment() {
	}

	public FormFragment(Context x_Context, ArrayList<FormFieldToSend> formFields) {
		m_Context = x_Context;
		m_Adapter = new FormFieldsAdapter(x_Context, formFields);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		m_customtoast = new Toast(getActivity());
		m_customtoast.setGravity(Gravity.CENTER, 0, 0);
		m_customtoast
				.setDuration(android.widget.Toast.LENGTH_SHORT);
		
		// Creating the tone generator can throw. m_tg then stays null, so any user of it must
		// check for null.
		try {
			m_tg = new ToneGenerator(AudioManager.STREAM_ALARM,
					ToneGenerator.MAX_VOLUME);
		} catch (Exception e) {
			m_tg = null;
		}
		
		// On first creation the field list is kept in a static field, because the framework
		// recreates the fragment through the no-argument constructor, which leaves m_Context and
		// m_Adapter unset. First creation therefore needs the two-argument constructor, or
		// getItems() is called on a null adapter.
		if (savedInstanceState == null) {
			m_StaticFormFields = ((FormFieldsAdapter) m_Adapter).getItems();
		} else if (m_Context == null) {
			m_Adapter = new FormFieldsAdapter(getActivity(), m_StaticFormFields);
			m_Context = getActivity();
		}

		super.onCreate(savedInstanceState);
	}
	
	@Override
	public void onStart() {
		super.onStart();
		// After a restart the scan toggle always begins in the not-scanning state.
		m_IsScanningSupportsQualcommEA500 = false;
		setListAdapter(m_Adapter);
		// Scrolls back to the field that last started a barcode or multi-scan activity.
		setSelection(m_CurrentFormFieldPosition);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.list_forms_main, container, false);
		return v;
	}

	private void onWebServiceClick(FormFieldToSend x_CurrentFormFieldToSend) {
		((FormActivity) getActivity()).setIsDirtyToTrue();
		// The worker thread reads the field from AppConfiguration, so it must be published before
		// the call starts.
		AppConfiguration.CurrentFormFieldToSend = x_CurrentFormFieldToSend;
		makeWebServiceCall(getContext());
	}
	
	private void onBarcodeClick(int position,
			FormFieldToSend x_CurrentFormFieldToSend, View v) {
		
		// Flag 2048: the field scans several barcodes in a list
		if (x_CurrentFormFieldToSend
				.CheckFlags(2048)) {
			((FormActivity) getActivity()).setIsDirtyToTrue();
			m_CurrentFormFieldPosition = position;
			AppConfiguration.CurrentFormFieldToSend = x_CurrentFormFieldToSend;

			Intent intent = new Intent(getActivity(),
					org.me.mirstrack.SimpleListActivity.class);
			intent.putExtra("ObjectType", "FormMultiScan");
			String inputMask;
			// A null input mask is passed to the multi-scan list as an empty string.
			if (x_CurrentFormFieldToSend.getInputMask() != null)
				inputMask = x_CurrentFormFieldToSend.getInputMask();
			else
				inputMask = "";
			intent.putExtra("InputMask", inputMask);
			startActivityForResult(intent, RequestCode_ScanMultiBarcode);		
		}
		
		else {
			m_CurrentFormFieldToSend = x_CurrentFormFieldToSend;
			m_CurrentFormFieldPosition = position;
			AppConfiguration.CurrentFormFieldToSend = x_CurrentFormFieldToSend;
			AppConfiguration.CurrentArrayAdapter = m_Adapter;
			if (((FormActivity) getActivity()).m_EMDKProxy != null) {
				// The icon of the previously scanning row is reset before another row takes over
				// the scanner.
				if (m_barcodeImageView != null)
					m_barcodeImageView
							.setImageResource(R.drawable.barcode_scan_32);
	
				// A tap while a read is pending stops the scan and drops the view reference, so no
				// later result changes this row's icon.
				if (((FormActivity) getActivity()).m_EMDKProxy.isReadPending()) {
					this.m_barcodeImageView = null;
					((FormActivity) getActivity()).m_EMDKProxy.stopScan();
	
				}
	
				else {
					m_barcodeImageView = (ImageView) v;
					((FormActivity) getActivity()).m_EMDKProxy.startScan();
	
					m_barcodeImageView
							.setImageResource(R.drawable.barcode_scan_scanning_32);
	
				}
	
				m_Adapter.notifyDataSetChanged();
			}

			else if (((FormActivity) getActivity()).m_ScanManager != null) {
				// Only the first tapped view is captured. Later taps, even on other rows, toggle
				// that same view's icon.
				if (m_barcodeImageView == null)
					m_barcodeImageView = (ImageView) v;
				
				m_IsScanningSupportsQualcommEA500 = !m_IsScanningSupportsQualcommEA500;
				m_barcodeImageView
						.setImageResource(m_IsScanningSupportsQualcommEA500 ? R.drawable.barcode_scan_scanning_32
								: R.drawable.barcode_scan_32);
				
				m_Adapter.notifyDataSetChanged();
			}
			
			else {
				// If no app handles the scan intent, starting it throws, and the user is offered
				// the scanner download instead.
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

	private void showSelfLocationOnMap(Context x_Context, final String Lat,
			final String Lon) {
		// Presses within DoubleTapInterval of the last accepted one are ignored. For example, with
		// a 1000 ms interval a press 400 ms after the last one returns here. A value of 0 means no
		// press has been accepted yet.
		if (m_LastTimeCurrentLocationPressed > 0) {
			if (System.currentTimeMillis() < (m_LastTimeCurrentLocationPressed + AppConfiguration.DoubleTapInterval)) {
				return;
			}
		}

		m_LastTimeCurrentLocationPressed = System.currentTimeMillis();

		final Thread thread = new Thread() {
			public void run() {
				// Lat and Lon are only tested for being non-empty. The point itself is built from
				// LocationMngr, with longitude as x and latitude as y.
				if (Lat.length() > 0 && Lon.length() > 0) {

					PointF TempPoint = new PointF(
							(float) LocationMngr.getLongitudeDouble(),
							(float) LocationMngr.getLatitudeDouble());
					Bitmap pin;
					// A heading of exactly 0 shows the pin; any other heading shows the arrow.
					if (Float.parseFloat(LocationMngr.getHeading()) == 0) {
						pin = BitmapFactory.decodeResource(
								AppConfiguration.ApplicationContext
										.getResources(), R.drawable.pin_48);
					} else {
						pin = BitmapFactory.decodeResource(
								AppConfiguration.ApplicationContext
										.getResources(), R.drawable.arrow_32);
					}

					AppConfiguration.SelfLocation = new LayerItem("", "",
							TempPoint, Float.parseFloat(LocationMngr
									.getHeading()), pin, false);

					m_Response = true;
				} else {
					m_Response = false;
				}

				m_Handler.post(m_UpdateUIAfterCurrentLocation);
			}
		};
		thread.start();

		// The dialog is shown after the worker starts. This is still in time: the worker's post
		// runs on the main thread only after this method returns, so m_ProgressDialog is already
		// assigned when the result runnable handles it.
		m_ProgressDialog = ProgressDialog.show(x_Context, getResources()
				.getString(R.string.PleaseWait), getResources().getString(
				R.string.LoadingData), true);
	}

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

				m_Handler.post(m_UpdateUI);
			}
		};
		thread.start();

		m_ProgressDialog = ProgressDialog.show(x_Context, getResources()
				.getString(R.string.PleaseWait), getResources().getString(
				R.string.LoadingData), true);
	}
	
	private void makeWebServiceCall(Context x_Context) {
		final Context context = x_Context;
		final Thread thread = new Thread() {
			public void run() {						
				String CatalogItemsAsXML = "";
				
				// Catalog items are appended to the form XML only for task entries. Otherwise the
				// request body is the form XML alone.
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

				m_Handler.post(m_UpdateUIAfterWebServiceCall);
			}
		};

		thread.start();

		m_ProgressDialog = ProgressDialog.show(x_Context, getResources()
				.getString(R.string.PleaseWait), getResources().getString(
				R.string.LoadingData), true);
	}
	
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
						// Clears whichever field AppConfiguration currently holds, so that field
						// must be set before this dialog is shown.
						AppConfiguration.CurrentFormFieldToSend.setValue(null);
						m_Adapter.notifyDataSetChanged();
					}
				});
		alertDialog.show();
	}

}
