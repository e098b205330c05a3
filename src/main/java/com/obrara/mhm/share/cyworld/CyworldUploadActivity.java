/*
 * Lets the user upload one image, whose path comes in the launching intent, to a Cyworld photo
 * album with a title, content, an openness level and scrap/search switches. onCreate builds the
 * form, restores the last choices from the "MHM" preferences, shows the progress dialog and asks
 * CyworldAPI for the folder list; replies come back through mAPIListener.reqComplete as a numeric
 * state. Pressing the header function button copies the form into the mRegInfo fields and uploads
 * the image; the upload reply then registers the photo item in the selected album, and a
 * successful registration reply closes the screen. The album picker runs as a separate activity
 * whose chosen index is kept in preferences and read back whenever the folder list or registration
 * needs it.
 */
package com.obrara.mhm.share.cyworld;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obrara.mhm.R;
import com.obrara.mhm.activities.BaseActivity;
import com.obrara.mhm.file.FileManager;
import com.obrara.mhm.log.SmartLog;
import com.obrara.mhm.view.ClearableEditText;
import com.obrara.mhm.view.CustomTypefaceButton;
import com.obrara.mhm.view.ImageRatioLayout;
import com.obrara.mhm.view.OnOffToggleButton;
import com.obrara.mhm.view.OvjetSegmentedButtonView;
import com.obrara.mhm.view.SpinnerHeaderView;
import com.obrara.mhm.view.ToastManager;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import oauth.signpost.OAuthConsumer;

import org.dom4j.Document;
import org.dom4j.Node;

public class CyworldUploadActivity extends BaseActivity {

    private static final String TAG = CyworldUploadActivity.class.getSimpleName();

    /**
     * Intent extra holding the path of the image to share; onCreate finishes at once when it is
     * absent.
     */
    public static final String IMAGE_FILE_PATH = "ImageFilePath";
    /**
     * Holds the position of the chosen album in mCyfolderList, not the server's folder number.
     */
    public static final String PREFERENCE_KEY_CURRENT_ALBUM = "CURRENT_ALBUM";
    private static final String PREFERENCE_KEY_ITEM_OPEN = "IS_ITEM_OPEN";
    private static final String PREFERENCE_KEY_IS_SCRAP_OPEN = "IS_SCRAP_OPEN";
    private static final String PREFERENCE_KEY_IS_SEARCH_OPEN = "IS_SEARCH_OPEN";

    /**
     * Keys shared with CyworldAlbumListActivity: the folder list goes out, and the album index
     * goes out and comes back in the result.
     */
    public static final String INTENT_KEY_ALBUM_NAMES = "ALBUM_NAME";
    public static final String INTENT_KEY_ALBUM_NO = "ALBUM_NO";

    /**
     * Button ids of the segmented control, also saved as the openness choice; a stored 0 (nothing
     * saved yet) matches none of them and leaves OPEN_ALL selected.
     */
    private static final int OPEN_NOT = 1;
    private static final int OPEN_ONE = 2;
    private static final int OPEN_ALL = 3;

    private static final int INTENT_REQUEST_CODE = 1;

    /**
     * Serializable so the whole list can travel as an intent extra to the album picker. The
     * constructor takes the name first and the number second, and mFolderOpenType holds a display
     * label wrapped in parentheses rather than the server value.
     */
    public static class CyworldFolderData implements Serializable {
        public CyworldFolderData(String name, String no, String open) {
            this.mFolderNo = no;
            this.mFolderName = name;
            this.mFolderOpenType = open;
        }

        public String mFolderNo;
        public String mFolderName;
        public String mFolderOpenType;
    }

    private CyworldAPI mApi;
    /**
     * Filled only by the folder-list reply and indexed by the saved album preference.
     */
    private ArrayList<CyworldFolderData> mCyfolderList = new ArrayList<CyworldFolderData>();
    private OAuthConsumer mConsumer;
    private SpinnerHeaderView mHeaderView;
    private CustomTypefaceButton mHeaderFuncBtn;
    private ColorStateList mHeaderFuncBtnColor;
    private ClearableEditText mTitle;
    private ClearableEditText mContent;
    private ImageRatioLayout mImageRatioLayout;
    private ImageView mImage;
    private TextView mCurrentAlbum;
    private LinearLayout mCurrentLayout;
    private SharedPreferences mPreferences;
    private SharedPreferences.Editor mEditor;
    private TextView mTextCount;
    private String mFilePath;

