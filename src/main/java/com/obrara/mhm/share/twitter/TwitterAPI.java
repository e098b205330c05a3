/*
 * Uploads an image to one of three image hosts, picked by an int storage code, then posts a status
 * holding the returned media URL and reports the outcome through one listener callback.
 * uploadImage signs a verify-credentials request with the OAuth consumer and copies that signed
 * header into a delegated-auth header on the upload request. It then sends the request through the
 * shared network engine, with the storage code and location flag attached as user data. The engine
 * calls mNetworkListener, which dispatches on the request-type string: a successful upload yields
 * a media URL that is handed to postTwitterMessage, whose own result ends the chain with
 * reqComplete. mMessage carries the caption from uploadImage to that later callback.
 */
package com.obrara.mhm.share.twitter;

import com.google.android.maps.GeoPoint;
import com.obrara.mhm.Global;
import com.obrara.mhm.log.SmartLog;
import com.obrara.mhm.share.ShareManager;
import com.obrara.mhm.share.networkengine.MHNetworkEngine;
import com.obrara.mhm.share.networkengine.MHNetworkEngine.MHNetworkProtocol;
import com.obrara.mhm.share.networkengine.MHNetworkEventListener;
import com.obrara.mhm.share.networkengine.MHProtocolParam;

import oauth.signpost.OAuthConsumer;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.message.BasicHeader;
import org.json.JSONObject;
import org.w3c.dom.Document;

public class TwitterAPI {

    public interface TwitterAPIListener {
        /**
         * Every call made in this class passes TWITTER_IMAGE_UPLOAD_SUCCESS or
         * TWITTER_IMAGE_UPLOAD_FAIL as result and null for both jobj and doc.
         */
        public void reqComplete(int result, JSONObject jobj, Document doc);
    }

    private static final String TAG = TwitterAPI.class.getSimpleName();

    /**
     * Request-type tags given to MHNetworkProtocol; the engine hands one back as requestType in
     * onNetworkEvent, which is how the callback tells which stage finished and whether it
     * succeeded.
     */
    private static final String IMAGE_UPLOAD_STATE_SUCCESS = "ImageUploadStateSuccess";
    private static final String IMAGE_UPLOAD_STATE_FAIL = "ImageUploadStateFail";
    private static final String STATUS_UPDATE_SUCCESS = "StatusUpdateSuccess";
    private static final String STATUS_UPDATE_FAIL = "StatusUpdateFail";

    /**
     * Result codes for reqComplete; SUCCESS is only sent once the status update that follows the
     * upload has succeeded.
     */
    public static final int TWITTER_IMAGE_UPLOAD_SUCCESS = 1;
    public static final int TWITTER_IMAGE_UPLOAD_FAIL = 2;

    /**
     * Storage codes passed to uploadImage and stored as the request's int user data, where the
     * callback reads them to choose the response parser.
     */
    public static final int TWITTER_IMAGE_STORAGE_TWITPIC = 0;
    public static final int TWITTER_IMAGE_STORAGE_TWIPL = 1;
    public static final int TWITTER_IMAGE_STORAGE_YFROG = 2;

    private static final String TWIPL_URL = "http://api.twipl.net/2/upload.json";
    private static final String TWITPIC_URL = "http://api.twitpic.com/2/upload.json";
    private static final String YFROG_URL = "https://yfrog.com/api/xauth_upload";

    private static final String TWITPIC_API_KEY = "YOUR_TWITPIC_API_KEY";
    private static final String TWIPL_API_KEY = "YOUR_TWIPL_API_KEY";
    private static final String YFROG_API_KEY = "YOUR_YFROG_API_KEY";

    private static final String TWITTER_STATUS_UPDATE = "https://api.twitter.com/1.1/statuses/update.json";

    /**
     * Signs both the verify-credentials request and, through setOAuthConsumer, the status update.
     */
    private OAuthConsumer mConsumer;

    private TwitterAPIListener mListener;

    /**
     * Caption with empty input already replaced by two spaces; the TWIPL and YFROG callback
     * branches read it back, because only the media URL is taken from those responses.
     */
    private String mMessage;

    public TwitterAPI(OAuthConsumer consumer, TwitterAPIListener listener) {
        mConsumer = consumer;
        mListener = listener;
    }

