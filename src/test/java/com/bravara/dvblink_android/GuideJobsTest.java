/*
 * Drives the guide screen through a user's jobs on the per-test server and device that AppTest
 * sets up. Each test opens the guide with guide(), which waits both for the load chain and for the
 * channel logos. It then taps, scrolls or picks popup rows, and checks the grid, the channel
 * column, loaded_areas, the requested range and the saved settings. The static helpers reach into
 * the view tree by container id and child index. They rely on channel_container and epg_container
 * holding one child per channel in the same order. Times are epoch seconds counted from
 * TimeLineBuilder.startTime(), with HOUR as the step.
 */
package com.bravara.dvblink_android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.util.Pair;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.bravara.dvblink_common.Settings;
import com.bravara.dvblink_common.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import org.junit.Test;

import DVBLink.DVBLink.R;
import standin.launcher.Device;
import standin.tvserver.TvServer;

/** Jobs of the guide: browse, scroll, dates, sorting, favourites, search item, bottom bar. */
public class GuideJobsTest extends AppTest {
	/**
	 * One hour in seconds, the unit for startTime(), loaded_areas bounds and the requested range.
	 */
	static final long HOUR = 3600;

	/** Picks a row of the popup list now showing (sorting, favourites, profiles, periods). */
	static void pick(Device device, int position) {
		// Any dialog is not enough: the wait ends only when a dialog holds pop_up_list_view.
		device.waitFor("a popup list", 20000, () -> Device.dialog() != null && Device.dialog().findViewById(R.id.pop_up_list_view) != null);
		ListView list = (ListView) Device.dialog().findViewById(R.id.pop_up_list_view);
		// performItemClick needs a row view, so one is built from the adapter for the position,
		// and the position also serves as the row id.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
		device.run(0);
	}

