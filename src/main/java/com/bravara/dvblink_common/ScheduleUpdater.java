package com.bravara.dvblink_common;

/** Changes the options of a schedule; RecordingsToKeep is an index (0 = all). */
public class ScheduleUpdater extends Serializer {
	public String ScheduleID = "";
	public boolean NewOnly;
	public boolean RecordSeriesAnytime;
	public int RecordingsToKeep;
	public SendToTargetIDLIst Targets;
}
