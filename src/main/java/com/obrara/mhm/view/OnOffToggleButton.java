/*
 * An ImageView that toggles between on and off. Each release inside its bounds flips mSelected and
 * then pushes the value into the View's selected state, which drives selector drawables.
 * isSelected returns the field, so the reported value and the drawn state both come from that
 * flip.
 */
package com.obrara.mhm.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

public class OnOffToggleButton extends ImageView
{

    public OnOffToggleButton(Context context)
    {
        super(context);
    }

    public OnOffToggleButton(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    /**
     * Kept apart from the View's own selected flag. Between the flip and the super.setSelected
     * call after super.onTouchEvent, the two differ.
     */
    private boolean mSelected = false;

    public void setSelected(boolean selected)
    {
        mSelected = selected;
        super.setSelected(mSelected);
    }

    public boolean isSelected()
    {
        return mSelected;
    }

    public boolean onTouchEvent(MotionEvent event)
    {
        boolean value = false;

        if (true == isEnabled())
        {
            if (event.getAction() == MotionEvent.ACTION_UP)
            {
                if (true == isInside(event))
                {
                    // The value flips before the superclass handles the release, while the drawn
                    // state changes only after it.
                    mSelected = !mSelected;
                }
            }
            value = super.onTouchEvent(event);

            if (event.getAction() == MotionEvent.ACTION_UP)
            {
                if (true == isInside(event))
                {
                    super.setSelected(mSelected);
                }
            }

        }
        else
        {
            // While disabled, touches never toggle the value; they only reach the superclass.
            value = super.onTouchEvent(event);
        }
        return value;
    }

    /**
     * The edges count as inside; e.g. at width 100, x = 100 is inside and x = 100.5 is not.
     */
    private boolean isInside(MotionEvent event)
    {
        if (event.getX() < 0)
            return false;
        else if (event.getX() > getWidth())
            return false;
        else if (event.getY() < 0)
            return false;
        else if (event.getY() > getHeight())
            return false;
        else
            return true;
    }
}
