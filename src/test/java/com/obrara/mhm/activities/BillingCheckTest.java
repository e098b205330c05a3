/*
 * Checks the unpaid path of checkFreeVersion(true): it returns false and starts
 * PlayBillingPopupActivity. That screen, built from the started intent, shows the cannot-connect
 * dialog with buying disabled. Cancelling leaves the paid flag false and the dialog background
 * present but invisible.
 */
package com.obrara.mhm.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.obrara.mhm.MainEntryActivity;
import com.obrara.mhm.R;
import com.obrara.mhm.billing.playbilling.PlayBillingPopupActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class BillingCheckTest {

	@Test
	public void paidCheckWhileUnpaidOpensBillingWhichCanNotConnect() {
		MainEntryActivity main = Robolectric.buildActivity(MainEntryActivity.class).setup().get();
		assertFalse(main.checkFreeVersion(true));

		// Taking the intent removes it from the shadow's queue, so it can be read only once.
		Intent billing = shadowOf(main).getNextStartedActivity();
		assertEquals(PlayBillingPopupActivity.class.getName(), billing.getComponent().getClassName());

		PlayBillingPopupActivity popup = Robolectric.buildActivity(PlayBillingPopupActivity.class, billing).setup().get();
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals(popup.getString(R.string.cannot_connect_message), shadowOf(dialog).getMessage().toString());
		assertFalse(popup.findViewById(R.id.BuyBtn).isEnabled());
		popup.findViewById(R.id.CancelBtn).performClick();
		// iab_has_pay_pass is the flag ImageScreensTest sets to true to act as a paying user.
		assertFalse(main.getSharedPreferences("MHM", Context.MODE_PRIVATE).getBoolean("iab_has_pay_pass", false));
		assertNotNull(popup.findViewById(R.id.IabDlgBg));
		assertEquals(View.INVISIBLE, popup.findViewById(R.id.IabDlgBg).getVisibility());
	}
}
