/*
 * Lets the user apply a circular or linear tilt-shift blur to the current preview image, then save
 * or discard the result. When the window gains focus, a blurred copy of the source is built. The
 * selected shape is then re-applied, and adjustTiltShift blends source and blur into
 * mTiltShiftBitmap for display. Shape changes, seek bar releases and direction toggles all lead
 * back to adjustTiltShift. On confirm, every shape parameter goes to SharedPreferences and the
 * result goes to FilterManager before the activity finishes with RESULT_OK.
 */
package com.obrara.mhm.activities;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.ToggleButton;

import com.obrara.imageframework.gpuimage.ArtFilterManager;
import com.obrara.imageframework.gpuimage.ArtFilterUtils;
import com.obrara.mhm.R;
import com.obrara.mhm.filter.FilterManager;
import com.obrara.mhm.preference.MHPreferenceManager;
import com.obrara.mhm.tiltshift.CircleTilt;
import com.obrara.mhm.tiltshift.LineTilt;
import com.obrara.mhm.tiltshift.TiltShiftManager;
import com.obrara.mhm.utilities.CacheUtils;
import com.obrara.mhm.utilities.FilteredThumbnailCache;
import com.obrara.mhm.view.ImageRatioLayout;
import com.obrara.mhm.view.SpinnerHeaderView;
import com.obrara.mhm.view.TiltShiftView;

public class TiltShiftActivity extends BaseActivity {
	private static final String TAG = TiltShiftActivity.class.getSimpleName();

	/**
	 * One-shot flags: when set, the first tap on the circle or rectangle tab shows that shape's
	 * help overlay, and the tap clears the flag so the overlay appears only once.
	 */
	private boolean mCircleFirstExecute;
	private boolean mRectangleFirstExecute;

	/**
	 * Unmodified preview image from FilterManager; it is the base for blending and is shown as-is
	 * when tilt-shift is turned off.
	 */
	private Bitmap mSourceBitmap;
	/**
	 * Fully blurred copy of mSourceBitmap that adjustTiltShift mixes with the sharp source.
	 */
	private Bitmap mBlurBitmap;
	/**
	 * Latest blended result; adjustTiltShift recycles the previous one before making a new one.
	 */
	private Bitmap mTiltShiftBitmap;

	private TiltShiftView mShiftView;
	private View mViewCircle, mViewRectangle, mViewTiltShiftX;
	private ImageView mResultImageView;
	private SeekBar mSaturationSeekBar;

	private ToggleButton mDirectionButton;

	private ViewGroup mHelpLayout;
	private ViewGroup mRectangleHelpLayout;
	private View mTiltShiftHelp;

	private SpinnerHeaderView mHeaderView;

	/**
	 * Dismisses whichever help overlay was tapped, hides the shared tilt-shift hint, and detaches
	 * itself so a later tap on that layout does nothing.
	 */
	private View.OnClickListener mButtonListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			mTiltShiftHelp.setVisibility(View.GONE);
			if (v == mHelpLayout) {
				mHelpLayout.setVisibility(ViewGroup.GONE);
				mHelpLayout.setOnClickListener(null);
			} else if (v == mRectangleHelpLayout) {
				mRectangleHelpLayout.setVisibility(ViewGroup.GONE);
				mRectangleHelpLayout.setOnClickListener(null);
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tiltshift_layout);
		// initImage must run first because initActivity hands mSourceBitmap to the image layout
		// and the result view.
		initImage();
		initActivity();

