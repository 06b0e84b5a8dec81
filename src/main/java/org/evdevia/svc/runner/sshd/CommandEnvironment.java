package org.evdevia.svc.runner.sshd;

import java.io.Closeable;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * What a command runs with: its variables, its open descriptors by number and its working
 * directory.
 */
public record CommandEnvironment(Map<String, String> envVars, Map<Integer, PosixFileDescriptor> fds, String cwd) implements Closeable {

	/**
	 * A copy holding a duplicate of every descriptor.
	 */
	public CommandEnvironment duplicate() {
		Map<Integer, PosixFileDescriptor> duplicates = new HashMap<>();
		fds.forEach((number, fd) -> duplicates.put(number, fd.duplicate()));
		return new CommandEnvironment(envVars, duplicates, cwd);
	}

	/**
	 * A copy with that descriptor in the slot; the one it replaces is closed.
	 */
	private CommandEnvironment with(int number, PosixFileDescriptor fd) {
		Map<Integer, PosixFileDescriptor> replaced = new HashMap<>(fds);
		PosixFileDescriptor previous = replaced.put(number, fd);
		if (previous != null) previous.close();
		return new CommandEnvironment(envVars, replaced, cwd);
	}

	public CommandEnvironment withStdin(PosixFileDescriptor fd) {
		return with(0, fd);
	}

	public CommandEnvironment withStdout(PosixFileDescriptor fd) {
		return with(1, fd);
	}

	public OutputStream stdout() {
		return fds.get(1).out();
	}

	public OutputStream stderr() {
		return fds.get(2).out();
	}

	/**
	 * A UTF-8 writer on stdout; closing it flushes and leaves stdout open.
	 */
	public PrintWriter stdoutWriter() {
		return new PrintWriter(new CloseProtectedOutputStream(stdout()), false, StandardCharsets.UTF_8);
	}

	public void printException(Exception e) {
		PrintStream err = new PrintStream(new CloseProtectedOutputStream(stderr()), false, StandardCharsets.UTF_8);
		e.printStackTrace(err);
		err.flush();
	}

	@Override
	public void close() {
		fds.values().forEach(PosixFileDescriptor::close);
	}
}
