/*
 * Sets up Twitter sign-in through OAuthManager with its token and authorize URLs, and opens
 * TwitterUploadActivity for a picture, with the path as an intent extra.
 */
package com.obrara.mhm.share.twitter;

import android.content.Context;

import com.obrara.mhm.oauth.OAuthManager;
import com.obrara.mhm.oauth.OAuthUploader;

import oauth.signpost.OAuthConsumer;

/**
 * Signs in to Twitter through OAuthManager and opens the upload screen for a picture.
 */
public class TwitterUploader extends OAuthUploader {
    private static final String CONSUMER_KEY = "YOUR_TWITTER_CONSUMER_KEY";
    private static final String CONSUMER_SECRET = "YOUR_TWITTER_CONSUMER_SECRET";

    public TwitterUploader(Context context) {
        super(context, new OAuthManager(context, "TWITTER", CONSUMER_KEY, CONSUMER_SECRET,
                "https://api.twitter.com/oauth/request_token", "https://api.twitter.com/oauth/access_token", "https://api.twitter.com/oauth/authorize"),
                TwitterUploadActivity.class, TwitterUploadActivity.IMAGE_FILE_PATH);
    }

    /**
     * Builds a throwaway uploader only to reach its OAuthManager and returns a consumer for
     * signing the upload screen's requests.
     */
    public static OAuthConsumer createConsumer(Context context) {
        return new TwitterUploader(context).mOAuthManager.createConsumer();
    }
}
