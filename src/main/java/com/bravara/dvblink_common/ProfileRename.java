/*
 * Serialized as profile_rename: profile_id picks the profile, profile_name is its new name.
 */
package com.bravara.dvblink_common;

/** Renames a profile. */
public class ProfileRename extends Serializer {
	public String ProfileId = "";
	public String ProfileName = "";
}
