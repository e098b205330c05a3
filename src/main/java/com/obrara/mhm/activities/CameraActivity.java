/*
 * Runs the camera screen: it sizes a 4:3 preview surface with side blinds, drives capture through
 * CameraManager, and tracks device orientation to rotate the on-screen icons and the saved
 * picture. The lifecycle and surface callbacks create, start, stop and release the camera device.
 * onResume must create the device before the preview starts, and surfaceChanged supplies the
 * holder the preview draws into. A capture shows a saving dialog and queues TakePictureRunnable on
 * WorkQueue. That worker reads mRotationIndex, mAspectRatio and mFlipImage, which the UI thread
 * writes. It saves, rotates and crops the image, then either returns the file's URI to the caller
 * or hands the result to FilterManager and opens FilterThumbnailActivity.
 */
package com.obrara.mhm.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.hardware.Camera;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.OrientationEventListener;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Toast;

import com.obrara.mhm.Global;
import com.obrara.mhm.R;
import com.obrara.mhm.camera.CameraManager;
import com.obrara.mhm.camera.CameraUtil;
import com.obrara.mhm.file.FileManager;
import com.obrara.mhm.filter.FilterManager;
import com.obrara.mhm.log.SmartLog;
import com.obrara.mhm.preference.MHPreferenceManager;
import com.obrara.mhm.utilities.FileUtils;
import com.obrara.mhm.utils.thread.PoolWorkerRunnable;
import com.obrara.mhm.utils.thread.WorkQueue;
import com.obrara.mhm.view.ToastManager;
import com.obrara.mhm.view.VerticalSeekBar;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;

/**
 * Implements SurfaceHolder.Callback so that the preview starts only once a surface exists, and the
 * device is released when the surface goes away.
 */
public class CameraActivity extends BaseActivity implements SurfaceHolder.Callback {

	private static final String TAG = CameraActivity.class.getSimpleName();
	public static final String EXTRA_IMAGE_PICK = "image_pick";

	private ImageView mAspectRatioOption;
	private ImageView mFrontCameraOption;
	private ImageView mFlashOption;
	private ImageView mFocusImage;
	private ImageView mGridLayoutImage;
	private ImageView mGridLayoutOption;
	private ImageView mTouchToTakePictureOption;

	private View mTakePictureIcon;
	private View mTouchToTakePictureIcon;
	private View mFlashOptionLayout;
	private View mGridLayoutOptionLayout;
	private View mFrontCameraOptionLayout;
	private View mAspectRatioOptionLayout;
	private View mTouchToTakePictureOptionLayout;

	private View mTakePicture;
	private View mHelpLayout;
	private RelativeLayout mTouchToTakePictureLayout;
	private RelativeLayout mBottomBlind;
	private ViewGroup mLoadGallery;

	/**
	 * Supported flash modes, copied once on the first resume; an empty list hides the flash
	 * button.
	 */
	private ArrayList<Integer> mFlashModeList;
	private CameraManager mCameraManager;
	private int mAspectRatio;// 3: 4:3, 2: 3:4, 1: 1:1
	private int mImageResolution;
	/**
	 * Index into mFlashModeList; it wraps to 0 after the last entry when the flash button is
	 * tapped.
	 */
	private int mCurrentFlashModeIndex;
	/**
	 * Orientation bucket from 0 to 3 set by the orientation listener; it picks the icon angle,
	 * toast rotation, dialog rotation and the rotation applied to the saved picture.
	 */
	private int mRotationIndex;
	/**
	 * 0 selects the back camera and 1 the other camera; the front-camera button toggles between
	 * them.
	 */
	private int mCurrentCameraId;

	private OrientationEventListener mOrientationEventListener;

	private Handler mHandler;
	private Paint mPaint;

	private LinearLayout mTopBlind;
	private VerticalSeekBar mZoomSeekBar;

	private SurfaceHolder mSurfaceHolder;
	private SurfaceView mSurfaceView;
	/**
	 * Guards the one-time flash and front-camera setup in onResume.
	 */
	private boolean mFirstResume;
	/**
	 * True when the caller asked for a picture back; the worker then sets a result URI and
	 * finishes instead of opening the filter screen.
	 */
	private boolean mImagePick;
	/**
	 * Set when a capture starts and cleared once saving ends or the camera is switched or paused;
	 * it blocks repeated captures and swallows key events meanwhile.
	 */
	private boolean mTakingPicture;
	/**
	 * Angle the icons were last rotated to; it is the start angle of the next rotate animation.
	 */
	private float mCurrentAngle;
	/**
	 * Freezes orientation handling from the moment a picture is delivered until the next resume,
	 * so the rotation used for saving cannot change mid-save.
	 */
	private boolean mPictureTaken;
	private boolean mSaveOriginalPicture;
	/**
	 * True only for the non-zero camera when CameraUtil reports a flipped front camera; it
	 * reverses the ±90 correction for rotation indices 1 and 3.
	 */
	private boolean mFlipImage;

	public CameraActivity() {
		mAspectRatio = 3;
		mHandler = new Handler();
		mFlashModeList = new ArrayList<Integer>();
		mFirstResume = false;
		mImagePick = false;
		mTakingPicture = false;
		mRotationIndex = 0;
		mCurrentFlashModeIndex = 0;
		mCurrentAngle = 0;
		mPictureTaken = false;
		mSaveOriginalPicture = false;
		mCurrentCameraId = 0;
		mFlipImage = false;
		// FILTER_BITMAP_FLAG gives bilinear filtering when the worker scales the picture with
		// drawBitmap.
		mPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
	}

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		setContentView(R.layout.activity_camera);

