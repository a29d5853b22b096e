package com.bravara.dvblink_common;

/** Asks for the direct stream URLs of channels (answer: StreamInfoList). */
public class StreamInfoRequest extends Serializer {
	public String ServerAddress = "";
	public String ClientID = "";
	public DVBLinkChannelIdList ChannelIDs = new DVBLinkChannelIdList();

	StreamInfoRequest() {
	}

	public StreamInfoRequest(String serverAddress, String clientId, DVBLinkChannelIdList channelIds) {
		ServerAddress = serverAddress;
		ClientID = clientId;
		ChannelIDs = channelIds;
	}
}
