package org.dalsavel.io;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 * A collection of I/O-related static helper methods
 */
public class IOUtil {

	/**
	 * Static helpers only; no instances.
	 */
	private IOUtil() { }

	/**
	 * Reads buffer.length bytes from the provided {@link InputStream} into
	 * the provided byte array buffer. This method blocks until all bytes are
	 * read or EOF is detected. The whole buffer is filled with bytes if and
	 * only if this method does not return with an exception.
	 *
	 * @param in An {@link InputStream} to read buffer.length bytes from
	 * @param buffer The byte buffer to fill with data from in
	 * @throws EOFException if EOF is reached before the end of the buffer is reached
	 * @throws IOException if reading fails otherwise
	 * @see IOUtil#fillBuffer
	 */
	public static void readFully(InputStream in, byte[] buffer) throws IOException {
		readFully(in, buffer, 0, buffer.length);
	}

	/**
	 * Reads length bytes from the provided {@link InputStream} into
	 * the provided byte array buffer at the given offset. This method
	 * blocks until all bytes are read or EOF is detected. The buffer
	 * is filled with bytes in the given size if and only if this
	 * method does not return with an exception.
	 *
	 * @param in An {@link InputStream} to read length bytes from
	 * @param buffer The byte buffer to fill with data from in
	 * @param offset Where in the buffer to start filling 
	 * @param length How many bytes to read
	 * @throws EOFException if EOF is reached before length is reached
	 * @throws IOException if reading fails otherwise
	 * @see IOUtil#fillBuffer
	 */
	public static void readFully(InputStream in, byte[] buffer, int offset, int length) throws IOException {
		// A short total means the source reported end of data first. Both counts go into the
		// exception message. The bytes already read stay in the buffer.
		int total = fillBuffer(in, buffer, offset, length);

		if (total != length) {
			throw new EOFException("Only able to read " + total + " of "
					+ length + " bytes before reaching EOF");
		}
	}

	/**
	 * Reads buffer.length bytes from the provided {@link InputStream} into
	 * the provided byte array buffer. This method blocks until all bytes
	 * are read or EOF, or another exception is detected.
	 *
	 * @param in An {@link InputStream} to read buffer.length bytes from
	 * @param buffer The byte buffer to fill with data from in
	 * @return The total bytes read
	 * @throws IOException if reading fails after zero or more bytes have been read
	 */
	public static int fillBuffer(InputStream in, byte[] buffer) throws IOException {
		return fillBuffer(in, buffer, 0, buffer.length);
	}

	/**
	 * Reads length bytes from the provided {@link InputStream} into the
	 * provided byte array buffer at <code>offset</code>. This method blocks
	 * until all bytes are read or EOF, or another exception is detected.
	 *
	 * @param in An {@link InputStream} to read buffer.length bytes from
	 * @param buffer The byte buffer to fill with data from in
	 * @param offset Where in the buffer to start filling
	 * @param length How many bytes to read
	 * @return The total bytes read
	 * @throws IOException if reading fails after zero or more bytes have been read
	 */
	public static int fillBuffer(InputStream in, byte[] buffer, int offset, int length) throws IOException {
		// A single read may return fewer bytes than asked for, so this loops until length bytes
		// have arrived. A zero length returns 0 without calling read.
		int totalBytesRead = 0;
		int bytesRead = 0;
		int remain = length;

		while (totalBytesRead < length) {
			// remain shrinks with every chunk, so data is never written beyond offset + length.
			bytesRead = in.read(buffer, offset, remain);

			// The loop stops on the first read returning 0 or -1, so a source that returns 0 at
			// its end cannot make it spin forever. An exception from read propagates, and the
			// count of bytes already stored is lost.
			if (bytesRead > 0) {
				totalBytesRead += bytesRead;
				offset += bytesRead;
				remain -= bytesRead;
			} else {
				return totalBytesRead;
			}
		}

		return totalBytesRead;
	}

