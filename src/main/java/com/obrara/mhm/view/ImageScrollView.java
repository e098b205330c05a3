/*
 * A horizontal strip of named thumbnail items with a single selection marker. The constructor
 * builds one horizontal LinearLayout child, except in the layout editor. Each addSubView inflates
 * an item and appends its select icon and name at the same index in mIcons and mNames. Selecting,
 * whether by click or by setSelectView, hides every icon and then shows one. setSelectView also
 * scrolls the strip to the item's position.
 */
package com.obrara.mhm.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obrara.mhm.Global;
import com.obrara.mhm.R;

import java.util.ArrayList;

public class ImageScrollView extends HorizontalScrollView
{
    private static final String TAG = ImageScrollView.class.getSimpleName();
    private LinearLayout mLinearLayout;
    private Context mContext;
    private float mDensity;
    private ItemClickListener mListener;
    /**
     * Parallel to mNames: entry i of both lists belongs to the i-th added item. Both lists are
     * only ever appended to.
     */
    private ArrayList<ImageView> mIcons;
    private ArrayList<String> mNames;

    public ImageScrollView(Context context)
    {
        super(context);
        mContext = context;

        // In edit mode the sub layout is not built, so mIcons and mNames stay null.
        if(!isInEditMode())
        {
            createSubLayout();
        }
    }

    public ImageScrollView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        mContext = context;

        if(!isInEditMode())
        {
            createSubLayout();
        }
    }




    /**
     * Empty; all setup happens in the constructors.
     */
    public void init() {}

    public void setListener(ItemClickListener listener)
    {
        mListener = listener;
    }

    public void setSelectView(String name)
    {
        // If no name matches, index stays 0: the icons are left unchanged and the strip scrolls
        // back to the start.
        int index = 0;
        int length = mNames.size();

        for (int i=0; i<length; i++)
        {
            if (mNames.get(i).equals(name))
            {
                hideAllIcon();
                ImageView iv = mIcons.get(i);
                iv.setVisibility(View.VISIBLE);
                index = i;
                break;
            }
        }

        // Assumes every item is exactly one item size wide; e.g. index 3 with an 80 px item size
        // scrolls to x = 240.
        int position = (int) (index * getResources().getDimension(R.dimen.filter_editor_scroll_view_item_size));
        super.smoothScrollTo(position, 0);
    }

    private void createSubLayout()
    {
        setHorizontalScrollBarEnabled(false);

        DisplayMetrics dm = getResources().getDisplayMetrics();
        mDensity = dm.density;

        mLinearLayout = new LinearLayout(mContext);
        mLinearLayout.setOrientation(LinearLayout.HORIZONTAL);

        android.view.ViewGroup.LayoutParams params = new android.view.ViewGroup.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT,
                (int)getResources().getDimension(R.dimen.filter_editor_scroll_view_item_size));

        addView(mLinearLayout, params);

        mIcons = new ArrayList<ImageView>();
        mNames = new ArrayList<String>();
    }

    public void addSubView(Bitmap bm, String name)
    {
        LayoutInflater li = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View view = li.inflate(R.layout.image_scroll_view_menu_item_layout, mLinearLayout, false);

        ImageView img = (ImageView)view.findViewById(R.id.Thumb);
        final TextView nameView = (TextView)view.findViewById(R.id.Name);
        final ImageView icon = (ImageView)view.findViewById(R.id.SelectIcon);

        img.setImageBitmap(bm);
        nameView.setText(name);

        mIcons.add(icon);
        mNames.add(name);

        // The item named "none" starts out marked as selected, with its label in the FONT1
        // typeface.
        if (name.equals("none"))
        {
            icon.setVisibility(View.VISIBLE);
            nameView.setVisibility(View.VISIBLE);
            nameView.setTypeface(Global.getTypeface("FONT1"));
        }


        // The click handler is attached only if setListener was called before this item was added.
        // Items added earlier stay unclickable.
        if (null != mListener)
        {
            view.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    if (null != mListener)
                    {
                        hideAllIcon();
                        icon.setVisibility(View.VISIBLE);

                        // The reported name is the label text, which is the name passed to
                        // addSubView.
                        mListener.onItemClick(view, nameView.getText().toString());
                    }
                }
            });
        }

        mLinearLayout.addView(view);
    }

    public void hideAllIcon()
    {
        int length = mIcons.size();
        for (int i=0; i<length; i++)
        {
            ImageView iv = mIcons.get(i);
            iv.setVisibility(View.GONE);
        }
    }


    public interface ItemClickListener
    {
        public void onItemClick(View clickedView, String filterName);
    }

}
