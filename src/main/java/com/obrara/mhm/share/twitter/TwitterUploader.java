package com.obrara.mhm.share.twitter;

import android.content.Context;
import android.content.Intent;

import com.obrara.mhm.oauth.OAuthManager;

import oauth.signpost.OAuthConsumer;

/**
 * Signs in to Twitter through OAuthManager and opens the upload screen for a picture.
 */
public class TwitterUploader {
    private static final String CONSUMER_KEY = "YOUR_TWITTER_CONSUMER_KEY";
    private static final String CONSUMER_SECRET = "YOUR_TWITTER_CONSUMER_SECRET";

    private Context mContext;
    public OAuthManager mOAuthManger;

    public TwitterUploader(Context context) {
        mContext = context;
        mOAuthManger = new OAuthManager(context, "TWITTER", CONSUMER_KEY, CONSUMER_SECRET,
                "https://api.twitter.com/oauth/request_token", "https://api.twitter.com/oauth/access_token", "https://api.twitter.com/oauth/authorize");
    }

    public static OAuthConsumer createConsumer(Context context) {
        return new TwitterUploader(context).mOAuthManger.createConsumer();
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
        Intent intent = new Intent(mContext, TwitterUploadActivity.class);
        intent.putExtra(TwitterUploadActivity.IMAGE_FILE_PATH, path);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mContext.startActivity(intent);
    }

    public void release() {
        mOAuthManger.setListener(null);
    }
}
