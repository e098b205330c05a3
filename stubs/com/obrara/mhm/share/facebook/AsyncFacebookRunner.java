/*
 * Runs each request on a new thread and reports either the answer or the I/O failure to the
 * listener on that thread.
 */
package com.obrara.mhm.share.facebook;

import android.os.Bundle;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;

/**
 * Stand-in for the old Facebook SDK's background runner: one thread a request, the listener is
 * called on that thread.
 */
public class AsyncFacebookRunner {
    public interface RequestListener {
        public void onComplete(String response, Object state);
        public void onIOException(IOException e, Object state);
        public void onFileNotFoundException(FileNotFoundException e, Object state);
        public void onMalformedURLException(MalformedURLException e, Object state);
        public void onFacebookError(FacebookError e, Object state);
    }

    private Facebook mFacebook;

    public AsyncFacebookRunner(Facebook facebook) {
        mFacebook = facebook;
    }

    public void request(final String graphPath, final Bundle params, final String httpMethod,
            final RequestListener listener, final Object state) {
        new Thread() {
            @Override
            public void run() {
                try {
                    listener.onComplete(mFacebook.request(graphPath, params, httpMethod), state);
                } catch (FileNotFoundException e) {
                    listener.onFileNotFoundException(e, state);
                } catch (MalformedURLException e) {
                    listener.onMalformedURLException(e, state);
                } catch (IOException e) {
                    listener.onIOException(e, state);
                }
            }
        }.start();
    }
}
