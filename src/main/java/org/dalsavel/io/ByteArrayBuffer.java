package org.dalsavel.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

/**
 * High-performance <code>byte[]</code>-based data buffer implementation.
 * ByteArrayBuffer implements {@link OutputStream} and can write an unlimited
 * amount of data to itself. Use {@link #getInputStream()} to obtain an {@link InputStream}
 * to read the data which has been written to the ByteArrayBuffer.
 * 
 * <p>Internally, data is stored in blocks instead of one single <code>byte[]</code>
 * which is grown as necessary. By default, the blocks have the size 
 * base 2<sup>16</sup> = 65536 = 64 KiB. The block size MUST be a power of two
 * to allow for efficient computation of indices.</p>
 */
public class ByteArrayBuffer extends OutputStream {
	/** Power of two as basis for sub buffer size. */
	protected int SUB_BUFFER_LOG = 16;
	/** Size of a sub buffer in bytes, always a power of two. */
	protected int SUB_BUFFER_SIZE = 0;
	/** Mask for computing index remainders */
	protected int SUB_BUFFER_MASK = 0;
	/**
	 * Initial number of sub buffer slots. For adding more buffers, the main
	 * buffer must be grown. It is grown by powers of two.
	 */
	protected int MAIN_BUFFER_SIZE = 256;
	/**
	 * The array-of-arrays which holds the sub buffers. The size of the buffer
	 * may be grown after construction, but never decreased.
	 */
	protected byte[][] mainBuffer = null;
	/**
	 * Number of bytes used, i.e. the length of the data in this buffer.
	 * Calling {@link ByteArrayBufferInputStream#available()} returns the
	 * difference between this count and the stream's position.
	 */
	protected int bytesUsed = 0;
	/**
	 * Position of the next write. It never exceeds bytesUsed, because seek and setLength keep it
	 * clamped or raise the length to match. A stream made with sharePointer reads and moves this
	 * same field.
	 */
	protected int writePtr = 0;
	/**
	 * Number of sub buffers which are currently allocated.
	 */
	protected int mainBuffersAllocated = 0;

	/**
	 * Construct a new ByteArrayBuffer with an empty internal buffer.
	 */
	public ByteArrayBuffer() {
		// Only the slot array is allocated here. Sub buffers stay null until ensureSpace creates
		// them.
		initBuffer();
	}

	/**
	 * Construct a new ByteArrayBuffer with an empty internal buffer and
	 * set the initial buffer sizes.
	 * @param mainBufferSize Count of initial main buffers
	 * @param subBufferLog Power of 2 to calculate initial sub buffer size ({@link #SUB_BUFFER_LOG})
	 */
	public ByteArrayBuffer(int mainBufferSize, int subBufferLog) {
		MAIN_BUFFER_SIZE = mainBufferSize;
		SUB_BUFFER_LOG = subBufferLog;
		initBuffer();
	}

	private void initBuffer() {
		// With log 16 the size is 65536 and the mask is 0xFFFF. Byte index 70000 then maps to slot
		// 70000 >>> 16 = 1 at offset 70000 & 0xFFFF = 4464.
		SUB_BUFFER_SIZE = 1 << SUB_BUFFER_LOG;
		SUB_BUFFER_MASK = SUB_BUFFER_SIZE - 1;
		mainBuffer = new byte[MAIN_BUFFER_SIZE][];
	}

	/**
	 * Does nothing! At the time of closing, there may still be {@link InputStream}s
	 * attached to this ByteArrayBuffer which are actually intended to keep the
	 * buffer alive until all of them have been closed.
	 */
	public void close() { }
	/**
	 * Clean up the buffer and release all allocated sub buffers.
	 */
	public void clean() {
		bytesUsed = 0;
		writePtr = 0;
		mainBuffersAllocated = 0;
		// Drops every sub buffer so it can be collected. mainBuffer itself is null afterwards.
		if (mainBuffer != null) for (int i = 0; i < mainBuffer.length; ++i) {
			mainBuffer[i] = null;
		}
		mainBuffer = null;
	}
	/**
	 * Does nothing!
	 */
	public void flush() { }

	/**
	 * Write data from the given array to the buffer.
	 * @param array
	 */
	public void write(byte[] array) {
		write(array, 0, array.length);
	}

