/*
 * Tab-host counterpart of BaseActivity, with the same shared "<package>.finish" receiver, fade
 * transitions, managed-dialog wrappers and "MHM" preference billing gate. Unlike BaseActivity it
 * always finishes on the broadcast because it has no ignore flag. It routes volume keys to the
 * media stream, makes the standard progress dialog non-cancelable, and has no spinner overlay.
 */
package com.obrara.mhm.activities;

import android.app.TabActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Bundle;

import com.obrara.mhm.R;
import com.obrara.mhm.billing.playbilling.PlayBillingPopupActivity;
import com.obrara.mhm.log.SmartLog;
import com.obrara.mhm.view.CameraProgressDialog;

public class BaseTabActivity extends TabActivity {

	protected CameraProgressDialog mCameraProgressDialog;
	protected CameraProgressDialog mCameraProgressDialogFullScreen;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setBackgroundDrawable(null);

		// A non-null bundle means the system is recreating the screen, and the process is ended
		// rather than restored.
		if (savedInstanceState != null) {
			SmartLog.i("Ovjet", "Kill Ovjet because restarted by system");
			System.exit(0);
		}
		
		// Volume keys adjust media volume while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		IntentFilter intentFilter = new IntentFilter(getPackageName() + ".finish");
		registerReceiver(mFinishReceiver, intentFilter);

		mCameraProgressDialog = new CameraProgressDialog(this, null);
		// Back cannot dismiss this dialog, so subclasses must hide it themselves.
		mCameraProgressDialog.setCancelable(false);

		mCameraProgressDialogFullScreen = new CameraProgressDialog(this, null, true);
	}
	
	@Override
	protected void onDestroy() {
		if (mCameraProgressDialog != null) {
			mCameraProgressDialog.hide();
		}

		if (mCameraProgressDialogFullScreen != null) {
			mCameraProgressDialogFullScreen.hide();
		}

		// Must match the registerReceiver in onCreate; the platform throws when removing a
		// receiver that was never registered.
		unregisterReceiver(mFinishReceiver);
		super.onDestroy();
	}

	private BroadcastReceiver mFinishReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {

			// Finishes unconditionally, with no mIgnoreFinish check as in BaseActivity.
			if (intent.getAction().equalsIgnoreCase(getPackageName() + ".finish")) {
				finish();
			}
		}
	};

	@Override
	public void finish() {
		// Each transition override must come straight after the super call, because the platform
		// only applies it then.
		super.finish();
		overridePendingTransition(0, R.anim.fade_out_ani);
	}

	@Override
	public void startActivity(Intent intent) {
		super.startActivity(intent);
		overridePendingTransition(R.anim.fade_in_ani, R.anim.fade_fake_ani);
	}

	@Override
	public void startActivityForResult(Intent intent, int requestCode) {
		super.startActivityForResult(intent, requestCode);
		overridePendingTransition(R.anim.fade_in_ani, R.anim.fade_fake_ani);
	}

	protected void onClickCancel() {
	}

	protected void showOvjetDialog(int id) {
		super.showDialog(id);
	}

	protected void hideOvjetDialog(int id) {
		// Removing drops the cached instance, so the next show rebuilds the dialog.
		super.removeDialog(id);
	}

	@Override
	public boolean onSearchRequested() {
		// Swallows the search key.
		return false;
	}

	// /////// free version , paid version - drm////////////////

	protected boolean checkFreeVersion(boolean screenType) {
		// screenType false returns false without reading preferences; true returns the stored
		// "iab_has_pay_pass", opening the billing popup when it is false or unset.
		boolean enablePaidVersion = false;
		if (screenType) {
			SharedPreferences preferences = getSharedPreferences("MHM", Context.MODE_PRIVATE);
			enablePaidVersion = preferences.getBoolean("iab_has_pay_pass", false);
			if (!enablePaidVersion) {
				showPlayIabPage();
			}
		}

		return enablePaidVersion;
	}

	protected void showPlayIabPage() {
		// Defaults to true until iabServiceUseable(false) is stored.
		if (isPlayBillingServiceUseable()) {
			Intent intent = new Intent(BaseTabActivity.this, PlayBillingPopupActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(intent);
		}
	}

	protected void showTstoreIabPage() {
		Intent intent = new Intent();
		intent.setAction("obrara.intent.action.TSTORE_BILLING");
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivity(intent);
	}

	protected void showOllehIabPage() {
		Intent intent = new Intent();
		intent.setAction("obrara.intent.action.OLLEH_BILLING");
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivity(intent);
	}

	protected boolean isPlayBillingServiceUseable() {
		SharedPreferences preferences = getSharedPreferences("MHM", Context.MODE_PRIVATE);
		return preferences.getBoolean("iab_service_useable", true);
	}

	protected void iabServiceUseable(boolean useable) {
		SharedPreferences pref = getSharedPreferences("MHM", Context.MODE_PRIVATE);
		SharedPreferences.Editor prefEdit = pref.edit();
		prefEdit.putBoolean("iab_service_useable", useable);
		// Synchronous write, visible to the next isPlayBillingServiceUseable call.
		prefEdit.commit();
	}
}
