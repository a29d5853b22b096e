package com.bravara.dvblink_common;

/** Transcoding parameters of a stream: size in pixels, bitrate in kbit/s, audio language. */
public class Transcoder extends Serializer {
	public int Height;
	public int Width;
	public long Bitrate;
	public String AudioTrack = "";

	Transcoder() {
	}

	public Transcoder(int height, int width, long bitrate, String audioTrack) {
		Height = height;
		Width = width;
		Bitrate = bitrate;
		AudioTrack = audioTrack;
	}
}
