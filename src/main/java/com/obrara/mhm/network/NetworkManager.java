/*
 * Each request() call wraps the protocol, listener and parser in a RequestThread, records it in
 * mRequestList and starts it. The thread builds the body, sends it, maps the outcome to a
 * NetworkError code and posts the result to the main thread. mRequestList is shared by the calling
 * threads, the worker threads and the main thread, and is only touched under its own lock.
 * cancelRequest and the posted result both decide under that lock, so a request either delivers
 * its event or is canceled, never both.
 */
package com.obrara.mhm.network;

import android.os.Handler;
import android.os.Looper;

import com.obrara.mhm.log.SmartLog;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.nio.charset.Charset;
import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.message.BasicNameValuePair;
import org.codehaus.jackson.JsonFactory;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * Sends the app's requests to its own server, one thread per request. A request is a POST of its
 * params (form-urlencoded, or multipart when a file param is present) to the server's base URL plus
 * the protocol's path. The answer is a JSON object: its "Result" field is the NetworkError code
 * (0 = success) and every other field goes to the request's DataParser. The listener then gets the
 * protocol's complete or fail event on the main thread.
 *
 * The base URL is the one setting of the network core: setServerUrl(), or else the system property
 * "mhm.server.url", or else http://127.0.0.1:18080 (this machine).
 */
public class NetworkManager {
	private static final String TAG = "NetworkManager";

	public static final String SERVER_URL_PROPERTY = "mhm.server.url";
	public static final String DEFAULT_SERVER_URL = "http://127.0.0.1:18080";
	public static final String RESULT_FIELD = "Result";

	private static final int CONNECT_TIMEOUT = 10000;
	private static final int READ_TIMEOUT = 50000;

	/**
	 * Created on first use; getInstance is synchronized so that concurrent first calls still make
	 * one instance.
	 */
	private static NetworkManager sInstance = null;
	private static String sServerUrl = null;

	private final ArrayList<RequestThread> mRequestList = new ArrayList<RequestThread>();

	public static synchronized NetworkManager getInstance() {
		if (sInstance == null) {
			sInstance = new NetworkManager();
		}
		return sInstance;
	}

	private NetworkManager() {
	}

	public static void setServerUrl(String url) {
		sServerUrl = url;
	}

	public static String getServerUrl() {
		if (sServerUrl != null) {
			return sServerUrl;
		}
		return System.getProperty(SERVER_URL_PROPERTY, DEFAULT_SERVER_URL);
	}

	public void request(OvjetProtocol protocol, NetworkEventListener listener, DataParser parser) {
		RequestThread t = new RequestThread(protocol, listener, parser);
		synchronized (mRequestList) {
			mRequestList.add(t);
		}
		t.start();
	}

	/** Stops every pending request of the listener; no event reaches it for them afterwards. */
	public void cancelRequest(NetworkEventListener listener) {
		synchronized (mRequestList) {
			// Walks backwards so that removing index i does not shift the entries still to be
			// visited.
			for (int i = mRequestList.size() - 1; i >= 0; i--) {
				RequestThread t = mRequestList.get(i);
				if (t.mListener == listener) {
					t.cancel();
					mRequestList.remove(i);
				}
			}
		}
	}

	/**
	 * An inner class, so callers build it through an instance, as NetworkManager.getInstance().new
	 * OvjetProtocol(...).
	 */
	public class OvjetProtocol {
		private String mPath;
		private String mCompleteEvent;
		private String mFailEvent;
		private boolean mIsMultipart = false;
		private ArrayList<ProtocolParam> mParams = new ArrayList<ProtocolParam>();

		public OvjetProtocol(String path, String completeEvent, String failEvent) {
			mPath = path;
			mCompleteEvent = completeEvent;
			mFailEvent = failEvent;
		}

		/**
		 * One file param is enough to switch the whole request to multipart, and the flag is never
		 * cleared.
		 */
		public void Param(ProtocolParam param) {
			mParams.add(param);
			if (param.isFile()) {
				mIsMultipart = true;
			}
		}
	}

	private class RequestThread extends Thread {
		private OvjetProtocol mProtocol;
		private NetworkEventListener mListener;
		private DataParser mParser;
		private BaseHttpConnection mConn;
		private volatile boolean mCanceled = false;

		RequestThread(OvjetProtocol protocol, NetworkEventListener listener, DataParser parser) {
			mProtocol = protocol;
			mListener = listener;
			mParser = parser;
		}

		/**
		 * Interrupting and disconnecting unblock a thread waiting in connect or read. The flag is
		 * what keeps its result from reaching the listener.
		 */
		void cancel() {
			mCanceled = true;
			interrupt();
			BaseHttpConnection conn = mConn;
			if (conn != null) {
				conn.disconnect();
			}
		}

