/*
 * Shows the filter collection as four tabs (bookmarks, presets, own filters, downloads), each
 * rendered either as a list or as a grid of filtered thumbnails taken from the shared
 * FilterManager lists. onCreate builds the tabs, binds the views, restores the saved list/grid
 * choice and shows the bookmark tab. Tab changes and the header toggle both go through the
 * load*ListView methods, which create each adapter once and swap which of the two views is
 * visible. Tapping an item opens FilterPreviewActivity with the current tab type and the item
 * index. Scrolling pauses and resumes FilterManager, and onDestroy clears cached files and images.
 */
package com.obrara.mhm.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TabHost;

import com.obrara.mhm.R;
import com.obrara.mhm.file.FileManager;
import com.obrara.mhm.filter.FilterData;
import com.obrara.mhm.filter.FilterManager;
import com.obrara.mhm.log.SmartLog;
import com.obrara.mhm.preference.MHPreferenceManager;
import com.obrara.mhm.thumbnail.FilterGridLoaderAdapter;
import com.obrara.mhm.thumbnail.FilterListLoaderAdapter;
import com.obrara.mhm.view.CustomTypefaceButton;
import com.obrara.mhm.view.ImageFilteringView;
import com.obrara.mhm.view.SpinnerHeaderView;

public class FilterThumbnailActivity extends BaseTabActivity {
	/**
	 * Holds a name, an optional description and a bitmap; the two-argument constructor leaves dec
	 * null.
	 */
	public class FilterLoaderItem {
		public String name = null;
		public String dec = null;
		public Bitmap image = null;

		public FilterLoaderItem(String name, String dec, Bitmap image) {
			this.name = name;
			this.dec = dec;
			this.image = image;
		}

		public FilterLoaderItem(String name, Bitmap image) {
			this.name = name;
			this.image = image;
		}
	}

	/**
	 * Callback the thumbnail adapters are given through setListener; it receives the tapped item
	 * view.
	 */
	public interface SelectedListener {
		public void onItemClick(View view);
	}

	private static final String TAG = FilterThumbnailActivity.class.getSimpleName();
	
	
	/**
	 * These values are written to and read from the "default_list_type" preference, so changing
	 * them changes how stored choices are read back.
	 */
	private final int TYPE_LIST_VIEW = 0;
	private final int TYPE_GRID_VIEW = 1;
	
	private SpinnerHeaderView mHeaderView;
	private CustomTypefaceButton mBottomMakeYourOwnFilterButton;
	
	private ViewGroup mHelpLayout;

	private ListView mBookmarkList; 
	private ListView mPresetList;
	private ListView mMyFilterList;
	private ListView mDownloadList;
	
	private ListView mBookmarkGrid;
	private ListView mPresetGrid;
	private ListView mMyFilterGrid;
	private ListView mDownloadGrid;
	
	private ViewGroup mNoneBookmarkLayout;
	private ViewGroup mNoneMyfilterLayout;
	private ViewGroup mNoneDownloadLayout;
	
	private FilterListLoaderAdapter mBookmarkListAdapter;
	private FilterListLoaderAdapter mPresetListAdapter;
	private FilterListLoaderAdapter mMyFilterListAdapter;
	private FilterListLoaderAdapter mDownloadListAdapter;
	
	private FilterGridLoaderAdapter mBookmarkGridAdapter;
	private FilterGridLoaderAdapter mPresetGridAdapter;
	private FilterGridLoaderAdapter mMyFilterGridAdapter;
	private FilterGridLoaderAdapter mDownloadGridAdapter;
	
	/**
	 * Either TYPE_LIST_VIEW or TYPE_GRID_VIEW; every tab uses this one mode, so toggling it on one
	 * tab also affects the next tab loaded.
	 */
	private int mViewType;
	private SharedPreferences mPref;
	/**
	 * Created once in initListType and reused by the header toggle to persist the chosen mode.
	 */
	private SharedPreferences.Editor mEditor;

	/**
	 * Starts as "bookmark" because onCreate shows that tab first; it must match the tab tags used
	 * in initTab, since FilterPreviewActivity receives it as SELECTED_FILTER.
	 */
	private String mCurrentTabType = "bookmark";


