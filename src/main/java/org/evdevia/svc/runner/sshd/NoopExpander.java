package org.evdevia.svc.runner.sshd;

import org.jline.reader.Expander;
import org.jline.reader.History;

/**
 * Leaves history and variable syntax as typed, so that "!" and "$" reach the shell's parser.
 */
public class NoopExpander implements Expander {

	@Override
	public String expandHistory(History history, String line) {
		return line;
	}

	@Override
	public String expandVar(String word) {
		return word;
	}
}
