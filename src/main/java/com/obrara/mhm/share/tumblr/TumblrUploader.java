/*
 * Sets up Tumblr sign-in through OAuthManager with its token and authorize URLs, and opens
 * TumblrUploadActivity for a picture.
 */
package com.obrara.mhm.share.tumblr;

import android.content.Context;

import com.obrara.mhm.oauth.OAuthManager;
import com.obrara.mhm.oauth.OAuthUploader;

import oauth.signpost.OAuthConsumer;

/**
 * Signs in to Tumblr through OAuthManager and opens the upload screen for a picture.
 */
public class TumblrUploader extends OAuthUploader {
    private static final String CONSUMER_KEY = "YOUR_TUMBLR_CONSUMER_KEY";
    private static final String CONSUMER_SECRET = "YOUR_TUMBLR_CONSUMER_SECRET";

    public TumblrUploader(Context context) {
        super(context, new OAuthManager(context, "TUMBLR", CONSUMER_KEY, CONSUMER_SECRET,
                "https://www.tumblr.com/oauth/request_token", "https://www.tumblr.com/oauth/access_token", "https://www.tumblr.com/oauth/authorize"),
                TumblrUploadActivity.class, TumblrUploadActivity.IMAGE_FILE_PATH);
    }

    /**
     * Builds a throwaway uploader only to reach its OAuthManager; TumblrUploadActivity uses the
     * result to sign its requests.
     */
    public static OAuthConsumer createConsumer(Context context) {
        return new TumblrUploader(context).mOAuthManager.createConsumer();
    }
}
