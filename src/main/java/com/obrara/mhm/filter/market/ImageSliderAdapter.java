/*
 * Supplies list rows that each show a before and an after image for one FilterData entry.
 * Depending on the entry's ids, the images come from the SD card, from FileManager's bitmap
 * resources, or from a download by URL. Clicking either image in the row whose position matches
 * mPosition scales that image up to fill its parent layout. The other image and the row stay
 * disabled until a click on the parent layout scales the image back and re-enables both. All rows
 * share one mRunningAnimation flag, so no click starts a new animation while any scale animation
 * in the adapter is still running.
 */
package com.obrara.mhm.filter.market;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.BaseAdapter;

import com.obrara.mhm.Global;
import com.obrara.mhm.R;
import com.obrara.mhm.file.FileManager;
import com.obrara.mhm.filter.FilterData;
import com.obrara.mhm.view.ImageDownloadView;
import com.obrara.mhm.view.ImageRatioMarketLayout;

import java.util.ArrayList;

public class ImageSliderAdapter extends BaseAdapter
{

    private static final String TAG = ImageSliderAdapter.class.getSimpleName();

    /**
     * Backing list for getCount, getItem and getView. It starts empty, so the adapter shows no
     * rows until setData supplies a list.
     */
    private ArrayList<FilterData> mData = new ArrayList<FilterData>();

    private LayoutInflater mInflater;

    /**
     * Only image clicks whose view tag equals this value start the expand animation, so rows at
     * other positions ignore clicks on their images. Callers set it through setPosition.
     */
    private int mPosition;

    /**
     * Shared across all rows. It is set when an expand or collapse animation starts and cleared in
     * that animation's onAnimationEnd.
     */
    private boolean mRunningAnimation = false;

    public ImageSliderAdapter( Context ctx )
    {
        mInflater = LayoutInflater.from(ctx);
    }

    /**
     * Keeps a reference to the caller's list rather than a copy. A null argument leaves the
     * current list in place, but the view is still notified.
     */
    public void setData( ArrayList<FilterData> filterDataArray )
    {
        if( filterDataArray != null )
        {
            mData = filterDataArray;
        }
        notifyDataSetChanged();
    }

    public void setPosition( int position )
    {
        mPosition = position;
    }

    /**
     * Expands the before image over its row, pivoting on the top-left corner. It disables the
     * after image so that the layout click listener can later tell which image is expanded.
     */
    private OnClickListener mBeforeImageClickListener = new OnClickListener()
    {
        @Override
        public void onClick( View v )
        {
            // The tag holds the row position written in getView.
            if( !mRunningAnimation && mPosition == ( (Integer) v.getTag() ).intValue() )
            {
                v.setClickable(false);

                // The click does nothing further when the image has no ViewGroup parent.
                final ViewGroup parent = getParentView(v);
                if( parent != null )
                {
                    parent.findViewById(R.id.AfterImage).setClickable(false);
                    parent.findViewById(R.id.AfterImage).setEnabled(false);
                    // Enables the layout click that collapses the expanded image.
                    parent.setClickable(true);

                    mRunningAnimation = true;

                    // Raises the before image above the after image so the enlarged copy covers
                    // it.
                    v.bringToFront();
                    v.setEnabled(true);

                    // The scale factors make the image fill the parent. For example, a 600x400
                    // parent and a 300x400 image give scaleX 2.0 and scaleY 1.0.
                    float scaleX = (float) parent.getWidth() / v.getWidth();
                    float scaleY = (float) parent.getHeight() / v.getHeight();

                    // With no pivot arguments, ScaleAnimation scales from the view's top-left
                    // corner, so the image grows right and down.
                    Animation scaleAnimation = new ScaleAnimation(1.0f, scaleX, 1.0f, scaleY);
                    scaleAnimation.setDuration(400);
                    scaleAnimation.setAnimationListener(new Animation.AnimationListener()
                        {
                                @Override
                                public void onAnimationStart( Animation animation )
                                {

                                }

                                @Override
                                public void onAnimationRepeat( Animation animation )
                                {

                                }

                                @Override
                                public void onAnimationEnd( Animation animation )
                                {
                                    mRunningAnimation = false;
                                }

                        });
                    // Keeps the enlarged transformation after the 400 ms animation ends instead of
                    // snapping back to the original size.
                    scaleAnimation.setFillAfter(true);
                    v.startAnimation(scaleAnimation);
                }

            }

        }
    };

