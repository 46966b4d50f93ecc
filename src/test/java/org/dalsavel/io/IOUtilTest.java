/*
 * Checks IOUtil.readFully and fillBuffer on three sources holding the same five bytes: a plain
 * InputStream, a ReadWriteByteArray, and a NormalBlockDevice over such an array. In each case a
 * 5-byte buffer fills exactly, fillBuffer into 8 bytes stops at the end and reports 5, and
 * readFully into 8 bytes throws EOFException.
 */
package org.dalsavel.io;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.EOFException;

import org.junit.Test;

public class IOUtilTest {
	private static final byte[] DATA = { 1, 2, 3, 4, 5 };

	private static ReadWriteByteArray device() throws Exception {
		ReadWriteByteArray rwba = new ReadWriteByteArray();
		rwba.write(DATA);
		// The write leaves the pointer at 5; without this seek every read would start at the end.
		rwba.seek(0);
		return rwba;
	}

	private static NormalBlockDevice blockDevice() throws Exception {
		NormalBlockDevice nbd = new NormalBlockDevice();
		// The sector size is left unset, which NormalBlockDeviceTest shows is 1, so no alignment
		// applies to these reads.
		nbd.setReadWriteDevice(device(), false);
		return nbd;
	}

	@Test
	public void readsFromInputStream() throws Exception {
		byte[] buf = new byte[5];
		IOUtil.readFully(new ByteArrayInputStream(DATA), buf);
		assertArrayEquals(DATA, buf);
		assertEquals(5, IOUtil.fillBuffer(new ByteArrayInputStream(DATA), new byte[8]));
		assertThrows(EOFException.class, () -> IOUtil.readFully(new ByteArrayInputStream(DATA), new byte[8]));
	}

	@Test
	public void readsFromReadWriteDevice() throws Exception {
		byte[] buf = new byte[5];
		IOUtil.readFully(device(), buf);
		assertArrayEquals(DATA, buf);
		assertEquals(5, IOUtil.fillBuffer(device(), new byte[8]));
		assertThrows(EOFException.class, () -> IOUtil.readFully(device(), new byte[8]));
	}

	@Test
	public void readsFromBlockDevice() throws Exception {
		byte[] buf = new byte[5];
		IOUtil.readFully(blockDevice(), buf);
		assertArrayEquals(DATA, buf);
		assertEquals(5, IOUtil.fillBuffer(blockDevice(), new byte[8]));
		assertThrows(EOFException.class, () -> IOUtil.readFully(blockDevice(), new byte[8]));
	}
}
