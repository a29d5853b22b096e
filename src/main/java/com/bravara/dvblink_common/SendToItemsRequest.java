package com.bravara.dvblink_common;

/**
 * Asks for the send-to items of a type (1 active, 2 completed); answer: SendToItemsRespond XML in
 * XmlCommandResponse.Params.
 */
public class SendToItemsRequest extends Serializer {
	public int Type;

	SendToItemsRequest() {
	}

	public SendToItemsRequest(int type) {
		Type = type;
	}
}
