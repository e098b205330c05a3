package com.obrara.imageframework.gpuimage.source;

import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.GLUtils;

import com.obrara.imageframework.gpuimage.ImageOutput;

/**
 * A still picture as a source: uploaded once as a texture and pushed through its targets on
 * processImage().
 */
public class ImagePicture extends ImageOutput {
	public void initWithImage(Context context, Bitmap bitmap) {
		mOutputTexture = createTexture();
		// The bitmap uploads into the texture that createTexture left bound.
		GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
		mOutputWidth = bitmap.getWidth();
		mOutputHeight = bitmap.getHeight();
	}

	public void processImage() {
		// There is no frame buffer of its own: targets get the uploaded texture directly.
		informTargets();
	}
}
