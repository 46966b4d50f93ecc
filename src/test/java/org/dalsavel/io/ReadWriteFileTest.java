/*
 * Tests ReadWriteFile on a temporary file opened "rw" that holds bytes 0..9, so each value equals
 * its offset and any read shows where the pointer was. It covers seeking from the end, skip, mark
 * and reset, and streams that use the file's pointer.
 */
package org.dalsavel.io;

import static org.junit.Assert.*;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ReadWriteFileTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private ReadWriteFile rwf;

	@Before
	public void setUp() throws Exception {
		rwf = new ReadWriteFile(tmp.newFile(), "rw");
		rwf.write(new byte[] { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9 });
	}

	@Test
	public void negativeSeekCountsFromEndAndSkipMoves() throws Exception {
		// A negative seek counts from the end: 10 - 3 = 7.
		rwf.seek(-3);
		assertEquals(7, rwf.getPointer());
		assertEquals(7, rwf.read());
		rwf.seek(2);
		// Skipping 3 from offset 2 lands on 5.
		assertEquals(3, rwf.skip(3));
		assertEquals(5, rwf.read());
	}

	@Test
	public void resetReturnsToMarkAndNeedsOne() throws Exception {
		// reset without a mark fails. With a mark at 4 and a limit of 1, reset still returns to 4
		// after a 5-byte read.
		assertEquals("No mark", assertThrows(IOException.class, () -> rwf.reset()).getMessage());
		rwf.seek(4);
		rwf.mark(1);
		rwf.read(new byte[5]);
		rwf.reset();
		assertEquals(4, rwf.read());
	}

	@Test
	public void streamsReadAndWriteAtPointer() throws Exception {
		OutputStream out = rwf.getOutputStream();
		// The stream writes wherever the file pointer is, even if the pointer moved after the
		// stream was created. Three bytes at offset 8 extend the length to 11.
		rwf.seek(8);
		out.write(new byte[] { 42, 43, 44 });
		out.close();
		assertThrows(IOException.class, () -> out.write(1));
		assertEquals(11, rwf.length());

		InputStream in = rwf.getInputStream();
		rwf.seek(7);
		byte[] buf = new byte[4];
		assertEquals(4, in.read(buf));
		assertArrayEquals(new byte[] { 7, 42, 43, 44 }, buf);
		assertEquals(-1, in.read());
		in.close();
		assertThrows(IOException.class, () -> in.read());
		// Closing the streams leaves rwf itself usable.
		rwf.seek(0);
		assertEquals(0, rwf.read());
	}
}