	/**
	 * Reads buffer.length bytes from the provided {@link ReadWriteDevice} into
	 * the provided byte array buffer. This method blocks until all bytes
	 * are read or EOF is detected. The whole buffer is filled with bytes if and
	 * only if this method does not return with an exception.
	 *
	 * <p>
	 * This is an overloaded method, in order to provide a small ReadWriteDevice
	 * reader.
	 * </p>
	 *
	 * @param rwd A {@link ReadWriteDevice} to read buffer.length bytes from
	 * @param buffer The byte buffer to fill with data from rwd
	 * @throws EOFException if EOF is reached before the end of the buffer is reached
	 * @throws IOException if reading fails otherwise
	 * @see IOUtil#fillBuffer
	 */
	public static void readFully(ReadWriteDevice rwd, byte[] buffer) throws IOException {
		// Reads go through the device's input stream, so they start at the device's current
		// pointer and advance it. For ReadWriteByteArray that pointer is also the write position.
		readFully(rwd.getInputStream(), buffer, 0, buffer.length);
	}

	/**
	 * Reads length bytes from the provided {@link ReadWriteDevice} into
	 * the provided byte array buffer at the given offset. This method
	 * blocks until all bytes are read or EOF is detected. The buffer
	 * is filled with bytes in the given size if and only if this
	 * method does not return with an exception.
	 *
	 * <p>
	 * This is an overloaded method, in order to provide a small ReadWriteDevice
	 * reader.
	 * </p>
	 *
	 * @param rwd A {@link ReadWriteDevice} to read length bytes from
	 * @param buffer The byte buffer to fill with data from in
	 * @param offset Where in the buffer to start filling 
	 * @param length How many bytes to read
	 * @throws EOFException if EOF is reached before length is reached
	 * @throws IOException if reading fails otherwise
	 * @see IOUtil#fillBuffer
	 */
	public static void readFully(ReadWriteDevice rwd, byte[] buffer, int offset, int length) throws IOException {
		// Same rule as the other overload: the device pointer moves by the bytes read.
		readFully(rwd.getInputStream(), buffer, offset, length);
	}

	/**
	 * Reads buffer.length bytes from the provided {@link ReadWriteDevice} into
	 * the provided byte array buffer. This method blocks until all bytes
	 * are read or EOF, or another exception is detected.
	 *
	 * <p>
	 * This is an overloaded method, in order to provide a small ReadWriteDevice
	 * fill routine.
	 * </p>
	 *
	 * @param rwd A {@link ReadWriteDevice} to read buffer.length bytes from
	 * @param buffer The byte buffer to fill with data from rwd
	 * @return The total bytes read
	 * @throws IOException if reading fails after zero or more bytes have been read
	 */
	public static int fillBuffer(ReadWriteDevice rwd, byte[] buffer) throws IOException {
		// Returns a short count instead of throwing when the device runs out of data.
		return fillBuffer(rwd.getInputStream(), buffer, 0, buffer.length);
	}

	/**
	 * Reads length bytes from the provided {@link ReadWriteDevice} into the
	 * provided byte array buffer at <code>offset</code>. This method blocks
	 * until all bytes are read or EOF, or another exception is detected.
	 *
	 * <p>
	 * This is an overloaded method, in order to provide a small ReadWriteDevice
	 * fill routine.
	 * </p>
	 *
	 * @param rwd A {@link ReadWriteDevice} to read length bytes from
	 * @param buffer The byte buffer to fill with data from rwd
	 * @param offset Where in the buffer to start filling
	 * @param length How many bytes to read
	 * @return The total bytes read
	 * @throws IOException if reading fails after zero or more bytes have been read
	 */
	public static int fillBuffer(ReadWriteDevice rwd, byte[] buffer, int offset, int length) throws IOException {
		// Same loop as the InputStream variant, fed from the device's stream.
		return fillBuffer(rwd.getInputStream(), buffer, offset, length);
	}

	// read functions for BlockDevices

