/*
 * Uploads one image file to Flickr with a title, description, tags, target photoset, visibility
 * and a search setting. onCreate needs IMAGE_FILE_PATH, builds a FlickrAPI and, behind a progress
 * dialog, requests the user's photosets; the listener turns the reply into mPhotosetList, headed
 * by a "-1" photostream entry, and labels the current album. Tapping the album row opens
 * FlickrPhotoSetListActivity with that list, and the id it returns is saved and shown. The
 * visibility scope, search flag and photoset id are kept in the "MHM" shared preferences across
 * runs. upload() reads them together with the text fields and passes everything to reqUploadImage,
 * and the listener callbacks hide the dialog, show a toast and finish on success or on a photoset
 * failure.
 */
package com.obrara.mhm.share.flickr;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.aetrion.flickr.photosets.Photoset;
import com.aetrion.flickr.photosets.Photosets;
import com.obrara.mhm.R;
import com.obrara.mhm.activities.BaseActivity;
import com.obrara.mhm.file.FileManager;
import com.obrara.mhm.log.SmartLog;
import com.obrara.mhm.view.ClearableEditText;
import com.obrara.mhm.view.ImageRatioLayout;
import com.obrara.mhm.view.OnOffToggleButton;
import com.obrara.mhm.view.OvjetSegmentedButtonView;
import com.obrara.mhm.view.SpinnerHeaderView;
import com.obrara.mhm.view.ToastManager;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;

public class FlickrUploadActivity extends BaseActivity {

	private static final String TAG = FlickrUploadActivity.class.getSimpleName();
	public static final String IMAGE_FILE_PATH = "ImageFilePath";
	/**
	 * These two extra keys are shared with FlickrPhotoSetListActivity, which reads them from its
	 * intent and sends the chosen id back under INTENT_KEY_PHOTOSET_NO.
	 */
	public static final String INTENT_KEY_PHOTOSET_NO = "INTENT_KEY_PHOTOSET_NO";
	public static final String INTENT_KEY_PHOTOSET_LIST = "INTENT_KEY_PHOTOSET_LIST";
	public static final int INTENT_REQUEST_CODE = 1;

	/**
	 * Preference keys for the choices that persist between uploads.
	 */
	public static final String FLICKR_SELECTED_PHOTOSET_ID = "FLICKR_SELECTED_PHOTOSET_ID";
	public static final String FLICKR_SELECTED_ALLOW_SEARCH = "FLICKR_SELECTED_ALLOW_SEARCH";
	public static final String FLICKR_SELECTED_OPEN_SCOPE = "FLICKR_SELECTED_OPEN_SCOPE";
	
	private SharedPreferences mPreferences;
	private SharedPreferences.Editor mEditor;

    private FlickrAPI mApi;
    private String mFilePath;
	private TextView mAlbum;
	private SpinnerHeaderView mHeaderView;
	private ClearableEditText mTitle;
	private ClearableEditText mMessage;
	private ClearableEditText mTag;
	private TextView mTextCount;
	private ImageRatioLayout mImageRatioLayout;
    private ImageView mImageView;
    private LinearLayout mAlbumLayout;
    private OvjetSegmentedButtonView segBtn;
    private OnOffToggleButton mAllowSearchBtn;
    
    /**
     * These values are both the segmented button ids and the integers stored under
     * FLICKR_SELECTED_OPEN_SCOPE.
     */
    private static final int OPEN_NOT = 1;
    private static final int OPEN_FAMILY = 2;
    private static final int OPEN_FRIEND = 3;
    private static final int OPEN_FF = 4;
    private static final int OPEN_ALL = 5;
    /**
     * "0"/"1" flags that are passed as strings to reqUploadImage and set from the chosen scope.
     */
    private String is_public;
    private String is_friend;
    private String is_family;
    
