/*
 * Fills the about screen with the application label, the installed package's version name and the
 * localized web link text. Back closes the screen without the exit question.
 */
package com.bravara.dvblink_android;

import DVBLink.DVBLink.R;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.TextView;

/**
 * Shows the app's name, its version and the web link.
 */
public class AboutActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		show_exit_dialog = false;
		setContentView(R.layout.about_activity);

		((TextView) findViewById(R.id.about_name)).setText(getApplicationInfo().loadLabel(getPackageManager()));
		// If the package lookup fails, only the version field is left as the layout set it, and
		// the screen still opens.
		try {
			((TextView) findViewById(R.id.about_version)).setText(getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		((TextView) findViewById(R.id.about_link)).setText(language_manager_.GetString(LocaleStrings.IDS_WEB_LINK));
	}
}