    /**
     * 트위터 메세지를 게시한다.
     * 
     * @param message 보낼 메세지
     * @param withLocation 위치 첨부 유무, 위치 정보를 첨부하기 위해서는 현재 위도 경도 정보가 있어야 한다.
     */
    private void postTwitterMessage(String message, boolean withLocation) {
        // The status update carries its own success and fail tags, so its result reaches the
        // STATUS_UPDATE branches of mNetworkListener and finishes the chain.
        MHNetworkProtocol proto = new MHNetworkProtocol(ShareManager.getServiceUrl(TWITTER_STATUS_UPDATE), STATUS_UPDATE_SUCCESS, STATUS_UPDATE_FAIL);
        proto.setOAuthConsumer(mConsumer);
        proto.Param(new MHProtocolParam("status", message));

        // 위치 첨부 허용일 경우 현재 위치 정보가 유효하면 값을 첨부한다.
        if (withLocation == true && Global.getInstance().getCurrentGeoPoint() != null) {
            GeoPoint gp = Global.getInstance().getCurrentGeoPoint();
            // GeoPoint holds integer microdegrees, so multiplying by 1e-6 gives decimal degrees,
            // e.g. 37566500 becomes 37.5665.
            proto.Param(new MHProtocolParam("lat", gp.getLatitudeE6() * 1e-6));
            proto.Param(new MHProtocolParam("long", gp.getLongitudeE6() * 1e-6));
        }

        MHNetworkEngine.getInstance().request(proto, mNetworkListener);
    }

    /**
     * 트위터 이미지 업로드, twitpic.com/twipl.net/yfrog.com 사용
     * 
     * @param message 메세지
     * @param filename 업로드할 이미지 파일
     * @param storage 이미지 스토리지 서버 구분
     * @param withLocation 위치 첨부 유무
     */
    public void uploadImage(String message, String filename, int storage, boolean withLocation) {
        String msg = null;
        // A null or empty message becomes two spaces, so neither the upload's message parameter
        // nor the later status text is empty.
        if (message == null || message.length() <= 0) {
            msg = "  ";
        } else {
            msg = message;
        }

        mMessage = msg;

        // Null here means signing failed.
        String credentialsAuthString = getVerifyCredentialsAuthString(mConsumer, storage);

        if (credentialsAuthString != null || mListener == null) {
            MHNetworkProtocol proto = null;

            switch (storage) {
                case TWITTER_IMAGE_STORAGE_TWITPIC:
                    // The upload request itself is not OAuth-signed; the image host checks the
                    // user by forwarding the signed string to the verify-credentials URL named in
                    // X-Auth-Service-Provider, so that URL must match the one signed in
                    // getVerifyCredentialsAuthString.
                    proto = new MHNetworkProtocol(ShareManager.getServiceUrl(TWITPIC_URL), IMAGE_UPLOAD_STATE_SUCCESS, IMAGE_UPLOAD_STATE_FAIL);

                    // verify credentials
                    proto.addHeader(new BasicHeader("X-Verify-Credentials-Authorization", credentialsAuthString));
                    proto.addHeader(new BasicHeader("X-Auth-Service-Provider", "https://api.twitter.com/1.1/account/verify_credentials.json"));
                    // Example: X-Verify-Credentials-Authorization: OAuth
                    // realm="http://api.twitter.com/",
                    // oauth_consumer_key="XXXX",
                    // oauth_token="XXXXX-XXXXX",
                    // oauth_signature_method="HMAC-SHA1", oauth_timestamp="...",
                    // oauth_nonce="...", oauth_version="1.0", oauth_signature="..."
                    proto.Param(new MHProtocolParam("key", TWITPIC_API_KEY));
                    proto.Param(new MHProtocolParam("message", msg));
                    proto.Param(new MHProtocolParam("media", filename, true));
                    break;
                case TWITTER_IMAGE_STORAGE_TWIPL:
                    proto = new MHNetworkProtocol(ShareManager.getServiceUrl(TWIPL_URL), IMAGE_UPLOAD_STATE_SUCCESS, IMAGE_UPLOAD_STATE_FAIL);
                    // verify credentials
                    proto.addHeader(new BasicHeader("X-OAUTH-AUTHORIZATION", credentialsAuthString));
                    // TWIPL is signed against the .xml variant of verify_credentials, and this
                    // header names the same .xml URL; the two must stay paired.
                    proto.addHeader(new BasicHeader("X-OAUTH-SP-URL", "https://api.twitter.com/1.1/account/verify_credentials.xml"));
                    proto.Param(new MHProtocolParam("key", TWIPL_API_KEY));
                    proto.Param(new MHProtocolParam("message", msg));
                    proto.Param(new MHProtocolParam("media1", filename, true));

                    // 위치 첨부 허용일 경우 현재 위치 정보가 유효하면 값을 첨부한다.
                    if (withLocation == true && Global.getInstance().getCurrentGeoPoint() != null) {
                        GeoPoint gp = Global.getInstance().getCurrentGeoPoint();
                        proto.Param(new MHProtocolParam("lat", gp.getLatitudeE6() * 1e-6));
                        proto.Param(new MHProtocolParam("long", gp.getLongitudeE6() * 1e-6));
                    }
                    break;
                case TWITTER_IMAGE_STORAGE_YFROG:
                    proto = new MHNetworkProtocol(ShareManager.getServiceUrl(YFROG_URL), IMAGE_UPLOAD_STATE_SUCCESS, IMAGE_UPLOAD_STATE_FAIL);
                    // verify credentials
                    proto.addHeader(new BasicHeader("X-Verify-Credentials-Authorization", credentialsAuthString));
                    proto.addHeader(new BasicHeader("X-Auth-Service-Provider", "https://api.twitter.com/1.1/account/verify_credentials.json"));
                    proto.Param(new MHProtocolParam("key", YFROG_API_KEY));
                    // No message parameter is sent here; the caption reaches the status only
                    // through mMessage.
                    proto.Param(new MHProtocolParam("media", filename, true));
                    break;
                default:
                    // An unknown storage code is logged and the method returns without sending a
                    // request.
                    SmartLog.e(TAG, "제공되지 않는 이미지 스토리지 서버가 선택됨..");
                    return;
            }

            // The callback reads these back through getUserIntData and getUserObjectData to pick
            // the parser and the location flag for the status post.
            proto.setUserData(storage, new Boolean(withLocation));
            // JSON result type is why the callback casts getResult() to JSONObject.
            proto.setResultType(MHNetworkProtocol.RESULT_TYPE_JSON);
            proto.showResultLog(true, false);
            MHNetworkEngine.getInstance().request(proto, mNetworkListener);
        } else if (mListener != null) {
            // Reached only when signing failed and a listener is set; the failure is reported at
            // once, with no network request.
            mListener.reqComplete(TWITTER_IMAGE_UPLOAD_FAIL, null, null);
        }
    }

