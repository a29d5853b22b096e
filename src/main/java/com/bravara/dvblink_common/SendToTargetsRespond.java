package com.bravara.dvblink_common;

/** The send-to targets. */
public class SendToTargetsRespond extends ListBase<SendToTarget> {
}
