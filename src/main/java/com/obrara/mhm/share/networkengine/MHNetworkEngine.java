/*
 * Runs HTTP requests on background threads and reports each outcome through a listener, called via
 * a Handler on the thread that first created the engine. A caller builds an MHNetworkProtocol with
 * a URL, a success state, a failure state and parameters, then passes it to request(), which
 * starts an HttpConnectionThread. That thread opens a BaseHttpConnection, sends the parameters as
 * GET query text or as a POST form or multipart body, optionally signs the request with OAuth,
 * reads the status and parses a JSON or XML body into the protocol's result. Each outcome is
 * posted to the Handler, which calls the listener with a state string and an error code and
 * removes the thread from the engine's shared list. A pass that reports it is not done is
 * repeated, up to five attempts in all.
 */
package com.obrara.mhm.share.networkengine;

import android.os.Handler;

import com.obrara.mhm.log.SmartLog;
import com.obrara.mhm.network.BaseHttpConnection;
import com.obrara.mhm.network.DataParser;
import com.obrara.mhm.network.NetworkError;
import com.obrara.mhm.network.util.NetUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import oauth.signpost.OAuthConsumer;

import org.apache.http.Header;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ContentBody;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.message.BasicNameValuePair;
import org.dom4j.io.SAXReader;
import org.json.JSONObject;

public class MHNetworkEngine {
    private static final String TAG = "MHNetworkEngine";
    /**
     * Created lazily by getInstance without synchronization, so the first caller also decides
     * which thread's Looper the Handler uses.
     */
    private static MHNetworkEngine sInstance = null;

    public static final String STATE_NONE = "BDSTATE_NONE";
    public static final String STATE_RESET = "BDSTATE_RESET";

    /**
     * new Handler() binds to the Looper of the thread constructing the engine, so that thread
     * needs a Looper or construction throws; every listener callback runs there.
     */
    private Handler mHandler = new Handler();

    /**
     * Threads add themselves in their constructor and leave the list when a result is delivered
     * through notifyResult or when they are cancelled.
     */
    private ArrayList<HttpConnectionThread> mNetworkThreadList = new ArrayList<HttpConnectionThread>();

    public static MHNetworkEngine getInstance() {
        if (sInstance == null) {
            sInstance = new MHNetworkEngine();
        }
        return sInstance;
    }

    private MHNetworkEngine() {
    }

    public void cancelAllRequest() {
        // Each thread is first disconnected and flagged as cancelled, so a result it has already
        // posted is dropped in setErrorState; interrupt() then breaks any wait that honours
        // interruption.
        for (int i = mNetworkThreadList.size() - 1; i >= 0; i--) {
            HttpConnectionThread t = mNetworkThreadList.get(i);
            t.cancel();
            t.interrupt();
        }
        mNetworkThreadList.clear();
    }

    public void cancelRequest(MHNetworkEventListener listener) {
        // Listeners are matched by identity, and iterating from the end keeps the remaining
        // indexes valid while entries are removed.
        for (int i = mNetworkThreadList.size() - 1; i >= 0; i--) {
            HttpConnectionThread t = mNetworkThreadList.get(i);
            if (t.getListener() == listener) {
                t.cancel();
                t.interrupt();
                mNetworkThreadList.remove(t);
            }
        }
    }

    /**
     * Runs on the Handler's thread and checks the cancel flag again, because the request may have
     * been cancelled after the result was posted but before it ran.
     */
    private synchronized void setErrorState(HttpConnectionThread t, String state, Integer err) {
        if (!t.isCanceled()) {
            notifyResult(t, state, err);
        }
    }

    /**
     * The thread is removed from the list even when there is no listener, so a finished request
     * never stays registered.
     */
    private void notifyResult(HttpConnectionThread t, String state, Integer err) {
        MHNetworkEventListener listener = t.getListener();
        if (listener != null) {
            listener.onNetworkEvent(state, err, t.mProtocol);
        }
        mNetworkThreadList.remove(t);
    }

    public void ResetData() {
        cancelAllRequest();
    }

    public void request(MHNetworkProtocol protocol, MHNetworkEventListener listener) {
        // The constructor registers the thread before start(); no handle is returned, so the only
        // way to cancel a single request is cancelRequest with the same listener.
        HttpConnectionThread conn = new HttpConnectionThread(protocol, listener);
        conn.start();
    }

