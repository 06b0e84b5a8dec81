// Stand-in for the parser-combinator library, which is not available: a small PEG-style library
// with only what the shell's parser calls.
module org.evdevia.parsercombinators {
	exports org.evdevia.parsercombinators;
	exports org.evdevia.parsercombinators.string;
}
