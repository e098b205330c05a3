/*
 * Lets the user sign in to Facebook and upload one image file, with a message, to a chosen album
 * or to their default photos. onCreate reads the intent and builds the form, then checkLogin
 * checks a saved access token on a worker thread and posts message 2 to mHandler. That message
 * either starts the sign-in dialog (mDialogListener) or shows the form and loads the album list on
 * another thread, which reports back with message 4 or 5. The album picker returns its choice
 * through onActivityResult, and the header's function button calls feed, whose async result comes
 * back as message 1 or 3. Worker threads and the UI thread share the token, mVerified and mAlbums,
 * and each thread writes its results before posting its handler message.
 */
package com.obrara.mhm.share.facebook;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.obrara.mhm.R;
import com.obrara.mhm.activities.BaseActivity;
import com.obrara.mhm.animation.ViewAnimationUtil;
import com.obrara.mhm.file.FileManager;
import com.obrara.mhm.log.SmartLog;
import com.obrara.mhm.share.ShareManager;
import com.obrara.mhm.view.ClearableEditText;
import com.obrara.mhm.view.ImageRatioLayout;
import com.obrara.mhm.view.SpinnerHeaderView;
import com.obrara.mhm.view.ToastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.util.ArrayList;

import org.codehaus.jackson.JsonFactory;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;
import org.json.JSONObject;

/**
 * Facebook Upload Activity
 *
 */
public class FacebookUploadActivity extends BaseActivity
{
    /**
     * Intent extra keys read by initIntentData: the path of the image to upload, and a flag that,
     * when true, makes the activity only sign in and then finish.
     */
    public static final String IMAGE_FILE_PATH = "ImageFilePath";
    public static final String ONLY_LOGIN = "OnlyLogin";
    
    private static final String TAG = FacebookUploadActivity.class.getSimpleName();
    /**
     * Matches the album list activity's result in onActivityResult.
     */
    private static final int INTENT_REQUEST_CODE = 1;
    
    private AsyncFacebookRunner         mAsyncRunner;
    private Facebook mFacebook;
    /**
     * Set from preferences in checkVerified or from the SDK after sign-in; checkAlbumList reads it
     * to decide whether to query albums at all.
     */
    private String mFacebookAccessToken;
    private String mFilePath;
    /**
     * Becomes true only when the "me" request succeeds and reports a verified account; on false,
     * the handler for message 2 starts the sign-in dialog.
     */
    private boolean mVerified = false;
    private boolean mOnlyLogin = false;
    
    private ClearableEditText           mMessage;
    private SpinnerHeaderView           mHeaderView;
    private ImageRatioLayout            mImageRatioLayout;
    private ImageView                   mImageView;
    private ProgressBar                 mAlbumProgress;
    private TextView                    mAlbumName;
    private ViewGroup                   mAlbumNameLayout;
    private ImageView                   mArrowRight;
    private FbView mFbView;
    private TextView mTextCount;
    /**
     * Set by handler message 4; until then, taps on the album row do nothing.
     */
    private boolean mGetAlbumList = false;
    private ArrayList<FacebookAlbum> mAlbums;
    /**
     * An empty id makes feed post to "me/photos" instead of an album's photos edge.
     */
    private String mSelectedId = "";
    private String mSelectedName = "";
    private ScrollView mUploadScrollView;
    
    /**
     * Sends the SDK's dialog URLs to the FbView embedded in this layout, so sign-in runs inside
     * the activity; does nothing if the view is not yet bound.
     */
    Facebook.FbViewShowListener mFbViewShowListener = new Facebook.FbViewShowListener()
    {
        @Override
        public void fbViewShow(String url, Facebook.DialogListener listener)
        {
            if(mFbView != null)
            {
                mFbView.showFbView(url, listener);
            }
        }
    };

    /**
     * OnClick Listener
     */

