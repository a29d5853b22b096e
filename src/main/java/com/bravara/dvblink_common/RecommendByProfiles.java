package com.bravara.dvblink_common;

/** Asks for recommendations of profiles in a time range (answer: RecommendationsList). */
public class RecommendByProfiles extends Serializer {
	public long StartTime;
	public long EndTime;
	public boolean ExtendedEpg;
	public ProfileIDList Profiles = new ProfileIDList();
}
