/*
 * Chains an erosion filter into a dilation filter at one shared radius inside a filter group. init
 * uses radius one, and getFilterInfo exposes one "Radius" control.
 */
package com.obrara.imageframework.gpuimage.filter.imageprocessing;

import android.content.Context;

import com.obrara.imageframework.gpuimage.ArtFilterInfo;
import com.obrara.imageframework.gpuimage.ProgressInfo;
import com.obrara.imageframework.gpuimage.filter.ImageFilterGroup;

import java.util.ArrayList;

public class ImageOpeningFilter extends ImageFilterGroup {
	@Override
	public void init(Context context) {
		initWithRadius(context, 1);
	}

	public void initWithRadius(Context context, int radius) {
		// The group's own setup runs before any filter is added to it.
		super.init(context);
		// First pass: erosion
		ImageErosionFilter erosionFilter = new ImageErosionFilter();
		erosionFilter.initWithRadius(context, radius);
		addFilter(erosionFilter);
		// Second pass: dilation
		ImageDilationFilter dilationFilter = new ImageDilationFilter();
		dilationFilter.initWithRadius(context, radius);
		addFilter(dilationFilter);
		// Routes the erosion output into the dilation input. initialFilters then marks erosion as
		// the group's entry point, and terminalFilter marks dilation as its exit.
		erosionFilter.addTarget(dilationFilter);
		super.initialFilters = new ArrayList<>();
		super.initialFilters.add(erosionFilter);
		super.terminalFilter = dilationFilter;
	}

	@Override
	public ArtFilterInfo getFilterInfo() {
		ArrayList<ProgressInfo> progressInfo = new ArrayList<ProgressInfo>();
		progressInfo.add(new ProgressInfo(5.0f, 1.0f, 3.0f, 1.0f, "Radius"));

		return new ArtFilterInfo("A/F7", progressInfo);
	}
}
