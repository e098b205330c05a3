package com.obrara.mhm.filter;

import java.io.Serializable;

/**
 * One entry of the filter list: its ids, texts, list state and the processing settings in mFilter.
 * mServerId is 0 for a filter made on this device, 1 for the original picture, below 1000 for a
 * bundled preset and 1000 or more for a market filter. Bookmarks sort by mBookmarkOrder.
 */
public class FilterData implements Serializable, Comparable<FilterData> {
	private static final long serialVersionUID = 1L;

	public int mServerId;
	public int mLocalId;
	public String mTitle;
	public String mDescription;
	public String mSignature;
	public String mFilterImageURL;
	public String mOriginImageURL;
	public boolean mBookmark;
	public int mBookmarkOrder;
	public boolean mMyFilter;
	public int mDownloadCount;
	public Filter mFilter;

	public FilterData() {
	}

	@Override
	public int compareTo(FilterData another) {
		// Orders by mBookmarkOrder only. Two different entries with the same order compare as 0,
		// so this ordering is not consistent with equals.
		return Integer.compare(mBookmarkOrder, another.mBookmarkOrder);
	}
}
