package com.bravara.dvblink_common;

/**
 * A recorded-TV container (folder); SourceID names its kind, TotalCount its number of children.
 */
public class Container extends Serializer {
	public String Name = "";
	public String ObjectID = "";
	public String SourceID = "";
	public int TotalCount;
}
