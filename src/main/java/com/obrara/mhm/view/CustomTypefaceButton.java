/*
 * A Button whose font comes from a custom_typeface attribute in the app's own XML namespace,
 * resolved through Global.getTypeface.
 */
package com.obrara.mhm.view;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.Button;

import com.obrara.mhm.Global;

public class CustomTypefaceButton extends Button
{
	private final static String mSchemas = "http://schemas.mhm.com/mhm";
	private Typeface mTypeface;
	
	public CustomTypefaceButton(Context context)
	{
		super(context);
	}
	
	public CustomTypefaceButton(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init(attrs);
	}
	
	public CustomTypefaceButton(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		init(attrs);
	}
	
	private void init(AttributeSet attrs)
	{
		// A null from the lookup falls back to the platform default; the context-only constructor
		// skips this and keeps the button's usual font.
		mTypeface = Global.getTypeface(attrs.getAttributeValue(mSchemas, "custom_typeface"));
		mTypeface = (mTypeface == null)?Typeface.DEFAULT:mTypeface;
		setTypeface(mTypeface);
	}
	
}
