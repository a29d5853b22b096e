package com.bravara.dvblink_common;

/**
 * How to reach a TV server and stream from it: bitrate in kbit/s, videoScaling "x1", "1/2" or
 * "1/3".
 */
public class ServerSettings extends Serializer {
	public String serverId = "";
	public String serverName = "";
	public String serverAddress = "";
	public int serverPort = 8100;
	public String userName = "user";
	public String password = "admin";
	public String audioTrack = "eng";
	public String videoScaling = "1/2";
	public long bitrate = 512;
	public boolean transcodingSupported = true;
}
