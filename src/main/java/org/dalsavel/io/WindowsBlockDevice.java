/*
 * Drives a file or raw device through JNI calls, keeping the native handle as an opaque byte array
 * that is passed to every native method. open must succeed first, and each operation checks for a
 * handle. In sector mode with a sector size above one byte, transfers must start and end on sector
 * boundaries. If auto-align is enabled, unaligned requests are split instead: a buffered first
 * partial sector, whole sectors moved directly, and a buffered last partial sector. Writes use
 * read-modify-write so the untouched bytes around the data are kept, and the pointer is finally
 * placed just past the requested range.
 */
package org.dalsavel.io;

import java.io.IOException;

public class WindowsBlockDevice implements BlockDevice
{
	static
	{
		// The library is loaded once, when the class is initialised; if it cannot be found, the
		// class cannot be used at all.
		System.loadLibrary("WindowsBlockDevice");
	}
	
	/**
	 * Null means the device is not open; close sets it back to null.
	 */
	private byte[] fileHandle = null;
	private boolean sectorMode = false;
	private int sectorSize = 0;
	/**
	 * Base-2 logarithm of sectorSize. A value of 0 turns off every sector-alignment path, even in
	 * sector mode.
	 */
	private int sectorSizeLog = 0;
	/**
	 * When this is false, unaligned requests in sector mode throw instead of being buffered.
	 */
	private boolean autoSectorAlign = false;

	@Override
	public void close() throws IOException
	{
		throwIfNotOpen();
		nativeClose(fileHandle);
		fileHandle = null;
	}

	@Override
	public void open(String name, boolean readAccess,  boolean writeAccess, boolean exclusive, boolean sectorMode) throws Exception
	{
		fileHandle = nativeOpen(name, readAccess, writeAccess, exclusive, sectorMode);
		this.sectorMode = sectorMode;
		// The geometry is only queried when no sector size has been set yet, so a size chosen
		// before open is kept.
		if (this.sectorMode && (sectorSize == 0))
		{
			DriveGeometry geometry = getDriveGeometry();
			if (geometry == null)
				throw new Exception("Unable to obtain drive geometry and no sector size specified");
			setSectorSize(geometry.numBytesPerSector);
		}
	}
	
	public void throwIfNotOpen() throws IOException
	{
		if (fileHandle == null)
			throw new IOException("File not open");
	}
	
	@Override
	public long getFilePointer() throws IOException
	{
		throwIfNotOpen();
		return nativeGetFilePointer(fileHandle);
	}

	/**
	 * If the native length query fails, the disk size from the drive geometry is used instead. It
	 * returns -1 when no geometry is available and rethrows the original error if the geometry
	 * query itself fails.
	 */
	@Override
	public long length() throws IOException
	{
		throwIfNotOpen();
		try {
			return nativeLength(fileHandle);
		} catch (IOException e) {
			// Fall back to the drive geometry if the length query fails
			try {
				DriveGeometry geometry = getDriveGeometry();
				if (geometry == null)
					return -1;
				return geometry.diskSize;
			} catch (Exception e2) {
				throw e;
			}
		}
	}
	
	@Override
	public int read() throws IOException
	{
		throwIfNotOpen();
		if (sectorMode && (sectorSizeLog > 0))
		{
			if (!autoSectorAlign)
				throw new IOException("Single-byte read requested not allowed in sector mode");
			// Read and mask a byte using auto align mode
			long ptr = getFilePointer();
			// With 512-byte sectors and the pointer at 1000, this reads the sector at 512, takes
			// index 488, then leaves the pointer at 1001.
			byte[] buffer = new byte[sectorSize];
			int n;
			
			// Read sector into buffer
			nativeSeek(fileHandle, ptr & ~(sectorSize - 1));
			// The pointer is aligned and the length is a whole sector, so this call takes the
			// direct read path.
			n = read(buffer);
			if (n != sectorSize)
			{
				if (n <= 0)
					return -1;
				else
					throw new IOException("Unable to read sector");
			}
			// Mask-off byte, move pointer past it, then return masked byte
			int b = buffer[(int)(ptr & (sectorSize - 1))] & 0xff;
			nativeSeek(fileHandle, ptr + 1);
			return b;
		}
		else
			return nativeRead(fileHandle);
	}

	@Override
	public int read(byte b[]) throws IOException
	{
		return read(b, 0, b.length);
	}

