/*
 * A filter stream whose close only flushes, so a wrapper around a shared stream can be closed
 * while the wrapped stream stays usable.
 */
package org.evdevia.svc.runner.sshd;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Closing flushes and leaves the wrapped stream open.
 */
public class CloseProtectedOutputStream extends FilterOutputStream {

	public CloseProtectedOutputStream(OutputStream out) {
		super(out);
	}

	/**
	 * Forwards the whole range in one call, where FilterOutputStream's inherited version would
	 * write it one byte at a time.
	 */
	@Override
	public void write(byte[] b, int off, int len) throws IOException {
		out.write(b, off, len);
	}

	@Override
	public void close() throws IOException {
		flush();
	}
}
