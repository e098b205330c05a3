/*
 * onCreate runs initialize, which sets up preferences, Global, the file and filter managers,
 * filter info and sharing, guarded by a static flag. The auth request is sent only on the pass
 * that finds the flag unset. onCreate then records the KakaoTalk token state, wires six menu
 * buttons and registers a receiver for pictures imported later. Pictures reach the crop screen
 * from the start intent's ImageUri, from that receiver or from the system picker. If
 * initialisation fails, the screen shows the message and closes.
 */
package com.obrara.mhm;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Toast;

import com.obrara.mhm.activities.BaseActivity;
import com.obrara.mhm.activities.CameraActivity;
import com.obrara.mhm.activities.CropPictureActivity;
import com.obrara.mhm.activities.FilterManagerActivity;
import com.obrara.mhm.activities.FilterMarketActivity;
import com.obrara.mhm.activities.ImageGalleryActivity;
import com.obrara.mhm.activities.PopupActivity;
import com.obrara.mhm.activities.SettingActivity;
import com.obrara.mhm.file.FileManager;
import com.obrara.mhm.filter.FilterManager;
import com.obrara.mhm.log.SmartLog;
import com.obrara.mhm.network.NetworkEventListener;
import com.obrara.mhm.network.api.AuthNetworkApi;
import com.obrara.mhm.popup.PopupServiceManager;
import com.obrara.mhm.preference.MHPreferenceManager;
import com.obrara.mhm.share.ShareManager;
import com.obrara.mhm.view.ToastManager;

/**
 * The main screen, where every start of the app passes: it runs the process-wide initialisation
 * once, shows the menu and the free-version notice, and asks once whether to save the location.
 */
public class MainEntryActivity extends BaseActivity implements View.OnClickListener {

	private static final String TAG = MainEntryActivity.class.getSimpleName();

	/**
	 * The flag is static, so it lasts for the process. It is set only after every step succeeds,
	 * so a failure leaves it false and the next creation repeats all steps, including those that
	 * already ran.
	 */
	private static boolean sInitialized = false;

	private static final int REQUEST_PICK_PICTURE = 1;

	/** The answer to the auth call, which is only logged. */
	private static final NetworkEventListener AUTH_LOG = new NetworkEventListener() {
		@Override
		public void onNetworkEvent(String event, int errorCode) {
			SmartLog.i(TAG, "auth: " + event + " " + errorCode);
		}
	};

