/*
 * Shows a purchase popup that buys the "pay_pass_01" item through BillingService and records the
 * purchase in the "MHM" preferences. onCreate creates the service and a DungeonsPurchaseObserver,
 * registers the observer with ResponseHandler, shows the confirmation dialog and checks billing
 * support. The Buy button stays disabled until onBillingSupported(true) arrives. The observer then
 * restores past transactions while the "iab_initialized" flag is unset. On a PURCHASED state for
 * the pass it calls savePurchaseResult, which writes the flag and finishes. The observer is
 * registered in onCreate and onStart and unregistered in onStop, and the service is unbound in
 * onDestroy.
 */
package com.obrara.mhm.billing.playbilling;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import com.obrara.mhm.R;
import com.obrara.mhm.activities.BaseActivity;
import com.obrara.mhm.billing.PurchaseInterface;
import com.obrara.mhm.log.SmartLog;
import com.obrara.mhm.view.ToastManager;

import java.util.Locale;

public class PlayBillingPopupActivity extends BaseActivity implements View.OnClickListener, PurchaseInterface {
	private static final String TAG = PlayBillingPopupActivity.class.getSimpleName();
	/**
	 * Message 0 shows the already-purchased toast and message 1 reveals the buy panel. The handler
	 * is created at field initialization, on the thread that constructs the activity.
	 */
	private Handler mMsgHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 0) {
				ToastManager.show(getApplicationContext(), R.string.this_is_purchased_item, Toast.LENGTH_LONG);
				SmartLog.d(TAG, "이미 결제됨");
			} else if (msg.what == 1) {
				if (mIabDlgBg != null) {
					mIabDlgBg.setVisibility(View.VISIBLE);
				}
			}
		}
	};
	
	private ViewGroup mIabDlgBg;
	private Button mBuyButton;
	
	/*UI for Purchase*/
	private static final int DIALOG_CANNOT_CONNECT_ID = 1;
	private static final int DIALOG_BILLING_NOT_SUPPORTED_ID = 2;
	private static final int DIALOG_BILLING_QUESTION = 3;
	
	/**
	 * This handler is given to the observer and is separate from mMsgHandler, which drives the
	 * popup's own UI.
	 */
	private Handler mHandler;
	private DungeonsPurchaseObserver mDungeonsPurchaseObserver;
	private BillingService mBillingService;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.in_app_billing_activity);
		
		//UI for Purchase
		mHandler = new Handler();
		mDungeonsPurchaseObserver = new DungeonsPurchaseObserver(mHandler);
		mBillingService = new BillingService();
		mBillingService.setContext(getApplicationContext());

		setupWidgets();
		showDialog(DIALOG_BILLING_QUESTION);
		
		SmartLog.e(TAG, "onCreate() - ResponseHandler.register(mDungeonsPurchaseObserver);");
		ResponseHandler.register(mDungeonsPurchaseObserver);
		
		// If checkBillingSupported returns false, the cannot-connect notice is shown; the support
		// result itself is handled in onBillingSupported.
		if ( !mBillingService.checkBillingSupported() ) {
			showDialog(DIALOG_CANNOT_CONNECT_ID);
		}
		
		// iabServiceUseable receives false here and true in onDestroy, so the two calls bracket
		// the popup's lifetime.
		iabServiceUseable(false);
	}

	@Override
	protected void onStart() {
		super.onStart();
		SmartLog.e(TAG, "onStart() - ResponseHandler.register(mDungeonsPurchaseObserver);");
		ResponseHandler.register(mDungeonsPurchaseObserver);
	}

	@Override
	protected void onStop() {
		//UI for Purchase
		SmartLog.e(TAG, "onStop() - ResponseHandler.unregister(mDungeonsPurchaseObserver);");
		// This unregistration pairs with the registration in onStart.
		ResponseHandler.unregister(mDungeonsPurchaseObserver);
		super.onStop();
	}
	
	@Override
	protected void onDestroy() {
		//UI for Purchase
		SmartLog.e(TAG, "onDestroy()");
		// The billing service is unbound before iabServiceUseable(true) and the framework
		// teardown.
		mBillingService.unbind();
		iabServiceUseable(true);
		super.onDestroy();
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle state) {
		super.onRestoreInstanceState(state);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		AlertDialog dialog = null;
		Dialog d = null;
		// The two notice ids build into d and the question builds into dialog; whichever is
		// non-null is returned, and an unknown id returns null.
		switch (id) {
			case DIALOG_CANNOT_CONNECT_ID:
				d = createNormalDialog(R.string.notice, R.string.cannot_connect_message);
				break;
			case DIALOG_BILLING_NOT_SUPPORTED_ID:
				d = createNormalDialog(R.string.notice, R.string.billing_not_supported_message);
				break;
			case DIALOG_BILLING_QUESTION:
				dialog = new AlertDialog.Builder(this)
				.setMessage(R.string.billing_question_message)			
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// OK reveals the panel through message 1. removeDialog makes a later
						// showDialog build a new dialog instead of reusing the cached one.
						mMsgHandler.sendEmptyMessage(1);
						removeDialog(DIALOG_BILLING_QUESTION);
					}
				})
				.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {			
					@Override
					public void onClick(DialogInterface dialog, int which) {
						removeDialog(DIALOG_BILLING_QUESTION);
						finish();
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						removeDialog(DIALOG_BILLING_QUESTION);
						finish();
					}
				})
				.create();
			break;
		}
		return (d != null ? d : dialog);
	}
	
	private Dialog createNormalDialog(int title, int message) {
		final String helpUrl = replaceLanguageAndRegion(getString(R.string.help_url));
		SmartLog.i(TAG, helpUrl);
		final Uri helpUri = Uri.parse(helpUrl);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// The dialog can't be cancelled, so the back key can't dismiss it. OK only closes it, and
		// the second button opens the localized help URL through an ACTION_VIEW intent.
		builder.setTitle(title)
			.setIcon(android.R.drawable.stat_sys_warning)
			.setMessage(message)
			.setCancelable(false)
			.setPositiveButton(android.R.string.ok, null)
			.setNegativeButton(R.string.search_more, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) { 
					Intent intent = new Intent(Intent.ACTION_VIEW, helpUri);
					startActivity(intent);
				}
			});
		return builder.create();
	}
	
	private String replaceLanguageAndRegion(String str) {
		// For example, the template "%lang%_%region%" under a Japanese language with region JP
		// becomes "ja_jp". A string with neither placeholder is returned unchanged.
		if (str.contains("%lang%") || str.contains("%region%")) {
			Locale locale = Locale.getDefault();
			str = str.replace("%lang%", locale.getLanguage().toLowerCase());
			str = str.replace("%region%", locale.getCountry().toLowerCase());
		}
		return str;
	}
	
	private String getUserLanguage() {
		Locale locale = Locale.getDefault();
		return locale.getLanguage().toLowerCase();
	}
	
	private void setupWidgets() {
		mBuyButton = (Button) findViewById(R.id.BuyBtn);
		// The button stays disabled until onBillingSupported(true) enables it.
		mBuyButton.setEnabled(false);
		mBuyButton.setOnClickListener(this);
		
		String language = getUserLanguage();
		mIabDlgBg = (ViewGroup) findViewById(R.id.IabDlgBg);
		
		// Korean and Japanese get their own drawables; any other language keeps the layout's
		// defaults.
		if ("ko".equalsIgnoreCase(language)) {
			mIabDlgBg.setBackgroundResource(R.drawable.iap_back_kr_txt);
			mBuyButton.setBackgroundResource(R.drawable.btn_drawable_iap_buy_kr);
		} else if ("ja".equalsIgnoreCase(language)) {
			mIabDlgBg.setBackgroundResource(R.drawable.iap_back_jp_txt);
			mBuyButton.setBackgroundResource(R.drawable.btn_drawable_iap_buy_jp);
		}
		
		findViewById(R.id.CancelBtn).setOnClickListener(this);
	}
	
	private class DungeonsPurchaseObserver extends PurchaseObserver {
		public DungeonsPurchaseObserver(Handler handler) {
			super(PlayBillingPopupActivity.this, handler);
		}
		@Override
		public void onBillingSupported(boolean supported) {
			SmartLog.i(TAG, "supported: " + supported);
			// When billing is supported, purchase history is requested (restoreDatabase may skip
			// it) and Buy is enabled; otherwise the not-supported notice is shown.
			if (supported) {
				requestPurchasedHistory();
				mBuyButton.setEnabled(true);
			} else {
				showDialog(DIALOG_BILLING_NOT_SUPPORTED_ID);
			}
		}
		
		@Override
		public void onPurchaseStateChange(Consts.PurchaseState purchaseState, String itemId,
				int quantity, long purchaseTime, String developerPayload) {
			
			SmartLog.i(TAG, "onPurchaseStateChange() itemId: " + itemId + " " + purchaseState);
			
			// Only a PURCHASED state for "pay_pass_01", compared without case, records the
			// purchase; other items and states are only logged.
			if (purchaseState == Consts.PurchaseState.PURCHASED && "pay_pass_01".equalsIgnoreCase(itemId)) {
				savePurchaseResult(true);
				ToastManager.show(getApplicationContext(), R.string.billing_success_message, Toast.LENGTH_SHORT);
			}
		}
		@Override
		public void onRequestPurchaseResponse(BillingService.RequestPurchase request,
				Consts.ResponseCode responseCode) {
			SmartLog.d(TAG, request.mProductId + ": " + responseCode);
			// This only logs. The outcome that stores the flag comes through
			// onPurchaseStateChange.
			if (responseCode == Consts.ResponseCode.RESULT_OK) {
				SmartLog.i(TAG, "purchase was successfully sent to server");
			} else if (responseCode == Consts.ResponseCode.RESULT_USER_CANCELED) {
				SmartLog.i(TAG, "user canceled purchase");
			} else {
				SmartLog.i(TAG, "purchase failed");
			}
		}
		@Override
		public void onRestoreTransactionsResponse(BillingService.RestoreTransactions request,
				Consts.ResponseCode responseCode) {
			if (responseCode == Consts.ResponseCode.RESULT_OK) {
				SmartLog.d(TAG, "completed RestoreTransactions request");
				SharedPreferences pref = getSharedPreferences("MHM", Context.MODE_PRIVATE);

				SharedPreferences.Editor edit = pref.edit();
				// Setting iab_initialized makes restoreDatabase skip restoreTransactions on later
				// launches. On an error the flag stays unset, so the restore runs again the next
				// time billing is reported as supported.
				edit.putBoolean("iab_initialized", true);
				edit.commit();
			} else {
				SmartLog.d(TAG, "RestoreTransactions error: " + responseCode);
			}
		}
	}
	
	private void restoreDatabase() {
		SharedPreferences pref = this.getSharedPreferences("MHM", MODE_PRIVATE);
		
		// The default is false, so the first supported launch triggers a restore.
		boolean initialized = pref.getBoolean("iab_initialized", false);

		if (!initialized) {
			mBillingService.restoreTransactions();
		}
	}
	
	@Override
	public void onClick(View v) {
		if (v == mBuyButton) {
			requestPurchase();
		} else if (v.getId() == R.id.CancelBtn) {
			finish();
		}
	}
	
	@Override
	public void requestPurchase() {
		SmartLog.d(TAG, "buying : sku: pay_pass_01");
		// A false return shows the not-supported notice instead of leaving the tap without effect.
		if ( !mBillingService.requestPurchase("pay_pass_01", null) ) {
			showDialog(DIALOG_BILLING_NOT_SUPPORTED_ID);
		}
	}
	
	@Override
	public void requestPurchasedHistory() {
		restoreDatabase();
	}
	
	@Override
	public void savePurchaseResult(boolean isPurchased) {
		SharedPreferences pref = this.getSharedPreferences("MHM", MODE_PRIVATE);

		SharedPreferences.Editor edit = pref.edit();
		// commit writes synchronously, so the flag is stored before finish closes the popup.
		edit.putBoolean("iab_has_pay_pass", true);
		edit.commit();
		finish();
	}
}
