/*
 * Shows the details of one recording, passed in the intent as serialized XML, with buttons to play
 * it, stop or delete it, share it and send it to a target. onCreate parses the recording and any
 * send-to targets, builds the buttons, the program info and the description, then starts a chain
 * of server requests: streaming capabilities first, then share templates. Replies arrive through
 * DataProcessing or ErrorProcessing, and state_ picks the handler, which then runs on the UI
 * thread. The caller gets back the activity's own intent with a transcoding_supported extra, and
 * the result code says whether stop or delete was chosen. A BitmapLoader thread fetches the
 * thumbnail and hands it to updateImage, which places the description text around the image.
 */
package com.bravara.dvblink_android;

import DVBLink.DVBLink.R;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.os.Bundle;
import android.text.SpannableString;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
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
import com.bravara.dvblink_common.ChannelIdWithPrograms;
import com.bravara.dvblink_common.ChannelIdWithProgramsList;
import com.bravara.dvblink_common.GetShareTemplatesResponse;
import com.bravara.dvblink_common.Program;
import com.bravara.dvblink_common.RecordedTV;
import com.bravara.dvblink_common.SendToAddItem;
import com.bravara.dvblink_common.SendToAddRequest;
import com.bravara.dvblink_common.SendToTarget;
import com.bravara.dvblink_common.SendToTargetsRespond;
import com.bravara.dvblink_common.Serializer;
import com.bravara.dvblink_common.ServerCapabilities;
import com.bravara.dvblink_common.Settings;
import com.bravara.dvblink_common.ShareTemplateList;
import com.bravara.dvblink_common.StatusCode;
import com.bravara.dvblink_common.XmlCommandResponse;

import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;

public class RecordedTVInfoActivity extends BasePopupActivity
{
	/**
	 * Records which asynchronous request is waiting, so DataProcessing knows how to read
	 * response_. EPAS_READY means no request is pending.
	 */
	enum EActivityState
	{
		EPAS_NONE,
		EPAS_REQUESTING_STREAMING_CAPS,
		EPAS_REQUESTING_SHARE_INFO,
		EPAS_SEND_TO,
		EPAS_READY
	};

	/**
	 * Filled from the "recorded_tv" extra in onCreate and read by every layout, play and share
	 * method below.
	 */
	RecordedTV recorded_tv;
	String channel_id_;
	String channel_name_;
	String long_channel_id;
	String program_id_;
	int last_menu_cmd_;
	final int menu_cancel_recording = 1102;
	final int menu_cancel_series_recording = 1103;
	EActivityState state_;
	
	/**
	 * Stays null until processShareTemplates fills it. The share button is hidden while it is
	 * null, and showShareDialog and startShareActivity index into it.
	 */
	ShareTemplateList share_templates_ = null;
	Intent share_intent_ = null;
	/**
	 * A color resource id, not a color value. It is resolved through getResources().getColor, and
	 * only when is_genre_color is true.
	 */
	int genre_color;
	boolean is_genre_color = false;
	/**
	 * Set to true in requestStreamingCaps, then replaced by the server's HLS playback support. It
	 * is copied into the intent extra "transcoding_supported" for the caller.
	 */
	protected boolean transcoding_supported_ = false;
	/**
	 * Raw send-to target XML. Null means there are no usable targets, and customizeLayout then
	 * hides the send-to button.
	 */
	String xml_targets = null;
	boolean send_to_supported = false;
	SendToTargetsRespond send_to_targets;
	
	/**
	 * Layout used by setContentView in onCreate. Because it is protected and not final, a subclass
	 * can point it at another layout.
	 */
	protected int content_id = R.layout.recorded_tv_information_activity;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		// The base class may set up the inherited fields used below, such as settings_,
		// data_provider_ and language_manager_.
		super.onCreate(savedInstanceState);

