// Stand-in for the service runner's API: one loaded component.
package org.evdevia.svc.api;

public class ComponentInfo {
	private final String name;
	private final String state;
	private final int priority;
	private final ModuleInfo module;

	public ComponentInfo(String name, String state, int priority, ModuleInfo module) {
		this.name = name;
		this.state = state;
		this.priority = priority;
		this.module = module;
	}

	public String getName() {
		return name;
	}

	public String getState() {
		return state;
	}

	public int getPriority() {
		return priority;
	}

	public ModuleInfo getModule() {
		return module;
	}
}
