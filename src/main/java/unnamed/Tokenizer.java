/*
 * Splits a string into tokens separated by any character from a delimiter set, and works as an
 * Enumeration. hasMoreTokens skips delimiters and caches where the next token starts in matchEnd.
 * nextToken uses that cache, or skips delimiters itself, then takes characters up to the next
 * delimiter. maxDelim, the largest delimiter character, lets any character above it be classed
 * without searching the set.
 */
package unnamed;

import java.util.Enumeration;

public final class Tokenizer implements Enumeration {
	private int position;
	private int length;
	private String text;
	private String delimiters;
	private boolean returnDelims;
	private boolean skipNext;
	private int matchEnd;
	private char maxDelim;

	/**
	 * For delimiters ",;" maxDelim is ';', so a larger character such as 'a' is known not to be a
	 * delimiter.
	 */
	private void computeMaxDelim() {
		int i;
		if (this.delimiters == null) {
			this.maxDelim = 0;
			return;
		}
		char c = 0;
		for (i = 0; i < this.delimiters.length(); i++) {
			char c2 = this.delimiters.charAt(i);
			if (c < c2) {
				c = c2;
			}
		}
		this.maxDelim = c;
	}

	public Tokenizer(String str, String str2) {
		this(str, str2, false);
	}

	private Tokenizer(String str, String str2, boolean z) {
		this.position = 0;
		this.matchEnd = -1;
		this.skipNext = false;
		this.text = str;
		this.length = str.length();
		this.delimiters = str2;
		this.returnDelims = false;
		computeMaxDelim();
	}

	/**
	 * Returns the first non-delimiter index at or after i, or length when only delimiters remain;
	 * delimiters must not be null.
	 */
	private int skipDelims(int i) {
		if (this.delimiters == null) {
			throw new NullPointerException();
		}
		int i3 = i;
		while (!this.returnDelims && i3 < this.length) {
			char charAt = this.text.charAt(i3);
			if (charAt > this.maxDelim || this.delimiters.indexOf(charAt) < 0) {
				return i3;
			}
			i3++;
		}
		return i3;
	}

	public final boolean hasMoreTokens() {
		// Caching here saves nextToken a second scan; a matchEnd of -1 means nothing is cached.
		this.matchEnd = skipDelims(this.position);
		if (this.matchEnd < this.length) {
			return true;
		}
		return false;
	}

	/**
	 * Returns null instead of throwing once only delimiters remain. For example, "a,,b" with ","
	 * gives "a", then skips both commas and gives "b", then null.
	 */
	public final String nextToken() {
		this.position = this.matchEnd < 0 ? skipDelims(this.position)
				: this.matchEnd;
		this.skipNext = false;
		// The cache is used once and then cleared, because position moves past the token.
		this.matchEnd = -1;
		if (this.position >= this.length) {
			return null;
		}
		int start = this.position;
		int end = this.position;
		char charAt;
		while (end < this.length
				&& ((charAt = this.text.charAt(end)) > this.maxDelim
						|| this.delimiters.indexOf(charAt) < 0)) {
			end++;
		}
		if (this.returnDelims && start == end
				&& (charAt = this.text.charAt(end)) <= this.maxDelim
				&& this.delimiters.indexOf(charAt) >= 0) {
			end++;
		}
		this.position = end;
		return this.text.substring(start, this.position);
	}

	public final boolean hasMoreElements() {
		return hasMoreTokens();
	}

	public final Object nextElement() {
		return nextToken();
	}
}
