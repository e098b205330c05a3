/*
 * Shows a purchase prompt for one in-app item and stores the outcome in shared preferences.
 * onCreate sets up the purchase library with mClientListener, asks it for the item's authorization
 * history, then opens a yes/no dialog. OK reveals the purchase panel through mMsgHandler; Cancel
 * or back closes the activity. The Buy button calls requestPurchase, which opens the library's
 * purchase dialog for the same item identifier that requestPurchasedHistory queries. Both a
 * completed purchase and a returned auth info reply go through savePurchaseResult(true), which
 * writes the flag and finishes the activity.
 */
package com.obrara.mhm.billing.tstorebilling;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import com.feelingk.iap.IAPActivity;
import com.feelingk.iap.IAPLib;
import com.feelingk.iap.IAPLibSetting;
import com.feelingk.iap.net.ItemAuth;
import com.feelingk.iap.net.ItemAuthInfo;
import com.feelingk.iap.net.ItemUse;
import com.obrara.mhm.billing.PurchaseInterface;
import com.obrara.mhm.free.R;
import com.obrara.mhm.log.SmartLog;
import com.obrara.mhm.view.ToastManager;

/**
 * Serves as the PurchaseInterface implementation and as the click listener for its own Buy and
 * Cancel buttons, so onClick has to tell the two apart.
 */
public class TstoreBillingPopupActivity extends IAPActivity implements PurchaseInterface, View.OnClickListener{
    private static final String TAG = TstoreBillingPopupActivity.class.getSimpleName();

    private Button              mBuyButton;
    private ViewGroup           mIabDlgBg;

