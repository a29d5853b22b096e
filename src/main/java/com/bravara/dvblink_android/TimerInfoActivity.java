/*
 * Shows one scheduled recording in a popup: its program details, artwork, a record button and an
 * optional share button. onCreate reads the Recording from the "recording" extra (as serialized
 * XML), fills the views, then makes two server requests one after the other: streaming
 * capabilities first, then share templates. Each reply comes back through DataProcessing, which
 * uses state_ to pick its handler and runs that handler on the UI thread. Errors go through
 * ErrorProcessing to a toast. The program image loads on a worker thread, which calls updateImage
 * when done. The result intent carries a "transcoding_supported" flag.
 */
package com.bravara.dvblink_android;

import DVBLink.DVBLink.R;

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
import com.bravara.dvblink_common.Recording;
import com.bravara.dvblink_common.Serializer;
import com.bravara.dvblink_common.ServerCapabilities;
import com.bravara.dvblink_common.ShareTemplateList;
import com.bravara.dvblink_common.StatusCode;
import com.bravara.dvblink_common.XmlCommandResponse;

import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Locale;

public class TimerInfoActivity extends BasePopupActivity {
    final int menu_cancel_recording = 1102;
    final int menu_cancel_series_recording = 1103;

    String channel_name_;
    String channel_id_;
    String long_channel_id; 
    String program_id_;
    Recording recording_;

    ETimerActivityState state_;
    int last_menu_cmd_;

    /**
     * Stays null until a successful share-template reply; while null, the share button is hidden.
     */
    ShareTemplateList share_templates_ = null;
    Intent share_intent_ = null;
    /**
     * Written by the worker thread in BitmapLoader and read on the UI thread in updateImage.
     */
    Bitmap programImage;

    boolean is_genre_color = false;
    /**
     * A color resource id, not a color value; it is resolved through getResources().getColor
     * before use.
     */
    int genre_color;
    protected boolean transcoding_supported_ = false;
    /**
     * onCreate inflates whatever layout id this holds.
     */
    protected int content_id = R.layout.timer_information_activity;