		try
		{			
			// Must run before setTheme, because themeId is chosen here. It also creates settings_,
			// language_manager_ and data_provider_, which everything after this uses.
			initializeSettings();

			setTheme(themeId);
			
			send_to_supported = settings_.getValue("send_to_supported", false);
			
	        // Android requires window features to be requested before setContentView.
	        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
	        requestWindowFeature(Window.FEATURE_NO_TITLE);
	        setContentView(content_id);

	        // All of setup sits in one try block. A missing or unparsable extra therefore stops
	        // setup at that point, and only a stack trace is printed.
	        String xml = this.getIntent().getExtras().getString("recorded_tv");

			recorded_tv = (RecordedTV) Serializer.deserialize(xml,RecordedTV.class);
			
		    // Both an empty string and XML that fails to parse reset xml_targets to null. This has
		    // to happen before customizeLayout, which reads xml_targets to decide whether the
		    // send-to button is shown.
		    if (getIntent().hasExtra("xml_targets")) {
		    	xml_targets = getIntent().getExtras().getString("xml_targets");
		    	if (xml_targets != null && !xml_targets.isEmpty()) {
		    		send_to_targets = (SendToTargetsRespond) Serializer.deserialize(xml_targets, SendToTargetsRespond.class);
		    		if (send_to_targets == null) {
		    			xml_targets = null; 
		    		}
		    	}
		    	else {
		    		xml_targets = null;
		    	}
		    	
		    }

			
			customizeLayout();
			customizeText();		           

			// RESULT_CANCELED is the default, so leaving with Back reports no action. The extra
			// holds false for now and is updated on the same intent by processStreamingCaps.
			this.getIntent().putExtra("transcoding_supported", transcoding_supported_);
			setResult(RESULT_CANCELED, this.getIntent());

	        // The chain begins here: requestStreamingCaps, then processStreamingCaps, then
	        // requestShareTemplates, then processShareTemplates.
	        state_ = EActivityState.EPAS_NONE;
	        requestStreamingCaps();

		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Wires the bottom buttons, fills the program info and genre color, then builds the image and
	 * description through processProgramDetails.
	 */
	protected void customizeLayout()
	{
		final Intent intent = getIntent();
		
		//process play button
		RelativeLayout play_layout = (RelativeLayout) findViewById(R.id.play_bottom_button);
    	ImageView play_icon = (ImageView) play_layout.findViewById(R.id.bottom_button_icon);
    	play_icon.setImageResource(R.drawable.button_bottom_play);
		play_layout.setOnClickListener(new View.OnClickListener() {
		      public void onClick(View v)
		      {
		    	  onPlay();
		      }
		    });

		//process delete button
		RelativeLayout delete_layout = (RelativeLayout) findViewById(R.id.delete_bottom_button);

		// A State of 0 counts as "in progress". The button then stops the recording and returns
		// RESULT_FIRST_USER + 1. Any other state deletes it and returns RESULT_FIRST_USER + 2.
		// customizeText applies the same test for the label, so keep the two in step.
		boolean in_progress = recorded_tv.State == 0;
		
    	ImageView delete_icon = (ImageView) delete_layout.findViewById(R.id.bottom_button_icon);
    	delete_layout.setEnabled(true);

		if (in_progress) 
		{
	    	delete_icon.setImageResource(R.drawable.button_bottom_stop);
			delete_layout.setOnClickListener(new View.OnClickListener() {
			      public void onClick(View v)
			      {
			    	  // Returns the activity's own intent, so the caller gets back the original
			    	  // extras plus transcoding_supported. It then finishes at once; the caller
			    	  // performs the stop.
			    	  RecordedTVInfoActivity.this.setResult(Activity.RESULT_FIRST_USER + 1, intent);
			    	  RecordedTVInfoActivity.this.finish();
			      }
			    });
		}
		else  
		{
	    	delete_icon.setImageResource(R.drawable.button_bottom_delete);
			delete_layout.setOnClickListener(new View.OnClickListener() {
			      public void onClick(View v)
			      {
			    	  // Same as the stop path, but with RESULT_FIRST_USER + 2, so the caller
			    	  // performs the delete.
			    	  RecordedTVInfoActivity.this.setResult(Activity.RESULT_FIRST_USER + 2, intent);
			    	  RecordedTVInfoActivity.this.finish();
			      }
			    });
		}
		//process share button
		RelativeLayout share_layout = (RelativeLayout) findViewById(R.id.share_bottom_button);
    	ImageView share_icon = (ImageView) share_layout.findViewById(R.id.bottom_button_icon);
    	share_icon.setImageResource(R.drawable.button_bottom_share);
		share_layout.setOnClickListener(new View.OnClickListener() {
		      public void onClick(View v)
		      {
		    	  RecordedTVInfoActivity.this.showShareDialog(v);
		      }
		    });
		// When called from onCreate, templates have not been requested yet, so the button starts
		// hidden. processShareTemplates shows it once templates arrive.
		if (share_templates_ == null) {
			share_layout.setVisibility(View.GONE);
		}
		
		// send_to button; show if support indicated by settings
		RelativeLayout sendto_layout = (RelativeLayout) findViewById(R.id.sendto_bottom_button);
		// The button appears only when the "send_to_supported" setting is true and onCreate parsed
		// a non-null target list.
		if (!send_to_supported) {
			sendto_layout.setVisibility(View.GONE);
		}
		else {
	    	ImageView sendto_icon = (ImageView) sendto_layout.findViewById(R.id.bottom_button_icon);
	    	sendto_layout.setVisibility(View.VISIBLE);
	    	sendto_icon.setVisibility(View.VISIBLE);
	    	sendto_icon.setEnabled(true);
	    	sendto_icon.setFocusable(true);		
			sendto_icon.setImageResource(R.drawable.button_bottom_queue_sendto);
			//set disable/enable based on xml_targets != null
			sendto_icon.setOnClickListener(new View.OnClickListener() {
			      public void onClick(View v)
			      {
			    	  RecordedTVInfoActivity.this.showSendToDialog(v);
			      }
			    });
			// With no parsed targets, both the icon and its layout are hidden, even though the
			// setting allows send-to.
			if (xml_targets == null) {
				sendto_icon.setEnabled(false);
				sendto_icon.setFocusable(false);
				sendto_icon.setVisibility(View.GONE);
	    		sendto_layout.setVisibility(View.GONE);
			}
		}
	    
		ProgramInfo pi = (ProgramInfo) findViewById(R.id.program_info);
	    pi.setInfo(recorded_tv, language_manager_);

	    // The genre color is computed from VideoInfo and applied to genre_view in
	    // processProgramDetails.
	    is_genre_color = Constants.HasGenreColor(recorded_tv.VideoInfo);
	    genre_color = Constants.GetColorFromGenre(recorded_tv.VideoInfo);
	    
	    processProgramDetails();
	}

	/**
	 * Sets localized labels on the play, stop/delete and share buttons. The colors are used only
	 * for the play label.
	 */
	protected void customizeText()
	{
		int color_enable = this.getResources().getColor(R.color.spinner_enable);
		int color_disable = this.getResources().getColor(R.color.spinner_disable);
		int color_active = this.getResources().getColor(R.color.record_active);
	
		RelativeLayout button_layout = (RelativeLayout) findViewById(R.id.play_bottom_button);
		TextView button_text = (TextView) button_layout.findViewById(R.id.bottom_button_text);
		
		if (button_text != null)
		{
			button_text.setText(language_manager_.GetString(LocaleStrings.IDS_PLAY_BUTTON));
			button_text.setTextColor(color_enable);
		}

		//process delete button
		button_layout = (RelativeLayout) findViewById(R.id.delete_bottom_button);
		button_text = (TextView) button_layout.findViewById(R.id.bottom_button_text);
		
		if (button_text != null) {
			// Same in-progress test as customizeLayout, so the label matches what the button does.
			boolean in_progress = recorded_tv.State == 0;
	    		if (in_progress) 
	    		{
	    			button_text.setText(language_manager_.GetString(LocaleStrings.IDS_STOP));
	    		}
	    		else  
	    		{
	    			button_text.setText(language_manager_.GetString(LocaleStrings.IDS_DELETE_RECORDED_TV));
	    		}
		}
		
		//process share button
		button_layout = (RelativeLayout) findViewById(R.id.share_bottom_button);
		
		if (button_text != null) {
			button_text = (TextView) button_layout.findViewById(R.id.bottom_button_text);
			button_text.setText(language_manager_.GetString(LocaleStrings.IDS_SHARE_BUTTON));
		}

	}

	@Override
	protected void onDestroy()
	{
	  super.onDestroy();
	}

	/**
	 * Called by the data provider. response_ is stored here and read later on the UI thread by the
	 * handler that state_ selects. Any state other than these three leaves the reply unprocessed.
	 */
	@Override
	public void DataProcessing(String command, Object result_data) 
	{
        response_ = result_data;
        if (state_ == EActivityState.EPAS_REQUESTING_STREAMING_CAPS)
        {
            this.runOnUiThread(new Runnable() {
                public void run() 
                {
                	RecordedTVInfoActivity.this.processStreamingCaps();
                }
            });
        
        }
        else if (state_ == EActivityState.EPAS_REQUESTING_SHARE_INFO)
        {
            this.runOnUiThread(new Runnable() {
                public void run() 
                {
                	RecordedTVInfoActivity.this.processShareTemplates();
                }
            });
        	
        }
        else if (state_ == EActivityState.EPAS_SEND_TO) {
            this.runOnUiThread(new Runnable() {
                public void run() 
                {
                	RecordedTVInfoActivity.this.setSupportProgressBarIndeterminateVisibility(false);
                	state_ = EActivityState.EPAS_READY;
                }
            });
        }
        		
	}

	/**
	 * Handles a failure of any request, whatever state_ is. The shared http_error_ is read by
	 * ProcessDataProviderError on the UI thread.
	 */
	@Override
	public void ErrorProcessing(String command, StatusCode error) 
	{
		http_error_ = error;
		
        this.runOnUiThread(new Runnable() {
            public void run() 
            {
            	RecordedTVInfoActivity.this.ProcessDataProviderError();
            }
        });
	}

	/**
	 * Assumes transcoding is supported until the server answers. If data_provider_ is null because
	 * construction failed in initializeSettings, no request is sent and the whole chain stops,
	 * leaving the flag true.
	 */
	protected void requestStreamingCaps()
	{
		transcoding_supported_ = true;
		if (data_provider_ != null)
		{
	        this.setSupportProgressBarIndeterminateVisibility(true);
			state_ = EActivityState.EPAS_REQUESTING_STREAMING_CAPS;
			data_provider_.GetStreamingCapabilities();
		}
	}
	
	/**
	 * Casts the reply to ServerCapabilities. It requests share templates whether or not a reply
	 * came. An exception is swallowed, and in that case templates are never requested.
	 */
	protected void processStreamingCaps()
	{
		try
		{
			if (response_ != null)
			{
				ServerCapabilities streaming_caps = (ServerCapabilities)response_;
				transcoding_supported_ = streaming_caps.IsPlaybackHlsSupported();
				this.getIntent().putExtra("transcoding_supported", transcoding_supported_);
			}
			requestShareTemplates();
		}
		catch (Exception e)
		{
		}
	}
	
	/**
	 * Adds a "Header: value" line to valstr, with a newline only when valstr is not empty. Slashes
	 * in the value become ", ". For example, "A/B" under the actors header gives "<actors header>:
	 * A, B". A null or empty value returns valstr unchanged.
	 */
	protected String AddLineToString(String valstr, String res_id, String str_to_add)
	{
		if (str_to_add != null && !str_to_add.isEmpty()) {
			String formatted = str_to_add.replace("/", ", "); 
			if (!valstr.isEmpty())
				valstr += "\n";
			valstr += String.format("%s: %s", language_manager_.GetString(res_id), formatted);
		}
		return valstr;
	}
	
	/**
	 * Searches every channel's programs in order for an ID equal to program_id_. It returns the
	 * first match, or null when none matches.
	 */
	protected Program getProgram(ChannelIdWithProgramsList epg_data)
	{
		Program program = null;
		for (ChannelIdWithPrograms cp :epg_data.list()) 
		{
			for(Program p:cp.Programs.list())
			{
				if (p.ID.equals(program_id_))
				{
					program = p;
					break;
				}
			}
			if (program != null)
				break;
		}
		return program;
	}
	
	/**
	 * Shared between the UI thread and BitmapLoader: the loader writes it and updateImage shows
	 * it.
	 */
	Bitmap programImage = null;
	protected void processProgramDetails()
	{
		try
		{
		    ImageView iv = (ImageView) findViewById(R.id.description_image);
		    programImage = null; 
		    
		    // A non-empty thumbnail URL is fetched on a background thread. Otherwise the
		    // placeholder drawable is decoded here, synchronously.
		    boolean load_bitmap = recorded_tv.Thumbnail != null && !recorded_tv.Thumbnail.isEmpty();
	    	if (load_bitmap)
	    	{
	    		BitmapLoader bl = new BitmapLoader();
	    		bl.start();
	    	}
	    	else
	    	{
	    		programImage = BitmapFactory.decodeResource(getResources(), R.drawable.dvblink_no_program);
	    	}

	    	if (programImage != null)
	    	{
		    	iv.setImageBitmap(programImage);
				Point pt = new Point();
				getWindowManager().getDefaultDisplay().getSize(pt);
				// Caps the image at a third of the screen width. For example, on a 1080 px screen
				// a 480 px image gives 360/480 = 0.75, so its maximum width becomes 360. A 300 px
				// image gives 1.2 and keeps its size.
				if ((pt.x/3.0)/programImage.getWidth() < 1)
				{
					iv.setAdjustViewBounds(true);
					iv.setMaxWidth(pt.x / 3);
				}
	            iv.setVisibility(View.VISIBLE);
	    	}

	    	// When a thumbnail is being fetched, updateImage lays out the description instead. The
	    	// text wrap depends on the image's measured size, so it must wait for the bitmap.
	    	if (!load_bitmap)
	    		setProgramDescription();
		    
		    View genre_view = (View) findViewById(R.id.genre_view);
		    if (is_genre_color)
		    {
		    	genre_view.setBackgroundColor(getResources().getColor(genre_color));
		    }
	    	// In onCreate this runs before requestStreamingCaps, which moves the state on again.
	    	state_ = EActivityState.EPAS_READY;
	    	supportInvalidateOptionsMenu();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		this.setSupportProgressBarIndeterminateVisibility(false);
	}
	
    /**
     * Puts the short description in description_text, flowing around the image, and the credits
     * (actors, guests, directors, producers, writers, year) in authors_text.
     */
    protected void setProgramDescription()
    {
    	TextView tv = (TextView) findViewById(R.id.description_text);
    	String desc_str = "";
		if (recorded_tv.VideoInfo.ShortDesc != null && !recorded_tv.VideoInfo.ShortDesc.isEmpty())
		{
			desc_str += recorded_tv.VideoInfo.ShortDesc;
    	}
		String ext_str = "";
		// Because ext_str starts with "\n", AddLineToString always adds another newline before
		// each credit. With actors and guests set, the result is "\n\nActors: X\n\nGuests: Y\n".
		// Credits are therefore separated by blank lines, and the year line has no trailing
		// newline.
		ext_str += "\n";

		if (recorded_tv.VideoInfo.Actors != null && !recorded_tv.VideoInfo.Actors.isEmpty()) {
			ext_str = AddLineToString(ext_str, LocaleStrings.IDS_ACTORS_HEADER, recorded_tv.VideoInfo.Actors);
			ext_str += "\n";
		}

		if (recorded_tv.VideoInfo.Guests != null && !recorded_tv.VideoInfo.Guests.isEmpty())  {
			ext_str = AddLineToString(ext_str, LocaleStrings.IDS_GUESTS_HEADER, recorded_tv.VideoInfo.Guests);
			ext_str += "\n";
		}

		if (recorded_tv.VideoInfo.Directors != null && !recorded_tv.VideoInfo.Directors.isEmpty())  {
			ext_str = AddLineToString(ext_str, LocaleStrings.IDS_DIRECTORS_HEADER, recorded_tv.VideoInfo.Directors);
			ext_str += "\n";
		}

		if (recorded_tv.VideoInfo.Producers != null && !recorded_tv.VideoInfo.Producers.isEmpty())  {
			ext_str = AddLineToString(ext_str, LocaleStrings.IDS_PRODUCERS_HEADER, recorded_tv.VideoInfo.Producers);
			ext_str += "\n";
		}

		if (recorded_tv.VideoInfo.Writers != null && !recorded_tv.VideoInfo.Writers.isEmpty())  {
			ext_str = AddLineToString(ext_str, LocaleStrings.IDS_WRITERS_HEADER, recorded_tv.VideoInfo.Writers);
			ext_str += "\n";
		}
		
		if (recorded_tv.VideoInfo.Year > 0) {
			// A year of 0 or less is treated as unknown and left out.
			String year_str = String.format(Locale.getDefault(), "%d", recorded_tv.VideoInfo.Year);
			ext_str = AddLineToString(ext_str, LocaleStrings.IDS_YEAR_HEADER, year_str);
		}
		
		Display display = this.getWindowManager().getDefaultDisplay();
		Point pt = new Point();
		display.getSize(pt);
    	ImageView iv = (ImageView) findViewById(R.id.description_image);
		// The image is measured so the text indent can match the room it takes, plus the child
		// margin.
		iv.measure(pt.x, pt.y);
    	
		float margin = getResources().getDimension(R.dimen.child_margin);
		float width = iv.getMeasuredWidth() + margin;
    	float height = iv.getMeasuredHeight() + margin;
    	float text_spacing = tv.getPaint().getFontSpacing();
    	// The number of text lines that fit beside the image. For example, a measured height plus
    	// margin of 300 px with 40 px font spacing gives 7 lines, each indented by the image width
    	// plus margin.
    	int lines = (int) (height/text_spacing);
    	
    	{
	    	SpannableString ss = new SpannableString(desc_str);
	    	ss.setSpan(new InfoLeadingMarginSpan2(lines, (int)width), 0, ss.length(), 0);
	    	tv.setText(ss);
    	}
    	
    	((TextView) findViewById(R.id.authors_text)).setText(ext_str);
    	
    }

	/**
	 * Called from BitmapLoader's thread. It stores the bitmap and moves all view work onto the UI
	 * thread. It applies the same one-third width cap as processProgramDetails, then lays out the
	 * description for the image's final size.
	 */
	public void updateImage(final Bitmap bmp)
	{
		programImage = bmp;
		this.runOnUiThread(new Runnable() 
        {
            public void run() 
            {
    	    	try
    	    	{
    			    ImageView iv = (ImageView) findViewById(R.id.description_image);
    		    	iv.setImageBitmap(programImage);
    				Point pt = new Point();
    				getWindowManager().getDefaultDisplay().getSize(pt);
    				if ((pt.x/3.0)/programImage.getWidth() < 1)
    				{
    					iv.setAdjustViewBounds(true);
    					iv.setMaxWidth(pt.x / 3);
    				}
    		    	
    	            iv.setVisibility(View.VISIBLE);
    	            setProgramDescription();
    	    	}
    			catch (Exception e)
    			{
    				e.printStackTrace();
    			}
            }
        });
	}
	
	/**
	 * Shows the error text from language_manager_ as a short toast and returns to READY, which
	 * ends the request chain. Exceptions here are swallowed.
	 */
	protected void ProcessDataProviderError()
	{
	    try
	    {
	    	String msg = String.format("%s", 
	    			language_manager_.ErrorToString(http_error_));
			Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
	    	state_ = EActivityState.EPAS_READY;
		    this.setSupportProgressBarIndeterminateVisibility(false);
	    }
	    catch (Exception e)
	    {
	    	
	    }
	}

	/**
	 * Builds the toast text as "<error caption>. <invalid end time message>".
	 */
	protected void showRecordingAlert()
	{
		String msg = String.format("%s. %s", 
				language_manager_.GetString(LocaleStrings.IDS_CAPTION_ERROR),
				language_manager_.GetString(LocaleStrings.IDS_END_TIME_INVALID_MSG));
		Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
	}

	/**
	 * A color_theme of 0 selects AppTheme; any other value selects the light theme. If the data
	 * provider cannot be built from the server settings, a toast is shown and data_provider_ stays
	 * null, so requestStreamingCaps sends nothing.
	 */
	@Override
	protected void initializeSettings()
	{
		settings_ = new SettingsManager(this);
		
		int theme = settings_.getValue("color_theme", 0);
		themeId = (theme == 0) ? R.style.AppTheme:R.style.AppTheme_Ligth;
		
		language_manager_ = new LanguageManager(this);
		language_manager_.LoadLanguage(Constants.LanguageDirectory, settings_.getLanguage());
		serverSettings = settings_.getServerSettings();
		try
		{
			data_provider_ = null; 
			data_provider_ = new AdviserDataProvider(serverSettings, this); 
		}
		catch (Exception e)
		{
			Toast.makeText(this, language_manager_.GetString(LocaleStrings.IDS_SERVER_NAME_INVALID_MSG), Toast.LENGTH_SHORT).show();
			System.out.println(e.getMessage());
			data_provider_ = null;
		}
	}
	
    /**
     * Shows template names in a pop-up list placed at the anchor's screen position. Its width
     * comes from getDropDownWidth, which measures the names against a row inflated only for that
     * purpose. It is reachable only through the share button, which is visible only once
     * share_templates_ is non-null.
     */
    protected void showShareDialog(View anchor)
    {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		LinearLayout ll = (LinearLayout) getLayoutInflater().inflate(R.layout.pop_up_window, (ViewGroup) findViewById(R.id.pop_up_window));
		ListView list = (ListView) ll.findViewById(R.id.pop_up_list_view);
		builder.setView(ll);
		final AlertDialog dialog = builder.create();
	
		RelativeLayout rl = (RelativeLayout) getLayoutInflater().inflate(R.layout.profiles_row, (ViewGroup) findViewById(R.id.profiles_row));
		final TextView tv = (TextView) rl.findViewById(R.id.profiles_row_text);
		ImageView iv = (ImageView) rl.findViewById(R.id.profiles_row_delete);
		ArrayList<String> names = new ArrayList<String>(share_templates_.size());
		
		for (int idx = 0; idx < share_templates_.size(); idx++)
		{
			String name = share_templates_.get(idx).Name;
			names.add(idx, name);
		}
		String[] strings = names.toArray(new String[names.size()]);

		int wd = this.getDropDownWidth(tv, strings, iv);
		
		list.setAdapter(new ShareTemplatesAdapter(this, null, strings));
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() 
		{
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
			{
				startShareActivity(position);
		    	dialog.dismiss();
			}
		});    
		
		// Window features must be requested before the dialog is shown.
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setCanceledOnTouchOutside(true);
	
		// Size and position are applied after show. With START|TOP gravity, x and y act as
		// absolute offsets, so the pop-up's top-left sits at the anchor's top-left.
		dialog.show();
	    
	    int coord[] = {0,0};

	    anchor.getLocationOnScreen(coord);

	    WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
	    lp.copyFrom(dialog.getWindow().getAttributes());
	    lp.width = wd;
	    lp.gravity = Gravity.START | Gravity.TOP;
	    lp.x = coord[0];
	    lp.y = coord[1];
	    dialog.getWindow().setAttributes(lp);
    }
	
    /**
     * Fills the chosen template's text through ShareInfoFormatter with the title, subtitle, start
     * time and channel name. It sends the text as a plain-text ACTION_SEND through a chooser, with
     * the template name as subject.
     */
    protected void startShareActivity(int idx)
    {
    	String share_string = share_templates_.get(idx).Text;
    	ShareInfoFormatter fmt = new ShareInfoFormatter(this, 
    			recorded_tv.VideoInfo.Title,
    			recorded_tv.VideoInfo.Subname,
    			recorded_tv.VideoInfo.StartTime, 
    			recorded_tv.ChannelName);
    	share_string = fmt.FormatShareString(share_string);
    			
    	share_intent_ = new Intent(Intent.ACTION_SEND); 
    	share_intent_.setType("text/plain");
    	share_intent_.putExtra(Intent.EXTRA_SUBJECT, share_templates_.get(idx).Name);
    	share_intent_.putExtra(Intent.EXTRA_TEXT, share_string);

    	// Create intent to show chooser
    	startActivity(Intent.createChooser(share_intent_, language_manager_.GetString(LocaleStrings.IDS_SHARE_SELECT_DLG_TITLE)));
    }

    /**
     * Only reached from processStreamingCaps, which runs after a data provider reply, so
     * data_provider_ is non-null here.
     */
    protected void requestShareTemplates()
    {
    	this.setSupportProgressBarIndeterminateVisibility(true);
		state_ = EActivityState.EPAS_REQUESTING_SHARE_INFO;
		data_provider_.GetShareTemplates();
    }
    
    /**
     * The reply's Params hold the template XML. The share button is shown whenever Templates
     * parses as non-null, even when the list is empty. A failed command shows a general error
     * toast; exceptions are swallowed.
     */
    protected void processShareTemplates()
    {
    	try
		{
	    	this.setSupportProgressBarIndeterminateVisibility(false);
	    	state_ = EActivityState.EPAS_READY;
			
			if (response_ != null)
			{
				XmlCommandResponse cmd_response = (XmlCommandResponse)response_;
				if (cmd_response.IsSuccess())
				{
					GetShareTemplatesResponse templates = (GetShareTemplatesResponse) Serializer.deserialize(cmd_response.Params,GetShareTemplatesResponse.class);
					if (templates != null)
					{
						share_templates_ = templates.Templates;
						if (share_templates_ != null)
						{
							RelativeLayout layout = (RelativeLayout) findViewById(R.id.share_bottom_button);
							layout.setVisibility(View.VISIBLE);
						}
					}
				}
				else
				{
		    		Toast.makeText(this, language_manager_.GetString(LocaleStrings.IDS_GENERAL_ERROR_MSG), Toast.LENGTH_SHORT).show();
				}
			}
		}
		catch (Exception e)
		{
		}
    	
    }
    
    /**
     * Without server transcoding, the raw recording URL goes to the external player dialog. With
     * transcoding, it builds the same HLS URL as onPlay and opens it in the external player.
     */
    void onPlayExternal()
    {
		boolean transcoding_supported = serverSettings.transcodingSupported;
		if (!transcoding_supported)
		{
			ExternalPlayerDLgListener.ShowExternalPlayerDialog(this, language_manager_, settings_, recorded_tv.Url);
		}
		else
		{
	    	Point pt = new Point();
	    	getWindowManager().getDefaultDisplay().getSize(pt);
	    	
			// Screen size times the scaling factor for the chosen setting. For example, 1920x1080
			// with a factor of 0.5 requests 960x540.
			int height = (int) (pt.y * Settings.GetVideoScalingDouble(serverSettings.videoScaling));
			int width  = (int)(pt.x * Settings.GetVideoScalingDouble(serverSettings.videoScaling));
		
			String url = recorded_tv.Url;

			url += "&transcoder=hls&client_id=" + settings_.getClientID() 
			+ "&width=" + width
			+ "&height=" + height
			+ "&bitrate=" + serverSettings.bitrate;
			
			if (!serverSettings.audioTrack.isEmpty())
				url += "&lng=" + serverSettings.audioTrack;
				
			int idx = url.indexOf("?");
			StringBuilder sb = new StringBuilder(url);
			sb.insert(idx, ".m3u8");
			url = sb.toString();

			//run external player
			ExternalPlayerDLgListener.StartExternalPlayerForUrl(this, url, language_manager_);
		}
    }
    
	/**
	 * With no transcoding, the external_player setting picks between the external player and the
	 * in-app player with the raw URL. With transcoding, the external_player setting is ignored and
	 * the in-app player gets an HLS URL built as in onPlayExternal.
	 */
	void onPlay()
	{
	    	
			boolean external_player = settings_.getValue("external_player", false); 
			boolean transcoding_supported = serverSettings.transcodingSupported;
			
			if (!transcoding_supported && external_player) 
			{
				onPlayExternal();
			}
			else if (!transcoding_supported)
			{
				startVLCPlayActivity(recorded_tv.Url, recorded_tv.ChannelName);
			}
			else
			{
				// launch vlc via m3u8
		    	Point pt = new Point();
		    	getWindowManager().getDefaultDisplay().getSize(pt);
		    	
				int height = (int) (pt.y * Settings.GetVideoScalingDouble(serverSettings.videoScaling));
				int width  = (int)(pt.x * Settings.GetVideoScalingDouble(serverSettings.videoScaling));
			
				String url = recorded_tv.Url;

				url += "&transcoder=hls&client_id=" + settings_.getClientID() 
				+ "&width=" + width
				+ "&height=" + height
				+ "&bitrate=" + serverSettings.bitrate;
				
				if (!serverSettings.audioTrack.isEmpty())
					url += "&lng=" + serverSettings.audioTrack;
					
				int idx = url.indexOf("?");
				StringBuilder sb = new StringBuilder(url);
				sb.insert(idx, ".m3u8");
				url = sb.toString();

				startVLCPlayActivity(url, recorded_tv.ChannelName);
			}
	}

    /**
     * The target activity follows serverSettings.transcodingSupported: PlayActivity for HLS URLs,
     * VLCPlayRecordActivity for raw ones. Both receive the URL, channel name, a non-live flag and
     * the recording duration.
     */
    void startVLCPlayActivity(String url, String channel_name)
    {
	   	Intent i = new Intent();

	   	if (serverSettings.transcodingSupported)
	   		i.setClass(this, PlayActivity.class);
	   	else
	   		i.setClass(this, VLCPlayRecordActivity.class);
	
		i.putExtra("channel_url", url);
		i.putExtra("channel_name", channel_name);
		i.putExtra("is_live_video", false);
		i.putExtra("duration", recorded_tv.VideoInfo.Duration);
	
		startActivityForResult(i, 0);
    }

	/**
	 * Does nothing unless targets were parsed in onCreate. Choosing a target sends one
	 * SendToAddItem pairing the recording's ObjectID with that target's id. state_ ends as
	 * EPAS_SEND_TO, so DataProcessing only clears progress when the reply comes.
	 */
	protected void showSendToDialog(View anchor)
	{

		if (send_to_targets != null) 
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			LinearLayout ll = (LinearLayout) getLayoutInflater().inflate(R.layout.pop_up_window, (ViewGroup) findViewById(R.id.pop_up_window));
			ListView list = (ListView) ll.findViewById(R.id.pop_up_list_view);
			builder.setView(ll);
			final AlertDialog dialog = builder.create();
		
			RelativeLayout rl = (RelativeLayout) getLayoutInflater().inflate(R.layout.profiles_row, (ViewGroup) findViewById(R.id.profiles_row));
			final TextView tv = (TextView) rl.findViewById(R.id.profiles_row_text);
			ImageView iv = (ImageView) rl.findViewById(R.id.profiles_row_delete);

			// Target names fill the list in the same order as send_to_targets, so the clicked
			// position indexes straight back into it.
			String[] strings = new String[send_to_targets.size()];
			
			for (int idx = 0; idx < send_to_targets.size(); idx++)
			{
				SendToTarget target = send_to_targets.get(idx);
				strings[idx] = target.name; 
			}

			int wd = this.getDropDownWidth(tv, strings, iv);
			
			list.setAdapter(new TextIconAdapter(this, strings, null, 0));
			list.setOnItemClickListener(new AdapterView.OnItemClickListener() 
			{
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
				{
					setSupportProgressBarIndeterminateVisibility(true);
					state_ = EActivityState.EPAS_REQUESTING_SHARE_INFO;

					state_ = EActivityState.EPAS_SEND_TO;
					SendToAddRequest request = new SendToAddRequest();
					SendToAddItem item = new SendToAddItem();
					
					item.objectId = recorded_tv.ObjectID;
					item.target = send_to_targets.get(position).id;
					request.add(item);
					data_provider_.SendToAddItem(request);
					
			    	dialog.dismiss();
				}
			});    
			
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog.setCanceledOnTouchOutside(true);
		
			dialog.show();
		    
		    int coord[] = {0,0};
		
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
	 * Fetches and decodes the thumbnail off the UI thread, keeping network I/O off the main
	 * thread. If the fetch fails or decoding returns null, the placeholder drawable is used
	 * instead, so updateImage always receives a bitmap.
	 */
	class BitmapLoader extends Thread
	{
		public void run()
		{
		    		
			try
			{
		    	
				URL aURL = new URL(recorded_tv.Thumbnail);
				URLConnection conn = aURL.openConnection();
				conn.setDoInput(true);
				if (conn != null)
				{
					InputStream image = conn.getInputStream();
					if (image != null)
					{
						programImage = BitmapFactory.decodeStream(image);
					}
				}
			} catch (Exception e) 
			{
				e.printStackTrace();
			}
			
			if (programImage == null)
				programImage = BitmapFactory.decodeResource(getResources(), R.drawable.dvblink_no_program);
			
		    RecordedTVInfoActivity.this.updateImage(programImage);
		}
	}
	
}
