package com.bravara.dvblink_common;

/** A started live stream: its handle and URL. */
public class ResponseStream extends Serializer {
	public long ChannelHandle;
	public String Url = "";
}
