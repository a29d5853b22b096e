/*
 * Plays live channels and recordings through the app's player screens and checks each played URL
 * against the test TV server on the loopback port that AppTest saved. A test reaches a player the
 * way a user does. playChannel taps a channel in the guide, and openRecording goes through
 * Recorded TV to a recording's details. The guide field keeps the guide opened last, and later
 * checks read its settings, its play handle and its grid from there. Gestures are MotionEvent
 * sequences built by touch(float...), on which tap, swipe and drag rely. Touch mode is set before
 * each test.
 */
package com.bravara.dvblink_android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.bravara.dvblink_common.ServerSettings;
import com.bravara.dvblink_common.Utils;

import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowToast;

import DVBLink.DVBLink.R;
import standin.launcher.AppLauncher;
import standin.launcher.Device;
import standin.tvserver.TvServer;

/** Jobs of the players: live TV with and without time shifting, the live panel, recordings, the external player. */
public class PlaybackJobsTest extends AppTest {
	/**
	 * Set by openGuide, playChannel or openRecording; it is null until one of them runs.
	 */
	private GuideActivity guide;

	/** A phone in use is in touch mode, where a tap gives no focus to buttons and seek bars. */
	@Before
	public void touchMode() {
		ShadowInstrumentation.getInstrumentation().setInTouchMode(true);
	}

	@Test
	public void liveChannelWithTimeShiftPlaysTheHandedStreamAndStopsItsHandleOnExit() throws Exception {
		VLCPlayLiveActivity player = playChannel(1);
		assertEquals(VLCPlayLiveTimeShiftActivity.class, player.getClass());
		// The guide hands over, as an extra, the handle it got for the channel; -1 if absent would
		// fail the URL check.
		long handle = player.getIntent().getLongExtra("play_channel_handle", -1);
		assertEquals("http://127.0.0.1:" + port + "/stream?handle=" + handle + "&channel=dvb-102", player.played_url);
		// The server answers 200 while the handle plays. After exit the same URL gives 404, which
		// shows the handle was stopped.
		assertEquals(200, httpCode(player.played_url));
		click(player.findViewById(R.id.exit_button));
		waitForScreen(GuideActivity.class);
		// play_channel_handle_ back at -1 marks that the guide has stopped its channel.
		device.waitFor("the stop", 20000, () -> guide.play_channel_handle_ == -1);
		assertEquals(404, httpCode(player.played_url));
	}

	@Test
	public void liveChannelWithoutTimeShiftPlaysTheStreamInfoUrlWithTheTranscodersParameters() throws Exception {
		// The property only concerns the server started next, so it is cleared right after, even
		// if the start throws.
		System.setProperty("tvserver.timeshift", "false");
		try {
			TvServer.start(0);
		} finally {
			System.clearProperty("tvserver.timeshift");
		}
		// The new server takes a free port, which is saved as current so the app talks to it.
		port = TvServer.getPort();
		AppLauncher.saveServer(port);
		VLCPlayLiveActivity player = playChannel(1);
		assertEquals(VLCPlayLiveActivity.class, player.getClass());
		// The guide saved the server's answer that time shift is off, so the plain live player
		// runs and no handle is passed.
		assertFalse(guide.settings_.getValue("time_shift_supported", true));
		assertFalse(player.getIntent().hasExtra("play_channel_handle"));
		// Without a handle the URL carries the transcoder, the client id and the fixed width,
		// height, bitrate and language values.
		assertEquals("http://127.0.0.1:" + port + "/stream?channel=dvb-102&transcoder=h264ts&client_id=" + guide.settings_.getClientID()
				+ "&width=400&height=240&bitrate=512&lng=eng", player.played_url);
	}

