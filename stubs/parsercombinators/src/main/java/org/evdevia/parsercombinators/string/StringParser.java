// Stand-in for the parser-combinator library: parsers of text.
package org.evdevia.parsercombinators.string;

import java.util.List;
import java.util.regex.MatchResult;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.evdevia.parsercombinators.ParseError;
import org.evdevia.parsercombinators.ParseException;
import org.evdevia.parsercombinators.ParseResult;
import org.evdevia.parsercombinators.Parser;
import org.evdevia.parsercombinators.ParserUtils;

public final class StringParser {

	private StringParser() {
	}

	private static <T> ParseResult<CharSequence, T> fail(StringParseInput input, String expected) {
		return ParseResult.failure(new ParseError(input.getBeginIndex(), List.of(expected)));
	}

	/**
	 * Matches the pattern at the start of the input.
	 */
	public static Parser<CharSequence, MatchResult> regex(String regex, int flags) {
		Pattern pattern = Pattern.compile(regex, flags);
		return input -> {
			StringParseInput seq = StringParseInput.fromSequence(input);
			Matcher matcher = pattern.matcher(seq.getText()).region(seq.getBeginIndex(), seq.getEndIndex());
			if (!matcher.lookingAt())
				return fail(seq, "/" + regex + "/");
			return ParserUtils.ok(new StringParseInput(seq.getText(), matcher.end(), seq.getEndIndex()), matcher.toMatchResult());
		};
	}

	public static Parser<CharSequence, MatchResult> regex(String regex) {
		return regex(regex, 0);
	}

	public static Parser<CharSequence, Character> single(char c) {
		return input -> {
			StringParseInput seq = StringParseInput.fromSequence(input);
			if (seq.length() == 0 || seq.charAt(0) != c)
				return fail(seq, "'" + c + "'");
			return ParserUtils.ok(seq.subSequence(1, seq.length()), c);
		};
	}

	public static Parser<CharSequence, String> matchesString(String s) {
		return input -> {
			StringParseInput seq = StringParseInput.fromSequence(input);
			if (seq.length() < s.length() || !seq.getText().startsWith(s, seq.getBeginIndex()))
				return fail(seq, "\"" + s + "\"");
			return ParserUtils.ok(seq.subSequence(s.length(), seq.length()), s);
		};
	}

	/**
	 * The parser, then the end of the input.
	 */
	public static <T> Parser<CharSequence, T> withEof(Parser<CharSequence, T> parser) {
		return input -> {
			ParseResult<CharSequence, T> result = parser.parse(input);
			if (!result.isSuccess())
				return result;
			StringParseInput rest = StringParseInput.fromSequence(result.getRest());
			if (rest.length() != 0) {
				ParseError atEnd = new ParseError(rest.getBeginIndex(), List.of("end of input"));
				return ParseResult.failure(ParseError.merge(result.getError(), atEnd));
			}
			return ParserUtils.ok(rest, result.getValue());
		};
	}

	/**
	 * Parses the whole text, or throws a ParseException.
	 */
	public static <T> T parseFinal(Parser<CharSequence, T> parser, String text) {
		ParseResult<CharSequence, T> result = parser.parse(new StringParseInput(text, 0, text.length()));
		if (!result.isSuccess())
			throw new ParseException(result.getError());
		return result.getValue();
	}
}
