/*
 * Drives the Recorded TV screen and its details screen, starting from the guide's bottom bar.
 * Helpers open the list and wait for its ready state. They read group names from the adapter's
 * Container groups and titles from its child views. Taps go through the list's own item clicks and
 * popups. Groupings, the list mode and server edits are checked by reading the adapter again after
 * each load. Details screens are ready once their share templates have arrived, and actions taken
 * there show up in the list or in the send-to queue.
 */
package com.bravara.dvblink_android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bravara.dvblink_common.Container;
import com.bravara.dvblink_common.ManualSchedule;
import com.bravara.dvblink_common.Schedule;
import com.bravara.dvblink_common.Utils;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import DVBLink.DVBLink.R;
import standin.launcher.Device;

/** Jobs of Recorded TV and its details: browse, group, expand, details, delete, stop, send to, share. */
public class RecordedTVJobsTest extends AppTest {

	/** Opens Recorded TV from the guide's bottom bar and waits until its list has loaded. */
	private RecordedTVActivity openRecordedTV() {
		// Opens through the guide, as a user does, so the screen is reached with the guide behind
		// it.
		click(openGuide().findViewById(R.id.recorded_bottom_button));
		return loaded(waitForScreen(RecordedTVActivity.class));
	}

	private RecordedTVActivity loaded(RecordedTVActivity rtv) {
		// Waits until the screen reports ready, as every list read depends on it. Returns the same
		// activity so calls can chain.
		device.waitFor("the recordings", 20000, () -> rtv.state_ == RecordedTVActivity.RecordedTVActivityState.ERTAS_READY);
		return rtv;
	}

	private static ExpandableListView list(RecordedTVActivity rtv) {
		return (ExpandableListView) rtv.findViewById(R.id.exp_list);
	}

	private static List<String> groups(RecordedTVActivity rtv) {
		List<String> l = new ArrayList<>();
		ExpandableListAdapter a = list(rtv).getExpandableListAdapter();
		for (int g = 0; g < a.getGroupCount(); g++)
			l.add(((Container) a.getGroup(g)).Name);
		return l;
	}

	private static List<String> titles(RecordedTVActivity rtv, int group) {
		List<String> l = new ArrayList<>();
		ExpandableListAdapter a = list(rtv).getExpandableListAdapter();
		for (int c = 0; c < a.getChildrenCount(group); c++)
			l.add(text((View) a.getChild(group, c), R.id.title_text));
		return l;
	}

