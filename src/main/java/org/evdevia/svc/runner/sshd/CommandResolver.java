package org.evdevia.svc.runner.sshd;

import java.util.List;

/**
 * Finds the command a name stands for, and lists the names that start with a prefix.
 */
public interface CommandResolver {

	/**
	 * Returns null when this resolver has no command of that name.
	 */
	CliCommand resolveCommand(String commandName, CommandEnvironment env);

	List<CommandInfo> listCommands(String commandNamePrefix, CommandEnvironment env);
}
