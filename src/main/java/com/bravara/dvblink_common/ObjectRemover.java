/*
 * Serialized as an object_remover element whose object_id names the object.
 */
package com.bravara.dvblink_common;

/** Deletes a recorded-TV object. */
public class ObjectRemover extends Serializer {
	public String ObjectID = "";

	/**
	 * Serializer builds objects through this constructor when reading XML.
	 */
	ObjectRemover() {
	}

	public ObjectRemover(String objectId) {
		ObjectID = objectId;
	}
}
