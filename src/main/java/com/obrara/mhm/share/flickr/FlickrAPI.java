/*
 * Runs Flickr photoset listing and photo uploads off the UI thread through AsyncTasks, using the
 * consumer key, secret, access token and user id fixed at construction. Each task's doInBackground
 * sets a write-permission auth with the stored token on the library's request context, then makes
 * its calls. onPostExecute reports back through the listener on the UI thread. An upload whose
 * photoset id is not "-1" chains into a second task that adds the new photo to that set. Only that
 * second task reports the upload result, so each upload request ends in one success or fail
 * callback whenever a listener is set.
 */
package com.obrara.mhm.share.flickr;

import android.os.AsyncTask;

import com.aetrion.flickr.Flickr;
import com.aetrion.flickr.RequestContext;
import com.aetrion.flickr.auth.Permission;
import com.aetrion.flickr.photosets.Photosets;
import com.aetrion.flickr.photosets.PhotosetsInterface;
import com.aetrion.flickr.uploader.UploadMetaData;
import com.aetrion.flickr.uploader.Uploader;
import com.aetrion.flickr.util.FileAuthStore;
import com.obrara.mhm.log.SmartLog;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;

/**
 * Holds only the credentials and listener; every request builds fresh library objects inside its
 * own task.
 */
public class FlickrAPI {
    private static final String TAG = FlickrAPI.class.getSimpleName();
    
    private String                  mConsumerKey = null;
    private String                  mConsumerSecret = null;
    private String                  mAccessToken = null;
    private String                  mUserId = null;
    private FlickrAPIListener       mListener = null;
    
    /**
     * Callbacks arrive from onPostExecute, so implementations run on the UI thread.
     */
    public interface FlickrAPIListener {
        void photosetListSuccess(Photosets photosets);
        void photosetListFail();
        void uploadSuccess();
        void uploadFail();
    }
    
    public FlickrAPI(String consumerKey, String consumerSecret, String accessToken, String userId) {
        mConsumerKey = consumerKey;
        mConsumerSecret = consumerSecret;
        mAccessToken = accessToken;
        mUserId = userId;
    }
    
    public void setListener(FlickrAPIListener listener) {
        mListener = listener;
    }
    
    /**
     * Has no return value; the outcome arrives through photosetListSuccess or photosetListFail.
     */
    public void reqPhotosetList() {
        new PhotosetListTask().execute();
    }
    
    /**
     * Only drops the listener, so running tasks still finish their network work but their results
     * are silently discarded.
     */
    public void cancelAll() {
        mListener = null;
    }
    
    /**
     * Packs every argument into a String array because the upload task takes String varargs; the
     * task reads them by position, so the order here (path 0, title 1, description 2, tags 3,
     * photoset 4, publish 5, friends 6, family 7, search flag 8) must match its indexes. Pass "-1"
     * as photoset to skip adding to a set.
     */
    public void reqUploadImage(String file_path, String title, String description, 
        String tags, String photoset, String publish, String friends, String family, boolean allowSearch) {
        String search_allow = allowSearch ? "1" : "2";
        
        new PhotoUploadTask().execute(file_path, title, description, tags, photoset,
            publish, friends, family, search_allow);
    }
    
    private class PhotosetListTask extends AsyncTask<Void, Void, Photosets> {

        @SuppressWarnings("unchecked")
        @Override
        protected Photosets doInBackground(Void... params) {
            // Stays null if any step throws, which onPostExecute turns into photosetListFail.
            Photosets res = null;
            try {
                Flickr f = new Flickr(mConsumerKey, mConsumerSecret, FlickrUploader.createTransport());
                RequestContext requestContext = 
                    RequestContext.getRequestContext();
                FileAuthStore fileAuthStore = new FileAuthStore(new File("/sdcard"));
                
                com.aetrion.flickr.auth.Auth auth = new com.aetrion.flickr.auth.Auth();
                auth.setPermission(Permission.WRITE);
                auth.setToken(mAccessToken);
                requestContext.setAuth(auth);
                
                PhotosetsInterface photosetsInterface = f.getPhotosetsInterface();
                res = photosetsInterface.getList(mUserId);
            } catch(Exception e) {
            }
            return res;
        }

        @Override
        protected void onPostExecute(Photosets res) {
            // A null result covers every failure, since doInBackground swallows all exceptions.
            if (res != null) {
                if (mListener != null) {
                    mListener.photosetListSuccess(res);
                }
            } else {
                if (mListener != null) {
                    mListener.photosetListFail();
                }
            }
        }
    }
    
