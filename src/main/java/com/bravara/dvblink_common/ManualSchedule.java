package com.bravara.dvblink_common;

/**
 * Records a channel by time: StartTime UTC seconds, Duration seconds, DayMask one bit per weekday
 * (Sunday 1 ... Saturday 64, 0 = once).
 */
public class ManualSchedule extends Serializer {
	public String ChannelID = "";
	public String Title = "";
	public long StartTime;
	public int Duration;
	public int DayMask;
	public int RecordingsToKeep;
}
