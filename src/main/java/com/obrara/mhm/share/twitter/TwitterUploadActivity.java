/*
 * Lets the user post the image whose path arrives in the IMAGE_FILE_PATH extra, together with a
 * message, through TwitterAPI. onCreate finishes at once when no path is given. Otherwise it
 * builds the OAuth consumer and API, shows a thumbnail of the file, and restores the last chosen
 * image-storage provider from the "MHM" preferences. Tapping the provider row opens
 * TwitterSPListActivity for a result, and onActivityResult saves and shows the chosen provider.
 * The header's function button shows the progress dialog and starts the upload, and mAPIListener
 * hides the dialog, closing the screen only on success.
 */
package com.obrara.mhm.share.twitter;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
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
import com.obrara.mhm.view.ImageRatioLayout;
import com.obrara.mhm.view.OnOffToggleButton;
import com.obrara.mhm.view.SpinnerHeaderView;
import com.obrara.mhm.view.ToastManager;

import oauth.signpost.OAuthConsumer;

import org.json.JSONObject;
import org.w3c.dom.Document;

public class TwitterUploadActivity extends BaseActivity {
	private static final String TAG = TwitterUploadActivity.class.getSimpleName();

	/**
	 * Request code used when starting TwitterSPListActivity; onActivityResult acts only on results
	 * carrying this code.
	 */
	private static final int INTENT_REQUEST_CODE = 1;

	/**
	 * Extra key used in both directions: it sends the current provider index to the list screen
	 * and reads the chosen index back.
	 */
	protected static final String INTENT_KEY_CURRENT_SP = "INTENT_KEY_CURRENT_SP";
	/**
	 * Key under which the chosen provider index persists in the "MHM" preferences, so the next
	 * launch restores it.
	 */
	public static final String PREFERENCE_KEY_TWITTER_CURRENT_SP = "PREFERENCE_KEY_TWITTER_CURRENT_SP";

	public static final String IMAGE_FILE_PATH = "ImageFilePath";

    private SpinnerHeaderView mHeaderView;
    private ClearableEditText mMessage;
	private TextView mTextCount;
	private OnOffToggleButton mLocation;
	private OnOffToggleButton mTag;
	private LinearLayout mSPLayout;
	private TextView mSP;
	private ImageRatioLayout mImageRatioLayout;
	private ImageView mImageView;
	
	private String mFilePath;
	private SharedPreferences mPreferences;
	private SharedPreferences.Editor mEditor;
	/**
	 * Provider index handed to uploadImage and getCurrentSharingProviderName; it reads as 0 when
	 * nothing was ever stored.
	 */
	private int mStorage;
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
       
        mFilePath = getIntent().getStringExtra(IMAGE_FILE_PATH);
        
        // Without a path there is nothing to upload, so the screen closes before the layout or
        // mApi is created.
        if(mFilePath == null) {
        	SmartLog.e(TAG, getResources().getString(R.string.file_not_found));
        	finish();
        	return;
        }
        
        mPreferences = getSharedPreferences("MHM", MODE_PRIVATE);
        mEditor = mPreferences.edit();
        
        setContentView(R.layout.twitter_upload_activity);
        
        // mApi has to exist before onCreate looks up the provider name at its end and before the
        // header button can start an upload.
        mConsumer = TwitterUploader.createConsumer(this);
        mApi = new TwitterAPI(mConsumer, mAPIListener);
        
        mMessage = (ClearableEditText)findViewById(R.id.Message);
        mMessage.addTextChangedListener(mTextWatcher);
        
        mTextCount = (TextView)findViewById(R.id.TextCount);
        // The counter starts at "0 / 100" to match the empty message; mTextWatcher rewrites it on
        // every edit.
        mTextCount.setText("0" + " / 100");
        
        mHeaderView = (SpinnerHeaderView)findViewById(R.id.TitleLayout);
        mHeaderView.setButtonClickable(false, true, true);
        mHeaderView.setOnClickHeaderListener(mHeaderListener);
        
        // The one thumbnail bitmap feeds both the ratio layout and the image view beside the
        // message.
        Bitmap bitmap = FileManager.getInstance().readFileForThumb(mFilePath);
        mImageRatioLayout = (ImageRatioLayout)findViewById(R.id.thumbnail_layout);
        mImageRatioLayout.setPadding(false);
        mImageRatioLayout.setOriginalImage(bitmap);
        
        mImageView = (ImageView)findViewById(R.id.ImageFilteringView);
        mImageView.setImageBitmap(bitmap);

        mLocation = (OnOffToggleButton)findViewById(R.id.LocationToggleBtn);
        mTag = (OnOffToggleButton)findViewById(R.id.TagToggleBtn);
        // The tag toggle starts selected, so by default " #MagicHour " is appended to the posted
        // text.
        mTag.setSelected(true);
        mSPLayout = (LinearLayout)findViewById(R.id.SharingProviderLayout);
        mSP = (TextView)findViewById(R.id.SharingProvider);
        
