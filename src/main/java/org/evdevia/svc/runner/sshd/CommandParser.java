/*
 * Parses a POSIX-style shell command line into a tree of records: a list of and-or chains, each
 * chain made of pipelines, each pipeline made of simple commands with assignments, redirections
 * and words whose parts are literal, double-quoted or command substitutions. The grammar is built
 * once from parser combinators when the class initializes, and parseCommand is its entry point.
 * parseCommand first deletes backslash-newline continuations, parses the shorter string, then
 * rewrites every Span in the result through a position map so that offsets point into the caller's
 * text. Backtick substitutions are unescaped and re-parsed through parseCommand, while $( ) bodies
 * reuse the recursive grammar directly.
 */
package org.evdevia.svc.runner.sshd;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.function.IntUnaryOperator;
import java.util.regex.MatchResult;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.evdevia.parsercombinators.Parser;
import org.evdevia.parsercombinators.ParserUtils;
import org.evdevia.parsercombinators.string.StringParseInput;
import org.evdevia.parsercombinators.string.StringParser;

public class CommandParser {
  /**
   * Consumes nothing and yields the current offset into the input. Placed before and after another
   * parser, it brackets that parser's match, and every Span in this class is measured that way.
   */
  private static final Parser<CharSequence, Integer> pos = (input) -> {
    final StringParseInput seq = StringParseInput.fromSequence(input);
    return ParserUtils.ok(seq, seq.getBeginIndex());
  };

  /**
   * Returns a new list in the input's order; the span rewriters below use it to rebuild each level
   * of the tree.
   */
  private static final <T, R> List<R> mapList(List<T> list, Function<T, R> fn) {
    ArrayList<R> ret = new ArrayList<>(list.size());
    for (T i : list) {
      ret.add(fn.apply(i));
    }
    return ret;
  }

  /**
   * Both ends go through the same map independently, so the end offset is translated like any
   * other position.
   */
  private static final Span mapSpan(Span span, IntUnaryOperator fn) {
    return new Span(fn.applyAsInt(span.start()), fn.applyAsInt(span.end()));
  }

  /**
   * A literal run gets its span remapped. A nested substitution is remapped as a whole command
   * tree through mapSpans, so offsets at every depth end up in the same coordinate space.
   */
  private static DoubleQuotedPart mapDoubleQuotedPartSpan(DoubleQuotedPart dqPart, IntUnaryOperator fn) {
    if (dqPart instanceof DoubleQuotedPart.QuotedLiteral lit) {
      return new DoubleQuotedPart.QuotedLiteral(lit.str(), mapSpan(lit.span(), fn));
    }
    if (dqPart instanceof DoubleQuotedPart.CommandSubstitution sub) {
      return new DoubleQuotedPart.CommandSubstitution(mapSpans(sub.command(), fn));
    }
    throw new RuntimeException("unsupported");
  }

  /**
   * Literal parts carry no Span and are returned as they are. A double-quoted part gets both quote
   * spans and every inner part remapped.
   */
  private static WordPart mapWordPartSpans(WordPart part, IntUnaryOperator fn) {
    if (part instanceof WordPart.CommandSubstitution sub) {
      return new WordPart.CommandSubstitution(mapSpans(sub.command(), fn));
    }
    if (part instanceof WordPart.DoubleQuoted doubleQuoted) {
      return new WordPart.DoubleQuoted(
          mapList(doubleQuoted.parts(), dqPart -> mapDoubleQuotedPartSpan(dqPart, fn)),
          mapSpan(doubleQuoted.openQuoteSpan(), fn),
          mapSpan(doubleQuoted.closeQuoteSpan(), fn)
      );
    }
    if (part instanceof WordPart.Literal lit) {
      return lit;
    }
    throw new RuntimeException("Unsupported");
  }

  private static final Word mapWordSpans(Word word, IntUnaryOperator fn) {
    return new Word(mapList(word.parts(), part -> mapWordPartSpans(part, fn)));
  }

