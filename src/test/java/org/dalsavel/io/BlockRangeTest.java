/*
 * Checks BlockRange as a start-and-count range: its touch and overlap tests, removal of a
 * sub-range, sorting and merging a list, and reading and writing the text list format. Results are
 * compared as joined getLine strings such as "0 4;6 4;".
 */
package org.dalsavel.io;

import static org.junit.Assert.*;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class BlockRangeTest {
	private static String lines(List<BlockRange> ranges) {
		StringBuilder sb = new StringBuilder();
		for (BlockRange br : ranges) sb.append(br.getLine()).append(';');
		return sb.toString();
	}

	/**
	 * Passes null through instead of failing, since remove can return null.
	 */
	private static String lines(BlockRange[] ranges) {
		return ranges == null ? null : lines(Arrays.asList(ranges));
	}

	@Test
	public void touchingRangesAreContiguousButNotOverlapping() {
		// 0 5 covers blocks 0..4. 5 3 begins right after it, so the two are contiguous but share
		// no block; 4 3 shares block 4; 6 3 leaves a gap at 5.
		BlockRange a = new BlockRange(0, 5);
		assertTrue(a.isContiguousWith(new BlockRange(5, 3)));
		assertFalse(a.isOverlapping(new BlockRange(5, 3)));
		assertTrue(a.isOverlapping(new BlockRange(4, 3)));
		assertFalse(a.isContiguousWith(new BlockRange(6, 3)));
	}

	@Test
	public void removeSplitsTrimsOrEmpties() {
		// remove returns the remaining pieces: cutting 4..5 out of 0..9 leaves 0..3 and 6..9,
		// cutting 5..14 trims the tail to "0 5", and cutting 0..3 from 2..7 leaves 4..7.
		assertEquals("0 4;6 4;", lines(new BlockRange(0, 10).remove(new BlockRange(4, 2))));
		assertEquals("0 5;", lines(new BlockRange(0, 10).remove(new BlockRange(5, 10))));
		assertEquals("4 4;", lines(new BlockRange(2, 6).remove(new BlockRange(0, 4))));
		// When the removed range covers the whole range, nothing remains and the result is null.
		assertNull(new BlockRange(2, 3).remove(new BlockRange(0, 10)));
	}

	@Test
	public void coalesceSortsAndMergesOverlappingAndTouching() {
		// After sorting, 0..2 and 2..3 overlap into "0 4", while 10..11 and 12 touch and become
		// "10 3"; 20 stays alone.
		List<BlockRange> list = new ArrayList<BlockRange>(Arrays.asList(new BlockRange(10, 2),
				new BlockRange(0, 3), new BlockRange(20, 1), new BlockRange(2, 2), new BlockRange(12, 1)));
		BlockRange.coalesce(list);
		assertEquals("0 4;10 3;20 1;", lines(list));
	}

	@Test
	public void readListParsesNumbersAndSeparators() throws Exception {
		// Shows the accepted syntax: 0x or 0X hex, blank lines skipped, spaces, tabs or a comma
		// between fields, and a missing count read as 1. "0x10 2" becomes 16 2, and "  5  "
		// becomes 5 1.
		List<BlockRange> list = BlockRange.readList(new StringReader(
				"0x10 2\n\n  5  \n7\t3,\n1,0X2\n"));
		assertEquals("16 2;5 1;7 3;1 2;", lines(list));
	}

	@Test
	public void readListRejectsBadInput() {
		// ';' counts as an invalid character, a third number as extra characters, and "1x2" or
		// bare "ff" fail number parsing.
		assertEquals("Input contains invalid characters", assertThrows(Exception.class,
				() -> BlockRange.readList(new StringReader("1;2"))).getMessage());
		assertEquals("Extra characters on line", assertThrows(Exception.class,
				() -> BlockRange.readList(new StringReader("1 2 3"))).getMessage());
		assertThrows(NumberFormatException.class, () -> BlockRange.readList(new StringReader("1x2")));
		assertThrows(NumberFormatException.class, () -> BlockRange.readList(new StringReader("ff")));
	}

	@Test
	public void writeListReadsBack() throws Exception {
		// 0x20 is written as 32 or as hex; either way it must read back to the same lines.
		List<BlockRange> list = Arrays.asList(new BlockRange(3, 1), new BlockRange(0x20, 7));
		StringWriter sw = new StringWriter();
		BlockRange.writeList(list, sw);
		assertEquals(lines(list), lines(BlockRange.readList(new StringReader(sw.toString()))));
	}
}
