package com.obrara.mhm.network;

/**
 * One request parameter: a text value, or a file sent as a multipart part.
 */
public class ProtocolParam {
	private String mName;
	private String mValue;
	private boolean mIsFile = false;

	public ProtocolParam(String name, String value) {
		mName = name;
		// A null value is sent as an empty string.
		mValue = (value == null ? "" : value);
	}

	public ProtocolParam(String name, int value) {
		this(name, String.valueOf(value));
	}

	/**
	 * The value is a file path. With isFile false it is sent as plain text.
	 */
	public ProtocolParam(String name, String filePath, boolean isFile) {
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
}
