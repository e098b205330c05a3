package com.obrara.imageframework.gpuimage;

import java.util.ArrayList;

/**
 * Describes an art filter: the name ArtFilterManager knows it by, its settings in the order
 * processArtFilter takes their values, the drawable ids of its textures, and the store item ids of
 * a paid filter.
 */
public class ArtFilterInfo {
	public final String mName;
	/**
	 * Its order is the order of the params array that createFilter reads.
	 */
	public final ArrayList<ProgressInfo> mProgressInfo;
	public final int[] mTextures;
	public final String mOllehItemId;
	public final String mItemId;

	/**
	 * A free filter: textures and both store item ids are left null.
	 */
	public ArtFilterInfo(String name, ArrayList<ProgressInfo> progressInfo) {
		this(name, progressInfo, null, null, null);
	}

	public ArtFilterInfo(String name, ArrayList<ProgressInfo> progressInfo, int[] textures, String ollehItemId, String itemId) {
		mName = name;
		mProgressInfo = progressInfo;
		mTextures = textures;
		mOllehItemId = ollehItemId;
		mItemId = itemId;
	}
}
