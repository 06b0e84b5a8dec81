/*
 * Resolves command names to executable files, either as an absolute path or by searching each
 * directory of the server process's PATH, and wraps each match in a CliCommand that runs it as a
 * child process. That command replaces the child's environment with the session's variables, then
 * uses three executor tasks: one copies session stdin into the process, and two copy process
 * stdout and stderr out to the session. When stdin belongs to a terminal, the terminal's pty
 * descriptor is read through a selector so that cancelling the stdin task ends its copy loop.
 * Completion lists matching names from the prefix's directory or from the PATH directories.
 * setExecutor must be called before any command runs.
 */
package org.evdevia.svc.runner.sshd;

import java.io.Closeable;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.channels.SelectableChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Stream;

import jdk.nio.Channels;

import org.jline.terminal.Terminal;
import org.jline.terminal.impl.AbstractPosixTerminal;
import org.jline.terminal.impl.AbstractPty;
import org.jline.terminal.impl.jansi.JansiNativePty;
import org.jline.terminal.impl.jna.JnaNativePty;
import org.jline.terminal.impl.jni.JniNativePty;
import org.jline.terminal.spi.Pty;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ExternalCommandResolver implements CommandResolver {
	private static final Logger log = LoggerFactory.getLogger(ExternalCommandResolver.class);

	private ExecutorService executor;

	public void setExecutor(ExecutorService executor) {
		this.executor = executor;
	}

	/**
	 * Finds the descriptor behind the terminal's pty. For a pty bound to a system stream it is the
	 * process's own standard descriptor; for the native pty types it is the slave descriptor. The
	 * FFM pty is matched by class name and called through reflection. Each failure logs and
	 * returns null, which the Optional chain in command() turns into a fallback to the plain stdin
	 * stream.
	 */
	private static final FileDescriptor getRawStdin(Terminal terminal) {
		if (!(terminal instanceof AbstractPosixTerminal posixTerm) || posixTerm.getPty() == null) {
			log.warn("Unable to get raw stdin from terminal, because terminal is of unknown type {}.", terminal.getClass().getName());
			return null;
		}
		var pty = posixTerm.getPty();
		if (pty instanceof AbstractPty abstractPty && abstractPty.getSystemStream() != null)
			return switch (abstractPty.getSystemStream()) {
				case Input -> FileDescriptor.in;
				case Output -> FileDescriptor.out;
				case Error -> FileDescriptor.err;
			};

		if (pty instanceof JniNativePty jniPty)
			return jniPty.getSlaveFD();

		if (pty instanceof JnaNativePty jnaPty)
			return jnaPty.getSlaveFD();

		if (pty instanceof JansiNativePty jansiPty)
			return jansiPty.getSlaveFD();

		if (pty.getClass().getName().equals("org.jline.terminal.impl.ffm.FfmNativePty")) {
			Method getSlaveFdMethod;
			try {
				getSlaveFdMethod = pty.getClass().getMethod("getSlaveFD");
			} catch (NoSuchMethodException | SecurityException e) {
				log.warn("Couldn't get getSlaveFD function from FfmNativePty", e);
				return null;
			}
			try {
				return (FileDescriptor) getSlaveFdMethod.invoke(pty);
			} catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
				log.warn("Error while calling getSlaveFD function", e);
				return null;
			}
		}

		log.warn("Unable to get raw stdin from terminal, because the pty has unknown type {}.", pty.getClass().getName());
		return null;
	}

	/**
	 * Copies in to out in 8 KiB chunks, flushing each one, until end of stream, then closes
	 * closeable. For a FileInputStream the loop blocks in select() rather than in read(), because
	 * an interrupt such as Future.cancel(true) wakes a selector but not a blocking file read.
	 */
	private void doTransfer(InputStream in, OutputStream out, Closeable closeable) {
		SelectionKey key = null;
		SelectableChannel channel = null;
		try {
			try (
			// Closes the given stream when the transfer ends
					closeable;
					var selector = in instanceof FileInputStream ? Selector.open() : null;
			) {
				if (in instanceof FileInputStream file) {
					channel = Channels.readWriteSelectableChannel(file.getFD(), new Channels.SelectableChannelCloser() {
						@Override
						public void implCloseChannel(SelectableChannel sc) throws IOException {
						}

						@Override
						public void implReleaseChannel(SelectableChannel sc) throws IOException {
							// Hack to avoid closing of the underlying FileDescriptor
						}
					});
					// A channel must be non-blocking before it can be registered with a selector.
					channel.configureBlocking(false);
					key = channel.register(selector, SelectionKey.OP_READ);
				}

				var buffer = new byte[1024 * 8];

				while (true) {
					if (key != null) {
						selector.select();
						// Thread.interrupted() also clears the flag, so the interrupt does not
						// leak into the closing steps.
						if (Thread.interrupted()) {
							break;
						}
						// select() can return without data, for example after a wakeup, so the
						// loop reads only when the key is readable.
						if (!key.isReadable())
							continue;
					}

					var read = in.read(buffer);
					if (read < 0)
						break;
					out.write(buffer, 0, read);
					out.flush();
				}
			} finally {
				if (channel != null) {
					// The descriptor stays open, so it is switched back to blocking mode for
					// whoever reads it next, such as the terminal.
					channel.configureBlocking(true);
				}
			}
		} catch (IOException e) {
			// Wrapped as unchecked because this runs inside Runnable tasks that cannot throw
			// IOException.
			throw new RuntimeException(e);
		}

	}

	private CliCommand command(String commandPath) {
		return (params) -> {
			// The typed name is replaced by the resolved path and the remaining arguments are
			// kept; for example, "ls -l" resolved to /bin/ls runs ["/bin/ls", "-l"].
			var processBuilder = new ProcessBuilder(Stream.concat(Stream.of(commandPath), params.arguments().stream().skip(1)).toList())
					.redirectError(ProcessBuilder.Redirect.PIPE)
					.redirectInput(ProcessBuilder.Redirect.PIPE)
					.redirectOutput(ProcessBuilder.Redirect.PIPE)
					.directory(new File(params.cwd()));
			// Cleared first so the child sees only the session's variables and none of the
			// server's.
			processBuilder.environment().clear();
			processBuilder.environment().putAll(params.envVars());
			var stdinFd = params.fds().get(0);
			Objects.requireNonNull(stdinFd, "No stdin connected.");
			Objects.requireNonNull(stdinFd.in(), "Stdin isn't readable");

			var process = processBuilder.start();
			// A terminal's raw descriptor is wrapped in a FileInputStream so that doTransfer takes
			// its interruptible selector path.
			var stdin = Optional.ofNullable(stdinFd.terminal())
					.map(ExternalCommandResolver::getRawStdin)
					.<InputStream>map(FileInputStream::new)
					.orElse(stdinFd.in());

			var latch = new CountDownLatch(1);
			// Whoever claims first: the pump, or the cancel below when the pump never started.
			var claimed = new AtomicBoolean();
			var stdinPump = executor.submit(() -> {
				try {
					if (claimed.compareAndSet(false, true))
						doTransfer(stdin, process.getOutputStream(), process.getOutputStream());
				} finally {
					latch.countDown();
				}
			});
			var stdoutPump = executor.submit(() -> {
				doTransfer(process.getInputStream(), params.stdout(), process.getInputStream());
			});
			var stderrPump = executor.submit(() -> {
				doTransfer(process.getErrorStream(), params.stderr(), process.getErrorStream());
			});
			// The process exit is awaited before stdin is cancelled, because session stdin may
			// never reach end of stream on its own.
			var status = process.waitFor();
			stdinPump.cancel(true);
			// If cancel() stopped the task before it ran, its finally block never runs, so the
			// count-down happens here instead; a task that claimed first counts down by itself.
			if (claimed.compareAndSet(false, true))
				latch.countDown();
			// Both output copies are awaited so that all output is written before the status is
			// returned; a failure in a copy surfaces here as an ExecutionException.
			stdoutPump.get();
			stderrPump.get();
			try {
				stdinPump.get();
			} catch (CancellationException e) {
				log.debug("Cancelled", e);
			}
			latch.await(); // Waits for transfer function
			process.getInputStream().close();
			process.getErrorStream().close();
			process.getOutputStream().close();
			return status;
		};
	}

	/**
	 * The directories come from the server JVM's own PATH variable, split on ':'.
	 */
	private String[] getPath(CommandEnvironment env) {
		return System.getenv("PATH").split(":");
	}

	@Override
	public CliCommand resolveCommand(String commandName, CommandEnvironment env) {
		if (commandName.startsWith("/")) {
			if (Files.isExecutable(Path.of(commandName))) {
				return command(commandName);
			}
			return null;
		} else {
			// PATH order decides which executable is used, and the first directory holding an
			// executable entry wins.
			for (String path : getPath(env)) {
				var combinedPath = Path.of(path).resolve(commandName);
				if (Files.isExecutable(combinedPath)) {
					return command(combinedPath.toString());
				}
			}
			return null;
		}
	}

	private Stream<Path> listDirectoryIfExists(Path dir) throws IOException {
		if (!Files.isDirectory(dir))
			return Stream.empty();

		return Files.list(dir);
	}

	@Override
	public List<CommandInfo> listCommands(String commandNamePrefix, CommandEnvironment env) {
		try {
			if (commandNamePrefix == null || commandNamePrefix.isEmpty())
				return List.of();

			boolean isPath = commandNamePrefix.startsWith("/");
			if (isPath) {
				// For example, "/usr/bi" gives the directory "/usr/" and the search prefix "bi",
				// so "/usr/bin" is offered.
				int lastSlashIndex = commandNamePrefix.lastIndexOf('/');
				String directory = commandNamePrefix.substring(0, lastSlashIndex + 1);
				String searchPrefix = commandNamePrefix.substring(lastSlashIndex + 1);

				try (Stream<Path> listing = listDirectoryIfExists(Path.of(directory))) {
					return listing
							.filter(path -> path.getFileName().toString().startsWith(searchPrefix))
							.map(completion -> directory + completion.getFileName())
							.map(name -> new CommandInfo(name, "External command"))
							.toList();
				}
			} else {
				// flatMap closes each directory listing once it has been read. distinct() keeps a
				// name that exists in several PATH directories from appearing twice.
				return Arrays.stream(getPath(env))
						.flatMap(ExceptionFnUtil.sneakyFn(path -> listDirectoryIfExists(Path.of(path))))
						.filter(path -> path.getFileName().toString().startsWith(commandNamePrefix))
						.map(Path::getFileName)
						.map(Path::toString)
						.distinct()
						.map(commandName -> new CommandInfo(commandName, "External command"))
						.toList();
			}
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}
}
