/*
 * Shows the details of one EPG program in a popup and offers play, record once or series, adviser
 * profile, like or dislike, and share actions. onCreate reads the channel and program ids and the
 * flags from the intent extras. It then fetches share templates when social sharing is on, and
 * after that the program details. Each asynchronous reply reaches DataProcessing, which uses the
 * pending-request value in state_ to post the matching process method to the UI thread. Most
 * button handlers act only when state_ is EPAS_READY. Any schedule change is followed by a fresh
 * program-details request.
 */
package com.bravara.dvblink_android;

import DVBLink.DVBLink.R;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.SpannableString;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bravara.dvblink_common.AdviserDataProvider;
import com.bravara.dvblink_common.ByEpgSchedule;
import com.bravara.dvblink_common.ChannelIdWithPrograms;
import com.bravara.dvblink_common.ChannelIdWithProgramsList;
import com.bravara.dvblink_common.EpgSearcher;
import com.bravara.dvblink_common.GetShareTemplatesResponse;
import com.bravara.dvblink_common.Program;
import com.bravara.dvblink_common.RateProgram;
import com.bravara.dvblink_common.Recording;
import com.bravara.dvblink_common.RecordingRemover;
import com.bravara.dvblink_common.RecordingsList;
import com.bravara.dvblink_common.RecordingsRequest;
import com.bravara.dvblink_common.Schedule;
import com.bravara.dvblink_common.ScheduleRemover;
import com.bravara.dvblink_common.Serializer;
import com.bravara.dvblink_common.ShareTemplateList;
import com.bravara.dvblink_common.StatusCode;
import com.bravara.dvblink_common.Utils;
import com.bravara.dvblink_common.XmlCommandResponse;

import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Locale;

public class ProgramActivity extends BasePopupActivity 
{
	/**
	 * Channel id from the intent. It is used for the EPG search, for new schedules and to match
	 * the recording to cancel.
	 */
	String channel_id_;
	/**
	 * Channel id sent with profile creation, "like this" requests and program ratings.
	 */
	String dvblink_channel_id;
	String program_id_;
	String channel_name_;
	/**
	 * Records which cancel action asked for the recordings list, so processRecordingsResponse
	 * knows whether to remove one recording or its whole schedule.
	 */
	int    last_menu_cmd_;
	
	/**
	 * Written by the BitmapLoader thread and by updateImage on the UI thread.
	 */
	Bitmap programImage;
	/**
	 * Layout resource that onCreate inflates; the constructor sets it.
	 */
	protected int content_id;

	public ProgramActivity(){
		content_id = R.layout.program_activity;
	}
	
    /**
     * Result codes passed to setResult for the calling activity; RESULT_CANCELED is the default
     * set in onCreate.
     */
    static public int return_play = 1; 
    static public int return_create_profile = 2; 
    static public int return_like_this = 3; 
    static public int return_like = 4; 
    static public int return_dislike = 5; 
    static public int return_record_once = 6; 
    static public int return_record_serie = 7; 
	
	/**
	 * Forced to false below Honeycomb regardless of the intent extra.
	 */
	boolean social_supported_ = false;
	
	/**
	 * True when the program has an image URL. It decides whether the description is laid out at
	 * once or after the image loads, and whether the text wraps around the image.
	 */
	boolean load_bitmap = false;
	
	boolean is_genre_color = false;
	int genre_color;
	boolean adviser_mode = false;
	
	boolean enable_like_dislike = false;
	boolean enable_create_profile = false;
	/**
	 * Shown through ProgramInfo only in adviser mode; otherwise -1 is passed.
	 */
	float score_ = 0;
	/**
	 * Normalized in onCreate to -1, 0 or 1; only its sign drives the like and dislike highlight.
	 */
	float rating_ = 0;
	String profile_id = "";
	boolean record_conflict_ = false;

	
    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        
    	try{
            // Must run before setTheme because it sets themeId, and it creates the language
            // manager and data provider used by everything below.
            initializeSettings();
            setTheme(themeId);
 
        	// Window features have to be requested before setContentView adds content.
        	requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        	requestWindowFeature(Window.FEATURE_NO_TITLE);
        	
            setContentView(content_id);

            // With program_ null, the first customizeLayout pass hides the play and record buttons
            // until details arrive.
            ClearProgramInfo();

        	channel_id_ = getIntent().getExtras().getString("channel_id");
        	dvblink_channel_id = getIntent().getExtras().getString("dvblink_channel_id");
        	program_id_ = getIntent().getExtras().getString("program_id");
        	channel_name_ = getIntent().getExtras().getString("channel_name");

        	social_supported_ = getIntent().getExtras().getBoolean("social_supported");
    		is_genre_color = getIntent().getExtras().getBoolean("is_genre_color");
    		genre_color = getIntent().getExtras().getInt("genre_color");
    		record_conflict_ = getIntent().getExtras().getBoolean("record_conflict");
    		enable_create_profile = getIntent().getExtras().getBoolean("enable_create_profile");
    		
    		// Adviser extras are read only when "adviser_mode" is present; otherwise score stays
    		// 0, rating 0 and profile_id empty.
    		if(getIntent().hasExtra("adviser_mode")){
        		adviser_mode = getIntent().getExtras().getBoolean("adviser_mode");
        		profile_id = getIntent().getExtras().getString("profile_id");
        		score_ = getIntent().getExtras().getFloat("score");
        		rating_ = getIntent().getExtras().getFloat("rating");
        		// For example, a rating of 3.5 becomes 1, -0.2 becomes -1, and 0 stays 0.
        		if(rating_ < 0){
        			rating_ = -1;
        		}
        		else if(rating_ > 0){
        			rating_ = 1;
        		}
            		
        		enable_like_dislike = getIntent().getExtras().getBoolean("enable_like_dislike");
    		}
    		
    		//social is supported only for this android major version and higher otherwise not supported
    		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB){
    			social_supported_ = false;
    		}