        mSPLayout.setOnClickListener(mButtonListener);
        
        mStorage = mPreferences.getInt(PREFERENCE_KEY_TWITTER_CURRENT_SP, 0);
        // provider 1 is skipped and replaced by the next one
        if(mStorage == TwitterAPI.TWITTER_IMAGE_STORAGE_TWIPL) mStorage++;
        mSP.setText(mApi.getCurrentSharingProviderName(mStorage));
    }

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		
		if(hasFocus)  {
			// keep the message text clear of the thumbnail image
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)mMessage.getLayoutParams();
			// This runs on focus rather than in onCreate because the image view's width is still 0
			// before the first layout pass.
			params.rightMargin = mImageView.getWidth() + (int)getResources().getDimension(R.dimen.share_image_margin_left);
			mMessage.requestLayout();
		}
	}
    
    @Override
    protected void onDestroy()
    {
    	// mApi stays null when onCreate returned early for a missing path, hence the check before
    	// cancelling.
    	if(mApi != null) {
    		mApi.cancelRequest();
    	}
    	
    	super.onDestroy();
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
    	super.onActivityResult(requestCode, resultCode, data);
    	
    	switch(requestCode) {
	    	case INTENT_REQUEST_CODE:
	    		// A cancelled pick or missing data keeps the previous provider. Otherwise the new
	    		// index is stored with commit(), which writes synchronously, and its name is
	    		// shown.
	    		if((resultCode == RESULT_OK) && (data != null)) {
	    			mStorage = data.getIntExtra(INTENT_KEY_CURRENT_SP, 0);
	    			mEditor.putInt(PREFERENCE_KEY_TWITTER_CURRENT_SP, mStorage);
	    			mEditor.commit();
	        		
	        		mSP.setText(mApi.getCurrentSharingProviderName(mStorage));
	    		}
	    		break;
    	}
    }

	/**
	 * Passed to TwitterAPI in onCreate so that it receives the outcome of each uploadImage call.
	 */
	private final TwitterAPI.TwitterAPIListener mAPIListener = new TwitterAPI.TwitterAPIListener() {
		
		@Override
		public void reqComplete(int result, JSONObject jsonResult, Document xmlResult) {
			// The dialog is hidden for both outcomes. Only TWITTER_IMAGE_UPLOAD_SUCCESS closes
			// the screen. Any other value leaves the screen open so the user can retry.
			mCameraProgressDialog.hide();
			
			if(result == TwitterAPI.TWITTER_IMAGE_UPLOAD_SUCCESS) {
				ToastManager.show(getApplicationContext(), R.string.popup_share_upload_success, Toast.LENGTH_SHORT);
				finish();
			}
			else {
				//has error occur
				ToastManager.show(getApplicationContext(), R.string.popup_share_upload_fail, Toast.LENGTH_SHORT);
			}
		}
	};
	
	SpinnerHeaderView.SpinnerHeaderListener mHeaderListener = new SpinnerHeaderView.SpinnerHeaderListener() {
		@Override
		public void onTitleTextClick(View view) {
		}
		
		@Override
		public void onPreviousButtonClick(View view) {
			finish();
		}
		
		@Override
		public void onFunctionButtonClick(View view) {
			// The dialog shown here is hidden again in mAPIListener.reqComplete. For example, the
			// message "Sunset" with the tag toggle on is sent as "Sunset #MagicHour ".
			mCameraProgressDialog.show();
			String tag = "";

			if(mTag.isSelected()) {
				tag = " #MagicHour ";
			}
			
			mApi.uploadImage(mMessage.getText().toString() + tag, mFilePath, mStorage, mLocation.isSelected());
			
			if(mMessage != null) {
				mMessage.hideKeyboard();
			}
		}
	};
	
	TextWatcher mTextWatcher = new TextWatcher() {
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			// Only the length is shown, for example "42 / 100"; nothing here stops the text from
			// going past 100 characters.
			mTextCount.setText(s.length() + " / 100");
		}
		@Override
		public void afterTextChanged(Editable s) {
		}
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}
	};
	
	/**
	 * When the click comes from the location or tag toggle, it flips that toggle's selected state.
	 * When the click comes from the provider row, it opens the provider list with the current
	 * index and waits for the result.
	 */
	View.OnClickListener mButtonListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			if(view == mLocation) {
				if(mLocation.isSelected()) {
					mLocation.setSelected(false);
				}
				else {
					mLocation.setSelected(true);
				}
			}
			else if(view == mTag) {
				if(mTag.isSelected()) {
					mTag.setSelected(false);
				}
				else {
					mTag.setSelected(true);
				}
			}
			else if(view == mSPLayout) {
				Intent intent = new Intent(TwitterUploadActivity.this, TwitterSPListActivity.class);
				intent.putExtra(INTENT_KEY_CURRENT_SP, mStorage);
				startActivityForResult(intent, INTENT_REQUEST_CODE);
			}
		}
	};
	
	private TwitterAPI mApi;
	private OAuthConsumer mConsumer;
}