	SpinnerHeaderView.SpinnerHeaderListener mHeaderListener = new SpinnerHeaderView.SpinnerHeaderListener() {
		@Override
		public void onTitleTextClick(View view) {
		}
		
		@Override
		public void onPreviousButtonClick(View view) {
			finish();
			notifyAllAdapter();
		}

		@Override
		public void onFunctionButtonClick(View view) {
			// Tab indexes follow the order of addTab calls in initTab: 0 bookmark, 1 preset, 2
			// myFilter, 3 download.
			int which = getTabHost().getCurrentTab();
    		
			// After toggling, the button shows the icon for the other mode. Example: in list mode
			// the mode becomes grid and the button gets the list icon, so tapping again switches
			// back.
			if(mViewType == TYPE_LIST_VIEW){
				mViewType = TYPE_GRID_VIEW;
				((CustomTypefaceButton) view).setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_drawable_header_list));
			}else if(mViewType == TYPE_GRID_VIEW){
				mViewType = TYPE_LIST_VIEW;
				((CustomTypefaceButton) view).setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_drawable_header_grid));
			}
			if(which == 0){
				loadBookmarkListView(mViewType);
			}else if(which == 1){
				loadPresetListView(mViewType);
			}else if(which == 2){
				loadMyFilterListView(mViewType);
			}else if(which == 3){
				loadDownloadListView(mViewType);
			}
			// Persisting here lets initListType restore the same mode the next time the activity
			// is created.
			mEditor.putInt("default_list_type", mViewType);
			mEditor.commit();
		}
	};

	View.OnClickListener mButtonListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			// Any tap, including closing the help overlay, first cancels pending thumbnail
			// filtering.
			FilterManager.getInstance().cancelAllApplyFilter();
			
			if (view == mBottomMakeYourOwnFilterButton) {
				Intent intent = new Intent(FilterThumbnailActivity.this, FilterEditorActivity.class);
				intent.putExtra("PURPOSE", 1);
				startActivity(intent);
			}else if (view == mHelpLayout) {
				mHelpLayout.setVisibility(View.GONE);
				// Removing the listener after hiding the overlay stops further taps on it from
				// being handled.
				mHelpLayout.setOnClickListener(null);
			}
		}
	};

	private TabHost.OnTabChangeListener mTabChangeListener = new TabHost.OnTabChangeListener() {
		@Override
		public void onTabChanged(String tabId) {
			// Pending filter jobs for the old tab are cancelled before the new tab's adapter is
			// bound.
			FilterManager.getInstance().cancelAllApplyFilter();

			// These ids are the tags given to newTabSpec in initTab; an id that matches none of
			// them changes nothing.
			if (tabId.equals("bookmark")) {
				mCurrentTabType = "bookmark";
				loadBookmarkListView(mViewType);
			} else if (tabId.equals("preset")) {
				mCurrentTabType = "preset";
				loadPresetListView(mViewType);
			} else if (tabId.equals("myFilter")) {
				mCurrentTabType = "myFilter";
				loadMyFilterListView(mViewType);
			} else if (tabId.equals("download")) {
				mCurrentTabType = "download";
				loadDownloadListView(mViewType);
			}
		}
	};

	SelectedListener mSelectedListener = new SelectedListener() {
		@Override
		public void onItemClick(View view) {
			FilterManager.getInstance().cancelAllApplyFilter();
			
			Intent intent = new Intent(getApplicationContext(), FilterPreviewActivity.class);
			intent.putExtra("SELECTED_FILTER", mCurrentTabType);
			// The tag on the item view is cast to Integer and used as the index into the current
			// tab's list, so the adapters must set it to an Integer.
			intent.putExtra("SELECTED_FILTERED_IDX", (Integer) view.getTag());
			startActivity(intent);
		}
	};
	
	// Pauses thumbnail filtering while flinging and re-applies it to the visible items afterwards
	private AbsListView.OnScrollListener mListOnScrollListener =  new AbsListView.OnScrollListener() {

		// Any state other than fling (idle or touch scrolling) resumes filtering, but only if it
		// was paused. Only the attached children, which are the visible rows, are revisited, so
		// thumbnails skipped during the fling are requested again.
		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {

			if(scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING){
    			FilterManager.getInstance().pause();
			}else{
				if(FilterManager.getInstance().isPause() == true){
					FilterManager.getInstance().resume();
					int count = view.getChildCount();
					for(int i = 0; i < count; i++){
						View rowView = view.getChildAt(i);
						ImageFilteringView imageView = (ImageFilteringView) rowView.findViewById(R.id.ListIcon);
						if(imageView != null){
							// Only image views whose tag holds FilterData are refreshed; the tag
							// is cast to FilterData, so it must be one.
							if (imageView.getTag() != null) {
								imageView.setImageLocalId((FilterData) imageView.getTag(), 2);
							}
						}
					}
				}
			}
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		}
	};
	
	/**
	 * Same pause and resume logic as the list listener, but each grid row is a ViewGroup of
	 * several cells, so the visible rows and then their children are walked.
	 */
	private AbsListView.OnScrollListener mGridOnScrollListener = new AbsListView.OnScrollListener() {

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {

			if(scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING){
    			FilterManager.getInstance().pause();
			}else{
				if(FilterManager.getInstance().isPause() == true){
					FilterManager.getInstance().resume();
					
					int count = view.getChildCount();
					for(int i = 0; i < count; i++){
						// The cast assumes each grid row is a ViewGroup; a plain View here would
						// throw ClassCastException.
						ViewGroup rowView = (ViewGroup) view.getChildAt(i);
						
						for(int j = 0; j < rowView.getChildCount();  j++){
							View childView = rowView.getChildAt(j);
							
							if(childView != null){
								ImageFilteringView imageView = (ImageFilteringView) childView.findViewById(R.id.ListIcon);
								if(imageView != null){
									if (imageView.getTag() != null) {
										imageView.setImageLocalId((FilterData) imageView.getTag(), 2);
									}
								}
							}
						}
					}
				}
			}
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Order matters: initTab builds the tabs, initActivity finds the views (including
		// mHeaderView), initListType then needs mHeaderView to set the button icon, and loading
		// the bookmarks needs mViewType and the views.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.filter_thumbnail_layout);

		initTab();
		initActivity();
		initListType();
		loadBookmarkListView(mViewType);
		
		// The guide overlay appears when guides are enabled or this screen, keyed by TAG, is
		// opened for the first time.
		if (MHPreferenceManager.getInstance().isShowGuides()
				|| MHPreferenceManager.getInstance().isFirstExcution(TAG)) {
			mHelpLayout = (ViewGroup) findViewById(R.id.HelpLayout);
			mHelpLayout.setVisibility(View.VISIBLE);
			mHelpLayout.setOnClickListener(mButtonListener);
		}
	}
	
	/**
	 * Reads the saved mode, defaulting to list. If the stored value is neither constant, mViewType
	 * keeps its default 0 (list) and the header icon is not set.
	 */
	public void initListType(){
		mPref = PreferenceManager.getDefaultSharedPreferences(this);
		mEditor = mPref.edit();
		int type =  mPref.getInt("default_list_type", TYPE_LIST_VIEW);
		
		if(type == TYPE_LIST_VIEW){
			mViewType = TYPE_LIST_VIEW;
			mHeaderView.setImageFunctionButton(R.drawable.btn_drawable_header_grid);
		}else if(type == TYPE_GRID_VIEW){
			mViewType = TYPE_GRID_VIEW;
			mHeaderView.setImageFunctionButton(R.drawable.btn_drawable_header_list);
		}
	
	}

	
	@Override
	protected void onStart() {
		// Adapters are refreshed on every start so changes made in the editor or preview screens,
		// such as new bookmarks or filters, appear on return; so are the empty-state layouts.
		notifyAllAdapter();
		// Presets have no empty-state layout, so only these three tabs are checked.
		mNoneBookmarkLayout.setVisibility(FilterManager.getInstance().getBookMarkList().size() == 0 ? View.VISIBLE : View.INVISIBLE);
		mNoneMyfilterLayout.setVisibility(FilterManager.getInstance().getMyFilterList().size() == 0 ? View.VISIBLE : View.INVISIBLE);
		mNoneDownloadLayout.setVisibility(FilterManager.getInstance().getDownloadList().size() == 0 ? View.VISIBLE : View.INVISIBLE);
		super.onStart();

	}
		
	@Override
	protected void onStop() {
		
		
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// A failure to delete cache files is only logged, so removeImages still runs.
		try {
			FileManager.getInstance().deleteExternalCacheFileAll();
		} catch (Exception e) {
			SmartLog.e(TAG, e.toString());
		}

		FilterManager.getInstance().removeImages();
		System.gc();
	}

	public void initActivity() {
		mBookmarkList = (ListView) findViewById(R.id.BookmarkListView);
		mPresetList = (ListView) findViewById(R.id.PresetListView);
		mMyFilterList = (ListView) findViewById(R.id.MyFilterListView);
		mDownloadList = (ListView) findViewById(R.id.DownloadListView);

		mBookmarkList.setOnScrollListener(mListOnScrollListener);
		mPresetList.setOnScrollListener(mListOnScrollListener);
		mMyFilterList.setOnScrollListener(mListOnScrollListener);
		mDownloadList.setOnScrollListener(mListOnScrollListener);
		
		mBookmarkGrid = (ListView) findViewById(R.id.BookmarkGridView);
		mPresetGrid = (ListView) findViewById(R.id.PresetGridView);
		mMyFilterGrid = (ListView) findViewById(R.id.MyFilterGridView);
		mDownloadGrid = (ListView) findViewById(R.id.DownloadGridView);
		
		mBookmarkGrid.setOnScrollListener(mGridOnScrollListener);
		mPresetGrid.setOnScrollListener(mGridOnScrollListener);
		mMyFilterGrid.setOnScrollListener(mGridOnScrollListener);
		mDownloadGrid.setOnScrollListener(mGridOnScrollListener);

		mHeaderView = (SpinnerHeaderView) findViewById(R.id.TitleLayout);
		// The title is not clickable; the previous and function buttons are clickable.
		mHeaderView.setButtonClickable(false /* unclickable */, true /* clickable */, true /* clickable */);
		mHeaderView.setOnClickHeaderListener(mHeaderListener);

		mBottomMakeYourOwnFilterButton = (CustomTypefaceButton) findViewById(R.id.BottomMakeYourOwnFilterButton);
		mBottomMakeYourOwnFilterButton.setOnClickListener(mButtonListener);
		
		mNoneBookmarkLayout = (ViewGroup) findViewById(R.id.NoneBookmarkLayout);
		mNoneMyfilterLayout = (ViewGroup) findViewById(R.id.NoneMyfilterLayout);
		mNoneDownloadLayout = (ViewGroup) findViewById(R.id.NoneDownloadLayout);
	}

	/**
	 * The four tabs are added in a fixed order that fixes the indexes used by
	 * onFunctionButtonClick. The tags are the ids handled by mTabChangeListener.
	 */
	private void initTab() {
		TabHost tabHost = getTabHost();

		LayoutInflater inflater = LayoutInflater.from(getApplicationContext());
		View itemView = null;
		Button item;
		TabHost.TabSpec tabSpec;

		itemView = inflater.inflate(R.layout.filter_manager_tab_item_layout, null);
		item = (Button) itemView.findViewById(R.id.ItemTitle);
		item.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_drawable_filter_tab_bookmark));
		item.setText(R.string.header_bookmark);
		tabSpec = tabHost.newTabSpec("bookmark").setIndicator(itemView).setContent(R.id.view1);
		tabHost.addTab(tabSpec);

		itemView = inflater.inflate(R.layout.filter_manager_tab_item_layout, null);
		item = (Button) itemView.findViewById(R.id.ItemTitle);
		item.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_drawable_filter_tab_preset));
		item.setText(R.string.header_preset);
		tabSpec = tabHost.newTabSpec("preset").setIndicator(itemView).setContent(R.id.view2);
		tabHost.addTab(tabSpec);

		itemView = inflater.inflate(R.layout.filter_manager_tab_item_layout, null);
		item = (Button) itemView.findViewById(R.id.ItemTitle);
		item.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_drawable_filter_tab_myfilter));
		item.setText(R.string.header_myfilter);
		tabSpec = tabHost.newTabSpec("myFilter").setIndicator(itemView).setContent(R.id.view3);
		tabHost.addTab(tabSpec);

		itemView = inflater.inflate(R.layout.filter_manager_tab_item_layout, null);
		item = (Button) itemView.findViewById(R.id.ItemTitle);
		item.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_drawable_filter_tab_download));
		item.setText(R.string.header_download);
		tabSpec = tabHost.newTabSpec("download").setIndicator(itemView).setContent(R.id.view4);
		tabHost.addTab(tabSpec);
		
		// The listener is registered only after all tabs exist, so adding the tabs does not
		// trigger any loading; onCreate loads the first tab itself.
		tabHost.setOnTabChangedListener(mTabChangeListener);
		
	}

	/**
	 * Each adapter is built once over the FilterManager list and reused; list and grid adapters
	 * share that list, which is why notifyAllAdapter refreshes both kinds. Switching to grid hides
	 * the list, shows the grid and binds its adapter.
	 */
	public void loadBookmarkListView(int ViewType) {
		int count = 0;
		if (ViewType == TYPE_LIST_VIEW) {
			if (mBookmarkListAdapter == null) {
				mBookmarkListAdapter = new FilterListLoaderAdapter(this, FilterManager.getInstance().getBookMarkList());
				mBookmarkListAdapter.setListener(mSelectedListener);
			}

			mBookmarkGrid.setVisibility(View.GONE);
			mBookmarkList.setVisibility(View.VISIBLE);
			mBookmarkList.setAdapter(mBookmarkListAdapter);
			
			// The count is read from the view after its adapter is bound; 0 shows the
			// empty-bookmark layout and any other value hides it.
			count = mBookmarkList.getCount();
		} else if (ViewType == TYPE_GRID_VIEW) {
			if (mBookmarkGridAdapter == null) {
				mBookmarkGridAdapter = new FilterGridLoaderAdapter(this, FilterManager.getInstance().getBookMarkList());
				mBookmarkGridAdapter.setListener(mSelectedListener);
			}
			
			mBookmarkGrid.setVisibility(View.VISIBLE);
			mBookmarkList.setVisibility(View.GONE);
			mBookmarkGrid.setAdapter(mBookmarkGridAdapter);
			
			count = mBookmarkGrid.getCount();
		}
		
		if(count == 0){
			mNoneBookmarkLayout.setVisibility(View.VISIBLE);
		}else{
			mNoneBookmarkLayout.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Each adapter is null until its tab has been shown in that mode, so only the ones already
	 * created are notified.
	 */
	private void notifyAllAdapter() {
		if (mBookmarkListAdapter != null) {
			mBookmarkListAdapter.notifyDataSetChanged();
		}

		if (mPresetListAdapter != null) {
			mPresetListAdapter.notifyDataSetChanged();
		}

		if (mMyFilterListAdapter != null) {
			mMyFilterListAdapter.notifyDataSetChanged();
		}

		if (mDownloadListAdapter != null) {
			mDownloadListAdapter.notifyDataSetChanged();
		}
		
		if (mBookmarkGridAdapter != null) {
			mBookmarkGridAdapter.notifyDataSetChanged();
		}

		if (mPresetGridAdapter != null) {
			mPresetGridAdapter.notifyDataSetChanged();
		}

		if (mMyFilterGridAdapter != null) {
			mMyFilterGridAdapter.notifyDataSetChanged();
		}

		if (mDownloadGridAdapter != null) {
			mDownloadGridAdapter.notifyDataSetChanged();
		}
		
	}

	/**
	 * Unlike the other loaders, this one does not count items or toggle an empty-state layout.
	 */
	public void loadPresetListView(int ViewType) {
		if (ViewType == TYPE_LIST_VIEW) {
			if (mPresetListAdapter == null) {
				mPresetListAdapter = new FilterListLoaderAdapter(this, FilterManager.getInstance().getPresetList());
				mPresetListAdapter.setListener(mSelectedListener);
			}
			
			mPresetGrid.setVisibility(View.GONE);
			mPresetList.setVisibility(View.VISIBLE);
			mPresetList.setAdapter(mPresetListAdapter);
			
		} else if (ViewType == TYPE_GRID_VIEW) {
			if (mPresetGridAdapter == null) {
				mPresetGridAdapter = new FilterGridLoaderAdapter(this, FilterManager.getInstance().getPresetList());
				mPresetGridAdapter.setListener(mSelectedListener);
			}
			
			mPresetGrid.setVisibility(View.VISIBLE);
			mPresetList.setVisibility(View.GONE);
			mPresetGrid.setAdapter(mPresetGridAdapter);
		}
	}

	/**
	 * Same lazy-adapter and visibility swap as loadBookmarkListView, over the user's own filter
	 * list.
	 */
	public void loadMyFilterListView(int ViewType) {
		int count = 0;
		if (ViewType == TYPE_LIST_VIEW) {
			if (mMyFilterListAdapter == null) {
				mMyFilterListAdapter = new FilterListLoaderAdapter(this, FilterManager.getInstance().getMyFilterList());
				mMyFilterListAdapter.setListener(mSelectedListener);
			}

			mMyFilterGrid.setVisibility(View.GONE);
			mMyFilterList.setVisibility(View.VISIBLE);
			mMyFilterList.setAdapter(mMyFilterListAdapter);
			
			count = mMyFilterList.getCount();
		} else if (ViewType == TYPE_GRID_VIEW) {
			if (mMyFilterGridAdapter == null) {
				mMyFilterGridAdapter = new FilterGridLoaderAdapter(this, FilterManager.getInstance().getMyFilterList());
				mMyFilterGridAdapter.setListener(mSelectedListener);
			}
			
			mMyFilterGrid.setVisibility(View.VISIBLE);
			mMyFilterList.setVisibility(View.GONE);
			mMyFilterGrid.setAdapter(mMyFilterGridAdapter);
			
			count = mMyFilterGrid.getCount();
		}
		
		// Example: after the last own filter is deleted, the rebound view reports 0 and the empty
		// layout is made visible.
		if(count == 0){
			mNoneMyfilterLayout.setVisibility(View.VISIBLE);
		}else{
			mNoneMyfilterLayout.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Same pattern over the download list; the count decides whether mNoneDownloadLayout is
	 * visible.
	 */
	public void loadDownloadListView(int ViewType) {
		int count = 0;
		
		if (ViewType == TYPE_LIST_VIEW) {
			if (mDownloadListAdapter == null) {
				mDownloadListAdapter = new FilterListLoaderAdapter(this, FilterManager.getInstance().getDownloadList());
				mDownloadListAdapter.setListener(mSelectedListener);
			}
			
			mDownloadGrid.setVisibility(View.GONE);
			mDownloadList.setVisibility(View.VISIBLE);
			mDownloadList.setAdapter(mDownloadListAdapter);
			
			count = mDownloadList.getCount();
		} else if (ViewType == TYPE_GRID_VIEW) {
			if (mDownloadGridAdapter == null) {
				mDownloadGridAdapter = new FilterGridLoaderAdapter(this, FilterManager.getInstance().getDownloadList());
				mDownloadGridAdapter.setListener(mSelectedListener);
			}
			
			mDownloadGrid.setVisibility(View.VISIBLE);
			mDownloadList.setVisibility(View.GONE);
			mDownloadGrid.setAdapter(mDownloadGridAdapter);
			
			count = mDownloadGrid.getCount();
		}
		
		if(count == 0){
			mNoneDownloadLayout.setVisibility(View.VISIBLE);
		}else{
			mNoneDownloadLayout.setVisibility(View.INVISIBLE);
		}
	}

}
