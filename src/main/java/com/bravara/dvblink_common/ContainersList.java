package com.bravara.dvblink_common;

/** Recorded-TV containers. */
public class ContainersList extends ListBase<Container> {
}
