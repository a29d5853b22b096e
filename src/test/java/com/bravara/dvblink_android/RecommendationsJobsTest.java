/*
 * Drives recommendation profiles from three places: the guide's profile popup, the program
 * details' recommend and opinion buttons, and the recommendation list. Helpers open popups, fill
 * the name dialog and tap grid rows. They collect recommended programs by walking each row's
 * recommendation_map. The tests read shared state directly from the activities: the guide's
 * profiles, selectedProfile and state_, and the list's profiles. They also read saved settings
 * through SettingsManager. Each change is followed by a wait for the screen's ready state, because
 * replies from the server arrive asynchronously.
 */
package com.bravara.dvblink_android;

import static com.bravara.dvblink_android.GuideJobsTest.bar;
import static com.bravara.dvblink_android.GuideJobsTest.channelNames;
import static com.bravara.dvblink_android.GuideJobsTest.guide;
import static com.bravara.dvblink_android.GuideJobsTest.pick;
import static com.bravara.dvblink_android.GuideJobsTest.touch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;

import com.bravara.dvblink_common.Recommendation;
import com.bravara.dvblink_common.RecommendationProgram;
import com.bravara.dvblink_common.Utils;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;

import DVBLink.DVBLink.R;
import standin.launcher.Device;
import standin.tvserver.TvServer;

/** Jobs of recommendations and profiles: the guide's profiles, the adviser buttons, the list. */
public class RecommendationsJobsTest extends AppTest {
	/**
	 * One day in seconds, used to check recommendation windows against event start times in UTC
	 * seconds.
	 */
	static final long DAY = 24 * 3600;
	/**
	 * Grid row indexes of channels passed to bar and openProgram, not channel ids.
	 */
	static final int METRO_NEWS = 0, CINEMA_ONE = 2, SPORT_ARENA = 3, MUSIC_LIVE = 6;

	/**
	 * Gives each test a new folder that is deleted afterwards, so a modified copy of the server
	 * data never outlives its test.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Row 0 of the profile popup clears the profile; the other rows select one.
	 */
	private void chooseProfile(GuideActivity g, int row) {
		click(g.findViewById(R.id.profiles_layout));
		pick(device, row);
		// Choosing a profile reloads recommendations, so the guide is ready again only after the
		// reply arrives.
		device.waitFor("the guide ready", 20000, () -> g.state_ == EGuideActivityState.EGAS_READY);
	}

	private List<View> popupRows() {
		// Waits until a dialog showing the popup list is up, since the click opens it
		// asynchronously.
		device.waitFor("a popup list", 20000, () -> Device.dialog() != null && Device.dialog().findViewById(R.id.pop_up_list_view) != null);
		ListView list = (ListView) Device.dialog().findViewById(R.id.pop_up_list_view);
		List<View> rows = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			rows.add(list.getAdapter().getView(i, null, list));
		return rows;
	}

	/**
	 * Depth-first search returning the first EditText under v, or null when there is none.
	 */
	private static EditText editText(View v) {
		if (v instanceof EditText)
			return (EditText) v;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
			if (editText(((ViewGroup) v).getChildAt(i)) != null)
				return editText(((ViewGroup) v).getChildAt(i));
		return null;
	}

	/** Types a name into the name dialog now showing and confirms it; returns the name it offered. */
	private String enterName(String name) {
		AlertDialog dialog = alert();
		EditText edit = editText(dialog.getWindow().getDecorView());
		// Read before overwriting, so callers can check what the dialog proposed.
		String offered = edit.getText().toString();
		edit.setText(name);
		// The positive button confirms the name.
		click(dialog.getButton(DialogInterface.BUTTON_POSITIVE));
		return offered;
	}

	/** Taps a grid row at x and waits for the program's details. */
	private ProgramActivity openProgram(GuideActivity g, int row, int x) {
		// Taps at the given x on the row's bar.
		touch(device, bar(g, row), x, x);
		ProgramActivity p = waitForScreen(ProgramActivity.class);
		// Both conditions are needed, since the state can read ready before program_ is filled.
		device.waitFor("the details", 20000, () -> p.program_ != null && p.state_ == ProgramActivity.EProgramActivityState.EPAS_READY);
		return p;
	}

