/*
 * Holds fixed names and GUIDs, and maps the genre flags of a program or a recording to a
 * background color resource.
 */
package com.bravara.dvblink_android;

import DVBLink.DVBLink.R;

import com.bravara.dvblink_common.Program;
import com.bravara.dvblink_common.VideoInfo;

public class Constants {
	public static String LanguageDirectory = "Language";
	public static String SettingsFileName = "DVBLink";
	public static String GuideTabGuid = "891540F0-1628-4eb6-B49C-5EC32BED3476";
	public static String RecordedTVTabGuid = "3BDB2EBE-C0C2-4753-A64E-AFB7745407F3";
	
	public static boolean HasGenreColor(Program prg)
	{
		return prg.IsMovie || prg.IsSports || prg.IsNews || prg.IsKids || prg.IsSpecial;
	}
	
	/**
	 * Returns a resource id, not a color value. Flags are tested in the order movie, sports, news,
	 * kids, special, so a program marked both sports and news gets genre_sports. With no flag set
	 * it falls back to common_bkg, which is the case where HasGenreColor is false.
	 */
	public static int GetColorFromGenre(Program prg)
	{
		return prg.IsMovie ? R.color.genre_movie : 
			prg.IsSports ? R.color.genre_sports :
				prg.IsNews ? R.color.genre_news :
					prg.IsKids ? R.color.genre_kids :
						prg.IsSpecial ? R.color.genre_special : R.color.common_bkg;
	}
	
	public static boolean HasGenreColor(VideoInfo prg)
	{
		return prg.IsMovie || prg.IsSports || prg.IsNews || prg.IsKids || prg.IsSpecial;
	}
	
	/**
	 * Uses the same order and fallback as the Program overload, applied to a VideoInfo.
	 */
	public static int GetColorFromGenre(VideoInfo prg)
	{
		return prg.IsMovie ? R.color.genre_movie : 
			prg.IsSports ? R.color.genre_sports :
				prg.IsNews ? R.color.genre_news :
					prg.IsKids ? R.color.genre_kids :
						prg.IsSpecial ? R.color.genre_special : R.color.common_bkg;
	}
}
