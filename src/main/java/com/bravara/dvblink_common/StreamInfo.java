package com.bravara.dvblink_common;

/** The stream URL of one channel. */
public class StreamInfo extends Serializer {
	public String Url = "";
}