	private static int now(GuideActivity g) {
		// Pixel x of the current time on the grid, which lands on the program on air.
		return TimeLineBuilder.GridTimePxPosition(g, Utils.CurrentUtc());
	}

	private static View button(ProgramActivity p, int button, int icon) {
		return p.findViewById(button).findViewById(icon);
	}

	private static List<RecommendationProgram> recommended(GuideActivity g) {
		List<RecommendationProgram> all = new ArrayList<>();
		// Rows 0 to 7 are checked, and a row with no bar is skipped.
		for (int row = 0; row < 8; row++)
			if (bar(g, row) != null)
				all.addAll(bar(g, row).recommendation_map.values());
		return all;
	}

	@Test
	public void profileShadesTheGridWithStarredRecommendationsAndNoneClearsThem() {
		GuideActivity g = guide(this);
		// The profile selector is enabled when the server offers profiles.
		assertTrue(g.findViewById(R.id.profiles_layout).isEnabled());
		chooseProfile(g, 1);
		assertTrue(g.isAdviserMode());
		// The list label that opens the recommendation list appears only with a profile chosen.
		assertEquals(View.VISIBLE, g.findViewById(R.id.list_label).getVisibility());
		assertFalse(bar(g, CINEMA_ONE).recommendation_map.isEmpty());
		// 12 hours from the grid's left edge
		List<RecommendationProgram> recs = recommended(g);
		// Every recommendation overlaps the guide's window: it starts before its end and ends
		// after its start.
		assertTrue(recs.stream().allMatch(p -> p.Event.StartTime < g.recommendation_end_time
				&& p.Event.StartTime + p.Event.Duration > g.recommendation_start_time));
		assertTrue(recs.stream().anyMatch(p -> p.Rating >= 0 && p.Score >= 2));

		chooseProfile(g, 0);
		assertFalse(g.isAdviserMode());
		// Choosing row 0 removes the recommendations from every row.
		assertTrue(recommended(g).isEmpty());
		assertEquals(View.GONE, g.findViewById(R.id.list_label).getVisibility());
	}

	@Test
	public void withoutMappedChannelsTheGuideOffersNoProfilesNorTheAdviserButtons() throws Exception {
		// The data files are copied so the edit below changes only this test's copy.
		File dir = tmp.newFolder();
		for (File f : new File("stubs/data").listFiles())
			Files.copy(f.toPath(), dir.toPath().resolve(f.getName()));
		String xml = new String(Files.readAllBytes(dir.toPath().resolve("tvserver.xml")), StandardCharsets.UTF_8);
		// Removing every provider element leaves no mapped channels. (?s) lets . cross line
		// breaks, and the lazy .*? removes each element on its own rather than everything from the
		// first to the last.
		Files.write(dir.toPath().resolve("tvserver.xml"), xml.replaceAll("(?s)<provider.*?</provider>", "").getBytes(StandardCharsets.UTF_8));
		// The property points the server at the copy. It is cleared in finally so later tests read
		// the normal data even if start throws.
		System.setProperty("tvserver.data", dir.getPath());
		try {
			TvServer.start(port);
		} finally {
			System.clearProperty("tvserver.data");
		}
		GuideActivity g = (GuideActivity) start(GuideActivity.class, new Intent());
		// Waiting for mapped_channels too ensures the guide has heard which channels are mapped
		// before visibility is checked.
		device.waitFor("the guide", 20000, () -> g.mapped_channels != null && g.state_ == EGuideActivityState.EGAS_READY);
		assertEquals(View.GONE, g.findViewById(R.id.profiles_layout).getVisibility());
		// The program on air now on Cinema One.
		ProgramActivity p = openProgram(g, CINEMA_ONE, now(g));
		assertEquals(View.GONE, p.findViewById(R.id.recommend_bottom_button).getVisibility());
		assertEquals(View.GONE, p.findViewById(R.id.opinion_bottom_button).getVisibility());
	}

