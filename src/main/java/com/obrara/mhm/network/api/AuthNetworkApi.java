/*
 * Builds and sends the auth request: reqAuth creates an OvjetProtocol for the auth path, adds
 * device token, platform, app type, app version and a locale-based language code, then passes it
 * to the inherited request call with the caller's listener and parser.
 */
package com.obrara.mhm.network.api;

import com.obrara.mhm.network.DataParser;
import com.obrara.mhm.network.NetworkEventListener;
import com.obrara.mhm.network.NetworkManager;
import com.obrara.mhm.network.ProtocolParam;

import java.util.Locale;

/**
 * 네트워크 API중 Auth를 구현하기 위한 클래스<br>
 * <li>auth</li>
 */
public class AuthNetworkApi extends NetworkApi {
	
	/**
	 * State strings given to the protocol, one for a completed request and one for a failed one.
	 */
	public static final String STATE_AUTH_REQUSET_COMPLETE	= "STATE_AUTH_REQUSET_COMPLETE";
	public static final String STATE_AUTH_REQUSET_FAIL		= "STATE_AUTH_REQUSET_FAIL";
	
	public static void reqAuth(NetworkEventListener networkEventListener, DataParser dataParser, String deviceToken, String appVersion){
		// OvjetProtocol is an inner class, so it is created through the NetworkManager singleton
		// instance.
		NetworkManager.OvjetProtocol ovjetProtocol = NetworkManager.getInstance().new OvjetProtocol("/magicapi/auth", STATE_AUTH_REQUSET_COMPLETE, STATE_AUTH_REQUSET_FAIL);
		ovjetProtocol.Param(new ProtocolParam("device_token", deviceToken));
		ovjetProtocol.Param(new ProtocolParam("os", "android" ));
		ovjetProtocol.Param(new ProtocolParam("app_type", "lite" ));
		ovjetProtocol.Param(new ProtocolParam("app_version", appVersion));
		// Code 2 is the default; a Korean locale gives 1 and a Japanese locale gives 4, so "fr"
		// stays 2.
		int lang = 2;
		String language = Locale.getDefault().getLanguage();
		if (language.equals(Locale.KOREAN.getLanguage()) || language.equals(Locale.KOREA.getLanguage())) {
			lang = 1;
		}
		else if (language.equals(Locale.JAPANESE.getLanguage()) || language.equals(Locale.JAPAN.getLanguage())) {
			lang = 4;
		}
		ovjetProtocol.Param(new ProtocolParam("language", lang));
		request(ovjetProtocol,  networkEventListener, dataParser);
	}
}
