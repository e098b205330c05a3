package com.obrara.mhm.utilities;

import android.graphics.Bitmap;
import android.graphics.Matrix;

/**
 * Resize and rotate. Both always return a new bitmap, because callers recycle the source.
 */
public class BitmapUtil {

	public static Bitmap resizeBitmap(Bitmap src, int width, int height) {
		return newBitmap(src, Bitmap.createScaledBitmap(src, width, height, true));
	}

	public static Bitmap rotateBitmap(Bitmap src, int degrees) {
		Matrix matrix = new Matrix();
		matrix.setRotate(degrees);
		return newBitmap(src, Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(), matrix, true));
	}

	private static Bitmap newBitmap(Bitmap src, Bitmap result) {
		// Both create calls can return src itself, for example at the same size or at 0 degrees.
		// The copy keeps the result alive when src is recycled.
		return result != src ? result : src.copy(src.getConfig(), true);
	}
}
