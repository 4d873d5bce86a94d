/*
 * Lets the user page through, add and delete the pictures of one list, m_Pictures, which is either
 * the picture list of the current form field or TaskToReport.PicturesTaken. A new picture arrives
 * from CameraActivity in onActivityResult, is downscaled and turned upright by loadPicture, and is
 * stored with a thumbnail by savePicture, which returns the files row id that showPicture and
 * deletePicture later use. Each add or delete goes through storePictures, which sets the dirty
 * flag and, for a form, writes the list back. The back key hands that flag to the caller.
 */
package org.me.mirstrack;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.UUID;

import org.me.mirstrack.Camera.CameraActivity;
import org.me.mirstrack.Database.DatabaseManager;
import org.me.mirstrack.Forms.FormPictureAndID;
import org.me.mirstrack.Objects.TaskToReport;

/**
 * Shows the pictures of the current picture field (ImageType "Form": the pictures of
 * AppConfiguration.CurrentFormFieldToSend in AppConfiguration.CurrentFormToSend) or of the task
 * report (ImageType "TaskReport": TaskToReport.PicturesTaken), takes new ones with CameraActivity
 * (which offers the gallery where allowed) up to NumOfMaxPictures (0: no limit) and deletes them
 * when CanDelete. Each picture is stored in the files table with its thumbnail. Returns IsDirty.
 */
public class ImageSwitcherActivity extends AppCompatBaseActivity
{
	/**
	 * Tells the camera result apart from other results in onActivityResult.
	 */
	private final int RequestCode_Camera = 1;

