/*
 * Carries one filter job between callers and FilterManager as public mutable fields: input data,
 * listener, type and the resulting bitmap or file path.
 */
package com.obrara.mhm.filter;

import android.graphics.Bitmap;

public class FilterInfo {
	public int mSize;
	public boolean mCacheable = true;
	public boolean mIsGetBitmap = false;
	public Bitmap mResultBitmap = null;
	public String mResultFilePath;
	public FilterData mFilterData;
	public FilterManager.FilterManagerListener mListener;
	public int mFilterType;
	public Object mUserInfo;
	public boolean mSkipCheckFirstId = false;
	public boolean mIsShare = false;
}
