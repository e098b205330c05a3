/*
 * Takes the OAuthManager from OAuthManager.sAuthorizing, loads the authorize URL from its intent
 * in a WebView, and watches navigation for the callback URL. A callback with an oauth_verifier
 * starts the access-token exchange on a background thread and closes the screen when it ends. A
 * callback without a verifier, the back key and the header's previous button all report failure
 * through cancel. mDone lets only one of these outcomes reach the manager.
 */
package com.obrara.mhm.oauth;

import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.obrara.mhm.R;
import com.obrara.mhm.activities.BaseActivity;
import com.obrara.mhm.view.SpinnerHeaderView;

/**
 * Shows a service's authorize page for OAuthManager and catches the callback URL, whose verifier
 * is turned into the access token before the screen closes.
 */
public class OAuthAuthorizeWebActivity extends BaseActivity {
    public static final String EXTRA_AUTH_URL = "AuthUrl";
    public static final String EXTRA_TITLE = "Title";

    private OAuthManager mManager;
    private boolean mDone = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.oauth_authorize_web_activity_layout);
        // Read once here, because OAuthManager.notifyResult clears the static; the field keeps the
        // manager for the rest of the screen's life.
        mManager = OAuthManager.sAuthorizing;

        SpinnerHeaderView header = (SpinnerHeaderView) findViewById(R.id.TitleLayout);
        header.setButtonClickable(false, true, true);
        header.setOnClickHeaderListener(mHeaderListener);
        header.setVisibilityFunctionButton(View.INVISIBLE);
        header.setCenterText(getIntent().getStringExtra(EXTRA_TITLE));

        WebView webview = (WebView) findViewById(R.id.WebView);
        webview.getSettings().setJavaScriptEnabled(true);
        webview.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Every other URL, such as the service's own login pages, loads in the WebView as
                // usual.
                if (!url.startsWith(OAuthManager.CALLBACK_URL)) {
                    return false;
                }
                final String verifier = Uri.parse(url).getQueryParameter("oauth_verifier");
                // A callback without a verifier, a repeat callback after mDone, or a missing
                // manager all go to cancel.
                if (!mDone && mManager != null && verifier != null) {
                    mDone = true;
                    mCameraProgressDialog.show();
                    new Thread() {
                        @Override
                        public void run() {
                            // This is a blocking network call, so it runs off the main thread. The
                            // manager posts the result itself; this screen only hides the dialog
                            // and closes afterwards.
                            mManager.retrieveAccessToken(verifier);
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    mCameraProgressDialog.hide();
                                    finish();
                                }
                            });
                        }
                    }.start();
                } else {
                    cancel();
                }
                // Returning true keeps the WebView from trying to load the callback scheme itself.
                return true;
            }
        });
        webview.loadUrl(getIntent().getStringExtra(EXTRA_AUTH_URL));
    }

    private void cancel() {
        // Once mDone is set only finish runs, so backing out during the token exchange closes the
        // screen without sending a second result.
        if (!mDone && mManager != null) {
            mDone = true;
            mManager.notifyResult(false, "");
        }
        finish();
    }

    SpinnerHeaderView.SpinnerHeaderListener mHeaderListener = new SpinnerHeaderView.SpinnerHeaderListener() {
        @Override
        public void onTitleTextClick(View v) {
        }

        @Override
        public void onPreviousButtonClick(View v) {
            cancel();
        }

        @Override
        public void onFunctionButtonClick(View v) {
        }
    };

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            cancel();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
