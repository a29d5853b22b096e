package com.bravara.dvblink_common;

/** The profiles of one provider. */
public class ProviderProfilesList extends ListBase<Profile> {
	public String ProviderId = "";
}
