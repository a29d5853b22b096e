/*
 * Shows a scrollable TV program guide: a channel column, a horizontal timeline, and one program
 * bar per channel, all filled from server replies. Each server call sets `state_` to a matching
 * value, and `DataProcessing` later posts the reply to the UI thread, where it is dispatched by
 * that state to a process method. Those methods run as a chain: version, then refresh, streaming
 * capabilities, favorites, channels, initial guide data, recordings, mapped channels, profiles,
 * and finally channel logos. A scroll-watch thread polls the scroll position and loads guide data
 * for time ranges missing from `loaded_areas`, while a second thread moves the "now" marker.
 * Profile and like-this recommendations, favorites filtering, sorting and playback are layered on
 * the same rows through `channel_display_map`.
 */
package com.bravara.dvblink_android;

import DVBLink.DVBLink.R;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.util.Pair;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.bravara.dvblink_common.Channel;
import com.bravara.dvblink_common.ChannelIDList;
import com.bravara.dvblink_common.ChannelIdWithPrograms;
import com.bravara.dvblink_common.ChannelIdWithProgramsList;
import com.bravara.dvblink_common.ChannelsList;
import com.bravara.dvblink_common.ChannelsRequest;
import com.bravara.dvblink_common.DVBLinkChannelIdList;
import com.bravara.dvblink_common.EpgSearcher;
import com.bravara.dvblink_common.Favorite;
import com.bravara.dvblink_common.FavoriteChannelIDList;
import com.bravara.dvblink_common.FavoritesList;
import com.bravara.dvblink_common.FavoritesRequest;
import com.bravara.dvblink_common.MappedChannel;
import com.bravara.dvblink_common.MappedChannelList;
import com.bravara.dvblink_common.MappedChannelsRequest;
import com.bravara.dvblink_common.MappedChannelsResponse;
import com.bravara.dvblink_common.Profile;
import com.bravara.dvblink_common.ProfileCreator;
import com.bravara.dvblink_common.ProfileDelete;
import com.bravara.dvblink_common.ProfileIDList;
import com.bravara.dvblink_common.ProfileId;
import com.bravara.dvblink_common.ProfileRename;
import com.bravara.dvblink_common.ProfilesRequest;
import com.bravara.dvblink_common.ProfilesResponse;
import com.bravara.dvblink_common.Program;
import com.bravara.dvblink_common.ProviderProfilesList;
import com.bravara.dvblink_common.RecommendByProfiles;
import com.bravara.dvblink_common.RecommendLikeThis;
import com.bravara.dvblink_common.Recommendation;
import com.bravara.dvblink_common.RecommendationProgram;
import com.bravara.dvblink_common.RecommendationsList;
import com.bravara.dvblink_common.Recording;
import com.bravara.dvblink_common.RecordingsList;
import com.bravara.dvblink_common.RecordingsRequest;
import com.bravara.dvblink_common.RequestStream;
import com.bravara.dvblink_common.ResponseStream;
import com.bravara.dvblink_common.Serializer;
import com.bravara.dvblink_common.ServerCapabilities;
import com.bravara.dvblink_common.ServerSettingsList;
import com.bravara.dvblink_common.ServerVersion;
import com.bravara.dvblink_common.ServerVersionRequest;
import com.bravara.dvblink_common.Settings;
import com.bravara.dvblink_common.ShareTemplate;
import com.bravara.dvblink_common.ShareTemplateList;
import com.bravara.dvblink_common.StatusCode;
import com.bravara.dvblink_common.StopStream;
import com.bravara.dvblink_common.StreamInfoList;
import com.bravara.dvblink_common.StreamInfoRequest;
import com.bravara.dvblink_common.Transcoder;
import com.bravara.dvblink_common.Utils;

import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Acts as the scroll listener for all three scrollers, as the touch listener for every program
 * bar, and as the click listener for channel items, the date controls and the bottom-bar buttons.
 */
