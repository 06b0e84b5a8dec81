// Stand-in for the service runner's component manager: one layer, the boot layer, and the
// components loaded from its modules.
package org.evdevia.svc.runner.host;

import java.lang.module.ResolvedModule;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.evdevia.svc.api.Component;
import org.evdevia.svc.api.ComponentInfo;
import org.evdevia.svc.api.ComponentLayerInfo;
import org.evdevia.svc.api.ComponentManager;
import org.evdevia.svc.api.ModuleInfo;
import org.evdevia.svc.api.ServiceContext;
import org.evdevia.svc.api.ServicePriority;

public class Components implements ComponentManager {
	private static final System.Logger log = System.getLogger(Components.class.getName());
	private static final String BOOT = "boot";

	private final ServiceContext context;
	private final List<Loaded> loaded = new ArrayList<>();

	private static final class Loaded {
		final Component component;
		final int priority;
		String state = "LOADED";

		Loaded(Component component) {
			this.component = component;
			ServicePriority priority = component.getClass().getAnnotation(ServicePriority.class);
			this.priority = priority == null ? 0 : priority.value();
		}
	}

	public Components(ServiceContext context) {
		this.context = context;
	}

	synchronized void add(Component component) {
		loaded.add(new Loaded(component));
		loaded.sort(Comparator.comparingInt(l -> l.priority));
	}

	private void start(Loaded l) {
		if ("STARTED".equals(l.state))
			return;
		try {
			l.component.start(context);
			l.state = "STARTED";
		} catch (Exception e) {
			l.state = "FAILED";
			log.log(System.Logger.Level.ERROR, "Cannot start " + l.component.getClass().getName(), e);
		}
	}

	private void stop(Loaded l) {
		if (!"STARTED".equals(l.state))
			return;
		try {
			l.component.stop(context);
			l.state = "STOPPED";
		} catch (Exception e) {
			l.state = "FAILED";
			log.log(System.Logger.Level.ERROR, "Cannot stop " + l.component.getClass().getName(), e);
		}
	}

	synchronized void startAll() {
		loaded.forEach(this::start);
	}

	synchronized void stopAll() {
		for (int i = loaded.size() - 1; i >= 0; --i)
			stop(loaded.get(i));
	}

	@Override
	public List<ComponentLayerInfo> listLayers() {
		return List.of(new ComponentLayerInfo(BOOT, null, System.getProperty("jdk.module.path")));
	}

	private static ModuleInfo moduleInfo(Module module) {
		Optional<ResolvedModule> resolved = module.getLayer() == null ? Optional.empty()
				: module.getLayer().configuration().findModule(module.getName());
		return new ModuleInfo(module.getName(),
				module.getDescriptor() == null ? Optional.empty() : module.getDescriptor().rawVersion(),
				resolved.flatMap(r -> r.reference().location()), BOOT);
	}

	@Override
	public List<ModuleInfo> listModules() {
		return ModuleLayer.boot().modules().stream()
				.sorted(Comparator.comparing(Module::getName))
				.map(Components::moduleInfo)
				.toList();
	}

	@Override
	public List<ModuleInfo> listModules(String layer) {
		return BOOT.equals(layer) ? listModules() : List.of();
	}

	private static ComponentInfo info(Loaded l) {
		return new ComponentInfo(l.component.getClass().getName(), l.state, l.priority, moduleInfo(l.component.getClass().getModule()));
	}

	@Override
	public synchronized List<ComponentInfo> listComponents() {
		return loaded.stream().map(Components::info).toList();
	}

	/**
	 * The components whose module the filter [layer/]module[@version] names.
	 */
	private List<Loaded> select(String filter) {
		int slash = filter.indexOf('/');
		String layer = slash < 0 ? BOOT : filter.substring(0, slash);
		String rest = filter.substring(slash + 1);
		int at = rest.indexOf('@');
		String name = at < 0 ? rest : rest.substring(0, at);
		String version = at < 0 ? null : rest.substring(at + 1);
		return loaded.stream().filter(l -> {
			ModuleInfo module = moduleInfo(l.component.getClass().getModule());
			return BOOT.equals(layer) && name.equals(module.getName())
					&& (version == null || version.equals(module.getVersion().orElse(null)));
		}).toList();
	}

	@Override
	public synchronized List<ComponentInfo> listComponents(String filter) {
		return select(filter).stream().map(Components::info).toList();
	}

	@Override
	public synchronized void startComponent(String filter) {
		select(filter).forEach(this::start);
	}

	@Override
	public synchronized void stopComponent(String filter) {
		select(filter).forEach(this::stop);
	}

	/**
	 * Stops the layer's components, waiting at most the timeout, then starts them again.
	 */
	@Override
	public void reloadLayer(String layer, long timeoutMillis) {
		if (!BOOT.equals(layer))
			throw new IllegalArgumentException("No layer [" + layer + "].");
		try {
			CompletableFuture.runAsync(this::stopAll).get(timeoutMillis, TimeUnit.MILLISECONDS);
		} catch (TimeoutException e) {
			log.log(System.Logger.Level.WARNING, "Components of layer " + layer + " did not stop within " + timeoutMillis + " ms");
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		startAll();
	}
}
