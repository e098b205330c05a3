package com.obrara.mhm.share.networkengine;

import java.net.URLEncoder;

/**
 * One request parameter of an MHNetworkProtocol: a text value, or the path of an image file sent
 * as a multipart part.
 */
public class MHProtocolParam {
    private String mName;
    private String mValue;
    private boolean mIsFile = false;

    public MHProtocolParam(String name, String value) {
        mName = name;
        mValue = value;
    }

    /**
     * Double.toString writes 1.5 as "1.5" but 0.0001 as "1.0E-4".
     */
    public MHProtocolParam(String name, double value) {
        this(name, Double.toString(value));
    }

    public MHProtocolParam(String name, String filePath, boolean isFile) {
        this(name, filePath);
        mIsFile = isFile;
    }

    public String name() {
        return mName;
    }

    public String val() {
        return mValue;
    }

    public boolean isFile() {
        return mIsFile;
    }

    /**
     * This reads the same flag as isFile, so every file param counts as an image.
     */
    public boolean isImageFile() {
        return mIsFile;
    }

    public String bufferGETMethod() {
        try {
            // Each pair ends in "&". For example, name "a b" and value "c" give "a+b=c&".
            return URLEncoder.encode(mName, "UTF-8") + "=" + URLEncoder.encode(mValue, "UTF-8") + "&";
        } catch (Exception e) {
            // A null name or value also ends up here, and the pair is left out of the query.
            return "";
        }
    }
}
