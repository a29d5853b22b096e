package com.bravara.dvblink_common;

/**
 * Asks for the send-to targets (answer: SendToTargetsRespond XML in XmlCommandResponse.Params).
 */
public class SendToTargetsRequest extends Serializer {
}