    private ArrayList<FlickrPhotoSetData> mPhotosetList;
    private final FlickrAPI.FlickrAPIListener mAPIListener = new FlickrAPI.FlickrAPIListener(){
		@Override
		public void photosetListSuccess(Photosets ps) {
			mCameraProgressDialog.hide();
            Iterator<Photoset> iter = ps.getPhotosets().iterator();
            String selectedPhotoSetId = mPreferences.getString(FLICKR_SELECTED_PHOTOSET_ID, "-1");
            
            mPhotosetList = new ArrayList<FlickrPhotoSetData>();
        	// The "-1" entry stands for the photostream and matches the "-1" preference default,
        	// so a user who never picked a photoset sees the photostream label.
        	mPhotosetList.add(new FlickrPhotoSetData("-1", getResources().getString(R.string.popup_share_flickr_photostream)));
            while(iter.hasNext()){
                Photoset item = iter.next();
                mPhotosetList.add(new FlickrPhotoSetData(item.getId(), item.getTitle()));
            }
            
            // Every entry whose id matches the saved id writes its name into mAlbum, so with
            // duplicate ids the lowest index is written last; if nothing matches, the label is
            // left unchanged.
            for(int i = mPhotosetList.size()-1; i >= 0; i--){
                if(mPhotosetList.get(i).mId.equals(selectedPhotoSetId)) {
                	mAlbum.setText(mPhotosetList.get(i).mName);
                }
            }
		}

		@Override
		public void photosetListFail() {
			mCameraProgressDialog.hide();
			ToastManager.show(getApplicationContext(), R.string.popup_share_flickr_get_photostream_fail, Toast.LENGTH_LONG);
			// The screen closes on failure, because without mPhotosetList the album row cannot
			// open the picker.
			finish();
		}

		@Override
		public void uploadSuccess() {
			mCameraProgressDialog.hide();
            ToastManager.show(getApplicationContext(), R.string.popup_share_upload_success, Toast.LENGTH_SHORT);
            finish();
		}

		@Override
		public void uploadFail() {
			// Unlike success, a failed upload keeps the screen open so the user can retry with the
			// same inputs.
			mCameraProgressDialog.hide();
            ToastManager.show(getApplicationContext(), R.string.popup_share_upload_fail, Toast.LENGTH_SHORT);
		}
    };

