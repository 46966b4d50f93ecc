/*
 * Adapts a RandomAccessFile to the ReadWriteDevice interface by passing reads, writes, length and
 * positioning straight to it. It adds two things on top: a mark/reset pair that remembers an
 * absolute file position, and a seek that counts negative positions back from the end of the file.
 * Stream views are built over this object, so their traffic goes through the same file pointer.
 */
package org.dalsavel.io;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

public class ReadWriteFile implements ReadWriteDevice
{
	protected RandomAccessFile raf = null;
	/**
	 * A value of -1 means no mark has been set, and reset refuses to run while it stays negative.
	 */
	protected long markPtr = -1;
	protected boolean isClosed = false;

	public ReadWriteFile(RandomAccessFile raf) throws IOException
	{
		this.raf = raf;
	}

	public ReadWriteFile(File file, String mode) throws FileNotFoundException
	{
		raf = new RandomAccessFile(file, mode);
	}

	public ReadWriteFile(String name, String mode) throws FileNotFoundException
	{
		raf = new RandomAccessFile(name, mode);
	}

	@Override
	public int available() throws IOException
	{
		return 0;
	}

	@Override
	public void close() throws IOException
	{
		raf.close();
	}

	@Override
	public void flush() throws IOException
	{
		// force(true) asks the channel to write both the content and the metadata through to the
		// storage device.
		raf.getChannel().force(true);
	}

	protected void throwIfClosed() throws IOException
	{
		if (isClosed)
			throw new IOException("File has already been closed");
	}
	
	@Override
	public long length() throws IOException
	{
		return raf.length();
	}

	@Override
	public long getPointer() throws IOException
	{
		return raf.getFilePointer();
	}

	@Override
	public void seek(long pos) throws IOException
	{
		// A negative position counts back from the end, so with a length of 100 a seek to -10
		// lands on 90.
		if (pos < 0)
			raf.seek(raf.length() + pos);
		else
			raf.seek(pos);
	}

	@Override
	public long skip(long n) throws IOException
	{
        // The result comes from the pointer after the seek, so it is the distance actually moved;
        // with the pointer at 40 and n 10 it returns 10, even when that moves past the end of the
        // file.
        long filePos = raf.getFilePointer();
        raf.seek(filePos + n);
        return raf.getFilePointer() - filePos;
	}

	@Override
	public int read() throws IOException
	{
		return raf.read();
	}

	@Override
	public int read(byte[] b) throws IOException
	{
		return raf.read(b, 0, b.length);
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException
	{
		return raf.read(b, off, len);
	}

	@Override
	public void write(int b) throws IOException
	{
		raf.write(b);
	}

	@Override
	public void write(byte[] b) throws IOException
	{
		raf.write(b, 0, b.length);
	}

	@Override
	public void write(byte[] b, int off, int len) throws IOException
	{
		raf.write(b, off, len);
	}

	@Override
	public void mark(long readAheadLimit) throws IOException
	{
		// The read-ahead limit is ignored because any earlier position can be restored by seeking.
		markPtr = getPointer();
	}

	@Override
	public boolean markSupported()
	{
		return true;
	}

	@Override
	public void reset() throws IOException
	{
		if (markPtr < 0)
			throw new IOException("No mark");
		// The mark is never negative at this point, so seek treats it as an absolute position.
		seek(markPtr);
	}

	@Override
    public RWDInputStream getInputStream()
    {
        return new RWDInputStream(this);
    }

	@Override
    public RWDOutputStream getOutputStream()
    {
    	return new RWDOutputStream(this);
    }
}
