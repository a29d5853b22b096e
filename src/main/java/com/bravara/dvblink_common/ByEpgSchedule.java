package com.bravara.dvblink_common;

/**
 * Records one EPG program, or (IsRepeat) its series. ChannelID is empty when the schedule is of
 * another kind.
 */
public class ByEpgSchedule extends Serializer {
	public String ChannelID = "";
	public String ProgramID = "";
	public Program Program;
	public boolean IsRepeat;
	public boolean NewOnly;
	public boolean RecordSeriesAnytime;
	public int RecordingsToKeep;

	ByEpgSchedule() {
	}

	public ByEpgSchedule(String channelId, String programId, boolean series) {
		ChannelID = channelId;
		ProgramID = programId;
		IsRepeat = series;
	}
}