    /**
     * Used both as the dialog id for showDialog/onCreateDialog and as the Message.what sent to
     * mMsgHandler when OK is pressed. Message 0 is the separate already-purchased case.
     */
    private static final int DIALOG_BILLING_QUESTION = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.in_app_billing_activity);
        this.setupWidgets();

        // mClientListener is a field initializer, so it is already non-null here. Assigning it
        // before IAPLibInit routes the library's results into the callbacks below.
        IAPLibSetting launchSetting = new IAPLibSetting();
        launchSetting.AppID = "YOUR_TSTORE_APP_ID";
        launchSetting.BP_IP = null;
        launchSetting.BP_Port = 0;
        launchSetting.ClientListener = mClientListener;

        try {
            this.IAPLibInit(launchSetting);
        }
        catch (Exception e1) {
            e1.printStackTrace();
        }

        // The history query runs right after init and before the question dialog is shown. If the
        // library answers with auth info, onItemAuthInfo saves the purchased flag and finishes the
        // activity without any choice from the user.
        this.requestPurchasedHistory();

        // purchase question dialog
        showDialog(DIALOG_BILLING_QUESTION);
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
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Created while the activity is constructed, so it handles messages on that thread's looper.
     * what 0 shows the already-purchased toast, and what 1 (DIALOG_BILLING_QUESTION) makes the
     * purchase panel visible.
     */
    Handler mMsgHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 0) {
                ToastManager.show(getApplicationContext(), R.string.this_is_purchased_item, Toast.LENGTH_LONG);
                SmartLog.d(TAG, "\u00bf\u00c3\u03c0\u00c3 \u221e\u00b7\u00a1\u00b6\u00b5\u00a0");
            }
            else if (msg.what == DIALOG_BILLING_QUESTION) {
                if (mIabDlgBg != null) {
                    mIabDlgBg.setVisibility(View.VISIBLE);
                }
            }
        }
    };

    /**
     * Builds the question dialog for id 1 and returns null for any other id. Every exit path calls
     * removeDialog, so the next showDialog builds a fresh dialog instead of reusing the managed
     * instance.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case DIALOG_BILLING_QUESTION:
                dialog = new AlertDialog.Builder(this).setMessage(R.string.billing_question_message)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // OK keeps the activity open and only reveals the purchase panel,
                                // through the handler, so the user can then press Buy.
                                mMsgHandler.sendEmptyMessage(DIALOG_BILLING_QUESTION);
                                removeDialog(DIALOG_BILLING_QUESTION);
                            }
                        })
                        .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                removeDialog(DIALOG_BILLING_QUESTION);
                                // Declining ends the activity without saving any result.
                                finish();
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                removeDialog(DIALOG_BILLING_QUESTION);
                                // Dismissing with back is handled the same way as Cancel.
                                finish();
                            }
                        }).create();
                break;

            default:
                break;
        }

        return dialog;
    }

    // -------------------------------------------------------------------------
    IAPLib.OnClientListener mClientListener = new IAPLib.OnClientListener() {
        // [Required Implement]
        public void onError(int arg0, int arg1) {
            // Each error code, ERROR_SUCCESS included, is only logged. Every branch of the switch
            // just breaks, so an error leaves the activity open and the stored flag unchanged.
            SmartLog.i(TAG, "mClientListener - onError() : arg0-" + arg0 + "arg1-" + arg1);

            switch (arg0) {
            case ERROR_SUCCESS:
                break;

            case ERROR_DLG_DISMISS:
                break;

            case ERROR_DLG_STATECANCELED:
                break;

            case ERROR_DLG_CANCELED:
                break;

            case ERROR_QEURY_BADPARAM:
                break;

            case ERROR_QUERY_BADRESPONSE:

                break;

            case ERROR_QEURY_CANCELED:
                break;

            case ERROR_USE_BADPARAM:
                break;

            case ERROR_USE_BADRESPONSE:
                break;

            case ERROR_USE_CANCELED:
                break;

            case ERROR_USE_BADPRODUCT:
                break;

            case ERROR_USE_SERVER:
                break;

            case ERROR_USE_INVALID:
                break;

            case ERROR_USE_LIMITEXCEEDED:
                break;

            case ERROR_USE_PURCHASED:
                break;

            case ERROR_AUTH_NOPURCHASE:
                break;

            case ERROR_AUTH_AUTH:
                break;

            default:
                break;
            }
        }

        // [Required Implement]
        public Boolean onItemQueryComplete() {
            SmartLog.i(TAG, "mClientListener - onITemQueryComplte()");

            return true;
        }

        // [Required Implement]
        public void onItemPurchaseComplete() {
            // A finished purchase shows a success toast. savePurchaseResult(true) then stores the
            // flag and closes the activity.
            ToastManager.show(getApplicationContext(), R.string.billing_success_message, Toast.LENGTH_SHORT);
            SmartLog.i(TAG, "mClientListener - onItemPurchaseComplete()");
            savePurchaseResult(true);
        }

        public void onPurchaseDismiss() {
        }

        // [Required Implement]
        public void onWholeQuery(ItemAuth[] arrItemAuth) {
            SmartLog.i(TAG, "mClientListener - onWholeQuery()");
        }

        // [Required Implement]
        public void onItemUseQuery(ItemUse itemUse) {
            SmartLog.i(TAG, "mClientListener - onItemUseQuery()");

        }

        // [Required Implement]
        public void onItemAuthInfo(ItemAuthInfo itemAuthInfo) {
            // Builds a log line from the item identifier, pCount and the expiry field converted to
            // a String.
            String strOut = "";
            strOut += "0900530323" + " : ";
            strOut += itemAuthInfo.pCount + " : ";
            strOut += new String(itemAuthInfo.pExpireDate);

            SmartLog.i(TAG, "mClientListener - onItemAuthInfo() : " + strOut);
            // Any auth info reply counts as an existing purchase. Message 0 queues the
            // already-purchased toast, and the save call right after finishes the activity. The
            // toast uses the application context rather than the finishing activity.
            mMsgHandler.sendEmptyMessage(0);

            savePurchaseResult(true);
        }

        public void onJoinDialogCancel() {

        }

        public void onDlgPurchaseCancel() {
            SmartLog.i(TAG, "mClientListener - onDlgPurchaseCancel()");
            // Cancelling the library's purchase dialog closes the whole activity. onDlgError, by
            // contrast, only logs.
            finish();
        }

        public void onDlgAutoPurchaseInfoCancel() {

        }

        public void onDlgError() {
            SmartLog.i(TAG, "mClientListener - onDlgError()");
        }
    };

    /**
     * Must run after setContentView. Otherwise findViewById returns null and the
     * setOnClickListener and setBackgroundResource calls throw.
     */
    private void setupWidgets() {
        this.mBuyButton = (Button) this.findViewById(R.id.BuyBtn);
        this.mBuyButton.setOnClickListener(this);
        this.mIabDlgBg = (ViewGroup) this.findViewById(R.id.IabDlgBg);
        this.mIabDlgBg.setBackgroundResource(com.obrara.mhm.R.drawable.iap_back_kr_w_txt);

        // The state list is checked in insertion order and the first match wins. The pressed image
        // therefore has to be added before the empty state set, which matches every state and acts
        // as the fallback.
        StateListDrawable drawable = new StateListDrawable();
        drawable.addState(new int[] {
            android.R.attr.state_pressed
        }, this.getResources().getDrawable(com.obrara.mhm.R.drawable.iap_purchase_kr_sel));
        drawable.addState(new int[] {}, this.getResources().getDrawable(com.obrara.mhm.R.drawable.iap_purchase_kr_nor));
        this.mBuyButton.setBackgroundDrawable(drawable);

        this.findViewById(R.id.CancelBtn).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // The Buy button is matched by reference and Cancel by id. Any other clicked view does
        // nothing.
        if (v == this.mBuyButton) {
            this.requestPurchase();
        }
        else if (v.getId() == R.id.CancelBtn) {
            finish();
        }
    }

    @Override
    public void requestPurchase() {
        popPurchaseDlg("0900530323"
                        , null, null, null);
    }

    @Override
    public void requestPurchasedHistory() {
        SmartLog.i(TAG, "sendItemAuth() _ \u00b1\u201a\u00a1\u220f \u00b1\u220f\u00bf\u2018 \u00bb\u00c6\u00bf\u0152 \u00f8\u2030\u221a\u00aa");
        this.sendItemAuth("0900530323"
        );
    }

    @Override
    public void savePurchaseResult(boolean isPurchased) {

        SmartLog.i(TAG, "savePurchaseResult : " + isPurchased);
        // Writes key iab_has_pay_pass into the MHM preferences file. commit writes synchronously,
        // so the value is saved before finish closes the activity. Every caller in this class
        // passes true.
        SharedPreferences iabSharedPrefs = getSharedPreferences("MHM", MODE_PRIVATE);

        SharedPreferences.Editor edit = iabSharedPrefs.edit();
        edit.putBoolean("iab_has_pay_pass", isPurchased);
        edit.commit();

        // finish
        finish();
    }
}