		Intent intent = getIntent();
		if (intent != null) {
			// A missing extra defaults to false, which means the normal capture-then-filter flow.
			mImagePick = intent.getBooleanExtra(EXTRA_IMAGE_PICK, false);
		}

		Global.getInstance().getCurrentLocation(false);

		// Long side in pixels of the processed back-camera image; the worker derives the target
		// size from it.
		mImageResolution = MHPreferenceManager.getInstance().getImageSize();
		SharedPreferences pref = getSharedPreferences("MHM", MODE_PRIVATE);
		mSaveOriginalPicture = pref.getBoolean("SAVE_ORIGINAL_IMAGE", false);

		initActivity();

		// The help overlay shows when guides are enabled or on this screen's first run, and a tap
		// hides it and removes its own listener.
		if (MHPreferenceManager.getInstance().isShowGuides()
				|| MHPreferenceManager.getInstance().isFirstExcution(TAG)) {
			mHelpLayout.setVisibility(View.VISIBLE);
			mHelpLayout.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					mHelpLayout.setVisibility(View.GONE);
					mHelpLayout.setOnClickListener(null);
				}
			});
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Lets orientation updates resume after a previous capture froze them.
		mPictureTaken = false;

		// Enables the orientation listener half a second later; the null check covers the case
		// where onDestroy has already cleared it.
		mTakePicture.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (mOrientationEventListener != null) {
					mOrientationEventListener.enable();
				}
			}
		}, 500);

		// Must run before startCameraPreview below; on failure it shows a toast and finishes the
		// activity.
		createCameraDevice();

		if (!mFirstResume) {
			mFirstResume = true;

			// Copies the supported modes and selects the index that matches the stored preference;
			// if none matches, the index keeps its current value, 0 on first run.
			ArrayList<Integer> flashModeList = mCameraManager.getSupportedFlashMode();
			if (flashModeList != null) {
				mFlashModeList.addAll(flashModeList);
			}
			if (mFlashModeList.size() != 0) {
				mFlashOption.setVisibility(View.VISIBLE);
				int index = 0;
				for(Integer flashMode: mFlashModeList) {
					if (flashMode == MHPreferenceManager.getInstance().getFlashMode()) {
						mCurrentFlashModeIndex = index;
						break;
					}
					index++;
				}
				resetFlashModeButton();
			} else {
				mFlashOption.setVisibility(View.GONE);
			}

			// The switch button appears if a front camera is detected or there is more than one
			// camera.
			if (CameraUtil.checkAvailableFrontCamera()
					|| CameraManager.getNumberOfCameras() > 1) {
				mFrontCameraOption.setVisibility(View.VISIBLE);
			}
		}
		// The preview may start here and again in surfaceChanged once the surface is ready.
		startCameraPreview();

		mTakePicture.setClickable(true);
		mLoadGallery.setClickable(true);
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Stop the preview before releasing the device so the camera is freed while the activity
		// is in the background, and clear any pending capture state.
		stopCameraPreview();
		releaseCameraDevice();

		mTakingPicture = false;
		mTakePicture.setClickable(true);
		mLoadGallery.setClickable(true);
		mFocusImage.setVisibility(View.GONE);
		mFocusImage.clearAnimation();

		if (mOrientationEventListener != null) {
			mOrientationEventListener.disable();
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		System.gc();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The listener is nulled so the delayed enable posted from onResume does nothing after
		// destroy.
		if (mOrientationEventListener != null) {
			mOrientationEventListener.disable();
			mOrientationEventListener = null;
		}
	}

	@SuppressWarnings("deprecation")
	private void initActivity() {
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);

		// The larger display side is treated as width and the smaller as height, whatever the
		// current orientation.
		int deviceWidth = dm.heightPixels < dm.widthPixels ? dm.widthPixels : dm.heightPixels;
		int deviceHeight = dm.heightPixels < dm.widthPixels ? dm.heightPixels : dm.widthPixels;
		int width;
		int height;

		mSurfaceView = (SurfaceView)findViewById(R.id.CameraView);
		mSurfaceView.setClickable(true);
		ViewGroup.LayoutParams params = mSurfaceView.getLayoutParams();

		// Pixel widths of the top and bottom control strips, scaled from dp by screen density.
		int topLayoutWidth = (int)(44 * dm.density);
		int bottomLayoutWidth = (int)(67 * dm.density);
		int offset = 0;

		if (!CameraUtil.checkOptimusView()) {
			// Fits a 4:3 preview into the space between the strips. Example: 1280x720 at density 2
			// gives strips of 88 and 134 px, leaving 1058; since 720 < 793.5, height is 720 and
			// width 960.
			if (deviceHeight < ((deviceWidth - topLayoutWidth - bottomLayoutWidth) * 0.75f)) {
				height = deviceHeight;
				width = (int)(height * 1.3333334f);
			} else {
				width = deviceWidth - topLayoutWidth - bottomLayoutWidth;
				height = (int)(width * 0.75f);
			}
			offset = (deviceWidth - params.height) >> 1;
		} else {
			// On devices matched by checkOptimusView, the preview is 80% of the short side high
			// with a 4:3 width instead.
			width = (int) (deviceHeight * 1.3333334f * 0.8f);
			height = (int) (deviceHeight * 0.8f);
		}

		params.width = width;
		params.height = height;

		// Each blind fills half of what remains beside the preview, less the strip difference.
		// With the example, (1280 - 720 - 46) >> 1 = 257 px per blind.
		int blindSize = (deviceWidth - params.height - (bottomLayoutWidth - topLayoutWidth)) >> 1;
		mTopBlind = (LinearLayout)findViewById(R.id.TopBlind);
		mTopBlind.getLayoutParams().width = blindSize;

		mBottomBlind = (RelativeLayout)findViewById(R.id.BottomBlind);
		mBottomBlind.getLayoutParams().width = blindSize;

		mFocusImage = (ImageView) findViewById(R.id.Focus);
		mFocusImage.setVisibility(View.GONE);

		mTakePicture = findViewById(R.id.TakePictureBtn);
		mTakePicture.setOnClickListener(mButtonListener);
		mTakePictureIcon = findViewById(R.id.TakePictureBtnCamera);
		mTouchToTakePictureIcon = findViewById(R.id.CameraTouchIcon);

		mFlashOption = (ImageView)findViewById(R.id.CameraFlashBtn);
		mFlashOption.setOnClickListener(mButtonListener);
		mFlashOption.setVisibility(View.GONE);

		mFrontCameraOption = (ImageView)findViewById(R.id.CameraFrontBtn);
		mFrontCameraOption.setOnClickListener(mButtonListener);
		mFrontCameraOption.setVisibility(View.GONE);

		mAspectRatioOption = (ImageView)findViewById(R.id.CameraAspectRatioBtn);
		mAspectRatioOption.setOnClickListener(mButtonListener);

		mSurfaceHolder = mSurfaceView.getHolder();
		mSurfaceHolder.addCallback(this);
		// Push-buffer type is required on older platform versions for camera preview surfaces.
		mSurfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		mTouchToTakePictureOptionLayout = findViewById(R.id.CameraTouchBtnLayout);
		mFlashOptionLayout = findViewById(R.id.CameraFlashBtnLayout);
		mGridLayoutOptionLayout = findViewById(R.id.CameraGridBtnLayout);
		mFrontCameraOptionLayout = findViewById(R.id.CameraFrontBtnLayout);
		mAspectRatioOptionLayout = findViewById(R.id.CameraAspectRatioBtnLayout);

		// Maps sensor degrees into four rotation buckets and, on a change, rotates the icons and
		// flips a non-square aspect ratio between 3:4 and 4:3.
		mOrientationEventListener = new OrientationEventListener(this, SensorManager.SENSOR_DELAY_UI) {
			@Override
			public void onOrientationChanged(int orientation) {
				if (mPictureTaken) {
					return;
				}

				// Devices whose natural orientation is landscape are shifted by 90 degrees so the
				// buckets match portrait-natural devices. An unknown reading of -1 becomes 269
				// here and lands in bucket 0.
				if(CameraUtil.getDeviceDefaultOrientation(CameraActivity.this) == Configuration.ORIENTATION_LANDSCAPE) {
					orientation -= 90;
					if (orientation < 0) {
						orientation += 360;
					}
				}

				// Buckets: 0–45 or 316–360 (and -1) give 1, 46–135 give 2, 136–225 give 3, and
				// 226–315 give 0.
				int tempRotationIndex = 0;

				if ((orientation >= 0 && orientation <= 45) || (orientation > 315 && orientation <= 360) || orientation == -1) {
					tempRotationIndex = 1;
				}
				if (45 < orientation && orientation <= 135) {
					tempRotationIndex = 2;
				}
				if (135 < orientation && orientation <= 225) {
					tempRotationIndex = 3;
				}

				if (225 < orientation && orientation <= 315) {
					tempRotationIndex = 0;
				}
				// Nothing happens until the bucket actually changes, so small movements do not
				// restart the animations.
				if (mRotationIndex == tempRotationIndex)
					return;

				mRotationIndex = tempRotationIndex;
				rotateIcon();
				// Buckets 1 and 3 select 3:4 and the others 4:3; a square ratio (1) is left as
				// chosen.
				if (mRotationIndex == 1 || mRotationIndex == 3) {
					if(mAspectRatio != 1) {
						mAspectRatio = 2;
						mAspectRatioOption.setImageResource(R.drawable.btn_drawable_camera_ratio_34);
					}
				} else {
					if(mAspectRatio != 1) {
						mAspectRatio = 3;
						mAspectRatioOption.setImageResource(R.drawable.btn_drawable_camera_ratio_43);
					}
				}
			}
		};

		// The manager takes the display metrics and reports focus and capture events back through
		// mCameraManagerListener.
		mCameraManager = new CameraManager(dm);
		mCameraManager.setListener(mCameraManagerListener);

		mTouchToTakePictureOption = (ImageView)findViewById(R.id.CameraTouchBtn);
		mTouchToTakePictureOption.setOnClickListener(mButtonListener);
		mGridLayoutOption = (ImageView)findViewById(R.id.CameraGridBtn);
		mGridLayoutOption.setOnClickListener(mButtonListener);
		mGridLayoutImage = (ImageView)findViewById(R.id.CameraGridImage);

		mTouchToTakePictureLayout = (RelativeLayout)findViewById(R.id.CameraTouchLayout);
		// The touch-capture and grid overlays get the same size as the preview so they cover it
		// exactly.
		mTouchToTakePictureLayout.getLayoutParams().width = width;
		mTouchToTakePictureLayout.getLayoutParams().height = height;
		mGridLayoutImage.getLayoutParams().width = width;
		mGridLayoutImage.getLayoutParams().height = height;

		mLoadGallery = (RelativeLayout)findViewById(R.id.LoadPictureBtn);
		mLoadGallery.setOnClickListener(mAlbumClick);		

		View backBtn = findViewById(R.id.BackBtn);
		backBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				CameraActivity.this.finish();

			}
		});

		// Restores the grid overlay from the saved preference.
		if (MHPreferenceManager.getInstance().isGridOn()) {
			mGridLayoutOption.setImageResource(R.drawable.camera_btn_grid_selected);
			mGridLayoutImage.setVisibility(View.VISIBLE);
		}

		mZoomSeekBar = (VerticalSeekBar) findViewById(R.id.camera_view_zoom_seekbar);

		mHelpLayout = findViewById(R.id.HelpLayout);
		// Left padding of the blind width minus 10 lines the help content up with the preview
		// edge.
		mHelpLayout.setPadding(blindSize - 10, 0, 0, mHelpLayout.getPaddingBottom());
	}

	private void rotateIcon() {
		// Rotating while the window lacks focus is deferred and retried every second until focus
		// returns.
		if (!hasWindowFocus()) {
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					rotateIcon();
				}
			}, 1000);
		}
		else {
			float angle;

			// Bucket to angle: 0 gives 0, 1 gives -90, 2 gives -180 and 3 gives 90 degrees.
			if (mRotationIndex == 0) {
				angle = 0;
			}
			else if (mRotationIndex == 1) {
				angle = -90;
			}
			else if (mRotationIndex == 2) {
				angle = -180;
			}
			else {
				angle = 90;
			}

			// Every animation is built before mCurrentAngle changes, so all icons start from the
			// same previous angle.
			mTakePictureIcon.startAnimation(setUpAnim(mTakePictureIcon, angle));
			mLoadGallery.startAnimation(setUpAnim(mLoadGallery, angle));
			mAspectRatioOptionLayout.startAnimation(setUpAnim(mAspectRatioOptionLayout, angle));
			mFrontCameraOptionLayout.startAnimation(setUpAnim(mFrontCameraOptionLayout, angle));
			mFlashOptionLayout.startAnimation(setUpAnim(mFlashOptionLayout, angle));
			mTouchToTakePictureIcon.startAnimation(setUpAnim(mTouchToTakePictureIcon, angle));
			mGridLayoutOptionLayout.startAnimation(setUpAnim(mGridLayoutOptionLayout, angle));
			mTouchToTakePictureOptionLayout.startAnimation(setUpAnim(mTouchToTakePictureOptionLayout, angle));

			mCurrentAngle = angle;
		}
	}

	private Animation setUpAnim(View view, float angle) {
		view.clearAnimation();

		// Rotates from the last angle to the new one around the view's centre.
		Animation anim = new RotateAnimation(mCurrentAngle, angle, view.getWidth() >> 1, view.getHeight() >> 1);
		anim.setDuration(500);
		// Fill-after keeps the view at the end angle once the animation finishes, since the view
		// itself is never rotated.
		anim.setFillAfter(true);
		anim.setFillEnabled(true);

		return anim;
	}

	private CameraManager.OvjetCameraManagerListener mCameraManagerListener = new CameraManager.OvjetCameraManagerListener(){
		@Override
		public void onPreviewTaken(byte[] data, Camera camera) {
		}

		@Override
		public void previewImage(Bitmap bitmap) {
		}

		// Focus completion hides the blinking focus indicator started by the shutter button.
		@Override
		public void onFocus() {
			mFocusImage.clearAnimation();
			mFocusImage.setVisibility(View.GONE);
		}

		@Override
		public void onPictureTaken(final byte[] data, final Camera camera) {
			if (mCameraProgressDialogFullScreen != null) {
				mCameraProgressDialogFullScreen.hide();
			}

			mCameraProgressDialogFullScreen.setCancelable(false);

			mCameraProgressDialogFullScreen.setTitle(R.string.file_saving);
			// The saving dialog is rotated for buckets 1 and 3 so its text matches how the device
			// is held.
			if (mRotationIndex == 1 || mRotationIndex == 3) {
				mCameraProgressDialogFullScreen.setRotate(true);
			}
			else {
				mCameraProgressDialogFullScreen.setRotate(false);
			}

			mCameraProgressDialogFullScreen.show();
			// Freezes orientation updates so the worker sees a stable mRotationIndex.
			mPictureTaken = true;

			// Decoding, rotating and writing run on the shared work queue, off the UI thread.
			WorkQueue.getInstance().execute(new TakePictureRunnable(data, camera));
		}
	};

	private final View.OnClickListener mButtonListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The shutter and gallery buttons are disabled first; they are re-enabled on pause, on
			// a camera switch, or on resume.
			if (v == mTakePicture) {
				v.setClickable(false);
				mLoadGallery.setClickable(false);

				// The flag ensures that only one takePicture call is pending at a time.
				if (!mTakingPicture) {
					mTakingPicture = true;
					mCameraManager.takePicture();
					mFocusImage.setVisibility(View.VISIBLE);
					Animation ani = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.blink_ani);
					mFocusImage.startAnimation(ani);
				}
			}
			else if (v == mFlashOption) {
				// Cycles to the next supported flash mode, stores it, and applies it to the camera
				// and the button image.
				mCurrentFlashModeIndex++;
				if (mCurrentFlashModeIndex > mFlashModeList.size() - 1) {
					mCurrentFlashModeIndex = 0;
				}

				MHPreferenceManager.getInstance().setFlahsMode(mFlashModeList.get(mCurrentFlashModeIndex));
				resetFlashMode();
			}
			else if (v == mFrontCameraOption) {
				// Any capture in progress is abandoned, because the device is about to be released
				// and reopened.
				mTakingPicture = false;
				mTakePicture.setClickable(true);
				mLoadGallery.setClickable(true);
				mFocusImage.setVisibility(View.GONE);
				mFocusImage.clearAnimation();

				// The flash button is made invisible on the other camera and shown again on camera
				// 0 if any flash modes exist.
				if (mCurrentCameraId == 0) {
					mCurrentCameraId = 1;
					if (mFlashOption.getVisibility() == View.VISIBLE) {
						mFlashOption.setVisibility(View.INVISIBLE);
					}
				}
				else {
					mCurrentCameraId = 0;
					if (mFlashModeList.size() > 0) {
						mFlashOption.setVisibility(View.VISIBLE);
						rotateIcon();
					}
				}

				// A full release and reopen with the new mCurrentCameraId, in the same order as
				// pause followed by resume.
				stopCameraPreview();
				releaseCameraDevice();
				createCameraDevice();
				startCameraPreview();
			}
			else if (v == mAspectRatioOption) {
				// Toggles between square and the ratio that matches the current bucket: 4:3 for
				// buckets 0 and 2, 3:4 for 1 and 3. Square darkens the blinds.
				if (mRotationIndex != 1 && mRotationIndex != 3) {
					if(mAspectRatio == 1) {
						mAspectRatio = 3;

						mAspectRatioOption.setImageResource(R.drawable.btn_drawable_camera_ratio_43);
						mTopBlind.setBackgroundResource(android.R.color.transparent);
						mBottomBlind.setBackgroundResource(android.R.color.transparent);
					}
					else {
						mAspectRatio = 1;
						mAspectRatioOption.setImageResource(R.drawable.btn_drawable_camera_ratio_11);
						mTopBlind.setBackgroundResource(R.color.alpha_black);
						mBottomBlind.setBackgroundResource(R.color.alpha_black);
					}

				} else {
					if(mAspectRatio == 1) {
						mAspectRatio = 2;
						mAspectRatioOption.setImageResource(R.drawable.btn_drawable_camera_ratio_34);
						mTopBlind.setBackgroundResource(android.R.color.transparent);
						mBottomBlind.setBackgroundResource(android.R.color.transparent);
					}
					else {
						mAspectRatio = 1;
						mAspectRatioOption.setImageResource(R.drawable.btn_drawable_camera_ratio_11);
						mTopBlind.setBackgroundResource(R.color.alpha_black);
						mBottomBlind.setBackgroundResource(R.color.alpha_black);
					}
				}

				// The overlay width is recomputed from its height: equal for square, otherwise
				// height × 4/3, so a height of 720 gives 960.
				if(mAspectRatio == 1) {
					mTouchToTakePictureLayout.getLayoutParams().width = mTouchToTakePictureLayout.getLayoutParams().height;
					mGridLayoutImage.getLayoutParams().width = mGridLayoutImage.getLayoutParams().height;
				} else {
					mTouchToTakePictureLayout.getLayoutParams().width = (int)(mTouchToTakePictureLayout.getLayoutParams().height * 1.3333334f);
					mGridLayoutImage.getLayoutParams().width = (int)(mGridLayoutImage.getLayoutParams().height * 1.3333334f);
				}

				mTouchToTakePictureLayout.requestLayout();
				mGridLayoutImage.requestLayout();
			}
			else if (v == mGridLayoutOption) {
				if (mGridLayoutImage.getVisibility() == View.VISIBLE) {
					mGridLayoutOption.setImageResource(R.drawable.camera_btn_grid);
					mGridLayoutImage.setVisibility(View.GONE);
				} else {
					mGridLayoutOption.setImageResource(R.drawable.camera_btn_grid_selected);
					mGridLayoutImage.setVisibility(View.VISIBLE);
				}
				// Stores the grid state after the toggle so initActivity can restore it next time.
				MHPreferenceManager.getInstance().setGrid(mGridLayoutImage.getVisibility() == View.VISIBLE);
			}
			else if (v == mTouchToTakePictureOption) {
				// Touch-to-capture attaches or removes the surface click listener together with
				// its overlay.
				if (mTouchToTakePictureLayout.getVisibility() == View.VISIBLE) {
					mTouchToTakePictureOption.setImageResource(R.drawable.camera_btn_touch);
					mSurfaceView.setOnClickListener(null);
					mTouchToTakePictureLayout.setVisibility(View.INVISIBLE);
				} else {
					mTouchToTakePictureOption.setImageResource(R.drawable.camera_btn_touch_selected);
					mSurfaceView.setOnClickListener(mSurfaceViewClick);
					mTouchToTakePictureLayout.setVisibility(View.VISIBLE);
				}
			}
		}
	};

	private View.OnClickListener mSurfaceViewClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The surface tap captures without disabling buttons or showing the focus blink,
			// unlike the shutter button.
			if (!mTakingPicture) {
				mTakingPicture = true;
				mCameraManager.takePicture();
			}
		}
	};

	private View.OnClickListener mAlbumClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (v.getId() == R.id.LoadPictureBtn) {
				Intent intent = new Intent(CameraActivity.this, ImageGalleryActivity.class);
				startActivity(intent);
			}
		}
	};

	/**
	 * Opens mCurrentCameraId and then sets the flip flag and zoom bar for that camera.
	 */
	private void createCameraDevice() {
		boolean createResult = mCameraManager.createDevice(mCurrentCameraId);

		if (!createResult) {
			ToastManager.show(getApplicationContext(), R.string.create_camera_fail, Toast.LENGTH_SHORT);
			finish();
		} else {
			if (mCurrentCameraId == 0) {
				mFlipImage = false;
			} else {
				// Flip is only ever set for the non-zero camera and only when CameraUtil reports a
				// flipped front camera.
				if (CameraUtil.isFlipFrontCamera()) {
					mFlipImage = true;
				} else {
					mFlipImage = false;
				}
			}
			
			// The zoom bar is shown for camera 0 only; progress is reset to 0 and the maximum set
			// to the device's zoom range, and each progress change goes straight to setZoom.
			if (mCameraManager.isZoomSupported() && mCurrentCameraId == 0) {
				mZoomSeekBar.setVisibility(View.VISIBLE);
				mZoomSeekBar.setProgress(0);
				mZoomSeekBar.setMax(mCameraManager.getMaxZoom());
				mZoomSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					
					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
						
					}
					
					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
						
					}
					
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						mCameraManager.setZoom(progress);
					}
				});
			} else {
				mZoomSeekBar.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * When flash is available, the stored flash mode is reapplied one second after the preview
	 * starts.
	 */
	private void startCameraPreview() {
		mCameraManager.startPreview();

		if (mFlashOption.getVisibility() == View.VISIBLE) {
			mFlashOption.postDelayed(new Runnable() {
				@Override
				public void run() {
					resetFlashMode();
				}
			}, 1000);
		}
	}

	private void stopCameraPreview() {
		if (mCameraManager != null) {
			mCameraManager.stopPreview();
		}
	}

	private void releaseCameraDevice() {
		if (mCameraManager != null) {
			mCameraManager.releaseDevice();
		}
	}

	/**
	 * Requires mFlashModeList to be non-empty and mCurrentFlashModeIndex to be within it.
	 */
	private void resetFlashModeButton() {
		// The off, on and auto modes select their images. Any other value leaves the image
		// unchanged.
		if (mFlashModeList.get(mCurrentFlashModeIndex) == CameraManager.CAMERA_FLASH_MODE_OFF) {
			mFlashOption.setImageResource(R.drawable.btn_drawable_camera_flash_off);
		} else if (mFlashModeList.get(mCurrentFlashModeIndex) == CameraManager.CAMERA_FLASH_MODE_ON) {
			mFlashOption.setImageResource(R.drawable.btn_drawable_camera_flash_on);
		} else if (mFlashModeList.get(mCurrentFlashModeIndex) == CameraManager.CAMERA_FLASH_MODE_AUTO) {
			mFlashOption.setImageResource(R.drawable.btn_drawable_camera_flash_auto);
		}
	}

	/**
	 * Updates the button image first and then pushes the same mode to the camera.
	 */
	private void resetFlashMode() {
		resetFlashModeButton();
		mCameraManager.setFlashMode(mFlashModeList.get(mCurrentFlashModeIndex));
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
		// The holder is handed to the manager before the preview starts, because the preview needs
		// a surface to draw into.
		mCameraManager.setSurfaceHolder(holder);
		startCameraPreview();
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// Mirrors onPause and clears the holder so that nothing draws into a destroyed surface.
		stopCameraPreview();
		releaseCameraDevice();
		mCameraManager.setSurfaceHolder(null);
	}

	/**
	 * Worker that turns the captured JPEG bytes into the final file. It reads the activity's
	 * rotation, aspect and flip state, and posts UI work back through handlers.
	 */
	private class TakePictureRunnable extends PoolWorkerRunnable {
		private byte[] data;
		final Camera camera;

		public TakePictureRunnable(byte[] data, final Camera camera) {
			super(null);
			this.data = data;
			this.camera = camera;
		}

		@Override
		public void run() {
			boolean fileSaveState = false;
			Intent resultIntent = new Intent();
			try {
				int rotation = 0;
				byte[] data = this.data;
				// The camera's sensor rotation is adjusted by the bucket, with the ±90 sign
				// swapped for flipped images. Example: sensor 90 in bucket 3 without flip gives 0,
				// and in bucket 1 gives 180.
				if (mRotationIndex == 0) {
					rotation = mCameraManager.getCameraRotation();
				}
				else if (mRotationIndex == 1) {
					if (!mFlipImage) {
						rotation = mCameraManager.getCameraRotation() + 90;
					}
					else {
						rotation = mCameraManager.getCameraRotation() - 90;
					}
				}
				else if (mRotationIndex == 2) {
					rotation = mCameraManager.getCameraRotation() + 180;
				}
				else {
					if (!mFlipImage) {
						rotation = mCameraManager.getCameraRotation() - 90;
					}
					else {
						rotation = mCameraManager.getCameraRotation() + 90;
					}
				}
				// Normalises the result into 0–359: 450 becomes 90, and -90 becomes 270.
				rotation = rotation % 360;
				if (rotation < 0) {
					rotation += 360;
				}

				// Clears the previous temp file before a new picture is saved.
				FileManager.getInstance().deleteTempFile();

				String originalFileName = null;

				{
					// Front-camera bytes are decoded and re-encoded as JPEG at quality 100 before
					// saving.
					if (mCameraManager.isFrontCamera()) {
						Bitmap bmPicture = BitmapFactory.decodeByteArray(data, 0, data.length);
						ByteArrayOutputStream baos = new ByteArrayOutputStream();
						try {
							bmPicture.compress(CompressFormat.JPEG, 100, baos);
							data = baos.toByteArray();
						} finally {
							baos.close();
						}
					}
					// Saves with the computed rotation and the camera's picture size;
					// mSaveOriginalPicture comes from the SAVE_ORIGINAL_IMAGE preference.
					originalFileName = FileManager.getInstance().saveCameraTakenPicture(data, mSaveOriginalPicture, rotation, camera.getParameters().getPictureSize());
				}

				System.gc();

				// The pick flow returns the saved file's URI and finishes here, skipping resizing
				// and filters.
				if (mImagePick) {
					Intent intent = new Intent();

					intent.setData(Uri.parse(originalFileName));

					setResult(Activity.RESULT_OK, intent);
					finish();
				} else {
					BitmapFactory.Options opts = new BitmapFactory.Options();
					opts.inJustDecodeBounds = true;
					BitmapFactory.decodeFile(originalFileName, opts);
					// Decodes only the bounds. For the front camera the target is the saved file's
					// longer side (640x480 gives 640); otherwise the resolution preference is
					// used.
					int resultImageResolution = mImageResolution;
					if (mCameraManager.isFrontCamera()) {
						resultImageResolution = opts.outHeight < opts.outWidth ? opts.outWidth : opts.outHeight;
					}

					int desiredHeight = 0;
					int desiredWidth = 0;

					// Square targets 3/4 of the resolution on both sides, and other ratios keep
					// the saved image's orientation. With 1600, square is 1200x1200, landscape
					// bounds give 1600x1200 and portrait 1200x1600.
					if (mAspectRatio == 1) {
						desiredWidth = (int)(resultImageResolution * 0.75f);
						desiredHeight = (int)(resultImageResolution * 0.75f);
					} else {
						desiredWidth = (int)(opts.outHeight < opts.outWidth? resultImageResolution : resultImageResolution * 0.75);
						desiredHeight = (int)(opts.outHeight > opts.outWidth? resultImageResolution : resultImageResolution * 0.75);
					}

					String imageFileNameInTempDirectory = null;
					// If the saved file already has the target size and needs no rotation, it is
					// used as is and only decoded for FilterManager.
					if (opts.outWidth == desiredWidth && opts.outHeight == desiredHeight
					&& rotation == 0) {
						imageFileNameInTempDirectory = originalFileName;
						Bitmap takenBitmap = BitmapFactory.decodeFile(originalFileName);
						FilterManager.getInstance().setImages(imageFileNameInTempDirectory, takenBitmap);
						takenBitmap.recycle();
					}
					else {
						SmartLog.e(TAG, "Image size missmatch");
						// Otherwise the file is decoded down to the target resolution, using
						// ARGB_4444 before Gingerbread and ARGB_8888 after.
						Bitmap originalBitmap = FileUtils.decodingImage(originalFileName, resultImageResolution, 0, Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD ? Bitmap.Config.ARGB_4444 : Bitmap.Config.ARGB_8888);
						int originalBitmapWidth = originalBitmap.getWidth();
						int originalBitmapHeight = originalBitmap.getHeight();

						Bitmap resultBitmap = null;
						// The square path takes a centred square crop. A 1600x1200 source uses
						// columns 200 to 1400, which is then drawn rotated about the centre of the
						// square target.
						if (mAspectRatio == 1) {
							Rect loadedImageRegion = new Rect();

							//portrait or square
							if (originalBitmapWidth <= originalBitmapHeight) {
								loadedImageRegion.top = (originalBitmapHeight - originalBitmapWidth) >> 1;
								loadedImageRegion.bottom = loadedImageRegion.top + originalBitmapWidth;
								loadedImageRegion.left = 0;
								loadedImageRegion.right = originalBitmapWidth;
							}
							else {
								loadedImageRegion.top = 0;
								loadedImageRegion.bottom = originalBitmapHeight;
								loadedImageRegion.left = (originalBitmapWidth - originalBitmapHeight) >> 1;
								loadedImageRegion.right = loadedImageRegion.left + originalBitmapHeight;
							}

							Bitmap resultBitmapSrc = Bitmap.createBitmap(desiredWidth, desiredHeight, Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD ? Bitmap.Config.ARGB_4444 : Bitmap.Config.ARGB_8888);
							Canvas c = new Canvas(resultBitmapSrc);
							c.rotate(rotation, desiredWidth / 2, desiredHeight / 2);
							c.drawBitmap(originalBitmap, loadedImageRegion, new Rect(0, 0, desiredWidth, desiredHeight), mPaint);

							originalBitmap.recycle();
							resultBitmap = resultBitmapSrc;
						}
						else {
							Bitmap resultBitmapSrc;
							// For 90 or 270 degrees the canvas swaps the target sides. The
							// unrotated rectangle is centred and then turned to fill it: 1600x1200
							// at 90 uses a 1200x1600 canvas with a destination of (-200, 200,
							// 1400, 1400).
							if (rotation != 0 && rotation != 180) {
								resultBitmapSrc = Bitmap.createBitmap(desiredHeight, desiredWidth, Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD ? Bitmap.Config.ARGB_4444 : Bitmap.Config.ARGB_8888);
							} else {
								resultBitmapSrc = Bitmap.createBitmap(desiredWidth, desiredHeight, Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD ? Bitmap.Config.ARGB_4444 : Bitmap.Config.ARGB_8888);
							}
							Canvas c = new Canvas(resultBitmapSrc);
							c.rotate(rotation, resultBitmapSrc.getWidth() / 2, resultBitmapSrc.getHeight() / 2);
							c.drawBitmap(originalBitmap, null, new Rect((resultBitmapSrc.getWidth() - desiredWidth) / 2, (resultBitmapSrc.getHeight() - desiredHeight) / 2, (resultBitmapSrc.getWidth() + desiredWidth) / 2, (resultBitmapSrc.getHeight() + desiredHeight) / 2), mPaint);

							originalBitmap.recycle();
							resultBitmap = resultBitmapSrc;
						}
						// The processed image replaces the temp file and is passed to
						// FilterManager with its path before the bitmap is recycled.
						FileManager.getInstance().deleteTempFile();
						imageFileNameInTempDirectory = FileManager.getInstance().saveTempFile(resultBitmap, CompressFormat.JPEG);
						FilterManager.getInstance().setImages(imageFileNameInTempDirectory, resultBitmap);

						if (resultBitmap != null && resultBitmap.isRecycled() == false) {
							resultBitmap.recycle();
							resultBitmap = null;
						}

						System.gc();
					}

					// Success is reported only if the resulting file exists. Its URI and the
					// applied rotation go into resultIntent.
					File uploadFile = new File(imageFileNameInTempDirectory);
					if (uploadFile.exists()) {
						fileSaveState = true;
						resultIntent.setData(Uri.parse(imageFileNameInTempDirectory));
						resultIntent.putExtra("EXTRA_ORIGINAL_PICTURE_ROTATION", rotation);
					}
				}
			}
			catch (Throwable t) {
				fileSaveState = false;
				SmartLog.e(TAG, "ToastMassage : " + getString(R.string.camera_do_not_take_picture), t);
				// Any throwable is logged, and a toast, a cancelled result and finish are posted
				// to the UI thread.
				CameraActivity.this.mTakePicture.post(new Runnable() {
					@Override
					public void run() {
						rotateToastShow(R.string.camera_do_not_take_picture, Toast.LENGTH_LONG);
						setResult(Activity.RESULT_CANCELED);
						finish();
					}
				});
			}
			finally {
				// Outside the pick flow, the UI thread hides the dialog and clears the capture
				// flag. It then opens the filter screen on success, or shows a toast and restarts
				// the preview on failure.
				if (!mImagePick) {
					final boolean finalState = fileSaveState;
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							mCameraProgressDialogFullScreen.hide();
							mTakingPicture = false;
							if (finalState) {
								SmartLog.i(TAG, "FileSave ok");
								SmartLog.d(TAG, "start filter thumbnail");

								Intent intent = new Intent(CameraActivity.this, FilterThumbnailActivity.class);
								startActivity(intent);
							} else {
								SmartLog.i(TAG, "FileSave no");
								rotateToastShow(R.string.camera_do_not_take_picture, Toast.LENGTH_SHORT);
								startCameraPreview();
							}
						}
					});
				}
				System.gc();
			}
		}
	}

	/**
	 * The toast is rotated for buckets 1 and 3 so it reads upright for the way the device is held.
	 */
	private void rotateToastShow(int resId, int duration) {
		if (mRotationIndex == 1 || mRotationIndex == 3) {
			ToastManager.rotateShow(getApplicationContext(), resId, duration);
		}
		else {
			ToastManager.show(getApplicationContext(), resId, duration);
		}
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// While a capture is in progress, every key event is consumed so no key can interrupt
		// saving.
		if (mTakingPicture) {
			return true;
		}
		return super.dispatchKeyEvent(event);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = false;

		switch (keyCode) {
		case KeyEvent.KEYCODE_CAMERA:
			if (!mTakingPicture) {
				mTakingPicture = true;
				mCameraManager.takePicture();
			}
			handled = true;
			break;
		case KeyEvent.KEYCODE_VOLUME_UP:
			// The volume keys step zoom by one through the seek bar, only when zoom is available
			// on camera 0. They are consumed either way, so they never change the volume here.
			if (mCameraManager.isZoomSupported() && mCurrentCameraId == 0) {
				mZoomSeekBar.setProgressAndThumb(mZoomSeekBar.getProgress() + 1);
			}
			handled = true;
			break;
		case KeyEvent.KEYCODE_VOLUME_DOWN:
			if (mCameraManager.isZoomSupported() && mCurrentCameraId == 0) {
				mZoomSeekBar.setProgressAndThumb(mZoomSeekBar.getProgress() - 1);
			}
			handled = true;
			break;
		}

		// The result is also true when the superclass handles the key.
		handled |= super.onKeyDown(keyCode, event);
		return handled;
	}
}
