/*
 * Feeds an expandable list in which each group is a parent item whose header shows its path, and
 * each child row holds up to four thumbnail slots. getChildrenCount turns a parent's child list
 * into rows of four, rounding up. getChildView maps row r, slot i to child index r*4+i. Each
 * slot's bitmap comes from the memory cache via ImageThumbMemoryLoader or is queued for loading.
 * Tapping a slot opens the crop screen only if the loader has marked the item valid. Nothing is
 * shown until setData supplies a list; a null list gives zero groups.
 */
package com.obrara.mhm.gallery;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.obrara.mhm.R;
import com.obrara.mhm.activities.CropPictureActivity;
import com.obrara.mhm.activities.ImageGalleryActivity;
import com.obrara.mhm.activities.ImageGalleryActivity.ChildItemObject;
import com.obrara.mhm.activities.ImageGalleryActivity.ParentItemObject;
import com.obrara.mhm.view.RotateImageView;
import com.obrara.mhm.view.ToastManager;

import java.util.ArrayList;

public class ImageGalleryAdapter extends BaseExpandableListAdapter {
	/**
	 * Thumbnail slots per child row; getChildrenCount, getChildView and ItemHolder all rely on it,
	 * so the row layout must have this many slots.
	 */
	private static final int CHILD_VIEW_COUNT = 4;

	private ImageGalleryActivity mActivity;
	private LayoutInflater mLayoutInflater;
	private ArrayList<ParentItemObject> mItems;
	/**
	 * One listener serves every slot of every row and reads the ChildItemObject copy set as the
	 * slot's tag in getChildView. valid becomes true on a cache hit or a successful load and false
	 * when decoding fails.
	 */
	private View.OnClickListener imageViewOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			ChildItemObject data = (ChildItemObject) v.getTag();

