package com.bravara.dvblink_common;

/**
 * A recording schedule of one of three kinds. The parts of the other kinds stay empty (ChannelID
 * ""), and a schedule whose EPG and manual parts have no channel is a pattern schedule.
 */
public class Schedule extends Serializer {
	public String ScheduleID = "";
	public ByEpgSchedule ByEpg = new ByEpgSchedule();
	public ManualSchedule Manual = new ManualSchedule();
	public ByPatternSchedule ByPattern = new ByPatternSchedule();
	public SendToTargetIDs Targets;
	public boolean Active;

	Schedule() {
	}

	public Schedule(ByEpgSchedule byEpg) {
		ByEpg = byEpg;
	}

	public Schedule(ByPatternSchedule byPattern) {
		ByPattern = byPattern;
	}

	public Schedule(ManualSchedule manual, SendToTargetIDs targets, boolean active) {
		Manual = manual;
		Targets = targets;
		Active = active;
	}

	public boolean isEpg() {
		return !ByEpg.ChannelID.isEmpty();
	}

	public boolean isManual() {
		return !Manual.ChannelID.isEmpty();
	}

	public boolean isPatern() {
		return !isEpg() && !isManual();
	}

	public String channelID() {
		return isEpg() ? ByEpg.ChannelID : isManual() ? Manual.ChannelID : ByPattern.ChannelID;
	}

	public int recordingsToKeep() {
		return isEpg() ? ByEpg.RecordingsToKeep : isManual() ? Manual.RecordingsToKeep : ByPattern.RecordingsToKeep;
	}
}