    /**
     * Mirror of the before listener for the after image, except that it does not call bringToFront
     * and it disables the before image instead.
     */
    private OnClickListener mAfterImageClickListener = new OnClickListener()
    {
        @Override
        public void onClick( View v )
        {
            if( !mRunningAnimation && mPosition == ( (Integer) v.getTag() ).intValue() )
            {
                v.setClickable(false);

                final ViewGroup parent = getParentView(v);
                if( parent != null )
                {
                    parent.findViewById(R.id.BeforeImage).setClickable(false);
                    parent.findViewById(R.id.BeforeImage).setEnabled(false);
                    parent.setClickable(true);

                    mRunningAnimation = true;

                    v.setEnabled(true);

                    float scaleX = (float) parent.getWidth() / v.getWidth();
                    float scaleY = (float) parent.getHeight() / v.getHeight();

                    // The pivot sits at the view's own bottom-right corner, since both pivot
                    // values are 1.0 relative to self. The after image therefore grows left and
                    // up.
                    Animation scaleAnimation = new ScaleAnimation(1.0f, scaleX, 1.0f, scaleY, Animation.RELATIVE_TO_SELF, 1.0f,
                            Animation.RELATIVE_TO_SELF, 1.0f);
                    scaleAnimation.setDuration(400);
                    scaleAnimation.setAnimationListener(new Animation.AnimationListener()
                        {
                                @Override
                                public void onAnimationStart( Animation animation )
                                {

                                }

                                @Override
                                public void onAnimationRepeat( Animation animation )
                                {

                                }

                                @Override
                                public void onAnimationEnd( Animation animation )
                                {
                                    mRunningAnimation = false;
                                }

                        });
                    scaleAnimation.setFillAfter(true);
                    v.startAnimation(scaleAnimation);
                }
            }

        }
    };

    /**
     * Collapses whichever image an image click expanded, then restores the default state of both
     * images.
     */
    private OnClickListener mLayoutImageClickListener = new OnClickListener()
    {
        @Override
        public void onClick( View v )
        {

            if( !mRunningAnimation )
            {
                v.setClickable(false);

                mRunningAnimation = true;

                final View before = v.findViewById(R.id.BeforeImage);
                final View after = v.findViewById(R.id.AfterImage);

                // Shrink whichever image is currently expanded back to its own size
                Animation scaleAnimation;
                View targetView;
                // The image listeners disable only the opposite image, so an enabled before image
                // means the before image was expanded. When both images are enabled, the before
                // branch is taken.
                if( before.isEnabled() )
                {
                    targetView = before;
                    float scaleX = (float) v.getWidth() / before.getWidth();
                    float scaleY = (float) v.getHeight() / before.getHeight();
                    // Runs the expand scale in reverse, from parent size back to 1.0, using the
                    // same pivot as the matching expand animation. No fill-after is set, so the
                    // view's transformation is dropped once the animation ends.
                    scaleAnimation = new ScaleAnimation(scaleX, 1.0f, scaleY, 1.0f);

                }
                else
                {
                    targetView = after;
                    float scaleX = (float) v.getWidth() / after.getWidth();
                    float scaleY = (float) v.getHeight() / after.getHeight();
                    scaleAnimation = new ScaleAnimation(scaleX, 1.0f, scaleY, 1.0f, Animation.RELATIVE_TO_SELF, 1.0f,
                            Animation.RELATIVE_TO_SELF, 1.0f);

                }

                scaleAnimation.setDuration(400);
                targetView.startAnimation(scaleAnimation);
                // The animation only begins on a later draw pass, so attaching the listener after
                // startAnimation still delivers onAnimationEnd.
                scaleAnimation.setAnimationListener(new Animation.AnimationListener()
                    {
                            @Override
                            public void onAnimationStart( Animation animation )
                            {

                            }

                            @Override
                            public void onAnimationRepeat( Animation animation )
                            {

                            }

                            @Override
                            public void onAnimationEnd( Animation animation )
                            {
                                mRunningAnimation = false;
                                // Puts the after image back above the before image, undoing the
                                // bringToFront from the before listener.
                                after.bringToFront();
                                // Restores clickability, which each image listener turned off on
                                // the clicked image and the other image.
                                before.setClickable(true);
                                after.setClickable(true);

                                before.setEnabled(true);
                                after.setEnabled(true);
                            }

                    });

            }

        }
    };

    @Override
    public int getCount()
    {
        return mData.size();
    }

    @Override
    public Object getItem( int position )
    {

        return mData.get(position);
    }

    @Override
    public long getItemId( int position )
    {

        // The item id is the server id, so every local-only entry, where mServerId is 0, reports
        // the same id of 0.
        return mData.get(position).mServerId;
    }

    /**
     * Caches the row's child views in the row view's tag, so that recycled rows skip findViewById.
     */
    public final static class ViewHolder
    {
        public ImageDownloadView beforeImage;

        public ImageDownloadView afterImage;

        ImageRatioMarketLayout mainLayout;

        View imageLayout;

    }

