package com.bravara.dvblink_common;

/** Channel ids of the server (Channel.DVBLinkID). */
public class DVBLinkChannelIdList extends ListBase<String> {
}
