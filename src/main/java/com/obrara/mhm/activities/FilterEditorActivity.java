/*
 * Runs an Android screen that edits a photo filter and previews it. The user can change
 * per-channel tone curves, brightness, contrast, saturation, vignette, texture, frame and
 * black-and-white mode on the shared preview bitmap from FilterManager. Each committed edit first
 * pushes a clone of the current Filter onto mUndoStack, then changes
 * mFilterInfo.mFilterData.mFilter, then calls createFilter. createFilter asks FilterManager to
 * render, and mFilterListener puts the result into the image view and marks it for recycling at
 * the next swap. The scene constants record which panel and curve channel were active, so undo can
 * restore or reopen that panel, and resetControllState resyncs the controls from the filter.
 * onCreate's order matters: mFilterInfo must exist before the views read it, and the working
 * values are copied last so they reflect any filter passed in.
 */
package com.obrara.mhm.activities;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Toast;

import com.obrara.mhm.Global;
import com.obrara.mhm.R;
import com.obrara.mhm.file.FileManager;
import com.obrara.mhm.filter.CurvesPoint;
import com.obrara.mhm.filter.Filter;
import com.obrara.mhm.filter.FilterData;
import com.obrara.mhm.filter.FilterInfo;
import com.obrara.mhm.filter.FilterManager;
import com.obrara.mhm.filter.TextureInfo;
import com.obrara.mhm.log.SmartLog;
import com.obrara.mhm.preference.MHPreferenceManager;
import com.obrara.mhm.view.CurveGraphView;
import com.obrara.mhm.view.ImageRatioLayout;
import com.obrara.mhm.view.ImageScrollView;
import com.obrara.mhm.view.SpinnerHeaderView;
import com.obrara.mhm.view.ToastManager;

import java.util.ArrayList;

public class FilterEditorActivity extends BaseActivity {
    private static final String TAG = FilterEditorActivity.class.getSimpleName();
    
    private Button mUndoButton;
    private Button mOriButton;
    private Button mBWButton;

    private Button mCurveButton;
    private Button mAdjustButton;
    private Button mVignetteButton;
    private Button mTextureButton;
    private Button mFrameButton;

    /**
     * Tool button whose panel is open; a second tap on it while it is still selected closes all
     * panels through SCENE_NULL.
     */
    private View mCurrentControllButton;

    private ImageScrollView mVignetteMenu;
    private ImageScrollView mTextureMenu;
    private ImageScrollView mFrameMenu;
    
    private SeekBar mVignetteSeekBar;
    private SeekBar mTextureSeekBar;
    private SeekBar mBrightnessSeekBar;
    private SeekBar mContrastSeekBar;
    private SeekBar mSaturationSeekBar;

    private ViewGroup mVignetteSeekBarGroup;
    private ViewGroup mTextureSeekBarGroup;

    private ViewGroup mCurveViewGroup;
    private ViewGroup mVignetteViewGroup;
    private ViewGroup mTextureViewGroup;
    private ViewGroup mAdjustViewGroup;
    private ViewGroup mFrameViewGroup;

    /**
     * Panel shown for mCurrentControllButton; changeControllViewState hides it before showing the
     * next one.
     */
    private ViewGroup mCurrentViewGroup;

    private Button mAllButton;
    private Button mRedButton;
    private Button mGreenButton;
    private Button mBlueButton;
    /**
     * Selected curve channel button; it starts as mAllButton in initActivity and must be non-null,
     * because changeARGBButotnState deselects it unconditionally.
     */
    private View mCurrentARGBButton;

    private SpinnerHeaderView mHeaderView;

    private ImageView mImageFilteringView;

    private ImageRatioLayout mImageRatioLayout;

    private View mProgressBar;

    private CurveGraphView mCurveGraphView;
    
    private ViewGroup mHelpLayout;
    private Button mHelpIcon;

    /**
     * Copy of the filter as it stood when the screen opened; the header's function button compares
     * the edited filter against it to set FILTERED_BITMAP.
     */
    private Filter mFirstFilter;
    private FilterInfo mFilterInfo;

    /**
     * Working values in filter units, not seek bar units: vignette and texture alpha 0 to 255,
     * saturation 0 to 2, contrast 0.5 to 1.5, brightness -100 to 100. Drags and plus/minus buttons
     * update them; the *Change methods then copy them into the filter.
     */
    private int mVignetteValue;
    private int mTextureValue;
    private float mSaturationValue;
    
    private float mContrastValue;
    private int mBrightnessValue;
    
    /**
     * Scene of the panel the user is in; each undo entry stores it, and undoStackPop only restores
     * an entry whose main scene matches the current one.
     */
    private int mCurrentMainScene = SCENE_NULL;
    private int mCurrentSubScene = SCENE_NULL;
    
    /**
     * Set when the launching intent carries PURPOSE 2 and an existing filter, so the preview is
     * rendered right away with that filter.
     */
    private boolean mRecreate = false;

    private ViewGroup mCurveHelpLayput;
    /**
     * True once a render callback has run; only then may recycleImageFilteringView recycle the
     * shown bitmap, and never while the untouched shared preview is displayed.
     */
    private boolean mReleaseBitmap;

    /**
     * Filter snapshots, oldest at index 0; the Ori button restores index 0 and clears the stack.
     */
    private ArrayList<FilterTaskData> mUndoStack = new ArrayList<FilterTaskData>();

    /**
     * Scene ids: 1 to 4 are curve channels, 5 to 8 are the adjust, vignette, texture and frame
     * panels, 9 is the black-and-white toggle, and 0 means no panel.
     */
    private static final int SCENE_NULL = 0;
    private static final int SCENE_CURVE_ALL = 1;
    private static final int SCENE_CURVE_RED = 2;
    private static final int SCENE_CURVE_GREEN = 3;
    private static final int SCENE_CURVE_BLUE = 4;
    private static final int SCENE_MAIN_ADJUST = 5;
    private static final int SCENE_MAIN_VIGNETTE = 6;
    private static final int SCENE_MAIN_TEXTURE = 7;
    private static final int SCENE_MAIN_FRAME = 8;
    private static final int SCENE_SUB_BW = 9;

    private ArrayList<TextureInfo> mTextureInfos;
    private ArrayList<String> mTextureNames;
    private ArrayList<String> mVignetteNames;
    private ArrayList<String> mFrameNames;
    private ViewGroup mCurveTouchLayout;
    /**
     * Set when guides are shown on entry, so the curve help overlay appears on the first tap of
     * the curves button only.
     */
    private boolean mCurveHelp = false;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        // The order matters: initIntentData builds mFilterInfo, initActivity reads it into the
        // views, checkRecreate renders a loaded filter, the menus select the current names, and
        // seekBarValueCheck copies the final filter values into the working fields.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.filter_editor_layout);
        initIntentData();
        initActivity();
        checkRecreate();
        initVignetteMenu();
        initTextureMenu();
        initFrameMenu();
        seekBarValueCheck();

        System.gc();
        