	/**
	 * Write data from the given array to the buffer
	 * @param array
	 * @param offset
	 * @param length
	 * @see java.io.OutputStream#write(byte[], int, int) 
	 */
	public void write(byte[] array, int offset, int length) {
		// Space is reserved past bytesUsed, not past writePtr. Because writePtr <= bytesUsed, that
		// always covers writePtr + length.
		ensureSpace(length);
		while (length > 0) {
			// Bytes left before the next block boundary. At writePtr 65530 with 64 KiB blocks,
			// only 6 bytes go into slot 0 and the rest continue in slot 1.
			int subLen = SUB_BUFFER_SIZE - (writePtr & SUB_BUFFER_MASK);
			if (subLen > length) subLen = length;
			System.arraycopy(array, offset, mainBuffer[writePtr >>> SUB_BUFFER_LOG], writePtr & SUB_BUFFER_MASK, subLen);
			writePtr += subLen;
			// Overwriting existing data leaves the length unchanged. Only writing past the end
			// extends it.
			if (writePtr > bytesUsed) bytesUsed = writePtr;
			offset += subLen;
			length -= subLen;
		}
	}

	/**
	 * Write a single byte to the buffer.
	 */
	public void write(int b) {
		ensureSpace(1);
		mainBuffer[writePtr >>> SUB_BUFFER_LOG][writePtr & SUB_BUFFER_MASK] = (byte) b;
		++writePtr;
		if (writePtr > bytesUsed) bytesUsed = writePtr;
	}

	/**
	 * Return the length of this buffer.
	 * @return The length in bytes.
	 */
	public int length() {
		return bytesUsed;
	}

	/**
	 * Sets the length of this buffer. Attention: The resulting length is handled
	 * the same as setting {@link java.io.RandomAccessFile}'s length value.
	 * 
	 * @see java.io.RandomAccessFile#setLength(long)
	 */
	public void setLength(int length) {
		if (bytesUsed == length) return;
		// Shrinking keeps the sub buffers and their old bytes. writePtr is pulled back so it never
		// points past the new length.
		if (bytesUsed > length) {
			bytesUsed = length;
			if (writePtr > length) writePtr = length;
			return;
		}
		// grow
		int fromBuf = bytesUsed >>> SUB_BUFFER_LOG;
		int fromIdx = bytesUsed & SUB_BUFFER_MASK;
		int remain = length - bytesUsed;
		// Sub buffers kept after an earlier shrink may still hold old data, so allocated space
		// between the old and new length is zeroed before it becomes part of the length.
		for (int i = fromBuf; i < mainBuffersAllocated; ++i) {
			int fflo = i == fromBuf ? fromIdx : 0;
			int ffhi = SUB_BUFFER_SIZE;
			if (ffhi - fflo > remain) ffhi = fflo + remain;
			Arrays.fill(mainBuffer[i], fflo, ffhi, (byte) 0);
			remain -= (ffhi - fflo);
			if (remain == 0) break;
		}
		// Newly allocated sub buffers are fresh byte arrays and therefore already zero.
		ensureSpace(length - bytesUsed);
		bytesUsed = length;
	}

	/**
	 * Set the write pointer to the given position
	 * @param pos positive or negative position in buffer 
	 * @return the new pointer position
	 */
	public int seek(int pos) {
		// A negative position counts back from the end. With length 100, seek(-10) lands on 90,
		// and seek(-200) is clamped to 0.
		if (pos < 0) writePtr = bytesUsed + pos;
		else writePtr = pos;
		if (writePtr < 0) writePtr = 0;
		else if (writePtr > bytesUsed) setLength(writePtr); // grow the buffer, zeroing as setLength does

		return writePtr;
	}

	public int getWritePtr() {
		return writePtr;
	}

	/**
	 * Fill all data in backing arrays with zeroes, but keep buffer allocations.
	 */
	public void fillZeroes() {
		// Clears content only. Length, pointer and allocations are unchanged.
		for (int i = 0; i < mainBuffersAllocated; ++i) {
			Arrays.fill(mainBuffer[i], 0, SUB_BUFFER_SIZE, (byte) 0);
		}
	}

