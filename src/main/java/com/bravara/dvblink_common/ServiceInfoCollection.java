package com.bravara.dvblink_common;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The TV servers found on the network, one per ServiceId. Discovery fills it from its own thread
 * while screens read snapshots, so every method is synchronized.
 */
public class ServiceInfoCollection {
	static final ServiceInfoCollection instance = new ServiceInfoCollection();
	final Map<String, ServiceInfo> infos = new LinkedHashMap<String, ServiceInfo>();

	public static ServiceInfoCollection Instance() {
		return instance;
	}

	/** Adds the server, or replaces the entry with the same ServiceId. */
	public synchronized void add(ServiceInfo info) {
		infos.put(info.ServiceId, info);
	}

	public synchronized void clear() {
		infos.clear();
	}

	/** A copy of the entries in the order they were first found. */
	public synchronized ServiceInfo[] GetServiceInfos() {
		return infos.values().toArray(new ServiceInfo[infos.size()]);
	}
}
