package com.obrara.imageframework.gpuimage.filter;

import android.content.Context;
import android.graphics.Bitmap;

import com.obrara.imageframework.gpuimage.ImageInput;
import com.obrara.imageframework.gpuimage.ImageOutput;

import java.util.ArrayList;
import java.util.List;

/**
 * Several filters acting as one: frames coming in go to each of initialFilters, and the group's
 * output, targets included, is that of terminalFilter.
 */
public class ImageFilterGroup extends ImageOutput implements ImageInput {
	protected List<ImageOutput> mFilters;
	protected List<ImageInput> initialFilters;
	protected ImageOutput terminalFilter;

	public void init(Context context) {
		mFilters = new ArrayList<ImageOutput>();
	}

	/**
	 * mFilters exists only after init.
	 */
	public void addFilter(ImageOutput filter) {
		mFilters.add(filter);
	}

	@Override
	public void addTarget(ImageInput target, int textureIndex) {
		// Targets attach to terminalFilter, so it must be set before addTarget is called.
		terminalFilter.addTarget(target, textureIndex);
	}

	@Override
	public void newFrameReady(int texture, int width, int height, int textureIndex) {
		for (ImageInput filter : initialFilters) {
			// Each initial filter gets the frame on the same slot the group received it on.
			filter.newFrameReady(texture, width, height, textureIndex);
		}
	}

	@Override
	public Bitmap readBitmap() {
		return terminalFilter.readBitmap();
	}
}
