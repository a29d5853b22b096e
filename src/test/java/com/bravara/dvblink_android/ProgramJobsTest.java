/*
 * Drives the program details screen through the guide. Each test first fixes the time zone so that
 * local time is about 12:20. It then taps a program's spot on a channel row and waits for the
 * details to be ready. Helpers read back what the screen, the guide's record flags and the
 * outgoing share intents show. Recording and cancelling go through the details screen's buttons.
 * After going back to the guide, the test polls until the guide's flags match.
 */
package com.bravara.dvblink_android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.bravara.dvblink_common.Utils;

import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.util.List;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import DVBLink.DVBLink.R;

/**
 * Jobs of the program details, reached by a tap on a program in the guide. The device
 * and the stand-in server share a time zone in which it is 12:20 now, so the daily lineup of the
 * data file is known: on Metro News (channel 1) "World Today" ended at 12:00 and "Midday News"
 * runs until 13:00; on Drama Channel (channel 6) "Kitchen Wars" runs 19:00-20:00 and "Harbour
 * Police" ("The Night Shift") 20:00-21:00. The guide is taken once its channel logos are in (their
 * late arrival sets it ready again and would drop the answer to a request made before).
 */
public class ProgramJobsTest extends AppTest {
	/**
	 * Default zone saved before the shift, so restoreZone can put it back for later tests in the
	 * same JVM.
	 */
	private TimeZone zone;

	@Before
	@Override
	public void startServer() throws Exception {
		// The default zone is global to the JVM, so it must be kept before being replaced.
		zone = TimeZone.getDefault();
		// Offset that turns the current UTC second of the day into 12:20 local. For example, at
		// 20:00:00 UTC (72000 s) it is 44400 - 72000 = -27600 s, which is UTC-07:40, giving 12:20
		// local.
		int offset = 12 * 3600 + 20 * 60 - (int)(Utils.CurrentUtc() % 86400);
		// Rounded to whole minutes, with integer division truncating toward zero. At 03:00:30 UTC
		// the raw 33570 s becomes 33540 s (+09:19), giving 12:19:30 local. Local time therefore
		// lands within a minute of 12:20. The results stay inside ZoneOffset's ±18-hour range.
		offset = (offset < -64800 ? offset + 86400 : offset) / 60 * 60;
		TimeZone.setDefault(TimeZone.getTimeZone(ZoneOffset.ofTotalSeconds(offset)));
		// The zone is set before super.startServer() so everything started there sees the shifted
		// default.
		super.startServer();
	}

	@After
	public void restoreZone() {
		// Runs even when a test fails, so one test's zone never leaks into the next.
		TimeZone.setDefault(zone);
	}

	/** Local time hh:mm, days days from today, in UTC seconds. */
	private static long at(int hh, int mm, int days) {
		// LocalDate.now() and systemDefault() both use the shifted zone. So at(20, 30, 0) is 20:30
		// today there, and at(20, 30, 1) is the same time tomorrow.
		return LocalDate.now().plusDays(days).atTime(LocalTime.of(hh, mm)).atZone(ZoneId.systemDefault()).toEpochSecond();
	}

	/**
	 * Finds a channel's row in the grid by its channel id.
	 */
	private static GuideBar bar(GuideActivity guide, String channelId) {
		EpgView epg = (EpgView) guide.findViewById(R.id.epg_container);
		for (int i = 0; i < epg.getChildCount(); i++) {
			// Each grid row is a LinearLayout whose first child is checked for being a GuideBar;
			// other children are ignored.
			View bar = ((LinearLayout) epg.getChildAt(i)).getChildAt(0);
			if (bar instanceof GuideBar && channelId.equals(((GuideBar) bar).channel_id_))
				return (GuideBar) bar;
		}
		// Fails the test at once rather than returning null, so callers never need a null check.
		throw new AssertionError("no guide row for channel " + channelId);
	}

	/** The record flag the guide shows on the program at utc: once, series, none ("" if not loaded). */
	private static String flag(GuideActivity guide, String channelId, long utc) {
		// Converts the time to the grid's pixel x and asks the row which program covers that x.
		GuideBar.GuideBarItem item = bar(guide, channelId).GetProgramForX(TimeLineBuilder.GridTimePxPosition(guide, utc));
		// Series is tested before once, so a program with both flags reads as "series".
		return item == null ? "" : item.is_series_record ? "series" : item.is_record ? "once" : "none";
	}

