package com.feelingk.iap;

/** Stand-in for the T store library's start settings (see IAPActivity). */
public class IAPLibSetting {
	public String AppID;
	public String BP_IP;
	public int BP_Port;
	public IAPLib.OnClientListener ClientListener;
}
