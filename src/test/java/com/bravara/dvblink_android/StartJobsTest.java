/*
 * Exercises the app's start: the splash screen seeding settings and opening the guide, the server
 * list when no server is saved, the guide's first load, the connection error from a server that
 * never answers, and the question asked before leaving.
 */
package com.bravara.dvblink_android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.LinearLayout;

import com.bravara.dvblink_common.ServerSettings;
import com.bravara.dvblink_common.Utils;

import java.net.InetAddress;
import java.net.ServerSocket;

import org.junit.Test;

import DVBLink.DVBLink.R;
import standin.launcher.AppLauncher;

/** Jobs of the app's start: launch, connect and load the guide, connection error, leaving. */
public class StartJobsTest extends AppTest {

	@Test
	public void launchSeedsSettingsThenOpensTheGuideAndFinishes() {
		Activity splash = start(SplashActivity.class, new Intent(Intent.ACTION_MAIN));
		GuideActivity guide = waitForScreen(GuideActivity.class);
		assertTrue(splash.isFinishing());
		SettingsManager settings = new SettingsManager(guide);
		// Launch saves list_mode as false, checked with a default of true, and a client id 36
		// characters long.
		assertFalse(settings.getValue("list_mode", true));
		assertEquals(36, settings.getClientID().length());
	}

	@Test
	public void launchWithNoSavedServerOpensTheServerList() {
		// Saving an empty current server makes launch go to the server list.
		new SettingsManager(org.robolectric.Robolectric.buildActivity(Activity.class).get()).setServerSettings(new ServerSettings());
		start(SplashActivity.class, new Intent(Intent.ACTION_MAIN));
		waitForScreen(SelectServerActivity.class);
	}

	@Test
	public void guideLoadsTheChannelsAndWhatIsOnNow() {
		GuideActivity guide = openGuide();
		assertEquals(8, ((LinearLayout) guide.findViewById(R.id.channel_container)).getChildCount());
		EpgView epg = (EpgView) guide.findViewById(R.id.epg_container);
		assertEquals(8, epg.getChildCount());
		// The x position of the current time in the grid; each channel row's first bar must hold a
		// programme there.
		int now = TimeLineBuilder.GridTimePxPosition(guide, Utils.CurrentUtc());
		for (int i = 0; i < epg.getChildCount(); i++)
			assertNotNull("channel row " + i, ((GuideBar) ((LinearLayout) epg.getChildAt(i)).getChildAt(0)).GetProgramForX(now));
	}

	@Test
	public void serverSilentFor10sShowsTheConnectionErrorWhoseStopOpensTheServerList() throws Exception {
		// The socket accepts connections into its backlog but the test never reads or answers
		// them, so the app runs into its connection error; it stays bound until the test ends.
		try (ServerSocket silent = new ServerSocket(0, 10, InetAddress.getByName("127.0.0.1"))) {
			AppLauncher.saveServer(silent.getLocalPort());
			GuideActivity guide = (GuideActivity) start(GuideActivity.class, new Intent());
			AlertDialog dialog = alert();
			assertTrue(device.texts().contains(guide.language_manager_.GetString(LocaleStrings.IDS_DVBLINK_CONNECTION_ERROR_MSG)));
			click(dialog.getButton(DialogInterface.BUTTON_POSITIVE));
			waitForScreen(SelectServerActivity.class);
		}
	}

	@Test
	public void backOnTheGuideAsksBeforeLeavingTheApp() {
		GuideActivity guide = openGuide();
		// Back only asks; the guide finishes once the positive button is pressed.
		device.back();
		AlertDialog dialog = alert();
		assertFalse(guide.isFinishing());
		click(dialog.getButton(DialogInterface.BUTTON_POSITIVE));
		assertTrue(guide.isFinishing());
	}
}