	SpinnerHeaderView.SpinnerHeaderListener mHeaderListener = new SpinnerHeaderView.SpinnerHeaderListener() {		
		public void onTitleTextClick(View v) {
			// ignore
		}
		public void onPreviousButtonClick(View v) {
			hideKeyboard();
			finish();
		}
		public void onFunctionButtonClick(View v) {
			hideKeyboard();
			upload();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		mFilePath = intent.getStringExtra(IMAGE_FILE_PATH);

		// Returning here skips creating mApi, which is why onDestroy checks it for null.
		if(mFilePath == null) {
			SmartLog.e(TAG, getResources().getString(R.string.file_not_found));
			finish();
			return;
		}
		
		mPreferences = getSharedPreferences("MHM", Activity.MODE_PRIVATE);
		mEditor = mPreferences.edit();

		setContentView(R.layout.flickr_upload_activity);
		
        mApi = new FlickrAPI("YOUR_FLICKR_API_KEY", "YOUR_FLICKR_SHARED_SECRET", FlickrUploader.getAccessToken(this), FlickrUploader.getUserId(this));
        mApi.setListener(mAPIListener);
        
		// The dialog stays up until a photoset callback hides it.
		mCameraProgressDialog.setTitle(getResources().getString(R.string.popup_share_flickr_get_photostream));
        mCameraProgressDialog.show();

        // The reply arrives through mAPIListener, which fills mPhotosetList and sets the album
        // label.
        mApi.reqPhotosetList();
		mHeaderView = (SpinnerHeaderView) findViewById(R.id.TitleLayout);
		mHeaderView.setButtonClickable(false, true, true);
		mHeaderView.setOnClickHeaderListener(mHeaderListener);

		mTitle = (ClearableEditText) findViewById(R.id.TitleInput);
		mMessage = (ClearableEditText) findViewById(R.id.ContentInput);
		mTextCount = (TextView) findViewById(R.id.TextCount);
		mTextCount.setText("0 / 100");
		
		// The same thumbnail bitmap backs both the ratio layout and the image view.
		Bitmap srcBitmap = FileManager.getInstance().readFileForThumb(mFilePath);

		mImageRatioLayout = (ImageRatioLayout) findViewById(R.id.thumbnail_layout);
		mImageRatioLayout.setPadding(false);
		mImageRatioLayout.setOriginalImage(srcBitmap);

		mImageView = (ImageView) findViewById(R.id.ImageFilteringView);
		mImageView.setImageBitmap(srcBitmap);

        mTag = (ClearableEditText) findViewById(R.id.Tags);

        mAlbumLayout = (LinearLayout) findViewById(R.id.AlbumLayout);
        mAlbumLayout.setOnClickListener(mButtonClickListener);
        mAlbum = (TextView) findViewById(R.id.CurrentAlbum);

		segBtn = (OvjetSegmentedButtonView) findViewById(R.id.OpenButton);
		segBtn.setDrawableId(R.drawable.segmented_button_left, R.drawable.segmented_button_center,
				R.drawable.segmented_button_right);
		segBtn.setFontColorId(R.color.segmented_btn_text_color);
		segBtn.addButton(getString(R.string.popup_share_flickr_share_private), OPEN_NOT);
		segBtn.addButton(getString(R.string.popup_share_flickr_share_family), OPEN_FAMILY);
		segBtn.addButton(getString(R.string.popup_share_flickr_share_friend), OPEN_FRIEND);
		segBtn.addButton(getString(R.string.popup_share_flickr_share_ff), OPEN_FF);
		segBtn.addButton(getString(R.string.popup_share_flickr_share_all), OPEN_ALL);
	    
	    // With nothing stored, the scope defaults to OPEN_ALL; a stored value outside 1–5 falls to
	    // default and leaves the three flags null.
	    switch(mPreferences.getInt(FLICKR_SELECTED_OPEN_SCOPE, OPEN_ALL)){
		    case OPEN_NOT:
		        is_public = "0";
		        is_friend = "0";
		        is_family = "0";
		        break;
		    case OPEN_FAMILY:
		        is_public = "0";
		        is_friend = "0";
		        is_family = "1";
		        break;
		    case OPEN_FRIEND:
		        is_public = "0";
		        is_friend = "1";
		        is_family = "0";
		        break;
		    case OPEN_FF:
		        is_public = "0";
		        is_friend = "1";
		        is_family = "1";
		        break;
		    case OPEN_ALL:
		        is_public = "1";
		        is_friend = "0";
		        is_family = "0";
		        break;
		    default:
	    }
	    // The button selection is restored from the same stored scope that set the flags above.
	    segBtn.setSelectedId(mPreferences.getInt(FLICKR_SELECTED_OPEN_SCOPE, OPEN_ALL));
		segBtn.setOnSegmentedClickListener(new OvjetSegmentedButtonView.OnSegmentedClickListener() {
			@Override
			public void onClick(View v, int id) {
				// Each branch sets the three flags used by the next upload and commits the scope
				// at once, so it survives even if the screen is closed without uploading.
				if (id == OPEN_NOT) {
					is_public = "0";
					is_friend = "0";
					is_family = "0";
					mEditor.putInt(FLICKR_SELECTED_OPEN_SCOPE, OPEN_NOT);
					mEditor.commit();
				} else if (id == OPEN_FAMILY) {
					is_public = "0";
					is_friend = "0";
					is_family = "1";
					mEditor.putInt(FLICKR_SELECTED_OPEN_SCOPE, OPEN_FAMILY);
					mEditor.commit();
				} else if (id == OPEN_FRIEND) {
					is_public = "0";
					is_friend = "1";
					is_family = "0";
					mEditor.putInt(FLICKR_SELECTED_OPEN_SCOPE, OPEN_FRIEND);
					mEditor.commit();
				} else if (id == OPEN_FF) {
					is_public = "0";
					is_friend = "1";
					is_family = "1";
					mEditor.putInt(FLICKR_SELECTED_OPEN_SCOPE, OPEN_FF);
					mEditor.commit();
				} else if (id == OPEN_ALL) {
					is_public = "1";
					is_friend = "1";
					is_family = "1";
					mEditor.putInt(FLICKR_SELECTED_OPEN_SCOPE, OPEN_ALL);
					mEditor.commit();
				}

			}
		});

		mAllowSearchBtn = (OnOffToggleButton) findViewById(R.id.AllocateSearchToggleBtn);
		// Search permission defaults to on when no choice was saved.
		if(mPreferences.getBoolean(FLICKR_SELECTED_ALLOW_SEARCH, true)){
            mAllowSearchBtn.setSelected(true);
		}
		else{
		    mAllowSearchBtn.setSelected(false);		    
		}
        mAllowSearchBtn.setOnClickListener(mButtonClickListener);

	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus){
		super.onWindowFocusChanged(hasFocus);
		if(hasFocus){			
			// The right margin is the thumbnail width plus share_image_margin_left, e.g. 200 px +
			// 16 px = 216 px, which keeps the message field clear of the image. It runs on focus,
			// when the image view has been measured.
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mMessage.getLayoutParams();
			params.rightMargin = mImageView.getWidth() + (int)getResources().getDimension(R.dimen.share_image_margin_left);
			mMessage.requestLayout();
		}
	}

	@Override
	protected void onDestroy() {
	    // mApi is not created when onCreate finished early without a file path
	    if (mApi != null) {
	        mApi.cancelAll();
	    }
		super.onDestroy();
	}

    public void upload(){
        mCameraProgressDialog.show();
        // The photoset id comes from preferences and is null if no album was ever picked; the
        // visibility flags and search setting come from the current screen state.
        mApi.reqUploadImage(mFilePath, mTitle.getText().toString(), mMessage.getText().toString(), mTag.getText().toString(), mPreferences.getString(FLICKR_SELECTED_PHOTOSET_ID, null), is_public, is_friend, is_family, mAllowSearchBtn.isSelected());
    }

    View.OnClickListener mButtonClickListener = new View.OnClickListener(){
        @Override
        public void onClick(View v) {
            // Saves whatever selection state the button reports at click time, so the next launch
            // restores it.
            if(v == mAllowSearchBtn){
                if(mAllowSearchBtn.isSelected()){
                    mAllowSearchBtn.setSelected(true);
            		mEditor.putBoolean(FLICKR_SELECTED_ALLOW_SEARCH, true);
            		mEditor.commit();
                }
                else{
                    mAllowSearchBtn.setSelected(false);
            		mEditor.putBoolean(FLICKR_SELECTED_ALLOW_SEARCH, false);
            		mEditor.commit();
                }
            }
            else if(v == mAlbumLayout && mPhotosetList != null){
            	hideKeyboard();
                Intent intent = new Intent(FlickrUploadActivity.this, FlickrPhotoSetListActivity.class);
                
                // The saved id preselects the check mark in the picker; the full list goes along
                // as a Serializable extra.
                intent.putExtra(INTENT_KEY_PHOTOSET_NO, mPreferences.getString(FLICKR_SELECTED_PHOTOSET_ID, "-1"));
                intent.putExtra(INTENT_KEY_PHOTOSET_LIST, mPhotosetList);
                startActivityForResult(intent, INTENT_REQUEST_CODE);
            }
        }
    };
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);
        
