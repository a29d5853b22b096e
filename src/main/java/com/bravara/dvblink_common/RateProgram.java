package com.bravara.dvblink_common;

/** Rates a program for a profile (Rating -1 or 1). */
public class RateProgram extends Serializer {
	public String DVBLinkChannelId = "";
	public String ProfileId = "";
	public long StartTime;
	public long EndTime;
	public float Rating;
}
