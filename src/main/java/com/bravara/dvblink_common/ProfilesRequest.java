package com.bravara.dvblink_common;

/** Asks for the recommendation profiles (answer: ProfilesResponse). */
public class ProfilesRequest extends Serializer {
}
