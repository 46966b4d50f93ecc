/*
 * Tests ReadWriteByteArray and its ByteArrayBuffer as pointer-based storage. It covers shared
 * read/write and stream pointers, seek from the end and past the end, zero-fill after shrink and
 * regrow, mark/reset limits, clamped skip, clear, and use after close.
 */
package org.dalsavel.io;

import static org.junit.Assert.*;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

import org.junit.Test;

public class ReadWriteByteArrayTest {
	private final ReadWriteByteArray rwba = new ReadWriteByteArray();

	/**
	 * Seeks, then asserts that the whole length was read before returning the bytes.
	 */
	private byte[] readAt(long pos, int len) throws IOException {
		rwba.seek(pos);
		byte[] buf = new byte[len];
		assertEquals(len, rwba.read(buf));
		return buf;
	}

	@Test
	public void dataCrossesSubBufferBoundaries() {
		ByteArrayBuffer bab = new ByteArrayBuffer(1, 4);
		byte[] data = new byte[100];
		for (int i = 0; i < data.length; i++) data[i] = (byte) i;
		// Writes 0..89, then overwrites 85..89 and extends to 100 with the same values. It then
		// adds 7 at offset 100, so the stream returns 101 bytes into a 102-byte buffer.
		bab.write(data, 0, 90);
		bab.seek(85);
		bab.write(data, 85, 15);
		bab.write(7);
		byte[] back = new byte[102];
		assertEquals(101, bab.getInputStream().read(back));
		assertEquals(7, back[100]);
		assertArrayEquals(data, Arrays.copyOf(back, 100));
	}

	@Test
	public void readWriteSharePointerWithInputStreamAndEndWithMinusOne() throws Exception {
		rwba.write(new byte[] { 1, 2, 3 });
		rwba.seek(0);
		// A zero-length read returns 0 before the end. Once at the end, both array and single-byte
		// reads return -1.
		assertEquals(0, rwba.read(new byte[0]));
		assertEquals(3, rwba.read(new byte[10]));
		assertEquals(-1, rwba.read(new byte[10]));
		assertEquals(-1, rwba.read());
		rwba.seek(1);
		// The stream shares the array's pointer: after seek(1) its read returns byte 2 and moves
		// getPointer to 2, leaving one byte before -1.
		InputStream in = rwba.getInputStream();
		assertEquals(2, in.read());
		assertEquals(2, rwba.getPointer());
		assertEquals(1, in.read(new byte[4]));
		assertEquals(-1, in.read(new byte[4]));
	}

	@Test
	public void seekCountsFromEndClampsAtStartAndGrows() throws Exception {
		rwba.write(new byte[10]);
		// A negative seek counts back from the end (10 - 2 = 8) and clamps at 0. Seeking to 15
		// grows the length to 15.
		rwba.seek(-2);
		assertEquals(8, rwba.getPointer());
		rwba.seek(-200);
		assertEquals(0, rwba.getPointer());
		rwba.seek(15);
		assertEquals(15, rwba.length());
	}

	@Test
	public void growingAfterShrinkReadsZeroes() throws Exception {
		rwba.write("secret".getBytes());
		rwba.setLength(0);
		// Shrinking to 0 and then seeking to 6 regrows the array, and the old bytes come back as
		// zeros.
		rwba.seek(6);
		assertArrayEquals(new byte[6], readAt(0, 6));

		byte[] big = new byte[200000];
		Arrays.fill(big, (byte) 5);
		rwba.write(big);
		// Shrinking the 200000 bytes of 5 to 10 and regrowing to 20 must zero bytes 10..19.
		// Growing to 140000 must also leave zeros at the tail instead of the old 5s.
		rwba.setLength(10);
		rwba.setLength(20);
		assertEquals(20, rwba.length());
		assertArrayEquals(new byte[10], readAt(10, 10));
		rwba.setLength(140000);
		assertArrayEquals(new byte[5], readAt(139995, 5));
	}

	@Test
	public void resetRefusedPastReadLimit() throws Exception {
		rwba.write(new byte[] { 1, 2, 3, 4, 5 });
		rwba.seek(1);
		// Limit 2 from offset 1 allows reset after reading 2 bytes. A second mark(2) followed by a
		// 3-byte read passes the limit, so reset throws. A limit of Integer.MAX_VALUE allows the
		// reset back to 1.
		rwba.mark(2);
		rwba.read(new byte[2]);
		rwba.reset();
		assertEquals(2, rwba.read());
		rwba.mark(2);
		rwba.read(new byte[3]);
		assertThrows(IOException.class, () -> rwba.reset());
		rwba.seek(1);
		rwba.mark(Integer.MAX_VALUE);
		rwba.read(new byte[3]);
		rwba.reset();
		assertEquals(1, rwba.getPointer());
	}

	@Test
	public void skipIsClampedAtEnd() throws Exception {
		rwba.write(new byte[10]);
		rwba.seek(8);
		// Skip clamps at the end, so from 8 only 2 of 5 bytes move; a negative skip moves nothing.
		assertEquals(2, rwba.skip(5));
		assertEquals(10, rwba.getPointer());
		assertEquals(0, rwba.skip(-1));
	}

	@Test
	public void clearEmptiesAndSecondCloseThrows() throws Exception {
		rwba.write(new byte[] { 1, 2, 3 });
		// clear drops content and pointer, and setLength(3) afterwards reads zeros. A second close
		// and any read after closing throw IOException.
		rwba.clear();
		assertEquals(0, rwba.length());
		assertEquals(0, rwba.getPointer());
		rwba.setLength(3);
		assertArrayEquals(new byte[3], readAt(0, 3));
		rwba.close();
		assertThrows(IOException.class, () -> rwba.close());
		assertThrows(IOException.class, () -> rwba.read());
	}
}
