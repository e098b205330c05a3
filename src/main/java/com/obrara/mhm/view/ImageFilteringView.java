/*
 * Shows an image that FilterManager renders with a filter. setImageLocalId cancels any pending
 * request and stores the FilterData and image type. Type 2 is filtered at once; type 3 is filtered
 * only while the view is attached. It is cancelled on detach and requested again on attach if no
 * result was shown yet. Each completion callback ignores results whose filterId differs from the
 * current data's mServerId. A type-2 result can chain into a type-3 request when
 * setPreviewImageAfterSetThumbnail(true) was called.
 */
package com.obrara.mhm.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.obrara.mhm.filter.FilterData;
import com.obrara.mhm.filter.FilterInfo;
import com.obrara.mhm.filter.FilterManager;
import com.obrara.mhm.filter.FilterManager.FilterManagerListener;
import com.obrara.mhm.log.SmartLog;

public class ImageFilteringView extends ImageView
{
    private static final String TAG = ImageFilteringView.class.getSimpleName();

    /**
     * Current filter source; null after clearFiltering, which makes late callbacks fail their
     * check.
     */
    private FilterData mFilterData;
    private int mImageType;
    private FilterManagerListener mFilterProcessListener;
    /**
     * True once a result for the current data is shown; reset by setImageLocalId.
     */
    private boolean mIsInitImage = false;
    private boolean mSetPreviewImageAfterSetThumbnail = false;


    public ImageFilteringView(Context context)
    {
        super(context);
    }

    public ImageFilteringView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    /**
     * Cancels the pending request through its listener and drops the data. A callback that still
     * arrives then finds mFilterData null and is ignored.
     */
    public void clearFiltering()
    {
        if (null != mFilterProcessListener)
        {
            FilterManager.getInstance().cancelApplyFilter(mFilterProcessListener);
            mFilterProcessListener = null;
        }
        mFilterData = null;

    }

    public void setPreviewImageAfterSetThumbnail(boolean setPreviewImage)
    {
        mSetPreviewImageAfterSetThumbnail = setPreviewImage;
    }

    @Override
    protected void onDetachedFromWindow()
    {
        // Only type-3 requests are cancelled on detach; type-2 requests keep running.
        if (mImageType == 3)
        {
            if (null != mFilterProcessListener)
            {
                FilterManager.getInstance().cancelApplyFilter(mFilterProcessListener);
                mFilterProcessListener = null;
            }
        }

        super.onDetachedFromWindow();
    }

    @Override
    protected void onAttachedToWindow()
    {
        // mIsInitImage stops a second filter request when the view is reattached after a type-3
        // image was already shown; a request cancelled by a detach is made again here.
        if (mImageType == 3 && mIsInitImage == false)
        {
            initImage();
        }
        super.onAttachedToWindow();
    }

    private void initImage()
    {
        // Without filter data nothing is requested.
        if (mFilterData != null)
        {
            if (mImageType == 2)
            {
                mFilterProcessListener = new FilterManagerListener()
                {
                    @Override
                    public void onCompleteFilterProcess(Bitmap resultImage, String imageName, int filterId, Object userInfo)
                    {
                        // The id check drops results that belong to data replaced since the
                        // request was made.
                        if (null != mFilterData && mFilterData.mServerId == filterId)
                        {
                            setImageBitmap(resultImage);
                            // After setImageBitmap the drawable holds the result bitmap. Dither
                            // and bitmap filtering smooth it when it is scaled.
                            getDrawable().setDither(true);
                            getDrawable().setFilterBitmap(true);
                            mIsInitImage = true;

                            // After the type-2 thumbnail arrives, the same filter is requested
                            // again as type 3, at once when attached, else on attachment.
                            if (mSetPreviewImageAfterSetThumbnail == true)
                            {
                                setImageLocalId(mFilterData, 3);
                            }

                        }
                    }

                    @Override
                    public void onFailureFilterProcess(int filterId, Object userInfo)
                    {
                        SmartLog.e(TAG, "filtering failed");
                    }
                };
            }
            else if (mImageType == 3)
            {
                mFilterProcessListener = new FilterManagerListener()
                {
                    @Override
                    public void onCompleteFilterProcess(Bitmap resultImage, String imageName, int filterId, Object userInfo)
                    {
                        if (null != mFilterData && mFilterData.mServerId == filterId)
                        {
                            // No smoothing is set here, unlike the type-2 path.
                            setImageBitmap(resultImage);
                            mIsInitImage = true;
                        }
                    }

                    @Override
                    public void onFailureFilterProcess(int filterId, Object userInfo)
                    {
                        SmartLog.e(TAG, "filtering failed");
                    }
                };
            }


            // For a type other than 2 or 3, no listener is created here, so mListener stays as
            // clearFiltering left it.
            FilterInfo src = new FilterInfo();
            src.mFilterData = mFilterData;
            src.mFilterType = mImageType;
            src.mListener = mFilterProcessListener;

            // The view itself is passed along with the request.
            FilterManager.getInstance().createFilterImage(src, this);
        }
    }

    public void setImageLocalId(FilterData filterData, int imageType)
    {
        clearFiltering();

        mImageType = imageType;
        mFilterData = filterData;
        mIsInitImage = false;

        // type 2 is filtered right away; type 3 waits until the view is attached, unless it already is
        if (imageType == 2 || (imageType == 3 && getWindowToken() != null))
        {
            initImage();
        }
    }


}
