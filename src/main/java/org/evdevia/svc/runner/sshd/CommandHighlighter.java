/*
 * Colors a shell command line for the JLine reader by parsing it into a syntax tree and turning
 * that tree into styled spans. highlight parses the buffer. The extract methods then walk the tree
 * through list elements, and-or chains, pipelines, commands, words and word parts, recursing into
 * command substitutions. The spans are sorted by position and stitched together with the unstyled
 * text between them. Command names are colored by whether the execution engine resolves them, so
 * the result depends on the engine's resolver and environment at the time of the call. A buffer
 * that fails to parse is shown entirely in red.
 */
package org.evdevia.svc.runner.sshd;

import static org.evdevia.svc.runner.sshd.CommandParser.*;

import java.util.Comparator;
import java.util.List;
import java.util.function.Function;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.evdevia.parsercombinators.ParseException;
import org.evdevia.parsercombinators.string.StringParseInput;
import org.jline.reader.Highlighter;
import org.jline.reader.LineReader;
import org.jline.utils.AttributedString;
import org.jline.utils.AttributedStringBuilder;
import org.jline.utils.AttributedStyle;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CommandHighlighter implements Highlighter {
	private static final Logger log = LoggerFactory.getLogger(CommandHighlighter.class);

	/**
	 * Supplies the side-effect-free word expansion, the command resolver and the environment used
	 * to color command names.
	 */
	private final ShellExecutionEngine executionEngine;

	public CommandHighlighter(ShellExecutionEngine executionEngine) {
		this.executionEngine = executionEngine;
	}

	/**
	 * A styled region of the buffer; its span offsets index into the text passed to highlight.
	 */
	record HighlightSpan(Span span, AttributedStyle style) {
	}

	private AttributedStyle resolvedCommandStyle = AttributedStyle.DEFAULT.foreground(AttributedStyle.GREEN);
	private AttributedStyle unresolvedCommandStyle = AttributedStyle.DEFAULT.foreground(AttributedStyle.RED);
	private AttributedStyle doubleQuotedStyle = AttributedStyle.DEFAULT.foreground(AttributedStyle.YELLOW);

	/**
	 * Literal text inside double quotes gets the quoted style, and substitutions are highlighted
	 * as nested commands; any other part kind throws.
	 */
	private Stream<HighlightSpan> extractDoubleQuotedPartHighlights(DoubleQuotedPart part) {
		if (part instanceof DoubleQuotedPart.QuotedLiteral lit)
			return Stream.of(new HighlightSpan(lit.span(), doubleQuotedStyle));
		if (part instanceof DoubleQuotedPart.CommandSubstitution sub)
			return extractHighlights(sub.command());
		throw new RuntimeException("Unsupported");
	}

	/**
	 * Each quote mark gets its own span instead of one span over the whole word, so spans from a
	 * substitution inside the quotes cannot overlap the quote styling. Plain literals add nothing
	 * and keep the default style.
	 */
	private Stream<HighlightSpan> extractWordPartHighlights(WordPart part) {
		if (part instanceof WordPart.DoubleQuoted doubleQuoted)
			return Stream.concat(
				Stream.of(
					new HighlightSpan(doubleQuoted.openQuoteSpan(), doubleQuotedStyle),
					new HighlightSpan(doubleQuoted.closeQuoteSpan(), doubleQuotedStyle)
				),
				doubleQuoted.parts().stream()
					.flatMap(this::extractDoubleQuotedPartHighlights)
			);
		if (part instanceof WordPart.Literal)
			return Stream.empty();
		if (part instanceof WordPart.CommandSubstitution sub)
			return extractHighlights(sub.command());
		throw new RuntimeException("Unsupported");
	}

	private Stream<HighlightSpan> extractWordHighlights(Word word) {
		return word.parts().stream().flatMap(this::extractWordPartHighlights);
	}

	/**
	 * Only duplication and file redirections carry a word worth highlighting; every other kind
	 * contributes nothing.
	 */
	private Stream<HighlightSpan> extractRedirectionKindHighlights(RedirectionKind kind) {
		if (kind instanceof RedirectionKind.Duplicate dup)
			return extractWordHighlights(dup.duplicatedFd());
		if (kind instanceof RedirectionKind.File file)
			return extractWordHighlights(file.word());
		return Stream.empty();
	}

	private Stream<HighlightSpan> extractCommandHighlights(Command command) {
		if (command instanceof Command.Simple simple) {
			// The main word is colored by whether it resolves to a command; if it cannot be expanded, its parts are highlighted instead.
			Stream<HighlightSpan> mainWordHighlights = executionEngine.expandWordWithoutSideEffects(simple.mainWord())
				.map(expanded -> executionEngine.getResolver().resolveCommand(expanded, executionEngine.getEnv()) != null ? resolvedCommandStyle : unresolvedCommandStyle)
				.map(style -> Stream.of(new HighlightSpan(simple.mainWordSpan(), style)))
				.orElseGet(() -> extractWordHighlights(simple.mainWord()));
			// The four groups are concatenated in this order, but their final order on screen
			// comes from the later sort, not from this sequence.
			return Stream.of(
				mainWordHighlights,
				simple.assignments().stream()
					.map(AssignmentWord::value)
					.flatMap(this::extractWordHighlights),
				simple.otherWords().stream()
					.flatMap(this::extractWordHighlights),
				simple.redirections().stream()
					.map(Redirection::kind)
					.flatMap(this::extractRedirectionKindHighlights)
			).flatMap(Function.identity());
		}
		// Only simple commands are handled; other command kinds throw, and the exception
		// propagates out of highlight.
		throw new RuntimeException("Unsupported");
	}

	/**
	 * Each and-or chain yields its first pipeline followed by every later pipeline, and every
	 * command in those pipelines is highlighted.
	 */
	private Stream<HighlightSpan> extractHighlights(ParsedCommand script) {
		return script.list().stream()
			.map(listElement -> listElement.andOr())
			.flatMap(andOr -> Stream.concat(Stream.of(andOr.firstPipeline()), andOr.elements().stream().map(andOrElement -> andOrElement.pipeline())))
			.flatMap(pipeline -> pipeline.commands().stream())
			.flatMap(this::extractCommandHighlights);
	}

	// Orders spans by position; identical spans compare equal, overlapping spans are rejected.
	private static final Comparator<Span> NON_OVERLAPPING = (a, b) -> {
		// Spans are treated as half-open, so adjacent spans are allowed: a = [2,5) and b = [5,8)
		// gives 5 > 5 false and returns -1. Because this comparator throws during the sort, any
		// overlap aborts highlight rather than being merged.
		if (a.start() == b.start() && b.end() == a.end())
			return 0;
		if (a.start() < b.start()) {
			if (a.end() > b.start()) {
				log.warn("a = {}", a);
				log.warn("b = {}", b);
				throw new RuntimeException("Overlapping highlight ranges.");
			} else {
				return -1;
			}
		} else if (a.start() > b.start()) {
			if (b.end() > a.start()) {
				log.warn("a = {}", a);
				log.warn("b = {}", b);
				throw new RuntimeException("Overlapping highlight ranges.");
			} else {
				return 1;
			}
		} else {
			log.warn("a = {}", a);
			log.warn("b = {}", b);
			throw new RuntimeException("Overlapping highlight ranges.");
		}
	};

	/**
	 * Requires spans sorted and non-overlapping. For example, with text "ls x" and one green span
	 * [0,2), it appends "" unstyled, then "ls" in green, then " x" unstyled.
	 */
	private AttributedString attribute(List<HighlightSpan> spans, String text) {
		AttributedStringBuilder builder = new AttributedStringBuilder();
		int prevIndex = 0;
		for (HighlightSpan span : spans) {
			builder.append(new StringParseInput(text, prevIndex, span.span().start()));
			builder.append(new StringParseInput(text, span.span().start(), span.span().end()), span.style());
			prevIndex = span.span().end();
		}
		// Appends the tail after the last span; when there are no spans, this appends the whole
		// text unstyled.
		builder.append(new StringParseInput(text, prevIndex, text.length()));
		return builder.toAttributedString();
	}

	@Override
	public AttributedString highlight(LineReader reader, String buffer) {
		ParsedCommand command;
		try {
			command = parseCommand(buffer);
		} catch (ParseException e) {
			return new AttributedString(buffer, AttributedStyle.DEFAULT.foreground(AttributedStyle.RED));
		}
		// Sorting by span puts the spans in buffer order, which attribute depends on.
		List<HighlightSpan> highlights = extractHighlights(command)
			.sorted(Comparator.comparing(HighlightSpan::span, NON_OVERLAPPING))
			.toList();
		return attribute(highlights, buffer);
	}

	/**
	 * The reader's error pattern and error index are ignored; parse failures show only through the
	 * all-red fallback.
	 */
	@Override
	public void setErrorPattern(Pattern errorPattern) {
	}

	@Override
	public void setErrorIndex(int errorIndex) {
	}
}
