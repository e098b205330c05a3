package com.obrara.mhm.billing.playbilling;

import android.content.Context;

/**
 * Stand-in for the Play in-app billing service: there is no store on this host, so billing is
 * never supported, no purchase request is accepted and nothing is ever reported as bought.
 */
public class BillingService {

	private Context mContext;

	/** A purchase request sent to the store. */
	public class RequestPurchase {
		public final String mProductId;

		public RequestPurchase(String productId) {
			mProductId = productId;
		}
	}

	/** A request to restore past transactions. */
	public class RestoreTransactions {
	}

	public void setContext(Context context) {
		mContext = context;
	}

	public boolean checkBillingSupported() {
		return false;
	}

	public boolean requestPurchase(String productId, String developerPayload) {
		return false;
	}

	public boolean restoreTransactions() {
		return false;
	}

	public void unbind() {
		mContext = null;
	}
}
