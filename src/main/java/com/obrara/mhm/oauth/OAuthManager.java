/*
 * reqAuthorization makes a fresh consumer and provider. On a background thread it fetches a
 * request token, publishes this manager in sAuthorizing and opens the authorize screen. That
 * screen later calls retrieveAccessToken with the verifier, or notifyResult with a failure. Both
 * paths end in notifyResult, which clears sAuthorizing and delivers to the listener on the main
 * looper. The stored token and secret sit under keys built from mName, and createConsumer builds a
 * consumer from them for later calls.
 */
package com.obrara.mhm.oauth;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.obrara.mhm.log.SmartLog;
import com.obrara.mhm.share.ShareManager;

import oauth.signpost.OAuthConsumer;
import oauth.signpost.OAuthProvider;
import oauth.signpost.commonshttp.CommonsHttpOAuthConsumer;
import oauth.signpost.commonshttp.CommonsHttpOAuthProvider;

/**
 * OAuth 1.0a web sign-in for one service: request token, the service's authorize page in
 * OAuthAuthorizeWebActivity, then the access token, which is kept in the "MHM" preferences.
 * The listener is read when the result arrives, so it may be set after reqAuthorization.
 */
public class OAuthManager {
    private static final String TAG = OAuthManager.class.getSimpleName();

    public static final String CALLBACK_URL = "mhm-oauth://callback";

    public interface OAuthManagerListener {
        public void authorizationFail(OAuthManager auth, String message);
        public void authorizationComplete(OAuthManager auth, String message);
    }

    /** the manager whose authorize page is open */
    static OAuthManager sAuthorizing;

    private Context mContext;
    private String mName;
    private String mConsumerKey;
    private String mConsumerSecret;
    private String mRequestTokenUrl;
    private String mAccessTokenUrl;
    private String mAuthorizeUrl;
    private OAuthConsumer mConsumer;
    private OAuthProvider mProvider;
    private OAuthManagerListener mListener;
    /**
     * Bound to the main looper at construction, so listener callbacks run on the main thread
     * whichever thread calls notifyResult.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());

    public OAuthManager(Context context, String name, String consumerKey, String consumerSecret,
            String requestTokenUrl, String accessTokenUrl, String authorizeUrl) {
        mContext = context;
        mName = name;
        mConsumerKey = consumerKey;
        mConsumerSecret = consumerSecret;
        mRequestTokenUrl = requestTokenUrl;
        mAccessTokenUrl = accessTokenUrl;
        mAuthorizeUrl = authorizeUrl;
    }

    public void setListener(OAuthManagerListener listener) {
        mListener = listener;
    }

    private SharedPreferences getPreferences() {
        return mContext.getSharedPreferences("MHM", Context.MODE_PRIVATE);
    }

    public boolean isAuthorized() {
        // The key is mName plus "_ACCESS_TOKEN", so for mName "svc" it is svc_ACCESS_TOKEN. An
        // empty stored token counts as signed out.
        return getPreferences().getString(mName + "_ACCESS_TOKEN", "").length() != 0;
    }

    public OAuthConsumer createConsumer() {
        OAuthConsumer consumer = new CommonsHttpOAuthConsumer(mConsumerKey, mConsumerSecret);
        SharedPreferences pref = getPreferences();
        // Both values are null when no token has been stored for this service.
        consumer.setTokenWithSecret(pref.getString(mName + "_ACCESS_TOKEN", null), pref.getString(mName + "_ACCESS_SECRET", null));
        return consumer;
    }

    public void signout() {
        // commit writes synchronously, so isAuthorized returns false once this returns.
        getPreferences().edit().remove(mName + "_ACCESS_TOKEN").remove(mName + "_ACCESS_SECRET").commit();
    }

    public void reqAuthorization(final String title) {
        // A new consumer and provider for every attempt. retrieveAccessToken must use this same
        // pair, since the consumer holds the request token fetched below.
        mConsumer = new CommonsHttpOAuthConsumer(mConsumerKey, mConsumerSecret);
        mProvider = new CommonsHttpOAuthProvider(ShareManager.getServiceUrl(mRequestTokenUrl),
                ShareManager.getServiceUrl(mAccessTokenUrl), ShareManager.getServiceUrl(mAuthorizeUrl));
        new Thread() {
            @Override
            public void run() {
                try {
                    // A network call, hence the thread; the returned URL is the service's
                    // authorize page for this request token.
                    String url = mProvider.retrieveRequestToken(mConsumer, CALLBACK_URL);
                    // Published only after the request token succeeds, so the web screen finds a
                    // manager with a token to exchange.
                    sAuthorizing = OAuthManager.this;
                    Intent intent = new Intent(mContext, OAuthAuthorizeWebActivity.class);
                    intent.putExtra(OAuthAuthorizeWebActivity.EXTRA_AUTH_URL, url);
                    intent.putExtra(OAuthAuthorizeWebActivity.EXTRA_TITLE, title);
                    // Needed because mContext need not be an Activity.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    mContext.startActivity(intent);
                } catch (Exception e) {
                    SmartLog.e(TAG, "request token : " + e.toString());
                    notifyResult(false, "");
                }
            }
        }.start();
    }

    /**
     * Called off the main thread with the verifier of the callback URL; the token is stored before
     * the authorize page closes. A service may answer linked=NO for an account it cannot use.
     */
    void retrieveAccessToken(String verifier) {
        try {
            mProvider.retrieveAccessToken(mConsumer, verifier);
            // Example: an answer carrying linked=NO ends in authorizationFail with the message
            // "NO" and stores nothing.
            if ("NO".equals(mProvider.getResponseParameters().getFirst("linked"))) {
                notifyResult(false, "NO");
                return;
            }
            // Written with commit before notifyResult, so a listener that calls isAuthorized or
            // createConsumer sees the new token.
            getPreferences().edit().putString(mName + "_ACCESS_TOKEN", mConsumer.getToken())
                    .putString(mName + "_ACCESS_SECRET", mConsumer.getTokenSecret()).commit();
            notifyResult(true, "");
        } catch (Exception e) {
            SmartLog.e(TAG, "access token : " + e.toString());
            notifyResult(false, "");
        }
    }

    void notifyResult(final boolean complete, final String message) {
        // Cleared on every outcome so that a later authorize screen does not pick up this finished
        // attempt.
        sAuthorizing = null;
        mHandler.post(new Runnable() {
            public void run() {
                // The listener is read at delivery time, so a result arriving after the listener
                // is set to null is dropped.
                if (mListener == null) {
                    return;
                }
                if (complete) {
                    mListener.authorizationComplete(OAuthManager.this, message);
                } else {
                    mListener.authorizationFail(OAuthManager.this, message);
                }
            }
        });
    }
}
