/*
 * Runs BadBlockEmulator over an in-memory device of 16 sectors of 512 bytes, where every byte of
 * sector n holds n+1, so any byte read shows which sector it came from. The tests cover loading
 * and editing the bad-block list, reads over listed sectors, partial and all-or-nothing transfers,
 * and single-byte access with auto alignment. setUp builds a fresh array, device and emulator
 * before each test, so no list or data carries over between tests.
 */
package org.dalsavel.io;

import static org.junit.Assert.*;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;

import org.dalsavel.io.BadBlockEmulator.BadBlockException;
import org.junit.Before;
import org.junit.Test;

public class BadBlockEmulatorTest {
	private static final int SECTORS = 16;
	private ReadWriteByteArray rwba;
	private BadBlockEmulator bbe;

	@Before
	public void setUp() throws Exception {
		rwba = new ReadWriteByteArray();
		// Byte i goes to sector i / 512 and gets value sector + 1; byte 1030, for example, is in
		// sector 2 and holds 3.
		for (int i = 0; i < SECTORS * 512; i++) rwba.write(i / 512 + 1);
		NormalBlockDevice nbd = new NormalBlockDevice();
		nbd.setReadWriteDevice(rwba, true);
		nbd.setSectorSize(512);
		bbe = new BadBlockEmulator(nbd);
	}

	/**
	 * Joins each listed range as "start count;", the format the asserts below compare against.
	 */
	private String list() {
		StringBuilder sb = new StringBuilder();
		for (Iterator<BlockRange> it = bbe.iterator(); it.hasNext();) sb.append(it.next().getLine()).append(';');
		return sb.toString();
	}

	/**
	 * Reads from the backing array, not through the emulator, so it shows what actually reached
	 * storage.
	 */
	private int byteAt(long pos) throws Exception {
		rwba.seek(pos);
		return rwba.read();
	}

	@Test
	public void readsEachSectorAndReportsListedOnesBad() throws Exception {
		// "3" lists sector 3 alone and "5 2" lists sectors 5 and 6, so 16 - 3 = 13 sectors read
		// and the bad ones are "3 5 6 ".
		bbe.loadList(new StringReader("3\n5 2\n"));
		byte[] buf = new byte[512];
		int good = 0;
		StringBuilder bad = new StringBuilder();
		for (int s = 0; s < SECTORS; s++) {
			bbe.seek(s * 512L);
			try {
				IOUtil.readFully(bbe, buf);
				// The last byte of sector s must be s + 1, which proves the seek landed on the
				// right sector.
				assertEquals(s + 1, buf[511]);
				good++;
			} catch (BadBlockException e) {
				bad.append(s).append(' ');
			}
		}
		assertEquals(13, good);
		assertEquals("3 5 6 ", bad.toString());
	}

	@Test
	public void listIsKeptSortedAndCoalesced() throws Exception {
		bbe.loadList(new StringReader("12\n2"));
		// The second load keeps sector 12 from the first one, so loadList adds to the list.
		// Re-adding sector 2 leaves a single "2 1", and 10-11, 12 and 13 merge into "10 4".
		bbe.loadList(new ArrayList<BlockRange>(Arrays.asList(new BlockRange(10, 2), new BlockRange(13, 1))));
		bbe.addBlock(2, 1);
		assertEquals("2 1;10 4;", list());
		// Removing sector 11 splits 10..13 into "10 1" and "12 2", which gives three ranges.
		assertTrue(bbe.removeBlock(11, 1));
		assertEquals("2 1;10 1;12 2;", list());
		assertEquals(3, bbe.numBlocks());
		// The range 0..10 covers both "2 1" and "10 1"; true means something was removed.
		assertTrue(bbe.removeBlock(0, 11));
		assertEquals("12 2;", list());
		// Returns false when no listed sector falls in the range, and likewise on an empty list.
		assertFalse(bbe.removeBlock(5, 1));
		bbe.clearList();
		assertEquals(0, bbe.numBlocks());
		assertFalse(bbe.removeBlock(12, 1));
	}

	@Test
	public void partialReadsAndWritesStopAtBadBlock() throws Exception {
		bbe.addBlock(4, 1);
		byte[] buf = new byte[1024];
		bbe.seek(3 * 512);
		// With sector 4 bad, a 1024-byte read from sector 3 returns only sector 3's 512 bytes and
		// leaves the pointer at sector 4, where the next read throws.
		assertEquals(512, bbe.read(buf));
		assertEquals(4, buf[511]);
		assertEquals(4, bbe.getFilePointer() / 512);
		bbe.seek(4 * 512);
		assertThrows(BadBlockException.class, () -> bbe.read(new byte[512]));

		Arrays.fill(buf, (byte) 99);
		bbe.seek(3 * 512);
		assertThrows(BadBlockException.class, () -> bbe.write(buf));
		// The write still throws, but sector 3 already holds 99 and sector 4 keeps its 5: good
		// sectors before the bad one are written first.
		assertEquals(99, byteAt(3 * 512));
		assertEquals(5, byteAt(4 * 512));
	}

	@Test
	public void withoutPartialsNothingIsReadOrWritten() throws Exception {
		bbe.addBlock(4, 1);
		bbe.setAllowPartials(false);
		byte[] buf = new byte[1024];
		bbe.seek(3 * 512);
		assertThrows(BadBlockException.class, () -> bbe.read(buf));
		Arrays.fill(buf, (byte) 99);
		bbe.seek(3 * 512);
		assertThrows(BadBlockException.class, () -> bbe.write(buf));
		// With partials off, both calls throw before any transfer, so sector 3 still holds its
		// original 4.
		assertEquals(4, byteAt(3 * 512));
	}

	@Test
	public void singleByteAccessChecksBadBlocks() throws Exception {
		bbe.addBlock(4, 1);
		// Auto alignment allows single-byte access. Offset 4*512+7 lies in bad sector 4, so both
		// the read and the write throw there.
		bbe.setAutoSectorAlign(true);
		bbe.seek(4 * 512 + 7);
		assertThrows(BadBlockException.class, () -> bbe.read());
		assertThrows(BadBlockException.class, () -> bbe.write(1));
		bbe.seek(3 * 512 + 7);
		assertEquals(4, bbe.read());
		// The read at 3*512+7 advanced the pointer, so this byte lands at 3*512+8.
		bbe.write(42);
		assertEquals(42, byteAt(3 * 512 + 8));
	}
}
