package com.bravara.dvblink_android;

import DVBLink.DVBLink.R;

import android.content.Context;
import android.os.Bundle;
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
 * Base of the detail screens and players. onCreate sets up settings, theme, language and data
 * provider but creates no decor, so subclasses may still set their theme and request window
 * features after super.onCreate.
 */
public class BasePopupActivity extends SherlockActivity implements IDataProvider {

	protected SettingsManager settings_;
	protected int themeId;
	protected LanguageManager language_manager_;
	protected ServerSettings serverSettings;
	protected AdviserDataProvider data_provider_;
	protected Object response_;
	protected StatusCode http_error_;
	protected Context _context;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		initializeSettings();
		setTheme(themeId);
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		super.onCreate(savedInstanceState);
		_context = this;
	}

	protected void initializeSettings() {
		settings_ = new SettingsManager(this);
		int theme = settings_.getValue("color_theme", 0);
		themeId = theme == 0 ? R.style.AppTheme : R.style.AppTheme_Ligth;

		language_manager_ = new LanguageManager(this);
		language_manager_.LoadLanguage(Constants.LanguageDirectory, settings_.getLanguage());

		serverSettings = settings_.getServerSettings();
		try {
			data_provider_ = null;
			data_provider_ = new AdviserDataProvider(serverSettings, this);
		} catch (Exception e) {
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

	@Override
	public void DataProcessing(String command, Object result_data) {
		response_ = result_data;
	}

	@Override
	public void ErrorProcessing(String command, StatusCode error) {
		http_error_ = error;
	}
}
