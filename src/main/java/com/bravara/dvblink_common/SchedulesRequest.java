package com.bravara.dvblink_common;

/** Asks for the schedules (answer: SchedulesList). */
public class SchedulesRequest extends Serializer {
}