    private View.OnClickListener mViewClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Acts only after the album list has loaded, turning mAlbums into two index-aligned
            // arrays of names and ids for the picker activity.
            if (v == mAlbumNameLayout) {
                if (mGetAlbumList) {
                    String[] albumNames = null;
                    String[] albumIds = null;
                    String defaultId = null;

                    int size = mAlbums.size();
                    albumNames = new String[size];
                    albumIds = new String[size];
                    for (int i = 0; i < size; i++) {
                        albumNames[i] = mAlbums.get(i).name;
                        albumIds[i] = mAlbums.get(i).id;
                        // The id of the last album with this exact name becomes the picker's
                        // preselected entry; if none matches, null is sent.
                        if (mAlbums.get(i).name.equals("Magic Hour Photos")) {
                            defaultId = mAlbums.get(i).id;
                        }
                    }

                    Intent intent = new Intent(FacebookUploadActivity.this, FacebookAlbumListActivity.class);
                    intent.putExtra(FacebookAlbumListActivity.INTENT_ALBUM_NAMES, albumNames);
                    intent.putExtra(FacebookAlbumListActivity.INTENT_ALBUM_IDS, albumIds);
                    intent.putExtra(FacebookAlbumListActivity.INTENT_SELECTED_ID, defaultId);
                    startActivityForResult(intent, INTENT_REQUEST_CODE);
                }
            }
        }
    };

    /**
     * Handles results that worker threads and SDK callbacks post as message codes: 1 upload done,
     * 2 token check done, 3 upload failed, 4 album list loaded, 5 album list failed.
     */
    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                // Success closes the activity after the toast, so a finished upload cannot be sent
                // twice.
                mCameraProgressDialog.hide();
                ToastManager.show(getApplicationContext(), R.string.popup_share_upload_success, Toast.LENGTH_LONG);
                finish();
            } else if (msg.what == 2) {
                mCameraProgressDialog.hide();
                // An unverified or missing token leads to sign-in; a verified one shows the upload
                // form at once and loads albums off the UI thread, as the sign-in success path
                // also does.
                if (!mVerified)
                {
                    login();
                }
                else
                {
                    mUploadScrollView.setVisibility(View.VISIBLE);
                    mHeaderView.setVisibilityFunctionButton(View.VISIBLE);
                    
                    ViewAnimationUtil.waveScaleAnimation(getApplicationContext(), mAlbumProgress, null);
                    
                    Thread t = new Thread()
                        {
                            public void run()
                            {
                                checkAlbumList();
                            };
                        };
                        
                        t.start();
                }

            } else if (msg.what == 3) {
                mCameraProgressDialog.hide();
                mUploadScrollView.setVisibility(View.VISIBLE);
                mHeaderView.setVisibilityFunctionButton(View.VISIBLE);
                // Failure leaves the form and the upload button visible so the user can retry.
                ToastManager.show(getApplicationContext(), R.string.popup_share_upload_fail, Toast.LENGTH_LONG);
            } else if (msg.what == 4) {
                //success
                mAlbumProgress.setVisibility(View.GONE);
                // The spinner reference is dropped once the album load ends; after a load, a tap
                // on the row builds the picker arrays from mAlbums.
                mAlbumProgress = null;
                mArrowRight.setVisibility(View.VISIBLE);
                mGetAlbumList = true;
            } else if (msg.what == 5) {
                //fail
                mAlbumProgress.setVisibility(View.GONE);
                mAlbumProgress = null;
                mGetAlbumList = false;
            }
        }
    };

    /**
     * Callbacks from AsyncFacebookRunner, which may come off the UI thread, so each one only posts
     * a handler code; every error type maps to the same failure message 3.
     */
    AsyncFacebookRunner.RequestListener mRequestListener = new AsyncFacebookRunner.RequestListener() {
        public void onMalformedURLException(MalformedURLException e, Object state) {
            mHandler.sendEmptyMessage(3);
        }

        public void onIOException(IOException e, Object state) {
            mHandler.sendEmptyMessage(3);
        }

        @Override
        public void onFileNotFoundException(FileNotFoundException e, Object state) {
            mHandler.sendEmptyMessage(3);
        }

        public void onFacebookError(FacebookError e, Object state) {
            mHandler.sendEmptyMessage(3);
        }

        public void onComplete(String response, Object state) {
            mHandler.sendEmptyMessage(1);
        }
    };

    /**
     * Result of the sign-in dialog: an error or a cancel closes the activity, and success saves
     * the token and either finishes (login-only mode) or opens the form.
     */
    Facebook.DialogListener mDialogListener = new Facebook.DialogListener() {

        @Override
        public void onFacebookError(FacebookError e) {
            SmartLog.d(TAG, "AuthorizeListener_onFacebookError() :" + e.toString());
            finish();
        }

        @Override
        public void onError(DialogError e) {
            SmartLog.d(TAG, "AuthorizeListener_onError() :" + e.toString());
            finish();
        }

        @Override
        public void onComplete(Bundle values) {
            // The token is persisted so that a later launch can skip the dialog through
            // checkVerified.
            mFacebookAccessToken = mFacebook.getAccessToken();
            setAccessTokenToPreferences(mFacebookAccessToken);
            
            if(mOnlyLogin)
            {
                ShareManager.getInstance().setLoginStateToFacebook(true);
                finish();
            }
            else
            {
                mUploadScrollView.setVisibility(View.VISIBLE);
                mHeaderView.setVisibilityFunctionButton(View.VISIBLE);

                ViewAnimationUtil.waveScaleAnimation(getApplicationContext(), mAlbumProgress, null);
                
                Thread t = new Thread()
                {
                    public void run()
                    {
                        checkAlbumList();
                    };
                };

                t.start();
            }
        }

        @Override
        public void onCancel() {
            SmartLog.d(TAG, "AuthorizeListener_onCancel()");
            finish();
        }
    };
    
    /**
     * Shows the running character count against 100 in mTextCount; it only updates the label.
     */
    private TextWatcher mTextWatcher = new TextWatcher()
    {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count)
        {
            mTextCount.setText(s.length() + " / 100");
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                int after)
        {
        }

        @Override
        public void afterTextChanged(Editable s)
        {
        }
    };

    /**
     * Facebook 앨범 정보 (id, 이름)
     */

    public class FacebookAlbum {
        public String id;
        public String name;

        public FacebookAlbum() {
        }

        public FacebookAlbum(String id, String name) {
            this.id = id;
            this.name = name;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Reads the extras before the layout is set, so mOnlyLogin is known when the thumbnail is
        // bound below.
        initIntentData();
        setContentView(R.layout.facebook_upload_activity);
        
        mMessage = (ClearableEditText) findViewById(R.id.Message);
        mMessage.addTextChangedListener(mTextWatcher);
        
        mTextCount = (TextView)findViewById(R.id.TextCount);
        mTextCount.setText("0" + " / 100");
        
        mHeaderView = (SpinnerHeaderView)findViewById(R.id.TitleLayout);
        mHeaderView.setButtonClickable(false, true, true);
        mHeaderView.setOnClickHeaderListener(mHeaderListener);
        // The upload button and the form stay hidden until the token check or sign-in finishes, so
        // no upload can start without a session.
        mHeaderView.setVisibilityFunctionButton(View.INVISIBLE);
        
        Bitmap thumbnail = FileManager.getInstance().readFileForThumb(mFilePath);
        mImageRatioLayout = (ImageRatioLayout) findViewById(R.id.thumbnail_layout);
        mImageRatioLayout.setPadding(false);
        mImageRatioLayout.setOriginalImage(thumbnail);
        mImageView = (ImageView) findViewById(R.id.ImageFilteringView);
        
        // In login-only mode the preview image is left empty, though the ratio layout still gets
        // the decoded thumbnail.
        if(!mOnlyLogin)
        {
            mImageView.setImageBitmap(thumbnail);
        }
        
        mAlbumProgress = (ProgressBar) findViewById(R.id.AlbumProgress);

        mAlbumName = (TextView) findViewById(R.id.AlbumName);

        mAlbumNameLayout = (ViewGroup) findViewById(R.id.AlbumNameLayout);
        mAlbumNameLayout.setOnClickListener(mViewClickListener);
        
        mArrowRight = (ImageView) findViewById(R.id.ArrowRight);
        
        mFbView = (FbView)findViewById(R.id.FbView);
        mFbView.setIndicatorListener(mProgressListener);
        
        mUploadScrollView = (ScrollView)findViewById(R.id.UploadScrollView);
        mUploadScrollView.setVisibility(View.INVISIBLE);
        
        // Kicks off the token check once every view used by the handler has been bound.
        checkLogin();
    }
    
    /**
     * Once the window has focus and widths are measured, the message field's right margin is
     * widened to clear the thumbnail.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus)
    {
        super.onWindowFocusChanged(hasFocus);
        if(hasFocus)
        {
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mMessage.getLayoutParams();
            // For example, an image view 200 px wide and a margin dimension of 12 px give a right
            // margin of 212 px.
            layoutParams.rightMargin = mImageView.getWidth() + (int)getResources().getDimension(R.dimen.share_image_margin_left);
            mMessage.requestLayout();
        }
    }
    
    /**
     * Intent 값 초기화
     */
    public void initIntentData()
    {
        Intent intent = getIntent();
        mFilePath = intent.getStringExtra(IMAGE_FILE_PATH);
        mOnlyLogin = intent.getBooleanExtra(ONLY_LOGIN, false);
        
        // A file path is required unless only signing in; without it a short toast is shown and
        // the activity is finished.
        if(!mOnlyLogin)
        {
            if (mFilePath == null)
            {
                ToastManager.show(getApplicationContext(), "이미지 파일을 주시오~", Toast.LENGTH_SHORT);
                finish();
            }
        }
    }

    protected void onDestroy() {
        super.onDestroy();
    };

    /**
     * Shows the progress dialog and creates the SDK client on the UI thread, then runs the network
     * check on a worker thread so the UI thread never blocks.
     */
    public void checkLogin() {
        mCameraProgressDialog.show();
        mFacebook = new Facebook("YOUR_FACEBOOK_APP_ID");
        mFacebook.setFbListener(mFbViewShowListener);

        Thread t = new Thread() {
            @Override
            public void run() {
                checkVerified();
            }
        };

        t.start();
    }

    /**
     * Facebook 사용자 member 체크
     */
    private void checkVerified() {
        // An empty or absent stored token skips the request and leaves mVerified false; any
        // failure of the "me" request or its JSON is swallowed the same way.
        mFacebookAccessToken = getAccessTokenFromPreferences();
        try {
            if (mFacebookAccessToken != null && mFacebookAccessToken.length() != 0) {
                mFacebook.setAccessToken(mFacebookAccessToken);
                String result = mFacebook.request("me");
                JSONObject obj = new JSONObject(result);
                String isVerified = obj.getString("verified");
                if (isVerified.equals("true"))
                    mVerified = true;
            }
        } catch (Exception e) {
        }
        // Always posted, whatever the outcome, so the progress dialog is hidden and the next step
        // chosen on the UI thread.
        mHandler.sendEmptyMessage(2);

    }

    /**
     * Facebook 앨범 목록 조회
     */
    private void checkAlbumList() {
        // Streams the "me/albums" response with Jackson, reading only each album's id and name
        // into a fresh mAlbums list.
        try {
            if (mFacebookAccessToken != null && mFacebookAccessToken.length() != 0) {
                mAlbums = new ArrayList<FacebookAlbum>();

                mFacebook.setAccessToken(mFacebookAccessToken);
                String result = mFacebook.request("me/albums");
                JsonFactory jf = new JsonFactory();
                JsonParser jp = jf.createJsonParser(result);

                jp.nextToken(); // will return JsonToken.START_OBJECT
                String fieldname = jp.getCurrentName();
                // Walks the top-level fields of the response object until its closing token.
                while (jp.nextToken() != JsonToken.END_OBJECT) {
                    fieldname = jp.getCurrentName();
                    // Because of short-circuiting, the parser moves to the value only when a field
                    // name exists, which also steps past scalar values of fields other than
                    // "data".
                    if (fieldname != null && jp.nextToken() != JsonToken.VALUE_NULL && fieldname.equals("data")) {
                        while (jp.nextToken() != JsonToken.END_ARRAY) {
                            FacebookAlbum album = new FacebookAlbum();
                            // Each array element is one album object, read field by field; every
                            // field name is followed by advancing to its value.
                            while (jp.nextToken() != JsonToken.END_OBJECT) {
                                fieldname = jp.getCurrentName();
                                if (jp.nextToken() != JsonToken.VALUE_NULL) {
                                    if (fieldname.equals("id"))
                                        album.id = jp.getText();
                                    else if (fieldname.equals("name"))
                                        album.name = jp.getText();
                                    else if (fieldname.equals("from")) {
                                        // Stops at the first END_OBJECT it meets, which skips a
                                        // flat object such as the album's owner.
                                        while (jp.nextToken() != JsonToken.END_OBJECT)
                                        {
                                            // skip
                                        }
                                    } else if (fieldname.equals("comments")) {
                                        // Reads past the whole "comments" object, its "data"
                                        // array and nested objects such as the cursors of its
                                        // "paging" included, to the object's own closing token.
                                        jp.skipChildren();
                                    } else if (fieldname.equals("paging")) {
                                        // Reads tokens up to the first closing brace, the same as
                                        // the owner object above.
                                        while (jp.nextToken() != JsonToken.END_OBJECT)
                                        {
                                            // skip
                                        }
                                    }
                                }
                            }
                            // An album is added even when it lacks an id or name, leaving those
                            // fields null.
                            mAlbums.add(album);
                        }
                    }
                }
            }
            // Reached also when there is no token, with no request made; any parse or network
            // exception lands on message 5 instead.
            mHandler.sendEmptyMessage(4);
        } catch (Exception e) {
            mHandler.sendEmptyMessage(5);
        }
    }

    /**
     * Facebook 로그인 요청
     */
    private void login() {
        // Clears any stored token and expiry so the SDK starts a fresh authorization, shown
        // through mFbViewShowListener in the embedded view.
        if (!mVerified) {
            mFacebook.setAccessToken(null);
            mFacebook.setAccessExpires(0);
            mFacebook.setFbListener(mFbViewShowListener);
            mFacebook.authorize(this, new String[] { "publish_stream, user_photos, email" }, mDialogListener);
        }
    }

    /**
     * Facebook Posting api 연동 부분
     */
    private void feed() {
        try {
            mCameraProgressDialog.setTitle(getString(R.string.facebook_uploading));
            mCameraProgressDialog.show();

            // The whole image is read into memory and sent as a multipart field keyed by the
            // file's name, next to the message text.
            File f = new File(mFilePath);
            byte[] imgData = getBytesFromFile(f);
            Bundle params = new Bundle();
            params.putString("message", mMessage.getText().toString());
            params.putByteArray(f.getName(), imgData);

            mAsyncRunner = new AsyncFacebookRunner(mFacebook);
            // For example, mSelectedId "123" posts to "123/photos"; with no album chosen it posts
            // to "me/photos".
            if (mSelectedId != null && mSelectedId.length() != 0)
                mAsyncRunner.request(mSelectedId + "/photos", params, "POST", mRequestListener, null);
            else
                mAsyncRunner.request("me/photos", params, "POST", mRequestListener, null);

        } catch (Exception e) {
            // A synchronous failure before the async request starts, such as an unreadable file,
            // reports the same failure code as the async errors.
            mHandler.sendEmptyMessage(3);
        }
    }

    /**
     * Saving an empty token makes the next checkVerified skip the "me" request and start sign-in;
     * errors from the SDK logout are ignored.
     */
    private void logout() {
        try {
            mFacebook.logout(this);
            setAccessTokenToPreferences("");
        } catch (Exception e) {
        }
    }

    /**
     * File으로 부터 byte를 읽어오는 함수
     * @param file (이미지 파일)
     * @return byte
     * @throws IOException
     */
    public static byte[] getBytesFromFile(File file) throws IOException {
        // Allocates an array of the file's reported length and fills it with repeated reads,
        // because one read call may return fewer bytes than asked.
        InputStream is = new FileInputStream(file);
        try {
            long length = file.length();

            byte[] bytes = new byte[(int) length];

            int offset = 0;
            int numRead = 0;
            // For example, a 10,000-byte file read in chunks of 4096, 4096 and 1808 bytes ends
            // with offset 10,000; a read of -1 (end of stream) stops early.
            while (offset < bytes.length && (numRead = is.read(bytes, offset, bytes.length - offset)) >= 0) {
                offset += numRead;
            }

            // A file that shrank while being read leaves the array short, which is reported as an
            // IOException rather than returning partial data.
            if (offset < bytes.length) {
                throw new IOException("Could not completely read file " + file.getName());
            }

            return bytes;
        } finally {
            is.close();
        }
    }

    public void setAccessTokenToPreferences(String token) {
        // The token is written synchronously with commit, under the same key that
        // getAccessTokenFromPreferences reads.
        SharedPreferences.Editor prefEditor = PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
                .edit();
        prefEditor.putString("YOUR_FACEBOOK_APP_ID", token);
        prefEditor.commit();
    }

    public String getAccessTokenFromPreferences() {
        // Returns an empty string when nothing is stored, which checkVerified treats as no token.
        return PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("YOUR_FACEBOOK_APP_ID", "");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a confirmed choice from the album picker started in mViewClickListener is handled.
        if(requestCode == INTENT_REQUEST_CODE && resultCode == RESULT_OK)
        {
            if(data != null)
            {
                mSelectedId = data.getStringExtra(FacebookAlbumListActivity.INTENT_KEY_ALBUM_ID);
                
                // Looks up the name of the returned id in the loaded albums; if none matches,
                // mSelectedName keeps its previous value and the label is set to that value.
                int cnt = mAlbums.size();
                for(int i=0;i<cnt;++i)
                {
                    if(mAlbums.get(i).id.equals(mSelectedId))
                    {
                        mSelectedName = mAlbums.get(i).name;
                        break;
                    }
                }
                if(mSelectedName != null && mSelectedName.length() != 0)
                    mAlbumName.setText(mSelectedName);
            }
        }
    }
    
	/**
	 * Button Click Listener
	 */
	private SpinnerHeaderView.SpinnerHeaderListener mHeaderListener = new SpinnerHeaderView.SpinnerHeaderListener()
	{
        @Override
        public void onTitleTextClick(View view)
        {
        }
        
        @Override
        public void onPreviousButtonClick(View view)
        {
            finish();
        }
        
        @Override
        public void onFunctionButtonClick(View view)
        {
            // Starts the upload, then hides the keyboard; the result arrives later as message 1 or
            // 3.
            feed();
            if (mMessage != null)
            {
                mMessage.hideKeyboard();
            }
        }
	};
    
    //Progress Listener
    FbView.ProgressListener mProgressListener = new FbView.ProgressListener()
    {
        
        // Lets the embedded FbView use the shared progress dialog while its pages load.
        @Override
        public void showActivityIndicator()
        {
            mCameraProgressDialog.show();
        }
        
        @Override
        public void hideActivityIndicator()
        {
            mCameraProgressDialog.hide();
        }
    };
}
