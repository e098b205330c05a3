/*
 * Shows the app's filters in four tabs (bookmarks, presets, the user's own filters and downloaded
 * ones), each backed by a list owned by the FilterManager singleton and drawn by a
 * FilterManagerAdapter. Row taps reach mSelectedListener through the SelectedListener interface,
 * which opens a detail screen, toggles bookmarks or deletes filters and their images. The header's
 * function button flips mEditMode, and on the bookmark tab also mMoveAble, which attaches drag and
 * drop listeners so bookmarks can be reordered. Adapters read these two flags inside getView, so
 * each mode change is followed by a list reload or notify to redraw rows. onPause writes the whole
 * filter data set to storage through FileManager.
 */
package com.obrara.mhm.activities;

import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.obrara.mhm.Global;
import com.obrara.mhm.R;
import com.obrara.mhm.file.FileManager;
import com.obrara.mhm.filter.FilterData;
import com.obrara.mhm.filter.FilterManager;
import com.obrara.mhm.log.SmartLog;
import com.obrara.mhm.view.CustomTypefaceButton;
import com.obrara.mhm.view.ImageDownloadView;
import com.obrara.mhm.view.MoveAbleListView;
import com.obrara.mhm.view.SpinnerHeaderView;
import com.obrara.mhm.view.ToastManager;

import java.util.ArrayList;

public class FilterManagerActivity extends BaseTabActivity implements View.OnTouchListener {
    private static final String TAG = FilterManagerActivity.class.getSimpleName();
    private MoveAbleListView mBookmarkList;
    private ListView mPresetList;
    private ListView mMyFilterList;
    private ListView mDownloadList;

    private ViewGroup mNoneBookmarkLayout;
    private ViewGroup mNoneMyfilterLayout;
    private ViewGroup mNoneDownloadLayout;

    private FilterManagerAdapter mBookmarkListAdapter;
    private FilterManagerAdapter mPresetListAdapter;
    private FilterManagerAdapter mMyFilterListAdapter;
    private FilterManagerAdapter mDownloadListAdapter;

    private PopupWindow mPopupWindow;
    private Handler mHandler = new Handler();
    /**
     * Tag of the visible tab, one of the strings given to newTabSpec in initTab. It starts as
     * "bookmark" because that tab is added first and shown at creation. onResume uses it to pick
     * which list to reload, and it is sent as an extra when a row opens the detail screen.
     */
    private String mCurrentTabType = "bookmark";
    /**
     * True while the header button is in its "done" state. Adapters read it at bind time to swap
     * bookmark buttons for delete buttons on myFilter and download rows, and to ignore row taps.
     */
    private boolean mEditMode;
    /**
     * True only while the bookmark tab is in edit mode; bound rows then show the drag icon instead
     * of the bookmark button.
     */
    private boolean mMoveAble;

