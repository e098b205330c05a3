/*
 * Drives the Flickr frob-based sign-in and broadcasts its outcome. onCreate requires the consumer
 * key, secret and callback URL extras, then fetches an authentication URL in the background. It
 * opens that URL in FlickrAuthorizeWebActivity for a result. A RESULT_OK reply carries the frob,
 * which AccessTokenTask exchanges for a token and user id and stores in a FileAuthStore under the
 * app files directory. The result is then broadcast as ACTION_AUTHORIZATION_COMPLETE or
 * ACTION_AUTHORIZATION_FAIL, and the activity finishes.
 */
package com.obrara.mhm.share.flickr;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;

import com.aetrion.flickr.Flickr;
import com.aetrion.flickr.RequestContext;
import com.aetrion.flickr.auth.AuthInterface;
import com.aetrion.flickr.auth.Permission;
import com.aetrion.flickr.util.FileAuthStore;
import com.obrara.mhm.R;
import com.obrara.mhm.activities.BaseActivity;
import com.obrara.mhm.log.SmartLog;

import java.io.File;
import java.net.URL;

public class FlickrAuthorizationActivity extends BaseActivity {
    private static final String TAG = FlickrAuthorizationActivity.class.getSimpleName();

    public static final String EXTRA_CONSUMER_KEY = "ConsumerKey";
    public static final String EXTRA_CONSUMER_SECRET = "ConsumerSecret";
    public static final String EXTRA_CALLBACK_URL = "CallbackUrl";
    public static final String EXTRA_ACCESS_TOKEN = "AccessToken";
    public static final String EXTRA_USER_ID = "UserId";
    
    
    /**
     * Request code used to recognise the web sign-in reply in onActivityResult.
     */
    public static final int    ACTIVITY_AUTH_WEB = 1;

    public static final String ACTION_AUTHORIZATION_COMPLETE = "AuthorizationComplete";
    public static final String ACTION_AUTHORIZATION_FAIL = "AuthorizationFail";
    
    /**
     * Set only from the web activity's reply, then read by AccessTokenTask.
     */
    private String      mFrob = null;
    private String      mConsumerKey = null;
    private String      mConsumerSecret = null;
    private String      mCallbackUrl = null;
    private String      mAccessToken = null;
    private String      mUserId = null;
    /**
     * Set in onDestroy so a URL task that finishes after the activity is gone reports failure
     * instead of starting the web activity.
     */
    private boolean     mDestroyed = false;
    
    private class RequestAuthUrlTask extends AsyncTask<Void, Void, String> {

        @Override
        protected String doInBackground(Void... params) {
            // Null on any exception; onPostExecute treats null or empty as failure.
            String res = null;
            try {
                Flickr f = new Flickr(mConsumerKey, mConsumerSecret, FlickrUploader.createTransport());
                RequestContext requestContext = RequestContext.getRequestContext();
                AuthInterface authInterface = f.getAuthInterface();
                
                // The frob requested here is only used to build the URL; the frob used for the
                // token exchange comes back from the web activity.
                String frob = authInterface.getFrob();
                URL url = authInterface.buildAuthenticationUrl(Permission.WRITE, frob);
                res = url.toExternalForm();
            } catch(Exception e) {
            }
            return res;
        }

        @Override
        protected void onPostExecute(String url) {
            mCameraProgressDialog.hide();
            // Fails when the activity was destroyed or no URL was built, broadcasting the fail
            // action with the consumer key.
            if (mDestroyed || url == null || url.length() == 0) {
                sendFailAction();
                return;
            }
            
            Intent intent = new Intent(FlickrAuthorizationActivity.this, FlickrAuthorizeWebActivity.class);
            intent.putExtra(FlickrAuthorizeWebActivity.EXTRA_AUTH_URL, url);
            intent.putExtra(FlickrAuthorizeWebActivity.EXTRA_CALLBACK_URL, mCallbackUrl);
            // The callback URL is passed along so the web activity can spot the redirect that
            // carries the frob.
            startActivityForResult(intent, ACTIVITY_AUTH_WEB);
        }
    }
    