    /**
     * Describes one request and holds its parsed result; the worker thread reads these fields
     * directly, so a protocol should not be changed after it is passed to request().
     */
    public static class MHNetworkProtocol {
        public static final int RESULT_TYPE_XML = 1;
        public static final int RESULT_TYPE_JSON = 2;
        public static final int RESULT_TYPE_NONE = 3;

        public static final int REQ_METHOD_GET = 1;
        public static final int REQ_METHOD_POST = 2;

        private String REQ_URL;

        /**
         * Passed as the state argument of onNetworkEvent: STATE_COMPLETE when parsing succeeds,
         * STATE_FAIL for every other error code.
         */
        private String STATE_COMPLETE;
        private String STATE_FAIL;

        /**
         * The three-argument constructor keeps POST; Param uses this value at call time, so it
         * must already be set before parameters are added.
         */
        private int mReqMethod = REQ_METHOD_POST;
        private boolean mLogResult = false;
        private boolean mLogToFile = false;
        private int mTimeout = 0;

        private int mUserIntData;
        private Object mUserObjectData;

        private OAuthConsumer mConsumer;

        /**
         * Set once any file parameter is added to a POST protocol; from then on every field of the
         * request is sent as a multipart part instead of a form pair.
         */
        private boolean mIsMultipart = false;

        /**
         * With RESULT_TYPE_NONE neither parser branch runs, so mResult stays unset yet the request
         * still reports success.
         */
        private int mResultType = RESULT_TYPE_JSON;

        /**
         * Written by the worker thread during parsing and read by the listener through getResult
         * after the posted callback.
         */
        private Object mResult;

        /**
         * Each GET parameter's bufferGETMethod() text is appended with nothing in between, so any
         * separators must come from that text; request() puts the whole buffer after a question
         * mark.
         */
        StringBuffer mBuffer = new StringBuffer();
        ArrayList<MHProtocolParam> mParams = new ArrayList<MHProtocolParam>();
        ArrayList<Header> mHeaders = new ArrayList<Header>();

        public MHNetworkProtocol(String url, String success, String on_error) {
            REQ_URL = url;
            STATE_COMPLETE = success;
            STATE_FAIL = on_error;
        }

        public MHNetworkProtocol(String url, String success, String on_error, int method) {
            REQ_URL = url;
            STATE_COMPLETE = success;
            STATE_FAIL = on_error;
            mReqMethod = method;
        }

        /**
         * POST parameters are stored for the worker thread to encode; for GET, file parameters go
         * through bufferGETMethod like any other.
         */
        public void Param(MHProtocolParam param) {
            if (mReqMethod == REQ_METHOD_POST) {
                mParams.add(param);
                if (param.isFile()) {
                    mIsMultipart = true;
                }
            } else {
                mBuffer.append(param.bufferGETMethod());
            }
        }

        public void addHeader(Header header) {
            mHeaders.add(header);
        }

        public void setTimeout(int t) {
            mTimeout = t;
        }

        /**
         * When isShow is true the whole body is read into a string before parsing; inFile then
         * writes it to a file on external storage instead of the log.
         */
        public void showResultLog(boolean isShow, boolean inFile) {
            mLogResult = isShow;
            mLogToFile = inFile;
        }

        public void setResultType(int type) {
            mResultType = type;
        }

        public void setOAuthConsumer(OAuthConsumer consumer) {
            mConsumer = consumer;
        }

        public Object getResult() {
            return mResult;
        }

        /**
         * Carried untouched so the listener can tell requests apart when it reads the protocol
         * passed back to it.
         */
        public void setUserData(int intData, Object objectData) {
            mUserIntData = intData;
            mUserObjectData = objectData;
        }

        public int getUserIntData() {
            return mUserIntData;
        }

        public Object getUserObjectData() {
            return mUserObjectData;
        }

        public int getResultType() {
            return mResultType;
        }
    }

    /**
     * Not a static class, so each thread reaches the engine's Handler and thread list directly.
     */
    private class HttpConnectionThread extends Thread {
        public static final int METHOD_GET = 0;
        public static final int METHOD_POST = 1;

