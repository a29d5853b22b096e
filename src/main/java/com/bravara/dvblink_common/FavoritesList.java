package com.bravara.dvblink_common;

/** The favorite groups of the server. */
public class FavoritesList extends ListBase<Favorite> {
}
