/*
 * Shows a purchase popup on top of an in-app billing base activity and records whether the pass
 * item was bought. onCreate finds the widgets, shows a confirmation dialog, hands
 * mInAPInformationListener to the base class through init, and asks for the list of usable items.
 * Confirming the dialog reveals the buy panel, and the Buy button starts a purchase. Results come
 * back through the listener, which sends UI work to mMsgHandler and calls savePurchaseResult.
 * savePurchaseResult stores the flag in the "MHM" preferences and closes the activity.
 */
package com.obrara.mhm.billing.ollehbilling;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import com.obrara.mhm.billing.PurchaseInterface;
import com.obrara.mhm.free.R;
import com.obrara.mhm.log.SmartLog;
import com.obrara.mhm.view.ToastManager;
import com.kt.olleh.inapp.KTInAppActivity;
import com.kt.olleh.inapp.OnInAppListener;
import com.kt.olleh.inapp.net.ResDIListExpand;
import com.kt.olleh.inapp.net.ResDIListExpandRecord;
import com.kt.olleh.inapp.net.Response;

import java.util.Vector;

public class OllehBillingPopupActivity extends KTInAppActivity implements PurchaseInterface, View.OnClickListener {
	private static final String TAG = OllehBillingPopupActivity.class.getSimpleName();
	
	private ViewGroup mIabDlgBg;
	private Button mBuyButton;
	
	/**
	 * Message 0 shows the already-purchased toast and message 1 reveals the buy panel. The handler
	 * is created during field initialization, so it runs on the thread that constructed the
	 * activity.
	 */
	Handler mMsgHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 0) {
				ToastManager.show(getApplicationContext(), R.string.this_is_purchased_item, Toast.LENGTH_LONG);
				SmartLog.d(TAG, "\u00bf\u00c3\u03c0\u00c3 \u221e\u00b7\u00a1\u00b6\u00b5\u00a0");
			} else if (msg.what == 1) {
				if (mIabDlgBg != null) {
					mIabDlgBg.setVisibility(View.VISIBLE);
				}
			}
		}
	};
	
	private OnInAppListener mInAPInformationListener = new OnInAppListener() {
		@Override
		public void OnResultAPI(String api, Response data) {
			// Only the reply to the getUseDiList request is handled; other API results are
			// ignored.
			if ("getUseDiList".equalsIgnoreCase(api) && data != null) {
				boolean purchased = false;
				final ResDIListExpand mResList = (ResDIListExpand) data;
				
				Vector<ResDIListExpandRecord> record = mResList.getRecord();
				int nSize = record.size();
				if (nSize > 0) {
					// Every record is scanned without stopping early, and a match on item ID
					// "0001" anywhere sets purchased. For example, with three records where only
					// the second is "0001", purchased ends true.
					for (int i = 0; i < nSize; i++) {
						if ("0001".equalsIgnoreCase(record.get(i).getDiID().toString())) {
							purchased = true;
						}
					}
				}
				
				// If no record matches, nothing happens and the popup stays open so the user can
				// buy.
				if (purchased) {
					mMsgHandler.sendEmptyMessage(0);
					savePurchaseResult(true);
				}
			}
		}
		
		@Override
		public void OnResultPurchase(String code, String msg, String log) {
			// Shows the success toast and stores the flag; savePurchaseResult also closes the
			// popup.
			ToastManager.show(getApplicationContext(), R.string.billing_success_message, Toast.LENGTH_SHORT);
			savePurchaseResult(true);
		}
		
		@Override
		public void OnResultOLDAPI(String code, String msg) {
			Toast.makeText(OllehBillingPopupActivity.this, String.valueOf(code) + " : " + msg, Toast.LENGTH_SHORT).show();
		}
		
		@Override
		public void OnResultFileURL(String code, String msg) {
		}
		
		@Override
		public void OnError(String errorCode, String errorMessage) {
			// Failures only show a toast; the popup stays open.
			Toast.makeText(OllehBillingPopupActivity.this, errorMessage, Toast.LENGTH_SHORT).show();
		}
	};

	/*UI for Purchase*/
	private static final int DIALOG_BILLING_QUESTION = 1;
			
			
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.in_app_billing_activity);
		
		setupWidgets();
		// The question dialog comes first, and the buy panel becomes visible only after the user
		// confirms it.
		showDialog(DIALOG_BILLING_QUESTION);
		
		init(mInAPInformationListener);

		requestPurchasedHistory();
	}

	@Override
	protected void onStart() {
		super.onStart();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onRestoreInstanceState(Bundle state) {
		super.onRestoreInstanceState(state);
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		AlertDialog dialog = null;
		// Any id other than DIALOG_BILLING_QUESTION returns null.
		switch (id) {
		case DIALOG_BILLING_QUESTION:
			dialog = new AlertDialog.Builder(this)
				.setMessage(R.string.billing_question_message)			
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// OK reveals the panel through handler message 1. removeDialog drops the
						// managed dialog, so a later showDialog builds a new one instead of
						// reusing the cached one.
						mMsgHandler.sendEmptyMessage(1);
						removeDialog(DIALOG_BILLING_QUESTION);
					}
				})
				.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {			
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Declining the question closes the whole popup.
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
		return dialog;
	}
	
	private void setupWidgets() {
		mBuyButton = (Button) findViewById(R.id.BuyBtn);
		mBuyButton.setOnClickListener(this);
		mIabDlgBg = (ViewGroup) findViewById(R.id.IabDlgBg);
		
		// This background drawable comes from com.obrara.mhm.R, while the other resource ids in
		// this file come from com.obrara.mhm.free.R.
		mIabDlgBg.setBackgroundResource(com.obrara.mhm.R.drawable.iap_back_kr_w_txt);
		
		mBuyButton.setBackgroundResource(R.drawable.btn_drawable_iap_buy_kr);
		findViewById(R.id.CancelBtn).setOnClickListener(this);
	}
	
	@Override
	public void onClick(View v) {
		// The Buy button is matched by reference and Cancel by id.
		if (v == mBuyButton) {
			requestPurchase();
		} else if (v.getId() == R.id.CancelBtn) {
			finish();
		}
	}
	
	@Override
	public void requestPurchase() {
		// Both identifiers are fixed, and "0001" is the same item ID the history check looks for.
		purchase("8100E74E", "0001");
	}
	
	@Override
	public void requestPurchasedHistory() {
		getDIUsableList("8100E74E");
	}
	
	@Override
	public void savePurchaseResult(boolean isPurchased) {
		// commit writes synchronously, so the flag is stored before finish closes the popup.
		SharedPreferences pref = this.getSharedPreferences("MHM", MODE_PRIVATE);

		SharedPreferences.Editor edit = pref.edit();
		edit.putBoolean("iab_has_pay_pass", isPurchased);
		edit.commit();
		finish();
	}
}
