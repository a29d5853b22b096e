/*
 * XStream maps a channel element to this class, and its remote_channel_id and programs children
 * fill the two fields.
 */
package com.bravara.dvblink_android;

import com.bravara.dvblink_common.EpgProgramList;
import com.bravara.dvblink_common.Serializer;
import com.thoughtworks.xstream.annotations.XStreamAlias;

@XStreamAlias("channel")
public class EpgChannel extends Serializer {
	
	@XStreamAlias("remote_channel_id")
	public String RemoteChannelId;
	
	@XStreamAlias("programs")
	public EpgProgramList EpgProgramList;
	
}