public class GuideActivity extends BaseActivity
		implements ScrollViewListener, View.OnTouchListener, View.OnClickListener {
	/**
	 * Set in the constructor so the connection-timeout thread in `requestGetVersion` can reach the
	 * UI thread through `runOnUiThread`.
	 */
	private static GuideActivity _activity;

	public static GuideActivity getInstance()
	{
		return _activity;
	}

	protected String play_channel_name_;

	/**
	 * Passed to `ServerVersion.available` in `processGetVersion` to decide whether send-to is
	 * supported.
	 */
	final Character SENDTO_SERVER_VERSION = 0x36;

	/**
	 * Request codes passed to `startActivityForResult`; `onActivityResult` uses them to tell which
	 * child activity returned.
	 */
	final int program_activity_req_code = 100;
	final int play_activity_req_code = 101;
	final int search_activity_req_code = 102;
	final int settings_activity_req_code = 103;
	final int list_activity_req_code = 104;
	/**
	 * Item ID of the search action added in `onCreateOptionsMenu` and matched in
	 * `onOptionsItemSelected`.
	 */
	final int menu_search_epg_cmd = 1009;

	final int channel_update_margin = 10;
	final int sort_by_name = 0;
	final int sort_by_number = 1;

	/**
	 * All times in this class are UTC seconds: 12 * 3600 = 43,200 seconds is one loading step, and
	 * 14 * 24 * 3600 = 1,209,600 seconds is the full width of every guide bar and of the date
	 * picker range.
	 */
	final int sec_per_hour = 3600;
	final long epg_loading_step = 12 * sec_per_hour;
	final long recommendation_loading_step = 12 * sec_per_hour;
	final long guidebar_length = 14 * 24 * sec_per_hour;

	/**
	 * Starts at 48 but is replaced in `guideModeCreated` by the `guide_item_height` dimension, so
	 * channel rows and guide rows get the same height.
	 */
	int layout_item_height = 48;
	/**
	 * Window of the most recent `requestEpg` or `requestChannelEpg`, read back by `processEpg`
	 * when the reply arrives.
	 */
	long requested_start_time = 0;
	long requested_end_time = 0;
	
	LinearLayout sortingLayout;
	LinearLayout profilesLayout;
	LinearLayout favoritesLayout;
	final int[] sortingIcons = new int[] {
		R.drawable.button_list_abc,
		R.drawable.button_list_123
	};

	MenuItem search_menu_item = null;
	MotionEvent prev_motion_event_ = null;

	/**
	 * Maps channel ID to its channel item and guide row. It is replaced with a new empty map by
	 * `clearEPG` and `clearChannels`, and refilled by `processChannels`.
	 */
	HashMap<String, ChannelRef> channel_display_map = null;
	FavoritesList favorites_list = null;
	/**
	 * Channels covered by the pending guide request; `processInitialEpg` marks each of them loaded
	 * and then clears this.
	 */
	List<String> pending_epg_channels_ = null;

	/**
	 * Server stream handle, or -1 when none is held. `processPlayChannel` sets it and
	 * `processStopPlay` resets it. While it is set, returning from the player or the program
	 * screen only stops the stream.
	 */
	protected long play_channel_handle_ = -1;
	protected String play_dvblink_channel_id = "";
	
	private ObservableScrollView time_scroller = null;
	private ObservableScrollView guide_scroller = null;
	private ObservableVertScrollView channel_scroller = null;
	LinearLayout channel_container = null;

	EpgView epg_container = null;

	public boolean social_supported_ = false;

	/**
	 * Each watcher thread loops until its exit flag is set. `stopScrollWatchThread` and
	 * `stopNowThread` set the flag and join the thread.
	 */
	Thread scroll_watch_thread_ = null;
	boolean scroll_thread_exit_flag_ = false;

	Thread now_watch_thread_ = null;
	boolean now_thread_exit_flag_ = false;
	int sort_mode = 0; 	// 0 - sort by name, 1 - sort by number

	/**
	 * Latest mapped-channel reply; `enableLikeDislike` and `enableCreateProfile` search it to
	 * decide which program-screen actions to offer.
	 */
	MappedChannelsResponse mapped_channels = null;
	/**
	 * Index 0 is always the "None" entry (no profile). In like-this mode an extra like-this entry
	 * is kept as the last element, and `selectedProfile` indexes into this list.
	 */
	ArrayList<ProfileRecommendation> profiles = new ArrayList<ProfileRecommendation>();
	int selectedProfile = 0;
	int selectedFavorite = 0;

	/**
	 * Set by `processCreateProfile` and consumed by `processProfiles`, which selects the new
	 * profile once the reloaded list contains its ID.
	 */
	String just_created_profile_id = null;

	boolean likeThisMode = false;
	public int colorItemStroke;
	public int colorItemText;
	public int colorItemTextShaded;
	public int colorItemFill;
	public int colorItemFillShaded;
	boolean useProgramColors = true;
	boolean epg_loaded = false;

	/**
	 * Time ranges already requested from the server, kept in ascending order by `addLoadedArea`.
	 * `getLoadingArea` trims new requests against them.
	 */
	ArrayList<Pair<Long, Long>> loaded_areas = new ArrayList<Pair<Long, Long>>();
	public Bitmap hd_bmp_;
	public Bitmap star_none_bmp_;
	public Bitmap star_half_bmp_;
	public Bitmap star_full_bmp_;
	public Bitmap record_bmp_;
	public Bitmap record_series_bmp_;
	public Bitmap warning_bmp_;
	String like_this_string;
	public String no_program_information_string;
	/**
	 * Window covered by the last profile recommendation request; `checkScrollData` requests again
	 * when the visible range leaves it.
	 */
	protected long recommendation_start_time = -1;
	protected long recommendation_end_time = -1;

	/**
	 * When set, `processRecordings` skips the mapped-channel and profile reload once, then clears
	 * the flag. It is used after a recording change refreshes one channel.
	 */
	boolean do_not_request_recommedations = false;

	/**
	 * Like-this request inputs, kept so that `startListMode` can pass them to the list screen.
	 */
	String like_this_dvblink_channel_id = "";
	long like_this_start_time = 0;
	long like_this_end_time = 0;

	boolean show_logo = true;
	boolean send_to_supported = false;

	int pickerTheme;

	/**
	 * Servers whose build is at least this number get the `timeshifting_mode_1` setting stored as
	 * true in `processGetVersion`.
	 */
	final int TIMESHIFTING_MODE_1_BUILD = 13130;

	/**
	 * Ties a channel's item in the left column to its horizontal row in the guide; `loaded`
	 * records whether guide data has arrived for that row.
	 */
	class ChannelRef
	{
		public ChannelItem channel_item;
		public LinearLayout epg_container;
		public boolean loaded = false;

		public ChannelRef() {
		}
	}

	/**
	 * `state_` stays NONE until `guideModeCreated` sets READY. Every request method requires
	 * READY, so no request can start before the layout exists.
	 */
	public GuideActivity() {
		super();

		_activity = this;
		state_ = EGuideActivityState.EGAS_NONE;
		channel_display_map = new HashMap<String, ChannelRef>();
		channel_id_list_ = new ArrayList<String>();
		scroller_data_ = new ScrollerData();				
	}

	/**
	 * Stops both watcher threads before dropping fields, because the threads post work that reads
	 * the scrollers and scroller data.
	 */
	protected void clearAll()
	{
		stopNowThread();
		stopScrollWatchThread();

		clearEPG();
		clearChannels();
		profiles = null;
		profilesLayout = null;
		favoritesLayout = null;
		sortingLayout = null;
		record_bmp_ = null;
		record_series_bmp_ = null;
		hd_bmp_ = null;
		star_full_bmp_ = null;
		star_half_bmp_ = null;
		star_none_bmp_ = null;
		warning_bmp_ = null;
		search_menu_item = null;
		prev_motion_event_ = null;
		channel_display_map = null;
		channel_id_list_ = null;
		scroller_data_ = null;
		pending_epg_channels_ = null;
		time_scroller = null;
		guide_scroller = null;
		channel_scroller = null;
	}

	/**
	 * Loads settings, theme colors and bitmaps, builds the guide layout, and then either sends the
	 * user to server selection or starts the request chain with a version query.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		try
		{
			// Reads sort mode, program-color and logo settings first, because
			// `customizeGuideActionBar` and `processChannels` depend on them.
			getSettings();

			colorItemFill = Common.getColorFromAttribute(this, R.attr.guideItemFillColor);
			colorItemFillShaded = Common.getColorFromAttribute(this,R.attr.guideItemShadedFillColor);
			colorItemStroke = Common.getColorFromAttribute(this, R.attr.screenBoundsColor);
			colorItemText = Common.getColorFromAttribute(this, R.attr.guideItemTextColor);
			colorItemTextShaded = Common.getColorFromAttribute(this, R.attr.guideItemShadedTextColor);

			TypedValue typed_value = new TypedValue();
			this.getTheme().resolveAttribute(R.attr.hdBmp, typed_value, true);
			hd_bmp_ = BitmapFactory.decodeResource(this.getResources(), typed_value.resourceId);

			this.getTheme().resolveAttribute(R.attr.starFullBmp, typed_value, true);
			star_full_bmp_ = BitmapFactory.decodeResource(this.getResources(), typed_value.resourceId);

			this.getTheme().resolveAttribute(R.attr.starHalfBmp, typed_value, true);
			star_half_bmp_ = BitmapFactory.decodeResource(this.getResources(), typed_value.resourceId);
	
			this.getTheme().resolveAttribute(R.attr.starNoneBmp, typed_value, true);
			star_none_bmp_ = BitmapFactory.decodeResource(this.getResources(), typed_value.resourceId);
	
			record_bmp_ = BitmapFactory.decodeResource(this.getResources(), R.drawable.flag_reconce_light);
			record_series_bmp_ = BitmapFactory.decodeResource(this.getResources(), R.drawable.flag_recseries_light);
			warning_bmp_ = BitmapFactory.decodeResource(this.getResources(), R.drawable.flag_recconflict_light);

			like_this_string = language_manager_.GetString(LocaleStrings.IDS_LIKE_THIS);
			no_program_information_string = language_manager_.GetString(LocaleStrings.IDS_NO_PROGINFO_AVAILABLE);

			// The date picker dialog uses the dark holo theme only when the activity runs
			// `AppTheme`, and the light one otherwise.
			pickerTheme = (themeId == R.style.AppTheme) ? AlertDialog.THEME_HOLO_DARK : AlertDialog.THEME_HOLO_LIGHT;

			do_not_request_recommedations = false;
			// `startGuideMode` ends with `state_` at READY (through `guideModeCreated`), which
			// `requestGetVersion` needs in order to send anything.
			startGuideMode(); // initial mode
	
			// The profile index from the intent is stored now but only takes effect in
			// `processProfiles`, once the server's profiles fill the list.
			if (getIntent().hasExtra("selected_profile")) {
				selectedProfile = getIntent().getIntExtra("selected_profile", 0);
			}

			// Without a data provider there is no server to query, so the user is sent to server
			// selection and this activity finishes.
			if(data_provider_ == null)
				startSelectServerActivity();
			else
				requestGetVersion();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Builds the sorting, favorites and profiles spinners plus the list-mode icon in the action
	 * bar. The profile list is reset to its single "None" entry.
	 */
	protected void customizeGuideActionBar() {
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayShowCustomEnabled(true);
		actionBar.setDisplayOptions(actionBar.getDisplayOptions() | ActionBar.DISPLAY_SHOW_CUSTOM);

		Settings.EChannelSortMode e_sort_mode = settings_.getChannelSortMode();
		// Converts the stored enum into the 0/1 index that also selects the icon in
		// `sortingIcons`.
		sort_mode = (e_sort_mode == Settings.EChannelSortMode.CH_SORT_MODE_NAME) ? sort_by_name : sort_by_number;

		// replace custom view
		actionBar.setCustomView(R.layout.guide_top_bar);
	 	final String[] strSorting = new String[] {
			language_manager_.GetString(LocaleStrings.IDS_SORT_BY_NAME),
			language_manager_.GetString(LocaleStrings.IDS_SORT_BY_NUMBER)
		};

		sortingLayout = (LinearLayout) findViewById(R.id.sorting_layout);
		Common.customizeSpinner(sortingLayout, language_manager_.GetString(LocaleStrings.IDS_SORTING), sortingIcons[sort_mode]);

		TextView tv = (TextView)sortingLayout.findViewById(R.id.spinner_label);
		if(tv != null) {
			if(narrow_mode)
				tv.setVisibility(View.GONE);
			else
				tv.setVisibility(View.VISIBLE);
		}
		
		// Also writes the sort mode back to settings and swaps the spinner icon.
		changeSortingLabel(sort_mode);
 
		sortingLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Spinner and icon clicks are ignored unless no request is pending.
				if(state_ == EGuideActivityState.EGAS_READY)
					showSortingDialog(strSorting, sortingIcons, sort_mode, v);
			}			
		});
		enableSortingSpinner();
 
		favoritesLayout = (LinearLayout) findViewById(R.id.favorites_layout);
		Common.customizeSpinner(favoritesLayout, language_manager_.GetString(LocaleStrings.IDS_FAVORITES), R.drawable.button_list_favorites);

		tv = (TextView)favoritesLayout.findViewById(R.id.spinner_label);
		if(tv != null) {
			if(narrow_mode)
				tv.setVisibility(View.GONE);
			else
				tv.setVisibility(View.VISIBLE);
		}
 		favoritesLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(state_ == EGuideActivityState.EGAS_READY)
					showFavoritesDialog(v);
			}			
		});
		// Kept hidden until `processFavorites` finds at least one server favorite.
		favoritesLayout.setVisibility(View.GONE);

		// Seeds the invariant entry at index 0 with an empty ProfileId, meaning "no profile".
		if(profiles == null) {
			profiles = new ArrayList<ProfileRecommendation>();
		}
		profiles.clear();
		ProfileRecommendation rec = new ProfileRecommendation();
		Profile none = new Profile();
		none.ProfileName = language_manager_.GetString(LocaleStrings.IDS_NONE);
		none.ProfileId = "";
		rec.profile = none;
		profiles.add(rec);

		profilesLayout = (LinearLayout) findViewById(R.id.profiles_layout);
		Common.customizeSpinner(profilesLayout, language_manager_.GetString(LocaleStrings.IDS_PROFILES), R.drawable.button_list_profile);

		// With only the "None" entry present, this resets `selectedProfile` to 0, hides the list
		// label and shows the profiles spinner.
		onSelectProfile(selectedProfile);

		tv = (TextView)profilesLayout.findViewById(R.id.spinner_label);
		if(tv != null) {
			if(narrow_mode)
				tv.setVisibility(View.GONE);
			else
				tv.setVisibility(View.VISIBLE);
		}

		profilesLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(state_ == EGuideActivityState.EGAS_READY)
					showProfilesDialog(v);
			}
		});
		// Hidden here; `enableProfilesSpinner`, called from `onSelectProfile` and
		// `processProfiles`, makes it visible again.
		profilesLayout.setVisibility(View.GONE);

		ImageView list_mode = (ImageView)findViewById(R.id.list_label);
		list_mode.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(state_ == EGuideActivityState.EGAS_READY)
					startListMode();
			}
		});
	}

	/**
	 * Shows the profiles spinner and enables it only when there is more than the "None" entry. For
	 * example, with only "None" the size is 1 and the spinner stays disabled.
	 */
	protected void enableProfilesSpinner() {
		if(profilesLayout != null) {
			profilesLayout.setVisibility(View.VISIBLE);
			boolean enable = profiles.size() > 1;
			int color = getResources().getColor(enable ? R.color.spinner_enable : R.color.spinner_disable);
			profilesLayout.setEnabled(enable);
			TextView tv = (TextView)profilesLayout.findViewById(R.id.spinner_label);
			if(tv != null)
				tv.setTextColor(color);
	
			ImageView iv = (ImageView)profilesLayout.findViewById(R.id.spinner_icon);
			iv.setEnabled(enable);
			// The icon's selected state signals that a real profile (index above 0) is active.
			iv.setSelected(selectedProfile > 0);
			iv.invalidate();
			iv.requestLayout();
			profilesLayout.invalidate();
		}
	}
	
	/**
	 * Always enables the sorting spinner and marks its icon selected.
	 */
	protected void enableSortingSpinner() {
		if(sortingLayout != null) {
			int color = getResources().getColor(R.color.spinner_enable);
			sortingLayout.setEnabled(true);

			TextView tv = (TextView)sortingLayout.findViewById(R.id.spinner_label);
			if(tv != null)
				tv.setTextColor(color);
	
			ImageView iv = (ImageView)sortingLayout.findViewById(R.id.spinner_icon);
			iv.setEnabled(true);
			iv.setSelected(true);
			sortingLayout.invalidate();
		}
	}
		
	/**
	 * Labels the four bottom-bar buttons and gives them all the width of the widest title, so they
	 * line up. A width of 0 from `calcTextWidth` leaves the layout widths unchanged.
	 */
	protected void customizeGuideBottomBar() {
		View v = findViewById(R.id.bottom_bar);
		String titles[] = new String[] {
				language_manager_.GetString(LocaleStrings.IDS_CHANNELS_AND_GUIDE_PAGE_TITLE),
				language_manager_.GetString(LocaleStrings.IDS_RECORDED_TV_PAGE_TITLE),
				language_manager_.GetString(LocaleStrings.IDS_SCHEDULES),
				language_manager_.GetString(LocaleStrings.IDS_SETTINGS_PAGE_TITLE)
		};

		View btn = v.findViewById(R.id.guide_bottom_button);
		btn.setOnClickListener(this);

		TextView tv = (TextView) btn.findViewById(R.id.bottom_button_text);

		int wd = Common.calcTextWidth(tv, titles);
		
		if(wd != 0) {
			RelativeLayout row = (RelativeLayout) btn;
			row.setLayoutParams(new TableRow.LayoutParams(wd, ViewGroup.LayoutParams.WRAP_CONTENT));
		}

		if (tv != null)
			tv.setText(titles[0]);

		ImageView image = (ImageView) btn.findViewById(R.id.bottom_button_icon);
		Bitmap bmp_src = BitmapFactory.decodeResource(getResources(), R.drawable.button_bottom_tvguide);
		// Only the guide button's icon is recolored, marking it as the current page.
		Common.changeBitmapColor(bmp_src, image, Color.BLUE);

		btn = v.findViewById(R.id.recorded_bottom_button);
		if(wd != 0) {
			RelativeLayout row = (RelativeLayout) btn;
			row.setLayoutParams(new TableRow.LayoutParams(wd, ViewGroup.LayoutParams.WRAP_CONTENT));
		}
		btn.setOnClickListener(this);

		tv = (TextView) btn.findViewById(R.id.bottom_button_text);
		if (tv != null)
			tv.setText(titles[1]);


		image = (ImageView) btn.findViewById(R.id.bottom_button_icon);
		image.setImageResource(R.drawable.button_bottom_recordedtv);

		btn = v.findViewById(R.id.schedule_bottom_button);
		if(wd != 0) {
			RelativeLayout row = (RelativeLayout) btn;
			row.setLayoutParams(new TableRow.LayoutParams(wd, ViewGroup.LayoutParams.WRAP_CONTENT));
		}
		btn.setOnClickListener(this);

		tv = (TextView) btn.findViewById(R.id.bottom_button_text);
		if (tv != null)
			tv.setText(titles[2]);

		image = (ImageView) btn.findViewById(R.id.bottom_button_icon);
		image.setImageResource(R.drawable.button_bottom_schedule);

		btn = v.findViewById(R.id.settings_bottom_button);
		if(wd != 0) {
			RelativeLayout row = (RelativeLayout) btn;
			row.setLayoutParams(new TableRow.LayoutParams(wd, ViewGroup.LayoutParams.WRAP_CONTENT));
		}

		btn.setOnClickListener(this);

		tv = (TextView) btn.findViewById(R.id.bottom_button_text);
		if (tv != null)
			tv.setText(titles[3]);

		image = (ImageView) btn.findViewById(R.id.bottom_button_icon);
		image.setImageResource(R.drawable.button_bottom_settings);
	}

	/**
	 * Inflates the guide layout, then `guideModeCreated` binds the scrollers and sets READY before
	 * the bars are customized.
	 */
	protected void startGuideMode() {
		setContentView(R.layout.guide_activity);
		guideModeCreated();
		setSupportProgressBarIndeterminateVisibility(false);

		customizeGuideActionBar();
		customizeGuideBottomBar();

		RelativeLayout rl = (RelativeLayout) findViewById(R.id.date_layout);
		rl.setOnClickListener(this);

		ImageView image = (ImageView) findViewById(R.id.date_picker);
		image.setOnClickListener(this);

		channel_container = (LinearLayout) findViewById(R.id.channel_container);
	}

	/**
	 * Pops up the sort choices as a list dialog anchored at the spinner's screen position.
	 * Choosing an item calls `onSortChannels` only while READY.
	 */
	protected void showSortingDialog(String[] strings, int[] images, int selected, View anchor) {
		if(state_ == EGuideActivityState.EGAS_READY)
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(this);

			LinearLayout ll = (LinearLayout) getLayoutInflater().inflate(R.layout.pop_up_window, (ViewGroup) findViewById(R.id.pop_up_window));
			ListView list = (ListView) ll.findViewById(R.id.pop_up_list_view);
			builder.setView(ll);
			final android.app.AlertDialog dialog = builder.create();

			RelativeLayout rl = (RelativeLayout) getLayoutInflater().inflate(R.layout.spinner_row, (ViewGroup) findViewById(R.id.spinner_row));
			TextView tv = (TextView) rl.findViewById(R.id.spinner_row_text);
			ImageView iv = (ImageView) rl.findViewById(R.id.spinner_row_icon);
			// A spinner row is inflated only to measure text and icon, so the dialog can be as
			// wide as its longest entry.
			int wd = getDropDownWidth(tv, strings, iv);

			list.setAdapter(new TextIconAdapter(this, strings, images, selected));

			list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					if(state_ == EGuideActivityState.EGAS_READY)
						onSortChannels(position);
					dialog.dismiss();
				}
			});

			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog.setCanceledOnTouchOutside(true);
			dialog.show();

			// Dialog window coordinates are set after `show`, with top-start gravity, so the
			// dialog's corner lands on the anchor's top-left screen point.
			int[] coord = { 0, 0 };
			anchor.getLocationOnScreen(coord);
			WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
			lp.copyFrom(dialog.getWindow().getAttributes());
			lp.width = wd;
			lp.gravity = Gravity.START | Gravity.TOP;
			lp.x = coord[0];
			lp.y = coord[1];
			dialog.getWindow().setAttributes(lp);
		}
	}

	/**
	 * Lists profile names in a dialog. Tapping a row selects it, while the row's delete and edit
	 * icons lead to confirmation or renaming.
	 */
	protected void showProfilesDialog(View anchor) {
		if(profiles != null && state_ == EGuideActivityState.EGAS_READY)
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(this);

			LinearLayout ll = (LinearLayout) getLayoutInflater().inflate(R.layout.pop_up_window, (ViewGroup) findViewById(R.id.pop_up_window));
			ListView list = (ListView) ll.findViewById(R.id.pop_up_list_view);
			builder.setView(ll);
			final android.app.AlertDialog dialog = builder.create();
			dialog.getWindow().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.black)));

			ArrayList<String> arProfiles = new ArrayList<String>(profiles.size());
			for (int idx = 0; idx < profiles.size(); ++idx) {
				Profile prf = profiles.get(idx).profile;
				arProfiles.add(idx, prf.ProfileName);
			}
			String[] strings = arProfiles.toArray(new String[arProfiles.size()]);

            // The delete and edit icons carry their row position as the view tag. Any click
            // dismisses the dialog, even when the action is skipped because a request is pending.
            View.OnClickListener listener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(state_ == EGuideActivityState.EGAS_READY)
                    {
                        if (v.getId() == R.id.profiles_row_delete) {
                            int position = (Integer) v.getTag();
                            showConfirmDialog(position);
                        } else if (v.getId() == R.id.profiles_row_edit) {
                            int position = (Integer) v.getTag();
                            onRenameProfile(position);
                        }
                    }
                    dialog.dismiss();
                }
            };

			// Keeps the highlighted row in range; an index left over from a shorter list falls
			// back to "None".
			if(selectedProfile < 0 || selectedProfile >= profiles.size())
				selectedProfile = 0;

            list.setAdapter(new ProfilesAdapter(this, listener, strings, selectedProfile, true, likeThisMode));

            list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					onSelectProfile(position);
					dialog.dismiss();
				}
			});
	
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog.setCanceledOnTouchOutside(true);
	        dialog.show();

	        int[] coord = {0, 0};
	        anchor.getLocationOnScreen(coord);
		    WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
		    lp.copyFrom(dialog.getWindow().getAttributes());
		    lp.gravity = Gravity.START|Gravity.TOP;
		    lp.x = coord[0];
		    lp.y = coord[1];
		    dialog.getWindow().setAttributes(lp);
		}
	}

	/**
	 * Index 0 is the "None" entry and cannot be removed. Before the request goes out, the
	 * recommendations are cleared and the selection is reset to "None".
	 */
	private void onRemoveProfile(int index) {
		if (index != 0) {
			clearRecommendations();
			selectedProfile = 0;
			showListModeLabel(false);

			String id = profiles.get(index).profile.ProfileId;
			requestRemoveProfile(id);
		}
	}

	/**
	 * Index 0 ("None") cannot be renamed. The dialog starts with the current name, updates the
	 * local entry on OK, and sends the rename; `processRenameProfile` then reloads the list from
	 * the server.
	 */
	private void onRenameProfile(int index) {
		if (index != 0) {
			final String id = profiles.get(index).profile.ProfileId;
			final int idx = index;
			String new_name = profiles.get(index).profile.ProfileName;
			final EditText edit = new EditText(this);
			edit.setText(new_name);
			edit.setTextColor(getResources().getColor(R.color.white));

			new AlertDialog.Builder(this, android.R.style.Theme_Holo_Panel)
					.setTitle(language_manager_.GetString(LocaleStrings.IDS_ENTER_PROFILE_NAME))
					.setView(edit)
					.setPositiveButton(language_manager_.GetString(LocaleStrings.IDS_DLG_BUTTON_OK), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							String name = edit.getText().toString();
							profiles.get(idx).profile.ProfileName = name;
							requestRenameProfile(id, name);
						}
					}).setNegativeButton(language_manager_.GetString(LocaleStrings.IDS_CANCEL_MENU_ITEM), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					// Canceled.
				}
			}).show();
		}
	}

	/**
	 * Every request method follows the same pattern: require a provider and READY, set the state
	 * that `DataProcessing` dispatches on, show progress, then call the provider.
	 */
	protected void requestRemoveProfile(String id) {
		if(data_provider_ != null  && state_ == EGuideActivityState.EGAS_READY) {
			ProfileDelete pd = new ProfileDelete();
			pd.ProfileId = id;
			state_ = EGuideActivityState.EGAS_REMOVE_PROFILE;
			activateProgressBar(true);
			data_provider_.RemoveProfile(pd);
		}
	}

	/**
	 * The server reply carries nothing needed here, so the full profile list is simply requested
	 * again.
	 */
	protected void processRemoveProfile() {
		state_ = EGuideActivityState.EGAS_READY;
		activateProgressBar(false);
		requestProfiles();
	}

	protected void requestRenameProfile(String id, String new_name) {
		if(data_provider_ != null  && state_ == EGuideActivityState.EGAS_READY) {
			ProfileRename pr = new ProfileRename();
			pr.ProfileId = id;
			pr.ProfileName = new_name;
			state_ = EGuideActivityState.EGAS_RENAME_PROFILE;
			activateProgressBar(true);
			data_provider_.RenameProfile(pr);
		}
	}

	protected void processRenameProfile() {
		state_ = EGuideActivityState.EGAS_READY;
		activateProgressBar(false);
		requestProfiles();
	}

	/**
	 * The reply is handled by `processProfiles`.
	 */
	protected void requestProfiles() {
		if(data_provider_ != null  && state_ == EGuideActivityState.EGAS_READY) {
			state_ = EGuideActivityState.EGAS_REQUESTING_PROFILES;
			activateProgressBar(true);

			ProfilesRequest request = new ProfilesRequest();
			data_provider_.GetProfiles(request);
		}
	}
	
	/**
	 * Rebuilds `profiles` as "None" followed by every profile from every provider, each tagged
	 * with its provider ID. It restores a selection, and then starts logo loading, which ends the
	 * startup chain.
	 */
	protected void processProfiles() {
		try {
			state_ = EGuideActivityState.EGAS_READY;
			activateProgressBar(false);
			if(profiles == null) {
				profiles = new ArrayList<ProfileRecommendation>();
			}
			profiles.clear();
			ProfileRecommendation rec = new ProfileRecommendation();
			Profile none = new Profile();
			none.ProfileName = language_manager_.GetString(LocaleStrings.IDS_NONE);
			none.ProfileId = "";
			rec.profile = none;
			rec.providerId = "";
			profiles.add(rec);
			
			if(response_ instanceof ProfilesResponse) {
				ProfilesResponse pr = (ProfilesResponse) response_;
				ArrayList<ProviderProfilesList> ar = pr.list();
				for(ProviderProfilesList ppl : ar)
				{
					ArrayList<Profile> profiles_array = ppl.list();
					for(Profile prf : profiles_array)
					{
						ProfileRecommendation rec1 = new ProfileRecommendation();
						rec1.providerId = ppl.ProviderId;
						rec1.profile = prf;
						profiles.add(rec1);
					}
				}
			}

			// After a create, selects the new profile by ID. If the ID is not in the list, the
			// selection stays at 0 and the ID is kept for the next reload.
			if(just_created_profile_id != null) {
				selectedProfile = 0;
				for(int idx = 0; idx < profiles.size(); ++idx) {
					ProfileRecommendation prec = profiles.get(idx);
					if (prec.profile.ProfileId.equals(just_created_profile_id))
					{
						selectedProfile = idx;
						just_created_profile_id = null;
						break;
					}
				}
			}
			
			enableProfilesSpinner();
			// Applies a selection carried over from the intent, a child activity or a creation,
			// now that the list holds that index.
			if(selectedProfile != 0) 
				onSelectProfile(selectedProfile);

		} catch (Exception e) {
		}

		enableSortingSpinner();
		// Logos are downloaded on a `BitmapLoader` thread; `loadChannelLogo` returns the state to
		// READY when it finishes.
		if(show_logo) {
			HashMap<String, Bitmap> map = new HashMap<String, Bitmap>();
			new BitmapLoader(map).start();
		}
	}

	/**
	 * Asks for recommendations covering 12 hours from the left edge of the visible guide. For
	 * example, if that edge maps to time T, the window is T to T + 43,200, and it is saved so
	 * later scrolls can tell when to ask again.
	 */
	protected void requestRecommendByProfile(String profile_id) {
		if(data_provider_ != null  && state_ == EGuideActivityState.EGAS_READY) {
			Rect outRect = new Rect();
			guide_scroller.getDrawingRect(outRect);
			int start_x = outRect.left;
			recommendation_start_time = TimeLineBuilder.PixToGridTime(this, start_x);
			recommendation_end_time = recommendation_start_time + recommendation_loading_step;
			RecommendByProfiles request = new RecommendByProfiles();
			request.StartTime = recommendation_start_time;
			request.EndTime = recommendation_end_time;
			request.ExtendedEpg = true;
			request.Profiles = new ProfileIDList();
			request.Profiles.add(profile_id);
			state_ = EGuideActivityState.EGAS_RECOMMED_BY_PROFILE;
			activateProgressBar(true);
			data_provider_.Recommend(request);
		}
	}

	/**
	 * Stores the list on the selected profile's entry, marks the matching programs on the bars,
	 * and shows the list-mode icon.
	 */
	protected void processRecommendByProfiles() {
		try {
			state_ = EGuideActivityState.EGAS_READY;
			activateProgressBar(false);
			if(response_ instanceof RecommendationsList) {
				ProfileRecommendation rec = profiles.get(selectedProfile);
				rec.recommendationList = (RecommendationsList) response_;
				applyRecommendations((RecommendationsList) response_);
				showListModeLabel(true);
			}
			enableProfilesSpinner();
		} catch (Exception e) {
		}
	}

	/**
	 * Looks up the display name by channel ID.
	 */
	protected String getChannelName(String id) {
		ChannelRef channelRef = channel_display_map.get(id);
		return channelRef.channel_item.channel_.Name;
	}

	/**
	 * Reverse lookup from the server-side channel ID to the guide's channel ID by a linear scan of
	 * the displayed channels; returns an empty string when no displayed channel matches.
	 */
	protected String getChannelId(String id) {
		// search by dvblink id
		for(Map.Entry<String, ChannelRef> entry : channel_display_map.entrySet()) {
			ChannelRef ref = entry.getValue();
			if (ref.channel_item.channel_.DVBLinkID.equals(id)) {
				return ref.channel_item.channel_.ID;
			}
		}
		return "";
	}

	/**
	 * Removes recommendation marks from every bar; empty placeholder bars are only redrawn.
	 */
	protected void clearRecommendations() {
		for(Map.Entry<String, ChannelRef> entry : channel_display_map.entrySet()) {
			ChannelRef channel_ref = entry.getValue();
			for(int idx = 0; idx < channel_ref.epg_container.getChildCount(); ++idx) {
				View child = channel_ref.epg_container.getChildAt(idx);
				if(child instanceof GuideBar) {
					GuideBar bar = (GuideBar)child;
					bar.clearRecommendations();
				} else if(child instanceof GuideBar.EmptyGuideBar) {
					child.invalidate();
				}
			}
		}
	}

	/**
	 * Maps each recommendation to a displayed channel through `getChannelId`, then hands it to
	 * that channel's program bar.
	 */
	protected void applyRecommendations(RecommendationsList recommendationsList) {
		try {
			for (Recommendation recommendation : recommendationsList.list()) {
				String dvblink_channel_id = recommendation.DVBLinkID;
				String channel_id = getChannelId(dvblink_channel_id);
				ChannelRef channel_ref = channel_display_map.get(channel_id);
				// A channel that is not displayed has no bar to mark.
				if(channel_ref == null)
					continue;
				for(int idx = 0; idx < channel_ref.epg_container.getChildCount(); ++idx) {
					View child = channel_ref.epg_container.getChildAt(idx);
					if(child instanceof GuideBar) {
						GuideBar bar = (GuideBar)child;
						if(bar.channel_id_.equals(channel_id))
							bar.setRecommendations(recommendation);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The list-mode icon is shown only while some recommendations are applied.
	 */
	protected void showListModeLabel(boolean show) {
		ActionBar actionBar = getSupportActionBar();
		ImageView iv = (ImageView)actionBar.getCustomView().findViewById(R.id.list_label);
		iv.setVisibility(show ? View.VISIBLE : View.GONE);
	}

	@Override
	public void DataProcessing(final String command, final Object result_data) {
		Utils.trace("GuideActivity.DataProcessing start");
		// Stored in a field because the process methods read `response_` rather than taking it as
		// a parameter.
		response_ = result_data;
		// Any reply proves the server is reachable, so the pending connection-error dialog is
		// cancelled.
		skipTimeoutThread();
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Utils.trace("GuideActivity.DataProcessing run() start");
				if (state_ == EGuideActivityState.EGAS_REQUESTING_CHANNELS) {
					processChannels();
				} else if (state_ == EGuideActivityState.EGAS_REQUESTING_INITIAL_EPG)
					processInitialEpg();
				else if (state_ == EGuideActivityState.EGAS_REQUESTING_EPG)
					processEpg();
				else if (state_ == EGuideActivityState.EGAS_REQUESTING_CHANNEL_EPG)
					processChannelEpg();
				else if (state_ == EGuideActivityState.EGAS_REQUESTING_STOP_PLAY)
					processStopPlay();
				else if (state_ == EGuideActivityState.EGAS_REQUESTING_STREAM_CAPS)
					processStreamCaps();
				else if (state_ == EGuideActivityState.EGAS_REQUESTING_PROFILES)
					processProfiles();
				else if (state_ == EGuideActivityState.EGAS_RENAME_PROFILE)
					processRenameProfile();
				else if (state_ == EGuideActivityState.EGAS_REMOVE_PROFILE)
					processRemoveProfile();
				else if (state_ == EGuideActivityState.EGAS_RECOMMED_BY_PROFILE)
					processRecommendByProfiles();
				else if (state_ == EGuideActivityState.EGAS_LIKE_THIS)
					processLikeThis();
				else if (state_ == EGuideActivityState.EGAS_REQUESTING_RECORDINGS_INFO)
					processRecordings();
				else if (state_ == EGuideActivityState.EGAS_REQUEST_MAPPED_CHANNELS)
					processMappedChannels();
				else if (state_ == EGuideActivityState.EGAS_CREATE_PROFILE)
					processCreateProfile();
				else if (state_ == EGuideActivityState.EGAS_REQUESTING_FAVORITES)
					processFavorites();
				else if (state_ == EGuideActivityState.EGAS_REQUESTING_STREAM_INFO)
					processStreamInfo();
				else if (state_ == EGuideActivityState.EGAS_REQUESTING_PLAY_CHANNEL)
					processPlayChannel();
				else if(state_ == EGuideActivityState.EGAS_GET_VERSION)
					processGetVersion();

				// Cleared after dispatch so a later state cannot process a stale reply.
				response_ = null;
				Utils.trace("GuideActivity.DataProcessing run() end");
			}
		});
		Utils.trace("GuideActivity.DataProcessing end");
	}

	@Override
	public boolean onTouch(View v, MotionEvent e) {
		if(e.getAction() == MotionEvent.ACTION_UP) {
			// Exact float equality is required, so even a one-pixel drift turns the gesture into a
			// scroll, not a tap.
			if(prev_motion_event_ != null && e.getX() == prev_motion_event_.getX() && e.getY() == prev_motion_event_.getY()) {

				prev_motion_event_ = null;
				if(v instanceof GuideBar) {
					GuideBar guide_bar = (GuideBar) v;
					GuideBar.GuideBarItem item = guide_bar.GetProgramForX((int)e.getX());
					if(item != null) {
						startProgramActivity(guide_bar.channel_id_, item, guide_bar.recommendation_map.get(item.id_));
					}
				}
			}
			v.performClick();
		}
		if(e.getAction() == MotionEvent.ACTION_DOWN) {
			// A copy, since the framework recycles the event it hands in for later events.
			prev_motion_event_ = MotionEvent.obtain(e);
		}
		// Consumes every event so the bar keeps receiving the rest of the gesture.
		return true;
	}

	/**
	 * Opens the player, with time shifting when the server reported support. It passes the stream
	 * URL, the playing channel, the serialized channel list and the programs airing now.
	 */
	void startChannelPlayActivity(String url, String channel_name) {
		Intent i = new Intent();
		boolean time_shift_supported = settings_.getValue("time_shift_supported", true);	 
		if(time_shift_supported)
			i.setClass(this, VLCPlayLiveTimeShiftActivity.class);
		else
			i.setClass(this, VLCPlayLiveActivity.class);

		i.putExtra("channel_url", url);
		i.putExtra("channel_name", channel_name);
		i.putExtra("is_live_video", true);
		
		// A held server stream handle is passed so the player can use it; otherwise the client ID
		// identifies this client.
		if(play_channel_handle_ != -1)
			i.putExtra("play_channel_handle", play_channel_handle_);
		else
			i.putExtra("client_id", settings_.getClientID());

		i.putExtra("play_dvblink_channel_id", play_dvblink_channel_id);
		i.putExtra("channels", extractChannels());
		i.putExtra("programs", extractCurrentPrograms());
		startActivityForResult(i, play_activity_req_code);
	}

	/**
	 * True only if the channel appears in the mapped list of the given provider, that is, the
	 * provider owning the selected profile.
	 */
	boolean enableLikeDislike(String provider_id, String dvblink_channel_id) {
		boolean found = false;

		if (mapped_channels != null) {
			for (MappedChannelList list : mapped_channels.list()) {
				if (list.ProviderId.equals(provider_id)) {
					for (MappedChannel mch : list.list()) {
						if (mch.DVBLinkID.equals(dvblink_channel_id)) {
							found = true;
							break;
						}
					}
				}
			}
		}
		return found;
	}

	/**
	 * True if any provider maps the channel, so profile creation is offered for that program.
	 */
	boolean enableCreateProfile(String dvblink_channel_id) {
		boolean found = false;

		if(mapped_channels != null) {
			for (MappedChannelList list : mapped_channels.list()) {
				for (MappedChannel mch : list.list()) {
					if (mch.DVBLinkID.equals(dvblink_channel_id)) {
						found = true;
						break;
					}
				}
			}
		}
		return found;
	}

	/**
	 * Opens the program details screen. In adviser mode it also passes the profile and the
	 * recommendation rating and score, plus whether like and dislike apply to this channel.
	 */
	void startProgramActivity(String channel_id, GuideBar.GuideBarItem item, RecommendationProgram recommendationProgram) {
		Intent i = new Intent(this, ProgramActivity.class);
		i.putExtra("channel_id", channel_id);
		String dvblink_channel_id = channel_display_map.get(channel_id).channel_item.channel_.DVBLinkID;
		i.putExtra("dvblink_channel_id", dvblink_channel_id);
		i.putExtra("channel_name", channel_display_map.get(channel_id).channel_item.channel_.Name);
		i.putExtra("program_id", item.id_);
		i.putExtra("social_supported",  social_supported_);
		i.putExtra("is_genre_color", item.color_valid_);
		i.putExtra("genre_color", item.color_);
		i.putExtra("enable_create_profile", enableCreateProfile(dvblink_channel_id));

		if(isAdviserMode()) {
			i.putExtra("adviser_mode", isAdviserMode());
			ProfileRecommendation rec = profiles.get(selectedProfile);
			i.putExtra("profile_id", rec.profile.ProfileId);

			// The server rating is reduced to its sign, for example 0.4 becomes 1, -2.5 becomes
			// -1, and 0 or a missing recommendation stays 0.
			float rating = 0.0f;
			if(recommendationProgram != null) {
				if (recommendationProgram.Rating < 0.0f)
					rating = -1.0f;
				else if (recommendationProgram.Rating > 0.0f)
					rating = 1.0f;
			}
			i.putExtra("rating", rating);
			float score = recommendationProgram != null ? recommendationProgram.Score : 0.0f;
			i.putExtra("score", score);
			i.putExtra("enable_like_dislike", enableLikeDislike(rec.providerId, dvblink_channel_id));
		}
		startActivityForResult(i, program_activity_req_code);
	}

	/**
	 * Settings is opened for a result, so `onActivityResult` can reload settings and language
	 * afterwards.
	 */
	void startSettingsActivity() {
		Intent i = new Intent();
		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		i.setClass(this, SettingsActivity.class);
		startActivityForResult(i, settings_activity_req_code);
	}

	/**
	 * Finishes this activity, so the user comes back through server selection.
	 */
	void startSelectServerActivity() {
		Intent i = new Intent();
		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		i.setClass(this, SelectServerActivity.class);
		startActivity(i);
		finish();
	}

	/**
	 * Switching pages finishes the guide, so a later visit creates it again.
	 */
	void startRecordedTVActivity() {
		Intent i = new Intent();
		i.setClass(this, RecordedTVActivity.class);
	    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	    startActivity(i);
	    finish();  
	}

	void startSchedulesActivity() {
		Intent i = new Intent();
        i.setClass(this, SchedulesActivity.class);
	    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	    startActivity(i);
	    finish();
	}
	 
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		super.onActivityResult(requestCode, resultCode, data);
		
       if (requestCode == play_activity_req_code) {
			// With a stream held, only the stop is sent and the channel-switch result is not acted
			// on; the stop request also needs READY.
			if(play_channel_handle_ != -1)
				requestStopChannel(play_channel_handle_);
			else if (resultCode == RESULT_FIRST_USER) {
		        if (data != null) {
		        	String channel_id = data.getStringExtra("channel_id");
		        	if (channel_id != null) {		
		        		LinearLayout channel_items = (LinearLayout) findViewById(R.id.channel_container);
		        		int cnt = channel_items.getChildCount();
		        		for (int idx = 0; idx < cnt; ++idx) {
		        			ChannelItem ci = (ChannelItem)channel_items.getChildAt(idx);
		        			if (ci.channel_.ID.equals(channel_id)) {
		        				play_channel_name_ = ci.channel_.Name;
		        				requestPlayChannel(ci.channel_.Name, ci.channel_.DVBLinkID);
		        				break;
		        			}
		        		}
		        	}
		        }
			}
        }
	       
       if (requestCode == program_activity_req_code) {
			if(play_channel_handle_ != -1) {
				requestStopChannel(play_channel_handle_);
			}
			else if (resultCode == ProgramActivity.return_play) {
				if(data != null)
				{
					String channel_id = data.getStringExtra("channel_id");
					if (channel_id != null) {
						LinearLayout channel_items = (LinearLayout) findViewById(R.id.channel_container);
						int cnt = channel_items.getChildCount();
						for (int idx = 0; idx < cnt; ++idx) {
							ChannelItem ci = (ChannelItem)channel_items.getChildAt(idx);
							if (ci.channel_.ID.equals(channel_id)) {
								play_channel_name_ = ci.channel_.Name;
								requestPlayChannel(ci.channel_.Name, ci.channel_.DVBLinkID);
								break;
							}
						}
					}
				}
			} else if (resultCode == ProgramActivity.return_create_profile) {
				if (data != null)
					onCreateProfile(data);
			} else if (resultCode == ProgramActivity.return_like_this) {
				if (data != null)
				{
					onSelectProfile(0);
					onSetLikeThis(true);
					clearRecommendations();
					requestLikeThis(data);
				}
			} else if (resultCode != ProgramActivity.return_like && resultCode != ProgramActivity.return_dislike) {
				if (data != null && (resultCode == ProgramActivity.return_record_once || resultCode == ProgramActivity.return_record_serie)) {
					String channel_id = data.getStringExtra("channel_id");
					do_not_request_recommedations = true;
					requestChannelEpg(channel_id);
				}
			} else
				requestRecommendByProfile(profiles.get(selectedProfile).profile.ProfileId);
        }

	    if (requestCode == settings_activity_req_code) {
	    	// Settings are re-read from storage because the settings screen may have changed them,
	    	// including the language.
	    	settings_ = new SettingsManager(this);
    	 	language_manager_ = new LanguageManager(this);
	    	language_manager_.LoadLanguage(Constants.LanguageDirectory, settings_.getLanguage());
	    	ProcessSettingsChange();
	    }

	    if (requestCode == list_activity_req_code) {
			int old_profile = selectedProfile;
			// This local shadows the field of the same name, so only this branch sees the value
			// sent back by the list screen.
			boolean do_not_request_recommedations = false;
			if(data.hasExtra("do_not_request_recommedations"))
				do_not_request_recommedations = data.getBooleanExtra("do_not_request_recommedations", false);

			if(data.hasExtra("selected_profile"))
				selectedProfile = data.getIntExtra("selected_profile", selectedProfile);

			// Same profile and no reload asked for: the bars are only redrawn.
			if(old_profile == selectedProfile && do_not_request_recommedations) {
				invalidateEpgContainer();

			} else {
				onSelectProfile(selectedProfile);
			}

			// The list screen can change the favorite filter too, so it is re-applied here.
			selectedFavorite = data.getIntExtra("selected_favorite", selectedFavorite);
			applyFavorites();
		}
	}

	@Override
	public void ProcessSettingsChange() {
		int theme = themeId;
		initializeSettings();

		if(theme != themeId) {
			finish();
			startActivity(new Intent(this, this.getClass()));
		} else {
			requestGetVersion();
		}
	}
	
	/**
	 * Redraws every child of every guide row.
	 */
	public void invalidateEpgContainer() {
		for(HashMap.Entry<String, ChannelRef> entry : channel_display_map.entrySet()) {
			ChannelRef channel_ref = entry.getValue();
			for(int idx = 0; idx < channel_ref.epg_container.getChildCount(); ++idx) {
				View child = channel_ref.epg_container.getChildAt(idx);
				child.invalidate();
			}
		}
	 }

	@Override
	public void ErrorProcessing(String command, StatusCode error) {
		skipTimeoutThread();
		if(state_ == EGuideActivityState.EGAS_REQUESTING_STREAM_CAPS) {
			response_ = null;
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					processStreamCaps();
				}
			});			
		} else 	if(state_ == EGuideActivityState.EGAS_REQUEST_MAPPED_CHANNELS) {
			response_ = null;
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					state_ = EGuideActivityState.EGAS_READY;
					activateProgressBar(false);
				}
			});			
		} else 	if(state_ == EGuideActivityState.EGAS_REQUESTING_FAVORITES) {
			response_ = null;
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					state_ = EGuideActivityState.EGAS_READY;
					activateProgressBar(false);
					requestChannels();
				}
			});			
		} else {
			http_error_ = error;
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					processDataProviderError();
				}
			});
		}
	}

	/**
	 * Binds the three scrollers to this listener, takes the row height from resources, sets READY,
	 * and starts the scroll watcher unless one is already running.
	 */
	public void guideModeCreated() {
		layout_item_height = (int) getResources().getDimension(R.dimen.guide_item_height);
		setDateLabelText();
    	epg_container = (EpgView) findViewById(R.id.epg_container);
    	epg_container.setWillNotDraw(false);

    	time_scroller = (ObservableScrollView) findViewById(R.id.time_scroller);
    	time_scroller.setScrollViewListener(this);

    	guide_scroller = (ObservableScrollView) findViewById(R.id.guide_scroller);
    	guide_scroller.setScrollViewListener(this);

		channel_scroller = (ObservableVertScrollView) findViewById(R.id.main_scroll_view);
		channel_scroller.setScrollViewListener(this);

		// Returning to the guide layout forgets any earlier stream handle.
		play_channel_handle_ = -1;
		state_ = EGuideActivityState.EGAS_READY;

		if(scroll_watch_thread_ == null) {
			scroll_thread_exit_flag_ = false;
			scroll_watch_thread_  = new Thread(new Runnable() {
				@Override
				public void run() {
					scrollWatchThread();
				}
			});
			scroll_watch_thread_.start();
		}
	}

	/**
	 * Blocks the calling thread until the watcher exits, which takes at most one 200 ms sleep.
	 */
	public void stopNowThread() {
		if(now_watch_thread_ != null) {
			now_thread_exit_flag_ = true;
			try {
				now_watch_thread_.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			now_watch_thread_ = null;
		}
	}

	public void stopScrollWatchThread() {
		if(scroll_watch_thread_ != null) {
			scroll_thread_exit_flag_ = true;
			try {
				scroll_watch_thread_.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			scroll_watch_thread_ = null;
		}
	}

	/**
	 * Threads are stopped and the provider's pending work is cancelled before the activity goes
	 * away.
	 */
	@Override
	public void onDestroy() {
		clearAll();
		if(data_provider_ != null)
			data_provider_.Cancel();
		data_provider_ = null;
		language_manager_ = null;
		super.onDestroy();
	}
	
	/**
	 * First step after `refresh`; its reply, or its failure, leads to `processStreamCaps`.
	 */
	protected void requestStreamingCaps() {
		if(data_provider_ != null && state_ == EGuideActivityState.EGAS_READY) {
			state_ = EGuideActivityState.EGAS_REQUESTING_STREAM_CAPS;
			activateProgressBar(true);
			data_provider_.GetStreamingCapabilities();
			enableSortingSpinner();
		}
	}

	/**
	 * Records social and time-shift support and saves the current server settings back into the
	 * stored list. It then continues to favorites, even when the reply was missing after an error.
	 */
	protected void processStreamCaps() {
		try {   
			state_ = EGuideActivityState.EGAS_READY;
			activateProgressBar(false);
			if(response_ instanceof ServerCapabilities) {
				ServerCapabilities streaming_caps = (ServerCapabilities)response_;
				social_supported_ = streaming_caps.IsSocialSupported();
				settings_.setValue("time_shift_supported", streaming_caps.SupportsTimeShift);
				ServerSettingsList serverSettingsList = settings_.getServerSettingsList();
				serverSettingsList.edit(serverSettings, false, serverSettings.serverId);
				settings_.setServerSettingsList(serverSettingsList);
				settings_.setServerSettings(serverSettings);
			}
			requestFavorites();
		} catch (Exception e) {
		}
	}

	/**
	 * Every 100 ms posts `checkScrollData` to the UI thread, which turns "position unchanged
	 * between two ticks" into "scrolling stopped".
	 */
	public void scrollWatchThread() {
		while(!scroll_thread_exit_flag_) {
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					checkScrollData();
				}
			});
		}
	}

	/**
	 * Wakes every 200 ms and, once more than 60 seconds have passed since the last update, posts
	 * `updateNowPosition`, so the marker moves about once a minute.
	 */
	public void nowWatchThread() {
		int sleep_value = 200;
		int update_interval_sec = 60;
		long cnow = Utils.CurrentUtc();
		long next_update_time = cnow + update_interval_sec;
		while(!now_thread_exit_flag_)
		{
			try	{
				Thread.sleep(sleep_value);
				cnow = Utils.CurrentUtc();
				if(cnow > next_update_time) {
					next_update_time = cnow + update_interval_sec;
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							updateNowPosition();
						}
					});
				}
			}	catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Moves the "now" line to the current time. When it sits more than five minutes' worth of
	 * pixels right of the scroll position, the guide scrolls right by one minute's worth, so an
	 * idle guide follows the clock.
	 */
	protected void updateNowPosition() {
		try {
			if(guide_scroller != null) {
				Pair<Long, Long> pair = TimeLineBuilder.getBounds();
				Rect r = new Rect();
				guide_scroller.getDrawingRect(r);

				int now_offs = TimeLineBuilder.GetNowOffset(this, pair.first);
				EpgView epg_container = (EpgView) findViewById(R.id.epg_container);
				if(epg_container != null){
					epg_container.set_now_coord(now_offs);
				}
				double shift_5 = 300 / TimeLineBuilder.seconds_per_pixel;
				double shift_1 = 60 / TimeLineBuilder.seconds_per_pixel;

				if(now_offs - guide_scroller.getScrollX() > shift_5) {
					guide_scroller.scrollTo((int) (guide_scroller.getScrollX() + shift_1), guide_scroller.getScrollY());
				}
			}

		} catch (Exception e) {

		}
	}

	/**
	 * Safe to call with a null group, since layouts may be missing.
	 */
	protected void removeAndDisposeAllViews(ViewGroup view) {
		if (view != null) {
			view.removeAllViews();
		}
	}
	
	/**
	 * Empties both the channel column and the guide rows and drops all channel bookkeeping.
	 */
	protected void clearChannels() {
		LinearLayout channel_list = (LinearLayout)findViewById(R.id.channel_container);
		removeAndDisposeAllViews(channel_list);

		LinearLayout epg_container = (LinearLayout)findViewById(R.id.epg_container);
		removeAndDisposeAllViews(epg_container);

    	channel_display_map = new HashMap<String, ChannelRef>();
    	channel_id_list_ = new ArrayList<String>();
	}
	
	/**
	 * Removes all guide rows, forgets every loaded time range and clears the timeline. Exceptions
	 * are swallowed so a partly built layout can still be reset.
	 */
	protected void clearEPG() {
		try {
			channel_display_map = new HashMap<String, ChannelRef>();

			if(guide_scroller != null) {
				EpgView epg_view = (EpgView)guide_scroller.getChildAt(0);
				if(epg_view != null) {
					epg_view.removeAllViews();
				}
			}
			
			loaded_areas.clear();

			LinearLayout time_line = (LinearLayout) findViewById(R.id.time_line);
			TextView date_display = (TextView) findViewById(R.id.date_label);
			
			TimeLineBuilder.ClearTimeline(date_display, time_line);
	
		} catch (Exception e) {
		}
	}

 	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		search_menu_item = menu.add(Menu.NONE, menu_search_epg_cmd, Menu.FIRST, "");		
		search_menu_item.setIcon(R.drawable.button_top_search);
		search_menu_item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		search_menu_item.setEnabled(false);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case menu_search_epg_cmd:
	        Intent i = new Intent();
	        i.setClass(getBaseContext(), SearchActivity.class);
	        startActivityForResult( i , search_activity_req_code);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Its reply goes to `processChannels`, which sorts and then builds the rows.
	 */
	protected void requestChannels() {
		if(data_provider_ != null  && state_ == EGuideActivityState.EGAS_READY) {
			activateProgressBar(true);
			state_ = EGuideActivityState.EGAS_REQUESTING_CHANNELS;

			data_provider_.GetChannels(new ChannelsRequest());
		}
	}

	/**
	 * Sorts the reply by the current sort mode before building rows, so both sort choices work by
	 * simply reloading.
	 */
	protected void processChannels() {
		try {
			activateProgressBar(false);
			state_ = EGuideActivityState.EGAS_READY;
			if(response_ instanceof ChannelsList) {
				ChannelsList channels = (ChannelsList)response_;
				sortChannels(channels, (sort_mode == sort_by_name) ? Settings.EChannelSortMode.CH_SORT_MODE_NAME : Settings.EChannelSortMode.CH_SORT_MODE_NUMBER);
				processChannels(channels);
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Creates one channel item and one horizontal guide row of the same height for each channel,
	 * in list order. It then applies favorites, builds the timeline with placeholder bars and asks
	 * for the first guide data.
	 */
	protected void processChannels(ChannelsList channels) {
		try {
			if(channels != null) {
				boolean show_num = settings_.getValue("show_channel_number", true);
				LinearLayout channel_list = (LinearLayout)findViewById(R.id.channel_container);
				// Without the channel column the layout is gone, so the activity finishes.
				if(channel_list == null) {
					finish();
					return;
				}
				channel_list.removeAllViews();
				LinearLayout epg_container = (LinearLayout)findViewById(R.id.epg_container);
				if(epg_container == null) {
					finish();
				}
				else {
					epg_container.removeAllViews();
		
					for(int idx = 0; idx < channels.size(); ++idx) {
						Channel ch = channels.get(idx);
						ChannelRef channel_ref = new ChannelRef();
						ChannelItem channel = (ChannelItem) getLayoutInflater().inflate(R.layout.channel_item, channel_list, false);
						channel.setChannel(ch, show_num);
						if(!show_logo)
							channel.findViewById(R.id.logo).setVisibility(View.GONE);
						// Both columns use `layout_item_height`, so row i of the channel column
						// lines up with row i of the guide.
						channel_list.addView(channel, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, layout_item_height));
						channel_ref.channel_item = channel;							
	
						LinearLayout ll = new LinearLayout(this);
						ll.setOrientation(LinearLayout.HORIZONTAL);
						epg_container.addView(ll, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, layout_item_height));
						channel_ref.epg_container = ll;
						channel_display_map.put(ch.ID, channel_ref);
						channel_id_list_.add(ch.ID);
						channel.setOnClickListener(this);
					}

					applyFavorites();

					response_ = null;

					prepareTimelineAndScroll();
					eraseEPG(null);
					// READY must be set again before `requestInitialEpg`, whose guard requires it.
					state_ = EGuideActivityState.EGAS_READY;
					activateProgressBar(false);
					requestInitialEpg();
				}				
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Re-read on each refresh so changed settings apply without recreating the activity.
	 */
	void getSettings() {
		useProgramColors = settings_.getValue("use_program_colors", true);
		show_logo = settings_.getValue("show_channel_logo", true);

		Settings.EChannelSortMode e_sort_mode = settings_.getChannelSortMode();
		sort_mode = (e_sort_mode == Settings.EChannelSortMode.CH_SORT_MODE_NAME) ? sort_by_name : sort_by_number;
	}

	@Override
	protected void refresh() {
		clearEPG();
		clearChannels();
		if(profiles != null) profiles.clear();
		profiles = null;

		if(pending_epg_channels_ != null)
			pending_epg_channels_.clear();
		pending_epg_channels_ = null;

		if(mapped_channels != null)
			mapped_channels.clear();
		mapped_channels = null;

		getSettings();
		setDateLabelText();
		requestStreamingCaps();
	}
	
	/**
	 * Only horizontal movement (dx non-zero) updates the date label, using the time at the left
	 * edge of the visible guide.
	 */
	protected void changeDate(final int dx) {
		if(dx != 0) {
			Rect outRect = new Rect();
			guide_scroller.getDrawingRect(outRect);
			long time_left = TimeLineBuilder.PixToGridTime(this, outRect.left);
			setDateLabelText(time_left);
		}
	}

	@Override
	public void onScrollChanged(Object scrollView, int x, int y, int oldx, int oldy) {
		if (scrollView == time_scroller) {
			guide_scroller.scrollTo(x, y);
			// The first timeline scroll after a reset arms the settle detection in
			// `checkScrollData`.
			if(scroller_data_.start_pos == -1) {
				scroller_data_.start_pos = x;
				scroller_data_.active = true;
			}
			scroller_data_.scroll_pos = x;

			changeDate(oldx - x);
		} else if (scrollView == guide_scroller) {
			time_scroller.scrollTo(x, y);
			changeDate(oldx - x);
		}

		Rect bar_rect = new Rect();
		Rect rect = new Rect();
		epg_container.getGlobalVisibleRect(rect);
		int cnt = epg_container.getChildCount();
		for(int idx = 0; idx < cnt; ++idx) {
			// Relies on the channel column and the guide having the same number of rows in the
			// same order, as `processChannels` builds them.
			ChannelItem item = (ChannelItem) channel_container.getChildAt(idx);
			View vv = channel_display_map.get(item.channel_.ID).epg_container.getChildAt(0);
			vv.getGlobalVisibleRect(bar_rect);
			if(Rect.intersects(rect, bar_rect)) {
				vv.invalidate();
			}
		}
	}
	
	/**
	 * Runs every 100 ms. When the timeline position equals the one seen on the previous tick,
	 * scrolling has stopped: it either loads missing guide data around the visible range or
	 * refreshes profile recommendations, and then disarms until the next scroll.
	 */
	protected void checkScrollData() {
		if(scroller_data_ != null && scroller_data_.active) {
			if(scroller_data_.stop_pos != -1 && scroller_data_.stop_pos == scroller_data_.scroll_pos) {
				if(state_ == EGuideActivityState.EGAS_READY) {
					Rect outRect = new Rect();
					guide_scroller.getDrawingRect(outRect);
					if(scroller_data_.stop_pos < scroller_data_.start_pos) {
						//swap
						int tmp = scroller_data_.start_pos;
						scroller_data_.start_pos = scroller_data_.stop_pos;
						scroller_data_.stop_pos = tmp;
					}
					long time_left = TimeLineBuilder.PixToGridTime(this, outRect.left);
					long time_right = TimeLineBuilder.PixToGridTime(this, outRect.right);
					boolean need_load = getLoadingArea(time_left, time_right) != null;
					if(need_load) {
						// Loading starts one screen width left of the visible area, so a little
						// scrolling back is already covered. `getLoadingArea` later trims the
						// 12-hour window to what is missing.
						int start_x = outRect.left - outRect.width();

						long start_time = TimeLineBuilder.PixToGridTime(this, start_x);
						long end_time = start_time + epg_loading_step;

						requestEpg(channel_id_list_, start_time, end_time);
					} else if(selectedProfile > 0 && (time_left < recommendation_start_time || time_right > recommendation_end_time)) {
						requestRecommendByProfile(profiles.get(selectedProfile).profile.ProfileId);
					}

					scroller_data_.reset();
				}
			}
			// Remembers this tick's position; equality on the next tick means the scroll has
			// settled.
			scroller_data_.stop_pos = scroller_data_.scroll_pos;
		}
	}

	/**
	 * Shows the localized error text for the last failure and returns to READY so the user can
	 * retry.
	 */
	protected void processDataProviderError() {
		try {
			if(language_manager_ != null) {
				String msg = String.format("%s", language_manager_.ErrorToString(http_error_));
				Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
			}
			
			state_ = EGuideActivityState.EGAS_READY;
			activateProgressBar(false);
		} catch(Exception e) {

		}
	}
	
	/**
	 * Serializes the displayed channels in on-screen order for the player's channel switching.
	 */
	protected String extractChannels() {
		ChannelsList channels = new ChannelsList();

		int count = channel_container.getChildCount();
		for(int idx = 0; idx < count; ++idx) {
			ChannelItem item = (ChannelItem)channel_container.getChildAt(idx);
			Channel ch = item.channel_;
			channels.add(ch);
		}
		
		return Serializer.serialize(channels);
	}
	
	/**
	 * Name order ignores case. Number order uses Number * 100 + Subnumber, so channel 5.2 gives
	 * 502 and sorts before 12.0, which gives 1200.
	 */
	protected void sortChannels(ChannelsList channels, Settings.EChannelSortMode mode) {
		if(mode == Settings.EChannelSortMode.CH_SORT_MODE_NAME) {
			Collections.sort(channels.list(), new Comparator<Channel>() {
				@Override
				public int compare(Channel ch1, Channel ch2) {
					return ch1.Name.compareToIgnoreCase(ch2.Name);
				}
			});
		} else {
			Collections.sort(channels.list(), new Comparator<Channel>() {
				@Override
				public int compare(Channel ch1, Channel ch2) {
					return (ch1.Number * 100 + ch1.Subnumber) - (ch2.Number * 100 + ch2.Subnumber);
				}
			});
		}
	}
	
	/**
	 * Builds a timeline starting one hour before the current window and running 14 days, scrolls
	 * so the view starts one hour back, and starts the "now" watcher.
	 */
	protected void prepareTimelineAndScroll() {
		//dispose current now watch thread
		stopNowThread();
		Pair<Long, Long> p = TimeLineBuilder.GetCurrentTimeWndSeconds();
		// For example, with a window starting at T, the timeline spans T - 3,600 to T + 1,209,600
		// - 3,600.
		buildTimeLine(p.first - sec_per_hour, p.first + guidebar_length - sec_per_hour, -1);			
		EpgView epg_container = (EpgView) findViewById(R.id.epg_container);

		//set position to 1 hour
		int offset = TimeLineBuilder.GetNowOffset(this);
		// The now offset is shifted by one hour's pixel width because the timeline begins an hour
		// before the window.
		offset += TimeLineBuilder.GridTimeToPxWidth(this, p.first - sec_per_hour, p.first);

		final int now_offs = offset;
		epg_container.set_now_coord(now_offs);

		try	{
			// Posted so the scroll runs after layout, when the timeline already has its full
			// width.
			time_scroller.post(new Runnable() {

				@Override
				public void run() {
					try {
						time_scroller.scrollTo(now_offs, time_scroller.getScrollY());
					} catch(Exception e) {
						
					}
				}				
			});
		} catch(Exception e) {
			
		}
			
		//start watch thread
		now_thread_exit_flag_ = false;
		now_watch_thread_  = new Thread(new Runnable() {
			@Override
			public void run() {
				nowWatchThread();
			}
		});
		now_watch_thread_.start();
	}

	/**
	 * Puts an empty placeholder bar, two weeks wide from the timeline start, into one row (by
	 * channel ID) or into every row when `channel_id` is null. Those rows are marked not loaded.
	 */
	protected void eraseEPG(String channel_id) {
		Pair<Long, Long> pair = TimeLineBuilder.getBounds();
		if(channel_id == null) {
			for(Map.Entry<String, ChannelRef> entry : channel_display_map.entrySet()) {
	    		ChannelRef ch = entry.getValue();
	    		ch.epg_container.removeAllViews();
	    		ch.epg_container.addView(GuideBar.createEmptyGuideBar(GuideActivity.this), new ViewGroup.LayoutParams(TimeLineBuilder.GridTimePxPosition(this, pair.first + guidebar_length), ViewGroup.LayoutParams.MATCH_PARENT));
	    		ch.loaded = false;
			}
		} else {
    		channel_display_map.get(channel_id).epg_container.removeAllViews();
			channel_display_map.get(channel_id).epg_container.addView(GuideBar.createEmptyGuideBar(GuideActivity.this), new ViewGroup.LayoutParams(TimeLineBuilder.GridTimePxPosition(this, pair.first + guidebar_length), ViewGroup.LayoutParams.MATCH_PARENT));
    		channel_display_map.get(channel_id).loaded = false;
		}
	}

	/**
	 * Asks for 12 hours of guide data from the timeline start for all channels and records that
	 * range as loaded.
	 */
	protected void requestInitialEpg() {
		if(data_provider_ != null  && channel_id_list_ != null && !channel_id_list_.isEmpty() && state_ == EGuideActivityState.EGAS_READY) {
			activateProgressBar(true);
			state_ = EGuideActivityState.EGAS_REQUESTING_INITIAL_EPG;

			long start_time = TimeLineBuilder.startTime();
			long end_time = start_time + epg_loading_step;

			ChannelIDList id_list = new ChannelIDList();
			id_list.list().addAll(channel_id_list_);
			EpgSearcher es = new EpgSearcher(id_list, true, start_time, end_time);
			data_provider_.SearchEpg(es);
			addLoadedArea(start_time, end_time);
		}
	}

	/**
	 * Asks for the part of the window not yet loaded and remembers the trimmed window for
	 * `processEpg`. A null from `getLoadingArea` means everything is already covered, and nothing
	 * is sent.
	 */
	protected void requestEpg(ArrayList<String> channels, long start_time, long end_time) {
		if(data_provider_ != null  && channels != null && !channels.isEmpty() && state_ == EGuideActivityState.EGAS_READY) {
			ChannelIDList id_list = new ChannelIDList();
			id_list.list().addAll(channels);
			Pair<Long,Long> p = getLoadingArea(start_time, end_time);
			if(p != null) {
				requested_start_time = p.first;
				requested_end_time = p.second;
				pending_epg_channels_ = channels;
				EpgSearcher es = new EpgSearcher(id_list, true, requested_start_time, requested_end_time);
				activateProgressBar(true);
				state_ = EGuideActivityState.EGAS_REQUESTING_EPG;
				data_provider_.SearchEpg(es);
				// The untrimmed window is recorded; `addLoadedArea` merges it with the ranges it
				// overlaps.
				addLoadedArea(start_time, end_time);
			}
		}
	}
	
	/**
	 * Reloads one channel over the whole timeline, for example after a recording change. The range
	 * is not added to `loaded_areas`.
	 */
	protected void requestChannelEpg(String channel_id) {
		if(data_provider_ != null  && channel_id != null && !channel_id.isEmpty() && state_ == EGuideActivityState.EGAS_READY) {
			ChannelIDList id_list = new ChannelIDList();
			id_list.list().add(channel_id);
			requested_start_time = TimeLineBuilder.startTime();
			requested_end_time = TimeLineBuilder.endTime();
			
			EpgSearcher es = new EpgSearcher(id_list, true, requested_start_time, requested_end_time);
			activateProgressBar(true);
			state_ = EGuideActivityState.EGAS_REQUESTING_CHANNEL_EPG;
			data_provider_.SearchEpg(es);
		}
	}
		
	/**
	 * Compares with relational tests instead of subtracting, so differences between long start
	 * times cannot wrap around in an int result.
	 */
	protected static int ComparePrograms(Program x, Program y) {
		
		return (x.StartTime == y.StartTime) ? 0 : (x.StartTime > y.StartTime ? 1 : -1);
	}
	
	/**
	 * Draws the timeline. Given a `scroll_to` time of 0 or more, it also moves the now marker and
	 * the scroll position there and starts a "now" watcher.
	 */
	protected void buildTimeLine(final long start_time, long end_time, long scroll_to) {
		LinearLayout time_line = (LinearLayout) findViewById(R.id.time_line);

		TextView date_display = (TextView) findViewById(R.id.date_label);
		TimeLineBuilder.BuildTimeline(this, start_time, end_time, date_display, time_line);

		if(scroll_to >= 0)
		{
			int now_offs = TimeLineBuilder.GridTimeToPxWidth(this, start_time, scroll_to);

			EpgView epg_container = (EpgView) findViewById(R.id.epg_container);
			epg_container.set_now_coord(now_offs);

			final int offs = now_offs;
			time_scroller.post(new Runnable() {
				@Override
				public void run() {
					time_scroller.scrollTo(offs, time_scroller.getScrollY());
				}
			});

			//start watch thread
			now_thread_exit_flag_ = false;
			now_watch_thread_  = new Thread(new Runnable() {
				@Override
				public void run() {
					nowWatchThread();
				}
			});
			now_watch_thread_.start();
		}
	}

	/**
	 * Replaces every row with a fresh placeholder, then builds a program bar for each channel in
	 * the reply, marks pending channels loaded, enables search and moves on to recordings.
	 */
	private void processInitialEpg() {
		try {
			state_ = EGuideActivityState.EGAS_READY;
			activateProgressBar(false);
			if(response_ instanceof ChannelIdWithProgramsList) {
				ChannelIdWithProgramsList epg_data = (ChannelIdWithProgramsList)response_;
				// Placeholders go in first so channels missing from the reply still show an empty
				// bar of full width.
				eraseEPG(null);
				Pair<Long, Long> pair = TimeLineBuilder.getBounds();
				for(int idx = 0; idx < epg_data.size(); ++idx) {
					ChannelIdWithPrograms ciwp = epg_data.get(idx);
					if(channel_display_map.containsKey(ciwp.ChannelId)) {
						ChannelRef channel_ref = channel_display_map.get(ciwp.ChannelId);
						channel_ref.epg_container.removeAllViews();

						GuideBar guide_bar = new GuideBar(this, this, ciwp.ChannelId, ciwp.Programs, pair.first, pair.second);							
						long two_weeks = pair.first + guidebar_length;
						ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(TimeLineBuilder.GridTimePxPosition(this, two_weeks), ViewGroup.LayoutParams.WRAP_CONTENT);
						channel_ref.epg_container.addView(guide_bar, params);
						guide_bar.setOnTouchListener(this);
					}
				}
				if(pending_epg_channels_ != null) {
					for(String chid : pending_epg_channels_) {
						ChannelRef channel_ref = channel_display_map.get(chid);
						if(channel_ref != null)
							channel_ref.loaded = true;
					}
				}
				pending_epg_channels_ = null;
			}
			response_ = null;
			search_menu_item.setEnabled(true);

			requestRecordings();

			// On API level 21 and above, one more window after the first step is loaded once in
			// the background by `EpgLoader`.
			if(Build.VERSION.SDK_INT > 20 && !epg_loaded)
				loadEpg();
		}catch(Exception e) {
		}
	}

	/**
	 * Adds the reply to the bars and returns to READY even if merging failed.
	 */
	private void processEpg() {
		try {
			if(response_ instanceof ChannelIdWithProgramsList) {
				ChannelIdWithProgramsList epg_data = (ChannelIdWithProgramsList)response_;
				updateEpg(epg_data, requested_start_time, requested_end_time);
			}
		}catch(Exception e) {
		}

		state_ = EGuideActivityState.EGAS_READY;
		activateProgressBar(false);
	}

	/**
	 * Replaces the refreshed channel's programs, then reloads recordings so the conflict marks
	 * that `refreshEpg` cleared are set again.
	 */
	private void processChannelEpg() {
		try {
			if(response_ instanceof ChannelIdWithProgramsList) {
				ChannelIdWithProgramsList epg_data = (ChannelIdWithProgramsList)response_;
				refreshEpg(epg_data);
			}
		}catch(Exception e) {
		}

		state_ = EGuideActivityState.EGAS_READY;
		activateProgressBar(false);
		requestRecordings();
	}

	/**
	 * Merges programs into existing bars. A row still holding a placeholder gets a new bar
	 * spanning the whole timeline, and rows with no children are skipped.
	 */
	public void updateEpg(ChannelIdWithProgramsList epg_data, long start_time, long end_time) {
		try {
			for(int idx = 0; idx < epg_data.size(); ++idx) {
				ChannelIdWithPrograms ciwp = epg_data.get(idx);
				if(channel_display_map.containsKey(ciwp.ChannelId)) {
					ChannelRef channel_ref = channel_display_map.get(ciwp.ChannelId);
					if(channel_ref.epg_container.getChildCount() != 0) {
						View child = channel_ref.epg_container.getChildAt(0);
						if(child instanceof GuideBar) {
							GuideBar guide_bar = (GuideBar) child;
							guide_bar.addEpg(ciwp.Programs);
						} else {
							channel_ref.epg_container.removeAllViews();

							GuideBar guide_bar = new GuideBar(this, this, ciwp.ChannelId, ciwp.Programs, TimeLineBuilder.startTime(), TimeLineBuilder.endTime());							
							ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(TimeLineBuilder.GridTimeToPxWidth(this, TimeLineBuilder.startTime(), TimeLineBuilder.endTime()), ViewGroup.LayoutParams.WRAP_CONTENT);
							channel_ref.epg_container.addView(guide_bar, params);
							guide_bar.setOnTouchListener(this);
						}
					}
				}
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	protected void invalidateEpg() {
		for(Map.Entry<String, ChannelRef> entry : channel_display_map.entrySet()) {
			ChannelRef ref = entry.getValue();
			ref.epg_container.invalidate();
			ref.epg_container.forceLayout();
		}
	}
	
	/**
	 * Like `updateEpg`, but it replaces the bar's programs instead of adding to them, and clears
	 * conflict flags until the recordings reply sets them again.
	 */
	public void refreshEpg(ChannelIdWithProgramsList epg_data) {
		try {
			for(int idx = 0; idx < epg_data.size(); ++idx) {
				ChannelIdWithPrograms ciwp = epg_data.get(idx);
				if(channel_display_map.containsKey(ciwp.ChannelId)) {
					ChannelRef channel_ref = channel_display_map.get(ciwp.ChannelId);
					if(channel_ref.epg_container.getChildCount() != 0) {
						View child = channel_ref.epg_container.getChildAt(0);
						if(child instanceof GuideBar) {
							GuideBar guide_bar = (GuideBar) channel_ref.epg_container.getChildAt(0);
							guide_bar.refreshEpg(ciwp.Programs);
							guide_bar.clearConflicts();
						} else {
							channel_ref.epg_container.removeAllViews();

							GuideBar guide_bar = new GuideBar(this, this, ciwp.ChannelId, ciwp.Programs, TimeLineBuilder.startTime(), TimeLineBuilder.endTime());							
							ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(TimeLineBuilder.GridTimeToPxWidth(this, TimeLineBuilder.startTime(), TimeLineBuilder.endTime()), ViewGroup.LayoutParams.WRAP_CONTENT);
							channel_ref.epg_container.addView(guide_bar, params);
							guide_bar.setOnTouchListener(this);
						}											
					}
				}
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns the live list, so changes by the caller affect later requests.
	 */
	protected ArrayList<String> getChannelsToUpdateEpg() {
		return channel_id_list_;
	}

	@Override
	public void onClick(View v) {
		boolean enable = state_ == EGuideActivityState.EGAS_REQUESTING_STREAM_CAPS || state_ == EGuideActivityState.EGAS_REQUESTING_CHANNELS || state_ == EGuideActivityState.EGAS_READY;
		if(enable) {
			if (v instanceof ChannelItem) {
				ChannelItem ci = (ChannelItem)v;
				play_channel_name_ = ci.channel_.Name;
				requestPlayChannel(ci.channel_.Name, ci.channel_.DVBLinkID);
			} else {
			switch (v.getId()) {
				case R.id.date_layout:
					startDatePicker();
					break;
				case R.id.date_picker:
					startDatePicker();
					break;
				case R.id.guide_bottom_button:
					refresh();
					break;
				case R.id.recorded_bottom_button:
					startRecordedTVActivity();
					break;
				case R.id.schedule_bottom_button:
					startSchedulesActivity();
					break;
				case R.id.settings_bottom_button:
					startSettingsActivity();
					break;
				case R.id.list_label:
					startListMode();
					break;
				default:
					break;
				}
			}
		}
	}

	/**
	 * Jumps the guide to the picked day: it requests about a day of data from one hour before
	 * 00:20 of that day and scrolls there.
	 */
	public void onDatePicker(int year, int month, int day) {
		if(state_ == EGuideActivityState.EGAS_READY) {
			try {
				TextView tv = (TextView) findViewById(R.id.date_label);
				long dt = (Long) tv.getTag();
				Calendar old_calendar = Calendar.getInstance();
				old_calendar.setTimeInMillis(dt * 1000);
				old_calendar.set(Calendar.HOUR_OF_DAY, 0);
				old_calendar.set(Calendar.MINUTE, 0);
				old_calendar.set(Calendar.SECOND, 0);
				old_calendar.set(Calendar.MILLISECOND, 0);

				Calendar new_calendar = Calendar.getInstance();
				// 00:20 local time on the picked day, converted to UTC seconds.
				new_calendar.set(year, month, day, 0, 20, 0);
				final long new_now = new_calendar.getTimeInMillis() / 1000;

	        	setDateLabelText(new_now);

				Pair<Long, Long> p = TimeLineBuilder.getBounds();

				// For example, with the new time at N, the request covers N - 3,600 to N + 82,800,
				// that is, 24 hours starting an hour early.
				requestEpg(channel_id_list_, new_now - sec_per_hour, new_now + sec_per_hour * 23);
				final int now_offs = TimeLineBuilder.GridTimeToPxWidth(this, p.first, new_now);
				time_scroller.post(new Runnable() {
					@Override
					public void run() {
						time_scroller.scrollTo(now_offs, time_scroller.getScrollY());
					}
				});
			} catch(Exception e) {
				e.printStackTrace();
			}
		}
	}
	
    /**
     * Asks the server for the channel's stream URL; `processStreamInfo` then offers an external
     * player.
     */
    protected void requestPlayChannelExternal(String dvblink_chid) {
    	if(data_provider_ != null && state_ == EGuideActivityState.EGAS_READY) {
			play_dvblink_channel_id = dvblink_chid;
			DVBLinkChannelIdList idlist = new DVBLinkChannelIdList();
			idlist.add(dvblink_chid);
			StreamInfoRequest request = new StreamInfoRequest(serverSettings.serverAddress, settings_.getClientID(), idlist);
			activateProgressBar(true);
			state_ = EGuideActivityState.EGAS_REQUESTING_STREAM_INFO;
			data_provider_.GetStreamInfo(request);
		}
	}

    /**
     * Chooses between three paths: an external player (stream info), a time-shift stream
     * (PlayChannel with a transcoder sized to the screen), or a direct stream (stream info).
     */
    protected void requestPlayChannel(String channel_name, String dvblink_chid) {
        if(data_provider_ != null && state_ == EGuideActivityState.EGAS_READY) {
        	boolean use_external_player = settings_.getValue("external_player", false);
			if(use_external_player) {
				requestPlayChannelExternal(dvblink_chid);
			} else	{
				boolean time_shift_supported = settings_.getValue("time_shift_supported", true);	 
				if(time_shift_supported) {
					String s;
					if(serverSettings.transcodingSupported)
						s = "h264ts_http_timeshift";
					else
						s = "raw_http_timeshift";

					play_channel_name_ = channel_name;
					play_dvblink_channel_id = dvblink_chid;
					activateProgressBar(true);

					Point pt = new Point();
					getWindowManager().getDefaultDisplay().getSize(pt);

					// The transcoder frame is the screen size times the scaling factor; for
					// example, a 1920x1080 screen at factor 0.5 requests 960x540.
					int height = (int)(pt.y * Settings.GetVideoScalingDouble(serverSettings.videoScaling));
					int width = (int)(pt.x * Settings.GetVideoScalingDouble(serverSettings.videoScaling));

					Transcoder tr = new Transcoder(height, width, serverSettings.bitrate, serverSettings.audioTrack);

					RequestStream rs = new RequestStream(serverSettings.serverAddress, dvblink_chid, settings_.getClientID(), s, tr);
					state_ = EGuideActivityState.EGAS_REQUESTING_PLAY_CHANNEL;
					data_provider_.PlayChannel(rs);
				} else {
					play_channel_name_ = channel_name;
					play_dvblink_channel_id = dvblink_chid;
					DVBLinkChannelIdList idlist = new DVBLinkChannelIdList();
					idlist.add(dvblink_chid);
					StreamInfoRequest rs = new StreamInfoRequest(serverSettings.serverAddress, settings_.getClientID(), idlist);
					activateProgressBar(true);
					state_ = EGuideActivityState.EGAS_REQUESTING_STREAM_INFO;
					data_provider_.GetStreamInfo(rs);
				}
			}
        }
    }

	/**
	 * Uses the first stream URL. An external player gets it through a dialog; otherwise, when the
	 * server transcodes, the transcoder, client ID, size, bitrate and optional audio language are
	 * appended as query parameters before the player starts.
	 */
	protected void processStreamInfo() {
		try {   
			if(response_ instanceof StreamInfoList) {
				StreamInfoList stream_info = (StreamInfoList)response_;
				if(stream_info.size() > 0)
				{
					boolean use_external_player = settings_.getValue("external_player", false);
					if(use_external_player) {
						ExternalPlayerDLgListener.ShowExternalPlayerDialog(this, language_manager_, settings_, stream_info.get(0).Url);
					} else {
						play_channel_handle_ = -1;
						String url = stream_info.get(0).Url;
						if(serverSettings.transcodingSupported) {
							Point pt = new Point();
							getWindowManager().getDefaultDisplay().getSize(pt);
							int height = (int)(pt.y * Settings.GetVideoScalingDouble(serverSettings.videoScaling));
							int width = (int)(pt.x * Settings.GetVideoScalingDouble(serverSettings.videoScaling));
							// Appended with "&", so the server URL is expected to already carry a
							// query string.
							url = url + "&transcoder=h264ts&client_id=";
							url = url + settings_.getClientID() + "&width=" + width + "&height=" + height + "&bitrate=" + serverSettings.bitrate;
							 if(!serverSettings.audioTrack.isEmpty())
								 url = url + "&lng=" + serverSettings.audioTrack;
						}
						startChannelPlayActivity(url, play_channel_name_);
					}
				}
			}
		} catch (Exception e) {
        }
		state_ = EGuideActivityState.EGAS_READY;
		activateProgressBar(false);
	}

	/**
	 * Keeps the stream handle so returning from the player can stop the stream, then opens the
	 * player with the returned URL.
	 */
	protected void processPlayChannel() {
		try {   
			if(response_ instanceof ResponseStream) {
				ResponseStream streamer_obj = (ResponseStream)response_;
				play_channel_handle_ = streamer_obj.ChannelHandle;
				startChannelPlayActivity(streamer_obj.Url, play_channel_name_);
			}
		} catch (Exception e) {
        }
		state_ = EGuideActivityState.EGAS_READY;
		activateProgressBar(false);
	}
	
	/**
	 * Its reply goes to `processStopPlay`, which resets the handle.
	 */
	protected void requestStopChannel(long channel_handle) {
		if(data_provider_ != null && state_ == EGuideActivityState.EGAS_READY) {
			state_ = EGuideActivityState.EGAS_REQUESTING_STOP_PLAY;
			activateProgressBar(true);
			StopStream ss = new StopStream(channel_handle);
			data_provider_.StopChannel(ss);
		}
	}

	/**
	 * The handle is reset only when the server replied; the state returns to READY either way.
	 */
	protected void processStopPlay() {
		try {   
			if(response_ != null) {
				play_channel_handle_ = -1;
			}
		} catch (Exception e) {
        }
		state_ = EGuideActivityState.EGAS_READY;
		activateProgressBar(false);
	}

    protected float getDensity()
	{
		return getResources().getDisplayMetrics().density;
	}
    
    /**
     * Maps the dialog row to a sort mode (0 by name, 1 by number). Only an actual change is saved
     * and triggers a full reload.
     */
    protected void onSortChannels(int position) {
    	int old = sort_mode;
    	switch(position) {
	    	case 0:
	    		sort_mode = sort_by_name;
	    		break;
	    	case 1:
	    		sort_mode = sort_by_number;
	    		break;
	    	default:
	    		break;
    	}

    	if(old != sort_mode) {
			settings_.setChannelSortMode((sort_mode == sort_by_name) ? Settings.EChannelSortMode.CH_SORT_MODE_NAME : Settings.EChannelSortMode.CH_SORT_MODE_NUMBER);
	    	changeSortingLabel(sort_mode);
	    	sortChannels(sort_mode);
    	}
    }
	
    /**
     * Leaves like-this mode, clears the marks and asks for the chosen profile's recommendations.
     * An out-of-range index or 0 falls back to "None" and hides the list icon.
     */
    protected void onSelectProfile(int position) {
		selectedProfile = position;
    	onSetLikeThis(false);
		clearRecommendations();
		if(selectedProfile >= 1 &&  selectedProfile < profiles.size()) {
 		   requestRecommendByProfile(profiles.get(selectedProfile).profile.ProfileId);
		} else {
			selectedProfile = 0;
			showListModeLabel(false);
			enableProfilesSpinner();
		}
    }
        
    /**
     * Besides the icon, it also saves the mode to settings.
     */
    protected void changeSortingLabel(int mode) {
		sort_mode = mode;
		settings_.setChannelSortMode((sort_mode == sort_by_name) ? Settings.EChannelSortMode.CH_SORT_MODE_NAME : Settings.EChannelSortMode.CH_SORT_MODE_NUMBER);
		ImageView iv = (ImageView)sortingLayout.findViewById(R.id.spinner_icon);
		iv.setImageResource(sortingIcons[sort_mode]);
    }
	
    /**
     * A full reload re-sorts the channels, because `processChannels` sorts by `sort_mode`.
     */
    protected void sortChannels(int mode) {
    	refresh();
    }

	/**
	 * Opens a date picker set to the date in the date label. It is limited to the 14 days after
	 * the timeline start, and `onDatePicker` handles the picked date.
	 */
	protected void startDatePicker() {
		DatePickerDialog.OnDateSetListener listener = new DatePickerDialog.OnDateSetListener() {
			@Override
			public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
				try {
					onDatePicker(year, monthOfYear, dayOfMonth);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};

		try {
			TextView tv = (TextView) findViewById(R.id.date_label);
			long dt = (Long) tv.getTag();
			Calendar cal = Calendar.getInstance(language_manager_.GetLocale());
			cal.setTimeInMillis(dt * 1000);

			String title = language_manager_.GetString(LocaleStrings.IDS_DATES_PAGE_TITLE);
			CustomDatePickerDialog dlg = new CustomDatePickerDialog(this, title, pickerTheme, listener,
				cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));

			Pair<Long, Long> pair = TimeLineBuilder.getBounds();
			// The picker takes milliseconds, so the UTC-second bounds are multiplied by 1000.
			dlg.getDatePicker().setMinDate(pair.first * 1000);
			dlg.getDatePicker().setMaxDate((pair.first + guidebar_length) * 1000);

			dlg.show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * True when a real profile is selected or like-this results are shown.
	 */
	public boolean isAdviserMode() {
		return selectedProfile != 0 || likeThisMode;
	}
	
	/**
	 * Opens the recommendation list with the current profile, like-this inputs and favorites. Its
	 * result comes back through `list_activity_req_code`.
	 */
	protected void startListMode() {
		Intent intent = new Intent(this, RecommendationListActivity.class);
	  	intent.putExtra("social_supported", social_supported_);
		intent.putExtra("selected_profile", selectedProfile);
		intent.putExtra("like_this", likeThisMode);
		intent.putExtra("like_this_dvblink_channel_id", like_this_dvblink_channel_id);
		intent.putExtra("like_this_start_time", like_this_start_time);
		intent.putExtra("like_this_end_time", like_this_end_time);

		if(favorites_list != null) {
			String xml = Serializer.serialize(favorites_list);
			intent.putExtra("favorites_list", xml);
			intent.putExtra("selected_favorite", selectedFavorite);
		}

	  	startActivityForResult(intent, list_activity_req_code);		
	}
	  
	/**
	 * Asks the user to confirm or edit the proposed profile name, then sends a create request for
	 * the program window the program screen returned.
	 */
	protected void onCreateProfile(Intent data) {
		final String dvblink_channel_id = data.getStringExtra("dvblink_channel_id");
		final long start_time = data.getLongExtra("start_time", 0);
		final long end_time = data.getLongExtra("end_time", 0);

		String new_name = data.getStringExtra("profile_name");
		final EditText edit = new EditText(this);
		edit.setText(new_name);
		edit.setTextColor(getResources().getColor(R.color.white));

		new AlertDialog.Builder(this, android.R.style.Theme_Holo_Panel)
				.setTitle(language_manager_.GetString(LocaleStrings.IDS_ENTER_PROFILE_NAME))
				.setView(edit)
				.setPositiveButton(language_manager_.GetString(LocaleStrings.IDS_DLG_BUTTON_OK), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						ProfileCreator pc = new ProfileCreator();
						pc.DVBLinkID = dvblink_channel_id;
						pc.Name = edit.getText().toString();
						pc.StartTime = start_time;
						pc.EndTime = end_time;
						requestCreateProfile(pc);
					}
				}).setNegativeButton(language_manager_.GetString(LocaleStrings.IDS_CANCEL_MENU_ITEM), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				// Canceled.
			}
		}).show();
	  }

	/**
	 * Unlike the other requests, this one does not turn on the progress bar.
	 */
	protected void requestCreateProfile(ProfileCreator request) {
		if(data_provider_ != null  && state_ == EGuideActivityState.EGAS_READY) {
			state_ = EGuideActivityState.EGAS_CREATE_PROFILE;
			data_provider_.CreateProfile(request);
		}
  	}

	/**
	 * Remembers the new profile's ID and reloads profiles so `processProfiles` can select it.
	 */
	protected void processCreateProfile() {
		try {
			state_ = EGuideActivityState.EGAS_READY;
			activateProgressBar(false);
			if(response_ instanceof ProfileId) {
				ProfileId profileId = (ProfileId)response_;
				just_created_profile_id = profileId.ProfileId;
				requestProfiles();
			}
		} catch (Exception e) {
		}
	}
		  
	/**
	 * Asks for programs similar to the chosen one, searched from its start time over the period
	 * chosen in settings.
	 */
	protected void requestLikeThis(Intent data) {
		if(data_provider_ != null && state_ == EGuideActivityState.EGAS_READY) {
			int selectedPeriod = settings_.getValue("recommendation_period", 0);
			RecommendLikeThis request = new RecommendLikeThis();
			like_this_dvblink_channel_id = data.getStringExtra("dvblink_channel_id");
			like_this_start_time = data.getLongExtra("start_time", 0);
			like_this_end_time = data.getLongExtra("end_time", 0);
			request.DVBLinkChannelId = like_this_dvblink_channel_id;
			request.StartTime = like_this_start_time;
			request.EndTime = like_this_end_time;
			request.RecommendetionsFrom = request.StartTime;
			// Settings index 0 to 4 selects 1, 2, 4, 7 or 14 days; for example, index 2 adds 4 *
			// 86,400 = 345,600 seconds.
			request.RecommendetionsTo = request.RecommendetionsFrom + new int[]{24*sec_per_hour, 24*sec_per_hour*2, 24*sec_per_hour*4, 24*sec_per_hour*7, 24*sec_per_hour*14}[selectedPeriod];
			state_ = EGuideActivityState.EGAS_LIKE_THIS;
			activateProgressBar(true);
			data_provider_.Recommend(request);
		}
  	}
	
	/**
	 * Marks the like-this matches on the bars; unlike profile recommendations, the list is not
	 * stored on a profile entry.
	 */
	protected void processLikeThis() {
		try {
			if(response_ instanceof RecommendationsList) {
				applyRecommendations((RecommendationsList) response_);
				showListModeLabel(true);
			}
		} catch (Exception e) {
		}
	
		state_ = EGuideActivityState.EGAS_READY;
		activateProgressBar(false);
	}
		
	/**
	 * Keeps at most one like-this entry, always last in `profiles`. Any existing one is removed
	 * before the mode changes, and entering the mode appends a new one and selects it.
	 */
	protected void onSetLikeThis(boolean show) {
		ActionBar actionBar = getSupportActionBar();
		ImageView iv = (ImageView)actionBar.getCustomView().findViewById(R.id.list_label);
		iv.setVisibility(show ? View.VISIBLE : View.GONE);

		if(likeThisMode) {
			profiles.remove(profiles.size() - 1);
		}

		likeThisMode = show;

		if(likeThisMode) {
			ProfileRecommendation rec = new ProfileRecommendation();
			Profile like_this = new Profile();
			like_this.ProfileName = like_this_string;
			// The display string doubles as ID and provider ID, so this entry cannot match a
			// server profile ID.
			like_this.ProfileId = like_this.ProfileName;
			rec.profile = like_this;
			rec.providerId = like_this.ProfileName;
			profiles.add(rec);
			selectedProfile = profiles.size() - 1;

		} else
			clearRecommendations();
	}

	public boolean useProgramColors() {
		return useProgramColors;
	}

	/**
	 * Its reply goes to `processRecordings`, which marks conflicts and continues the chain.
	 */
	protected void requestRecordings() {
		if(data_provider_ != null && state_ == EGuideActivityState.EGAS_READY) {
			setSupportProgressBarIndeterminateVisibility(true);
			state_ = EGuideActivityState.EGAS_REQUESTING_RECORDINGS_INFO;
			RecordingsRequest rr = new RecordingsRequest();
			data_provider_.GetRecordings(rr);
		}
	}

	/**
	 * Sets each recorded program's conflict flag on its channel's bar. Unless a single-channel
	 * refresh asked to skip it, it continues with mapped channels and profiles.
	 */
	protected void processRecordings() {
		try {
			if(response_ instanceof RecordingsList) {
				RecordingsList recordingsList = (RecordingsList)response_;
				for(Recording rec : recordingsList.list()) {
        			ChannelRef channel_ref = channel_display_map.get(rec.ChannelID);
        			// A channel that is not displayed has no bar to mark.
        			if(channel_ref == null)
        				continue;
					for(int idx = 0; idx < channel_ref.epg_container.getChildCount(); ++idx) {
						View child = channel_ref.epg_container.getChildAt(idx);
						if(child instanceof GuideBar) {
							GuideBar bar = (GuideBar)child;
							bar.setConflict(rec.Program.ID, rec.IsConflict);
							bar.invalidate();
						}
					}
				}
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
		state_ = EGuideActivityState.EGAS_READY;
		activateProgressBar(false);
		if(!do_not_request_recommedations)
			requestMappedChannels();
		do_not_request_recommedations = false;
	}

    /**
     * The label's tag keeps the UTC seconds so `startDatePicker` and `onDatePicker` can read the
     * shown date back.
     */
    void setDateLabelText(long utc_sec) {
	    TextView date_label = (TextView) findViewById(R.id.date_label);

    	String strDate = Utils.UtcToMediumDateString(this, utc_sec);
		date_label.setText(strDate);
		date_label.setTag(utc_sec);
    }

    void setDateLabelText() {
    	setDateLabelText(Utils.CurrentUtc());
    }

    /**
     * Applies downloaded logos on the UI thread. An empty map hides every logo; otherwise a
     * channel with a logo shows it in place of its name, and one without shows only the name.
     */
    void loadChannelLogo(final HashMap<String, Bitmap> map) {
    	try {
    		runOnUiThread(new Runnable() {
				@Override
				public void run() {
					boolean gone = map.isEmpty();
					int count = channel_container.getChildCount();
					for(int idx = 0; idx < count; ++idx) {
						ChannelItem item = (ChannelItem)channel_container.getChildAt(idx);
						ImageView iv = (ImageView)item.findViewById(R.id.logo);
						if(gone)
						{
							iv.setVisibility(View.GONE);
						}
						else if(map.containsKey(item.channel_.ID)) {
							iv.setImageBitmap(map.get(item.channel_.ID));
							iv.setVisibility(View.VISIBLE);
							item.findViewById(R.id.name).setVisibility(View.GONE);
						}
						else
							iv.setVisibility(View.GONE);
					}
					// Logo loading is the last step of the startup chain, so it ends in READY.
					state_ = EGuideActivityState.EGAS_READY;
					activateProgressBar(false);
				}    			                
    		});
    	} catch(Exception e) {
    		e.printStackTrace();

			state_ = EGuideActivityState.EGAS_READY;
			activateProgressBar(false);
		}
    }

	/**
	 * No provider means no profiles, so the profiles spinner stays hidden. Logos are loaded only
	 * when send-to is supported.
	 */
	protected void processNoProviders() {
		profilesLayout.setVisibility(View.GONE);
		enableSortingSpinner();
		if(send_to_supported && show_logo) {
			HashMap<String, Bitmap> map = new HashMap<String, Bitmap>();
			new BitmapLoader(map).start();
		}
	}

	/**
	 * Its reply goes to `processMappedChannels`.
	 */
	protected void requestMappedChannels() {
		if(data_provider_ != null  && state_ == EGuideActivityState.EGAS_READY) {
			state_ = EGuideActivityState.EGAS_REQUEST_MAPPED_CHANNELS;
			MappedChannelsRequest request = new MappedChannelsRequest();
			activateProgressBar(true);
			data_provider_.GetMappedChannels(request);
		}
	}

	/**
	 * Keeps the mapping for the like and profile checks. An empty mapping ends the chain through
	 * `processNoProviders`; otherwise profiles are loaded, and they are also loaded after an
	 * exception.
	 */
	protected void processMappedChannels() {
		try {
			state_ = EGuideActivityState.EGAS_READY;
			activateProgressBar(false);
			if(response_ instanceof MappedChannelsResponse) {
				mapped_channels = (MappedChannelsResponse)response_;
				if(mapped_channels.size() == 0) {
					processNoProviders();
					return;
				}
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
		requestProfiles();
	}

	/**
	 * Removal happens only when the user answers yes.
	 */
	protected void showConfirmDialog(final int position) {
		new AlertDialog.Builder(this, android.R.style.Theme_Holo_Panel)
				.setTitle(language_manager_.GetString(LocaleStrings.IDS_DLG_TITLE_ATTENTION))
				.setMessage(language_manager_.GetString(LocaleStrings.IDS_PROFILE_INFO_DLG_REMOVE_TEXT))
				.setPositiveButton(language_manager_.GetString(LocaleStrings.IDS_DLG_BUTTON_YES), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						onRemoveProfile(position);
					}
				}).setNegativeButton(language_manager_.GetString(LocaleStrings.IDS_DLG_BUTTON_NO), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				// Canceled.
			}
		}).show();
	}

	/**
	 * Loads one 12-hour step in the background, starting one step after the timeline start.
	 * `epg_loaded` makes sure this runs only once per activity.
	 */
	protected void loadEpg() {
		Pair<Long, Long> pair = TimeLineBuilder.getBounds();
		long start = pair.first + epg_loading_step;
		// Equals start + 43,200; for example, with bounds starting at S, the range is S + 43,200
		// to S + 86,400.
		long end = start + epg_loading_step * 2 - epg_loading_step;
		EpgLoader epg_loader = new EpgLoader(this, channel_id_list_, start, end);
		epg_loader.execute(new String[0]);

		epg_loaded = true;
	}
	
	/**
	 * Uses `postInvalidate`, so it can be called from a background thread.
	 */
	public void redraw() {

		for(Map.Entry<String, ChannelRef> entry : channel_display_map.entrySet()) {
			ChannelRef ref = entry.getValue();
			ref.epg_container.postInvalidate();
			int cnt = ref.epg_container.getChildCount();
			for(int idx = 0; idx < cnt; ++idx) {
				if(ref.epg_container.getChildAt(idx) instanceof GuideBar) {
					GuideBar gb = (GuideBar)ref.epg_container.getChildAt(idx);
					gb.postInvalidate();
					gb.forceLayout();
				}
			}
		}
	}

	/**
	 * Returns the part of [start, end] that `loaded_areas` does not cover, or null when it is
	 * fully covered. For example, with [0, 10] loaded, (5, 30) gives (10, 30), and (2, 8) gives
	 * null.
	 */
	protected Pair<Long, Long> getLoadingArea(long start_time, long end_time) {
		if(start_time > end_time) {
			//swap
			long tmp = start_time;
			start_time = end_time;
			end_time = tmp;
		}
		
		try {
			if(loaded_areas.isEmpty())
				return new Pair<Long, Long>(start_time, end_time);

			ArrayList<Pair<Long, Long> > ar = loaded_areas;
			Pair<Long, Long> p = ar.get(0);
			// A start before the first loaded range is moved up to that range's start, so nothing
			// earlier than the first loaded range is ever requested.
			if(start_time < p.first)
				start_time = p.first;
			
			int index = 0;
			// Finds the range containing the start and moves the start to that range's end. If the
			// same range also contains the end, nothing is missing.
			while (index < ar.size()) {
				Pair<Long, Long> p1 = ar.get(index);
				if(p1.first <= start_time && p1.second >= start_time) {
					start_time = p1.second;
					if(p1.first <= end_time && p1.second >= end_time) {
						return null;
					} else
						break;
				}
				if(start_time < p1.first)
					break;
				
				++index;
			}

			// Pulls the end back to the start of a later range that contains it, so a gap between
			// two loaded ranges is requested alone.
			while (index < ar.size()) {
				Pair<Long, Long> p1 = ar.get(index);
				if(p1.first <= end_time && p1.second >= end_time) {
					end_time = p1.first;
					break;
				}
				if(end_time < p1.first)
					break;				
				++index;
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
		return new Pair<Long, Long>(start_time, end_time);
	}

	/**
	 * Adds [start, end] to the sorted range list and merges it with any ranges it overlaps. For
	 * example, [0, 10] plus (5, 30) gives [0, 30], and [0, 10] plus (20, 30) gives [0, 10], [20,
	 * 30].
	 */
	protected void addLoadedArea(long start_time, long end_time) {
		if(start_time > end_time) {
			//swap
			long tmp = start_time;
			start_time = end_time;
			end_time = tmp;
		}
		
		try	{
			if(loaded_areas.isEmpty())
			{
				loaded_areas.add(new Pair<Long, Long>(start_time, end_time));
				return;
			}

			ArrayList<Pair<Long, Long> > ar = loaded_areas;
			ArrayList<Pair<Long, Long> > ret = new ArrayList<Pair<Long, Long> >();
			
			Pair<Long, Long> p = ar.get(0);
			if(start_time < p.first)
				start_time = p.first;
			
			int index = 0;
			while (index < ar.size()) {
				Pair<Long, Long> p1 = ar.get(index);
				// Ranges ending before the new start are kept as they are; past the last one, the
				// new range is appended after them.
				if(p1.second < start_time) {
					ret.add(p1);
					if(index == ar.size() - 1)
					{
						ret.add(new Pair<Long, Long>(start_time, end_time));				
					}
				} else if(p1.first <= start_time && p1.second >= start_time) {
					// The new range overlaps this one, so the merged range starts at its start and
					// reaches at least to its end.
					start_time = p1.first;
					if(end_time < p1.second)
						end_time = p1.second;
					
					ret.add(index, new Pair<Long, Long>(start_time, end_time));
					++index;
					break;
				}
				if(p1.first > start_time)
				{
					ret.add(new Pair<Long, Long>(start_time, end_time));
					break;				
				}				
				
				++index;
			}

			// Skips ranges swallowed by the new end, and extends the merged range when a later
			// range contains the end.
			while (index < ar.size()) {
				Pair<Long, Long> p1 = ar.get(index);
				if(p1.second < end_time) {
					++index;
					continue;
				}
				if(p1.first <= end_time && end_time <= p1.second) {
					end_time = p1.second;
					ret.set(ret.size() - 1, new Pair<Long, Long>(start_time, end_time));
					++index;
					break;
				}
				if(p1.first > end_time)
					break;
			}

			// Ranges after the merged one are copied unchanged.
			while (index < ar.size()) {
				
				ret.add(ar.get(index));
				++index;
			}
			
			
			loaded_areas = ret;
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * True when the time lies outside every loaded range; both ends of each range count as inside.
	 */
	boolean _loadedAreaMissing(long time) {
		for(int index=0; index < loaded_areas.size(); ++index)
		{
			Pair<Long, Long> p = loaded_areas.get(index);
			if(time >= p.first && time <= p.second)
				return false;
		}
		return true;
	}
	
	public ObservableScrollView getGuideScroller() {
		return guide_scroller;
	}

	/**
	 * Its reply, or its failure, leads on to loading channels.
	 */
	protected void requestFavorites() {
		if(data_provider_ != null  && state_ == EGuideActivityState.EGAS_READY) {
			activateProgressBar(true);
			state_ = EGuideActivityState.EGAS_REQUESTING_FAVORITES;
			data_provider_.GetFavorites(new FavoritesRequest());
		}
	}

	/**
	 * Keeps favorites only if the server has any. It puts a "None" entry at index 0 that shows all
	 * channels, restores the saved choice and then loads channels.
	 */
	protected void processFavorites() {
		try {
			activateProgressBar(false);
			state_ = EGuideActivityState.EGAS_READY;
			favorites_list = null;
			if(response_ instanceof FavoritesList)  {
				favorites_list = (FavoritesList)response_;
				if(favorites_list.list().isEmpty())
					favorites_list = null;
				else {
					Favorite favorite = new Favorite();
					favorite.Name = language_manager_.GetString(LocaleStrings.IDS_NONE);
					// The "None" ID equals its localized name, which matches the default that
					// `restoreSelectedFavorite` falls back to.
					favorite.ID = favorite.Name;
					favorite.channels = new FavoriteChannelIDList();
					favorites_list.list().add(0, favorite);
					favoritesLayout.setVisibility(View.VISIBLE);
					restoreSelectedFavorite();
				}
			}
		} catch(Exception e) {
		}
		requestChannels();
	}

	/**
	 * Lists favorite names in a dialog anchored at the spinner, sized from a profiles row inflated
	 * only to measure the width.
	 */
	protected void showFavoritesDialog(View anchor) {
		if(favorites_list != null && state_ == EGuideActivityState.EGAS_READY)
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(this);

			LinearLayout ll = (LinearLayout) getLayoutInflater().inflate(R.layout.pop_up_window, (ViewGroup) findViewById(R.id.pop_up_window));
			ListView list = (ListView) ll.findViewById(R.id.pop_up_list_view);
			builder.setView(ll);
			final android.app.AlertDialog dialog = builder.create();
			dialog.getWindow().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.black)));

			RelativeLayout rl = (RelativeLayout) getLayoutInflater().inflate(R.layout.profiles_row, (ViewGroup) findViewById(R.id.profiles_row));
			TextView tv = (TextView) rl.findViewById(R.id.profiles_row_text);
			ImageView iv = (ImageView) rl.findViewById(R.id.profiles_row_delete);

			ArrayList<String> arFavorites = new ArrayList<String>();
			for (Favorite favorite : favorites_list.list()) {
				arFavorites.add(favorite.Name);
			}
			String[] strings = arFavorites.toArray(new String[arFavorites.size()]);
			int wd = getDropDownWidth(tv, strings, iv);

			list.setAdapter(new ProfilesAdapter(this, null, strings, selectedFavorite, false, false));

			list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					if(state_ == EGuideActivityState.EGAS_READY)
						onSelectFavorite(position);
					dialog.dismiss();
				}
			});

			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog.setCanceledOnTouchOutside(true);
			dialog.show();

			int[] coord = { 0, 0 };
			anchor.getLocationOnScreen(coord);
			WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
			lp.copyFrom(dialog.getWindow().getAttributes());
			lp.width = wd;
			lp.gravity = Gravity.START | Gravity.TOP;
			lp.x = coord[0];
			lp.y = coord[1];
			dialog.getWindow().setAttributes(lp);
		}
	}

	/**
	 * Saves the favorite's ID, not its index, so the choice survives changes in list order.
	 */
	protected void onSelectFavorite(int position) {
		selectedFavorite = position;
		settings_.setValue("selected_favorite_id", favorites_list.get(selectedFavorite).ID);
		applyFavorites();
	}
	
	/**
	 * Hides the spinner when there are no favorites; the icon is selected when a real favorite
	 * (index above 0) is active.
	 */
	protected void enableFavoritesSpinner() {
		if(favoritesLayout != null) {
			if(favorites_list == null)
				favoritesLayout.setVisibility(View.GONE);
			else {
				favoritesLayout.setVisibility(View.VISIBLE);
				ImageView iv = (ImageView)favoritesLayout.findViewById(R.id.spinner_icon);
				iv.setEnabled(true);
				iv.setSelected(selectedFavorite > 0);
				iv.invalidate();
				iv.requestLayout();
				favoritesLayout.invalidate();
			}
		}
	}
	
	/**
	 * With a real favorite selected, shows only the channel items and guide rows whose ID the
	 * favorite contains; "None" shows all of them.
	 */
	protected void applyFavorites() {
		if(favorites_list != null) {
			if(selectedFavorite > 0) {
				Favorite favorite = favorites_list.get(selectedFavorite);
				for(HashMap.Entry<String, ChannelRef> entry : channel_display_map.entrySet()) {
					String id = entry.getKey();
					boolean visible = favorite.contains(id);
					ChannelRef ref = entry.getValue();
					ref.channel_item.setVisibility(visible ? View.VISIBLE : View.GONE);
					ref.epg_container.setVisibility(visible ? View.VISIBLE : View.GONE);
				}
			} else {
				for(HashMap.Entry<String, ChannelRef> entry : channel_display_map.entrySet()) {
					ChannelRef ref = entry.getValue();
					ref.channel_item.setVisibility(View.VISIBLE);
					ref.epg_container.setVisibility(View.VISIBLE);
				}
			}

			enableFavoritesSpinner();
		}
	}

	/**
	 * Finds the saved favorite ID in the list; when it is missing, the selection stays 0 ("None").
	 */
	void restoreSelectedFavorite() {
		selectedFavorite = 0;
		if(favorites_list != null) {
			String id = settings_.getValue("selected_favorite_id", language_manager_.GetString(LocaleStrings.IDS_NONE));
			for (int index = 0; index < favorites_list.size(); ++index) {
				Favorite favorite = favorites_list.get(index);
				if (favorite.ID.equals(id)) {
					selectedFavorite = index;
					break;
				}
			}
		}
	}

	/**
	 * Queries the server version and starts a 10-second timer thread. Unless a reply or an error
	 * interrupts it first, the timer shows a connection-error dialog.
	 */
	public void requestGetVersion() {
		if(data_provider_ != null  && state_ == EGuideActivityState.EGAS_READY) {
			activateProgressBar(true);
			state_ = EGuideActivityState.EGAS_GET_VERSION;
			data_provider_.GetVersion(new ServerVersionRequest());
			connection_timeout_thread = new Thread( new Runnable() {
				public void run() {
					try {
						Thread.sleep(10000);
					    _activity.runOnUiThread(new Runnable() { @Override public void run() {
							showCheckConnectionDialog();
						}});
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
			connection_timeout_thread.start();
		}
  	}

	/**
	 * The field is cleared before the interrupt; the interrupt wakes the timer's sleep with an
	 * exception, which it catches without showing the dialog.
	 */
	void skipTimeoutThread() {
		if(connection_timeout_thread != null && !connection_timeout_thread.isInterrupted()) {
			Thread thread = connection_timeout_thread;
			connection_timeout_thread = null;
			thread.interrupt();
		}
	}

	Thread connection_timeout_thread;
	
	/**
	 * The only button cancels the provider and returns to server selection.
	 */
	protected void showCheckConnectionDialog() {

		int theme = android.R.style.Theme_Holo_Dialog_NoActionBar;

		AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(this, theme))
				.setTitle(language_manager_.GetString(LocaleStrings.IDS_CAPTION_ERROR))
				.setMessage(language_manager_.GetString(LocaleStrings.IDS_DVBLINK_CONNECTION_ERROR_MSG))
				.setPositiveButton(language_manager_.GetString(LocaleStrings.IDS_STOP), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						data_provider_.Cancel();
						data_provider_ = null;
						startSelectServerActivity();
					}
				});
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	/**
	 * Saves time-shift mode and send-to support from the reply, then `refresh` starts the rest of
	 * the chain. Without a reply, send-to is stored as whatever it was before.
	 */
	public void processGetVersion() {
		skipTimeoutThread();
		state_ = EGuideActivityState.EGAS_READY;
		activateProgressBar(false);
		if(response_ != null) {
			ServerVersion version = (ServerVersion)response_;
			settings_.setValue("timeshifting_mode_1", version.Build >= TIMESHIFTING_MODE_1_BUILD);
			send_to_supported = version.available(SENDTO_SERVER_VERSION);
		}
		settings_.setValue("send_to_supported", send_to_supported);
		refresh();
	}

	/**
	 * Returns the guide row for the channel at a display position, or null when the position or
	 * the channel is unknown.
	 */
	public View getChannelEpg(int idx) {
		ChannelItem item = (ChannelItem)channel_container.getChildAt(idx);
		if(item != null) {
			ChannelRef ref = channel_display_map.get(item.channel_.ID);
			if(ref != null)
				return ref.epg_container;
		}
		return null;
	}

	/**
	 * Uses the current UTC time.
	 */
	protected String extractCurrentPrograms() {
		long current_time = Utils.CurrentUtc();
		return extractCurrentPrograms(current_time);
	}

	/**
	 * For each row, collects programs with start at or before the time and end after it, for
	 * example 10:00 to 11:00 at exactly 11:00 does not count. They are serialized as share
	 * templates.
	 */
	protected String extractCurrentPrograms(long current_time) {
		ShareTemplateList programs = new ShareTemplateList();
		int cnt = epg_container.getChildCount();
		for(int idx = 0; idx < cnt; ++idx) {
			LinearLayout ll = (LinearLayout)getChannelEpg(idx);
			if(ll != null) {
				View vv = ll.getChildAt(0);
				if(vv instanceof GuideBar) {
					GuideBar bar = (GuideBar)vv;
					for(int i = 0; i < bar.items_.size(); i++) {
						GuideBar.GuideBarItem it = bar.items_.get(i);
						if(it.start_time_ <= current_time && it.end_time_ > current_time) {
							ShareTemplate sh = new ShareTemplate();
							sh.ID = bar.channel_id_;
							sh.Name = it.name_;
							sh.Text = it.time_;
							programs.add(sh);
						}
					}
				}
			}
		}

		return Serializer.serialize(programs);
	}

	ScrollerData scroller_data_;

	/**
	 * Tracks a timeline scroll for `checkScrollData`: -1 means unset, `start_pos` is the first
	 * position of the scroll, `scroll_pos` the latest one, and `stop_pos` the one seen on the
	 * previous tick.
	 */
	class ScrollerData {
		public void reset() {
			active = false;
			start_pos = -1;
			scroll_pos = -1;
			stop_pos = -1;
		}

		public boolean active;
		public int start_pos;
		public int scroll_pos;
		public int stop_pos;

		public ScrollerData() {
			reset();
		}
	}

	ArrayList<String> channel_id_list_;

	/**
	 * A profile together with its provider and the last recommendation list received for it.
	 */
	class ProfileRecommendation {
		public Profile profile;
		public RecommendationsList recommendationList;
		public String providerId = null;
	}

	/**
	 * Downloads each channel's logo URL on its own thread, keyed by channel ID, then hands the map
	 * to `loadChannelLogo`. An exception ends the loop and skips that call.
	 */
	class BitmapLoader extends Thread {
		final HashMap<String, Bitmap> map;

		BitmapLoader(HashMap<String, Bitmap> map) {
			this.map = map;
		}

		@Override
		public void run() {
			try {
				for(int idx = 0; idx < channel_container.getChildCount(); ++idx) {
					ChannelItem item = (ChannelItem)channel_container.getChildAt(idx);
					Channel channel = item.channel_;
					String url = channel.ChannelLogo;
					if(url != null && !url.isEmpty()) {
					    URL ulrn = new URL(channel.ChannelLogo);
					    URLConnection uc = ulrn.openConnection();
					    uc.setDoInput(true);
					    if(uc != null) {					    	
						    InputStream is = uc.getInputStream();					    
						    if(is != null) {
							    Bitmap logo = BitmapFactory.decodeStream(is);				
							    map.put(channel.ID, logo);
						    }
					    }
					}
				}
				loadChannelLogo(map);
			} catch(Exception e) {
				e.printStackTrace();
			}
		}
	}
}
