package com.bravara.dvblink_common;

/** Sends one recorded object to a target. */
public class SendToAddItem extends Serializer {
	public String objectId = "";
	public String target = "";
}
