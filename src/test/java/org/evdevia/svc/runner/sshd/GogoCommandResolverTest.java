/*
 * Tests the resolver that turns the annotated methods of a command set into commands. It covers
 * converting argv to typed parameters, generated help text, usage errors with status 1, and which
 * bare and qualified names resolve or are listed. Stdout and stderr share one buffer, so each
 * check sees both streams together.
 */
package org.evdevia.svc.runner.sshd;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import org.evdevia.svc.api.cmd.CommandSet;
import org.junit.jupiter.api.Test;

class GogoCommandResolverTest {
	private final GogoCommandResolver resolver = new GogoCommandResolver();
	private final ByteArrayOutputStream out = new ByteArrayOutputStream();
	private final CommandEnvironment env = new CommandEnvironment(Map.of(),
			Map.of(0, PosixFileDescriptor.ofInput(new ByteArrayInputStream(new byte[0])),
					1, PosixFileDescriptor.ofOutput(out),
					2, PosixFileDescriptor.ofOutput(out)),
			"/");

	GogoCommandResolverTest() {
		// The supplier gives one command set under the name greeter, which becomes the qualifier
		// in names such as greeter:greet.
		resolver.setGetCommandSets(() -> Map.<String, CommandSet>of("greeter", new GreetCommands()));
	}

	/**
	 * Clears the buffer, resolves the first argument as the name, and passes the whole argv, name
	 * included, to the command.
	 */
	private int run(String... argv) throws Exception {
		out.reset();
		return resolver.resolveCommand(argv[0], env).execute(new CommandParameters(env, List.of(argv)));
	}

	private String output() {
		return out.toString(StandardCharsets.UTF_8);
	}

	@Test
	void optionsFlagsAndArgumentsAreConverted() throws Exception {
		// -n 2 overrides the absent value 1, so bob is greeted twice.
		assertEquals(0, run("greet", "-n", "2", "bob"));
		assertEquals("hello bob\nhello bob\n", output());
		assertEquals(0, run("greeter:greet", "--loud", "--times=1", "ann"));
		assertEquals("HELLO ANN\n", output());
		// sum binds 1 to first and 2, 3 to the array, printing 6; with a single argument the array
		// is empty.
		assertEquals(0, run("sum", "1", "2", "3"));
		assertEquals("6\n", output());
		assertEquals(0, run("sum", "4"));
		assertEquals("4\n", output());
	}

	@Test
	void helpShowsOptionsAndPositionalArguments() throws Exception {
		// The usage line lists the options sorted by short name, each bracketed as optional.
		assertEquals(0, run("greet", "-h"));
		String help = output();
		assertTrue(help.startsWith("usage: greet [-h] [-l] [-n <arg>]"), help);
		assertTrue(help.contains("-n,--times <arg>") && help.contains("Positional arguments:\n name             Who."), help);
		assertEquals(0, run("sum", "--help"));
		// Parameters without @Argument get generated names: arg1 for the first and opt... for the
		// array.
		assertTrue(output().contains(" arg1             First.\n opt...           The others."), output());
	}

	@Test
	void badUsageGivesAMessageAndStatusOne() throws Exception {
		assertEquals(1, run("greet", "-x", "bob"));
		assertTrue(output().startsWith("Unrecognized option: -x\nusage: greet"), output());
		// "many" does not convert to int; the conversion exception is printed to the shared buffer
		// and the status is 1.
		assertEquals(1, run("greet", "-n", "many", "bob"));
		assertTrue(output().contains("NumberFormatException"), output());
		assertEquals(1, run("greet"));
		assertTrue(output().contains("Missing argument [name]."), output());
		// first has no value to bind, so sum with no arguments is also a usage error.
		assertEquals(1, run("sum"));
	}

	@Test
	void namesResolveBareOrQualified() {
		// The qualifier must match the set name. An unknown method under the right set, and a name
		// that no set holds, also give null.
		assertNull(resolver.resolveCommand("other:greet", env));
		assertNull(resolver.resolveCommand("greeter:nope", env));
		assertNull(resolver.resolveCommand("config", env));
		// For the prefix gre the qualified names come first, in getCommands order, then the bare
		// names; of those only greet starts with gre.
		assertEquals(List.of(new CommandInfo("greeter:greet", "Greet someone."), new CommandInfo("greeter:sum", "Add numbers."),
				new CommandInfo("greeter:ls", "Shadows svc:ls.")), resolver.listCommands("gre", env).subList(0, 3));
		assertEquals(List.of(new CommandInfo("greet", "Greet someone.")), resolver.listCommands("gre", env).subList(3, 4));
		// With a qualified prefix only qualified names are listed.
		assertEquals(List.of(new CommandInfo("greeter:sum", "Add numbers.")), resolver.listCommands("greeter:s", env));
	}
}
