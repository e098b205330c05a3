package com.obrara.mhm.share.me2day;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

/**
 * Me2day sign-in state is the user key Me2dayUploadActivity keeps in the "MHM" preferences; that
 * screen also signs in.
 */
public class Me2dayUploader {
    /**
     * Only this context is kept, and it is used for preferences and for starting the screen.
     */
    private Context mContext;

    public Me2dayUploader(Context context) {
        mContext = context;
    }

    private SharedPreferences getPreferences() {
        return mContext.getSharedPreferences("MHM", Context.MODE_PRIVATE);
    }

    public boolean isAuthorized() {
        // A missing key reads as "", so only a non-empty user key counts as signed in.
        return getPreferences().getString(Me2dayUploadActivity.PREFERENCE_KEY_USER_KEY, "").length() != 0;
    }

    /**
     * Signing in stores the user key itself, so only signing out changes anything here.
     */
    public void setAuthorized(boolean authorized) {
        if (!authorized) {
            // Both the id and the key go, so nothing of the sign-in is left in the preferences.
            getPreferences().edit().remove(Me2dayUploadActivity.PREFERENCE_KEY_USER_ID)
                    .remove(Me2dayUploadActivity.PREFERENCE_KEY_USER_KEY).commit();
        }
    }

    public void login() {
        Intent intent = new Intent(mContext, Me2dayUploadActivity.class);
        intent.putExtra(Me2dayUploadActivity.ONLY_LOGIN, true);
        // mContext need not be an Activity, and starting an activity from any other context needs
        // NEW_TASK.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mContext.startActivity(intent);
    }

    public void logout() {
        setAuthorized(false);
    }

    public void uploadImage(String path) {
        Intent intent = new Intent(mContext, Me2dayUploadActivity.class);
        intent.putExtra(Me2dayUploadActivity.IMAGE_FILE_PATH, path);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mContext.startActivity(intent);
    }

    /**
     * Nothing to free here, because the sign-in lives in the preferences.
     */
    public void release() {
    }
}
