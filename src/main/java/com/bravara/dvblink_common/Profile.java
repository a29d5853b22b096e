/*
 * Serialized as a profile element holding profile_id and profile_name.
 */
package com.bravara.dvblink_common;

/** A recommendation profile. */
public class Profile extends Serializer {
	public String ProfileId = "";
	public String ProfileName = "";
}
