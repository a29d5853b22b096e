package com.bravara.dvblink_common;

/** The programs found on one channel (ChannelId is Channel.ID). */
public class ChannelIdWithPrograms extends Serializer {
	public String ChannelId = "";
	public ProgramsList Programs = new ProgramsList();
}
