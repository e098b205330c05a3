/*
 * Base screen for the app's activities. It closes itself when the app-wide "<package>.finish"
 * broadcast arrives, fades on every start and finish, and creates two progress dialogs for
 * subclasses. It also manages one spinner overlay on the window: showIndicator or
 * showModalIndicator adds it, and hideIndicator or the cancel button removes it; mFrame,
 * mBlockCancelKey and the cancel listener rise and fall together. It keeps a paid-state gate in
 * the "MHM" preferences that opens a billing popup, a free-version dialog, version lookups and
 * share-link launching.
 */
package com.obrara.mhm.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.obrara.mhm.MainEntryActivity;
import com.obrara.mhm.R;
import com.obrara.mhm.animation.ViewAnimationUtil;
import com.obrara.mhm.billing.playbilling.PlayBillingPopupActivity;
import com.obrara.mhm.log.SmartLog;
import com.obrara.mhm.network.NetworkEventListener;
import com.obrara.mhm.network.NetworkManager;
import com.obrara.mhm.preference.MHPreferenceManager;
import com.obrara.mhm.share.kakao.KakaoLink;
import com.obrara.mhm.view.CameraProgressDialog;
import com.obrara.mhm.view.ToastManager;

import java.io.File;

public class BaseActivity extends Activity {

	private static final String TAG = BaseActivity.class.getSimpleName();
	/**
	 * Dialog id that onCreateDialog answers; any other id there yields null.
	 */
	protected static final int DIALOG_FREE_VERSION = 1234567890;

	protected CameraProgressDialog mCameraProgressDialog;
	protected CameraProgressDialog mCameraProgressDialogFullScreen;

	private int mCurrentState;

	/**
	 * Non-null exactly while the spinner overlay is attached, so it doubles as the "overlay
	 * showing" flag that stops a second overlay being added.
	 */
	private ViewGroup mFrame;
	/**
	 * Request that the overlay's cancel button aborts; set by showIndicator and cleared whenever
	 * the overlay goes away.
	 */
	private NetworkEventListener mNetworkListenerForCancel = null;
	/**
	 * Set only by showModalIndicator, so the back key is blocked only for a modal overlay and not
	 * for a plain one.
	 */
	private boolean mBlockCancelKey = false;

	/**
	 * A non-null bundle means the system is recreating this activity, and the whole process is
	 * ended instead of restoring state. The finish receiver is registered here and must stay
	 * paired with the unregister in onDestroy, since the platform throws when an unregistered
	 * receiver is removed.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		SmartLog.e(TAG, "onCreate: " + this);

		if (savedInstanceState != null) {
			SmartLog.i("Ovjet", "Kill Ovjet because restarted by system");
			System.exit(0);
		}

		// Drops the window background so it is not drawn under the layout.
		getWindow().setBackgroundDrawable(null);

		IntentFilter intentFilter = new IntentFilter(getPackageName() + ".finish");
		registerReceiver(mFinishReceiver, intentFilter);

		mCameraProgressDialog = new CameraProgressDialog(this, null);
		mCameraProgressDialogFullScreen = new CameraProgressDialog(this, null, true);
	}

	@Override
	protected void onResume() {
		super.onResume();
		SmartLog.e(TAG, "onResume: " + this);
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		SmartLog.e(TAG, "onWindowFocusChanged: " + hasFocus + this);
	}

	/**
	 * Hides both dialogs before the window goes, then removes the receiver registered in onCreate.
	 */
	@Override
	protected void onDestroy() {
		if (mCameraProgressDialog != null) {
			mCameraProgressDialog.hide();
		}

		if (mCameraProgressDialogFullScreen != null) {
			mCameraProgressDialogFullScreen.hide();
		}

		unregisterReceiver(mFinishReceiver);
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
			case KeyEvent.KEYCODE_BACK:
				if (mFrame != null) {
					// Back is swallowed only while a modal overlay is showing; hideIndicator
					// clears mFrame and the block together.
					if (mBlockCancelKey) {
						return true;
					}
				}
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Finishes every live screen of this package on one broadcast unless a subclass sets
	 * mIgnoreFinish.
	 */
	private BroadcastReceiver mFinishReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {

			if (intent.getAction().equalsIgnoreCase(getPackageName() + ".finish")) {
				if (mIgnoreFinish == false) {
					finish();
				}
			}
		}
	};