	/**
	 * Calculate space left in allocated buffer space 
	 */
	private int bytesAvailable() {
		// Free bytes between bytesUsed and the end of the allocated sub buffers. With 2 blocks of
		// 65536 and bytesUsed 70000: (2 - 1) << 16 minus 4464 = 61072.
		int mainIdx = bytesUsed >>> SUB_BUFFER_LOG;

		// bytesUsed sits exactly at the end of the last allocated block, so nothing is free.
		if (mainIdx >= mainBuffersAllocated) return 0;

		return ((mainBuffersAllocated - mainIdx) << SUB_BUFFER_LOG) - (bytesUsed & SUB_BUFFER_MASK);
	}

	/**
	 * Reserve space for bytes into the buffer.
	 */
	private void ensureSpace(int bytes) {
		if (bytes <= 0) return;
		// Requests of 2^30 bytes or more are rejected outright.
		if (bytes >= 1073741824) throw new RuntimeException("ensureSpace() " +
				"called with parameter over 1GB");

		int freeSpace = bytesAvailable();

		if (bytes <= freeSpace) return;

		// Rounds up to whole blocks. Needing 70000 more with nothing free gives (70000 + 65535)
		// >>> 16 = 2 new sub buffers.
		int bufCount = ((bytes - freeSpace) + SUB_BUFFER_MASK) >>> SUB_BUFFER_LOG;
		int mainReqBuf = bufCount + mainBuffersAllocated;

		// check if buffer should be grown
		int bufExp = mainBuffer.length;
		// The slot array doubles until it fits. 256 slots with 300 needed becomes 512.
		while (bufExp < mainReqBuf) { bufExp <<= 1; }

		if (mainBuffer.length != bufExp) {
			byte[][] newMainBuffer = new byte[bufExp][];

			// Only the allocated slots are copied. Slots above them stay null in the new array.
			if (mainBuffersAllocated > 0) {
				// copy old buffer into new one
				System.arraycopy(mainBuffer, 0, newMainBuffer, 0, mainBuffersAllocated);
			}

			mainBuffer = newMainBuffer;
		}

		for (int i = 0; i < bufCount; ++i) {
			mainBuffer[mainBuffersAllocated + i] = new byte[SUB_BUFFER_SIZE];
		}
		mainBuffersAllocated = mainReqBuf;
	}

	/**
	 * The stream gets its own read pointer, which starts at 0.
	 */
	public ByteArrayBufferInputStream getInputStream() {
		return new ByteArrayBufferInputStream(this);
	}

	/**
	 * With sharePointer true, reading moves this buffer's writePtr.
	 */
	public ByteArrayBufferInputStream getInputStream(boolean sharePointer) {
		return new ByteArrayBufferInputStream(this, sharePointer);
	}

	/**
	 * An {@link InputStream} which reads data backed by the internal array of
	 * a ByteArrayBuffer.
	 */
	static public class ByteArrayBufferInputStream extends InputStream {
		protected ByteArrayBuffer bab = null;
		protected int readPtr = 0;
		protected int markPtr = -1;
		protected int markReadLimit = 0;

		/**
		 * Block geometry is copied once at construction.
		 */
		protected int SUB_BUFFER_LOG = 0;
		protected int SUB_BUFFER_SIZE = 0;
		protected int SUB_BUFFER_MASK = 0;

		/**
		 * When true, the position lives in bab.writePtr and readPtr is reloaded from it before
		 * each operation.
		 */
		protected boolean sharedPointer = false;

		/**
		 * Create a new {@link ByteArrayBufferInputStream} instance. The read pointer is
		 * not synchronized with the ByteArrayBuffer itself and will always start
		 * at position 0 again, regardless of the writePtr the ByteArrayBuffer
		 * currently has!
		 * @param forBuffer The backing buffer this stream shall read from
		 */
		public ByteArrayBufferInputStream(ByteArrayBuffer forBuffer) {
			bab = forBuffer;
			SUB_BUFFER_LOG = bab.SUB_BUFFER_LOG;
			SUB_BUFFER_SIZE = bab.SUB_BUFFER_SIZE;
			SUB_BUFFER_MASK = bab.SUB_BUFFER_MASK;
		}

