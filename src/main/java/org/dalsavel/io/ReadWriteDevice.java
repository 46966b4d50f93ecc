package org.dalsavel.io;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * An interface describing file-like objects with both read and write
 * operations, similar to {@link java.io.RandomAccessFile}.
 * 
 * <p>Implementations include {@link ReadWriteFile} and
 * {@link ReadWriteByteArray}.</p>
 */
public interface ReadWriteDevice extends Closeable {
	/**
	 * Closes this stream and releases any resources associated with it.
	 *
	 * @throws IOException if an I/O error occurs.
	 * @see java.io.InputStream#close
	 */
	public void close() throws IOException;

	// Write stream part

	/**
	 * Forces any buffered bytes to be flushed to their destination. In the
	 * case of this interface, any buffered bytes should be written to the
	 * backing device immediately.
	 *
	 * @throws IOException if an I/O error occurs.
	 * @see java.io.OutputStream#flush
	 */
	public void flush() throws IOException;

	// Common + combined

	/**
	 * Returns the number of bytes left to read in a stream or array-based
	 * implementation such as a ByteArrayBuffer. This does not return the
	 * number of bytes left to read from the current read position,
	 * but the number of bytes left after the buffer's length from the
	 * write pointer's position!
	 * @see ByteArrayBuffer
	 * @throws IOException if there was an error during execution
	 */
	int available() throws IOException;

	/**
	 * The ReadWriteDevice's full length in bytes, i.e. the full length of
	 * an underlying {@link java.io.RandomAccessFile} in the case of an
	 * file implementation.
	 */
	public long length() throws IOException;

	/**
	 * The file's byte pointer, pointing at the position data is written
	 * to next.
	 */
	public long getPointer() throws IOException;

	/**
	 * Set the data pointer to an arbitrary position within the file
	 * @param pos
	 */
	public void seek(long pos) throws IOException;

	/**
	 * Skip the write pointer over n bytes. Seeking before the start of a
	 * backing file or stream may not be supported by all implementations
	 * of this interface, therefore a negative n and the seek would go before
	 * the start position may lead to an Exception.
	 * @throws IOException if the implementation does not support seeking
	 */
	public long skip(long n) throws IOException;

	// read stream part

	/**
	 * Attempt to read the next byte from the backing array or stream,
	 * depending on implementation.
	 * @return The read data byte or -1 if there is no byte to read (end
	 * of backing array/stream)
	 */
	public int read() throws IOException;

	/**
	 * Reads up to buf.length bytes of data from the backing array/stream
	 * into an array of bytes. An attempt is made to read as many as
	 * buf.length bytes, but a smaller number may be read.
	 * @param buf The input buffer for the data
	 * @return The number of bytes read or -1 on EOF
	 */
	public int read(byte[] buf) throws IOException;

	/**
	 * Reads up to len bytes of data from the contained input stream into
	 * an array of bytes. An attempt is made to read as many as
	 * len bytes, but a smaller number may be read.
	 * 
	 * @param buf The input buffer for the data
	 * @param offset The offset at which to start storing bytes
	 * @param length The maximum number of bytes to read
	 * @return The number of bytes read or -1 on EOF
	 */
	public int read(byte[] buf, int offset, int length) throws IOException;

	// write stream part

	/**
	 * Write the byte given as int to the ReadWriteDevice.
	 */
	public void write(int b) throws IOException;

	/**
	 * Write all bytes from b to the ReadWriteDevice.
	 */
	public void write(byte[] b) throws IOException;

	/**
	 * Write length bytes from b, starting at offset, to the ReadWriteDevice.
	 */
	public void write(byte[] b, int offset, int length) throws IOException;

	// combined stream content read/write

	/**
	 * Tags the current read position read by the internal InputStream
	 * up to readAheadLimit bytes in context of the ReadWriteDevice.
	 * Calling reset() will then return to this position.
	 */
	public void mark(long readAheadLimit) throws IOException;

	/**
	 * Cannot throw, unlike mark and reset. RWDInputStream forwards it unchanged.
	 */
	boolean markSupported();

