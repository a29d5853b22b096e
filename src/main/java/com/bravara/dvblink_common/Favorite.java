/*
 * A favorite group with an id, a name and its channel ids; contains tests whether a given channel
 * id is among them.
 */
package com.bravara.dvblink_common;

/** A named group of channels. */
public class Favorite extends Serializer {
	public String ID = "";
	public String Name = "";
	public FavoriteChannelIDList channels = new FavoriteChannelIDList();

	public boolean contains(String channelId) {
		return channels.list().contains(channelId);
	}
}