    /**
     * Kept as one final instance so cancelRequest can hand the same object to the engine to cancel
     * this instance's requests.
     */
    private final MHNetworkEventListener mNetworkListener = new MHNetworkEventListener() {

        @Override
        public void onNetworkEvent(String requestType, int result, MHNetworkProtocol proto) {
            // Each host returns the media URL under a different key; a missing key or a wrong type
            // throws into the catch, which reports failure and posts nothing.
            if (requestType.equalsIgnoreCase(IMAGE_UPLOAD_STATE_SUCCESS)) {
                if (proto.getUserIntData() == TWITTER_IMAGE_STORAGE_TWITPIC) {
                    JSONObject map = (JSONObject) proto.getResult();

                    try {
                        String message = map.getString("text");
                        String mediaUrl = map.getString("url");
                        // Both branches post the same text and differ only in the location flag
                        // passed on.
                        if (((Boolean) proto.getUserObjectData()).booleanValue() == true) {
                            postTwitterMessage(message + " " + mediaUrl, true);
                        } else {
                            postTwitterMessage(message + " " + mediaUrl, false);
                        }
                    } catch (Exception e) {
                        if (mListener != null) {
                            mListener.reqComplete(TWITTER_IMAGE_UPLOAD_FAIL, null, null);
                        }
                    }
                } else if (proto.getUserIntData() == TWITTER_IMAGE_STORAGE_TWIPL) {
                    JSONObject resultMap = (JSONObject) proto.getResult();

                    try {
                        String mediaUrl = resultMap.getString("mediaurl");
                        if (((Boolean) proto.getUserObjectData()).booleanValue() == true) {
                            postTwitterMessage(mMessage + " " + mediaUrl, true);
                        } else {
                            postTwitterMessage(mMessage + " " + mediaUrl, false);
                        }
                    } catch (Exception e) {
                        if (mListener != null) {
                            mListener.reqComplete(TWITTER_IMAGE_UPLOAD_FAIL, null, null);
                        }
                    }
                } else if (proto.getUserIntData() == TWITTER_IMAGE_STORAGE_YFROG) {
                    JSONObject resultMap = (JSONObject) proto.getResult();

                    try {
                        // 실제 URL은 resultMap에서 rsp라는 element value를 얻어야 한다.
                        String mediaUrl = resultMap.getJSONObject("rsp").getString("mediaurl");

                        if (((Boolean) proto.getUserObjectData()).booleanValue() == true) {
                            postTwitterMessage(mMessage + " " + mediaUrl, true);
                        } else {
                            postTwitterMessage(mMessage + " " + mediaUrl, false);
                        }
                    } catch (Exception e) {
                        if (mListener != null) {
                            mListener.reqComplete(TWITTER_IMAGE_UPLOAD_FAIL, null, null);
                        }
                    }
                }

            } else if (requestType.equalsIgnoreCase(IMAGE_UPLOAD_STATE_FAIL)) {
                if (mListener != null) {
                    mListener.reqComplete(TWITTER_IMAGE_UPLOAD_FAIL, null, null);
                }
            } else if (requestType.equalsIgnoreCase(STATUS_UPDATE_SUCCESS)) {
                if (mListener != null) {
                    mListener.reqComplete(TWITTER_IMAGE_UPLOAD_SUCCESS, null, null);
                }
            } else if (requestType.equalsIgnoreCase(STATUS_UPDATE_FAIL)) {
                if (mListener != null) {
                    mListener.reqComplete(TWITTER_IMAGE_UPLOAD_FAIL, null, null);
                }
            }
        }
    };