  /**
   * Only the target word of a file or duplicate redirection holds spans. A HereDocument holds only
   * text and passes through unchanged.
   */
  private static RedirectionKind mapRedirectionKindSpans(RedirectionKind kind, IntUnaryOperator fn) {
    if (kind instanceof RedirectionKind.Duplicate dup) {
      return new RedirectionKind.Duplicate(mapWordSpans(dup.duplicatedFd(), fn), dup.kind());
    }
    if (kind instanceof RedirectionKind.File file) {
      return new RedirectionKind.File(mapWordSpans(file.word(), fn), file.kind());
    }
    if (kind instanceof RedirectionKind.HereDocument hereDoc) {
      return hereDoc;
    }
    throw new RuntimeException("unsupported");
  }

  /**
   * Rebuilds a simple command with every redirection target, assignment value, argument word and
   * the main-word span remapped. File descriptors, keys and list order are kept. Compound and
   * FunctionDefinition commands reach the final throw.
   */
  private static final Command mapCommandSpans(Command command, IntUnaryOperator fn) {
    if (command instanceof Command.Simple simple) {
      return new Command.Simple(
          mapList(
              simple.redirections(),
              redirection -> new Redirection(mapRedirectionKindSpans(redirection.kind(), fn), redirection.fd())
          ),
          mapList(
              simple.assignments(),
              assignment -> new AssignmentWord(assignment.key(), mapWordSpans(assignment.value(), fn))
          ),
          mapWordSpans(simple.mainWord(), fn),
          mapSpan(simple.mainWordSpan(), fn),
          mapList(simple.otherWords(), otherWord -> mapWordSpans(otherWord, fn))
      );
    }
    throw new RuntimeException("Unsupported kind of command");
  }

  /**
   * Keeps the bang flag and remaps each command in order.
   */
  private static final Pipeline mapPipelineSpans(Pipeline input, IntUnaryOperator fn) {
    return new Pipeline(
        input.hasBang(),
        mapList(
            input.commands(),
            command -> mapCommandSpans(command, fn)
        )
    );
  }


  /**
   * Walks the whole tree from the top and remaps every Span with fn. It runs once per rewrite
   * step. Inside a backtick substitution, the inner spans are first shifted into the enclosing
   * string, and the outer parseCommand maps them again later.
   */
  private static final ParsedCommand mapSpans(ParsedCommand input, IntUnaryOperator fn) {
    return new ParsedCommand(
        mapList(
            input.list(),
            listElement -> new PosixListElement(
                listElement.mode(),
                new AndOr(
                    mapPipelineSpans(listElement.andOr().firstPipeline(), fn),
                    mapList(
                        listElement.andOr().elements(),
                        andOrElement -> new AndOrElement(andOrElement.mode(), mapPipelineSpans(andOrElement.pipeline(), fn))
                    )
                )
            )
        )
    );
  }

  /**
   * Wraps p between two reads of pos, so the Span covers exactly the characters p consumed: start
   * inclusive, end exclusive.
   */
  private static final <T, R> Parser<CharSequence, R> withSpan(BiFunction<T, Span, R> fn, Parser<CharSequence, T> p) {
    return ParserUtils.and((start, value, end) -> fn.apply(value, new Span(start, end)), pos, p, pos);
  }

