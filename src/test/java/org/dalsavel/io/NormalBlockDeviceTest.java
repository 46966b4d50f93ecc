/*
 * Opens NormalBlockDevice on a temporary 2048-byte image of four 512-byte sectors holding 1 to 4.
 * The tests check byte-level reads, writes, seeks and skips, that writes are refused when the
 * second open flag is false, and that sector mode (last flag true) rejects unaligned or partial
 * transfers unless auto alignment is on.
 */
package org.dalsavel.io;

import static org.junit.Assert.*;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class NormalBlockDeviceTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private File image;
	private final NormalBlockDevice nbd = new NormalBlockDevice();

	@Before
	public void setUp() throws Exception {
		image = tmp.newFile("disk.img");
		byte[] data = new byte[2048];
		for (int i = 0; i < data.length; i++) data[i] = (byte) (i / 512 + 1);
		Files.write(image.toPath(), data);
	}

	@Test
	public void readOnlyOpenReadsButRefusesWrites() throws Exception {
		nbd.open(image.getPath(), false, false, false, false);
		assertEquals(2048, nbd.length());
		// Offset 600 lies in sector 1, which holds 2.
		nbd.seek(600);
		assertEquals(2, nbd.read());
		assertThrows(IOException.class, () -> nbd.write(7));
		nbd.close();
	}

	@Test
	public void writableOpenReadsWritesSeeksAndSkips() throws Exception {
		nbd.open(image.getPath(), true, false, false, false);
		nbd.seek(510);
		// The write covers 510..513, across the sector 0/1 boundary; after the single byte the
		// pointer is 514, and skipping 2 lands on 516 in sector 1.
		nbd.write(new byte[] { 9, 8, 7 });
		nbd.write(6);
		assertEquals(514, nbd.getFilePointer());
		assertEquals(2, nbd.skipBytes(2));
		assertEquals(2, nbd.read());
		nbd.seek(510);
		byte[] buf = new byte[4];
		assertEquals(4, nbd.read(buf));
		assertArrayEquals(new byte[] { 9, 8, 7, 6 }, buf);
		nbd.close();
		// After close, the file on disk holds the written byte.
		assertEquals(9, Files.readAllBytes(image.toPath())[510]);
	}

	@Test
	public void sectorModeRefusesUnalignedAccessUnlessAutoAligned() throws Exception {
		nbd.open(image.getPath(), true, false, false, true);
		nbd.setSectorSize(512);
		byte[] sector = new byte[512];
		// With 512-byte sectors, a full sector read from offset 1 is refused, and so is every
		// 3-byte or single-byte transfer at aligned offset 512. Only a whole aligned sector is
		// accepted.
		nbd.seek(1);
		assertThrows(IOException.class, () -> nbd.read(sector));
		nbd.seek(512);
		assertThrows(IOException.class, () -> nbd.read(new byte[3]));
		assertThrows(IOException.class, () -> nbd.write(new byte[3]));
		assertThrows(IOException.class, () -> nbd.write(new byte[3], 0, 3));
		assertThrows(IOException.class, () -> nbd.read());
		assertThrows(IOException.class, () -> nbd.write(1));
		assertEquals(512, nbd.read(sector));
		assertEquals(2, sector[0]);

		nbd.setAutoSectorAlign(true);
		nbd.seek(1);
		// Each call advances the pointer: 1 to 4 by the read, 4 to 7 by the write, 7 to 8 by the
		// read (sector 0 still holds 1 there), and 8 to 9 by the final write.
		assertEquals(3, nbd.read(new byte[3]));
		nbd.write(new byte[3]);
		assertEquals(1, nbd.read());
		nbd.write(1);
		assertEquals(9, nbd.getFilePointer());
		nbd.close();
	}

	@Test
	public void setSectorSizeRefusesNonPowersOfTwo() throws Exception {
		// 600 is not a power of two; after the failed call the size stays at its default of 1.
		assertThrows(Exception.class, () -> nbd.setSectorSize(600));
		assertEquals(1, nbd.getSectorSize());
	}

	@Test
	public void driveGeometryIsUnsupported() {
		assertThrows(Exception.class, () -> nbd.getDriveGeometry());
	}
}
