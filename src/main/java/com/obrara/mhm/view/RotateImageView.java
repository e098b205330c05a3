/*
 * Draws the drawable itself, turned by mRotation about the view's centre and scaled up so the
 * turned picture covers the view, clipped to its bounds; setImageRotation stores the angle and
 * redraws. With no drawable of positive size, or before layout, ImageView's own drawing runs.
 */
package com.obrara.mhm.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView that draws its picture turned by a quarter-turn angle (the MediaStore orientation)
 * about its centre, scaled so that the turned picture fills the view.
 */
public class RotateImageView extends ImageView
{
    private float mRotation = 0f;

    public RotateImageView(Context context)
    {
        super(context);
    }

    public RotateImageView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public void setImageRotation(float degrees)
    {
        mRotation = degrees;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        Drawable drawable = getDrawable();
        int dw = drawable == null ? 0 : drawable.getIntrinsicWidth();
        int dh = drawable == null ? 0 : drawable.getIntrinsicHeight();
        if (dw <= 0 || dh <= 0 || getWidth() == 0 || getHeight() == 0)
        {
            super.onDraw(canvas);
            return;
        }

        // An odd count of quarter turns swaps the sides: 90 and 270 both count. Angles in between
        // are truncated, so 135 counts as one turn.
        boolean quarter = ((int) mRotation / 90) % 2 != 0;
        float rw = quarter ? dh : dw;
        float rh = quarter ? dw : dh;
        // Max makes the picture cover the view: a 100 x 50 view and a 50 x 50 picture give scale
        // 2, and the height is cropped.
        float scale = Math.max(getWidth() / rw, getHeight() / rh);

        canvas.save();
        canvas.clipRect(0, 0, getWidth(), getHeight());
        canvas.translate(getWidth() / 2f, getHeight() / 2f);
        canvas.rotate(mRotation);
        canvas.scale(scale, scale);
        canvas.translate(-dw / 2f, -dh / 2f);
        drawable.setBounds(0, 0, dw, dh);
        drawable.draw(canvas);
        canvas.restore();
    }
}
