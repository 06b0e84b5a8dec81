// Stand-in for the parser-combinator library: where parsing failed and what was expected there.
package org.evdevia.parsercombinators;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public final class ParseError {
	private final int position;
	private final List<String> expected;

	public ParseError(int position, List<String> expected) {
		this.position = position;
		this.expected = expected;
	}

	public int getPosition() {
		return position;
	}

	/**
	 * The furthest of two errors; at the same position, what either expected.
	 */
	public static ParseError merge(ParseError a, ParseError b) {
		if (a == null || (b != null && b.position > a.position))
			return b;
		if (b == null || a.position > b.position)
			return a;
		Set<String> both = new LinkedHashSet<>(a.expected);
		both.addAll(b.expected);
		return new ParseError(a.position, List.copyOf(both));
	}

	public String getCompositeMessage() {
		return "Parse error at position " + position + ": expected " + String.join(" or ", expected);
	}
}
