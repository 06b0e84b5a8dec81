package org.evdevia.svc.runner.sshd;

/**
 * A runnable command; the result is its exit status.
 */
@FunctionalInterface
public interface CliCommand {

	int execute(CommandParameters params) throws Exception;
}
