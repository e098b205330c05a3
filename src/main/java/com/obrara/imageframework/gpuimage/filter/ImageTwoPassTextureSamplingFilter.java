package com.obrara.imageframework.gpuimage.filter;

import android.content.Context;
import android.opengl.GLES20;

/**
 * Two passes, one per axis: the first samples along x into an intermediate frame buffer, the second
 * along y into the output. Each vertex shader gets the step between samples as the uniforms
 * texelWidthOffset and texelHeightOffset, mTexelSpacing texels long.
 */
public abstract class ImageTwoPassTextureSamplingFilter extends ImageFilter {
	protected float mTexelSpacing = 1.0f;
	private int mSecondProgram;
	private int[] mFirstFrameBuffer;
	private boolean mSecondPass;

	protected void initWithFirstStageVertexShaderFromResource(Context context, String firstVertexShader, String firstFragmentShader,
			String secondVertexShader, String secondFragmentShader) {
		initWithVertexAndFragmentShaderFromResource(context, firstVertexShader, firstFragmentShader);
		mSecondProgram = createProgram(context, secondVertexShader, secondFragmentShader);
	}

	@Override
	protected void render() {
		if (mFirstFrameBuffer == null) {
			// The intermediate buffer is made once, at the output size, on the first render.
			mFirstFrameBuffer = createFrameBuffer(mOutputWidth, mOutputHeight);
		}
		mSecondPass = false;
		draw(mProgram, mFirstFrameBuffer[0], mInputTextures);
		// mSecondPass must change before draw, because draw calls setUniforms, which reads it.
		mSecondPass = true;
		draw(mSecondProgram, mFrameBuffer, new int[] { mFirstFrameBuffer[1] });
	}

	@Override
	protected void setUniforms(int program) {
		// Offsets are in texture coordinates: spacing 2 on a 640-wide output gives 2 / 640 =
		// 0.003125 per step.
		GLES20.glUniform1f(GLES20.glGetUniformLocation(program, "texelWidthOffset"), mSecondPass ? 0f : mTexelSpacing / mOutputWidth);
		GLES20.glUniform1f(GLES20.glGetUniformLocation(program, "texelHeightOffset"), mSecondPass ? mTexelSpacing / mOutputHeight : 0f);
	}
}
