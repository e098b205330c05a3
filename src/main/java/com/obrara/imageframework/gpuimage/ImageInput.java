package com.obrara.imageframework.gpuimage;

/**
 * Takes the texture that an ImageOutput rendered, at one of its inputs (0, or 1 for the second
 * image of a blend), and renders in turn.
 */
public interface ImageInput {
	/**
	 * textureIndex is the input slot; ImageFilter keeps only slots 0 and 1.
	 */
	void newFrameReady(int texture, int width, int height, int textureIndex);
}
