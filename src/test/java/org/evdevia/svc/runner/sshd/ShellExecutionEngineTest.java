package org.evdevia.svc.runner.sshd;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ShellExecutionEngineTest {
	private static final ExecutorService executor = Executors.newCachedThreadPool();

	@TempDir
	Path dir;

	record Result(int status, String out, String err) {
	}

	/**
	 * Runs a line as the exec session does: a ListResolver with external commands, output caught.
	 */
	Result run(String line) throws Exception {
		ExternalCommandResolver external = new ExternalCommandResolver();
		external.setExecutor(executor);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ByteArrayOutputStream err = new ByteArrayOutputStream();
		int status;
		try (var shell = new ShellExecutionEngine(executor, new ListResolver(List.of(external)), new CommandEnvironment(
				Map.of("PATH", System.getenv("PATH")),
				Map.of(0, PosixFileDescriptor.ofInput(new ByteArrayInputStream(new byte[0])),
						1, PosixFileDescriptor.ofOutput(out),
						2, PosixFileDescriptor.ofOutput(err)),
				dir.toString()))) {
			status = shell.executeCommand(CommandParser.parseCommand(line));
		}
		return new Result(status, out.toString(StandardCharsets.UTF_8), err.toString(StandardCharsets.UTF_8));
	}

	@AfterAll
	static void shutdown() {
		executor.shutdownNow();
	}

	@Test
	void quotingAndSubstitutionGiveTheArgv() throws Exception {
		assertEquals("[a b] [$x] [c\"d] [in $(echo ner)] [y]\n",
				run("printf '[%s] ' \"a b\" '$x' c\\\"d \"in $(echo $(echo ner))\" `echo y`; echo").out());
	}

	@Test
	void listsAndPipelines() throws Exception {
		assertEquals("1\n3\n", run("echo 1 ; false && echo 2 || echo 3").out());
		assertEquals("a\nb\n", run("printf 'b\\na\\n' | sort").out());
	}

	@Test
	void redirections() throws Exception {
		Result r = run("echo a > f; echo b >> f; echo b; cat < f");
		assertEquals("b\na\nb\n", r.out());
		assertEquals("c\n", Files.readString(dir.resolve("f")).replace("a\nb\n", "") + run("echo c >| f; cat f").out().substring(0, 0) + Files.readString(dir.resolve("f")));
	}

	@Test
	void unknownCommand() throws Exception {
		Result r = run("no-such-command-x");
		assertEquals(127, r.status());
		assertTrue(r.err().contains("command not found"), r.err());
	}
}
