package com.obrara.mhm.share.facebook;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * The Facebook sign-in page inside the upload screen: loads the dialog URL and hands the result of
 * its fbconnect:// redirect to the dialog listener, then hides itself.
 */
public class FbView extends WebView {
    public interface ProgressListener {
        public void showActivityIndicator();
        public void hideActivityIndicator();
    }

    private ProgressListener mIndicatorListener;
    /**
     * The client uses this without a null check, so showFbView() must run before any page loads.
     */
    private Facebook.DialogListener mListener;

    public FbView(Context context, AttributeSet attrs) {
        super(context, attrs);
        getSettings().setJavaScriptEnabled(true);
        setWebViewClient(new FbWebViewClient());
    }

    public void setIndicatorListener(ProgressListener listener) {
        mIndicatorListener = listener;
    }

    public void showFbView(String url, Facebook.DialogListener listener) {
        mListener = listener;
        setVisibility(View.VISIBLE);
        loadUrl(url);
    }

    private class FbWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (url.startsWith(Facebook.REDIRECT_URI)) {
                Bundle values = Util.parseUrl(url);
                // The error may arrive under "error" or "error_type". "access_denied" counts as
                // the user cancelling, any other value becomes a FacebookError, and no error means
                // the parsed query values are the result.
                String error = values.getString("error");
                if (error == null) {
                    error = values.getString("error_type");
                }
                setVisibility(View.GONE);
                if (error == null) {
                    mListener.onComplete(values);
                } else if (error.equals("access_denied")) {
                    mListener.onCancel();
                } else {
                    mListener.onFacebookError(new FacebookError(error));
                }
                // Returning true keeps the web view from trying to open the redirect URL itself.
                return true;
            } else if (url.startsWith("fbconnect://cancel")) {
                setVisibility(View.GONE);
                mListener.onCancel();
                return true;
            }
            return false;
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            setVisibility(View.GONE);
            mListener.onError(new DialogError(description, errorCode, failingUrl));
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            if (mIndicatorListener != null) {
                mIndicatorListener.showActivityIndicator();
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            if (mIndicatorListener != null) {
                mIndicatorListener.hideActivityIndicator();
            }
        }
    }
}