        // The guide overlay is shown when guides are enabled in preferences or on the first run of
        // this screen; mHelpLayout is only found here, so it stays null otherwise.
        if(MHPreferenceManager.getInstance().isShowGuides() || MHPreferenceManager.getInstance().isFirstExcution(TAG)) {
            mCurveHelp = true;
            mHelpLayout = (ViewGroup) findViewById(R.id.HelpLayout1);
            mHelpLayout.setVisibility(View.VISIBLE);
            mHelpLayout.setOnClickListener(mButtonListener);
        }
    }
    
    @Override
    protected void onResume() {
        // The function button is disabled when the save preview is launched; re-enabling it here
        // lets the user save again after coming back.
        if(mImageFilteringView != null) {
            mImageFilteringView.setVisibility(View.VISIBLE);
        }
        
        if(mHeaderView != null) {
            mHeaderView.setFunctionButtonClickable(true);
        }
        
        super.onResume();
    }

    /**
     * Builds a default FilterInfo and, for PURPOSE 2, replaces its filter data with the serialized
     * FilterData from the extras. The extras are read without a null check, so the intent must
     * carry a bundle.
     */
    private void initIntentData() {
        mFilterInfo = initNewFilterInfo();

        Bundle extras = getIntent().getExtras();
        int purpose = extras.getInt("PURPOSE", 0);
        if(purpose == 2) {
            mRecreate = true;
            FilterData filterData = (FilterData) extras.getSerializable("FILTER_DATA");

            // A loaded filter may lack its Filter or any curve list; each missing one is replaced
            // with the default, because later code clones these lists without null checks.
            if(filterData.mFilter == null) {
                filterData.mFilter = new Filter();
            }
            if(filterData.mFilter.mAll == null) {
                filterData.mFilter.mAll = makeDefaultCurvePoint();
            }
            if(filterData.mFilter.mRed == null) {
                filterData.mFilter.mRed = makeDefaultCurvePoint();
            }
            if(filterData.mFilter.mGreen == null) {
                filterData.mFilter.mGreen = makeDefaultCurvePoint();
            }
            if(filterData.mFilter.mBlue == null) {
                filterData.mFilter.mBlue = makeDefaultCurvePoint();
            }

            mFilterInfo.mFilterData = filterData;
        }

        // Copied only after any loaded data is in place, so mFirstFilter holds the filter the user
        // started from, not the bare default.
        mFirstFilter = mFilterInfo.mFilterData.mFilter.copy();
    }

    /**
     * Runs after initActivity, because createFilter shows mProgressBar and the render callback
     * writes into mImageFilteringView.
     */
    private void checkRecreate() {
        if(mRecreate) {
            createFilter();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Recycles the last rendered bitmap (only if mReleaseBitmap is set) and the thumbnail
        // bitmaps each menu took ownership of in the init*Menu methods.
        recycleImageFilteringView();

        recycleScrollView(mVignetteMenu);
        recycleScrollView(mTextureMenu);
        recycleScrollView(mFrameMenu);

        System.gc();
    }

    /**
     * Default filter: identity curves on all four channels, contrast 1.0, brightness 0, vignette,
     * texture and frame set to "none", both alphas 120, black-and-white off. The FilterInfo routes
     * results to mFilterListener and requests a bitmap back.
     */
    public FilterInfo initNewFilterInfo() {

        Filter filter = new Filter();

        filter.mAll = makeDefaultCurvePoint();
        filter.mRed = makeDefaultCurvePoint();
        filter.mGreen = makeDefaultCurvePoint();
        filter.mBlue = makeDefaultCurvePoint();
        filter.mContrast = 1.0f;
        filter.mBrightness = 0;
        filter.mVignetteName = "none";
        filter.mVignetteAlpha = 120;
        filter.mTextureName = "none";
        filter.mTextureAlpha = 120;
        filter.mFrameName = "none";
        filter.mBWMode = false;

        FilterData fd = new FilterData();
        fd.mFilter = filter;

        FilterInfo fi = new FilterInfo();
        fi.mFilterType = 3;
        fi.mFilterData = fd;
        fi.mListener = mFilterListener;
        fi.mCacheable = false;
        fi.mIsGetBitmap = true;
        fi.mSkipCheckFirstId = true;
        return fi;
    }

    public void initActivity() {

        mProgressBar = findViewById(R.id.camera_progress);
        
        mHeaderView = (SpinnerHeaderView) findViewById(R.id.TitleLayout);
        // The preview bitmap is shown as-is at first; mReleaseBitmap stays false so it is never
        // recycled, because FilterManager still holds it.
        mHeaderView.setButtonClickable(false, true, true);
        mHeaderView.setOnClickHeaderListener(mHeaderListener);
        
        mUndoButton = (Button) findViewById(R.id.UndoButton);
        mUndoButton.setOnClickListener(mButtonListener);
        mOriButton = (Button) findViewById(R.id.OriButton);
        mOriButton.setOnClickListener(mButtonListener);
        mBWButton = (Button) findViewById(R.id.BWButton);
        mBWButton.setOnClickListener(mButtonListener);
        // The BW button starts unselected, so changeBWState selects it and sets mBWMode to true
        // again, which brings button and filter into sync for a loaded black-and-white filter.
        if(mFilterInfo.mFilterData.mFilter.mBWMode) {
            changeBWState();
        }

        mImageFilteringView = (ImageView) findViewById(R.id.ImageFilteringView);
        mImageRatioLayout = (ImageRatioLayout) findViewById(R.id.preview_item_layout);
        recycleImageFilteringView();// <- 폐기 된 이미지 제거용

        mImageFilteringView.setImageBitmap(FilterManager.getInstance().getPreviewBitmap());
        mImageRatioLayout.setPadding(R.dimen.filter_editor_imageview_width_margin,R.dimen.filter_editor_imageview_height_margin);
        mImageRatioLayout.setOriginalImage(FilterManager.getInstance().getPreviewBitmap());
        // The preview bitmap belongs to FilterManager, so it must not be recycled when the first
        // render replaces it.
        mReleaseBitmap = false;

        mCurveButton = (Button) findViewById(R.id.CurvesButton);
        mCurveButton.setOnClickListener(mButtonListener);
        mAdjustButton = (Button) findViewById(R.id.AdjustButton);
        mAdjustButton.setOnClickListener(mButtonListener);
        mVignetteButton = (Button) findViewById(R.id.VignetteButton);
        mVignetteButton.setOnClickListener(mButtonListener);
        mTextureButton = (Button) findViewById(R.id.TextureButton);
        mTextureButton.setOnClickListener(mButtonListener);
        mFrameButton = (Button) findViewById(R.id.FrameButton);
        mFrameButton.setOnClickListener(mButtonListener);

        mCurveViewGroup = (ViewGroup) findViewById(R.id.CureLayout);
        mAdjustViewGroup = (ViewGroup) findViewById(R.id.AdjustLayout);
        mVignetteViewGroup = (ViewGroup) findViewById(R.id.VignetteLayout);
        mTextureViewGroup = (ViewGroup) findViewById(R.id.TextureLayout);
        mFrameViewGroup = (ViewGroup) findViewById(R.id.FrameLayout);

        mSaturationSeekBar = (SeekBar) findViewById(R.id.SaturationSeekBar);
        mSaturationSeekBar.setOnSeekBarChangeListener(mSeekBarListener);
        // Saturation 0 to 2 maps to progress 0 to 200; for example 1.0 becomes 100.
        // onProgressChanged divides by 100 to reverse it.
        mSaturationSeekBar.setProgress( Float.valueOf(mFilterInfo.mFilterData.mFilter.mSaturation * 100).intValue() );

        mBrightnessSeekBar = (SeekBar) findViewById(R.id.BrightnessSeekBar);
        mBrightnessSeekBar.setOnSeekBarChangeListener(mSeekBarListener);
        // Brightness -100 to 100 is shifted into progress 0 to 200; for example 0 becomes 100 and
        // -40 becomes 60.
        mBrightnessSeekBar.setProgress(mFilterInfo.mFilterData.mFilter.mBrightness + 100);

        mContrastSeekBar = (SeekBar) findViewById(R.id.ContrastSeekBar);
        mContrastSeekBar.setOnSeekBarChangeListener(mSeekBarListener);
        // Contrast 0.5 to 1.5 maps to progress 0 to 10 as (c - 0.5) * 10; for example 1.0 gives 5
        // and 1.2 gives 2. onProgressChanged reverses it with progress * 0.1 + 0.5.
        mContrastSeekBar.setProgress((int) ((mFilterInfo.mFilterData.mFilter.mContrast - 0.5f) * 10.0f));

        mVignetteSeekBarGroup = (ViewGroup) findViewById(R.id.VignetteSeekBarLayout);
        // The alpha seek bars stay hidden until an entry other than "none" is selected;
        // initVignetteMenu and initTextureMenu set their visibility from the current names.
        mVignetteSeekBarGroup.setVisibility(View.INVISIBLE);

        mTextureSeekBarGroup = (ViewGroup) findViewById(R.id.TextureSeekBarLayout);
        mTextureSeekBarGroup.setVisibility(View.INVISIBLE);

        mVignetteSeekBar = (SeekBar) findViewById(R.id.VignetteSeekBar);
        mVignetteSeekBar.setOnSeekBarChangeListener(mSeekBarListener);
        mVignetteSeekBar.setProgress(mFilterInfo.mFilterData.mFilter.mVignetteAlpha);

        mTextureSeekBar = (SeekBar) findViewById(R.id.TextureSeekBar);
        mTextureSeekBar.setOnSeekBarChangeListener(mSeekBarListener);
        mTextureSeekBar.setProgress(mFilterInfo.mFilterData.mFilter.mTextureAlpha);

        mCurveGraphView = (CurveGraphView) findViewById(R.id.CurveView);
        mCurveGraphView.setListener(mCurveFilterListener);

        mAllButton = (Button) findViewById(R.id.AllButton);
        mAllButton.setOnClickListener(mButtonListener);
        mAllButton.setSelected(true);
        mRedButton = (Button) findViewById(R.id.RedButton);
        mRedButton.setOnClickListener(mButtonListener);
        mGreenButton = (Button) findViewById(R.id.GreenButton);
        mGreenButton.setOnClickListener(mButtonListener);
        mBlueButton = (Button) findViewById(R.id.BlueButton);
        mBlueButton.setOnClickListener(mButtonListener);
        // Must be set before any call to changeARGBButotnState, which dereferences it.
        mCurrentARGBButton = mAllButton;

        mTextureMenu = (ImageScrollView) findViewById(R.id.TextureMenu);
        mTextureMenu.setListener(mTextureMenuListener);

        mFrameMenu = (ImageScrollView) findViewById(R.id.FrameMenu);
        mFrameMenu.setListener(mFrameMenuListener);

        mVignetteMenu = (ImageScrollView) findViewById(R.id.VignetteMenu);
        mVignetteMenu.setListener(mVignetteMenuLisstener);

        mHelpIcon = (Button) findViewById(R.id.HelpIcon);
        mHelpIcon.setOnClickListener(mButtonListener);

        mCurveHelpLayput = (ViewGroup) findViewById(R.id.HelpLayout2);
        mCurveHelpLayput.setOnClickListener(mButtonListener);

        mCurveTouchLayout = (ViewGroup) findViewById(R.id.CurveTouchLayout);

        findViewById(R.id.SaturationPlusBtn).setOnClickListener(mButtonListener);
        findViewById(R.id.SaturationMinusBtn).setOnClickListener(mButtonListener);
        findViewById(R.id.BrightnessPlusBtn).setOnClickListener(mButtonListener);
        findViewById(R.id.BrightnessMinusBtn).setOnClickListener(mButtonListener);
        findViewById(R.id.ContrastPlusBtn).setOnClickListener(mButtonListener);
        findViewById(R.id.ContrastMinusBtn).setOnClickListener(mButtonListener);
        findViewById(R.id.VignettePlusBtn).setOnClickListener(mButtonListener);
        findViewById(R.id.VignetteMinusBtn).setOnClickListener(mButtonListener);
        findViewById(R.id.TexturePlusBtn).setOnClickListener(mButtonListener);
        findViewById(R.id.TextureMinusBtn).setOnClickListener(mButtonListener);
    }
    
    @Override
    public boolean onTouchEvent(final MotionEvent event) {
        boolean dispatch = true;
        
        // Only while the curves panel is open are touches forwarded to the graph. The event is
        // moved from window coordinates into the view's own coordinates; for example, with the
        // graph at (0, 800), a touch at (100, 900) arrives as (100, 100). The call mutates the
        // event in place, and when the panel is closed the event is reported as consumed.
        if(mCurveButton.isSelected()) {
            int[] loc = new int[2];
            mCurveGraphView.getLocationInWindow(loc);
            event.offsetLocation(-loc[0], -loc[1]);
            dispatch = mCurveGraphView.onTouchEvent(event);
        }
        
        return dispatch;
    }

    /**
     * Expects the menu layout built by addSubView: a LinearLayout whose children are
     * RelativeLayouts, each holding an ImageView first; any other structure fails the casts.
     * Entries with no BitmapDrawable or no bitmap, such as the "none" entry, are skipped. The
     * others are recycled, so the menu must not be drawn again afterwards.
     */
    private void recycleScrollView(final ImageScrollView ScrollView) {
        if((ScrollView != null) && (ScrollView.getChildCount() > 0)) {
            LinearLayout rootView = (LinearLayout) ScrollView.getChildAt(0);
            final int len = rootView.getChildCount();
            Bitmap bitmap = null;
            for(int i = (len - 1); i >= 0; i--) {
                ImageView view = (ImageView) ((RelativeLayout) rootView.getChildAt(i)).getChildAt(0);
                BitmapDrawable d = ((BitmapDrawable) view.getDrawable());
                if((d != null) && (d.getBitmap() != null)) {
                    bitmap = ((BitmapDrawable) view.getDrawable()).getBitmap();
                    bitmap.recycle();
                }
            }
        }
    }

    private void recycleImageFilteringView() {
        // Only renders received since the last swap are recycled. The view is detached from the
        // bitmap before recycle so it never draws a recycled bitmap, and the shared preview bitmap
        // or an already recycled one is left alone.
        if(mReleaseBitmap) {
            Drawable d = mImageFilteringView.getDrawable();
            if((d != null) && (d instanceof BitmapDrawable)) {
                mImageFilteringView.setImageBitmap(null);
                if(((BitmapDrawable) d).getBitmap() != null && !((BitmapDrawable) d).getBitmap().isRecycled()
                        && ((BitmapDrawable) d).getBitmap() != FilterManager.getInstance().getPreviewBitmap()) {

                    Bitmap bitmap = ((BitmapDrawable) d).getBitmap();
                    bitmap.recycle();
                }

                SmartLog.i(TAG, "bitmap recycle");
            }
        }
        // Cleared on every call, so the next bitmap set on the view is protected until a new
        // render callback sets the flag again.
        mReleaseBitmap = false;
    }

    /**
     * Returns a fresh identity curve, (0,0) to (255,255), on each call, so the four channels never
     * share one list.
     */
    public ArrayList<CurvesPoint> makeDefaultCurvePoint() {
        ArrayList<CurvesPoint> defaultCp = new ArrayList<CurvesPoint>();
        CurvesPoint Cp = new CurvesPoint();
        Cp.mX = 0;
        Cp.mY = 0;
        defaultCp.add(Cp);

        Cp = new CurvesPoint();
        Cp.mX = 255;
        Cp.mY = 255;
        defaultCp.add(Cp);

        return defaultCp;
    }

    SpinnerHeaderView.SpinnerHeaderListener mHeaderListener = new SpinnerHeaderView.SpinnerHeaderListener() {

        @Override
        public void onTitleTextClick(View v) {
        }

        @Override
        public void onPreviousButtonClick(View v) {
            finish();
        }

        // The button is disabled at once so repeated taps cannot start the save preview twice;
        // onResume enables it again. Open panels are closed and pending renders are cancelled
        // before the current filter data is handed to the next screen.
        @Override
        public void onFunctionButtonClick(View v) {
            if(v != null) {
                v.setClickable(false);
            }
            resetControllState(SCENE_NULL);
            FilterManager.getInstance().cancelApplyFilter(FilterEditorActivity.this);

            Intent intent = new Intent(FilterEditorActivity.this, FilterSavePreviewActivity.class);
            intent.putExtra("FILTER_DATA", mFilterInfo.mFilterData);

            // With no change from the starting filter, the next screen is told no filtered bitmap
            // exists, but only if the shown bitmap is still usable; otherwise the screen finishes.
            // The drawable is assumed to be a BitmapDrawable.
            if(mFilterInfo.mFilterData.mFilter.equals(mFirstFilter)) {
                BitmapDrawable d  = (BitmapDrawable)mImageFilteringView.getDrawable();
                if((d.getBitmap() == null) || d.getBitmap().isRecycled()) {
                    SmartLog.e(TAG,"원본 이미지 손상... 나오면 버그임.. 소스라인 482번");
                    finish();
                    return;
                }
                intent.putExtra("FILTERED_BITMAP", false);
            } else {
                intent.putExtra("FILTERED_BITMAP", true);
            }
            startActivity(intent);
        }
    };

    FilterManager.FilterManagerListener mFilterListener = new FilterManager.FilterManagerListener() {

        @Override
        public void onCompleteFilterProcess(Bitmap image, String filePath, int filterId, Object userInfo) {
            recycleImageFilteringView();// <- 폐기 된 이미지 제거용

            mImageFilteringView.setImageBitmap(image);
            mProgressBar.setVisibility(View.GONE);
            if(mCurveGraphView != null) {
                mCurveGraphView.mOnProcessing = false;
            }

            System.gc();
            mReleaseBitmap = true;
        }

        @Override
        public void onFailureFilterProcess(int filterId, Object userInfo) {
            SmartLog.e(TAG, getResources().getString(R.string.filtering_faild));
            mProgressBar.setVisibility(View.GONE);
            if(mCurveGraphView != null) {
                mCurveGraphView.mOnProcessing = false;
            }

            System.gc();
            mReleaseBitmap = true;
        }
    };

    CurveGraphView.CurveFilterListener mCurveFilterListener = new CurveGraphView.CurveFilterListener() {

        @Override
        public void onCurveOutputValue(ArrayList<CurvesPoint> cps, int channel) {
            if(channel != CurveGraphView.CHANNEL_INVALID_ID) {
                undoStackPush(mFilterInfo.mFilterData.mFilter);

                if(channel == CurveGraphView.CHANNEL_ID_ALL) {
                    mFilterInfo.mFilterData.mFilter.mAll = cps;
                } else if(channel == CurveGraphView.CHANNEL_ID_RED) {
                    mFilterInfo.mFilterData.mFilter.mRed = cps;
                } else if(channel == CurveGraphView.CHANNEL_ID_GREEN) {
                    mFilterInfo.mFilterData.mFilter.mGreen = cps;
                } else if(channel == CurveGraphView.CHANNEL_ID_BLUE) {
                    mFilterInfo.mFilterData.mFilter.mBlue = cps;
                }
                createFilter();
            }
        }
    };

    SeekBar.OnSeekBarChangeListener mSeekBarListener = new SeekBar.OnSeekBarChangeListener() {

        @Override
        public void onStopTrackingTouch(SeekBar v) {
            // Changes are committed only when the finger lifts, so one drag yields one undo entry
            // and one render, not one per step.
            if(v == mBrightnessSeekBar) {
                brightnessChange(false);
            } else if(v == mContrastSeekBar) {
                contrastChange(false);
            } else if(v == mVignetteSeekBar) {
                vignetteChange(false);
            } else if(v == mTextureSeekBar) {
                textureChange(false);
            } else if(v == mSaturationSeekBar) {
                saturationChange(false);
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Only user drags update the working values; resetControllState calls setProgress
            // programmatically, and those calls must not overwrite them. Examples: brightness
            // progress 150 gives 50, contrast 7 gives 1.2, saturation 80 gives 0.8.
            if(fromUser) {
                if(seekBar == mBrightnessSeekBar) {
                    mBrightnessValue = progress - 100;
                } else if(seekBar == mContrastSeekBar) {
                    mContrastValue = progress * 0.1f + 0.5f;
                } else if(seekBar == mVignetteSeekBar) {
                    mVignetteValue = progress;
                } else if(seekBar == mTextureSeekBar) {
                    mTextureValue = progress;
                } else if(seekBar == mSaturationSeekBar) {
                    mSaturationValue = progress/100.0f;
                }
            }
        }
    };

    ImageScrollView.ItemClickListener mFrameMenuListener = new ImageScrollView.ItemClickListener() {

        @Override
        public void onItemClick(View view, String name) {
            // Tapping the frame that is already applied does nothing, so no duplicate undo entry
            // or render is made.
            if(!mFilterInfo.mFilterData.mFilter.mFrameName.equals(name)) {
                undoStackPush(mFilterInfo.mFilterData.mFilter);
                mFilterInfo.mFilterData.mFilter.mFrameName = name;
                createFilter();
            }
        }
    };

    ImageScrollView.ItemClickListener mTextureMenuListener = new ImageScrollView.ItemClickListener() {

        @Override
        public void onItemClick(View view, String name) {
            // Reselecting the current texture is ignored; otherwise the alpha seek bar is shown
            // for any real texture and hidden for "none" before the change is committed.
            if(!mFilterInfo.mFilterData.mFilter.mTextureName.equals(name)) {
            	if(name.equals("none")) {
                    mTextureSeekBarGroup.setVisibility(View.INVISIBLE);
                } else {
                    mTextureSeekBarGroup.setVisibility(View.VISIBLE);
                }
                undoStackPush(mFilterInfo.mFilterData.mFilter);
                mFilterInfo.mFilterData.mFilter.mTextureName = name;
                createFilter();
            }
        }
    };

    ImageScrollView.ItemClickListener mVignetteMenuLisstener = new ImageScrollView.ItemClickListener() {

        @Override
        public void onItemClick(View view, String name) {
            // Same rule as the texture menu: the alpha controls appear only for a real vignette,
            // and reselecting the current one is ignored.
            if(!mFilterInfo.mFilterData.mFilter.mVignetteName.equals(name)) {
                if(name.equals("none")) {
                    mVignetteSeekBarGroup.setVisibility(View.INVISIBLE);
                } else {
                    mVignetteSeekBarGroup.setVisibility(View.VISIBLE);
                }
                undoStackPush(mFilterInfo.mFilterData.mFilter);
                mFilterInfo.mFilterData.mFilter.mVignetteName = name;
                createFilter();
            }
        }
    };

    View.OnClickListener mButtonListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // A second tap on the open tool closes every panel. After SCENE_NULL the button is
            // deselected but still stored, so the next tap on it reopens its panel.
            if((mCurrentControllButton == v) && (v.isSelected() == true)) {
                resetControllState(SCENE_NULL);
            } else {

                if(v == mCurveButton) {
                    
                    // The curve help overlay is shown once, on the first curves tap after guides
                    // were shown in onCreate.
                    if(mCurveHelp) {
                        mCurveHelp = false;
                        
                        mCurveHelpLayput.setVisibility(View.VISIBLE);
                    }
                    
                    mCurrentMainScene = SCENE_CURVE_ALL;
                    changeControllViewState(v, mCurveViewGroup);
                    // The graph's channel is invalid before the first use and after Ori resets it;
                    // in that case the All channel is selected and loaded, otherwise the graph
                    // keeps the channel it had.
                    if(mCurveGraphView.getCurrentChannel() == CurveGraphView.CHANNEL_INVALID_ID) {
                        changeARGBButotnState(mAllButton);
                        mCurveGraphView.setCurveData((ArrayList) mFilterInfo.mFilterData.mFilter.mAll.clone(), CurveGraphView.CHANNEL_ID_ALL);
                    }
                } else if(v == mAdjustButton) {
                    changeControllViewState(v, mAdjustViewGroup);
                } else if(v == mVignetteButton) {
                    changeControllViewState(v, mVignetteViewGroup);
                } else if(v == mTextureButton) {
                    changeControllViewState(v, mTextureViewGroup);
                } else if(v == mFrameButton) {
                    changeControllViewState(v, mFrameViewGroup);
                } else if(v == mAllButton) {
                    changeARGBButotnState(v);
                    // ArrayList.clone is a shallow copy: the graph gets its own list while the
                    // CurvesPoint objects are still shared with the filter.
                    mCurveGraphView.setCurveData((ArrayList) mFilterInfo.mFilterData.mFilter.mAll.clone(), CurveGraphView.CHANNEL_ID_ALL);
                } else if(v == mRedButton) {
                    changeARGBButotnState(v);
                    mCurveGraphView.setCurveData((ArrayList) mFilterInfo.mFilterData.mFilter.mRed.clone(), CurveGraphView.CHANNEL_ID_RED);
                } else if(v == mGreenButton) {
                    changeARGBButotnState(v);
                    mCurveGraphView.setCurveData((ArrayList) mFilterInfo.mFilterData.mFilter.mGreen.clone(), CurveGraphView.CHANNEL_ID_GREEN);
                } else if(v == mBlueButton) {
                    changeARGBButotnState(v);
                    mCurveGraphView.setCurveData((ArrayList) mFilterInfo.mFilterData.mFilter.mBlue.clone(), CurveGraphView.CHANNEL_ID_BLUE);
                } else if(v == mUndoButton) {
                    undoStackPop();
                } else if(v == mOriButton) {// 모든 항목을 처음 상태로 되돌림. 또한 스택을 비움
                    if((mUndoStack != null) && (mUndoStack.size() != 0)) {
                        try {
                            FilterTaskData data = mUndoStack.get(0);
                            mFilterInfo.mFilterData.mFilter = (Filter) data.mFilter.clone();
                            undoStackClear();
                        } catch (Exception e) {
                        }
                    }
                    // Marking the channel invalid makes the next curves tap reload the All channel
                    // from the restored filter.
                    mCurveGraphView.setCurrentChannel(CurveGraphView.CHANNEL_INVALID_ID);
                    resetControllState(SCENE_NULL);
                    createFilter();
                } else if(v == mBWButton) {
                    // The snapshot is taken before the toggle so undo restores the previous
                    // black-and-white state.
                    undoStackPush(mFilterInfo.mFilterData.mFilter);

                    changeBWState();
                    createFilter();
                } else if(v == mHelpLayout) {
                    mHelpLayout.setVisibility(View.GONE);
                    // The overlay is only dismissed once; removing the listener stops further
                    // clicks from reaching this handler.
                    mHelpLayout.setOnClickListener(null);
                } else if(v == mHelpIcon) {
                    mCurveHelpLayput.setVisibility(View.VISIBLE);
                } else if(v == mCurveHelpLayput) {
                    mCurveHelpLayput.setVisibility(View.GONE);
                } else if(v.getId() == R.id.SaturationPlusBtn) {
                    // Steps of 0.2 capped at 2.0; for example 1.9 becomes 2.1 and is clamped to
                    // 2.0. At the limit nothing is committed and no undo entry is added.
                    if(mSaturationValue < 2.0f) {
                        mSaturationValue += 0.2f;
                        if(mSaturationValue > 2.0f) {
                            mSaturationValue = 2.0f;
                        }
                        saturationChange(true);
                    }
                } else if(v.getId() == R.id.SaturationMinusBtn) {
                    if(mSaturationValue > 0.0f) {
                        mSaturationValue -= 0.2f;
                        if(mSaturationValue < 0.0f) {
                            mSaturationValue = 0.0f;
                        }
                        saturationChange(true);
                    }
                } else if(v.getId() == R.id.BrightnessPlusBtn) {
                    // Steps of 20 within -100 to 100; for example 90 becomes 110 and is clamped to
                    // 100.
                    if(mBrightnessValue < 100) {
                        mBrightnessValue += 20;
                        if(mBrightnessValue > 100) {
                            mBrightnessValue = 100;
                        }
                        brightnessChange(true);
                    }
                } else if(v.getId() == R.id.BrightnessMinusBtn) {
                    if(mBrightnessValue > -100) {
                        mBrightnessValue -= 20;
                        if(mBrightnessValue < -100) {
                            mBrightnessValue = -100;
                        }
                        brightnessChange(true);
                    }
                } else if(v.getId() == R.id.ContrastPlusBtn) {
                    // Steps up by 0.1 to at most 1.5, for example 1.45 becomes 1.55 and is clamped
                    // to 1.5.
                    if(mContrastValue < 1.5f) {
                        mContrastValue += 0.1f;
                        if(mContrastValue > 1.5f) {
                            mContrastValue = 1.5f;
                        }
                        contrastChange(true);
                    }
                } else if(v.getId() == R.id.ContrastMinusBtn) {
                    // Steps down by 0.09 to at least 0.5; for example 0.55 becomes 0.46 and is
                    // clamped to 0.5.
                    if(mContrastValue > 0.5f) {
                        mContrastValue -= 0.09f;
                        if(mContrastValue < 0.5f) {
                            mContrastValue = 0.5f;
                        }
                        contrastChange(true);
                    }
                } else if(v.getId() == R.id.VignettePlusBtn) {
                    // Alpha steps of 25 within 0 to 255; for example 240 becomes 265 and is
                    // clamped to 255, and 10 becomes -15 and is clamped to 0.
                    if(mVignetteValue < 255) {
                        mVignetteValue += 25;
                        if(mVignetteValue > 255) {
                            mVignetteValue = 255;
                        }
                        vignetteChange(true);
                    }
                } else if(v.getId() == R.id.VignetteMinusBtn) {
                    if(mVignetteValue > 0) {
                        mVignetteValue -= 25;
                        if(mVignetteValue < 0) {
                            mVignetteValue = 0;
                        }
                        vignetteChange(true);
                    }
                } else if(v.getId() == R.id.TexturePlusBtn) {
                    if(mTextureValue < 255) {
                        mTextureValue += 25;
                        if(mTextureValue > 255) {
                            mTextureValue = 255;
                        }
                        textureChange(true);
                    }
                } else if(v.getId() == R.id.TextureMinusBtn) {
                    if(mTextureValue > 0) {
                        mTextureValue -= 25;
                        if(mTextureValue < 0) {
                            mTextureValue = 0;
                        }
                        textureChange(true);
                    }
                }
            }
        }
    };

    /**
     * Like the other *Change methods, it snapshots the filter, stores the working value and
     * requests a render. For button presses it then resyncs the adjust panel, whose setProgress
     * calls move the seek bars without touching the working values.
     */
    public void brightnessChange(boolean isBtn) {
        undoStackPush(mFilterInfo.mFilterData.mFilter);
        mFilterInfo.mFilterData.mFilter.mBrightness = mBrightnessValue;
        createFilter();
        if(isBtn) {
            resetControllState(SCENE_MAIN_ADJUST);
        }
    }

    public void contrastChange(boolean isBtn) {
        undoStackPush(mFilterInfo.mFilterData.mFilter);
        mFilterInfo.mFilterData.mFilter.mContrast = mContrastValue;
        createFilter();
        if(isBtn) {
            resetControllState(SCENE_MAIN_ADJUST);
        }
    }

    /**
     * Returns without an undo entry or render when the texture name is null or empty; "none" is
     * not empty, so the alpha is still stored and rendered then.
     */
    public void textureChange(final boolean isBtn) {
    	if((mFilterInfo == null) || (mFilterInfo.mFilterData.mFilter.mTextureName == null) || mFilterInfo.mFilterData.mFilter.mTextureName.length() == 0) {
            return;
        }
        undoStackPush(mFilterInfo.mFilterData.mFilter);
        mFilterInfo.mFilterData.mFilter.mTextureAlpha = mTextureValue;
        createFilter();
        if(isBtn) {
            resetControllState(SCENE_MAIN_TEXTURE);
        }
    }

    public void saturationChange(boolean isBtn) {
        undoStackPush(mFilterInfo.mFilterData.mFilter);
        mFilterInfo.mFilterData.mFilter.mSaturation = mSaturationValue;
        createFilter();
        if(isBtn) {
            resetControllState(SCENE_MAIN_ADJUST);
        }
    }

    /**
     * Same guard as textureChange, on the vignette name.
     */
    public void vignetteChange(boolean isBtn) {
        if((mFilterInfo == null) || (mFilterInfo.mFilterData.mFilter.mVignetteName == null)
                || mFilterInfo.mFilterData.mFilter.mVignetteName.length() == 0) {
            return;
        }
        undoStackPush(mFilterInfo.mFilterData.mFilter);
        mFilterInfo.mFilterData.mFilter.mVignetteAlpha = mVignetteValue;
        createFilter();
        if(isBtn) {
            resetControllState(SCENE_MAIN_VIGNETTE);
        }
    }

    /**
     * Copies the filter's current values into the working fields that the buttons and seek bars
     * edit; onCreate calls it last so a loaded filter is reflected.
     */
    public void seekBarValueCheck() {
        mVignetteValue = mFilterInfo.mFilterData.mFilter.mVignetteAlpha;
        mContrastValue = mFilterInfo.mFilterData.mFilter.mContrast;
        mBrightnessValue = mFilterInfo.mFilterData.mFilter.mBrightness;
        mTextureValue = mFilterInfo.mFilterData.mFilter.mTextureAlpha;
        mSaturationValue = mFilterInfo.mFilterData.mFilter.mSaturation;
    }

    /**
     * Swaps the selected tool button and the visible panel. Scene fields are set here only for the
     * four non-curve buttons; curve scenes come from the caller or from changeARGBButotnState.
     */
    public void changeControllViewState(View nextView, ViewGroup nextViewGroup) {

        if(mCurrentControllButton != null) {
            mCurrentControllButton.setSelected(false);
        }
        if(mCurrentViewGroup != null) {
            mCurrentViewGroup.setVisibility(View.GONE);
        }

        nextView.setSelected(true);
        nextViewGroup.setVisibility(View.VISIBLE);

        mCurrentControllButton = nextView;
        mCurrentViewGroup = nextViewGroup;

        if(nextView == mAdjustButton) {
            mCurrentSubScene = SCENE_MAIN_ADJUST;
            mCurrentMainScene = SCENE_MAIN_ADJUST;
        } else if(nextView == mVignetteButton) {
            mCurrentSubScene = SCENE_MAIN_VIGNETTE;
            mCurrentMainScene = SCENE_MAIN_VIGNETTE;
        } else if(nextView == mTextureButton) {
            mCurrentSubScene = SCENE_MAIN_TEXTURE;
            mCurrentMainScene = SCENE_MAIN_TEXTURE;
        } else if(nextView == mFrameButton) {
            mCurrentSubScene = SCENE_MAIN_FRAME;
            mCurrentMainScene = SCENE_MAIN_FRAME;
        }
    }

    /**
     * Moves the selection to one channel button and records that channel as both main and sub
     * scene, so undo entries taken afterwards reopen this channel.
     */
    public void changeARGBButotnState(View nextView) {
        mCurrentARGBButton.setSelected(false);
        nextView.setSelected(true);
        mCurrentARGBButton = nextView;

        if(nextView == mAllButton) {
            mCurrentSubScene = SCENE_CURVE_ALL;
            mCurrentMainScene = SCENE_CURVE_ALL;
        } else if(nextView == mRedButton) {
            mCurrentSubScene = SCENE_CURVE_RED;
            mCurrentMainScene = SCENE_CURVE_RED;
        } else if(nextView == mGreenButton) {
            mCurrentSubScene = SCENE_CURVE_GREEN;
            mCurrentMainScene = SCENE_CURVE_GREEN;
        } else if(nextView == mBlueButton) {
            mCurrentSubScene = SCENE_CURVE_BLUE;
            mCurrentMainScene = SCENE_CURVE_BLUE;
        }
    }

    /**
     * Toggles the button and the filter's mBWMode together, so they stay equal as long as they
     * started equal; the caller pushes the undo entry and renders.
     */
    public void changeBWState() {
        mCurrentSubScene = SCENE_SUB_BW;

        if(mBWButton.isSelected()) {
            mBWButton.setSelected(false);
            mFilterInfo.mFilterData.mFilter.mBWMode = false;
        } else {
            mBWButton.setSelected(true);
            mFilterInfo.mFilterData.mFilter.mBWMode = true;
        }
    }

    /**
     * Sets the button from the filter after undo or reset, which may change mBWMode without
     * touching the button.
     */
    public void resetBWState() {
        if(mFilterInfo.mFilterData.mFilter.mBWMode) {
            mBWButton.setSelected(true);
        } else {
            mBWButton.setSelected(false);
        }
    }

    /**
     * Builds the texture strip: a "none" entry first, then one thumbnail per texture name, then
     * the current texture selected. With no textures the method returns early and the seek bar
     * group keeps the INVISIBLE state set in initActivity.
     */
    public void initTextureMenu() {
        mTextureInfos = FilterManager.loadTextureList(getApplicationContext());
        mTextureNames = new ArrayList<String>();
        final int len = mTextureInfos.size();
        for(int i = 0; i < len; i++) {
          mTextureNames.add(mTextureInfos.get(i).mName);
        }
        
        if((mTextureNames == null) || (mTextureNames.size() == 0)) return;

        mTextureMenu.addSubView(null, "none");
        
        final int size = mTextureNames.size();
        for(int i = 0; i < size; i++) {
            try
            {
                // Each thumbnail is loaded at THUMBNAIL_SIZE. An immutable ARGB_8888 copy is
                // handed to the menu, which owns it until recycleScrollView, and the loaded bitmap
                // is recycled. A failure on one name is logged and that entry is skipped.
                Bitmap resourceBitmap = FileManager.getInstance().getBitmapResource("texture_" + mTextureNames.get(i) + "_thumb", Global.THUMBNAIL_SIZE, Global.THUMBNAIL_SIZE, false, false);
                mTextureMenu.addSubView(resourceBitmap.copy(Bitmap.Config.ARGB_8888, false), mTextureNames.get(i).toString());
                resourceBitmap.recycle();
            }
            catch (Exception e) 
            {
                SmartLog.e(TAG, e.toString());
            }
        }
        String name = mFilterInfo.mFilterData.mFilter.mTextureName;
        mTextureMenu.setSelectView(name);
        
        if(name.equals("none")) {
            mTextureSeekBarGroup.setVisibility(View.INVISIBLE);
        } else {
            mTextureSeekBarGroup.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Same layout as the texture menu, using resource names that start with "vignetting_"; with an
     * empty list the strip stays empty and nothing is selected.
     */
    public void initVignetteMenu() {
        mVignetteNames = new ArrayList<String>();
        mVignetteNames.addAll(FilterManager.loadVignetteList(getApplicationContext()));

        if((mVignetteNames == null) || (mVignetteNames.size() == 0)) return;
        
        mVignetteMenu.addSubView(null, "none");
        
        final int size = mVignetteNames.size();
        for(int i = 0; i < size; i++) {
            try
            {
                Bitmap resourceBitmap = FileManager.getInstance().getBitmapResource("vignetting_" + mVignetteNames.get(i) + "_thumb", Global.THUMBNAIL_SIZE, Global.THUMBNAIL_SIZE, false, false);
                mVignetteMenu.addSubView(resourceBitmap.copy(Bitmap.Config.ARGB_8888, false), mVignetteNames.get(i).toString());
                resourceBitmap.recycle();
            }
            catch (Exception e) 
            {
                SmartLog.e(TAG, e.toString());
            }
        }
        String name = mFilterInfo.mFilterData.mFilter.mVignetteName;
        mVignetteMenu.setSelectView(name);
        
        if(name.equals("none")) {
            mVignetteSeekBarGroup.setVisibility(View.INVISIBLE);
        } else {
            mVignetteSeekBarGroup.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Same as the other menus, using resource names that start with "frame_"; frames have no alpha
     * seek bar, so only the selection is set.
     */
    public void initFrameMenu() {
        mFrameNames = new ArrayList<String>();
        mFrameNames.addAll(FilterManager.loadFrameList(getApplicationContext()));

        if((mFrameNames == null) || (mFrameNames.size() == 0)) return;
        
        mFrameMenu.addSubView(null, "none");
        
        final int size = mFrameNames.size();
        for(int i = 0; i < size; i++) {
            try
            {
                Bitmap resourceBitmap = FileManager.getInstance().getBitmapResource("frame_" + mFrameNames.get(i) + "_thumb", Global.THUMBNAIL_SIZE, Global.THUMBNAIL_SIZE, false, false);
                mFrameMenu.addSubView(resourceBitmap.copy(Bitmap.Config.ARGB_8888, false), mFrameNames.get(i).toString());
                resourceBitmap.recycle();
            }
            catch (Exception e) 
            {
                SmartLog.e(TAG, e.toString());
            }
        }
        mFrameMenu.setSelectView(mFilterInfo.mFilterData.mFilter.mFrameName);
    }

    public void undoStackClear() {
        mUndoStack.clear();
    }

    /**
     * Stores a clone together with the current scenes, so later changes to the live filter do not
     * alter the snapshot. If the clone throws, no entry is added and the edit cannot be undone.
     */
    public void undoStackPush(Filter filter) {
        try {
            FilterTaskData data = new FilterTaskData((Filter) filter.clone(), mCurrentMainScene, mCurrentSubScene);
            synchronized (mUndoStack) {
                mUndoStack.add(data);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Removes the newest entry. If it was made in the scene now showing, the filter is restored
     * from a clone, rendered, and the BW button and that scene's panel are resynced. Otherwise
     * only that scene's panel is opened, without restoring the snapshot.
     */
    public void undoStackPop() {
        FilterTaskData data = null;
        synchronized (mUndoStack) {
            final int stackSize = mUndoStack.size();
            if((mUndoStack != null) && (stackSize != 0)) {
                data = mUndoStack.get(stackSize - 1);
                mUndoStack.remove(stackSize - 1);
            }
        }
        if(data != null) {
            if(data.mMainScene == mCurrentMainScene) {
                try {
                    mFilterInfo.mFilterData.mFilter = (Filter) data.mFilter.clone();
                } catch (Exception e) {
                }
                if(mUndoStack != null) {
                    SmartLog.i(TAG, "stack size : " + mUndoStack.size());
                }
                createFilter();
                resetControllState(SCENE_SUB_BW);
                resetControllState(data.mMainScene);
            } else {
                resetControllState(data.mMainScene);
            }
        } else {
            // With nothing to undo, a short message is shown, the scene fields are cleared and
            // every panel is closed.
            ToastManager.show(getApplicationContext(), R.string.editor_undo_stack_empty, Toast.LENGTH_SHORT);
            mCurrentSubScene = SCENE_NULL;
            mCurrentMainScene = SCENE_NULL;
            resetControllState(SCENE_NULL);
        }
    }

    /**
     * Opens the panel for a scene and sets its controls from the current filter, using the same
     * seek bar mappings as initActivity. Curve scenes also select the channel button and give the
     * graph a shallow copy of that curve. SCENE_SUB_BW only resyncs the BW button, and SCENE_NULL
     * closes the open panel and resyncs every control. Unknown ids do nothing.
     */
    public void resetControllState(int Scene) {

        if(Scene == SCENE_CURVE_ALL) {
            changeControllViewState(mCurveButton, mCurveViewGroup);
            changeARGBButotnState(mAllButton);
            mCurveGraphView.setCurveData((ArrayList) mFilterInfo.mFilterData.mFilter.mAll.clone(), CurveGraphView.CHANNEL_ID_ALL);
        } else if(Scene == SCENE_CURVE_RED) {
            changeControllViewState(mCurveButton, mCurveViewGroup);
            changeARGBButotnState(mRedButton);
            mCurveGraphView.setCurveData((ArrayList) mFilterInfo.mFilterData.mFilter.mRed.clone(), CurveGraphView.CHANNEL_ID_RED);
        } else if(Scene == SCENE_CURVE_GREEN) {
            changeControllViewState(mCurveButton, mCurveViewGroup);
            changeARGBButotnState(mGreenButton);
            mCurveGraphView.setCurveData((ArrayList) mFilterInfo.mFilterData.mFilter.mGreen.clone(), CurveGraphView.CHANNEL_ID_GREEN);
        } else if(Scene == SCENE_CURVE_BLUE) {
            changeControllViewState(mCurveButton, mCurveViewGroup);
            changeARGBButotnState(mBlueButton);
            mCurveGraphView.setCurveData((ArrayList) mFilterInfo.mFilterData.mFilter.mBlue.clone(), CurveGraphView.CHANNEL_ID_BLUE);
        } else if(Scene == SCENE_MAIN_ADJUST) {
            changeControllViewState(mAdjustButton, mAdjustViewGroup);
            mBrightnessSeekBar.setProgress(mFilterInfo.mFilterData.mFilter.mBrightness + 100);
            mContrastSeekBar.setProgress((int) ((mFilterInfo.mFilterData.mFilter.mContrast - 0.5f) * 10.0f));
            mSaturationSeekBar.setProgress(Float.valueOf(mFilterInfo.mFilterData.mFilter.mSaturation * 100).intValue());
            
        } else if(Scene == SCENE_MAIN_VIGNETTE) {
            changeControllViewState(mVignetteButton, mVignetteViewGroup);
            mVignetteSeekBar.setProgress(mFilterInfo.mFilterData.mFilter.mVignetteAlpha);
            mVignetteMenu.setSelectView(mFilterInfo.mFilterData.mFilter.mVignetteName);
        } else if(Scene == SCENE_MAIN_TEXTURE) {
            changeControllViewState(mTextureButton, mTextureViewGroup);
            mTextureSeekBar.setProgress(mFilterInfo.mFilterData.mFilter.mTextureAlpha);
            mTextureMenu.setSelectView(mFilterInfo.mFilterData.mFilter.mTextureName);
        } else if(Scene == SCENE_MAIN_FRAME) {
            changeControllViewState(mFrameButton, mFrameViewGroup);
            mFrameMenu.setSelectView(mFilterInfo.mFilterData.mFilter.mFrameName);
        } else if(Scene == SCENE_SUB_BW) {
            resetBWState();
        } else if(Scene == SCENE_NULL) {
            
            if(mCurrentControllButton != null) {
                mCurrentControllButton.setSelected(false);
            }
            if(mCurrentViewGroup != null) {
                mCurrentViewGroup.setVisibility(View.GONE);
            }

            mVignetteMenu.setSelectView(mFilterInfo.mFilterData.mFilter.mVignetteName);
            mVignetteSeekBar.setProgress(mFilterInfo.mFilterData.mFilter.mVignetteAlpha);

            mTextureMenu.setSelectView(mFilterInfo.mFilterData.mFilter.mTextureName);
            mTextureSeekBar.setProgress(mFilterInfo.mFilterData.mFilter.mTextureAlpha);

            mFrameMenu.setSelectView(mFilterInfo.mFilterData.mFilter.mFrameName);

            mBrightnessSeekBar.setProgress(mFilterInfo.mFilterData.mFilter.mBrightness + 100);
            mContrastSeekBar.setProgress((int) ((mFilterInfo.mFilterData.mFilter.mContrast - 0.5f) * 10.0f));
            mSaturationSeekBar.setProgress(Float.valueOf(mFilterInfo.mFilterData.mFilter.mSaturation * 100).intValue());
            resetBWState();
        }
    }

    /**
     * Shows the progress bar and asks FilterManager to render the current filter. The listener and
     * the bitmap flag are set on every request, and the result or failure arrives in
     * mFilterListener, which hides the progress bar again.
     */
    private void createFilter() {
        SmartLog.i(TAG, "mTextureName resource name : " + mFilterInfo.mFilterData.mFilter.mTextureName);
        SmartLog.i(TAG, "mVignetteName resource name : " + mFilterInfo.mFilterData.mFilter.mVignetteName);
        SmartLog.i(TAG, "mFrameName resource name : " + mFilterInfo.mFilterData.mFilter.mFrameName);

        mProgressBar.setVisibility(View.VISIBLE);

        mFilterInfo.mListener = mFilterListener;
        mFilterInfo.mIsGetBitmap = true;
        FilterManager.getInstance().createFilterImage(mFilterInfo, this);
    }

    @Override
    public void finish() {
        super.finish();
    }

    @Override
    public void startActivity(Intent intent) {
        super.startActivity(intent);
    }

    /**
     * One undo entry: a filter snapshot with the main and sub scene that were active when it was
     * taken.
     */
    public class FilterTaskData {
        public Filter mFilter;
        public int mMainScene;
        public int mSubScene;

        public FilterTaskData(Filter filter, int mainScene, int subScene) {
            mFilter = filter;
            mMainScene = mainScene;
            mSubScene = subScene;
        }
    }
    
    /**
     * Shows the current drawable for 500 ms in a separate translucent window of TYPE_TOAST that
     * takes no touch or focus. The size is 1.2 times the image view's layout size, so MATCH_PARENT
     * (-1) stays -1 and WRAP_CONTENT (-2) gives -2.4, truncated to -2. Any exception, including
     * one from addView, is swallowed.
     */
    public void copyToScreen() {
        
        try {
            final WindowManager wm = (WindowManager)getApplicationContext().getSystemService(WINDOW_SERVICE);
          
            final WindowManager.LayoutParams params = new WindowManager.LayoutParams();
            params.height = (int) (mImageFilteringView.getLayoutParams().height * 1.2);
            params.width = (int) (mImageFilteringView.getLayoutParams().width * 1.2);
            params.flags = WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
            params.format = PixelFormat.TRANSLUCENT;
            params.type = WindowManager.LayoutParams.TYPE_TOAST;
            params.setTitle("Toast");
    
            final ImageView iv = new ImageView(this);
            iv.setImageDrawable(mImageFilteringView.getDrawable());
            wm.addView(iv, params);
    
            mHandler.postDelayed(new Runnable() {
    
              @Override
              public void run() {
                  wm.removeView(iv);
              }
            }, 500);
        }
        catch (Exception e) {
        }
    }
    /**
     * Created during construction, so it is bound to the thread that builds the activity and runs
     * copyToScreen's removal there.
     */
    Handler mHandler = new Handler();
}
