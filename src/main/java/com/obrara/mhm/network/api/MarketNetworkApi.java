/*
 * Builds the filter market's server calls. Each method picks the complete and fail events the
 * listener will get, a path under /magicapi/filter, and the params, then passes them through
 * NetworkApi.request to NetworkManager. List and search results land in the ServerFilterParsor's
 * mResult and the upload's answer in its mOneResult. The download log reads only the result code.
 * Every call is a POST and returns at once; the outcome arrives later on the main thread.
 */
package com.obrara.mhm.network.api;

import com.obrara.mhm.network.NetworkEventListener;
import com.obrara.mhm.network.NetworkManager;
import com.obrara.mhm.network.ProtocolParam;
import com.obrara.mhm.parser.ServerFilterParsor;

/**
 * 네트워크 API중 필터 마켓을 구현하기 위한 클래스<br>
 * <li>filter list (featured, popular, new)</li>
 * <li>filter search</li>
 * <li>download count</li>
 * <li>new filter upload</li>
 */
public class MarketNetworkApi extends NetworkApi {

	/**
	 * The listener tells the calls apart by these strings. Requests of one list type share a pair,
	 * so two featured pages in flight give the same events.
	 */
	public static final String NETWORK_S_FEATURED_LIST_REQUSET_COMPLETE	= "NETWORK_S_FEATURED_LIST_REQUSET_COMPLETE";
	public static final String NETWORK_S_FEATURED_LIST_REQUSET_FAIL		= "NETWORK_S_FEATURED_LIST_REQUSET_FAIL";
	public static final String NETWORK_S_POPULAR_LIST_REQUSET_COMPLETE	= "NETWORK_S_POPULAR_LIST_REQUSET_COMPLETE";
	public static final String NETWORK_S_POPULAR_LIST_REQUSET_FAIL		= "NETWORK_S_POPULAR_LIST_REQUSET_FAIL";
	public static final String NETWORK_S_NEW_LIST_REQUSET_COMPLETE		= "NETWORK_S_NEW_LIST_REQUSET_COMPLETE";
	public static final String NETWORK_S_NEW_LIST_REQUSET_FAIL			= "NETWORK_S_NEW_LIST_REQUSET_FAIL";
	public static final String NETWORK_S_FILTER_SEARCH_REQUSET_COMPLETE	= "NETWORK_S_FILTER_SEARCH_REQUSET_COMPLETE";
	public static final String NETWORK_S_FILTER_SEARCH_REQUSET_FAIL		= "NETWORK_S_FILTER_SEARCH_REQUSET_FAIL";
	public static final String NETWORK_S_DOWNLOAD_LOG_REQUSET_COMPLETE	= "NETWORK_S_DOWNLOAD_LOG_REQUSET_COMPLETE";
	public static final String NETWORK_S_DOWNLOAD_LOG_REQUSET_FAIL		= "NETWORK_S_DOWNLOAD_LOG_REQUSET_FAIL";
	public static final String NETWORK_S_NEW_FILTER_REQUSET_COMPLETE	= "NETWORK_S_NEW_FILTER_REQUSET_COMPLETE";
	public static final String NETWORK_S_NEW_FILTER_REQUSET_FAIL		= "NETWORK_S_NEW_FILTER_REQUSET_FAIL";

