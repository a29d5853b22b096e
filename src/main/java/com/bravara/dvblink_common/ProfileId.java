package com.bravara.dvblink_common;

/** The id of a created profile. */
public class ProfileId extends Serializer {
	public String ProfileId = "";
}
