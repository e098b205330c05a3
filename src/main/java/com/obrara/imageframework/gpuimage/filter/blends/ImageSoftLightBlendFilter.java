package com.obrara.imageframework.gpuimage.filter.blends;

import android.content.Context;

import com.obrara.imageframework.gpuimage.filter.ImageFilter;

/**
 * Soft-light blend of two images: input 0 is the base, input 1 the overlay, applied as far as the
 * overlay's alpha goes.
 */
public class ImageSoftLightBlendFilter extends ImageFilter {
	@Override
	public void init(Context context) {
		// This is set before the program is built; the filter renders only once both inputs have a
		// frame.
		mInputCount = 2;
		initWithVertexAndFragmentShaderFromResource(context, "two_input_texture_vertex", "soft_light_blend_fragment");
	}
}
