/*
 * Drives the schedules screen, the manual recording form and the timer details screen end to end
 * under Robolectric. Each test first seeds recording rules on the server, either through record or
 * through a direct AddSchedule call. It then opens the screen from the guide's bottom bar and
 * reads the result back from the adapters' views and from the activity's schedules_ map. Every tap
 * on the screen is followed by loaded or reload, which wait for state_ to return to ETAS_READY and
 * then idle the main looper so the expandable list is laid out before outline, header or rows walk
 * it. Expected dates and times come from start, so they follow the default zone instead of being
 * fixed.
 */
package com.bravara.dvblink_android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bravara.dvblink_common.*;

import java.time.DayOfWeek;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;

import DVBLink.DVBLink.R;
import standin.launcher.Device;

/** Jobs of the schedules screen, the manual recording form and the timer details. */
public class SchedulesJobsTest extends AppTest {
	/**
	 * Used both to build start times and to read recording start times back, so expected and shown
	 * local times agree.
	 */
	static final ZoneId ZONE = ZoneId.systemDefault();

	@Test
	public void schedulesGroupByTypeOrNameWithSeriesRecordingsConflictsAndDiskSpace() throws Exception {
		record("6", 1, 20, true); // Harbour Police, every day
		record("6", 1, 21, false); // Lawyers, at the time of a Quiz Time
		// A keyword rule on the pattern Quiz, whose recording overlaps the Lawyers one and so
		// marks it in conflict below.
		serverCall(dp -> dp.AddSchedule(new Schedule(new ByPatternSchedule("8", "Quiz", 0, 0))));
		SchedulesActivity s = openSchedules();
		Map<String, List<String>> byType = outline(s);
		// Groups keep adapter order because outline fills a LinkedHashMap; guide titles are
		// compared as a set since their order within the group is not asserted.
		assertEquals(Arrays.asList("Guide recordings", "Keyword recordings"), new ArrayList<>(byType.keySet()));
		assertEquals(new HashSet<>(Arrays.asList("Lawyers", "Harbour Police")), new HashSet<>(byType.get("Guide recordings")));
		assertEquals(Arrays.asList("Keyword search: 'Quiz'"), byType.get("Keyword recordings"));
		assertEquals(View.VISIBLE, header(s, "Lawyers").findViewById(R.id.schedule_item_conflict).getVisibility());

		ProgressBar bar = (ProgressBar) s.findViewById(R.id.size_progress);
		assertEquals(512000, bar.getMax());
		// The first figure is derived from the bar's progress divided by 1024, so a progress of
		// 2048 reads 2.0 GB; the second is expected to be 500.0.
		assertEquals(String.format("%.1f GB | %.1f GB", bar.getProgress() / 1024.0, 500.0),
				((TextView) s.findViewById(R.id.size_text)).getText().toString());

		// Adding each RecordingID to a set makes a row listed twice fail, because add returns
		// false on a repeat.
		HashSet<String> ids = new HashSet<>();
		List<View> rows = rows(s, "Harbour Police");
		for (View row : rows) {
			assertTrue(ids.add(((Recording) row.getTag()).RecordingID)); // each upcoming recording once
			assertEquals(View.INVISIBLE, row.findViewById(R.id.schedule_item_conflict).getVisibility());
		}
		// A daily series lists more than seven upcoming rows.
		assertTrue(rows.size() > 7);

		click(s.findViewById(R.id.sorting_layout));
		pick(0); // by name
		loaded(s);
		assertEquals("{H=[Harbour Police], K=[Keyword search: 'Quiz'], L=[Lawyers]}", outline(s).toString());
		// The default passed to getValue is 1, so reading 0 proves the by-name choice was stored
		// in settings.
		assertEquals(0, (int) new SettingsManager(s).getValue("schedules_sort_mode", 1));
	}

	@Test
	public void timersGroupByDateOrName() throws Exception {
		record("6", 1, 20, false); // Harbour Police
		record("6", 1, 21, false); // Lawyers
		record("6", 2, 20, false); // Harbour Police
		SchedulesActivity s = openSchedules();
		// The mode popup switches from schedules to timers, and timers are grouped by the short
		// date of their start, so both day-one recordings share a group.
		click(s.findViewById(R.id.mode_layout));
		pick(1); // timers
		loaded(s);
		assertEquals("{" + Utils.UtcToShortDateString(s, start(1, 20)) + "=[Harbour Police, Lawyers], "
				+ Utils.UtcToShortDateString(s, start(2, 20)) + "=[Harbour Police]}", outline(s).toString());
		// Read with default 0, a stored 1 proves the switch was saved.
		assertEquals(1, (int) new SettingsManager(s).getValue("schedules_show_mode", 0));

		click(s.findViewById(R.id.sorting_layout));
		pick(0); // by name
		loaded(s);
		// Sorted by name, the two Harbour Police timers stay separate entries under H.
		assertEquals("{H=[Harbour Police, Harbour Police], L=[Lawyers]}", outline(s).toString());
	}

