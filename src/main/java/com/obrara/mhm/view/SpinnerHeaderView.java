/*
 * Builds a header bar with a left button, a center title with a spinner image and a right function
 * button, by inflating a layout and setting up each part from custom XML attributes read once in
 * the constructor. Visibility, text, colors and backgrounds come from attributes in the namespace
 * held by mSchemas, and a part whose attribute is absent is hidden. Clicks reach a
 * SpinnerHeaderListener only after setButtonClickable wires the shared mViewOnClickListener to the
 * chosen parts, which then dispatches by view identity. The public setters use the child views
 * found during inflation, so they rely on the constructor having run outside edit mode.
 */
package com.obrara.mhm.view;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obrara.mhm.Global;
import com.obrara.mhm.R;
import com.obrara.mhm.log.SmartLog;

public class SpinnerHeaderView extends RelativeLayout{

	private Context mCtx;
	/**
	 * Namespace URI under which every custom attribute below is looked up; it must equal the xmlns
	 * declared in layouts using this view, or each lookup returns null and most parts end up
	 * hidden.
	 */
	private static final String mSchemas = "http://schemas.mhm.com/mhm";
	private AttributeSet mAttrs;
	
	//Layout
	private RelativeLayout mRoot;
	private ViewGroup mCenter;
	private ImageView mLeftButton;
	private CustomTypefaceButton mLeftTextButton;
	private CustomTypefaceButton mRightButton;
	private TextView mCenterText;
	private ImageView mSpinnerBtnImage;
	private ViewGroup mLeftButtonLayout;
	
	private SpinnerHeaderListener mHeaderListener = null;
	
	/**
	 * Chosen once from the textBtn attribute; decides whether the image layout or the text button
	 * is the left part, both when showing it and when setButtonClickable attaches the listener.
	 */
	private boolean mLeftBtnTextType = false;
	
