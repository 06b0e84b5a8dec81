package org.evdevia.svc.runner.sshd;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.PublicKey;
import java.time.Duration;
import java.util.regex.Pattern;

import org.apache.sshd.client.SshClient;
import org.apache.sshd.client.session.ClientSession;
import org.apache.sshd.common.config.keys.KeyUtils;
import org.apache.sshd.common.config.keys.PublicKeyEntry;
import org.apache.sshd.common.keyprovider.KeyPairProvider;
import org.evdevia.svc.runner.host.Main;

/**
 * The stand-in runner started on a temporary etc directory, and an SSH client with a key that the
 * server lets in.
 */
final class RunnerFixture implements AutoCloseable {
	static final Duration TIMEOUT = Duration.ofSeconds(15);

	final Path etc;
	final Main runner;
	final SshClient client = SshClient.setUpDefaultClient();
	final KeyPair userKey;
	volatile PublicKey lastHostKey;
	int port;

	RunnerFixture(Path etc) throws Exception {
		this.etc = etc;
		userKey = KeyUtils.generateKeyPair(KeyPairProvider.SSH_ED25519, 256);
		Files.createDirectories(etc.resolve("sshd.d"));
		Files.writeString(etc.resolve("sshd.d/authorized_keys"), PublicKeyEntry.toString(userKey.getPublic()) + "\n");
		port = freePort();
		Files.writeString(configFile(), "port=" + port + "\n");
		client.setServerKeyVerifier((session, address, key) -> {
			lastHostKey = key;
			return true;
		});
		client.start();
		runner = new Main(etc);
		runner.start();
	}

	Path configFile() {
		return etc.resolve(SshdComponent.PID + ".properties");
	}

	static int freePort() throws IOException {
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	ClientSession connect(int port, KeyPair key) throws IOException {
		ClientSession session = client.connect("tester", "127.0.0.1", port).verify(TIMEOUT).getSession();
		session.addPublicKeyIdentity(key);
		session.auth().verify(TIMEOUT);
		return session;
	}

	/**
	 * Runs a command line in an exec session and gives what it wrote to stdout and stderr.
	 */
	String exec(String command) throws IOException {
		try (ClientSession session = connect(port, userKey)) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			session.executeRemoteCommand(command, out, out, StandardCharsets.UTF_8);
			return out.toString(StandardCharsets.UTF_8);
		}
	}

	/**
	 * Writes new settings with a new port and waits until the server answers there.
	 */
	void reconfigure(String settings) throws Exception {
		port = freePort();
		Files.writeString(configFile(), "port=" + port + "\n" + settings);
		awaitServer(true);
	}

	/**
	 * Waits until the server on the current port answers, or until it no longer does.
	 */
	void awaitServer(boolean answering) throws Exception {
		long deadline = System.nanoTime() + TIMEOUT.toNanos();
		while (true) {
			boolean answers;
			try {
				exec("help");
				answers = true;
			} catch (IOException e) {
				answers = false;
			}
			if (answers == answering)
				return;
			if (System.nanoTime() > deadline)
				throw new AssertionError("The server on port " + port + (answering ? " does not answer." : " still answers."));
			Thread.sleep(200);
		}
	}

	/**
	 * Types once the output shows the text more than the given number of times.
	 */
	static void typeWhenShown(OutputStream keys, ByteArrayOutputStream out, String shown, int times, String typed) throws Exception {
		long deadline = System.nanoTime() + TIMEOUT.toNanos();
		while (out.toString(StandardCharsets.UTF_8).split(Pattern.quote(shown), -1).length <= times) {
			if (System.nanoTime() > deadline)
				throw new AssertionError(out.toString(StandardCharsets.UTF_8));
			Thread.sleep(50);
		}
		keys.write(typed.getBytes(StandardCharsets.UTF_8));
		keys.flush();
	}

	@Override
	public void close() throws Exception {
		client.stop();
		runner.stop();
	}
}
