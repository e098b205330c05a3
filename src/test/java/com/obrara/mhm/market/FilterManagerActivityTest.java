/*
 * Drives the filter manager screens, the tabbed list activity and its detail view, and checks them
 * against the lists FilterManager holds. Helpers lay the window out at 480 by 800 so ListView rows
 * exist, find a row by adapter position, send raw touches for dragging, and collect titles to
 * compare order. The long test bookmarks, unbookmarks, reorders and deletes, then pauses and
 * rebuilds the lists to show the changes were stored. The other tests open the detail view through
 * the extras SELECTED_FILTERED_IDX and SELECTED_FILTER and check which filter it shows after an
 * arrow, delete or bookmark click.
 */
package com.obrara.mhm.market;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.obrara.mhm.MainEntryActivity;
import com.obrara.mhm.R;
import com.obrara.mhm.activities.FilterManagerActivity;
import com.obrara.mhm.activities.FilterManagerDetailViewActivity;
import com.obrara.mhm.filter.FilterData;
import com.obrara.mhm.filter.FilterManager;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FilterManagerActivityTest extends MarketTestBase {

	private static View row(ListView list, int position) {
		// getChildAt counts from the first visible row, so the adapter position is offset by
		// getFirstVisiblePosition; a row off screen gives null.
		return list.getChildAt(position - list.getFirstVisiblePosition());
	}

	private static void layout(FilterManagerActivity activity) {
		View root = activity.getWindow().getDecorView();
		// The test repeats this exact measure and layout after each change, so the list's child
		// views match its current data before rows are read.
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
	}

	private static void touch(View view, int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		// Down time and event time are both now, and meta state is 0.
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
	}

	private static ArrayList<String> titles(ArrayList<FilterData> list) {
		ArrayList<String> titles = new ArrayList<String>();
		for (FilterData data : list) {
			titles.add(data.mTitle);
		}
		return titles;
	}

	@Test
	public void bookmarkReorderUnbookmarkAndDeleteSurviveARestart() throws Exception {
		// The main screen's filter button opens the manager.
		MainEntryActivity main = Robolectric.buildActivity(MainEntryActivity.class).setup().get();
		// The click starts the manager's intent, which is then used to build the activity below.
		main.findViewById(R.id.FilterBtn).performClick();
		FilterManager manager = FilterManager.getInstance();
		FilterData downloaded = new FilterData();
		downloaded.mServerId = 1000;
		downloaded.mTitle = "Market filter";
		// A downloaded filter with server id 1000 is added before the screen opens, so the
		// download tab has a row.
		manager.addFilterData(downloaded, "download");

		ActivityController<FilterManagerActivity> controller = Robolectric.buildActivity(FilterManagerActivity.class,
				shadowOf(main).getNextStartedActivity()).setup();
		FilterManagerActivity activity = controller.get();
		View edit = activity.findViewById(R.id.RigthButton);

		// Two bookmarks are removed in the bookmark tab, then bookmarked again from the preset tab;
		// each new bookmark goes to the front.
		ListView bookmarks = activity.findViewById(R.id.BookmarkListView);
		// expected begins as the bookmark titles in order; first and second are its front two.
		ArrayList<String> expected = titles(manager.getBookMarkList());
		String first = expected.get(0), second = expected.get(1);
		layout(activity);
		// Clicking row 1 opens the detail view, which must name the second bookmark.
		row(bookmarks, 1).findViewById(R.id.MainBg).performClick();
		FilterManagerDetailViewActivity detail = Robolectric.buildActivity(FilterManagerDetailViewActivity.class,
				shadowOf(activity).getNextStartedActivity()).setup().get();
		assertEquals(second, ((TextView) detail.findViewById(R.id.FilterNameText_Bottom)).getText().toString());
		// Row 0's bookmark button is clicked twice; each removal moves the next title into row 0,
		// so first and second both go.
		for (int i = 0; i < 2; i++) {
			layout(activity);
			row(bookmarks, 0).findViewById(R.id.BookmarkButton).performClick();
		}
		expected.subList(0, 2).clear();
		assertEquals(expected, titles(manager.getBookMarkList()));
		activity.getTabHost().setCurrentTabByTag("preset");
		layout(activity);
		ListView presets = activity.findViewById(R.id.PresetListView);
		for (String title : new String[] { second, first }) {
			// A preset row's position is its title's index in the preset list. Second is
			// bookmarked before first, so the list ends as first, second and then the rest.
			row(presets, titles(manager.getPresetList()).indexOf(title)).findViewById(R.id.BookmarkButton).performClick();
			layout(activity);
		}
		expected.addAll(0, Arrays.asList(first, second));
		assertEquals(expected, titles(manager.getBookMarkList()));

		// In edit mode the first bookmark is dragged by its handle below the second.
		activity.getTabHost().setCurrentTabByTag("bookmark");
		edit.performClick();
		layout(activity);
		View handle = row(bookmarks, 0).findViewById(R.id.DragIcon);
		float x = handle.getLeft() + handle.getWidth() / 2f;
		// The y coordinate adds the row's top to the handle's top, since the touch goes to the
		// list and the handle sits inside the row. The drop point is the middle of row 1.
		float y = row(bookmarks, 0).getTop() + handle.getTop() + handle.getHeight() / 2f;
		float to = row(bookmarks, 1).getTop() + row(bookmarks, 1).getHeight() / 2f;
		touch(bookmarks, MotionEvent.ACTION_DOWN, x, y);
		touch(bookmarks, MotionEvent.ACTION_MOVE, x, to);
		touch(bookmarks, MotionEvent.ACTION_UP, x, to);
		// Dragging row 0 below row 1 swaps the front two titles.
		expected.add(1, expected.remove(0));
		assertEquals(expected, titles(manager.getBookMarkList()));
		// A second click on the same button leaves edit mode.
		edit.performClick();

		// The downloaded filter is deleted in the download tab's edit mode.
		activity.getTabHost().setCurrentTabByTag("download");
		edit.performClick();
		layout(activity);
		row((ListView) activity.findViewById(R.id.DownloadListView), 0).findViewById(R.id.DeleteButton).performClick();
		// The delete click must drop server id 1000 from the downloads.
		assertFalse(manager.isDownloadFilter(1000));

		// Leaving the screen saves the lists; a restart reads them back.
		controller.pause();
		manager.createFilterInfoData();
		assertEquals(expected, titles(manager.getBookMarkList()));
		assertEquals(0, manager.getDownloadList().size());
	}

	@Test
	public void anArrowMovesTheDetailToTheNextFilter() {
		// The detail opens on preset 0; the right arrow should then show preset 1 once the looper
		// has run the posted work.
		Intent open = new Intent().putExtra("SELECTED_FILTERED_IDX", 0).putExtra("SELECTED_FILTER", "preset");
		FilterManagerDetailViewActivity detail = Robolectric.buildActivity(FilterManagerDetailViewActivity.class, open).setup().get();
		detail.findViewById(R.id.ArrowRight).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(FilterManager.getInstance().getPresetList().get(1).mTitle,
				((TextView) detail.findViewById(R.id.FilterNameText_Bottom)).getText().toString());
	}

	private static FilterManagerDetailViewActivity detail(String type, int index) {
		Intent open = new Intent().putExtra("SELECTED_FILTERED_IDX", index).putExtra("SELECTED_FILTER", type);
		return Robolectric.buildActivity(FilterManagerDetailViewActivity.class, open).setup().get();
	}

	private static String shownName(FilterManagerDetailViewActivity detail) {
		return ((TextView) detail.findViewById(R.id.FilterNameText_Bottom)).getText().toString();
	}

	private static FilterData filter(String title, int serverId, String type) {
		FilterData data = new FilterData();
		data.mTitle = title;
		data.mServerId = serverId;
		// Each helper filter is added to the manager under the given list type before a detail
		// view opens on it.
		FilterManager.getInstance().addFilterData(data, type);
		return data;
	}

	@Test
	public void deletingTheShownFilterShowsARemainingOneAndAnEmptiedListStartsAgain() {
		// The first of two downloads, then the last of the own filters; each time a remaining one is shown.
		filter("Download A", 1000, "download");
		filter("Download B", 1001, "download");
		FilterManagerDetailViewActivity downloads = detail("download", 0);
		// Deleting the first of the two downloads must show the remaining one, Download B.
		downloads.findViewById(R.id.DeleteButton).performClick();
		assertEquals("Download B", shownName(downloads));
		filter("Mine A", 0, "myFilter");
		filter("Mine B", 0, "myFilter");
		ArrayList<FilterData> mine = FilterManager.getInstance().getMyFilterList();
		ActivityController<FilterManagerDetailViewActivity> controller = Robolectric.buildActivity(FilterManagerDetailViewActivity.class,
				new Intent().putExtra("SELECTED_FILTERED_IDX", mine.size() - 1).putExtra("SELECTED_FILTER", "myFilter")).setup();
		controller.get().findViewById(R.id.DeleteButton).performClick();
		assertEquals("Mine A", shownName(controller.get()));

		// With every one deleted, the screen is left and shown again.
		while (mine.size() != 0) {
			controller.get().findViewById(R.id.DeleteButton).performClick();
		}
		controller.pause().stop().start().resume();
	}

	@Test
	public void unbookmarkingInTheBookmarkListShowsTheNextBookmark() {
		// The next title is read before the click, since unbookmarking changes the list.
		String next = FilterManager.getInstance().getBookMarkList().get(1).mTitle;
		FilterManagerDetailViewActivity bookmarks = detail("bookmark", 0);
		bookmarks.findViewById(R.id.BookmarkLayout).performClick();
		assertEquals(next, shownName(bookmarks));
		// BookmarkOn stays visible because the filter now shown is itself a bookmark.
		assertEquals(View.VISIBLE, bookmarks.findViewById(R.id.BookmarkOn).getVisibility());
	}
}
