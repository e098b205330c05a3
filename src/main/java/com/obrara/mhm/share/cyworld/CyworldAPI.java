/*
 * Sends signed requests to the Cyworld photo service. Each call builds a protocol carrying its own
 * pair of state strings, and request() attaches the OAuth consumer and asks for an XML result. The
 * one shared network listener turns the returned state string into a number for the caller's
 * listener. cancelRequest() is keyed on that same shared listener.
 */
package com.obrara.mhm.share.cyworld;

import com.obrara.mhm.network.NetworkError;
import com.obrara.mhm.share.ShareManager;
import com.obrara.mhm.share.networkengine.MHNetworkEngine;
import com.obrara.mhm.share.networkengine.MHNetworkEngine.MHNetworkProtocol;
import com.obrara.mhm.share.networkengine.MHNetworkEventListener;
import com.obrara.mhm.share.networkengine.MHProtocolParam;

import oauth.signpost.OAuthConsumer;

import org.dom4j.Document;

/**
 * Client of the Cyworld photo album service (XML answers): folder list, image upload and photo
 * item registration, each reported to the listener with the state numbers of CyworldUploadActivity.
 */
public class CyworldAPI {
    public interface CyworldAPIListener {
        public void reqComplete(int state, Document document);
    }

    private static final String FOLDER_LIST_URL = "https://api.cyworld.com/cyworld/photo/folders";
    private static final String UPLOAD_URL = "https://api.cyworld.com/cyworld/photo/attach";
    private static final String REGIST_URL = "https://api.cyworld.com/cyworld/photo/items";

    /**
     * These are numeric strings so the listener can parse them: a failed upload comes back as "4"
     * and is reported as state 4.
     */
    private static final String FOLDER_LIST_SUCCESS = "1";
    private static final String FOLDER_LIST_FAIL = "2";
    private static final String UPLOAD_SUCCESS = "3";
    private static final String UPLOAD_FAIL = "4";
    private static final String REGIST_SUCCESS = "5";
    private static final String REGIST_FAIL = "6";
    /**
     * Reported instead of the request's own state whenever the engine signals an authentication
     * failure.
     */
    private static final int STATE_BAD_OAUTH_KEY = 7;

    private OAuthConsumer mConsumer;
    private CyworldAPIListener mListener;

    public CyworldAPI(OAuthConsumer consumer, CyworldAPIListener listener) {
        mConsumer = consumer;
        mListener = listener;
    }

    private void request(MHNetworkProtocol proto) {
        proto.setOAuthConsumer(mConsumer);
        proto.setResultType(MHNetworkProtocol.RESULT_TYPE_XML);
        MHNetworkEngine.getInstance().request(proto, mNetworkListener);
    }

    /**
     * Uses GET explicitly; the upload and registration requests use the protocol's default method.
     */
    public void getRetrieveFolderList() {
        request(new MHNetworkProtocol(ShareManager.getServiceUrl(FOLDER_LIST_URL), FOLDER_LIST_SUCCESS, FOLDER_LIST_FAIL,
                MHNetworkProtocol.REQ_METHOD_GET));
    }

    public void uploadImage(String filePath) {
        MHNetworkProtocol proto = new MHNetworkProtocol(ShareManager.getServiceUrl(UPLOAD_URL), UPLOAD_SUCCESS, UPLOAD_FAIL);
        proto.Param(new MHProtocolParam("file", filePath, true));
        request(proto);
    }

    public void registPhotoItem(String folderNo, String title, String content, String openType, String photoUrl,
            boolean allowScrap, boolean allowSearch) {
        MHNetworkProtocol proto = new MHNetworkProtocol(ShareManager.getServiceUrl(REGIST_URL), REGIST_SUCCESS, REGIST_FAIL);
        proto.Param(new MHProtocolParam("folderNo", folderNo));
        proto.Param(new MHProtocolParam("title", title));
        proto.Param(new MHProtocolParam("content", content));
        proto.Param(new MHProtocolParam("openType", openType));
        proto.Param(new MHProtocolParam("photoUrl", photoUrl));
        // The flags are sent as the text "true" or "false".
        proto.Param(new MHProtocolParam("allowScrap", String.valueOf(allowScrap)));
        proto.Param(new MHProtocolParam("allowSearch", String.valueOf(allowSearch)));
        request(proto);
    }

    public void cancelRequest() {
        MHNetworkEngine.getInstance().cancelRequest(mNetworkListener);
    }

    /**
     * This final field is set when the object is built, so it exists before any request method can
     * pass it on.
     */
    private final MHNetworkEventListener mNetworkListener = new MHNetworkEventListener() {
        @Override
        public void onNetworkEvent(String requestType, int result, MHNetworkProtocol proto) {
            // For example, requestType "5" with a normal result gives state 5, while
            // NERR_AUTH_FAIL gives 7 for any request. The result is cast to an XML Document,
            // matching the result type request() set.
            int state = (result == NetworkError.NERR_AUTH_FAIL) ? STATE_BAD_OAUTH_KEY : Integer.parseInt(requestType);
            mListener.reqComplete(state, (Document) proto.getResult());
        }
    };
}
