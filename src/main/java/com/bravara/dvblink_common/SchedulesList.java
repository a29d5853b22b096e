package com.bravara.dvblink_common;

/** The schedules of the server. */
public class SchedulesList extends ListBase<Schedule> {
}