  /**
   * Builds the grammar from the bottom up, from blanks and literals up to lists. fixParser hands
   * the lambda a reference to the finished command parser so that $( ) bodies can recurse into it.
   * Only the returned outer parser is wrapped by withEof; the recursive reference used inside $( )
   * is not.
   */
  private static final Parser<CharSequence, ParsedCommand> mkParser() {
    Parser<CharSequence, ParsedCommand> commandParserRet = ParserUtils.fixParser(commandParser -> {
      Parser<CharSequence, Void> optionalWhitespace = StringParser.regex("[ \t]*").map(m -> null).named("optionalWhitespace");
      Parser<CharSequence, Void> mandatoryWhitespace = StringParser.regex("[ \t]+").map(m -> null).named("mandatoryWhitespace");
      // The linebreak parsers accept newlines and carriage returns as well as blanks. The
      // mandatory form needs at least one newline, and that is what lets a bare line end act as a
      // separator in separatorOp.
      Parser<CharSequence, Void> optionalLinebreak = StringParser.regex("[ \t\r\n]*").map(m -> null).named("optionalLinebreak");
      Parser<CharSequence, Void> mandatoryLinebreak = StringParser.regex("[ \t\r]*\n[ \t\r\n]*").map(m -> null).named("mandatoryLinebreak");

      Parser<CharSequence, String> and_if = StringParser.matchesString("&&");
      Parser<CharSequence, String> or_if = StringParser.matchesString("||");

      // The old "sh" doc says about singly quoted strings:
      //
      // Enclosing characters in single quotes preserves the literal value of each character
      // within the quotes. A single quote may not occur between single quotes, even when
      // preceded by a backslash.
      Parser<CharSequence, String> singleQuotedString = StringParser.regex("'([^']*)'").map(match -> match.group(1)).named("singleQuotedString");

      // The old "sh" doc says about (un) quoted strings:
      //
      // The backslash shall retain its special meaning as an escape character
      // (see Section 2.2.1) only when followed by one of the following characters
      // when considered special:
      //     $ ` \ <newline>
      Parser<CharSequence, String> backslashEscape = StringParser
          .regex("\\\\(.)")
          .map(m -> m.group(1))
      .named("backslashEscape");
      // With DOTALL, the unescape step also matches a backslash before a newline. The replacer
      // below then keeps that pair whole, because a newline is not one of the characters it
      // strips.
      Pattern backTickedUnEscapePattern = Pattern.compile("\\\\(.)", Pattern.DOTALL);

      // Parses a backtick substitution. quoted is true inside double quotes, where an escaped
      // double quote must also lose its backslash. The body regex consumes any backslash pair as a
      // unit, so an escaped backtick does not end the body. The body is then unescaped and parsed
      // again through parseCommand, and its spans are shifted to absolute offsets.
      Function<Boolean, Parser<CharSequence, ParsedCommand>> backTicked = (quoted) -> ParserUtils.and(
          (openQuote, commandStartPos, commandString, closeQuote) -> {
            // Example: a body a\$b that starts at offset 10 is unescaped to a$b, with a shift of 1
            // recorded from offset 1. The b at unescaped offset 2 therefore maps to 3 within the
            // body, and commandStartPos turns that into 13 in the enclosing text.
            final Map.Entry<String, IntUnaryOperator> unEscaped = replaceAllWithPositions(
                commandString,
                backTickedUnEscapePattern,
                m -> {
                  // A backslash before a dollar, backtick or backslash is dropped. Before any
                  // other character, apart from the quoted double-quote case, the whole
                  // two-character match is kept.
                  if ("$`\\".contains(m.group(1))) {
                    return m.group(1);
                  }
                  if ("\"".equals(m.group(1)) && quoted) {
                    return "\"";
                  }
                  return m.group();
                });
            System.out.println("unEscaped = " + unEscaped);
            return mapSpans(
                parseCommand(unEscaped.getKey()),
                posToMap -> commandStartPos + unEscaped.getValue().applyAsInt(posToMap)
            );
          },
          StringParser.single('`'),
          pos,
          StringParser.regex("(?:(?:\\\\.)|[^`])*", Pattern.DOTALL).map(m -> m.group()),
          StringParser.single('`')
      ).named("backTicked");
      // Parses only the parenthesised body. The leading $ has already been consumed by
      // doubleQuotedPart or wordPart.
      final Parser<CharSequence, ParsedCommand> commandSubstitution =
          ParserUtils.delimited(StringParser.single('('), commandParser, StringParser.single(')')).named("commandSubstitution");

      // The old "sh" doc says about (un) quoted strings:
      //
      // The backslash shall retain its special meaning as an escape character
      // (see Section 2.2.1) only when followed by one of the following characters
      // when considered special:
      //     $ ` \ <newline>
      final Parser<CharSequence, String> doubleQuotedLiteral = ParserUtils
          .some(
              ParserUtils.or(
                  // Pass escaped $, `, \ and " up without their backslash; before any other
                  // character the backslash stays, as in \n.
                  StringParser
                      .regex("\\\\(.)")
                      .map(m -> "$`\\\"".contains(m.group(1)) ? m.group(1) : m.group()),
                  // Pass all runes up!
                  StringParser
                      .regex("[^\\\\$`\"]+")
                      .map(m -> m.group())
              )
          )
          .map(list -> list.stream().collect(Collectors.joining("")))
          .named("doubleQuotedLiteral");
      // Unquoted literal text. An escape keeps only the escaped character. A run stops at shell
      // operators, blanks, quotes, $, backtick, ?, *, @, !, + and several typographic quote marks.
      // Characters outside that set, such as = and #, stay inside the literal.
      final Parser<CharSequence, String> normalLiteral = ParserUtils
          .some(
              ParserUtils.or(
                  // Pass escaped elements like \n, \#, ...
                  backslashEscape,
                  StringParser
                      .regex("[^" + Pattern.quote("[{}|&;<>()\\ \'\t\n\r\u00A0\\\"$`?*@!+\u201c\u201d\u2033\u2036\u2018\u2019") + "]+")
                      .map(m -> m.group())
              )
          )
          .map(list -> list.stream().collect(Collectors.joining("")))
          .named("normalLiteral");

      // The alternatives start with disjoint characters: a literal run cannot begin with $,
      // backtick or a double quote. A $ not followed by ( becomes a one-character literal whose
      // span is rebuilt from the position after the $. For a $ at offset 5, pos reads 6 and the
      // span is (5, 6).
      Parser<CharSequence, DoubleQuotedPart> doubleQuotedPart =
          ParserUtils.or(
              withSpan(DoubleQuotedPart.QuotedLiteral::new, doubleQuotedLiteral),
              backTicked.apply(true).map(DoubleQuotedPart.CommandSubstitution::new),
              ParserUtils.discardingFirst(
                  StringParser.single('$'),
                  ParserUtils.or(
                      commandSubstitution.map(DoubleQuotedPart.CommandSubstitution::new),
                      pos.map((posIn) -> new DoubleQuotedPart.QuotedLiteral("$", new Span(posIn - 1, posIn)))
                  )
              )
          ).named("doubleQuotedPart");
      // Keeps the spans of the two quote characters but not the characters themselves. The parts
      // between them stay in source order.
      final Parser<CharSequence, WordPart> doubleQuotedString =
          ParserUtils.and(
              (openSpan, parts, closeSpan) -> new WordPart.DoubleQuoted(parts, openSpan, closeSpan),
              withSpan((a, b) -> b, StringParser.single('"')),
              ParserUtils.many(doubleQuotedPart),
              withSpan((a, b) -> b, StringParser.single('"'))
          ).named("doubleQuotedString");

      // Single-quoted text becomes a Literal with the quotes stripped and no span. A bare $ here
      // becomes a spanless Literal, unlike the spanned version inside double quotes.
      Parser<CharSequence, WordPart> wordPart =
          ParserUtils.or(
              singleQuotedString.map(WordPart.Literal::new),
              doubleQuotedString,
              backTicked.apply(false).map(WordPart.CommandSubstitution::new),
              ParserUtils.discardingFirst(StringParser.single('$'), ParserUtils.or(
                  commandSubstitution.map(WordPart.CommandSubstitution::new),
                  ParserUtils.pure(new WordPart.Literal("$"))
              )),
              normalLiteral.map(WordPart.Literal::new)
          ).named("wordPart");
      // Adjacent parts with no blank between them join into one Word, so a"b"'c' is one word of
      // three parts.
      final Parser<CharSequence, Word> word = ParserUtils.some(wordPart).map(Word::new).named("word");
      // Wraps Word so that it can be a SuffixElement next to redirections; simpleCommand unwraps
      // it again.
      final Parser<CharSequence, CmdWord> cmdWord = word.map(CmdWord::new);

      // With no digits before the operator, the fd comes from the kind: >& gives 1, <& and <> give
      // 0, < gives 0, and the other file forms give 1. For example, 2>&1 keeps fd 2 with a
      // Duplicate OUTPUT whose target word is 1, while >>log gets fd 1 with APPEND. The
      // two-character operators are listed before > and <, which are their prefixes, and blanks
      // may sit between the operator and its target.
      Parser<CharSequence, Redirection> ioRedirect = ParserUtils.and(
          (fd, kind) -> new Redirection(kind, fd.orElseGet(() ->
              (kind instanceof RedirectionKind.Duplicate dup)
                  ? dup.kind() == DuplicateKind.OUTPUT ? 1 : 0
                  : (kind instanceof RedirectionKind.File file)
                  ? file.kind() == FileRedirectionKind.INPUT ? 0 : 1
                  : 0)),
          ParserUtils.optional(StringParser.regex("[0-9]+").map(m -> m.group()).map(Integer::valueOf).<Integer>named("fd")),
          ParserUtils.or(
              ParserUtils.and(
                  (kind, target) -> new RedirectionKind.Duplicate(target, kind),
                  ParserUtils.or(
                      StringParser.matchesString("<>").map((v) -> DuplicateKind.BOTH),
                      StringParser.matchesString(">&").map((v) -> DuplicateKind.OUTPUT),
                      StringParser.matchesString("<&").map((v) -> DuplicateKind.INPUT)
                  ),
                  ParserUtils.discardingFirst(optionalWhitespace, word)
              ),
              ParserUtils.and(
                  (kind, target) -> new RedirectionKind.File(target, kind),
                  ParserUtils.or(
                      StringParser.matchesString(">|").map((v) -> FileRedirectionKind.OUTPUT_FORCE_CLOBBER),
                      StringParser.matchesString(">>").map((v) -> FileRedirectionKind.APPEND),
                      StringParser.matchesString(">").map((v) -> FileRedirectionKind.OUTPUT),
                      StringParser.matchesString("<").map((v) -> FileRedirectionKind.INPUT)
                  ),
                  ParserUtils.discardingFirst(optionalWhitespace, word)
              )
          )
      ).named("redirection");

      // A name starts with an upper- or lower-case letter, including non-ASCII letters through the
      // Unicode categories, or an underscore. Letters, digits or underscores follow.
      Parser<CharSequence, String> variableName =
          StringParser
              .regex("[\\p{Lu}\\p{Ll}_][0-9\\p{Lu}\\p{Ll}_]*")
              .map(m -> m.group())
              .named("variableName");
      // NAME=word with no blanks around the = sign. The value is a full Word, so it may be quoted
      // or contain substitutions.
      final Parser<CharSequence, AssignmentWord> assignmentWord =
          ParserUtils.and(
              AssignmentWord::new,
              variableName,
              ParserUtils.discardingFirst(StringParser.single('='), word)
          ).named("assignmentWord");

      // Each prefix item must be followed by at least one blank, which separates it from the next
      // item or from the command word.
      final Parser<CharSequence, List<PrefixElement>> cmdPrefix =
          ParserUtils
              .many(
                  ParserUtils.discardingSecond(
                      ParserUtils.or(
                          ioRedirect.map(v -> (PrefixElement)v),
                          assignmentWord.map(v -> (PrefixElement)v)
                      ),
                      mandatoryWhitespace
                  )
              )
              .named("cmdPrefix");
      // Each suffix item must be preceded by blanks, so redirections and arguments may be
      // interleaved in any order.
      final Parser<CharSequence, List<SuffixElement>> cmdSuffix =
          ParserUtils
              .many(
                  ParserUtils.discardingFirst(
                      mandatoryWhitespace,
                      ParserUtils.or(
                          ioRedirect.map(v -> (SuffixElement)v),
                          cmdWord.map(v -> (SuffixElement)v)
                      )
                  )
              )
              .named("cmdSuffix");

      // Sorts the mixed prefix and suffix lists by type. Redirections keep source order, prefix
      // ones first. Assignments come only from the prefix, and argument words only from the
      // suffix, so the order between words and redirections is lost. Example: A=1 >log cmd x 2>&1
      // gives redirections >log then 2>&1, assignment A=1, main word cmd, and other words [x].
      final Parser<CharSequence, Command.Simple> simpleCommand =
          ParserUtils.and(
              (prefix, start, cmdWordElement, end, suffix) -> new Command.Simple(
                  Stream.concat(
                      prefix
                          .stream()
                          .flatMap(element -> (element instanceof Redirection ret) ? Stream.of(ret) : Stream.empty()),
                      suffix
                          .stream()
                          .flatMap(element -> (element instanceof Redirection ret) ? Stream.of(ret) : Stream.empty())
                  ).toList(),
                  prefix
                      .stream()
                      .flatMap(element -> (element instanceof AssignmentWord ret) ? Stream.of(ret) : Stream.empty())
                      .toList(),
                  cmdWordElement.word(),
                  new Span(start, end),
                  suffix
                      .stream()
                      .flatMap(element -> (element instanceof CmdWord ret) ? Stream.of(ret.word()) : Stream.empty()).toList()
              ),
              cmdPrefix,
              pos,
              cmdWord,
              pos,
              cmdSuffix
          ).named("simpleCommand");

      // Simple commands are the only alternative; the identity map widens the result to the
      // Command interface.
      Parser<CharSequence, Command> command =
          ParserUtils.or(
              simpleCommand.map(v -> v)
          ).named("command");
      // A leading ! needs a blank after it to set hasBang. Commands are split on a pipe with
      // blanks before it and blanks or newlines after it, so a pipeline may continue on the next
      // line.
      final Parser<CharSequence, Pipeline> pipeline =
          ParserUtils.and(
              Pipeline::new,
              ParserUtils
                  .optional(ParserUtils.discardingSecond(StringParser.single('!'), mandatoryWhitespace))
                  .map(o -> o.isPresent()),
              ParserUtils.someWithSeparator(
                  command,
                  ParserUtils.delimited(optionalWhitespace, StringParser.single('|'), optionalLinebreak)
              )
          ).named("pipeline");
      // An && or || operator, with blanks before it and optional newlines after it, followed by
      // the next pipeline. The mode records which operator joined that pipeline to the one before.
      final Parser<CharSequence, AndOrElement> andOrElement =
          ParserUtils.and(
              AndOrElement::new,
              ParserUtils.delimited(
                  optionalWhitespace,
                  ParserUtils.or(and_if.map(s -> AndOrMode.AND), or_if.map(s -> AndOrMode.OR)),
                  optionalLinebreak
              ),
              pipeline
          ).named("andOrElement");
      final Parser<CharSequence, AndOr> andOr =
          ParserUtils.and(
              AndOr::new,
              pipeline,
              ParserUtils.many(andOrElement)
          ).named("andOr");

      // & marks the preceding and-or as ASYNC and ; marks it SYNC. A newline on its own also
      // counts as a SYNC separator.
      final Parser<CharSequence, SyncMode> separatorOp =
          ParserUtils.or(
              ParserUtils.delimited(
                  optionalWhitespace,
                  ParserUtils.or(
                      StringParser.single('&').map(c -> SyncMode.ASYNC),
                      StringParser.single(';').map(c -> SyncMode.SYNC)
                  ),
                  optionalLinebreak
              ),
              mandatoryLinebreak.map(c -> SyncMode.SYNC)
          ).named("separatorOp");

      // Each element takes the mode of the separator that follows it, or SYNC when none follows,
      // so a & b; c gives a ASYNC, b SYNC, c SYNC. The whole body is optional, so a trailing
      // separator simply ends with an empty tail stream. The streams are collected into a list
      // once, at the end.
      final Parser<CharSequence, List<PosixListElement>> list =
          ParserUtils.fixParser((Parser<CharSequence, Stream<PosixListElement>> restParser) -> ParserUtils.optional(
              ParserUtils.and(
                  (element, rest) -> Stream.concat(
                      Stream.of(new PosixListElement(rest.map(Map.Entry::getKey).orElse(SyncMode.SYNC), element)),
                      rest.stream().flatMap(Map.Entry::getValue)
                  ),
                  andOr,
                  ParserUtils.optional(
                      ParserUtils.and(
                          Map::entry,
                          separatorOp,
                          restParser
                      )
                  )
              )
          ).map(opt -> opt.orElseGet(Stream::empty)))
          .map(Stream::toList);

      // Blank lines and blanks before and after the list are accepted.
      return ParserUtils.delimited(optionalLinebreak, list, optionalLinebreak).map(ParsedCommand::new).named("commandParser");
    });

    return StringParser.withEof(commandParserRet);
  }