    /**
     * Snapshot of the form taken by checkSaveState just before upload and read later, when the
     * upload reply triggers registration. mRegInfoOpen holds the server string ("secret",
     * "oneDegOpen" or "allOpen") and its default matches the initial OPEN_ALL selection.
     */
    private String mRegInfoTitle;
    private String mRegInfoContent;
    private String mRegInfoOpen = "allOpen";
    private boolean mRegInfoScrap = true;
    private boolean mRegInfoSearch = true;
    private String mRegInfoAlbumNo;

    private OnOffToggleButton mScrapToggleBtn;
    private OnOffToggleButton mSearchToggleBtn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mFilePath = getIntent().getStringExtra(CyworldUploadActivity.IMAGE_FILE_PATH);
        // With no path there is nothing to upload, so the activity ends before the layout is set;
        // onDestroy null-checks the fields this leaves unset.
        if (mFilePath == null) {
            SmartLog.e(TAG, getResources().getString(R.string.file_not_found));
            finish();
            return;
        }

        setContentView(R.layout.cyworld_upload_layout);

        // The same editor is reused for every preference write on this screen.
        mPreferences = getSharedPreferences("MHM", MODE_PRIVATE);
        mEditor = mPreferences.edit();

        mHeaderView = (SpinnerHeaderView)findViewById(R.id.TitleLayout);
        mHeaderView.setButtonClickable(false, true, true);
        mHeaderView.setOnClickHeaderListener(mHeaderListener);