	@Test
	public void createProfileFromAProgramsDetailsSelectsItInTheGuide() {
		// no logos: their loader, started again with the new profiles, sets the guide ready when it
		// ends, and a recommendations' reply coming later would be dropped
		new SettingsManager(Robolectric.buildActivity(Activity.class).get()).setValue("show_channel_logo", false);
		GuideActivity g = guide(this);
		ProgramActivity p = openProgram(g, METRO_NEWS, now(g));
		// Saved because the name dialog proposes the program's title.
		String title = p.program_.Title;
		// With no profile chosen, the opinion button stays hidden.
		assertEquals(View.GONE, p.findViewById(R.id.opinion_bottom_button).getVisibility());
		// The left recommend icon creates a profile from this program and returns to the guide.
		click(button(p, R.id.recommend_bottom_button, R.id.bottom_button_icon_left));
		waitForScreen(GuideActivity.class);
		assertEquals(title, enterName("News lover"));
		// Four profiles means the new one was added to the three shown in the delete test.
		device.waitFor("the new profile", 20000, () -> g.state_ == EGuideActivityState.EGAS_READY && g.profiles.size() == 4);
		assertEquals("News lover", g.profiles.get(g.selectedProfile).profile.ProfileName);
		assertFalse(bar(g, METRO_NEWS).recommendation_map.isEmpty());
	}

	@Test
	public void renameProfileFromThePopupButNoneHasNoEditIcons() {
		GuideActivity g = guide(this);
		// Reference to the old entry, so the wait below can tell when the list has been replaced
		// by a fresh load.
		GuideActivity.ProfileRecommendation before = g.profiles.get(1);
		click(g.findViewById(R.id.profiles_layout));
		List<View> rows = popupRows();
		// The none row has a hidden edit icon and no delete icon at all.
		assertEquals(View.GONE, rows.get(0).findViewById(R.id.profiles_row_edit).getVisibility());
		assertNull(rows.get(0).findViewById(R.id.profiles_row_delete));
		click(rows.get(1).findViewById(R.id.profiles_row_edit));
		// The rename dialog proposes the profile's current name.
		assertEquals("Film nights", enterName("Movie club"));
		device.waitFor("the profiles again", 20000, () -> g.state_ == EGuideActivityState.EGAS_READY && g.profiles.get(1) != before);
		assertEquals("Movie club", g.profiles.get(1).profile.ProfileName);
	}

	@Test
	public void deleteProfileOnlyAfterConfirmationThenNoneIsSelected() {
		GuideActivity g = guide(this);
		chooseProfile(g, 1);
		click(g.findViewById(R.id.profiles_layout));
		click(popupRows().get(1).findViewById(R.id.profiles_row_delete));
		// The negative button cancels, so all three profiles remain.
		click(alert().getButton(DialogInterface.BUTTON_NEGATIVE));
		assertEquals(3, g.profiles.size());

		click(g.findViewById(R.id.profiles_layout));
		click(popupRows().get(1).findViewById(R.id.profiles_row_delete));
		assertTrue(device.texts().contains(g.language_manager_.GetString(LocaleStrings.IDS_PROFILE_INFO_DLG_REMOVE_TEXT)));
		click(alert().getButton(DialogInterface.BUTTON_POSITIVE));
		// After confirming, the guide reloads the profiles and is left with two.
		device.waitFor("the profiles again", 20000, () -> g.state_ == EGuideActivityState.EGAS_READY && g.profiles.size() == 2);
		// Deleting row 1 moves "Sport fan" up into its place.
		assertEquals("Sport fan", g.profiles.get(1).profile.ProfileName);
		// The deleted profile was the chosen one, so the selection falls back to none and its
		// shading goes.
		assertEquals(0, g.selectedProfile);
		assertTrue(recommended(g).isEmpty());
		assertEquals(View.GONE, g.findViewById(R.id.list_label).getVisibility());
	}

