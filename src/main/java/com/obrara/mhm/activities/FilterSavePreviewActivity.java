/*
 * Shows a filtered preview of one picture and lets the user save the filter, share the picture, or
 * save it as an image file. At creation it reads the FILTER_DATA extra and first shows
 * FilterManager's preview bitmap, then asks FilterManager for a rendered bitmap that
 * mFilterListener swaps into the result view. The share and save-image buttons go through
 * createFilterImage with the reusable mFilterInfo request. Its completion, mFilterManagerListener,
 * either hands the file to sendShareView when mShare is set or stores it as a picture.
 * mSavedPictureList and mSharedPictureList remember the local id once it is done, so repeat taps
 * skip rendering.
 */
package com.obrara.mhm.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import com.obrara.mhm.Global;
import com.obrara.mhm.R;
import com.obrara.mhm.file.FileManager;
import com.obrara.mhm.filter.FilterData;
import com.obrara.mhm.filter.FilterInfo;
import com.obrara.mhm.filter.FilterManager;
import com.obrara.mhm.log.SmartLog;
import com.obrara.mhm.preference.MHPreferenceManager;
import com.obrara.mhm.view.CustomTypefaceButton;
import com.obrara.mhm.view.ImageRatioLayout;
import com.obrara.mhm.view.SharePopupView;
import com.obrara.mhm.view.SpinnerHeaderView;
import com.obrara.mhm.view.ToastManager;

import java.io.File;
import java.util.LinkedHashSet;

public class FilterSavePreviewActivity extends BaseActivity {
    private final static String TAG = FilterSavePreviewActivity.class.getSimpleName();

    /**
     * Dialog ids passed to showDialog and matched in onCreateDialog; they must stay distinct.
     */
    private static final int COME_BACK_HOME_NOTICE = 0;
    private static final int COME_BACK_KAKAOTALK_NOTICE = 1;

    /**
     * Request code for TiltShiftActivity; onActivityResult acts only on results carrying this
     * code.
     */
    private static final int TILT_SHIFT_ACTIVITY = 3000;

    private SpinnerHeaderView mHeaderView;

    private ImageView mResultImageView;

    /**
     * Starts as FilterManager's shared preview bitmap and later becomes a bitmap rendered for this
     * screen. Every recycle guard here compares against getPreviewBitmap(), so the shared preview
     * is never recycled by this activity.
     */
    private Bitmap mResultBitmap;

    private FilterData mFilterData;
    private ImageView mOriImageView;

    private String mSaveFileName;

    private FilterInfo mFilterInfo;

    private Handler mHandler = new Handler();
    /**
     * Set by any of the three action buttons; the header's function button then goes home directly
     * instead of asking for confirmation.
     */
    private boolean mWork = false;
    /**
     * Fixed once in onCreate; it changes the share button's look, what sendShareView does, the
     * share size flag in createFilterImage, and which dialog the header shows.
     */
    private boolean mFromKakao = false;

    private ImageRatioLayout mImageRatioLayout;

    /**
     * Keyed by mFilterData.mLocalId; since mFilterData is set only once per instance, each set
     * holds at most that one id.
     */
    private LinkedHashSet<Integer> mSavedPictureList;
    private LinkedHashSet<Integer> mSharedPictureList;

    private ViewGroup mHelpLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Global.getInstance().getCurrentLocation(false);

        setContentView(R.layout.filter_save_preview_layout);
        // Must come before initActivity, which reads mFromKakao to restyle the share button.
        mFromKakao = checkFromKakao();
        // initActivity has to run first because initIntentData uses mResultImageView and the views
        // it finds.
        initActivity();
        initIntentData();

        // Created empty for each instance, so nothing saved or shared on an earlier visit counts
        // here.
        mSavedPictureList = new LinkedHashSet<Integer>();
        mSharedPictureList = new LinkedHashSet<Integer>();

