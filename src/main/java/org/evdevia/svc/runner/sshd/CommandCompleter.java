package org.evdevia.svc.runner.sshd;

import java.util.List;
import java.util.Set;

import org.jline.reader.Candidate;
import org.jline.reader.Completer;
import org.jline.reader.LineReader;
import org.jline.reader.ParsedLine;
import org.jline.reader.Parser;
import org.jline.reader.impl.DefaultParser;

/**
 * Splits the line into words for the line reader and completes a word in command position to the
 * names the shell resolves, with their help texts.
 */
public class CommandCompleter implements Parser, Completer {
	private static final Set<String> COMMAND_SEPARATORS = Set.of(";", "&", "&&", "||", "|");

	private final ShellExecutionEngine shell;
	private final DefaultParser wordParser = new DefaultParser();

	public CommandCompleter(ShellExecutionEngine shell) {
		this.shell = shell;
	}

	@Override
	public ParsedLine parse(String line, int cursor, ParseContext context) {
		return wordParser.parse(line, cursor, context);
	}

	/**
	 * The accepted line goes to the shell's parser as typed, backslashes included.
	 */
	@Override
	public boolean isEscapeChar(char ch) {
		return false;
	}

	@Override
	public void complete(LineReader reader, ParsedLine line, List<Candidate> candidates) {
		int index = line.wordIndex();
		if (index > 0 && !COMMAND_SEPARATORS.contains(line.words().get(index - 1)))
			return;
		String prefix = line.word().substring(0, line.wordCursor());
		for (CommandInfo command : shell.getResolver().listCommands(prefix, shell.getEnv())) {
			candidates.add(new Candidate(command.name(), command.name(), null, command.helpText(), null, null, true));
		}
	}
}
