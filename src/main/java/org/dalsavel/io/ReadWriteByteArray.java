package org.dalsavel.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A byte array of indefinite length with read and write access, like a
 * {@link ReadWriteFile}, but only based in memory.
 * 
 * <p>This is built on top of a {@link ByteArrayBuffer} object, see its
 * documentation for details. Reading and writing share the buffer's
 * write pointer.</p>
 */
public class ReadWriteByteArray implements ReadWriteDevice {
	/**
	 * The input stream below shares this buffer's write pointer, so read, write, skip, seek and
	 * mark all act on one position.
	 */
	protected ByteArrayBuffer bab = null;
	protected ByteArrayBuffer.ByteArrayBufferInputStream babInp = null;

	protected boolean isClosed = false;

	public ReadWriteByteArray() { this(0); }

	public ReadWriteByteArray(int initialLength) {
		bab = new ByteArrayBuffer();
		babInp = bab.getInputStream(true);
		// The initial length is made of fresh arrays, so it reads as zeroes.
		bab.setLength(initialLength);
	}

	@Override
	public void close() throws IOException {
		throwIfClosed();
		// Marked closed first, so a second close throws through throwIfClosed.
		isClosed = true;
		babInp.close();
		babInp = null;
		bab.close();
		bab = null;
	}

	protected void throwIfClosed() throws IOException {
		if (isClosed) {
			throw new IOException("ReadWriteByteArray is already closed");
		}
	}

	/**
	 * Has no effect for ReadWriteByteArrays
	 * @throws IOException if the buffer is closed
	 */
	@Override
	public void flush() throws IOException { throwIfClosed(); }

	@Override
	public int available() throws IOException {
		throwIfClosed();
		return bab.length() - bab.getWritePtr();
	}

	/**
	 * The array length the underlying ByteArrayBuffer has at the moment.
	 */
	@Override
	public long length() throws IOException {
		throwIfClosed();
		return bab.length();
	}

	/**
	 * Set the value of {@link #length()} for the underlying ByteArrayBuffer.
	 * @param length
	 * @throws IOException If calling method on closed object
	 */
	public void setLength(int length) throws IOException {
		throwIfClosed();
		bab.setLength(length);
	}

	/**
	 * The ReadWriteByteArray's byte pointer, pointing at the position data
	 * is written to next.
	 */
	@Override
	public long getPointer() throws IOException {
		throwIfClosed();
		return bab.getWritePtr();
	}

	/**
	 * Set the data pointer to an arbitrary position within the file
	 */
	@Override
	public void seek(long pos) throws IOException {
		throwIfClosed();
		// Follows ByteArrayBuffer.seek: a negative position counts from the end, and a position
		// past the end extends the length.
		bab.seek((int) pos);
	}

	/**
	 * Skip the write pointer over n bytes. Implemented here are only possible
	 * positive skips, i.e. a negative n leads to no action and no error.
	 */
	@Override
	public long skip(long n) throws IOException {
		throwIfClosed();
	
		// Moves the shared pointer, clamped at the length. Zero or negative n returns 0.
		return babInp.skip(n);
	}

	@Override
	public int read() throws IOException {
		throwIfClosed();
		return babInp.read();
	}

	@Override
	public int read(byte buf[]) throws IOException {
		throwIfClosed();
		return babInp.read(buf, 0, buf.length);
	}

	@Override
	public int read(byte[] buf, int offset, int length) throws IOException {
		throwIfClosed();

		return babInp.read(buf, offset, length);
	}

	@Override
	public void write(int b) throws IOException {
		throwIfClosed();
		bab.write(b);
	}

	@Override
	public void write(byte[] buf) throws IOException {
		throwIfClosed();
		bab.write(buf, 0, buf.length);
	}

	@Override
	public void write(byte[] buf, int offset, int length) throws IOException {
		throwIfClosed();
		bab.write(buf, offset, length);
	}

	@Override
	public void mark(long limit) throws IOException {
		throwIfClosed();
		// The limit is narrowed to int for the stream's mark.
		babInp.mark((int) limit);
	}

	@Override
	public boolean markSupported() {
		return babInp.markSupported();
	}

	@Override
	public void reset() throws IOException {
		throwIfClosed();
		babInp.reset();
	}

	/**
	 * Shrinks and refills the backing array with zeroes, like when you newly
	 * create a ReadWriteByteArray.
	 */
	public void clear() {
		// Shrinking to 0 also resets the pointer to 0. Allocated blocks are kept but cleared.
		bab.setLength(0);
		bab.fillZeroes();
	}

	/**
	 * Returns the input stream of the backing buffer, which shares its
	 * write pointer.
	 */
	@Override
	public InputStream getInputStream() {
		// Every caller gets this same instance, and its position is the device's pointer. Closing
		// it detaches it from the buffer for all users of this device.
		return babInp;
	}

	/**
	 * Returns the backing ByteArrayBuffer.
	 */
	@Override
	public OutputStream getOutputStream() {
		// Writes through this stream skip the closed check in this class.
		return bab;
	}
}
