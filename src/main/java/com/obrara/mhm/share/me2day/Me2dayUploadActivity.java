/*
 * Posts one picture with a message, tags and an optional location to Me2day. onCreate picks the
 * first view: the upload form when ShareManager reports a sign-in and this is not a sign-in-only
 * run, otherwise the embedded sign-in page. That page's callback URL is caught, and its user id
 * and key are stored in the "MHM" preferences. The screen then either closes, in sign-in-only
 * mode, or shows the form. The header's function button sends the post, and the network listener
 * hides the progress dialog and toasts the outcome.
 */
package com.obrara.mhm.share.me2day;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.maps.GeoPoint;
import com.obrara.mhm.Global;
import com.obrara.mhm.R;
import com.obrara.mhm.activities.BaseActivity;
import com.obrara.mhm.file.FileManager;
import com.obrara.mhm.share.ShareManager;
import com.obrara.mhm.share.networkengine.MHNetworkEngine;
import com.obrara.mhm.share.networkengine.MHNetworkEngine.MHNetworkProtocol;
import com.obrara.mhm.share.networkengine.MHNetworkEventListener;
import com.obrara.mhm.share.networkengine.MHProtocolParam;
import com.obrara.mhm.view.ClearableEditText;
import com.obrara.mhm.view.ImageRatioLayout;
import com.obrara.mhm.view.OnOffToggleButton;
import com.obrara.mhm.view.SpinnerHeaderView;
import com.obrara.mhm.view.ToastManager;

/**
 * Posts one picture with a message and tags to Me2day. Without a stored user key it first shows
 * the sign-in page, whose callback carries the user id and key; with "OnlyLogin" it closes then.
 */
public class Me2dayUploadActivity extends BaseActivity {
    public static final String IMAGE_FILE_PATH = "ImageFilePath";
    public static final String ONLY_LOGIN = "OnlyLogin";
    public static final String PREFERENCE_KEY_USER_ID = "ME2DAY_USER_ID";
    public static final String PREFERENCE_KEY_USER_KEY = "ME2DAY_USER_KEY";

    private static final String APP_KEY = "YOUR_ME2DAY_APP_KEY";
    private static final String AUTH_URL = "https://me2day.net/api/start_auth?akey=" + APP_KEY;
    private static final String CALLBACK_URL = "mhm-me2day://auth";
    private static final String POST_URL = "https://me2day.net/api/create_post/";
    private static final String POST_SUCCESS = "Me2dayPostSuccess";
    private static final String POST_FAIL = "Me2dayPostFail";

    private String mFilePath;
    private boolean mOnlyLogin;
    private SharedPreferences mPreferences;
    private SpinnerHeaderView mHeaderView;
    private WebView mWebView;
    private View mUploadView;
    private ClearableEditText mMessage;
    private ClearableEditText mTag;
    private TextView mTextCount;
    private OnOffToggleButton mLocation;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mFilePath = getIntent().getStringExtra(IMAGE_FILE_PATH);
        mOnlyLogin = getIntent().getBooleanExtra(ONLY_LOGIN, false);
        // A picture path is required unless the screen only signs in.
        if (!mOnlyLogin && mFilePath == null) {
            finish();
            return;
        }
        mPreferences = getSharedPreferences("MHM", MODE_PRIVATE);
        setContentView(R.layout.me2day_upload_activity);

        mHeaderView = (SpinnerHeaderView) findViewById(R.id.TitleLayout);
        mHeaderView.setButtonClickable(false, true, true);
        mHeaderView.setOnClickHeaderListener(mHeaderListener);

