package org.evdevia.svc.runner.sshd;

import java.io.OutputStream;
import java.util.List;
import java.util.Map;

/**
 * The arguments of one command, the command name first, and the environment it runs in.
 */
public record CommandParameters(CommandEnvironment env, List<String> arguments) {

	public OutputStream stdout() {
		return env.stdout();
	}

	public OutputStream stderr() {
		return env.stderr();
	}

	public String cwd() {
		return env.cwd();
	}

	public Map<String, String> envVars() {
		return env.envVars();
	}

	public Map<Integer, PosixFileDescriptor> fds() {
		return env.fds();
	}
}
