/*
 * An ImageView that shows an image given by URL. setImageUrl either shows a cached thumbnail at
 * once or asks ImageDownloadManager to download the image, and mImageListener later receives the
 * result. setImageBitmap first passes the bitmap to the ratio layout, if one is set, so it can
 * resize. It can fade the old image out over 200 ms, and then startFadeInAnimation wraps the
 * bitmap in a BitmapDrawable. For downloaded images, mAnimationHandler raises that drawable's
 * alpha step by step. While setImageDrawable runs, mPassReqLayout stops the layout requests it
 * would trigger.
 */
package com.obrara.mhm.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.widget.ImageView;

import com.obrara.mhm.Global;
import com.obrara.mhm.imagedownloader.ImageDownloadManager;
import com.obrara.mhm.imagedownloader.ImageDownloadManager.ImageDownloadManagerListener;
import com.obrara.mhm.imagedownloader.ImageDownloadManager.ImageInfo;
import com.obrara.mhm.log.SmartLog;

public class ImageDownloadView extends ImageView
{
    private static final String TAG = ImageDownloadView.class.getSimpleName();

    private Paint mPaint;
    private ImageRatioMarketLayout mImageRatioLayout;
    private ImageDownloadManagerListener mImageDownloadListener;
    private String mImageUrl = "";
    /**
     * True only while setImageDrawable is inside super.setImageDrawable, so requestLayout calls
     * made by the superclass during an image swap are dropped.
     */
    private boolean mPassReqLayout = false;
    /**
     * Set through setGoneImageAnimation, and only kept true when a bitmap is already shown that
     * can fade out.
     */
    private boolean mOutAnimation = false;
    /**
     * False for cache hits, which appear at once, and true for downloaded images, which fade in.
     */
    private boolean mInAnimation = false;
    private Animation mFadeOutAnimation = new AlphaAnimation(1.0f, 0.0f);
    private int mBitmapAlpha =  0;
    /**
     * Fade-in loop: each message raises the alpha by 25 and posts the next message after 20 ms.
     * Starting from 0 it goes 25, 50 … 250, then min(255, 275) = 255 and stops, so about 11 steps
     * or roughly 220 ms. It also stops if the drawable is gone.
     */
    private Handler mAnimationHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            Drawable d = getDrawable();
            if (null != d && mBitmapAlpha < 255)
            {
                mBitmapAlpha = Math.min(255, mBitmapAlpha+25);
                d.setAlpha(mBitmapAlpha);
                invalidate();
                mAnimationHandler.sendEmptyMessageDelayed(0, 20);
            }
        }
    };

    public ImageDownloadView(Context context)
    {
        super(context);
        init();
    }

    public ImageDownloadView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init();
    }

    private void init()
    {
        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setDither(true);
        mPaint.setFilterBitmap(true);
        mFadeOutAnimation.setDuration(200);
    }

    public void setGoneImageAnimation(boolean animation)
    {
        mOutAnimation = animation;
        // The request to animate is dropped when no bitmap is shown, because there is nothing to
        // fade out. The cast expects the current drawable to be a BitmapDrawable.
        if (true == mOutAnimation && (null == getDrawable() || null == ((BitmapDrawable)getDrawable()).getBitmap()))
        {
            mOutAnimation = false;
        }
    }

    @Override
    public void setImageBitmap(final Bitmap bm)
    {
        if (null == bm)
        {
            // A null bitmap clears the view at once, with no animation and no ratio update.
            super.setImageBitmap(bm);
        }
        else
        {
            if (null != mImageRatioLayout)
            {
                // The ratio layout measures from the bitmap's orientation. updateViewLayout makes
                // the parent, which must be a ViewGroup, lay this view out again with the new
                // size.
                mImageRatioLayout.setOriginalImage(bm);
                ViewGroup p = (ViewGroup)getParent();
                p.updateViewLayout(this, getLayoutParams());
            }

            if (true == mOutAnimation)
            {
                // The listener is replaced on every call, so the fade-in after the fade-out uses
                // this call's bitmap.
                mFadeOutAnimation.setAnimationListener(new AnimationListener()
                {
                    @Override
                    public void onAnimationStart(Animation animation) {}

                    @Override
                    public void onAnimationRepeat(Animation animation) {}

                    @Override
                    public void onAnimationEnd(Animation animation)
                    {
                        startFadeInAnimation(bm);
                    }
                });
                startAnimation(mFadeOutAnimation);
            }
            else
            {
                startFadeInAnimation(bm);
            }
        }
    }

    private void startFadeInAnimation(final Bitmap bm)
    {
        Drawable result = new BitmapDrawable(getContext().getResources(), bm);
        if (true == mInAnimation)
        {
            // The new drawable starts invisible, and the handler message raises its alpha from
            // there.
            mBitmapAlpha = 0;
            result.setAlpha(mBitmapAlpha);
            setImageDrawable(result);
            mAnimationHandler.sendEmptyMessage(0);
        }
        else
        {
            setImageDrawable(result);
        }
    }

    @Override
    public void setImageDrawable(Drawable drawable)
    {
        mPassReqLayout = true;
        super.setImageDrawable(drawable);
        mPassReqLayout = false;
    }

    @Override
    public void requestLayout()
    {
        if(false == mPassReqLayout)
        {
            super.requestLayout();
        }
    }

    public boolean setImageUrl(Object id, String imageUrl, int imageSize)
    {
        boolean result = false;

        try
        {
            // A null or empty URL clears the image and returns false; no download is requested.
            if (null == imageUrl || (imageUrl != null && imageUrl.length() == 0))
            {
                mImageUrl = "";
                super.setImageBitmap(null);
                return result;
            }

            mImageUrl = imageUrl;
            Bitmap image = null;

            // Only thumbnail-size requests look in the cache; every other size always goes to the
            // downloader.
            if (imageSize == Global.THUMBNAIL_SIZE)
            {
                image = ImageDownloadManager.getCacheImage(imageUrl);
            }
            if (image != null)
            {
                mInAnimation = false;
                // Returns true: the image is already on screen.
                setImageBitmap(image);
                result = true;
            }
            else
            {
                // @ 이미지 다운로드 요청
                ImageInfo imageInfo = new ImageInfo();
                imageInfo.mId = id;
                imageInfo.imageURL = imageUrl;

                // Size 800 is neither cached nor kept after decoding. Preview size is not cached.
                // Thumbnail size is cached, so a later setImageUrl finds it through getCacheImage.
                // Any other size sets only deleteAfterDecoding, and leaves caching and size at
                // ImageInfo's defaults.
                if (800 != imageSize)
                {
                    imageInfo.deleteAfterDecoding = false;
                    if (imageSize == Global.PREVIEW_SIZE)
                    {
                        imageInfo.caching = false;
                        imageInfo.size = Global.PREVIEW_SIZE;
                    }
                    else if (imageSize == Global.THUMBNAIL_SIZE)
                    {
                        imageInfo.caching = true;
                        imageInfo.size = Global.THUMBNAIL_SIZE;
                    }
                }
                else
                {
                    imageInfo.caching = false;
                    imageInfo.deleteAfterDecoding = true;
                    imageInfo.size = 800;
                }

                imageInfo.decoding = true;
                imageInfo.listener = mImageListener;
                ImageDownloadManager.getInstance(getContext().getApplicationContext()).ReqDownload(imageInfo);
                // False tells the caller that the image will arrive later through mImageListener.
                result = false;

            }
        }
        catch (Throwable e)
        {
            // Any throwable is logged and swallowed, and the method returns whatever result holds
            // at that point.
            SmartLog.e(TAG, "setImage error", e);
        }

        return result;
    }

    public void setRatioLayout(ImageRatioMarketLayout ratioLayout)
    {
        mImageRatioLayout = ratioLayout;
    }


    /**
     * Receives results from ImageDownloadManager. Results whose URL no longer matches mImageUrl
     * are not shown, so a view reused for another URL never shows a stale image. Every event is
     * still forwarded to the external listener, matched or not.
     */
    private ImageDownloadManagerListener mImageListener = new ImageDownloadManagerListener()
    {
        @Override
        public void onImageDownloadComplete(String event, ImageInfo info)
        {
            if (event.equals(ImageDownloadManager.IMAGE_MANAGER_IMAGE_DOWNLOAD_COMPLETE))
            {
                if (mImageUrl.equals(info.imageURL))
                {
                    mInAnimation = true;
                    setImageBitmap(info.bitmap);
                }
            }

            if(null != mImageDownloadListener)
            {
                mImageDownloadListener.onImageDownloadComplete(event, info);
            }
        }

        @Override
        public void progressDownload(int ratio)
        {
            if(null != mImageDownloadListener)
            {
                mImageDownloadListener.progressDownload(ratio);
            }
        }
    };

    public void setOnImageDownloadListener(ImageDownloadManagerListener listener)
    {
        mImageDownloadListener = listener;
    }
}