        // Results from other request codes, cancelled results or results without data leave the
        // saved id and label untouched.
        if ((requestCode == INTENT_REQUEST_CODE) && (resultCode == RESULT_OK) && (data != null)) {
        	// The returned id is persisted first, so upload() reads it from preferences even if
        	// this screen is recreated.
        	String currentAlbumNo = data.getStringExtra(INTENT_KEY_PHOTOSET_NO);
    		mEditor.putString(FLICKR_SELECTED_PHOTOSET_ID, currentAlbumNo);
    		mEditor.commit();
            // mPhotosetList is set only after the photoset list loads, and the album row opens the
            // picker only after that.
            for(int i = mPhotosetList.size()-1; i >= 0; i--){
                if(mPhotosetList.get(i).mId.equals(currentAlbumNo)){
                	mAlbum.setText(mPhotosetList.get(i).mName);
                }
            }
        }
        
        return;
    }
    public void hideKeyboard(){
        mTitle.hideKeyboard();
        mMessage.hideKeyboard();
        mTag.hideKeyboard();
    }
    
    /**
     * Serializable so that an ArrayList of these can travel as an intent extra to the picker and
     * back.
     */
    public static class FlickrPhotoSetData implements Serializable{

		public String mName;
		public String mId;

		public FlickrPhotoSetData(String id, String name) {
			mId = id;
			mName = name;
		}
	}
}
