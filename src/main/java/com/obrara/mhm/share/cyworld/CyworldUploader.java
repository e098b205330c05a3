/*
 * Configures the shared OAuth upload flow with Cyworld's request-token, access-token and authorize
 * endpoints, and names the upload screen as the activity to open for a picture.
 */
package com.obrara.mhm.share.cyworld;

import android.content.Context;

import com.obrara.mhm.oauth.OAuthManager;
import com.obrara.mhm.oauth.OAuthUploader;

import oauth.signpost.OAuthConsumer;

/**
 * Signs in to Cyworld through OAuthManager and opens the upload screen for a picture.
 */
public class CyworldUploader extends OAuthUploader {
    private static final String CONSUMER_KEY = "YOUR_CYWORLD_CONSUMER_KEY";
    private static final String CONSUMER_SECRET = "YOUR_CYWORLD_CONSUMER_SECRET";

    public CyworldUploader(Context context) {
        super(context, new OAuthManager(context, "CYWORLD", CONSUMER_KEY, CONSUMER_SECRET,
                "https://api.cyworld.com/oauth/request_token", "https://api.cyworld.com/oauth/access_token", "https://api.cyworld.com/oauth/authorize"),
                CyworldUploadActivity.class, CyworldUploadActivity.IMAGE_FILE_PATH);
    }

    /**
     * Builds a throwaway uploader only to reach its OAuthManager, so the consumer carries the same
     * consumer key and secret as the sign-in flow.
     */
    public static OAuthConsumer createConsumer(Context context) {
        return new CyworldUploader(context).mOAuthManager.createConsumer();
    }
}
