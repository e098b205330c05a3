package com.obrara.imageframework.gpuimage;

import android.graphics.Bitmap;
import android.opengl.GLES20;

import java.nio.ByteBuffer;
import java.util.ArrayList;

/**
 * A source, filter or group that renders into a texture and hands it on to its targets. All GL
 * work runs on the thread whose context ArtFilterManager.initGL made current.
 */
public abstract class ImageOutput {
	private final ArrayList<ImageInput> mTargets = new ArrayList<ImageInput>();
	/**
	 * This list runs parallel to mTargets: entry i is the input slot that target i receives on.
	 */
	private final ArrayList<Integer> mTargetIndices = new ArrayList<Integer>();

	protected int mFrameBuffer;
	protected int mOutputTexture;
	protected int mOutputWidth;
	protected int mOutputHeight;

	public void addTarget(ImageInput target) {
		addTarget(target, 0);
	}

	public void addTarget(ImageInput target, int textureIndex) {
		mTargets.add(target);
		mTargetIndices.add(textureIndex);
	}

	/**
	 * Describes the filter (name and settings); null for the parts that are not offered as art
	 * filters.
	 */
	public ArtFilterInfo getFilterInfo() {
		return null;
	}

	protected void informTargets() {
		for (int i = 0; i < mTargets.size(); i++) {
			// Targets are informed in the order they were added.
			mTargets.get(i).newFrameReady(mOutputTexture, mOutputWidth, mOutputHeight, mTargetIndices.get(i));
		}
	}

	/**
	 * Reads the last rendered frame back into a new ARGB_8888 bitmap of the output size.
	 */
	public Bitmap readBitmap() {
		// RGBA takes 4 bytes per pixel, so a 640 x 480 output needs 1,228,800 bytes.
		ByteBuffer pixels = ByteBuffer.allocateDirect(mOutputWidth * mOutputHeight * 4);
		// While mFrameBuffer is still 0, as on ImagePicture, this reads the pbuffer surface
		// instead.
		GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, mFrameBuffer);
		GLES20.glReadPixels(0, 0, mOutputWidth, mOutputHeight, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, pixels);
		Bitmap bitmap = Bitmap.createBitmap(mOutputWidth, mOutputHeight, Bitmap.Config.ARGB_8888);
		// RGBA bytes copy straight into ARGB_8888, whose memory layout is R, G, B, A per pixel.
		bitmap.copyPixelsFromBuffer(pixels);
		return bitmap;
	}

	protected static int createTexture() {
		int[] texture = new int[1];
		GLES20.glGenTextures(1, texture, 0);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture[0]);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
		// Pictures are seldom a power of two in size, which OpenGL ES 2.0 allows only with edge
		// clamping.
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
		return texture[0];
	}

	/**
	 * Returns {frame buffer, its colour texture} for a width x height RGBA target.
	 */
	protected static int[] createFrameBuffer(int width, int height) {
		int texture = createTexture();
		// Null data only allocates the storage; a later draw fills it.
		GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, width, height, 0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);
		int[] frameBuffer = new int[1];
		GLES20.glGenFramebuffers(1, frameBuffer, 0);
		GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, frameBuffer[0]);
		GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_TEXTURE_2D, texture, 0);
		// Both the texture and the new frame buffer are still bound on return.
		return new int[] { frameBuffer[0], texture };
	}
}