	/** type: "featured", "popular" or "new"; lastId: the ServerId of the last item shown, 0 for the first page. */
	public static void reqMarketFilterList(NetworkEventListener networkEventListener, ServerFilterParsor parsor, String type, int count, int lastId) {
		// Any type other than "popular" or "new" keeps the featured events but is still sent to
		// the server unchanged. For example, type "new" yields NETWORK_S_NEW_LIST_REQUSET_COMPLETE
		// or NETWORK_S_NEW_LIST_REQUSET_FAIL.
		String complete = NETWORK_S_FEATURED_LIST_REQUSET_COMPLETE;
		String fail = NETWORK_S_FEATURED_LIST_REQUSET_FAIL;
		if ("popular".equals(type)) {
			complete = NETWORK_S_POPULAR_LIST_REQUSET_COMPLETE;
			fail = NETWORK_S_POPULAR_LIST_REQUSET_FAIL;
		} else if ("new".equals(type)) {
			complete = NETWORK_S_NEW_LIST_REQUSET_COMPLETE;
			fail = NETWORK_S_NEW_LIST_REQUSET_FAIL;
		}
		NetworkManager.OvjetProtocol ovjetProtocol = NetworkManager.getInstance().new OvjetProtocol("/magicapi/filter/list", complete, fail);
		ovjetProtocol.Param(new ProtocolParam("type", type));
		// Ints are sent as decimal text, so count 20 and lastId 0 put count=20 and last_id=0 in
		// the form.
		ovjetProtocol.Param(new ProtocolParam("count", count));
		ovjetProtocol.Param(new ProtocolParam("last_id", lastId));
		request(ovjetProtocol, networkEventListener, parsor);
	}

	public static void reqSearchFilterList(NetworkEventListener networkEventListener, ServerFilterParsor parsor, String keyword, int count, int lastId) {
		NetworkManager.OvjetProtocol ovjetProtocol = NetworkManager.getInstance().new OvjetProtocol("/magicapi/filter/search", NETWORK_S_FILTER_SEARCH_REQUSET_COMPLETE, NETWORK_S_FILTER_SEARCH_REQUSET_FAIL);
		// A null keyword is sent as an empty string, since ProtocolParam turns null into "".
		ovjetProtocol.Param(new ProtocolParam("keyword", keyword));
		ovjetProtocol.Param(new ProtocolParam("count", count));
		ovjetProtocol.Param(new ProtocolParam("last_id", lastId));
		request(ovjetProtocol, networkEventListener, parsor);
	}

	public static void sendDownloadCountLog(NetworkEventListener networkEventListener, int serverId) {
		NetworkManager.OvjetProtocol ovjetProtocol = NetworkManager.getInstance().new OvjetProtocol("/magicapi/filter/download", NETWORK_S_DOWNLOAD_LOG_REQUSET_COMPLETE, NETWORK_S_DOWNLOAD_LOG_REQUSET_FAIL);
		ovjetProtocol.Param(new ProtocolParam("filter_id", serverId));
		// With no parser, NetworkManager reads only "Result" and skips every other field of the
		// answer.
		request(ovjetProtocol, networkEventListener, null);
	}

	/** A multipart upload; the answer's "Filter" fills parsor.mOneResult. A taken title fails with 8, a taken signature with 9. */
	public static void reqUploadNewFilter(NetworkEventListener networkEventListener, ServerFilterParsor parsor, String title, String description, String signature, String uuid, String filterJson, String beforeImagePath, String afterImagePath) {
		NetworkManager.OvjetProtocol ovjetProtocol = NetworkManager.getInstance().new OvjetProtocol("/magicapi/filter/upload", NETWORK_S_NEW_FILTER_REQUSET_COMPLETE, NETWORK_S_NEW_FILTER_REQUSET_FAIL);
		ovjetProtocol.Param(new ProtocolParam("title", title));
		ovjetProtocol.Param(new ProtocolParam("description", description));
		ovjetProtocol.Param(new ProtocolParam("signature", signature));
		ovjetProtocol.Param(new ProtocolParam("uuid", uuid));
		ovjetProtocol.Param(new ProtocolParam("filter", filterJson));
		// These two file params make the request multipart. Each path is read as a file and sent
		// as an image/jpeg part named after the file.
		ovjetProtocol.Param(new ProtocolParam("before_image", beforeImagePath, true));
		ovjetProtocol.Param(new ProtocolParam("after_image", afterImagePath, true));
		request(ovjetProtocol, networkEventListener, parsor);
	}
}
