package com.obrara.imageframework.gpuimage.filter.imageprocessing;

import android.content.Context;

import com.obrara.imageframework.gpuimage.ArtFilterInfo;
import com.obrara.imageframework.gpuimage.ProgressInfo;
import com.obrara.imageframework.gpuimage.filter.ImageTwoPassTextureSamplingFilter;

import java.util.ArrayList;

/**
 * Separable Gaussian blur: 9 weighted samples along each axis, spread over blurSize pixels on
 * either side.
 */
public class ImageGaussianBlurFilter extends ImageTwoPassTextureSamplingFilter {
	@Override
	public void init(Context context) {
		// Both passes use the same shaders; only the texel offsets change the axis.
		initWithFirstStageVertexShaderFromResource(context, "gaussian_vertex", "gaussian_fragment", "gaussian_vertex", "gaussian_fragment");
	}

	public void setBlurSize(float blurSize) {
		// The outermost of the 4 samples on each side lies blurSize pixels away.
		mTexelSpacing = blurSize / 4f;
	}

	@Override
	public ArtFilterInfo getFilterInfo() {
		ArrayList<ProgressInfo> progressInfo = new ArrayList<ProgressInfo>();
		// The slider runs from 0 to 16 pixels with a default of 8 and 10 steps per pixel; at 8 the
		// samples lie 2 pixels apart.
		progressInfo.add(new ProgressInfo(16.0f, 0.0f, 8.0f, 10.0f, "Blur size"));

		return new ArtFilterInfo("Gaussian blur", progressInfo);
	}
}
