/*
 * Shows market filters one at a time in a horizontal image slider, with the current filter's
 * title, description and a download button below it. The intent decides the source: caller 1
 * passes the featured, popular and new lists and gets a header popup to switch between them, while
 * caller 2 passes search results. selectedFilterList points mCurrentList at the list for
 * mCurrentTab, or starts a MarketNetworkApi request when that list is empty, and the network
 * callback fills the list and refreshes the adapter. Downloading fetches a filter's before and
 * after images, registers the filter with FilterManager after the second completion, and counts
 * downloads in preferences, which checkFreeDownloadCount caps for unpaid users.
 */
package com.obrara.mhm.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.obrara.mhm.Global;
import com.obrara.mhm.R;
import com.obrara.mhm.file.FileManager;
import com.obrara.mhm.filter.FilterData;
import com.obrara.mhm.filter.FilterManager;
import com.obrara.mhm.filter.market.ImageSliderAdapter;
import com.obrara.mhm.imagedownloader.ImageDownloadManager;
import com.obrara.mhm.network.NetworkEventListener;
import com.obrara.mhm.network.api.MarketNetworkApi;
import com.obrara.mhm.parser.ServerFilterParsor;
import com.obrara.mhm.view.CustomTypefaceButton;
import com.obrara.mhm.view.SpinnerHeaderView;
import com.obrara.mhm.view.ToastManager;
import com.obrara.mhm.view.ViewSliderPlain;

import java.util.ArrayList;

public class FilterMarketDetailViewActivity extends BaseActivity
{
    private static final String TAG = FilterMarketDetailViewActivity.class.getSimpleName();
    
    /**
     * Id handled by onCreateDialog; any other id makes it return null.
     */
    private static final int DIALOG_FREE_VERSION = 2;
    
    private View                    mProgressBar;
    
    private Handler                 mHandler;
    
    /**
     * Which screen opened this one, read from the "call_by_activity" extra: 1 supplies the three
     * market lists and the tab popup, 2 supplies search results, and any other value makes
     * initIntentData call finish.
     */
    private int                     mCaller                     = 0;
    
    /**
     * Slider position chosen first, from the SELECTED_FILTERED_IDX extra; it falls back to 1 when
     * the extra is absent.
     */
    private int                     mSelectedFilterIdx;
    /**
     * One of "featured", "popular", "new" or "search_result"; selectedFilterList, the popup
     * listener and the network callback all compare against it to decide what mCurrentList points
     * at.
     */
    private String                  mCurrentTab;
    private ArrayList<FilterData>   mFeaturedList;
    private ArrayList<FilterData>   mPopularList;
    private ArrayList<FilterData>   mNewFilterList;
    private ArrayList<FilterData>   mSearchResultList;
    /**
     * Alias of whichever list the slider shows. changeViewState indexes into it, so it must hold a
     * list with the selected position before a selection is handled.
     */
    private ArrayList<FilterData>   mCurrentList;
    
    private SpinnerHeaderView       mHeaderView;
    private TextView                mFilterNameTextBottom;
    private TextView                mFilterDescriptionTextBottom;
    private PopupWindow             mPopupWindow;
    
    private ViewSliderPlain         mImageGallery;
    private ImageSliderAdapter      mImageSliderAdapter;
    private View                    mArrowLeft;
    private View                    mArrowRight;
    private CustomTypefaceButton    mDownloadBtn;
    
    /**
     * A parser is created per request in reqFilterList and read by the network callback, which
     * moves its mResult into the matching list.
     */
    private ServerFilterParsor      mFeaturedParsor;
    private ServerFilterParsor      mPopularParsor;
    private ServerFilterParsor      mNewFilterParsor;
    
    /**
     * Filter at the current slider position, set by changeViewState; the download button and the
     * post-download installed check act on it.
     */
    private FilterData              mFilterData;
    