    private class PhotoUploadTask extends AsyncTask<String, Void, String> {

        /**
         * Saved in doInBackground so onPostExecute can decide whether to chain the photoset step.
         */
        private String photosetId = null;
        
        @Override
        protected String doInBackground(String... params) {
            // Becomes the photo id returned by the uploader, or stays null if reading the file or
            // uploading throws.
            String res = null;
            try {
                photosetId = params[4];
                
                Uploader uploader = new Uploader(mConsumerKey, mConsumerSecret);
                RequestContext requestContext = 
                    RequestContext.getRequestContext();
                com.aetrion.flickr.auth.Auth auth = new com.aetrion.flickr.auth.Auth();
                auth.setPermission(Permission.WRITE);
                auth.setToken(mAccessToken);
                requestContext.setAuth(auth);
                
                UploadMetaData uploadmeta = new UploadMetaData();
                // A blank or whitespace-only title such as "  " is replaced with "MagicHour"; any
                // other title is kept untrimmed.
                uploadmeta.setTitle(params[1].trim().equals("") ? "MagicHour" : params[1]);
                uploadmeta.setDescription(params[2]);
                // Tags are split on single spaces, so "sunset beach" yields MagicHour, sunset and
                // beach. Input made only of spaces splits into no pieces and then no tags are set
                // at all, not even MagicHour.
                String[] tags = params[3].split(" ");
                ArrayList<String> taglist = new ArrayList<String>();
                taglist.add("MagicHour");
                if (tags.length != 0) {
                    for (String tag : tags) {
                        taglist.add(tag);
                    }
                    uploadmeta.setTags(taglist);
                }
                // Each flag is true only for the exact string "1"; any other value gives false.
                uploadmeta.setPublicFlag(params[5].equals("1") ? true : false);
                uploadmeta.setFriendFlag(params[6].equals("1") ? true : false);
                uploadmeta.setFamilyFlag(params[7].equals("1") ? true : false);
                uploadmeta.setHidden(params[8].equals("1") ? true : false);
                // Requests a synchronous upload, so upload() returns the id that is logged and
                // later passed to the photoset task.
                uploadmeta.setAsync(false);

                FileInputStream fin = new FileInputStream(new File(params[0]));
                try {
                    res = uploader.upload(fin, uploadmeta);
                } finally {
                    fin.close();
                }
                SmartLog.i(TAG, "Image Id : " + res);
            } catch(Exception e) {
            }
            return res;
        }

        @Override
        protected void onPostExecute(String res) {
            // Chains the photoset step only when the upload produced an id and a real set was
            // chosen; that task then reports success or failure itself, so this branch must not
            // notify the listener.
            if (res != null && photosetId != null && !photosetId.equals("-1")) {
                new AddPhotoToPhotosetTask().execute(res, photosetId);
            } else {
                if (res != null) {
                    if (mListener != null) {
                        mListener.uploadSuccess();
                    }
                } else {
                    if (mListener != null) {
                        mListener.uploadFail();
                    }
                }
            }
            
        }
    }
    
    /**
     * Expects the photo id at index 0 and the photoset id at index 1; addPhoto takes them in the
     * reverse order.
     */
    private class AddPhotoToPhotosetTask extends AsyncTask<String, Void, Boolean> {

        @Override
        protected Boolean doInBackground(String... params) {
            Boolean res = false;
            try {
                Flickr f = new Flickr(mConsumerKey, mConsumerSecret, FlickrUploader.createTransport());
                RequestContext requestContext = 
                    RequestContext.getRequestContext();
                com.aetrion.flickr.auth.Auth auth = new com.aetrion.flickr.auth.Auth();
                auth.setPermission(Permission.WRITE);
                auth.setToken(mAccessToken);
                requestContext.setAuth(auth);
                
                PhotosetsInterface photosetsInterface = f.getPhotosetsInterface();
                photosetsInterface.addPhoto(params[1], params[0]);
                res = true;
            } catch (Exception e) {
                // Any exception reports uploadFail, even though the photo itself has already been
                // uploaded.
                res = false;
            }
            return res;
        }

        @Override
        protected void onPostExecute(Boolean res) {
            if (res) {
                if (mListener != null) {
                    mListener.uploadSuccess();
                }
            } else {
                if (mListener != null) {
                    mListener.uploadFail();
                }
            }    
        }
    }
    
}
