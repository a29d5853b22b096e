package com.bravara.dvblink_common;

/** The server version text (major version first, e.g. "6.0.0") and build number. */
public class ServerVersion extends Serializer {
	public String Version = "";
	public int Build;

	/** True when the major version, the first character of Version, is at least v. */
	public boolean available(Character v) {
		return !Version.isEmpty() && Version.charAt(0) >= v;
	}
}
