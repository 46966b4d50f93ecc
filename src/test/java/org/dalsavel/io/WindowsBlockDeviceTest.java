/*
 * Drives WindowsBlockDevice over a temporary 2048-byte image, checking reads against the in-memory
 * copy `data` and writes against bytes read back from the file. The tests cover plain byte access,
 * sector mode with 512-byte sectors refusing unaligned transfers, and auto alignment serving
 * unaligned reads and writes that span several sectors. tearDown closes the device after every
 * test.
 */
package org.dalsavel.io;

import static org.junit.Assert.*;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Runs WindowsBlockDevice over the native stand-in built from stubs/WindowsBlockDevice.c. */
public class WindowsBlockDeviceTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private File image;
	private final byte[] data = new byte[4 * 512];
	private final WindowsBlockDevice wbd = new WindowsBlockDevice();

	@Before
	public void setUp() throws Exception {
		// i*7 + i/512, cast to a byte, makes neighbouring bytes and matching offsets in different
		// sectors differ, so a shifted read would fail.
		for (int i = 0; i < data.length; i++) data[i] = (byte) (i * 7 + i / 512);
		image = tmp.newFile("disk.img");
		Files.write(image.toPath(), data);
	}

	@After
	public void tearDown() throws Exception {
		wbd.close();
	}

	/**
	 * Reads the image file directly, independent of wbd, to see what actually reached the file.
	 */
	private byte[] imageBytes(int pos, int len) throws IOException {
		try (RandomAccessFile raf = new RandomAccessFile(image, "r")) {
			byte[] buf = new byte[len];
			raf.seek(pos);
			raf.readFully(buf);
			return buf;
		}
	}

	private byte[] expected(int pos, int len) {
		return Arrays.copyOfRange(data, pos, pos + len);
	}

	@Test
	public void byteModeReadsWritesSeeksAndSkips() throws Exception {
		// Before open, read fails with "File not open".
		assertEquals("File not open", assertThrows(IOException.class, () -> wbd.read()).getMessage());
		wbd.open(image.getPath(), true, true, false, false);
		assertEquals(2048, wbd.length());
		wbd.seek(100);
		// Masked with 0xff because read returns the byte as unsigned.
		assertEquals(data[100] & 0xff, wbd.read());
		byte[] buf = new byte[10];
		assertEquals(10, wbd.read(buf));
		assertArrayEquals(expected(101, 10), buf);
		wbd.write(new byte[] { 1, 2, 3 });
		wbd.write(4);
		// The pointer goes 100, 101, 111, then 115 after the writes, and the file already holds
		// the four bytes while the device is still open.
		assertEquals(115, wbd.getFilePointer());
		assertArrayEquals(new byte[] { 1, 2, 3, 4 }, imageBytes(111, 4));
		wbd.seek(2040);
		// Skip clamps at the end, so only 8 of 100 bytes are skipped from 2040, and the next read
		// returns -1.
		assertEquals(8, wbd.skipBytes(100));
		assertEquals(-1, wbd.read());
	}

	@Test
	public void sectorModeRefusesUnalignedAccessWithoutAutoAlign() throws Exception {
		wbd.open(image.getPath(), true, true, false, true);
		// Opened in sector mode, the device reports 512 without any setSectorSize call.
		assertEquals(512, wbd.getSectorSize());
		wbd.seek(1);
		assertThrows(IOException.class, () -> wbd.read(new byte[512]));
		assertThrows(IOException.class, () -> wbd.write(new byte[512]));
		wbd.seek(512);
		assertThrows(IOException.class, () -> wbd.read(new byte[3]));
		assertThrows(IOException.class, () -> wbd.read());
		assertThrows(IOException.class, () -> wbd.write(1));
		byte[] sector = new byte[512];
		assertEquals(512, wbd.read(sector));
		assertArrayEquals(expected(512, 512), sector);
		// The refused transfers left the image unchanged.
		assertArrayEquals(data, imageBytes(0, 2048));
		assertThrows(Exception.class, () -> wbd.setSectorSize(600));
	}

	@Test
	public void autoAlignServesUnalignedSpans() throws Exception {
		wbd.open(image.getPath(), true, true, false, true);
		wbd.setAutoSectorAlign(true);
		byte[] buf = new byte[1000];
		wbd.seek(100);
		// Offsets 100..1099 span sectors 0 to 2, yet exactly 1000 bytes come back and the pointer
		// ends at 1100.
		assertEquals(1000, wbd.read(buf));
		assertArrayEquals(expected(100, 1000), buf);
		assertEquals(1100, wbd.getFilePointer());
		buf = new byte[10];
		wbd.seek(1030);
		// 1030..1039 lies inside sector 2, and the pointer then advances byte by byte.
		assertEquals(10, wbd.read(buf));
		assertArrayEquals(expected(1030, 10), buf);
		assertEquals(1040, wbd.getFilePointer());
		assertEquals(data[1040] & 0xff, wbd.read());
		assertEquals(1041, wbd.getFilePointer());

		byte[] patch = new byte[900];
		Arrays.fill(patch, (byte) 0x55);
		wbd.seek(300);
		// 300..1199 writes part of sector 0, all of sector 1 and part of sector 2, plus a single
		// byte at 1500. Comparing the whole image with the patched `data` shows that bytes around
		// the spans in those sectors are preserved.
		wbd.write(patch);
		assertEquals(1200, wbd.getFilePointer());
		wbd.seek(1500);
		wbd.write(0x66);
		assertEquals(1501, wbd.getFilePointer());
		System.arraycopy(patch, 0, data, 300, 900);
		data[1500] = 0x66;
		assertArrayEquals(data, imageBytes(0, 2048));
	}
}
