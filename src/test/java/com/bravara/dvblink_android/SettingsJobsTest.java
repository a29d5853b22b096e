/*
 * Exercises the settings page opened from the guide: each test changes a switch, a drop-down or
 * the seek bar and checks both the page and the values saved through SettingsManager. Switches are
 * found through their row's settings_switch, drop-downs through their row's spinner_layout, whose
 * pop-up list choose reads and picks from. Where the guide should follow a setting, backToGuide
 * leaves the page and waits for the guide on top to be ready with its profiles loaded. That guide
 * may be a new instance, as the theme test shows, so callers use the one it returns.
 */
package com.bravara.dvblink_android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import com.bravara.dvblink_common.ServerSettings;
import com.bravara.dvblink_common.Settings;
import com.bravara.dvblink_common.StatusCode;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import DVBLink.DVBLink.R;
import standin.tvserver.TvServer;

/** Jobs of the settings page, each opened from the guide's bottom bar. */
public class SettingsJobsTest extends AppTest {
	/**
	 * The guide the page was opened from; text translates through its language manager, so
	 * openSettings must run first.
	 */
	private GuideActivity guide;

	private SettingsActivity openSettings() {
		guide = openGuide();
		click(guide.findViewById(R.id.settings_bottom_button));
		return waitForScreen(SettingsActivity.class);
	}

	/** Back on the settings page, then waits until the guide has applied the change and reloaded. */
	private GuideActivity backToGuide() {
		device.back();
		// The guide on top must not be finishing, must be ready and must have its profiles, so a
		// guide that is being replaced is not taken for the reloaded one.
		device.waitFor("the guide reloaded", 20000, () -> device.top() instanceof GuideActivity && !device.top().isFinishing()
				&& ((GuideActivity) device.top()).state_ == EGuideActivityState.EGAS_READY && ((GuideActivity) device.top()).profiles != null);
		return (GuideActivity) device.top();
	}

	private static Switch switchOf(Activity a, int rowId) {
		return (Switch) a.findViewById(rowId).findViewById(R.id.settings_switch);
	}

	private static String label(Activity a, int rowId) {
		return ((TextView) a.findViewById(rowId).findViewById(R.id.spinner_label)).getText().toString();
	}

	/** Opens the row's drop-down list, returns its entries and picks the one at position. */
	private String[] choose(Activity a, int rowId, int position) {
		click(a.findViewById(rowId).findViewById(R.id.spinner_layout));
		ListView list = (ListView) alert().findViewById(R.id.pop_up_list_view);
		// Entries are copied out before the pick so the caller gets the full list that was
		// offered.
		String[] items = new String[list.getAdapter().getCount()];
		for (int i = 0; i < items.length; i++)
			items[i] = (String) list.getAdapter().getItem(i);
		// performItemClick gets no view, only the position; device.run(0) follows so the caller
		// sees the result of the pick.
		list.performItemClick(null, position, position);
		device.run(0);
		return items;
	}

	private static ChannelItem firstChannel(GuideActivity g) {
		return (ChannelItem) ((LinearLayout) g.findViewById(R.id.channel_container)).getChildAt(0);
	}

	private SettingsManager settings() {
		// Built on a bare activity at each call, to read settings as saved rather than as any
		// screen shows them.
		return new SettingsManager(org.robolectric.Robolectric.buildActivity(Activity.class).get());
	}

	private String text(String id) {
		return guide.language_manager_.GetString(id);
	}

	@Test
	public void disconnectClosesThePagesAndOpensTheServerListAlsoAtTheNextLaunch() {
		SettingsActivity page = openSettings();
		click(page.findViewById(R.id.server_button).findViewById(R.id.button));
		waitForScreen(SelectServerActivity.class);
		// Disconnecting closes both the settings page and the guide under it.
		assertTrue(page.isDestroyed() && guide.isDestroyed());
		assertTrue(device.texts().contains("Stand-in TV server"));
		device.closeAll();
		// A fresh launch after all screens close still lands on the server list, so the disconnect
		// is saved.
		start(SplashActivity.class, new Intent(Intent.ACTION_MAIN));
		waitForScreen(SelectServerActivity.class);
	}

	@Test
	public void channelOrderByNameIsSavedAndTheGuideFollows() {
		SettingsActivity page = openSettings();
		// In the default order Metro News comes first; sorting by name, at position 0, puts Cinema
		// One first.
		assertEquals("Metro News", firstChannel(guide).channel_.Name);
		choose(page, R.id.channel_order_spinner, 0);
		assertEquals(text(LocaleStrings.IDS_SORT_BY_NAME), label(page, R.id.channel_order_spinner));
		assertEquals(Settings.EChannelSortMode.CH_SORT_MODE_NAME, settings().getChannelSortMode());
		GuideActivity g = backToGuide();
		assertEquals("Cinema One", firstChannel(g).channel_.Name);
	}

