/*
 * Builds a help balloon, a text bubble with an arrow, by inflating a layout and configuring it
 * from custom attributes read straight from the AttributeSet in the app's namespace. Everything is
 * set up once in the constructor; afterwards only the text can change, through setBalloonText.
 */
package com.obrara.mhm.view;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obrara.mhm.Global;
import com.obrara.mhm.R;

public class HelpBalloonView extends RelativeLayout
{
	private RelativeLayout mRoot;
	private LinearLayout mBalloonLayout;
	private TextView mBalloonText;
	private ImageView mArrow;
	private AttributeSet mAttrs;
	private Context mCtx;
	private final static String mSchemas = "http://schemas.mhm.com/mhm";
	
	public HelpBalloonView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		mCtx = context;
		mAttrs = attrs;
		setContentView();
	}
	
	private void setContentView()
	{
		LayoutInflater inflater = LayoutInflater.from(mCtx);
		// Inflated without attaching so the views can be configured first; addView at the end adds
		// it to this layout.
		mRoot = (RelativeLayout)inflater.inflate(R.layout.help_balloon_view, this, false);
		
		mBalloonLayout = (LinearLayout)mRoot.findViewById(R.id.BalloonLayout);
		mBalloonText = (TextView)mRoot.findViewById(R.id.BalloonText);
		
		// bgAlpha swaps the text background for the translucent drawable; it defaults to false.
		boolean alphaBackground = mAttrs.getAttributeBooleanValue(mSchemas, "bgAlpha", false);
		if(alphaBackground)
		{
			mBalloonText.setBackgroundResource(R.drawable.bg_roundrect_orange_alpha);
		}
		
		// arrowDirection up or down shows that arrow; when the attribute is absent the down arrow
		// is shown.
		String type = mAttrs.getAttributeValue(mSchemas, "arrowDirection");
		if(type != null)
		{
			if(type.equals("up"))
			{
				mArrow = (ImageView)mRoot.findViewById(R.id.ArrowUp);
				mArrow.setVisibility(View.VISIBLE);
			}
			else if(type.equals("down"))
			{
				mArrow = (ImageView)mRoot.findViewById(R.id.ArrowDown);
				mArrow.setVisibility(View.VISIBLE);
			}
		}
		else
		{
			mArrow = (ImageView)mRoot.findViewById(R.id.ArrowDown);
			mArrow.setVisibility(View.VISIBLE);
		}
		
		type = mAttrs.getAttributeValue(mSchemas, "arrowGravity");
		if(type != null)
		{
			// The arrow's current params are copied so only the horizontal margin changes; left
			// and right offset the arrow 30 pixels from that side, while center or an absent value
			// centres it.
			ViewGroup.MarginLayoutParams margin = new MarginLayoutParams(mArrow.getLayoutParams());
			if(type.equals("left"))
			{
				mBalloonLayout.setGravity(Gravity.LEFT);
				margin.leftMargin = 30;
				mArrow.setLayoutParams(new LinearLayout.LayoutParams(margin));
			}
			else if(type.equals("center"))
			{
				mBalloonLayout.setGravity(Gravity.CENTER_HORIZONTAL);
			}
			else if(type.equals("right"))
			{
				mBalloonLayout.setGravity(Gravity.RIGHT);
				margin.rightMargin = 30;
				mArrow.setLayoutParams(new LinearLayout.LayoutParams(margin));
			}
		}
		else
		{
			mBalloonLayout.setGravity(Gravity.CENTER_HORIZONTAL);
		}
				
		if(mAttrs.getAttributeValue(mSchemas, "text") != null)
		{
			// Only a resource reference is applied: a literal string gives rID 0 and is ignored,
			// and the FONT1 typeface is set only together with such text.
			int rID = mAttrs.getAttributeResourceValue(mSchemas, "text", 0);
			if(rID != 0)
			{
				mBalloonText.setText(rID);
				mBalloonText.setTypeface(Global.getTypeface("FONT1"));
			}
		}
		
		final Configuration conf = getResources().getConfiguration();
		final int screenLayout = conf.screenLayout;
		// Extra-large screens get double the text size; getTextSize is in pixels, so the doubled
		// size is set in pixels too.
		final boolean xlarge = ((screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE);
		if(xlarge)
		{
			mBalloonText.setTextSize(TypedValue.COMPLEX_UNIT_PX, mBalloonText.getTextSize() * 2);
		}
				
		addView(mRoot);
	}
	
	public void setBalloonText(String text)
	{
		// Replaces the text at run time; the typeface and size chosen in setContentView stay.
		mBalloonText.setText(text);
	}
	
	public void setBalloonText(int resourceId)
	{
		mBalloonText.setText(resourceId);
	}
}
