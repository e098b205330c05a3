package com.obrara.imageframework.gpuimage.filter.imageprocessing;

import android.content.Context;
import android.opengl.GLES20;

import com.obrara.imageframework.gpuimage.filter.ImageTwoPassTextureSamplingFilter;

/**
 * Blurs like ImageGaussianBlurFilter but leaves out the samples whose colour differs from the
 * centre's by more than the threshold (RGB distance, 0 to 1.7), so edges stay sharp.
 */
public class ImageSmartBlurFilter extends ImageTwoPassTextureSamplingFilter {
	/**
	 * Until set this is 0, which leaves out every sample whose colour differs at all from the
	 * centre's.
	 */
	private float mThreshold;

	@Override
	public void init(Context context) {
		initWithFirstStageVertexShaderFromResource(context, "gaussian_vertex", "smart_blur_fragment", "gaussian_vertex", "smart_blur_fragment");
	}

	public void setBlurSize(float blurSize) {
		// Same spacing as ImageGaussianBlurFilter: a blur size of 8 puts samples 2 pixels apart.
		mTexelSpacing = blurSize / 4f;
	}

	public void setThreshold(float threshold) {
		mThreshold = threshold;
	}

	@Override
	protected void setUniforms(int program) {
		// This keeps the parent's per-axis texel offsets.
		super.setUniforms(program);
		GLES20.glUniform1f(GLES20.glGetUniformLocation(program, "threshold"), mThreshold);
	}
}
