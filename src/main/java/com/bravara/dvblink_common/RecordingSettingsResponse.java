package com.bravara.dvblink_common;

/** Recording disk space, in KB. */
public class RecordingSettingsResponse extends Serializer {
	public long AvailSpace;
	public long TotalSpace;
}
