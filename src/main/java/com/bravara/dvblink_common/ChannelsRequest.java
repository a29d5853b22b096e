package com.bravara.dvblink_common;

/** Asks for the channel list (answer: ChannelsList). */
public class ChannelsRequest extends Serializer {
}
