/*
 * Keeps one set of working bitmaps and one catalogue of filters, and runs filter requests on a
 * background thread that calls a bound filter service. setContext binds the service, and setImages
 * builds the thumbnail, preview and their kept copies; both must run before requests that need the
 * service or those bitmaps. createFilterInfoData merges the bundled default list with the stored
 * list, and createSubFilterList splits the result into bookmark, preset, my-filter and download
 * lists. createFilterImage answers at once when a result is already known, and otherwise queues
 * the request for FilterProcess. FilterProcess hands each result to notifyResult, which posts it
 * to NotifyHandler so the listener runs on the handler's thread. The static loaders read further
 * asset JSON lists.
 */
package com.obrara.mhm.filter;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.Bitmap.Config;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.text.TextUtils;

import com.obrara.mhm.Global;
import com.obrara.mhm.file.FileManager;
import com.obrara.mhm.filterservice.IFilterService;
import com.obrara.mhm.log.SmartLog;
import com.obrara.mhm.parser.ServerFilterParsor;
import com.obrara.mhm.tiltshift.TiltShiftManager;
import com.obrara.mhm.utilities.BitmapUtils;
import com.obrara.mhm.utilities.CacheUtils;
import com.obrara.mhm.utilities.FilteredThumbnailCache;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;

import org.codehaus.jackson.JsonFactory;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

public class FilterManager {

	private static final String TAG = FilterManager.class.getSimpleName();

	public static final int IMAGE_FILTERING_COMPLETE = 1;
	public static final int IMAGE_FILTERING_ERROR = 2;

	/**
	 * Server id whose result is the unfiltered image: createFilterImage returns mThumb, mPreview
	 * or mOriginalFile for it without asking the service.
	 */
	public static final int FIRST_ID = 1;

	/**
	 * Cache file names are this prefix plus mLocalId, for example "THUMBNAIL_7"; PREVIEW_ works
	 * the same way for preview results.
	 */
	protected static final String CACHE_THUMBNAIL_FILE_NAME = "THUMBNAIL_";
	protected static final String CACHE_FILE_NAME = "PREVIEW_";
	/**
	 * The single worker, started in the constructor; every queue and cancel call goes through it.
	 */
	private static FilterProcess mFilteringThread;
	private static FilterManager sInstance = null;

	/**
	 * mThumb and mPreview are the inputs the worker filters; the two Keep copies are made in
	 * setImages and restored by setTiltShiftImage(null).
	 */
	private Bitmap mThumb;
	private Bitmap mPreview;
	private Bitmap mPreviewKeep;
	private Bitmap mThumbKeep;

	private Bitmap mFilteredImage1;
	private Bitmap mFilteredImage2;

	private Context mGlobalContext;
	/**
	 * A Handler built without a Looper uses the looper of the thread that constructs the manager,
	 * so results are delivered on that thread.
	 */
	private NotifyHandler mHandler = new NotifyHandler();

	private String mOriginalFile;

	private ArrayList<FilterData> mFilterList;
	private ArrayList<FilterData> mBookmarkFilters;
	private ArrayList<FilterData> mPresetFilters;
	private ArrayList<FilterData> mMyFilterFilters;
	private ArrayList<FilterData> mDownloadFilters;
	/**
	 * Server ids of the download filters currently held; refineFilterData and addFilterData fill
	 * it to reject repeats, and removeFilterData frees an id.
	 */
	private HashSet<Integer> mDownloadFilterSet = new HashSet<Integer>();
	/**
	 * Null until onServiceConnected runs after binding, and null again after
	 * onServiceDisconnected.
	 */
	private IFilterService mFilterService;
	/**
	 * While true, createFilterImage ignores every request.
	 */
	public boolean mPause = false;
	/**
	 * The only top-level field of defaultFilter.json whose value is handed to the parser.
	 */
	private static final String FILTER_LIST = "FilterList";

	private FilterManager() {
		mFilteringThread = new FilterProcess();
		mFilteringThread.start();
	}

	public void setFilteredImageOne(Bitmap bitmap){
		mFilteredImage1 = bitmap;
	}

	public void setFilteredImageTwo(Bitmap bitmap){
		mFilteredImage2 = bitmap;
	}

	public Bitmap getFilteredImageOne(){
		return mFilteredImage1;
	}

	public Bitmap getFilteredImageTwo(){
		return mFilteredImage2;
	}

	/**
	 * After release() sets sInstance to null, the next call builds a new manager, which starts a
	 * new worker thread.
	 */
	public static FilterManager getInstance() {
		if (sInstance == null) {
			sInstance = new FilterManager();
		}
		return sInstance;
	}

