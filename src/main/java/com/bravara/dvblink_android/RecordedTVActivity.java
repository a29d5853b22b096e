/*
 * Shows the server's recorded TV as an expandable list grouped by name, date, series or genre, and
 * lets the user open a recording and stop or delete it. A refresh runs as a chain of asynchronous
 * requests: the send-to targets when enabled, then the root object list to find the recordings
 * container, then the chosen grouping, and for series or genres the items of one group when it is
 * tapped. Replies arrive through DataProcessing or ErrorProcessing off the UI thread and are
 * handled on the UI thread according to the state_ value set when the request went out. state_
 * also gates requests, which start only in ERTAS_READY; each handler resets it to READY before
 * starting the next request in the chain. The groups and childs fields are shared by reference
 * with ProgramInfoAdapter, which renders them.
 */
package com.bravara.dvblink_android;

import DVBLink.DVBLink.R;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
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
import com.bravara.dvblink_common.Container;
import com.bravara.dvblink_common.ObjectRemover;
import com.bravara.dvblink_common.ObjectRequester;
import com.bravara.dvblink_common.RecordedTV;
import com.bravara.dvblink_common.RecordedTVContainer;
import com.bravara.dvblink_common.SendToTargetsRequest;
import com.bravara.dvblink_common.SendToTargetsRespond;
import com.bravara.dvblink_common.Serializer;
import com.bravara.dvblink_common.StatusCode;
import com.bravara.dvblink_common.StopRecording;
import com.bravara.dvblink_common.Utils;
import com.bravara.dvblink_common.XmlCommandResponse;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Stack;

/**
 * Bottom-bar button clicks reach onClick through this class's View.OnClickListener; every other
 * click is handled by an anonymous listener, and all of them run on the UI thread.
 */
public class RecordedTVActivity extends BaseActivity  implements View.OnClickListener {
    
