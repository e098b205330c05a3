/*
 * Robolectric tests for how LauncherActivity handles a share intent. When the send carries a
 * stream, the image URI is forwarded to MainEntryActivity and the launcher finishes. When it
 * carries none, a toast is shown and nothing is started.
 */
package com.obrara.mhm.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import com.obrara.mhm.MainEntryActivity;
import com.obrara.mhm.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LauncherActivityTest {

	@Test
	public void sharedPictureIsHandedToTheMainScreen() {
		Uri uri = Uri.parse("content://media/external/images/media/7");
		Intent send = new Intent(Intent.ACTION_SEND).setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, uri);
		// Only create() runs, so the forwarding and the finish must both happen in onCreate.
		LauncherActivity activity = Robolectric.buildActivity(LauncherActivity.class, send).create().get();

		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(MainEntryActivity.class.getName(), started.getComponent().getClassName());
		// The URI must arrive unchanged under the "ImageUri" extra key.
		assertEquals(uri, started.getParcelableExtra("ImageUri"));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void sendWithoutAStreamIsRefused() {
		Intent send = new Intent(Intent.ACTION_SEND).setType("image/jpeg");
		LauncherActivity activity = Robolectric.buildActivity(LauncherActivity.class, send).create().get();

		// The refusal is read from the newest toast's view, whose text must be the
		// can_not_parse_this_format string.
		TextView toast = (TextView) ShadowToast.getLatestToast().getView();
		assertEquals(activity.getString(R.string.can_not_parse_this_format), toast.getText().toString());
		// A null next-started activity means the launcher opened no screen.
		assertEquals(null, shadowOf(activity).getNextStartedActivity());
	}
}