	/** Taps the program at utc on a channel's row (DOWN and UP at one point) and waits for its details. */
	private ProgramActivity tap(GuideActivity guide, String channelId, long utc) {
		// Row and x are looked up fresh on each tap, because the guide may rebuild its rows
		// between taps.
		GuideBar bar = bar(guide, channelId);
		int x = TimeLineBuilder.GridTimePxPosition(guide, utc);
		long t = SystemClock.uptimeMillis();
		// DOWN and UP share one time and one point, so the row sees a tap rather than a drag. The
		// y of 5 stays inside the row.
		bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 5, 0));
		bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, 5, 0));
		ProgramActivity details = waitForScreen(ProgramActivity.class);
		// Both conditions are needed: ready alone can come before program_ is filled.
		device.waitFor("the details", 20000, () -> details.program_ != null && details.state_ == ProgramActivity.EProgramActivityState.EPAS_READY);
		return details;
	}

	/**
	 * Buttons hold several icons. The bottom button is found first, then the icon inside it, so
	 * the same icon id in different buttons is not confused.
	 */
	private static ImageView icon(ProgramActivity details, int button, int icon) {
		return (ImageView) details.findViewById(button).findViewById(icon);
	}

	@Test
	public void tapOnAProgramShowsItsDetailsFromTheServer() {
		// 20:30 falls inside Harbour Police (20:00-21:00) on Drama Channel.
		ProgramActivity details = tap(GuideJobsTest.guide(this), "6", at(20, 30, 0));
		// The description arrives after the details are ready, so the test waits for its text
		// before reading the screen.
		device.waitFor("the description beside the image", 20000, () -> device.texts().contains("Detectives keep the port city safe."));
		List<String> texts = device.texts();
		assertEquals("Harbour Police", texts.get(0));
		// Only the prefix is pinned; the episode number after it is not checked.
		assertTrue(texts.get(1), texts.get(1).startsWith("The Night Shift  |  Season 2, Episode "));
		// "Today" appears because the program starts on the current local day.
		assertEquals("Drama Channel  |  Today  |  8:00 PM - 9:00 PM  |  Duration: 60 min", texts.get(2));
		assertTrue(texts.contains("Drama, Crime"));
		// (?s) lets \s+ match the line breaks between the credit groups.
		assertTrue(texts.toString(), ((TextView) details.findViewById(R.id.authors_text)).getText().toString()
				.matches("(?s)\\s*Actors: John Hale, Nora Quinn\\s+Directors: Eva Lind\\s+Writers: Ann Cross\\s*"));
		for (int id : new int[] {R.id.hd_image, R.id.rerun_premiere_image, R.id.description_image})
			assertEquals(View.VISIBLE, details.findViewById(id).getVisibility());
	}

	@Test
	public void programTheServerDoesNotKnowLeavesPlayAndRecordHidden() {
		// The screen is started directly with an intent, not from the guide. The program id here
		// is one the server does not know.
		Intent i = new Intent().putExtra("channel_id", "1").putExtra("dvblink_channel_id", "dvb-101")
				.putExtra("channel_name", "Metro News").putExtra("program_id", "1-0");
		ProgramActivity details = (ProgramActivity) start(ProgramActivity.class, i);
		// Only the state is awaited, because for an unknown program program_ may never be set.
		device.waitFor("the reply", 20000, () -> details.state_ == ProgramActivity.EProgramActivityState.EPAS_READY);
		device.run(0);
		assertEquals(View.GONE, details.findViewById(R.id.play_bottom_button).getVisibility());
		assertEquals(View.GONE, details.findViewById(R.id.record_bottom_button).getVisibility());
		// The missing program must not raise an error toast.
		assertEquals(null, ShadowToast.getLatestToast());
	}

	@Test
	public void recordOnceThenCancelItTheGuideFlagFollows() {
		GuideActivity guide = GuideJobsTest.guide(this);
		long start = at(20, 30, 0);
		// The left icon of the record button records this one program.
		ImageView once = icon(tap(guide, "6", start), R.id.record_bottom_button, R.id.bottom_button_icon_left);
		click(once);
		// The icon turns selected once the server has accepted the recording.
		device.waitFor("the recording", 20000, once::isSelected);
		device.back();
		// The guide's flag changes only after returning to it, so it is polled rather than read
		// once.
		device.waitFor("the guide's flag", 20000, () -> flag(guide, "6", start).equals("once"));

		ImageView again = icon(tap(guide, "6", start), R.id.record_bottom_button, R.id.bottom_button_icon_left);
		// The reopened details read the recording state back from the server, so the icon starts
		// selected.
		assertTrue(again.isSelected());
		click(again);
		device.waitFor("the cancel", 20000, () -> !again.isSelected());
		device.back();
		device.waitFor("the guide's flag", 20000, () -> flag(guide, "6", start).equals("none"));
	}

	@Test
	public void recordTheSeriesThenCancelItTheGuideFlagsFollow() {
		GuideActivity guide = GuideJobsTest.guide(this);
		// The same slot today and tomorrow lets the test see a series rule reach more than one
		// day.
		long today = at(20, 30, 0), tomorrow = at(20, 30, 1);
		// a refresh sets the flags of the programs the guide holds; the guide preloads tomorrow's
		device.waitFor("tomorrow's programs", 20000, () -> !flag(guide, "6", tomorrow).isEmpty());
		// The right icon of the record button records the series.
		ImageView series = icon(tap(guide, "6", today), R.id.record_bottom_button, R.id.bottom_button_icon_right);
		click(series);
		device.waitFor("the series", 20000, series::isSelected);
		device.back();
		// Both days must turn to "series", showing the whole series was scheduled and not just
		// today's program.
		device.waitFor("the guide's flags", 20000, () -> flag(guide, "6", today).equals("series") && flag(guide, "6", tomorrow).equals("series"));

		// Cancelling from tomorrow's program must also clear today's flag.
		ImageView again = icon(tap(guide, "6", tomorrow), R.id.record_bottom_button, R.id.bottom_button_icon_right);
		click(again);
		device.waitFor("the cancel", 20000, () -> !again.isSelected());
		device.back();
		device.waitFor("the guide's flags", 20000, () -> flag(guide, "6", today).equals("none") && flag(guide, "6", tomorrow).equals("none"));
	}

	@Test
	public void recordingAProgramThatHasEndedShowsTheEndTimeAlert() {
		// 11:00 is inside World Today, which ended at 12:00, before the 12:20 now.
		ProgramActivity details = tap(GuideJobsTest.guide(this), "1", at(11, 0, 0));
		assertEquals("World Today", device.texts().get(0));
		click(icon(details, R.id.record_bottom_button, R.id.bottom_button_icon_left));
		// The toast is read right after the click, without waiting, so the check happens before
		// any server round trip.
		assertEquals("Error. This program has already ended.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void playIsOfferedWhileTheProgramIsOnAndTheGuidePlaysItsChannel() {
		GuideActivity guide = GuideJobsTest.guide(this);
		// Harbour Police at 20:30 has not started, so play is hidden.
		assertEquals(View.GONE, tap(guide, "6", at(20, 30, 0)).findViewById(R.id.play_bottom_button).getVisibility());
		device.back();
		// Midday News runs until 13:00, so at 12:30 it is on now and play is offered.
		ProgramActivity details = tap(guide, "1", at(12, 30, 0));
		assertEquals(View.VISIBLE, details.findViewById(R.id.play_bottom_button).getVisibility());
		click(icon(details, R.id.play_bottom_button, R.id.bottom_button_icon));
		VLCPlayLiveActivity player = waitForScreen(VLCPlayLiveActivity.class);
		// The player is opened for the program's channel.
		assertEquals("Metro News", player.getIntent().getStringExtra("channel_name"));
	}

	/** Shares a program through a template of the popup; returns the text the chooser got. */
	private String share(ProgramActivity details, int template, String name) {
		// The share button's icon opens a popup of the server's share templates.
		click(icon(details, R.id.share_bottom_button, R.id.bottom_button_icon));
		((ListView) alert().findViewById(R.id.pop_up_list_view)).performItemClick(null, template, template);
		// Lets the click's pending work run before the captured intent is read.
		device.run(0);
		// Removing the first captured intent consumes it, so a second share in the same test reads
		// its own intent.
		Intent chooser = device.external.remove(0);
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		assertEquals("Share with", chooser.getStringExtra(Intent.EXTRA_TITLE));
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("text/plain", send.getType());
		// The subject is the template's name.
		assertEquals(name, send.getStringExtra(Intent.EXTRA_SUBJECT));
		return send.getStringExtra(Intent.EXTRA_TEXT);
	}

	@Test
	public void shareSendsTheServersTemplateFilledForTheProgramThroughTheChooser() {
		GuideActivity guide = GuideJobsTest.guide(this);
		long start = at(20, 0, 0);
		// start + 1800 is 20:30, halfway through Harbour Police.
		ProgramActivity details = tap(guide, "6", start + 1800);
		// The expected time and date use the app's own formatters, so the check does not depend on
		// the device's locale format.
		assertEquals("Join me for Harbour Police (The Night Shift) on Drama Channel at " + Utils.UtcToShortTimeString(details, start)
				+ ", " + Utils.UtcToShortDateString(details, start) + "!", share(details, 1, "Invitation"));
		device.back();
		// Template 0 is the short message. 19:30 lands in Kitchen Wars (19:00-20:00).
		assertEquals("Watching Kitchen Wars on Drama Channel", share(tap(guide, "6", at(19, 30, 0)), 0, "Short message"));
	}
}
