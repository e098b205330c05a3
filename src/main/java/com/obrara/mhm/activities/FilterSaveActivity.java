/*
 * Lets the user name, describe and sign a photo filter, keep it among their own filters, and
 * optionally publish it to a market server. The WHERE extra picks the mode: MANAGER edits an
 * existing filter, and anything else builds a new one from the filter in the FILTER_DATA extra.
 * Pressing the header's function button runs checkSaveState. It then edits the stored data
 * directly, uploads it, or renders the result image through FilterManager, whose callback runs
 * saveFilter and, when sharing, uploadToMarket. The server's reply arrives in mNetworkListener,
 * which copies the images under the server id, and notifyResult reports the outcome of these
 * paths.
 */
package com.obrara.mhm.activities;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Toast;

import com.obrara.mhm.R;
import com.obrara.mhm.file.FileManager;
import com.obrara.mhm.filter.FilterData;
import com.obrara.mhm.filter.FilterInfo;
import com.obrara.mhm.filter.FilterManager;
import com.obrara.mhm.log.SmartLog;
import com.obrara.mhm.network.NetworkError;
import com.obrara.mhm.network.NetworkEventListener;
import com.obrara.mhm.network.NetworkManager;
import com.obrara.mhm.network.api.MarketNetworkApi;
import com.obrara.mhm.parser.ServerFilterParsor;
import com.obrara.mhm.view.ClearableEditText;
import com.obrara.mhm.view.CustomTypefaceButton;
import com.obrara.mhm.view.ImageRatioLayout;
import com.obrara.mhm.view.OnOffToggleButton;
import com.obrara.mhm.view.SpinnerHeaderView;
import com.obrara.mhm.view.ToastManager;

import java.io.File;
import java.util.ArrayList;
import java.util.UUID;

/**
 * The progress dialog it shows and hides, mCameraProgressDialog, is inherited from BaseActivity.
 */
public class FilterSaveActivity extends BaseActivity {

    private static final String TAG = FilterSaveActivity.class.getSimpleName();
    /**
     * Outcome of the current attempt, read by notifyResult. It is set by saveFilter, the image
     * copy step, the network reply, or the local edit path.
     */
    private boolean                     mSaveSuccess = false;
    /**
     * Set from the server's duplicate-title and duplicate-signature error codes, and cleared once
     * notifyResult has shown the matching message.
     */
    private boolean                     mDuplicateName = false;
    private boolean                     mDuplicateSign = false;
    /**
     * True once an upload is started, and in MANAGER mode after every valid function button press.
     * On failure it makes notifyResult undo a freshly added local filter and choose a specific
     * message.
     */
    private boolean                     mUploadAttempt = false;

    /**
     * The MHM preferences file keeps the last used signature under SIGNATURE; getUUID uses the
     * default preferences instead.
     */
    private SharedPreferences           mPreferences;
    private SharedPreferences.Editor    mEditor;

    private SpinnerHeaderView           mHeaderView;
    private CustomTypefaceButton        mHeaderFuncBtn;
    /**
     * Text colours of the enabled button, captured at start and restored whenever the button is
     * re-enabled after being greyed out.
     */
    private ColorStateList              mHeaderFuncBtnColor;

    private ImageView                   mOriThumb;
    private ImageView                   mFilteringThumb;
    /**
     * Source and result images taken from FilterManager and recycled in onDestroy; before is only
     * set in MANAGER mode.
     */
    private Bitmap                      before;
    private Bitmap                      after;
    private LinearLayout                mShareNoticeText;

    private OnOffToggleButton           mIsMarketShareButton;

    private ClearableEditText           mFilterNameInput;
    private ClearableEditText           mDescriptionInput;
    private ClearableEditText           mSignatureNameInput;
    /**
     * Signature read from preferences at start in new-filter mode. It stays null in MANAGER mode,
     * so there checkSaveState always writes the signature back.
     */
    private String                      mOldSign;

    /**
     * Created just before each upload and handed to the request; its mOneResult supplies the
     * server id and image URLs read in the network callback.
     */
    private ServerFilterParsor          mResultParser;

