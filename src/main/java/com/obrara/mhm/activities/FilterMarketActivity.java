/*
 * Shows the filter market as three tabs, featured, popular and new. Each tab has its own result
 * list, adapter, parser, paging cursor and updating flag, all keyed by one type string that also
 * names the tab and the server list type. Loading a tab creates its adapter once and sends the
 * first request for 50 items; mNetworkEventListener appends each parsed page, stores the last
 * server id as the next cursor or marks the last page, and refreshes the list. The adapter adds a
 * footer row that shows a spinner during a request or a "more" row that asks for the next page.
 * Download taps go through mMarketListListener, which checks the pay pass flag or the free
 * download count before filterDownload stores the filter and fetches its two images.
 */
package com.obrara.mhm.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.obrara.mhm.Global;
import com.obrara.mhm.R;
import com.obrara.mhm.file.FileManager;
import com.obrara.mhm.filter.FilterData;
import com.obrara.mhm.filter.FilterManager;
import com.obrara.mhm.filter.NoticeInfo;
import com.obrara.mhm.imagedownloader.ImageDownloadManager;
import com.obrara.mhm.network.NetworkEventListener;
import com.obrara.mhm.network.NetworkManager;
import com.obrara.mhm.network.api.MarketNetworkApi;
import com.obrara.mhm.parser.ServerFilterParsor;
import com.obrara.mhm.preference.MHPreferenceManager;
import com.obrara.mhm.starwars.StarWarsActivity;
import com.obrara.mhm.view.ClearableEditText;
import com.obrara.mhm.view.ImageDownloadView;
import com.obrara.mhm.view.SpinnerHeaderView;
import com.obrara.mhm.view.ToastManager;

import java.util.ArrayList;

public class FilterMarketActivity extends BaseTabActivity
{
    /**
     * TAG is the first-execution key checked in onResume and the prefix of thumbnail cache keys in
     * getView; it equals the key showMeTheMagicHour writes for this class.
     */
    private static final String TAG = FilterMarketActivity.class.getSimpleName();
    
    /**
     * Preference key holding the id of the notice the user chose not to see again; it reads as 0
     * when unset or after showMeTheMagicHour resets it.
     */
    private static final String NOTICE_ID = "NOTICE_ID";
    
    private View mProgressBar;
    private SpinnerHeaderView mHeaderView;
    
    /**
     * Drop-down under the header title that switches between the filter manager and this market.
     */
    private PopupWindow mPopupWindow;
    
    private Button mSearchButton;
    private ClearableEditText mSearchInput;
    
    private ListView mFeaturedList;
    private FilterMarketAdapter mFeaturedAadapter;
    private ArrayList<FilterData> mFeaturedResult;
    private ServerFilterParsor mFeaturedParsor;
    /**
     * Per-tab paging state. LastPage hides the footer row once a page comes back with fewer than
     * 50 items. Updating is true from a request until its complete or fail event. LastId is the
     * server id of the last loaded item, sent as the cursor for the next page.
     */
    private boolean mFeaturedLastPage = false;
    private boolean mFeaturedUpdating = false;
    private int mFeaturedLastId;
    
    private ListView mPopularList;
    private FilterMarketAdapter mPopularAdapter;
    private ArrayList<FilterData> mPopularResult;
    private ServerFilterParsor mPopularParsor;
    /**
     * Popular has no LastPage field, because isLastPage always answers true for it.
     */
    private boolean mPopularUpdating = false;
    private int mPopularLastId;
    
    private ListView mNewFilterList;
    private FilterMarketAdapter mNewFilterAdapter;
    private ArrayList<FilterData> mNewFilterResult;
    private ServerFilterParsor mNewFilterParsor;
    private boolean mNewFilterLastPage = false;
    private boolean mNewFilterUpdating = false;
    private int mNewFilterLastId;
    
    private Handler mHandler = new Handler();
    
    /**
     * Matches the id of the first tab added in initTab, so onResume reloads the featured list
     * until a tab change updates this field.
     */
    private String mCurrentTabType = "featured";
    
    /**
     * Adapter of the list last passed to onListInvalidate; filterDownload refreshes it so a
     * just-downloaded row switches to the installed button.
     */
    private BaseAdapter mCurrentAdapter;
    
    private NoticeInfo mNoticeInfo;
    
    private static final int DIALOG_FIRST_VISIT_AT_MARKET = 1;
    private static final int DIALOG_FREE_VERSION = 2;
    private static final int DIALOG_NOTICE = 3;
    
