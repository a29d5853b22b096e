package com.bravara.dvblink_common;

/** Channel ids (Channel.ID) of a favorite group. */
public class FavoriteChannelIDList extends ListBase<String> {
}
