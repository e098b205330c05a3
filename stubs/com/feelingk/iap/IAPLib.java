/*
 * Listener and error codes for IAPActivity, whose shown methods only ever call onError, with
 * ERROR_USE_SERVER or ERROR_AUTH_NOPURCHASE.
 */
package com.feelingk.iap;

import com.feelingk.iap.net.ItemAuth;
import com.feelingk.iap.net.ItemAuthInfo;
import com.feelingk.iap.net.ItemUse;

/** Stand-in for the T store library's callback interface and error codes (see IAPActivity). */
public class IAPLib {

	public interface OnClientListener {
		int ERROR_SUCCESS = 0;
		int ERROR_DLG_DISMISS = 1;
		int ERROR_DLG_STATECANCELED = 2;
		int ERROR_DLG_CANCELED = 3;
		int ERROR_QEURY_BADPARAM = 4;
		int ERROR_QUERY_BADRESPONSE = 5;
		int ERROR_QEURY_CANCELED = 6;
		int ERROR_USE_BADPARAM = 7;
		int ERROR_USE_BADRESPONSE = 8;
		int ERROR_USE_CANCELED = 9;
		int ERROR_USE_BADPRODUCT = 10;
		int ERROR_USE_SERVER = 11;
		int ERROR_USE_INVALID = 12;
		int ERROR_USE_LIMITEXCEEDED = 13;
		int ERROR_USE_PURCHASED = 14;
		int ERROR_AUTH_NOPURCHASE = 15;
		int ERROR_AUTH_AUTH = 16;

		void onError(int errorCode, int subCode);

		Boolean onItemQueryComplete();

		void onItemPurchaseComplete();

		void onPurchaseDismiss();

		void onWholeQuery(ItemAuth[] arrItemAuth);

		void onItemUseQuery(ItemUse itemUse);

		void onItemAuthInfo(ItemAuthInfo itemAuthInfo);

		void onJoinDialogCancel();

		void onDlgPurchaseCancel();

		void onDlgAutoPurchaseInfoCancel();

		void onDlgError();
	}
}
