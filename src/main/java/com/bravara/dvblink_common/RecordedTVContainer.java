package com.bravara.dvblink_common;

/** The children of a recorded-TV object: containers and recorded items. */
public class RecordedTVContainer extends Serializer {
	public ContainersList Containers = new ContainersList();
	public RecordedTVList Items = new RecordedTVList();
}
