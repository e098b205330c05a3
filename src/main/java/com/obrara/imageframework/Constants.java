/*
 * Build-time feature flags, all fixed at compile time as static final booleans.
 */
package com.obrara.imageframework;

public class Constants {
	public static final boolean RELEASE_BUILD = true;
	public static final boolean DEMO_VERSION = false;
	public static final boolean DEV_SERVER = false;

	public static final boolean THIRD_PARTY = false;
}