	@Override
	public int read(byte b[], int off, int len) throws IOException
	{
		throwIfNotOpen();
		if (sectorMode && (sectorSizeLog > 0))
		{
			long ptr = getFilePointer();
			// The offset of the pointer inside its sector, found by masking with sectorSize - 1,
			// which only works because the size is a power of two.
			int start = (int)(ptr & (sectorSize - 1));
			int mainChunk;
			boolean partialLast;
			int n;
			
			// Do we need special handling (buffer/partial read)?
			boolean directRead = (start == 0) && ((len & (sectorSize - 1)) == 0);
			if (!directRead)
			{
				if (!autoSectorAlign)
					throw new IOException("Read size or offset is not aligned on sector boundaries");
				// Let's create  temporary buffer for special handling
				byte[] buffer = new byte[sectorSize];
				int origLen = len;

				if (start > 0)
				{
					// Read sector into buffer
					nativeSeek(fileHandle, ptr & ~(sectorSize - 1));
					n = nativeReadArray(fileHandle, buffer, 0, sectorSize, sectorSizeLog);
					if (n != sectorSize)
					{
						if (n <= 0)
							return -1;
						else
							throw new IOException("Unable to read full sector");
					}
					// With 512-byte sectors, a pointer of 1000 and len 100, this copies 24 bytes.
					// With len 10 it copies 10 and moves the pointer to 1010.
					n = sectorSize - start;
					partialLast = (n > len);
					if (partialLast)
						n = len;
					// Copy data to output buffer, then update ptr and length
					System.arraycopy(buffer, start, b, off, n);
					len -= n;
					off += n;
					if (partialLast)
						nativeSeek(fileHandle, ptr + origLen);
				}
				
				// Read sectors values directly into output buffer
				mainChunk = (len >>> sectorSizeLog);
				if (mainChunk > 0)
				{
					mainChunk = (mainChunk << sectorSizeLog);
					n = nativeReadArray(fileHandle, b, off, mainChunk, sectorSizeLog);
					// A short or failed read returns the bytes already copied, or -1 if nothing
					// was copied.
					if (n <= 0)
					{
						if (len != origLen)
							return origLen - len;
						else
							return -1;
					}
					len -= n;
					off += n;
					if (n != mainChunk)
						return origLen - len;
				}
				
				// Read last partial sector into buffer and copy data Size must be >= 1 and also < sector-size
				if (len > 0)
				{
					// The pointer now sits on the sector boundary after the earlier reads.
					// Continuing the example, this reads the sector at 1024, copies 76 bytes and
					// moves to 1100.
					n = nativeReadArray(fileHandle, buffer, 0, sectorSize, sectorSizeLog);
					if (n <= 0)
					{
						if (len != origLen)
							return origLen - len;
						else
							return -1;
					}
					else
					if (n != sectorSize)
						throw new IOException("Unable to read full sector");
					
					System.arraycopy(buffer, 0, b, off, len);
					len = 0;
					nativeSeek(fileHandle, ptr + origLen);
				}
				return origLen - len;
			}
			else
				return nativeReadArray(fileHandle, b, off, len, sectorMode ? sectorSizeLog : 0);
		}
		else
			return nativeReadArray(fileHandle, b, off, len, 0);
	}

	@Override
	public void seek(long pos) throws IOException
	{
		throwIfNotOpen();
		nativeSeek(fileHandle, pos);
	}

	@Override
	public int skipBytes(int n) throws IOException
	{
		throwIfNotOpen();
		return nativeSkipBytes(fileHandle, n);
	}

	@Override
	public void write(byte b[]) throws IOException
	{
		write(b, 0, b.length);
	}

	@Override
	public void write(byte b[], int off, int len) throws IOException
	{
		throwIfNotOpen();
		if (sectorMode && (sectorSizeLog > 0))
		{
			long ptr = getFilePointer();
			int start = (int)(ptr & (sectorSize - 1));
			int mainChunk, origLen;
			
			// Do we need special handling (partial write)?
			boolean directWrite = (start == 0) && ((len & (sectorSize - 1)) == 0);
			if (!directWrite)
			{
				// Let's create  temporary buffer for special handling
				if (!autoSectorAlign)
					throw new IOException("Write size or offset is not aligned on sector boundaries");
				byte[] buffer = new byte[sectorSize];
				origLen = len;

				if (start > 0)
				{
					// Read sector into buffer
					nativeSeek(fileHandle, ptr & ~(sectorSize - 1));
					// The whole sector is read first so the bytes outside the written range keep
					// their current values.
					if (nativeReadArray(fileHandle, buffer, 0, sectorSize, sectorSizeLog) != sectorSize)
						throw new IOException("Unable to read sector to update");
					// Copy data to buffer for writing
					int n = sectorSize - start;
					boolean partialLast = (n > len);
					if (partialLast)
						n = len;
					System.arraycopy(b, off, buffer, start, n);
					// Write back buffer and update length
					nativeSeek(fileHandle, ptr & ~(sectorSize - 1));
					nativeWriteArray(fileHandle, buffer, 0, sectorSize, sectorSizeLog);
					len -= n;
					off += n;
					if (partialLast)
						nativeSeek(fileHandle, ptr + origLen);
				}
				
				// Write sectors values directly from input buffer
				mainChunk = (len >>> sectorSizeLog);
				if (mainChunk > 0)
				{
					mainChunk = (mainChunk << sectorSizeLog);
					// The length is now a whole number of sectors, so this recursive call takes
					// the direct write path.
					write(b, off, mainChunk);
					len -= mainChunk;
					off += mainChunk;
				}
				
				// Copy partial last sector to buffer and write back, (size must be >= 1 and also < sector-size)
				if (len > 0)
				{
					if (nativeReadArray(fileHandle, buffer, 0, sectorSize, sectorSizeLog) != sectorSize)
						throw new IOException("Unable to read sector to update");
					System.arraycopy(b, off, buffer, 0, len);
					// ptr + origLen - len is the start of the last partial sector, for example
					// 1000 + 100 - 76 = 1024. The read just moved the pointer past it, which is
					// why the seek is needed.
					nativeSeek(fileHandle, ptr + origLen - len);
					nativeWriteArray(fileHandle, buffer, 0, sectorSize, sectorSizeLog);
					nativeSeek(fileHandle, ptr + (origLen));
				}
			}
			else
				nativeWriteArray(fileHandle, b, off, len, sectorSizeLog);
		}
		else
			nativeWriteArray(fileHandle, b, off, len, 0);
	}

