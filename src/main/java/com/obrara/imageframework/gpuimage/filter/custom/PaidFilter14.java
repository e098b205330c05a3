/*
 * Builds a filter graph that soft-light blends the incoming frame, after a smart blur, with a
 * fixed bitmap that has been Gaussian-blurred and scaled by an opacity filter. initWithImage wires
 * the graph and must run before setBlur or setThreshold, because those setters use the smart blur
 * field it assigns. The bitmap branch is processed once during setup, while later frames enter
 * through the smart blur.
 */
package com.obrara.imageframework.gpuimage.filter.custom;

import android.content.Context;
import android.graphics.Bitmap;

import com.obrara.imageframework.gpuimage.ArtFilterInfo;
import com.obrara.imageframework.gpuimage.ProgressInfo;
import com.obrara.imageframework.gpuimage.filter.ImageFilterGroup;
import com.obrara.imageframework.gpuimage.filter.blends.ImageSoftLightBlendFilter;
import com.obrara.imageframework.gpuimage.filter.colorprocessing.ImageOpacityFilter;
import com.obrara.imageframework.gpuimage.filter.imageprocessing.ImageGaussianBlurFilter;
import com.obrara.imageframework.gpuimage.filter.imageprocessing.ImageSmartBlurFilter;
import com.obrara.imageframework.gpuimage.source.ImagePicture;

import java.util.ArrayList;

/**
 * Custom14 image filter
 * 
 */
public class PaidFilter14 extends ImageFilterGroup {
	/**
	 * Kept as fields so the setters can retune the filters after setup.
	 */
	private ImageSmartBlurFilter mImageSmartBlurFilter;
	private ImageGaussianBlurFilter mImageGaussianBlurFilter;
	private ImageOpacityFilter mImageOpacityFilter;

	/**
	 * The blurSize argument sets only the Gaussian blur on the bitmap branch, and opacity sets the
	 * bitmap's weight in the blend; both are fixed once this returns.
	 */
	public void initWithImage(Context context, Bitmap bitmap, float blurSize, float opacity) {
		super.init(context);
		ImageSoftLightBlendFilter softLightBlendFilter = new ImageSoftLightBlendFilter();
		softLightBlendFilter.init(context);
		addFilter(softLightBlendFilter);

		mImageSmartBlurFilter = new ImageSmartBlurFilter();
		mImageSmartBlurFilter.init(context);
		addFilter(mImageSmartBlurFilter);

		mImageGaussianBlurFilter = new ImageGaussianBlurFilter();
		mImageGaussianBlurFilter.init(context);
		mImageGaussianBlurFilter.setBlurSize(blurSize);
		addFilter(mImageGaussianBlurFilter);
		
		mImageOpacityFilter = new ImageOpacityFilter();
		mImageOpacityFilter.init(context);
		mImageOpacityFilter.setOpacity(opacity);
		addFilter(mImageOpacityFilter);
		
		ImagePicture photoInput = new ImagePicture();
		photoInput.initWithImage(context, bitmap);
		addFilter(photoInput);
		photoInput.addTarget(mImageGaussianBlurFilter);
		mImageGaussianBlurFilter.addTarget(mImageOpacityFilter);
		// The scaled bitmap feeds the blend's input slot 1.
		mImageOpacityFilter.addTarget(softLightBlendFilter, 1);
		// Runs the picture source once, so the bitmap branch is processed at setup.
		photoInput.processImage();

		mImageSmartBlurFilter.addTarget(softLightBlendFilter);
		// Only the smart blur is listed as an initial filter, so input to the group goes there,
		// and the blend is the group's output.
		initialFilters = new ArrayList<>();
		initialFilters.add(mImageSmartBlurFilter);
		terminalFilter = softLightBlendFilter;
	}

	/**
	 * Adjusts the smart blur on the live frame, not the Gaussian blur applied to the bitmap.
	 */
	public void setBlur(float newBlurSize) {
		mImageSmartBlurFilter.setBlurSize(newBlurSize);
	}

	public void setThreshold(float newThreshold) {
		mImageSmartBlurFilter.setThreshold(newThreshold);
	}

	@Override
	public ArtFilterInfo getFilterInfo() {
		ArrayList<ProgressInfo> progressInfo = new ArrayList<ProgressInfo>();
		progressInfo.add(new ProgressInfo(6.0f, 0.0f, 0.4f, 10.0f, "Blur size", false));
		progressInfo.add(new ProgressInfo(1.0f, 0.0f, 0.08f, 100.0f, "Threshold", false));
		progressInfo.add(new ProgressInfo(1.0f, 0.0f, 1.0f, 100.0f, "Opacity"));
		
		return new ArtFilterInfo(
				"Custom14",
				progressInfo,
				null,
				"olleh_Custom14",
				"item_Custom14");
	}
}
