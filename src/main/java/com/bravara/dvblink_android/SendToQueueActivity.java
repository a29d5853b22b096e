/*
 * Shows the server's send-to queue as a table and lets the user cancel active items. onCreate
 * builds a lookup of targets from XML passed in the launching intent, restores the saved mode and
 * builds the header row. It then sets up the action bar, and that setup ends in modeChanged and so
 * in the first item request. Requests go through data_provider_, and replies come back in
 * DataProcessing or ErrorProcessing, which move to the UI thread. state_ records which request is
 * in flight, so only one runs at a time and its reply reaches processGetItems or
 * processCancelItem. A cancel is followed by a fresh item request, and every item reply rebuilds
 * the table in fill.
 */
package com.bravara.dvblink_android;

import DVBLink.DVBLink.R;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.bravara.dvblink_common.SendToCancelRequest;
import com.bravara.dvblink_common.SendToItem;
import com.bravara.dvblink_common.SendToItemsRequest;
import com.bravara.dvblink_common.SendToItemsRespond;
import com.bravara.dvblink_common.SendToTarget;
import com.bravara.dvblink_common.SendToTargetsRespond;
import com.bravara.dvblink_common.Serializer;
import com.bravara.dvblink_common.StatusCode;
import com.bravara.dvblink_common.Utils;
import com.bravara.dvblink_common.XmlCommandResponse;

import java.util.HashMap;

public class SendToQueueActivity extends BaseActivity
{
    /**
     * Values of state_: ready means no request is in flight, and the other two name the request
     * whose reply DataProcessing is waiting for.
     */
    final int request_ready = 0;   
    final int request_get_items = 1;
    final int request_cancel_item = 2;
    
    /**
     * type_all_items and type_active_items are both 0. type_ indexes modeLabels and modeIcons,
     * which have two entries, so it must be 0 or 1.
     */
    final int type_all_items = 0;
    final int type_active_items = 0;
    final int type_completed_items = 1;
    final int type_refresh_items = 2;
    
    int state_ = request_ready;
    /**
     * Starting value only; onCreate replaces it with the stored sendto_item_type.
     */
    int type_ = type_completed_items;
    
    /**
     * Last parsed item reply. It is kept when a later reply is unsuccessful or its parsing throws,
     * so fill then redraws the old items.
     */
    SendToItemsRespond items_ = null;
    /**
     * Targets keyed by id, built in onCreate; stays null when the intent has no non-empty
     * xml_targets extra.
     */
    HashMap<String,SendToTarget> send_to_targets = null;

    LayoutInflater layoutInflater;
    TableLayout table;
    TableLayout header;
    String[] status_strings;
    String[] type_strings;

    /**
     * Labels and icons for the two modes, indexed by type_. customizeActionBar fills them, so it
     * must run before modeChanged or showModeDialog reads them.
     */
    String[] modeLabels = new String[2];
    int[] modeIcons = new int[2]; 
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        show_exit_dialog = false;
        
