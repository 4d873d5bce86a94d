/*
 * Takes one picture for the current form field, replaces the field's stored pictures with it, and
 * decodes every barcode in it on a worker thread. The codes are then shown one per line in an
 * editable text box. The static fields m_CurrentInstance and m_DetectionRunning let a screen
 * recreated during decoding show the progress dialog again. The posted Runnable belongs to the
 * instance that started the decode and hands its results to whichever instance is current. OK
 * trims the lines, drops blank ones and returns the text to the caller.
 */
package org.me.mirstrack;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.multi.GenericMultipleBarcodeReader;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.Map;

import org.me.mirstrack.Camera.CameraActivity;
import org.me.mirstrack.Forms.FormPictureAndID;

/**
 * Picture with automatic recognition: takes a picture of AppConfiguration.CurrentFormFieldToSend
 * with CameraActivity, keeps it as the field's only picture and reads the barcodes in it with
 * zxing. The codes can be edited by hand, one per line. With the extra ValidationExpression (a
 * regular expression) only the codes matching it are taken. Returns the codes in "barcodes",
 * separated by new lines.
 */
public class BarcodeDetectionActivity extends AppCompatBaseActivity
{
	private final int RequestCode_Camera = 1;

	/**
	 * Null or empty means every decoded text is accepted.
	 */
	private String m_ValidationExpression;
	private ImageView m_ImageView;
	private EditText m_EditText;
	private ProgressDialog m_ProgressDialog;
	private ArrayList<String> m_DetectedBarcodes;
	/**
	 * Set during detection when at least one code failed the expression; such codes are dropped,
	 * not shown.
	 */
	private boolean m_InvalidBarcodeFound;

	final Handler m_Handler = new Handler();

	/**
	 * Set at the end of onCreate and cleared in onDestroy; while it is null a finished decode's
	 * result is dropped.
	 */
	private static BarcodeDetectionActivity m_CurrentInstance;
	/**
	 * Set before the decode thread starts and cleared when its result is handled, so a recreated
	 * screen knows decoding is still under way.
	 */
	private static boolean m_DetectionRunning;

