package org.dalsavel.io;

import java.io.IOException;

/**
 * An interface for interacting with a disk/disk image
 */
public interface BlockDevice
{
    /**
     * For PC hard disks, this class represents the disk geometry
     */
    public class DriveGeometry
    {
        public DriveGeometry() {}

        /**
         * Fields left at their -1 default by the no-argument constructor mean the value is
         * unknown.
         */
        public DriveGeometry(long _diskSize, long _numCylinders, int _numHeads,
                             int _numSectorsPerTrack, int _numBytesPerSector)
        {
            diskSize = _diskSize;
            numCylinders = _numCylinders;
            numHeads = _numHeads;
            numSectorsPerTrack = _numSectorsPerTrack;
            numBytesPerSector = _numBytesPerSector;
        }

        public long diskSize = -1;
        public long numCylinders = -1;
        public int numHeads = -1;
        public int numSectorsPerTrack = -1;
        public int numBytesPerSector = -1;
    }



    /**
     * Closes the block device, prohibiting further I/O operations
     * @throws IOException if an error occurs while closing the device
     */
    public void close()
        throws IOException;

    /**
     * Opens the block device, allowing I/O operations; call before further interactions with device
     * @param devPath The path to the disk device
     * @throws Exception if an error occurs while opening the device
     */
    public void open(String devPath, boolean readAccess, boolean writeAccess,
                     boolean exclusive, boolean sectorMode)
        throws Exception;

    /**
     * Returns the current location in the device
     * @return The current location in the device
     * @throws IOException if an error occurs while determining the current location
     */
    public long getFilePointer()
        throws IOException;

    /**
     * Returns the size of the device
     * @return The size of the device in bytes
     * @throws IOException if an error occurs while determining the device's size
     */
    public long length()
        throws IOException;

    /**
     * Reads a single byte from the current offset in the device
     * @return The byte at the current offset
     * @throws IOException if an error occurs while reading the device
     */
    public int read()
        throws IOException;

    /**
     * Reads a buffer full of bytes from the current offset in the device
     * @param buf A buffer to write the bytes to
     * @return The number of bytes read
     * @throws IOException if an error occurs while reading the device
     */
    public int read(byte[] buf)
        throws IOException;

    /**
     * Reads a subset of a buffer full of bytes from the current offset in the device
     * @param buf A buffer to write the bytes to
     * @param off The offset in the buffer to start writing data
     * @param len The number of bytes to read
     * @return The number of bytes read
     * @throws IOException if an error occurs while reading the device
     */
    public int read(byte[] buf, int off, int len)
        throws IOException;

    /**
     * Move to a new offset in the device
     * @param pos The new offset to move to
     * @throws IOException if an error occurs while seeking to the offset
     */
    public void seek(long pos)
        throws IOException;

    /**
     * Skip a certain number of bytes within the device
     * @param n The number of bytes to skip
     * @return The number of bytes skipped
     * @throws IOException if an error occurs while seeking the new offset
     */
    public int skipBytes(int n)
        throws IOException;

    /**
     * Writes a buffer full of bytes to the device at the current offset
     * @param buf The bytes to be written
     * @throws IOException if an error occurs while writing the bytes
     */
    public void write(byte[] buf)
        throws IOException;

    /**
     * Writes a subset of a buffer full of bytes to the device at the current offset
     * @param buf The full buffer of bytes to be written
     * @param off The offset within the buffer to start writing bytes
     * @param len The number of bytes to write
     * @throws IOException if an error occurs while writing the bytes
     */
    public void write(byte[] buf, int off, int len)
        throws IOException;

    /**
     * Writes a single byte at the current offset
     * @param b The byte to be written
     * @throws IOException if an error occurs while writing the bytes
     */
    public void write(int b)
        throws IOException;

    /**
     * Retrieves the disk geometry for this block device
     * @return The geometry of the disk
     * @throws Exception if an error occurs determining the disk's geometry
     */
    public BlockDevice.DriveGeometry getDriveGeometry()
        throws Exception;

    /**
     * Retrieves the sector size
     * @return The number of bytes in a sector
     */
    public int getSectorSize();

    /**
     * Changes the sector size
     * @param sectorSize The new number of bytes in a sector
     * @throws Exception if the sector size cannot be changed
     */
    public void setSectorSize(int sectorSize)
        throws Exception;

    /**
     * Returns the log2 of the size of a sector
     * @return The log2 of the size of a sector
     */
    public int getSectorSizeLog();

    /**
     * Controls if reads/writes should be automatically aligned with sectors
     * @return Specifies if automatic sector alignment is enabled
     */
    public boolean getAutoSectorAlign();

    /**
     * Controls if reads/writes should be automatically aligned with sectors
     * @param autoSectorAlign Specifies if automatic sector alignment is enabled
     */
    public void setAutoSectorAlign(boolean autoSectorAlign);

}
