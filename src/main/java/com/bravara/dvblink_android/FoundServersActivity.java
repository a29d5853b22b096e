/*
 * Lists the servers found by a ServiceListenerThreadController and lets the user pick one. While
 * the screen is visible, the listener runs and a Timer keeps rebuilding the list from the shared
 * ServiceInfoCollection on the UI thread. Tapping a row saves that server as known and active, and
 * returns it to the caller as XML under "server_settings" with RESULT_OK. The listener and timer
 * start in onStart and onResume and stop in onPause and onStop.
 */
package com.bravara.dvblink_android;

import DVBLink.DVBLink.R;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.bravara.dvblink_common.Serializer;
import com.bravara.dvblink_common.ServerSettings;
import com.bravara.dvblink_common.ServerSettingsList;
import com.bravara.dvblink_common.ServiceInfo;
import com.bravara.dvblink_common.ServiceInfoCollection;

import java.util.Timer;
import java.util.TimerTask;

public class FoundServersActivity extends BaseActivity {

    LinearLayout ll;
    ServiceInfo[] _service_info_collection;
    LayoutInflater inflater;
    ServiceListenerThreadController serviceListener;
    Timer timer;
    
    @Override
    protected void onCreate(Bundle bundle) {
    	super.onCreate(bundle);

    	show_exit_dialog = false;    	
        setContentView(R.layout.found_servers_activity);
        
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayOptions(actionBar.getDisplayOptions() | ActionBar.DISPLAY_SHOW_CUSTOM);  
        //  custom layout
        actionBar.setCustomView(R.layout.select_server_top);
        
        TextView tv = (TextView)actionBar.getCustomView().findViewById(R.id.title_text);
        tv.setText(language_manager_.GetString(LocaleStrings.IDS_AVAILABLE_SERVERS_TITLE));
        
        ll = (LinearLayout)findViewById(R.id.found_servers_list);
        inflater = getLayoutInflater();
        
        //init listener controller
    	serviceListener = new ServiceListenerThreadController();       
    }

    @SuppressLint({ "DefaultLocale", "InflateParams" })
	public void refreshView() {
        final Intent intent = getIntent();           
        // Each refresh resets the result to cancelled, so backing out without a pick reports
        // RESULT_CANCELED.
        setResult(Activity.RESULT_CANCELED, intent);
    	_service_info_collection = ServiceInfoCollection.Instance().GetServiceInfos();
    	
    	// The whole list is rebuilt on every tick rather than updated row by row.
    	ll.removeAllViews();
        
        for (final ServiceInfo s : _service_info_collection) {
        	RelativeLayout rl = (RelativeLayout) inflater.inflate(R.layout.server_row, null);
        	// The row carries its ServiceInfo in its tag, so the click handler reads the server
        	// from the tapped view.
        	rl.setTag(s);
        	rl.setOnClickListener(new View.OnClickListener() {
					
				public void onClick(View v) {
					try {
						setResult(Activity.RESULT_OK, intent);
						
						ServiceInfo si = (ServiceInfo)v.getTag();
						ServerSettings ss = new ServerSettings();
						ss.serverAddress = si.ServiceAdress;
						ss.serverId = si.ServiceId;
						ss.serverName = si.ServiceName;
						ss.serverPort = si.BaseStreamPort;

						//add new entry to list of known servers
						ServerSettingsList serverSettingsList = settings_.getServerSettingsList();
						// The chosen server is appended to the saved list and then also made the
						// active one.
						serverSettingsList.add(ss);
						settings_.setServerSettingsList(serverSettingsList);
						//set this entry active 
						settings_.setServerSettings(ss);
				        // The caller receives the settings as XML in the intent's
				        // "server_settings" extra.
				        String xml = Serializer.serialize(ss);						
						intent.putExtra("server_settings", xml);	

						finish();
					}
					catch (Exception e) {
						System.out.println();
					}
					
				}
			});
        	
        	TextView tv = (TextView)rl.findViewById(R.id.title_text);
        	tv.setText(s.ServiceName);
        	TextView tv1 = (TextView)rl.findViewById(R.id.desc_text);
        	// Produces a line such as "Address: <address>  |  Port: <port>" with localized labels.
        	// The port goes through %d, so it must be an integer.
        	String desc = String.format("%s: %s  |  %s: %d", 
        			language_manager_.GetString(LocaleStrings.IDS_ADDRESS), s.ServiceAdress, 
        			language_manager_.GetString(LocaleStrings.IDS_PORT), s.BaseStreamPort);
        	tv1.setText(desc);
        	
            ll.addView(rl, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        ll.invalidate();
    }
    
    void serviceListener_FoundServersEvent() {
    	// This is called from the Timer's own thread, so the rebuild is posted to the UI thread.
    	runOnUiThread(new Runnable() {
			public void run() {
				refreshView();
			}
		});
    }
    
    @Override
	protected void onStart() {
        super.onStart();
    	serviceListener.start();

    	// A cancelled java.util.Timer cannot be reused, so each start builds a new one. Its task
    	// runs at once and then every 500 ms on the Timer's thread.
    	timer = new Timer();
    	timer.schedule(new TimerTask() {
			public void run() {
				serviceListener_FoundServersEvent();
			}
		} , 0, 500);
	}

	@Override
	protected void onPause() {
        super.onPause();
    	// Pause and stop both halt the listener and the timer. onStart and onResume start them
    	// again, so returning from a pause gets a fresh timer.
    	serviceListener.stop();
    	timer.cancel();
	}
	
    @Override
	protected void onStop() {
        super.onStop();
    	serviceListener.stop();
    	timer.cancel();
	}
    
    @Override
	protected void onResume() {
        super.onResume();    	
        // Refreshes at once so the list is filled before the first timer tick.
        serviceListener_FoundServersEvent();
    	serviceListener.start();

    	// stop the timer started in onStart before replacing it
    	if (timer != null)
    		timer.cancel();
    	// onResume follows onStart, so this 1000 ms timer is the one left running, and the list
    	// refreshes once a second while the screen is visible.
    	timer = new Timer();
    	timer.schedule(new TimerTask() {
			public void run() {
				serviceListener_FoundServersEvent();
			}
		} , 0, 1000);
    }
}
