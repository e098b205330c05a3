/*
 * Picks a pair of dilation shader resource names from a requested radius and hands that pair to
 * the two-pass sampling base class for both stages. init defaults the radius to one, and
 * getFilterInfo describes a single adjustable "Radius" control.
 */
package com.obrara.imageframework.gpuimage.filter.imageprocessing;

import android.content.Context;

import com.obrara.imageframework.gpuimage.ArtFilterInfo;
import com.obrara.imageframework.gpuimage.ProgressInfo;
import com.obrara.imageframework.gpuimage.filter.ImageTwoPassTextureSamplingFilter;

import java.util.ArrayList;

public class ImageDilationFilter extends ImageTwoPassTextureSamplingFilter {
	public void initWithRadius(Context context, int dilationRadius) {
		String vertexShader;
		String fragmentShader;

		// Only radii 1 to 5 have their own shaders. A radius of 0 shares the radius-one pair, and
		// any other value, such as 7 or -1, falls to the radius-four pair.
		switch (dilationRadius) {
		case 0:
		case 1:
			vertexShader = "dilation_radius_one_vertex";
			fragmentShader = "dilation_radius_one_fragment";
			break;
		case 2:
			vertexShader = "dilation_radius_two_vertex";
			fragmentShader = "dilation_radius_two_fragment";
			break;
		case 3:
			vertexShader = "dilation_radius_three_vertex";
			fragmentShader = "dilation_radius_three_fragment";
			break;
		case 4:
			vertexShader = "dilation_radius_four_vertex";
			fragmentShader = "dilation_radius_four_fragment";
			break;
		case 5:
			vertexShader = "dilation_radius_five_vertex";
			fragmentShader = "dilation_radius_five_fragment";
			break;
		default:
			vertexShader = "dilation_radius_four_vertex";
			fragmentShader = "dilation_radius_four_fragment";
			break;
		}

		// The same vertex and fragment names go to the first and the second stage, so both passes
		// run identical shader code.
		super.initWithFirstStageVertexShaderFromResource(context, vertexShader,
				fragmentShader, vertexShader, fragmentShader);
	}

	@Override
	public void init(Context context) {
		initWithRadius(context, 1);
	}

	@Override
	public ArtFilterInfo getFilterInfo() {
		ArrayList<ProgressInfo> progressInfo = new ArrayList<ProgressInfo>();
		progressInfo.add(new ProgressInfo(5.0f, 1.0f, 3.0f, 1.0f, "Radius"));

		return new ArtFilterInfo("Dilation", progressInfo);
	}
}
