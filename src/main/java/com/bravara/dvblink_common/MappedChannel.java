package com.bravara.dvblink_common;

/** A channel known to a recommendation provider. */
public class MappedChannel extends Serializer {
	public String DVBLinkID = "";
}