	@Override
	public void write(int b) throws IOException
	{
		throwIfNotOpen();
		if (sectorMode && (sectorSizeLog > 0))
		{
			if (!autoSectorAlign)
				throw new IOException("Single-byte read requested not allowed in sector mode");
			// Update a single byte using auto align mode
			long ptr = getFilePointer();
			byte[] buffer = new byte[sectorSize];

			// Read sector into buffer
			long orig_ptr = ptr;
			ptr = ptr & ~(sectorSize - 1);
			nativeSeek(fileHandle, ptr);
			// The pointer is aligned here, so this read and the write below both go the direct
			// way.
			if (read(buffer) != sectorSize)
				throw new IOException("Unable to read sector to update");
			// Update byte, write back modified buffer, then move pointer past the byte
			buffer[(int)(orig_ptr & (sectorSize - 1))] = (byte)b;
			nativeSeek(fileHandle, ptr);
			write(buffer);
			nativeSeek(fileHandle, orig_ptr + 1);
		}
		else
			nativeWrite(fileHandle, b);
	}

	@Override
	public DriveGeometry getDriveGeometry() throws Exception
	{
		throwIfNotOpen();
		return nativeGetDriveGeometry(fileHandle);
	}

	@Override
	public int getSectorSize()
	{
		return sectorSize;
	}

	@Override
	public void setSectorSize(int size) throws Exception
	{
		// Counting right shifts gives the position of the highest set bit. For 512 that is 9, and
		// 1 << 9 matches; 500 gives 8, and 256 does not match, so it throws. A size of 0 also
		// fails, while 1 is accepted with log 0, which turns the sector paths off.
		int log = 0, t = size;
		while ((t >>>= 1) != 0)
			log++;
		if (size != (1 << log))
			throw new  Exception("Invalid sector size (" + size + " given, must be power of 2)");

		sectorSize = size;
		sectorSizeLog = log;
	}

	@Override
	public int getSectorSizeLog()
	{
		return sectorSizeLog;
	}

	@Override
	public boolean getAutoSectorAlign()
	{
		return autoSectorAlign;
	}

	@Override
	public void setAutoSectorAlign(boolean enabled)
	{
		this.autoSectorAlign = enabled;
	}

	/**
	 * Each of these is implemented in the library loaded above and works on the handle returned by
	 * nativeOpen.
	 */
	private native static void nativeClose(byte[] hFile) throws IOException;
	private native static byte[] nativeOpen(String name, boolean readAccess,  boolean writeAccess, boolean exclusive, boolean sectorMode) throws Exception;
	private native static long nativeGetFilePointer(byte[] hFile) throws IOException;
	private native static long nativeLength(byte[] hFile) throws IOException;
	private native static int nativeRead(byte[] hFile) throws IOException;
	private native static int nativeReadArray(byte[] hFile, byte b[], int off, int len, int sectorSizeLog) throws IOException;
	private native static long nativeSeek(byte[] hFile, long pos) throws IOException;
	private native static int nativeSkipBytes(byte[] hFile, int n) throws IOException;
	private native static void nativeWriteArray(byte[] hFile, byte b[], int off, int len, int sectorSizeLog) throws IOException;
	private native static void nativeWrite(byte[] hFile, int b) throws IOException;
	private native static DriveGeometry nativeGetDriveGeometry(byte[] hFile) throws Exception;
}
