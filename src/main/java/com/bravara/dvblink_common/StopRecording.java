package com.bravara.dvblink_common;

/** Stops a recording in progress. */
public class StopRecording extends Serializer {
	public String ObjectID = "";

	StopRecording() {
	}

	public StopRecording(String objectId) {
		ObjectID = objectId;
	}
}