        // The function button is taken as the fourth child of the header's first child; its
        // original colors are kept so they can be restored whenever it is re-enabled.
        RelativeLayout layout = (RelativeLayout)mHeaderView.getChildAt(0);
        mHeaderFuncBtn = (CustomTypefaceButton)layout.getChildAt(3);
        mHeaderFuncBtnColor = mHeaderFuncBtn.getTextColors();
        mTitle = (ClearableEditText)findViewById(R.id.TitleInput);
        mContent = (ClearableEditText)findViewById(R.id.ContentInput);
        // The submit button is enabled only when both title and content hold non-whitespace text;
        // for example, a title of "  " with any content leaves it disabled and greyed. Both
        // watchers below repeat this check, each using the new text of its own field and the
        // current text of the other.
        if(mTitle.getText().toString().trim().length() > 0
                && mContent.getText().toString().trim().length() > 0) {
            mHeaderFuncBtn.setEnabled(true);
            mHeaderFuncBtn.setTextColor(mHeaderFuncBtnColor);
        } else {
            mHeaderFuncBtn.setEnabled(false);
            mHeaderFuncBtn.setTextColor(getResources().getColor(R.color.text_header_disable));
        }
        mTitle.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if(s.toString().trim().length() > 0
                        && mContent.getText().toString().trim().length() > 0) {
                    mHeaderFuncBtn.setEnabled(true);
                    mHeaderFuncBtn.setTextColor(mHeaderFuncBtnColor);
                } else {
                    mHeaderFuncBtn.setEnabled(false);
                    mHeaderFuncBtn.setTextColor(getResources().getColor(R.color.text_header_disable));
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                    int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        mContent.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if(s.toString().trim().length() > 0
                        && mTitle.getText().toString().trim().length() > 0) {
                    mHeaderFuncBtn.setEnabled(true);
                    mHeaderFuncBtn.setTextColor(mHeaderFuncBtnColor);
                } else {
                    mHeaderFuncBtn.setEnabled(false);
                    mHeaderFuncBtn.setTextColor(getResources().getColor(R.color.text_header_disable));
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                    int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        // One thumbnail bitmap is given to both the ratio layout and the image view; onDestroy
        // recycles it through the image view.
        Bitmap thumbnail = FileManager.getInstance().readFileForThumb(mFilePath);

        mImageRatioLayout = (ImageRatioLayout) findViewById(R.id.thumbnail_layout);
        mImageRatioLayout.setPadding(false);
        mImageRatioLayout.setOriginalImage(thumbnail);
        mImage = (ImageView)findViewById(R.id.ImageFilteringView);
        mImage.setImageBitmap(thumbnail);

        mCurrentLayout = (LinearLayout)findViewById(R.id.AlbumLayout);
        // The picker receives the full folder list and the current index; its result is handled in
        // onActivityResult.
        mCurrentLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                mTitle.hideKeyboard();
                mContent.hideKeyboard();
                Intent intent = new Intent(CyworldUploadActivity.this, CyworldAlbumListActivity.class);
                intent.putExtra(INTENT_KEY_ALBUM_NAMES, mCyfolderList);
                intent.putExtra(INTENT_KEY_ALBUM_NO, mPreferences.getInt(PREFERENCE_KEY_CURRENT_ALBUM, 0));
                startActivityForResult(intent, INTENT_REQUEST_CODE);
            }
        });
        mCurrentAlbum = (TextView)findViewById(R.id.CurrentAlbum);

        OvjetSegmentedButtonView segmentedBtn = (OvjetSegmentedButtonView)findViewById(R.id.OpenButton);
        segmentedBtn.setDrawableId(R.drawable.segmented_button_left, R.drawable.segmented_button_center,
                R.drawable.segmented_button_right);
        segmentedBtn.setFontColorId(R.color.segmented_btn_text_color);
        segmentedBtn.addButton(getString(R.string.popup_share_cyworld_btn_not_open), OPEN_NOT);
        segmentedBtn.addButton(getString(R.string.popup_share_cyworld_btn_one_open), OPEN_ONE);
        segmentedBtn.addButton(getString(R.string.popup_share_cyworld_btn_all_open), OPEN_ALL);
        // OPEN_ALL is the default; a saved choice found in the preferences replaces it below.
        segmentedBtn.setSelectedId(OPEN_ALL);
        segmentedBtn.setOnSegmentedClickListener(mSegmentedClickListener);
        int itemOpen = mPreferences.getInt(PREFERENCE_KEY_ITEM_OPEN, 0);
        if(itemOpen == OPEN_NOT) {
            segmentedBtn.setSelectedId(OPEN_NOT);
        } else if(itemOpen == OPEN_ONE) {
            segmentedBtn.setSelectedId(OPEN_ONE);
        } else if(itemOpen == OPEN_ALL) {
            segmentedBtn.setSelectedId(OPEN_ALL);
        }

        mScrapToggleBtn = (OnOffToggleButton)findViewById(R.id.AllocateScrapToggleBtn);
        mSearchToggleBtn = (OnOffToggleButton)findViewById(R.id.AllocateSearchToggleBtn);
        // Both toggles default to on when nothing has been saved.
        if(mPreferences.getBoolean(PREFERENCE_KEY_IS_SCRAP_OPEN, true)) {
            mScrapToggleBtn.setSelected(true);
        } else {
            mScrapToggleBtn.setSelected(false);
        }

        if(mPreferences.getBoolean(PREFERENCE_KEY_IS_SEARCH_OPEN, true)) {
            mSearchToggleBtn.setSelected(true);
        } else {
            mSearchToggleBtn.setSelected(false);
        }

        mScrapToggleBtn.setOnClickListener(mToggleButtonListener);
        mSearchToggleBtn.setOnClickListener(mToggleButtonListener);

        mTextCount = (TextView)findViewById(R.id.TextCount);
        mTextCount.setText("0 / 100");

        // The dialog stays up until the folder-list reply hides it. The consumer must exist before
        // the API object, and the API before the request.
        mCameraProgressDialog.show();
        mConsumer = CyworldUploader.createConsumer(this);
        mApi = new CyworldAPI(mConsumer, mAPIListener);
        getRetrievePhotoItemList();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        // View widths are known only after layout, so the content field's right margin is set once
        // the window has focus: the image width plus the share_image_margin_left dimension, which
        // keeps the text clear of the thumbnail. Every focus gain recomputes the same value.
        if(hasFocus) {
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)mContent.getLayoutParams();
            params.rightMargin = mImage.getWidth() + (int)getResources().getDimension(R.dimen.share_image_margin_left);
            mContent.requestLayout();
        }
    }

    /**
     * States handled: 1 folder list received, 2 folder list failed, 3 image uploaded, 4 upload
     * failed, 5 item registered, 6 registration failed, 7 bad OAuth key. Any other value is
     * ignored and leaves the dialog showing.
     */
    private final CyworldAPI.CyworldAPIListener mAPIListener = new CyworldAPI.CyworldAPIListener() {
        @Override
        public void reqComplete(int state, Document document) {
            // 1: folder list retrieved
            if(state == 1) {
                mCyfolderList.clear();
                // Matching elements with name() lets these queries work without binding a
                // namespace; each Folder child of ArrayOfFolder becomes one list entry, in server
                // order.
                List<Node> nodes = document.selectNodes("/ArrayOfFolder/*[name()='Folder']");
                for(Node n : nodes) {
                    String open = null;
                    // The open type is matched by prefix to the label of the corresponding
                    // segmented button; a value matching none of the three leaves open null.
                    if(n.valueOf("./*[name()='folderOpenType']").startsWith("secret")) {
                        open = getResources().getString(R.string.popup_share_cyworld_btn_not_open);
                    } else if(n.valueOf("./*[name()='folderOpenType']").startsWith("allOpen")) {
                        open = getResources().getString(R.string.popup_share_cyworld_btn_all_open);
                    } else if(n.valueOf("./*[name()='folderOpenType']").startsWith("oneDegOpen")) {
                        open = getResources().getString(R.string.popup_share_cyworld_btn_one_open);
                    }

                    mCyfolderList.add(new CyworldFolderData(n.valueOf("./*[name()='folderName']"),
                            n.valueOf("./*[name()='folderNo']"), "("+open+")"));
                }

                mCameraProgressDialog.hide();
                // With no folder there is nowhere to register the photo, so the screen closes as
                // when the list request fails.
                if(mCyfolderList.isEmpty()) {
                    ToastManager.show(getApplicationContext(), R.string.popup_share_cyworld_get_photo_item_list_fail, Toast.LENGTH_SHORT);
                    finish();
                    return;
                }
                // The saved album preference is a position in mCyfolderList, not a folder number;
                // with no saved value, or one past the end of a shorter list, it falls back to 0,
                // the first folder returned by the server.
                if(mPreferences.getInt(PREFERENCE_KEY_CURRENT_ALBUM, 0) >= mCyfolderList.size()) {
                    mEditor.putInt(PREFERENCE_KEY_CURRENT_ALBUM, 0);
                    mEditor.commit();
                }
                mCurrentAlbum.setText(mCyfolderList.get(mPreferences.getInt(PREFERENCE_KEY_CURRENT_ALBUM, 0)).mFolderName);

            } else if(state == 2) {
                // folder list request failed
                ToastManager.show(getApplicationContext(), R.string.popup_share_cyworld_get_photo_item_list_fail, Toast.LENGTH_SHORT);
                mCameraProgressDialog.hide();
                finish();
            } else if(state == 3) {
                // image uploaded; register it as a photo item
                String photoUrl = document.
                        selectSingleNode("/Data/*[name()='Attach']").valueOf("./*[name()='AttachNm']");
                SmartLog.i(TAG, "Cyworld Photo Id : " + photoUrl);
                // An empty AttachNm means the upload returned no attachment name, so registration
                // is skipped and the upload is reported as failed.
                if (photoUrl == null || photoUrl.equalsIgnoreCase("")) {
                    ToastManager.show(getApplicationContext(), R.string.popup_share_upload_fail, Toast.LENGTH_SHORT);
                    mCameraProgressDialog.hide();
                } else {
                    SmartLog.i(TAG, "photoUrl : " + photoUrl);
                    registPhotoItem(photoUrl);
                }
            } else if(state == 4) {
                // upload failed
                ToastManager.show(getApplicationContext(), R.string.popup_share_upload_fail, Toast.LENGTH_SHORT);
                mCameraProgressDialog.hide();
            } else if(state == 5) {
                // photo item registered
                String result = document.valueOf("/*/*[name()='int']");
                SmartLog.i(TAG, "Cyworld Register result : " + result);

                if (result.equals("-1")) {
                    ToastManager.show(getApplicationContext(), R.string.popup_share_upload_fail, Toast.LENGTH_SHORT);
                    mCameraProgressDialog.hide();
                } else {
                    ToastManager.show(getApplicationContext(), R.string.popup_share_upload_success, Toast.LENGTH_SHORT);
                    mCameraProgressDialog.hide();
                    finish();
                }
            } else if(state == 6) {
                // registration failed
                ToastManager.show(getApplicationContext(), R.string.popup_share_upload_fail, Toast.LENGTH_SHORT);
                mCameraProgressDialog.hide();
            } else if(state == 7) {
                // bad OAuth key
                mCameraProgressDialog.hide();
                ToastManager.show(getApplicationContext(), R.string.popup_share_cyworld_bad_oauth_key, Toast.LENGTH_SHORT);
                SmartLog.i(TAG, getResources().getString(R.string.popup_share_cyworld_bad_oauth_key));
            }
        }
    };

    /**
     * Its reply arrives as state 1 or 2.
     */
    private void getRetrievePhotoItemList() {
        mApi.getRetrieveFolderList();
    }

    /**
     * Its reply arrives as state 3 or 4, after checkSaveState has filled the mRegInfo fields.
     */
    private void uploadImage() {
        mApi.uploadImage(mFilePath);
    }

    /**
     * The folder number is looked up from the saved index at registration time, so the album
     * selected when the upload reply arrives is the one used. Its reply arrives as state 5 or 6.
     */
    private void registPhotoItem(String photoUrl) {
        mRegInfoAlbumNo = mCyfolderList.get(mPreferences.getInt(PREFERENCE_KEY_CURRENT_ALBUM, 0)).mFolderNo;
        mApi.registPhotoItem(mRegInfoAlbumNo, mRegInfoTitle, mRegInfoContent, mRegInfoOpen, photoUrl, mRegInfoScrap, mRegInfoSearch);
    }

    SpinnerHeaderView.SpinnerHeaderListener mHeaderListener = new SpinnerHeaderView.SpinnerHeaderListener() {

        @Override
        public void onTitleTextClick(View v) {
        }
        @Override
        public void onPreviousButtonClick(View v) {
            finish();
        }

        @Override
        public void onFunctionButtonClick(View v) {
            // Must run before uploadImage, because registPhotoItem later reads the fields this
            // fills.
            checkSaveState();
            mTitle.hideKeyboard();
            mContent.hideKeyboard();
            mCameraProgressDialog.show();
            uploadImage();
        }

    };

    /**
     * Maps the pressed button to the server's open-type string used at registration and saves the
     * button id so onCreate can restore it next time.
     */
    private OvjetSegmentedButtonView.OnSegmentedClickListener mSegmentedClickListener = new OvjetSegmentedButtonView.OnSegmentedClickListener() {
        @Override
        public void onClick(View v, int id) {
            if(id == OPEN_NOT) {
                mRegInfoOpen = "secret";
                mEditor.putInt(PREFERENCE_KEY_ITEM_OPEN, OPEN_NOT);
            } else if(id == OPEN_ONE) {
                mRegInfoOpen = "oneDegOpen";
                mEditor.putInt(PREFERENCE_KEY_ITEM_OPEN, OPEN_ONE);
            } else if(id == OPEN_ALL) {
                mRegInfoOpen = "allOpen";
                mEditor.putInt(PREFERENCE_KEY_ITEM_OPEN, OPEN_ALL);
            }
            mEditor.commit();
        }
    };

    /**
     * Freezes the toggles and the text fields into the mRegInfo fields used by registPhotoItem.
     */
    private void checkSaveState() {
        mRegInfoScrap = mScrapToggleBtn.isSelected();
        mRegInfoSearch = mSearchToggleBtn.isSelected();
        mRegInfoTitle = mTitle.getText().toString();
        mRegInfoContent = mContent.getText().toString();
    }

    /**
     * Stores the current selected state of whichever toggle was clicked under its own key, to be
     * restored by the next onCreate.
     */
    private View.OnClickListener mToggleButtonListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if(v.equals(mScrapToggleBtn)) {
                if(mScrapToggleBtn.isSelected()) {
                    mEditor.putBoolean(PREFERENCE_KEY_IS_SCRAP_OPEN, true);
                } else {
                    mEditor.putBoolean(PREFERENCE_KEY_IS_SCRAP_OPEN, false);
                }
                mEditor.commit();
            } else if(v.equals(mSearchToggleBtn)) {
                if(mSearchToggleBtn.isSelected()) {
                    mEditor.putBoolean(PREFERENCE_KEY_IS_SEARCH_OPEN, true);
                } else {
                    mEditor.putBoolean(PREFERENCE_KEY_IS_SEARCH_OPEN, false);
                }
                mEditor.commit();
            }
        }
    };

    @Override
    protected void onDestroy() {
        // onCreate may have finished early without a file path
        if (mApi != null) {
            mApi.cancelRequest();
        }
        if (mImage != null) {
            // This drawable wraps the thumbnail set by setImageBitmap in onCreate, the same bitmap
            // given to mImageRatioLayout, so recycling here frees it for both views.
            BitmapDrawable d = (BitmapDrawable)mImage.getDrawable();
            Bitmap bitmap = d.getBitmap();
            if (bitmap != null && !bitmap.isRecycled()) {
                bitmap.recycle();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The picker returns an index into mCyfolderList, with 0 when the extra is missing; it is
        // saved first, then used to show the folder name.
        if(requestCode == INTENT_REQUEST_CODE && resultCode == RESULT_OK && data != null) {
            int no = data.getIntExtra(INTENT_KEY_ALBUM_NO, 0);
            mEditor.putInt(PREFERENCE_KEY_CURRENT_ALBUM, no);
            mEditor.commit();
            mCurrentAlbum.setText(mCyfolderList.get(no).mFolderName);
        }
    }
}
