/*
 * Reads, writes and deletes cached bitmaps as files under the cache subfolder "filtered".
 */
package com.obrara.mhm.utilities;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.IOException;

/**
 * Filtered previews and thumbnails kept as files in the app's cache folder "filtered", by name.
 */
public class CacheUtils {

	private static File getCacheDir(Context context) {
		return new File(context.getCacheDir(), "filtered");
	}

	public static Bitmap readCacheFile(Context context, String name) {
		File file = new File(getCacheDir(context), name);
		// Returns null for a missing file, or whatever decodeFile returns for a file it cannot
		// decode.
		return file.exists() ? BitmapFactory.decodeFile(file.getAbsolutePath()) : null;
	}

	public static void saveCacheFile(Context context, Bitmap bitmap, String name, Bitmap.CompressFormat format)
			throws IOException {
		File dir = getCacheDir(context);
		// Creates the folder before the first save, since FileUtils.saveBitmap opens the file
		// without making parent folders.
		dir.mkdirs();
		FileUtils.saveBitmap(bitmap, new File(dir, name).getAbsolutePath(), format);
	}

	public static void deleteCacheFileAll(Context context) {
		// A null context makes this do nothing.
		if (context != null) {
			FileUtils.deleteDirectoryFiles(getCacheDir(context), false);
		}
	}
}