    		// This first pass has no program and no share templates, so play, record and share
    		// start hidden; recommend and opinion depend only on intent flags.
    		customizeLayout();
    		customizeText();
    		
    	    // Closing without an action returns RESULT_CANCELED with the original intent.
    	    setResult(RESULT_CANCELED, getIntent());
    		
    		state_ = EProgramActivityState.EPAS_NONE;

    		//try getting social things
    		if(social_supported_){
        		requestShareTemplates();
    		}
    		//get epg right away
    		else{
    			requestProgramDetails();
    		}
    	}
		catch(Exception e)
		{
			e.printStackTrace();
		}
    }

    /**
     * Rebuilds every bottom button from program_, the intent flags and share_templates_. It runs
     * once in onCreate and again after details load, and each pass replaces the earlier click
     * listeners. Extras for the caller are added to the activity's own intent before setResult.
     */
    protected void customizeLayout()
    {
		final Intent intent = getIntent();
		
		final int color_enable = getResources().getColor(R.color.black);
		final int color_active = getResources().getColor(R.color.record_active);

		RelativeLayout button_layout = (RelativeLayout)findViewById(R.id.play_bottom_button);
		
		ImageView button_icon = (ImageView)button_layout.findViewById(R.id.bottom_button_icon);
		
		// Play shows only while the program is airing, meaning now falls in [start,
		// start+duration). For example, with start 1000 and duration 600, now 1599 shows it and
		// now 1600 hides it.
		if(program_ == null){
			button_layout.setVisibility(View.GONE);
		}
		else{
			long dt_start = program_.StartTime;
			long dt_end = program_.StartTime + program_.Duration;
			long dt_now = Utils.CurrentUtc();
			boolean enable = dt_now >= dt_start && dt_now < dt_end;

			if(!enable){
				button_layout.setVisibility(View.GONE);
			}
			else{
				button_layout.setVisibility(View.VISIBLE);
				button_icon.setEnabled(enable);
				button_icon.setImageResource(R.drawable.button_bottom_play);
				
				button_icon.setBackgroundColor(color_enable);
				button_icon.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						setResult(return_play, intent);
						finish();
					}
				});
			}
		}

		// One layout holds both record halves: left is record once, right is series. The selected
		// state mirrors IsRecord and IsRepeatRecord.
		button_layout = (RelativeLayout)findViewById(R.id.record_bottom_button);
		ImageView record_icon_left = (ImageView)button_layout.findViewById(R.id.bottom_button_icon_left);
		record_icon_left.setImageResource(R.drawable.button_bottom_recordonce);
		if(program_ == null){
			button_layout.setVisibility(View.GONE);
		}
		else{
			button_layout.setVisibility(View.VISIBLE);
			record_icon_left.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					onRecordOnceClick();					
				}
			});
			record_icon_left.setEnabled(true);
			record_icon_left.setSelected(program_.IsRecord);
		}
		
		ImageView record_icon_right = (ImageView)button_layout.findViewById(R.id.bottom_button_icon_right);
		record_icon_right.setImageResource(R.drawable.button_bottom_recordserie);
		if(program_ == null){
			button_layout.setVisibility(View.GONE);
		}
		else{
			button_layout.setVisibility(View.VISIBLE);
			record_icon_right.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					onRecordSerieClick();
				}		
			});
			record_icon_right.setEnabled(true);
			record_icon_right.setSelected(program_.IsRepeatRecord);
		}

		button_layout = (RelativeLayout)findViewById(R.id.recommend_bottom_button);

		//create profile || recommend like that
		if(enable_create_profile){
			ImageView recommend_icon_left = (ImageView)button_layout.findViewById(R.id.bottom_button_icon_left);
			recommend_icon_left.setEnabled(true);
			recommend_icon_left.setImageResource(R.drawable.button_bottom_adviser);
			recommend_icon_left.setBackgroundColor(color_enable);
			
			ImageView recommend_icon_right = (ImageView)button_layout.findViewById(R.id.bottom_button_icon_right);
			recommend_icon_right.setEnabled(true);
			recommend_icon_right.setImageResource(R.drawable.button_bottom_sameas);
			recommend_icon_right.setBackgroundColor(color_enable);
			
			recommend_icon_left.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if(program_ != null && state_ == EProgramActivityState.EPAS_READY){
						intent.putExtra("profile_name", program_.Title);
						intent.putExtra("dvblink_channel_id", dvblink_channel_id);
						intent.putExtra("start_time", program_.StartTime);
						intent.putExtra("end_time", program_.StartTime + program_.Duration);
						
						setResult(return_create_profile, intent);
						finish();
					}
				}
			});
			
			recommend_icon_right.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if(program_ != null && state_ == EProgramActivityState.EPAS_READY){
						intent.putExtra("dvblink_channel_id", dvblink_channel_id);
						intent.putExtra("start_time", program_.StartTime);
						intent.putExtra("end_time", program_.StartTime + program_.Duration);
						
						setResult(return_like_this, intent);
						finish();
					}
				}
			});
			
			button_layout.setVisibility(View.VISIBLE);
		}
		else{
			button_layout.setVisibility(View.GONE);
		}
		
		button_layout = (RelativeLayout)findViewById(R.id.opinion_bottom_button);
		// Shown only when adviser mode and like/dislike are both enabled. The active color marks
		// the current rating's sign.
		if(adviser_mode && enable_like_dislike){
			button_layout.setVisibility(View.VISIBLE);
			ImageView like_icon = (ImageView)button_layout.findViewById(R.id.bottom_button_icon_left);
			like_icon.setEnabled(adviser_mode);
			like_icon.setImageResource(R.drawable.button_bottom_like);
			like_icon.setBackgroundColor(rating_ > 0 ? color_active : color_enable);
			
			ImageView dislike_icon = (ImageView)button_layout.findViewById(R.id.bottom_button_icon_right);
			dislike_icon.setEnabled(adviser_mode);
			dislike_icon.setImageResource(R.drawable.button_bottom_dislike);
			dislike_icon.setBackgroundColor(rating_ < 0 ? color_active : color_enable);
			
			// Each icon's tag holds its partner, so a click can reset the partner's background
			// before highlighting itself.
			like_icon.setTag(dislike_icon);
			dislike_icon.setTag(like_icon);

			like_icon.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if(program_ != null && state_ == EProgramActivityState.EPAS_READY){
						// Setting EPAS_RATE_PROGRAM blocks the other guarded handlers until the
						// reply arrives and DataProcessing sets EPAS_READY again.
						state_ = EProgramActivityState.EPAS_RATE_PROGRAM;
						rating_ = 1;
						
						ImageView iv = (ImageView)v.getTag();
						iv.setBackgroundColor(color_enable);
						iv = (ImageView)v;
						iv.setBackgroundColor(color_active);
						
						// The result code is set but the activity stays open; a later action can
						// overwrite it.
						setResult(return_like, intent);
						RateProgram rp = new RateProgram();
						rp.DVBLinkChannelId = dvblink_channel_id;
						rp.ProfileId = profile_id;
						rp.StartTime = program_.StartTime;
						rp.EndTime = program_.StartTime + program_.Duration;
						rp.Rating = rating_;
						
						data_provider_.RateProgram(rp);
					}				
				}
			});
			
			dislike_icon.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if(program_ != null && state_ == EProgramActivityState.EPAS_READY){
					
						// Mirror of the like handler, with rating -1 and the return_dislike
						// result.
						state_ = EProgramActivityState.EPAS_RATE_PROGRAM;
						rating_ = -1;

						ImageView iv = (ImageView)v.getTag();
						iv.setBackgroundColor(color_enable);
						iv = (ImageView)v;
						iv.setBackgroundColor(color_active);
						
						setResult(return_dislike, intent);
						RateProgram rp = new RateProgram();
						rp.DVBLinkChannelId = dvblink_channel_id;
						rp.ProfileId = profile_id;
						rp.StartTime = program_.StartTime;
						rp.EndTime = program_.StartTime + program_.Duration;
						rp.Rating = rating_;

						data_provider_.RateProgram(rp);
						
					}					
				}
			});
		}
		else{
			button_layout.setVisibility(View.GONE);
		}

		// Share stays hidden until templates exist. processShareTemplates makes it visible, and
		// the later customizeLayout pass leaves it that way.
		button_layout = (RelativeLayout)findViewById(R.id.share_bottom_button);
		button_icon = (ImageView)button_layout.findViewById(R.id.bottom_button_icon);
		button_icon.setImageResource(R.drawable.button_bottom_share);
		button_icon.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showShareDialog(v);
			}
		});
		if(share_templates_ == null)
			button_layout.setVisibility(View.GONE);		
    }
    
    /**
     * Sets the localized button labels. The play button's text view gates all of them, so if it is
     * missing, no label is set.
     */
    protected void customizeText()
    {
    	RelativeLayout button_layout = (RelativeLayout)findViewById(R.id.play_bottom_button);
		TextView tv = (TextView)button_layout.findViewById(R.id.bottom_button_text);
		if(tv != null)
		{
			tv.setText(language_manager_.GetString(LocaleStrings.IDS_PLAY_BUTTON));
			
			button_layout = (RelativeLayout)findViewById(R.id.record_bottom_button);
			tv = (TextView)button_layout.findViewById(R.id.bottom_button_text);
			tv.setText(language_manager_.GetString(LocaleStrings.IDS_RECORD_BUTTON));
			
			button_layout = (RelativeLayout)findViewById(R.id.recommend_bottom_button);
			tv = (TextView)button_layout.findViewById(R.id.bottom_button_text);
			tv.setText(language_manager_.GetString(LocaleStrings.IDS_ADVISER));
			
			button_layout = (RelativeLayout)findViewById(R.id.opinion_bottom_button);
			tv = (TextView)button_layout.findViewById(R.id.bottom_button_text);
			tv.setText(language_manager_.GetString(LocaleStrings.IDS_OPINION_BUTTON));
	
			button_layout = (RelativeLayout)findViewById(R.id.share_bottom_button);
			tv = (TextView)button_layout.findViewById(R.id.bottom_button_text);
			tv.setText(language_manager_.GetString(LocaleStrings.IDS_SHARE_BUTTON));
		}
    }
    
    @Override
    protected void onDestroy() 
    {
        super.onDestroy();
    }

    /**
     * Forgets the loaded program so it is fetched again. This is used at start and after a
     * schedule change.
     */
    protected void ClearProgramInfo()
    {
    	program_ = null;
    }
    /**
     * Called for each successful data-provider reply. The handlers are posted with runOnUiThread
     * because they touch views.
     */
    @Override
    public void DataProcessing(String command, Object result_data)
    {
    	response_ = result_data;
    	// Captures the pending request before state_ is reset; this copy picks the handler.
    	EProgramActivityState state = state_;
   		// Set before the handler is posted, so that a handler which starts a new request keeps
   		// the state it sets.
   		state_ = EProgramActivityState.EPAS_READY;
    	
    	if(state == EProgramActivityState.EPAS_REQUESTING_PROGRAM_INFO){
    		runOnUiThread(new Runnable() { @Override public void run() { processProgramDetails(); } });
    	}
    	else if(state == EProgramActivityState.EPAS_REQUESTING_TIMER_UPDATE){
    		runOnUiThread(new Runnable() { @Override public void run() { processTimerResponse(); } });
    	}
    	else if(state == EProgramActivityState.EPAS_REQUESTING_SHARE_INFO){
    		runOnUiThread(new Runnable() { @Override public void run() { processShareTemplates(); } });
    	}
    	else if(state == EProgramActivityState.EPAS_REQUESTING_RECORDINGS){
    		runOnUiThread(new Runnable() { @Override public void run() { processRecordingsResponse(); } });
    	}
    	else if(state == EProgramActivityState.EPAS_RATE_PROGRAM ){
    		// Rating replies only log the command; nothing is refreshed.
    		System.out.format("%s: finished\n", command);
    	}
    }

    /**
     * Stores the error for ProcessDataProviderError, which shows it on the UI thread; state_
     * returns to EPAS_READY so the buttons work again.
     */
    @Override
    public void ErrorProcessing(String command, StatusCode error)
    {
    	http_error_ = error;    	    			
    	runOnUiThread(new Runnable() { @Override public void run() { ProcessDataProviderError(); } });
    	state_ = EProgramActivityState.EPAS_READY;
    }

    /**
     * Shows the spinner and searches the EPG for this channel and program. The reply goes to
     * processProgramDetails.
     */
    protected void requestProgramDetails()
    {
    	setSupportProgressBarIndeterminateVisibility(true);
    	state_ = EProgramActivityState.EPAS_REQUESTING_PROGRAM_INFO;
    	EpgSearcher es = new EpgSearcher(channel_id_, program_id_);
    	data_provider_.SearchEpg(es);
    }

    protected void requestShareTemplates()
    {
    	setSupportProgressBarIndeterminateVisibility(true);
    	state_ = EProgramActivityState.EPAS_REQUESTING_SHARE_INFO;
    	data_provider_.GetShareTemplates();
    }
    
    /**
     * Appends a "<p><i>Header:</i> value" paragraph with each "/" turned into ", ". For example,
     * "A/B" becomes "A, B". Null or empty input returns valstr unchanged. Html.fromHtml treats the
     * "\n" as whitespace, so the <p> tags give the line breaks.
     */
    protected String AddLineToString(String valstr, String res_id, String str_to_add)
    {
    	if(str_to_add != null && !str_to_add.isEmpty()){
    		String s = str_to_add.replace("/", ", ");
    		if(!valstr.isEmpty())
    			valstr += "\n";
    		valstr += String.format("<p><i>%s:</i> %s", language_manager_.GetString(res_id), s); 
    	}
    	
    	return valstr;
    }
    
    /**
     * Parses the templates reply. On success it stores the templates and reveals the share button;
     * on a failed status it shows a toast. Either way it then requests the program details.
     */
    protected void processShareTemplates()
    {
    	try{
    		setSupportProgressBarIndeterminateVisibility(false);
    		state_ = EProgramActivityState.EPAS_READY;
    		if(response_ != null){
    			XmlCommandResponse cmd_response = (XmlCommandResponse)response_;
    			if(cmd_response.IsSuccess()){
    				// The template list travels as serialized XML in the response Params.
    				GetShareTemplatesResponse templates = (GetShareTemplatesResponse)Serializer.deserialize(cmd_response.Params, GetShareTemplatesResponse.class);
    				if(templates != null){
    					share_templates_ = templates.Templates;
    					if(share_templates_ != null){
        					RelativeLayout button_layout = (RelativeLayout)findViewById(R.id.share_bottom_button);
        					button_layout.setVisibility(View.VISIBLE);
    					}
    				}
    			}
    			else{
        			Toast.makeText(this, language_manager_.GetString(LocaleStrings.IDS_GENERAL_ERROR_MSG), Toast.LENGTH_SHORT).show();
    			}
    		}
    		requestProgramDetails();
    	}
    	catch(Exception e)
    	{
    		
    	}
    }
    
    /**
     * Returns the first program, across all channels in the reply, whose ID equals program_id_, or
     * null if none matches. The labeled break leaves both loops at once.
     */
    protected Program getProgram(ChannelIdWithProgramsList epg_data)
    {
		Program program = null;
		outer_loop:
		for (ChannelIdWithPrograms cp : epg_data.list()) {
			for(Program p : cp.Programs.list()){
				if(p.ID.equals(program_id_)){
					program = p;
					break outer_loop;
				}
			}
		}    	
    	
    	return program;
    }
    
    /**
     * Handles the EPG reply. It shows the image or placeholder, fills ProgramInfo, rebuilds the
     * buttons and applies the genre color.
     */
    protected void processProgramDetails()
    {
    	try{
    		if(response_ != null){
				ChannelIdWithProgramsList epg_data = (ChannelIdWithProgramsList)response_;
				program_ = getProgram(epg_data);
				
				if(program_ != null){
					ImageView iv = (ImageView)findViewById(R.id.description_image);
					programImage = null;
					// With an image URL, BitmapLoader fetches it on a thread and updateImage later
					// sets the image and description; the placeholder path sets the image here.
					load_bitmap = (program_.Image != null && !program_.Image.isEmpty());
					if(load_bitmap)
					{
						new BitmapLoader().start();
					}
					else{
						programImage = BitmapFactory.decodeResource(getResources(), R.drawable.dvblink_no_program);
					}

					if(programImage != null){
						iv.setImageBitmap(programImage);
						Point pt = new Point();
						getWindowManager().getDefaultDisplay().getSize(pt);
						
						// Ratio is (screen width / 3) / image width. A value below 1 means the
						// image is wider than a third of the screen, so the view is capped there.
						// For example, a 1080 screen and a 500 image give 360/500 = 0.72, so the
						// max width is 360.
						double ratio = pt.x/3.0/((double)programImage.getWidth());
						if(ratio < 1){
							iv.setAdjustViewBounds(true);
							iv.setMaxWidth(pt.x/3);
						}						
						
						iv.setVisibility(View.VISIBLE);
					}
					
					// When loading remotely, the description waits for updateImage so the text
					// wrap measures the final image.
					if(!load_bitmap){
						setProgramDescription();
					}
					
    				ProgramInfo info = (ProgramInfo)findViewById(R.id.program_info);
					// A score of -1 is passed outside adviser mode.
					info.setInfo(program_, channel_name_, adviser_mode ? score_ : -1, adviser_mode, record_conflict_, language_manager_);
					
					// Rebuilds the buttons now that program_ is known, which reveals play and
					// record.
					customizeLayout();
					customizeText();
					
					//set genre color
					View v = findViewById(R.id.genre_view);
					if(is_genre_color){
						v.setBackgroundColor(genre_color);
					}
				}
				else{
					System.out.println("ProgramActivity.processProgramDetails(): program_ == null");
				}
    			state_ = EProgramActivityState.EPAS_READY;
				// Asks for the options menu to be rebuilt against the loaded program.
				supportInvalidateOptionsMenu();
    		}
    	}
    	catch(Exception e)
    	{
    		e.printStackTrace();
    	}
    	
		setSupportProgressBarIndeterminateVisibility(false);
    }
    
    /**
     * Builds the short description and an HTML credits block. Credits start from "\n", and each
     * non-empty entry is appended through AddLineToString; the year comes last.
     */
    protected void setProgramDescription()
    {
		TextView tv = (TextView)findViewById(R.id.description_text);

		String desc_str = "";
		if(program_.ShortDesc != null && !program_.ShortDesc.isEmpty())
		{
			desc_str += program_.ShortDesc;
		}

		String ext_str = "";
		ext_str += "\n";
		if(program_.Actors != null && !program_.Actors.isEmpty()){
			ext_str = AddLineToString(ext_str, LocaleStrings.IDS_ACTORS_HEADER,program_.Actors);
			ext_str += "\n";
		}
		if(program_.Guests != null && !program_.Guests.isEmpty()){
			ext_str = AddLineToString(ext_str, LocaleStrings.IDS_GUESTS_HEADER,program_.Guests);
			ext_str += "\n";
		}
		if(program_.Directors != null && !program_.Directors.isEmpty()){
			ext_str = AddLineToString(ext_str, LocaleStrings.IDS_DIRECTORS_HEADER,program_.Directors);
			ext_str += "\n";
		}
		if(program_.Producers != null && !program_.Producers.isEmpty()){
			ext_str = AddLineToString(ext_str, LocaleStrings.IDS_PRODUCERS_HEADER,program_.Producers);
			ext_str += "\n";
		}
		if(program_.Writers != null && !program_.Writers.isEmpty()){
			ext_str = AddLineToString(ext_str, LocaleStrings.IDS_WRITERS_HEADER,program_.Writers);
			ext_str += "\n";
		}
		
		// The year is added only when positive and is formatted with the default locale.
		if(program_.Year > 0){
			String local = String.format(Locale.getDefault(),"%d", program_.Year);
			ext_str = AddLineToString(ext_str, LocaleStrings.IDS_YEAR_HEADER,local);
		}
		
		ImageView iv = (ImageView)findViewById(R.id.description_image);
		// With an image, the view is measured against the screen size. The number of text lines
		// beside it is (height + margin) / font spacing, and those lines are indented by width +
		// margin. For example, height 300, margin 20 and spacing 40 give 8 lines.
		if(load_bitmap){
			
			Display display = getWindowManager().getDefaultDisplay();
			Point pt = new Point();
			display.getSize(pt);
			iv.setVisibility(View.VISIBLE);			
			iv.measure(pt.x, pt.y);	
			
			float margin = getResources().getDimension(R.dimen.child_margin);
			
			float wd = (float)iv.getMeasuredWidth() + margin;
			float ht = (float)iv.getMeasuredHeight() + margin;

			Paint pp = tv.getPaint();
			float text_spacing = pp.getFontSpacing();
			
			//number of text lines that sit beside the image
			int lines = (int)(ht/text_spacing);

			SpannableString ss = new SpannableString(desc_str);
			ss.setSpan(new InfoLeadingMarginSpan2(lines, (int)wd), 0, ss.length(), 0);  
			
			tv.setText(ss);

			tv = (TextView)findViewById(R.id.authors_text);
			
			tv.setText(Html.fromHtml(ext_str));
			
			iv.invalidate();			
		}
		else{
			// Without a remote image, the image view is hidden here, including the placeholder
			// processProgramDetails set.
			iv.setVisibility(View.GONE);			

			tv.setText(desc_str);
			
			TextView tv1 = (TextView)findViewById(R.id.authors_text);
			
			tv1.setText(Html.fromHtml(ext_str));
		}

    	
    }
    
    /**
     * Receives the bitmap from the loader thread. On the UI thread it caps the longer side at 2048
     * and keeps the aspect: 4000x3000 becomes 2048x1536, and 1000x3000 becomes 682x2048.
     */
    public void updateImage(Bitmap bmp)
    {
    	programImage = bmp;
    	runOnUiThread( new Runnable() { 
    		@Override
    		public void run() {
    			try{
    				int wd = programImage.getWidth();
    				int ht = programImage.getHeight();
    				
    				if(wd > 2048 || ht > 2048){
    					double aspect = (double)wd/(double)ht;
    	    			
    					if(wd > ht){
    						wd = 2048;
    						ht = (int)((double)wd/aspect);
    					}
    					else{
        					ht = 2048;
        					wd = (int)((double)ht*aspect);
    					}
    	    			
    					programImage = Bitmap.createScaledBitmap(programImage, wd, ht, true);
    				}
    				
    				ImageView iv = (ImageView)findViewById(R.id.description_image);
    				iv.setImageBitmap(programImage);
					Point pt = new Point();
					getWindowManager().getDefaultDisplay().getSize(pt);

					double ratio = pt.x/3.0/((double)programImage.getWidth());
					if(ratio < 1){
						iv.setAdjustViewBounds(true);
						iv.setMaxWidth(pt.x/3);
					}						
					
    				iv.setVisibility(View.VISIBLE);
    				// The description is laid out after the bitmap is set, so measuring the image
    				// view uses its new size.
    				setProgramDescription();
    			}
    			catch(Exception e)
    			{
    				e.printStackTrace();
    			}
    		}
    	});    	
    	
    }

    /**
     * Downloads program_.Image off the UI thread and decodes it. A failure or an undecodable
     * stream falls back to the placeholder drawable before updateImage.
     */
    class BitmapLoader extends Thread
    {
    	@Override
    	public void run()
    	{
            try
            {
        		URL url = new URL(program_.Image);
        		URLConnection uc = url.openConnection();
        		uc.setDoInput(true);
        		
        		if(uc != null){
            		InputStream is = uc.getInputStream();
            		if(is != null){
            			programImage = BitmapFactory.decodeStream(is);
            		}
        		}        		
            }
            catch(Exception e)
            {
            	e.printStackTrace();
            }
            
            if(programImage == null){
            	programImage = BitmapFactory.decodeResource(getResources(),R.drawable.dvblink_no_program);
            }
            
            updateImage(programImage);

    	}    	
    }
    
    /**
     * After a schedule is added or removed, reloads the details so IsRecord, IsRepeatRecord and
     * the button states reflect the server.
     */
    protected void processTimerResponse()
    {
    	try{
        	ClearProgramInfo();
    		requestProgramDetails();
    	}
    	catch(Exception e)
    	{
    		
    	}    	
    }
    
    /**
     * Shows the stored error as a toast, marks the activity ready and hides the spinner.
     */
    protected void ProcessDataProviderError()
    {
    	try{
    		String msg = String.format("%s", language_manager_.ErrorToString(http_error_));
    		Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    		state_ = EProgramActivityState.EPAS_READY;
    		setSupportProgressBarIndeterminateVisibility(false);
    	}
    	catch(Exception e)
    	{
    		
    	}
    }
    
    /**
     * Finds the recording with this program id and channel id. It then removes either that
     * recording or its whole schedule, according to last_menu_cmd_. The removal reply comes back
     * as EPAS_REQUESTING_TIMER_UPDATE and reloads the details.
     */
    protected void processRecordingsResponse()
    {
    	try{
    		state_ = EProgramActivityState.EPAS_READY;
    		if(response_ != null){
    			RecordingsList rcs = (RecordingsList)response_;
    			for(Recording r : rcs.list()){
    				if(r.Program.ID.equals(program_id_) && r.ChannelID.equals(channel_id_)){
    					//remove recording
    					if(last_menu_cmd_ == menu_cancel_recording){
    						state_ = EProgramActivityState.EPAS_REQUESTING_TIMER_UPDATE;
    						RecordingRemover rr = new RecordingRemover(r.RecordingID);
    						data_provider_.RemoveRecording(rr);
    					}
    					//remove the whole schedule
    					if(last_menu_cmd_ == menu_cancel_series_recording){
    						state_ = EProgramActivityState.EPAS_REQUESTING_TIMER_UPDATE;
    						ScheduleRemover sr = new ScheduleRemover(r.ScheduleID);
    						data_provider_.RemoveSchedule(sr);
    					}
    					// Only the first matching recording is acted on.
    					break;
    				}
    			}    			
    		}
    	}
    	catch(Exception e)
    	{
    		
    	}
    	
    }

    /**
     * Toast shown when recording is requested for a program whose end time has passed.
     */
    protected void showRecordingAlert()
    {
		String msg = String.format("%s. %s", 
				language_manager_.GetString(LocaleStrings.IDS_CAPTION_ERROR),
				language_manager_.GetString(LocaleStrings.IDS_END_TIME_INVALID_MSG));
		
		Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
    }
    
	/**
	 * Opens a dialog listing the share template names at the share button. Its width is
	 * extra_popup_width plus getDropDownWidth, measured with a profiles_row inflated only for
	 * sizing.
	 */
	protected void showShareDialog(View anchor)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
        final LinearLayout ll = (LinearLayout)getLayoutInflater().inflate(R.layout.pop_up_window, (ViewGroup)findViewById(R.id.pop_up_window));
        final ListView list = (ListView)ll.findViewById(R.id.pop_up_list_view);
        builder.setView(ll);

        final AlertDialog dialog = builder.create();

        LayoutInflater convertInflater = getLayoutInflater();
        RelativeLayout rl = (RelativeLayout)convertInflater.inflate(R.layout.profiles_row, (ViewGroup)findViewById(R.id.profiles_row));
        
    	TextView tv = (TextView)rl.findViewById(R.id.profiles_row_text);
    	
        ImageView iv = (ImageView)rl.findViewById(R.id.profiles_row_delete);

        // Names keep the template order, so a list position maps straight back to share_templates_
        // in startShareActivity.
        ArrayList<String> names = new ArrayList<String>(share_templates_.size());
        for(int idx=0; idx<share_templates_.size(); idx++){
            String name = share_templates_.get(idx).Name;
            names.add(idx, name);
        }

        String[] strings = new String[names.size()];
        strings = names.toArray(strings);

        int wd = getDropDownWidth(tv, strings, iv);
        
        list.setAdapter(new ShareTemplatesAdapter(this, null, strings));

		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				startShareActivity(position);
				dialog.dismiss();
			}
		});        

		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setCanceledOnTouchOutside(true);
		dialog.show();

        // Screen coordinates of the button; with TOP|START gravity, lp.x and lp.y put the dialog's
        // top-left corner there.
        int coord[] = new int[2];
        coord[0] = coord[1] = 0;
        anchor.getLocationOnScreen(coord);       
        
        //place the dialog at the share button
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        // The window attributes are changed after show so they apply to the created dialog window.
        lp.copyFrom(dialog.getWindow().getAttributes());
        lp.width = (int)getResources().getDimension(R.dimen.extra_popup_width) + wd;
        lp.gravity = Gravity.TOP | Gravity.START;
        lp.x = coord[0];
        lp.y = coord[1];

        dialog.getWindow().setAttributes(lp);

	}

	/**
	 * Fills the template text with the title, subname, start time and channel through
	 * ShareInfoFormatter, then sends it as text/plain through a chooser with the template name as
	 * subject. Nothing happens without a loaded program.
	 */
	protected void startShareActivity(int idx)
	{
        String share_string = share_templates_.get(idx).Text;
        //format text
        if(program_ != null){
            ShareInfoFormatter fmt = new ShareInfoFormatter(this, program_.Title, program_.Subname, program_.StartTime, channel_name_);
            share_string = fmt.FormatShareString(share_string);
            share_intent_ = new Intent(Intent.ACTION_SEND);
            share_intent_.setType("text/plain");
            share_intent_.putExtra(android.content.Intent.EXTRA_SUBJECT, share_templates_.get(idx).Name);
            share_intent_.putExtra(android.content.Intent.EXTRA_TEXT, share_string);
            startActivity(Intent.createChooser(share_intent_, language_manager_.GetString(LocaleStrings.IDS_SHARE_SELECT_DLG_TITLE)));
        }
	}	

	/**
	 * Theme 0 selects AppTheme and any other value the light theme. If creating the data provider
	 * throws, a toast is shown and data_provider_ stays null.
	 */
	@Override
	protected void initializeSettings()
	{
    	settings_ = new SettingsManager(this);
    	int theme = settings_.getValue("color_theme", 0);
    	themeId = theme == 0 ? R.style.AppTheme : R.style.AppTheme_Ligth;
    	
    	language_manager_ = new LanguageManager(this);
    	language_manager_.LoadLanguage(Constants.LanguageDirectory, settings_.getLanguage());

		serverSettings = settings_.getServerSettings();
		try{
				data_provider_ = null;
				data_provider_ = new AdviserDataProvider(serverSettings, this);
		}
		catch(Exception e){
			Toast.makeText(this, language_manager_.GetString(LocaleStrings.IDS_SERVER_NAME_INVALID_MSG), Toast.LENGTH_SHORT).show();
			System.out.println(e.getMessage());
			data_provider_ = null;
		}
	}
	
	/**
	 * The request currently pending. DataProcessing routes each reply by it, and EPAS_READY
	 * unlocks the button handlers.
	 */
	enum EProgramActivityState
	{
		EPAS_NONE,
		EPAS_REQUESTING_SHARE_INFO,
		EPAS_REQUESTING_PROGRAM_INFO,
		EPAS_REQUESTING_RECORDINGS,
		EPAS_REQUESTING_TIMER_UPDATE,
		EPAS_RATE_PROGRAM,
		EPAS_READY
	}
	
	EProgramActivityState state_;
	
    /**
     * Of these ids, menu_cancel_recording and menu_cancel_series_recording serve as last_menu_cmd_
     * values.
     */
    final int menu_add_recording = 1100;
    final int menu_add_series_recording = 1101;
    final int menu_cancel_recording = 1102;
    final int menu_cancel_series_recording = 1103;
    final int menu_share_program = 1104;
    final int menu_play = 1105;
	//id of the share resolver chooser dialog
	final int choose_share_resolver_dialog = 3102;
	
	/**
	 * Null until details arrive and again after ClearProgramInfo; handlers check it before acting.
	 */
	Program program_ = null;

	/**
	 * Null until processShareTemplates succeeds; the share button that opens showShareDialog is
	 * visible only once it is set.
	 */
	ShareTemplateList share_templates_ = null;
	Intent share_intent_ = null;
	ArrayList<ResolveInfo> share_resolvers_ = null;

    /**
     * If the program is already recorded, it fetches the recordings to find and cancel this one.
     * Otherwise it adds a single by-EPG schedule. The result code and channel_id extra are set
     * first, and the activity stays open.
     */
    void onRecordOnceClick()
    {
    	try{
    		if(program_ != null && state_ == EProgramActivityState.EPAS_READY){
    			
    			getIntent().putExtra("channel_id", channel_id_);
    			setResult(return_record_once, getIntent());
    			
    			setSupportProgressBarIndeterminateVisibility(true);
    			if(program_.IsRecord){
    				//find and remove recording
    				last_menu_cmd_ = menu_cancel_recording;
    				RecordingsRequest rr = new RecordingsRequest();
    				state_ = EProgramActivityState.EPAS_REQUESTING_RECORDINGS;
    				data_provider_.GetRecordings(rr);
    			}
    			else{
    				long dt_end = program_.StartTime + program_.Duration;
    				long dt_now = Utils.CurrentUtc();
    				
    				// A program whose end has passed gets an alert toast; the schedule request
    				// follows in both cases.
    				if(dt_now >= dt_end){
    					showRecordingAlert();
    				}
    				
    				// The false flag asks for this airing only; the series handler passes true.
    				ByEpgSchedule bes = new ByEpgSchedule(channel_id_, program_id_, false);
    				Schedule sch = new Schedule(bes);
    				state_ = EProgramActivityState.EPAS_REQUESTING_TIMER_UPDATE;
    				data_provider_.AddSchedule(sch);
    			}
    		}    		
    	}
    	catch(Exception e)
    	{
    		e.printStackTrace();
    	}
    }

    /**
     * Series counterpart of onRecordOnceClick. It keys on IsRepeatRecord, cancels the whole
     * schedule, and sends a by-EPG schedule with the series flag set.
     */
    void onRecordSerieClick()
    {
    	try{
    		if(program_ != null && state_ == EProgramActivityState.EPAS_READY){
    			
    			getIntent().putExtra("channel_id", channel_id_);
    			setResult(return_record_serie, getIntent());
    			
    			setSupportProgressBarIndeterminateVisibility(true);
    			if(program_.IsRepeatRecord){
    				//find and remove recording with schedule id
    				last_menu_cmd_ = menu_cancel_series_recording;
    				RecordingsRequest rr = new RecordingsRequest();
    				state_ = EProgramActivityState.EPAS_REQUESTING_RECORDINGS;
    				data_provider_.GetRecordings(rr);
    			}
    			else{
    				long dt_end = program_.StartTime + program_.Duration;
    				long dt_now = Utils.CurrentUtc();
    				
    				if(dt_now >= dt_end){
    					showRecordingAlert();
    				}

    				ByEpgSchedule bes = new ByEpgSchedule(channel_id_, program_id_, true);
    				Schedule sch = new Schedule(bes);
    				state_ = EProgramActivityState.EPAS_REQUESTING_TIMER_UPDATE;
    				data_provider_.AddSchedule(sch);
    			}
    		}
    	}
    	catch(Exception e)
    	{
    		e.printStackTrace();
    	}
    }
    
    /**
     * Turns the spinner on while the activity closes.
     */
    @Override
    public void finish() 
    {
    	setSupportProgressBarIndeterminateVisibility(true);
        super.finish();
    }
    
}
