/*
 * Lets the user crop a chosen picture and hands the result to the filter screen. A caller builds
 * the start intent with createCropPictureIntent, which resolves the file path and stores the
 * picture's EXIF data globally. On create, a pooled worker decodes the file while a progress
 * dialog shows, then the UI thread sets the bitmap, base rotation and a starting aspect ratio on
 * the crop view. Rotate, flip and ratio buttons adjust the view. The header's function button
 * renders the view's current crop into a new bitmap on a worker, saves it as a temporary JPEG,
 * passes it to FilterManager and starts FilterThumbnailActivity.
 */
package com.obrara.mhm.activities;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import com.obrara.mhm.Global;
import com.obrara.mhm.R;
import com.obrara.mhm.file.FileManager;
import com.obrara.mhm.filter.FilterManager;
import com.obrara.mhm.log.SmartLog;
import com.obrara.mhm.preference.MHPreferenceManager;
import com.obrara.mhm.utilities.BitmapUtils;
import com.obrara.mhm.utilities.CommonUtils;
import com.obrara.mhm.utilities.FileUtils;
import com.obrara.mhm.utils.thread.PoolWorkerRunnable;
import com.obrara.mhm.utils.thread.WorkQueue;
import com.obrara.mhm.view.SpinnerHeaderView;
import com.obrara.mhm.view.ToastManager;
import com.obrara.mhm.view.ZoomAndCropImageView;

import java.io.IOException;

public class CropPictureActivity extends BaseActivity {
    private static final String TAG = CropPictureActivity.class.getSimpleName();

    private View mRotate;
    private View mFlip;
    private ImageView mAspectRatioBtn;
    private View mHelpBalloon;
    private View mHelpLayout;
    private SpinnerHeaderView mHeaderView;
    private ZoomAndCropImageView mCropImageView;
    /**
     * Current ratio code passed to setImageRatio. 2 pairs with the btn_drawable_ratio_34 image, 1
     * with ratio_11 and 3 with ratio_43; it is reset from the decoded bitmap's shape once the
     * bitmap loads.
     */
    private int mAspectRatio = 2;
    private DisplayMetrics mDisplayMetrics;

    public static final String EXTRA_ORIGINAL_PICTURE = "ORIGINAL_PICTURE";
    /**
     * Rotation in degrees forwarded from the picking intent. -1 means none was given, and decoding
     * then reads it from the file.
     */
    public static final String EXTRA_ORIGINAL_PICTURE_ROTATION = "EXTRA_ORIGINAL_PICTURE_ROTATION";

    /**
     * Builds the intent that starts this activity from a picker result. data must carry a URI; the
     * caller's rotation extra is copied through, or -1 when absent.
     */
    public static Intent createCropPictureIntent(Context context, Intent data) {
        String mediaObjectPath;
        Cursor cursor = context.getContentResolver().query(data.getData(), null, null, null, null);

        // The file path is taken from the "_data" column when the content query returns a row
        // that has one. Otherwise the URI path is used as is.
        if (cursor != null && cursor.moveToFirst() && cursor.getColumnIndex("_data") != -1) {
            mediaObjectPath = cursor.getString(cursor.getColumnIndex("_data"));
        } else {
            mediaObjectPath = data.getData().getPath();
        }
        if (cursor != null) {
            cursor.close();
        }

        // EXIF read failures are ignored, so the global original EXIF is left as it was and the
        // crop still proceeds.
        try {
            ExifInterface exif = new ExifInterface(mediaObjectPath);
            Global.getInstance().setOriginalExif(exif);
        } catch (Exception e) {
        }

        Intent intent = new Intent(context, CropPictureActivity.class);
        intent.putExtra(CropPictureActivity.EXTRA_ORIGINAL_PICTURE, mediaObjectPath);
        intent.putExtra(CropPictureActivity.EXTRA_ORIGINAL_PICTURE_ROTATION, data.getIntExtra(EXTRA_ORIGINAL_PICTURE_ROTATION, -1));
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_crop_picture);

        mDisplayMetrics = new DisplayMetrics();
        this.getWindowManager().getDefaultDisplay().getMetrics(mDisplayMetrics);

