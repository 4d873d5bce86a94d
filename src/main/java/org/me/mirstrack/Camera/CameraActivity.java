/*
 * Runs a full-screen camera screen that returns one JPEG to the calling activity as a temp-file
 * path plus a rotation value in the result extras. onCreate checks permissions, and init wires the
 * views, the surface callbacks and the accelerometer listener. The surface lifecycle opens,
 * configures and releases the shared mCamera, and it picks the preview and picture sizes, bounded
 * by PICTURE_SIZE_MAX. A shutter tap applies the flash mode and, after one second, takes a picture
 * whose bytes go to the temp file and then to handlerResult. The gallery path checks the picked
 * image's EXIF age, downsamples it, rotates it and re-encodes it to the same file. Failures and
 * cancellations finish through handlerAfterException or handlerForClose with RESULT_CANCELED.
 */
package org.me.mirstrack.Camera;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.hardware.Camera.Size;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.ExifInterface;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.Toast;

import com.drew.imaging.ImageMetadataReader;
import com.drew.metadata.Metadata;
import com.drew.metadata.exif.ExifSubIFDDirectory;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.me.mirstrack.AppCompatBaseActivity;
import org.me.mirstrack.AppConfiguration;
import org.me.mirstrack.R;
import org.me.mirstrack.Utils;

/**
 * Implements SensorEventListener so the activity itself can be registered for the accelerometer in
 * init and unregistered in surfaceDestroyed.
 */