	/** A finger put down at x on a view and lifted at upX; each event is recycled once handled, as the framework does. */
	static void touch(Device device, View v, int x, int upX) {
		long t = SystemClock.uptimeMillis();
		// Both events share the down time t, and the up comes 100 ms later at y 10. A tap has upX
		// equal to x, and a drag has upX - x as its distance.
		MotionEvent e = MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 10, 0);
		v.dispatchTouchEvent(e);
		e.recycle();
		e = MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, upX, 10, 0);
		v.dispatchTouchEvent(e);
		e.recycle();
		device.run(0);
	}

	/** The programs' bar of a grid row, or null while the row shows no programs. */
	static GuideBar bar(GuideActivity g, int row) {
		// Each child of epg_container is a row whose first child is a GuideBar once programs are
		// in. Before that it may be another view, hence the instanceof check.
		View v = ((ViewGroup) ((ViewGroup) g.findViewById(R.id.epg_container)).getChildAt(row)).getChildAt(0);
		return v instanceof GuideBar ? (GuideBar) v : null;
	}

	static GuideBar.GuideBarItem item(GuideBar bar, String title) {
		// Null for a missing bar as well as a missing title, so waitFor conditions can poll it
		// before the row is filled.
		return bar == null ? null : bar.items_.stream().filter(i -> title.equals(i.name_)).findFirst().orElse(null);
	}

	static View channel(GuideActivity g, int row) {
		return ((ViewGroup) g.findViewById(R.id.channel_container)).getChildAt(row);
	}

	/**
	 * Waits until the load chain has run to its end and the logos are shown: their loader sets the
	 * guide ready when it ends, whatever request is pending then.
	 */
	static void waitLoaded(Device device, GuideActivity g) {
		// With logos on, the first channel's name text turns GONE once its logo is in. With
		// show_logo off there is nothing more to wait for.
		device.waitFor("the guide loaded", 20000, () -> g.profiles != null && g.state_ == EGuideActivityState.EGAS_READY
				&& (!g.show_logo || channel(g, 0).findViewById(R.id.name).getVisibility() == View.GONE));
	}

	static GuideActivity guide(AppTest test) {
		// openGuide waits only for the ready state and the profiles; waitLoaded adds the wait for
		// the logos.
		GuideActivity g = test.openGuide();
		waitLoaded(test.device, g);
		return g;
	}

	static List<String> channelNames(GuideActivity g, boolean visibleOnly) {
		List<String> names = new ArrayList<>();
		// With visibleOnly, the rows hidden by a favourite group are skipped. Otherwise every row
		// is listed in display order.
		for (int i = 0; i < ((ViewGroup) g.findViewById(R.id.channel_container)).getChildCount(); i++)
			if (!visibleOnly || channel(g, i).getVisibility() == View.VISIBLE)
				names.add(((ChannelItem) channel(g, i)).channel_.Name);
		return names;
	}

	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	@Test
	public void guideShowsChannelsRulerAndProgramsWithTheirMarksAndLoadsTheNextDayInTheBackground() {
		GuideActivity g = guide(this);
		// startTime() is the left edge of the first loaded area, which covers 12 hours from it.
		long start = TimeLineBuilder.startTime();
		// 6:00 to 21:00 is more than the first 12 hours: the EpgLoader loads the day after them
		device.waitFor("the next day", 20000, () -> item(bar(g, 0), "Morning Briefing") != null
				&& item(bar(g, 3), "Football Live") != null && item(bar(g, 5), "Harbour Police") != null);
		// The background load has already filled later programs into the bars, yet loaded_areas
		// holds just the first 12-hour area.
		assertEquals(Arrays.asList(Pair.create(start, start + 12 * HOUR)), g.loaded_areas);
		assertEquals("1", text(channel(g, 0), R.id.number));
		assertEquals(View.VISIBLE, channel(g, 0).findViewById(R.id.logo).getVisibility());
		// A channel number with a minor part shows with its dot, as "7.1".
		assertEquals("7.1", text(channel(g, 6), R.id.number));

		// Child 1 of the time line must start on a whole or half hour and show that time in the
		// app's short format.
		TimeLineBuilder.TimeLineItem cell = (TimeLineBuilder.TimeLineItem) ((ViewGroup) g.findViewById(R.id.time_line)).getChildAt(1);
		Calendar c = Calendar.getInstance();
		c.setTime(cell.getTime());
		assertEquals(0, c.get(Calendar.MINUTE) % 30);
		assertEquals(Utils.UtcToShortTimeString(g, c.getTimeInMillis() / 1000), cell.getText().toString());

		GuideBar.GuideBarItem football = item(bar(g, 3), "Football Live");
		// time_ holds the start and end as the bar shows them.
		assertEquals("2:00 PM - 6:00 PM", football.time_);
		assertTrue(football.is_hd && football.is_premiere && football.color_valid_);
		// A program with a genre takes that genre's colour. Harbour Police below has no valid
		// colour.
		assertEquals(g.getResources().getColor(R.color.genre_sports), football.color_);
		GuideBar.GuideBarItem police = item(bar(g, 5), "Harbour Police");
		// Only the season number is fixed; the episode just has to be set.
		assertTrue(police.season_num == 2 && police.episode_num > 0 && police.is_premiere && !police.color_valid_);
		assertTrue(bar(g, 5).items_.stream().anyMatch(i -> "Lawyers".equals(i.name_) && i.is_repeate));
	}

	@Test
	public void aTapOpensAProgramWhoseRecordingThenFlagsTheGridButADragDoesNot() {
		GuideActivity g = guide(this);
		long now = Utils.CurrentUtc();
		// The first program of row 0 that starts after now, so the tap below opens a program the
		// test can record.
		GuideBar.GuideBarItem next = bar(g, 0).items_.stream().filter(i -> i.start_time_ > now).findFirst().get();
		int x = (next.start_x_ + next.end_x_) / 2;
		// Down and up 40 px apart make a drag, so the guide must stay on top.
		touch(device, bar(g, 0), x, x - 40);
		// 200 ms lets any delayed handling of the gesture run before the test checks that nothing
		// opened.
		device.run(200);
		assertSame(g, device.top());

		// Down and up at the same x make a tap, which opens ProgramActivity for the program under
		// x.
		touch(device, bar(g, 0), x, x);
		ProgramActivity p = waitForScreen(ProgramActivity.class);
		device.waitFor("the details", 20000, () -> p.program_ != null && p.state_ == ProgramActivity.EProgramActivityState.EPAS_READY);
		assertEquals(next.id_, p.program_.ID);
		// The left icon of the record button starts the recording. The test then waits until the
		// loaded program reports IsRecord.
		click(p.findViewById(R.id.record_bottom_button).findViewById(R.id.bottom_button_icon_left));
		device.waitFor("the recording", 20000, () -> p.program_ != null && p.program_.IsRecord);
		device.back();
		// Back on the guide, the same program in row 0 has to show the record flag once the guide
		// is ready again.
		device.waitFor("the flag", 20000, () -> g.state_ == EGuideActivityState.EGAS_READY && item(bar(g, 0), next.name_).is_record);
	}

	@Test
	public void guideButtonReloadsThePageWithTheChannelColumnSettings() {
		GuideActivity g = guide(this);
		// Kept so the test can show that the reload builds new channel views instead of reusing
		// this one.
		View before = channel(g, 0);
		SettingsManager settings = new SettingsManager(g);
		settings.setValue("show_channel_number", false);
		settings.setValue("show_channel_logo", false);
		click(g.findViewById(R.id.guide_bottom_button));
		waitLoaded(device, g);
		device.run(500);
		assertTrue(channel(g, 0) != before);
		assertEquals("Metro News", text(channel(g, 0), R.id.name));
		assertEquals(View.VISIBLE, channel(g, 0).findViewById(R.id.name).getVisibility());
		// With numbers off the number text is empty. With logos off the name stays visible and the
		// logo is GONE.
		assertEquals("", text(channel(g, 0), R.id.number));
		assertEquals(View.GONE, channel(g, 0).findViewById(R.id.logo).getVisibility());
	}

	/** Scrolls the grid as a drag does and waits until the scroll watch has acted on it. */
	private void scrollTo(GuideActivity g, long time) {
		// The scroller works in pixels, so the time is converted with GridTimePxPosition.
		g.findViewById(R.id.guide_scroller).scrollTo(TimeLineBuilder.GridTimePxPosition(g, time), 0);
		// active false means the scroll watch has finished, and ready means any load it started
		// has ended.
		device.waitFor("the scroll handled", 20000, () -> !g.scroller_data_.active && g.state_ == EGuideActivityState.EGAS_READY);
	}

	@Test
	public void scrollingLoadsOnlyTheAreasNotLoadedYet() {
		GuideActivity g = guide(this);
		long start = TimeLineBuilder.startTime();
		// Hour 96 lies outside the first area, so a second area is added and its programs reach
		// the bars.
		scrollTo(g, start + 96 * HOUR);
		assertEquals(2, g.loaded_areas.size());
		assertNotNull(bar(g, 0).GetProgramForX(TimeLineBuilder.GridTimePxPosition(g, start + 97 * HOUR)));

		scrollTo(g, start + 11 * HOUR);
		// At hour 11, near the end of the first area, the request starts where that area ended,
		// start + 12 h. The first area then grows to the request's end instead of a third area
		// being added.
		assertEquals(start + 12 * HOUR, g.requested_start_time);
		long end = g.requested_end_time;
		assertEquals(Pair.create(start, end), g.loaded_areas.get(0));

		// Hour 1 is already loaded, so no new request is made: the last request's bounds stay the
		// same and there are still two areas.
		scrollTo(g, start + HOUR);
		assertEquals(start + 12 * HOUR, g.requested_start_time);
		assertEquals(end, g.requested_end_time);
		assertEquals(2, g.loaded_areas.size());
	}

	@Test
	public void datePickerLoadsAndShowsTheChosenDay() {
		GuideActivity g = guide(this);
		click(g.findViewById(R.id.date_layout));
		DatePickerDialog picker = (DatePickerDialog) alert();
		Pair<Long, Long> bounds = TimeLineBuilder.getBounds();
		// The picker allows from the day of the first bound to 14 days after it, in milliseconds.
		assertEquals(bounds.first * 1000, picker.getDatePicker().getMinDate());
		assertEquals((bounds.first + 14 * 24 * HOUR) * 1000, picker.getDatePicker().getMaxDate());

		Calendar day = Calendar.getInstance();
		day.add(Calendar.DAY_OF_MONTH, 3);
		// at is 0:20 local time three days ahead, in epoch seconds. The chosen day must load from
		// at - 1 h to at + 23 h, that is from 23:20 of the day before to 23:20 of that day.
		day.set(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH), 0, 20, 0);
		long at = day.getTimeInMillis() / 1000;
		picker.getDatePicker().updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
		click(picker.getButton(DialogInterface.BUTTON_POSITIVE));
		// This is checked before the wait for ready, so the area is listed as soon as its load is
		// requested.
		assertTrue(g.loaded_areas.contains(Pair.create(at - HOUR, at + 23 * HOUR)));
		device.waitFor("the day", 20000, () -> g.state_ == EGuideActivityState.EGAS_READY);
		assertEquals(Utils.UtcToMediumDateString(g, at), ((TextView) g.findViewById(R.id.date_label)).getText().toString());
		// The time line scrolls so that its left edge is at: the pixel width from bounds.first to
		// at.
		assertEquals(TimeLineBuilder.GridTimeToPxWidth(g, bounds.first, at), g.findViewById(R.id.time_scroller).getScrollX());
		assertNotNull(bar(g, 0).GetProgramForX(TimeLineBuilder.GridTimePxPosition(g, at + 12 * HOUR)));
	}

	@Test
	public void sortingByNameReordersTheChannelsAndSavesTheMode() {
		GuideActivity g = guide(this);
		assertEquals(Arrays.asList("Metro News", "Kids Planet", "Cinema One", "Sport Arena", "Culture Plus", "Drama Channel",
				"Music Live", "Family HD"), channelNames(g, false));
		click(g.findViewById(R.id.sorting_layout));
		// Row 0 of the sorting popup is the name order, which gives the alphabetical list below.
		pick(device, 0);
		waitLoaded(device, g);
		assertEquals(Arrays.asList("Cinema One", "Culture Plus", "Drama Channel", "Family HD", "Kids Planet", "Metro News",
				"Music Live", "Sport Arena"), channelNames(g, false));
		assertEquals(Settings.EChannelSortMode.CH_SORT_MODE_NAME, new SettingsManager(g).getChannelSortMode());

		// choosing the mode already set reloads nothing
		View first = channel(g, 0);
		click(g.findViewById(R.id.sorting_layout));
		pick(device, 0);
		assertEquals(EGuideActivityState.EGAS_READY, g.state_);
		assertSame(first, channel(g, 0));
	}

	@Test
	public void favouriteGroupShowsOnlyItsChannelsIsKeptOnReloadAndNoneShowsAll() {
		GuideActivity g = guide(this);
		click(g.findViewById(R.id.favorites_layout));
		// Row 1 of the favourites popup is the group saved below as fav-movies, which holds two
		// channels.
		pick(device, 1);
		assertEquals(Arrays.asList("Cinema One", "Family HD"), channelNames(g, true));
		// Rows of channels outside the group are hidden with GONE, not removed.
		assertEquals(View.GONE, ((ViewGroup) g.findViewById(R.id.epg_container)).getChildAt(0).getVisibility());
		assertEquals("fav-movies", new SettingsManager(g).getValue("selected_favorite_id", ""));

		// The group survives a reload from the guide button.
		click(g.findViewById(R.id.guide_bottom_button));
		waitLoaded(device, g);
		assertEquals(Arrays.asList("Cinema One", "Family HD"), channelNames(g, true));

		click(g.findViewById(R.id.favorites_layout));
		// Row 0 is the no-group choice: all 8 channels show again, and the saved id becomes the
		// localized IDS_NONE text.
		pick(device, 0);
		assertEquals(8, channelNames(g, true).size());
		assertEquals(View.VISIBLE, ((ViewGroup) g.findViewById(R.id.epg_container)).getChildAt(0).getVisibility());
		assertEquals(g.language_manager_.GetString(LocaleStrings.IDS_NONE), new SettingsManager(g).getValue("selected_favorite_id", ""));
	}

	/** The action bar's view of the search item, the guide's only menu item. */
	private static View searchItem(View v) {
		// Walks the decor view depth first and takes the first view whose class is the framework's
		// ActionMenuItemView.
		if (v.getClass().getSimpleName().equals("ActionMenuItemView"))
			return v;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
			if (searchItem(((ViewGroup) v).getChildAt(i)) != null)
				return searchItem(((ViewGroup) v).getChildAt(i));
		return null;
	}

	@Test
	public void searchItemIsEnabledOnceEpgIsShownAndOpensTheSearch() throws Exception {
		// With no server, the guide's start fails but still ends ready. The search item then
		// exists but stays disabled because no EPG was shown.
		TvServer.stop();
		GuideActivity g = (GuideActivity) start(GuideActivity.class, new Intent());
		device.waitFor("the failed start", 20000, () -> g.state_ == EGuideActivityState.EGAS_READY && searchItem(g.getWindow().getDecorView()) != null);
		assertFalse(searchItem(g.getWindow().getDecorView()).isEnabled());

		// The server restarts on the same port AppTest saved, so the app reaches it without saving
		// it again.
		TvServer.start(port);
		click(g.findViewById(R.id.guide_bottom_button));
		waitLoaded(device, g);
		// One more pass lets the app act on the finished load before the item's enabled state is
		// read.
		device.run(0);
		assertTrue(searchItem(g.getWindow().getDecorView()).isEnabled());
		click(searchItem(g.getWindow().getDecorView()));
		waitForScreen(SearchActivity.class);
	}

	@Test
	public void bottomBarMovesBetweenGuideRecordedTvSchedulesAndSettings() {
		GuideActivity g = guide(this);
		// Each bottom bar button opens its screen and finishes the current one, as the isFinishing
		// checks show.
		click(g.findViewById(R.id.recorded_bottom_button));
		Activity recorded = waitForScreen(RecordedTVActivity.class);
		assertTrue(g.isFinishing());
		click(recorded.findViewById(R.id.schedule_bottom_button));
		Activity schedules = waitForScreen(SchedulesActivity.class);
		assertTrue(recorded.isFinishing());
		click(schedules.findViewById(R.id.guide_bottom_button));
		GuideActivity guide = waitForScreen(GuideActivity.class);
		waitLoaded(device, guide);
		View first = channel(guide, 0);
		click(guide.findViewById(R.id.settings_bottom_button));
		waitForScreen(SettingsActivity.class);
		// Back from settings lands on the same guide instance, which then builds new channel
		// views.
		device.back();
		assertSame(guide, device.top());
		// back from the settings the guide loads its page again
		device.waitFor("the guide reloaded", 20000, () -> channel(guide, 0) != first);
		waitLoaded(device, guide);
	}
}
