/*
 * Puts block-device reads and writes on top of a ReadWriteDevice, which comes either from open,
 * which builds a ReadWriteFile from a path, or from setReadWriteDevice. Every I/O method forwards
 * to that device, so one of the two must be called before any of them. When sector mode is on and
 * the sector size is above 1, transfers are checked against sector boundaries before they are
 * forwarded. Sector size is set through setSectorSize, which keeps the size and its base-2
 * logarithm in step.
 */
package org.dalsavel.io;

import java.io.IOException;

/**
 * {@link BlockDevice} implementation without support for drive geometry.
 * Uses a {@link ReadWriteDevice}, like a {@link ReadWriteFile} or a
 * {@link ReadWriteByteArray} for reading and writing data.
 */
public class NormalBlockDevice implements BlockDevice {
	private ReadWriteDevice rwd = null;

	private boolean sectorMode = false;
	/**
	 * Sector size and its logarithm are kept together; the default of 1 (log 0) turns every sector
	 * check off, even in sector mode.
	 */
	private int sectorSize = 1;
	private int sectorSizeLog = 0;
	private boolean autoSectorAlign = false;

	public NormalBlockDevice() { }

	@Override
	public void close() throws IOException {
		rwd.close();
	}

	/**
	 * Set the file or drive to read or to write
	 * @param rwd A ReadWriteDevice for reading and writing
	 * @param sectorMode Whether sector alignment is enforced
	 */
	public void setReadWriteDevice(ReadWriteDevice rwd, boolean sectorMode) {
		this.rwd = rwd;
		// Only the device and the mode flag are replaced; the sector size and auto-align setting
		// stay as they were.
		this.sectorMode = sectorMode;
	}

	@Override
	public void open(String path, boolean writeable, boolean doSync,
			boolean alsoMetadata, boolean sectorMode) throws Exception {
		this.sectorMode = sectorMode;

		String rwMode = null;

		// The mode strings match java.io.RandomAccessFile's letters: "rws" syncs content and
		// metadata on each write, "rwd" only content, "rw" neither, and "r" is read-only.
		if (writeable) {
			if (doSync) {
				if (alsoMetadata) {
					rwMode = "rws";
				} else {
					rwMode = "rwd";
				}
			} else {
				rwMode = "rw";
			}
		} else {
			rwMode = "r";
		}

		rwd = new ReadWriteFile(path, rwMode);
	}

	@Override
	public long getFilePointer() throws IOException {
		return rwd.getPointer();
	}

	@Override
	public long length() throws IOException {
		return rwd.length();
	}

	@Override
	public int read() throws IOException {
		// sectorSizeLog above 0 means a sector size of at least 2, where one byte can never fill a
		// whole sector.
		if (sectorMode && sectorSizeLog > 0 && !autoSectorAlign) {
			throw new IOException("Single-byte read requested not " +
					"allowed in sector mode");
		}

		return rwd.read();
	}

	@Override
	public int read(byte[] buffer) throws IOException {
		return read(buffer, 0, buffer.length);
	}

	@Override
	public int read(byte[] buffer, int offset, int length) throws IOException {
		if (sectorMode && sectorSizeLog > 0) {
			// The mask test depends on sectorSize being a power of two: with 512, pointer 1024
			// gives 1024 & 511 = 0 (aligned), while a length of 100 gives 100 (not aligned).
			boolean isAligned = (getFilePointer() & (sectorSize-1)) == 0;
			boolean isCountAligned = (length & (sectorSize-1)) == 0;

			// With autoSectorAlign set, the request goes to rwd exactly as given.
			if ((!isAligned || !isCountAligned) && !autoSectorAlign) {
				throw new IOException("Read size or offset is not aligned " +
						"on sector boundaries");
			}
		}

		return rwd.read(buffer, offset, length);
	}

	@Override
	public void seek(long pos) throws IOException {
		rwd.seek(pos);
	}

	@Override
	public int skipBytes(int n) throws IOException {
		return (int) rwd.skip(n);
	}

	@Override
	public void write(byte[] buffer) throws IOException {
		write(buffer, 0, buffer.length);
	}

	@Override
	public void write(byte[] buffer, int offset, int length) throws IOException {
		if (sectorMode && sectorSizeLog > 0) {
			boolean isAligned = (getFilePointer() & (sectorSize-1)) == 0;
			boolean isCountAligned = (length & (sectorSize-1)) == 0;

			if ((!isAligned || !isCountAligned) && !autoSectorAlign) {
				throw new IOException("Write size or offset is not aligned " +
						"on sector boundaries");
			}
		}

		rwd.write(buffer, offset, length);
	}

	@Override
	public void write(int b) throws IOException {
		if (sectorMode && sectorSizeLog > 0 && !autoSectorAlign) {
			throw new IOException("Single-byte write requested not " +
					"allowed in sector mode");
		}

		rwd.write(b);
	}

	@Override
	public DriveGeometry getDriveGeometry() throws Exception {
		throw new Exception("Operation unsupported");
	}

	@Override
	public int getSectorSize() {
		return sectorSize;
	}

	@Override
	public void setSectorSize(int size) throws Exception {
		int expCounter = 0;
		int tmpSize = size;

		while ((tmpSize >>>= 1) != 0) ++expCounter;

		if (size != (1 << expCounter)) {
			throw new Exception("Invalid sector size (" + size + " given, " +
					"must be power of 2)");
		}

		sectorSize = size;
		sectorSizeLog = expCounter;
	}

	@Override
	public int getSectorSizeLog() {
		return sectorSizeLog;
	}

	@Override
	public boolean getAutoSectorAlign() {
		return autoSectorAlign;
	}

	@Override
	public void setAutoSectorAlign(boolean doAutoAlign) {
		autoSectorAlign = doAutoAlign;
	}
}