	@Test
	public void livePanelShowsWhatIsOnAndASwipeThenATapSwitchesTheStreamAndExitEndsWithoutAnError() throws Exception {
		VLCPlayLiveActivity player = playChannel(1);
		String first = player.played_url;
		// Waits for the panel to hide, so the tap below is what shows it.
		device.waitFor("the panel to hide", 20000, () -> !player.is_panel_visible);
		tap(player.findViewById(R.id.surface_view));
		assertEquals(View.VISIBLE, player.live_panel.getVisibility());
		assertPanelShows(player, 1);
		// A 300 px swipe to the left moves the panel on to channel 2, and the tap then switches
		// the stream to it.
		swipe(player.live_panel, -300);
		assertPanelShows(player, 2);
		tap(player.live_panel);
		device.waitFor("the next channel", 20000, () -> player.played_url.contains("channel=dvb-103") && player._started);
		// After the switch the URL asks for the mp4 transcoder and has no handle, and the first
		// stream's URL now answers 404.
		assertEquals("http://127.0.0.1:" + port + "/stream?channel=dvb-103&transcoder=mp4&client_id=" + guide.settings_.getClientID()
				+ "&width=400&height=240&bitrate=512&lng=eng", player.played_url);
		assertEquals(404, httpCode(first));
		assertPanelShows(player, 2);
		click(player.findViewById(R.id.exit_button));
		waitForScreen(GuideActivity.class);
		device.waitFor("the stop", 20000, () -> guide.play_channel_handle_ == -1);
		// No toast at all, so neither the switch nor the exit showed an error.
		assertNull(ShadowToast.getLatestToast());
	}

	@Test
	public void liveAudioTrackListMarksTheChosenTrackAndADragSetsTheVolume() {
		VLCPlayLiveActivity player = playChannel(1);
		ListView tracks = (ListView) player.findViewById(R.id.audio_list);
		// Row 1, titled Track 1, carries the mark at first.
		device.waitFor("the track list", 20000, () -> tracks.getChildCount() == 2);
		assertEquals("Track 1", ((TextView) tracks.getChildAt(1).findViewById(R.id.vlc_menu_row_text)).getText().toString());
		assertEquals(View.VISIBLE, tracks.getChildAt(1).findViewById(R.id.vlc_menu_row_icon).getVisibility());
		// A click on row 0 moves the mark there and leaves row 1 INVISIBLE.
		tracks.performItemClick(tracks.getChildAt(0), 0, 0);
		device.run(0);
		assertEquals(View.VISIBLE, tracks.getChildAt(0).findViewById(R.id.vlc_menu_row_icon).getVisibility());
		assertEquals(View.INVISIBLE, tracks.getChildAt(1).findViewById(R.id.vlc_menu_row_icon).getVisibility());
		// a slow drag changes the volume by a step each 20 px, up as down
		assertEquals(10, drag(player.findViewById(R.id.surface_view), 5, -100));
		// Worked through: 100 px is 5 steps of 20 px, so dy -100 (upward) takes 5 to 10 and dy 100
		// takes 10 back to 5.
		assertEquals(5, drag(player.findViewById(R.id.surface_view), 10, 100));
	}

