/*
 * Five flags read from server_capabilities XML, such as supports_rtsp; an absent element leaves
 * its flag false. SupportsTimeShift has no getter.
 */
package com.bravara.dvblink_common;

/** What the server's streaming supports. */
public class ServerCapabilities extends Serializer {
	public boolean SupportsPlaybackHls;
	public boolean SupportsRtsp;
	public boolean SupportsHls;
	public boolean SupportsSocial;
	public boolean SupportsTimeShift;

	public boolean IsPlaybackHlsSupported() {
		return SupportsPlaybackHls;
	}

	public boolean IsRtspSupported() {
		return SupportsRtsp;
	}

	public boolean IsHlsSupported() {
		return SupportsHls;
	}

	public boolean IsSocialSupported() {
		return SupportsSocial;
	}
}
