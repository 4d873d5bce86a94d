/*
 * Captures a handwritten signature on a touch canvas and stores it as JPEG images in the files
 * table. onCreate reads the signature type from the intent and sizes the drawing area to a
 * fraction of the screen, a smaller fraction after failed memory probes. It also wires the Clear
 * and Save buttons, which set m_IsSave and post updateUI through the handler. MyView collects
 * finger strokes into an off-screen bitmap. updateUI either saves the drawing as a full image plus
 * a thumbnail, replacing any earlier signature of the task report or current form field, or
 * deletes that earlier signature, and then closes the activity.
 */
package org.me.mirstrack.Signature;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.EmbossMaskFilter;
import android.graphics.MaskFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;

import java.io.ByteArrayOutputStream;
import java.util.UUID;

import org.me.mirstrack.AppConfiguration;
import org.me.mirstrack.Database.DatabaseManager;
import org.me.mirstrack.Forms.FormPictureAndID;
import org.me.mirstrack.Objects.TaskToReport;
import org.me.mirstrack.R;
import org.me.mirstrack.Utils;

public class FingerPaintLowMemory extends GraphicsLowMemoryActivity {

    Button m_Clear;
    Button m_Save;
    /**
     * Set by the button handlers just before updateUI is posted; true saves the drawing, false
     * removes the stored signature.
     */
    boolean m_IsSave;
    LinearLayout m_Content;
    MyView m_CurrentView;

    private enum eSignatureType {
        TaskReport,
        Form
    }

    /**
     * Stays null when the intent has no extras or when SignatureType is neither TaskReport nor
     * Form.
     */
    private eSignatureType m_SignatureType;
    private Paint mPaint;
    private MaskFilter mEmboss;
    private MaskFilter mBlur;
    /**
     * Divisor applied to the screen size for both the layout of linearLayout1 and MyView's bitmap;
     * onCreate raises it to 2 or 3 when probe allocations fail. For example, a 1080x1920 screen
     * with factor 1.5 gives a 720x1280 area.
     */
    double factor = 1.5;


