/*
 * Shows the filters of one category (bookmark, preset, myFilter or download) in a horizontal
 * slider, one filter at a time with its title and description, and lets the user page with arrows,
 * switch category from a header popup, toggle a bookmark, delete a filter or send it to the save
 * screen for upload. The intent extras choose the category and start position; selectedFilterList
 * loads that category's list from the FilterManager singleton into the slider adapter. Every
 * selection change goes through changeViewState, which caches the shown filter in mFilterData and
 * sets texts, arrows and button visibility. The click handlers then act on mFilterData through
 * FilterManager and FileManager, and refresh the view through showFilterLeftAfterRemove or
 * changeViewState.
 */
package com.obrara.mhm.activities;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obrara.mhm.Global;
import com.obrara.mhm.R;
import com.obrara.mhm.file.FileManager;
import com.obrara.mhm.filter.FilterData;
import com.obrara.mhm.filter.FilterManager;
import com.obrara.mhm.filter.market.ImageSliderAdapter;
import com.obrara.mhm.view.CustomTypefaceButton;
import com.obrara.mhm.view.SpinnerHeaderView;
import com.obrara.mhm.view.SpinnerHeaderView.SpinnerHeaderListener;
import com.obrara.mhm.view.ToastManager;
import com.obrara.mhm.view.ViewSliderPlain;

import java.util.ArrayList;

public class FilterManagerDetailViewActivity extends BaseActivity {
	private final static String TAG = FilterManagerDetailViewActivity.class.getSimpleName();

	/**
	 * Slider whose selected position is also the index into mFilterList and into the adapter's
	 * data.
	 */
	private ViewSliderPlain mImageGallery;
	private View mArrowLeft;
	private View mArrowRight;
	private TextView mFilterNameTextBottom;
	private TextView mFilterDescriptionTextBottom;
	private CustomTypefaceButton mUploadBtn;
	private CustomTypefaceButton mDeleteBtn;

	private ImageSliderAdapter mImageSliderAdapter;

	/**
	 * List of the current category as returned by FilterManager; it is replaced whenever the
	 * category changes, and every position used by this screen indexes into it.
	 */
	private ArrayList<FilterData> mFilterList;
	/**
	 * Start position from the intent, 1 when the extra is absent; it is applied once in
	 * initActivity.
	 */
	private int mSelectedFilterIdx;

	private Handler mHandler;
	private ImageView mBookmarkOnImage;
	private ImageView mBookmarkOffImage;
	/**
	 * Filter at the position last passed to changeViewState; the delete, upload and bookmark
	 * handlers all act on this object.
	 */
	private FilterData mFilterData;
	/**
	 * The three toggles are recomputed from mFilterData on each changeViewState; only the bookmark
	 * toggle is also flipped by a click.
	 */
	private boolean mUploadToggle;
	private boolean mBookmarkToggle;
	private boolean mDeleteToggle;
	/**
	 * Holds one of "bookmark", "preset", "myFilter" or "download"; selectedFilterList and the
	 * popup listener change it.
	 */
	private String mSelectedFilterType;