        // Shows the help overlay when guides are on or this screen's TAG is seen for the first
        // time. Otherwise mHelpLayout stays null and the v == mHelpLayout branch in
        // mButtonListener cannot match.
        if (MHPreferenceManager.getInstance().isShowGuides() || MHPreferenceManager.getInstance().isFirstExcution(TAG)) {
            mHelpLayout = (ViewGroup) findViewById(R.id.HelpLayout);
            mHelpLayout.setVisibility(View.VISIBLE);
            mHelpLayout.setOnClickListener(mButtonListener);
        }
    }

    @Override
    protected void onDestroy() {
    	FilterManager.getInstance().setTiltShiftImage(null);
        super.onDestroy();
        // The view is detached before the bitmap is recycled so it never draws a recycled bitmap.
        mResultImageView.setImageBitmap(null);
        if ((mResultBitmap != null) && !mResultBitmap.isRecycled()
                && (mResultBitmap != FilterManager.getInstance().getPreviewBitmap())) {
            mResultBitmap.recycle();
            mResultBitmap = null;
        }
        // Locks on the same set objects as the click and save handlers that read and fill them.
        synchronized (mSavedPictureList) {
			mSavedPictureList.clear();
		}
        synchronized (mSharedPictureList) {
        	mSharedPictureList.clear();
        }
    }

    @Override
    protected void onResume() {
    	// Click handlers disable these buttons; returning from FilterSaveActivity or a share
    	// target re-enables them here.
    	findViewById(R.id.SaveFilterButton).setClickable(true);
    	findViewById(R.id.ShareButton).setClickable(true);
    	super.onResume();
    }

    private void initImage() {
        // Until mFilterListener delivers the rendered result, the result view shows the unfiltered
        // preview.
        mResultBitmap = FilterManager.getInstance().getPreviewBitmap();
        mResultImageView.setImageBitmap(mResultBitmap);
    }

    private void initIntentData() {
        // FILTER_DATA is the same key this class uses when starting FilterSaveActivity.
        mFilterData = (FilterData) getIntent().getExtras().getSerializable("FILTER_DATA");

        initImage();

        // One-off display request: not cached, mIsGetBitmap true so the result comes back as a
        // bitmap to mFilterListener.
        FilterInfo filterInfo = new FilterInfo();
        filterInfo.mFilterData = mFilterData;
        filterInfo.mFilterType = 3;
        filterInfo.mListener = mFilterListener;
        filterInfo.mCacheable = false;
        filterInfo.mIsGetBitmap = true;
        filterInfo.mSkipCheckFirstId = true;

        // Shown here and hidden in either mFilterListener callback, success or failure.
        mCameraProgressDialog.show();

        FilterManager.getInstance().createFilterImage(filterInfo, mFilterData.mServerId);

        // Reusable request for saving and sharing: mIsGetBitmap false, so completion yields a file
        // path. createFilterImage adjusts its size and share flag before each use.
        mFilterInfo = new FilterInfo();
        mFilterInfo.mCacheable = false;
        mFilterInfo.mIsGetBitmap = false;
        mFilterInfo.mFilterData = mFilterData;
        mFilterInfo.mFilterType = 1;
        mFilterInfo.mSkipCheckFirstId = true;
        mFilterInfo.mListener = mFilterManagerListener;
    }

    private void initActivity() {
        mHeaderView = (SpinnerHeaderView) findViewById(R.id.TitleLayout);
        mHeaderView.setButtonClickable(false, true, true);
        mHeaderView.setOnClickHeaderListener(mHeaderListener);

        CustomTypefaceButton saveFilterBtn = (CustomTypefaceButton) findViewById(R.id.SaveFilterButton);
        // Without the FILTERED_BITMAP extra the Save Filter button gets no listener and stays
        // disabled with the disabled background.
        if (getIntent().getBooleanExtra("FILTERED_BITMAP", false)) {
            saveFilterBtn.setOnClickListener(mButtonListener);
        } else {
            saveFilterBtn.setEnabled(false);
            saveFilterBtn.setBackgroundResource(R.drawable.btn_recreate_disable);
        }

        findViewById(R.id.ShareButton).setOnClickListener(mButtonListener);
        if (mFromKakao) {
        	((Button)findViewById(R.id.ShareButton)).setText("");
        	((Button)findViewById(R.id.ShareButton)).setBackgroundResource(R.drawable.btn_drawable_share_ka);
        }
        findViewById(R.id.SaveImageButton).setOnClickListener(mButtonListener);

        // A touch listener, not a click listener, so the original shows only while the finger is
        // down.
        findViewById(R.id.ShowOriginalImageBtn).setOnTouchListener(mButtonTouchListener);

        mResultImageView = (ImageView) findViewById(R.id.ImageFilteringView);
        // mResultBitmap is still null at this point, because initImage runs later inside
        // initIntentData and sets the real bitmap.
        mResultImageView.setImageBitmap(mResultBitmap);
        mResultImageView.setVisibility(View.VISIBLE);

        mOriImageView = (ImageView) findViewById(R.id.OriginalImage);
        // The original view holds the unfiltered preview and starts GONE; mButtonTouchListener
        // toggles it between VISIBLE and INVISIBLE.
        mOriImageView.setImageBitmap(FilterManager.getInstance().getPreviewBitmap());
        mOriImageView.setVisibility(View.GONE);

        mImageRatioLayout = (ImageRatioLayout) findViewById(R.id.preview_item_layout);
        mImageRatioLayout.setOriginalImage(FilterManager.getInstance().getPreviewBitmap());

        mSharePopupView = (SharePopupView) findViewById(R.id.SharePopupView);
        mSharePopupView.setVisibility(View.GONE);
        mSharePopupView.setCancelListener(mCancelListener);
        mSharePopupView.setIndicatorListener(mIndicatorListener);
        mSharePopupView.setWallpaperListener(mWallpaperListener);
    }

    private void createFilterImage() {
        // For a share the size is fixed at 640 and mIsShare is set; for a plain save the size
        // comes from the image-size preference. When mFromKakao is set, mIsShare is forced false
        // afterwards while the 640 size is kept.
        if (mShare) {
        	mFilterInfo.mIsShare = true;
        	mFilterInfo.mSize = 640;
        } else {
        	mFilterInfo.mSize = MHPreferenceManager.getInstance().getImageSize();
        }
        if (mFromKakao) {
        	mFilterInfo.mIsShare = false;
        }
        // The listener is re-assigned on each call so completion always reaches
        // mFilterManagerListener.
        mFilterInfo.mListener = mFilterManagerListener;

        FilterManager.getInstance().createFilterImage(mFilterInfo, mFilterInfo.mFilterData.mServerId);
    }

    private String saveFileBackupName;

    /**
     * Needs mSaveFileName from a finished render. If that file exists, a backup is copied to the
     * cache, named after the last path segment; for example "/a/b/pic.jpg" becomes the cache path
     * plus "/pic.jpg.bak". Otherwise the file is rebuilt from that backup before sharing.
     */
    private void sendShareView() {
        File file = new File(mSaveFileName);
        if(file.exists())
        {
            // keep a backup copy so the shared file can be restored if it disappears
            saveFileBackupName = FileManager.getInstance().getExternalCachePath() + mSaveFileName.substring(mSaveFileName.lastIndexOf("/")) + ".bak";
            FileManager.getInstance().copyFile(file, saveFileBackupName);
            if (mFromKakao) {
            	sendKakaotalk(mSaveFileName);
            }
            else {
            	showSharePopupView(mSaveFileName);
            }
        }
        else
        {
        	// Relies on an earlier call having set saveFileBackupName; a repeat share reaches this
        	// branch through the mSharedPictureList shortcut in onClick.
        	File backupFile = FileManager.getInstance().readBinaryFile(saveFileBackupName);
        	FileManager.getInstance().copyFile(backupFile, mSaveFileName);
        	if (mFromKakao) {
            	sendKakaotalk(mSaveFileName);
            }
            else {
            	showSharePopupView(mSaveFileName);
            }
        	// File.deleteOnExit defers deletion to VM exit, so the backup remains available during
        	// this run.
        	backupFile.deleteOnExit();
        }

    	// Reached after either branch, undoing the setClickable(false) done in onClick.
    	findViewById(R.id.SaveFilterButton).setClickable(true);
		findViewById(R.id.ShareButton).setClickable(true);
    }

    private void showSharePopupView(String filePath) {
        mSharePopupView.setShareFileName(filePath);
        // Touch blocking and button state are set before the popup is made visible.
        mSharePopupView.setBlockTouch(true);
        mSharePopupView.setClickableAllBtn(true);
        mSharePopupView.setVisibility(View.VISIBLE);
    }

    private SharePopupView mSharePopupView;

    /**
     * Lets the share popup show and hide this activity's progress dialog during its own work.
     */
    SharePopupView.IndicatorListener mIndicatorListener = new SharePopupView.IndicatorListener() {

        @Override
        public void showActivityIndicator() {
            mCameraProgressDialog.show();
        }

        @Override
        public void hideActivityIndicator() {
            mCameraProgressDialog.hide();
        }
    };

    /**
     * Closing the popup re-enables the share button that onClick disabled.
     */
    SharePopupView.PopupViewCancelListener mCancelListener = new SharePopupView.PopupViewCancelListener() {
        @Override
        public void onHidePopup() {
            findViewById(R.id.ShareButton).setClickable(true);
        }
    };

    SharePopupView.WallpaperListener mWallpaperListener = new SharePopupView.WallpaperListener() {

        @Override
        public void WallpaperChangeComplete() {
            ToastManager.show(getApplicationContext(), getString(R.string.change_wallpaper_complete), Toast.LENGTH_SHORT);
        }

        @Override
        public void WallpaperChangeFail() {
            ToastManager.show(getApplicationContext(), getString(R.string.change_wallpaper_fail), Toast.LENGTH_SHORT);
        }
    };

    View.OnClickListener mButtonListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.SaveFilterButton) {
                // checkFreeVersion(true) gates the action. The button stays unclickable until
                // onResume re-enables it.
                if (checkFreeVersion(true)) {
                    v.setClickable(false);

                    mWork = true;
                    Intent intent = new Intent(getApplicationContext(), FilterSaveActivity.class);
                    intent.putExtra("FILTER_DATA", mFilterData);

                    // FilterSaveActivity에서 공통 필터를 적용할 bitmap
                    FilterManager.getInstance().setFilteredImageOne(mResultBitmap.copy(Bitmap.Config.ARGB_8888, false));

                    startActivity(intent);
                }
            } else if (v.getId() == R.id.ShareButton) {
            	// If this local id was already shared, the file at mSaveFileName is reused through
            	// sendShareView; otherwise mShare is set and a new render starts.
            	v.setClickable(false);

                mWork = true;
                boolean existLocalId = false;
                synchronized (mSharedPictureList) {
                	existLocalId = mSharedPictureList.contains(mFilterData.mLocalId);
				}
                if (!existLocalId) {
                    mCameraProgressDialog.show();
                    mShare = true;
                    createFilterImage();
                } else {
                    sendShareView();
                }

            } else if (v.getId() == R.id.SaveImageButton) {
                // If the id is already saved the tap does nothing, with no toast and no new file.
                mWork = true;
                boolean existLocalId = false;
                synchronized (mSavedPictureList) {
                	existLocalId = mSavedPictureList.contains(mFilterData.mLocalId);
				}
                if (!existLocalId) {
                    mCameraProgressDialog.setTitle(getResources().getString(R.string.file_saving));
                    mCameraProgressDialog.show();
                    createFilterImage();
                }

            } else if (v == mHelpLayout) {
                // Removing the listener makes the overlay dismiss only once.
                mHelpLayout.setVisibility(View.GONE);
                mHelpLayout.setOnClickListener(null);
            }
        }
    };

    FileManager.FileSaveListener mFileSaveListener = new FileManager.FileSaveListener() {
        @Override
        public void saveComplete(final String filename, final String msg) {
            // Posting to mHandler runs the UI work on the thread that created the activity. Any
            // message other than the two checked strings only hides the progress dialog.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    mCameraProgressDialog.hide();

                    if (msg.equals("FILE_SAVE_SUCCESS")) {
                        mSaveFileName = filename;

                        // mShare is cleared after sendShareView, so a later plain save is not
                        // mistaken for a share.
                        if (mShare) {
                            synchronized (mSharedPictureList) {
                            	mSharedPictureList.add(mFilterInfo.mFilterData.mLocalId);
                            }

                        	sendShareView();

                            mShare = false;
                        } else {
                            ToastManager.show(getApplicationContext(), R.string.save_complete, Toast.LENGTH_SHORT);
                            synchronized (mSavedPictureList) {
                            	mSavedPictureList.add(mFilterInfo.mFilterData.mLocalId);
                            }
                        }
                    } else if (msg.equals("FILE_SAVE_ERROR")) {
                        ToastManager.show(getApplicationContext(), R.string.save_fail, Toast.LENGTH_SHORT);
                        findViewById(R.id.SaveFilterButton).setClickable(true);
                		findViewById(R.id.ShareButton).setClickable(true);
                    }
                }
            });
        }
    };

    /**
     * Display listener. On the first callback the old bitmap is the shared preview, so it is only
     * dropped. After a tilt-shift re-render the old bitmap is the previous rendering, so it is
     * recycled before the new one is shown.
     */
    FilterManager.FilterManagerListener mFilterListener = new FilterManager.FilterManagerListener() {
        @Override
        public void onCompleteFilterProcess(Bitmap image, String filePath, int filterId, Object userInfo) {
            mCameraProgressDialog.hide();

            mResultImageView.setImageBitmap(null);
            if ((mResultBitmap != null) && !mResultBitmap.isRecycled()
                    && (mResultBitmap != FilterManager.getInstance().getPreviewBitmap())) {
                mResultBitmap.recycle();
                mResultBitmap = null;
            }
            mResultBitmap = image;
            mResultImageView.setImageBitmap(mResultBitmap);
            mCameraProgressDialog.hide();
            System.gc();
        }

        @Override
        public void onFailureFilterProcess(int filterId, Object userInfo) {
            SmartLog.e(TAG, getResources().getString(R.string.filtering_faild));

            mCameraProgressDialog.hide();
            System.gc();
        }
    };

    /**
     * Save/share listener for mFilterInfo requests. filePath is the rendered file, and image is
     * not used.
     */
    FilterManager.FilterManagerListener mFilterManagerListener = new FilterManager.FilterManagerListener() {
        @Override
        public void onCompleteFilterProcess(Bitmap image, String filePath, int filterId, Object userInfo) {
            mSaveFileName = filePath;

            if (mShare) {
            	synchronized (mSharedPictureList) {
					mSharedPictureList.add(mFilterInfo.mFilterData.mLocalId);
				}
                sendShareView();
                mShare = false;
            } else {
                // If the save throws, the failure is shown and the id is not recorded, so the user
                // can try saving again.
                try {
                    mSaveFileName = FileManager.getInstance().savePictureFile(mSaveFileName);
                    ToastManager.show(getApplicationContext(), R.string.save_complete, Toast.LENGTH_SHORT);
                    synchronized (mSavedPictureList) {
                    	mSavedPictureList.add(mFilterInfo.mFilterData.mLocalId);
                    }
                } catch (Exception e) {
                    ToastManager.show(getApplicationContext(), R.string.save_fail, Toast.LENGTH_SHORT);
                }
            }
            mCameraProgressDialog.hide();
        }

        @Override
        public void onFailureFilterProcess(int filterId, Object userInfo) {
            SmartLog.e(TAG, getResources().getString(R.string.filtering_faild));

            // Re-enables both buttons and clears mShare so the next save-image tap is not taken
            // for a share.
            ToastManager.show(getApplicationContext(), R.string.save_fail, Toast.LENGTH_SHORT);
            findViewById(R.id.SaveFilterButton).setClickable(true);
    		findViewById(R.id.ShareButton).setClickable(true);
            mShare = false;

            mCameraProgressDialog.hide();
        }
    };

    private boolean mShare;

    SpinnerHeaderView.SpinnerHeaderListener mHeaderListener = new SpinnerHeaderView.SpinnerHeaderListener() {
        @Override
        public void onTitleTextClick(View view) {
        }

        @Override
        public void onPreviousButtonClick(View view) {
            finish();
        }

        // With mFromKakao set, the user always has to confirm. Otherwise confirmation is asked
        // only when no action button was used yet.
        @Override
        public void onFunctionButtonClick(View view) {
        	if (mFromKakao) {
        		showDialog(COME_BACK_KAKAOTALK_NOTICE);
        	} else {
        		if (mWork) {
                    goHome();
                    finish();
                } else {
                    showDialog(COME_BACK_HOME_NOTICE);
                }
        	}
        }
    };

    private View.OnTouchListener mButtonTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent e) {
            // Returns true only for the original-image button, so only its touch events are
            // consumed.
            boolean result = true;
            if (v.getId() == R.id.ShowOriginalImageBtn) {

                switch (e.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    v.setPressed(true);
                    mOriImageView.setVisibility(View.VISIBLE);
                    break;
                case MotionEvent.ACTION_UP:
                    v.setPressed(false);
                    mOriImageView.setVisibility(View.INVISIBLE);
                    break;
                case MotionEvent.ACTION_CANCEL:
                    v.setPressed(false);
                    mOriImageView.setVisibility(View.INVISIBLE);
                    break;
                }
            } else {
                result = false;
            }
            return result;
        }
    };

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog result;

        switch (id) {
        case COME_BACK_HOME_NOTICE:
            result = new AlertDialog.Builder(FilterSavePreviewActivity.this)
                    .setMessage(R.string.notice_do_you_come_back_home).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            goHome();
                            finish();
                        }
                    }).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            removeDialog(COME_BACK_HOME_NOTICE);

                        }
                    }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            removeDialog(COME_BACK_HOME_NOTICE);
                        }
                    }).create();
            return result;

        case COME_BACK_KAKAOTALK_NOTICE:
        	result = new AlertDialog.Builder(FilterSavePreviewActivity.this)
        	.setMessage(R.string.notice_do_you_come_back_kakao_talk).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
        		@Override
        		public void onClick(DialogInterface dialog, int which) {
        			comeBackKakaoTalk();
        			finish();
        		}
        	}).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
        		@Override
        		public void onClick(DialogInterface dialog, int which) {
        			removeDialog(COME_BACK_KAKAOTALK_NOTICE);

        		}
        	}).setOnCancelListener(new DialogInterface.OnCancelListener() {
        		@Override
        		public void onCancel(DialogInterface dialog) {
        			removeDialog(COME_BACK_KAKAOTALK_NOTICE);
        		}
        	}).create();
        	return result;

        default:
            result = super.onCreateDialog(id);
            break;
        }

        return result;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean result = true;
        // Back while the share popup is visible closes the popup, re-enables sharing and consumes
        // the event instead of leaving the screen.
        if ((event.getKeyCode() == KeyEvent.KEYCODE_BACK) && (event.getAction() == KeyEvent.ACTION_DOWN)
                && (mSharePopupView.getVisibility() == View.VISIBLE)) {
            mSharePopupView.setVisibility(View.GONE);
            findViewById(R.id.ShareButton).setClickable(true);
        } else {
            result = super.dispatchKeyEvent(event);
        }
        return result;
    }

    /**
     * Opens TiltShiftActivity with TILT_SHIFT_ACTIVITY as the request code, so its result reaches
     * onActivityResult.
     */
    public void onTiltShiftButtonClicked(View v)
    {
    	Intent intent = new Intent(this, TiltShiftActivity.class);
    	startActivityForResult(intent,TILT_SHIFT_ACTIVITY);
    }

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if(requestCode == TILT_SHIFT_ACTIVITY)
		{
			// Only RESULT_OK acts. The original view reloads FilterManager's preview, and the same
			// display request as in initIntentData runs again, so mFilterListener replaces
			// mResultBitmap.
			if(resultCode == RESULT_OK)
			{
				mOriImageView.setImageBitmap(FilterManager.getInstance().getPreviewBitmap());

				FilterInfo filterInfo = new FilterInfo();
		        filterInfo.mFilterData = mFilterData;
		        filterInfo.mFilterType = 3;
		        filterInfo.mListener = mFilterListener;
		        filterInfo.mCacheable = false;
		        filterInfo.mIsGetBitmap = true;
		        filterInfo.mSkipCheckFirstId = true;

		        mCameraProgressDialog.show();

		        FilterManager.getInstance().createFilterImage(filterInfo, mFilterData.mServerId);
			}
		}
	}
}
