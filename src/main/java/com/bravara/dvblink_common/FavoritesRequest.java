package com.bravara.dvblink_common;

/** Asks for the favorite groups (answer: FavoritesList). */
public class FavoritesRequest extends Serializer {
}
