package com.bravara.dvblink_common;

/**
 * An EPG program. Times are UTC seconds, Duration seconds; Keywords and the credits are
 * '/'-separated.
 */
public class Program extends Serializer {
	public String ID = "";
	public String Title = "";
	public String Subname; // null: the program has none
	public String ShortDesc = "";
	public String Image = "";
	public String Keywords = "";
	public String Actors = "";
	public String Guests = "";
	public String Directors = "";
	public String Producers = "";
	public String Writers = "";
	public long StartTime;
	public int Duration;
	public int Year;
	public int SeasonNum;
	public int EpisodeNum;
	public int StarsNum;
	public int StarsMaxNum;
	public boolean IsHdtv;
	public boolean IsRepeat;
	public boolean IsPremiere;
	public boolean IsRecord;
	public boolean IsRepeatRecord;
	public boolean IsSeries;
	public boolean IsMovie;
	public boolean IsSports;
	public boolean IsNews;
	public boolean IsKids;
	public boolean IsSpecial;
}
