package com.bravara.dvblink_common;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Named settings over a key-value store that a subclass provides through the protected hooks.
 * Values are read only with String, Boolean, Long, Integer or EChannelSortMode defaults; the
 * current server is kept under its own keys and the saved server list as XML under one key.
 */
public abstract class Settings {
	public enum EChannelSortMode {
		CH_SORT_MODE_NAME,
		CH_SORT_MODE_NUMBER
	}

	public static final EChannelSortMode CH_SORT_MODE_DEFAULT = EChannelSortMode.CH_SORT_MODE_NUMBER;
	static final String SERVER_SETTINGS_LIST_KEY = "server_settings_list";

	protected void LoadSettings() {
	}

	protected abstract void SaveSettings();

	protected abstract boolean AddOrUpdateValue(String key, Object value);

	protected abstract <T> T GetValueOrDefault(String key, T default_value);

	public <T> T getValue(String key, T default_value) {
		return GetValueOrDefault(key, default_value);
	}

	public void setValue(String key, Object value) {
		AddOrUpdateValue(key, value);
		SaveSettings();
	}

	/** The stored text, "" when there is none. */
	public String getString(String key) {
		return getValue(key, "");
	}

	public void setString(String key, String value) {
		setValue(key, value);
	}

	public String getLanguage() {
		return getValue("language", "English");
	}

	public void setLanguage(String language) {
		setValue("language", language);
	}

	/** The audio languages a stream can be asked for (ISO 639-2 codes). */
	public ArrayList<String> getAudioTracks() {
		return new ArrayList<String>(Arrays.asList("eng", "ger", "fre", "ita", "spa", "por", "dut", "dan",
				"swe", "nor", "fin", "pol", "cze", "hun", "rus", "tur"));
	}

	public EChannelSortMode getChannelSortMode() {
		return getValue("channel_sort_mode", CH_SORT_MODE_DEFAULT);
	}

	public void setChannelSortMode(EChannelSortMode mode) {
		setValue("channel_sort_mode", mode);
	}

	/** The current server; missing keys read as the ServerSettings defaults. */
	public ServerSettings getServerSettings() {
		ServerSettings s = new ServerSettings();
		s.serverId = getValue("server_id", s.serverId);
		s.serverName = getValue("server_name", s.serverName);
		s.serverAddress = getValue("server_address", s.serverAddress);
		s.serverPort = getValue("server_port", s.serverPort);
		s.userName = getValue("user_name", s.userName);
		s.password = getValue("password", s.password);
		s.audioTrack = getValue("audio_track", s.audioTrack);
		s.videoScaling = getValue("video_scaling", s.videoScaling);
		s.bitrate = getValue("bitrate", s.bitrate);
		s.transcodingSupported = getValue("transcoding_enabled", s.transcodingSupported);
		return s;
	}

	public void setServerSettings(ServerSettings s) {
		AddOrUpdateValue("server_id", s.serverId);
		AddOrUpdateValue("server_name", s.serverName);
		AddOrUpdateValue("server_address", s.serverAddress);
		AddOrUpdateValue("server_port", s.serverPort);
		AddOrUpdateValue("user_name", s.userName);
		AddOrUpdateValue("password", s.password);
		AddOrUpdateValue("audio_track", s.audioTrack);
		AddOrUpdateValue("video_scaling", s.videoScaling);
		AddOrUpdateValue("bitrate", s.bitrate);
		AddOrUpdateValue("transcoding_enabled", s.transcodingSupported);
		SaveSettings();
	}

	/** The saved servers; an empty list when none are saved. */
	public ServerSettingsList getServerSettingsList() {
		ServerSettingsList list = (ServerSettingsList)Serializer.deserialize(getString(SERVER_SETTINGS_LIST_KEY),
				ServerSettingsList.class);
		return list != null ? list : new ServerSettingsList();
	}

	public void setServerSettingsList(ServerSettingsList list) {
		setString(SERVER_SETTINGS_LIST_KEY, Serializer.serialize(list));
	}

	/** The screen size factor of a video scaling setting: "1/2" 0.5, "1/3" a third, else 1. */
	public static double GetVideoScalingDouble(String videoScaling) {
		if ("1/2".equals(videoScaling))
			return 0.5;
		if ("1/3".equals(videoScaling))
			return 1.0 / 3;
		return 1.0;
	}
}
