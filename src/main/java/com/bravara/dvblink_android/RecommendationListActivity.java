/*
 * Shows recommended TV programs as an expandable list grouped by channel name, with top-bar
 * pickers for profile, favorite filter and time period, and bottom-bar buttons to other screens.
 * Loading is a chain in which each response handler starts the next request: channels, then
 * recordings, then mapped channels, then profiles, and finally a recommendation request whose
 * result fillList turns into rows. A single state_ field marks which request is pending, and
 * DataProcessing uses it to route each response, stored in the shared response_ field, to the
 * matching handler on the UI thread. Every request method only runs when state_ is EGAS_READY, so
 * each handler resets state_ before starting the next step. On leaving, the chosen profile
 * (one-based) and favorite are handed back to the caller through the result intent.
 */
package com.bravara.dvblink_android;

import DVBLink.DVBLink.R;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.bravara.dvblink_common.Channel;
import com.bravara.dvblink_common.ChannelsList;
import com.bravara.dvblink_common.ChannelsRequest;
import com.bravara.dvblink_common.Favorite;
import com.bravara.dvblink_common.FavoritesList;
import com.bravara.dvblink_common.MappedChannel;
import com.bravara.dvblink_common.MappedChannelList;
import com.bravara.dvblink_common.MappedChannelsRequest;
import com.bravara.dvblink_common.MappedChannelsResponse;
import com.bravara.dvblink_common.Profile;
import com.bravara.dvblink_common.ProfileIDList;
import com.bravara.dvblink_common.ProfilesRequest;
import com.bravara.dvblink_common.ProfilesResponse;
import com.bravara.dvblink_common.ProviderProfilesList;
import com.bravara.dvblink_common.RecommendByProfiles;
import com.bravara.dvblink_common.RecommendLikeThis;
import com.bravara.dvblink_common.Recommendation;
import com.bravara.dvblink_common.RecommendationProgram;
import com.bravara.dvblink_common.RecommendationsList;
import com.bravara.dvblink_common.Recording;
import com.bravara.dvblink_common.RecordingsList;
import com.bravara.dvblink_common.RecordingsRequest;
import com.bravara.dvblink_common.Serializer;
import com.bravara.dvblink_common.StatusCode;
import com.bravara.dvblink_common.Utils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class RecommendationListActivity extends BaseActivity {
	/**
	 * Request code for starting ProgramActivity; onActivityResult only reacts to results carrying
	 * this code.
	 */
	final int program_info_activity = 400;
	/**
	 * Base unit for the periods table below, so each period entry is a whole number of days in
	 * seconds.
	 */
	final int seconds_per_day = 86400;
	/**
	 * One row view for a recommended program: it inflates its layout into itself and fills it in
	 * update. startProgramActivity later reads recommendation_program_ from the clicked row to
	 * build the detail request.
	 */
	protected class ProgramInfo extends RelativeLayout {
		protected RecommendationProgram	recommendation_program_;
		protected String channel_name_;
		RecordType record_type_;
		
		/**
		 * The three fields are assigned before inflating because the update call at the end reads
		 * all of them.
		 */
		public ProgramInfo(Context context, RecommendationProgram rp, String _channel_name, RecordType rtype) {
			super(context);
			recommendation_program_ = rp;
			channel_name_ = _channel_name;
			record_type_ = rtype;
			
			LayoutInflater inflater = (LayoutInflater) context.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
		    inflater.inflate(R.layout.adviser_program_info, this);						
			update();
		}

		/**
		 * Fills the title, HD flag, episode bar, time line and star rating from the stored
		 * program; all views are found inside the layout this row inflated.
		 */
		protected void update() {
			RelativeLayout layout = (RelativeLayout)findViewById(R.id.program_info_layout);
			
			TextView tv = (TextView) layout.findViewById(R.id.title_text);
			tv.setText(recommendation_program_.Event.Name == null ? "" : recommendation_program_.Event.Name);
			ImageView iv = (ImageView)layout.findViewById(R.id.hd_image);
			iv.setVisibility(recommendation_program_.Event.IsHdtv ? View.VISIBLE : View.INVISIBLE);
			String text = recommendation_program_.Event.Subname == null ? "" : recommendation_program_.Event.Subname;
			String ES = "";
			// Season and episode numbers of zero count as absent. With season 2 and episode 5 the
			// text becomes the localized season label plus "2 , " followed by the episode label
			// plus "5 ".
			if (recommendation_program_.Event.SeasonNumber != 0) {
				ES += String.format("%s %d ", language_manager_.GetString(LocaleStrings.IDS_SEASON), recommendation_program_.Event.SeasonNumber);
			}
			if (recommendation_program_.Event.EpisodeNumber != 0) {
				if (recommendation_program_.Event.SeasonNumber != 0)
					ES += ", ";
				ES += String.format("%s %d ", language_manager_.GetString(LocaleStrings.IDS_EPISODE), recommendation_program_.Event.EpisodeNumber);
			}
			
			// The subtitle and season/episode text are joined with a bar only when both exist,
			// e.g. "Pilot" and "Season 1 " give "Pilot  |  Season 1 "; when the subtitle is empty
			// the season/episode text stands alone.
			if (text.isEmpty())
				text += ES;
			else 
				if (!ES.isEmpty())
					text += "  |  " + ES;			
			// The episode bar is hidden only when there is neither text nor a recording flag,
			// because the bar also carries the record icon.
			if (text.isEmpty() && record_type_ == RecordType.none)
			{
				findViewById(R.id.episode_bar).setVisibility(View.GONE);
			}
			else
			{
				findViewById(R.id.episode_bar).setVisibility(View.VISIBLE);
				
				TextView episodeText = (TextView)findViewById(R.id.episode_text);
				episodeText.setText(text);

				ImageView recordImage = (ImageView)findViewById(R.id.record_image);
				if (record_type_ == RecordType.none)
				{
					recordImage.setVisibility(View.INVISIBLE);
				}
				else
				{
					recordImage.setVisibility(View.VISIBLE);
					if (record_type_ == RecordType.once)
						recordImage.setImageResource(R.drawable.flag_reconce_light);
					else if (record_type_ == RecordType.serie)
						recordImage.setImageResource(R.drawable.flag_recseries_light);
					if (record_type_ == RecordType.conflict)
						recordImage.setImageResource(R.drawable.flag_recconflict_light);
				}
			}
			//date, time
			Calendar calendar = Calendar.getInstance(Locale.getDefault());
			// Seconds are multiplied by 1000 to get milliseconds.
			calendar.setTimeInMillis(recommendation_program_.Event.StartTime * 1000);
			// Day-of-year of the start is compared with day-of-year of now; when they match, the
			// localized "today" string replaces the short date.
			int day = calendar.get(Calendar.DAY_OF_YEAR);
			calendar.setTimeInMillis(Utils.CurrentUtc() * 1000);
			int day_now = calendar.get(Calendar.DAY_OF_YEAR);		
			String strDate;
			if (day == day_now)
				strDate = language_manager_.GetString(LocaleStrings.IDS_TODAY);
			else
				strDate = Utils.UtcToShortDateString(getContext(), recommendation_program_.Event.StartTime);
			String strStart = Utils.UtcToShortTimeString(getContext(), recommendation_program_.Event.StartTime);
			String strEnd = Utils.UtcToShortTimeString(getContext(), recommendation_program_.Event.StartTime + recommendation_program_.Event.Duration);
			// Duration is in seconds and truncates to whole minutes: 5400 gives 90, 119 gives 1.
			int duration_minutes = (int)(recommendation_program_.Event.Duration / 60.0);
			String strDuration = String.format(Locale.getDefault(), "%s %d %s", language_manager_.GetString(LocaleStrings.IDS_DURATION), duration_minutes, language_manager_.GetString(LocaleStrings.IDS_MINUTE));
			text = String.format("%s  |  %s - %s  |  %s", strDate, strStart, strEnd, strDuration);
			TextView timeText = (TextView)findViewById(R.id.time_text);
			timeText.setText(text);
			
			// A negative score hides the star row completely instead of showing five empty stars.
			if (recommendation_program_.Score < 0) {
				findViewById(R.id.stars_layout).setVisibility(View.GONE);
			}
			else {
				findViewById(R.id.stars_layout).setVisibility(View.VISIBLE);
				
				// The integer part gives full stars; a fractional part above .7 rounds up to
				// another full star, one from .3 to .7 adds a half star, and below .3 is dropped.
				// So 3.8 gives 4 full, 3.5 gives 3 full plus a half, 3.2 gives 3 full.
				double stars = recommendation_program_.Score;
				int full_stars = (int)stars;
				int half_star = 0;
				if (stars - full_stars > .7) {
					++full_stars;
				}
				else if(stars - full_stars >= .3) {
					half_star = 1;
				}
				// Five image slots: full stars are set first, then at most one half star, then the
				// rest are set empty, so each slot is rewritten on every update and the loops rely
				// on the score staying within five stars.
				int []stars_id = {R.id.star_image1, R.id.star_image2, R.id.star_image3, R.id.star_image4, R.id.star_image5};
				int idx;
				for (idx = 0; idx < full_stars; ++idx) {
					ImageView starImage = (ImageView)findViewById(stars_id[idx]);
					starImage.setImageResource(R.drawable.flag_rating_full_dark);
				}
				if (half_star != 0) {
					ImageView starImage = (ImageView)findViewById(stars_id[idx]);
					starImage.setImageResource(R.drawable.flag_rating_half_dark);
					++idx;
				}
				for (; idx < 5; ++idx) {
					ImageView starImage = (ImageView)findViewById(stars_id[idx]);
					starImage.setImageResource(R.drawable.flag_rating_none_dark);
				}
			}
		}		
	}
	
	protected String play_channel_name_;
	protected long play_channel_handle_ = -1;
	/**
	 * Read from the launching intent and forwarded unchanged to ProgramActivity.
	 */
	public boolean social_supported_ = false;

	/**
	 * How a program is being recorded, derived per program by getRecordType from recordings_.
	 */
	protected enum RecordType { none, once, serie, conflict };
	/**
	 * Recordings keyed by program ID, rebuilt in processRecordings; getRecordType and
	 * startProgramActivity look programs up here by their event ID.
	 */
	HashMap<String, Recording> recordings_;

	/**
	 * Channel ID to Channel, rebuilt in processChannels; fillList uses it to drop unknown channels
	 * and to get names.
	 */
	HashMap<String, Channel> channel_map = null;
	/**
	 * DVBLink channel ID to channel ID, used to turn the channel of each recommendation into a key
	 * for channel_map.
	 */
	HashMap<String, String> DVBLink_channel_map = null;
	/**
	 * Which request is outstanding; EGAS_READY means none, and every click handler and request
	 * method checks for it.
	 */
	EGuideActivityState state_ = EGuideActivityState.EGAS_NONE;

	/**
	 * Mapped channels from the last successful response; enableLikeDislike returns false while
	 * this is null.
	 */
	MappedChannelsResponse mapped_channels = null;

	/**
	 * One entry per selectable profile: its provider, the profile itself, and the last
	 * recommendation list fetched for it.
	 */
	class ProfileRecommendation {
		public String providerId;
		public Profile profile;
		public RecommendationsList recommendationList;
	}
	/**
	 * Indexed by selectedProfile; processProfiles may append a synthetic "like this" or "none"
	 * entry with an empty profile ID and no provider ID.
	 */
	ArrayList<ProfileRecommendation> profiles = new ArrayList<ProfileRecommendation>();
	FavoritesList favorites_list = null; 
	
	boolean likeThisMode = false;
	boolean profile_list_changed = false;
	/**
	 * Zero-based index into profiles; intents carry it one-based, so 0 there means "none chosen".
	 */
	int selectedProfile = 0;
	/**
	 * Index into favorites_list; 0 means no channel filter in fillList and an unselected icon in
	 * enableFavoritesSpinner.
	 */
	int selectedFavorite = 0;
	int selectedPeriod = 0;
	/**
	 * Not consulted here, only set and returned to the caller in the result intent.
	 */
	boolean do_not_request_recommedations = false;

	/**
	 * Recommendation window lengths in seconds, indexed by selectedPeriod in the same order as
	 * periodIcons and the period labels; index 3 is 7 days, 604800 seconds.
	 */
	int[] periods = { seconds_per_day, 2 * seconds_per_day, 4 * seconds_per_day, 7 * seconds_per_day, 14 * seconds_per_day }; 
	final int[] periodIcons = { R.drawable.button_list_days1, R.drawable.button_list_days2,
								R.drawable.button_list_days4, R.drawable.button_list_weeks1, 
								R.drawable.button_list_weeks2 };
	
	/**
	 * channel_map starts non-null; processChannels replaces it with a fresh map.
	 */
	public RecommendationListActivity() {
		super();
		channel_map = new HashMap<String, Channel>();
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// Intent extras decide the mode: like_this switches to recommendations similar to one
		// program, identified by the DVBLink channel ID and start and end times given here.
		super.onCreate(savedInstanceState);
		
		try
		{
			show_exit_dialog = false;
			social_supported_ = getIntent().getBooleanExtra("social_supported", false);
			selectedProfile = getIntent().getIntExtra("selected_profile", -1);
			likeThisMode = getIntent().getBooleanExtra("like_this", false);
			like_this_dvblink_channel_id = getIntent().getStringExtra("like_this_dvblink_channel_id");
			// Missing time extras keep the field defaults of 0.
			like_this_start_time = getIntent().getLongExtra("like_this_start_time", like_this_start_time);
			like_this_end_time = getIntent().getLongExtra("like_this_end_time", like_this_end_time);
			
			// The favorites list arrives as serialized XML; without it favorites_list stays null
			// and the favorites picker is hidden.
			if (getIntent().hasExtra("favorites_list")) {
				String xml = getIntent().getStringExtra("favorites_list");
				favorites_list = (FavoritesList)Serializer.deserialize(xml, FavoritesList.class);
				selectedFavorite = getIntent().getIntExtra("selected_favorite", 0);
			}
			
			selectedPeriod = settings_.getValue("recommendation_period", 0);
			// Converts the one-based profile from the intent to an index: a missing extra (-1) or
			// 0 both give 0, and 3 gives 2. startGuideMode and onBackPressed add the 1 back.
			if (selectedProfile <= 0 )
				selectedProfile = 0;
			else 
				--selectedProfile;
			do_not_request_recommedations = true;
			startListMode();
			// state_ must be EGAS_READY before requestChannels, which is skipped otherwise; that
			// call starts the whole loading chain.
			state_ = EGuideActivityState.EGAS_READY;
			requestChannels();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	LinearLayout profilesLayout;
	LinearLayout favoritesLayout;
	/**
	 * Builds the custom top bar with the favorites, profiles and periods pickers and the list-mode
	 * icon; each click handler does nothing while a request is pending.
	 */
	protected void customizeActionBar()
	{
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayShowCustomEnabled(true);
		int options = actionBar.getDisplayOptions() | ActionBar.DISPLAY_SHOW_CUSTOM;
		actionBar.setDisplayOptions(options);
		actionBar.setCustomView(R.layout.list_mode_top_bar);
		
		//favorites spinner
		favoritesLayout = (LinearLayout)findViewById(R.id.favorites_layout);
		// The favorites picker only appears when a favorites list came with the intent.
		if (favorites_list == null)
			favoritesLayout.setVisibility(View.GONE);
		else {
			favoritesLayout.setVisibility(View.VISIBLE);
			Common.customizeSpinner(favoritesLayout, language_manager_.GetString(LocaleStrings.IDS_FAVORITES), R.drawable.button_list_favorites);
			TextView tv = (TextView) favoritesLayout.findViewById(R.id.spinner_label);
			if (tv != null) {
				// In narrow mode each picker shows only its icon; the same rule repeats for the
				// profiles and periods pickers.
				if (narrow_mode) {
					tv.setVisibility(View.GONE);
				}
				else {
					tv.setVisibility(View.VISIBLE);
				}
			}
			favoritesLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (state_ == EGuideActivityState.EGAS_READY)
						showFavoritesDialog(v);
				}
			});
		}
		enableFavoritesSpinner();
		
		//profiles spinner
		profilesLayout = (LinearLayout)findViewById(R.id.profiles_layout);
		Common.customizeSpinner(profilesLayout, language_manager_.GetString(LocaleStrings.IDS_PROFILES), R.drawable.button_list_profile);
		TextView tv = (TextView) profilesLayout.findViewById(R.id.spinner_label);
		if (tv != null) {
			if (narrow_mode) {
				tv.setVisibility(View.GONE);
			}
			else {
				tv.setVisibility(View.VISIBLE);
			}
		}
		profilesLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (state_ == EGuideActivityState.EGAS_READY)
					showProfilesDialog(v);
			}
		});
		enableProfilesSpinner();
		
		//periods spinner
		final String []periodLabels = {language_manager_.GetString(LocaleStrings.IDS_ONEDAY),
									   language_manager_.GetString(LocaleStrings.IDS_TWODAYS),
									   language_manager_.GetString(LocaleStrings.IDS_FOURDAYS),
									   language_manager_.GetString(LocaleStrings.IDS_ONEWEEK),
									   language_manager_.GetString(LocaleStrings.IDS_TWOWEEKS)
									   };
		LinearLayout periodsLayout = (LinearLayout)findViewById(R.id.periods_layout);
		// selectedPeriod comes from settings and indexes periodIcons, so the stored value has to
		// stay within the five periods.
		Common.customizeSpinner(periodsLayout, language_manager_.GetString(LocaleStrings.IDS_PERIOD), periodIcons[selectedPeriod]);
		tv = (TextView) periodsLayout.findViewById(R.id.spinner_label);
		if (tv != null) {
			if (narrow_mode) {
				tv.setVisibility(View.GONE);
			}
			else {
				tv.setVisibility(View.VISIBLE);
			}
		}
		changePeriodLabel(selectedPeriod);
		periodsLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (state_ == EGuideActivityState.EGAS_READY)
					showPeriodsDialog(periodLabels, periodIcons, selectedPeriod, v);
			}
		});
		
		// Tapping the list-mode icon leaves this screen and returns the selection to the caller.
		ImageView list_mode = (ImageView)findViewById(R.id.list_label);
		list_mode.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (state_ == EGuideActivityState.EGAS_READY)
					startGuideMode();
			}
		});

	}

	/**
	 * Marks the profiles picker and its icon enabled and selected; processProfiles calls it again
	 * after the list loads.
	 */
	protected void enableProfilesSpinner() {
		profilesLayout.setEnabled(true);
		
		ImageView iv = (ImageView)profilesLayout.findViewById(R.id.spinner_icon);
		iv.setEnabled(true);
		iv.setSelected(true);
	}
	
	/**
	 * Sets up the four bottom buttons with localized titles. The guide button reruns the loading
	 * chain from channels; the other three open their screen with FLAG_ACTIVITY_CLEAR_TOP and
	 * finish this one.
	 */
	protected void customizeBottomBar() {
		View v = (View)findViewById(R.id.bottom_bar);
		final String []titles = {language_manager_.GetString(LocaleStrings.IDS_CHANNELS_AND_GUIDE_PAGE_TITLE),
				language_manager_.GetString(LocaleStrings.IDS_RECORDED_TV_PAGE_TITLE),
				language_manager_.GetString(LocaleStrings.IDS_SCHEDULES),
				language_manager_.GetString(LocaleStrings.IDS_SETTINGS_PAGE_TITLE)
		}; 	

		final Activity activity = this;
		View btn = v.findViewById(R.id.guide_bottom_button);
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (state_ == EGuideActivityState.EGAS_READY)
				{
					requestChannels();
				}
			}
		});
		TextView tv = (TextView)btn.findViewById(R.id.bottom_button_text);
		
		// All buttons get the width of the widest title; a result of 0 leaves their layout
		// parameters alone.
		int wd = Common.calcTextWidth(tv, titles);
		if (wd != 0) {
			RelativeLayout row = (RelativeLayout)btn;
			row.setLayoutParams(new TableRow.LayoutParams(wd, ViewGroup.LayoutParams.WRAP_CONTENT));
		}
		if (tv != null) {
			tv.setText(titles[0]);
		}
		ImageView image = (ImageView)btn.findViewById(R.id.bottom_button_icon);
		// Only the guide button icon is recolored through Common.changeBitmapColor; the other
		// icons use their resources as they are.
		Common.changeBitmapColor(BitmapFactory.decodeResource(getResources(), R.drawable.button_bottom_tvguide), image, 0xff0000ff);

		btn = v.findViewById(R.id.recorded_bottom_button);
		if (wd != 0) {
			RelativeLayout row = (RelativeLayout)btn;
			row.setLayoutParams(new TableRow.LayoutParams(wd, ViewGroup.LayoutParams.WRAP_CONTENT));
		}
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (state_ == EGuideActivityState.EGAS_READY)
				{
					Intent i = new Intent(activity, RecordedTVActivity.class);
					i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(i);
					finish();
				}
			}
		});
		tv = (TextView)btn.findViewById(R.id.bottom_button_text);
		if (tv != null) {
			tv.setText(titles[1]);
		}
		image = (ImageView)btn.findViewById(R.id.bottom_button_icon);
		image.setImageResource(R.drawable.button_bottom_recordedtv);

		btn = v.findViewById(R.id.schedule_bottom_button);
		if (wd != 0) {
			RelativeLayout row = (RelativeLayout)btn;
			row.setLayoutParams(new TableRow.LayoutParams(wd, ViewGroup.LayoutParams.WRAP_CONTENT));
		}
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (state_ == EGuideActivityState.EGAS_READY)
				{
					Intent i = new Intent(activity, SchedulesActivity.class);
					i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(i);
					finish();
				}
			}
		});
		tv = (TextView)btn.findViewById(R.id.bottom_button_text);
		if (tv != null) {
			tv.setText(titles[2]);
		}
		image = (ImageView)btn.findViewById(R.id.bottom_button_icon);
		image.setImageResource(R.drawable.button_bottom_schedule);
		
		btn = v.findViewById(R.id.settings_bottom_button);
		if (wd != 0) {
			RelativeLayout row = (RelativeLayout)btn;
			row.setLayoutParams(new TableRow.LayoutParams(wd, ViewGroup.LayoutParams.WRAP_CONTENT));
		}		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (state_ == EGuideActivityState.EGAS_READY)
				{
					Intent i = new Intent(activity, SettingsActivity.class);
					i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(i);
					finish();
				}
			}
		});
		tv = (TextView)btn.findViewById(R.id.bottom_button_text);
		if (tv != null) {
			tv.setText(titles[3]);
		}
		image = (ImageView)btn.findViewById(R.id.bottom_button_icon);
		image.setImageResource(R.drawable.button_bottom_settings);

	}
	
	/**
	 * Hands the selection back with result code 1 (distinct from RESULT_OK in onBackPressed) and
	 * reuses the launching intent, so extras already in it travel back too.
	 */
	protected void startGuideMode(){
		Intent i = getIntent();
		i.putExtra("selected_profile", selectedProfile + 1);
		i.putExtra("do_not_request_recommedations", do_not_request_recommedations);
		i.putExtra("selected_favorite", selectedFavorite);
		setResult(1, i);
		finish();
	}
	/**
	 * Inflates the list layout before the bars are customized, because both customize methods look
	 * up views in it.
	 */
	protected void startListMode() {
		setContentView(R.layout.list_mode_activity);
		setSupportProgressBarIndeterminateVisibility(false);
		customizeActionBar();
		customizeBottomBar();
	    
	    View view = getWindow().getDecorView().findViewById(android.R.id.content);
	    view.invalidate();
	}
	
	/**
	 * Plain text list for the profile and favorite pop-ups; the row at the selected position gets
	 * the dark gray background and all others black.
	 */
	protected class ProfilesAdapter extends BaseAdapter {
		Context context;
		String []strings;
		public int selected;
		boolean like_this_row;
		
		public ProfilesAdapter(Context _context, String []_strings, int _selected, boolean _like_this_row) {
			context = _context;
			strings = _strings;
			selected = _selected;
			like_this_row = _like_this_row;
		}
		
		public Context getContext() {
			return context;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View row = convertView;
            try
            {
                // Recycled rows are reused and only their text and background are reset.
                if (row == null) {
               		row = RelativeLayout.inflate(context, R.layout.none_profile_row, null);
                }
                TextView label = (TextView)row.findViewById(R.id.profiles_row_text);
                label.setText((String)getItem(position));
                row.setBackgroundColor(position == selected ? getContext().getResources().getColor(R.color.dark_gray) : getContext().getResources().getColor(R.color.black));
            } catch (Exception e) {
                String err = e.getMessage();            	
                System.out.println(err);
                e.printStackTrace();
            }
            
            return row;
		}
		
		@Override
		public int getCount() {
			return strings.length;
		}

		@Override
		public Object getItem(int position) {
			return strings[position];
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}
	}
	
	/**
	 * Shows a title-less pop-up list of periods placed with its top-left corner at the anchor's
	 * screen position and as wide as the widest label plus icon; a tap calls onPeriodChanged only
	 * when no request is pending, and the pop-up closes either way.
	 */
	protected void showPeriodsDialog(final String []strings, final int []images, int selected, View anchor) {
		if (state_ == EGuideActivityState.EGAS_READY) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			LinearLayout ll = (LinearLayout)getLayoutInflater().inflate(R.layout.pop_up_window, (ViewGroup)findViewById(R.id.pop_up_window));   
			ListView list = (ListView) ll.findViewById(R.id.pop_up_list_view);
			builder.setView(ll);
			final AlertDialog dialog = builder.create();
			
			RelativeLayout rl = (RelativeLayout)getLayoutInflater().inflate(R.layout.spinner_row, (ViewGroup)findViewById(R.id.spinner_row));
			TextView tv = (TextView) rl.findViewById(R.id.spinner_row_text);
			ImageView iv = (ImageView) rl.findViewById(R.id.spinner_row_icon);
			int wd = getDropDownWidth(tv, strings, iv);
			
			list.setAdapter(new TextIconAdapter(this, strings, images, selected));
			list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
		        @Override
		        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		        	if (state_ == EGuideActivityState.EGAS_READY) {
			        	onPeriodChanged(position);
		        	}
			        dialog.dismiss();
		        }

		    });
			
			// The title feature must be requested before show, while the position and width are
			// applied after show through the window attributes.
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog.setCanceledOnTouchOutside(true);
			dialog.show();
			
			int[] coord = new int[2]; 
			coord[0] = coord[1] = 0;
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
	 * Same pop-up as the periods one, listing profile names; the tapped position is passed to
	 * onSelectProfile.
	 */
	protected void showProfilesDialog(View anchor)
	{
		if (state_ == EGuideActivityState.EGAS_READY) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			LinearLayout ll = (LinearLayout)getLayoutInflater().inflate(R.layout.pop_up_window, (ViewGroup)findViewById(R.id.pop_up_window));   
			ListView list = (ListView) ll.findViewById(R.id.pop_up_list_view);
			builder.setView(ll);
			final AlertDialog dialog = builder.create();
			
			RelativeLayout rl = (RelativeLayout)getLayoutInflater().inflate(R.layout.profiles_row, (ViewGroup)findViewById(R.id.profiles_row));
			TextView tv = (TextView) rl.findViewById(R.id.profiles_row_text);
			ImageView iv = (ImageView) rl.findViewById(R.id.profiles_row_delete);
			
			// Names are added in the order of profiles, so a tapped position is directly a
			// profiles index.
			ArrayList<String> arProfiles = new ArrayList<String>(profiles.size());
			for(int idx = 0; idx < profiles.size(); idx ++)
			{
				Profile prf = profiles.get(idx).profile;
				arProfiles.add(idx, prf.ProfileName);
			}				
			String []strings = arProfiles.toArray(new String [arProfiles.size()]);
			int wd = getDropDownWidth(tv, strings, iv);
			
			// Clamps a stale index so the highlight never points past the list.
			if (selectedProfile < 0 || selectedProfile >= profiles.size())
				selectedProfile = 0;
				
			list.setAdapter(new ProfilesAdapter(this, strings, selectedProfile, likeThisMode));
			list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
		        @Override
		        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		        	if (state_ == EGuideActivityState.EGAS_READY) {
			        	onSelectProfile(position);
		        	}
			        dialog.dismiss();
		        }

		    });
			
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog.setCanceledOnTouchOutside(true);
			dialog.show();
			
			int[] coord = new int[2]; 
			coord[0] = coord[1] = 0;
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
	 * Asks the provider for profiles; processProfiles handles the reply.
	 */
	protected void requestProfiles()
	{
		if (data_provider_ != null && state_ == EGuideActivityState.EGAS_READY)
        {
        	state_ = EGuideActivityState.EGAS_REQUESTING_PROFILES;
        	ProfilesRequest request = new ProfilesRequest();
        	activateProgressBar(true);
        	data_provider_.GetProfiles(request);
        }
	}
	
	/**
	 * Flattens the per-provider profile lists into profiles, remembering each provider ID, then
	 * requests recommendations for the selected one. state_ is reset to ready first because
	 * requestRecommendByProfile checks it.
	 */
	protected void processProfiles()
	{
		profiles.clear();
		state_ = EGuideActivityState.EGAS_READY;
		activateProgressBar(false);
		try
		{
			if (response_ != null && response_ instanceof ProfilesResponse)
			{
				ProfilesResponse pr = (ProfilesResponse) response_;
				ArrayList<ProviderProfilesList> ar = pr.list();
				for (ProviderProfilesList ppl : ar) {
					ArrayList<Profile> profiles_array = ppl.list();
					for (Profile prf : profiles_array) {
						ProfileRecommendation rec = new ProfileRecommendation();
						rec.providerId = ppl.ProviderId;
						rec.profile = prf;
						profiles.add(rec);
					}
				}
				// In like-this mode a synthetic entry with an empty ID is appended and selected,
				// so it is always the last entry; onSelectProfile relies on that position.
				if (likeThisMode) {
					ProfileRecommendation rec = new ProfileRecommendation();
					Profile none = new Profile();
					none.ProfileName = language_manager_.GetString(LocaleStrings.IDS_LIKE_THIS);
					none.ProfileId = "";
					rec.profile = none;
					profiles.add(rec);
					selectedProfile = profiles.size() - 1;
				}

				// With no profiles at all a single "none" entry keeps profiles non-empty, so later
				// get(selectedProfile) calls have something to return.
				if (profiles.size() == 0)
				{
					ProfileRecommendation rec = new ProfileRecommendation();
					Profile none = new Profile();
					none.ProfileName = language_manager_.GetString(LocaleStrings.IDS_NONE);
					none.ProfileId = "";
					rec.profile = none;
					profiles.add(rec);
					selectedProfile = 0;
				}
				// An index restored from the intent may be out of range for the new list and falls
				// back to the first profile.
				if (selectedProfile >= profiles.size()) {
					selectedProfile = 0;
				}
				enableProfilesSpinner();
				requestRecommendByProfile();
		    }
					
		}
		catch(Exception e)
		{
		}
	}
	
	/**
	 * Window end for a start time: with selectedPeriod 1 the end is start + 172800, two days
	 * later.
	 */
	long getEndTime(long start) {
		return start + periods[selectedPeriod];
	}
	
	String like_this_dvblink_channel_id;
	long like_this_start_time = 0;
	long like_this_end_time = 0;

	/**
	 * In like-this mode the request goes to requestLikeThis; otherwise it asks for recommendations
	 * for the selected profile alone, from now until now plus the selected period, with extended
	 * EPG data.
	 */
	protected void requestRecommendByProfile() 
	{
		if (likeThisMode) {
			requestLikeThis();
		}
		else {
			if (data_provider_ != null && state_ == EGuideActivityState.EGAS_READY)
	        {
	        	String profile_id = profiles.get(selectedProfile).profile.ProfileId;
	        	state_ = EGuideActivityState.EGAS_RECOMMED_BY_PROFILE;
	        	RecommendByProfiles request = new RecommendByProfiles();
	        	request.StartTime = Utils.CurrentUtc();
				request.EndTime = getEndTime(request.StartTime);
				request.ExtendedEpg = true;
				request.Profiles = new ProfileIDList();
				request.Profiles.add(profile_id);
				activateProgressBar(true);
	        	data_provider_.Recommend(request);
	        }
		}
	}
	
	/**
	 * Builds a "like this" request from the program given in the intent; the recommendation window
	 * starts at that program's start time and lasts the period read back from settings into a
	 * local that hides the field. onPeriodChanged saves the new period before calling here, so
	 * both agree.
	 */
	protected void requestLikeThis() 
	{
		if (data_provider_ != null && state_ == EGuideActivityState.EGAS_READY)
        {
			int selectedPeriod = settings_.getValue("recommendation_period", 0);
        	RecommendLikeThis request = new RecommendLikeThis();
        	request.DVBLinkChannelId = like_this_dvblink_channel_id;
        	request.StartTime = like_this_start_time;
        	request.EndTime = like_this_end_time;
        	request.RecommendetionsFrom = request.StartTime;
			request.RecommendetionsTo = request.RecommendetionsFrom + periods[selectedPeriod];
			// Reuses the by-profile state so DataProcessing routes this reply to
			// processRecommendByProfiles as well.
			state_ = EGuideActivityState.EGAS_RECOMMED_BY_PROFILE;
			activateProgressBar(true);
        	data_provider_.Recommend(request);
        }
	}
	
	/**
	 * First step of the loading chain; processChannels handles the reply.
	 */
	protected void requestChannels()
	{
		if (data_provider_ != null && state_ == EGuideActivityState.EGAS_READY)
        {
			activateProgressBar(true);
			state_ = EGuideActivityState.EGAS_REQUESTING_CHANNELS;		
			data_provider_.GetChannels(new ChannelsRequest());
        }
	}
	
	/**
	 * Rebuilds both channel maps from the response, so channels dropped on the server disappear; a
	 * repeated ID or DVBLink ID keeps the last channel seen. It then requests recordings.
	 */
	@SuppressLint("UseSparseArrays")
	protected void processChannels()
	{
		state_ = EGuideActivityState.EGAS_READY;
		activateProgressBar(false);
		try {
			if (response_ != null && response_ instanceof ChannelsList) {
				channel_map = new HashMap<String, Channel>();
				DVBLink_channel_map = new HashMap<String, String>();
				ChannelsList channels = (ChannelsList)response_;
				for (Channel ch : channels.list()) {
					channel_map.put(ch.ID, ch);
					DVBLink_channel_map.put(ch.DVBLinkID, ch.ID);
				}
				requestRecordings();
			}
		}
		catch (Exception e) {
			
		}
	}
	
	/**
	 * Stores the list on the currently selected profile entry and rebuilds the rows; state_ goes
	 * back to ready even when the response is not a recommendation list.
	 */
	protected void processRecommendByProfiles()
	{
		try {
			if (response_ != null && (response_ instanceof RecommendationsList)) {
				ProfileRecommendation rec = profiles.get(selectedProfile);
				rec.recommendationList = (RecommendationsList) response_;
				fillList();
			}
		}
		catch (Exception e) {
		}
		state_ = EGuideActivityState.EGAS_READY;
		activateProgressBar(false);
	}

	
	/**
	 * Provider callback: the result is stored in response_ before the handler is posted, and the
	 * handler is chosen by state_ when it runs on the UI thread.
	 */
	@Override
	public void DataProcessing(final String command, final Object result_data) {
		response_ = result_data;
		runOnUiThread(new Runnable() {
			@Override
			public void run() 
			{
				if (state_ == EGuideActivityState.EGAS_REQUESTING_CHANNELS)
					processChannels();
				else if (state_ == EGuideActivityState.EGAS_REQUESTING_PROFILES)
					processProfiles();
				else if (state_ == EGuideActivityState.EGAS_RECOMMED_BY_PROFILE)
					processRecommendByProfiles();
				else if (state_ == EGuideActivityState.EGAS_REQUESTING_RECORDINGS_INFO)
					processRecordings();
				else if (state_ == EGuideActivityState.EGAS_REQUEST_MAPPED_CHANNELS)
					processMappedChannels();
			}
			
		});
	}

	/**
	 * Provider error callback: clears response_ and shows the error on the UI thread.
	 */
	@Override
	public void ErrorProcessing(final String command, final StatusCode error) {
		http_error_ = error;
		response_ = null;
		runOnUiThread(new Runnable() {
			@Override
			public void run() 
			{
				processDataProviderError();
			}
		});
	}

	/**
	 * Cancels any outstanding provider request before the activity goes away.
	 */
	@Override
	public void onDestroy()
	{
		if (data_provider_ != null)
			data_provider_.Cancel();
		super.onDestroy();
	}

	
	protected void removeAndDisposeAllViews(ViewGroup view) {
		view.removeAllViews();
	}

	/**
	 * Shows the localized error and resets state_, which ends the loading chain but lets the user
	 * start new requests.
	 */
	protected void processDataProviderError() {
		String msg = String.format("%s", language_manager_.ErrorToString(http_error_));
		Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
		state_ = EGuideActivityState.EGAS_READY;
		activateProgressBar(false);
	}

	/**
	 * Builds a channel list from the children of the channel_container layout, each of which is
	 * cast to ChannelItem.
	 */
	protected ChannelsList extractChannels() {
		ChannelsList channels = new ChannelsList();
		LinearLayout channel_list = (LinearLayout)findViewById(R.id.channel_container);
		int count = channel_list.getChildCount();
		for (int idx = 0; idx < count; ++idx) {
			ChannelItem item = (ChannelItem)channel_list.getChildAt(idx);
			Channel ch = item.channel_;
			channels.add(ch);
		}
		return channels;
	}

	protected float getDensity() {
		return getResources().getDisplayMetrics().density; 
	}		

	/**
	 * Progress is shown as the indeterminate spinner in the action bar.
	 */
	@Override
	protected void activateProgressBar(boolean activate) {
		setSupportProgressBarIndeterminateVisibility(activate);
	}
	
	/**
	 * The period is saved to settings before the request, since requestLikeThis reads it from
	 * there; the icon updates after the request is sent.
	 */
	protected void onPeriodChanged(int position) {
		selectedPeriod = position;
		settings_.setValue("recommendation_period", selectedPeriod);
		requestRecommendByProfile();
		changePeriodLabel(selectedPeriod);
	}
	
	/**
	 * In like-this mode, picking the last entry (the like-this entry) does nothing; any other pick
	 * leaves the mode and removes that last entry, which leaves the earlier indices unchanged, so
	 * position still names the same profile.
	 */
	protected void onSelectProfile(int position) {
		if (likeThisMode) {
			if (position != profiles.size() - 1) {
				likeThisMode = false;
				profiles.remove(profiles.size() - 1);
				selectedProfile = position;
				requestRecommendByProfile();
			}
		}
		else {
			selectedProfile = position;
			do_not_request_recommedations = true;
			requestRecommendByProfile();
		}
	}
	
	/**
	 * Swaps the period picker icon to the one for position and also stores it as selectedPeriod.
	 */
	protected void changePeriodLabel(int position) {
		selectedPeriod = position;
		LinearLayout periodsLayout = (LinearLayout)findViewById(R.id.periods_layout);
		ImageView iv = (ImageView) periodsLayout.findViewById(R.id.spinner_icon);
		iv.setImageResource(periodIcons[selectedPeriod]);
		iv.setSelected(true);
	}
	
	/**
	 * Looks the program up by its event ID; a conflict wins over a series recording, which wins
	 * over a single recording, and no entry gives none.
	 */
	RecordType getRecordType(RecommendationProgram prg) {
		RecordType type = RecordType.none; 
		
		Recording rec = recordings_.get(prg.Event.ID);
		if (rec == null)
			type = RecordType.none;
		else {
			if (rec.IsConflict) {
				type =  RecordType.conflict;
			}
			else if (rec.Program.IsRepeatRecord) {
				type = RecordType.serie;
			}
			else if (rec.Program.IsRecord) {
				type = RecordType.once;
			}
		}
		return type;
	}
	
	/**
	 * Rebuilds the list from the cached recommendations of the selected profile, grouping program
	 * rows under channel names, and expands the first group. Nothing changes when that profile has
	 * no list yet.
	 */
	@SuppressLint("InflateParams")
	protected ExpandableListView fillList() {
		ProfileRecommendation pr = profiles.get(selectedProfile);
		final RecommendationsList prl = pr.recommendationList;
		ExpandableListView lv = null;
		if (prl != null) {
			lv = (ExpandableListView)findViewById(R.id.exp_list);
			try
			{
				HashMap<String, List<ProgramInfo>> childs = new HashMap<String, List<ProgramInfo>>();
				for	(Recommendation rec : prl.list())
				{
					Collections.sort(rec.Programs, new Comparator<RecommendationProgram> (){
						public int compare(RecommendationProgram rec1, RecommendationProgram rec2) {
							// Programs within each channel are ordered by start time, sorting the
							// recommendation's own list in place.
							return (int) (rec1.StartTime - rec2.StartTime);
						}
					});
					final String channel_id = DVBLink_channel_map.get(rec.DVBLinkID);
					// A favorite index above 0 keeps only channels that favorite contains; index 0
					// shows all channels.
					if (favorites_list != null && selectedFavorite > 0) {
						Favorite favorite = favorites_list.get(selectedFavorite);
						if (!favorite.contains(channel_id))
							continue;
					}
					// A channel missing from the channel list leaves its recommendations out.
					if (channel_map.get(channel_id) == null)
						continue;
					String channel_name = channel_map.get(channel_id).Name;
					List<ProgramInfo> list = new ArrayList<ProgramInfo>();
					for (RecommendationProgram prg : rec.Programs) {
						// Programs without an event ID get no row, since the detail screen and
						// recording lookup need that ID.
						if (prg.Event.ID != null) {
							RecordType type = getRecordType(prg);
							ProgramInfo pi = new ProgramInfo(this, prg, channel_name, type);
							pi.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									if (state_ == EGuideActivityState.EGAS_READY) {
										startProgramActivity((ProgramInfo)v, channel_id);	
									}
								}
							});
							list.add(pi);
						}
					}
					// Groups are keyed by channel name, so a second channel with the same name
					// replaces the rows of the first.
					childs.put(channel_name, list);			
				}
				ProgramInfoAdapter adapter = new ProgramInfoAdapter(this, childs);
				lv.setAdapter(adapter);
				// Only the first group is expanded; group order follows the HashMap's key order,
				// not channel order.
				if (childs.size() != 0)
				{
					lv.expandGroup(0);
				}
			}
			catch(Exception e) 
			{
				e.printStackTrace();
			}
		}
		return lv; 
	}

	/**
	 * Expandable list backed by ready-made ProgramInfo views: group names are copied from the
	 * map's keys when the adapter is built, and child rows are looked up by name.
	 */
	protected class ProgramInfoAdapter extends BaseExpandableListAdapter
	{
		private Activity _activity;
		private List<String> groups;
		private Map<String, List<ProgramInfo>> childs;

		public ProgramInfoAdapter(Context context, Map<String, List<ProgramInfo>> _childs)
		{
			_activity = (Activity) context;
			groups = new ArrayList<String>(_childs.keySet());
			childs = _childs;
		}

		/**
		 * Replaces one group's rows; the group names were copied at construction, so only names
		 * already present there are shown.
		 */
		public void _addChilds(String group_id, List<ProgramInfo> _childs)
		{
			childs.remove(group_id);
			childs.put(group_id, _childs);
		}

		@Override
		public Object getChild(int groupPosition, int childPosititon)
		{
			ProgramInfo info = null;
			String group = (String)getGroup(groupPosition);
			if (group != null) {
				List<ProgramInfo> child = childs.get(group);
				if (child != null) {
					info = child.get(childPosititon);
				}
			}
			return info;
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			return childPosition;
		}

		@Override
		public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent)
		{
			// The prebuilt row view is returned every time, and convertView is ignored.
			return (View)getChild(groupPosition, childPosition);
		}

		@Override
		public int getChildrenCount(int groupPosition)
		{
			int i = 0;
			String group = (String)getGroup(groupPosition);
			if (group != null) {
				List<ProgramInfo> list = childs.get(group);
				if (list != null) {
					i = list.size();
				}
			}
			return i;
		}

		@Override
		public Object getGroup(int groupPosition) {
			return groups.get(groupPosition);
		}

		@Override
		public int getGroupCount() {
			return groups.size();
		}

		@Override
		public long getGroupId(int groupPosition) {
			return groupPosition;
		}

		@SuppressLint("InflateParams")
		@Override
		public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent)
		{
			String name = (String) getGroup(groupPosition);            
			if (convertView == null) {
				LayoutInflater infalInflater = (LayoutInflater) _activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = infalInflater.inflate(R.layout.recorded_tv_group, null);
			}
			TextView tv = (TextView)convertView.findViewById(R.id.group_label);
			tv.setText(name);
			return convertView;
		}

		@Override
		public boolean hasStableIds() {
			return true;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}

		@Override
		public boolean areAllItemsEnabled() 
		{
		    return true;
		}
	}

	/**
	 * True only when the provider of the selected profile maps this DVBLink channel; entries with
	 * no provider ID, such as the like-this and none entries, never match.
	 */
	boolean enableLikeDislike(String provider_id, String dvblink_channel_id) {
		boolean found = false; 
		if (mapped_channels != null) {
			l1: for (MappedChannelList list : mapped_channels.list()) {
				if (list.ProviderId.equals(provider_id)) {
					for (MappedChannel mch : list.list()) {
						if (mch.DVBLinkID.equals(dvblink_channel_id)) {
							found = true;
							break l1;
						}
					}
				}
			}
		}
		return found;
	}

	/**
	 * Like enableLikeDislike but accepts a mapping from any provider.
	 */
	boolean enableCreateProfile(String dvblink_channel_id) {
		boolean found = false; 
		if (mapped_channels != null) {
			l1: for (MappedChannelList list : mapped_channels.list()) {
				for (MappedChannel mch : list.list()) {
					if (mch.DVBLinkID.equals(dvblink_channel_id)) {
						found = true;
						break l1;
					}
				}
			}
		}
		return found;
	}
	
	/**
	 * Opens the program detail screen for a tapped row, passing channel, program, profile and
	 * score; the result comes back through onActivityResult.
	 */
	void startProgramActivity(ProgramInfo pi, String channel_id) {
		Intent i = new Intent(this, ProgramActivity.class);
		i.putExtra("channel_name", channel_map.get(channel_id).Name);
		i.putExtra("program_id", pi.recommendation_program_.Event.ID);
		i.putExtra("social_supported", social_supported_);
		i.putExtra("is_genre_color", false);
		i.putExtra("adviser_mode", true);
		i.putExtra("profile_id", profiles.get(selectedProfile).profile.ProfileId);
		i.putExtra("channel_id", channel_id);
		String dvblink_channel_id = channel_map.get(channel_id).DVBLinkID;
		i.putExtra("dvblink_channel_id", dvblink_channel_id);
		i.putExtra("score", pi.recommendation_program_.Score);
		i.putExtra("enable_like_dislike", enableLikeDislike(profiles.get(selectedProfile).providerId, dvblink_channel_id)); 
		i.putExtra("enable_create_profile", false); 
		// The rating is reduced to its sign: -2.5 becomes -1, 3.5 becomes 1, and 0 stays 0.
		float rating = pi.recommendation_program_.Rating;
		if (rating < 0) 
			rating = -1;
		else if (rating > 0)
			rating = 1;
		i.putExtra("rating", rating);
		Recording rec = recordings_.get(pi.recommendation_program_.Event.ID);
		i.putExtra("record_conflict", rec != null ? rec.IsConflict : false);
		startActivityForResult(i, program_info_activity);
	}
	
	/**
	 * Second step of the chain; processRecordings handles the reply.
	 */
	protected void requestRecordings()
	{
		if (data_provider_ != null && state_ == EGuideActivityState.EGAS_READY)
		{
			setSupportProgressBarIndeterminateVisibility(true);
			state_ = EGuideActivityState.EGAS_REQUESTING_RECORDINGS_INFO;
			RecordingsRequest rr = new RecordingsRequest();
			data_provider_.GetRecordings(rr);
		}
	}
	
	/**
	 * Rebuilds recordings_ keyed by program ID, then continues to mapped channels even when the
	 * response could not be read. If this response is empty, recordings_ keeps its earlier
	 * contents, or stays null.
	 */
	protected void processRecordings()
	{
		try 
		{
			if (response_ != null)
			{
				RecordingsList list = (RecordingsList) response_;
				recordings_ = new HashMap<String, Recording>();
				for (Recording rec : list.list())
				{
					recordings_.put(rec.Program.ID, rec);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		state_ = EGuideActivityState.EGAS_READY;
		activateProgressBar(false);
		requestMappedChannels();
	}
	
	/**
	 * After a like or dislike only the recommendations are fetched again; after scheduling a
	 * recording the chain restarts at recordings, passing through mapped channels and profiles
	 * before new recommendations are fetched.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) 
	{
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == program_info_activity)
		{
			if (resultCode == ProgramActivity.return_like || resultCode == ProgramActivity.return_dislike) {
				requestRecommendByProfile();
				do_not_request_recommedations = false;
			}
			else if (resultCode == ProgramActivity.return_record_once || resultCode == ProgramActivity.return_record_serie)
			{
				do_not_request_recommedations = true;
				requestRecordings();
			}
		}
	}
	
	/**
	 * Third step of the chain; processMappedChannels handles the reply.
	 */
	protected void requestMappedChannels() {
		if (data_provider_ != null && state_ == EGuideActivityState.EGAS_READY)
		{
			state_ = EGuideActivityState.EGAS_REQUEST_MAPPED_CHANNELS;
			MappedChannelsRequest request = new MappedChannelsRequest();
			activateProgressBar(true);
			data_provider_.GetMappedChannels(request);
		}
	}

	/**
	 * Keeps the mapped channels when the reply has the right type, otherwise keeps the previous
	 * value, then continues to profiles.
	 */
	protected void processMappedChannels(){
		try
		{
			if (response_ != null && (response_ instanceof MappedChannelsResponse))
			{
				mapped_channels = (MappedChannelsResponse) response_;
		    }
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		state_ = EGuideActivityState.EGAS_READY;
		activateProgressBar(false);
		requestProfiles();
	}

	/**
	 * Back returns RESULT_OK with the one-based profile, the favorite index and the flag, on the
	 * launching intent.
	 */
	@Override
	public void onBackPressed() {
		Intent intent = getIntent();
		intent.putExtra("selected_profile", selectedProfile + 1);
		intent.putExtra("selected_favorite", selectedFavorite);
		intent.putExtra("do_not_request_recommedations", do_not_request_recommedations);
		setResult(RESULT_OK, intent);
		finish();
	}

	/**
	 * Favorites pop-up laid out like the profiles one, but on a black window background; a tap
	 * filters the current rows without a new request.
	 */
	protected void showFavoritesDialog(View anchor) {
		if (favorites_list != null && state_ == EGuideActivityState.EGAS_READY) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			LinearLayout ll = (LinearLayout)getLayoutInflater().inflate(R.layout.pop_up_window, (ViewGroup)findViewById(R.id.pop_up_window));   
			ListView list = (ListView) ll.findViewById(R.id.pop_up_list_view);
			builder.setView(ll);
			final AlertDialog dialog = builder.create();
			final Resources  gResources = this.getResources();
			dialog.getWindow().setBackgroundDrawable(new ColorDrawable(gResources.getColor(R.color.black)));			
			RelativeLayout rl = (RelativeLayout)getLayoutInflater().inflate(R.layout.profiles_row, (ViewGroup)findViewById(R.id.profiles_row));
			TextView tv = (TextView) rl.findViewById(R.id.profiles_row_text);
			ImageView iv = (ImageView) rl.findViewById(R.id.profiles_row_delete);
			
			ArrayList<String> arFavorites = new ArrayList<String>();
			for (Favorite favorite : favorites_list.list())
				arFavorites.add(favorite.Name);
			String []strings = arFavorites.toArray(new String [arFavorites.size()]);
			int wd = getDropDownWidth(tv, strings, iv);
			list.setAdapter(new ProfilesAdapter(this, strings, selectedFavorite, false));
			list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
		        @Override
		        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		        	if (state_ == EGuideActivityState.EGAS_READY) {
			        	onSelectFavorite(position);
		        	}
			        dialog.dismiss();
		        }

		    });
			
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog.setCanceledOnTouchOutside(true);
			dialog.show();
			
			int[] coord = new int[2]; 
			coord[0] = coord[1] = 0;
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
	 * The favorite's ID is saved to settings and the list is rebuilt locally from the cached
	 * recommendations.
	 */
	protected void onSelectFavorite(int position) {
		selectedFavorite = position;
		settings_.setValue("selected_favorite_id", favorites_list.get(selectedFavorite).ID);
		applyFavorites();
	}

	protected void applyFavorites() {
		if (favorites_list != null) {
			fillList();
			enableFavoritesSpinner();
		}
	}
	
	/**
	 * The favorites icon shows as selected only while a filter (index above 0) is active; nothing
	 * happens before the top bar is built.
	 */
	protected void enableFavoritesSpinner() {
		if (favoritesLayout != null) {
			if (favorites_list == null) {
				favoritesLayout.setVisibility(View.GONE);
			}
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
	 * Finds the saved favorite ID in the list and falls back to index 0 when there is no list or
	 * no favorite matches; the localized "none" string is the default read from settings.
	 */
	void restoreSelectedFavorite() {
		selectedFavorite = 0;
		if (favorites_list != null) {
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
}