        /**
         * Passed as the second argument of setTimeoutTime and, with 2000 ms added, as the watchdog
         * delay, so the watchdog fires at 52000 ms.
         */
        private static final int TIMEOUT_TIME = 50000;

        protected int mMethod = METHOD_GET;

        private DataParser mParser = null;

        /**
         * Set by the watchdog task; once true, getResponseCode reports 408 and parseResult posts
         * nothing further, since the watchdog already posted a time-out.
         */
        private boolean mTimeout = false;

        private Timer mTimeoutTimer;
        private int mTimeoutTime = TIMEOUT_TIME;

        private MHNetworkProtocol mProtocol;
        private MHNetworkEventListener mListener;

        private boolean mCanceled = false;

        protected BaseHttpConnection mConn;

        protected MultipartEntity _entity;
        protected ArrayList<NameValuePair> _valuePair;

        public HttpConnectionThread(MHNetworkProtocol protocol, MHNetworkEventListener listener) {
            mProtocol = protocol;
            if (protocol.mReqMethod == MHNetworkProtocol.REQ_METHOD_GET) {
                mMethod = METHOD_GET;
            } else {
                mMethod = METHOD_POST;
            }
            mListener = listener;

            mNetworkThreadList.add(this);
        }

        public MHNetworkEventListener getListener() {
            return mListener;
        }

        /**
         * May be called from another thread while the worker is blocked; disconnecting makes that
         * blocked read fail, and any error from disconnect is ignored.
         */
        public void cancel() {
            if (mConn != null) {
                try {
                    mConn.disconnect();
                } catch (Exception e) {
                }
            }
            mCanceled = true;
        }

        public boolean isCanceled() {
            return mCanceled;
        }