	public SpinnerHeaderView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mCtx = context;
		mAttrs = attrs;
		// In the layout editor nothing is inflated, so the child view fields stay null.
		if(!isInEditMode()) {
			setContentView();
		}
	}
	
	private void setContentView() {
		LayoutInflater inf = LayoutInflater.from(mCtx);
		// Inflated without attaching so the children can be set up first; it is added to this view
		// at the end of this method.
		mRoot = (RelativeLayout)inf.inflate(R.layout.spinner_header_view, this, false);
		mCenter = (ViewGroup)mRoot.findViewById(R.id.TextLayout);
		mLeftButton = (ImageView)mRoot.findViewById(R.id.LeftButton);
		mLeftButtonLayout = (ViewGroup)mRoot.findViewById(R.id.LeftButtonLayout);
		mLeftTextButton = (CustomTypefaceButton)mRoot.findViewById(R.id.LeftTextButton);
		mCenterText = (TextView)mRoot.findViewById(R.id.CenterText);
		mRightButton = (CustomTypefaceButton)mRoot.findViewById(R.id.RigthButton);
		mSpinnerBtnImage = (ImageView)mRoot.findViewById(R.id.SpinnerBtn);
		
		String attr = null;
		int resourceId = 0;
		//CenterText Setting
		attr = mAttrs.getAttributeValue(mSchemas, "set_center_text");
		if(attr != null) {
			mCenterText.setVisibility(View.VISIBLE);
			// getAttributeResourceValue returns the default 0 when the value is not a resource
			// reference, so only a reference sets the text here.
			resourceId = mAttrs.getAttributeResourceValue(mSchemas,
					"set_center_text", 0);
			if(resourceId != 0)
				mCenterText.setText(resourceId);
			resourceId = mAttrs.getAttributeResourceValue(mSchemas, "set_center_textColor", 0);
			SmartLog.i("SpinnerHeaderView", "resourceId : " + resourceId);
			if(resourceId != 0){
				setCenterTextColor(resourceId);
			}
			mCenterText.setTypeface(Global.getTypeface("FONT1"));
			
			//CenterText Setting for wide width
			Paint paint = mCenterText.getPaint();
			// Measures the title at its current size; if it is wider than 58% of the screen it
			// drops to size 24 (scaled pixels). For example, on a 1080-pixel-wide screen the limit
			// is 626.4 pixels.
			float width = paint.measureText(mCenterText.getText().toString()); 
			DisplayMetrics dm = getResources().getDisplayMetrics(); 
			if(width > dm.widthPixels * 0.58f){
				mCenterText.setTextSize(24);
			}
		}
		else{
			mCenterText.setVisibility(View.INVISIBLE);
		}		
		
			
		//LeftButton Setting (ImageButton OR TextButton)
		attr = mAttrs.getAttributeValue(mSchemas, "textBtn");
		// Without this attribute the left part stays an image button.
		if(attr != null) {
			mLeftBtnTextType = mAttrs.getAttributeBooleanValue(mSchemas, "textBtn", false);
		}
		attr = mAttrs.getAttributeValue(mSchemas, "btn_left_src");
		if(!mLeftBtnTextType) {//Image Button
			mLeftTextButton.setVisibility(View.INVISIBLE);
			//Leftbutton Image Setting if defined
			if(attr != null) {
				mLeftButton.setVisibility(View.VISIBLE);
				// A value that is not a resource reference falls back to
				// R.drawable.btn_drawable_header_back.
				resourceId = mAttrs.getAttributeResourceValue(mSchemas,
						"btn_left_src", R.drawable.btn_drawable_header_back);
				mLeftButton.setBackgroundResource(resourceId);
			} else {
				mLeftButton.setVisibility(View.INVISIBLE);
			}
		} else {//Text Button
			// In text mode the image layout is hidden outright; the text button is shown only when
			// btn_left_src is given.
			mLeftButtonLayout.setVisibility(View.INVISIBLE);
			if(attr != null) {
				mLeftTextButton.setVisibility(View.VISIBLE);
				resourceId = mAttrs.getAttributeResourceValue(mSchemas,
						"btn_left_src", R.drawable.btn_drawable_header_done);
				mLeftTextButton.setBackgroundResource(resourceId);
				
				resourceId = mAttrs.getAttributeResourceValue(mSchemas,
						"set_left_text", 0);
				if(resourceId != 0)
					mLeftTextButton.setText(resourceId);
				
				resourceId = mAttrs.getAttributeResourceValue(mSchemas, "set_left_textColor", 0);
				SmartLog.i("SpinnerHeaderView", "resourceId : " + resourceId);
				if(resourceId != 0){
					setLeftTextColor(resourceId);
				}
				mLeftTextButton.setTypeface(Global.getTypeface("FONT1"));
			} else {
				mLeftTextButton.setVisibility(View.INVISIBLE);
			}
		}
		
		//RightButton Setting
		attr = mAttrs.getAttributeValue(mSchemas, "btn_right_src");
		if(attr != null) {
			mRightButton.setVisibility(View.VISIBLE);
			resourceId = mAttrs.getAttributeResourceValue(mSchemas,
					"btn_right_src", R.drawable.btn_drawable_header_done);
			mRightButton.setBackgroundResource(resourceId);
			
			resourceId = mAttrs.getAttributeResourceValue(mSchemas,
					"set_right_text", 0);
			if(resourceId != 0)
				mRightButton.setText(resourceId);
			resourceId = mAttrs.getAttributeResourceValue(mSchemas, "set_right_textColor", 0);
			SmartLog.i("SpinnerHeaderView", "resourceId : " + resourceId);
			if(resourceId != 0){
				setRightTextColor(resourceId);
			}
			mRightButton.setTypeface(Global.getTypeface("FONT1"));
		} else {
			// Unlike the other parts, an absent right button is GONE, so it takes no layout space.
			mRightButton.setVisibility(View.GONE);
		}
		
		
		addView(mRoot);
	}
	
	public void setCenterText(String name) {
		mCenterText.setVisibility(View.VISIBLE);
		mCenterText.setText(name);
	}
	
	public void setRightButtonText(String name) {
		mRightButton.setText(name);
	}
	
	public void setCenterText(int resourceId) {
		mCenterText.setVisibility(View.VISIBLE);
		mCenterText.setText(resourceId);
	}
	
	public void setRightButtonText(int resourceId) {
		mRightButton.setText(resourceId);
	}
	
	/**
	 * Loads a color state list resource so the text color can change with the view's state;
	 * setContentView uses this for the attribute-given color.
	 */
	public void setCenterTextColor(int resourceId){
		ColorStateList colors = getResources().getColorStateList(resourceId);
		mCenterText.setTextColor(colors);
	}
	
	public void setLeftTextColor(int resourceId){
		ColorStateList colors = getResources().getColorStateList(resourceId);
		mLeftTextButton.setTextColor(colors);
	}
	
	public void setRightTextColor(int resourceId){
		ColorStateList colors = getResources().getColorStateList(resourceId);
		mRightButton.setTextColor(colors);
	}
	
	public void setCenterTextColor(ColorStateList color){
		mCenterText.setTextColor(color);
	}
	
	public void setRightTextColor(ColorStateList color){
		mRightButton.setTextColor(color);
	}
	
	/**
	 * Only stores the listener; no click reaches it until setButtonClickable attaches
	 * mViewOnClickListener.
	 */
	public void setOnClickHeaderListener(SpinnerHeaderListener listener) {
		mHeaderListener = listener;
	}
	
	public void setImageFunctionButton(int resId) {
		if(mRightButton != null)
			mRightButton.setBackgroundResource(resId);
	}
	
	public void setColorFunctionButton(ColorStateList colors) {
		if(mRightButton != null)
			mRightButton.setTextColor(colors);
	}
	
	public void setTextFunctionButton(int resourceId) {
		if(mRightButton != null)
			mRightButton.setText(resourceId);
	}
	
	public void setFunctionButtonClickable(boolean clickable){
		mRightButton.setClickable(clickable);
	}
	
	public void setVisibilityFunctionButton(int visibility) {
		if(mRightButton != null)
			mRightButton.setVisibility(visibility);
	}
	
	/**
	 * Each flag attaches or removes the shared click listener on one part. Turning the title off
	 * also hides the spinner image and forces white title text, overriding any color set before.
	 * For the left part only the view matching mLeftBtnTextType gets the listener, but both lose
	 * it when previous is false.
	 */
	public void setButtonClickable(boolean text, boolean previous, boolean function) {
		if(text) {
			mCenter.setOnClickListener(mViewOnClickListener);
		} else {
			mCenter.setOnClickListener(null);
			mSpinnerBtnImage.setVisibility(View.GONE);
			mCenterText.setTextColor(Color.WHITE);
		}
		
		if(previous) {
			if(!mLeftBtnTextType) {
				mLeftButtonLayout.setOnClickListener(mViewOnClickListener);
			} else {
				mLeftTextButton.setOnClickListener(mViewOnClickListener);
			}
		}else {
			mLeftButtonLayout.setOnClickListener(null);
			mLeftTextButton.setOnClickListener(null);
		}
		
		if(function) {
			mRightButton.setOnClickListener(mViewOnClickListener);
		} else { 
			mRightButton.setOnClickListener(null);
		}
	}
	
	/**
	 * Single handler for every part: it compares the clicked view with the fields to pick a
	 * callback and ignores clicks while no listener is set. Both left views map to
	 * onPreviousButtonClick.
	 */
	OnClickListener mViewOnClickListener = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			if(mHeaderListener != null) {
				if(v == mLeftButtonLayout) {
					mHeaderListener.onPreviousButtonClick(v);
				} else if (v == mLeftTextButton) {
					mHeaderListener.onPreviousButtonClick(v);
				} else if (v == mCenter) {
					mHeaderListener.onTitleTextClick(v);
				} else if (v == mRightButton) {
					mHeaderListener.onFunctionButtonClick(v);
				}
			}
		}
	};
	
	/**
	 * Callbacks for the left, title and right parts, invoked from mViewOnClickListener.
	 */
	public interface SpinnerHeaderListener {
		public void onPreviousButtonClick(View view);
		public void onTitleTextClick(View view);
		public void onFunctionButtonClick(View view);
	}
}
