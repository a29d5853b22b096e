package com.bravara.dvblink_common;

/**
 * EPG query (answer: ChannelIdWithProgramsList). An empty ChannelIDs means all channels, an empty
 * Keywords any title, GenreMask 0 any genre, a StartTime or EndTime of -1 no bound, an empty
 * ProgramID any program.
 */
public class EpgSearcher extends Serializer {
	public ChannelIDList ChannelIDs = new ChannelIDList();
	public String Keywords = "";
	public long GenreMask;
	public long StartTime = -1;
	public long EndTime = -1;
	public String ProgramID = "";
	public boolean ShortEpg;

	EpgSearcher() {
	}

	public EpgSearcher(ChannelIDList channelIds, boolean shortEpg, long startTime, long endTime) {
		ChannelIDs = channelIds;
		ShortEpg = shortEpg;
		StartTime = startTime;
		EndTime = endTime;
	}

	public EpgSearcher(String keywords) {
		Keywords = keywords;
	}

	public EpgSearcher(ChannelIDList channelIds, String keywords, long genreMask) {
		ChannelIDs = channelIds;
		Keywords = keywords;
		GenreMask = genreMask;
	}

	public EpgSearcher(String channelId, String programId) {
		ChannelIDs.add(channelId);
		ProgramID = programId;
	}
}
