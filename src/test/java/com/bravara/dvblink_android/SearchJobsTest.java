/*
 * Exercises the EPG search screen against the test server. Each test opens the guide, reaches
 * SearchActivity through the action-bar item found by actionItem, types a query into the
 * SearchView and taps the search icon. submit waits until state_ leaves
 * ESAS_REQUESTING_SEARCH_RESULTS, then reads the result rows straight from the search_results_list
 * layout, each a ProgramInfo holding its Program. Channel and category choices go through the
 * shared pop-up list, and toasts are read through ShadowToast to check refusal and success
 * messages.
 */
package com.bravara.dvblink_android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import com.bravara.dvblink_common.Program;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import DVBLink.DVBLink.R;
import standin.tvserver.TvServer;

/** Jobs of the EPG search, opened from the guide's search item. */
public class SearchJobsTest extends AppTest {

	/** The action-bar item view of a menu item id, found among the screen's views. */
	private static View actionItem(View v, int id) {
		try {
			// Any view with a getItemData method is checked by its item id; other views throw
			// ReflectiveOperationException and are skipped.
			if (((android.view.MenuItem) v.getClass().getMethod("getItemData").invoke(v)).getItemId() == id)
				return v;
		} catch (ReflectiveOperationException e) {
			// not a menu item view
		}
		// Then descends into the children, returning the first match or null.
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View found = actionItem(((ViewGroup) v).getChildAt(i), id);
				if (found != null)
					return found;
			}
		return null;
	}

	/** Taps the guide's search item and waits until the search screen has its channel list. */
	private SearchActivity openSearch() {
		Activity guide = device.top();
		View item = actionItem(guide.getWindow().getDecorView(), 1009);
		assertTrue(item.isEnabled());
		click(item);
		SearchActivity search = waitForScreen(SearchActivity.class);
		// The screen is usable only once channels_id is filled.
		device.waitFor("the channels", 20000, () -> search.channels_id != null);
		device.run(0);
		return search;
	}

	/** Types a query and taps the search icon. */
	private List<SearchActivity.ProgramInfo> search(SearchActivity search, String query) {
		((SearchView) search.findViewById(R.id.search_edit_text)).setQuery(query, false);
		return submit(search);
	}

	/** Taps the search icon and waits for the reply when one was asked. */
	private List<SearchActivity.ProgramInfo> submit(SearchActivity search) {
		click(search.findViewById(R.id.search_icon));
		// Waits while a request is outstanding; if the tap sent none, state_ is already past it
		// and the wait ends at once.
		device.waitFor("the results", 20000, () -> search.state_ != SearchActivity.ESearchActivityState.ESAS_REQUESTING_SEARCH_RESULTS);
		device.run(0);
		return rows(search);
	}

	private static List<SearchActivity.ProgramInfo> rows(SearchActivity search) {
		LinearLayout list = (LinearLayout) search.findViewById(R.id.search_results_list);
		List<SearchActivity.ProgramInfo> rows = new ArrayList<>();
		// Every child of the results layout is cast to ProgramInfo, so the layout must hold
		// nothing else.
		for (int i = 0; i < list.getChildCount(); i++)
			rows.add((SearchActivity.ProgramInfo) list.getChildAt(i));
		return rows;
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	/** Picks an entry of the channels popup. */
	private void chooseChannel(SearchActivity search, int index) {
		click(search.findViewById(R.id.search_channels_layout));
		((ListView) alert().findViewById(R.id.pop_up_list_view)).performItemClick(null, index, 0);
		device.run(0);
	}

	/** Ticks categories (by index of Genres.keywords()) in the categories popup and closes it. */
	private void checkCategories(SearchActivity search, int... indexes) {
		click(search.findViewById(R.id.search_categories_layout));
		AlertDialog popup = alert();
		ListView list = (ListView) popup.findViewById(R.id.pop_up_list_view);
		// Indexes count among the list's laid-out children, so each one must be on screen.
		for (int index : indexes)
			click(list.getChildAt(index).findViewById(R.id.checker_row_text));
		popup.onBackPressed();
		device.run(0);
	}

	@Test
	public void keywordSearchListsUpTo100MatchesByStartTimeWithChannelTimeAndFlag() {
		openGuide();
		SearchActivity search = openSearch();
		List<SearchActivity.ProgramInfo> rows = search(search, "harbour");
		assertTrue(rows.size() > 10);
		long last = 0;
		for (SearchActivity.ProgramInfo row : rows) {
			Program p = row.program_;
			assertTrue(p.Title, p.Title.contains("Harbour"));
			// Rows must come in non-decreasing start time.
			assertTrue(p.StartTime >= last);
			last = p.StartTime;
			String channel = p.Title.equals("Harbour Police") ? "Drama Channel | " : "Cinema One | ";
			assertTrue(text(row, R.id.time_text), text(row, R.id.time_text).startsWith(channel));
			// Duration is shown in whole minutes, so a 3600-second program ends with Duration: 60
			// min.
			assertTrue(text(row, R.id.time_text).endsWith("Duration: " + p.Duration / 60 + " min"));
			assertEquals(View.INVISIBLE, row.findViewById(R.id.record_image).getVisibility());
		}
		// A broad query returns exactly 100 rows.
		assertEquals(100, search(search, "news").size());
	}

	@Test
	public void lastQueryChannelAndCategoriesAreRestoredNextTime() {
		openGuide();
		SearchActivity search = openSearch();
		// A channel and a category are chosen before searching; the second visit must restore both
		// along with the query.
		chooseChannel(search, 8);
		checkCategories(search, 2);
		assertFalse(search(search, "family").isEmpty());
		device.back();
		waitForScreen(GuideActivity.class);

		search = openSearch();
		assertEquals("family", ((SearchView) search.findViewById(R.id.search_edit_text)).getQuery().toString());
		// Submitting without retyping reuses the restored choices, so every row is from Family HD
		// and is a kids program.
		List<SearchActivity.ProgramInfo> rows = submit(search);
		assertFalse(rows.isEmpty());
		for (SearchActivity.ProgramInfo row : rows)
			assertTrue(text(row, R.id.time_text), text(row, R.id.time_text).startsWith("Family HD | ") && row.program_.IsKids);
	}

	@Test
	public void queryUnder3CharactersIsRefusedAndNoMatchIsReported() {
		openGuide();
		SearchActivity search = openSearch();
		// Trimmed of its spaces, the query is two characters, below the three-character minimum,
		// so a toast refuses it and no result is flagged.
		search(search, "  ab  ");
		assertEquals(search.language_manager_.GetString(LocaleStrings.IDS_SEARCH_KEYWORDS_ERROR_MSG), ShadowToast.getTextOfLatestToast());
		assertFalse(search.has_search_result);
		assertTrue(search(search, "zzzz").isEmpty());
		assertEquals(search.language_manager_.GetString(LocaleStrings.IDS_PROGRAM_NOT_FOUND_MSG), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void queryWithoutAChannelListSendsNothing() {
		Activity guide = openGuide();
		// With the server stopped, the channel list request fails but the screen still returns to
		// ESAS_READY; a search tap then leaves it ready and on top.
		TvServer.stop();
		click(actionItem(guide.getWindow().getDecorView(), 1009));
		SearchActivity search = waitForScreen(SearchActivity.class);
		device.waitFor("the failed channel list", 20000, () -> search.state_ == SearchActivity.ESearchActivityState.ESAS_READY);
		((SearchView) search.findViewById(R.id.search_edit_text)).setQuery("harbour", false);
		click(search.findViewById(R.id.search_icon));
		assertEquals(SearchActivity.ESearchActivityState.ESAS_READY, search.state_);
		assertSame(search, device.top());
	}

	@Test
	public void checkedCategoriesLimitTheResultsToAnyOfTheirGenres() {
		openGuide();
		SearchActivity search = openSearch();
		// Categories 2 and 5 act as an OR: each row has either flag, and both flags appear across
		// the rows.
		checkCategories(search, 2, 5);
		boolean kids = false, special = false;
		for (SearchActivity.ProgramInfo row : search(search, "film")) {
			assertTrue(row.program_.Title, row.program_.IsKids || row.program_.IsSpecial);
			kids |= row.program_.IsKids;
			special |= row.program_.IsSpecial;
		}
		assertTrue(kids && special);
	}

	@Test
	public void resultOpensItsDetailsWhereRecordingItFlagsTheResult() {
		openGuide();
		SearchActivity search = openSearch();
		SearchActivity.ProgramInfo first = search(search, "harbour police").get(0);
		String id = first.program_.ID;
		click(first);
		ProgramActivity details = waitForScreen(ProgramActivity.class);
		// Details are ready once program_ is set and state_ is EPAS_READY.
		device.waitFor("the details", 20000, () -> details.program_ != null && details.state_ == ProgramActivity.EProgramActivityState.EPAS_READY);
		assertEquals("dvb-106", details.dvblink_channel_id);
		View once = details.findViewById(R.id.record_bottom_button).findViewById(R.id.bottom_button_icon_left);
		// The left half of the record button records the program once, and isSelected turns true
		// when that is done.
		click(once);
		device.waitFor("the recording", 20000, once::isSelected);
		device.back();
		// Going back refreshes the results; only the recorded program shows record_image.
		device.waitFor("the refreshed results", 20000, () -> device.top() == search && !rows(search).isEmpty()
				&& search.state_ == SearchActivity.ESearchActivityState.ESAS_READY);
		for (SearchActivity.ProgramInfo row : rows(search))
			assertEquals(row.program_.ID, row.program_.ID.equals(id) ? View.VISIBLE : View.INVISIBLE, row.findViewById(R.id.record_image).getVisibility());
	}

	@Test
	public void keywordRecordingRuleFromTheSearchIsListedInSchedules() {
		openGuide();
		SearchActivity search = openSearch();
		click(search.findViewById(R.id.add_record)); // before any search: ignored
		search(search, "Harbour Police");
		click(search.findViewById(R.id.add_record));
		device.waitFor("the rule", 20000, () -> search.state_ == SearchActivity.ESearchActivityState.ESAS_READY);
		device.run(0);
		assertEquals(search.language_manager_.GetString(LocaleStrings.IDS_SEACRCH_SCHEDULE_SUCCESS), ShadowToast.getTextOfLatestToast());
		// Exactly one toast, so the tap made before any search showed none.
		assertEquals(1, ShadowToast.shownToastCount());
		device.back();
		GuideActivity guide = waitForScreen(GuideActivity.class);
		click(guide.findViewById(R.id.bottom_bar).findViewById(R.id.schedule_bottom_button));
		waitForScreen(SchedulesActivity.class);
		device.waitFor("the rule in the list", 20000, () -> device.texts().contains("Keyword search: 'Harbour Police'"));
	}
}