  /**
   * Replaces matches the way Matcher.replaceAll does, and also returns a map from offsets in the
   * result back to offsets in input. Each match that changes length stores the total shift so far
   * at its start in the result. A result offset adds the shift of the nearest stored start at or
   * before it, or 0 before the first. Example: \x\y becomes xy with entries 0->1 and 1->2, so
   * result offset 1 maps to 3.
   */
  private static final Map.Entry<String, IntUnaryOperator> replaceAllWithPositions(String input, Pattern pattern, Function<MatchResult, String> replacer) {
    TreeMap<Integer, Integer> substitutionsMap = new TreeMap<>();
    String resultString = pattern.matcher(input).replaceAll(m -> {
      String replacement = replacer.apply(m);
      int matchLength = m.end() - m.start();
      if (replacement.length() != matchLength) {
        // lastEntry holds the shift accumulated by earlier matches, because replaceAll visits
        // matches from left to right.
        Integer previousPosShift = Optional.ofNullable(substitutionsMap.lastEntry()).map(Map.Entry::getValue).orElse(0);
        int newPosShift = previousPosShift + (matchLength - replacement.length());
        // Subtracting the earlier shift turns the match start in input into the corresponding
        // offset in the result string.
        substitutionsMap.put(m.start() - previousPosShift, newPosShift);
      }
      // Quoted because replaceAll would otherwise read $ and backslash in the replacement as group
      // references and escapes.
      return Matcher.quoteReplacement(replacement);
    });
    return Map.entry(
        resultString,
        pos -> pos + Optional.ofNullable(substitutionsMap.floorEntry(pos)).map(Map.Entry::getValue).orElse(0)
    );
  }