	private SpinnerHeaderView mHeaderView;
	private PopupWindow mPopupWindow;
	private SpinnerHeaderListener mHeaderListener = new SpinnerHeaderListener() {

		@Override
		public void onTitleTextClick(View v) {
			// Takes the header's first child and its third child; the popup is centred under that
			// child and raised by its top offset. For example, with the child 200 px wide and the
			// popup 120 px wide, xOffset is 100 - 60 = 40.
			ViewGroup vg = (ViewGroup) mHeaderView.getChildAt(0);
			View view = vg.getChildAt(2);
			int xOffset = ((view.getRight() - view.getLeft()) / 2) - (mPopupWindow.getWidth() / 2);
			mPopupWindow.showAsDropDown(mHeaderView, xOffset, -view.getTop());
		}

		@Override
		public void onPreviousButtonClick(View v) {
			// The header's previous button simply closes this screen.
			finish();
		}

		@Override
		public void onFunctionButtonClick(View v) {
		}
	};
	/**
	 * Decoded in initActivity and recycled in onDestroy.
	 */
	private Bitmap mDefaultBitmap;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.filter_manager_detail_view_layout);

		// Intent data must be read first, because initActivity calls selectedFilterList, which
		// reads mSelectedFilterType; the SELECTED_FILTER extra therefore has to be present, or the
		// equals call there throws.
		initIntentData();
		initActivity();
	}

	@Override
	protected void onStart() {
		// Runs on every start, so returning from the save screen refreshes the buttons and
		// bookmark state for the current position; a list emptied by deletes has none.
		if (mFilterList.size() != 0) {
			changeViewState(mImageGallery.getSelectedItemPosition());
		}
		super.onStart();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		System.gc();

		// The isRecycled check keeps recycle from running on a bitmap that is already recycled.
		if (!mDefaultBitmap.isRecycled()) {
			mDefaultBitmap.recycle();
			mDefaultBitmap = null;
		}
	}

	public void initIntentData() {
		Intent intent = getIntent();
		// The extras written by the caller: the start index and the category key.
		mSelectedFilterIdx = intent.getIntExtra("SELECTED_FILTERED_IDX", 1);
		mSelectedFilterType = intent.getStringExtra("SELECTED_FILTER");
	}

	public void initActivity() {
		mHandler = new Handler();
		mDefaultBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.thumbnail_grid);

		mHeaderView = (SpinnerHeaderView) findViewById(R.id.TitleLayout);
		mHeaderView.setButtonClickable(true, true, false);
		mHeaderView.setOnClickHeaderListener(mHeaderListener);

		// Spinner
		View headerView = View.inflate(this, R.layout.header_title_spinner, null);
		// Popup holding the four category labels; with setOutsideTouchable, setFocusable and a
		// background drawable set, it can be closed by touching outside it.
		mPopupWindow = new PopupWindow(this);
		mPopupWindow.setContentView(headerView);
		mPopupWindow.setWindowLayoutMode(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		mPopupWindow.setOutsideTouchable(true);
		mPopupWindow.setFocusable(true);
		mPopupWindow.setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_rect_transparent));

		TextView bookmarkTextView = (TextView) headerView.findViewById(R.id.BookmarkText);
		TextView presetTextView = (TextView) headerView.findViewById(R.id.PresetText);
		TextView myFilterTextView = (TextView) headerView.findViewById(R.id.MyFilterText);
		TextView downloadTextView = (TextView) headerView.findViewById(R.id.DownloadText);
		bookmarkTextView.setTypeface(Global.getTypeface("FONT1"));
		presetTextView.setTypeface(Global.getTypeface("FONT1"));
		myFilterTextView.setTypeface(Global.getTypeface("FONT1"));
		downloadTextView.setTypeface(Global.getTypeface("FONT1"));
		// All four labels share one listener, which tells them apart by view id.
		bookmarkTextView.setOnClickListener(mPopupWindowTextClickListener);
		presetTextView.setOnClickListener(mPopupWindowTextClickListener);
		myFilterTextView.setOnClickListener(mPopupWindowTextClickListener);
		downloadTextView.setOnClickListener(mPopupWindowTextClickListener);

		mFilterNameTextBottom = (TextView) findViewById(R.id.FilterNameText_Bottom);
		mFilterDescriptionTextBottom = (TextView) findViewById(R.id.FilterDescription_Bottom);

		mFilterNameTextBottom.setTypeface(Global.getTypeface("HELVETICA_BOLD"));
		mFilterDescriptionTextBottom.setTypeface(Global.getTypeface("HELVETICA"));

		mImageGallery = (ViewSliderPlain) findViewById(R.id.ImageGallery);
		mUploadBtn = (CustomTypefaceButton) findViewById(R.id.UploadBtn);
		mDeleteBtn = (CustomTypefaceButton) findViewById(R.id.DeleteButton);
		mBookmarkOnImage = (ImageView) findViewById(R.id.BookmarkOn);
		mBookmarkOffImage = (ImageView) findViewById(R.id.BookmarkOff);

		mUploadBtn.setOnClickListener(mButtonClickListener);
		mDeleteBtn.setOnClickListener(mButtonClickListener);

		RelativeLayout bookmarkLayout = (RelativeLayout) findViewById(R.id.BookmarkLayout);
		bookmarkLayout.setOnClickListener(mButtonClickListener);

		mArrowLeft = findViewById(R.id.ArrowLeft);
		mArrowRight = findViewById(R.id.ArrowRight);
		mArrowLeft.setOnClickListener(mArrowClickListener);
		mArrowRight.setOnClickListener(mArrowClickListener);

		// The adapter is attached before selectedFilterList so that setData fills the adapter the
		// slider uses, and the start selection is set only after the data is in place.
		mImageSliderAdapter = new ImageSliderAdapter(getApplicationContext());
		mImageGallery.setAdapter(mImageSliderAdapter);
		selectedFilterList();

		mImageGallery.setSelection(mSelectedFilterIdx);

		// Each new selection updates the texts and buttons and tells the adapter which position is
		// current.
		mImageGallery.setOnItemSelectedListener(new OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				changeViewState(position);
				mImageSliderAdapter.setPosition(position);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				// With nothing selected, the arrows, texts, bookmark icons and buttons are all
				// cleared or hidden.
				mArrowLeft.setVisibility(View.INVISIBLE);
				mArrowRight.setVisibility(View.INVISIBLE);
				mFilterNameTextBottom.setText("");
				mFilterDescriptionTextBottom.setText("");
				mBookmarkOnImage.setVisibility(View.INVISIBLE);
				mBookmarkOffImage.setVisibility(View.INVISIBLE);
				mDeleteBtn.setVisibility(View.INVISIBLE);
				mUploadBtn.setVisibility(View.INVISIBLE);
			}
		});
	}

	/**
	 * After the shown filter is removed from mFilterList, the filter now at its position takes over
	 * the texts and icons. When the list is now empty, changeViewState is skipped because get would
	 * throw. The slider moves its selection only at its next layout, so after the last item it still
	 * points one past the end; the new last item is shown then.
	 */
	private void showFilterLeftAfterRemove() {
		if (mFilterList.size() != 0) {
			// Clamps to the new last index. For example, with three filters and the one at
			// position 2 deleted, the size becomes 2 and min(2, 1) gives position 1.
			int position = Math.min(mImageGallery.getSelectedItemPosition(), mFilterList.size() - 1);
			mImageGallery.setSelection(position);
			changeViewState(position);
			mImageSliderAdapter.setPosition(position);
		}
	}

	/**
	 * Loads the filter at position into mFilterData and derives everything the bottom bar shows
	 * from it; position must lie within mFilterList.
	 */
	private void changeViewState(int position) {
		mFilterData = mFilterList.get(position);

		mFilterNameTextBottom.setText(mFilterData.mTitle);
		mFilterDescriptionTextBottom.setText(mFilterData.mDescription);

		// Left arrow only when something precedes the position, right arrow only when something
		// follows; a list of one item hides both.
		if (position == 0 && position == mFilterList.size() - 1) {
			mArrowLeft.setVisibility(View.INVISIBLE);
			mArrowRight.setVisibility(View.INVISIBLE);
		} else if (position == 0) {
			mArrowLeft.setVisibility(View.INVISIBLE);
			mArrowRight.setVisibility(View.VISIBLE);
		} else if (position == mFilterList.size() - 1) {
			mArrowLeft.setVisibility(View.VISIBLE);
			mArrowRight.setVisibility(View.INVISIBLE);
		} else {
			mArrowLeft.setVisibility(View.VISIBLE);
			mArrowRight.setVisibility(View.VISIBLE);
		}

		mBookmarkToggle = mFilterData.mBookmark ? true : false;

		// Filters with a server id between 1 and 999 cannot be deleted
		if (("myFilter".equals(mSelectedFilterType) || "download"
				.equals(mSelectedFilterType))
				&& (mFilterData.mServerId == 0 || mFilterData.mServerId >= 1000)) {
			// Delete shows only in the myFilter and download categories. For example, a download
			// with id 1500 shows it, while id 500, or any filter in preset or bookmark, hides it.
			mDeleteToggle = true;
		} else {
			mDeleteToggle = false;

		}

		// Upload is offered only for filters whose mServerId is 0.
		if (mFilterData.mServerId == 0) {
			mUploadToggle = true;
		} else {
			mUploadToggle = false;
		}

		// Exactly one of the two bookmark icons is visible, matching mBookmarkToggle.
		if (mBookmarkToggle) {
			mBookmarkOnImage.setVisibility(View.VISIBLE);
			mBookmarkOffImage.setVisibility(View.INVISIBLE);
		} else {
			mBookmarkOnImage.setVisibility(View.INVISIBLE);
			mBookmarkOffImage.setVisibility(View.VISIBLE);
		}

		if (mDeleteToggle) {
			mDeleteBtn.setVisibility(View.VISIBLE);
		} else {
			mDeleteBtn.setVisibility(View.INVISIBLE);
		}

		if (mUploadToggle) {
			mUploadBtn.setVisibility(View.VISIBLE);
		} else {
			mUploadBtn.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Picks the list matching mSelectedFilterType and hands it to the adapter; an unmatched value
	 * leaves mFilterList as it was.
	 */
	private void selectedFilterList() {
		if (mSelectedFilterType.equals("bookmark")) {
			mFilterList = FilterManager.getInstance().getBookMarkList();
			// Assigning the literal makes the field refer to the same interned String as the
			// literals that the popup listener compares against with ==, including when the value
			// first came from the intent.
			mSelectedFilterType = "bookmark";
			mHeaderView.setCenterText(getResources().getString(R.string.header_bookmark));
		} else if (mSelectedFilterType.equals("preset")) {
			mFilterList = FilterManager.getInstance().getPresetList();
			mSelectedFilterType = "preset";
			mHeaderView.setCenterText(getResources().getString(R.string.header_preset));
		} else if (mSelectedFilterType.equals("myFilter")) {
			mFilterList = FilterManager.getInstance().getMyFilterList();
			mSelectedFilterType = "myFilter";
			mHeaderView.setCenterText(getResources().getString(R.string.header_myfilter));
		} else if (mSelectedFilterType.equals("download")) {
			mFilterList = FilterManager.getInstance().getDownloadList();
			mSelectedFilterType = "download";
			mHeaderView.setCenterText(getResources().getString(R.string.header_download));
		}

		// The adapter receives the same list reference this screen indexes into.
		mImageSliderAdapter.setData(mFilterList);
	}

	/**
	 * A tap on the current category, or on a category whose list is empty, only closes the popup;
	 * otherwise it switches the list. Every dismissal is posted 30 ms later through mHandler
	 * rather than done at once. Preset is never checked for emptiness.
	 */
	private OnClickListener mPopupWindowTextClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			if (v.getId() == R.id.BookmarkText) {
				if (mSelectedFilterType == "bookmark") {
					mHandler.postDelayed(new Runnable() {

						@Override
						public void run() {
							mPopupWindow.dismiss();
						}
					}, 30);
					return;
				}
				if (!existFilterData("bookmark")) {
					mHandler.postDelayed(new Runnable() {

						@Override
						public void run() {
							mPopupWindow.dismiss();
						}
					}, 30);
					return;
				}
				mSelectedFilterType = "bookmark";
				selectedFilterList();
				mHandler.postDelayed(new Runnable() {

					@Override
					public void run() {
						mPopupWindow.dismiss();
					}
				}, 30);
			} else if (v.getId() == R.id.PresetText) {
				if (mSelectedFilterType == "preset") {
					mHandler.postDelayed(new Runnable() {

						@Override
						public void run() {
							mPopupWindow.dismiss();
						}
					}, 30);
					return;
				}

				mSelectedFilterType = "preset";
				selectedFilterList();
				mHandler.postDelayed(new Runnable() {

					@Override
					public void run() {
						mPopupWindow.dismiss();
					}
				}, 30);
			} else if (v.getId() == R.id.MyFilterText) {
				if (mSelectedFilterType == "myFilter") {
					mHandler.postDelayed(new Runnable() {

						@Override
						public void run() {
							mPopupWindow.dismiss();
						}
					}, 30);
					return;
				}
				if (!existFilterData("myFilter")) {
					mHandler.postDelayed(new Runnable() {

						@Override
						public void run() {
							mPopupWindow.dismiss();
						}
					}, 30);
					return;
				}
				mSelectedFilterType = "myFilter";
				selectedFilterList();
				mHandler.postDelayed(new Runnable() {

					@Override
					public void run() {
						mPopupWindow.dismiss();
					}
				}, 30);
			} else if (v.getId() == R.id.DownloadText) {
				if (mSelectedFilterType == "download") {
					mHandler.postDelayed(new Runnable() {

						@Override
						public void run() {
							mPopupWindow.dismiss();
						}
					}, 30);
					return;
				}
				if (!existFilterData("download")) {
					mHandler.postDelayed(new Runnable() {

						@Override
						public void run() {
							mPopupWindow.dismiss();
						}
					}, 30);
					return;
				}

				mSelectedFilterType = "download";
				selectedFilterList();
				mHandler.postDelayed(new Runnable() {

					@Override
					public void run() {
						mPopupWindow.dismiss();
					}
				}, 30);
			}

			// Reached only after a category switch or an unmatched id; it jumps to the first
			// filter and calls changeViewState directly so the bottom bar shows the new list at
			// once.
			if (mFilterList != null && mFilterList.size() != 0) {
				mImageGallery.setSelection(0);
				changeViewState(0);
			}
		}
	};

	/**
	 * Returns false and shows a toast when the named list is null or empty; any other type, preset
	 * included, returns true.
	 */
	private boolean existFilterData(String type) {
		if (type.equals("bookmark")) {
			if (FilterManager.getInstance().getBookMarkList() == null
					|| FilterManager.getInstance().getBookMarkList().size() == 0) {
				ToastManager.show(getApplicationContext(), R.string.no_filter_in_detail_favorites, Toast.LENGTH_SHORT);
				return false;
			}
		} else if (type.equals("myFilter")) {
			if (FilterManager.getInstance().getMyFilterList() == null
					|| FilterManager.getInstance().getMyFilterList().size() == 0) {
				ToastManager.show(getApplicationContext(), R.string.no_filter_in_detail_myfilter, Toast.LENGTH_SHORT);
				return false;
			}
		} else if (type.equals("download")) {
			if (FilterManager.getInstance().getDownloadList() == null
					|| FilterManager.getInstance().getDownloadList().size() == 0) {
				ToastManager.show(getApplicationContext(), R.string.no_filter_in_detail_download, Toast.LENGTH_SHORT);
				return false;
			}
		}
		return true;
	}

	private OnClickListener mButtonClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			// Delete acts only in myFilter and download. A bookmarked filter is first removed from
			// the bookmark list, then from its own category, and its before and after images are
			// deleted by file name.
			if (v.getId() == R.id.DeleteButton) {
				if (mSelectedFilterType.equals("myFilter")) {
					if (mFilterData.mBookmark) {
						FilterManager.getInstance().removeFilterData(mFilterData, "bookmark");
					}
					FilterManager.getInstance().removeFilterData(mFilterData, mSelectedFilterType);
					// Locally made filters store their images under local_<mLocalId>_before.jpg
					// and local_<mLocalId>_after.jpg.
					FileManager.getInstance().deleteFilterImage(
							"local_" + mFilterData.mLocalId
									+ "_before.jpg");
					FileManager.getInstance().deleteFilterImage(
							"local_" + mFilterData.mLocalId + "_after.jpg");
					// The adapter is told of the change before showFilterLeftAfterRemove so the
					// slider's item count matches the shortened list.
					mImageSliderAdapter.notifyDataSetChanged();
					String message = String.format(getString(R.string.filter_delete),
							getString(R.string.header_myfilter));
					ToastManager.show(getApplicationContext(), message, Toast.LENGTH_LONG);

					showFilterLeftAfterRemove();
				} else if (mSelectedFilterType.equals("download")) {
					if (mFilterData.mBookmark) {
						FilterManager.getInstance().removeFilterData(mFilterData, "bookmark");
					}

					FilterManager.getInstance().removeFilterData(mFilterData, mSelectedFilterType);
					// Downloaded filters store their images under server_<mServerId>_before.jpg
					// and server_<mServerId>_after.jpg.
					FileManager.getInstance().deleteFilterImage(
							"server_" + mFilterData.mServerId + "_before.jpg");
					FileManager.getInstance().deleteFilterImage(
							"server_" + mFilterData.mServerId + "_after.jpg");
					mImageSliderAdapter.notifyDataSetChanged();
					String message = String.format(getString(R.string.filter_delete),
							getString(R.string.header_download));
					ToastManager.show(getApplicationContext(), message, Toast.LENGTH_LONG);

					showFilterLeftAfterRemove();
				}
			} else if (v.getId() == R.id.UploadBtn) {
				// Continues only when the checkFreeVersion call returns true.
				if (checkFreeVersion(true)) {

					// Both images come from the slider's selected item view; the handler stops if
					// either drawable is missing or its bitmap is already recycled.
					ImageView beforeImageView = (ImageView) ((RelativeLayout) mImageGallery
							.getSelectedView()).findViewById(R.id.BeforeImage);
					ImageView afterImageView = (ImageView) ((RelativeLayout) mImageGallery
							.getSelectedView()).findViewById(R.id.AfterImage);

					BitmapDrawable beforeBitmap = (BitmapDrawable) beforeImageView.getDrawable();
					BitmapDrawable afterBitmap = (BitmapDrawable) afterImageView.getDrawable();

					if (beforeBitmap == null || beforeBitmap.getBitmap().isRecycled() == true) {
						return;
					}

					if (afterBitmap == null || afterBitmap.getBitmap().isRecycled() == true) {
						return;
					}

					// Bitmap.copy makes new ARGB_8888 bitmaps, so the save screen works on its own
					// pixels rather than on the ones shown in the slider.
					Bitmap resultBeforeBitmap = beforeBitmap.getBitmap().copy(Config.ARGB_8888, false);
					Bitmap resultAfterBitmap = afterBitmap.getBitmap().copy(Config.ARGB_8888, false);

					// The selected item must be a FilterData; a null item stops the upload before
					// any intent is sent.
					final FilterData fData = (FilterData) mImageGallery
							.getSelectedItem();

					if (fData == null) {
						return;
					}

					Intent intent = new Intent(FilterManagerDetailViewActivity.this, FilterSaveActivity.class);
					intent.putExtra("FILTER_DATA", fData);
					intent.putExtra("WHERE", "MANAGER");
					// The two bitmaps travel through the FilterManager singleton, while the intent
					// carries only the filter and the caller tag; onStart refreshes this screen on
					// return.
					FilterManager.getInstance().setFilteredImageOne(resultBeforeBitmap);
					FilterManager.getInstance().setFilteredImageTwo(resultAfterBitmap);
					startActivity(intent);
				}
			} else if (v.getId() == R.id.BookmarkLayout) {
				// Flips the icon and the toggle, then shows the matching toast before the lists
				// are updated.
				if (mBookmarkToggle) {
					mBookmarkOnImage.setVisibility(View.INVISIBLE);
					mBookmarkOffImage.setVisibility(View.VISIBLE);
					mBookmarkToggle = false;
					ToastManager.show(getApplicationContext(), R.string.filter_remove_bookmark, Toast.LENGTH_LONG);
				} else {
					mBookmarkOnImage.setVisibility(View.VISIBLE);
					mBookmarkOffImage.setVisibility(View.INVISIBLE);
					mBookmarkToggle = true;
					ToastManager.show(getApplicationContext(), R.string.filter_add_bookmark, Toast.LENGTH_LONG);
				}

				// update
				if (mSelectedFilterType.equals("bookmark")) {
					// In the bookmark category every tap removes the filter from that list,
					// whatever mBookmarkToggle now holds, and the next filter then takes its
					// place.
					mFilterData.mBookmark = false;
					FilterManager.getInstance().removeFilterData(mFilterData, "bookmark");
					mImageSliderAdapter.notifyDataSetChanged();
					showFilterLeftAfterRemove();
				} else if (mSelectedFilterType.equals("preset")) {
					// In the other categories the filter's flag follows the toggle, and the
					// bookmark list gains or loses it to match.
					mFilterData.mBookmark = mBookmarkToggle;
					if (mBookmarkToggle) {
						FilterManager.getInstance().addFilterData(mFilterData, "bookmark");
					} else {
						FilterManager.getInstance().removeFilterData(mFilterData, "bookmark");
					}
				} else if (mSelectedFilterType.equals("myFilter")) {
					mFilterData.mBookmark = mBookmarkToggle;
					if (mBookmarkToggle) {
						FilterManager.getInstance().addFilterData(mFilterData, "bookmark");
					} else {
						FilterManager.getInstance().removeFilterData(mFilterData, "bookmark");
					}
					return;
				} else if (mSelectedFilterType.equals("download")) {
					mFilterData.mBookmark = mBookmarkToggle;
					if (mBookmarkToggle) {
						FilterManager.getInstance().addFilterData(mFilterData, "bookmark");
					} else {
						FilterManager.getInstance().removeFilterData(mFilterData, "bookmark");
					}
				}
			}
		}
	};

	View.OnClickListener mArrowClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if (v.equals(mArrowLeft)) {
				// The arrows send d-pad key codes to the slider; the selection listener then
				// updates the view for the new position.
				mImageGallery.onKeyDown(KeyEvent.KEYCODE_DPAD_LEFT, null);
			} else if (v.equals(mArrowRight)) {
				mImageGallery.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, null);
			}
		}
	};
}