	/**
	 * Binds by an intent named after the AIDL interface and limited to this app's package;
	 * BIND_AUTO_CREATE starts the service if needed. Binding completes asynchronously, so
	 * mFilterService is filled in later.
	 */
	public void setContext(Context applicationContext) {
		mGlobalContext = applicationContext;
		Intent filterService = new Intent(IFilterService.class.getName());
		filterService.setPackage(mGlobalContext.getPackageName());
		mGlobalContext.bindService(filterService, serviceConnection, Context.BIND_AUTO_CREATE);
	}

	private ServiceConnection serviceConnection = new ServiceConnection() {

		@Override
		public void onServiceDisconnected(ComponentName name) {
			mFilterService = null;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			mFilterService = IFilterService.Stub.asInterface(service);
		}
	};


	/**
	 * With null, restores preview and thumbnail from fresh mutable copies of the kept images, so
	 * the kept copies stay untouched. With a bitmap, that bitmap becomes the preview and a
	 * thumbnail is scaled from it. Queued requests are dropped first so none runs on the old
	 * images, and the service is told whether tilt is on.
	 */
	public void setTiltShiftImage(Bitmap bitmap) {
		try {
			cancelAllApplyFilter();
			boolean isTilt = false;
			if (bitmap == null) {
				mPreview = mPreviewKeep.copy(Config.ARGB_8888, true);
				mThumb = mThumbKeep.copy(Config.ARGB_8888, true);
			} else {
				int width = BitmapUtils.getRatioBitmapWidth(bitmap, Global.THUMBNAIL_SIZE);
				int height = BitmapUtils.getRatioBitmapHeight(bitmap, Global.THUMBNAIL_SIZE);
				isTilt = true;
				mPreview = bitmap;
				mThumb = BitmapUtils.resizeBitmap(mPreview, width, height);
			}
			mFilterService.setTilt(isTilt);
		} catch (Throwable t) {
		}
	}

	/**
	 * Order matters: tilt preferences are cleared, queued requests dropped, old bitmaps and caches
	 * removed, and only then the new thumbnail, preview and kept copies built. mOriginalFile is
	 * the path the worker passes to the service for full-size requests.
	 */
	public void setImages(String originFilepath,  Bitmap original) {
		TiltShiftManager.clearPreference(mGlobalContext);
		cancelAllApplyFilter();
		removeImages();
		int thumbWidth = 0;
		int thumbHeight = 0;
		int previewWidth = 0;
		int previewHeight = 0;

		mOriginalFile = originFilepath;

		thumbWidth = BitmapUtils.getRatioBitmapWidth(original, Global.THUMBNAIL_SIZE);
		thumbHeight = BitmapUtils.getRatioBitmapHeight(original, Global.THUMBNAIL_SIZE);
		mThumb = BitmapUtils.resizeBitmap(original, thumbWidth, thumbHeight);

		previewWidth = BitmapUtils.getRatioBitmapWidth(original, Global.PREVIEW_SIZE);
		previewHeight = BitmapUtils.getRatioBitmapHeight(original, Global.PREVIEW_SIZE);
		mPreview = BitmapUtils.resizeBitmap(original, previewWidth, previewHeight);
		mPreviewKeep = mPreview.copy(Config.ARGB_8888, true);
		mThumbKeep = mThumb.copy(Config.ARGB_8888, true);
	}

	/**
	 * Cached results are keyed only by filter local id, so the disk cache files and the in-memory
	 * thumbnail cache are wiped together with the bitmaps; kept entries would otherwise be served
	 * for the next image.
	 */
	public void removeImages() {
		if (mThumb != null) {
			mThumb.recycle();
			mThumb = null;
		}
		if (mPreview != null) {
			mPreview.recycle();
			mPreview = null;
		}
		if (mPreviewKeep != null) {
			mPreviewKeep.recycle();
			mPreviewKeep = null;
		}
		mOriginalFile = null;
		CacheUtils.deleteCacheFileAll(mGlobalContext);
		FilteredThumbnailCache.getInstance().clear();
		System.gc();
	}

