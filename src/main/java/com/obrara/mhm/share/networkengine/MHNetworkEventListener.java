package com.obrara.mhm.share.networkengine;

/**
 * Receives the outcome of an MHNetworkEngine request on the main thread: the protocol's complete or
 * fail state, the engine's result code (0 ok) and the protocol, which holds the parsed result.
 */
public interface MHNetworkEventListener {
    /**
     * requestType is the success or fail name the protocol was built with; callers branch on it.
     */
    public void onNetworkEvent(String requestType, int result, MHNetworkEngine.MHNetworkProtocol proto);
}