	@Test
	public void manualRecordingOnChosenWeekdaysEndingAfterMidnight() {
		SchedulesActivity s = openSchedules();
		click(s.findViewById(R.id.add_recording_icon));
		AddRecordingActivity form = waitForScreen(AddRecordingActivity.class);
		((EditText) form.findViewById(R.id.title_edit)).setText("Night owls");
		click(form.findViewById(R.id.repeat_edit));
		// This repeat position reveals days_layout, whose children are day toggles picked by their
		// index.
		pick(3); // custom weekdays
		ViewGroup days = (ViewGroup) form.findViewById(R.id.days_layout);
		assertEquals(View.VISIBLE, days.getVisibility());
		click(days.getChildAt(1)); // Monday
		click(days.getChildAt(3)); // Wednesday
		click(form.findViewById(R.id.channel_edit));
		pick("Cinema One");
		setTime(form.findViewById(R.id.start_edit), 23, 30);
		// An end time before the start time makes the recording cross midnight: 23:30 to 0:30
		// gives 3600 seconds, not a negative duration.
		setTime(form.findViewById(R.id.end_edit), 0, 30);
		click(form.findViewById(R.id.add_ok));
		loaded(waitForScreen(SchedulesActivity.class));

		// Takes the first value of schedules_, which holds only while the map has a single entry.
		ManualSchedule m = s.schedules_.values().iterator().next().Manual;
		// Title, channel, day mask and duration are joined so one assert shows all four on
		// failure.
		assertEquals("Night owls 3 10 3600", m.Title + " " + m.ChannelID + " " + m.DayMask + " " + m.Duration); // Monday 2 | Wednesday 8
		List<View> rows = rows(s, "Night owls");
		assertTrue(rows.size() > 1);
		// Each generated row must start at 23:30 local time on one of the two chosen weekdays; its
		// start is read in ZONE to match how the form took the time.
		for (View row : rows) {
			ZonedDateTime t = Instant.ofEpochSecond(((Recording) row.getTag()).Program.StartTime).atZone(ZONE);
			assertTrue(t.toString(), t.getDayOfWeek() == DayOfWeek.MONDAY || t.getDayOfWeek() == DayOfWeek.WEDNESDAY);
			assertEquals(LocalTime.of(23, 30), t.toLocalTime());
		}
	}

	@Test
	public void manualRecordingWithoutChannelsNamesNone() {
		// Starts the form directly with an empty serialized ChannelsList, bypassing the schedules
		// screen.
		AddRecordingActivity form = (AddRecordingActivity) start(AddRecordingActivity.class,
				new Intent().putExtra("channels", Serializer.serialize(new ChannelsList())));
		click(form.findViewById(R.id.add_ok));
		assertTrue(form.isFinishing());
		// With no channel to choose, confirming still finishes the form, and the manual schedule
		// handed back in the intent has an empty ChannelID.
		assertEquals("", ((ManualSchedule) Serializer.deserialize(form.intent.getStringExtra("manual_schedule"), ManualSchedule.class)).ChannelID);
	}

	@Test
	public void manualDayMaskOfOnceDailyAndWeeklyFromTheChosenDate() {
		SchedulesActivity s = openSchedules();
		LocalDate date = LocalDate.now().plusDays(2);
		// Adds three manual rules, one for each repeat position from 0 to 2; only the weekly one
		// is given a date.
		for (int repeat = 0; repeat < 3; repeat++) {
			click(s.findViewById(R.id.add_recording_icon));
			AddRecordingActivity form = waitForScreen(AddRecordingActivity.class);
			click(form.findViewById(R.id.repeat_edit));
			pick(repeat);
			if (repeat == 2) { // weekly
				click(form.findViewById(R.id.date_edit));
				DatePickerDialog picker = (DatePickerDialog) alert();
				picker.updateDate(date.getYear(), date.getMonthValue() - 1, date.getDayOfMonth());
				click(picker.getButton(DialogInterface.BUTTON_POSITIVE));
			}
			click(form.findViewById(R.id.add_ok));
			loaded(waitForScreen(SchedulesActivity.class));
		}
		// A TreeMap orders the rules by DayMask, so the string comparison does not depend on
		// schedules_ order; a repeated mask would overwrite an entry and fail it.
		Map<Integer, Integer> keepByMask = new TreeMap<>();
		for (Schedule m : s.schedules_.values())
			keepByMask.put(m.Manual.DayMask, m.Manual.RecordingsToKeep);
		// getValue runs from Monday 1 to Sunday 7, and % 7 turns Sunday into 0; for a Wednesday, 3
		// gives 1 << 3 = 8.
		int weekday = 1 << (date.getDayOfWeek().getValue() % 7); // Sunday 1 ... Saturday 64
		// once: no day bit and one recording kept; weekly: the chosen date's bit; daily: every bit
		assertEquals("{0=1, " + weekday + "=0, 255=0}", keepByMask.toString());
	}

