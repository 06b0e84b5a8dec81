// Stand-in for the service runner's API: the runner's core settings.
package org.evdevia.svc.api;

import java.nio.file.Path;

public interface CoreService {

	Path getEtcDir();
}
