package com.feelingk.iap;

import android.app.Activity;

/**
 * Stand-in for the T store in-app purchase library: there is no T store client or billing server
 * on this host, so no past purchase is ever found and no purchase is ever made.
 */
public class IAPActivity extends Activity {

	private IAPLib.OnClientListener mClientListener;

	protected void IAPLibInit(IAPLibSetting setting) throws Exception {
		mClientListener = setting.ClientListener;
	}

	protected void sendItemAuth(String pid) {
		mClientListener.onError(IAPLib.OnClientListener.ERROR_AUTH_NOPURCHASE, 0);
	}

	protected void popPurchaseDlg(String pid, String tid, String bpInfo, String option) {
		mClientListener.onError(IAPLib.OnClientListener.ERROR_USE_SERVER, 0);
	}
}
