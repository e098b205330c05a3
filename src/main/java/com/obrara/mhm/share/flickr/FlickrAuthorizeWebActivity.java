/*
 * Shows the Flickr authentication page in a JavaScript-enabled WebView and watches its navigation
 * for the callback URL passed by the caller. When a loaded or started URL contains that callback
 * string, the frob query parameter is read. If present, it is returned as RESULT_OK with
 * EXTRA_FROB, and the activity finishes. Leaving by the back key or the header's previous button
 * finishes without setting a result, so the caller sees a non-OK result. Most client overrides
 * only log and defer to the default behaviour.
 */
package com.obrara.mhm.share.flickr;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.HttpAuthHandler;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.obrara.mhm.R;
import com.obrara.mhm.activities.BaseActivity;
import com.obrara.mhm.log.SmartLog;
import com.obrara.mhm.view.SpinnerHeaderView;

public class FlickrAuthorizeWebActivity extends BaseActivity {
    private static final String TAG = FlickrAuthorizeWebActivity.class.getSimpleName();

    public static final String EXTRA_AUTH_URL = "AuthUrl";
    public static final String EXTRA_CALLBACK_URL = "AuthCallbackUrl";
    /**
     * Key under which the frob is returned to the caller.
     */
    public static final String EXTRA_FROB = "FLICKR_FROB";

    /**
     * Must be non-null before any page loads, since both navigation hooks call contains with it.
     */
    private String mCallbackUrl = null;
    
    private SpinnerHeaderView mHeaderView = null;
    
    private class OAuthWebClient extends WebViewClient {
        @Override
        public void onFormResubmission(WebView view, Message dontResend, Message resend) {
            SmartLog.d(TAG, "onFormResubmission : " + dontResend + " " + resend);
            super.onFormResubmission(view, dontResend, resend);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            SmartLog.d(TAG, "Request URL : " + url);
            boolean res = false;
            
            // A plain substring match: a URL that contains the callback string and has the query
            // "frob=123" returns "123". A callback URL without a frob still finishes, but with no
            // OK result.
            if (url.contains(mCallbackUrl)) {
                try {
                    Uri uri = Uri.parse(url);
                    String frob = uri.getQueryParameter("frob");
                    if (frob != null) {
                        SmartLog.i(TAG, "frob : " + frob);
                        Intent intent = new Intent();
                        intent.putExtra(EXTRA_FROB, frob);
                        setResult(RESULT_OK, intent);
                    }
                } catch (Exception e) {
                }
                
                finish();
                // Returning true stops the WebView from loading the callback URL itself.
                res = true;
            } 
            
            return res;
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            SmartLog.d(TAG, "WebView Error : " + description);
            super.onReceivedError(view, errorCode, description, failingUrl);
        }

        @Override
        public void onLoadResource(WebView view, String url) {
            SmartLog.d(TAG, "WebView Load Resource : " + url);
            super.onLoadResource(view, url);
        }

        @Override
        public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
            SmartLog.d(TAG, "onReceivedHttpAuthRequest");
            super.onReceivedHttpAuthRequest(view, handler, host, realm);
        }

        @Override
        public void onUnhandledKeyEvent(WebView view, KeyEvent event) {
            SmartLog.d(TAG, "onUnhandledKeyEvent");
            super.onUnhandledKeyEvent(view, event);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            SmartLog.d(TAG, "onPageStarted : " + url);
            // Repeats the callback check here as well as in shouldOverrideUrlLoading, which does
            // not see every navigation. Setting the same result twice is harmless because finish
            // only takes effect once.
            if (url.contains(mCallbackUrl)) {
                try {
                    Uri uri = Uri.parse(url);
                    String frob = uri.getQueryParameter("frob");
                    if (frob != null) {
                        SmartLog.i(TAG, "frob : " + frob);
                        Intent intent = new Intent();
                        intent.putExtra(EXTRA_FROB, frob);
                        setResult(RESULT_OK, intent);
                    }
                } catch(Exception e) {
                }
                finish();
            } else {
                // The progress dialog is shown only for non-callback pages and hidden again in
                // onPageFinished.
                mCameraProgressDialog.show();
                super.onPageStarted(view, url, favicon);
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            SmartLog.d(TAG, "onPageFinished : " + url);
            mCameraProgressDialog.hide();
            super.onPageFinished(view, url);
        }

        @Override
        public void onTooManyRedirects(WebView view, Message cancelMsg, Message continueMsg) {
            SmartLog.d(TAG, "onTooManyRedirects : " + continueMsg);
            super.onTooManyRedirects(view, cancelMsg, continueMsg);
        }
    }
    
    private class OAuthWebChromeClient extends WebChromeClient {

        @Override
        public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
            SmartLog.d(TAG, "onJsAlert : " + url);
            return super.onJsAlert(view, url, message, result);
        }

        @Override
        public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
            SmartLog.d(TAG, "onJsConfirm : " + url);
            return super.onJsConfirm(view, url, message, result);
        }

        @Override
        public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
            SmartLog.d(TAG, "onJsPrompt : " + url);
            return super.onJsPrompt(view, url, message, defaultValue, result);
        }

        @Override
        public void onReceivedTitle(WebView view, String title) {
            SmartLog.d(TAG, "onReceivedTitle : " + title);
            super.onReceivedTitle(view, title);
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            SmartLog.d(TAG, "onProgressChanged : ");
            super.onProgressChanged(view, newProgress);
        }
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.oauth_authorize_web_activity_layout);

        WebView webview = (WebView)findViewById(R.id.WebView);
        webview.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        webview.setHorizontalScrollBarEnabled(true);

        WebSettings setting = webview.getSettings();
        // JavaScript is enabled so the sign-in page works inside the WebView.
        setting.setJavaScriptEnabled(true);
        webview.setWebViewClient(new OAuthWebClient());
        webview.setWebChromeClient(new OAuthWebChromeClient());
        
        Intent intent = getIntent();
        String authUrl = intent.getStringExtra(EXTRA_AUTH_URL);
        mCallbackUrl = intent.getStringExtra(EXTRA_CALLBACK_URL);
        // Without an auth URL the activity finishes at once with no result, which the caller
        // treats as failure; the header below is still set up before finishing takes effect.
        if (authUrl == null) {
            finish();
        } else {
            webview.loadUrl(authUrl);
        }

        mHeaderView = (SpinnerHeaderView) findViewById(R.id.TitleLayout);
        // Only the previous button is used, so the function button is hidden.
        mHeaderView.setButtonClickable(false, true, true);
        mHeaderView.setOnClickHeaderListener(mHeaderListener);
        mHeaderView.setVisibilityFunctionButton(View.INVISIBLE);
        mHeaderView.setCenterText(R.string.share_flickr);
        
    }
    
    SpinnerHeaderView.SpinnerHeaderListener mHeaderListener = new SpinnerHeaderView.SpinnerHeaderListener() {
                
        @Override
        public void onTitleTextClick(View v) {}
        
        @Override
        public void onPreviousButtonClick(View v) {
            // Closes without a result, so the caller receives a non-OK result and reports failure.
            finish();
        }

        @Override
        public void onFunctionButtonClick(View v) {}
    };
    
    @Override
    public boolean onSearchRequested() {
        // Returning false suppresses the search UI while signing in.
        return false;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean res = false;
        switch(keyCode) {
            // Back finishes the whole activity instead of navigating back in the WebView's
            // history, and consumes the key.
            case KeyEvent.KEYCODE_BACK:
                finish();
                res = true;
                break;
                
            default:
                res = super.onKeyDown(keyCode, event);
                break;
        }
        
        return res;
    }
    
}
