/*
 * Shows the server's recording schedules and upcoming timers in a two-level expandable list. The
 * user can sort them, cancel recordings or whole schedules, change schedule options, pick send-to
 * targets and add manual schedules. One state_ field drives a chain of asynchronous data-provider
 * calls. Most request methods act only when state_ is ETAS_READY and then set a request state, and
 * DataProcessing hands each reply to the handler chosen by that state. A full load runs targets
 * (when send-to is on), then schedules, channels, recordings and recording settings. Recordings
 * are bucketed into ScheduledGroup objects in groups_, which ScheduledGroupAdapter shows as outer
 * groups, each child being a nested list run by ScheduledRecordingsAdapter.
 */
package com.bravara.dvblink_android;

import DVBLink.DVBLink.R;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.bravara.dvblink_common.Channel;
import com.bravara.dvblink_common.ChannelsList;
import com.bravara.dvblink_common.ChannelsRequest;
import com.bravara.dvblink_common.ManualSchedule;
import com.bravara.dvblink_common.Recording;
import com.bravara.dvblink_common.RecordingRemover;
import com.bravara.dvblink_common.RecordingSettingsRequest;
import com.bravara.dvblink_common.RecordingSettingsResponse;
import com.bravara.dvblink_common.RecordingsList;
import com.bravara.dvblink_common.RecordingsRequest;
import com.bravara.dvblink_common.Schedule;
import com.bravara.dvblink_common.ScheduleRemover;
import com.bravara.dvblink_common.ScheduleUpdater;
import com.bravara.dvblink_common.SchedulesList;
import com.bravara.dvblink_common.SchedulesRequest;
import com.bravara.dvblink_common.SendToTarget;
import com.bravara.dvblink_common.SendToTargetIDLIst;
import com.bravara.dvblink_common.SendToTargetIDs;
import com.bravara.dvblink_common.SendToTargetsRequest;
import com.bravara.dvblink_common.SendToTargetsRespond;
import com.bravara.dvblink_common.Serializer;
import com.bravara.dvblink_common.StatusCode;
import com.bravara.dvblink_common.Utils;
import com.bravara.dvblink_common.XmlCommandResponse;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class SchedulesActivity extends BaseActivity implements View.OnClickListener {

	/**
	 * Flag bitmaps decoded once in onCreate from drawable resources; no_record_bmp_ decodes the
	 * same drawable as record_bmp_.
	 */
	public Bitmap record_bmp_;
	public Bitmap record_series_bmp_;
	public Bitmap no_record_bmp_;
	public Bitmap warning_bmp_;
	
	/**
	 * Preference keys under which show_mode and sort_mode are kept through settings_, so the
	 * chosen view and order are restored on the next launch.
	 */
	final String SCHEDULES_SHOW_KEY                    = "schedules_show_mode";
	final String SCHEDULES_SORT_KEY                    = "schedules_sort_mode";
	
	/**
	 * Values of show_mode. They also index showModeIcons and match the rows of the mode popup,
	 * because onModeChanged stores the tapped row position directly as the mode.
	 */
	final int    SHOW_SCHEDULES                        = 0;
	final int    SHOW_TIMERS                           = 1;
	
	/**
	 * Request codes for startActivityForResult; onActivityResult matches the settings (303),
	 * manual timer (200) and program (201) codes.
	 */
	final int    settings_activity_req_code            = 303;
	final int    menu_cancel_recording                 = 100;
	final int    menu_cancel_series_recording          = 101;
	final int    menu_add_manual_recording             = 102;
	final int    manual_timer_activity_req_code        = 200;
	final int    program_activity_req_code             = 201;
	/**
	 * Height of a timer row in dp; onCreate turns it into pixels with the screen density, so 75 dp
	 * at density 2.0 gives 150 px.
	 */
	final double timer_item_height_dp_                 = 75;
	final int    max_group_items                       = 1;
    /**
     * Values of sort_mode, which also index the sorting icon arrays and match the rows of the
     * sorting popup. Row 0 sorts by name; row 1 groups by schedule type in schedule mode and by
     * date in timer mode, although both cases use sort_by_number.
     */
    final int    sort_by_name                          = 0;
    final int    sort_by_number                        = 1;
    final int [] sortingIconsSched                     = {R.drawable.button_list_abc,
    		                                              R.drawable.button_list_series};
    final int [] sortingIconsTimer                     = {R.drawable.button_list_abc,
                                                          R.drawable.button_list_date};
        
	/**
	 * Screen values filled in onCreate: the timer row height in pixels and the display width in
	 * pixels.
	 */
	int                                timer_item_height_;
	int                                width;
	ExpandableListView                 groups_exp_list;	
    /**
     * Outer list model, rebuilt on each recordings reply by groupByName, groupByType or
     * groupByDate and read by ScheduledGroupAdapter.
     */
    ArrayList<ScheduledGroup>          groups_;	
    /**
     * Caches keyed by Channel.ID and by ScheduleID. Each reply replaces the whole map; they stay
     * null until the first reply arrives.
     */
    HashMap<String,Channel>            channels_;
    HashMap<String,Schedule>           schedules_;
	Recording                          selected_rec_;
	/**
	 * Current request state. A request method that checks it does nothing unless it is ETAS_READY,
	 * and DataProcessing uses it to route the next reply.
	 */
	ETimersActivityState               state_;
	/**
	 * Last ScheduleUpdater sent to the server; modifySchedule reads it after the reply so it can
	 * patch the cached Schedule without a reload.
	 */
	ScheduleUpdater                    update_request;
	ArrayList<String>                  sorting_labels                = new ArrayList<String>();
	int                                show_mode                     = SHOW_SCHEDULES;
	RecordingSettingsResponse          recordingSettings             = null;
	/**
	 * Outer group to expand after the next recordings reply. A recording click sets it;
	 * processRecordingsResponse uses it and resets it to -1, meaning no remembered group.
	 */
	int					               expanded_group_index          = -1;
	int                                sort_mode                     = sort_by_number;   
	/**
	 * Row disabled while TimerInfoActivity is open, so a second tap cannot start it again;
	 * onActivityResult makes it clickable again and clears this field.
	 */
	View                               clicked_record                = null;
	
	final int	                  showModeIcons[] = {R.drawable.button_list_schedule,                                               
			                                             R.drawable.button_list_timer};
	
	/**
	 * Send-to targets reported by the server. While null, no targets icon is shown and
	 * showTargetsDialog does nothing.
	 */
	SendToTargetsRespond               send_to_targets               = null;
	boolean                            send_to_supported             = false;
	
	/**
	 * Builds the screen, restores the saved mode and sort order, then starts loading. With send-to
	 * support, targets are fetched first and processTargets goes on to requestSchedules; otherwise
	 * schedules are requested directly. Any exception is printed and swallowed, which can leave
	 * the screen partly built.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		try
		{
			setContentView(R.layout.schedules_activity);
			
			send_to_supported = settings_.getValue("send_to_supported", false);
		
			groups_exp_list  = (ExpandableListView)findViewById(R.id.exp_list);
					
			sorting_labels.add(language_manager_.GetString(LocaleStrings.IDS_SORT_BY_NAME));
			sorting_labels.add(language_manager_.GetString(LocaleStrings.IDS_SORT_BY_DATE));
			
			// dp to pixels: 75 dp at density 1.5 gives 112 after the cast truncates 112.5.
			timer_item_height_ = (int) (timer_item_height_dp_ * getResources().getDisplayMetrics().density);
			width = getResources().getDisplayMetrics().widthPixels;
			
			setSupportProgressBarIndeterminateVisibility(false);
			
			// These must be read before customizeActionBar, because modeChanged and
			// changeSortingLabel pick icons from show_mode and sort_mode.
			show_mode = settings_.getValue(SCHEDULES_SHOW_KEY, SHOW_SCHEDULES);
			sort_mode = settings_.getValue(SCHEDULES_SORT_KEY, sort_by_number);
			
			customizeActionBar();
			customizeBottomBar();
			
			record_bmp_        = BitmapFactory.decodeResource(getResources(), R.drawable.flag_reconce_light);
			record_series_bmp_ = BitmapFactory.decodeResource(getResources(), R.drawable.flag_recseries_light);
			no_record_bmp_     = BitmapFactory.decodeResource(getResources(), R.drawable.flag_reconce_light);
			warning_bmp_       = BitmapFactory.decodeResource(getResources(), R.drawable.flag_recconflict_light);
			
			// The caller sees a cancelled result unless something later replaces it.
			setResult(RESULT_CANCELED, getIntent());

			// The request methods check for ETAS_READY, so the state must be set before the first
			// request or nothing is sent.
			state_ = ETimersActivityState.ETAS_READY;
			
			if(send_to_supported)
				requestTargets();
			else
				requestSchedules();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Replaces the action bar with a custom top bar that holds the mode spinner, the sorting
	 * spinner and the add button. In narrow_mode both spinner labels are hidden and only their
	 * icons show. The mode spinner opens showModeDialog. The sorting spinner opens
	 * showSortingDialog with the label set that fits the current show_mode.
	 */
	protected void customizeActionBar() {
		
		getSupportActionBar().setDisplayShowTitleEnabled(false);
		getSupportActionBar().setDisplayShowHomeEnabled(false);
		
		ActionBar actionBar = getSupportActionBar();
        
		actionBar.setDisplayShowCustomEnabled(true);
		int displayOptions = actionBar.getDisplayOptions();
		actionBar.setDisplayOptions(displayOptions | ActionBar.DISPLAY_SHOW_CUSTOM);
		actionBar.setCustomView(R.layout.schedules_top_bar);

		
		final String [] strModes = {language_manager_.GetString(LocaleStrings.IDS_SCHEDULES), 
				                    language_manager_.GetString(LocaleStrings.IDS_TIMERS)};
		LinearLayout modeLayout = (LinearLayout) this.findViewById(R.id.mode_layout);
		// The icon given here is replaced at once by modeChanged with the icon for the current
		// show mode.
		Common.customizeSpinner(modeLayout, language_manager_.GetString(LocaleStrings.IDS_SCHEDULES), sortingIconsSched[sort_mode]);
		
		TextView tv = (TextView) modeLayout.findViewById(R.id.spinner_label);
		if(tv != null)
		{
			if(narrow_mode)
				tv.setVisibility(View.GONE);
			else
				tv.setVisibility(View.VISIBLE);
		}
		
		modeChanged();
		
		modeLayout.setOnClickListener(new View.OnClickListener() {
			
        	@Override
    		public void onClick(View v) 
    		{
        		showModeDialog(strModes, showModeIcons, show_mode, v);
        	}
		}); 
			
		
		// Row order in both sets is name first, then type (schedules) or date (timers), matching
		// sort_by_name = 0 and sort_by_number = 1.
		final String [] strSortingSched = {language_manager_.GetString(LocaleStrings.IDS_SORT_BY_NAME), 
                			               language_manager_.GetString(LocaleStrings.IDS_SORT_BY_TYPE)};
		
		final String [] strSortingTimer = {language_manager_.GetString(LocaleStrings.IDS_SORT_BY_NAME), 
                   						   language_manager_.GetString(LocaleStrings.IDS_SORT_BY_DATE)};
		
		LinearLayout sortLayout = (LinearLayout) this.findViewById(R.id.sorting_layout);
		// The schedules icon set is only the starting point; changeSortingLabel then picks the set
		// for the current show_mode.
		Common.customizeSpinner(sortLayout, language_manager_.GetString(LocaleStrings.IDS_SORTING), sortingIconsSched[sort_mode]);
		

		tv = (TextView) sortLayout.findViewById(R.id.spinner_label);
		if(tv != null)
		{
			if(narrow_mode)
				tv.setVisibility(View.GONE);
			else
				tv.setVisibility(View.VISIBLE);
		}
		
		changeSortingLabel(sort_mode);
		
		sortLayout.setOnClickListener(new View.OnClickListener() {
			
        	@Override
    		public void onClick(View v) 
    		{
        		if(show_mode == SHOW_SCHEDULES)
        			showSortingDialog(strSortingSched, sortingIconsSched, sort_mode, v);
        		else
        			showSortingDialog(strSortingTimer, sortingIconsTimer, sort_mode, v);
        	}
		}); 
		// showAddDialog builds and starts the add screen itself, and does nothing until channels_
		// is loaded and no request is pending.
		ImageView iv = (ImageView) this.findViewById(R.id.add_recording_icon);
		iv.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) 
			{
				Intent i = new Intent();
				i.setClass(SchedulesActivity.this, AddRecordingActivity.class);
				showAddDialog();
			}
		});
		
		modeChanged();
	}

	/**
	 * Sets up the four bottom navigation buttons, all using this activity's onClick. Each gets a
	 * localized title and an icon. When calcTextWidth returns a nonzero width, all four get that
	 * same width so they line up. The schedules button stands for this page, so its icon is a
	 * tinted copy rather than a plain resource.
	 */
	protected void customizeBottomBar()
	{
		View v = this.findViewById(R.id.bottom_bar);
		
		String[] titles = {language_manager_.GetString(LocaleStrings.IDS_CHANNELS_AND_GUIDE_PAGE_TITLE),
				           language_manager_.GetString(LocaleStrings.IDS_RECORDED_TV_PAGE_TITLE),
				           language_manager_.GetString(LocaleStrings.IDS_SCHEDULES),
				           language_manager_.GetString(LocaleStrings.IDS_SETTINGS_PAGE_TITLE)};

		View btn = v.findViewById(R.id.guide_bottom_button);
		btn.setOnClickListener(this);
		TextView tv = (TextView) btn.findViewById(R.id.bottom_button_text);	
		// The width comes from all four titles at once so every button gets the same size; a
		// result of 0 leaves each button's layout width as it was.
		int wd = Common.calcTextWidth(tv, titles);
		if(wd != 0)
		{
			RelativeLayout row = (RelativeLayout)btn;
			row.setLayoutParams(new TableRow.LayoutParams(wd, ViewGroup.LayoutParams.WRAP_CONTENT));
		}
		if(tv != null)
			tv.setText(titles[0]);
		
		ImageView image = (ImageView) btn.findViewById(R.id.bottom_button_icon);
		image.setImageResource(R.drawable.button_bottom_tvguide);
		
		
		
		btn = v.findViewById(R.id.recorded_bottom_button);
		if(wd != 0)
		{
			RelativeLayout row = (RelativeLayout)btn;
			row.setLayoutParams(new TableRow.LayoutParams(wd, ViewGroup.LayoutParams.WRAP_CONTENT));
		}
		
		btn.setOnClickListener(this);
		tv = (TextView) btn.findViewById(R.id.bottom_button_text);	
		if(tv != null)
			tv.setText(titles[1]);
		
		image = (ImageView) btn.findViewById(R.id.bottom_button_icon);
		image.setImageResource(R.drawable.button_bottom_recordedtv);
		
		
		
		btn = v.findViewById(R.id.schedule_bottom_button);
		if(wd != 0)
		{
			RelativeLayout row = (RelativeLayout)btn;
			row.setLayoutParams(new TableRow.LayoutParams(wd, ViewGroup.LayoutParams.WRAP_CONTENT));
		}
		
		btn.setOnClickListener(this);
		tv = (TextView) btn.findViewById(R.id.bottom_button_text);
		if(tv != null)
			tv.setText(titles[2]);
		
		image = (ImageView) btn.findViewById(R.id.bottom_button_icon);
		
		//set selected item
		Bitmap selected_bmp =  BitmapFactory.decodeResource(getResources(), R.drawable.button_bottom_schedule); 
		// Tinting this icon marks the schedules page as the selected one.
		Common.changeBitmapColor(selected_bmp, image, 0xFF0000FF);
		
		
		
		btn = v.findViewById(R.id.settings_bottom_button);
		

		if(wd != 0)
		{
			RelativeLayout row = (RelativeLayout)btn;
			row.setLayoutParams(new TableRow.LayoutParams(wd, ViewGroup.LayoutParams.WRAP_CONTENT));
		}
		
		btn.setOnClickListener(this);
		tv = (TextView) btn.findViewById(R.id.bottom_button_text);
		if(tv != null)
			tv.setText(titles[3]);
		
		image = (ImageView) btn.findViewById(R.id.bottom_button_icon);
		image.setImageResource(R.drawable.button_bottom_settings);
	}
	
	
	/**
	 * Opens a popup list of show modes with its top-left corner at the anchor view. It is ignored
	 * while a request is pending, and the state is checked again on tap, because a request may
	 * start while the popup is open. The popup width is measured with a throwaway spinner_row so
	 * the longest label fits.
	 */
	protected void showModeDialog(String [] strings, int [] images, int selected, View anchor)
	{
		if(state_ == ETimersActivityState.ETAS_READY)
		{
	        AlertDialog.Builder builder = new AlertDialog.Builder(SchedulesActivity.this);
			
			LinearLayout ll = (LinearLayout)getLayoutInflater().inflate(R.layout.pop_up_window,
		                   (ViewGroup) findViewById(R.id.pop_up_window));
			
			final ListView list = (ListView)ll.findViewById(R.id.pop_up_list_view);
		
			builder.setView(ll);
			
			final AlertDialog dialog = builder.create();
			
			// This inflated row is never shown; its text and icon views only supply the metrics
			// that size the popup.
			RelativeLayout rl = (RelativeLayout)getLayoutInflater().inflate(R.layout.spinner_row,
                    (ViewGroup) findViewById(R.id.spinner_row));
			TextView tv = (TextView)rl.findViewById(R.id.spinner_row_text);
			ImageView  iv = (ImageView)rl.findViewById(R.id.spinner_row_icon);
			int wd = Common._calcDropDownWidth(tv, strings, iv, getWindowManager().getDefaultDisplay());
			
			list.setAdapter(new TextIconAdapter(this, strings, images, selected));
	        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position,
						long id) 
				{
					if(state_ == ETimersActivityState.ETAS_READY)
					{
						onModeChanged(position);
					}
					dialog.dismiss();
				}
			});
	        
	        // Android needs window features requested before the dialog's content is set up, so
	        // this comes before show.
	        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog.setCanceledOnTouchOutside(true);
			
	        dialog.show();
	           
	        
	        // Attributes are set after show, once the dialog's window exists. The dialog is then
	        // moved so its top-left corner sits on the anchor's screen position, with width wd.
	        int [] coord = {0, 0};
	        anchor.getLocationOnScreen(coord);
	    	       
			WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
	        
	        lp.copyFrom(dialog.getWindow().getAttributes());
	        lp.width  = wd;
	        
	        lp.gravity = Gravity.TOP;
			lp.gravity |= Gravity.START;
			
			lp.x = coord[0];
			lp.y = coord[1];
			
	        dialog.getWindow().setAttributes(lp);
		}
	}
    
	/**
	 * Tapping the mode already shown does nothing. Otherwise the mode is saved and the header
	 * updated. Only recordings are reloaded, because schedules and channels stay cached and
	 * processRecordingsResponse regroups them for the new mode.
	 */
	protected void onModeChanged(int position)
	{
		if(show_mode != position)
		{
			show_mode = position;
			settings_.setValue(SCHEDULES_SHOW_KEY, show_mode);
			modeChanged();
			requestRecordings();
		}
	}

		
	/**
	 * Refreshes the mode spinner's label and icon from show_mode. show_mode indexes showModeIcons,
	 * so it must be 0 or 1.
	 */
	protected void modeChanged()
	{
		LinearLayout ll = (LinearLayout)findViewById(R.id.mode_layout);
		
		TextView tv = (TextView)ll.findViewById(R.id.spinner_label);
		if(tv != null)
			tv.setText(show_mode == SHOW_TIMERS ? language_manager_.GetString(LocaleStrings.IDS_TIMERS) : 
				                                  language_manager_.GetString(LocaleStrings.IDS_SCHEDULES));
		ImageView iv = (ImageView)ll.findViewById(R.id.spinner_icon);
		iv.setImageResource(showModeIcons[show_mode]);
		iv.setEnabled(true);
		iv.setSelected(true);
	}
	
	/**
	 * For the program screen, the tapped row is made clickable again. A result code of 2 comes
	 * with a recording_id extra, and that recording is then removed. For the manual timer screen,
	 * an OK result carries a ManualSchedule as XML, which is deserialized and sent as a new
	 * schedule. A settings result is ignored.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		switch(requestCode)
		{
		case program_activity_req_code:
			if(clicked_record != null)
				clicked_record.setClickable(true);
			clicked_record = null;
			if(resultCode == 2)
			{
				String id = data.getStringExtra("recording_id");
				onRemoveRecording(id);
			}
			break;
		case manual_timer_activity_req_code:
			if(resultCode == RESULT_OK)
			{
            
				String xml = data.getStringExtra("manual_schedule");
				ManualSchedule sch = (ManualSchedule) Serializer.deserialize(xml, ManualSchedule.class);
				requestAddSchedule(sch);
			}
	        break;
		case settings_activity_req_code:
			break;
		}
	    	
	}
	
	/**
	 * Stores the reply in response_ and posts its handling to the UI thread, where state_ picks
	 * the handler for the pending request. A reply that arrives while state_ is ETAS_READY or
	 * ETAS_NONE matches no branch and is dropped. Each handler casts response_ to the type its
	 * request expects.
	 */
	@Override
	public void DataProcessing(String command, Object result_data) 
	{
		response_ = result_data;
		
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() 
			{
				if(state_ == ETimersActivityState.ETAS_REQUESTING_RECORDINGS_INFO)
					processRecordingsResponse();
				else
				if(state_ == ETimersActivityState.ETAS_REQUESTING_CHANNELS_INFO)	
					processChannelsResponse();
				else
				if(state_ == ETimersActivityState.ETAS_REQUESTING_SCHEDULES_INFO)	
					processSchedulesResponse();
				else
				if(state_ == ETimersActivityState.ETAS_REQUESTING_RECORDING_CANCEL)	
					processRecordingCancelResponse();
				else
				if(state_ == ETimersActivityState.ETAS_REQUESTING_RECORDING_SETTINGS)	
					processRecordingSettingsResponse();
				else
				if(state_ == ETimersActivityState.ETAS_REQUESTING_ADD_SCHEDULE)	
					processAddSchedule();
				else
				if(state_ == ETimersActivityState.ETAS_REQUESTING_UPDATE_SCHEDULE)	
					processUpdateSchedule();
				else
				if(state_ == ETimersActivityState.ETAS_REQUESTING_REMOVE_SCHEDULE)	
					processRemoveSchedule();				
				else
				if(state_ == ETimersActivityState.ETAS_REQUESTING_REMOVE_RECORDING)	
					processRemoveRecording();
				else
				if(state_ == ETimersActivityState.ETAS_REQUESTING_TARGETS)	
					processTargets();
			}
		});
	}

	/**
	 * Keeps the error for processDataProviderError, which shows it as a toast and returns state_
	 * to ready. Because of that, the load chain stops at the step that failed.
	 */
	@Override
	public void ErrorProcessing(String command, StatusCode error) 
	{
		http_error_ = error;
		
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() 
			{
				processDataProviderError();
			}
		});
	}

	/**
	 * Wraps the manual schedule in a Schedule and sends it; processAddSchedule then reloads
	 * everything starting from schedules.
	 */
	protected void requestAddSchedule(ManualSchedule sch)
	{
		if(data_provider_ != null && state_ == ETimersActivityState.ETAS_READY)
		{
			activateProgressBar(true);
			state_ = ETimersActivityState.ETAS_REQUESTING_ADD_SCHEDULE;
			data_provider_.AddSchedule(new Schedule(sch, null, true));
		}
	}
	
	protected void processAddSchedule()
	{
		state_ = ETimersActivityState.ETAS_READY;
		activateProgressBar(false);
		requestSchedules();
	}
	
	/**
	 * First step of the load chain, also used by the schedules bottom button as a refresh. It does
	 * nothing without a data provider or while another request is pending.
	 */
	protected void requestSchedules()
	{
		if(data_provider_ != null && state_ == ETimersActivityState.ETAS_READY)
		{
			setSupportProgressBarIndeterminateVisibility(true);
			state_ = ETimersActivityState.ETAS_REQUESTING_SCHEDULES_INFO;
			SchedulesRequest req = new SchedulesRequest();
			data_provider_.GetSchedules(req);
		}		
	}

	/**
	 * Rebuilds schedules_ from the reply; if two schedules share an ID, the later one wins. A null
	 * reply keeps the previous map. The chain goes on to channels in both cases.
	 */
	private void processSchedulesResponse()
	{
		state_ = ETimersActivityState.ETAS_READY;
		setSupportProgressBarIndeterminateVisibility(false);
		
		try
		{
			if(response_ != null)
			{
				SchedulesList schedulesList = (SchedulesList)response_;
				schedules_ = new HashMap<String,Schedule>();
				for(Schedule sch: schedulesList.list())
				{
					schedules_.put(sch.ScheduleID, sch);
				}
			}
			requestChannels();
		}		
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	protected void requestChannels()
	{
		if(data_provider_ != null && state_ == ETimersActivityState.ETAS_READY)
		{
			setSupportProgressBarIndeterminateVisibility(true);
			state_ = ETimersActivityState.ETAS_REQUESTING_CHANNELS_INFO;
			ChannelsRequest req = new ChannelsRequest();
			data_provider_.GetChannels(req);
		}		
	}

	/**
	 * Rebuilds channels_ keyed by channel ID, or keeps the old map on a null reply, then goes on
	 * to request recordings.
	 */
	private void processChannelsResponse()
	{
		state_ = ETimersActivityState.ETAS_READY;
		setSupportProgressBarIndeterminateVisibility(false);

		try
		{
			if(response_ != null)
			{
				ChannelsList channelsList = (ChannelsList)response_;
				channels_ = new HashMap<String,Channel>();
				for(Channel ch:channelsList.list())
				{
					channels_.put(ch.ID, ch);
				}
			}
			
			requestRecordings();
		}		
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	protected void requestRecordings()
	{
		if(data_provider_ != null && state_ == ETimersActivityState.ETAS_READY)
		{
			setSupportProgressBarIndeterminateVisibility(true);
			state_ = ETimersActivityState.ETAS_REQUESTING_RECORDINGS_INFO;
			RecordingsRequest rr = new RecordingsRequest();
			data_provider_.GetRecordings(rr);
		}
	}	
	
	/**
	 * Groups the recordings by show mode into groups_ and sets a new outer adapter. It then
	 * expands the remembered group if that index still exists, or else the first group. If
	 * schedules_ is still null, the early return also skips requestRecordingSettings. Otherwise
	 * settings are requested even after an exception.
	 */
	protected void processRecordingsResponse()
	{
		state_ = ETimersActivityState.ETAS_READY;
		setSupportProgressBarIndeterminateVisibility(false);

		try
		{
			if(response_ != null)
			{
				RecordingsList recordingsList = (RecordingsList)response_;
				
				if(schedules_ == null)
					return;

				if(show_mode == SHOW_SCHEDULES)
					assembleSchedules(recordingsList);
				else
					groupTimers(recordingsList);
				
				final ScheduledGroupAdapter adapter = new ScheduledGroupAdapter(this);
				groups_exp_list.setAdapter(adapter);
				
				// With expanded_group_index 3 and only two groups, the index is out of range and
				// group 0 is expanded instead.
				if(expanded_group_index != -1  && expanded_group_index < adapter.getGroupCount())
					groups_exp_list.expandGroup(expanded_group_index);
				else
					if(adapter.getGroupCount() != 0)
						groups_exp_list.expandGroup(0);

				expanded_group_index = -1;
			}
			
		}		
		catch(Exception e)
		{
			e.printStackTrace();
		}

		requestRecordingSettings();
	}
	
	protected void requestRecordingSettings()
	{
		if(data_provider_ != null && state_ == ETimersActivityState.ETAS_READY)
		{
			setSupportProgressBarIndeterminateVisibility(true);
			state_ = ETimersActivityState.ETAS_REQUESTING_RECORDING_SETTINGS;
			RecordingSettingsRequest rr = new RecordingSettingsRequest();
			data_provider_.GetRecordingSettings(rr);
		}
	}	
	
	/**
	 * Shows available and total recording space, each in the GB string, or in the TB string once
	 * the value divided by 1024 × 1024 reaches 1000. For example, 1572864 gives "1.5" with the GB
	 * unit, and 2147483648 gives 2048 ≥ 1000, so it shows "2.0" with the TB unit. The cut-off is
	 * 1000, not 1024, so 1010 × 1048576 prints as "1.0" in TB.
	 */
	protected void processRecordingSettingsResponse()
	{
		try
		{
			state_ = ETimersActivityState.ETAS_READY;
			setSupportProgressBarIndeterminateVisibility(false);
			if(response_ != null)
			{
				recordingSettings = (RecordingSettingsResponse)response_;
				
				double avail;
				double total;
				String avail_unit;
				String total_unit;
				
				if(recordingSettings.AvailSpace / (1024.0 * 1024.0) >= 1000 )
				{
					avail = recordingSettings.AvailSpace / (1024.0 * 1024.0 * 1024.0);
					avail_unit = language_manager_.GetString(LocaleStrings.IDS_SIZE_TB_STRING);
				}
				else
				{
					avail = recordingSettings.AvailSpace / (1024.0 * 1024.0);
					avail_unit = language_manager_.GetString(LocaleStrings.IDS_SIZE_GB_STRING);
				}
				
				if(recordingSettings.TotalSpace / (1024.0 * 1024.0) >= 1000 )
				{
					total = recordingSettings.TotalSpace / (1024.0 * 1024.0 * 1024.0);
					total_unit = language_manager_.GetString(LocaleStrings.IDS_SIZE_TB_STRING);
				}
				else
				{
					total = recordingSettings.TotalSpace / (1024.0 * 1024.0);
					total_unit = language_manager_.GetString(LocaleStrings.IDS_SIZE_GB_STRING);
				}
				
				TableRow sizeLayout = (TableRow)findViewById(R.id.size_layout);
				TextView tv = (TextView)sizeLayout.findViewById(R.id.size_text);
				tv.setText(
						String.format("%.1f %s | %.1f %s",
								avail, avail_unit, 
								total, total_unit));
			
				if(hide_progress_bar)
				{
					ProgressBar progressBar = (ProgressBar)sizeLayout.findViewById(R.id.size_progress);
					progressBar.setVisibility(View.GONE);
				}
				else
				{
					// The bar's fill is available space as a share of total space, not used space.
					ProgressBar progressBar = (ProgressBar)sizeLayout.findViewById(R.id.size_progress);
					progressBar.setVisibility(View.VISIBLE);
					progressBar.setIndeterminate(false);
					// In MB, since a disk of 2 TB or more in KB passes the int range.
					progressBar.setMax((int)(recordingSettings.TotalSpace / 1024));
					progressBar.setProgress((int)(recordingSettings.AvailSpace / 1024));
				}
				
				
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
		
	/**
	 * Both helpers format the program start as a short date. In timer mode this string is the
	 * group key and title, which groupByDate later parses back with the default locale's short
	 * date format.
	 */
	protected String GetDateFromTimer(Recording r)
	{
		return Utils.UtcToShortDateString(this, r.Program.StartTime);
	}
	
	protected String getDateFromRecording(Recording r)
	{
		return Utils.UtcToShortDateString(this, r.Program.StartTime);
	}
	
	/**
	 * Shows the stored provider error as a toast and returns to ready without starting another
	 * request, so the current load chain ends here.
	 */
	protected void processDataProviderError()
	{
		try
		{
			String msg = language_manager_.ErrorToString(http_error_);
			Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
		}		
		catch(Exception e)
		{
			e.printStackTrace();
		}

		state_ = ETimersActivityState.ETAS_READY;
		setSupportProgressBarIndeterminateVisibility(false);
	}
	
	/**
	 * Restarts the chain from channels, not schedules, so the cached schedules_ is reused.
	 */
	protected void processRecordingCancelResponse()
	{
		state_ = ETimersActivityState.ETAS_READY;
		setSupportProgressBarIndeterminateVisibility(false);
		
		try
		{
			requestChannels();
		}		
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}	
	
	/**
	 * Bottom bar navigation. Guide and recorded TV start their screens with
	 * FLAG_ACTIVITY_CLEAR_TOP and finish this one. The schedules button reloads in place. Settings
	 * is started for a result, which onActivityResult ignores.
	 */
	@Override
	public void onClick(View v) 
	{
		int id = v.getId();
		switch(id)
		{
		case R.id.guide_bottom_button:
		{
			Intent i = new Intent();
			i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			i.setClass(this, GuideActivity.class);
			startActivity(i);
			finish();
			break;
		}
		case R.id.recorded_bottom_button:
		{
			Intent i = new Intent();
			i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			i.setClass(this, RecordedTVActivity.class);
			startActivity(i);
			finish();
		}
		break;
		case R.id.schedule_bottom_button:
		{
			requestSchedules();
		}
		break;
		case R.id.settings_bottom_button:
		{
			Intent i = new Intent();
			i.setClass(this, SettingsActivity.class);
			startActivityForResult(i, settings_activity_req_code);
			break;
		}
		}
	}
	
	/**
	 * Builds one ScheduledRecordings entry per cached schedule, so a schedule with no upcoming
	 * recordings still shows. It then attaches recordings that ended no more than 12 hours ago,
	 * leaving out series programs not flagged for recording. A recording whose schedule ID has no
	 * entry yet gets its own entry. The entries are then grouped by schedule type, or by first
	 * letter when sorting by name.
	 */
	@SuppressLint("DefaultLocale")
	protected void assembleSchedules(RecordingsList records)
	{
		if(schedules_ == null)
			return;
	
		// The cut-off is in seconds, since Program times are compared as seconds. At a current
		// time of 100,000 s it is 100,000 − 43,200 = 56,800.
		long skip_time = 	(new Date().getTime() - 60 * 60 * 12 * 1000L) / 1000; 
		//remove finished once
		Map<String, ScheduledRecordings> recordsMap = new LinkedHashMap<String, ScheduledRecordings>();    
		
		for(Map.Entry<String, Schedule> entry: schedules_.entrySet())
		{
			ScheduledRecordings sr = new ScheduledRecordings();
			sr.schedule = entry.getValue();
			
			final Channel ch = channels_.get(sr.schedule.channelID());
			sr.channel_name = ch == null? "" : ch.Name;
			sr.recordings = new ArrayList<Recording>();
			recordsMap.put(sr.schedule.ScheduleID, sr);
		}
		
		for(Recording rec: records.list())
		{
			// The program end is StartTime + Duration. With skip_time 56,800, a program ending at
			// 56,000 is dropped and one ending at 57,000 is kept. Series programs pass only when
			// IsRecord is set.
			if(rec.Program.StartTime + rec.Program.Duration >= skip_time && (!rec.Program.IsSeries || rec.Program.IsRecord == true))
			{
				String key = rec.ScheduleID;
				if(recordsMap.containsKey(key))
				{
					recordsMap.get(key).recordings.add(rec);
				}
				else
				{
					ScheduledRecordings sr = new ScheduledRecordings();
					sr.schedule = schedules_.get(key);
					sr.channel_name = channels_.get(rec.ChannelID).Name;
					sr.recordings = new ArrayList<Recording>();
					sr.recordings.add(rec);
					recordsMap.put(key, sr);
				}
			}
		}
		
		// In schedule mode sort_by_number means "by type": EPG, manual and pattern schedules each
		// form one group.
		if(sort_mode == sort_by_number)	
		{
			Map<String, ScheduledGroup> sortedMap = sortSchedulesByType(recordsMap);
			groupByType(sortedMap);
		}
		else
		{
			Map<String, ScheduledGroup> sortedMap = sortSchedulesByName(recordsMap);
			groupByName(sortedMap);
		}
	}
	
	/**
	 * Timer mode: the recordings list is sorted in place, by start time or by title ignoring case.
	 * Series programs not flagged for recording are skipped. Each remaining recording becomes its
	 * own ScheduledRecordings and goes into a group keyed by its start date or by its upper-cased
	 * first title letter, for example "evening news" goes under "E". The groups are then put in
	 * title order, and by date or by letter range.
	 */
	protected void groupTimers(RecordingsList records)
	{
		if(sort_mode == sort_by_number)
			Collections.sort(records.list(), new Comparator<Recording>() 
			{
	        	@Override
	        	public int compare(Recording o1, Recording o2) 
	        	{
	        		long   s1 = o1.Program.StartTime;
	        		long   s2 = o2.Program.StartTime;
	        		return (int)(s1 - s2);
	        	}
			});
		else
			Collections.sort(records.list(), new Comparator<Recording>() 
			{
	        	@Override
	        	public int compare(Recording o1, Recording o2) 
	        	{
	        		String s1 = o1.Program.Title;
	        		String s2 = o2.Program.Title;
	        		return s1.compareToIgnoreCase(s2);
	        	}
			});
			
		Map<String, ScheduledGroup> scheduledGroupsMap = new LinkedHashMap<String, ScheduledGroup>();
		
		for(Recording rec: records.list())
		{
			if(rec.Program.IsSeries && rec.Program.IsRecord == false)
				continue;

			
			String key = sort_mode == sort_by_number ? getDateFromRecording(rec) :
													   rec.Program.Title.substring(0, 1).toUpperCase(Locale.getDefault());
			ScheduledRecordings sr = new ScheduledRecordings();
			sr.schedule = schedules_.get(rec.ScheduleID);
			final Channel ch = channels_.get(sr.schedule.channelID());
			sr.channel_name = ch == null ? "" : ch.Name;
			sr.recordings = new ArrayList<Recording>();
			sr.recordings.add(rec);
			if(scheduledGroupsMap.containsKey(key))
			{
				final ScheduledGroup gr = scheduledGroupsMap.get(key);
				gr.childs.add(sr);
			}
			else
			{
				ScheduledGroup gr = new ScheduledGroup();
				gr.title = key;
				gr.childs = new ArrayList<ScheduledRecordings>();
				gr.childs.add(sr);
				scheduledGroupsMap.put(key, gr);
			}
		}
		
		Map<String, ScheduledGroup> sortedMap = sortScheduledGroups(scheduledGroupsMap);
		if(sort_mode == sort_by_number)
			groupByDate(sortedMap);
		else
			groupByName(sortedMap);
	}
	

	/**
	 * Returns the groups in a LinkedHashMap ordered by title, ignoring case. A LinkedHashMap
	 * iterates in insertion order, so callers see the sorted order. Collections.sort is stable, so
	 * titles that compare equal keep their input order.
	 */
	protected Map<String, ScheduledGroup> sortScheduledGroups(Map<String, ScheduledGroup> map)
	{
		List<Map.Entry<String, ScheduledGroup>> list = new LinkedList<Map.Entry<String, ScheduledGroup>>(map.entrySet());

		Collections.sort(list, new Comparator<Map.Entry<String, ScheduledGroup>>() 
		{
        	@Override
        	public int compare(Map.Entry<String, ScheduledGroup> o1,
        			           Map.Entry<String, ScheduledGroup> o2) 
        	{
        		return o1.getValue().title.compareToIgnoreCase(
        				                                o2.getValue().title);
        	}
		});
		
		Map<String, ScheduledGroup> sortedMap = new LinkedHashMap<String, ScheduledGroup>();
		for (Map.Entry<String, ScheduledGroup> entry : list) 
		{
			sortedMap.put(entry.getKey(), entry.getValue());
		}
		return sortedMap;
	}
	
	/**
	 * Buckets the entries under the localized label of their kind (EPG, manual, otherwise pattern)
	 * and returns the buckets ordered by label. Changing the loop variable key does not affect the
	 * map, because it is a local copy of the map key.
	 */
	protected Map<String, ScheduledGroup> sortSchedulesByType(Map<String, ScheduledRecordings> map)
	{
		Map<String, ScheduledGroup> scheduledGroupsMap = new LinkedHashMap<String, ScheduledGroup>();
		
		Set<String> keys = map.keySet();
		for(String key:keys)
		{
			final ScheduledRecordings sr = map.get(key);
			final Schedule sched = sr.schedule;
			if(sched.isEpg())
				 key = language_manager_.GetString(LocaleStrings.IDS_EPG_SCHEDULE);
			else
				if(sched.isManual())
					key = language_manager_.GetString(LocaleStrings.IDS_MANUAL_SCHEDULE);
				else
					key = language_manager_.GetString(LocaleStrings.IDS_PATTERN_SCHEDULE);
				
			if(scheduledGroupsMap.containsKey(key) == false)
			{
				ScheduledGroup sg = new ScheduledGroup();
				sg.title = key;
				sg.childs = new ArrayList<ScheduledRecordings>();
				sg.childs.add(sr);
				scheduledGroupsMap.put(key, sg);
			}
			else
			{
				final ScheduledGroup sg = scheduledGroupsMap.get(key);
				sg.childs.add(sr);
			}
		}
		return sortScheduledGroups(scheduledGroupsMap);
	}
	
	/**
	 * Buckets the entries under the upper-cased first character of their title, using the default
	 * locale, and returns the buckets ordered by that letter.
	 */
	protected Map<String, ScheduledGroup> sortSchedulesByName(Map<String, ScheduledRecordings> map)
	{
		Map<String, ScheduledGroup> scheduledGroupsMap = new LinkedHashMap<String, ScheduledGroup>();	
		Set<String> keys = map.keySet();
		
		for(String map_key:keys)
		{
			final ScheduledRecordings sr = map.get(map_key);
			Schedule sch = sr.schedule;
			String key;
			if(sch.isEpg())
				 key = sch.ByEpg.Program.Title.substring(0, 1);
			else
				if(sch.isManual())
					key = sch.Manual.Title.substring(0, 1);
				else
				{
					String phrase = sch.ByPattern.KeyPhrase;
					String title;

					// Either branch's string starts with the localized pattern label, so every
					// pattern schedule ends up under that label's first letter, whatever its key
					// phrase.
					if(phrase.isEmpty())
						title = String.format("%s: '%s'", 
								language_manager_.GetString(LocaleStrings.IDS_SEARCH_PATTERN_SCHEDULE), 
																sch.ByPattern.KeyPhrase); 
					else
						title = String.format("%s", 
								language_manager_.GetString(LocaleStrings.IDS_SEARCH_PATTERN_SCHEDULE));
					
					key = title.substring(0, 1);
				}
			
			key = key.toUpperCase(Locale.getDefault());
			
			if(scheduledGroupsMap.containsKey(key) == true)
			{
				final ScheduledGroup gr = scheduledGroupsMap.get(key);
				gr.childs.add(sr);
			}
			else
			{
				ScheduledGroup gr = new ScheduledGroup();
				gr.title = key;
				gr.childs = new ArrayList<ScheduledRecordings>();
				gr.childs.add(sr);
				scheduledGroupsMap.put(key, gr);
			}
		}
		return sortScheduledGroups(scheduledGroupsMap);	
	}
	
	/**
	 * Orders entries by the start time of their first recording; an entry with no recordings
	 * compares equal to any other. It then groups the entries that have recordings by that
	 * recording's short date string, in the sorted order. Entries without recordings are left out
	 * of the result.
	 */
	protected Map<String, ScheduledGroup> sortTimersByDate(Map<String, ScheduledRecordings> map)
	{
		List<Map.Entry<String, ScheduledRecordings>> list = new LinkedList<Map.Entry<String, ScheduledRecordings>>(map.entrySet());

		Collections.sort(list, new Comparator<Map.Entry<String, ScheduledRecordings>>() 
		{
        	@Override
        	public int compare(Map.Entry<String, ScheduledRecordings> o1,
        			           Map.Entry<String, ScheduledRecordings> o2) 
        	{
        		int i = 0;
        		if( o1.getValue().recordings.isEmpty() == false &&
        			o2.getValue().recordings.isEmpty() == false)
        		{
	        		long   s1 = o1.getValue().recordings.get(0).Program.StartTime;
	        		long   s2 = o2.getValue().recordings.get(0).Program.StartTime;
	        		i = (int)(s1 - s2);
        		}
        		return i;
        	}
		});
		
		Map<String, ScheduledGroup> sortedMap = new LinkedHashMap<String, ScheduledGroup>();
		
		for (Map.Entry<String, ScheduledRecordings> entry : list) 
		{
			final ScheduledRecordings sr = entry.getValue();
			if(sr.recordings.isEmpty() == false)
			{
				final String key = getDateFromRecording(sr.recordings.get(0)); 
				if(sortedMap.containsKey(key))
				{
					final ScheduledGroup gr = sortedMap.get(key);
					gr.childs.add(sr);
				}
				else
				{
					ScheduledGroup gr = new ScheduledGroup();
					gr.title = key;
					gr.childs = new ArrayList<ScheduledRecordings>();
					gr.childs.add(sr);
					sortedMap.put(key, gr);
				}
			}
		}
		return sortedMap;
	}

	/**
	 * Uses the same first-letter key as sortSchedulesByName, including the pattern-label case, and
	 * returns the letter groups ordered by title.
	 */
	protected Map<String, ScheduledGroup> sortTimersByName(Map<String, ScheduledRecordings> map)
	{
		Map<String, ScheduledGroup> scheduledGroupsMap = new LinkedHashMap<String, ScheduledGroup>();
		
		Set<String> keys = map.keySet();
		for(String map_key:keys)
		{
			final ScheduledRecordings sr = map.get(map_key);
			Schedule sch = sr.schedule;
			String key;
			
			if(sch.isEpg())
				 key = sch.ByEpg.Program.Title.substring(0, 1);
			else
				if(sch.isManual())
					key = sch.Manual.Title.substring(0, 1);
				else
				{
					String phrase = sch.ByPattern.KeyPhrase;
					String title;

					if(phrase.isEmpty())
						title = String.format("%s: '%s'", 
								language_manager_.GetString(LocaleStrings.IDS_SEARCH_PATTERN_SCHEDULE), 
																sch.ByPattern.KeyPhrase); 
					else
						title = String.format("%s", 
								language_manager_.GetString(LocaleStrings.IDS_SEARCH_PATTERN_SCHEDULE));
					
					key = title.substring(0, 1);
				}
			key = key.toUpperCase(Locale.getDefault());
			
			if(scheduledGroupsMap.containsKey(key))
			{
				final ScheduledGroup gr = scheduledGroupsMap.get(key);
				gr.childs.add(sr);
			}
			else
			{
				ScheduledGroup gr = new ScheduledGroup();
				gr.title = key;
				gr.childs = new ArrayList<ScheduledRecordings>();
				gr.childs.add(sr);
				scheduledGroupsMap.put(key, gr);
			}
		}
		return sortScheduledGroups(scheduledGroupsMap);
	}
	
	/**
	 * Copies the sorted groups into groups_. A group is folded into the previous one when their
	 * combined child count is at most 1. The first fold joins titles, so "A" and "B" give "A - B".
	 * A later fold keeps the first four characters, so "A - B" plus "C" gives "A - C", and the
	 * title shows only the first and last letters of the range.
	 */
	protected void groupByName(Map<String, ScheduledGroup> map)
	{
		groups_ = new ArrayList<ScheduledGroup>();
		for (Map.Entry<String, ScheduledGroup> entry : map.entrySet()) 
		{
			final ScheduledGroup gr = entry.getValue();
				
			final int size = groups_.size();
			if(size == 0)
			{
				groups_.add(gr);
				continue;
			}
			
			final ScheduledGroup lastGroup = groups_.get(size - 1);
			if(lastGroup.childs.size() + gr.childs.size() <= 1)
			{
				lastGroup.childs.addAll(gr.childs);
				if(lastGroup.title.length() == 1)
					lastGroup.title += " - " + gr.title;
				else
					lastGroup.title =  lastGroup.title.substring(0, 4) + gr.title;
			}
			else
			{
				groups_.add(gr);
			}
		}	
	}
	
	/**
	 * Copies the groups into groups_ and sorts them by title ignoring case. The map from
	 * sortSchedulesByType is already in that order, so the result matches its iteration order.
	 */
	protected void groupByType(Map<String, ScheduledGroup> map)
	{
		groups_ = new ArrayList<ScheduledGroup>();
		for (Map.Entry<String, ScheduledGroup> entry : map.entrySet()) 
		{
			final ScheduledGroup gr = entry.getValue();
			groups_.add(gr);
		}
		
		Collections.sort(groups_, new Comparator<ScheduledGroup>() 
		{
        	@Override
        	public int compare(ScheduledGroup o1, ScheduledGroup o2) 
        	{
         		String s1 = o1.title;
        		String s2 = o2.title;
        		return s1.compareToIgnoreCase(s2);
        	}
		});
			
	}
	
	/**
	 * Orders date-titled groups by the dates they stand for, not by their text. As text, "10/1/20"
	 * would sort before "9/30/20". It then folds neighbours whose combined child count is at most
	 * 1, joining titles with the "@#$" marker, which is turned into " - " at the end. The marker
	 * lets a fold cut the title back to its first date whatever that date's length: "1/2" then
	 * "1/3" then "1/4" gives "1/2 - 1/4".
	 */
	protected void groupByDate(Map<String, ScheduledGroup> map)
	{
		groups_ = new ArrayList<ScheduledGroup>();
		
		List<Map.Entry<String, ScheduledGroup>> list = new LinkedList<Map.Entry<String, ScheduledGroup>>(map.entrySet());
		Collections.sort(list, new Comparator<Map.Entry<String, ScheduledGroup>>() 
		{
        	@Override
        	public int compare(Map.Entry<String, ScheduledGroup> o1, Map.Entry<String, ScheduledGroup> o2) 
        	{
        		
        		final SimpleDateFormat sf = 
        				 (SimpleDateFormat)SimpleDateFormat.getDateInstance(SimpleDateFormat.SHORT, Locale.getDefault());
	
        		int i = 0;
        		try 
        		{
        			Date dt1 = sf.parse(o1.getValue().title);
        			Date dt2 = sf.parse(o2.getValue().title);
					i = dt1.compareTo(dt2);
				} 
        		catch (ParseException e) 
        		{
					// A title that cannot be parsed leaves the result at 0, so that pair compares
					// as equal.
					e.printStackTrace();
				}
        		
        		return i;
        	}
		});
		
		for (Map.Entry<String, ScheduledGroup> entry : list) 
		{
			final ScheduledGroup gr = entry.getValue();
				
			final int size = groups_.size();
			if(size == 0)
			{
				groups_.add(gr);
				continue;
			}
			
			final ScheduledGroup lastGroup = groups_.get(size - 1);
			if(lastGroup.childs.size() + gr.childs.size() <= 1)
			{
				lastGroup.childs.addAll(gr.childs);
				int pos = lastGroup.title.indexOf("@#$");
				if(pos == -1)
					lastGroup.title += "@#$" + gr.title;
				else
					lastGroup.title = lastGroup.title.substring(0, pos) + "@#$" + gr.title;
			}
			else
			{
				groups_.add(gr);
			}
		}	
		
		for(int idx = 0; idx < groups_.size(); idx++)
		{
			ScheduledGroup gr = groups_.get(idx);
			gr.title = gr.title.replace("@#$", " - ");
		}
	}
	
	/**
	 * Sends a schedule update only when the chosen target IDs differ from the schedule's current
	 * ones, comparing them as sets. A schedule with null Targets is always updated. With equal
	 * sizes, [a, b] against [b, a] sends nothing; with different sizes, [a] against [a, b] is
	 * sent. The request carries the schedule's current recordings-to-keep value, and for EPG
	 * schedules its NewOnly and RecordSeriesAnytime flags, so only the targets change.
	 */
	protected void requestUpdateSchedule(Schedule sch, ArrayList<String> ids)
	{
		if(data_provider_ != null && state_ == ETimersActivityState.ETAS_READY)
		{
			Set<String> set = new HashSet<String>();
			set.addAll(ids);

			boolean update = false;
			if(sch.Targets == null)
				update = true;
			else
				if(sch.Targets.size() == ids.size())
				{
					for(int id=0; id<sch.Targets.size(); id++)
						if(set.contains(sch.Targets.get(id)) == false)
						{
							update = true;
							break;
						}
				}
				else
				{
					update = true;
				}

			if(update)
			{
				update_request = new ScheduleUpdater();
				update_request.ScheduleID = sch.ScheduleID;

				if(sch.isEpg())
				{
					update_request.NewOnly = sch.ByEpg.NewOnly;
					update_request.RecordSeriesAnytime = sch.ByEpg.RecordSeriesAnytime;
				}
				
				update_request.RecordingsToKeep = sch.recordingsToKeep();
				
				update_request.Targets = new SendToTargetIDLIst();
				for(int idx=0; idx<ids.size(); idx++)
				{
					update_request.Targets.add(ids.get(idx));
				}
				
				activateProgressBar(true);
				state_ = ETimersActivityState.ETAS_REQUESTING_UPDATE_SCHEDULE;
				data_provider_.UpdateSchedule(update_request);
			}
		}
	}

	/**
	 * Sends the update_request the caller has just filled in, as long as no other request is
	 * pending.
	 */
	protected void requestUpdateSchedule()
	{
		if(data_provider_ != null && state_ == ETimersActivityState.ETAS_READY)
		{
			activateProgressBar(true);
			state_ = ETimersActivityState.ETAS_REQUESTING_UPDATE_SCHEDULE;
			data_provider_.UpdateSchedule(update_request);
		}
	}

	/**
	 * Applies the confirmed update_request to the cached Schedule so that the list matches the
	 * server without a reload. The option fields are copied into the sub-object for the schedule's
	 * kind. An empty or missing target list becomes null Targets, which requestUpdateSchedule
	 * treats as "always differs".
	 */
	void modifySchedule()
	{
		final Schedule sch = schedules_.get(update_request.ScheduleID);
		if(sch != null)
		{
		    if(sch.isEpg())
		    {
				sch.ByEpg.NewOnly              = update_request.NewOnly;
				sch.ByEpg.RecordingsToKeep     = update_request.RecordingsToKeep;
				sch.ByEpg.RecordSeriesAnytime  = update_request.RecordSeriesAnytime; 
		    }
		    else
		    if(sch.isManual())
		    {
		    	sch.Manual.RecordingsToKeep    = update_request.RecordingsToKeep;
		    }
		    else
		    if(sch.isPatern())
		    {
		    	sch.ByPattern.RecordingsToKeep    = update_request.RecordingsToKeep;
		    }
		    
		    if(update_request.Targets == null || update_request.Targets.size() == 0)
		    	sch.Targets = null;
		    else
		    {
		    	sch.Targets = new SendToTargetIDs();
		    	for(int idx=0; idx<update_request.Targets.size(); idx++)
		    	{
		    		sch.Targets.add(update_request.Targets.get(idx));
		    	}
		    }
		}
	}
	
	/**
	 * No reload follows an update: the click handlers already changed the views, and
	 * modifySchedule brings the cache into line.
	 */
	private void processUpdateSchedule()
	{
		state_ = ETimersActivityState.ETAS_READY;
		activateProgressBar(false);
		modifySchedule();
	}

	/**
	 * Removing a recording or a schedule changes what the list shows, so both handlers restart the
	 * whole load chain from schedules.
	 */
	private void processRemoveRecording()
	{
		state_ = ETimersActivityState.ETAS_READY;
		activateProgressBar(false);
		requestSchedules();
	}
	
	private void processRemoveSchedule()
	{
		state_ = ETimersActivityState.ETAS_READY;
		activateProgressBar(false);
		requestSchedules();
	}

	/**
	 * One value per kind of pending request. ETAS_READY means no request is pending and a new one
	 * may start.
	 */
	enum ETimersActivityState
	{
		ETAS_NONE,
		ETAS_REQUESTING_CHANNELS_INFO,
		ETAS_REQUESTING_SCHEDULES_INFO,
		ETAS_REQUESTING_RECORDINGS_INFO,
		ETAS_REQUESTING_RECORDING_CANCEL,
		ETAS_REQUESTING_RECORDING_SETTINGS,
		ETAS_REQUESTING_ADD_SCHEDULE,
		ETAS_REQUESTING_UPDATE_SCHEDULE,
		ETAS_REQUESTING_REMOVE_SCHEDULE,
		ETAS_REQUESTING_REMOVE_RECORDING,
		ETAS_REQUESTING_TARGETS,
		ETAS_READY
	}
	
	/**
	 * One list entry. In schedule mode it is a schedule with all its kept recordings; in timer
	 * mode it holds exactly one recording. channel_name is "" when the channel is not cached.
	 */
	class ScheduledRecordings
	{
		public Schedule schedule;
		public String channel_name;
		public ArrayList<Recording> recordings;
	}
	
	/**
	 * Adapter for the nested list shown as a child of an outer group. In schedule mode it has one
	 * group, the schedule header, whose single child view lists every recording as a row. In timer
	 * mode each recording is its own group drawn by getTimersView. The constructor sorts the
	 * entry's recordings list in place by start time, so the shared entry is reordered too.
	 */
	public class ScheduledRecordingsAdapter extends BaseExpandableListAdapter 
	{
		protected Context _context;
		LayoutInflater groupInflater;
		ExpandableListView parentList;
		ScheduledRecordings scheduledRecordings;
		
		/**
		 * Codes passed to showSpinnerDialog and back to onSpinnerChanged to tell the record-time
		 * choice from the keep-count choice.
		 */
		final int any_time_dialog = 1;
		final int keep_dialog = 2;
		
		/**
		 * Background colours for the yes/no "new only" toggles: active_color marks the chosen
		 * side, and enable_color the other.
		 */
		int active_color;
		int enable_color;
		
		public ScheduledRecordingsAdapter(Context context, ExpandableListView parent_list, ScheduledRecordings scheduledReco) 
		{
		    _context = context;
		    groupInflater = (LayoutInflater) _context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		    parentList = parent_list;
		    scheduledRecordings = scheduledReco;
		    
		    active_color =  context.getResources().getColor(R.color.record_active);
		    enable_color =  context.getResources().getColor(R.color.black);
		    
		    Collections.sort(scheduledRecordings.recordings, new Comparator<Recording>() 
			{
	        	@Override
	        	public int compare(Recording lhs, Recording rhs) 
	        	{
	        		return (int) (lhs.Program.StartTime - rhs.Program.StartTime);
	        	}
			});
		}

		/**
		 * groupPosition is ignored, so childPosition indexes the recordings directly. An empty
		 * list gives null.
		 */
		@Override
		public Object getChild(int groupPosition, int childPosition) 
		 {
			return scheduledRecordings.recordings.isEmpty() ? null : scheduledRecordings.recordings.get(childPosition);
		 }
		 
		@Override
		public long getChildId(int groupPosition, int childPosition)
		 {
			return childPosition;
		 }
		 
		/**
		 * Fills one container with a row per recording, which is why getChildrenCount reports a
		 * single child. Tapping a row remembers the group, disables the row and opens
		 * TimerInfoActivity. The row's record icon removes that recording by ID. The conflict icon
		 * shows only when IsConflict is set.
		 */
		@SuppressLint("InflateParams") @Override
		public View getChildView(final int groupPosition, int childPosition, boolean isLastChild, View convertView,
		  ViewGroup parent)
		 {
			if(convertView == null)
			{
				convertView = groupInflater.inflate(R.layout.scheduled_records_list, null);
			}
			final int groupPos = groupPosition;
			ViewGroup vg = (ViewGroup)convertView;
			// A reused container still holds the rows of its last bind.
			vg.removeAllViews();
		 
			for(int idx = 0; idx < scheduledRecordings.recordings.size(); idx++)
			{
				// Returns the idx-th recording, in start-time order after the constructor's sort.
				final Recording rec = (Recording)getChild(groupPosition, idx);
				View record = groupInflater.inflate(R.layout.scheduled_record, null);
				ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				vg.addView(record, params);
				record.setTag( rec );
				
				record.setOnClickListener(new View.OnClickListener() 
				{
					
					@Override
					public void onClick(View v) 
					{
						// processRecordingsResponse uses this position to choose which outer group
						// to expand after the reload.
						expanded_group_index = groupPos;
						
						Recording rec = (Recording)v.getTag();
						if(rec != null)
						{
							v.setClickable(false);
							clicked_record = v;
							startProgramActivity(rec);
						}
					}
				});
				
				
				
				record.setOnTouchListener(new View.OnTouchListener() {
					@SuppressLint("ClickableViewAccessibility") @Override
					public boolean onTouch(View v, MotionEvent event) 
					{
						// keep the enclosing list from stealing the touch
						View par = (View)v.getParent();
						par.getParent().getParent().requestDisallowInterceptTouchEvent(true);
						return false;
					}
				});
				
				
				View genre_line = record.findViewById(R.id.genre_line);
				
				if(genre_line != null)
				{	
					if(Constants.HasGenreColor(rec.Program))
					{
						genre_line.setVisibility(View.VISIBLE);
						genre_line.setBackgroundColor(getResources().getColor(Constants.GetColorFromGenre(rec.Program)));
					}
					else
					{
						genre_line.setVisibility(View.INVISIBLE);
					}
				}
				
				ScheduledRecordItem tv = (ScheduledRecordItem)record.findViewById(R.id.schedule_item_title);
				
				// The custom title view gets the recording, channel name and language manager as
				// one tag array, and is then invalidated.
				Object [] tags = {rec, scheduledRecordings.channel_name, language_manager_};
				tv.setTag(tags);
				tv.invalidate();
		 
				ImageView iv = (ImageView)record.findViewById(R.id.schedule_item_reconce);
				iv.setTag(rec.RecordingID);
				iv.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) 
					{
						onRemoveRecording((String)v.getTag());
					}
				});
				iv = (ImageView)record.findViewById(R.id.schedule_item_conflict);
				iv.setVisibility(rec.IsConflict ? View.VISIBLE : View.INVISIBLE);
			}
			
			return convertView;
		 }
		 
		@Override
		public int getChildrenCount(int groupPosition) 
		 {
			return 1;
		 }
		 
		@Override
		public Object getGroup(int groupPosition) 
		 {
			return groupPosition;
		 }
		 
		@Override
		public int getGroupCount() 
		 {
			// In SHOW_SCHEDULES a schedule is one group. In timer mode each recording is its own
			// group.
			return SchedulesActivity.this.show_mode == SHOW_SCHEDULES ? 1 : scheduledRecordings.recordings.size();
		 }
		 
		@Override
		public long getGroupId(int groupPosition) 
		{
			return groupPosition;
		}

		/**
		 * The schedule kind is decided by which sub-object has a non-empty ChannelID; a pattern
		 * schedule is one with neither.
		 */
		boolean byEpg(Schedule schedule)
		{
			return !schedule.ByEpg.ChannelID.isEmpty();
		}
		
		boolean manual(Schedule schedule)
		{
			return !schedule.Manual.ChannelID.isEmpty();
		}
		
		boolean byPattern(Schedule schedule)
		{
			return !byEpg(schedule) && !manual(schedule);	
		}
		
		/**
		 * An EPG schedule counts as a series only when ByEpg.IsRepeat is set; manual and pattern
		 * schedules always do.
		 */
		boolean isSerie(Schedule sch)
		{
			return byEpg(sch) ? sch.ByEpg.IsRepeat : true;
		}
		
		/**
		 * Picks the header layout. In schedule mode a one-off manual schedule (DayMask 0) or a
		 * non-repeating EPG schedule uses the single-recording layout, and anything else the
		 * series layout; in timer mode every group uses the timer layout. Any exception is
		 * swallowed and convertView is returned as it came in.
		 */
		@Override
		public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent)
		{
			View v = convertView;
			try
			{
				if(SchedulesActivity.this.show_mode == SHOW_SCHEDULES)
				{
					final Schedule schedule = scheduledRecordings.schedule;
					
					// A manual schedule with DayMask 0 records once. Any nonzero mask falls
					// through to isSerie, which is true for manual schedules, so it gets the
					// series layout.
					final boolean once = schedule.isManual() && schedule.Manual.DayMask == 0;
					
					if(once)
						v = getGroupViewOnce(groupPosition, isExpanded, convertView, parent);
					else
						if(isSerie(schedule))
							v = getGroupViewSerieShort(groupPosition, isExpanded, convertView, parent);
						else
							v = getGroupViewOnce(groupPosition, isExpanded, convertView, parent);
				}
				else
				{
					v = getGroupViewOnce(groupPosition, isExpanded, convertView, parent);
				}
			}
			catch(Exception e)
			{
				
			}
			return v;
		}
		
		/**
		 * Inflates a fresh series header each time, ignoring convertView. The title is the EPG
		 * program title, the pattern label with its phrase, or the manual title. The expand arrow
		 * is hidden when there are no recordings. The series icon removes the whole schedule. EPG
		 * schedules also get "new only" toggles, a record-time choice and a keep-count choice;
		 * pattern and manual schedules keep only the keep-count choice.
		 */
		public View getGroupViewSerieShort(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent)
		{
			View v = groupInflater.inflate(R.layout.scheduled_recordings_short, parentList, false);

			try
			{
				final Schedule schedule = scheduledRecordings.schedule;				
				final boolean by_epg = byEpg(schedule);
				final boolean by_pattern = byPattern(schedule);
				
				TextView tv = (TextView)v.findViewById(R.id.schedule_item_title);
				
				String title;
				if(by_epg)
					 title = schedule.ByEpg.Program.Title;
				else
					if(by_pattern)
						title = String.format("%s: '%s'", 
								language_manager_.GetString(LocaleStrings.IDS_SEARCH_PATTERN_SCHEDULE), 
																schedule.ByPattern.KeyPhrase); 
					else
						title = schedule.Manual.Title;
													
							
				tv.setText(title);
				
				ImageView iv = (ImageView)v.findViewById(R.id.group_indicator);
				iv.setImageResource(isExpanded ? R.drawable.button_item_collapse :
					                             R.drawable.button_item_extend);
				iv.setVisibility(scheduledRecordings.recordings.isEmpty() ? View.INVISIBLE : View.VISIBLE);
				final int groupPos = groupPosition;
				iv.setOnClickListener(new View.OnClickListener() 
				{
					
					@Override
					public void onClick(View v) 
					{
						if(parentList.isGroupExpanded(groupPos))
							parentList.collapseGroup(groupPos);
						else
							parentList.expandGroup(groupPos);
						
					}
				});
				
				iv = (ImageView)v.findViewById(R.id.schedule_item_recserie);
				iv.setTag(schedule.ScheduleID);
				iv.setOnClickListener(new View.OnClickListener() {
			
					@Override
					public void onClick(View v) 
					{
						onRemoveSchedule((String)v.getTag());
					}
				});
				iv = (ImageView)v.findViewById(R.id.schedule_item_targets);
				// The targets icon appears only when send-to is supported and the server's target
				// list has loaded. Its tag is the schedule ID, which showTargetsDialog looks up.
				if(send_to_supported && send_to_targets != null)
				{
					iv.setVisibility(View.VISIBLE);
					iv.setTag(schedule.ScheduleID);
					iv.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) 
						{
							 showTargetsDialog(v);
						}
					});
				}
				else
				{
					iv.setVisibility(View.GONE);
				}
				if(by_epg)
				{
					final ImageView iv_yes = (ImageView)v.findViewById(R.id.only_new_checker_yes);
					final ImageView iv_no = (ImageView)v.findViewById(R.id.only_new_checker_no);
					
					iv = iv_yes;
					iv.setBackgroundColor(schedule.ByEpg.NewOnly ? active_color : enable_color);
					iv.setTag(schedule);
					iv.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) 
						{
							// The toggles recolour at once, before the server replies; the cache
							// is updated later in modifySchedule.
							iv_yes.setBackgroundColor(active_color);
							iv_no.setBackgroundColor(enable_color);
							onCheckerChanged(true, v);
						}
					});
					
					iv = iv_no;
					iv.setBackgroundColor(!schedule.ByEpg.NewOnly ? active_color : enable_color);
					iv.setTag(schedule);
					iv.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) 
						{
							iv_no.setBackgroundColor(active_color);
							iv_yes.setBackgroundColor(enable_color);
							onCheckerChanged(false, v);
						}
					});

					
					// Index 0 means record at any time and index 1 at the program's own start
					// time. It picks both the label shown and the row preselected in the popup.
					int i = schedule.ByEpg.RecordSeriesAnytime ? 0 : 1;
					final String [] record_time_labels = 
							{
								language_manager_.GetString(LocaleStrings.IDS_ANYTIME),
								Utils.UtcToShortTimeString(_context, schedule.ByEpg.Program.StartTime)
							};
					
					LinearLayout record_time_layout = (LinearLayout)v.findViewById(R.id.record_time_layout);
					record_time_layout.setTag(schedule);
					TextView tv1 = (TextView) record_time_layout.findViewById(R.id.record_time_value);
					tv1.setText(record_time_labels[i]);
					final int selected = i;
					record_time_layout.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) 
						{
							showSpinnerDialog(any_time_dialog, record_time_labels, selected, v);
						}
					});
					final String [] keep_labels = keepLabels();
					LinearLayout keep_layout = (LinearLayout)v.findViewById(R.id.keep_layout);
					keep_layout.setTag(schedule);
					tv = (TextView) keep_layout.findViewById(R.id.keep_value);
					// RecordingsToKeep is used as an index into the nine keep labels, so values 0
					// to 8 are valid. 0 is "all" and 8 is the "10" row, and onSpinnerChanged
					// stores the chosen row position as the new value.
					tv.setText(keep_labels[schedule.ByEpg.RecordingsToKeep]);
					keep_layout.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) 
						{
							Schedule sch = (Schedule)v.getTag();
							showSpinnerDialog(keep_dialog, keep_labels, sch.ByEpg.RecordingsToKeep, v);
						}
					});
				}
				else
					if(by_pattern)
					{
						LinearLayout ll = (LinearLayout)v.findViewById(R.id.only_new_checker);
						ll.setVisibility(View.GONE);
						LinearLayout record_time_layout = (LinearLayout)v.findViewById(R.id.record_time_layout);
						record_time_layout.setVisibility(View.GONE);
						LinearLayout keep_layout = (LinearLayout)v.findViewById(R.id.keep_layout);
						keep_layout.setTag(schedule);
						final String [] keep_labels = keepLabels();
						
						TextView tv1 = (TextView) keep_layout.findViewById(R.id.keep_value);
						tv1.setText(keep_labels[schedule.ByPattern.RecordingsToKeep]);
						
						keep_layout.setOnClickListener(new View.OnClickListener() {
							
							@Override
							public void onClick(View v) 
							{
								Schedule sch = (Schedule)v.getTag();
								showSpinnerDialog(keep_dialog, keep_labels, sch.ByPattern.RecordingsToKeep, v);
							}
						});
					}
					else
					{
						LinearLayout ll = (LinearLayout)v.findViewById(R.id.only_new_checker);
						ll.setVisibility(View.GONE);
						LinearLayout record_time_layout = (LinearLayout)v.findViewById(R.id.record_time_layout);
						record_time_layout.setVisibility(View.GONE);
						LinearLayout keep_layout = (LinearLayout)v.findViewById(R.id.keep_layout);
						keep_layout.setTag(schedule);
						final String [] keep_labels = keepLabels();
						
						TextView tv1 = (TextView) keep_layout.findViewById(R.id.keep_value);
						tv1.setText(keep_labels[schedule.Manual.RecordingsToKeep]);
						
						keep_layout.setOnClickListener(new View.OnClickListener() {
							
							@Override
							public void onClick(View v) 
							{
								Schedule sch = (Schedule)v.getTag();
								showSpinnerDialog(keep_dialog, keep_labels, sch.Manual.RecordingsToKeep, v);
							}
						});
					}
					
			}
			catch(Exception e)
			{
				
			}
			
			return v;
		}
		
		
		/**
		 * In timer mode it hands over to getTimersView. In schedule mode it builds the
		 * one-recording header: title by kind, genre stripe for EPG programs, tap to open the
		 * recording, and conflict, HD and targets icons. The remove icon removes the recording
		 * when there is one and otherwise the whole schedule.
		 */
		public View getGroupViewOnce(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent)
		{
			View v = null;
			
			if(SchedulesActivity.this.show_mode != SHOW_SCHEDULES)
			{
				v = getTimersView(groupPosition, isExpanded, convertView, parent);
			}
			else
			{
				v = groupInflater.inflate(R.layout.schedule_once, parentList, false);
				
				try
				{
					final int groupPos = groupPosition;
					
					Schedule sch = scheduledRecordings.schedule;
					// In schedule mode the only group is 0, so this is the earliest recording
					// after the constructor's sort, or null when the schedule has none.
					final Recording rec = (Recording)getChild(groupPosition, groupPosition);
					
					View genre_line = v.findViewById(R.id.genre_line);
					
					if(genre_line != null)
					{	
						if(sch.isEpg())
						{
							if(Constants.HasGenreColor(sch.ByEpg.Program))
							{
								genre_line.setVisibility(View.VISIBLE);
								genre_line.setBackgroundColor(getResources().getColor(Constants.GetColorFromGenre(sch.ByEpg.Program)));
							}
							else
								genre_line.setVisibility(View.INVISIBLE);
						}
						else
						{
							genre_line.setVisibility(View.INVISIBLE);
						}
					}
					
					
					
					TextView tv = (TextView)v.findViewById(R.id.schedule_item_title);
					String title;
					if(sch.isEpg())
						 title = sch.ByEpg.Program.Title;
					else
						if(sch.isPatern())
							title = String.format("%s: '%s'", 
									language_manager_.GetString(LocaleStrings.IDS_SEARCH_PATTERN_SCHEDULE), 
																	sch.ByPattern.KeyPhrase); 
						else
							title = sch.Manual.Title;
								
					tv.setText(title);
					
					
					final Object [] tags = {rec, scheduledRecordings.channel_name, language_manager_};
					v.setTag(tags);
					v.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) 
						{
							expanded_group_index = groupPos;
							
							if(rec != null)
								startProgramActivity(rec);
						}
					});
					
					 
					RelativeLayout schedule_once_bottom = (RelativeLayout)v.findViewById(R.id.schedule_once_bottom);
					TextView tv1 = (TextView)schedule_once_bottom.findViewById(R.id.schedule_item_title);
					tv1.setTag(tags);
					tv1.invalidate();
					
					ImageView iv = (ImageView)schedule_once_bottom.findViewById(R.id.schedule_item_reconce);
					// The tag is the recording ID or the schedule ID, to match which remove call
					// the click makes.
					iv.setTag(rec == null ? sch.ScheduleID : rec.RecordingID);
					iv.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) 
						{
							if(rec != null)
								SchedulesActivity.this.onRemoveRecording((String)v.getTag());
							else
								SchedulesActivity.this.onRemoveSchedule((String)v.getTag());
						}
					});
					iv = (ImageView)schedule_once_bottom.findViewById(R.id.schedule_item_conflict);
					iv.setVisibility(rec==null ? View.INVISIBLE : (rec.IsConflict ? View.VISIBLE : View.INVISIBLE));
					
					iv = (ImageView)v.findViewById(R.id.schedule_group_hd);
					if(rec==null || rec.Program==null)
					{
						iv.setVisibility(View.INVISIBLE);
					}
					else
					{
						iv.setVisibility(rec.Program.IsHdtv ? View.VISIBLE : View.INVISIBLE);
					}
					
					iv = (ImageView)schedule_once_bottom.findViewById(R.id.schedule_item_targets);
					if(send_to_supported && send_to_targets != null)
					{
						iv.setVisibility(View.VISIBLE);
						iv.setTag(sch.ScheduleID);
						iv.setOnClickListener(new View.OnClickListener() {
							
							@Override
							public void onClick(View v) 
							{
								 showTargetsDialog(v);
							}
						});
					}
					else
					{
						iv.setVisibility(View.GONE);
					}
				}
				catch(Exception e)
				{
					
				}
			}
			
			return v;
		}
		
		/**
		 * Header for one recording in timer mode: the recording at the group's position gives the
		 * title, subtitle, genre stripe, conflict and HD icons. The targets icon is hidden here.
		 * Tapping the view opens the recording's TimerInfoActivity.
		 */
		public View getTimersView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent)
		{
			View v = null;

			v = groupInflater.inflate(R.layout.timer, parentList, false);

			try
			{
				final Recording rec = (Recording)getChild(groupPosition, groupPosition);
				
				v.setTag(rec);
				v.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) 
					{
						Recording rec = (Recording)v.getTag();
						if(rec != null)
							startProgramActivity(rec);
					}
				});
				
				View genre_line = v.findViewById(R.id.genre_line);
				if(genre_line != null)
				{	
					if(rec != null)
					{
						if(Constants.HasGenreColor(rec.Program))
						{
							genre_line.setVisibility(View.VISIBLE);
							genre_line.setBackgroundColor(getResources().getColor(Constants.GetColorFromGenre(rec.Program)));
						}
						else
							genre_line.setVisibility(View.INVISIBLE);
					}
					else
					{
						genre_line.setVisibility(View.INVISIBLE);
					}
				}
				TextView tv = (TextView)v.findViewById(R.id.schedule_item_title);
				if(rec != null)
				{
					tv.setText(rec.Program.Title);

					tv = (TextView)v.findViewById(R.id.timer_top_subtitle);
					String str = rec.Program.Subname == null ? "" : rec.Program.Subname;
					String ES = "";
					// The subtitle joins Subname with season and episode. Subname "Pilot", season
					// 2 and episode 5 give "Pilot, S 2 , E 5 ", where S and E stand for the
					// localized words. A zero season or episode is left out, and the line is
					// hidden when nothing remains.
					if(rec.Program.SeasonNum != 0)
						ES += String.format("%s %d ", language_manager_.GetString(LocaleStrings.IDS_SEASON), rec.Program.SeasonNum);
					
					if(rec.Program.EpisodeNum != 0)
					{
						if(rec.Program.SeasonNum != 0)
							ES += ", ";
						ES += String.format("%s %d ", language_manager_.GetString(LocaleStrings.IDS_EPISODE), rec.Program.EpisodeNum);
					}
					
					if(str.isEmpty() && ES.isEmpty())
					{
						tv.setVisibility(View.GONE);
					}
					else
					{
						if(!ES.isEmpty())
						{
							str += str.isEmpty() ? "" : ", ";
							str += ES;
						}
						
						tv.setVisibility(View.VISIBLE);
						tv.setText(str);
					}
				}
				
				RelativeLayout bottom = (RelativeLayout)v.findViewById(R.id.schedule_once_bottom);
				ScheduledOnceRecordItem tv1 = (ScheduledOnceRecordItem)bottom.findViewById(R.id.schedule_item_title);
				
					
				Object [] tags = {rec, scheduledRecordings.channel_name, language_manager_};
				tv1.setTag(tags);
				tv1.invalidate();
				
				ImageView iv = (ImageView)bottom.findViewById(R.id.schedule_item_conflict);
				if(rec != null)
				{
					iv.setVisibility(rec.IsConflict ? View.VISIBLE : View.INVISIBLE);
					iv = (ImageView)v.findViewById(R.id.schedule_group_hd);
					
					if(rec.Program==null)
					{
						iv.setVisibility(View.INVISIBLE);
					}
					else
						iv.setVisibility(rec.Program.IsHdtv ? View.VISIBLE : View.INVISIBLE);
				}
				
				iv = (ImageView)v.findViewById(R.id.schedule_item_targets);
				iv.setVisibility(View.GONE);
			}
			catch(Exception e)
			{
				
			}
			
			return v;
		}
		
		/**
		 * IDs are just positions; the nested adapter is rebuilt on every reload, so they hold only
		 * for one adapter instance.
		 */
		@Override
		public boolean hasStableIds() 
		{
			return true;
		}
		
		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) 
		{
			return true;
		}

		/**
		 * Same anchored popup as showModeDialog, but without icons. The chosen row goes to
		 * onSpinnerChanged together with the mode and the anchor layout, whose tag is the
		 * Schedule. The pending-request check is left to requestUpdateSchedule.
		 */
		protected void showSpinnerDialog(int mode, String[] strings, int selected, View anchor)
		{
			final int mode_ = mode;
			final View anchor_ = anchor;
			
			AlertDialog.Builder builder = new AlertDialog.Builder(_context);
			
			LinearLayout ll = (LinearLayout)SchedulesActivity.this.getLayoutInflater().inflate(R.layout.pop_up_window,
			                   (ViewGroup) SchedulesActivity.this.findViewById(R.id.pop_up_window));
			
			final ListView list = (ListView)ll.findViewById(R.id.pop_up_list_view);
		
			builder.setView(ll);
			
			final AlertDialog dialog = builder.create();
			
			RelativeLayout rl = (RelativeLayout)SchedulesActivity.this.getLayoutInflater().inflate(R.layout.spinner_row,
                    (ViewGroup) SchedulesActivity.this.findViewById(R.id.spinner_row));
			TextView tv = (TextView)rl.findViewById(R.id.spinner_row_text);
			ImageView  iv = (ImageView)rl.findViewById(R.id.spinner_row_icon);
			int wd = SchedulesActivity.this.getDropDownWidth(tv, strings, iv);
			
			list.setAdapter(new TextIconAdapter(_context, strings, null, selected));
	        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position,
						long id) 
				{
					ScheduledRecordingsAdapter.this.onSpinnerChanged(mode_, position, anchor_);
					dialog.dismiss();
				}
			});
	        
	        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog.setCanceledOnTouchOutside(true);
			
	        dialog.show();
	           
	        
	        int [] coord = {0, 0};
	        anchor.getLocationOnScreen(coord);
	    	       
			WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
	        
	        lp.copyFrom(dialog.getWindow().getAttributes());
	        lp.width  = wd;
	        
	        lp.gravity = Gravity.TOP;
			lp.gravity |= Gravity.START;
			
			lp.x = coord[0];
			lp.y = coord[1];
			
	        dialog.getWindow().setAttributes(lp);
		}
		
		/**
		 * Updates the anchor's label at once, then builds update_request from the schedule's
		 * current settings with one field changed, and sends it. The current targets are copied so
		 * that the update keeps them. For the record-time choice, row 0 sets RecordSeriesAnytime
		 * and row 1 clears it. For the keep choice, the row position becomes RecordingsToKeep.
		 */
		void onSpinnerChanged(int mode, int position, View v)
		{
			Schedule sch = (Schedule)v.getTag();
			if(mode == any_time_dialog)
			{
				TextView tv = (TextView)v.findViewById(R.id.record_time_value);
				tv.setText(position == 0 ? language_manager_.GetString(LocaleStrings.IDS_ANYTIME) :
					                       Utils.UtcToShortTimeString(_context, sch.ByEpg.Program.StartTime));
				update_request = new ScheduleUpdater();
				update_request.ScheduleID = sch.ScheduleID;
				update_request.NewOnly = sch.ByEpg.NewOnly;
				update_request.RecordSeriesAnytime = position == 0;
				update_request.RecordingsToKeep = sch.recordingsToKeep();
				if(sch.Targets != null && sch.Targets.size() != 0)
				{
					update_request.Targets = new SendToTargetIDLIst();
					for(int idx=0; idx<sch.Targets.size(); idx++)
					{
						update_request.Targets.add(sch.Targets.get(idx));
					}
				}
				requestUpdateSchedule();
			}
			else
				if(mode == keep_dialog)
				{
					TextView tv = (TextView)v.findViewById(R.id.keep_value);
					String [] labels = keepLabels();
					tv.setText(labels[position]);
					update_request = new ScheduleUpdater();
					update_request.ScheduleID = sch.ScheduleID;
					
					// For a manual or pattern schedule both flags are sent as true; an EPG
					// schedule sends its own current values.
					update_request.NewOnly = !sch.isEpg() || sch.ByEpg.NewOnly;
					update_request.RecordSeriesAnytime = !sch.isEpg() || sch.ByEpg.RecordSeriesAnytime;
					update_request.RecordingsToKeep = position;
					if(sch.Targets != null && sch.Targets.size() != 0)
					{
						update_request.Targets = new SendToTargetIDLIst();
						for(int idx=0; idx<sch.Targets.size(); idx++)
						{
							update_request.Targets.add(sch.Targets.get(idx));
						}
					}
					requestUpdateSchedule();
				}
		}
		
		/**
		 * Used only by the EPG toggles, since it reads ByEpg. It sends the new NewOnly value while
		 * keeping the record time, keep count and targets as they are.
		 */
		protected void onCheckerChanged(boolean checked, View v)
		{
			Schedule sch = (Schedule)v.getTag();
			update_request = new ScheduleUpdater();
			update_request.ScheduleID = sch.ScheduleID;
			update_request.NewOnly = checked;
			update_request.RecordSeriesAnytime = sch.ByEpg.RecordSeriesAnytime;
			update_request.RecordingsToKeep = sch.recordingsToKeep();
			if(sch.Targets != null && sch.Targets.size() != 0)
			{
				update_request.Targets = new SendToTargetIDLIst();
				for(int idx=0; idx<sch.Targets.size(); idx++)
				{
					update_request.Targets.add(sch.Targets.get(idx));
				}
			}
			requestUpdateSchedule();
		}
		
		/**
		 * Nine choices whose index is the stored RecordingsToKeep value: "all", then 1 to 7, then
		 * 10. In narrow_mode the trailing word is dropped and only the number shows.
		 */
		protected String []	keepLabels()
		{
			String s = narrow_mode ? "" : language_manager_.GetString(LocaleStrings.IDS_RECORDINGS);
			
			return new String[] { language_manager_.GetString(LocaleStrings.IDS_ALL),
					" 1 " + s,
					" 2 " + s,
					" 3 " + s,
					" 4 " + s,
					" 5 " + s,
					" 6 " + s,
					" 7 " + s,
					"10 " + s};
		}
	}
	
	
	/**
	 * One outer group. title is the header text, such as a type label, a letter, a letter range or
	 * a date range. childs holds one entry per schedule, or per recording in timer mode.
	 */
	class ScheduledGroup 
	{
		 public String title;
		 public ArrayList<ScheduledRecordings> childs;
	}
	
	/**
	 * Expandable list used as the child view of an outer group, with its own dividers and no
	 * automatic scrolling to new items.
	 */
	public class RecordingsExpListview extends ExpandableListView 
	{
	    public RecordingsExpListview(Context context) 
	    {
	        super(context);
	        this.setDividerHeight(1);
	        this.setDivider(context.getResources().getDrawable(R.drawable.exp_list_group_separator));
	        this.setChildDivider(context.getResources().getDrawable(R.drawable.exp_list_child_separator));
	        setTranscriptMode(ExpandableListView.TRANSCRIPT_MODE_DISABLED);
	    }
	    
	    @Override
	    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) 
	    { 
	      // The measured height is capped at 600 px, with the parent's height spec replaced, so
	      // the nested list gets a bounded height inside the scrolling outer list.
	      heightMeasureSpec = MeasureSpec.makeMeasureSpec(600, MeasureSpec.AT_MOST); 
	      super.onMeasure(widthMeasureSpec, heightMeasureSpec); 
	    } 
	}
	
	/**
	 * Outer adapter over groups_. Each child is a new nested list with its own
	 * ScheduledRecordingsAdapter, created on every getChildView call rather than reused. Group
	 * headers reuse convertView and show the group title.
	 */
	public class ScheduledGroupAdapter extends BaseExpandableListAdapter 
	{
		protected Context _context;
		LayoutInflater groupInflater;
		
		public ScheduledGroupAdapter(Context context) 
		{
		    _context = context;
		    groupInflater = (LayoutInflater) _context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public Object getChild(int groupPosition, int childPosititon) 
		{
			return groups_.get(groupPosition).childs.isEmpty() ? null : groups_.get(groupPosition).childs.get(childPosititon);
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) 
		{
			return childPosition;
		}

		@Override
		public View getChildView(int groupPosition, int childPosition, boolean isLastChild,
				View convertView, ViewGroup parent) 
		{
			RecordingsExpListview recordingsList = new RecordingsExpListview(SchedulesActivity.this);
			if(groups_.get(groupPosition).childs.isEmpty())
				recordingsList.setAdapter(new ScheduledRecordingsAdapter(_context, recordingsList, null));
			else
				recordingsList.setAdapter(new ScheduledRecordingsAdapter(_context, recordingsList, groups_.get(groupPosition).childs.get(childPosition)));
	        
			return recordingsList;
		}

		@Override
		public int getChildrenCount(int groupPosition) 
		{
			return groups_.get(groupPosition).childs.size();
		}

		@Override
		public Object getGroup(int groupPosition) 
		{
			return groups_.get(groupPosition);
		}

		@Override
		public int getGroupCount() 
		{
			return groups_.size();
		}

		@Override
		public long getGroupId(int groupPosition) 
		{
			return groupPosition;
		}

		@SuppressLint("InflateParams") @Override
		public View getGroupView(int groupPosition, boolean isExpanded, View convertView,
				ViewGroup parent) 
		{
			View vi = convertView;
			if(vi == null)
			{
				vi = groupInflater.inflate(R.layout.schedule_group, null);
			}
			
			TextView tv = (TextView)vi.findViewById(R.id.schedule_group_title);
			tv.setText(groups_.get(groupPosition).title);
			
			return vi;
		}

		@Override
		public boolean hasStableIds() 
		{
			return true;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) 
		{
			return true;
		}
		
	}
	
	/**
	 * Opens the recording's detail screen with the recording as XML, its channel name and its ID.
	 * onActivityResult handles the reply under program_activity_req_code, where result 2 removes
	 * the recording.
	 */
	protected void startProgramActivity(Recording rec)
	{
		Intent i = new Intent();
		i.setClass(SchedulesActivity.this, TimerInfoActivity.class);
		String xml = Serializer.serialize(rec);
		i.putExtra("recording", xml);
		i.putExtra("channel_name", channels_.get(rec.ChannelID).Name);
		i.putExtra("recording_id", rec.RecordingID);
		startActivityForResult(i, program_activity_req_code);
	}
	
	/**
	 * Sets state_ without checking it, so the reply goes to processRemoveRecording, which reloads
	 * everything.
	 */
	protected void onRemoveRecording(String id)
	{
		setSupportProgressBarIndeterminateVisibility(true);
		state_ = ETimersActivityState.ETAS_REQUESTING_REMOVE_RECORDING;
		RecordingRemover rr = new RecordingRemover(id);
		data_provider_.RemoveRecording(rr);
	}
	
	/**
	 * Removes a whole schedule. As with onRemoveRecording, state_ is set without a check and the
	 * reply triggers a full reload.
	 */
	protected void onRemoveSchedule(String id)
	{
		setSupportProgressBarIndeterminateVisibility(true);
		state_ = ETimersActivityState.ETAS_REQUESTING_REMOVE_SCHEDULE;
		ScheduleRemover sr = new ScheduleRemover(id);
		data_provider_.RemoveSchedule(sr);
	}
	
	/**
	 * Same anchored popup as showModeDialog for the sort order. A tap calls onSortTimers only if
	 * no request has started since the popup opened.
	 */
	protected void showSortingDialog(String [] strings, int [] images, int selected, View anchor)
	{
		if(state_ == ETimersActivityState.ETAS_READY)
		{
	        AlertDialog.Builder builder = new AlertDialog.Builder(SchedulesActivity.this);
			
			LinearLayout ll = (LinearLayout)getLayoutInflater().inflate(R.layout.pop_up_window,
		                   (ViewGroup) findViewById(R.id.pop_up_window));
			
			final ListView list = (ListView)ll.findViewById(R.id.pop_up_list_view);
		
			builder.setView(ll);
			
			final AlertDialog dialog = builder.create();
			
			RelativeLayout rl = (RelativeLayout)getLayoutInflater().inflate(R.layout.spinner_row,
                    (ViewGroup) findViewById(R.id.spinner_row));
			TextView tv = (TextView)rl.findViewById(R.id.spinner_row_text);
			ImageView  iv = (ImageView)rl.findViewById(R.id.spinner_row_icon);
			int wd = getDropDownWidth(tv, strings, iv);
			
			list.setAdapter(new TextIconAdapter(this, strings, images, selected));
	        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position,
						long id) 
				{
					if(state_ == ETimersActivityState.ETAS_READY)
						onSortTimers(position);
					dialog.dismiss();
				}
			});
	        
	        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog.setCanceledOnTouchOutside(true);
			
	        dialog.show();
	           
	        
	        int [] coord = {0, 0};
	        anchor.getLocationOnScreen(coord);
	    	       
			WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
	        
	        lp.copyFrom(dialog.getWindow().getAttributes());
	        lp.width  = wd;
	        
	        lp.gravity = Gravity.TOP;
			lp.gravity |= Gravity.START;
			
			lp.x = coord[0];
			lp.y = coord[1];
			
	        dialog.getWindow().setAttributes(lp);
		}
	}
    
	/**
	 * Sets sort_mode and shows its icon from the set for the current show_mode. The value must be
	 * 0 or 1 to index either icon array.
	 */
	protected void changeSortingLabel(int mode)
	{
		sort_mode = mode;
		
		LinearLayout ll = (LinearLayout)findViewById(R.id.sorting_layout);

		ImageView iv = (ImageView)ll.findViewById(R.id.spinner_icon);
		if(show_mode == SHOW_SCHEDULES)
			iv.setImageResource(sortingIconsSched[sort_mode]);
		else
			iv.setImageResource(sortingIconsTimer[sort_mode]);
		iv.setEnabled(true);
		iv.setSelected(true);
	}
	
	/**
	 * Positions other than 0 and 1 leave sort_mode as it is. The value is saved every time, but
	 * the icon and the recordings reload change only when the order really changed. Regrouping
	 * happens in processRecordingsResponse.
	 */
	protected void onSortTimers(int position)
	{
		int old = sort_mode;
		
		switch(position)
		{
		case sort_by_name:
			sort_mode = sort_by_name;
			break;
		case sort_by_number:
			sort_mode = sort_by_number;
			break;
		}
		
		settings_.setValue(SCHEDULES_SORT_KEY, sort_mode);
		
		if(old != sort_mode)
		{
			changeSortingLabel(sort_mode);
			requestRecordings();
		}
	}
	
	/**
	 * Passes every cached channel to the add screen as one serialized ChannelsList. channels_ is a
	 * HashMap, so the channel order is not defined. The reply comes back under
	 * manual_timer_activity_req_code as a ManualSchedule.
	 */
	protected void showAddDialog()
	{
		if(state_ == ETimersActivityState.ETAS_READY && channels_ != null)
		{
			Intent i = new Intent();
			i.setClass(this, AddRecordingActivity.class);
            ChannelsList list = new ChannelsList();
            Collection<Channel> collection = channels_.values();
            list.list().addAll(collection);
            String xml = Serializer.serialize(list);
            i.putExtra("channels", xml);
			startActivityForResult(i, manual_timer_activity_req_code);
		}
	}
	
	/**
	 * Asks the server for its send-to targets; processTargets takes the reply and continues the
	 * chain.
	 */
	protected void requestTargets()
	{
		if(data_provider_ != null && state_ == ETimersActivityState.ETAS_READY)
		{
			activateProgressBar(true);
			state_ = ETimersActivityState.ETAS_REQUESTING_TARGETS;
			data_provider_.SendToGetTargets(new SendToTargetsRequest());
		}
	}

	/**
	 * Only a successful XmlCommandResponse is parsed into send_to_targets. Any other reply, or an
	 * exception, leaves it as it was, null on first load, which keeps target icons hidden. Loading
	 * goes on to schedules in every case.
	 */
	protected void processTargets()
	{
		try
		{
			activateProgressBar(false);
			state_ = ETimersActivityState.ETAS_READY;
			if(response_ != null && response_ instanceof XmlCommandResponse)
			{
				final XmlCommandResponse cmd_response = (XmlCommandResponse)response_;
				if(cmd_response.IsSuccess())
					send_to_targets = (SendToTargetsRespond) Serializer.deserialize(cmd_response.Params, SendToTargetsRespond.class);
			}
		}
		catch(Exception e)
		{
			
		}
		requestSchedules();
	}
	
	/**
	 * Lists every server target with a checkbox, pre-checking those whose ID is already among the
	 * schedule's Targets. The width is the widest label plus an extra dimension, and the popup
	 * sits at the anchor's screen position. When the dialog is cancelled, by a tap outside or
	 * Back, the checked IDs are collected and sent through requestUpdateSchedule, which skips the
	 * request if the set is unchanged.
	 */
	protected void showTargetsDialog(View anchor)
	{
		if(send_to_targets != null)
		{
			final String id = (String)anchor.getTag();
			Schedule sch = schedules_.get(id);
			
			SendToTargetIDs targets = sch.Targets;
			
			int count = send_to_targets.size();
			String [] labels = new String[count];
			boolean [] checked = new boolean[count];
			
			for(int idx=0; idx<count; idx++)
			{
				SendToTarget tg = send_to_targets.get(idx);
				labels[idx] = tg.name;
				checked[idx] = false;
				if(targets != null)
				{
					for(int i=0; i<targets.size(); i++) 
					{
						if(targets.get(i).equals(tg.id))
						{
							checked[idx] = true;
							break;
						}
					}
				}
			}
			
			AlertDialog.Builder builder = new AlertDialog.Builder(SchedulesActivity.this);
			
			LinearLayout ll = (LinearLayout)getLayoutInflater().inflate(R.layout.pop_up_window,
		                   (ViewGroup) findViewById(R.id.pop_up_window));
			
			final ListView list = (ListView)ll.findViewById(R.id.pop_up_list_view);
			list.setClickable(true);
			
			builder.setView(ll);
			
			RelativeLayout rl = (RelativeLayout)getLayoutInflater().inflate(R.layout.checker_row,
                    (ViewGroup) findViewById(R.id.checker_row));
			// This checker_row is never shown; its text view is only used to measure the labels.
			TextView tv = (TextView)rl.findViewById(R.id.checker_row_text);
			
			final AlertDialog dialog = builder.create();
			
			list.setAdapter(new TargetsAdapter(SchedulesActivity.this, sch, labels, checked));
			
			final int wd = Common.calcTextWidth(tv, labels);
			
			
	        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog.setCanceledOnTouchOutside(true);
			
			// the chosen targets are sent when the dialog is dismissed
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				
				@Override
				public void onCancel(DialogInterface dialog) 
				{
	        		TargetsAdapter adapter = (TargetsAdapter)list.getAdapter();
	        		boolean [] check = adapter.getChecked();
	        		
	        		SendToTargetIDs targets = new SendToTargetIDs();
	        		
	        		for(int idx = 0; idx < check.length; idx++)
	        			if(check[idx] == true)
	        				targets.add(send_to_targets.get(idx).id);
	        		
	        		requestUpdateSchedule(adapter.sch, targets.list());
				}
			});
			
			dialog.show();
			
			int [] coord = {0, 0};
	        anchor.getLocationOnScreen(coord);
	    	       
			WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
	        
	        lp.copyFrom(dialog.getWindow().getAttributes());
	        float extra_width = getResources().getDimension(R.dimen.extra_popup_width);
	        lp.width  =  (int) extra_width + wd;
	        
	        lp.gravity = Gravity.TOP;
			lp.gravity |= Gravity.START;
			
			lp.x = coord[0];
			lp.y = coord[1];
			
	        dialog.getWindow().setAttributes(lp);
		}
	}
	
	/**
	 * List adapter for the targets dialog. checked is the same array the dialog built, and the
	 * adapter writes each click into it, so getChecked hands the cancel listener the user's edits.
	 * sch remembers which schedule the dialog is for.
	 */
	public class TargetsAdapter extends BaseAdapter 
	{
	    Context              context;
	    Schedule             sch;
	    
	    String [] strings = {""};
	    boolean [] checked;

	    public TargetsAdapter(Context _context, Schedule _sch, String [] _strings, boolean [] _checked)
	    {
	    	sch = _sch;
	        context = _context;
	        strings = _strings;
	        checked = _checked;
	    }

	    public Context getContext()
	    {
	        return context;
	    }

	    public boolean [] getChecked()
	    {
	    	return checked;
	    }
	    
	    @Override
	    public View getView(final int position, View convertView, final ViewGroup parent) 
	    {
	        View row = convertView;

	        try
	        {
		        if (row == null)
		        	row = RelativeLayout.inflate(context, R.layout.checker_row, null);

		        final int pos =  position;
		        CheckBox check = (CheckBox)row.findViewById(R.id.checker_row_checker);
		        check.setChecked(checked[position]);
		        
		        check.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) 
					{
						CheckBox cb = (CheckBox)v;
						// The checkbox has already toggled itself when this runs, so its new state
						// is copied as it is.
						checked[pos] = cb.isChecked();
					}
				});
		        
		        TextView label = (TextView) row.findViewById(R.id.checker_row_text);
		        label.setText((String)getItem(position)); 
		        label.setTag(check);
		        label.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) 
					{
						final CheckBox cb = (CheckBox)v.getTag();
						// A tap on the label flips the stored flag and pushes it to the checkbox,
						// so both stay in step.
						checked[pos] = !cb.isChecked();
						cb.setChecked(checked[pos]);
					}
				});
	        }
	        catch(Exception e)
	        {
	        	String err = e.getMessage();
	        	System.out.println(err);
	        	e.printStackTrace();
	        }
	        return row;
	    }
	    
	    @Override
	    public int getCount() 
	    {
	        return strings == null ? 0 : strings.length;
	    }

	    @Override
	    public Object getItem(int position) 
	    {
	        return strings == null ? null : strings[position];
	    }

	    @Override
	    public long getItemId(int position)
	    {
	        return 0;
	    }

		@Override
		public boolean isEnabled(int position) 
		{
			return true;
		}
	}
	
}
