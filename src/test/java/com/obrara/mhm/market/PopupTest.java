/*
 * Drives the notice popup from the main screen. With a notice set on the server, the test waits
 * until PopupServiceManager holds it, taps the popup button and builds the PopupActivity that main
 * started. It then checks the picture and that the link button starts a VIEW intent for the notice
 * URL. With no notice set, the started PopupActivity is already finishing once it is built.
 */
package com.obrara.mhm.market;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;

import com.obrara.mhm.MainEntryActivity;
import com.obrara.mhm.R;
import com.obrara.mhm.activities.PopupActivity;
import com.obrara.mhm.popup.PopupServiceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class PopupTest extends MarketTestBase {

	@Test
	public void loadedNoticeShowsItsPictureAndItsLinkButtonOpensTheLink() throws Exception {
		// Only the first entry is filled; it is the URL asserted below as the link intent's data.
		mServer.setPopup(new String[] { "http://127.0.0.1/notice", "", "", "" });
		final MainEntryActivity main = Robolectric.buildActivity(MainEntryActivity.class).setup().get();
		await(() -> PopupServiceManager.getInstance(main).getPopupObject() != null);
		main.findViewById(R.id.PopupBtn).performClick();

		// The popup is built from the exact intent main started, so it gets whatever extras the
		// app passes.
		ActivityController<PopupActivity> controller = Robolectric.buildActivity(PopupActivity.class, shadowOf(main).getNextStartedActivity()).setup();
		final PopupActivity popup = controller.get();
		await(() -> popup.findViewById(R.id.PopupLinkButton).getVisibility() == View.VISIBLE);
		assertNotNull(((ImageView) popup.findViewById(R.id.PopupImage)).getDrawable());
		popup.findViewById(R.id.PopupLinkButton).performClick();
		Intent link = shadowOf(popup).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, link.getAction());
		assertEquals(Uri.parse("http://127.0.0.1/notice"), link.getData());
		// Runs the popup through the rest of its lifecycle so it is torn down before @After stops
		// the server.
		controller.pause().stop().destroy();
	}

	@Test
	public void withNoNoticeThePopupCloses() {
		MainEntryActivity main = Robolectric.buildActivity(MainEntryActivity.class).setup().get();
		main.findViewById(R.id.PopupBtn).performClick();
		PopupActivity popup = Robolectric.buildActivity(PopupActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
		assertTrue(popup.isFinishing());
	}
}
