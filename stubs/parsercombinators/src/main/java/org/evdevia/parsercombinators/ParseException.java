// Stand-in for the parser-combinator library: thrown when an input does not parse.
package org.evdevia.parsercombinators;

public class ParseException extends RuntimeException {
	private final ParseError error;

	public ParseException(ParseError error) {
		super(error.getCompositeMessage());
		this.error = error;
	}

	public ParseError getError() {
		return error;
	}
}
