/*
 * Loads guide data for a list of channels one day at a time in the background. doInBackground
 * sends the first request and then idles until told to stop. Each result arrives through
 * DataProcessing, which hands it to the GuideActivity on the UI thread, moves the window forward
 * and asks for the next day. An error, or reaching end_time, sets terminate, which ends the wait.
 */
package com.bravara.dvblink_android;

import android.app.Activity;
import android.os.AsyncTask;

import com.bravara.dvblink_common.AdviserDataProvider;
import com.bravara.dvblink_common.ChannelIDList;
import com.bravara.dvblink_common.ChannelIdWithProgramsList;
import com.bravara.dvblink_common.EpgSearcher;
import com.bravara.dvblink_common.IDataProvider;
import com.bravara.dvblink_common.ServerSettings;
import com.bravara.dvblink_common.StatusCode;

import java.util.ArrayList;

public class EpgLoader extends AsyncTask<String, String, String> 
	implements IDataProvider
{
	long start_time;
	long end_time;
	/**
	 * 86400, one day in seconds; start_time and end_time use the same unit. For example, with
	 * end_time three days after start_time, three requests go out and updateEpg runs three times.
	 */
	long loading_step = 24*60*60;
	/**
	 * Volatile because it is written by callbacks on other threads and read by the background
	 * loop.
	 */
	private volatile boolean terminate;
	
	GuideActivity parent_activity;
	protected AdviserDataProvider data_provider_;
	
	protected ArrayList<String> channels;
	
	public EpgLoader(Activity parent_activity_, ArrayList<String> channels_, long start_time_, long end_time_) {
		// The cast is outside the try, so the activity must be a GuideActivity.
		parent_activity = (GuideActivity)parent_activity_;
	    try {
	        SettingsManager settings_ = new SettingsManager(parent_activity);
	        ServerSettings serverSettings = settings_.getServerSettings();	            
	        start_time = start_time_;
	        end_time = end_time_;
	        channels = channels_;
	        data_provider_ = new AdviserDataProvider(serverSettings, this);
	    }
	    catch (Exception e)
	    {
	    	// Any failure reading settings or building the provider leaves it null, and the task
	    	// then finishes at once.
	    	data_provider_ =  null;
	    }
	}

	@Override
	protected String doInBackground(String... params) {
		// Without a data provider no request goes out, so there is nothing to wait for.
		terminate = data_provider_ == null;
		requestEPG(channels);
		// Polls once a second. The loop ends when DataProcessing passes end_time or
		// ErrorProcessing sets terminate.
		while (!terminate) {
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		return null;
	}
	
	/**
	 * Callback from AdviserDataProvider, which was given this loader as its IDataProvider. The
	 * update, the window advance and the next request all run on the UI thread, so start_time
	 * changes only there.
	 */
	public void DataProcessing(String command, Object result_data) {
		final Object response = result_data;
		try
		{
			parent_activity.runOnUiThread(new Runnable() {
		        public void run() {
		        	parent_activity.updateEpg((ChannelIdWithProgramsList)response, start_time, end_time);
		        	start_time += loading_step;
		        	if (start_time >= end_time)
		        		terminate = true;
		        	else
		        		requestEPG(channels);
		        }
			});
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Any error stops the whole load, and days not yet fetched are not requested.
	 */
	public void ErrorProcessing(String command, StatusCode error) {
		terminate = true;
	}
	
	protected void requestEPG(ArrayList<String> channels) {
		if ((data_provider_ != null) && (channels != null)) {
			ChannelIDList id_list = new ChannelIDList();
	    	for (int idx=0; idx < channels.size(); idx++) {    		
	    		id_list.add(channels.get(idx));
	    	}
	    	// Asks for one day, starting at the current start_time, across all listed channels.
	    	EpgSearcher es = new EpgSearcher(id_list, true, start_time, start_time + loading_step);
            data_provider_.SearchEpg(es);
		}
	}
	
	@Override
	protected void onPostExecute(String file_url) {
		// Drops the provider once the task has finished.
		data_provider_ = null;
	}
}
