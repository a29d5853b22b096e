package com.bravara.dvblink_common;

/**
 * Asks for the children of a recorded-TV object (ObjectID "": the root); the answer is the XML of
 * a RecordedTVContainer.
 */
public class ObjectRequester extends Serializer {
	public String ObjectID = "";
	public String ServerAddress = "";

	ObjectRequester() {
	}

	public ObjectRequester(String objectId, String serverAddress) {
		ObjectID = objectId;
		ServerAddress = serverAddress;
	}
}