	@Test
	public void cancelOneUpcomingRecordingThenDeleteTheWholeSchedule() throws Exception {
		record("6", 1, 20, true); // Harbour Police, every day
		SchedulesActivity s = openSchedules();
		List<View> rows = rows(s, "Harbour Police");
		Recording first = (Recording) rows.get(0).getTag();
		// Cancels only the first upcoming recording through its schedule_item_reconce button.
		click(rows.get(0).findViewById(R.id.schedule_item_reconce));
		loaded(s);
		List<String> left = new ArrayList<>();
		for (View row : rows(s, "Harbour Police"))
			left.add(((Recording) row.getTag()).RecordingID);
		// The rest of the series stays; exactly one row, the cancelled one, is gone.
		assertEquals(rows.size() - 1, left.size());
		assertFalse(left.contains(first.RecordingID));

		// The header's schedule_item_recserie button removes the whole rule, leaving no group, so
		// the outline prints {}.
		click(header(s, "Harbour Police").findViewById(R.id.schedule_item_recserie));
		loaded(s);
		assertEquals("{}", outline(s).toString());
	}

	@Test
	public void seriesRulesNewOnlyRecordTimeAndKeepAreSentToTheServer() throws Exception {
		record("5", 1, 7, true); // Wild Coasts at 7:00; its reruns are at 18:00
		SchedulesActivity s = openSchedules();
		// Row count while the rule records only at the program's own time.
		int atItsTime = rows(s, "Wild Coasts").size();
		click(header(s, "Wild Coasts").findViewById(R.id.record_time_layout));
		pick(0); // anytime
		reload(s);
		// Anytime adds the reruns, so each day gains one row and the count doubles.
		assertEquals(2 * atItsTime, rows(s, "Wild Coasts").size());

		click(header(s, "Wild Coasts").findViewById(R.id.only_new_checker_yes));
		reload(s);
		for (View row : rows(s, "Wild Coasts"))
			assertFalse(((Recording) row.getTag()).Program.IsRepeat);

		// Keep popup position 3, read back below as the label and as RecordingsToKeep.
		click(header(s, "Wild Coasts").findViewById(R.id.keep_layout));
		pick(3);
		reload(s);
		View header = header(s, "Wild Coasts");
		// The label starts with a space, as the screen renders it.
		assertEquals(" 3 recordings", ((TextView) header.findViewById(R.id.keep_value)).getText().toString());
		assertEquals("Anytime", ((TextView) header.findViewById(R.id.record_time_value)).getText().toString());
		// The only schedule in the map is the Wild Coasts rule, whose ByEpg fields must carry all
		// three changes.
		ByEpgSchedule e = s.schedules_.values().iterator().next().ByEpg;
		assertTrue(e.NewOnly && e.RecordSeriesAnytime);
		assertEquals(3, e.RecordingsToKeep);
	}

	@Test
	public void targetsAreSentOnlyWhenTheChosenSetChanges() throws Exception {
		record("6", 1, 20, true); // Harbour Police
		SchedulesActivity s = openSchedules();
		// Ticking Home NAS sends the set, after which the schedule's Targets hold target-nas.
		chooseTargets(s, "Home NAS");
		reload(s);
		assertEquals(Arrays.asList("target-nas"), targets(s));

		// Opening and closing the list without a tap must send no request, so state_ stays
		// ETAS_READY without a reload.
		chooseTargets(s);
		assertEquals("nothing changed, nothing sent", SchedulesActivity.ETimersActivityState.ETAS_READY, s.state_);

		// Taps toggle: Home NAS, already chosen, is unticked and Tablet is ticked, leaving only
		// target-tablet.
		chooseTargets(s, "Home NAS", "Tablet");
		reload(s);
		assertEquals(Arrays.asList("target-tablet"), targets(s));
	}

