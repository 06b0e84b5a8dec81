package org.evdevia.svc.runner.sshd;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.jline.reader.Candidate;
import org.jline.reader.Parser.ParseContext;
import org.jline.terminal.Terminal;
import org.jline.terminal.impl.ExternalTerminal;
import org.jline.utils.AttributedString;
import org.jline.utils.AttributedStyle;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

class LineEditingTest {
	private static final ExecutorService executor = Executors.newCachedThreadPool();
	private static final ShellExecutionEngine shell = newShell();

	private static ShellExecutionEngine newShell() {
		ExternalCommandResolver external = new ExternalCommandResolver();
		external.setExecutor(executor);
		return new ShellExecutionEngine(executor, new ListResolver(List.of(external)), new CommandEnvironment(Map.of(),
				Map.of(0, PosixFileDescriptor.ofInput(new ByteArrayInputStream(new byte[0])),
						1, PosixFileDescriptor.ofOutput(new ByteArrayOutputStream()),
						2, PosixFileDescriptor.ofOutput(new ByteArrayOutputStream())),
				"/"));
	}

	@AfterAll
	static void shutdown() throws Exception {
		shell.close();
		executor.shutdownNow();
	}

	private static AttributedStyle style(AttributedString text, int index) {
		return text.styleAt(index);
	}

	@Test
	void highlightsCommandsAndQuotedText() {
		AttributedString highlighted = new CommandHighlighter(shell).highlight(null, "echo \"a\" | no-such-command-x `help`");
		assertEquals("echo \"a\" | no-such-command-x `help`", highlighted.toString());
		AttributedStyle green = AttributedStyle.DEFAULT.foreground(AttributedStyle.GREEN);
		AttributedStyle red = AttributedStyle.DEFAULT.foreground(AttributedStyle.RED);
		AttributedStyle yellow = AttributedStyle.DEFAULT.foreground(AttributedStyle.YELLOW);
		assertEquals(green, style(highlighted, 0));
		assertEquals(yellow, style(highlighted, 5));
		assertEquals(yellow, style(highlighted, 6));
		assertEquals(AttributedStyle.DEFAULT, style(highlighted, 9));
		assertEquals(red, style(highlighted, 11));
		assertEquals(green, style(highlighted, 31));
		AttributedString unparsable = new CommandHighlighter(shell).highlight(null, "echo \"a");
		assertEquals(red, style(unparsable, 0));
		assertEquals(red, style(unparsable, 6));
	}

	@Test
	void completesCommandNamesInCommandPosition() {
		CommandCompleter completer = new CommandCompleter(shell);
		List<Candidate> candidates = new ArrayList<>();
		completer.complete(null, completer.parse("echo a | hel", 12, ParseContext.COMPLETE), candidates);
		assertTrue(candidates.stream().anyMatch(c -> c.value().equals("help") && c.descr().equals("Print a list of available commands")),
				candidates.toString());
		candidates.clear();
		completer.complete(null, completer.parse("echo hel", 8, ParseContext.COMPLETE), candidates);
		assertEquals(List.of(), candidates);
	}

	@Test
	void ctrlCAtThePromptPromptsAgain() throws Exception {
		PipedOutputStream keys = new PipedOutputStream();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (Terminal terminal = new ExternalTerminal("test", "dumb", new PipedInputStream(keys), out, StandardCharsets.UTF_8)) {
			Future<?> session = executor.submit(() -> InteractiveShell.runInteractiveShell("1.0.0", executor, new ListResolver(List.of()),
					terminal, Map.of("USER", "tester"), "/"));
			RunnerFixture.typeWhenShown(keys, out, "tester:/$ ", 1, "\u0003");
			RunnerFixture.typeWhenShown(keys, out, "tester:/$ ", 2, "exit\r");
			session.get(15, TimeUnit.SECONDS);
		}
	}
}
