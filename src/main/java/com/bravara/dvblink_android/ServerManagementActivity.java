/*
 * Lets the user add or edit one media server entry: the connection fields are filled from the
 * stored current settings, edited in place, checked against the server and saved back. onCreate
 * loads the stored list, the current settings, and the intent's new_server flag and server id. The
 * customize methods then label each row and attach listeners that copy field text into
 * serverSettings. refreshConnectionSettings reads every field again before a save or a connection
 * check, so typed text counts even if focus never left the box. A connection check sets state_ to
 * STATE_CHECK_CONNECTION and shows a dialog; the provider's DataProcessing or ErrorProcessing
 * callbacks then update that dialog on the UI thread and set state_ back to STATE_READY.
 */
package com.bravara.dvblink_android;

import DVBLink.DVBLink.R;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.InputType;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.bravara.dvblink_common.AdviserDataProvider;
import com.bravara.dvblink_common.Serializer;
import com.bravara.dvblink_common.ServerSettings;
import com.bravara.dvblink_common.ServerSettingsList;
import com.bravara.dvblink_common.StatusCode;

public class ServerManagementActivity extends BaseActivity {

	/**
	 * Holds the activity itself so the anonymous listeners below, where this names the listener,
	 * can build intents and toasts.
	 */
	Context 			context;
	/**
	 * Id from the launching intent; with new_server it tells serverSettingsList.edit which entry
	 * the confirm button writes.
	 */
	String				current_server_id;
	final int 			min_bitrate = 384;
	final int 			max_bitrate = 2048;
	/**
	 * Request code passed with the FoundServersActivity launch; onActivityResult accepts a result
	 * only when this code comes back with RESULT_OK.
	 */
	final int			autodiscover_request_code = 1;
	/**
	 * The two values of state_: READY accepts a new check, CHECK_CONNECTION means a request is out
	 * and its callback has not yet run.
	 */
	final int 			STATE_READY = -1;
	final int 			STATE_CHECK_CONNECTION = 0;

	int state_ = STATE_READY;
	/**
	 * Dialog of the running check, kept so the provider callbacks can rewrite its message and
	 * button.
	 */
	AlertDialog check_dialog;
	/**
	 * Set to true by DataProcessing and reset each time the check dialog is opened.
	 */
	boolean check_success = false;
	/**
	 * Replaced in onCreate by the stored list; the empty instance only holds until then.
	 */
	ServerSettingsList serverSettingsList = new ServerSettingsList();
	/**
	 * Read from the intent and handed to serverSettingsList.edit together with current_server_id.
	 */
	boolean new_server = false;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Turns off the base class exit prompt for this screen.
        show_exit_dialog = false;        
        setContentView(R.layout.server_management_activity);
        
        context = this;

        // serverSettings must be loaded before customizeList, since every row is filled from its
        // fields.
        serverSettingsList = settings_.getServerSettingsList();
        serverSettings = settings_.getServerSettings();
        
        // The launching intent must carry extras with "new_server" and "server_id", since
        // getExtras is dereferenced directly.
        new_server = getIntent().getExtras().getBoolean("new_server");
        current_server_id = getIntent().getExtras().getString("server_id");
        
        ActionBar action_bar = getSupportActionBar();
        action_bar.setDisplayShowCustomEnabled(true);
        action_bar.setDisplayShowTitleEnabled(false);
        action_bar.setDisplayShowHomeEnabled(false);
        action_bar.setDisplayOptions(action_bar.getDisplayOptions() |
        		ActionBar.DISPLAY_SHOW_CUSTOM);
        // The custom select_server_top layout stands in for the hidden title and home icon; its
        // title_text gets the localized heading below.
        action_bar.setCustomView(R.layout.select_server_top);
        
        TextView tv = (TextView)action_bar.getCustomView().findViewById(R.id.title_text);
        String title = language_manager_.GetString(LocaleStrings.IDS_SERVER_MANAGEMENT);
        tv.setText(title);
        
        customizeBottomBar();
        
        customizeList();
        
