package com.obrara.mhm.network.api;

import com.obrara.mhm.network.DataParser;
import com.obrara.mhm.network.NetworkEventListener;
import com.obrara.mhm.network.NetworkManager;

/**
 * Base of the server API classes: each call builds an OvjetProtocol and hands it on here.
 */
public class NetworkApi {

	/**
	 * Every call goes to the NetworkManager singleton, and each request runs on its own thread.
	 */
	protected static void request(NetworkManager.OvjetProtocol protocol, NetworkEventListener listener, DataParser parser) {
		NetworkManager.getInstance().request(protocol, listener, parser);
	}
}
