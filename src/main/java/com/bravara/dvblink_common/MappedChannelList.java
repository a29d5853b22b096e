package com.bravara.dvblink_common;

/** The channels one provider knows. */
public class MappedChannelList extends ListBase<MappedChannel> {
	public String ProviderId = "";
}