	@Test
	public void timerDetailsShowTheProgramAndShareIt_cancelFromThereRemovesTheRecording() throws Exception {
		record("6", 1, 20, false); // Harbour Police
		// The overlap of the two recordings is what makes conflict_image visible on the details
		// screen.
		record("3", 1, 20, false); // a film at the same time
		SchedulesActivity s = openSchedules();
		click(header(s, "Harbour Police"));
		TimerInfoActivity info = waitForScreen(TimerInfoActivity.class);
		View share = info.findViewById(R.id.share_bottom_button);
		TextView description = (TextView) info.findViewById(R.id.description_text);
		// Details load asynchronously, so the test waits until the share button shows and the
		// description has text.
		device.waitFor("details", 20000, () -> share.getVisibility() == View.VISIBLE && description.length() > 0);
		assertTrue(device.texts().contains("Harbour Police"));
		assertEquals(View.VISIBLE, info.findViewById(R.id.conflict_image).getVisibility());
		assertEquals("Detectives keep the port city safe.", description.getText().toString());
		String credits = ((TextView) info.findViewById(R.id.authors_text)).getText().toString();
		assertTrue(credits, credits.contains("Actors: John Hale, Nora Quinn") && credits.contains("Directors: Eva Lind"));

		click(share.findViewById(R.id.bottom_button_icon));
		pick(1); // "Invitation"
		// Sharing opens a chooser recorded as the last entry of device.external; its EXTRA_INTENT
		// holds the actual send intent.
		Intent chooser = device.external.get(device.external.size() - 1);
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("Invitation", send.getStringExtra(Intent.EXTRA_SUBJECT));
		// Times and dates are formatted with the same Utils calls, so the expected text follows
		// the device's locale.
		assertEquals("Join me for Harbour Police (The Night Shift) on Drama Channel at " + Utils.UtcToShortTimeString(info, start(1, 20))
				+ ", " + Utils.UtcToShortDateString(info, start(1, 20)) + "!", send.getStringExtra(Intent.EXTRA_TEXT));

		// The record button on the details screen cancels this timer and returns to schedules;
		// with Harbour Police gone, the remaining film is no longer in conflict.
		click(info.findViewById(R.id.record_bottom_button).findViewById(R.id.bottom_button_icon));
		loaded(waitForScreen(SchedulesActivity.class));
		List<String> left = outline(s).get("Guide recordings");
		assertEquals(1, left.size());
		assertFalse(left.contains("Harbour Police"));
		assertEquals(View.INVISIBLE, header(s, left.get(0)).findViewById(R.id.schedule_item_conflict).getVisibility());
	}

	// ---- helpers

	private static long start(int day, int hour) {
		// Epoch seconds for hour:00 local time, day days after today; for example, start(1, 20) is
		// tomorrow at 20:00 in ZONE.
		return LocalDate.now().plusDays(day).atTime(hour, 0).atZone(ZONE).toEpochSecond();
	}

	/** Schedules the program on at hour o'clock in day days on the channel, once or as a series. */
	private void record(String channel, int day, int hour, boolean series) throws Exception {
		ChannelIDList ids = new ChannelIDList();
		ids.add(channel);
		long t = start(day, hour);
		// Searches the one channel's EPG in the one-second window from t to t + 1.
		ChannelIdWithProgramsList epg = (ChannelIdWithProgramsList) serverCall(dp -> dp.SearchEpg(new EpgSearcher(ids, false, t, t + 1)));
		// The first program found in that window becomes the ByEpg rule, with the series flag set
		// as passed.
		String program = epg.get(0).Programs.get(0).ID;
		serverCall(dp -> dp.AddSchedule(new Schedule(new ByEpgSchedule(channel, program, series))));
	}

	private SchedulesActivity openSchedules() {
		click(openGuide().findViewById(R.id.schedule_bottom_button));
		return loaded(waitForScreen(SchedulesActivity.class));
	}

	/** Waits until the screen's requests are done and its list is laid out. */
	private SchedulesActivity loaded(SchedulesActivity s) {
		// Waiting on state_ alone is not enough, because the adapters' views exist only after the
		// looper runs layout, which laidOut does.
		device.waitFor("the schedules", 20000, () -> s.state_ == SchedulesActivity.ETimersActivityState.ETAS_READY);
		laidOut();
		return s;
	}

	/** 300 ms of the main looper's frames, however busy the machine is. */
	private void laidOut() {
		// Idles the main looper for 300 ms of looper time, so the frame count does not depend on
		// wall-clock speed.
		ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
		device.run(0);
	}

	/** The Schedules button of the bottom bar, which reloads the screen. */
	private void reload(SchedulesActivity s) {
		// The first loaded lets pending work settle before the tap; the second waits for the
		// reload the tap starts.
		loaded(s);
		click(s.findViewById(R.id.schedule_bottom_button));
		loaded(s);
	}

