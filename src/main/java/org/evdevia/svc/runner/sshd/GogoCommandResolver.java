/*
 * Exposes the public methods of CommandSet objects as shell commands. A command name that a set
 * lists is matched by reflection to a method of the same name. Annotations on the method's
 * parameters turn them into Apache Commons CLI options or positional arguments, backed by a help
 * footer and a list of functions that compute each argument from the parsed command line. The
 * returned CliCommand parses, prints help or errors, and then invokes the method. Names may be
 * written as "set:command" or bare; a bare name searches every set. The supplier is called on each
 * resolve and list call, so it must be set first.
 */
package org.evdevia.svc.runner.sshd;

import java.io.PrintStream;
import java.io.PrintWriter;
import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Stream;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.OptionGroup;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.evdevia.svc.api.cmd.Argument;
import org.evdevia.svc.api.cmd.CommandSet;
import org.evdevia.svc.api.cmd.Descriptor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GogoCommandResolver implements CommandResolver {
	private static final Logger log = LoggerFactory.getLogger(GogoCommandResolver.class);

	private Supplier<Map<String, CommandSet>> getCommandSets;

	public void setGetCommandSets(Supplier<Map<String, CommandSet>> getCommandSets) {
		this.getCommandSets = getCommandSets;
	}

	/**
	 * Gives the parser from String to the parameter's type. Any other type throws while the
	 * command is being built, and searchCommandSet then reports the error and resolves nothing.
	 */
	private final Function<String, Object> mkConverter(Class<?> clazz) {
		if (clazz == String.class) {
			return x -> x;
		} else if (clazz == Integer.TYPE || clazz == Integer.class) {
			return Integer::valueOf;
		} else if (clazz == Long.TYPE || clazz == Long.class) {
			return Long::valueOf;
		} else if (clazz == Double.TYPE || clazz == Double.class) {
			return Double::valueOf;
		} else if (clazz == Boolean.TYPE || clazz == Boolean.class) {
			return Boolean::valueOf;
		} else if (clazz == URI.class) {
			return URI::create;
		} else if (clazz == UUID.class) {
			return UUID::fromString;
		} else if (clazz == Instant.class) {
			return Instant::parse;
		} else if (clazz == ZonedDateTime.class) {
			return ZonedDateTime::parse;
		} else if (clazz == OffsetDateTime.class) {
			return OffsetDateTime::parse;
		} else if (clazz == LocalDateTime.class) {
			return LocalDateTime::parse;
		} else if (clazz == LocalDate.class) {
			return LocalDate::parse;
		} else if (clazz == LocalTime.class) {
			return LocalTime::parse;
		} else if (clazz == ZoneId.class) {
			return ZoneId::of;
		} else if (clazz == Locale.class) {
			return Locale::forLanguageTag;
		} else {
			throw new IllegalArgumentException("Cannot coerse string to type [" + clazz + "]");
		}
	}

	private final CliCommand mkCommand(CommandSet commandSet, Method method) {
		var options = new Options();
		var helpText = Objects.requireNonNull(method.getAnnotation(Descriptor.class), "Command did not specify a help text.").value();

		var parameters = new ArrayList<BiFunction<CommandLine, CommandEnvironment, Object>>();
		// positionIndex counts positional parameters. After an array "rest" parameter it becomes
		// -1, so any later positional parameter is rejected when the command is built.
		int positionIndex = 0;
		StringBuilder footer = new StringBuilder();
		for (Parameter methodParam : method.getParameters()) {
			if (methodParam.getType() == PrintStream.class) {
				parameters.add((cli, env) -> new PrintStream(new CloseProtectedOutputStream(env.stdout()), false, StandardCharsets.UTF_8));
				continue;
			}
			var paramDesc = Objects.requireNonNull(methodParam.getAnnotation(Descriptor.class), "Parameter did not specify a help text.");
			var param = methodParam.getAnnotation(org.evdevia.svc.api.cmd.Parameter.class);
			if (param == null) {
				var arg = methodParam.getAnnotation(Argument.class);
				if (positionIndex < 0) {
					throw new RuntimeException("Positional argument after rest argument.");
				}
				if (footer.isEmpty()) {
					footer.append("Positional arguments:\n");
				}

				if (methodParam.getType().isArray()) {
					int thisIndex = positionIndex;
					positionIndex = -1;
					var name = arg == null ? "opt" : arg.value();
					footer.append(String.format(Locale.ENGLISH, " %-16s %s\n", name + "...", paramDesc.value()));

					var converter = mkConverter(methodParam.getType().getComponentType());

					parameters.add((cli, env) -> {
						// The array takes every argument from thisIndex onward; for example, with
						// thisIndex 1 and arguments [a, b, c] it becomes [b, c].
						var fnArrayLength = cli.getArgs().length - thisIndex;
						Object array = Array.newInstance(methodParam.getType().getComponentType(), fnArrayLength);
						for (int i = 0; i < fnArrayLength; ++i) {
							Array.set(array, i, converter.apply(cli.getArgs()[thisIndex + i]));
						}
						return array;
					});
				} else {
					int thisIndex = positionIndex++;
					// The name uses the already incremented counter, so the first positional
					// parameter is shown as "arg1".
					var name = arg == null ? "arg" + positionIndex : arg.value();
					footer.append(String.format(Locale.ENGLISH, " %-16s %s\n", name, paramDesc.value()));

					var converter = mkConverter(methodParam.getType());

					parameters.add((cli, env) -> {
						// This throws during argument building inside the invoke try block, so the
						// user sees a stack trace and status 1.
						if (thisIndex >= cli.getArgs().length)
							throw new IllegalArgumentException("Missing argument [" + name + "].");

						return converter.apply(cli.getArgs()[thisIndex]);
					});
				}
			} else {
				var converter = mkConverter(methodParam.getType());

				// Names are sorted by dash prefix: "--verbose" becomes the long name "verbose" and
				// "-v" becomes the short name "v". Names without a dash are dropped.
				var longNames = Arrays.stream(param.names())
						.filter(n -> n.startsWith("--"))
						.map(n -> n.substring(2))
						.toList();
				var shortNames = Arrays.stream(param.names())
						.filter(n -> n.startsWith("-") && !n.startsWith("--"))
						.map(n -> n.substring(1))
						.toList();
				// Any presentValue other than the sentinel makes the option a flag that takes no
				// argument and yields presentValue when given.
				boolean isBoolean = !"org.evdevia.svc.api.cmd.unspecified.parameter".equals(param.presentValue());
				var group = new OptionGroup();
				// The i-th short name is paired with the i-th long name in one Option. All of them
				// go into one OptionGroup, which Commons CLI treats as mutually exclusive. For
				// example, ["-v", "--verbose", "--loud"] gives v/verbose and loud.
				for (int i = 0; i < Math.max(longNames.size(), shortNames.size()); ++i) {
					var opt = Option.builder().desc(paramDesc.value()).hasArg(!isBoolean);
					if (i < shortNames.size()) {
						opt = opt.option(shortNames.get(i));
					}
					if (i < longNames.size()) {
						opt = opt.longOpt(longNames.get(i));
					}
					group.addOption(opt.build());
				}
				options.addOptionGroup(group);
				parameters.add((cli, env) -> {
					// If no option of the group is given, absentValue is converted instead. Both
					// presentValue and absentValue pass through the same converter as a typed
					// value.
					return converter.apply(cli.hasOption(group)
							? (isBoolean
									? param.presentValue()
									: cli.getOptionValue(group))
									: param.absentValue());
				});
			}
		}

		options.addOption("h", "help", false, "display this help and exit");

		var cliParser = new DefaultParser();
		var formatter = new HelpFormatter();

		return (params) -> {
			var stdout = new PrintWriter(params.stdout(), false, StandardCharsets.UTF_8);
			try {
				// The usage line takes its command name from argument 0, and the true flag asks
				// the formatter to generate that line from the options.
				Runnable printHelp = () -> formatter.printHelp(stdout,
						formatter.getWidth(), params.arguments().get(0), helpText, options,
						formatter.getLeftPadding(), formatter.getDescPadding(),
						footer.toString(), true);

				CommandLine cli;
				try {
					// Argument 0 is the command name and is left out of parsing.
					cli = cliParser.parse(options, params.arguments().subList(1, params.arguments().size()).toArray(String[]::new));
				} catch (ParseException e) {
					stdout.println(e.getMessage());
					printHelp.run();
					return 1;
				}

				if (cli.hasOption("h")) {
					printHelp.run();
					return 0;
				}

				try {
					// The parameter functions were added in the method's parameter order, so the
					// array lines up with the invoke signature.
					method.invoke(commandSet, parameters.stream().map(f -> f.apply(cli, params.env())).toArray());
				} catch (Exception e) {
					e.printStackTrace(stdout);
					return 1;
				}
				return 0;
			} finally {
				// Flushing in finally makes output reach the session on every return path. The
				// writer is not closed, so the session stream stays open.
				stdout.flush();
			}
		};
	}

	private final CliCommand mkCommand(CommandSet commandSet, String command) {
		return mkCommand(commandSet, getClassMethod(commandSet, command));
	}

	/**
	 * Only names that the set itself lists are built. A failure while building is printed to the
	 * session and treated as not found.
	 */
	private final CliCommand searchCommandSet(CommandSet commandSet, String commandName, CommandEnvironment env) {
		if (commandSet.getCommands().contains(commandName)) {
			try {
				return mkCommand(commandSet, commandName);
			} catch (Exception e) {
				env.printException(e);
				return null;
			}
		} else {
			return null;
		}
	}

	@Override
	public CliCommand resolveCommand(String commandName, CommandEnvironment env) {
		var commandSets = getCommandSets.get();
		// The name is split at the first colon only: "net:ping" gives set "net" and command
		// "ping", and "a:b:c" gives "a" and "b:c".
		var split = commandName.split(":", 2);
		if (split.length < 2) {
			for (var commandSet : commandSets.values()) {
				var command = searchCommandSet(commandSet, commandName, env);
				if (command != null)
					return command;
			}
			return null;
		} else {
			var commandSet = commandSets.get(split[0]);
			if (commandSet == null)
				return null;

			return searchCommandSet(commandSet, split[1], env);
		}
	}

	/**
	 * Failures are logged and replaced by a placeholder, so one faulty command does not break a
	 * whole completion listing.
	 */
	private static final String helpText(CommandSet commandSet, String commandName) {
		try {
			var method = getClassMethod(commandSet, commandName);
			return Objects.requireNonNull(method.getAnnotation(Descriptor.class), "Command did not specify a help text.").value();
		} catch (Exception e) {
			log.error("Error while trying to get help text", e);
			return "Error while trying to get help text";
		}
	}

	/**
	 * This takes the first public method with the given name. With overloads, the choice depends
	 * on the order of getMethods, which is not specified.
	 */
	private static Method getClassMethod(CommandSet commandSet, String commandName) {
		return Arrays.stream(commandSet.getClass().getMethods())
				.filter(m -> m.getName().equals(commandName))
				.findFirst()
				.orElseThrow(() -> new IllegalStateException("The CommandSet listed a command that it doesn't have a function for."));
	}

	@Override
	public List<CommandInfo> listCommands(String commandNamePrefix, CommandEnvironment env) {
		var commandSets = getCommandSets.get();
		var split = commandNamePrefix.split(":", 2);
		if (split.length < 2) {
			// A bare prefix yields two groups. The first is the qualified name of every command in
			// each set whose key starts with the prefix. The second is every bare command name in
			// any set that starts with it. For example, "ne" offers "net:ping" as well as any
			// command beginning "ne".
			return Stream.concat(
					commandSets.entrySet().stream()
							.filter(e -> e.getKey().startsWith(commandNamePrefix))
							.flatMap(e -> e.getValue().getCommands().stream()
									.map(name -> new CommandInfo(e.getKey() + ":" + name, helpText(e.getValue(), name)))),
					commandSets.values().stream()
							.flatMap(s -> s.getCommands().stream()
									.filter(name -> name.startsWith(commandNamePrefix))
									.map(name -> new CommandInfo(name, helpText(s, name)))))
					.toList();
		} else {
			var commandSet = commandSets.get(split[0]);
			if (commandSet == null)
				return List.of();

			return commandSet.getCommands().stream()
					.filter(name -> name.startsWith(split[1]))
					.map(name -> new CommandInfo(split[0] + ":" + name, helpText(commandSet, name)))
					.toList();
		}
	}
}
