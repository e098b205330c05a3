/*
 * Only the abstract callbacks and the two saved fields; nothing here calls the callbacks.
 */
package com.obrara.mhm.billing.playbilling;

import android.app.Activity;
import android.os.Handler;

/**
 * Stand-in for the Play in-app billing observer: the callbacks a billing screen receives.
 */
public abstract class PurchaseObserver {

	protected final Activity mActivity;
	protected final Handler mHandler;

	public PurchaseObserver(Activity activity, Handler handler) {
		mActivity = activity;
		mHandler = handler;
	}

	public abstract void onBillingSupported(boolean supported);

	public abstract void onPurchaseStateChange(Consts.PurchaseState purchaseState, String itemId,
			int quantity, long purchaseTime, String developerPayload);

	public abstract void onRequestPurchaseResponse(BillingService.RequestPurchase request,
			Consts.ResponseCode responseCode);

	public abstract void onRestoreTransactionsResponse(BillingService.RestoreTransactions request,
			Consts.ResponseCode responseCode);
}