    /**
     * Localized notice text chosen by showNotice and read when onCreateDialog builds
     * DIALOG_NOTICE.
     */
    private String mNoticeMessage;
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.filter_market_layout);
        
        // Tabs are built first, initActivity then finds the list views, and loadFeaturedListView
        // needs those views, so it must come last.
        initTab();
        initActivity();
        
        // Creates the featured adapter and sends its first request; onResume calls the loader
        // again right after, but the adapter then exists, so no second request goes out.
        loadFeaturedListView();
    }
    
    @Override
    protected void onPause()
    {
        // Writes FilterManager's filter data each time the activity pauses, so filters added by
        // downloads here are saved.
        FileManager.getInstance().saveFilterListData(FilterManager.getInstance().getFilterData());
        
        super.onPause();
    }
    
    @Override
    protected void onResume()
    {
        super.onResume();
        
        // Reattaches the list of the tab last selected; a tab whose adapter already exists is only
        // reattached, not reloaded from the server.
        if (mCurrentTabType.equals("featured"))
        {
            loadFeaturedListView();
        } else if (mCurrentTabType.equals("popular"))
        {
            loadPopularListView();
        } else if (mCurrentTabType.equals("new"))
        {
            loadNewFilterListView();
        }
        
        // Shows the market introduction when MHPreferenceManager reports a first execution for
        // TAG.
        if (MHPreferenceManager.getInstance().isFirstExcution(TAG))
        {
            showDialog(DIALOG_FIRST_VISIT_AT_MARKET);
        }
    }
    
    @Override
    protected void onDestroy()
    {
        System.gc();
        super.onDestroy();
    }
    
    public void initActivity()
    {
        mProgressBar = findViewById(R.id.camera_progress);
        
        mHeaderView = (SpinnerHeaderView) findViewById(R.id.TitleLayout);
        mHeaderView.setButtonClickable(true, true, false);
        mHeaderView.setOnClickHeaderListener(mHeaderListener);
        
        View v = View.inflate(this, R.layout.header_manager_title_spinner, null);
        
        // A background drawable together with outside-touchable and focusable lets taps outside
        // the popup and the back key dismiss it.
        mPopupWindow = new PopupWindow(this);
        mPopupWindow.setContentView(v);
        mPopupWindow.setWindowLayoutMode(WindowManager.LayoutParams.FILL_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        mPopupWindow.setOutsideTouchable(true);
        mPopupWindow.setFocusable(true);
        mPopupWindow.setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_rect_transparent));
        
        TextView FilterManagerText = (TextView) v.findViewById(R.id.FilterManagerText);
        TextView FilterMarketText = (TextView) v.findViewById(R.id.FilterMarketText);
        
        FilterManagerText.setTypeface(Global.getTypeface("FONT1"));
        FilterMarketText.setTypeface(Global.getTypeface("FONT1"));
        
        FilterManagerText.setOnClickListener(mPopupWindowTextClickListener);
        FilterMarketText.setOnClickListener(mPopupWindowTextClickListener);
        
        mFeaturedList = (ListView) findViewById(R.id.FeaturedListView);
        mPopularList = (ListView) findViewById(R.id.PopularListView);
        mNewFilterList = (ListView) findViewById(R.id.NewListView);
        mSearchButton = (Button) findViewById(R.id.SearchButton);
        mSearchButton.setOnClickListener(mButtonListener);
        mSearchInput = (ClearableEditText) findViewById(R.id.SearchInputText);
        // The keyboard search action runs searchFilter directly, without the credits keyword check
        // the button has; returning false keeps the default editor handling.
        mSearchInput.setOnEditorActionListener(new TextView.OnEditorActionListener()
        {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
            {
                if (actionId == EditorInfo.IME_ACTION_SEARCH)
                {
                    searchFilter(mSearchInput.getText().toString());
                }
                
                return false;
            }
        });
        
        mSearchInput.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
                
            }
            
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
                
            }
            
            @Override
            public void afterTextChanged(Editable s)
            {
                // The search button exists only while there is text, so an empty search can come
                // only from the keyboard action, which searchFilter answers with a toast.
                if (mSearchInput.getText().length() > 0)
                {
                    mSearchButton.setVisibility(View.VISIBLE);
                    mSearchButton.setClickable(true);
                } else
                {
                    mSearchButton.setVisibility(View.GONE);
                    mSearchButton.setClickable(false);
                }
            }
        });
    }
    
    SpinnerHeaderView.SpinnerHeaderListener mHeaderListener = new SpinnerHeaderView.SpinnerHeaderListener()
    {
        @Override
        public void onTitleTextClick(View view)
        {
            // Centers the popup under the title, taking the third child of the header's first
            // child as the title layout. w = title width / 2 - popup width / 2; a 300 px title and
            // a 100 px popup give 150 - 50 = 100 px from the header's left edge. The negative y
            // offset lifts the popup by the title's top inset.
            ViewGroup v = (ViewGroup) mHeaderView.getChildAt(0);
            View titleLayout = v.getChildAt(2);
            int w = titleLayout.getRight() - titleLayout.getLeft();
            w /= 2;
            w -= mPopupWindow.getWidth() / 2;
            mPopupWindow.showAsDropDown(mHeaderView, w, -titleLayout.getTop());
        }
        
        @Override
        public void onPreviousButtonClick(View previousButton)
        {
            // Goes through the overridden finish, which cancels pending image downloads and
            // network requests.
            FilterMarketActivity.this.finish();
        }
        
        @Override
        public void onFunctionButtonClick(View functionButton)
        {
            
        }
    };
    
    View.OnClickListener mButtonListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            if (v.getId() == R.id.SearchButton)
            {
                // The exact text "show me the credit" opens StarWarsActivity instead of searching;
                // any other text goes to searchFilter.
                if (mSearchInput.getText().toString().equals("show me the credit"))
                {
                    Intent intent = new Intent(FilterMarketActivity.this, StarWarsActivity.class);
                    startActivity(intent);
                } else
                {
                    searchFilter(mSearchInput.getText().toString());
                }
            }
        }
    };
    
    public void searchFilter(String keyword)
    {
        // There are three outcomes. An empty keyword shows a toast. The reset keyword clears guide
        // flags and counters through showMeTheMagicHour. Anything else hides the keyboard and
        // opens FilterSearchResultActivity with the keyword as SEARCH_WORD.
        if (keyword.equals(""))
        {
            ToastManager.show(getApplicationContext(), R.string.input_search_word, Toast.LENGTH_LONG);
        } else if (keyword.equals("show me the magichour"))
        {
            ToastManager.show(getApplicationContext(), "[Setting Reset!!]", Toast.LENGTH_LONG);
            showMeTheMagicHour();
        } else
        {
            mSearchInput.hideKeyboard();
            Intent filterSearchResultIntent = new Intent(getApplicationContext(), FilterSearchResultActivity.class);
            filterSearchResultIntent.putExtra("SEARCH_WORD", keyword);
            
            startActivity(filterSearchResultIntent);
        }
    }
    
    private View.OnClickListener mPopupWindowTextClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            if (v.getId() == R.id.FilterManagerText)
            {
                // Both choices run 30 ms later on the main-thread handler. Choosing the manager
                // sets the header title, dismisses the popup, opens FilterManagerActivity and
                // finishes this activity, which cancels its downloads and requests.
                mHandler.postDelayed(new Runnable()
                {
                    public void run()
                    {
                        mHeaderView.setCenterText(R.string.my_filter);
                        mPopupWindow.dismiss();
                        Intent intent = new Intent(FilterMarketActivity.this, FilterManagerActivity.class);
                        startActivity(intent);
                        
                        finish();
                    }
                }, 30);
            } else if (v.getId() == R.id.FilterMarketText)
            {
                // Choosing the market item only closes the popup, since this screen is already the
                // market.
                mHandler.postDelayed(new Runnable()
                {
                    public void run()
                    {
                        mPopupWindow.dismiss();
                    }
                }, 30);
            }
        }
    };
    
    private TabHost.OnTabChangeListener mTabChangeListener = new TabHost.OnTabChangeListener()
    {
        @Override
        public void onTabChanged(String tabId)
        {
            // Hides the keyboard before switching tabs; the null check covers a call made before
            // initActivity assigns the field.
            if (mSearchInput != null)
            {
                mSearchInput.hideKeyboard();
            }
            
            // These are the tab ids set in initTab. Each branch records the tab for onResume and
            // loads that tab's list.
            if (tabId.equals("featured"))
            {
                mCurrentTabType = "featured";
                loadFeaturedListView();
            } else if (tabId.equals("popular"))
            {
                mCurrentTabType = "popular";
                loadPopularListView();
            } else if (tabId.equals("new"))
            {
                mCurrentTabType = "new";
                loadNewFilterListView();
            }
        }
    };
    
    private void initTab()
    {
        TabHost tabHost = getTabHost();
        LayoutInflater inflater = LayoutInflater.from(getApplicationContext());
        TabHost.TabSpec tabSpec;
        View tabIndicator;
        
        // Each tab gets a fresh indicator inflated from the same item layout, styled by its own
        // background drawable and title. The tab id string is the same type string used for lists,
        // paging state and server requests.
        tabIndicator = inflater.inflate(R.layout.filter_manager_tab_item_layout, null);
        Button featuredTab = ((Button) tabIndicator.findViewById(R.id.ItemTitle));
        featuredTab.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_drawable_market_tab_featured));
        featuredTab.setText(R.string.header_featured);
        tabSpec = tabHost.newTabSpec("featured").setIndicator(tabIndicator).setContent(R.id.view1);
        tabHost.addTab(tabSpec);
        
        tabIndicator = inflater.inflate(R.layout.filter_manager_tab_item_layout, null);
        Button popularTab = ((Button) tabIndicator.findViewById(R.id.ItemTitle));
        popularTab.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_drawable_market_tab_popular));
        popularTab.setText(R.string.header_popular);
        tabSpec = tabHost.newTabSpec("popular").setIndicator(tabIndicator).setContent(R.id.view2);
        tabHost.addTab(tabSpec);
        
        tabIndicator = inflater.inflate(R.layout.filter_manager_tab_item_layout, null);
        Button newTab = ((Button) tabIndicator.findViewById(R.id.ItemTitle));
        newTab.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_drawable_market_tab_new));
        newTab.setText(R.string.header_new);
        tabSpec = tabHost.newTabSpec("new").setIndicator(tabIndicator).setContent(R.id.view3);
        tabHost.addTab(tabSpec);
        
        // Set after all three tabs are added, so adding the first tab does not trigger a load
        // before initActivity has found the list views.
        tabHost.setOnTabChangedListener(mTabChangeListener);
    }
    
    /**
     * The result list and adapter are created once, and only the call that creates the adapter
     * sends the first request. Later calls just reattach the adapter and mark it current through
     * onListInvalidate.
     */
    public void loadFeaturedListView()
    {
        mFeaturedList.setVisibility(View.VISIBLE);
        
        if (mFeaturedResult == null)
        {
            mFeaturedResult = new ArrayList<FilterData>();
        }
        
        if (mFeaturedAadapter == null)
        {
            mFeaturedAadapter = new FilterMarketAdapter(getApplicationContext(), R.layout.filter_market_list_item_layout, mFeaturedResult, "featured");
            mFeaturedAadapter.setListListener(mMarketListListener);
            reqFilterList("featured");
        }
        
        mFeaturedList.setAdapter(mFeaturedAadapter);
        mMarketListListener.onListInvalidate("featured");
    }
    
    /**
     * Same create-once pattern for popular. Because isLastPage is always true for popular, its
     * list shows no "more" row, only the spinner row during a request.
     */
    public void loadPopularListView()
    {
        mPopularList.setVisibility(View.VISIBLE);
        
        if (mPopularResult == null)
        {
            mPopularResult = new ArrayList<FilterData>();
        }
        
        if (mPopularAdapter == null)
        {
            mPopularAdapter = new FilterMarketAdapter(getApplicationContext(), R.layout.filter_market_list_item_layout, mPopularResult, "popular");
            mPopularAdapter.setListListener(mMarketListListener);
            reqFilterList("popular");
        }
        
        mPopularList.setAdapter(mPopularAdapter);
        mMarketListListener.onListInvalidate("popular");
    }
    
    /**
     * Same create-once pattern for the new list, which pages like featured.
     */
    public void loadNewFilterListView()
    {
        mNewFilterList.setVisibility(View.VISIBLE);
        
        if (mNewFilterResult == null)
        {
            mNewFilterResult = new ArrayList<FilterData>();
        }
        
        if (mNewFilterAdapter == null)
        {
            mNewFilterAdapter = new FilterMarketAdapter(getApplicationContext(), R.layout.filter_market_list_item_layout, mNewFilterResult, "new");
            mNewFilterAdapter.setListListener(mMarketListListener);
            reqFilterList("new");
        }
        
        mNewFilterList.setAdapter(mNewFilterAdapter);
        mMarketListListener.onListInvalidate("new");
    }
    
    /**
     * Starts a list at cursor 0 with a fresh parser for the type, asking for 50 items. The parser
     * is kept in a field because the complete event reads its mResult and reqNextPage reuses it.
     * An unknown type changes no state and sends nothing.
     */
    public void reqFilterList(String type)
    {
        // Marking the list as updating before the request makes the adapter's footer show the
        // spinner from the next redraw on.
        setUpdateState(type, true);
        
        if (type.equals("featured"))
        {
            mFeaturedParsor = new ServerFilterParsor();
            MarketNetworkApi.reqMarketFilterList(mNetworkEventListener, mFeaturedParsor, type, 50, 0);
        } else if (type.equals("popular"))
        {
            mPopularParsor = new ServerFilterParsor();
            MarketNetworkApi.reqMarketFilterList(mNetworkEventListener, mPopularParsor, type, 50, 0);
        } else if (type.equals("new"))
        {
            mNewFilterParsor = new ServerFilterParsor();
            MarketNetworkApi.reqMarketFilterList(mNetworkEventListener, mNewFilterParsor, type, 50, 0);
        }
    }
    
    /**
     * Continues a list from its stored last server id with the existing parser, then refreshes the
     * adapter so the footer turns into a spinner while the page loads. For example, after a
     * featured page whose last item has server id 812, this sends a count of 50 and a cursor of
     * 812.
     */
    public void reqNextPage(String type)
    {
        setUpdateState(type, true);
        
        if (type.equals("featured"))
        {
            MarketNetworkApi.reqMarketFilterList(mNetworkEventListener, mFeaturedParsor, type, 50, mFeaturedLastId);
            ((FilterMarketAdapter) mFeaturedList.getAdapter()).notifyDataSetChanged();
        } else if (type.equals("popular"))
        {
            MarketNetworkApi.reqMarketFilterList(mNetworkEventListener, mPopularParsor, type, 10, mPopularLastId); // PopularFilter 호출후 10개로 제한되어 있음
            ((FilterMarketAdapter) mPopularList.getAdapter()).notifyDataSetChanged();
        } else if (type.equals("new"))
        {
            MarketNetworkApi.reqMarketFilterList(mNetworkEventListener, mNewFilterParsor, type, 50, mNewFilterLastId);
            ((FilterMarketAdapter) mNewFilterList.getAdapter()).notifyDataSetChanged();
        }
    }
    
    /**
     * Unknown types are ignored here, and the getters below report them as not updating and not on
     * the last page.
     */
    public void setUpdateState(String type, boolean updating)
    {
        if (type.equals("featured"))
        {
            mFeaturedUpdating = updating;
        } else if (type.equals("popular"))
        {
            mPopularUpdating = updating;
        } else if (type.equals("new"))
        {
            mNewFilterUpdating = updating;
        }
    }
    
    public boolean isUpdateState(String type)
    {
        if (type.equals("featured"))
        {
            return mFeaturedUpdating;
        } else if (type.equals("popular"))
        {
            return mPopularUpdating;
        } else if (type.equals("new"))
        {
            return mNewFilterUpdating;
        }
        
        return false;
    }
    
    /**
     * Only ever called with true in this class, so once a list is marked finished its "more" row
     * stays hidden until the activity is recreated.
     */
    public void setLastPage(String type, boolean lastPage)
    {
        if (type.equals("featured"))
        {
            mFeaturedLastPage = lastPage;
        } else if (type.equals("popular"))
        {
            // the popular list is always treated as the last page
        } else if (type.equals("new"))
        {
            mNewFilterLastPage = lastPage;
        }
    }
    
    /**
     * Popular always reports true, so its adapter never adds a "more" row and no popular next page
     * is requested from the footer.
     */
    public boolean isLastPage(String type)
    {
        if (type.equals("featured"))
        {
            return mFeaturedLastPage;
        } else if (type.equals("popular"))
        {
            return true;
        } else if (type.equals("new"))
        {
            return mNewFilterLastPage;
        }
        
        return false;
    }
    
    @Override
    public void finish()
    {
        // Cancels all pending image downloads and this listener's network requests before the
        // activity closes.
        ImageDownloadManager.cancelAllDownload();
        NetworkManager.getInstance().cancelRequest(mNetworkEventListener);
        
        super.finish();
    }
    
    /**
     * Shows the notice only if its id differs from the stored NOTICE_ID, which defaults to 0. The
     * message is picked by device language: ko, ja and zh get their own text, and every other
     * language gets the English one. For example, notice id 7 with stored id 0 shows the dialog;
     * after "don't show again" stores 7, the same notice is skipped.
     */
    private void showNotice()
    {
        if (mNoticeInfo != null)
        {
            int currentNoticeId = PreferenceManager.getDefaultSharedPreferences(this).getInt(NOTICE_ID, 0);
            
            if (mNoticeInfo.id != currentNoticeId)
            {
                String language = getResources().getConfiguration().locale.getLanguage();
                
                if ("ko".equals(language))
                {
                    mNoticeMessage = mNoticeInfo.messageKr;
                } else if ("ja".equals(language))
                {
                    mNoticeMessage = mNoticeInfo.messageJa;
                } else if ("zh".equals(language))
                {
                    mNoticeMessage = mNoticeInfo.messageZh;
                } else
                {
                    mNoticeMessage = mNoticeInfo.messageEn;
                }
                
                // showDialog builds the dialog through onCreateDialog, which reads mNoticeMessage,
                // so the message must be set first.
                showDialog(DIALOG_NOTICE);
            }
        }
    }
    
    /**
     * True while fewer than 3 free downloads have been counted. Counts 0, 1 and 2 allow a
     * download; the third download raises the count to 3, which blocks the next one.
     */
    public boolean checkFreeDownloadCount()
    {
        return (PreferenceManager.getDefaultSharedPreferences(this).getInt("FREE_VERSION_DOWNLOAD_COUNT", 0) < 3);
    }
    
    /**
     * Records the filter locally, tells the user, logs the download to the server, refreshes the
     * current list, raises the free download count and queues both images. A null filter does
     * nothing.
     */
    private void filterDownload(final FilterData filterData)
    {
        if (filterData != null)
        {
            FilterManager.getInstance().addFilterData(filterData, "download");
            ToastManager.show(getApplicationContext(), R.string.download_complete, Toast.LENGTH_LONG);
            
            MarketNetworkApi.sendDownloadCountLog(mNetworkEventListener, filterData.mServerId);
            
            if (mCurrentAdapter != null)
            {
                mCurrentAdapter.notifyDataSetChanged();
            }
            
            // The count rises on every download, including those made with the pay pass, since
            // onDownloadFilter calls this method in both cases.
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            SharedPreferences.Editor editor = pref.edit();
            int countTmp = pref.getInt("FREE_VERSION_DOWNLOAD_COUNT", 0);
            editor.putInt("FREE_VERSION_DOWNLOAD_COUNT", ++countTmp);
            editor.commit();
            
            // Each filter gets two image jobs, saved to FileManager's filter image path with no
            // caching or decoding. Index 0 fetches the original image as server_<id>_before.jpg
            // and index 1 the filtered image as server_<id>_after.jpg; for server id 42 the files
            // are server_42_before.jpg and server_42_after.jpg.
            ArrayList<ImageDownloadManager.ImageInfo> imgInfoList = new ArrayList<ImageDownloadManager.ImageInfo>();
            for (int i = 0; i < 2; i++)
            {
                ImageDownloadManager.ImageInfo imgInfo = new ImageDownloadManager.ImageInfo();
                imgInfo.targetDir = FileManager.getInstance().getFilterImagePath();
                if (i == 0)
                {
                    imgInfo.imageURL = filterData.mOriginImageURL;
                    imgInfo.targetName = "server_" + filterData.mServerId + "_before.jpg";
                } else
                {
                    imgInfo.imageURL = filterData.mFilterImageURL;
                    imgInfo.targetName = "server_" + filterData.mServerId + "_after.jpg";
                }
                imgInfo.caching = false;
                imgInfo.deleteAfterDecoding = false;
                imgInfo.decoding = false;
                imgInfo.listener = mImageDownloadListener;
                
                imgInfoList.add(imgInfo);
            }
            // Requests go out only after both infos are built, in list order: before, then after.
            for (ImageDownloadManager.ImageInfo imgInfo : imgInfoList)
            {
                ImageDownloadManager.getInstance(getApplicationContext()).ReqDownload(imgInfo);
            }
        }
    }
    
    /**
     * In the private MHM preferences, sets to true the flags keyed by the simple class names of
     * five activities, this one included. In the default preferences, resets the free download
     * count and the stored notice id to 0, so the download limit starts over and any notice with a
     * nonzero id shows again.
     */
    public void showMeTheMagicHour()
    {
        SharedPreferences.Editor guides = getSharedPreferences("MHM", Context.MODE_PRIVATE).edit();
        guides.putBoolean(FilterThumbnailActivity.class.getSimpleName(), true);
        guides.putBoolean(FilterEditorActivity.class.getSimpleName(), true);
        guides.putBoolean(FilterSavePreviewActivity.class.getSimpleName(), true);
        guides.putBoolean(FilterPreviewActivity.class.getSimpleName(), true);
        guides.putBoolean(FilterMarketActivity.class.getSimpleName(), true);
        guides.commit();
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = pref.edit();
        editor.putInt("FREE_VERSION_DOWNLOAD_COUNT", 0);
        editor.putInt(NOTICE_ID, 0);
        editor.commit();
    }
    
    /**
     * Adapter over one tab's result list. It holds a reference to that list, so rows appended by
     * the network listener appear after notifyDataSetChanged. It asks the activity for the
     * updating and last-page state of its listType to size the footer.
     */
    public class FilterMarketAdapter extends BaseAdapter
    {
        private Context context;
        private LayoutInflater inflater;
        private ArrayList<FilterData> src;
        private int layout;
        private MarketListListener listener;
        private String listType;
        
        public FilterMarketAdapter(Context context, int layout, ArrayList<FilterData> src, String listType)
        {
            this.context = context;
            this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            this.src = src;
            this.layout = layout;
            this.listType = listType;
        }
        
        public void setListListener(MarketListListener listener)
        {
            this.listener = listener;
        }
        
        /**
         * Adds one extra row while updating (the spinner) or while more pages may exist (the
         * "more" row), and none once the last page is reached and no request runs. For example, 50
         * loaded featured items, idle and not on the last page, give 51 rows, with row 50 being
         * "more". After a 20-item page, 70 items on the last page give 70 rows.
         */
        public int getCount()
        {
            if (FilterMarketActivity.this.isUpdateState(listType))
            {
                return src.size() + 1;
            } else
            {
                if (FilterMarketActivity.this.isLastPage(listType))
                {
                    return src.size();
                } else
                {
                    return src.size() + 1;
                }
            }
        }
        
        /**
         * Returns null; the click listeners look rows up by holder.index instead.
         */
        public Object getItem(int position)
        {
            return null;
        }
        
        public long getItemId(int position)
        {
            return position;
        }
        
        public View getView(int position, View convertView, ViewGroup parent)
        {
            // Rows are recycled, so the holder, click listeners and tags are set once per inflated
            // view, and every branch below must reset every visibility it touches.
            if (convertView == null)
            {
                convertView = inflater.inflate(layout, parent, false);
                
                FilterViewHolder holder = new FilterViewHolder();
                holder.mainView = (ViewGroup) convertView.findViewById(R.id.MainBg);
                holder.name = (TextView) convertView.findViewById(R.id.FilterName);
                holder.dec = (TextView) convertView.findViewById(R.id.FilterDec);
                holder.serverId = (TextView) convertView.findViewById(R.id.FilterServerId);
                holder.producer = (TextView) convertView.findViewById(R.id.Producer);
                holder.bookmarkCount = (TextView) convertView.findViewById(R.id.BookmarkCount);
                holder.more = (LinearLayout) convertView.findViewById(R.id.More);
                holder.spinner = (ImageView) convertView.findViewById(R.id.Spinner);
                holder.installedButton = (Button) convertView.findViewById(R.id.InstalledButton);
                holder.downloadButton = (Button) convertView.findViewById(R.id.DownloadButton);
                holder.downloadButton.setOnClickListener(downloadListener);
                holder.downloadButton.setTag(holder);
                holder.thumbImage = (ImageDownloadView) convertView.findViewById(R.id.ThumbImage);
                
                convertView.setTag(holder);
                convertView.setOnClickListener(viewClickListener);
            }
            
            FilterViewHolder holder = (FilterViewHolder) convertView.getTag();
            
            // The row at src.size() is the footer: a spinner with a rotating animation while a
            // request runs, otherwise the "more" row. getCount creates this row only in those two
            // states.
            if (position == src.size())
            {
                if (FilterMarketActivity.this.isUpdateState(listType))
                {
                    holder.mainView.setVisibility(View.GONE);
                    holder.more.setVisibility(View.GONE);
                    Animation ani = AnimationUtils.loadAnimation(context, R.anim.repeat_rotate_ani);
                    holder.spinner.startAnimation(ani);
                    holder.spinner.setVisibility(View.VISIBLE);
                } else
                {
                    holder.mainView.setVisibility(View.GONE);
                    holder.more.setVisibility(View.VISIBLE);
                    holder.spinner.clearAnimation();
                    holder.spinner.setVisibility(View.GONE);
                }
            } else
            {
                holder.mainView.setVisibility(View.VISIBLE);
                holder.more.setVisibility(View.GONE);
                holder.spinner.clearAnimation();
                holder.spinner.setVisibility(View.GONE);
                
                holder.name.setText(src.get(position).mTitle);
                holder.dec.setText(src.get(position).mDescription);
                holder.serverId.setText(String.valueOf(src.get(position).mServerId));
                holder.producer.setText(src.get(position).mSignature);
                holder.bookmarkCount.setText(String.valueOf(src.get(position).mDownloadCount));
                
                // Clears the recycled bitmap before the new URL loads, so a reused row does not
                // show the previous filter's thumbnail in the meantime. The cache key joins TAG, a
                // fixed label and the image URL.
                holder.thumbImage.setImageBitmap(null);
                holder.thumbImage.setImageUrl(TAG + "filter_after_list" + src.get(position).mFilterImageURL, src.get(position).mFilterImageURL, Global.THUMBNAIL_SIZE);
                
                // Downloaded filters show the installed button instead of the download button.
                if (FilterManager.getInstance().isDownloadFilter(src.get(position).mServerId))
                {
                    holder.installedButton.setVisibility(View.VISIBLE);
                    holder.downloadButton.setVisibility(View.GONE);
                } else
                {
                    holder.installedButton.setVisibility(View.GONE);
                    holder.downloadButton.setVisibility(View.VISIBLE);
                }
                
                // Backgrounds alternate: even positions white, odd positions gray.
                if (position % 2 == 0)
                {
                    holder.mainView.setBackgroundResource(R.drawable.list_bg_white_press);
                } else
                {
                    holder.mainView.setBackgroundResource(R.drawable.list_bg_gray_press);
                }
            }
            
            // index ties the recycled row and its download button, both tagged with this holder,
            // to the item currently shown.
            holder.index = position;
            
            return convertView;
        }
        
        /**
         * Cached in the row's tag; index is the position last bound by getView.
         */
        public class FilterViewHolder
        {
            ViewGroup mainView;
            ImageDownloadView thumbImage;
            TextView name;
            TextView dec;
            TextView serverId;
            TextView producer;
            TextView bookmarkCount;
            Button installedButton;
            Button downloadButton;
            LinearLayout more;
            ImageView spinner;
            int index;
        }
        
        /**
         * A tap on the footer requests the next page unless a request is already running; a tap on
         * an item opens it through the listener.
         */
        View.OnClickListener viewClickListener = new View.OnClickListener()
        {
            public void onClick(View v)
            {
                FilterViewHolder holder = (FilterViewHolder) v.getTag();
                if (holder.index == src.size())
                {
                    if (!FilterMarketActivity.this.isUpdateState(listType))
                    {
                        reqNextPage(listType);
                    }
                } else
                {
                    listener.onItemClick(v, holder.index);
                }
            }
        };
        
        /**
         * Finds the item through the holder tagged on the button, then lets the listener decide on
         * the download and mark this list's adapter as current.
         */
        View.OnClickListener downloadListener = new View.OnClickListener()
        {
            public void onClick(View v)
            {
                FilterViewHolder holder = (FilterViewHolder) v.getTag();
                FilterData filterData = src.get(holder.index);
                if (listener != null)
                {
                    listener.onDownloadFilter(filterData);
                    listener.onListInvalidate(listType);
                }
            }
        };
    }
    
    /**
     * Callbacks from the adapter to the activity for item taps, download requests and marking a
     * list's adapter as current.
     */
    public interface MarketListListener
    {
        public void onItemClick(View v, int position);
        
        public void onDownloadFilter(FilterData filterData);
        
        public void onListInvalidate(String listType);
    }
    
    /**
     * Passed with each image job in filterDownload; completion, error and progress are all
     * accepted without action.
     */
    ImageDownloadManager.ImageDownloadManagerListener mImageDownloadListener = new ImageDownloadManager.ImageDownloadManagerListener()
    {
        @Override
        public void onImageDownloadComplete(String event, ImageDownloadManager.ImageInfo downloadInfo)
        {
            if (event.equals("IMAGE_MANAGER_IMAGE_DOWNLOAD_COMPLETE"))
            {
                // nothing to do on completion
            } else if (event.equals("IMAGE_MANAGER_IMAGE_DOWNLOAD_ERROR"))
            {
                // nothing to do on error
            }
        }
        
        @Override
        public void progressDownload(int downloadCount)
        {
        }
    };
    
    /**
     * One listener serves all three lists and the download log, and event names select the list.
     * On completion the parsed page is appended. A page under 50 items marks the list finished;
     * otherwise the last item's server id becomes the next cursor. The list is then refreshed. A
     * failure only clears the updating flag, so the footer offers another try wherever the list is
     * not finished.
     */
    private NetworkEventListener mNetworkEventListener = new NetworkEventListener()
    {
        @Override
        public void onNetworkEvent(String event, int errorCode)
        {
            if (event == "NETWORK_S_FEATURED_LIST_REQUSET_COMPLETE")
            {
                setUpdateState("featured", false);
                mFeaturedResult.addAll(mFeaturedParsor.mResult);
                
                // For example, a page of 50 whose last server id is 812 stores 812, while a page
                // of 30 marks the list finished and keeps the old cursor.
                if (mFeaturedParsor.mResult.size() < 50)
                {
                    setLastPage("featured", true);
                } else
                {
                    FilterData filterData = mFeaturedResult.get(mFeaturedResult.size() - 1);
                    mFeaturedLastId = filterData.mServerId;
                }
                
                // Only the featured response is checked for notice info here; showNotice decides
                // whether to show it.
                if (mFeaturedParsor.mNoticeInfo != null)
                {
                    mNoticeInfo = mFeaturedParsor.mNoticeInfo;
                    showNotice();
                }
                
                // Cleared because reqNextPage reuses this parser and its results are already
                // copied into mFeaturedResult, so the next page does not append them twice.
                mFeaturedParsor.mResult.clear();
                
                ((FilterMarketAdapter) mFeaturedList.getAdapter()).notifyDataSetChanged();
            } else if (event == "NETWORK_S_FEATURED_LIST_REQUSET_FAIL")
            {
                setUpdateState("featured", false);
                ((FilterMarketAdapter) mFeaturedList.getAdapter()).notifyDataSetChanged();
            }
            
            if (event == "NETWORK_S_POPULAR_LIST_REQUSET_COMPLETE")
            {
                setUpdateState("popular", false);
                mPopularResult.addAll(mPopularParsor.mResult);
                
                // Popular follows the same rule, but setLastPage ignores popular and isLastPage
                // already treats it as finished.
                if (mPopularParsor.mResult.size() < 50)
                {
                    setLastPage("popular", true);
                } else
                {
                    FilterData filterData = mPopularResult.get(mPopularResult.size() - 1);
                    mPopularLastId = filterData.mServerId;
                }
                
                mPopularParsor.mResult.clear();
                
                ((FilterMarketAdapter) mPopularList.getAdapter()).notifyDataSetChanged();
            } else if (event == "NETWORK_S_POPULAR_LIST_REQUSET_FAIL")
            {
                setUpdateState("popular", false);
                ((FilterMarketAdapter) mPopularList.getAdapter()).notifyDataSetChanged();
            }
            
            if (event == "NETWORK_S_NEW_LIST_REQUSET_COMPLETE")
            {
                setUpdateState("new", false);
                mNewFilterResult.addAll(mNewFilterParsor.mResult);
                
                if (mNewFilterParsor.mResult.size() < 50)
                {
                    setLastPage("new", true);
                } else
                {
                    FilterData filterData = mNewFilterResult.get(mNewFilterResult.size() - 1);
                    mNewFilterLastId = filterData.mServerId;
                }
                
                mNewFilterParsor.mResult.clear();
                
                ((FilterMarketAdapter) mNewFilterList.getAdapter()).notifyDataSetChanged();
            } else if (event == "NETWORK_S_NEW_LIST_REQUSET_FAIL")
            {
                setUpdateState("new", false);
                ((FilterMarketAdapter) mNewFilterList.getAdapter()).notifyDataSetChanged();
            }
            
        }
    };
    
    /**
     * Item taps open the detail screen with the current tab name, the tapped position, all three
     * result lists and call_by_activity set to 1 as extras.
     */
    private MarketListListener mMarketListListener = new MarketListListener()
    {
        @Override
        public void onItemClick(View v, int position)
        {
            Intent intent = new Intent(FilterMarketActivity.this, FilterMarketDetailViewActivity.class);
            intent.putExtra("SELECTED_FILTER", mCurrentTabType);
            intent.putExtra("SELECTED_FILTERED_IDX", position);
            intent.putExtra("featured", mFeaturedResult);
            intent.putExtra("popular", mPopularResult);
            intent.putExtra("new", mNewFilterResult);
            intent.putExtra("call_by_activity", 1);
            startActivity(intent);
        }
        
        // Only records which adapter filterDownload should refresh; it does not redraw anything
        // itself.
        @Override
        public void onListInvalidate(String listType)
        {
            if (listType.equals("featured"))
            {
                mCurrentAdapter = mFeaturedAadapter;
            } else if (listType.equals("popular"))
            {
                mCurrentAdapter = mPopularAdapter;
            } else if (listType.equals("new"))
            {
                mCurrentAdapter = mNewFilterAdapter;
            }
        }
        
        @Override
        public void onDownloadFilter(FilterData filterData)
        {
            // Users with the iab_has_pay_pass flag in the MHM preferences download without limit.
            // Others download while checkFreeDownloadCount holds and otherwise get
            // checkFreeVersion(true).
            if (!(getSharedPreferences("MHM", Context.MODE_PRIVATE).getBoolean("iab_has_pay_pass", false)))
            {
                if (checkFreeDownloadCount())
                {
                    filterDownload(filterData);
                } else
                {
                    checkFreeVersion(true);
                }
            } else
            {
                filterDownload(filterData);
            }
        }
    };
    
    /**
     * On a back key press, cancels downloads and requests at key down, then passes the event on so
     * normal back handling still runs.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event)
    {
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK)
        {
            if (event.getAction() == KeyEvent.ACTION_DOWN)
            {
                ImageDownloadManager.cancelAllDownload();
                NetworkManager.getInstance().cancelRequest(mNetworkEventListener);
            }
        }
        
        return super.dispatchKeyEvent(event);
    }
    
    /**
     * Builds the three dialogs by id. Each button handler calls removeDialog so the next
     * showDialog builds a fresh dialog, which the notice needs in order to pick up a new
     * mNoticeMessage.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;
        
        switch (id)
        {
            case DIALOG_FIRST_VISIT_AT_MARKET:
                dialog = new AlertDialog.Builder(this).setMessage(R.string.first_visit_at_market).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        removeDialog(DIALOG_FIRST_VISIT_AT_MARKET);
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    public void onCancel(DialogInterface dlg)
                    {
                        removeDialog(DIALOG_FIRST_VISIT_AT_MARKET);
                    }
                }).create();
                break;
            
            case DIALOG_FREE_VERSION:
                // This dialog cannot be cancelled. OK just closes it; the other button opens the
                // app's store page through ACTION_VIEW and finishes this activity.
                dialog = new AlertDialog.Builder(this).setTitle("Notice").setMessage(getString(R.string.free_version_alert)).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int whichButton)
                    {
                        removeDialog(DIALOG_FREE_VERSION);
                    }
                }).setNegativeButton(R.string.android_market_open_page, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        Intent ackMsg = new Intent(Intent.ACTION_VIEW);
                        ackMsg.setData(Uri.parse("market://details?id=com.obrara.mhm"));
                        startActivity(ackMsg);
                        finish();
                    }
                }).setCancelable(false).create();
                break;
            case DIALOG_NOTICE:
                dialog = new AlertDialog.Builder(this).setTitle(R.string.notice).setMessage(mNoticeMessage).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int whichButton)
                    {
                        removeDialog(DIALOG_NOTICE);
                    }
                }).setNegativeButton(R.string.dont_show_again, new DialogInterface.OnClickListener()
                {
                    // Dismisses the dialog and stores this notice's id as NOTICE_ID, so showNotice
                    // skips it until a notice with another id arrives or the id is reset.
                    public void onClick(DialogInterface dialog, int whichButton)
                    {
                        removeDialog(DIALOG_NOTICE);
                        
                        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                        SharedPreferences.Editor editor = pref.edit();
                        editor.putInt(NOTICE_ID, mNoticeInfo.id);
                        editor.commit();
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    public void onCancel(DialogInterface dlg)
                    {
                        removeDialog(DIALOG_NOTICE);
                    }
                }).create();
                break;
        }
        return dialog;
    }
    
}
