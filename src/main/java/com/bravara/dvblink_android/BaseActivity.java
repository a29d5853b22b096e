/*
 * Common setup for the app's activities. initializeSettings reads the stored settings, picks the
 * theme, loads the language file and builds the server client before the window exists, and
 * onCreate then sets narrow mode. The activity is also the data provider's listener:
 * DataProcessing keeps the last result, and ErrorProcessing keeps the error and shows its
 * localized text as a toast. ProcessSettingsChange runs initializeSettings again and either
 * recreates the activity or calls the refresh hook.
 */
package com.bravara.dvblink_android;

import DVBLink.DVBLink.R;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.bravara.dvblink_common.AdviserDataProvider;
import com.bravara.dvblink_common.IDataProvider;
import com.bravara.dvblink_common.ServerSettings;
import com.bravara.dvblink_common.StatusCode;

/**
 * Base of the full screens: settings, theme, language and data provider are set up before the
 * subclass's onCreate body runs; Back asks before leaving the app unless show_exit_dialog is false.
 */
public class BaseActivity extends SherlockActivity implements IDataProvider {

	protected SettingsManager settings_;
	protected int themeId;
	protected LanguageManager language_manager_;
	protected ServerSettings serverSettings;
	protected AdviserDataProvider data_provider_;
	/**
	 * Written by DataProcessing on the provider's background thread and replaced by each new
	 * answer.
	 */
	protected Object response_;
	protected StatusCode http_error_;
	protected EGuideActivityState state_;
	protected boolean narrow_mode = false;
	protected boolean show_exit_dialog = true;
	protected boolean hide_progress_bar = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Theme and window feature must be set before the decor exists.
		initializeSettings();
		setTheme(themeId);
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		super.onCreate(savedInstanceState);

		DisplayMetrics dm = getResources().getDisplayMetrics();
		// Width in density-independent pixels. For example, 1080 px at density 3.0 is 360, which
		// is below 600, so narrow_mode is true.
		narrow_mode = dm.widthPixels / dm.density < 600;
	}

	protected void initializeSettings() {
		settings_ = new SettingsManager(this);
		int theme = settings_.getValue("color_theme", 0);
		// A stored value of 0 selects the dark AppTheme and any other value the light theme;
		// darkTheme relies on this mapping.
		themeId = theme == 0 ? R.style.AppTheme : R.style.AppTheme_Ligth;

		language_manager_ = new LanguageManager(this);
		language_manager_.LoadLanguage(Constants.LanguageDirectory, settings_.getLanguage());

		serverSettings = settings_.getServerSettings();
		try {
			// Cleared first so that a throwing constructor leaves null, not the client from an
			// earlier call. Callers must check data_provider_ for null.
			data_provider_ = null;
			data_provider_ = new AdviserDataProvider(serverSettings, this);
		} catch (Exception e) {
			// An empty or malformed address or port makes the constructor throw, so the user sees
			// the invalid-server-name message and no client exists.
			Toast.makeText(this, language_manager_.GetString(LocaleStrings.IDS_SERVER_NAME_INVALID_MSG), Toast.LENGTH_SHORT).show();
			System.out.println(e.getMessage());
			data_provider_ = null;
		}
	}

	protected void activateProgressBar(boolean activate) {
		setSupportProgressBarIndeterminateVisibility(activate);
	}

	protected int getDropDownWidth(TextView tv, String[] strings, ImageView iv) {
		return Common._calcDropDownWidth(tv, strings, iv, getWindowManager().getDefaultDisplay());
	}

	protected void refresh() {
	}

	/**
	 * A theme change restarts the activity, since the theme applies only at creation.
	 */
	public void ProcessSettingsChange() {
		// Keeps the old theme id, because initializeSettings overwrites themeId.
		int theme = themeId;
		initializeSettings();
		if (theme != themeId) {
			// Finishes and starts a new instance of the same subclass so the new theme is applied
			// at creation. The new intent carries no extras.
			finish();
			startActivity(new Intent(this, getClass()));
		} else {
			refresh();
		}
	}

	public boolean darkTheme() {
		return themeId == R.style.AppTheme;
	}

	@Override
	public void onBackPressed() {
		if (!show_exit_dialog) {
			super.onBackPressed();
			return;
		}
		new AlertDialog.Builder(this, android.R.style.Theme_Holo_Panel)
				.setMessage(language_manager_.GetString("IDS_EXIT_CONFIRM_TEXT"))
				.setPositiveButton(language_manager_.GetString(LocaleStrings.IDS_DLG_BUTTON_YES), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						finish();
					}
				}).setNegativeButton(language_manager_.GetString(LocaleStrings.IDS_DLG_BUTTON_NO), null).show();
	}

	@Override
	public void DataProcessing(String command, Object result_data) {
		// Runs on the provider's background thread and only stores the result.
		response_ = result_data;
	}

	/**
	 * Called off the UI thread; the error text is shown from the UI thread.
	 */
	@Override
	public void ErrorProcessing(String command, StatusCode error) {
		http_error_ = error;
		runOnUiThread(new Runnable() {
			public void run() {
				Toast.makeText(BaseActivity.this, language_manager_.ErrorToString(http_error_), Toast.LENGTH_SHORT).show();
			}
		});
	}
}
