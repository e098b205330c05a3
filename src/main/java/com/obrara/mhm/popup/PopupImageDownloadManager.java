/*
 * Keeps the decoded pictures of one notice in a single process-wide instance. A request for a new
 * notice starts a worker thread that downloads every image URL in turn, and the request returns
 * null at once. Once that thread finishes, later requests for the same object get the cached
 * picture for the chosen language. Only the most recently started thread may publish its results,
 * and release() drops the cache and orphans any running download.
 */
package com.obrara.mhm.popup;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.obrara.mhm.log.SmartLog;

import java.io.InputStream;
import java.net.URL;

/**
 * Downloads the pictures of a notice, one per language, on a worker thread, and keeps them until
 * release().
 */
public class PopupImageDownloadManager {
	private static final String TAG = PopupImageDownloadManager.class.getSimpleName();

	public interface PopupImageDownloadListener {
		void onDownloadComplete(Bitmap[] bitmapArray);
	}

	private static PopupImageDownloadManager sInstance;

	private PopupObject mPopupObject;
	private Bitmap[] mBitmaps;
	private Thread mThread;

	public static synchronized PopupImageDownloadManager getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new PopupImageDownloadManager();
		}
		return sInstance;
	}

	/**
	 * A miss restarts the download of all images: another object by identity, no finished
	 * download, or a null or recycled picture. For example, a failed image at index 1 makes every
	 * request for index 1 start over. languageIndex must be below imageURLs.length.
	 */
	public synchronized Bitmap getPopupImage(final PopupObject popupObject, int languageIndex, final PopupImageDownloadListener listener) {
		if (popupObject == null) {
			return null;
		}
		if (popupObject == mPopupObject && mBitmaps != null) {
			Bitmap bitmap = mBitmaps[languageIndex];
			if (bitmap != null && !bitmap.isRecycled()) {
				return bitmap;
			}
		}

		mPopupObject = popupObject;
		mBitmaps = null;
		mThread = new Thread() {
			@Override
			public void run() {
				Bitmap[] bitmaps = new Bitmap[popupObject.imageURLs.length];
				for (int i = 0; i < bitmaps.length; i++) {
					bitmaps[i] = download(popupObject.imageURLs[i]);
				}
				synchronized (PopupImageDownloadManager.this) {
					if (mThread != this) {
						return;
					}
					mBitmaps = bitmaps;
					mThread = null;
				}
				listener.onDownloadComplete(bitmaps);
			}
		};
		mThread.start();
		return null;
	}

	private static Bitmap download(String imageURL) {
		try {
			InputStream in = new URL(imageURL).openStream();
			try {
				return BitmapFactory.decodeStream(in);
			}
			finally {
				in.close();
			}
		}
		catch (Exception e) {
			SmartLog.e(TAG, "download failed : " + imageURL + " " + e);
			return null;
		}
	}

	public synchronized void release() {
		mThread = null;
		mPopupObject = null;
		mBitmaps = null;
	}
}
