package com.bravara.dvblink_common;

/** Channel ids (Channel.ID). */
public class ChannelIDList extends ListBase<String> {
}
