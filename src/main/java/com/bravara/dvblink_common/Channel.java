package com.bravara.dvblink_common;

/** A TV channel. Number is -1 when the channel has none. */
public class Channel extends Serializer {
	public String ID = "";
	public String Name = "";
	public String DVBLinkID = "";
	public String ChannelLogo = "";
	public int Number = -1;
	public int Subnumber;
}