  /**
   * ASYNC means the list element was ended by &; SYNC covers ; a newline, or no separator at all.
   */
  public static enum SyncMode {
    ASYNC,
    SYNC
  }

  /**
   * Which operator, && or ||, joined a pipeline to the one before it.
   */
  public static enum AndOrMode {
    AND,
    OR
  }

  /**
   * Removes each backslash-newline before parsing and maps spans back, so Span offsets refer to
   * commandString. Example: ab, backslash, newline, cd is stripped to abcd with entry 2->2, so the
   * c at offset 2 maps back to 4. A backslash pair also matches and is returned unchanged, so two
   * backslashes before a newline are consumed together and are not read as a continuation.
   */
  public static final ParsedCommand parseCommand(final String commandString) {
    Pattern lineContinuationsPattern = Pattern.compile("\\\\(\n|\\\\)", Pattern.DOTALL);
    Map.Entry<String, IntUnaryOperator> strippedLineContinuations = replaceAllWithPositions(
        commandString,
        lineContinuationsPattern,
        m -> (m.group(1).charAt(0) == '\n') ? "" : m.group()
    );
    return mapSpans(StringParser.parseFinal(parser, strippedLineContinuations.getKey()), strippedLineContinuations.getValue());
  }

  /**
   * Built once at class initialization. mkParser reads pos, which is declared earlier and is
   * therefore already set; placing this field above pos would pass mkParser a null pos.
   */
  private static final Parser<CharSequence, ParsedCommand> parser = mkParser();

