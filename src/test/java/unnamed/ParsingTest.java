/*
 * Pins the string and box rules in Tokenizer, TextUtil and ResourceUtil with fixed inputs, without
 * starting the game.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

/** The text rules the level data and the dialogs rest on. */
public class ParsingTest {

	@Test
	public void tokenizerSkipsEmptyFieldsAndEndsWithNull() {
		// Empty fields between and after commas yield no tokens, so "a,,b," gives only a and b,
		// then null.
		Tokenizer t = new Tokenizer("a,,b,", ",");
		assertEquals("a", t.nextToken());
		assertTrue(t.hasMoreTokens());
		assertEquals("b", t.nextToken());
		assertFalse(t.hasMoreTokens());
		assertNull(t.nextToken());
	}

	@Test
	public void splitKeepsEmptyPartsAndTheDialogHeader() {
		// Unlike the tokenizer, split keeps the trailing empty part, and a dialog header such as
		// "6~-1~-1~-1~text" gives five parts.
		assertArrayEquals(new String[] { "a", "b", "" }, TextUtil.split("a,b,", ","));
		assertArrayEquals(new String[] { "abc" }, TextUtil.split("abc", "~"));
		assertEquals(5, TextUtil.split("6~-1~-1~-1~text", "~").length);
	}

	/**
	 * The timeout ends the run if a scan for a comment end never terminates.
	 */
	@Test(timeout = 5000)
	public void commentsAreStrippedFromTheDataText() {
		assertEquals("a\nb c", ResourceUtil.stripComments("/* x */a\nb/* y */ c"));
		assertEquals("an unclosed comment runs to the end", "a ", ResourceUtil.stripComments("a /* b"));
		assertEquals("plain", ResourceUtil.stripComments("plain"));
		// Empty input returns null rather than an empty string.
		assertNull(ResourceUtil.stripComments(""));
	}

	@Test
	public void touchingBoxesCollideAndTheSecondBoxIsATile() {
		// Edges that only touch count as hits. The first case holds only if the second box spans
		// 24 wide, from -24 to 0, despite its width of 1. Cases three and four each leave a
		// one-pixel gap (24 to 25, and 71 to 72) and miss.
		assertTrue(ResourceUtil.intersects(0, 0, 10, 10, -24, 0, 1, 1));
		assertTrue(ResourceUtil.intersects(0, 0, 24, 24, 24, 24, 1, 1));
		assertFalse(ResourceUtil.intersects(0, 0, 24, 24, 25, 0, 24, 24));
		assertFalse(ResourceUtil.intersects(0, 72, 24, 24, 0, 47, 24, 24));
	}
}
