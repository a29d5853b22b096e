/*
 * Serialized as request_stream, each field as a snake_case element, so DVBLinkChannelID becomes
 * dvb_link_channel_id; a null Transcoder, as the no-argument constructor leaves it, writes no
 * transcoder element.
 */
package com.bravara.dvblink_common;

/** Starts a live stream of a channel (answer: ResponseStream). */
public class RequestStream extends Serializer {
	public String ServerAddress = "";
	public String DVBLinkChannelID = "";
	public String ClientID = "";
	public String StreamType = "";
	public Transcoder Transcoder;

	RequestStream() {
	}

	public RequestStream(String serverAddress, String dvblinkChannelId, String clientId, String streamType, Transcoder transcoder) {
		ServerAddress = serverAddress;
		DVBLinkChannelID = dvblinkChannelId;
		ClientID = clientId;
		StreamType = streamType;
		Transcoder = transcoder;
	}
}
