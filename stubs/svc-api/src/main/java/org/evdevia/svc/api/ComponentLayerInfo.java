// Stand-in for the service runner's API: one module layer.
package org.evdevia.svc.api;

public class ComponentLayerInfo {
	private final String label;
	private final String parent;
	private final String path;

	public ComponentLayerInfo(String label, String parent, String path) {
		this.label = label;
		this.parent = parent;
		this.path = path;
	}

	public String getLabel() {
		return label;
	}

	public String getParent() {
		return parent;
	}

	public String getPath() {
		return path;
	}
}