    @Override 
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // Must run before setTheme and setContentView, because it chooses themeId and creates
            // language_manager_ and data_provider_, which the later steps use.
            initializeSettings();            
            setTheme(themeId);        	 
            requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);	        
	        requestWindowFeature(Window.FEATURE_NO_TITLE);

            setContentView(content_id);

            Bundle extras = getIntent().getExtras(); 
            String xml = extras.getString("recording");
            // Everything below reads recording_.Program, so a missing or unparsable "recording"
            // extra ends in the catch block below and the views stay unfilled.
            recording_ = (Recording) Serializer.deserialize(xml, Recording.class);
            channel_name_ = getIntent().getStringExtra("channel_name");
	    
            customizeLayout();
            customizeText();
    
            getIntent().putExtra("transcoding_supported", transcoding_supported_);
            // The caller gets this intent with the "transcoding_supported" extra even when the
            // popup is dismissed. processStreamingCaps writes the value again into the same extras
            // once capabilities arrive.
            setResult(RESULT_CANCELED, getIntent());
            // customizeLayout has already set state_ to EPAS_READY through processProgramDetails;
            // this reset and the next call start the request sequence.
            state_ = ETimerActivityState.EPAS_NONE;
    
            requestStreamingCaps();
        } catch(Exception ex) {
                ex.printStackTrace();
        }
    }
	
    // method to customize layout as required
    protected void customizeLayout() {
        final Intent intent = getIntent();
		
		final RelativeLayout record_layout = (RelativeLayout) findViewById(R.id.record_bottom_button);
		record_layout.setEnabled(true);		
		ImageView record_icon = (ImageView) record_layout.findViewById(R.id.bottom_button_icon);
		record_icon.setImageResource(R.drawable.button_bottom_recordonce);
		record_icon.setEnabled(true);
		record_icon.setSelected(true);
		
		record_icon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {                
                // The launching intent goes back unchanged, so the caller gets its own extras plus
                // the "transcoding_supported" flag.
                setResult(2, intent);
                finish();
            }
        });
			
    	final RelativeLayout share_layout = (RelativeLayout) findViewById(R.id.share_bottom_button);    	
    	ImageView share_icon = (ImageView) share_layout.findViewById(R.id.bottom_button_icon);
    	share_icon.setImageResource(R.drawable.button_bottom_share);
    	share_icon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showShareDialog(v);
            }
        });
    	
    	if (share_templates_ == null) {
    		share_layout.setVisibility(View.GONE);
    	}
    	
    	ProgramInfo pi = (ProgramInfo) findViewById(R.id.program_info);
    	pi.setInfo(recording_.Program, channel_name_, recording_.Program.StarsNum, false, recording_.IsConflict, language_manager_);

        is_genre_color = Constants.HasGenreColor(recording_.Program);     
        genre_color = Constants.GetColorFromGenre(recording_.Program);
    	processProgramDetails();
	}
    
    /**
     * Only the record label gets the active color; the share label keeps its layout color. Either
     * label is skipped if the layout has no text view for it.
     */
    protected void customizeText() {
    	int color_active = getResources().getColor(R.color.record_active);
    	
	    final RelativeLayout record_layout = (RelativeLayout) findViewById(R.id.record_bottom_button);
	    TextView record_text = (TextView) record_layout.findViewById(R.id.bottom_button_text);
	    if (record_text != null) {
	    	record_text.setText(language_manager_.GetString(LocaleStrings.IDS_RECORD_BUTTON));
	        record_text.setTextColor(color_active);
	    }
    	
	    final RelativeLayout share_layout = (RelativeLayout) findViewById(R.id.share_bottom_button);
	    TextView share_text = (TextView) share_layout.findViewById(R.id.bottom_button_text);
	    if (share_text != null) {
	    	share_text.setText(language_manager_.GetString(LocaleStrings.IDS_SHARE_BUTTON));
	    }
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
    
    @Override
    public void DataProcessing(String command, Object result_data) {
                           
        // Kept in the shared field response_, which the handler chosen below reads. A reply that
        // arrives in any other state is stored but never processed.
        response_ = result_data; 

        if (state_ == ETimerActivityState.EPAS_REQUESTING_STREAMING_CAPS) {                           
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    processStreamingCaps();                            
                }
            });                            
        } else if (state_ == ETimerActivityState.EPAS_REQUESTING_SHARE_INFO) {                           
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    processShareTemplates();                            
                }
            });                            
        }                
    }

    @Override
    public void ErrorProcessing(String command, StatusCode error) {
	    http_error_ = error;
	                
	    runOnUiThread(new Runnable() {
	        @Override
	        public void run() {
	            ProcessDataProviderError();
	        }
	    }); 
    }

    /**
     * transcoding_supported_ is set to true before the request. If data_provider_ could not be
     * created, no request is sent and the field stays true, but the intent extra keeps the false
     * value written in onCreate.
     */
    protected void requestStreamingCaps() {
    	transcoding_supported_ = true;
    	
    	if (data_provider_ != null) {
    	    setSupportProgressBarIndeterminateVisibility(true);
    	    state_ = ETimerActivityState.EPAS_REQUESTING_STREAMING_CAPS;    	    
    	    data_provider_.GetStreamingCapabilities();
    	}
    }

    /**
     * A null response_ skips the capability update, but the share-template request still goes out.
     * The request is sent from here so the two calls never overlap on state_ and response_.
     */
    protected void processStreamingCaps() {
    	try {
    	    if (response_ != null) {
    	        ServerCapabilities streaming_caps = (ServerCapabilities) response_;
    	        transcoding_supported_ = streaming_caps.IsPlaybackHlsSupported();
    	        getIntent().putExtra("transcoding_supported", transcoding_supported_);
    	    }
    	    
            requestShareTemplates();

    	} catch(Exception ex) {
    	}
    }
    
    /**
     * Appends a "Header: value" line, with each "/" in the value replaced by ", ", and puts a
     * newline first when valstr already has text. Example: valstr "" with "A/B" gives "Actors: A,
     * B". A null or empty value returns valstr unchanged.
     */
    protected String AddLineToString(String valstr, String res_id, String str_to_add)
    {
    	if (str_to_add != null && !str_to_add.isEmpty()) {
    	    String s = str_to_add.replace("/", ", ");
	        if (!valstr.isEmpty())
	            valstr += "\n";
	        valstr += String.format("%s: %s", language_manager_.GetString(res_id), s);
    	}
    	return valstr;
    }

    /**
     * Walks every channel's program list and returns the first program whose ID equals
     * program_id_, or null if none matches. The outer break stops the search at the first match.
     */
    protected Program getProgram(ChannelIdWithProgramsList epg_data) {
        Program program = null;
                        
        for (ChannelIdWithPrograms cp : epg_data.list()) {            
            for (Program p : cp.Programs.list()) {
                if (p.ID.equals(program_id_)) {
                    program = p;
                    break;
                }
            }
            if (program != null) {
                break;
            }
        }
    
        return program;
    }

    /**
     * With an image URL, the loader thread fetches the image, and updateImage later shows it and
     * builds the description. Without one, the placeholder is shown and the description is built
     * here. Either way the progress indicator is hidden at the end, even after an exception.
     */
    protected void processProgramDetails() {
	    try {
            final ImageView iv = (ImageView) findViewById(R.id.description_image);
	        // Cleared before the loader starts, so an image from an earlier call is not shown
	        // again.
	        programImage = null;
	
	        boolean load_bitmap = recording_.Program.Image != null && !recording_.Program.Image.isEmpty();
	
            if (load_bitmap) {
                BitmapLoader load_bmp = new BitmapLoader();
                load_bmp.start();
            } else {
                programImage = BitmapFactory.decodeResource(getResources(), R.drawable.dvblink_no_program);
            }
            
	        // here we should resort to quirks and manually measure ImageView size
    	    if (programImage != null) {
    	        iv.setImageBitmap(programImage);
	            
	            Point pt = new Point();
	            getWindowManager().getDefaultDisplay().getSize(pt); 
	            
	            // Caps the image at a third of the screen width only when the bitmap is wider than
	            // that. Example: a 1080 px screen and a 500 px bitmap give 360/500 = 0.72, so the
	            // max width is 360. A 300 px bitmap gives 1.2 and is left alone.
	            if (pt.x/3.0 / programImage.getWidth() < 1.0) 
	            {
	                iv.setAdjustViewBounds(true);
	                iv.setMaxWidth(pt.x/3);
	            }

                iv.setVisibility(View.VISIBLE);                
    	    }	    
	        
    	    // With an image URL, the description waits for updateImage, so its text indent can be
    	    // sized to the loaded image.
    	    if (!load_bitmap) {
    	        setProgramDescription();    	        
    	    }
    	    	   
    	    View v = findViewById(R.id.genre_view);
            if (is_genre_color) {
                v.setBackgroundColor(getResources().getColor(genre_color));
            }
    	    
    	    state_ = ETimerActivityState.EPAS_READY;
    	    
    	    supportInvalidateOptionsMenu();
	    } catch(Exception ex) {
	        ex.printStackTrace();
	    }
	    
	    setSupportProgressBarIndeterminateVisibility(false);
    }    

    /**
     * Builds two texts. The short description goes in description_text, with a span sized to the
     * image. The credits (actors, guests, directors, producers, writers and year) go in
     * authors_text. Each credit is added only when it is non-empty, or when the year is positive.
     */
    protected void setProgramDescription() {
        TextView tv = (TextView) findViewById(R.id.description_text);
        String desc_str = "";
        
        if (recording_.Program.ShortDesc != null && !recording_.Program.ShortDesc.isEmpty())
            desc_str += recording_.Program.ShortDesc;            
        
        String ext_str = "";

        // The leading newline makes AddLineToString put one more newline before the first credit.
        // Example: Actors "A/B" gives "\n\nActors: A, B\n".
        ext_str += "\n";
        if (recording_.Program.Actors != null && !recording_.Program.Actors.isEmpty()) {
            ext_str = AddLineToString(ext_str, LocaleStrings.IDS_ACTORS_HEADER, recording_.Program.Actors);
            ext_str += "\n";
        }
        if (recording_.Program.Guests != null && !recording_.Program.Guests.isEmpty()) {
            ext_str = AddLineToString(ext_str, LocaleStrings.IDS_GUESTS_HEADER, recording_.Program.Guests);
            ext_str += "\n";
        }
        if (recording_.Program.Directors != null && !recording_.Program.Directors.isEmpty()) {
            ext_str = AddLineToString(ext_str, LocaleStrings.IDS_DIRECTORS_HEADER, recording_.Program.Directors);
            ext_str += "\n";
        }
        if (recording_.Program.Producers != null && !recording_.Program.Producers.isEmpty()) {
            ext_str = AddLineToString(ext_str, LocaleStrings.IDS_PRODUCERS_HEADER, recording_.Program.Producers);
            ext_str += "\n";
        }
        if (recording_.Program.Writers != null && !recording_.Program.Writers.isEmpty()) {
            ext_str = AddLineToString(ext_str, LocaleStrings.IDS_WRITERS_HEADER, recording_.Program.Writers);
            ext_str += "\n";
        }
        if (recording_.Program.Year > 0) {
            String local =
                    String.format(Locale.getDefault(),"%d", recording_.Program.Year );
            ext_str = AddLineToString(ext_str, LocaleStrings.IDS_YEAR_HEADER, local);            
        }				        			
        
        Display display = getWindowManager().getDefaultDisplay();
        Point pt = new Point();
        display.getSize(pt);
        
        ImageView iv = (ImageView) findViewById(R.id.description_image);
        
        // The image view is measured against the display size, so its measured width and height
        // are available before layout.
        iv.measure(pt.x, pt.y);

        float margin = getResources().getDimension(R.dimen.child_margin);
        float wd = iv.getMeasuredWidth() + margin;
        float ht = iv.getMeasuredHeight() + margin;
        float text_spacing = tv.getPaint().getFontSpacing(); 
        
        // Counts how many text lines fit beside the image. Example: a 200 px image, a 16 px margin
        // and 40 px font spacing give 216/40, so 5 lines, each indented by the image width plus
        // the margin.
        int lines = (int)(ht/text_spacing);
        
        SpannableString ss = new SpannableString(desc_str);
        ss.setSpan(new InfoLeadingMarginSpan2(lines, (int)wd), 0, ss.length(), 0);
        tv.setText(ss);

        TextView tv_auth = (TextView) findViewById(R.id.authors_text);
        tv_auth.setText(ext_str);
    }
    
    /**
     * May be called from the loader thread, so view work is posted to the UI thread. The
     * description is rebuilt there so its indent matches the new image.
     */
    public void updateImage(final Bitmap bmp) {
	    programImage = bmp;
	    runOnUiThread(new Runnable() {
	        @Override
	        public void run() {
	            try {
	                ImageView iv = (ImageView) findViewById(R.id.description_image);
	                iv.setImageBitmap(programImage);
	
	                Point pt = new Point();
	                getWindowManager().getDefaultDisplay().getSize(pt);
	
	                // Applies the same one-third-of-screen width cap as processProgramDetails.
	                if (pt.x/3.0 / programImage.getWidth() < 1.0) {
	                    iv.setAdjustViewBounds(true);
	                    iv.setMaxWidth(pt.x/3);
	                }
	
                    iv.setVisibility(View.VISIBLE);
	
	                setProgramDescription();
	            } catch(Exception ex) {
	                ex.printStackTrace();
	            }
	        }
	    });
	}
		
    /**
     * Downloads the program image off the UI thread. A failed connection, a read error or an
     * undecodable stream all fall back to the placeholder drawable, so updateImage always gets a
     * bitmap.
     */
    class BitmapLoader extends Thread {
        @Override
        public void run() {
            try {
                URL url = new URL(recording_.Program.Image);
                URLConnection connection = url.openConnection();
                connection.setDoInput(true);

                if (connection != null) {
                    InputStream input = connection.getInputStream();
                    if (input != null) {                                    
                        programImage = BitmapFactory.decodeStream(input);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (programImage == null) {
                programImage = BitmapFactory.decodeResource(getResources(), R.drawable.dvblink_no_program);
            } 

            updateImage(programImage);
        }
    }
    
    /**
     * The request order is EPAS_NONE, then EPAS_REQUESTING_STREAMING_CAPS, then
     * EPAS_REQUESTING_SHARE_INFO, then EPAS_READY. DataProcessing acts only on the two requesting
     * states.
     */
    enum ETimerActivityState
    {        
        EPAS_NONE,
        EPAS_REQUESTING_STREAMING_CAPS,
        EPAS_REQUESTING_SHARE_INFO,        
        EPAS_READY
    }
    
    /**
     * Any data-provider error ends the request sequence. The state goes to EPAS_READY and no
     * further request is made, so the share button stays hidden when the error happens before
     * templates arrive.
     */
    protected void ProcessDataProviderError() {
	    try {
	        String msg = String.format("%s", language_manager_.ErrorToString(http_error_));
	        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
	        state_ = ETimerActivityState.EPAS_READY;
            setSupportProgressBarIndeterminateVisibility(false);
	    } catch(Exception ex) {
	    }
    }
    
    /**
     * Shows a long toast that joins the localized error caption and the invalid-end-time message.
     */
    protected void showRecordingAlert() {        
        String msg = String.format("%s. %s", language_manager_.GetString(LocaleStrings.IDS_CAPTION_ERROR), 
                                              language_manager_.GetString(LocaleStrings.IDS_END_TIME_INVALID_MSG));
        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();        
    }

    @Override
    protected void initializeSettings() {
        settings_ = new SettingsManager(this);
        
        int theme = settings_.getValue("color_theme", 0);
        // A stored color theme of 0 selects the default theme; any other value selects the light
        // one.
        themeId = (theme == 0) ? R.style.AppTheme : R.style.AppTheme_Ligth;
        
        language_manager_ = new LanguageManager(this);        
        language_manager_.LoadLanguage(Constants.LanguageDirectory, settings_.getLanguage());

        serverSettings = settings_.getServerSettings();
        
        // on creation check if settings were properly entered
        try {
            data_provider_ = null;
            // If the constructor throws, the user sees the invalid-server toast and data_provider_
            // stays null. requestStreamingCaps checks for that.
            data_provider_ = new AdviserDataProvider(serverSettings, this);
        } catch (Exception ex) {
            Toast.makeText(this, language_manager_.GetString(LocaleStrings.IDS_SERVER_NAME_INVALID_MSG), Toast.LENGTH_SHORT).show();
            System.out.println(ex.getMessage());
            data_provider_ = null;
        }
    }      
    
    /**
     * Builds a dialog listing the share template names, sized by getDropDownWidth, with its
     * top-left corner at the anchor's screen position. Tapping a row starts sharing for that
     * template index and dismisses the dialog.
     */
    protected void showShareDialog(View anchor) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        
        LinearLayout popup_layout = (LinearLayout) getLayoutInflater().inflate(R.layout.pop_up_window,
                (ViewGroup) findViewById(R.id.pop_up_window));
    
        ListView list = (ListView) popup_layout.findViewById(R.id.pop_up_list_view);
        builder.setView(popup_layout);
        final AlertDialog dialog = builder.create();
        
        RelativeLayout row_layout = (RelativeLayout) getLayoutInflater().inflate(R.layout.profiles_row,
                (ViewGroup) findViewById(R.id.profiles_row));
        TextView row_text = (TextView) row_layout.findViewById(R.id.profiles_row_text);
        
        ArrayList<String> names = new ArrayList<String>(share_templates_.size());
        for (int idx = 0; idx < share_templates_.size(); ++idx) {
            String name = share_templates_.get(idx).Name;
            // idx always equals the current size, so this appends in template order, and list
            // positions match share_templates_ indices.
            names.add(idx, name);
        }
        String strings[] = new String[names.size()];
        strings = names.toArray(strings);
            
        final ImageView row_delete = (ImageView) row_layout.findViewById(R.id.profiles_row_delete);
        
        int wd = getDropDownWidth(row_text, strings, row_delete);
    
        ShareTemplatesAdapter adapter = new ShareTemplatesAdapter(this, null, strings);
        list.setAdapter(adapter);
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
    
        int[] coord = new int[]{0, 0};
        anchor.getLocationOnScreen(coord);
        
        // The width, gravity and position are applied after show(), copied over the dialog
        // window's current attributes.
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(dialog.getWindow().getAttributes());
        lp.width = wd;
        lp.gravity = Gravity.TOP | Gravity.START;
        lp.x = coord[0];
        lp.y = coord[1];
        dialog.getWindow().setAttributes(lp);
    }
    
    /**
     * The template's Text is filled in from the recording's title, subname, start time and channel
     * name, then sent as plain text through a chooser. The template Name becomes the subject.
     */
    protected void startShareActivity(int idx) {
        String share_string = share_templates_.get(idx).Text;
        ShareInfoFormatter fmt = new ShareInfoFormatter(this, recording_.Program.Title, recording_.Program.Subname, recording_.Program.StartTime, channel_name_);
        share_string = fmt.FormatShareString(share_string);
        
        share_intent_ = new Intent(Intent.ACTION_SEND);
        share_intent_.setType("text/plain");
        share_intent_.putExtra(Intent.EXTRA_SUBJECT, share_templates_.get(idx).Name);        
        share_intent_.putExtra(Intent.EXTRA_TEXT, share_string);
        
        startActivity(Intent.createChooser(share_intent_, language_manager_.GetString(LocaleStrings.IDS_SHARE_SELECT_DLG_TITLE)));
    }
    
    /**
     * Uses data_provider_ without a null check. It is reached only from processStreamingCaps,
     * which runs only after a capability request has gone through the provider.
     */
    protected void requestShareTemplates() {
        setSupportProgressBarIndeterminateVisibility(true);
        state_ = ETimerActivityState.EPAS_REQUESTING_SHARE_INFO;
        data_provider_.GetShareTemplates();
    }
    
    /**
     * Clears the progress indicator and ends the request sequence before parsing, so a parse
     * failure still leaves the state at EPAS_READY. A reply that is not an XmlCommandResponse is
     * ignored without a message.
     */
    protected void processShareTemplates() {
        try {
            setSupportProgressBarIndeterminateVisibility(false);
            state_ = ETimerActivityState.EPAS_READY;

            if (response_ != null && response_ instanceof XmlCommandResponse) {
                XmlCommandResponse cmd_response = (XmlCommandResponse) response_;
                if (cmd_response.IsSuccess()) {                    
                    GetShareTemplatesResponse templates = (GetShareTemplatesResponse) Serializer.deserialize(cmd_response.Params, GetShareTemplatesResponse.class);
                    if (templates != null) {
                        share_templates_ = templates.Templates;                        
                        if (share_templates_ != null) {
                            // show share button
                            ((RelativeLayout) findViewById(R.id.share_bottom_button)).setVisibility(View.VISIBLE);                            
                        }                        
                    }                    
                } else {
                    Toast.makeText(this, language_manager_.GetString(LocaleStrings.IDS_GENERAL_ERROR_MSG), Toast.LENGTH_SHORT).show();
                }
            }
    	} catch(Exception ex) {
    	}
    }
}
