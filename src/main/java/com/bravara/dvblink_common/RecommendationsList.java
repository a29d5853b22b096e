package com.bravara.dvblink_common;

/** Recommendations per channel. */
public class RecommendationsList extends ListBase<Recommendation> {
}