		@Override
		public void run() {
			int err;
			try {
				err = request();
			} catch (SocketTimeoutException e) {
				SmartLog.e(TAG, "Timeout : " + e.toString());
				err = NetworkError.NERR_TIME_OUT;
			} catch (Exception e) {
				SmartLog.e(TAG, "Request fail : " + e.toString());
				err = NetworkError.NERR_REQUEST_FAIL;
			} finally {
				// Runs on every outcome. disconnect catches its own exceptions, so repeating it
				// after a cancel throws nothing.
				if (mConn != null) {
					mConn.disconnect();
				}
			}
			notifyResult(err);
		}

		private int request() throws Exception {
			String url = getServerUrl() + mProtocol.mPath;
			SmartLog.d(TAG, "START-HTTP : " + url);
			mConn = BaseHttpConnection.newInstance("POST", url);
			mConn.acceptGZipResponse();
			mConn.setTimeoutTime(CONNECT_TIMEOUT, READ_TIMEOUT);
			// File params go as image/jpeg parts named after the file, and text params as UTF-8
			// text/plain. Without a file, the same params go form-urlencoded in UTF-8, in the
			// order they were added.
			if (mProtocol.mIsMultipart) {
				Charset utf8 = Charset.forName("UTF-8");
				MultipartEntityBuilder builder = MultipartEntityBuilder.create().setCharset(utf8);
				for (ProtocolParam param : mProtocol.mParams) {
					if (param.isFile()) {
						File file = new File(param.val());
						builder.addBinaryBody(param.name(), file, ContentType.create("image/jpeg"), file.getName());
					} else {
						builder.addTextBody(param.name(), param.val(), ContentType.create("text/plain", utf8));
					}
				}
				mConn.setEntity(builder.build());
			} else {
				ArrayList<NameValuePair> pairs = new ArrayList<NameValuePair>();
				for (ProtocolParam param : mProtocol.mParams) {
					pairs.add(new BasicNameValuePair(param.name(), param.val()));
				}
				mConn.setEntity(new UrlEncodedFormEntity(pairs, "UTF-8"));
			}
			// Checked after the body is built and before getResponseCode, which is where the
			// request actually goes out.
			if (mCanceled) {
				return NetworkError.NERR_REQUEST_FAIL;
			}
			int status = mConn.getResponseCode();
			// 401 is kept apart so the listener can tell an authorization failure. Any status
			// other than 200 or 201 is a plain failure.
			if (status == HttpURLConnection.HTTP_UNAUTHORIZED) {
				return NetworkError.NERR_AUTH_FAIL;
			}
			if (status != HttpURLConnection.HTTP_OK && status != HttpURLConnection.HTTP_CREATED) {
				SmartLog.e(TAG, "HttpStatus Error Code: " + status + " " + mConn.getResponseMessage());
				return NetworkError.NERR_REQUEST_FAIL;
			}
			InputStream in = mConn.getInputStream();
			if (in == null) {
				return NetworkError.NERR_HOST_FAIL;
			}
			try {
				return parse(in);
			} finally {
				in.close();
			}
		}

		/** Reads the answer's JSON object: "Result" here, every other field through the DataParser. */
		private int parse(InputStream in) {
			// Stays NERR_SUCCESS when the answer has no "Result" field. Example: {"Result":8}
			// returns 8, and the listener gets the fail event with 8.
			int result = NetworkError.NERR_SUCCESS;
			try {
				JsonParser jp = new JsonFactory().createJsonParser(in);
				// Anything but a JSON object, including an empty body, is a parse failure.
				if (jp.nextToken() != JsonToken.START_OBJECT) {
					return NetworkError.NERR_PARSE_FAIL;
				}
				// Ends on the object's END_OBJECT. A stream that ends early yields null, which
				// also ends the loop and keeps what was read.
				while (jp.nextToken() == JsonToken.FIELD_NAME) {
					String fieldName = jp.getCurrentName();
					jp.nextToken();
					if (RESULT_FIELD.equals(fieldName)) {
						result = jp.getIntValue();
					} else if (mParser != null) {
						mParser.parse(fieldName, jp);
					}
					// A value the parser left unread is skipped as a whole.
					JsonToken token = jp.getCurrentToken();
					if (token == JsonToken.START_OBJECT || token == JsonToken.START_ARRAY) {
						jp.skipChildren();
					}
				}
			} catch (Exception e) {
				SmartLog.e(TAG, "Json Parser Error : " + e.toString());
				return NetworkError.NERR_PARSE_FAIL;
			}
			return result;
		}

		private void notifyResult(final int err) {
			// This first check saves a post for a thread already canceled. The check inside the
			// lock on the main thread covers a cancel that came after the post.
			if (mCanceled) {
				return;
			}
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				public void run() {
					synchronized (mRequestList) {
						if (mCanceled) {
							return;
						}
						// Removed under the same lock that cancelRequest uses, so a later
						// cancelRequest for this listener no longer finds this thread.
						mRequestList.remove(RequestThread.this);
					}
					if (mListener != null) {
						mListener.onNetworkEvent(err == NetworkError.NERR_SUCCESS ? mProtocol.mCompleteEvent : mProtocol.mFailEvent, err);
					}
				}
			});
		}
	}
}