	@Test
	public void recordingPlaysInTheVlcPlayerThatPausesSeeksAndShowsItsTimes() {
		// With transcoding off in the saved server, the recording plays from its own URL in the
		// VLC record player.
		transcoding(false);
		RecordedTVInfoActivity info = openRecording();
		int duration = info.recorded_tv.VideoInfo.Duration;
		click(info.findViewById(R.id.play_bottom_button));
		VLCPlayRecordActivity player = waitForScreen(VLCPlayRecordActivity.class);
		assertEquals(info.recorded_tv.Url, player.played_url);
		assertEquals(hms(duration), text(player, R.id.total_time));
		// Waits for the panel to hide after playback starts, so the tap below shows it and its
		// pause button.
		device.waitFor("the panel to hide", 20000, () -> player._started && !player.is_panel_visible);
		tap(player.findViewById(R.id.surface_view));
		click(player.pause_button);
		// shadowOf gives the resource the drawable came from; play is what a paused player shows.
		assertEquals(R.drawable.button_play, shadowOf(player.pause_button.getDrawable()).getCreatedFromResId());
		String paused = text(player, R.id.played_time);
		// 1.5 s with no change in played_time proves the pause held.
		device.run(1500);
		assertEquals(paused, text(player, R.id.played_time));
		// the play/pause key toggles as the button does
		mediaKey(player);
		assertEquals(R.drawable.button_pause, shadowOf(player.pause_button.getDrawable()).getCreatedFromResId());
		mediaKey(player);
		assertEquals(R.drawable.button_play, shadowOf(player.pause_button.getDrawable()).getCreatedFromResId());
		// a slow drag changes the volume by a step each 20 px, up as down
		View surface = player.findViewById(R.id.surface_view);
		assertEquals(10, drag(surface, 5, -100));
		assertEquals(5, drag(surface, 10, 100));
		SeekBar seek = player.progressBar;
		// x of the middle of the track without its padding, e.g. paddings 10 and 10 on a width of
		// 420 give 10 + 400 / 2 = 210.
		float middle = seek.getPaddingLeft() + (seek.getWidth() - seek.getPaddingLeft() - seek.getPaddingRight()) / 2f;
		touch(seek, middle, seek.getHeight() / 2f, middle, seek.getHeight() / 2f);
		// A touch in the middle jumps to half the duration at once, e.g. 3600 s shows 30:00.
		assertEquals(hms(duration / 2), text(player, R.id.played_time));
		// Progress at or past the middle and a played time moved on from the half show that play
		// went on from there.
		device.waitFor("playing from the middle", 20000, () -> seek.getProgress() >= 500 && !text(player, R.id.played_time).equals(hms(duration / 2)));
		assertEquals(R.drawable.button_pause, shadowOf(player.pause_button.getDrawable()).getCreatedFromResId());
	}

	@Test
	public void transcodedRecordingPlaysAsHlsWithTheTranscodersParameters() {
		// Transcoding stays on, so the recording plays as HLS in PlayActivity.
		RecordedTVInfoActivity info = openRecording();
		int duration = info.recorded_tv.VideoInfo.Duration;
		click(info.findViewById(R.id.play_bottom_button));
		PlayActivity player = waitForScreen(PlayActivity.class);
		// The recording URL gets .m3u8 before its first '?' and the transcoder parameters after
		// it, e.g. /rec?id=5 becomes /rec.m3u8?id=5&transcoder=hls&....
		assertEquals(info.recorded_tv.Url.replaceFirst("\\?", ".m3u8?") + "&transcoder=hls&client_id=" + info.settings_.getClientID()
				+ "&width=400&height=240&bitrate=512&lng=eng", player.played_url);
		assertEquals(hms(duration), text(player, R.id.total_time));
		// A played time in m:ss form that is no longer 0:00 shows the stream is running.
		device.waitFor("the time to run", 20000, () -> text(player, R.id.played_time).matches("\\d+:\\d\\d") && !text(player, R.id.played_time).equals(hms(0)));
	}

	@Test
	public void externalPlayerSettingAsksOnceThenHandsTheStreamToAVideoApp() {
		guide = openGuide();
		// The first tap asks in a dialog. Its skip box saves "False", so the second tap hands over
		// without asking.
		guide.settings_.setValue("external_player", true);
		tapChannel(1);
		AlertDialog dialog = alert();
		assertTrue(device.texts().contains(guide.language_manager_.GetString(LocaleStrings.IDS_EXTERNAL_PLAYER_DLG_DONOTSHOW_TEXT)));
		click(dialog.findViewById(R.id.external_player_dlg_skip));
		click(dialog.getButton(DialogInterface.BUTTON_POSITIVE));
		assertEquals("False", guide.settings_.getExternalPlayerDlgShow());
		tapChannel(2);
		// device.external collects the intents handed to other apps, so a size of 2 means both
		// taps went out.
		device.waitFor("the second handoff", 20000, () -> device.external.size() == 2);
		assertNull(Device.dialog());
		Intent view = device.external.get(0);
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("video/*", view.getType());
		// The handed URL carries only the channel, with neither a handle nor transcoder
		// parameters.
		assertEquals("http://127.0.0.1:" + port + "/stream?channel=dvb-102", view.getDataString());
		assertEquals("http://127.0.0.1:" + port + "/stream?channel=dvb-103", device.external.get(1).getDataString());
	}

