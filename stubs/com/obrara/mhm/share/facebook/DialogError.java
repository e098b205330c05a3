package com.obrara.mhm.share.facebook;

/**
 * Stand-in for the old Facebook SDK's error of a sign-in page that failed to load.
 */
public class DialogError extends Throwable {
    private static final long serialVersionUID = 1L;

    public DialogError(String message, int errorCode, String failingUrl) {
        // Unlike the SDK's, the error code and URL are only folded into the message.
        super(message + " (" + errorCode + ") " + failingUrl);
    }
}
