// Stand-in for the parser-combinator library: a parser's outcome. A success may carry the furthest
// failure seen on the way, so that a later error can name it.
package org.evdevia.parsercombinators;

public final class ParseResult<I, T> {
	private final boolean success;
	private final T value;
	private final I rest;
	private final ParseError error;

	ParseResult(boolean success, T value, I rest, ParseError error) {
		this.success = success;
		this.value = value;
		this.rest = rest;
		this.error = error;
	}

	public static <I, T> ParseResult<I, T> failure(ParseError error) {
		return new ParseResult<>(false, null, null, error);
	}

	public boolean isSuccess() {
		return success;
	}

	public T getValue() {
		return value;
	}

	public I getRest() {
		return rest;
	}

	public ParseError getError() {
		return error;
	}
}