        mUploadView = findViewById(R.id.UploadView);
        mMessage = (ClearableEditText) findViewById(R.id.Message);
        mTag = (ClearableEditText) findViewById(R.id.Tag);
        mLocation = (OnOffToggleButton) findViewById(R.id.LocationToggleBtn);
        mLocation.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The toggle's selected state is the only record of whether to send the location;
                // upload() reads it.
                mLocation.setSelected(!mLocation.isSelected());
            }
        });
        mTextCount = (TextView) findViewById(R.id.TextCount);
        mTextCount.setText("0 / 150");
        mMessage.addTextChangedListener(new TextWatcher() {
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Only updates the label with the current length; the watcher itself does not trim
                // or block longer text.
                mTextCount.setText(s.length() + " / 150");
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void afterTextChanged(Editable s) {
            }
        });
        // No thumbnail is shown in sign-in-only mode, where there may be no picture path.
        if (!mOnlyLogin) {
            Bitmap bitmap = FileManager.getInstance().readFileForThumb(mFilePath);
            ImageRatioLayout ratioLayout = (ImageRatioLayout) findViewById(R.id.thumbnail_layout);
            ratioLayout.setPadding(false);
            ratioLayout.setOriginalImage(bitmap);
            ((ImageView) findViewById(R.id.ImageFilteringView)).setImageBitmap(bitmap);
        }

        mWebView = (WebView) findViewById(R.id.WebView);
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Other URLs, including the sign-in pages themselves, load normally in the view.
                if (!url.startsWith(CALLBACK_URL)) {
                    return false;
                }
                Uri uri = Uri.parse(url);
                String userKey = uri.getQueryParameter("user_key");
                // Anything but result=true with a user_key closes the screen without storing
                // anything, so a refused sign-in leaves the previous values in place.
                if (!"true".equals(uri.getQueryParameter("result")) || userKey == null) {
                    finish();
                    return true;
                }
                // Stored before branching so upload() can read them in either case; user_id is
                // stored as null when the callback lacks it.
                mPreferences.edit().putString(PREFERENCE_KEY_USER_ID, uri.getQueryParameter("user_id"))
                        .putString(PREFERENCE_KEY_USER_KEY, userKey).commit();
                if (mOnlyLogin) {
                    // Sign-in-only mode also records the state in ShareManager; the upload path
                    // does not.
                    ShareManager.getInstance().setLoginStateToMe2day(true);
                    finish();
                } else {
                    showUploadView();
                }
                return true;
            }
        });

        // A sign-in-only run always shows the sign-in page, even when already signed in. The
        // function button stays hidden until the form appears.
        if (ShareManager.getInstance().isMe2daySignIn() && !mOnlyLogin) {
            showUploadView();
        } else {
            mHeaderView.setVisibilityFunctionButton(View.INVISIBLE);
            mUploadView.setVisibility(View.GONE);
            // The sign-in URL goes through ShareManager.getServiceUrl, like the post URL.
            mWebView.loadUrl(ShareManager.getServiceUrl(AUTH_URL));
        }
    }

    private void showUploadView() {
        mWebView.setVisibility(View.GONE);
        mUploadView.setVisibility(View.VISIBLE);
        mHeaderView.setVisibilityFunctionButton(View.VISIBLE);
    }

    /**
     * Reads the stored id and key afresh on each upload; missing values become empty strings.
     */
    private void upload() {
        String userId = mPreferences.getString(PREFERENCE_KEY_USER_ID, "");
        // The user id is part of the path: id "abc" gives create_post/abc.json, which then passes
        // through getServiceUrl like the sign-in URL.
        MHNetworkProtocol proto = new MHNetworkProtocol(ShareManager.getServiceUrl(POST_URL + userId + ".json"), POST_SUCCESS, POST_FAIL);
        proto.Param(new MHProtocolParam("uid", userId));
        proto.Param(new MHProtocolParam("ukey", mPreferences.getString(PREFERENCE_KEY_USER_KEY, "")));
        proto.Param(new MHProtocolParam("akey", APP_KEY));
        proto.Param(new MHProtocolParam("post[body]", mMessage.getText().toString()));
        proto.Param(new MHProtocolParam("post[tags]", mTag.getText().toString()));
        proto.Param(new MHProtocolParam("attachment", mFilePath, true));
        GeoPoint gp = Global.getInstance().getCurrentGeoPoint();
        // Coordinates are sent only when the toggle is on and a current point is known. GeoPoint
        // keeps microdegrees, so 37566535 becomes 37.566535.
        if (mLocation.isSelected() && gp != null) {
            proto.Param(new MHProtocolParam("latitude", gp.getLatitudeE6() * 1e-6));
            proto.Param(new MHProtocolParam("longitude", gp.getLongitudeE6() * 1e-6));
        }
        // The dialog is shown before the request and hidden by the listener on either outcome.
        mCameraProgressDialog.setTitle(getString(R.string.me2day_uploading));
        mCameraProgressDialog.show();
        MHNetworkEngine.getInstance().request(proto, mNetworkListener);
    }

    private final MHNetworkEventListener mNetworkListener = new MHNetworkEventListener() {
        @Override
        public void onNetworkEvent(String requestType, int result, MHNetworkProtocol proto) {
            mCameraProgressDialog.hide();
            // On success the screen closes; on failure it stays open with its text so the user can
            // send again.
            if (requestType.equals(POST_SUCCESS)) {
                ToastManager.show(getApplicationContext(), R.string.popup_share_upload_success, Toast.LENGTH_SHORT);
                finish();
            } else {
                ToastManager.show(getApplicationContext(), R.string.popup_share_upload_fail, Toast.LENGTH_SHORT);
            }
        }
    };

    @Override
    protected void onDestroy() {
        // Cancels whatever request is pending for this screen's listener before teardown.
        MHNetworkEngine.getInstance().cancelRequest(mNetworkListener);
        super.onDestroy();
    }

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
            // Hides the keyboard before the progress dialog appears.
            mMessage.hideKeyboard();
            upload();
        }
    };
}
