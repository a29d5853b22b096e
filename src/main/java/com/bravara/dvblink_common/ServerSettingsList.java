package com.bravara.dvblink_common;

/** The saved servers. */
public class ServerSettingsList extends ListBase<ServerSettings> {
	/** Adds ss when isNew, otherwise puts it in place of the entry whose serverId is serverId (if any). */
	public void edit(ServerSettings ss, boolean isNew, String serverId) {
		if (isNew) {
			add(ss);
			return;
		}
		for (int i = 0; i < size(); i++)
			if (get(i).serverId.equals(serverId)) {
				list().set(i, ss);
				return;
			}
	}
}