  /**
   * Offsets into the parsed text, start inclusive and end exclusive as read by pos. After
   * parseCommand they refer to the caller's original string.
   */
  public static record Span(
      int start,
      int end
  ) {
  }

  /**
   * Pieces inside double quotes: escaped literal text with the span of its source characters, or a
   * nested command from backticks or $( ).
   */
  public static sealed interface DoubleQuotedPart permits DoubleQuotedPart.QuotedLiteral, DoubleQuotedPart.CommandSubstitution {
    public static record QuotedLiteral(String str, Span span) implements DoubleQuotedPart {
    }

    public static record CommandSubstitution(ParsedCommand command) implements DoubleQuotedPart {
    }
  }

  /**
   * Only DoubleQuoted parts carry spans; Literal parts, quoted or not, keep no source position.
   */
  public static sealed interface WordPart permits WordPart.Literal, WordPart.DoubleQuoted, WordPart.CommandSubstitution {
    public static record Literal(String str) implements WordPart {
    }

    public static record DoubleQuoted(List<DoubleQuotedPart> parts, Span openQuoteSpan, Span closeQuoteSpan) implements WordPart {
    }

    public static record CommandSubstitution(ParsedCommand command) implements WordPart {
    }
  }

  public static record Word(List<WordPart> parts) {
  }

