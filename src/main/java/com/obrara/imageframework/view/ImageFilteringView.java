/*
 * Shows a filtered bitmap for a FilterData by asking FilterManagerWrapper to build it and setting
 * the result from a listener callback. setImageLocalId resets earlier work through clearFiltering,
 * stores the type and data, then calls initImage, which picks a listener for type 2 or 3 and calls
 * createFilterImage. Type 3 requests are cancelled on detach and made again on attach until one
 * has completed. A type 2 result can start a type 3 request for the same data.
 */
package com.obrara.imageframework.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.obrara.imageframework.filter.FilterData;
import com.obrara.imageframework.filter.FilterManager;
import com.obrara.imageframework.filter.FilterManagerWrapper;
import com.obrara.imageframework.util.SmartLog;

public class ImageFilteringView extends ImageView {

	private static final String TAG = ImageFilteringView.class.getSimpleName();

	/**
	 * Only 2 and 3 are acted on; at the default 0, attach and detach do nothing.
	 */
	private int mImageType;

	private FilterData mFilterData;
	/**
	 * Set by a listener once a matching bitmap is shown, and reset by setImageLocalId.
	 */
	private boolean mIsInitImage = false;

	/**
	 * Kept so the outstanding request can be cancelled through the same listener object.
	 */
	private FilterManager.FilterProcessListener mFilterProcessListener;

	private boolean mSetPreviewImageAfterSetThumbnail = false;
	
	public ImageFilteringView(Context context) {
		super(context);
	}
	
	public ImageFilteringView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	/**
	 * Nulling mFilterData makes any late callback from an older request fail the null check in its
	 * listener.
	 */
	public void clearFiltering() {
		if (mFilterProcessListener != null) {
			FilterManagerWrapper.getInstance(getContext().getApplicationContext()).cancelApplyFilter(mFilterProcessListener);
			mFilterProcessListener = null;
		}
		
		mFilterData = null;
	}

	public void setPreviewImageAfterSetThumbnail(boolean setPreviewImage) {
		mSetPreviewImageAfterSetThumbnail = setPreviewImage;
	}
	
	@Override
	protected void onDetachedFromWindow() {
		// Only type 3 requests are cancelled here; a type 2 request keeps running while detached.
		if (mImageType == 3) {
			if (mFilterProcessListener != null) {
				FilterManagerWrapper.getInstance(getContext().getApplicationContext()).cancelApplyFilter(mFilterProcessListener);
				mFilterProcessListener = null;
			}
		}
		super.onDetachedFromWindow();
	}
	
	@Override
	protected void onAttachedToWindow() {
		if (mImageType == 3) {
			// mIsInitImage stops a reattached type 3 view from requesting the same image again once
			// it is shown; a request cancelled by a detach is made again here.
			if (mIsInitImage == false) {
				initImage();
			}
		}
		super.onAttachedToWindow();
	}
	
	private void initImage() {
		if (mFilterData != null) {
			if (mImageType == 2) {
				mFilterProcessListener = new FilterManager.FilterProcessListener() {
					@Override
					public void onCompleteFilterProcess(Bitmap image, String fileName, int filterId, Object userInfo) {
						if (mFilterData != null) {
							// Drops results for other data: after rebinding from server id 5 to 7,
							// a callback carrying 5 is ignored.
							if (mFilterData.mServerId == filterId) {
								setImageBitmap(image);
								// getDrawable is the drawable setImageBitmap just installed;
								// dithering and bitmap filtering are only turned on for type 2
								// images.
								getDrawable().setDither(true);
								getDrawable().setFilterBitmap(true);
								mIsInitImage = true;
								
								if (mSetPreviewImageAfterSetThumbnail) {
									// Switches this view to type 3 after the type 2 image is
									// shown; the type 3 request is made at once when the view
									// is attached, else on attachment.
									setImageLocalId(mFilterData, 3);
								}
							}
						}
					}
	
					@Override
					public void onFailureFilterProcess(int filterId, Object userInfo) {
						SmartLog.e(TAG, "filtering failed");
					}
				};
			} else if (mImageType == 3) {
				mFilterProcessListener = new FilterManager.FilterProcessListener() {
					@Override
					public void onCompleteFilterProcess(Bitmap image, String fileName, int filterId, Object userInfo) {
						if (mFilterData != null) {
							if (mFilterData.mServerId == filterId) {
								setImageBitmap(image);
								mIsInitImage = true;
							}
						}
					}
	
					@Override
					public void onFailureFilterProcess(int filterId, Object userInfo) {
						SmartLog.e(TAG, "filtering failed");
					}
				};
			}
			// This view is passed as the last argument, and the stored listener is the one that
			// clearFiltering or a detach cancels.
			FilterManagerWrapper.getInstance(getContext().getApplicationContext()).createFilterImage(mFilterData.mServerId, mImageType, 0, mFilterProcessListener, this);
		}
	}
	
	public void setImageLocalId(FilterData filterData, int imageType) {
		// Runs before the fields change, so the previous listener is cancelled while it is still
		// held.
		clearFiltering();

		mImageType = imageType;
		mFilterData = filterData;
		mIsInitImage = false;

		// Type 3 waits until the view is attached, unless it already is.
		if (imageType == 2 || (imageType == 3 && getWindowToken() != null)) {
			initImage();
		}
	}
}
