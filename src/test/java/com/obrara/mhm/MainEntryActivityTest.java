package com.obrara.mhm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;

import com.obrara.mhm.preference.MHPreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MainEntryActivityTest {

	@Test
	public void mainScreenShowsItsMenuThenAsksOnceAboutLocation() {
		AppStart.host();
		MainEntryActivity activity = Robolectric.buildActivity(MainEntryActivity.class).setup().get();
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
		MainEntryActivity again = Robolectric.buildActivity(MainEntryActivity.class).setup().get();
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertNotNull(again);
		assertFalse(ShadowAlertDialog.getLatestDialog().isShowing());
	}
}