@SuppressLint("NewApi")
public class CameraActivity extends AppCompatBaseActivity implements
		SensorEventListener {
	
	 /**
	  * Flash choices cycled by the flash button and written into the camera parameters by setFlash
	  * just before each capture.
	  */
	 private enum eFlashType
	 {
		 Auto,
		 On,
		 Off
	 }
	
	/**
	 * Upper bound in pixels on the longer side of the chosen preview and picture sizes. Because it
	 * is static, a positive pictureMaxSize extra changes it for every later instance in the same
	 * process.
	 */
	public static int PICTURE_SIZE_MAX = 800;
	private static final String CLASS_TAG = CameraActivity.class
			.getSimpleName();
	private eFlashType m_FlashType;
	/**
	 * Blocks a second shutter tap while a capture is pending; init and onError are the only places
	 * that reset it to false.
	 */
	private boolean m_IsClicked;
	private SensorManager mSensorManager;
	private Sensor mAccel;
	private Context mContext;
	/**
	 * Holds a Surface.ROTATION_* index (0 to 3), not degrees; it is set in
	 * determineDisplayOrientation and returned to the caller as "rotation".
	 */
	private int rotation;
	private float mLastX;
	private float mLastY;
	private float mLastZ;
	/**
	 * Request code for the gallery picker, matched in onActivityResult.
	 */
	private final int IMAGE_PICKER_SELECT = 1;
	/**
	 * Opened in surfaceCreated and released and nulled by releaseCameraObject. setZoom returns
	 * early when it is null, while setFlash and setCameraFocus rely on their catch-all blocks.
	 */
	private Camera mCamera = null;
	private CameraPreview mSurfaceView = null;
	/**
	 * One object serves as the autofocus, shutter, JPEG and error callback.
	 */
	private MyCameraCallbacks mCameraCallbacks = new MyCameraCallbacks();
	/**
	 * Must be the same instance that is added to the surface holder, because decode later reads
	 * its BestPictureSize.
	 */
	private MySurfaceHolderCallback mSurfaceHolderCallbacks = new MySurfaceHolderCallback();
	private ImageView mImageView = null;
	private ImageView mImageFlashView = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before setContentView, which happens inside init, or the window feature request
		// throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);		
		try
        {
            // When a permission is missing, a request is sent and init waits for
            // onRequestPermissionsResult. Any exception from init is swallowed here.
            if (checkAndRequestPermissions())
            {
                init();
            }
        }
        catch (Exception ex) {}
	}
	
	// all the permission required in the app
    private boolean checkAndRequestPermissions() 
    {
        int cameraPermission = ContextCompat.checkSelfPermission(this,  Manifest.permission.CAMERA);
        int writeExternalStoragePermission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        List<String> listPermissionsNeeded = new ArrayList<>();
        if (cameraPermission != PackageManager.PERMISSION_GRANTED) 
        {
            listPermissionsNeeded.add(Manifest.permission.CAMERA);
        }
        if (writeExternalStoragePermission != PackageManager.PERMISSION_GRANTED) 
        {
            listPermissionsNeeded.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        if (!listPermissionsNeeded.isEmpty()) 
        {
            // Only the missing permissions are requested; request code 2 must match the case in
            // onRequestPermissionsResult.
            ActivityCompat.requestPermissions(this, listPermissionsNeeded.toArray(new String[listPermissionsNeeded.size()]),2);
            return false;
        }
        return true;
    }
	
	private void init()
	{
		m_IsClicked = false;
		m_FlashType = eFlashType.Off;
		mContext = this;
		setContentView(R.layout.camera_main);
		mImageView = (ImageView) findViewById(R.id.ImageView);
		mImageView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View view) {
				if (!m_IsClicked)
				{
					m_IsClicked = true;
					setFlash();
					// The capture runs on a Timer thread 1000 ms after setFlash has applied the
					// mode. If takePicture throws, for example because no camera is open,
					// handlerAfterException finishes the activity with an error flag.
					Timer timer = new Timer();
					timer.schedule(new TimerTask() {
						
						@Override
						public void run() {
							try
							{
								// Arguments are the shutter callback, no raw callback, and the
								// JPEG callback, which receives the encoded bytes.
								mCamera.takePicture(mCameraCallbacks, null, mCameraCallbacks);
							}
							 catch (Exception e) {
								 handlerAfterException.sendMessage(new Message());
							}	
						}
					}, 1000);
				}
			}
		});
		
		mImageFlashView = (ImageView) findViewById(R.id.ImageFlashView);
		// The flash button is wired only on devices that report a flash; otherwise it is made
		// invisible and keeps its layout space.
		if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH))
		{
			mImageFlashView.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH))
					{
						if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH))
						{
							// Cycles Off to On to Auto to Off and swaps the icon to match. The
							// camera is not touched until setFlash runs at capture time.
							switch (m_FlashType)
							{
								case Off:
									m_FlashType = eFlashType.On;
									mImageFlashView.setImageResource(R.drawable.flash_64);
									break;
								case On:
									m_FlashType = eFlashType.Auto;
									mImageFlashView.setImageResource(R.drawable.auto_flash_64);
									break;
								case Auto:
									m_FlashType = eFlashType.Off;
									mImageFlashView.setImageResource(R.drawable.no_flash_64);
									break;
							}
						}
					}								
				}
			});
		}
		else
		{
			mImageFlashView.setVisibility(View.INVISIBLE);
		}
		
		ImageView mImageGallery =(ImageView) findViewById(R.id.ImageGallery);
		mImageGallery.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
					// Opens the system picker for external images; the chosen image arrives in
					// onActivityResult under IMAGE_PICKER_SELECT. The button is hidden when the
					// configuration check below fails.
					Intent photoPickerIntent = new Intent(Intent.ACTION_PICK,android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
					startActivityForResult(photoPickerIntent, IMAGE_PICKER_SELECT);									
			}
		});
		if (!AppConfiguration.CheckPermission3(16))
		{
			mImageGallery.setVisibility(View.INVISIBLE);
		}		
		
		mSurfaceView = (CameraPreview) findViewById(R.id.SurfaceViewCamera);
		mSurfaceView.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Tapping the preview requests autofocus, and setCameraFocus issues it only in
				// auto or macro mode.
				setCameraFocus(mCameraCallbacks);
			}
		});
		
		SurfaceHolder holder = mSurfaceView.getHolder();
		
		holder.addCallback(mSurfaceHolderCallbacks);
		// The push-buffer type is required for camera preview before API 11 and is ignored on
		// later versions.
		holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		
		mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
		mAccel = mSensorManager
				.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		// Registered at UI rate; surfaceDestroyed is where the listener is removed.
		mSensorManager.registerListener(this, mAccel,
				SensorManager.SENSOR_DELAY_UI);
		
		final Intent launchIntent = getIntent();
		if (launchIntent != null)
		{
			final Bundle extras = launchIntent.getExtras();
			if (null != extras)
			{
				// Only a positive pictureMaxSize replaces the bound; a zero or negative value
				// leaves the previous value in place.
				if (extras.containsKey("pictureMaxSize"))
				{
					final int pictureSize = extras.getInt("pictureMaxSize");
					if (pictureSize > 0)
					{
						PICTURE_SIZE_MAX = pictureSize;
					}
				}
			}
		}
	}
	
	/**
	 * Maps m_FlashType to the camera flash mode and pushes the parameters. Any exception, such as
	 * a missing camera or an unsupported mode, is swallowed, so the capture goes ahead with
	 * whatever mode the camera already had.
	 */
	private void setFlash()
	{
		try
		{
			if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH))
			{
				Camera.Parameters Params = mCamera.getParameters();
				if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH))
				{
					switch (m_FlashType)
					{
						case Off:
							Params.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
							break;
						case On:
							Params.setFlashMode(Camera.Parameters.FLASH_MODE_ON);
							break;
						case Auto:
							Params.setFlashMode(Camera.Parameters.FLASH_MODE_AUTO);
							break;
					}
				}
				mCamera.setParameters(Params);
			}
		}
		catch(Exception ex)
		{	
		}
	}
	
	/**
	 * Autofocus is started only when the current focus mode is auto or macro. onAutoFocus ignores
	 * the result, so capturing never waits for focus to finish.
	 */
	private void setCameraFocus(Camera.AutoFocusCallback focusCallback)
	{
		try
		{
			if (mCamera.getParameters().getFocusMode()
					.equals(android.hardware.Camera.Parameters.FOCUS_MODE_AUTO)
					|| mCamera
							.getParameters().getFocusMode()
							.equals(android.hardware.Camera.Parameters.FOCUS_MODE_MACRO))
			{
				mCamera.autoFocus(focusCallback);
			}
		}
		catch (Exception e) 
		{			
		}
	}
	
	/**
	 * Stops the preview before releasing the camera and nulls the field, so a repeated call skips
	 * the body and setZoom sees no camera.
	 */
	public void releaseCameraObject()
	{
		try {
			if (mCamera != null) {
				mCamera.stopPreview();
				mCamera.release();
				mCamera = null;
			}
		} catch (Exception e) {

		}
	}	

	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 2:
				{
					// Both entries default to granted, so a permission absent from the result
					// arrays counts as granted. An empty grantResults array skips everything,
					// leaving init unrun and no dialog shown.
					Map<String, Integer> perms = new HashMap<>();
					// Initialize the map with both permissions
					perms.put(Manifest.permission.CAMERA, PackageManager.PERMISSION_GRANTED);
					perms.put(Manifest.permission.WRITE_EXTERNAL_STORAGE, PackageManager.PERMISSION_GRANTED);
					// Fill with actual results from user
					if (grantResults.length > 0)
					{
						for (int i = 0; i < permissions.length; i++) 
						{
							perms.put(permissions[i], grantResults[i]);
						}
					// Check for both permissions
						if (perms.get(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
							&& perms.get(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
						{
							// Both permissions are now granted, so the screen is built now instead
							// of in onCreate.
							init();
						} 
						else 
						{
							// Rationale is true when the user denied without choosing
							// never-ask-again. OK re-requests; Cancel shares the listener but only
							// BUTTON_POSITIVE is handled, so it just dismisses.
							if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA) || ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
							{
								showDialogOK("Camera and External Storage Permissions required for this app",new DialogInterface.OnClickListener() 
								{
									@Override
								    public void onClick(DialogInterface dialog, int which) 
									{
										switch (which)
				                        {
				                            case DialogInterface.BUTTON_POSITIVE:
				                                checkAndRequestPermissions();
				                                break;				                           
				                        }
				                    }
				                });
							} 
							else 
							{
								// Permanently denied: show a hint, then finish with
								// RESULT_CANCELED through handlerForClose.
								Toast.makeText(this, "Go to settings and enable permissions", Toast.LENGTH_LONG)
										.show();
								handlerForClose.sendMessage(new Message());
							}
						}
					}
				}
		}
	}
	
	/**
	 * Both buttons share one listener, which tells them apart by its which argument.
	 */
	private void showDialogOK(String message, DialogInterface.OnClickListener okListener)
	{
		new AlertDialog.Builder(this)
		.setMessage(message)
		.setPositiveButton("OK", okListener)
		.setNegativeButton("Cancel", okListener)
		.create()
		.show();
	}
	
	/**
	 * The surface lifecycle drives the camera: creation opens it, each change reconfigures it and
	 * restarts the preview, and destruction releases it.
	 */
	private class MySurfaceHolderCallback implements SurfaceHolder.Callback
	{
		/**
		 * Null until the first successful setupCamera. decode reads it to bound gallery image
		 * decoding.
		 */
		public Size BestPictureSize;
		@Override
		public void surfaceChanged(SurfaceHolder arg0, int arg1, int arg2,
				int arg3) {
			try
			{
				// Orientation and parameters are changed while the preview is stopped, then the
				// preview restarts. Any failure is only logged, and startPreview is then skipped.
				mCamera.stopPreview();
				if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.GINGERBREAD)
				{
					determineDisplayOrientation();
				}
				this.setupCamera();
				mCamera.startPreview();
			} 
			catch (Exception e)
			{
				Log.d(CLASS_TAG,"Error starting camera preview: " + e.getMessage());
			}
		}

		@Override
		public void surfaceCreated(SurfaceHolder arg0) {
			try {
				// try open the default camera.
				mCamera = Camera.open();
				boolean aspectratio = false;
				List<Camera.Size> sizesList = mCamera.getParameters()
						.getSupportedPictureSizes();

				// Looks for any supported picture size with an exact 3:4 ratio; 1600x1200 gives
				// 1200/1600 = 0.75. If none exists, the preview view takes the first listed size's
				// ratio, so 1920x1080 gives 0.5625.
				for (Camera.Size s : sizesList) {
					if (Math.min(s.width, s.height)
							/ (double) Math.max(s.width, s.height) == 0.75) {
						aspectratio = true;
						break;
					}
				}

				if (!aspectratio) {
					int width = sizesList.get(0).width;
					int height = sizesList.get(0).height;

					mSurfaceView.setAspectRation(Math.min(width, height)
							/ (double) Math.max(width, height));
				}
				
				// Binds the preview to this surface; the preview itself starts in surfaceChanged.
				mCamera.setPreviewDisplay(mSurfaceView.getHolder());				
			}
			catch(Exception exception)
			{	
				releaseCameraObject();
				exception.printStackTrace();
			}
		}

		@Override
		public void surfaceDestroyed(SurfaceHolder arg0) {			
			// mContext is this activity, so the cast yields the same listener that init
			// registered.
			mSensorManager.unregisterListener(((SensorEventListener) mContext));			
			releaseCameraObject();
		}		
		
		// get rotation for graded angle just in 90* from current display rotation
		@TargetApi(9)
		public void determineDisplayOrientation()
		{
			// Reads the mounting orientation and facing of camera id 0.
			Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
			Camera.getCameraInfo(0, cameraInfo);
			int degrees = 0;
			rotation = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
							.getDefaultDisplay().getRotation();
			
			// Converts the rotation index to degrees; the raw index stays in the rotation field
			// for the result.
			switch (rotation) {            
				case Surface.ROTATION_0:
					degrees = 0;
					break;
					
				case Surface.ROTATION_90:
					degrees = 90;
					break;
					
				case Surface.ROTATION_180:
					degrees = 180;
					break;
					
				case Surface.ROTATION_270:
					degrees = 270;
					break;
			}
			
			int displayOrientation;
			// Front example: orientation 270, degrees 90 gives (270+90)%360 = 0, then (360-0)%360
			// = 0. Back example: orientation 90, degrees 270 gives (90-270+360)%360 = 180.
			if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
				// compensate the mirror
				displayOrientation = (cameraInfo.orientation + degrees) % 360;
				displayOrientation = (360 - displayOrientation) % 360; 
			} 
			else { 
				// back-facing
				displayOrientation = (cameraInfo.orientation - degrees + 360) % 360;
			}
			
			mCamera.setDisplayOrientation(displayOrientation);
		}

		/**
		 * Applies the chosen picture and preview sizes and tries auto focus. If the camera rejects
		 * the parameters, the previous focus mode is restored and one retry is made; a second
		 * failure goes to surfaceChanged's catch.
		 */
		public void setupCamera()
		{
			Camera.Parameters parameters = mCamera.getParameters();
			BestPictureSize = this.determineBestPictureSize(parameters);			
			String prev_focusmode = parameters.getFocusMode();
			Camera.Size previewSize = this.determineBestPreviewSize(parameters);
			parameters.setPreviewSize(previewSize.width, previewSize.height);
			parameters.setPictureSize(BestPictureSize.width,BestPictureSize.height);
			parameters.setFocusMode(android.hardware.Camera.Parameters.FOCUS_MODE_AUTO);

			try
			{
				mCamera.setParameters(parameters);
			}
			catch (Exception e)
			{
				parameters.setFocusMode(prev_focusmode);
				mCamera.setParameters(parameters);		         
			}
		}
		
		// get best preview size
		private Size determineBestPreviewSize(Camera.Parameters parameters) 
		{
			List<Size> sizes = parameters.getSupportedPreviewSizes();
			Size[] sizeArr = sizes.toArray(new Size[sizes.size()]);			
			// sort preview size for width from low to high
			Arrays.sort(sizeArr, new Comparator<Size>() {
				public int compare(Camera.Size lhs, Camera.Size rhs) {					
					final Integer lhsWidth = lhs.width;
					final Integer rhsWidth = rhs.width;
					return lhsWidth.compareTo(rhsWidth);
				}
			});
			Size bestSize = sizeArr[0];				
			// The double comparison is exact, so only sizes whose quotient equals this value bit
			// for bit can match.
			double ratio = mSurfaceView.getAspectRatio();
			for (int i = 0; i < sizeArr.length; i++) {
				Size s = sizeArr[i];	
				if (Math.min(s.width,s.height)/ (double) Math.max(s.width, s.height) == ratio
						&& Math.max(s.width, s.height) <= PICTURE_SIZE_MAX)
				{
					bestSize = s;
				}
			}
			
			return bestSize;
		}
		// get best picture size
		private Size determineBestPictureSize(Camera.Parameters parameters) 
		{
			List<Size> sizes = parameters.getSupportedPictureSizes();
			Size[] sizeArr = sizes.toArray(new Size[sizes.size()]);
			// sort picture size for width from low to high
			Arrays.sort(sizeArr, new Comparator<Size>() {
				public int compare(Camera.Size lhs, Camera.Size rhs) {
					
					final Integer lhsWidth = lhs.width;
					final Integer rhsWidth = rhs.width;
					return lhsWidth.compareTo(rhsWidth);
				}
			});
			for (Size size : sizeArr)
			{
				Log.d("Test", "Width: "+size.width+" Height: "+size.height);
			}
			Size bestSize = sizeArr[0];
			double ratio = mSurfaceView.getAspectRatio();
			for (int i = 0; i < sizeArr.length; i++) {
				Size s = sizeArr[i];
				
				if (Math.min(s.width,s.height)/ (double) Math.max(s.width, s.height) == ratio
						&& Math.max(s.width, s.height) <= PICTURE_SIZE_MAX) 
				{
					bestSize = s;
				}
			}
			
			return bestSize;
		}
		
	}
	
	private class MyCameraCallbacks implements Camera.AutoFocusCallback,
			Camera.PreviewCallback, Camera.ErrorCallback,
			Camera.PictureCallback, Camera.ShutterCallback {

		@Override
		public void onAutoFocus(boolean success, Camera camera) {
		}

		@Override
		public void onPreviewFrame(byte[] data, Camera camera) {
		}

		@Override
		public void onError(int error, Camera camera) {
			// Re-enables the shutter button after a camera error.
			m_IsClicked = false;
		}

		@Override
		public void onPictureTaken(byte[] data, Camera camera) {
			
			Bundle bundle = new Bundle();
			File tempFile = getTempFile();
			try
			{
				FileOutputStream fos = new FileOutputStream(tempFile);
				try
				{
					fos.write(data);
				}
				finally
				{
					fos.close();
				}
				bundle.putString("fileName", tempFile.getPath());
			}
			catch (Exception e)
			{
				bundle.putString("fileName", "");
			}
			// On this one device the rotation index is advanced a quarter turn, modulo 4, so 3
			// becomes 0.
			if (android.os.Build.DEVICE.toLowerCase().equals("sgp311"))
				rotation = (rotation+1)%4;
			bundle.putInt("rotation", rotation);
			Message message = new Message();
			message.setData(bundle);
			// handlerResult finishes the activity with RESULT_OK and this bundle as extras.
			handlerResult.sendMessage(message);
		}
		
		
		@Override
		public void onShutter() {
			shootSound();
		}
		
		// plays the shutter sound unless the notification volume is off
		private void shootSound()
		{
			// Plays the system click sound only when notification volume is not zero. A null
			// player from create stays silent, and a started player releases itself on completion.
			AudioManager meng = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
			
			int volume = meng.getStreamVolume( AudioManager.STREAM_NOTIFICATION);
	
			if (volume != 0)
			{
				MediaPlayer _shootMP = null;
				_shootMP = MediaPlayer.create(mContext, Uri.parse("file:///system/media/audio/ui/camera_click.ogg"));
				if (_shootMP != null)
				{
				_shootMP.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
					@Override
					public void onCompletion(MediaPlayer mp) {
						mp.release();
					}
				});
				_shootMP.start();
				}
			}
		}		
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent)
	{
		// Pipeline for a gallery pick: age check and downsampled decode, EXIF rotation, JPEG
		// re-encode into the shared temp file, then the same result handler as the camera path.
		if (requestCode == IMAGE_PICKER_SELECT && resultCode == RESULT_OK) {
			try
			{
			Uri selectedImageUri = imageReturnedIntent.getData();				
				
				Bitmap bitmap = getBitmapFromCameraData(imageReturnedIntent, mContext);
				// Null means too old, undated or undecodable. A picture without a DateTimeOriginal
				// tag keeps deltaMinutes at Long.MAX_VALUE, and an OutOfMemoryError inside decode
				// also returns null.
				if (bitmap == null)
				{
					showImageIsTooOldDialog();
				}
				else
				{
					int width = bitmap.getWidth();
					int height = bitmap.getHeight();
					String[] filePathColumn = { MediaStore.Images.Media.DATA };
					Cursor cursor = getContentResolver().query(selectedImageUri, filePathColumn, null, null, null);
					String filePath = "";
					if (cursor != null)
					{	
						cursor.moveToFirst();
						int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
						filePath = cursor.getString(columnIndex);
						cursor.close();
					}
					ExifInterface ei = new ExifInterface(filePath);
					// The EXIF orientation is passed as the string form of its integer; a missing
					// tag yields "1" from ORIENTATION_NORMAL.
					String orientation = "" + ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);	
					
					// Receives the width and height taken before rotation.
					bitmap = Utils.rotateImage(bitmap, width, height, orientation);	
					
					ByteArrayOutputStream bos = new ByteArrayOutputStream();
					// Re-encodes at JPEG quality 90, whatever the source format.
					bitmap.compress(Bitmap.CompressFormat.JPEG,90, bos);
					byte[] data = bos.toByteArray();
					
					File tempFile = getTempFile();
					Bundle bundle = new Bundle();
						try {
							FileOutputStream fos = new FileOutputStream(tempFile);
							fos.write(data);
							fos.close();
							bundle.putString("fileName", tempFile.getPath());
						} catch (Exception e) {
							bundle.putString("fileName", "");
						}
						// Gallery results always report rotation 1, unlike the camera path, which
						// reports the display rotation index.
						bundle.putInt("rotation", 1);
						Message message = new Message();
						message.setData(bundle);
						handlerResult.sendMessage(message);					
					}
			}
			 catch (Exception e) 
			{
				
			}
			catch (OutOfMemoryError error)
			{
				handlerAfterException.sendMessage(new Message());
			}
		}
	}	

	/**
	 * Decodes in two passes: bounds first, then pixels with a power-of-two sample size. With
	 * BestPictureSize 800x600 and a 3264x2448 image, the loop reaches 8 (408x306) and halves it to
	 * 4, so the decode is 816x612.
	 */
	private Bitmap decode(String path)
	{
		BitmapFactory.Options imageDecodeOptions = new BitmapFactory.Options();
		imageDecodeOptions.inJustDecodeBounds = true;
		imageDecodeOptions.inDither = false;
		imageDecodeOptions.inPurgeable = true;
		imageDecodeOptions.inInputShareable = true;

		int inSampleSize = 1;
		try {
			FileInputStream boundsStream = new FileInputStream(path);
			try {
				BitmapFactory.decodeStream(boundsStream, null, imageDecodeOptions);
			} finally {
				closeStream(boundsStream);
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}

		int imageHeight = imageDecodeOptions.outHeight;
		int imageWidth = imageDecodeOptions.outWidth;

		// Images already within BestPictureSize keep inSampleSize 1. This reads BestPictureSize,
		// so surfaceChanged must have configured the camera first.
		if (imageHeight > mSurfaceHolderCallbacks.BestPictureSize.height || imageWidth > mSurfaceHolderCallbacks.BestPictureSize.width) {
			while (imageHeight / inSampleSize > mSurfaceHolderCallbacks.BestPictureSize.height || imageWidth / inSampleSize > mSurfaceHolderCallbacks.BestPictureSize.width) {
				inSampleSize *= 2;
			}
			inSampleSize /= 2;
		}
		try {
			imageDecodeOptions.inJustDecodeBounds = false;
			imageDecodeOptions.inSampleSize = inSampleSize;
			FileInputStream stream = new FileInputStream(path);
			try {
				Bitmap bitmap = BitmapFactory.decodeStream(stream, null, imageDecodeOptions);
				return bitmap;
			} finally {
				closeStream(stream);
			}
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
			System.gc();
			// Requests garbage collection and returns null, which the caller shows as the too-old
			// dialog.
			return null;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Close failures are only logged, so the decode result is unaffected.
	 */
	private void closeStream(FileInputStream stream)
	{
		try {
			stream.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Resolves the file path from the MediaStore DATA column, then computes the age from EXIF
	 * DateTimeOriginal. Integer division truncates, so a delta of 5400000 ms gives 90 minutes and
	 * 119 seconds gives 1 minute.
	 */
	private Bitmap getBitmapFromCameraData(Intent imageReturnedIntent, Context mContext)
	{
		Uri selectedImage = imageReturnedIntent.getData();
		String[] filePathColumn = { MediaStore.Images.Media.DATA };
		Cursor cursor = mContext.getContentResolver().query(selectedImage, filePathColumn, null, null, null);
		cursor.moveToFirst();
		int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
		String path = cursor.getString(columnIndex);
		cursor.close();
		
		long deltaMinutes = Long.MAX_VALUE;
		try
		{
			File jpegFile = new File(path);
			Metadata metadata = ImageMetadataReader.readMetadata(jpegFile);
		
			ExifSubIFDDirectory directory = metadata.getDirectory(ExifSubIFDDirectory.class);
			Date date = directory.getDate(ExifSubIFDDirectory.TAG_DATETIME_ORIGINAL);
		
			Date now = new Date();
		
			long delta = now.getTime() -  date.getTime();
			deltaMinutes = delta / (60 * 1000);
		}
		catch (Exception ex)
		{			
		}
	    	
    	// Any failure while reading the date leaves deltaMinutes at Long.MAX_VALUE, so the image
    	// is rejected unless the limit is that large.
    	if (deltaMinutes > AppConfiguration.MaxMinutesAgePictureFromGallery)
    	{
			return null;
    	}
    	else
    	{
    		return decode(path);
    	}

	}

	@Override
	public void onSensorChanged(SensorEvent event) {

	}

	@Override
	public void onAccuracyChanged(Sensor arg0, int arg1) {
	}
	
	/**
	 * Tells the user the picked image cannot be used. OK finishes the activity with
	 * RESULT_CANCELED, and the icon size follows the screen class.
	 */
	private void showImageIsTooOldDialog()
	{
		AlertDialog mAlertDialog = new AlertDialog.Builder(this).create();
		mAlertDialog.setTitle(getString(R.string.Attention));
		mAlertDialog.setMessage(getString(R.string.ImageIsTooOld));
		if (Utils.isXLargeScreen())	
		{		
			mAlertDialog.setIcon(R.drawable.info_32);
		}
		else
		{
			mAlertDialog.setIcon(R.drawable.info);
		}
		
		mAlertDialog.setButton(getString(R.string.OK), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				handlerForClose.sendMessage(new Message());
				return;
			}
		});					
		mAlertDialog.show();
	}
	
	/**
	 * Created during construction on the main thread, so results posted from the Timer thread or
	 * camera callbacks finish the activity on the main thread.
	 */
	Handler handlerResult = new Handler() {

		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			Intent returnIntent = new Intent();
			returnIntent.putExtras(msg.getData());
			setResult(Activity.RESULT_OK, returnIntent);			
			finish();
		}
	};
	
	/**
	 * Reports a failed capture or an out-of-memory decode as RESULT_CANCELED with ErrorOccured set
	 * to true.
	 */
	Handler handlerAfterException = new Handler() {

		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			Intent returnIntent = new Intent();
			returnIntent.putExtra("ErrorOccured", true);
			setResult(Activity.RESULT_CANCELED, returnIntent);
			finish();
		}
	};
	
	/**
	 * Uses a directory named after the package under external storage and a fixed file name, so
	 * every capture overwrites one file. The path under /data/ is used only if an exception is
	 * thrown; a failed mkdir returns false and does not trigger it.
	 */
	private File getTempFile()
	{		
		try 
		{
			File path = new File(Environment.getExternalStorageDirectory(), mContext.getPackageName());
			if (!path.exists()) {
				path.mkdir();
			}
			return new File(path, "image.tmp");
		} 
		catch (Exception e)
		{
			try
			{
				File path = new File("/data/", mContext.getPackageName());
				if (!path.exists()) {
					path.mkdir();
				}
				return new File(path, "image.tmp");
			}
			catch (Exception ex)
			{
				
			}
		}		
		// Reached only when both attempts throw; callers then fail to open the stream and send an
		// empty fileName.
		return null;
	}
	
	/**
	 * Finishes with RESULT_CANCELED and no extras, used for refused permissions and rejected
	 * gallery images.
	 */
	Handler handlerForClose = new Handler()
	{
		public void handleMessage(Message msg)
	    {
	        super.handleMessage(msg);
	        Intent returnIntent = new Intent();
			setResult(Activity.RESULT_CANCELED, returnIntent);			
			finish();
	    }
	};
	
	private boolean mInitialized = false;
	
	/**
	 * Moves the zoom index by 3. A step out of range is ignored, not clamped, so zoom 29 with max
	 * 30 stays at 29 when zooming in.
	 */
	public void setZoom(boolean plus)
	{
		if (mCamera == null)
		{
			return;
		}
		Camera.Parameters Params = mCamera.getParameters();		
		int pz = Params.getZoom();
		if (plus)
		{
			pz += 3;
		}
		else
		{
			pz -= 3;
		}
		if (pz >=0 && pz <=Params.getMaxZoom())	
		{
			Params.setZoom(pz);
			mCamera.setParameters(Params);
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, android.view.KeyEvent event)
	{
		// Zoom parameters exist from API 8. On those versions the volume keys are consumed for
		// zoom, and every other key goes to the default handling.
		if (android.os.Build.VERSION.SDK_INT > 7)
		{
			if (keyCode == KeyEvent.KEYCODE_VOLUME_UP)
			{
				setZoom(true);
				return true;
			}
			if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN)
			{			
				setZoom(false);
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}

}
