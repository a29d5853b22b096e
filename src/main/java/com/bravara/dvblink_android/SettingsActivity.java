/*
 * Builds and runs the settings screen. onCreate loads the audio track and language lists, then
 * customizeBottomBar and customizeList fill each row with text from language_manager_ and attach
 * its listener. The sort, language, theme, deinterlace and switch choices are written to settings_
 * at once, while bitrate, screen scaling and audio track stay in serverSettings until
 * customizeVideoTranscoding or onPause saves them. Spinner rows share one popup: showSpinnerDialog
 * carries a mode code to onSpinnerDialog, which passes the picked position to the matching
 * handler. Turning transcoding on can ask the server for its streaming capabilities, and state_
 * decides whether DataProcessing treats the reply as that check's answer.
 */
package com.bravara.dvblink_android;

import DVBLink.DVBLink.R;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.Switch;
import android.widget.TableRow;
import android.widget.TextView;

import com.bravara.dvblink_common.AdviserDataProvider;
import com.bravara.dvblink_common.ServerCapabilities;
import com.bravara.dvblink_common.ServerSettings;
import com.bravara.dvblink_common.Settings;
import com.bravara.dvblink_common.StatusCode;

import java.util.ArrayList;

/**
 * View.OnClickListener is used here only for the bottom bar buttons; every other row gets its own
 * anonymous listener.
 */
public class SettingsActivity extends BaseActivity implements  View.OnClickListener {
	
	/**
	 * Bounds of the bitrate seek bar. Progress is the bitrate minus min_bitrate, so the bar spans
	 * 0 to 1664.
	 */
	final int min_bitrate = 384;
	final int max_bitrate = 2048;
	
	/**
	 * Mode codes that tell onSpinnerDialog which row opened the shared popup. Each row passes its
	 * own code to showSpinnerDialog, so the six values must stay distinct.
	 */
	final int sort_spinner_mode = 0;
	final int language_spinner_mode = 1;
	final int theme_spinner_mode = 2;
	final int deinterlace_spinner_mode = 3;
	final int track_spinner_mode = 4;
	final int scaling_spinner_mode = 5;
	
	/**
	 * STATE_CHECK_TRANSCODING marks a pending capability request. onTranscoding ignores switch
	 * clicks in that state, and DataProcessing acts only while it holds.
	 */
	final int STATE_READY 			= 0;
	final int STATE_CHECK_TRANSCODING 	= 1;	
	
	int state_   	= STATE_READY;
	/**
	 * Vertical scroll offset that refresh stores before rebuilding the rows and restores
	 * afterwards.
	 */
	int scroll_y  	= 0; 
	
	/**
	 * tracks and languages are filled in onCreate. deinterlace_modes is rebuilt by
	 * customizePlayerSettings in the order Off, On, Auto, which matches the stored indexes 0 to 2.
	 */
	ArrayList<String> 	tracks;
	ArrayList<String>	languages;	
	ArrayList<String> 	deinterlace_modes;
	
	/**
	 * Kept in a field because the builder's button listeners are created before the dialog exists,
	 * yet they must dismiss it.
	 */
	AlertDialog check_dialog;
	boolean check_success = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		
		show_exit_dialog = false;
		setContentView(R.layout.settings_activity);			
		setTitle(language_manager_.GetString(LocaleStrings.IDS_SETTINGS_PAGE_TITLE));
		// Both lists must be loaded before customizeList runs, because the language and audio
		// track rows turn them into their choice arrays.
		tracks = settings_.getAudioTracks();
		languages = language_manager_.GetLanguageList();		
		
