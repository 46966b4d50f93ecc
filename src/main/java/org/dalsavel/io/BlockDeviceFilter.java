/*
 * Forwards every BlockDevice call to the wrapped device in bd, so a subclass overrides only the
 * calls it needs to change. The whole-buffer read and write overloads go through this object's own
 * three-argument versions, so they also pass through those overrides.
 */
package org.dalsavel.io;

import java.io.IOException;

/**
 * A filter/wrapper base class for block devices
 */
public class BlockDeviceFilter
    implements BlockDevice {
  /**
   * The filtered block device
   */
  protected BlockDevice bd = null;

  /**
   * Constructs a filter with a specified block device
   * @param _bd The block device being filtered
   */
  public BlockDeviceFilter(BlockDevice _bd)
  {
    // The device is not checked for null; with null, every forwarded call throws
    // NullPointerException.
    bd = _bd;
  }

  @Override
  public void close()
      throws IOException
  { bd.close(); }

  @Override
  public void open(String devPath, boolean readAccess,
                   boolean writeAccess, boolean exclusive,
                   boolean sectorMode)
      throws Exception
  {
    bd.open(devPath, readAccess, writeAccess, exclusive, sectorMode);
  }

  @Override
  public long getFilePointer()
      throws IOException
  { return bd.getFilePointer(); }

  @Override
  public long length() throws IOException
  { return bd.length(); }

  /**
   * The single-byte read goes straight to the wrapped device, so a subclass must override it
   * separately from buffer reads.
   */
  @Override
  public int read()
      throws IOException
  { return bd.read(); }

  /**
   * Reading bytes.length here means a null buffer throws before anything is forwarded.
   */
  @Override
  public int read(byte[] bytes)
      throws IOException
  { return read(bytes, 0, bytes.length); }

  @Override
  public int read(byte[] bytes, int off, int len)
      throws IOException
  { return bd.read(bytes, off, len); }

  @Override
  public void seek(long position)
      throws IOException
  { bd.seek(position); }

  @Override
  public int skipBytes(int numBytes)
      throws IOException
  { return bd.skipBytes(numBytes); }

  @Override
  public void write(byte[] bytes)
      throws IOException
  { write(bytes, 0, bytes.length); }

  @Override
  public void write(byte[] bytes, int off, int len)
      throws IOException
  { bd.write(bytes, off, len); }

  @Override
  public void write(int b)
      throws IOException
  { bd.write(b); }

  @Override
  public BlockDevice.DriveGeometry getDriveGeometry()
      throws Exception
  { return bd.getDriveGeometry(); }

  @Override
  public int getSectorSize()
  { return bd.getSectorSize(); }

  @Override
  public void setSectorSize(int sectorSize)
      throws Exception
  { bd.setSectorSize(sectorSize); }

  /**
   * Subclasses shift byte offsets right by this value to get block numbers; with 512-byte sectors
   * it is 9, so offset 1024 maps to block 2.
   */
  @Override
  public int getSectorSizeLog()
  { return bd.getSectorSizeLog(); }

  @Override
  public boolean getAutoSectorAlign()
  { return bd.getAutoSectorAlign(); }

  @Override
  public void setAutoSectorAlign(boolean autoSectorAlign)
  { bd.setAutoSectorAlign(autoSectorAlign); }

}
