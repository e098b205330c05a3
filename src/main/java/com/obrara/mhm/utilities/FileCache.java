/*
 * Stores fixed-size bitmap thumbnails as raw pixel files in one directory, with each file named by
 * the MD5 of its source string. The singleton must get init before other calls, because init sets
 * the root directory that getKey, size and every removal use. put converts the source to a path
 * with getKey, evicts the oldest files once the count passes the limit, then writes the pixels.
 * get reads them back into a new 90x90 ARGB_8888 bitmap. Reads and writes stage pixels through one
 * shared direct buffer, locked on that buffer.
 */
package com.obrara.mhm.utilities;

import android.graphics.Bitmap;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Comparator;

public class FileCache {

	/**
	 * Built lazily by getInstance; its fields stay unset until init runs.
	 */
	private static FileCache sInstance;

	public final String prefixCacheFileName = "FILE_CACHE_";

	private String mCacheLocation;
	private File mRoot;

	/**
	 * Highest number of cache files allowed before put starts evicting.
	 */
	private int mCacheSize = 400;

	/**
	 * Divisor for eviction: the cache file count divided by this gives how many of the oldest
	 * files to delete.
	 */
	private int mRemoveRatio = 30;

	/**
	 * True only if the root directory already existed or mkdirs created it; size() reports 0 while
	 * it is false.
	 */
	private boolean existCache = false;

	private final static int THUMB_WIDTH = 90;
	private final static int THUMB_HEIGHT = 90;
	// Direct Byte Buffer
	// 영역을 만들고 사용한 후에 해제해야함.
	// 메모리 누수를 야기할 수 있어 하나를 static으로 만들어 공유한다. synchronized block 에서만 사용할 것.
	private final static ByteBuffer directByteBuffer = ByteBuffer
			.allocateDirect(THUMB_WIDTH * THUMB_HEIGHT * 4);

	private FileCache() {

	}

	public static FileCache getInstance() {
		if (sInstance == null)
			sInstance = new FileCache();

		return sInstance;
	}

	public void init(String cacheLocation, int cacheSize,
			int cacheRemoveRatio) {
		mCacheLocation = cacheLocation;
		mCacheSize = cacheSize;
		mRemoveRatio = cacheRemoveRatio;

		mRoot = new File(mCacheLocation);

		if (!mRoot.exists()) {
			// 생성을 시도하도록 한다.
			existCache = mRoot.mkdirs();
		} else {
			existCache = true;
		}
	}

	public boolean exist() {
		return existCache;
	}

	public String getCacheLocation() {
		return mCacheLocation;
	}

	public int getCacheMaxSize() {
		return mCacheSize;
	}

	public int getCacheRemoveRatio() {
		return mRemoveRatio;
	}

	public int size() {
		if (exist()) {
			File[] caches = mRoot.listFiles(cacheFileFilter);

			if (caches != null) {
				return caches.length;
			} else {
				return 0;
			}
		} else {
			return 0;
		}
	}

	public void put(Bitmap bitmap, String source) {
		String key = getKey(source);

		// Strictly greater, so with a limit of 400 eviction starts at the put that finds 401
		// files.
		if (size() > mCacheSize) {
			removeCacheByRatio();
		}

		writeFile(key, bitmap);
	}

	private void writeFile(String path, Bitmap bitmap) {
		FileChannel channel = null;

		try {
			synchronized (directByteBuffer) {
				// clear() resets position to 0 and limit to capacity, so copyPixelsToBuffer fills
				// from the start.
				directByteBuffer.clear();

				bitmap.copyPixelsToBuffer(directByteBuffer);

				// Rewinds without flipping, so the limit stays at capacity and the write below
				// sends the whole 90*90*4 = 32400-byte buffer.
				directByteBuffer.position(0);

				channel = new FileOutputStream(new File(path)).getChannel();
				channel.write(directByteBuffer);
			}
		} catch (FileNotFoundException e) {
		} catch (IOException e) {
		} finally {
			if (channel != null) {
				try {
					channel.close();
				} catch (IOException e) {
				}
			}
		}
	}

