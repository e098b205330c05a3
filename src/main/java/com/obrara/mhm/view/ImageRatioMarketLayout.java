/*
 * A RelativeLayout that sizes its first child and the BeforeImage and AfterImage views from the
 * orientation of the bitmap given to setOriginalImage. It expects all three views to exist. The
 * first child gets the full box with the frame padding added to its height. The before and after
 * views get 70% of the box, plus the same frame padding.
 */
package com.obrara.mhm.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import com.obrara.mhm.R;

public class ImageRatioMarketLayout extends RelativeLayout
{
    private Bitmap mOriginalImage;

    public ImageRatioMarketLayout(Context context)
    {
        super(context);
    }

    public ImageRatioMarketLayout(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }


    public void setOriginalImage(Bitmap bitmap)
    {
        mOriginalImage = bitmap;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        // Both dimensions are read again on every measure pass.
        int padding = (int) getResources().getDimension(R.dimen.preview_image_padding);
        int framePadding = (int) getResources().getDimension(R.dimen.filter_market_detail_image_frame_padding);

        int width = MeasureSpec.getSize(widthMeasureSpec) - (padding << 1);
        int height = MeasureSpec.getSize(heightMeasureSpec) - (padding << 1);

        if (null != mOriginalImage && mOriginalImage.getHeight() < mOriginalImage.getWidth())
        {
            // Landscape keeps the width and sets height to 3/4 of it; e.g. 1000 px wide gives 750
            // px high.
            height = (int) (width * 0.75f);
        }
        else if (null != mOriginalImage && mOriginalImage.getHeight() > mOriginalImage.getWidth())
        {
            // Portrait keeps the height and sets width to 3/4 of it.
            width = (int) (height * 0.75f);
        }
        else
        {
            // A square bitmap, or no bitmap at all, gives a square sized from the width.
            height = width;
        }

        View v = getChildAt(0);
        v.getLayoutParams().width = width;
        v.getLayoutParams().height = height + framePadding;

        v = findViewById(R.id.BeforeImage);
        // Example: a 1000×750 box gives 700×525, plus the frame padding on the height.
        v.getLayoutParams().width = (int) (width * 0.7f);
        v.getLayoutParams().height = (int) (height * 0.7f) + framePadding;

        v = findViewById(R.id.AfterImage);
        v.getLayoutParams().width = (int) (width * 0.7f);
        v.getLayoutParams().height = (int) (height * 0.7f) + framePadding;

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
