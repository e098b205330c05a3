package com.obrara.mhm.utilities;

import android.graphics.Bitmap;
import android.util.LruCache;

/**
 * In-memory cache of thumbnails by key, bounded by bytes. It never recycles a bitmap: evicted or
 * cleared bitmaps may still be on screen.
 */
public class FilteredThumbnailCache {
	private static FilteredThumbnailCache sInstance;

	private final LruCache<String, Bitmap> mCache = new LruCache<String, Bitmap>(
			(int) Math.min(Runtime.getRuntime().maxMemory() / 8, Integer.MAX_VALUE)) {
		@Override
		protected int sizeOf(String key, Bitmap value) {
			// Sizes are in bytes to match the limit. A single bitmap bigger than the whole limit
			// is evicted as soon as it is put.
			return value.getByteCount();
		}
	};

	/**
	 * Creation is synchronized so that threads asking at once share a single instance.
	 */
	public static synchronized FilteredThumbnailCache getInstance() {
		if (sInstance == null) {
			sInstance = new FilteredThumbnailCache();
		}
		return sInstance;
	}

	public Bitmap get(String key) {
		return mCache.get(key);
	}

	public void put(String key, Bitmap bitmap) {
		mCache.put(key, bitmap);
	}

	public void clear() {
		mCache.evictAll();
	}
}
