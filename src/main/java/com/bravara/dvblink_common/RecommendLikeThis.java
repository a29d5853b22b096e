package com.bravara.dvblink_common;

/** Asks for programs like the one at a channel and time (answer: RecommendationsList). */
public class RecommendLikeThis extends Serializer {
	public String DVBLinkChannelId = "";
	public long StartTime;
	public long EndTime;
	public long RecommendetionsFrom;
	public long RecommendetionsTo;
}
