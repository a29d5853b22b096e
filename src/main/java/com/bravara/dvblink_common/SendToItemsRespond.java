package com.bravara.dvblink_common;

/** Send-to items. */
public class SendToItemsRespond extends ListBase<SendToItem> {
}
