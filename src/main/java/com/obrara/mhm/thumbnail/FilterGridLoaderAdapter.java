/*
 * Shows a list of filters as grid rows of three, with one adapter position per row. getCount turns
 * the filter count into a row count. getView inflates a row, builds a holder for each of its three
 * children and keeps the holder array as the row's tag for reuse. bindChildView maps each child to
 * a filter index, hides slots past the end of the list and reports clicks to the listener set
 * through setListener.
 */
package com.obrara.mhm.thumbnail;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obrara.mhm.Global;
import com.obrara.mhm.R;
import com.obrara.mhm.activities.FilterThumbnailActivity;
import com.obrara.mhm.filter.FilterData;
import com.obrara.mhm.filter.FilterManager;
import com.obrara.mhm.view.ImageFilteringView;
import com.obrara.mhm.view.ImageRatioLayout;

import java.util.ArrayList;

public class FilterGridLoaderAdapter extends BaseAdapter {
	private LayoutInflater inflater;
	private Activity context;
	private ArrayList<FilterData> src;
	/**
	 * Filters per row. The row layout must also have at least this many children, because getView
	 * reads children 0 to 2.
	 */
	private static final int CHILD_VIEW_COUNT = 3;
	private FilterThumbnailActivity.SelectedListener listener;

	public FilterGridLoaderAdapter(Activity context, ArrayList<FilterData> src) {
		this.context = context;
		this.inflater = (LayoutInflater)this.context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
		this.src = src;
	}
	
	public void setListener(FilterThumbnailActivity.SelectedListener listener) {
		this.listener = listener;
	}
	
	public int getCount() {
		// The count is in rows, not filters. For example, 7 filters give ceil(7 / 3.0) = 3 rows,
		// and the last row shows one filter. It is 0 while the activity is finishing or when there
		// is no list.
		return (src != null && !context.isFinishing()) ? (int)Math.ceil(src.size()/3.0f) : 0;
	}
	
	public Object getItem(int position) {
		// position indexes filters, not rows, so it does not match the row positions used by getView.
		return src != null ? src.get(position) : null;
	}
	
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// This new array is filled only for a freshly inflated row; a recycled row replaces it
		// with the array stored in its tag.
		FilterViewHolder holder[] = new FilterViewHolder[CHILD_VIEW_COUNT];
		
        if (convertView == null) {
        	convertView = inflater.inflate(R.layout.filter_thumbnail_grid_item_layout, parent, false);
        	
            for (int i = 0; i < CHILD_VIEW_COUNT; i++) {
            	holder[i] = getChildView(((ViewGroup)convertView).getChildAt(i));
            }
            convertView.setTag(holder);
        }
        else {
        	holder = (FilterViewHolder[])convertView.getTag();
        }
        
        // Only the first row gets top padding, equal to its right padding. The left and bottom
        // padding are always 0.
        if(position == 0) {
        	convertView.setPadding(0, convertView.getPaddingRight(), convertView.getPaddingRight(), 0);
        }
        else {
        	convertView.setPadding(0, 0 , convertView.getPaddingRight(), 0);
        }
       
        
        // Rows alternate white and gray backgrounds by row position.
        if(position %2 == 0) {
        	convertView.setBackgroundResource(R.drawable.list_bg_white_press);
        }  
        else {
        	convertView.setBackgroundResource(R.drawable.list_bg_gray_press);
        }
        
        for (int i = 0; i < CHILD_VIEW_COUNT; i++) {
        	bindChildView(holder[i], position, i);
        }
        
        return convertView;
	}
	
	private FilterViewHolder getChildView(final View parentView) {
		FilterViewHolder viewHolder = new FilterViewHolder();
		
		viewHolder.mainView = (ImageRatioLayout)parentView.findViewById(R.id.MainBg);
		viewHolder.mainView.setPadding(false);
		
		// Each child starts with the shared preview bitmap from FilterManager as its main image.
		viewHolder.mainView.setOriginalImage(FilterManager.getInstance().getPreviewBitmap());
		viewHolder.icon = (com.obrara.mhm.view.ImageFilteringView)parentView.findViewById(R.id.ListIcon);
        viewHolder.name = (TextView)parentView.findViewById(R.id.FilterName);
    	viewHolder.name.setTypeface(Global.getTypeface("HELVETICA_BOLD"));
    	viewHolder.layout = (RelativeLayout)parentView.findViewById(R.id.FilterGridLayout);
        
    	return viewHolder;
	}

	public void bindChildView(FilterViewHolder viewHolder, final int position, final int subIndex) {
		// Visibility is reset first because a recycled row may have had this slot hidden. For
		// example, with 7 filters, row 2 slot 1 maps to index 7, which is at least 7, so it turns
		// invisible.
		viewHolder.layout.setVisibility(View.VISIBLE);
		
		if(position * CHILD_VIEW_COUNT + subIndex >= src.size()) {
			viewHolder.layout.setVisibility(View.INVISIBLE);
		}
		else {
			FilterData data = src.get(position * CHILD_VIEW_COUNT + subIndex);
	        if(data != null) {
	    		viewHolder.name.setText(data.mTitle);
	        	// Clearing the bitmap before setImageLocalId stops a recycled child from showing
	        	// the previous filter's icon while the new one loads.
	        	viewHolder.icon.setImageBitmap(null);
	        	viewHolder.icon.setTag(data);
	        	viewHolder.icon.setImageLocalId(data, 2);
	        }
			
	        // The tag holds the filter's index in src, so the listener can find the filter from
	        // the clicked view.
	        viewHolder.mainView.setTag(position * CHILD_VIEW_COUNT + subIndex);
	        viewHolder.mainView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if(listener != null) {
						listener.onItemClick(v);
					}
				}
			});
		}
	}


    /**
     * Per-child view references; this adapter fills only layout, icon, name and mainView.
     */
    public class FilterViewHolder
    {
    	RelativeLayout layout;
    	ImageFilteringView icon;
        TextView name;
        TextView dec;
        TextView producer;
        ImageRatioLayout mainView;
        ImageView producerIcon;
        ImageView marketFilterMark;
        TextView serverId;
    }
}
