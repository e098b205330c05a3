package com.obrara.imageframework.gpuimage.filter.imageprocessing;

import android.content.Context;

import com.obrara.imageframework.gpuimage.filter.ImageTwoPassTextureSamplingFilter;

/**
 * The darkest luminance within the radius, the counterpart of ImageDilationFilter, with the same
 * radius rules and vertex shaders.
 */
public class ImageErosionFilter extends ImageTwoPassTextureSamplingFilter {
	private static final String[] RADIUS_NAMES = { "one", "one", "two", "three", "four", "five" };

	public void initWithRadius(Context context, int erosionRadius) {
		// Radius 0 works as one; values outside 0 to 5 fall back to four.
		String radius = erosionRadius >= 0 && erosionRadius <= 5 ? RADIUS_NAMES[erosionRadius] : "four";
		// Erosion reuses the dilation vertex shaders; only the fragment shader differs.
		String vertexShader = "dilation_radius_" + radius + "_vertex";
		String fragmentShader = "erosion_radius_" + radius + "_fragment";
		// Both passes use the same shaders; the uniforms alone set the axis.
		initWithFirstStageVertexShaderFromResource(context, vertexShader, fragmentShader, vertexShader, fragmentShader);
	}

	@Override
	public void init(Context context) {
		initWithRadius(context, 1);
	}
}
