/*
 * Shows the filters of one chosen group (bookmark, preset, myFilter or download) as a swipeable
 * gallery, and renders the selected filter either to a saved picture or to a shareable file. The
 * intent supplies the group and the starting index, and a header popup switches groups by
 * reloading the adapter through selectedFilterList. Share and Take It both call createFilterImage;
 * the render result comes back through mFilterManagerListener, and the mShare flag decides whether
 * it is saved or handed to sendShareView. mSavedPictureList and mSharedPictureList key results by
 * filter local id so the same filter is not rendered twice, and a successful tilt-shift result
 * clears both so later actions render again.
 */
package com.obrara.mhm.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obrara.mhm.Global;
import com.obrara.mhm.R;
import com.obrara.mhm.file.FileManager;
import com.obrara.mhm.filter.FilterData;
import com.obrara.mhm.filter.FilterInfo;
import com.obrara.mhm.filter.FilterManager;
import com.obrara.mhm.log.SmartLog;
import com.obrara.mhm.preference.MHPreferenceManager;
import com.obrara.mhm.preview.ImageSliderAdapter;
import com.obrara.mhm.view.CustomTypefaceButton;
import com.obrara.mhm.view.ImageFilteringView;
import com.obrara.mhm.view.SharePopupView;
import com.obrara.mhm.view.SpinnerHeaderView;
import com.obrara.mhm.view.ToastManager;
import com.obrara.mhm.view.ViewSliderPlain;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;

public class FilterPreviewActivity extends BaseActivity {
	private static final String TAG = FilterPreviewActivity.class.getSimpleName();

	/**
	 * Request code passed to startActivityForResult for the tilt-shift screen and checked again in
	 * onActivityResult.
	 */
	private static final int TILT_SHIFT_ACTIVITY = 3000;

	private SpinnerHeaderView mHeaderView;
	private PopupWindow mPopupWindow;
	private ViewSliderPlain mImageGallery;
	private boolean mShare;
	private CustomTypefaceButton mRecreateButton;
	private CustomTypefaceButton mShareButton;
	private CustomTypefaceButton mTakeItButton;
	private CustomTypefaceButton mTiltShiftBtn;
	private CustomTypefaceButton mUndoBtn;
	/**
	 * Gallery position to restore: it comes from the intent, is saved in onStop and is reapplied
	 * in onStart.
	 */
	private int mSelectedFilterIdx;
	/**
	 * Path of the most recent rendered or shared file; sendShareView reads it to find the file to
	 * copy.
	 */
	private String mSaveFileName;
	/**
	 * One of "bookmark", "preset", "myFilter" or "download"; selectedFilterList and the header
	 * popup both branch on it.
	 */
	private String mSelectedFilterType;
	private FilterInfo mFilterInfo;
	private FilterData mFilterData;
	private TextView mFilterNameTextBottom;
	private TextView mFilterDescriptionTextBottom;
	private ArrayList<FilterData> mFilterList;
	private ImageSliderAdapter mImageSliderAdapter;
	private Handler mHandler;
	private View mArrowLeft;
	private View mArrowRight;
	private SharePopupView mSharePopupView;
	private ViewGroup mHelpLayout;
	/**
	 * Local ids of filters already saved by Take It, so a second tap on the same filter does
	 * nothing.
	 */
	private LinkedHashSet<Integer> mSavedPictureList;
	// The local id of each filter shared, with the file its share was rendered to.
	private LinkedHashMap<Integer, String> mSharedPictureList;

	/**
	 * Set once in onCreate before initActivity, because initActivity restyles the share button
	 * from it and the render, share and header paths branch on it.
	 */
	private boolean mFromKakao = false;