	/**
	 * The platform reads overridePendingTransition only right after finish or startActivity, so
	 * each override calls it straight after the super call.
	 */
	@Override
	public void finish() {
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

	protected void showIndicator() {
		showIndicator(true, false, null);
	}

	/**
	 * Does nothing while an overlay is already attached, so the flags and listener of a second
	 * call are ignored until hideIndicator runs. The overlay is inflated against the decor view
	 * only for layout params, then added over the whole content area.
	 */
	protected void showIndicator(boolean blockTouch, boolean enableCancelBtn, NetworkEventListener listener) {
		if (mFrame == null) {
			Window win = getWindow();
			ViewGroup decor = (ViewGroup) win.getDecorView();
			mFrame = (ViewGroup) LayoutInflater.from(this).inflate(R.layout.indicator_spinner_layout, decor, false);
			ProgressBar spinner = (ProgressBar) mFrame.findViewById(R.id.progress);
			Button cancelBtn = (Button) mFrame.findViewById(R.id.CancelBtn);

			if (enableCancelBtn) {
				cancelBtn.setOnClickListener(mCancelBtnListener);
			} else {
				// With no cancel handler the button is removed from layout entirely.
				cancelBtn.setVisibility(View.GONE);
			}
			if (blockTouch) {
				// A clickable full-screen frame consumes touches so views below it get none.
				mFrame.setClickable(true);
			}

			win.addContentView(mFrame, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
			ViewAnimationUtil.waveScaleAnimation(this, spinner, null);

			mNetworkListenerForCancel = listener;
		}
	}

	/**
	 * Same as showIndicator(true, false, null) plus a blocked back key, but only when no overlay
	 * is up; on an existing overlay it changes nothing.
	 */
	protected void showModalIndicator() {
		if (mFrame == null) {
			showIndicator(true, false, null);

			mBlockCancelKey = true;
		}
	}

	/**
	 * Removes the spinner overlay when its request has finished, so the screen takes touches and
	 * back again and the next showIndicator adds a fresh overlay.
	 */
	protected void hideIndicator() {
		if (mFrame != null) {
			((ViewGroup) mFrame.getParent()).removeView(mFrame);
			mFrame = null;
			mNetworkListenerForCancel = null;
			mBlockCancelKey = false;
		}
	}

	private View.OnClickListener mCancelBtnListener = new View.OnClickListener() {

		@Override
		public void onClick(View view) {
			// The request is cancelled before the overlay is removed, and the subclass hook runs
			// last.
			if (null != mNetworkListenerForCancel) {
				NetworkManager.getInstance().cancelRequest(mNetworkListenerForCancel);
				mNetworkListenerForCancel = null;
			}

			hideIndicator();
			onClickCancel();
		}
	};

	/**
	 * Hook for subclasses; runs after any pending request has been cancelled and the overlay
	 * removed.
	 */
	protected void onClickCancel() {
	}

	/**
	 * Plain int for subclasses; it starts at 0 and nothing here reads it.
	 */
	protected void setCurrentState(int state) {
		mCurrentState = state;
	}

	protected int getCurrentState() {
		return mCurrentState;
	}

	protected void showOvjetDialog(int id) {
		super.showDialog(id);
	}

	protected void hideOvjetDialog(int id) {
		// Removing, not dismissing, drops the cached dialog so onCreateDialog builds it again on
		// the next show.
		super.removeDialog(id);
	}

	@Override
	public boolean onSearchRequested() {
		// Swallows the search key so no search UI opens.
		return false;
	}

	/**
	 * Subclasses override this; the free-version dialog calls it after OK and ignores the result.
	 */
	protected boolean showGPSPopup() {
		return true;
	}

	protected boolean mIgnoreFinish = false;

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
			case DIALOG_FREE_VERSION:
				// Not cancelable, so the user must pick OK, which removes the dialog and runs
				// showGPSPopup, or the store button, which opens the store page and closes this
				// screen.
				dialog = new AlertDialog.Builder(this).setTitle("Notice").setMessage(R.string.free_version_alert).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						removeDialog(DIALOG_FREE_VERSION);
						showGPSPopup();
					}
				}).setNegativeButton(R.string.android_market_open_page, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Intent intent = new Intent(Intent.ACTION_VIEW);
						intent.setData(Uri.parse("market://details?id=com.obrara.mhm"));
						startActivity(intent);
						finish();
					}
				}).setCancelable(false).create();
				break;
		}
		return dialog;
	}

	// /////// free version , paid version - drm////////////////

	protected boolean checkFreeVersion(boolean screenType) {
		// With screenType false the preference is not read and false comes back. With true and
		// "iab_has_pay_pass" unset, the default false opens the billing popup and false is
		// returned; with it true, nothing opens and true is returned.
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
		// The flag defaults to true, so the popup opens until iabServiceUseable(false) is stored.
		// SINGLE_TOP reuses the popup if it is already on top.
		if (isPlayBillingServiceUseable()) {
			Intent intent = new Intent(BaseActivity.this, PlayBillingPopupActivity.class);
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
		// commit writes synchronously, so a following isPlayBillingServiceUseable sees the new
		// value.
		prefEdit.commit();
	}

	// 버전 이름 앞 5글자
	protected String getMagicHourVersionSub() {
		String ver = null;
		try {
			// For versionName "2.10.3" this gives "2.10."; null is returned if the package lookup
			// throws.
			ver = getPackageManager().getPackageInfo(getPackageName(), 0).versionName.substring(0, 5);
		} catch (PackageManager.NameNotFoundException e) {
		}
		return ver;
	}

	// 버전 이름
	protected String getMagicHourVersion() {
		String ver = null;
		try {
			ver = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
		}
		return ver;
	}

	// 현재버전 코드
	protected int getMagicHourVersionCode() {
		// Stays 0 if the package lookup throws.
		int ver = 0;
		try {
			ver = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
		}
		return ver;
	}

	protected void sendKakaotalk(String shareFileName) {
		String clientToken = MHPreferenceManager.getInstance().getKakaoClientToken();

		File shareFile = new File(shareFileName);
		// A missing file shows a retry toast and builds nothing; a failure while building shows a
		// different toast than an absent target app does.
		if (shareFile.exists()) {
			try {
				KakaoLink kakaoLink = new KakaoLink.BuilderV2_1(this).setAppId("com.obrara.mhm.free").setAppName("매직아워").setAppVersion(getMagicHourVersion()).setEncoding("UTF-8").setClientToken(clientToken).setObjectData(shareFileName, "image/*").build();

				if (kakaoLink.isAvailable()) {
					startActivity(kakaoLink.getIntent());
				} else {
					ToastManager.show(getApplicationContext(), "카카오톡이 설치되어있지 않음", Toast.LENGTH_LONG);
				}
			} catch (Exception e) {
				ToastManager.show(getApplicationContext(), "필수 구성요소 부족", Toast.LENGTH_LONG);
			}
		} else {
			ToastManager.show(getApplicationContext(), "다시 시도해주세요.", Toast.LENGTH_LONG);
		}
	}

	protected static boolean checkFromKakao() {
		return MHPreferenceManager.getInstance().isUseKakaoCp();
	}

	/**
	 * CLEAR_TOP with SINGLE_TOP finishes the screens above an existing MainEntryActivity and hands
	 * it the intent instead of stacking a new one.
	 */
	protected void goHome() {
		Intent intent = new Intent(getApplicationContext(), MainEntryActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
	}

	protected void comeBackKakaoTalk() {
		try {
			// Either the target app opens or, when it is absent or building throws, a toast shows
			// and goHome runs, so the user always leaves this screen.
			String clientToken = MHPreferenceManager.getInstance().getKakaoClientToken();
			KakaoLink kakaoLink = new KakaoLink.Builder(getApplicationContext()).setClientToken(clientToken).build();

			if (kakaoLink.isAvailable()) {
				startActivity(kakaoLink.getIntent());
			} else {
				ToastManager.show(getApplicationContext(), "카카오톡이 설치되어 있지 않습니다.", Toast.LENGTH_LONG);
				goHome();
			}
		} catch (Exception e) {
			ToastManager.show(getApplicationContext(), "카카오톡이 설치되어 있지 않습니다.", Toast.LENGTH_LONG);
			goHome();
		}
	}
}
