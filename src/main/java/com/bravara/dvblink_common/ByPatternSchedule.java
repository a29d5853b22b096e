package com.bravara.dvblink_common;

/**
 * Records the programs whose text holds KeyPhrase, on ChannelID (empty: all channels) and of
 * GenreMask (0: any).
 */
public class ByPatternSchedule extends Serializer {
	public String ChannelID = "";
	public String KeyPhrase = "";
	public long GenreMask;
	public int RecordingsToKeep;

	ByPatternSchedule() {
	}

	public ByPatternSchedule(String channelId, String keyPhrase, long genreMask, int recordingsToKeep) {
		ChannelID = channelId;
		KeyPhrase = keyPhrase;
		GenreMask = genreMask;
		RecordingsToKeep = recordingsToKeep;
	}
}
