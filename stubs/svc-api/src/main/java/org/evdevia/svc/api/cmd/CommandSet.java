// Stand-in for the service runner's API: a set of shell commands, one public method each.
package org.evdevia.svc.api.cmd;

import java.util.List;

public interface CommandSet {

	List<String> getCommands();
}