	@Test
	public void recordingForAnExternalPlayerThatNoAppTakesShowsNoCompatiblePlayers() {
		transcoding(false);
		// checkActivities(true) makes Robolectric match started intents against the installed
		// apps, so here no app takes the video intent.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		RecordedTVInfoActivity info = openRecording();
		info.settings_.setValue("external_player", true);
		click(info.findViewById(R.id.play_bottom_button));
		// After the dialog is accepted, the only results are the toast, no handoff, and the
		// details screen staying on top.
		click(alert().getButton(DialogInterface.BUTTON_POSITIVE));
		assertEquals(info.language_manager_.GetString(LocaleStrings.IDS_NO_COMPATIBLE_PLAYERS), ShadowToast.getTextOfLatestToast());
		assertTrue(device.external.isEmpty());
		assertTrue(device.top() == info);
	}

	// ---- helpers

	/**
	 * Taps the guide's channel item idx once the guide takes taps: ready, with the channel logos in
	 * (their late arrival sets the guide ready again and would drop the answer to a tap made before).
	 */
	private void tapChannel(int idx) {
		LinearLayout channels = (LinearLayout) guide.findViewById(R.id.channel_container);
		device.waitFor("the guide ready", 20000, () -> guide.state_ == EGuideActivityState.EGAS_READY
				&& channels.getChildAt(0).findViewById(R.id.name).getVisibility() == View.GONE);
		click(channels.getChildAt(idx));
	}

	/** Transcoding on or off in the saved server, as the settings page saves it. */
	private void transcoding(boolean on) {
		// SettingsManager needs a Context, and a bare Activity from Robolectric gives one.
		SettingsManager settings = new SettingsManager(org.robolectric.Robolectric.buildActivity(android.app.Activity.class).get());
		ServerSettings ss = settings.getServerSettings();
		ss.transcodingSupported = on;
		// The whole server settings object is saved back, so screens that read it later see the
		// change.
		settings.setServerSettings(ss);
	}

	/** Opens Recorded TV from the guide's bottom bar, then the details of the first recording listed. */
	private RecordedTVInfoActivity openRecording() {
		// Also updates guide for later checks.
		guide = openGuide();
		click(guide.findViewById(R.id.recorded_bottom_button));
		RecordedTVActivity recorded = waitForScreen(RecordedTVActivity.class);
		ExpandableListView list = (ExpandableListView) recorded.findViewById(R.id.exp_list);
		// The list mixes row kinds; only RecordedTVProgramInfo rows are recordings, and they show
		// once the list is filled.
		device.waitFor("a recording", 20000, () -> firstRecording(list) != null);
		click(firstRecording(list));
		RecordedTVInfoActivity info = waitForScreen(RecordedTVInfoActivity.class);
		return info;
	}

	private static View firstRecording(ExpandableListView list) {
		for (int i = 0; i < list.getChildCount(); i++)
			if (list.getChildAt(i) instanceof RecordedTVActivity.RecordedTVProgramInfo)
				return list.getChildAt(i);
		return null;
	}

	/** Seconds as the players show them: m:ss under an hour, else h:mm:ss. */
	private static String hms(long s) {
		// For example, 75 gives 1:15 and 3725 gives 1:02:05.
		return s < 3600 ? String.format("%d:%02d", s / 60, s % 60) : String.format("%d:%02d:%02d", s / 3600, s / 60 % 60, s % 60);
	}

