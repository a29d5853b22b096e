package com.bravara.dvblink_common;

/** Stops a live stream by its handle, or all streams of a client (ChannelHandle -1). */
public class StopStream extends Serializer {
	public long ChannelHandle = -1;
	public String ClientID = "";

	StopStream() {
	}

	public StopStream(long channelHandle) {
		ChannelHandle = channelHandle;
	}

	public StopStream(String clientId) {
		ClientID = clientId;
	}
}
