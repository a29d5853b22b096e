package com.bravara.dvblink_common;

/** Send-to target ids of a schedule update. */
public class SendToTargetIDLIst extends ListBase<String> {
}
