package com.bravara.dvblink_android;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Properties;

import android.content.Context;
import android.content.res.AssetManager;

import com.bravara.dvblink_common.StatusCode;

/**
 * Texts of the user interface, read from a language file in the assets: <dir>/<name>.properties,
 * UTF-8, one "key=text" per line. Keys are the LocaleStrings names, the StatusCode names and a few
 * more (genres, exit question).
 */
public class LanguageManager {

	static final String DefaultLanguage = "English";
	static final String Extension = ".properties";

	AssetManager assets_;
	String directory_;
	String language_;
	Properties strings_ = new Properties();

	public LanguageManager(Context context) {
		assets_ = context.getAssets();
	}

	/**
	 * Loads the named language; English when that file is not there.
	 */
	public void LoadLanguage(String dir, String name) {
		directory_ = dir;
		language_ = name;
		InputStream in;
		try {
			in = assets_.open(dir + "/" + name + Extension);
		} catch (IOException e) {
			language_ = DefaultLanguage;
			try {
				in = assets_.open(dir + "/" + DefaultLanguage + Extension);
			} catch (IOException e1) {
				e1.printStackTrace();
				return;
			}
		}
		strings_ = new Properties();
		try {
			strings_.load(new InputStreamReader(in, "UTF-8"));
			in.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * The text for id, or id itself when the language file has none.
	 */
	public String GetString(String id) {
		return strings_.getProperty(id, id);
	}

	public String ErrorToString(StatusCode status) {
		return GetString(status.name());
	}

	public Locale GetLocale() {
		if (DefaultLanguage.equals(language_))
			return Locale.ENGLISH;
		return Locale.getDefault();
	}

	/**
	 * Names of the language files in the directory last given to LoadLanguage, without extension.
	 */
	public ArrayList<String> GetLanguageList() {
		ArrayList<String> list = new ArrayList<String>();
		try {
			for (String file : assets_.list(directory_)) {
				if (file.endsWith(Extension))
					list.add(file.substring(0, file.length() - Extension.length()));
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return list;
	}
}
