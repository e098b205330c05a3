/*
 * Shows one filter per list row with its title, icon, description, signature and, for market
 * filters, a mark and the server id. getView reuses rows through a holder kept in the row's tag
 * and rebinds every field on each call. This is needed because recycled rows keep whatever the
 * previous filter set. Clicks on a row's main view go to the listener set through setListener,
 * with the view tagged by its position.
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
import com.obrara.mhm.view.ImageFilteringView;

import java.util.ArrayList;

public class FilterListLoaderAdapter extends BaseAdapter {
	private LayoutInflater inflater;
	private Activity context;
	private ArrayList<FilterData> src;
	private FilterThumbnailActivity.SelectedListener listener;

	public FilterListLoaderAdapter(Activity context, ArrayList<FilterData> src) {
		this.context = context;
		this.inflater = (LayoutInflater)this.context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
		this.src = src;
	}
	public void setListener(FilterThumbnailActivity.SelectedListener listener) {
		this.listener = listener;
	}
	public int getCount() {
		// One row per filter; 0 while the activity is finishing or when there is no list.
		return (src != null && !context.isFinishing()) ? src.size() : 0;
	}
	public Object getItem(int position) {
		return src != null ? src.get(position) : null;
	}
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		FilterViewHolder holder;
        
        if (convertView == null) {
        	convertView = inflater.inflate(R.layout.filter_thumbnail_list_item_layout, parent, false);
        	
            holder = new FilterViewHolder();
        	
            holder.mainView = (ViewGroup)convertView.findViewById(R.id.MainBg);
            holder.icon = (com.obrara.mhm.view.ImageFilteringView)convertView.findViewById(R.id.ListIcon);
            holder.name = (TextView)convertView.findViewById(R.id.FilterName);
            holder.dec = (TextView)convertView.findViewById(R.id.FilterDec);
            holder.producer = (TextView)convertView.findViewById(R.id.Producer);
            holder.producerIcon = (ImageView)convertView.findViewById(R.id.ProducerIcon);
            holder.marketFilterMark = (ImageView)convertView.findViewById(R.id.MarketFilterMark);
            holder.serverId = (TextView)convertView.findViewById(R.id.FilterServerId);
            convertView.setTag(holder);
        }
        else {
        	holder = (FilterViewHolder)convertView.getTag();
        }
    	// The icon is cleared before setImageLocalId so that a recycled row does not show the
    	// previous filter's icon.
    	holder.icon.setImageBitmap(null);
        holder.name.setText(src.get(position).mTitle);
    	holder.name.setTypeface(Global.getTypeface("HELVETICA_BOLD"));
    	holder.icon.setTag(src.get(position));
    	holder.icon.setImageLocalId(src.get(position), 2);
    	
    	// server ids from 1000 on mark filters from the market
    	if(src.get(position).mServerId != 0 && src.get(position).mServerId >= 1000) {
    		holder.marketFilterMark.setVisibility(View.VISIBLE);
    		holder.serverId.setText(String.valueOf(src.get(position).mServerId));
    		holder.serverId.setVisibility(View.VISIBLE);
    	}
    	else {
    		// INVISIBLE keeps the space of the market mark, while GONE drops the server id text
    		// from the layout.
    		holder.marketFilterMark.setVisibility(View.INVISIBLE);
    		holder.serverId.setVisibility(View.GONE);
    	}
    	
    	holder.dec.setText(src.get(position).mDescription);
        holder.producer.setText(src.get(position).mSignature);
        holder.dec.setTypeface(Global.getTypeface("HELVETICA"));
        holder.producer.setTypeface(Global.getTypeface("HELVETICA"));
        
        // Rows alternate white and gray backgrounds by position.
        if(position %2 == 0) {
        	holder.mainView.setBackgroundResource(R.drawable.list_bg_white_press);
        }  
        else {
        	holder.mainView.setBackgroundResource(R.drawable.list_bg_gray_press);
        }
        
        // Here the position equals the filter's index in src, so getItem on the tag returns the
        // clicked filter.
        holder.mainView.setTag(position);
        holder.mainView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				if(listener != null) {
					listener.onItemClick(view);
				}
			}
		});
        return convertView;
	}
    /**
     * Per-row view references. The layout field is never assigned in this adapter.
     */
    public class FilterViewHolder
    {
    	RelativeLayout layout;
    	ImageFilteringView icon;
        TextView name;
        TextView dec;
        TextView producer;
        ViewGroup mainView;
        ImageView producerIcon;
        ImageView marketFilterMark;
        TextView serverId;
    }
}