	@Test
	public void moreLikeThisRecommendsOverThePeriodFromTheProgramsStartAlsoInTheList() {
		GuideActivity g = guide(this);
		// Period setting 1 is read when recommending; see the window checked below.
		new SettingsManager(g).setValue("recommendation_period", 1);
		ProgramActivity p = openProgram(g, CINEMA_ONE, now(g));
		// The window starts at the program's start time, not at the current time.
		long start = p.program_.StartTime;
		click(button(p, R.id.recommend_bottom_button, R.id.bottom_button_icon_right));
		waitForScreen(GuideActivity.class);
		device.waitFor("like this", 20000, () -> g.state_ == EGuideActivityState.EGAS_READY && !recommended(g).isEmpty());
		// The temporary profile is named with the localized "like this" string.
		assertEquals(g.language_manager_.GetString(LocaleStrings.IDS_LIKE_THIS), g.profiles.get(g.selectedProfile).profile.ProfileName);
		// period 1: two days
		List<RecommendationProgram> recs = recommended(g);
		// Each recommendation overlaps the two days from start: it begins before start + 2 days
		// and ends after start.
		assertTrue(recs.stream().allMatch(r -> r.Event.StartTime < start + 2 * DAY && r.Event.StartTime + r.Event.Duration > start));
		// At least one begins after the first day, so the second day is really covered.
		assertTrue(recs.stream().anyMatch(r -> r.Event.StartTime > start + DAY));

		click(g.findViewById(R.id.list_label));
		RecommendationListActivity list = waitForList();
		// The list opened from a "like this" result keeps that mode.
		assertTrue(list.likeThisMode);
		assertTrue(groups(list).contains("Cinema One"));
	}

	@Test
	public void likingARecommendedProgramRatesItAndRecommendsAgainOnlyOnMappedChannels() {
		GuideActivity g = guide(this);
		chooseProfile(g, 1);
		// a channel that the recommendations' provider does not map
		ProgramActivity p = openProgram(g, MUSIC_LIVE, now(g));
		assertEquals(View.GONE, p.findViewById(R.id.recommend_bottom_button).getVisibility());
		assertEquals(View.GONE, p.findViewById(R.id.opinion_bottom_button).getVisibility());
		device.back();

		GuideBar cinema = bar(g, CINEMA_ONE);
		// Finds a program on Cinema One that is recommended and not yet rated. get() fails the
		// test if there is none.
		GuideBar.GuideBarItem item = cinema.items_.stream()
				.filter(i -> cinema.recommendation_map.containsKey(i.id_) && cinema.recommendation_map.get(i.id_).Rating == 0).findFirst().get();
		// Tapping the middle of the item's span hits that program and not a neighbour.
		ProgramActivity details = openProgram(g, CINEMA_ONE, (item.start_x_ + item.end_x_) / 2);
		assertEquals(item.id_, details.program_.ID);
		// The left opinion icon gives a like, which the wait below sees as rating 1.
		click(button(details, R.id.opinion_bottom_button, R.id.bottom_button_icon_left));
		// The rating call leaves the details busy until the server replies.
		device.waitFor("the rating", 20000, () -> details.state_ == ProgramActivity.EProgramActivityState.EPAS_READY);
		device.back();
		// Back on the guide the recommendations are fetched again. The liked program must still be
		// recommended, now with rating 1.
		device.waitFor("recommendations again", 20000, () -> g.state_ == EGuideActivityState.EGAS_READY
				&& bar(g, CINEMA_ONE).recommendation_map.containsKey(item.id_) && bar(g, CINEMA_ONE).recommendation_map.get(item.id_).Rating == 1);
	}

	private RecommendationListActivity waitForList() {
		RecommendationListActivity list = waitForScreen(RecommendationListActivity.class);
		// The adapter is set only after the first reply, so both conditions are awaited.
		device.waitFor("the list", 20000, () -> list.state_ == EGuideActivityState.EGAS_READY
				&& ((ExpandableListView) list.findViewById(R.id.exp_list)).getExpandableListAdapter() != null);
		return list;
	}

	private static ExpandableListAdapter adapter(RecommendationListActivity list) {
		return ((ExpandableListView) list.findViewById(R.id.exp_list)).getExpandableListAdapter();
	}

	/**
	 * Each group object of the list is a channel name string.
	 */
	private static List<String> groups(RecommendationListActivity list) {
		List<String> names = new ArrayList<>();
		for (int i = 0; i < adapter(list).getGroupCount(); i++)
			names.add((String) adapter(list).getGroup(i));
		return names;
	}

	private static List<RecommendationProgram> listed(RecommendationListActivity list) {
		List<RecommendationProgram> all = new ArrayList<>();
		// Flattens the programs of every recommendation held by the list's chosen profile.
		for (Recommendation r : list.profiles.get(list.selectedProfile).recommendationList.list())
			all.addAll(r.Programs);
		return all;
	}

