/*
 * Robolectric test that both store actions on MainEntryActivity open their billing popups. For
 * each popup, the helper confirms the first dialog and checks that the purchase panel appears. It
 * then taps buy and verifies that the stored pay-pass flag stays false. The two stores are checked
 * in turn against the same main activity.
 */
package com.obrara.mhm.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.obrara.mhm.MainEntryActivity;
import com.obrara.mhm.R;
import com.obrara.mhm.billing.ollehbilling.OllehBillingPopupActivity;
import com.obrara.mhm.billing.tstorebilling.TstoreBillingPopupActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class StoreBillingTest {

	@Test
	public void eachStoreActionOpensItsScreenWhichFindsNoPurchase() {
		MainEntryActivity main = Robolectric.buildActivity(MainEntryActivity.class).setup().get();
		main.showTstoreIabPage();
		buyWithoutPurchase(main, TstoreBillingPopupActivity.class);
		main.showOllehIabPage();
		buyWithoutPurchase(main, OllehBillingPopupActivity.class);
	}

	/**
	 * Must be called right after the store action, since it takes the next started intent from
	 * main.
	 */
	private static void buyWithoutPurchase(Activity main, Class<? extends Activity> screen) {
		Intent intent = shadowOf(main).getNextStartedActivity();
		// The intent is resolved through the package manager, so the check holds whether or not it
		// names its component.
		assertEquals(screen.getName(), main.getPackageManager().resolveActivity(intent, 0).activityInfo.name);
		Activity popup = Robolectric.buildActivity(screen, intent).setup().get();
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The purchase panel becomes visible only after the dialog is confirmed and the looper has
		// run.
		assertEquals(View.VISIBLE, popup.findViewById(R.id.IabDlgBg).getVisibility());
		popup.findViewById(R.id.BuyBtn).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The flag is read from the "MHM" private preferences with a false default, so a missing
		// key also passes.
		assertFalse(main.getSharedPreferences("MHM", Context.MODE_PRIVATE).getBoolean("iab_has_pay_pass", false));
	}
}
