package com.bravara.dvblink_common;

/** Profile ids. */
public class ProfileIDList extends ListBase<String> {
}
