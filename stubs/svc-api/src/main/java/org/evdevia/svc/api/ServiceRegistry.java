// Stand-in for the service runner's API: services registered under a key per interface.
package org.evdevia.svc.api;

import java.util.List;
import java.util.Map;

public interface ServiceRegistry {

	<T> Map<String, T> getAll(Class<T> iface);

	List<ServiceInfo> listServices();

	List<ServiceInfo> listServices(String iface);
}