  /**
   * <& is INPUT, >& is OUTPUT and <> is BOTH.
   */
  public static enum DuplicateKind {
    INPUT,
    OUTPUT,
    BOTH
  }

  /**
   * > is OUTPUT, >| is OUTPUT_FORCE_CLOBBER, >> is APPEND and < is INPUT.
   */
  public static enum FileRedirectionKind {
    INPUT,
    OUTPUT,
    OUTPUT_FORCE_CLOBBER,
    APPEND
  }

  public static sealed interface RedirectionKind permits RedirectionKind.File, RedirectionKind.Duplicate, RedirectionKind.HereDocument {
    public static record File(Word word, FileRedirectionKind kind) implements RedirectionKind {
    }

    /**
     * The target descriptor is kept as a Word, not parsed into a number.
     */
    public static record Duplicate(Word duplicatedFd, DuplicateKind kind) implements RedirectionKind {
    }

    public static record HereDocument(String document) implements RedirectionKind {
    }
  }

  /**
   * Lets cmdPrefix return assignments and redirections in one ordered list, which simpleCommand
   * then splits by type.
   */
  private static sealed interface PrefixElement permits Redirection, AssignmentWord {
  }

  /**
   * Lets cmdSuffix return arguments and redirections in one ordered list, which simpleCommand then
   * splits by type.
   */
  private static sealed interface SuffixElement permits Redirection, CmdWord {
  }

