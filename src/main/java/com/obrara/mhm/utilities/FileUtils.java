package com.obrara.mhm.utilities;

import android.graphics.Bitmap;

import com.obrara.mhm.file.FileManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * File helpers; copy, clean-up and decoding are FileManager's.
 */
public class FileUtils {

	public static void copyFile(String src, String dst) throws IOException {
		FileManager.getInstance().copyFile(new File(src), dst);
	}

	public static boolean isExist(String path) {
		// A null path counts as missing.
		return path != null && new File(path).exists();
	}

	public static void saveBitmap(Bitmap bitmap, String file, Bitmap.CompressFormat format) throws IOException {
		// Opening creates or empties the file, so a failed compress leaves that file behind.
		OutputStream out = new FileOutputStream(file);
		try {
			// Quality 90 applies to JPEG and is ignored for PNG.
			if (!bitmap.compress(format, 90, out)) {
				throw new IOException("compress failed: " + file);
			}
		} finally {
			// The stream is closed whether the compress succeeds or fails.
			out.close();
		}
	}

	public static void deleteDirectoryFiles(File dir, boolean deleteDir) {
		FileManager.deleteDirectoryFiles(dir, deleteDir);
	}

	/**
	 * Decodes the picture with its longer side at most size (and at most maxSize when maxSize is
	 * above 0), without applying its EXIF rotation. The pixels are ARGB_8888 whatever config says.
	 */
	public static Bitmap decodingImage(String path, int size, int maxSize, Bitmap.Config config) {
		// For example, size 1024 with maxSize 800 gives 800, while maxSize 0 or 2000 gives 1024.
		int bound = maxSize > 0 && maxSize < size ? maxSize : size;
		return FileManager.getInstance().decodingImageIgnoreRotation(path, bound, bound);
	}
}
