/*
 * Starts the main screen against a local MarketServer and waits until the activity logs the
 * server's completed auth answer, then checks that the six menu buttons are visible. It then walks
 * the first-start dialogs: OK on the free-version notice raises the location question, and OK on
 * that turns location on and records that the question was shown. On a second start, OK on the
 * notice raises nothing more.
 */
package com.obrara.mhm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;

import com.obrara.mhm.activities.ImageScreensTest;
import com.obrara.mhm.marketserver.MarketServer;
import com.obrara.mhm.network.NetworkManager;
import com.obrara.mhm.network.api.AuthNetworkApi;
import com.obrara.mhm.preference.MHPreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class MainEntryActivityTest {

	@Test
	public void mainScreenShowsItsMenuThenAsksOnceAboutLocation() throws Exception {
		MarketServer server = new MarketServer(0);
		server.start();
		// Points NetworkManager at the local server before the activity is built, so the start's
		// request reaches it.
		NetworkManager.setServerUrl(server.getUrl());
		AppStart.host();
		MainEntryActivity activity = Robolectric.buildActivity(MainEntryActivity.class).setup().get();
		// The process's first start tells the server; the server's answer is logged.
		ImageScreensTest.waitFor(() -> ShadowLog.getLogsForTag("MainEntryActivity").stream()
				.anyMatch(log -> log.msg.equals("auth: " + AuthNetworkApi.STATE_AUTH_REQUSET_COMPLETE + " 0")));
		// Stopped once its answer has been logged; the rest of the test needs no network.
		server.stop();
		for (int id : new int[] { R.id.CameraBtn, R.id.LoadBtn, R.id.FilterBtn, R.id.SettingBtn, R.id.PopupBtn, R.id.MarketBtn }) {
			assertEquals(View.VISIBLE, activity.findViewById(id).getVisibility());
		}

		// The free-version notice comes first; OK on it asks about the location.
		AlertDialog notice = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals(activity.getString(R.string.free_version_alert), shadowOf(notice).getMessage().toString());
		notice.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog gps = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals(activity.getString(R.string.gps_popup_message), shadowOf(gps).getMessage().toString());
		gps.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(MHPreferenceManager.getInstance().isUseGps());
		assertTrue(MHPreferenceManager.getInstance().isGPSPopup());

		// Asked once: a later start does not ask again.
		ShadowAlertDialog.reset();
		Robolectric.buildActivity(MainEntryActivity.class).setup();
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// After the reset, the latest dialog is this start's notice; had the location question
		// been raised again, it would be the latest dialog and would still be showing.
		assertFalse(ShadowAlertDialog.getLatestDialog().isShowing());
	}
}
