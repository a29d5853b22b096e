/*
 * Shows a splash screen for three seconds, then starts GuideActivity and closes itself. On each
 * launch it also sets the list_mode setting to false, so the guide opens in its other mode.
 */
package com.bravara.dvblink_android;

import DVBLink.DVBLink.R;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.Window;

import com.actionbarsherlock.app.SherlockActivity;

public class SplashActivity extends SherlockActivity {

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	// Theme and window feature are set before super.onCreate so they take effect when the
    	// window is built.
    	setTheme(R.style.Theme_Splash);
    	requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        super.onCreate(savedInstanceState);

        // Creating the manager also writes defaults for any missing settings, through
        // LoadSettings.
        SettingsManager sm = new SettingsManager(this);
        sm.setValue("list_mode", false);

        getIntent().setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                /* Create an Intent that will start the guide. */
                Intent mainIntent = new Intent(SplashActivity.this.getApplicationContext(),GuideActivity.class);
                SplashActivity.this.startActivity(mainIntent);
                // Finishing the splash keeps Back from returning to it after the guide opens.
                SplashActivity.this.finish();
            }
        }, 3000);
    }

}
