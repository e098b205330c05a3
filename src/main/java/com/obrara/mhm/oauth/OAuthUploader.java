/*
 * Pairs an OAuthManager for sign-in with an upload screen. The sign-in methods forward to the
 * manager, and uploadImage starts mUploadActivity with the picture path under the key mPathExtra.
 * Subclasses supply the manager, the activity class and that key through the protected
 * constructor.
 */
package com.obrara.mhm.oauth;

import android.content.Context;
import android.content.Intent;

/**
 * An uploader that signs in to its service through OAuthManager and opens the service's upload
 * screen for a picture.
 */
public class OAuthUploader {
    private final Context mContext;
    public final OAuthManager mOAuthManager;
    private final Class<?> mUploadActivity;
    private final String mPathExtra;

    protected OAuthUploader(Context context, OAuthManager manager, Class<?> uploadActivity, String pathExtra) {
        mContext = context;
        mOAuthManager = manager;
        mUploadActivity = uploadActivity;
        mPathExtra = pathExtra;
    }

    public boolean isAuthorized() {
        return mOAuthManager.isAuthorized();
    }

    public void reqAuthorization(String title) {
        mOAuthManager.reqAuthorization(title);
    }

    public void signout() {
        mOAuthManager.signout();
    }

    /**
     * FLAG_ACTIVITY_NEW_TASK lets this start from a context that is not an Activity.
     */
    public void uploadImage(String path) {
        Intent intent = new Intent(mContext, mUploadActivity);
        intent.putExtra(mPathExtra, path);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mContext.startActivity(intent);
    }

    /**
     * After this, results still pending in the manager reach no listener.
     */
    public void release() {
        mOAuthManager.setListener(null);
    }
}
