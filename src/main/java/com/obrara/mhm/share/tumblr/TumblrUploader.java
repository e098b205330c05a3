package com.obrara.mhm.share.tumblr;

import android.content.Context;
import android.content.Intent;

import com.obrara.mhm.oauth.OAuthManager;

import oauth.signpost.OAuthConsumer;

/**
 * Signs in to Tumblr through OAuthManager and opens the upload screen for a picture.
 */
public class TumblrUploader {
    private static final String CONSUMER_KEY = "YOUR_TUMBLR_CONSUMER_KEY";
    private static final String CONSUMER_SECRET = "YOUR_TUMBLR_CONSUMER_SECRET";

    private Context mContext;
    public OAuthManager mOAuthManger;

    public TumblrUploader(Context context) {
        mContext = context;
        mOAuthManger = new OAuthManager(context, "TUMBLR", CONSUMER_KEY, CONSUMER_SECRET,
                "https://www.tumblr.com/oauth/request_token", "https://www.tumblr.com/oauth/access_token", "https://www.tumblr.com/oauth/authorize");
    }

    public static OAuthConsumer createConsumer(Context context) {
        return new TumblrUploader(context).mOAuthManger.createConsumer();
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
        Intent intent = new Intent(mContext, TumblrUploadActivity.class);
        intent.putExtra(TumblrUploadActivity.IMAGE_FILE_PATH, path);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mContext.startActivity(intent);
    }

    public void release() {
        mOAuthManger.setListener(null);
    }
}
