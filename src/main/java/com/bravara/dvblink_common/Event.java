package com.bravara.dvblink_common;

/** The program of a recommendation; StartTime UTC seconds, Duration seconds. */
public class Event extends Serializer {
	public String ID = "";
	public String Name = "";
	public String Subname = "";
	public boolean IsHdtv;
	public int SeasonNumber;
	public int EpisodeNumber;
	public long StartTime;
	public int Duration;
}
