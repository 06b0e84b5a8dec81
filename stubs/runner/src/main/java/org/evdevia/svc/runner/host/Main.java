// Stand-in for the service runner (the host program): registers its services, loads the
// Component and CommandSet providers with ServiceLoader and starts them in priority order.
package org.evdevia.svc.runner.host;

import java.nio.file.Path;
import java.util.Optional;
import java.util.ServiceLoader;

import org.evdevia.svc.api.Component;
import org.evdevia.svc.api.ComponentManager;
import org.evdevia.svc.api.ConfigurationEngine;
import org.evdevia.svc.api.CoreService;
import org.evdevia.svc.api.ServiceContext;
import org.evdevia.svc.api.ServiceRegistry;
import org.evdevia.svc.api.cmd.CommandSet;

public class Main implements ServiceContext, CoreService {
	private final Path etcDir;
	private final Registry registry = new Registry();
	private final Configuration configuration;
	private final Components components;

	public Main(Path etcDir) {
		this.etcDir = etcDir;
		this.configuration = new Configuration(etcDir);
		this.components = new Components(this);
		registry.register(CoreService.class, "core", this);
		registry.register(ServiceRegistry.class, "registry", registry);
		registry.register(ConfigurationEngine.class, "configuration", configuration);
		registry.register(ComponentManager.class, "components", components);
	}

	public static void main(String[] args) throws Exception {
		if (args.length != 1) {
			System.err.println("Usage: Main ETC_DIR");
			System.exit(2);
		}
		Main main = new Main(Path.of(args[0]).toAbsolutePath());
		Runtime.getRuntime().addShutdownHook(new Thread(main::stop));
		main.start();
		Thread.currentThread().join();
	}

	/**
	 * Registers the CommandSet providers under their simple class names, then loads and starts the
	 * components.
	 */
	public void start() {
		for (CommandSet commandSet : ServiceLoader.load(CommandSet.class)) {
			registry.register(CommandSet.class, commandSet.getClass().getSimpleName(), commandSet);
		}
		for (Component component : ServiceLoader.load(Component.class)) {
			components.add(component);
		}
		components.startAll();
	}

	public void stop() {
		components.stopAll();
		configuration.close();
	}

	public Registry getRegistry() {
		return registry;
	}

	@Override
	public Path getEtcDir() {
		return etcDir;
	}

	@Override
	public <T> Optional<T> getService(Class<T> iface) {
		return registry.getAll(iface).values().stream().findFirst();
	}
}