    /**
     * Created on the thread that constructs the activity, so posted runnables run there; button
     * clicks post m_UpdateUI instead of calling updateUI directly.
     */
    final Handler m_Handler = new Handler();
    final Runnable m_UpdateUI = new Runnable()
    {
        public void run()
        {
            updateUI();

        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.signature);
        Utils.lockOrientation(this);

        DisplayMetrics displaymetrics = new DisplayMetrics();
        this.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        // Stored in shared configuration, where the layout sizing below and MyView's bitmap both
        // read it.
        AppConfiguration.ScreenHeight = displaymetrics.heightPixels;
        AppConfiguration.ScreenWidth = displaymetrics.widthPixels;

        Bundle extras = getIntent().getExtras();
        if (extras != null) {

            String stringValue = extras.getString("SignatureType");

            // Only these two exact, case-sensitive values select a mode.
            if (stringValue.equals("TaskReport")) {

                m_SignatureType = eSignatureType.TaskReport;
            }
            else  if (stringValue.equals("Form")) {

                m_SignatureType = eSignatureType.Form;

            }
        }

        LinearLayout llRem = (LinearLayout)  findViewById(R.id.linearLayout1);
        ViewGroup.LayoutParams params = llRem.getLayoutParams();
        // The int casts truncate; with factor 1.5, a height of 1920 gives 1280.
        params.height = (int) (AppConfiguration.ScreenHeight / factor);
        params.width  = (int) (AppConfiguration.ScreenWidth / factor);

        // Probe memory with a full-screen bitmap; shrink the drawing area if it cannot be allocated
        try {
            Bitmap test = Bitmap.createBitmap(AppConfiguration.ScreenWidth, AppConfiguration.ScreenHeight, Bitmap.Config.ARGB_8888);
        }
        catch (OutOfMemoryError e){

            // On the first failure the area drops to half the screen and a full-screen bitmap is
            // probed again; a second failure sets a third of the screen with no further check.
            factor = 2;
            params.height = (int) (AppConfiguration.ScreenHeight / factor);
            params.width  = (int) (AppConfiguration.ScreenWidth / factor);

            try {
                Bitmap test = Bitmap.createBitmap(AppConfiguration.ScreenWidth, AppConfiguration.ScreenHeight, Bitmap.Config.ARGB_8888);
            } catch (OutOfMemoryError f) {

                factor = 3;
                params.height = (int) (AppConfiguration.ScreenHeight / factor);
                params.width  = (int) (AppConfiguration.ScreenWidth / factor);
            }
        }

        m_Content = (LinearLayout)  findViewById(R.id.linearLayout);
        // Must come after factor is settled, because MyView's field initializer reads factor when
        // it creates its bitmap at construction.
        m_CurrentView = new MyView(this);
        m_Content.addView(m_CurrentView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);


        m_Clear = (Button)  findViewById(R.id.clear);
        m_Save = (Button)  findViewById(R.id.getsign);

        m_Clear.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Clearing goes through the same updateUI path, which removes any stored signature
                // and finishes.
                m_IsSave = false;
                m_Handler.post(m_UpdateUI);
            }
        });

        m_Save.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                m_IsSave = true;
                m_Handler.post(m_UpdateUI);
            }
        });


        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setDither(true);
        // Opaque blue ink in ARGB; colorChanged can replace it.
        mPaint.setColor(0xFF0000FF);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeJoin(Paint.Join.ROUND);
        mPaint.setStrokeCap(Paint.Cap.ROUND);

        // Thicker strokes on extra-large screens: 20 pixels instead of 12.
        if (Utils.isXLargeScreen())
            mPaint.setStrokeWidth(20);
        else
            mPaint.setStrokeWidth(12);

        mEmboss = new EmbossMaskFilter(new float[]{1, 1, 1},0.4f, 6, 3.5f);
        mBlur = new BlurMaskFilter(8, BlurMaskFilter.Blur.NORMAL);
    }


    /**
     * Strokes already committed to MyView's bitmap keep their old color; the stroke in progress
     * and later ones use the new one.
     */
    public void colorChanged(int color)
    {
        mPaint.setColor(color);
    }

    /**
     * The stroke in progress lives in mPath and is only drawn on screen, while finished strokes
     * are painted permanently into mBitmap through mCanvas.
     */
    public class MyView extends View
    {

        /**
         * Its size is fixed at construction from the screen size divided by factor; onSizeChanged
         * does not replace it.
         */
        private Bitmap  mBitmap = Bitmap.createBitmap((int) (AppConfiguration.ScreenWidth / factor), (int) (AppConfiguration.ScreenHeight / factor), Bitmap.Config.ARGB_8888);
        private Canvas mCanvas = new Canvas(mBitmap);
        private Path mPath = new Path();
        private Paint mBitmapPaint = new Paint(Paint.DITHER_FLAG);

        public MyView(Context c)
        {
            super(c);
        }

        @Override
        protected void onSizeChanged(int w, int h, int oldw, int oldh)
        {
            super.onSizeChanged(w, h, oldw, oldh);

        }

        @Override
        protected void onDraw(Canvas canvas)
        {
            // Draws the white background first, then the committed strokes, then the stroke in
            // progress on top.
            canvas.drawColor(Color.WHITE);
            canvas.drawBitmap(mBitmap, 0, 0, mBitmapPaint);
            canvas.drawPath(mPath, mPaint);
        }

        private float mX, mY;
        /**
         * A move must cover at least this many pixels on either axis to extend the path; shorter
         * moves are ignored, and mX, mY keep the last accepted point.
         */
        private static final float TOUCH_TOLERANCE = 4;

        private void touch_start(float x, float y)
        {
            mPath.reset();
            mPath.moveTo(x, y);
            mX = x;
            mY = y;
        }

        private void touch_move(float x, float y)
        {
            float dx = Math.abs(x - mX);
            float dy = Math.abs(y - mY);

            if (dx >= TOUCH_TOLERANCE || dy >= TOUCH_TOLERANCE) {
                // Uses the previous point as the control point and the midpoint as the end point,
                // which smooths the curve; a move from (10,10) to (20,10) ends the segment at
                // (15,10).
                mPath.quadTo(mX, mY, (x + mX) / 2, (y + mY) / 2);
                mX = x;
                mY = y;
            }
        }

        private void touch_up()
        {
            // Finishes at the last accepted point, commits the stroke to the bitmap, then resets
            // the path so onDraw does not draw it twice.
            mPath.lineTo(mX, mY);
            mCanvas.drawPath(mPath, mPaint);
            mPath.reset();
        }

        @Override
        public boolean onTouchEvent(MotionEvent event)
        {
            float x = event.getX();
            float y = event.getY();


            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    touch_start(x, y);
                    invalidate();
                    break;
                case MotionEvent.ACTION_MOVE:
                    touch_move(x, y);
                    invalidate();
                    break;
                case MotionEvent.ACTION_UP:
                    touch_up();
                    invalidate();
                    break;
            }
            // Returning true claims the gesture, so the later MOVE and UP events of that gesture
            // come to this view.
            return true;
        }
    }

    private static final float MINP = 0.25f;
    private static final float MAXP = 0.75f;




    private void updateUI()
    {
        if (m_IsSave)
        {
            // The drawing cache holds the view as rendered, including the white background that
            // onDraw adds under the bitmap.
            m_CurrentView.setDrawingCacheEnabled(true);
            Bitmap signatureImage = Bitmap.createBitmap(m_CurrentView.getDrawingCache());
            m_CurrentView.setDrawingCacheEnabled(false);

            // The stored full image is this resized copy, encoded just below as JPEG at quality
            // 90.
            Bitmap scaledSignatureImage =  Utils.resizeSignature(signatureImage,AppConfiguration.SignatureImageWidth,AppConfiguration.SignatureImageHeight, "1");


            ByteArrayOutputStream fullImageStream = new ByteArrayOutputStream();
            scaledSignatureImage.compress(Bitmap.CompressFormat.JPEG, 90, fullImageStream);

            int width = scaledSignatureImage.getWidth();
            int height = scaledSignatureImage.getHeight();
            float newWidth = 128;
            float newHeight = 128;

            // calculate the scale that fits the thumbnail box
            float scaleWidth = newWidth / width;
            float scaleHeight = newHeight / height;
            // Taking the smaller ratio keeps the aspect ratio within 128x128: a 400x200 image
            // gives ratios 0.32 and 0.64, so 0.32 is used and the thumbnail is 128x64.
            float scaleFactor = Math.min(scaleWidth, scaleHeight);

            Bitmap thumbnailBitmap = Bitmap.createScaledBitmap(scaledSignatureImage, (int)(width * scaleFactor), (int)(height * scaleFactor), false);

            byte[] fullByteImage = fullImageStream.toByteArray();

            ByteArrayOutputStream thumbnailImageStream = new ByteArrayOutputStream();
            thumbnailBitmap.compress(Bitmap.CompressFormat.JPEG, 90, thumbnailImageStream);
            byte[] thumbnailByteImage = thumbnailImageStream.toByteArray();

            String signatureGuid = UUID.randomUUID().toString();
            // The caption joins the form field guid, or the fixed text 123456 for task reports, to
            // a new random guid with an underscore.
            String signatureCaption = String.format("%s_%s", m_SignatureType == eSignatureType.Form ? 
                AppConfiguration.CurrentFormFieldToSend.getGuid() : "123456", signatureGuid);

            switch (m_SignatureType)
            {
                case TaskReport:

                    // The earlier row is deleted before the insert, so repeated saves do not leave
                    // the old image behind.
                    if (TaskToReport.Signature != null) {

                        long originalImageRowID = TaskToReport.Signature.getID();
                        AppConfiguration.DB.deleteFilesRowByID(originalImageRowID);
                    }

                    // Links the row to the current outbox and to the current form's guid, or to an
                    // empty string when there is no form; the returned row id is kept for later
                    // replacement or deletion.
                    long originalImageRowID = AppConfiguration.DB.insertFilesRow(AppConfiguration.CurrentOutboxID, signatureCaption, AppConfiguration.CurrentFormToSend != null ? AppConfiguration.CurrentFormToSend.getGuid() : "", fullByteImage, thumbnailByteImage,  DatabaseManager.eFileType.Signature, Utils.getCurrentEventTimeStamp(), null);

                    TaskToReport.Signature = new FormPictureAndID(originalImageRowID,signatureGuid,thumbnailBitmap);

                    break;

                case Form:

                    // Same delete-then-insert order as above, keyed by the current form field's
                    // guid, so each signature field of the form holds its own image.
                    if (AppConfiguration.CurrentFormToSend.getSignature(AppConfiguration.CurrentFormFieldToSend.getGuid()) != null)
                    {
                        long originalImageRowID2 = AppConfiguration.CurrentFormToSend.getSignature(AppConfiguration.CurrentFormFieldToSend.getGuid()).getID();
                        AppConfiguration.DB.deleteFilesRowByID(originalImageRowID2);
                    }

                    long originalImageRowID3 = AppConfiguration.DB.insertFilesRow(AppConfiguration.CurrentOutboxID, signatureCaption, AppConfiguration.CurrentFormToSend != null ? AppConfiguration.CurrentFormToSend.getGuid() : "", fullByteImage, thumbnailByteImage, DatabaseManager.eFileType.Signature, Utils.getCurrentEventTimeStamp(), null);
                    AppConfiguration.CurrentFormToSend.setSignature(new FormPictureAndID(originalImageRowID3, signatureGuid, thumbnailBitmap), AppConfiguration.CurrentFormFieldToSend.getGuid());

                    break;
            }

        }
        else
        {
            // Removes the stored row and the reference for the current mode; does nothing when no
            // signature exists.
            switch (m_SignatureType)
            {
                case TaskReport:

                    if (TaskToReport.Signature != null)
                    {
                        AppConfiguration.DB.deleteFilesRowByID(TaskToReport.Signature.getID());
                        TaskToReport.Signature = null;
                    }

                    break;

                case Form:

                    if (AppConfiguration.CurrentFormToSend.getSignature(AppConfiguration.CurrentFormFieldToSend.getGuid()) != null)
                    {
                        AppConfiguration.DB.deleteFilesRowByID(AppConfiguration.CurrentFormToSend.getSignature(AppConfiguration.CurrentFormFieldToSend.getGuid()).getID());
                        AppConfiguration.CurrentFormToSend.setSignature(null, AppConfiguration.CurrentFormFieldToSend.getGuid());
                    }

                    break;
            }
        }

        // Both the save and the clear paths end the activity here.
        finish();
    }




}