        // An exception anywhere in setup is printed and the remaining steps are skipped, so the
        // screen can be left without its header or action bar.
        try {
	        setContentView(R.layout.sendto_queue_activity);
	        
	        layoutInflater = (LayoutInflater)this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	        
	        if (getIntent().hasExtra("xml_targets")) {
	        	String xml_targets = getIntent().getExtras().getString("xml_targets");
	        	if (xml_targets != null) {
	        		if (!xml_targets.isEmpty()) {
	        			// A null result leaves the map empty but non-null.
	        			SendToTargetsRespond targets = (SendToTargetsRespond)Serializer.deserialize(xml_targets, SendToTargetsRespond.class);
	        			send_to_targets = new HashMap<String,SendToTarget>();
	        			if (targets!=null) {
	        				for (int idx=0;idx < targets.size(); idx++)
	        				{
	        					SendToTarget targ = targets.get(idx);
	        					// With duplicate ids, the later target replaces the earlier one.
	        					send_to_targets.put(targ.id, targ);
	        				}
	        			}
	        		}	        			        		
	        	}	        		        	
	        }
	        
	        // Restores the mode saved by onModeChanged, or 0 when none is stored; fillHeader reads
	        // type_, so this comes first.
	        type_ = (int)(settings_.getValue("sendto_item_type", 0));
	        
	        fillHeader();	               
	        
	        // Runs last because it ends in modeChanged, which sends the first request; fill later
	        // needs the table, header and status strings that fillHeader set up.
	        customizeActionBar();
        }
        catch(Exception e)
        {
        	e.printStackTrace();
        }
   }   
    
   protected void customizeActionBar(){
       getSupportActionBar().setDisplayShowTitleEnabled(false);
       getSupportActionBar().setDisplayShowHomeEnabled(false);

       ActionBar actionBar = getSupportActionBar();
       actionBar.setDisplayShowCustomEnabled(true);
       
       actionBar.setDisplayOptions(actionBar.getDisplayOptions() | ActionBar.DISPLAY_SHOW_CUSTOM);
       actionBar.setCustomView(R.layout.sendto_queue_top_bar);

       modeLabels[0] = language_manager_.GetString(LocaleStrings.IDS_SHOW_SENDTO_QUEUE_ACTIVE);
       modeLabels[1] = language_manager_.GetString(LocaleStrings.IDS_SHOW_SENDTO_QUEUE_COMPLETED);

       modeIcons[0] = R.drawable.button_list_queueactive;
       modeIcons[1] = R.drawable.button_list_queuecompleted;
       
       LinearLayout modeLayout = (LinearLayout)findViewById(R.id.mode_layout);       
       Common.customizeSpinner(modeLayout, modeLabels[type_], modeIcons[type_]);
       TextView tv = (TextView)modeLayout.findViewById(R.id.spinner_label);
   	   // narrow_mode comes from the base class; in narrow mode only the spinner icon shows.
   	   if (tv!=null){
   		   if (narrow_mode) tv.setVisibility(View.GONE);
   		   else tv.setVisibility(View.VISIBLE);   	
   	   }
       modeLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showModeDialog(v);
		     }
		});

       ImageView iv = (ImageView)findViewById(R.id.refresh_queue);
       iv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Taps are ignored while a request is in flight.
				if (state_ == request_ready) requestGetItems();
		     }
		});

       modeChanged();
   }
   
   void fillHeader() 
   {
		// item.status indexes this array in fill, so the order must follow the status codes and a
		// status must be 0 to 6.
		status_strings = new String[7];
		
		status_strings[0] = language_manager_.GetString(LocaleStrings.IDS_STATUS_PENDING);
		status_strings[1] = language_manager_.GetString(LocaleStrings.IDS_STATUS_FETCHING);
		status_strings[2] = language_manager_.GetString(LocaleStrings.IDS_STATUS_FORMATTING);
		status_strings[3] = language_manager_.GetString(LocaleStrings.IDS_STATUS_SENDING);
		status_strings[4] = language_manager_.GetString(LocaleStrings.IDS_STATUS_SUCCEED);
		status_strings[5] = language_manager_.GetString(LocaleStrings.IDS_STATUS_FAILED);		  		
		status_strings[6] = language_manager_.GetString(LocaleStrings.IDS_STATUS_CANCELED);
		
		table = (TableLayout)findViewById(R.id.tbl_body);
	    header = (TableLayout)findViewById(R.id.tbl_header);
		
	    TableRow row = (TableRow)View.inflate(this, R.layout.sendto_queue_header, null);			
 
		TextView descText = (TextView)row.findViewById(R.id.desc_text);
		descText.setText(language_manager_.GetString(LocaleStrings.IDS_DESCRIPTION));
		
		TextView targetText = (TextView)row.findViewById(R.id.target_text);
		targetText.setText(language_manager_.GetString(LocaleStrings.IDS_TARGET));
		
		TextView creationText = (TextView)row.findViewById(R.id.creation_text);
		creationText.setText(language_manager_.GetString(LocaleStrings.IDS_CREATION));
		
		TextView statusText = (TextView)row.findViewById(R.id.status_text);
		statusText.setText(language_manager_.GetString(LocaleStrings.IDS_STATUS));
		
		TextView completionText = (TextView)row.findViewById(R.id.completion_text);
		completionText.setText(language_manager_.GetString(LocaleStrings.IDS_COMPLETION));
		
		ImageView iv = (ImageView)row.findViewById(R.id.cancel_icon);
		// GONE in completed mode drops the column, matching the rows. In the other mode INVISIBLE
		// keeps its width, so it lines up with the rows' visible cancel icons.
		iv.setVisibility(type_ == type_completed_items?View.GONE:View.INVISIBLE);
		
		header.addView(row);		
	}
	
   
   void fill()
   {
	   // Rebuilds from scratch on every reply; with items_ still null the table stays empty.
	   table.removeAllViews();
	   
	   if (items_ != null)
	   {
		   for (int idx = 0;idx < items_.size();idx++)
		   {
			   SendToItem item = items_.get(idx);
			   
			   TableRow row = (TableRow)View.inflate(this, R.layout.sendto_queue_row, null);			

			   TextView descText = (TextView)row.findViewById(R.id.desc_text);
			   descText.setText(item.description);
				
			   TextView targetText = (TextView)row.findViewById(R.id.target_text);
			   // A target missing from the list, or no list at all, leaves the column empty.
			   SendToTarget target = send_to_targets == null ? null : send_to_targets.get(item.target);
			   targetText.setText(target == null ? "" : target.name);
				
			   TextView creationText = (TextView)row.findViewById(R.id.creation_text);
			   creationText.setText(Utils.UtcToShortDateString(this, item.created)+" "+Utils.UtcToShortTimeString(this, item.created));
			   
			   TextView statusText = (TextView)row.findViewById(R.id.status_text);
			   statusText.setText(status_strings[item.status]);
				
			   TextView completionText = (TextView)row.findViewById(R.id.completion_text);
			   // A completed time of 0 shows a single space instead of a date.
			   if (item.completed == 0 ) completionText.setText(" ");
			   else completionText.setText(Utils.UtcToShortDateString(this, item.completed)+" "+Utils.UtcToShortTimeString(this, item.completed));
			   			   
			   ImageView iv = (ImageView)row.findViewById(R.id.cancel_icon);
			   iv.setVisibility(type_ == type_completed_items?View.GONE:View.VISIBLE);

			   // The item id tag is what the click listener hands to showConfirmDialog.
			   row.setTag(item.itemId);
			   table.addView(row);							   
			   
			   // Rows become tappable for cancel only in active mode.
			   if (type_ == type_active_items){
				   row.setOnClickListener(new View.OnClickListener() {
					@Override  
			        public void onClick(View v) {
						showConfirmDialog((String)v.getTag());
					}
				   });
			   }
		   }
		   
			if (table.getChildCount()!=0)
			{
				// align header column widths with the first body row once it is measured
				table.post(new Runnable() {
			        @Override
			        public void run() {
			           TableRow tableRow = (TableRow)table.getChildAt(0);
			           TableRow headerRow = (TableRow)header.getChildAt(0);
			           // Each header cell i takes the measured width and height of body cell i, so
			           // both rows must have the same number of cells.
			           for (int i = 0; i<  headerRow.getChildCount();i++)
			           {
			        	   headerRow.getChildAt(i).setLayoutParams(new TableRow.LayoutParams(tableRow.getChildAt(i).getMeasuredWidth(),tableRow.getChildAt(i).getMeasuredHeight()));		           
			           }
			        }
			      });
				
				// Focuses the first row, for example for key navigation.
				table.getChildAt(0).requestFocus();
			}

	   }
   }   
    
    @Override
    public void DataProcessing(String cmd,Object result_data) {
    	// Stores the reply, then routes it on the UI thread by state_. A reply that arrives while
    	// state_ is ready is dropped.
    	response_ = result_data;
		runOnUiThread(new Runnable() {
            @Override
            public void run() {
            	if (state_ == request_get_items) processGetItems();
                else if (state_ == request_cancel_item) processCancelItem();
            }
        });
    }

    @Override
    public void ErrorProcessing(String cmd,StatusCode error) {
    	final SendToQueueActivity activity = this;	
		http_error_ = error;
		
		runOnUiThread(new Runnable() {
            @Override
            public void run() {
        	    String msg = String.format("%s", language_manager_.ErrorToString(http_error_));
        	    Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show();
        	    // Any error returns to ready, so refresh and mode changes work again.
        	    state_ = request_ready;
        	    activateProgressBar(false);    	    
            }
        });
    }
   
    
    protected void requestGetItems()
    {
    	if (data_provider_ != null) {
    		// Does nothing when there is no data provider or another request is in flight.
    		if (state_ == request_ready) {
    			activateProgressBar(true);
    			state_ = request_get_items;
    			// The request carries type_ + 1, so mode 0 sends 1 and mode 1 sends 2.
    			data_provider_.SendToGetItems(new SendToItemsRequest(type_+1));
    		}
    	}		
    }
    
    protected void processGetItems()
    {
    	try {
    		// A null reply, another type, an unsuccessful status or a parse exception leaves
    		// items_ unchanged, but the table is still redrawn and the state reset.
    		if (response_ != null) {
    			if (response_ instanceof XmlCommandResponse) {
    				XmlCommandResponse cmd_response = (XmlCommandResponse)response_;
    				if (cmd_response.IsSuccess())
    				{
    					items_ = (SendToItemsRespond)Serializer.deserialize(cmd_response.Params, SendToItemsRespond.class);
    				}
    			}
    		}
    	}
    	catch (Exception e) {}
    	
    	fill();
    	
    	state_ = request_ready;
    	activateProgressBar(false);
    }
    
    // request CancelItem
    protected void requestCancelItem(String item_id)
    {
    	if (data_provider_ != null) {
    		if (state_ == request_ready) {
    			activateProgressBar(true);
    			state_ = request_cancel_item;
    			data_provider_.SendToCancelItem(new SendToCancelRequest(item_id));
    		}
    	}		
    }
    
    protected void processCancelItem()
    {
    	// Returns to ready first because requestGetItems does nothing unless state_ is ready. The
    	// cancel reply itself is not examined; the list is always reloaded.
    	state_ = request_ready;
    	activateProgressBar(false);
    	requestGetItems();
    }
    
    void showConfirmDialog(String id) 
    {
    	final String item_id = id;
        // Dark Holo dialog when the app uses AppTheme, light Holo otherwise.
        int dialogTheme = (themeId == R.style.AppTheme)?android.R.style.Theme_Holo_Dialog_NoActionBar:android.R.style.Theme_Holo_Light_Dialog_NoActionBar;
    	AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(new ContextThemeWrapper(this, dialogTheme));
		
		alertDialogBuilder.setTitle(language_manager_.GetString(LocaleStrings.IDS_DLG_TITLE_ATTENTION));		
		alertDialogBuilder.setMessage(language_manager_.GetString(LocaleStrings.IDS_SENDTO_CONFIRM));
		alertDialogBuilder.setPositiveButton(language_manager_.GetString(LocaleStrings.IDS_DLG_BUTTON_YES), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog,int which) {
				requestCancelItem(item_id);
			}});
		alertDialogBuilder.setNegativeButton(language_manager_.GetString(LocaleStrings.IDS_DLG_BUTTON_NO), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog,int which) {
			}});		
		
		AlertDialog alertDialog = alertDialogBuilder.create();
		
		// show it
		alertDialog.show();
    }
    
    protected void showModeDialog(View anchor)
    {	
		// The mode list opens only while no request is in flight.
		if (state_==request_ready)
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			    	
			LinearLayout ll  = (LinearLayout)getLayoutInflater().inflate(R.layout.pop_up_window, (ViewGroup) findViewById(R.id.pop_up_window));

			ListView list = (ListView)ll.findViewById(R.id.pop_up_list_view);        
			builder.setView(ll);
		    		    	
			final AlertDialog dialog = builder.create();
			
			RelativeLayout rl  = (RelativeLayout)getLayoutInflater().inflate(R.layout.spinner_row, (ViewGroup) findViewById(R.id.spinner_row));			
			TextView tv = (TextView)rl.findViewById(R.id.spinner_row_text);														
			ImageView iv = (ImageView)rl.findViewById(R.id.spinner_row_icon);														
			
			// Width is worked out from the labels and applied to the dialog window after it is
			// shown.
			int wd = getDropDownWidth(tv, modeLabels, iv);
			
			list.setAdapter(new TextIconAdapter(this, modeLabels, modeIcons, type_));  
			
			list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	   	        @Override
	   	        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
	   	        	// Checks state_ again because a request may have started while the list was
	   	        	// open; the dialog closes either way.
	   	        	if (state_ == request_ready) onModeChanged(position);
	   			     dialog.dismiss();
	   	        }
	   		});
		 		  
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog.setCanceledOnTouchOutside(true);
			dialog.show();
		    	    			    						    		
 		    // Places the dialog's top-left corner at the anchor's position on screen.
 		    int[] coord = new int[] {0, 0};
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
    
	protected void onModeChanged(int position)
    {
    	// The list position is the new type_: 0 for active, 1 for completed, matching the
    	// modeLabels order. It is saved so onCreate restores it.
    	type_ = position;
    	settings_.setValue("sendto_item_type", type_);
    	modeChanged();
    }    
    
    protected void modeChanged()
    {	
    	LinearLayout modeLayout = (LinearLayout)findViewById(R.id.mode_layout);       
    	Common.customizeSpinner(modeLayout, modeLabels[type_], modeIcons[type_]);
		ImageView iv = (ImageView)modeLayout.findViewById(R.id.spinner_icon);
		iv.setEnabled(true);
		iv.setSelected(true);
    	
    	// Every mode change reloads the items for the new mode.
    	requestGetItems();
    }
	
}
