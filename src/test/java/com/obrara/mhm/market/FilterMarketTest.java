/*
 * Tests the filter market screens against the server held by MarketTestBase, whose featured list
 * has three filters. market opens the market the way the main screen's button does and waits for
 * the featured rows. title and download call the adapter's getView directly, so they need no
 * layout. The tests cover a paid download with its before and after pictures, and a notice dialog
 * plus a download from the detail view. They also cover search by title with its special phrases
 * and empty result, and billing once free downloads run out.
 */
package com.obrara.mhm.market;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.obrara.mhm.MainEntryActivity;
import com.obrara.mhm.R;
import com.obrara.mhm.activities.FilterMarketActivity;
import com.obrara.mhm.activities.FilterMarketDetailViewActivity;
import com.obrara.mhm.activities.FilterSearchResultActivity;
import com.obrara.mhm.billing.playbilling.PlayBillingPopupActivity;
import com.obrara.mhm.file.FileManager;
import com.obrara.mhm.filter.FilterManager;
import com.obrara.mhm.preference.MHPreferenceManager;
import com.obrara.mhm.starwars.StarWarsActivity;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

/** The filter market against the market server replacement. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FilterMarketTest extends MarketTestBase {


	/** The market as the main screen's market button opens it, once its featured list has the given rows. */
	private FilterMarketActivity market(final int rows) throws Exception {
		MainEntryActivity main = Robolectric.buildActivity(MainEntryActivity.class).setup().get();
		main.findViewById(R.id.MarketBtn).performClick();
		// The market is built from the intent the main screen started, not a new one.
		final FilterMarketActivity market = Robolectric.buildActivity(FilterMarketActivity.class,
				shadowOf(main).getNextStartedActivity()).setup().get();
		final ListView list = market.findViewById(R.id.FeaturedListView);
		// This waits until the featured adapter holds exactly rows entries.
		await(() -> list.getAdapter().getCount() == rows);
		return market;
	}

	private static String title(ListView list, int row) {
		// getView with a null convert view inflates a fresh row that is not attached to the list.
		return ((TextView) list.getAdapter().getView(row, null, list).findViewById(R.id.FilterName)).getText().toString();
	}

	private static void download(ListView list, int row) {
		list.getAdapter().getView(row, null, list).findViewById(R.id.DownloadButton).performClick();
	}

	@Test
	public void featuredListShowsTheSeedsAndAPaidDownloadKeepsTheFilterWithItsPictures() throws Exception {
		// With "iab_has_pay_pass" set in the "MHM" preferences, the download goes ahead without
		// billing.
		mApp.getSharedPreferences("MHM", Context.MODE_PRIVATE).edit().putBoolean("iab_has_pay_pass", true).commit();
		ListView list = market(3).findViewById(R.id.FeaturedListView);
		String[] titles = { "Warm Sunset", "Cool Morning", "Bright Day" };
		for (int i = 0; i < 3; i++) {
			assertEquals(titles[i], title(list, i));
		}

		int downloads = FilterManager.getInstance().getDownloadList().size();
		// The download list grows at once, while the two pictures are written later, hence the
		// await before reading them.
		download(list, 0);
		assertEquals(downloads + 1, FilterManager.getInstance().getDownloadList().size());
		assertTrue(FilterManager.getInstance().isDownloadFilter(1000));
		final File before = new File(FileManager.getInstance().getFilterImagePath(), "server_1000_before.jpg");
		final File after = new File(FileManager.getInstance().getFilterImagePath(), "server_1000_after.jpg");
		await(() -> BitmapFactory.decodeFile(before.getPath()) != null && BitmapFactory.decodeFile(after.getPath()) != null);
		// The stored after picture is 320 pixels wide.
		assertEquals(320, BitmapFactory.decodeFile(after.getPath()).getWidth());
	}

	@Test
	public void aRowOpensItsDetailWhereAPaidDownloadWaitsForBothPictures() throws Exception {
		mApp.getSharedPreferences("MHM", Context.MODE_PRIVATE).edit().putBoolean("iab_has_pay_pass", true).commit();
		// The notice set on the server must show as the latest alert dialog once the market has
		// loaded.
		mServer.setNotice(7, "kr", "ja", "zh", "A notice from the market");
		FilterMarketActivity market = market(3);
		assertEquals("A notice from the market", shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getMessage().toString());
		ListView list = market.findViewById(R.id.FeaturedListView);
		// Row 1 is clicked, and its started intent builds the detail view; idling lets its posted
		// work run before the title is read.
		list.getAdapter().getView(1, null, list).performClick();
		final FilterMarketDetailViewActivity detail = Robolectric.buildActivity(FilterMarketDetailViewActivity.class,
				shadowOf(market).getNextStartedActivity()).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Cool Morning", ((TextView) detail.findViewById(R.id.FilterNameText_Bottom)).getText().toString());
		detail.findViewById(R.id.DownloadBtn).performClick();
		// The download button becomes disabled when the download ends, and both pictures for
		// server id 1001 must then be non-empty.
		await(() -> !detail.findViewById(R.id.DownloadBtn).isEnabled());
		assertTrue(FilterManager.getInstance().isDownloadFilter(1001));
		assertTrue(new File(FileManager.getInstance().getFilterImagePath(), "server_1001_before.jpg").length() > 0);
		assertTrue(new File(FileManager.getInstance().getFilterImagePath(), "server_1001_after.jpg").length() > 0);
	}

	@Test
	public void searchFindsAFilterByTitleAndAnEmptySearchToasts() throws Exception {
		FilterMarketActivity market = market(3);
		EditText input = market.findViewById(R.id.SearchInputText);
		// The lower-case "sunset" finds "Warm Sunset".
		input.setText("sunset");
		market.findViewById(R.id.SearchButton).performClick();
		Intent search = shadowOf(market).getNextStartedActivity();
		final ListView result = Robolectric.buildActivity(FilterSearchResultActivity.class, search).setup().get()
				.findViewById(R.id.ResultListView);
		await(() -> result.getAdapter().getCount() == 1);
		assertEquals("Warm Sunset", title(result, 0));

		// Its reset phrase brings the guides back: the market's first-visit guide shows again.
		input.setText("show me the magichour");
		market.findViewById(R.id.SearchButton).performClick();
		assertTrue(MHPreferenceManager.getInstance().isFirstExcution("FilterMarketActivity"));

		// The search button opens the credits for its one phrase.
		input.setText("show me the credit");
		market.findViewById(R.id.SearchButton).performClick();
		// The credits activity is built from the started intent to show that it sets up.
		Robolectric.buildActivity(StarWarsActivity.class, shadowOf(market).getNextStartedActivity()).setup();

		// Searching a word that matches nothing must finish the result screen and toast
		// no_searched_data.
		final Activity none = Robolectric.buildActivity(FilterSearchResultActivity.class,
				new Intent(mApp, FilterSearchResultActivity.class).putExtra("SEARCH_WORD", "nothing like it")).setup().get();
		await(() -> none.isFinishing());
		assertEquals(mApp.getString(R.string.no_searched_data), toast());
	}

	@Test
	public void anUnpaidFourthDownloadOpensBilling() throws Exception {
		// With a count of 3 and no pay pass, the next download must open PlayBillingPopupActivity
		// and leave the download list unchanged.
		PreferenceManager.getDefaultSharedPreferences(mApp).edit().putInt("FREE_VERSION_DOWNLOAD_COUNT", 3).commit();
		FilterMarketActivity market = market(3);
		int downloads = FilterManager.getInstance().getDownloadList().size();
		download((ListView) market.findViewById(R.id.FeaturedListView), 0);
		assertEquals(PlayBillingPopupActivity.class.getName(), shadowOf(market).getNextStartedActivity().getComponent().getClassName());
		assertEquals(downloads, FilterManager.getInstance().getDownloadList().size());
	}
}