        // Keeps the keyboard closed when the screen opens, even though an edit box may take focus
        // first.
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }
    
    protected void customizeBottomBar()
    {
    	ImageView image = (ImageView)findViewById(R.id.confirm_button);         
        
        image.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) 
			{
				// Fields are reread first so text typed into a box that still has focus is saved
				// too; the listeners copy text only on a tap or on focus loss.
				refreshConnectionSettings();
				
				// An empty address blocks the save and leaves the screen open with a toast; the
				// name, port and credentials are not checked here.
				if ( serverSettings.serverAddress.isEmpty() == true ) {
					Toast.makeText(context, language_manager_.GetString(LocaleStrings.IDS_SERVER_NAME_INVALID_MSG), Toast.LENGTH_SHORT).show();					
				} else {
					// Both the edited list and the edited entry are stored, so the server just
					// edited also becomes the current one.
					serverSettingsList.edit(serverSettings, new_server, current_server_id);
					settings_.setServerSettingsList(serverSettingsList);
					settings_.setServerSettings(serverSettings);
					Intent intent = new Intent(context, SelectServerActivity.class);
					// CLEAR_TOP brings an existing SelectServerActivity forward and drops screens
					// above it; NO_HISTORY keeps that screen out of the back stack once it is
					// left.
					intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
					Intent.FLAG_ACTIVITY_NEW_TASK |
					Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);	//Go back to select server activity
					
					finish();
				}
			}
			
		});
        
        // Cancel returns to the server list the same way but stores nothing.
        ImageView image1 = (ImageView)findViewById(R.id.cancel_button);
        
        image1.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(context, SelectServerActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
				Intent.FLAG_ACTIVITY_NEW_TASK |
				Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);	//Go back to select server activity
				
				finish();
			}
			
		});
    }
    
    /**
     * Fills every section from the current serverSettings; onActivityResult calls it again after
     * auto-discovery, and setting a listener again replaces the earlier one.
     */
    protected void customizeList()
    {
    	customizeServerPersonification();
    	customizeNetworkSettings();
    	customizeAuthentication();
    	customizeCheckConnection();
    	customizeAbout();
    }

	protected void customizeServerPersonification() 
	{
		// Each row layout reuses the same child ids (title_text, desc_text, edit_box), so lookups
		// go through the row's own layout first.
		RelativeLayout layout = (RelativeLayout)findViewById(R.id.server_name_category);
		customizeCategory(layout,
				LocaleStrings.IDS_SERVER_PERSONIFICATION,
				LocaleStrings.IDS_SERVER_PERSONIFICATION_DESC);
		
		RelativeLayout layout1 = (RelativeLayout)findViewById(R.id.server_name_edit);
        TextView tv = (TextView)layout1.findViewById(R.id.title_text);
        tv.setText(language_manager_.GetString(LocaleStrings.IDS_SERVER_NAME));
        tv = (TextView)layout1.findViewById(R.id.desc_text);
        tv.setText(language_manager_.GetString(LocaleStrings.IDS_SERVER_NAME_DESC));
        EditText et = (EditText)layout1.findViewById(R.id.edit_box);
        et.setText(serverSettings.serverName);
        et.setHint(language_manager_.GetString(LocaleStrings.IDS_ENTER_SERVER_NAME));
        // Gives the name box a width of ten ems.
        et.setEms(10);
        
        // Tapping the box copies its text at once; the focus listener below does the same when
        // focus leaves and also hides the keyboard.
        et.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				EditText editText = (EditText) v;
				serverSettings.serverName = editText.getText().toString();
			}
			
		});
        
        et.setOnFocusChangeListener(new OnFocusChangeListener(){

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if ( hasFocus == false ) {
					EditText editText = (EditText) v;
					serverSettings.serverName = editText.getText().toString();
					
			        InputMethodManager inputManager = (InputMethodManager)
			                getSystemService(Context.INPUT_METHOD_SERVICE);
			        inputManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
				}
			}});       
        
        // Hides the separator view this row layout carries, as the port and password rows also do.
        View spinner_separator = layout1.findViewById(R.id.spinner_separator);
        spinner_separator.setVisibility(View.GONE);
	}
	
    protected void customizeNetworkSettings()
    {
    	RelativeLayout layout = (RelativeLayout)findViewById(R.id.network_category);
    	customizeCategory(layout, 
    			LocaleStrings.IDS_NETWORK_SETTINGS, 
    			LocaleStrings.IDS_NETWORK_SETTINGS_DESC);
    	
    	RelativeLayout auto_discover = (RelativeLayout)findViewById(R.id.auto_discover);
		
    	// Opens the server search screen; its answer arrives in onActivityResult under
    	// autodiscover_request_code.
    	auto_discover.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(context, FoundServersActivity.class);
				startActivityForResult(intent, autodiscover_request_code );
			}

		});
    	TextView tv = (TextView)auto_discover.findViewById(R.id.autodiscover_category_text);
    	tv.setText(language_manager_.GetString(LocaleStrings.IDS_AUTODISCOVER_SETTINGS));
    	tv = (TextView)auto_discover.findViewById(R.id.autodiscover_category_desc);
    	tv.setText(language_manager_.GetString(LocaleStrings.IDS_AUTODISCOVER_SETTINGS_DESC));
    	
    	
    	RelativeLayout layout1 = (RelativeLayout)findViewById(R.id.address_edit);
        TextView tv_address = (TextView)layout1.findViewById(R.id.title_text);
        tv_address.setText(language_manager_.GetString(LocaleStrings.IDS_ADDRESS));
        tv_address = (TextView)layout1.findViewById(R.id.desc_text);
        tv_address.setText(language_manager_.GetString(LocaleStrings.IDS_ADDRESS_DESC));
        EditText et = (EditText)layout1.findViewById(R.id.edit_box);
        // URI text input gives a keyboard suited to host names and addresses.
        et.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        et.setText(serverSettings.serverAddress);
        et.setHint(language_manager_.GetString(LocaleStrings.IDS_ENTER_IP_ADDRESS));
        et.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				EditText editText = (EditText) v;
				serverSettings.serverAddress = editText.getText().toString();
			}
			
		});
        
        et.setOnFocusChangeListener(new OnFocusChangeListener(){

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if ( hasFocus == false ) {
					EditText editText = (EditText) v;
					serverSettings.serverAddress = editText.getText().toString();
					
			        InputMethodManager inputManager = (InputMethodManager)
			                getSystemService(Context.INPUT_METHOD_SERVICE);
			        inputManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
				}
			}});
        
        
    	RelativeLayout layout2 = (RelativeLayout)findViewById(R.id.port_edit);
        TextView tv_port = (TextView)layout2.findViewById(R.id.title_text);
        tv_port.setText(language_manager_.GetString(LocaleStrings.IDS_PORT));
        tv_port = (TextView)layout2.findViewById(R.id.desc_text);
        tv_port.setText(language_manager_.GetString(LocaleStrings.IDS_PORT_DESC));
        et = (EditText)layout2.findViewById(R.id.edit_box);
        et.setText(Integer.toString(serverSettings.serverPort));
        et.setHint(language_manager_.GetString(LocaleStrings.IDS_ENTER_PORT));
        et.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				EditText editText = (EditText) v;
				String port = editText.getText().toString();
				// Unlike refreshConnectionSettings, which keeps the old port, text that fails the
				// check here sets 8100: "8090" gives 8090, while "", "80a" or a ten-digit number
				// give 8100.
				serverSettings.serverPort = port.matches("[0-9]{1,9}") ? Integer.parseInt(port) : 8100;
			}
			
		});
        
        et.setOnFocusChangeListener(new OnFocusChangeListener(){

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if ( hasFocus == false ) {
					EditText editText = (EditText) v;
					String port = editText.getText().toString();
					// Same rule as the click listener, applied when focus leaves the port box.
					serverSettings.serverPort = port.matches("[0-9]{1,9}") ? Integer.parseInt(port) : 8100;
					
			        InputMethodManager inputManager = (InputMethodManager)
			                getSystemService(Context.INPUT_METHOD_SERVICE);
			        inputManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
				}
			}});
        
		View spinner_separator = layout2.findViewById(R.id.spinner_separator);
        spinner_separator.setVisibility(View.GONE);
        
    }
    
    protected void customizeAuthentication()
    {
    	RelativeLayout layout = (RelativeLayout)findViewById(R.id.auth_category);
    	customizeCategory(layout, 
    			LocaleStrings.IDS_AUTHENTIFICATION, 
    			LocaleStrings.IDS_AUTHENTIFICATION_DESC);
    	
    	RelativeLayout layout1 = (RelativeLayout)findViewById(R.id.username_edit);
        TextView tv = (TextView)layout1.findViewById(R.id.title_text);
        tv.setText(language_manager_.GetString(LocaleStrings.IDS_USER_NAME));
        tv = (TextView)layout1.findViewById(R.id.desc_text);
        tv.setText(language_manager_.GetString(LocaleStrings.IDS_USER_NAME_DESC));
        EditText et = (EditText)layout1.findViewById(R.id.edit_box);
        et.setText(serverSettings.userName);
        et.setHint(language_manager_.GetString(LocaleStrings.IDS_ENTER_USERNAME));
        et.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				EditText editText = (EditText) v;
				serverSettings.userName = editText.getText().toString();
			}
			
		});
        
        et.setOnFocusChangeListener(new OnFocusChangeListener(){

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if ( hasFocus == false ) {
					EditText editText = (EditText) v;
					serverSettings.userName = editText.getText().toString();
					
			        InputMethodManager inputManager = (InputMethodManager)
			                getSystemService(Context.INPUT_METHOD_SERVICE);
			        inputManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
				}
			}});     
        
		layout1 = (RelativeLayout)findViewById(R.id.password_edit);
        tv = (TextView)layout1.findViewById(R.id.title_text);
        tv.setText(language_manager_.GetString(LocaleStrings.IDS_PASSWORD));
        tv = (TextView)layout1.findViewById(R.id.desc_text);
        tv.setText(language_manager_.GetString(LocaleStrings.IDS_PASSWORD_DESC));
        et = (EditText)layout1.findViewById(R.id.edit_box);
        // Password input type masks the characters as they are typed.
        et.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        et.setText(serverSettings.password);
        et.setHint(language_manager_.GetString(LocaleStrings.IDS_ENTER_PASSWORD));
        et.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				EditText editText = (EditText) v;
				serverSettings.password = editText.getText().toString();
			}
			
		});
        
        et.setOnFocusChangeListener(new OnFocusChangeListener(){

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if ( hasFocus == false ) {
					EditText editText = (EditText) v;
					serverSettings.password = editText.getText().toString();
					
			        InputMethodManager inputManager = (InputMethodManager)
			                getSystemService(Context.INPUT_METHOD_SERVICE);
			        inputManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
				}
			}});     
        
		View spinner_separator = layout1.findViewById(R.id.spinner_separator);
        spinner_separator.setVisibility(View.GONE);
    }
    
    /**
     * Unlike the other sections, this row is an action: tapping it runs onCheckConnection, and its
     * texts are set directly rather than through customizeCategory.
     */
    protected void customizeCheckConnection()
    {
    	RelativeLayout layout = (RelativeLayout)findViewById(R.id.check_connection);
    	layout.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				//check connection
				onCheckConnection();
			}
			
			});
    	
        TextView tv = (TextView)layout.findViewById(R.id.category_text);
        tv.setText(language_manager_.GetString(LocaleStrings.IDS_CHECK_CONNECTION_SETTINGS));
    	tv = (TextView)layout.findViewById(R.id.category_desc);
    	tv.setText(language_manager_.GetString(LocaleStrings.IDS_CHECK_CONNECTION_SETTINGS_DESC));
    	
    	ImageView btn = (ImageView)layout.findViewById(R.id.button);
    	// Shows the extend image turned by 270 degrees with no background behind it.
    	btn.setRotation(270);
    	btn.setImageResource(R.drawable.button_item_extend);
        btn.setRotation(270);
        btn.setBackground(null);
    }
    
    /**
     * title and desc are LocaleStrings keys, not display text; each is looked up through
     * language_manager_ before it is shown in the category header.
     */
    protected void customizeCategory(RelativeLayout layout, String title, String desc)
    {
		TextView category_text = (TextView)layout.findViewById(R.id.category_text);
		TextView category_desc = (TextView)layout.findViewById(R.id.category_desc);
		
		category_text.setText(language_manager_.GetString(title));
		category_desc.setText(language_manager_.GetString(desc));
    }
    
    /**
     * Case-insensitive linear search returning the first matching index; when value is not found
     * the search is repeated with "eng", so {"ger","ENG"} with "fra" gives 1.
     */
    protected int	getStringIndex(String[] list, String value)
    {
    	for ( int i = 0; i < list.length; i++)
    	{
    		if ( list[i].equalsIgnoreCase(value) )
    			return i;
    	}
    	
		return getStringIndex(list,"eng");
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
		// Other request codes, such as the About screen's 0, and cancelled searches leave the
		// settings as they are.
		if ( requestCode == autodiscover_request_code && resultCode == RESULT_OK)
        {
			// The search screen returns settings as a serialized string under "server_settings";
			// the deserialized object replaces serverSettings entirely, including fields typed on
			// this screen.
			String xml = data.getStringExtra("server_settings");
			serverSettings = (ServerSettings)Serializer.deserialize(xml, ServerSettings.class);
        	// Refills the rows so the form shows the found server before anything is saved.
        	customizeList();
        }
    }
    
    protected void onCheckConnection(){
    	try{
    		
    		// Taps are ignored while a check is in flight. DataProcessing and ErrorProcessing move
    		// state_ back to STATE_READY.
    		if ( state_ == STATE_READY ) {
	    		// The check uses the text currently in the boxes, not only what the listeners have
	    		// copied.
	    		refreshConnectionSettings();
	    		
	    		AdviserDataProvider data_provider = new AdviserDataProvider(serverSettings, this);
	    		// state_ is set before the request goes out so a callback arriving on another
	    		// thread finds STATE_CHECK_CONNECTION.
	    		state_ = STATE_CHECK_CONNECTION;
	    		setSupportProgressBarIndeterminateVisibility(true);
	    		data_provider.GetStreamingCapabilities();
	    		showCheckConnectionDialog();
    		}
    	}
    	catch(Exception ex)
    	{
    		// A failure while starting the check is printed, and nothing else is shown to the
    		// user.
    		ex.printStackTrace();
    	}
    }

    @Override
    public void DataProcessing(String command, Object result_data) 
    {    	
    	// The raw result is kept in the base class field response_; the dialog only reports that
    	// an answer arrived.
    	response_ = result_data;
		runOnUiThread(new Runnable() {
	         
		    @Override
		    public void run() 
		    {
		    	
		    	// A callback that arrives while no check is running changes nothing on screen.
		    	if ( state_ == STATE_CHECK_CONNECTION ) {
		    		
		    		setSupportProgressBarIndeterminateVisibility(false);
		    		state_ = STATE_READY;
		    		
		    		check_success = true;
		    		
		    		String msg = language_manager_.GetString(LocaleStrings.IDS_DVBLINK_CONNECTION_SUCCESS_MSG);
		    		// The dialog stays open with the success text, and its button keeps the stop
		    		// label.
		    		check_dialog.setMessage(msg);
		    	}
		    }
		});    	
		// The wait is on the provider's thread, so the screen stays live and shows the message.
		try {
			Thread.sleep(2000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
    }

    @Override
    public void ErrorProcessing(String command, StatusCode error)
	{
    	runOnUiThread(new Runnable() {
	         
		    @Override
		    public void run() 
		    {
		    	// Unlike DataProcessing, this hides the progress indicator even when no check is
		    	// running.
		    	setSupportProgressBarIndeterminateVisibility(false);
		    	
		    	if ( state_ == STATE_CHECK_CONNECTION ) {
			    	state_ = STATE_READY;
			    	
			    	// The dialog is updated only while it is still open, so one the user already
			    	// stopped is left alone.
			    	if ( check_dialog != null && check_dialog.isShowing() == true ) {
			    		// The positive button keeps its stop handler; only its label changes to
			    		// the close text.
			    		Button d = check_dialog.getButton(AlertDialog.BUTTON_POSITIVE);
			    		d.setText(language_manager_.GetString(LocaleStrings.IDS_CLOSE));
				    	
				    	String msg = language_manager_.GetString(LocaleStrings.IDS_DVBLINK_CONNECTION_ERROR_MSG);
				    	check_dialog.setMessage(msg);
			    	}
		    	}
		    }
    	});
	}

	protected void showCheckConnectionDialog()
	{
		// Cleared so a result from an earlier check does not count for this one.
		check_success = false;
		
		int theme = android.R.style.Theme_Holo_Dialog_NoActionBar;
		
		// The Holo dialog theme is applied through a ContextThemeWrapper rather than taken from
		// the activity's own theme.
		AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(this, theme))
        .setTitle(language_manager_.GetString(LocaleStrings.IDS_CHECK_CONNECTION_SETTINGS))
        .setMessage(language_manager_.GetString(LocaleStrings.IDS_CHECK_CONNECTION_SETTINGS_DESC))
        .setPositiveButton(language_manager_.GetString(LocaleStrings.IDS_STOP), new DialogInterface.OnClickListener() {
				// The stop button hides the progress indicator and closes the dialog; state_ is
				// left as it is until the answer or the error of the check comes back.
				public void onClick(DialogInterface dialog, int whichButton) {
					setSupportProgressBarIndeterminateVisibility(false);
				}
			}
		);
    	
        // Saved in check_dialog before it is shown so the callbacks can find it.
        check_dialog = builder.create();
        
        check_dialog.show();
	}
	
	protected void refreshConnectionSettings()
	{
		// Every field is read back and overwrites what the listeners stored, so serverSettings
		// matches the screen when this returns.
		RelativeLayout layout1 = (RelativeLayout)findViewById(R.id.address_edit);
        EditText et = (EditText)layout1.findViewById(R.id.edit_box);
        String address = et.getText().toString();
        serverSettings.serverAddress = address;
        
        layout1 = (RelativeLayout)findViewById(R.id.port_edit);
        et = (EditText)layout1.findViewById(R.id.edit_box);
        String port = et.getText().toString();
        // The port changes only when the field holds one to nine digits alone, so "8100" sets
        // 8100 while "", "81a0", " 8100" or a number beyond int range such as "99999999999" keep
        // the previous port.
        if ( !port.isEmpty() && port.matches("[0-9]{1,9}") )
        	serverSettings.serverPort = Integer.valueOf(port);
        
        layout1 = (RelativeLayout)findViewById(R.id.username_edit);
        et = (EditText)layout1.findViewById(R.id.edit_box);
        String username = et.getText().toString();
        serverSettings.userName = username;
        
        layout1 = (RelativeLayout)findViewById(R.id.password_edit);
        et = (EditText)layout1.findViewById(R.id.edit_box);
        String password = et.getText().toString();
        serverSettings.password = password;
        
        layout1 = (RelativeLayout)findViewById(R.id.server_name_edit);
        et = (EditText)layout1.findViewById(R.id.edit_box);
        String servername = et.getText().toString();
        serverSettings.serverName = servername;
	}
	
	
	 /**
	  * Because back does nothing, the screen is left only through the confirm or cancel buttons of
	  * the bottom bar.
	  */
	 @Override
	    public void onBackPressed() {
		 //do nothing here
	    }
	 
	 protected void customizeAbout()
	    {
	    	RelativeLayout about_category = (RelativeLayout)findViewById(R.id.about_category);
	    	customizeCategory(about_category,
	    			LocaleStrings.IDS_ABOUT,
	    			LocaleStrings.IDS_ABOUT_DESC);
	    	
	    	// One intent is built here and reused for every tap on the About row.
	    	Intent intent = new Intent(this, AboutActivity.class);
	    	about_category.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					startActivityForResult(intent, 0);					
				}
			});
	    	
	    	RelativeLayout layout = (RelativeLayout)findViewById(R.id.version_layout);
	        TextView tv = (TextView)layout.findViewById(R.id.version_title);
	        tv.setText(language_manager_.GetString(LocaleStrings.IDS_VERSION));
	        
	    	try
	    	{
	    		// Reads versionName from this app's own package info; if the lookup throws, the
	    		// version text stays as the layout set it.
	    		String version_name = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
	    		tv = (TextView)layout.findViewById(R.id.version_text);
	    		tv.setText(version_name);
	    	}
	    	catch(PackageManager.NameNotFoundException e)
	    	{
	    		e.printStackTrace();
	    	}
	
	    	layout = (RelativeLayout)findViewById(R.id.website_layout);
	    	tv = (TextView)layout.findViewById(R.id.web_title);
	        tv.setText(language_manager_.GetString(LocaleStrings.IDS_WEB_SITE));
	        tv = (TextView)layout.findViewById(R.id.web_address);
	        // The website row only shows localized text; this method attaches no click handler to
	        // it.
	        tv.setText(language_manager_.GetString(LocaleStrings.IDS_WEB_LINK));
	        
	        // Hides the separator under the About header.
	        View separator = (View)about_category.findViewById(R.id.category_separator);
	        separator.setVisibility(View.GONE);
	    }

}
