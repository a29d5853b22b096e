package com.bravara.dvblink_common;

/** Program details of a recording; StartTime UTC seconds, Duration seconds. */
public class VideoInfo extends Serializer {
	public String Title = "";
	public String Subname; // null: the program has none
	public String ShortDesc = "";
	public String Keywords = "";
	public String Actors = "";
	public String Guests = "";
	public String Directors = "";
	public String Producers = "";
	public String Writers = "";
	public long StartTime;
	public int Duration;
	public int SeasonNum;
	public int EpisodeNum;
	public int Year;
	public int StarsNum;
	public boolean IsHdtv;
	public boolean IsMovie;
	public boolean IsSports;
	public boolean IsNews;
	public boolean IsKids;
	public boolean IsSpecial;
}
