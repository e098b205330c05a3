/*
 * Passes mOpacity to the opacity_fragment shader on every draw, so a value set at any point before
 * rendering takes effect.
 */
package com.obrara.imageframework.gpuimage.filter.colorprocessing;

import android.content.Context;
import android.opengl.GLES20;

import com.obrara.imageframework.gpuimage.filter.ImageFilter;

/**
 * Multiplies the alpha by the opacity (0 to 1).
 */
public class ImageOpacityFilter extends ImageFilter {
	/**
	 * The default of 1 leaves alpha unchanged.
	 */
	private float mOpacity = 1.0f;

	@Override
	public void init(Context context) {
		initWithFragmentShaderFromResource(context, "opacity_fragment");
	}

	public void setOpacity(float opacity) {
		mOpacity = opacity;
	}

	@Override
	protected void setUniforms(int program) {
		GLES20.glUniform1f(GLES20.glGetUniformLocation(program, "opacity"), mOpacity);
	}
}