    final String RECORDED_TV_SORTING_KEY = "recorded_tv_sorting";
    final String RECORDED_TV_LISTMODE_KEY = "recorded_tv_listmode";
    /**
     * Compared case-insensitively with each root container's SourceID in processRootResponse to
     * find the recordings container.
     */
    final String recorded_tv_source_id_ = "8F94B459-EFC0-4D91-9B29-EC3D72E92677";
    /**
     * Request codes passed to startActivityForResult; onActivityResult reacts to the settings and
     * details codes.
     */
    final int settings_activity_req_code = 303;
    final int details_activity_req_code = 304;
    final int show_queue_request = 305;
    /**
     * Row height in density-independent pixels; onCreate converts it to pixels, e.g. 75 at density
     * 2.0 gives 150.
     */
    final int recorded_tv_item_height_dp_ = 75;
    /**
     * The sort modes double as indexes into sortingIcons, sorting_labels, sortGroupIds and
     * sorting_ids, so these values and the orders of those arrays must stay aligned.
     */
    final int SORT_UNKNOWN=-1;
    final int SORT_BY_NAME=0;
    final int SORT_BY_DATE=1;
    final int SORT_BY_SERIES=2;
    final int SORT_BY_GENRE=3;
    /**
     * Any value other than ERTAS_READY blocks requestRecords and requestTargets, so this field
     * decides whether a new request may start.
     */
    RecordedTVActivityState state_ = RecordedTVActivityState.ERTAS_NONE;
    int sort_mode = SORT_UNKNOWN;
    /**
     * ObjectID of the recordings container found by processRootResponse; refresh clears it to
     * empty so a root reply without a match can be detected.
     */
    String recorded_tv_object_id_;
    String requested_obj_id_;
    RecordedTVContainer sort_containers;
    Stack<level_desc_t> object_stack_;
    /**
     * Group containers and child rows keyed by group ObjectID. Both are handed by reference to
     * ProgramInfoAdapter, so a full reload assigns fresh collections and then installs a new
     * adapter.
     */
    List<Container> groups;
    Map<String, List<RecordedTVProgramInfo>> childs;	
    int recorded_tv_item_height_;    
    final int[] sortingIcons = {R.drawable.button_list_abc, R.drawable.button_list_date, 
    		                    R.drawable.button_list_series, R.drawable.button_list_genres };
    /**
     * Suffixes appended to the recordings container id to build sorting_ids; the entry marked All
     * serves SORT_BY_NAME.
     */
    String[] sortGroupIds = {"E44367A7-6293-4492-8C07-0E551195B99F", //All
    		                 "F6F08949-2A07-4074-9E9D-423D877270BB", //Dates
    		                 "0E03FEB8-BD8F-46e7-B3EF-34F6890FB458", //TV Series
    		                 "CE482DD8-BC5E-47c3-9072-2554B968F27C" //Genres
    		};
    /**
     * Filled by processRootResponse; empty until the root reply arrives, so the request methods
     * below that index it depend on that reply.
     */
    ArrayList<String> sorting_ids = new ArrayList<String>();
    ArrayList<String> sorting_labels = new ArrayList<String>();
    /**
     * The row whose details page was opened last; the stop and remove dialogs act on its record.
     */
    RecordedTVProgramInfo detailed_item;
    /**
     * Position of the series or genre group whose items were last requested, or -1; the item
     * request methods compare against it to toggle.
     */
    int expanded_group_index = -1;
    boolean list_mode = true;
    /**
     * Raw targets XML from a successful targets reply; passed on to the details and queue pages.
     */
    String _xml_targets = null;
    boolean send_to_supported = false;
    
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);        
        try
        {		 						
        	setTitle(language_manager_.GetString(LocaleStrings.IDS_RECORDED_TV_PAGE_TITLE));			
        	// Read before customizeActionBar, which uses it to show or hide the send-to queue
        	// icon.
        	send_to_supported = settings_.getValue("send_to_supported", false).booleanValue();	        	
			// Labels are added in SORT_BY_* order, before customizeActionBar copies them into the
			// sorting dialog's array.
			sorting_labels.add(language_manager_.GetString(LocaleStrings.IDS_SORT_BY_NAME));
			sorting_labels.add(language_manager_.GetString(LocaleStrings.IDS_SORT_BY_DATE));
			sorting_labels.add(language_manager_.GetString(LocaleStrings.IDS_SORT_BY_SERIES));
			sorting_labels.add(language_manager_.GetString(LocaleStrings.IDS_SORT_BY_GENRE));	
	    	float density = getResources().getDisplayMetrics().density;
	    	recorded_tv_item_height_ = (int) (recorded_tv_item_height_dp_ * density);	    	        	
            setContentView(R.layout.recorded_tv_activity);                        
            customizeActionBar();            
            customizeBottomBar();
            // The state must be READY before refresh, because requestTargets and requestRecords
            // ignore calls in any other state.
            state_ = RecordedTVActivityState.ERTAS_READY;
            refresh();
        }
        catch (Exception e) {
        	// A failure during setup is only printed; the activity stays open with whatever was
        	// built up to that point.
        	e.printStackTrace();
        }
    }
    
    @SuppressWarnings("deprecation")
    protected void customizeActionBar()    
    {
    	ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayShowTitleEnabled(false);
		actionBar.setDisplayShowHomeEnabled(false);		
		actionBar = getSupportActionBar();
		actionBar.setDisplayShowCustomEnabled(true);
		actionBar.setDisplayOptions(actionBar.getDisplayOptions() | ActionBar.DISPLAY_SHOW_CUSTOM);
		// The saved list and sort modes are loaded before the spinner is built, since its icon is
		// sortingIcons[sort_mode]; the stored sort mode must be 0 to 3 for that lookup.
		list_mode = settings_.getValue(RECORDED_TV_LISTMODE_KEY, true).booleanValue();
        sort_mode = settings_.getValue(RECORDED_TV_SORTING_KEY, SORT_BY_NAME).intValue();
        actionBar.setCustomView(R.layout.recorded_tv_top_bar);
		final String[] sortingLabels = sorting_labels.toArray(new String[sorting_labels.size()]);
        LinearLayout sortingLayout = (LinearLayout) findViewById(R.id.sorting_layout);        
		Common.customizeSpinner(sortingLayout, language_manager_.GetString(LocaleStrings.IDS_SORTING), 
				                sortingIcons[sort_mode]	
			                   );
		final TextView tv  = (TextView) sortingLayout.findViewById(R.id.spinner_label);
        if(tv!=null) {
            // In narrow mode only the icon of the sorting spinner remains visible.
            if(narrow_mode) tv.setVisibility(View.GONE);
            else tv.setVisibility(View.VISIBLE);
        }
		sortingLayout.setOnClickListener(new View.OnClickListener() {
	    	public void onClick(View v) {
	    		// sort_mode is read at click time, so the dialog always opens with the current
	    		// mode selected.
	    		showSortingDialog(sortingLabels, sortingIcons, sort_mode, v);
			}
	    });        
		sortChanged();
		ImageView iv = (ImageView) findViewById(R.id.list_mode);        
        iv.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	if (state_ == RecordedTVActivityState.ERTAS_READY) { //we handle click only in ready state
            		toggleListMode();
            	}
            }
	    });
        ImageView sendto_icon = (ImageView)findViewById(R.id.sendto_queue);
        // The queue icon appears only when the setting is on; its click, like the list-mode click,
        // is ignored while a request is pending.
        if (send_to_supported) {
            sendto_icon.setVisibility(View.VISIBLE);
        	sendto_icon.setOnClickListener(new View.OnClickListener() {
        		public void onClick(View v) {
        			if (state_ == RecordedTVActivityState.ERTAS_READY) {
        				startShowQueueActivity();
        			}
        		}
        	});
        } else {
        	sendto_icon.setVisibility(View.GONE);
        }
    }
    
    @SuppressWarnings("deprecation")
    protected void customizeBottomBar() {    	    	
    	View v = findViewById(R.id.bottom_bar);
    	String[] titles = {language_manager_.GetString(LocaleStrings.IDS_CHANNELS_AND_GUIDE_PAGE_TITLE), 
    			           language_manager_.GetString(LocaleStrings.IDS_RECORDED_TV_PAGE_TITLE), 
		                   language_manager_.GetString(LocaleStrings.IDS_SCHEDULES),
		                   language_manager_.GetString(LocaleStrings.IDS_SETTINGS_PAGE_TITLE)};
    	View btn = v.findViewById(R.id.guide_bottom_button);    	 
    	btn.setOnClickListener(this);
    	TextView guide_text = (TextView) btn.findViewById(R.id.bottom_button_text);
    	// All four bottom buttons get the width Common.calcTextWidth measures from the four
    	// titles; a result of 0 leaves each button at its inflated layout width.
    	int wd = Common.calcTextWidth(guide_text, titles);
    	if (wd != 0) {
    		RelativeLayout row = (RelativeLayout)btn;
    		row.setLayoutParams(new TableRow.LayoutParams(wd, ViewGroup.LayoutParams.WRAP_CONTENT));
    	}
    	if (guide_text != null) {
    		guide_text.setText(titles[0]);
    	}
    	ImageView image = (ImageView) btn.findViewById(R.id.bottom_button_icon);		
    	image.setImageResource(R.drawable.button_bottom_tvguide);
    	btn = v.findViewById(R.id.recorded_bottom_button);
    	if (wd != 0) {
    		RelativeLayout row = (RelativeLayout)btn;
    		row.setLayoutParams(new TableRow.LayoutParams(wd, ViewGroup.LayoutParams.WRAP_CONTENT));
    	}    	
    	btn.setOnClickListener(this);
    	TextView recorded_text = (TextView) btn.findViewById(R.id.bottom_button_text);
    	if (recorded_text != null) {
    		recorded_text.setText(titles[1]);
    	}
    	image = (ImageView) btn.findViewById(R.id.bottom_button_icon);
    	// The recorded TV icon is tinted blue to mark this page as the current one; the other
    	// three buttons get plain icons.
    	Common.changeBitmapColor(BitmapFactory.decodeResource(getResources(), R.drawable.button_bottom_recordedtv), image, Color.BLUE);
    	btn = v.findViewById(R.id.schedule_bottom_button);
    	if (wd != 0) {
    		RelativeLayout row = (RelativeLayout)btn;
    		row.setLayoutParams(new TableRow.LayoutParams(wd, ViewGroup.LayoutParams.WRAP_CONTENT));
    	}
    	btn.setOnClickListener(this);
    	TextView schedule_text = (TextView) btn.findViewById(R.id.bottom_button_text);
    	if (schedule_text != null) {
    		schedule_text.setText(titles[2]);
    	}
		image = (ImageView) btn.findViewById(R.id.bottom_button_icon);		
		image.setImageResource(R.drawable.button_bottom_schedule);
    	btn = v.findViewById(R.id.settings_bottom_button);
    	if (wd != 0) {
    		RelativeLayout row = (RelativeLayout)btn;
    		row.setLayoutParams(new TableRow.LayoutParams(wd, ViewGroup.LayoutParams.WRAP_CONTENT));
    	}
    	btn.setOnClickListener(this);
    	TextView settings_text = (TextView) btn.findViewById(R.id.bottom_button_text);
    	if (settings_text != null) {
    		settings_text.setText(titles[3]);
    	}
		image = (ImageView) btn.findViewById(R.id.bottom_button_icon);		
		image.setImageResource(R.drawable.button_bottom_settings);
    }

    @SuppressWarnings("deprecation")
	protected void showSortingDialog(final String[] strings, final int[] images, int selected, View anchor) {        	    		
    	if (state_ == RecordedTVActivityState.ERTAS_READY) { //we handle click only in ready state
    		AlertDialog.Builder builder = new AlertDialog.Builder(this);
            // The popup layout holds the list of sort options; the dialog uses it as its whole
            // content view.
            LinearLayout ll = (LinearLayout)getLayoutInflater().inflate(R.layout.pop_up_window, (ViewGroup)findViewById(R.id.pop_up_window));
            ListView list = (ListView)ll.findViewById(R.id.pop_up_list_view);
            builder.setView(ll);
            
        	final AlertDialog dialog = builder.create();
            RelativeLayout rl = (RelativeLayout)getLayoutInflater().inflate(R.layout.spinner_row, (ViewGroup)findViewById(R.id.spinner_row));
            TextView tv = (TextView)rl.findViewById(R.id.spinner_row_text);
            ImageView iv = (ImageView)rl.findViewById(R.id.spinner_row_icon);            
    		// The dropdown width is measured from the labels with the spinner row's text and icon
    		// views, before the list is filled.
    		int wd = getDropDownWidth(tv, strings, iv);            	        

            list.setAdapter(new TextIconAdapter(this, strings, images, selected));
            list.setOnItemClickListener(new AdapterView.OnItemClickListener() {            
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                	if (state_ == RecordedTVActivityState.ERTAS_READY) { //we handle click only in ready state
                		onSortChanged(position);
                	}            	
                	dialog.dismiss();
                }
            });
        	// The title is removed before show(), since window features must be requested before
        	// the dialog's content is set.
        	dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        	dialog.setCanceledOnTouchOutside(true);            	
            dialog.show();
            // After show(), the window is moved to the anchor's on-screen position with top-start
            // gravity and the measured width, so the list opens over the sorting button.
            int coord[] = {0, 0};            
            anchor.getLocationOnScreen(coord);
            WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
            lp.copyFrom(dialog.getWindow().getAttributes());
            lp.width = wd;
            
        	lp.gravity = Gravity.TOP | Gravity.START;
            lp.x = coord[0];
            lp.y = coord[1];
           
            dialog.getWindow().setAttributes(lp);
    	}    	
    }
    
    protected void onSortChanged(int position) {
            // Choosing the current mode again does nothing; otherwise the choice is saved, the
            // spinner icon updated and the whole request chain rerun through refresh.
            if (sort_mode != position) {
                    sort_mode = position;
                    settings_.setValue(RECORDED_TV_SORTING_KEY, sort_mode);
                    sortChanged();
                    refresh();
            }
    }
    
    protected void sortChanged() {
        LinearLayout sortingLayout = (LinearLayout) findViewById(R.id.sorting_layout);
        ImageView iv = (ImageView) sortingLayout.findViewById(R.id.spinner_icon);
        // The spinner icon shows the active sort mode; this runs once from customizeActionBar and
        // again on every mode change.
        iv.setImageResource(sortingIcons[sort_mode]);
        iv.setEnabled(true);
        iv.setSelected(true);
    }
   	
	@Override
	protected void refresh() 	{		  		
		// Clearing the container id and the stack restarts navigation from the server root.
		this.recorded_tv_object_id_="";
		this.object_stack_ = new Stack<level_desc_t>();
		// The setting is reread on each refresh, so a change takes effect on the next reload; when
		// it is on, the targets request goes first and processTargets then requests the root.
		send_to_supported = settings_.getValue("send_to_supported", false).booleanValue();
		if (send_to_supported) {
			requestTargets();
		} else {
			requestRoot();
		}
    }	
    	
    @Override
    public void DataProcessing(String command, final Object result_data) {
    	//this callback is called from web client thread (so we should avoid to work with UI directly)
    	//let's save response data and process it in UI thread
    		response_ = result_data;
    	// The branch reads state_ when the Runnable runs, which is the state set by whichever
    	// request is outstanding.
    	RecordedTVActivity.this.runOnUiThread(new Runnable() {
            public void run() {
            	if (state_ == RecordedTVActivityState.ERTAS_REQUESTING_TARGETS) {
            		processTargets();
            	} else {
                    processRecordedTVListResponse();
            	}
            }
    	});    	
    }
    
    @Override
    public void ErrorProcessing(String command, final StatusCode error) {
        // The error is kept in a field because ProcessDataProviderError runs later on the UI
        // thread and reads it from there.
        http_error_ =error;
        RecordedTVActivity.this.runOnUiThread(new Runnable() {
            public void run() {
                ProcessDataProviderError();
            }
        });                
    }          
    
    public void ProcessDataProviderError() {
        //log problem and reset state
        String msg = String.format("%s", language_manager_.ErrorToString(http_error_));
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
        // Resetting to READY lets the next request start; no follow-up is sent, so after a failed
        // targets or root request the list stays as it was until another refresh.
        state_ = RecordedTVActivityState.ERTAS_READY;
        activateProgressBar(false);
    }
    
    protected void requestRoot()
    {                
    	// An empty id asks the server for its root object list; processRootResponse handles the
    	// reply.
    	requestRecords("", RecordedTVActivityState.ERTAS_REQUESTING_ROOT);
    }	
    
    protected void requestSortings() {
		// Each mode requests its own entry of sorting_ids; a mode outside the four cases sends
		// nothing and the state stays READY.
		switch (sort_mode) {
			case SORT_BY_DATE: {
				requestDateItems();
				break;
			}
			case SORT_BY_GENRE: {
				requestGenres();
				break;
			}
			case SORT_BY_NAME: {
				requestNameItems();
				break;
			}
			case SORT_BY_SERIES: {
				requestSeries();
				break;
			}	
		}    	     	
    }
    protected void requestSeries() {
    	// A new group list is coming, so no group counts as expanded any more.
    	expanded_group_index = -1;
    	requestRecords(sorting_ids.get(SORT_BY_SERIES), RecordedTVActivityState.ERTAS_REQUESTING_SERIES);
    }
    protected void requestGenres() {
    	expanded_group_index = -1;
    	requestRecords(sorting_ids.get(SORT_BY_GENRE), RecordedTVActivityState.ERTAS_REQUESTING_GENRES);    	
    }
    
    protected void requestNameItems() {    	    	
    	requestRecords(sorting_ids.get(SORT_BY_NAME), RecordedTVActivityState.ERTAS_REQUESTING_NAME_ITEMS);    	
    }
    protected void requestDateItems() {    	        	
    	requestRecords(sorting_ids.get(SORT_BY_DATE), RecordedTVActivityState.ERTAS_REQUESTING_DATE_ITEMS);
    }
    protected void requestSerieItems(String id) {    	
    	// Works as a toggle on expanded_group_index. Example: with the index at -1, tapping group
    	// 3 gives old -1 and new 3, so the index becomes 3 and the items are requested; if the
    	// index already equals the tapped group, it is cleared to -1 and nothing is sent.
    	int new_idx = getGroupIndex(id);
    	int old_idx = expanded_group_index;
    	if (old_idx != -1) {
    		expanded_group_index = -1;
		}
    	if (old_idx != new_idx) {
    		expanded_group_index = new_idx;
    		requestRecords(id, RecordedTVActivityState.ERTAS_REQUESTING_SERIE_ITEMS);
    	}
    }

    protected void requestGenreItems(String id) {
    	// Same toggle as requestSerieItems, applied to genre groups and the genre-items state.
    	int new_idx = getGroupIndex(id);
    	int old_idx = expanded_group_index;
    	if (old_idx != -1) {
    		expanded_group_index = -1;
    	}
    	if (old_idx != new_idx) {
    		expanded_group_index = new_idx;
    		requestRecords(id, RecordedTVActivityState.ERTAS_REQUESTING_GENRE_ITEMS);
    	}
    }
    
    protected void requestRecords(String id, RecordedTVActivityState state)
    {
    	// A call is dropped while another request is pending or before data_provider_ exists; the
    	// state stored here tells processRecordedTVListResponse how to parse the reply.
    	if (data_provider_ != null && state_==RecordedTVActivityState.ERTAS_READY) {            
            activateProgressBar(true);
            requested_obj_id_ = id;
            state_ = state;
            data_provider_.GetObjectAsXml(new ObjectRequester(requested_obj_id_, serverSettings.serverAddress));            
        }
    }
    
    protected void processRecordedTVListResponse() {        
    	// The pending state is copied before resetting to READY, so the handlers below can start
    	// the next request in the chain, as processRootResponse does by calling requestSortings.
    	RecordedTVActivityState state = state_;
        state_ = RecordedTVActivityState.ERTAS_READY;
        activateProgressBar(false);
        if(response_!=null)
        {        	
        	// Stop and remove replies carry no list: a removal reloads everything, while a stop
        	// only updates the State of the opened row.
        	if (state == RecordedTVActivityState.ERTAS_REQUESTING_REMOVE_RECORDING) {
        		refresh();
        	} else if (state == RecordedTVActivityState.ERTAS_REQUESTING_STOP_RECORDING) {
        		detailed_item.record_.State = 3; //successfully!
        	} else {
	            try
	            {                
	                // Every list reply is parsed as a RecordedTVContainer; a parse error is
	                // printed and the list on screen stays unchanged.
	                RecordedTVContainer data = (RecordedTVContainer) Serializer.deserialize((String) response_, RecordedTVContainer.class);
	                if (data != null) {
	                	switch (state) {
                			case ERTAS_REQUESTING_ROOT: {
			                	processRootResponse(data);
	            				break;
	            			}
	            			case ERTAS_REQUESTING_DATE_ITEMS: {
	            				processDateItemsResponse(data);
	            				break;
	            			}
	            			case ERTAS_REQUESTING_GENRES: {
	            				processGenresResponse(data);
	            				break;
	            			}
	            			case ERTAS_REQUESTING_GENRE_ITEMS: {
	            				processGenreItemsResponse(data);
	            				break;
	            			}
	            			case ERTAS_REQUESTING_NAME_ITEMS: {
	            				processNameItemsResponse(data);
	            				break;
	            			}
	            			case ERTAS_REQUESTING_SERIES: {
	            				processSeriesResponse(data);
	            				break;
	            			}
	            			case ERTAS_REQUESTING_SERIE_ITEMS: {
	            				processSerieItemsResponse(data);
	            				break;
	            			}
	            			default: {  
	            				//Nothing to do here so far but anyway                     
	            				break;
	            			}
	            		}
	                }
	            }
	            catch (Exception e)
	            {
	            	e.printStackTrace();
	            }
        	}
        }
    }
    
    protected void processRootResponse(RecordedTVContainer data) {
        
        // The first container whose SourceID matches the recordings source id is taken; later
        // matches are ignored.
        for(int idx=0; idx<data.Containers.size(); idx++)
        {
            Container c = data.Containers.get(idx);
            if(c.SourceID.equalsIgnoreCase(recorded_tv_source_id_))
            {  
                recorded_tv_object_id_ = c.ObjectID;
                break;
            }
        }
        if(!recorded_tv_object_id_.isEmpty())
        {
            // Each sorting id is the container id followed by one suffix, in SORT_BY_* order, so
            // sorting_ids.get(sort_mode) addresses the chosen grouping.
            sorting_ids = new ArrayList<String>();
            for (int idx=0; idx<this.sortGroupIds.length; idx++) {
            	sorting_ids.add(recorded_tv_object_id_+sortGroupIds[idx]);
            }            
            requestSortings();
        }
        else
        {
        	// Without a recordings container the user sees an error toast and no grouping is
        	// requested.
        	Toast.makeText(this, language_manager_.GetString(LocaleStrings.IDS_CAPTION_ERROR), Toast.LENGTH_SHORT).show();
        }    	
    }
    
    protected void processDateItemsResponse(RecordedTVContainer data) {
    	// RecordedTVGrouper splits the flat reply into date containers and a map from container
    	// Name to its recordings, and the LinkedHashMap keeps the grouper's order. groups and
    	// childs are reset first because fillList adds to them.
    	final List<Container> containers = new ArrayList<Container>();
    	final Map<String, List<RecordedTV>> items = new LinkedHashMap<String, List<RecordedTV>>();
    	groups = new ArrayList<Container>();
    	childs = new HashMap<String, List<RecordedTVProgramInfo>>();
    	RecordedTVGrouper.dateGrouping(this, data, containers, items);
    	ExpandableListView lv = fillList(containers, items);
        if (lv != null) {
            // Returning false leaves expand and collapse to the list itself, since every date
            // group's rows are already loaded.
            lv.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
                public boolean onGroupClick(ExpandableListView parent, View v,
                                            int groupPosition, long id) {
                    return false; //let the default processing continue !!!!
                }
            });
            // The first group is opened in any case; with list_mode on, fillList has already
            // expanded all of them.
            ProgramInfoAdapter adapter = (ProgramInfoAdapter)lv.getExpandableListAdapter();
            if (adapter.getGroupCount()!=0) {
                lv.expandGroup(0);
            }
        }
    }
    
    protected void processNameItemsResponse(RecordedTVContainer data) {
    	final List<Container> containers = new ArrayList<Container>();
    	final Map<String, List<RecordedTV>> items = new LinkedHashMap<String, List<RecordedTV>>();
    	groups = new ArrayList<Container>();
    	childs = new HashMap<String, List<RecordedTVProgramInfo>>();    	
    	// Same flow as the date grouping, with abcGrouping run under the device's default locale.
    	RecordedTVGrouper.abcGrouping(data, containers, items, Locale.getDefault());
        ExpandableListView lv = fillList(containers, items);
        if (lv != null) {
            lv.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
                public boolean onGroupClick(ExpandableListView parent, View v,
                                            int groupPosition, long id) {
                    return false; //let the default processing continue !!!!
                }
            });
            ProgramInfoAdapter adapter = (ProgramInfoAdapter)lv.getExpandableListAdapter();
            if (adapter.getGroupCount()!=0) {
                lv.expandGroup(0);
            }
        }
    }
    
    protected void processSerieItemsResponse(RecordedTVContainer data) {
        // Items of one series come back without containers, so fillList takes its items-only path
        // and adds them under the group they belong to.
        fillList(data);    	
    }
    
    protected void processGenreItemsResponse(RecordedTVContainer data) {
        fillList(data);    	
    }
    
    protected void processSeriesResponse(RecordedTVContainer data) {
		// Fresh collections are needed because fillList appends the series containers to groups.
		groups = new ArrayList<Container>();
		childs = new HashMap<String, List<RecordedTVProgramInfo>>();
		ExpandableListView lv = fillList(data);
        if (lv != null) {
            // The click is consumed (returns true), so a group only opens after its items arrive:
            // processSerieItemsResponse fills the children and expands the group. Closing a group
            // clears expanded_group_index, so the next tap on it requests its items again.
            lv.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
                public boolean onGroupClick(ExpandableListView parent, View v,
                                            int groupPosition, long id) {
                	if (parent.isGroupExpanded(groupPosition)) {
                		parent.collapseGroup(groupPosition);
                		if (expanded_group_index == groupPosition) expanded_group_index = -1;
                	} else {
                		requestSerieItems(groups.get(groupPosition).ObjectID);
                	}
                	return true;
                }
            });
        }
    }
    
    protected void processGenresResponse(RecordedTVContainer data) {
		groups = new ArrayList<Container>();
		childs = new HashMap<String, List<RecordedTVProgramInfo>>();
		ExpandableListView lv = fillList(data);
        if (lv != null) {
            // Like the series listener, the click is consumed, so a genre group opens only after
            // requestGenreItems fetches its items and fillList expands it.
            lv.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
                public boolean onGroupClick(ExpandableListView parent, View v,
                                            int groupPosition, long id) {
                	if (parent.isGroupExpanded(groupPosition)) {
                		parent.collapseGroup(groupPosition);
                		if (expanded_group_index == groupPosition) expanded_group_index = -1;
                	} else {
                		requestGenreItems(groups.get(groupPosition).ObjectID);
                	}
                	return true; //we have consumed the click
                }
            });
        }    	
    }        
    
    /**
     * Linear search by ObjectID that returns -1 when no group matches; parent_id must not be null,
     * since equals is called on it.
     */
    protected int getGroupIndex(String parent_id) {
    	int idx;
    	for (idx = 0; idx<groups.size(); idx++) {
    		if (parent_id.equals(groups.get(idx).ObjectID)) {
    			return idx;
    		}
    	}
    	return -1;
    }
    
    protected ExpandableListView fillList(RecordedTVContainer data)
    {    	
    	ExpandableListView lv;
        // An empty reply installs a disabled row with the not-found text and returns null, so
        // callers skip their click listeners.
        if (data.Containers.size() == 0 && data.Items.size()==0) {
        	ExpandableListView empty_list = (ExpandableListView) findViewById(R.id.exp_list);
        	groups = new ArrayList<Container>();
        	Container c = new Container();
        	c.Name = this.language_manager_.GetString(LocaleStrings.IDS_RECORDINGS_NOT_FOUND);
        	c.ObjectID = "";        	
        	groups.add(c);
        	childs = new HashMap<String, List<RecordedTVProgramInfo>>();	
        	empty_list.setAdapter(new ProgramInfoAdapter(RecordedTVActivity.this, groups, childs));
        	empty_list.setEnabled(false);                
        	lv = null;
        } else {        
	        lv = (ExpandableListView) findViewById(R.id.exp_list);
	        lv.setEnabled(true);
	        if(data.Containers.size()==0) {
	        	//we have only items in th result
	        	RecordedTV first = data.Items.list().get(0);
	        	int idx = getGroupIndex(first.ParentID);
	        	Container c;
        		if(idx!=-1) {
        			c = groups.get(idx);
        		} else {
        			// Without a matching group, a new one keyed by the current sorting id is
        			// appended, so only items whose ParentID equals that id are collected.
        			c = new Container();
        			c.Name = "Group item";
        			c.ObjectID = sorting_ids.get(sort_mode);
        			groups.add(c);
        		}
	        	List<RecordedTVProgramInfo> list = new ArrayList<RecordedTVProgramInfo>();
        		for(RecordedTV r : data.Items.list()) {
        			if (r.ParentID.equals(c.ObjectID)) {
			            RecordedTVProgramInfo pi = new RecordedTVProgramInfo(RecordedTVActivity.this, r);
			            pi.setOnClickListener(new View.OnClickListener() {
			                public void onClick(View v) {
			                    startProgramActivity((RecordedTVProgramInfo)v);
			                }
			            });
			            list.add(pi);        				        		
        			}
        		}
                if (list.size() != 0) {
                    childs.put(c.ObjectID, list);
            		// An existing adapter shares childs with the activity, and addChilds replaces
            		// this group's list in that same map.
            		ProgramInfoAdapter adapter = (ProgramInfoAdapter)lv.getExpandableListAdapter(); 
                    if(adapter==null) {
                    	lv.setAdapter(new ProgramInfoAdapter(RecordedTVActivity.this, groups, childs));
                    } else {
                    	adapter.addChilds(c.ObjectID, list);
                    }
                    lv.expandGroup(idx);
                }	        	
	        } else {
	        	for(int idx=0; idx<data.Containers.size(); idx++) {
	        		Container c = data.Containers.get(idx);
	        		// Containers reporting a TotalCount of 0 are skipped entirely; items are
	        		// assigned to a container by matching ParentID.
	        		if(c.TotalCount!=0) {
		        		String object_id = c.ObjectID;
		        		List<RecordedTVProgramInfo> list = new ArrayList<RecordedTVProgramInfo>();
		        		for(RecordedTV r : data.Items.list()) {
		        			if (r.ParentID.equals(object_id)) {
					            RecordedTVProgramInfo pi = new RecordedTVProgramInfo(RecordedTVActivity.this, r);
					            pi.setOnClickListener(new View.OnClickListener() {
					                public void onClick(View v) {
					                    startProgramActivity((RecordedTVProgramInfo)v);
					                }
					            });
					            list.add(pi);        				        		
		        			}
		        		}
				        groups.add(c);
				        childs.put(object_id, list);
				        // A new adapter is set for each added container; the last one, built over
				        // the full groups and childs, is the one the list keeps.
				        ProgramInfoAdapter adapter = new ProgramInfoAdapter(RecordedTVActivity.this, groups, childs);
				        lv.setAdapter(adapter);
	        		}
	        	}
	        	// If every container was skipped, the not-found row is shown and the list
	        	// disabled, but lv is still returned.
	        	if(groups.size()==0) {
	            	groups = new ArrayList<Container>();
	            	Container c = new Container();
	            	c.Name = this.language_manager_.GetString(LocaleStrings.IDS_RECORDINGS_NOT_FOUND);
	            	c.ObjectID = "";        	
	            	groups.add(c);
	            	childs = new HashMap<String, List<RecordedTVProgramInfo>>();	
	            	lv.setAdapter(new ProgramInfoAdapter(RecordedTVActivity.this, groups, childs));
	            	lv.setEnabled(false);                            	        		
	        	}
	        }
        }    
        
        return lv;
    }
    
    /**
     * Used by the name and date groupings, which build the containers and a Name-keyed map
     * themselves; an empty map yields the disabled not-found row and null.
     */
    protected ExpandableListView fillList(final List<Container> containers, final Map<String, List<RecordedTV>> map) {
    	ExpandableListView lv;    	
    	if (map.isEmpty()) {
    		ExpandableListView empty_list = (ExpandableListView) findViewById(R.id.exp_list);
    		groups = new ArrayList<Container>();
    		Container c = new Container();
    		c.Name = this.language_manager_.GetString(LocaleStrings.IDS_RECORDINGS_NOT_FOUND);
    		c.ObjectID = "";        	
    		groups.add(c);
    		childs = new HashMap<String, List<RecordedTVProgramInfo>>();	
    		empty_list.setAdapter(new ProgramInfoAdapter(RecordedTVActivity.this, groups, childs));
    		empty_list.setEnabled(false);                
    		lv = null;
    	} else {        
	        lv = (ExpandableListView) findViewById(R.id.exp_list);
	        lv.setEnabled(true);
	        try {
	        	// The caller created groups fresh, so after addAll it holds exactly these
	        	// containers.
	        	groups.addAll(containers);
	    		for (Container c : groups) {
	        		// Each ObjectID is rewritten in place to the old id plus ':{Name}', e.g. id
	        		// 'X' with name 'A' becomes 'X:{A}', giving groups that share an ObjectID but
	        		// differ in Name their own keys in childs. The map is still read by the
	        		// unchanged Name.
	        		String object_id = c.ObjectID = c.ObjectID + String.format(":{%s}", c.Name);
	        	    List<RecordedTVProgramInfo> list = new ArrayList<RecordedTVProgramInfo>();
	        	    final List<RecordedTV> records = map.get(c.Name);
	        		for(final RecordedTV r : records) {
		            	RecordedTVProgramInfo pi = new RecordedTVProgramInfo(RecordedTVActivity.this, r);
				        pi.setOnClickListener(new View.OnClickListener() {
				            public void onClick(View v) {
				                RecordedTVActivity.this.startProgramActivity((RecordedTVProgramInfo)v);
				            }
				        });
				        list.add(pi);        				        		
		        	}
		        	// A group without rows gets no childs entry, and getChildrenCount then reports
		        	// 0 for it.
		        	if (list.size() != 0) {
		        		childs.put(object_id, list);
		        	}
				}
		        ProgramInfoAdapter adapter = new ProgramInfoAdapter(RecordedTVActivity.this, groups, childs);				
		        lv.setAdapter(adapter);
		        // In list mode every group starts expanded; toggleListMode expands or collapses
		        // them later.
		        if(list_mode) {
		        	if (adapter.getGroupCount()!=0) {
		        		for (int idx=0; idx<adapter.getGroupCount(); idx++) lv.expandGroup(idx);
		        	}
		        }			
	        } catch (Exception e) {
				// An exception is printed and lv is still returned, so the callers' listeners are
				// installed on whatever the list shows.
				e.printStackTrace();
			}
        }    
        
        return lv;
    }
    
    
    
    
	@Override
	public void onClick(View v) {
		// The guide and schedules buttons start their page with CLEAR_TOP and finish this one; the
		// settings button opens on top with a request code so onActivityResult can reload the
		// managers.
		int id = v.getId();
		Intent intent;
		switch(id) {
			case R.id.guide_bottom_button: {
				intent = new Intent();
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.setClass(RecordedTVActivity.this, GuideActivity.class);
				startActivity(intent);				
				RecordedTVActivity.this.finish();
				break;
			}
			case R.id.recorded_bottom_button: {
				//we are already on Recorded TV page			
				this.refresh();
				break;
			}
			case R.id.schedule_bottom_button: {
				intent = new Intent();
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.setClass(RecordedTVActivity.this, SchedulesActivity.class);
				startActivity(intent);				
				RecordedTVActivity.this.finish();
				break;
			}
			case R.id.settings_bottom_button: {				
				intent = new Intent();
				intent.setClass(RecordedTVActivity.this, SettingsActivity.class);
				startActivityForResult(intent, settings_activity_req_code);				
				break;				
			}
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// After settings, new managers replace the old ones, the chosen language is loaded and
		// ProcessSettingsChange applies the change.
		if (requestCode ==  settings_activity_req_code) {			
			//we need to recreate setting manager and language manager here
			this.settings_ = new SettingsManager(this);
			this.language_manager_ = new LanguageManager(this);
			language_manager_.LoadLanguage(Constants.LanguageDirectory, settings_.getLanguage());
			this.ProcessSettingsChange();
		} else if (requestCode == details_activity_req_code) {
			// Result code 2 from the details page opens the stop dialog and 3 opens the remove
			// dialog; both act on detailed_item, set by startProgramActivity.
			if (resultCode == 2) {
				onStopRecording();
			} else if (resultCode == 3) {
				onRemove();
			}
		}
	}
	
	protected float getDensity() {
		return getResources().getDisplayMetrics().density;
	}
	
	@Override
	protected void activateProgressBar(boolean activate)
    {
        // Shows or hides the action bar's indeterminate progress indicator; each request method
        // turns it on, and each reply or error handler turns it off.
        setSupportProgressBarIndeterminateVisibility(activate);                
    }	
	
    /**
     * One recording row: a RelativeLayout that inflates its layout into itself and keeps its
     * RecordedTV, so click handlers can cast the clicked view back and read record_.
     * ProgramInfoAdapter returns these objects directly as child views.
     */
    protected class RecordedTVProgramInfo extends RelativeLayout {
        protected RecordedTV record_;
        public RecordedTVProgramInfo(Context context, RecordedTV rtv) {
            super(context);
            record_ = rtv;
            LayoutInflater inflater = (LayoutInflater)context.getSystemService
                        (Context.LAYOUT_INFLATER_SERVICE);
            inflater.inflate(R.layout.recorded_tv_program_info, this);
            update();
        }
        
    	@SuppressLint("DefaultLocale")
		protected void update() {
            RelativeLayout layout = (RelativeLayout) findViewById(R.id.program_info_layout);
            View genre_line = findViewById(R.id.genre_line);
            if (genre_line != null) {
				// The genre bar is made invisible, keeping its space in the layout, when the genre
				// has no color.
				if (Constants.HasGenreColor(record_.VideoInfo)) {
					genre_line.setVisibility(View.VISIBLE);
					int color = getResources().getColor(
					                Constants.GetColorFromGenre(record_.VideoInfo));
					genre_line.setBackgroundColor(color);
				} else {
					genre_line.setVisibility(View.INVISIBLE);
				}
			}
            TextView title_view = (TextView) layout.findViewById(R.id.title_text);
            title_view.setText(record_.VideoInfo.Title == null ? "" : record_.VideoInfo.Title);                        
            ImageView hd_view = (ImageView) layout.findViewById(R.id.hd_image);                        
            hd_view.setVisibility(record_.VideoInfo.IsHdtv ? View.VISIBLE : View.INVISIBLE);
            //form episode description
            String text = (record_.VideoInfo.Subname == null) ? "" : record_.VideoInfo.Subname;
            String season_episode = "";
            // Example: SeasonNum 2 and EpisodeNum 5 give the season label, 2, then ', ', then the
            // episode label and 5, each part followed by a space; with Subname 'Pilot' the line
            // becomes 'Pilot  |  ' followed by that. A zero number is left out.
            if (record_.VideoInfo.SeasonNum != 0) {
                season_episode += String.format("%s %d ", language_manager_.GetString(LocaleStrings.IDS_SEASON), record_.VideoInfo.SeasonNum);
            }
            if (record_.VideoInfo.EpisodeNum != 0) {
                if (record_.VideoInfo.SeasonNum != 0) {
                    season_episode += ", ";
                }
                season_episode += String.format("%s %d ", language_manager_.GetString(LocaleStrings.IDS_EPISODE), record_.VideoInfo.EpisodeNum);
            }
            if (text.isEmpty()) {
                text += season_episode;
            } else if (!season_episode.isEmpty()) {
                text += ("  |  " + season_episode);
            }            
            TextView episode_view = (TextView) findViewById(R.id.episode_text);
            episode_view.setText(text);
            //finally form time string
            //1. date
            Calendar calendar = Calendar.getInstance(Locale.getDefault());
            // StartTime is in seconds.
            calendar.setTimeInMillis(record_.VideoInfo.StartTime*1000);
            // Only the day-of-year values are compared; a match shows the localized today label
            // instead of a short date.
            int day = calendar.get(Calendar.DAY_OF_YEAR);
            calendar.setTimeInMillis(Utils.CurrentUtc()*1000);
            int day_now = calendar.get(Calendar.DAY_OF_YEAR);
            String strDate;
            if (day == day_now) {
            	strDate = language_manager_.GetString(LocaleStrings.IDS_TODAY);
            } else {
            	strDate = Utils.UtcToShortDateString(getContext(), record_.VideoInfo.StartTime);
            }            	            
            //2. time
            String strStart = Utils.UtcToShortTimeString(getContext(), record_.VideoInfo.StartTime);
            String strEnd = Utils.UtcToShortTimeString(getContext(), record_.VideoInfo.StartTime + record_.VideoInfo.Duration);
            //3. duration
            int duration_minutes = (int) ((double)record_.VideoInfo.Duration / 60.0);
            String strDuration = String.format(Locale.getDefault(), "%s %d %s", language_manager_.GetString(LocaleStrings.IDS_DURATION), duration_minutes, language_manager_.GetString(LocaleStrings.IDS_MINUTE));
            //4. channel name
            String channel = (record_.ChannelName.length()==0) ? "  -  " : record_.ChannelName;
            //5. size in MB or GB
            final double size_factor = 1048576.0;
            // Bytes become MB by dividing by 1048576; above 1000 MB the value is divided by 1024
            // and shown in GB. Example: 3221225472 bytes is 3072 MB and shows as 3.0 GB, while
            // 524288000 bytes stays 500.0 MB.
            double size = ((double)record_.Size) / size_factor;
            String size_unit;
            if (size > 1000.0) {
            	size /= 1024.0;
            	size_unit = language_manager_.GetString(LocaleStrings.IDS_SIZE_GB_STRING);
            } else {
            	size_unit = language_manager_.GetString(LocaleStrings.IDS_SIZE_MB_STRING);
            }
    		text = String.format("%s | %s  |  %s - %s  |  %s | %.1f %s", channel, strDate, strStart, strEnd, strDuration, size, size_unit);
    		TextView time_view = (TextView) findViewById(R.id.time_text);
    		time_view.setText(text);
         }
    }
    
    void onRemove() {
    	// Acts only when a row was opened. A record whose State is 0 gets the stop text and a stop
    	// request instead of a removal, and stop_recording carries that choice into the listener.
    	if (detailed_item != null && detailed_item.record_ != null) {
    		boolean in_progress = (detailed_item.record_.State == 0);
    		new AlertDialog.Builder(this, android.R.style.Theme_Holo_Panel)
            		.setTitle(language_manager_.GetString(LocaleStrings.IDS_DLG_TITLE_ATTENTION))    	 
    		.setMessage(in_progress ? 
    				    language_manager_.GetString(LocaleStrings.IDS_RECORD_INFO_DLG_STOP_TEXT) : 
    				    language_manager_.GetString(LocaleStrings.IDS_RECORD_INFO_DLG_REMOVE_TEXT)		              
    				   )
            .setPositiveButton(language_manager_.GetString(LocaleStrings.IDS_DLG_BUTTON_YES), 
            		new DialogInterface.OnClickListener() {
            	boolean stop_recording = in_progress;            	
                public void onClick(DialogInterface dialog, int whichButton) {                
                	activateProgressBar(true);
                	if (stop_recording) {
                		// The state tells processRecordedTVListResponse how to treat the reply: a
                		// stop updates the row's State, a removal reloads the list.
                		state_ = RecordedTVActivityState.ERTAS_REQUESTING_STOP_RECORDING;
                		data_provider_.StopRecording(new StopRecording(detailed_item.record_.ObjectID));
                	} else {
                    	state_ = RecordedTVActivityState.ERTAS_REQUESTING_REMOVE_RECORDING;
                    	data_provider_.RemoveObject(new ObjectRemover(detailed_item.record_.ObjectID));
                	}
                }
            }
            )
            .setNegativeButton(language_manager_.GetString(LocaleStrings.IDS_DLG_BUTTON_NO), 
           	        new DialogInterface.OnClickListener() {
               public void onClick(DialogInterface dialog, int whichButton) {
            	   //nothing really
               }
            }
            )
            .show();
        }    	
    }
    
    void onStopRecording() {
    	new AlertDialog.Builder(this, android.R.style.Theme_Holo_Panel)
    		.setTitle(language_manager_.GetString(LocaleStrings.IDS_DLG_TITLE_ATTENTION))    	 
		    .setMessage(language_manager_.GetString(LocaleStrings.IDS_RECORD_INFO_DLG_STOP_TEXT))		              
            .setPositiveButton(language_manager_.GetString(LocaleStrings.IDS_DLG_BUTTON_YES), 
            		new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {                
                	// State is set to 2 before the request goes out, and
                	// processRecordedTVListResponse sets it to 3 when the reply arrives.
                	detailed_item.record_.State = 2;
                	activateProgressBar(true);
                	state_ = RecordedTVActivityState.ERTAS_REQUESTING_STOP_RECORDING;
                	data_provider_.StopRecording(new StopRecording(detailed_item.record_.ObjectID));                	
                }
            }
            )
            .setNegativeButton(language_manager_.GetString(LocaleStrings.IDS_DLG_BUTTON_NO), 
           	        new DialogInterface.OnClickListener() {
               public void onClick(DialogInterface dialog, int whichButton) {
            	   //nothing really
               }
            }
            )
            .show();    	
    }    
    
    protected void startProgramActivity(RecordedTVProgramInfo pi) {
    	// Remembered so that the stop or remove dialog opened from onActivityResult knows which
    	// recording to act on.
    	detailed_item = pi;
        Intent intent = new Intent(this, RecordedTVInfoActivity.class);
        // The record travels to the details page as serialized XML; targets are attached only when
        // processTargets stored a non-empty value.
        String xml = Serializer.serialize(pi.record_);
    	intent.putExtra("recorded_tv", xml);
    	intent.putExtra("transcoding_supported", serverSettings.transcodingSupported);
    	if (_xml_targets != null && !_xml_targets.isEmpty()) {
    		intent.putExtra("xml_targets", _xml_targets);
    	}
    	startActivityForResult(intent, details_activity_req_code);
    }
	
    /**
     * Element type of object_stack_, which refresh replaces with an empty stack.
     */
    class level_desc_t {
    	public String object_id;
    	public String data;
    }
    
    /**
     * Each REQUESTING value names the reply being awaited; DataProcessing and
     * processRecordedTVListResponse dispatch on it, and ERTAS_READY is the state that
     * requestRecords and requestTargets require.
     */
    enum RecordedTVActivityState {
    	ERTAS_NONE,
    	ERTAS_REQUESTING_ROOT,
    	ERTAS_REQUESTING_SERIES,
    	ERTAS_REQUESTING_GENRES,
    	ERTAS_REQUESTING_NAME_ITEMS,
    	ERTAS_REQUESTING_DATE_ITEMS,
    	ERTAS_REQUESTING_SERIE_ITEMS,
    	ERTAS_REQUESTING_GENRE_ITEMS,
    	ERTAS_REQUESTING_STOP_RECORDING,
    	ERTAS_REQUESTING_REMOVE_RECORDING,
    	ERTAS_REQUESTING_STREAM_CAPS,
    	ERTAS_REQUESTING_TARGETS,
    	ERTAS_READY
    }    
    
    void toggleListMode() {
    	// The new mode is saved under every sorting, but open groups change only for name and date
    	// lists, where fillList reads list_mode; series and genre groups keep their fetch-on-tap
    	// behaviour.
    	list_mode = !list_mode;
    	settings_.setValue(RECORDED_TV_LISTMODE_KEY, list_mode);
    	if (sort_mode == SORT_BY_NAME || sort_mode == SORT_BY_DATE) {
    		ExpandableListView lv = (ExpandableListView) findViewById(R.id.exp_list);
    		ProgramInfoAdapter adapter = (ProgramInfoAdapter)lv.getExpandableListAdapter();
    		// Without an adapter nothing is loaded yet, so only the saved mode changes.
    		if (adapter != null) {
    			if (list_mode) {
    				if (adapter.getGroupCount()!=0) {
	            		for (int idx=0; idx<adapter.getGroupCount(); idx++) lv.expandGroup(idx);	    				
    				}
    			} else {
    				if (adapter.getGroupCount()!=0) {
    					for (int idx=0; idx<adapter.getGroupCount(); idx++) lv.collapseGroup(idx);
    				}
    			}
    		}
    	}
    }
    
    //populates and controls expandable list
    public class ProgramInfoAdapter extends BaseExpandableListAdapter {
        private Activity _activity;
        /**
         * These are the same list and map objects the activity held when the adapter was built, so
         * rows fillList adds to them appear here; assigning new collections to the activity's
         * fields does not reach this adapter.
         */
        private List<Container> groups;
        private Map<String, List<RecordedTVProgramInfo>> childs;
        public ProgramInfoAdapter(Context context, List<Container> _groups, Map<String, List<RecordedTVProgramInfo>> _childs)
        {                    
            _activity = (Activity)context;
            groups = _groups;
            childs=_childs;                    
        }
        
        /**
         * Replaces the row list for one group key in the shared map.
         */
        public void addChilds(String group_id, List<RecordedTVProgramInfo> _childs)
        {
        	childs.remove(group_id);
        	childs.put(group_id, _childs);
        }
        /////////////////////// child part ////////////////////////////////////        
        public Object getChild(int groupPosition, int childPosititon)
        {
        	// Children are found through the group's ObjectID; a group without an entry yields
        	// null.
        	RecordedTVProgramInfo info = null;
        	Container group = (Container)this.getGroup(groupPosition);
        	if (group != null) {
	        	List<RecordedTVProgramInfo> child = childs.get(group.ObjectID);
	        	if(child!=null)
	        	{
	        		info = child.get(childPosititon);
	        	}
        	}
        	return info;
        }

        public long getChildId(int groupPosition, int childPosition)
        {
            // Ids are plain positions within the group.
            return childPosition;
        }

        public View getChildView(int groupPosition, int childPosition,
                        boolean isLastChild, View convertView, ViewGroup parent)
        {
            // Rows are the prebuilt RecordedTVProgramInfo views, so convertView is never reused
            // for children.
            return (View)getChild(groupPosition, childPosition);
        }

        public int getChildrenCount(int groupPosition)
        {
        	// A group without an entry, such as the not-found row or a series or genre group whose
        	// items are not loaded, reports 0 rows.
        	int i=0;
        	Container group = (Container)this.getGroup(groupPosition);
        	if (group!=null) {
	            List<RecordedTVProgramInfo> lst = childs.get(group.ObjectID);
	            if(lst!=null)
	            {
	                i = lst.size();
	            }
        	}
            return i;
        }

        ///////////////////////////// group part //////////////////////////
        public Object getGroup(int groupPosition)
        {
            return groups.get(groupPosition);
        }

        public int getGroupCount()
        {
            return groups.size();
        }

        public long getGroupId(int groupPosition)
        {
            return groupPosition;
        }

        @SuppressLint("InflateParams")
        public View getGroupView(int groupPosition, boolean isExpanded,
                        View convertView, ViewGroup parent)
                {
            Container container = (Container) getGroup(groupPosition);			            
            // Group headers are recycled: a view is inflated only when no old one is offered, and
            // its label is then rewritten.
            if (convertView == null) {
                LayoutInflater infalInflater = (LayoutInflater) _activity
                                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = infalInflater.inflate(R.layout.recorded_tv_group, null);
            }
            TextView tv = (TextView) convertView.findViewById(R.id.group_label);			            
            tv.setText(container.Name);			            
            return convertView;
        }

        public boolean hasStableIds()
        {
            return true;
        }

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}

		@Override
		public boolean areAllItemsEnabled() {
			return true;
		}
    }
    
    protected void requestTargets() {
    	// Same guard as requestRecords; because of this state, DataProcessing sends the reply to
    	// processTargets.
    	if (data_provider_ != null && state_==RecordedTVActivityState.ERTAS_READY) {        
    		activateProgressBar(true);
    		state_ = RecordedTVActivityState.ERTAS_REQUESTING_TARGETS;
    		data_provider_.SendToGetTargets(new SendToTargetsRequest());
    	}
    }
    
    protected void processTargets() {
    	try {
			// The state returns to READY before requestRoot below, whose guard would otherwise
			// drop the request.
			activateProgressBar(false);
			state_ = RecordedTVActivityState.ERTAS_READY;
			// Targets are kept only when the reply is a successful XmlCommandResponse whose params
			// parse into a non-empty list; the raw XML is stored for the details and queue pages.
			if (response_ != null && response_ instanceof XmlCommandResponse) {
				XmlCommandResponse cmd_response = (XmlCommandResponse)response_;
                if (cmd_response.IsSuccess()) {
                	SendToTargetsRespond targs = (SendToTargetsRespond)Serializer.deserialize(cmd_response.Params, SendToTargetsRespond.class);
                	if (targs != null && targs.size() != 0) {
                		//we are ready to provide send to buttons
                		_xml_targets = cmd_response.Params;
                	}
                }
			}			
		} catch (Exception e) {
		}
    	// The root request follows whatever the targets outcome, including an exception while
    	// parsing.
    	requestRoot();
    }
    
    void startShowQueueActivity() {
		Intent intent = new Intent();
        intent.setClass(this, SendToQueueActivity.class);
        // The queue page receives the stored targets XML, which is null when no targets have been
        // stored.
        intent.putExtra("xml_targets", _xml_targets);
		startActivityForResult(intent, show_queue_request);
    }
    
    @Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
    	// Each configuration change writes the sort mode and expanded group index to settings
    	// under their own keys; the list itself is not rebuilt here.
    	settings_.setValue("recorded_tv_keep_expanded", true);
    	settings_.setValue("recorded_tv_mode", sort_mode);
    	settings_.setValue("recorded_tv_expanded_group", expanded_group_index);
	}    
}
