/*
 * Serialized as send_to_cancel_request, whose item_id names the send-to item.
 */
package com.bravara.dvblink_common;

/** Cancels a send-to item. */
public class SendToCancelRequest extends Serializer {
	public String itemId = "";

	SendToCancelRequest() {
	}

	public SendToCancelRequest(String itemId) {
		// The parameter shadows the field, so this. is needed.
		this.itemId = itemId;
	}
}
