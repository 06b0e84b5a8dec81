// Stand-in for the service runner's configuration engine: a PID's content is the properties file
// <etc>/<pid>.properties, and its listeners hear of every change to that file.
package org.evdevia.svc.runner.host;

import java.io.IOException;
import java.io.Reader;
import java.nio.file.ClosedWatchServiceException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.function.Consumer;
import java.util.stream.Stream;

import org.evdevia.svc.api.ConfigPidInfo;
import org.evdevia.svc.api.ConfigWrapper;
import org.evdevia.svc.api.ConfigurationEngine;

public class Configuration implements ConfigurationEngine, AutoCloseable {
	private static final System.Logger log = System.getLogger(Configuration.class.getName());
	private static final String SUFFIX = ".properties";

	private final Path etcDir;
	private final Map<String, List<Consumer<ConfigWrapper>>> listeners = new HashMap<>();
	private final Map<String, Map<String, String>> delivered = new HashMap<>();
	private WatchService watchService;

	record Config(Map<String, String> getContent) implements ConfigWrapper {

		@Override
		public int getInt(String key, int defaultValue) {
			String value = getContent.get(key);
			return value == null ? defaultValue : Integer.parseInt(value.trim());
		}

		@Override
		public String getString(String key, String defaultValue) {
			return getContent.getOrDefault(key, defaultValue);
		}
	}

	public Configuration(Path etcDir) {
		this.etcDir = etcDir;
	}

	private Path file(String pid) {
		return etcDir.resolve(pid + SUFFIX);
	}

	/**
	 * The file's keys and values; empty when there is no file.
	 */
	private Map<String, String> load(String pid) {
		Map<String, String> content = new TreeMap<>();
		if (Files.isRegularFile(file(pid))) {
			Properties properties = new Properties();
			try (Reader reader = Files.newBufferedReader(file(pid))) {
				properties.load(reader);
			} catch (IOException e) {
				log.log(System.Logger.Level.WARNING, "Cannot read " + file(pid), e);
			}
			properties.stringPropertyNames().forEach(key -> content.put(key, properties.getProperty(key)));
		}
		return content;
	}

	@Override
	public void listen(String pid, Consumer<ConfigWrapper> listener) {
		Map<String, String> content;
		synchronized (this) {
			startWatching();
			listeners.computeIfAbsent(pid, p -> new ArrayList<>()).add(listener);
			content = delivered.computeIfAbsent(pid, this::load);
		}
		listener.accept(new Config(content));
	}

	/**
	 * Tells the PID's listeners its new content, if it changed since they last heard.
	 */
	private void changed(String pid) {
		List<Consumer<ConfigWrapper>> toCall;
		Map<String, String> content = load(pid);
		synchronized (this) {
			if (!listeners.containsKey(pid) || content.equals(delivered.get(pid)))
				return;
			delivered.put(pid, content);
			toCall = List.copyOf(listeners.get(pid));
		}
		for (Consumer<ConfigWrapper> listener : toCall) {
			try {
				listener.accept(new Config(content));
			} catch (RuntimeException e) {
				log.log(System.Logger.Level.ERROR, "Listener of PID " + pid + " failed", e);
			}
		}
	}

	private void startWatching() {
		if (watchService != null)
			return;
		try {
			Files.createDirectories(etcDir);
			watchService = etcDir.getFileSystem().newWatchService();
			etcDir.register(watchService, StandardWatchEventKinds.ENTRY_CREATE, StandardWatchEventKinds.ENTRY_MODIFY,
					StandardWatchEventKinds.ENTRY_DELETE);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		WatchService watching = watchService;
		Thread watcher = new Thread(() -> {
			try {
				while (true) {
					WatchKey key = watching.take();
					for (WatchEvent<?> event : key.pollEvents()) {
						String name = String.valueOf(event.context());
						if (name.endsWith(SUFFIX))
							changed(name.substring(0, name.length() - SUFFIX.length()));
					}
					key.reset();
				}
			} catch (InterruptedException | ClosedWatchServiceException e) {
				// closed
			}
		}, "config-watcher");
		watcher.setDaemon(true);
		watcher.start();
	}

	/**
	 * Every PID with a file or a listener.
	 */
	@Override
	public synchronized List<ConfigPidInfo> listPids() {
		TreeSet<String> pids = new TreeSet<>(listeners.keySet());
		try (Stream<Path> files = Files.list(etcDir)) {
			files.map(path -> path.getFileName().toString())
					.filter(name -> name.endsWith(SUFFIX))
					.forEach(name -> pids.add(name.substring(0, name.length() - SUFFIX.length())));
		} catch (IOException e) {
			log.log(System.Logger.Level.WARNING, "Cannot list " + etcDir, e);
		}
		List<ConfigPidInfo> infos = new ArrayList<>();
		for (String pid : pids) {
			boolean hasFile = Files.isRegularFile(file(pid));
			infos.add(new ConfigPidInfo(pid, hasFile ? file(pid).toString() : null, hasFile ? load(pid).size() : null,
					listeners.getOrDefault(pid, List.of()).size()));
		}
		return infos;
	}

	@Override
	public Optional<ConfigWrapper> getPid(String pid) {
		if (!Files.isRegularFile(file(pid)))
			return Optional.empty();
		return Optional.of(new Config(load(pid)));
	}

	@Override
	public synchronized void close() {
		if (watchService != null) {
			try {
				watchService.close();
			} catch (IOException e) {
				log.log(System.Logger.Level.WARNING, "Cannot close the watch service", e);
			}
			watchService = null;
		}
	}
}
