package org.evdevia.svc.runner.sshd;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.atomic.AtomicInteger;

import org.jline.terminal.Terminal;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An open file of the shell: an input, an output, or a terminal that is both. Duplicates share one
 * reference count with their original; every close() releases one reference, and the streams are
 * closed when the last one goes.
 */
public final class PosixFileDescriptor implements Closeable {
	private static final Logger log = LoggerFactory.getLogger(PosixFileDescriptor.class);

	private final InputStream in;
	private final OutputStream out;
	private final Terminal terminal;
	private final AtomicInteger references;
	private final Closeable closer;

	private PosixFileDescriptor(InputStream in, OutputStream out, Terminal terminal, AtomicInteger references, Closeable closer) {
		this.in = in;
		this.out = out;
		this.terminal = terminal;
		this.references = references;
		this.closer = closer;
	}

	private static PosixFileDescriptor of(InputStream in, OutputStream out, Terminal terminal) {
		return new PosixFileDescriptor(in, out, terminal, new AtomicInteger(1), () -> {
			try (in; out) {
				// closes both streams, either may be null
			}
		});
	}

	public static PosixFileDescriptor ofInput(InputStream in) {
		return of(in, null, null);
	}

	public static PosixFileDescriptor ofOutput(OutputStream out) {
		return of(null, out, null);
	}

	public static PosixFileDescriptor ofTerminal(Terminal terminal) {
		return of(terminal.input(), terminal.output(), terminal);
	}

	public InputStream in() {
		return in;
	}

	public OutputStream out() {
		return out;
	}

	/**
	 * The terminal behind this descriptor, or null.
	 */
	public Terminal terminal() {
		return terminal;
	}

	/**
	 * A view that only reads; it holds no reference of its own.
	 */
	public PosixFileDescriptor onlyInput() {
		return new PosixFileDescriptor(in, null, terminal, references, closer);
	}

	/**
	 * A view that only writes; it holds no reference of its own.
	 */
	public PosixFileDescriptor onlyOutput() {
		return new PosixFileDescriptor(null, out, terminal, references, closer);
	}

	public PosixFileDescriptor duplicate() {
		references.incrementAndGet();
		return new PosixFileDescriptor(in, out, terminal, references, closer);
	}

	@Override
	public void close() {
		if (references.getAndUpdate(n -> Math.max(0, n - 1)) != 1)
			return;
		try {
			closer.close();
		} catch (IOException e) {
			log.warn("Error closing file descriptor", e);
		}
	}
}
