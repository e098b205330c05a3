/*
 * A RelativeLayout that fits known child image views into the largest box of a chosen aspect ratio
 * inside its measured space, minus padding. A bitmap set with setOriginalImage decides the ratio;
 * otherwise the value from setAspectRatio is used. The new width and height are written into each
 * child's layout params before super.onMeasure runs, so RelativeLayout then measures the children
 * at that size.
 */
package com.obrara.mhm.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.RelativeLayout;

import com.obrara.mhm.R;

public class ImageRatioLayout extends RelativeLayout
{
    private static final String TAG = ImageRatioLayout.class.getSimpleName();

    private Bitmap mOriginalImage;
    /**
     * Any value other than 3 or 2, including the default 0, falls to the square branch.
     */
    private int mAspectRatio;
    private int mWidthPadding;
    private int mHeightPadding;

    public ImageRatioLayout(Context context)
    {
        super(context);
        init();
    }

    public ImageRatioLayout(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init();
    }

    private void init()
    {
        // Both paddings default to the same dimension. Each is applied on both sides, since the
        // left shift doubles it.
        mWidthPadding = (int) getResources().getDimension(R.dimen.preview_image_padding);
        mHeightPadding = (int) getResources().getDimension(R.dimen.preview_image_padding);
    }

    public void setOriginalImage(Bitmap bitmap)
    {
        mOriginalImage = bitmap;
    }

    public void setAspectRatio(int ratio)
    {
        mAspectRatio = ratio;
    }

    /**
     * Passing true leaves the current values as they are; it does not restore the defaults.
     */
    public void setPadding(boolean usePadding)
    {
        if (false == usePadding)
        {
            mWidthPadding = 0;
            mHeightPadding = 0;
        }
    }

    public void setPadding(int widthDimenId, int heightDimenId)
    {
        mWidthPadding = (int) getResources().getDimension(widthDimenId);
        mHeightPadding = (int) getResources().getDimension(heightDimenId);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        // Example: a 1080 px spec with 16 px padding leaves 1080 - 32 = 1048 px.
        int width = MeasureSpec.getSize(widthMeasureSpec) - (mWidthPadding << 1);
        int height = MeasureSpec.getSize(heightMeasureSpec) - (mHeightPadding << 1);

        // A loaded bitmap overrides any ratio set through setAspectRatio. 3 means landscape 4:3, 2
        // means portrait 3:4, and 1 means square.
        if (null != mOriginalImage)
        {
            if (mOriginalImage.getHeight() < mOriginalImage.getWidth())
            {
                mAspectRatio = 3;
            }
            else if (null != mOriginalImage && mOriginalImage.getHeight() > mOriginalImage.getWidth())
            {
                mAspectRatio = 2;
            }
            else
            {
                mAspectRatio = 1;
            }
        }

        // When a count text exists, 20 dp are kept for it, e.g. 60 px at density 3.
        View v = findViewById(R.id.TextCount);
        if (null != v)
        {
            DisplayMetrics dm = getResources().getDisplayMetrics();
            float density = dm.density;
            height = (int) (height - density * 20.0f);
        }

        // Example for 4:3: width 1000 and height 600 give 600 × 1.3333334 = 800. Since 1000 is not
        // below 800, width becomes 800 and the box is 800×600.
        if (mAspectRatio == 3)
        {
            if (width < (int) (height * 1.3333334f))
            {
                height = (int) (width * 0.75f);
            }
            else
            {
                width = (int) (height * 1.3333334f);
            }
        }
        else if (mAspectRatio == 2)
        {
            // Example for 3:4 with the same 1000×600: 600 × 0.75 = 450, so width becomes 450 and
            // the box is 450×600.
            if (width < (int) (height * 0.75f))
            {
                height = (int) (width * 1.3333334f);
            }
            else
            {
                width = (int) (height * 0.75f);
            }
        }
        else
        {
            if (width < height)
            {
                height = width;
            }
            else
            {
                width = height;
            }
        }

        // Every child found under the five ids gets the same box; ids missing from this layout are
        // skipped.
        v = findViewById(R.id.ratio_image_view);
        if (null != v)
        {
            v.getLayoutParams().width = width;
            v.getLayoutParams().height = height;
        }

        v = findViewById(R.id.ListIcon);
        if (null != v)
        {
            v.getLayoutParams().width = width;
            v.getLayoutParams().height = height;
        }

        v = findViewById(R.id.ImageFilteringView);
        if (null != v)
        {
            v.getLayoutParams().width = width;
            v.getLayoutParams().height = height;
        }

        v = findViewById(R.id.OriginalImage);
        if (null != v)
        {
            v.getLayoutParams().width = width;
            v.getLayoutParams().height = height;
        }

        v = findViewById(R.id.ResultImageView);
        if (null != v)
        {
            v.getLayoutParams().width = width;
            v.getLayoutParams().height = height;
        }

        // The original specs are passed on; only the children's params were changed.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
