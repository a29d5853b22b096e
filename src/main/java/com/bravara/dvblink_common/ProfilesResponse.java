package com.bravara.dvblink_common;

/** The recommendation profiles, per provider. */
public class ProfilesResponse extends ListBase<ProviderProfilesList> {
}
