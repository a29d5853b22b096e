package com.bravara.dvblink_common;

/** The channels of the server. */
public class ChannelsList extends ListBase<Channel> {
}