    /**
     * The filter whose two images are being fetched, kept so the completion handler can register
     * it even if the slider has moved on.
     */
    private FilterData              mDownloadingFilter;
    /**
     * True from the moment the two downloads are queued until the first of them completes; the
     * second completion then sees false.
     */
    private boolean                 mImageDownloading;
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // initIntentData runs before initActivity so mCaller and mCurrentTab are known when the
        // header and the first list are set up.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.filter_market_detail_view_layout);
        initIntentData();
        initActivity();
    }
    
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        System.gc();
    }

    public void initIntentData()
    {
        Intent incomming_intent = getIntent();
        mSelectedFilterIdx = incomming_intent.getIntExtra("SELECTED_FILTERED_IDX", 1);
        mCurrentTab = incomming_intent.getStringExtra("SELECTED_FILTER");
        mCaller = incomming_intent.getIntExtra("call_by_activity", 0);
        if (mCaller == 1)
        {
            // The lists arrive as serializable extras; an absent extra gives null, which
            // selectedFilterList treats like an empty list.
            mFeaturedList = (ArrayList<FilterData>)incomming_intent.getSerializableExtra("featured");
            mPopularList = (ArrayList<FilterData>)incomming_intent.getSerializableExtra("popular");
            mNewFilterList = (ArrayList<FilterData>)incomming_intent.getSerializableExtra("new");
        }
        else if (mCaller == 2)
        {
            mSearchResultList = (ArrayList<FilterData>)incomming_intent.getSerializableExtra("search_result");
        }
        else
        {
            finish();
        }
    }
    
    public void initActivity()
    {
        mProgressBar = findViewById(R.id.camera_progress);
        
        mHandler = new Handler();
        
        if (mCaller == 1)
        {
            mHeaderView = (SpinnerHeaderView)findViewById(R.id.TitleLayout);
            // Only this branch builds mPopupWindow, which onTitleTextClick shows; the
            // search-result branch passes false as the first flag and builds no popup.
            mHeaderView.setButtonClickable(true, true, false);
            mHeaderView.setOnClickHeaderListener(mHeaderListener);
            View v = View.inflate(this, R.layout.header_market_title_spinner, null);
            mPopupWindow = new PopupWindow(this);
            mPopupWindow.setContentView(v);
            // Full width and content height. Outside touches, focus and a background drawable
            // together let the popup close when the user taps elsewhere; on older platform
            // versions a popup without a background does not dismiss on outside touches.
            mPopupWindow.setWindowLayoutMode(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            mPopupWindow.setOutsideTouchable(true);
            mPopupWindow.setFocusable(true);
            mPopupWindow.setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_rect_transparent));
            TextView featuredText = (TextView)v.findViewById(R.id.FeaturedText);
            TextView popularText = (TextView)v.findViewById(R.id.PopularText);
            TextView newText = (TextView)v.findViewById(R.id.NewFilterText);
            featuredText.setTypeface(Global.getTypeface("FONT1"));
            popularText.setTypeface(Global.getTypeface("FONT1"));
            newText.setTypeface(Global.getTypeface("FONT1"));
            
            // All three labels share one listener that branches on the view id.
            featuredText.setOnClickListener(mPopupWindowTextClickListener);
            popularText.setOnClickListener(mPopupWindowTextClickListener);
            newText.setOnClickListener(mPopupWindowTextClickListener);
        }
        else 
        {
            mHeaderView = (SpinnerHeaderView)findViewById(R.id.TitleLayout);
            mHeaderView.setButtonClickable(false, true, false);
            mHeaderView.setOnClickHeaderListener(mHeaderListener);
        }
        
        mFilterNameTextBottom = (TextView)findViewById(R.id.FilterNameText_Bottom);
        mFilterDescriptionTextBottom = (TextView)findViewById(R.id.FilterDescription_Bottom);
        mFilterNameTextBottom.setTypeface(Global.getTypeface("HELVETICA_BOLD"));
        mFilterDescriptionTextBottom.setTypeface(Global.getTypeface("HELVETICA"));
        
        mImageGallery = (ViewSliderPlain)findViewById(R.id.ImageGallery);
        mDownloadBtn = (CustomTypefaceButton)findViewById(R.id.DownloadBtn);
        
        mDownloadBtn.setOnClickListener(mButtonClickListener);
        
        mArrowLeft = findViewById(R.id.ArrowLeft);
        mArrowRight = findViewById(R.id.ArrowRight);
        
        mArrowLeft.setOnClickListener(mArrowClickListener);
        mArrowRight.setOnClickListener(mArrowClickListener);
        
        mImageSliderAdapter = new ImageSliderAdapter(getApplicationContext());
        mImageGallery.setAdapter(mImageSliderAdapter);
        
        // The adapter gets its data before the initial selection is made. If the list is still
        // being fetched, the adapter receives whatever mCurrentList holds now and the network
        // callback hands it the filled list later.
        selectedFilterList();
        
        // Worked case: with no SELECTED_FILTERED_IDX extra the index is 1, so the second filter is
        // preselected.
        mImageGallery.setSelection(mSelectedFilterIdx);
        mImageGallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view,
                    int pos, long id)
            {
                // changeViewState runs first because it sets mFilterData, which the installed
                // check just below reads.
                changeViewState(pos);
                
                // The same button is reused as the user swipes, so each selection sets its look
                // completely: an installed filter gets the grey, disabled Installed style that
                // setDownloadBtnDisable also applies, any other filter gets the enabled Download
                // style with its pressed-state text colors.
                if (FilterManager.getInstance().isDownloadFilter(mFilterData.mServerId)) 
                {
                    mDownloadBtn.setText(getResources().getString(R.string.btn_installed));
                    mDownloadBtn.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_installed));
                    mDownloadBtn.setTextColor(getResources().getColor(R.color.gray2));
                    mDownloadBtn.setEnabled(false);
                }
                else
                {
                    mDownloadBtn.setText(getResources().getString(R.string.btn_download));
                    mDownloadBtn.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_drawable_download));
                    ColorStateList csl = getResources().getColorStateList(R.drawable.text_drawable_text_press_darkbase);
                    mDownloadBtn.setTextColor(csl);
                    mDownloadBtn.setEnabled(true);
                }
                
                mImageSliderAdapter.setPosition(pos);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView)
            {
                // With nothing selected the detail area is cleared and both arrows and the button
                // are hidden; changeViewState shows them again on the next selection.
                mArrowLeft.setVisibility(View.INVISIBLE);
                mArrowRight.setVisibility(View.INVISIBLE);
                mFilterNameTextBottom.setText("");
                mFilterDescriptionTextBottom.setText("");
                mDownloadBtn.setVisibility(View.INVISIBLE);
            }
        });
    }
    
    private SpinnerHeaderView.SpinnerHeaderListener mHeaderListener = new SpinnerHeaderView.SpinnerHeaderListener()
    {
        @Override
        public void onFunctionButtonClick(View v)
        {
        }

        @Override
        public void onPreviousButtonClick(View v)
        {
            finish();
        }

        @Override
        public void onTitleTextClick(View v)
        {
            // Center the popup under the header's title view
            ViewGroup HeaderView = (ViewGroup)mHeaderView.getChildAt(0);
            View titleView = HeaderView.getChildAt(2);
            // Worked case: a 200 px wide title and a 300 px popup give 100 - 150 = -50, shifting
            // the popup 50 px left of the header's edge; the negative y offset lifts it by the
            // title's top position inside the header.
            int title_view_margin = (titleView.getRight() - titleView.getLeft())/2;
            final int PopUpWindowMargin =  mPopupWindow.getWidth() / 2;
            
            int xOffset = title_view_margin - PopUpWindowMargin;

            mPopupWindow.showAsDropDown(mHeaderView, xOffset, -titleView.getTop());
        }
    };
    
    private View.OnClickListener mPopupWindowTextClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            // Each label follows one pattern: if its tab is already shown the popup is just
            // closed, otherwise mCurrentTab is switched and selectedFilterList reloads the slider
            // before the popup closes. Dismissal is posted with a 30 ms delay rather than done at
            // once.
            if (v.getId() == R.id.FeaturedText)
            {
                if ("featured".equals(mCurrentTab))
                {
                    mHandler.postDelayed(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            mPopupWindow.dismiss();
                        }
                    }, 30L);
                    // Returning here skips the reset to position 0 at the end, so picking the tab
                    // already shown keeps the user's place.
                    return;
                }
                mCurrentTab = "featured";
                selectedFilterList();
                
                mHandler.postDelayed(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        mPopupWindow.dismiss();
                    }
                }, 30L);
            }
            else if (v.getId() == R.id.PopularText)
            {
                if ("popular".equals(mCurrentTab))
                {
                    mHandler.postDelayed(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            mPopupWindow.dismiss();
                        }
                    }, 30L);
                    return;
                }
                mCurrentTab = "popular";
                selectedFilterList();
                
                mHandler.postDelayed(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        mPopupWindow.dismiss();
                    }
                }, 30L);
            }
            else if (v.getId() == R.id.NewFilterText)
            {
                if ("new".equals(mCurrentTab))
                {
                    mHandler.postDelayed(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            mPopupWindow.dismiss();
                        }
                    }, 30L);
                    return;
                }
                mCurrentTab = "new";
                selectedFilterList();
                
                mHandler.postDelayed(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        mPopupWindow.dismiss();
                    }
                }, 30L);
            }
            
            // Only a tab switch reaches this point. The check keeps changeViewState from calling
            // get(0) on an empty or missing list.
            if (mCurrentList == null || mCurrentList.size() == 0)
                return;
            
            // After a switch the slider goes back to the first filter, and the texts and arrows
            // are refreshed for index 0 directly.
            mImageGallery.setSelection(0);
            changeViewState(0);
        }
    };
    
    private View.OnClickListener mButtonClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            // An installed filter is recognised by comparing the button text with the installed
            // label; such clicks stop here.
            if (v.equals(mDownloadBtn) && mDownloadBtn.getText().toString().equals(getResources().getString(R.string.btn_installed)))
                return;
            
            // The download goes through mMarketListListener, the same callback interface the
            // market list screen uses, so the paid and free-limit checks apply here too.
            if (mMarketListListener != null)
            {
                mMarketListListener.onDownloadFilter(mFilterData);
            }
        }
    };
    
    private View.OnClickListener mArrowClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            if (v.equals(mArrowLeft))
            {
                // The arrows move the slider by feeding it a D-pad key code; a null event is
                // passed to onKeyDown.
                mImageGallery.onKeyDown(KeyEvent.KEYCODE_DPAD_LEFT, null);
            }
            else if (v.equals(mArrowRight))
            {
                mImageGallery.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, null);
            }
        }
    };
    
    /**
     * Gives the button the same installed look as onItemSelected does; called after a download
     * completes.
     */
    private void setDownloadBtnDisable()
    {
        mDownloadBtn.setText(getResources().getString(R.string.btn_installed));
        mDownloadBtn.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_installed));
        mDownloadBtn.setTextColor(getResources().getColor(R.color.gray2));
        mDownloadBtn.setEnabled(false);
    }
    
    /**
     * Loads the filter at pos into mFilterData and the bottom texts, then shows only the arrows
     * that have somewhere to go. Worked case: with 5 filters, pos 0 hides the left arrow, pos 4
     * hides the right one, pos 2 shows both, and a single filter hides both. pos must be a valid
     * index of mCurrentList.
     */
    private void changeViewState(int pos)
    {
        mFilterData = mCurrentList.get(pos);
        
        mFilterNameTextBottom.setText(mFilterData.mTitle);
        mFilterDescriptionTextBottom.setText(mFilterData.mDescription);
        mDownloadBtn.setVisibility(View.VISIBLE);
        
        // The single-item case is tested first because index 0 is then also the last index and
        // would otherwise match the next branch.
        if (pos == (0) && pos == (mCurrentList.size() -1))
        {
            mArrowLeft.setVisibility(View.INVISIBLE);
            mArrowRight.setVisibility(View.INVISIBLE);
        }
        else if (pos == 0)
        {
            mArrowLeft.setVisibility(View.INVISIBLE);
            mArrowRight.setVisibility(View.VISIBLE);
        }
        else if (pos == (mCurrentList.size() -1))
        {
            mArrowLeft.setVisibility(View.VISIBLE);
            mArrowRight.setVisibility(View.INVISIBLE);
        }
        else
        {
            mArrowLeft.setVisibility(View.VISIBLE);
            mArrowRight.setVisibility(View.VISIBLE);
        }
    }
    
    /**
     * Sets the header title for mCurrentTab and points mCurrentList at that tab's list when it has
     * items. A null or empty list is replaced by a new empty list and a request is started,
     * leaving mCurrentList as it was until the network callback fills the list. The adapter is
     * handed mCurrentList at the end in every case.
     */
    private void selectedFilterList()
    {
        if (mCurrentTab.equals("featured"))
        {
            mHeaderView.setCenterText(getResources().getString(R.string.header_featured));
            
            if (mFeaturedList == null || mFeaturedList.size() == 0)
            {
                // This fresh list is the object the network callback later appends to, so it has
                // to exist before the request returns.
                mFeaturedList = new ArrayList<FilterData>();
                reqFilterList("featured");
            }
            else
            {
                mCurrentList = mFeaturedList;
            }
        }
        else if (mCurrentTab.equals("popular"))
        {
            mHeaderView.setCenterText(getResources().getString(R.string.header_popular));
            
            if (mPopularList == null || mPopularList.size() == 0)
            {
                mPopularList = new ArrayList<FilterData>();
                reqFilterList("popular");
            }
            else
            {
                mCurrentList = mPopularList;
            }
        }
        else if (mCurrentTab.equals("new"))
        {
            mHeaderView.setCenterText(getResources().getString(R.string.header_new));
            
            if (mNewFilterList == null || mNewFilterList.size() == 0)
            {
                mNewFilterList = new ArrayList<FilterData>();
                reqFilterList("new");
            }
            else
            {
                mCurrentList = mNewFilterList;
            }
        }
        else if (mCurrentTab.equals("search_result"))
        {
            mHeaderView.setCenterText(getResources().getString(R.string.header_search_result));
            
            if (mSearchResultList == null || mSearchResultList.size() == 0)
            {
                mSearchResultList = new ArrayList<FilterData>();
                reqFilterList("search_result");
            }
            else
            {
                mCurrentList = mSearchResultList;
            }
        }
        
        mImageSliderAdapter.setData(mCurrentList);
    }
    
    private NetworkEventListener mNetworkEventListener = new NetworkEventListener()
    {
        @Override
        public void onNetworkEvent(String type, int errorCode)
        {
            // The progress bar is hidden for every event reported here, whatever its type;
            // errorCode is not read.
            mProgressBar.setVisibility(View.GONE);
            if (type == "NETWORK_S_FEATURED_LIST_REQUSET_COMPLETE")
            {
                // Results are appended to the list created empty in selectedFilterList. The
                // parser's buffer is then cleared so a repeated event does not add the same items
                // twice. A list shows only while its tab is still the chosen one.
                mFeaturedList.addAll(mFeaturedParsor.mResult);
                if (mCurrentTab.equals("featured"))
                    mCurrentList = mFeaturedList;
                mFeaturedParsor.mResult.clear();
            }
            if (type == "NETWORK_S_POPULAR_LIST_REQUSET_COMPLETE")
            {
                mPopularList.addAll(mPopularParsor.mResult);
                if (mCurrentTab.equals("popular"))
                    mCurrentList = mPopularList;
                mPopularParsor.mResult.clear();
            }
            if (type == "NETWORK_S_NEW_LIST_REQUSET_COMPLETE")
            {
                mNewFilterList.addAll(mNewFilterParsor.mResult);
                if (mCurrentTab.equals("new"))
                    mCurrentList = mNewFilterList;
                mNewFilterParsor.mResult.clear();
            }
            
            // The adapter is handed mCurrentList after every event, whether or not a branch above
            // matched.
            mImageSliderAdapter.setData(mCurrentList);
        }
    };
    
    /**
     * Shows the progress bar, creates a fresh parser for the list type and starts the market
     * request with it; the network callback reads that parser's mResult.
     */
    private void reqFilterList(String type)
    {
        mProgressBar.setVisibility(View.VISIBLE);
        if (type.equals("featured"))
        {
            mFeaturedParsor = new ServerFilterParsor();
            MarketNetworkApi.reqMarketFilterList(mNetworkEventListener, mFeaturedParsor, type, 10, 0);
        }
        else if (type.equals("popular"))
        {
            mPopularParsor = new ServerFilterParsor();
            MarketNetworkApi.reqMarketFilterList(mNetworkEventListener, mPopularParsor, type, 10, 0);
        }
        else if (type.equals("new"))
        {
            mNewFilterParsor = new ServerFilterParsor();
            MarketNetworkApi.reqMarketFilterList(mNetworkEventListener, mNewFilterParsor, type, 10, 0);
        }
    }
    
    /**
     * On this screen only download requests are handled; item clicks and list invalidation do
     * nothing.
     */
    FilterMarketActivity.MarketListListener mMarketListListener = new FilterMarketActivity.MarketListListener()
    {
        @Override
        public void onItemClick(View view, int position)
        {
            
        }
        
        @Override
        public void onDownloadFilter(FilterData data)
        {
            // The paid flag is read from the "MHM" preferences file, while the free counter lives
            // in the default preferences. Paid users download without a limit; others download
            // while checkFreeDownloadCount allows it, and past that checkFreeVersion(true) is
            // called instead.
            if (getSharedPreferences("MHM", MODE_PRIVATE).getBoolean("iab_has_pay_pass", false) == false)
            {
                if (checkFreeDownloadCount())
                {
                    filterDownload(data);
                }
                else
                {
                    checkFreeVersion(true);
                }
            }
            else
            {
                filterDownload(data);
            }
        }

        @Override
        public void onListInvalidate(String type)
        {
            
        }
    };
    
    /**
     * Allows a download while fewer than 3 have completed. Worked case: a stored count of 2
     * returns true, 3 returns false, and a missing value counts as 0.
     */
    public boolean checkFreeDownloadCount()
    {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        int downloadCount = sp.getInt("FREE_VERSION_DOWNLOAD_COUNT", 0);
        if (downloadCount < 3)
            return true;
        else
            return false;
    }
    
    /**
     * Queues two downloads for one filter into the filter image folder: the origin image as
     * server_<id>_before.jpg and the filtered image as server_<id>_after.jpg. The loop index picks
     * which URL and name each entry gets.
     */
    private void filterDownload(FilterData data)
    {
        mDownloadingFilter = data;
        ArrayList<ImageDownloadManager.ImageInfo> imageInfoList = new ArrayList<ImageDownloadManager.ImageInfo>();
        for (int i = 0; i < 2; i++)
        {
            ImageDownloadManager.ImageInfo imageInfo = new ImageDownloadManager.ImageInfo();
            imageInfo.targetDir = FileManager.getInstance().getFilterImagePath();
            
            if (i == 0)
            {
                imageInfo.imageURL = data.mOriginImageURL;
                imageInfo.targetName = "server_" + data.mServerId + "_before.jpg";
            }
            else
            {
                imageInfo.imageURL = data.mFilterImageURL;
                imageInfo.targetName = "server_" + data.mServerId + "_after.jpg";
            }
            imageInfo.caching = false;
            imageInfo.deleteAfterDecoding = false;
            imageInfo.decoding = false;
            imageInfo.listener = mImageDownloadListener;
            
            imageInfoList.add(imageInfo);
        }
        
        mProgressBar.setVisibility(View.VISIBLE);
        // The flag is set before the requests go out so the completion handler can tell the first
        // finish from the second.
        mImageDownloading = true;
        for (ImageDownloadManager.ImageInfo imageInfo : imageInfoList)
        {
            ImageDownloadManager.getInstance(getApplicationContext()).ReqDownload(imageInfo); 
        }
    }
    
    private ImageDownloadManager.ImageDownloadManagerListener mImageDownloadListener = new ImageDownloadManager.ImageDownloadManagerListener()
    {
        @Override
        public void progressDownload(int progress)
        {
        }

        @Override
        public void onImageDownloadComplete(String messageType,
                ImageDownloadManager.ImageInfo imageInfo)
        {
            // The first completion only clears mImageDownloading; the second registers the filter
            // under "download", hides the progress bar, shows a toast, updates the button and
            // raises the counter. Worked case: a stored count of 2 becomes 3, after which
            // checkFreeDownloadCount returns false.
            if (messageType.equals("IMAGE_MANAGER_IMAGE_DOWNLOAD_COMPLETE"))
            {
                // Two images are downloaded per filter; finish only after the second one
                if (mImageDownloading)
                {
                    mImageDownloading = false;
                }
                else
                {
                    FilterManager.getInstance().addFilterData(mDownloadingFilter, "download");
                    mProgressBar.setVisibility(View.GONE);
                    ToastManager.show(getApplicationContext(), R.string.download_complete, Toast.LENGTH_LONG);
                    
                    // Only when the filter shown is the one now installed.
                    if (FilterManager.getInstance().isDownloadFilter(mFilterData.mServerId))
                        setDownloadBtnDisable();
                    SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                    SharedPreferences.Editor edit = sp.edit();
                    int downloadCount = sp.getInt("FREE_VERSION_DOWNLOAD_COUNT", 0);
                    downloadCount++;
                    edit.putInt("FREE_VERSION_DOWNLOAD_COUNT", downloadCount);
                    // commit writes synchronously, so the new count is stored before the next
                    // download check reads it.
                    edit.commit();
                }   
            }
            else if (messageType.equals("IMAGE_MANAGER_IMAGE_DOWNLOAD_ERROR"))
            {
                // On an error the progress bar is hidden and the failed file's name is appended to
                // the failure message.
                mProgressBar.setVisibility(View.GONE);
                ToastManager.show(getApplicationContext(), getResources().getString(R.string.download_fail) + imageInfo.targetName, Toast.LENGTH_LONG);
            }
        }
    };
    
    /**
     * Builds the notice dialog for DIALOG_FREE_VERSION; setCancelable(false) keeps back from
     * closing it, so the user must pick one of its two buttons.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;
        switch (id)
        {
            case DIALOG_FREE_VERSION:
                AlertDialog.Builder r = new AlertDialog.Builder(this);
                r.setTitle("Notice");
                r.setMessage(getString(R.string.free_version_alert));
                r.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    
                    @Override
                    public void onClick(DialogInterface arg0, int arg1)
                    {
                        // removeDialog discards the managed dialog, so the next request for this
                        // id builds it afresh instead of reusing the cached one.
                        removeDialog(DIALOG_FREE_VERSION);
                    }
                });

                r.setNegativeButton(R.string.android_market_open_page, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface arg0, int arg1)
                    {
                        // This button opens the app's store page through a view intent on a market
                        // URI and then closes this screen.
                        Intent marketIntent = new Intent(Intent.ACTION_VIEW);
                        marketIntent.setData(Uri.parse("market://details?id=com.obrara.mhm"));
                        startActivity(marketIntent);

                        finish();
                    }
                });
                r.setCancelable(false);

                dialog = r.create();

                break;
                
                
            default:
                dialog = null;
                break;
        }
        return dialog;
    }
}