	/** A picture shared while the app runs: the other screens close and the crop screen opens. */
	private BroadcastReceiver mImportReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// A broadcast without ImageUri is ignored.
			Uri uri = intent.getParcelableExtra("ImageUri");
			if (uri != null) {
				sendBroadcast(new Intent(getPackageName() + ".finish"));
				startCropPicture(uri);
			}
		}
	};

	/**
	 * Process-wide initialisation, run once per process before any screen's layout inflates.
	 * Throws with a message for the user when the app can not run.
	 */
	public static synchronized void initialize(Context context) throws Exception {
		if (sInitialized) {
			return;
		}
		Context appContext = context.getApplicationContext();
		MHPreferenceManager.getInstance().init(appContext);
		Global.getInstance().init(appContext);
		FileManager.getInstance().setContext(appContext);
		FilterManager.getInstance().setContext(appContext);
		try {
			// A failure here is rethrown with a localised message, which onCreate shows as a
			// toast, and the original exception kept as the cause.
			FilterManager.getInstance().createFilterInfoData();
		} catch (Exception e) {
			throw new Exception(appContext.getString(R.string.failure_to_create_filter_info), e);
		}
		ShareManager.getInstance().init(appContext);
		sInitialized = true;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The flag is read before initialize because initialize sets it. The value is true only
		// when this creation performs the initialisation.
		boolean processStart = !sInitialized;
		try {
			initialize(this);
		} catch (Exception e) {
			SmartLog.e(TAG, "initialisation failed", e);
			ToastManager.show(getApplicationContext(), e.getMessage(), Toast.LENGTH_LONG);
			// finish followed by return ensures no layout is inflated and no receiver is
			// registered after a failure.
			finish();
			return;
		}
		if (processStart) {
			AuthNetworkApi.reqAuth(AUTH_LOG, null, null, getMagicHourVersion());
		}

		// KakaoTalk starts the app with its chat's client token; pictures are then shared back there.
		String clientToken = getIntent().getStringExtra("clientToken");
		// This runs on every creation, so a start without a token turns the Kakao mode off. The
		// token stored earlier is overwritten only when a new one arrives.
		MHPreferenceManager.getInstance().setUseKakaoCp(clientToken != null);
		if (clientToken != null) {
			MHPreferenceManager.getInstance().setKakaoClientToken(clientToken);
		}

		setContentView(R.layout.main);
		int[] buttons = { R.id.CameraBtn, R.id.LoadBtn, R.id.FilterBtn, R.id.SettingBtn, R.id.PopupBtn, R.id.MarketBtn };
		for (int id : buttons) {
			findViewById(id).setOnClickListener(this);
		}

		PopupServiceManager.getInstance(getApplicationContext()).loadPopup();

		showDialog(DIALOG_FREE_VERSION);

		// The main screen stays when the other screens are closed for a shared picture.
		mIgnoreFinish = true;
		registerReceiver(mImportReceiver, new IntentFilter(getPackageName() + ".import"));

		// A shared picture takes precedence over the start-screen preference.
		Uri uri = getIntent().getParcelableExtra("ImageUri");
		if (uri != null) {
			startCropPicture(uri);
		} else if (getSharedPreferences("MHM", Context.MODE_PRIVATE).getInt("START_ACTIVITY", 1) == 2) {
			startActivity(new Intent(this, CameraActivity.class));
		}
	}

	@Override
	protected void onDestroy() {
		// mIgnoreFinish is set just before registering, so it marks that the receiver was
		// registered. The failed-initialisation path therefore skips unregistering.
		if (mIgnoreFinish) {
			unregisterReceiver(mImportReceiver);
		}
		super.onDestroy();
	}

	private void startCropPicture(Uri uri) {
		startActivity(CropPictureActivity.createCropPictureIntent(this, new Intent().setData(uri)));
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The picker can return no data, for example on cancel, so all four conditions must hold
		// before cropping.
		if (requestCode == REQUEST_PICK_PICTURE && resultCode == RESULT_OK && data != null && data.getData() != null) {
			startActivity(CropPictureActivity.createCropPictureIntent(this, data));
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.CameraBtn:
				startActivity(new Intent(this, CameraActivity.class));
				break;
			case R.id.LoadBtn:
				// The preference chooses between the system picker, whose result returns through
				// onActivityResult, and the app's own gallery.
				if (MHPreferenceManager.getInstance().isDefaultImagePicker()) {
					startActivityForResult(new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), REQUEST_PICK_PICTURE);
				} else {
					startActivity(new Intent(this, ImageGalleryActivity.class));
				}
				break;
			case R.id.PopupBtn:
				startActivity(new Intent(this, PopupActivity.class));
				break;
			case R.id.FilterBtn:
				startActivity(new Intent(this, FilterManagerActivity.class));
				break;
			case R.id.MarketBtn:
				startActivity(new Intent(this, FilterMarketActivity.class));
				break;
			case R.id.SettingBtn:
				startActivity(new Intent(this, SettingActivity.class));
				break;
			default:
				break;
		}
	}

	/** Asks once whether the location of each picture is saved. */
	@Override
	protected boolean showGPSPopup() {
		// Once the question has been answered, false is returned and no dialog is shown.
		if (MHPreferenceManager.getInstance().isGPSPopup()) {
			return false;
		}
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The dialog cannot be cancelled, so one of the two buttons sets useGPS: yes gives
				// true, no gives false. The popup flag is then recorded so the question is not
				// asked again.
				MHPreferenceManager.getInstance().setUseGPS(which == DialogInterface.BUTTON_POSITIVE);
				MHPreferenceManager.getInstance().setGPSPopup(true);
			}
		};
		new AlertDialog.Builder(this).setMessage(R.string.gps_popup_message).setPositiveButton(android.R.string.yes, listener)
				.setNegativeButton(android.R.string.no, listener).setCancelable(false).show();
		// true reports that the dialog was shown.
		return true;
	}
}