    private class AccessTokenTask extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Void... params) {
            Boolean res = null;
            try {
                Flickr f = new Flickr(mConsumerKey, mConsumerSecret, FlickrUploader.createTransport());
                RequestContext requestContext = RequestContext.getRequestContext();
                AuthInterface authInterface = f.getAuthInterface();
                com.aetrion.flickr.auth.Auth auth = authInterface.getToken(mFrob);
                // Persists the auth in the app's private files directory.
                FileAuthStore fileAuthStore = new FileAuthStore(getFilesDir());
                fileAuthStore.store(auth);

                // Copied into fields so onPostExecute can put them in the completion broadcast.
                mAccessToken = auth.getToken();
                mUserId = auth.getUser().getId();
                
                SmartLog.i(TAG, "Token received");
                SmartLog.i(TAG, "nsid: " + auth.getUser().getId());
                SmartLog.i(TAG, "Realname: " + auth.getUser().getRealName());
                SmartLog.i(TAG, "Username: " + auth.getUser().getUsername());
                SmartLog.i(TAG, "Permission: " + auth.getPermission().getType());
                res = true;
            } catch (Exception e) {
                SmartLog.e(TAG, "Request access token is failure");
                res = false;
            }
            
            return res;
        }

        @Override
        protected void onPostExecute(Boolean res) {
            // On failure the broadcast carries no extras, unlike sendFailAction, which includes
            // the consumer key.
            if (res) {
                mCameraProgressDialog.hide();
                Intent intent = new Intent(ACTION_AUTHORIZATION_COMPLETE);
                intent.putExtra(EXTRA_CONSUMER_KEY, mConsumerKey);
                intent.putExtra(EXTRA_ACCESS_TOKEN, mAccessToken);
                intent.putExtra(EXTRA_USER_ID, mUserId);
                sendBroadcast(intent);
            } else {
                Intent intent = new Intent(ACTION_AUTHORIZATION_FAIL);
                sendBroadcast(intent);
            }
            // Finishes in both cases, so the broadcast is the only result callers receive.
            finish();
        }
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.oauth_authorization_activity_layout);
        
        Intent intent = getIntent();
        mConsumerKey = intent.getStringExtra(EXTRA_CONSUMER_KEY);
        mConsumerSecret = intent.getStringExtra(EXTRA_CONSUMER_SECRET);
        mCallbackUrl = intent.getStringExtra(EXTRA_CALLBACK_URL);
        
        // All three extras are required; without any of them the activity closes without
        // broadcasting anything.
        if (mConsumerKey == null || mConsumerSecret == null || mCallbackUrl == null) {
            finish();
            return;
        }

        mCameraProgressDialog.show();
        new RequestAuthUrlTask().execute();
    }

    @Override
    protected void onDestroy() {
        mCameraProgressDialog.hide();
        mDestroyed = true;
        super.onDestroy();
    }

    /**
     * Broadcasts failure with the consumer key so receivers can tell which account failed, then
     * closes the activity.
     */
    private void sendFailAction() {
        Intent intent = new Intent(ACTION_AUTHORIZATION_FAIL);
        intent.putExtra(EXTRA_CONSUMER_KEY, mConsumerKey);
        sendBroadcast(intent);
        finish();    
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == ACTIVITY_AUTH_WEB) {
            // The web activity sets RESULT_OK only together with an intent holding the frob, so
            // data is present on this branch. Any other result, including the back key, counts as
            // failure.
            if (resultCode == RESULT_OK) {
                mCameraProgressDialog.show();
                mFrob = data.getStringExtra(FlickrAuthorizeWebActivity.EXTRA_FROB);
                new AccessTokenTask().execute();
            } else {
                sendFailAction();
                finish();
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }
}
