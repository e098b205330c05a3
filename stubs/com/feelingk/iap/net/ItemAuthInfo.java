package com.feelingk.iap.net;

/** Stand-in for the T store library's purchase record (see com.feelingk.iap.IAPActivity). */
public class ItemAuthInfo {
	public int pCount;
	public byte[] pExpireDate;
}
