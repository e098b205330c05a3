/*
 * Shows the filters that match a search word passed in the launching intent, loading them from the
 * server ten at a time into a list that ends in a footer row. onCreate reads the word, sets up the
 * header and creates the adapter, and creating the adapter sends the first request. The network
 * listener appends each page to the shared result list, records the last server id as the cursor
 * for the next page, and refreshes the list. Tapping the footer asks for the next page, and
 * tapping a row opens the detail screen with the whole result list. The download button fetches a
 * filter's two images and registers the filter once both arrive, and downloads without a paid flag
 * are limited by a counter kept in default preferences.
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
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.obrara.mhm.Global;
import com.obrara.mhm.R;
import com.obrara.mhm.activities.FilterMarketActivity.MarketListListener;
import com.obrara.mhm.file.FileManager;
import com.obrara.mhm.filter.FilterData;
import com.obrara.mhm.filter.FilterManager;
import com.obrara.mhm.imagedownloader.ImageDownloadManager;
import com.obrara.mhm.imagedownloader.ImageDownloadManager.ImageDownloadManagerListener;
import com.obrara.mhm.imagedownloader.ImageDownloadManager.ImageInfo;
import com.obrara.mhm.network.NetworkEventListener;
import com.obrara.mhm.network.api.MarketNetworkApi;
import com.obrara.mhm.parser.ServerFilterParsor;
import com.obrara.mhm.view.ImageDownloadView;
import com.obrara.mhm.view.SpinnerHeaderView;
import com.obrara.mhm.view.SpinnerHeaderView.SpinnerHeaderListener;
import com.obrara.mhm.view.ToastManager;

import java.util.ArrayList;

public class FilterSearchResultActivity extends BaseActivity
{
    private static final String TAG = FilterSearchResultActivity.class.getSimpleName();

    /**
     * Intent extra key under which the caller passes the search word; it is read once in
     * initIntentData.
     */
    public static final String SEARCH_WORD = "SEARCH_WORD";

    /**
     * Dialog id handled by onCreateDialog; removeDialog with the same id discards the built
     * dialog, so onCreateDialog builds it again the next time it is shown.
     */
    private static final int DIALOG_FREE_VERSION = 2;

    private FilterSearchResultAdapter mResultAadapter;

    private SpinnerHeaderView mHeaderView;

    private ServerFilterParsor mServerFilterParsor;

    private String mSearchWord;

    /**
     * Holds every page received so far, in arrival order; the adapter reads this same list object,
     * so appending to it and calling notifyDataSetChanged is how new rows appear.
     */
    private ArrayList<FilterData> mSearchResult;

    private ListView mResultListView;
    /**
     * Server id of the last result in the most recent full page, sent as the cursor for the next
     * page request; it stays 0 until a full page arrives.
     */
    private int mLastId;
    /**
     * Set once a page returns fewer than ten items; getCount then drops the footer row, so no
     * further page can be requested from it.
     */
    private boolean mResultLastPage = false;
    /**
     * True from the moment a request is sent until its success or failure callback; while it is
     * set the footer shows a spinning indicator and footer taps are ignored.
     */
    private boolean mResultUpdating = false;
    /**
     * Cleared after the first successful response, so an empty result closes the screen only when
     * it comes on the first page.
     */
    private boolean mResultFirstPage = true;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Window features must be requested before content is set, so this call has to stay ahead
        // of setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setContentView(R.layout.filter_search_result_layout);
        
        // Order matters: the search word must be read before loadResultListView sends the first
        // request, and the list view must be found before the adapter is attached to it.
        initIntentData();
        initActivity();
        loadResultListView();
    }

    public void initIntentData()
    {
        mSearchWord = getIntent().getStringExtra(SEARCH_WORD);
    }

    public void initActivity()
    {
        mHeaderView = (SpinnerHeaderView) findViewById(R.id.TitleLayout);
        mHeaderView.setButtonClickable(false, true, false);
        mHeaderView.setOnClickHeaderListener(mHeaderListener);
        mHeaderView.setCenterText("검색결과");

        mResultListView = (ListView) findViewById(R.id.ResultListView);
    }

    SpinnerHeaderListener mHeaderListener = new SpinnerHeaderListener()
    {
        @Override
        public void onTitleTextClick(View v)
        {
        }

        @Override
        public void onPreviousButtonClick(View v)
        {
            // The header's back button just closes this screen.
            finish();
        }

        @Override
        public void onFunctionButtonClick(View v)
        {
        }
    };

    /**
     * Creates the result list and the adapter lazily; the first request goes out only when the
     * adapter is first created, so a second call just rebinds the same adapter without fetching
     * again.
     */
    public void loadResultListView()
    {
        if (mSearchResult == null)
        {
            mSearchResult = new ArrayList<FilterData>();
        }
        
        if (mResultAadapter == null)
        {
            mResultAadapter = new FilterSearchResultAdapter(getApplicationContext(), R.layout.filter_market_list_item_layout, mSearchResult);
            mResultAadapter.setListListener(mResultListListener);

            reqFilterList();
        }
        
        mResultListView.setAdapter(mResultAadapter);
    }

    /**
     * Starts the first page with a page size of 10 and a cursor of 0, using a new parser. The
     * parser is kept in a field because the network listener reads its mResult and reqNextPage
     * reuses it.
     */
    public void reqFilterList()
    {
        // Set before sending, so the footer already shows the spinner when loadResultListView
        // attaches the adapter right after this returns.
        mResultUpdating = true;
        mServerFilterParsor = new ServerFilterParsor();
        MarketNetworkApi.reqSearchFilterList(mNetworkEventListener, mServerFilterParsor, mSearchWord, 10, 0);
    }

    /**
     * Asks for the ten results after mLastId with the same parser, then refreshes the list so the
     * footer switches from the "more" row to the spinner at once.
     */
    public void reqNextPage()
    {
        mResultUpdating = true;
        MarketNetworkApi.reqSearchFilterList(mNetworkEventListener, mServerFilterParsor, mSearchWord, 10, mLastId);
        ((FilterSearchResultAdapter) mResultListView.getAdapter()).notifyDataSetChanged();
    }

    /**
     * Backs the list with the shared result list plus an optional footer row at index src.size();
     * how the footer looks depends on the activity's paging flags.
     */
    public class FilterSearchResultAdapter extends BaseAdapter
    {
        private Context context;
        private LayoutInflater inflater;
        private ArrayList<FilterData> src;
        private int layout;
        private MarketListListener listener;

        public FilterSearchResultAdapter(Context context, int layout, ArrayList<FilterData> src)
        {
            this.context = context;
            this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            this.src = src;
            this.layout = layout;
        }

        public void setListListener(MarketListListener listener)
        {
            this.listener = listener;
        }

        /**
         * One extra row is counted for the footer unless loading has stopped on the last page.
         * Example: with 20 results, no request running and more pages left, there are 21 rows;
         * after a final page of 7 items the count is 27 with no footer.
         */
        @Override
        public int getCount()
        {
            int count = 0;

            if (mResultUpdating)
            {
                count = src.size() + 1;
            }
            else
            {
                if (mResultLastPage)
                {
                    count = src.size();
                }
                else
                {
                    count = src.size() + 1;
                }
            }

            return count;
        }

        /**
         * Rows are read straight from src by position, so no item object is returned here.
         */
        @Override
        public Object getItem(int position)
        {
            return null;
        }

        @Override
        public long getItemId(int position)
        {
            return position;
        }

        /**
         * Caches a row's child views. It is stored as the row's tag and as the download button's
         * tag, so both click listeners can find the row's current position through index.
         */
        public class FilterViewHolder
        {
            ViewGroup mainView;
            TextView name;
            TextView dec;
            TextView serverId;
            TextView producer;
            TextView bookmarkCount;
            ViewGroup more;
            ImageView spinner;
            Button installedButton;
            Button downloadButton;
            ImageDownloadView thumbImage;
            int index;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            // New rows are inflated and wired only once; recycled rows keep their holder and
            // listeners. Every branch below resets visibility, because a recycled row may have
            // been a footer or a data row before.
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
                holder.more = (ViewGroup) convertView.findViewById(R.id.More);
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

            // The position one past the last result is the footer row; its main content is hidden,
            // and it shows either the spinner while loading or the "more" area otherwise.
            if (position == src.size())
            {
                if (mResultUpdating)
                {
                    holder.mainView.setVisibility(View.GONE);
                    holder.more.setVisibility(View.GONE);
                    Animation ani = AnimationUtils.loadAnimation(context, R.anim.repeat_rotate_ani);
                    holder.spinner.startAnimation(ani);
                    holder.spinner.setVisibility(View.VISIBLE);
                }
                else
                {
                    holder.mainView.setVisibility(View.GONE);
                    holder.more.setVisibility(View.VISIBLE);

                    holder.spinner.clearAnimation();
                    holder.spinner.setVisibility(View.GONE);
                }
            }
            else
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

                holder.thumbImage.setImageUrl(TAG + "filter_after_list" + src.get(position).mFilterImageURL, src.get(position).mFilterImageURL, Global.THUMBNAIL_SIZE);

                // A filter that is already registered locally shows the installed button instead
                // of the download button.
                if (FilterManager.getInstance().isDownloadFilter(src.get(position).mServerId))
                {
                    holder.installedButton.setVisibility(View.VISIBLE);
                    holder.downloadButton.setVisibility(View.GONE);
                }
                else
                {
                    holder.installedButton.setVisibility(View.GONE);
                    holder.downloadButton.setVisibility(View.VISIBLE);
                }

                // Backgrounds alternate by absolute position: even rows are white and odd rows are
                // gray.
                if ((position % 2) == 0)
                {
                    holder.mainView.setBackgroundResource(R.drawable.list_bg_white_press);
                }
                else
                {
                    holder.mainView.setBackgroundResource(R.drawable.list_bg_gray_press);
                }
            }

            // Updated on every bind, recycled rows included, so the click listeners act on the row
            // now shown rather than the one the view was first created for.
            holder.index = position;

            return convertView;
        }

        /**
         * A single listener instance is shared by all rows, and the tapped button's holder gives
         * the position in src. The list is refreshed after the download is handed off; the
         * listname argument is not used by the handler here.
         */
        View.OnClickListener downloadListener = new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                FilterViewHolder holder = (FilterViewHolder) v.getTag();
                FilterData data = src.get(holder.index);

                if (listener != null)
                {
                    listener.onDownloadFilter(data);
                    listener.onListInvalidate(null);
                }
            }
        };

        /**
         * On a tap on the footer, the next page is requested unless a request is already running;
         * a tap on a data row opens that row's detail through the listener.
         */
        View.OnClickListener viewClickListener = new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                FilterViewHolder holder = (FilterViewHolder) v.getTag();
                if (holder.index == src.size())
                {
                    if (!mResultUpdating)
                    {
                        reqNextPage();
                    }
                }
                else
                {
                    listener.onItemClick(v, holder.index);
                }
            }
        };
    }

    /**
     * Connects the adapter's callbacks to this activity: refreshing the list, opening the detail
     * screen, and gating downloads.
     */
    MarketListListener mResultListListener = new MarketListListener()
    {
        @Override
        public void onListInvalidate(String listname)
        {
            mResultAadapter.notifyDataSetChanged();
        }

        @Override
        public void onItemClick(View v, int index)
        {
            // The detail screen receives the entire result list together with the tapped index, so
            // it can show the item from this search's results.
            Intent intent = new Intent(FilterSearchResultActivity.this, FilterMarketDetailViewActivity.class);
            intent.putExtra("SELECTED_FILTER", "search_result");
            intent.putExtra("SELECTED_FILTERED_IDX", index);
            intent.putExtra("search_result", mSearchResult);
            intent.putExtra("call_by_activity", 2);
            startActivity(intent);
        }

        // The paid flag is read from the "MHM" preferences. Without that flag, a download goes
        // ahead only while the free counter is below three; otherwise checkFreeVersion(true) is
        // called instead.
        @Override
        public void onDownloadFilter(FilterData filterData)
        {
            SharedPreferences sharedPref = getSharedPreferences("MHM", Context.MODE_PRIVATE);

            boolean isPaidApplication = sharedPref.getBoolean("iab_has_pay_pass", false);

            if (!isPaidApplication)
            {
                if (checkFreeDownloadCount())
                {
                    filterDownload(filterData);
                }
                else
                {
                    checkFreeVersion(true);
                }
            }
            else
            {
                filterDownload(filterData);
            }
        }
    };
    
    /**
     * Reads the free download counter from the default shared preferences, where the image
     * listener raises it after each completed download. Counts 0, 1 and 2 allow a download; 3 or
     * more do not.
     */
    public boolean checkFreeDownloadCount()
    {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());
        int count = sharedPref.getInt("FREE_VERSION_DOWNLOAD_COUNT", 0);
        
        if (count < 3)
        {
            return true;
        }
        
        return false;
    }
    
    /**
     * Set when the two image requests start; the first completion clears it, and the second,
     * finding it already cleared, registers the filter.
     */
    private boolean mImageDownloading = false;
    
    /**
     * Filter whose images are being downloaded; the image listener reads it to register the filter
     * and log its download. Only one download is tracked at a time, so starting another replaces
     * it.
     */
    private FilterData mDownloadingFilter;

    // Two images are downloaded per filter; the filter is registered once the second one completes.
    ImageDownloadManagerListener mImageDownloadListener = new ImageDownloadManagerListener()
    {
        @Override
        public void progressDownload(int progress)
        {
            
        }
        
        @Override
        public void onImageDownloadComplete(String eventType, ImageInfo downloadedItem)
        {   
            if (eventType.equals("IMAGE_MANAGER_IMAGE_DOWNLOAD_COMPLETE"))
            {
                // The first completion of the pair only clears the flag, and the second does all
                // the finishing work. Example: the before image finishes and the flag goes false;
                // then the after image finishes, so the filter is added, the dialog is hidden, the
                // count is logged and the counter goes up by one.
                if (!mImageDownloading)
                {
                    FilterManager.getInstance().addFilterData(mDownloadingFilter, "download");
                    mCameraProgressDialog.hide();
                    
                    ToastManager.show(getApplicationContext(), R.string.download_complete, Toast.LENGTH_LONG);
                    
                    // Reports the finished download to the server by the filter's server id,
                    // through the same network listener, which acts only on the two search event
                    // codes.
                    MarketNetworkApi.sendDownloadCountLog(mNetworkEventListener, mDownloadingFilter.mServerId);

                    mResultAadapter.notifyDataSetChanged();

                    // The counter goes up by one after every completed download, whether or not
                    // the paid flag is set. commit writes synchronously, so the next
                    // checkFreeDownloadCount sees the new value.
                    final SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                    final SharedPreferences.Editor editor = sharedPref.edit();
                    int count = sharedPref.getInt("FREE_VERSION_DOWNLOAD_COUNT", 0);
                    count += 1;
                    editor.putInt("FREE_VERSION_DOWNLOAD_COUNT", count);
                    editor.commit();                    
                }
                else 
                {
                    mImageDownloading = false;
                }
            }
            else if (eventType.equals("IMAGE_MANAGER_IMAGE_DOWNLOAD_ERROR"))
            {
                // On an error, the progress dialog is hidden and the failed file's name is shown
                // after the failure text.
                mCameraProgressDialog.hide();
                
                ToastManager.show(
                        getApplicationContext(), 
                        getResources().getString(R.string.download_fail) + downloadedItem.targetName, 
                        Toast.LENGTH_LONG);
            }
        }
    };

    /**
     * Builds two requests for the same target directory: the origin image is saved as
     * server_<id>_before.jpg and the filtered image as server_<id>_after.jpg. Example: server id
     * 42 gives server_42_before.jpg and server_42_after.jpg.
     */
    private void filterDownload(FilterData filterData)
    {
        mDownloadingFilter = filterData;
        
        ArrayList<ImageInfo> infoList = new ArrayList<ImageInfo>();

        for (int i = 0; i < 2; i++)
        {
            ImageInfo info = new ImageInfo();

            info.targetDir = FileManager.getInstance().getFilterImagePath();

            if (i == 0)
            {
                info.imageURL = filterData.mOriginImageURL;
                info.targetName = "server_" + filterData.mServerId + "_before.jpg";
            }
            else
            {
                info.imageURL = filterData.mFilterImageURL;
                info.targetName = "server_" + filterData.mServerId + "_after.jpg";
            }
            
            // Files are only saved: they are not cached and not decoded.
            info.caching = false;
            info.deleteAfterDecoding = false;
            info.decoding = false;
            info.listener = mImageDownloadListener;

            infoList.add(info);
        }
        
        // The dialog is shown and the flag is set before any request goes out, so the flag is
        // already in place when the first completion is handled.
        mCameraProgressDialog.show();
        
        mImageDownloading = true;
        
        for (ImageInfo info : infoList)
        {
            ImageDownloadManager.getInstance(getApplicationContext()).ReqDownload(info);
        }
    }

    /**
     * Handles search responses for both the first page and later pages.
     */
    NetworkEventListener mNetworkEventListener = new NetworkEventListener()
    {
        @Override
        public void onNetworkEvent(String eventCode, int errorCode)
        {
            if (eventCode == "NETWORK_S_FILTER_SEARCH_REQUSET_COMPLETE")
            {
                mResultUpdating = false;

                // The parser's results are appended, and the adapter sees them because it holds
                // mSearchResult itself.
                mSearchResult.addAll(mServerFilterParsor.mResult);

                // A page shorter than the ten requested marks the end; otherwise the last item's
                // server id becomes the next cursor. Example: a page of 10 ending with id 57 sets
                // mLastId to 57, while a page of 4 sets mResultLastPage and removes the footer.
                if (mServerFilterParsor.mResult.size() < 10)
                {
                    mResultLastPage = true;
                }
                else
                {
                    final FilterData data = mSearchResult.get(mSearchResult.size() - 1);
                    mLastId = data.mServerId;
                }

                // The parser is reused for the next page, so its list is cleared here; otherwise
                // the same items would be appended twice.
                mServerFilterParsor.mResult.clear();

                ((FilterSearchResultAdapter) mResultListView.getAdapter()).notifyDataSetChanged();

                // An empty first page closes the screen and shows the no-data message; later pages
                // are not checked for this.
                if (mResultFirstPage && mSearchResult.size() == 0)
                {
                    finish();

                    ToastManager.show(getApplicationContext(), R.string.no_searched_data, Toast.LENGTH_LONG);
                }

                mResultFirstPage = false;
            }
            else if (eventCode == "NETWORK_S_FILTER_SEARCH_REQUSET_FAIL")
            {
                // On failure the spinner footer goes back to the "more" footer, so a tap on it can
                // send the request again.
                mResultUpdating = false;

                ((FilterSearchResultAdapter) mResultListView.getAdapter()).notifyDataSetChanged();

                ToastManager.show(getApplicationContext(), R.string.no_searched_data, Toast.LENGTH_LONG);
            }
        }
    };

    /**
     * Builds the notice for DIALOG_FREE_VERSION. The OK button discards the dialog, and the other
     * button opens the app's market page and closes this screen. Any other id returns null.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;

        switch (id)
        {
            case DIALOG_FREE_VERSION:
            {
                dialog = new AlertDialog.Builder(this).setTitle("Notice").setMessage(getString(R.string.free_version_alert))
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int id)
                            {
                                removeDialog(DIALOG_FREE_VERSION);
                            }
                        }).setNegativeButton(R.string.android_market_open_page, new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int id)
                            {
                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                intent.setData(Uri.parse("market://details?id=com.obrara.mhm"));
                                startActivity(intent);

                                finish();
                            }
                        }).setCancelable(false).create();
            }
                break;
        }
        return dialog;
    }
}