		/**
		 * Create a new {@link ByteArrayBufferInputStream} instance with either a
		 * separate or the ByteArrayBuffer's write pointer to read from the
		 * backing buffer.
		 * @param forBuffer The backing buffer this stream shall read from.
		 * @param useWritePtr If true, the stream will read the buffer from the
		 * backing buffer's write pointer. Otherwise, the buffer will be read
		 * through an internal read pointer as usual.
		 */
		public ByteArrayBufferInputStream(ByteArrayBuffer forBuffer, boolean useWritePtr) {
			this(forBuffer);

			sharedPointer = useWritePtr;
		}

		/**
		 * Calculate available amount of readable bytes, starting from the
		 * stream's position to the end of the buffer.
		 */
		public int available() {
			return bab.length() - (sharedPointer ? bab.writePtr : readPtr);
		}

		public void close() {
			bab = null;
		}

		public void mark(int readLimit) {
			markPtr = sharedPointer ? bab.writePtr : readPtr;
			markReadLimit = readLimit;
		}

		public boolean markSupported() { return true; }

		public int read() {
			if (sharedPointer) readPtr = bab.writePtr;
			// Reading stops at the length, not at the allocation, so bytes beyond a shrunk length
			// are never returned.
			if (readPtr >= bab.length()) return -1;
			int sub = readPtr & SUB_BUFFER_MASK;
			int main = readPtr >>> SUB_BUFFER_LOG;
			byte b = bab.mainBuffer[main][sub];
			if (sharedPointer) ++bab.writePtr;
			else ++readPtr;

			// Masking gives 0..255, so the byte 0xFF is not mistaken for -1 (end of data).
			return b & 0xFF;
		}

		public int read(byte[] b) {
			return read(b, 0, b.length);
		}

		public int read(byte[] b, int off, int len) {
			// r keeps the requested count. At the end of the data this returns -1; a request for
			// 0 bytes returns 0.
			int r = len;
			int end = bab.length();

			if (sharedPointer) readPtr = bab.writePtr;

			while (len > 0 && readPtr < end) {
				int toRead = SUB_BUFFER_SIZE - (readPtr & SUB_BUFFER_MASK); // chunkRemainder

				if (toRead > len) toRead = len; // readSize > len ? len

				// do not read over end
				if (readPtr+toRead > end) toRead = end - readPtr;

				System.arraycopy(bab.mainBuffer[readPtr >>> SUB_BUFFER_LOG],
					readPtr & SUB_BUFFER_MASK, b, off, toRead);

				// In shared mode the buffer's pointer and readPtr advance together.
				if (sharedPointer) bab.writePtr += toRead;
				readPtr += toRead;
				off += toRead;
				len -= toRead;
			}

			return (r > 0 && len == r) ? -1 : r - len;
		}

		public void reset() throws IOException {
			if (markPtr < 0) throw new IOException("No mark to reset() to");
			// Only movement forward beyond the limit is refused. A position before the mark can
			// still be reset.
			if ((sharedPointer ? bab.writePtr : readPtr) - markPtr > markReadLimit) {
				throw new IOException("Too many bytes read since mark()");
			}
			if (sharedPointer) bab.writePtr = markPtr;
			else readPtr = markPtr;
		}

		public long skip(long n) {
			// Skipping never moves backwards.
			if (n <= 0) return 0L;
			long skipped = 0L;

			if (sharedPointer) readPtr = bab.writePtr;

			long newPos;
			// The sum is done in long, so it cannot overflow int. A skip reaching the end is
			// clamped and reports the bytes actually skipped: length 100, position 90, n 50
			// returns 10.
			if (n < (long) Integer.MAX_VALUE && (newPos = (long) readPtr + n) < bab.length()) {
				readPtr = (int) newPos;
				if (sharedPointer) bab.writePtr = readPtr;
				skipped = n;
			} else {
				skipped = bab.length() - readPtr;
				readPtr = bab.length();
				if (sharedPointer) bab.writePtr = readPtr;
			}

			return skipped;
		}

		/**
		 * Same negative-from-end rule as ByteArrayBuffer.seek, but clamped to the length, so it
		 * never grows the buffer.
		 */
		public int seek(int pos) {
			final int len = bab.length();
			if (pos < 0) readPtr = len + pos;
			else readPtr = pos;
			if (readPtr < 0) readPtr = 0;
			else if (readPtr > len) readPtr = len;

			if (sharedPointer) bab.writePtr = readPtr;

			return readPtr;
		}
	}
}
