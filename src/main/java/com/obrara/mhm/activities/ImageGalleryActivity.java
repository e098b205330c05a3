/*
 * Shows the device's photos grouped by media-store bucket in an expandable list, with one group
 * per bucket and one child row per image. Each resume and each press of the header's function
 * button starts an ImageGalleryLoader. The loader queries the buckets, then each bucket's images,
 * on a background thread, and hands the built groups to the adapter in onPostExecute. mSortType is
 * the state the header and the loader share: it picks the order column and what each child's
 * description shows. Thumbnail memory is released on pause, and cached thumbnail files are deleted
 * on destroy.
 */
package com.obrara.mhm.activities;

import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ProgressBar;

import com.obrara.mhm.R;
import com.obrara.mhm.gallery.ImageGalleryAdapter;
import com.obrara.mhm.gallery.ImageThumbMemoryLoader;
import com.obrara.mhm.log.SmartLog;
import com.obrara.mhm.utilities.ContentResolverUtil;
import com.obrara.mhm.view.CameraProgressDialog;
import com.obrara.mhm.view.SpinnerHeaderView;
import com.obrara.mhm.view.SpinnerHeaderView.SpinnerHeaderListener;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class ImageGalleryActivity extends BaseActivity {
	/**
	 * Selects both the image query's order column and the text stored in each ChildItemObject's
	 * desc.
	 */
	private enum SortType {
		SORT_TYPE_BY_TIME,
		SORT_TYPE_BY_NAME
	}
	
	/**
	 * One image row: id, data and orientation come straight from the media-store columns, and desc
	 * holds either the title or the formatted date taken, depending on the sort mode the loader
	 * ran with. The loader in this file never sets valid, so it stays false.
	 */
	public static class ChildItemObject implements Cloneable {
		public int id;
		public String desc;
		public String orientation;
		public String data;
		public boolean valid;

		public ChildItemObject() {
			super();
		}

		public ChildItemObject(int id, String desc, String orientation,
				String data) {
			super();
			this.id = id;
			this.desc = desc;
			this.orientation = orientation;
			this.data = data;
		}
	}

	/**
	 * One bucket group. path is the display label, the bucket name followed by its image count: a
	 * bucket named Camera with 12 images gives "Camera (12)". child holds that bucket's images in
	 * query order.
	 */
	public static class ParentItemObject {
		public String path;
		public ArrayList<ChildItemObject> child;
	}

	private static final String TAG = ImageGalleryActivity.class.getSimpleName();

	/**
	 * Columns for the first query, which only needs each bucket's id and display name.
	 */
	private static final String[] BUCKET_PROJECTION = new String[] {
		MediaStore.Images.ImageColumns.BUCKET_ID,
		MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME,
	};

	/**
	 * Columns read into each ChildItemObject: _ID to id, DATA to data, TITLE or DATE_TAKEN to
	 * desc, and ORIENTATION to orientation.
	 */
	public static final String[] ORIGINAL_IMAGE_PROJECTION = new String[] {
		MediaStore.Images.ImageColumns._ID,
		MediaStore.Images.ImageColumns.DATA,
		MediaStore.Images.ImageColumns.DATE_TAKEN,
		MediaStore.Images.ImageColumns.TITLE,
		MediaStore.Images.ImageColumns.ORIENTATION
	};
	
	/**
	 * Static and shared by every load; it turns DATE_TAKEN milliseconds into a year-month-day
	 * string in the device's default locale.
	 */
	private static final SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());

	private CameraProgressDialog mCameraProgressDialog;
	private SpinnerHeaderView mHeaderView;
	private ExpandableListView mListView;
	private ImageGalleryAdapter mExpandableListAdapter;
	private ProgressBar mProgressBar;
	
	/**
	 * Starts at time order, so the first resume loads by DATE_TAKEN, newest first.
	 */
	private SortType mSortType = SortType.SORT_TYPE_BY_TIME;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.image_gallery_layout);
		setupWidget();
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Reloads on every resume in the sort order the header shows.
		initImages(mSortType == SortType.SORT_TYPE_BY_NAME ? MediaStore.Images.ImageColumns.DISPLAY_NAME : MediaStore.Images.ImageColumns.DATE_TAKEN);
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Frees the thumbnail memory cache while the screen is hidden; onResume reloads the list
		// when the screen comes back.
		ImageThumbMemoryLoader.release();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		if (mCameraProgressDialog != null) {
			mCameraProgressDialog.hide();
		}
		
		// Every cached thumbnail file is removed only when the activity is destroyed, not on
		// pause.
		ImageThumbMemoryLoader.deleteCacheFileAll();
	}

	private void setupWidget() {
		// Created here, but within this file it is only ever hidden, in onDestroy.
		mCameraProgressDialog = new CameraProgressDialog(this);
		mCameraProgressDialog.setCancelable(false);

		mHeaderView = (SpinnerHeaderView) findViewById(R.id.collage_image_gallery_header);
		mHeaderView.setOnClickHeaderListener(mHeaderListener);
		mHeaderView.setButtonClickable(false, true, true);

		mListView = (ExpandableListView) findViewById(R.id.collage_image_gallery_list);
		mExpandableListAdapter = new ImageGalleryAdapter(this);
		mListView.setAdapter(mExpandableListAdapter);
		mProgressBar = (ProgressBar) findViewById(R.id.collage_image_gallery_progress);
	}

	private void initImages(String orderBy) {
		// Each call runs a new loader task, and the adapter receives that task's groups in
		// onPostExecute on the UI thread.
		new ImageGalleryLoader().execute(orderBy);
	}

	private SpinnerHeaderListener mHeaderListener = new SpinnerHeaderListener() {

		@Override
		public void onTitleTextClick(View v) {

		}

		@Override
		public void onPreviousButtonClick(View v) {
			finish();
		}

		@Override
		public void onFunctionButtonClick(View v) {
			// mSortType is updated before initImages because the new loader copies mSortType when
			// it is constructed; the button text is set to name the newly chosen mode.
			if (mSortType == SortType.SORT_TYPE_BY_NAME) {
				mHeaderView.setRightButtonText(R.string.header_sort_by_time);
				mSortType = SortType.SORT_TYPE_BY_TIME;
				initImages(MediaStore.Images.ImageColumns.DATE_TAKEN);
			} else if (mSortType == SortType.SORT_TYPE_BY_TIME) {
				mHeaderView.setRightButtonText(R.string.header_sort_by_name);
				mSortType = SortType.SORT_TYPE_BY_NAME;
				initImages(MediaStore.Images.ImageColumns.DISPLAY_NAME);
			}
			// Runs at once on the data the adapter already holds; the reloaded groups arrive only
			// later through setData.
			mExpandableListAdapter.notifyDataSetChanged();
		}
	};

	private class ImageGalleryLoader extends AsyncTask<String, Void, Void> {
		/**
		 * Filled only on the background thread and handed to the adapter in onPostExecute.
		 */
		ArrayList<ParentItemObject> items = new ArrayList<ParentItemObject>();
		// The sort mode this load was started for, taken on the UI thread.
		final SortType sortType = mSortType;

		@Override
		protected Void doInBackground(String... params) {

			Cursor cursor = null;
			try {
				// Outer query over images that have a bucket id, visited in ascending bucket
				// display name; each row triggers one per-bucket query below.
				cursor = ContentResolverUtil.getImageCursor(ImageGalleryActivity.this.getApplicationContext(),
						BUCKET_PROJECTION, MediaStore.Images.ImageColumns.BUCKET_ID + " IS NOT NULL",
						MediaStore.Images.ImageColumns.BUCKET_ID, MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME
								+ " ASC");

				// A null or empty cursor leaves items empty, so onPostExecute sets an empty list.
				if ((cursor != null) && cursor.moveToFirst() && (cursor.getCount() > 0)) {
					do {
						String id = cursor.getString(cursor.getColumnIndex(MediaStore.Images.ImageColumns.BUCKET_ID));
						String name = cursor.getString(cursor
								.getColumnIndex(MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME));

						// The direction is chosen by comparing the passed column name, not
						// mSortType: DATE_TAKEN gives newest first, and DISPLAY_NAME gives
						// ascending names.
						String option = " ASC";
						if (params[0].equals(MediaStore.Images.ImageColumns.DATE_TAKEN)) {
							option = " DESC";
						}
						Cursor imageCursor = null;
						try {
							// Inner query: all images of this bucket, sorted by the passed column
							// and direction.
							imageCursor = ContentResolverUtil.getImageCursor(ImageGalleryActivity.this.getApplicationContext(),
									ORIGINAL_IMAGE_PROJECTION, MediaStore.Images.ImageColumns.BUCKET_ID + " = " + id,
									null, params[0] + option);

							// A bucket whose query returns no rows gets no group at all.
							if (imageCursor != null && imageCursor.moveToFirst()) {
								ParentItemObject parent = new ParentItemObject();
								// The group is added before its children are read, so an exception
								// partway through leaves it in the list with only the children
								// read so far.
								items.add(parent);
								parent.path = name + " (" + imageCursor.getCount() + ")";
								ArrayList<ChildItemObject> children = new ArrayList<ImageGalleryActivity.ChildItemObject>();
								parent.child = children;
								
								do {
									ChildItemObject object = new ChildItemObject();
									object.id = imageCursor.getInt(imageCursor.getColumnIndex(MediaStore.Images.ImageColumns._ID));
									// The description follows this load's sort mode: the title for
									// name sort, the formatted DATE_TAKEN for time sort.
									if (sortType == SortType.SORT_TYPE_BY_NAME) {
										object.desc = imageCursor.getString(imageCursor.getColumnIndex(MediaStore.Images.ImageColumns.TITLE));
									} else if (sortType == SortType.SORT_TYPE_BY_TIME){
										Date date = new Date(imageCursor.getLong(imageCursor.getColumnIndex(MediaStore.Images.ImageColumns.DATE_TAKEN)));
										object.desc = sDateFormat.format(date);
									}
									object.orientation = imageCursor.getString(imageCursor.getColumnIndex(MediaStore.Images.ImageColumns.ORIENTATION));
									object.data = imageCursor.getString(imageCursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA));
									children.add(object);
								} while (imageCursor.moveToNext());
							}
						} catch (Exception e) {
							// A failed bucket query is logged and the loop moves on to the next
							// bucket, while the finally block still closes that bucket's cursor.
							SmartLog.e(TAG, "query gallery failed", e);
						} finally {
							if (imageCursor != null) {
								imageCursor.close();
							}
						}
					} while (cursor.moveToNext());
				}
			} finally {
				// The outer query has no catch, so a failure there propagates out of
				// doInBackground after the cursor is closed.
				if (cursor != null) {
					cursor.close();
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// Runs on the UI thread: hides the progress bar and replaces the adapter's groups with
			// this load's list.
			mProgressBar.setVisibility(View.GONE);
			mExpandableListAdapter.setData(items);
		}
	}

}
