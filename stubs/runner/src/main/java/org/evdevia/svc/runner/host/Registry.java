// Stand-in for the service runner's registry: services by interface and key.
package org.evdevia.svc.runner.host;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.evdevia.svc.api.ServiceInfo;
import org.evdevia.svc.api.ServiceRegistry;

public class Registry implements ServiceRegistry {
	private final Map<Class<?>, Map<String, Object>> services = new LinkedHashMap<>();

	public synchronized <T> void register(Class<T> iface, String key, T service) {
		services.computeIfAbsent(iface, i -> new LinkedHashMap<>()).put(key, service);
	}

	@Override
	@SuppressWarnings("unchecked")
	public synchronized <T> Map<String, T> getAll(Class<T> iface) {
		return new LinkedHashMap<>((Map<String, T>) services.getOrDefault(iface, Map.of()));
	}

	@Override
	public List<ServiceInfo> listServices() {
		return listServices(null);
	}

	/**
	 * The services of the interface of that name, or of every interface for null.
	 */
	@Override
	public synchronized List<ServiceInfo> listServices(String iface) {
		List<ServiceInfo> infos = new ArrayList<>();
		services.forEach((type, byKey) -> {
			if (iface == null || type.getName().equals(iface))
				byKey.forEach((key, service) -> infos.add(new ServiceInfo(type.getName(), key, service.getClass().getName())));
		});
		return infos;
	}
}
