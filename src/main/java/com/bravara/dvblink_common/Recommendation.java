package com.bravara.dvblink_common;

import java.util.ArrayList;

/** The recommended programs of one channel. */
public class Recommendation extends Serializer {
	public String DVBLinkID = "";
	public ArrayList<RecommendationProgram> Programs = new ArrayList<RecommendationProgram>();
}