  /**
   * fd is either the digits written before the operator or the default chosen in ioRedirect.
   */
  public static record Redirection(
      RedirectionKind kind,
      int fd
  ) implements PrefixElement, SuffixElement {
  }

  private static record CmdWord(
      Word word
  ) implements SuffixElement {
  }

  public static record AssignmentWord(
      String key,
      Word value
  ) implements PrefixElement {
  }

  public static sealed interface Command permits Command.Simple, Command.Compound, Command.FunctionDefinition {
    /**
     * mainWordSpan covers the command word as read, and redirections hold the prefix ones followed
     * by the suffix ones.
     */
    public static record Simple(List<Redirection> redirections, List<AssignmentWord> assignments, Word mainWord, Span mainWordSpan, List<Word> otherWords) implements Command {
    }

    public static record Compound() implements Command {
    }

    public static record FunctionDefinition() implements Command {
    }
  }

  public static record Pipeline(
      boolean hasBang,
      List<Command> commands
  ) {
  }

  public static record AndOrElement(
      AndOrMode mode,
      Pipeline pipeline
  ) {
  }

  public static record AndOr(
      Pipeline firstPipeline,
      List<AndOrElement> elements
  ) {
  }

  /**
   * mode comes from the separator written after this element.
   */
  public static record PosixListElement(
      SyncMode mode,
      AndOr andOr
  ) {
  }

  public static record ParsedCommand(
      List<PosixListElement> list
  ) {
  }
}
