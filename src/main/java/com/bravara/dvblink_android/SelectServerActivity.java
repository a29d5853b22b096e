/*
 * Lists the saved server settings as tappable rows below a fixed first row for adding a server,
 * and routes each tap. onCreate reads serverSettingsList once from settings_, and fillView builds
 * the rows from it. A row tap goes to onSelect, which makes the chosen settings current and opens
 * ServerManagementActivity for a new server or GuideActivity for a saved one. The edit button
 * makes the row's settings current and opens ServerManagementActivity. The delete button asks for
 * confirmation; onDelete then removes the matching entry, writes the list back to settings_ and
 * rebuilds the rows. Every row and button carries its ServerSettings as the view tag, and the
 * listeners read it back from there.
 */
package com.bravara.dvblink_android;

import DVBLink.DVBLink.R;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.bravara.dvblink_common.ServerSettings;
import com.bravara.dvblink_common.ServerSettingsList;

import java.util.UUID;

public class SelectServerActivity extends BaseActivity {
    LinearLayout list;
    LayoutInflater inflater;
	/**
	 * Read once in onCreate; onDelete removes entries from this same object and then hands it back
	 * to settings_.
	 */
	ServerSettingsList serverSettingsList;
    final int edit_server_settings = 1;
    /**
     * Id given to the placeholder row's settings; onSelect compares a tapped row's serverId with
     * it to tell the add-server row from saved servers.
     */
    final String NEW_SERVICE_GUID = "CD184A1E-D15A-41BE-9278-6416723DCB0D";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        // Field of the base class; this screen sets it true, while SendToQueueActivity sets it
        // false.
        show_exit_dialog = true;
        setContentView(R.layout.select_server_activity);
		
		// Can be null as far as fillView is concerned: it checks for null and then shows only the
		// add-server row.
		serverSettingsList = settings_.getServerSettingsList();
		
		ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayShowHomeEnabled(false);

        
        // ORing keeps the options already set and adds the custom-view flag, so the custom layout
        // set next is shown.
        actionBar.setDisplayOptions(actionBar.getDisplayOptions() | ActionBar.DISPLAY_SHOW_CUSTOM);
        actionBar.setCustomView(R.layout.select_server_top);
        TextView titleText = (TextView)actionBar.getCustomView().findViewById(R.id.title_text);
        titleText.setText(language_manager_.GetString(LocaleStrings.IDS_SELECT_SERVER));		
		
