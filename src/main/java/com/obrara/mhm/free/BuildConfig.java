package com.obrara.mhm.free;

public final class BuildConfig {
	/** Whether we are in debug mode */
	public static final boolean DEBUG = false;
}
