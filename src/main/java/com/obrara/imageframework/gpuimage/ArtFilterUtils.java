package com.obrara.imageframework.gpuimage;

import android.content.Context;
import android.graphics.Bitmap;

import com.obrara.imageframework.gpuimage.source.ImagePicture;

public class ArtFilterUtils {
	/**
	 * Renders the bitmap through the art filter of that name, in the GL context that
	 * ArtFilterManager.initGL made current, and returns the result as a new ARGB_8888 bitmap of the
	 * same size. params are the filter's settings in the order of its ProgressInfo list.
	 */
	public static Bitmap processArtFilter(Context context, Bitmap bitmap, String filterName, float[] params) {
		ImageOutput filter = ArtFilterManager.getInstance().createFilter(context, filterName, params, bitmap);
		ImagePicture picture = new ImagePicture();
		picture.initWithImage(context, bitmap);
		// The cast throws ClassCastException if the built filter is not also an ImageInput.
		picture.addTarget((ImageInput) filter);
		// The whole chain renders synchronously, so readBitmap below sees the finished frame.
		picture.processImage();
		return filter.readBitmap();
	}
}