	/**
	 * First row with this title in any group; duplicates such as the three "Harbour Police" rows
	 * return the first.
	 */
	private static View row(RecordedTVActivity rtv, String title) {
		ExpandableListAdapter a = list(rtv).getExpandableListAdapter();
		for (int g = 0; g < a.getGroupCount(); g++)
			for (int c = 0; c < a.getChildrenCount(g); c++)
				if (text((View) a.getChild(g, c), R.id.title_text).equals(title))
					return (View) a.getChild(g, c);
		// Lists the groups in the failure message to show where the search looked.
		throw new AssertionError("no recording " + title + " in " + groups(rtv));
	}

	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	/** Taps a group header as the list does. */
	private void clickGroup(ExpandableListView lv, int group) {
		// The group index is turned into the flat list position. The row view is found by
		// subtracting the first visible position.
		int flat = lv.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(group));
		// Going through performItemClick runs the list's own group-click handling, which expands,
		// collapses or loads.
		lv.performItemClick(lv.getChildAt(flat - lv.getFirstVisiblePosition()), flat, lv.getItemIdAtPosition(flat));
		device.run(0);
	}

	/** Picks a row of the popup list now showing. */
	private void pick(int position) {
		ListView l = (ListView) Device.dialog().findViewById(R.id.pop_up_list_view);
		// The item click runs the popup's own selection handling for that row.
		l.performItemClick(l.getChildAt(position), position, l.getItemIdAtPosition(position));
		device.run(0);
	}

	/** Chooses a grouping from the sorting popup and waits for its list. */
	private void sortBy(RecordedTVActivity rtv, int position) {
		click(rtv.findViewById(R.id.sorting_layout));
		// Popup positions used below are 1 for date, 2 for series and 3 for genre.
		pick(position);
		// Each grouping reloads the list, so the test waits for ready again.
		loaded(rtv);
	}

	/** Opens the details of a recording by tapping its row; they are ready once the share templates came. */
	private RecordedTVInfoActivity details(RecordedTVActivity rtv, String title) {
		click(row(rtv, title));
		RecordedTVInfoActivity info = waitForScreen(RecordedTVInfoActivity.class);
		// share_templates_ arrives last, so its presence marks the details as loaded.
		device.waitFor("the details", 20000, () -> info.share_templates_ != null);
		return info;
	}

	private static long day(int day, int hour) {
		// Local hour hour on the day day days from today, in UTC seconds. day(-1, 14) is 14:00
		// yesterday.
		return LocalDate.now().plusDays(day).atTime(hour, 0).atZone(ZoneId.systemDefault()).toEpochSecond();
	}

	@Test
	public void browseListsEachRecordingByNameInLetterRangesBelowTen() {
		RecordedTVActivity rtv = openRecordedTV();
		// D(1) E(1) F(1) G(1) H(3) N(1) S(1) make 9; adding T would reach 10, so T starts a new range
		assertEquals(Arrays.asList("D - S", "T"), groups(rtv));
		assertEquals(Arrays.asList("Dino Detectives", "Evening News", "Football Live", "Great Minds", "Harbour Police",
				"Harbour Police", "Harbour Police", "Night Train", "Snow Holiday"), titles(rtv, 0));
		assertEquals(Arrays.asList("The Quiet Harbour"), titles(rtv, 1));
		// The row line joins channel, date, start and end times, duration and size. The date is
		// formatted by the app so the check is locale-independent.
		assertEquals("Sport Arena | " + Utils.UtcToShortDateString(rtv, day(-1, 14)) + "  |  2:00 PM - 6:00 PM  |  Duration: 240 min | 6.7 GB",
				text(row(rtv, "Football Live"), R.id.time_text));
	}

	@Test
	public void serverWithoutRecordedTVShowsErrorAndWithoutRecordingsShowsNotFound() throws Exception {
		// Adds recorded_tv="false" to the server's root element before restarting it.
		restartServer(xml -> xml.replace("<tvserver ", "<tvserver recorded_tv=\"false\" "));
		RecordedTVActivity rtv = openRecordedTV();
		// A server without Recorded TV shows the error caption, and no adapter is set.
		assertEquals(rtv.language_manager_.GetString(LocaleStrings.IDS_CAPTION_ERROR), ShadowToast.getTextOfLatestToast());
		assertNull(list(rtv).getExpandableListAdapter());
		// Closes every screen, so the second open starts fresh against the restarted server.
		device.closeAll();

		// Removes every self-closing recorded element, leaving no recordings.
		restartServer(xml -> xml.replaceAll("<recorded [^>]*/>", ""));
		rtv = openRecordedTV();
		// An empty result becomes a single "not found" group, and the list is disabled.
		assertEquals(Arrays.asList(rtv.language_manager_.GetString(LocaleStrings.IDS_RECORDINGS_NOT_FOUND)), groups(rtv));
		assertFalse(list(rtv).isEnabled());
	}

	@Test
	public void groupingByDateShowsDayRangesNewestFirstAndIsSaved() {
		RecordedTVActivity rtv = openRecordedTV();
		sortBy(rtv, 1);
		// days -1 (5 items) and -2 (3) make 8; adding day -3 (2) would reach 10
		assertEquals(Arrays.asList(Utils.UtcToShortDateString(rtv, day(-1, 0)) + " - " + Utils.UtcToShortDateString(rtv, day(-2, 0)),
				Utils.UtcToShortDateString(rtv, day(-3, 0))), groups(rtv));
		// Day -3 holds two items.
		assertEquals(Arrays.asList("Harbour Police", "Snow Holiday"), titles(rtv, 1));
		// Positions 2-4 of the first group are yesterday's programs in their listed order.
		assertEquals(Arrays.asList("Evening News", "Football Live", "Dino Detectives"), titles(rtv, 0).subList(2, 5));
		device.closeAll();
		// Reopening after closing every screen gives the same groups, so the grouping was saved.
		assertEquals(groups(rtv), groups(openRecordedTV()));
	}

	@Test
	public void seriesAndGenreGroupsComeFromTheServerAndLoadTheirItemsWhenOpened() {
		RecordedTVActivity rtv = openRecordedTV();
		sortBy(rtv, 2);
		// Series groups come from the server, and their items are not loaded yet.
		assertEquals(Arrays.asList("Harbour Police", "Dino Detectives", "Great Minds"), groups(rtv));
		assertEquals(0, titles(rtv, 0).size());
		// Opening a group triggers the load of its items.
		clickGroup(list(rtv), 0);
		loaded(rtv);
		assertTrue(list(rtv).isGroupExpanded(0));
		assertEquals(Arrays.asList("Harbour Police", "Harbour Police", "Harbour Police"), titles(rtv, 0));

		sortBy(rtv, 3);
		assertEquals(Arrays.asList("News", "Kids", "Movie", "Sports", "Special"), groups(rtv));
		clickGroup(list(rtv), 2);
		loaded(rtv);
		assertEquals(Arrays.asList("Night Train", "The Quiet Harbour", "Snow Holiday"), titles(rtv, 2));
		// A second tap only collapses the group.
		clickGroup(list(rtv), 2);
		assertFalse(list(rtv).isGroupExpanded(2));
		clickGroup(list(rtv), 2);
		loaded(rtv);
		assertTrue(list(rtv).isGroupExpanded(2));
		// Reopening loads again, and the group still holds exactly three items rather than six.
		assertEquals(3, titles(rtv, 2).size());
	}

	@Test
	public void listModeIconCollapsesAndExpandsAllGroupsAndIsSaved() {
		RecordedTVActivity rtv = openRecordedTV();
		ExpandableListView lv = list(rtv);
		assertTrue(lv.isGroupExpanded(0) && lv.isGroupExpanded(1));
		click(rtv.findViewById(R.id.list_mode));
		assertFalse(lv.isGroupExpanded(0) || lv.isGroupExpanded(1));
		// The default passed is true, so false proves the collapsed mode was saved.
		assertFalse(new SettingsManager(rtv).getValue("recorded_tv_listmode", true));
		click(rtv.findViewById(R.id.list_mode));
		assertTrue(lv.isGroupExpanded(0) && lv.isGroupExpanded(1));
	}

	@Test
	public void detailsShowDescriptionCreditsThumbnailAndSize() {
		RecordedTVInfoActivity info = details(openRecordedTV(), "Football Live");
		View screen = info.getWindow().getDecorView();
		// Only the end is pinned, because the start of the line holds a date.
		assertTrue(text(screen, R.id.time_text), text(screen, R.id.time_text).endsWith("2:00 PM - 6:00 PM  |  Duration: 240 min | 6.7 GB"));
		assertEquals("Live league football.", text(screen, R.id.description_text));
		// The credits text starts with two line breaks and only the guests line has content.
		assertEquals("\n\nGuests: Rob Davies\n", text(screen, R.id.authors_text));
		ImageView image = (ImageView) info.findViewById(R.id.description_image);
		// The thumbnail arrives later; its size tells it apart from any placeholder image.
		device.waitFor("the thumbnail", 20000, () -> image.getDrawable() instanceof BitmapDrawable
				&& ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth() == 96);
		assertEquals(54, ((BitmapDrawable) image.getDrawable()).getBitmap().getHeight());
	}

	@Test
	public void detailsShowTheStarsOfAFilm() {
		ProgramInfo info = (ProgramInfo) details(openRecordedTV(), "Night Train").findViewById(R.id.program_info);
		int full = 0;
		// A star counts as full when its drawable was made from the full-rating image.
		for (int id : new int[] {R.id.star_image1, R.id.star_image2, R.id.star_image3, R.id.star_image4, R.id.star_image5})
			if (shadowOf(((ImageView) info.findViewById(id)).getDrawable()).getCreatedFromResId() == R.drawable.flag_rating_full_dark)
				full++;
		// Night Train shows three full stars of five.
		assertEquals(3, full);
	}

	@Test
	public void deleteAsksThenRemovesTheRecordingFromTheServer() {
		RecordedTVActivity rtv = openRecordedTV();
		RecordedTVInfoActivity info = details(rtv, "Football Live");
		click(info.findViewById(R.id.delete_bottom_button));
		assertTrue(device.texts().contains(rtv.language_manager_.GetString(LocaleStrings.IDS_RECORD_INFO_DLG_REMOVE_TEXT)));
		// Ten recordings before the delete: nine in the first group and one in the second.
		assertEquals(10, titles(rtv, 0).size() + titles(rtv, 1).size());
		click(alert().getButton(DialogInterface.BUTTON_POSITIVE));
		// Without Football Live, D-S holds 8; adding T makes 9, below ten, so T merges in and the
		// first group holds 9.
		device.waitFor("the reloaded list", 20000, () -> titles(rtv, 0).size() == 9 && !titles(rtv, 0).contains("Football Live"));
	}

	@Test
	public void stopAsksThenEndsTheRecordingInProgress() throws Exception {
		GuideActivity guide = openGuide();
		ManualSchedule m = new ManualSchedule();
		m.ChannelID = "1";
		m.Title = "A recording now";
		// Started a minute ago and running an hour, so the recording is in progress.
		m.StartTime = Utils.CurrentUtc() - 60;
		m.Duration = 3600;
		// Scheduled directly on the server, not through the app.
		serverCall(dp -> dp.AddSchedule(new Schedule(m, null, true)));
		click(guide.findViewById(R.id.recorded_bottom_button));
		RecordedTVActivity rtv = loaded(waitForScreen(RecordedTVActivity.class));
		RecordedTVInfoActivity info = details(rtv, "A recording now");
		// A recording in progress shows Stop where a finished one shows Delete.
		assertEquals(rtv.language_manager_.GetString(LocaleStrings.IDS_STOP), text(info.findViewById(R.id.delete_bottom_button), R.id.bottom_button_text));
		click(info.findViewById(R.id.delete_bottom_button));
		assertTrue(device.texts().contains(rtv.language_manager_.GetString(LocaleStrings.IDS_RECORD_INFO_DLG_STOP_TEXT)));
		click(alert().getButton(DialogInterface.BUTTON_POSITIVE));
		loaded(rtv);
		// The bottom button on the list reloads it, so the stopped recording is read back.
		click(rtv.findViewById(R.id.recorded_bottom_button));
		info = details(loaded(rtv), "A recording now");
		// Once stopped, the same button offers Delete.
		assertEquals(rtv.language_manager_.GetString(LocaleStrings.IDS_DELETE_RECORDED_TV), text(info.findViewById(R.id.delete_bottom_button), R.id.bottom_button_text));
	}

	@Test
	public void sendToTargetPutsTheRecordingInTheSendToQueue() {
		RecordedTVActivity rtv = openRecordedTV();
		RecordedTVInfoActivity info = details(rtv, "Football Live");
		click(info.findViewById(R.id.sendto_bottom_button).findViewById(R.id.bottom_button_icon));
		// Row 1 of the targets popup is the target shown in the queue below.
		pick(1);
		// The details stay busy until the server accepts the send.
		device.waitFor("the send", 20000, () -> info.state_ == RecordedTVInfoActivity.EActivityState.EPAS_READY);
		device.back();
		click(loaded(waitForScreen(RecordedTVActivity.class)).findViewById(R.id.sendto_queue));
		SendToQueueActivity queue = waitForScreen(SendToQueueActivity.class);
		// The queue fills asynchronously; one row means exactly this recording was queued.
		device.waitFor("the queue", 20000, () -> queue.table.getChildCount() == 1);
		View r = queue.table.getChildAt(0);
		// The queue row shows the title with the channel in brackets.
		assertEquals("Football Live (Sport Arena)", text(r, R.id.desc_text));
		assertEquals("Home NAS", text(r, R.id.target_text));
	}

	@Test
	public void shareSendsTheTemplateFilledWithTheRecordingThroughTheChooser() {
		RecordedTVActivity rtv = openRecordedTV();
		RecordedTVInfoActivity info = details(rtv, "Football Live");
		click(info.findViewById(R.id.share_bottom_button));
		pick(0);
		// The last captured intent is the one this share just sent.
		Intent chooser = device.external.get(device.external.size() - 1);
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		assertEquals(rtv.language_manager_.GetString(LocaleStrings.IDS_SHARE_SELECT_DLG_TITLE), chooser.getStringExtra(Intent.EXTRA_TITLE));
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("Short message", send.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("Watching Football Live on Sport Arena", send.getStringExtra(Intent.EXTRA_TEXT));
	}
}
