package com.bravara.dvblink_common;

/** A planned recording (timer) of a schedule; Program is null when unknown. */
public class Recording extends Serializer {
	public String RecordingID = "";
	public String ScheduleID = "";
	public String ChannelID = "";
	public boolean IsConflict;
	public Program Program;
}
