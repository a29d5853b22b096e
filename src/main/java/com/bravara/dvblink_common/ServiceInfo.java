package com.bravara.dvblink_common;

/** A TV server found on the network. */
public class ServiceInfo extends Serializer {
	public String ServiceAdress = "";
	public String ServiceId = "";
	public String ServiceName = "";
	public int BaseStreamPort;
}
