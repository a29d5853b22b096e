package com.bravara.dvblink_common;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import android.app.Activity;

/** Settings through the app's SettingsManager (SharedPreferences). */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	/** Built by name, so this test compiles while the pom still leaves SettingsManager out. */
	static Settings newSettingsManager(Activity activity) throws Exception {
		return (Settings)Class.forName("com.bravara.dvblink_android.SettingsManager").getConstructor(Activity.class).newInstance(activity);
	}

	@Test
	public void seededDefaultsServerListAndSortModePersist() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).get();
		Settings first = newSettingsManager(activity);
		ServerSettings seeded = first.getServerSettings();
		assertEquals(":8100:user:admin:eng:1/2:512:true", seeded.serverAddress + ":" + seeded.serverPort + ":" + seeded.userName + ":"
				+ seeded.password + ":" + seeded.audioTrack + ":" + seeded.videoScaling + ":" + seeded.bitrate + ":" + seeded.transcodingSupported);
		assertEquals(Settings.CH_SORT_MODE_DEFAULT, first.getChannelSortMode());
		assertEquals(0, first.getServerSettingsList().size());

		ServerSettings ss = new ServerSettings();
		ss.serverId = "a";
		ss.serverAddress = "127.0.0.1";
		ss.serverPort = 9100;
		ss.bitrate = 2048;
		ss.transcodingSupported = false;
		first.setServerSettings(ss);
		ServerSettingsList list = first.getServerSettingsList();
		list.edit(ss, true, ss.serverId);
		ServerSettings other = new ServerSettings();
		other.serverId = "b";
		list.edit(other, true, other.serverId);
		first.setServerSettingsList(list);
		first.setChannelSortMode(Settings.EChannelSortMode.CH_SORT_MODE_NAME);
		first.setLanguage("German");

		// A new manager seeds again but keeps every saved value.
		Settings second = newSettingsManager(activity);
		ServerSettings back = second.getServerSettings();
		assertEquals("a:127.0.0.1:9100:2048:false", back.serverId + ":" + back.serverAddress + ":" + back.serverPort + ":" + back.bitrate + ":" + back.transcodingSupported);
		assertEquals(Settings.EChannelSortMode.CH_SORT_MODE_NAME, second.getChannelSortMode());
		assertEquals("German", second.getLanguage());

		// Editing replaces the entry with the given id; an unknown id changes nothing.
		ServerSettingsList saved = second.getServerSettingsList();
		back.serverName = "renamed";
		saved.edit(back, false, "a");
		saved.edit(new ServerSettings(), false, "unknown");
		second.setServerSettingsList(saved);
		ServerSettingsList reread = newSettingsManager(activity).getServerSettingsList();
		assertEquals(2, reread.size());
		assertEquals("renamed:127.0.0.1 b", reread.get(0).serverName + ":" + reread.get(0).serverAddress + " " + reread.get(1).serverId);
	}
}
