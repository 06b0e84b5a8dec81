/*
 * Connects jline's SSH exec and shell requests to the shell. An exec request parses the command
 * string and runs it once in a ShellExecutionEngine whose descriptors 0, 1 and 2 are the channel
 * streams and whose working directory is the server's user.dir. A shell request runs the
 * interactive shell and then closes the session. All three setters must be called before the
 * handlers are used.
 */
package org.evdevia.svc.runner.sshd;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.function.Consumer;

import org.jline.builtins.ssh.Ssh;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GogoSshHandler {
	private static final Logger log = LoggerFactory.getLogger(GogoSshHandler.class);

	private CommandResolver resolver;
	private ExecutorService executor;
	private String version;

	public void setResolver(CommandResolver resolver) {
		this.resolver = resolver;
	}

	public void setExecutor(ExecutorService executor) {
		this.executor = executor;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public void runSingleCommand(Ssh.ExecuteParams params) {
		var commandString = CommandParser.parseCommand(params.getCommand());

		// Try-with-resources closes the engine once the single command finishes or exits.
		try (var shell = new ShellExecutionEngine(executor, resolver, new CommandEnvironment(params.getEnv(), Map.of(
				0, PosixFileDescriptor.ofInput(params.getIn()),
				1, PosixFileDescriptor.ofOutput(params.getOut()),
				2, PosixFileDescriptor.ofOutput(params.getErr())),
				System.getProperty("user.dir")))) {
			shell.executeCommand(commandString);
		} catch (ShellExitException e) {
			// Cleanly return
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	public void runInteractive(Ssh.ShellParams params) {
		InteractiveShell.runInteractiveShell(version, executor, resolver, params.getTerminal(), params.getEnv(), System.getProperty("user.dir"));
		// Called only after the interactive shell returns, which ends the SSH session.
		params.getCloser().run();
	}

	public Consumer<Ssh.ExecuteParams> executeHandler() {
		return this::runSingleCommand;
	}

	public Consumer<Ssh.ShellParams> interactiveHandler() {
		return this::runInteractive;
	}
}
