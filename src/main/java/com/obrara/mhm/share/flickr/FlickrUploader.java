/*
 * Handles Flickr sign-in state for the sharing screens. reqAuthorization() registers a
 * non-exported broadcast receiver and opens the authorization activity with the app's credentials
 * and callback URL. That activity's completion or failure broadcast makes the receiver store the
 * token and user id on success, unregister itself and tell the optional listener. The stored token
 * alone decides isAuthorized(), and logout() removes both values.
 */
package com.obrara.mhm.share.flickr;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;

import com.aetrion.flickr.REST;
import com.obrara.mhm.share.ShareManager;

import java.net.URL;

/**
 * Signs in to Flickr through FlickrAuthorizationActivity, keeps its token and user id in the "MHM"
 * preferences and opens the upload screen for a picture.
 */
public class FlickrUploader {
    private static final String CONSUMER_KEY = "YOUR_FLICKR_API_KEY";
    private static final String CONSUMER_SECRET = "YOUR_FLICKR_SHARED_SECRET";
    public static final String CALLBACK_URL = "mhm-flickr://auth";

    private static final String PREFERENCE_KEY_TOKEN = "FLICKR_ACCESS_TOKEN";
    private static final String PREFERENCE_KEY_USER_ID = "FLICKR_USER_ID";

    public interface FlickrAuthListener {
        public void authorizationComplete(int result);
    }

    private Context mContext;
    private FlickrAuthListener mListener;
    private boolean mRegistered = false;

    public FlickrUploader(Context context) {
        mContext = context;
    }

    /**
     * Every read and write of the token and user id goes through this private "MHM" file.
     */
    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences("MHM", Context.MODE_PRIVATE);
    }

    public static String getAccessToken(Context context) {
        return getPreferences(context).getString(PREFERENCE_KEY_TOKEN, null);
    }

    public static String getUserId(Context context) {
        return getPreferences(context).getString(PREFERENCE_KEY_USER_ID, null);
    }

    /**
     * flickrapi's transport on the share services server; its Uploader keeps the built-in host,
     * which the JVM's HTTP proxy setting points at the same server.
     */
    public static REST createTransport() throws Exception {
        // Points flickrapi's REST client at the service URL: the host and port come from that URL,
        // and its path is put before REST.PATH. So a service URL with path /flickr yields /flickr
        // followed by REST.PATH. URL.getPort() gives -1 when the URL names no port.
        URL url = new URL(ShareManager.getServiceUrl("http://www.flickr.com"));
        REST rest = new REST(url.getHost(), url.getPort());
        rest.setPath(url.getPath() + REST.PATH);
        return rest;
    }

    public boolean isAuthorized() {
        return getAccessToken(mContext) != null;
    }

    public void setFlickrAuthListener(FlickrAuthListener listener) {
        mListener = listener;
    }

    public void reqAuthorization() {
        // Registers only once, so repeated requests before an answer share one receiver.
        // RECEIVER_NOT_EXPORTED keeps other apps from delivering to it.
        if (!mRegistered) {
            IntentFilter filter = new IntentFilter(FlickrAuthorizationActivity.ACTION_AUTHORIZATION_COMPLETE);
            filter.addAction(FlickrAuthorizationActivity.ACTION_AUTHORIZATION_FAIL);
            mContext.registerReceiver(mReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
            mRegistered = true;
        }
        Intent intent = new Intent(mContext, FlickrAuthorizationActivity.class);
        intent.putExtra(FlickrAuthorizationActivity.EXTRA_CONSUMER_KEY, CONSUMER_KEY);
        intent.putExtra(FlickrAuthorizationActivity.EXTRA_CONSUMER_SECRET, CONSUMER_SECRET);
        intent.putExtra(FlickrAuthorizationActivity.EXTRA_CALLBACK_URL, CALLBACK_URL);
        // Lets the activity start from a context that is not itself an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mContext.startActivity(intent);
    }

    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Unregisters first, so each registration yields at most one result.
            release();
            // 0 means failure: any action other than completion, that is
            // ACTION_AUTHORIZATION_FAIL, leaves it 0. Completion stores both extras and sets 1.
            int result = 0;
            if (FlickrAuthorizationActivity.ACTION_AUTHORIZATION_COMPLETE.equals(intent.getAction())) {
                getPreferences(mContext).edit()
                        .putString(PREFERENCE_KEY_TOKEN, intent.getStringExtra(FlickrAuthorizationActivity.EXTRA_ACCESS_TOKEN))
                        .putString(PREFERENCE_KEY_USER_ID, intent.getStringExtra(FlickrAuthorizationActivity.EXTRA_USER_ID))
                        .commit();
                result = 1;
            }
            if (mListener != null) {
                mListener.authorizationComplete(result);
            }
        }
    };

    /**
     * Removing the token makes isAuthorized() false; signing in again needs reqAuthorization().
     */
    public void logout() {
        getPreferences(mContext).edit().remove(PREFERENCE_KEY_TOKEN).remove(PREFERENCE_KEY_USER_ID).commit();
    }

    public void uploadImage(String path) {
        Intent intent = new Intent(mContext, FlickrUploadActivity.class);
        intent.putExtra(FlickrUploadActivity.IMAGE_FILE_PATH, path);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mContext.startActivity(intent);
    }

    /**
     * Does nothing when no receiver is registered, so it can be called more than once.
     */
    public void release() {
        if (mRegistered) {
            mContext.unregisterReceiver(mReceiver);
            mRegistered = false;
        }
    }
}
