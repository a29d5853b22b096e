package com.bravara.dvblink_common;

/** The planned recordings. */
public class RecordingsList extends ListBase<Recording> {
}