    /**
     * Returns the display name for a storage code, or null after logging for any other code.
     */
    public String getCurrentSharingProviderName(int storage) {
        String retVal = null;
        switch (storage) {
            case TWITTER_IMAGE_STORAGE_TWITPIC:
                retVal = "Twitpic";
                break;
            case TWITTER_IMAGE_STORAGE_TWIPL:
                retVal = "Twipl";
                break;
            case TWITTER_IMAGE_STORAGE_YFROG:
                retVal = "yfrog";
                break;
            default:
                SmartLog.e(TAG, "제공되지 않는 이미지 스토리지 서버가 선택됨..");
                break;
        }
        return retVal;
    }

    /**
     * Signs a GET for the verify-credentials URL that matches the storage host, then rebuilds the
     * signed Authorization header with a fixed realm; returns null when signing throws.
     */
    private static String getVerifyCredentialsAuthString(OAuthConsumer consumer, int storage) {
        HttpGet verifyCredentialsGet = null;
        switch (storage) {
            case TWITTER_IMAGE_STORAGE_TWITPIC:
                verifyCredentialsGet = new HttpGet("https://api.twitter.com/1.1/account/verify_credentials.json");
                break;
            case TWITTER_IMAGE_STORAGE_TWIPL:
                verifyCredentialsGet = new HttpGet("https://api.twitter.com/1.1/account/verify_credentials.xml");
                break;
            case TWITTER_IMAGE_STORAGE_YFROG:
                verifyCredentialsGet = new HttpGet("https://api.twitter.com/1.1/account/verify_credentials.json");
                break;
            default:
                break;
        }

        try {
            consumer.sign(verifyCredentialsGet);
        } catch (Exception e) {
            return null;
        }
        String credentialsAuthString = verifyCredentialsGet.getHeaders("Authorization")[0].getValue();
        String[] credentialsAuthStringParts = credentialsAuthString.split(" ");
        // 서명된 Authorization 헤더를 고정 realm과 함께 다시 구성한다.
        StringBuilder credentialsAuthStringBuilder = new StringBuilder("OAuth realm=\"http://api.twitter.com/\", ");
        for (String credentialsAuthStringPart : credentialsAuthStringParts) {
            if (!credentialsAuthStringPart.contains("OAuth")) {
                credentialsAuthStringBuilder.append(credentialsAuthStringPart).append(' ');
            }
        }
        return credentialsAuthStringBuilder.toString();
    }

    public void cancelRequest() {
        // Cancels requests registered with mNetworkListener, covering both the upload and the
        // status update.
        MHNetworkEngine.getInstance().cancelRequest(mNetworkListener);
    }
}
