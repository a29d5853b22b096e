package com.bravara.dvblink_common;

/** Deletes a profile. */
public class ProfileDelete extends Serializer {
	public String ProfileId = "";
}
