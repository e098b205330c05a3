/*
 * Runs image jobs described by ImageInfo on a shared pool of three threads. Each job fetches the
 * URL over HTTP, can write the bytes to a file, can decode and cache the bitmap, and then reports
 * success or error to its listener on the main looper. The pool, the cache and a generation
 * counter are static, so every caller shares them. cancelAllDownload swaps in a new pool and
 * raises the generation so that results of earlier jobs are dropped.
 */
package com.obrara.mhm.imagedownloader;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;

import com.obrara.mhm.log.SmartLog;
import com.obrara.mhm.network.util.NetUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads images on worker threads: saves the bytes as targetDir/targetName when asked, decodes
 * them to at most size pixels a side when asked, keeps thumbnails in a memory cache keyed by URL,
 * and tells the job's listener on the main thread.
 */
public class ImageDownloadManager {
	private static final String TAG = "ImageDownloadManager";

	public static final String IMAGE_MANAGER_IMAGE_DOWNLOAD_COMPLETE = "IMAGE_MANAGER_IMAGE_DOWNLOAD_COMPLETE";
	public static final String IMAGE_MANAGER_IMAGE_DOWNLOAD_ERROR = "IMAGE_MANAGER_IMAGE_DOWNLOAD_ERROR";

	private static ImageDownloadManager sInstance;
	/**
	 * LruCache counts entries here, since sizeOf is not overridden, so up to 100 bitmaps stay
	 * whatever their byte size.
	 */
	private static final LruCache<String, Bitmap> sCache = new LruCache<String, Bitmap>(100);
	private static ExecutorService sExecutor = Executors.newFixedThreadPool(3);
	/** Raised by cancelAllDownload; a job started under an older generation reports nothing. */
	private static volatile int sGeneration = 0;

	public static class ImageInfo {
		public Object mId;
		public String imageURL;
		public String targetDir;
		public String targetName;
		public boolean caching = false;
		public boolean deleteAfterDecoding = false;
		public boolean decoding = false;
		/**
		 * Limit on the longer side when decoding; 0 or less decodes at full size.
		 */
		public int size = 0;
		public ImageDownloadManagerListener listener;
		public Bitmap bitmap;
	}

	public interface ImageDownloadManagerListener {
		void onImageDownloadComplete(String event, ImageInfo info);

		void progressDownload(int value);
	}

	public static synchronized ImageDownloadManager getInstance(Context appContext) {
		if (sInstance == null) {
			sInstance = new ImageDownloadManager();
		}
		return sInstance;
	}

	public static Bitmap getCacheImage(String imageUrl) {
		return imageUrl == null ? null : sCache.get(imageUrl);
	}

	/**
	 * Synchronized on the same class lock as the submit in ReqDownload, so no job is handed to a
	 * pool that has just been shut down. shutdownNow interrupts running workers and discards
	 * queued ones.
	 */
	public static synchronized void cancelAllDownload() {
		sGeneration++;
		sExecutor.shutdownNow();
		sExecutor = Executors.newFixedThreadPool(3);
	}

	public void ReqDownload(final ImageInfo info) {
		final int generation = sGeneration;
		synchronized (ImageDownloadManager.class) {
			sExecutor.execute(new Runnable() {
				public void run() {
					final boolean ok = download(info);
					new Handler(Looper.getMainLooper()).post(new Runnable() {
						public void run() {
							// Compared on the main thread when the result arrives, so a cancel
							// made after the job started still stops its callback.
							if (generation == sGeneration && info.listener != null) {
								info.listener.onImageDownloadComplete(ok ? IMAGE_MANAGER_IMAGE_DOWNLOAD_COMPLETE : IMAGE_MANAGER_IMAGE_DOWNLOAD_ERROR, info);
							}
						}
					});
				}
			});
		}
	}

	private boolean download(ImageInfo info) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(info.imageURL).openConnection();
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(30000);
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				SmartLog.e(TAG, "HttpStatus Error Code: " + conn.getResponseCode() + " " + info.imageURL);
				return false;
			}
			byte[] data = NetUtils.readStream(conn.getInputStream());
			File file = null;
			if (info.targetDir != null && info.targetName != null) {
				new File(info.targetDir).mkdirs();
				file = new File(info.targetDir, info.targetName);
				FileOutputStream fos = new FileOutputStream(file);
				try {
					fos.write(data);
				} finally {
					fos.close();
				}
			}
			if (info.decoding) {
				info.bitmap = decode(data, info.size);
				if (info.bitmap == null) {
					return false;
				}
				if (info.caching) {
					sCache.put(info.imageURL, info.bitmap);
				}
				// The file is removed only after a successful decode; when decoding fails the
				// method has already returned and the file stays.
				if (info.deleteAfterDecoding && file != null) {
					file.delete();
				}
			}
			return true;
		} catch (Exception e) {
			SmartLog.e(TAG, "download fail : " + info.imageURL + " " + e.toString());
			return false;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	private static Bitmap decode(byte[] data, int size) {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		if (size > 0) {
			opts.inJustDecodeBounds = true;
			BitmapFactory.decodeByteArray(data, 0, data.length, opts);
			int sample = 1;
			// Doubles the sample while half the longer side still reaches size. For 2000x1500 and
			// size 300, 2000/2 and 2000/4 qualify but 2000/8=250 does not, so sample is 4 and
			// decoding gives about 500x375.
			while (Math.max(opts.outWidth, opts.outHeight) / (sample * 2) >= size) {
				sample *= 2;
			}
			// Fresh options drop inJustDecodeBounds, which would otherwise make the second decode
			// return no bitmap.
			opts = new BitmapFactory.Options();
			opts.inSampleSize = sample;
		}
		Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, opts);
		// Power-of-two sampling only lands within twice the target, so the exact fit is scaled
		// here: 500x375 with size 300 scales by 0.6 to 300x225.
		if (bitmap != null && size > 0 && Math.max(bitmap.getWidth(), bitmap.getHeight()) > size) {
			float scale = (float) size / Math.max(bitmap.getWidth(), bitmap.getHeight());
			bitmap = Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)), Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
		}
		return bitmap;
	}
}