	private boolean m_IsForm = true;
	private boolean m_CanDelete = true;
	/**
	 * A value of 0 or below means no limit, because takePicture checks the limit only when it is
	 * positive.
	 */
	private int m_NumOfMaxPictures = 0;
	private boolean m_IsDirty = false;
	/**
	 * Index in m_Pictures of the picture on screen; it stays 0 while the list is empty.
	 */
	private int m_CurrentPosition = 0;
	private ArrayList<FormPictureAndID> m_Pictures;
	private ImageSwitcher m_ImageSwitcher;
	private TextView m_CounterTextView;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.image_switcher_activity);

		Bundle ex = getIntent().getExtras();
		if (ex != null)
		{
			// A missing or unknown ImageType selects form mode. Without extras all three defaults
			// stay: form mode, deleting allowed and no limit.
			m_IsForm = !"TaskReport".equals(ex.getString("ImageType"));
			m_CanDelete = ex.getBoolean("CanDelete", true);
			m_NumOfMaxPictures = ex.getInt("NumOfMaxPictures", 0);
		}

		if (m_IsForm)
		{
			setTitle(AppConfiguration.CurrentFormFieldToSend.getLabel());
			m_Pictures = AppConfiguration.CurrentFormToSend.getPicturesTaken(AppConfiguration.CurrentFormFieldToSend.getGuid());
		}
		else
		{
			// The same list object is changed in place, so adds and deletes reach TaskToReport
			// without a write-back.
			m_Pictures = TaskToReport.PicturesTaken;
		}

		m_CounterTextView = (TextView) findViewById(R.id.ImageCounter);
		m_ImageSwitcher = (ImageSwitcher) findViewById(R.id.ImageSwitcher);
		// The switcher alternates between two views that this factory makes; FIT_CENTER keeps the
		// whole picture visible at its own aspect ratio.
		m_ImageSwitcher.setFactory(new ViewSwitcher.ViewFactory() {
			@Override
			public View makeView() {
				ImageView imageView = new ImageView(ImageSwitcherActivity.this);
				imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
				return imageView;
			}
		});

		((Button) findViewById(R.id.ButtonPrevious)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Stops at the first picture instead of wrapping around.
				if (m_CurrentPosition > 0) showPicture(m_CurrentPosition - 1);
			}
		});
		((Button) findViewById(R.id.ButtonNext)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Stops at the last picture; with an empty list size() - 1 is -1, so nothing
				// happens.
				if (m_CurrentPosition < m_Pictures.size() - 1) showPicture(m_CurrentPosition + 1);
			}
		});
		((Button) findViewById(R.id.ButtonTakePicture)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				takePicture();
			}
		});
		Button deleteButton = (Button) findViewById(R.id.ButtonDeletePicture);
		// GONE also frees the button's space in the layout.
		deleteButton.setVisibility(m_CanDelete ? View.VISIBLE : View.GONE);
		deleteButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				deletePicture();
			}
		});

		// Opens on the newest picture. With an empty list this passes -1, which showPicture clamps
		// to 0 before it shows the placeholder.
		showPicture(m_Pictures.size() - 1);

		// nothing to show yet: go straight to the camera
		if (savedInstanceState == null && m_Pictures.size() == 0)
			takePicture();
	}

	private void showPicture(int position)
	{
		// Clamps negative positions, e.g. -1 after the last picture is deleted, to 0.
		m_CurrentPosition = Math.max(position, 0);
		if (m_Pictures.size() == 0)
		{
			m_ImageSwitcher.setImageResource(R.drawable.generic_picture);
			m_CounterTextView.setText("0/0");
			return;
		}

		// The full image is read from the files row by its id. If that read gives null, the
		// thumbnail held in memory is shown instead.
		byte[] image = AppConfiguration.DB.getSavedPictureAsByteArray(m_Pictures.get(m_CurrentPosition).getID());
		if (image != null)
			m_ImageSwitcher.setImageDrawable(new BitmapDrawable(getResources(), BitmapFactory.decodeByteArray(image, 0, image.length)));
		else
			m_ImageSwitcher.setImageDrawable(new BitmapDrawable(getResources(), m_Pictures.get(m_CurrentPosition).getThumb()));
		// The counter is 1-based, e.g. index 2 of 5 pictures reads "3/5".
		m_CounterTextView.setText(String.format("%d/%d", m_CurrentPosition + 1, m_Pictures.size()));
	}

	private void takePicture()
	{
		// E.g. with a limit of 3 and 3 pictures taken, a toast is shown and the camera does not
		// open.
		if (m_NumOfMaxPictures > 0 && m_Pictures.size() >= m_NumOfMaxPictures)
		{
			Toast.makeText(this, getString(R.string.MaxNumOfPicturesReached), Toast.LENGTH_LONG).show();
			return;
		}

		Intent intent = new Intent(this, CameraActivity.class);
		intent.putExtra("pictureMaxSize", AppConfiguration.CapturedImageMaxSize);
		startActivityForResult(intent, RequestCode_Camera);
	}

	private void deletePicture()
	{
		if (m_Pictures.size() == 0)
			return;

		// The row is deleted by the id of the shown picture before that entry leaves the list.
		AppConfiguration.DB.deleteFilesRowByID(m_Pictures.get(m_CurrentPosition).getID());
		m_Pictures.remove(m_CurrentPosition);
		storePictures();
		// E.g. deleting index 2 of 3 leaves 2 pictures and shows min(2, 1) = 1. Deleting the only
		// picture gives min(0, -1) = -1, and showPicture clamps it to 0 and shows the placeholder.
		showPicture(Math.min(m_CurrentPosition, m_Pictures.size() - 1));
	}

	/**
	 * The list from FormToSend.getPicturesTaken is only kept once it is set back.
	 */
	private void storePictures()
	{
		// Set on every add and delete, even if the list ends up as it started.
		m_IsDirty = true;
		if (m_IsForm)
			AppConfiguration.CurrentFormToSend.setPicturesTaken(AppConfiguration.CurrentFormFieldToSend.getGuid(), m_Pictures);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		// A cancelled camera, or a result without data, leaves the list unchanged.
		if (requestCode == RequestCode_Camera && resultCode == RESULT_OK && data != null)
		{
			String fileName = data.getStringExtra("fileName");
			if (fileName == null || fileName.length() == 0)
				return;

			// Form pictures are prefixed with the field guid; task report pictures use a fixed
			// prefix.
			String captionPrefix = m_IsForm ? AppConfiguration.CurrentFormFieldToSend.getGuid() : "123456";
			// A missing rotation extra defaults to 1, which loadPicture leaves unrotated.
			FormPictureAndID picture = savePicture(fileName, data.getIntExtra("rotation", 1), captionPrefix);
			// savePicture gives null when the file cannot be decoded or memory runs out; the list
			// then stays as it was.
			if (picture != null)
			{
				m_Pictures.add(picture);
				storePictures();
				showPicture(m_Pictures.size() - 1);
			}
		}
	}

	/**
	 * Reads the picture CameraActivity wrote to fileName, with its long side within maxSize, and
	 * turns it upright. rotation is CameraActivity's Surface.ROTATION_* index (1, landscape, keeps
	 * the picture as it is). Returns null when it cannot be read.
	 */
	public static Bitmap loadPicture(String fileName, int rotation, int maxSize)
	{
		try
		{
			// A bounds-only decode reads the size without loading the pixels. The sample size
			// doubles while half the long side is still at least maxSize. E.g. 4000 px with
			// maxSize 1000: 2000 >= 1000 gives 2, 1000 >= 1000 gives 4, 500 stops, so the decode
			// is about 1000 px.
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(fileName, options);
			options.inSampleSize = 1;
			while (Math.max(options.outWidth, options.outHeight) / (options.inSampleSize * 2) >= maxSize)
				options.inSampleSize *= 2;
			options.inJustDecodeBounds = false;
			Bitmap bitmap = BitmapFactory.decodeFile(fileName, options);
			if (bitmap == null)
				return null;

			// Sampling only reaches powers of two, so this exact scale finishes the job. E.g. a
			// 1500 px long side with maxSize 1000 gives 0.667 and 1000 px; at or below maxSize the
			// scale is 1 and nothing is scaled.
			float scale = Math.min(1f, (float) maxSize / Math.max(bitmap.getWidth(), bitmap.getHeight()));
			if (scale < 1f)
				bitmap = Bitmap.createScaledBitmap(bitmap, (int) (bitmap.getWidth() * scale), (int) (bitmap.getHeight() * scale), true);

			// ROTATION_0 (portrait) needs a quarter turn, ROTATION_180 three, ROTATION_270 two
			String[] exifOrientations = { "" + ExifInterface.ORIENTATION_ROTATE_90, "" + ExifInterface.ORIENTATION_NORMAL,
					"" + ExifInterface.ORIENTATION_ROTATE_270, "" + ExifInterface.ORIENTATION_ROTATE_180 };
			// The double modulo maps any rotation, even a negative one, into 0..3, e.g. -1 gives 3
			// (ROTATE_180).
			return Utils.rotateImage(bitmap, bitmap.getWidth(), bitmap.getHeight(), exifOrientations[((rotation % 4) + 4) % 4]);
		}
		catch (OutOfMemoryError e)
		{
			// A picture too large to decode gives null here instead of ending the app.
			return null;
		}
	}

	/**
	 * Stores the picture in the files table under the current outbox id, as an Image keyed
	 * "<captionPrefix>_<guid>", with its long side within AppConfiguration.CapturedImageMaxSize and
	 * a thumbnail that fits 128x128.
	 */
	public static FormPictureAndID savePicture(String fileName, int rotation, String captionPrefix)
	{
		// When CapturedImageMaxSize is not positive, the larger of the configured width and height
		// bounds the long side.
		int maxSize = AppConfiguration.CapturedImageMaxSize > 0 ? AppConfiguration.CapturedImageMaxSize : Math.max(AppConfiguration.CapturedImageWidth, AppConfiguration.CapturedImageHeight);
		Bitmap bitmap = loadPicture(fileName, rotation, maxSize);
		if (bitmap == null)
			return null;

		ByteArrayOutputStream fullImageStream = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, 90, fullImageStream);

		// The scale fits both sides inside 128, e.g. 1000x750 gives min(0.128, 0.171) = 0.128 and
		// a 128x96 thumbnail. Math.max(1, ...) keeps a very thin picture at least 1 px wide.
		float thumbScale = Math.min(128f / bitmap.getWidth(), 128f / bitmap.getHeight());
		Bitmap thumbnailBitmap = Bitmap.createScaledBitmap(bitmap, Math.max(1, (int) (bitmap.getWidth() * thumbScale)), Math.max(1, (int) (bitmap.getHeight() * thumbScale)), false);
		ByteArrayOutputStream thumbnailImageStream = new ByteArrayOutputStream();
		thumbnailBitmap.compress(Bitmap.CompressFormat.JPEG, 90, thumbnailImageStream);

		// The random guid makes the caption unique and is also kept in the returned
		// FormPictureAndID.
		String pictureGuid = UUID.randomUUID().toString();
		// The row is linked to the current form's guid, or to an empty string when no form is
		// open, as for a task report.
		long rowID = AppConfiguration.DB.insertFilesRow(AppConfiguration.CurrentOutboxID, String.format("%s_%s", captionPrefix, pictureGuid),
				AppConfiguration.CurrentFormToSend != null ? AppConfiguration.CurrentFormToSend.getGuid() : "",
				fullImageStream.toByteArray(), thumbnailImageStream.toByteArray(), DatabaseManager.eFileType.Image, Utils.getCurrentEventTimeStamp(), null);

		// The row id returned by the insert is the key later used to read and delete the full
		// image.
		return new FormPictureAndID(rowID, pictureGuid, thumbnailBitmap);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Only the first back event is handled; key repeats from a held key are ignored. The
		// result is always RESULT_OK, so the caller learns about changes only from IsDirty.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0)
		{
			Intent intent = new Intent();
			intent.putExtra("IsDirty", m_IsDirty);
			setResult(RESULT_OK, intent);
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