	/**
	 * <p>Reset to a position previously tagged by mark().
	 * Comparable to the reset method of {@link InputStream}s,
	 * this method will set the internal read
	 * or write pointer to the position saved by mark().</p>
	 * @see java.io.InputStream#reset
	 */
	public void reset() throws IOException;

	/**
	 * Returns an InputStream from the backing array/stream, starting from the
	 * current pointer position. The input stream does not support seeking,
	 * as seeking is instead performed by the seek() function of the
	 * ReadWriteDevice itself.
	 */
	public InputStream getInputStream();

	/**
	 * Returns an OutputStream from the backing array/stream, starting from the
	 * current pointer position. The OutputStream returned does not support
	 * seeking, as seeking is instead performed by the seek() function of the
	 * ReadWriteDevice itself.
	 * 
	 * <p><em>This thing may be unreliable in cases of multithreaded access!
	 * </em></p>
	 */
	public OutputStream getOutputStream();

	/**
	 * An {@link InputStream} for ReadWriteDevices.
	 */
	public static class RWDInputStream extends InputStream {
		/**
		 * Becomes null on close.
		 */
		public ReadWriteDevice rwd = null;
		protected boolean isClosed = false;

		/**
		 * The device is wrapped but not owned: close only drops the reference and leaves the
		 * device open.
		 */
		public RWDInputStream(ReadWriteDevice rwd) {
			this.rwd = rwd;
		}

		protected void throwIfClosed() throws IOException {
			if (isClosed) {
				throw new IOException("RWDInputStream is already closed");
			}
		}

		/**
		 * Counts as the device defines it. For ReadWriteByteArray that is from the write pointer
		 * to the length.
		 */
		public int available() throws IOException {
			throwIfClosed();
			return rwd.available();
		}

		public void close() throws IOException {
			throwIfClosed();
			isClosed = true;
			rwd = null;
		}

		public void mark(int readAheadLimit) {
			// InputStream.mark cannot throw checked exceptions, so every failure, including on a
			// closed stream, is silently dropped. A later reset then fails on the device side.
			try { rwd.mark(readAheadLimit); }
			catch (Exception e) { }
		}

		public boolean markSupported() {
			return rwd.markSupported();
		}

		public int read() throws IOException {
			throwIfClosed();
			return rwd.read();
		}

		public int read(byte b[]) throws IOException {
			throwIfClosed();
			return rwd.read(b, 0, b.length);
		}

		public int read(byte b[], int off, int len) throws IOException {
			throwIfClosed();
			return rwd.read(b, off, len);
		}

		public void reset() throws IOException {
			throwIfClosed();
			rwd.reset();
		}

		public long skip(long n) throws IOException {
			throwIfClosed();
			// The device decides how negative n is handled.
			return rwd.skip(n);
		}
	}

	/**
	 * An {@link OutputStream} for ReadWriteDevices
	 */
	public static class RWDOutputStream extends OutputStream {
		/**
		 * Like the input stream, closing does not close the device.
		 */
		public ReadWriteDevice rwd = null;
		protected boolean isClosed = false;

		public RWDOutputStream(ReadWriteDevice rwd) {
			this.rwd = rwd;
		}

		protected void throwIfClosed() throws IOException {
			if (isClosed) {
				throw new IOException("RWDInputStream is already closed");
			}
		}

		public void close() throws IOException {
			throwIfClosed();
			isClosed = true;
			rwd = null;
		}

		/**
		 * Forwards to the device; ReadWriteByteArray only checks its closed state.
		 */
		public void flush() throws IOException {
			throwIfClosed();
			rwd.flush();
		}

		public void write(int b) throws IOException {
			throwIfClosed();
			rwd.write(b);
		}

		public void write(byte b[]) throws IOException {
			throwIfClosed();
			rwd.write(b, 0, b.length);
		}

		public void write(byte b[], int off, int len) throws IOException {
			throwIfClosed();
			rwd.write(b, off, len);
		}
	}
}
