package com.bravara.dvblink_common;

/**
 * A send-to job: times UTC seconds (completed 0 while running), status 0..6 (pending, fetching,
 * formatting, sending, succeed, failed, canceled).
 */
public class SendToItem extends Serializer {
	public String itemId = "";
	public String description = "";
	public String target = "";
	public long created;
	public long completed;
	public int status;
}
