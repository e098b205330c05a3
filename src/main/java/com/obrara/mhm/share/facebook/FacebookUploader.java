package com.obrara.mhm.share.facebook;

import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

/**
 * Facebook sign-in state is the access token FacebookUploadActivity keeps in the default
 * preferences under "YOUR_FACEBOOK_APP_ID", the key Settings reads; that screen also signs in.
 */
public class FacebookUploader {
    private static final String PREFERENCE_KEY_TOKEN = "YOUR_FACEBOOK_APP_ID";

    private Context mContext;

    public FacebookUploader(Context context) {
        mContext = context;
    }

    /**
     * An empty token counts as signed out, which is what setAuthorized(false) writes.
     */
    public boolean isAuthorized() {
        return PreferenceManager.getDefaultSharedPreferences(mContext).getString(PREFERENCE_KEY_TOKEN, "").length() != 0;
    }

    /**
     * Signing in stores the token itself, so only signing out changes anything here.
     */
    public void setAuthorized(boolean authorized) {
        if (!authorized) {
            PreferenceManager.getDefaultSharedPreferences(mContext).edit().putString(PREFERENCE_KEY_TOKEN, "").commit();
        }
    }

    public void login() {
        Intent intent = new Intent(mContext, FacebookUploadActivity.class);
        intent.putExtra(FacebookUploadActivity.ONLY_LOGIN, true);
        // Needed because mContext need not be an Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mContext.startActivity(intent);
    }

    public void logout() {
        setAuthorized(false);
        // Empties the token, then clears the cookies through Util.
        Util.clearCookies(mContext);
    }

    public void uploadImage(String path) {
        Intent intent = new Intent(mContext, FacebookUploadActivity.class);
        intent.putExtra(FacebookUploadActivity.IMAGE_FILE_PATH, path);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mContext.startActivity(intent);
    }

    public void release() {
    }
}
