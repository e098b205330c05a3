/*
 * Wraps HttpURLConnection behind an httpclient request object. newInstance, the header and entity
 * setters and getRequest only shape mRequest. The first call to getResponseCode,
 * getResponseMessage or getInputStream opens the connection, copies the method, URL, timeouts and
 * headers onto it, and writes the body. Later calls reuse that one connection. disconnect may come
 * from another thread at any time: before the send it makes the send fail, and after it it aborts
 * the open connection.
 */
package com.obrara.mhm.network;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;

/**
 * A thin HTTP connection: headers and body are gathered on an httpclient request (which an OAuth
 * consumer can sign through getRequest()), and the request is sent when its response code is first asked for.
 */
public class BaseHttpConnection {
	private HttpRequestBase mRequest;
	private HttpURLConnection mConn;
	/**
	 * The defaults are 10 s to connect and 50 s per read, in milliseconds. They are only read in
	 * execute, so setTimeoutTime must come before the first response call.
	 */
	private int mConnectTimeout = 10000;
	private int mReadTimeout = 50000;
	private volatile boolean mDisconnected = false;

	public static BaseHttpConnection newInstance(String method, String url) {
		BaseHttpConnection conn = new BaseHttpConnection();
		// Any method other than GET, in any letter case, becomes a POST.
		conn.mRequest = "GET".equalsIgnoreCase(method) ? new HttpGet(url) : new HttpPost(url);
		return conn;
	}

	public void acceptGZipResponse() {
		mRequest.setHeader("Accept-Encoding", "gzip");
	}

	public void setTimeoutTime(int connectMs, int readMs) {
		mConnectTimeout = connectMs;
		mReadTimeout = readMs;
	}

	public void addHeader(Header header) {
		mRequest.addHeader(header);
	}

	/**
	 * A GET cannot carry a body, so the entity is dropped for it.
	 */
	public void setEntity(HttpEntity entity) {
		if (mRequest instanceof HttpEntityEnclosingRequest) {
			((HttpEntityEnclosingRequest) mRequest).setEntity(entity);
		}
	}

	public Object getRequest() {
		return mRequest;
	}

	/**
	 * Sends the request at most once. It is synchronized so that two threads asking for the
	 * response share one connection instead of sending twice.
	 */
	private synchronized HttpURLConnection execute() throws IOException {
		if (mConn != null) {
			return mConn;
		}
		if (mDisconnected) {
			throw new IOException("disconnected");
		}
		HttpURLConnection conn = (HttpURLConnection) new URL(mRequest.getURI().toString()).openConnection();
		conn.setRequestMethod(mRequest.getMethod());
		conn.setConnectTimeout(mConnectTimeout);
		conn.setReadTimeout(mReadTimeout);
		for (Header h : mRequest.getAllHeaders()) {
			conn.addRequestProperty(h.getName(), h.getValue());
		}
		// Stored before the body is written so that disconnect from another thread can abort a
		// long upload.
		mConn = conn;
		HttpEntity entity = (mRequest instanceof HttpEntityEnclosingRequest) ? ((HttpEntityEnclosingRequest) mRequest).getEntity() : null;
		if (entity != null) {
			conn.setDoOutput(true);
			if (entity.getContentType() != null) {
				conn.setRequestProperty("Content-Type", entity.getContentType().getValue());
			}
			long length = entity.getContentLength();
			// A negative length means the length is unknown. Then no fixed length is set and the
			// body goes out in HttpURLConnection's default mode.
			if (length >= 0) {
				conn.setFixedLengthStreamingMode(length);
			}
			OutputStream out = conn.getOutputStream();
			try {
				entity.writeTo(out);
			} finally {
				out.close();
			}
		}
		return conn;
	}

	public int getResponseCode() throws IOException {
		return execute().getResponseCode();
	}

	/**
	 * Errors come back as text instead of being thrown, so the result can go straight into a log
	 * line.
	 */
	public String getResponseMessage() {
		try {
			return execute().getResponseMessage();
		} catch (IOException e) {
			return e.toString();
		}
	}

	/** The answer's body (the error body for an error status), unzipped when the server sent it gzipped. */
	public InputStream getInputStream() throws IOException {
		HttpURLConnection conn = execute();
		// getErrorStream can be null, for example for an error with no body, and callers then get
		// null.
		InputStream in = conn.getResponseCode() >= 400 ? conn.getErrorStream() : conn.getInputStream();
		if (in != null && "gzip".equalsIgnoreCase(conn.getContentEncoding())) {
			in = new GZIPInputStream(in);
		}
		return in;
	}

	public void disconnect() {
		// Set first so that an execute which has not opened the connection yet throws instead of
		// sending.
		mDisconnected = true;
		try {
			HttpURLConnection conn = mConn;
			if (conn != null) {
				conn.disconnect();
			}
		} catch (Exception e) {
		}
	}
}
