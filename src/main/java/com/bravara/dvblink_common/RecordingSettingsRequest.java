package com.bravara.dvblink_common;

/** Asks for the recording settings (answer: RecordingSettingsResponse). */
public class RecordingSettingsRequest extends Serializer {
}