        list = (LinearLayout)findViewById(R.id.servers_list);
        inflater = getLayoutInflater();
		fillView();
		
	}
	
	@SuppressLint({ "InflateParams", "DefaultLocale" })
	public void fillView() {
		// Clears the old rows first because fillView runs again after each delete, and would
		// otherwise add a second copy of every row.
		list.removeAllViews();
        View.OnClickListener onClickListener = new View.OnClickListener() {        			
			@Override
			public void onClick(View v) {				
				ServerSettings ss = (ServerSettings)v.getTag();
				onSelect(ss);
			}
		};
		// Placeholder settings holding only the sentinel id; tapping the row or its arrow button
		// passes it to onSelect.
		ServerSettings new_ss = new ServerSettings();
		new_ss.serverId = NEW_SERVICE_GUID;
		
        RelativeLayout newRow = (RelativeLayout)inflater.inflate(R.layout.select_server_row, null);
        newRow.setTag(new_ss);
        newRow.setOnClickListener(onClickListener);
        TextView titleText = (TextView)newRow.findViewById(R.id.title_text); 
        titleText.setText(language_manager_.GetString(LocaleStrings.IDS_NEW_DVBLINK_SERVER));
		
        TextView descText = (TextView)newRow.findViewById(R.id.desc_text);
        descText.setText(language_manager_.GetString(LocaleStrings.IDS_NEW_DVBLINK_SERVER_DESC));
		 		         
        // On this row the delete-button slot is reused as an arrow icon that acts like a row tap.
        ImageView deleteButton = (ImageView)newRow.findViewById(R.id.delete_button); 
        deleteButton.setRotation(270);
        deleteButton.setImageResource(R.drawable.button_item_extend);
        deleteButton.setRotation(270);
        deleteButton.setBackground(null);
        deleteButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
		deleteButton.setPadding(8, 8, 8, 8);        
        deleteButton.setTag(new_ss);
        deleteButton.setVisibility(View.VISIBLE);
        deleteButton.setOnClickListener(onClickListener);
        
        ImageView editButton = (ImageView)newRow.findViewById(R.id.edit_button); 
        // INVISIBLE rather than GONE keeps the slot's space, so this row's layout matches the
        // server rows.
        editButton.setVisibility(View.INVISIBLE);

        list.addView(newRow, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));        		
		
        if (serverSettingsList != null) {
            for (ServerSettings s : serverSettingsList.list()) {
                View.OnClickListener onClickListenerRow = new View.OnClickListener() {        			
        			@Override
        			public void onClick(View v) {				
        				ServerSettings ss = (ServerSettings)v.getTag();
        				onSelect(ss);
        			}
        		};        		
        				
        		RelativeLayout row = (RelativeLayout)inflater.inflate(R.layout.select_server_row, null);
        		row.setTag(s);
        		row.setOnClickListener(onClickListenerRow);
        		       		
        		TextView rowTitleText = (TextView)row.findViewById(R.id.title_text); 
        		rowTitleText.setText(s.serverName);
        		TextView rowDescText = (TextView)row.findViewById(R.id.desc_text); 
        		// The text reads label: address  |  label: port, using the localized labels; %d
        		// requires serverPort to be an integer type, and the default locale formats it.
        		String desc = String.format("%s: %s  |  %s: %d", language_manager_.GetString(LocaleStrings.IDS_ADDRESS),s.serverAddress,
        				language_manager_.GetString(LocaleStrings.IDS_PORT),s.serverPort);	
        		rowDescText.setText(desc);
        		        		
        		ImageView deleteButtonRow = (ImageView)row.findViewById(R.id.delete_button); 
        		deleteButtonRow.setVisibility(View.VISIBLE);
        		// The delete and edit buttons carry the same ServerSettings as their row, so each
        		// listener acts on its own server.
        		deleteButtonRow.setTag(s);
        		
        		deleteButtonRow.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						ServerSettings ss = (ServerSettings)v.getTag();
						showConfirmDialog(ss);
					}});
				        		        		
        		ImageView editButtonRow = (ImageView)row.findViewById(R.id.edit_button);
        		editButtonRow.setVisibility(View.VISIBLE);
        		editButtonRow.setTag(s);
        		editButtonRow.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						ServerSettings ss = (ServerSettings)v.getTag();
						// Makes the row's settings current before the editor opens, and passes its
						// id with new_server false.
						settings_.setServerSettings(ss);
						Intent intent = new Intent(SelectServerActivity.this, ServerManagementActivity.class); 
						intent.putExtra("new_server", false);
						intent.putExtra("server_id", ss.serverId);
						SelectServerActivity.this.startActivity(intent);
					}});
        		
        		list.addView(row, new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));        	
            }
        }
        list.invalidate();
	}			
	
	/**
	 * A new server starts from fresh settings under a newly generated UUID, so the placeholder
	 * keeps its sentinel id. A saved server is stored as current under its own id.
	 */
	protected void onSelect(ServerSettings ss) {
		// Calls equals on ss.serverId, so every tapped settings object needs a non-null id; saved
		// servers and the placeholder both set one.
		boolean new_server = ss.serverId.equals(NEW_SERVICE_GUID);
		
		if (new_server) {
			ss = new ServerSettings();
			ss.serverId = UUID.randomUUID().toString();
		}
		// Both branches store the settings as current before the next activity starts.
		settings_.setServerSettings(ss);
		
		if (new_server) {
			Intent intent = new Intent(this, ServerManagementActivity.class); 
			intent.putExtra("new_server", true);
			intent.putExtra("server_id", ss.serverId);
			SelectServerActivity.this.startActivity(intent);			
		}
		else {
			Intent intent = new Intent(this, GuideActivity.class); 
			startActivity(intent);
		}
	}
	
	/**
	 * Removes only the first entry whose address, id, name and port all equal those of ss, then
	 * saves the list. If nothing matches, nothing is saved. The rows are rebuilt either way.
	 * serverSettingsList and the string fields of ss must be non-null.
	 */
	protected void onDelete(ServerSettings ss) {
		for (int idx=0; idx < serverSettingsList.size(); idx++) {
			ServerSettings s = serverSettingsList.get(idx);
			if (ss.serverAddress.equals(s.serverAddress) &&
				ss.serverId.equals(s.serverId) &&
				ss.serverName.equals(s.serverName) &&
				ss.serverPort == s.serverPort) {
				serverSettingsList.remove(idx);
				settings_.setServerSettingsList(serverSettingsList);
				break;
			}
		}				
		
		fillView();
	}

    protected void showConfirmDialog(ServerSettings ss) {

        // Final copy so the dialog's click listener can capture it.
        final ServerSettings server = ss;

        // Yes deletes the server and rebuilds the rows; No only closes the dialog.
        new AlertDialog.Builder(this, android.R.style.Theme_Holo_Panel)
                .setTitle(language_manager_.GetString(LocaleStrings.IDS_DLG_TITLE_ATTENTION))
                .setMessage(language_manager_.GetString(LocaleStrings.IDS_SERVER_INFO_DLG_REMOVE_TEXT))
                .setPositiveButton(language_manager_.GetString(LocaleStrings.IDS_DLG_BUTTON_YES), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        onDelete(server);
                        fillView();
                    }
                }).setNegativeButton(language_manager_.GetString(LocaleStrings.IDS_DLG_BUTTON_NO), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
            }
        }).show();

    }

}