    private SpinnerHeaderView mHeaderView;
    SpinnerHeaderView.SpinnerHeaderListener mHeaderListener = new SpinnerHeaderView.SpinnerHeaderListener() {
        @Override
        public void onTitleTextClick(View view) {
            // Assumes the header's first child is a ViewGroup whose third child is the title text
            // container; a change to the header layout would break these casts.
            ViewGroup layout = (ViewGroup) mHeaderView.getChildAt(0);
            ViewGroup textContainer = (ViewGroup) layout.getChildAt(2);

            // Centres the popup under the title: half the container width minus half the popup
            // width. For example, a 300 px container and a 200 px popup give 150 - 100 = 50 px to
            // the right of the header's left edge.
            int linearLayoutWidth = textContainer.getRight() - textContainer.getLeft();
            linearLayoutWidth /= 2;

            int spinnerPopupWidth = mPopupWindow.getWidth();
            spinnerPopupWidth /= 2;
            linearLayoutWidth -= spinnerPopupWidth;
            // The negative top offset lifts the popup by the container's distance from the top of
            // the header.
            int spinnerPopupUpperY = -textContainer.getTop();

            mPopupWindow.showAsDropDown(mHeaderView, linearLayoutWidth, spinnerPopupUpperY);
        }

        @Override
        public void onPreviousButtonClick(View view) {
            finish();
        }

        @Override
        public void onFunctionButtonClick(View view) {
            // Tab indices follow the order of addTab calls in initTab: 0 bookmark, 1 preset, 2
            // myFilter, 3 download.
            int currentTabId = getTabHost().getCurrentTab();

            // Toggles the mode and swaps the button between its "edit" look and its "done" look.
            // The drawable, text colour and label are all changed together.
            if (mEditMode == true) {
                mEditMode = false;
                ((CustomTypefaceButton) view).setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_drawable_header_edit));
                ColorStateList csl = getResources().getColorStateList(R.drawable.text_drawable_text_press_darkbase);
                ((CustomTypefaceButton) view).setTextColor(csl);
                ((CustomTypefaceButton) view).setText(R.string.header_edit);
            } else {
                mEditMode = true;
                ((CustomTypefaceButton) view).setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_drawable_header_done));
                ColorStateList csl = getResources().getColorStateList(R.drawable.text_drawable_text_press);
                ((CustomTypefaceButton) view).setTextColor(csl);
                ((CustomTypefaceButton) view).setText(R.string.header_done_close);
            }

            switch (currentTabId) {
            case 0:
                // On the bookmark tab, edit mode also means reordering: the drag and drop
                // listeners are attached on entry and removed on exit. The reload then redraws
                // rows with or without the drag icon.
                if (mEditMode) {
                    mMoveAble = true;
                    mBookmarkList.setDropListener(mDropListener);
                    mBookmarkList.setDragListener(mDragListener);
                } else {
                    mMoveAble = false;
                    mBookmarkList.setDropListener(null);
                    mBookmarkList.setDragListener(null);
                }

                loadBookmarkListView();
                break;
            case 1:
                // Preset rows have no edit mode, so the flag is cleared again before the reload.
                // onTabChanged hides the button on this tab anyway.
                mEditMode = false;
                loadPresetListView();
                break;
            case 2:
                // The reload redraws rows so delete buttons appear or disappear with the new mode.
                loadMyFilterListView();
                break;
            case 3:
                loadDownloadListView();
                break;
            }
        }
    };

    private TabHost.OnTabChangeListener mTabChangeListener = new TabHost.OnTabChangeListener() {
        @Override
        public void onTabChanged(String tabId) {
            // Every tab switch leaves edit mode and restores the button's "edit" look, so the new
            // tab opens in normal mode. The header setters are used because no button view is
            // passed in here.
            if (mEditMode) {
                mEditMode = false;
                mHeaderView.setImageFunctionButton(R.drawable.btn_drawable_header_edit);
                ColorStateList csl = getResources().getColorStateList(R.drawable.text_drawable_text_press_darkbase);
                mHeaderView.setColorFunctionButton(csl);
                mHeaderView.setTextFunctionButton(R.string.header_edit);
            }
            // Dragging belongs only to bookmark edit mode, so it is turned off together with the
            // edit flag.
            if (mMoveAble) {
                mMoveAble = false;
                mBookmarkList.setDragListener(null);
                mBookmarkList.setDropListener(null);
            }

            // The tags compared here must match those in initTab. An unknown tag reloads nothing
            // and leaves mCurrentTabType unchanged.
            if (tabId.equals("bookmark")) {
                mCurrentTabType = "bookmark";
                loadBookmarkListView();
            } else if (tabId.equals("preset")) {
                mCurrentTabType = "preset";
                loadPresetListView();
                // The preset tab has nothing to edit, so the button is hidden. The other load
                // methods set the button's visibility themselves from whether their list is empty.
                mHeaderView.setVisibilityFunctionButton(View.INVISIBLE);
            } else if (tabId.equals("myFilter")) {
                mCurrentTabType = "myFilter";
                loadMyFilterListView();
            } else if (tabId.equals("download")) {
                mCurrentTabType = "download";
                loadDownloadListView();
            }

        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.filter_manager_layout);

        // initActivity must run before loadBookmarkListView, because loading uses the list views
        // and mHeaderView that it looks up.
        initTab();
        initActivity();

        loadBookmarkListView();
    }

    @Override
    protected void onDestroy() {
        // Asks the runtime for a collection before teardown; the VM may ignore the request.
        System.gc();
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        // Persists all filter data whenever the activity leaves the foreground. This includes
        // bookmark toggles, reorders and deletes made here, and it also runs when the detail or
        // market screen is started.
        FileManager.getInstance().saveFilterListData(FilterManager.getInstance().getFilterData());
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refreshes the visible tab after a pause. On first start this follows onCreate's load, so
        // the second call only notifies the existing adapter.
        if (mCurrentTabType.equals("bookmark")) {
            loadBookmarkListView();
        } else if (mCurrentTabType.equals("preset")) {
            loadPresetListView();
        } else if (mCurrentTabType.equals("myFilter")) {
            loadMyFilterListView();
        } else if (mCurrentTabType.equals("download")) {
            loadDownloadListView();
        }
    }

    public void initActivity() {

        mHeaderView = (SpinnerHeaderView) findViewById(R.id.TitleLayout);
        // All three header buttons are made clickable; the function button's visibility is managed
        // later by the load methods.
        mHeaderView.setButtonClickable(true, true, true);
        mHeaderView.setOnClickHeaderListener(mHeaderListener);

        // The dropdown under the title offers two entries, the manager and the market, built from
        // a separate layout inside a PopupWindow.
        View inflateTitleLayout = View.inflate(this, R.layout.header_manager_title_spinner, null);
        mPopupWindow = new PopupWindow(this);
        mPopupWindow.setContentView(inflateTitleLayout);
        // Asks for a popup as wide as its parent and as tall as its content.
        mPopupWindow.setWindowLayoutMode(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        mPopupWindow.setOutsideTouchable(true);
        mPopupWindow.setFocusable(true);
        mPopupWindow.setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_rect_transparent));

        TextView manamgerText = (TextView) inflateTitleLayout.findViewById(R.id.FilterManagerText);
        TextView marketText = (TextView) inflateTitleLayout.findViewById(R.id.FilterMarketText);

        manamgerText.setTypeface(Global.getTypeface("FONT1"));
        marketText.setTypeface(Global.getTypeface("FONT1"));

        // Both entries share one listener, which branches on the clicked view's id.
        manamgerText.setOnClickListener(mPopupWindowTextClickListener);
        marketText.setOnClickListener(mPopupWindowTextClickListener);

        mBookmarkList = (MoveAbleListView) findViewById(R.id.BookmarkListView);
        mPresetList = (ListView) findViewById(R.id.PresetListView);
        mMyFilterList = (ListView) findViewById(R.id.MyFilterListView);
        mDownloadList = (ListView) findViewById(R.id.DownloadListView);

        mNoneBookmarkLayout = (ViewGroup) findViewById(R.id.NoneBookmarkLayout);
        mNoneMyfilterLayout = (ViewGroup) findViewById(R.id.NoneMyfilterLayout);
        mNoneDownloadLayout = (ViewGroup) findViewById(R.id.NoneDownloadLayout);

        mEditMode = false;
    }

    /**
     * Adds four tabs using the same indicator layout, each with its own drawable, label and
     * content view. The tag strings are what onTabChanged and mCurrentTabType compare, and the
     * order fixes the indices used in onFunctionButtonClick.
     */
    private void initTab() {
        TabHost tabHost = getTabHost();

        LayoutInflater inflater = LayoutInflater.from(getApplicationContext());
        View tab = inflater.inflate(R.layout.filter_manager_tab_item_layout, null);
        Button button = (Button) tab.findViewById(R.id.ItemTitle);
        button.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_drawable_filter_tab_bookmark));
        button.setText(R.string.header_bookmark);
        TabHost.TabSpec tabSpec = tabHost.newTabSpec("bookmark").setIndicator(tab).setContent(R.id.view1);
        tabHost.addTab(tabSpec);

        tab = inflater.inflate(R.layout.filter_manager_tab_item_layout, null);
        button = (Button) tab.findViewById(R.id.ItemTitle);
        button.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_drawable_filter_tab_preset));
        button.setText(R.string.header_preset);
        tabSpec = tabHost.newTabSpec("preset").setIndicator(tab).setContent(R.id.view2);
        tabHost.addTab(tabSpec);

        tab = inflater.inflate(R.layout.filter_manager_tab_item_layout, null);
        button = (Button) tab.findViewById(R.id.ItemTitle);
        button.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_drawable_filter_tab_myfilter));
        button.setText(R.string.header_myfilter);
        tabSpec = tabHost.newTabSpec("myFilter").setIndicator(tab).setContent(R.id.view3);
        tabHost.addTab(tabSpec);

        tab = inflater.inflate(R.layout.filter_manager_tab_item_layout, null);
        button = (Button) tab.findViewById(R.id.ItemTitle);
        button.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_drawable_filter_tab_download));
        button.setText(R.string.header_download);
        tabSpec = tabHost.newTabSpec("download").setIndicator(tab).setContent(R.id.view4);
        tabHost.addTab(tabSpec);

        // The change listener is set only after all four tabs exist.
        tabHost.setOnTabChangedListener(mTabChangeListener);
    }

    /**
     * Creates the adapter on the first call, bound to the list returned by FilterManager at that
     * moment. Later calls only notify it, so it keeps reading that same list object.
     */
    public void loadBookmarkListView() {
        if (mBookmarkListAdapter == null) {
            mBookmarkListAdapter = new FilterManagerAdapter(getApplicationContext(), R.layout.filter_manager_list_item_layout, FilterManager.getInstance().getBookMarkList(), "bookmark");
            mBookmarkListAdapter.setListener(mSelectedListener);
            mBookmarkList.setAdapter(mBookmarkListAdapter);
        } else {
            mBookmarkListAdapter.notifyDataSetChanged();
        }

        // An empty list shows its placeholder and hides the function button, since there is
        // nothing to edit or reorder.
        if (mBookmarkList.getCount() != 0) {
            mNoneBookmarkLayout.setVisibility(View.INVISIBLE);
            mHeaderView.setVisibilityFunctionButton(View.VISIBLE);
        } else {
            mNoneBookmarkLayout.setVisibility(View.VISIBLE);
            mHeaderView.setVisibilityFunctionButton(View.INVISIBLE);
        }
    }

    /**
     * Unlike the other tabs, presets have no empty placeholder and do not touch the function
     * button here.
     */
    public void loadPresetListView() {
        if (mPresetListAdapter == null) {
            mPresetListAdapter = new FilterManagerAdapter(getApplicationContext(), R.layout.filter_manager_list_item_layout, FilterManager.getInstance().getPresetList(), "preset");
            mPresetListAdapter.setListener(mSelectedListener);
            mPresetList.setAdapter(mPresetListAdapter);
        } else {
            mPresetListAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Same lazy-creation pattern as the bookmark tab, with its own placeholder and function-button
     * visibility.
     */
    public void loadMyFilterListView() {
        if (mMyFilterListAdapter == null) {
            mMyFilterListAdapter = new FilterManagerAdapter(getApplicationContext(), R.layout.filter_manager_list_item_layout, FilterManager.getInstance().getMyFilterList(), "myFilter");
            mMyFilterListAdapter.setListener(mSelectedListener);
            mMyFilterList.setAdapter(mMyFilterListAdapter);
        } else {
            mMyFilterListAdapter.notifyDataSetChanged();
        }

        if (mMyFilterList.getCount() != 0) {
            mNoneMyfilterLayout.setVisibility(View.INVISIBLE);
            mHeaderView.setVisibilityFunctionButton(View.VISIBLE);
        } else {
            mNoneMyfilterLayout.setVisibility(View.VISIBLE);
            mHeaderView.setVisibilityFunctionButton(View.INVISIBLE);
        }
    }

    /**
     * Same pattern again, for downloaded filters.
     */
    public void loadDownloadListView() {
        if (mDownloadListAdapter == null) {
            mDownloadListAdapter = new FilterManagerAdapter(getApplicationContext(), R.layout.filter_manager_list_item_layout, FilterManager.getInstance().getDownloadList(), "download");
            mDownloadListAdapter.setListener(mSelectedListener);
            mDownloadList.setAdapter(mDownloadListAdapter);
        } else {
            mDownloadListAdapter.notifyDataSetChanged();
        }

        if (mDownloadList.getCount() != 0) {
            mNoneDownloadLayout.setVisibility(View.INVISIBLE);
            mHeaderView.setVisibilityFunctionButton(View.VISIBLE);
        } else {
            mNoneDownloadLayout.setVisibility(View.VISIBLE);
            mHeaderView.setVisibilityFunctionButton(View.INVISIBLE);
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // No view gets special handling; every event is handed to the activity's own onTouchEvent.
        switch (v.getId()) {
        case R.id.FilterInfoLayout:
            break;
        }

        return super.onTouchEvent(event);
    }

    private View.OnClickListener mPopupWindowTextClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int id = v.getId();
            if (id == R.id.FilterManagerText) {
                // Both branches do their work 30 ms later on the main-thread handler rather than
                // inside the click. The manager entry only closes the popup, because this screen
                // is already the manager.
                mHandler.postDelayed(new Runnable() {
                    public void run() {
                        mPopupWindow.dismiss();
                    }
                }, 30);
            } else if (id == R.id.FilterMarketText) {
                mHandler.postDelayed(new Runnable() {
                    public void run() {
                        // Sets the header title, closes the popup and starts the market screen.
                        // finish() then removes this screen from the back stack.
                        mHeaderView.setCenterText(R.string.header_filter_market);
                        mPopupWindow.dismiss();
                        Intent intent = new Intent(FilterManagerActivity.this, FilterMarketActivity.class);
                        startActivity(intent);
                        finish();
                    }
                }, 30);
            }
        }
    };

    SelectedListener mSelectedListener = new SelectedListener() {
        @Override
        public void onItemClick(View v, FilterViewHolder h) {
            // The detail screen receives the tab type and the row's position in that tab's list.
            // The index must therefore match the list named by mCurrentTabType.
            Intent intent = new Intent(FilterManagerActivity.this, FilterManagerDetailViewActivity.class);
            intent.putExtra("SELECTED_FILTER", mCurrentTabType);
            intent.putExtra("SELECTED_FILTERED_IDX", h.index);
            startActivity(intent);
        }

        @Override
        public void onBookmarkClick(FilterViewHolder h, String type, boolean on) {
            // On the bookmark tab a tap always removes the item, and the on flag is ignored. The
            // size check skips an index that is past the end of the list, for example index 2 when
            // only two bookmarks remain.
            if (type.equals("bookmark")) {
                if(FilterManager.getInstance().getBookMarkList().size() > h.index) {
                    FilterData filterData = FilterManager.getInstance().getBookMarkList().get(h.index);
                    // The bookmark flag is cleared on the object before it is taken out of the
                    // bookmark list.
                    filterData.mBookmark = false;
                    ToastManager.show(getApplicationContext(), R.string.filter_remove_bookmark, Toast.LENGTH_LONG);
                    FilterManager.getInstance().removeFilterData(filterData, "bookmark");
                    mBookmarkListAdapter.notifyDataSetChanged();
    
                    // After a removal the placeholder is shown and the button hidden once the last
                    // bookmark is gone.
                    if (mBookmarkList.getCount() == 0) {
                        mNoneBookmarkLayout.setVisibility(View.VISIBLE);
                        mHeaderView.setVisibilityFunctionButton(View.INVISIBLE);
                    }
                }
            } else if (type.equals("preset")) {
                // On the other tabs, on gives the direction: the adapter passes true for an
                // unbookmarked row and false for a bookmarked one. The flag is set on the
                // FilterData, which is then added to or removed from the bookmark list.
                FilterData filterData = FilterManager.getInstance().getPresetList().get(h.index);
                filterData.mBookmark = on;
                if (on) {
                    ToastManager.show(getApplicationContext(), R.string.filter_add_bookmark, Toast.LENGTH_LONG);
                    FilterManager.getInstance().addFilterData(filterData, "bookmark");
                } else {
                    ToastManager.show(getApplicationContext(), R.string.filter_remove_bookmark, Toast.LENGTH_LONG);
                    FilterManager.getInstance().removeFilterData(filterData, "bookmark");
                }
                mPresetListAdapter.notifyDataSetChanged();
            } else if (type.equals("myFilter")) {
                FilterData filterData = FilterManager.getInstance().getMyFilterList().get(h.index);
                filterData.mBookmark = on;
                if (on) {
                    ToastManager.show(getApplicationContext(), R.string.filter_add_bookmark, Toast.LENGTH_LONG);
                    FilterManager.getInstance().addFilterData(filterData, "bookmark");
                } else {
                    ToastManager.show(getApplicationContext(), R.string.filter_remove_bookmark, Toast.LENGTH_LONG);
                    FilterManager.getInstance().removeFilterData(filterData, "bookmark");
                }
                mMyFilterListAdapter.notifyDataSetChanged();
            } else if (type.equals("download")) {
                FilterData filterData = FilterManager.getInstance().getDownloadList().get(h.index);
                filterData.mBookmark = on;
                if (on) {
                    ToastManager.show(getApplicationContext(), R.string.filter_add_bookmark, Toast.LENGTH_LONG);
                    FilterManager.getInstance().addFilterData(filterData, "bookmark");
                } else {
                    ToastManager.show(getApplicationContext(), R.string.filter_remove_bookmark, Toast.LENGTH_LONG);
                    FilterManager.getInstance().removeFilterData(filterData, "bookmark");
                }
                mDownloadListAdapter.notifyDataSetChanged();
            }
        }

        @Override
        public void onDeleteFilter(FilterViewHolder h, String type) {
            // Only the myFilter and download tabs can delete. The filter is first dropped from the
            // bookmarks if it is bookmarked, then removed from its own list, and then its before
            // and after images are deleted from storage.
            if (type.equals("myFilter")) {
                FilterData filterData = FilterManager.getInstance().getMyFilterList().get(h.index);
                if (filterData.mBookmark) {
                    FilterManager.getInstance().removeFilterData(filterData, "bookmark");
                }
                // The tab's display name is inserted into the delete message template.
                String alert = String.format(getString(R.string.filter_delete), getString(R.string.header_myfilter));
                ToastManager.show(getApplicationContext(), alert, Toast.LENGTH_LONG);
                FilterManager.getInstance().removeFilterData(filterData, type);
                // Local filters' images are named by mLocalId; for example, id 7 gives
                // local_7_before.jpg and local_7_after.jpg.
                FileManager.getInstance().deleteFilterImage("local_" + filterData.mLocalId + "_before.jpg");
                FileManager.getInstance().deleteFilterImage("local_" + filterData.mLocalId + "_after.jpg");
                mMyFilterListAdapter.notifyDataSetChanged();

                // Once the last filter is deleted, the placeholder appears and the function button
                // is hidden.
                if (mMyFilterList.getCount() == 0) {
                    mNoneMyfilterLayout.setVisibility(View.VISIBLE);
                    mHeaderView.setVisibilityFunctionButton(View.INVISIBLE);
                }
            } else if (type.equals("download")) {
                FilterData filterData = FilterManager.getInstance().getDownloadList().get(h.index);
                if (filterData.mBookmark) {
                    FilterManager.getInstance().removeFilterData(filterData, "bookmark");
                }
                String alert = String.format(getString(R.string.filter_delete), getString(R.string.header_download));
                ToastManager.show(getApplicationContext(), alert, Toast.LENGTH_LONG);
                FilterManager.getInstance().removeFilterData(filterData, type);
                // Downloaded filters' images are named by mServerId; for example, 1005 gives
                // server_1005_before.jpg and server_1005_after.jpg.
                FileManager.getInstance().deleteFilterImage("server_" + filterData.mServerId + "_before.jpg");
                FileManager.getInstance().deleteFilterImage("server_" + filterData.mServerId + "_after.jpg");
                mDownloadListAdapter.notifyDataSetChanged();

                if (mDownloadList.getCount() == 0) {
                    mNoneDownloadLayout.setVisibility(View.VISIBLE);
                    mHeaderView.setVisibilityFunctionButton(View.INVISIBLE);
                }
            }
        }
    };

    /**
     * Binds one FilterData list to rows. listType records which tab the adapter serves and is
     * passed back to the listener. As an inner class, it reads the activity's mEditMode and
     * mMoveAble on every bind.
     */
    public class FilterManagerAdapter extends BaseAdapter {
        private LayoutInflater inflater;
        private ArrayList<FilterData> src;
        private int layout;
        private String listType;
        private SelectedListener listener;

        public FilterManagerAdapter(Context context, int layout, ArrayList<FilterData> src, String type) {
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            this.src = src;
            this.layout = layout;
            this.listType = type;
        }

        public void setListener(SelectedListener sl) {
            this.listener = sl;
        }

        @Override
        public int getCount() {
            // A null list is treated as empty.
            return src != null ? src.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            return src != null ? src.get(position) : null;
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0, so item ids do not tell rows apart.
            return 0;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup group) {
            // Views are inflated and looked up once per recycled row, then cached in a
            // FilterViewHolder stored as the row's tag.
            if (convertView == null) {
                convertView = inflater.inflate(layout, group, false);

                FilterViewHolder holder = new FilterViewHolder();
                holder.mainView = (ViewGroup) convertView.findViewById(R.id.MainBg);
                holder.filterInfoLayout = (ViewGroup) convertView.findViewById(R.id.FilterInfoLayout);
                holder.name = (TextView) convertView.findViewById(R.id.FilterName);
                holder.dec = (TextView) convertView.findViewById(R.id.FilterDec);
                holder.moveIcon = (ImageView) convertView.findViewById(R.id.DragIcon);
                holder.bookmark = (RelativeLayout) convertView.findViewById(R.id.BookmarkButton);
                holder.delete = (RelativeLayout) convertView.findViewById(R.id.DeleteButton);
                holder.producer = (TextView) convertView.findViewById(R.id.Producer);
                holder.producerIcon = (ImageView) convertView.findViewById(R.id.ProducerIcon);
                holder.marketFilterMark = (ImageView) convertView.findViewById(R.id.MarketFilterMark);
                holder.serverId = (TextView) convertView.findViewById(R.id.FilterServerId);
                holder.icon = (ImageDownloadView) convertView.findViewById(R.id.ListIcon);
                convertView.setTag(holder);
            }

            FilterViewHolder holder = (FilterViewHolder) convertView.getTag();
            // The holder is also tagged onto each clickable child. This lets click handlers read
            // the holder's index when the click happens, and that index is the position of the
            // row's latest bind.
            holder.mainView.setTag(holder);
            holder.mainView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Row taps are ignored while in edit mode, and also when no listener has been
                    // set.
                    if (listener != null && mEditMode == false) {
                        FilterViewHolder temp = (FilterViewHolder) v.getTag();
                        listener.onItemClick(v, temp);
                    }
                }
            });

            holder.name.setText(src.get(position).mTitle);
            holder.name.setTypeface(Global.getTypeface("HELVETICA_BOLD"));

            String fileName;
            // server ids of 1000 and above belong to market filters
            if (src.get(position).mServerId != 0 && src.get(position).mServerId < 1000) {
                holder.marketFilterMark.setVisibility(View.INVISIBLE);
                holder.serverId.setVisibility(View.GONE);
                // This name has no .jpg extension, unlike the other two branches; for example, id
                // 42 gives server_42_after.
                fileName = new StringBuffer().append("server_").append(src.get(position).mServerId).append("_after").toString();
                Bitmap bitmap = FileManager.getInstance().getBitmapResource(fileName, Global.THUMBNAIL_SIZE, Global.THUMBNAIL_SIZE, true,true);
                holder.icon.setImageBitmap(bitmap);
            } else if (src.get(position).mServerId != 0 && src.get(position).mServerId >= 1000) {
                // Market rows show the market mark and their server id.
                holder.marketFilterMark.setVisibility(View.VISIBLE);
                holder.serverId.setText(String.valueOf(src.get(position).mServerId));
                holder.serverId.setVisibility(View.VISIBLE);

                fileName = new StringBuffer().append("server_").append(src.get(position).mServerId).append("_after.jpg").toString();
                String url;
                Bitmap bitmap = FileManager.getInstance().readFilterThumbImageFromSD(fileName);
                // The icon is cleared before the download starts, so a recycled row does not keep
                // the previous row's picture. The download key is TAG followed by
                // "filter_after_thumbnail" and the filter's image URL.
                if (bitmap == null) {
                    SmartLog.e(TAG, "Request Filter image download");
                    holder.icon.setImageBitmap(null);
                    url = TAG + "filter_after_thumbnail" + src.get(position).mFilterImageURL;
                    holder.icon.setImageUrl(url, src.get(position).mFilterImageURL, Global.THUMBNAIL_SIZE);
                } else {
                    holder.icon.setImageBitmap(bitmap);
                }
            } else {
                holder.marketFilterMark.setVisibility(View.INVISIBLE);
                holder.serverId.setVisibility(View.GONE);
                fileName = new StringBuffer().append("local_").append(src.get(position).mLocalId).append("_after.jpg").toString();
                Bitmap bitmap = FileManager.getInstance().readFilterThumbImageFromSD(fileName);
                // A local filter with no stored thumbnail shows a blank icon.
                if(bitmap == null) {
                    holder.icon.setImageBitmap(null);
                } else {
                    holder.icon.setImageBitmap(bitmap);
                }
            }

            holder.dec.setText(src.get(position).mDescription);
            holder.dec.setTypeface(Global.getTypeface("HELVETICA"));

            holder.producer.setText(src.get(position).mSignature);
            holder.producer.setTypeface(Global.getTypeface("HELVETICA"));

            // Row backgrounds alternate by position: even rows are white and odd rows grey, so
            // position 0 is white and position 1 is grey.
            if (position % 2 == 0) {
                holder.mainView.setBackgroundResource(R.drawable.list_bg_white_press);
            } else {
                holder.mainView.setBackgroundResource(R.drawable.list_bg_gray_press);
            }

            holder.bookmark.setTag(holder);
            // A fresh listener is attached on each bind. A bookmarked row reports false, meaning
            // remove, and an unbookmarked row reports true, meaning add.
            if (src.get(position).mBookmark) {
                holder.bookmark.setSelected(true);

                holder.bookmark.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        FilterViewHolder temp = (FilterViewHolder) v.getTag();
                        if (listener != null) {
                            listener.onBookmarkClick(temp, listType, false);
                        }
                    }
                });
            } else {
                holder.bookmark.setSelected(false);
                holder.bookmark.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        FilterViewHolder temp = (FilterViewHolder) v.getTag();
                        if (listener != null) {
                            listener.onBookmarkClick(temp, listType, true);
                        }
                    }
                });
            }
            // In drag mode the drag icon takes the bookmark button's place.
            if (mMoveAble) {
                holder.moveIcon.setVisibility(View.VISIBLE);
                holder.bookmark.setVisibility(View.GONE);
            } else {
                holder.moveIcon.setVisibility(View.GONE);
                holder.bookmark.setVisibility(View.VISIBLE);
            }
            // On the myFilter and download tabs, edit mode overrides the visibility set just
            // above: the bookmark button is hidden and the delete button is shown. Other tabs
            // never show the delete button.
            if (listType.equals("myFilter") || listType.equals("download")) {
                if (mEditMode) {
                    holder.bookmark.setVisibility(View.GONE);
                    holder.delete.setVisibility(View.VISIBLE);
                    holder.delete.setTag(holder);
                    holder.delete.setVisibility(View.VISIBLE);
                    holder.delete.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            FilterViewHolder holder = (FilterViewHolder) v.getTag();
                            // The holder read here gives the row's current index, which
                            // onDeleteFilter uses to find the filter in the tab's list.
                            listener.onDeleteFilter(holder, listType);
                        }
                    });
                } else {
                    holder.bookmark.setVisibility(View.VISIBLE);
                    holder.delete.setVisibility(View.GONE);
                }
            } else {
                holder.delete.setVisibility(View.GONE);
            }
            // The index is recorded last; listeners read it only when clicked, so they see this
            // value.
            holder.index = position;
            return convertView;
        }
    }

    /**
     * Caches one row's child views. index is the adapter position from that row's latest bind.
     */
    public class FilterViewHolder {
        ViewGroup mainView;
        TextView dec;
        TextView name;
        ImageView moveIcon;
        ImageView producerIcon;
        ImageDownloadView icon;
        RelativeLayout bookmark;
        RelativeLayout delete;
        TextView producer;
        ImageView marketFilterMark;
        TextView serverId;
        ViewGroup filterInfoLayout;
        int index;
    }

    /**
     * Nothing happens while dragging; the list is reordered only when the item is dropped.
     */
    MoveAbleListView.DragListener mDragListener = new MoveAbleListView.DragListener() {
        @Override
        public void drag(int from, int to) {
        }
    };

    MoveAbleListView.DropListener mDropListener = new MoveAbleListView.DropListener() {
        @Override
        public void drop(int from, int to) {
            // The dragged bookmark is looked up by its start position, and FilterManager is asked
            // to move it from from to to. invalidateViews then redraws the visible rows from the
            // adapter's list.
            FilterData filterData = FilterManager.getInstance().getBookMarkList().get(from);
            FilterManager.getInstance().changeFilterOrder(filterData, from, to);
            mBookmarkList.invalidateViews();
        }
    };

    /**
     * Implemented by mSelectedListener; adapters call it with the tapped row's holder and, for
     * bookmark and delete taps, their listType.
     */
    public interface SelectedListener {
        void onItemClick(View v, FilterViewHolder h);

        void onBookmarkClick(FilterViewHolder h, String type, boolean on);

        void onDeleteFilter(FilterViewHolder h, String type);
    }
}
