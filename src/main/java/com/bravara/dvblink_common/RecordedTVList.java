package com.bravara.dvblink_common;

/** Recorded-TV items. */
public class RecordedTVList extends ListBase<RecordedTV> {
}
