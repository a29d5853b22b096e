package com.bravara.dvblink_common;

/** A recommended program: Score below 0 means no stars, Rating the user's rating. */
public class RecommendationProgram extends Serializer {
	public float Score;
	public float Rating;
	public long StartTime;
	public Event Event = new Event();
}
