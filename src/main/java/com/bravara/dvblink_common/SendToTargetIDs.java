package com.bravara.dvblink_common;

/** Send-to target ids of a schedule. */
public class SendToTargetIDs extends ListBase<String> {
}