	@Test
	public void channelNumbersLogosAndGenreColoursOffAreSavedAndTheGuideFollows() {
		SettingsActivity page = openSettings();
		click(switchOf(page, R.id.channels_number_switch));
		click(switchOf(page, R.id.channels_logo_switch));
		click(switchOf(page, R.id.colors_switch));
		// The default passed is true, so these checks fail unless false was actually saved.
		assertFalse(settings().getValue("show_channel_number", true));
		assertFalse(settings().getValue("show_channel_logo", true));
		assertFalse(settings().getValue("use_program_colors", true));
		GuideActivity g = backToGuide();
		View first = firstChannel(g);
		// With numbers off the number view is empty, and with logos off the logo is gone from the
		// layout.
		assertEquals("", ((TextView) first.findViewById(R.id.number)).getText().toString());
		assertEquals(View.GONE, first.findViewById(R.id.logo).getVisibility());
		assertFalse(g.useProgramColors());
	}

	@Test
	public void externalPlayerGreysOutTimeShiftingPassthroughAndDeinterlacing() {
		SettingsActivity page = openSettings();
		click(switchOf(page, R.id.external_player_switch));
		assertTrue(settings().getValue("external_player", false));
		// With the external player on, the time-shifting and passthrough switches and the
		// deinterlacing drop-down are disabled.
		assertFalse(switchOf(page, R.id.time_shifting_switch).isEnabled());
		assertFalse(switchOf(page, R.id.audio_passthrough_switch).isEnabled());
		assertFalse(page.findViewById(R.id.deinterlacing_spinner).findViewById(R.id.spinner_layout).isEnabled());
		click(switchOf(page, R.id.external_player_switch));
		// Turning it off saves false, checked with a default of true, and enables time shifting
		// again.
		assertFalse(settings().getValue("external_player", true));
		assertTrue(switchOf(page, R.id.time_shifting_switch).isEnabled());
	}

	@Test
	public void timeShiftingPassthroughAndDeinterlacingAreSaved() {
		SettingsActivity page = openSettings();
		click(switchOf(page, R.id.time_shifting_switch));
		click(switchOf(page, R.id.audio_passthrough_switch));
		// Deinterlacing shows Auto until chosen; position 1 is On and is saved as 1, checked with
		// a default of 2.
		assertEquals(text(LocaleStrings.IDS_AUTO), label(page, R.id.deinterlacing_spinner));
		choose(page, R.id.deinterlacing_spinner, 1);
		assertEquals(text(LocaleStrings.IDS_ON), label(page, R.id.deinterlacing_spinner));
		// Time shifting starts on and passthrough off, so one click each saves false and true.
		assertFalse(settings().getValue("time_shift_supported", true));
		assertTrue(settings().getValue("audio_passthrough", false));
		assertEquals(1, (int) settings().getValue("deinterlacing_mode", 2));
	}

	@Test
	public void transcodingTurnsOffAtOnceAndOnWithoutACheckWhenAskedNot() {
		SettingsActivity page = openSettings();
		click(switchOf(page, R.id.transcoding_switch));
		// Switching transcoding off hides the bitrate settings and saves the change at once, with
		// no question.
		assertEquals(View.GONE, page.findViewById(R.id.bitrate_settings).getVisibility());
		assertFalse(settings().getServerSettings().transcodingSupported);
		click(switchOf(page, R.id.transcoding_switch));
		// Switching it on asks whether to check the server first; the negative button turns it on
		// without a check.
		assertTrue(device.texts().contains(text(LocaleStrings.IDS_CHECK_TRANSCODING)));
		click(alert().getButton(DialogInterface.BUTTON_NEGATIVE));
		assertEquals(View.VISIBLE, page.findViewById(R.id.bitrate_settings).getVisibility());
		assertTrue(settings().getServerSettings().transcodingSupported);
	}

	@Test
	public void transcodingCheckAnswerSetsTheTranscodingSwitchAndShowsSupport() {
		SettingsActivity page = openSettings();
		// The channel-number switch is turned off first, to show the server's answer sets only the
		// transcoding switch.
		click(switchOf(page, R.id.channels_number_switch));
		click(switchOf(page, R.id.transcoding_switch));
		click(switchOf(page, R.id.transcoding_switch));
		click(alert().getButton(DialogInterface.BUTTON_POSITIVE));
		String supported = text(LocaleStrings.IDS_TRANSCODING_SUPPORTED);
		// Waits up to 20 seconds for the supported message, then confirms it with its positive
		// button.
		device.waitFor("the server's answer", 20000, () -> device.texts().contains(supported));
		assertTrue(switchOf(page, R.id.transcoding_switch).isChecked());
		assertFalse(switchOf(page, R.id.channels_number_switch).isChecked());
		click(alert().getButton(DialogInterface.BUTTON_POSITIVE));
		assertEquals(View.VISIBLE, page.findViewById(R.id.bitrate_settings).getVisibility());
		assertTrue(settings().getServerSettings().transcodingSupported);
	}