	@Override
	protected void onCreate(final Bundle _savedInstanceState) {
		super.onCreate(_savedInstanceState);
		Global.getInstance().getCurrentLocation(false);
		this.setContentView(R.layout.filter_preview_layout);

		// initIntentData must run before initActivity, since selectedFilterList reads the filter
		// type and the gallery selection uses the index.
		this.initIntentData();
		this.mFromKakao = this.checkFromKakao();
		this.initActivity();

		// Both caches are created after initActivity; they are only read from click and render
		// callbacks, which happen later.
		this.mSavedPictureList = new LinkedHashSet<Integer>();
		this.mSharedPictureList = new LinkedHashMap<Integer, String>();

		// The help overlay is shown when guides are enabled or this screen runs for the first
		// time; tapping it hides it through mButtonListener.
		if (MHPreferenceManager.getInstance().isShowGuides() || MHPreferenceManager.getInstance().isFirstExcution(TAG)) {
			this.mHelpLayout = (ViewGroup) this.findViewById(R.id.HelpLayout);
			this.mHelpLayout.setVisibility(View.VISIBLE);
			this.mHelpLayout.setOnClickListener(this.mButtonListener);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Clears the filtering in every gallery page before the caches are emptied.
		this.recycleContainBitmap();
		synchronized (this.mSavedPictureList) {
			this.mSavedPictureList.clear();
		}
		synchronized (this.mSharedPictureList) {
			this.mSharedPictureList.clear();
		}
	}

	@Override
	protected void onStop() {
		// Remembers the gallery position so that onStart can put it back when the activity returns
		// to the foreground.
		this.mSelectedFilterIdx = this.mImageGallery.getSelectedItemPosition();
		System.gc();
		super.onStop();
	}

	@Override
	protected void onStart() {
		// Also runs right after onCreate, where it reapplies the index already read from the
		// intent.
		this.mImageGallery.setSelection(this.mSelectedFilterIdx);
		super.onStart();
	}

	@Override
	protected void onResume() {
		// Re-enables the share button, which the Share click disables, each time the screen comes
		// back to the front.
		this.mShareButton.setClickable(true);
		super.onResume();
	}

	/**
	 * Walks every gallery child from last to first, treats each as a ViewGroup, and calls
	 * clearFiltering on any ImageFilteringView inside it; it is called before a group switch and
	 * on destroy.
	 */
	private void recycleContainBitmap()
	{
		final int count = this.mImageGallery.getChildCount();
		for (int i = count - 1; i >= 0; i--) {
			final ViewGroup viewGroup = (ViewGroup) this.mImageGallery.getChildAt(i);
			final int childCount = viewGroup.getChildCount();
			for (int j = childCount - 1; j >= 0; j--) {
				final View view = viewGroup.getChildAt(j);
				if (view instanceof ImageFilteringView) {
					((ImageFilteringView) view).clearFiltering();
				}
			}
		}
	}

	public void initIntentData() {
		final Intent intent = this.getIntent();
		// Without the extra, the starting position is 1, not 0.
		this.mSelectedFilterIdx = intent.getIntExtra("SELECTED_FILTERED_IDX", 1);
		this.mSelectedFilterType = intent.getStringExtra("SELECTED_FILTER");
	}

	public void initActivity() {
		this.mHandler = new Handler();

		this.mHeaderView = (SpinnerHeaderView) this.findViewById(R.id.TitleLayout);
		this.mHeaderView.setButtonClickable(true, true, true);
		this.mHeaderView.setOnClickHeaderListener(this.mHeaderListener);

		// The group-picker popup fills the screen width, wraps its height, takes focus and closes
		// on an outside touch; each of its four labels uses the same click listener.
		final View popupWindowView = View.inflate(this, R.layout.header_title_spinner, null);
		this.mPopupWindow = new PopupWindow(this);
		this.mPopupWindow.setContentView(popupWindowView);
		this.mPopupWindow.setWindowLayoutMode(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		this.mPopupWindow.setOutsideTouchable(true);
		this.mPopupWindow.setFocusable(true);
		this.mPopupWindow.setBackgroundDrawable(this.getResources().getDrawable(R.drawable.bg_rect_transparent));

		final TextView bookmarkText = (TextView) popupWindowView.findViewById(R.id.BookmarkText);
		final TextView presetText = (TextView) popupWindowView.findViewById(R.id.PresetText);
		final TextView myFilterText = (TextView) popupWindowView.findViewById(R.id.MyFilterText);
		final TextView downloadText = (TextView) popupWindowView.findViewById(R.id.DownloadText);
		bookmarkText.setTypeface(Global.getTypeface("FONT1"));
		presetText.setTypeface(Global.getTypeface("FONT1"));
		myFilterText.setTypeface(Global.getTypeface("FONT1"));
		downloadText.setTypeface(Global.getTypeface("FONT1"));
		bookmarkText.setOnClickListener(this.mPopupWindowTextClickListener);
		presetText.setOnClickListener(this.mPopupWindowTextClickListener);
		myFilterText.setOnClickListener(this.mPopupWindowTextClickListener);
		downloadText.setOnClickListener(this.mPopupWindowTextClickListener);

		this.mFilterNameTextBottom = (TextView) this.findViewById(R.id.FilterNameText_Bottom);
		this.mFilterDescriptionTextBottom = (TextView) this.findViewById(R.id.FilterDescription_Bottom);
		this.mFilterNameTextBottom.setTypeface(Global.getTypeface("HELVETICA_BOLD"));
		this.mFilterDescriptionTextBottom.setTypeface(Global.getTypeface("HELVETICA"));

		this.mImageGallery = (ViewSliderPlain) this.findViewById(R.id.ImageGallery);
		this.mImageSliderAdapter = new ImageSliderAdapter(this.getApplicationContext());
		this.mImageGallery.setAdapter(this.mImageSliderAdapter);
		// The list must be loaded into the adapter before setSelection, or the index would have no
		// item to point at.
		this.selectedFilterList();
		this.mImageGallery.setSelection(this.mSelectedFilterIdx);
		this.mImageGallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(final AdapterView<?> _parent, final View _view, final int _position, final long _id) {
				// Tracks the filter on screen; the Recreate, Share and Take It handlers all act on
				// mFilterData.
				FilterPreviewActivity.this.mFilterData = FilterPreviewActivity.this.mFilterList.get(_position);
				FilterPreviewActivity.this.mFilterNameTextBottom.setText(FilterPreviewActivity.this.mFilterData.mTitle);
				FilterPreviewActivity.this.mFilterDescriptionTextBottom.setText(FilterPreviewActivity.this.mFilterData.mDescription);
				FilterPreviewActivity.this.mRecreateButton.setVisibility(View.VISIBLE);
				FilterPreviewActivity.this.mShareButton.setVisibility(View.VISIBLE);
				FilterPreviewActivity.this.mTakeItButton.setVisibility(View.VISIBLE);

				// The arrows show whether there is a neighbour to scroll to; for example, with 5
				// filters position 0 hides only the left arrow, position 4 hides only the right,
				// and with 1 filter position 0 hides both.
				if (_position == 0 && _position == FilterPreviewActivity.this.mFilterList.size()-1) {
					FilterPreviewActivity.this.mArrowLeft.setVisibility(View.INVISIBLE);
					FilterPreviewActivity.this.mArrowRight.setVisibility(View.INVISIBLE);
				} else if (_position == 0) {
					FilterPreviewActivity.this.mArrowLeft.setVisibility(View.INVISIBLE);
					FilterPreviewActivity.this.mArrowRight.setVisibility(View.VISIBLE);
				} else if (_position == FilterPreviewActivity.this.mFilterList.size()-1) {
					FilterPreviewActivity.this.mArrowLeft.setVisibility(View.VISIBLE);
					FilterPreviewActivity.this.mArrowRight.setVisibility(View.INVISIBLE);
				} else {
					FilterPreviewActivity.this.mArrowLeft.setVisibility(View.VISIBLE);
					FilterPreviewActivity.this.mArrowRight.setVisibility(View.VISIBLE);
				}
			}

			@Override
			public void onNothingSelected(final AdapterView<?> _parent) {
				FilterPreviewActivity.this.mRecreateButton.setVisibility(View.INVISIBLE);
				FilterPreviewActivity.this.mShareButton.setVisibility(View.INVISIBLE);
				FilterPreviewActivity.this.mTakeItButton.setVisibility(View.INVISIBLE);
				FilterPreviewActivity.this.mUndoBtn.setVisibility(View.INVISIBLE);

				FilterPreviewActivity.this.mArrowLeft.setVisibility(View.INVISIBLE);
				FilterPreviewActivity.this.mArrowRight.setVisibility(View.INVISIBLE);

				FilterPreviewActivity.this.mFilterNameTextBottom.setText("");
				FilterPreviewActivity.this.mFilterDescriptionTextBottom.setText("");
			}
		});

		this.mTiltShiftBtn = (CustomTypefaceButton) this.findViewById(R.id.TiltShiftBtn);
		this.mTiltShiftBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				// The result comes back in onActivityResult under TILT_SHIFT_ACTIVITY.
				final Intent intent = new Intent(FilterPreviewActivity.this, TiltShiftActivity.class);
				FilterPreviewActivity.this.startActivityForResult(intent, FilterPreviewActivity.TILT_SHIFT_ACTIVITY);
			}
		});

		this.mRecreateButton = (CustomTypefaceButton) this.findViewById(R.id.RecreateButton);
		this.mShareButton = (CustomTypefaceButton) this.findViewById(R.id.ShareButton);
		// When mFromKakao is set, the share button loses its text and takes a different background
		// image.
		if (this.mFromKakao){
			this.mShareButton.setText("");
			this.mShareButton.setBackgroundResource(R.drawable.btn_drawable_share_ka);
		}

		this.mTakeItButton = (CustomTypefaceButton) this.findViewById(R.id.TakeItButton);
		this.mUndoBtn = (CustomTypefaceButton) this.findViewById(R.id.UndoBtn);
		this.mUndoBtn.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(final View v, final MotionEvent event) {
				// 현재 적용중인 화면
				if (FilterPreviewActivity.this.mImageGallery.getSelectedItem() == null || -1 == FilterPreviewActivity.this.mImageGallery.getSelectedItemPosition()) {
					// No selected page means there is no original image to show, so the touch is
					// left unhandled.
					return false;
				}

				// Each gallery page is a RelativeLayout holding an OriginalImage view that stays
				// hidden unless the undo button is held down.
				final RelativeLayout rl = (RelativeLayout) FilterPreviewActivity.this.mImageGallery.getSelectedView();
				final ImageView originalImage = (ImageView) rl.findViewById(R.id.OriginalImage);

				// The original shows while the finger is down and hides on up or cancel; for these
				// three actions the listener returns false, so the button's own touch handling
				// still runs.
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					originalImage.setVisibility(View.VISIBLE);
					break;
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL:
					originalImage.setVisibility(View.INVISIBLE);
					break;
				// Other actions, such as moves, are consumed here and do not reach the button.
				default:
					return true;
				}

				return false;
			}
		});

		// One listener serves the three action buttons and branches on the view id.
		this.mRecreateButton.setOnClickListener(this.mButtonClickListener);
		this.mShareButton.setOnClickListener(this.mButtonClickListener);
		this.mTakeItButton.setOnClickListener(this.mButtonClickListener);

		this.mArrowLeft = this.findViewById(R.id.ArrowLeft);
		this.mArrowRight = this.findViewById(R.id.ArrowRight);

		this.mSharePopupView = (SharePopupView)this.findViewById(R.id.SharePopupView);
		this.mSharePopupView.setVisibility(View.GONE);
		this.mSharePopupView.setCancelListener(this.mCancelListener);
		this.mSharePopupView.setIndicatorListener(this.mIndicatorListener);
		this.mSharePopupView.setWallpaperListener(this.mWallpaperListener);

	}

	private void selectedFilterList() {
		// An unknown type leaves mFilterList unchanged, but the adapter is still reset with it.
		if (this.mSelectedFilterType.equals("bookmark")) {
			this.mFilterList = FilterManager.getInstance().getBookMarkList();
			// Storing the literal means the field holds the same interned string object that the
			// popup listener's reference comparisons look for.
			this.mSelectedFilterType = "bookmark";
			this.mHeaderView.setCenterText(this.getResources().getString(R.string.header_bookmark));
		} else if (this.mSelectedFilterType.equals("preset")) {
			this.mFilterList = FilterManager.getInstance().getPresetList();
			this.mSelectedFilterType = "preset";
			this.mHeaderView.setCenterText(this.getResources().getString(R.string.header_preset));
		} else if (this.mSelectedFilterType.equals("myFilter")) {
			this.mFilterList = FilterManager.getInstance().getMyFilterList();
			this.mSelectedFilterType = "myFilter";
			this.mHeaderView.setCenterText(this.getResources().getString(R.string.header_myfilter));
		} else if (this.mSelectedFilterType.equals("download")) {
			this.mFilterList = FilterManager.getInstance().getDownloadList();
			this.mSelectedFilterType = "download";
			this.mHeaderView.setCenterText(this.getResources().getString(R.string.header_download));
		}
		this.mImageSliderAdapter.setData(this.mFilterList);
	}

	/**
	 * Returns false and shows a toast when the bookmark, myFilter or download list is null or
	 * empty; any other type, preset included, always passes.
	 */
	private boolean existFilterData(final String _type) {
		if (_type.equals("bookmark")) {
			if (FilterManager.getInstance().getBookMarkList() == null || FilterManager.getInstance().getBookMarkList().size() == 0) {
				ToastManager.show(this.getApplicationContext(), R.string.no_filter_in_detail_favorites, Toast.LENGTH_SHORT);
				return false;
			}
		} else if (_type.equals("myFilter")) {
			if (FilterManager.getInstance().getMyFilterList() == null || FilterManager.getInstance().getMyFilterList().size() == 0) {
				ToastManager.show(this.getApplicationContext(), R.string.no_filter_in_detail_myfilter, Toast.LENGTH_SHORT);
				return false;
			}
		} else if (_type.equals("download")) {
			if (FilterManager.getInstance().getDownloadList() == null || FilterManager.getInstance().getDownloadList().size() == 0) {
				ToastManager.show(this.getApplicationContext(), R.string.no_filter_in_detail_download, Toast.LENGTH_SHORT);
				return false;
			}
		}

		return true;
	}

	/**
	 * Starts a render of mFilterData, uncached and without returning a bitmap; the result arrives
	 * in mFilterManagerListener.
	 */
	private void createFilterImage() {
		this.mFilterInfo = new FilterInfo();
		this.mFilterInfo.mCacheable = false;
		this.mFilterInfo.mIsGetBitmap = false;
		this.mFilterInfo.mFilterData = this.mFilterData;
		this.mFilterInfo.mFilterType = 1;
		this.mFilterInfo.mListener = this.mFilterManagerListener;
		// A share render uses a fixed size of 640, while a save uses the image size set in
		// preferences.
		if (this.mShare) {
			this.mFilterInfo.mIsShare = true;
			this.mFilterInfo.mSize = 640;
		} else {
			this.mFilterInfo.mSize = MHPreferenceManager.getInstance().getImageSize();
		}
		// When mFromKakao is set, the share flag on the render request is cleared again, even for
		// a share render.
		if (this.mFromKakao){this.mFilterInfo.mIsShare = false;}
		FilterManager.getInstance().createFilterImage(this.mFilterInfo, this);
	}

	/**
	 * Receives render results; success is posted through mHandler so the UI work runs on the
	 * thread that created the handler in initActivity.
	 */
	private final FilterManager.FilterManagerListener mFilterManagerListener = new FilterManager.FilterManagerListener() {

		@Override
		public void onCompleteFilterProcess(final Bitmap _image, final String _filePath, final int _filterId, final Object _userInfo) {

			// The progress dialog is hidden first, and mSaveFileName is set before either branch
			// so sendShareView can read it.
			FilterPreviewActivity.this.mHandler.post(new Runnable() {

				@Override
				public void run() {
					FilterPreviewActivity.this.mCameraProgressDialog.hide();
					FilterPreviewActivity.this.mSaveFileName = _filePath;
					// mShare marks whether this run was started by the Share button or by Take It.
					// It is reset after a share and after a failed render, so the next completion is
					// treated as a save unless Share sets it again.
					if (FilterPreviewActivity.this.mShare) {
						synchronized (FilterPreviewActivity.this.mSharedPictureList) {
							FilterPreviewActivity.this.mSharedPictureList.put(FilterPreviewActivity.this.mFilterInfo.mFilterData.mLocalId, _filePath);
						}
						FilterPreviewActivity.this.sendShareView();
						FilterPreviewActivity.this.mShare = false;
					} else {
						try {
							// savePictureFile returns the final saved path, which replaces the
							// rendered one; the filter id is recorded only when that call
							// succeeds.
							FilterPreviewActivity.this.mSaveFileName = FileManager.getInstance().savePictureFile(FilterPreviewActivity.this.mSaveFileName);
							ToastManager.show(FilterPreviewActivity.this.getApplicationContext(), R.string.save_complete, Toast.LENGTH_SHORT);
							synchronized (FilterPreviewActivity.this.mSavedPictureList) {
								FilterPreviewActivity.this.mSavedPictureList.add(FilterPreviewActivity.this.mFilterInfo.mFilterData.mLocalId);
							}
						} catch (final Exception e) {
							ToastManager.show(FilterPreviewActivity.this.getApplicationContext(), R.string.save_fail, Toast.LENGTH_SHORT);
						}
					}
				}
			});
		}

		@Override
		public void onFailureFilterProcess(final int _filterId, final Object _userInfo) {
			FilterPreviewActivity.this.mCameraProgressDialog.hide();
			ToastManager.show(FilterPreviewActivity.this.getApplicationContext(), R.string.save_fail, Toast.LENGTH_SHORT);
			FilterPreviewActivity.this.mShareButton.setClickable(true);
			FilterPreviewActivity.this.mShare = false;
		}
	};

	/**
	 * Recreate opens the editor with PURPOSE 2 and the current filter; Share and Take It render or
	 * reuse a result for it.
	 */
	View.OnClickListener mButtonClickListener = new View.OnClickListener() {

		@Override
		public void onClick(final View _v) {
			if (_v.getId() == R.id.RecreateButton) {
				final Intent intent = new Intent(FilterPreviewActivity.this, FilterEditorActivity.class);
				intent.putExtra("PURPOSE", 2);
				intent.putExtra("FILTER_DATA", FilterPreviewActivity.this.mFilterData);
				FilterPreviewActivity.this.startActivity(intent);

			} else if (_v.getId() == R.id.ShareButton) {
				// Share is disabled at once so repeated taps cannot start a second render; the
				// cancel listener, the back key, a failed render and onResume turn it back on.
				_v.setClickable(false);
				boolean existLocalId;
				synchronized (FilterPreviewActivity.this.mSharedPictureList) {
					existLocalId = FilterPreviewActivity.this.mSharedPictureList.containsKey(FilterPreviewActivity.this.mFilterData.mLocalId);
				}
				// Only a filter with no cached share file is rendered; otherwise its earlier file
				// is shared again with no new render.
				if (!existLocalId) {
					FilterPreviewActivity.this.mCameraProgressDialog.show();
					FilterPreviewActivity.this.mShare = true;
					FilterPreviewActivity.this.createFilterImage();
				} else {
					// The backup is named after this filter's own rendering, not the last one made.
					FilterPreviewActivity.this.mSaveFileName = FilterPreviewActivity.this.mSharedPictureList.get(FilterPreviewActivity.this.mFilterData.mLocalId);
					FilterPreviewActivity.this.sendShareView();
				}
			} else if (_v.getId() == R.id.TakeItButton) {
				boolean existLocalId;
				synchronized (FilterPreviewActivity.this.mSavedPictureList) {
					existLocalId = FilterPreviewActivity.this.mSavedPictureList.contains(FilterPreviewActivity.this.mFilterData.mLocalId);
				}
				// A filter already in mSavedPictureList is not saved again, and the tap has no
				// visible effect.
				if (!existLocalId) {
					FilterPreviewActivity.this.mCameraProgressDialog.setTitle(FilterPreviewActivity.this.getResources().getString(R.string.file_saving));
					FilterPreviewActivity.this.mCameraProgressDialog.show();
					FilterPreviewActivity.this.createFilterImage();
				}
			}
		}
	};

	/**
	 * Each label follows the same rule: tapping the current group, or a bookmark, myFilter or
	 * download group with no filters, only dismisses the popup; otherwise the gallery bitmaps are
	 * cleared, the list is reloaded, and the popup is dismissed 30 ms later through mHandler.
	 */
	private final View.OnClickListener mPopupWindowTextClickListener = new View.OnClickListener() {

		@Override
		public void onClick(final View _v) {
			if (_v.getId() == R.id.BookmarkText) {
				// 북마크 클릭
				if (FilterPreviewActivity.this.mSelectedFilterType == "bookmark") {

					FilterPreviewActivity.this.mHandler.postDelayed(new Runnable() {
						@Override
						public void run() {
							FilterPreviewActivity.this.mPopupWindow.dismiss();
						}
					}, 30);
					return;
				} else if (!FilterPreviewActivity.this.existFilterData("bookmark")) {

					FilterPreviewActivity.this.mHandler.postDelayed(new Runnable() {
						@Override
						public void run() {
							FilterPreviewActivity.this.mPopupWindow.dismiss();
						}
					}, 30);
					return;
				} else {
					// Bitmaps in the old pages are cleared before selectedFilterList swaps in the
					// new list.
					FilterPreviewActivity.this.recycleContainBitmap();
					FilterPreviewActivity.this.mSelectedFilterType = "bookmark";
					FilterPreviewActivity.this.selectedFilterList();

					FilterPreviewActivity.this.mHandler.postDelayed(new Runnable() {
						@Override
						public void run() {
							FilterPreviewActivity.this.mPopupWindow.dismiss();
						}
					}, 30);
				}
			} else if (_v.getId() == R.id.PresetText) {
				// Preset 클릭
				if (FilterPreviewActivity.this.mSelectedFilterType == "preset") {

					FilterPreviewActivity.this.mHandler.postDelayed(new Runnable() {
						@Override
						public void run() {
							FilterPreviewActivity.this.mPopupWindow.dismiss();
						}
					}, 30);
					return;
				} else {
					// Preset has no empty check and always switches when it is not already the
					// current group.
					FilterPreviewActivity.this.recycleContainBitmap();
					FilterPreviewActivity.this.mSelectedFilterType = "preset";
					FilterPreviewActivity.this.selectedFilterList();

					FilterPreviewActivity.this.mHandler.postDelayed(new Runnable() {
						@Override
						public void run() {
							FilterPreviewActivity.this.mPopupWindow.dismiss();
						}
					}, 30);
				}
			} else if (_v.getId() == R.id.MyFilterText) {
				// 마이 필터 클릭
				if (FilterPreviewActivity.this.mSelectedFilterType == "myFilter") {

					FilterPreviewActivity.this.mHandler.postDelayed(new Runnable() {
						@Override
						public void run() {
							FilterPreviewActivity.this.mPopupWindow.dismiss();
						}
					}, 30);
					return;
				} else if (!FilterPreviewActivity.this.existFilterData("myFilter")) {

					FilterPreviewActivity.this.mHandler.postDelayed(new Runnable() {
						@Override
						public void run() {
							FilterPreviewActivity.this.mPopupWindow.dismiss();
						}
					}, 30);
					return;
				} else {
					FilterPreviewActivity.this.recycleContainBitmap();
					FilterPreviewActivity.this.mSelectedFilterType = "myFilter";
					FilterPreviewActivity.this.selectedFilterList();

					FilterPreviewActivity.this.mHandler.postDelayed(new Runnable() {
						@Override
						public void run() {
							FilterPreviewActivity.this.mPopupWindow.dismiss();
						}
					}, 30);
				}
			} else if (_v.getId() == R.id.DownloadText) {
				// 다운로드 클릭
				if (FilterPreviewActivity.this.mSelectedFilterType == "download") {

					FilterPreviewActivity.this.mHandler.postDelayed(new Runnable() {
						@Override
						public void run() {
							FilterPreviewActivity.this.mPopupWindow.dismiss();
						}
					}, 30);
					return;
				} else if (!FilterPreviewActivity.this.existFilterData("download")) {

					FilterPreviewActivity.this.mHandler.postDelayed(new Runnable() {
						@Override
						public void run() {
							FilterPreviewActivity.this.mPopupWindow.dismiss();
						}
					}, 30);
					return;
				} else {
					FilterPreviewActivity.this.recycleContainBitmap();
					FilterPreviewActivity.this.mSelectedFilterType = "download";
					FilterPreviewActivity.this.selectedFilterList();

					FilterPreviewActivity.this.mHandler.postDelayed(new Runnable() {
						@Override
						public void run() {
							FilterPreviewActivity.this.mPopupWindow.dismiss();
						}
					}, 30);
				}
			}

			// Only a branch that switched groups reaches here, since every other branch returns
			// early; the new list starts at its first filter.
			if (FilterPreviewActivity.this.mFilterList != null && FilterPreviewActivity.this.mFilterList.size() != 0) {
				FilterPreviewActivity.this.mImageGallery.setSelection(0);
			}
		}
	};

	/**
	 * The share popup shows and hides this screen's progress dialog through these calls.
	 */
	SharePopupView.IndicatorListener mIndicatorListener = new SharePopupView.IndicatorListener() {
		@Override
		public void showActivityIndicator() {
			FilterPreviewActivity.this.mCameraProgressDialog.show();
		}

		@Override
		public void hideActivityIndicator() {
			FilterPreviewActivity.this.mCameraProgressDialog.hide();
		}
	};

	/**
	 * Closing the share popup makes the share button usable again.
	 */
	SharePopupView.PopupViewCancelListener mCancelListener = new SharePopupView.PopupViewCancelListener() {
		@Override
		public void onHidePopup() {
			FilterPreviewActivity.this.mShareButton.setClickable(true);
		}
	};

	SharePopupView.WallpaperListener mWallpaperListener = new SharePopupView.WallpaperListener() {
		@Override
		public void WallpaperChangeComplete() {
			ToastManager.show(FilterPreviewActivity.this.getApplicationContext(), FilterPreviewActivity.this.getString(R.string.change_wallpaper_complete), Toast.LENGTH_SHORT);
		}

		@Override
		public void WallpaperChangeFail() {
			ToastManager.show(FilterPreviewActivity.this.getApplicationContext(), FilterPreviewActivity.this.getString(R.string.change_wallpaper_fail), Toast.LENGTH_SHORT);
		}
	};

	SpinnerHeaderView.SpinnerHeaderListener mHeaderListener = new SpinnerHeaderView.SpinnerHeaderListener() {
		@Override
		public void onTitleTextClick(final View _v) {
			// Centres the popup under the title block; for example, a title 400 px wide gives
			// rootX 200, a popup 600 px wide gives popupX 300, and startX is -100.
			final ViewGroup titleLayout = (ViewGroup) ((ViewGroup) FilterPreviewActivity.this.mHeaderView.getChildAt(0)).getChildAt(2);
			final int rootX = (titleLayout.getRight() - titleLayout.getLeft()) / 2;
			final int popupX = FilterPreviewActivity.this.mPopupWindow.getWidth() / 2;
			final int startX = rootX - popupX;

			// The negative vertical offset of the title's top moves the popup up by that amount.
			FilterPreviewActivity.this.mPopupWindow.showAsDropDown(FilterPreviewActivity.this.mHeaderView, startX, -titleLayout.getTop());
		}

		@Override
		public void onPreviousButtonClick(final View _v) {
			FilterPreviewActivity.this.finish();
		}

		@Override
		public void onFunctionButtonClick(final View _v) {

			 // When mFromKakao is set, the home button asks for confirmation first; otherwise it
			 // goes home, clears the external cache files and the filter images, and closes this
			 // screen.
			 if (mFromKakao) {
				 FilterPreviewActivity.this.showDialog(COME_BACK_KAKAOTALK_NOTICE);

			 }else{
			 FilterPreviewActivity.this.goHome();
			 // Failure to delete the cache is only logged, so going home still goes on.
			 try { /* 홈으로 갈경우 */FileManager.getInstance().deleteExternalCacheFileAll(); } catch (Exception e) {SmartLog.e(TAG, e.toString());}
			 FilterManager.getInstance().removeImages();
			 FilterPreviewActivity.this.finish();
			 }
		}
	};

	private static final int COME_BACK_KAKAOTALK_NOTICE = 0;

	/**
	 * Builds the confirmation dialog for id 0: OK calls comeBackKakaoTalk and finishes, while
	 * Cancel or back removes the dialog so it is built again next time.
	 */
	@Override
	protected Dialog onCreateDialog(final int _id) {
		Dialog dialog = null;
		switch (_id) {
		case COME_BACK_KAKAOTALK_NOTICE:
			dialog = new AlertDialog.Builder(this)
					.setMessage(R.string.notice_do_you_come_back_kakao_talk)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(final DialogInterface dialogInterface, final int i) {
							FilterPreviewActivity.this.comeBackKakaoTalk();
							FilterPreviewActivity.this.finish();
						}
					})
					.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(final DialogInterface dialogInterface, final int i) {
							FilterPreviewActivity.this.removeDialog(COME_BACK_KAKAOTALK_NOTICE);
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(final DialogInterface dialogInterface) {
							FilterPreviewActivity.this.removeDialog(COME_BACK_KAKAOTALK_NOTICE);
						}
					})
					.create();
			break;

		default:
			dialog = super.onCreateDialog(_id);
			break;
		}
		return dialog;
	}

	/**
	 * Copies the rendered file into the external cache under a name prefixed with the filter's
	 * local id, then opens the share popup, or calls sendKakaotalk when mFromKakao is set.
	 */
	private void sendShareView() {
		final File file = new File(this.mSaveFileName);
		// For example, local id 7 and a saved file ".../abc.jpg" give "<cache path>/7abc.jpg".
		final String saveFileBackupName = FileManager.getInstance().getExternalCachePath()
				+ File.separator
				+ this.mFilterData.mLocalId
				+ this.mSaveFileName.substring(this.mSaveFileName.lastIndexOf(File.separator) + 1);
		final File saveFileBackupFile = new File(saveFileBackupName);
		// An existing backup is reused and not copied again.
		if (!saveFileBackupFile.exists()) {
			FileManager.getInstance().copyFile(file, saveFileBackupName);
		}

		Log.i("sendShareView() - saveFileName: ", this.mSaveFileName);
		// If the copy did not produce the file, nothing is shown.
		if (saveFileBackupFile.exists()) {
			if (mFromKakao){
				sendKakaotalk(saveFileBackupName);
			}else{
				this.showSharePopupView(saveFileBackupName);
			}
		}
	}

	/**
	 * Hands the file to the share popup, blocks touches behind it and enables all its buttons
	 * before it is shown.
	 */
	private void showSharePopupView(final String _fileName) {
		this.mSharePopupView.setShareFileName(_fileName);
		this.mSharePopupView.setBlockTouch(true);
		this.mSharePopupView.setClickableAllBtn(true);
		this.mSharePopupView.setVisibility(View.VISIBLE);
	}

	@Override
	public boolean dispatchKeyEvent(final KeyEvent event) {
		boolean result = true;

		// A back press while the share popup is open only closes it and re-enables Share, and the
		// event is consumed by returning true.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
			if (this.mSharePopupView.getVisibility() == View.VISIBLE) {
				this.mSharePopupView.setVisibility(View.GONE);
				this.mShareButton.setClickable(true);
			} else {
				result = super.dispatchKeyEvent(event);
			}
		} else {
			result = super.dispatchKeyEvent(event);
		}
		return result;
	}

	/**
	 * Dismisses the help overlay on tap and removes the listener so that later taps are ignored.
	 */
	private View.OnClickListener mButtonListener = new View.OnClickListener() {

		@Override
		public void onClick(final View _view) {
			if (_view == FilterPreviewActivity.this.mHelpLayout) {
				FilterPreviewActivity.this.mHelpLayout.setVisibility(View.GONE);
				FilterPreviewActivity.this.mHelpLayout.setOnClickListener(null);
			}
		}
	};

	/**
	 * Moves the gallery one step by sending a left D-pad key with a null event, as if the key had
	 * been pressed.
	 */
	public void onLeftArrowButtonClicked(final View v) {
		this.mImageGallery.onKeyDown(KeyEvent.KEYCODE_DPAD_LEFT, null);
	}

	public void onRightArrowButtonClicked(final View v) {
		this.mImageGallery.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, null);
	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		// A successful tilt-shift refreshes the gallery and empties both result caches, so the
		// next Share or Take It renders again instead of reusing earlier files.
		if (requestCode == TILT_SHIFT_ACTIVITY) {
			if (resultCode == RESULT_OK) {
				this.mImageSliderAdapter.notifyDataSetChanged();

				synchronized (this.mSavedPictureList) {
					this.mSavedPictureList.clear();
				}
				synchronized (this.mSharedPictureList) {
					this.mSharedPictureList.clear();
				}
			}
		}
	}
}
