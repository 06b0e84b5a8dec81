// Stand-in for the service runner's API: gives a component the runner's services.
package org.evdevia.svc.api;

import java.util.Optional;

public interface ServiceContext {

	<T> Optional<T> getService(Class<T> iface);
}
