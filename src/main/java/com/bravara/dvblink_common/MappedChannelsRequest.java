package com.bravara.dvblink_common;

/** Asks for the channels each recommendation provider knows (answer: MappedChannelsResponse). */
public class MappedChannelsRequest extends Serializer {
}
