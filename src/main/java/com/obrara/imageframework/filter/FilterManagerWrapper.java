/*
 * A lazily created singleton that converts a server id, an image type, a size and a listener into
 * a FilterInfo for the process-wide mhm FilterManager. The userInfo object travels with the
 * request, and it is the value that cancelApplyFilter hands to that manager.
 */
package com.obrara.imageframework.filter;

import android.content.Context;

import com.obrara.mhm.filter.FilterInfo;

/**
 * Asks com.obrara.mhm.filter.FilterManager for a filtered image by the filter's server id.
 */
public class FilterManagerWrapper {
	private static FilterManagerWrapper sInstance;

	/**
	 * The method is synchronized, so two threads that call it first at the same moment still get
	 * one shared instance.
	 */
	public static synchronized FilterManagerWrapper getInstance(Context appContext) {
		if (sInstance == null) {
			sInstance = new FilterManagerWrapper();
		}
		return sInstance;
	}

	/**
	 * imageType is FilterInfo.mFilterType (2 thumbnail, 3 preview); the first filter with that
	 * server id is used.
	 */
	public void createFilterImage(int serverId, int imageType, int size, FilterManager.FilterProcessListener listener, Object userInfo) {
		for (com.obrara.mhm.filter.FilterData filterData : com.obrara.mhm.filter.FilterManager.getInstance().getFilterData()) {
			if (filterData.mServerId == serverId) {
				FilterInfo filterInfo = new FilterInfo();
				filterInfo.mFilterData = filterData;
				filterInfo.mFilterType = imageType;
				filterInfo.mSize = size;
				filterInfo.mListener = listener;
				com.obrara.mhm.filter.FilterManager.getInstance().createFilterImage(filterInfo, userInfo);
				// Returning here means a request that found its filter never also reports failure.
				return;
			}
		}
		// This is reached when no filter has the id, including when the list is empty. The
		// listener hears of the failure on the calling thread, before the method returns.
		listener.onFailureFilterProcess(serverId, userInfo);
	}

	public boolean cancelApplyFilter(Object userInfo) {
		return com.obrara.mhm.filter.FilterManager.getInstance().cancelApplyFilter(userInfo);
	}
}