	public Bitmap get(String source) {
		Bitmap image = null;

		String key = getKey(source);

		if (key != null) {
			File f = new File(key);
			if (f != null && f.exists()) {
				// The file holds the raw pixels writeFile stored, read back as a THUMB_WIDTH x
				// THUMB_HEIGHT ARGB_8888 bitmap.
				FileChannel channel = null;
				try {
					synchronized (directByteBuffer) {
						directByteBuffer.clear();
						// Reads at most the buffer capacity, matching the full-buffer length that
						// writeFile writes.
						channel = new FileInputStream(f).getChannel();
						channel.read(directByteBuffer);
						directByteBuffer.position(0);
						image = Bitmap.createBitmap(THUMB_WIDTH, THUMB_HEIGHT, Bitmap.Config.ARGB_8888);
						image.copyPixelsFromBuffer(directByteBuffer);
					}
				} catch (IOException e) {
				} finally {
					if (channel != null) {
						try {
							channel.close();
						} catch (IOException e) {
						}
					}
				}
			}
		}

		return image;
	}

	public void removeCacheByRatio(int ratio) {
		// Caps the divisor at 30, so callers can only delete a larger share than 1/30, never a
		// smaller one.
		if (ratio >= 30) {
			ratio = 30;
		}

		// size() and ratio are ints, so the division truncates before Math.round runs: 29 files
		// with ratio 30 give 0 and 200 files with ratio 10 give 20.
		int removeCount = Math.round(size() / ratio);
		File[] caches = mRoot.listFiles(cacheFileFilter);

		if (caches != null && caches.length > 1) {
			// The comparator orders by lastModified ascending, so the lowest indexes hold the
			// oldest files.
			Arrays.sort(caches, comparator);
		}

		for (int i = 0; i < removeCount; i++) {
			caches[i].delete();
		}
	}

	public void removeCacheByRatio() {
		// For example, 450 cache files with mRemoveRatio 30 give 15 deletions, taken from the
		// front of the sorted array.
		int removeCount = Math.round(size() / mRemoveRatio);
		File[] caches = mRoot.listFiles(cacheFileFilter);

		if (caches != null && caches.length > 1) {
			Arrays.sort(caches, comparator);
		}

		// Files are sorted oldest first, and they are deleted at once, so size() drops.
		for (int i = 0; i < removeCount; i++) {

			caches[i].delete();
		}
	}

	public void removeCacheByKey(String source) {
		// getKey already returns the full path inside the cache directory
		String key = getKey(source);
		if (key == null) {
			return;
		}

		File f = new File(key);

		if (f != null && f.exists()) {
			f.delete();
		}
	}

	public void clear() {
		// Only files carrying the cache prefix are deleted; anything else in the directory stays.
		File[] caches = mRoot.listFiles(cacheFileFilter);
		if (caches == null) {
			return;
		}

		for (File file : caches) {
			file.delete();
		}
	}

	/**
	 * Decides which files count as cache entries for size, eviction and clear.
	 */
	private final FileFilter cacheFileFilter = new FileFilter() {
		@Override
		public boolean accept(File pathname) {
			if (pathname.getName().startsWith(prefixCacheFileName)) {
				return true;
			} else {
				return false;
			}
		}
	};

	private final Comparator<File> comparator = new Comparator<File>() {

		@Override
		public int compare(File f1, File f2) {
			// Gives -1, 0 or 1 so that files sort from oldest to newest modification time.
			return (f1.lastModified() > f2.lastModified()) ? 1 : (f1
					.lastModified() == f2.lastModified()) ? 0 : -1;
		}
	};

	public String getKey(String source) {
		String hashKey = getMD5HashString(source);

		StringBuilder sb = null;
		if (hashKey != null) {
			sb = new StringBuilder();
			// Depends on init having set mRoot; the result looks like root + separator +
			// "FILE_CACHE_" + 32 hex characters.
			sb.append(mRoot).append(File.separator);
			sb.append(prefixCacheFileName).append(hashKey);
		}

		// Null only when hashing failed, and get and removeCacheByKey then do nothing.
		return sb != null ? sb.toString() : null;
	}

	private String getMD5HashString(String source) {
		byte[] messageDigest = null;

		try {
			MessageDigest digest = MessageDigest.getInstance("MD5");
			digest.update(source.getBytes("UTF-8"));
			messageDigest = digest.digest();
		} catch (Exception ex) {

		}

		if (messageDigest != null) {
			StringBuilder hexString = new StringBuilder();

			for (int i = 0; i < messageDigest.length; i++) {
				// Masks the byte to 0..255 so negative bytes don't become ffffff-prefixed hex; a
				// single digit such as "a" is padded to "0a".
				String h = Integer.toHexString(0xFF & messageDigest[i]);
				if (h.length() == 1) {
					h = "0" + h;
				}
				hexString.append(h);
			}

			return hexString.toString();
		}

		return null;
	}

}
