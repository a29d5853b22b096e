package com.bravara.dvblink_common;

/** Removes a schedule and its recordings. */
public class ScheduleRemover extends Serializer {
	public String ScheduleID = "";

	ScheduleRemover() {
	}

	public ScheduleRemover(String scheduleId) {
		ScheduleID = scheduleId;
	}
}
