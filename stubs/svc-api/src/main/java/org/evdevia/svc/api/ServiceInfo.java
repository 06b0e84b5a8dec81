// Stand-in for the service runner's API: one registered service.
package org.evdevia.svc.api;

public class ServiceInfo {
	private final String iface;
	private final String key;
	private final String implementation;

	public ServiceInfo(String iface, String key, String implementation) {
		this.iface = iface;
		this.key = key;
		this.implementation = implementation;
	}

	public String getIface() {
		return iface;
	}

	public String getKey() {
		return key;
	}

	public String getImplementation() {
		return implementation;
	}
}