		// Guides show when the user asked for them or on the first launch of this screen. The
		// overlay for the current shape shows now, and the other shape's flag is set so its
		// overlay appears when that tab is first picked.
		if (MHPreferenceManager.getInstance().isShowGuides() || MHPreferenceManager.getInstance().isFirstExcution(TAG)) {
			if (mShiftView.getTiltType() == TiltShiftView.TILT_CIRCLE) {
				mRectangleFirstExecute = true;
				mHelpLayout.setVisibility(View.VISIBLE);
				mHelpLayout.setOnClickListener(mButtonListener);
				mTiltShiftHelp.setVisibility(View.VISIBLE);
			} else if (mShiftView.getTiltType() == TiltShiftView.TILT_LINE) {
				mCircleFirstExecute = true;
				mRectangleHelpLayout.setVisibility(View.VISIBLE);
				mRectangleHelpLayout.setOnClickListener(mButtonListener);
				mTiltShiftHelp.setVisibility(View.VISIBLE);
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The view is detached from the bitmap before recycling, so it never draws a recycled
		// bitmap.
		mResultImageView.setImageBitmap(null);
		if (null != mBlurBitmap && !mBlurBitmap.isRecycled()) {
			mBlurBitmap.recycle();
			mBlurBitmap = null;
		}
		// The result is kept if FilterManager's preview bitmap is this same object, because it is
		// still referenced there.
		if (null != mTiltShiftBitmap && !mTiltShiftBitmap.isRecycled() && FilterManager.getInstance().getPreviewBitmap() != mTiltShiftBitmap) {
			mTiltShiftBitmap.recycle();
			mTiltShiftBitmap = null;
		}
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// Calling run() directly executes the task synchronously on the UI thread, so the blur is
		// rebuilt each time focus returns.
		if (hasFocus) {
			new TiltShiftTask().run();

		}
	}

	public void initImage() {
		mSourceBitmap = FilterManager.getInstance().getPreviewKeepBitmap();
	}

	private void initActivity() {
		mHelpLayout = (ViewGroup) findViewById(R.id.HelpLayout);
		mRectangleHelpLayout = (ViewGroup) findViewById(R.id.HelpLayout_rectangle);
		mTiltShiftHelp = findViewById(R.id.HelpLayoutTiltShift);
		mHeaderView = (SpinnerHeaderView) findViewById(R.id.TitleLayout);

		mHeaderView.setButtonClickable(false, true, true);
		mHeaderView.setOnClickHeaderListener(mHeaderListener);

		mShiftView = (TiltShiftView) findViewById(R.id.CircleLineView);
		mViewCircle = findViewById(R.id.TiltShiftCircle);
		mViewRectangle = findViewById(R.id.TiltShiftRectangle);
		mViewTiltShiftX = findViewById(R.id.TiltShiftX);
		mViewCircle.setTag(0);
		mViewRectangle.setTag(0);

		// -1 marks "nothing saved". Only a previously saved type restores circle and line geometry
		// and directions. Otherwise the view keeps its own defaults.
		int tiltType = TiltShiftManager.loadPreferenceTiltShiftType(this, -1);
		if (tiltType != -1) {
			TiltShiftManager.CircleTiltInfo circleInfo = TiltShiftManager.loadPreferenceCircleTiltParam(this);
			TiltShiftManager.LineTiltInfo lineInfo = TiltShiftManager.loadPreferenceLineTiltParam(this);
			mShiftView.setInitValue(circleInfo, lineInfo);
			// Reads the type again, this time with the view's current type as fallback, after
			// setInitValue has set up the shapes.
			mShiftView.setTiltType(TiltShiftManager.loadPreferenceTiltShiftType(this, mShiftView.getTiltType()));
			mShiftView.mCircleTilt.mDirection = circleInfo.direction;
			mShiftView.mLineTilt.mDirection = lineInfo.direction;
		}

		mViewCircle.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (mCircleFirstExecute) {
					mCircleFirstExecute = false;
					mHelpLayout.setVisibility(View.VISIBLE);
					mHelpLayout.setOnClickListener(mButtonListener);
					mTiltShiftHelp.setVisibility(View.VISIBLE);
				}

				mShiftView.setTiltType(TiltShiftView.TILT_CIRCLE);
				// setProgress triggers onProgressChanged, which pushes the stored spacing into the
				// view before the image is recomputed.
				mSaturationSeekBar.setProgress(mShiftView.getTiltShape().mProgress);
				mSaturationSeekBar.setVisibility(View.VISIBLE);
				// Direction 1 maps to checked. If this changes the toggle state, its listener also
				// runs adjustTiltShift.
				mDirectionButton.setChecked(mShiftView.getTiltShape().mDirection == 1);
				mDirectionButton.setVisibility(View.VISIBLE);

				mViewCircle.setSelected(true);
				mViewRectangle.setSelected(false);
				mViewTiltShiftX.setSelected(false);
				adjustTiltShift();
			}
		});

		mViewRectangle.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (mRectangleFirstExecute) {
					mRectangleFirstExecute = false;
					mRectangleHelpLayout.setVisibility(View.VISIBLE);
					mRectangleHelpLayout.setOnClickListener(mButtonListener);
					mTiltShiftHelp.setVisibility(View.VISIBLE);
				}

				mShiftView.setTiltType(TiltShiftView.TILT_LINE);
				mSaturationSeekBar.setProgress(mShiftView.getTiltShape().mProgress);
				mSaturationSeekBar.setVisibility(View.VISIBLE);
				mDirectionButton.setChecked(mShiftView.getTiltShape().mDirection == 1);
				mDirectionButton.setVisibility(View.VISIBLE);

				mViewCircle.setSelected(false);
				mViewRectangle.setSelected(true);
				mViewTiltShiftX.setSelected(false);
				adjustTiltShift();
			}
		});

		mViewTiltShiftX.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// No blend is computed here; the sharp source is shown directly and the controls
				// are hidden but keep their layout space.
				mShiftView.setTiltType(TiltShiftView.TILT_NONE);
				mSaturationSeekBar.setVisibility(View.INVISIBLE);
				mDirectionButton.setVisibility(View.INVISIBLE);

				mViewCircle.setSelected(false);
				mViewRectangle.setSelected(false);
				mViewTiltShiftX.setSelected(true);
				mResultImageView.setImageBitmap(mSourceBitmap);
			}
		});

		ImageRatioLayout imageRatioLayout = (ImageRatioLayout) findViewById(R.id.tilt_shift_image_layout);
		imageRatioLayout.setOriginalImage(mSourceBitmap);

		mResultImageView = (ImageView) findViewById(R.id.ResultImageView);
		mResultImageView.setImageBitmap(mSourceBitmap);

		mSaturationSeekBar = (SeekBar) findViewById(R.id.SaturationSeekBar);

		mSaturationSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				// Dragging only updates the on-screen spacing through onProgressChanged. The
				// costly blend runs once, when the finger lifts, and the progress is stored on the
				// active shape.
				mShiftView.getTiltShape().mProgress = seekBar.getProgress();
				adjustTiltShift();
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {

			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				mShiftView.setSpace(progress);
			}
		});

		// TiltShift 뷰의 Line, Circle 변화시.
		mShiftView.setOnInvalidateListener(new TiltShiftView.InvalidateListener() {

			@Override
			public void onInvalidate() {
				adjustTiltShift();
			}
		});

		mDirectionButton = (ToggleButton) findViewById(R.id.DirectionButton);
		mDirectionButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Direction is stored as 1 for checked and 0 otherwise, matching how the tab
				// listeners read it back.
				mShiftView.getTiltShape().mDirection = isChecked ? 1 : 0;
				adjustTiltShift();
			}
		});
	}

	/**
	 * Extends Thread, but it is started with run(), so its work shares the caller's thread and
	 * finishes before onWindowFocusChanged returns.
	 */
	private class TiltShiftTask extends Thread {
		ArtFilterManager artFilterManager = ArtFilterManager.getInstance();

		public TiltShiftTask() {
			// GL is set up with a 1x1 surface in the constructor and torn down at the end of
			// run(), so the blur pass and any adjustTiltShift triggered by performClick must
			// happen between these two calls.
			artFilterManager.initGL(1, 1);
		}

		@Override
		public void run() {
			// A mutable ARGB_8888 copy is handed to the filter, so mSourceBitmap itself is not
			// passed in. The result replaces mBlurBitmap.
			mBlurBitmap = ArtFilterUtils.processArtFilter(TiltShiftActivity.this, mSourceBitmap.copy(Bitmap.Config.ARGB_8888, true), "Gaussian blur", new float[] { 8.0f });

			// Simulating a tab click restores the current shape's controls and runs
			// adjustTiltShift while GL is still set up. TILT_NONE falls through to the X tab.
			if (mShiftView.getTiltType() == TiltShiftView.TILT_CIRCLE) {
				mViewCircle.performClick();

			} else if (mShiftView.getTiltType() == TiltShiftView.TILT_LINE) {
				mViewRectangle.performClick();
			} else {
				mViewTiltShiftX.performClick();
			}

			artFilterManager.deinitGL();
		}
	}

	/**
	 * Builds the parameters of the active shape in view coordinates and lets fixPosition adapt
	 * them using the bitmap and view sizes. TiltShiftManager then blends mSourceBitmap with
	 * mBlurBitmap, so the blur must already exist.
	 */
	private void adjustTiltShift() {

		if (mTiltShiftBitmap != null && !mTiltShiftBitmap.isRecycled()) {
			mTiltShiftBitmap.recycle();
		}

		// The shape object's class decides the branch, not the tilt-type constant.
		if (mShiftView.getTiltShape() instanceof CircleTilt) {
			TiltShiftManager.CircleTiltInfo circleTiltInfo = new TiltShiftManager.CircleTiltInfo();
			circleTiltInfo.center.x = ((CircleTilt) mShiftView.getTiltShape()).mCircleCenter.x;
			circleTiltInfo.center.y = ((CircleTilt) mShiftView.getTiltShape()).mCircleCenter.y;
			circleTiltInfo.innerCircleRadius = ((CircleTilt) mShiftView.getTiltShape()).mInnerCircleRadius;
			circleTiltInfo.outerCircleRadius = ((CircleTilt) mShiftView.getTiltShape()).mOuterCircleRadius;
			circleTiltInfo.direction = mShiftView.getTiltShape().mDirection;
			circleTiltInfo.fixPosition(mSourceBitmap.getWidth(), mSourceBitmap.getHeight(), mShiftView.getWidth(), mShiftView.getHeight(), this);
			mTiltShiftBitmap = TiltShiftManager.adJustTiltShift(mSourceBitmap, mBlurBitmap, circleTiltInfo);

		} else if (mShiftView.getTiltShape() instanceof LineTilt) {
			TiltShiftManager.LineTiltInfo lineTiltInfo = new TiltShiftManager.LineTiltInfo();
			// The line shape is described only by its points and direction, whereas the circle
			// uses a centre and two radii.
			lineTiltInfo.points = ((LineTilt) mShiftView.getTiltShape()).getPoints();
			lineTiltInfo.direction = mShiftView.getTiltShape().mDirection;
			lineTiltInfo.fixPosition(mSourceBitmap.getWidth(), mSourceBitmap.getHeight(), mShiftView.getWidth(), mShiftView.getHeight(), this);
			mTiltShiftBitmap = TiltShiftManager.adJustTiltShift(mSourceBitmap, mBlurBitmap, lineTiltInfo);
		}

		mResultImageView.setImageBitmap(mTiltShiftBitmap);
	}

	/**
	 * Saves circle and line settings, so reopening restores both shapes regardless of which one is
	 * active.
	 */
	private void clickConfirm() {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(TiltShiftActivity.this);
		SharedPreferences.Editor editor = pref.edit();
		editor.putInt("TiltShiftType", mShiftView.getTiltType());
		// Both shapes are saved even when only one is in use, since initActivity reloads both.
		CircleTilt sharedCircleTilt = (CircleTilt) mShiftView.mCircleTilt;
		editor.putFloat("CircleCenterX", sharedCircleTilt.mCircleCenter.x);
		editor.putFloat("CircleCenterY", sharedCircleTilt.mCircleCenter.y);
		editor.putFloat("CircleInnerRadius", sharedCircleTilt.mInnerCircleRadius);
		editor.putFloat("CircleOutterRadius", sharedCircleTilt.mOuterCircleRadius);
		editor.putInt("CircleDirection", sharedCircleTilt.mDirection);
		editor.putInt("CircleSliderCurrentValue", sharedCircleTilt.mProgress);
		editor.putInt("CircleSliderLastValue", sharedCircleTilt.mLastProgress);

		LineTilt sharedLineTilt = (LineTilt) mShiftView.mLineTilt;
		editor.putFloat("LineRotation", sharedLineTilt.mRotation);
		float[] points = sharedLineTilt.getOriginalPoints();
		// Each point is stored under "LineRotation" plus its index, for example "LineRotation0" to
		// "LineRotation3" for four values, next to the plain "LineRotation" angle key.
		for (int i = 0; i < points.length; i++) {
			editor.putFloat("LineRotation" + i, points[i]);
		}
		editor.putFloat("LineCenterX", sharedLineTilt.mCenterPoint.x);
		editor.putFloat("LineCenterY", sharedLineTilt.mCenterPoint.y);
		editor.putInt("LineDirection", sharedLineTilt.mDirection);
		editor.putInt("LineSliderCurrentValue", sharedLineTilt.mProgress);
		editor.putInt("LineSliderLastValue", sharedLineTilt.mLastProgress);

		// View size is saved with the geometry because the coordinates are in view pixels.
		editor.putInt("ShiftViewWidth", mShiftView.getWidth());
		editor.putInt("ShiftViewHeight", mShiftView.getHeight());

		// apply() writes asynchronously and exists from API 9 (Gingerbread); older devices use the
		// blocking commit().
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
			editor.apply();
		} else {
			editor.commit();
		}
		// Passing null tells FilterManager that no tilt-shift image applies when the effect is
		// off.
		if (mShiftView.getTiltType() == TiltShiftView.TILT_NONE) {
			FilterManager.getInstance().setTiltShiftImage(null);
		} else {
			FilterManager.getInstance().setTiltShiftImage(mTiltShiftBitmap);
		}
		// Cached files and filtered thumbnails are cleared so they are rebuilt against the new
		// tilt-shift image. Any exception here is ignored and does not block finishing.
		try {
			CacheUtils.deleteCacheFileAll(getApplicationContext());
			FilteredThumbnailCache.getInstance().clear();
		} catch (Exception exception) {

		}
		setResult(Activity.RESULT_OK);
		finish();
	}

	/**
	 * The back button discards the changes with RESULT_CANCELED, the function button confirms and
	 * saves, and title taps do nothing.
	 */
	SpinnerHeaderView.SpinnerHeaderListener mHeaderListener = new SpinnerHeaderView.SpinnerHeaderListener() {

		@Override
		public void onTitleTextClick(View v) {

		}

		@Override
		public void onPreviousButtonClick(View v) {
			setResult(Activity.RESULT_CANCELED);
			finish();
		}

		@Override
		public void onFunctionButtonClick(View v) {
			clickConfirm();
		}
	};
}
