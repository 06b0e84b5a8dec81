// Stand-in for the service runner's API: one module of a layer.
package org.evdevia.svc.api;

import java.net.URI;
import java.util.Optional;

public class ModuleInfo {
	private final String name;
	private final Optional<String> version;
	private final Optional<URI> location;
	private final String layer;

	public ModuleInfo(String name, Optional<String> version, Optional<URI> location, String layer) {
		this.name = name;
		this.version = version;
		this.location = location;
		this.layer = layer;
	}

	public String getName() {
		return name;
	}

	public Optional<String> getVersion() {
		return version;
	}

	public Optional<URI> getLocation() {
		return location;
	}

	public String getLayer() {
		return layer;
	}
}