    @Override
    public View getView( int position, View convertView, ViewGroup parent )
    {
        ViewHolder viewHolder = null;
        if( convertView == null )
        {
            // Listeners are attached only when a row is inflated. Recycled rows keep them, and
            // only the position tags below change.
            convertView = mInflater.inflate(R.layout.filter_market_detail_list_item, parent, false);

            viewHolder = new ViewHolder();
            viewHolder.mainLayout = (ImageRatioMarketLayout) convertView.findViewById(R.id.market_detail_list_item_layout);
            viewHolder.imageLayout = convertView.findViewById(R.id.ImageViewLayout);
            viewHolder.beforeImage = (ImageDownloadView) convertView.findViewById(R.id.BeforeImage);
            viewHolder.afterImage = (ImageDownloadView) convertView.findViewById(R.id.AfterImage);

            viewHolder.imageLayout.setOnClickListener(mLayoutImageClickListener);
            viewHolder.beforeImage.setOnClickListener(mBeforeImageClickListener);
            viewHolder.afterImage.setOnClickListener(mAfterImageClickListener);

            convertView.setTag(viewHolder);
        }
        else
        {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // Rewritten on every call, including for recycled views, so the image click listeners
        // compare against this row's current position.
        viewHolder.beforeImage.setTag(Integer.valueOf(position));
        viewHolder.afterImage.setTag(Integer.valueOf(position));

        final FilterData data = mData.get(position);

        if( data != null )
        {
            viewHolder.beforeImage.setRatioLayout(viewHolder.mainLayout);

            // Local-only filter: images are stored on the SD card
            if( data.mServerId == 0 && data.mLocalId != 0 )
            {
                String beforeImageUid = new StringBuffer().append("local_").append(data.mLocalId)
                        .append("_before.jpg").toString();

                Bitmap bitmap = FileManager.getInstance().readFilterDetailImageFromSD(beforeImageUid);
                if( bitmap == null )
                {
                    viewHolder.beforeImage.setImageBitmap(null);
                }
                else
                {
                    viewHolder.beforeImage.setImageBitmap(bitmap);
                }

                String afterImageUid = new StringBuffer().append("local_").append(data.mLocalId)
                        .append("_after.jpg").toString();

                bitmap = FileManager.getInstance().readFilterDetailImageFromSD(afterImageUid);
                if( bitmap == null )
                {
                    viewHolder.afterImage.setImageBitmap(null);
                }
                else
                {
                    viewHolder.afterImage.setImageBitmap(bitmap);
                }

            }
            // Server ids below 1000 are loaded through FileManager.getBitmapResource
            else if( data.mServerId != 0 && data.mServerId < 1000 )
            {
                String imageUid = new StringBuffer().append("server_").append(data.mServerId).append("_before").toString();

                Bitmap bm = FileManager.getInstance().getBitmapResource(imageUid, Global.PREVIEW_SIZE, Global.PREVIEW_SIZE,
                        false, false);

                viewHolder.beforeImage.setImageBitmap(bm);

                imageUid = new StringBuffer().append("server_").append(data.mServerId).append("_after").toString();

                bm = FileManager.getInstance().getBitmapResource(imageUid, Global.PREVIEW_SIZE, Global.PREVIEW_SIZE, false, false);
                viewHolder.afterImage.setImageBitmap(bm);

            }
            // Downloaded filters: use the SD card copy, otherwise download the preview
            else if( data.mServerId >= 1000 )
            {
                String beforeImageUid = new StringBuffer().append("server_").append(data.mServerId).append("_before.jpg")
                        .toString();

                Bitmap bitmap = FileManager.getInstance().readFilterDetailImageFromSD(beforeImageUid);
                if( bitmap == null )
                {
                    // Clears any bitmap left from a recycled row before the download fills the
                    // view. The first argument prefixes the URL with the class name and the image
                    // side, so before and after previews get distinct keys.
                    viewHolder.beforeImage.setImageBitmap(null);
                    viewHolder.beforeImage.setImageUrl(TAG + "filter_before_preview" + data.mOriginImageURL,
                            data.mOriginImageURL, Global.PREVIEW_SIZE);
                }
                else
                {
                    viewHolder.beforeImage.setImageBitmap(bitmap);
                }

                String afterImageUid = new StringBuffer().append("server_").append(data.mServerId).append("_after.jpg")
                        .toString();

                bitmap = FileManager.getInstance().readFilterDetailImageFromSD(afterImageUid);
                if( bitmap == null )
                {
                    viewHolder.afterImage.setImageBitmap(null);
                    viewHolder.afterImage.setImageUrl(TAG + "filter_after_preview" + data.mFilterImageURL,
                            data.mFilterImageURL, Global.PREVIEW_SIZE);
                }
                else
                {
                    viewHolder.afterImage.setImageBitmap(bitmap);
                }

            }
            else
            {
                viewHolder.beforeImage.setImageBitmap(null);
                viewHolder.afterImage.setImageBitmap(null);
            }
        }

        return convertView;
    }

    /**
     * Returns null when the view has no parent or its parent is not a ViewGroup. Callers then skip
     * the animation.
     */
    private static ViewGroup getParentView( View view )
    {
        ViewGroup parent;
        ViewParent vParent = view.getParent();
        if( vParent instanceof ViewGroup )
        {
            parent = (ViewGroup) vParent;
        }
        else
        {
            parent = null;
        }
        return parent;
    }

}
