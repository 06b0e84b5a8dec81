// Stand-in for the parser-combinator library: a parser from an input to a value and the rest.
package org.evdevia.parsercombinators;

import java.util.List;
import java.util.function.Function;

@FunctionalInterface
public interface Parser<I, T> {

	ParseResult<I, T> parse(I input);

	default <R> Parser<I, R> map(Function<? super T, ? extends R> fn) {
		return input -> {
			ParseResult<I, T> result = parse(input);
			if (!result.isSuccess())
				return ParseResult.failure(result.getError());
			return new ParseResult<>(true, fn.apply(result.getValue()), result.getRest(), result.getError());
		};
	}

	/**
	 * A failure where this parser starts is reported as "expected name". The values pass unchanged:
	 * R is T or a type T's values belong to, which the caller's target type names.
	 */
	@SuppressWarnings("unchecked")
	default <R> Parser<I, R> named(String name) {
		return input -> {
			ParseResult<I, R> result = (ParseResult<I, R>) parse(input);
			if (result.isSuccess() || result.getError().getPosition() != ParserUtils.position(input))
				return result;
			return ParseResult.failure(new ParseError(result.getError().getPosition(), List.of(name)));
		};
	}
}
