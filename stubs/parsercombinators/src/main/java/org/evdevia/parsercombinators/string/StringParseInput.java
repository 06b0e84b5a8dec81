// Stand-in for the parser-combinator library: the part of a text between two indexes, which keeps
// its positions in the whole text.
package org.evdevia.parsercombinators.string;

public final class StringParseInput implements CharSequence {
	private final String text;
	private final int beginIndex;
	private final int endIndex;

	public StringParseInput(String text, int beginIndex, int endIndex) {
		if (beginIndex < 0 || endIndex > text.length() || beginIndex > endIndex)
			throw new IndexOutOfBoundsException("[" + beginIndex + ", " + endIndex + ") of " + text.length());
		this.text = text;
		this.beginIndex = beginIndex;
		this.endIndex = endIndex;
	}

	public static StringParseInput fromSequence(CharSequence sequence) {
		if (sequence instanceof StringParseInput input)
			return input;
		return new StringParseInput(sequence.toString(), 0, sequence.length());
	}

	String getText() {
		return text;
	}

	public int getBeginIndex() {
		return beginIndex;
	}

	int getEndIndex() {
		return endIndex;
	}

	@Override
	public int length() {
		return endIndex - beginIndex;
	}

	@Override
	public char charAt(int index) {
		return text.charAt(beginIndex + index);
	}

	@Override
	public StringParseInput subSequence(int start, int end) {
		return new StringParseInput(text, beginIndex + start, beginIndex + end);
	}

	@Override
	public String toString() {
		return text.substring(beginIndex, endIndex);
	}
}
