package com.obrara.mhm.share.facebook;

/**
 * Stand-in for the old Facebook SDK's error of a dialog or request.
 */
public class FacebookError extends Throwable {
    private static final long serialVersionUID = 1L;

    public FacebookError(String message) {
        super(message);
    }
}
