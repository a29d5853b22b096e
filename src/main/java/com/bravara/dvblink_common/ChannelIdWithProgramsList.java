package com.bravara.dvblink_common;

/** EPG search result: programs per channel. */
public class ChannelIdWithProgramsList extends ListBase<ChannelIdWithPrograms> {
}
