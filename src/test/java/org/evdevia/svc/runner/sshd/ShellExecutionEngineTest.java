/*
 * Runs whole command lines through the shell engine with the built-ins and the external command
 * resolver, then compares exit status, stdout and stderr. It covers quoting and substitution,
 * lists, pipelines, redirections, the environment given to external programs, unknown commands,
 * help and exit. Several checks call system programs found on PATH, such as printf, sort, wc, env
 * and pwd.
 */
package org.evdevia.svc.runner.sshd;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

class ShellExecutionEngineTest {
	private static final ExecutorService executor = Executors.newCachedThreadPool();
	/**
	 * Besides per-command assignments, the test process's PATH is the only variable handed to the
	 * shell, so that external programs can be found.
	 */
	private static final String PATH = System.getenv("PATH");

	@TempDir
	Path dir;

	record Result(int status, String out, String err) {
	}

	/**
	 * Runs a line as an exec session does: builtins, then external commands, output caught.
	 */
	private Result run(String line) throws Exception {
		// Each line gets a fresh resolver, shell and pair of buffers, so no state or output
		// carries over between calls; the temporary directory is the working directory.
		ExternalCommandResolver external = new ExternalCommandResolver();
		external.setExecutor(executor);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ByteArrayOutputStream err = new ByteArrayOutputStream();
		int status;
		try (var shell = new ShellExecutionEngine(executor, new ListResolver(List.of(external)), new CommandEnvironment(
				Map.of("PATH", PATH),
				Map.of(0, PosixFileDescriptor.ofInput(InputStream.nullInputStream()),
						1, PosixFileDescriptor.ofOutput(out),
						2, PosixFileDescriptor.ofOutput(err)),
				dir.toString()))) {
			// The shell is closed before the buffers are read.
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
		// Single quotes keep $ and the backslash, the escaped space keeps "e f" as one word, and
		// the escaped quote stays inside. Nested $(...) and backticks, including backticks escaped
		// within backticks, each yield one letter.
		assertEquals("[a b][c$d \\x][e f][g\"h][x][qyq][z][w]",
				run("printf '[%s]' \"a b\" 'c$d \\x' e\\ f \"g\\\"h\" $(printf $(printf x)) \"q$(printf y)q\" `printf z` "
						+ "`printf \\`printf w\\``").out());
		// The substitution keeps the trailing newline of its output.
		assertEquals("[a\n]", run("printf '[%s]' \"$(echo a)\"").out());
		// Inside double quotes a backslash before an ordinary character stays.
		assertEquals("[a\\b]", run("printf '[%s]' \"a\\b\"").out());
	}

	@Test
	void listsAndAndOr() throws Exception {
		// true && echo 1 prints 1 and skips the ||; false skips echo 3, so the || runs echo 4.
		assertEquals("1\n4\n", run("true && echo 1 || echo 2; false && echo 3 || echo 4").out());
		assertEquals(1, run("false").status());
		// A background element gives status 0 without waiting, and a list's status is that of its
		// last element.
		assertEquals(0, run("false &").status());
		assertEquals(1, run("true; false").status());
	}

	@Test
	@Timeout(60)
	void pipelines() throws Exception {
		assertEquals("a\nb\n", run("printf 'b\\na\\n' | sort").out());
		// A pipeline's status is that of its last stage.
		assertEquals(1, run("true | false").status());
		assertEquals("3\n", run("printf 'x\\ny\\nz\\n' | cat | wc -l").out());
		// The first stage's substitution lets go of the pipe, so cat sees its end.
		assertEquals("a", run("printf %s $(printf a) | cat").out());
		// The first stage leaves the shell's stdin open for later commands.
		assertEquals(0, run("echo a | cat; cat").status());
	}

	@Test
	void redirections() throws Exception {
		// > truncates and >> appends, so f holds a then b, and cat prints them after the direct
		// echo b.
		assertEquals("b\na\nb\n", run("echo a > f; echo b >> f; echo b; cat < f").out());
		assertEquals("c\n", run("echo c >| f; cat f").out());
		// The file redirection takes stdout from the pipe, so cat reads nothing.
		assertEquals("", run("echo hi > g | cat").out());
		assertEquals("hi\n", Files.readString(dir.resolve("g")));
		Result toStdout = run("ls /nonexistent-dir 2>&1");
		assertTrue(toStdout.out().contains("nonexistent-dir"), toStdout.out());
		assertEquals("", toStdout.err());
		assertEquals("e\n", run("echo e 1>&2").err());
		// 3<f opens f on descriptor 3, and <&3 then copies it to stdin.
		assertEquals("in\n", run("echo in > f; cat 3<f <&3").out());
		// Redirections apply left to right: stdout goes to h first, then 2>&1 copies that, so the
		// error lands in h.
		assertEquals("", run("ls /nonexistent-dir > h 2>&1").err());
		assertTrue(Files.readString(dir.resolve("h")).contains("nonexistent-dir"));
	}

	@Test
	void failedRedirection() throws Exception {
		Result r = run("cat < missing");
		assertEquals(1, r.status());
		assertTrue(r.err().startsWith("osgi-shell: "), r.err());
		// Descriptor 9 is not open, so duplicating it fails with status 1.
		assertEquals(1, run("echo x 3>&9").status());
	}

	@Test
	void externalCommandsGetOnlyTheSessionVariablesAndCwd() throws Exception {
		// env prints exactly the prefix assignment and PATH, and none of the test process's other
		// variables.
		assertEquals(Set.of("A=1", "PATH=" + PATH), Set.of(run("A=1 env").out().split("\n")));
		assertEquals(dir.toRealPath() + "\n", run("pwd").out());
	}

	@Test
	void unknownCommand() throws Exception {
		Result r = run("no-such-command-x");
		assertEquals(127, r.status());
		// An unknown name gives status 127 and a one-line message on stderr.
		assertEquals("osgi-shell: command not found: no-such-command-x\n", r.err());
	}

	@Test
	void help() throws Exception {
		List<String> lines = List.of(run("help").out().split("\n"));
		// help lists the commands sorted, one "name - help text" per line.
		assertEquals(lines.stream().sorted().toList(), lines);
		assertTrue(lines.contains("exit - Exit this shell"), lines.toString());
		assertTrue(lines.contains("help - Print a list of available commands"), lines.toString());
		assertTrue(run("help quit").out().startsWith("Usage: quit [-h] [status]"));
		assertTrue(run("help --help").out().startsWith("Usage: help [-h] [command]"));
		Result bad = run("help a b");
		assertEquals(1, bad.status());
		// Too many arguments print a usage error to stdout, not stderr, with status 1.
		assertTrue(bad.out().startsWith("help: bad usage"));
		assertEquals(1, run("help no-such-command-x").status());
	}

	@Test
	void exitEndsOnlyItsSubshell() throws Exception {
		// exit inside $(...) ends only that subshell, whose output is empty, so the word is ab and
		// the next command still runs.
		assertEquals("ab\nc\n", run("echo a$(exit 3)b; echo c").out());
		// At top level, exit leaves executeCommand as a ShellExitException that carries the
		// status, and the rest of the line is skipped.
		assertEquals(3, assertThrows(ShellExitException.class, () -> run("exit 3; echo not-here")).getStatus());
		Result bad = run("exit x; echo here");
		// A bad exit argument prints the usage error, and the shell goes on to the next command.
		assertEquals("exit: bad usage\nTry 'exit --help' for more information.\n\nhere\n", bad.out());
	}
}