	    customizeBottomBar();
	    customizeList();
	}
	
	@Override
    public void onPause() {
		// This saves bitrate, scaling and track changes, which are not saved on each choice. A page
		// that closes is paused before the guide gets its result and reads the settings again.
		settings_.setServerSettings(serverSettings);
		super.onPause();
    }	
	

	/**
	 * Gives the four bottom bar buttons their localized titles and icons, and wires the first
	 * three to onClick. refresh calls this again after a language change, so the titles follow the
	 * new language.
	 */
	protected void customizeBottomBar()
	{
		View v = findViewById(R.id.bottom_bar);
	    // customize bottom bar
	    String[] titles = new String[]
	    {
	    	language_manager_.GetString(LocaleStrings.IDS_CHANNELS_AND_GUIDE_PAGE_TITLE),
	    	language_manager_.GetString(LocaleStrings.IDS_RECORDED_TV_PAGE_TITLE),
	    	language_manager_.GetString(LocaleStrings.IDS_SCHEDULES),
	    	language_manager_.GetString(LocaleStrings.IDS_SETTINGS_PAGE_TITLE)
	    };


	    
	    View btn = v.findViewById(R.id.guide_bottom_button);
	    btn.setOnClickListener(this);
	    TextView tv = (TextView)btn.findViewById(R.id.bottom_button_text);

	    // calcTextWidth is given all four titles, so the width fits the widest one and every
	    // button gets the same width. A result of 0 leaves each button's inflated layout params
	    // unchanged.
	    int wd = Common.calcTextWidth(tv, titles);
	    if (wd != 0)
	    {	    	
	    	RelativeLayout row = (RelativeLayout)btn;
	    	row.setLayoutParams(new TableRow.LayoutParams(wd, LayoutParams.WRAP_CONTENT));
	    }

	    if (tv != null) 
	    	tv.setText(titles[0]);	    	
	    ImageView image = (ImageView)btn.findViewById(R.id.bottom_button_icon);
        image.setImageResource(R.drawable.button_bottom_tvguide);
	    
	    btn = v.findViewById(R.id.recorded_bottom_button);
	    if (wd != 0)
	    {	    	
	    	RelativeLayout row = (RelativeLayout)btn;
	    	row.setLayoutParams(new TableRow.LayoutParams(wd, LayoutParams.WRAP_CONTENT));
	    }	    
	    btn.setOnClickListener(this);
	    TextView tv1 = (TextView)btn.findViewById(R.id.bottom_button_text);
	    if (tv1 != null) 
	    	tv1.setText(titles[1]);
	    image = (ImageView)btn.findViewById(R.id.bottom_button_icon);
        image.setImageResource(R.drawable.button_bottom_recordedtv);
	    
	    btn = v.findViewById(R.id.schedule_bottom_button);
	    if (wd != 0)
	    {	    	
	    	RelativeLayout row = (RelativeLayout)btn;
	    	row.setLayoutParams(new TableRow.LayoutParams(wd, LayoutParams.WRAP_CONTENT));
	    }	    
	    btn.setOnClickListener(this);
	    TextView tv2 = (TextView)btn.findViewById(R.id.bottom_button_text);
	    if (tv2 != null) 
	    	tv2.setText(titles[2]);
	    image = (ImageView)btn.findViewById(R.id.bottom_button_icon);
        image.setImageResource(R.drawable.button_bottom_schedule);	    	    

        // The settings button gets no click listener because this page is already showing. Its
        // icon is drawn through Common.changeBitmapColor with Color.BLUE instead of being set from
        // the resource, which marks the current page.
        btn = v.findViewById(R.id.settings_bottom_button);
	    if (wd != 0)
	    {	    	
	    	RelativeLayout row = (RelativeLayout)btn;
	    	row.setLayoutParams(new TableRow.LayoutParams(wd, LayoutParams.WRAP_CONTENT));
	    }	    
	    TextView tv3 = (TextView)btn.findViewById(R.id.bottom_button_text);
	    if (tv3 != null) 
	    	tv3.setText(titles[3]);
	    image = (ImageView)btn.findViewById(R.id.bottom_button_icon);
	    Bitmap bm = BitmapFactory.decodeResource(getResources(), R.drawable.button_bottom_settings); 
        Common.changeBitmapColor(bm, image, Color.BLUE);	    	    
	}

	/**
	 * refresh reruns all six sections. This replaces every listener with one that holds the new
	 * strings and, through customizeVideoSettings, saves serverSettings again.
	 */
	protected void customizeList()
	{
		customizeServerManagement();
		customizeTVGuideSettings();
		customizePlayerSettings();
		customizeVideoSettings();
		customizeAppearanceSettings();
		customizeAbout();		
	}	 
	
	/**
	 * Shows the connected server's name, address and port from serverSettings, with a button that
	 * calls onDisconnect.
	 */
	protected void customizeServerManagement()
	{
		RelativeLayout server_category = (RelativeLayout)findViewById(R.id.server_name_category);
		customizeCategory(server_category, LocaleStrings.IDS_SERVER_MANAGEMENT, LocaleStrings.IDS_SERVER_MANAGEMENT_DESC);
		
		RelativeLayout layout = (RelativeLayout)findViewById(R.id.server_button);
		
		TextView tv = (TextView)layout.findViewById(R.id.title_text);
		tv.setText(serverSettings.serverName);
		
		TextView tv1 = (TextView)layout.findViewById(R.id.address_text);
		// The %s conversion prints the address and port through their string form, whatever type
		// they hold.
		String desc = String.format("%s: %s", language_manager_.GetString(LocaleStrings.IDS_ADDRESS), serverSettings.serverAddress);
		tv1.setText(desc);
		
		TextView tv2 = (TextView)layout.findViewById(R.id.port_text);
		desc = String.format("%s: %s", language_manager_.GetString(LocaleStrings.IDS_PORT), serverSettings.serverPort);
		tv2.setText(desc);
		
		Button btn = (Button)layout.findViewById(R.id.button);
		btn.setText(language_manager_.GetString(LocaleStrings.IDS_DISCONNECT));
		btn.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				onDisconnect();
			}
		});
	}
	
	@SuppressLint("DefaultLocale")
	protected void customizeTVGuideSettings()
	{
		RelativeLayout guide_category = (RelativeLayout)findViewById(R.id.tv_guide_category);
		customizeCategory(guide_category, LocaleStrings.IDS_TV_GUIDE_SETTINGS, LocaleStrings.IDS_TV_GUIDE_SETTINGS_DESC);
		
		RelativeLayout layout = (RelativeLayout)findViewById(R.id.channel_order_spinner);
		TextView tv = (TextView)layout.findViewById(R.id.title_text);
		tv.setText(language_manager_.GetString(LocaleStrings.IDS_DEFAULT_CHANNEL_ORDER));
		
		TextView tv1 = (TextView)layout.findViewById(R.id.desc_text);
		tv1.setText(language_manager_.GetString(LocaleStrings.IDS_DEFAULT_CHANNEL_ORDER_DESC));
		
		final String[] strSorting = { language_manager_.GetString(LocaleStrings.IDS_SORT_BY_NAME), language_manager_.GetString(LocaleStrings.IDS_SORT_BY_NUMBER)};
		
		Settings.EChannelSortMode esort_mode = settings_.getChannelSortMode();
		// Only the name mode maps to index 0; any other sort mode shows the second label, sort by
		// number.
		int i = esort_mode == Settings.EChannelSortMode.CH_SORT_MODE_NAME ? 0 : 1;
		
		TextView tv2 = (TextView)layout.findViewById(R.id.spinner_label);
		tv2.setText(strSorting[i]);

		LinearLayout spinner = (LinearLayout)layout.findViewById(R.id.spinner_layout);
		spinner.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The mode is read again at click time rather than taken from esort_mode, because
				// a choice made on this page may have changed it since the row was built.
				Settings.EChannelSortMode e_sort_mode = settings_.getChannelSortMode();
				int i1 = e_sort_mode == Settings.EChannelSortMode.CH_SORT_MODE_NAME ? 0 : 1;
				showSpinnerDialog(strSorting, sort_spinner_mode, i1, v);				
			}
		});
		
		RelativeLayout layout1 = (RelativeLayout)findViewById(R.id.channels_number_switch);
		TextView tv3 = (TextView)layout1.findViewById(R.id.title_text);
		tv3.setText(language_manager_.GetString(LocaleStrings.IDS_SHOW_CHANNEL_NUMBER));		
		
		TextView tv4 = (TextView)layout1.findViewById(R.id.desc_text);
		tv4.setText(language_manager_.GetString(LocaleStrings.IDS_SHOW_CHANNEL_NUMBER_DESC));
		
		// An unset key defaults to true. The switch is saved on click, after the toggle, so
		// isChecked already holds the new state.
		boolean show = settings_.getValue("show_channel_number", true);
		Switch switcher = (Switch)layout1.findViewById(R.id.settings_switch);
		switcher.setChecked(show);
		// A click listener is used instead of a checked-change listener, so the setChecked calls
		// made while rebuilding in refresh do not write the value again.
		switcher.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
                Switch switcher = (Switch)v;
				settings_.setValue("show_channel_number", switcher.isChecked());				
			}
		});

		RelativeLayout layout2 = (RelativeLayout)findViewById(R.id.channels_logo_switch);
		TextView tv5 = (TextView)layout2.findViewById(R.id.title_text);
		tv5.setText(language_manager_.GetString(LocaleStrings.IDS_SHOW_CHANNEL_LOGO));		
		
		TextView tv6 = (TextView)layout2.findViewById(R.id.desc_text);
		tv6.setText(language_manager_.GetString(LocaleStrings.IDS_SHOW_CHANNEL_LOGO_DESC));		
		
		show = settings_.getValue("show_channel_logo", true);
		Switch switcher1 = (Switch)layout2.findViewById(R.id.settings_switch);
		switcher1.setChecked(show);
		switcher1.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
                Switch switcher = (Switch)v;
				settings_.setValue("show_channel_logo", switcher.isChecked());				
			}
		});
		
		RelativeLayout layout3 = (RelativeLayout)findViewById(R.id.colors_switch);
		TextView tv7 = (TextView)layout3.findViewById(R.id.title_text);
		tv7.setText(language_manager_.GetString(LocaleStrings.IDS_USE_PROGRAM_COLORS));		
		
		TextView tv8 = (TextView)layout3.findViewById(R.id.desc_text);
		tv8.setText(language_manager_.GetString(LocaleStrings.IDS_USE_PROGRAM_COLORS_DESC));		
		
		boolean use = settings_.getValue("use_program_colors", true);
		Switch switcher2 = (Switch)layout3.findViewById(R.id.settings_switch);
		switcher2.setChecked(use);
		switcher2.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
                Switch switcher = (Switch)v;
				settings_.setValue("use_program_colors", switcher.isChecked());				
			}
		});
		
		// Hides the separator under the last row of this section.
		View separator = (View)layout3.findViewById(R.id.switch_separator);
		separator.setVisibility(View.GONE);
	}
	
	@SuppressLint("DefaultLocale")
	protected void customizePlayerSettings()
	{
		// The order Off, On, Auto must match the deinterlacing_mode values 0, 1, 2 that
		// onChangeDeinterlace stores by position.
		deinterlace_modes = new ArrayList<String>();		
		deinterlace_modes.add(language_manager_.GetString(LocaleStrings.IDS_OFF));
		deinterlace_modes.add(language_manager_.GetString(LocaleStrings.IDS_ON));
		deinterlace_modes.add(language_manager_.GetString(LocaleStrings.IDS_AUTO));
		
		RelativeLayout player_category = (RelativeLayout)findViewById(R.id.player_category);
		customizeCategory(player_category, LocaleStrings.IDS_PLAYER_SETTINGS, LocaleStrings.IDS_PLAYER_SETTINGS_DESC);

		RelativeLayout layout = (RelativeLayout)findViewById(R.id.external_player_switch);
		TextView tv = (TextView)layout.findViewById(R.id.title_text);
		tv.setText(language_manager_.GetString(LocaleStrings.IDS_EXTERNAL_PLAYER));		
		
		TextView tv1 = (TextView)layout.findViewById(R.id.desc_text);
		tv1.setText(language_manager_.GetString(LocaleStrings.IDS_EXTERNAL_PLAYER_DESC));		
		
		// While external_player is on, the time shifting, audio passthrough and deinterlacing
		// controls are disabled. This happens on each click here and once at build time below;
		// their stored values are left as they are.
		boolean external_checked = settings_.getValue("external_player", false);
		Switch switcher = (Switch)layout.findViewById(R.id.settings_switch);
		switcher.setChecked(external_checked);
		switcher.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
                Switch switcher = (Switch)v;
				settings_.setValue("external_player", switcher.isChecked());
				enablePlayerSwitchers(!switcher.isChecked());
			}
		});	

		RelativeLayout layout1 = (RelativeLayout)findViewById(R.id.time_shifting_switch);		
		TextView tv2 = (TextView)layout1.findViewById(R.id.title_text);
		tv2.setText(language_manager_.GetString(LocaleStrings.IDS_TIME_SHIFTING));		
		
		TextView tv3 = (TextView)layout1.findViewById(R.id.desc_text);
		tv3.setText(language_manager_.GetString(LocaleStrings.IDS_TIME_SHIFTING_DESC));		
		
		boolean checked = settings_.getValue("time_shift_supported", true);
		Switch switcher1 = (Switch)layout1.findViewById(R.id.settings_switch);
		switcher1.setChecked(checked);
		switcher1.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
                Switch switcher = (Switch)v;
				settings_.setValue("time_shift_supported", switcher.isChecked());
			}
		});		
		
		// Applies the stored external player state at build time. enablePlayerSwitchers looks each
		// control up by id, so it can run before the audio passthrough row is filled.
		enablePlayerSwitchers(!external_checked);	
		
		RelativeLayout layout2 = (RelativeLayout)findViewById(R.id.audio_passthrough_switch);		
		TextView tv4 = (TextView)layout2.findViewById(R.id.title_text);
		tv4.setText(language_manager_.GetString(LocaleStrings.IDS_AUDIO_PASSTHROUGH));		
		
		TextView tv5 = (TextView)layout2.findViewById(R.id.desc_text);
		tv5.setText(language_manager_.GetString(LocaleStrings.IDS_AUDIO_PASSTHROUGH_DESC));		
		
		checked = settings_.getValue("audio_passthrough", false);
		Switch switcher2 = (Switch)layout2.findViewById(R.id.settings_switch);
		switcher2.setChecked(checked);
		switcher2.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
                Switch switcher = (Switch)v;
				settings_.setValue("audio_passthrough", switcher.isChecked());
			}
		});			
		
		RelativeLayout layout3 = (RelativeLayout)findViewById(R.id.deinterlacing_spinner);
		
		TextView tv6 = (TextView)layout3.findViewById(R.id.title_text);
		tv6.setText(language_manager_.GetString(LocaleStrings.IDS_DEINTERLACING));
		
		TextView tv7 = (TextView)layout3.findViewById(R.id.desc_text);
		tv7.setText(language_manager_.GetString(LocaleStrings.IDS_DEINTERLACING_DESC));
		
		// The default of 2 selects Auto. The stored value is used directly as the index into
		// strModes.
		int mode = settings_.getValue("deinterlacing_mode", 2);
		final String[] strModes = deinterlace_modes.toArray(new String[deinterlace_modes.size()]);
		
		TextView tv8 = (TextView)layout3.findViewById(R.id.spinner_label);
		tv8.setText(strModes[mode]);

		LinearLayout spinner = (LinearLayout)layout3.findViewById(R.id.spinner_layout);
		spinner.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The value is read again so the popup marks a choice made since the row was
				// built.
				int selected = settings_.getValue("deinterlacing_mode", 2);
				showSpinnerDialog(strModes, deinterlace_spinner_mode, selected, v);				
			}
		});	
	}
	
	/**
	 * Enables or disables the controls that apply only to the built-in player. The deinterlacing
	 * label is also recoloured, white when enabled and dark gray when not, so the state is
	 * visible.
	 */
	protected void enablePlayerSwitchers(boolean enable)
	{
		RelativeLayout layout2 = (RelativeLayout)findViewById(R.id.audio_passthrough_switch);		
		Switch switcher2 = (Switch)layout2.findViewById(R.id.settings_switch);
		switcher2.setEnabled(enable);
		
		RelativeLayout layout1 = (RelativeLayout)findViewById(R.id.time_shifting_switch);		
		Switch switcher1 = (Switch)layout1.findViewById(R.id.settings_switch);
		switcher1.setEnabled(enable);
		
		RelativeLayout layout3 = (RelativeLayout)findViewById(R.id.deinterlacing_spinner);
		LinearLayout spinner = (LinearLayout)layout3.findViewById(R.id.spinner_layout);
		spinner.setEnabled(enable);
		TextView tv = (TextView)layout3.findViewById(R.id.spinner_label);
		tv.setEnabled(enable);
		int color = enable ? Color.WHITE : Color.DKGRAY;
		tv.setTextColor(color);
	}

	protected void customizeAppearanceSettings()
	{
		RelativeLayout appearance_category = (RelativeLayout)findViewById(R.id.appearance_category);
		customizeCategory(appearance_category, LocaleStrings.IDS_APPEARANCE_SETTINGS, LocaleStrings.IDS_APPEARANCE_SETTINGS_DESC);

		RelativeLayout layout = (RelativeLayout)findViewById(R.id.language_spinner);
		TextView tv = (TextView)layout.findViewById(R.id.title_text);
		tv.setText(language_manager_.GetString(LocaleStrings.IDS_LANGUAGE));
		
		TextView tv1 = (TextView)layout.findViewById(R.id.desc_text);
		tv1.setText(language_manager_.GetString(LocaleStrings.IDS_LANGUAGE_DESC));
		
		// The label shows the stored language string as it is. current_language is captured when
		// the row is built; after a change, refresh rebuilds the row, so the new listener sees the
		// new value.
		final String[] strLanguages = languages.toArray(new String[languages.size()]);
		final String current_language = settings_.getLanguage();
		
		TextView tv2 = (TextView)layout.findViewById(R.id.spinner_label);
		tv2.setText(current_language);

		LinearLayout spinner = (LinearLayout)layout.findViewById(R.id.spinner_layout);
		spinner.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				int selected = 0;
				// The search ignores case and stops at the first match. If nothing matches, index
				// 0 is marked.
				for (int i=0; i<strLanguages.length; ++i)
					if (current_language.equalsIgnoreCase(strLanguages[i])) {
						selected = i;
						break;
					}
				showSpinnerDialog(strLanguages, language_spinner_mode, selected, v);				
			}
		});	

		RelativeLayout layout1 = (RelativeLayout)findViewById(R.id.theme_spinner);
		TextView tv3 = (TextView)layout1.findViewById(R.id.title_text);
		tv3.setText(language_manager_.GetString(LocaleStrings.IDS_COLOR_THEME));
		
		TextView tv4 = (TextView)layout1.findViewById(R.id.desc_text);
		tv4.setText(language_manager_.GetString(LocaleStrings.IDS_COLOR_THEME_DESC));
		
		// Index 0 is dark and 1 is light, and the stored color_theme (default 0) indexes the array
		// directly. A choice here is only stored; nothing in this class applies the theme.
		final String[] strTheme = { language_manager_.GetString(LocaleStrings.IDS_THEME_DARK), language_manager_.GetString(LocaleStrings.IDS_THEME_LIGHT) };
		final int current_theme = settings_.getValue("color_theme", 0);
		
		TextView tv5 = (TextView)layout1.findViewById(R.id.spinner_label);
		tv5.setText(strTheme[current_theme]);

		LinearLayout spinner1 = (LinearLayout)layout1.findViewById(R.id.spinner_layout);
		spinner1.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The stored theme, which a choice made on this page may have changed.
				showSpinnerDialog(strTheme, theme_spinner_mode, settings_.getValue("color_theme", 0), v);				
			}
		});	
		
		View separator1 = (View)layout1.findViewById(R.id.spinner_separator);
		separator1.setVisibility(View.GONE);
	}
	
	/**
	 * Tapping the About category header opens AboutActivity with request code 0. The version and
	 * web site rows only receive text.
	 */
	protected void customizeAbout()
	{
		RelativeLayout about_category = (RelativeLayout)findViewById(R.id.about_category);
		customizeCategory(about_category, LocaleStrings.IDS_ABOUT, LocaleStrings.IDS_ABOUT_DESC);
	
		final Intent intent = new Intent(this, AboutActivity.class);
        about_category.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				startActivityForResult(intent, 0);
			}
		});
        
        RelativeLayout layout = (RelativeLayout)findViewById(R.id.version_layout);
        TextView tv = (TextView)layout.findViewById(R.id.version_title);
        tv.setText(language_manager_.GetString(LocaleStrings.IDS_VERSION));
        try 
        {
            // Reads versionName from this app's own package. If the lookup throws
            // NameNotFoundException, the stack trace is printed and version_text keeps its layout
            // text.
            PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
            String version = info.versionName;
            tv = (TextView)layout.findViewById(R.id.version_text);
            tv.setText(version);
        } 
        catch (PackageManager.NameNotFoundException e) 
        {
			e.printStackTrace();
		}
        
        RelativeLayout layout1 = (RelativeLayout)findViewById(R.id.website_layout);
        TextView tv1 = (TextView)layout1.findViewById(R.id.web_title);
        tv1.setText(language_manager_.GetString(LocaleStrings.IDS_WEB_SITE));
        
        TextView tv2 = (TextView)layout1.findViewById(R.id.web_address);
        tv2.setText(language_manager_.GetString(LocaleStrings.IDS_WEB_LINK)); 
	}
	
	/**
	 * title and desc are string keys, which are translated through language_manager_ before they
	 * are shown.
	 */
	protected void customizeCategory(RelativeLayout layout, String title, String desc)
	{
		TextView category_text = (TextView)layout.findViewById(R.id.category_text);
		TextView category_desc = (TextView)layout.findViewById(R.id.category_desc);
		category_text.setText(language_manager_.GetString(title));
		category_desc.setText(language_manager_.GetString(desc));
	}
	
    /**
     * Each of the three bottom bar buttons opens its page with a fresh Intent. The settings button
     * has no listener, so it never reaches here.
     */
    @Override
    public void onClick(View v)
    {
    	int id = v.getId();
    	switch (id)
    	{
    		case R.id.guide_bottom_button :
				Intent i = new Intent();
				i.setClass(this, GuideActivity.class);
				startActivity(i);    			
    			break;
    		case R.id.recorded_bottom_button :
				i = new Intent();
				i.setClass(this, RecordedTVActivity.class);
				startActivity(i);    			
    			break; 
    		case R.id.schedule_bottom_button :
				i = new Intent();
				i.setClass(this, SchedulesActivity.class);
				startActivity(i);    			
    			break;     			     			
    			
    	}
    }

    protected void onDisconnect()
    {
    	// An empty ServerSettings replaces the stored server before the server selection screen
    	// opens; the field takes it too, so that onPause does not save the old server back.
    	serverSettings = new ServerSettings();
    	settings_.setServerSettings(serverSettings);
		Intent intent = new Intent(this, SelectServerActivity.class);
		// SelectServerActivity receives no_network set to true. NEW_TASK with CLEAR_TASK starts it
		// in a new, emptied task, so this page and the pages behind it leave the back stack, and
		// NO_HISTORY keeps the selection screen out of history once it is left.
		intent.putExtra("no_network", true);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | 
						Intent.FLAG_ACTIVITY_CLEAR_TOP | 
						Intent.FLAG_ACTIVITY_CLEAR_TASK | 
						Intent.FLAG_ACTIVITY_NO_HISTORY);
		startActivity(intent);
    }
	

    /**
     * Opens a list popup of strings with the entry at selected marked, placed at the anchor's
     * on-screen position. A pick calls onSpinnerDialog with dlg_mode and the position, then
     * dismisses the popup; touching outside closes it without a choice.
     */
    protected void showSpinnerDialog(final String[] strings, final int dlg_mode, int selected, View anchor)
    {    	
    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
		LinearLayout ll = (LinearLayout)getLayoutInflater().inflate(R.layout.pop_up_window, (ViewGroup)findViewById(R.id.pop_up_window));
		final ListView list = (ListView)ll.findViewById(R.id.pop_up_list_view);		
		builder.setView(ll);

		final AlertDialog dialog = builder.create();
		
		RelativeLayout rl = (RelativeLayout)getLayoutInflater().inflate(R.layout.spinner_row, (ViewGroup)findViewById(R.id.spinner_row));
		TextView tv = (TextView)rl.findViewById(R.id.spinner_row_text);
		ImageView iv = (ImageView)rl.findViewById(R.id.spinner_row_icon);
		
		// The popup width is extra_popup_width plus the width getDropDownWidth returns for these
		// strings in a spinner_row text view with its icon. The row is inflated only for this
		// measurement.
		int wd = getDropDownWidth(tv, strings, iv);
		
		list.setAdapter(new TextIconAdapter(this, strings, null, selected));
		list.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
			   
				onSpinnerDialog(dlg_mode, strings, position);				
				dialog.dismiss();
			}            			
		}); 
		
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setCanceledOnTouchOutside(true);					
		dialog.show();

	    // The window attributes are copied and overwritten after show. Gravity START|TOP makes x
	    // and y offsets from the top-left corner, so an anchor at (40, 600) places the popup's
	    // corner at x 40, y 600.
	    int[] coord = new int[] {0, 0};
	    anchor.getLocationOnScreen(coord);
	    		
		WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
	 	lp.copyFrom(dialog.getWindow().getAttributes());
	    lp.width = (int) getResources().getDimension(R.dimen.extra_popup_width) + wd;
	    lp.gravity = Gravity.START | Gravity.TOP;
	    lp.x = coord[0];
	    lp.y = coord[1];
	    dialog.getWindow().setAttributes(lp);		
	}
    
	/**
	 * The sort, language, theme and deinterlace handlers save through settings_ at once. The track
	 * and scaling cases only update serverSettings and redraw their row.
	 */
	protected void onSpinnerDialog(int mode, String[] strings, int position)
	{
        switch (mode)
        {
           case sort_spinner_mode : onSortChannels(position);   	
                                    break;
           case language_spinner_mode : onChangeLanguage(position);   	
                                        break;
           case theme_spinner_mode :  onChangeTheme(position);   	
                                      break;
           case deinterlace_spinner_mode : onChangeDeinterlace(position);
							               break;
           // The label itself is stored. The row is then rebuilt, so its text and its selection
           // search both use the new value.
           case track_spinner_mode : serverSettings.audioTrack = strings[position];
									 customizeAudioTrack();
                                     break;
           case scaling_spinner_mode : serverSettings.videoScaling = strings[position];
								       customizeScreenResolution();                                       
               				           break;
        }
	}
	
	/**
	 * Position 0 stores name order and any other position stores number order. The labels are
	 * rebuilt in the current language so they match what the popup showed.
	 */
	protected void onSortChannels(int position)
	{
		String[] strSorting = { language_manager_.GetString(LocaleStrings.IDS_SORT_BY_NAME), language_manager_.GetString(LocaleStrings.IDS_SORT_BY_NUMBER)};
		
		RelativeLayout layout = (RelativeLayout)findViewById(R.id.channel_order_spinner);
		TextView tv = (TextView)layout.findViewById(R.id.spinner_label);
		tv.setText(strSorting[position]);
		
		settings_.setChannelSortMode(position == 0 ? Settings.EChannelSortMode.CH_SORT_MODE_NAME : Settings.EChannelSortMode.CH_SORT_MODE_NUMBER);		
	}
	
	/**
	 * position indexes languages in the same order as the popup's array, because both come from
	 * toArray on the same list.
	 */
	protected void onChangeLanguage(int position)
	{
		final String[] strLanguages = languages.toArray(new String[languages.size()]);
		final String current_language = strLanguages[position];
		
		RelativeLayout layout = (RelativeLayout)findViewById(R.id.language_spinner);
		TextView tv = (TextView)layout.findViewById(R.id.spinner_label);
		tv.setText(current_language);
	
		settings_.setLanguage(current_language);
		
		// refresh reloads the strings for the new language and rebuilds every row with them.
		refresh();
	}

	protected void onChangeTheme(int position)
	{
		final String[] strTheme = { language_manager_.GetString(LocaleStrings.IDS_THEME_DARK), language_manager_.GetString(LocaleStrings.IDS_THEME_LIGHT) };
		
		RelativeLayout layout = (RelativeLayout)findViewById(R.id.theme_spinner);
		TextView tv = (TextView)layout.findViewById(R.id.spinner_label);
		tv.setText(strTheme[position]);
		
		settings_.setValue("color_theme", position);
	}
	
	protected void onChangeDeinterlace(int position)
	{
		RelativeLayout layout = (RelativeLayout)findViewById(R.id.deinterlacing_spinner);
		TextView tv = (TextView)layout.findViewById(R.id.spinner_label);
		tv.setText(deinterlace_modes.get(position));
		
		settings_.setValue("deinterlacing_mode", position);
	}
	
    @Override
    protected void refresh()
    {
       // save current scroll position
       ScrollView scroll = (ScrollView)findViewById(R.id.settings_scrollview);
       scroll_y = scroll.getScrollY();   	
       	
        // new language has been set
        language_manager_.LoadLanguage(Constants.LanguageDirectory, settings_.getLanguage());
 
        // refresh text elements
        setTitle(language_manager_.GetString(LocaleStrings.IDS_SETTINGS_PAGE_TITLE));
        // Every section is rebuilt, not only the language row, so all visible text picks up the
        // new strings.
        customizeBottomBar();
        customizeList();
        
        // restore scroll position
        scroll.scrollTo(0, scroll_y);
    }	
	
	/**
	 * The transcoding switch shows serverSettings.transcodingSupported. Its clicks go through
	 * onTranscoding, which may consult the server before the dependent rows appear.
	 */
	protected void customizeVideoSettings()
	{
		RelativeLayout video_category = (RelativeLayout)findViewById(R.id.video_category);
		customizeCategory(video_category, LocaleStrings.IDS_VIDEO_SETTINGS, LocaleStrings.IDS_VIDEO_SETTINGS_DESC);
				
		RelativeLayout layout = (RelativeLayout)findViewById(R.id.transcoding_switch);		
		TextView tv = (TextView)layout.findViewById(R.id.title_text);
		tv.setText(language_manager_.GetString(LocaleStrings.IDS_TRANSCODING));		
		
		TextView tv1 = (TextView)layout.findViewById(R.id.desc_text);
		tv1.setText(language_manager_.GetString(LocaleStrings.IDS_TRANSCODING_DESC));
		
		Switch switcher = (Switch)layout.findViewById(R.id.settings_switch);
		switcher.setEnabled(true);
		switcher.setChecked(serverSettings.transcodingSupported);
		switcher.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
                Switch switcher = (Switch)v;				
				onTranscoding(switcher.isChecked());
			}
		});
		customizeVideoTranscoding();
	}
	
    /**
     * Shows or hides the bitrate, scaling and track rows according to
     * serverSettings.transcodingSupported.
     */
    protected void customizeVideoTranscoding()
    {
    	customizeBitrate();
		customizeScreenResolution();
		customizeAudioTrack();
    	// serverSettings is saved every time this whole section is rebuilt; a single row's choice
    	// is saved when the page pauses.
    	settings_.setServerSettings(serverSettings);
    }
    
    protected void customizeBitrate()
    {
		RelativeLayout layout = (RelativeLayout)findViewById(R.id.bitrate_text_layout);
		// With transcoding off, both bitrate rows are hidden and no seek bar listener is attached.
		if( serverSettings.transcodingSupported)
		{
			layout.setVisibility(View.VISIBLE);
		
			TextView tv = (TextView)layout.findViewById(R.id.title_text);		
			tv.setText(language_manager_.GetString(LocaleStrings.IDS_BITRATE_TITLE));
		
			TextView tv1 = (TextView)layout.findViewById(R.id.desc_text);		
			tv1.setText(language_manager_.GetString(LocaleStrings.IDS_BITRATE_DESC));

			layout = (RelativeLayout)findViewById(R.id.bitrate_settings);
			layout.setVisibility(View.VISIBLE);

			final TextView bitrateText = (TextView)layout.findViewById(R.id.bitrate_text);		
			bitrateText.setText(getBitrateText());
		
			SeekBar seekBar = (SeekBar)layout.findViewById(R.id.bitrate_seekbar);
			// The bar runs from 0 to max_bitrate minus min_bitrate. Progress is the bitrate minus
			// min_bitrate, so a stored 1024 shows as progress 640.
			seekBar.setMax(max_bitrate - min_bitrate);
			// SeekBar limits progress to the range 0 to max, so a stored bitrate below 384 shows
			// at the left end and one above 2048 shows at the right end.
			seekBar.setProgress((int)serverSettings.bitrate - min_bitrate);
			seekBar.setEnabled(true);
			bitrateText.setTextColor(getResources().getColor(R.color.white));
		
			seekBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
			
				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {}
			
				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {}
			
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress,
						boolean fromUser) 
				{
					// This maps progress back to a bitrate between min_bitrate and max_bitrate.
					// The value lives only in serverSettings until customizeVideoTranscoding or
					// onPause saves it.
					serverSettings.bitrate = progress + min_bitrate;
					bitrateText.setText(getBitrateText());
				}
			});
 		}
		else
		{
			layout.setVisibility(View.GONE);
			RelativeLayout layout1 = (RelativeLayout)findViewById(R.id.bitrate_settings);
			layout1.setVisibility(View.GONE);
		} 		
    }
    
    /**
     * The scaling row follows the same show-or-hide rule as the bitrate row.
     */
    protected void customizeScreenResolution()
    {
		RelativeLayout layout = (RelativeLayout)findViewById(R.id.resolution_spinner);
		if (serverSettings.transcodingSupported)
		{
			layout.setVisibility(View.VISIBLE);
		
			TextView tv = (TextView)layout.findViewById(R.id.title_text);		
			tv.setText(language_manager_.GetString(LocaleStrings.IDS_SCREEN_RESOLUTION));
		
			TextView tv1 = (TextView)layout.findViewById(R.id.desc_text);		
			tv1.setText(language_manager_.GetString(LocaleStrings.IDS_SCREEN_RESOLUTION_DESC));
		
			TextView tv2 = (TextView)layout.findViewById(R.id.spinner_label);		
			tv2.setText(serverSettings.videoScaling);
		
			// Three fixed choices. The chosen label itself is stored in videoScaling and shown as
			// the row text.
			final String[] strScalling = new String[] { "x1", "1/2", "1/3" };
		
			LinearLayout spinner = (LinearLayout)layout.findViewById(R.id.spinner_layout);
			spinner.setOnClickListener(new OnClickListener() {
			
				@Override
				public void onClick(View v) {
					// An exact match against the stored label picks the marked entry. If none
					// matches, index 0, x1, is marked.
					int selected = 0;
					for (int i=0; i<strScalling.length; ++i)
						if (serverSettings.videoScaling.equals(strScalling[i])) {
							selected = i;
							break;
						}				
					showSpinnerDialog(strScalling, scaling_spinner_mode, selected, v);				
				}
			});
		}
		else
		{
			layout.setVisibility(View.GONE);
			RelativeLayout layout1 = (RelativeLayout)findViewById(R.id.bitrate_settings);
			layout1.setVisibility(View.GONE);
		}
    }
    
    protected void customizeAudioTrack()
    {
		RelativeLayout layout = (RelativeLayout)findViewById(R.id.track_spinner);
		if (serverSettings.transcodingSupported) {
			layout.setVisibility(View.VISIBLE);
		
			TextView tv2 = (TextView)layout.findViewById(R.id.spinner_label);		
			tv2.setText(serverSettings.audioTrack);
		
			TextView tv = (TextView)layout.findViewById(R.id.title_text);		
			tv.setText(language_manager_.GetString(LocaleStrings.IDS_DEFAULT_AUDIO_TRACK));
		
			TextView tv1 = (TextView)layout.findViewById(R.id.desc_text);		
			tv1.setText(language_manager_.GetString(LocaleStrings.IDS_DEFAULT_AUDIO_TRACK_DESC));
		
			TextView tv3 = (TextView)layout.findViewById(R.id.spinner_label);		
			tv3.setText(serverSettings.audioTrack);
		
			// Offers the track names loaded in onCreate. The chosen name goes into
			// serverSettings.audioTrack, and the marked entry is found by exact match with a
			// fallback to index 0.
			final String[] strings = tracks.toArray(new String[tracks.size()]);
		
			LinearLayout spinner = (LinearLayout)layout.findViewById(R.id.spinner_layout);
			spinner.setOnClickListener(new OnClickListener() {
			
				@Override
				public void onClick(View v) {
					int selected = 0;
					for (int i=0; i<strings.length; ++i)
						if (serverSettings.audioTrack.equals(strings[i])) {
							selected = i;
							break;
						}				
					showSpinnerDialog(strings, track_spinner_mode, selected, v);				
				}
			});	
			View separator1 = (View)layout.findViewById(R.id.spinner_separator);
			separator1.setVisibility(View.GONE);
		}
		else
		{
			layout.setVisibility(View.GONE);
			RelativeLayout layout1 = (RelativeLayout)findViewById(R.id.track_spinner);
			layout1.setVisibility(View.GONE);
		}    	
    }
	
	/**
	 * Acts only in STATE_READY, so clicks during a pending check change nothing stored. Turning
	 * transcoding off takes effect at once; turning it on first asks whether to check the server.
	 */
	protected void onTranscoding(boolean checked)
	{
		if (state_ == STATE_READY)
		{
			if (!checked)
			{
	    		serverSettings.transcodingSupported = false;
	    		customizeVideoTranscoding();  			
				
			}
			else
			{			
    			check_success = false;
    			int theme = android.R.style.Theme_Holo_Dialog_NoActionBar;
    			AlertDialog.Builder builder =
    					new AlertDialog.Builder(new ContextThemeWrapper(SettingsActivity.this, theme))
    					.setTitle(language_manager_.GetString(LocaleStrings.IDS_TRANSCODING))
    					.setMessage(language_manager_.GetString(LocaleStrings.IDS_CHECK_TRANSCODING))
    					.setNegativeButton(language_manager_.GetString(LocaleStrings.IDS_DLG_BUTTON_NO), new DialogInterface.OnClickListener() {
    						@Override
    						public void onClick(DialogInterface dialog, int which) {
    							// No turns transcoding on without asking the server, then rebuilds
    							// and saves the section.
    							serverSettings.transcodingSupported = true;
    					    	customizeVideoTranscoding();  							
    							check_dialog.dismiss();
    						}
    					})
    					.setPositiveButton(language_manager_.GetString(LocaleStrings.IDS_DLG_BUTTON_YES), new DialogInterface.OnClickListener() {

    						@Override
    						public void onClick(DialogInterface dialog, int which) {
    							try{ 			

    								AdviserDataProvider provider = new AdviserDataProvider(serverSettings, SettingsActivity.this);
    								// state_ is set before the request so that DataProcessing,
    								// which acts only in STATE_CHECK_TRANSCODING, treats the reply
    								// as this check's result. The progress indicator stays until
    								// DataProcessing or ErrorProcessing clears it.
    								state_ = STATE_CHECK_TRANSCODING;
    								setSupportProgressBarIndeterminateVisibility(true);
    								provider.GetStreamingCapabilities();							
    								check_dialog.dismiss();
    							}
    							catch (Exception e)
    							{
    								// Any exception from creating the provider or sending the
    								// request is only printed.
    								e.printStackTrace();
    							}
    						}
    					});
    			check_dialog = builder.create();
    			check_dialog.show();
			}
		}
	}
	
	/**
	 * Values of 1000 and above are shown with one decimal and IDS_MB_S, so 1536 gives 1.5, with
	 * the decimal mark taken from the default locale. Lower values are shown as a whole number
	 * with IDS_KB_S, so 512 gives 512.
	 */
	@SuppressLint("DefaultLocale")
	protected String getBitrateText()
	{
		return serverSettings.bitrate >= 1000 ? String.format("%.1f %s", (double)serverSettings.bitrate/1000.0, language_manager_.GetString(LocaleStrings.IDS_MB_S))
		                                      : String.format("%d %s", serverSettings.bitrate, language_manager_.GetString(LocaleStrings.IDS_KB_S));		
	}
	
    @Override
	public void DataProcessing(String command, Object result_data)
    {
    	// The result is stored in response_ and then handled on the UI thread, where the switch
    	// and the dialog are touched.
    	response_ = result_data;
		runOnUiThread(new Runnable() {			
			@Override
			public void run()
			{
			   if (state_ == STATE_CHECK_TRANSCODING)
			   {
				    setSupportProgressBarIndeterminateVisibility(false);
				    state_ = STATE_READY;				    
				    // A null response only returns the state to ready, with no dialog; the switch
				    // and serverSettings keep their values.
				    if (response_ != null) {
					   ServerCapabilities streaming_caps = (ServerCapabilities)response_;
					   // Transcoding counts as supported when the server reports RTSP or HLS
					   // support. The switch is set to match, replacing the user's tap.
					   serverSettings.transcodingSupported = streaming_caps.IsRtspSupported() || streaming_caps.IsHlsSupported();
					   Switch switcher = (Switch)findViewById(R.id.transcoding_switch).findViewById(R.id.settings_switch);
					   switcher.setChecked(serverSettings.transcodingSupported);

					   String s = serverSettings.transcodingSupported ? language_manager_.GetString(LocaleStrings.IDS_TRANSCODING_SUPPORTED) :
							                                     	language_manager_.GetString(LocaleStrings.IDS_TRANSCODING_UNSUPPORTED);
					  int theme = android.R.style.Theme_Holo_Dialog_NoActionBar;
					  AlertDialog.Builder builder = 
							new AlertDialog.Builder(new ContextThemeWrapper(SettingsActivity.this, theme))
							      .setTitle(language_manager_.GetString(LocaleStrings.IDS_TRANSCODING))
							      .setMessage(s)
							      .setPositiveButton(language_manager_.GetString(LocaleStrings.IDS_DLG_BUTTON_OK), new DialogInterface.OnClickListener() {

									@Override
									public void onClick(
											DialogInterface dialog, int which) {
								    	// The transcoding rows are rebuilt, and serverSettings
								    	// saved, only when OK is pressed.
								    	customizeVideoTranscoding();																			
									}
								});
				    	  	AlertDialog d = builder.create();
				    	  	d.show();
				      }
			    }
			}
		});
    }    
    
    /**
     * Runs the base handling first, then clears the progress indicator and returns to STATE_READY
     * so that the transcoding switch responds to clicks again.
     */
    @Override
    public void ErrorProcessing(String command, StatusCode error)
    {
    	super.ErrorProcessing(command, error);    	
		runOnUiThread(new Runnable() {
			@Override
			public void run()
			{
			    setSupportProgressBarIndeterminateVisibility(false);		   
			    state_ = STATE_READY;	    
			}
		});
    }     
 }