    /**
     * Render request for FilterManager.createFilterImage, also carrying the FilterData that is
     * saved and uploaded.
     */
    private FilterInfo                  mFilterInfo;
    /**
     * Value of the WHERE extra; only MANAGER is treated specially, and null or any other value
     * means a new filter.
     */
    private String                      mCallerActivity;

    private ImageRatioLayout            mOriImageRatioLayout;
    private ImageRatioLayout            mFilterImageRatioLayout;

    private static final String UUID_KEY = "UUIDKEY";

    /**
     * Returns a per-install id kept in the default preferences under UUID_KEY. When none is
     * stored, a random UUID is made and committed synchronously, so later calls, even after a
     * restart, return the same string. It is sent with each upload.
     */
    public static String getUUID(Context context) {

        String uniqueID = PreferenceManager.getDefaultSharedPreferences(context).getString(UUID_KEY, "");
        if(uniqueID.length() == 0) {
            uniqueID = UUID.randomUUID().toString();
            SharedPreferences.Editor preferenceEditor = PreferenceManager.getDefaultSharedPreferences(context).edit();
            preferenceEditor.putString(UUID_KEY, uniqueID);
            preferenceEditor.commit();
        }
        return uniqueID;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.filter_save_layout);

        // Intent data must be read first, because initActivity uses mCallerActivity, the bitmaps
        // and mFilterInfo.
        initIntentData();
        initActivity();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Stops any pending upload so its callback cannot run on a destroyed activity, and saves
        // the filter list, which the save and network paths may have changed.
        NetworkManager.getInstance().cancelRequest(mNetworkListener);
        FileManager.getInstance().saveFilterListData(FilterManager.getInstance().getFilterData());
        // These bitmaps came from FilterManager but are recycled here, so after this no holder can
        // draw them.
        if(after != null && !after.isRecycled()) {
            after.recycle();
        }

