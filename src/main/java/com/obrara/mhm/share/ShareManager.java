/*
 * Fronts the app's photo-sharing services, holding one uploader per service and routing sign-in,
 * sign-out, upload and login-state calls to the matching one. The instance is created on the first
 * getInstance call, and init must run before any other method, since every uploader field is null
 * until then. For the OAuth-based services, sign-in requests authorization and then attaches the
 * caller's listener to that uploader's OAuth manager. Sign-out asks the uploader to sign out,
 * removes that service's saved key from the shared "MHM" preferences file, and for some services
 * clears cookies.
 */
package com.obrara.mhm.share;

import android.content.Context;
import android.content.SharedPreferences;

import com.obrara.mhm.R;
import com.obrara.mhm.oauth.OAuthManager;
import com.obrara.mhm.share.cyworld.CyworldUploader;
import com.obrara.mhm.share.facebook.FacebookUploader;
import com.obrara.mhm.share.facebook.Util;
import com.obrara.mhm.share.flickr.FlickrUploader;
import com.obrara.mhm.share.me2day.Me2dayUploader;
import com.obrara.mhm.share.tumblr.TumblrUploader;
import com.obrara.mhm.share.twitter.TwitterUploader;

public class ShareManager {
    private static final String TAG = ShareManager.class.getSimpleName();
    private static ShareManager sInstance = null;
    private Context mContext;
    /**
     * Set only at the end of init, so releaseAll skips every release call when init never ran.
     */
    private boolean mIsInit = false;
    private TwitterUploader mTwitterUploader;
    private CyworldUploader mCyworldUploader;
    private FlickrUploader mFlickrUploader;
    private TumblrUploader mTumblrUploader;
    private Me2dayUploader mMe2dayUploader;
    private FacebookUploader mFacebookUploader;

    /**
     * Every share service URL goes to the server named by the system property "mhm.share.server"
     * (this machine by default), with the service's host kept as the first path segment.
     */
    public static String getServiceUrl(String url) {
        return url.replaceFirst("^https?://", System.getProperty("mhm.share.server", "http://127.0.0.1:8090") + "/");
    }

    public static ShareManager getInstance() {
        if (sInstance == null) {
            sInstance = new ShareManager();
        }
        return sInstance;
    }

    /**
     * Calling init again builds fresh uploaders and drops the old ones without calling release on
     * them.
     */
    public void init(Context context) {
        mContext = context;
        mTwitterUploader = new TwitterUploader(context);
        mCyworldUploader = new CyworldUploader(context);
        mFlickrUploader = new FlickrUploader(context);
        mTumblrUploader = new TumblrUploader(context);
        mMe2dayUploader = new Me2dayUploader(context);
        mFacebookUploader = new FacebookUploader(context);
        mIsInit = true;
    }

    public boolean isTwitterSignIn() {
        return mTwitterUploader.isAuthorized();
    }

    public void signInTwitter(OAuthManager.OAuthManagerListener listener) {
        // The service's display name comes from string resources and is passed to the
        // authorization request.
        mTwitterUploader.reqAuthorization(mContext.getString(R.string.share_twitter));
        mTwitterUploader.mOAuthManager.setListener(listener);
    }

    public void signOutTwitter() {
        mTwitterUploader.signout();
        // Opens the same "MHM" file as MHPreferenceManager and removes only this service's key;
        // commit here writes synchronously.
        SharedPreferences pref = mContext.getSharedPreferences("MHM", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.remove("PREFERENCE_KEY_TWITTER_CURRENT_SP");
        editor.commit();
        Util.clearCookies(mContext);
    }

    public void uploadToTwitter(String path) {
        mTwitterUploader.uploadImage(path);
    }

    public boolean isCyworldSignIn() {
        return mCyworldUploader.isAuthorized();
    }

    public void signInCyworld(OAuthManager.OAuthManagerListener listener) {
        mCyworldUploader.reqAuthorization(mContext.getString(R.string.share_cyworld));
        mCyworldUploader.mOAuthManager.setListener(listener);
    }

    /**
     * Unlike the other OAuth sign-outs, this one removes a saved album key and leaves cookies
     * untouched.
     */
    public void signOutCyworld() {
        mCyworldUploader.signout();
        SharedPreferences pref = mContext.getSharedPreferences("MHM", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.remove("CURRENT_ALBUM");
        editor.commit();
    }

    public void uploadToCyworld(String path) {
        mCyworldUploader.uploadImage(path);
    }

    public boolean isFlickrSignIn() {
        return mFlickrUploader.isAuthorized();
    }

    /**
     * This service takes its own listener type, set on the uploader itself rather than on an OAuth
     * manager.
     */
    public void signInFlickr(FlickrUploader.FlickrAuthListener listener) {
        mFlickrUploader.reqAuthorization();
        mFlickrUploader.setFlickrAuthListener(listener);
    }

    public void signOutFlickr() {
        mFlickrUploader.logout();
        Util.clearCookies(mContext);
    }

    public void uploadToFlickr(String path) {
        mFlickrUploader.uploadImage(path);
    }

    public boolean isTumblrSignIn() {
        return mTumblrUploader.isAuthorized();
    }

    public void signInTumblr(OAuthManager.OAuthManagerListener listener) {
        mTumblrUploader.reqAuthorization(mContext.getString(R.string.share_tumblr));
        mTumblrUploader.mOAuthManager.setListener(listener);
    }

    public void signOutTumblr() {
        mTumblrUploader.signout();
        SharedPreferences pref = mContext.getSharedPreferences("MHM", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.remove("PREFERENCE_KEY_TUMBLR_CURRENT_BLOG_TITLE");
        editor.commit();
        Util.clearCookies(mContext);
    }

    public void uploadToTumblr(String path) {
        mTumblrUploader.uploadImage(path);
    }

    public boolean isMe2daySignIn() {
        return mMe2dayUploader.isAuthorized();
    }

    public void signOutMe2day() {
        mMe2dayUploader.logout();
    }

    public void uploadToMe2day(String path) {
        mMe2dayUploader.uploadImage(path);
    }

    public void loginToMe2day() {
        mMe2dayUploader.login();
    }

    /**
     * Stores the caller-supplied login state on the uploader; it pairs with the login method
     * above, which takes no listener.
     */
    public void setLoginStateToMe2day(boolean login) {
        mMe2dayUploader.setAuthorized(login);
    }

    public boolean isFacebookSignIn() {
        return mFacebookUploader.isAuthorized();
    }

    public void signOutFacebook() {
        mFacebookUploader.logout();
    }

    public void uploadToFacebook(String path) {
        mFacebookUploader.uploadImage(path);
    }

    public void loginToFacebook() {
        mFacebookUploader.login();
    }

    public void setLoginStateToFacebook(boolean login) {
        mFacebookUploader.setAuthorized(login);
    }

    /**
     * Releases every uploader once init has created them.
     */
    public void releaseAll() {
        // mIsInit is never cleared and the fields stay set, so a second call releases the same
        // uploaders again.
        if (mIsInit) {
            mTwitterUploader.release();
            mCyworldUploader.release();
            mFlickrUploader.release();
            mTumblrUploader.release();
            mMe2dayUploader.release();
            mFacebookUploader.release();
        }
    }
}
