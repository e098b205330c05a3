/*
 * Each filter creates its output frame buffer when the first frame arrives on input 0, and records
 * arriving inputs in a bitmask. Once all mInputCount inputs are present, it draws with its program
 * and then calls informTargets. The next filter in the chain therefore renders within the same
 * call stack. Subclasses add their uniforms through setUniforms. createProgram compiles both
 * shaders from raw resources and throws IllegalStateException with the GL log when a compile or
 * link fails.
 */
package com.obrara.imageframework.gpuimage.filter;

import android.content.Context;
import android.content.res.Resources;
import android.opengl.GLES20;

import com.obrara.imageframework.gpuimage.ImageInput;
import com.obrara.imageframework.gpuimage.ImageOutput;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.Scanner;

/**
 * One shader pass: draws its input textures over the whole frame into its own frame buffer with a
 * program built from raw shader resources named like "opacity_fragment", then hands the result on.
 * Shaders read the attributes position and inputTextureCoordinate(2) and the samplers
 * inputImageTexture(2).
 */
public abstract class ImageFilter extends ImageOutput implements ImageInput {
	/**
	 * These are the four corners of clip space, in triangle-strip order, so the four vertices
	 * drawn in draw cover the whole viewport.
	 */
	private static final FloatBuffer VERTICES = floatBuffer(new float[] { -1f, -1f, 1f, -1f, -1f, 1f, 1f, 1f });
	// Texture row 0 lands on frame buffer row 0, which glReadPixels returns first, so pictures
	// keep their orientation through every pass.
	private static final FloatBuffer TEXTURE_COORDINATES = floatBuffer(new float[] { 0f, 0f, 1f, 0f, 0f, 1f, 1f, 1f });

	protected int mProgram;
	/** 1, or 2 for a blend: the filter renders once every input has a frame. */
	protected int mInputCount = 1;
	/**
	 * Slot i holds the texture for input i, so a textureIndex above 1 throws
	 * ArrayIndexOutOfBoundsException.
	 */
	protected final int[] mInputTextures = new int[2];
	/**
	 * Bit i is set once input i has delivered a frame. Bits are only set and never cleared, so
	 * after the first full set each later frame renders immediately.
	 */
	private int mReceivedInputs;

	public abstract void init(Context context);

	protected void initWithFragmentShaderFromResource(Context context, String fragmentShader) {
		initWithVertexAndFragmentShaderFromResource(context, "vertex", fragmentShader);
	}

	protected void initWithVertexAndFragmentShaderFromResource(Context context, String vertexShader, String fragmentShader) {
		mProgram = createProgram(context, vertexShader, fragmentShader);
	}

	@Override
	public void newFrameReady(int texture, int width, int height, int textureIndex) {
		mInputTextures[textureIndex] = texture;
		mReceivedInputs |= 1 << textureIndex;
		// Only input 0 sets the size, and only once. A first frame of 640x480 gives a 640x480
		// buffer, and later frames of other sizes still render into it.
		if (textureIndex == 0 && mFrameBuffer == 0) {
			mOutputWidth = width;
			mOutputHeight = height;
			int[] frameBuffer = createFrameBuffer(width, height);
			mFrameBuffer = frameBuffer[0];
			mOutputTexture = frameBuffer[1];
		}
		// With two inputs the target mask is (1 << 2) - 1 = 3, so bits 0 and 1 must both be set.
		// With one input the mask is 1.
		if (mReceivedInputs == (1 << mInputCount) - 1) {
			render();
			informTargets();
		}
	}

	protected void render() {
		draw(mProgram, mFrameBuffer, mInputTextures);
	}

	/**
	 * Sets the filter's own uniforms on the program about to draw.
	 */
	protected void setUniforms(int program) {
	}

	protected void draw(int program, int frameBuffer, int[] textures) {
		GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, frameBuffer);
		GLES20.glViewport(0, 0, mOutputWidth, mOutputHeight);
		GLES20.glUseProgram(program);
		for (int i = 0; i < mInputCount; i++) {
			GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + i);
			GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textures[i]);
			// Texture i is bound to unit i, and its sampler uniform is set to i, so each shader
			// sampler reads the matching input.
			GLES20.glUniform1i(GLES20.glGetUniformLocation(program, i == 0 ? "inputImageTexture" : "inputImageTexture2"), i);
		}
		// setUniforms is called after glUseProgram because glUniform calls apply to the program
		// currently in use.
		setUniforms(program);
		setAttribute(program, "position", VERTICES);
		setAttribute(program, "inputTextureCoordinate", TEXTURE_COORDINATES);
		// setAttribute skips attributes the shader lacks, because their location is -1. A
		// single-input shader without inputTextureCoordinate2 therefore still draws.
		setAttribute(program, "inputTextureCoordinate2", TEXTURE_COORDINATES);
		GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
	}

	private static void setAttribute(int program, String name, FloatBuffer values) {
		int location = GLES20.glGetAttribLocation(program, name);
		if (location >= 0) {
			GLES20.glEnableVertexAttribArray(location);
			GLES20.glVertexAttribPointer(location, 2, GLES20.GL_FLOAT, false, 0, values);
		}
	}

	protected static int createProgram(Context context, String vertexShader, String fragmentShader) {
		int program = GLES20.glCreateProgram();
		GLES20.glAttachShader(program, compileShader(context, GLES20.GL_VERTEX_SHADER, vertexShader));
		GLES20.glAttachShader(program, compileShader(context, GLES20.GL_FRAGMENT_SHADER, fragmentShader));
		GLES20.glLinkProgram(program);
		int[] status = new int[1];
		GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, status, 0);
		if (status[0] == 0) {
			throw new IllegalStateException(vertexShader + "/" + fragmentShader + ": " + GLES20.glGetProgramInfoLog(program));
		}
		return program;
	}

	private static int compileShader(Context context, int type, String name) {
		int shader = GLES20.glCreateShader(type);
		GLES20.glShaderSource(shader, readShader(context, name));
		GLES20.glCompileShader(shader);
		int[] status = new int[1];
		GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, status, 0);
		if (status[0] == 0) {
			throw new IllegalStateException(name + ": " + GLES20.glGetShaderInfoLog(shader));
		}
		return shader;
	}

	private static String readShader(Context context, String name) {
		// getIdentifier returns 0 when no raw resource has that name.
		int id = context.getResources().getIdentifier(name, "raw", context.getPackageName());
		if (id == 0) {
			throw new Resources.NotFoundException("raw/" + name);
		}
		Scanner scanner = new Scanner(context.getResources().openRawResource(id), "UTF-8");
		try {
			// "\A" matches only at the start of the input, so next() returns the whole file. An
			// empty resource makes next() throw NoSuchElementException.
			return scanner.useDelimiter("\\A").next();
		} finally {
			scanner.close();
		}
	}

	private static FloatBuffer floatBuffer(float[] values) {
		// The buffer is direct and in native byte order, at 4 bytes per float, because
		// glVertexAttribPointer reads client memory as it is. Its position is reset to 0 so
		// reading starts at the first value.
		FloatBuffer buffer = ByteBuffer.allocateDirect(values.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
		buffer.put(values).position(0);
		return buffer;
	}
}
