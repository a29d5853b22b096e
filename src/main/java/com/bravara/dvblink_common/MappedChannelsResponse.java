package com.bravara.dvblink_common;

/** Mapped channels per provider. */
public class MappedChannelsResponse extends ListBase<MappedChannelList> {
}
