/*
 * Does case-sensitive prefix matching for the line reader. compile records the typed prefix and
 * matches filters the candidates and remembers the result. exactMatch and getCommonPrefix read
 * that remembered list, so they reflect only the most recent matches call.
 */
package org.evdevia.svc.runner.sshd;

import java.util.List;
import java.util.Map;

import org.jline.reader.Candidate;
import org.jline.reader.CompletingParsedLine;
import org.jline.reader.CompletionMatcher;
import org.jline.reader.LineReader;

/**
 * Keeps the candidates that start with the word typed so far.
 */
public class CommandCompletionMatcher implements CompletionMatcher {
	private String prefix = "";
	private List<Candidate> matches = List.of();

	@Override
	public void compile(Map<LineReader.Option, Boolean> options, boolean prefix, CompletingParsedLine line, boolean caseInsensitive,
			int errors, String originalGroupName) {
		// Only the part of the current word left of the cursor counts; the option flags, case
		// setting and error count are not used.
		this.prefix = line.word().substring(0, line.wordCursor());
	}

	@Override
	public List<Candidate> matches(List<Candidate> candidates) {
		matches = candidates.stream().filter(candidate -> candidate.value().startsWith(prefix)).toList();
		return matches;
	}

	@Override
	public Candidate exactMatch() {
		return matches.stream().filter(candidate -> candidate.value().equals(prefix)).findFirst().orElse(null);
	}

	@Override
	public String getCommonPrefix() {
		// Stays null when there are no matches. Example: "greet" and "greeter:sum" shrink it to
		// "greet", and a single match returns its whole value.
		String common = null;
		for (Candidate candidate : matches) {
			String value = candidate.value();
			if (common == null) {
				common = value;
			} else {
				int i = 0;
				while (i < common.length() && i < value.length() && common.charAt(i) == value.charAt(i))
					i++;
				common = common.substring(0, i);
			}
		}
		return common;
	}
}
