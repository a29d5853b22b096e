package com.bravara.dvblink_common;

/** Stream URLs, one per requested channel. */
public class StreamInfoList extends ListBase<StreamInfo> {
}
