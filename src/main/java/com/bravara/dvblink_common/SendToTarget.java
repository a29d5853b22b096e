package com.bravara.dvblink_common;

/** A send-to target. */
public class SendToTarget extends Serializer {
	public String id = "";
	public String name = "";
}
