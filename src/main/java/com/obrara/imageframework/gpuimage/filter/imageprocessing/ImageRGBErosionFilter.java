/*
 * Selects an RGB erosion fragment shader by radius and pairs it with the dilation vertex shader of
 * the matching radius. It then gives that pair to the two-pass sampling base class for both
 * stages. init defaults to radius one, and getFilterInfo describes a "Radius" control.
 */
package com.obrara.imageframework.gpuimage.filter.imageprocessing;

import android.content.Context;

import com.obrara.imageframework.gpuimage.ArtFilterInfo;
import com.obrara.imageframework.gpuimage.ProgressInfo;
import com.obrara.imageframework.gpuimage.filter.ImageTwoPassTextureSamplingFilter;

import java.util.ArrayList;

public class ImageRGBErosionFilter extends
		ImageTwoPassTextureSamplingFilter {
	public void initWithRadius(Context context, int erosionRadius) {
		String vertexShader;
		String fragmentShader;

		// The vertex shader names are the same ones the dilation filters use, and only the
		// fragment name differs. Radius 0 maps to the radius-one pair, and any value outside 0 to
		// 5, such as 6, maps to radius four.
		switch (erosionRadius) {
		case 0:
		case 1:
			vertexShader = "dilation_radius_one_vertex";
			fragmentShader = "rgb_erosion_radius_one_fragment";
			break;
		case 2:
			vertexShader = "dilation_radius_two_vertex";
			fragmentShader = "rgb_erosion_radius_two_fragment";
			break;
		case 3:
			vertexShader = "dilation_radius_three_vertex";
			fragmentShader = "rgb_erosion_radius_three_fragment";
			break;
		case 4:
			vertexShader = "dilation_radius_four_vertex";
			fragmentShader = "rgb_erosion_radius_four_fragment";
			break;
		case 5:
			vertexShader = "dilation_radius_five_vertex";
			fragmentShader = "rgb_erosion_radius_five_fragment";
			break;
		default:
			vertexShader = "dilation_radius_four_vertex";
			fragmentShader = "rgb_erosion_radius_four_fragment";
			break;
		}

		// The first and the second stage get the same shader pair.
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

		return new ArtFilterInfo("RGB erosion", progressInfo);
	}
}