	final Runnable m_UpdateUIAfterDetection = new Runnable() {
		public void run() {
			m_DetectionRunning = false;
			BarcodeDetectionActivity activity = m_CurrentInstance;
			if (activity == null)
				return;
			activity.m_DetectedBarcodes = m_DetectedBarcodes;
			activity.m_InvalidBarcodeFound = m_InvalidBarcodeFound;
			activity.updateUIAfterDetection();
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.barcode_detection_activity);
		setTitle(AppConfiguration.CurrentFormFieldToSend.getLabel());

		Bundle ex = getIntent().getExtras();
		if (ex != null)
			m_ValidationExpression = ex.getString("ValidationExpression");

		m_ImageView = (ImageView) findViewById(R.id.ImageBarcode);
		m_EditText = (EditText) findViewById(R.id.EditBarcodes);
		// A stored value is shown first, so earlier codes can be edited without taking a new
		// picture.
		if (AppConfiguration.CurrentFormFieldToSend.getValue() != null)
			m_EditText.setText(AppConfiguration.CurrentFormFieldToSend.getValue());
		showPicture();

		((Button) findViewById(R.id.ButtonTakePicture)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				takePicture();
			}
		});
		((Button) findViewById(R.id.ButtonOK)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				returnBarcodes();
			}
		});

		// Opens the camera at once only on a first start when the field has no picture yet; a
		// restored screen does not reopen it.
		if (savedInstanceState == null && AppConfiguration.CurrentFormToSend.getPicturesNum(AppConfiguration.CurrentFormFieldToSend.getGuid()) == 0)
			takePicture();

		m_CurrentInstance = this;
		// A decode started by an earlier instance gets a fresh dialog here, which
		// updateUIAfterDetection later dismisses.
		if (m_DetectionRunning)
			m_ProgressDialog = ProgressDialog.show(this, getResources().getString(R.string.PleaseWait),
					getResources().getString(R.string.Loading), true);
	}

	@Override
	protected void onDestroy()
	{
		if (m_ProgressDialog != null && m_ProgressDialog.isShowing())
			m_ProgressDialog.dismiss();
		if (m_CurrentInstance == this)
			m_CurrentInstance = null;
		super.onDestroy();
	}

	private void showPicture()
	{
		String guid = AppConfiguration.CurrentFormFieldToSend.getGuid();
		if (AppConfiguration.CurrentFormToSend.getPicturesNum(guid) > 0)
			m_ImageView.setImageDrawable(new BitmapDrawable(getResources(), AppConfiguration.CurrentFormToSend.getPicture(guid, 0)));
		else
			m_ImageView.setImageResource(R.drawable.generic_picture);
	}

	private void takePicture()
	{
		Intent intent = new Intent(this, CameraActivity.class);
		intent.putExtra("pictureMaxSize", AppConfiguration.CapturedImageMaxSize);
		startActivityForResult(intent, RequestCode_Camera);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		if (requestCode != RequestCode_Camera || resultCode != RESULT_OK || data == null)
			return;

		final String fileName = data.getStringExtra("fileName");
		// Defaults to 1 when the camera returns no rotation.
		final int rotation = data.getIntExtra("rotation", 1);
		if (fileName == null || fileName.length() == 0)
			return;

		// the new picture replaces the field's previous one
		String guid = AppConfiguration.CurrentFormFieldToSend.getGuid();
		// The field's stored file rows are deleted before the new picture is saved.
		for (FormPictureAndID picture : AppConfiguration.CurrentFormToSend.getPicturesTaken(guid))
			AppConfiguration.DB.deleteFilesRowByID(picture.getID());
		ArrayList<FormPictureAndID> pictures = new ArrayList<FormPictureAndID>();
		// If saving fails the list stays empty, so the field has no pictures and the placeholder
		// is shown.
		FormPictureAndID picture = ImageSwitcherActivity.savePicture(fileName, rotation, guid);
		if (picture != null)
			pictures.add(picture);
		AppConfiguration.CurrentFormToSend.setPicturesTaken(guid, pictures);
		showPicture();

		m_DetectionRunning = true;
		Thread thread = new Thread()
		{
			public void run()
			{
				// Decoding reloads the file through loadPicture rather than using the stored
				// picture object.
				m_DetectedBarcodes = detectBarcodes(ImageSwitcherActivity.loadPicture(fileName, rotation, 1600));
				m_Handler.post(m_UpdateUIAfterDetection);
			}
		};
		thread.start();

		// Dismissed in updateUIAfterDetection, or in onDestroy if the screen goes away first.
		m_ProgressDialog = ProgressDialog.show(this, getResources().getString(R.string.PleaseWait),
				getResources().getString(R.string.Loading), true);
	}

	private ArrayList<String> detectBarcodes(Bitmap bitmap)
	{
		ArrayList<String> barcodes = new ArrayList<String>();
		m_InvalidBarcodeFound = false;
		if (bitmap == null)
			return barcodes;

		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		// ARGB pixels, width * height of them, copied row by row as RGBLuminanceSource expects.
		int[] pixels = new int[width * height];
		bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
		BinaryBitmap binaryBitmap = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, pixels)));

		Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
		// TRY_HARDER makes zxing spend more time looking for codes.
		hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
		try
		{
			// Several codes can be found in one image. When none is found zxing throws
			// NotFoundException, which leaves the list empty.
			Result[] results = new GenericMultipleBarcodeReader(new MultiFormatReader()).decodeMultiple(binaryBitmap, hints);
			for (Result result : results)
			{
				String text = result.getText();
				// matches() needs the whole text to fit the expression. Duplicates are kept once,
				// in the order found: A, B, A gives A, B.
				if (m_ValidationExpression != null && m_ValidationExpression.length() > 0 && !text.matches(m_ValidationExpression))
					m_InvalidBarcodeFound = true;
				else if (!barcodes.contains(text))
					barcodes.add(text);
			}
		}
		catch (NotFoundException e)
		{
		}
		return barcodes;
	}

	private void updateUIAfterDetection()
	{
		m_ProgressDialog.dismiss();

		if (m_InvalidBarcodeFound)
			Toast.makeText(this, getString(R.string.InvalidBarcode), Toast.LENGTH_SHORT).show();

		// With no codes the text box keeps its previous content.
		if (m_DetectedBarcodes.size() == 0)
		{
			Toast.makeText(this, getString(R.string.NoBarcodesFound), Toast.LENGTH_LONG).show();
			return;
		}

		StringBuilder text = new StringBuilder();
		for (String barcode : m_DetectedBarcodes)
		{
			if (text.length() > 0) text.append("\n");
			text.append(barcode);
		}
		// The detected codes replace whatever was typed.
		m_EditText.setText(text.toString());
	}

	/**
	 * Drops empty lines; the caller stores the text as the field's value.
	 */
	private void returnBarcodes()
	{
		StringBuilder barcodes = new StringBuilder();
		// Surrounding spaces and blank lines are removed: " A \n\nB" returns "A\nB".
		for (String line : m_EditText.getText().toString().split("\n"))
		{
			if (line.trim().length() == 0)
				continue;
			if (barcodes.length() > 0) barcodes.append("\n");
			barcodes.append(line.trim());
		}

		Intent intent = new Intent();
		intent.putExtra("barcodes", barcodes.toString());
		setResult(RESULT_OK, intent);
		finish();
	}
}
