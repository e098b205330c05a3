/*
 * Feeds a slider of filter previews: each row shows the shared preview bitmap under a view that
 * renders one FilterData over it. setData replaces the list, and setApplyFilter switches to a
 * single-item mode where every position maps to the chosen filter; clear leaves that mode and
 * empties the list. Each change calls notifyDataSetChanged so the attached view rebuilds its rows.
 */
package com.obrara.mhm.preview;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.obrara.mhm.R;
import com.obrara.mhm.filter.FilterData;
import com.obrara.mhm.filter.FilterManager;
import com.obrara.mhm.view.ImageFilteringView;
import com.obrara.mhm.view.ImageRatioLayout;

import java.util.ArrayList;

public class ImageSliderAdapter extends BaseAdapter {

    private static class ViewHolder {
        ImageRatioLayout layout;
        ImageView originalImage;
        ImageFilteringView filteredImage;
    }

    private LayoutInflater mInflater;

    private ArrayList<FilterData> mFilterList = new ArrayList<FilterData>();
    /**
     * -1 means show every filter; any other value must stay a valid index into mFilterList,
     * because setData does not reset it.
     */
    private int mApplyFilterPosition = -1;

    public ImageSliderAdapter(Context context) {
        mInflater = LayoutInflater.from(context);
    }

    public void setData(ArrayList<FilterData> list) {
        mFilterList.clear();
        mFilterList.addAll(list);
        notifyDataSetChanged();
    }

    public void clear() {
        mApplyFilterPosition = -1;
        mFilterList.clear();
        notifyDataSetChanged();
    }

    public void setApplyFilter(int position) {
        mApplyFilterPosition = position;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // In single-item mode the count is 1 whatever the list length: five filters with position
        // 3 applied give a count of 1.
        return mFilterList != null ? mApplyFilterPosition != -1 ? 1 : mFilterList.size() : 0;
    }

    @Override
    public FilterData getItem(int position) {
        return mFilterList != null ? mApplyFilterPosition != -1 ? mFilterList.get(mApplyFilterPosition) : mFilterList.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return mFilterList != null ? mApplyFilterPosition != -1 ? mFilterList.get(mApplyFilterPosition).mServerId : mFilterList.get(position).mServerId
                : -1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder holder = null;
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.filter_adjust_item, null, false);
            holder = new ViewHolder();

            holder.filteredImage = (ImageFilteringView) convertView.findViewById(R.id.ratio_image_view);
            holder.layout = (ImageRatioLayout) convertView.findViewById(R.id.preview_item_layout);
            // The preview bitmap is read only when a row is first inflated; recycled rows keep
            // whatever bitmap they got at that time.
            holder.layout.setOriginalImage(FilterManager.getInstance().getPreviewBitmap());

            holder.originalImage = (ImageView) convertView.findViewById(R.id.OriginalImage);
            holder.originalImage.setImageBitmap(FilterManager.getInstance().getPreviewBitmap());

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        FilterData data = null;

        // Mirrors getItem: in single-item mode the row's own position is ignored and the applied
        // filter is drawn.
        if (mApplyFilterPosition != -1) {
            data = mFilterList.get(mApplyFilterPosition);
        } else {
            data = mFilterList.get(position);
        }

        if (data != null) {
            holder.filteredImage.setPreviewImageAfterSetThumbnail(true);
            holder.filteredImage.setImageLocalId(data, 2);
        }

        return convertView;
    }
}