        /**
         * Both branches differ only in the verb. Exceptions here are only logged, so the request
         * goes on with whatever mConn holds at that point.
         */
        protected void connectURL(String url) {
            try {
                SmartLog.i(TAG, "Url : " + url);
                if (mMethod == METHOD_GET) {
                    mConn = BaseHttpConnection.newInstance("GET", url);
                    mConn.acceptGZipResponse();
                    mConn.setTimeoutTime(10000, mTimeoutTime);
                } else {
                    mConn = BaseHttpConnection.newInstance("POST", url);
                    mConn.acceptGZipResponse();
                    mConn.setTimeoutTime(10000, mTimeoutTime);
                }
                if (mProtocol.mHeaders.size() != 0) {
                    for(Header h: mProtocol.mHeaders) {
                        mConn.addHeader(h);
                    }
                }

                // Reset on every attempt because tryRequest may call request() several times on
                // the same thread.
                mTimeout = false;
                mTimeoutTimer = new Timer();
                // Watchdog: it posts the time-out failure before setting mTimeout and
                // disconnecting, so when the blocked read then fails, parseResult sees mTimeout
                // and does not post a second result.
                mTimeoutTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        SmartLog.i(TAG, "Request Timeout!!!!");
                        _setErrorState(NetworkError.NERR_TIME_OUT);
                        mTimeout = true;
                        mTimeoutTimer.cancel();
                        mTimeoutTimer = null;
                        mConn.disconnect();
                    }
                }, mTimeoutTime + 2000);

            } catch (Exception e) {
                SmartLog.e(TAG, e.toString());
            }
        }

        protected void openOutputStream() {
            // Only one body form is created per attempt; closeOutputStream checks the form list
            // first, so a multipart protocol must leave _valuePair null.
            if (mProtocol.mIsMultipart) {
                _entity = new MultipartEntity(HttpMultipartMode.STRICT);
            } else {
                _valuePair = new ArrayList<NameValuePair>();
            }
        }

        /**
         * Applies only to form bodies; for multipart requests the pairs are ignored.
         */
        protected void addData(ArrayList<NameValuePair> valuePair) {
            if (!mProtocol.mIsMultipart) {
                _valuePair.addAll(valuePair);
            }
        }

        /**
         * Converts the value with toString, for example 42 to "42", and sends it as a UTF-8
         * text/plain part or a form pair; any exception is swallowed, so that field is silently
         * dropped.
         */
        protected void addData(String key, int value) {
            try {
                if (mProtocol.mIsMultipart) {
                    _entity.addPart(key, new StringBody(new Integer(value).toString(), "text/plain", Charset.forName("UTF-8")));
                } else {
                    _valuePair.add(new BasicNameValuePair(key, new Integer(value).toString()));
                }
            } catch (Exception e) {
            }
        }

        /**
         * Same as the int overload, for example 3.5 becomes "3.5".
         */
        protected void addData(String key, double value) {
            try {
                if (mProtocol.mIsMultipart) {
                    _entity.addPart(key, new StringBody(new Double(value).toString(), "text/plain", Charset.forName("UTF-8")));
                } else {
                    _valuePair.add(new BasicNameValuePair(key, new Double(value).toString()));
                }
            } catch (Exception e) {
            }
        }

        /**
         * Same as the int overload, sending "true" or "false".
         */
        protected void addData(String key, boolean value) {
            try {
                if (mProtocol.mIsMultipart) {
                    _entity.addPart(key, new StringBody(new Boolean(value).toString(), "text/plain", Charset.forName("UTF-8")));
                } else {
                    _valuePair.add(new BasicNameValuePair(key, new Boolean(value).toString()));
                }
            } catch (Exception e) {
            }
        }

        /**
         * request() compiles against this overload for non-file parameters, because the value it
         * passes must also be assignable to String for addDataImage.
         */
        protected void addData(String key, String value) {
            try {
                if (mProtocol.mIsMultipart) {
                    _entity.addPart(key, new StringBody(value, "text/plain", Charset.forName("UTF-8")));
                } else {
                    _valuePair.add(new BasicNameValuePair(key, value));
                }
            } catch (Exception e) {
            }
        }

        /**
         * Only acts for multipart requests; the value is treated as a file path and sent with an
         * image/jpg content type, and errors drop the part without notice.
         */
        protected void addDataImage(String key, String value) {
            if (mProtocol.mIsMultipart) {
                try {
                    File file = new File(value);
                    ContentBody cbFile = new FileBody(file, "image/jpg");
                    _entity.addPart(key, cbFile);
                } catch (Exception e) {
                }
            }
        }

        /**
         * The form entity is built twice, once to log the encoded body and once for the
         * connection; for example, pairs a=1 and b="x y" log as a=1&b=x+y.
         */
        protected void closeOutputStream() {
            try {
                if (_valuePair != null) {
                    ByteArrayOutputStream sb = new ByteArrayOutputStream();
                    new UrlEncodedFormEntity(_valuePair, "UTF-8").writeTo(sb);
                    SmartLog.i(TAG, sb.toString());
                    mConn.setEntity(new UrlEncodedFormEntity(_valuePair, "UTF-8"));
                } else if (_entity != null) {
                    mConn.setEntity(_entity);
                }
            } catch (Exception e) {
            }
        }

        /**
         * Returns null both when there is no connection and when opening the stream fails; the
         * success path treats null as a host failure.
         */
        protected InputStream getInputStream() {
            if (mConn != null) {
                try {
                    return mConn.getInputStream();
                } catch (Exception e) {
                    SmartLog.e(TAG, e.toString());
                    return null;
                }
            }
            return null;
        }

        protected void setUserAuthorization() {
        }

        /**
         * Defaults to 503 when no connection exists. After a response arrives the watchdog is
         * cancelled, unless it has already fired, in which case 408 is returned instead.
         */
        protected int getResponseCode() throws IOException {
            int status_code = HttpURLConnection.HTTP_UNAVAILABLE;
            if (mConn != null) {
                status_code = mConn.getResponseCode();
                if (mTimeout) {
                    status_code = HttpURLConnection.HTTP_CLIENT_TIMEOUT;
                } else {
                    mTimeoutTimer.cancel();
                    mTimeoutTimer = null;
                }
            }
            return status_code;
        }

        /**
         * Called from the worker or watchdog thread; posting to the Handler moves the listener
         * call onto the Handler's thread. NERR_SUCCESS selects STATE_COMPLETE and every other code
         * selects STATE_FAIL.
         */
        protected void _setErrorState(final int err) {
            if (mCanceled == false) {
                if (err == NetworkError.NERR_SUCCESS) {
                    mHandler.post(new Runnable() {
                        public void run() {
                            SmartLog.d(TAG, "handler - run");
                            setErrorState(HttpConnectionThread.this, mProtocol.STATE_COMPLETE, err);
                        }
                    });
                } else {
                    mHandler.post(new Runnable() {
                        public void run() {
                            setErrorState(HttpConnectionThread.this, mProtocol.STATE_FAIL, err);
                        }
                    });
                }
            }
        }

        /**
         * Returns false only for status -1 or a plain IOException while neither timed out nor
         * cancelled, which makes tryRequest retry; every other path returns true after posting a
         * result or because one is already settled.
         */
        protected final boolean parseResult() {
            boolean done = true;
            try {
                if (mCanceled == false) {
                    int status_code = getResponseCode();

                    if (mCanceled == false && mTimeout == false) {
                        // A status of -1 is taken as no usable HTTP response and marks this
                        // attempt as retryable.
                        if (status_code == -1) {
                            done = false;
                        } else if (status_code == HttpURLConnection.HTTP_OK || status_code == HttpURLConnection.HTTP_CREATED) {
                            InputStream in = getInputStream();
                            if (in == null) {
                                _setErrorState(NetworkError.NERR_HOST_FAIL);
                            } else {
                                String resultText = null;
                                // Logging consumes the stream into a string, so the string
                                // overload of parse is used; otherwise the stream is parsed
                                // directly.
                                if (mProtocol.mLogResult) {
                                    resultText = NetUtils.convertStreamToString(in);
                                    if (mProtocol.mLogToFile) {
                                        File file = new File("/sdcard/log.txt");
                                        if (file.exists() == false) {
                                            file.createNewFile();
                                        }
                                        // Opened without append, so each logged response replaces
                                        // the previous file contents.
                                        FileOutputStream fos = new FileOutputStream(file);
                                        fos.write(resultText.getBytes());
                                        fos.close();
                                    } else {
                                        SmartLog.i(TAG, resultText);
                                    }
                                }

                                // The int from parse is boxed here and unboxed again when passed
                                // to _setErrorState.
                                Integer err = (resultText == null ? parse(in) : parse(resultText));

                                _setErrorState(err);
                            }
                        } else if (status_code == HttpURLConnection.HTTP_UNAUTHORIZED) {
                            SmartLog.e(TAG, "HttpStatus Error Code: " + status_code);
                            InputStream in = getInputStream();
                            if (in != null) {
                                String errorMessage = NetUtils.convertStreamToString(in);
                                SmartLog.d(TAG, errorMessage);
                                SmartLog.e(TAG, "Error Message : " + errorMessage);
                            }
                            _setErrorState(NetworkError.NERR_AUTH_FAIL);
                        } else if (status_code == HttpURLConnection.HTTP_BAD_REQUEST) {
                            SmartLog.e(TAG, "HttpStatus Error Code: " + status_code);
                            InputStream in = getInputStream();
                            if (in != null) {
                                String errorMessage = NetUtils.convertStreamToString(in);
                                SmartLog.d(TAG, errorMessage);
                                SmartLog.e(TAG, "Error Message : " + errorMessage);
                            }
                            // A 400 is reported with the literal code 8 rather than a named
                            // NetworkError constant.
                            _setErrorState(8); // invalid value
                        } else {
                            // Every other status, including redirects and server errors, is logged
                            // with its message and reported as a request failure.
                            SmartLog.e(TAG, "HttpStatus Error Code: " + status_code + " " + mConn.getResponseMessage());
                            InputStream in = getInputStream();
                            if (in != null) {
                                String errorMessage = NetUtils.convertStreamToString(in);
                                SmartLog.e(TAG, "Error Message : " + errorMessage);
                            }
                            _setErrorState(NetworkError.NERR_REQUEST_FAIL);
                        }
                    }
                }
            } catch (SocketTimeoutException e) {
                SmartLog.e(TAG, "Timeout Exception!! : " + e.toString());
                if (mTimeoutTimer != null) {
                    mTimeoutTimer.cancel();
                    mTimeoutTimer = null;
                }
                if (!mTimeout && !mCanceled) {
                    _setErrorState(NetworkError.NERR_TIME_OUT);
                }
            } catch (IOException e) {
                SmartLog.e(TAG, "IOException!! : " + e.toString());
                if (mTimeoutTimer != null) {
                    mTimeoutTimer.cancel();
                    mTimeoutTimer = null;
                }
                if (!mTimeout && !mCanceled) {
                    done = false;
                }
            } catch (Exception e) {
                SmartLog.e(TAG, "Exception!! : " + e.toString());
                if (mTimeoutTimer != null) {
                    mTimeoutTimer.cancel();
                    mTimeoutTimer = null;
                }
                if (!mTimeout && !mCanceled) {
                    _setErrorState(NetworkError.NERR_REQUEST_FAIL);
                }
            }
            return done;
        }

        @Override
        public void run() {
            tryRequest();
        }

        /**
         * Makes up to five attempts. An exception thrown by request() stops the loop at once;
         * after five not-done passes, for example five responses with status -1, one request
         * failure is posted.
         */
        protected void tryRequest() {
            int count = 0;
            for (; count < 5; ++count) {
                boolean done;
                try {
                    done = request();
                } catch (Exception e) {
                    break;
                }
                if (done) {
                    return; // success
                }
            }
            // Reached after an exception or after five not-done attempts; _setErrorState skips
            // posting if the request was cancelled meanwhile.
            _setErrorState(NetworkError.NERR_REQUEST_FAIL);
        }

        /**
         * Builds the URL, opens the connection, writes the body for POST, signs the request and
         * reads the result. For GET the question mark is added even when the buffer is empty,
         * giving a URL that ends in "?".
         */
        protected boolean request() {
            String url = mProtocol.REQ_URL;

            SmartLog.d(TAG, "START-HTTP : " + url);

            if (mMethod == METHOD_GET) {
                url += "?" + mProtocol.mBuffer.toString();
            }
            connectURL(url);
            if (mMethod == METHOD_POST) {
                openOutputStream();
                for (MHProtocolParam param : mProtocol.mParams) {
                    if (!param.isFile()) {
                        addData(param.name(), param.val());
                    } else {
                        if (param.isImageFile()) {
                            addDataImage(param.name(), param.val());
                        }
                    }
                }
                closeOutputStream();
            }

            // Signing happens after the body is attached; a signing failure is ignored and the
            // request is sent unsigned.
            if (mProtocol.mConsumer != null) {
                try {
                    mProtocol.mConsumer.sign(mConn.getRequest());
                } catch (Exception e) {
                }
            }
            return parseResult();
        }

        /**
         * XML text is turned into bytes with the platform default charset before SAXReader reads
         * it; the log message says Json for XML failures too.
         */
        private final int parse(String resultText) {
            try {
                if (mProtocol.mResultType == MHNetworkProtocol.RESULT_TYPE_JSON) {
                    mProtocol.mResult = new JSONObject(resultText);
                } else if (mProtocol.mResultType == MHNetworkProtocol.RESULT_TYPE_XML) {
                    ByteArrayInputStream bin = new ByteArrayInputStream(resultText.getBytes());
                    SAXReader reader = new SAXReader();
                    mProtocol.mResult = reader.read(bin);
                }
            } catch (Exception e) {
                SmartLog.e(TAG, "Json Parser Error : " + e.toString());
                return NetworkError.NERR_PARSE_FAIL;
            }
            return NetworkError.NERR_SUCCESS;
        }

        /**
         * For JSON the whole stream is read into a string first, while XML is read by SAXReader
         * straight from the stream.
         */
        private final int parse(InputStream in) {
            try {
                if (mProtocol.mResultType == MHNetworkProtocol.RESULT_TYPE_JSON) {
                    String jsonString = NetUtils.convertStreamToString(in);
                    mProtocol.mResult = new JSONObject(jsonString);
                } else if (mProtocol.mResultType == MHNetworkProtocol.RESULT_TYPE_XML) {
                    SAXReader reader = new SAXReader();
                    mProtocol.mResult = reader.read(in);
                }
            } catch (Exception e) {
                SmartLog.e(TAG, "Json Parser Error : " + e.toString());
                return NetworkError.NERR_PARSE_FAIL;
            }
            return NetworkError.NERR_SUCCESS;
        }
    }
}
