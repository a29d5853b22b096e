package com.bravara.dvblink_common;

/** Sends recorded objects to targets. */
public class SendToAddRequest extends ListBase<SendToAddItem> {
}