	/** Picks an item of the pop-up list now showing, by its position or its label. */
	private void pick(Object item) {
		ListView list = (ListView) alert().findViewById(R.id.pop_up_list_view);
		// item is compared both with the position, boxed as an Integer, and with the adapter item,
		// so pick(3) and pick("Cinema One") both work; every match is clicked, and no match clicks
		// nothing.
		for (int i = 0; i < list.getCount(); i++)
			if (item.equals(i) || item.equals(list.getAdapter().getItem(i)))
				list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
		device.run(0);
	}

	private void setTime(View field, int hour, int minute) {
		click(field);
		TimePickerDialog picker = (TimePickerDialog) alert();
		picker.updateTime(hour, minute);
		click(picker.getButton(DialogInterface.BUTTON_POSITIVE));
	}

	/** What the list holds, group by group, as its adapters draw it: the titles of its schedules or timers. */
	private Map<String, List<String>> outline(SchedulesActivity s) {
		// Each child of a group is itself an ExpandableListView whose group 0 is the schedule's
		// own row, and the title is read from that row. A null adapter yields an empty map.
		ExpandableListView list = s.groups_exp_list;
		ExpandableListAdapter groups = list.getExpandableListAdapter();
		Map<String, List<String>> out = new LinkedHashMap<>();
		for (int g = 0; groups != null && g < groups.getGroupCount(); g++) {
			List<String> titles = new ArrayList<>();
			for (int c = 0; c < groups.getChildrenCount(g); c++) {
				ExpandableListView items = (ExpandableListView) groups.getChildView(g, c, false, null, list);
				View item = items.getExpandableListAdapter().getGroupView(0, false, null, items);
				titles.add(((TextView) item.findViewById(R.id.schedule_item_title)).getText().toString());
			}
			// The key is the group header's text, read after its children.
			View header = groups.getGroupView(g, true, null, list);
			out.put(((TextView) header.findViewById(R.id.schedule_group_title)).getText().toString(), titles);
		}
		return out;
	}

	/** The row (once) or header (series) of the schedule titled title. */
	private View header(SchedulesActivity s, String title) {
		// Walks every TextView in the list; the grandparent of the title view is the row or
		// header. When the title is absent, it fails with the current outline.
		for (TextView tv : views(s.groups_exp_list, TextView.class))
			if (tv.getId() == R.id.schedule_item_title && title.contentEquals(tv.getText()))
				return (View) tv.getParent().getParent();
		throw new AssertionError("no " + title + " in " + outline(s));
	}

	/** The recording rows of a series, shown by a tap on its header's expand indicator. */
	private List<View> rows(SchedulesActivity s, String title) {
		// Tapping the indicator expands the series, and the header is looked up again after layout
		// instead of being reused.
		click(header(s, title).findViewById(R.id.group_indicator));
		laidOut();
		List<View> rows = new ArrayList<>();
		// Rows are the views under the header's parent that are tagged with a Recording.
		for (View v : views((View) header(s, title).getParent(), View.class))
			if (v.getTag() instanceof Recording)
				rows.add(v);
		return rows;
	}

	/** Opens the Harbour Police targets, taps the named ones and leaves the list with Back. */
	private void chooseTargets(SchedulesActivity s, String... names) {
		click(header(s, "Harbour Police").findViewById(R.id.schedule_item_targets));
		ListView list = (ListView) alert().findViewById(R.id.pop_up_list_view);
		// Waits until every list item has a child view, because the labels are found among
		// laid-out children.
		device.waitFor("the targets", 10000, () -> list.getCount() > 0 && list.getChildCount() == list.getCount());
		// Each tap toggles that target's tick, and Back then closes the dialog.
		for (String name : names)
			for (TextView label : views(list, TextView.class))
				if (label.getId() == R.id.checker_row_text && name.contentEquals(label.getText()))
					click(label);
		Device.dialog().onBackPressed();
		device.run(0);
	}

	private static List<String> targets(SchedulesActivity s) {
		Schedule sch = s.schedules_.values().iterator().next();
		// Null Targets read as an empty list.
		return sch.Targets == null ? new ArrayList<>() : sch.Targets.list();
	}

	private static <T extends View> List<T> views(View root, Class<T> cls) {
		List<T> out = new ArrayList<>();
		// Depth-first, with the root itself included when it matches.
		if (cls.isInstance(root))
			out.add(cls.cast(root));
		if (root instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++)
				out.addAll(views(((ViewGroup) root).getChildAt(i), cls));
		return out;
	}
}