        mRotate = findViewById(R.id.Rotate);
        mRotate.setOnClickListener(mButtonListener);
        mFlip = findViewById(R.id.Flip);
        mFlip.setOnClickListener(mButtonListener);
        mAspectRatioBtn = (ImageView)findViewById(R.id.CropAspectRatioBtn);
        mAspectRatioBtn.setOnClickListener(mButtonListener);

        if (getIntent() == null) {
            SmartLog.e(TAG, getResources().getString(R.string.invalid_intent));
            finish();
        }

        initView();

        // The help overlay shows when guides are enabled or on this screen's first run. One tap
        // hides both views and removes the listener.
        if (MHPreferenceManager.getInstance().isShowGuides() || MHPreferenceManager.getInstance().isFirstExcution(TAG)) {
            mHelpBalloon.setVisibility(View.VISIBLE);
            mHelpLayout.setVisibility(View.VISIBLE);
            mHelpLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mHelpBalloon.setVisibility(View.GONE);
                    mHelpLayout.setVisibility(View.GONE);
                    mHelpLayout.setOnClickListener(null);
                }
            });
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        ((ViewGroup)mHeaderView.getChildAt(0)).getChildAt(2).setClickable(true);
        System.gc();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        // Turns the function button on once the window has focus, after initView turned it off.
        mHeaderView.setFunctionButtonClickable(true);
    }

    @Override
    protected void onDestroy() {
        if (mCameraProgressDialog != null) {
            mCameraProgressDialog.hide();
        }

        releaseImage();
        System.gc();
        super.onDestroy();
    }

    /**
     * Recycles the crop view's bitmap to free its memory. The view is cleared right after so it
     * never draws a recycled bitmap; an absent or already recycled bitmap is left alone.
     */
    private void releaseImage() {
        if (mCropImageView != null) {
            BitmapDrawable bitmapDrawable = (BitmapDrawable) mCropImageView.getDrawable();
            if (bitmapDrawable != null && bitmapDrawable.getBitmap() != null) {
                if (!bitmapDrawable.getBitmap().isRecycled()) {
                    bitmapDrawable.getBitmap().recycle();

                    mCropImageView.setImageBitmap(null);
                    System.gc();
                }
            }
        }
    }

    private void initView() {
        mHeaderView = (SpinnerHeaderView)findViewById(R.id.TitleLayout);
        mHeaderView.setButtonClickable(false, true, true);
        mHeaderView.setOnClickHeaderListener(mHeaderViewListener);
        mHeaderView.setFunctionButtonClickable(false);

        mCropImageView = (ZoomAndCropImageView)findViewById(R.id.ChoosePicture);
        // Dragging, pinch zoom and double tap are all enabled for the crop view.
        mCropImageView.setGestureEnabled(ZoomAndCropImageView.GESTURE_DRAG | ZoomAndCropImageView.GESTURE_ZOOM | ZoomAndCropImageView.GESTURE_DOUBLE_TAP);

        mCameraProgressDialog.setCancelable(false);

        mHelpLayout = findViewById(R.id.HelpLayout);
        mHelpBalloon = findViewById(R.id.HelpBalloon);

        // The decode starts last, after every view that its UI-thread callback touches has been
        // looked up.
        initImageViewForFilePath();
    }

    private SpinnerHeaderView.SpinnerHeaderListener mHeaderViewListener = new SpinnerHeaderView.SpinnerHeaderListener() {

        @Override
        public void onTitleTextClick(View view) {
        }

        @Override
        public void onPreviousButtonClick(View view) {
            finish();
        }

        @Override
        public void onFunctionButtonClick(View view) {
            // Shows the progress dialog and makes the tapped view unclickable so another tap
            // cannot start a second crop while this one runs.
            mCameraProgressDialog.show();
            view.setClickable(false);
            WorkQueue.getInstance().execute(new CropCompleteRunnable());
        }
    };

    /**
     * Renders what the crop view currently shows into a fixed-size bitmap on a worker thread and
     * hands it to the filter stage.
     */
    private class CropCompleteRunnable extends PoolWorkerRunnable {

        public CropCompleteRunnable() {
            super(null);
        }

        @Override
        public void run() {
            try {
                SmartLog.d(TAG, "Start crop");
                // Removes the previous temporary file before a new one is written.
                FileManager.getInstance().deleteTempFile();

                // Output size comes from preferences, and one side is cut to 75% depending on the
                // crop view's shape. For example, size 1000 gives 750x1000 for a tall view,
                // 1000x750 for a wide one, and 750x750 for a square one.
                int size = MHPreferenceManager.getInstance().getImageSize();
                int outputWidth = size;
                int outputHeight = size;

                if (mCropImageView.getWidth() < mCropImageView.getHeight()) {
                    outputWidth = (int)(outputWidth * 0.75f);
                } else if (mCropImageView.getWidth() > mCropImageView.getHeight()) {
                    outputHeight = (int)(outputHeight * 0.75f);
                } else {
                    outputWidth = (int)(outputWidth * 0.75f);
                    outputHeight = (int)(outputHeight * 0.75f);
                }

                SmartLog.d(TAG, "create bitmap");
                // ARGB_4444 uses two bytes per pixel instead of four on platforms older than
                // Gingerbread.
                Bitmap bitmap = Bitmap.createBitmap(outputWidth, outputHeight, Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD ? Bitmap.Config.ARGB_4444 : Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(bitmap);
                // The black fill shows wherever the drawn image does not cover the output.
                canvas.drawColor(Color.BLACK);
                canvas.save();
                // Maps view coordinates to output pixels so the view's drawing fills the bitmap.
                // For example, a 600x800 view with 750x1000 output scales by 1.25 on both axes;
                // save and restore keep the transform scoped to this draw.
                canvas.scale((float)outputWidth / mCropImageView.getWidth(), (float)outputHeight / mCropImageView.getHeight());
                mCropImageView.onAlternativeDraw(canvas);
                canvas.restore();
                

                SmartLog.d(TAG, "save final bitmap");
                String filename = FileManager.getInstance().saveTempFile(bitmap, Bitmap.CompressFormat.JPEG);
                SmartLog.d(TAG, "set bitmap");
                FilterManager.getInstance().setImages(filename, bitmap);

                // The bitmap is recycled right after setImages, so it must not be drawn after this
                // point.
                if (bitmap != null && !bitmap.isRecycled()) {
                    bitmap.recycle();
                    System.gc();
                }

                SmartLog.d(TAG, "start filter thumbnail");
                // Starting the next activity is posted to the UI thread because this code runs on
                // a worker.
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        Intent intent = new Intent(CropPictureActivity.this, FilterThumbnailActivity.class);
                        startActivity(intent);
                    }
                });

            } catch (OutOfMemoryError e) {
                // Out of memory is reported by a toast. No activity starts, and the tapped header
                // view stays unclickable until onResume or a focus change.
                System.gc();
                showToast(R.string.out_of_memory);
                SmartLog.e(TAG, "CropCompleteRunnable", e);
            } catch (Exception e) {
                SmartLog.e(TAG, "CropCompleteRunnable", e);
            } finally {
                // The dialog is hidden on success and after every caught failure.
                mCameraProgressDialog.hide();
            }
        }
    }

    private View.OnClickListener mButtonListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Clicks are told apart by view id. Rotate and flip turn their button off only while
            // the view transforms the image.
            if (v.getId() == R.id.Rotate) {
                v.setClickable(false);
                mCropImageView.rotateImage();
                v.setClickable(true);
            } else if (v.getId() == R.id.Flip) {
                v.setClickable(false);
                mCropImageView.flipImage();
                v.setClickable(true);
            } else if (v.getId() == R.id.CropAspectRatioBtn) {
                // Each tap cycles the ratio 2, 1, 3 and back to 2, and the button image changes to
                // match.
                if (mAspectRatio == 2) {
                    mAspectRatio = 1;
                    mAspectRatioBtn.setImageResource(R.drawable.btn_drawable_ratio_11);
                } else if (mAspectRatio == 1) {
                    mAspectRatio = 3;
                    mAspectRatioBtn.setImageResource(R.drawable.btn_drawable_ratio_43);
                } else {
                    mAspectRatio = 2;
                    mAspectRatioBtn.setImageResource(R.drawable.btn_drawable_ratio_34);
                }
                mCropImageView.setImageRatio(mAspectRatio);
            }
        }
    };

    /**
     * Toasts are requested from worker threads, so showing one is posted to the UI thread.
     */
    private void showToast(final int resId) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ToastManager.show(CropPictureActivity.this.getApplicationContext(), resId, Toast.LENGTH_LONG);
            }
        });
    }

    private void initImageViewForFilePath() {
        mCameraProgressDialog.show();
        WorkQueue.getInstance().execute(new DecodeImageRunnable());
    }

    /**
     * Decodes the picture named in the start intent on a worker, then configures the crop view on
     * the UI thread.
     */
    private class DecodeImageRunnable extends PoolWorkerRunnable {

        public DecodeImageRunnable() {
            super(null);
        }

        @Override
        public void run() {
            System.gc();
            
            final String filePath = getIntent().getStringExtra(EXTRA_ORIGINAL_PICTURE);
            // When the intent gave no rotation, the file is asked for one; if that read throws,
            // the value stays -1.
            int tempRotation = getIntent().getIntExtra(EXTRA_ORIGINAL_PICTURE_ROTATION, -1);
            if (tempRotation == -1) {
                try {
                    tempRotation = BitmapUtils.getImageRotation(filePath);
                } catch (IOException e) {

                }
            }
            
            final int rotation = tempRotation;
            Bitmap tempBitmap = null;
            
            try {
                // Decoding is bounded by a raised target resolution and by the maximum texture
                // size stored in preferences, with the same bitmap config choice as the crop
                // output.
                tempBitmap = FileUtils.decodingImage(filePath
                        , CommonUtils.increasedResolution(CommonUtils.INCREASE_LEVEL_2)
                        , MHPreferenceManager.getInstance().getMaxTextureSize()
                        , Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD ? Bitmap.Config.ARGB_4444 : Bitmap.Config.ARGB_8888);
            } catch (Exception e) {
                // Decoding failed; reported as out of memory
                showToast(R.string.out_of_memory);
            }

            final Bitmap bitmap = tempBitmap;

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mCameraProgressDialog.hide();

                    // A null bitmap means decoding failed, and the activity then closes.
                    if (bitmap != null) {
                        mCropImageView.setImageBitmap(bitmap);
                        mCropImageView.setBaseRotation(rotation);

                        // The starting ratio follows the picture as shown: any rotation other than
                        // 0 or 180 is treated as swapping its sides. For example, a 3000x4000
                        // bitmap at rotation 90 looks wide and gets 2, while at rotation 0 it
                        // stays tall and gets 3; square bitmaps get 1.
                        if (bitmap.getHeight() > bitmap.getWidth()) {
                            if (rotation != 0 && rotation != 180) {
                                mAspectRatio = 3;
                                mAspectRatioBtn.setImageResource(R.drawable.btn_drawable_ratio_43);
                            } else {
                                mAspectRatio = 2;
                                mAspectRatioBtn.setImageResource(R.drawable.btn_drawable_ratio_34);
                            }
                        } else if (bitmap.getHeight() < bitmap.getWidth()) {
                            if (rotation != 0 && rotation != 180) {
                                mAspectRatio = 2;
                                mAspectRatioBtn.setImageResource(R.drawable.btn_drawable_ratio_34);
                            } else {
                                mAspectRatio = 3;
                                mAspectRatioBtn.setImageResource(R.drawable.btn_drawable_ratio_43);
                            }
                        } else {
                            mAspectRatio = 1;
                            mAspectRatioBtn.setImageResource(R.drawable.btn_drawable_ratio_11);
                        }
                        mCropImageView.setImageRatio(mAspectRatio);
                    } else {
                        System.gc();
                        CropPictureActivity.this.finish();
                    }
                }
            });
        }
    }
}
