/*
 * A command set that names three of its methods as commands. Each method takes a PrintStream
 * first, which the tests show receives the command's output, followed by annotated options and
 * arguments.
 */
package org.evdevia.svc.runner.sshd;

import java.io.PrintStream;
import java.util.Arrays;
import java.util.List;

import org.evdevia.svc.api.cmd.Argument;
import org.evdevia.svc.api.cmd.CommandSet;
import org.evdevia.svc.api.cmd.Descriptor;
import org.evdevia.svc.api.cmd.Parameter;

/**
 * A command set as a provider in the runner's registry would give one.
 */
public class GreetCommands implements CommandSet {

	@Override
	public List<String> getCommands() {
		return List.of("greet", "sum", "ls");
	}

	@Descriptor("Greet someone.")
	public void greet(PrintStream out,
			@Descriptor("How often.") @Parameter(names = { "-n", "--times" }, absentValue = "1") int times,
			@Descriptor("Shout.") @Parameter(names = { "-l", "--loud" }, presentValue = "true", absentValue = "false") boolean loud,
			@Descriptor("Who.") @Argument("name") String name) {
		for (int i = 0; i < times; ++i)
			out.println(loud ? "HELLO " + name.toUpperCase() : "hello " + name);
	}

	@Descriptor("Add numbers.")
	public void sum(PrintStream out, @Descriptor("First.") long first, @Descriptor("The others.") int[] others) {
		out.println(first + Arrays.stream(others).sum());
	}

	@Descriptor("Shadows svc:ls.")
	public void ls(PrintStream out) {
		out.println("greet ls");
	}
}