	/**
	 * Parses the bundled defaultFilter.json, then merges it with the stored list, trying the
	 * current format first and the old format second. Parse failures are logged and rethrown with
	 * only the message text, and the sub-lists are rebuilt at the end.
	 */
	public void createFilterInfoData() throws NullPointerException, IOException {
		ArrayList<FilterData> filterList = null;
		InputStream in = null;
		JsonParser jp = null;
		JsonFactory f = new JsonFactory();
		try {
			in = FileManager.getInstance().getAssetManager().open("defaultFilter.json");
			jp = f.createJsonParser(in);
			// The first token is the root START_OBJECT; each loop pass reads a field name, steps
			// onto its value, and passes the FilterList value to the parser.
			jp.nextToken();
			String fieldName = null;
			ServerFilterParsor parsor = new ServerFilterParsor();
			while (jp.nextToken() != JsonToken.END_OBJECT) {
				fieldName = jp.getCurrentName();
				jp.nextToken();
				if (FILTER_LIST.equals(fieldName) && parsor != null) {
					parsor.parse(fieldName, jp);
				}
			}
			filterList = parsor.mResult;
		} catch (NullPointerException e) {
			SmartLog.e(TAG, e.toString());
			throw new NullPointerException(e.toString());
		} catch (IOException e) {
			SmartLog.e(TAG, e.toString());
			throw new IOException(e.toString());
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
				}
			}
		}

		// A read failure leaves storedFilterList null, so the bundled list is numbered afresh in
		// the else branch.
		ArrayList<FilterData> storedFilterList = null;
		if (FileManager.getInstance().isExistFilterData()) {
			try {
				storedFilterList = FileManager.getInstance().readFilterData();
			} catch (Exception e) {
			}
		} else if (FileManager.getInstance().isExistOldFilterData()) {
			try {
				storedFilterList = FileManager.getInstance().readOldFilterData();
			} catch (Exception e) {
			}
		}

		// Stored ids below 1000 keep their entry only if the bundled list has the same id, and
		// that bundled entry is taken out so it is not added twice; ids 0 and 1000 or more are
		// always kept. Example: stored [1, 5, 0, 1200] with bundled [1, 2] keeps 1, 0 and 1200,
		// drops 5, and leaves 2 to append.
		if (storedFilterList != null) {
			for (int index = 0; index < storedFilterList.size(); index++) {
				FilterData currentFilterData = storedFilterList.get(index);
				boolean find = false;
				for (int localIndex = 0; localIndex < filterList.size(); localIndex++) {
					FilterData filterData = filterList.get(localIndex);
					if (currentFilterData.mServerId < 1000 && filterData.mServerId == currentFilterData.mServerId) {
						filterList.remove(localIndex);
						find = true;
						break;
					}
				}
				if (currentFilterData.mServerId == 0) {
					find = true;
				}
				if (currentFilterData.mServerId >= 1000) {
					find = true;
				}
				if (find == false) {
					// Stepping the index back rechecks the slot that the removal shifted the next
					// entry into.
					storedFilterList.remove(index);
					index--;
				}
			}
			// Whatever remains in filterList is new to this install. It is appended with local ids
			// that continue from the last saved entry. For example, if the last id is 12, the new
			// ids are 13, 14 and so on. With no saved entry left, they are numbered from 1.
			int filterSize = filterList.size();
			for (int index = 0; index < filterSize; index++) {
				FilterData filterData = filterList.get(index);
				//로컬 아이디 할당
				filterData.mLocalId = storedFilterList.isEmpty() ? 1 : storedFilterList.get(storedFilterList.size() - 1).mLocalId + 1;
				filterData.mBookmark = true;//기본적으로 북마크 세팅
				storedFilterList.add(filterData);
			}
			mFilterList = storedFilterList;
		} else {
			int localId = 0;
			int filterSize = filterList.size();
			for (int index = 0; index < filterSize; index++) {
				FilterData filterData = filterList.get(index);
				//로컬 아이디 할당
				filterData.mLocalId = ++localId;
				filterData.mBookmark = true;//기본적으로 북마크 세팅
			}
			mFilterList = filterList;
		}
		createSubFilterList();
	}

	/**
	 * Rebuilds all four sub-lists from mFilterList. A filter can be in the bookmarks and also in
	 * one other list; a my filter goes only to mMyFilterFilters whatever its server id, and a
	 * non-my filter with id 0 joins no list other than the bookmarks. Bookmarks are sorted by
	 * FilterData's natural ordering.
	 */
	private void createSubFilterList() {
		mBookmarkFilters = new ArrayList<FilterData>();
		mPresetFilters = new ArrayList<FilterData>();
		mMyFilterFilters = new ArrayList<FilterData>();
		mDownloadFilters = new ArrayList<FilterData>();
		if (mFilterList != null) {
			int filterListSize = mFilterList.size();
			for (int index = 0; index < filterListSize; index++) {
				//sub list 생성
				FilterData data = mFilterList.get(index);
				if (data.mBookmark) {
					//북마크 필터 목록 생성
					mBookmarkFilters.add(data);
				}
				if (data.mMyFilter) {
					//마이 필터 목록 추가
					mMyFilterFilters.add(data);
				} else if (data.mServerId != 0 && data.mServerId < 1000) {
					//프리셋 목록 추가
					mPresetFilters.add(data);
				} else if (data.mServerId != 0 && data.mServerId >= 1000) {
					//다운로드 목록 추가
					mDownloadFilters.add(data);
				}
			}
			if (mBookmarkFilters != null && mBookmarkFilters.size() != 0) {
				//북마크 목록 정렬
				Collections.sort(mBookmarkFilters);
			}
		}
	}

	/**
	 * Returns one more than the last entry's local id, for example 13 after 12. The list must be
	 * non-empty, because get(-1) throws IndexOutOfBoundsException.
	 */
	public synchronized int createLocalId() {
		int filterListSize = mFilterList.size();
		return mFilterList.get(filterListSize - 1).mLocalId + 1;
	}

	/**
	 * Drops repeated download filters by server id. mDownloadFilterSet is rebuilt here from the
	 * given list, so an id seen only in an earlier call is kept. Ids up to 1000 pass through
	 * unchecked.
	 */
	private ArrayList<FilterData> refineFilterData(ArrayList<FilterData> filterData) {
		ArrayList<FilterData> listWithoutDuplicates = new ArrayList<FilterData>();
		mDownloadFilterSet.clear();
		Iterator<FilterData> it = filterData.iterator();
		while (it.hasNext()) {
			FilterData filter = it.next();
			// Example: server ids [1001, 5, 1001] become [1001, 5].
			if (filter.mServerId > 1000) {
				if (!mDownloadFilterSet.contains(filter.mServerId)) {
					listWithoutDuplicates.add(filter);
					mDownloadFilterSet.add(filter.mServerId);
				}
			} else {
				listWithoutDuplicates.add(filter);
			}
		}
		return listWithoutDuplicates;
	}

	/**
	 * Replaces the whole catalogue and rebuilds every sub-list, so bookmark order comes from the
	 * sort again.
	 */
	public void setFilterData(ArrayList<FilterData> filterData) {
		//리스트에 다시채울때 중복제거.
		mFilterList = refineFilterData(filterData);
		createSubFilterList();
	}

	public ArrayList<FilterData> getFilterData() {
		return mFilterList;
	}

	public ArrayList<FilterData> getBookMarkList() {
		return mBookmarkFilters;
	}

	public ArrayList<FilterData> getPresetList() {
		return mPresetFilters;
	}

	public ArrayList<FilterData> getMyFilterList() {
		return mMyFilterFilters;
	}

	public ArrayList<FilterData> getDownloadList() {
		return mDownloadFilters;
	}

	/**
	 * A zero local id is assigned before the TYPE check. The sub-lists are not rebuilt, so the
	 * filter joins only the lists named below; any other TYPE adds it nowhere.
	 */
	public void addFilterData(FilterData data, final String TYPE) {
		if (data.mLocalId == 0) {
			data.mLocalId = createLocalId(); //generate localid
		}
		if (TYPE.equals("myFilter")) {
			mMyFilterFilters.add(data);
			mFilterList.add(data);
		} else if (TYPE.equals("download")) {
			if (!mDownloadFilterSet.contains(data.mServerId)) {
				mDownloadFilters.add(data);
				mFilterList.add(data);
				mDownloadFilterSet.add(data.mServerId);
			}
		} else if (TYPE.equals("bookmark")) {
			data.mBookmark = true;
			data.mBookmarkOrder = 0;
			mBookmarkFilters.add(0, data);
			// The new bookmark goes to the front and orders are renumbered; for example A(0), B(1)
			// plus C gives C(0), A(1), B(2).
			int len = mBookmarkFilters.size();
			for (int i = 0; i < len; i++) {
				mBookmarkFilters.get(i).mBookmarkOrder = i;
			}
		}
	}

	/**
	 * Swaps in the new object at the same position, matched by local id, in the my-filter list and
	 * the full list only; nothing happens where no match exists.
	 */
	public void changeMyFilterData(FilterData data) {
		int localId = data.mLocalId;
		for (int index = 0; index < mMyFilterFilters.size(); index++) {
			if (mMyFilterFilters.get(index).mLocalId == localId) {
				mMyFilterFilters.remove(index);
				mMyFilterFilters.add(index, data);
				break;
			}
		}
		for (int index = 0; index < mFilterList.size(); index++) {
			if (mFilterList.get(index).mLocalId == localId) {
				mFilterList.remove(index);
				mFilterList.add(index, data);
				break;
			}
		}
	}

	/**
	 * True when any filter in the full list has this server id, whatever kind of filter it is.
	 */
	public boolean isDownloadFilter(int id) {
		boolean isDownloadFilter = false;
		for (FilterData data : mFilterList) {
			if (data.mServerId == id) {
				isDownloadFilter = true;
				break;
			}
		}

		return isDownloadFilter;
	}

	/**
	 * Removal uses ArrayList.remove(Object), so equality follows FilterData.equals. A bookmark
	 * removal also clears the flag on the object.
	 */
	public void removeFilterData(FilterData data, final String TYPE) {
		if (TYPE.equals("myFilter")) {
			mMyFilterFilters.remove(data);
			mFilterList.remove(data);
		} else if (TYPE.equals("download")) {
			mDownloadFilters.remove(data);
			mFilterList.remove(data);
			// Freeing the id lets the same download be added again later.
			mDownloadFilterSet.remove(data.mServerId);
		} else if (TYPE.equals("bookmark")) {
			data.mBookmark = false;
			mBookmarkFilters.remove(data);
		}
	}

	public boolean setServerIdInFilterData(FilterData data, int serverId) {
		// 마이필터 목록과 전체 필터 목록 모두에서 찾아야 성공
		int isSuccess = 0;
		// The id is written to the passed object whenever a list matches, so it can already be
		// changed when false is returned.
		for (int index = mMyFilterFilters.size() - 1; index >= 0; index--) {
			if (mMyFilterFilters.get(index).mLocalId == data.mLocalId) {
				data.mServerId = serverId;
				isSuccess++;
				break;
			}
		}
		for (int index = mFilterList.size() - 1; index >= 0; index--) {
			if (mFilterList.get(index).mLocalId == data.mLocalId) {
				data.mServerId = serverId;
				isSuccess++;
				break;
			}
		}
		if (isSuccess == 2) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Removes by position and then inserts the given object, so data should be the element at
	 * fromPosition. Example: [A, B, C] moved from 0 to 2 gives [B, C, A] with orders 0, 1, 2.
	 */
	public void changeFilterOrder(FilterData data, int fromPosition, int toPosition) {
		mBookmarkFilters.remove(fromPosition);
		mBookmarkFilters.add(toPosition, data);
		int len = mBookmarkFilters.size();
		for (int i = 0; i < len; i++) {
			mBookmarkFilters.get(i).mBookmarkOrder = i;
		}
	}

	public boolean isPause() {
		return mPause;
	}

	/**
	 * Drops only queued requests; a request already running finishes and is still reported.
	 */
	public void pause() {
		mPause = true;
		cancelAllApplyFilter();
	}

	public void resume() {
		mPause = false;
	}

	public void cancelAllApplyFilter() {
		mFilteringThread.cancelFiltering();
	}

	/**
	 * Returns true only when queued requests were removed. When the running request has this
	 * userInfo, the service is asked to stop it and false is returned.
	 */
	public boolean cancelApplyFilter(Object userInfo) {
		return mFilteringThread.cancelFiltering(userInfo);
	}

	/**
	 * The listener is called at once on the caller's thread when a result is already known, and
	 * otherwise the request is queued for the worker.
	 */
	public void createFilterImage(FilterInfo filterInfo, Object userInfo) {
		if (!mPause) {
			filterInfo.mUserInfo = userInfo;
			// Server id FIRST_ID needs no filtering: type 2 uses the thumbnail, type 3 the
			// preview, and type 1 the original file path.
			if (filterInfo.mFilterData.mServerId == FIRST_ID && !filterInfo.mSkipCheckFirstId) {
				if (filterInfo.mFilterType == 2) {
					//썸네일
					filterInfo.mResultBitmap = mThumb;
				} else if (filterInfo.mFilterType == 3) {
					//프리뷰
					filterInfo.mResultBitmap = mPreview;
				} else if (filterInfo.mFilterType == 1) {
					//원본이미지
					filterInfo.mResultFilePath = mOriginalFile;
				}
			} else {
				// Type 3 always goes to the worker; type 2 first checks the in-memory thumbnail
				// cache, even when mCacheable is false.
				if (filterInfo.mFilterType == 3) {

				} else if (filterInfo.mFilterType == 2) {
					filterInfo.mResultBitmap = FilteredThumbnailCache.getInstance().get(
							"filtered" + filterInfo.mFilterData.mLocalId);
				}

			}
			if (TextUtils.isEmpty(filterInfo.mResultFilePath) && filterInfo.mResultBitmap == null) {
				mFilteringThread.addFilterData(filterInfo);
			} else {
				if (filterInfo.mListener != null) {

					if (filterInfo.mResultBitmap == null && TextUtils.isEmpty(filterInfo.mResultFilePath)) {
						filterInfo.mListener.onFailureFilterProcess(filterInfo.mFilterData.mServerId,
								filterInfo.mUserInfo);
					} else {
						filterInfo.mListener.onCompleteFilterProcess(filterInfo.mResultBitmap, filterInfo.mResultFilePath,
								filterInfo.mFilterData.mServerId, filterInfo.mUserInfo);
					}
				}
				// Clearing the result, listener and userInfo means the listener fires once and the
				// FilterInfo keeps no bitmap reference.
				filterInfo.mListener = null;
				filterInfo.mResultBitmap = null;
				filterInfo.mUserInfo = null;
				filterInfo.mResultFilePath = null;
			}

		}
	}

	public Bitmap getPreviewKeepBitmap() {
		return mPreviewKeep;
	}

	public Bitmap getPreviewBitmap() {
		return mPreview;
	}

	public Bitmap getThumbnailBitmap() {
		return mThumb;
	}

	/**
	 * Uses a Message so the listener runs on the handler's thread, not the worker's; without a
	 * listener nothing is posted.
	 */
	protected void notifyResult(FilterInfo filterInfo) {
		if (filterInfo != null && filterInfo.mListener != null) {
			Message msg = new Message();
			msg.what = NotifyHandler.HANDLER_MESSAGE_NOTIFY_RESULT;
			msg.obj = filterInfo;
			mHandler.sendMessage(msg);
		}
	}

	/**
	 * Reports a failure when neither a bitmap nor a file path was produced, and completion
	 * otherwise; the request's fields are then cleared, as in createFilterImage.
	 */
	protected static class NotifyHandler extends Handler {
		public static final int HANDLER_MESSAGE_NOTIFY_RESULT = 1;

		@Override
		public void handleMessage(Message msg) {
			if (msg.what == HANDLER_MESSAGE_NOTIFY_RESULT) {
				if (msg.obj instanceof FilterInfo) {
					FilterInfo filterInfo = (FilterInfo) msg.obj;
					if (filterInfo.mListener != null) {

						if (filterInfo.mResultBitmap == null && TextUtils.isEmpty(filterInfo.mResultFilePath)) {
							filterInfo.mListener.onFailureFilterProcess(filterInfo.mFilterData.mServerId,
									filterInfo.mUserInfo);
						} else {
							filterInfo.mListener.onCompleteFilterProcess(filterInfo.mResultBitmap,
									filterInfo.mResultFilePath, filterInfo.mFilterData.mServerId, filterInfo.mUserInfo);
						}
					}
					filterInfo.mListener = null;
					filterInfo.mResultBitmap = null;
					filterInfo.mUserInfo = null;
					filterInfo.mResultFilePath = null;
				}

			}
		}
	}

	/**
	 * After this, the list getters return null until the catalogue is loaded again.
	 */
	private void clearFilterList() {
		if (mFilterList != null) {
			mFilterList = null;
		}
		if (mPresetFilters != null) {
			mPresetFilters = null;
		}
		if (mBookmarkFilters != null) {
			mBookmarkFilters = null;
		}
		if (mMyFilterFilters != null) {
			mMyFilterFilters = null;
		}
		if (mDownloadFilters != null) {
			mDownloadFilters = null;
		}
	}

	private void clearThread() {
		mFilteringThread.clearThread();
	}

	/**
	 * Frees the images and caches, stops the worker, drops the lists and the context, then forgets
	 * the singleton.
	 */
	public void release() {
		removeImages();
		clearThread();
		clearFilterList();
		if (mGlobalContext != null) {
			mGlobalContext = null;
		}
		if (sInstance != null) {
			sInstance = null;
		}
	}

	public interface FilterManagerListener {
		/**
		 * filterId is the filter's server id, not its local id.
		 */
		public void onCompleteFilterProcess(Bitmap bitmap, String filepath, int filterId, Object userInfo);

		public void onFailureFilterProcess(int filterId, Object userInfo);
	}

	/**
	 * A single worker that takes requests from a FIFO queue guarded by the queue's own monitor;
	 * data holds the request being processed and is null while idle.
	 */
	protected class FilterProcess extends Thread {
		private boolean mStopProcessing = false;
		private ArrayList<FilterInfo> mThreadQueue;
		private FilterInfo data;

		public FilterProcess() {
			mThreadQueue = new ArrayList<FilterInfo>();
		}

		public void addFilterData(FilterInfo data) {
			synchronized (mThreadQueue) {
				// Wakes the worker if it is waiting on an empty queue.
				mThreadQueue.add(data);
				mThreadQueue.notify();
			}
		}

		public void cancelFiltering() {
			synchronized (mThreadQueue) {
				mThreadQueue.clear();
			}
		}

		public boolean cancelFiltering(Object userInfo) {
			boolean cancel = false;

			// Requests are matched by identity (==) on userInfo. The queue is scanned from the end
			// so each removal leaves the indices still to be visited unchanged.
			if (data == null || data.mUserInfo != userInfo) {
				synchronized (mThreadQueue) {
					int count = mThreadQueue.size();
					for (int index = count - 1; index >= 0; index--) {
						FilterInfo info = mThreadQueue.get(index);
						if (info.mUserInfo == userInfo) {
							mThreadQueue.remove(index);
							cancel = true;
						}
					}
				}
			} else {
				try {
					mFilterService.stopProcessing(true);
				} catch (RemoteException e) {
				}
			}

			return cancel;
		}

		/**
		 * The flag is set under the lock and the worker woken so it leaves its loop; a request in
		 * progress still finishes.
		 */
		public void clearThread() {
			synchronized (mThreadQueue) {
				this.mStopProcessing = true;
				mThreadQueue.notify();
			}
		}

		/**
		 * Each pass takes the head of the queue, fills its result according to its filter type,
		 * calls stopProcessing(false), reports the result, and then waits only if the queue is
		 * empty.
		 */
		public void run() {
			while (!mStopProcessing) {
				synchronized (mThreadQueue) {
					if (mThreadQueue.size() != 0) {
						data = mThreadQueue.get(0);
						mThreadQueue.remove(0);
					} else {
						data = null;
					}
				}
				try {
					if (data != null) {
						if (data.mFilterType == 1) {
							//원본이미지
							String fileName = null;
							SmartLog.d(TAG, "Processing Picture image start: " + data.mFilterData.mTitle);
							// Full-size request: the service filters the original file and returns
							// the path of the output, which becomes the result.
							fileName = mFilterService.processingImageFile(mOriginalFile, data.mSize, data.mFilterData.mFilter);
							SmartLog.d(TAG, "Processing Picture image end: " + data.mFilterData.mTitle);
							data.mResultFilePath = fileName;
						} else if (data.mFilterType == 3) {
							//프리뷰
							if (data.mCacheable) {
								data.mResultBitmap = CacheUtils.readCacheFile(mGlobalContext,
										CACHE_FILE_NAME + data.mFilterData.mLocalId);
							}
							if (data.mResultBitmap == null) {
								SmartLog.d(TAG, "Processing Preview image start: " + data.mFilterData.mTitle);
								data.mResultBitmap = mFilterService.processingImageBitmap(mPreview, data.mFilterData.mFilter);
								SmartLog.d(TAG, "Processing Preview image end: " + data.mFilterData.mTitle);

								if (data.mCacheable) {
									CacheUtils.saveCacheFile(mGlobalContext, data.mResultBitmap, CACHE_FILE_NAME + data.mFilterData.mLocalId,
											CompressFormat.JPEG);
								}
							}
						} else if (data.mFilterType == 2) {
							//썸네일
							if (data.mCacheable) {
								data.mResultBitmap = FilteredThumbnailCache.getInstance().get(
										"filtered" + data.mFilterData.mLocalId);
							}
							if (data.mResultBitmap == null) {
								if(data.mCacheable) {
									data.mResultBitmap = CacheUtils.readCacheFile(mGlobalContext,
											CACHE_THUMBNAIL_FILE_NAME + data.mFilterData.mLocalId);
								}
								if (data.mResultBitmap != null) {
									if (data.mCacheable) {
										FilteredThumbnailCache.getInstance().put("filtered" + data.mFilterData.mLocalId,
												data.mResultBitmap);
									}
								}
							}
							if (data.mResultBitmap == null) {
								SmartLog.d(TAG, "Processing Thumbnail image start: " + data.mFilterData.mTitle);
								data.mResultBitmap = mFilterService.processingImageBitmap(mThumb, data.mFilterData.mFilter);
								SmartLog.d(TAG, "Processing Thumbnail image end: " + data.mFilterData.mTitle);
								if (data.mResultBitmap != null) {
									// The service result is copied to RGB_565, which uses 2 bytes
									// per pixel instead of 4 for ARGB_8888, and the original is
									// recycled before caching.
									Bitmap newBtp = data.mResultBitmap.copy(Config.RGB_565, true);
									data.mResultBitmap.recycle();
									data.mResultBitmap = newBtp;
									if (data.mCacheable) {
										FilteredThumbnailCache.getInstance().put("filtered" + data.mFilterData.mLocalId,
												data.mResultBitmap);
										CacheUtils.saveCacheFile(mGlobalContext, data.mResultBitmap,
												CACHE_THUMBNAIL_FILE_NAME + data.mFilterData.mLocalId, CompressFormat.JPEG);
									}
								}
							}
						}
					}

				} catch (Throwable t) {
					// Errors are only logged; a request left without a bitmap or path is then
					// reported as a failure.
					SmartLog.e(TAG, "FilterProcess", t);
				} finally {
					try {
						mFilterService.stopProcessing(false);
					} catch (Exception e) {
					}
				}
				// When no request was taken, data is null and notifyResult does nothing.
				notifyResult(data);
				synchronized (mThreadQueue) {
					data = null;
					try {
						// The queue is checked under the same lock as addFilterData, so a request
						// added after processing is not missed; the loop also re-checks after
						// every wakeup.
						if (mThreadQueue.size() == 0) {
							mThreadQueue.wait();
						}
					} catch (InterruptedException ex) {
					}
				}
			}
		}
	}

	/**
	 * Expects a top-level JSON array in texture.json and parses each element with
	 * TextureInfo.parse. A non-array root gives an empty list, and any exception gives null.
	 */
	public static ArrayList<TextureInfo> loadTextureList(Context ctx) {
		ArrayList<TextureInfo> list = new ArrayList<TextureInfo>();
		JsonParser jp = null;
		InputStream in = null;
		JsonToken current = null;
		JsonFactory f = new JsonFactory();
		try {
			in = ctx.getAssets().open("texture.json");
			jp = f.createJsonParser(in);
			current = jp.nextToken();
			if (current == JsonToken.START_ARRAY) {
				while (jp.nextToken() != JsonToken.END_ARRAY) {
					TextureInfo info = new TextureInfo();
					info.parse(jp);
					list.add(info);
				}
			}
			if (in != null) {
				in.close();
			}
		} catch (Exception e) {
			SmartLog.e(TAG, e.toString());
			return null;
		}
		return list;
	}

	/**
	 * Reads vignette.json as an array of strings, replacing spaces with underscores, so "soft
	 * light" becomes "soft_light". A non-array root gives an empty list, and any exception gives
	 * null.
	 */
	public static ArrayList<String> loadVignetteList(Context ctx) {
		ArrayList<String> list = new ArrayList<String>();
		JsonParser jp = null;
		InputStream in = null;
		JsonToken current = null;
		JsonFactory f = new JsonFactory();
		try {
			in = ctx.getAssets().open("vignette.json");
			jp = f.createJsonParser(in);
			current = jp.nextToken();
			if (current == JsonToken.START_ARRAY) {
				while (jp.nextToken() != JsonToken.END_ARRAY) {
					String str = jp.getText().replace(" ", "_");
					list.add(str);
				}
			}
			if (in != null) {
				in.close();
			}
		} catch (Exception e) {
			SmartLog.e(TAG, e.toString());
			return null;
		}
		return list;
	}

	/**
	 * Same as loadVignetteList, but for frame.json.
	 */
	public static ArrayList<String> loadFrameList(Context ctx) {
		ArrayList<String> list = new ArrayList<String>();
		JsonParser jp = null;
		InputStream in = null;
		JsonToken current = null;
		JsonFactory f = new JsonFactory();
		try {
			in = ctx.getAssets().open("frame.json");
			jp = f.createJsonParser(in);
			current = jp.nextToken();
			if (current == JsonToken.START_ARRAY) {
				while (jp.nextToken() != JsonToken.END_ARRAY) {
					String str = jp.getText().replace(" ", "_");
					list.add(str);
				}
			}
			if (in != null) {
				in.close();
			}
		} catch (Exception e) {
			SmartLog.e(TAG, e.toString());
			return null;
		}
		return list;
	}

}
