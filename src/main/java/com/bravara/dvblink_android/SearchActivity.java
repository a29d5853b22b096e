/*
 * Lets the user search the programme guide by text, with one channel (or all of them) and a set of
 * genre categories, and shows the matches as rows sorted by start time. onCreate restores the
 * saved categories and search text, then asks data_provider_ for the channel list. Every request
 * sets state_ first, because DataProcessing uses state_ to decide on the UI thread how to read
 * response_: as channels, as search results, or as a finished schedule add. A search is only sent
 * once channels_id exists. Choices and search text are saved in settings_ so they return on the
 * next visit.
 */
package com.bravara.dvblink_android;

import DVBLink.DVBLink.R;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.os.Bundle;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SearchView;
import android.widget.SearchView.OnQueryTextListener;
import android.widget.TextView;
import android.widget.Toast;

import com.bravara.dvblink_common.ByPatternSchedule;
import com.bravara.dvblink_common.Channel;
import com.bravara.dvblink_common.ChannelIDList;
import com.bravara.dvblink_common.ChannelIdWithPrograms;
import com.bravara.dvblink_common.ChannelIdWithProgramsList;
import com.bravara.dvblink_common.ChannelsList;
import com.bravara.dvblink_common.ChannelsRequest;
import com.bravara.dvblink_common.EpgSearcher;
import com.bravara.dvblink_common.Program;
import com.bravara.dvblink_common.ProgramsList;
import com.bravara.dvblink_common.Schedule;
import com.bravara.dvblink_common.StatusCode;
import com.bravara.dvblink_common.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Locale;

public class SearchActivity extends BasePopupActivity {
	/**
	 * Converted to pixels in onCreate by screen density; at a density of 2.0 this gives 150 px.
	 */
	final double timer_item_height_dp_ = 75.0;
	int timer_item_height_;
	/**
	 * Passed to startActivityForResult when a result row is opened, and matched in
	 * onActivityResult.
	 */
	final int program_activity_req_code = 100;
	public Bitmap record_bmp_;
	public Bitmap record_series_bmp_;
	/**
	 * Parallel to channels_id, index for index; index 0 is the synthetic all-channels entry. Both
	 * stay null until the channel response is processed.
	 */
	String[] channels_name;
	String[] channels_id;
	final int channels_dialog_mode = 0;
	final int categories_dialog_mode = 1;
	/**
	 * Caps how many programmes are collected from one search response before sorting.
	 */
	final int results_limit = 100;
	/**
	 * One flag per entry of Genres.keywords(), at the same index; allocated by
	 * restoreCheckedCategories.
	 */
	boolean[] checked_categories;
	/**
	 * Index into channels_id and channels_name; 0 selects the all-channels entry.
	 */
	int checked_channel = 0;
	boolean has_checked_categories = false;
	/**
	 * Set when a search response is shown and cleared when a new search starts; the add-record
	 * icon acts only while it is true.
	 */
	boolean has_search_result = false;
	public String string_to_search_ = "";
	static final String STRING_TO_SEARCH = "STRING_TO_SEARCH";
	static final String CHECKED_CATEGORIES_KEY = "CHECKED_CATEGORIES_KEY";
	static final String CHECKED_CHANNELS_KEY = "CHECKED_CHANNELS_KEY";
	//channels
	HashMap<String, Channel> channels_ = new HashMap<String, Channel>();
	
	/**
	 * Marks which request is in flight, so the shared callbacks know what the response holds.
	 */
	enum ESearchActivityState {
		ESAS_NONE,
		ESAS_REQUESTING_CHANNELS_INFO,
		ESAS_REQUESTING_SEARCH_RESULTS,
		ESAS_ADD_SCHEDULE,
		ESAS_READY
	};
	