	/** Taps the guide's channel item idx (once the guide takes taps) and waits until its stream plays. */
	private VLCPlayLiveActivity playChannel(int idx) {
		guide = openGuide();
		tapChannel(idx);
		VLCPlayLiveActivity player = waitForScreen(VLCPlayLiveActivity.class);
		device.waitFor("the stream", 20000, () -> player._started);
		return player;
	}

	/** The live panel shows channel idx of the guide and its program now, as the guide has it. */
	private void assertPanelShows(VLCPlayLiveActivity player, int idx) {
		// Channel idx in the column and row idx of the grid pair up, and the program under the x
		// of the current time is the one now on.
		ChannelItem item = (ChannelItem) ((LinearLayout) guide.findViewById(R.id.channel_container)).getChildAt(idx);
		EpgView epg = (EpgView) guide.findViewById(R.id.epg_container);
		GuideBar bar = (GuideBar) ((LinearLayout) epg.getChildAt(idx)).getChildAt(0);
		GuideBar.GuideBarItem now = bar.GetProgramForX(TimeLineBuilder.GridTimePxPosition(guide, Utils.CurrentUtc()));
		assertEquals(item.channel_.Name, text(player, R.id.channel_text));
		assertEquals(now.name_, text(player, R.id.title_text));
		assertEquals(now.time_, text(player, R.id.time_text));
	}

	private static String text(android.app.Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private void tap(View v) {
		touch(v, v.getWidth() / 2f, v.getHeight() / 2f, v.getWidth() / 2f, v.getHeight() / 2f);
	}

	private void swipe(View v, float dx) {
		float x = v.getWidth() / 2f, y = v.getHeight() / 2f;
		// Three points: down at the middle, a move halfway, and up at dx from the start.
		touch(v, x, y, x + dx / 2, y, x + dx, y);
	}

	/** A gesture through the points (x, y, ...), 25 ms apart: down, moves, up. */
	private void touch(View v, float... xy) {
		long t = SystemClock.uptimeMillis();
		for (int i = 0; i < xy.length; i += 2) {
			// The first pair is the down, the last pair is the up, and any between are moves. The
			// event time is t + i * 25 with i the array index, so the third point (i = 4) comes at
			// t + 100.
			int action = i == 0 ? MotionEvent.ACTION_DOWN : i == xy.length - 2 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
			MotionEvent e = MotionEvent.obtain(t, t + i * 25, action, xy[i], xy[i + 1], 0);
			v.dispatchTouchEvent(e);
			e.recycle();
		}
		device.run(0);
	}

	private void mediaKey(android.app.Activity player) {
		// Down and then up, as a real key press sends them.
		player.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE));
		player.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE));
		device.run(0);
	}

	/** From the music volume "from", drags on the left of v by dy in moves of 5 px and returns the volume then. */
	private int drag(View v, int from, int dy) {
		AudioManager audio = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
		// The volume is set first so the result depends only on the drag; flag 0 shows no volume
		// UI.
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, from, 0);
		// dy -100 gives 20 moves in 22 points at x 40: a down at mid height, 20 moves 5 px apart,
		// and an up at the last y.
		int moves = Math.abs(dy) / 5;
		float[] xy = new float[2 * moves + 4];
		for (int i = 0; i <= moves + 1; i++) {
			xy[2 * i] = 40;
			xy[2 * i + 1] = v.getHeight() / 2f + Math.signum(dy) * 5 * Math.min(i, moves);
		}
		touch(v, xy);
		return audio.getStreamVolume(AudioManager.STREAM_MUSIC);
	}

	/** The HTTP status of a stream URL, as another client gets it. */
	private static int httpCode(String url) throws Exception {
		// A connection of its own, outside the app. getResponseCode sends the request and reads
		// the status, and disconnect then releases the connection.
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		try {
			return c.getResponseCode();
		} finally {
			c.disconnect();
		}
	}
}
