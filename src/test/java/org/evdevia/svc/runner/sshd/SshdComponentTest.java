/*
 * Starts one runner with its SSH server over a temporary config directory and checks it as a
 * client does. The checks cover command lines run through exec, an interactive shell driven by
 * typing at each prompt, refusal of an unknown user key, and host-key and port changes made
 * through reconfigure. All tests share one fixture, so a test that changes the configuration puts
 * it back before it ends.
 */
package org.evdevia.svc.runner.sshd;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.EnumSet;

import org.apache.sshd.client.channel.ChannelShell;
import org.apache.sshd.client.channel.ClientChannelEvent;
import org.apache.sshd.client.session.ClientSession;
import org.apache.sshd.common.config.keys.KeyUtils;
import org.apache.sshd.common.keyprovider.KeyPairProvider;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SshdComponentTest {
	@TempDir
	static Path etc;
	static RunnerFixture fixture;

	@BeforeAll
	static void start() throws Exception {
		// Built once for all tests: every test talks to this one server.
		fixture = new RunnerFixture(etc);
	}

	@AfterAll
	static void stop() throws Exception {
		fixture.close();
	}

	@Test
	void execRunsTheLine() throws Exception {
		// printf writes "b\na\n" and sort turns it into "a\nb\n", which shows the first command's
		// output reached the second.
		assertEquals("a\nb\n", fixture.exec("printf 'b\\na\\n' | sort"));
		// A second redirection of stdout leaves the session's stdout open.
		assertEquals("b\n", fixture.exec("echo a > " + etc.resolve("x") + " > " + etc.resolve("y") + "; echo b"));
	}

	/**
	 * Types a line once the shell shows its next prompt: a running command may read what is typed.
	 */
	private static void typeAtPrompt(OutputStream keys, ByteArrayOutputStream out, int prompts, String line) throws Exception {
		// The expected prompt is "tester:", then the test JVM's working directory, then "$ ". The
		// count goes up by one for each line typed below, so each line waits for the prompt after
		// the previous line's output. "\r" is the Enter key of a terminal.
		RunnerFixture.typeWhenShown(keys, out, "tester:" + System.getProperty("user.dir") + "$ ", prompts, line + "\r");
	}

	@Test
	void interactiveShellShowsBannerRunsLinesAndExits() throws Exception {
		try (ClientSession session = fixture.connect(fixture.port, fixture.userKey);
				ChannelShell shell = session.createShellChannel();
				PipedOutputStream keys = new PipedOutputStream()) {
			// A pipe lets the test type while the shell runs; the input is never closed before
			// exit.
			shell.setIn(new PipedInputStream(keys));
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			shell.setOut(out);
			// Errors go to the same buffer, so the parse error appears in order with the normal
			// output.
			shell.setErr(out);
			shell.open().verify(RunnerFixture.TIMEOUT);
			// The unclosed quote gives a red parse error rather than ending the session, and the
			// shell then shows prompt 2.
			typeAtPrompt(keys, out, 1, "echo \"unclosed");
			typeAtPrompt(keys, out, 2, "echo hi | tr a-z A-Z");
			// The Java literal is the text echo a\\b '!x'; the shell makes one backslash of the
			// two and keeps !x inside the quotes.
			typeAtPrompt(keys, out, 3, "echo a\\\\b '!x'");
			typeAtPrompt(keys, out, 4, "exit");
			// The input stays open: exit alone ends the session.
			assertTrue(!shell.waitFor(EnumSet.of(ClientChannelEvent.CLOSED), RunnerFixture.TIMEOUT).contains(ClientChannelEvent.TIMEOUT), out::toString);
			String text = out.toString(StandardCharsets.UTF_8);
			assertTrue(text.contains("(1.0.0)"), text);
			assertTrue(text.contains("\u001b[31mParse error at position"), text);
			assertTrue(text.contains("HI"), text);
			// Backslashes and history syntax reach the shell's parser as typed.
			assertTrue(text.contains("a\\b !x"), text);
		}
	}

	@Test
	void unlistedKeyIsRefused() throws Exception {
		// A freshly made key is not among those the server accepts, so logging in fails.
		var stranger = KeyUtils.generateKeyPair(KeyPairProvider.SSH_ED25519, 256);
		assertThrows(IOException.class, () -> fixture.connect(fixture.port, stranger).close());
	}

	@Test
	void reconfigurationMovesTheServerAndTheHostKeysAreMadeOnce() throws Exception {
		// Kept so the end of the test can show that going back to Ed25519 reuses this file.
		Path edKey = etc.resolve("sshd.d/ssh_host_ed25519_key");
		byte[] firstKey = Files.readAllBytes(edKey);
		int oldPort = fixture.port;
		fixture.reconfigure("hostKeyAlgorithm=RSA\nhostKeySize=2048\n");
		// After reconfiguring, the server no longer listens on the old port.
		assertThrows(IOException.class, () -> fixture.client.connect("tester", "127.0.0.1", oldPort).verify(RunnerFixture.TIMEOUT));
		assertEquals(KeyPairProvider.SSH_RSA, KeyUtils.getKeyType(fixture.lastHostKey));
		fixture.reconfigure("hostKeyAlgorithm=EC\n");
		assertEquals(KeyPairProvider.ECDSA_SHA2_NISTP256, KeyUtils.getKeyType(fixture.lastHostKey));
		// The EC setting writes its own key file beside the Ed25519 one.
		assertTrue(Files.exists(etc.resolve("sshd.d/ssh_host_ecdsa_key")));
		fixture.reconfigure("");
		assertEquals(KeyPairProvider.SSH_ED25519, KeyUtils.getKeyType(fixture.lastHostKey));
		assertArrayEquals(firstKey, Files.readAllBytes(edKey));

		int port = RunnerFixture.freePort();
		// DSA is written straight into the config file, and the next line waits for the old server
		// to stop.
		Files.writeString(fixture.configFile(), "port=" + port + "\nhostKeyAlgorithm=DSA\n");
		// The old server stops, and none starts in its place.
		fixture.awaitServer(false);
		assertThrows(IOException.class, () -> fixture.client.connect("tester", "127.0.0.1", port).verify(RunnerFixture.TIMEOUT));
		// Puts back the default configuration, so the shared server runs again for the other
		// tests.
		fixture.reconfigure("");
	}
}
