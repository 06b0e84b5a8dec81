/*
 * Executes parsed command lines the way a small POSIX-like shell does. A line flows down through
 * list elements, and-or chains, pipelines and simple commands. For each simple command, the words
 * are expanded (literals, double quotes and command substitutions), and assignments and
 * redirections are applied to copies of the variables and descriptors. The command is then
 * resolved and run. Each Subshell owns one CommandEnvironment and resolves names through the
 * external resolver plus its own builtins. Pipeline stages and background jobs run in fresh
 * Subshells as executor tasks, command substitutions run in fresh Subshells on the calling thread,
 * and the engine itself wraps one long-lived main subshell.
 */
package org.evdevia.svc.runner.sshd;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.function.Function;
import java.util.function.ToIntFunction;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ShellExecutionEngine implements Closeable {

    private static final Logger log = LoggerFactory.getLogger(ShellExecutionEngine.class);

    private final ExecutorService executor;
    private final CommandResolver commandResolver;
    /**
     * Holds the session's top-level environment; every public method of the engine works through
     * it.
     */
    private final Subshell mainSubshell;

    public ShellExecutionEngine(ExecutorService executor, CommandResolver commandResolver, CommandEnvironment env) {
        this.executor = executor;
        this.commandResolver = commandResolver;
        this.mainSubshell = new Subshell(env);
    }

    /**
     * One shared entry, so every exit alias resolves to the same builtin with the same help text.
     */
    private static final Map.Entry<Function<Subshell, CliCommand>, String> exitEntry =
            Map.entry(subshell -> subshell::builtinExit, "Exit this shell");
    /**
     * Maps a builtin name to a factory that binds the builtin to a given Subshell, plus the
     * one-line text shown by help. Because the binding is per subshell, an exit run inside a
     * pipeline stage ends only that stage.
     */
    private static final Map<String, Map.Entry<Function<Subshell, CliCommand>, String>> builtins = Map.of(
            "help", Map.entry(subshell -> subshell::builtinHelp, "Print a list of available commands"),
            "exit", exitEntry,
            "quit", exitEntry,
            "logout", exitEntry,
            ":q!", exitEntry,
            ":q", exitEntry,
            ":wq", exitEntry
    );

    /**
     * Returns a connected reader/writer pair. The constructor fails only if the reader is already
     * connected, which a fresh reader never is, so the IOException is just rethrown unchecked.
     */
    private static final Map.Entry<PipedInputStream, PipedOutputStream> pipe() {
        try {
            PipedInputStream input = new PipedInputStream();
            PipedOutputStream output = new PipedOutputStream(input);
            return Map.entry(input, output);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Thrown during side-effect-free expansion as soon as a command substitution is met, which
     * aborts the whole expansion.
     */
    private final class UnwantedSideEffectException extends RuntimeException {
        public UnwantedSideEffectException() {
            super();
        }
    }

    /**
     * An interrupt while waiting cancels the subshell task, keeps the interrupt flag and gives
     * status 1. A failure inside the task is logged and mapped to status 1.
     */
    private static final int waitOnSubshellFuture(Future<Integer> fut) {
        while (true) {
            try {
                return fut.get();
            } catch (InterruptedException e) {
                // After cancelling, the loop calls get again, which now throws
                // CancellationException and lands in the branch below.
                fut.cancel(true);
            } catch (CancellationException e) {
                Thread.currentThread().interrupt();
                return 1;
            } catch (ExecutionException e) {
                log.warn("Unexpected exception in subshell {}", e.getCause());
                return 1;
            }
        }
    }

    /**
     * Runs the function in a new Subshell on env and closes that subshell afterwards. An exit
     * builtin inside it becomes the returned status, so it never escapes to the caller; any other
     * exception is logged and yields 1.
     */
    private int executeSubshell(CommandEnvironment env, ToIntFunction<Subshell> executionFunction) {
        try (Subshell subshell = new Subshell(env)) {
            return executionFunction.applyAsInt(subshell);
        } catch (ShellExitException e) {
            return e.getStatus();
        } catch (Exception e) {
            log.error("Unexpected exception in subshell", e);
            return 1;
        }
    }

    /**
     * One shell context. It is also a CommandResolver that answers only for the builtins, each
     * bound to this instance.
     */
    private final class Subshell implements Closeable, CommandResolver {
        /**
         * Public and non-final; the engine's getEnv returns this object, and the interactive
         * prompt reads its cwd from it.
         */
        public CommandEnvironment env;

        @Override
        public CliCommand resolveCommand(String commandName, CommandEnvironment env) {
            var builtin = builtins.get(commandName);
            // An unknown name gives null, which executeSimple and builtinHelp treat as not found.
            if (builtin == null) return null;
            return builtin.getKey().apply(this);
        }

        @Override
        public List<CommandInfo> listCommands(String commandNamePrefix, CommandEnvironment env) {
            // Matches the prefix against builtin names only, so an empty prefix lists all seven of
            // them.
            return builtins.entrySet()
                    .stream()
                    .filter((entry) -> entry.getKey().startsWith(commandNamePrefix))
                    .map((entry) -> new CommandInfo(entry.getKey(), entry.getValue().getValue()))
                    .toList();
        }

        /**
         * Holds the futures of commands started in asynchronous mode; executeCommand stores them
         * here without waiting on them.
         */
        private List<Future<Integer>> jobs = new ArrayList<>();

        /**
         * This field initializer runs before the constructor body and combines the engine's
         * resolver with this subshell's builtins.
         */
        private CommandResolver subshellResolver = new ListResolver(List.of(commandResolver, this));

        public Subshell(CommandEnvironment env) {
            this.env = env;
        }

        private int builtinHelp(CommandParameters params) throws Exception {
            try (PrintWriter writer = params.env().stdoutWriter()) {
                // Two arguments mean either a help flag or a command name whose own --help is run.
                // For example, 'help exit' resolves the exit builtin and runs it with arguments
                // [exit, --help], which prints its usage with 'exit' filled in.
                if (params.arguments().size() == 2) {
                    if (List.of("-h", "--help").contains(params.arguments().get(1))) {
                        writer.println("""
Usage: help [-h] [command]
Print a list of available commands or print the help of a specific command.

  -h, --help   display this help and exit""");
                        return 0;
                    }
                    String commandName = params.arguments().get(1);
                    // The name is resolved against this subshell's environment, while the command
                    // then runs with the caller's params.env().
                    CliCommand resolved = subshellResolver.resolveCommand(commandName, env);
                    if (resolved == null) {
                        writer.println(commandName + " not found");
                        return 1;
                    }
                    return resolved.execute(new CommandParameters(params.env(), List.of(commandName, "--help")));
                } else if (params.arguments().size() == 1) {
                    // Lists builtins and external commands together, sorted by name, one 'name -
                    // text' line each.
                    Iterable<CommandInfo> commands = () -> subshellResolver.listCommands("", params.env()).stream().sorted(Comparator.comparing(CommandInfo::name)).iterator();
                    for (CommandInfo commandInfo : commands) {
                        writer.println(commandInfo.name() + " - " + commandInfo.helpText());
                    }
                    return 0;
                } else {
                    writer.println("""
help: bad usage
Try 'help --help' for more information.
""");
                    return 1;
                }
            }
        }

        private int builtinExit(CommandParameters params) throws Exception {
            if (params.arguments().size() == 2 && List.of("-h", "--help").contains(params.arguments().get(1))) {
                try (PrintWriter writer = params.env().stdoutWriter()) {
                    writer.println("""
Usage: %s [-h] [status]
Exit this shell with the given status, or 0 if none is given.

  -h, --help   display this help and exit""".formatted(params.arguments().get(0)));
                }
                return 0;
            } else {
                Integer status = null;
                // One argument means status 0, and two arguments require the second to parse as an
                // integer. For example, 'exit 3' throws with status 3, while 'exit x' or 'exit 1
                // 2' leave status null, print bad usage and return 1.
                if (params.arguments().size() == 1) {
                    status = 0;
                } else if (params.arguments().size() == 2) {
                    try {
                        status = Integer.valueOf(params.arguments().get(1));
                    } catch (NumberFormatException e) {
                        // nop
                    }
                }
                if (status == null) {
                    try (PrintWriter writer = params.env().stdoutWriter()) {
                        writer.println(
        """
%1$s: bad usage
Try '%1$s --help' for more information.
""".formatted(params.arguments().get(0)));
                    }
                    return 1;
                } else {
                    // Unwinds through executeSimple. executeSubshell turns it into a status, and
                    // in the main subshell it reaches the interactive loop.
                    throw new ShellExitException(status);
                }
            }
        }

        /**
         * Runs the command in a fresh subshell on the calling thread with stdout captured in
         * memory, then decodes the capture as UTF-8. The command's status is dropped, and stdin
         * and stderr are inherited.
         */
        private String executeCommandSubstitution(CommandParser.ParsedCommand cmd) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            executeSubshell(env.duplicate().withStdout(PosixFileDescriptor.ofOutput(bytes)),
                    (subshell) -> subshell.executeCommand(cmd));
            return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
        }

        private String expandDoubleQuotedPart(CommandParser.DoubleQuotedPart part, boolean sideEffects) throws Exception {
            if (part instanceof CommandParser.DoubleQuotedPart.QuotedLiteral lit)
                return lit.str();
            else if (part instanceof CommandParser.DoubleQuotedPart.CommandSubstitution cmd) {
                // A command substitution is the one part here that runs code, so it is refused
                // when sideEffects is false.
                if (!sideEffects) throw new UnwantedSideEffectException();
                return executeCommandSubstitution(cmd.command());
            } else
                throw new RuntimeException("Unsupported kind of double quoted part.");
        }

        private String expandWordPart(CommandParser.WordPart part, boolean sideEffects) throws Exception {
            if (part instanceof CommandParser.WordPart.Literal lit) return lit.str();
            else if (part instanceof CommandParser.WordPart.CommandSubstitution cmd) {
                if (!sideEffects) throw new UnwantedSideEffectException();
                return executeCommandSubstitution(cmd.command());
            } else if (part instanceof CommandParser.WordPart.DoubleQuoted dq) {
                // The parts inside double quotes are expanded one by one and joined with no
                // separator.
                return dq.parts()
                        .stream()
                        .map(ExceptionFnUtil.sneakyFn((dqPart) -> expandDoubleQuotedPart(dqPart, sideEffects)))
                        .collect(Collectors.joining(""));
            } else
                throw new RuntimeException("Unsupported kind of word part.");
        }

        /**
         * A word is the concatenation of its expanded parts. For example, a literal 'x',
         * substitution output 'y' and quoted 'z' join to 'xyz'.
         */
        public String expandWord(CommandParser.Word word, boolean sideEffects) {
            return word.parts().stream().map(ExceptionFnUtil.sneakyFn((part) -> expandWordPart(part, sideEffects))).collect(Collectors.joining(""));
        }

        public String expandWord(CommandParser.Word word) {
            return expandWord(word, true);
        }

        /**
         * APPEND creates the file if it is missing and writes at its end. OUTPUT and
         * OUTPUT_FORCE_CLOBBER both open with the default options, which create the file or
         * truncate an existing one. INPUT needs an existing file, otherwise an IOException reaches
         * executeSimple.
         */
        private PosixFileDescriptor handleFileRedirection(Path filePath, CommandParser.FileRedirectionKind kind) throws IOException {
            return switch (kind) {
                case APPEND -> {
                    var stream = Files.newOutputStream(filePath, StandardOpenOption.CREATE, StandardOpenOption.APPEND, StandardOpenOption.WRITE);
                    yield PosixFileDescriptor.ofOutput(stream);
                }
                case OUTPUT -> {
                    var stream = Files.newOutputStream(filePath);
                    yield PosixFileDescriptor.ofOutput(stream);
                }
                case OUTPUT_FORCE_CLOBBER -> {
                    var stream = Files.newOutputStream(filePath);
                    yield PosixFileDescriptor.ofOutput(stream);
                }
                case INPUT -> {
                    var stream = Files.newInputStream(filePath);
                    yield PosixFileDescriptor.ofInput(stream);
                }
            };
        }

        /**
         * Here-documents become an in-memory UTF-8 input. For "2>&1" the word must expand to an
         * integer and name a descriptor open in fds, earlier redirections included, otherwise an exception is raised and reported by
         * executeSimple.
         */
        public PosixFileDescriptor handleRedirection(CommandParser.RedirectionKind kind, Map<Integer, PosixFileDescriptor> fds) throws IOException {
            if (kind instanceof CommandParser.RedirectionKind.HereDocument hereDoc) {
                return PosixFileDescriptor.ofInput(new ByteArrayInputStream(hereDoc.document().getBytes(StandardCharsets.UTF_8)));
            } else if (kind instanceof CommandParser.RedirectionKind.Duplicate dup) {
                // For '2>&1', the word expands to '1' and descriptor 1 is looked up. For an output
                // kind it is projected to its output side and duplicated, so the new slot owns its
                // own copy. A non-numeric word throws NumberFormatException, which executeSimple
                // reports.
                Integer prevFdNumber = Integer.valueOf(expandWord(dup.duplicatedFd()));
                PosixFileDescriptor prev = fds.get(prevFdNumber);
                if (prev == null) throw new RuntimeException("bad file descriptor");
                PosixFileDescriptor proj = switch (dup.kind()) {
                    case INPUT -> prev.onlyInput();
                    case OUTPUT -> prev.onlyOutput();
                    case BOTH -> prev;
                };
                return proj.duplicate();
            } else if (kind instanceof CommandParser.RedirectionKind.File file) {
                // A relative word resolves against the subshell's cwd, while an absolute word
                // replaces it entirely.
                Path filePath = Paths.get(env.cwd()).resolve(expandWord(file.word()));
                return handleFileRedirection(filePath, file.kind());
            } else
                throw new RuntimeException("unsupported kind of redirection");
        }

        public int executeSimple(CommandParser.Command.Simple simple) {
            // The main word is expanded once and reused both as argv[0] and for resolution, so a
            // substitution in it runs only once.
            String mainWordExpanded = expandWord(simple.mainWord());
            List<String> argv = Stream.concat(
                    Stream.of(mainWordExpanded),
                    simple.otherWords().stream().map(ExceptionFnUtil.sneakyFn(this::expandWord))
            ).toList();
            // Assignments affect only this command's copy of the variables; the subshell's own map
            // stays unchanged.
            HashMap<String, String> newEnvVars = new HashMap<>(env.envVars());
            for (CommandParser.AssignmentWord assignment : simple.assignments()) {
                newEnvVars.put(assignment.key(), expandWord(assignment.value()));
            }
            // Starts from duplicates of all inherited descriptors, and each redirection closes and
            // replaces the descriptor in its slot.
            HashMap<Integer, PosixFileDescriptor> newFds = new HashMap<>(env.duplicate().fds());
            try {
                // Redirections apply left to right, and each new descriptor is built before the
                // old one in its slot is closed. For example, '>out 2>&1' first puts the file in
                // slot 1, then duplicates that file into slot 2, so both streams go to out. The
                // reverse order would point 2 at the previous stdout.
                for (CommandParser.Redirection redirection : simple.redirections()) {
                    PosixFileDescriptor newFd = handleRedirection(redirection.kind(), newFds);
                    PosixFileDescriptor prevFd = newFds.get(redirection.fd());
                    if (prevFd != null) prevFd.close();
                    newFds.put(redirection.fd(), newFd);
                }
            } catch (Exception e) {
                // On any failure, every descriptor collected so far is closed, and the message
                // goes to the subshell's unredirected stderr.
                for (PosixFileDescriptor newFd : newFds.values()) {
                    newFd.close();
                }
                try {
                    env.stderr().write(("osgi-shell: " + e.getMessage() + "\n").getBytes(StandardCharsets.UTF_8));
                } catch (IOException e1) {
                    log.warn("Unable to write error message", e1);
                }
                return 1;
            }
            CommandEnvironment newEnv = new CommandEnvironment(newEnvVars, newFds, env.cwd());
            // newEnv is closed on every exit path, including a rethrown exit.
            try (newEnv) {
                CliCommand resolved = subshellResolver.resolveCommand(mainWordExpanded, newEnv);
                if (resolved == null) {
                    try {
                        newEnv.stderr().write(("osgi-shell: command not found: " + mainWordExpanded + "\n").getBytes(StandardCharsets.UTF_8));
                    } catch (IOException e1) {
                        log.warn("Unable to write error message", e1);
                    }
                    // 127 is the usual shell status for command not found, and this message goes
                    // to the redirected stderr.
                    return 127;
                }
                try {
                    return resolved.execute(new CommandParameters(
                            newEnv,
                            argv
                    ));
                } catch (ShellExitException e) {
                    // Exit must reach executeSubshell or the interactive loop, so it is kept apart
                    // from the generic handler, which reports the error and returns 1.
                    throw e;
                } catch (Exception e) {
                    newEnv.printException(e);
                    return 1;
                }
            }
        }

        public int executeCommand(CommandParser.Command command) {
            if (command instanceof CommandParser.Command.Simple simple)
                return executeSimple(simple);
            else
                throw new RuntimeException("Unsupported kind of command.");
        }

        public int executePipeline(CommandParser.Pipeline pipeline) {
            // An empty pipeline breaks this precondition, which is checked only when assertions
            // are enabled.
            assert pipeline.commands().size() > 0;
            // A single command runs directly in this subshell. So 'exit' alone leaves the shell,
            // while 'exit | cat' ends only its pipeline stage.
            if (pipeline.commands().size() == 1) {
                // simple case
                return executeCommand(pipeline.commands().get(0));
            }
            List<Future<Integer>> futures = new ArrayList<>();
            // N commands get N-1 pipes. For example, in 'a | b | c', a reads a duplicate of fd 0
            // and writes pipe 1, b reads pipe 1 and writes pipe 2, and c reads pipe 2 and keeps
            // the inherited stdout and stderr.
            PosixFileDescriptor currentPipeInput = env.fds().get(0).duplicate();
            List<CommandParser.Command> firstCommands = pipeline.commands().subList(0, pipeline.commands().size() - 1);
            for (CommandParser.Command command : firstCommands) {
                var pipe = ShellExecutionEngine.pipe();
                CommandEnvironment fork = env.duplicate()
                        .withStdin(currentPipeInput)
                        .withStdout(PosixFileDescriptor.ofOutput(pipe.getValue()));
                // Every stage, the last one included, is submitted as its own executor task, so no
                // stage runs on the calling thread.
                futures.add(
                        executor.submit(() -> executeSubshell(fork, (subshell) -> subshell.executeCommand(command)))
                );
                currentPipeInput = PosixFileDescriptor.ofInput(pipe.getKey());
            }
            CommandEnvironment lastFork = env.duplicate().withStdin(currentPipeInput);
            CommandParser.Command lastCommand = pipeline.commands().get(pipeline.commands().size() - 1);
            Future<Integer> lastFuture = executor.submit(() -> executeSubshell(lastFork, (subshell) -> subshell.executeCommand(lastCommand)));
            // The pipeline's status is the last stage's. The other stages are still awaited in
            // order, and their statuses are dropped.
            int ret = waitOnSubshellFuture(lastFuture);
            for (Future<Integer> future : futures) {
                waitOnSubshellFuture(future);
            }
            return ret;
        }

        public int executeAndOr(CommandParser.AndOr andOr) {
            // Statuses flow left to right. AND runs its pipeline only after status 0, OR only
            // after a non-zero status, and a skipped pipeline keeps the previous status. For
            // example, if the first pipeline returns 1 in 'p && a || b', a is skipped, the status
            // stays 1, and b runs.
            int lastStatus = executePipeline(andOr.firstPipeline());
            for (CommandParser.AndOrElement element : andOr.elements()) {
                if (element.mode() == CommandParser.AndOrMode.AND) {
                    if (lastStatus == 0)
                        lastStatus = executePipeline(element.pipeline());
                } else {
                    if (lastStatus != 0)
                        lastStatus = executePipeline(element.pipeline());
                }
            }
            return lastStatus;
        }

        public int executeCommand(CommandParser.ParsedCommand command) {
            int lastStatus = 0;
            for (CommandParser.PosixListElement element : command.list()) {
                // An asynchronous element runs on a duplicated environment as a new subshell task.
                // Its status counts as 0 at once, and the loop goes on without waiting.
                if (element.mode() == CommandParser.SyncMode.ASYNC) {
                    CommandEnvironment fork = env.duplicate();
                    jobs.add(executor.submit(() -> executeSubshell(fork, (subshell) -> subshell.executeAndOr(element.andOr()))));
                    lastStatus = 0;
                } else {
                    lastStatus = executeAndOr(element.andOr());
                }
            }
            // Returns the last element's status, or 0 for an empty list.
            return lastStatus;
        }

        @Override
        public void close() {
            // Closes only this subshell's environment; the futures in jobs are left as they are.
            env.close();
        }
    }

    public int executeCommand(CommandParser.ParsedCommand command) {
        return mainSubshell.executeCommand(command);
    }

    public CommandEnvironment getEnv() {
        // Returns the live environment object used by the main subshell.
        return mainSubshell.env;
    }

    public CommandResolver getResolver() {
        // Returns the combined resolver including builtins, the same one used to run commands.
        return mainSubshell.subshellResolver;
    }

    /**
     * Expands a word without running anything: any command substitution makes the result empty,
     * and otherwise the expanded text is returned.
     */
    public Optional<String> expandWordWithoutSideEffects(CommandParser.Word word) {
        try {
            return Optional.of(mainSubshell.expandWord(word, false));
        } catch (UnwantedSideEffectException e) {
            return Optional.empty();
        }
    }


    @Override
    public void close() throws IOException {
        // Closes the main subshell's environment, which is the one given to the constructor.
        mainSubshell.close();
    }
}
