/*
 * Opens a stream URL in another app that plays video, and first shows a notice unless the user has
 * turned it off. ShowExternalPlayerDialog reads the stored setting and either shows the dialog or
 * launches straight away. The dialog's OK button calls onClick, which saves the opt-out if ticked
 * and then launches. The setting is stored as the string "True" or "False".
 */
package com.bravara.dvblink_android;

import DVBLink.DVBLink.R;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.Toast;

public class ExternalPlayerDLgListener implements
		DialogInterface.OnClickListener {

	SettingsManager settings_;
	CheckBox dontShowAgain_;
	Context context_;
	String url_;
	LanguageManager language_manager_;

	public ExternalPlayerDLgListener(SettingsManager settings, CheckBox chkbox,
			Context context, String url, LanguageManager language_manager) {
		this.dontShowAgain_ = chkbox;
		this.settings_ = settings;
		this.context_ = context;
		this.url_ = url;
		this.language_manager_ = language_manager;
	}

	public void onClick(DialogInterface dialog, int which) {
		/* save dontshow again option */
		if (dontShowAgain_.isChecked()) {
			// Once this is saved as "False", ShowExternalPlayerDialog skips the dialog and
			// launches at once.
			settings_.setExternalPlayerDlgShow("False");
		}

		/* start external player */
		StartExternalPlayerForUrl(context_, url_, language_manager_);
	}

	public static void StartExternalPlayerForUrl(final Context context,
			String url, LanguageManager language_manager) {
		/* Start external player */
		Intent intent = new Intent();
		intent.setAction(android.content.Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.parse(url), "video/*");
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
			context.startActivity(intent);
		} catch (final Exception e) {
			Toast.makeText(
					context,
					language_manager
							.GetString(LocaleStrings.IDS_NO_COMPATIBLE_PLAYERS),
					Toast.LENGTH_SHORT).show();
		}
	}

	public static void ShowExternalPlayerDialog(Context context,
			LanguageManager language_manager, SettingsManager settings,
			String url) {
		AlertDialog.Builder adb = new AlertDialog.Builder(context);
		LayoutInflater adbInflater = LayoutInflater.from(context);
		// The LinearLayout gives the inflater a parent for layout parameters without attaching the
		// view to it.
		View dialogLayout = adbInflater.inflate(
				R.layout.external_player_dialog,
				new LinearLayout(context), false);

		CheckBox dontShowAgain = (CheckBox) dialogLayout
				.findViewById(R.id.external_player_dlg_skip);
		ExternalPlayerDLgListener listener = new ExternalPlayerDLgListener(
				settings, dontShowAgain, context, url, language_manager);

		adb.setView(dialogLayout);
		adb.setTitle(language_manager
				.GetString(LocaleStrings.IDS_DLG_TITLE_INFO));
		// The message text is read as HTML, so the localized string can carry markup.
		adb.setMessage(Html.fromHtml(language_manager
				.GetString(LocaleStrings.IDS_EXTERNAL_PLAYER_DLG_TEXT)));
		dontShowAgain.setText(language_manager
				.GetString(LocaleStrings.IDS_EXTERNAL_PLAYER_DLG_DONOTSHOW_TEXT));
		// The dialog cannot be cancelled, so the only way out is OK, which always starts the
		// player.
		adb.setCancelable(false);
		adb.setPositiveButton(
				language_manager.GetString(LocaleStrings.IDS_DLG_BUTTON_OK),
				listener);

		/* check global option to show this dialog again */
		if (settings.getExternalPlayerDlgShow().equalsIgnoreCase("True")) {
			adb.show();
		} else {
			StartExternalPlayerForUrl(context, url,
					language_manager);
		}
	}
}
