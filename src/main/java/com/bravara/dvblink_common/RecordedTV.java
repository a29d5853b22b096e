package com.bravara.dvblink_common;

/** A recorded program: Size in bytes, State 0 while recording. */
public class RecordedTV extends Serializer {
	public String ObjectID = "";
	public String ParentID = "";
	public String ChannelName = "";
	public String Thumbnail = "";
	public String Url = "";
	public long Size;
	public int State;
	public VideoInfo VideoInfo = new VideoInfo();
}
