/*
 * Builds the sign-in URL and Graph requests, passing both base URLs through
 * ShareManager.getServiceUrl.
 */
package com.obrara.mhm.share.facebook;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.obrara.mhm.share.ShareManager;

import java.io.IOException;
import java.net.MalformedURLException;

/**
 * Stand-in for the old Facebook Android SDK client the app embedded: the sign-in dialog is shown
 * by the app's FbView, and Graph requests go to the share-services server named by
 * ShareManager.getServiceUrl. Only the members the app calls.
 */
public class Facebook {
    public static final String REDIRECT_URI = "fbconnect://success";
    private static final String DIALOG_BASE_URL = "https://m.facebook.com/dialog/";
    private static final String GRAPH_BASE_URL = "https://graph.facebook.com/";

    public interface DialogListener {
        public void onComplete(Bundle values);
        public void onFacebookError(FacebookError e);
        public void onError(DialogError e);
        public void onCancel();
    }

    /** the app's addition: who shows the sign-in page */
    public interface FbViewShowListener {
        public void fbViewShow(String url, DialogListener listener);
    }

    private String mAppId;
    private String mAccessToken = null;
    private long mAccessExpires = 0;
    private FbViewShowListener mFbListener;

    public Facebook(String appId) {
        mAppId = appId;
    }

    public void setFbListener(FbViewShowListener listener) {
        mFbListener = listener;
    }

    public String getAccessToken() {
        return mAccessToken;
    }

    public void setAccessToken(String token) {
        mAccessToken = token;
    }

    public void setAccessExpires(long time) {
        mAccessExpires = time;
    }

    /**
     * The SDK first tries sign-in through the installed Facebook app. This only hands the URL to
     * the FbViewShowListener, which must be set first.
     */
    public void authorize(Activity activity, String[] permissions, final DialogListener listener) {
        Bundle params = new Bundle();
        params.putString("display", "touch");
        params.putString("redirect_uri", REDIRECT_URI);
        params.putString("type", "user_agent");
        params.putString("client_id", mAppId);
        params.putString("scope", String.join(",", permissions));
        String url = ShareManager.getServiceUrl(DIALOG_BASE_URL) + "oauth?" + Util.encodeUrl(params);
        mFbListener.fbViewShow(url, new DialogListener() {
            public void onComplete(Bundle values) {
                setAccessToken(values.getString("access_token"));
                String expires = values.getString("expires_in");
                if (expires != null && !expires.equals("0")) {
                    setAccessExpires(System.currentTimeMillis() + Long.parseLong(expires) * 1000L);
                }
                listener.onComplete(values);
            }

            public void onFacebookError(FacebookError e) {
                listener.onFacebookError(e);
            }

            public void onError(DialogError e) {
                listener.onError(e);
            }

            public void onCancel() {
                listener.onCancel();
            }
        });
    }

    public String request(String graphPath) throws MalformedURLException, IOException {
        return request(graphPath, new Bundle(), "GET");
    }

    public String request(String graphPath, Bundle params, String httpMethod) throws MalformedURLException, IOException {
        params.putString("format", "json");
        if (mAccessToken != null) {
            params.putString("access_token", mAccessToken);
        }
        return Util.openUrl(ShareManager.getServiceUrl(GRAPH_BASE_URL) + graphPath, httpMethod, params);
    }

    /**
     * The SDK also asks the server to end the session and returns its answer. This only clears
     * cookies and the token, then returns "true".
     */
    public String logout(Context context) throws MalformedURLException, IOException {
        Util.clearCookies(context);
        setAccessToken(null);
        setAccessExpires(0);
        return "true";
    }
}
