// Stand-in for the service runner's API: configuration PIDs and their listeners.
package org.evdevia.svc.api;

import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;

public interface ConfigurationEngine {

	void listen(String pid, Consumer<ConfigWrapper> listener);

	List<ConfigPidInfo> listPids();

	Optional<ConfigWrapper> getPid(String pid);
}