	@Test
	public void transcodingCheckThatFailsShowsTheErrorAndLeavesTheSwitchWorking() throws Exception {
		SettingsActivity page = openSettings();
		click(switchOf(page, R.id.transcoding_switch));
		// The server is stopped and its port taken by a socket that accepts connections but never
		// answers.
		TvServer.stop();
		try (ServerSocket silent = new ServerSocket(port, 10, InetAddress.getByName("127.0.0.1"))) {
			// Once the try block closes the socket, accept throws and the thread returns.
			new Thread(() -> { // a server that takes the request, answers nothing and hangs up a second later
				while (true)
					try (Socket s = silent.accept()) {
						Thread.sleep(1000);
					} catch (Exception e) {
						return;
					}
			}).start();
			click(switchOf(page, R.id.transcoding_switch));
			click(alert().getButton(DialogInterface.BUTTON_POSITIVE));
			// The expected toast text is the connection-error text from the same language manager.
			String error = guide.language_manager_.ErrorToString(StatusCode.STATUS_CONNECTION_ERROR);
			device.waitFor("the error", 20000, () -> error.equals(ShadowToast.getTextOfLatestToast()));
		}
		// After the failed check, the switch can still be turned off and on, and asks again.
		click(switchOf(page, R.id.transcoding_switch));
		click(switchOf(page, R.id.transcoding_switch));
		assertTrue(device.texts().contains(text(LocaleStrings.IDS_CHECK_TRANSCODING)));
	}

	@Test
	public void bitrateScalingAndAudioTrackAreSavedWhenThePageCloses() {
		SettingsActivity page = openSettings();
		((SeekBar) page.findViewById(R.id.bitrate_seekbar)).setProgress(1536 - 384);
		assertEquals("1.5 " + text(LocaleStrings.IDS_MB_S), ((TextView) page.findViewById(R.id.bitrate_text)).getText().toString());
		// The scaling list offers x1, 1/2 and 1/3; position 2 picks 1/3.
		assertEquals(Arrays.asList("x1", "1/2", "1/3"), Arrays.asList(choose(page, R.id.resolution_spinner, 2)));
		assertEquals("1/3", label(page, R.id.resolution_spinner));
		// Whatever name the track list holds at position 1 is picked and expected on the label and
		// in the saved settings.
		String track = choose(page, R.id.track_spinner, 1)[1];
		assertEquals(track, label(page, R.id.track_spinner));
		GuideActivity g = backToGuide();
		// The values must reach both the saved server settings and the guide's own copy once the
		// page closes.
		for (ServerSettings saved : new ServerSettings[] {settings().getServerSettings(), g.serverSettings}) {
			assertEquals(1536, saved.bitrate);
			assertEquals("1/3", saved.videoScaling);
			assertEquals(track, saved.audioTrack);
		}
	}

	@Test
	public void languageChosenFromTheLanguageFilesIsSavedAndTheTextsRebuilt() {
		// An unknown saved language shows as is on the label until a real one is chosen.
		settings().setLanguage("Unknown");
		SettingsActivity page = openSettings();
		assertEquals("Unknown", label(page, R.id.language_spinner));
		TextView title = (TextView) page.findViewById(R.id.language_spinner).findViewById(R.id.title_text);
		// The title is overwritten so the assertion below proves the pick rebuilt the page's
		// texts.
		title.setText("stale");
		// The language files offer only English here.
		assertEquals(Arrays.asList("English"), Arrays.asList(choose(page, R.id.language_spinner, 0)));
		assertEquals("English", settings().getLanguage());
		assertEquals("English", label(page, R.id.language_spinner));
		assertEquals(text(LocaleStrings.IDS_LANGUAGE), title.getText().toString());
	}

	@Test
	public void lightThemeIsSavedAndTheGuideRestartsWithIt() {
		SettingsActivity page = openSettings();
		choose(page, R.id.theme_spinner, 1);
		assertEquals(text(LocaleStrings.IDS_THEME_LIGHT), label(page, R.id.theme_spinner));
		assertEquals(1, (int) settings().getValue("color_theme", 0));
		GuideActivity g = backToGuide();
		// The light theme makes the guide restart: the old one finishes and a new one with the
		// light theme takes its place.
		assertNotSame(guide, g);
		assertTrue(guide.isFinishing());
		assertFalse(g.darkTheme());
	}

	@Test
	public void aboutOpensFromTheSettingsPage() {
		SettingsActivity page = openSettings();
		click(page.findViewById(R.id.about_category));
		AboutActivity about = waitForScreen(AboutActivity.class);
		assertEquals(text(LocaleStrings.IDS_WEB_LINK), ((TextView) about.findViewById(R.id.about_link)).getText().toString());
		device.back();
		// Back from About returns to the same settings page.
		assertEquals(page, waitForScreen(SettingsActivity.class));
	}
}
