package com.obrara.mhm.network;

/**
 * Receives the outcome of a request made through NetworkManager, on the main thread.
 * The event is the very String the request's OvjetProtocol was built with; errorCode is a NetworkError code.
 */
public interface NetworkEventListener {
	/**
	 * Not called for a request cancelled through cancelRequest.
	 */
	void onNetworkEvent(String event, int errorCode);
}
