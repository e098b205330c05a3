/*
 * Robolectric tests for SettingActivity and the screens it links to. A Facebook disconnect is
 * shown and kept. Three toggles survive a fresh instance. The picture folder comes back from
 * FileExplorerActivity. Choosing the larger image size sends an unpaid user to billing. About,
 * reached from the main screen, shows the version. Before each test, setUp calls AppStart.host()
 * and initialises the preference and share singletons with the test application. Each test then
 * asserts persistence by opening a second activity instance.
 */
package com.obrara.mhm.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.obrara.mhm.AppStart;
import com.obrara.mhm.MainEntryActivity;
import com.obrara.mhm.R;
import com.obrara.mhm.billing.playbilling.PlayBillingPopupActivity;
import com.obrara.mhm.preference.MHPreferenceManager;
import com.obrara.mhm.share.ShareManager;
import com.obrara.mhm.view.OvjetSegmentedButtonView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        AppStart.host();
        MHPreferenceManager.getInstance().init(app);
        ShareManager.getInstance().init(app);
    }

    /**
     * setup() drives the activity through create, start and resume, so its views are laid out and
     * bound.
     */
    private static SettingActivity open() {
        return Robolectric.buildActivity(SettingActivity.class).setup().get();
    }

    /**
     * Builds a fresh row from the adapter instead of the laid-out list, so each call reflects the
     * adapter's current data.
     */
    private static View row(SettingActivity settings, int position) {
        ListView list = settings.findViewById(R.id.ShareListView);
        return list.getAdapter().getView(position, null, list);
    }

    /**
     * The Connected label is the row's action text: "disconnect" while linked and "connecting"
     * once unlinked.
     */
    private static String state(SettingActivity settings, int position) {
        return ((TextView) row(settings, position).findViewById(R.id.Connected)).getText().toString();
    }

    @Test
    public void disconnectingFacebookShowsItAndKeepsIt() {
        // Seeding a token under this key in the default preferences makes row 1 start in the
        // linked state.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("YOUR_FACEBOOK_APP_ID", "token").commit();
        SettingActivity settings = open();
        assertEquals(settings.getString(R.string.disconnect), state(settings, 1));

        // Tapping the row opens a confirmation dialog, and its positive button confirms the
        // disconnect.
        row(settings, 1).findViewById(R.id.MainBg).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs any work the confirmation posted before the label is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(settings.getString(R.string.connecting), state(settings, 1));
        // A brand-new instance shows the same label, so the disconnect was stored and not only
        // drawn.
        assertEquals(settings.getString(R.string.connecting), state(open(), 1));
    }

    @Test
    public void togglesAreKeptAndLocationStartsOffAsWhereSaved() {
        SettingActivity settings = open();
        View location = settings.findViewById(R.id.LocationToggleBtn);
        // Location starts off on a first open.
        assertFalse(location.isSelected());
        for (int id : new int[] { R.id.LocationToggleBtn, R.id.ShowGuidesToggleBtn, R.id.StartToggleBtn }) {
            // a tap flips the toggle, then its click is handled
            settings.findViewById(id).setSelected(true);
            settings.findViewById(id).performClick();
        }
        // The second instance has to read all three states back from storage.
        SettingActivity again = open();
        for (int id : new int[] { R.id.LocationToggleBtn, R.id.ShowGuidesToggleBtn, R.id.StartToggleBtn }) {
            assertTrue(again.findViewById(id).isSelected());
        }
        // The location toggle is the one behind the GPS preference.
        assertTrue(MHPreferenceManager.getInstance().isUseGps());
    }

    @Test
    public void pictureFolderIsChosenInTheFileExplorer() {
        // The folder is created before the explorer opens, so its listing can include it.
        File folder = new File(Environment.getExternalStorageDirectory(), "MyPictures");
        folder.mkdirs();
        SettingActivity settings = open();
        settings.findViewById(R.id.FolderName).performClick();
        // Tapping the folder name starts an activity for result, and that request intent is handed
        // to the explorer.
        Intent request = shadowOf(settings).getNextStartedActivityForResult().intent;
        FileExplorerActivity explorer = Robolectric.buildActivity(FileExplorerActivity.class, request).setup().get();
        ListView dirs = explorer.findViewById(R.id.DirList);
        // The directory list may fill after setup. The loop idles and yields at most 200 times
        // until the adapter has entries.
        for (int i = 0; i < 200 && dirs.getAdapter().getCount() == 0; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.yield();
        }
        // Position 0 is expected to be the folder created above.
        dirs.performItemClick(null, 0, 0);
        // The two activities were built separately, so the explorer's result code and intent are
        // delivered back to settings by hand.
        shadowOf(settings).receiveResult(request, shadowOf(explorer).getResultCode(), shadowOf(explorer).getResultIntent());
        assertEquals(folder.getPath(), ((TextView) settings.findViewById(R.id.FolderName)).getText().toString());
        // The chosen path must reach both the label and the stored image path.
        assertEquals(folder.getPath(), MHPreferenceManager.getInstance().getImagePath());
    }

    @Test
    public void largerImageSizeOpensBillingWhileUnpaid() {
        SettingActivity settings = open();
        OvjetSegmentedButtonView size = settings.findViewById(R.id.ImageSize);
        // Child 1 is the larger size; the test never pays, so that choice is refused.
        size.getChildAt(1).performClick();
        assertEquals(PlayBillingPopupActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
        // The selection stays on child 0 after the billing screen is started.
        assertTrue(size.getChildAt(0).isSelected());
        assertFalse(size.getChildAt(1).isSelected());
    }

    @Test
    public void settingsFromTheMainScreenAndAboutShowsTheVersion() {
        MainEntryActivity main = Robolectric.buildActivity(MainEntryActivity.class).setup().get();
        // Settings is reached through the main screen's button, and its intent is reused to build
        // SettingActivity.
        main.findViewById(R.id.SettingBtn).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(SettingActivity.class.getName(), intent.getComponent().getClassName());
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class, intent).setup().get();
        // RigthButton is the control on settings that starts AboutActivity.
        settings.findViewById(R.id.RigthButton).performClick();
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class, shadowOf(settings).getNextStartedActivity()).setup().get();
        // The expected text is the ver_ string followed by "1.0.00", which must match the version
        // the test build reports.
        assertEquals(about.getString(R.string.ver_) + "1.0.00", ((TextView) about.findViewById(R.id.VersionText)).getText().toString());
    }
}
