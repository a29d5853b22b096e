package com.bravara.dvblink_common;

/** Asks for the planned recordings (answer: RecordingsList). */
public class RecordingsRequest extends Serializer {
}
