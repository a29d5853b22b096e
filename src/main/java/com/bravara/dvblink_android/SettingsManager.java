/*
 * Keeps the app's settings in a private Android SharedPreferences file, storing every value as a
 * string. The constructor opens the file and then calls LoadSettings, which writes a default for
 * each key that is missing. AddOrUpdateValue turns any value into text with toString and applies
 * it at once. GetValueOrDefault reads that text back and parses it according to the runtime type
 * of the default it is given.
 */
package com.bravara.dvblink_android;

import android.app.Activity;
import android.content.SharedPreferences;

import com.bravara.dvblink_common.Settings;

public class SettingsManager extends Settings {
	/**
	 * Every read and write goes through this; it must be set before LoadSettings runs.
	 */
	SharedPreferences preferences_;
	public static final String RECOMMENDATION_PERIOD_KEY = "recommendation_period";
	public static final String CLIENT_ID_KEY = "client_id";
	public static final String EXTERNAL_PLAYER_SHOW_DLG_KEY = "external_player_show_dlg";
	public static final String EXTERNAL_PLAYER_SHOW_DLG_DEFAULT = "True";
	
	public SettingsManager(Activity parent){
		// The assignment has to come first because LoadSettings calls contains on these
		// preferences.
		preferences_ = parent.getSharedPreferences(Constants.SettingsFileName, Activity.MODE_PRIVATE);
		LoadSettings();
	}
	
	public String getClientID(){
		// The empty default is returned only when the stored value is empty, since LoadSettings
		// stores a random UUID on first run.
		return GetValueOrDefault(CLIENT_ID_KEY, "");
	}
	
	public String getExternalPlayerDlgShow(){
		return GetValueOrDefault(EXTERNAL_PLAYER_SHOW_DLG_KEY, EXTERNAL_PLAYER_SHOW_DLG_DEFAULT);			
	}
	
	public void setExternalPlayerDlgShow(String v){
		AddOrUpdateValue(EXTERNAL_PLAYER_SHOW_DLG_KEY, v);
	}
	
	/**
	 * Only keys absent from the file get a default, so values the user already saved stay as they
	 * are.
	 */
	protected void LoadSettings() {
	
		if (!preferences_.contains("server_name")){
			AddOrUpdateValue("server_name", "DVBLink TV Server");
		}
		if (!preferences_.contains("server_address"))
		{
			AddOrUpdateValue("server_address", "");
		}
		if (!preferences_.contains("server_port"))
		{
			// Stored as the text "8100", like every other non-string default here.
			AddOrUpdateValue("server_port", 8100);
		}
		if (!preferences_.contains("user_name"))
		{
			AddOrUpdateValue("user_name", "user");
		}
		if (!preferences_.contains("password")) 
		{
			AddOrUpdateValue("password", "admin");
		}
		if (!preferences_.contains("language")) 
		{
			AddOrUpdateValue("language", "English");
		}
		if (!preferences_.contains("audio_track")) 
		{
			AddOrUpdateValue("audio_track", "eng");
		}
		if (!preferences_.contains("bitrate")) 
		{
			AddOrUpdateValue("bitrate", 512L);
		}
		if (!preferences_.contains("video_scaling")) 
		{
			AddOrUpdateValue("video_scaling", "1/2");
		}
		if (!preferences_.contains("channel_sort_mode"))
		{
			AddOrUpdateValue("channel_sort_mode", CH_SORT_MODE_DEFAULT);
		}
		if (!preferences_.contains("transcoded_stream_type")){
			AddOrUpdateValue("transcoded_stream_type", "hls");
		}
		if (!preferences_.contains(EXTERNAL_PLAYER_SHOW_DLG_KEY)){
			AddOrUpdateValue(EXTERNAL_PLAYER_SHOW_DLG_KEY, EXTERNAL_PLAYER_SHOW_DLG_DEFAULT);
		}
		if (!preferences_.contains(CLIENT_ID_KEY)){
			// Generated once; on later runs the key exists, so the same id is kept.
			AddOrUpdateValue(CLIENT_ID_KEY, java.util.UUID.randomUUID().toString());
		}
		if (!preferences_.contains("transcoding_enabled")){
			AddOrUpdateValue("transcoding_enabled", true);
		}
	}

	@Override
	protected void SaveSettings() {
	}

	@Override
	protected boolean AddOrUpdateValue(final String key, final Object value) {
		SharedPreferences.Editor editor = preferences_.edit();
		// Numbers, booleans and enums all become text here, for example 512L becomes "512" and
		// true becomes "true".
		String svalue = value.toString();
		editor.putString(key, svalue);
		editor.apply();
	    // Always reports success; apply does not report whether the write to disk succeeded.
	    return true;
	}

	@SuppressWarnings("unchecked")
	@Override
	protected <T> T GetValueOrDefault(final String key, final T default_value) {
		String svalue = preferences_.getString(key, "");
		// A missing key and a stored empty string both yield the default, for example
		// server_address stored as "".
		if (svalue.isEmpty()) return default_value;
		T result = default_value;
		// The default's type picks the parser, for example a default of 0L with "512" stored
		// returns Long 512; parseLong and parseInt throw NumberFormatException on non-numeric
		// text, parseBoolean gives false for anything but "true" in any case, and valueOf throws
		// IllegalArgumentException for an unknown name.
		if (default_value instanceof String) {
			result = (T) svalue;
		}
		else if (default_value instanceof Boolean) {
			Boolean ret = Boolean.parseBoolean(svalue);
			result = (T) ret;
		}
		else if (default_value instanceof Long) {
			long ret = Long.parseLong(svalue);
			result = (T) (Long)ret;
		}
		else if (default_value instanceof Integer) {
			int ret = Integer.parseInt(svalue);			
			result = (T) (Integer)ret;
		}
		else if (default_value instanceof EChannelSortMode) {
			EChannelSortMode e = EChannelSortMode.valueOf(svalue);
			result = (T) e;
		}
		else if (default_value instanceof Enum) {
			// java does not allow instantiation of generic classes, so we are unable to create an instance of T type
			// we allow it work only for EChannelSortMode
		}
		// For types not handled above, result is still default_value.
		return result;
	}

}