			if (!data.valid) {
				ToastManager.show(mActivity.getApplicationContext(), R.string.collage_gallery_select_photo_invalid, Toast.LENGTH_SHORT);
			} else {
				Intent intent = new Intent();
				// The item's data string is parsed as a Uri and handed through an Intent to
				// CropPictureActivity's intent factory.
				intent.setData(Uri.parse(data.data));
				mActivity.startActivity(CropPictureActivity.createCropPictureIntent(mActivity, intent));
			}
		}
	};

	public ImageGalleryAdapter(ImageGalleryActivity activity) {
		mActivity = activity;
		mLayoutInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	/**
	 * Keeps the caller's list reference and asks the list to re-query counts and views.
	 */
	public void setData(ArrayList<ParentItemObject> items) {
		mItems = items;
		notifyDataSetChanged();
	}

	/**
	 * Cached in the row's tag so recycled rows skip findViewById; index i in all three arrays
	 * refers to the same slot.
	 */
	public static class ItemHolder {
		public View[] bgView;
		public RotateImageView[] imageView;
		public TextView[] textView;

		public ItemHolder() {
			bgView = new View[CHILD_VIEW_COUNT];
			imageView = new RotateImageView[CHILD_VIEW_COUNT];
			textView = new TextView[CHILD_VIEW_COUNT];
		}
	}

	@Override
	public ChildItemObject getChild(int groupPosition, int childPosition) {
		// Returns null when no data has been set or the group entry is null.
		return mItems != null && mItems.get(groupPosition) != null ? mItems.get(groupPosition).child.get(childPosition) : null;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		// Ids are plain positions, which hasStableIds reports as stable.
		return childPosition;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
		ItemHolder holder;
		if (convertView == null) {
			convertView = mLayoutInflater.inflate(R.layout.image_gallery_grid_item, parent, false);

			holder = new ItemHolder();
			holder.bgView[0] = convertView.findViewById(R.id.ImageLayout1);
			holder.bgView[1] = convertView.findViewById(R.id.ImageLayout2);
			holder.bgView[2] = convertView.findViewById(R.id.ImageLayout3);
			holder.bgView[3] = convertView.findViewById(R.id.ImageLayout4);
			holder.imageView[0] = (RotateImageView) convertView.findViewById(R.id.imageItem1);
			holder.imageView[1] = (RotateImageView) convertView.findViewById(R.id.imageItem2);
			holder.imageView[2] = (RotateImageView) convertView.findViewById(R.id.imageItem3);
			holder.imageView[3] = (RotateImageView) convertView.findViewById(R.id.imageItem4);
			holder.imageView[0].setOnClickListener(imageViewOnClickListener);
			holder.imageView[1].setOnClickListener(imageViewOnClickListener);
			holder.imageView[2].setOnClickListener(imageViewOnClickListener);
			holder.imageView[3].setOnClickListener(imageViewOnClickListener);
			holder.textView[0] = (TextView) convertView.findViewById(R.id.textItem1);
			holder.textView[1] = (TextView) convertView.findViewById(R.id.textItem2);
			holder.textView[2] = (TextView) convertView.findViewById(R.id.textItem3);
			holder.textView[3] = (TextView) convertView.findViewById(R.id.textItem4);

			convertView.setTag(holder);
		} else {
			holder = (ItemHolder) convertView.getTag();
		}

		// Rows alternate between white and the list background colour by row parity.
		if (childPosition % 2 == 0) {
			convertView.setBackgroundResource(android.R.color.white);
		} else {
			convertView.setBackgroundResource(R.color.edit_sticker_list_background_color);
		}

		int i;

		// Every slot is reset first, because a recycled row can still carry an earlier bitmap,
		// clickable state or hidden background.
		for (i = 0; i < CHILD_VIEW_COUNT; i++) {
			holder.imageView[i].setImageBitmap(null);
			holder.imageView[i].setClickable(false);
			holder.bgView[i].setVisibility(View.VISIBLE);
		}

		if (mItems != null) {
			ParentItemObject item = mItems.get(groupPosition);

			if (item != null && item.child != null) {
				for (i = 0; i < CHILD_VIEW_COUNT; i++) {
					// With 10 children there are 3 rows; row 2 covers indices 8 to 11, so slots 2
					// and 3 fall past the end and are hidden.
					if (childPosition * CHILD_VIEW_COUNT + i >= item.child.size()) {
						holder.bgView[i].setVisibility(View.INVISIBLE);
					} else {
						ChildItemObject child = item.child.get(childPosition * CHILD_VIEW_COUNT + i);
						if (child != null) {
							// Only the strings "90", "180" and "270" rotate the image; null, "0"
							// or any other value gives no rotation.
							if (child.orientation != null  && (child.orientation.equals("90") || child.orientation.equals("180") || child.orientation.equals("270"))) {
								holder.imageView[i].setImageRotation(Float.valueOf(child.orientation));
							} else {
								holder.imageView[i].setImageRotation(0.0f);
							}

							// A slot stays hidden unless the child has a nonzero id and a
							// description.
							holder.bgView[i].setVisibility(View.INVISIBLE);

							if (child.id != 0 && child.desc != null) {
								holder.bgView[i].setVisibility(View.VISIBLE);
								// The tag is a fresh copy; the loader captures this object and
								// later compares the view's tag to it by reference to detect that
								// the view was rebound.
								holder.imageView[i].setTag(new ChildItemObject(child.id, child.desc, child.orientation, child.data));

								// On a cache hit the slot is clickable at once and getCachedImage
								// marks the copy valid; otherwise it stays unclickable until the
								// loader posts a result, and no load is queued once the activity
								// is finishing.
								Bitmap bm = ImageThumbMemoryLoader.getCachedImage(holder.imageView[i]);

								if (bm != null) {
									holder.imageView[i].setClickable(true);
									holder.imageView[i].setImageBitmap(bm);
								} else if (!mActivity.isFinishing()) {
									ImageThumbMemoryLoader.getInstance().addToLoadList(holder.imageView[i]);
								}

								holder.textView[i].setText(child.desc);
							}
						}
					}
				}
			}
		}

		return convertView;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		// Rounds up: 9 children give ceil(2.25) = 3 rows, 8 give 2. A non-null group must have a
		// non-null child list here.
		return mItems != null && mItems.get(groupPosition) != null ? (int) Math.ceil(mItems.get(groupPosition).child.size() / (float) CHILD_VIEW_COUNT) : 0;
	}

	@Override
	public ParentItemObject getGroup(int groupPosition) {
		return mItems == null? null : mItems.get(groupPosition);
	}

	@Override
	public int getGroupCount() {
		return mItems == null? 0 : mItems.size();
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		// A recycled header is reused as the TextView built by getGenericView.
		TextView view = (TextView) convertView;

		if (view == null) {
			view = getGenericView(groupPosition);
		}

		if (getGroup(groupPosition) != null) {
			view.setText(getGroup(groupPosition).path);
		}

		// The title colour marks expanded groups; the background then alternates by group parity.
		if (isExpanded) {
			view.setTextColor(mActivity.getResources().getColor(R.color.filter_title_text_color));
		} else {
			view.setTextColor(mActivity.getResources().getColor(R.color.filter_desc_text_color));
		}

		if (groupPosition % 2 == 0) {
			view.setBackgroundResource(R.drawable.list_bg_white_press);
		} else {
			view.setBackgroundResource(R.drawable.list_bg_gray_press);
		}

		return view;
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	/**
	 * Builds a group header in code; getDimension returns pixel values, so height and padding are
	 * set in pixels, and the view id is the group position.
	 */
	public TextView getGenericView(int groupPosition) {
		Resources r = mActivity.getResources();
		float height = r.getDimension(R.dimen.image_gallery_group_height);
		float paddingLeft = r.getDimension(R.dimen.image_gallery_group_padding);

		AbsListView.LayoutParams lp = new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) height);

		TextView textView = new TextView(mActivity);
		textView.setId(groupPosition);
		textView.setLayoutParams(lp);
		textView.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
		textView.setPadding((int) paddingLeft, 0, 0, 0);
		// getDimension returns pixels, so the size is set in pixels.
		textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, r.getDimension(R.dimen.image_gallery_group_textsize));

		return textView;
	}
}
