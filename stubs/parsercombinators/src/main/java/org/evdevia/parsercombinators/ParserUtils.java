// Stand-in for the parser-combinator library: the combinators. Choice is ordered and backtracks;
// repetition is greedy.
package org.evdevia.parsercombinators;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BiFunction;
import java.util.function.Function;

import org.evdevia.parsercombinators.string.StringParseInput;

public final class ParserUtils {

	private ParserUtils() {
	}

	@FunctionalInterface
	public interface Function3<A, B, C, R> {
		R apply(A a, B b, C c);
	}

	@FunctionalInterface
	public interface Function4<A, B, C, D, R> {
		R apply(A a, B b, C c, D d);
	}

	@FunctionalInterface
	public interface Function5<A, B, C, D, E, R> {
		R apply(A a, B b, C c, D d, E e);
	}

	static int position(Object input) {
		return input instanceof StringParseInput seq ? seq.getBeginIndex() : 0;
	}

	public static <I, T> ParseResult<I, T> ok(I rest, T value) {
		return new ParseResult<>(true, value, rest, null);
	}

	public static <I, T> Parser<I, T> pure(T value) {
		return input -> ok(input, value);
	}

	/**
	 * Runs the parsers one after the other and gives their values in order.
	 */
	@SafeVarargs
	private static <I> Parser<I, Object[]> sequence(Parser<I, ?>... parsers) {
		return input -> {
			Object[] values = new Object[parsers.length];
			I rest = input;
			ParseError error = null;
			for (int i = 0; i < parsers.length; ++i) {
				ParseResult<I, ?> result = parsers[i].parse(rest);
				error = ParseError.merge(error, result.getError());
				if (!result.isSuccess())
					return ParseResult.failure(error);
				values[i] = result.getValue();
				rest = result.getRest();
			}
			return new ParseResult<>(true, values, rest, error);
		};
	}

	@SuppressWarnings("unchecked")
	public static <I, A, B, R> Parser<I, R> and(BiFunction<A, B, R> fn, Parser<I, A> a, Parser<I, B> b) {
		return sequence(a, b).map(v -> fn.apply((A) v[0], (B) v[1]));
	}

	@SuppressWarnings("unchecked")
	public static <I, A, B, C, R> Parser<I, R> and(Function3<A, B, C, R> fn, Parser<I, A> a, Parser<I, B> b, Parser<I, C> c) {
		return sequence(a, b, c).map(v -> fn.apply((A) v[0], (B) v[1], (C) v[2]));
	}

	@SuppressWarnings("unchecked")
	public static <I, A, B, C, D, R> Parser<I, R> and(Function4<A, B, C, D, R> fn, Parser<I, A> a, Parser<I, B> b, Parser<I, C> c,
			Parser<I, D> d) {
		return sequence(a, b, c, d).map(v -> fn.apply((A) v[0], (B) v[1], (C) v[2], (D) v[3]));
	}

	@SuppressWarnings("unchecked")
	public static <I, A, B, C, D, E, R> Parser<I, R> and(Function5<A, B, C, D, E, R> fn, Parser<I, A> a, Parser<I, B> b,
			Parser<I, C> c, Parser<I, D> d, Parser<I, E> e) {
		return sequence(a, b, c, d, e).map(v -> fn.apply((A) v[0], (B) v[1], (C) v[2], (D) v[3], (E) v[4]));
	}

	/**
	 * The first alternative that succeeds wins; each one starts again from the same input.
	 */
	@SafeVarargs
	public static <I, T> Parser<I, T> or(Parser<I, T>... alternatives) {
		return input -> {
			ParseError error = null;
			for (Parser<I, T> alternative : alternatives) {
				ParseResult<I, T> result = alternative.parse(input);
				error = ParseError.merge(error, result.getError());
				if (result.isSuccess())
					return new ParseResult<>(true, result.getValue(), result.getRest(), error);
			}
			return ParseResult.failure(error);
		};
	}

	public static <I, T> Parser<I, List<T>> many(Parser<I, T> parser) {
		return input -> {
			List<T> values = new ArrayList<>();
			I rest = input;
			while (true) {
				ParseResult<I, T> result = parser.parse(rest);
				if (!result.isSuccess())
					return new ParseResult<>(true, values, rest, result.getError());
				values.add(result.getValue());
				rest = result.getRest();
			}
		};
	}

	private static <T> List<T> prepend(T first, List<T> others) {
		List<T> values = new ArrayList<>(others.size() + 1);
		values.add(first);
		values.addAll(others);
		return values;
	}

	public static <I, T> Parser<I, List<T>> some(Parser<I, T> parser) {
		return and(ParserUtils::prepend, parser, many(parser));
	}

	public static <I, T> Parser<I, Optional<T>> optional(Parser<I, T> parser) {
		return input -> {
			ParseResult<I, T> result = parser.parse(input);
			if (!result.isSuccess())
				return new ParseResult<>(true, Optional.empty(), input, result.getError());
			return new ParseResult<>(true, Optional.ofNullable(result.getValue()), result.getRest(), result.getError());
		};
	}

	public static <I, T> Parser<I, T> delimited(Parser<I, ?> open, Parser<I, T> parser, Parser<I, ?> close) {
		return and((a, value, c) -> value, open, parser, close);
	}

	public static <I, T> Parser<I, T> discardingFirst(Parser<I, ?> first, Parser<I, T> second) {
		return and((a, value) -> value, first, second);
	}

	public static <I, T> Parser<I, T> discardingSecond(Parser<I, T> first, Parser<I, ?> second) {
		return and((value, b) -> value, first, second);
	}

	/**
	 * One or more, each after the first behind a separator; a separator with nothing after it is
	 * left unconsumed.
	 */
	public static <I, T> Parser<I, List<T>> someWithSeparator(Parser<I, T> parser, Parser<I, ?> separator) {
		return and(ParserUtils::prepend, parser, many(discardingFirst(separator, parser)));
	}

	/**
	 * A parser that refers to itself: fn is given the parser it builds.
	 */
	public static <I, T> Parser<I, T> fixParser(Function<Parser<I, T>, Parser<I, T>> fn) {
		AtomicReference<Parser<I, T>> self = new AtomicReference<>();
		self.set(fn.apply(input -> self.get().parse(input)));
		return self.get();
	}
}
