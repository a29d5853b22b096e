package com.bravara.dvblink_android;

/**
 * Localized genre names of the search categories and their bits in the EPG search genre mask.
 * Index 0 is the "all" entry, whose mask is 0 (any genre).
 */
public class Genres {

	private static final String[] ids = { "GENRE_ALL", "GENRE_NEWS", "GENRE_KIDS", "GENRE_MOVIE", "GENRE_SPORTS", "GENRE_SPECIAL" };
	private static final long[] masks = { 0x0, 0x1, 0x2, 0x4, 0x8, 0x10 };
	private static String[] names = null;

	public static void init(LanguageManager language_manager) {
		names = new String[ids.length];
		for (int idx = 0; idx < ids.length; idx++)
			names[idx] = language_manager.GetString(ids[idx]);
	}

	public static String[] keywords() {
		return names;
	}

	public static long fromString(String keyword) {
		for (int idx = 0; idx < names.length; idx++) {
			if (names[idx].equals(keyword))
				return masks[idx];
		}
		return 0;
	}
}