        if(before != null && !before.isRecycled()) {
            before.recycle();
        }
    }

    /**
     * Builds the render request. In MANAGER mode the stored FilterData arrives whole and both
     * images come from FilterManager. Otherwise only the mFilter part of the passed data is kept
     * in a fresh FilterData, and only the result image is taken. The extras must hold WHERE and
     * FILTER_DATA.
     */
    private void initIntentData() {
        mFilterInfo = new FilterInfo();
        mFilterInfo.mFilterType = 3;
        mFilterInfo.mCacheable = false;
        mFilterInfo.mListener = mFilterListener;
        mFilterInfo.mIsGetBitmap = true;
        Bundle extras = getIntent().getExtras();
        mCallerActivity = extras.getString("WHERE");
        if(mCallerActivity != null && mCallerActivity.equals("MANAGER")) {
            this.before = FilterManager.getInstance().getFilteredImageOne();
            this.after = FilterManager.getInstance().getFilteredImageTwo();
            mFilterInfo.mFilterData = (FilterData)extras.getSerializable("FILTER_DATA");
        } else {
            this.after = FilterManager.getInstance().getFilteredImageOne();
            FilterData data = new FilterData();
            data.mFilter = ((FilterData)extras.getSerializable("FILTER_DATA")).mFilter;
            mFilterInfo.mFilterData = data;
        }
        // Marks the data as the user's own in both modes.
        mFilterInfo.mFilterData.mMyFilter = true;
    }

    /**
     * Binds the views and fills them for the current mode. The header function button stays
     * enabled only while the filter name and signature both hold non-blank text.
     */
    private void initActivity() {
        this.mPreferences = getSharedPreferences("MHM", MODE_PRIVATE);
        this.mEditor = mPreferences.edit();

        this.mHeaderView = (SpinnerHeaderView)findViewById(R.id.TitleLayout);
        this.mHeaderView.setButtonClickable(false, true, true);
        this.mHeaderView.setOnClickHeaderListener(mHeaderListener);
        // Reaches the function button by position: the fourth child of the header's first child,
        // which must be a RelativeLayout. A change to the SpinnerHeaderView layout breaks these
        // casts.
        this.mHeaderFuncBtn = (CustomTypefaceButton) ((RelativeLayout) this.mHeaderView.getChildAt(0)).getChildAt(3);
        this.mHeaderFuncBtnColor = this.mHeaderFuncBtn.getTextColors();

        this.mIsMarketShareButton = (OnOffToggleButton) findViewById(R.id.MarketShareToggleBtn);
        // Sharing starts off for a new filter; MANAGER mode turns it on below and shows the
        // notice.
        this.mIsMarketShareButton.setSelected(false);
        this.mIsMarketShareButton.setOnClickListener(mButtonListener);

        this.mShareNoticeText = (LinearLayout)findViewById(R.id.ShareNoticeText);
        this.mShareNoticeText.setVisibility(View.GONE);

        this.mFilterNameInput = (ClearableEditText)findViewById(R.id.FilterNameInput);
        this.mDescriptionInput = (ClearableEditText)findViewById(R.id.DescriptionInput);
        this.mSignatureNameInput = (ClearableEditText)findViewById(R.id.SignatureInput);

        mOriImageRatioLayout = (ImageRatioLayout)findViewById(R.id.ori_preview_item_layout);
        mOriImageRatioLayout.setPadding(false);
        // Both preview frames get the same FilterManager thumbnail.
        mOriImageRatioLayout.setOriginalImage(FilterManager.getInstance().getThumbnailBitmap());

        mFilterImageRatioLayout = (ImageRatioLayout)findViewById(R.id.filter_preview_item_layout);
        mFilterImageRatioLayout.setPadding(false);
        mFilterImageRatioLayout.setOriginalImage(FilterManager.getInstance().getThumbnailBitmap());

        this.mOriThumb = (ImageView)findViewById(R.id.OriginalImage);
        // MANAGER mode shows the stored before image and the stored texts; a new filter shows the
        // thumbnail and prefills the last used signature.
        if(mCallerActivity != null && mCallerActivity.equals("MANAGER")) {
            this.mOriThumb.setImageBitmap(before);
            this.mIsMarketShareButton.setSelected(true);
            this.mShareNoticeText.setVisibility(View.VISIBLE);
            this.mFilterNameInput.setText(mFilterInfo.mFilterData.mTitle);
            this.mDescriptionInput.setText(mFilterInfo.mFilterData.mDescription);
            this.mSignatureNameInput.setText(mFilterInfo.mFilterData.mSignature);
        } else {
            this.mOriThumb.setImageBitmap(FilterManager.getInstance().getThumbnailBitmap());
            this.mOldSign = this.mPreferences.getString("SIGNATURE", "");
            this.mSignatureNameInput.setText(mOldSign);
        }

        // Both watchers apply one rule: the button is enabled only when this field and the other
        // one are non-blank after trimming. For example, a name of three spaces keeps it disabled.
        this.mFilterNameInput.addTextChangedListener(new TextWatcher() {
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if(s.toString().trim().length() > 0 && mSignatureNameInput.getText().toString().trim().length() > 0) {
                    mHeaderFuncBtn.setEnabled(true);
                    mHeaderFuncBtn.setTextColor(mHeaderFuncBtnColor);
                } else {
                    mHeaderFuncBtn.setEnabled(false);
                    mHeaderFuncBtn.setTextColor(getResources().getColor(R.color.text_header_disable));
                }
            }
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void afterTextChanged(Editable s) {}
        });

        this.mSignatureNameInput.addTextChangedListener(new TextWatcher() {
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if(s.toString().trim().length() > 0 && mFilterNameInput.getText().toString().trim().length() > 0) {
                    mHeaderFuncBtn.setEnabled(true);
                    mHeaderFuncBtn.setTextColor(mHeaderFuncBtnColor);
                } else {
                    mHeaderFuncBtn.setEnabled(false);
                    mHeaderFuncBtn.setTextColor(getResources().getColor(R.color.text_header_disable));
                }
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void afterTextChanged(Editable s) {}
        });

        // The setText calls above ran before the watchers were attached, so the starting state is
        // computed once here.
        if(this.mFilterNameInput.getText().toString().trim().length() > 0 && this.mSignatureNameInput.getText().toString().trim().length() > 0) {
            this.mHeaderFuncBtn.setEnabled(true);
            this.mHeaderFuncBtn.setTextColor(mHeaderFuncBtnColor);
        } else {
            this.mHeaderFuncBtn.setEnabled(false);
            this.mHeaderFuncBtn.setTextColor(getResources().getColor(R.color.text_header_disable));
        }

        this.mFilteringThumb = (ImageView)findViewById(R.id.ImageFilteringView);
        this.mFilteringThumb.setImageBitmap(after);

        ScrollView mainScroll = (ScrollView)findViewById(R.id.ScrollView);
        // Any touch on the scroll area hides the keyboard and drops focus; errors in doing so are
        // ignored.
        mainScroll.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                try {
                    InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(mFilteringThumb.getWindowToken(), 0);
                    View view = getCurrentFocus();
                    if(view != null) {
                        view.clearFocus();
                    }
                } catch (final Throwable e) { }
                // Returns the activity's onTouchEvent result; a false value lets the ScrollView
                // keep handling the touch.
                return onTouchEvent(event);
            }
        });
    }

    /**
     * Runs from the render callback and saves mResultBitmap. A new local id is assigned first so
     * the image file and the list entry share it, and the filter joins the myFilter list only if
     * the image was written. When sharing, uploadToMarket runs with mUploadAttempt set, so a later
     * failure removes this new entry. Otherwise, or on an exception, notifyResult reports at once.
     */
    private void saveFilter() {
        this.mFilterInfo.mFilterData.mLocalId = FilterManager.getInstance().createLocalId();
        try {
            mSaveSuccess = FileManager.getInstance().saveLocalImageFile(this.mFilterInfo.mResultBitmap, mFilterInfo.mFilterData.mLocalId);
            if(mSaveSuccess) {
                FilterManager.getInstance().addFilterData(this.mFilterInfo.mFilterData, "myFilter");
            }

            if(this.mIsMarketShareButton.isSelected() && this.mSaveSuccess) {
                this.mUploadAttempt = true;
                this.mResultParser = new ServerFilterParsor();

                uploadToMarket();
            } else {
                notifyResult();
            }
        } catch (Exception e) {
            SmartLog.e(TAG, "saveFilter", e);
            mSaveSuccess = false;
            notifyResult();
        }
    }

    /**
     * Copies the filter's before and after images to the external cache and asks the market to
     * upload the new filter with them. A failed copy ends the save as a failed upload.
     */
    private void uploadToMarket() {
        // For local id 7 these are local_7_before.jpg and local_7_after.jpg, looked up in the
        // filter image folder.
        String beforeName = "local_" + this.mFilterInfo.mFilterData.mLocalId + "_before" + ".jpg";
        String afterName = "local_" + this.mFilterInfo.mFilterData.mLocalId + "_after" + ".jpg";

        Bitmap beforeBitmap = FileManager.getInstance().readFileForMarket(FileManager.getInstance().getFilterImagePath() + File.separator + beforeName);
        Bitmap afterBitmap = FileManager.getInstance().readFileForMarket(FileManager.getInstance().getFilterImagePath() + File.separator + afterName);
        // Cache copies are written outside the filter image folder, and the upload request
        // points at those paths. A failed write ends the save as a failed upload, as no
        // request can go out without its files.
        try {
            FileManager.getInstance().saveBitmap(beforeBitmap, FileManager.getInstance().getExternalCachePath() + File.separator + beforeName, Bitmap.CompressFormat.JPEG, true);
            FileManager.getInstance().saveBitmap(afterBitmap, FileManager.getInstance().getExternalCachePath() + File.separator + afterName, Bitmap.CompressFormat.JPEG, true);
        } catch (Exception e) {
            mSaveSuccess = false;
            notifyResult();
            return;
        }

        // The request is asynchronous; its reply comes to mNetworkListener with mResultParser
        // filled. The last two arguments rebuild the cache paths written above.
        MarketNetworkApi.reqUploadNewFilter(this.mNetworkListener,
                                        this.mResultParser,
                                        this.mFilterInfo.mFilterData.mTitle,
                                        this.mFilterInfo.mFilterData.mDescription,
                                        this.mFilterInfo.mFilterData.mSignature,
                                        getUUID(FilterSaveActivity.this),
                                        this.mFilterInfo.mFilterData.mFilter.toJsonString(),
                                        FileManager.getInstance().getExternalCachePath() + File.separator + "local_" + this.mFilterInfo.mFilterData.mLocalId + "_before" + ".jpg",
                                        FileManager.getInstance().getExternalCachePath() + File.separator + "local_" + this.mFilterInfo.mFilterData.mLocalId + "_after" + ".jpg");
    }

    /**
     * Copies the local before and after images to server_<serverId>_before.jpg and
     * server_<serverId>_after.jpg in the filter image folder, counting each copy that exists
     * afterwards. Only when both exist is the stored data given the server URLs and the local
     * files deleted. Otherwise the filter with this local id is dropped from the myFilter list.
     * The result is left in mSaveSuccess.
     */
    private void changeFilterImageNameAfterMarketShare(int localId, ServerFilterParsor parsor) {
        int successCount = 0;
        File before = FileManager.getInstance().readFilterImage("local_" + localId + "_before" + ".jpg");
        String beforeServer = FileManager.getInstance().getFilterImagePath() + File.separator + "server_" + parsor.mOneResult.mServerId + "_before.jpg";
        FileManager.getInstance().copyFile(before, beforeServer);
        if(FileManager.getInstance().isExist(beforeServer)) {
            successCount++;
        }

        File after = FileManager.getInstance().readFilterImage("local_" + localId + "_after" + ".jpg");
        String afterServer = FileManager.getInstance().getFilterImagePath() + File.separator + "server_" + parsor.mOneResult.mServerId + "_after.jpg";
        FileManager.getInstance().copyFile(after, afterServer);
        if(FileManager.getInstance().isExist(afterServer)) {
            successCount++;
        }

        // Any missing copy counts as failure. The list is scanned from the end, and only the first
        // entry with this local id is removed.
        if(successCount != 2) {
            ArrayList<FilterData> list = FilterManager.getInstance().getMyFilterList();
            for(int i = list.size() - 1; i >= 0; i--) {
                if(list.get(i).mLocalId == localId) {
                    FilterManager.getInstance().removeFilterData(list.get(i), "myFilter");
                    break;
                }
            }
            // The server-named copies are only marked for removal when the process exits, not
            // deleted now.
            FileManager.getInstance().readFilterImage(beforeServer).deleteOnExit();
            FileManager.getInstance().readFilterImage(afterServer).deleteOnExit();
            mSaveSuccess = false;
        } else {
            // On success the in-memory data gets the server's image URLs and replaces the stored
            // entry. If that entry is bookmarked, the bookmark with the same local id is replaced
            // too.
            ArrayList<FilterData> list = FilterManager.getInstance().getMyFilterList();
            for(int i = list.size() - 1; i >= 0; i--) {
                if(list.get(i).mLocalId == localId) {
                    this.mFilterInfo.mFilterData.mOriginImageURL = parsor.mOneResult.mOriginImageURL;
                    this.mFilterInfo.mFilterData.mFilterImageURL = parsor.mOneResult.mFilterImageURL;
                    FilterManager.getInstance().changeMyFilterData(this.mFilterInfo.mFilterData);
                    if(list.get(i).mBookmark) {
                        ArrayList<FilterData> bookmarkList = FilterManager.getInstance().getBookMarkList();
                        int bookmarkSize = bookmarkList.size();
                        for(int j = bookmarkSize - 1; j >= 0; j--) {
                            if(bookmarkList.get(j).mLocalId == localId) {
                                FilterManager.getInstance().getBookMarkList().set(j, this.mFilterInfo.mFilterData);
                                break;
                            }
                        }
                    }
                    break;
                }
            }

            // Local files are removed only after both server-named copies exist.
            before.delete();
            after.delete();

            mSaveSuccess = true;
        }
    }

    /**
     * Reports the outcome and hides the progress dialog. Success shows a toast and closes the
     * screen. A failed upload in new-filter mode undoes saveFilter by removing the list entry and
     * both local images. The message names a duplicate title first, then a duplicate signature,
     * else a generic failure, and the flags are reset so a retry starts clean. Any other failure,
     * such as a render or image write error, shows the generic message and keeps the screen open.
     */
    private void notifyResult() {
        if(mSaveSuccess) {
            ToastManager.show(getApplicationContext(), R.string.filter_save_complete, Toast.LENGTH_LONG);
            finish();
        } else if(mUploadAttempt) {
            // In MANAGER mode the filter already existed, so nothing is deleted.
            if(mCallerActivity == null || !mCallerActivity.equals("MANAGER")) {
                FilterManager.getInstance().removeFilterData(this.mFilterInfo.mFilterData, "myFilter");
                FileManager.getInstance().deleteFilterImage("local_" + this.mFilterInfo.mFilterData.mLocalId + "_before" + ".jpg"); //local filter delete!
                FileManager.getInstance().deleteFilterImage("local_" + this.mFilterInfo.mFilterData.mLocalId + "_after" + ".jpg");
            }
            if(mDuplicateName) {
                ToastManager.show(getApplicationContext(), R.string.upload_fail_and_check_filter_name, Toast.LENGTH_LONG);
                mDuplicateName = false;
            } else if(mDuplicateSign){
                ToastManager.show(getApplicationContext(), R.string.upload_fail_and_check_sign, Toast.LENGTH_LONG);
                mDuplicateSign = false;
            } else {
                ToastManager.show(getApplicationContext(), R.string.filter_save_fail, Toast.LENGTH_LONG);
            }
            mUploadAttempt = false;
        } else {
            ToastManager.show(getApplicationContext(), R.string.filter_save_fail, Toast.LENGTH_LONG);
        }
        mCameraProgressDialog.hide();
    }

    /**
     * Copies the form into mFilterInfo and reports whether it may be saved: the name must be
     * non-empty and the signature non-blank after trimming. The title is kept as typed, while the
     * signature is trimmed; "  abc " is stored in the data as "abc" but saved to preferences as
     * typed when it differs from mOldSign. On a false result, the title and description may
     * already have been updated.
     */
    private boolean checkSaveState() {
        boolean state = false;
        if(this.mFilterNameInput != null && this.mFilterNameInput.getText().length() != 0) {
            this.mFilterInfo.mFilterData.mTitle = this.mFilterNameInput.getText().toString();
            if(this.mDescriptionInput != null) {
                this.mFilterInfo.mFilterData.mDescription = this.mDescriptionInput.getText().toString();
                if(this.mSignatureNameInput != null && this.mSignatureNameInput.getText().length() != 0) {
                    String newSign =  this.mSignatureNameInput.getText().toString();
                    String sign = newSign.trim();
                    if(sign != null && sign.length() != 0) {
                        this.mFilterInfo.mFilterData.mSignature = sign;
                        if(!newSign.equals(this.mOldSign)) {
                            this.mEditor.putString("SIGNATURE", newSign);
                            this.mEditor.commit();
                        }
                        state = true;
                    }
                }
            }
        }
        return state;
    }

    /**
     * Callback for createFilterImage. A rendered image leads to saveFilter; a render failure goes
     * straight to notifyResult, which shows the generic failure because no upload was attempted.
     */
    FilterManager.FilterManagerListener mFilterListener = new FilterManager.FilterManagerListener() {

        @Override
        public void onCompleteFilterProcess(Bitmap image, String filePath, int filterId, Object userInfo) {
            saveFilter();
            System.gc();
        }

        @Override
        public void onFailureFilterProcess(int filterId, Object userInfo) {
            SmartLog.e(TAG, getResources().getString(R.string.filtering_faild));
            notifyResult();
            System.gc();
        }
    };

    SpinnerHeaderView.SpinnerHeaderListener mHeaderListener = new SpinnerHeaderView.SpinnerHeaderListener() {

        @Override
        public void onTitleTextClick(View v) {}

        @Override
        public void onPreviousButtonClick(View v) {
            finish();
        }

        // Acts only if checkSaveState passes, then shows the progress dialog that notifyResult
        // hides. MANAGER mode marks an upload attempt, then either uploads the edited data or
        // changes it locally and reports success at once. A new filter is rendered first and
        // continues in mFilterListener.
        @Override
        public void onFunctionButtonClick(View v) {
            if(checkSaveState()) {
                mFilterNameInput.hideKeyboard();
                mDescriptionInput.hideKeyboard();
                mSignatureNameInput.hideKeyboard();
                mCameraProgressDialog.show();
                if(mCallerActivity != null && mCallerActivity.equals("MANAGER")) {
                    mUploadAttempt = true;
                    mResultParser = new ServerFilterParsor();
                    // The fields are written again here as typed, so in this mode the untrimmed
                    // signature replaces the trimmed one set by checkSaveState.
                    mFilterInfo.mFilterData.mTitle = mFilterNameInput.getText().toString();
                    mFilterInfo.mFilterData.mDescription = mDescriptionInput.getText().toString();
                    mFilterInfo.mFilterData.mSignature = mSignatureNameInput.getText().toString();
                    if(mIsMarketShareButton.isSelected()) {
                        uploadToMarket();
                    } else { //modify local
                        FilterManager.getInstance().changeMyFilterData(mFilterInfo.mFilterData);
                        // Bookmarks hold their own entry, so the one with the same local id is
                        // replaced to keep both lists in step.
                        if(mFilterInfo.mFilterData.mBookmark) {
                            ArrayList<FilterData> bookmarkList = FilterManager.getInstance().getBookMarkList();
                            int bookmarkSize = bookmarkList.size();
                            for(int j = bookmarkSize - 1; j >= 0; j--) {
                                if(bookmarkList.get(j).mLocalId == mFilterInfo.mFilterData.mLocalId) {
                                    FilterManager.getInstance().getBookMarkList().set(j, mFilterInfo.mFilterData);
                                    break;
                                }
                            }
                        }
                        mSaveSuccess = true;
                        notifyResult();
                    }
                } else {
                    mFilterInfo.mListener = mFilterListener;
                    FilterManager.getInstance().createFilterImage(mFilterInfo, FilterSaveActivity.this);
                }
            }
        }
    };

    /**
     * Reply to reqUploadNewFilter. On completion the server id is stored and the images are copied
     * under it; if storing the id fails, the save fails. Failure codes set the duplicate flags for
     * notifyResult. Any other event still reaches notifyResult with mSaveSuccess as it stands.
     */
    NetworkEventListener mNetworkListener = new NetworkEventListener() {

        @Override
        public void onNetworkEvent(String event, int errorCode) {
            if(event == "NETWORK_S_NEW_FILTER_REQUSET_COMPLETE") {
                if(FilterManager.getInstance().setServerIdInFilterData(mFilterInfo.mFilterData, mResultParser.mOneResult.mServerId)) {
                    changeFilterImageNameAfterMarketShare(mFilterInfo.mFilterData.mLocalId, mResultParser);
                    // The copy step leaves its result in mSaveSuccess; a failure is logged here
                    // and then reported.
                    if(!mSaveSuccess) {
                        SmartLog.e(TAG, getResources().getString(R.string.filter_image_change_id_fail));
                    }
                } else {
                    mSaveSuccess = false;
                }
            } else if(event == "NETWORK_S_NEW_FILTER_REQUSET_FAIL") {
                if(errorCode == NetworkError.NERR_DUPLICATE_TITLE) {
                    mSaveSuccess = false;
                    mDuplicateName = true;
                } else if(errorCode == NetworkError.NERR_DUPLICATE_SIGN) {
                    mSaveSuccess = false;
                    mDuplicateSign = true;
                } else {
                    mSaveSuccess = false;
                }
            }
            notifyResult();
        }
    };

    /**
     * Shows the sharing notice while the toggle reads as selected at click time and hides it
     * otherwise. saveFilter and onFunctionButtonClick check the same selected state.
     */
    View.OnClickListener mButtonListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if(v == mIsMarketShareButton) {
                if(mIsMarketShareButton.isSelected()) {
                    mShareNoticeText.setVisibility(View.VISIBLE);
                } else {
                    mShareNoticeText.setVisibility(View.GONE);
                }
            }
        }
    };
    }