	/**
	 * Reads buffer.length bytes from the provided {@link BlockDevice} into
	 * the provided byte array buffer. This method blocks until all bytes are
	 * read or EOF is detected. The whole buffer is filled with bytes if and
	 * only if this method does not return with an exception.
	 *
	 * <p>
	 * This is an overloaded method, in order to provide a BlockDevice reader.
	 * </p>
	 *
	 * @param bd A {@link BlockDevice} to read buffer.length bytes from
	 * @param buffer The byte buffer to fill with data from bd
	 * @throws EOFException if EOF is reached before the end of the buffer is reached
	 * @throws IOException if reading fails otherwise
	 * @see IOUtil#fillBuffer
	 */
	public static void readFully(BlockDevice bd, byte[] buffer) throws IOException {
		// Delegates to the BlockDevice fill, not the InputStream one, so sector checks apply.
		readFully(bd, buffer, 0, buffer.length);
	}

	/**
	 * Reads length bytes from the provided {@link BlockDevice} into
	 * the provided byte array buffer at the given offset. This method
	 * blocks until all bytes are read or EOF is detected. The buffer
	 * is filled with bytes in the given size if and only if this
	 * method does not return with an exception.
	 *
	 * <p>
	 * This is an overloaded method, in order to provide a BlockDevice reader.
	 * </p>
	 *
	 * @param bd A {@link BlockDevice} to read length bytes from
	 * @param buffer The byte buffer to fill with data from bd
	 * @param offset Where in the buffer to start filling 
	 * @param length How many bytes to read
	 * @throws EOFException if EOF is reached before length is reached
	 * @throws IOException if reading fails otherwise
	 * @see IOUtil#fillBuffer
	 */
	public static void readFully(BlockDevice bd, byte[] buffer, int offset, int length) throws IOException {
		// Same rule as the InputStream variant: a short total throws EOFException.
		int total = fillBuffer(bd, buffer, offset, length);

		if (total != length) {
			throw new EOFException("Only able to read " + total + " of "
					+ length + " bytes before reaching EOF");
		}
	}

	/**
	 * Reads buffer.length bytes from the provided {@link BlockDevice} into
	 * the provided byte array buffer. This method blocks until all bytes
	 * are read or EOF, or another exception is detected.
	 *
	 * <p>
	 * This is an overloaded method, in order to provide a BlockDevice
	 * fill routine.
	 * </p>
	 *
	 * @param bd A {@link BlockDevice} to read buffer.length bytes from
	 * @param buffer The byte buffer to fill with data from bd
	 * @return The total bytes read
	 * @throws IOException if reading fails after zero or more bytes have been read
	 */
	public static int fillBuffer(BlockDevice bd, byte[] buffer) throws IOException {
		// Whole buffer from the device's current file pointer.
		return fillBuffer(bd, buffer, 0, buffer.length);
	}

	/**
	 * Reads length bytes from the provided {@link BlockDevice} into the
	 * provided byte array buffer at <code>offset</code>. This method blocks
	 * until all bytes are read or EOF, or another exception is detected.
	 *
	 * <p>
	 * This is an overloaded method, in order to provide a BlockDevice
	 * fill routine.
	 * </p>
	 *
	 * @param bd A {@link BlockDevice} to read length bytes from
	 * @param buffer The byte buffer to fill with data from bd
	 * @param offset Where in the buffer to start filling
	 * @param length How many bytes to read
	 * @return The total bytes read
	 * @throws IOException if reading fails after zero or more bytes have been read
	 */
	public static int fillBuffer(BlockDevice bd, byte[] buffer, int offset, int length) throws IOException {
		int totalBytesRead = 0;
		int bytesRead = 0;
		int remain = length;

		while (totalBytesRead < length) {
			// On a NormalBlockDevice in sector mode without auto-align, every pass must start on a
			// sector boundary with a sector-multiple count. A short read that leaves either one
			// unaligned makes the next pass throw.
			bytesRead = bd.read(buffer, offset, remain);

			if (bytesRead > 0) {
				totalBytesRead += bytesRead;
				offset += bytesRead;
				remain -= bytesRead;
			} else {
				return totalBytesRead;
			}
		}

		// Equals length only if every requested byte arrived.
		return totalBytesRead;
	}
}
