package com.bravara.dvblink_common;

/**
 * Creates a profile from a program (channel DVBLinkID, times UTC seconds); answer: ProfileId.
 */
public class ProfileCreator extends Serializer {
	public String DVBLinkID = "";
	public String Name = "";
	public long StartTime;
	public long EndTime;
}
