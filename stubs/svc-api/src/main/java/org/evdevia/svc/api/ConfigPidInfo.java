// Stand-in for the service runner's API: one configuration PID.
package org.evdevia.svc.api;

public class ConfigPidInfo {
	private final String pid;
	private final String location;
	private final Integer nkeys;
	private final Integer nlisteners;

	public ConfigPidInfo(String pid, String location, Integer nkeys, Integer nlisteners) {
		this.pid = pid;
		this.location = location;
		this.nkeys = nkeys;
		this.nlisteners = nlisteners;
	}

	public String getPid() {
		return pid;
	}

	public String getLocation() {
		return location;
	}

	public Integer getNkeys() {
		return nkeys;
	}

	public Integer getNlisteners() {
		return nlisteners;
	}
}
