package org.evdevia.svc.runner.sshd;

/**
 * Thrown by the exit builtins to end the shell or subshell with a status.
 */
public class ShellExitException extends RuntimeException {
	private final int status;

	public ShellExitException(int status) {
		super("exit " + status);
		this.status = status;
	}

	public int getStatus() {
		return status;
	}
}
