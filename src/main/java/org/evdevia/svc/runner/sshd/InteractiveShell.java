/*
 * Runs one interactive console session on a JLine terminal. It prints a colored banner, then
 * loops: it reads a line, parses it with CommandParser and runs it through a ShellExecutionEngine
 * whose descriptors 0, 1 and 2 are three duplicates of the terminal's descriptor. The prompt shows
 * the USER variable and the engine's current directory. The loop ends on Ctrl-D, on an exit
 * builtin, or on an unchecked failure, and the engine is closed in every case.
 */
package org.evdevia.svc.runner.sshd;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ExecutorService;

import org.evdevia.parsercombinators.ParseException;
import org.jline.reader.EndOfFileException;
import org.jline.reader.LineReader;
import org.jline.reader.LineReaderBuilder;
import org.jline.reader.UserInterruptException;
import org.jline.terminal.Terminal;
import org.jline.utils.AttributedString;
import org.jline.utils.AttributedStringBuilder;
import org.jline.utils.AttributedStyle;

public class InteractiveShell {
    private static final AttributedString bold(String text) {
        return new AttributedString(text, AttributedStyle.BOLD);
    }

    /**
     * The banner art is drawn in cyan. Every U+2572 character in it becomes a backslash, and
     * stripTrailing removes the last newline of the art before the style is reset and two newlines
     * follow. The version string appears in parentheses after the bold title.
     */
    private static final AttributedString mkBranding(String version) {
        return new AttributedStringBuilder().style(AttributedStyle.DEFAULT.foreground(AttributedStyle.CYAN))

                .append(("     _________  __ ____           _______ __ __  ____   ____   ___________\n" +
                        "    /  ___/\u2572  \u2572/ // ___\u2572   ______ \u2572_  __ \u2572  |  \u2572/    \u2572 /    \u2572_/ __ \u2572_  __ \u2572\n" +
                        "    \u2572___ \u2572  \u2572   /\u2572  \u2572___  /_____/  |  | \u2572/  |  /   |  \u2572   |  \u2572  ___/|  | \u2572/\n" +
                        "   /_____/   \u2572_/  \u2572_____|          |__|  |____/|___|  /___|  /\u2572___  >__|\n" +
                        "                                                    \u2572/     \u2572/     \u2572/\n").replace('\u2572', '\\').stripTrailing())
                .style(AttributedStyle.DEFAULT)
                .append("\n\n")
                .append(bold("  clazzes.org svc-runner SSH console"))
                .append(" (" + version + ")\n")
                .append("\n")
                .append("Hit '")
                .append(bold("help"))
                .append("' for a list of available commands\n")
                .append("and '")
                .append(bold("help [cmd]"))
                .append("' for help on a specific command.\n")
                .append("Hit '").append(bold("<ctrl-d>")).append("' ")
                .append("or type '").append(bold("logout"))
                .append("' or '").append(bold("exit"))
                .append("' to disconnect shell from current session.\n")
                .toAttributedString();
    }

    public static final void runInteractiveShell(String version, ExecutorService executor, CommandResolver resolver, Terminal terminal, Map<String, String> envVars, String cwd) {
        PosixFileDescriptor terminalFd = PosixFileDescriptor.ofTerminal(terminal);
        // The engine is closed when this block is left, whether the loop ends by break or by an
        // exception.
        try (var shell = new ShellExecutionEngine(executor, resolver,
                new CommandEnvironment(envVars, Map.of(0, terminalFd.duplicate(),
                        1, terminalFd.duplicate(),
                        2, terminalFd.duplicate()), cwd))) {
            mkBranding(version).print(terminal);
            // One CommandCompleter serves as both the line parser and the completer, so JLine
            // splits lines and offers candidates the same way. The expander set below replaces
            // JLine's default one.
            CommandCompleter completer = new CommandCompleter(shell);
            LineReader lineReader = LineReaderBuilder.builder()
                    .terminal(terminal)
                    .highlighter(new CommandHighlighter(shell))
                    .expander(new NoopExpander())
                    .parser(completer)
                    .completer(completer)
                    .completionMatcher(new CommandCompletionMatcher())
                    .build();
            String user = envVars.get("USER");

            while (true) {
                try {
                    // The prompt is rebuilt on every iteration from the engine's live environment,
                    // so the directory shown is read afresh each time.
                    String command = lineReader.readLine(user + ":" + shell.getEnv().cwd() + "$ ");
                    try {
                        CommandParser.ParsedCommand parsed = CommandParser.parseCommand(command);
                        shell.executeCommand(parsed);
                    } catch (ShellExitException e) {
                        break;
                    } catch (ParseException e) {
                        // A parse error is printed in red, nothing is executed for that line, and
                        // the loop prompts again.
                        AttributedString redColoredErrorMessage = new AttributedString(e.getError().getCompositeMessage(),
                                AttributedStyle.DEFAULT.foreground(AttributedStyle.RED));
                        redColoredErrorMessage.println(terminal);
                    }
                } catch (UserInterruptException e) {
                    // Ctrl-C at the prompt drops the line and prompts again.
                } catch (EndOfFileException e) {
                    // Ctrl-D on an empty line ends the session the same way exit does.
                    break;
                }
            }
        } catch (IOException e) {
            // A checked IOException from setting up or closing the engine is rethrown unchecked.
            throw new RuntimeException(e);
        }
    }
}