	ESearchActivityState state_;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.search_activity);
		//init genres
		Genres.init(language_manager_);
		
		//convert height in dp to pix
		timer_item_height_ = (int) (timer_item_height_dp_ * getResources().getDisplayMetrics().density);
		
		// Must run before any search or categories dialog, because it allocates
		// checked_categories.
		restoreCheckedCategories();
		
		setTitle(language_manager_.GetString(LocaleStrings.IDS_SEARCH_PROGRAMS_PAGE_TITLE));
		
		//get record icon
		record_bmp_ = BitmapFactory.decodeResource(getResources(), R.drawable.flag_reconce_light);
		//get repeat record icon
		record_series_bmp_ = BitmapFactory.decodeResource(getResources(), R.drawable.flag_recseries_light);
		
		clearSearchResults();
		
		//restore string to search from last time
		string_to_search_ = settings_.getString(STRING_TO_SEARCH);
		
		// The anonymous Runnable needs a final copy of the field's current value.
		final String final_string = string_to_search_;
	    final SearchView search = (SearchView) findViewById(R.id.search_edit_text);
	    
	    // Restore search string
	    search.post(new Runnable() {
	        @Override
	        public void run() {
	            search.setQuery(final_string, false);
	        }
	    });
	    
		 // Finds the SearchView's inner text field by its platform resource name so its colour and
		 // gravity can be set.
		 int id = getBaseContext().getResources().getIdentifier("android:id/search_src_text", null, null);
	    TextView textView = (TextView) search.findViewById(id);
	    
	    // Set text color
	    textView.setTextColor(search.getContext().getResources().getColor(R.color.black));
	    
	    textView.setGravity(Gravity.FILL);
		
		search.setOnQueryTextListener(new OnQueryTextListener() {
			@Override
			public boolean onQueryTextSubmit(String query) {
				startSearch(query);
				// Returning false leaves the SearchView's own submit handling in place after the
				// search starts.
				return false;
			}
			
			@Override
			public boolean onQueryTextChange(String newText) {
				return false;
			}
		}); 
		
		//search icon
		ImageView start;
		start = (ImageView) findViewById(R.id.search_icon);
		start.setOnClickListener(new View.OnClickListener() {
    		@Override
    		public void onClick(View v) {
    			// The no-argument overload hides the keyboard and reads the current query before
    			// searching.
    			startSearch();
    		}
    	});
		
		LinearLayout channelsLayout;
		channelsLayout = (LinearLayout) findViewById(R.id.search_channels_layout);
		// The background is plain only when checked_channel is -1 and blue otherwise.
		channelsLayout.setBackgroundResource((checked_channel == -1) ? R.drawable.spinner_background : R.drawable.spinner_background_blue );
		TextView channelsText = (TextView) channelsLayout.findViewById(R.id.channels_spinner_text);
		channelsText.setText(language_manager_.GetString(LocaleStrings.IDS_CHANNELS));
		channelsLayout.setOnClickListener(new View.OnClickListener() {
    		@Override
    		public void onClick(View v) {
    			showChannelsDialog(channels_name, checked_channel, v);
    		}

		});
		
		LinearLayout categoriesLayout;
		categoriesLayout = (LinearLayout) findViewById(R.id.search_categories_layout);
		// Blue when the restored settings checked at least one category.
		categoriesLayout.setBackgroundResource((has_checked_categories == false) ? R.drawable.spinner_background : R.drawable.spinner_background_blue);
		TextView categoriesText = (TextView) categoriesLayout.findViewById(R.id.categories_spinner_text);
		categoriesText.setText(language_manager_.GetString(LocaleStrings.IDS_CATEGORIES));
		categoriesLayout.setOnClickListener(new View.OnClickListener() {
    		@Override
    		public void onClick(View v) {
    			showCategoriesDialog(v);
    		}
    	});
		
		TextView resultsLabel = (TextView) findViewById(R.id.search_results_label);
		resultsLabel.setText(language_manager_.GetString(LocaleStrings.IDS_SEARCH_RESULTS));
		// Moving focus to the label keeps the search view from starting focused.
		resultsLabel.setFocusable(true);
	    resultsLabel.requestFocus();
		
		ImageView addRecordImage;
		addRecordImage = (ImageView) findViewById(R.id.add_record);
		addRecordImage.setOnClickListener(new View.OnClickListener() {
    		@Override
    		public void onClick(View v) {
    			// A pattern schedule is built from the last search text and filters, so it is
    			// offered only after results were shown.
    			if (has_search_result == true)
    				onAddSchedule();
    		}
    	});

		
		TextView limitText = (TextView) findViewById(R.id.limit_text);
		limitText.setText(language_manager_.GetString(LocaleStrings.IDS_SEARCH_LIMIT_TEXT));

		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

	    // Size and position the popup relative to the screen
	    Display display = getWindowManager().getDefaultDisplay();
	    Point size = new Point();
	    display.getSize(size);
	    
	    int width = size.x;
	    int height = size.y;

	    // Places the popup at one eighth of the screen width, spanning seven eighths, 100 px from
	    // the top; on a 1080x1920 screen: x=135, width=945, y=100, height=1820.
	    WindowManager.LayoutParams params = getWindow().getAttributes();
	    params.x = width / 8;
	    params.height = height - 100;
	    params.width = width * 7 / 8;
	    params.y = 100;
	    
	    getWindow().setAttributes(params);
	    setFinishOnTouchOutside(true);
		
	    // The caller sees RESULT_OK only after ProgramActivity reports that a recording was added.
	    setResult(RESULT_CANCELED, getIntent());
	    
		state_ = ESearchActivityState.ESAS_NONE;
		// Channels are fetched first; startSearch sends nothing while channels_id is null.
		requestChannels();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		if (requestCode == program_activity_req_code && (resultCode == ProgramActivity.return_record_once || resultCode == ProgramActivity.return_record_serie)) {
			setResult(RESULT_OK, getIntent());
			clearSearchResults();
			DoSearch();
		}
	}
	
	@Override
	public void DataProcessing(String command, Object result_data) {
		response_ = result_data;
		if (state_ == ESearchActivityState.ESAS_REQUESTING_SEARCH_RESULTS) {
			runOnUiThread(new Runnable() {
	            public void run() {
	            	processSearchResponse();
	            }
        	});
		} else if (state_ == ESearchActivityState.ESAS_REQUESTING_CHANNELS_INFO) {
			runOnUiThread(new Runnable() {
	            public void run() {
	            	processChannelsResponse();
	            }
        	});
		} else if (state_ == ESearchActivityState.ESAS_ADD_SCHEDULE) {
			final Activity activity = this;
			runOnUiThread(new Runnable() {
	            public void run() {
	            	setSupportProgressBarIndeterminateVisibility(false);
	            	state_ = ESearchActivityState.ESAS_READY;
	        		Toast.makeText(activity, language_manager_.GetString(LocaleStrings.IDS_SEACRCH_SCHEDULE_SUCCESS), Toast.LENGTH_LONG).show();
	            }
        	});
		}
	}

	@Override
	public void ErrorProcessing(String command, StatusCode error) {
		http_error_ = error;
		runOnUiThread(new Runnable() {
            public void run() {
            	ProcessDataProviderError();
            }
    	});
	}
	
	protected void requestChannels() {
		// Without a data provider no request is made, and the channel arrays stay null.
		if (data_provider_ != null) {
			setSupportProgressBarIndeterminateVisibility(true);
			state_ = ESearchActivityState.ESAS_REQUESTING_CHANNELS_INFO;
			data_provider_.GetChannels(new ChannelsRequest());
		}
	}

	@SuppressWarnings("unchecked")
	private void processChannelsResponse() {
		try {
			setSupportProgressBarIndeterminateVisibility(false);
			
			if (response_ != null) {
				ArrayList<String> arStrings = new ArrayList<String>();
				ArrayList<String> arIds = new ArrayList<String>();
				
				//add "All channels" to the head of list
				{
					Channel ch = new Channel();
					// The empty ID marks the entry that startSearch expands into every real
					// channel ID.
					ch.ID = "";
					ch.Name = language_manager_.GetString(LocaleStrings.IDS_ALL_CHANNELS);
					arStrings.add(ch.Name);
					arIds.add(ch.ID);
					channels_.put(ch.ID, ch);
				}
				
				ChannelsList channels = (ChannelsList)response_;
				//fill lists
				for(Channel ch : channels.list()) {
					channels_.put(ch.ID, ch);
					arStrings.add(ch.Name);
					arIds.add(ch.ID);
				}
				channels_name = arStrings.toArray(new String[arStrings.size()]);
				channels_id = arIds.toArray(new String[arIds.size()]);
				
				// Restore checked channels (after appending) 
				restoreCheckedChannels();
			}
		} catch (Exception e) {}
	}
	
	protected void clearSearchResults() {
		LinearLayout ll;
		ll = (LinearLayout) findViewById(R.id.search_results_list);
		ll.removeAllViews();
	}

	protected void DoSearch() {
		if (data_provider_ != null) {
			setSupportProgressBarIndeterminateVisibility(true);
			state_ = ESearchActivityState.ESAS_REQUESTING_SEARCH_RESULTS;
			
			EpgSearcher es = new EpgSearcher(string_to_search_);
			data_provider_.SearchEpg(es);
		}
	}
	
	protected static int ComparePrograms(Program x, Program y) {
		// Compares with relational tests rather than subtraction, so the result is always -1, 0 or
		// 1 whatever the gap.
		return x.StartTime == y.StartTime ? 0 : (x.StartTime > y.StartTime) ? 1 : -1;
	}

	protected static int ComparePrograms(ProgramWithChannelId x, ProgramWithChannelId y) {
		return x.StartTime == y.StartTime ? 0 : (x.StartTime > y.StartTime) ? 1 : -1;
	}
	
	/**
	 * Pairs a programme with the channel it came from. The response groups programmes by channel,
	 * and flattening them into one sorted list would otherwise lose that link. StartTime is copied
	 * for sorting.
	 */
	public class ProgramWithChannelId {
		public ProgramWithChannelId(Program _program, String _channelId) {
			program = _program;
			channelId = _channelId;
			
			StartTime = _program.StartTime;
		}
		public Program program;
		public String channelId;
		public long StartTime;
	}
	
	public class ProgramsWithChannelId {
		public ArrayList<ProgramWithChannelId> programs;
		public ProgramsWithChannelId() {
			programs = new ArrayList<ProgramWithChannelId>();
		}
		public void AddRange(ProgramsList _programs, String _channelId) {
			for (Program p : _programs.list()) {
				programs.add(new ProgramWithChannelId(p, _channelId));
			}
		}
		/**
		 * The limit applies to the total size of programs, not to this call's additions: with 95
		 * already held and a limit of 100, at most 5 are added. The check follows each add.
		 */
		public void AddRange(ProgramsList _programs, String _channelId, int limit) {
			for (Program p : _programs.list()) {
				programs.add(new ProgramWithChannelId(p, _channelId));
				if (programs.size() >= limit) {
					break;
				}
			}
		}
		/**
		 * Orders by ascending start time.
		 */
		public void Sort() {
			Collections.sort(programs, new Comparator<ProgramWithChannelId>() {
		           @Override 
		           public int compare(ProgramWithChannelId p1, ProgramWithChannelId p2) {
		               return (int) (p1.StartTime - p2.StartTime);
		           }
		    });
		}
	}	
	
	protected void processSearchResponse() {
		// State returns to ready before parsing, so later callbacks are not routed here again.
		state_ = ESearchActivityState.ESAS_READY;
		setSupportProgressBarIndeterminateVisibility(false);

		try {
			if (response_ != null) {
				ChannelIdWithProgramsList epg_data = (ChannelIdWithProgramsList)response_;
					
				LinearLayout ll;
				ll = (LinearLayout) findViewById(R.id.search_results_list);
				ll.removeAllViews();
				
				// Set even when the response holds no programmes, so the add-record icon also
				// works after an empty search.
				has_search_result = true;
				
				// Programmes are cut to results_limit in response order and sorted afterwards. The
				// rows kept are the first 100 received, then shown earliest first.
				if (epg_data.size() > 0) {
					ProgramsWithChannelId programs = new ProgramsWithChannelId();
					for (ChannelIdWithPrograms ciwp : epg_data.list()) {
						programs.AddRange(ciwp.Programs, ciwp.ChannelId, results_limit);
						if (programs.programs.size() >= results_limit) {
							break;
						}
					}
					Collections.sort(programs.programs, new Comparator<ProgramWithChannelId>() {
				           @Override 
				           public int compare(ProgramWithChannelId p1, ProgramWithChannelId p2) {
				               return ComparePrograms(p1, p2);
				           }
				    });
					
					for (ProgramWithChannelId p : programs.programs) {
						// Programmes whose channel ID is not in channels_ get no row. The final
						// channel is captured by the row's click listener.
						final Channel ch = this.channels_.get(p.channelId);
						if (ch != null) {
							ProgramInfo pi = new ProgramInfo(this, p.program, ch.Name);
							ll.addView(pi, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
							
							pi.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									startProgramInfo((ProgramInfo)v, ch);
								}});
							}
						}
				}
				else {
					Toast.makeText(this, language_manager_.GetString(LocaleStrings.IDS_PROGRAM_NOT_FOUND_MSG), Toast.LENGTH_SHORT).show();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}	
	}
	
	protected void startProgramInfo(ProgramInfo pi, Channel ch) {
		// ProgramActivity receives the channel's IDs and name and the programme ID. Its result
		// code comes back to onActivityResult under program_activity_req_code.
		Intent i = new Intent();
		i.setClass(this, ProgramActivity.class);
		
		i.putExtra("channel_id", ch.ID);
		i.putExtra("dvblink_channel_id", ch.DVBLinkID);
		i.putExtra("channel_name", ch.Name);
		i.putExtra("program_id", pi.program_.ID);
		i.putExtra("social_supported", false);
		i.putExtra("is_genre_color", false);
		i.putExtra("adviser_mode", false);
		
		startActivityForResult(i, program_activity_req_code);
	}
	
	protected void ProcessDataProviderError() {
		try {
			String msg = language_manager_.ErrorToString(http_error_);
			
			Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
	        // Whatever request failed, the activity returns to ready and the spinner stops.
	        state_ = ESearchActivityState.ESAS_READY;
			setSupportProgressBarIndeterminateVisibility(false);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
    /**
     * Shows the channel list as a title-less popup whose top-left corner sits on the anchor view.
     * Its width comes from getDropDownWidth over all channel names.
     */
    protected void showChannelsDialog(final String[] strings, int selected, final View anchor) {
    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
    	
    	LayoutInflater inflater = getLayoutInflater();
    	LinearLayout ll = (LinearLayout) inflater.inflate(R.layout.pop_up_window, (ViewGroup) findViewById(R.id.pop_up_window));
    	ListView list = (ListView) ll.findViewById(R.id.pop_up_list_view);
    	    	
        builder.setView(ll);
        
    	final AlertDialog dialog = builder.create();
    	
    	// Calculate preferred drop down width
    	RelativeLayout rl = (RelativeLayout) getLayoutInflater().inflate(R.layout.spinner_row, (ViewGroup) findViewById(R.id.spinner_row));
    	TextView tv = (TextView) rl.findViewById(R.id.spinner_row_text);
    	// Text is black only when selected is -1 and blue otherwise.
    	tv.setTextColor(getResources().getColor((selected == -1) ? R.color.black : R.color.blue));
    	ImageView iv = (ImageView) rl.findViewById(R.id.spinner_row_icon);
    	
    	int wd = getDropDownWidth(tv, strings, iv);
    	
    	
    	list.setAdapter(new TextIconAdapter(this, strings, null, selected));
        list.setOnItemClickListener(new OnItemClickListener() {
    		@Override
    		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    			// The adapter lists strings in channels_name order, so position is also the index
    			// into channels_id.
    			onChannelChanged(position, anchor);
    			dialog.dismiss();
    		} 	
    	});
        
        // Show the dialog before actual positioning to get actual dimensions
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCanceledOnTouchOutside(true);
        
        dialog.show();
        
        // Calculate position of anchor (drop down) view in screen coordinates
        int[] coord = new int[] { 0, 0 };
        anchor.getLocationOnScreen(coord);
        
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        // The dialog's attributes are copied after show and only width, gravity and position are
        // replaced, so the rest of the window's settings stay.
        lp.copyFrom(dialog.getWindow().getAttributes());
        lp.width = wd;
        lp.gravity = Gravity.TOP | Gravity.START;
        lp.x = coord[0];
        lp.y = coord[1]; 
        
        dialog.getWindow().setAttributes(lp);
    }    
    
    /**
     * Shows every genre keyword with a check state taken from checked_categories, anchored like
     * the channels popup. Its width is the widest keyword's text width plus the extra_popup_width
     * dimension.
     */
    protected void showCategoriesDialog(View anchor) {
    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
    	
    	LayoutInflater inflater = getLayoutInflater();
    	LinearLayout ll = (LinearLayout) inflater.inflate(R.layout.pop_up_window, (ViewGroup) findViewById(R.id.pop_up_window));
    	
    	ListView list = (ListView) ll.findViewById(R.id.pop_up_list_view);
    	list.setClickable(true);
    	
        builder.setView(ll);

        RelativeLayout v = (RelativeLayout) getLayoutInflater().inflate(R.layout.checker_row, (ViewGroup) findViewById(R.id.checker_row));
        TextView tv = (TextView) v.findViewById(R.id.checker_row_text);
        
        AlertDialog dialog = builder.create();
        
        list.setAdapter(new CheckerAdapter(this, Genres.keywords(), checked_categories));

        int wd = Common.calcTextWidth(tv, Genres.keywords());
        
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCanceledOnTouchOutside(true);
        // The choice is saved, and the button background updated, only when the dialog is
        // cancelled, by touching outside or pressing back.
        dialog.setOnCancelListener(
    		new DialogInterface.OnCancelListener()
            {
    			public void onCancel(DialogInterface dialog)
    			{
                    saveCheckedCategories();
    			}
            }
    	); 
        dialog.show();
        
        // Calculate position of anchor (drop down) view in screen coordinates
        int[] coord = new int[] { 0, 0 };
        anchor.getLocationOnScreen(coord);
        
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(dialog.getWindow().getAttributes());
        float extra_width = getResources().getDimension(R.dimen.extra_popup_width);
        lp.width = (int) extra_width + wd;
        lp.gravity = Gravity.TOP | Gravity.START;
        lp.x = coord[0];
        lp.y = coord[1]; 

        dialog.getWindow().setAttributes(lp);	
    }	
    
    /**
     * Hides the keyboard before searching. If nothing has focus, the search view is focused first
     * so there is a window token to hide it from, where it takes the focus.
     */
    protected void startSearch() {
    	SearchView search;
		search = (SearchView) findViewById(R.id.search_edit_text);
		
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

		if (getCurrentFocus() != null) {
		     imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),0);
		} else {
    		search.requestFocus();
    		// When the search view takes no focus either, no keyboard is shown to hide.
    		if (getCurrentFocus() != null)
    			imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),0);
    	}
		// Keeps the keyboard from reappearing once the search starts.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    	String query = search.getQuery().toString();
    	
    	startSearch(query);
    }
    
    /**
     * Saves the text before it is checked, so even a rejected query returns on the next visit. It
     * needs at least three characters after trimming: "ab " trims to "ab", length 2, and shows the
     * error toast. has_search_result is cleared so the add icon waits for the new results.
     */
    protected void startSearch(String query) {
    	// Save search string to settings.
    	string_to_search_ = query;
    	settings_.setString(STRING_TO_SEARCH, string_to_search_);
    	
    	has_search_result = false;
    	
    	if (string_to_search_ == null) {
			Toast.makeText(this, language_manager_.GetString(LocaleStrings.IDS_SEARCH_KEYWORDS_ERROR_MSG), Toast.LENGTH_SHORT).show();
		}
		else { 
			String s = query.trim();
			if (s == null) {
				Toast.makeText(this, language_manager_.GetString(LocaleStrings.IDS_SEARCH_KEYWORDS_ERROR_MSG), Toast.LENGTH_SHORT).show();
			}
			else if (s.length() < 3) {
				Toast.makeText(this, language_manager_.GetString(LocaleStrings.IDS_SEARCH_KEYWORDS_ERROR_MSG), Toast.LENGTH_SHORT).show();	
			}
			else {
				// The search names the chosen channels, so it waits until the channel list has
				// arrived.
				if (data_provider_ != null && channels_id != null) {
					setSupportProgressBarIndeterminateVisibility(true);
					state_ = ESearchActivityState.ESAS_REQUESTING_SEARCH_RESULTS;
					
					ChannelIDList channels_ids = new ChannelIDList();
					// Index 0 expands into every real channel ID, indices 1 to length-1; any other
					// index sends just that channel.
					if (checked_channel != 0) {
						channels_ids.add(channels_id[checked_channel]);
					}
					else {
						for(int idx = 1; idx < channels_id.length; idx++) {
							channels_ids.add(channels_id[idx]);
						}
					}
					
					// Each checked keyword's bits from Genres.fromString are ORed together; with
					// nothing checked the mask stays 0.
					long genre_flags = 0;
					
					for(int idx = 0; idx < checked_categories.length; idx++) {
						if (checked_categories[idx] == true) {
							genre_flags |= Genres.fromString(Genres.keywords()[idx]);
						}
					}
					
					EpgSearcher es = new EpgSearcher(channels_ids, string_to_search_, genre_flags);
					data_provider_.SearchEpg(es);
				}
			}
		}
    }
    
	/**
	 * One result row, inflated into itself from search_program_info; update fills it from program_
	 * and the channel name given to it.
	 */
	protected class ProgramInfo extends RelativeLayout {
		protected Program program_;
		protected String channel_name_;
		public ProgramInfo(Context context, Program prg, String _channel_name) {
			super(context);
			program_ = prg;
			channel_name_ = _channel_name;
			
			LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			inflater.inflate(R.layout.search_program_info, this);
			
			update();
		}
		
		protected void update() {
			RelativeLayout layout = (RelativeLayout) findViewById(R.id.program_info_layout);
			
			// Genre color line
			View genre_line = (View) findViewById(R.id.genre_line);
			if (genre_line != null) {
				if (Constants.HasGenreColor(program_)) {
					genre_line.setVisibility(View.VISIBLE);
					
					int color = getResources().getColor(Constants.GetColorFromGenre(program_));
					genre_line.setBackgroundColor(color);					
				} else {
					genre_line.setVisibility(View.INVISIBLE);
				}
			}
			
	        TextView tv;
	        tv = (TextView) layout.findViewById(R.id.title_text);
	        tv.setText(program_.Title == null ? "" : program_.Title);
	        
			// show High Definition icon
		    ImageView iv = (ImageView)layout.findViewById(R.id.hd_image);
			iv.setVisibility(program_.IsHdtv ? View.VISIBLE : View.INVISIBLE);
	        
	        // Joins subtitle and season/episode: Subname "Pilot", season 2, episode 5 gives "Pilot
	        // |  <season label> 2 , <episode label> 5" after trimming. A missing subtitle leaves
	        // only the season/episode part, and empty text hides the view.
	        String text = program_.Subname == null ? "" : program_.Subname;
	        String ES = "";

	        if (program_.SeasonNum != 0) {
		        ES += String.format("%s %d ", language_manager_.GetString(LocaleStrings.IDS_SEASON), program_.SeasonNum);
	        }
	        
	        if (program_.EpisodeNum != 0) {
	        	if (program_.SeasonNum != 0) {
	        		ES += ", ";
	        	}
		        ES += String.format("%s %d ", language_manager_.GetString(LocaleStrings.IDS_EPISODE), program_.EpisodeNum);	
	        }
	        
	        if (text.isEmpty() == true) {
	        	text += ES; 
	        }
	        else {
	        	if (ES.isEmpty() == false) {
	        		text += "  |  ";
	        		text += ES;
	        	}
	        }
	        
	        // Trim result text
	        text = text.trim();
	        	
	        TextView episodeText = (TextView) findViewById(R.id.episode_text);
	        if (text.isEmpty() == true) {
	        	episodeText.setVisibility(View.GONE);
	        }
	        else {
	        	episodeText.setVisibility(View.VISIBLE);
	        	episodeText.setText( text);
	        }
	        
	        ImageView recordImage = (ImageView) findViewById(R.id.record_image);
	        // A series recording takes precedence over a single recording when both flags are set.
	        if (program_.IsRepeatRecord) {
				recordImage.setVisibility(View.VISIBLE);
				recordImage.setImageResource(R.drawable.flag_recseries_light);
	        } else if (program_.IsRecord) {
				recordImage.setVisibility(View.VISIBLE);
				recordImage.setImageResource(R.drawable.flag_reconce_light);
	        } else {
				recordImage.setVisibility(View.INVISIBLE);	        	
	        }
	        
	        String strDate, strStart, strEnd;
	        Calendar calendar = Calendar.getInstance(Locale.getDefault());
	        // Times are in seconds and are scaled to milliseconds. Only DAY_OF_YEAR in the default
	        // time zone is compared to decide whether to show the today label.
	        calendar.setTimeInMillis(program_.StartTime * 1000L);
	        int day = calendar.get(Calendar.DAY_OF_YEAR);
	        
	        calendar.setTimeInMillis(Utils.CurrentUtc() * 1000L); 
	        int day_now = calendar.get(Calendar.DAY_OF_YEAR);
	        
	        if (day == day_now) {
	        	strDate = language_manager_.GetString(LocaleStrings.IDS_TODAY);
	        }
	        else {
	        	strDate = Utils.UtcToShortDateString(getContext(), program_.StartTime); 
	        }
	        strStart = Utils.UtcToShortTimeString(getContext(), program_.StartTime);
	        
	        strEnd = Utils.UtcToShortTimeString(getContext(), program_.StartTime + program_.Duration);
	        
	        // Truncates seconds to whole minutes: 5430 s is 90.5, shown as 90.
	        int duration_minutes = (int) ((double)program_.Duration / 60.0);
	        
	        String strDuration = String.format(Locale.getDefault(), "%s %d %s", language_manager_.GetString(LocaleStrings.IDS_DURATION), duration_minutes, language_manager_
	        		.GetString(LocaleStrings.IDS_MINUTE));
	        
	        text = String.format("%s | %s  |  %s - %s  |  %s", channel_name_, strDate, strStart, strEnd, strDuration);
	        
	        TextView tv2;
	        tv2 = (TextView) findViewById(R.id.time_text);
	        tv2.setText(text);

			int[] stars_id = new int[5];
			stars_id[0] = R.id.star_image1;
			stars_id[1] = R.id.star_image2;
			stars_id[2] = R.id.star_image3;
			stars_id[3] = R.id.star_image4;
			stars_id[4] = R.id.star_image5;
			
			ImageView starImage;
			
			double stars;
			
			// Scales the rating to five stars when a maximum is given; otherwise the count is used
			// as is, capped at 5.
			if (program_.StarsMaxNum != 0) {
				stars = (program_.StarsNum * 5) / program_.StarsMaxNum;
			}
			else {
				stars = program_.StarsNum;
			}
			
			if (stars > 5.0) {
				stars = 5.0;
			}
			
			boolean half_star;
			int full_stars = (int) stars;
			
	        // A fraction above 0.7 rounds up to a full star, one below 0.3 is dropped, and one in
	        // between shows a half star. 3.8 gives 4 full, 3.5 gives 3 full and a half, 3.2 gives
	        // 3 full. The cap at 5 keeps idx within the five image IDs.
	        if (stars - full_stars > 0.7) {
	        	full_stars++;
	        	half_star = false;
	        } else if (stars - full_stars < 0.3) {
	        	half_star = false;
	        } else {
	    		half_star = true;
	        }
	        
			int idx;
			for (idx = 0; idx < full_stars; idx++) {
				starImage = (ImageView) findViewById(stars_id[idx]);
				starImage.setImageResource(R.drawable.flag_rating_full_dark);
				starImage.setVisibility(View.VISIBLE);
			}
			if (half_star == true) {
				starImage = (ImageView) findViewById(stars_id[idx]);
				starImage.setImageResource(R.drawable.flag_rating_half_dark);
				starImage.setVisibility(View.VISIBLE);
				idx++;
			}
			// Every slot not filled is set to the empty star, so a reused row shows no stale
			// images.
			for(; idx < 5; idx++) {
				starImage = (ImageView) findViewById(stars_id[idx]);
				starImage.setImageResource(R.drawable.flag_rating_none_dark);
				starImage.setVisibility(View.VISIBLE);
			}
		}
	}
	
    /**
     * Stores the checked keywords joined with a trailing comma, for example "A,B," for keywords A
     * and B. Split on comma, this gives back A and B in restoreCheckedCategories.
     */
    protected void saveCheckedCategories() {
    	has_checked_categories = false;
    	String ret = "";
		for(int idx = 0; idx < checked_categories.length; idx++) {
			if (checked_categories[idx] == true) {
				ret += Genres.keywords()[idx];
				ret += ",";
				has_checked_categories = true;
			}
		}
    	settings_.setString(CHECKED_CATEGORIES_KEY, ret);
    	
    	LinearLayout categoriesLayout;
		categoriesLayout = (LinearLayout) findViewById(R.id.search_categories_layout);
		categoriesLayout.setBackgroundResource((has_checked_categories == false) ? R.drawable.spinner_background : R.drawable.spinner_background_blue);
    }

    protected void restoreCheckedChannels() {
    	String value = settings_.getString(CHECKED_CHANNELS_KEY);
    	
    	// The saved value is a position in the channel list, written as a decimal string by
    	// onChannelChanged, not a channel ID; with nothing saved it falls back to 0, all channels.
    	checked_channel = value != null ? Integer.parseInt(value) : 0;
	}
    
    protected void restoreCheckedCategories() {
    	has_checked_categories = false;
    	
		int len = Genres.keywords().length;
		checked_categories = new boolean[len];
		
    	String[] cats = settings_.getString(CHECKED_CATEGORIES_KEY).split(",");
		
    	ArrayList<String> ar = new ArrayList<String>(Arrays.asList(Genres.keywords()));
    	
		// Saved keywords that are not in the current Genres.keywords() list are ignored.
		for (String cat : cats) {
			int index = ar.indexOf(cat);
			if (index >= 0) {
				checked_categories[index] = true;
				has_checked_categories = true;
			}
		} 
    }
    
    public void onAddSchedule() {
    	// Get selection
    	long genre_flags = 0;
		for(int idx = 0; idx < checked_categories.length; idx++) {
			if (checked_categories[idx] == true) {
				genre_flags |= Genres.fromString(Genres.keywords()[idx]);
			}
		}
    	
		// Uses the ID at checked_channel, which is empty for the all-channels entry, along with
		// the last search text and the same genre mask that startSearch builds. Success is
		// reported by DataProcessing in the ESAS_ADD_SCHEDULE state.
		ByPatternSchedule bps = new ByPatternSchedule(channels_id[checked_channel], string_to_search_, genre_flags, 0);
    	Schedule sch = new Schedule(bps);
    	
		if (data_provider_ != null) {
			setSupportProgressBarIndeterminateVisibility(true);
			state_ = ESearchActivityState.ESAS_ADD_SCHEDULE;
			data_provider_.AddSchedule(sch);
		}
    }
    
    //change channel
	public void onChannelChanged(int position, View v) { 
		checked_channel = position;
    	// Persists the index as a decimal string for restoreCheckedChannels to parse on the next
    	// visit.
    	settings_.setString(CHECKED_CHANNELS_KEY, String.format("%d", checked_channel));
    	
    	LinearLayout channelsLayout;
		channelsLayout = (LinearLayout) findViewById(R.id.search_channels_layout);
		channelsLayout.setBackgroundResource((checked_channel == -1) ? R.drawable.spinner_background : R.drawable.spinner_background_blue);
	}
}
