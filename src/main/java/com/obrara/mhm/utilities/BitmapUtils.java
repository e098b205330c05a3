package com.obrara.mhm.utilities;

import android.graphics.Bitmap;
import android.media.ExifInterface;

import java.io.IOException;

/**
 * Sizes that keep a bitmap's aspect with its longer side at a bound, a resize that returns a new
 * bitmap, and the EXIF rotation of a picture file.
 */
public class BitmapUtils {

	public static int getRatioBitmapWidth(Bitmap bitmap, int bound) {
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		// The longer side gets the bound. For example, 400×800 with bound 200 gives width 100. The
		// 1-pixel minimum keeps very thin pictures drawable.
		return width >= height ? bound : Math.max(1, Math.round((float) width * bound / height));
	}

	public static int getRatioBitmapHeight(Bitmap bitmap, int bound) {
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		// For example, 800×400 with bound 200 gives height 100. A square gives the bound for both
		// sides.
		return height >= width ? bound : Math.max(1, Math.round((float) height * bound / width));
	}

	public static Bitmap resizeBitmap(Bitmap bitmap, int width, int height) {
		return BitmapUtil.resizeBitmap(bitmap, width, height);
	}

	/**
	 * Degrees (0, 90, 180 or 270) that the picture must be turned clockwise to show upright.
	 */
	public static int getImageRotation(String path) throws IOException {
		// A missing tag reads as normal. Mirrored orientations also give 0.
		switch (new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
		case ExifInterface.ORIENTATION_ROTATE_90:
			return 90;
		case ExifInterface.ORIENTATION_ROTATE_180:
			return 180;
		case ExifInterface.ORIENTATION_ROTATE_270:
			return 270;
		default:
			return 0;
		}
	}
}
