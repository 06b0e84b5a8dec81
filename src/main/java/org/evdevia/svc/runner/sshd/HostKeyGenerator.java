/*
 * Creates a key pair of a given SSH key type and size and saves its private key to a file in
 * OpenSSH format. The three public methods differ only in the key type name they pass.
 */
package org.evdevia.svc.runner.sshd;

import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;

import org.apache.sshd.common.config.keys.KeyUtils;
import org.apache.sshd.common.config.keys.writer.openssh.OpenSSHKeyPairResourceWriter;
import org.apache.sshd.common.keyprovider.KeyPairProvider;

/**
 * Generates a host key pair and writes it as an OpenSSH private key file.
 */
public final class HostKeyGenerator {

	private HostKeyGenerator() {
	}

	private static void generateHostKey(Path keyFile, String keyType, int keySize) throws Exception {
		KeyPair keyPair = KeyUtils.generateKeyPair(keyType, keySize);
		// The path is made absolute first so that a bare file name still has a parent to create;
		// directories that already exist are accepted.
		Files.createDirectories(keyFile.toAbsolutePath().getParent());
		// newOutputStream with no options replaces any existing file at that path.
		try (OutputStream out = Files.newOutputStream(keyFile)) {
			// The fixed string is stored in the key file as its comment.
			OpenSSHKeyPairResourceWriter.INSTANCE.writePrivateKey(keyPair, "svc-runner-sshd host key", null, out);
		}
	}

	public static void generateRSAHostKey(Path keyFile, int keySize) throws Exception {
		generateHostKey(keyFile, KeyPairProvider.SSH_RSA, keySize);
	}

	public static void generateEdDSAHostKey(Path keyFile, int keySize) throws Exception {
		generateHostKey(keyFile, KeyPairProvider.SSH_ED25519, keySize);
	}

	/**
	 * The curve follows from the key size: 256, 384 or 521.
	 */
	public static void generateECDSAHostKey(Path keyFile, int keySize) throws Exception {
		generateHostKey(keyFile, KeyPairProvider.ECDSA_SHA2_NISTP256, keySize);
	}
}
