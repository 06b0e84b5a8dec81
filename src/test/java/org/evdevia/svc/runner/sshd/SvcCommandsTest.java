/*
 * Checks the runner's shell commands as seen over SSH: listings of layers, modules, components,
 * services, PIDs and config values, and restarting a component. It also checks command sets placed
 * in the registry. An extra PID file is written after the fixture starts, so the PID listings show
 * two entries. Restarts are checked from a second open session, and afterwards the component row
 * must match the same expected text again.
 */
package org.evdevia.svc.runner.sshd;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.apache.sshd.client.session.ClientSession;
import org.evdevia.svc.api.cmd.CommandSet;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SvcCommandsTest {
	/**
	 * The sshd component's row as svc:ls prints it: name, STARTED and priority 8, padded into
	 * columns. It is compared again after each restart.
	 */
	private static final String COMPONENT = "| org.evdevia.svc.runner.sshd.SshdComponent| STARTED   |   8";

	@TempDir
	static Path etc;
	static RunnerFixture fixture;

	@BeforeAll
	static void start() throws Exception {
		fixture = new RunnerFixture(etc);
		// The keys are written as b then a, which lets the config output show them sorted.
		Files.writeString(etc.resolve("other.pid.properties"), "b=2\na=1\n");
	}

	@AfterAll
	static void stop() throws Exception {
		fixture.close();
	}

	private static List<String> lines(String command) throws Exception {
		// split drops trailing empty strings, so the final newline adds no empty element.
		return List.of(fixture.exec(command).split("\n"));
	}

	@Test
	void listings() throws Exception {
		// One layer, boot, with no parent ("-") and the JVM's module path.
		assertEquals(List.of("| ID        | Parent    | Path", "| boot      | -         | " + System.getProperty("jdk.module.path")),
				lines("layers"));
		assertTrue(lines("modules").contains("| boot      | org.evdevia.svc.runner.sshd@1.0.0"));
		assertTrue(lines("modules -l boot").stream().anyMatch(l -> l.matches("\\| boot +\\| org\\.evdevia\\.svc\\.api@1\\.0\\.0 +\\| file:.*")));
		// A layer that does not exist gives only the header.
		assertEquals(List.of("| Layer     | Name@Version"), lines("modules nope"));
		assertEquals(List.of("| Name                                     | State     | Pri", COMPONENT), lines("svc:ls"));
		// -l adds the Module column, and the filter names a layer, a module and a version.
		assertEquals(List.of("| Name                                     | State     | Pri | Module", COMPONENT + " | org.evdevia.svc.runner.sshd@1.0.0"),
				lines("svc:ls -l 'boot/org.evdevia.svc.runner.sshd@1.0.0'"));
		// No component matches version 9, so the Name column shrinks to its header: column widths
		// follow the longest value.
		assertEquals(List.of("| Name| State     | Pri"), lines("svc:ls 'org.evdevia.svc.runner.sshd@9'"));
		assertEquals(List.of("| Interface                           | Key       | Implementation",
				"| org.evdevia.svc.api.ComponentManager| components| org.evdevia.svc.runner.host.Components"),
				lines("services org.evdevia.svc.api.ComponentManager"));
		assertTrue(lines("services").size() > 4);
		// The sshd PID has 1 key and 1 listener; other.pid has its 2 keys and no listener.
		assertEquals(List.of("| PID                        |Keys |Listeners", "| org.evdevia.svc.runner.sshd|   1 |   1", "| other.pid                  |   2 |   0"),
				lines("pids"));
		assertTrue(lines("pids -l").stream().anyMatch(l -> l.matches("\\| other\\.pid +\\| " + etc.resolve("other.pid.properties") + " *\\|   2 \\|   0")));
		// Keys come out sorted (a before b), and a PID that is not loaded gets its own line rather
		// than failing the command.
		assertEquals(List.of("PID other.pid:", "  a: 1", "  b: 2", "PID nope not loaded."), lines("config other.pid nope"));
	}

	@Test
	void stopStartAndReloadRestartTheServer() throws Exception {
		// Two ways to restart: stop then start joined by ";", and a reload of the boot layer with
		// -t 5.
		for (String command : List.of("stop org.evdevia.svc.runner.sshd; start org.evdevia.svc.runner.sshd", "reload -t 5 boot")) {
			// This session is opened before the restart. It must be closed or closing afterwards,
			// so a restart ends all sessions, not only the one that ran the command.
			try (ClientSession bystander = fixture.connect(fixture.port, fixture.userKey)) {
				try {
					fixture.exec(command);
				} catch (Exception e) {
					// the server ends the session that stops it
				}
				// Waits for the server to listen again before the next connect.
				fixture.awaitServer(true);
				assertTrue(bystander.isClosed() || bystander.isClosing(), command);
			}
			assertEquals(COMPONENT, lines("svc:ls").get(1));
		}
		// A non-numeric timeout, and then a missing layer, make reload fail, which is seen through
		// its exit status.
		assertEquals("fail\n", fixture.exec("reload -t x boot > /dev/null && echo ok || echo fail"));
		assertEquals("fail\n", fixture.exec("reload > /dev/null && echo ok || echo fail"));
	}

	@Test
	void commandSetsInTheRegistryAnswerFirst() throws Exception {
		// Once registered, its commands answer first: a plain "ls" runs the greet set's ls, while
		// the scoped "svc:ls" still reaches the runner's command.
		fixture.runner.getRegistry().register(CommandSet.class, "GreetCommands", new GreetCommands());
		assertEquals("greet ls\n", fixture.exec("ls"));
		assertEquals(COMPONENT, lines("svc:ls").get(1));
		assertEquals("hello bob\n", fixture.exec("GreetCommands:greet bob"));
		List<String> help = lines("help");
		// Help lists each command both with its scope and without it.
		assertTrue(help.contains("GreetCommands:greet - Greet someone.") && help.contains("svc:ls - List components.")
				&& help.contains("greet - Greet someone."), help.toString());
		assertTrue(fixture.exec("help pids").startsWith("usage: pids [-h] [-l]"));
		assertEquals(System.getProperty("os.name") + "\n", fixture.exec("uname"));
		assertEquals("osgi-shell: command not found: nope:ls\n", fixture.exec("nope:ls"));
	}
}
