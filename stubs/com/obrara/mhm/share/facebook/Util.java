/*
 * Encodes parameters, reads redirect URLs, sends requests and clears the web cookies.
 */
package com.obrara.mhm.share.facebook;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.CookieManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Stand-in for the old Facebook SDK's helpers: URL encoding, the request itself (multipart when a
 * byte[] is among the parameters) and clearing the web cookies.
 */
public class Util {
    private static final String BOUNDARY = "3i2ndDfv2rTHiSisAbouNdArYfORhtTPEefj3q2f";

    public static String encodeUrl(Bundle parameters) {
        StringBuilder sb = new StringBuilder();
        for (String key : parameters.keySet()) {
            Object value = parameters.get(key);
            if (value instanceof String) {
                try {
                    sb.append(sb.length() == 0 ? "" : "&").append(URLEncoder.encode(key, "UTF-8")).append('=')
                            .append(URLEncoder.encode((String) value, "UTF-8"));
                } catch (IOException e) {
                }
            }
        }
        return sb.toString();
    }

    /** the values of a "fbconnect://success#access_token=..." or "?error=..." URL */
    public static Bundle parseUrl(String url) {
        Uri uri = Uri.parse(url.replace('#', '?'));
        Bundle values = new Bundle();
        for (String name : uri.getQueryParameterNames()) {
            values.putString(name, uri.getQueryParameter(name));
        }
        return values;
    }

    public static String openUrl(String url, String method, Bundle params) throws IOException {
        HttpURLConnection conn;
        if (method.equals("GET")) {
            conn = (HttpURLConnection) new URL(url + "?" + encodeUrl(params)).openConnection();
        } else {
            // Every method other than GET goes out as POST. Unlike the SDK, no "method" field
            // carrying the original method is added.
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + BOUNDARY);
            OutputStream os = conn.getOutputStream();
            for (String key : params.keySet()) {
                Object value = params.get(key);
                os.write(("--" + BOUNDARY + "\r\n").getBytes("UTF-8"));
                if (value instanceof byte[]) {
                    os.write(("Content-Disposition: form-data; filename=\"" + key + "\"\r\nContent-Type: content/unknown\r\n\r\n").getBytes("UTF-8"));
                    os.write((byte[]) value);
                } else {
                    os.write(("Content-Disposition: form-data; name=\"" + key + "\"\r\n\r\n" + value).getBytes("UTF-8"));
                }
                os.write("\r\n".getBytes("UTF-8"));
            }
            os.write(("--" + BOUNDARY + "--\r\n").getBytes("UTF-8"));
            os.flush();
        }
        InputStream in;
        try {
            in = conn.getInputStream();
        } catch (IOException e) {
            in = conn.getErrorStream();
            if (in == null) {
                throw e;
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0;) {
            out.write(buf, 0, n);
        }
        in.close();
        return out.toString("UTF-8");
    }

    @SuppressWarnings("deprecation")
    public static void clearCookies(Context context) {
        CookieManager.getInstance().removeAllCookie();
    }
}
