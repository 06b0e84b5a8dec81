/*
 * Checks the syntax tree of the shell command parser. Spans are half-open offsets into the typed
 * line, even inside quotes, substitutions, line continuations and escapes. The tests also cover
 * error messages for unclosed constructs, redirection descriptors and kinds, list separator modes,
 * assignments and the pipeline bang.
 */
package org.evdevia.svc.runner.sshd;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.evdevia.parsercombinators.ParseException;
import org.evdevia.svc.runner.sshd.CommandParser.Command;
import org.evdevia.svc.runner.sshd.CommandParser.DoubleQuotedPart;
import org.evdevia.svc.runner.sshd.CommandParser.DuplicateKind;
import org.evdevia.svc.runner.sshd.CommandParser.FileRedirectionKind;
import org.evdevia.svc.runner.sshd.CommandParser.ParsedCommand;
import org.evdevia.svc.runner.sshd.CommandParser.Redirection;
import org.evdevia.svc.runner.sshd.CommandParser.RedirectionKind;
import org.evdevia.svc.runner.sshd.CommandParser.Span;
import org.evdevia.svc.runner.sshd.CommandParser.SyncMode;
import org.evdevia.svc.runner.sshd.CommandParser.WordPart;
import org.junit.jupiter.api.Test;

class CommandParserTest {

	/**
	 * Takes the first command of the first pipeline of one list element; the cast fails with
	 * ClassCastException if that command is not a simple one.
	 */
	private static Command.Simple first(ParsedCommand parsed, int element) {
		return (Command.Simple) parsed.list().get(element).andOr().firstPipeline().commands().get(0);
	}

	@Test
	void spansPointIntoTheOriginalLine() {
		// The two leading spaces put echo at 2..6. The quotes sit at 7 and 14, "a" at 8, ls at
		// 11..13 and pwd at 17..20, so nested commands keep the offsets of the outer line.
		ParsedCommand parsed = CommandParser.parseCommand("  echo \"a$(ls)\" `pwd`");
		Command.Simple echo = first(parsed, 0);
		assertEquals(new Span(2, 6), echo.mainWordSpan());
		WordPart.DoubleQuoted quoted = (WordPart.DoubleQuoted) echo.otherWords().get(0).parts().get(0);
		assertEquals(new Span(7, 8), quoted.openQuoteSpan());
		assertEquals(new Span(14, 15), quoted.closeQuoteSpan());
		assertEquals(new Span(8, 9), ((DoubleQuotedPart.QuotedLiteral) quoted.parts().get(0)).span());
		ParsedCommand inner = ((DoubleQuotedPart.CommandSubstitution) quoted.parts().get(1)).command();
		assertEquals(new Span(11, 13), first(inner, 0).mainWordSpan());
		ParsedCommand backTicked = ((WordPart.CommandSubstitution) echo.otherWords().get(1).parts().get(0)).command();
		assertEquals(new Span(17, 20), first(backTicked, 0).mainWordSpan());
	}

	@Test
	void spansSkipLineContinuationsAndEscapes() {
		// The backslash-newline at 5..6 is removed before parsing, yet ls, the second list
		// element, still reports its place in the original line, 10..12.
		assertEquals(new Span(10, 12), first(CommandParser.parseCommand("echo \\\nx; ls"), 1).mainWordSpan());
		// The line reads echo `a \`b\``: the escaped backticks form a substitution nested inside
		// the outer one, with b at offset 10 and its backslash at 11.
		ParsedCommand parsed = CommandParser.parseCommand("echo `a \\`b\\``");
		ParsedCommand outer = ((WordPart.CommandSubstitution) first(parsed, 0).otherWords().get(0).parts().get(0)).command();
		ParsedCommand nested = ((WordPart.CommandSubstitution) first(outer, 0).otherWords().get(0).parts().get(0)).command();
		// The end, at a removed backslash, maps past it.
		assertEquals(new Span(10, 12), first(nested, 0).mainWordSpan());
	}

	@Test
	void unclosedQuoteNamesWhereAndWhat() {
		// "echo \"abc" is 9 characters long, so the error names the end of input, offset 9, and
		// the missing closing quote.
		ParseException e = assertThrows(ParseException.class, () -> CommandParser.parseCommand("echo \"abc"));
		String message = e.getError().getCompositeMessage();
		assertTrue(message.contains("9") && message.contains("'\"'"), message);
		assertThrows(ParseException.class, () -> CommandParser.parseCommand("echo 'abc"));
		assertThrows(ParseException.class, () -> CommandParser.parseCommand("echo $(ls"));
	}

	@Test
	void redirectionsTakeTheirDefaultDescriptors() {
		// Without a number, the input forms < and <& take descriptor 0 and the output forms >, >>
		// and >| take 1; explicit numbers such as 2 and 3 are kept.
		List<Redirection> redirections = first(CommandParser.parseCommand("cmd 2>&1 <in >out 3<>x >>a >|b <&4"), 0).redirections();
		assertEquals(List.of(2, 0, 1, 3, 1, 1, 0), redirections.stream().map(Redirection::fd).toList());
		assertEquals(DuplicateKind.OUTPUT, ((RedirectionKind.Duplicate) redirections.get(0).kind()).kind());
		assertEquals(DuplicateKind.BOTH, ((RedirectionKind.Duplicate) redirections.get(3).kind()).kind());
		assertEquals(FileRedirectionKind.APPEND, ((RedirectionKind.File) redirections.get(4).kind()).kind());
		assertEquals(FileRedirectionKind.OUTPUT_FORCE_CLOBBER, ((RedirectionKind.File) redirections.get(5).kind()).kind());
		assertEquals(DuplicateKind.INPUT, ((RedirectionKind.Duplicate) redirections.get(6).kind()).kind());
	}

	@Test
	void listsTakeTheModeOfTheFollowingSeparator() {
		// Each element takes the mode of the separator after it. & makes it ASYNC, while ; or a
		// newline makes it SYNC, so a, b, c and d give ASYNC, SYNC, SYNC, ASYNC.
		ParsedCommand parsed = CommandParser.parseCommand("a & b;\nc\nd &");
		assertEquals(List.of(SyncMode.ASYNC, SyncMode.SYNC, SyncMode.SYNC, SyncMode.ASYNC),
				parsed.list().stream().map(e -> e.mode()).toList());
		// An empty line parses to an empty list instead of failing.
		assertEquals(List.of(), CommandParser.parseCommand("").list());
		// Leading NAME=value words before the command word are collected as assignments, in order.
		Command.Simple assigned = first(CommandParser.parseCommand("A=1 B=x env"), 0);
		assertEquals(List.of("A", "B"), assigned.assignments().stream().map(a -> a.key()).toList());
		// A leading ! is recorded on the pipeline, not on its first command.
		assertTrue(CommandParser.parseCommand("! a | b").list().get(0).andOr().firstPipeline().hasBang());
	}
}