	private RecommendationListActivity openList(GuideActivity g) {
		// Row 1 is chosen first, because the list label shows only with a profile.
		chooseProfile(g, 1);
		click(g.findViewById(R.id.list_label));
		return waitForList();
	}

	@Test
	public void recommendationListGroupsByChannelWithStarsAndATapOpensTheProgram() {
		GuideActivity g = guide(this);
		RecommendationListActivity list = openList(g);
		// Every group is named after a channel the guide shows.
		assertTrue(channelNames(g, false).containsAll(groups(list)));
		// The first program under Cinema One; its row view is the ProgramInfo itself.
		RecommendationListActivity.ProgramInfo row = (RecommendationListActivity.ProgramInfo) adapter(list).getChild(groups(list).indexOf("Cinema One"), 0);
		assertEquals(View.VISIBLE, row.findViewById(R.id.stars_layout).getVisibility());
		click(row);
		ProgramActivity p = waitForScreen(ProgramActivity.class);
		device.waitFor("the details", 20000, () -> p.program_ != null);
		// The tap opens the same program, in adviser mode.
		assertEquals(row.recommendation_program_.Event.ID, p.program_.ID);
		assertTrue(p.adviser_mode);
	}

	@Test
	public void recommendationListPeriodIsSavedAndBoundsTheWindow() {
		RecommendationListActivity list = openList(guide(this));
		click(list.findViewById(R.id.periods_layout));
		// Period row 4 is the two-week window.
		pick(device, 4);
		device.waitFor("two weeks", 20000, () -> list.state_ == EGuideActivityState.EGAS_READY);
		// The default passed is 0, so reading 4 proves the choice was saved.
		assertEquals(Integer.valueOf(4), new SettingsManager(list).getValue("recommendation_period", 0));
		long now = Utils.CurrentUtc();
		// Some program starts more than a week ahead, which only the longer period allows.
		assertTrue(listed(list).stream().anyMatch(r -> r.Event.StartTime > now + 7 * DAY));

		click(list.findViewById(R.id.periods_layout));
		pick(device, 0);
		device.waitFor("one day", 20000, () -> list.state_ == EGuideActivityState.EGAS_READY);
		// The default here is 4, so reading 0 again proves a save rather than a default.
		assertEquals(Integer.valueOf(0), new SettingsManager(list).getValue("recommendation_period", 4));
		// With one day chosen, nothing starts a full day or more after now.
		assertTrue(listed(list).stream().allMatch(r -> r.Event.StartTime < Utils.CurrentUtc() + DAY));
	}

	@Test
	public void recommendationListFiltersByFavouriteAndGivesItsChoicesBackToTheGrid() {
		GuideActivity g = guide(this);
		RecommendationListActivity list = openList(g);
		click(list.findViewById(R.id.favorites_layout));
		// Row 1 of the favourites popup is the movies favourite saved below.
		pick(device, 1);
		assertTrue(groups(list).contains("Cinema One"));
		// The filter keeps only channels of that favourite.
		assertTrue(Arrays.asList("Cinema One", "Family HD").containsAll(groups(list)));
		assertEquals("fav-movies", new SettingsManager(list).getValue("selected_favorite_id", ""));
		click(list.findViewById(R.id.profiles_layout));
		pick(device, 1);
		device.waitFor("sport", 20000, () -> list.state_ == EGuideActivityState.EGAS_READY);

		// The list label leads back to the guide, which takes the list's profile and favourite.
		click(list.findViewById(R.id.list_label));
		waitForScreen(GuideActivity.class);
		device.waitFor("the guide ready", 20000, () -> g.state_ == EGuideActivityState.EGAS_READY);
		assertEquals("Sport fan", g.profiles.get(g.selectedProfile).profile.ProfileName);
		assertFalse(bar(g, SPORT_ARENA).recommendation_map.isEmpty());
		// channelNames(g, true) shows the guide now filtered to the same favourite.
		assertEquals(Arrays.asList("Cinema One", "Family HD"), channelNames(g, true));
	}
}
