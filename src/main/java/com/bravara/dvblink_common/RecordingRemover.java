/*
 * Serialized as recording_remover with one recording_id element naming the timer to cancel.
 */
package com.bravara.dvblink_common;

/** Cancels one planned recording. */
public class RecordingRemover extends Serializer {
	public String RecordingID = "";

	RecordingRemover() {
	}

	public RecordingRemover(String recordingId) {
		RecordingID = recordingId;
	}
}
