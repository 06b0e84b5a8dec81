// Stand-in for the service runner's API: module layers and the components loaded from them.
package org.evdevia.svc.api;

import java.util.List;

public interface ComponentManager {

	List<ComponentLayerInfo> listLayers();

	List<ModuleInfo> listModules();

	List<ModuleInfo> listModules(String layer);

	List<ComponentInfo> listComponents();

	List<ComponentInfo> listComponents(String filter);

	void startComponent(String filter);

	void stopComponent(String filter);

	void reloadLayer(String layer, long timeoutMillis);
}
