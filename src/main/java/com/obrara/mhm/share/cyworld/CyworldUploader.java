package com.obrara.mhm.share.cyworld;

import android.content.Context;
import android.content.Intent;

import com.obrara.mhm.oauth.OAuthManager;

import oauth.signpost.OAuthConsumer;

/**
 * Signs in to Cyworld through OAuthManager and opens the upload screen for a picture.
 */
public class CyworldUploader {
    private static final String CONSUMER_KEY = "YOUR_CYWORLD_CONSUMER_KEY";
    private static final String CONSUMER_SECRET = "YOUR_CYWORLD_CONSUMER_SECRET";

    private Context mContext;
    public OAuthManager mOAuthManger;

    public CyworldUploader(Context context) {
        mContext = context;
        mOAuthManger = new OAuthManager(context, "CYWORLD", CONSUMER_KEY, CONSUMER_SECRET,
                "https://api.cyworld.com/oauth/request_token", "https://api.cyworld.com/oauth/access_token", "https://api.cyworld.com/oauth/authorize");
    }

    public static OAuthConsumer createConsumer(Context context) {
        return new CyworldUploader(context).mOAuthManger.createConsumer();
    }

    public boolean isAuthorized() {
        return mOAuthManger.isAuthorized();
    }

    public void reqAuthorization(String title) {
        mOAuthManger.reqAuthorization(title);
    }

    public void signout() {
        mOAuthManger.signout();
    }

    public void uploadImage(String path) {
        Intent intent = new Intent(mContext, CyworldUploadActivity.class);
        intent.putExtra(CyworldUploadActivity.IMAGE_FILE_PATH, path);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mContext.startActivity(intent);
    }

    public void release() {
        mOAuthManger.setListener(null);
    }
}
